import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class ArcadeTest {
	/** The text of the front end's panel, as wrapped for the screen. */
	static String panelText(GameDriver g) {
		TextPanel panel = ((TextPanel[]) GameDriver.get(Play.frontEnd(g), "panels"))[0];
		return String.join("", (String[]) GameDriver.get(panel, "lines"));
	}

	/** From a round on: pause, quit the fight and answer the question, to the main menu. */
	static void quitToMainMenu(GameDriver g) {
		g.press(GameDriver.RIGHT_SOFT);
		assertTrue(GameDriver.waitFor(() -> Play.phase(g) == Play.PAUSE, 5000));
		for (int i = 0; i < 3; i++) {
			g.press(GameDriver.DOWN);
		}
		g.press(GameDriver.FIRE);
		g.press(GameDriver.FIRE);
		Play.waitFront(g, Play.MENU);
	}

	@Test
	public void aWonMatchIsTalliedAndItsBestScoreShowsInTheRecords() {
		GameDriver g = new GameDriver();
		Flow.toMainMenu(g);
		Play.chooseMode(g, Play.ARCADE);
		g.press(GameDriver.LEFT); // card 0
		Play.arcadeToRound(g);
		BattleScreen b = Play.battle(g);
		int rival = b.rightIds[0];
		assertEquals(0, b.leftIds[0]);
		assertTrue(rival != 0 && rival != 5 && rival != 7);

		// two knockouts win the match: the score tally
		Play.knockOutRival(g);
		Play.knockOutRival(g);
		Play.waitFront(g, Play.SCORE);
		int[] v = (int[]) GameDriver.get(Play.frontEnd(g), "scoreValues");
		int total = v[0] * 10 + v[1] * 100 + v[2] * 10000 + v[3];
		assertTrue(v[0] > 0 && v[1] > 0);

		// confirming ends the tally, saves the best score and brings the next rival
		g.press(GameDriver.FIRE);
		Play.waitFront(g, Play.NEXT_RIVAL);
		assertEquals(total, b.hitCount);
		Vector collected = (Vector) GameDriver.get(Play.frontEnd(g), "collected");
		assertEquals(1, collected.size());
		assertEquals(rival, ((Integer) collected.elementAt(0)).intValue());

		// the records show the best score of card 0
		Play.rivalToRound(g);
		quitToMainMenu(g);
		g.press(GameDriver.DOWN);
		g.press(GameDriver.FIRE);
		Play.waitFront(g, Play.RECORDS);
		assertTrue(panelText(g), panelText(g).contains(String.valueOf(total)));
	}
}
