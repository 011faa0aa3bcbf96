/*
 * Fixed-point arithmetic on ints: a value v stands for v / 2^precision. The precision is 12
 * fractional bits; a caller may switch it (to 6 or 4) for values that would overflow, and switch
 * it back to 12. Angles are radians in the same fixed point.
 */
public final class Codec {
	private static int precision = 12;

	public static void setPrecision(int bits) {
		precision = bits;
	}

	public static int toFixed(int n) {
		return n << precision;
	}

	public static int fromInt(int n) {
		return toFixed(n);
	}

	/** Rounds down: -0.5 gives -1. */
	public static int toInt(int fx) {
		return fx >> precision;
	}

	public static int add(int a, int b) {
		return a + b;
	}

	public static int mul(int a, int b) {
		return (int) (((long) a * b) >> precision);
	}

	public static int multiply(int a, int b) {
		return mul(a, b);
	}

	public static int div(int a, int b) {
		return (int) (((long) a << precision) / b);
	}

	public static int divide(int a, int b) {
		return div(a, b);
	}

	public static int sqrt(int fx) {
		return (int) Math.sqrt((double) fx * (1 << precision));
	}

	public static int sin(int angle) {
		return (int) (Math.sin((double) angle / (1 << precision)) * (1 << precision));
	}

	public static int cos(int angle) {
		return (int) (Math.cos((double) angle / (1 << precision)) * (1 << precision));
	}

	/** Arc tangent in radians, from -pi/2 to pi/2, within 0.002 of the true value. */
	public static int atan(int ratio) {
		double x = (double) ratio / (1 << precision);
		double a = Math.abs(x);
		double r = a <= 1 ? atanUpToOne(a) : Math.PI / 2 - atanUpToOne(1 / a);
		return (int) ((x < 0 ? -r : r) * (1 << precision));
	}

	// A polynomial fit of atan on [0, 1] (CLDC's Math has no atan).
	private static double atanUpToOne(double a) {
		return Math.PI / 4 * a - a * (a - 1) * (0.2447 + 0.0663 * a);
	}
}
