/*
 * Checks Codec's fixed-point arithmetic at precisions 4, 6 and 12. The precision is global state,
 * so restoring 12 after each test keeps tests that treat 4096 as one independent of the order they
 * run in.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class CodecTest {
	@After
	public void restorePrecision() {
		Codec.setPrecision(12);
	}

	@Test
	public void multipliesAndDividesInTheCurrentPrecision() {
		// fall damage: 30 times 5/10 at precision 12
		assertEquals(15, Codec.toInt(Codec.mul(Codec.fromInt(30), Codec.div(Codec.fromInt(5), Codec.fromInt(10)))));
		// grapple speed at precision 4: 48/96 times 100 is 50
		Codec.setPrecision(4);
		// At precision 4, one is 16. So 48/96 gives 8, times 1600 gives 800, and 800 / 16 is 50.
		assertEquals(50, Codec.toInt(Codec.multiply(Codec.divide(Codec.toFixed(48), Codec.toFixed(96)), Codec.toFixed(100))));
		// products past 2^31 at precision 12 still come out right
		Codec.setPrecision(12);
		// 200 is 819200 here, so the raw product of the two passes 2^31.
		assertEquals(40000, Codec.toInt(Codec.mul(Codec.toFixed(200), Codec.toFixed(200))));
		// -1/2 is -2048, and converting it gives -1, as an arithmetic right shift by 12 would.
		assertEquals(-1, Codec.toInt(Codec.div(Codec.toFixed(-1), Codec.toFixed(2))));
	}

	@Test
	public void takesSquareRootsAtPrecisionSix() {
		Codec.setPrecision(6);
		int sum = Codec.add(Codec.multiply(Codec.toFixed(3), Codec.toFixed(3)), Codec.multiply(Codec.toFixed(4), Codec.toFixed(4)));
		assertEquals(5, Codec.toInt(Codec.sqrt(sum)));
		// At precision 6, one is 64, and 64 * 1414 / 1000 is 90.
		assertEquals(Codec.toFixed(1) * 1414 / 1000, Codec.sqrt(Codec.toFixed(2)), 1);
	}

	@Test
	public void givesAnglesInRadians() {
		int quarter = Codec.atan(Codec.toFixed(1));
		assertEquals(Math.PI / 4 * 4096, quarter, 8);
		assertEquals(-Math.atan(3) * 4096, Codec.atan(Codec.toFixed(-3)), 8);
		assertEquals(Codec.mul(Codec.sin(quarter), Codec.toFixed(100)), Codec.mul(Codec.cos(quarter), Codec.toFixed(100)), 600);
		assertEquals(Codec.toFixed(1), Codec.cos(0));
		assertEquals(100, Codec.toInt(Codec.mul(Codec.sin(Codec.div(Codec.toFixed(355), Codec.toFixed(226))), Codec.toFixed(100))), 1);
	}
}
