/*
 * The grapple swing: one { dx, dy } row per step of the swing animation from the step where it
 * reaches the anchor on, moving the player dx forward (mirrored when facing left) and dy up, 18
 * forward and 40 up in all, from hanging at the anchor to standing on the ledge above it.
 */
public final class ShapeData {
	static final short[][] swingSteps = { { 0, 8 }, { 1, 8 }, { 2, 7 }, { 3, 6 }, { 3, 5 }, { 3, 3 }, { 3, 2 }, { 3, 1 } };
}
