/*
 * Drives a single arcade round into the in-fight pause menu and checks that the fight stands still
 * while the menu is up. It then walks the sound and help screens of that menu, resumes, and checks
 * that the same round goes on from where it stood. Backspace and hideNotify are tested as further
 * ways in, and quitting through the question leads back to the front end's main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
	/**
	 * Values of the pause menu's drawState.
	 */
	private static final int MENU = 20, SOUND = 21, PAGE = 22, QUESTION = 23, TOPICS = 24;

	/**
	 * Returns -1 while the battle has no pause menu object.
	 */
	private static int menu(GameDriver g) {
		Object m = GameDriver.get(Play.battle(g), "pauseMenu");
		return m == null ? -1 : (Integer) GameDriver.get(m, "drawState");
	}

	private static void waitMenu(GameDriver g, int state) {
		assertTrue("pause menu state " + state + ", is " + menu(g),
			GameDriver.waitFor(() -> Play.phase(g) == Play.PAUSE && menu(g) == state, 5000));
	}

	private static String shownText(GameDriver g) {
		// Joins the panel's lines and drops spaces, so line wrapping does not affect the
		// comparison with the resource text.
		String[] lines = (String[]) GameDriver.get(g.screen.messagePanel, "lines");
		return String.join("", lines).replace(" ", "");
	}

	@Test
	public void theFightPausesResumesWhereItWasAndQuitsToTheMainMenu() {
		GameDriver g = new GameDriver();
		Flow.toMainMenu(g);
		Play.chooseMode(g, Play.ARCADE);
		Play.arcadeToRound(g);
		BattleScreen b = Play.battle(g);
		Actor2 me = b.leftFighter, rival = b.rightFighter;

		// F2 opens the menu and the fight stands still
		g.press(GameDriver.RIGHT_SOFT);
		waitMenu(g, MENU);
		// Snapshot taken on entry to the pause menu, used both for the standstill check and for
		// the resume checks further down.
		int clock = b.energy, x = me.posX, rivalX = rival.posX, hp = me.health, rivalHp = rival.health;
		GameDriver.pause(2000);
		assertEquals(clock, b.energy);
		assertEquals(rivalX, rival.posX);

		// sound on and off again
		g.press(GameDriver.DOWN);
		g.press(GameDriver.FIRE);
		waitMenu(g, SOUND);
		assertFalse(g.screen.isSoundEnabled());
		g.press(GameDriver.RIGHT);
		assertTrue(g.screen.isSoundEnabled());
		g.press(GameDriver.LEFT);
		assertFalse(g.screen.isSoundEnabled());
		g.press(GameDriver.RIGHT_SOFT);
		waitMenu(g, MENU);

		// help: the topics, and the page of the chosen topic
		g.press(GameDriver.DOWN);
		g.press(GameDriver.DOWN);
		g.press(GameDriver.FIRE);
		waitMenu(g, TOPICS);
		g.press(GameDriver.DOWN);
		g.press(GameDriver.FIRE);
		waitMenu(g, PAGE);
		String page = ((TextResource) g.screen.engine.getResource(4)).getStrings()[1];
		// The resource's "/" characters are not shown by the panel, so they are removed before
		// comparing.
		assertEquals(page.replace("/", "").replace(" ", ""), shownText(g));
		g.press(GameDriver.RIGHT_SOFT);
		waitMenu(g, TOPICS);
		g.press(GameDriver.RIGHT_SOFT);
		waitMenu(g, MENU);

		// resume: the same round goes on from where it stood
		g.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> b.getPhase() == Play.FIGHT, 5000));
		assertSame(me, b.leftFighter);
		assertEquals(Play.HUD, Play.stage(g));
		// Allows one tick of the clock around the resume: 60 may read 60 or 59.
		assertTrue(b.energy >= clock - 1 && b.energy <= clock);
		assertTrue(Math.abs(me.posX - x) <= 12 && me.health <= hp && rival.health <= rivalHp);
		assertTrue("clock runs", GameDriver.waitFor(() -> b.energy < clock - 1, 5000));

		// Backspace pauses as well
		g.press(GameDriver.CLEAR);
		waitMenu(g, MENU);
		g.press(GameDriver.FIRE);
		assertTrue(GameDriver.waitFor(() -> b.getPhase() == Play.FIGHT, 5000));

		// hiding the app pauses the fight; showing it again keeps the menu up
		g.screen.hideNotify();
		assertTrue(g.screen.paused);
		waitMenu(g, MENU);
		g.screen.showNotify();
		assertFalse(g.screen.paused);
		GameDriver.pause(500);
		// After showNotify the menu stays up, so the phase is still the pause phase.
		assertEquals(Play.PAUSE, b.getPhase());

		// quit after the question
		for (int i = 0; i < 3; i++) {
			g.press(GameDriver.DOWN);
		}
		g.press(GameDriver.FIRE);
		waitMenu(g, QUESTION);
		g.press(GameDriver.FIRE);
		Play.waitFront(g, Play.MENU);
	}
}
