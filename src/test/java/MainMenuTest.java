/*
 * Runs one game through every test in name order, so each test must leave the front end on the
 * main menu for the next, and the final test must be the one that quits. The shared driver and
 * screen are static fields started once in start(); open moves the menu cursor down from row 0 and
 * asserts it landed, which relies on the menu coming back at row 0 after each screen. Screens are
 * opened and left with Flow.pressTo, which names the front end state expected after the key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The front end's main menu (PuzzleScreen state 3) and the screens it opens: 5 records, 6 sound,
 * 25 help topics and 7 a help page, 8 about, 9 the exit question. Each test starts and ends on the
 * main menu of one game, in name order; the last one quits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
	/**
	 * Main menu rows counted from 0; open presses down this many times from row 0.
	 */
	private static final int RECORDS = 1, SOUND = 2, HELP = 3, ABOUT = 4, EXIT = 5;
	/**
	 * Static because JUnit makes a new instance for each test while the game must carry on from
	 * one test to the next.
	 */
	private static GameDriver game;
	private static GameScreen s;

	@BeforeClass
	public static void start() {
		game = new GameDriver();
		s = game.screen;
		Flow.toMainMenu(game);
	}

	private static PuzzleScreen front() {
		return Flow.frontEnd(s);
	}

	/** Moves the main menu's cursor down to the item and opens it with fire. */
	private static void open(int item, int state) {
		// Precondition: open only works from the main menu.
		assertEquals("on the main menu", 3, front().state);
		for (int i = 0; i < item; i++) {
			game.press(GameDriver.DOWN);
		}
		assertEquals(item, Flow.cursor(s));
		Flow.pressTo(game, GameDriver.FIRE, state);
	}

	@Test
	public void a_theMenuHasSixItemsAndItsCursorWraps() {
		assertEquals(6, Flow.menu(s).count);
		assertEquals(0, Flow.cursor(s));
		game.press(GameDriver.UP);
		assertEquals("up from the first item wraps to the last", 5, Flow.cursor(s));
		game.press(GameDriver.DOWN);
		assertEquals("down from the last item wraps to the first", 0, Flow.cursor(s));
	}

	@Test
	public void b_recordsListsTheFightersWrappingAndBackReturns() {
		open(RECORDS, 5);
		// More than one fighter is needed so that the wrap checks below can tell the first and
		// last fighter apart.
		int fighters = ((Vector<?>) GameDriver.get(front(), "recordIds")).size();
		assertTrue(fighters > 1);
		assertEquals(0, GameDriver.get(front(), "recordIndex"));
		game.press(GameDriver.UP);
		assertEquals("up from the first fighter wraps to the last", fighters - 1, GameDriver.get(front(), "recordIndex"));
		game.press(GameDriver.DOWN);
		game.press(GameDriver.DOWN);
		// Worked case: from the last fighter, down wraps to 0 and the second down goes on to 1.
		assertEquals("down past the last wraps to the first, then on", 1, GameDriver.get(front(), "recordIndex"));
		Flow.pressTo(game, GameDriver.RIGHT_SOFT, 3);
	}

	@Test
	public void c_soundTurnsOnAndOffAndBackReturns() {
		assertFalse("sound was left off at the prompt", s.isSoundEnabled());
		open(SOUND, 6);
		// A one-row list whose row is the current setting; the other setting's row is disabled.
		String[] rows = ((TextResource) s.engine.getResource(3)).getStrings();
		TextMenu menu = Flow.menu(s);
		assertEquals("shows sound off", rows[1], menu.getLabel(menu.cursor));
		game.press(GameDriver.RIGHT);
		assertTrue(s.isSoundEnabled());
		assertEquals("shows sound on", rows[0], menu.getLabel(menu.cursor));
		game.press(GameDriver.LEFT);
		assertFalse(s.isSoundEnabled());
		assertEquals("shows sound off again", rows[1], menu.getLabel(menu.cursor));
		// Clear leaves the sound screen as well as the right soft key does elsewhere.
		Flow.pressTo(game, GameDriver.CLEAR, 3);
	}

	@Test
	public void d_helpOpensATopicsPageThatScrollsAndBackReturnsToTheTopics() {
		open(HELP, 25);
		TextResource topics = (TextResource) s.engine.getResource(30);
		assertEquals(topics.getStrings().length, Flow.menu(s).count);
		game.press(GameDriver.DOWN);
		// Down picks topic 1, so the page is helpPage 1 and its text is string 1 of resource 4.
		Flow.pressTo(game, GameDriver.FIRE, 7);
		assertEquals("the chosen topic's page", 1, GameDriver.get(front(), "helpPage"));
		String page = (String) GameDriver.get(s, "messageText");
		assertEquals(((TextResource) s.engine.getResource(4)).getStrings()[1], page);
		assertEquals(0, s.messagePanel.scrollIndex);
		game.press(GameDriver.DOWN);
		int scrolled = s.messagePanel.scrollIndex;
		assertTrue("down scrolls the page", scrolled > 0);
		game.press(GameDriver.UP);
		assertTrue("up scrolls back", s.messagePanel.scrollIndex < scrolled);
		// Back from a help page returns to the topics list, and only clear from there reaches the
		// main menu.
		Flow.pressTo(game, GameDriver.RIGHT_SOFT, 25);
		Flow.pressTo(game, GameDriver.CLEAR, 3);
	}

	@Test
	public void e_aboutShowsItsTextAndBackReturns() {
		open(ABOUT, 8);
		assertEquals(((TextResource) s.engine.getResource(5)).getStrings()[0], GameDriver.get(s, "messageText"));
		Flow.pressTo(game, GameDriver.RIGHT_SOFT, 3);
	}

	@Test
	public void f_exitAsksAndBackReturns() {
		open(EXIT, 9);
		assertNotEquals(0, ((String) GameDriver.get(s, "messageText")).length());
		Flow.pressTo(game, GameDriver.RIGHT_SOFT, 3);
		// Back on the main menu itself asks the exit question too.
		Flow.pressTo(game, GameDriver.CLEAR, 9);
		// Clear on the exit question answers no and goes back to the main menu.
		Flow.pressTo(game, GameDriver.CLEAR, 3);
	}

	@Test
	public void g_yesOnTheExitQuestionQuits() {
		// The right soft key on the main menu opens the exit question; fire answers yes and ends
		// the game, which is why this test sorts last.
		Flow.pressTo(game, GameDriver.RIGHT_SOFT, 9);
		game.press(GameDriver.FIRE);
		Flow.assertQuits(game);
	}
}
