import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files: the logo and main resource sets, the PNGs opened by name and
 * silent music. All art is plain single-colour placeholder rectangles; byte layouts follow the
 * game's own loaders (ResourceLoader2 and the readers it calls).
 *
 * Run from the repository root:
 *   javac -d target/datagen tools/*.java && java -cp target/datagen DataGen src/main/resources
 */
public class DataGen {

    // ---------------------------------------------------------------- texts, logo set
    static final String[] DEMO_PAGES = {                                     // logo 0
        "Demo version./You can play for a few minutes.",
        "Thanks for trying the demo./Press the left key to get the full game.",
        "The demo time is over./Press the left key to get the full game."};
    static final String[] DEMO_EXIT = {"Leave the demo?"};                   // logo 1
    static final String[] LOGO_STRINGS = {"Loading...", "Exit?"};            // logo 2

    // ---------------------------------------------------------------- texts, main set
    static final String[] TITLES = {                                         // 1
        "Press fire to start", "Game mode", "Records", "Main menu", "Sound", "About", "Exit",
        "Options", "Stage", "Help", "Continue?", "Bonus roulette", "All clear!", "Game over"};
    static final String[] MAIN_MENU = {"Start", "Records", "Sound", "Help", "About", "Exit"};  // 2
    static final String[] SOUND_LIST = {"Sound on", "Sound off"};            // 3 and 22
    static final String[] HELP_TOPICS = {"Controls", "Game modes", "Power gauge", "Options"};  // 30 and 32
    // Lines are split with '/' (TextUtils.wrapText) and kept short enough for the help panel.
    static final String[] HELP_PAGES = {                                     // 4, one per topic
        "Keypad controls:/4: back, 6: forward/8: crouch/3 or 5: light punch/1: heavy punch/"
            + "9: light kick/7: heavy kick/5 then 3, 7 or 1:/special moves/5 5 5 9: super move/"
            + "Simple controls:/5: punch, 5 then/2, 4 or 6: specials/See Move list.",
        "Arcade:/beat rival after rival/and score points./Time attack:/beat every rival fast;/"
            + "your life carries over./Practice:/the rival never falls./Move list:/"
            + "watch every move/of a fighter.",
        "Fighting fills the/power gauge./Each full gauge gives/one power stock,/up to three./"
            + "A super move uses/one stock./In Options the gauge/can be switched off/"
            + "or kept full.",
        "CPU speed:/how soon the rival/attacks./Time limit:/seconds per round./Power gauge:/"
            + "off, normal or full./Rounds:/wins for a match./Controls:/keypad or simple./"
            + "Extra keys:/star, hash and 0/act as well."};
    static final String[] ABOUT = {                                          // 5
        "Fighting game/for MIDP 2.0 phones./Version 1.0/Placeholder art/and silent music."};
    static final String[] EXIT_QUESTION = {"Quit the game?"};                // 6
    static final String[] PAUSE_MENU = {"Resume", "Sound", "Help", "Quit fight"};  // 7
    static final String[] PAUSE_QUIT = {"Quit this fight?"};                 // 8
    static final String[] MODES = {"Arcade", "Time attack", "Practice", "Move list", "Options"};  // 9
    static final String[] OPTION_LABELS = {                                  // 10, option rows 0..5
        "CPU speed", "Time limit", "Power gauge", "Rounds", "Controls", "Extra keys"};
    static final String[] COUNT_LABELS = {"Opponent", "approaches"};         // 14
    static final String[] STAGE_NAMES = {"Stage A", "Stage B", "Stage C", "Stage D"};  // 15
    static final String[] SCORE_LABELS = {"Life bonus", "Time bonus", "Perfect bonus", "Total"};  // 16
    static final String[] ROULETTE = {                                       // 18, by slot 0..3
        "Rival at 1/3 life", "Full power for you", "No power for rival", "Slower rival"};
    static final String[] SOFT_KEYS = {                                      // 19
        "Play", "Select", "Back", "OK", "Next", "Exit", "Pause", "Menu"};
    static final String[] FIGHTERS = {                                       // 20, card ids 0..7
        "Red", "Blue", "Green", "Gold", "Violet", "Orange", "Cyan", "Grey"};
    static final String[] MOVE_LIST = {"Move list", "Keys:", "Controls: ", "Moves"};  // 21
    static final String[] CONTINUE_HINT = {"Press OK to fight on"};          // 23
    static final String[] HITS = {"Hits"};                                   // 27
    static final String[] MOVE_LIST_QUIT = {"Pick another fighter?"};        // 28
    static final String[] PRACTICE_QUIT = {"End practice and pick again?"};  // 29
    static final String[] SIDES = {"1P", "CPU"};                             // 31
    static final String[] PAUSED = {"Quit to the main menu?"};               // 33

    // ---------------------------------------------------------------- option rows
    // Each row: text id of its choices, table id, the values BattleScreen.setData reads.
    static final int[][] OPTIONS = {
        {11, 3627, 30, 20, 10, 0},  // row 0 CPU speed: ticks the CPU waits before closing in
        {25, 3624, 60, 99, 0},      // row 1 time limit in seconds, 0 = none
        {12, 3625, 0, 1, 2},        // row 2 power gauge: 0 off, 1 normal, 2 always full
        {26, 3623, 1, 2, 3},        // row 3 rounds: wins needed
        {13, 3626, 0, 1},           // row 4 controls: k0/kc0 or k1/kc1 key files
        {24, 3628, 0, 1}};          // row 5 extra keys: 1 lets keys *, # and 0 act
    static final String[][] OPTION_CHOICES = {
        {"Very slow", "Slow", "Normal", "Fast"},
        {"60 s", "99 s", "None"},
        {"Off", "Normal", "Always full"},
        {"1 win", "2 wins", "3 wins"},
        {"Keypad", "Simple"},
        {"Off", "On"}};

    // ---------------------------------------------------------------- colours and sizes
    static final int[] CARD_COLOURS = {                                      // card ids 0..7
        0xC03030, 0x3050C0, 0x30A040, 0xC0A020, 0x8040B0, 0xE07020, 0x30B0B0, 0x808080};
    // font id, base glyph width, line height, colour
    static final int[][] FONTS = {
        {36, 7, 10, 0x80C0FF},  // player-1 name, board title
        {37, 6, 10, 0xFFFFFF},  // soft-key banners
        {38, 6, 9, 0xC0C0C0},   // move list small text
        {39, 7, 12, 0xFFFFFF},  // lists, messages, counters
        {40, 7, 10, 0xFF8080},  // player-2 name
        {41, 7, 12, 0xFFFF40},  // fight timer
        {42, 6, 10, 0x80FF80},  // small text: option rows, roulette, combo label
        {43, 9, 16, 0xFFA020},  // round number
        {44, 10, 20, 0xFFFF00}, // big titles: continue, roulette, game over
        {45, 8, 12, 0xFFFFFF}}; // move list title
    static final int ICON = 28, PORTRAIT_W = 64, PORTRAIT_H = 80;
    // title attract sequence 115: ticks per segment
    static final int[] TITLE_TICKS = {10, 8, 10, 8, 10, 8, 10, 8, 10, 8, 10, 15};
    static final int[] TITLE_COLOURS = {0x802020, 0x208020, 0x202080, 0x808020, 0x802080,
        0x208080, 0xA05020, 0x5020A0, 0x20A050, 0xA02050, 0x404040, 0xC08000};

    // fighter sprite groups per character id (BattleScreen.loadFrameSet)
    static final int[][] FIGHTER_GROUPS = {{99, 100, 101, 102}, {103, 104, 105, 106}, {89, 90},
        {107, 108, 109, 110}, {85, 86, 87, 88}, {91, 92, 93, 94}, {95, 96, 97, 98},
        {111, 112, 113, 114}};
    // board cells (PuzzleScreen.initResources): card id, icon group, portrait group
    static final int[][] CARDS = {{2, 49, 50}, {1, 53, 54}, {0, 51, 52}, {3, 55, 56},
        {6, 57, 58}, {4, 59, 60}, {5, 61, 62}, {7, 81, 82}};

    static final int FIRST_IMAGE = 3629, LAST_IMAGE = 3999;

    static TreeMap<Integer, byte[]> main = new TreeMap<Integer, byte[]>();
    static Map<String, Integer> imageIds = new HashMap<String, Integer>();
    static int nextImage = FIRST_IMAGE;

    public static void main(String[] args) throws IOException {
        File out = new File(args.length > 0 ? args[0] : "src/main/resources");
        out.mkdirs();

        writeFile(out, "cmcc.png", png(120, 60, 0xD02020));   // startup image
        writeFile(out, "3.png", png(160, 60, 0x2050A0));      // sound prompt
        writeFile(out, "4.png", png(30, 16, 0x20A020));       // left soft key: sound on
        writeFile(out, "5.png", png(30, 16, 0xA02020));       // right soft key: sound off
        for (int i = 0; i < 3; i++)                            // loading arrow frames
            writeFile(out, "arrow" + i + ".png", png(14, 14, 0x808000 + 0x404000 * i / 2));
        for (int i = 0; i < 5; i++)                            // loading cells, empty to full
            writeFile(out, "00" + i + ".png", png(10, 14, 0x003000 + 0x003000 * i + 0x000010 * i));
        for (int i = 1; i <= 14; i++)
            writeFile(out, i + ".mid", midi());

        writeSet(out, "logo_d", "logo_r", logoSet());
        buildMain();
        FightData.addMain(main);
        FightData.writeFiles(out);
        writeSet(out, "d", "r", main);
    }

    // ================================================================ logo set
    static TreeMap<Integer, byte[]> logoSet() {
        TreeMap<Integer, byte[]> set = new TreeMap<Integer, byte[]>();
        set.put(0, text(DEMO_PAGES));
        set.put(1, text(DEMO_EXIT));
        set.put(2, text(LOGO_STRINGS));
        // 3: two logo animations, drawn at the screen centre, frame = phase
        int[][] anim0 = new int[4][], anim1 = new int[4][];
        for (int f = 0; f < 4; f++) {
            anim0[f] = new int[] {5 + f, -(60 + 10 * f) / 2, -20};
            anim1[f] = new int[] {9, -70, -20 + 4 * (f % 2)};
        }
        set.put(3, group(new int[][][] {anim0, anim1}, null));
        // 4: soft-key icons, anchored bottom-left (0, 1) and bottom-right (2)
        set.put(4, group(new int[][][] {{{10, 0, -16}}, {{11, 0, -16}}, {{12, -30, -16}}}, null));
        for (int f = 0; f < 4; f++)
            set.put(5 + f, image(60 + 10 * f, 40, 0x2040C0));
        set.put(9, image(140, 40, 0xC04020));
        set.put(10, image(30, 16, 0x20A020));   // OK
        set.put(11, image(30, 16, 0x2080C0));   // buy
        set.put(12, image(30, 16, 0xA02020));   // switch text / exit
        return set;
    }

    // ================================================================ main set
    static void buildMain() {
        // texts
        put(1, text(TITLES));
        put(2, text(MAIN_MENU));
        put(3, text(SOUND_LIST));
        put(4, text(HELP_PAGES));
        put(5, text(ABOUT));
        put(6, text(EXIT_QUESTION));
        put(7, text(PAUSE_MENU));
        put(8, text(PAUSE_QUIT));
        put(9, text(MODES));
        put(10, text(OPTION_LABELS));
        put(14, text(COUNT_LABELS));
        put(15, text(STAGE_NAMES));
        put(16, text(SCORE_LABELS));
        String[] wins = new String[FIGHTERS.length];
        for (int i = 0; i < wins.length; i++)
            wins[i] = FIGHTERS[i] + " wins the match!";
        put(17, text(wins));
        put(18, text(ROULETTE));
        put(19, text(SOFT_KEYS));
        put(20, text(FIGHTERS));
        put(21, text(MOVE_LIST));
        put(22, text(SOUND_LIST));
        put(23, text(CONTINUE_HINT));
        put(27, text(HITS));
        put(28, text(MOVE_LIST_QUIT));
        put(29, text(PRACTICE_QUIT));
        put(30, text(HELP_TOPICS));
        put(31, text(SIDES));
        put(32, text(HELP_TOPICS));
        put(33, text(PAUSED));
        // option choices and their value tables
        for (int row = 0; row < OPTIONS.length; row++) {
            put(OPTIONS[row][0], text(OPTION_CHOICES[row]));
            put(OPTIONS[row][1], table(Arrays.copyOfRange(OPTIONS[row], 2, OPTIONS[row].length)));
        }

        // 0: fighter key -> (group, sequence); FightData replaces this with the real table
        int[] fighters = new int[8 * 2 * 126];
        for (int i = 0; i < fighters.length; i++)
            fighters[i] = FIGHTER_GROUPS[i / (2 * 126)][0] << 16;
        put(0, tileLayer(new int[][] {{8, 2, 126}, {2, 1}}, new int[][] {fighters, {80 << 16, 80 << 16}}));

        for (int[] f : FONTS)
            put(f[0], font(f[1], f[2], f[3]));

        // fight banners, centred on their draw point unless noted
        put(46, group(new int[][][] {frames(4, 120, 30, 0x8080FF, true)}, null));   // draw
        put(47, group(new int[][][] {frames(3, 90, 14, 0xFFFFFF, false)}, null));   // perfect, top-centre
        put(71, group(new int[][][] {{                                               // "round" label, left-middle
            {img(20, 16, 0xFFA020), 0, -8}, {img(40, 16, 0xFFA020), 0, -8},
            {img(60, 16, 0xFFA020), 0, -8}}}, null));
        put(72, group(new int[][][] {frames(4, 100, 24, 0xFFFFFF, true)}, null));   // ready
        put(73, group(new int[][][] {frames(3, 120, 30, 0xFF4040, true)}, null));   // fight
        put(74, group(new int[][][] {{{img(10, 10, 0xFFFFFF), 0, 0}},                // rounds icon
            {{img(6, 6, 0xFFD000), 0, 0}}, {{img(8, 8, 0x606060), 0, 0}}}, null));  // won, to win
        put(75, group(new int[][][] {                                                // power gauges
            {{img(4, 8, 0xC0C0C0), 0, 0}, {img(50, 8, 0x303030), 4, 0}, {img(4, 8, 0xC0C0C0), 54, 0}},
            {{img(4, 8, 0xC0C0C0), 54, 0}, {img(50, 8, 0x303030), 4, 0}, {img(4, 8, 0xC0C0C0), 0, 0}},
            {{img(6, 6, 0x40C0FF), 0, 0}, {img(6, 6, 0xFFFFFF), 0, 0}}}, null));    // stock pips
        put(76, group(new int[][][] {{{img(70, 8, 0x600000), 0, 0}}}, null));        // life bar
        put(77, group(new int[][][] {frames(5, 80, 20, 0xFFD000, false)}, null));   // win banner, top-centre
        put(78, group(new int[][][] {frames(4, 100, 30, 0xFF2020, true)}, null));   // knockout
        put(80, group(new int[][][] {frames(2, 16, 16, 0xFFFF80, true),             // hit sparks
            frames(2, 16, 16, 0xFFFFFF, true), frames(2, 20, 20, 0xFF8000, true)}, null));

        // front end
        put(48, group(new int[][][] {{{img(60, 18, 0x303060), 0, 0}}}, null));       // soft-key banner
        for (int[] c : CARDS) {
            int colour = CARD_COLOURS[c[0]];
            int icon = img(ICON, ICON, colour), portrait = img(PORTRAIT_W, PORTRAIT_H, colour);
            put(c[1], group(new int[][][] {{{icon, 0, 0}, {icon, 0, 0}}}, null));           // facing right, left
            put(c[2], group(new int[][][] {{{portrait, 0, 0}, {portrait, 0, 0}}}, null));
        }
        int[][] drop = new int[6][];                                                  // 63: empty cell, then drop
        drop[0] = new int[] {img(ICON, ICON, 0x202020), 0, 0};
        for (int f = 1; f < drop.length; f++)
            drop[f] = new int[] {img(ICON, ICON, 0xFFFFFF), 0, -10 * (drop.length - 1 - f)};
        put(63, group(new int[][][] {drop}, null));
        put(64, group(new int[][][] {{outline(34, 34, 3, 0xFFFF00)}, {outline(34, 34, 3, 0xFF2020)}}, null));  // cursors
        put(65, group(new int[][][] {section(90, 0x203060), section(84, 0x405080)}, null));  // panel, portrait box
        put(66, group(new int[][][] {{{img(30, 30, 0x505050), 0, 0}}}, null));       // card slot
        put(67, group(new int[][][] {section(30, 0x602020), section(30, 0xC0A000)}, null));  // band, bar
        put(68, group(new int[][][] {{{img(60, 40, 0xFFFFFF), 0, 0}}}, null));       // versus
        int[][][] stages = new int[4][][];                                            // 69: stage images
        for (int i = 0; i < 4; i++)
            stages[i] = new int[][] {{img(120, 80, 0x406080 + 0x202000 * i), 0, 0}};
        put(69, group(stages, null));
        put(70, group(new int[][][] {                                                 // arrows
            {{img(10, 10, 0xFFFF00), 0, 0}, {img(10, 10, 0xC0C000), -2, 0}},          // left
            {{img(10, 10, 0xFFFF00), 0, 0}, {img(10, 10, 0xC0C000), 2, 0}},           // right
            {{img(10, 10, 0xFFFF00), 0, 0}, {img(10, 10, 0xC0C000), 0, -2}},          // up
            {{img(10, 10, 0xFFFF00), 0, 0}, {img(10, 10, 0xC0C000), 0, 2}}}, null));  // down
        put(79, group(new int[][][] {{{img(40, 40, 0x283048), 0, 0}}}, null));       // scrolling backdrop tile
        put(83, group(new int[][][] {{{img(ICON, ICON, 0x101010), 0, 0}}}, null));   // locked card
        int c = img(6, 6, 0xE0E0E0), e = img(6, 6, 0xA0A0A0);                        // 84: tiled frame
        put(84, group(new int[][][] {{{c, 0, 0}}, {{c, -6, 0}}, {{c, 0, -6}}, {{c, -6, -6}},
            {{e, 0, 0}}, {{e, 0, -6}}, {{e, 0, 0}}, {{e, -6, 0}}}, null));
        int[][][] title = new int[TITLE_TICKS.length][][];                            // 115: title attract
        for (int s = 0; s < title.length; s++) {
            int n = TITLE_TICKS[s];
            title[s] = new int[n][];
            for (int f = 0; f < n; f++)
                title[s][f] = s == title.length - 1
                    ? new int[] {img(200, 100, TITLE_COLOURS[s]), 20, 110}
                    : new int[] {img(100, 100, TITLE_COLOURS[s]), -100 + f * 340 / (n - 1), 110};
        }
        put(115, group(title, null));
        put(116, group(new int[][][] {{{img(240, 320, 0x182038), -120, -160}}}, null));  // menu backdrop
        put(117, group(new int[][][] {{{img(160, 48, 0xC02020), -80, 0}}}, null));       // logo

        // fight defaults; FightData replaces these with the real fighters and stages
        int body = img(24, 60, 0x909090);
        for (int[] groups : FIGHTER_GROUPS)
            for (int id : groups)
                put(id, group(new int[][][] {{{body, -12, -60}}}, null));
        int[] stageIds = {35, 119, 120, 118};
        for (int i = 0; i < stageIds.length; i++)
            put(stageIds[i], group(new int[][][] {{{img(32, 32, 0x406080 + 0x202000 * i), 0, 0}}}, null));
    }

    static void put(int id, byte[] resource) {
        main.put(id, resource);
    }

    /** Id of a main-set image of this size and colour, added on first use. */
    static int img(int w, int h, int rgb) {
        return imageId("r" + w + "x" + h + "#" + rgb, w, h, false, rgb);
    }

    static int imageId(String key, int w, int h, boolean glyph, int rgb) {
        Integer id = imageIds.get(key);
        if (id == null) {
            if (nextImage > LAST_IMAGE)
                throw new IllegalStateException("too many images");
            id = nextImage++;
            main.put(id, glyph ? stored(glyphPng(w, h, rgb)) : image(w, h, rgb));
            imageIds.put(key, id);
        }
        return id;
    }

    /** n frames of one rectangle growing by 10% a frame; centred, or top-centred. */
    static int[][] frames(int n, int w, int h, int rgb, boolean centred) {
        int[][] seq = new int[n][];
        for (int f = 0; f < n; f++) {
            int fw = w * (10 - n + 1 + f) / 10, fh = h * (10 - n + 1 + f) / 10;
            seq[f] = new int[] {img(fw, fh, rgb), -fw / 2, centred ? -fh / 2 : 0};
        }
        return seq;
    }

    /** Left cap, middle tile and right cap of a horizontal band (DrawUtil.drawHorizontalSection). */
    static int[][] section(int h, int rgb) {
        int cap = img(8, h, rgb + 0x202020), middle = img(16, h, rgb);
        return new int[][] {{cap, 0, 0}, {middle, 0, 0}, {cap, 0, 0}};
    }

    /** One frame: a w x h rectangle outline made of four bars. */
    static int[] outline(int w, int h, int t, int rgb) {
        int across = img(w, t, rgb), down = img(t, h, rgb);
        return new int[] {across, 0, 0, across, 0, h - t, down, 0, 0, down, w - t, 0};
    }

    /**
     * A bitmap font (TextRenderer): sequences 'A'..']', 'a'..'}', '0'..'9', '!'..'/' and
     * ':'..'@' plus '~'. Each glyph is a blank block a little narrower and lower than its cell,
     * lower-case and punctuation sitting lower, and widths differ slightly from glyph to glyph.
     */
    static byte[] font(int w, int h, int rgb) {
        int[] counts = {29, 29, 10, 15, 8};
        int[] tops = {0, h / 3, 0, h / 2, h / 2};
        int[][][] seqs = new int[5][][];
        for (int s = 0; s < 5; s++) {
            seqs[s] = new int[counts[s]][];
            for (int i = 0; i < counts[s]; i++) {
                int gw = s == 2 ? w : s >= 3 ? 4 + 2 * (i % 2) : w - 1 - s + i % 3;
                int top = tops[s];
                int id = imageId("g" + gw + "x" + (h - top) + "#" + rgb, gw, h - top, true, rgb);
                seqs[s][i] = new int[] {id, 0, top};
            }
        }
        return group(seqs, null);
    }

    // ================================================================ encoders (FightData uses these)

    /** Full PNG file of a single-colour rectangle. */
    static byte[] png(int w, int h, int rgb) {
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = b.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return encode(b);
    }

    /** Glyph block: transparent except a block one pixel narrower and two pixels lower. */
    static byte[] glyphPng(int w, int h, int rgb) {
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = b.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w - 1, h - 2);
        g.dispose();
        return encode(b);
    }

    static byte[] encode(BufferedImage b) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(b, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Main-set image resource (type 2, PngSprite): type byte, then the PNG less its first 16 and last 12 bytes. */
    static byte[] image(int w, int h, int rgb) {
        return stored(png(w, h, rgb));
    }

    static byte[] stored(byte[] png) {
        byte[] r = new byte[png.length - 16 - 12 + 1];
        r[0] = 2;
        System.arraycopy(png, 16, r, 1, r.length - 1);
        return r;
    }

    /** Type 7 text resource: count byte, then each string as readUTF reads it. */
    static byte[] text(String... strings) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        try {
            out.writeByte(7);
            out.writeByte(strings.length);
            for (String s : strings)
                out.writeUTF(s);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return b.toByteArray();
    }

    /** Type 8 ShortTable with one row. */
    static byte[] table(int... row) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(8);
        b.write(1);
        b.write(row.length);
        for (int v : row) {
            b.write(v >> 8);
            b.write(v);
        }
        return b.toByteArray();
    }

    /**
     * Type 1 SpriteGroup. sprites[seq][frame] = {imageId, x, y, imageId, x, y, ...};
     * boxes[seq][frame][group] = the shorts of one box group (boxes or a frame entry may be null).
     */
    static byte[] group(int[][][] sprites, int[][][][] boxes) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(1);
        b.write(sprites.length);
        for (int s = 0; s < sprites.length; s++) {
            b.write(sprites[s].length);
            for (int f = 0; f < sprites[s].length; f++) {
                int[] sp = sprites[s][f];
                short16(b, sp.length / 3);
                for (int i = 0; i < sp.length; i += 3) {
                    short16(b, sp[i]);
                    short16(b, coord(sp[i + 1]));
                    short16(b, coord(sp[i + 2]));
                }
                int[][] groups = boxes == null ? null : boxes[s][f];
                b.write(groups == null ? 0 : groups.length);
                if (groups != null)
                    for (int[] g : groups) {
                        b.write(g == null ? 0 : g.length);
                        if (g != null)
                            for (int v : g)
                                short16(b, v);
                    }
            }
        }
        return b.toByteArray();
    }

    /** Sprite coordinate: 13-bit magnitude in two's complement, sign in bit 15, no transform flags. */
    static int coord(int v) {
        return (v & 0x1FFF) | (v < 0 ? 0x8000 : 0);
    }

    /** Type 0 TileLayer: per table the dimensions, then values as resource id << 16 | sequence. */
    static byte[] tileLayer(int[][] dims, int[][] values) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0);
        short16(b, dims.length);
        for (int t = 0; t < dims.length; t++) {
            b.write(dims[t].length);
            for (int d : dims[t])
                short16(b, d);
            short16(b, values[t].length);
            for (int v : values[t]) {
                compactShort(b, v >> 16);
                compactShort(b, v & 0xFFFF);
            }
        }
        return b.toByteArray();
    }

    /** TextUtils.readCompactShort: 0..127 in one byte, otherwise two bytes (0x4000 set = negative). */
    static void compactShort(ByteArrayOutputStream b, int v) {
        if (v >= 0 && v < 128) {
            b.write(v);
        } else if (v >= 0 && v < 0x4000) {
            b.write(0x80 | v >> 8);
            b.write(v);
        } else if (v < 0 && v >= -0x4000) {
            b.write(v >> 8);
            b.write(v);
        } else {
            throw new IllegalArgumentException("compact short out of range: " + v);
        }
    }

    static void short16(ByteArrayOutputStream b, int v) {
        b.write(v >> 8);
        b.write(v);
    }

    /** Silent type-0 MIDI: tempo 120 bpm, end of track after two seconds. */
    static byte[] midi() {
        byte[] track = {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20,
            (byte) 0x83, 0x00, (byte) 0xFF, 0x2F, 0};
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, (byte) track.length});
        b.writeBytes(track);
        return b.toByteArray();
    }

    // ================================================================ files

    /** Header <name>.bin and one package <prefix>0.bin; ids without a resource are empty. */
    static void writeSet(File dir, String name, String prefix, TreeMap<Integer, byte[]> set)
            throws IOException {
        int n = set.lastKey() + 1;
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(head);
        int[] offsets = new int[n];
        for (int i = 0; i < n; i++) {
            offsets[i] = pack.size();
            byte[] r = set.get(i);
            if (r != null)
                pack.writeBytes(r);
        }
        h.writeInt(0);
        h.writeInt(1);
        h.writeInt(pack.size());
        h.writeInt(n);
        for (int o : offsets)
            h.writeInt(o);
        writeFile(dir, name + ".bin", head.toByteArray());
        writeFile(dir, prefix + "0.bin", pack.toByteArray());
    }

    static void writeFile(File dir, String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
    }
}
