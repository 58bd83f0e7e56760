/**
 * Turns raw held-key bits into one-frame presses. applyKeys collects newly pressed bits into
 * pending from the input side, and update, called once per frame, moves them into pressedKeys for
 * pressed() to read until the next update. The methods that change shared state synchronize on the
 * class.
 */
public final class Engine {

    public static int keyState;
    public static int direction;
    private static int lastState;
    private static int pending;
    private static int pendingDirection;
    private static int pressedKeys;

    /**
     * Maps both negative codes and digit-key codes to the same bit; unknown codes give 0.
     */
    public static int keyMask(int keyCode) {
        switch (keyCode) {
            case -1:
            case 50:
                return 1;
            case -2:
            case 56:
                return 2;
            case -3:
            case 52:
                return 4;
            case -4:
            case 54:
                return 8;
            case 49:
                return 32;
            case 51:
                return 64;
            case -5:
            case 53:
                return 16384;
            case -6:
                return 4096;
            case -7:
                return 8192;
            default:
                return 0;
        }
    }

    public static synchronized void applyKeys(int state) {
        // Keeps only rising edges: lastState 1, state 5 gives down 4.
        int down = state & ~lastState;
        pending |= down;
        // 97 covers bits 1, 32 and 64; bit 32 wins over 64, which wins over 1.
        if ((down & 97) != 0) {
            pendingDirection = (down & 32) != 0 ? 32 : (down & 64) != 0 ? 64 : 1;
        }
        lastState = state;
    }

    public static synchronized void update() {
        pressedKeys = pending;
        pending = 0;
        // Direction changes only on frames where one of those three bits was pressed.
        if ((pressedKeys & 97) != 0) {
            direction = pendingDirection;
        }
    }

    public static boolean pressed(int mask) {
        return (pressedKeys & mask) != 0;
    }

    public static boolean held(int mask) {
        return (keyState & mask) != 0;
    }

    public static synchronized void resetInput() {
        keyState = 0;
        lastState = 0;
        flushInput();
    }

    /**
     * Leaves keyState and lastState alone, so keys still held are not seen as pressed again.
     */
    public static synchronized void flushInput() {
        pending = 0;
        pressedKeys = 0;
    }
}
