/*
 * Milliseconds between the explosion sounds while a defeated boss sinks, used in turn.
 */
public final class Timings {
	static final int[] sinkSoundDelays = { 250, 400, 150, 500 };
}
