/*
 * Exercises three uses of Animation: its static sound channels, which load MIDI clips built in
 * memory and decide whether a new play request displaces the current clip; one animation stepping
 * through a sprite sequence by elapsed time; and the static map layer drawn through a camera,
 * followed by an animation drawn onto the same image. The emulator has to be set up once before
 * any lcdui Image is made. Sprites are built, and pixels read back, with SpriteTest's helpers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.BeforeClass;
import org.junit.Test;

public class AnimationTest {
	@BeforeClass
	public static void emulator() {
		Emulator.setUp();
	}

	/**
	 * Builds a one-note standard MIDI file. At 24 ticks per quarter note, the note starts at tick
	 * 0 with velocity 90 and stops at tick 2400, which is 100 quarter notes later. The sequence is
	 * written as a type 0 file into a byte array.
	 */
	static byte[] midi(int note) throws Exception {
		Sequence sequence = new Sequence(Sequence.PPQ, 24);
		Track track = sequence.createTrack();
		track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, note, 90), 0));
		track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, note, 0), 2400));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MidiSystem.write(sequence, 0, out);
		return out.toByteArray();
	}

	@Test
	public void aChannelKeepsAHigherPrioritySoundAndLetsAnyOtherBeReplaced() throws Exception {
		// the game's name table ("/0") with the one content type
		Field names = GameCanvas.class.getDeclaredField("nameTable");
		// The name table is a private static field, so it is set by reflection before any clip is
		// loaded.
		names.setAccessible(true);
		names.set(null, new byte[][] { "audio/midi".getBytes() });
		Animation.allocate(3);
		for (int id = 0; id < 3; id++) {
			Animation.load(midi(60 + id), 0, id, false);
		}
		Animation.play(1, 1, 0, 100, 0);
		assertTrue(Animation.isPlaying(1));
		// The same clip request with 50 leaves clip 1 current, while with 100 it replaces it.
		Animation.play(1, 2, 1, 50, 0);
		assertEquals(1, Animation.getCurrent(1));
		Animation.play(1, 2, 1, 100, 0);
		assertEquals(2, Animation.getCurrent(1));
		Animation.pauseAll();
		assertFalse(Animation.isPlaying(1));
		// Once everything is paused, the channel no longer counts as playing, so even a request
		// with 10 takes it over.
		Animation.play(1, 0, 1, 10, 0);
		assertEquals(0, Animation.getCurrent(1));
		Animation.stop(1);
		assertEquals(-1, Animation.getCurrent(1));
		assertFalse(Animation.isPlaying(1));
	}

	@Test
	public void stepsThroughASequenceByTimeAndHoldsTheLastStepWhenItsLoopsAreDone() throws Exception {
		// Four 1 x 1 frames and two sequences, the second listing frames 3, 1, 2.
		Animation animation = new Animation(SpriteTest.sprite(new int[][] { { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 } },
				new int[][] { { 0 }, { 3, 1, 2 } }), 0, 0);
		animation.play(1, 2);
		animation.update(250);
		assertEquals(2, animation.getValue());
		animation.update(100);
		assertEquals(3, animation.getValue());
		// This uses up the remaining loops, so the animation finishes and holds frame 2, the last
		// step of sequence 1.
		animation.advance(300);
		assertTrue(animation.isFinished());
		assertEquals(2, animation.getFrame());
		// With -1 loops the sequence never finishes, even after 3000 ms, and its position wraps
		// back to 0.
		animation.setSequence(1, -1);
		animation.update(3000);
		assertFalse(animation.isFinished());
		assertEquals(0, animation.position);
	}

	@Test
	public void drawsTheMapCellsUnderTheCameraThenAnimationsOnTheSameGraphics() throws Exception {
		Sprite tiles = SpriteTest.sprite(new int[][] { { 2, 2 }, { 2, 2 } }, new int[][] { { 1 } });
		Animation.setLayer(0, tiles, new byte[] { 0, -1, 1, 1, 0, -1 }, 3, 2);
		Animation.setCamera(0, 2, 0);
		// The image is 4 pixels wide, so pixel index = row * 4 + column. For example, argb[4] is
		// column 0 of row 1 and argb[20] is column 0 of row 5.
		Image screen = Image.createImage(4, 7);
		Animation.drawLayer(screen.getGraphics(), 0, 1, 0);
		Animation animation = new Animation(tiles, 1, 6);
		animation.setSequence(0, -1);
		// Transform 2 swaps the two columns of row 5, so 0xFF030055 comes before 0xFF020055.
		animation.setTransform(2);
		animation.draw();
		int[] argb = SpriteTest.pixels(screen);
		int white = 0xFFFFFFFF;
		// map columns 1 and 2 from x 0, rows 0 and 1 from y 1 (row y 0 stays white); the
		// animation's frame 1 mirrored at y 5
		assertArrayEquals(new int[] { white, white, white, 0xFF020055, 0xFF030055, 0xFF000055, 0xFF010055, white,
				white, 0xFF030055, 0xFF020055 }, new int[] { argb[0], argb[4], argb[5], argb[6], argb[7], argb[12],
						argb[13], argb[14], argb[15], argb[20], argb[21] });
	}
}
