package app.engine;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

import unnamed.Main;

/**
 * The race world of a round: a straight road running up the screen between two walls, its
 * objects, the player's car (slot 0) and the others, the camera, the clock and the score. All
 * state is static; MenuState drives it frame by frame.
 */
public final class ConfigParser {
    // Rows of the road are ROW pixels apart; row r lies at y = -r * ROW, so the race runs up.
    public static final int ROW = 60;
    private static final int ROAD_X = 180;
    private static final int[] FOCUS = { FixedMath.toFixed(180), FixedMath.toFixed(460) };
    private static final int UP = FixedMath.THREE_QUARTER;
    private static final int[] ALL_CORNERS = { 0, 1, 2, 3 };
    private static final int HAMMER_FORCE = FixedMath.toFixed(40);

    // From c.dd.
    public static int boostSpeed;
    public static int repairFactor;
    public static int ramDamageFactor;
    public static int shieldFactor;
    private static int actionTime;
    private static int roadDrag;

    // The level: its mode (0 race, 1 timed run alone, 2 timed derby), weapon and road.
    public static int mode;
    public static int weaponLevel;
    // The HUD's layout, set for the mode: 0 shows the place among the cars, any other the
    // distance driven (MenuState sets 4 for the run alone).
    public static int hudLayout;
    private static int weaponType;
    private static int roadWidth;
    private static int skill;
    private static int armourBonus;
    private static int gridStart;
    private static int startY;
    private static int finishY;
    private static byte[] objectIds;
    private static int[][] objectPositions;
    // Index list of the objects still on the road (FileLoader's linked lists).
    private static short[] objects;

    /**
     * Slot 0 is the player, so at most 16 others fit.
     */
    public static Vehicle[] vehicles = new Vehicle[17];
    private static int carCount;
    private static boolean[] wrecked = new boolean[17];
    private static int[] places = new int[17];
    private static int finishedCount;

    public static SpriteSheet weaponSheet;
    public static SpriteSheet effectSheet;
    public static SpriteSheet shadowSprite;
    public static SpriteSheet driverSheet;

    // Camera: mode 1 follows cameraTarget, mode 2 holds cameraPosition as a weapon sets it.
    public static int cameraMode = 1;
    public static int[] cameraPosition = new int[2];
    public static Vehicle cameraTarget;
    public static int[] viewCenter = new int[2];
    private static int[] cameraOffset = new int[2];
    private static int[] introPosition;

    // The round.
    public static int score;
    public static int[] levelScores = new int[11];
    public static long weaponReadyTime;
    private static boolean running;
    private static boolean timed;
    private static int timeLeft;
    private static int result;
    private static int fade;
    private static int direction;
    private static boolean brakeHeld;
    private static boolean weaponHit;
    private static byte[] damageStates = new byte[6];

    // Contacts handed to Vehicle.collideStatic, one per corner.
    private static int[] contactCorners = new int[4];
    private static int[][] contactNormals = new int[4][2];
    private static int[] contactDepths = new int[4];
    private static RigidBody obstacle = new RigidBody();
    // Objects further than this from a car, either way, cannot touch it.
    private static final int REACH = FixedMath.toFixed(80);

    public static void parse(DataInputStream dis) throws IOException {
        // Six ints, read in the order the file holds them.
        boostSpeed = dis.readInt();
        repairFactor = dis.readInt();
        ramDamageFactor = dis.readInt();
        shieldFactor = dis.readInt();
        actionTime = dis.readInt();
        roadDrag = dis.readInt();
    }

    /**
     * Reads a big-endian signed 16-bit value; the low byte is masked so its sign does not spread,
     * e.g. bytes 0xFF 0xFE give -2.
     */
    private static int readShort(byte[] data, int at) {
        return (short)((data[at] << 8) | (data[at + 1] & 0xFF));
    }

    /**
     * Reads the level's header from MenuState.levelData: byte mode, byte weapon (-1 none), byte
     * weapon level, byte bonus flag, short threshold, short road width (read by setupLevel), byte
     * rivals' top speed in percent, byte extra armour of the player.
     */
    public static void beginLevel(int start) {
        byte[] data = MenuState.levelData;
        mode = data[0];
        weaponType = data[1];
        weaponLevel = data[2];
        // Bytes 8 and 9 of the header; byte 1 is signed, so a weapon byte of -1 means none.
        skill = data[8];
        armourBonus = data[9];
        gridStart = start;
    }

    public static void reset() {
        score = 0;
        cameraMode = 1;
        Vehicle.steerDir = 0;
        clearScores();
    }

    private static void clearScores() {
        for (int i = 0; i < levelScores.length; ++i) {
            levelScores[i] = 0;
        }
    }

    public static void setHudLayout(int p) {
        hudLayout = p;
    }

    /**
     * Sets up the road from the header's object list (a short count at byte 10, then per object a
     * byte model id and shorts x, y) and puts the player at row start and the given number of
     * others on the grid around the level's own start row.
     */
    public static void setupLevel(int start, int end, byte[] objectData, byte[] roadData, int opponents) {
        roadWidth = readShort(roadData, 6);
        // Rows run up the screen: row 10 lies at y = -600.
        startY = FixedMath.toFixed(-start * ROW);
        finishY = FixedMath.toFixed(-end * ROW);
        int count = readShort(objectData, 10);
        objectIds = new byte[count];
        objectPositions = new int[count][2];
        objects = FileLoader.createList(count);
        for (int i = 0; i < count; ++i) {
            // Each object takes 5 bytes from byte 12: model id, then x and y as shorts; object 2
            // lies in bytes 22 to 26.
            objectIds[i] = objectData[12 + i * 5];
            objectPositions[i][0] = FixedMath.toFixed(readShort(objectData, 13 + i * 5));
            objectPositions[i][1] = FixedMath.toFixed(readShort(objectData, 15 + i * 5));
            FileLoader.popHead(objects);
        }
        // The hazards draw from the sheets of models 45 and 52 whatever the level holds.
        ModelTable.markLoadAll(objectIds, count);
        ModelTable.markLoadAll(new byte[] { 45, 52 }, 2);
        ModelTable.loadAll();
        Vehicle.loadSprites();
        weaponSheet = weaponType >= 0 ? Main.loadSprite("weapon" + weaponType + ".ajo") : null;
        // These sheets are loaded once and kept for every later level.
        if (effectSheet == null) {
            effectSheet = Main.loadSprite("effect.ajo");
            shadowSprite = Main.loadSprite("shadow.ajo");
            driverSheet = Main.loadSprite("driver.ajo");
        }
        // Cars stand a quarter of the width either side of the road's middle: width 200 puts them
        // at x 130 and 230.
        int lane = roadWidth / 4;
        carCount = 1 + opponents;
        int[] position = new int[2];
        for (int i = 0; i < vehicles.length; ++i) {
            if (i >= carCount) {
                vehicles[i] = null;
                continue;
            }
            // The player's row is start; the others fill the two lanes of the level's first rows.
            int row = i == 0 ? start : gridStart + i / 2;
            position[0] = FixedMath.toFixed(ROAD_X + (i % 2 == 0 ? -lane : lane));
            position[1] = FixedMath.toFixed(-row * ROW);
            // Rivals in even slots take model 6; odd ones the car after the player's among models
            // 0 to 4.
            int model = i == 0 ? MenuState.selectedCar : (i % 2 == 0 ? 6 : (MenuState.selectedCar + 1) % 5);
            // Vehicle objects are kept between levels and reset by initialize; free slots are
            // emptied so a later level with more cars builds new ones.
            if (vehicles[i] == null) {
                vehicles[i] = new Vehicle(position, UP, 0, model);
            }
            vehicles[i].initialize(position, UP, model);
            if (i > 0) {
                // Rivals' top speed is scaled by skill percent: 80 gives four fifths, rounded
                // down.
                vehicles[i].topSpeed = vehicles[i].topSpeed * skill / 100;
            }
            wrecked[i] = false;
            places[i] = 0;
        }
        vehicles[0].setWeapon(weaponType);
        vehicles[0].addArmor(FixedMath.toFixed(armourBonus));
        setCameraTarget(vehicles[0]);
        // Snapping first keeps the camera from gliding in from the last level's place.
        snapCamera();
        resetRound();
    }

    public static Vehicle getVehicle(int i) {
        return vehicles[i];
    }

    public static int getPlayerIndex() {
        return 0;
    }

    public static void setCameraTarget(Vehicle v) {
        cameraTarget = v;
    }

    /**
     * A car is in play while it is there and has armour left in any section.
     */
    public static boolean isActive(Vehicle v) {
        if (v == null) {
            return false;
        }
        for (int i = 0; i < 6; ++i) {
            if (v.armor[i] > 0) {
                return true;
            }
        }
        return false;
    }

    public static void readPosition(int[] out) {
        FixedMath.copy(vehicles[0].center, out);
    }

    /**
     * Until the drive starts, the player's car is drawn at this position (MenuState moves it down
     * into the car's place during the intro) while the car itself waits in its place.
     */
    public static void setIntroPosition(int[] position) {
        introPosition = position;
    }

    public static int[] getCameraPosition(int[] out) {
        // The camera only follows the target up and down; its x stays at FOCUS.
        return FixedMath.set(FOCUS[0], cameraTarget.center[1], out);
    }

    public static void fillCameraOffset(int[] out) {
        FixedMath.copy(cameraOffset, out);
    }

    // Puts the camera on its target at once.
    public static void snapCamera() {
        getCameraPosition(cameraPosition);
        updateCamera(0);
    }

    public static void updateCamera(int delta) {
        if (cameraMode == 1) {
            // Every pushZeroed here is matched by a pop before the method returns.
            int[] target = getCameraPosition(FileLoader.pushZeroed());
            // Closes a quarter of the remaining gap each call whatever the delta: 400 off moves
            // 100, leaving 300.
            cameraPosition[0] += (target[0] - cameraPosition[0]) / 4;
            cameraPosition[1] += (target[1] - cameraPosition[1]) / 4;
            FileLoader.pop();
        }
        // Adding cameraOffset to a world position gives its screen position, so the camera point
        // lands on FOCUS, (180, 460).
        FixedMath.sub(FOCUS, cameraPosition, cameraOffset);
        viewCenter[0] = cameraPosition[0];
        // The camera point shows at screen y 460 (FOCUS), so the world point at the screen's
        // middle row (320 of 640) lies 140 pixels higher, at a smaller y.
        viewCenter[1] = cameraPosition[1] + FixedMath.toFixed(320) - FOCUS[1];
    }

    public static void setDirection(int d) {
        direction = d;
    }

    public static void setBrakeHeld(boolean on) {
        brakeHeld = on;
    }

    public static void playSound(int i) {
        AudioManager.getInstance().play(i, false);
    }

    public static void pauseSounds() {
        AudioManager.getInstance().stopAll();
    }

    // Closing the menu calls the hazards off.
    public static void endRoadblock() {
        Vehicle.roadblockActive = false;
        Vehicle.dropActive = false;
    }

    // The hammer's blow on the car in the slot.
    public static void hitVehicle(int slot) {
        vehicles[slot].onCollision(null, ALL_CORNERS, HAMMER_FORCE);
        vehicles[slot].setEffect(5);
    }

    // =====================================================
    // The round
    // =====================================================

    public static void resetRound() {
        endRoadblock();
        clearScores();
        result = 0;
        fade = 0;
        finishedCount = 0;
        running = false;
        timed = false;
        direction = 0;
        brakeHeld = false;
    }

    public static void startRound(boolean isTimed, long ms) {
        timed = isTimed;
        timeLeft = (int)ms;
        running = true;
    }

    // The lights are out: the player's car leaves the intro and the camera follows it.
    public static void endIntro() {
        introPosition = null;
        cameraMode = 1;
    }

    public static boolean isRoundOver() {
        // A round without a clock never ends by time.
        return timed && timeLeft <= 0;
    }

    /**
     * 0 while the round runs, 1 once the player has reached the end of the road, 2 once the
     * player's car is wrecked.
     */
    public static int getResult() {
        return result;
    }

    /**
     * The player's place: in the race the order in which it crossed the line, in the derby one
     * more than the cars in play with more armour left.
     */
    public static int getFinalPlace() {
        if (mode != 2) {
            return places[0];
        }
        int place = 1;
        for (int i = 1; i < carCount; ++i) {
            // Only cars with strictly more armour rank above the player; ties leave its place.
            if (isActive(vehicles[i]) && armour(vehicles[i]) > armour(vehicles[0])) {
                ++place;
            }
        }
        return place;
    }

    // The player's place now: its place at the line, or one more than the cars ahead of it.
    private static int getPlace() {
        // Once the player has crossed the line its place stays fixed.
        if (mode == 2 || places[0] != 0) {
            return getFinalPlace();
        }
        int place = 1;
        for (int i = 1; i < carCount; ++i) {
            // A smaller y is further up the road, so a car ahead of the player or already across
            // the line counts.
            if (places[i] != 0 || (isActive(vehicles[i]) && vehicles[i].center[1] < vehicles[0].center[1])) {
                ++place;
            }
        }
        return place;
    }

    // A car's armour left, all sections together.
    static int armour(Vehicle v) {
        int sum = 0;
        for (int i = 0; i < 6; ++i) {
            sum += v.armor[i];
        }
        return sum;
    }

    private static int millis(int delta) {
        return FixedMath.toInt(delta * 1000 / GameState.getTimeScale());
    }

    public static void advanceClock(int delta) {
        if (running && result == 0 && !isRoundOver()) {
            timeLeft -= millis(delta);
        }
    }

    /**
     * Counts the round's time (line 0, in milliseconds) and works out the score lines that the
     * result screen lists: 2 distance in metres, 3 top speed, 4 cars wrecked, 5 weapon hits, 6
     * crashes, 7 powerups, 8 seconds, 9 intact sections, 10 place.
     */
    public static void setScore(int ms) {
        Vehicle player = vehicles[0];
        if (running && result == 0 && !isRoundOver()) {
            levelScores[0] += ms;
            levelScores[8] = levelScores[0] / 1000;
        }
        // 10 pixels are a metre: 600 pixels up from the start give 60; the maximum keeps the
        // furthest point reached when backing up.
        levelScores[2] = Math.max(levelScores[2], FixedMath.toInt(startY - player.center[1]) / 10);
        levelScores[3] = Math.max(levelScores[3], FixedMath.toInt(player.speed));
        player.fillDamageStates(damageStates);
        levelScores[9] = 0;
        for (int i = 0; i < 6; ++i) {
            if (damageStates[i] == 0) {
                ++levelScores[9];
            }
        }
        // The run alone has no place; the derby ranks by armour.
        levelScores[10] = mode == 1 ? 0 : (mode == 0 ? places[0] : getFinalPlace());
        // Place p adds (7 - p) * 20, 120 for first; e.g. 500 m, 2 wrecks, 3 hits, 1 powerup, 6
        // intact sections and first place give 50 + 100 + 30 + 20 + 30 + 120 = 350.
        score = levelScores[2] / 10 + 50 * levelScores[4] + 10 * levelScores[5] + 20 * levelScores[7] + 5 * levelScores[9] + (levelScores[10] > 0 ? (7 - levelScores[10]) * 20 : 0);
    }

    // The world darkens once the round is over.
    public static void updateFade(int delta) {
        if (result != 0 || isRoundOver()) {
            // The darkening grows by a quarter of the elapsed milliseconds and stops at alpha 160.
            fade = Math.min(160, fade + millis(delta) / 4);
        }
    }

    // =====================================================
    // Cars
    // =====================================================

    /**
     * Turns v towards the heading: left when it lies anticlockwise on the screen, right when
     * clockwise, straight when within a sixty-fourth of a turn either way.
     */
    private static void steerTowards(Vehicle v, int heading) {
        // Steering stops within a sixty-fourth of a turn, so the car does not twitch from side to
        // side around the heading.
        int d = FixedMath.angleDelta(heading, v.angle);
        if (d < -FixedMath.FULL / 64) {
            v.steerLeft(v.getSteerRate());
        } else if (d > FixedMath.FULL / 64) {
            v.steerRight(v.getSteerRate());
        }
    }

    /**
     * One physics step of every car in play: steering (the player's keys, the others heading for
     * a point up the road ahead, or in the derby for the player), then movement and collisions.
     */
    public static void updateLogic() {
        int delta = GameState.getFrameDelta();
        Vehicle player = vehicles[0];
        int[] aim = FileLoader.pushZeroed();
        for (int i = 0; i < carCount; ++i) {
            Vehicle v = vehicles[i];
            if (!isActive(v)) {
                continue;
            }
            if (running && result == 0 && i == 0) {
                if (direction == 1) {
                    v.steerLeft(v.getSteerRate());
                } else if (direction == 2) {
                    v.steerRight(v.getSteerRate());
                }
            } else if (running && result == 0) {
                if (mode == 2 && isActive(player)) {
                    // In the derby they make for where the player's car is heading.
                    FixedMath.add(player.center, player.getVelocity(aim), aim);
                } else {
                    // Other cars keep to their lane's middle, 150 pixels up the road ahead of
                    // them.
                    aim[0] = FixedMath.toFixed(ROAD_X + (i % 2 == 0 ? -roadWidth : roadWidth) / 4);
                    aim[1] = v.center[1] - FixedMath.toFixed(150);
                }
                steerTowards(v, FixedMath.angleOf(FixedMath.sub(aim, v.center, aim)));
            }
            // Only the player's own step is measured: armour the rivals lose during it counts as a
            // weapon hit.
            int armourBefore = i == 0 ? othersArmour() : 0;
            v.updatePhysics(delta, roadDrag);
            v.updateMovement(delta);
            // One weapon hit an attack, however many frames it deals damage in.
            if (i == 0 && othersArmour() < armourBefore && !weaponHit) {
                weaponHit = true;
                ++levelScores[5];
            }
            // The hit flag holds only while the player's car is busy, so the next attack can count
            // again.
            weaponHit &= i != 0 || v.busy;
            // A non-short-circuit | so the objects are checked even when a wall was already hit.
            if ((collideStatic(v) | collideObjects(v)) && i == 0) {
                countCrash(v);
            }
        }
        FileLoader.pop();
        for (int i = 0; i < carCount; ++i) {
            for (int j = i + 1; j < carCount; ++j) {
                Vehicle a = vehicles[i];
                Vehicle b = vehicles[j];
                // The 60-pixel box test comes first so collideWith runs only for cars close
                // together; only pairs with the player (i == 0) count as its crash.
                if (isActive(a) && isActive(b) && Math.abs(a.center[0] - b.center[0]) < FixedMath.toFixed(60) && Math.abs(a.center[1] - b.center[1]) < FixedMath.toFixed(60) && a.collideWith(b) && i == 0) {
                    countCrash(a);
                }
            }
        }
    }

    private static int othersArmour() {
        int sum = 0;
        for (int i = 1; i < carCount; ++i) {
            sum += armour(vehicles[i]);
        }
        return sum;
    }

    private static void countCrash(Vehicle player) {
        // Light knocks neither count as a crash nor play the crash sound.
        if (!player.lightHit) {
            ++levelScores[6];
            playSound(2);
        }
    }

    /**
     * Contacts of v's corners with the walls, handed to Vehicle.collideStatic, which pushes the
     * car back along x by the depth it is given; from the ends of the road, across it, the car is
     * moved out here.
     */
    private static boolean collideStatic(Vehicle v) {
        int left = FixedMath.toFixed(ROAD_X - roadWidth / 2);
        int right = FixedMath.toFixed(ROAD_X + roadWidth / 2);
        // The road's ends lie 8 rows past the finish and 4 rows below row 0.
        int top = finishY - FixedMath.toFixed(8 * ROW);
        int bottom = FixedMath.toFixed(4 * ROW);
        boolean any = false;
        int shiftY = 0;
        for (int c = 0; c < 4; ++c) {
            int[] p = v.corners[c];
            int[] n = contactNormals[c];
            contactCorners[c] = c;
            contactDepths[c] = 0;
            // Side walls come first: a corner out past a side and an end counts only the side.
            if (p[0] < left) {
                FixedMath.set(FixedMath.ONE, 0, n);
                contactDepths[c] = left - p[0];
            } else if (p[0] > right) {
                FixedMath.set(-FixedMath.ONE, 0, n);
                // The depth here is negative, matching the normal that points towards -x.
                contactDepths[c] = right - p[0];
            } else if (p[1] < top) {
                FixedMath.set(0, FixedMath.ONE, n);
                // End contacts go to collideStatic with depth 0; the largest overshoot of any
                // corner moves the car here instead.
                shiftY = Math.max(shiftY, top - p[1]);
            } else if (p[1] > bottom) {
                FixedMath.set(0, -FixedMath.ONE, n);
                shiftY = Math.min(shiftY, bottom - p[1]);
            } else {
                contactCorners[c] = -1;
            }
            any |= contactCorners[c] != -1;
        }
        // collideStatic is only called when some corner is outside.
        boolean hit = any && v.collideStatic(contactCorners, contactNormals, contactDepths);
        if (shiftY != 0) {
            v.center[1] += shiftY;
            v.computeCorners();
        }
        return hit;
    }

    // The solid objects (those with a bounds height) are fixed bodies that cars bounce off.
    private static boolean collideObjects(Vehicle v) {
        boolean hit = false;
        // The road list starts at its last element and each entry holds the next index; -1 ends
        // it.
        for (int i = objects[objects.length - 1]; i != -1; i = objects[i]) {
            int id = objectIds[i];
            // The REACH test comes before the shared obstacle body is set up, so far objects cost
            // nothing.
            if (ModelTable.getBoundsHeight(id) > 0 && Math.abs(v.center[0] - objectPositions[i][0]) < REACH && Math.abs(v.center[1] - objectPositions[i][1]) < REACH) {
                obstacle.reset(0, objectPositions[i], 0, ModelTable.getModelSize(id));
                hit |= v.resolveCollision(obstacle, Vehicle.WALL_BOUNCE, Vehicle.WALL_FRICTION);
            }
        }
        return hit;
    }

    // Throttle: the player's car drives on by itself unless braking; trailing rivals get a push.
    public static void updateSpeed() {
        if (!running || result != 0) {
            return;
        }
        for (int i = 0; i < carCount; ++i) {
            Vehicle v = vehicles[i];
            if (!isActive(v) || (i == 0 && brakeHeld)) {
                continue;
            }
            v.accelerateForward();
            // Cars more than 300 pixels behind the player get half their acceleration again.
            if (i > 0 && v.center[1] - vehicles[0].center[1] > FixedMath.toFixed(300)) {
                v.addThrust(v.accel / 2);
            }
        }
    }

    // Holding down brakes the player's car, and backs it up once it stands.
    public static void updateBraking(int delta) {
        if (running && result == 0 && brakeHeld) {
            // The brake is queued only while moving forward; brakeForward still runs, so a car
            // that stands backs up.
            if (vehicles[0].speed > 0) {
                vehicles[0].queueBrake();
            }
            vehicles[0].brakeForward();
        }
    }

    // In the run alone the player's car is kept pointing up the road while no direction is held.
    public static void updateSteering(int delta) {
        if (running && result == 0 && direction == 0 && isActive(vehicles[0])) {
            steerTowards(vehicles[0], UP);
        }
    }

    /**
     * Road surfaces under a car: ice, oil and dust loosen its grip while it is on them and show
     * their effect.
     */
    public static void updateSkid(int delta) {
        for (int i = 0; i < carCount; ++i) {
            Vehicle v = vehicles[i];
            if (!isActive(v)) {
                continue;
            }
            // Grip is restored every frame first, so it comes back as soon as the car leaves the
            // surface.
            v.handling[5] = Vehicle.baseHandling[5];
            int o = objectAt(v.center, 8, 10);
            if (o != -1) {
                int surface = ModelTable.getModelType(objectIds[o]) - 8;
                // Surfaces of types 8, 9 and 10 divide the grip by 4, 8 and 2.
                v.handling[5] = Vehicle.baseHandling[5] / (surface == 2 ? 2 : (surface + 1) * 4);
                v.setEffect(surface);
            }
        }
    }

    // The object on the road under the point whose model type lies in first..last, or -1.
    private static int objectAt(int[] p, int first, int last) {
        for (int i = objects[objects.length - 1]; i != -1; i = objects[i]) {
            int type = ModelTable.getModelType(objectIds[i]);
            if (type < first || type > last) {
                continue;
            }
            // Only objects of the types asked for are measured (getModelSize makes a new array).
            int[] half = ModelTable.getModelSize(objectIds[i]);
            if (Math.abs(p[0] - objectPositions[i][0]) < half[0] && Math.abs(p[1] - objectPositions[i][1]) < half[1]) {
                return i;
            }
        }
        return -1;
    }

    // Takes object i off the road.
    private static void removeObject(int i) {
        // Finds the entry that points at i, starting at the list's head slot.
        int before = objects.length - 1;
        while (objects[before] != i) {
            before = objects[before];
        }
        FileLoader.moveToFront(objects, before);
    }

    /**
     * The roadside warning signs (act_roadblock) start their hazard when the player passes them:
     * variant 0 the panel that strikes from above, variant 3 a crate dropped where the car is.
     */
    public static void updateHazards() {
        Vehicle player = vehicles[0];
        if (!running || result != 0 || !isActive(player)) {
            return;
        }
        for (int i = objects[objects.length - 1]; i != -1; i = objects[i]) {
            // A sign fires once the player's car is further up the road than it.
            if (ModelTable.getModelType(objectIds[i]) == 21 && player.center[1] < objectPositions[i][1]) {
                if (ModelTable.getModelVariant(objectIds[i]) == 0) {
                    Vehicle.startRoadblock();
                } else {
                    Vehicle.startDrop(FixedMath.toInt(player.center[0]), FixedMath.toInt(player.center[1]));
                }
                // Return right after the removal, because removing changes the list being walked;
                // so at most one sign fires a frame.
                removeObject(i);
                return;
            }
        }
    }

    /**
     * Powerups picked up by any car start their action (0 ram, 1 repair, 2 boost, 3 shield); the
     * music comes back once a sound effect has played out.
     */
    public static void updatePowerups(int delta) {
        for (int i = 0; i < carCount; ++i) {
            Vehicle v = vehicles[i];
            int o = isActive(v) ? objectAt(v.center, 7, 7) : -1;
            if (o != -1) {
                int action = ModelTable.getModelVariant(objectIds[o]);
                v.startAction(action, actionTime);
                v.setEffect(3);
                // The powerup is taken off the road so it is picked up only once.
                removeObject(o);
                if (i == 0) {
                    ++levelScores[7];
                    MenuState.boostFlag |= action == 2;
                }
            }
        }
        int current = AudioManager.currentIndex;
        // When a sound effect's player has stopped, the music (index 0) is started again, looping.
        if (running && result == 0 && current > 0 && AudioManager.players[current].getState() != Player.STARTED) {
            AudioManager.getInstance().play(0, true);
        }
    }

    /**
     * Every car's damage levels follow its armour, whatever took or gave it back since the last
     * frame. Wrecks and the finish: a car whose armour is gone stops for good; the player's wreck
     * fails the round. In the race cars take their places as they cross the end of the road;
     * reaching it ends the round for the player in the race and the run alone.
     */
    public static void updateWrecksAndFinish(int delta) {
        for (int i = 0; i < carCount; ++i) {
            Vehicle v = vehicles[i];
            // Damage levels follow armour for every car, wrecked ones too.
            v.updateDamageLevels();
            if (!wrecked[i] && !isActive(v)) {
                wrecked[i] = true;
                v.speed = 0;
                v.angularVelocity = 0;
                v.clearAction();
                v.setEffect(4);
                if (i == 0) {
                    // A result already set is kept, so a finish before the wreck stays a finish.
                    result = result == 0 ? 2 : result;
                } else if (running) {
                    ++levelScores[4];
                }
            }
            // The derby has no finish places, and a wrecked car cannot take one.
            if (running && mode != 2 && places[i] == 0 && !wrecked[i] && v.center[1] < finishY) {
                places[i] = ++finishedCount;
                if (i == 0 && result == 0) {
                    result = 1;
                }
            }
        }
        if (vehicles[0].busy) {
            vehicles[0].setWeaponReady(false);
        }
        // With running off, the clock, steering, throttle and powerups stop acting.
        if (result != 0 || isRoundOver()) {
            running = false;
        }
    }

    // =====================================================
    // Drawing
    // =====================================================

    /**
     * The road; on the screens other than the drive's (intro, countdown, results) the whole world
     * too. The drive's screen (MenuState state 2) draws the other layers itself after this, so
     * each is drawn once a frame.
     */
    public static void drawWorld(Graphics g) {
        g.setClip(0, 0, 360, 640);
        g.setColor(0x3A6B2A);
        g.fillRect(0, 0, 360, 640);
        int left = ROAD_X - roadWidth / 2;
        g.setColor(0x505058);
        g.fillRect(left, 0, roadWidth, 640);
        g.setColor(0xE0E0E0);
        g.fillRect(left - 4, 0, 4, 640);
        g.fillRect(left + roadWidth, 0, 4, 640);
        // Lane dashes every row, and the start and finish lines.
        int y0 = FixedMath.toInt(cameraOffset[1]);
        // Java's % keeps the sign, so the offset is first brought into 0..ROW-1 and then started a
        // row above the top; y0 = -130 gives -130 % 60 = -10, then 50, then -10.
        for (int y = (y0 % ROW + ROW) % ROW - ROW; y < 640; y += ROW) {
            g.fillRect(ROAD_X - 2, y, 4, ROW / 2);
        }
        g.fillRect(left, FixedMath.toInt(startY) + y0 + 30, roadWidth, 3);
        for (int x = left; x < left + roadWidth && mode != 2; x += 16) {
            g.fillRect(x, FixedMath.toInt(finishY) + y0 - 8, 8, 8);
        }
        if (MenuState.roundState != 2) {
            drawUnderCars(g);
            drawCars(g);
            drawOverCars(g);
        }
    }

    // Objects in one of the two layers: the flat ones under the cars (pass 0), the rest over them.
    private static void drawObjects(int pass) {
        for (int i = objects[objects.length - 1]; i != -1; i = objects[i]) {
            int id = objectIds[i];
            int y = FixedMath.toInt(objectPositions[i][1] + cameraOffset[1]);
            // Flagged models are drawn in pass 0, model 50 in both; objects more than 100 pixels
            // off screen are skipped.
            if ((ModelTable.hasFlag(id) == (pass == 0) || id == 50) && y > -100 && y < 740) {
                ModelTable.drawModel(id, FixedMath.toInt(objectPositions[i][0] + cameraOffset[0]), y, pass);
            }
        }
    }

    // The camera offset to draw car i with: the player's car shows at its intro position.
    private static int[] cameraFor(int i, int[] out) {
        FixedMath.copy(cameraOffset, out);
        if (i == 0 && introPosition != null) {
            FixedMath.add(out, introPosition, out);
            // The car's own place cancels out, leaving the car drawn at the intro position.
            FixedMath.sub(out, vehicles[0].center, out);
        }
        return out;
    }

    // The flat objects and the cars' shadows.
    public static void drawUnderCars(Graphics g) {
        drawObjects(0);
        for (int i = 0; i < carCount; ++i) {
            vehicles[i].drawShadow(cameraFor(i, FileLoader.pushZeroed()));
            FileLoader.pop();
        }
    }

    public static void drawCars(Graphics g) {
        // Drawn from the last slot down, so the player's car ends up on top.
        for (int i = carCount - 1; i >= 0; --i) {
            vehicles[i].render(cameraFor(i, FileLoader.pushZeroed()));
            FileLoader.pop();
        }
    }

    // The objects over the cars and the hazards, all darkened once the round is over.
    public static void drawOverCars(Graphics g) {
        drawObjects(1);
        vehicles[0].drawDrop();
        vehicles[0].drawRoadblock();
        // fade is the alpha of black; at 0 drawRect draws nothing.
        ConfigLoadState.drawRect(g, 0, 0, 360, 640, fade << 24);
    }

    /**
     * Damage of the player's car, the clock, the score, the place (or in the run alone the
     * distance), the weapon, and a strip with every car's progress up the road.
     */
    public static void drawHud(Graphics g) {
        String[] text = Main.texts;
        Vehicle player = vehicles[0];
        ConfigLoadState.drawRect(g, 0, 0, 360, 64, 0x80000000);
        player.drawDamage(24, 32);
        // A timed round shows the time left, never below 0; an untimed one the time driven.
        int seconds = (timed ? Math.max(0, timeLeft) : levelScores[0]) / 1000;
        ConfigLoadState.drawText(g, 0, text[45], 50, 22, Graphics.LEFT | Graphics.BASELINE);
        // Minutes and two-digit seconds: 65 seconds show as 1:05.
        ConfigLoadState.drawText(g, 2, seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60, 50, 46, Graphics.LEFT | Graphics.BASELINE);
        ConfigLoadState.drawText(g, 0, text[46], 130, 22, Graphics.LEFT | Graphics.BASELINE);
        ConfigLoadState.drawText(g, 2, "" + score, 130, 46, Graphics.LEFT | Graphics.BASELINE);
        if (hudLayout == 0) {
            ConfigLoadState.drawText(g, 0, text[47], 210, 22, Graphics.LEFT | Graphics.BASELINE);
            ConfigLoadState.drawText(g, 2, getPlace() + "/" + carCount, 210, 46, Graphics.LEFT | Graphics.BASELINE);
        } else {
            ConfigLoadState.drawText(g, 0, text[48], 210, 22, Graphics.LEFT | Graphics.BASELINE);
            ConfigLoadState.drawText(g, 2, levelScores[2] + "m", 210, 46, Graphics.LEFT | Graphics.BASELINE);
        }
        if (weaponType >= 0) {
            ConfigLoadState.drawText(g, 0, text[30 + weaponType], 290, 22, Graphics.LEFT | Graphics.BASELINE);
            boolean blink = System.currentTimeMillis() - weaponReadyTime < 1000L && (System.currentTimeMillis() / 150) % 2 == 0;
            // The cooldown is rounded up to whole seconds, 1001 ms showing 2s; for a second after
            // the weapon gets ready its text blinks every 150 ms.
            String state = player.weaponReady ? (blink ? "" : text[44]) : (player.cooldown + 999) / 1000 + "s";
            ConfigLoadState.drawText(g, 2, state, 290, 46, Graphics.LEFT | Graphics.BASELINE);
        }
        if (MenuState.boostFlag) {
            ConfigLoadState.drawText(g, 1, text[42], 180, 110, Graphics.HCENTER | Graphics.BASELINE);
        }
        // At least 1, so the division below cannot be by zero.
        int length = Math.max(1, startY - finishY);
        for (int i = carCount - 1; i >= 0; --i) {
            if (isActive(vehicles[i])) {
                int progress = Math.min(FixedMath.ONE, Math.max(0, FixedMath.divide(startY - vehicles[i].center[1], length)));
                // Progress 0 puts the marker at y 560, the finish at 80.
                vehicles[i].drawMarker(350, 560 - (int)FixedMath.mul(480, progress));
            }
        }
        PlayState.drawSoftKeys(g, 1, PlayState.softKeyY);
    }
}
