/*
 * What the game canvas offers its frame loop: update() runs one frame (paint calls it), and the
 * per-player tables the canvas copies when it sets up play.
 */
public interface Updatable {
	/** Per-player start values; copied, and in hard mode the first is replaced by 200. */
	short[] PLAYER_X = { 100, 100 };
	short[] PLAYER_Y = { 100, 100 };
	/** The same tables under the names other parts of the canvas read. */
	short[] startSize = PLAYER_X;
	short[] defaultSize = PLAYER_Y;

	void update();
}
