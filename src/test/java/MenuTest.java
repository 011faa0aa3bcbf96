/*
 * Checks row movement in Menu: with looping on, moving past either end of three rows wraps round.
 * After setLooping(false), move returns false and the row stays at 0 or 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
	@Test
	public void rowsWrapWhenLoopingAndStopAtTheEndsWhenNot() {
		Menu menu = new Menu(176, 208);
		menu.init();
		menu.setItems(new String[] { "a", "b", "c" }, 88, 106, 5, 0, 0, 2, 1, (byte) 2, true, true);
		assertEquals(0, MenuSelection.selected());
		assertTrue(menu.move(-1));
		assertEquals("wraps to the last row", 2, MenuSelection.selected());
		assertTrue(menu.move(1));
		assertEquals("wraps to the first row", 0, MenuSelection.selected());

		// the main menu: looping off
		menu.setLooping(false);
		assertFalse(menu.move(-1));
		assertEquals(0, MenuSelection.selected());
		// select jumps straight to the last row, so the next move tests the lower end.
		menu.select(2);
		assertFalse(menu.move(1));
		assertEquals(2, MenuSelection.selected());
		assertTrue(menu.move(-1));
		assertEquals(1, MenuSelection.selected());
	}
}
