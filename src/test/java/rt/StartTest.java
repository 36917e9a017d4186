/*
 * Drives the real MIDlet in MicroEmulator through Steps and MidletHarness: each test starts a
 * fresh run, sends key codes and waits on canvas fields (appState, subState, activeMenu,
 * frameCount) that the game thread updates. tearDown stops the MIDlet after every test, and
 * Steps.start waits for a GameCanvas.instance other than the previous one, so no test sees
 * another's canvas.
 */
package rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.GameCanvas;

/** Launch, splash, main menu, exit, and pause and resume, on the real MIDlet in MicroEmulator. */
public class StartTest {

	@After
	public void tearDown() {
		MidletHarness.stop();
	}

	@Test
	public void launchShowsTheSplashThenTheSoundPromptOverTheMainMenu() {
		GameCanvas game = Steps.start(false);
		assertEquals(16384, game.appState);
		assertNotNull("data.bin is loaded", game.data);
		MidletHarness.await(() -> game.subState == 1, 2000);
		// Select is pressed in splash stage 1, before stage 3, so the state must not move.
		MidletHarness.pressKey(-5);
		MidletHarness.run(200);
		assertEquals("keys wait for the third stage", 16384, game.appState);
		MidletHarness.await(() -> game.subState == 2, 4000);
		Steps.skipSplash(-5);
		assertFalse(game.cheatsEnabled);
		// Menu 9, which skipSplash waits for, carries the sound prompt's commands 124 and 125;
		// item 0 is preselected, so select answers yes.
		assertEquals(124, Steps.command(0));
		assertEquals(125, Steps.command(1));
		Steps.key(-5);
		assertTrue(game.soundOn);
		assertEquals(0, game.activeMenu);
		assertEquals("the root's right soft key is Exit", 589828, game.rightLabelId);
	}

	@Test
	public void starOnTheSplashTurnsOnTheLevelSelect() {
		GameCanvas game = Steps.start(false);
		Steps.skipSplash(42);
		assertTrue(game.cheatsEnabled);
	}

	@Test
	public void menuKeysMoveSelectOpenAndGoBack() {
		GameCanvas game = Steps.toMenu(false, false);
		// Down (-2) and then 8 (56) each move the selection down by one, from 0 to 2; up (-1)
		// brings it back to 1, and 5 (53) opens that item, OPTIONS, as menu 3.
		Steps.key(-2);
		Steps.key(56);
		assertEquals(2, Steps.selected());
		Steps.key(-1);
		assertEquals(1, Steps.selected());
		Steps.key(53);
		assertEquals(3, game.activeMenu);
		assertEquals(1, game.menuDepth);
		assertEquals("a submenu's right soft key is Back", 589829, game.rightLabelId);
		Steps.key(-7);
		assertEquals(0, game.activeMenu);
		assertEquals(0, game.menuDepth);
		assertEquals(589828, game.rightLabelId);
	}

	@Test
	public void exitAsksThenNoStaysAndYesEndsTheMidlet() {
		GameCanvas game = Steps.toMenu(false, false);
		// The right soft key on the root opens the exit question, menu 5.
		Steps.key(-7);
		assertEquals(5, game.activeMenu);
		assertEquals("No is preselected", 119, Steps.command(Steps.selected()));
		Steps.key(-5);
		assertEquals(0, game.activeMenu);
		Steps.key(-7);
		// Up moves from No (item 1) to Yes (item 0).
		Steps.key(-1);
		MidletHarness.press(-5);
		MidletHarness.await(() -> !MidletHarness.isRunning(), 5000);
		assertFalse("shutdown ran", game.isStarted);
	}

	@Test
	public void destroyAppFromTheHostShutsTheCanvasDown() {
		GameCanvas game = Steps.toMenu(false, false);
		MidletHarness.stop();
		assertFalse(game.isStarted);
	}

	@Test
	public void pauseHoldsTheGameThreadAndStartAppResumesIt() {
		GameCanvas game = Steps.toMenu(false, false);
		MIDletBridge.getMIDletAccess(Steps.midlet).pauseApp();
		// The 200 ms let the hold take effect before frameCount is sampled.
		MidletHarness.run(200);
		int frames = game.frameCount;
		MidletHarness.run(300);
		assertEquals("held while hidden", frames, game.frameCount);
		resume();
		MidletHarness.await(() -> game.frameCount > 5, 2000);
		Steps.key(-2);
		assertEquals(1, Steps.selected());
	}

	@Test
	public void aHideDuringPlayOpensThePauseMenu() {
		GameCanvas game = Steps.toMenu(false, false);
		Steps.choose(101);
		Steps.choose(100);
		MidletHarness.await(() -> game.loaded && game.subState != 0, 10000);
		Steps.key(-5);
		MidletHarness.await(() -> game.subState == 1, 2000);
		MIDletBridge.getMIDletAccess(Steps.midlet).pauseApp();
		MidletHarness.run(200);
		resume();
		// 0x1800 is 6144, so both bits 0x800 and 0x1000 must be set, with the pause menu (10)
		// open.
		MidletHarness.await(() -> (game.appState & 0x1800) == 6144 && game.activeMenu == 10, 3000);
	}

	/**
	 * Wraps startApp's checked exception so that tests need no throws clause.
	 */
	private static void resume() {
		try {
			MIDletBridge.getMIDletAccess(Steps.midlet).startApp();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
