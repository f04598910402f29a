import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The title (scene 3): the attract sequence of resource 115 plays with its header text pulsing
 * black to white and back; only fire (Enter) goes on, to the front end's main menu.
 */
public class TitleTest {
	@Test
	public void attractPlaysWithPulsingHeaderAndFireGoesOnToTheFrontEnd() {
		GameDriver game = new GameDriver();
		GameScreen s = game.screen;
		game.toTitle(GameDriver.RIGHT_SOFT);

		int segments = (Integer) GameDriver.get(s, "sequenceCount");
		assertEquals("the attract sequence is resource 115", s.engine.getFrameTotal(115), segments);
		assertTrue("resource 115 has several segments", segments > 1);
		String header = (String) GameDriver.get(s, "headerText");
		assertTrue("header text", header != null && header.length() > 0);

		// The pulse runs 0..10..0 over 20 updates of 100 ms; watch well over one cycle.
		int minStep = 99, maxStep = -1, falls = 0, previous = (Integer) GameDriver.get(s, "pulseStep");
		int firstSegment = (Integer) GameDriver.get(s, "sequenceIndex"), lastSegment = firstSegment;
		long end = System.currentTimeMillis() + 3500;
		while (System.currentTimeMillis() < end) {
			int step = (Integer) GameDriver.get(s, "pulseStep");
			int colour = (Integer) GameDriver.get(s, "blendedColor");
			if (step == 10) {
				assertEquals("full pulse is white", 0xFFFFFF, colour);
			}
			minStep = Math.min(minStep, step);
			maxStep = Math.max(maxStep, step);
			if (step < previous) {
				falls++;
			}
			previous = step;
			lastSegment = (Integer) GameDriver.get(s, "sequenceIndex");
			GameDriver.pause(10);
		}
		assertEquals("pulse reaches white", 10, maxStep);
		assertEquals("pulse returns to black", 0, minStep);
		assertTrue("pulse goes back down", falls >= 5);
		assertTrue("the sequence moves on to later segments", lastSegment > firstSegment);

		game.press(GameDriver.LEFT_SOFT);
		game.press(GameDriver.RIGHT_SOFT);
		assertEquals("only fire leaves the title", 3, s.sceneId);

		game.press(GameDriver.FIRE);
		Flow.arrive("front end main menu", () -> s.sceneId == 4 && Flow.frontEndReady(s) && Flow.frontEnd(s).state == 3);
	}
}
