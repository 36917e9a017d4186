/*
 * Drives the main menu with Steps commands and checks game fields and the "config" record. It
 * covers option toggles, help and credits scrolling, the best score and its reset, and the confirm
 * prompts before New game and a chosen level.
 */
package rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import unnamed.GameCanvas;

/** The commands of the menu block, chosen through the real menus. */
public class MenuTest {

	@After
	public void tearDown() {
		MidletHarness.stop();
	}

	@Test
	public void optionsToggleTheirSettingSwapTheShownItemAndSave() throws Exception {
		GameCanvas game = Steps.toMenu(false, false);
		Steps.choose(103);
		assertEquals(3, game.activeMenu);
		Steps.choose(112);
		assertTrue(game.keyHintsOn);
		// The third int of each four-int item is its visibility, so offset 2 is the ON item and
		// offset 6 is the OFF item.
		assertEquals("ON shown", 2, game.menuItems[3][2]);
		assertEquals("OFF hidden", 0, game.menuItems[3][6]);
		assertEquals(1, Steps.config()[13]);
		Steps.choose(114);
		assertTrue("music on", game.soundOn);
		assertEquals(1, Steps.config()[9]);
		Steps.choose(113);
		assertEquals(false, game.soundOn);
		// Offset 14 is 4 * 3 + 2, the visibility of the fourth item, which is shown again once the
		// sound is off.
		assertEquals(2, game.menuItems[3][14]);
	}

	@Test
	public void helpScrollsWithTheKeysAndCreditsScrollByThemselvesToTheirEnd() {
		GameCanvas game = Steps.toMenu(false, false);
		Steps.choose(104);
		MidletHarness.await(() -> !game.isBusy, 2000);
		assertEquals(1, game.screenState);
		assertTrue(game.lineCount > 14);
		// Holding DOWN (-2) keeps scrolling until the top line reaches 3; UP (-1) then scrolls
		// back to 0.
		MidletHarness.press(-2);
		MidletHarness.await(() -> game.docTopLine >= 3, 2000);
		MidletHarness.release(-2);
		MidletHarness.run(100);
		MidletHarness.press(-1);
		MidletHarness.await(() -> game.docTopLine == 0, 2000);
		MidletHarness.release(-1);
		Steps.key(-7);
		assertEquals(0, game.screenState);
		Steps.choose(105);
		MidletHarness.await(() -> !game.isBusy, 2000);
		boolean version = false;
		for (int i = 0; i < game.lineCount; i++)
			version |= game.lineTexts[i].indexOf("VER.1.0.0") >= 0;
		assertTrue("<v> shows the JAD's MIDlet-Version", version);
		int start = game.docTopLine;
		// The credits scroll without a key, so the top line must grow by itself.
		MidletHarness.await(() -> game.docTopLine > start, 3000);
		MidletHarness.press(-2);
		MidletHarness.await(() -> game.screenState == 0, 15000);
		assertEquals("back at the root", 589828, game.rightLabelId);
	}

	@Test
	public void bestScoreShowsTheSavedOneAndResetClearsIt() throws Exception {
		Steps.toMenu(false, false);
		// Writes 1234 into config slot 39 and restarts with the record stores kept, so the new
		// start loads it.
		Steps.stopAndSetConfig(39, 1234);
		GameCanvas game = Steps.toMenu(true, false);
		Steps.choose(102);
		assertEquals(8, game.screenState);
		assertEquals(1234, game.bestTotalScore);
		Steps.key(-7);
		assertEquals(0, game.screenState);
		Steps.choose(103);
		Steps.choose(117);
		assertEquals(4, game.activeMenu);
		// Choosing 119 in menu 4 leaves the score as it was; UP then FIRE on the reopened menu
		// clears it in memory and in slot 39.
		Steps.choose(119);
		assertEquals(1234, game.bestTotalScore);
		Steps.choose(117);
		Steps.key(-1);
		Steps.key(-5);
		assertEquals(0, game.bestTotalScore);
		assertEquals(0, Steps.config()[39]);
	}

	@Test
	public void continueShowsOnlyWithASaveAndNewGameThenAsksFirst() throws Exception {
		GameCanvas game = Steps.toMenu(false, false);
		Steps.choose(101);
		// Offset 2 of menu 1 is the Continue item, hidden while no game is saved, so selection
		// falls on command 100.
		assertEquals("no Continue", 0, game.menuItems[1][2]);
		assertEquals(100, Steps.command(Steps.selected()));
		// Slot 14 set to 1 stands for a saved game.
		Steps.stopAndSetConfig(14, 1);
		game = Steps.toMenu(true, false);
		Steps.choose(101);
		assertEquals(2, game.menuItems[1][2]);
		Steps.choose(100);
		assertEquals(8, game.activeMenu);
		Steps.choose(123);
		assertEquals(8192, game.appState);
		// The new game starts from level index 0, not from the save.
		assertEquals(0, game.levelIndex);
	}

	@Test
	public void startAtLevelTwoWithASaveAsksThenStartsThere() throws Exception {
		Steps.toMenu(false, false);
		Steps.stopAndSetConfig(14, 1);
		GameCanvas game = Steps.toMenu(true, false);
		Steps.choose(101);
		Steps.choose(107);
		assertEquals(7, game.activeMenu);
		Steps.choose(122);
		assertEquals(8192, game.appState);
		// Command 107 leads to level index 1, after the prompt in menu 7.
		assertEquals(1, game.levelIndex);
	}

	@Test
	public void theLevelSelectStartsTheChosenLevel() {
		GameCanvas game = Steps.toLevelSelect(35);
		// The level commands start at 129, so 133 is level 4 with index 3.
		Steps.choose(133);
		assertEquals(8192, game.appState);
		assertEquals(3, game.levelIndex);
	}
}
