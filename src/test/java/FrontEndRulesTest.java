import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Branches of the front end's rules that the walk-throughs pass only one way: each back key (right
 * soft and clear) returns to the screen PuzzleScreen names, the options' rows and values wrap
 * both ways, and a help page's text wraps and scrolls at its edges. One game, in name order, each
 * test starting and ending on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndRulesTest {
	private static GameDriver game;
	private static GameScreen s;

	@BeforeClass
	public static void start() {
		game = new GameDriver();
		s = game.screen;
		Flow.toMainMenu(game);
	}

	private static void open(int item, int state) {
		assertEquals("on the main menu", 3, Flow.frontEnd(s).state);
		for (int i = 0; i < item; i++) {
			game.press(GameDriver.DOWN);
		}
		Flow.pressTo(game, GameDriver.FIRE, state);
	}

	private static int option(String field) {
		return (Integer) GameDriver.get(Flow.frontEnd(s), field);
	}

	@Test
	public void a_backFromEachMenuScreenReturnsToTheMainMenu() {
		open(1, 5);
		Flow.pressTo(game, GameDriver.CLEAR, 3);
		open(2, 6);
		Flow.pressTo(game, GameDriver.RIGHT_SOFT, 3);
		open(4, 8);
		Flow.pressTo(game, GameDriver.CLEAR, 3);
		open(5, 9);
		Flow.pressTo(game, GameDriver.CLEAR, 3);
		open(0, 10);
		Flow.pressTo(game, GameDriver.RIGHT_SOFT, 3);
		open(0, 10);
		Flow.pressTo(game, GameDriver.CLEAR, 3);
	}

	@Test
	public void b_backFromAHelpPageReturnsToTheTopicsAndFromThereToTheMainMenu() {
		open(3, 25);
		Flow.pressTo(game, GameDriver.FIRE, 7);
		Flow.pressTo(game, GameDriver.CLEAR, 25);
		Flow.pressTo(game, GameDriver.FIRE, 7);
		Flow.pressTo(game, GameDriver.RIGHT_SOFT, 25);
		Flow.pressTo(game, GameDriver.RIGHT_SOFT, 3);
	}

	@Test
	public void c_optionRowsAndValuesWrapBothWays() {
		open(0, 10);
		game.press(GameDriver.UP);
		Flow.pressTo(game, GameDriver.FIRE, 14);
		int[] values = (int[]) GameDriver.get(Flow.frontEnd(s), "optionValues");
		int[] before = values.clone();
		String[][] choices = (String[][]) GameDriver.get(Flow.frontEnd(s), "optionChoices");

		game.press(GameDriver.UP);
		assertEquals("up from the first row wraps to the last", 5, option("optionIndex"));
		game.press(GameDriver.DOWN);
		assertEquals("down from the last row wraps to the first", 0, option("optionIndex"));

		for (int i = values[0]; i < choices[0].length - 1; i++) {
			game.press(GameDriver.RIGHT);
		}
		assertEquals(choices[0].length - 1, values[0]);
		game.press(GameDriver.RIGHT);
		assertEquals("right past the last choice wraps to the first", 0, values[0]);
		game.press(GameDriver.LEFT);
		assertEquals("left from the first choice wraps to the last", choices[0].length - 1, values[0]);
		for (int i = values[0]; i > before[0]; i--) {
			game.press(GameDriver.LEFT);
		}
		assertEquals(before[0], values[0]);

		// The clear key leaves and saves too, back to mode select rather than the main menu.
		game.press(GameDriver.DOWN);
		game.press(GameDriver.RIGHT);
		int[] changed = values.clone();
		Flow.pressTo(game, GameDriver.CLEAR, 10);
		assertArrayEquals("saved on leaving with the clear key", changed, s.loadStatsRecord());
		Flow.pressTo(game, GameDriver.CLEAR, 3);
	}

	/** A help page's text wraps when it ends in a space and a line break; a page with no text scrolls. */
	@Test
	public void d_pageTextEndingInASpaceAndLineBreakWrapsAndAnEmptyPageScrolls() {
		open(3, 25);
		Flow.pressTo(game, GameDriver.FIRE, 7);
		game.whilePaused(() -> {
			int width = s.font.stringWidth("aaaa") + 1;
			assertArrayEquals(new String[] { "aaaa", "" }, TextUtils.wrapText("aaaa /", width, s.idSelect));
			s.messagePanel.setLines("", 0, s.idSelect);
			s.messagePanel.finished = false;
			s.scrollMessageDown();
			assertTrue(s.messagePanel.finished);
		});
		Flow.pressTo(game, GameDriver.RIGHT_SOFT, 25);
		Flow.pressTo(game, GameDriver.RIGHT_SOFT, 3);
	}
}
