/*
 * Keeps a stage's world in play. It holds a pool of 48 actors, with the player fixed at index 0,
 * and the loaded scene's entries, whose fields sit in fieldValues starting at entryStarts[slot].
 * nextIndex links both the live list, starting at listHead, and the free list, starting at
 * freeHead. resetScene restores the entry fields from sceneData, places the player and builds the
 * level. Each tick then steps the live actors, sweeps out removed or distant ones, follows the
 * view with the camera, loads entries that come near the screen, spawns queued actors and plays a
 * queued tone. Box helpers work on short[4] edges in the order left, top, right, bottom.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameEngine {

    public static CombatActor player;
    public static Actor[] actors;
    /**
     * Link for each pool index: the next live actor while the index is on the live list, the next
     * free index while it is free, and -1 at either list's end.
     */
    public static int[] nextIndex;
    public static int listHead;
    public static int freeHead;
    public static int entryCount;
    /**
     * Per entry, the pool index of its live actor, or -1 while none is loaded.
     */
    public static short[] slots;
    public static long[] slotHashes;
    public static short[] entryStarts;
    /**
     * Saved entry fields: resetScene copies them over fieldValues and resetSlots copies
     * fieldValues back, so a restart begins from the last values saved.
     */
    public static short[] sceneData;
    public static short[] fieldValues = new short[8192];
    public static Actor movingActor;
    public static boolean mapVisible;
    public static boolean sleeping;
    public static boolean halfSpeed;
    public static int viewX;
    public static int viewY;
    public static int cameraX;
    public static int cameraY;
    /**
     * Screen rectangle in pixels as left, top, right, bottom, set by placeCamera and tested by
     * inView.
     */
    public static short[] levelBounds = new short[4];
    public static Random random = new Random();
    public static int soundId;
    public static int soundVariant;
    public static int spawnKind;
    public static int spawnCount;
    private static Player music;
    private static short[] box = new short[4];

    public GameEngine(GameCanvas canvas) {
        actors = new Actor[48];
        nextIndex = new int[actors.length];
        player = new CombatActor();
        actors[0] = player;
        for (int i = 1; i < actors.length; i++) {
            actors[i] = new Actor();
        }
        clearPool();
    }

    private static void clearPool() {
        for (int i = 0; i < actors.length; i++) {
            actors[i].listIndex = -1;
            // Chains the indices 0, 1, ... 47 into one list. freeHead starts at 1, so index 0, the
            // player, is never handed out; resetScene links it by hand.
            nextIndex[i] = i + 1 < actors.length ? i + 1 : -1;
        }
        listHead = -1;
        freeHead = 1;
    }

    public static Actor actorAt(int index) {
        // An actor counts as live only while its listIndex equals its own index; sweep and
        // clearPool set it to -1, so a stale index returns null.
        if (index < 0 || actors[index].listIndex != index) {
            return null;
        }
        return actors[index];
    }

    public static Actor allocate(int slot, boolean force) {
        int index = freeHead;
        // Fails when the free list is empty or load refuses the slot. Nothing is unlinked in that
        // case, so the index stays free.
        if (index < 0 || !actors[index].load(index, slot, force)) {
            return null;
        }
        actors[index].frame = 0;
        actors[index].frameTick = 0;
        freeHead = nextIndex[index];
        nextIndex[index] = -1;
        // Appends at the tail, so actors update and draw in the order they were allocated, after
        // the head.
        if (listHead < 0) {
            listHead = index;
        } else {
            int last = listHead;
            while (nextIndex[last] >= 0) {
                last = nextIndex[last];
            }
            nextIndex[last] = index;
        }
        return actors[index];
    }

    public static Actor loadActor(int slot) {
        Actor actor = allocate(slot, false);
        if (actor != null) {
            slots[slot] = (short) actor.listIndex;
            actor.reset();
        }
        return actor;
    }

    public static void setMovingActor(Actor actor) {
        movingActor = actor;
    }

    public static void prepareStage(boolean show) {
        mapVisible = show;
        TileMap.unload();
    }

    public static void resetScene() {
        System.arraycopy(sceneData, 0, fieldValues, 0, sceneData.length);
        clearPool();
        GameCanvas.showLoseMessage = false;
        sleeping = false;
        spawnCount = 0;
        soundId = 0;
        int playerSlot = 0;
        // Each entry starts unloaded, and its bounds are packed once here for bringIn. The last
        // entry whose field 0 is 0 becomes the player's slot; entry 0 is used if none is.
        for (int i = 0; i < entryCount; i++) {
            slots[i] = -1;
            boundsOf(i, box);
            slotHashes[i] = hashBounds(box);
            if (fieldValues[entryStarts[i]] == 0) {
                playerSlot = i;
            }
        }
        player.load(0, playerSlot, true);
        listHead = 0;
        nextIndex[0] = -1;
        slots[playerSlot] = 0;
        movingActor = player;
        player.reset();
        mapVisible = true;
        buildLevel(true);
    }

    public static void resetSlots() {
        System.arraycopy(fieldValues, 0, sceneData, 0, sceneData.length);
    }

    public static void buildLevel(boolean redraw) {
        placeCamera(true);
        // Order matters: the camera moves first, sweep then frees actors far from the new screen,
        // and only then does bringIn load entries near it.
        sweep();
        bringIn();
        if (redraw) {
            TileMap.updateView(cameraX, cameraY, true);
        }
    }

    public static void tick() {
        // A sleep request lasts one tick: it is read and cleared here. While it holds, only type
        // 14 actors step and the player does not.
        boolean hold = sleeping;
        sleeping = false;
        // the others first: the player reads what they registered on it this frame (catapult aim, neighbours)
        for (int i = listHead; i >= 0 && GameCanvas.sceneId == 6; i = nextIndex[i]) {
            if (actors[i] != player && actors[i].listIndex >= 0 && !actors[i].hasFlag(-2147483646) && (!hold || actors[i].type == 14)) {
                step(actors[i]);
            }
        }
        if (GameCanvas.sceneId == 6 && !hold) {
            step(player);
        }
        // Runs even when a step left play, so removed actors are still unlinked and freed.
        sweep();
        if (GameCanvas.sceneId != 6) {
            return;
        }
        placeCamera(false);
        TileMap.updateView(cameraX, cameraY, false);
        bringIn();
        for (; spawnCount > 0; spawnCount--) {
            // The x offset is 0 to 239 pixels, and the sum is shifted into the 8-bit fixed point
            // that actor positions use.
            Actor.spawn(spawnKind, 13, cameraX + Math.abs(random.nextInt() % 240) << 8, cameraY << 8, false);
        }
        if (soundId > 0) {
            try {
                // The note is 60 plus two per soundId plus soundVariant. Failures are ignored, and
                // soundId is cleared either way.
                Manager.playTone(60 + soundId * 2 + soundVariant, 120, 80);
            } catch (Exception e) {
            }
            soundId = 0;
        }
    }

    private static void step(Actor actor) {
        movingActor = actor;
        actor.update();
        actor.updateAnimation();
    }

    // unlinks removed actors and drops slot actors that are far outside the screen
    private static void sweep() {
        int prev = -1;
        int index = listHead;
        while (index >= 0) {
            Actor actor = actors[index];
            // Read before any relinking, since dropping this index overwrites its link with the
            // free list's head.
            int next = nextIndex[index];
            boolean drop = actor.listIndex < 0 || actor.hasFlag(-2147483646);
            if (!drop && actor != player && actor.slot >= 0) {
                actor.copyBounds(1, box);
                // Slot actors other than the player drop only when their box lies more than 160
                // pixels outside the screen and tryDeactivate agrees. This margin is wider than
                // bringIn's 32, so an actor near the edge is not loaded and dropped in turn.
                drop = !inView(hashBounds(box), 160) && actor.tryDeactivate();
            }
            if (drop) {
                if (prev < 0) {
                    listHead = next;
                } else {
                    nextIndex[prev] = next;
                }
                // Freed indices go on the free list's head, so the most recently freed index is
                // reused first.
                nextIndex[index] = freeHead;
                freeHead = index;
                actor.listIndex = -1;
                actor.unlinkNeighbors();
                // Cleared only if the entry still points at this index.
                if (actor.slot >= 0 && slots[actor.slot] == index) {
                    slots[actor.slot] = -1;
                }
            } else {
                prev = index;
            }
            index = next;
        }
    }

    private static void bringIn() {
        for (int i = 0; i < entryCount; i++) {
            // Tests the entry's stored bounds within 32 pixels of the screen. If the pool is full,
            // loadActor returns null and the entry is tried again on the next call.
            if (slots[i] < 0 && inView(slotHashes[i], 32)) {
                loadActor(i);
            }
        }
    }

    private static boolean inView(long hash, int margin) {
        // Tests overlap with the screen grown by margin on every side. For example, a screen 0 to
        // 240 wide with margin 32 admits a left edge at 260, since 260 <= 272.
        return (short) (hash >> 48) <= levelBounds[2] + margin && (short) (hash >> 16) >= levelBounds[0] - margin
                && (short) (hash >> 32) <= levelBounds[3] + margin && (short) hash >= levelBounds[1] - margin;
    }

    // the screen follows viewX/viewY, halving the distance each frame, inside the map
    private static void placeCamera(boolean snap) {
        // Puts the view point 120 pixels from the left and 160 from the top, clamped to the map.
        // For example, viewX 500 on a 1000 pixel map gives 380; unsnapped, cameraX 300 then moves
        // to 380 - 80/2 = 340.
        int x = Math.max(0, Math.min(viewX - 120, TileMap.mapPixelWidth - 240));
        int y = Math.max(0, Math.min(viewY - 160, TileMap.mapPixelHeight - 320));
        cameraX = snap ? x : x - (x - cameraX) / 2;
        cameraY = snap ? y : y - (y - cameraY) / 2;
        levelBounds[0] = (short) cameraX;
        levelBounds[1] = (short) cameraY;
        levelBounds[2] = (short) (cameraX + 240);
        levelBounds[3] = (short) (cameraY + 320);
    }

    public static void moveView(int x, int y) {
        viewX = x;
        viewY = y;
    }

    public static void refreshTiles() {
        movingActor.copyBounds(1, box);
        Actor.scanTerrain(box, movingActor.facing());
    }

    public static void boundsOf(int slot, short[] bounds) {
        System.arraycopy(fieldValues, entryStarts[slot] + 10, bounds, 0, 4);
    }

    public static void clampBounds(short[] bounds, int x, int y) {
        bounds[0] += x;
        bounds[1] += y;
        bounds[2] += x;
        bounds[3] += y;
    }

    public static boolean boundsOverlap(short[] a, short[] b) {
        return a[0] <= b[2] && a[2] >= b[0] && a[1] <= b[3] && a[3] >= b[1];
    }

    public static boolean boundsContain(short[] bounds, int x, int y) {
        return x >= bounds[0] && x <= bounds[2] && y >= bounds[1] && y <= bounds[3];
    }

    public static void mergeBounds(short[] a, short[] b) {
        a[0] = (short) Math.min(a[0], b[0]);
        a[1] = (short) Math.min(a[1], b[1]);
        a[2] = (short) Math.max(a[2], b[2]);
        a[3] = (short) Math.max(a[3], b[3]);
    }

    public static long hashBounds(short[] bounds) {
        // Masking keeps a negative short's sign out of the higher fields; left goes in the top 16
        // bits and bottom in the lowest.
        return (long) (bounds[0] & 0xffff) << 48 | (long) (bounds[1] & 0xffff) << 32 | (long) (bounds[2] & 0xffff) << 16 | bounds[3] & 0xffff;
    }

    public static boolean lineOfSight(int x1, int y1, int x2, int y2) {
        // Samples steps + 1 points, ends included, each less than a tile apart along the longer
        // axis. With 16-pixel tiles, a 40 by 10 line gives steps 3 and x offsets 0, 13, 26, 40.
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) / TileMap.tileWidth + 1;
        for (int i = 0; i <= steps; i++) {
            int x = x1 + (x2 - x1) * i / steps;
            int y = y1 + (y2 - y1) * i / steps;
            if (TileMap.getTileAttribute(x / TileMap.tileWidth, y / TileMap.tileHeight) >= 10) {
                return false;
            }
        }
        return true;
    }

    // a plain distance: callers compare it with radii in pixels
    public static int distance(int dx, int dy) {
        // Squares in double cannot overflow int; the root is truncated, so 3 and 5 give 5.
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    public static void playTrack(int track) {
        try {
            if (music != null) {
                music.close();
            }
            music = Manager.createPlayer("".getClass().getResourceAsStream("/res/music" + track + ".mid"), "audio/midi");
            music.setLoopCount(-1);
            music.start();
        } catch (Exception e) {
            music = null;
        }
    }

    public void draw(Graphics g) {
        // Tiles always draw; actors draw only while mapVisible. The player is drawn last, on top
        // of the others.
        TileMap.drawScreen(g, cameraX, cameraY);
        if (!mapVisible) {
            return;
        }
        for (int i = listHead; i >= 0; i = nextIndex[i]) {
            if (actors[i] != player && actors[i].hasFlag(-2147483640)) {
                actors[i].draw(g);
            }
        }
        if (player.hasFlag(-2147483640)) {
            player.draw(g);
        }
        g.setClip(0, 0, 240, 320);
    }
}
