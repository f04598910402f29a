/*
 * Checks that each of the four stages draws every layer it loads, reaching each one through an
 * arcade fight whose stage is forced at the stage intro. Pictures are reduced to colour sets, and
 * the live screen's set is compared with each row's sky colour or with the colours the row paints
 * alone. One game plays all four fights, quitting to the main menu after each.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StagesTest {
	/** The colours of a picture drawn by the given painter on a white screen, white left out. */
	private static Set<Integer> colours(GameDriver g, java.util.function.Consumer<Graphics> painter) {
		int w = g.screen.screenWidth, h = g.screen.screenHeight;
		Image img = Image.createImage(w, h);
		painter.accept(img.getGraphics());
		int[] px = new int[w * h];
		img.getRGB(px, 0, w, 0, 0, w, h);
		Set<Integer> set = new HashSet<Integer>();
		for (int p : px) {
			// The mask drops alpha, so pixels compare by RGB alone.
			set.add(p & 0xFFFFFF);
		}
		// A new mutable image starts white, so white counts as background, and white parts of a
		// layer are ignored too.
		set.remove(0xFFFFFF);
		return set;
	}

	@Test
	public void eachOfTheFourStagesShowsItsLayers() {
		GameDriver g = new GameDriver();
		Flow.toMainMenu(g);
		Set<Integer> skies = new HashSet<Integer>();
		for (int stage : new int[] {35, 119, 120, 118}) {
			// an arcade fight whose stage intro has been given this stage
			Play.chooseMode(g, Play.ARCADE);
			g.press(GameDriver.FIRE);
			Play.waitFront(g, Play.NEXT_RIVAL);
			g.press(GameDriver.FIRE);
			Play.waitFront(g, Play.VERSUS);
			g.press(GameDriver.FIRE);
			Play.waitFront(g, Play.STAGE_INTRO);
			// Overrides the intro's stage before fire starts the round.
			Play.battle(g).setSelectedId(stage);
			g.press(GameDriver.FIRE);
			Play.waitRound(g);

			// every layer of the stage's file is on the screen
			SceneRow[] rows = (SceneRow[]) GameDriver.get(Play.battle(g).stage, "sceneRows");
			assertTrue(rows.length > 1);
			Set<Integer> screen = colours(g, gr -> g.screen.paint(gr));
			for (SceneRow row : rows) {
				if ((Integer) GameDriver.get(row, "mode") == 0) {
					int sky = (Integer) GameDriver.get(row, "fillColor");
					assertTrue("sky of " + stage, screen.contains(sky));
					skies.add(sky);
				} else {
					assertEquals(stage, ((Integer) GameDriver.get(row, "sheetId")).intValue());
					Set<Integer> layer = colours(g, gr -> {
						// The row is painted with both flag values, so either pass's colours
						// count.
						row.paint(gr, false);
						row.paint(gr, true);
					});
					assertFalse(layer.isEmpty());
					// At least one of the layer's own colours must also appear on the full screen.
					layer.retainAll(screen);
					assertFalse("layer of " + stage, layer.isEmpty());
				}
			}
			ArcadeTest.quitToMainMenu(g);
		}
		assertEquals("a sky of its own for each stage", 4, skies.size());
	}
}
