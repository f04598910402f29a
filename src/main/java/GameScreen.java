/*
 * Runs a scene state machine keyed by sceneId, with the base class calling loadScene, updateScene,
 * tickScene and drawScene in turn. Scene 0 loads images, lays out a loading bar and starts the
 * engine's resource load, then moves to scene 3 on its first tick. Scene 3 plays the title frame
 * sequence with a pulsing header and goes to scene 4 on key 7. Scene 4 hands every step to a
 * BattleScreen. The rest builds list menus and scrolling message panels with soft-key banners, and
 * packs fixed-size save records as 4-byte integers.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends GameScreen2{

	/**
	 * Highest progress step drawOverlay has shown, so the digit bar never moves backwards;
	 * resetProgress sets it back to 0.
	 */
	public int sliderPos;
	/**
	 * Highest percentage drawOverlay has shown, kept the same way as sliderPos so the number never
	 * drops.
	 */
	public int percent;

	/**
	 * Set true at the end of initScreenData; until then drawOverlay returns without drawing.
	 */
	private boolean ready;
	/**
	 * Counts ticks the title spends held on its last frame; once past 100, tickTitle restarts the
	 * sequence.
	 */
	private int idleTicks;
	private int arrowWidth;
	private int arrowHeight;
	private Image[] arrowImages;
	private int[] digitWidths;
	private int[] digitHeights;
	private Image[] digitImages;
	private int maxDigitWidth;
	private int maxDigitHeight;
	/**
	 * Number of digit cells that fit in the row beside the arrow; computed in initScreenData.
	 */
	private int digitSlots;
	private int digitGap;
	private int digitStartX;
	private int digitY;
	/**
	 * Top of the progress scale: digitImages.length * digitSlots, so one step is one digit image
	 * in one cell.
	 */
	private int totalSteps;
	private int animTick;
	private boolean gameRunning;
	/**
	 * Direction of the header colour pulse in tickTitle: true while pulseStep climbs towards 10,
	 * false while it falls to 0.
	 */
	private boolean pulseUp;
	/**
	 * Frame count of title sequence 115, read in enterTitle; tickTitle never lets sequenceIndex
	 * reach it.
	 */
	private int sequenceCount;
	private int sequenceIndex;
	private int sequenceTick;
	private int sequenceDuration;
	private int pulseStep;
	private int blendedColor;
	private String headerText;
	private BattleScreen battleScreen;
	private int bannerWidth;
	private int markerWidth;
	public int idBack;
	public int idNext;
	public int idMenu;
	public int idStart;
	public int idCancel;
	public int idHelp;
	public int idSelect;
	private int bannerHeight;
	private int markerHeight;
	/**
	 * Soft-key label strings from text resource 19; drawBanners indexes them up to 7, so the
	 * resource needs at least eight entries.
	 */
	private String[] labelNames;
	private TextPanel textPanel;
	private Random random;
	private boolean showArrows;
	private boolean showTriangles;
	private int triangleWidth;
	private int triangleHeight;
	private int scrollArrowWidth;
	private int scrollArrowHeight;
	private int triangleX1;
	private int triangleY1;
	private int triangleX2;
	private int triangleY2;
	private int leftArrowX;
	private int leftArrowY;
	private int rightArrowX;
	private int rightArrowY;
	private int arrowFrame;
	private String descriptionText;
	private int descriptionY;
	private int listCenterX;
	private int listY;
	private int listHeight;
	private int listOffsetX;
	private int listOffsetY;
	private int backgroundColor;
	private int textColor;
	private int itemHeight;
	private int itemGap;
	private int visibleCount;
	private int panelWidth;
	private int panelHeight;
	private int panelX;
	private int panelY;
	private TextPanel itemPanel;
	public TextPanel messagePanel;
	private TextMenu menu;
	private String[] itemLabels;
	/**
	 * Anchor passed to messagePanel.paintLines in drawMessage.
	 */
	private int messageAlign;
	private String messageText;
	private int descriptionFont;
	private int itemFont;
	private int menuColor;
	private int descriptionHeight;
	private int descOffsetX;
	private int descOffsetY;


	/**
	 * Only scene 4 can report ready, and only after battleScreen says it has loaded; pause relies
	 * on this to touch battleScreen only when it exists.
	 */
	public boolean isReady() {
		switch (sceneId) {
		case 3:
			return false;
		case 4:
			return battleScreen.isLoaded();
		default:
			return false;
		}
	}

	public void pause() {
		super.pause();
		if (isReady()) {
			this.stopMusic();
			battleScreen.pauseForMenu();
		}
	}

	/**
	 * On the title, resuming restarts the frame sequence from frame 0 and restarts music track 2
	 * from the start.
	 */
	public void resume() {
		super.resume();
		if (sceneId == 3) {
			sequenceTick = 0;
			sequenceIndex = 0;
			sequenceDuration = engine.getFrameDuration(115, sequenceIndex);
			idleTicks = 0;
			pulseStep = 0;
			this.stopMusic();
			this.releaseMusic(2);
			this.playMusicOnce(2);
		}
	}

	public void onSceneChanged() {
		switch (sceneId) {
		case 3:
			enterTitle();
			break;
		case 4:
			battleScreen.enter();
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the loading bar and percentage over the screen; drawX walks right from the arrow
	 * through each digit cell.
	 */
	public void drawOverlay(Graphics g) {
		if (!ready)
			return;

		this.stopMusic();

		// With nothing counted, the progress maths below would map onto an empty 0..0 range, so
		// nothing is drawn.
		if (engine.normalCount + engine.loadCount == 0)
			return;

		fillBackground(g, 2);
		animTick++;
		int drawX = digitStartX;
		// The arrow is centred vertically against the tallest digit; anchor 20 is Graphics.TOP |
		// Graphics.LEFT.
		drawArrowFrame(g, drawX, digitY + (maxDigitHeight - arrowHeight) / 2, animTick, 20);
		drawX += arrowWidth + digitGap;
		// Maps loadedCount onto 0..totalSteps. Example: 5 digit images and 4 cells give totalSteps
		// 20, so half the resources loaded gives 10.
		int progress = DrawUtil.interpolate(engine.loadedCount, 0, engine.normalCount + engine.loadCount, 0,
				totalSteps, false);
		// The bar only grows: a smaller value than last time is replaced by sliderPos.
		if (progress < sliderPos)
			progress = sliderPos;
		else
			sliderPos = progress;

		// Each cell shows the remaining progress clamped to 0..length-1, then hands on progress
		// minus length. Example with 5 images and progress 12: the cells show 4, 4 (7 left), 2 (2
		// left) and 0 (-3 left), so cells fill left to right.
		for (int i = 0; i < digitSlots; i++) {
			int digitIndex = 0;
			if (progress >= digitImages.length)
				digitIndex = digitImages.length - 1;
			else if (progress >= 0)
				digitIndex = progress;

			// Narrower digit images are centred inside a cell as wide as the widest digit.
			int cellX = drawX + (maxDigitWidth - digitWidths[digitIndex]) / 2;
			drawDigitFrame(g, cellX, digitY, digitIndex, 20);
			g.setColor(0xFFFFFF);
			g.drawRect(cellX, digitY, digitWidths[digitIndex], digitHeights[digitIndex]);
			drawX += maxDigitWidth + digitGap;
			progress -= digitImages.length;
		}

		// Same mapping as above onto 0..100, and the same rule that the shown value never drops.
		int percentValue = DrawUtil.interpolate(engine.loadedCount, 0, engine.normalCount + engine.loadCount, 0,
				100, false);
		if (percentValue < percent)
			percentValue = percent;
		else
			percent = percentValue;

		int centerX = screenWidth / 2;
		// Text sits 10 px below the tallest digit, which matches the 10 px initScreenData reserves
		// under the row when centring it.
		int textY = digitY + maxDigitHeight + 10;
		DrawUtil.drawOutlineText(g, percentValue + "%", 2, 0xFFFFFF, centerX, textY, 17, -1, -1);
	}

	public void drawArrowFrame(Graphics g, int x, int y, int animTick, int anchor) {
		// animTick rises once per drawOverlay call, so the three arrow images cycle once every
		// three overlay frames.
		int frame = animTick % arrowImages.length;
		g.drawImage(arrowImages[frame], x, y, anchor);
	}

	public void drawDigitFrame(Graphics g, int x, int y, int digitIndex, int anchor) {
		// The modulo keeps any index inside the five digit images.
		int frame = digitIndex % digitImages.length;
		g.drawImage(digitImages[frame], x, y, anchor);
	}

	public void drawInitScreen(Graphics g) {
		fillBackground(g, 0x000000);
		DrawUtil.drawOutlineText(g, "\u521d\u59cb\u5316\u4e2d...", 2, 0xFFFFFF, screenWidth / 2,
				screenHeight / 2, 3, -1, -1);
	}

	/**
	 * The base class loads first, then the scene builds its own data: loading visuals for scene 0,
	 * title state for scene 3, a new BattleScreen for scene 4.
	 */
	public void loadScene() {
		super.loadScene();
		switch (sceneId) {
		case 0:
			initScreenData();
			break;
		case 3:
			loadTitle();
			break;
		case 4:
			startSubScreen();
			break;
		default:
			break;
		}
	}

	public void unloadScene() {
		super.unloadScene();
		switch (sceneId) {
		case 0:
			leaveIdle();
			break;
		case 3:
			unloadTitle();
			break;
		case 4:
			endSubScreen();
			break;
		default:
			break;
		}
	}

	public void updateScene() {
		super.updateScene();
		switch (sceneId) {
		case 0:
			updateIdle();
			break;
		case 3:
			handleKey();
			break;
		case 4:
			updateSubScreen();
			break;
		default:
			break;
		}
	}

	/**
	 * Every tick requests a repaint. Scene 0 changes to scene 3 on its first tick, so the loading
	 * scene lasts until then.
	 */
	public void tickScene() {
		super.tickScene();
		super.needsRepaint = true;
		switch (sceneId) {
		case 0:
			startTransition();
			break;
		case 3:
			tickTitle();
			break;
		case 4:
			tickSubScreen();
			break;
		default:
			break;
		}
	}

	public void drawScene(Graphics g) {
		fillBackground(g, 0x000000);
		super.drawScene(g);
		// Drawing follows drawnScene, while the state handlers above follow sceneId.
		switch (super.drawnScene) {
		case 0:
			drawIdle(g);
			break;
		case 3:
			drawTitle(g);
			break;
		case 4:
			drawSubScreen(g);
			break;
		default:
			break;
		}
	}

	/**
	 * Images must load before the layout maths, because the gap, cell count and positions all come
	 * from arrowWidth and maxDigitWidth.
	 */
	private void initScreenData() {
		this.initSaveRecords();
		assignIconIds();
		loadArrowImages();
		loadDigitImages();
		// Example: screen 240, arrowWidth 16, maxDigitWidth 20 gives gap 5; slots = (240-16-20)/25
		// = 8; row width 25*8+16 = 216; digitStartX = 12.
		digitGap = maxDigitWidth / 4;
		digitSlots = (screenWidth - arrowWidth - 20) / (maxDigitWidth + digitGap);
		int slotsWidth = (maxDigitWidth + digitGap) * digitSlots + arrowWidth;
		digitStartX = (screenWidth - slotsWidth) / 2;
		// Centres a block made of the digit row, a 10 px gap and one font line.
		digitY = (screenHeight - fontHeight - 10 - maxDigitHeight) / 2;
		totalSteps = digitImages.length * digitSlots;
		animTick = 0;
		idleTicks = 0;
		// Readers handed to the engine in this order before loadDefault starts.
		ResourceLoader[] readers = new ResourceLoader[] {
				new TileLayer(),
				new SpriteGroup(),
				new PngSprite(),
				new MatrixResource(),
				new PngImage(),
				new StageLoader(),
				new ArchiveReader(),
				new TextResource(),
				new ShortTable()
		};
		setFrameInterval(165);
		// ready goes true before engine.loadDefault is called, so the overlay's guard is already
		// open when that load begins.
		ready = true;
		engine.useSprites = true;
		engine.setReaders(readers);
		engine.loadDefault();
	}

	private void leaveIdle() {
	}

	private void updateIdle() {
	}

	private void startTransition() {
		changeScene(3);
	}

	private void drawIdle(Graphics g) {
	}

	/**
	 * If an image fails to load, the exception is printed, later slots stay null and arrowWidth
	 * and arrowHeight keep their earlier values.
	 */
	public void loadArrowImages() {
		arrowImages = new Image[3];
		try {
			arrowImages[0] = Image.createImage("/arrow0.png");
			arrowImages[1] = Image.createImage("/arrow1.png");
			arrowImages[2] = Image.createImage("/arrow2.png");
			arrowWidth = arrowImages[0].getWidth();
			arrowHeight = arrowImages[0].getHeight();
			this.log("arrowW = " + arrowWidth);
			this.log("arrowH = " + arrowHeight);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int getArrowWidth() {
		return arrowWidth;
	}

	public int getArrowHeight() {
		return arrowHeight;
	}

	/**
	 * Records each digit image's size and the largest width and height over all five; the maxima
	 * size every cell of the loading bar.
	 */
	private void loadDigitImages() {
		digitImages = new Image[5];
		digitWidths = new int[5];
		digitHeights = new int[5];
		try {
			digitImages[0] = Image.createImage("/000.png");
			digitImages[1] = Image.createImage("/001.png");
			digitImages[2] = Image.createImage("/002.png");
			digitImages[3] = Image.createImage("/003.png");
			digitImages[4] = Image.createImage("/004.png");
			maxDigitWidth = 0;
			maxDigitHeight = 0;
			for (int i = 0; i < digitImages.length; i++) {
				digitWidths[i] = digitImages[i].getWidth();
				digitHeights[i] = digitImages[i].getHeight();
				if (maxDigitWidth < digitWidths[i])
					maxDigitWidth = digitWidths[i];
				if (maxDigitHeight < digitHeights[i])
					maxDigitHeight = digitHeights[i];
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void loadTitle() {
		// Until enterTitle runs, drawTitle shows the init screen and key presses are ignored.
		gameRunning = false;
		sequenceIndex = 0;
		idleTicks = 0;
		pulseStep = 0;
		blendedColor = 0x000000;
		pulseUp = true;
		// resetProgress clears the bar counters and asks the engine to reload before the title can
		// run.
		engine.resetOnLoad = true;
		resetProgress();
	}

	private void unloadTitle() {
		this.setFrameInterval(165);
	}

	/**
	 * Key 7 stops the music and moves to scene 4; other keys are ignored, as is every key before
	 * enterTitle.
	 */
	private void handleKey() {
		if (!gameRunning)
			return;

		switch (this.currentKey) {
		case 7:
			this.stopMusic();
			changeScene(4);
			break;
		default:
			break;
		}
	}

	/**
	 * Runs the header pulse and advances the title sequence one tick.
	 */
	private void tickTitle() {
		if (!gameRunning)
			return;

		sequenceTick++;
		final int pulseSteps = 10;
		// pulseStep goes 1..10, flips, goes 9..0, flips, so the header blends black to white and
		// back over 20 ticks.
		if (pulseUp) {
			pulseStep++;
			if (pulseStep == pulseSteps)
				pulseUp = false;

			blendedColor = DrawUtil.blendColor(0x000000, 0xFFFFFF, pulseStep, pulseSteps);
		} else {
			pulseStep--;
			if (pulseStep == 0)
				pulseUp = true;

			blendedColor = DrawUtil.blendColor(0x000000, 0xFFFFFF, pulseStep, pulseSteps);
		}

		// Once the current frame's duration is used up, the sequence moves on and reads the next
		// frame's duration.
		if (sequenceTick >= sequenceDuration) {
			sequenceIndex++;
			if (sequenceIndex < sequenceCount) {
				sequenceTick = 0;
				sequenceDuration = engine.getFrameDuration(115, sequenceIndex);
			} else {
				sequenceIndex--;
				sequenceTick--;
				idleTicks++;
				if (idleTicks > 100) {
					sequenceIndex = 0;
					sequenceTick = 0;
					sequenceDuration = engine.getFrameDuration(115, sequenceIndex);
					idleTicks = 0;
					this.playMusicOnce(2);
				}
			}
		}
	}

	/**
	 * Layered drawing: white squares under the sequence frame, then black masks over it, then
	 * fixed 51 px bars top and bottom and the pulsing header.
	 */
	private void drawTitle(Graphics g) {
		if (!gameRunning) {
			drawInitScreen(g);
			return;
		}

		g.setColor(0xFFFFFF);
		// Frame 10 gets a white 240 by 219 area starting just under the top bar.
		if (sequenceIndex == 10)
			g.fillRect(0, 51, 240, 219);

		switch (sequenceIndex) {
		// Frames 2, 4, 6 and 8 each put a 100 px white square 15 px in from a different corner:
		// bottom-left, top-right, bottom-right, top-left.
		case 2:
			g.fillRect(15, screenHeight - 54 - 100, 100, 100);
			break;
		case 4:
			g.fillRect(screenWidth - 15 - 100, 54, 100, 100);
			break;
		case 6:
			g.fillRect(screenWidth - 15 - 100, screenHeight - 54 - 100, 100, 100);
			break;
		case 8:
			g.fillRect(15, 54, 100, 100);
			break;
		default:
			break;
		}

		engine.drawFrame(g, 115, sequenceIndex, sequenceTick, 0, 0);
		g.setColor(0x000000);
		if (sequenceIndex == 11) {
			g.fillRect(0, 0, screenWidth, 51);
			g.fillRect(0, screenHeight - 51, screenWidth, 51);
		}

		// These masks black out everything but a 100 px wide column 15 px from the left edge
		// (frames 2 and 8) or from the right edge (frames 4 and 6).
		switch (sequenceIndex) {
		case 2:
			g.fillRect(0, 0, 15, screenHeight);
			g.fillRect(115, 0, screenWidth, screenHeight);
			break;
		case 4:
			g.fillRect(screenWidth - 15, 0, 15, screenHeight);
			g.fillRect(0, 0, screenWidth - 15 - 100, screenHeight);
			break;
		case 6:
			g.fillRect(screenWidth - 15, 0, 15, screenHeight);
			g.fillRect(0, 0, screenWidth - 15 - 100, screenHeight);
			break;
		case 8:
			g.fillRect(0, 0, 15, screenHeight);
			g.fillRect(115, 0, screenWidth, screenHeight);
			break;
		default:
			break;
		}

		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, 51);
		g.fillRect(0, screenHeight - 51, screenWidth, 51);
		// The header is centred horizontally and placed halfway between y 219 and the screen
		// bottom, in the current pulse colour.
		DrawUtil.drawOutlineText(g, headerText, 0, blendedColor, screenWidth / 2, 219 + (screenHeight - 219) / 2,
				17, -1, -1);
		g.setColor(0x000000);
	}

	private void enterTitle() {
		// Sets an item gap of half a font height and white text for later lists and panels;
		// setupList and setupPanel read these fields.
		setListLayout(0, 0, 0, 0, fontHeight / 2, 0, 0xFFFFFF);
		sequenceIndex = 0;
		sequenceCount = engine.getFrameTotal(115);
		sequenceTick = 0;
		sequenceDuration = engine.getFrameDuration(115, sequenceIndex);
		// Header text is string 0 of text resource 1.
		TextResource labels = (TextResource) engine.getResource(1);
		headerText = labels.getStrings()[0];
		this.playMusicOnce(2);
		initTextItems();
		// This is set only after the sequence, header text and list items are ready, because
		// tickTitle, drawTitle and handleKey do nothing until it is true.
		gameRunning = true;
		setFrameInterval(100);
	}

	/**
	 * Clears the engine's used marks, then marks the ids this class reads later: 1, 19 and 33 as
	 * text, 115 as the title sequence, 48 for banners and 70 for markers.
	 */
	private void resetProgress() {
		engine.clearUsed();
		engine.markUsed(1);
		engine.markUsed(33);
		engine.markUsed(19);
		engine.markUsed(115);
		engine.markUsed(48);
		engine.markUsed(70);
		sliderPos = 0;
		percent = 0;
		// A 1 ms frame interval runs while the reload happens; unloadTitle sets 165 and enterTitle
		// sets 100.
		setFrameInterval(1);
		engine.reloadDefault();
	}

	private void startSubScreen() {
		battleScreen = new BattleScreen(this);
		battleScreen.update();
	}

	/**
	 * The reference is dropped after leave, so a later scene-4 entry gets a fresh BattleScreen
	 * from loadScene.
	 */
	private void endSubScreen() {
		battleScreen.leave();
		battleScreen = null;
	}

	private void updateSubScreen() {
		battleScreen.tick();
	}

	private void tickSubScreen() {
		battleScreen.step();
	}

	private void drawSubScreen(Graphics g) {
		battleScreen.render(g);
	}

	/**
	 * Fixed ids; idCancel is later passed as the font argument when drawBanners draws soft-key
	 * text.
	 */
	private void assignIconIds() {
		idBack = 38;
		idNext = 36;
		idSelect = 39;
		idStart = 40;
		idMenu = 45;
		idCancel = 37;
		idHelp = 42;
	}

	/**
	 * Must run before randomInRange, drawBanners and drawMenuOverlay, which use random,
	 * labelNames, textPanel and the banner and marker sizes set here.
	 */
	public void initTextItems() {
		random = new Random(System.currentTimeMillis());
		TextResource labels = (TextResource) engine.getResource(19);
		labelNames = labels.getStrings();
		TextResource msg = (TextResource) engine.getResource(33);
		String firstLabel = msg.getStrings()[0];
		// The popup panel is 1.5 times the text's width and height and is centred on screen.
		int textWidth = TextUtils.stringWidth(firstLabel, -1) * 3 / 2;
		int textX = (screenWidth - textWidth) / 2;
		int textHeight = TextUtils.fontHeight(-1) * 3 / 2;
		textPanel = TextPanel.createImagePanel(textX, (screenHeight - textHeight) / 2, textWidth, textHeight,
				-1);
		textPanel.setLines(firstLabel, 0, -1);
		textPanel.setColors(-1, 0);
		// Fields 2 and 3 of frame 0, which drawTiledPanel also reads as a frame's width and
		// height.
		bannerWidth = engine.getSequenceValue(48, 0, 0, 2);
		bannerHeight = engine.getSequenceValue(48, 0, 0, 3);
		markerWidth = engine.getSequenceValue(70, 0, 0, 2);
		markerHeight = engine.getSequenceValue(70, 0, 0, 3);
	}

	public void fillBackground(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	public void fillRectColor(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	public void setFrameInterval(int interval) {
		super.frameInterval = interval;
	}

	/**
	 * Reseeds from the clock on every call and returns a value in [min, max). Example: min 3, max
	 * 7 gives 3 + |n| % 4, so 3 to 6. When max <= min it returns min.
	 */
	public int randomInRange(int min, int max) {
		random.setSeed(System.currentTimeMillis());
		return max > min ? min + Math.abs(random.nextInt()) % (max - min) : min;
	}

	/**
	 * Gradient background, then the text centred (anchor 3), then the tiled border from frame set
	 * 84 drawn over the edges.
	 */
	public void drawMenuOverlay(Graphics g) {
		drawPanelFrame(g, textPanel);
		textPanel.paintLines(g, 3);
		drawTiledPanel(g, textPanel, 84);
	}

	/**
	 * Builds the list page: description text, item panel, TextMenu, scroll hints and soft keys.
	 * Resource ids are one above the ids passed in: descId+1 and lineBase+1.
	 */
	public void setupList(int descId, int descStringId, int lineBase, int maxVisible, int leftSoftKey,
			int rightSoftKey, boolean showScrollTriangles, boolean showScrollArrows, int descFont, int itemFont,
			int highlightColor) {
		descriptionText = "";
		descriptionFont = descFont;
		this.itemFont = itemFont;
		menuColor = highlightColor;
		showTriangles = false;
		showArrows = false;

		int headerId = lineBase + 1;
		if (descId >= 0) {
			descId++;
			TextResource descRes = (TextResource) engine.getResource(descId);
			descriptionText = descRes.getStrings()[descStringId];
			// descriptionHeight is kept after this call; showMessageBox reuses it instead of
			// measuring again.
			descriptionHeight = TextUtils.fontHeight(descFont);
		} else {
			descriptionHeight = 0;
		}

		TextResource menuRes = (TextResource) engine.getResource(headerId);
		itemLabels = menuRes.getStrings();
		itemHeight = TextUtils.fontHeight(itemFont);
		// maxVisible <= 0 shows every item. Otherwise items are capped: 6 labels with maxVisible 4
		// give 4.
		if (maxVisible <= 0)
			visibleCount = itemLabels.length;
		else
			visibleCount = itemLabels.length > maxVisible ? maxVisible : itemLabels.length;

		listHeight = (itemHeight + itemGap) * visibleCount;
		triangleWidth = 10;
		triangleHeight = 10;

		// Centres the list in the space below the description, then adds the offset. Example:
		// screen 320, list 80, description 16, descOffsetY 0 gives 16 + (320-80-16)/2 = 128.
		listY = descriptionHeight + descOffsetY + (screenHeight - listHeight - descriptionHeight - descOffsetY) / 2
				+ listOffsetY;
		listCenterX = screenWidth / 2 + listOffsetX;
		// The panel is at least half the screen wide and grows to the widest label plus three font
		// heights.
		panelWidth = screenWidth / 2;
		panelHeight = listHeight + fontHeight;
		if (showScrollTriangles)
			panelHeight += triangleHeight * 2;

		for (int i = 0; i < itemLabels.length; i++) {
			int itemWidth = TextUtils.stringWidth(itemLabels[i], -1) + fontHeight * 3;
			if (itemWidth > panelWidth)
				panelWidth = itemWidth;
		}

		panelX = (screenWidth - panelWidth) / 2;
		// The panel is centred on the list, so its extra height (one font line, plus room for
		// triangles) splits evenly above and below.
		panelY = listY - (panelHeight - listHeight) / 2;
		itemPanel = TextPanel.createText(panelX, panelY, panelWidth, panelHeight, false);
		itemPanel.setColors(backgroundColor, textColor);
		scrollArrowWidth = engine.getSequenceValue(70, 0, 0, 2);
		scrollArrowHeight = engine.getSequenceValue(70, 0, 0, 3);
		arrowFrame = 0;
		if (showScrollTriangles) {
			showTriangles = showScrollTriangles;
			triangleX1 = screenWidth / 2;
			// Each triangle sits a quarter of the spare height away from the list, that is, in the
			// middle of the margin above or below it.
			triangleY1 = panelY + (panelHeight - listHeight) / 4;
			triangleX2 = screenWidth / 2;
			triangleY2 = listY + listHeight + (panelHeight - listHeight) / 4;
		}

		if (showScrollArrows) {
			showArrows = showScrollArrows;
			// Side arrows sit half an arrow width outside the panel on each side, vertically
			// centred on it.
			leftArrowX = screenWidth / 2 - panelWidth / 2 - scrollArrowWidth * 3 / 2;
			leftArrowY = panelY + (panelHeight - scrollArrowHeight) / 2;
			rightArrowX = screenWidth / 2 + panelWidth / 2 + scrollArrowWidth / 2;
			rightArrowY = leftArrowY;
		}

		descriptionY = panelY / 2;
		// A negative itemFont gives a menu with fixed white and magenta colours; otherwise the
		// given font and highlight colour are used.
		if (itemFont < 0) {
			menu = new TextMenu(listY + listOffsetY, listHeight, itemHeight + itemGap, 0,
					0xFFFFFF, 0xFF00FF, itemLabels.length);
		} else {
			log("itemHeight =  " + itemHeight);
			log("bothItemsHeight =  " + itemGap);
			menu = new TextMenu(listY + listOffsetY, listHeight, itemHeight + itemGap, 1,
					itemFont, highlightColor, itemLabels.length);
		}

		for (int i = 0; i < itemLabels.length; i++)
			menu.addItem(itemLabels[i], true);

		this.setSoftKeys(leftSoftKey, rightSoftKey);
	}

	/**
	 * A list of at most 4 visible items with no triangles or side arrows.
	 */
	public void showList(int descId, int descStringId, int lineBase, int leftSoftKey, int rightSoftKey,
			int descFont, int itemFont, int highlightColor) {
		setupList(descId, descStringId, lineBase, 4, leftSoftKey, rightSoftKey, false, false, descFont, itemFont,
				highlightColor);
	}

	/**
	 * Stores the offsets, gap and colours that setupList and setupPanel read, so it must be called
	 * before them.
	 */
	public void setListLayout(int descOffsetX, int descOffsetY, int listOffsetX, int listOffsetY,
			int itemGap, int backgroundColor, int textColor) {
		this.descOffsetX = descOffsetX;
		this.descOffsetY = descOffsetY;
		this.listOffsetX = listOffsetX;
		this.listOffsetY = listOffsetY;
		this.backgroundColor = backgroundColor;
		this.textColor = textColor;
		this.itemGap = itemGap;
	}

	public void setItemEnabled(int index, boolean enabled) {
		menu.setEnabled(index, enabled);
	}

	public void cursorUp() {
		menu.moveUp();
	}

	public void cursorDown() {
		menu.moveDown();
	}

	public int getSelectedIndex() {
		return menu.getEnabledIndex();
	}

	/**
	 * Draw order: panel, description, menu page, then hints on top, with soft-key banners last.
	 */
	public void drawList(Graphics g) {
		itemPanel.paintLines(g, 20);
		if (descriptionText.length() > 0) {
			g.setColor(0xFFFFFF);
			TextUtils.drawString(g, descriptionText, screenWidth / 2 + descOffsetX, descriptionY + descOffsetY, 3,
					descriptionFont);
		}

		menu.drawPage(g, listCenterX + listOffsetX, 17);
		// Brackets mark the selection only when side arrows are off.
		if (!showArrows) {
			g.setColor(0xFF0000);
			drawCursorBrackets(g);
		}

		// Triangles appear only when the menu holds more items than fit on the page.
		if (showTriangles && visibleCount < menu.count)
			drawTriangles(g);

		if (showArrows)
			drawArrows(g);

		drawBanners(g);
	}

	/**
	 * The selection's row is its index minus scrollTop. Example: index 5, scrollTop 3, row height
	 * 20 gives 40 px below the list top. "[ " is right-anchored at the label's left edge and " ]"
	 * left-anchored at its right edge.
	 */
	private void drawCursorBrackets(Graphics g) {
		int labelWidth = TextUtils.stringWidth(menu.getLabel(menu.getEnabledIndex()), itemFont);
		int x = listCenterX + listOffsetX - labelWidth / 2;
		int y = listY + listOffsetY + (menu.getEnabledIndex() - menu.scrollTop)
				* (itemHeight + itemGap);
		TextUtils.drawString(g, "[ ", x, y, 24, itemFont);
		TextUtils.drawString(g, " ]", x + labelWidth, y, 20, itemFont);
	}

	/**
	 * Each soft key maps to a label string; a key below zero draws neither banner nor text.
	 * Banners sit in the bottom corners with text centred in them.
	 */
	public void drawBanners(Graphics g) {
		int leftKey = this.getSoftKeyLeft();
		String leftText = "";
		String rightText;
		switch (leftKey) {
		case 0:
		case 1:
			leftText = labelNames[3];
			break;

		case 103:
			leftText = labelNames[1];
			break;

		case 104:
			leftText = labelNames[0];
			break;

		case 105:
			leftText = labelNames[5];
			break;

		case 106:
			leftText = labelNames[4];
			break;

		default:
			leftText = "";
			break;
		}

		if (leftKey >= 0) {
			engine.drawFrame(g, 48, 0, 0, 0, screenHeight - bannerHeight);
			TextUtils.drawString(g, leftText, bannerWidth / 2, screenHeight - bannerHeight / 2, 3,
					idCancel);
		}

		int rightKey = this.getSoftKeyRight();
		switch (rightKey) {
		case 2:
		case 3:
		case 102:
			rightText = labelNames[2];
			break;

		case 5:
			rightText = labelNames[7];
			break;

		case 100:
			rightText = labelNames[6];
			break;

		case 105:
			rightText = labelNames[5];
			break;

		default:
			// an unmatched right key keeps the left label
			rightText = leftText;
			break;
		}

		if (rightKey >= 0) {
			engine.drawFrame(g, 48, 0, 0, screenWidth - bannerWidth, screenHeight - bannerHeight);
			TextUtils.drawString(g, rightText, screenWidth - bannerWidth / 2, screenHeight - bannerHeight / 2,
					3, idCancel);
		}
	}

	/**
	 * Draws two open chevrons 10 px wide, not filled triangles: the top one points up and the
	 * bottom one points down.
	 */
	public void drawTriangles(Graphics g) {
		g.setColor(0xFFFF00);
		g.drawLine(triangleX1 - triangleWidth / 2, triangleY1 + triangleHeight / 2, triangleX1,
				triangleY1 - triangleHeight / 2);
		g.drawLine(triangleX1, triangleY1 - triangleHeight / 2, triangleX1 + triangleWidth / 2,
				triangleY1 + triangleHeight / 2);
		g.drawLine(triangleX2 - triangleWidth / 2, triangleY2 - triangleHeight / 2, triangleX2,
				triangleY2 + triangleHeight / 2);
		g.drawLine(triangleX2, triangleY2 + triangleHeight / 2, triangleX2 + triangleWidth / 2,
				triangleY2 - triangleHeight / 2);
	}

	public void drawArrows(Graphics g) {
		g.setColor(0xFFFF00);
		// arrowFrame rises on every draw and the frame index is half of it, so the arrows animate
		// every second draw; sequences 0 and 1 are the left and right arrows.
		arrowFrame++;
		engine.drawFrame(g, 70, 0, arrowFrame / 2, leftArrowX, leftArrowY);
		engine.drawFrame(g, 70, 1, arrowFrame / 2, rightArrowX, rightArrowY);
	}

	/**
	 * Takes string labelStringId of resource textResourceId+1 and shows it in a half-screen-tall
	 * panel with soft keys -1 and 2 and anchor 20.
	 */
	public void showLabel(int descId, int descStringId, int textResourceId, int labelStringId, int font,
			int messageFont) {
		TextResource msg = (TextResource) engine.getResource(textResourceId + 1);
		messageText = msg.getStrings()[labelStringId];
		showMessageBox(descId, descStringId, messageText, -1, font, messageFont, -1, 2, 20);
	}

	public void showLabelAt(int descId, int descStringId, int textResourceId, int labelStringId, int font,
			int messageFont, int messageAlign) {
		TextResource msg = (TextResource) engine.getResource(textResourceId + 1);
		messageText = msg.getStrings()[labelStringId];
		showMessageBox(descId, descStringId, messageText, -1, font, messageFont, -1, 2, messageAlign);
	}

	/**
	 * Always shows string 0 of the resource, in a panel sized by lineCount.
	 */
	public void showLabelText(int descId, int descStringId, int textResourceId, int lineCount, int font,
			int messageFont, int leftSoftKey, int rightSoftKey, int messageAlign) {
		TextResource msg = (TextResource) engine.getResource(textResourceId + 1);
		messageText = msg.getStrings()[0];
		showMessageBox(descId, descStringId, messageText, lineCount, font, messageFont, leftSoftKey,
				rightSoftKey, messageAlign);
	}

	/**
	 * Panel is two thirds of the screen wide, centred, and pushed down by the description height.
	 */
	public void showMessageBox(int descId, int descStringId, String text, int lineCount, int font,
			int messageFont, int leftSoftKey, int rightSoftKey, int messageAlign) {
		int descHeight = 0;
		descriptionText = "";
		if (descId >= 0) {
			descId++;
			TextResource desc = (TextResource) engine.getResource(descId);
			descriptionText = desc.getStrings()[descStringId];
			descriptionFont = font;
			descHeight = descriptionHeight;
		}

		this.messageAlign = messageAlign;
		messageText = text;
		panelWidth = screenWidth * 2 / 3;
		// A lineCount of zero or less gives a panel half the screen tall. Otherwise the panel is
		// lineCount lines plus one spare line, so 5 lines of a 12-pixel font give 72.
		if (lineCount <= 0) {
			panelHeight = screenHeight / 2;
		} else {
			int lineHeightPx = TextUtils.fontHeight(messageFont);
			panelHeight = lineHeightPx * lineCount + lineHeightPx;
		}

		panelX = (screenWidth - panelWidth) / 2;
		// Example: screen 320, panel 72, descHeight 16 gives 16 + (320-72-16)/2 = 132.
		panelY = descHeight + (screenHeight - panelHeight - descHeight) / 2;
		setupPanel(descriptionText, text, panelX, panelY, panelWidth, panelHeight, messageFont, leftSoftKey,
				rightSoftKey, messageAlign);
	}

	/**
	 * Replaces messagePanel each call, with 15 px side margins and the colours last set by
	 * setListLayout.
	 */
	public void setupPanel(String descriptionText, String labelText, int panelX, int panelY, int panelWidth,
			int panelHeight, int messageFont, int leftSoftKey, int rightSoftKey, int messageAlign) {
		this.panelX = panelX;
		this.panelY = panelY;
		this.panelWidth = panelWidth;
		this.panelHeight = panelHeight;
		descriptionY = panelY / 2;
		this.descriptionText = descriptionText;
		this.messageAlign = messageAlign;
		messagePanel = TextPanel.createText(this.panelX, this.panelY, this.panelWidth, this.panelHeight,
				false);
		messagePanel.setColors(backgroundColor, textColor);
		messagePanel.setLines(labelText, 0, messageFont);
		messagePanel.marginLeft = 15;
		messagePanel.marginRight = 15;
		this.setSoftKeys(leftSoftKey, rightSoftKey);
	}

	public void scrollMessageUp() {
		messagePanel.scroll(-1);
	}

	public void scrollMessageDown() {
		messagePanel.scroll(1);
	}

	/**
	 * Draws the panel, then up and down markers showing whether more text lies above or below,
	 * then the description and banners.
	 */
	public void drawMessage(Graphics g) {
		drawPanelFrame(g, messagePanel);
		messagePanel.paintLines(g, messageAlign);

		arrowFrame++;
		// An up marker (sequence 2) appears 5 px above the panel once it has scrolled past its
		// first line.
		if (messagePanel.scrollIndex > 0)
			engine.drawFrame(g, 70, 2, arrowFrame, (screenWidth - markerWidth) / 2,
					messagePanel.y - markerHeight - 5);

		// The y terms cancel: a down marker (sequence 3) appears 10 px below when the thumb's
		// bottom ends above the panel bottom, meaning text remains below.
		if (messagePanel.thumbOffset + messagePanel.thumbHeight + messagePanel.y < messagePanel.y
				+ messagePanel.height)
			engine.drawFrame(g, 70, 3, arrowFrame, (screenWidth - markerWidth) / 2,
					messagePanel.y + messagePanel.height + 10);

		if (descriptionText.length() > 0) {
			g.setColor(0xFFFFFF);
			TextUtils.drawString(g, descriptionText, screenWidth / 2, descriptionY, 3, descriptionFont);
		}

		drawBanners(g);
	}

	/**
	 * Gradient from (123,110,150) to white over the panel plus 5 px on each side.
	 */
	public void drawPanelFrame(Graphics g, TextPanel panel) {
		DrawUtil.fillGradient(g, 123, 110, 150, 255, 255, 255, panel.x - 5, panel.y - 5, panel.width + 10,
				panel.height + 10, false);
	}

	/**
	 * Draws a border from frame set frameId: frames 0-3 are corners, 4 and 5 repeat along the top
	 * and bottom, 6 and 7 down the left and right. The set needs at least 8 frames; a zero width
	 * in frame 4 or zero height in frame 6 divides by zero.
	 */
	public void drawTiledPanel(Graphics g, TextPanel panel, int frameId) {
		int frameCount = engine.getFrameTotal(frameId);
		// This panel only supplies the enlarged rectangle; nothing is drawn into it.
		TextPanel tiledPanel = TextPanel.createImagePanel(panel.x - 5, panel.y - 5, panel.width + 10,
				panel.height + 10, -1);
		int[] regionX = new int[frameCount];
		int[] regionY = new int[frameCount];
		int[] regionW = new int[frameCount];
		int[] regionH = new int[frameCount];
		for (int i = 0; i < frameCount; i++) {
			regionX[i] = engine.getSequenceValue(frameId, i, 0, 0);
			regionY[i] = engine.getSequenceValue(frameId, i, 0, 1);
			regionW[i] = engine.getSequenceValue(frameId, i, 0, 2);
			regionH[i] = engine.getSequenceValue(frameId, i, 0, 3);
		}

		// Corner span is frame 0's x offset plus its width; edge tiles fill the rest. repeatW
		// rounds up: inner width 90 with 8 px tiles gives (90+7)/8 = 12 tiles, and the loop draws
		// 13.
		int topW = regionW[0] + regionX[0];
		int repeatW = (tiledPanel.width - topW * 2 + regionW[4] - 1) / regionW[4];
		int remainingW = repeatW * regionW[4] % regionW[4];
		int extraX = remainingW % (repeatW + 1);
		int offsetX = remainingW / (repeatW + 1);
		int drawX = tiledPanel.x + topW;
		int drawY = tiledPanel.y;
		// Clipping to the span between the corners hides the part of the last tile that runs past
		// the far corner.
		g.setClip(drawX, 0, tiledPanel.width - topW * 2, screenHeight);
		for (int i = 0; i < repeatW + 1; i++) {
			int x = drawX - offsetX;
			if (extraX > 0) {
				x--;
				extraX--;
			}

			engine.drawFrame(g, frameId, 4, 0, x, drawY);
			engine.drawFrame(g, frameId, 5, 0, x, drawY + tiledPanel.height);
			drawX = x + regionW[4];
		}

		// Same tiling vertically, using frame 0's height and frame 6's tile height.
		int topH = regionH[0] + regionY[0];
		int repeatH = (tiledPanel.height - topH * 2 + regionH[6] - 1) / regionH[6];
		int remainingH = repeatH * regionH[6] % regionH[6];
		int extraY = remainingH % (repeatH + 1);
		int offsetY = remainingH / (repeatH + 1);
		int drawX2 = tiledPanel.x;
		int drawY2 = tiledPanel.y + topH;
		g.setClip(0, drawY2, screenWidth, tiledPanel.height - topH * 2);
		for (int i = 0; i < repeatH + 1; i++) {
			int y = drawY2 - offsetY;
			if (extraY > 0) {
				y--;
				extraY--;
			}

			engine.drawFrame(g, frameId, 6, 0, drawX2, y);
			engine.drawFrame(g, frameId, 7, 0, drawX2 + tiledPanel.width, y);
			drawY2 = y + regionH[6];
		}

		// The clip is reset to the full screen before the corners, so they draw over the tile
		// ends.
		g.setClip(0, 0, screenWidth, screenHeight);
		engine.drawFrame(g, frameId, 0, 0, tiledPanel.x, tiledPanel.y);
		engine.drawFrame(g, frameId, 1, 0, tiledPanel.x + tiledPanel.width, tiledPanel.y);
		engine.drawFrame(g, frameId, 2, 0, tiledPanel.x, tiledPanel.y + tiledPanel.height);
		engine.drawFrame(g, frameId, 3, 0, tiledPanel.x + tiledPanel.width, tiledPanel.y + tiledPanel.height);
	}

	/**
	 * Builds the seven default records: 0 holds eight zero ints, 1-3 hold eight -1 ints each, 4
	 * one zero byte, 5 four bytes, and 6 six ints. The load and save methods below use the same
	 * layouts.
	 */
	private void initSaveRecords() {
		byte[][] records = new byte[7][];
		records[0] = new byte[32];
		for (int i = 0; i < 8; i++)
			TextUtils.writeInt(0, records[0], i * 4);

		records[1] = new byte[32];
		for (int i = 0; i < 8; i++)
			TextUtils.writeInt(-1, records[1], i * 4);

		records[2] = new byte[32];
		for (int i = 0; i < 8; i++)
			TextUtils.writeInt(-1, records[2], i * 4);

		records[3] = new byte[32];
		for (int i = 0; i < 8; i++)
			TextUtils.writeInt(-1, records[3], i * 4);

		records[4] = new byte[1];
		records[4][0] = 0;
		records[5] = new byte[4];
		records[5][0] = 5;
		records[5][1] = 0;
		records[5][2] = 7;
		records[5][3] = 0;
		records[6] = new byte[24];
		for (int i = 0; i < 6; i++) {
			switch (i) {
			case 0:
				TextUtils.writeInt(2, records[6], i * 4);
				break;

			case 1:
				TextUtils.writeInt(0, records[6], i * 4);
				break;

			case 2:
				TextUtils.writeInt(1, records[6], i * 4);
				break;

			case 3:
				TextUtils.writeInt(1, records[6], i * 4);
				break;

			case 4:
				TextUtils.writeInt(0, records[6], i * 4);
				break;

			case 5:
				TextUtils.writeInt(0, records[6], i * 4);
				break;

			default:
				break;
			}
		}

		this.setSavedRecords(records);
	}

	/**
	 * Reads record 0 as eight big-endian-packed ints at 4-byte offsets, using the layout
	 * initSaveRecords gives it.
	 */
	public int[] loadIntRecord() {
		int[] values = new int[8];
		byte[][] buffer = new byte[1][32];
		this.loadRecords(buffer, 0);
		for (int i = 0; i < values.length; i++)
			values[i] = TextUtils.readInt(buffer[0], i * 4);

		return values;
	}

	/**
	 * Writes only the first eight values; a shorter array throws ArrayIndexOutOfBoundsException.
	 */
	public void saveIntRecord(int[] values) {
		byte[][] buffer = new byte[1][32];
		for (int i = 0; i < 8; i++)
			TextUtils.writeInt(values[i], buffer[0], i * 4);

		this.saveRecords(buffer, 0);
	}

	/**
	 * Asks for three 32-byte rows from index 1, matching records 1 to 3 in initSaveRecords, and
	 * unpacks eight ints from each.
	 */
	public int[][] loadIntTable() {
		int[][] values = new int[3][8];
		byte[][] buffer = new byte[3][32];
		this.loadRecords(buffer, 1);
		for (int i = 0; i < values.length; i++) {
			for (int j = 0; j < values[i].length; j++)
				values[i][j] = TextUtils.readInt(buffer[i], j * 4);
		}

		return values;
	}

	public void saveIntTable(int[][] values) {
		byte[][] buffer = new byte[3][32];
		for (int i = 0; i < buffer.length; i++) {
			for (int j = 0; j < 8; j++)
				TextUtils.writeInt(values[i][j], buffer[i], j * 4);
		}

		this.saveRecords(buffer, 1);
	}

	/**
	 * The array is stored in record 5 as given, with no length check against the 4 bytes
	 * loadByteRecord expects.
	 */
	public void saveByteRecord(byte[] data) {
		byte[][] buffer = new byte[1][];
		buffer[0] = data;
		this.saveRecords(buffer, 5);
	}

	public byte[] loadByteRecord() {
		byte[][] buffer = new byte[1][4];
		this.loadRecords(buffer, 5);
		return buffer[0];
	}

	/**
	 * Reads record 6 as six ints at 4-byte offsets, the layout initSaveRecords gives it.
	 */
	public int[] loadStatsRecord() {
		int[] values = new int[6];
		byte[][] buffer = new byte[1][24];
		this.loadRecords(buffer, 6);
		for (int i = 0; i < values.length; i++)
			values[i] = TextUtils.readInt(buffer[0], i * 4);

		return values;
	}

	public void saveStatsRecord(int[] values) {
		byte[][] buffer = new byte[1][24];
		for (int i = 0; i < 6; i++)
			TextUtils.writeInt(values[i], buffer[0], i * 4);

		this.saveRecords(buffer, 6);
	}
}
