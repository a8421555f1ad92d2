// Writes the game's binary data into src/main/resources/x/: c.dd (the car and round tuning) and
// level0.dd .. level7.dd. Run from the project root: java tools/MakeLevels.java
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MakeLevels {
    static final String DIR = "src/main/resources/x/";
    static final int ONE = 1 << 16;
    static final int ROW = 60;

    static int fixed(int i) {
        return i << 16;
    }

    public static void main(String[] args) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(DIR + "c.dd"))) {
            // Vehicle.readConfig: accel, top speed, brake (these three are overridden), turn rate,
            // reverse accel, top reverse speed.
            int[] car = { fixed(7), fixed(100), fixed(3), fixed(32), fixed(4), fixed(24) };
            // handling: turn drag at rest and at top speed, slip turn drag from and to, steering,
            // grip, largest slip angle, grip drag, slide drag, spin where turn drag starts easing.
            int[] handling = { ONE / 5, ONE / 8, 0, ONE / 10, fixed(50), fixed(60), fixed(24), ONE / 50, ONE / 25, fixed(40) };
            for (int v : car) out.writeInt(v);
            for (int v : handling) out.writeInt(v);
            for (int i = 0; i < 3; i++) out.writeInt(0);
            for (int i = 0; i < 6; i++) out.writeInt(fixed(60)); // armour per section
            out.writeInt(8); // damage divisor of hard hits
            // ConfigParser.parse: boost speed, repair share, ram factor, shield factor, action
            // time (5 s at the round's time scale of 4), road drag.
            int[] round = { fixed(40), ONE / 2, fixed(2), ONE / 4, fixed(20), ONE / 200 };
            for (int v : round) out.writeInt(v);
        }
        // mode, weapon, weapon level, bonus, threshold, road width, rivals' speed %, extra armour,
        // start row, end row, scenery model ids, obstacle model ids, seed.
        level(0, 0, 3, 0, 1, 90, 240, 85, 0, 3, 70, new int[] { 0, 1, 2, 3 }, new int[] { 53, 53, 54 }, 11);
        level(1, 1, -1, 0, 1, 120, 220, 0, 0, 3, 125, new int[] { 13, 14, 15, 16, 17, 18 }, new int[] { 54, 55, 56, 49 }, 12);
        level(2, 2, 2, 0, 1, 100, 300, 80, 10, 3, 15, new int[] { 7, 8, 9, 10, 11, 12 }, new int[] { 55, 56 }, 13);
        level(3, 0, 0, 1, 1, 100, 240, 90, 0, 3, 80, new int[] { 4, 5, 6 }, new int[] { 53, 54, 50 }, 14);
        level(4, 2, 1, 1, 1, 120, 300, 85, 10, 3, 15, new int[] { 13, 16, 17 }, new int[] { 55, 56, 54 }, 15);
        level(5, 0, 4, 1, 0, 110, 220, 95, 0, 3, 90, new int[] { 4, 5, 6, 2 }, new int[] { 53, 49, 50 }, 16);
        level(6, 2, 5, 2, 1, 140, 300, 90, 20, 3, 15, new int[] { 7, 9, 11 }, new int[] { 54, 55, 56 }, 17);
        level(7, 0, 6, 2, 1, 130, 240, 100, 0, 3, 100, new int[] { 19, 20, 21, 22, 23, 24, 25, 26 }, new int[] { 53, 54, 49, 50 }, 18);
    }

    // An object: model id, x, y in pixels.
    static void put(List<int[]> objects, int id, int x, int y) {
        objects.add(new int[] { id, x, y });
    }

    static void level(int n, int mode, int weapon, int weaponLevel, int bonus, int threshold, int width, int skill, int armour,
            int start, int end, int[] scenery, int[] obstacles, long seed) throws IOException {
        Random random = new Random(seed);
        List<int[]> objects = new ArrayList<>();
        int left = 180 - width / 2;
        int right = 180 + width / 2;
        int first = -(end + 6) * ROW;
        int last = (start + 3) * ROW;
        // Scenery beside the road, kerbs along it.
        for (int y = first; y < last; y += 50 + random.nextInt(40)) {
            put(objects, scenery[random.nextInt(scenery.length)], left / 2, y);
            put(objects, scenery[random.nextInt(scenery.length)], (right + 360) / 2, y + 25);
        }
        for (int y = first; y < last; y += 240) {
            put(objects, 31, left + 6, y);
            put(objects, 31, right - 6, y);
        }
        // Obstacles, surfaces and powerups on the road ahead of the grid.
        for (int y = -(start + (mode == 2 ? 4 : 6)) * ROW; y > -(end - 2) * ROW; y -= 150 + random.nextInt(150)) {
            int x = left + 30 + random.nextInt(width - 60);
            int kind = random.nextInt(10);
            if (kind < 5) {
                put(objects, obstacles[random.nextInt(obstacles.length)], x, y);
            } else if (kind < 7) {
                put(objects, 42 + random.nextInt(3), x, y);
            } else {
                put(objects, 38 + random.nextInt(4), x, y);
            }
        }
        // One powerup of each kind, then road markings, an overhead gantry, and the warning signs
        // of the two hazards.
        for (int k = 0; k < 4; k++) {
            put(objects, 38 + k, 180 + (k % 2 == 0 ? -width : width) / 4, -(start + (mode == 2 ? 5 + 2 * k : 8 + 6 * k)) * ROW);
        }
        put(objects, 46, 180, -(start + 2) * ROW);
        put(objects, 51, 180, -(start + 10) * ROW);
        if (mode != 2) {
            put(objects, 57, left - 20, -(start + 20) * ROW);
            put(objects, 58, right + 20, -(start + 40) * ROW);
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(DIR + "level" + n + ".dd"))) {
            out.writeByte(mode);
            out.writeByte(weapon);
            out.writeByte(weaponLevel);
            out.writeByte(bonus);
            out.writeShort(threshold);
            out.writeShort(width);
            out.writeByte(skill);
            out.writeByte(armour);
            out.writeShort(objects.size());
            for (int[] o : objects) {
                out.writeByte(o[0]);
                out.writeShort(o[1]);
                out.writeShort(o[2]);
            }
            // The round reads the start row 6 bytes and the end row 4 bytes from the end.
            out.write(new byte[] { (byte) start, 0, (byte) end, 0, 0, 0 });
        }
    }
}
