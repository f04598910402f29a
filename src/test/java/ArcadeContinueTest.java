import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArcadeContinueTest {
	private static int field(GameDriver g, String name) {
		return (Integer) GameDriver.get(Play.frontEnd(g), name);
	}

	@Test
	public void aLostMatchOffersTheCountdownTheRouletteAndARepickOrEndsTheGame() {
		GameDriver g = new GameDriver();
		Flow.toMainMenu(g);
		g.press(GameDriver.FIRE);
		Play.waitFront(g, Play.MODES);
		Play.oneWinMatches(g);
		Play.modeFromList(g, Play.ARCADE);
		g.press(GameDriver.LEFT); // card 0
		Play.arcadeToRound(g);
		int rival = Play.battle(g).rightIds[0];

		// a lost match: no tally, confirming brings the continue countdown
		Play.loseRound(g);
		Play.waitFront(g, Play.SCORE);
		assertTrue(Play.battle(g).flipped);
		g.press(GameDriver.FIRE);
		Play.waitFront(g, Play.COUNTDOWN);
		int count = field(g, "countdown");
		assertTrue("counts down", GameDriver.waitFor(() -> field(g, "countdown") < count, 5000));

		// confirming spins the roulette; confirming again stops it on a bonus, then the board
		g.press(GameDriver.FIRE);
		Play.waitFront(g, Play.ROULETTE);
		GameDriver.pause(1000);
		g.press(GameDriver.FIRE);
		Play.waitBoard(g);
		assertEquals(Play.ARCADE_BOARD, Play.front(g));
		int slot = field(g, "stopSlot");
		assertTrue(slot >= 0 && slot <= 3);
		assertTrue((Boolean) GameDriver.get(Play.frontEnd(g), "continueMode"));

		// the re-pick meets the same rival, with the bonus of the slot
		Play.arcadeToRound(g);
		BattleScreen b = Play.battle(g);
		assertEquals(rival, b.rightIds[0]);
		assertEquals(0, b.leftIds[0]);
		assertEquals(slot, b.mode);
		switch (slot) {
		case 0:
			assertTrue(b.rightFighter.health <= 1024 / 3);
			break;
		case 1:
			assertTrue(b.leftFighter.exhausted);
			break;
		case 2:
			assertTrue(b.rightFighter.dying);
			break;
		default:
			assertEquals(10, b.rightFighter.patience);
		}

		// lost again: left alone, the countdown runs out into the game over, and back leaves it
		Play.loseRound(g);
		Play.waitFront(g, Play.SCORE);
		g.press(GameDriver.FIRE);
		Play.waitFront(g, Play.COUNTDOWN);
		assertTrue("game over", GameDriver.waitFor(() -> Play.front(g) == Play.GAME_OVER, 25000));
		g.press(GameDriver.RIGHT_SOFT);
		Play.waitFront(g, Play.MENU);
	}
}
