/*
 * Plays a whole arcade run on card 0 with one-win matches, up to the all-clear screen. Before the
 * first fight it moves every rival left in the front end's deck into its collected list. Beating
 * the rival after that brings card 5 as the next rival. Beating card 5 too shows the all-clear
 * panel with the run's score, and right soft goes back to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class ArcadeCompleteTest {
	/**
	 * Used after a score screen is confirmed: waits for the next-rival screen, then goes on into
	 * the round.
	 */
	private static void toRound(GameDriver g) {
		Play.waitFront(g, Play.NEXT_RIVAL);
		Play.rivalToRound(g);
	}

	@Test
	public void beatingTheFifthRivalBringsTheHiddenOneAndBeatingItCompletesTheRun() {
		GameDriver g = new GameDriver();
		Flow.toMainMenu(g);
		g.press(GameDriver.FIRE);
		Play.waitFront(g, Play.MODES);
		Play.oneWinMatches(g);
		Play.modeFromList(g, Play.ARCADE);
		g.press(GameDriver.LEFT); // card 0
		g.press(GameDriver.FIRE);
		Play.waitFront(g, Play.NEXT_RIVAL);

		// four rivals of the deck count as beaten already: this is the fifth
		PuzzleScreen front = Play.frontEnd(g);
		// These are the front end's own live vectors, not copies, so the moves below change the
		// run. Taking from index 0 until the deck is empty moves every entry in order.
		Vector deck = (Vector) GameDriver.get(front, "deck");
		Vector collected = (Vector) GameDriver.get(front, "collected");
		while (!deck.isEmpty()) {
			collected.addElement(deck.elementAt(0));
			deck.removeElementAt(0);
		}
		assertEquals(4, collected.size());
		toRound(g);
		Play.knockOutRival(g);
		Play.waitFront(g, Play.SCORE);
		g.press(GameDriver.FIRE);

		// the hidden card comes next
		Play.waitFront(g, Play.NEXT_RIVAL);
		assertEquals(5, ((int[]) GameDriver.get(Play.frontEnd(g), "selectedCard"))[0]);
		toRound(g);
		assertEquals(5, Play.battle(g).rightIds[0]);
		Play.knockOutRival(g);
		Play.waitFront(g, Play.SCORE);
		g.press(GameDriver.FIRE);

		// all clear, with the score, and back to the main menu
		Play.waitFront(g, Play.ALL_CLEAR);
		// hitCount holds the run's score, so the panel text must contain it.
		int score = Play.battle(g).hitCount;
		assertTrue(score > 0);
		assertTrue(ArcadeTest.panelText(g).contains(String.valueOf(score)));
		g.press(GameDriver.RIGHT_SOFT);
		Play.waitFront(g, Play.MENU);
	}
}
