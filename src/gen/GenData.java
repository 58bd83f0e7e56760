import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The one data generator of the build: {@code java -cp target/gen GenData target/data}.
 *
 * Writes res/config.bin, res/scenes.bin, res/map.bin, res/animation.bin (Animations.build()),
 * image/splash.png, image/loading.png, image/menu.png and res/music0.mid, res/music1.mid.
 * The binary formats are the ones GameCanvas.loadConfig/loadScenes and TileMap.loadLevel read.
 *
 * Each stage is a map drawn with one character per 16x16 tile (see legend()) and a list of scene
 * entries, one line per actor. Coordinates: X(col) is the centre of a tile column, Y(row) is the
 * feet of an actor standing on tile row `row` (one pixel above its top edge: body boxes end at the
 * feet, and an actor whose box reaches into a solid row counts as inside it).
 */
public final class GenData {

    static final int T = 16;                  // tile size, every stage
    static final int STAGES = 7;
    /**
     * Must stay at most 64 for the per-stage long animation masks and fit one byte as typeCount.
     */
    static final int TYPES = 44;              // scene types / animation ids 0..43 (36..43 portraits)
    static final int SHOWN = 0x8, LEFT = 0x1; // entry flags (field 2): drawn, facing left

    static byte[] animationBin;               // Animations.build(); a few body boxes are read from it

    // ---------------------------------------------------------------- tiles

    // frame i of the tile set is a solid square of this colour; 0..6 are the skies of stages 0..6
    static final int[] TILE_COLOURS = {
        0xFF6FA8DC, 0xFF9FC5E8, 0xFFB6D7A8, 0xFF5B1F1F, 0xFFA4C2F4, 0xFF8E8E7E, 0xFF3D2B56,
        0xFF7F5F3F, // 7 ground
        0xFFC9A66B, // 8 one-way platform
        0xFF38761D, // 9 vine
        0xFFE69138, // 10 embers
        0xFFCC0000, // 11 deadly
        0xFF5C3D1E, // 12 ledge corner
        0xFFF1C232, // 13 rope / ladder
        0xFF999999, // 14 bar
        0xFF20124D, // 15 door
        0xFFFFFFFF, // 16 checkpoint flag
        0xFFB4A7D6, // 17 house fronts
    };
    /**
     * Stands for "use the stage's own sky frame". maps() replaces it with the stage index.
     */
    static final int SKY = -1;

    // map character -> {tile, attribute}. Attributes are the values the game tests after loading:
    // >= 10 solid, 9 one-way platform, 1 climbable, 7 edge, 11 ledge corner, 12 damage floor, 14 deadly
    static int[] legend(char c) {
        switch (c) {
            case '.': return new int[] {SKY, 0};  // air (the stage's sky)
            case '#': return new int[] {7, 10};   // solid ground
            case '=': return new int[] {8, 9};    // one-way platform: stand on it, jump up through it
            case 'H': return new int[] {9, 1};    // vine: air the player scrambles up
            case '^': return new int[] {10, 12};  // embers / mud: solid floor that hurts
            case 'x': return new int[] {11, 14};  // spikes / water: solid floor that kills
            case 'L': return new int[] {12, 11};  // ledge corner: solid, can be hung from
            case 'e': return new int[] {SKY, 7};  // edge marker: air in front of a low wall (vault up)
            case '|': return new int[] {13, 0};   // picture of a type-21 ladder or rope
            case '-': return new int[] {14, 0};   // picture of a type-21 bar
            case 'D': return new int[] {15, 0};   // picture of an exit door
            case 'W': return new int[] {SKY, 10}; // solid sky under a type-10 wall (its sprite draws the wall)
            case 'c': return new int[] {16, 0};   // picture of a checkpoint
            case 'b': return new int[] {17, 0};   // house front, passable
            default: throw new IllegalArgumentException("no legend entry for '" + c + "'");
        }
    }

    // ---------------------------------------------------------------- maps

    static final String[] STAGE0 = {
        "................................................................",
        "................................................................",
        "................................................................",
        "................................................................",
        "................................................................",
        "................................................................",
        "................................................................",
        "................................................................",
        "................................................................",
        "................................................................",
        "................................................................",
        "................................................................",
        "................................................................",
        "...............................................H======..........",
        "...............................................H............DDD.",
        "...............................L#######..c..===H............DDD.",
        "...............................########..c.....H............DDD.",
        ".........e########...###########################################",
        "##################...###########################################",
        "##################xxx###########################################",
    };

    static final String[] STAGE1 = {
        "................................................................................",
        "................................................................................",
        "................................................................................",
        "................................................................................",
        "................................................................................",
        "................................................................................",
        ".............|..................................................................",
        ".............|=========....==========...........................................",
        ".............|bbbbbbbbb....bbbbbbbbbb...........................................",
        ".............|bbbbbbbbb....bbbbbbbbbb...........................................",
        ".............|bbbbbbbbb....bbbbbbbbbb...........................................",
        ".............|bbbbbbbbb....bbbbbbbbbb...........................................",
        ".............|bbbbbbbbb....bbbbbbbbbb..........L#...............................",
        ".............|bbbbbbbbb....bbbbbbbbbb..........##...............................",
        "############################################################....................",
        "############################################################................DDD.",
        "############################################################................DDD.",
        "############################################################................DDD.",
        "################################################################################",
        "################################################################################",
    };

    static final String[] STAGE3 = {
        "..............................................########################",
        "..............................................########################",
        "..............................................########################",
        "..............................................########################",
        "..............................................########################",
        "..............................................########################",
        "..............................................########################",
        "..............................................########################",
        "###############^^######...##########..........########################",
        "#######################...##########..........########################",
        "#######################xxx##########..........########################",
        "####################################..........########################",
        "####################################..........########################",
        "####################################..........########################",
        "####################################..........########################",
        "####################################======....########################",
        "####################################..........########################",
        "####################################..........########################",
        "####################################..........########################",
        "####################################..........########################",
        "####################################..........########################",
        "####################################..........########################",
        "####################################......====########################",
        "####################################..........########################",
        "####################################..........########################",
        "####################################..........########################",
        "####################################..........########################",
        "####################################..........########################",
        "####################################..........########################",
        "####################################======....########################",
        "####################################..........########################",
        "####################################..........########################",
        "####################################..........########################",
        "####################################..........########################",
        "####################################..........########################",
        "####################################..........########################",
        "####################################....======########################",
        "####################################..........########################",
        "####################################..................................",
        "####################################..................................",
        "####################################..................................",
        "####################################..................................",
        "####################################..................................",
        "####################################======............................",
        "####################################..................................",
        "####################################..................................",
        "####################################...............................DDD",
        "####################################...........c...................DDD",
        "####################################...........c...................DDD",
        "######################################################################",
        "######################################################################",
        "######################################################################",
        "######################################################################",
    };

    static final String[] STAGE4 = {
        "................................................................................",
        "................................................................................",
        "................................................................................",
        "................................................................................",
        "................................................................................",
        "................................................................................",
        "................................................................................",
        "................................................................................",
        "................................................................................",
        "....................................................##..........................",
        "....................................................##..........................",
        "....................................................##..........................",
        "........................................L###....................................",
        "...............L#######.................####.............------.................",
        "............===WW....................===####......................=====.........",
        "...............WW.......................####................................DDD.",
        ".........===...WW....................===####................................DDD.",
        "...............L#######.................####................................DDD.",
        "##############################################xxx#########xxx###################",
        "##############################################xxx#########xxx###################",
    };

    static final String[] STAGE5 = {
        "................................................................",
        "................................................................",
        "................................................................",
        "................................................................",
        "................................................................",
        "................................................................",
        "................................................................",
        "................................................................",
        "................................................................",
        "................................................................",
        "................................................................",
        "................................................................",
        "..........................L###....====..........................",
        "......................L#######^^................................",
        "################################################................",
        "################################################............DDD.",
        "################################################............DDD.",
        "################################################............DDD.",
        "################################################################",
        "################################################################",
    };

    static final String[] STAGE6 = {
        "..............................",
        "..............................",
        "..............................",
        "..............................",
        "..............................",
        "..............................",
        "..............................",
        ".....|........................",
        ".....|........................",
        ".....|.=======...........=====",
        ".....|........................",
        ".....|........................",
        ".....|........................",
        ".....|....------..............",
        ".....|........................",
        "DDD..|........................",
        "DDD..|........................",
        "DDD..|........................",
        "##############################",
        "##############################",
    };

    static final String[] S2_START = {
        "..............................",
        "..............................",
        "..............................",
        "..............................",
        "..............................",
        "..............................",
        "..............................",
        "..............................",
        "..............................",
        "..............................",
        "..............................",
        "..............................",
        "..............................",
        "..............................",
        "..............................",
        "..............................",
        "..............................",
        "..............................",
        "..............................",
        "##############################",
        "##############################",
    };

    static final String[] S2_FIELD = {
        "..................................................",
        "..................................................",
        "..................................................",
        "..................................................",
        "..................................................",
        "..................................................",
        "..................................................",
        "..................................................",
        "..................................................",
        "..................................................",
        "..................................................",
        "..................................................",
        "..................................................",
        "..................................................",
        "..................................................",
        "..................................................",
        "..................................................",
        "..................................................",
        "..................................................",
        "##################################################",
        "##################################################",
    };

    static final String[] S2_ROAD1 = {
        "...................................",
        "...................................",
        "...................................",
        "...................................",
        "...................................",
        "...................................",
        "...................................",
        "...................................",
        "...................................",
        "...................................",
        "...................................",
        "...................................",
        "...................................",
        "...................................",
        "...................................",
        "...................................",
        "...................................",
        "........L#.................=====...",
        "........##.........................",
        "##################xxx##############",
        "##################xxx##############",
    };

    static final String[] S2_ROAD2 = {
        "...................................",
        "...................................",
        "...................................",
        "...................................",
        "...................................",
        "...................................",
        "...................................",
        "...................................",
        "...................................",
        "...................................",
        "...................................",
        "...................................",
        "...................................",
        "...................................",
        "...................................",
        "...................................",
        "...................................",
        "........L#.........................",
        "......L#####.......................",
        "########################xxx########",
        "########################xxx########",
    };

    static final String[] S2_STAIRS = {
        "..........................",
        "..........................",
        "..........................",
        "..........................",
        "..........................",
        "..........................",
        "..........................",
        "..........................",
        "..........................",
        "..........................",
        "................==========",
        "..........................",
        "..........................",
        "..........................",
        "..........................",
        "..........................",
        "..........................",
        "..........................",
        "..........................",
        "##########################",
        "##########################",
    };

    static final String[] S2_ARENA = {
        "..................................",
        "..................................",
        "..................................",
        "..................................",
        "..................................",
        "..................................",
        "..................................",
        ".....................DDD..........",
        ".....................DDD....c.....",
        ".....................DDD....c.....",
        "==============================....",
        "............................|.....",
        "............................|.....",
        "............................|.....",
        "............................|.....",
        "............................|.....",
        "............................|.....",
        "............................|.....",
        "............................|.....",
        "##################################",
        "##################################",
    };

    /**
     * Every block must have as many rows as the first. A shorter block throws, and extra rows of a
     * longer one are dropped.
     */
    static String[] join(String[]... blocks) {
        String[] rows = new String[blocks[0].length];
        for (int r = 0; r < rows.length; r++) {
            StringBuilder b = new StringBuilder();
            for (String[] block : blocks) {
                b.append(block[r]);
            }
            rows[r] = b.toString();
        }
        return rows;
    }

    /**
     * Centre of column col: X(2) = 40.
     */
    static int X(int col) {
        return col * T + T / 2;
    }

    /**
     * Y(18) = 287. Row 18 spans 288..303, so the feet rest on its top edge.
     */
    static int Y(int row) {
        return row * T - 1;   // the bottom pixel of the row above: body boxes end at the feet (offset 0)
    }

    // ---------------------------------------------------------------- scene entries

    /** One stage: its map and its scene entries (18 shorts each, see the lead's spec). */
    static final class Stage {
        final int index;
        final String[] rows;
        final List<short[]> entries = new ArrayList<>();

        Stage(int index, String[] rows) {
            this.index = index;
            this.rows = rows;
            for (String row : rows) {
                // All rows must match row 0, since cols() and the map record use rows[0].length().
                if (row.length() != rows[0].length()) {
                    throw new IllegalStateException("stage " + index + ": rows of unequal length");
                }
            }
        }

        int cols() {
            return rows[0].length();
        }

        /** Index the next entry gets (for actors that name their own slot). */
        int next() {
            // The slot an entry will get if it is added next. Callers pass it on before add(), so
            // nothing may be added in between.
            return entries.size();
        }

        /** Fields 0 type, 2 flags, 6 animation, 7 state, 8/9 x/y, 10-13 box, 14-17 per type. */
        int add(int type, int state, int anim, int flags, int x, int y,
                int left, int top, int right, int bottom, int f14, int f15, int f16, int f17) {
            // Fields 1, 3, 4 and 5 stay 0. Values are cast to short, so coordinates must stay
            // within its range.
            short[] e = new short[18];
            e[0] = (short) type;
            e[2] = (short) flags;
            e[6] = (short) anim;
            e[7] = (short) state;
            e[8] = (short) x;
            e[9] = (short) y;
            e[10] = (short) left;
            e[11] = (short) top;
            e[12] = (short) right;
            e[13] = (short) bottom;
            e[14] = (short) f14;
            e[15] = (short) f15;
            e[16] = (short) f16;
            e[17] = (short) f17;
            entries.add(e);
            return entries.size() - 1;
        }

        /** Entry 0: the player, feet on floor row `row`. */
        int player(int col, int row) {
            int x = X(col), y = Y(row);
            // Box 32 x 48 over the feet: for player(2, 18) it is 24..56, 239..287.
            return add(0, 1, 0, SHOWN, x, y, x - 16, y - 48, x + 16, y, 0, 0, 0, 0);
        }

        /** A standing actor with its own animation, feet on floor row `row`, box 32x48 over its feet. */
        int actor(int type, int state, int flags, int col, int row, int f14, int f15, int f16) {
            int x = X(col), y = Y(row);
            return add(type, state, type, flags, x, y, x - 16, y - 48, x + 16, y, f14, f15, f16, 0);
        }

        /** Exit (type 7 state 22, drawn as a door): field 15 = 1 open, 0 locked until a 29/30/31 opens it. */
        int exit(int col, int row, boolean open) {
            int x = X(col), y = Y(row);
            // Door box 64 px tall above the feet. Field 15 is read by check() and must be 0 for
            // every exit a 29, 30 or 31 names.
            return add(7, 22, 7, SHOWN, x, y, x - 16, y - 64, x + 16, y, 0, open ? 1 : 0, 0, 0);
        }

        /** Checkpoint (type 7 state 19): not shown, since it fires only while not shown. */
        int checkpoint(int col, int row) {
            int x = X(col), y = Y(row);
            // Animation -1, so the checkpoint adds no bit to animMask.
            return add(7, 19, -1, 0, x, y, x - 16, y - 64, x + 16, y, 0, 0, 0, 0);
        }

        /**
         * Dialog trigger (type 32..34), not shown: lines first..last of dialogs[stage], then messages[msg];
         * armed. It gets its own (one-frame, one-tick) animation rather than none: the trigger tests
         * frameTick != 1, and without an animation frameTick keeps whatever the pooled actor had.
         */
        int talk(int type, int col, int row, int first, int last, int msg) {
            int x = X(col), y = Y(row);
            // Box 32 x 80 above the feet. Field 17 = 1 arms the trigger.
            return add(type, 0, type, 0, x, y, x - 16, y - 80, x + 16, y, first, last, msg, 1);
        }

        /** A dialog trigger whose box spans columns col0..col1 (its position is their middle). */
        int talkAcross(int type, int col0, int col1, int row, int first, int last, int msg) {
            // Example: columns 60..64 give x = 125 * 16 / 2 = 1000 and a box of 960..1039.
            int x = (col0 + col1 + 1) * T / 2, y = Y(row);
            return add(type, 0, type, 0, x, y, col0 * T, y - 80, (col1 + 1) * T - 1, y, first, last, msg, 1);
        }

        /**
         * An actor whose body box (animation `type`, `state`, frame 0) has its top-left corner on the
         * top-left corner of tile (col, row): crumbling ledges and breakable walls, whose tiles come
         * from that box. The entry box is the body box grown by `above` pixels upwards.
         */
        int onTiles(int type, int state, int flags, int col, int row, int above, int f14, int f15) {
            short[] b = bodyBox(type, state);
            // x + b[0] = col * T, which places the body box's left edge on the tile's left edge,
            // and likewise y.
            int x = col * T - b[0], y = row * T - b[1];
            checkTiles(this, type, x + b[0], y + b[1], x + b[2], y + b[3]);
            // The entry box is inclusive (-1 on right and bottom). checkTiles above gets the
            // exclusive edges.
            return add(type, state, type, flags, x, y, x + b[0], y + b[1] - above, x + b[2] - 1, y + b[3] - 1,
                    f14, f15, 0, 0);
        }
    }

    // The map must agree with the tiles the code gives these actors: the body box of a wall covers
    // exactly the 'W' cells around it, the body box of a crumbling ledge covers air. Warns otherwise.
    static void checkTiles(Stage s, int type, int left, int top, int right, int bottom) {
        // The scan starts one tile above and left of the box and reaches the tiles holding the
        // right and bottom edges. This puts a ring of neighbours around the box in the test.
        for (int r = Math.max(0, top / T - 1); r <= bottom / T && r < s.rows.length; r++) {
            for (int c = Math.max(0, left / T - 1); c <= right / T && c < s.cols(); c++) {
                // right and bottom are exclusive here. A cell counts as under the box only if it
                // lies fully inside.
                boolean under = c >= left / T && c < right / T && r >= top / T && r < bottom / T;
                char ch = s.rows[r].charAt(c);
                // A wall (10) must cover exactly the 'W' cells: a 'W' outside the box fails, and
                // so does a non-'W' inside it. Any other type only needs air under its box.
                if (type == 10 ? under != (ch == 'W') : under && ch != '.') {
                    System.err.println("GenData: stage " + s.index + ", type " + type + ": body box ("
                            + left + "," + top + "," + right + "," + bottom + ") does not match the map at tile "
                            + c + "," + r);
                    // Only the first mismatch is reported, and only as a warning. Generation goes
                    // on.
                    return;
                }
            }
        }
    }

    // ---------------------------------------------------------------- stages

    // first digit of each dialog line of GameCanvas.dialogs[stage] = its speaker (portrait 36 + speaker, 8 -> 43)
    static final String[] SPEAKERS = {"10102", "20202076060", "10180303", "20260", "0", "10", "0455"};

    static Stage[] stages() {
        Stage[] st = new Stage[STAGES];
        Stage s;

        // ---- stage 0: ship deck. Dialog, brawler, swing pole over water, patroller, crate, checkpoint,
        // falling rock; the exit is open.
        s = st[0] = new Stage(0, STAGE0);
        // Must be the first entry on every stage: check() requires slot 0 to be the player.
        s.player(2, 18);
        s.talk(32, 6, 18, 0, 4, 0);
        s.actor(1, 0, SHOWN | LEFT, 15, 17, 30, 0, 0);                               // brawler
        // x 312, box 296..327 by 192..250.
        s.add(13, 0, 13, SHOWN, X(19), 250, X(19) - 16, 192, X(19) + 15, 250, 0, 0, 0, 0); // pole over the gap
                                                                                      // (y = the swinging feet)
        s.add(5, 17, 5, SHOWN | LEFT, X(27), Y(17), 24 * T, Y(17) - 48, 30 * T - 1, Y(17),
                s.next(), 10, 0, 0);                                                   // patroller, cols 24..29
        s.actor(25, 0, SHOWN, 35, 15, 10, 1, 0);                                       // crate: full heal
        s.checkpoint(41, 17);
        // Box from column 56's left edge to column 58's right edge: 896..943 by 160..271.
        s.add(22, 3, 22, SHOWN, X(57), 176, X(56) - 8, 160, X(58) + 7, Y(17), 0, 0, 0, 0); // rock
        s.exit(61, 17, true);

        // ---- stage 1: Chongqing. Ladder to the roofs, crumbling bridge, archer; the guard (29) in the
        // pit opens the exit.
        s = st[1] = new Stage(1, STAGE1);
        s.player(2, 14);
        s.talk(32, 6, 14, 0, 5, 1);
        // No animation (-1), so the ladder adds no bit to animMask. Box 200..215 by 96..223.
        s.add(21, 1, -1, 0, X(13), Y(14), X(13) - 8, 6 * T, X(13) + 7, Y(14), 0, 0, 0, 0); // ladder, top y 96
        // The body box must lie over air at (24, 7), or checkTiles warns. The entry box reaches 48
        // px higher.
        s.onTiles(35, 0, SHOWN, 24, 7, 48, 0, 0);                                    // crumbling bridge
        s.actor(1, 0, SHOWN | LEFT, 30, 14, 30, 0, 0);
        s.actor(3, 34, SHOWN | LEFT, 31, 7, 20, 0, 0);                               // archer on roof B
        s.actor(25, 0, SHOWN, 35, 7, 10, 0, 0);                                      // crate: max HP up
        s.actor(2, 21, SHOWN | LEFT, 42, 14, 20, 0, 0);                              // grabber
        s.actor(1, 0, SHOWN | LEFT, 53, 14, 30, 0, 0);
        s.talkAcross(34, 60, 64, 18, 6, 10, 2);                                      // in front of the guard
        int exit1 = s.exit(77, 18, false);
        // The exit is added first so its slot is known. check() requires it to be locked.
        s.actor(29, 0, SHOWN | LEFT, 72, 18, 60, exit1, 0);                           // the guard

        // ---- stage 2: the long road (>= 201 columns). First pass on the ground (top y 304) to the cut-scene
        // trigger at x > 3200; then the walkway (its only way up, the ladder, is past the trigger) to Zhuge and the
        // time attack in the arena x 2816..3200. The walkway's top is y 160: the archers the time attack
        // spawns at (3200, 144) drop onto it (their reset falls up to 60 px) and walk to x 3104.
        s = st[2] = new Stage(2, join(S2_START, S2_FIELD, S2_ROAD1, S2_ROAD2, S2_STAIRS, S2_ARENA));
        s.player(2, 19);                       // ground top y 304: the cut-scene's (0, 288) drops onto it
        s.actor(1, 0, SHOWN | LEFT, 8, 19, 30, 0, 0);                                // the cut-scene's shells
        s.actor(1, 0, SHOWN | LEFT, 13, 19, 30, 0, 0);                               // land around here
        // The catapult takes slot next(), so its target must be the very next entry added.
        int tower = s.next() + 1;
        s.add(9, 4, 9, SHOWN, X(36), Y(19), X(36) - 24, Y(19) - 48, X(36) + 23, Y(19), 1, tower, 0, 0); // catapult
        s.actor(28, 0, SHOWN, 54, 19, 20, 0, 0);                                     // its target
        s.actor(1, 0, SHOWN | LEFT, 94, 19, 30, 0, 0);
        s.actor(3, 34, SHOWN | LEFT, 109, 17, 20, 0, 0);                             // archer on a platform
        s.actor(3, 34, SHOWN | LEFT, 123, 17, 20, 0, 0);                             // archer on a hill
        s.actor(1, 0, SHOWN | LEFT, 130, 19, 30, 0, 0);
        s.checkpoint(203, 10);                                                        // on the walkway
        s.add(21, 1, -1, 0, X(204), Y(19), X(204) - 8, 9 * T, X(204) + 7, Y(19), 0, 0, 0, 0); // ladder, top y 144
        // Zhuge's field 15 points here, and check() requires a trigger type.
        int marker = s.talk(33, 187, 10, 5, 7, 4);                                    // next to Zhuge
        int exit2 = s.exit(198, 10, false);                                           // on the walkway
        // Field 15 is the marker slot and field 16 the exit slot.
        s.add(31, 0, 31, SHOWN, X(190), Y(10), X(190) - 16, Y(10) - 48, X(190) + 16, Y(10), 100, marker, exit2, 0); // Zhuge
        s.talk(33, 202, 19, 0, 4, 3);                                                 // x > 3200: cut-scene

        // ---- stage 3: burning ship, 53 rows. Deck (embers, burning hole, an ambusher dropping from the
        // rigging), shaft down (camera zone, crumbling ledge) to the 10-minute timer trigger at the bottom
        // (y > 768), then the guard's room at the same depth.
        s = st[3] = new Stage(3, STAGE3);
        s.player(2, 8);
        s.actor(25, 0, SHOWN, 6, 8, 10, 1, 0);
        s.actor(24, 0, SHOWN, 10, 8, 0, 0, 0);                                       // fire jet
        s.add(4, 12, 4, SHOWN | LEFT, X(30), 47, 29 * T, 40, 32 * T - 1, 116, s.next(), 1, 20, 0); // ambusher:
                // falls 8 px a tick from y 47; past its box bottom (116) at y 119, one more step lands it at 127
        s.add(15, 1, -1, 0, 41 * T, 464, 36 * T, Y(9), 46 * T - 1, Y(49), 6, 8, 0, 0);  // camera zone: x locked
                                                                                      // on the shaft, view on the feet
        s.onTiles(19, 0, SHOWN, 40, 22, 48, 0, 0);                                   // crumbling ledge
        s.talkAcross(33, 36, 45, 49, 0, 2, 5);                                       // y 783 > 768: timer
        s.checkpoint(47, 49);
        s.talkAcross(34, 49, 51, 49, 3, 4, 6);                                       // loaded before the first
                                                                                      // fires; y 783: timer again
        int exit3 = s.exit(68, 49, false);
        s.actor(29, 0, SHOWN | LEFT, 64, 49, 80, exit3, 0);

        // Bars (type 21 state 0): y = the hands of the hanging player, whose body hangs 40 px below them.
        // The box ends 4 px under the hands: the hanging body must overlap it (or the player drops), a
        // player who lets go must have fallen out of it within 4 ticks (or catches the bar again), and a
        // jump from the floor 64 px below must reach it.

        // ---- stage 4: city breakthrough. Catapult breaking a wall (or go over the roof), trap, falling
        // rock, tower with a zip line, bar over spikes, archer, grabber; the exit is open.
        s = st[4] = new Stage(4, STAGE4);
        s.player(2, 18);
        s.talk(32, 5, 18, 0, 0, 7);
        // As on stage 2, the wall added right after the catapult is its target.
        int wall = s.next() + 1;
        s.add(9, 4, 9, SHOWN, X(12), Y(18), X(12) - 24, Y(18) - 48, X(12) + 23, Y(18), 1, wall, 0, 0); // catapult
        // Type 10: the body box must cover exactly the 'W' cells at columns 15..16, rows 14..16.
        s.onTiles(10, 0, SHOWN, 15, 14, 0, 0, 0);                                    // its target
        s.actor(25, 0, SHOWN, 19, 17, 10, 0, 0);                                     // in the tunnel
        s.add(22, 0, 22, SHOWN, X(28), Y(18), X(28) - 16, Y(18) - 48, X(28) + 15, Y(18), 0, 0, 0, 0); // trap
        s.actor(1, 0, SHOWN | LEFT, 31, 18, 30, 0, 0);
        s.add(22, 3, 22, SHOWN, X(34), 176, X(33) - 8, 160, X(35) + 7, Y(18), 0, 0, 0, 0); // rock
        // x 704, box 688..831 by 151..199.
        s.add(21, 2, -1, 0, 44 * T, Y(12), 43 * T, Y(12) - 40, 52 * T - 1, Y(12) + 8, 0, 0, 0, 0); // zip line
        // Hands at y 224, box 200..228, 4 px under the hands. The spike tops at row 18 (y 288) are
        // 64 px below.
        s.add(21, 0, -1, 0, X(59), 224, 56 * T + 8, 200, 62 * T + 8, 228, 0, 0, 0, 0);  // bar over the spikes
        s.actor(3, 34, SHOWN | LEFT, 68, 14, 20, 0, 0);
        s.actor(2, 21, SHOWN | LEFT, 73, 18, 20, 0, 0);
        s.exit(77, 18, true);

        // ---- stage 5: muddy road. Timer trigger at x < 240, patroller, brawler, grabber; the guard in
        // the pit opens the exit.
        s = st[5] = new Stage(5, STAGE5);
        s.player(2, 14);
        s.talk(33, 8, 14, 0, 1, 8);                                                   // x 136 < 240: timer
        s.add(5, 17, 5, SHOWN | LEFT, X(36), Y(12), 34 * T, Y(12) - 48, 38 * T - 1, Y(12),
                s.next(), 10, 0, 0);                                                   // patroller, cols 34..37
        s.actor(1, 0, SHOWN | LEFT, 40, 14, 30, 0, 0);
        s.actor(2, 21, SHOWN | LEFT, 44, 14, 20, 0, 0);
        int exit5 = s.exit(61, 18, false);
        s.actor(29, 0, SHOWN | LEFT, 56, 18, 70, exit5, 0);

        // ---- stage 6: the boss arena (x 0..384, ground y 288, upper level y 144). Rope, bar, trigger at
        // x 312; the boss waits on its ledge at x 440 and opens the exit when it dies.
        s = st[6] = new Stage(6, STAGE6);
        s.player(3, 18);
        // Added before the boss so its slot can go into the boss's field 15.
        int exit6 = s.exit(1, 18, false);
        s.add(21, 1, -1, 0, X(5), Y(18), X(5) - 8, 112, X(5) + 7, Y(18), 0, 0, 0, 0); // rope, top y 112
        // x 208, box 160..255 by 200..228. The ground top at y 288 is 64 px below the hands.
        s.add(21, 0, -1, 0, X(12) + 8, 224, 10 * T, 200, 16 * T - 1, 228, 0, 0, 0, 0);   // bar
        s.talk(32, 19, 18, 0, 3, 9);
        // Field 14 120, field 15 the locked exit that check() verifies for type 30.
        s.add(30, 0, 30, SHOWN | LEFT, 440, 144, 416, 96, 463, 143, 120, exit6, 0, 0);  // boss
        return st;
    }

    // ---------------------------------------------------------------- config.bin

    // typeCategories: bit value 1 = shell target (shares typeCategories[1]), bit value 2 = solid to the player.
    // The wall (10) gets no bit 2: its tiles already stop the player, and the partner push
    // (CombatActor: x = distanceTo(partner)) puts a player who walks into a bit-2 actor on its far side,
    // which for the wall is inside the raised tunnel floor behind it.
    static int category(int type) {
        switch (type) {
            case 1: case 2: case 3: case 5: case 10: return 1; // shells kill / break them
            case 25: case 28: return 3;                 // crate, tower: shell targets and solid
            default: return 0;                          // never the player (0), Zhuge (31) or the bosses
        }
    }

    // typeValues (Actor.typeValue): read only by the player's own arithmetic; 20 player, 10 fighters
    static int typeValue(int type) {
        switch (type) {
            case 0: return 20;
            case 1: case 2: case 3: case 4: case 5: case 29: case 30: return 10;
            default: return 0;
        }
    }

    // types an actor of this type spawns (animation id == type for spawned actors)
    static int[] spawns(int type) {
        switch (type) {
            case 0: return new int[] {7, 8, 12, 14};    // overlay effect, dust, hit spark, finisher
            case 1: case 2: case 4: case 25: case 29: case 30: return new int[] {8};
            case 3: return new int[] {27, 8};           // arrows
            case 9: return new int[] {26};              // shell
            case 26: return new int[] {10};             // wall debris
            case 31: return new int[] {1, 3};           // the time attack's brawlers and archers
            default: return new int[0];
        }
    }

    /** Every animation the stage uses: its entries' animations, what they spawn, the portraits of its dialog. */
    static long animMask(Stage s) {
        // Bit 0, the player's animation, is set on every stage.
        long mask = 1L << 0;
        for (short[] e : s.entries) {
            // Entries with animation -1 have none. A shift by -1 would set bit 63.
            if (e[6] >= 0) {
                mask |= 1L << e[6];
            }
        }
        if (s.index == 2) {
            mask |= 1L << 26;                           // the cut-scene's three shells
        }
        if (s.index == 3) {
            mask |= 1L << 4;                            // the random falling ambusher
        }
        // Repeats until a pass adds no bit, so spawns of spawns are included. Example: 9 spawns
        // 26, and 26 spawns 10.
        for (boolean grew = true; grew; ) {
            grew = false;
            // Only ids below 36 are walked. The portraits 36..43 spawn nothing.
            for (int t = 0; t < 36; t++) {
                if ((mask & 1L << t) != 0) {
                    for (int u : spawns(t)) {
                        grew |= (mask & 1L << u) == 0;
                        mask |= 1L << u;
                    }
                }
            }
        }
        for (char speaker : SPEAKERS[s.index].toCharArray()) {
            // Speaker digit d sets bit 36 + d, and '8' maps to 7, giving bit 43. Stage 0's "10102"
            // sets bits 36, 37 and 38.
            mask |= 1L << (36 + (speaker == '8' ? 7 : speaker - '0'));
        }
        return mask;
    }

    static byte[] config(Stage[] st, int[] sceneOffsets) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Every count in config.bin is a single byte.
        out.writeByte(STAGES);                          // stageCount (number of stages)
        for (int offset : sceneOffsets) {               // stageOffsets: stage records in scenes.bin
            out.writeInt(offset);
        }
        out.writeByte(TYPES);                           // animTotal
        // One 64-bit mask per stage. TYPES (44) must stay at most 64 for the ids to fit.
        for (Stage s : st) {
            out.writeLong(animMask(s));
        }
        out.writeByte(TYPES);                           // typeCount
        for (int t = 0; t < TYPES; t++) {
            // Animation id equals type, which is also what animMask assumes for spawned types.
            out.writeByte(t);                           // typeAnimations: animation of type t
            out.writeByte(typeValue(t));                // typeValues
            out.writeByte(category(t));                 // typeCategories
        }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- scenes.bin

    static byte[] scenes(Stage[] st, int[] offsets) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Stage s : st) {
            // offsets gets STAGES + 1 values, and the last one is the total length. config()
            // writes them, so scenes() must run first.
            offsets[s.index] = out.size();
            out.writeShort(0);
            out.writeInt(0);
            out.writeShort(s.entries.size());
            // 36 = 18 shorts of 2 bytes. size + 1 offsets are written, so the last one marks the
            // end. For 3 entries they are 0, 36, 72, 108.
            for (int i = 0; i <= s.entries.size(); i++) {
                out.writeInt(36 * i);                   // byte offset of entry i in the field data
            }
            for (short[] e : s.entries) {
                for (short v : e) {
                    out.writeShort(v);
                }
            }
        }
        offsets[STAGES] = out.size();
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- map.bin

    static byte[] maps(Stage[] st) throws IOException {
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        DataOutputStream rec = new DataOutputStream(records);
        int[] offsets = new int[STAGES + 1];
        for (Stage s : st) {
            offsets[s.index] = rec.size();
            int cols = s.cols(), rows = s.rows.length;
            byte[] base = new byte[cols * rows], overlay = new byte[cols * rows], attr = new byte[cols * rows];
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    int[] tile = legend(s.rows[r].charAt(c));
                    // Air takes tile frame `s.index`, which is that stage's sky colour in
                    // TILE_COLOURS 0..6.
                    base[r * cols + c] = (byte) (tile[0] == SKY ? s.index : tile[0]);
                    overlay[r * cols + c] = -1;           // no overlay
                    attr[r * cols + c] = (byte) tile[1];
                }
            }
            // Columns and rows go out as one byte each, so a map must stay under 256 in both. One
            // record is 6 + 3 * cols * rows bytes; for 64 x 20 that is 3846.
            rec.writeByte(cols);
            rec.writeByte(rows);
            rec.writeByte(T);                           // tile width
            rec.writeByte(T);                           // tile height
            rec.writeByte(0);                           // tile set 0
            rec.writeByte(0);                           // overlay set 0
            rec.write(base);
            rec.write(overlay);
            rec.write(attr);
        }
        // End offset, so the last map's length is offsets[STAGES] - offsets[STAGES - 1].
        offsets[STAGES] = rec.size();

        ByteArrayOutputStream tiles = new ByteArrayOutputStream();
        DataOutputStream set = new DataOutputStream(tiles);
        int n = TILE_COLOURS.length;
        int[] size = new int[n];
        // Every frame of the single tile sprite is T x T.
        java.util.Arrays.fill(size, T);
        set.writeByte(1);                               // one RleSprite
        Rle.write(set, TILE_COLOURS, size, size);
        // n = 18 must fit a byte, like every count here.
        set.writeByte(n);                               // refs: (sprite 0, frame i)
        for (int i = 0; i < n; i++) {
            set.writeByte(0);
            set.writeByte(i);
        }
        set.writeByte(n);                               // tile i -> (ref i, no transform)
        for (int i = 0; i < n; i++) {
            set.writeByte(i);
            set.writeByte(0);
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);                               // level table, not used by loadLevel
        out.writeInt(0);
        out.writeByte(STAGES);                          // maps
        // STAGES + 1 offsets, the last being the end of the records.
        for (int offset : offsets) {
            out.writeInt(offset);
        }
        out.write(records.toByteArray());
        out.writeByte(1);                               // tile sets
        // The tile set starts at 0 and is tiles.size() bytes long.
        out.writeInt(0);
        out.writeInt(tiles.size());
        out.write(tiles.toByteArray());
        out.writeByte(1);                               // overlay sets: one, empty
        out.writeInt(0);
        // Length 3 counts the three zero bytes that follow.
        out.writeInt(3);
        out.writeByte(0);                               // no sprites
        out.writeByte(0);                               // no refs
        out.writeByte(0);                               // no indexes
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- images and music

    static void png(File file, int rgb) throws IOException {
        // Every screen is a solid 240 x 320 image.
        BufferedImage image = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 240, 320);
        g.dispose();
        ImageIO.write(image, "png", file);
    }

    /** A type-0 MIDI file with one track playing one note for a beat. */
    static byte[] midi(int note) {
        // Track length 12 = three 4-byte events. The delta 96 is below 128, so it fits a one-byte
        // variable-length quantity.
        return new byte[] {
            'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,   // format 0, one track, 96 ticks a beat
            'M', 'T', 'r', 'k', 0, 0, 0, 12,
            0, (byte) 0x90, (byte) note, 100,                    // note on
            96, (byte) 0x80, (byte) note, 64,                    // note off a beat later
            0, (byte) 0xFF, 0x2F, 0,                             // end of track
        };
    }

    static void write(File file, byte[] data) throws IOException {
        // Creates res/ and image/ under the root as needed.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    // ---------------------------------------------------------------- checks

    /** Dialog lines and messages covered, slot references valid. */
    static void check(Stage[] st) {
        // Messages 0..9. Each must be named by some trigger on some stage, or the run stops.
        boolean[] message = new boolean[10];
        for (Stage s : st) {
            // One flag per dialog line, since SPEAKERS has one digit per line of the stage.
            boolean[] line = new boolean[SPEAKERS[s.index].length()];
            short[] first = s.entries.get(0);
            // These are exactly the values player() writes: type 0, animation 0, state 1.
            if (first[0] != 0 || first[6] != 0 || first[7] != 1) {
                throw new IllegalStateException("stage " + s.index + ": entry 0 is not the player");
            }
            for (short[] e : s.entries) {
                if (e[0] >= 32 && e[0] <= 34) {
                    // Marks lines first..last. If last < first, only first is marked. An index
                    // past the stage's SPEAKERS string throws ArrayIndexOutOfBoundsException.
                    for (int i = e[14]; i <= Math.max(e[14], e[15]); i++) {
                        line[i] = true;
                    }
                    // A negative field 16 means the trigger shows no message.
                    if (e[16] >= 0) {
                        message[e[16]] = true;
                    }
                }
                if (e[0] == 29 || e[0] == 30 || e[0] == 31) {
                    // Zhuge (31) keeps its exit slot in field 16 and its marker in field 15.
                    // Guards (29) and the boss (30) keep the exit in field 15.
                    short[] exit = s.entries.get(e[0] == 31 ? e[16] : e[15]);
                    // The slot must hold an exit (type 7 state 22) that starts locked. An opener
                    // pointing at an open exit fails here.
                    if (exit[0] != 7 || exit[7] != 22 || exit[15] != 0) {
                        throw new IllegalStateException("stage " + s.index + ": type " + e[0] + " opens no locked exit");
                    }
                }
                // The marker must be one of the trigger types, 32 or above.
                if (e[0] == 31 && s.entries.get(e[15])[0] < 32) {
                    throw new IllegalStateException("stage " + s.index + ": Zhuge's marker is no trigger");
                }
            }
            for (int i = 0; i < line.length; i++) {
                if (!line[i]) {
                    throw new IllegalStateException("stage " + s.index + ": dialog line " + i + " never shown");
                }
            }
        }
        for (int i = 0; i < message.length; i++) {
            if (!message[i]) {
                throw new IllegalStateException("message " + i + " never shown");
            }
        }
    }

    // body box of animation `id`, `state`, frame 0, read from animation.bin (format: the lead's spec)
    static short[] bodyBox(int id, int state) {
        // animationBin must already hold Animations.build(). main sets it before stages(), because
        // onTiles calls this while entries are being built.
        ByteBuffer in = ByteBuffer.wrap(animationBin);
        int count = in.getShort();
        // Absolute read from the offset table after the 2-byte count. Record data starts after
        // count + 1 offsets, which puts it at 2 + 4 * (count + 1).
        int offset = in.getInt(2 + 4 * id);
        in.position(2 + 4 * (count + 1) + offset);
        // The animation record begins with one byte per state giving that state's frame count,
        // then one velocity-row byte per state, which is skipped.
        int states = in.get() & 255;
        byte[] frames = new byte[states];
        in.get(frames);
        in.position(in.position() + states);            // velocity row per state
        int rows = in.get() & 255;
        in.position(in.position() + 5 * rows);          // velocity rows
        // Each frame takes two shorts here, so state `state` starts at twice the sum of the frame
        // counts of the states before it.
        short[] times = new short[in.getShort()];
        for (int i = 0; i < times.length; i++) {
            times[i] = in.getShort();
        }
        int sequence = 0;
        // Example: with frame counts {3, 2} and state 2, sequence = 2*3 + 2*2 = 10.
        for (int i = 0; i < state; i++) {
            sequence += 2 * frames[i];
        }
        // The second short of frame 0 is used as a box-pair index. Each pair is 16 bytes, two
        // boxes of four shorts, and the first box read is the body box.
        in.getShort();                                  // box pair count
        in.position(in.position() + 16 * times[sequence + 1]);
        return new short[] {in.getShort(), in.getShort(), in.getShort(), in.getShort()};
    }

    // ---------------------------------------------------------------- main

    public static void main(String[] args) throws IOException {
        // Without an argument, output goes under target/classes.
        File root = new File(args.length > 0 ? args[0] : "target/classes");
        // Must come before stages(), since onTiles reads body boxes from it.
        animationBin = Animations.build();
        Stage[] st = stages();
        // A failed check stops the run before any file is written.
        check(st);
        int[] sceneOffsets = new int[STAGES + 1];
        // Runs before config(), which needs the offsets it fills in.
        byte[] scenes = scenes(st, sceneOffsets);
        write(new File(root, "res/config.bin"), config(st, sceneOffsets));
        write(new File(root, "res/scenes.bin"), scenes);
        write(new File(root, "res/map.bin"), maps(st));
        write(new File(root, "res/animation.bin"), animationBin);
        write(new File(root, "res/music0.mid"), midi(60));
        write(new File(root, "res/music1.mid"), midi(67));
        new File(root, "image").mkdirs();
        png(new File(root, "image/splash.png"), 0x20124D);
        png(new File(root, "image/loading.png"), 0x000000);
        png(new File(root, "image/menu.png"), 0x5B1F1F);
    }
}
