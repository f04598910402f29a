import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FightTest {
	/** Green pixels of the right-hand health bar as the game paints it now. */
	static int rivalBar(GameDriver g) {
		int w = g.screen.screenWidth, h = g.screen.screenHeight;
		Image img = Image.createImage(w, h);
		g.screen.paint(img.getGraphics());
		int[] px = new int[w * h];
		img.getRGB(px, 0, w, 0, 0, w, h);
		int n = 0;
		for (int i = 0; i < px.length; i++) {
			if (i % w > w / 2 && (px[i] & 0xFFFFFF) == 0x00FF00) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void anArcadeFightIsFoughtWithTheKeysAndItsResultGoesBackToTheFrontEnd() {
		GameDriver g = new GameDriver();
		Flow.toMainMenu(g);
		Play.chooseMode(g, Play.ARCADE);
		g.press(GameDriver.LEFT); // card 0, whose second special throws
		Play.arcadeToRound(g);
		BattleScreen b = Play.battle(g);
		Actor2 me = b.leftFighter, rival = b.rightFighter;
		int clock = b.energy, rivalX = rival.posX, fullBar = rivalBar(g);

		// the arrows walk
		int x = me.posX;
		g.screen.keyPressed(GameDriver.RIGHT);
		assertTrue("walks forward", GameDriver.waitFor(() -> me.state == 37, 2000));
		GameDriver.pause(300);
		g.screen.keyReleased(GameDriver.RIGHT);
		assertTrue(me.posX > x);
		x = me.posX;
		g.screen.keyPressed(GameDriver.LEFT);
		assertTrue("walks back", GameDriver.waitFor(() -> me.state == 38, 2000));
		GameDriver.pause(300);
		g.screen.keyReleased(GameDriver.LEFT);
		assertTrue(me.posX < x);

		// Enter and the keypad keys attack
		g.screen.keyPressed(GameDriver.FIRE);
		assertTrue("light punch", GameDriver.waitFor(() -> me.state == 25, 2000));
		g.screen.keyReleased(GameDriver.FIRE);
		GameDriver.waitFor(() -> me.state == 0, 2000);
		g.screen.keyPressed(Play.ONE);
		assertTrue("heavy punch", GameDriver.waitFor(() -> me.state == 26, 2000));
		g.screen.keyReleased(Play.ONE);
		GameDriver.waitFor(() -> me.state == 0, 2000);

		// 5 then 7 sends the special that throws; the projectile flies and takes health off the bar
		int hp = rival.health;
		g.press(GameDriver.FIRE);
		g.screen.keyPressed(Play.SEVEN);
		assertTrue("special sent", GameDriver.waitFor(() -> me.state == 103, 2000));
		g.screen.keyReleased(Play.SEVEN);
		assertTrue("projectile flies", GameDriver.waitFor(() -> me.tether.running, 2000));
		int thrownAt = me.tether.posX;
		// thrown again while the CPU's moves keep one from landing
		assertTrue("projectile hits", GameDriver.waitFor(() -> {
			if (rival.health >= hp && !me.tether.running && me.state == 0) {
				g.press(GameDriver.FIRE);
				g.press(Play.SEVEN);
			}
			return rival.health < hp;
		}, 15000));
		assertTrue(me.tether.posX > thrownAt || !me.tether.running);
		assertTrue("bar shorter", rivalBar(g) < fullBar);
		assertTrue("gauge fills", me.score > 0);

		// the CPU comes closer and attacks; the clock counts down
		assertTrue("CPU closes in", GameDriver.waitFor(() -> rival.posX < rivalX, 15000));
		assertTrue("CPU attacks", GameDriver.waitFor(() -> rival.state >= 25 && rival.state <= 28 || rival.state >= 100, 20000));
		assertTrue(b.energy < clock);

		// a knockout ends the round with its banner, and the next round starts
		Play.knockOutRival(g);
		assertEquals(Play.ROUND_END, b.getPhase());
		assertEquals(5, Play.stage(g));
		assertEquals(2, b.leftCombo);
		Play.waitRound(g);
		assertEquals(2, b.stepCount);
		assertEquals(1024, b.rightFighter.health);

		// the second knockout wins the match, and the result goes back to the front end
		Play.knockOutRival(g);
		Play.waitFront(g, Play.SCORE);
		assertTrue(b.favorLeft && !b.flipped);
	}
}
