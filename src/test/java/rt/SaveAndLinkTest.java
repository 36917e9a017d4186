/*
 * Restarts the MIDlet with its record stores kept and checks that options, the saved level and the
 * store version come through. It also checks the game link, which asks the host to open a URL
 * taken from the JAD, with and without the link properties.
 */
package rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Test;

import unnamed.GameCanvas;

/** The "config" record store across restarts of the MIDlet, and the game link. */
public class SaveAndLinkTest {

	@After
	public void tearDown() {
		MidletHarness.stop();
		// One test points jad.file at a temporary JAD; clearing it lets the next test use the
		// default JAD again.
		System.clearProperty("jad.file");
	}

	@Test
	public void optionsSurviveARestart() throws Exception {
		Steps.toMenu(false, false);
		Steps.choose(103);
		Steps.choose(112);
		// Steps.start(true) keeps the record stores, as a relaunch on the phone would.
		GameCanvas game = Steps.start(true);
		assertTrue(game.keyHintsOn);
	}

	@Test
	public void continueResumesTheLevelSavedWhenItStarted() throws Exception {
		GameCanvas game = Steps.toLevelSelect(42);
		// Command 131 is level 2, level index 1, since level commands start at 129.
		Steps.choose(131);
		MidletHarness.await(() -> game.loaded && game.subState != 0, 10000);
		if (game.subState == 3)
			Steps.key(-5);
		// Slot 14 becomes 1 once a level has started, and slot 19 holds the level index saved with
		// it.
		MidletHarness.await(() -> Steps.config()[14] == 1, 3000);
		assertEquals(1, Steps.config()[19]);
		GameCanvas again = Steps.toMenu(true, false);
		Steps.choose(101);
		Steps.choose(106);
		assertEquals(1, again.levelIndex);
		MidletHarness.await(() -> again.loaded && again.subState != 0, 10000);
		if (again.subState == 3)
			Steps.key(-5);
		MidletHarness.await(() -> again.appState == 8192 && again.subState == 1, 3000);
		assertEquals(1, again.levelIndex);
	}

	@Test
	public void aStoreOfAnotherVersionIsReplacedByTheDefaults() throws Exception {
		Steps.toMenu(false, false);
		// Slot 0 holds 6 instead of the 7 the defaults write, and slot 13 turns key hints on; the
		// load must drop the whole store, so the hints come back off.
		Steps.stopAndSetConfig(0, 6, 13, 1);
		GameCanvas game = Steps.start(true);
		assertFalse(game.keyHintsOn);
		assertEquals(7, Steps.config()[0]);
	}

	@Test
	public void openGameUrlAsksTheHostForTheJadsGameUrl() {
		Steps.start(false);
		assertTrue(Steps.midlet.gameLinkEnabled);
		MidletHarness.platformRequests.clear();
		Steps.midlet.openGameUrl();
		// The harness records each requested URL and answers false.
		assertEquals("[http://127.0.0.1:8080/]", MidletHarness.platformRequests.toString());
	}

	@Test
	public void withoutTheLinkPropertiesTheLinkIsOffAndOpensNothing() throws Exception {
		File jad = File.createTempFile("nolink", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		// The JAD holds only the four MIDlet properties, without the link properties.
		w.write("MIDlet-1: Game,,rt.Ratatouille\nMIDlet-Name: Game\nMIDlet-Vendor: rt\nMIDlet-Version: 1.0.0\n");
		w.close();
		System.setProperty("jad.file", jad.getPath());
		Steps.start(false);
		assertFalse(Steps.midlet.gameLinkEnabled);
		MidletHarness.platformRequests.clear();
		Steps.midlet.openGameUrl();
		// A null URL is recorded through String.valueOf, so the list prints as "[null]".
		assertEquals("[null]", MidletHarness.platformRequests.toString());
	}
}
