/*
 * Simulates one car in fixed-point arithmetic and draws it. Thrust, braking and steering feed the
 * RigidBody motion, and updateSlip and applyDamping pull the travel direction (moveAngle) back
 * toward the heading (angle) and shed speed. Armor is kept per body section in six slots, and
 * collisions, weapons and the two level hazards lower it. Each car owns a weapon whose stages
 * tickWeapon advances and drawWeapon shows. The static drop and roadblock hazards are driven only
 * through the player's car, from render, and they hit every active car in ConfigParser's 17
 * vehicle slots through the shared collider box. readConfig must fill the static base values
 * before the constructor or initialize copies them.
 */
package app.engine;

import java.io.DataInputStream;
import java.io.IOException;

import unnamed.Main;

public final class Vehicle extends RigidBody {
    /**
     * Read by displayFrame: 1 or -1 makes the player's car lean by four sprite frames in that
     * direction, and any other value draws the plain heading frame.
     */
    public static int steerDir = 0;
    public static SpriteSheet dropSheet;
    /**
     * Drop hazard state, shared by all cars. Phase 0 moves dropY down from 0 to endY in stepSize
     * steps. Phase 1 plays the impact animation, timed by elapsedMs. dropX and dropY are screen
     * pixels, and dropCameraX remembers the camera x that scrolling shifts dropX against.
     */
    public static boolean dropActive = false;
    public static int dropPhase = 0;
    public static int dropX;
    public static int dropY;
    public static int endY;
    public static int stepSize;
    public static long elapsedMs = 0L;
    public static int dropCameraX;
    public static SpriteSheet roadblockPanel;
    /**
     * Roadblock hazard state. roadblockState 0 slides the panel toward the player, 1 plays its
     * opening animation, 2 strikes, and 3 slides it off to the left. strikeCount ends the cycle
     * after three strikes, and splitHeight is the drop from the panel to the car, captured when
     * state 1 begins.
     */
    public static boolean roadblockActive = false;
    public static int strikeCount = 0;
    public static long roadblockHoldTime = 0L;
    public static int roadblockState = 0;
    public static int roadblockX;
    public static int roadblockY;
    public static int roadblockCameraX;
    public static long roadblockAnimTime = 0L;
    public static int splitHeight;
    /**
     * Indexed by effectType 0 to 2. Higher effect types draw from ConfigParser's shared sheets
     * instead.
     */
    private static SpriteSheet[] effectSprites = new SpriteSheet[3];
    /**
     * Types 0 to 2 use effectSprites, 3 to 6 use ConfigParser.effectSheet, and 7 draws frame 16 of
     * the weapon sheet. effectStart is 0 while nothing plays.
     */
    public int effectType;
    public long effectStart;
    public int weaponType;
    /**
     * Counts down in tickWeapon by the same elapsed amount that advances weaponTime. fireWeapon
     * refuses to start until it is exactly 0.
     */
    public int cooldown;
    public boolean weaponReady;
    /**
     * True while an attack runs. fireWeapon starts nothing while it is set, and the
     * weapon-specific update code clears it.
     */
    public boolean busy;
    public long weaponTime;
    /**
     * Length of a timed attack. Weapons 1, 4 and 5 ignore it and end through their stages.
     */
    public long attackDuration;
    public static final int MIN_SPEED = FixedMath.EPSILON;
    public static final int WALL_FRICTION = FixedMath.RESTITUTION;
    public static final int WALL_BOUNCE = FixedMath.RESTITUTION;
    public static final int CAR_FRICTION = FixedMath.ONE + FixedMath.FRICTION_BONUS;
    public static final int CAR_BOUNCE = FixedMath.ONE + FixedMath.BOUNCE_BONUS;
    /**
     * drawDamage draws DAMAGE_ICONS[section] plus DAMAGE_ICON_OFFSETS[level] for each section.
     * Levels 1 and 2 share an offset, so a section at level 3 draws icon 267 + 12 for section 2.
     */
    public static final int[] DAMAGE_ICONS = {265, 266, 267, 268, 269, 270};
    public static final int[] DAMAGE_ICON_OFFSETS = {0, DAMAGE_ICONS.length, DAMAGE_ICONS.length, DAMAGE_ICONS.length * 2, DAMAGE_ICONS.length * 3};
    /**
     * Hard hits divide the collision force by this value, which readConfig loads.
     */
    public static int damageDivisor;
    /**
     * Half length and half width of a car box. initialize copies them into halfExtents, and the
     * beam weapon also uses the length as its step size.
     */
    public static final int[] SIZE = {FixedMath.toFixed(19), FixedMath.toFixed(8)};
    public static final int[] TRUCK_SIZE = {FixedMath.toFixed(44), FixedMath.toFixed(14)};
    /**
     * drawMarker reads only entries 0 and 1.
     */
    public static final int[] MARKER_IMAGES;
    /**
     * Loaded by readConfig. maxSpeed, accelStep and brakeDecel are then overwritten with fixed
     * values there.
     */
    public static int accelStep;
    public static int brakeDecel;
    public static int maxSpeed;
    public static int maxTurnRate;
    public static int reverseAccel;
    public static int maxReverse;
    /**
     * Per-car tuning copied into handling. As used below: 0 and 1 bound the speed part of the turn
     * drag, 2 and 3 its slip part, 4 is the steer rate, 5 is how fast moveAngle returns to the
     * heading, 6 is the largest slip kept, 7 and 8 are linear drag while gripping and while
     * sliding, and 9 is the turn-rate threshold in applyDamping.
     */
    public static int[] baseHandling;
    public static int[] baseArmor;
    /**
     * Scratch box reused by collisionMask for each section test, so that method must not run for
     * two cars at once.
     */
    public static Box probeBox;
    public int[] previousCenter;
    public int accel;
    public boolean braking;
    public boolean coasting;
    /**
     * Set to 80000 by onCollision and reduced by delta each physics step. While it is positive,
     * updateSlip keeps an eighth of any slip beyond the handling[6] limit.
     */
    public int hitTimer;
    public int topSpeed;
    public int turnLimit;
    public int model;
    /**
     * Frame 0 to 16 for the current heading. flip is 0 or 2, where 2 mirrors the sprite;
     * updateFrame sets both and displayFrame may toggle flip.
     */
    public int frame;
    public int flip;
    public int[] handling;
    /**
     * While set, updateSlip leaves moveAngle alone. Any static or car collision clears it.
     */
    public boolean stuck;
    public int[] armor;
    public int[] maxArmor;
    /**
     * Per section, 0 for undamaged up to 4 for no armor left, computed only by updateDamageLevels.
     */
    public int[] damageLevels;
    /**
     * Scales the damage this car deals when it is the source of a collision.
     */
    public int ramFactor;
    /**
     * -1 when idle. 0 raises ram damage, 2 is a speed boost, and 3 cuts incoming damage. Action 1
     * is an instant repair and is never stored here.
     */
    public int activeAction;
    public int actionTimer;
    public int lastDamage;
    public boolean lightHit;
    /**
     * World centres of the six armor sections, rebuilt by computeCorners. Collision masks use bit
     * i for section i.
     */
    public int[][] sectionCenters = new int[6][2];
    public static final int MASS;
    public static final int LIGHT_MASS;
    public static final int HEAVY_MASS;
    private int spriteIndex;
    public static SpriteSheet[] carSprites;
    /**
     * Integer percent scale used by applyDamping to shrink angular drag without fractions.
     */
    public static int percentScale;
    public static final int HARD_HIT;
    /**
     * Shared by all cars and rewritten in place by every computeCorners call, so they describe
     * whichever car ran it last.
     */
    public static int[] frontOffset;
    public static int[] sideOffset;
    public static int[] rearOffset;
    public static int[] oppositeSideOffset;
    /**
     * Rows 0 and 1 are the front sections, 2 and 3 the middle, 4 and 5 the rear. Even rows add
     * oppositeSideOffset and odd rows add sideOffset.
     */
    public static final int[][][] SECTION_OFFSETS;
    /**
     * Maps contact index 0 to 3 onto section bits: 0 gives bit 4, 1 gives bit 0, 2 gives bit 1, 3
     * gives bit 5.
     */
    public static final int[] CONTACT_MASKS;
    public static final int FRAME_ANGLE_OFFSET;
    public int weaponStage;
    public int aimJitter;
    public int[] hitPoint = new int[2];
    /**
     * Return value of the last sheet draw for the weapon. updateMissile, updateHoming and
     * updateHammer treat -1 as the animation having finished.
     */
    public int animFrame;
    public int beamStep;
    /**
     * One box shared by the hazards, missiles and probes. Each user resets it immediately before
     * testing the vehicle slots.
     */
    public static RigidBody collider;
    private int weaponFrame;
    private int weaponFlip;
    private int[] projectileVelocity = new int[2];
    private int[] projectilePos = new int[2];
    private int launchAngle;
    private Vehicle homingTarget;
    private int homingSteps;
    private int cameraOffset;
    private int cameraStep;

    static {
        MARKER_IMAGES = new int[]{111, 108, 110, 106, 107, 109};
        baseHandling = new int[10];
        baseArmor = new int[6];
        probeBox = new Box();
        MASS = FixedMath.toFixed(4);
        LIGHT_MASS = FixedMath.toFixed(2);
        HEAVY_MASS = FixedMath.toFixed(64);
        carSprites = new SpriteSheet[5];
        percentScale = 100;
        HARD_HIT = FixedMath.toFixed(20);
        frontOffset = new int[2];
        sideOffset = new int[2];
        rearOffset = new int[2];
        oppositeSideOffset = new int[2];
        // The rows hold references to the offset arrays rather than copies, so computeCorners
        // updating those arrays updates this table. The middle rows use ZERO_VECTOR for no
        // lengthwise shift.
        SECTION_OFFSETS = new int[][][]{{frontOffset, oppositeSideOffset}, {frontOffset, sideOffset}, {FixedMath.ZERO_VECTOR, oppositeSideOffset}, {FixedMath.ZERO_VECTOR, sideOffset}, {rearOffset, oppositeSideOffset}, {rearOffset, sideOffset}};
        CONTACT_MASKS = new int[]{16, 1, 2, 32};
        FRAME_ANGLE_OFFSET = FixedMath.ANGLE_SHIFT;
        collider = new RigidBody();
    }

    /**
     * dropSheet serves as the loaded marker. Clearing roadblockPanel too lets loadSprites reload
     * the hazard and effect sheets on its next call.
     */
    public static void releaseSprites() {
        if (dropSheet != null) {
            dropSheet = null;
            roadblockPanel = null;
            for (int index = 0; index < carSprites.length; index++) {
                carSprites[index] = null;
            }
            for (int index = 0; index < effectSprites.length; index++) {
                effectSprites[index] = null;
            }
        }
    }

    // Sprite frame for the current heading; the player's car leans while steering.
    private int displayFrame() {
        // Non-player cars keep the frame cached by their last updateFrame, which leaves flip
        // untouched.
        if (this != ConfigParser.getVehicle(ConfigParser.getPlayerIndex())) {
            return frame;
        }
        // Each call starts again from the heading's own frame and flip, so repeated calls agree.
        updateFrame();
        int result = frame;
        // Steering shifts the frame by four toward the turn, and the sign reverses when the sprite
        // is mirrored.
        if (steerDir == 1 || steerDir == -1) {
            result = frame + (steerDir == 1 ? 1 : -1) * (flip == 0 ? 1 : -1) * 4;
        }
        // Past frame 16 the index reflects back and the mirroring toggles. For example, frame 14
        // with flip 0 and steerDir 1 gives 18, which becomes frame 14 with flip 2.
        if (result > 16) {
            result = 16 - (result - 16);
            if (flip == 2) {
                flip = 0;
            } else {
                flip = 2;
            }
        } else {
            if (result >= 0) {
                return result;
            }
            // A negative result reflects through zero the same way. Frame 2 with flip 0 and
            // steerDir -1 gives -2, which becomes frame 2 mirrored.
            result *= -1;
            if (flip == 2) {
                flip = 0;
            } else {
                flip = 2;
            }
        }
        return result;
    }

    /**
     * Starts a drop aimed at screen point (x, y) shifted by the camera offset. The drop falls from
     * the top of the screen to that point in steps of one thirtieth of the height.
     */
    public static void startDrop(int x, int y) {
        dropActive = true;
        int[] offset;
        // The vector comes from FileLoader's scratch stack and must be released by the pop at the
        // end of this method.
        ConfigParser.fillCameraOffset(offset = FileLoader.pushZeroed());
        dropX = x + FixedMath.toInt(offset[0]);
        dropY = 0;
        endY = y + FixedMath.toInt(offset[1]);
        stepSize = endY / 30;
        dropPhase = 0;
        // EPSILON marks that no camera x has been captured yet, and updateDrop stores the real one
        // on its first run.
        dropCameraX = FixedMath.EPSILON;
        FileLoader.pop();
    }

    public final void drawDrop() {
        if (!dropActive) {
            return;
        }
        // Only the player's car draws the hazard, so it appears once per frame.
        if (this != ConfigParser.getVehicle(ConfigParser.getPlayerIndex())) {
            return;
        }
        switch (dropPhase) {
            case 0:
                // The shadow at the landing point grows with progress, using frames 2 to 7 as
                // dropY runs from 0 to endY.
                dropSheet.draw(GameScreen.screenGraphics, 2 + dropY * 5 / endY, System.currentTimeMillis(), dropX, endY, 0, true);
                // Falling body, drawn at the current height.
                dropSheet.draw(GameScreen.screenGraphics, 0, System.currentTimeMillis(), dropX, dropY, 0, true);
                return;
            case 1:
                // Impact animation, timed by elapsedMs from updateDrop rather than the wall clock.
                dropSheet.draw(GameScreen.screenGraphics, 1, elapsedMs, dropX, dropY, 0, true);
                break;
            default:
                break;
        }
    }

    private void updateDrop(int[] camera) {
        if (dropActive && !Main.gamePaused && !MenuState.isMenuOpen()) {
            // The capture happens before the player check, so whichever car updates first supplies
            // the starting camera x.
            if (dropCameraX == FixedMath.EPSILON) {
                dropCameraX = camera[0];
            }
            if (this != ConfigParser.getVehicle(ConfigParser.getPlayerIndex())) {
                return;
            }
            int shift;
            // The shift is counted in whole pixels, and the reference is moved only when at least
            // one pixel has passed, so slower scrolling builds up until it shifts the drop.
            if ((shift = FixedMath.toInt(camera[0] - dropCameraX)) != 0) {
                dropCameraX = camera[0];
            }
            dropX += shift;
            long nextElapsed;
            switch (dropPhase) {
                case 0:
                    // After landing, elapsedMs restarts at 0 for the impact animation.
                    dropY += stepSize;
                    if (dropY >= endY) {
                        dropPhase = 1;
                        nextElapsed = 0L;
                        break;
                    }
                    return;
                case 1:
                    // The impact lasts until animation 1 of the drop sheet ends. Its duration is
                    // multiplied by 10 to compare it with elapsedMs.
                    if (elapsedMs >= dropSheet.animDurations[1] * 10) {
                        dropActive = false;
                        int[] size = new int[2];
                        byte index = ModelTable.getModelType(45);
                        SpriteSheet sprite;
                        int frameIndex = (sprite = ModelTable.models[index]).frameAt(2, 0L, true);
                        int frameId = sprite.frameIds[frameIndex] & 0xff;
                        // The impact box is twice the size of the ModelTable entry 45 frame.
                        size[0] = FixedMath.toFixed(sprite.frameWidth(frameId)) * 2;
                        size[1] = FixedMath.toFixed(sprite.frameHeight(frameId)) * 2;
                        int[] position = new int[2];
                        // Screen pixels go back to world space by subtracting the camera, then the
                        // box is shifted by half its width and a quarter of its height.
                        position[0] = FixedMath.toFixed(dropX) - camera[0] - size[0] / 2;
                        position[1] = FixedMath.toFixed(dropY) - camera[1] - size[1] / 4;
                        collider.reset(0, position, 128, size);
                        int[] normal = FileLoader.pushZeroed();
                        int[] point = FileLoader.pushZeroed();
                        int[] depth = FileLoader.pushZeroed();
                        for (int slot = 0; slot < 17; slot++) {
                            Vehicle vehicle;
                            // Every active car the box touches gets force toFixed(160), which is
                            // at least HARD_HIT. The damage therefore goes through damageDivisor,
                            // and collisionMask picks the sections.
                            if ((vehicle = ConfigParser.vehicles[slot]) != null && ConfigParser.isActive(vehicle) && collider.collide(vehicle, point, normal, depth)) {
                                vehicle.onCollision(collider, null, FixedMath.toFixed(160));
                            }
                        }
                        // Releases the three scratch vectors pushed above, keeping FileLoader's
                        // stack balanced.
                        FileLoader.popN(3);
                    }
                    // elapsedMs advances even on the tick that ends the drop, but drawDrop and
                    // updateDrop ignore it once dropActive is false.
                    nextElapsed = elapsedMs + FixedMath.toInt(GameState.getFrameDelta() * 1000 / GameState.getTimeScale());
                    break;
                default:
                    return;
            }
            elapsedMs = nextElapsed;
        }
    }

    /**
     * A call while a roadblock is already running keeps its position and state, but still resets
     * the height and the strike count.
     */
    public static void startRoadblock() {
        if (!roadblockActive) {
            roadblockActive = true;
            roadblockHoldTime = 0L;
            roadblockState = 0;
            // The panel enters just off the left or right edge of the 360-pixel screen, one
            // ModelTable entry 52 width away.
            roadblockX = GameScreen.randomRange(0, 1) == 0 ? -FixedMath.toInt(ModelTable.getModelSize(52)[0]) : 360 + FixedMath.toInt(ModelTable.getModelSize(52)[0]);
            roadblockCameraX = FixedMath.EPSILON;
        }
        roadblockY = 0;
        strikeCount = 0;
    }

    public final void drawRoadblock() {
        if (this != ConfigParser.getVehicle(ConfigParser.getPlayerIndex())) {
            return;
        }
        if (!roadblockActive) {
            return;
        }
        // States 0 and 3 draw the idle frames against the wall clock, while 1 and 2 follow
        // roadblockAnimTime.
        switch (roadblockState) {
            case 0:
            case 3:
                roadblockPanel.draw(GameScreen.screenGraphics, 0, System.currentTimeMillis(), roadblockX, roadblockY, 0, true);
                return;
            case 1:
                roadblockPanel.draw(GameScreen.screenGraphics, 1, roadblockAnimTime, roadblockX, roadblockY, 0, true);
                return;
            case 2:
                // The clip is saved because state 2 draws the panel in two clipped parts and must
                // restore the caller's clip afterwards.
                int clipX = GameScreen.screenGraphics.getClipX();
                int clipY = GameScreen.screenGraphics.getClipY();
                int clipWidth = GameScreen.screenGraphics.getClipWidth();
                int clipHeight = GameScreen.screenGraphics.getClipHeight();
                // Animation 3 is shown only above splitHeight, and animation 2 is drawn lower by
                // splitHeight at full height.
                GameScreen.screenGraphics.setClip(0, 0, 360, splitHeight);
                roadblockPanel.draw(GameScreen.screenGraphics, 3, roadblockAnimTime, roadblockX, roadblockY, 0, true);
                GameScreen.screenGraphics.setClip(0, 0, 360, 640);
                roadblockPanel.draw(GameScreen.screenGraphics, 2, roadblockAnimTime, roadblockX, roadblockY + splitHeight, 0, true);
                GameScreen.screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
                break;
            default:
                break;
        }
    }

    /**
     * targetX and targetY are the player's screen pixel position, as passed by render.
     */
    private void updateRoadblock(int targetX, int targetY, int[] camera) {
        if (roadblockActive && !Main.gamePaused && !MenuState.isMenuOpen()) {
            if (roadblockCameraX == FixedMath.EPSILON) {
                roadblockCameraX = camera[0];
            }
            if (this != ConfigParser.getVehicle(ConfigParser.getPlayerIndex())) {
                return;
            }
            int shift;
            if ((shift = FixedMath.toInt(camera[0] - roadblockCameraX)) != 0) {
                roadblockCameraX = camera[0];
            }
            roadblockX += shift;
            switch (roadblockState) {
                case 0:
                    // The panel closes in on the car's x by 2 pixels per update, snapping to it
                    // rather than overshooting.
                    if (targetX > roadblockX) {
                        roadblockX += 2;
                        if (roadblockX > targetX) {
                            roadblockX = targetX;
                        }
                    } else if (targetX < roadblockX) {
                        roadblockX -= 2;
                        if (roadblockX < targetX) {
                            roadblockX = targetX;
                        }
                    }
                    // roadblockX is held between -90 and 450 so the panel cannot drift far off the
                    // 360-wide screen.
                    if (roadblockX < -90) {
                        roadblockX = -90;
                    } else if (roadblockX > 450) {
                        roadblockX = 450;
                    }
                    // Once aligned, the panel waits until roadblockHoldTime reaches 1000 before
                    // opening. Any misalignment restarts that wait.
                    if (roadblockX == targetX) {
                        if (roadblockHoldTime >= 1000L) {
                            roadblockAnimTime = 0L;
                            // roadblockY is 0 after startRoadblock, so splitHeight normally equals
                            // the car's screen y.
                            splitHeight = targetY - roadblockY;
                            roadblockState = 1;
                        }
                        break;
                    }
                    roadblockHoldTime = 0L;
                    break;
                case 1:
                    // State 1 lasts for animation 1 of the panel, then the strike state starts
                    // with a fresh timer.
                    if (roadblockAnimTime >= roadblockPanel.animDurations[1] * 10) {
                        roadblockAnimTime = 0L;
                        roadblockState = 2;
                    }
                    break;
                case 2:
                    if (roadblockAnimTime >= roadblockPanel.animDurations[3] * 10) {
                        strikeCount++;
                        // After each strike the panel returns to tracking. The third strike sends
                        // it away in state 3.
                        if (strikeCount < 3) {
                            roadblockState = 0;
                            roadblockHoldTime = 0L;
                            break;
                        }
                        roadblockState = 3;
                        break;
                    }
                    // The strike box matches the ModelTable entry 52 frame, centred at the lowered
                    // panel position.
                    int[] size = new int[2];
                    byte index = ModelTable.getModelType(52);
                    SpriteSheet sprite;
                    int frameIndex = (sprite = ModelTable.models[index]).frameAt(2, 0L, true);
                    int frameId = sprite.frameIds[frameIndex] & 0xff;
                    size[0] = FixedMath.toFixed(sprite.frameWidth(frameId));
                    size[1] = FixedMath.toFixed(sprite.frameHeight(frameId));
                    int[] position = new int[2];
                    position[0] = FixedMath.toFixed(roadblockX) - camera[0] - size[0] / 2;
                    position[1] = FixedMath.toFixed(roadblockY + splitHeight) - camera[1] - size[1] / 2;
                    collider.reset(0, position, 128, size);
                    int[] normal = FileLoader.pushZeroed();
                    int[] point = FileLoader.pushZeroed();
                    int[] depth = FileLoader.pushZeroed();
                    for (int slot = 0; slot < 17; slot++) {
                        Vehicle vehicle;
                        if ((vehicle = ConfigParser.vehicles[slot]) != null && ConfigParser.isActive(vehicle) && collider.collide(vehicle, point, normal, depth)) {
                            // Force toFixed(10) is below HARD_HIT, so each touched car takes force
                            // / 120 as a light hit. This repeats on every update of the strike,
                            // not once per strike.
                            vehicle.onCollision(collider, null, FixedMath.toFixed(10));
                        }
                    }
                    FileLoader.popN(3);
                    break;
                case 3:
                    // The panel leaves once it is two model widths past the left edge.
                    int width = FixedMath.toInt(ModelTable.getModelSize(52)[0]) * 2;
                    roadblockX -= 2;
                    if (roadblockX < -width) {
                        roadblockActive = false;
                    }
                    break;
                default:
                    break;
            }
            // Both timers advance on every update; roadblockHoldTime is cleared whenever the tracking
            // state needs a fresh second.
            roadblockHoldTime += FixedMath.toInt(GameState.getFrameDelta() * 1000 / GameState.getTimeScale());
            roadblockAnimTime += FixedMath.toInt(GameState.getFrameDelta() * 1000 / GameState.getTimeScale());
        }
    }

    /**
     * The current effectType, not the new one, chooses which animation length gates the
     * replacement.
     */
    public final void setEffect(int type) {
        long now = System.currentTimeMillis();
        // Effect types 3 to 6 map to effectSheet animations 4, 0, 2 and 3. Types 0 to 2 and 7 use
        // animation 0.
        int animation = 0;
        if (effectType == 3) {
            animation = 4;
        } else if (effectType == 4) {
            animation = 0;
        } else if (effectType == 5) {
            animation = 2;
        } else if (effectType == 6) {
            animation = 3;
        } else if (effectType == 7 && now - effectStart > ConfigParser.effectSheet.animDurations[0] * 10) {
            effectType = type;
            effectStart = now;
        }
        // A new effect only replaces the current one once its animation has finished.
        if (effectStart == 0L || (effectType < 3 ? now - effectStart > effectSprites[effectType].animDurations[animation] * 10
                : now - effectStart > ConfigParser.effectSheet.animDurations[animation] * 10)) {
            // effectStart of 0 means nothing is playing, because drawEffect zeroes it when an
            // effect's animation runs out.
            effectType = type;
            effectStart = now;
        }
    }

    /**
     * Copies the static base values, so readConfig must have run first.
     */
    public Vehicle(int[] position, int direction, int layer, int model) {
        super(MASS, position, direction, SIZE, layer);
        previousCenter = new int[2];
        moveAngle = angle;
        speed = 0;
        angularVelocity = 0;
        braking = false;
        coasting = false;
        this.model = model;
        handling = new int[10];
        for (int index = 0; index < 10; index++) {
            handling[index] = baseHandling[index];
        }
        accel = accelStep;
        topSpeed = maxSpeed;
        turnLimit = maxTurnRate;
        armor = new int[6];
        maxArmor = new int[6];
        damageLevels = new int[6];
        ramFactor = FixedMath.ONE;
        activeAction = -1;
        actionTimer = 0;
        setArmor(baseArmor);
        updateFrame();
        // weaponType starts at 0 as a field default, so this call only switches to no weapon
        // without the pickup effect. spriteIndex stays 0 until initialize sets it.
        setWeapon(-1);
        busy = false;
    }

    /**
     * Loads car sheets for a race. All slots except the player's share one randomly chosen sheet.
     */
    public static void loadSprites() {
        int variant;
        // Pick a random car sprite that differs from the player's car.
        while ((variant = GameScreen.nextRandom(5)) == MenuState.selectedCar) {
        }
        // The loop above retries until the random value differs from the player's car.
        carSprites[0] = Main.loadSprite("play2.ajo", variant - 1);
        for (int index = 1; index < 5; index++) {
            carSprites[index] = carSprites[0];
        }
        // Loaded after the shared fill, so the player's slot keeps its own sheet even when it is
        // slot 0.
        carSprites[MenuState.selectedCar] = Main.loadSprite("play" + MenuState.selectedCar + ".ajo");
        // Hazard and effect sheets are loaded only while roadblockPanel is null, so they survive
        // between races until releaseSprites clears them.
        if (roadblockPanel == null) {
            roadblockPanel = Main.loadSprite("roadblock6.ajo");
            dropSheet = Main.loadSprite("roadblock0.ajo");
            effectSprites[0] = Main.loadSprite("effect_ice.ajo");
            effectSprites[1] = Main.loadSprite("effect_oil.ajo");
            effectSprites[2] = Main.loadSprite("effect_dust.ajo");
        }
    }

    /**
     * Fields are read in stream order: six ints of motion tuning, ten handling values, three
     * skipped ints, six armor values and the damage divisor.
     */
    public static void readConfig(DataInputStream stream) throws IOException {
        accelStep = stream.readInt();
        maxSpeed = stream.readInt();
        brakeDecel = stream.readInt();
        maxTurnRate = stream.readInt();
        reverseAccel = stream.readInt();
        maxReverse = stream.readInt();
        for (int index = 0; index < 10; index++) {
            baseHandling[index] = stream.readInt();
        }
        stream.readInt();
        stream.readInt();
        stream.readInt();
        for (int index = 0; index < 6; index++) {
            baseArmor[index] = stream.readInt();
        }
        damageDivisor = stream.readInt();
        // The loaded top speed, acceleration and braking are replaced by 80% of 100, 7 and 3 in
        // fixed-point units.
        maxSpeed = FixedMath.toFixed(100) * 8 / 10;
        accelStep = FixedMath.toFixed(7) * 8 / 10;
        brakeDecel = FixedMath.toFixed(3) * 8 / 10;
        ConfigLoadState.refresh();
    }

    /**
     * Sets both maximum and current armor, so every section starts undamaged.
     */
    public final void setArmor(int[] values) {
        for (int index = 0; index < 6; index++) {
            maxArmor[index] = values[index];
            armor[index] = values[index];
        }
        updateDamageLevels();
    }

    /**
     * Raises each section's maximum by amount and fully repairs the section to the new maximum.
     */
    public final void addArmor(int amount) {
        for (int index = 0; index < 6; index++) {
            maxArmor[index] += amount;
            armor[index] = maxArmor[index];
        }
        updateDamageLevels();
    }

    public final void updateDamageLevels() {
        for (int index = 0; index < 6; index++) {
            // Level is 4 times the lost share, truncated. For example, maxArmor 100 with armor 40
            // gives 60 × 4 / 100 = 2.4, so level 2. Armor from 0 to max gives levels 0 to 4.
            damageLevels[index] = FixedMath.toInt(FixedMath.divide((maxArmor[index] - armor[index]) * 4, maxArmor[index]));
        }
    }

    /**
     * Resets a car for reuse at a new spot. It repeats the constructor's setup and also picks the
     * sprite, box size and mass from the model.
     */
    public final void initialize(int[] position, int direction, int model) {
        FixedMath.copy(position, center);
        angle = direction;
        // The corners and section centres are rebuilt at once because the position and angle were
        // replaced directly.
        computeCorners();
        moveAngle = angle;
        speed = 0;
        // Runs with speed already 0, so no leftover momentum carries into the new placement.
        applyMomentum();
        angularVelocity = 0;
        turnInput = 0;
        accel = accelStep;
        topSpeed = maxSpeed;
        turnLimit = maxTurnRate;
        braking = false;
        coasting = false;
        for (int index = 0; index < 10; index++) {
            handling[index] = baseHandling[index];
        }
        this.model = model;
        // Models 6 and 7 draw a random sprite other than the player's; 6 is light, 7 is the heavy
        // truck with the larger box.
        if (this.model >= 6) {
            // render indexes carSprites, which has five entries, with spriteIndex, so lower models
            // use their own slot.
            int variant;
            while ((variant = GameScreen.nextRandom(5)) == MenuState.selectedCar) {
            }
            spriteIndex = variant;
        } else {
            spriteIndex = this.model;
        }
        // Model 7 uses the larger box and mass toFixed(64), model 6 uses mass toFixed(2), and all
        // others use toFixed(4).
        if (this.model == 7) {
            FixedMath.copy(TRUCK_SIZE, halfExtents);
            mass = HEAVY_MASS;
        } else if (this.model == 6) {
            FixedMath.copy(SIZE, halfExtents);
            mass = LIGHT_MASS;
        } else {
            FixedMath.copy(SIZE, halfExtents);
            mass = MASS;
        }
        ramFactor = FixedMath.ONE;
        activeAction = -1;
        actionTimer = 0;
        setArmor(baseArmor);
        updateFrame();
        // Clears the weapon. Pickup logic in setWeapon runs only when a weapon is later given.
        setWeapon(-1);
        busy = false;
        aimJitter = 0;
    }

    /**
     * delta is the step length. drag is added to the car's own linear drag.
     */
    public final void updatePhysics(int delta, int drag) {
        // An action's timer counts down by delta. On the first step after it runs out, clearAction
        // ends the action and boostFlag is dropped.
        if (activeAction != -1) {
            if (actionTimer > 0) {
                actionTimer -= delta;
            } else {
                if (activeAction == 2) {
                    MenuState.boostFlag = false;
                }
                clearAction();
            }
            // boostFlag survives a step only while the boost action itself is active.
            if (activeAction != 2) {
                MenuState.boostFlag = false;
            }
        }
        if (hitTimer > 0) {
            hitTimer = Math.max(0, hitTimer - delta);
        }
        // Thrust and steering input go into the body before the drag terms are worked out.
        applyImpulse(delta);
        // Turn drag is taken from the slip before updateSlip moves moveAngle.
        int angularDrag = computeTurnDrag();
        // Java evaluates updateSlip first, then the remaining slip. The whole-number quotient is 0
        // until slip reaches the handling[6] limit, so the sliding drag only adds in when the car
        // slides at the limit.
        applyDamping(updateSlip(delta) * (FixedMath.toInt(Math.abs(FixedMath.angleDelta(angle, moveAngle))) / FixedMath.toInt(handling[6])) + drag, angularDrag);
    }

    public final void updateMovement(int delta) {
        // Spin rate is capped at ±turnLimit before integrating.
        if (angularVelocity > turnLimit) {
            angularVelocity = turnLimit;
        } else if (angularVelocity < -turnLimit) {
            angularVelocity = -turnLimit;
        }
        // The position before moving is kept in previousCenter.
        FixedMath.copy(center, previousCenter);
        applyMomentum();
        integrate(delta);
        computeCorners();
        updateFrame();
        // Weapons tick after the frame is updated, because their hit boxes and facing checks use
        // this step's heading.
        tickWeapon(delta);
    }

    private void updateFrame() {
        // The integer angle is reduced to 0 to 511. Bits 4 to 7 give 16 frames for each half of
        // the range.
        int value = FixedMath.toInt(angle + FRAME_ANGLE_OFFSET - FixedMath.ANGLE_ORIGIN) & 0x1ff;
        frame = value >> 4 & 0xf;
        // The upper half mirrors the lower one. Value 300 gives 300 >> 4 = 18, masked to 2, so the
        // frame is 16 - 2 = 14 with flip 2. Value 256 gives frame 16.
        if (value >= 256) {
            flip = 2;
            frame = 16 - frame;
            return;
        }
        flip = 0;
    }

    private void applyDamping(int linearDrag, int angularDrag) {
        // Above the handling[9] rate, angular drag shrinks with the excess. For example, range 10
        // and excess 4 keep 60% of the drag, and range is at least 1 so the division is defined.
        if (Math.abs(angularVelocity) > handling[9]) {
            int excess = Math.min(maxTurnRate, Math.abs(angularVelocity)) - handling[9];
            int range;
            if ((range = FixedMath.toInt(maxTurnRate - handling[9] / 2)) <= 0) {
                range = 1;
            }
            angularDrag = angularDrag * ((range - FixedMath.toInt(excess)) * percentScale / range) / percentScale;
        }
        // A queued brake takes one brakeDecel off the speed and stops at 0 rather than reversing.
        // The flag is consumed here.
        if (braking && Math.abs(speed) > 0) {
            braking = false;
            int sign = FixedMath.sign(speed);
            speed -= sign * brakeDecel;
            if (sign != FixedMath.sign(speed)) {
                speed = 0;
            }
        }
        // Both speeds are multiplied by one minus their drag, so drag ONE stops the motion and
        // drag 0 keeps it.
        speed = (int) FixedMath.mul(FixedMath.ONE - linearDrag, speed);
        angularVelocity = (int) FixedMath.mul(FixedMath.ONE - angularDrag, angularVelocity);
    }

    /**
     * Pulls moveAngle toward the heading and returns the linear drag for this step: handling[7]
     * while the slip stays within handling[6], or handling[8] when it has to be clamped.
     */
    private int updateSlip(int delta) {
        int drag = handling[7];
        moveAngle = FixedMath.normalizeAngle(moveAngle);
        angle = FixedMath.normalizeAngle(angle);
        int slip;
        // Slip beyond a right angle is read as moving backwards. Speed changes sign and moveAngle
        // turns half around, so the body rolls in reverse along its heading.
        if (Math.abs(slip = FixedMath.angleDelta(moveAngle, angle)) > FixedMath.RIGHT_ANGLE) {
            speed = -speed;
            moveAngle = FixedMath.normalizeAngle(moveAngle + FixedMath.HALF_TURN);
            slip = FixedMath.angleDelta(moveAngle, angle);
        }
        if (slip > 0) {
            if (stuck) {
                return drag;
            }
            // Positive slip lowers moveAngle by handling[5] scaled by delta. Overshooting past the
            // heading snaps it onto the heading.
            moveAngle = (int) (moveAngle - FixedMath.mul(delta, handling[5]));
            int remaining;
            if ((remaining = FixedMath.angleDelta(moveAngle, angle)) < 0) {
                moveAngle = angle;
                return drag;
            }
            if (remaining <= handling[6]) {
                return drag;
            }
            // If slip remains beyond the limit it is clamped there. During hitTimer an eighth of
            // the excess is kept, so limit 10 and remaining 26 give angle + 12.
            int extra = hitTimer > 0 ? remaining - handling[6] : 0;
            moveAngle = angle + handling[6] + extra / 8;
        } else {
            // Zero slip needs no change. The negative branch below mirrors the positive one with
            // the signs reversed.
            if (slip >= 0) {
                return drag;
            }
            if (stuck) {
                return drag;
            }
            moveAngle = (int) (moveAngle + FixedMath.mul(delta, handling[5]));
            int remaining;
            if ((remaining = FixedMath.angleDelta(angle, moveAngle)) < 0) {
                moveAngle = angle;
                return drag;
            }
            if (remaining <= handling[6]) {
                return drag;
            }
            int extra = hitTimer > 0 ? remaining - handling[6] : 0;
            moveAngle = angle - (handling[6] + extra / 8);
        }
        return handling[8];
    }

    /**
     * Turn drag is the sum of two linear blends. The first runs from handling[0] at standstill to
     * handling[1] at topSpeed. The second runs from handling[2] with no slip to handling[3] at the
     * handling[6] slip limit.
     */
    private int computeTurnDrag() {
        int currentSpeed = FixedMath.toInt(speed);
        int top = FixedMath.toInt(topSpeed);
        int speedRange = handling[1] - handling[0];
        // For example, handling[0] = 2 and handling[1] = 6 at half of topSpeed give base 4.
        // Reversing gives values below handling[0].
        int base = handling[0] + speedRange * currentSpeed / top;
        // The raw angle difference is used here, capped at the limit.
        int slip = Math.abs(FixedMath.toInt(moveAngle - angle));
        int limit = FixedMath.toInt(handling[6]);
        if (slip > limit) {
            slip = limit;
        }
        int slipRange = handling[3] - handling[2];
        return base + (handling[2] + slipRange * slip / limit);
    }

    /**
     * Resolves contacts with the wall tiles using the wall bounce and friction constants. Any
     * contact frees a stuck car.
     */
    public final boolean collideStatic(int[] offset, int[][] tiles, int[] result) {
        boolean hit;
        if (hit = resolveContacts(offset, tiles, result, WALL_BOUNCE, WALL_FRICTION)) {
            stuck = false;
        }
        return hit;
    }

    /**
     * Resolves both cars at once with car-to-car bounce and friction, which are ONE plus their
     * bonuses.
     */
    public final boolean collideWith(Vehicle other) {
        return resolveCollisionTwoWay(other, CAR_BOUNCE, CAR_FRICTION);
    }

    /**
     * Applies damage from one hit to the sections the source touches, or, when source is null, to
     * the sections named in contacts.
     */
    public final void onCollision(RigidBody source, int[] contacts, int force) {
        int damage;
        // A hit at or above HARD_HIT divides the force by damageDivisor. Anything softer divides
        // it by 120 and counts as a light hit.
        if (force >= HARD_HIT) {
            damage = force / damageDivisor;
            lightHit = false;
        } else {
            damage = force / 120;
            lightHit = true;
        }
        // Only another Vehicle scales damage by its ramFactor and by ramDamageFactor during its
        // ram action. The hazard and probe collider is a plain RigidBody and skips this.
        if (source != null && source.getClass() == getClass()) {
            damage = (int) FixedMath.mul(((Vehicle) source).ramFactor, damage);
            if (((Vehicle) source).activeAction == 0) {
                damage = (int) FixedMath.mul(ConfigParser.ramDamageFactor, damage);
            }
        }
        // The shield action scales the damage this car takes.
        if (activeAction == 3) {
            damage = (int) FixedMath.mul(ConfigParser.shieldFactor, damage);
        }
        int mask = source != null ? collisionMask(source) : contactMask(contacts);
        for (int index = 0; index < 6; index++) {
            if ((mask & 1 << index) != 0) {
                armor[index] = Math.max(0, armor[index] - damage);
            }
        }
        // damageLevels is not refreshed here, so drawDamage and fillDamageStates show the old
        // levels until updateDamageLevels runs.
        lastDamage = damage;
        hitTimer = 80000;
        stuck = false;
    }

    /**
     * Adds forward thrust only while under topSpeed, so a boost raises the cap.
     */
    public final void accelerateForward() {
        if (speed < topSpeed) {
            thrust += accel;
        }
    }

    public final void addThrust(int amount) {
        thrust += amount;
    }

    /**
     * Adds reverse thrust until speed reaches -maxReverse.
     */
    public final void brakeForward() {
        if (speed > -maxReverse) {
            thrust -= reverseAccel;
        }
    }

    /**
     * Takes effect once, in the next applyDamping.
     */
    public final void queueBrake() {
        braking = true;
        coasting = false;
    }

    public final int getSteerRate() {
        return handling[4];
    }

    /**
     * Below MIN_SPEED, speed is raised to MIN_SPEED in its current direction, so the car can turn
     * from a standstill; speed 0 counts as forward. Left steering lowers turnInput.
     */
    public final void steerLeft(int amount) {
        if (amount == 0) {
            return;
        }
        if (speed < MIN_SPEED && speed >= 0) {
            speed = MIN_SPEED;
        } else if (speed > -MIN_SPEED && speed < 0) {
            speed = -MIN_SPEED;
        }
        turnInput -= amount;
    }

    public final void steerRight(int amount) {
        if (amount == 0) {
            return;
        }
        if (speed < MIN_SPEED && speed >= 0) {
            speed = MIN_SPEED;
        } else if (speed > -MIN_SPEED && speed < 0) {
            speed = -MIN_SPEED;
        }
        turnInput += amount;
    }

    /**
     * Velocity follows moveAngle, the travel direction, not the heading.
     */
    public final int[] getVelocity(int[] out) {
        FixedMath.fromAngle(speed, moveAngle, out);
        return out;
    }

    /**
     * Action 1 restores repairFactor of each section's maximum, capped at the maximum, and leaves
     * any running action and damageLevels as they are.
     */
    public final void startAction(int action, int duration) {
        if (action == 1) {
            // Repair: restore a share of every section's armor.
            for (int index = 0; index < 6; index++) {
                int repair = (int) FixedMath.mul(ConfigParser.repairFactor, maxArmor[index]);
                armor[index] = Math.min(maxArmor[index], armor[index] + repair);
            }
            return;
        }
        // Starting an action ends the current one first, so a boost's extra top speed is removed
        // before it can stack.
        clearAction();
        activeAction = action;
        actionTimer = duration;
        // The boost raises the cap and jumps straight to it.
        if (activeAction == 2) {
            topSpeed += ConfigParser.boostSpeed;
            speed = topSpeed;
        }
    }

    /**
     * Undoing the boost subtracts the same ConfigParser.boostSpeed added in startAction.
     */
    public final void clearAction() {
        if (activeAction == -1) {
            return;
        }
        if (activeAction == 2) {
            topSpeed -= ConfigParser.boostSpeed;
        }
        actionTimer = 0;
        activeAction = -1;
    }

    @Override
    public final void computeCorners() {
        super.computeCorners();
        // The front offset is two thirds of the half length along the heading. The side offset is
        // half the half width across it. The rear and opposite-side offsets are their negatives.
        FixedMath.fromPolar(halfExtents[0] * 2 / 3, FixedMath.toInt(angle), frontOffset);
        FixedMath.fromPolar(halfExtents[1] / 2, FixedMath.toInt(angle + FixedMath.RIGHT_ANGLE), sideOffset);
        FixedMath.negate(frontOffset, rearOffset);
        FixedMath.negate(sideOffset, oppositeSideOffset);
        // Each section centre is the body centre plus its lengthwise and sideways offsets from
        // SECTION_OFFSETS.
        for (int index = 0; index < 6; index++) {
            FixedMath.add(center, SECTION_OFFSETS[index][0], sectionCenters[index]);
            FixedMath.add(sectionCenters[index], SECTION_OFFSETS[index][1], sectionCenters[index]);
        }
    }

    // Bit mask of the six body sections that touch the other box.
    private int collisionMask(Box other) {
        // Each section is probed with a box one third of the half length long and half the half
        // width wide, centred on that section.
        int mask = 0;
        probeBox.angle = angle;
        probeBox.halfExtents[0] = halfExtents[0] / 3;
        probeBox.halfExtents[1] = halfExtents[1] / 2;
        for (int index = 0; index < 6; index++) {
            FixedMath.copy(sectionCenters[index], probeBox.center);
            probeBox.computeCorners();
            // Both overlap directions must agree before a section counts as touching.
            if (probeBox.overlaps(other) && other.overlaps(probeBox)) {
                mask |= 1 << index;
            }
        }
        return mask;
    }

    /**
     * Contact indices of -1 are skipped. Others map through CONTACT_MASKS.
     */
    private static int contactMask(int[] contacts) {
        int mask = 0;
        for (int index = 0; index < contacts.length; index++) {
            if (contacts[index] != -1) {
                mask |= CONTACT_MASKS[contacts[index]];
            }
        }
        // Touching the front and the rear on one side also marks that side's middle section. For
        // example, contacts {1, 0, -1, -1} give 17, then 21.
        if ((mask & 1) != 0 && (mask & 0x10) != 0) {
            mask |= 4;
        } else if ((mask & 2) != 0 && (mask & 0x20) != 0) {
            mask |= 8;
        }
        return mask;
    }

    /**
     * Draws in layers and then advances the hazards, which use this car's screen position.
     */
    public final void render(int[] camera) {
        int[] screen = FileLoader.pushZeroed();
        // Adding camera turns the world centre into screen coordinates. updateDrop and
        // updateRoadblock reverse this by subtracting it.
        FixedMath.add(center, camera, screen);
        int x = FixedMath.toInt(screen[0]);
        int y = FixedMath.toInt(screen[1]);
        // Effects 0 to 2 and weapon 4 are drawn under the car. Other effects and weapons go over
        // it.
        drawEffect(x, y, true);
        drawWeapon(camera, x, y, true);
        // displayFrame runs before the draw because it may change flip, which the draw call reads.
        int spriteFrame = displayFrame();
        if (carSprites[spriteIndex] != null) {
            carSprites[spriteIndex].draw(ConfigLoadState.graphics, spriteFrame, 0L, x, y, flip == 2 ? 2 : 0, false);
        }
        drawWeapon(camera, x, y, false);
        drawEffect(x, y, false);
        // Every car calls the hazard updates. Non-player cars only capture the camera x there and
        // return.
        updateDrop(camera);
        updateRoadblock(x, y, camera);
        FileLoader.pop();
    }

    /**
     * Draws this car's weapon for the current stage. Types 0, 2, 3 and 6 share the draw at the
     * end, while 1, 4 and 5 draw inside their own cases.
     */
    private void drawWeapon(int[] camera, int x, int y, boolean beforeCar) {
        int[] screen = new int[2];
        // Weapon 4 is drawn beneath the car, all others over it.
        if (beforeCar ^ weaponType == 4) {
            return;
        }
        int frameIndex = 0;
        if (weaponType != -1) {
            switch (weaponType) {
                case 0:
                    // Frames 0 to 16 follow the heading. While a beam fires toward a frame below
                    // 8, the frame moves up by 19 and the beam is drawn.
                    frameIndex = displayFrame() % 17;
                    if (busy && frameIndex < 8) {
                        frameIndex += 19;
                        drawBeam(camera, x, y);
                    }
                    break;
                case 1:
                    switch (weaponStage) {
                        case 0:
                            frameIndex = displayFrame() % 17;
                            break;
                        case 1:
                        case 2:
                            frameIndex = weaponFrame;
                            break;
                        case 4:
                            frameIndex = 2;
                            break;
                        default:
                            break;
                    }
                    // In flight the missile is drawn at its own position with the flip recorded at
                    // launch. At its stage 4 the explosion comes from the effect sheet, and
                    // animFrame records when it ends.
                    if (weaponStage == 2 || weaponStage == 1) {
                        FixedMath.add(projectilePos, camera, screen);
                        x = FixedMath.toInt(screen[0]);
                        y = FixedMath.toInt(screen[1]);
                        ConfigParser.weaponSheet.draw(GameScreen.screenGraphics, frameIndex, weaponTime, x, y, weaponFlip, true);
                    } else if (weaponStage == 4) {
                        FixedMath.add(projectilePos, camera, screen);
                        x = FixedMath.toInt(screen[0]);
                        y = FixedMath.toInt(screen[1]);
                        animFrame = ConfigParser.effectSheet.draw(GameScreen.screenGraphics, frameIndex, weaponTime, x, y, 0, false);
                    } else {
                        animFrame = ConfigParser.weaponSheet.draw(GameScreen.screenGraphics, frameIndex, weaponTime, x, y, flip == 2 ? 2 : 0, false);
                    }
                    break;
                case 2:
                    frameIndex = displayFrame() % 17;
                    if (busy && displayFrame() < 8) {
                        frameIndex = displayFrame() + 17;
                    }
                    break;
                case 3:
                    frameIndex = displayFrame() % 17;
                    if (busy && displayFrame() < 8) {
                        frameIndex = displayFrame() + 17;
                    }
                    break;
                case 4:
                    // Weapon 4 appears only as its projectile or explosion, never on the car.
                    if (weaponStage == 1 || weaponStage == 2 || weaponStage == 3) {
                        FixedMath.add(projectilePos, camera, screen);
                        ConfigParser.weaponSheet.draw(GameScreen.screenGraphics, weaponFrame, weaponTime, FixedMath.toInt(screen[0]), FixedMath.toInt(screen[1]), flip == 2 ? 2 : 0, true);
                    } else if (weaponStage == 4) {
                        FixedMath.add(projectilePos, camera, screen);
                        x = FixedMath.toInt(screen[0]);
                        y = FixedMath.toInt(screen[1]);
                        animFrame = ConfigParser.effectSheet.draw(GameScreen.screenGraphics, 2, weaponTime, x, y, 0, false);
                    }
                    break;
                case 5:
                    if (busy) {
                        frameIndex = weaponFrame;
                    }
                    // While idle, frame 0 is drawn with its last argument set. While swinging, the
                    // frame chosen in fireWeapon is drawn and animFrame tracks its end.
                    animFrame = ConfigParser.weaponSheet.draw(GameScreen.screenGraphics, frameIndex, weaponTime, x, y, weaponFlip, !busy);
                    break;
                case 6:
                    frameIndex = busy ? 1 : 0;
                    break;
                default:
                    break;
            }
            // Shared draw for weapon types 0, 2, 3 and 6 at the car's position and mirroring.
            if (weaponType != 4 && weaponType != 1 && weaponType != 5) {
                ConfigParser.weaponSheet.draw(GameScreen.screenGraphics, frameIndex, weaponTime, x, y, flip == 2 ? 2 : 0, true);
            }
        }
    }

    /**
     * Draws effects 0 to 2 under the car and 3 to 7 over it. Once an effect's animation has run
     * out, effectStart is set to 0.
     */
    private void drawEffect(int x, int y, boolean beforeCar) {
        if (beforeCar && effectType > 2 || !beforeCar && effectType < 3) {
            return;
        }
        long now = System.currentTimeMillis();
        int animation = 0;
        if (effectType == 3) {
            animation = 4;
        } else if (effectType == 4) {
            animation = 0;
        } else if (effectType == 5) {
            animation = 2;
        } else if (effectType == 6) {
            animation = 3;
        } else if (effectType == 7) {
            // Effect 7 is timed by animation 0 of the weapon sheet and draws its frame 16.
            // setEffect gates it with effectSheet instead.
            if (effectStart != 0L && now - effectStart < ConfigParser.weaponSheet.animDurations[0] * 10) {
                ConfigParser.weaponSheet.draw(GameScreen.screenGraphics, 16, now - effectStart, x, y, 0, false);
                return;
            }
            effectStart = 0L;
            return;
        }
        // Time since effectStart is checked against the same animation chosen above, scaled by 10.
        if (effectStart != 0L && (effectType < 3 ? now - effectStart < effectSprites[effectType].animDurations[animation] * 10
                : now - effectStart < ConfigParser.effectSheet.animDurations[animation] * 10)) {
            if (effectType != 3 && effectType != 4 && effectType != 5 && effectType != 6) {
                effectSprites[effectType].draw(GameScreen.screenGraphics, animation, now - effectStart, x, y, 0, false);
                return;
            }
            ConfigParser.effectSheet.draw(GameScreen.screenGraphics, animation, now - effectStart, x, y, 0, false);
            return;
        }
        effectStart = 0L;
    }

    /**
     * Draws one step of the beam and its hit marker. SIZE[0] in whole pixels is the step length.
     */
    private void drawBeam(int[] camera, int x, int y) {
        int step = FixedMath.toInt(SIZE[0]);
        int[] start = new int[2];
        int[] end = new int[2];
        // Step 0 picks a new aim offset from -12 to 12, added to the heading for the far end of
        // each segment and for the probes.
        if (beamStep == 0) {
            aimJitter = GameScreen.randomRange(-12, 12);
        } else {
            // Step n draws the segment from n to n + 1 step lengths ahead of the car.
            start[0] = step * beamStep;
            start[1] = 0;
            end[0] = step * (1 + beamStep);
            end[1] = 0;
            FixedMath.rotate(start, angle, start);
            FixedMath.rotate(end, angle + aimJitter, end);
            // The beam is white, and the clip is widened to the whole 360 by 640 screen without
            // being restored.
            GameScreen.screenGraphics.setColor(16777215);
            GameScreen.screenGraphics.setClip(0, 0, 360, 640);
            GameScreen.screenGraphics.drawLine(x + start[0], y + start[1], x + end[0], y + end[1]);
        }
        // The marker goes at hitPoint, which probeTargets set to the struck car's centre or to the
        // end of the beam's reach.
        FixedMath.add(hitPoint, camera, end);
        end[0] = FixedMath.toInt(end[0]);
        end[1] = FixedMath.toInt(end[1]);
        ConfigParser.weaponSheet.draw(GameScreen.screenGraphics, 17, System.currentTimeMillis(), end[0], end[1], 0, true);
    }

    /**
     * Starts an attack when a weapon is held, its cooldown is 0 and no attack is running. Some
     * weapons also need the car to face one half of the frames.
     */
    public final void fireWeapon() {
        if (weaponType == -1) {
            return;
        }
        if (cooldown != 0) {
            return;
        }
        if (!busy) {
            boolean ready = false;
            // Types 0, 1 and 3 need a display frame below 8. Type 4 and the default case fire at
            // any heading, and the default case covers type 2.
            switch (weaponType) {
                case 0:
                    attackDuration = 2000L;
                    beamStep = 0;
                    if (displayFrame() < 8) {
                        ready = true;
                    }
                    break;
                case 1:
                    if (displayFrame() < 8) {
                        setStage(1);
                        ready = true;
                    }
                    break;
                case 3:
                    attackDuration = 1000L;
                    if (displayFrame() < 8) {
                        ready = true;
                    }
                    break;
                case 4:
                    setStage(1);
                    ready = true;
                    break;
                // The hammer uses swing frame 1 unmirrored below frame 4, frame 2 following the
                // car's mirroring from 4 to 7, and does not fire from 8 up.
                case 5:
                    if (displayFrame() < 4) {
                        weaponFrame = 1;
                        weaponFlip = 0;
                        ready = true;
                        break;
                    }
                    if (displayFrame() < 8) {
                        weaponFrame = 2;
                        weaponFlip = flip == 2 ? 2 : 0;
                        ready = true;
                        break;
                    }
                    busy = false;
                    break;
                case 6:
                    attackDuration = ConfigParser.weaponSheet.animDurations[1] * 10;
                    ready = true;
                    break;
                default:
                    attackDuration = 2000L;
                    ready = true;
                    break;
            }
            // The cooldown is the table value for this weapon and level times 1000, counted down
            // once the attack ends.
            if (ready) {
                cooldown = getWeaponCooldown() * 1000;
                busy = true;
                weaponTime = 0L;
            }
        }
    }

    /**
     * Rows are weapon types and columns weapon levels. fireWeapon has already excluded type -1
     * before calling this.
     */
    public final int getWeaponCooldown() {
        return PlayState.weaponCooldowns[weaponType][ConfigParser.weaponLevel];
    }

    /**
     * Every stage change restarts weaponTime, so stage timers count from the change.
     */
    private void setStage(int stage) {
        weaponStage = stage;
        weaponTime = 0L;
        if (weaponType == 1) {
            // Missile stage 1 records the launch frame, heading and mirroring, so turning during
            // the launch animation does not steer the shot.
            if (stage == 1) {
                weaponFrame = displayFrame() + 17;
                launchAngle = angle;
                weaponFlip = flip == 2 ? 2 : 0;
                return;
            }
            // Missile stage 2 places the shot at the car and gives it speed toFixed(25) along the
            // recorded launch angle.
            if (stage == 2) {
                weaponFrame += 8;
                FixedMath.copy(center, projectilePos);
                projectileVelocity[0] = FixedMath.toFixed(25);
                projectileVelocity[1] = 0;
                FixedMath.rotate(projectileVelocity, launchAngle, projectileVelocity);
                return;
            }
        } else if (weaponType == 4) {
            // For weapon 4, stage 0 returns the camera to mode 1 and stage 1 starts the swing in
            // mode 2 from offset 0.
            if (stage == 0) {
                ConfigParser.cameraMode = 1;
                return;
            }
            if (stage == 1) {
                weaponFrame = 1;
                FixedMath.copy(center, projectilePos);
                ConfigParser.cameraMode = 2;
                cameraOffset = 0;
                return;
            }
            if (stage == 2) {
                return;
            }
            if (stage == 3 || stage == 4) {
                weaponFrame = 2;
            }
        }
    }

    /**
     * Advances weapon timing by one step. It runs the busy weapon's behaviour, or counts the
     * cooldown down while idle.
     */
    private void tickWeapon(int delta) {
        int elapsed = FixedMath.toInt(delta * 1000 / GameState.getTimeScale());
        if (weaponType != -1) {
            weaponTime += elapsed;
        }
        int[] offset = new int[2];
        int[] size = new int[2];
        if (busy) {
            switch (weaponType) {
                case 0:
                    // The beam step cycles from 0 to weaponLevel + 3, so level 0 probes steps 1, 2
                    // and 3 before restarting. A hit restarts it at once, shortening the beam.
                    beamStep = (beamStep + 1) % (ConfigParser.weaponLevel + 4);
                    if (beamStep != 0) {
                        // Each probe box is one car length long, centred half a length into its
                        // step, and deals ONE × (level + 1) to the touched sections of the first
                        // car hit.
                        offset[0] = SIZE[0] * beamStep + SIZE[0] / 2;
                        offset[1] = 0;
                        size[0] = SIZE[0];
                        size[1] = FixedMath.MEDIUM_AMOUNT;
                        if (probeTargets(offset, size, FixedMath.ONE * (ConfigParser.weaponLevel + 1), true)) {
                            beamStep = 0;
                        }
                    }
                    break;
                case 1:
                    updateMissile();
                    break;
                case 2:
                    // Type 2 probes a wide box centred on the car each step and hits every car
                    // inside it, not just the first.
                    offset[0] = 0;
                    offset[1] = 0;
                    size[0] = FixedMath.HUGE_AMOUNT;
                    size[1] = SIZE[0] * 2;
                    probeTargets(offset, size, ConfigParser.weaponLevel == 0 ? FixedMath.ONE : FixedMath.RAISED_AMOUNT, false);
                    break;
                case 3:
                    // Type 3 probes a short box just ahead of the bumper and hits only the first
                    // car.
                    offset[0] = SIZE[0] + SIZE[0] / 2;
                    offset[1] = 0;
                    size[0] = SIZE[0] / 2;
                    size[1] = SIZE[0];
                    probeTargets(offset, size, ConfigParser.weaponLevel == 0 ? FixedMath.MODERATE_AMOUNT : FixedMath.LARGE_AMOUNT, true);
                    break;
                case 4:
                    updateHoming();
                    break;
                case 5:
                    updateHammer();
                    break;
                // Type 6 sets the screen flash during the last 200 of its duration. When the
                // duration ends, the flash clears and nearby cars lose all armor.
                case 6:
                    if (weaponTime > attackDuration - 200L) {
                        MenuState.flashOn = true;
                    }
                    break;
                default:
                    break;
            }
            // Weapons 1, 4 and 5 end through their own stages, not attackDuration.
            if (weaponTime > attackDuration && weaponType != 1 && weaponType != 4 && weaponType != 5) {
                busy = false;
                if (weaponType == 6) {
                    MenuState.flashOn = false;
                    disableNearby();
                }
                return;
            }
        } else if (weaponType != -1) {
            cooldown -= elapsed;
            if (cooldown <= 0) {
                // Only the tick that reaches zero marks the weapon ready; later ticks clamp
                // quietly.
                if (cooldown + elapsed > 0) {
                    setWeaponReady(true);
                }
                cooldown = 0;
            }
        }
    }

    /**
     * Missile stage machine: 1 waits for the launch animation, 2 flies and checks hits, 4 waits
     * for the explosion, and 0 ends the attack on the next step.
     */
    private void updateMissile() {
        int nextStage;
        switch (weaponStage) {
            case 0:
                busy = false;
                return;
            case 1:
                if (animFrame == -1) {
                    nextStage = 2;
                    break;
                }
                return;
            case 2:
                FixedMath.add(projectilePos, projectileVelocity, projectilePos);
                int[] size = new int[2];
                // The shot's hit box is toFixed(20) on each side and does not turn with the shot.
                size[0] = FixedMath.toFixed(20);
                size[1] = FixedMath.toFixed(20);
                collider.reset(0, projectilePos, 0, size);
                int[] normal = FileLoader.pushZeroed();
                int[] point = FileLoader.pushZeroed();
                int[] depth = FileLoader.pushZeroed();
                boolean hit = false;
                for (int slot = 0; slot < 17; slot++) {
                    Vehicle vehicle;
                    if ((vehicle = ConfigParser.vehicles[slot]) != null && vehicle != this && ConfigParser.isActive(vehicle) && collider.collide(vehicle, point, normal, depth)) {
                        int damage = FixedMath.LOW_AMOUNT;
                        if (ConfigParser.weaponLevel == 1) {
                            damage = FixedMath.MEDIUM_AMOUNT;
                        } else if (ConfigParser.weaponLevel == 2) {
                            damage = FixedMath.HUGE_AMOUNT;
                        }
                        for (int section = 0; section < 6; section++) {
                            // Missile damage grows with weapon level and hits all six sections of
                            // every car touched, regardless of which part was struck.
                            vehicle.armor[section] -= damage;
                            if (vehicle.armor[section] < 0) {
                                vehicle.armor[section] = 0;
                            }
                        }
                        vehicle.setEffect(5);
                        hit = true;
                    }
                }
                FileLoader.popN(3);
                // setStage(0) also zeroes weaponTime, so a hit skips the lifetime check below, and
                // busy clears on the next step.
                if (hit) {
                    setStage(0);
                    FixedMath.add(projectilePos, projectileVelocity, projectilePos);
                }
                // Without a hit the shot lives 400 + 200 × level before exploding.
                if (weaponTime > 400 + ConfigParser.weaponLevel * 200) {
                    nextStage = 4;
                    break;
                }
                return;
            case 4:
                if (animFrame == -1) {
                    nextStage = 0;
                    break;
                }
                return;
            default:
                return;
        }
        setStage(nextStage);
    }

    /**
     * Homing stage machine: 1 waits for the launch animation, 2 searches, 3 closes on the target,
     * 4 plays the explosion, and 0 ends the attack. It also swings the camera while mode 2 is set.
     */
    private void updateHoming() {
        switch (weaponStage) {
            case 0:
                busy = false;
                homingTarget = null;
                break;
            case 1:
                // The wait is the duration of the animation chosen in setStage(1), scaled by 10.
                int launchTime = ConfigParser.weaponSheet.animDurations[weaponFrame] * 10;
                if (weaponTime > launchTime) {
                    setStage(2);
                }
                break;
            case 2:
                boolean found = false;
                int[] distanceVector = new int[2];
                int nearest = FixedMath.toFixed(200);
                for (int slot = 0; slot < 17; slot++) {
                    Vehicle vehicle;
                    if ((vehicle = ConfigParser.vehicles[slot]) != null && vehicle != this && ConfigParser.isActive(vehicle)) {
                        FixedMath.sub(vehicle.center, projectilePos, distanceVector);
                        int distance;
                        // Only cars within toFixed(100) of the shot count, and the nearest one in
                        // slot order wins ties by coming first.
                        if ((distance = FixedMath.length(distanceVector)) < FixedMath.toFixed(100) && distance < nearest) {
                            found = true;
                            homingTarget = vehicle;
                            // The approach takes one step per toFixed(10) of distance. For
                            // example, a distance of 45 gives 4 steps.
                            homingSteps = distance / FixedMath.toFixed(10);
                            nearest = distance;
                        }
                    }
                }
                // setStage(3) resets weaponTime, so a target found near the time limit still gets
                // its approach.
                if (found) {
                    setStage(3);
                }
                if (weaponTime > 3000L) {
                    setStage(4);
                }
                break;
            // Each step moves the shot 1/steps of the remaining gap. With 4 steps it moves a
            // third, then a half, then the whole gap, and the fourth step deals damage. A distance
            // under 10 units deals damage on the first step.
            case 3:
                if (homingTarget != null) {
                    homingSteps--;
                    if (homingSteps <= 0) {
                        int damage = ConfigParser.weaponLevel == 0 ? FixedMath.MEDIUM_AMOUNT : FixedMath.LARGE_AMOUNT;
                        for (int section = 0; section < 6; section++) {
                            homingTarget.armor[section] -= damage;
                            if (homingTarget.armor[section] < 0) {
                                homingTarget.armor[section] = 0;
                            }
                        }
                        homingTarget.setEffect(5);
                        setStage(0);
                        break;
                    }
                    projectilePos[0] += (homingTarget.center[0] - projectilePos[0]) / homingSteps;
                    projectilePos[1] += (homingTarget.center[1] - projectilePos[1]) / homingSteps;
                    break;
                }
                setStage(4);
                break;
            case 4:
                if (animFrame == -1) {
                    setStage(0);
                }
                break;
            default:
                break;
        }
        // Swing the camera out and back along the followed car's direction.
        if (ConfigParser.cameraMode == 2 && ConfigParser.cameraTarget != null) {
            // The offset runs from 0 to toFixed(100) in steps of 10 and back in steps of 5, then
            // returns the camera to mode 1. The way out takes 10 steps and the way back 20.
            if (cameraOffset == 0) {
                cameraStep = FixedMath.toFixed(10);
            } else if (cameraOffset == FixedMath.toFixed(100)) {
                cameraStep = -FixedMath.toFixed(5);
            }
            cameraOffset += cameraStep;
            int[] position = new int[2];
            int[] shift = new int[2];
            // The camera is pulled back along the followed car's travel direction by the current
            // offset.
            int[] base = ConfigParser.getCameraPosition(position);
            FixedMath.fromAngle(cameraOffset, ConfigParser.cameraTarget.moveAngle, shift);
            FixedMath.sub(base, shift, base);
            FixedMath.copy(base, ConfigParser.cameraPosition);
            if (cameraOffset <= 0) {
                ConfigParser.cameraMode = 1;
            }
        }
    }

    /**
     * While the swing animation plays, the current frame's rectangle becomes a hit box at the car.
     * Every other active car overlapping it is reported to ConfigParser.hitVehicle on each step it
     * overlaps.
     */
    private void updateHammer() {
        if (busy) {
            if (animFrame == -1) {
                busy = false;
                return;
            }
            Box area = new Box();
            // animFrame comes from the last drawWeapon call, so the hit box follows the drawn
            // frame.
            int frameSlot = ConfigParser.weaponSheet.animStart[weaponFrame] + animFrame * 2;
            int frameId = ConfigParser.weaponSheet.frameIds[frameSlot] & 0xff;
            short[] rect;
            // Frames with zero width or height carry no hit box.
            if ((rect = ConfigParser.weaponSheet.frameRects[frameId])[2] != 0 && rect[3] != 0) {
                area.halfExtents[0] = FixedMath.toFixed(rect[2] / 2);
                area.halfExtents[1] = FixedMath.toFixed(rect[3] / 2);
                // The rectangle's x and y are offsets from the car centre to its corner. The box
                // centre adds half the size.
                area.center[0] = center[0] + FixedMath.toFixed(rect[0]) + area.halfExtents[0];
                area.center[1] = center[1] + FixedMath.toFixed(rect[1]) + area.halfExtents[1];
                for (int slot = 0; slot < 17; slot++) {
                    Vehicle vehicle;
                    if ((vehicle = ConfigParser.vehicles[slot]) != null && vehicle != this && ConfigParser.isActive(vehicle) && area.overlaps(vehicle)) {
                        ConfigParser.hitVehicle(slot);
                    }
                }
            }
        }
    }

    /**
     * Places the collider at offset, turned by the heading plus aim jitter and measured from the
     * car centre. It damages the touched sections of the cars it overlaps and returns whether any
     * was hit. offset is overwritten, so callers pass scratch arrays.
     */
    private boolean probeTargets(int[] offset, int[] size, int damage, boolean firstOnly) {
        FixedMath.rotate(offset, angle + aimJitter, offset);
        FixedMath.add(offset, center, offset);
        collider.reset(0, offset, angle + aimJitter, size);
        int[] normal = FileLoader.pushZeroed();
        int[] point = FileLoader.pushZeroed();
        int[] depth = FileLoader.pushZeroed();
        boolean hit = false;
        for (int slot = 0; slot < 17; slot++) {
            Vehicle vehicle;
            if ((vehicle = ConfigParser.vehicles[slot]) != null && vehicle != this && ConfigParser.isActive(vehicle) && collider.collide(vehicle, point, normal, depth)) {
                // Only sections under the collider lose armor. Overlap with no section touched
                // still counts as a hit.
                int mask = vehicle.collisionMask(collider);
                for (int section = 0; section < 6; section++) {
                    if ((mask & 1 << section) != 0) {
                        vehicle.armor[section] = Math.max(0, vehicle.armor[section] - damage);
                    }
                }
                // Effect 7 is shown only in game mode 2, and only when some section was touched.
                if (mask != 0 && ConfigParser.mode == 2) {
                    vehicle.setEffect(7);
                }
                hit = true;
                // With firstOnly false, hitPoint ends on the last car hit in slot order.
                FixedMath.copy(vehicle.center, hitPoint);
                if (firstOnly) {
                    break;
                }
            }
        }
        // A miss puts hitPoint at the beam's full reach, weaponLevel + 4 car lengths along the
        // aimed heading.
        if (!hit) {
            hitPoint[0] = SIZE[0] * (ConfigParser.weaponLevel + 4);
            hitPoint[1] = 0;
            FixedMath.rotate(hitPoint, angle + aimJitter, hitPoint);
            FixedMath.add(hitPoint, center, hitPoint);
        }
        FileLoader.popN(3);
        return hit;
    }

    // Strips all armor from other cars within the visible band around the view centre.
    private void disableNearby() {
        // The band is 320 pixels above and below the view centre, tested on each car's centre y.
        int top = FixedMath.toInt(ConfigParser.viewCenter[1]) - 320;
        int bottom = FixedMath.toInt(ConfigParser.viewCenter[1]) + 320;
        for (int slot = 0; slot < 17; slot++) {
            Vehicle vehicle;
            int vehicleY;
            if ((vehicle = ConfigParser.vehicles[slot]) != null && vehicle != this && ConfigParser.isActive(vehicle) && (vehicleY = FixedMath.toInt(vehicle.center[1])) >= top && vehicleY <= bottom) {
                for (int section = 0; section < 6; section++) {
                    vehicle.armor[section] = 0;
                }
            }
        }
    }

    /**
     * The shadow uses the car's display frame and mirroring, 6 pixels lower. displayFrame is
     * evaluated before flip is read in the argument list.
     */
    public final void drawShadow(int[] camera) {
        int[] screen = FileLoader.pushZeroed();
        FixedMath.add(center, camera, screen);
        int x = FixedMath.toInt(screen[0]);
        int y = FixedMath.toInt(screen[1]);
        ConfigParser.shadowSprite.draw(ConfigLoadState.graphics, displayFrame(), 0L, x, y + 6, flip == 2 ? 2 : 0, true, -1);
        FileLoader.pop();
    }

    /**
     * The player's car uses marker entry 1, and every other car uses entry 0.
     */
    public final void drawMarker(int x, int y) {
        int index = 1;
        if (this != ConfigParser.getVehicle(ConfigParser.getPlayerIndex())) {
            index = 0;
        }
        ConfigLoadState.drawSprite(MARKER_IMAGES[index], x, y, 0, 0);
    }

    /**
     * Reduces the five damage levels to four states: 0 stays 0, 1 and 2 become 1, 3 becomes 2, and
     * 4 becomes 3. Any other level leaves the entry unchanged.
     */
    public final void fillDamageStates(byte[] states) {
        for (int index = 0; index < 6; index++) {
            switch (damageLevels[index]) {
                case 0:
                    states[index] = 0;
                    break;
                case 1:
                case 2:
                    states[index] = 1;
                    break;
                case 3:
                    states[index] = 2;
                    break;
                case 4:
                    states[index] = 3;
                    break;
                default:
                    break;
            }
        }
    }

    public final void drawDamage(int x, int y) {
        for (int index = 0; index < 6; index++) {
            // Each section's icon is chosen by its damage level through DAMAGE_ICON_OFFSETS. For
            // example, level 4 adds 18.
            ConfigLoadState.drawSprite(DAMAGE_ICONS[index] + DAMAGE_ICON_OFFSETS[damageLevels[index]], x, y, 0, 0);
        }
    }

    public final void setWeapon(int type) {
        // Only a pickup after having no weapon restarts timing, plays effect 6 and makes the
        // weapon ready at once. Swapping one weapon for another keeps the running cooldown.
        if (weaponType == -1 && type != -1) {
            weaponTime = 0L;
            setEffect(6);
            cooldown = 0;
            setWeaponReady(true);
        }
        weaponType = type;
        weaponStage = 0;
    }

    /**
     * Each change of the ready flag stamps ConfigParser.weaponReadyTime with the current time.
     */
    public final void setWeaponReady(boolean value) {
        weaponReady = value;
        ConfigParser.weaponReadyTime = System.currentTimeMillis();
    }
}
