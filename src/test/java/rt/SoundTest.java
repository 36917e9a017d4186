package rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.media.Player;
import javax.sound.midi.Sequencer;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import unnamed.GameCanvas;
import unnamed.SoundPlayer;

/**
 * The title music through the real path: SoundPlayer, MicroEmulator's MIDI Player, Java Sound's sequencer and
 * Gervill, which plays into NullMixer (the test stand-in for a sound card).
 */
public class SoundTest {

	private static GameCanvas game;

	@After
	public void tearDown() {
		MidletHarness.stop();
	}

	@Test
	public void titleMusicFollowsTheSoundOptionAndTheHide() throws Exception {
		NullMixer.enabled = true;
		game = Steps.toMenu(false, true);
		assertTrue(game.soundOn);
		MidletHarness.await(SoundTest::titlePlaying, 3000);

		MIDletAccess access = MIDletBridge.getMIDletAccess(MidletHarness.midlet());
		access.pauseApp(); // hideNotify
		assertSilent();
		access.startApp();
		MidletHarness.await(SoundTest::titlePlaying, 2000);

		Steps.choose(103); // OPTIONS
		Steps.choose(113); // "SOUND: ON", shown while the music is on: switches it off
		MidletHarness.await(() -> !game.soundOn, 2000);
		assertSilent();
		Steps.choose(114); // "SOUND: OFF": on again
		MidletHarness.await(() -> game.soundOn, 2000);
		MidletHarness.await(SoundTest::titlePlaying, 2000);
		Steps.choose(113);
		Steps.key(-7);
		assertSilent();
	}

	@Test
	public void aSoundAskedForWhileAnotherIsCreatedPlaysNextAndARestartKeepsOneThread() throws Exception {
		NullMixer.enabled = true;
		game = Steps.toMenu(false, true);
		Steps.choose(103); // OPTIONS: the title music is asked for no more
		MidletHarness.await(SoundTest::titlePlaying, 3000);
		Object title = field(SoundPlayer.class, null, "player"), one = title;
		game.soundPlayer.play(1, false);
		// as soon as the player for sound 1 is made, before it starts
		for (long end = System.currentTimeMillis() + 2000; (one == null || one == title)
				&& System.currentTimeMillis() < end;)
			one = field(SoundPlayer.class, null, "player");
		game.soundPlayer.play(2, false);
		Object first = one;
		MidletHarness.await(() -> game.soundPlayer.getCurrentIndex() == 2
				&& field(SoundPlayer.class, null, "player") != first, 2000);

		game.soundPlayer.setRunning(false);
		game.soundPlayer.setRunning(true);
		MidletHarness.run(200);
		assertEquals(1, Thread.getAllStackTraces().values().stream().filter(t -> Arrays.stream(t)
				.anyMatch(e -> e.getClassName().equals(SoundPlayer.class.getName()) && e.getMethodName().equals("run")))
				.count());
	}

	/**
	 * SoundPlayer says 13, and its Player is started, set to loop, and has an open Java Sound sequencer. Without an
	 * audio line the sequencer cannot open: MicroEmulator's player then keeps none but still reports STARTED.
	 */
	private static boolean titlePlaying() {
		Player p = (Player) field(SoundPlayer.class, null, "player");
		if (game.soundPlayer.getCurrentIndex() != 13 || p == null || p.getState() != Player.STARTED)
			return false;
		Sequencer s = (Sequencer) field(p.getClass(), p, "sequencer");
		return s != null && s.isOpen() && (Integer) field(p.getClass(), p, "iLoopCount") > 1;
	}

	/** The sound stops within 2 s, and nothing starts one in the 500 ms after. */
	private static void assertSilent() {
		MidletHarness.await(SoundTest::silent, 2000);
		MidletHarness.run(500);
		assertTrue(silent());
	}

	private static boolean silent() {
		return game.soundPlayer.getCurrentIndex() == -1 && field(SoundPlayer.class, null, "player") == null;
	}

	private static Object field(Class<?> type, Object o, String name) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
