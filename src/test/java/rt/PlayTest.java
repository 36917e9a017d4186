package rt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static rt.MidletHarness.await;
import static rt.MidletHarness.press;
import static rt.MidletHarness.release;
import static rt.MidletHarness.run;
import static rt.MidletHarness.screenshot;
import static rt.MidletHarness.stop;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import unnamed.GameCanvas;

/**
 * The PLAY jobs through the running MIDlet: keys in, GameCanvas fields out. Where a rule would take
 * minutes of play, a test stands in for the time (an order's remaining life) or for orders already
 * done (ordersHandled, score, the ingredients in the hands) and says so.
 */
public class PlayTest {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;
	GameCanvas c;
	/** The answer to the sound prompt: 124 yes, 125 no. */
	int soundAnswer = 124;

	@After
	public void tearDown() {
		stop();
	}

	/** A key held over a frame: play keys act in the next tick, and their release clears what is still pending. */
	static void tap(int key) {
		press(key);
		run(60);
		release(key);
		run(40);
	}

	/** Splash, sound prompt, Play, New game; level > 0 is picked in the cheat menu that * on the splash unlocks. */
	void start(int level) {
		c = Steps.start(false);
		Steps.skipSplash(level > 0 ? 42 : FIRE);
		Steps.choose(soundAnswer);
		Steps.choose(101);
		Steps.choose(100);
		if (level > 0)
			Steps.choose(129 + level);
		await(() -> (c.appState & 0x2000) != 0, 3000);
	}

	/** start, then past the tutorial and the level's opening message, with an order on the shelf. */
	void play(int level) {
		start(level);
		await(() -> c.loaded && c.subState != 0, 10000);
		if (c.subState == 3)
			tap(FIRE);
		await(() -> c.subState == 1, 3000);
		run(100);
		dismissMessage();
		await(() -> c.shelfCount > 0, 3000);
	}

	void dismissMessage() {
		for (int i = 0; i < 10 && c.messageText.length() > 0; i++)
			tap(FIRE);
		assertEquals("", c.messageText);
	}

	/** Station 1-9 by its digit; the same digit again opens its sub-menu (refused while another cook stands there). */
	void open(int station, int mode) {
		int node = c.stationNodes[station - 1];
		for (int i = 0; i < 5 && c.menuMode != mode; i++) {
			dismissMessage();
			await(() -> c.currentNode[0] == c.targetNode[0] && !(c.actorActive[1] && c.currentNode[1] == node)
					&& !(c.actorActive[2] && c.currentNode[2] == node), 20000);
			if (c.selectedStation != station - 1)
				tap(48 + station);
			run(150);
			tap(48 + station);
		}
		assertEquals(mode, c.menuMode);
	}

	/** A select less than 133 ms after the last one only rearms. */
	void confirm() {
		run(150);
		tap(FIRE);
	}

	/** Past the last row and confirm: the sub-menu closes without queueing anything. */
	void cancel() {
		while (!c.backSelected)
			tap(DOWN);
		confirm();
		assertEquals(0, c.menuMode);
	}

	/** The canvas after a few frames, once two captures in a row agree (not one caught mid-paint). */
	int[] pixels() throws Exception {
		int[] last = null;
		for (int i = 0; i < 10; i++) {
			run(100);
			int[] now = screenshot(null).getRGB(0, 0, c.screenWidth, c.screenHeight, null, 0, c.screenWidth);
			if (Arrays.equals(last, now))
				return now;
			last = now;
		}
		return last;
	}

	/** Stands in for the minute an order on the shelf takes to run out. */
	void expireFirstOrder() {
		int done = c.ordersHandled;
		await(() -> {
			if (c.shelfCount > 0 && c.itemHealth[0] > 1)
				c.itemHealth[0] = 1;
			return c.ordersHandled > done;
		}, 3000);
	}

	@Test
	public void newGameLoadsTheLevelShowsTheTutorialThenPlays() {
		start(0);
		await(() -> c.loadProgress > 0, 3000);
		assertFalse(c.loaded);
		assertEquals(0, c.subState);
		assertNotNull(c.font);
		assertNotNull(c.sprites[2]);
		await(() -> c.loaded && c.subState != 0, 10000);
		assertEquals(21, c.loadProgress);
		assertEquals(3, c.subState);
		assertEquals(29, c.menuMode);
		tap(FIRE);
		await(() -> c.subState == 1, 3000);
		run(100);
		assertEquals(0, c.menuMode);
		assertEquals(c.levelMasks[0] & 0xff, c.orderCount);
		assertEquals(c.stationNodes[1], c.currentNode[0]);
		assertEquals(589830, c.rightLabelId);
		// the opening message holds the level until a key
		assertTrue(c.messageText.length() > 0);
		run(1000);
		assertEquals(0, c.nextOrderIndex);
		tap(FIRE);
		await(() -> c.shelfCount == 1, 3000);
	}

	@Test
	public void stationsOpenSubMenusAndTheCookWalksToTheQueuedAction() throws Exception {
		play(1);
		// arrows move over the 3x3 grid of stations
		tap(RIGHT);
		assertEquals(2, c.selectedStation);
		tap(DOWN);
		assertEquals(5, c.selectedStation);
		int[][] stationModes = { { 1, 7 }, { 2, 5 }, { 3, 3 }, { 4, 6 }, { 5, 6 }, { 8, 8 }, { 9, 2 } };
		for (int[] sm : stationModes) {
			open(sm[0], sm[1]);
			cancel();
		}
		assertEquals(0, c.eventCount);
		int order = c.itemSlots[0];
		open(7, 1);
		// the order's life bar: 10 px at x screenWidth - 18, red for the part used up (time stands still in a sub-menu)
		BufferedImage img = screenshot(null);
		int red = 0;
		for (int x = c.screenWidth - 18; x < c.screenWidth - 8; x++)
			if ((img.getRGB(x, 42) & 0xffffff) == 0xff0000)
				red++;
		assertEquals(10 * (c.itemMaxHealth[0] - c.itemHealth[0]) / c.itemMaxHealth[0], red);
		tap(LEFT);
		assertEquals(0, c.leftSlot);
		confirm();
		assertEquals(0, c.menuMode);
		await(() -> c.targetNode[0] == c.stationNodes[6], 2000);
		await(() -> c.currentNode[0] == c.stationNodes[6], 10000);
		assertEquals(order | 0x1000000, c.handItems[0]);
		assertEquals(0, c.shelfCount);
		// the camera follows the cook
		await(() -> c.viewX == c.scrollTargetX && c.viewY == c.scrollTargetY, 5000);
		int x = (c.posX[0] - c.viewX) >> 8, y = (c.posY[0] - c.viewY) >> 8;
		assertTrue(x >= 0 && x < c.screenWidth && y >= 0 && y < c.screenHeight - 16);
	}

	@Test
	public void anExpiredLastOrderEndsTheLevelAndTheKeyLeadsToAFreshNextLevel() {
		play(1);
		// a raw piece (block 2) from station 9 onto the stove (station 8): 5 s of cooking
		open(9, 2);
		tap(DOWN);
		tap(DOWN);
		tap(LEFT);
		confirm();
		await(() -> c.handItems[0] == c.blockMasks[2] && c.currentNode[0] == c.targetNode[0], 10000);
		open(8, 8);
		tap(LEFT);
		confirm();
		await(() -> c.toasterCooldown > 0, 10000);
		expireFirstOrder();
		assertEquals(0, c.score);
		assertTrue(c.popupActive[0] && c.popupValue[0] == -20);
		dismissMessage();
		await(() -> c.subState == 3, 3000);
		assertEquals(22, c.menuMode);
		assertEquals(1, c.savedLevelIndex);
		assertTrue(c.hasSavedGame);
		tap(FIRE);
		await(() -> !c.loaded, 3000);
		await(() -> c.loaded && c.subState == 1, 10000);
		run(100); // setSubState(1) sets subState before initLevel runs
		assertEquals(1, c.levelIndex);
		assertEquals(c.levelMasks[1], c.levelFlags);
		assertEquals(0, c.ordersHandled);
		assertEquals(0, c.toasterCooldown);
		assertEquals(0, c.toasterStock);
	}

	@Test
	public void aCompletedOrderScoresWithPopupsAndShowsTheResults() {
		play(1);
		open(7, 1);
		tap(LEFT);
		confirm();
		await(() -> c.shelfCount == 0 && c.currentNode[0] == c.targetNode[0], 10000);
		open(1, 7);
		tap(LEFT);
		confirm();
		await(() -> c.slotIds[0] != -1, 10000);
		int dish = c.activeTable[c.slotIds[0] & 0xff];
		// stands in for fetching and cooking: the ingredients the dish lacks, ready, in the hands
		for (int n = 0; n < 2 && c.slotMasks[0] != dish; n++) {
			for (int hand = 0, bit = 16; hand < 2 && bit <= 0x2000; bit <<= 1)
				if ((dish & bit) != 0 && (c.slotMasks[0] & bit) == 0)
					c.handItems[hand++] = 0x100000 | bit;
			open(1, 7);
			tap(LEFT);
			tap(RIGHT);
			confirm();
			await(() -> c.eventCount == 0 && c.currentNode[0] == c.targetNode[0], 5000);
			run(100);
		}
		assertEquals(1, c.ordersHandled);
		assertEquals(1, c.ordersServed);
		assertTrue(c.score > 0);
		assertTrue(c.popupActive[0]);
		dismissMessage();
		await(() -> c.subState == 3 && c.menuMode == 22, 3000);
		assertEquals(c.score, c.totalScore);
	}

	@Test
	public void aLostRivalLevelAsksToRetry() {
		play(8);
		assertTrue((c.levelFlags & 0x8000) != 0);
		// the rival (actor 1) works a blueprint: only chooseMove fills its hands
		await(() -> c.rivalHasOrder && (c.rivalHandItems[0] != -1 || c.rivalHandItems[1] != -1), 30000);
		assertTrue("one piece a hand", c.rivalHandItems[0] != c.rivalHandItems[1]);
		c.ordersHandled = c.orderCount - 1; // stands in for the orders already done
		expireFirstOrder();
		dismissMessage();
		await(() -> c.subState == 3, 3000);
		assertEquals(23, c.menuMode);
		assertEquals(0, c.menuRow);
		tap(DOWN);
		assertEquals(1, c.menuRow);
		tap(UP);
		assertEquals(0, c.menuRow);
		tap(FIRE);
		await(() -> c.subState == 1, 3000);
		run(100);
		assertEquals(7, c.levelIndex);
		assertEquals(0, c.ordersHandled);
		dismissMessage();
		c.ordersHandled = c.orderCount - 1;
		expireFirstOrder();
		dismissMessage();
		await(() -> c.menuMode == 23, 3000);
		tap(DOWN);
		tap(FIRE);
		await(() -> c.appState == 4097, 3000);
		assertFalse(c.loaded);
	}

	@Test
	public void afterTheLastLevelTheKeyLeadsToTheEndingThenTheMenu() {
		play(12);
		c.ordersHandled = c.orderCount - 1; // stands in for the orders already done
		c.score = 1000;                // and for what they scored, to beat the rival
		expireFirstOrder();
		dismissMessage();
		await(() -> c.subState == 3, 3000);
		assertEquals(22, c.menuMode);
		assertEquals(12, c.savedLevelIndex);
		assertFalse(c.hasSavedGame);
		tap(FIRE);
		await(() -> c.menuMode == 21, 3000);
		tap(FIRE);
		await(() -> c.appState == 4097, 3000);
	}

	@Test
	public void pauseFreezesTheLevelResumeContinuesItQuitLeavesToTheMenu() throws Exception {
		play(1);
		// paused and resumed in a sub-menu (cursor past the last row), the same picture comes back
		open(7, 1);
		tap(DOWN);
		int[] shown = pixels();
		tap(SOFT_RIGHT);
		await(() -> c.activeMenu == 10, 3000);
		Steps.choose(126);
		await(() -> c.appState == 8192, 3000);
		assertArrayEquals(shown, pixels());
		cancel();
		// paused on the way to the shelf, nothing moves until the resume
		open(7, 1);
		tap(LEFT);
		confirm();
		await(() -> c.currentNode[0] != c.targetNode[0], 3000);
		tap(SOFT_RIGHT);
		await(() -> c.appState == 6144 && c.activeMenu == 10, 3000);
		int[] before = { c.posX[0], c.posY[0], c.itemHealth[0], c.nextNode[0], c.targetNode[0] };
		run(1000);
		assertArrayEquals(before, new int[] { c.posX[0], c.posY[0], c.itemHealth[0], c.nextNode[0], c.targetNode[0] });
		assertTrue(c.loaded);
		Steps.choose(126);
		await(() -> c.appState == 8192, 3000);
		assertEquals(589830, c.rightLabelId);
		assertTrue(before[2] - c.itemHealth[0] < 500);
		await(() -> c.currentNode[0] == c.targetNode[0] && c.shelfCount == 0, 10000);
		tap(SOFT_RIGHT);
		await(() -> c.activeMenu == 10, 3000);
		Steps.choose(127);
		Steps.choose(121);
		await(() -> c.appState == 4097, 3000);
		assertFalse(c.loaded);
	}

	@Test
	public void anEmptyBinTakesOneStoringPieceAndTheOtherHandKeepsItsOwn() {
		play(1);
		// stands in for fetching two pieces from station 9, and for a bin holding two of a third
		c.handItems[0] = c.blockMasks[0];
		c.handItems[1] = c.blockMasks[1];
		c.binItems[0] = c.blockMasks[2];
		c.binCounts[0] = 2;
		// both hands may be picked while the bin holds more than one
		open(4, 6);
		tap(LEFT);
		tap(RIGHT);
		assertTrue(c.leftSlot == 0 && c.rightSlot == 0);
		confirm();
		// stands in for the rival emptying the bin before the cook gets there
		c.binItems[0] = -1;
		c.binCounts[0] = 0;
		await(() -> c.handItems[0] == -1 && c.currentNode[0] == c.targetNode[0], 10000);
		run(100);
		assertEquals(c.blockMasks[0] & ~0x200000 | 0x100000, c.binItems[0]);
		assertEquals(c.blockMasks[1], c.handItems[1]);
	}

	@Test
	public void theTimeBonusAppearsAtStation6AndGoesIntoAHand() {
		play(4);
		assertTrue((c.levelFlags & 0x10000) != 0);
		await(() -> c.rechargePiece != -1, 5000);
		open(6, 9);
		tap(LEFT);
		confirm();
		await(() -> c.handItems[0] == (0x8000000 | 13), 10000);
		assertEquals(-1, c.rechargePiece);
		assertEquals(-1, c.rechargedSlot);
	}

	@Test
	public void takingAnOrderKeepsTheTimeLimitOfTheNext() {
		play(2);
		// a second order with another time limit, without waiting 30 s for it
		int first = c.orderIds[0];
		for (int id = 0; id < c.activeTable.length; id++)
			if (c.countBits(c.activeTable[id] & 0xff) != c.countBits(c.activeTable[first] & 0xff))
				c.orderIds[1] = id;
		await(() -> {
			if (c.shelfCount < 2)
				c.spawnTimer = c.spawnInterval;
			return c.shelfCount == 2;
		}, 3000);
		int next = c.itemMaxHealth[1];
		open(7, 1);
		tap(LEFT);
		confirm();
		await(() -> c.shelfCount == 1, 10000);
		assertEquals(next, c.itemMaxHealth[0]);
	}

	@Test
	public void withTheSoundOffAStationPickStartsNoPlayerUntilOptionsTurnItOn() {
		soundAnswer = 125;
		play(1);
		open(7, 1);
		cancel();
		run(300);
		assertEquals(-1, c.soundPlayer.getCurrentIndex());
		tap(SOFT_RIGHT);
		await(() -> c.activeMenu == 10, 3000);
		Steps.choose(114); // "SOUND: OFF": on
		Steps.choose(126);
		await(() -> c.appState == 8192, 3000);
		open(7, 1);
		cancel();
		await(() -> c.soundPlayer.getCurrentIndex() == 1, 2000);
	}
}
