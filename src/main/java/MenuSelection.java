/*
 * The selected row of the one Menu the screens share. It is static, so a screen reads the row the
 * player chose with selected() and compares it with the row ids its menu builder recorded; -1
 * selects no row.
 */
public final class MenuSelection {
	private static int row;

	public static void select(int index) {
		row = index;
	}

	public static int selected() {
		return row;
	}

	/**
	 * The cheat menu's builder puts the cursor back on its first row with this.
	 */
	public static void selectRow(byte index) {
		select(index);
	}
}
