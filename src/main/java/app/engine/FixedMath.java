package app.engine;

/**
 * 16.16 fixed-point maths. Angles are fixed-point too, a full turn being toFixed(512), with angle 0
 * along +x and a quarter turn along +y (down the screen). Vectors are int[2]; methods that take an
 * out vector write the result there and return it, so out may be one of the inputs.
 */
public final class FixedMath {
    /**
     * One unit is 1 << 16; a product of two fixed values must be shifted back down by 16, as mul
     * does.
     */
    public static final int ONE = 1 << 16;
    public static final int FULL = 512 << 16;
    public static final int HALF = 256 << 16;
    public static final int HALF_TURN = HALF;
    public static final int QUARTER = 128 << 16;
    public static final int RIGHT_ANGLE = QUARTER;
    public static final int THREE_QUARTER = 384 << 16;
    /**
     * The heading that shows sprite frame 0 (straight up the screen), and half a frame's width of
     * angle so that each frame is centred on its heading.
     */
    public static final int ANGLE_ORIGIN = THREE_QUARTER;
    public static final int ANGLE_SHIFT = 8 << 16;
    // Smallest speed a car keeps while it turns; also a sentinel for "no sample yet".
    public static final int EPSILON = ONE;
    // Push-out of a wall contact: twice the depth times (ONE + BIAS), one and a half depths.
    public static final int BIAS = -ONE / 4;
    // Bounce of walls and objects (ONE + RESTITUTION times the push that stops a car), and of
    // cars off each other (ONE + ONE + BOUNCE_BONUS).
    public static final int RESTITUTION = ONE * 3 / 4;
    public static final int FRICTION_BONUS = -ONE / 2;
    public static final int BOUNCE_BONUS = -ONE / 2;
    // Weapon damage and reach; armour is 60 per section.
    public static final int LOW_AMOUNT = 6 << 16;
    public static final int MEDIUM_AMOUNT = 10 << 16;
    public static final int MODERATE_AMOUNT = 4 << 16;
    public static final int LARGE_AMOUNT = 12 << 16;
    public static final int HUGE_AMOUNT = 20 << 16;
    public static final int RAISED_AMOUNT = 2 << 16;
    // Distance a car covers each frame of the intro, in fixed point.
    public static final int INTRO_STEP = 8 << 16;
    public static final int[] ZERO_VECTOR = new int[2];
    /**
     * 2π in 16.16, rounded: 2π × 65536 is about 411774.8.
     */
    private static final int TWO_PI = 411775;
    // sin of i/512 of a turn for i = 0..512, and tan for 0..64 (up to 45 degrees).
    private static final int[] SIN = new int[513];
    private static final int[] TAN = new int[65];

    static {
        for (int i = 0; i <= 512; ++i) {
            // Index i is 2π·i/512 radians. The 513th entry lets sin interpolate from index 511 to
            // 512 without wrapping. The + 0.5 and floor round to nearest.
            SIN[i] = (int)Math.floor(Math.sin(Math.PI * i / 256.0) * ONE + 0.5);
        }
        for (int i = 0; i <= 64; ++i) {
            // sin over cos, since cos is sin a quarter turn (128 entries) on. Indices reach 192 at
            // most, where the cosine is still positive, so no division by zero.
            TAN[i] = (int)(((long)SIN[i] << 16) / SIN[i + 128]);
        }
    }

    public static int toFixed(long value) {
        // Overflows for |value| of 32768 or more.
        return (int)(value << 16);
    }

    public static int toInt(int value) {
        return value >> 16;
    }

    /**
     * Returns long so callers choose where to narrow. The shift rounds toward minus infinity, so
     * mul(-1, 1) is -1, not 0.
     */
    public static long mul(int a, int b) {
        return ((long)a * b) >> 16;
    }

    public static int divide(long a, long b) {
        // A zero b throws ArithmeticException.
        return (int)((a << 16) / b);
    }

    public static int sign(int value) {
        return value > 0 ? 1 : (value < 0 ? -1 : 0);
    }

    public static int[] set(int x, int y, int[] out) {
        out[0] = x;
        out[1] = y;
        return out;
    }

    public static int[] clear(int[] v) {
        return set(0, 0, v);
    }

    public static int[] copy(int[] src, int[] dst) {
        return set(src[0], src[1], dst);
    }

    public static int[] add(int[] a, int[] b, int[] out) {
        return set(a[0] + b[0], a[1] + b[1], out);
    }

    public static int[] sub(int[] a, int[] b, int[] out) {
        return set(a[0] - b[0], a[1] - b[1], out);
    }

    public static int[] negate(int[] v, int[] out) {
        return set(-v[0], -v[1], out);
    }

    public static int[] shiftRight(int[] v, int bits, int[] out) {
        return set(v[0] >> bits, v[1] >> bits, out);
    }

    public static int[] scale(int[] v, int s, int[] out) {
        return set((int)mul(v[0], s), (int)mul(v[1], s), out);
    }

    /**
     * The part of v along the unit vector n: n times the dot product.
     */
    public static int[] project(int[] v, int[] n, int[] out) {
        return scale(n, dot(v, n), out);
    }

    public static int dot(int[] a, int[] b) {
        // Products are taken in long, because two fixed values near 1 << 16 already overflow an
        // int.
        return (int)(((long)a[0] * b[0] + (long)a[1] * b[1]) >> 16);
    }

    public static int cross(int[] a, int[] b) {
        return (int)(((long)a[0] * b[1] - (long)a[1] * b[0]) >> 16);
    }

    public static int length(int[] v) {
        // Needs no shift: the root of a sum of fixed squares is already fixed. (3.0, 4.0) gives
        // 5.0, that is 327680.
        return (int)Math.sqrt((long)v[0] * v[0] + (long)v[1] * v[1]);
    }

    private static int sin(int angle) {
        int a = normalizeAngle(angle);
        // The angle is normalised to 0..FULL-1, so i is 0..511 and i + 1 stays in the table.
        int i = a >> 16;
        // Linear interpolation on the low 16 bits: half a unit past i lands halfway from SIN[i] to
        // SIN[i + 1].
        return SIN[i] + (int)(((long)(SIN[i + 1] - SIN[i]) * (a & 0xFFFF)) >> 16);
    }

    private static int cos(int angle) {
        return sin(angle + QUARTER);
    }

    public static int[] fromAngle(int length, int angle, int[] out) {
        return set((int)mul(length, cos(angle)), (int)mul(length, sin(angle)), out);
    }

    /**
     * As fromAngle, with the angle a whole number 0..511.
     */
    public static int[] fromPolar(int length, int angle, int[] out) {
        return fromAngle(length, toFixed(angle), out);
    }

    public static int[] unitVector(int angle, int[] out) {
        return fromAngle(ONE, angle, out);
    }

    /**
     * v turned a quarter turn: (-y, x).
     */
    public static int[] rotate(int[] v, int[] out) {
        return set(-v[1], v[0], out);
    }

    public static int[] rotate(int[] v, int angle, int[] out) {
        int c = cos(angle);
        int s = sin(angle);
        return set((int)(mul(v[0], c) - mul(v[1], s)), (int)(mul(v[0], s) + mul(v[1], c)), out);
    }

    /**
     * The direction of v, 0 up to FULL; 0 for the zero vector.
     */
    public static int angleOf(int[] v) {
        long x = Math.abs((long)v[0]);
        long y = Math.abs((long)v[1]);
        if (x == 0 && y == 0) {
            return 0;
        }
        // The ratio is kept within 0..ONE so atan stays inside TAN. Steeper vectors use the
        // complement of the flat ratio. A zero x with nonzero y always takes the second branch, so
        // neither division is by zero.
        int a = y <= x ? atan((int)((y << 16) / x)) : QUARTER - atan((int)((x << 16) / y));
        if (v[0] < 0) {
            a = HALF - a;
        }
        if (v[1] < 0) {
            a = FULL - a;
        }
        // A tiny negative y can round to angle 0 and come out as FULL; this maps it back to 0.
        return normalizeAngle(a);
    }

    // Angle of a tangent 0..ONE, by search and interpolation in TAN.
    private static int atan(int t) {
        int lo = 0;
        int hi = 64;
        // Ends with TAN[lo] <= t and hi = lo + 1. Each TAN step is one angle unit, so lo is the
        // whole part and the division is the fraction.
        while (hi - lo > 1) {
            int mid = (lo + hi) >> 1;
            if (TAN[mid] <= t) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return toFixed(lo) + divide(t - TAN[lo], TAN[hi] - TAN[lo]);
    }

    /**
     * An angular speed in angle units turned into radians, and back.
     */
    public static int toRadians(int angularSpeed) {
        // FULL is 1 << 25, so radians are angle × TWO_PI / 2^25. QUARTER (1 << 23) gives about
        // 102944, π/2.
        return (int)(((long)angularSpeed * TWO_PI) >> 25);
    }

    public static int toAngle(int radians) {
        return (int)(((long)radians << 25) / TWO_PI);
    }

    public static int normalizeAngle(int angle) {
        // Java's % keeps the dividend's sign, so negative remainders are lifted into 0..FULL-1.
        angle %= FULL;
        return angle < 0 ? angle + FULL : angle;
    }

    /**
     * a - b taken the short way round, from -HALF up to HALF.
     */
    public static int angleDelta(int a, int b) {
        int d = normalizeAngle(a - b);
        // Exactly HALF stays positive, so -HALF itself is never returned.
        return d > HALF ? d - FULL : d;
    }

    public static int[] computeFullSize(int width, int height, int[] out) {
        return set(width, height, out);
    }

    public static int[] computeViewSize(int width, int height, int[] out) {
        // Unlike computeFullSize, the result is in fixed point.
        return set(toFixed(width), toFixed(height), out);
    }
}
