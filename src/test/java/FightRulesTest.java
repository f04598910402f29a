import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules a round rests on, in one arcade fight with the player on card 0. */
public class FightRulesTest {
	private static GameDriver game;

	/** Starts the game and an arcade fight on the first call; then waits for the round to be on. */
	private static GameDriver round() {
		if (game == null) {
			game = new GameDriver();
			Flow.toMainMenu(game);
			Play.chooseMode(game, Play.ARCADE);
			game.press(GameDriver.LEFT);
			Play.arcadeToRound(game);
		}
		Play.waitRound(game);
		return game;
	}

	@Test
	public void walkingBackGuardsAStrike() {
		GameDriver g = round();
		Actor2 me = Play.battle(g).leftFighter;
		g.screen.keyPressed(GameDriver.LEFT);
		try {
			assertTrue("guards", GameDriver.waitFor(() -> me.state == 79, 30000));
		} finally {
			g.screen.keyReleased(GameDriver.LEFT);
		}
	}

	@Test
	public void hitsFillTheGaugeAndAFullGaugePaysForTheSuper() {
		GameDriver g = round();
		Actor2 me = Play.battle(g).leftFighter;
		int[] superKeys = {GameDriver.FIRE, GameDriver.FIRE, GameDriver.FIRE, Play.NINE};

		// no stock: the super's keys do not start it (after a move back to standing, which frees
		// the gauge for the next super)
		GameDriver.waitFor(() -> me.state == 0, 3000);
		g.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> me.state == 25, 2000));
		assertTrue(GameDriver.waitFor(() -> me.state == 0, 3000));
		assertEquals(-1, GameDriver.get(me, "lastCommand"));
		assertEquals(0, me.stage);
		for (int k : superKeys) {
			Play.tap(g, k);
		}
		assertFalse(GameDriver.waitFor(() -> me.state >= 113, 1500));

		// a thrown special that hits tops the gauge up to a stock
		me.score = 95;
		assertTrue("stock", GameDriver.waitFor(() -> {
			g.press(GameDriver.FIRE);
			g.press(Play.SEVEN);
			return me.stage == 1;
		}, 20000));
		GameDriver.waitFor(() -> me.state == 0, 3000);

		// the super goes and spends the stock (keyed again while a blow from the CPU interrupts it);
		// the rival is first set out of reach, as the keys' first fire throws a light punch, and a
		// punch that lands skips a frame of the fight, which takes the next key with it
		Actor2 rival = Play.battle(g).rightFighter;
		assertTrue("super", GameDriver.waitFor(() -> {
			g.whilePaused(() -> rival.posX = me.posX + (rival.posX >= me.posX ? 100 : -100));
			for (int k : superKeys) {
				Play.tap(g, k);
			}
			return GameDriver.waitFor(() -> me.state >= 113 && me.state <= 125, 2000);
		}, 15000));
		assertEquals(0, me.stage);
	}

	@Test
	public void timeRunsOutForTheHigherHealthThenForEqualHealthADraw() {
		GameDriver g = round();
		BattleScreen b = Play.battle(g);
		int combo = b.leftCombo, rounds = b.stepCount;

		// the clock runs out with the rival lower: a win on time, straight to the winner's banner
		b.energy = 2;
		Play.setHealth(g, true, 900);
		Play.setHealth(g, false, 400);
		assertTrue(GameDriver.waitFor(() -> b.getPhase() == Play.ROUND_END, 10000));
		assertEquals(6, Play.stage(g));
		assertTrue(b.favorLeft && !b.flipped && !b.stalemate);
		assertEquals(combo + 1, b.leftCombo);
		assertEquals(rounds + 1, b.stepCount);

		// next round: the clock runs out on equal health, a draw with its banner, not counted
		Play.waitRound(g);
		b.energy = 2;
		while (b.getPhase() == Play.FIGHT) {
			b.leftFighter.health = 500;
			b.rightFighter.health = 500;
			GameDriver.pause(10);
		}
		assertEquals(9, Play.stage(g));
		assertTrue(b.stalemate);
		assertEquals(combo + 1, b.leftCombo);
		assertEquals(1, b.rightCombo);
		assertEquals(rounds + 1, b.stepCount);
		Play.waitRound(g);
	}
}
