import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

// Writes /res/animation.bin (the format Animation.load reads). Animation id == actor type for 0..35,
// portraits are 36..43. Placeholder art: every frame is a solid rectangle the size of its body box,
// one colour per type. Boxes are {left, top, right, bottom} in pixels from the origin (the feet),
// facing right. Velocities are whole pixels per tick: velX, velY, accelX, accelY.
final class Animations {

    static final int COUNT = 44;

    static final int[] NO_HIT = {0, -30000, 0, -30000};

    // player bodies
    static final int[] STAND = {-8, -40, 8, 0};
    static final int[] CROUCH = {-8, -24, 8, 0};
    static final int[] HANG = {-16, -4, 0, 36};        // origin = ledge corner, body below it, wall on the right
    static final int[] CLIMB = {-14, -24, 0, 14};
    static final int[] ON_LEDGE = {0, -40, 16, 0};     // standing on the ledge tile in front
    static final int[] BAR = {-8, 0, 8, 40};           // origin = the hands on the bar
    static final int[] LYING = {-20, -12, 20, 0};
    // player hit boxes
    static final int[] PUNCH = {4, -34, 36, -14};
    static final int[] HEAVY = {4, -38, 40, -10};
    static final int[] SHOVE = {4, -36, 24, -8};
    static final int[] LADDER_HIT = {4, -36, 32, -16};
    static final int[] BAR_HIT = {0, 4, 36, 36};
    // enemies
    static final int[] MAN = {-9, -40, 9, 0};
    static final int[] STRIKE = {4, -34, 44, -14};
    static final int[] SHORT = {-8, -32, 8, 0};
    static final int[] SHORT_HIT = {4, -28, 42, -8};
    static final int[] BIG = {-10, -44, 10, 0};
    static final int[] BIG_HIT = {4, -40, 44, -12};
    static final int[] BOSS = {-12, -48, 12, 0};
    static final int[] BOSS_SWING = {0, -44, 92, -8};
    static final int[] BOSS_UP = {-12, -104, 80, 0};
    static final int[] BOSS_COUNTER = {0, -44, 60, -8};
    // things
    static final int[] SMALL = {-4, -8, 4, 0};
    static final int[] MARK = {-6, -12, 6, 0};
    static final int[] BANNER = {-80, -20, 80, 20};
    static final int[] DOOR = {-16, -48, 16, 0};
    static final int[] WALL = {-16, -48, 16, 0};        // 2 x 3 tiles when the origin is on a tile corner
    static final int[] LEDGE = {-16, -16, 16, 0};       // 2 x 1 tiles when the origin is on a tile corner
    static final int[] CRATE = {-12, -24, 12, 0};
    static final int[] TARGET = {-16, -32, 16, 0};
    static final int[] CATAPULT = {-20, -28, 20, 0};
    static final int[] POLE = {-8, -52, 8, -40};       // the swinging player's feet are at the pole's origin
    static final int[] SPIKES = {-16, -12, 16, 0};
    static final int[] ROCK = {-12, -24, 12, 0};
    static final int[] FLAME = {-16, -32, 16, 0};
    static final int[] EMBERS = {-16, -4, 16, 0};
    static final int[] SPARK = {-6, -6, 6, 6};
    static final int[] SHELL = {-6, -6, 6, 6};
    static final int[] BLAST = {-20, -20, 20, 20};
    static final int[] PUFF = {-8, -8, 8, 0};
    static final int[] FLASH = {-24, -56, 24, 0};
    static final int[] PORTRAIT = {0, -60, 28, 0};        // left of the speaker name drawn at x 30;

    static final int WALK = 5;

    static byte[] build() {
        try {
            byte[][] entries = new byte[COUNT][];
            for (int id = 0; id < COUNT; id++) {
                entries[id] = define(id).encode();
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(COUNT);
            int offset = 0;
            out.writeInt(0);
            for (byte[] entry : entries) {
                offset += entry.length;
                out.writeInt(offset);
            }
            for (byte[] entry : entries) {
                out.write(entry);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static Anim define(int id) {
        switch (id) {
            case 0: return player();
            case 1: return brawler();
            case 2: return grabber(new Anim(0xFFB048F0, MAN));
            case 3: return shooter();
            case 4: return dropper();
            case 5: return patroller();
            case 7: return trigger();
            case 8: return effects();
            case 9: return catapult();
            case 10: return wall();
            case 12: return one(0xFFFFFF90, 3, 1, SPARK);
            case 13: return one(0xFFFF90FF, 1, 4, POLE);
            case 14: return finisher();
            case 19: return crumble(0xFFA8A850, new int[] {0, 2, 6, 10}, new int[] {1, 3, 7, 11}, new int[] {4, 8, 12});
            case 22: return trap();
            case 24: return hazard();
            case 25: return breakable(0xFF9C7CFF, CRATE);
            case 26: return shell();
            case 27: return arrow();
            case 28: return breakable(0xFF78A0C8, TARGET);
            case 29: return miniBoss();
            case 30: return boss();
            case 31: return vip();
            case 35: return crumble(0xFF8CB478, new int[] {0}, new int[] {1}, new int[] {2});
            default:
                break;
        }
        if (id >= 36) {
            int[] colours = {0xFFE0B090, 0xFF90B0E0, 0xFFB0E090, 0xFFE090B0,
                0xFFE0E090, 0xFF90E0E0, 0xFFC0A0E0, 0xFFE0C0A0};
            return one(colours[id - 36], 1, 1, PORTRAIT);
        }
        // types with no art (zones, dialog triggers, unused types): one 1-tick frame
        return one(0xFF808080, 1, 1, SMALL);
    }

    static Anim player() {
        Anim a = new Anim(0xFF3CA0FF, STAND);
        a.st(0, 4, 4, STAND);                                    // idle, bored
        a.st(1, 2, 6, STAND);                                    // stand
        a.st(3, 6, 2, STAND).vel(WALK, 0, 0, 0);                 // walk, loops
        a.st(4, 2, 1, CROUCH);                                   // jump wind-up, finishes -> 5
        a.st(5, 4, 3, STAND).vel(6, -12, 0, 2);                  // jump: rises 42 px, 13 ticks in the air, 78 px
        a.st(6, 4, 3, STAND).vel(6, -12, 0, 2);                  // jump off a ladder / wall
        a.st(7, 2, 2, CROUCH);                                   // landing
        a.st(8, 1, 4, CROUCH);                                   // crouch
        a.st(9, 2, 3, STAND).vel(0, 0, 0, 2);                    // fall
        a.st(10, 2, 3, STAND).vel(3, -6, 0, 2);                  // fall after a swing or a scramble: small hop forward
        a.st(11, 1, 4, HANG);                                    // hang on a ledge
        a.st(12, 3, 3, HANG).body(1, CLIMB).body(2, ON_LEDGE);   // climb up, held
        a.st(13, 3, 3, ON_LEDGE).body(1, CLIMB).body(2, HANG);   // lower to hanging
        a.st(14, 4, 2, CROUCH).vel(3, 0, 0, 0);                  // crawl
        a.st(15, 2, 2, STAND);                                   // push off
        a.st(16, 2, 2, STAND);                                   // wall cling
        a.st(17, 4, 2, STAND).vel(0, -3, 0, 0);                  // ladder up
        a.st(18, 2, 2, STAND);                                   // ladder turn
        a.st(19, 1, 4, STAND);                                   // ladder idle
        a.st(20, 4, 2, STAND).vel(0, 3, 0, 0);                   // ladder down
        a.st(21, 8, 3, STAND).vel(0, -4, 0, 0);                  // scramble up climb tiles: 24 ticks, 96 px
        a.st(22, 4, 2, STAND).vel(0, -6, 0, 0);                  // vault up a low wall
        a.st(23, 1, 4, STAND);                                   // guard
        a.st(24, 2, 3, STAND);                                   // guard absorbs a hit
        a.st(26, 3, 2, STAND).vel(-2, 0, 0, 0);                  // hurt, knocked back
        a.st(28, 2, 3, CROUCH);                                  // hurt while crouching
        a.st(29, 4, 3, STAND).vel(-3, 0, 0, 0);                  // death knock-back
        a.st(30, 1, 4, LYING);                                   // dead
        a.st(31, 2, 2, STAND);                                   // stop walking
        a.st(34, 6, 2, STAND);                                   // on the swing pole
        a.st(35, 3, 3, STAND).vel(6, -10, 0, 2);                 // swing launch
        a.st(36, 2, 3, STAND).vel(0, 0, 0, 2);                   // swing drop
        a.st(38, 1, 4, STAND).hit(point(8, -32));               // aim: hit box top-left = aim line start
        a.st(39, 2, 3, STAND).vel(6, 0, 0, 0);                   // slide
        a.st(40, 4, 2, STAND).vel(-4, 0, 0, 0);                  // back-pedal
        a.st(41, 3, 2, STAND).hit(1, 1, LADDER_HIT);             // ladder attack
        a.st(42, 2, 3, STAND);                                   // hurt on a ladder
        a.st(43, 3, 3, STAND).vel(0, 0, 0, 2);                   // death on a ladder
        a.st(44, 1, 4, BAR);                                     // hang on a bar
        a.st(45, 4, 2, BAR).vel(3, 0, 0, 0);                     // move along the bar
        a.st(46, 3, 2, BAR).hit(1, 1, BAR_HIT);                  // bar attack
        a.st(47, 2, 3, BAR);                                     // hurt on a bar
        a.st(48, 3, 3, BAR).vel(0, 0, 0, 2);                     // death on a bar
        a.st(49, 3, 2, BAR);                                     // bar up action
        a.st(50, 2, 2, STAND);                                   // dive (code sets the velocity)
        a.st(51, 3, 2, STAND);                                   // stomp
        a.st(52, 3, 2, STAND);                                   // hop off
        a.st(53, 4, 2, STAND).vel(2, 0, 0, 0);                   // stealth approach
        a.st(54, 4, 2, STAND);                                   // stealth kill
        a.st(55, 2, 3, STAND);                                   // recover
        a.st(56, 4, 3, STAND);                                   // grab while scrambling
        a.st(57, 2, 4, STAND);                                   // held by a grabber
        a.st(58, 4, 2, STAND).hit(1, 1, PUNCH);                  // attack 1
        a.st(59, 4, 2, STAND).hit(1, 1, PUNCH);                  // attack 2
        a.st(60, 6, 2, STAND);                                   // finisher, no hit box
        a.st(63, 3, 2, STAND).hit(1, 1, SHOVE);                  // shove a grabber off
        a.st(64, 4, 2, STAND).hit(1, 1, PUNCH);                  // attack 1 against a grabber
        a.st(65, 7, 2, STAND).hit(5, 1, HEAVY).ticks(2, 1).ticks(3, 1).ticks(4, 1).ticks(6, 3); // heavy attack
        a.st(66, 4, 2, STAND);                                   // throw a grabber
        a.st(67, 3, 2, STAND);                                   // pull up onto a platform
        return a;
    }

    static Anim brawler() {
        Anim a = new Anim(0xFFE83C3C, MAN);
        a.st(0, 2, 4, MAN);                                      // idle
        a.st(2, 4, 3, MAN).vel(3, 0, 0, 0);                      // walk
        a.st(3, 5, 3, MAN).hit(1, 2, STRIKE).hit(2, 2, STRIKE);  // attack, 15 damage
        a.st(5, 3, 3, MAN);                                      // held in the player's finisher
        fighter(a, 4, 9, 10, 2, 11, 2);                          // hurt, get up, knocked down, lying
        return a;
    }

    // type 2, and type 4 after it lands: it keeps the type 4 animation
    static Anim grabber(Anim a) {
        a.st(21, 2, 4, MAN);                                     // idle
        a.st(22, 4, 3, MAN).vel(2, 0, 0, 0);                     // approach
        a.st(23, 4, 3, MAN).ticks(3, 6);                         // grab and drain, 2 HP per last frame
        a.st(25, 3, 3, MAN).hit(1, 2, STRIKE);                   // strike while grabbing
        a.st(26, 2, 4, MAN);                                     // shoved off, stunned
        a.st(29, 4, 2, MAN).vel(-6, -4, 0, 1);                   // thrown away, removed at the end
        fighter(a, 27, 31, 32, 3, 33, 0);                        // hurt, get up, knocked down, lying
        return a;
    }

    static Anim shooter() {
        Anim a = new Anim(0xFF3CC83C, MAN);
        a.st(34, 2, 4, MAN);                                     // idle, aim
        a.st(35, 4, 3, MAN).vel(3, 0, 0, 0);                     // walk in
        shot(a, 36, 14, -26);                                    // straight
        shot(a, 37, 12, -38);                                    // diagonal up
        shot(a, 38, 12, -14);                                    // diagonal down
        shot(a, 39, 2, -44);                                     // up
        shot(a, 40, 4, -4);                                      // down
        a.st(42, 3, 3, MAN);                                     // held in the finisher
        fighter(a, 41, 45, 47, 2, 48, 2);                        // hurt, get up, knocked down, lying
        return a;
    }

    static Anim dropper() {
        Anim a = new Anim(0xFFFF8C1E, MAN);
        a.st(12, 1, 4, MAN);                                     // waiting
        a.st(13, 2, 2, MAN).vel(0, 8, 0, 0).hit(MAN);            // falling, 8 px a tick, 10 damage
        a.st(14, 3, 3, MAN);                                     // removed when finished
        a.st(15, 2, 2, MAN);                                     // still falling (13's velocity kept)
        a.st(16, 3, 2, MAN);                                     // landing, then a type 2
        return grabber(a);
    }

    static Anim patroller() {
        Anim a = new Anim(0xFFA0FF40, SHORT);
        a.st(17, 2, 4, SHORT);                                   // idle
        a.st(18, 4, 3, SHORT).vel(3, 0, 0, 0);                   // walk
        a.st(19, 4, 3, SHORT).hit(1, 2, SHORT_HIT).hit(2, 2, SHORT_HIT); // attack, 10 damage
        a.st(20, 2, 3, SHORT).vel(0, 4, 0, 1);                   // hit: falls until ground
        return a;
    }

    static Anim trigger() {
        Anim a = new Anim(0xFF3CE8E8, MARK);
        a.st(0, 4, 2, MARK);                                     // touch animation
        a.st(2, 1, 4, MARK);                                     // "press key" marker
        a.st(6, 1, 4, MARK);                                     // the player's effect, hidden
        a.st(7, 1, 4, BANNER);                                   // "level clear" overlay
        a.st(16, 1, 4, MARK);                                    // aim marker
        a.st(19, 1, 4, DOOR);                                    // checkpoint
        a.st(22, 1, 4, DOOR);                                    // exit door
        return a;
    }

    static Anim effects() {
        Anim a = new Anim(0xFFFFFFFF, MARK);
        a.st(0, 3, 2, MARK);                                     // one-shot effect
        a.st(1, 3, 2, PUFF);                                     // dust puff
        a.st(2, 3, 2, new int[] {-10, -8, 10, 0});               // dash dust
        a.st(3, 2, 4, MARK);                                     // full-heal pickup
        a.st(4, 2, 4, new int[] {-8, -16, 8, 0});                // max-HP-up pickup
        a.st(6, 3, 2, new int[] {-10, -20, 10, 0});              // pickup flash
        a.st(7, 3, 3, new int[] {-3, -14, 3, 0});                // "!" alert mark
        return a;
    }

    static Anim catapult() {
        Anim a = new Anim(0xFFB07838, CATAPULT);
        a.st(0, 1, 4, CATAPULT);                                 // idle
        a.st(4, 1, 4, CATAPULT);                                 // fired
        State aim = a.st(5, 5, 4, CATAPULT);                     // aiming, frame = charge (0-4)
        for (int f = 0; f < 5; f++) {
            aim.hit(f, 4, point(24 + 6 * f, -32 - 8 * f));       // aim line end
        }
        return a;
    }

    static Anim wall() {
        Anim a = new Anim(0xFFC8A070, WALL);
        a.st(0, 1, 4, WALL);                                     // intact
        a.st(1, 3, 2, WALL);                                     // hit
        a.st(2, 4, 2, WALL);                                     // collapsing: clears the tiles under the body
        a.st(3, 3, 2, new int[] {-12, -12, 12, 0});              // debris
        return a;
    }

    static Anim finisher() {
        Anim a = new Anim(0xFFFF4890, FLASH);
        a.st(0, 3, 3, FLASH).ticks(0, 6);                        // frame 0: the world sleeps
        return a;
    }

    // crumbling ledges: wait for the player, shake (the code times it), end (then hidden)
    static Anim crumble(int colour, int[] waits, int[] shakes, int[] ends) {
        Anim a = new Anim(colour, LEDGE);
        for (int s : waits) {
            a.st(s, 1, 4, LEDGE);
        }
        for (int s : shakes) {
            a.st(s, 2, 1, LEDGE);
        }
        for (int s : ends) {
            a.st(s, 3, 2, LEDGE);
        }
        return a;
    }

    static Anim trap() {
        Anim a = new Anim(0xFFC8C8C8, SPIKES);
        a.st(0, 3, 2, SPIKES);                                   // armed
        a.st(1, 3, 2, SPIKES);                                   // triggering
        a.st(2, 2, 3, SPIKES);                                   // hazard (body contact)
        a.st(3, 1, 4, ROCK);                                     // rock, waits or falls (code velocity)
        a.st(4, 2, 1, ROCK);                                     // rock shaking
        a.st(5, 4, 2, ROCK);                                     // rock crash
        return a;
    }

    static Anim hazard() {
        Anim a = new Anim(0xFFFF5A00, FLAME);
        a.st(0, 2, 2, FLAME);                                    // active: the body is the damage area
        a.st(1, 1, 4, EMBERS);                                   // dormant
        return a;
    }

    // types 25 and 28
    static Anim breakable(int colour, int[] body) {
        Anim a = new Anim(colour, body);
        a.st(0, 1, 4, body);                                     // intact
        a.st(1, 2, 2, body);                                     // hit, then back to 0
        a.st(2, 3, 2, body);                                     // destroyed
        return a;
    }

    static Anim shell() {
        Anim a = new Anim(0xFFFFB050, SHELL);
        a.st(6, 2, 2, SHELL);                                    // flying (code velocity)
        a.st(7, 4, 2, BLAST);                                    // explosion
        return a;
    }

    static Anim arrow() {
        Anim a = new Anim(0xFFFFFFC8, SMALL);
        int[] flat = {-6, -2, 6, 2};
        int[] diagonal = {-4, -4, 4, 4};
        int[] upright = {-2, -6, 2, 6};
        a.st(0, 1, 4, flat).hit(flat).vel(8, 0, 0, 0);          // straight
        a.st(1, 1, 4, diagonal).hit(diagonal).vel(6, -6, 0, 0); // diagonal up
        a.st(2, 1, 4, diagonal).hit(diagonal).vel(6, 6, 0, 0);  // diagonal down
        a.st(3, 1, 4, upright).hit(upright).vel(0, -8, 0, 0);   // up
        a.st(4, 1, 4, upright).hit(upright).vel(0, 8, 0, 0);    // down
        return a;
    }

    static Anim miniBoss() {
        Anim a = new Anim(0xFFFF3CA0, BIG);
        a.st(0, 2, 4, BIG);                                      // idle
        a.st(1, 4, 2, BIG).vel(6, 0, 0, 0);                      // run
        a.st(2, 8, 2, BIG).hit(3, 1, BIG_HIT).hit(4, 1, BIG_HIT); // attack, sound at frame 6
        a.st(3, 3, 2, BIG).vel(-6, 0, 0, 0);                     // back-step
        a.st(4, 3, 2, BIG);                                      // leap wind-up
        a.st(5, 2, 3, BIG).vel(0, -10, 0, 2).hit(BIG);           // leap: back at the same height after 11 ticks
        a.st(6, 2, 3, BIG);                                      // landing
        a.st(7, 5, 2, BIG).hit(1, 2, BIG_HIT).hit(2, 2, BIG_HIT); // counter-attack
        a.st(8, 2, 3, BIG);                                      // hurt (no edge check: no knock-back)
        a.st(9, 4, 3, BIG);                                      // dying
        a.st(10, 3, 3, LYING);                                   // dead
        return a;
    }

    static Anim boss() {
        Anim a = new Anim(0xFFFFD700, BOSS);
        a.st(0, 2, 4, BOSS);                                     // idle
        a.st(1, 4, 2, BOSS).vel(4, 0, 0, 0);                     // walk
        a.st(2, 2, 3, BOSS);                                     // jump (code velocity, no accel)
        a.st(3, 3, 2, BOSS);                                     // land: stops the boss
        a.st(4, 2, 4, BOSS);                                     // pause, taunt
        a.st(5, 5, 3, BOSS).hit(2, 2, BOSS_SWING).hit(3, 2, BOSS_SWING); // melee, 95 px reach
        a.st(6, 5, 3, BOSS).hit(2, 2, BOSS_UP).hit(3, 2, BOSS_UP);       // against a player on a bar
        a.st(7, 5, 2, BOSS).hit(1, 2, BOSS_COUNTER).hit(2, 2, BOSS_COUNTER); // counter-attack
        a.st(8, 5, 3, BOSS).hit(2, 2, BOSS_UP).hit(3, 2, BOSS_UP);       // against a player on a ladder
        a.st(9, 5, 2, BOSS).hit(1, 2, BOSS_COUNTER).hit(2, 2, BOSS_COUNTER); // counter-attack
        a.st(10, 2, 3, BOSS).vel(-2, 0, 0, 0);                   // hurt
        a.st(11, 4, 3, BOSS);                                    // dying
        a.st(12, 3, 3, LYING);                                   // dead
        return a;
    }

    static Anim vip() {
        Anim a = new Anim(0xFF60FFC0, BIG);
        a.st(0, 2, 4, BIG);                                      // waiting
        a.st(1, 2, 4, BIG);                                      // defending
        a.st(2, 3, 2, BIG);                                      // hit
        return a;
    }

    // hurt, get up, knocked down (dust on dustFrame, which lasts one tick), lying: types 1, 2 and 3.
    // knock = backward speed; type 2 checks no ground behind it, so it gets none
    static void fighter(Anim a, int hurt, int getUp, int down, int dustFrame, int lying, int knock) {
        a.st(hurt, 2, 3, MAN).vel(-knock, 0, 0, 0);
        a.st(getUp, 3, 3, MAN);
        a.st(down, dustFrame + 2, 2, MAN).vel(-knock, 0, 0, 0).ticks(dustFrame, 1);
        a.st(lying, 1, 8, LYING);
    }

    // type 3 shot: 12 frames, the arrow leaves when frame 11 (3 ticks) has run one tick, from the
    // muzzle = hit box left/bottom
    static void shot(Anim a, int state, int muzzleX, int muzzleY) {
        a.st(state, 12, 2, MAN).hit(11, 3, point(muzzleX, muzzleY));
    }

    static Anim one(int colour, int frames, int ticks, int[] body) {
        Anim a = new Anim(colour, body);
        a.st(0, frames, ticks, body);
        return a;
    }

    static int[] point(int x, int y) {
        return new int[] {x, y, x, y};
    }

    static final class State {
        final int[] ticks;
        final int[][] body;
        final int[][] hit;
        int[] vel = {0, 0, 0, 0};

        State(int frames, int ticks, int[] body) {
            this.ticks = new int[frames];
            this.body = new int[frames][];
            this.hit = new int[frames][];
            Arrays.fill(this.ticks, ticks);
            Arrays.fill(this.body, body);
            Arrays.fill(this.hit, NO_HIT);
        }

        State vel(int velX, int velY, int accelX, int accelY) {
            vel = new int[] {velX, velY, accelX, accelY};
            return this;
        }

        State hit(int[] box) {
            Arrays.fill(hit, box);
            return this;
        }

        State hit(int frame, int frameTicks, int[] box) {
            hit[frame] = box;
            ticks[frame] = frameTicks;
            return this;
        }

        State body(int frame, int[] box) {
            body[frame] = box;
            return this;
        }

        State ticks(int frame, int frameTicks) {
            ticks[frame] = frameTicks;
            return this;
        }
    }

    static final class Anim {
        final int colour;
        final int[] rest;
        final TreeMap<Integer, State> states = new TreeMap<>();

        Anim(int colour, int[] rest) {
            this.colour = colour;
            this.rest = rest;
        }

        State st(int state, int frames, int ticks, int[] body) {
            State s = new State(frames, ticks, body);
            states.put(state, s);
            return s;
        }

        // states the code never enters get one frame of the type's usual body, no hit, no motion
        byte[] encode() throws IOException {
            int count = states.lastKey() + 1;
            List<int[]> rows = new ArrayList<>();
            List<int[]> pairs = new ArrayList<>();
            List<int[]> sizes = new ArrayList<>();
            List<Integer> times = new ArrayList<>();
            byte[] frameCounts = new byte[count];
            byte[] dataOffsets = new byte[count];
            indexOf(rows, new int[4]);
            for (int s = 0; s < count; s++) {
                State st = states.getOrDefault(s, new State(1, 4, rest));
                frameCounts[s] = (byte) check(st.ticks.length, 1, 127);
                dataOffsets[s] = (byte) check(indexOf(rows, st.vel), 0, 127);
                for (int f = 0; f < st.ticks.length; f++) {
                    int[] b = st.body[f];
                    int sprite = indexOf(sizes, new int[] {check(b[2] - b[0], 1, 240), check(b[3] - b[1], 1, 320)});
                    times.add(check(st.ticks[f], 1, 31) << 10 | check(sprite, 0, 1023));
                    int[] pair = Arrays.copyOf(b, 8);
                    System.arraycopy(st.hit[f], 0, pair, 4, 4);
                    times.add(indexOf(pairs, pair));
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(count);
            out.write(frameCounts);
            out.write(dataOffsets);
            out.writeByte(check(rows.size(), 1, 127));
            for (int[] row : rows) {
                for (int v : row) {
                    out.writeByte(check(v, -128, 127));
                }
                out.writeByte(0);
            }
            out.writeShort(times.size());
            for (int t : times) {
                out.writeShort(t);
            }
            out.writeShort(pairs.size());
            for (int[] pair : pairs) {
                for (int v : pair) {
                    out.writeShort(v);
                }
            }
            int[] argb = new int[sizes.size()];
            int[] w = new int[sizes.size()];
            int[] h = new int[sizes.size()];
            Arrays.fill(argb, colour);
            for (int i = 0; i < sizes.size(); i++) {
                w[i] = sizes.get(i)[0];
                h[i] = sizes.get(i)[1];
            }
            Rle.write(out, argb, w, h);
            out.flush();
            return bytes.toByteArray();
        }
    }

    static int indexOf(List<int[]> list, int[] item) {
        for (int i = 0; i < list.size(); i++) {
            if (Arrays.equals(list.get(i), item)) {
                return i;
            }
        }
        list.add(item);
        return list.size() - 1;
    }

    static int check(int value, int min, int max) {
        if (value < min || value > max) {
            throw new IllegalStateException("value " + value + " outside " + min + ".." + max);
        }
        return value;
    }
}
