import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

/**
 * Walks the real game from its start to the screen a test looks at, by keys only, failing with the
 * name of the step that did not arrive. Scene numbers are GameScreen2/GameScreen's: 1000 logo, 1002
 * sound prompt, 0 then 3 loading and title, 4 the BattleScreen whose phase 1 is the PuzzleScreen
 * front end (state 3 main menu).
 */
final class Flow {
	static final long WAIT = 10000;

	private Flow() {
	}

	static void arrive(String what, BooleanSupplier condition) {
		assertTrue("did not arrive: " + what, GameDriver.waitFor(condition, WAIT));
	}

	/** From the start to the sound prompt, skipping the logo's parts with fire. */
	static void toSoundPrompt(GameDriver game) {
		game.skipLogo();
		arrive("sound prompt (scene 1002)", () -> game.screen.sceneId == 1002);
	}

	/** From the start to the front end's main menu, with sound left off. */
	static PuzzleScreen toMainMenu(GameDriver game) {
		game.toTitle(GameDriver.RIGHT_SOFT);
		game.toMainMenu();
		return frontEnd(game.screen);
	}

	/** Scene 0 set up the loading screen and handed over to scene 3, whose main-set load it shows. */
	static boolean loadingStarted(GameScreen s) {
		return s.sceneId == 3 && (Boolean) GameDriver.get(s, "ready");
	}

	static boolean titleRunning(GameScreen s) {
		return (Boolean) GameDriver.get(s, "gameRunning");
	}

	/** The BattleScreen of scene 4, or null outside it. */
	static BattleScreen battle(GameScreen s) {
		return (BattleScreen) GameDriver.get(s, "battleScreen");
	}

	/** Whether the front end has loaded its set and entered its first state. */
	static boolean frontEndReady(GameScreen s) {
		BattleScreen b = battle(s);
		return b != null && b.getPhase() == 1 && (Boolean) GameDriver.get(b, "sceneReady");
	}

	static PuzzleScreen frontEnd(GameScreen s) {
		return (PuzzleScreen) GameDriver.get(battle(s), "frontEnd");
	}

	/** Presses a key and waits for the front end to reach the given state. */
	static void pressTo(GameDriver game, int key, int state) {
		game.press(key);
		arrive("front end state " + state, () -> frontEnd(game.screen).state == state);
	}

	/** The list cursor of the current menu-like screen (GameScreen's TextMenu). */
	static int cursor(GameScreen s) {
		return s.getSelectedIndex();
	}

	static TextMenu menu(GameScreen s) {
		return (TextMenu) GameDriver.get(s, "menu");
	}

	/**
	 * Asserts the game quit: its run loop stopped (GameScreen2.running false) and the MIDlet was
	 * destroyed, so the emulator's current MIDlet is no longer this one.
	 */
	static void assertQuits(GameDriver game) {
		GameScreen s = game.screen;
		Object seed = s.getMidlet();
		arrive("quit: run loop stopped and MIDlet destroyed", () -> !(Boolean) GameDriver.get(s, "running")
				&& org.microemu.MIDletBridge.getCurrentMIDlet() != seed);
	}

	/** Paints the game once into an image as the display would, and returns the centre pixel. */
	static int centrePixel(GameScreen s) {
		Image image = Image.createImage(s.screenWidth, s.screenHeight);
		s.paint(image.getGraphics());
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, s.screenWidth / 2, s.screenHeight / 2, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
