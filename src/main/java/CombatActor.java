/**
 * Runs one player-controlled actor each frame. reset() places it from stored fields and restores
 * the shared static counters. update() runs, in order, tile refresh, substate handling, movement,
 * the special-mode clamp, the camera and the burst counter. updateSubState() first handles the
 * cutscene, hazard, timed-bonus and cleared-stage cases, then hands off to one handler per
 * substate; that handler writes nextState or calls setSubState(), and afterwards the wall and
 * partner pushes chosen by actionFlags are applied. The contact fields (neighbors, visible sides,
 * targetSprite, nearbySprite) are only read and then cleared here, so each decision sees only the
 * contacts present for that frame.
 */
public final class CombatActor extends Actor {
    /**
     * Contact on the left, read by the grab, hit and attack-chain code; update() clears it after
     * the camera step, so it holds for one frame only.
     */
    public Actor leftNeighbor;
    public Actor rightNeighbor;
    /**
     * Visible contacts on each side. They steer the camera midpoint, block the idle reset to state
     * 0, choose between pushing and turning, and decide hasNeighbor before update() clears them.
     */
    public Actor visibleLeft;
    public Actor visibleRight;

    /**
     * Six boxes of four shorts (left, top, right, bottom), picked with boxIndex << 2 and compared
     * against this actor's box after it is shifted relative to the target's x and bottom.
     * 0xFFFFFFFF narrows to -1 as a short.
     */
    public static final short[] grabZones = {
        -104, 0xFFFFFFFF, 104, 0, -136, 0xFFFFFFFF, 136, 0, -48, -128, 48, -64, -16,
        -96, 16, 0, -56, -80, 56, 0, -80, 8, 80, 80
    };
    /**
     * Inner boxes for grab boxes 0 and 1. A target that overlaps these is turned with bounceBack()
     * instead of being grabbed that frame.
     */
    public static final short[] turnZones = {
        -24, 0xFFFFFFFF, 24, 1, -32, 0xFFFFFFFF, 32, 1
    };

    /**
     * When non-null, the airborne, scrambling and substate-27 code switch to substate 19, which
     * copies this sprite's position and reads its fields. It is cleared at the end of every
     * updateSubState().
     */
    public Actor targetSprite;
    /**
     * Set in setSubState(19) when targetSprite field 16399 is 1. While true, updateSwinging()
     * starts the turn by itself at timer 3 and ignores key 2.
     */
    public boolean engaged;
    /**
     * Engine.direction captured when the turn starts. updateSwinging() maps a value of 1 to 32 or
     * 64 by the facing flag, and 32 moves x left by one and a half tile widths.
     */
    public int turnDirection;
    /**
     * Object under the actor this frame. Its state picks the bar (0, substate 34), ladder (1,
     * substate 20) or swing (2, substate 27) mode in updateAirborne(). Cleared with targetSprite.
     */
    public Actor nearbySprite;
    /**
     * Left limit in pixels for the bar in updateOnBar(). setSubState(20) reuses it to hold the
     * ladder's top edge, which updateLadder() state 17 uses as the lowest allowed y.
     */
    public int minBoundX;
    public int maxBoundX;
    /**
     * Bar height in pixels; updateOnBar() pins y to it every frame.
     */
    public int rowY;
    public Actor grabTarget;
    /**
     * Index of the grabZones box that matched in tryGrab(). setSubState(23) starts a different
     * grab state for slots 0, 2 and 4, and returns early for any other slot.
     */
    public int grabSlot;
    /**
     * Counts down once per frame after openComboWindow() sets it to 6. A 1 << 14 press during the
     * count sets flag 0x40800000, which updateAttacking() needs to chain, and sets the timer to -1
     * so the count stops.
     */
    public int cooldownTimer;
    /** Bitmask: bit 0 = left wall check, bit 1 = right wall check, bit 3 = push against partner sprite. */
    public int actionFlags;
    /**
     * Pixel y scaled by 256, saved when a jump or fall starts. setSubState(22) compares the
     * landing y against it for fall damage.
     */
    public int fallStartY;
    /**
     * Checked by updateStanding(): a press of 1 << 14 aims (substate 30) only when this is
     * non-null, faces the same way and is not launched. setSubState(30) and updateAiming()
     * dereference it.
     */
    public Actor catapult;
    /**
     * Static, so every instance shares one effect actor. reset() spawns a new one each time; the
     * handlers move it, set its state and toggle flag -2147483640 on it.
     */
    public static Actor sharedEffect;
    /**
     * Burst gauge. Every burstInterval counted hits raise it by one, up to maxBurst. The finishers
     * in updateAttacking() need it full.
     */
    public static int burstCount;
    public static int maxBurst;
    /**
     * Hits counted toward the next burst step, raised by successful hits in the attack, bar and
     * ladder code.
     */
    public static int burstCooldown;
    public static int burstInterval;
    public static int burstResetTime;
    /**
     * Frames since burstCount reached maxBurst; at burstResetTime the gauge empties.
     */
    public static int idleTicks;
    /** Clamps the player and the camera to a fixed horizontal strip. */
    public static boolean inSpecialMode;
    /**
     * When set, updateSubState() moves sharedEffect to the view origin every frame, on stages 1,
     * 2, 3 and 5.
     */
    public static boolean stageCleared;
    /**
     * Set in reset() to 100 + 16 * healthLevel; for example healthLevel 2 gives 132.
     */
    public short maxHealth;
    public static int healthLevel;
    /**
     * When true, losing the ground does not switch the standing, walking, crouching, hurt or
     * blocking handlers to falling.
     */
    public static boolean blocked;
    /**
     * Whether either visible side was set during the frame, kept after update() clears both
     * fields.
     */
    public static boolean hasNeighbor;
    /**
     * Per-frame camera request. The low byte sets the vertical offset and the next byte the
     * horizontal one; bit 24 keeps the view x, bit 25 keeps the view y, and bit 31 stops the view
     * moving down. updateCamera() zeroes it after use.
     */
    public int cameraFlags;
    /** Camera offsets used by {@link #updateCamera()} where cameraFlags leaves a byte empty. */
    public int fallbackFlags;
    /**
     * Aim charge, between 0 and maxAimCharge; it rises by 7 per press and falls by 1 per frame in
     * updateAiming().
     */
    public int aimCharge;
    public static int maxAimCharge;
    /**
     * Set to resetDelay on every damaging hit and to 0 in reset().
     */
    public static int resetTimer;
    public static int resetDelay;

    static {
        // Burst tuning: with 4 hits per step and 6 steps, 24 counted hits fill the gauge, and 130
        // frames after it fills it empties again.
        maxBurst = 6;
        burstInterval = 4;
        burstResetTime = 130;
        maxAimCharge = 40;
        resetDelay = 20;
    }

    /**
     * Restores this actor from its stored fields and the statics shared by all instances.
     * Positions are kept in pixels times 256, so the stored pixel values are shifted left by 8.
     */
    public final void reset() {
        flags = 12;
        x = readField(16392) << 8;
        y = readField(16393) << 8;
        animIndex = GameCanvas.typeAnimations[type];
        state = readField(16391);
        // References are cleared before super.reset(), so no contact from an earlier run reaches
        // the first frame.
        targetSprite = null;
        nearbySprite = null;
        visibleLeft = null;
        visibleRight = null;
        leftNeighbor = null;
        rightNeighbor = null;
        catapult = null;
        super.reset();
        fall(TileMap.tileHeight << 8);
        // setSubState(0) sets nextState to 1 and setState() applies it, so the actor starts in
        // state 1.
        setSubState(0);
        setState(nextState);
        // A fresh shared effect replaces any earlier one; the clearFlag call right after sets its
        // flag -2147483640 off.
        sharedEffect = Actor.spawn(7, 6, 0, 0, false);
        sharedEffect.clearFlag(-2147483640);
        burstCount = 0;
        burstCooldown = 0;
        idleTicks = 0;
        resetTimer = 0;
        inSpecialMode = false;
        stageCleared = false;
        // Health starts full at the new maximum; reset() also zeroes the aim charge.
        maxHealth = (short)(100 + 16 * healthLevel);
        health = maxHealth;
        aimCharge = 0;
        // Places the camera at once, so the first frame does not start from the old view.
        updateCamera();
    }

    /**
     * Runs one frame. The contact fields are used by updateSubState() and updateCamera() before
     * they are cleared here, so that order must hold.
     */
    public final void update() {
        // Substate 25 skips both the tile refresh and advance(); its handler moves x and y by
        // itself.
        if (super.subState != 25)
            GameEngine.refreshTiles();
        updateSubState();
        if (super.subState != 25)
            advance();
        // In special mode the left edge of box 1 (the smaller of its x values, in pixels) is held
        // in range. On stage 6, once it passes 384, x becomes 0x17600, which is 374 pixels. On
        // other stages, once it drops below 2816, x becomes 0xb0a00, which is 2826 pixels.
        if (inSpecialMode) {
            copyBounds(1, Actor.tmpBoxA);
            int i = Math.min(Actor.tmpBoxA[0], Actor.tmpBoxA[2]);
            if (GameCanvas.stage == 6) {
                if (i > 384)
                    x = 0x17600;
            } else if (i < 2816) {
                x = 0xb0a00;
            }
        }
        updateCamera();
        leftNeighbor = null;
        rightNeighbor = null;
        // hasNeighbor keeps this frame's answer after the two fields are cleared.
        if (visibleLeft == null && visibleRight == null)
            hasNeighbor = false;
        else
            hasNeighbor = true;
        visibleLeft = null;
        visibleRight = null;
        // The burst gauge advances once per frame, after the hits of this frame have been counted.
        updateBurst();
    }

    /**
     * Turns cameraFlags (or fallbackFlags, for any byte left empty) into a view position, moves
     * the view there, then applies the special-mode limits.
     */
    public final void updateCamera() {
        // Empty low bytes of cameraFlags are filled from fallbackFlags.
        int highBits = cameraFlags & ~0xffffff;
        int camera;
        // Flags with both offset bytes set and no high bits are used as they are. Otherwise the
        // high bits are kept and each empty byte comes from fallbackFlags. For example, 0x3000000
        // from updateHurt() with fallback 1548 (0x060C) gives 0x0300060C.
        if ((cameraFlags & 0xff) != 0 && (cameraFlags & 0xff00) != 0 && highBits == 0) {
            camera = cameraFlags;
        } else {
            camera = highBits | ((cameraFlags & 0xff) != 0 ? cameraFlags : fallbackFlags) & 0xff
                    | ((cameraFlags & 0xff00) != 0 ? cameraFlags : fallbackFlags) & 0xff00;
        }
        int viewY;
        if ((camera & 0x2000000) != 0) {
            viewY = GameEngine.viewY;
        } else {
            // The view top sits 20 pixels per step above the actor's pixel y, counted from a low
            // byte of 8. The default 12 gives y - 80, and 9 (set by substate 19) gives y - 20.
            viewY = (y >> 8) - (20 * ((camera & 0xff) - 8));
            // With bit 31 set, the view y is never moved to a larger value than the current one.
            if ((camera & 0x80000000) != 0 && GameEngine.viewY < viewY) {
                viewY = GameEngine.viewY;
            }
        }
        int viewX;
        // If a visible contact other than type 3 exists, the camera ignores the offset bytes. It
        // centres on the midpoint, where (other.x + x) >> 9 is the pixel average, or on this actor
        // when both sides are set.
        if ((visibleLeft != null && visibleLeft.type != 3) || (visibleRight != null && visibleRight.type != 3)) {
            if (visibleLeft == null)
                viewX = visibleRight.x + x >> 9;
            else if (visibleRight == null)
                viewX = visibleLeft.x + x >> 9;
            else
                viewX = x >> 8;
            GameEngine.moveView(viewX, viewY);
        } else {
            // With bit 24 set, this offset makes the final x equal to the current view x, so the
            // view does not move sideways.
            if ((camera & 0x1000000) != 0)
                viewX = (x >> 8) - GameEngine.viewX;
            else
                viewX = 15 * ((((camera & 0xff00) - 2048) >> 8));
            // The offset is mirrored by flag -2147483647 only when it came from fallbackFlags, not
            // from an explicit request.
            if ((camera & 0x1000000) == 0 && (cameraFlags & 0xff00) == 0 && hasFlag(-2147483647))
                viewX = -viewX;
            GameEngine.moveView((x >> 8) - viewX, viewY);
        }
        // The request is used up; a handler must set it again each frame it wants a different
        // framing.
        cameraFlags = 0;
        // Special mode limits the view x to at most 264 on stage 6, and to 2936 through 3080 on
        // other stages.
        if (inSpecialMode) {
            if (GameCanvas.stage == 6) {
                if (GameEngine.viewX > 264)
                    GameEngine.viewX = 264;
            } else {
                if (GameEngine.viewX < 2936)
                    GameEngine.viewX = 2936;
                if (GameEngine.viewX > 3080)
                    GameEngine.viewX = 3080;
            }
        }
    }

    /**
     * Changes mode. Every call first resets fallbackFlags to 1548 and actionFlags to 15 (all push
     * and wall bits), then each case overrides these and picks the entry state through nextState,
     * which updateSubState() applies after the handler returns.
     */
    public final void setSubState(int substate) {
        super.setSubState(substate);
        fallbackFlags = 1548;
        actionFlags = 15;
        switch (substate) {
        case 0:
            nextState = 1;
            break;

        // Attack entry. If the contact on the facing side is type 2 and not in state 22 or 23, the
        // chain begins at 64; otherwise it begins at 58. Both open the combo window.
        case 2:
            Actor actor;
            if (hasFlag(-2147483647))
                actor = visibleLeft;
            else
                actor = visibleRight;
            if (actor == null || actor.type != 2 || actor.state == 22 || actor.state == 23)
                nextState = 58;
            else
                nextState = 64;
            openComboWindow();
            break;

        case 4:
            nextState = 4;
            // Jump start height, kept for the landing damage check.
            fallStartY = y;
            break;

        case 5:
            nextState = 8;
            break;

        case 6:
            nextState = 9;
            fallStartY = y;
            break;

        case 8:
            break;

        case 12:
            nextState = 30;
            break;

        // Attaches to targetSprite, which must be non-null; every caller checks it or sets it just
        // before. The actor takes the target's position, and its fields 16399, 16398, 16401 and
        // 16400 set the engaged state and flags 0x40000200 and 0x40002000. actionFlags 0 turns off
        // all pushes while attached.
        case 19:
            fallbackFlags = 1545;
            clearFlag(0x44000000);
            setFlag(0x42000000);
            nextState = 34;
            x = targetSprite.x;
            y = targetSprite.y;
            clearFlag(0x40000200);
            clearFlag(0x40020000);
            engaged = false;
            if (targetSprite.readField(16399) == 1) {
                // Parsed as (field 16398 == 1) == hasFlag(...). Flag 0x40000200 is cleared when
                // those agree or field 16401 is non-zero, and set otherwise.
                if (targetSprite.readField(16398) == 1 == hasFlag(-2147483647) || targetSprite.readField(16401) != 0)
                    clearFlag(0x40000200);
                else
                    setFlag(0x40000200);
                engaged = true;
            }
            if (targetSprite.readField(16400) == 1)
                setFlag(0x40002000);
            else
                clearFlag(0x40002000);
            actionFlags = 0;
            break;

        // Needs nearbySprite to be non-null. It keeps the top of that object's bounds in minBoundX
        // as the ladder limit and sets state 19 directly with a fallback camera of 2055.
        case 20:
            GameEngine.boundsOf(nearbySprite.slot, Actor.tmpBoxA);
            minBoundX = Actor.tmpBoxA[1];
            actionFlags = 0;
            super.setState(19, (short)-1, (short)1);
            fallbackFlags = 2055;
            clearFlag(0x40000200);
            break;

        case 21:
            nextState = 21;
            break;

        // Landing. The fall is measured from fallStartY in scaled units. For example, 170 pixels
        // is 43520, which is above 0xA000, so the actor takes 10 damage (takeHit in substate 22
        // subtracts health without any hurt reaction) but still reaches state 7. Beyond 0xC000, or
        // at zero health, health is set to 0 and the death substate 12 is entered.
        case 22:
            Actor.spawn(8, 1, x, y, facing() == -1);
            if (y > fallStartY + 0xA000)
                takeHit(this, 10);
            if (y <= fallStartY + 0xC000 && health > 0) {
                nextState = 7;
                clearFlag(0x41000000);
            } else {
                health = 0;
                setSubState(12);
                setFlag(0x44000000);
            }
            break;

        // Grab start. typeValue is lowered by 10 until updateGrabAttack() restores it from
        // GameCanvas.typeValues. Slot 2 sets the velocities to a quarter of the offset to the
        // target's top.
        case 23:
            actionFlags = 0;
            typeValue -= 10;
            switch (grabSlot) {
            case 0:
                nextState = 53;
                break;

            case 2:
                super.setState(nextState = 50);
                velX = (grabTarget.x - x) / 4;
                // The vertical part adds the gap between the target's top and this actor's bottom,
                // in pixels scaled by 256, so the actor lines up on top of the target.
                velY = (grabTarget.y - y + (grabTarget.bounds[1] - bounds[3] << 8)) / 4;
                break;

            case 4:
                nextState = 56;
                clearFlag(0x42000000);
                setFlag(0x44000000);
                break;

            default:
                return;
            }
            break;

        case 27:
            fallbackFlags = 1538;
            nextState = 39;
            clearFlag(0x44000000);
            break;

        case 28:
            clearFlag(0x44000000);
            nextState = 40;
            break;

        case 29:
            nextState = 23;
            clearFlag(0x44000000);
            clearFlag(0x40080000);
            break;

        // Aim entry. sharedEffect is shown 25 pixels above the top of the box in state 16, and the
        // catapult, which must be non-null, goes to state 5 uncharged.
        case 30:
            sharedEffect.setFlag(-2147483640);
            sharedEffect.y = y + (bounds[1] - 25 << 8);
            sharedEffect.x = x;
            sharedEffect.state = 16;
            nextState = 38;
            catapult.setState(5);
            catapult.charged = false;
            break;

        case 32:
            super.setState(9, (short)8, (short)3);
            break;

        case 34:
            nextState = 44;
            clearFlag(0x44000000);
            fallbackFlags = 1542;
            break;

        // Other substates keep the defaults set above and leave nextState unchanged.
        default:
            return;
        }
    }

    /**
     * Substate 29. A slope under the centre starts the sliding substate 15, leaving the ground
     * without blocked starts a fall, and otherwise the actor stands again when key 1 is released
     * in state 23 or when flag 0x48000000 is set in any other state.
     */
    private void updateBlocking() {
        if (Actor.slopeFound && !Actor.groundCenter) {
            setFacing(Actor.slopeDir);
            x = Actor.slopeX;
            y = Actor.slopeY;
            nextState = 13;
            setSubState(15);
            setFlag(0x44000000);
            setFlag(0x40008000);
        }
        if (!Actor.onGround && !blocked) {
            setSubState(6);
            super.setState(9);
            // Falling starts 16 pixels (4096 scaled) ahead in the facing direction.
            x += 16 * facing() << 8;
            return;
        }
        if (state == 23) {
            if (!Engine.held(1))
                setSubState(0);
        } else
        if (hasFlag(0x48000000))
            setSubState(0);
    }

    /**
     * Substate 31, holding grabTarget. In state 57 the actor keeps its offset and waits for a
     * throw key; in state 63 it stays behind the thrown target and hits it until flag 0x48000000
     * is set. Without a target it stands again.
     */
    private void updateHeld() {
        // sharedEffect follows the actor 10 pixels above its top each frame; the waiting branch of
        // state 57 sets its flag -2147483640 again.
        sharedEffect.clearFlag(-2147483640);
        sharedEffect.y = y + (bounds[1] - 10 << 8);
        sharedEffect.x = x;
        sharedEffect.state = 2;
        if (Actor.slopeFound && !Actor.groundCenter) {
            setFacing(Actor.slopeDir);
            x = Actor.slopeX;
            y = Actor.slopeY;
            nextState = 13;
            setSubState(15);
            setFlag(0x44000000);
            setFlag(0x40008000);
            return;
        }
        if (grabTarget == null) {
            setSubState(0);
            return;
        }
        if (state == 63) {
            // The actor is kept behind the target while the hit checks run with 0 damage; a hit
            // puts the target in state 26, clears its flag and turns it.
            x = gapBehind(grabTarget);
            if (checkAttackHit(0)) {
                grabTarget.setState(26);
                grabTarget.clearFlag(0x44000000);
                grabTarget.bounceBack();
            }
            if (hasFlag(0x48000000)) {
                bounceBack();
                // Moves x by half of bounds[8] + bounds[9] in pixels, scaled, before the actor
                // stands again and lets go.
                x += (bounds[8] + bounds[9] << 8) / 2;
                setSubState(0);
                grabTarget = null;
                return;
            }
        } else if (state == 57) {
            faceToward(grabTarget);
            loadFrame();
            x = offsetFromTarget(grabTarget);
            GameEngine.refreshTiles();
            // If the actor is blocked behind after placing itself, the target is placed relative
            // to the actor instead.
            if (Actor.blockedBack)
                grabTarget.x = grabTarget.offsetFromTarget(this);
            // Key 1 or the forward jump key throws: the target goes to state 26 with its timer at
            // zero and no invulnerability, and actionFlags 0 stops pushes during the throw.
            if (Engine.pressed(oppositeKeyMask(true) | 1)) {
                grabTarget.setState(26);
                grabTarget.timer = 0;
                grabTarget.invulnerable = false;
                nextState = 63;
                setFlag(0x44000000);
                actionFlags = 0;
                return;
            } else {
                sharedEffect.setFlag(-2147483640);
                return;
            }
        }
    }

    /**
     * Substate 23 runs the grab moves. Slot 2 goes 50 to 51, then 52 or a jump. Slot 0 goes 53 to
     * 54 to 55, and the target takes damage equal to its whole health. Slot 4 stays in 56 until
     * the target is let go. Each step waits for flag 0x48000000, except state 50, which waits on
     * the timer.
     */
    private void updateGrabAttack() {
        boolean flag = hasFlag(0x48000000);
        switch (state) {
        case 50:
            // After four frame delays the actor lands on the target's top and deals 99 damage.
            if (timer >= 4 * Actor.frameDelay()) {
                nextState = 51;
                super.setState(51);
                y = grabTarget.y + (grabTarget.bounds[1] << 8);
                grabTarget.takeHit(this, 99);
            }
            break;

        case 53:
            if (flag)
                nextState = 54;
            break;

        case 54:
            if (flag) {
                nextState = 55;
                grabTarget.takeHit(this, grabTarget.health);
                setFlag(0x44000000);
            }
            break;

        case 55:
            if (flag) {
                setSubState(0);
                super.setState(1, (short)8, (short)3);
                clearFlag(0x44000000);
            }
            break;

        case 51:
            if (flag) {
                int i;
                // findPole() returns -3 to jump toward a distant pole, -2 after it has already
                // switched to swinging, and otherwise the actor drops off in state 52.
                if ((i = findPole()) == -3) {
                    setFlag(0x40000400);
                    setSubState(4);
                    nextState = 5;
                } else if (i != -2) {
                    nextState = 52;
                    fall(15360);
                }
            }
            break;

        case 52:
            if (flag) {
                typeValue = GameCanvas.typeValues[type];
                grabTarget = null;
                setSubState(0);
                clearFlag(0x41000000);
            }
            break;

        case 56:
            // Called every frame, so a swing object or the ground can end the move before timer
            // 12; a true result means it has already changed the substate.
            boolean flag1 = scrambleEnded();
            if (timer == 12) {
                typeValue = GameCanvas.typeValues[type];
                grabTarget.takeHit(this, 99);
                grabTarget = null;
            }
            if (flag && !flag1) {
                // velX is restored after the two calls, so the fall keeps the speed held before
                // them.
                int j = velX;
                setSubState(6);
                super.setState(nextState);
                velX = j;
            }
            break;

        default:
            return;
        }
    }

    /**
     * Substate 34 on a bar. x is kept between minBoundX and maxBoundX before motion is applied.
     * For example, with minBoundX 100, x = 101*256 and velX = -512, the sum 25344 falls below
     * 25600, so x becomes 25600 and velX becomes 0.
     */
    private void updateOnBar() {
        int i = minBoundX << 8;
        int j = maxBoundX << 8;
        if (x + velX < i) {
            x = i;
            velX = 0;
        } else
        if (x + velX > j) {
            x = j;
            velX = 0;
        }
        y = rowY << 8;
        if (state == 44) {
            // In idle state 44 the inputs, tested in this order, are: forward (pressed or held)
            // moves along, back turns, 1 << 14 attacks, key 2 or losing the bar drops, and key 1
            // goes to state 49.
            if (Engine.pressed(keyMask(true)) || Engine.held(keyMask(true)))
                nextState = 45;
            else
            if (Engine.pressed(keyMask(false)))
                bounceBack();
            else if (Engine.pressed(1 << 14))
                nextState = 46;
            else if (Engine.pressed(2) || nearbySprite == null) {
                setSubState(6);
                super.setState(9, (short)-1, (short)1);
            } else if (Engine.pressed(1)) {
                nextState = 49;
            }
        } else if (state == 45) {
            // While moving the actor falls off when nearbySprite is gone, and it returns to idle
            // when the forward key is released.
            dropIfOutOfZone();
            if (!Engine.held(keyMask(true)))
                nextState = 44;
        } else if (state == 46) {
            // A bar attack deals 99 damage, and each hit counts toward the burst gauge.
            if (checkAttackHit(99))
                burstCooldown++;
            if (hasFlag(0x48000000))
                nextState = 44;
        } else if (state == 49) {
            if (hasFlag(0x48000000))
                nextState = 44;
        }
    }

    /**
     * Substate 20 on a ladder. States 18 (turn), 41 (attack), 17 (up) and 20 (down) all return to
     * idle state 19. actionFlags is zeroed, then set to 8 only in the states where partner pushing
     * applies.
     */
    private void updateLadder() {
        actionFlags = 0;
        switch (state) {
        case 18:
            if (hasFlag(0x48000000)) {
                bounceBack();
                nextState = 19;
            }
            break;

        case 41:
            if (checkAttackHit(-1))
                burstCooldown++;
            if (hasFlag(0x48000000))
                nextState = 19;
            break;

        case 17:
            int i = minBoundX << 8;
            // The top of the ladder, kept in minBoundX by setSubState(20), is the highest point
            // the actor can climb to.
            if (y < i)
                y = i;
            actionFlags = 8;
            if (hasFlag(0x48000000) && !Engine.held(1))
                nextState = 19;
            else if (Actor.hitCeiling)
                velY = 0;
            break;

        case 19:
            actionFlags = 8;
            // Key mask 12 covers both keys 4 and 8, so either horizontal press turns on the
            // ladder.
            if (Engine.pressed(12)) {
                nextState = 18;
                break;
            } else if (!(Engine.pressed(oppositeKeyMask(false)) || hasFlag(0x40000200))) {
                if (Engine.pressed(oppositeKeyMask(true))) {
                    nextState = 18;
                    setFlag(0x40000200);
                } else if (Engine.pressed(1)) {
                    nextState = 17;
                    clearFlag(0x44000000);
                } else if (Engine.pressed(2)) {
                    // Without a ladder under the actor, key 2 drops it and ends this frame's
                    // ladder handling.
                    if (dropIfOutOfZone())
                        break;
                    nextState = 20;
                    clearFlag(0x44000000);
                } else if (Engine.pressed(1 << 14)) {
                    nextState = 41;
                }
            } else {
                clearFlag(0x40000200);
                bounceBack();
                setFlag(0x40000400);
                setSubState(4);
                super.setState(6, (short)-1, (short)1);
                setFlag(0x41000000);
            }
            break;

        case 20:
            actionFlags = 8;
            if (dropIfOutOfZone())
                break;
            if (!Engine.held(2))
                nextState = 19;
            break;

        default:
            return;
        }
    }

    /**
     * Starts a fall and returns true when nearbySprite is null, so callers can stop their ladder
     * or bar logic for the frame.
     */
    private boolean dropIfOutOfZone() {
        if (nearbySprite == null) {
            setSubState(6);
            super.setState(9, (short)8, (short)1);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Picks this frame's next mode. nextState starts equal to state, so a handler only writes it
     * to change state; the change is applied once after the handler, followed by the wall checks
     * and the partner push.
     */
    private void updateSubState() {
        if (GameCanvas.cutsceneTimer > 0) {
            // During a cutscene the countdown forces walking in state 3 once it reaches 10 or
            // less, turning if facing() is -1. At zero it restores standing state 1. Nothing else
            // runs while it counts.
            if (--GameCanvas.cutsceneTimer <= 10 && state != 3) {
                setSubState(1);
                super.setState(3);
                GameEngine.player.setFlag(-2147483640);
                if (facing() == -1)
                    bounceBack();
            }
            if (GameCanvas.cutsceneTimer <= 0) {
                setSubState(0);
                super.setState(1);
            }
            return;
        }
        if (Actor.hitHazard) {
            showContinue();
            return;
        }
        if (GameCanvas.stage == 3 && Actor.bonusStartTime > 0L) {
            // On stages 3 and 5 a bonus run older than 600000 ms deals damage equal to current
            // health, and the start time is zeroed so this happens only once.
            if (System.currentTimeMillis() - Actor.bonusStartTime > 600000L) {
                takeHit(this, health);
                Actor.bonusStartTime = 0L;
            }
        } else
        if (GameCanvas.stage == 5 && Actor.bonusStartTime > 0L && System.currentTimeMillis() - Actor.bonusStartTime > 600000L) {
            takeHit(this, health);
            Actor.bonusStartTime = 0L;
        }
        // A marked floor deals 10 damage every frame it is touched; invulnerability in takeHit()
        // spaces out the hits.
        if (Actor.onMarkedFloor)
            takeHit(this, 10);
        if (CombatActor.stageCleared)
            switch (GameCanvas.stage) {
            case 1:
            case 2:
            case 5:
                sharedEffect.state = 7;
                // View coordinates are in pixels, so they are shifted by 8 to the scaled units of
                // the effect's position.
                sharedEffect.x = GameEngine.viewX << 8;
                sharedEffect.y = GameEngine.viewY << 8;
                sharedEffect.setFlag(-2147483640);
                break;

            case 3:
                sharedEffect.state = 7;
                sharedEffect.x = GameEngine.viewX << 8;
                sharedEffect.y = GameEngine.viewY << 8;
                sharedEffect.setFlag(-2147483640);
                sharedEffect.setFacing(-1);
                break;
            }
        if (cooldownTimer > 0) {
            cooldownTimer--;
            if (Engine.pressed(1 << 14)) {
                cooldownTimer = -1;
                setFlag(0x40800000);
            }
        }
        // The default is to stay in the current state; the handlers below write nextState only to
        // change it.
        nextState = state;
        timer += Actor.frameDelay();
        if (GameCanvas.stage == 3)
            if (Math.abs(GameEngine.random.nextInt() % 100) < 3) {
                GameEngine.spawnKind = 4;
                GameEngine.spawnCount = 1;
            }
        switch (super.subState) {
        case 0:
            updateStanding();
            break;

        case 1:
            updateWalking();
            break;

        case 2:
            updateAttacking();
            break;

        case 4:
            updateJumping();
            break;

        case 5:
            updateCrouching();
            break;

        case 6:
            updateAirborne();
            break;

        case 8:
            updateHurt();
            break;

        // Death substate. Bar and ladder deaths (48, 43) wait for ground before state 30. State 29
        // stops sliding when there is no ground behind, then moves to 30, which opens the continue
        // scene once timer passes 90.
        case 12:
            GameEngine.refreshTiles();
            if (state == 48 || state == 43) {
                if (Actor.onGround) {
                    nextState = 30;
                    super.setState(30, (short)-1, (short)3);
                }
            } else if (state == 29) {
                if (!Actor.groundBack)
                    velX = 0;
            }
            if (hasFlag(0x48000000)) {
                if (state == 29) {
                    nextState = 30;
                } else if (state == 30 && timer > 90) {
                    showContinue();
                }
            }
            break;

        // Sliding down a slope deals 10 damage to any contact hit. Slide start (13) ends hanging
        // in state 11, and state 12 ends standing.
        case 15:
            checkAttackHit(10);
            switch (state) {
            case 13:
                if (hasFlag(0x48000000)) {
                    setSubState(16);
                    nextState = 11;
                }
                break;

            case 12:
                if (hasFlag(0x48000000)) {
                    setSubState(0);
                    super.setState(1, (short)8, (short)-1);
                }
                break;

            default:
                break;
            }
            break;

        case 16:
            updateHanging();
            break;

        case 17:
            updateVaulting();
            break;

        // Climb-up ends as a jump: flag 0x40000100, set by updateHanging(), chooses state 6
        // instead of 5.
        case 18:
            if (hasFlag(0x48000000)) {
                bounceBack();
                setSubState(4);
                clearFlag(0x41000000);
                if (hasFlag(0x40000100)) {
                    clearFlag(0x40000100);
                    nextState = 6;
                } else {
                    nextState = 5;
                }
            }
            break;

        case 19:
            updateSwinging();
            break;

        case 20:
            updateLadder();
            break;

        case 21:
            updateScrambling();
            break;

        case 22:
            updateStanding();
            break;

        case 23:
            updateGrabAttack();
            break;

        // Free movement of 0x1400 (20 pixels) per frame on one axis only, with keys 4, 8, 1 and 2
        // tested in that order. It returns before nextState, the wall checks and the pushes are
        // applied.
        case 25:
            if (Engine.held(4)) {
                x -= 0x1400;
                return;
            }
            if (Engine.held(8)) {
                x += 0x1400;
                return;
            }
            if (Engine.held(1)) {
                y -= 0x1400;
                return;
            }
            if (Engine.held(2))
                y += 0x1400;
            return;

        // Swing entry waits for a target to attach to, and drops four tiles lower when blocked in
        // front.
        case 27:
            if (targetSprite != null)
                setSubState(19);
            else
            if (Actor.blockedFront) {
                setSubState(6);
                nextState = 9;
                y += 4 * TileMap.tileHeight << 8;
            }
            break;

        // Pushing: releasing the back key after flag 0x48000000 stands the actor again. Off the
        // ground, it falls 16 pixels opposite to its facing.
        case 28:
            if (hasFlag(0x48000000))
                if (!Engine.held(keyMask(false)))
                    setSubState(0);
            if (Actor.slopeFound && !Actor.groundCenter) {
                setFacing(Actor.slopeDir);
                x = Actor.slopeX;
                y = Actor.slopeY;
                nextState = 13;
                setSubState(15);
                setFlag(0x44000000);
                setFlag(0x40008000);
            }
            if (!Actor.onGround && !blocked) {
                setSubState(6);
                super.setState(9);
                x += -(16 * facing()) << 8;
                return;
            }
            break;

        case 29:
            updateBlocking();
            break;

        case 30:
            updateAiming();
            break;

        case 31:
            updateHeld();
            break;

        // A fall from hanging while dying ends in the death substate 12, state 30, on landing.
        case 32:
            GameEngine.refreshTiles();
            if (Actor.onGround) {
                setSubState(12);
                super.setState(30);
            }
            break;

        case 33:
            if (hasFlag(0x48000000))
                setSubState(0);
            break;

        case 34:
            updateOnBar();
            break;

        default:
            break;
        }
        if (nextState != state)
            super.setState(nextState);
        // k records whether a wall was hit this frame. Bits 0 and 1 clear themselves once
        // reported, so each side is reported once per setSubState() call.
        int k = 0;
        if ((actionFlags & 7) != 0) {
            GameEngine.refreshTiles();
            if ((actionFlags & 1) != 0 && Actor.blockedFront) {
                k = 1;
                actionFlags &= -2;
            }
            if ((actionFlags & 2) != 0 && Actor.blockedBack) {
                k = 1;
                actionFlags &= -3;
            }
        }
        // The partner is searched in the direction of velX in pixels, or in the facing direction
        // when that is zero. This actor is moved by distanceTo() unless a wall was hit or the
        // state is 12, and partner types 10, 25 and 28 always move this actor instead of being
        // moved themselves.
        if ((actionFlags & 8) != 0) {
            int j;
            if ((j = velX >> 8) == 0)
                j = facing();
            Actor actor;
            if ((actor = findPartner(j)) != null && state != 52)
                if (k == 0 && state != 12 || (actor.type == 10 || actor.type == 25 || actor.type == 28))
                    x = distanceTo(actor);
                else
                    actor.x = actor.distanceTo(this);
        }
        // Contacts are used for one frame only.
        targetSprite = null;
        nearbySprite = null;
    }

    /**
     * Airborne checks shared by falling, jumping, swinging and grabbing. Returns true when it has
     * changed mode or must stop the caller; a nearbySprite alone returns true even when no mode
     * matches.
     */
    private boolean updateAirborne() {
        // Flag 0x40004000 lets tryGrab() proceed without a 1 << 14 press, so a grab from the air
        // (box 2) needs no key.
        setFlag(0x40004000);
        if (tryGrab(4)) {
            clearFlag(0x40004000);
            return true;
        }
        clearFlag(0x40004000);
        if (nearbySprite != null) {
            // Each catch requires that the actor did not just leave that same mode, or that more
            // than 9 timer units have passed, so it does not latch back right away.
            if (nearbySprite.state == 0 && (prevSubState != 34 || timer > 9)) {
                y = nearbySprite.y;
                GameEngine.boundsOf(nearbySprite.slot, Actor.tmpBoxA);
                minBoundX = Actor.tmpBoxA[0];
                maxBoundX = Actor.tmpBoxA[2];
                rowY = nearbySprite.y >> 8;
                // The actor is kept within the bar's pixel bounds, scaled by 256.
                if (x < Actor.tmpBoxA[0] << 8)
                    x = Actor.tmpBoxA[0] << 8;
                else
                if (x > Actor.tmpBoxA[2] << 8)
                    x = Actor.tmpBoxA[2] << 8;
                setSubState(34);
            } else
            if (nearbySprite.state == 2 && (prevSubState != 27 || timer > 9)) {
                x = nearbySprite.x;
                y = nearbySprite.y;
                setFacing(nearbySprite.facing());
                setSubState(27);
                nextState = 39;
            } else
            if (nearbySprite.state == 1 && (prevSubState != 20 || timer > 9)) {
                x = nearbySprite.x;
                setSubState(20);
                int i;
                // Field 16395, in pixels, is the highest point the actor may enter the ladder at.
                if (y < (i = nearbySprite.readField(16395) << 8))
                    y = i;
            }
            return true;
        }
        if (targetSprite != null) {
            setSubState(19);
            return true;
        }
        GameEngine.refreshTiles();
        if (Actor.hitHazard) {
            takeHit(this, health);
            nextState = 30;
            return true;
        }
        // A ledge catches only when the fall speed is below two tile heights scaled, tileHeight <<
        // 9; with tileHeight 16 that is 8192. Right after hanging, more than 15 timer units must
        // pass first.
        if (Actor.ledgeFound && (prevSubState != 16 || timer > 15) && velY < TileMap.tileHeight << 9) {
            x = Actor.ledgeX;
            y = Actor.ledgeY;
            nextState = 11;
            setSubState(16);
            return true;
        }
        // A platform starts substate 33 in state 67 at the platform's height, and the checks below
        // still run.
        if (Actor.onPlatform) {
            setSubState(33);
            super.setState(nextState = 67, (short)-1, (short)1);
            y = Actor.platformY << 8;
        }
        if (Actor.blockedFront) {
            velX = 0;
            // A wall in front with feet blocked starts a climb when key 1 or the back jump key is
            // pressed, or when flag 0x41000000 is set.
            if ((Engine.pressed(1 | oppositeKeyMask(false)) || hasFlag(0x41000000)) &&
                    Actor.blockedFeet) {
                setSubState(18);
                super.setState(16, (short)8, (short)-1);
                return true;
            }
        }
        if (Actor.onGround) {
            // On landing at a slope edge, with front and centre unsupported or back unsupported,
            // the actor slides instead of landing, under the same speed limit as ledges.
            if (Actor.slopeFound && (!Actor.groundFront && !Actor.groundCenter || !Actor.groundBack) && velY < TileMap.tileHeight << 9) {
                x = Actor.slopeX;
                y = Actor.slopeY;
                setFacing(Actor.slopeDir);
                setSubState(15);
                nextState = 13;
                clearFlag(0x40008000);
            } else if (Actor.onGround)
                setSubState(22);
            return true;
        }
        if (Actor.hitCeiling && velY < 0)
            velY = 0;
        return false;
    }

    /**
     * Looks for a type-13 sprite. Returns -2 after attaching to it when its flag -2147483640 is
     * set; returns its pixel x when it is within 2 tile widths and 6 tile heights, ahead and
     * facing the same way; returns -3 when it is farther but within 5 tile heights on both axes on
     * the side named by the facing flag; and returns -1 otherwise.
     */
    private int findPole() {
        Actor actor;
        if ((actor = findNearestSprite(13, 0, 240, 0, -1)) != null) {
            int i = Math.abs(actor.x - x);
            int j = Math.abs(actor.y - y);
            if (i < 2*TileMap.tileWidth << 8 && j < 6*TileMap.tileHeight << 8) {
                if (actor.hasFlag(-2147483640)) {
                    targetSprite = actor;
                    setSubState(19);
                    return -2;
                }
                if (actor.facing() == facing() && isAheadOf(actor))
                    return actor.x >> 8;
            } else if (hasFlag(-2147483647) == actor.x < x && i < 5*TileMap.tileHeight << 8 && j < 5*TileMap.tileHeight << 8) {
                return -3;
            }
        }
        return -1;
    }

    /**
     * The bits of i select grabZones boxes, lowest first; j tracks the box index. For example,
     * tryGrab(4) skips boxes 0 and 1 and tests box 2. The grab needs a 1 << 14 press or flag
     * 0x40004000.
     */
    private boolean tryGrab(int i)
    {
        int j = 0;
        while(i != 0 && ((i & 1) == 0 || (grabTarget = findCollidingSprite(j)) == null)) {
            i >>= 1;
            j++;
        }
        if(grabTarget == null || (!Engine.pressed(1 << 14) && !hasFlag(0x40004000)))
            return false;
        clearFlag(0x40004000);
        // The target's state depends on its type: 0 for type 1, 34 for type 3 and 21 for type 2.
        // Any other type keeps its state.
        if (grabTarget.type == 1)
            grabTarget.setState(0);
        else
        if (grabTarget.type == 3)
            grabTarget.setState(34);
        else
        if (grabTarget.type == 2)
            grabTarget.setState(21);
        grabTarget.setFlag(0x40000800);
        // The box index selects the grab move in setSubState(23).
        grabSlot = j;
        setSubState(23);
        return true;
    }

    /**
     * Returns the contact on the facing side when it is alive, within line of sight and inside box
     * boxIndex. Except for box 3 it must be type 1 or 2, share this actor's facing flag, and stand
     * on the side that flag names.
     */
    private Actor findCollidingSprite(int boxIndex) {
        Actor actor = null;
        Actor actor1;
        if ((actor1 = hasFlag(-2147483647) ? leftNeighbor : rightNeighbor) == null)
            return null;
        if (actor1.health <= 0)
            return null;
        if (boxIndex != 3 && (actor1.type != 1 && actor1.type != 2 || actor1.hasFlag(-2147483647) != hasFlag(-2147483647) || actor1.hasFlag(-2147483647) != x > actor1.x))
            return null;
        // Line of sight is tested from each actor's top edge in pixels.
        if (!GameEngine.lineOfSight(actor1.x >> 8, (actor1.y >> 8) + bounds[1], x >> 8, (y >> 8) + bounds[1]))
            return null;
        int j;
        // Box 1 is moved into target-relative pixels, with x from the target's x and y from its
        // bottom. For example, a left edge at 150 with the target at 200 becomes -50, which lies
        // inside box 0's range of -104 to 104.
        copyBounds(1, Actor.tmpBoxA);
        j = (actor1.y >> 8) + actor1.bounds[3];
        Actor.tmpBoxA[0] -= actor1.x >> 8;
        Actor.tmpBoxA[1] -= j;
        Actor.tmpBoxA[2] -= actor1.x >> 8;
        Actor.tmpBoxA[3] -= j;
        System.arraycopy(grabZones, boxIndex << 2, Actor.tmpBoxB, 0, 4);
        if (GameEngine.boundsOverlap(Actor.tmpBoxA, Actor.tmpBoxB)) {
            // For boxes 0 and 1, a target that overlaps the inner turnZones box is turned around
            // and null is returned.
            if (boxIndex == 0 || boxIndex == 1) {
                System.arraycopy(turnZones, boxIndex << 2, Actor.tmpBoxB, 0, 4);
                if (!GameEngine.boundsOverlap(Actor.tmpBoxA, Actor.tmpBoxB))
                    return actor1;
                actor1.bounceBack();
            } else
            {
                return actor1;
            }
        }
        return null;
    }

    /**
     * Substate 19 on a swing. timer wraps every 30 units. State 34 hangs and times the jump (set
     * at 9 or 12) and the turn (at 18). States 35 and 36 run the airborne checks once their delay
     * has passed.
     */
    private void updateSwinging() {
        timer %= 30;
        switch (state) {
        case 34:
            // Hanging deals 1 damage to any overlapping contact.
            checkAttackHit(1);
            if (engaged) {
                if (timer == 3 && !hasFlag(0x40000200)) {
                    setFlag(0x40020000);
                    turnDirection = Engine.direction;
                }
            } else {
                // Key mask 97 is keys 1, 32 and 64, so up or either jump key starts the jump when
                // the actor is not engaged.
                if (Engine.pressed(97)) {
                    turnDirection = Engine.direction;
                    setFlag(0x40020000);
                }
                if (Engine.pressed(12))
                    setFlag(0x40000200);
            }
            if (hasFlag(0x40020000)) {
                // With flag 0x40002000, set from the target's field 16400, the jump leaves at
                // timer 9 into state 36; otherwise it leaves at timer 12 into state 35.
                if (timer == 9 && hasFlag(0x40002000)) {
                    timer = 0;
                    clearFlag(0x44000000);
                    nextState = 36;
                }
                if (timer == 12) {
                    clearFlag(0x44000000);
                    nextState = 35;
                    timer = 0;
                    int i;
                    // Direction 1 means jump in the facing direction: 32 when flag -2147483647 is
                    // set, 64 otherwise. The actor turns if the chosen side disagrees with its
                    // flag, then moves one and a half tile widths that way, left for 32.
                    if ((i = turnDirection) == 1)
                        if(hasFlag(-2147483647))
                            i = 32;
                        else
                            i = 64;
                    if (i == 32 != hasFlag(-2147483647))
                        bounceBack();
                    x += (i == 32 ? -TileMap.tileWidth * 3 / 2 : TileMap.tileWidth * 3 / 2) << 8;
                    setFlag(0x41000000);
                }
            }
            // A turn restarts state 34 and then advances the animation 6 steps, or 18 when
            // halfSpeed is set.
            if (timer == 18 && hasFlag(0x40000200)) {
                clearFlag(0x40000200);
                bounceBack();
                super.setState(34);
                for (int j = 0; j < 6 * (GameEngine.halfSpeed ? 3 : 1); j++)
                    updateAnimation();

            }
            if (Engine.pressed(2) && !engaged) {
                setSubState(6);
                super.setState(9);
                // Key 2 drops below the target: y moves by the target's bottom plus 1, minus this
                // actor's top, in pixels.
                y += targetSprite.bounds[3] + 1 - bounds[1] << 8;
                return;
            }
            break;

        case 35:
            if (timer > 12)
                updateAirborne();
            if (hasFlag(0x48000000)) {
                setSubState(6);
                nextState = 10;
            }
            break;

        case 36:
            if (timer > 9 && updateAirborne())
                return;
            break;

        default:
            return;
        }
    }

    /**
     * Substate 17, vaulting over an edge. A ledge makes the actor hang, a ceiling makes it fall,
     * and the end of the vault continues as a climb in state 15.
     */
    private void updateVaulting() {
        GameEngine.refreshTiles();
        if (Actor.ledgeFound) {
            x = Actor.ledgeX;
            y = Actor.ledgeY;
            setSubState(16);
            nextState = 11;
            clearFlag(0x40008000);
        } else if (Actor.hitCeiling) {
            setSubState(6);
            super.setState(9, (short)8, (short)-1);
        } else if (hasFlag(0x48000000)) {
            setSubState(18);
            nextState = 15;
        }
    }

    /**
     * Substate 21 on a climbable surface. A target switches to swinging, and box 4 can grab during
     * the first 12 frame delays. The actor lets go when keys 1 and the forward jump key are
     * released, or when flag 0x48000000 is set.
     */
    private void updateScrambling() {
        if (targetSprite != null) {
            setSubState(19);
            return;
        }
        setFlag(0x40004000);
        if (timer < 12 * Actor.frameDelay() && tryGrab(16))
            return;
        clearFlag(0x40004000);
        if (scrambleEnded())
            return;
        if (!Engine.held(1 | oppositeKeyMask(true)) || hasFlag(0x48000000)) {
            // Letting go halves velX and keeps only downward velY; both are restored after
            // setSubState().
            int newVelX = velX >>= 1;
            int newVelY = velY > 0 ? velY : 0;
            setSubState(6);
            actionFlags |= 8;
            velX = newVelX;
            velY = newVelY;
        }
    }

    /**
     * Returns true after leaving the climb: to the swing entry on a state-2 object, to landing on
     * ground, or to a fall in state 10. It returns false only while the climb tile has no ceiling
     * or front ground and the actor is still off the ground.
     */
    private boolean scrambleEnded() {
        if (nearbySprite != null && nearbySprite.state == 2) {
            x = nearbySprite.x;
            y = nearbySprite.y;
            setSubState(27);
        } else
        if (Actor.onClimbTile && !Actor.hitCeiling && !Actor.groundFront)
            if(Actor.onGround) {
                setSubState(22);
                super.setState(nextState, (short)-1, (short)3);
            } else {
                return false;
            }
        else {
            setSubState(6);
            nextState = 10;
        }
        return true;
    }

    /**
     * Substate 16 hanging from a ledge. Losing the ledge or pressing key 2 drops the actor. Key 1,
     * or a clear flag 0x40008000, climbs up through slide state 12. The back jump key climbs away
     * with flag 0x40000100 so the climb ends in jump state 6.
     */
    private void updateHanging() {
        GameEngine.refreshTiles();
        if (!Actor.ledgeFound) {
            setSubState(6);
            super.setState(9, (short)8, (short)3);
        } else
        if (Engine.pressed(2)) {
            setSubState(6);
            super.setState(9, (short)8, (short)3);
            clearFlag(0x40008000);
        } else
        if (Engine.pressed(1) || !hasFlag(0x40008000)) {
            setSubState(15);
            setFlag(0x44000000);
            nextState = 12;
            clearFlag(0x40008000);
        } else
        if (Engine.pressed(oppositeKeyMask(false))) {
            setSubState(18);
            nextState = 15;
            setFlag(0x40000100);
            clearFlag(0x40008000);
        }
    }

    /**
     * Substates 0 and 22. Inputs are tested in a fixed order and the first that applies returns;
     * the block check (substate 29) does not return, so later checks still run.
     */
    private void updateStanding() {
        int j = visibleLeft == null && visibleRight == null ? 0 : 1;
        Actor actor;
        if (hasFlag(-2147483647))
            actor = visibleLeft;
        else
            actor = visibleRight;
        // After 150 timer units with no visible contact, the actor returns to state 0.
        if (timer >= 150 && j == 0)
            nextState = 0;
        if (tryGrab(1))
            return;
        // Off the ground while moving, the actor moves 16 pixels in the direction of velX. While
        // still, it tests the tile to the right of its box centre in the row below its feet. For
        // example, with bottom 159, tileHeight 16 and centre 115 with tileWidth 16, it tests row
        // 10, column 8. A value below 9 moves it right by 16 pixels, otherwise left.
        if (!Actor.onGround && !blocked) {
            if (velX != 0) {
                x += (16 * (velX > 0 ? 1 : -1)) << 8;
            } else {
                copyBounds(1, Actor.tmpBoxA);
                int k = ++Actor.tmpBoxA[3] / TileMap.tileHeight;
                int i = ((Actor.tmpBoxA[0] + Actor.tmpBoxA[2]) / 2) / TileMap.tileWidth;
                int l = k * TileMap.mapCols + i;
                if (TileMap.attributeLayer[l + 1] < 9)
                    x += 4096;
                else
                    x -= 4096;
            }
            setSubState(6);
            super.setState(9);
            return;
        }
        if (Actor.slopeFound && !Actor.groundCenter) {
            setFacing(Actor.slopeDir);
            x = Actor.slopeX;
            y = Actor.slopeY;
            nextState = 13;
            setSubState(15);
            setFlag(0x44000000);
            setFlag(0x40008000);
            return;
        }
        // Back key: the actor pushes when a contact is on its facing side and turns when none is;
        // this does not happen during landing.
        if (Engine.pressed(keyMask(false)) &&
                super.subState != 22) {
            if (actor != null)
                setSubState(28);
            else
                bounceBack();
            return;
        }
        if (Engine.held(keyMask(true))) {
            setSubState(1);
            clearFlag(0x44000000);
            nextState = 3;
            return;
        }
        if (Engine.pressed(oppositeKeyMask(false))) {
            setSubState(4);
            bounceBack();
            setFlag(0x44000000);
            return;
        }
        if (Engine.pressed(oppositeKeyMask(true))) {
            setSubState(4);
            setFlag(0x44000000);
            return;
        }
        if ((Engine.pressed(1) || Engine.held(1)) && actor != null)
            setSubState(29);
        if (Engine.pressed(1) && actor == null) {
            setSubState(4);
            setFlag(0x44000000);
            return;
        }
        // Attack, unless a matching unlaunched catapult makes it aim instead.
        if (Engine.pressed(1 << 14)) {
            if (catapult == null || catapult.facing() != facing() ||
                    catapult.launched) {
                setSubState(2);
                return;
            }
            setSubState(30);
            return;
        }
        if (Engine.pressed(2)) {
            // Key 2 starts a slide when standing at a slope edge, and crouches otherwise.
            if (Actor.slopeFound && (!Actor.groundFront || !Actor.groundBack)) {
                setFacing(Actor.slopeDir);
                x = Actor.slopeX;
                y = Actor.slopeY;
                nextState = 13;
                setSubState(15);
                setFlag(0x44000000);
                setFlag(0x40008000);
                return;
            }
            setSubState(5);
            return;
        }
        if (super.subState == 22 && hasFlag(0x48000000))
            setSubState(0);
        if (state == 31 && hasFlag(0x48000000))
            nextState = 1;
    }

    /**
     * Substate 30. Back cancels and turns, forward walks, and either one empties the charge and
     * sets flag -2147483640 on sharedEffect off. Pressing every frame nets +6, so the seventh
     * press reaches the cap: 36 + 7 - 1 = 42, clamped to 40.
     */
    private void updateAiming() {
        if (Engine.pressed(keyMask(false))) {
            setSubState(0);
            bounceBack();
            aimCharge = 0;
            sharedEffect.clearFlag(-2147483640);
        } else
        if (Engine.held(keyMask(true))) {
            setSubState(1);
            clearFlag(0x44000000);
            nextState = 3;
            sharedEffect.clearFlag(-2147483640);
            aimCharge = 0;
        } else {
            if (Engine.pressed(1 << 14))
                aimCharge += 7;
            aimCharge--;
            aimCharge = Math.max(0, aimCharge);
            aimCharge = Math.min(maxAimCharge, aimCharge);
            if (catapult.launched) {
                setSubState(0);
                aimCharge = 0;
                sharedEffect.clearFlag(-2147483640);
            }
        }
    }

    /**
     * Substate 5. Crouch state 8 stands on key mask 97 when there is no ceiling, steps forward
     * into state 14, turns on back, and attacks on 1 << 14 when there is no ceiling. State 14
     * returns to 8 when flag 0x48000000 is set.
     */
    private void updateCrouching() {
        if (Actor.slopeFound && !Actor.groundCenter) {
            setFacing(Actor.slopeDir);
            x = Actor.slopeX;
            y = Actor.slopeY;
            nextState = 13;
            setSubState(15);
            setFlag(0x44000000);
            setFlag(0x40008000);
            return;
        }
        if (!Actor.onGround && !blocked) {
            setSubState(6);
            super.setState(9);
            x += 16 * facing() << 8;
            return;
        }
        if (state == 8) {
            if (Engine.pressed(97)) {
                GameEngine.refreshTiles();
                if (!Actor.hitCeiling) {
                    setSubState(0);
                    return;
                }
            } else
            {
                if (Engine.pressed(keyMask(true))) {
                    nextState = 14;
                    return;
                }
                if (Engine.pressed(keyMask(false))) {
                    bounceBack();
                    return;
                }
                if (Engine.pressed(1 << 14) && !Actor.hitCeiling)
                    setSubState(2);
            }
        } else
        if (state == 14 && hasFlag(0x48000000))
            nextState = 8;
    }

    /**
     * Substate 1. Holding forward at an edge vaults, placing x at edgeX minus bounds[8] in pixels.
     */
    private void updateWalking() {
        if (Actor.slopeFound && !Actor.groundCenter) {
            setFacing(Actor.slopeDir);
            x = Actor.slopeX;
            y = Actor.slopeY;
            nextState = 13;
            setSubState(15);
            setFlag(0x44000000);
            setFlag(0x40008000);
            return;
        }
        if (Actor.edgeFound && Engine.held(keyMask(true))) {
            setSubState(17);
            x = Actor.edgeX - (bounds[8] << 8);
            super.setState(22, (short)8, (short)-1);
            return;
        }
        if (!Actor.onGround && !blocked) {
            setSubState(6);
            super.setState(9);
            x += 16 * facing() << 8;
            return;
        }
        if (Engine.pressed(1) || Engine.pressed(oppositeKeyMask(true))) {
            setSubState(4);
            setFlag(0x44000000);
            return;
        }
        // Flag 0x40010000 records that 0x48000000 was seen during this walk, so releasing forward
        // stands in state 31 instead of the default.
        if (hasFlag(0x48000000))
            setFlag(0x40010000);
        if (!Engine.held(keyMask(true))) {
            if (hasFlag(0x40010000)) {
                setSubState(0);
                nextState = 31;
                clearFlag(0x40010000);
            } else {
                setSubState(0);
            }
            return;
        } else {
            return;
        }
    }

    /**
     * Substate 8. Hits on a ladder (42) or a bar (47) return to that mode. Other hurt states
     * slide, fall, or stand again once flag 0x48000000 is set, with state 28 crouching.
     */
    private void updateHurt() {
        boolean flag = hasFlag(0x48000000);
        switch (state) {
        case 42:
            if (flag)
                setSubState(20);
            break;

        case 47:
            if (flag)
                setSubState(34);
            break;

        default:
            if (Actor.slopeFound && !Actor.groundCenter) {
                setFacing(Actor.slopeDir);
                x = Actor.slopeX;
                y = Actor.slopeY;
                nextState = 13;
                setSubState(15);
                setFlag(0x44000000);
                setFlag(0x40008000);
                return;
            }
            if (!Actor.onGround && !blocked) {
                setSubState(6);
                super.setState(9);
                x += 16 * facing() << 8;
                return;
            }
            if (flag)
                if (state == 28)
                    setSubState(5);
                else if (state == 47)
                    setSubState(34);
                else
                    setSubState(0);
            break;
        }
        // Bits 24 and 25 hold the view still while hurt, though a visible contact still centres x.
        cameraFlags |= 0x3000000;
    }

    /**
     * Substate 4. Wind-up state 4 leads to 5. In 5 and 6, the airborne checks run first, then a
     * climb tile while rising starts scrambling, a ceiling starts a fall, and ground stands the
     * actor in state 1.
     */
    private void updateJumping() {
        switch (state) {
        case 5:
        case 6:
            setFlag(0x44000000);
            if (updateAirborne())
                break;
            if (Engine.held(1 | oppositeKeyMask(true)) && Actor.onClimbTile &&
                    velY <= 0) {
                setSubState(21);
                break;
            }
            if (Actor.hitCeiling) {
                setSubState(6);
                nextState = 9;
            }
            if (Actor.onGround) {
                setSubState(0);
                nextState = 1;
                clearFlag(0x44000000);
            }
            break;

        case 4:
            if (hasFlag(0x48000000))
                nextState = 5;
            break;
        }
    }

    private static void showContinue() {
        GameCanvas.setScene(13);
    }

    /**
     * Turns counted hits into burst steps. For example, at burstCooldown 4 and burstCount 5 the
     * count becomes 6, idleTicks restarts, and 130 updates later both counters return to 0.
     */
    private static void updateBurst() {
        if (burstCooldown >= burstInterval && burstCount < maxBurst) {
            burstCooldown = 0;
            burstCount = Math.min(maxBurst, ++burstCount);
            if (burstCount == maxBurst)
                idleTicks = 0;
        }
        if (burstCount == maxBurst) {
            idleTicks++;
            if (idleTicks >= burstResetTime) {
                burstCount = 0;
                burstCooldown = 0;
            }
        }
    }

    /**
     * Substate 2. A hit counts toward the burst and spawns an effect. When flag 0x48000000 is set,
     * the chain continues only if the facing contact is alive and 1 << 14 was pressed during the
     * combo window (0x40800000); otherwise the actor stands.
     */
    private void updateAttacking() {
        Actor actor = hasFlag(-2147483647) ? leftNeighbor : rightNeighbor;
        if (checkAttackHit(10)) {
            setFlag(0x40080000);
            burstCooldown++;
            // A hit from checkAttackHit() needs one neighbor, so this pick (facing side, then
            // left, then right) is never null. (bounds[1] + bounds[3]) << 7 is their midpoint in
            // scaled units.
            Actor hit = actor != null ? actor : leftNeighbor != null ? leftNeighbor : rightNeighbor;
            Actor.spawn(12, 0, hit.x, hit.y + (hit.bounds[1] + hit.bounds[3] << 7), facing() == -1);
        }
        if (hasFlag(0x48000000)) {
            if (actor != null && actor.health > 0 && hasFlag(0x40800000)) {
                if (actor.type == 2) {
                    if (state == 64) {
                        nextState = state + 1;
                        openComboWindow();
                        actor.setState(27);
                    } else if (state == 65) {
                        // The type-2 finisher needs a full burst gauge. Both actors get flag
                        // 0x42000000, the target goes to state 29, and actionFlags 0 stops pushes
                        // during the finisher.
                        if (burstCount == maxBurst) {
                            nextState = state + 1;
                            setFlag(0x42000000);
                            setState(state + 1);
                            actor.setFlag(0x42000000);
                            actor.setState(29, (short)9, (short)-1);
                            actionFlags = 0;
                            x = offsetFromTarget(actor);
                        } else {
                            setSubState(0);
                        }
                    }
                } else if (state == 58) {
                    nextState = 59;
                    openComboWindow();
                } else if (state == 59) {
                    // The second hit continues only if it landed. Types 1 and 3 get finisher 60
                    // with a full gauge, and state 65 otherwise; types 25, 28, 29 and 30 always go
                    // to 65.
                    if (hasFlag(0x40080000)) {
                        if (actor.type == 1) {
                            if (burstCount == maxBurst) {
                                nextState = 60;
                                actor.setSubState(7);
                                actor.setState(5);
                                actor.setFlag(0x44000000);
                                x = offsetFromTarget(actor);
                                Actor.spawn(14, 0, x, y, facing() == -1);
                            } else {
                                nextState = 65;
                            }
                        } else if (actor.type == 3) {
                            if (burstCount == maxBurst) {
                                nextState = 60;
                                actor.setState(42);
                                actor.setFlag(0x44000000);
                                x = offsetFromTarget(actor);
                                Actor.spawn(14, 0, x, y, facing() == -1);
                            } else {
                                nextState = 65;
                            }
                        } else if (actor.type == 29 || actor.type == 28 || actor.type == 25 || actor.type == 30) {
                            nextState = 65;
                        }
                    } else {
                        setSubState(0);
                    }
                } else if (state == 65) {
                    setSubState(0);
                }
            } else if (state == 66) {
                super.setState(1, (short)8, (short)-1);
                setSubState(0);
            } else {
                setSubState(0);
            }
            // Both chain flags are cleared each time a step ends, so each step needs its own hit
            // and press.
            clearFlag(0x40080000);
            clearFlag(0x40800000);
        }
    }

    /**
     * Gap in pixels between the facing box edges, using bounds[0] as left and bounds[2] as right;
     * it is negative when the boxes overlap. For example, x 100 with right edge 10, and the other
     * at 130 with left edge -10, gives 120 - 110 = 10.
     */
    public final int horizontalDistance(Actor actor) {
        int distance;
        if (x < actor.x)
            distance = (actor.x >> 8) + actor.bounds[0] - ((x >> 8) + bounds[2]);
        else
            distance = (x >> 8) + bounds[0] - ((actor.x >> 8) + actor.bounds[2]);

        return distance;
    }

    /**
     * Gives 6 frames for the next 1 << 14 press, clears any earlier press flag and restarts the
     * state timer.
     */
    private void openComboWindow() {
        cooldownTimer = 6;
        clearFlag(0x40800000);
        timer = 0;
    }

    /**
     * Compares attack box 2 with each neighbor's box 1 and passes damage i to takeHit() unchanged.
     * The left neighbor is tested first, and its result is returned without testing the right one.
     */
    private boolean checkAttackHit(int i) {
        copyBounds(2, Actor.tmpBoxA);
        if (leftNeighbor != null) {
            leftNeighbor.copyBounds(1, Actor.tmpBoxB);
            if (GameEngine.boundsOverlap(Actor.tmpBoxA, Actor.tmpBoxB))
                return leftNeighbor.takeHit(this, i);
        }
        if (rightNeighbor != null) {
            rightNeighbor.copyBounds(1, Actor.tmpBoxB);
            if (GameEngine.boundsOverlap(Actor.tmpBoxA, Actor.tmpBoxB))
                return rightNeighbor.takeHit(this, i);
        }
        return false;
    }

    /**
     * Returns 8 or 4, swapped by flag -2147483647; substate 25 shows key 4 moving x down and key 8
     * moving x up.
     */
    private int keyMask(boolean flag) {
        if(flag ^ hasFlag(-2147483647))
            return 8;
        else
            return 4;
    }

    /**
     * Returns jump key 64 or 32, swapped by the same facing flag.
     */
    private int oppositeKeyMask(boolean flag) {
        if(flag != hasFlag(-2147483647))
            return 64;
        else
            return 32;
    }

    /**
     * Returns false and changes nothing in substates 12, 8, 32, 6 and 15, or while invulnerable.
     * Blocking (29) takes no damage and enters state 24. Otherwise damage is applied and the
     * reaction depends on prevSubState.
     */
    public final boolean takeHit(Actor actor, int i) {
        if (super.subState != 12 && super.subState != 8 && super.subState != 32 && super.subState != 6 && super.subState != 15 && !invulnerable) {
            if (super.subState == 29) {
                super.setState(nextState = 24);
                return true;
            }
            health -= i;
            invulnerable = true;
            resetTimer = resetDelay;
            // During landing the damage stays but there is no reaction, so fall damage from
            // setSubState(22) cannot break the landing.
            if (super.subState == 22)
                return false;
            if (health <= 0) {
                if (super.subState == 30) {
                    aimCharge = 0;
                    sharedEffect.clearFlag(-2147483640);
                }
                // Dying while hanging falls first (substate 32) and enters the death state on
                // landing.
                if (super.subState == 16) {
                    setSubState(32);
                    return true;
                }
                setSubState(12);
                // A death on a bar or ladder uses its own state and camera fallback; any other
                // death uses state 29.
                if (prevSubState == 34) {
                    super.setState(48);
                    fallbackFlags = 1542;
                } else if (prevSubState == 20) {
                    super.setState(43);
                    fallbackFlags = 2055;
                } else {
                    super.setState(29);
                }
                setFlag(0x44000000);
            } else {
                if (super.subState == 30) {
                    aimCharge = 0;
                    sharedEffect.clearFlag(-2147483640);
                }
                setSubState(8);
                if (prevSubState == 5) {
                    super.setState(28);
                    return true;
                }
                if (prevSubState == 16) {
                    setSubState(6);
                    super.setState(9, (short)8, (short)3);
                    return true;
                }
                if (prevSubState == 34) {
                    super.setState(47);
                    return true;
                }
                if (prevSubState == 20) {
                    super.setState(42);
                    return true;
                }
                if (prevSubState == 4 || prevSubState == 6) {
                    clearFlag(0x42000000);
                    super.setState(26);
                    return true;
                }
                // A type-22 attacker in state 2 knocks the actor 8 pixels (2048 scaled) away from
                // itself; the actor is pushed right when the attacker is at or left of its x.
                if (actor.type == 22 && actor.state == 2) {
                    if (prevSubState == 4 || prevSubState == 6) {
                        super.velX = 8 * -facing() << 8;
                        super.velY = -1792;
                        super.accelY = 768;
                        clearFlag(0x42000000);
                    } else {
                        super.setState(26);
                        super.velX = 8 * (actor.x - x <= 0 ? 1 : -1) << 8;
                    }
                } else {
                    super.setState(26);
                }
            }
            return true;
        } else {
            return false;
        }
    }
}
