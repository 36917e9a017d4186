/*
 * Starts the MIDlet up to its main menu and checks what its loaders read: the size of the data
 * table, one map record, the shape of every menu block and the sizes of the string tables.
 */
package rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import unnamed.GameCanvas;

/** data.bin, the menu block of 0.dat and e_string.txt, as the game's own loaders read them at start. */
public class DataTest {

	@After
	public void tearDown() {
		MidletHarness.stop();
	}

	@Test
	public void theLoadersReadDataBinTheMenuBlockAndTheStrings() {
		GameCanvas game = Steps.toMenu(false, false);
		assertEquals("data.bin words", 612, game.data.length);
		// The record packs both sizes into halves: 0x0010 is 16 and 0x0016 is 22.
		assertEquals("the map record at 346: 16 x 22 tiles", 0x00100016, game.data[346]);
		assertEquals(13, game.menuItems.length);
		for (int m = 0; m < 13; m++) {
			boolean selectable = false;
			// Each menu item takes four ints; the first is a label index and the third is its
			// visibility, where 2 or more can be chosen.
			for (int i = 0; 4 * i < game.menuItems[m].length; i++) {
				assertNotNull(game.menuLabels[game.menuItems[m][4 * i]]);
				selectable |= game.menuItems[m][4 * i + 2] >= 2;
			}
			assertTrue("menu " + m + " has an item to select", selectable);
		}
		assertEquals("PLAY", game.menuLabels[game.menuItems[0][0]]);
		assertTrue(game.labels.length >= 74);
		for (int i = 0; i < game.labels.length; i++)
			assertNotNull(game.labels[i]);
		assertEquals(9, game.keyNames.length);
		assertEquals(10, game.ingredientNames.length);
		assertEquals(4, game.stoveStageNames.length);
		assertEquals(9, game.basicDishNames.length);
		assertEquals(14, game.extendedDishNames.length);
		assertEquals(20, game.fullDishNames.length);
	}
}
