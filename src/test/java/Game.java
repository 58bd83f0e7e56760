import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * The one game the tests share: the real MIDlet, started once per JVM (and again after a test made it exit),
 * running its own 80 ms frames; and the ways the tests drive it.
 */
final class Game {

    /**
     * Negative raw key codes, handed straight to the canvas's key handlers.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;

    /**
     * Synchronized so that tests running at once cannot launch two MIDlets. A sceneId of -2 marks
     * a MIDlet that has exited.
     */
    static synchronized void start() {
        if (GameCanvas.midlet != null && GameCanvas.sceneId != -2) {
            return;
        }
        Object old = GameCanvas.midlet;
        GameCanvas.lastStage = -1; // as in a new JVM: a restart keeps the statics, no stage is loaded
        Thread t = new Thread(() -> org.microemu.app.Headless.main(
                new String[] {"--usesystemclassloader", "--rms", "memory", "CMIDlet"}));
        // A daemon thread, so the emulator never keeps the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
        // not Display.getDisplay: called while the MIDlet starts, it can make a second Display
        until("the MIDlet starts", () -> GameCanvas.midlet != old && GameCanvas.midlet != null
                && get(GameCanvas.midlet, CMIDlet.class, "canvas") != null && display() != null);
        // Waits for two frame starts, as the first change may belong to a frame that was already
        // underway.
        frames(2);
    }

    static GameCanvas canvas() {
        start();
        return (GameCanvas) get(GameCanvas.midlet, CMIDlet.class, "canvas");
    }

    /** The display the canvas is shown on (and so painted through). */
    static Display display() {
        return (Display) get(get(GameCanvas.midlet, CMIDlet.class, "canvas"), Displayable.class, "currentDisplay");
    }

    static Object get(Object o, Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            // Turns a missing or inaccessible field into a test failure.
            throw new AssertionError(e);
        }
    }

    /**
     * Runs r between two frames: a frame's logic runs in paint, on the emulator's event thread under its
     * serviceRepaintsLock, and the game thread takes Engine's lock for Engine.update; r holds both, in that order.
     */
    static void frozen(Runnable r) {
        start();
        Object dispatcher = get(display(), Display.class, "eventDispatcher");
        synchronized (get(dispatcher, dispatcher.getClass(), "serviceRepaintsLock")) {
            // Takes the locks in the same order as the game's own threads, so freezing cannot
            // deadlock with them.
            synchronized (Engine.class) {
                r.run();
            }
        }
    }

    static void until(String what, BooleanSupplier c) {
        // Polls every 2 ms and fails after 15 seconds, naming the scene it was stuck in.
        long end = System.currentTimeMillis() + 15000;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what + " (scene " + GameCanvas.sceneId + ")");
            }
            sleep(2);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until n more frames have started. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            long t = GameCanvas.frameStartMillis;
            until("a frame", () -> GameCanvas.frameStartMillis != t);
        }
    }

    /** One press of a key: down and up before the next frame. */
    static void tap(int key) {
        canvas().keyPressed(key);
        canvas().keyReleased(key);
    }

    /** A press and the frame that handles it. */
    static void press(int key) {
        tap(key);
        // Waits for two frame starts, since the first may be a frame that began before the tap.
        frames(2);
    }

    /** What the MIDlet's start does (setScene(0)); in a new JVM no stage would be loaded yet. */
    static void boot() {
        frozen(() -> {
            GameCanvas.lastStage = -1;
            GameCanvas.setScene(0);
        });
    }

    /** Holds a key down until c holds. */
    static void holdUntil(int key, String what, BooleanSupplier c) {
        canvas().keyPressed(key);
        try {
            until(what, c);
        } finally {
            // The key is released even on a timeout, so a later test does not start with it held
            // down.
            canvas().keyReleased(key);
        }
    }

    /** The main menu, as the pause menu, the ending or the continue screen leave it. */
    static void menu() {
        frozen(() -> {
            // Clears key state left by an earlier test before the menu opens.
            Engine.resetInput();
            GameCanvas.setScene(3);
        });
        frames(2);
    }

    /** Plays a stage from its start: loading (as enterStage does it), the intro text skipped, play. */
    static void enter(int stage) {
        menu();
        frozen(() -> {
            GameCanvas.stage = stage;
            GameCanvas.setScene(5);
        });
        until("the intro of stage " + stage, () -> GameCanvas.sceneId == 17);
        press(SOFT_L);
        until("play", () -> GameCanvas.sceneId == 6);
    }

    /** Restarts the stage with the player's entry at (x, y): what a checkpoint writes, then a restart. */
    static void place(int x, int y) {
        frozen(() -> {
            // Fields 8 and 9 of the player's entry are its start position. resetSlots saves them,
            // so resetScene places the player there.
            GameEngine.player.writeField((short) 8, x);
            GameEngine.player.writeField((short) 9, y);
            GameEngine.resetSlots();
            GameEngine.resetScene();
        });
    }

    static int field(int slot, int n) {
        return GameEngine.fieldValues[GameEngine.entryStarts[slot] + n];
    }

    static void setField(int slot, int n, int v) {
        // Writes straight into the live fields; the value is truncated to 16 bits.
        GameEngine.fieldValues[GameEngine.entryStarts[slot] + n] = (short) v;
    }

    /** The first entry of the loaded stage with this type (and state, unless -1). */
    static int entry(int type, int state) {
        for (int i = 0; i < GameEngine.entryCount; i++) {
            if (field(i, 0) == type && (state < 0 || field(i, 7) == state)) {
                return i;
            }
        }
        throw new AssertionError("no entry of type " + type);
    }

    /** The live actor of an entry, or null. */
    static Actor live(int slot) {
        // slots holds a pool index, or -1 while the entry has no actor.
        return GameEngine.slots[slot] < 0 ? null : GameEngine.actors[GameEngine.slots[slot]];
    }

    static int px(int fixed) {
        // Positions are fixed point with 8 fraction bits; for example, 4736 gives 18, and negative
        // values round down.
        return fixed >> 8;
    }
}

