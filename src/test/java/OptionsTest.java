import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import java.util.Arrays;

import org.junit.Test;

/**
 * Options (PuzzleScreen state 14, the last item of mode select, state 10): six rows whose values
 * change with left and right; leaving saves them in the "KOF" RecordStore (saveStatsRecord), and a
 * restarted game reads them back through its own start (initResources' loadStatsRecord).
 */
public class OptionsTest {
	@Test
	public void changedOptionsAreSavedOnLeavingAndKeptAfterARestart() {
		GameDriver game = new GameDriver();
		GameScreen s = game.screen;
		Flow.toMainMenu(game);
		Flow.pressTo(game, GameDriver.FIRE, 10);
		game.press(GameDriver.UP);
		Flow.pressTo(game, GameDriver.FIRE, 14);
		PuzzleScreen options = Flow.frontEnd(s);
		int[] values = (int[]) GameDriver.get(options, "optionValues");
		String[][] choices = (String[][]) GameDriver.get(options, "optionChoices");
		assertEquals(6, choices.length);
		int[] before = values.clone();

		// Row 0 right once, row 1 left once, and so on; down moves to the next row.
		int[] expected = new int[6];
		for (int row = 0; row < 6; row++) {
			assertEquals(row, GameDriver.get(options, "optionIndex"));
			int step = row % 2 == 0 ? 1 : -1;
			game.press(step > 0 ? GameDriver.RIGHT : GameDriver.LEFT);
			expected[row] = Math.floorMod(before[row] + step, choices[row].length);
			assertEquals("row " + row, expected[row], values[row]);
			game.press(GameDriver.DOWN);
		}
		assertEquals("down from the last row wraps to the first", 0, GameDriver.get(options, "optionIndex"));

		Flow.pressTo(game, GameDriver.RIGHT_SOFT, 10);
		assertArrayEquals("saved in the record store", expected, s.loadStatsRecord());

		// Quit from the main menu, start the MIDlet again and open the options once more.
		Flow.pressTo(game, GameDriver.CLEAR, 3);
		Flow.pressTo(game, GameDriver.CLEAR, 9);
		game.press(GameDriver.FIRE);
		Flow.assertQuits(game);
		GameDriver again = game.restart();
		assertNotSame("a new game", s, again.screen);
		Flow.toMainMenu(again);
		Flow.pressTo(again, GameDriver.FIRE, 10);
		again.press(GameDriver.UP);
		Flow.pressTo(again, GameDriver.FIRE, 14);
		int[] restored = (int[]) GameDriver.get(Flow.frontEnd(again.screen), "optionValues");
		assertFalse("changed from the defaults " + Arrays.toString(before), Arrays.equals(before, restored));
		assertArrayEquals("kept after the restart", expected, restored);
	}
}
