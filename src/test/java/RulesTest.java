/*
 * Checks terrain collision, falling and side movement, run-length sprite decoding, stage and
 * animation data loading, entry removal with checkpoint restores, and per-frame key input. Each
 * check works by setting static state directly and asserting on the results. The helpers map,
 * actor and scan write a tile grid and a collision subject into the shared static fields of
 * TileMap and GameEngine, so a test must call them before the code it checks. Tests that touch the
 * running game wrap their steps in Game.frozen.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules beneath play, on the classes themselves with small hand-made data. The shared game waits in the
 * main menu meanwhile (it touches no map, actor or loader there), or is held between two frames.
 */
public class RulesTest {

    /**
     * Runs before each test so the game is parked in the main menu before a test overwrites the
     * tile map or actors.
     */
    @Before
    public void toTheMenu() {
        Game.menu();
    }

    /** A map of 16-pixel tiles: . air, # solid, = one-way, x deadly, ^ hurts, H climbable, e edge, L ledge. */
    static void map(String... rows) {
        // Replaces the whole shared map, taking the width from the first row, so every row must be
        // as long as that one. Pixel sizes use the fixed 16-pixel tile, so 8 columns give a
        // mapPixelWidth of 128.
        TileMap.mapCols = rows[0].length();
        TileMap.mapRows = rows.length;
        TileMap.tileWidth = TileMap.tileHeight = 16;
        TileMap.mapPixelWidth = TileMap.mapCols * 16;
        TileMap.mapPixelHeight = TileMap.mapRows * 16;
        TileMap.attributeLayer = new byte[TileMap.mapCols * TileMap.mapRows];
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < TileMap.mapCols; c++) {
                // The character's position in ".#=x^HeL" picks the code at the same position in
                // the array, so '#' (index 1) stores 10 and 'H' (index 5) stores 1. Any other
                // character gives index -1, and the array lookup throws.
                TileMap.attributeLayer[r * TileMap.mapCols + c] = (byte) new int[] {0, 10, 9, 14, 12, 1, 7, 11}[".#=x^HeL"
                        .indexOf(rows[r].charAt(c))];
            }
        }
    }

    /** An actor of this type, the collision subject, with a 16x16 body over its feet at (x, y). */
    static Actor actor(int type, int x, int y, int velY) {
        Actor a = new Actor();
        a.type = type;
        // Positions and speeds are fixed point with 8 fractional bits, so an x of 40 is stored as
        // 10240.
        a.x = x << 8;
        a.y = y << 8;
        a.velY = velY << 8;
        // These bounds make the body span x-8 to x+7, 16 pixels wide, and reach 16 pixels up from
        // the feet.
        a.bounds[0] = -8;
        a.bounds[1] = -16;
        a.bounds[2] = 7;
        // The actor is registered as the moving actor because scan passes its type to scanTerrain
        // only this way, which is how the type-27 cases can differ.
        GameEngine.movingActor = a;
        return a;
    }

    /**
     * Builds a throwaway actor just so movingActor carries the given type, then scans the pixel
     * box from left to right and top to bottom. A dir of 1 faces right and -1 faces left, which
     * swaps front and back.
     */
    static void scan(int type, int left, int top, int right, int bottom, int dir) {
        actor(type, 0, 0, 0);
        Actor.scanTerrain(new short[] {(short) left, (short) top, (short) right, (short) bottom}, dir);
    }

    @Test
    public void terrainScanFindsFloorWallsAndCeiling() {
        // The first scan's box covers column 2, rows 3-4. It has floor in row 5 beneath, the # of
        // row 2 above, and the # at column 3, row 4, ahead of its feet.
        map("........",
            "........",
            "..#.....",
            "........",
            "...#....",
            "#####.##",
            "........");
        scan(0, 32, 48, 47, 79, 1);
        assertTrue(Actor.onGround && Actor.groundFront && Actor.groundBack && Actor.groundCenter);
        assertTrue(Actor.blockedFront && Actor.blockedFeet && Actor.hitCeiling);
        assertFalse(Actor.blockedBack);
        // Facing left, the same # at column 3 is now behind the box.
        scan(0, 32, 48, 47, 79, -1);
        assertTrue(Actor.blockedBack);
        assertFalse(Actor.blockedFront);
        scan(0, 16, 48, 31, 79, 1);
        assertTrue(Actor.onGround);
        assertFalse(Actor.blockedFront || Actor.hitCeiling);
        // This box covers columns 4-5. Column 4 of row 5 is solid and column 5 is the gap, so only
        // the back foot has floor.
        scan(0, 72, 48, 87, 79, 1); // the front foot over the gap
        assertTrue(Actor.onGround && Actor.groundBack);
        assertFalse(Actor.groundFront);
        scan(0, 80, 48, 95, 79, 1);
        assertFalse(Actor.onGround);
        // Rows 5-6 reach row 6, the last of the 7 rows, and every tile there is air, so the map's
        // bottom alone sets hitHazard.
        scan(0, 80, 80, 95, 111, 1); // down to the map's bottom
        assertTrue(Actor.hitHazard);
    }

    @Test
    public void terrainScanFindsSpecialTiles() {
        // Row 4 reads, from the left, one-way, deadly, hurting, then solid, and each scan below
        // stands on one of these.
        map("........",
            "...=....",
            "........",
            "...H.eL.",
            "=x^#..#.",
            "........");
        // Column 0 stands on the = of row 4.
        scan(0, 0, 48, 15, 63, 1);
        assertTrue("a one-way platform is floor", Actor.onGround);
        scan(27, 0, 48, 15, 63, 1);
        assertFalse("but not for arrows", Actor.onGround);
        scan(0, 16, 48, 31, 63, 1);
        assertTrue(Actor.onGround && Actor.hitHazard);
        // Column 2 stands on the ^ tile, which sets onMarkedFloor but not hitHazard, unlike the x
        // in column 1.
        scan(0, 32, 48, 47, 63, 1);
        assertTrue(Actor.onGround && Actor.onMarkedFloor);
        assertFalse(Actor.hitHazard);
        // This box covers rows 2-3 of column 3, where the H stands.
        scan(0, 48, 32, 63, 63, 1);
        assertTrue(Actor.onClimbTile && Actor.onPlatform);
        assertEquals(32, Actor.platformY);
        // Column 5 holds the e and column 6, ahead, holds the L. So edgeX is 95 << 8, the last
        // pixel of column 5, and ledgeY is 47 << 8, one pixel above row 3 where the L sits.
        scan(0, 80, 48, 95, 63, 1);
        assertTrue(Actor.edgeFound && Actor.ledgeFound);
        assertEquals(95 << 8, Actor.edgeX);
        assertEquals(47 << 8, Actor.ledgeY);
    }

    @Test
    public void fallsStopOnFloorsAndOnOneWayPlatformsOnlyFromAbove() {
        // The = in column 2, row 2, has its top at y 32, so a fall that meets it ends with the
        // feet at 31; the solid row 5 ends falls at 79.
        map("......",
            "......",
            "..=...",
            "......",
            "......",
            "######",
            "......");
        Actor a = actor(0, 40, 20, 0);
        // fall takes its distance in fixed point. From 20, the 40 pixels would reach 60, but the
        // platform holds the feet at 31.
        a.fall(40 << 8);
        assertEquals(31 << 8, a.y);
        // Rising 40 pixels from 60 crosses the platform's row on the way to 20 without stopping.
        a = actor(0, 40, 60, -40);
        a.advance();
        assertEquals("jumps up through it", 20 << 8, a.y);
        // Even a velY of -1 counts as rising, so the full 40-pixel fall passes the platform and
        // reaches 60.
        a = actor(0, 40, 20, -1);
        a.fall(40 << 8);
        assertEquals("not held while rising", 60 << 8, a.y);
        a = actor(27, 40, 20, 0);
        a.fall(100 << 8);
        assertEquals("arrows drop through it", 79 << 8, a.y);
        // Column 4 has no platform, so the fall ends on row 5 and landing clears velY.
        a = actor(0, 72, 20, 5);
        a.fall(100 << 8);
        assertEquals(79 << 8, a.y);
        assertEquals(0, a.velY);
    }

    @Test
    public void sideMovesStopAtWallsAndAtTheMapEdges() {
        map("........",
            "........",
            ".#......",
            ".#......",
            "########",
            "........");
        // The wall is column 1, pixels 16 to 31, in rows 2-3, which are the rows the body covers
        // with its feet at 63.
        Actor a = actor(0, 56, 63, 0);
        a.velX = -40 << 8;
        // A 40-pixel step left from 56 would put the left side at 8, so x stops at 40, leaving the
        // left side at pixel 32, just right of the wall.
        a.advance();
        assertEquals("against the wall", 40 << 8, a.x);
        a.velX = 100 << 8;
        a.advance();
        // Shift binds more loosely than subtraction, so this is (126 - 7) << 8: the right side,
        // x+7, stops at pixel 126 of the 128-pixel map.
        assertEquals("at the right edge", 126 - 7 << 8, a.x);
        map("........",
            "........",
            "........",
            "........",
            "########",
            "........");
        a = actor(0, 20, 63, 0);
        a.velX = -40 << 8;
        a.advance();
        // An x of 9 keeps the left side, x-8, at pixel 1, so both map edges keep a one-pixel
        // margin.
        assertEquals("at the left edge", 9 << 8, a.x);
    }

    @Test
    public void rleSpritesDecodeRunsAndDrawMirrored() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeByte(0);
        o.writeByte(4); // low 4 bits a palette entry, high 4 bits the run length - 1
        o.writeByte(1);
        o.writeShort(3);
        int[] palette = {0xFF0000, 0x00FF00, 0x0000FF};
        for (int c : palette) {
            o.writeInt(0xFF000000 | c);
        }
        o.writeShort(2);
        o.writeShort(4);
        o.writeShort(2);
        o.writeShort(3);
        o.writeShort(1);
        o.writeInt(0);
        o.writeInt(3);
        o.writeInt(5);
        // These are pixel runs under the rule above: 0x20 is three of entry 0, 0x01 is one of
        // entry 1 and 0x32 is four of entry 2, making frame 0's rows RRRG and BBBB. The 0x7F
        // trails the sprite so the next assertion can see where loading stopped.
        o.write(new byte[] {0x20, 0x01, 0x32, 0x01, 0x12, 0x7F});
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        RleSprite sprite = RleSprite.load(in);
        // Loading must leave the trailing 0x7F unread.
        assertEquals("reads exactly its own bytes", 0x7F, in.read());
        assertEquals(4, sprite.getFrameWidth(0));
        assertEquals(1, sprite.getFrameHeight(1));

        Image image = Image.createImage(8, 4);
        Graphics g = image.getGraphics();
        // The old size is saved so the finally block puts the shared buffer size back even when a
        // draw throws.
        int w = TileMap.bufferWidth, h = TileMap.bufferHeight;
        TileMap.bufferWidth = 8; // the clip RleSprite draws in
        TileMap.bufferHeight = 4;
        try {
            sprite.drawFrame(g, 0, 0, 0, Graphics.TOP | Graphics.LEFT, 0);
            sprite.drawFrame(g, 1, 4, 2, Graphics.TOP | Graphics.LEFT, 0);
            // A last argument of 4 draws frame 1 flipped: row 2 shows the frame as GBB at x 4, and
            // row 3 shows it as BBG.
            sprite.drawFrame(g, 1, 4, 3, Graphics.TOP | Graphics.LEFT, 4);
        } finally {
            TileMap.bufferWidth = w;
            TileMap.bufferHeight = h;
        }
        int[] rgb = new int[32];
        image.getRGB(rgb, 0, 8, 0, 0, 8, 4);
        String s = "";
        for (int i = 0; i < 32; i++) {
            // Alpha is masked off so pixels compare by color alone, and any color outside the
            // palette reads as a dot.
            int p = rgb[i] & 0xFFFFFF;
            s += p == palette[0] ? 'R' : p == palette[1] ? 'G' : p == palette[2] ? 'B' : '.';
        }
        // Four rows of eight run together here: frame 0 fills rows 0-1 at the left, and frame 1,
        // drawn at x 4, fills part of rows 2 and 3.
        assertEquals("RRRG....BBBB........GBB.....BBG.", s);
    }

    /**
     * Matches a declared GameCanvas method by name alone, ignoring parameter types, and the first
     * match wins. It makes the method accessible and invokes it with no receiver, so only static
     * methods can be called this way.
     */
    static Object call(String method, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    @Test
    public void everyStagesMapScenesAndAnimationsLoadConsistently() {
        // Runs while the game is held between frames, because loading a stage overwrites the
        // statics the running loop reads.
        Game.frozen(() -> {
            try {
                assertEquals(7, GameCanvas.stageCount);
                assertTrue("portraits 36..43", GameCanvas.typeCount >= 44);
                for (int s = 0; s < 7; s++) {
                    // The offsets must rise strictly, which needs stageOffsets to hold at least
                    // eight values.
                    assertTrue(GameCanvas.stageOffsets[s] < GameCanvas.stageOffsets[s + 1]);
                    stage(s);
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            } finally {
                GameCanvas.lastStage = -1; // the next stage loads all of its animations again
            }
        });
    }

    static void stage(int s) throws Exception {
        // Zeroed first, so the later check for 16 shows that loadLevel really read that far.
        TileMap.screenTilesX = 0;
        TileMap.loadLevel(s);
        assertEquals("read to the end", 16, TileMap.screenTilesX);
        assertEquals(16, TileMap.tileWidth);
        assertEquals(16, TileMap.tileHeight);
        assertEquals(TileMap.mapCols * TileMap.mapRows, TileMap.attributeLayer.length);
        for (byte b : TileMap.attributeLayer) {
            assertTrue("attribute " + b, "0 1 7 9 10 11 12 13 14".contains("" + b));
        }
        // Both loaders are private to GameCanvas, so they go through call.
        call("loadScenes", s);
        call("loadAnimations", s, -1);
        assertTrue(GameEngine.sceneData.length <= GameEngine.fieldValues.length);
        // entryStarts holds entryCount + 1 starts, and the last one equals the length of
        // sceneData, so the entries cover the scene data end to end.
        assertEquals(GameEngine.sceneData.length, GameEngine.entryStarts[GameEngine.entryCount]);
        int players = 0;
        for (int i = 0; i < GameEngine.entryCount; i++) {
            // Field 0 is the type, 6 the animation (negative for none) and 7 its state. Fields 8-9
            // must lie inside the map's pixels, and 10-13 form a rectangle whose first corner does
            // not exceed the second.
            int type = Game.field(i, 0), anim = Game.field(i, 6), state = Game.field(i, 7);
            String at = "stage " + s + " entry " + i;
            players += type == 0 ? 1 : 0;
            assertTrue(at, type >= 0 && type < GameCanvas.typeCount);
            assertTrue(at, Game.field(i, 8) >= 0 && Game.field(i, 8) < TileMap.mapPixelWidth);
            assertTrue(at, Game.field(i, 9) >= 0 && Game.field(i, 9) < TileMap.mapPixelHeight);
            assertTrue(at, Game.field(i, 10) <= Game.field(i, 12) && Game.field(i, 11) <= Game.field(i, 13));
            if (anim >= 0) {
                // Bit anim of the stage's animMask must be set (anim 3 needs bit 3), and the
                // chosen state must have frames.
                assertTrue(at, (GameCanvas.animMask[s] >> anim & 1) == 1);
                assertTrue(at, GameCanvas.animations[anim].frameCounts[state] > 0);
            }
            // Types 32 to 34 carry dialog indexes in fields 14-15 and a message index in field 16,
            // and each must stay below the size of its table.
            if (type >= 32 && type <= 34) {
                assertTrue(at, Game.field(i, 14) < GameCanvas.dialogs[s].length);
                assertTrue(at, Game.field(i, 15) < GameCanvas.dialogs[s].length);
                assertTrue(at, Game.field(i, 16) < GameCanvas.messages.length);
            }
        }
        // Each stage has exactly one type-0 entry, the player.
        assertEquals(1, players);
    }

    @Test
    public void everyAnimationEntryReadsExactlyItsBytes() throws Exception {
        // Reads the resource from the class path through String's class, a byte at a time, into
        // memory.
        InputStream res = "".getClass().getResourceAsStream("/res/animation.bin");
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (int b; (b = res.read()) >= 0; ) {
            all.write(b);
        }
        byte[] data = all.toByteArray();
        DataInputStream head = new DataInputStream(new ByteArrayInputStream(data));
        int count = head.readShort();
        assertTrue(count >= GameCanvas.animTotal);
        int[] offsets = new int[count + 1];
        for (int i = 0; i <= count; i++) {
            offsets[i] = head.readInt();
        }
        // Offsets count from the end of the header, a 2-byte count plus count + 1 four-byte ints,
        // which is 46 bytes when count is 10.
        int base = 2 + 4 * (count + 1);
        // The last offset then marks the file's end.
        assertEquals(data.length, base + offsets[count]);
        for (int i = 0; i < count; i++) {
            int length = offsets[i + 1] - offsets[i];
            // Each entry gets its own stream, bounded by the next offset, so an available() of 0
            // after load shows it read the whole span.
            ByteArrayInputStream entry = new ByteArrayInputStream(data, base + offsets[i], length);
            Animation a = Animation.load(new DataInputStream(entry));
            assertEquals("animation " + i, 0, entry.available());
            int frames = 0;
            for (int st = 0; st < a.frameCounts.length; st++) {
                // Index dataOffsets[st] * 5 + 4 must fall inside frameBytes for every state.
                assertTrue(a.dataOffsets[st] * 5 + 4 < a.frameBytes.length);
                for (int f = 0; f < a.frameCounts[st]; f++) {
                    // Bounds of kinds 1 and 2 must exist for every frame of every state.
                    assertNotNull(a.boundsFor(1, st, f));
                    assertNotNull(a.boundsFor(2, st, f));
                }
                frames += a.frameCounts[st];
            }
            // There must be two frameTimes values for each frame, summed over all states.
            assertEquals(2 * frames, a.frameTimes.length);
        }
    }

    @Test
    public void removedEntriesStayGoneAndACheckpointIsWhatARestartRestores() {
        // Stage 0 is entered before freezing so that its actors are live.
        Game.enter(0);
        Game.frozen(() -> {
            // Game.entry finds entries by type: 1 for the brawler and 32 for a talk entry.
            int brawler = Game.entry(1, -1), talk = Game.entry(32, -1);
            Actor a = Game.live(brawler);
            try {
                Method remove = Actor.class.getDeclaredMethod("removeFromWorld", boolean.class);
                remove.setAccessible(true);
                // removeFromWorld is private, so it is called reflectively, with false as its
                // flag.
                remove.invoke(a, false);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            // One tick makes the removal take effect, and both the slot and the list index become
            // -1.
            GameEngine.tick();
            assertEquals(-1, GameEngine.slots[brawler]);
            assertEquals(-1, a.listIndex);
            // A second tick still brings nothing back while the entry is in view.
            GameEngine.tick();
            assertNull("not reloaded while in view", Game.live(brawler));

            // resetSlots marks the point resetScene returns to, so the changes after it are what
            // resetScene must undo.
            GameEngine.resetSlots();
            int x = GameEngine.player.x;
            GameEngine.player.x += 50 << 8;
            Game.setField(talk, 17, 0);
            // The restart keeps the brawler gone, sets field 17 back to 1 and restores the
            // player's x.
            GameEngine.resetScene();
            assertNull("removed before the checkpoint", Game.live(brawler));
            assertEquals(1, Game.field(talk, 17));
            assertNotNull(Game.live(talk));
            assertEquals(x, GameEngine.player.x);
        });
    }

    @Test
    public void inputCountsAPressOncePerFrameAndAHeldKeyOnlyInItsFirstFrame() {
        GameCanvas c = Game.canvas();
        Game.frozen(() -> {
            // Starts from clean input so earlier keys leave no pressed or held bits.
            Engine.resetInput();
            // tap presses and releases within one frame, and bit 16384 reports fire.
            Game.tap(Game.FIRE);
            Engine.update();
            assertTrue("pressed and released within the frame", Engine.pressed(16384));
            assertFalse(Engine.held(16384));
            Engine.update();
            assertFalse(Engine.pressed(16384));

            // RIGHT sets bit 8. The codes 49 and 51 are MIDP's keys 1 and 3, which set bits 32 and
            // 64 along with the direction.
            c.keyPressed(Game.RIGHT);
            c.keyPressed(49);
            Engine.update();
            assertTrue(Engine.pressed(8) && Engine.pressed(32) && Engine.held(8));
            assertEquals(32, Engine.direction);
            // A key still down after its first frame stays held but is no longer pressed.
            Engine.update();
            assertFalse(Engine.pressed(8));
            assertTrue(Engine.held(8));
            // Pressing key 3 moves the direction to 64, while neither earlier key counts as
            // pressed again.
            c.keyPressed(51);
            Engine.update();
            assertEquals(64, Engine.direction);
            assertFalse(Engine.pressed(8 | 32));

            c.keyPressed(Game.UP);
            // flushInput drops the new press, so UP shows only as held (bit 1) and the direction
            // stays 64.
            Engine.flushInput();
            Engine.update();
            assertFalse(Engine.pressed(1));
            assertTrue(Engine.held(1));
            assertEquals(64, Engine.direction);

            // resetInput clears held keys too, so LEFT is afterwards the only press; the final
            // reset leaves nothing held for later tests.
            Engine.resetInput();
            assertFalse(Engine.held(1 | 8));
            c.keyPressed(Game.LEFT);
            Engine.update();
            assertTrue(Engine.pressed(4));
            assertFalse("the keys held before are forgotten", Engine.pressed(1 | 8 | 32 | 64));
            Engine.resetInput();
        });
    }
}
