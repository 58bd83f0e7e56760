/*
 * Runs every non-player game object: update() sends each actor to the routine for its type,
 * takeHit() reacts to damage, and draw() renders it. Most routines are small state machines driven
 * by timer, state, subState and the animation-done flag that updateAnimation sets when a sequence
 * has played through. Movement uses the shared tile scanners scanTerrain, resolveTileBounds and
 * countFreeTiles, which report through static fields and scratch boxes that every actor
 * overwrites, so each scan's results must be read before another actor scans. Actors tied to a
 * slot keep their data in GameEngine's field table through readField and writeField: load()
 * restores them and removeFromWorld() writes their flags back.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {
    /**
     * Position in GameEngine's active list. tryDeactivate sets it to -1, updateShell tests for -1
     * to notice that its target has left, and findNearestSprite compares it to skip the caller
     * itself.
     */
    public int listIndex;
    /**
     * Index of this actor's stored entry in GameEngine's field table. It is negative for actors
     * built by spawn; then readField returns 0 and writeField does nothing.
     */
    public int slot;
    public int type;
    // positions, velocities and accelerations are fixed point with 8 fraction bits
    public int x;
    public int y;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    /**
     * Copied from GameCanvas.typeValues by every reset().
     */
    public int typeValue;
    /**
     * Counts in frameDelay() units: 3 per update at normal speed and 1 when GameEngine.halfSpeed
     * is set. A test such as timer > 36 therefore spans 12 updates at normal speed and 36 at half
     * speed, so real time stays the same.
     */
    public int timer;
    /**
     * State chosen during the current update. The update routines compare it with state at the end
     * and call setState only when they differ, so the animation restarts once per transition
     * rather than on every update.
     */
    public int nextState;
    /**
     * Second-level state used by types 1, 29 and 30 for decisions, alongside the animation state.
     * setSubState copies the old value into prevSubState and zeroes timer; updateBoss also fills
     * prevSubState when it changes subState directly.
     */
    public int subState;
    public int prevSubState;
    public short health;
    public boolean invulnerable;
    /**
     * Ten pixel offsets from x and y, filled by loadFrame: 0–3 are the body box (left, top, right,
     * bottom), 4–7 the hit box, 8 the body edge on the facing side and 9 the opposite edge. They
     * are mirrored when the actor faces left.
     */
    public short[] bounds;
    /**
     * Lets an arrow stay alive after leaving the level bounds. It is set for the arrows a spawned
     * hunter fires at its spawner.
     */
    public boolean keepAlive;
    /**
     * launched and charged belong to the catapult (type 9). charged latches once the aim frame
     * reaches 4, and launched keeps the catapult in state 4 until a shell re-arms it.
     */
    public boolean launched;
    public boolean charged;
    /**
     * For shells and arrows, target is the actor they seek and damage. For a shell, link is the
     * catapult that fired it, so the shell can re-arm that catapult when it is done.
     */
    public Actor target;
    public Actor link;
    /**
     * Pixel limits taken from a slot region in reset(). Type 5 clamps x between rangeMin and
     * rangeMax, and type 4 stops its drop once y reaches rangeMax.
     */
    public short rangeMin;
    public short rangeMax;
    /**
     * Set by dialog triggers (types 32–34) and cleared when one of them resets. bossEnters
     * releases the boss from its waiting subState 13.
     */
    public static boolean cutsceneReached;
    public static boolean bossEnters;
    /**
     * Becomes true once the player has been outside a trap's region, which the trap requires
     * before it can arm.
     */
    public boolean playerLeft;
    /**
     * Set by takeHit after a finishing blow on type 29, or after the fourth hit in a streak on the
     * boss. It is consumed when the hurt animation ends, and makes the actor counterattack instead
     * of choosing normally.
     */
    public boolean retaliate;
    /**
     * Counts boss attacks that finished. It is set to -1 while the boss jumps to the upper row
     * after the seventh attack, which sends the landing into a long pause.
     */
    public static int bossAttackCount;
    /**
     * hitStreak counts hits on the boss. hitStreakTimer restarts at hitStreakTime on each hit and
     * counts down once per boss update, clearing the streak when it runs out.
     */
    public static int hitStreak;
    public static int hitStreakTimer;
    public static int hitStreakTime = 40;
    public Actor spawnedBrawler;
    public Actor spawnedHunter;
    /**
     * Start time of the time-attack round, from System.currentTimeMillis(). The limit is 120000
     * ms, which is two minutes.
     */
    public static long timeAttackStart;
    public static long timeAttackLimit = 120000L;
    /**
     * Time-attack spawn counter in frameDelay units, used for brawlers; the hunter timing uses
     * timer.
     */
    public int spawnTimer;
    /**
     * Set when a brawler recovers from a knockdown, so its next decision attacks without first
     * waiting out the 36-unit timer.
     */
    public boolean attackReady;
    /**
     * The time-attack actor that created this brawler or hunter. On death, the spawned actor
     * clears the spawner's reference and timer so that a replacement can appear.
     */
    public Actor spawner;
    /**
     * Index into GameCanvas.animations. A negative value stops draw, updateAnimation and setState
     * from touching frames.
     */
    public int animIndex;
    public int state;
    /**
     * frame indexes the current state's sequence, and frameTick counts updates spent on that
     * frame.
     */
    public int frame;
    public int frameTick;
    public static boolean exitReached;
    /**
     * When positive, draw shows a ten-minute countdown measured from this time. Resetting types
     * 32–34 zeroes it.
     */
    public static long bonusStartTime;
    /**
     * Correction that resolveTileBounds produces, already shifted to fixed point, which
     * moveWithCollision adds to x and y.
     */
    public static int correctX;
    public static int correctY;
    /**
     * Scratch boxes shared by all actors. overlaps, overlapsOther, collidesWithPlayer,
     * isInsideLevel, canSeePlayerBoss and findPartner all overwrite tmpBoxA and tmpBoxB, so a box
     * must be used before the next such call.
     */
    public static short[] tmpBoxA = new short[4];
    public static short[] tmpBoxB = new short[4];
    public static short[] tmpBoxC = new short[4];
    /**
     * moveFrom and moveTo are moveWithCollision's body boxes before and after a move.
     * resolveTileBounds also builds a single point in moveFrom when it is given no start box.
     */
    public static short[] moveFrom = new short[4];
    public static short[] moveTo = new short[4];
    /**
     * Parameters that resolveTileBounds sets before each countFreeTiles call: the start cell, the
     * step between tile lines, the stride within a line, and the number of lines and cells to
     * test.
     */
    public static int scanStep;
    public static int scanStride;
    public static int scanLength;
    public static int scanWidth;
    public static int scanStart;
    /**
     * Results of scanTerrain, shared by every actor. Each scan clears all of them first, so they
     * only describe the most recent scan.
     */
    public static boolean hitHazard;
    public static boolean blockedFront;
    public static boolean blockedBack;
    public static boolean hitCeiling;
    public static boolean onGround;
    public static boolean groundCenter;
    public static boolean groundFront;
    public static boolean groundBack;
    public static boolean blockedFeet;
    public static boolean ledgeFound;
    public static boolean onPlatform;
    /**
     * ledgeX, ledgeY, slopeX, slopeY and edgeX are fixed point like x and y, while platformY is in
     * plain pixels.
     */
    public static int ledgeX;
    public static int ledgeY;
    public static boolean slopeFound;
    public static int slopeX;
    public static int slopeY;
    public static int slopeDir;
    public static int platformY;
    public static boolean edgeFound;
    public static int edgeX;
    public static boolean onClimbTile;
    public static boolean onMarkedFloor;
    /**
     * Bit set tested through hasFlag, setFlag and clearFlag, which only touch the low 30 bits.
     * load() assigns the stored value directly.
     */
    public int flags;

    public Actor() {
        // Ten entries, laid out as loadFrame fills them.
        this.bounds = new short[10];
    }

    /**
     * Restarts the actor in its current state: it clears motion and timers, reloads the state's
     * frame data, then applies per-type setup. type and state must already be set, which is why
     * spawn and updateFall's conversion to type 2 assign them before calling it.
     */
    public void reset() {
        this.velX = 0;
        this.velY = 0;
        this.accelX = 0;
        this.accelY = 0;
        this.typeValue = GameCanvas.typeValues[this.type];
        this.timer = 0;
        this.spawnTimer = 0;
        // Sets the velocity-load flag (0x02000000 after masking), so the setState call just below
        // copies the state's initial velocity and acceleration from the animation data.
        setFlag(1107296256);
        this.invulnerable = false;
        // Any actor's reset clears this shared flag, not only a dialog trigger's.
        exitReached = false;
        setState(this.state);
        switch (this.type) {
            case 1:
                setSubState(1);
                // fall(15360) moves the actor down by up to 60 px with tile collision, so it
                // settles on the floor beneath where it was placed.
                this.health = readField(16398);
                fall(15360);
                this.spawner = null;
                this.attackReady = false;
                break;
            case 2:
                this.health = readField(16398);
                fall(15360);
                return;
            case 3:
                this.health = readField(16398);
                fall(15360);
                this.spawner = null;
                return;
            case 4:
                // The region of the slot named in field 14 gives the drop depth: its bottom edge
                // becomes rangeMax, the row where updateFall ends the fall.
                this.health = readField(16400);
                GameEngine.boundsOf(readField(16398), tmpBoxA);
                this.rangeMax = tmpBoxA[3];
                return;
            case 5:
                this.health = readField(16399);
                // Same lookup as type 4, but the region's left and right edges become the patrol
                // clamp that updatePatrol applies to x.
                GameEngine.boundsOf(readField(16398), tmpBoxA);
                this.rangeMin = tmpBoxA[0];
                this.rangeMax = tmpBoxA[2];
                return;
            case 9:
                this.launched = false;
                this.charged = false;
                return;
            case 10:
                if (this.state == 0) {
                    return;
                }
                break;
            case 19:
            case 35:
                // Writes attribute 11 into every tile under the body box, so terrain scans see
                // those tiles until updateCrumble clears them. setTileAttributes converts tmpBoxA
                // to tile units in place.
                copyBounds(1, tmpBoxA);
                setTileAttributes(tmpBoxA, 11, true);
                return;
            case 22:
                this.playerLeft = false;
                return;
            case 25:
                this.health = readField(16398);
                return;
            case 26:
                this.target = null;
                this.link = null;
                return;
            case 27:
                this.target = null;
                this.keepAlive = false;
                return;
            case 28:
                this.health = readField(16398);
                return;
            case 29:
                setSubState(1);
                this.health = readField(16398);
                fall(15360);
                return;
            case 30:
                // The boss starts parked in subState 13 until bossEnters is set, and its shared
                // attack and streak counters start from zero.
                setSubState(13);
                bossAttackCount = 0;
                hitStreak = 0;
                hitStreakTimer = 0;
                this.health = readField(16398);
                return;
            case 31:
                this.spawnedBrawler = null;
                this.spawnedHunter = null;
                this.health = readField(16398);
                timeAttackStart = 0L;
                return;
            case 32:
            case 33:
            case 34:
                // Any of the dialog types clears the shared story flags and the bonus countdown.
                cutsceneReached = false;
                bossEnters = false;
                bonusStartTime = 0L;
                return;
            default:
                break;
        }
    }

    private void storeBounds(short[] sArr) {
        // Writes the box into entries 10–13 of this slot; only the low byte of each field index
        // selects the entry.
        writeField((short) 16394, sArr[0]);
        writeField((short) 16395, sArr[1]);
        writeField((short) 16396, sArr[2]);
        writeField((short) 16397, sArr[3]);
    }

    /**
     * Returns the active actor for stored entry index and loads it if it is not active. On a fresh
     * load with merge set, its region is grown by this actor's region and written back; the region
     * hash is recorded either way. An entry that is already active is returned untouched, and a
     * negative index or a failed load gives null.
     */
    private Actor attachSprite(int index, boolean merge) {
        if (index < 0) {
            return null;
        }
        if (GameEngine.slots[index] < 0) {
            Actor actor = GameEngine.loadActor(index);
            if (actor == null) {
                return null;
            }
            GameEngine.boundsOf(index, tmpBoxA);
            if (merge) {
                GameEngine.boundsOf(this.slot, tmpBoxB);
                GameEngine.mergeBounds(tmpBoxA, tmpBoxB);
                actor.storeBounds(tmpBoxA);
            }
            GameEngine.slotHashes[actor.slot] = GameEngine.hashBounds(tmpBoxA);
        }
        return GameEngine.actors[GameEngine.slots[index]];
    }

    /**
     * Drops the actor from the active list by setting listIndex to -1. It returns false if the
     * actor is already out, or while it holds flag 0x80, which updateCrumble and updateTrigger set
     * to keep themselves active.
     */
    public final boolean tryDeactivate() {
        if (this.listIndex < 0) {
            return false;
        }
        if (hasFlag(-2147483520)) {
            return false;
        }
        this.listIndex = -1;
        return true;
    }

    public final void unlinkNeighbors() {
        // Clears the player's left and right neighbour references that point here, so the player
        // stops tracking an actor that is being removed.
        if (GameEngine.player.leftNeighbor == this) {
            GameEngine.player.leftNeighbor = null;
        }
        if (GameEngine.player.rightNeighbor == this) {
            GameEngine.player.rightNeighbor = null;
        }
    }

    /**
     * Marks the actor as gone and stores that in its slot. listIndex is left unchanged.
     */
    private void removeFromWorld(boolean removeCheck) {
        if (this.listIndex < 0) {
            return;
        }
        // Flag 0x2 makes a later load() return false unless forceLoad is set, so a slot-backed
        // actor does not come back; removeCheck adds flag 0x10 as well.
        setFlag(-2147483646);
        if (removeCheck) {
            setFlag(-2147483632);
        }
        this.velX = 0;
        if (this.slot >= 0) {
            // The mask 0x30000fff keeps only bits 0–11 and 28–29, so the animation-done,
            // hold-last-frame and velocity-load flags are not stored.
            writeField((short) 16386, this.flags & 0x30000fff);
        }
        int index = this.listIndex;
        int next = GameEngine.nextIndex[index];
        // The neighbour links and GameEngine.freeHead are only updated while the list position
        // still holds an actor; freeHead moves on to the next index when it pointed here.
        if (GameEngine.actorAt(this.listIndex) != null) {
            unlinkNeighbors();
            if (GameEngine.freeHead == index) {
                GameEngine.freeHead = next;
            }
        }
    }

    /**
     * Dispatches one update by type. A few simple types are handled inline; types with no case do
     * nothing here.
     */
    public void update() {
        switch (this.type) {
            case 1:
                updateBrawl();
                return;
            case 2:
                updateChase();
                return;
            case 3:
                updateHunter();
                return;
            case 4:
                updateFall();
                return;
            case 5:
                updatePatrol();
                return;
            case 7:
                updateTrigger();
                return;
            case 8:
                updateEffect();
                return;
            case 9:
                updateCatapult();
                return;
            case 10:
                updateWall();
                return;
            case 12:
                // Types 12 and 14 are one-shot: they remove themselves once their animation has
                // played through.
                if (hasFlag(1207959552)) {
                    removeFromWorld(false);
                    return;
                }
                break;
            case 13:
                // Type 13 becomes the player's targetSprite while their body boxes overlap, and is
                // only assigned when it is not already the target.
                if (GameEngine.player.targetSprite != this && overlapsOther(GameEngine.player)) {
                    GameEngine.player.targetSprite = this;
                    return;
                }
                break;
            case 14:
                // GameEngine.sleeping is true exactly while this actor shows frame 0.
                GameEngine.sleeping = this.frame < 1;
                if (hasFlag(1207959552)) {
                    removeFromWorld(false);
                    return;
                }
                break;
            case 15:
                updateCameraZone();
                return;
            case 19:
            case 35:
                updateCrumble();
                return;
            case 21:
                // Type 21 tests the player's body against this slot's stored region, not its
                // animation box.
                if (overlaps(GameEngine.player)) {
                    GameEngine.player.nearbySprite = this;
                }
                break;
            case 22:
                updateTrap();
                return;
            case 24:
                updateHazard();
                return;
            // Types 25 and 28 share their logic: takeHit puts them in state 1 while they have
            // health, after which they return to 0 once the animation ends; at zero health it puts
            // them in state 2, and they are removed after that animation.
            case 25:
                if (this.health > 0) {
                    registerAdjacent();
                }
                if (this.state == 1) {
                    if (hasFlag(1207959552)) {
                        this.state = 0;
                        return;
                    }
                    break;
                }
                if (this.state == 2 && hasFlag(1207959552)) {
                    removeFromWorld(false);
                    return;
                }
                break;
            case 26:
                updateShell();
                return;
            case 27:
                updateArrow();
                return;
            case 28:
                if (this.health > 0) {
                    registerAdjacent();
                }
                if (this.state == 1) {
                    if (hasFlag(1207959552)) {
                        this.state = 0;
                        return;
                    }
                    break;
                }
                if (this.state == 2 && hasFlag(1207959552)) {
                    removeFromWorld(false);
                    return;
                }
                break;
            case 29:
                updateAmbush();
                return;
            case 30:
                updateBoss();
                return;
            case 31:
                updateTimeAttack();
                return;
            case 32:
            case 33:
            case 34:
                updateDialogTrigger();
                return;
            default:
                break;
        }
    }

    private void updateCameraZone() {
        // Only acts while the player's pixel position lies inside this slot's region.
        GameEngine.boundsOf(this.slot, tmpBoxA);
        if (!GameEngine.boundsContain(tmpBoxA, GameEngine.player.x >> 8, GameEngine.player.y >> 8)) {
            return;
        }
        // State bit 0 locks the view's x on this actor; otherwise field 14 is ORed into the
        // player's cameraFlags above bit 8. Bit 1 does the same for y, with field 15 going into
        // the low bits.
        if ((this.state & 1) != 0) {
            GameEngine.moveView(this.x >> 8, GameEngine.viewY);
        } else {
            GameEngine.player.cameraFlags |= readField(16398) << 8;
        }
        if ((this.state & 2) != 0) {
            GameEngine.moveView(GameEngine.viewX, this.y >> 8);
        } else {
            GameEngine.player.cameraFlags |= readField(16399);
        }
        // The state itself goes into bits 24 and up. For example, state 3 locks both axes and ORs
        // in 3 << 24 = 50331648, the same value updateShell assigns.
        GameEngine.player.cameraFlags |= this.state << 24;
    }

    private void updateArrow() {
        // An arrow with a target only damages that target; otherwise it only damages the player.
        // Either hit deals 10 and removes the arrow at once.
        if (this.target != null) {
            if (overlapsOther(this.target)) {
                this.target.takeHit(this, 10);
                removeFromWorld(false);
                return;
            }
        } else if (collidesWithPlayer()) {
            GameEngine.player.takeHit(this, 10);
            removeFromWorld(false);
            return;
        }
        // An arrow that has left the level bounds is removed unless keepAlive is set.
        if (!isInsideLevel() && !this.keepAlive) {
            removeFromWorld(false);
            return;
        }
        // Each step adds velocity, then acceleration, both divided by 3 under
        // GameEngine.halfSpeed.
        this.x += slowScale(this.velX);
        this.velX += slowScale(this.accelX);
        this.y += slowScale(this.velY);
        this.velY += slowScale(this.accelY);
        // Once acceleration would turn the arrow backwards relative to its facing, velX is pinned
        // at 0, so it falls straight down instead of reversing.
        if (facing() * this.velX < 0) {
            this.velX = 0;
        }
    }

    private void updateEffect() {
        switch (this.state) {
            // These effect states only animate once, then remove themselves.
            case 0:
            case 1:
            case 2:
            case 7:
                if (hasFlag(1207959552)) {
                    removeFromWorld(false);
                    return;
                }
                break;
            case 3:
                // State 3 is a pickup that restores the player to full health on contact and
                // leaves a state 6 flash effect.
                if (overlapsOther(GameEngine.player)) {
                    spawn(8, 6, this.x, this.y, facing() == -1);
                    GameEngine.player.health = GameEngine.player.maxHealth;
                    removeFromWorld(false);
                    return;
                }
                break;
            case 4:
                if (overlapsOther(GameEngine.player)) {
                    spawn(8, 6, this.x, this.y, facing() == -1);
                    // State 4 raises healthLevel by one, up to 5, and sets maxHealth to 100 + 16 ×
                    // level: level 3 gives 148, and the cap gives 180. Current health is not
                    // changed.
                    CombatActor.healthLevel = Math.min(CombatActor.healthLevel + 1, 5);
                    GameEngine.player.maxHealth = (short) (100 + CombatActor.healthLevel * 16);
                    removeFromWorld(false);
                    return;
                }
                break;
            case 6:
                if (hasFlag(1207959552)) {
                    removeFromWorld(false);
                }
                break;
            default:
                break;
        }
    }

    private void updateCatapult() {
        // After a launch, the catapult stays in state 4 until a shell resets launched.
        if (this.launched) {
            setState(4);
            return;
        }
        // updateCatapult only works while the player overlaps this slot's region. It publishes
        // itself as the player's catapult, which draw uses for the aim meter and then clears.
        if (overlaps(GameEngine.player)) {
            GameEngine.player.catapult = this;
            if (!this.charged) {
                // The frame follows the player's aim charge in steps of ten: aimCharge 37 shows
                // frame 3, and reaching 40 shows frame 4, which latches charged.
                this.frame = GameEngine.player.aimCharge / 10;
                loadFrame();
            } else {
                this.frame = 4;
            }
            if (this.frame == 4) {
                this.charged = true;
                // The fire delay only builds while fully charged: 21 units is 7 updates at normal
                // speed or 21 at half speed. It restarts whenever the frame drops below 4.
                this.timer += frameDelay();
                if (this.timer >= 21) {
                    // The shell appears 50 px ahead in the facing direction and 50 px above the
                    // catapult, facing the same way.
                    Actor spawn = spawn(26, 6, this.x + (50 * facing() << 8), this.y - 12800, facing() == -1);
                    if (spawn != null) {
                        this.launched = true;
                        setState(4);
                        this.charged = false;
                        // The shell's target is the actor stored in field 15, loaded with its
                        // region merged with this catapult's region.
                        spawn.target = attachSprite(readField(16399), true);
                        spawn.link = this;
                        // Field 14 picks the arc. Zero gives 15 px/update forward, 12 px up and 3
                        // px/update² gravity; non-zero gives a steeper 9 forward, 21 up and 2
                        // gravity.
                        if (readField(16398) == 0) {
                            spawn.velX = 3840 * facing();
                            spawn.velY = -3072;
                            spawn.accelY = 768;
                        } else {
                            spawn.velX = 2304 * facing();
                            spawn.velY = -5376;
                            spawn.accelY = 512;
                        }
                        // With the velocity-load flag cleared, the shell's next setState keeps
                        // these launch values instead of loading frame velocities.
                        spawn.clearFlag(1107296256);
                    }
                    return;
                }
            } else {
                this.timer = 0;
            }
        }
    }

    private void updateShell() {
        // While it flies, the camera follows the shell with both axes locked (3 << 24 in
        // cameraFlags, as updateCameraZone builds it).
        GameEngine.moveView(this.x >> 8, this.y >> 8);
        GameEngine.player.cameraFlags = 50331648;
        // Once state 7 has cleared flag 0x8 and the target has left the active list, the shell
        // removes itself. Only catapults whose field 14 is non-zero are re-armed.
        if (!hasFlag(-2147483640) && this.target != null && this.target.listIndex == -1) {
            removeFromWorld(false);
            this.target = null;
            if (this.link.readField(16398) != 0) {
                this.link.launched = false;
            }
        }
        if (this.state == 6) {
            if (this.target != null) {
                // State 6 is flight. Touching the target deals 1000 to types 28 and 10, and type
                // 10 also gets a debris effect facing the way the target faces. Sound 4/3 plays,
                // and the shell moves to state 7.
                if (this.target.overlapsOther(this) && this.state == 6) {
                    if (this.target.type == 28) {
                        this.target.takeHit(this, 1000);
                    } else if (this.target.type == 10) {
                        this.target.takeHit(this, 1000);
                        spawn(10, 3, this.x, this.y, this.target.hasFlag(-2147483647));
                    }
                    GameEngine.soundId = 4;
                    GameEngine.soundVariant = 3;
                    setState(7);
                    return;
                }
            } else {
                // Without a target, the shell hits the nearest actor in type category bit 1 within
                // two tile heights (in pixels), other than another shell.
                Actor findNearestSprite = findNearestSprite(-1, GameCanvas.typeCategories[1], TileMap.tileHeight * 2, 0, 0);
                if (findNearestSprite != null && findNearestSprite.type != 26 && overlapsOther(findNearestSprite)) {
                    findNearestSprite.takeHit(this, 1000);
                    if (findNearestSprite.type == 10) {
                        spawn(10, 3, this.x, this.y, findNearestSprite.hasFlag(-2147483647));
                    }
                    setState(7);
                }
            }
            // The terrain flags are shared statics, so they are read right after
            // GameEngine.refreshTiles(). Landing on ground or meeting a wall ahead ends the
            // flight.
            GameEngine.refreshTiles();
            if (onGround | blockedFront) {
                setState(7);
                return;
            }
            this.x += slowScale(this.velX);
            this.velX += slowScale(this.accelX);
            this.y += slowScale(this.velY);
            this.velY += slowScale(this.accelY);
            // Downward speed is capped at 15 px per update.
            if (this.velY > 3840) {
                this.velY = 3840;
            }
        } else if (this.state == 7) {
            // State 7 keeps damaging whatever shootable actor it overlaps until its animation
            // ends.
            Actor findNearestSprite2 = findNearestSprite(-1, GameCanvas.typeCategories[1], TileMap.tileHeight * 2, 0, 0);
            if (findNearestSprite2 != null && findNearestSprite2.type != 26 && overlapsOther(findNearestSprite2)) {
                findNearestSprite2.takeHit(this, 1000);
                if (findNearestSprite2.type == 10) {
                    spawn(10, 3, this.x, this.y, findNearestSprite2.hasFlag(-2147483647));
                }
            }
            // With no target, the finished shell removes itself and re-arms its catapult if field
            // 14 is set. With a target it clears flag 0x8, so the removal check above waits until
            // the target has left.
            if (hasFlag(1207959552)) {
                if (this.target == null) {
                    removeFromWorld(false);
                    if (this.link != null && this.link.readField(16398) != 0) {
                        this.link.launched = false;
                    }
                    return;
                }
                clearFlag(-2147483640);
            }
        }
    }

    private void updateHazard() {
        // Cycles between 30 active units (10 updates at normal speed), when it damages an
        // overlapping player by 10 on every update, and 150 idle units.
        this.timer += frameDelay();
        if (this.state == 1) {
            if (this.timer >= 150) {
                setState(0);
                this.timer = 0;
            }
        } else if (this.state == 0) {
            if (overlapsOther(GameEngine.player)) {
                GameEngine.player.takeHit(this, 10);
            }
            if (this.timer >= 30) {
                setState(1);
                this.timer = 0;
            }
        }
    }

    private void updateWall() {
        // takeHit moves a wall to state 1. After that animation it goes to state 2, and after
        // state 2 it clears the tile attributes under its body box, so the tiles stop blocking,
        // and removes itself.
        if (this.state == 1) {
            if (hasFlag(1207959552)) {
                setState(2);
            }
        } else if (this.state == 2) {
            if (hasFlag(1207959552)) {
                copyBounds(1, tmpBoxA);
                setTileAttributes(tmpBoxA, 10, false);
                removeFromWorld(false);
            }
        } else if (this.state == 3 && hasFlag(1207959552)) {
            removeFromWorld(false);
        }
    }

    private void updateCrumble() {
        // A type 19 actor waits for the player in states 0, 2, 6 and 10, crumbles in 1, 3, 7 and
        // 11, and finishes in 4, 8 and 12. Type 35 waits in 0, crumbles in 1 and finishes in 2. So
        // type 19 runs, for example, 0 → 1 → 2 → 3 → 4.
        if ((this.state != 2 && this.state != 6 && this.state != 10 || this.type != 19) && this.state != 0) {
            if ((this.state != 3 && this.state != 7 && this.state != 11 || this.type != 19) && this.state != 1) {
                // A finished crumble drops flags 0x8 and 0x80 once its animation ends, which lets
                // tryDeactivate remove it again.
                if (((this.state == 4 || this.state == 8 || this.state == 12) && this.type == 19 || this.state == 2) && hasFlag(1207959552)) {
                    clearFlag(-2147483640);
                    clearFlag(-2147483520);
                }
            } else {
                // Flag 0x80 keeps tryDeactivate from dropping the actor in the middle of
                // crumbling.
                setFlag(-2147483520);
                // This counter adds one per update rather than frameDelay units, so the crumble
                // takes 18 updates at either speed. Then the tiles under the body are zeroed and
                // the next state starts.
                if (++this.timer >= 18) {
                    this.timer = 0;
                    copyBounds(1, tmpBoxA);
                    setTileAttributes(tmpBoxA, 11, false);
                    setState(this.state + 1);
                }
            }
        } else if (overlaps(GameEngine.player)) {
            setState(this.state + 1);
        }
    }

    private void updateChase() {
        // Type 2 loop: 21 waits, 22 approaches, 23 holds the player, 25 attacks, 26 and 27 pause,
        // and 32/33 are the knockdown sequence that ends in a 31 recovery or removal.
        this.timer += frameDelay();
        if (this.health > 0) {
            registerAdjacent();
            if (canSeePlayer()) {
                registerNearby();
            }
        }
        CombatActor combatActor = GameEngine.player;
        this.nextState = this.state;
        switch (this.state) {
            case 21:
                // Starts the approach after more than 3 units (2 updates at normal speed), while
                // the player is visible, alive and not in state 12.
                if (this.timer > 3 && canSeePlayer() && combatActor.state != 12 && combatActor.health > 0) {
                    this.nextState = 22;
                }
                break;
            case 22:
                if (canSeePlayer() && combatActor.health > 0) {
                    // The hold needs a gap of at most 1 px and exactly equal fixed-point y. If the
                    // gap is closed but the heights differ, the actor falls back to state 21.
                    if (combatActor.health > 0 && gapTo(combatActor) <= 1) {
                        if (this.y == combatActor.y) {
                            this.nextState = 23;
                            this.invulnerable = true;
                            // Holds the last frame and makes the player face back toward this
                            // actor, then sends the player into its held state with grabTarget
                            // set.
                            setFlag(1140850688);
                            combatActor.setFacing(hasFlag(-2147483647) ? 1 : -1);
                            combatActor.setSubState(31);
                            combatActor.setState(57);
                            combatActor.grabTarget = this;
                            break;
                        }
                        this.nextState = 21;
                    }
                    break;
                }
                this.nextState = 21;
                break;
            case 23:
                if (hasFlag(1207959552)) {
                    combatActor.health -= 2;
                    clearFlag(1207959552);
                    // The roll releases into the state 25 attack for values 86–99 of 0–99, about
                    // 14% per animation loop. Each loop also costs the player 2 health.
                    if (Math.abs(GameEngine.random.nextInt() % 100) > 85) {
                        this.nextState = 25;
                    }
                }
                // Losing sight frees the player's grabTarget as well.
                if (!canSeePlayer()) {
                    this.nextState = 21;
                    combatActor.grabTarget = null;
                }
                break;
            case 25:
                if (collidesWithPlayer()) {
                    combatActor.takeHit(this, 10);
                }
                if (hasFlag(1207959552)) {
                    this.nextState = 21;
                }
                break;
            case 26:
                // State 26 lasts more than 45 units, which is 16 updates at normal speed.
                if (this.timer > 45) {
                    this.nextState = 21;
                }
                break;
            case 27:
                if (hasFlag(1207959552)) {
                    this.nextState = 21;
                }
                break;
            case 29:
                if (hasFlag(1207959552)) {
                    removeFromWorld(false);
                    return;
                }
                break;
            case 31:
                if (hasFlag(1207959552)) {
                    this.invulnerable = false;
                    this.nextState = 21;
                }
                break;
            case 32:
                if (this.frame == 3) {
                    spawn(8, 1, this.x, this.y, facing() == -1);
                }
                if (hasFlag(1207959552)) {
                    this.nextState = 33;
                }
                break;
            case 33:
                if (hasFlag(1207959552)) {
                    if (this.health > 0) {
                        // A knocked-down actor with health left stands up invulnerable in state
                        // 31, which ends its invulnerability when that animation finishes.
                        this.nextState = 31;
                        this.invulnerable = true;
                        break;
                    }
                    removeFromWorld(false);
                    return;
                }
                break;
            default:
                break;
        }
        if (this.nextState != this.state) {
            setState(this.nextState);
            this.timer = 0;
        }
        GameEngine.refreshTiles();
        // Horizontal motion stops whenever a wall is ahead or the floor ahead is missing,
        // whichever way the actor is moving, so a chaser never walks off a ledge.
        if (blockedFront || !groundFront) {
            this.accelX = 0;
            this.velX = 0;
        }
        this.x += slowScale(this.velX);
        this.velX += slowScale(this.accelX);
        this.y += slowScale(this.velY);
        this.velY += slowScale(this.accelY);
    }

    private void updatePatrol() {
        // Type 5 loop: 17 idles and turns to face the player, 18 walks, 19 attacks, and 20 is the
        // fall after any hit. x is clamped to the slot range at the end.
        this.timer += frameDelay();
        CombatActor combatActor = GameEngine.player;
        this.nextState = this.state;
        if (this.health > 0) {
            registerAdjacent();
            if (canSeePlayer()) {
                registerNearby();
            }
        }
        switch (this.state) {
            case 17:
                // Turns around when the player overlaps it from behind.
                if (overlapsOther(combatActor) && !isAheadOf(combatActor)) {
                    bounceBack();
                }
                if (!canSeePlayer()) {
                    break;
                }
                if (gapTo(combatActor) > 30) {
                    this.nextState = 18;
                    break;
                }
                // Attacks after 36 units when within 15 px vertically (3840 fixed) or when the
                // player is in subState 16. Beyond 30 px horizontally it walks instead.
                if (this.timer > 36 && (Math.abs(this.y - combatActor.y) < 3840 || combatActor.subState == 16)) {
                    this.nextState = 19;
                }
                break;
            case 18:
                if (!canSeePlayer()) {
                    this.nextState = 17;
                    break;
                }
                if (gapTo(combatActor) < 30) {
                    this.nextState = 17;
                }
                break;
            case 19:
                if (collidesWithPlayer()) {
                    combatActor.faceToward(this);
                    combatActor.takeHit(this, 10);
                }
                if (hasFlag(1207959552)) {
                    this.nextState = 17;
                }
                break;
            case 20:
                // State 20 is terminal: health is forced to 0, and the actor is removed on landing
                // or on leaving the level.
                this.health = 0;
                GameEngine.refreshTiles();
                if (onGround) {
                    removeFromWorld(false);
                    return;
                }
                if (!isInsideLevel()) {
                    removeFromWorld(false);
                    return;
                }
                break;
            default:
                break;
        }
        if (this.nextState != this.state) {
            setState(this.nextState);
            this.timer = 0;
        }
        this.x += slowScale(this.velX);
        this.velX += slowScale(this.accelX);
        this.y += slowScale(this.velY);
        this.velY += slowScale(this.accelY);
        // Clamping happens after the move, and x is snapped onto whichever limit it passed.
        int minX = this.rangeMin << 8;
        int maxX = this.rangeMax << 8;
        if (this.x < minX) {
            this.x = minX;
            return;
        }
        if (this.x > maxX) {
            this.x = maxX;
        }
    }

    private void updateFall() {
        // Type 4 waits in state 12, drops in state 13 while damaging the player, lands in 15, and
        // may then turn into a type 2 chaser.
        this.timer += frameDelay();
        CombatActor combatActor = GameEngine.player;
        this.nextState = this.state;
        if (this.health > 0) {
            registerAdjacent();
        }
        switch (this.state) {
            case 12:
                // Starts when the player's body enters this slot's region.
                if (overlaps(GameEngine.player)) {
                    this.nextState = 13;
                }
                break;
            case 13:
                if (collidesWithPlayer()) {
                    combatActor.takeHit(this, 10);
                }
                // At the depth from reset(), it switches to state 15 holding the last frame. The
                // velocity-load flag is cleared so that setState keeps the current fall speed.
                if (this.y >= this.rangeMax << 8) {
                    this.nextState = 15;
                    setFlag(1140850688);
                    clearFlag(1107296256);
                }
                break;
            case 14:
                if (hasFlag(1207959552)) {
                    removeFromWorld(false);
                }
                break;
            case 15:
                GameEngine.refreshTiles();
                // A non-zero field 15 means the actor survives the landing and goes on to state
                // 16. Otherwise it is removed as soon as it lands or leaves the level.
                if (readField(16399) != 0) {
                    if (onGround) {
                        this.nextState = 16;
                    }
                    break;
                }
                if (isInsideLevel() && !onGround) {
                    break;
                }
                removeFromWorld(false);
                return;
            case 16:
                if (hasFlag(1207959552)) {
                    // Turns into a chaser. The new state is set before reset() because reset
                    // replays this.state. reset takes health from field 14, which is then replaced
                    // by field 16.
                    this.type = 2;
                    faceToward(combatActor);
                    setState(21);
                    reset();
                    this.health = readField(16400);
                    return;
                }
                break;
            default:
                break;
        }
        if (this.nextState != this.state) {
            setState(this.nextState);
        }
        this.x += slowScale(this.velX);
        this.velX += slowScale(this.accelX);
        this.y += slowScale(this.velY);
        this.velY += slowScale(this.accelY);
    }

    private void updateHunter() {
        // Type 3 loop: state 34 idles and picks a shot, 35 walks in, 36–40 shoot, 41 and 45
        // recover, and 42 and 47/48 end in removal or recovery.
        this.timer += frameDelay();
        this.nextState = this.state;
        Actor player = GameEngine.player;
        int playerX = player.x >> 8;
        int playerY = player.y >> 8;
        int selfX = this.x >> 8;
        int selfY = this.y >> 8;
        if (this.health > 0) {
            registerAdjacent();
            if (canSeePlayer()) {
                registerNearby();
            }
        }
        // Sight runs from its own top to the middle of the player's height. A hunter without a
        // spawner goes idle in state 34 whenever that line is blocked.
        if (!GameEngine.lineOfSight(selfX, selfY + this.bounds[1], playerX, playerY + GameEngine.player.bounds[1] / 2) && this.spawner == null) {
            this.nextState = 34;
        } else {
            switch (this.state) {
                case 34:
                    if (this.spawner != null) {
                        // A spawned hunter fires straight (state 36) every 60 units while the
                        // stage is not cleared.
                        if (this.timer >= 60 && !CombatActor.stageCleared) {
                            this.nextState = 36;
                        }
                        break;
                    }
                    // An independent hunter turns to face the player, then picks a shot after 60
                    // units.
                    if (!isAheadOf(player)) {
                        bounceBack();
                    }
                    if (this.timer < 60) {
                        break;
                    }
                    // Within 15 px horizontally it shoots upward (39) if the player's bottom is
                    // above its top, or downward (40) if the player's top is below its origin.
                    // Otherwise it shoots level (36) within 40 px of height, and angled (38 below,
                    // 37 above) beyond that.
                    if (Math.abs(playerX - selfX) < 15) {
                        if (playerY + GameEngine.player.bounds[3] < selfY + this.bounds[1]) {
                            this.nextState = 39;
                            break;
                        }
                        if (playerY + GameEngine.player.bounds[1] > selfY) {
                            this.nextState = 40;
                        }
                        break;
                    }
                    if (Math.abs(playerY - selfY) < 40) {
                        this.nextState = 36;
                        break;
                    }
                    if (playerY > selfY) {
                        this.nextState = 38;
                        break;
                    }
                    this.nextState = 37;
                    break;
                case 35:
                    // The walk-in ends at pixel x 3104 (794624 fixed), left of where the
                    // time-attack spawner places hunters.
                    if (this.x <= 794624) {
                        this.nextState = 34;
                    }
                    break;
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                    // Frame 11 lasts several ticks, but frameTick is 1 only once per visit, so
                    // exactly one arrow is fired each time.
                    if (this.frame == 11 && this.frameTick == 1) {
                        // The arrow's state is the shot state minus 36 (0–4), and it starts at
                        // hit-box offsets 4 and 7 from the hunter.
                        Actor shot = spawn(27, this.state - 36, this.x + (this.bounds[4] << 8), this.y + (this.bounds[7] << 8), facing() == -1);
                        if (shot != null) {
                            shot.setFlag(1140850688);
                            if (this.spawner != null) {
                                // A spawned hunter's arrow hits the spawner instead of the player,
                                // and survives leaving the level bounds.
                                shot.target = this.spawner;
                                shot.keepAlive = true;
                            }
                        }
                        break;
                    }
                    if (hasFlag(1207959552)) {
                        this.nextState = 34;
                    }
                    break;
                case 41:
                    if (hasFlag(1207959552)) {
                        if (this.state == 47) {
                            this.nextState = 48;
                            break;
                        }
                        this.nextState = 34;
                    }
                    break;
                case 42:
                    if (hasFlag(1207959552)) {
                        if (this.spawner != null) {
                            // Zeroing the spawner's timer delays the next hunter by a full 135
                            // units.
                            this.spawner.timer = 0;
                        }
                        removeFromWorld(false);
                    }
                    break;
                case 45:
                    if (hasFlag(1207959552)) {
                        this.nextState = 34;
                        this.invulnerable = false;
                    }
                    break;
                case 47:
                    if (this.frame == 2) {
                        spawn(8, 1, this.x, this.y, facing() == -1);
                    }
                    if (hasFlag(1207959552)) {
                        this.nextState = 48;
                    }
                    break;
                case 48:
                    if (hasFlag(1207959552)) {
                        if (this.health > 0) {
                            this.nextState = 45;
                            this.invulnerable = true;
                            break;
                        }
                        // A dead spawned hunter frees the spawner's hunter slot so a new one can
                        // appear.
                        if (this.spawner != null) {
                            this.spawner.timer = 0;
                            this.spawner.spawnedHunter = null;
                        }
                        removeFromWorld(false);
                    }
                    break;
                default:
                    break;
            }
        }
        if (this.nextState != this.state) {
            setState(this.nextState);
            this.timer = 0;
        }
        GameEngine.refreshTiles();
        // Motion only stops when the actor moves toward a side that has a wall or no floor, so it
        // can still back away from an edge.
        if ((blockedFront || !groundFront) && this.velX * facing() > 0 || (blockedBack || !groundBack) && this.velX * facing() < 0) {
            this.accelX = 0;
            this.velX = 0;
        }
        this.x += slowScale(this.velX);
        this.velX += slowScale(this.accelX);
        this.y += slowScale(this.velY);
        this.velY += slowScale(this.accelY);
    }

    private void updateDialogTrigger() {
        // Fires once while the player overlaps the region: field 17 must be non-zero and the
        // player must not be in subState 12. Frame tick 1 is skipped.
        if (this.frameTick != 1 && overlaps(GameEngine.player) && readField(16401) != 0 && GameEngine.player.subState != 12) {
            // Drops the player up to 80 px onto the floor, turns the player toward the trigger and
            // stops it, then opens scene 14 with dialog fields 14–16.
            GameEngine.player.fall(20480);
            GameEngine.player.faceToward(this);
            GameEngine.player.setSubState(0);
            GameEngine.player.setState(1);
            GameCanvas.setScene(14);
            GameCanvas.dialogLine = readField(16398);
            GameCanvas.dialogLineMax = readField(16399);
            GameCanvas.messageIndex = readField(16400);
            Engine.flushInput();
            // Zeroing field 17 in the slot keeps the dialog from firing again, even after a
            // reload.
            writeField((short) 16401, 0);
            // The multiplication binds before the shift, so the test is against 200 tile heights
            // converted to fixed point. Later stages use different thresholds.
            if (GameCanvas.stage == 2 && this.x > 200 * TileMap.tileHeight << 8) {
                cutsceneReached = true;
            } else if (GameCanvas.stage == 3 && this.y > 48 * TileMap.tileHeight << 8) {
                exitReached = true;
            } else if (GameCanvas.stage == 5 && this.x < 15 * TileMap.tileHeight << 8) {
                exitReached = true;
            }
            if (GameCanvas.stage == 6) {
                bossEnters = true;
            }
        }
    }

    private void updateTrap() {
        // Type 22 cycles through: waiting, arming in 0 → 1, spiking in 2, and a falling block in 3
        // → 4 → 3 → 5.
        this.timer += frameDelay();
        switch (this.state) {
            case 0:
                // Away from the player, setState(0) restarts the animation on every update, so the
                // done flag only appears after the player has left once and then stayed for a full
                // play.
                if (!overlaps(GameEngine.player)) {
                    this.playerLeft = true;
                    setState(0);
                    break;
                }
                if (this.playerLeft && hasFlag(1207959552)) {
                    setState(1);
                }
                break;
            case 1:
                if (hasFlag(1207959552)) {
                    setState(2);
                }
                break;
            case 2:
                if (overlapsOther(GameEngine.player)) {
                    GameEngine.player.takeHit(this, 3);
                    this.timer = 0;
                    // load() reads the state from field 7, so a reloaded trap resumes already
                    // sprung in state 2.
                    writeField((short) 16391, 2);
                }
                break;
            case 3:
                // In state 3, velY 0 means the block is resting and waits for the player. A
                // positive velY means it is falling and damages the player by 10.
                if (this.velY == 0) {
                    if (overlaps(GameEngine.player)) {
                        setState(4);
                        this.timer = 0;
                    }
                    break;
                }
                if (this.velY > 0) {
                    GameEngine.refreshTiles();
                    if (overlapsOther(GameEngine.player)) {
                        GameEngine.player.takeHit(this, 10);
                        this.timer = 0;
                    }
                    if (onGround) {
                        setState(5);
                    }
                }
                break;
            case 4:
                // After 60 units it drops at 12 px per update, gaining 1 px per update.
                if (this.timer > 60) {
                    setState(3);
                    this.velY = 3072;
                    this.accelY = 256;
                }
                break;
            case 5:
                if (overlapsOther(GameEngine.player)) {
                    GameEngine.player.takeHit(this, 10);
                    this.timer = 0;
                }
                if (hasFlag(1207959552)) {
                    removeFromWorld(false);
                }
                break;
            default:
                break;
        }
        this.x += slowScale(this.velX);
        this.velX += slowScale(this.accelX);
        this.y += slowScale(this.velY);
        this.velY += slowScale(this.accelY);
    }

    private void updateAmbush() {
        // Type 29 decides in subState 4, leaps in 5, attacks in 6, reacts to hits in 7, retreats
        // in 8 and dies in 10. subState 1 is dormant until the player is seen or touched.
        this.timer += frameDelay();
        this.nextState = this.state;
        CombatActor combatActor = GameEngine.player;
        int prevSub = this.subState;
        if (this.health > 0) {
            registerAdjacent();
            // During a leap it keeps registering with the player even when it cannot see the
            // player.
            if (canSeePlayer() || this.subState == 5) {
                registerNearby();
            }
        }
        switch (this.subState) {
            case 1:
                if (!canSeePlayer() && !overlapsOther(combatActor)) {
                    break;
                }
                this.subState = 4;
                break;
            case 4:
                GameEngine.refreshTiles();
                if (hasFlag(1207959552) && !isAheadOf(combatActor)) {
                    bounceBack();
                }
                if (canSeePlayer() && combatActor.subState != 15 && combatActor.subState != 12) {
                    // More than 50 px away with floor ahead, it walks (state 1). Between 30 and 50
                    // px it leaps with a 14% chance per update, for values 0–13 of 0–99.
                    if (gapTo(combatActor) > 50 && isAheadOf(combatActor) && groundFront) {
                        this.nextState = 1;
                        break;
                    }
                    if (gapTo(combatActor) > 30 && isAheadOf(combatActor)) {
                        if (Math.abs(GameEngine.random.nextInt() % 100) < 14) {
                            this.subState = 5;
                            this.nextState = 4;
                            this.invulnerable = true;
                        }
                        break;
                    }
                    // After 36 units it always moves to subState 6, but only starts attack state 2
                    // when its top is above the player's origin row or the player is in subState
                    // 16.
                    if (this.timer > 36) {
                        this.subState = 6;
                        if ((this.y >> 8) + this.bounds[1] >= combatActor.y >> 8 && combatActor.subState != 16) {
                            break;
                        }
                        this.nextState = 2;
                    }
                    break;
                }
                this.nextState = 0;
                break;
            case 5:
                if (collidesWithPlayer()) {
                    combatActor.takeHit(this, 10);
                }
                GameEngine.refreshTiles();
                if (this.state == 4 && hasFlag(1207959552)) {
                    this.nextState = 5;
                    setState(5);
                    // The leap covers a sixteenth of the horizontal gap per update. A 160 px gap
                    // (40960) gives velX 2560, which is 10 px per update.
                    this.velX = (combatActor.x - this.x) / 16;
                    setFlag(1140850688);
                    break;
                }
                if (this.state == 5 && onGround) {
                    this.nextState = 6;
                    clearFlag(1140850688);
                    spawn(8, 1, this.x, this.y, facing() == -1);
                    GameEngine.soundId = 4;
                    GameEngine.soundVariant = 2;
                    break;
                }
                if (this.state == 6 && hasFlag(1207959552)) {
                    this.subState = 4;
                    this.nextState = 0;
                    setState(this.nextState);
                    this.invulnerable = false;
                }
                break;
            case 6:
                if (this.frame == 6) {
                    GameEngine.soundId = 4;
                    GameEngine.soundVariant = 3;
                }
                if (collidesWithPlayer()) {
                    combatActor.takeHit(this, 10);
                }
                if (hasFlag(1207959552)) {
                    GameEngine.refreshTiles();
                    // After an attack, it retreats invulnerable with a 70% roll (0–69) when within
                    // 50 px, standing on ground, with free floor behind and no wall behind.
                    if (Math.abs(GameEngine.random.nextInt() % 100) < 70 && gapTo(combatActor) < 50 && this.state == 2 && !blockedBack && groundBack && onGround) {
                        this.subState = 8;
                        this.nextState = 3;
                        this.invulnerable = true;
                        break;
                    }
                    this.subState = 4;
                    this.nextState = 0;
                }
                break;
            case 7:
                if (hasFlag(1207959552)) {
                    GameEngine.refreshTiles();
                    if (this.retaliate) {
                        this.subState = 6;
                        this.nextState = 7;
                        this.retaliate = false;
                        break;
                    }
                    // Without a pending retaliation, a hurt actor retreats on rolls 61–99 (39%)
                    // under the same room checks.
                    if (Math.abs(GameEngine.random.nextInt() % 100) > 60 && gapTo(combatActor) < 50 && !blockedBack && groundBack && onGround) {
                        this.subState = 8;
                        this.nextState = 3;
                        this.invulnerable = true;
                        break;
                    }
                    this.subState = 4;
                    this.nextState = 0;
                }
                break;
            case 8:
                GameEngine.refreshTiles();
                if (blockedBack || !groundBack) {
                    this.velX = 0;
                }
                if (hasFlag(1207959552)) {
                    this.subState = 4;
                    this.nextState = 0;
                    this.invulnerable = false;
                }
                break;
            case 10:
                if (hasFlag(1207959552)) {
                    if (this.state == 9) {
                        this.nextState = 10;
                        break;
                    }
                    // When the death animation ends, the stage is cleared and the actor in field
                    // 15, loaded with merged regions, gets field 15 set to 1.
                    if (this.state == 10) {
                        CombatActor.stageCleared = true;
                        Actor attachSprite = attachSprite(readField(16399), true);
                        if (attachSprite != null) {
                            attachSprite.writeField((short) 16399, 1);
                        } else {
                            System.out.println("Can't load levelClear !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                        }
                        removeFromWorld(false);
                    }
                }
                break;
            default:
                break;
        }
        // Any subState change restarts the timer, so each phase measures its own time.
        if (prevSub != this.subState) {
            this.timer = 0;
        }
        if (this.nextState != this.state) {
            setState(this.nextState);
            // Starting the walk (state 1) leaves a dust effect.
            if (this.state == 1) {
                spawn(8, 2, this.x, this.y, facing() == -1);
            }
        }
        GameEngine.refreshTiles();
        // Only a wall stops it here, not a missing floor.
        if (blockedFront) {
            this.accelX = 0;
            this.velX = 0;
        }
        this.x += slowScale(this.velX);
        this.velX += slowScale(this.accelX);
        this.y += slowScale(this.velY);
        this.velY += slowScale(this.accelY);
    }

    private void updateBoss() {
        // Only runs in scene 6, so the boss is frozen in any other scene.
        if (GameCanvas.sceneId != 6) {
            return;
        }
        this.timer += frameDelay();
        // The streak window counts boss updates, not frameDelay units: 40 updates without a hit
        // clear hitStreak.
        if (hitStreakTimer > 0) {
            hitStreakTimer--;
            if (hitStreakTimer <= 0) {
                hitStreak = 0;
                hitStreakTimer = 0;
            }
        }
        this.nextState = this.state;
        CombatActor combatActor = GameEngine.player;
        int prevSub = this.subState;
        if (this.health > 0) {
            registerAdjacent();
        }
        // Pixel values. Rows 288 and 144 are the fixed values 73728 and 36864 that the jump
        // targets use.
        int selfX = this.x >> 8;
        int selfY = this.y >> 8;
        int playerY = combatActor.y >> 8;
        switch (this.subState) {
            case 3:
                // After a landing (state 4) the pause lasts 60 units; otherwise it lasts 36.
                if (this.state == 4) {
                    if (this.timer > 60) {
                        this.subState = 4;
                    }
                    break;
                }
                if (this.timer > 36) {
                    this.subState = 4;
                }
                break;
            case 4:
                if (hasFlag(1207959552) && !isAheadOf(combatActor)) {
                    bounceBack();
                }
                if (!canSeePlayerBoss()) {
                    this.nextState = 0;
                    // The first time it loses sight, it pauses in subState 3, turning to state 4
                    // if it still faces the player. Later losses choose a move from the player's
                    // subState and height.
                    if (this.prevSubState != 3) {
                        this.subState = 3;
                        if (isAheadOf(combatActor)) {
                            this.nextState = 4;
                        }
                        break;
                    }
                    if (combatActor.subState == 20) {
                        if (playerY > 7 * TileMap.tileHeight) {
                            if (Math.abs(selfY - 288) < 5) {
                                if (selfX > 96) {
                                    this.nextState = 1;
                                    break;
                                }
                                this.subState = 6;
                                this.nextState = 8;
                                break;
                            }
                            if (combatActor.health > 0) {
                                this.subState = 5;
                                this.nextState = 2;
                                setState(2);
                                // Jumps toward pixel (96, 288), covering a seventh of the distance
                                // per update. From x 160 px: (24576 − 40960) / 7 = −2340, about −9
                                // px per update.
                                this.velX = (24576 - this.x) / 7;
                                this.velY = (73728 - this.y) / 7;
                                setFacing(-1);
                                spawn(8, 1, this.x, this.y, facing() == -1);
                            }
                            break;
                        }
                        if (Math.abs(selfY - 288) < 5) {
                            this.subState = 10;
                            this.nextState = 2;
                            setState(2);
                            // Jumps to pixel (160, 144), first turning to face that point if
                            // needed.
                            this.velX = (40960 - this.x) / 7;
                            this.velY = (36864 - this.y) / 7;
                            if ((40960 - this.x) * facing() < 0) {
                                setFacing(-facing());
                            }
                            spawn(8, 1, this.x, this.y, facing() == -1);
                            break;
                        }
                        if (selfX > 112) {
                            this.nextState = 1;
                            break;
                        }
                        this.subState = 6;
                        this.nextState = 8;
                        break;
                    }
                    if (combatActor.subState == 34) {
                        if (Math.abs(selfY - 288) < 5) {
                            this.subState = 10;
                            this.nextState = 2;
                            setState(2);
                            this.velX = (40960 - this.x) / 7;
                            this.velY = (36864 - this.y) / 7;
                            if ((40960 - this.x) * facing() < 0) {
                                setFacing(-facing());
                            }
                            spawn(8, 1, this.x, this.y, facing() == -1);
                            break;
                        }
                        if (!isAheadOf(combatActor)) {
                            bounceBack();
                        }
                        this.subState = 6;
                        this.nextState = 6;
                        break;
                    }
                    if (playerY <= 160) {
                        if (selfY == 288) {
                            this.subState = 10;
                            this.nextState = 2;
                            setState(2);
                            this.velX = (40960 - this.x) / 7;
                            this.velY = (36864 - this.y) / 7;
                            if ((40960 - this.x) * facing() < 0) {
                                setFacing(-facing());
                            }
                            spawn(8, 1, this.x, this.y, facing() == -1);
                        }
                        break;
                    }
                    if (combatActor.subState != 6 && selfY == 144) {
                        this.subState = 9;
                        this.nextState = 2;
                        setState(2);
                        // Targets the middle of the level's x bounds, since (left + right) << 7 is
                        // half their sum in fixed point, capped at 20 tile heights. The landing
                        // row is 288.
                        this.velX = (Math.min(GameEngine.levelBounds[0] + GameEngine.levelBounds[2] << 7, 20 * TileMap.tileHeight << 8) - this.x) / 7;
                        this.velY = (73728 - this.y) / 7;
                        if (((GameEngine.levelBounds[0] + GameEngine.levelBounds[2] << 7) - this.x) * facing() < 0) {
                            setFacing(-facing());
                        }
                        spawn(8, 1, this.x, this.y, facing() == -1);
                    }
                    break;
                }
                if (combatActor.subState != 4 && combatActor.state != 36 && combatActor.subState != 19) {
                    // More than 95 px (24320 fixed) from the player, it walks. Otherwise it
                    // attacks after 36 units, unless the player's subState or state excludes
                    // attacking.
                    if (Math.abs(this.x - combatActor.x) > 24320 && combatActor.subState != 34 && combatActor.subState != 19) {
                        this.nextState = 1;
                        break;
                    }
                    if (this.timer > 36) {
                        this.subState = 6;
                        this.nextState = 5;
                    }
                }
                break;
            case 5:
                // Stays invulnerable while descending until it reaches row 288, then lands in
                // state 3 and is vulnerable again.
                this.invulnerable = true;
                if (selfY >= 288) {
                    this.subState = 12;
                    this.nextState = 3;
                    setState(3);
                    this.invulnerable = false;
                    spawn(8, 1, this.x, this.y, facing() == -1);
                }
                break;
            case 6:
                if (collidesWithPlayer()) {
                    combatActor.takeHit(this, 10);
                }
                if (hasFlag(1207959552)) {
                    bossAttackCount++;
                    // The seventh finished attack made on row 288 sends it up to row 144 and sets
                    // the count to −1, which marks the landing for the long pause.
                    if (bossAttackCount >= 7 && Math.abs(selfY - 288) < 5) {
                        this.subState = 10;
                        this.nextState = 2;
                        setState(2);
                        this.velX = (40960 - this.x) / 7;
                        this.velY = (36864 - this.y) / 7;
                        if ((40960 - this.x) * facing() < 0) {
                            setFacing(-facing());
                        }
                        spawn(8, 1, this.x, this.y, facing() == -1);
                        bossAttackCount = -1;
                        break;
                    }
                    this.subState = 4;
                    this.nextState = 0;
                }
                break;
            case 7:
                copyBounds(1, tmpBoxA);
                // Scans terrain itself along its facing and stops horizontal motion when there is
                // no floor behind.
                scanTerrain(tmpBoxA, facing());
                if (!groundBack) {
                    this.velX = 0;
                }
                if (hasFlag(1207959552)) {
                    if (this.retaliate) {
                        this.subState = 6;
                        // A retaliation picks state 9 or state 7, each about half the time.
                        if (Math.abs(GameEngine.random.nextInt()) % 100 > 50) {
                            this.nextState = 9;
                        } else {
                            this.nextState = 7;
                        }
                        this.retaliate = false;
                        break;
                    }
                    this.subState = 4;
                    this.nextState = 0;
                }
                break;
            case 8:
                if (hasFlag(1207959552)) {
                    // The death sequence runs state 11 → 12. After 12, the actor in field 15 is
                    // loaded without merging and gets field 15 set to 1, then the boss is removed.
                    if (this.state == 11 && this.health <= 0) {
                        this.nextState = 12;
                        break;
                    }
                    if (this.state == 12) {
                        Actor clearMarker = attachSprite(readField(16399), false);
                        if (clearMarker != null) {
                            clearMarker.writeField((short) 16399, 1);
                        }
                        removeFromWorld(false);
                    }
                }
                break;
            case 9:
                this.invulnerable = true;
                if (selfY >= 288) {
                    this.subState = 12;
                    this.nextState = 3;
                    setState(3);
                    this.invulnerable = false;
                    spawn(8, 1, this.x, this.y, facing() == -1);
                }
                break;
            case 10:
                this.invulnerable = true;
                if (selfY <= 144) {
                    // On reaching row 144, a −1 count resets to 0 and starts the 210-unit stand in
                    // subState 11. Otherwise the boss lands normally in subState 12.
                    if (bossAttackCount == -1) {
                        bossAttackCount = 0;
                        this.subState = 11;
                        this.nextState = 4;
                        setState(4);
                        clearFlag(1140850688);
                    } else {
                        this.subState = 12;
                        this.nextState = 3;
                        setState(3);
                    }
                    this.invulnerable = false;
                    spawn(8, 1, this.x, this.y, facing() == -1);
                }
                break;
            case 11:
                if (this.timer > 210) {
                    this.nextState = 0;
                    this.subState = 4;
                }
                break;
            case 12:
                if (hasFlag(1207959552)) {
                    this.nextState = 0;
                    this.subState = 4;
                }
                break;
            case 13:
                // The entrance is an arc: 8 px left and 3 px up per update, with gravity of 2.
                if (bossEnters) {
                    this.subState = 14;
                    this.nextState = 2;
                    this.velX = -2048;
                    this.velY = -768;
                    this.accelY = 512;
                    clearFlag(1107296256);
                }
                break;
            case 14:
                this.invulnerable = true;
                // The entrance ends at row 288: y snaps there, the velocity-load flag comes back,
                // and CombatActor.inSpecialMode turns on.
                if (this.y >= 73728) {
                    this.subState = 12;
                    this.nextState = 3;
                    setFlag(1107296256);
                    setState(3);
                    this.y = 73728;
                    this.invulnerable = false;
                    spawn(8, 1, this.x, this.y, facing() == -1);
                    CombatActor.inSpecialMode = true;
                }
                break;
            default:
                break;
        }
        if (prevSub != this.subState) {
            this.prevSubState = prevSub;
            this.timer = 0;
        }
        if (this.nextState != this.state) {
            setState(this.nextState);
        }
        // In special mode, a body box lying wholly right of pixel 369 is pulled back to x 369 and
        // stopped.
        if (CombatActor.inSpecialMode) {
            copyBounds(1, tmpBoxA);
            if (Math.min(tmpBoxA[0], tmpBoxA[2]) > 369) {
                this.x = 369 << 8;
                this.velX = 0;
            }
        }
        this.x += slowScale(this.velX);
        this.velX += slowScale(this.accelX);
        this.y += slowScale(this.velY);
        this.velY += slowScale(this.accelY);
    }

    private void updateTimeAttack() {
        // Runs only in scene 6 until the stage is cleared. The timer and spawnTimer drive the
        // hunter and brawler spawns.
        if (GameCanvas.sceneId != 6) {
            return;
        }
        if (CombatActor.stageCleared) {
            return;
        }
        this.timer += frameDelay();
        this.spawnTimer += frameDelay();
        switch (this.state) {
            case 0: {
                Actor marker = attachSprite(readField(16399), false);
                // State 0 waits until the actor named in field 15 has field 17 at 0.
                // updateDialogTrigger zeroes that field after showing its dialog, and then the
                // clock starts.
                if (marker != null && marker.readField(16401) == 0) {
                    setState(1);
                    CombatActor.inSpecialMode = true;
                    timeAttackStart = System.currentTimeMillis();
                    return;
                }
                break;
            }
            case 1: {
                // Surviving past the limit with health left clears the stage and sets field 15 to
                // 1 on the actor named in field 16.
                if (System.currentTimeMillis() - timeAttackStart > timeAttackLimit && this.health > 0) {
                    setState(0);
                    this.invulnerable = true;
                    CombatActor.stageCleared = true;
                    Actor attachSprite = attachSprite(readField(16400), false);
                    if (attachSprite != null) {
                        attachSprite.writeField((short) 16399, 1);
                    }
                }
                Actor brawler;
                // If no brawler is alive, one with 30 health appears at pixel (2816, 272) once
                // spawnTimer passes 165 units.
                if (this.spawnedBrawler == null && this.spawnTimer > 165 && (brawler = spawn(1, 2, 2816 << 8, 69632, false)) != null) {
                    brawler.health = 30;
                    this.spawnTimer = 0;
                    this.spawnedBrawler = brawler;
                    brawler.spawner = this;
                }
                if (this.spawnedHunter == null && this.timer > 135) {
                    // A hunter with 1 health appears at pixel (3200, 144), facing left in walk
                    // state 35, once timer passes 135 units. Its arrows target this actor.
                    Actor hunter = spawn(3, 35, 3200 << 8, 36864, true);
                    if (hunter != null) {
                        hunter.health = 1;
                        this.timer = 0;
                        this.spawnedHunter = hunter;
                        hunter.spawner = this;
                    }
                    return;
                }
                break;
            }
            case 2:
                // takeHit puts this actor in state 2. When that animation ends, zero health
                // removes it and kills the player; otherwise the round resumes.
                if (hasFlag(1207959552)) {
                    if (this.health <= 0) {
                        removeFromWorld(false);
                        GameEngine.player.setSubState(12);
                        GameEngine.player.setState(29);
                        GameEngine.player.health = 0;
                        GameCanvas.showLoseMessage = true;
                        return;
                    }
                    setState(1);
                }
                break;
            default:
                break;
        }
    }

    private void updateBrawl() {
        // Type 1 wakes in subState 1, taunts in 3, decides in 4, recovers in 5, attacks in 6,
        // reacts to hits in 7 and dies in 10.
        this.timer += frameDelay();
        this.nextState = this.state;
        CombatActor combatActor = GameEngine.player;
        int prevSub = this.subState;
        if (this.health > 0) {
            registerAdjacent();
            if (canSeePlayer()) {
                registerNearby();
            }
        }
        // The overlap is computed once, before the switch, because later calls overwrite the
        // scratch boxes.
        boolean overlapsOther = overlapsOther(combatActor);
        switch (this.subState) {
            case 1:
                // A brawler without a spawner settles into state 0 while it is dormant; spawned
                // ones keep their state.
                if (!canSeePlayer() && !overlapsOther) {
                    if (this.spawner == null) {
                        this.nextState = 0;
                    }
                    break;
                }
                this.subState = 3;
                break;
            case 3:
                // timer == 9 is reached exactly at either speed (3, 6, 9 or 1 … 9). The effect
                // appears 15 px above the body's top edge.
                if (this.timer == 9) {
                    spawn(8, 7, this.x, this.y + (this.bounds[1] - 15 << 8), false);
                }
                if (this.timer >= 18) {
                    this.subState = 4;
                    this.nextState = 0;
                }
                if (!isAheadOf(GameEngine.player)) {
                    bounceBack();
                }
                break;
            case 4:
                GameEngine.refreshTiles();
                if (!canSeePlayer()) {
                    this.subState = 1;
                    break;
                }
                // More than 35 px away with floor ahead, it walks (state 2). Otherwise it waits
                // until timer passes 36, unless attackReady lets it act at once.
                if (gapTo(combatActor) > 35 && groundFront) {
                    this.nextState = 2;
                    break;
                }
                if (this.timer <= 36 && !this.attackReady) {
                    this.nextState = 0;
                    break;
                }
                this.subState = 6;
                // As with type 29, the attack animation only starts when its top is above the
                // player's origin row or the player is in subState 16.
                if ((this.y >> 8) + this.bounds[1] >= combatActor.y >> 8 && combatActor.subState != 16) {
                    break;
                }
                this.nextState = 3;
                this.attackReady = false;
                break;
            case 5:
                // The knockdown runs state 11 → 9 invulnerable, then returns to deciding with
                // attackReady set.
                if (hasFlag(1207959552)) {
                    if (this.state == 11) {
                        this.nextState = 9;
                        this.invulnerable = true;
                        break;
                    }
                    if (this.state == 9) {
                        this.subState = 4;
                        this.nextState = 0;
                        this.attackReady = true;
                        this.invulnerable = false;
                    }
                }
                break;
            case 6:
                // A finished attack returns to subState 4 and state 0. While the attack plays,
                // touching the player deals 15.
                if (hasFlag(1207959552)) {
                    this.nextState = 3;
                    this.subState = 4;
                    this.nextState = 0;
                    break;
                }
                if (collidesWithPlayer()) {
                    combatActor.takeHit(this, 15);
                }
                break;
            case 7:
                if (this.state == 10 && this.frame == 2) {
                    spawn(8, 1, this.x, this.y, facing() == -1);
                }
                if (hasFlag(1207959552)) {
                    // In subState 7, state 5 ends in death, and state 10 (a finishing blow) leads
                    // into the state 11 knockdown.
                    if (this.state == 5) {
                        this.subState = 10;
                        this.health = 0;
                        break;
                    }
                    if (this.state == 10) {
                        this.subState = 5;
                        this.nextState = 11;
                        break;
                    }
                    this.subState = 4;
                    this.nextState = 0;
                }
                break;
            case 10:
                if (hasFlag(1207959552)) {
                    if (this.state == 10) {
                        this.nextState = 11;
                        break;
                    }
                    // On death, the spawner's brawler slot and spawn timer are cleared, so the
                    // next brawler comes after a full 165 units.
                    if (this.spawner != null) {
                        this.spawner.spawnTimer = 0;
                        this.spawner.spawnedBrawler = null;
                    }
                    removeFromWorld(false);
                }
                break;
            default:
                break;
        }
        if (prevSub != this.subState) {
            this.timer = 0;
        }
        if (this.nextState != this.state) {
            setState(this.nextState);
        }
        GameEngine.refreshTiles();
        if ((blockedFront || !groundFront) && this.velX * facing() > 0 || (blockedBack || !groundBack) && this.velX * facing() < 0) {
            this.accelX = 0;
            this.velX = 0;
        }
        this.x += slowScale(this.velX);
        this.velX += slowScale(this.accelX);
        this.y += slowScale(this.velY);
        this.velY += slowScale(this.accelY);
    }

    private int offsetFrom(short ownIndex, Actor actor, short otherIndex) {
        // Returns the x at which this actor's ownIndex edge meets the other actor's otherIndex
        // edge. With actor.x 100 px, actor.bounds[9] = −10 and this.bounds[8] = 12, the result is
        // 78 px, and 78 + 12 = 100 − 10 = 90.
        return actor.x + (actor.bounds[otherIndex] - this.bounds[ownIndex] << 8);
    }

    public final int gapBehind(Actor actor) {
        // Aligns this actor's front edge with the other's back edge when both face the same way,
        // or with its front edge when they face each other.
        return offsetFrom((short) 8, actor, facing() == actor.facing() ? (short) 9 : (short) 8);
    }

    public final int distanceTo(Actor actor) {
        // Picks the other's front edge (8) when the two face opposite ways and its back edge (9)
        // when they face the same way.
        return offsetFrom((short) 8, actor, facing() != actor.facing() ? (short) 8 : (short) 9);
    }

    /**
     * Pixel gap between the facing sides of the two body boxes; it is negative when they overlap.
     * With this at 100 px and right edge +10, and the other at 150 px and left edge −8, the gap is
     * 142 − 110 = 32.
     */
    public int gapTo(Actor actor) {
        int gap;
        if (this.x < actor.x) {
            gap = (actor.x >> 8) + actor.bounds[0] - ((this.x >> 8) + this.bounds[2]);
        } else {
            gap = (this.x >> 8) + this.bounds[0] - ((actor.x >> 8) + actor.bounds[2]);
        }
        return gap;
    }

    private void updateTrigger() {
        if (this.slot < 0) {
            return;
        }
        // In state 22, touching the region with field 15 set ends the stage: scene 16 after the
        // last stage, scene 10 otherwise.
        if (this.state == 22) {
            if (readField(16399) != 0 && overlaps(GameEngine.player)) {
                if (GameCanvas.stage == GameCanvas.stageCount - 1) {
                    GameCanvas.setScene(16);
                    return;
                }
                GameCanvas.setScene(10);
            }
            return;
        }
        // Each completed animation counts in timer, restarts the same state and releases flags
        // 0x80 and 0x8, making the trigger ready again.
        if (hasFlag(1207959552)) {
            this.timer++;
            setState(this.state);
            clearFlag(-2147483520);
            clearFlag(-2147483640);
        }
        if (!hasFlag(-2147483640) && overlaps(GameEngine.player)) {
            // State 19 stores the player's position, persistable flags and type in the player's
            // slot, then removes itself and resets the slots. Other states only latch flag 0x8
            // until the animation ends.
            if (this.state == 19) {
                GameEngine.player.writeField((short) 16392, this.x >> 8);
                GameEngine.player.writeField((short) 16393, this.y >> 8);
                GameEngine.player.writeField((short) 16386, GameEngine.player.flags & 0x30000fff);
                GameEngine.player.writeField((short) 16384, GameEngine.player.type);
                removeFromWorld(false);
                GameEngine.resetSlots();
            } else {
                setFlag(-2147483640);
            }
            this.timer = 0;
            setState(this.state);
            // Flag 0x80 keeps the triggered actor active while its animation plays.
            setFlag(-2147483520);
        }
    }

    public void setSubState(int subState) {
        // Every subState change also restarts the timer.
        this.prevSubState = this.subState;
        this.subState = subState;
        this.timer = 0;
    }

    private boolean canSeePlayer() {
        Actor actor = GameEngine.player;
        int selfX = this.x >> 8;
        int selfY = this.y >> 8;
        int playerX = actor.x >> 8;
        int playerY = actor.y >> 8;
        // Type 2 cannot see a player in state 11.
        if (actor.state == 11 && this.type == 2) {
            return false;
        }
        // The player must be ahead or at the same x, within two tile heights vertically and 240 px
        // horizontally. The sight line must reach either the player's bottom or top from this
        // actor's top.
        if ((playerX - selfX) * facing() >= 0 && Math.abs(playerY - selfY) < TileMap.tileHeight * 2) {
            if (Math.abs(playerX - selfX) > 240) {
                return false;
            }
            if (!GameEngine.lineOfSight(selfX, selfY + this.bounds[1], playerX, playerY + actor.bounds[3]) && !GameEngine.lineOfSight(selfX, selfY + this.bounds[1], playerX, playerY + actor.bounds[1])) {
                return false;
            }
            return true;
        }
        return false;
    }

    private boolean canSeePlayerBoss() {
        Actor actor = GameEngine.player;
        int selfX = this.x >> 8;
        int playerX = actor.x >> 8;
        // Behind the boss, the player is never seen. There is no tile line-of-sight test.
        if ((playerX - selfX) * facing() < 0) {
            return false;
        }
        copyBounds(1, tmpBoxA);
        // Trims 10 px off the top and 15 px off the bottom of the boss's box before the vertical
        // overlap test.
        tmpBoxA[1] += 10;
        tmpBoxA[3] -= 15;
        actor.copyBounds(1, tmpBoxB);
        if (tmpBoxA[1] <= tmpBoxB[3] && tmpBoxA[3] >= tmpBoxB[1]) {
            if (Math.abs(playerX - selfX) > 240) {
                return false;
            }
            return true;
        }
        return false;
    }

    private boolean collidesWithPlayer() {
        // Uses this actor's hit box (kind 2) against the player's body box.
        copyBounds(2, tmpBoxA);
        GameEngine.player.copyBounds(1, tmpBoxB);
        return GameEngine.boundsOverlap(tmpBoxA, tmpBoxB);
    }

    // remembers the closest enemy on each side of the player
    private void registerAdjacent() {
        CombatActor combatActor = GameEngine.player;
        // Compares body centres: (left + right) << 7 is half their sum in fixed point. With bounds
        // −10 and 14, the centre sits 512 fixed units (2 px) right of x.
        boolean onLeft = this.x + (this.bounds[2] + this.bounds[0] << 7) < combatActor.x + (combatActor.bounds[2] + combatActor.bounds[0] << 7);
        Actor current;
        if (onLeft) {
            current = combatActor.leftNeighbor;
        } else {
            current = combatActor.rightNeighbor;
        }
        // A current neighbour that is at least as close keeps its place, so ties go to whichever
        // actor registered first.
        if (current != null && GameEngine.distance(combatActor.x - current.x, combatActor.y - current.y) <= GameEngine.distance(combatActor.x - this.x, combatActor.y - this.y)) {
            return;
        }
        if (onLeft) {
            combatActor.leftNeighbor = this;
            return;
        }
        combatActor.rightNeighbor = this;
    }

    // like registerAdjacent, but only for enemies inside the level bounds
    private void registerNearby() {
        int selfX = this.x >> 8;
        int selfY = this.y >> 8;
        // Only actors whose pixel origin lies inside GameEngine.levelBounds take part. Sides are
        // chosen by origin x, not by body centre.
        if (selfX >= GameEngine.levelBounds[0] && selfX <= GameEngine.levelBounds[2] && selfY >= GameEngine.levelBounds[1] && selfY <= GameEngine.levelBounds[3]) {
            CombatActor combatActor = GameEngine.player;
            Actor current;
            if (this.x < GameEngine.player.x) {
                current = combatActor.visibleLeft;
            } else {
                current = combatActor.visibleRight;
            }
            if (current != null && GameEngine.distance(combatActor.x - current.x, combatActor.y - current.y) <= GameEngine.distance(combatActor.x - this.x, combatActor.y - this.y)) {
                return;
            }
            if (this.x < GameEngine.player.x) {
                combatActor.visibleLeft = this;
                return;
            }
            combatActor.visibleRight = this;
        }
    }

    public final void fall(int delta) {
        // countFreeTiles reads GameEngine.movingActor, so the actor is registered before the
        // collision move. advance does not register it.
        GameEngine.setMovingActor(this);
        moveWithCollision(0, delta);
    }

    public final void draw(Graphics g) {
        if (this.animIndex < 0) {
            return;
        }
        Animation anim = GameCanvas.animations[this.animIndex];
        switch (this.type) {
            case 0:
                // Type 0 draws the aim meter while the player is in state 38 and the catapult it
                // last touched is not charged: a blue frame and fill above screen centre, and a
                // red line between hit-box points.
                if (GameEngine.player.state == 38 && !GameEngine.player.catapult.charged) {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(255);
                    g.drawRect(120, 160 - CombatActor.maxAimCharge, 10, CombatActor.maxAimCharge);
                    g.fillRect(120, 160 - GameEngine.player.aimCharge, 10, GameEngine.player.aimCharge);
                    g.setColor(16711680);
                    g.drawLine((this.x >> 8) + this.bounds[4] - GameEngine.cameraX, (this.y >> 8) + this.bounds[5] - GameEngine.cameraY,
                            (GameEngine.player.catapult.x >> 8) + GameEngine.player.catapult.bounds[4] - GameEngine.cameraX, (GameEngine.player.catapult.y >> 8) + GameEngine.player.catapult.bounds[5] - GameEngine.cameraY);
                    g.drawLine((this.x >> 8) + this.bounds[4] - GameEngine.cameraX, (this.y >> 8) + this.bounds[5] - GameEngine.cameraY + 1,
                            (GameEngine.player.catapult.x >> 8) + GameEngine.player.catapult.bounds[4] - GameEngine.cameraX, (GameEngine.player.catapult.y >> 8) + GameEngine.player.catapult.bounds[5] - GameEngine.cameraY + 1);
                    g.drawLine((this.x >> 8) + this.bounds[4] - GameEngine.cameraX, (this.y >> 8) + this.bounds[5] - GameEngine.cameraY + 1,
                            (GameEngine.player.catapult.x >> 8) + GameEngine.player.catapult.bounds[4] - GameEngine.cameraX, (GameEngine.player.catapult.y >> 8) + GameEngine.player.catapult.bounds[5] - GameEngine.cameraY + 1);
                }
                // The reference is cleared on every draw; updateCatapult sets it again on each
                // update while the player overlaps a catapult.
                GameEngine.player.catapult = null;
                g.setClip(0, 0, TileMap.bufferWidth, TileMap.bufferHeight);
                if (this.health > 0 && GameCanvas.sceneId == 6) {
                    g.setColor(16711680);
                    if (bonusStartTime > 0L) {
                        // remaining is ten minutes minus the elapsed time, drawn at the top-right
                        // (anchor TOP | RIGHT = 24). Seconds are not padded, so 65000 ms shows as
                        // 1:5.
                        long remaining = 600000L - (System.currentTimeMillis() - bonusStartTime);
                        g.drawString(new StringBuffer().append(remaining / 60000L).append(":").append(remaining % 60000L / 1000L)
                                .toString(), 240, 0, 24);
                    }
                    if (GameEngine.player.invulnerable) {
                        // While the player is invulnerable, resetTimer counts down once per draw.
                        // Draws are skipped on even values, so the player blinks, and
                        // invulnerability ends at 0.
                        CombatActor.resetTimer--;
                        if (CombatActor.resetTimer <= 0) {
                            GameEngine.player.invulnerable = false;
                            CombatActor.resetTimer = 0;
                        }
                        if (CombatActor.resetTimer % 2 == 0) {
                            return;
                        }
                    }
                }
                break;
            case 31: {
                g.setClip(0, 0, 240, 320);
                if (this.state != 1 && this.state != 2) {
                    break;
                }
                g.setColor(16711680);
                g.drawRect((this.x >> 8) - 20 - GameEngine.cameraX, (this.y >> 8) + 15 - GameEngine.cameraY, 40, 6);
                // The bar fills health / 5 × 2 px with integer steps: 100 health fills all 40 px,
                // and 12 fills 4.
                g.fillRect((this.x >> 8) - 20 - GameEngine.cameraX, (this.y >> 8) + 15 - GameEngine.cameraY, this.health / 5 * 2, 6);
                long remaining = timeAttackLimit - (System.currentTimeMillis() - timeAttackStart);
                g.drawString(new StringBuffer().append(remaining / 60000L).append(":").append(remaining % 60000L / 1000L)
                        .toString(), 240, 0, 24);
                break;
            }
            default:
                break;
        }
        try {
            // A failing animation draw is printed, and that frame is skipped.
            anim.draw(g, this.state, this.frame, (this.x >> 8) - GameEngine.cameraX, (this.y >> 8) - GameEngine.cameraY, hasFlag(-2147483647));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a slot-less actor from the free pool, or returns null when none is left. faceLeft
     * sets the mirroring; state −1 keeps whatever state the pooled actor had.
     */
    public static Actor spawn(int type, int state, int x, int y, boolean faceLeft) {
        Actor actor = GameEngine.allocate(-1, true);
        if (actor == null) {
            return null;
        }
        actor.x = x;
        actor.y = y;
        actor.type = type;
        if (state != -1) {
            actor.state = state;
        }
        // A negative type gets no animation.
        actor.animIndex = type < 0 ? -1 : GameCanvas.typeAnimations[actor.type];
        actor.reset();
        actor.setFacing(faceLeft ? -1 : 1);
        // loadFrame mirrors bounds by the facing flag, which setFacing changes after reset(), so
        // the state is applied again to reload the mirrored frame and velocities.
        if (state != -1) {
            actor.setState(state);
        }
        // Flag 0x8 is also what load() gives slot-less actors, and findPartner requires it.
        actor.setFlag(-2147483640);
        return actor;
    }

    public final void updateAnimation() {
        if (this.animIndex >= 0 && this.state >= 0) {
            Animation anim = GameCanvas.animations[this.animIndex];
            this.frameTick++;
            short sequence = anim.sequenceStart[this.state];
            // Each frame has two entries in frameTimes. The frame's duration in updates is bits
            // 10–14 of the first, 0–31, tripled at half speed.
            int ticks = anim.frameTimes[sequence + (this.frame << 1)] >> 10 & 0x1f;
            if (this.frameTick < (GameEngine.halfSpeed ? ticks * 3 : ticks)) {
                return;
            }
            this.frameTick = 0;
            this.frame++;
            if (this.frame < anim.frameCounts[this.state]) {
                loadFrame();
                return;
            }
            // After the last frame the done flag is set. With the hold flag (0x04000000) the actor
            // stays on the last frame; otherwise the sequence loops to frame 0.
            setFlag(1207959552);
            if (hasFlag(1140850688)) {
                this.frame--;
                return;
            }
            this.frame = 0;
            loadFrame();
        }
    }

    public final void loadFrame() {
        // Reads body (kind 1) and hit (kind 2) boxes for the current state and frame, then fills
        // bounds. Vertical entries are copied as they are.
        short[] box = null;
        short[] hitBox = null;
        try {
            Animation anim = GameCanvas.animations[this.animIndex];
            box = anim.boundsFor(1, this.state, this.frame);
            hitBox = anim.boundsFor(2, this.state, this.frame);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setBound(1, box[1]);
        setBound(3, box[3]);
        setBound(5, hitBox[1]);
        setBound(7, hitBox[3]);
        if (hasFlag(-2147483647)) {
            // Facing left mirrors around x: a body box from −4 to 10 becomes −10 to 4. Entries 8
            // and 9 take the new left and right, so 8 is always the front edge.
            setBound(0, -box[2]);
            setBound(2, -box[0]);
            setBound(4, -hitBox[2]);
            setBound(6, -hitBox[0]);
            setBound(8, -box[2]);
            setBound(9, -box[0]);
            return;
        }
        setBound(0, box[0]);
        setBound(2, box[2]);
        setBound(4, hitBox[0]);
        setBound(6, hitBox[2]);
        setBound(8, box[2]);
        setBound(9, box[0]);
    }

    /**
     * Returns the closest actor of actorType, or in any category in the categories bitmask, or
     * null. The pixel distance must be under maxDistance; 0 or less means no limit.
     */
    public final Actor findNearestSprite(int actorType, int categories, int maxDistance, int dirX, int dirY) {
        Actor actor = null;
        int dist = maxDistance > 0 ? maxDistance : Integer.MAX_VALUE;
        int minDx = 0;
        int maxDx = 0;
        int minDy = 0;
        int maxDy = 0;
        // A positive dirX keeps only actors strictly to the right, a negative one strictly to the
        // left, and 0 accepts both. dirY works the same vertically.
        if (dirX >= 0) {
            maxDx = Integer.MAX_VALUE;
        }
        if (dirX <= 0) {
            minDx = Integer.MIN_VALUE;
        }
        if (dirY >= 0) {
            maxDy = Integer.MAX_VALUE;
        }
        if (dirY <= 0) {
            minDy = Integer.MIN_VALUE;
        }
        for (int index = GameEngine.listHead; index >= 0; index = GameEngine.nextIndex[index]) {
            Actor other = GameEngine.actors[index];
            try {
                if ((other.type == actorType || (categories & GameCanvas.typeCategories[other.type]) != 0) && other.listIndex != this.listIndex) {
                    int dx = other.x - this.x;
                    int dy = other.y - this.y;
                    int distance;
                    // Distance is measured in pixels via GameEngine.distance. A candidate must be
                    // strictly nearer to replace the current one, so ties keep the earlier actor
                    // in the list.
                    if (dx > minDx && dx < maxDx && dy > minDy && dy < maxDy && (distance = GameEngine.distance(dx >> 8, dy >> 8)) < dist) {
                        actor = other;
                        dist = distance;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return actor;
    }

    public final void copyBounds(int kind, short[] buffer) {
        // Kind 1 copies the body box and any other kind the hit box. The offsets go to
        // GameEngine.clampBounds together with the pixel position.
        int start = kind == 1 ? 0 : 4;
        System.arraycopy(this.bounds, start, buffer, 0, 4);
        GameEngine.clampBounds(buffer, this.x >> 8, this.y >> 8);
    }

    private boolean overlaps(Actor other) {
        // Tests the other actor's body against this actor's stored slot region, not its animation
        // box.
        other.copyBounds(1, tmpBoxA);
        GameEngine.boundsOf(this.slot, tmpBoxB);
        return GameEngine.boundsOverlap(tmpBoxA, tmpBoxB);
    }

    private boolean isInsideLevel() {
        copyBounds(1, tmpBoxA);
        // True while any part of the body box overlaps GameEngine.levelBounds.
        return GameEngine.boundsOverlap(tmpBoxA, GameEngine.levelBounds);
    }

    private void setBound(int index, int value) {
        this.bounds[index] = (short) value;
    }

    /**
     * Measures how far entityB, the box after a move, must be pushed back so that it does not
     * enter solid tiles it was not already in. entityA, the box before the move, sets the tiles
     * already occupied. The result is left in correctX and correctY.
     */
    public static void resolveTileBounds(short[] entityA, short[] entityB, boolean isComposite) {
        if (entityB == null) {
            return;
        }
        // Without a start box, a single point is built in moveFrom. It is the box centre when both
        // top corners are equally solid; otherwise it is the top corner on the open side.
        if (entityA == null) {
            entityA = moveFrom;
            boolean leftSolid = TileMap.getTileAttribute(entityB[0] / TileMap.tileWidth, entityB[1] / TileMap.tileHeight) >= 10;
            if (leftSolid == (TileMap.getTileAttribute(entityB[2] / TileMap.tileWidth, entityB[1] / TileMap.tileHeight) >= 10)) {
                entityA[0] = entityA[2] = (short) ((entityB[0] + entityB[2]) / 2);
                entityA[1] = entityA[3] = (short) ((entityB[1] + entityB[3]) / 2);
            } else if (leftSolid) {
                entityA[0] = entityA[2] = entityB[2];
                entityA[1] = entityA[3] = entityB[1];
            } else {
                entityA[0] = entityA[2] = entityB[0];
                entityA[1] = entityA[3] = entityB[1];
            }
        }
        correctX = 0;
        correctY = 0;
        // Keeps the box inside the map's horizontal extent before any tile scan.
        if (entityB[0] < 1) {
            correctX += 1 - entityB[0];
            entityB[0] = 0;
            entityB[2] += correctX;
        } else if (entityB[2] >= TileMap.mapPixelWidth - 1) {
            correctX += TileMap.mapPixelWidth - 2 - entityB[2];
            entityB[2] = (short) (TileMap.mapPixelWidth - 2);
            entityB[0] += correctX;
        }
        boolean topInside = true;
        boolean bottomInside = true;
        int entityLeftCol = entityA[0] / TileMap.tileWidth;
        int entityRightCol = entityA[2] / TileMap.tileWidth;
        int entityTopRow = entityA[1] / TileMap.tileHeight;
        int entityBottomRow = entityA[3] / TileMap.tileHeight;
        // If the start box reaches above or below the map, the scan in that direction is skipped.
        if (entityTopRow < 0) {
            topInside = false;
            entityTopRow = 0;
        }
        if (entityBottomRow >= TileMap.mapRows) {
            bottomInside = false;
            entityBottomRow = TileMap.mapRows - 1;
        }
        if (entityTopRow > entityBottomRow) {
            return;
        }
        int boxLeft = entityB[0] / TileMap.tileWidth;
        int boxRight = entityB[2] / TileMap.tileWidth;
        int boxTop = entityB[1] / TileMap.tileHeight;
        int boxBottom = entityB[3] / TileMap.tileHeight;
        if (boxTop < 0) {
            boxTop = 0;
        }
        if (boxBottom >= TileMap.mapRows) {
            boxBottom = TileMap.mapRows - 1;
        }
        // For each edge of the target that extends past the start box's tiles, countFreeTiles
        // walks outward one tile line at a time. Any shortfall becomes a correction that pulls the
        // edge back.
        if (boxLeft < entityLeftCol) {
            scanStep = -1;
            scanStride = TileMap.mapCols;
            scanLength = entityLeftCol - boxLeft;
            scanWidth = entityBottomRow - entityTopRow + 1;
            scanStart = entityTopRow * TileMap.mapCols + entityLeftCol;
            int freeCount;
            if ((freeCount = countFreeTiles()) < scanLength) {
                int tileLeftX = (entityLeftCol - freeCount) * TileMap.tileWidth;
                correctX += tileLeftX - entityB[0];
                // In a composite move, the horizontal span used by the vertical scans follows the
                // corrected position.
                if (isComposite) {
                    boxRight += scanLength - freeCount;
                    boxLeft = entityLeftCol - freeCount;
                }
            }
        }
        if (boxRight > entityRightCol) {
            scanStep = 1;
            scanStride = TileMap.mapCols;
            scanLength = boxRight - entityRightCol;
            scanWidth = entityBottomRow - entityTopRow + 1;
            scanStart = entityTopRow * TileMap.mapCols + entityRightCol;
            int freeCount;
            if ((freeCount = countFreeTiles()) < scanLength) {
                int tileRightX = (entityLeftCol + freeCount) * TileMap.tileWidth + TileMap.tileWidth - 1;
                correctX += tileRightX - entityB[2];
                if (isComposite) {
                    boxLeft -= scanLength - freeCount;
                    boxRight = entityRightCol + freeCount;
                }
            }
        }
        if (boxTop < entityTopRow && topInside) {
            scanStep = -TileMap.mapCols;
            scanStride = 1;
            scanLength = entityTopRow - boxTop;
            scanWidth = boxRight - boxLeft + 1;
            scanStart = entityTopRow * TileMap.mapCols + boxLeft;
            int freeCount;
            if ((freeCount = countFreeTiles()) < scanLength) {
                int tileTopY = (entityTopRow - freeCount) * TileMap.tileHeight;
                correctY += tileTopY - entityB[1];
            }
        }
        // Example with 16 px tiles: the start bottom row is 5 and the target bottom is pixel 100,
        // in row 6. If row 6 is solid, the free count is 0, the bottom limit is 5 × 16 + 15 = 95,
        // and correctY = −5, which becomes −1280 fixed.
        if (boxBottom > entityBottomRow && bottomInside) {
            scanStep = TileMap.mapCols;
            scanStride = 1;
            scanLength = boxBottom - entityBottomRow;
            scanWidth = boxRight - boxLeft + 1;
            scanStart = entityBottomRow * TileMap.mapCols + boxLeft;
            int freeCount;
            if ((freeCount = countFreeTiles()) < scanLength) {
                int tileBottomY = (entityBottomRow + freeCount) * TileMap.tileHeight + TileMap.tileHeight - 1;
                correctY += tileBottomY - entityB[3];
            }
        }
        // The corrections are converted to fixed point for moveWithCollision.
        correctX <<= 8;
        correctY <<= 8;
    }

    // counts how many tile lines along scanStep can be entered before hitting a solid tile
    private static int countFreeTiles() {
        int scanPos = scanStart;
        int freeTileCount = 0;
        // Each outer step moves one line further by scanStep, then checks scanWidth cells along
        // scanStride. Only a line with no blocking cell counts.
        while (freeTileCount < scanLength) {
            int index = scanPos += scanStep;
            int scanInner = 0;
            while (true) {
                scanInner++;
                int attribute;
                // A tile blocks when its masked attribute is 10 or more. Attribute 9 also blocks a
                // downward scan, when the mover is not falling upward and is not type 27, so such
                // tiles can only be landed on from above.
                if (scanInner > scanWidth || ((attribute = TileMap.attributeLayer[index] & 0x4f) >= 10 || GameEngine.movingActor.type != 27 && GameEngine.movingActor.velY >= 0 && attribute == 9 && scanStep == TileMap.mapCols)) {
                    if (scanInner <= scanWidth) {
                        return freeTileCount;
                    }
                    freeTileCount++;
                    break;
                }
                index += scanStride;
            }
        }
        return freeTileCount;
    }

    public static void scanTerrain(short[] box, int dir) {
        // Classifies the tiles around a pixel box for direction dir. "Front" means the side dir
        // points to.
        hitHazard = false;
        blockedFront = false;
        blockedBack = false;
        hitCeiling = false;
        onGround = false;
        groundCenter = false;
        groundFront = false;
        groundBack = false;
        blockedFeet = false;
        slopeFound = false;
        ledgeFound = false;
        edgeFound = false;
        onClimbTile = false;
        onMarkedFloor = false;
        onPlatform = false;
        // A box whose bottom lies outside the map rows only sets hitHazard.
        if (box[3] < TileMap.mapPixelHeight - 1 && box[3] >= 1) {
            if (box[1] < 1) {
                box[1] = 1;
            }
            // The map's left and right borders count as walls on the matching side.
            if (box[0] <= 1) {
                if (dir > 0) {
                    blockedBack = true;
                } else {
                    blockedFront = true;
                }
            }
            if (box[2] >= TileMap.mapPixelWidth - 2) {
                if (dir < 0) {
                    blockedBack = true;
                } else {
                    blockedFront = true;
                }
            }
            int leftCol = box[0] / TileMap.tileWidth;
            int rightCol = box[2] / TileMap.tileWidth;
            int topRow = box[1] / TileMap.tileWidth;
            int bottomRow = box[3] / TileMap.tileWidth;
            int centerCol = (box[0] + box[2]) / (TileMap.tileWidth << 1);
            int leftCheckCol = (box[0] - 1) / TileMap.tileWidth;
            int rightCheckCol = (box[2] + 1) / TileMap.tileWidth;
            int aboveRow = (box[1] - 1) / TileMap.tileWidth;
            int belowRow = (box[3] + 1) / TileMap.tileWidth;
            int nearCol;
            int farCol;
            int nearCheckCol;
            int farCheckCol;
            int tileSideOffset;
            if (dir > 0) {
                nearCol = rightCol;
                farCol = leftCol;
                nearCheckCol = rightCheckCol;
                farCheckCol = leftCheckCol;
                tileSideOffset = TileMap.tileWidth - 1;
            } else {
                nearCol = leftCol;
                farCol = rightCol;
                nearCheckCol = leftCheckCol;
                farCheckCol = rightCheckCol;
                tileSideOffset = 0;
            }
            int topOffset = topRow * TileMap.mapCols;
            int bottomOffset = bottomRow * TileMap.mapCols;
            // Attribute 1 under the bottom-centre tile sets onClimbTile.
            if ((TileMap.attributeLayer[bottomOffset + centerCol] & 0xf) == 1) {
                onClimbTile = true;
            }
            int footIndex = bottomOffset + nearCol;
            // Attribute 7 at the leading foot, with a solid tile just beyond it, reports an edge
            // at the leading side of that tile.
            if ((TileMap.attributeLayer[footIndex] & 0xf) == 7 && (TileMap.attributeLayer[footIndex + dir] & 0x4f) >= 10) {
                edgeFound = true;
                edgeX = nearCol * TileMap.tileWidth + tileSideOffset << 8;
            }
            // Walks the column just outside the front edge, from the top row to the bottom row. A
            // solid tile blocks the front, and at the bottom row it also blocks the feet.
            // Attribute 11 with an open tile above marks a ledge.
            int sideIndex = topOffset + nearCheckCol;
            int sideRow = topRow - 1;
            while (sideRow != bottomRow) {
                sideRow++;
                byte sideAttr = TileMap.attributeLayer[sideIndex];
                if ((sideAttr & 0xf) == 11 && (TileMap.attributeLayer[sideIndex - TileMap.mapCols] & 0x4f) < 10) {
                    ledgeFound = true;
                    ledgeX = nearCol * TileMap.tileWidth + tileSideOffset << 8;
                    ledgeY = sideRow * TileMap.tileHeight - 1 << 8;
                }
                if ((sideAttr & 0x4f) >= 10) {
                    blockedFront = true;
                    if (sideRow == bottomRow) {
                        blockedFeet = true;
                    }
                }
                sideIndex += TileMap.mapCols;
            }
            // The floor row is the next row when the box bottom is the last pixel of its row, and
            // otherwise the bottom row itself.
            int floorIndex = bottomOffset + nearCol;
            if (belowRow > bottomRow) {
                floorIndex += TileMap.mapCols;
            }
            int floorCol = nearCol + dir;
            // Walks every column from the front column to the back column inclusive.
            while (floorCol != farCol) {
                floorCol -= dir;
                byte floorAttr = TileMap.attributeLayer[floorIndex];
                if ((floorAttr & 0xf) == 11) {
                    slopeFound = true;
                    slopeDir = (TileMap.attributeLayer[floorIndex + dir] & 0xf) < 9 ? -dir : dir;
                    slopeY = belowRow * TileMap.tileHeight - 1 << 8;
                    slopeX = floorCol * TileMap.tileWidth + (slopeDir > 0 ? -1 : TileMap.tileWidth) << 8;
                }
                // Ground means a masked attribute of at least 9. Type 27 needs at least 10, so it
                // falls through tiles with attribute 9. Attribute 14 also flags a hazard and 12 a
                // marked floor.
                if ((floorAttr & 0x4f) >= (GameEngine.movingActor.type != 27 ? 9 : 10)) {
                    onGround = true;
                    if (floorCol == nearCol) {
                        groundFront = true;
                    }
                    if (floorCol == farCol) {
                        groundBack = true;
                    }
                    if (floorCol == centerCol) {
                        groundCenter = true;
                    }
                    if ((floorAttr & 0xf) == 14) {
                        hitHazard = true;
                    }
                    if ((floorAttr & 0xf) == 12) {
                        onMarkedFloor = true;
                    }
                }
                floorIndex -= dir;
            }
            // Any solid tile in the column just behind the back edge blocks the back.
            int backIndex = topOffset + farCheckCol;
            int backRow = topRow - 1;
            while (backRow != bottomRow) {
                backRow++;
                if ((TileMap.attributeLayer[backIndex] & 0x4f) >= 10) {
                    blockedBack = true;
                }
                backIndex += TileMap.mapCols;
            }
            // The ceiling row is checked the same way, one row up when the box top starts a row.
            int ceilingIndex = topOffset + nearCol;
            if (aboveRow < topRow) {
                ceilingIndex -= TileMap.mapCols;
            }
            int ceilingCol = nearCol + dir;
            while (ceilingCol != farCol) {
                ceilingCol -= dir;
                byte ceilingAttr = TileMap.attributeLayer[ceilingIndex];
                if ((ceilingAttr & 0xf) == 11 && (TileMap.attributeLayer[ceilingIndex + dir] & 0xf) >= 10 && ceilingCol != farCol) {
                    ledgeFound = true;
                    ledgeY = aboveRow * TileMap.tileHeight - 1 << 8;
                    ledgeX = ceilingCol * TileMap.tileWidth + (dir > 0 ? -1 : TileMap.tileWidth) << 8;
                }
                if ((ceilingAttr & 0x4f) >= 10) {
                    hitCeiling = true;
                }
                // Attribute 9 above the centre column reports a platform whose pixel y is the top
                // of the box's top row.
                if ((ceilingAttr & 0x4f) == 9 && ceilingCol == centerCol) {
                    onPlatform = true;
                    platformY = topRow * TileMap.tileHeight;
                }
                ceilingIndex -= dir;
            }
            return;
        }
        hitHazard = true;
    }

    public final void advance() {
        // Moves by the current velocity with tile collision, then applies acceleration, both
        // divided by 3 at half speed. GameEngine.movingActor is not set here.
        moveWithCollision(slowScale(this.velX), slowScale(this.velY));
        this.velX += slowScale(this.accelX);
        this.velY += slowScale(this.accelY);
    }

    private void moveWithCollision(int dx, int dy) {
        copyBounds(1, moveFrom);
        this.x += dx;
        this.y += dy;
        copyBounds(1, moveTo);
        // The start box is narrowed to its centre column, so horizontal scans begin from the
        // middle of the body.
        moveFrom[0] = moveFrom[2] = (short) ((moveFrom[0] + moveFrom[2]) / 2);
        resolveTileBounds(moveFrom, moveTo, true);
        if (correctX != 0) {
            this.x += correctX;
            // A correction also snaps the coordinate to a whole pixel. A vertical correction also
            // stops vertical motion.
            this.x &= ~0xff;
        }
        if (correctY != 0) {
            this.y += correctY;
            this.y &= ~0xff;
            this.velY = 0;
        }
    }

    /**
     * Returns the first active actor in type category bit 2 that holds flag 0x8, lies on side dir,
     * and touches this body once the body is stretched by dir pixels toward it. dir 0 gives null.
     */
    public final Actor findPartner(int dir) {
        if (dir == 0) {
            return null;
        }
        for (int index = GameEngine.listHead; index >= 0; index = GameEngine.nextIndex[index]) {
            Actor actor = GameEngine.actors[index];
            // dir ^ (actor.x − this.x) is non-negative only when both have the same sign, so only
            // actors on the dir side pass.
            if (0 != (2 & GameCanvas.typeCategories[actor.type]) && actor != this && (dir ^ actor.x - this.x) >= 0 && actor.hasFlag(-2147483640)) {
                copyBounds(1, tmpBoxA);
                actor.copyBounds(1, tmpBoxB);
                if (dir > 0) {
                    tmpBoxA[2] += dir;
                } else {
                    tmpBoxA[0] += dir;
                }
                if (GameEngine.boundsOverlap(tmpBoxA, tmpBoxB)) {
                    return actor;
                }
            }
        }
        return null;
    }

    /**
     * Fills tiles with attribute, or with 0 when set is false. The right and bottom tiles are
     * excluded: pixels 32–63 with 16 px tiles cover only column 2. The box is converted to tile
     * units in place.
     */
    private static void setTileAttributes(short[] box, int attribute, boolean set) {
        box[0] /= TileMap.tileWidth;
        box[2] /= TileMap.tileWidth;
        box[1] /= TileMap.tileHeight;
        box[3] /= TileMap.tileHeight;
        int off = TileMap.mapCols * box[1] + box[0];
        for (int row = box[1]; row < box[3]; row++) {
            int p = off;
            for (int col = box[0]; col < box[2]; col++) {
                if (set) {
                    TileMap.attributeLayer[p] = (byte) attribute;
                } else {
                    TileMap.attributeLayer[p] = 0;
                }
                p++;
            }
            off += TileMap.mapCols;
        }
    }

    public final int offsetFromTarget(Actor target) {
        // Chooses the edges facing each other on both actors: the front when that actor faces the
        // other, otherwise its back.
        return offsetFrom(isAheadOf(target) ? (short) 8 : (short) 9, target, target.isAheadOf(this) ? (short) 8 : (short) 9);
    }

    // the two top bits of a flag argument are ignored
    public final boolean hasFlag(int flag) {
        int flag2 = flag & 1073741823;
        // For a mask with several bits, every bit must be set.
        return (this.flags & flag2) == flag2;
    }

    public final void setFlag(int flag) {
        this.flags |= 1073741823 & flag;
    }

    public final void clearFlag(int flag) {
        this.flags &= ~(flag & 1073741823);
    }

    public final void writeField(short fieldIndex, int value) {
        // Only the low byte of the index chooses the entry, so 16392 addresses entry 8. Values are
        // truncated to short.
        if (this.slot >= 0) {
            GameEngine.fieldValues[(fieldIndex & 255) + GameEngine.entryStarts[this.slot]] = (short) value;
        }
    }

    public final short readField(int fieldIndex) {
        if (this.slot < 0) {
            return (short) 0;
        }
        return GameEngine.fieldValues[(fieldIndex & 255) + GameEngine.entryStarts[this.slot]];
    }

    public final void bounceBack() {
        // Turns around while keeping the body on the same pixels. With x 100, left −10 and right
        // 20, the body spans 90–120; afterwards x is 110, left −20 and right 10, still 90–120.
        // Velocity and acceleration are reversed.
        short left = this.bounds[0];
        short right = this.bounds[2];
        this.x += left + right << 8;
        setBound(0, -right);
        setBound(2, -left);
        short front = this.bounds[8];
        short back = this.bounds[9];
        setBound(8, -front);
        setBound(9, -back);
        short hitLeft = this.bounds[4];
        short hitRight = this.bounds[6];
        setBound(4, -hitRight);
        setBound(6, -hitLeft);
        setFacing(-facing());
        this.velX = -this.velX;
        this.accelX = -this.accelX;
    }

    private boolean overlapsOther(Actor actor) {
        // Body box against body box, unlike overlaps, which uses this actor's slot region.
        copyBounds(1, tmpBoxA);
        actor.copyBounds(1, tmpBoxB);
        return GameEngine.boundsOverlap(tmpBoxA, tmpBoxB);
    }

    public final void setState(int state) {
        // Restarts the new state's animation at frame 0 and clears the done flag. Frame velocities
        // are applied only if the velocity-load flag was set; the flag is then set again, so one
        // clearFlag skips a single load.
        this.state = state;
        if (this.animIndex >= 0 && state >= 0) {
            this.frame = 0;
            this.frameTick = 0;
            clearFlag(1207959552);
            loadFrame();
            if (hasFlag(1107296256)) {
                applyFrameVelocity();
            }
            setFlag(1107296256);
        }
    }

    private void applyFrameVelocity() {
        Animation anim = GameCanvas.animations[this.animIndex];
        byte[] data = anim.frameBytes;
        // Each state has a five-byte record. The first four signed bytes become velX, velY, accelX
        // and accelY in whole pixels, with the X values mirrored for a left-facing actor.
        int off5 = anim.dataOffsets[this.state] * 5;
        this.velX = data[off5 + 0] << 8;
        this.velY = data[off5 + 1] << 8;
        this.accelX = data[off5 + 2] << 8;
        this.accelY = data[off5 + 3] << 8;
        if (hasFlag(-2147483647)) {
            this.velX = -this.velX;
            this.accelX = -this.accelX;
        }
    }

    public final void setFacing(int dir) {
        // Only the sign matters, and 0 leaves the facing unchanged.
        if (dir < 0) {
            setFlag(-2147483647);
            return;
        }
        if (dir > 0) {
            clearFlag(-2147483647);
        }
    }

    public final void faceToward(Actor target) {
        // When both x values are equal the facing stays as it was.
        setFacing(target.x - this.x);
    }

    public final int facing() {
        if (hasFlag(-2147483647)) {
            return -1;
        }
        return 1;
    }

    public final boolean isAheadOf(Actor target) {
        // Facing right leaves the sign alone, so the target must lie strictly to the right. Facing
        // left (−1) flips every bit, so the target counts as ahead at equal x or further left.
        if ((this.x - target.x ^ facing()) < 0) {
            return true;
        }
        return false;
    }

    private static int slowScale(int val) {
        // Division truncates toward zero: 256 becomes 85, and 2 becomes 0.
        if (GameEngine.halfSpeed) {
            return val / 3;
        }
        return val;
    }

    public static int frameDelay() {
        // Timers and animation ticks use these units, so waits span three times as many updates at
        // half speed.
        if (GameEngine.halfSpeed) {
            return 1;
        }
        return 3;
    }

    public final boolean load(int listIndex, int slot, boolean forceLoad) {
        // Restores a slot-backed actor from its stored fields, converting the pixel position to
        // fixed point. It returns false for a removed entry unless forceLoad is set. Slot-less
        // actors start with flag 0x8.
        this.slot = slot;
        if (this.slot >= 0) {
            this.flags = readField(16386);
            if (!forceLoad && hasFlag(-2147483646)) {
                return false;
            }
            this.type = readField(16384);
            this.x = readField(16392) << 8;
            this.y = readField(16393) << 8;
            this.animIndex = readField(16390);
            this.state = readField(16391);
        } else {
            this.flags = -2147483640;
        }
        this.listIndex = listIndex;
        return true;
    }

    // switches state while keeping the given bound edges in place
    public final void setState(int newState, short checkIndex, short resetIndex) {
        // Keeps the given bound edges fixed in the world across the state change. If edge 2 goes
        // from +10 to +14, x first moves 10 px right, then 14 px left, so x + 14 equals the old x
        // + 10.
        if (checkIndex != -1) {
            this.x += this.bounds[checkIndex] << 8;
        }
        if (resetIndex != -1) {
            this.y += this.bounds[resetIndex] << 8;
        }
        this.nextState = newState;
        setState(newState);
        if (checkIndex != -1) {
            this.x -= this.bounds[checkIndex] << 8;
        }
        if (resetIndex != -1) {
            this.y -= this.bounds[resetIndex] << 8;
        }
    }

    public boolean takeHit(Actor actor, int damage) {
        // Returns false when no hit is taken. Several types return true even when they ignore the
        // damage.
        if (this.invulnerable) {
            return false;
        }
        switch (this.type) {
            case 1:
                // A dying brawler ignores hits, and one already knocked down (state 10) takes none
                // but still returns true. A hit turns it to face opposite to the player's facing.
                if (this.subState == 10) {
                    return false;
                }
                if (this.state == 10) {
                    break;
                }
                this.health -= damage;
                setFacing(-GameEngine.player.facing());
                if (this.health <= 0) {
                    setSubState(10);
                    setState(10);
                } else {
                    setSubState(7);
                    // A strike in attacker state 65 at frame 5 knocks the actor down instead of
                    // the usual hurt state.
                    if (actor.state == 65 && actor.frame == 5) {
                        setState(10);
                    } else {
                        setState(4);
                    }
                }
                return true;
            case 2:
                // While the player is in state 58 or 59, a type 2 actor takes no damage and drops
                // back to state 21.
                if (GameEngine.player.state != 58 && GameEngine.player.state != 59) {
                    this.health -= damage;
                    setFacing(-GameEngine.player.facing());
                    if (this.health <= 0) {
                        setSubState(10);
                        setState(32);
                    } else if (actor.state == 65 && actor.frame == 5) {
                        setState(32);
                    } else {
                        setState(27);
                    }
                    return true;
                }
                setState(21);
                return false;
            case 3:
                if (this.state == 47) {
                    break;
                }
                this.health -= damage;
                setFacing(-GameEngine.player.facing());
                if (this.health <= 0) {
                    setState(47);
                    break;
                }
                if (actor.state == 65 && actor.frame == 5) {
                    setState(47);
                    break;
                }
                setState(41);
                break;
            case 5:
                // Type 5 has no health: any hit sends it into its fall.
                setState(20);
                break;
            case 10:
                setState(1);
                break;
            case 25:
                this.health -= damage;
                if (this.health <= 0) {
                    setState(2);
                    // The pickup it drops 8 px lower is a full heal (effect state 3) when field 15
                    // is set, and a health upgrade (state 4) otherwise.
                    spawn(8, readField(16399) != 0 ? 3 : 4, this.x, this.y + 2048, facing() == -1);
                    break;
                }
                setState(1);
                break;
            case 28:
                this.health -= damage;
                if (this.health <= 0) {
                    setState(2);
                    break;
                }
                setState(1);
                break;
            case 29:
                this.health -= damage;
                setFacing(-GameEngine.player.facing());
                if (this.health <= 0) {
                    setSubState(10);
                    setState(9);
                    break;
                }
                setSubState(7);
                setState(8);
                // After a strike in attacker state 65 at frame 5, type 29 retaliates once its hurt
                // animation ends.
                if (actor.state == 65 && actor.frame == 5) {
                    this.retaliate = true;
                }
                break;
            case 30:
                this.health -= damage;
                setFacing(-GameEngine.player.facing());
                if (this.health <= 0) {
                    setSubState(8);
                    setState(11);
                    break;
                }
                setSubState(7);
                setState(10);
                // Four hits, each within 40 boss updates of the last, set retaliate and clear the
                // streak.
                hitStreak++;
                hitStreakTimer = hitStreakTime;
                if (hitStreak >= 4) {
                    this.retaliate = true;
                    hitStreak = 0;
                    hitStreakTimer = 0;
                }
                break;
            case 31:
                this.health -= damage;
                // Any damage plays the time-attack actor's state 2 hit reaction. What happens next
                // is decided in updateTimeAttack.
                setState(2);
                break;
            default:
                break;
        }
        return true;
    }
}
