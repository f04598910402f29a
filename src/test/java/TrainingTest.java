import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrainingTest {
	@Test
	public void bothFightersArePickedTheDummyHealsAndTheQuitDialogLeadsBackToTheBoard() {
		GameDriver g = new GameDriver();
		Flow.toMainMenu(g);
		Play.chooseMode(g, Play.TRAINING);
		g.press(GameDriver.FIRE); // the player's card, 2 under the first cursor
		g.press(GameDriver.DOWN); // the dummy: the second cursor moves on to card 6
		g.press(GameDriver.FIRE);
		Play.waitRound(g);
		BattleScreen b = Play.battle(g);
		assertEquals(2, b.leftIds[0]);
		assertEquals(6, b.rightIds[0]);

		// the dummy regains its health
		Play.setHealth(g, false, 400);
		assertTrue("heals", GameDriver.waitFor(() -> b.rightFighter.health == 1024, 15000));

		// F1 opens the quit dialog and back closes it, the practice going on
		g.press(GameDriver.LEFT_SOFT);
		assertTrue((Boolean) GameDriver.get(b, "confirmPending"));
		g.press(GameDriver.RIGHT_SOFT);
		assertFalse((Boolean) GameDriver.get(b, "confirmPending"));
		assertEquals(Play.FIGHT, b.getPhase());

		// F1, then confirming, returns to the board
		g.press(GameDriver.LEFT_SOFT);
		g.press(GameDriver.FIRE);
		Play.waitFront(g, Play.TRAINING_BOARD);
	}
}
