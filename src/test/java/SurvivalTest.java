import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class SurvivalTest {
	/** From the board's pick: the random rival, its stage intro and versus, to the fight's intro. */
	private static void toFight(GameDriver g) {
		Play.waitFront(g, Play.STAGE_INTRO);
		g.press(GameDriver.FIRE);
		Play.waitFront(g, Play.VERSUS);
		g.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> Play.phase(g) == Play.FIGHT
			&& (Boolean) GameDriver.get(Play.battle(g), "active"), 20000));
	}

	@Test
	public void chainedFightsCarryTheHealthOverAndTheCompletedRunKeepsItsTimeAndUnlocksTheHiddenCard() {
		GameDriver g = new GameDriver();
		Flow.toMainMenu(g);
		Play.chooseMode(g, Play.SURVIVAL);

		// four rivals count as beaten already
		PuzzleScreen front = Play.frontEnd(g);
		Vector deck = (Vector) GameDriver.get(front, "deck");
		Vector collected = (Vector) GameDriver.get(front, "collected");
		for (int id : new int[] {1, 2, 3, 4}) {
			deck.removeElement(id);
			collected.addElement(id);
		}
		g.press(GameDriver.LEFT); // card 0
		g.press(GameDriver.FIRE);
		toFight(g);
		BattleScreen b = Play.battle(g);
		assertEquals(6, b.rightIds[0]);

		// the first fight is won with little health left
		Play.waitRound(g);
		Play.setHealth(g, true, 300);
		Play.knockOutRival(g);
		int left = b.leftFighter.health;
		long time = b.totalTime;
		assertTrue(time > 0);

		// the next rival, the hidden card 5, is met with that health and a bonus for the clock
		Play.waitBoard(g);
		toFight(g);
		assertEquals(5, b.rightIds[0]);
		assertEquals(Math.min(left + 200 + 5 * 60, 1024), b.leftFighter.health); // a 60 s clock
		assertTrue(b.leftFighter.health < 1024);

		// beating it completes the run: its total time is kept and the hidden card unlocked
		Play.knockOutRival(g);
		Play.waitFront(g, Play.ALL_CLEAR);
		assertTrue(b.totalTime > time);
		int[] t = DrawUtil.splitTime(b.totalTime);
		String shown = t[0] + "'" + t[1] + "\"";
		assertTrue(ArcadeTest.panelText(g), ArcadeTest.panelText(g).contains(shown));
		g.press(GameDriver.RIGHT_SOFT);
		Play.waitFront(g, Play.MENU);
		g.press(GameDriver.DOWN);
		g.press(GameDriver.FIRE);
		Play.waitFront(g, Play.RECORDS);
		assertTrue(ArcadeTest.panelText(g), ArcadeTest.panelText(g).contains(shown));
		Vector listed = (Vector) GameDriver.get(Play.frontEnd(g), "recordIds");
		assertTrue(listed.contains(5));
		assertFalse(listed.contains(7));
	}
}
