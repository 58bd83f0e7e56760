/*
 * Plays the shared running game through the Game helpers. Each test enters a stage from the menu,
 * sets the player's position through her entry's fields and a restart, then drives play with key
 * presses and waits on frames. Asserts on live state run inside Game.frozen, between frames, so
 * they don't race the frame logic. Some steps call Engine.update and GameEngine.tick directly
 * inside frozen to run exact frames. Entries are found by type in field 0 and, where given, state
 * in field 7; positions are fields 8/9 and bounds fields 10 to 13.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Play through the running game. place() puts the player by her entry's fields 8/9 and a restart. */
public class PlayTest {

    /**
     * The player, read once the game has started.
     */
    static CombatActor P;

    @BeforeClass
    public static void startGame() {
        Game.start();
        P = GameEngine.player;
    }

    /** Presses fire through a dialog until play goes on; the dialog lines seen, in order. */
    static List<Integer> readDialog() {
        List<Integer> lines = new ArrayList<>();
        long end = System.currentTimeMillis() + 20000;
        while (GameCanvas.sceneId == 14 && !GameCanvas.battleWon && System.currentTimeMillis() < end) {
            // Keeps each line once while it stays on screen across presses. The loop ends when the
            // dialog closes, a battle is won or 20 seconds pass.
            if (lines.isEmpty() || lines.get(lines.size() - 1) != GameCanvas.dialogLine) {
                lines.add(GameCanvas.dialogLine);
            }
            Game.press(Game.FIRE);
        }
        return lines;
    }

    static List<Integer> range(int first, int last) {
        List<Integer> l = new ArrayList<>();
        for (int i = first; i <= last; i++) {
            l.add(i);
        }
        return l;
    }

    /**
     * Walks the live list, so only loaded actors count.
     */
    static int count(int type) {
        int n = 0;
        for (int i = GameEngine.listHead; i >= 0; i = GameEngine.nextIndex[i]) {
            n += GameEngine.actors[i].type == type ? 1 : 0;
        }
        return n;
    }

    @Test
    public void playerWalksJumpsAndLandsCrouchesAndAttacks() {
        Game.enter(6);
        Game.frozen(() -> { // a camera zone that gives only the height leaves the side offset as it was
            P.updateCamera();
            int vx = GameEngine.viewX;
            P.cameraFlags = 8;
            P.updateCamera();
            assertEquals(vx, GameEngine.viewX);
        });
        // Positions are 8-bit fixed point, so 8 << 8 is eight pixels.
        int x0 = P.x, y0 = P.y;
        Game.holdUntil(Game.LEFT, "walking left", () -> P.subState == 1 && P.x < x0 - (8 << 8));
        assertEquals(-1, P.facing());
        Game.until("standing", () -> P.subState == 0);
        // After one settling frame, x must not change over three more frames, so standing does not
        // slide.
        Game.frames(1);
        int x1 = P.x;
        Game.frames(3);
        assertEquals(x1, P.x);

        Game.press(Game.UP);
        Game.until("in the air", () -> P.y < y0 - (24 << 8));
        Game.until("landed", () -> P.subState == 0);
        Game.frozen(() -> {
            assertEquals(y0, P.y);
            // The jump carries her further left, the way she faced.
            assertTrue("a jump forward", P.x < x1);
        });

        Game.press(Game.DOWN);
        assertEquals(5, P.subState);
        // bounds[1] is the body's top offset: -40 standing, lower while crouched.
        assertTrue("a lower body", P.bounds[1] > -40);
        Game.frames(5);
        assertEquals("crouching until told", 5, P.subState);
        Game.press(Game.UP);
        assertEquals(0, P.subState);
        assertEquals(-40, P.bounds[1]);

        Game.press(Game.FIRE);
        assertEquals(2, P.subState);
        Game.until("the blow ends", () -> P.subState == 0);
    }

    @Test
    public void aBrawlerHurtsThePlayerAndIsBeatenAndRemovedForGood() {
        Game.enter(0);
        int b = Game.entry(1, -1);
        // One pixel left of the brawler's entry position, so it is loaded at once.
        Game.place(Game.field(b, 8) - 1, Game.field(b, 9));
        Game.frozen(() -> { // its centre just behind her back, its body in her reach
            Actor a = Game.live(b);
            P.setFacing(-1);
            int hp = a.health;
            Game.tap(Game.FIRE);
            // Runs up to 20 frames by hand until the blow lands; one blow costs 10.
            for (int i = 0; i < 20 && a.health == hp; i++) {
                Engine.update();
                GameEngine.tick();
            }
            assertEquals(hp - 10, a.health);
        });
        // Thirty pixels off, the brawler must come to her; its hit costs 15, starts the blink and
        // puts her in subState 8.
        Game.place(Game.field(b, 8) - 30, Game.field(b, 9));
        Actor brawler = Game.live(b);
        assertNotNull(brawler);
        int hp = P.health;
        Game.until("the brawler hits", () -> P.health < hp);
        Game.frozen(() -> {
            assertEquals(hp - 15, P.health);
            assertTrue(P.invulnerable);
            assertEquals(8, P.subState);
        });
        Game.until("the blink ends", () -> !P.invulnerable);

        int enemyHp = brawler.health;
        long end = System.currentTimeMillis() + 20000;
        boolean hit = false;
        // Until its entry is freed: wait out any action, step right while more than 34 pixels
        // away, otherwise strike.
        while (GameEngine.slots[b] >= 0 && System.currentTimeMillis() < end) {
            hit |= brawler.health < enemyHp;
            if (P.subState != 0) {
                Game.frames(1);
            } else if (brawler.x - P.x > 34 << 8) {
                Game.canvas().keyPressed(Game.RIGHT);
                Game.frames(1);
                Game.canvas().keyReleased(Game.RIGHT);
            } else {
                Game.press(Game.FIRE);
            }
        }
        assertTrue(hit);
        Game.frozen(() -> {
            assertEquals(-1, GameEngine.slots[b]);
            assertEquals(-1, brawler.listIndex);
            // Bit 2 of field 2 marks the entry beaten, so bringIn never reloads it even in view.
            assertEquals(2, Game.field(b, 2) & 2);
        });
        Game.frames(5);
        assertEquals("not brought back while in view", -1, GameEngine.slots[b]);
    }

    @Test
    public void aDialogTriggerShowsItsLinesThenTheObjective() {
        Game.enter(0);
        int t = Game.entry(32, -1);
        // Fields 14 and 15 give the trigger's first and last line, and 16 the message shown after
        // it.
        int first = Game.field(t, 14), last = Game.field(t, 15), message = Game.field(t, 16);
        Game.holdUntil(Game.RIGHT, "the dialog", () -> GameCanvas.sceneId == 14);
        Game.frozen(() -> {
            // Field 17 reads 0 once the trigger has fired.
            assertEquals(0, Game.field(t, 17));
            assertEquals(last, GameCanvas.dialogLineMax);
        });
        assertEquals(range(first, last), readDialog());
        assertEquals(6, GameCanvas.sceneId);
        assertEquals(message, GameCanvas.messageIndex);
        Game.until("the message shown", () -> GameCanvas.messageTimer > 0 && GameCanvas.messageTimer < 50);
        // Walking 20 pixels past the trigger's right edge must not start the dialog again.
        Game.holdUntil(Game.RIGHT, "crossing the trigger", () -> P.x > Game.field(t, 12) + 20 << 8);
        assertEquals("said once", 6, GameCanvas.sceneId);
    }

    @Test
    public void deathOffersToContinueFromTheCheckpointOrToGoToTheMenu() throws Exception {
        Game.enter(0);
        int cp = Game.entry(7, 19);
        int cx = Game.field(cp, 8), cy = Game.field(cp, 9);
        Game.place(cx + 40, cy);
        // Touching the checkpoint writes its x and y into the player's own entry.
        Game.holdUntil(Game.LEFT, "the checkpoint", () -> Game.field(P.slot, 8) == cx);
        Game.frozen(() -> assertEquals(cy, Game.field(P.slot, 9)));

        Game.frozen(() -> P.takeHit(P, P.health)); // as the stage timer kills
        assertEquals(12, P.subState);
        Game.until("the continue screen", () -> GameCanvas.sceneId == 13);
        Game.press(Game.SOFT_L);
        Game.frozen(() -> {
            assertEquals(6, GameCanvas.sceneId);
            assertEquals(cx, Game.px(P.x));
            assertEquals(cy, Game.px(P.y));
            assertEquals(P.maxHealth, P.health);
        });

        int w = TileMap.mapCols, spikes = 0;
        // Scans the attribute layer for the first tile whose low four bits are 14. sx is that
        // tile's centre and sy is 4 pixels above its top.
        while ((TileMap.attributeLayer[spikes] & 0xf) != 14) {
            spikes++;
        }
        int sx = spikes % w * 16 + 8, sy = spikes / w * 16 - 4;
        Game.frozen(() -> { // dropped into the spikes, as the cut-scene moves her
            P.x = sx << 8;
            P.y = sy << 8;
        });
        Game.until("the continue screen", () -> GameCanvas.sceneId == 13);
        // Clearing the save first makes the non-null record below prove that leaving wrote one.
        ScenesTest.forgetSave();
        Game.press(Game.SOFT_R);
        assertEquals(3, GameCanvas.sceneId);
        assertNotNull(ScenesTest.record());
    }

    @Test
    public void anExitLeadsToTheNextStageAndTheLastOneToTheEnding() throws Exception {
        Game.enter(0);
        int e = Game.entry(7, 22);
        // Placed 24 pixels left of the exit's left edge, so holding right reaches it.
        Game.place(Game.field(e, 10) - 24, Game.field(e, 9));
        Game.holdUntil(Game.RIGHT, "leaving stage 0", () -> GameCanvas.sceneId != 6);
        Game.until("the intro of stage 1", () -> GameCanvas.sceneId == 17);
        assertEquals(1, GameCanvas.stage);

        Game.frozen(() -> GameCanvas.stageProgress = 0);
        Game.enter(6);
        int last = Game.entry(7, 22);
        // Field 15 is the exit's lock: 0 keeps play going at the door and 1 lets the player
        // through.
        assertEquals("locked until the boss dies", 0, Game.field(last, 15));
        Game.holdUntil(Game.LEFT, "at the door", () -> P.x < Game.field(last, 12) << 8);
        Game.frames(3);
        assertEquals(6, GameCanvas.sceneId);
        Game.frozen(() -> Game.setField(last, 15, 1)); // what the boss's death writes
        Game.until("the ending", () -> GameCanvas.sceneId == 16);
        Game.press(Game.SOFT_L);
        assertEquals(3, GameCanvas.sceneId);
        // Finishing the last stage saves progress 6.
        assertEquals(6, GameCanvas.stageProgress);
        assertEquals(6, ScenesTest.record()[0]);
    }

    @Test
    public void stage2CutSceneTakesThePlayerBackUnderShellfire() {
        Game.enter(2);
        int t = 0;
        // Takes the first type 33 entry beyond x 3200.
        while (Game.field(t, 0) != 33 || Game.field(t, 8) <= 3200) {
            t++;
        }
        Game.place(Game.field(t, 8), Game.field(t, 9));
        Game.until("the dialog", () -> GameCanvas.sceneId == 14);
        Game.frozen(() -> assertTrue(Actor.cutsceneReached));
        readDialog();
        assertTrue(GameCanvas.battleWon);
        Game.until("the fade", () -> !GameCanvas.battleWon);
        Game.frozen(() -> {
            assertEquals(6, GameCanvas.sceneId);
            assertTrue(Game.px(P.x) < 16);
            assertTrue(GameCanvas.cutsceneTimer > 10);
            // Flag 8 cleared keeps her hidden until the cut-scene delay runs out; three type 26
            // actors are live.
            assertFalse("hidden", P.hasFlag(8));
            assertEquals(3, count(26));
            assertFalse(Actor.cutsceneReached);
        });
        Game.until("the delay ends", () -> GameCanvas.cutsceneTimer == 0);
        Game.frozen(() -> {
            assertTrue(P.hasFlag(8));
            assertEquals(0, P.subState);
        });
    }

    @Test
    public void timeAttackStartsAfterZhugesDialogAndOpensTheExitWhenTimeIsUp() {
        Game.enter(2);
        // Field 15 of the type 31 entry names its marker entry, and field 16 its exit.
        int z = Game.entry(31, -1), marker = Game.field(z, 15), exit = Game.field(z, 16);
        Game.frozen(() -> Game.setField(z, 15, -1)); // no dialog to wait for
        Game.place(Game.field(z, 8) + 48, Game.field(z, 9));
        Game.frozen(() -> {
            GameEngine.tick();
            // Standing near it alone must leave its state at 0.
            assertEquals(0, Game.live(z).state);
            Game.setField(z, 15, marker);
        });
        Game.place(Game.field(marker, 8), Game.field(marker, 9));
        Game.until("the dialog", () -> GameCanvas.sceneId == 14);
        assertEquals(0, Game.live(z).state);
        readDialog();
        Game.until("the time attack", () -> Game.live(z).state == 1);
        Game.frozen(() -> {
            assertTrue(CombatActor.inSpecialMode);
            assertTrue(Actor.timeAttackStart > 0);
        });
        Game.until("the camera held on the arena", () -> GameEngine.viewX >= 2936 && GameEngine.viewX <= 3080);
        assertEquals(0, Game.field(exit, 15));
        // Moving the start back by the whole limit makes the time run out on the next check.
        Game.frozen(() -> Actor.timeAttackStart -= Actor.timeAttackLimit);
        Game.until("the exit opens", () -> Game.field(exit, 15) == 1);
        Game.frozen(() -> {
            assertTrue(CombatActor.stageCleared);
            assertTrue(Game.live(z).invulnerable);
        });
    }

    @Test
    public void bossEntersOnlyAfterItsDialog() {
        Game.enter(6);
        int b = Game.entry(30, -1), t = Game.entry(32, -1);
        Game.place(Game.field(t, 8), Game.field(t, 9));
        Game.until("the dialog", () -> GameCanvas.sceneId == 14);
        Actor boss = Game.live(b);
        Game.frozen(() -> assertTrue(Actor.bossEnters));
        Game.frames(3);
        // Its subState stays 13 while the dialog is up, then turns to 14 for the leap.
        assertEquals("waits during the dialog", 13, boss.subState);
        readDialog();
        Game.until("the leap", () -> boss.subState == 14);
        Game.until("the landing", () -> CombatActor.inSpecialMode);
        Game.frozen(() -> {
            // It lands at y 288 pixels, and the landing sets the special mode.
            assertEquals(288, Game.px(boss.y));
            assertNotEquals(14, boss.subState);
        });
        Game.until("the camera held in the arena", () -> GameEngine.viewX <= 264);
        Game.frozen(() -> { // a boss with no exit to open
            Game.setField(b, 15, -1);
            boss.takeHit(P, boss.health);
            // A full-health hit, then up to 100 ticks until sweep frees its entry.
            for (int i = 0; i < 100 && GameEngine.slots[b] >= 0; i++) {
                GameEngine.tick();
            }
            assertEquals(-1, GameEngine.slots[b]);
        });
    }
}
