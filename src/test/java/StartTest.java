import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void seedStartsTheRunLoopIntoTheLogoScene() {
		GameDriver game = new GameDriver();
		assertTrue(GameDriver.waitFor(() -> game.screen.sceneId == 1000, 5000));
	}
}
