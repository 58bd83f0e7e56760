/*
 * Drives the running game with key presses and frame waits, then checks the scene id, menu index,
 * saved record and player state after each step. The scene ids seen here are 0 for the splash, 3
 * the main menu, 9 help, 2 about, 7 the pause menu, 6 play, 4 the stage list, 15 the new-game
 * question, 17 the intro text and -2 exit. Saves live in the "chibi" record store as one record of
 * progress and difficulty, so the tests that save overwrite or delete it.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The scenes around play, through the running game: start, menus, help, about, exit, saves. */
public class ScenesTest {

    /**
     * Presses the key once per expected index and checks menuIndex after each press, so one call
     * traces a whole walk through a menu.
     */
    static void keys(int key, int... menuIndexes) {
        for (int expected : menuIndexes) {
            Game.press(key);
            assertEquals(expected, GameCanvas.menuIndex);
        }
    }

    /**
     * Walks right until the index is reached, so the index must be one the menu can show.
     */
    static void toItem(int index) {
        while (GameCanvas.menuIndex != index) {
            Game.press(Game.RIGHT);
        }
    }

    /** The saved record {progress, difficulty}, or null when there is none. */
    static byte[] record() throws Exception {
        // The store is opened with create set to true, so a missing store reads as no record
        // rather than an error. More than one record fails the check.
        RecordStore rs = RecordStore.openRecordStore("chibi", true);
        try {
            assertTrue(rs.getNumRecords() <= 1);
            return rs.getNumRecords() == 0 ? null : rs.enumerateRecords(null, null, false).nextRecord();
        } finally {
            rs.closeRecordStore();
        }
    }

    static void forgetSave() throws Exception {
        RecordStore.deleteRecordStore("chibi");
        assertNull(record());
    }

    @Test
    public void startShowsTheSplashForThirtyFramesThenTheMainMenu() {
        Game.menu();
        // Timed from before boot so the check below can bound how long the splash lasts.
        long t0 = System.currentTimeMillis();
        Game.boot();
        assertNotNull(GameCanvas.images[0]);
        // After 20 frames the splash is still up.
        Game.frames(20);
        assertEquals(0, GameCanvas.sceneId);
        Game.until("the main menu", () -> GameCanvas.sceneId == 3);
        // Thirty frames of at least 80 ms each give the 2400 ms floor.
        assertTrue(System.currentTimeMillis() - t0 >= 30 * 80);
        Game.frozen(() -> {
            // The splash image is released once the menu's image is loaded.
            assertNull(GameCanvas.images[0]);
            assertNotNull(GameCanvas.images[2]);
            assertEquals(0, GameCanvas.menuIndex);
        });
    }

    @Test
    public void mainMenuItemsCycleAndContinueIsSkippedWithoutASave() {
        Game.menu();
        // With noContinue set, RIGHT from 0 goes to 2, skipping item 1, and wraps from 4 to 0;
        // LEFT skips item 1 the same way.
        Game.frozen(() -> GameCanvas.noContinue = true);
        keys(Game.RIGHT, 2, 3, 4, 0, 2);
        keys(Game.LEFT, 0, 4, 3);
        Game.frozen(() -> GameCanvas.noContinue = false);
        // With a save, LEFT from 3 passes 2 and 1 on its way to 0.
        keys(Game.LEFT, 2, 1, 0);
        keys(Game.RIGHT, 1);
    }

    @Test
    public void helpPagesOpenFromTheMainMenuAndFromThePauseMenu() {
        Game.menu();
        toItem(2);
        Game.press(Game.FIRE);
        assertEquals(9, GameCanvas.sceneId);
        keys(Game.RIGHT, 1, 0); // two pages of 11 lines
        keys(Game.LEFT, 1);
        Game.press(Game.SOFT_R);
        assertEquals(3, GameCanvas.sceneId);

        // Stage 6 is entered, SOFT_L pauses, item 1 opens help, and SOFT_R returns to the screen
        // help was opened from.
        Game.enter(6);
        Game.press(Game.SOFT_L);
        assertEquals(7, GameCanvas.sceneId);
        keys(Game.DOWN, 1);
        Game.press(Game.FIRE);
        assertEquals(9, GameCanvas.sceneId);
        Game.press(Game.SOFT_R);
        assertEquals("back to the pause menu", 7, GameCanvas.sceneId);
    }

    @Test
    public void aboutShowsTheCreditsUntilBack() {
        Game.menu();
        toItem(3);
        Game.press(Game.FIRE);
        assertEquals(2, GameCanvas.sceneId);
        // Neither FIRE nor SOFT_L leaves the credits.
        Game.press(Game.FIRE);
        Game.press(Game.SOFT_L);
        assertEquals(2, GameCanvas.sceneId);
        Game.press(Game.SOFT_R);
        assertEquals(3, GameCanvas.sceneId);
    }

    @Test
    public void exitEndsTheGameLoopAndDestroysTheMidlet() throws Exception {
        Game.menu();
        // The loop thread is private, so it is read through Game.get in order to join it below.
        Thread loop = (Thread) Game.get(Game.canvas(), GameCanvas.class, "gameThread");
        Object midlet = GameCanvas.midlet;
        // LEFT from item 0 wraps to item 4, exit.
        keys(Game.LEFT, 4);
        Game.tap(Game.FIRE);
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertEquals(-2, GameCanvas.sceneId);
        // Once destroyed, the MIDlet has no context left in MicroEmulator's bridge.
        assertNull("notifyDestroyed", org.microemu.MIDletBridge.getMIDletContext((CMIDlet) midlet));
        Game.start(); // a new MIDlet for the tests after this one
        assertNotSame(midlet, GameCanvas.midlet);
    }

    @Test
    public void progressAndDifficultyAreSavedOnceAndReadBackAtStart() throws Exception {
        Game.menu();
        Game.frozen(() -> {
            GameCanvas.stageProgress = 3;
            CombatActor.healthLevel = 2;
            // Saving twice must still leave a single record.
            GameCanvas.saveGame(true);
            GameCanvas.saveGame(true);
            // Zeroed so that boot must read the values back from the store.
            GameCanvas.stageProgress = 0;
            CombatActor.healthLevel = 0;
        });
        Game.boot();
        assertArrayEquals(new byte[] {3, 2}, record());
        assertEquals(3, GameCanvas.stageProgress);
        assertEquals(2, CombatActor.healthLevel);
        assertFalse(GameCanvas.noContinue);
        // Health comes from the difficulty at 100 plus 16 per level, which is 132 at level 2.
        assertEquals(100 + 2 * 16, GameEngine.player.health);

        forgetSave();
        Game.boot();
        // Without a record, boot sets noContinue.
        assertTrue(GameCanvas.noContinue);
        Game.menu();
    }

    @Test
    public void newGameAsksFirstWhenASaveExistsThenPlaysStageZero() throws Exception {
        Game.menu();
        Game.frozen(() -> {
            GameCanvas.stageProgress = 4;
            CombatActor.healthLevel = 3;
            GameCanvas.saveGame(true);
            GameCanvas.noContinue = false;
            // Stage is set to 5 so that starting a new game has to reset it to 0.
            GameCanvas.stage = 5;
        });
        // FIRE on item 0 asks first, opening scene 15, and SOFT_R declines back to the menu.
        Game.press(Game.FIRE);
        assertEquals(15, GameCanvas.sceneId);
        Game.press(Game.SOFT_R);
        assertEquals(3, GameCanvas.sceneId);
        // The second FIRE confirms in the question scene.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(0, GameCanvas.stage);
        assertEquals(0, CombatActor.healthLevel);
        // The new game keeps the saved progress of 4 but writes difficulty 0.
        assertEquals(4, record()[0]);
        assertEquals(0, record()[1]);
        Game.until("the intro text", () -> GameCanvas.sceneId == 17);
        Game.press(Game.SOFT_L);
        assertEquals(6, GameCanvas.sceneId);
        // px turns the fixed-point position back into pixels so it can be compared with the player
        // entry's fields 8 and 9.
        assertEquals(Game.field(Game.entry(0, -1), 8), Game.px(GameEngine.player.x));
        assertEquals(Game.field(Game.entry(0, -1), 9), Game.px(GameEngine.player.y));
        assertEquals(100, GameEngine.player.health);

        Game.menu();
        Game.frozen(() -> GameCanvas.noContinue = true);
        // With noContinue set, FIRE skips the question and goes straight to scene 5.
        Game.press(Game.FIRE);
        assertEquals("no question without a save", 5, GameCanvas.sceneId);
    }

    @Test
    public void continueListsTheStagesUpToTheProgressAndPlaysTheChosenOne() {
        Game.menu();
        Game.frozen(() -> {
            // A progress of 2 lists three stages, 0 to 2, which DOWN cycles through.
            GameCanvas.stageProgress = 2;
            GameCanvas.noContinue = false;
        });
        keys(Game.RIGHT, 1);
        Game.press(Game.FIRE);
        assertEquals(4, GameCanvas.sceneId);
        keys(Game.DOWN, 1, 2, 0);
        keys(Game.UP, 2);
        Game.press(Game.SOFT_R);
        assertEquals(3, GameCanvas.sceneId);
        keys(Game.RIGHT, 1);
        Game.press(Game.FIRE);
        // The second item in the list is stage 1.
        keys(Game.DOWN, 1);
        Game.press(Game.FIRE);
        assertEquals(5, GameCanvas.sceneId);
        Game.until("the intro of stage 1", () -> GameCanvas.sceneId == 17);
        assertEquals(1, GameCanvas.stage);
        Game.press(Game.SOFT_L);
        assertEquals(6, GameCanvas.sceneId);
    }

    @Test
    public void pauseMenuResumesWhereItWasOrGoesToTheMainMenuSavingProgress() throws Exception {
        Game.frozen(() -> GameCanvas.stageProgress = 0);
        Game.enter(1);
        forgetSave();
        // Holds RIGHT until the player is past pixel 60, so any restart would show up as a changed
        // x.
        Game.holdUntil(Game.RIGHT, "a few steps", () -> GameEngine.player.x > 60 << 8);
        Game.press(Game.SOFT_L);
        assertEquals(7, GameCanvas.sceneId);
        int x = GameEngine.player.x;
        // The pause menu has three items, and DOWN wraps from 2 back to 0.
        keys(Game.DOWN, 1, 2, 0);
        Game.frames(5);
        assertEquals("time stands still", x, GameEngine.player.x);
        // Item 0 resumes play at the same spot.
        Game.press(Game.FIRE);
        assertEquals(6, GameCanvas.sceneId);
        assertEquals("no restart", x, GameEngine.player.x);

        Game.press(Game.SOFT_L);
        // UP from 0 wraps to item 2, which leads to the main menu.
        keys(Game.UP, 2);
        Game.press(Game.FIRE);
        assertEquals(3, GameCanvas.sceneId);
        // The progress of 0 is raised to 1, the stage being played, when leaving to the menu.
        assertEquals(1, record()[0]);
    }
}
