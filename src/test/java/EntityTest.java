import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class EntityTest {
	@BeforeClass
	public static void emulator() throws Exception {
		Emulator.setUp();
		// set 0: frames 0..3; action 0 loops frames 1 2, action 1 shows frames 3 0 3 once
		Entity.sheets = new Sprite[] { SpriteTest.sprite(new int[][] { { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } },
				new int[][] { { 1, 2 }, { 3, 0, 3 } }) };
	}

	/** An entity as allocEntity hands it out. */
	private static Entity spawn(int x, int y) {
		Entity entity = new Entity();
		entity.reset();
		entity.x = (short) x;
		entity.y = (short) y;
		entity.setFlag(2);
		entity.setFlag(4);
		entity.setAnimation((byte) 0);
		return entity;
	}

	@Test
	public void resetFreesTheSlotAndKeepsTheSpriteSet() {
		Entity entity = spawn(10, 20);
		entity.setFlag(16);
		entity.setFlag(524288);
		entity.clearFlag(4);
		assertTrue(entity.hasFlag(2) && entity.hasFlag(16) && !entity.hasFlag(4));
		entity.setHealth((short) 50);
		entity.setTimer((short) 120);
		entity.setSubtype((byte) 3);
		entity.setCounter((byte) 6);
		entity.setShowing(false);
		entity.setDoorSide((byte) 1);
		entity.setAction((byte) 1, false);

		entity.reset();
		assertFalse(entity.hasFlag(2) || entity.hasFlag(16) || entity.hasFlag(524288));
		assertEquals(0, entity.getHealth() + entity.getTimer() + entity.getSubtype() + entity.getCounter());
		// shown again and no door under foot; the sprite set stays and the next action starts
		// from its first step
		assertTrue(entity.isShowing());
		assertEquals(-1, entity.getDoorSide());
		assertEquals(1, entity.setAction((byte) 0, true));
	}

	@Test
	public void overlapAndProbePointsFollowTheFrameBox() {
		Entity entity = spawn(100, 50);
		entity.setShape(new short[][] { { -5, -10, 10, 20 }, { -2, -2, 4, 4 }, { -8, -8, 16, 16 } });
		// frame 0 (no action started yet): box 95..105 x 40..60; touching edges do not overlap
		assertTrue(entity.overlaps(104, 59, 10, 10));
		assertFalse(entity.overlaps(105, 50, 10, 10));
		assertFalse(entity.overlaps(80, 30, 10, 10));
		assertEquals(10, entity.getShape()[1][1]);
		assertEquals(-5, entity.getShape()[6][0]);
		assertEquals(5, entity.getShape()[3][0]);

		// frame 1 after the first step of action 0: the probe points move with the box
		entity.setAction((byte) 0, true);
		entity.setShape(new short[][] { { -5, -10, 10, 20 }, { -2, -2, 4, 4 } });
		assertEquals(2, entity.getShape()[1][1]);
		assertFalse(entity.overlaps(104, 59, 10, 10));
	}

	@Test
	public void eachCallShowsOneStepOfTheAction() {
		Entity entity = spawn(0, 0);
		assertEquals(1, entity.setAction((byte) 0, true));
		assertEquals(2, entity.setAction((byte) 0, true));
		assertEquals(1, entity.setAction((byte) 0, true));
		assertFalse(entity.isDone());

		// a one-time action restarts, counts its steps and holds the last
		assertEquals(3, entity.setAction((byte) 1, false));
		assertEquals(0, entity.getActionStep());
		assertEquals(0, entity.setAction((byte) 1, false));
		assertEquals(3, entity.setAction((byte) 1, false));
		assertEquals(2, entity.getActionStep());
		assertFalse(entity.isDone());
		assertEquals(3, entity.setAction((byte) 1, false));
		assertTrue(entity.isDone());
	}
}
