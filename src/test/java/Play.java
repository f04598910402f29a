import static org.junit.Assert.assertTrue;

/**
 * Ways through the game for the fight tests: from the start to the main menu, into a mode and
 * into a fight, and reading where the game is.
 */
final class Play {
	static final int MENU = 3, RECORDS = 5, MODES = 10, ARCADE_BOARD = 11, SURVIVAL_BOARD = 12,
		TRAINING_BOARD = 13, MOVE_LIST_BOARD = 18, NEXT_RIVAL = 15, VERSUS = 16, STAGE_INTRO = 17,
		SCORE = 19, COUNTDOWN = 21, ROULETTE = 22, GAME_OVER = 23, ALL_CLEAR = 24;
	static final int ARCADE = 0, SURVIVAL = 1, TRAINING = 2, MOVE_LIST = 3;
	/** BattleScreen phases. */
	static final int FRONT = 1, FIGHT = 2, ROUND_END = 3, PAUSE = 4, MOVES = 5;
	/** BattleIntroScene stages: the HUD is up and the round is on. */
	static final int HUD = 4;

	private Play() {
	}

	static BattleScreen battle(GameDriver g) {
		return (BattleScreen) GameDriver.get(g.screen, "battleScreen");
	}

	/** The front end's state once it has been entered, -1 outside the front end. */
	static int front(GameDriver g) {
		BattleScreen b = battle(g);
		if (b == null || b.getPhase() != FRONT || !(Boolean) GameDriver.get(b, "sceneReady")) {
			return -1;
		}
		Object p = GameDriver.get(b, "frontEnd");
		return p == null ? -1 : (Integer) GameDriver.get(p, "drawState");
	}

	static PuzzleScreen frontEnd(GameDriver g) {
		return (PuzzleScreen) GameDriver.get(battle(g), "frontEnd");
	}

	static int phase(GameDriver g) {
		BattleScreen b = battle(g);
		return b == null ? -1 : b.getPhase();
	}

	/** The stage of the fight's intro, HUD and banners, -1 without a fight. */
	static int stage(GameDriver g) {
		BattleScreen b = battle(g);
		if (b == null || b.stage == null) {
			return -1;
		}
		return (Integer) GameDriver.get(b.stage, "stage");
	}

	static void waitFront(GameDriver g, int state) {
		assertTrue("front end state " + state + ", is " + front(g) + " in phase " + phase(g),
			GameDriver.waitFor(() -> front(g) == state, 20000));
	}

	/** Waits until the round is on: phase 2 with the HUD up and the clock running. */
	static void waitRound(GameDriver g) {
		assertTrue("round on, phase " + phase(g) + " stage " + stage(g), GameDriver.waitFor(
			() -> phase(g) == FIGHT && stage(g) == HUD && (Boolean) GameDriver.get(battle(g), "active"), 30000));
	}

	/** From the main menu: Start, then the mode at the given row, until its board takes keys. */
	static void chooseMode(GameDriver g, int mode) {
		g.press(GameDriver.FIRE);
		waitFront(g, MODES);
		modeFromList(g, mode);
	}

	/** From the game modes: the mode at the given row, until its board takes keys. */
	static void modeFromList(GameDriver g, int mode) {
		for (int i = 0; i < mode; i++) {
			g.press(GameDriver.DOWN);
		}
		g.press(GameDriver.FIRE);
		waitBoard(g);
	}

	/** Waits until a board has run its intro and takes keys. */
	static void waitBoard(GameDriver g) {
		assertTrue("board ready", GameDriver.waitFor(() -> {
			int s = front(g);
			return (s == ARCADE_BOARD || s == SURVIVAL_BOARD || s == TRAINING_BOARD || s == MOVE_LIST_BOARD)
				&& (Boolean) GameDriver.get(frontEnd(g), "inputReady");
		}, 20000));
	}

	/** From the arcade board: picks the card under the cursor and goes on to the round. */
	static void arcadeToRound(GameDriver g) {
		g.press(GameDriver.FIRE);
		waitFront(g, NEXT_RIVAL);
		rivalToRound(g);
	}

	/** From the next rival's screen: versus, the stage intro and on to the round. */
	static void rivalToRound(GameDriver g) {
		g.press(GameDriver.FIRE);
		waitFront(g, VERSUS);
		g.press(GameDriver.FIRE);
		waitFront(g, STAGE_INTRO);
		g.press(GameDriver.FIRE);
		waitRound(g);
	}

	/** Presses a key for exactly one frame and lets it go on the next, as key sequences need. */
	static void tap(GameDriver g, int keyCode) {
		g.screen.keyPressed(keyCode);
		GameDriver.waitFor(() -> g.screen.currentKey == -1, 1000);
		g.screen.keyReleased(keyCode);
		GameDriver.waitFor(() -> g.screen.releasedKey == -1, 1000);
	}

	/** Holds a key down for the given time, then lets it go. */
	static void hold(GameDriver g, int keyCode, long millis) {
		g.screen.keyPressed(keyCode);
		GameDriver.pause(millis);
		g.screen.keyReleased(keyCode);
		GameDriver.pause(200);
	}

	/** Sets a fighter's health until the game has taken it (the game thread writes it too). */
	static void setHealth(GameDriver g, boolean left, int health) {
		for (int i = 0; i < 5; i++) {
			Actor2 a = left ? battle(g).leftFighter : battle(g).rightFighter;
			a.health = health;
			GameDriver.pause(50);
			if (a.health <= health) {
				return;
			}
		}
	}

	/**
	 * With the player on card 0, whose second special throws: brings the rival down to 1 health
	 * and throws until the round is over, so the knockout comes from a hit.
	 */
	static void knockOutRival(GameDriver g) {
		waitRound(g);
		long end = System.currentTimeMillis() + 30000;
		while (phase(g) == FIGHT && System.currentTimeMillis() < end) {
			Actor2 rival = battle(g).rightFighter;
			if (rival != null && rival.health > 1) {
				setHealth(g, false, 1);
			}
			tapUnlessOver(g, GameDriver.FIRE);
			tapUnlessOver(g, SEVEN);
		}
		assertTrue("round over", phase(g) != FIGHT);
	}

	/** Brings the player down to 1 health and waits for the CPU to strike the last blow. */
	static void loseRound(GameDriver g) {
		waitRound(g);
		assertTrue("round lost", GameDriver.waitFor(() -> {
			Actor2 me = battle(g).leftFighter;
			if (phase(g) == FIGHT && me != null && me.health > 1) {
				me.health = 1;
			}
			return phase(g) != FIGHT;
		}, 60000));
	}

	/** From the game modes: Options, rounds down to one win, and back to the game modes. */
	static void oneWinMatches(GameDriver g) {
		for (int i = 0; i < 4; i++) {
			g.press(GameDriver.DOWN);
		}
		g.press(GameDriver.FIRE);
		waitFront(g, 14);
		for (int i = 0; i < 3; i++) {
			g.press(GameDriver.DOWN);
		}
		g.press(GameDriver.LEFT);
		g.press(GameDriver.RIGHT_SOFT);
		waitFront(g, MODES);
	}

	/** Presses and releases a key, watching for the end of the round meanwhile. */
	private static void tapUnlessOver(GameDriver g, int keyCode) {
		g.screen.keyPressed(keyCode);
		GameDriver.waitFor(() -> phase(g) != FIGHT, 200);
		g.screen.keyReleased(keyCode);
		GameDriver.waitFor(() -> phase(g) != FIGHT, 200);
	}

	static final int ONE = 49, THREE = 51, SEVEN = 55, NINE = 57;
}
