import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TriggerTest {
	@Test
	public void anAreaIsTouchedInsideItsBoundsAndAnObjectKeepsItsSequence() throws Exception {
		// a 103 area as parseLevelScript builds it: 40 x 20 from (100, 50), enabled
		Trigger area = new Trigger(103, 100, 50);
		area.bounds = new int[] { 0, 0, 40, 20 };
		area.setFlag(2, true);
		assertTrue(area.isActive());
		assertTrue(area.intersects(130, 60, 16, 32));
		assertFalse(area.intersects(140, 60, 16, 32));
		assertFalse(area.intersects(80, 20, 16, 30));
		area.setFlag(2, false);
		assertFalse(area.isActive());

		// a 104 object: the sequence it plays is what findTriggerBySequence and the hidden-hint test look at
		Emulator.setUp();
		Sprite sheet = SpriteTest.sprite(new int[][] { { 4, 4 }, { 4, 4 } }, new int[][] { { 0 }, { 1, 0 } });
		Trigger object = new Trigger(sheet, 104, 10, 10);
		object.play(1, -1);
		assertEquals(1, object.sequenceId);
		assertEquals(1, object.anim.getValue());
		assertEquals(-1, object.textId);
	}
}
