package rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import unnamed.GameCanvas;
import unnamed.GameMidlet;

/** What a player does to reach a screen: start the game, skip the splash, answer the sound prompt, pick menu items. */
final class Steps {

	static GameMidlet midlet;
	static GameCanvas game;

	private Steps() {
	}

	/** Starts the MIDlet and waits for its canvas; keepRms keeps the record stores of the previous run. */
	static GameCanvas start(boolean keepRms) {
		GameCanvas old = GameCanvas.instance;
		midlet = (GameMidlet) MidletHarness.startMidlet("rt.Ratatouille", keepRms);
		MidletHarness.await(() -> GameCanvas.instance != old && GameCanvas.instance != null, 5000);
		game = GameCanvas.instance;
		return game;
	}

	/** Waits for the third splash stage, when keys count, and presses key. */
	static void skipSplash(int key) {
		MidletHarness.await(() -> game.subState >= 3, 15000);
		MidletHarness.pressKey(key);
		MidletHarness.await(() -> game.appState == 4098 && game.activeMenu == 9, 5000);
	}

	/** From a fresh start to the root menu, answering the first-run sound prompt. */
	static GameCanvas toMenu(boolean keepRms, boolean sound) {
		start(keepRms);
		skipSplash(-5);
		if (!sound)
			key(-2);
		MidletHarness.pressKey(-5);
		MidletHarness.await(() -> game.activeMenu == 0 && game.menuDepth == 0, 5000);
		return game;
	}

	/** From a fresh start through the level-select menu that * or # on the splash turns on (sound off). */
	static GameCanvas toLevelSelect(int splashKey) {
		start(false);
		skipSplash(splashKey);
		key(-2);
		key(-5);
		choose(101);
		choose(100);
		assertEquals(12, game.activeMenu);
		return game;
	}

	/** A key, then one game frame to handle it. */
	static void key(int code) {
		MidletHarness.pressKey(code);
		MidletHarness.run(120);
	}

	static int selected() {
		return game.menuSelections[game.menuIds[game.menuDepth]];
	}

	static int command(int item) {
		return game.menuItems[game.activeMenu][4 * item + 1];
	}

	/** Moves to the shown item of the open menu that carries cmd and selects it. */
	static void choose(int cmd) {
		int target = -1;
		for (int i = 0; 4 * i < game.menuItems[game.activeMenu].length; i++)
			if (command(i) == cmd && game.menuItems[game.activeMenu][4 * i + 2] != 0)
				target = i;
		assertTrue("menu " + game.activeMenu + " shows command " + cmd, target >= 0);
		for (int i = 0; i < 20 && selected() != target; i++)
			key(selected() < target ? -2 : -1);
		assertEquals(target, selected());
		key(-5);
	}

	/** The ints of record 1 of the "config" store, as saveConfig writes them. */
	static int[] config() {
		try {
			RecordStore store = RecordStore.openRecordStore("config", false);
			byte[] b = store.getRecord(1);
			store.closeRecordStore();
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
			int[] v = new int[b.length / 4];
			for (int i = 0; i < v.length; i++)
				v[i] = in.readInt();
			return v;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Stops the MIDlet, which saves its config on the way out, then changes the given ints of the saved record
	 * (index, value, index, value, ...); the next start with keepRms reads them.
	 */
	static void stopAndSetConfig(int... indexValue) {
		int[] v = config();
		MidletHarness.stop();
		for (int i = 0; i < indexValue.length; i += 2)
			v[indexValue[i]] = indexValue[i + 1];
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < v.length; i++)
				out.writeInt(v[i]);
			RecordStore store = RecordStore.openRecordStore("config", true);
			store.setRecord(1, bytes.toByteArray(), 0, v.length * 4);
			store.closeRecordStore();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
