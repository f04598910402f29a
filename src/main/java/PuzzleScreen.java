/*
 * Runs the menu, card-board, result and record screens as one state machine keyed by an integer
 * state. handleInput, updateState and paintState each switch on that state to the matching handle,
 * update and paint method, and goState changes the state while running the old screen's exit hook
 * and the new screen's enter hook in a fixed order. On the board screens the player's card lives
 * in cards and the opponent's in selectedCard. Opponents are drawn from the deck, hiddenPool and
 * collected vectors, and setup hands all of these objects to the host so both sides edit the same
 * instances. initResources has to run before the board, options or records screens, because it
 * measures the sprites and builds the card grids, option tables and saved records those screens
 * read.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class PuzzleScreen {
    /**
     * Selects which enter, exit, input and update method runs. goState assigns it together with
     * drawState, so the two match except while a switch is in progress.
     */
    public int state;
    /**
     * Selects the paint method. It is kept apart from state so that goState can set it to -2,
     * which matches no case, while a switch is in progress; a paint during that gap draws nothing
     * rather than a half-built screen.
     */
    private int drawState;
    private BattleScreen host;
    private GameScreen screen;
    private ResourceLoader2 res;
    /**
     * False while the cursor moves the player's card. It becomes true once the first confirm fixes
     * that card, and from then on the cursor record is selectedCard. setPaused and the roulette
     * also write it.
     */
    private boolean secondPick;
    /**
     * Set by the second confirm in mode 2, by updateBoard in mode 1, or by the roulette in mode 0.
     * Once both this and secondPick are true, handleBoardInput returns at once for every key.
     */
    private boolean secondDone;
    // Card records: [0] card id, [1] icon, [2] portrait, [3] row, [4] column
    private int[] cards;
    /**
     * Uses the same five-slot layout as cards, but for the opponent. In continue mode it still
     * holds the previous opponent, which isBlockedAt and the random draw use to leave that id out.
     */
    private int[] selectedCard;
    /**
     * Count of collected ids after which opponents come from hiddenPool instead of the deck. It is
     * also the number of slots that the collection screen lays out and reads from rewardList.
     */
    public static int COLLECTION_SIZE = 5;
    /**
     * Number of frames updateBoard waits after entering before it animates anything. During those
     * frames drawBoard draws only the host's scrolling background.
     */
    private static int BLINK_FRAMES = 2;
    /**
     * Pixels per frame added to shadeW and shadeH until they reach shadeMaxW and shadeMaxH.
     */
    private static int SHADE_SPEED = 100;
    /**
     * Pixels per frame a board portrait moves when sliding onto the screen. REVEAL_HIDE_SPEED_X
     * below is the faster speed used when it slides off.
     */
    private static int REVEAL_SPEED_X = 50;
    private static int REVEAL_HIDE_SPEED_X = 70;
    /**
     * Starting grid gap on entering the board, and also the amount the gap shrinks per frame. With
     * minGapX at most 60, the gap therefore reaches its minimum in a single step.
     */
    private static int GRID_STEP_X = 60;
    private static int GRID_STEP_Y = 60;
    /**
     * Set only by updateBoard, in a frame where every entry animation has finished, and cleared
     * only by enterBoard. Until it is set, handleBoardInput ignores all keys, so no cursor moves
     * before the grid has settled.
     */
    private boolean inputReady;
    /**
     * paused freezes updateBoard and changes what confirm and back do on the board, countdown and
     * roulette screens. pauseEnabled decides whether back on the board pauses or leaves it.
     */
    private boolean paused;
    private boolean pauseEnabled;
    /**
     * Records whether each portrait should be on screen. handleBoardInput clears a flag when its
     * cursor moves, and updateBoard then slides that portrait off. Once it is fully off,
     * updateBoard sets the flag again so the portrait slides back showing the new card.
     */
    private boolean firstVisible;
    private boolean secondVisible;
    /**
     * waitFrames counts the BLINK_FRAMES delay. settleFrames counts frames after a pick before
     * updateBoard moves on to the next screen.
     */
    private int waitFrames;
    private int settleFrames;
    private int shadeMaxW;
    private int shadeW;
    private int shadeH;
    private int shadeMaxH;
    /**
     * Current and target left edges of the two portraits. enterBoard, enterCollection and
     * enterVersus each give the targets a different meaning for their own layout.
     */
    private int firstX;
    private int firstTargetX;
    private int firstY;
    private int secondX;
    private int secondTargetX;
    private int secondY;
    /**
     * Current horizontal and vertical grid gaps, which updateBoard shrinks toward minGapX and
     * minGapY.
     */
    private int gapX;
    private int gapY;
    /**
     * gridX is the left edge of the top grid row and gridY the top of the grid, both computed by
     * layoutCardGrid.
     */
    private int gridX;
    private int gridY;
    private int minGapX;
    private int minGapY;
    private int gameMode;
    /**
     * Id of the last random pick. isRejected refuses it, so a random pick never repeats the
     * previous frame's id. The value -1000 matches no id.
     */
    private int lastRandomId;
    private int frameW;
    private int frameH;
    private int leftSoftKey;
    private int rightSoftKey;
    private String[] cardNames;
    /**
     * Non-secret board ids that are still available as random opponents. Picks remove ids from it,
     * and the roulette moves the player's id back to its end.
     */
    private Vector deck;
    /**
     * Ids the score screen moves here after a round that the host reports with favorLeft set. Each
     * id is held at most once, and the latest winner is at the end.
     */
    private Vector collected;
    /**
     * Set only in mode 1 with a full collection, to the front of hiddenPool. drawBoard draws that
     * id's grid cell as a normal icon even while it is locked.
     */
    private int nextGuaranteedId;
    /**
     * A fresh copy of hiddenIds made at mode select. Once the collection is full, opponents are
     * taken from its front in order.
     */
    private Vector hiddenPool;
    /**
     * Ids read from the even positions of the saved unlock record by loadHiddenIds.
     */
    private Vector hiddenIds;
    /**
     * Steps of the collection title: 1 shows the first label, 2 adds the number, and 3 or more
     * adds the second label.
     */
    private int titleStep;
    private int pauseFrames;
    private int slideSpeed;
    private int rowCount;
    private int perRow;
    /**
     * How far the collection rows have slid apart. The first row moves left by this amount and
     * later rows move right by it.
     */
    private int rowShift;
    private int rowsY;
    /**
     * dropFrames is the length of the drop animation, read from sprite 63 in initResources;
     * dropFrame is the frame reached so far.
     */
    private int dropFrames;
    private int dropFrame;
    private int boxW;
    private int boxX;
    private int boxY;
    private int panelH;
    private int boxH;
    private String rewardText;
    private Vector rewardList;
    /**
     * The two text pieces placed around the opponent's number in the collection title.
     */
    private String[] countLabels;
    private int holdFrames;
    /**
     * Speed of the versus slide. It grows by 40 each frame and is reset to 0 when the hold ends.
     */
    private int slideAccel;
    private int topStripX;
    private int topStripY;
    private int bottomStripX;
    private int bottomStripY;
    private int stripH;
    private int versusH;
    private int versusW;
    private int versusY;
    private int fontH;
    private String title;
    private int openSpeed;
    private int openTop;
    private int openH;
    private int rewardFrame;
    private int rewardImgX;
    private int rewardImgY;
    private int rewardImgW;
    private int rewardImgH;
    private int rewardNameX;
    private int rewardNameY;
    private String[] rewardNames;
    private int optionLabelX;
    private int optionTopY;
    private int optionValueOffset;
    private int optionMargin;
    private int optionY;
    private int optionW;
    private int optionIndex;
    private int smallFontH;
    private int animFrame;
    private int optionCursorX;
    private int optionSpacing;
    private int scoreTopY;
    private int scoreLineGap;
    private int cardAccel;
    private int cardX;
    private int cardY;
    private int bandX;
    private int bandY;
    private int bandAccel;
    private int bandW;
    private int shownRows;
    private int labelX;
    private int valueX;
    /**
     * Score rows shown on the result screen. Index 3 is the running total; indexes 0 to 2 are
     * counts that drain into it at 10, 100 and 10000 points each.
     */
    private int[] scoreValues;
    private String[] stageMessages;
    private String[] scoreLabels;
    private int countdown;
    private int countdownX;
    private int countdownY;
    private boolean continueMode;
    private boolean stopRequested;
    /**
     * Result of the roulette stop, -1 until a row is snapped. Being a primitive, it reaches the
     * host only through a later setup call together with stopRequested.
     */
    private int stopSlot;
    private int rollSpeed;
    private int lineH;
    private int lineGap;
    private int rollTopY;
    private int slotY1;
    private int slotY2;
    private int slotY3;
    private int selectorX;
    private int selectorY;
    private int windowH;
    private int innerX;
    private int innerY;
    private int innerW;
    private int innerH;
    private int reelX;
    private int reelY;
    private int reelW;
    private int reelH;
    private int hitX;
    private int hitY;
    private int hitW;
    private int hitH;
    private int barX;
    private int barY;
    private int barW;
    private int padY;
    private int cycleH;
    /**
     * rollFrame drives the selector arrow animation. rollOffset is the total scroll and is always
     * zero or negative; rollY is the top of the text column, derived from rollOffset.
     */
    private int rollFrame;
    private int rollY;
    private int rollOffset;
    private String[] rollTexts;
    /**
     * Clear time as returned by DrawUtil.splitTime. Its three fields are read in the same order
     * saveRecord compares them.
     */
    private int[] clearTime;
    private int clearImg;
    private static int SCORE_LABEL_INDEX = 0;
    private static int TIME_LABEL_INDEX = 1;
    /**
     * Position in recordIds, not a card id. listTop is the first list row that is shown.
     */
    private int recordIndex;
    private int listGap;
    private int listItemW;
    private int listX;
    private int listY;
    private int visibleRows;
    private int arrowW;
    private int arrowH;
    private int listTop;
    private Vector recordIds;
    private String[] recordLabels;
    private int helpPage;
    private int textX;
    private int textY;
    /**
     * Text panels of the current screen. Each enter method that uses one builds a new one-element
     * array, so nothing carries over between screens.
     */
    private TextPanel[] panels;
    private int frameCounter;
    private int logoX;
    private int logoY;
    private int logoH;
    private int menuFontH;
    private int bandH;
    private int iconW;
    private int iconH;
    private int portraitW;
    private int portraitH;
    private int cursorW;
    private int cursorH;
    private int markW;
    private int markH;
    private int footerH;
    private int cellW;
    private int cellH;
    // Pairs of (card id, unlocked flag)
    private byte[] unlockData;
    /**
     * Best score per card id, loaded from the screen's int record and written back by saveRecord.
     */
    private int[] bestScores;
    /**
     * Chosen choice index for each option. It is loaded from and saved to the screen's stats
     * record, and sent to the host together with optionData.
     */
    private int[] optionValues;
    /**
     * Three parallel 3 by 3 grids indexed [row][column]. A cell's card id, icon sprite and
     * portrait sprite share one index, and -1 marks the cell with no card.
     */
    private short[][] iconIds;
    private short[][] portraitIds;
    private short[][] cardIds;
    private short[][] optionData;
    /**
     * Best times indexed [field][card id]. A negative value in field 0 means no time has been
     * recorded for that card.
     */
    private int[][] bestTimes;
    private String[] optionLabels;
    private String[][] optionChoices;

    /**
     * Starts in state 3 with drawState matching it, but does not run enterMenu. initResources also
     * has to run before most screens can be entered.
     */
    public PuzzleScreen(BattleScreen host, GameScreen screen) {
        this.host = host;
        this.screen = screen;
        this.res = screen.engine;
        this.state = 3;
        this.drawState = 3;
    }

    /**
     * Runs the setup method for the current state. goState calls it after state has already been
     * switched, and states with no case do nothing.
     */
    public void enterState() {
        switch (this.state) {
            case 3:
                enterMenu();
                break;
            case 5:
                enterRecords();
                break;
            case 6:
                enterSound();
                break;
            case 7:
                enterHelpText();
                break;
            case 8:
                enterAbout();
                break;
            case 9:
                enterExit();
                break;
            case 10:
                enterModeSelect();
                break;
            case 11:
                enterBoard();
                break;
            case 12:
                enterBoardB();
                break;
            case 13:
                enterBoardC();
                break;
            case 14:
                enterOptions();
                break;
            case 15:
                enterCollection();
                break;
            case 16:
                enterVersus();
                break;
            case 17:
                enterReward();
                break;
            case 18:
                enterBoardD();
                break;
            case 19:
                enterScore();
                break;
            case 21:
                enterCountdown();
                break;
            case 22:
                enterRoulette();
                break;
            case 23:
                enterGameOver();
                break;
            case 24:
                enterComplete();
                break;
            case 25:
                enterHelpMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Only the score, countdown, roulette and complete states have exit hooks. goState calls this
     * while state still holds the screen being left.
     */
    public void exitState() {
        switch (this.state) {
            case 19:
                exitScore();
                break;
            case 21:
                exitCountdown();
                break;
            case 22:
                exitRoulette();
                break;
            case 24:
                exitComplete();
                break;
            default:
                break;
        }
    }

    /**
     * Hands the frame's key handling to the current state. Each handler reads screen.currentKey
     * itself, so nothing is passed in.
     */
    public void handleInput() {
        switch (this.state) {
            case 3:
                handleMenuInput();
                break;
            case 5:
                handleRecordsInput();
                break;
            case 6:
                handleSoundInput();
                break;
            case 7:
                handleHelpTextInput();
                break;
            case 8:
                handleAboutInput();
                break;
            case 9:
                handleExitInput();
                break;
            case 10:
                handleModeSelectInput();
                break;
            case 11:
                handleBoardInput();
                break;
            case 12:
                handleBoardBInput();
                break;
            case 13:
                handleBoardCInput();
                break;
            case 14:
                handleOptionsInput();
                break;
            case 15:
                handleCollectionInput();
                break;
            case 16:
                handleVersusInput();
                break;
            case 17:
                handleRewardInput();
                break;
            case 18:
                handleBoardDInput();
                break;
            case 19:
                handleScoreInput();
                break;
            case 21:
                handleCountdownInput();
                break;
            case 22:
                handleRouletteInput();
                break;
            case 23:
                handleGameOverInput();
                break;
            case 24:
                handleCompleteInput();
                break;
            case 25:
                handleHelpMenuInput();
                break;
            default:
                break;
        }
    }

    /**
     * Marks the screen for repaint on every frame, whatever the state, before advancing the
     * current state's animation.
     */
    public void updateState() {
        this.screen.needsRepaint = true;
        switch (this.state) {
            case 3:
                updateMenu();
                break;
            case 5:
                updateRecords();
                break;
            case 6:
                updateSound();
                break;
            case 7:
                updateHelpText();
                break;
            case 8:
                updateAbout();
                break;
            case 9:
                updateExit();
                break;
            case 10:
                updateModeSelect();
                break;
            case 11:
                updateBoard();
                break;
            case 12:
                updateBoardB();
                break;
            case 13:
                updateBoardC();
                break;
            case 14:
                updateOptions();
                break;
            case 15:
                updateCollection();
                break;
            case 16:
                updateVersus();
                break;
            case 17:
                updateReward();
                break;
            case 18:
                updateBoardD();
                break;
            case 19:
                updateScore();
                break;
            case 21:
                updateCountdown();
                break;
            case 22:
                updateRoulette();
                break;
            case 23:
                updateGameOver();
                break;
            case 24:
                updateComplete();
                break;
            case 25:
                updateHelpMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Switches on drawState rather than state, so nothing is painted while goState holds drawState
     * at -2.
     */
    public void paintState(Graphics g) {
        switch (this.drawState) {
            case 3:
                paintMenu(g);
                break;
            case 5:
                paintRecords(g);
                break;
            case 6:
                paintSound(g);
                break;
            case 7:
                paintHelpText(g);
                break;
            case 8:
                paintAbout(g);
                break;
            case 9:
                paintExit(g);
                break;
            case 10:
                paintModeSelect(g);
                break;
            case 11:
                paintBoard(g);
                break;
            case 12:
                paintBoardB(g);
                break;
            case 13:
                paintBoardC(g);
                break;
            case 14:
                paintOptions(g);
                break;
            case 15:
                paintCollection(g);
                break;
            case 16:
                paintVersus(g);
                break;
            case 17:
                paintReward(g);
                break;
            case 18:
                paintBoardD(g);
                break;
            case 19:
                paintScore(g);
                break;
            case 21:
                paintCountdown(g);
                break;
            case 22:
                paintRoulette(g);
                break;
            case 23:
                paintGameOver(g);
                break;
            case 24:
                paintComplete(g);
                break;
            case 25:
                paintHelpMenu(g);
                break;
            default:
                break;
        }
    }

    /**
     * Order matters here. drawState goes to -2 first so no paint sees a half-built screen, and
     * exitState runs while state still names the old screen. drawState becomes the new state only
     * after enterState has filled in the fields its paint method reads. For example, goState(11)
     * from the mode list runs no exit hook, then enterBoard, and only then lets paintBoard draw.
     */
    public void goState(int newState) {
        this.drawState = -2;
        exitState();
        System.gc();
        this.state = newState;
        enterState();
        this.drawState = newState;
    }

    /**
     * Resets a run. New cards and selectedCard arrays start on grid cells (0,0) and (0,1),
     * hiddenPool becomes a fresh copy of hiddenIds, collected is emptied, and the deck receives
     * every board id that is neither empty nor listed in unlockData. The new objects go to the
     * host at once, so later edits here and in the host touch the same instances.
     */
    private void enterModeSelect() {
        this.gameMode = -1;
        this.host.resetHitStats();
        this.secondPick = false;
        this.secondDone = false;
        this.cards = new int[5];
        this.selectedCard = new int[5];
        for (int i = 0; i < this.cards.length; i++) {
            this.cards[i] = -1;
            this.selectedCard[i] = -1;
        }
        // The row and column are set first, then the id and sprites from those cells. selectedCard
        // starts in column 1, so the two cursors start on different cards.
        this.cards[3] = 0;
        this.cards[4] = 0;
        this.selectedCard[3] = 0;
        this.selectedCard[4] = 1;
        this.cards[0] = this.cardIds[0][0];
        this.cards[2] = this.portraitIds[0][0];
        this.cards[1] = this.iconIds[0][0];
        this.selectedCard[2] = this.portraitIds[0][1];
        this.selectedCard[1] = this.iconIds[0][1];
        this.selectedCard[0] = this.cardIds[0][1];
        this.deck = new Vector();
        this.hiddenPool = new Vector();
        for (int i = 0; i < this.hiddenIds.size(); i++) {
            int id = ((Integer) this.hiddenIds.elementAt(i)).intValue();
            this.hiddenPool.addElement(new Integer(id));
        }
        this.collected = new Vector();
        // With the grid from initResources, the board holds ids 0 to 7 plus one empty cell. Secret
        // ids stay out of the deck and reach play only through hiddenPool.
        for (int row = 0; row < this.cardIds.length; row++) {
            for (int col = 0; col < this.cardIds[row].length; col++) {
                if (this.cardIds[row][col] >= 0 && !isSecretCard(this.cardIds[row][col])) {
                    this.deck.addElement(new Integer(this.cardIds[row][col]));
                }
            }
        }
        this.host.setup(this.cards, this.selectedCard, this.gameMode, this.deck, this.hiddenPool, this.collected, this.hiddenIds, this.stopRequested, this.stopSlot);
        this.screen.setListLayout(0, 10, 0, 0, this.menuFontH / 2, -1, -1);
        this.screen.setupList(0, 1, 8, -1, 103, 2, true, false, this.screen.idSelect, this.screen.idSelect, this.screen.idSelect);
    }

    /**
     * Rows 0 to 3 set gameMode to the row number and enter board states 11, 12, 13 and 18. Row 4
     * opens options with gameMode left at -1 from enterModeSelect. The host is told the mode
     * before the switch in every case.
     */
    private void handleModeSelectInput() {
        int selected = this.screen.getSelectedIndex();
        int next = 0;
        switch (this.screen.currentKey) {
            case 1:
            case 7:
                switch (selected) {
                    case 0:
                        this.gameMode = 0;
                        next = 11;
                        break;
                    case 1:
                        this.gameMode = 1;
                        next = 12;
                        break;
                    case 2:
                        this.gameMode = 2;
                        next = 13;
                        break;
                    case 3:
                        this.gameMode = 3;
                        next = 18;
                        break;
                    case 4:
                        next = 14;
                        break;
                    default:
                        break;
                }
                this.host.setGameMode(this.gameMode);
                goState(next);
                break;
            // Keys 2 and 20 return to the main menu state 3 from this list.
            case 2:
            case 20:
                goState(3);
                break;
            case 3:
                this.screen.cursorUp();
                break;
            case 4:
                this.screen.cursorDown();
                break;
            default:
                break;
        }
    }

    private void updateModeSelect() {
    }

    private void paintModeSelect(Graphics g) {
        drawBackdrop(g);
        this.screen.drawList(g);
    }

    /**
     * Pushes the latest picks and option tables to the host, then switches the host to phase 2, so
     * the host starts with this screen's choices.
     */
    private void startBattle() {
        syncToHost();
        this.host.changePhase(2);
    }

    /**
     * The vectors and arrays are shared already. gameMode, stopRequested and stopSlot are
     * primitives passed by value, though, so the host sees their current values only through this
     * repeated call.
     */
    private void syncToHost() {
        this.host.setup(this.cards, this.selectedCard, this.gameMode, this.deck, this.hiddenPool, this.collected, this.hiddenIds, this.stopRequested, this.stopSlot);
        this.host.setData(this.optionValues, this.optionData);
    }

    /**
     * Shared by all four board states. The first portrait starts just off the left edge and stops
     * at x 1 near the top. The second starts just off the right edge and stops in the bottom right
     * corner. The grid is laid out with the wide GRID_STEP gaps so that updateBoard can close it.
     */
    private void enterBoard() {
        this.inputReady = false;
        this.firstVisible = true;
        this.secondVisible = false;
        this.paused = false;
        this.waitFrames = 0;
        this.firstX = -this.portraitW;
        this.secondX = this.screen.screenWidth;
        this.gapX = GRID_STEP_X;
        this.gapY = GRID_STEP_Y;
        layoutCardGrid(this.gapX, this.gapY);
        this.lastRandomId = -1000;
        this.shadeW = 0;
        this.shadeH = 0;
        this.firstTargetX = 1;
        this.firstY = 1;
        this.secondTargetX = this.screen.screenWidth - this.portraitW - 1;
        this.secondY = this.screen.screenHeight - this.portraitH - 1;
        this.settleFrames = 0;
        // Outside continue mode, back leaves to the mode list. In continue mode, back pauses the
        // board instead, and a different right soft key is shown.
        if (!this.continueMode) {
            this.pauseEnabled = false;
            this.leftSoftKey = 103;
            this.rightSoftKey = 102;
        } else {
            this.pauseEnabled = true;
            this.leftSoftKey = 103;
            this.rightSoftKey = 5;
        }
        this.screen.setSoftKeys(this.leftSoftKey, this.rightSoftKey);
        this.nextGuaranteedId = -1;
        // In mode 1 with a full collection, the next hidden id is remembered here so that
        // drawBoard draws its cell as a normal icon.
        if (this.gameMode == 1 && this.collected.size() == COLLECTION_SIZE && this.hiddenPool.size() > 0) {
            this.nextGuaranteedId = ((Integer) this.hiddenPool.elementAt(0)).intValue();
        }
        this.screen.playMusicLoop(3);
    }

    /**
     * Moves whichever cursor record is active: cards before the first confirm and selectedCard
     * after it. Every move repeats until isBlockedAt is false, so the cursor skips locked cells
     * and, after the first pick, the player's own cell. The empty cell is checked only by its id
     * of -1, so it can be landed on.
     */
    private void handleBoardInput() {
        if (!this.inputReady) {
            return;
        }
        if (this.secondPick && this.secondDone) {
            return;
        }
        int[] card = this.cards;
        if (this.secondPick) {
            card = this.selectedCard;
        }
        int oldRow = card[3];
        int oldCol = card[4];
        switch (this.screen.currentKey) {
            case 1:
            case 7:
                // Confirm while paused abandons continue mode, restarts the menu music and returns
                // to the mode list.
                if (this.paused) {
                    this.continueMode = false;
                    this.pauseEnabled = false;
                    this.paused = false;
                    this.screen.playMusicLoop(12);
                    goState(10);
                    return;
                }
                if (this.secondPick && this.secondDone) {
                    return;
                }
                // In mode 1 the opponent is drawn at random by updateBoard, so a second confirm
                // does nothing.
                if (this.secondPick && this.gameMode == 1) {
                    return;
                }
                if (this.secondPick) {
                    this.secondDone = true;
                } else {
                    // On the first confirm, fillCardInfo moves the record to the cell of the id
                    // now shown. This matters when the cursor sat on the empty cell showing a
                    // random id. The id is then removed from both pools so it cannot be drawn as
                    // the opponent.
                    this.secondPick = true;
                    this.secondVisible = true;
                    fillCardInfo(this.cards);
                    this.deck.removeElement(new Integer(this.cards[0]));
                    this.hiddenPool.removeElement(new Integer(this.cards[0]));
                }
                // Move the second cursor off the card that was just taken
                if (!this.secondDone && this.cards[0] == this.selectedCard[0]) {
                    int col = this.cards[4];
                    int row = this.cards[3];
                    // Steps left along the player's row, wrapping, until it finds a cell that is
                    // neither blocked nor empty. For example, with 3 cells per row and the player
                    // on row 0 column 1, the cursor lands on column 0. The loop ends only if the
                    // row has such a cell.
                    do {
                        col--;
                        col = (col + this.cardIds[this.cards[3]].length) % this.cardIds[this.cards[3]].length;
                    } while (isBlockedAt(row, col) || this.cardIds[row][col] < 0);
                    this.selectedCard[3] = row;
                    this.selectedCard[4] = col;
                    this.selectedCard[2] = this.portraitIds[row][col];
                    this.selectedCard[0] = this.cardIds[row][col];
                }
                break;
            case 2:
            case 20:
                if (this.paused) {
                    this.paused = false;
                    this.screen.setSoftKeys(this.leftSoftKey, this.rightSoftKey);
                    return;
                }
                // Pausing is offered only when pauseEnabled is set. Otherwise back leaves the
                // board, restarts the menu music and returns to the mode list.
                if (this.pauseEnabled) {
                    this.paused = true;
                    this.screen.setSoftKeys(0, 102);
                    return;
                }
                this.screen.playMusicLoop(12);
                goState(10);
                break;
            case 3:
                // Wraps upward through the rows: from row 0 with 3 rows, the next row is (0 - 1 +
                // 3) % 3 = 2.
                do {
                    card[3] = (card[3] - 1 + this.cardIds.length) % this.cardIds.length;
                } while (isBlockedAt(card[3], card[4]));
                break;
            case 4:
                // Landing on a locked cell first resets the column to the middle, (3 - 1) / 2 = 1
                // for 3-column rows. Only after that does the blocked check decide whether to keep
                // moving.
                do {
                    card[3] = (card[3] + 1) % this.cardIds.length;
                    if (isCardLocked(this.cardIds[card[3]][card[4]])) {
                        card[4] = (this.cardIds[card[3]].length - 1) / 2;
                    }
                } while (isBlockedAt(card[3], card[4]));
                break;
            case 5:
                do {
                    card[4] = (card[4] - 1 + this.cardIds[card[3]].length) % this.cardIds[card[3]].length;
                } while (isBlockedAt(card[3], card[4]));
                break;
            case 6:
                do {
                    card[4] = (card[4] + 1) % this.cardIds[card[3]].length;
                } while (isBlockedAt(card[3], card[4]));
                break;
            default:
                break;
        }
        // A move onto a real card clears the active portrait's visible flag so that updateBoard
        // swaps the portrait. On the empty cell the portrait stays up, and updateBoard keeps
        // changing its id each frame.
        if (this.cardIds[card[3]][card[4]] >= 0 && (card[3] != oldRow || card[4] != oldCol)) {
            if (!this.secondPick) {
                this.firstVisible = false;
            } else {
                this.secondVisible = false;
            }
        }
    }

    /**
     * Runs the board as a chain of stages, each returning early until it is done: the BLINK_FRAMES
     * wait, closing the grid gaps, growing the corner shades, then sliding the first and second
     * portraits in or out. Only a frame in which all of these are finished reaches the mode rules
     * and card refresh at the end. That is also the only place inputReady is set.
     */
    private void updateBoard() {
        if (this.paused) {
            return;
        }
        this.host.scrollStep();
        if (this.waitFrames < BLINK_FRAMES) {
            this.waitFrames++;
            return;
        }
        if (this.gapX > this.minGapX || this.gapY > this.minGapY) {
            this.gapX = Math.max(this.gapX - GRID_STEP_X, this.minGapX);
            this.gapY = Math.max(this.gapY - GRID_STEP_Y, this.minGapY);
            layoutCardGrid(this.gapX, this.gapY);
        }
        if (this.shadeW < this.shadeMaxW || this.shadeH < this.shadeMaxH) {
            // Both axes grow by SHADE_SPEED per frame until both reach their maximum. For
            // example, a 50-pixel-wide portrait gives shadeMaxW 75, reached on the first step.
            this.shadeW = Math.min(this.shadeW + SHADE_SPEED, this.shadeMaxW);
            this.shadeH = Math.min(this.shadeH + SHADE_SPEED, this.shadeMaxH);
            if (this.shadeW < this.shadeMaxW || this.shadeH < this.shadeMaxH) {
                return;
            }
        }
        if (this.firstVisible && this.firstX < this.firstTargetX) {
            this.firstX = Math.min(this.firstX + REVEAL_SPEED_X, this.firstTargetX);
            if (this.firstX != this.firstTargetX) {
                return;
            }
        }
        if (!this.firstVisible && this.firstX > -this.portraitW) {
            this.firstX = Math.max(this.firstX - REVEAL_HIDE_SPEED_X, -this.portraitW);
            if (this.firstX != -this.portraitW) {
                return;
            }
        }
        if (this.secondVisible && this.secondX > this.secondTargetX) {
            this.secondX = Math.max(this.secondX - REVEAL_SPEED_X, this.secondTargetX);
            if (this.secondX != this.secondTargetX) {
                return;
            }
        }
        if (!this.secondVisible && this.secondX < this.screen.screenWidth) {
            this.secondX = Math.min(this.secondX + REVEAL_HIDE_SPEED_X, this.screen.screenWidth);
            if (this.secondX != this.screen.screenWidth) {
                return;
            }
        }
        // After the first pick, each mode ends differently. Mode 0 picks an opponent and opens the
        // collection screen, and mode 3 hands straight to host phase 5. Mode 1 waits for its
        // random opponent to settle and opens the reward screen. Mode 2 waits for the second
        // confirm and then starts the battle.
        if (this.secondPick) {
            if (this.gameMode == 0) {
                // The 5 settle frames give a short pause after the portraits stop, before the
                // screen changes.
                this.settleFrames++;
                if (this.settleFrames >= 5) {
                    // In continue mode the opponent stays the one already held in selectedCard.
                    // fillCardInfo only refreshes its cell and sprites from its id.
                    if (!this.continueMode) {
                        chooseNextCard();
                    } else {
                        fillCardInfo(this.selectedCard);
                    }
                    goState(15);
                }
                return;
            }
            if (this.gameMode == 3) {
                this.settleFrames++;
                if (this.settleFrames >= 5) {
                    syncToHost();
                    this.host.changePhase(5);
                }
                return;
            }
            // In mode 1, secondDone stays false for the first 4 settle frames, and the code below
            // draws a new random opponent on each of them. From frame 5 the pick is frozen, and at
            // frame 10 it leaves both pools and the reward screen opens.
            if (this.gameMode == 1) {
                this.settleFrames++;
                if (this.settleFrames >= 5) {
                    this.secondDone = true;
                }
                if (this.secondDone) {
                    if (this.settleFrames >= 10) {
                        this.hiddenPool.removeElement(new Integer(this.selectedCard[0]));
                        this.deck.removeElement(new Integer(this.selectedCard[0]));
                        goState(17);
                    }
                    return;
                }
            }
            // Mode 2 only starts counting once the player's second confirm has set secondDone.
            if (this.secondDone && this.gameMode == 2) {
                this.settleFrames++;
                if (this.settleFrames >= 5) {
                    fillCardInfo(this.selectedCard);
                    this.host.setSelectedId(pickRandomRewardId());
                    startBattle();
                }
                return;
            }
        }
        int[] card = this.cards;
        int pickedId = 0;
        if (this.secondPick) {
            card = this.selectedCard;
        }
        // A card cell simply shows its own id. The empty cell, on either cursor, and the mode 1
        // opponent show a random id instead, drawn again each frame.
        boolean emptySlot = this.cardIds[card[3]][card[4]] < 0;
        boolean randomSecond = this.secondPick && this.gameMode == 1;
        if (!emptySlot && !randomSecond) {
            card[0] = this.cardIds[card[3]][card[4]];
            fillCardInfo(card);
        } else {
            do {
                if (!this.continueMode) {
                    // Outside continue mode, opponents come at random from the deck until
                    // COLLECTION_SIZE cards are collected, then strictly in order from the front of
                    // hiddenPool. If both are empty, pickedId stays 0.
                    if (this.collected.size() < COLLECTION_SIZE) {
                        pickedId = ((Integer) this.deck.elementAt(this.screen.randomInRange(0, this.deck.size()))).intValue();
                    } else if (this.hiddenPool.size() > 0) {
                        pickedId = ((Integer) this.hiddenPool.elementAt(0)).intValue();
                    }
                } else {
                    // Continue mode draws from the deck and collected together. The inner loop
                    // also refuses the previous opponent, whose id is still in selectedCard.
                    Vector pool = new Vector();
                    for (int i = 0; i < this.deck.size(); i++) {
                        pool.addElement(this.deck.elementAt(i));
                    }
                    for (int i = 0; i < this.collected.size(); i++) {
                        pool.addElement(this.collected.elementAt(i));
                    }
                    do {
                        pickedId = ((Integer) pool.elementAt(this.screen.randomInRange(0, pool.size()))).intValue();
                    } while (this.selectedCard[0] == pickedId || isRejected(pickedId));
                }
            } while (isRejected(pickedId));
            // When the deck has one entry or none, the remembered id is cleared. This lets the
            // next frame pick the same id again instead of rejecting it.
            this.lastRandomId = pickedId;
            if (this.deck.size() <= 1) {
                this.lastRandomId = -1000;
            }
            card[0] = pickedId;
            // On the empty cell only the id and portrait change, so the cursor stays on that cell.
            // In mode 1, fillCardInfo instead moves the opponent's record to the picked card's own
            // cell.
            if (emptySlot) {
                card[2] = portraitOf(pickedId);
            } else if (randomSecond) {
                fillCardInfo(card);
            }
        }
        // Portraits that have finished sliding off are sent back on the next frame, now showing
        // the new id.
        if (this.firstX == -this.portraitW) {
            this.firstVisible = true;
        }
        if (this.secondX == this.screen.screenWidth) {
            this.secondVisible = true;
        }
        this.inputReady = true;
    }

    private void paintBoard(Graphics g) {
        drawBoard(g);
    }

    /**
     * Draws from back to front: the host's scroll, the corner shades, the portraits with their
     * names, the grid, and last the pause overlay and banners.
     */
    private void drawBoard(Graphics g) {
        this.host.drawScroll(g);
        if (this.waitFrames < BLINK_FRAMES) {
            return;
        }
        // Two corner shapes whose size follows shadeW and shadeH, one anchored at the top left and
        // one at the bottom right.
        DrawUtil.drawLineSeries(g, 0, 0, 0, -this.shadeW, this.shadeH, this.shadeW, 0);
        DrawUtil.drawLineSeries(g, 0, this.screen.screenWidth, this.screen.screenHeight - this.shadeH, this.screen.screenWidth - this.shadeW, this.screen.screenHeight, this.shadeW, 0);
        g.setColor(16777215);
        this.res.drawFrame(g, this.cards[2], 0, 0, this.firstX, this.firstY);
        int titleH = TextUtils.fontHeight(this.screen.idNext);
        TextUtils.drawString(g, this.cardNames[this.cards[0]], this.firstX, this.firstY + this.portraitH + titleH / 2, 20, this.screen.idNext);
        // The opponent's portrait and name appear only in modes 1 and 2, where the opponent is
        // chosen on this board.
        if (this.secondPick && this.gameMode != 0 && this.gameMode != 3) {
            this.res.drawFrame(g, this.selectedCard[2], 0, 1, this.secondX, this.secondY);
            TextUtils.drawString(g, this.cardNames[this.selectedCard[0]], this.secondX + this.portraitW, this.secondY - titleH / 2, 40, this.screen.idStart);
        }
        int x = this.gridX;
        int y = this.gridY;
        for (int row = 0; row < this.iconIds.length; row++) {
            for (int col = 0; col < this.iconIds[row].length; col++) {
                // The icon, slot frame, cursor and mark are each centred in the cell by half the
                // size difference. The icon offset rounds that half up.
                int iconX = x + (this.cellW - this.iconW + 1) / 2;
                int iconY = y + (this.cellH - this.iconH + 1) / 2;
                // Locked cells show sprite 83 instead of an icon. The exception is the hidden id
                // that mode 1 is about to use.
                if (isCardLocked(this.cardIds[row][col]) && this.nextGuaranteedId != this.cardIds[row][col]) {
                    DrawUtil.drawFramedBox(g, 83, 0, 0, iconX, iconY, 16777215);
                } else {
                    int slotX = x + (this.cellW - this.frameW) / 2;
                    int slotY = y + (this.cellH - this.frameH) / 2;
                    this.res.drawFrame(g, 66, 0, 0, slotX, slotY);
                    this.res.drawFrame(g, this.iconIds[row][col], 0, 0, iconX, iconY);
                }
                boolean onFirst = row == this.cards[3] && col == this.cards[4];
                boolean onSecond = row == this.selectedCard[3] && col == this.selectedCard[4];
                if (onFirst) {
                    // The first cursor appears only once a shade has reached its full size on
                    // either axis.
                    if (this.shadeW == this.shadeMaxW || this.shadeH == this.shadeMaxH) {
                        int cursorX = x + (this.cellW - this.cursorW) / 2;
                        int cursorY = y + (this.cellH - this.cursorH) / 2;
                        this.res.drawFrame(g, 64, 0, 0, cursorX, cursorY);
                    }
                } else if (this.secondPick && onSecond || this.continueMode && onSecond) {
                    int markX = x + (this.cellW - this.markW) / 2;
                    int markY = y + (this.cellH - this.markH) / 2;
                    // The opponent mark is hidden on locked ids, and in modes 0 and 3 outside
                    // continue mode.
                    if ((this.gameMode != 0 && this.gameMode != 3 || this.continueMode) && !isCardLocked(this.selectedCard[0])) {
                        this.res.drawFrame(g, 64, 1, 0, markX, markY);
                    }
                }
                x += this.gapX + this.cellW;
            }
            // Each row starts one cell further left than the one above
            x = this.gridX - (row + 1) * this.cellW;
            y += this.gapY + this.cellH;
        }
        if (this.paused) {
            this.screen.drawMenuOverlay(g);
        }
        if (this.shadeW == this.shadeMaxW || this.shadeH == this.shadeMaxH) {
            this.screen.drawBanners(g);
        }
    }

    /**
     * Takes the next opponent out of the deck at random, or from the front of hiddenPool once
     * COLLECTION_SIZE cards are collected. With both empty, selectedCard[0] keeps its previous id.
     */
    private void chooseNextCard() {
        if (this.collected.size() < COLLECTION_SIZE) {
            this.selectedCard[0] = ((Integer) this.deck.elementAt(this.screen.randomInRange(0, this.deck.size()))).intValue();
            // Removing the id means the same opponent is not drawn twice from the deck in one run.
            this.deck.removeElement(new Integer(this.selectedCard[0]));
        } else if (this.hiddenPool.size() > 0) {
            this.selectedCard[0] = ((Integer) this.hiddenPool.elementAt(0)).intValue();
            this.hiddenPool.removeElementAt(0);
        }
        fillCardInfo(this.selectedCard);
    }

    /**
     * A cell is blocked when its id is locked, when it holds the player's card after the first
     * pick, or, in continue mode, when it holds the previous opponent.
     */
    private boolean isBlockedAt(int row, int col) {
        return isCardLocked(this.cardIds[row][col])
                || this.secondPick && this.cardIds[row][col] == this.cards[0]
                || this.continueMode && this.cardIds[row][col] == this.selectedCard[0];
    }

    /**
     * Refuses negative ids, which covers the -1 of the empty cell, and the id picked on the
     * previous frame.
     */
    private boolean isRejected(int id) {
        return id < 0 || this.lastRandomId == id;
    }

    /**
     * Walks the (id, flag) pairs and stops at the first pair for the id: a flag of 0 means locked
     * and any other value unlocked. Ids not listed are never locked, so ordinary board cards pass.
     */
    private boolean isCardLocked(int id) {
        for (int i = 0; i < this.unlockData.length; i += 2) {
            if (this.unlockData[i] == id) {
                if (this.unlockData[i + 1] == 0) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Sets the first matching pair's flag to 1 and saves the whole array, but only when the flag
     * was 0, so repeat calls write nothing. An id that is not listed changes nothing.
     */
    private void unlockCard(int id) {
        int i = 0;
        while (i < this.unlockData.length) {
            if (this.unlockData[i] != id) {
                i += 2;
                continue;
            }
            if (this.unlockData[i + 1] == 0) {
                this.unlockData[i + 1] = 1;
                this.screen.saveByteRecord(this.unlockData);
            }
            break;
        }
    }

    /**
     * True for any id listed in unlockData, whether locked or not. Such ids are kept out of the
     * deck and reach play through hiddenPool.
     */
    private boolean isSecretCard(int id) {
        for (int i = 0; i < this.unlockData.length; i += 2) {
            if (this.unlockData[i] == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds rewardList in slot order: collected ids first, then the current opponent unless it is
     * secret, then the rest of the deck. The layout stacks the title, panel and icon rows and
     * centres the stack vertically. The portrait box is centred in the panel, and the opponent's
     * image is centred in the box.
     */
    private void enterCollection() {
        this.titleStep = 0;
        this.pauseFrames = 0;
        this.slideSpeed = 0;
        this.rowShift = 0;
        this.rewardList = new Vector();
        for (int i = 0; i < this.collected.size(); i++) {
            this.rewardList.addElement(this.collected.elementAt(i));
        }
        if (!isSecretCard(this.selectedCard[0])) {
            this.rewardList.addElement(new Integer(this.selectedCard[0]));
        }
        for (int i = 0; i < this.deck.size(); i++) {
            this.rewardList.addElement(this.deck.elementAt(i));
        }
        this.frameCounter = 0;
        this.dropFrame = 0;
        this.perRow = 3;
        // Rounds up. For example, COLLECTION_SIZE 5 with 3 per row gives (5 + 2) / 3 = 2 rows.
        this.rowCount = (COLLECTION_SIZE + this.perRow - 1) / this.perRow;
        this.textX = 10;
        // textY centres a stack made of one font line, 15 pixels of spacing, the panel and the
        // icon rows, with half-cell gaps between rows.
        this.textY = (this.screen.screenHeight - this.panelH - this.menuFontH - 15 - this.cellH * this.rowCount - (this.rowCount - 1) * this.cellH / 2) / 2;
        int panelX = 10;
        int panelY = this.textY + 5 + this.menuFontH;
        int panelW = this.screen.screenWidth - 20;
        int panelHeight = this.panelH;
        this.panels = new TextPanel[1];
        this.panels[0] = TextPanel.createText(panelX, panelY, panelW, panelHeight, false);
        this.panels[0].setLines(this.rewardText, this.menuFontH / 2, this.screen.idStart);
        int imageW = this.res.getSequenceValue(this.selectedCard[2], 0, 0, 2);
        int imageH = this.res.getSequenceValue(this.selectedCard[2], 0, 0, 3);
        this.boxW = this.portraitW + 4;
        this.boxX = panelX + (panelW - this.boxW) / 2;
        this.boxY = panelY + (this.panelH - this.boxH) / 2;
        this.secondTargetX = this.boxX + (this.boxW - imageW) / 2;
        this.secondY = this.boxY + (this.boxH - imageH) / 2;
        this.rowsY = panelY + 10 + this.panelH;
        if (isSecretCard(this.selectedCard[0])) {
            this.screen.playMusicLoop(4);
        } else {
            this.screen.playMusicLoop(3);
        }
        this.screen.setSoftKeys(106, -1);
    }

    private void handleCollectionInput() {
        switch (this.screen.currentKey) {
            case 1:
            case 7:
                goState(16);
                break;
            default:
                break;
        }
    }

    /**
     * Advances through stages by frame count: 3 frames to spell out the title, dropFrames for the
     * icon drop, a 10-frame pause, then an accelerating slide out. The slide speed grows by 30
     * each frame, so a panel starting at x 10 on a 240-wide screen reaches 40, 100, 190 and 310.
     * The frame after that moves to the versus screen.
     */
    private void updateCollection() {
        if (this.titleStep < 3) {
            this.titleStep++;
            return;
        }
        if (this.dropFrame < this.dropFrames) {
            this.dropFrame++;
            return;
        }
        if (this.pauseFrames < 10) {
            this.pauseFrames++;
            return;
        }
        this.slideSpeed += 30;
        if (this.panels[0].x < this.screen.screenWidth) {
            this.textX -= this.slideSpeed;
            this.panels[0].x += this.slideSpeed;
            this.boxX += this.slideSpeed;
            this.secondTargetX += this.slideSpeed;
            this.rowShift += this.slideSpeed;
            return;
        }
        goState(16);
    }

    /**
     * Two gradients mirrored around the centre line fill the background. Until the drop ends, the
     * panel shows its text lines; after that it shows the framed portrait of the opponent.
     */
    private void paintCollection(Graphics g) {
        DrawUtil.fillGradient(g, 104, 0, 0, 240, 112, 0, 0, 0, this.screen.screenWidth / 2, this.screen.screenHeight, true);
        DrawUtil.fillGradient(g, 240, 112, 0, 104, 0, 0, this.screen.screenWidth / 2, 0, this.screen.screenWidth / 2, this.screen.screenHeight, true);
        // The shown number is the 1-based position of the current opponent; for example, with 2
        // ids collected it reads 3.
        int number = this.collected.size() + 1;
        String text = "";
        if (this.titleStep == 1) {
            text = this.countLabels[0];
        } else if (this.titleStep == 2) {
            text = this.countLabels[0] + " " + number;
        } else if (this.titleStep >= 3) {
            text = this.countLabels[0] + " " + number + " " + this.countLabels[1];
        }
        TextUtils.drawString(g, text, this.textX, this.textY, 20, this.screen.idSelect);
        DrawUtil.drawHorizontalSection(g, 65, 0, this.panels[0].x, this.panels[0].y, this.panels[0].width);
        if (this.dropFrame <= this.dropFrames - 1) {
            this.panels[0].paintLines(g, 3);
        } else {
            DrawUtil.drawHorizontalSection(g, 65, 1, this.boxX, this.boxY, this.boxW);
            this.res.drawFrame(g, this.selectedCard[2], 0, 0, this.secondTargetX, this.secondY);
        }
        int remaining = COLLECTION_SIZE;
        int x = 0;
        int y = this.rowsY;
        for (int i = 0; i < COLLECTION_SIZE; i++) {
            // Reads the first COLLECTION_SIZE entries of rewardList, so enterCollection must have built
            // at least that many.
            int id = ((Integer) this.rewardList.elementAt(i)).intValue();
            if (i % this.perRow == 0) {
                if (i != 0) {
                    y += this.cellH / 2 + this.cellH;
                }
                // The last row holds the remainder and each row is centred on its own. With
                // COLLECTION_SIZE 5 and 3 per row, that gives rows of 3 and 2.
                int inRow = remaining >= this.perRow ? this.perRow : remaining;
                remaining -= inRow;
                // rowX centres a row of inRow cells with minGapX between them. For example, a
                // 240-wide screen, 40-pixel cells and 20-pixel gaps give (240 - 120 - 40) / 2 = 40
                // for a row of 3, and (240 - 80 - 20) / 2 = 70 for a row of 2.
                int rowX = (this.screen.screenWidth - this.cellW * inRow - this.minGapX * (inRow - 1)) / 2;
                if (i / this.perRow == 0) {
                    x = rowX - this.rowShift;
                } else {
                    x = rowX + this.rowShift;
                }
            } else {
                x += this.minGapX + this.cellW;
            }
            int slotX = x + (this.cellW - this.frameW) / 2;
            int slotY = y + (this.cellH - this.frameH) / 2;
            int iconX = x + (this.cellW - this.iconW) / 2;
            int iconY = y + (this.cellH - this.iconH) / 2;
            int icon = iconOf(id);
            // Slots before collected.size() are finished and drawn with their icons. The slot at
            // collected.size() is the current opponent, with the drop animation. Later slots are
            // drawn as sprite 63 boxes at the cell origin.
            if (i < this.collected.size()) {
                this.res.drawFrame(g, 66, 0, 0, slotX - 2, slotY - 2);
                this.res.drawFrame(g, icon, 0, 0, iconX - 2, iconY - 2);
            } else if (i == this.collected.size()) {
                if (this.dropFrame < this.dropFrames) {
                    if (this.dropFrame > 0) {
                        this.res.drawFrame(g, 63, 0, this.dropFrame, iconX - 2, iconY - 2);
                    } else {
                        DrawUtil.drawFramedBox(g, 63, 0, this.dropFrame, iconX - 2, iconY - 2, 16777215);
                    }
                } else {
                    this.res.drawFrame(g, 66, 0, 0, slotX - 2, slotY - 2);
                    this.res.drawFrame(g, icon, 0, 0, iconX - 2, iconY - 2);
                }
            } else {
                DrawUtil.drawFramedBox(g, 63, 0, 0, x, y, 16777215);
            }
        }
        this.screen.drawBanners(g);
    }

    /**
     * Looks up card[0] in the grid and copies that cell's row, column, portrait and icon. A later
     * matching cell would overwrite an earlier one, and with no match the record is left
     * unchanged.
     */
    private void fillCardInfo(int[] card) {
        for (int row = 0; row < this.cardIds.length; row++) {
            for (int col = 0; col < this.cardIds[row].length; col++) {
                if (card[0] == this.cardIds[row][col]) {
                    card[3] = row;
                    card[4] = col;
                    card[2] = this.portraitIds[row][col];
                    card[1] = this.iconIds[row][col];
                }
            }
        }
    }

    /**
     * Linear scan of the grid. The empty cell matches only an id of -1.
     */
    private boolean isOnBoard(int id) {
        for (int row = 0; row < this.cardIds.length; row++) {
            for (int col = 0; col < this.cardIds[row].length; col++) {
                if (id == this.cardIds[row][col]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the icon of the cell holding the id, or -1 when no cell holds it. portraitOf below
     * works the same way for portraits.
     */
    private int iconOf(int id) {
        for (int row = 0; row < this.cardIds.length; row++) {
            for (int col = 0; col < this.cardIds[row].length; col++) {
                if (id == this.cardIds[row][col]) {
                    return this.iconIds[row][col];
                }
            }
        }
        return -1;
    }

    private int portraitOf(int id) {
        for (int row = 0; row < this.cardIds.length; row++) {
            for (int col = 0; col < this.cardIds[row].length; col++) {
                if (id == this.cardIds[row][col]) {
                    return this.portraitIds[row][col];
                }
            }
        }
        return -1;
    }

    /**
     * The two strips are stacked around the centre with a gap of three quarters of the middle
     * image's height between them, so the image, centred on the screen, overlaps both. The
     * player's portrait enters from the right and stops at x 0 on the top strip. The opponent
     * enters from the left and stops at the right edge on the bottom strip.
     */
    private void enterVersus() {
        this.frameCounter = 0;
        this.slideAccel = 0;
        this.holdFrames = 0;
        this.firstX = this.screen.screenWidth;
        this.secondX = -this.portraitW;
        this.stripH = this.portraitH;
        this.topStripX = 0;
        this.topStripY = (this.screen.screenHeight - this.stripH * 2 - this.versusH * 3 / 4) / 2;
        this.bottomStripX = 0;
        this.bottomStripY = this.topStripY + this.stripH + this.versusH * 3 / 4;
        int firstH = this.res.getSequenceValue(this.cards[2], 0, 0, 3);
        this.firstTargetX = 0;
        // Puts the portrait's bottom row one pixel below the bottom of its strip, whatever the
        // image height.
        this.firstY = this.topStripY + this.stripH - firstH + 1;
        int secondH = this.res.getSequenceValue(this.selectedCard[2], 0, 0, 3);
        this.secondTargetX = this.screen.screenWidth - this.portraitW;
        this.secondY = this.bottomStripY + this.stripH - secondH + 1;
        this.versusY = this.screen.screenHeight / 2 - this.versusH / 2;
        this.screen.setSoftKeys(106, -1);
    }

    private void handleVersusInput() {
        switch (this.screen.currentKey) {
            case 1:
            case 7:
                if (this.gameMode != 1) {
                    goState(17);
                    break;
                }
                if (this.gameMode == 1) {
                    startBattle();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Slides both portraits in with a speed that grows by 40 per frame. They then hold for 10
     * frames and keep moving in the same directions until they are past the edges. For example, on
     * a 240-wide screen firstX goes 200, 120, 0 in three frames. Mode 1 then starts the battle;
     * the other modes show the reward screen.
     */
    private void updateVersus() {
        if (this.firstX <= this.firstTargetX && this.secondX >= this.secondTargetX) {
            if (this.holdFrames < 10) {
                this.holdFrames++;
                if (this.holdFrames == 10) {
                    this.slideAccel = 0;
                }
                return;
            }
            // The second portrait must travel one extra width past the right edge before the
            // screen ends.
            if (this.firstX <= -this.portraitW && this.secondX >= this.screen.screenWidth + this.portraitW) {
                if (this.gameMode != 1) {
                    goState(17);
                } else if (this.gameMode == 1) {
                    startBattle();
                }
                return;
            }
            this.slideAccel += 40;
            this.firstX = Math.max(this.firstX - this.slideAccel, -this.portraitW);
            this.secondX = Math.min(this.secondX + this.slideAccel, this.screen.screenWidth + this.portraitW);
            return;
        }
        this.slideAccel += 40;
        this.firstX = Math.max(this.firstX - this.slideAccel, this.firstTargetX);
        this.secondX = Math.min(this.secondX + this.slideAccel, this.secondTargetX);
    }

    private void paintVersus(Graphics g) {
        DrawUtil.fillGradient(g, 1, 1, 135, 0, 63, 216, this.topStripX, this.topStripY, this.screen.screenWidth, this.stripH, true);
        DrawUtil.fillGradient(g, 196, 32, 4, 113, 1, 0, this.bottomStripX, this.bottomStripY, this.screen.screenWidth, this.stripH, true);
        this.res.drawFrame(g, this.cards[2], 0, 0, this.firstX, this.firstY);
        this.res.drawFrame(g, this.selectedCard[2], 0, 0, this.secondX, this.secondY);
        this.res.drawFrame(g, 68, 0, 0, this.screen.screenWidth / 2 - this.versusW / 2, this.versusY);
        this.screen.drawBanners(g);
    }

    /**
     * Loads the reward names and title, then sizes the layout around the reward image. stripH is
     * half the height left after the image and five font lines, and the strips start pushed into
     * the centre until updateReward opens them.
     */
    private void enterReward() {
        this.openTop = this.screen.screenHeight / 2;
        this.openSpeed = 0;
        this.openH = 0;
        this.frameCounter = 0;
        this.rewardNames = ((TextResource) this.res.getResource(15)).getStrings();
        this.title = ((TextResource) this.res.getResource(1)).getStrings()[8];
        this.fontH = TextUtils.fontHeight(this.screen.idSelect);
        // The reward id is handed to the host before it is looked up, so the battle uses the same
        // id that this screen shows; its frame is found before the image is measured.
        int rewardId = pickRandomRewardId();
        this.host.setSelectedId(rewardId);
        // Reward id -> frame of sprite 69
        int[][] frameTable = {{35, 0}, {119, 1}, {120, 2}, {118, 3}};
        // An id missing from the table leaves rewardFrame at its previous value.
        for (int i = 0; i < frameTable.length; i++) {
            if (rewardId == frameTable[i][0]) {
                this.rewardFrame = frameTable[i][1];
                break;
            }
        }
        this.rewardImgW = this.res.getSequenceValue(69, this.rewardFrame, 0, 2);
        this.rewardImgH = this.res.getSequenceValue(69, this.rewardFrame, 0, 3);
        // For example, a 320-high screen, a 100-high image and 20-pixel fonts give (320 - 100 -
        // 100) / 2 = 60.
        this.stripH = (this.screen.screenHeight - this.rewardImgH - this.fontH * 5) / 2;
        this.textX = this.screen.screenWidth / 2;
        this.textY = this.stripH + this.fontH;
        this.rewardImgX = this.screen.screenWidth / 2 - this.rewardImgW / 2;
        this.rewardImgY = this.screen.screenHeight / 2 - this.rewardImgH / 2;
        this.rewardNameX = this.screen.screenWidth / 2;
        this.rewardNameY = this.textY + this.fontH * 2 + this.rewardImgH;
        this.topStripX = 0;
        this.topStripY = (this.screen.screenHeight - this.stripH * 2 - this.versusH * 3 / 4) / 2 + this.versusH / 4;
        this.bottomStripX = 0;
        this.bottomStripY = this.topStripY + this.stripH + this.versusH * 3 / 4 - this.versusH / 4;
        this.screen.setSoftKeys(106, -1);
    }

    /**
     * Confirm skips the opening animation and does what the end of updateReward does: modes other
     * than 1 start the battle, and mode 1 goes to the versus screen.
     */
    private void handleRewardInput() {
        switch (this.screen.currentKey) {
            case 1:
            case 7:
                if (this.gameMode != 1) {
                    startBattle();
                    break;
                }
                goState(16);
                break;
            default:
                break;
        }
    }

    /**
     * Opens from the centre. openTop rises by a speed that grows by 10 each frame until it reaches
     * stripH, and openH keeps the opening symmetric. For a 320-high screen and stripH 60, openTop
     * goes 150, 130, 100, 60 while openH goes 20, 60, 120, 200. The strips stay pinned to the
     * opening's edges.
     */
    private void updateReward() {
        if (this.openTop > this.stripH) {
            this.openSpeed += 10;
            this.openTop = Math.max(this.openTop - this.openSpeed, this.stripH);
            this.openH = this.screen.screenHeight - this.openTop * 2;
            this.topStripY = this.openTop - this.stripH;
            this.bottomStripY = this.openTop + this.openH;
            return;
        }
        // Once fully open, the screen holds for 10 more frames and then goes on as confirm does.
        if (++this.frameCounter > 10) {
            if (this.gameMode != 1) {
                startBattle();
                return;
            }
            goState(16);
        }
    }

    /**
     * Clipping to the opening keeps the title, image and name hidden until they are uncovered. The
     * clip is then reset to the full screen for the banners.
     */
    private void paintReward(Graphics g) {
        DrawUtil.fillGradient(g, 1, 1, 135, 0, 63, 216, this.topStripX, this.topStripY, this.screen.screenWidth, this.stripH, true);
        DrawUtil.fillGradient(g, 196, 32, 4, 113, 1, 0, this.bottomStripX, this.bottomStripY, this.screen.screenWidth, this.stripH, true);
        g.setClip(0, this.openTop, this.screen.screenWidth, this.openH);
        TextUtils.drawString(g, this.title, this.textX, this.textY, 17, this.screen.idSelect);
        this.res.drawFrame(g, 69, this.rewardFrame, 0, this.rewardImgX, this.rewardImgY);
        TextUtils.drawString(g, this.rewardNames[this.rewardFrame], this.rewardNameX, this.rewardNameY, 17, this.screen.idSelect);
        g.setClip(0, 0, this.screen.screenWidth, this.screen.screenHeight);
        this.screen.drawBanners(g);
    }

    /**
     * Finds the group holding the relevant card id and returns a random entry from the row of
     * rewardIdTable at the same index. Only the first group has two choices. An id in no group
     * returns -1.
     */
    public int pickRandomRewardId() {
        int[][] rewardIdTable = {{35, 119}, {119}, {120}, {118}};
        int[][] cardGroups = {{3, 1, 2, 6, 0}, {4}, {5}, {7}};
        int cardId;
        // The card used is the opponent, except in mode 3, where it is the player's card.
        if (this.gameMode != 3) {
            cardId = this.selectedCard[0];
        } else {
            cardId = this.cards[0];
        }
        for (int group = 0; group < cardGroups.length; group++) {
            for (int k = 0; k < cardGroups[group].length; k++) {
                if (cardGroups[group][k] == cardId) {
                    int pick = this.screen.randomInRange(0, rewardIdTable[group].length);
                    return rewardIdTable[group][pick];
                }
            }
        }
        return -1;
    }

    /**
     * States 12, 13 and 18 reuse the state 11 board unchanged. The only difference between them is
     * gameMode, which is set before entering.
     */
    private void enterBoardB() {
        enterBoard();
    }

    private void handleBoardBInput() {
        handleBoardInput();
    }

    private void updateBoardB() {
        updateBoard();
    }

    private void paintBoardB(Graphics g) {
        paintBoard(g);
    }

    private void enterBoardC() {
        enterBoard();
    }

    private void handleBoardCInput() {
        handleBoardInput();
    }

    private void updateBoardC() {
        updateBoard();
    }

    private void paintBoardC(Graphics g) {
        paintBoard(g);
    }

    private void enterBoardD() {
        enterBoard();
    }

    private void handleBoardDInput() {
        handleBoardInput();
    }

    private void updateBoardD() {
        updateBoard();
    }

    private void paintBoardD(Graphics g) {
        paintBoard(g);
    }

    /**
     * Centres the title and option rows vertically, with rows two small-font lines apart. The
     * values are drawn optionW to the right of the labels.
     */
    private void enterOptions() {
        this.optionIndex = 0;
        this.fontH = TextUtils.fontHeight(this.screen.idSelect);
        this.title = ((TextResource) this.res.getResource(1)).getStrings()[7];
        this.optionSpacing = this.smallFontH * 2;
        this.textX = this.screen.screenWidth / 2;
        this.textY = (this.screen.screenHeight - this.fontH - this.optionSpacing * (this.optionChoices.length - 1) - this.fontH / 2) / 2;
        this.optionMargin = 10;
        this.optionY = this.textY + this.fontH + this.fontH / 2;
        this.optionW = this.screen.screenWidth - this.optionMargin * 4 - this.screen.getArrowWidth() * 2;
        this.optionValueOffset = this.optionW;
        this.optionCursorX = this.optionMargin;
        this.optionLabelX = this.optionCursorX + this.screen.getArrowWidth() + 10;
        this.optionTopY = this.optionY;
        this.animFrame = 0;
        this.frameCounter = 0;
        this.screen.setSoftKeys(-1, 2);
    }

    /**
     * Back saves the choices, hands them to the host and returns to the mode list. Up and down
     * wrap over the options. Left and right wrap over the current option's choices, so with 3
     * choices, left from 0 gives (0 - 1 + 3) % 3 = 2.
     */
    private void handleOptionsInput() {
        switch (this.screen.currentKey) {
            case 2:
            case 20:
                this.screen.saveStatsRecord(this.optionValues);
                this.host.setData(this.optionValues, this.optionData);
                goState(10);
                break;
            case 3:
                this.optionIndex = (this.optionIndex - 1 + this.optionLabels.length) % this.optionLabels.length;
                break;
            case 4:
                this.optionIndex = (this.optionIndex + 1) % this.optionLabels.length;
                break;
            case 5:
                this.optionValues[this.optionIndex] = (this.optionValues[this.optionIndex] - 1 + this.optionChoices[this.optionIndex].length) % this.optionChoices[this.optionIndex].length;
                break;
            case 6:
                this.optionValues[this.optionIndex] = (this.optionValues[this.optionIndex] + 1) % this.optionChoices[this.optionIndex].length;
                break;
            default:
                break;
        }
    }

    /**
     * animFrame advances every second frame and drives the arrow drawn beside the selected option.
     */
    private void updateOptions() {
        if (++this.frameCounter % 2 == 0) {
            this.animFrame++;
        }
    }

    /**
     * Draws in two passes: labels with the arrow on the selected row, then the values. Both passes
     * start at optionTopY and step by optionSpacing, so each value lines up with its label.
     */
    private void paintOptions(Graphics g) {
        drawBackdrop(g);
        int y = this.optionTopY;
        g.setColor(16777215);
        TextUtils.drawString(g, this.title, this.textX, this.textY, 17, this.screen.idSelect);
        for (int i = 0; i < this.optionLabels.length; i++) {
            int x = this.optionLabelX;
            if (i == this.optionIndex) {
                int arrowY = y + (this.smallFontH - this.screen.getArrowHeight()) / 2;
                this.screen.drawArrowFrame(g, this.optionCursorX, arrowY, this.animFrame, 20);
            }
            TextUtils.drawString(g, this.optionLabels[i], x, y, 20, this.screen.idHelp);
            y += this.optionSpacing;
        }
        // Values are anchored by their right edge at this x, so text of any length ends in the
        // same column.
        int choiceX = this.optionLabelX + this.optionValueOffset;
        int choiceY = this.optionTopY;
        String text = "";
        for (int i = 0; i < this.optionLabels.length; i++) {
            switch (i) {
                case 0:
                    text = "< " + this.optionChoices[0][this.optionValues[0]] + " >";
                    break;
                case 1:
                    text = "< " + this.optionChoices[1][this.optionValues[1]] + " >";
                    break;
                case 2:
                    text = "< " + this.optionChoices[2][this.optionValues[2]] + " >";
                    break;
                case 3:
                    text = "< " + this.optionChoices[3][this.optionValues[3]] + " >";
                    break;
                case 4:
                    text = "< " + this.optionChoices[4][this.optionValues[4]] + " >";
                    break;
                case 5:
                    text = "< " + this.optionChoices[5][this.optionValues[5]] + " >";
                    break;
                default:
                    break;
            }
            TextUtils.drawString(g, text, choiceX, choiceY, 24, this.screen.idHelp);
            choiceY += this.optionSpacing;
        }
        this.screen.drawBanners(g);
    }

    /**
     * Records are loaded only if they are still null. The winner's portrait starts one portrait
     * width past the right edge, and the band starts with zero width at the centre. The panel
     * message is chosen by host.winnerCategory, and four score values are copied from the host.
     */
    private void enterScore() {
        if (this.bestScores == null) {
            this.bestScores = this.screen.loadIntRecord();
        }
        if (this.bestTimes == null) {
            this.bestTimes = this.screen.loadIntTable();
        }
        this.cardAccel = 0;
        this.cardX = this.screen.screenWidth + this.portraitW;
        this.cardY = 20;
        this.shownRows = 0;
        this.frameCounter = 0;
        this.stageMessages = ((TextResource) this.res.getResource(17)).getStrings();
        this.scoreLabels = ((TextResource) this.res.getResource(16)).getStrings();
        this.labelX = 20;
        this.valueX = this.screen.screenWidth - 20;
        int panelX = 10;
        int panelY = this.screen.screenHeight - 10 - this.bandH - this.footerH;
        int panelW = this.screen.screenWidth - panelX * 2;
        int panelHeight = this.bandH;
        this.panels = new TextPanel[1];
        this.panels[0] = TextPanel.createLabel(panelX, panelY, panelW, panelHeight, -1, -1, this.stageMessages[this.host.winnerCategory]);
        this.panels[0].scrollStep = 8;
        this.bandX = this.screen.screenWidth / 2;
        this.bandW = 0;
        this.bandAccel = 0;
        this.bandY = panelY;
        this.scoreLineGap = this.menuFontH;
        // scoreTopY leaves room above the panel for four line gaps and three font heights.
        this.scoreTopY = this.panels[0].y - this.scoreLineGap * 4 - this.menuFontH * 3;
        this.scoreValues = new int[this.scoreLabels.length];
        this.scoreValues[0] = this.host.totalDamage;
        this.scoreValues[1] = this.host.damageDealt;
        this.scoreValues[2] = this.host.perfectCount;
        this.scoreValues[3] = this.host.hitCount;
        this.screen.setSoftKeys(106, -1);
        this.screen.playMusicLoop(5);
    }

    private void exitScore() {
        this.screen.stopMusic();
    }

    /**
     * Confirm first flushes the remaining tally into the total. For example, counts 3, 2 and 1 add
     * 30 + 200 + 10000 at once. It then decides where the run goes next from the round's result.
     */
    private void handleScoreInput() {
        switch (this.screen.currentKey) {
            case 1:
            case 7:
                // Skip the tally animation and add the remaining bonuses at once
                if (this.scoreValues[0] > 0 || this.scoreValues[1] > 0 || this.scoreValues[2] > 0) {
                    this.scoreValues[3] += this.scoreValues[0] * 10;
                    this.scoreValues[0] = 0;
                    this.scoreValues[3] += this.scoreValues[1] * 100;
                    this.scoreValues[1] = 0;
                    this.scoreValues[3] += this.scoreValues[2] * 10000;
                    this.scoreValues[2] = 0;
                }
                // The total is written back to the host before any branch, so saveRecord sees it.
                this.host.hitCount = this.scoreValues[3];
                if (this.host.favorLeft) {
                    // Removing before adding keeps each id only once and moves it to the end.
                    boolean notSecret = !isSecretCard(this.selectedCard[0]);
                    if (notSecret) {
                        this.collected.removeElement(new Integer(this.selectedCard[0]));
                        this.collected.addElement(new Integer(this.selectedCard[0]));
                    }
                    // A win over a secret opponent with the collection full ends the run on the
                    // complete screen.
                    if (this.collected.size() >= COLLECTION_SIZE && !notSecret) {
                        goState(24);
                        break;
                    }
                    // In mode 0, a win picks the next opponent, saves the record and shows the
                    // collection again. In other modes confirm leaves the screen as it is.
                    if (this.gameMode == 0) {
                        chooseNextCard();
                        saveRecord();
                        goState(15);
                    }
                    break;
                }
                // When favorLeft is false, host.flipped in mode 0 leads to the countdown screen.
                if (this.host.flipped && this.gameMode == 0) {
                    goState(21);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs in stages. The portrait slides to the centre with a speed growing by 20, then the band
     * widens from the centre the same way, then one score row is revealed per frame. After that,
     * and only when favorLeft is set, the tally drains into the total. The panel updates on every
     * frame throughout.
     */
    private void updateScore() {
        this.panels[0].update();
        int targetX = (this.screen.screenWidth - this.portraitW) / 2;
        if (this.cardX > targetX) {
            this.cardAccel += 20;
            this.cardX = Math.max(this.cardX - this.cardAccel, targetX);
            return;
        }
        if (this.bandW < this.screen.screenWidth) {
            this.bandAccel += 20;
            this.bandW = Math.min(this.bandW + this.bandAccel, this.screen.screenWidth);
            this.bandX = (this.screen.screenWidth - this.bandW) / 2;
            return;
        }
        if (this.shownRows < this.scoreValues.length) {
            this.shownRows++;
            return;
        }
        if (this.host.favorLeft) {
            if (this.scoreValues[0] > 0) {
                // For example, a count of 120 drains 50, 50, 20 over three frames, adding 500, 500
                // and 200 to the total.
                int step = Math.min(50, this.scoreValues[0]);
                this.scoreValues[0] -= step;
                this.scoreValues[3] += step * 10;
            } else if (this.scoreValues[1] > 0) {
                int step = Math.min(10, this.scoreValues[1]);
                this.scoreValues[1] -= step;
                this.scoreValues[3] += step * 100;
            } else if (this.scoreValues[2] > 0) {
                this.scoreValues[2]--;
                this.scoreValues[3] += 10000;
            }
        }
    }

    /**
     * Rows appear only after the band reaches full width, and only when favorLeft is set. Row i is
     * drawn once shownRows reaches i, so row 0 appears as soon as the band is full.
     */
    private void paintScore(Graphics g) {
        drawBackdrop(g);
        // winnerCategory is used as a card id to find the portrait.
        int portrait = portraitOf(this.host.winnerCategory);
        this.res.drawFrame(g, portrait, 0, 0, this.cardX, this.cardY);
        DrawUtil.drawHorizontalSection(g, 67, 0, this.bandX, this.bandY, this.bandW);
        this.screen.drawBanners(g);
        if (this.bandW != this.screen.screenWidth) {
            return;
        }
        g.setColor(16777215);
        if (this.host.favorLeft) {
            int y = this.scoreTopY;
            for (int i = 0; i < this.scoreLabels.length && i <= this.shownRows; i++) {
                TextUtils.drawString(g, this.scoreLabels[i], this.labelX, y, 20, this.screen.idSelect);
                TextUtils.drawString(g, "" + this.scoreValues[i], this.valueX, y, 24, this.screen.idSelect);
                // With 4 labels, the gap after row 2 is a full font height instead of half, which
                // sets the last row apart.
                if (i != this.scoreLabels.length - 2) {
                    y += this.scoreLineGap + this.menuFontH / 2;
                } else {
                    y += this.scoreLineGap + this.menuFontH;
                }
            }
        }
        g.setColor(16777215);
        this.panels[0].paint(g, 6);
    }

    /**
     * Indexed by host.winnerCategory, which must be a valid card index. Mode 0 keeps the highest
     * score. Mode 1 keeps a time split into three fields, where a negative first field means none
     * is recorded yet.
     */
    private void saveRecord() {
        if (this.gameMode == 0) {
            if (this.host.hitCount > this.bestScores[this.host.winnerCategory]) {
                this.bestScores[this.host.winnerCategory] = this.host.hitCount;
                // The record is written only when the new score is higher.
                this.screen.saveIntRecord(this.bestScores);
            }
        } else if (this.gameMode == 1) {
            int[] time = DrawUtil.splitTime(this.host.totalTime);
            // A time is better by its minutes, then its seconds, then the rest.
            if (this.bestTimes[0][this.host.winnerCategory] < 0 || time[0] < this.bestTimes[0][this.host.winnerCategory]
                    || time[0] == this.bestTimes[0][this.host.winnerCategory] && (time[1] < this.bestTimes[1][this.host.winnerCategory]
                    || time[1] == this.bestTimes[1][this.host.winnerCategory] && time[2] < this.bestTimes[2][this.host.winnerCategory])) {
                this.bestTimes[0][this.host.winnerCategory] = time[0];
                this.bestTimes[1][this.host.winnerCategory] = time[1];
                this.bestTimes[2][this.host.winnerCategory] = time[2];
                this.screen.saveIntTable(this.bestTimes);
            }
        }
    }

    /**
     * The count starts at 10, and frameCounter starts at 1, so the first decrement comes after 7
     * updates. Hit stats are reset, and the number is centred in the space between the title and
     * the panel.
     */
    private void enterCountdown() {
        this.frameCounter = 1;
        this.countdown = 10;
        this.title = ((TextResource) this.res.getResource(1)).getStrings()[10];
        String message = ((TextResource) this.res.getResource(23)).getStrings()[0];
        this.textY = 30;
        int panelX = 10;
        int panelY = this.screen.screenHeight - 30 - this.bandH - this.footerH;
        int panelW = this.screen.screenWidth - panelX * 2;
        int panelHeight = this.bandH;
        this.panels = new TextPanel[1];
        this.panels[0] = TextPanel.createText(panelX, panelY, panelW, panelHeight, false);
        this.panels[0].setLines(message, 0, -1);
        int bigFontH = TextUtils.fontHeight(44);
        // Centres the number between the bottom of the title and the top of the panel.
        this.countdownY = this.textY + bigFontH + (this.panels[0].y - this.textY - bigFontH) / 2;
        this.countdownX = this.screen.screenWidth / 2;
        this.host.resetHitStats();
        this.screen.playMusicLoop(14);
        this.paused = false;
        this.leftSoftKey = 0;
        this.rightSoftKey = 5;
        this.screen.setSoftKeys(this.leftSoftKey, this.rightSoftKey);
    }

    private void exitCountdown() {
    }

    /**
     * Keys are ignored once the count reaches 0. Confirm goes to the roulette, or while paused
     * returns to the main menu. Back toggles the pause and its soft keys.
     */
    private void handleCountdownInput() {
        if (this.countdown <= 0) {
            return;
        }
        switch (this.screen.currentKey) {
            case 1:
            case 7:
                if (!this.paused) {
                    goState(22);
                    break;
                }
                this.paused = false;
                this.screen.playMusicLoop(12);
                goState(3);
                break;
            case 2:
            case 20:
                this.paused = !this.paused;
                if (this.paused) {
                    this.screen.setSoftKeys(0, 2);
                    break;
                }
                this.screen.setSoftKeys(this.leftSoftKey, this.rightSoftKey);
                break;
            default:
                break;
        }
    }

    /**
     * The count drops on every eighth frame. Starting from frameCounter 1, it reaches 0 after 79
     * updates, when the soft keys are cleared, and -1 after 87, which opens the game over screen.
     */
    private void updateCountdown() {
        if (this.paused) {
            return;
        }
        if (++this.frameCounter % 8 == 0) {
            this.countdown--;
        }
        if (this.countdown <= 0) {
            this.screen.setSoftKeys(-1, -1);
        }
        if (this.countdown < 0) {
            goState(23);
        }
    }

    /**
     * Font size 10 is used for the title and number, then reset to 0 so other text is unaffected.
     */
    private void paintCountdown(Graphics g) {
        TextUtils.setFontSize(10);
        TextUtils.drawString(g, this.title, this.screen.screenWidth / 2, this.textY, 17, 44);
        TextUtils.drawString(g, "" + this.countdown, this.countdownX, this.countdownY, 3, 44);
        TextUtils.setFontSize(0);
        DrawUtil.drawHorizontalSection(g, 67, 0, 0, this.panels[0].y, this.screen.screenWidth);
        g.setColor(16777215);
        this.panels[0].paintLines(g, 3);
        if (this.paused) {
            this.screen.drawMenuOverlay(g);
        }
        this.screen.drawBanners(g);
    }

    /**
     * In mode 0, turns continue mode on for the next board and marks the second pick as done.
     */
    private void enterRoulette() {
        if (this.gameMode == 0) {
            this.continueMode = true;
            this.secondDone = true;
        }
        this.frameCounter = 0;
        this.stopRequested = false;
        this.stopSlot = -1;
        this.rollFrame = 0;
        this.rollSpeed = 0;
        this.rollOffset = 0;
        this.rollTexts = ((TextResource) this.res.getResource(18)).getStrings();
        this.title = ((TextResource) this.res.getResource(1)).getStrings()[11];
        this.textY = 20;
        int bigFontH = TextUtils.fontHeight(44);
        this.lineH = TextUtils.fontHeight(this.screen.idHelp);
        // windowH is one and a half text lines. For example, lineH 12 and bandH 30 give windowH
        // 18, padY 6 and lineGap 12, so the three slot rows below rollTopY are 24 pixels apart.
        this.windowH = this.lineH + this.lineH / 2;
        this.padY = (this.bandH - this.windowH) / 2;
        this.lineGap = this.padY + (this.windowH - this.lineH);
        this.reelX = 20;
        this.reelW = this.screen.screenWidth - this.reelX * 2;
        this.reelH = this.bandH * 2 + this.windowH;
        this.reelY = this.textY + bigFontH + (this.screen.screenHeight - this.textY - bigFontH - this.reelH - this.footerH) / 2;
        this.innerX = this.reelX + 10;
        this.innerW = this.screen.screenWidth - this.innerX * 2;
        this.innerH = this.reelH - this.padY * 2;
        this.innerY = this.reelY + this.padY;
        this.barX = 10;
        this.barW = this.screen.screenWidth - this.barX * 2;
        this.barY = this.reelY + this.padY + this.windowH;
        int arrowWidth = this.screen.getArrowWidth();
        int arrowHeight = this.screen.getArrowHeight();
        this.selectorX = this.barX + 5;
        this.selectorY = this.barY + (this.bandH - arrowHeight) / 2;
        this.hitH = this.windowH;
        this.hitY = this.barY + (this.bandH - this.hitH) / 2;
        this.hitX = this.selectorX + 5 + arrowWidth;
        this.hitW = this.screen.screenWidth - this.hitX * 2;
        this.rollTopY = this.innerY + (this.windowH - this.lineH) / 2;
        this.slotY1 = this.rollTopY + this.lineGap + this.lineH;
        this.slotY2 = this.slotY1 + this.lineGap + this.lineH;
        this.slotY3 = this.slotY2 + this.lineGap + this.lineH;
        // cycleH is the height of one pass over rollTexts. With a 24-pixel pitch and 5 texts it is
        // 120.
        this.cycleH = (this.lineH + this.lineGap) * this.rollTexts.length;
        this.rollY = 0;
        this.paused = false;
        this.leftSoftKey = 103;
        this.rightSoftKey = 5;
        this.screen.setSoftKeys(this.leftSoftKey, this.rightSoftKey);
        this.screen.playMusicLoop(13);
    }

    private void exitRoulette() {
    }

    /**
     * Confirm requests a stop, or while paused leaves continue mode and returns to the main menu.
     * Back toggles the pause and its soft keys.
     */
    private void handleRouletteInput() {
        switch (this.screen.currentKey) {
            case 1:
            case 7:
                if (!this.paused) {
                    this.stopRequested = true;
                    break;
                }
                this.continueMode = false;
                this.paused = false;
                this.screen.playMusicLoop(12);
                goState(3);
                break;
            case 2:
            case 20:
                this.paused = !this.paused;
                if (this.paused) {
                    this.screen.setSoftKeys(0, 2);
                    break;
                }
                this.screen.setSoftKeys(this.leftSoftKey, this.rightSoftKey);
                break;
            default:
                break;
        }
    }

    /**
     * The reel scrolls upward, since rollOffset only decreases. Before a stop it speeds up; after
     * a stop request it slows down and snaps to a row. Five frames later, in mode 0, it reopens
     * the board.
     */
    private void updateRoulette() {
        if (this.paused) {
            return;
        }
        this.rollFrame++;
        // Before a stop, the speed rises by 3 each frame up to 10 pixels per frame.
        if (!this.stopRequested) {
            if (this.rollSpeed < 10) {
                this.rollSpeed = Math.min(this.rollSpeed + 3, 10);
            }
            this.rollOffset -= this.rollSpeed;
            // Java's remainder keeps the sign of the negative offset, so rollY stays within cycleH
            // above rollTopY. For cycleH 120 and an offset of -130, rollY is rollTopY - 10.
            this.rollY = this.rollTopY + this.rollOffset % this.cycleH;
        }
        // Once a row has been snapped, the first five frames return here, showing the result
        // before the code below runs.
        if (this.stopSlot >= 0) {
            if (this.stopSlot == 1) {
                this.rollY = this.rollTopY;
            } else if (this.stopSlot == 1) {
                this.rollY = this.slotY3 - this.cycleH;
            } else if (this.stopSlot == 3) {
                this.rollY = this.slotY2 - this.cycleH;
            } else if (this.stopSlot == 0) {
                this.rollY = this.slotY1 - this.cycleH;
            }
            if (this.frameCounter++ < 5) {
                return;
            }
        }
        // After a stop request the reel slows by 1 each frame down to 4. It snaps to the first row
        // found within 4 pixels: the top row is tested against rollY, and the slot rows against
        // the bottom of the column at rollY + cycleH. The row found sets stopSlot.
        if (this.stopRequested && this.stopSlot < 0) {
            if (this.rollSpeed > 4) {
                this.rollSpeed = Math.max(this.rollSpeed - 1, 4);
            }
            this.rollOffset -= this.rollSpeed;
            this.rollY = this.rollTopY + this.rollOffset % this.cycleH;
            int bottom = this.rollY + this.cycleH;
            boolean atTop = false;
            boolean atSlot3 = false;
            boolean atSlot2 = false;
            boolean atSlot1 = false;
            // Snap to a row once the reel is within 4 pixels of it
            if (this.rollY + 4 > this.rollTopY && this.rollY - 4 < this.rollTopY) {
                atTop = true;
            }
            if (!atTop && bottom + 4 > this.slotY3 && bottom - 4 < this.slotY3) {
                atSlot3 = true;
            }
            if (!atSlot3 && bottom + 4 > this.slotY2 && bottom - 4 < this.slotY2) {
                atSlot2 = true;
            }
            if (!atSlot2 && bottom + 4 > this.slotY1 && bottom - 4 < this.slotY1) {
                atSlot1 = true;
            }
            if (atTop) {
                this.rollY = this.rollTopY;
                this.stopSlot = 1;
            } else if (atSlot3) {
                this.rollY = this.slotY3 - this.cycleH;
                this.stopSlot = 2;
            } else if (atSlot2) {
                this.stopSlot = 3;
                this.rollY = this.slotY2 - this.cycleH;
            } else if (atSlot1) {
                this.stopSlot = 0;
                this.rollY = this.slotY1 - this.cycleH;
            }
            return;
        }
        // In mode 0 the board reopens at the first pick. The player's id is moved to the end of
        // whichever pool it belongs to, so it can be drawn again.
        if (this.frameCounter >= 5 && this.gameMode == 0) {
            this.secondPick = false;
            this.secondDone = true;
            if (!isSecretCard(this.cards[0])) {
                this.deck.removeElement(new Integer(this.cards[0]));
                this.deck.addElement(new Integer(this.cards[0]));
            }
            if (isSecretCard(this.cards[0])) {
                this.hiddenPool.removeElement(new Integer(this.cards[0]));
                this.hiddenPool.addElement(new Integer(this.cards[0]));
            }
            goState(11);
        }
    }

    /**
     * The text column is drawn twice in a row so the wrap shows no gap. Each text is drawn through
     * three clips: the top window, the highlighted hit box and the bottom window. The same scroll
     * is therefore visible in all three.
     */
    private void paintRoulette(Graphics g) {
        TextUtils.drawString(g, this.title, this.screen.screenWidth / 2, this.textY, 17, 44);
        DrawUtil.drawHorizontalSection(g, 67, 0, this.reelX, this.reelY, this.reelW);
        DrawUtil.drawHorizontalSection(g, 67, 0, this.reelX, this.reelY + this.reelH - this.bandH, this.reelW);
        g.setColor(16777215);
        g.fillRect(this.innerX, this.innerY, this.innerW, this.innerH);
        DrawUtil.drawHorizontalSection(g, 67, 1, this.barX, this.barY, this.barW);
        if (this.stopRequested) {
            this.screen.drawArrowFrame(g, this.selectorX, this.selectorY, this.rollFrame, 20);
        }
        g.fillRect(this.hitX, this.hitY, this.hitW, this.hitH);
        g.setColor(0);
        int y = this.rollY;
        // Both passes continue from the same y, so the second pass starts exactly cycleH below the
        // first.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < this.rollTexts.length; i++) {
                g.setClip(this.innerX, this.innerY, this.innerW, this.windowH);
                TextUtils.drawString(g, this.rollTexts[i], this.screen.screenWidth / 2, y, 17, this.screen.idHelp);
                g.setClip(this.hitX, this.hitY, this.hitW, this.hitH);
                TextUtils.drawString(g, this.rollTexts[i], this.screen.screenWidth / 2, y, 17, this.screen.idHelp);
                g.setClip(this.innerX, this.innerY + this.bandH + this.windowH, this.innerW, this.windowH);
                TextUtils.drawString(g, this.rollTexts[i], this.screen.screenWidth / 2, y, 17, this.screen.idHelp);
                y += this.lineGap + this.lineH;
            }
        }
        g.setClip(0, 0, this.screen.screenWidth, this.screen.screenHeight);
        if (this.paused) {
            this.screen.drawMenuOverlay(g);
        }
        this.screen.drawBanners(g);
    }

    private void enterGameOver() {
        this.title = ((TextResource) this.res.getResource(1)).getStrings()[13];
        this.frameCounter = 0;
        this.screen.setSoftKeys(-1, 2);
    }

    private void handleGameOverInput() {
        switch (this.screen.currentKey) {
            case 2:
            case 20:
                this.screen.playMusicLoop(12);
                goState(3);
                break;
            default:
                break;
        }
    }

    private void updateGameOver() {
    }

    private void paintGameOver(Graphics g) {
        TextUtils.drawString(g, this.title, this.screen.screenWidth / 2, this.screen.screenHeight / 2, 3, 44);
        this.screen.drawBanners(g);
    }

    /**
     * Mode 1 splits the clear time, unlocks host.loserCategory and reloads hiddenIds and
     * unlockData from the screen's record. The panel sits below and to the right of the portrait's
     * top, which slides in over it. saveRecord runs last, with the host's final values.
     */
    private void enterComplete() {
        this.title = ((TextResource) this.res.getResource(1)).getStrings()[12];
        this.frameCounter = 0;
        this.screen.setSoftKeys(-1, 2);
        this.screen.playMusicLoop(12);
        if (this.gameMode == 1) {
            this.clearTime = DrawUtil.splitTime(this.host.totalTime);
        }
        this.cardAccel = 0;
        this.cardX = this.screen.screenWidth + this.portraitW;
        this.clearImg = portraitOf(this.host.winnerCategory);
        this.panels = new TextPanel[1];
        this.cardY = 20 + this.screen.fontHeight;
        int panelX = 10 + this.portraitW / 3;
        int panelY = this.cardY + this.portraitH * 2 / 3;
        int panelW = this.screen.screenWidth - panelX - 10;
        int panelHeight = this.screen.screenHeight - panelY - this.footerH - 10;
        this.panels[0] = TextPanel.createImagePanel(panelX, panelY, panelW, panelHeight, -1);
        String text = "";
        if (this.gameMode == 0) {
            text = this.recordLabels[SCORE_LABEL_INDEX] + "://" + this.host.hitCount;
        } else if (this.gameMode == 1) {
            text = this.recordLabels[TIME_LABEL_INDEX] + "://" + this.clearTime[0] + "'" + this.clearTime[1] + "\"";
            // unlockCard saves the updated array first, so loadHiddenIds reads back a record that
            // already includes the unlock.
            unlockCard(this.host.loserCategory);
            loadHiddenIds();
        }
        this.panels[0].setLines(text, 0, this.screen.idSelect);
        this.panels[0].setColors(-1, 16711680);
        saveRecord();
    }

    private void exitComplete() {
    }

    private void handleCompleteInput() {
        switch (this.screen.currentKey) {
            case 2:
            case 20:
                this.screen.playMusicLoop(12);
                goState(3);
                break;
            default:
                break;
        }
    }

    /**
     * The host's scroll keeps moving, and the portrait slides in to x 10 with a speed growing by
     * 20 each frame.
     */
    private void updateComplete() {
        this.host.scrollStep();
        int targetX = 10;
        if (this.cardX > targetX) {
            this.cardAccel += 20;
            this.cardX = Math.max(this.cardX - this.cardAccel, targetX);
        }
    }

    private void paintComplete(Graphics g) {
        this.host.drawScroll(g);
        g.setColor(16777215);
        TextUtils.drawString(g, this.title, this.screen.screenWidth / 2, 20, 17, this.screen.idSelect);
        this.screen.drawPanelFrame(g, this.panels[0]);
        this.panels[0].paintLines(g, 3);
        this.screen.drawTiledPanel(g, this.panels[0], 84);
        this.res.drawFrame(g, this.clearImg, 0, 0, this.cardX, this.cardY);
        this.screen.drawBanners(g);
    }

    /**
     * The list starts just below the logo.
     */
    private void enterMenu() {
        int menuY = this.logoY + this.logoH;
        this.screen.setListLayout(0, menuY, 0, 0, this.menuFontH * 3 / 10, -1, -1);
        this.screen.log("menuFontHeight = " + this.menuFontH);
        this.screen.setupList(-1, -1, 1, -1, 103, 5, true, false, this.screen.idSelect, this.screen.idSelect, this.screen.idSelect);
    }

    /**
     * Rows lead to the mode list, records, sound, help menu, about and exit confirmation. Back
     * also opens the exit confirmation.
     */
    private void handleMenuInput() {
        int selected = this.screen.getSelectedIndex();
        int next = 0;
        switch (this.screen.currentKey) {
            case 1:
            case 7:
                switch (selected) {
                    case 0:
                        next = 10;
                        break;
                    case 1:
                        next = 5;
                        break;
                    case 2:
                        next = 6;
                        break;
                    case 3:
                        next = 25;
                        break;
                    case 4:
                        next = 8;
                        break;
                    case 5:
                        next = 9;
                        break;
                    default:
                        break;
                }
                goState(next);
                break;
            case 2:
            case 20:
                goState(9);
                break;
            case 3:
                this.screen.cursorUp();
                break;
            case 4:
                this.screen.cursorDown();
                break;
            default:
                break;
        }
    }

    private void updateMenu() {
    }

    private void paintMenu(Graphics g) {
        drawBackdrop(g);
        this.res.drawFrame(g, 117, 0, 0, this.logoX, this.logoY);
        this.screen.drawList(g);
    }

    /**
     * Sprite 116 is drawn at the screen centre.
     */
    private void drawBackdrop(Graphics g) {
        this.res.drawFrame(g, 116, 0, 0, this.screen.screenWidth / 2, this.screen.screenHeight / 2);
    }

    /**
     * Measures the arrows and icons, builds the record panel to the right of the icon list, and
     * collects the ids that have records to show.
     */
    private void enterRecords() {
        this.recordIndex = 0;
        this.animFrame = 0;
        this.listTop = 0;
        this.arrowW = this.res.getSequenceValue(70, 2, 0, 2);
        this.arrowH = this.res.getSequenceValue(70, 2, 0, 3);
        this.title = ((TextResource) this.res.getResource(1)).getStrings()[2];
        this.iconH = this.res.getSequenceValue(49, 0, 0, 3);
        this.iconW = this.res.getSequenceValue(49, 0, 0, 2);
        this.fontH = TextUtils.fontHeight(this.screen.idSelect);
        this.listItemW = this.iconW;
        this.listX = 10;
        this.listGap = this.iconH / 4;
        this.textX = this.screen.screenWidth / 2;
        this.textY = this.fontH;
        int panelX = this.listX + this.listItemW * 3 / 2;
        int panelY = this.textY + this.fontH + 10;
        int panelW = this.screen.screenWidth - panelX - 10;
        int panelHeight = this.screen.screenHeight - panelY - 10 - this.footerH;
        this.panels = new TextPanel[1];
        this.panels[0] = TextPanel.createText(panelX, panelY, panelW, panelHeight, false);
        String text = buildRecordText(this.recordIndex);
        this.panels[0].setLines(text, this.fontH / 2, this.screen.idSelect);
        // Counts how many icon rows fit between the two arrows. For example, a 200-high panel with
        // 10-pixel arrows, 30-pixel icons and a 7-pixel gap gives (200 - 20 - 7) / 37 = 4.
        this.visibleRows = (panelHeight - this.arrowH * 2 - this.listGap) / (this.iconH + this.listGap);
        this.listY = panelY + (panelHeight - (this.arrowH * 2 + (this.iconH + this.listGap) * this.visibleRows) + this.listGap) / 2;
        this.recordIds = new Vector();
        // Lists, in id order, the ids below bestScores.length that are unlocked and present on the
        // board.
        for (int id = 0; id < this.bestScores.length; id++) {
            if (!isCardLocked(id) && isOnBoard(id)) {
                this.recordIds.addElement(new Integer(id));
            }
        }
        this.screen.setSoftKeys(-1, 2);
        this.panels[0].setColors(-1, 16711680);
    }

    /**
     * Up and down wrap over recordIds. The shown window then follows the selection, and the panel
     * text is rebuilt.
     */
    private void handleRecordsInput() {
        switch (this.screen.currentKey) {
            case 3:
                this.recordIndex = (this.recordIndex - 1 + this.recordIds.size()) % this.recordIds.size();
                break;
            case 4:
                this.recordIndex = (this.recordIndex + 1) % this.recordIds.size();
                break;
            default:
                switch (this.screen.currentKey) {
                    case 2:
                    case 20:
                        goState(3);
                        break;
                    case 3:
                        this.screen.scrollMessageUp();
                        break;
                    case 4:
                        this.screen.scrollMessageDown();
                        break;
                    default:
                        break;
                }
                break;
        }
        // Keeps the selected row inside the window. For example, recordIndex 5 with 4 visible rows
        // gives listTop 2, and moving above listTop makes the selection the top row.
        if (this.recordIndex >= this.listTop + this.visibleRows) {
            this.listTop = this.recordIndex - this.visibleRows + 1;
        } else if (this.recordIndex < this.listTop) {
            this.listTop = this.recordIndex;
        }
        // The panel text is rebuilt on every key event, for the selected record's card id.
        String text = buildRecordText(((Integer) this.recordIds.elementAt(this.recordIndex)).intValue());
        this.panels[0].setLines(text, this.fontH / 2, this.screen.idSelect);
    }

    private void updateRecords() {
        this.animFrame++;
        this.host.scrollStep();
    }

    /**
     * Arrows above and below the list animate at half the frame rate. The list then shows
     * visibleRows icons starting from listTop.
     */
    private void paintRecords(Graphics g) {
        this.host.drawScroll(g);
        g.setColor(16777215);
        TextUtils.drawString(g, this.title, this.textX, this.textY, 17, this.screen.idSelect);
        int arrowX = this.listX + (this.listItemW - this.arrowW) / 2;
        int y = this.listY;
        this.res.drawFrame(g, 70, 2, this.animFrame / 2, arrowX, y);
        int rowY = y + this.arrowH;
        for (int i = this.listTop; i < this.listTop + this.visibleRows && i < this.recordIds.size(); i++) {
            int x = this.listX;
            if (i == this.recordIndex) {
                // The selected row is shifted right by half an icon width minus 7 pixels.
                x += this.listItemW / 2 - 7;
            }
            DrawUtil.drawFramedBox(g, iconOf(((Integer) this.recordIds.elementAt(i)).intValue()), 0, 0, x, rowY, 16777215);
            rowY += this.listGap + this.iconH;
        }
        this.res.drawFrame(g, 70, 3, this.animFrame / 2, arrowX, rowY);
        this.screen.drawPanelFrame(g, this.panels[0]);
        this.panels[0].paintLines(g, 3);
        this.screen.drawTiledPanel(g, this.panels[0], 84);
        this.screen.drawBanners(g);
    }

    /**
     * Builds the score and time text for one card id. A negative minutes field shows @ in place of
     * a time.
     */
    private String buildRecordText(int id) {
        String prefix = this.recordLabels[SCORE_LABEL_INDEX] + ":/" + this.bestScores[id] + "/" + this.recordLabels[TIME_LABEL_INDEX] + ":/";
        String text;
        if (this.bestTimes[0][id] < 0) {
            text = prefix + "@";
        } else {
            text = prefix + this.bestTimes[0][id] + "'" + this.bestTimes[1][id] + "\"";
        }
        return text;
    }

    /**
     * Disables the list row that matches the current sound setting. When sound is off, the cursor
     * also moves down to row 1.
     */
    private void enterSound() {
        this.screen.setListLayout(0, 0, 0, 0, 0, -1, -1);
        this.screen.setupList(0, 4, 2, 1, -1, 2, false, true, this.screen.idSelect, this.screen.idSelect, this.screen.idSelect);
        if (this.screen.isSoundEnabled()) {
            this.screen.setItemEnabled(1, false);
        } else {
            this.screen.setItemEnabled(0, false);
            this.screen.cursorDown();
        }
    }

    /**
     * Left and right toggle the sound and swap which row is disabled, with the cursor following
     * the enabled row. Turning sound on also restarts the menu music.
     */
    private void handleSoundInput() {
        switch (this.screen.currentKey) {
            case 2:
            case 20:
                goState(3);
                break;
            case 5:
            case 6:
                if (this.screen.isSoundEnabled()) {
                    this.screen.setSoundEnabled(false);
                    this.screen.setItemEnabled(0, false);
                    this.screen.setItemEnabled(1, true);
                    this.screen.cursorDown();
                    break;
                }
                this.screen.setSoundEnabled(true);
                this.screen.playMusicLoop(12);
                this.screen.setItemEnabled(0, true);
                this.screen.setItemEnabled(1, false);
                this.screen.cursorUp();
                break;
            default:
                break;
        }
    }

    private void updateSound() {
        this.host.scrollStep();
    }

    private void paintSound(Graphics g) {
        this.host.drawScroll(g);
        this.screen.drawList(g);
    }

    /**
     * The help list always opens with helpPage reset to 0.
     */
    private void enterHelpMenu() {
        this.helpPage = 0;
        this.screen.setListLayout(0, 10, 0, 0, this.menuFontH / 2, -1, -1);
        this.screen.setupList(0, 9, 29, -1, 0, 2, false, false, this.screen.idSelect, this.screen.idSelect, this.screen.idSelect);
    }

    /**
     * The selected row becomes helpPage, which enterHelpText uses to pick the page.
     */
    private void handleHelpMenuInput() {
        switch (this.screen.currentKey) {
            case 1:
            case 7:
                this.helpPage = this.screen.getSelectedIndex();
                goState(7);
                break;
            case 2:
            case 20:
                goState(3);
                break;
            case 3:
                this.screen.cursorUp();
                break;
            case 4:
                this.screen.cursorDown();
                break;
            default:
                break;
        }
    }

    private void updateHelpMenu() {
        this.host.scrollStep();
    }

    private void paintHelpMenu(Graphics g) {
        this.host.drawScroll(g);
        this.screen.drawList(g);
    }

    /**
     * helpPage is passed twice to showLabel, once for each of two of its arguments.
     */
    private void enterHelpText() {
        this.screen.setListLayout(0, 0, 0, 0, 0, -1, 0);
        this.screen.showLabel(29, this.helpPage, 3, this.helpPage, this.screen.idSelect, -1);
    }

    /**
     * When no new key has arrived (-1), the held key is used instead, so holding a direction keeps
     * scrolling.
     */
    private void handleHelpTextInput() {
        int key = this.screen.currentKey;
        if (key == -1) {
            key = this.screen.heldKey;
        }
        switch (key) {
            case 2:
            case 20:
                goState(25);
                break;
            case 3:
                this.screen.scrollMessageUp();
                break;
            case 4:
                this.screen.scrollMessageDown();
                break;
            default:
                break;
        }
    }

    private void updateHelpText() {
        this.host.scrollStep();
    }

    private void paintHelpText(Graphics g) {
        this.host.drawScroll(g);
        this.screen.drawMessage(g);
        this.screen.drawTiledPanel(g, this.screen.messagePanel, 84);
    }

    /**
     * Shows the about text through the screen's message panel, which up and down scroll.
     */
    private void enterAbout() {
        this.screen.setListLayout(0, 0, 0, 0, 0, -1, 0);
        this.screen.showLabelAt(0, 5, 4, 0, this.screen.idSelect, -1, 3);
    }

    private void handleAboutInput() {
        switch (this.screen.currentKey) {
            case 2:
            case 20:
                goState(3);
                break;
            case 3:
                this.screen.scrollMessageUp();
                break;
            case 4:
                this.screen.scrollMessageDown();
                break;
            default:
                break;
        }
    }

    private void updateAbout() {
        this.host.scrollStep();
    }

    private void paintAbout(Graphics g) {
        this.host.drawScroll(g);
        this.screen.drawMessage(g);
        this.screen.drawTiledPanel(g, this.screen.messagePanel, 84);
    }

    /**
     * Shows the exit question through the screen's message panel. Confirm quits and back returns
     * to the menu.
     */
    private void enterExit() {
        this.screen.setListLayout(0, 0, 0, 0, 0, -1, 0);
        this.screen.showLabelText(0, 6, 5, 1, this.screen.idSelect, -1, 0, 2, 3);
    }

    /**
     * Confirm stops the music before quitting.
     */
    private void handleExitInput() {
        switch (this.screen.currentKey) {
            case 1:
            case 7:
                this.screen.stopMusic();
                this.screen.quit();
                break;
            case 2:
            case 20:
                goState(3);
                break;
            default:
                break;
        }
    }

    private void updateExit() {
        this.host.scrollStep();
    }

    private void paintExit(Graphics g) {
        this.host.drawScroll(g);
        this.screen.drawMessage(g);
        this.screen.drawTiledPanel(g, this.screen.messagePanel, 84);
    }

    /**
     * Takes the host's objects by reference, so this screen and the host keep editing the same
     * arrays and vectors. Unlike setup, it carries no stop values.
     */
    public void setBoardData(int[] cards, int[] selectedCard, int gameMode, Vector deck, Vector hiddenPool, Vector collected, Vector hiddenIds) {
        this.cards = cards;
        this.selectedCard = selectedCard;
        this.gameMode = gameMode;
        this.deck = deck;
        this.collected = collected;
        this.hiddenPool = hiddenPool;
        this.hiddenIds = hiddenIds;
    }

    /**
     * Sets secondPick and always allows pausing. The chosen soft keys are stored so that unpausing
     * can restore them, and with secondPick the left soft key is hidden with -1.
     */
    public void setPaused(boolean secondPick) {
        this.secondPick = secondPick;
        this.pauseEnabled = true;
        if (this.secondPick) {
            this.leftSoftKey = -1;
            this.rightSoftKey = 5;
            this.screen.setSoftKeys(-1, 5);
        } else {
            this.leftSoftKey = 103;
            this.rightSoftKey = 5;
        }
        this.screen.setSoftKeys(this.leftSoftKey, this.rightSoftKey);
    }

    /**
     * Reads sprite sizes, treating argument 2 of getSequenceValue as a width and 3 as a height
     * throughout, and builds the board grids. It loads the saved scores, times and options, and
     * pairs each option with its choice strings and the first row of a short table. The grids and
     * tables are handed to the host before the frame interval is set.
     */
    public void initResources() {
        this.screen.setListLayout(0, 0, 0, 0, this.screen.fontHeight / 4, -1, -1);
        this.host.initSpriteMetrics();
        this.footerH = this.res.getSequenceValue(48, 0, 0, 3);
        this.bandH = this.res.getSequenceValue(67, 0, 0, 3);
        this.logoH = this.res.getSequenceValue(117, 0, 0, 3);
        this.iconW = this.res.getSequenceValue(49, 0, 0, 2);
        this.iconH = this.res.getSequenceValue(49, 0, 0, 3);
        this.portraitW = this.res.getSequenceValue(50, 0, 0, 2);
        this.portraitH = this.res.getSequenceValue(50, 0, 0, 3);
        this.cursorW = this.res.getSequenceValue(64, 0, 0, 2);
        this.cursorH = this.res.getSequenceValue(64, 0, 0, 3);
        this.markW = this.res.getSequenceValue(64, 1, 0, 2);
        this.markH = this.res.getSequenceValue(64, 1, 0, 3);
        // A cell is sprite 63 plus 4 pixels in each direction. The icons, slots and cursors are
        // centred inside it.
        this.cellW = this.res.getSequenceValue(63, 0, 0, 2) + 4;
        this.cellH = this.res.getSequenceValue(63, 0, 0, 3) + 4;
        this.frameW = this.res.getSequenceValue(66, 0, 0, 2);
        this.frameH = this.res.getSequenceValue(66, 0, 0, 3);
        this.versusH = this.res.getSequenceValue(68, 0, 0, 3);
        this.versusW = this.res.getSequenceValue(68, 0, 0, 2);
        this.menuFontH = TextUtils.fontHeight(this.screen.idSelect);
        this.smallFontH = TextUtils.fontHeight(this.screen.idHelp);
        this.optionLabels = ((TextResource) this.res.getResource(10)).getStrings();
        this.cardNames = ((TextResource) this.res.getResource(20)).getStrings();
        // In this grid, row 2 column 1 is the empty cell, and it has no portrait either.
        this.cardIds = new short[][]{{2, 1, 0}, {3, 6, 4}, {5, -1, 7}};
        this.iconIds = new short[][]{{49, 53, 51}, {55, 57, 59}, {61, 63, 81}};
        this.portraitIds = new short[][]{{50, 54, 52}, {56, 58, 60}, {62, -1, 82}};
        this.frameCounter = 0;
        this.logoX = this.screen.screenWidth / 2;
        this.logoY = 30;
        // The shades grow to one and a half times the portrait size.
        this.shadeMaxW = this.portraitW * 3 / 2;
        this.shadeMaxH = this.portraitH * 3 / 2;
        // At their minimum, columns are half a cell apart and rows touch.
        this.minGapX = this.cellW / 2;
        this.minGapY = 0;
        layoutCardGrid(this.minGapX, this.minGapY);
        this.bestScores = this.screen.loadIntRecord();
        this.bestTimes = this.screen.loadIntTable();
        this.optionValues = this.screen.loadStatsRecord();
        // Sized by the option labels, but only the first six entries are filled below.
        this.optionChoices = new String[this.optionLabels.length][0];
        this.optionData = new short[this.optionLabels.length][0];
        this.optionChoices[0] = ((TextResource) this.res.getResource(11)).getStrings();
        this.optionData[0] = ((ShortTable) this.res.getResource(3627)).getData()[0];
        this.optionChoices[1] = ((TextResource) this.res.getResource(25)).getStrings();
        this.optionData[1] = ((ShortTable) this.res.getResource(3624)).getData()[0];
        this.optionChoices[2] = ((TextResource) this.res.getResource(12)).getStrings();
        this.optionData[2] = ((ShortTable) this.res.getResource(3625)).getData()[0];
        this.optionChoices[3] = ((TextResource) this.res.getResource(26)).getStrings();
        this.optionData[3] = ((ShortTable) this.res.getResource(3623)).getData()[0];
        this.optionChoices[4] = ((TextResource) this.res.getResource(13)).getStrings();
        this.optionData[4] = ((ShortTable) this.res.getResource(3626)).getData()[0];
        this.optionChoices[5] = ((TextResource) this.res.getResource(24)).getStrings();
        this.optionData[5] = ((ShortTable) this.res.getResource(3628)).getData()[0];
        this.host.setData(this.optionValues, this.optionData);
        this.continueMode = false;
        this.panelH = this.res.getSequenceValue(65, 0, 0, 3);
        this.boxH = this.res.getSequenceValue(65, 1, 0, 3);
        this.dropFrames = this.res.getFrameDuration(63, 0);
        this.countLabels = ((TextResource) this.res.getResource(14)).getStrings();
        this.recordLabels = ((TextResource) this.res.getResource(9)).getStrings();
        loadHiddenIds();
        this.stopRequested = false;
        // The board and menu screens run at this frame interval, while loadAllAssets switches to
        // 1.
        this.screen.setFrameInterval(165);
    }

    /**
     * Replaces unlockData with the screen's current copy. Only the even positions, the ids, are
     * kept, in saved order.
     */
    private void loadHiddenIds() {
        this.hiddenIds = new Vector();
        this.unlockData = this.screen.loadByteRecord();
        for (int i = 0; i < this.unlockData.length; i += 2) {
            this.hiddenIds.addElement(new Integer(this.unlockData[i]));
        }
    }

    /**
     * Centres the grid including its stagger, where each row sits one cell left of the row above.
     * For example, a 240-wide screen with 40-pixel cells, 3 columns and a 20-pixel spacing gives
     * (240 - 160 - 80) / 2 + 80 = 80. Row 0 then spans 80 to 240 and row 2 spans 0 to 160.
     */
    private void layoutCardGrid(int spacingX, int spacingY) {
        this.gridX = (this.screen.screenWidth - (this.cellW * this.cardIds[0].length + (this.cardIds[0].length - 1) * spacingX) - (this.cardIds.length - 1) * this.cellW) / 2
                + (this.cardIds.length - 1) * this.cellW;
        this.gridY = (this.screen.screenHeight - this.cardIds.length * this.cellH - (this.cardIds.length - 1) * spacingY) / 2;
    }

    /**
     * Clears the used marks and marks a set of resource ids, among them the sprites, texts and
     * tables read by these screens. It then resets the screen's progress values, switches to frame
     * interval 1 and reloads.
     */
    public void loadAllAssets() {
        this.screen.stopMusic();
        this.res.clearUsed();
        this.res.markUsed(3);
        this.res.markUsed(20);
        this.res.markUsed(4);
        this.res.markUsed(2);
        this.res.markUsed(1);
        this.res.markUsed(2);
        this.res.markUsed(5);
        this.res.markUsed(6);
        this.res.markUsed(10);
        this.res.markUsed(11);
        this.res.markUsed(12);
        this.res.markUsed(13);
        this.res.markUsed(15);
        this.res.markUsed(24);
        this.res.markUsed(27);
        this.res.markUsed(25);
        this.res.markUsed(26);
        this.res.markUsed(19);
        this.res.markUsed(18);
        this.res.markUsed(16);
        this.res.markUsed(17);
        this.res.markUsed(14);
        this.res.markUsed(9);
        this.res.markUsed(23);
        this.res.markUsed(30);
        this.res.markUsed(33);
        this.res.markUsed(117);
        this.res.markUsed(116);
        this.res.markUsed(79);
        this.res.markUsed(48);
        this.res.markUsed(49);
        this.res.markUsed(50);
        this.res.markUsed(51);
        this.res.markUsed(52);
        this.res.markUsed(55);
        this.res.markUsed(56);
        this.res.markUsed(61);
        this.res.markUsed(62);
        this.res.markUsed(53);
        this.res.markUsed(54);
        this.res.markUsed(57);
        this.res.markUsed(58);
        this.res.markUsed(59);
        this.res.markUsed(60);
        this.res.markUsed(81);
        this.res.markUsed(82);
        this.res.markUsed(63);
        this.res.markUsed(64);
        this.res.markUsed(68);
        this.res.markUsed(69);
        this.res.markUsed(70);
        this.res.markUsed(65);
        this.res.markUsed(67);
        this.res.markUsed(83);
        this.res.markUsed(66);
        this.res.markUsed(84);
        this.res.markUsed(44);
        this.res.markUsed(this.screen.idCancel);
        this.res.markUsed(this.screen.idSelect);
        this.res.markUsed(this.screen.idHelp);
        this.res.markUsed(this.screen.idNext);
        this.res.markUsed(this.screen.idStart);
        this.res.markUsed(3623);
        this.res.markUsed(3624);
        this.res.markUsed(3625);
        this.res.markUsed(3626);
        this.res.markUsed(3627);
        this.res.markUsed(3628);
        this.screen.sliderPos = 0;
        this.screen.percent = 0;
        this.screen.setFrameInterval(1);
        this.res.reloadDefault();
    }
}
