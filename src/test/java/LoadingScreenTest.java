import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The loading screen (GameScreen.drawOverlay) while the main set loads for the title: animated
 * arrows, progress cells filling and a percentage climbing to 100. Reached by answering the sound
 * prompt with fire (Enter), which turns sound on.
 */
public class LoadingScreenTest {
	@Test
	public void arrowsCellsAndPercentageClimbTo100WhileTheMainSetLoads() {
		GameDriver game = new GameDriver();
		GameScreen s = game.screen;
		Flow.toSoundPrompt(game);
		// One resource per load step instead of 100 ms worth, so the placeholder set (loaded in a
		// single step otherwise) shows its progress over many frames, as a slow phone would.
		s.engine.timeSliceMs = 0;

		game.screen.keyPressed(GameDriver.FIRE);
		Flow.arrive("loading starts", () -> s.sceneId == 3);
		assertTrue("fire (Enter) on the prompt turns sound on", s.isSoundEnabled());
		List<Integer> percents = new ArrayList<>();
		int lastCells = 0;
		int firstTick = (Integer) GameDriver.get(s, "animTick");
		long end = System.currentTimeMillis() + Flow.WAIT;
		while (!Flow.titleRunning(s) && System.currentTimeMillis() < end) {
			int p = s.percent;
			if (percents.isEmpty() || percents.get(percents.size() - 1) != p) {
				percents.add(p);
			}
			assertTrue("progress cells never go back", s.sliderPos >= lastCells);
			lastCells = s.sliderPos;
		}
		game.screen.keyReleased(GameDriver.FIRE);
		assertTrue("title after loading", Flow.titleRunning(s));

		Object[] arrows = (Object[]) GameDriver.get(s, "arrowImages");
		Object[] cells = (Object[]) GameDriver.get(s, "digitImages");
		for (Object image : arrows) {
			assertNotNull("arrow image", image);
		}
		for (Object image : cells) {
			assertNotNull("progress cell image", image);
		}
		assertTrue("arrows animated through their three images",
				(Integer) GameDriver.get(s, "animTick") - firstTick >= arrows.length);
		assertTrue("percentages shown: " + percents, percents.size() >= 4);
		for (int i = 1; i < percents.size(); i++) {
			assertTrue("percentage climbs: " + percents, percents.get(i) > percents.get(i - 1));
		}
		assertEquals("percentage ends at 100: " + percents, 100, s.percent);
		assertEquals("every progress cell full", GameDriver.get(s, "totalSteps"), s.sliderPos);
	}

	/**
	 * The sprite table of a loaded set keeps the resource id of a sequence whose low half is 0x8000
	 * or more: table 1 (projectiles), one cell, resource 3 and low half 0xC005.
	 */
	@Test
	public void spriteTableKeepsTheResourceIdOfAHighLowHalf() throws Exception {
		byte[] tables = { 0, 2, 1, 0, 1, 0, 1, 0, 0, 2, 0, 1, 0, 1, 0, 1, 3, (byte) 0xC0, 5 };
		TileLayer layer = new TileLayer();
		layer.load(new DataInputStream(new ByteArrayInputStream(tables)), tables.length, null);
		assertEquals(0x0003C005, layer.getTileIndex(new Actor()));
	}
}
