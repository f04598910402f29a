import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The fight data: the .ftg files the fight reads by name and, in the main resource set, the
 * TileLayer (resource 0), the fighter sprite groups 85..114, the stage layers 35, 118, 119, 120,
 * the hit sparks 80 and the images they use (ids 4000 and up). DataGen calls addMain and
 * writeFiles; the byte layouts follow the loaders named at each writer.
 *
 * Fighters are single-colour rectangles (one colour per character, DataGen.CARD_COLOURS). Each
 * character has the plainest states the code needs: stand 0, crouch 1-3, walk 37 and 38, the
 * attacks 25-28, hurt 70, guard 79, defeat 88 and the specials of BattleScreen.movePresets.
 * Facing 0 looks towards higher x; boxes are not mirrored by the code, so facing 1 has its own,
 * mirrored sequences.
 */
class FightData {

    // ================================================================ states
    static final int STAND = 0, CROUCH_DOWN = 1, CROUCHING = 2, STAND_UP = 3,
        LIGHT_PUNCH = 25, HEAVY_PUNCH = 26, LIGHT_KICK = 27, HEAVY_KICK = 28,
        WALK_FORWARD = 37, WALK_BACK = 38, HURT = 70, GUARD = 79, DEFEAT = 88;
    static final int STATE_COUNT = 126;                 // third key of TileLayer table 0

    // ================================================================ commands
    // The bytes a key script sends (kc files) and rule condition 4 looks for: the state the
    // command asks for. A special's rules map its command to each character's own states.
    static final int CMD_CROUCH = 1, CMD_LIGHT_PUNCH = 25, CMD_HEAVY_PUNCH = 26,
        CMD_LIGHT_KICK = 27, CMD_HEAVY_KICK = 28, CMD_FORWARD = 37, CMD_BACK = 38,
        CMD_SPECIAL1 = 100, CMD_SPECIAL2 = 103, CMD_SPECIAL3 = 106, CMD_SUPER = 109;

    // ================================================================ key sequences
    // Game keys (GameScreen2.mapKey): 3 up, 4 down, 5 left, 6 right, 7 fire, 10 + d digit d.
    // AnimationPlayer swaps 5 and 6 while the player faces left, so 6 is always forward.
    // A step is key + 0 press, + 30 release, + 90 press or hold. A step after the first
    // begins with a release, so a quick tap (press and release in one frame) works too.
    static final int UP = 3, DOWN = 4, BACK = 5, FORWARD = 6, FIRE = 7;
    static final int RELEASE = 30, PRESS_OR_HOLD = 90;

    static int digit(int d) {
        return 10 + d;
    }

    /** Per control scheme (option row 4, k<n>.ftg / kc<n>.ftg): {command, steps...}. */
    static final int[][][] SCHEMES = {
        {   // 0 keypad: 4 6 walk, 8 crouch, 3 1 9 7 attacks, 5 (fire) starts the specials
            {CMD_FORWARD, PRESS_OR_HOLD + FORWARD},
            {CMD_BACK, PRESS_OR_HOLD + BACK},
            {CMD_CROUCH, PRESS_OR_HOLD + DOWN},
            {CMD_LIGHT_PUNCH, FIRE},
            {CMD_LIGHT_PUNCH, digit(3)},
            {CMD_HEAVY_PUNCH, digit(1)},
            {CMD_LIGHT_KICK, digit(9)},
            {CMD_HEAVY_KICK, digit(7)},
            {CMD_SPECIAL1, RELEASE + FIRE, digit(3)},                               // 5 3
            {CMD_SPECIAL2, RELEASE + FIRE, digit(7)},                               // 5 7
            {CMD_SPECIAL3, RELEASE + FIRE, digit(1)},                               // 5 1
            {CMD_SUPER, RELEASE + FIRE, FIRE, RELEASE + FIRE, FIRE, RELEASE + FIRE, digit(9)}},  // 5 5 5 9
        {   // 1 simple: arrows walk and crouch, fire attacks, fire + arrow for the specials
            {CMD_FORWARD, PRESS_OR_HOLD + FORWARD},
            {CMD_BACK, PRESS_OR_HOLD + BACK},
            {CMD_CROUCH, PRESS_OR_HOLD + DOWN},
            {CMD_LIGHT_PUNCH, FIRE},
            {CMD_SPECIAL1, RELEASE + FIRE, UP},                                     // 5 2
            {CMD_SPECIAL2, RELEASE + FIRE, BACK},                                   // 5 4
            {CMD_SPECIAL3, RELEASE + FIRE, FORWARD},                                // 5 6
            {CMD_SUPER, RELEASE + FIRE, FIRE, RELEASE + FIRE, FIRE, RELEASE + FIRE, DOWN}}};  // 5 5 5 8

    // ================================================================ specials
    /** The states a special can start from: standing, walking and the plain attacks. */
    static final int[] NEUTRAL = {STAND, WALK_FORWARD, WALK_BACK,
        LIGHT_PUNCH, HEAVY_PUNCH, LIGHT_KICK, HEAVY_KICK};

    /**
     * One special: its command, the states it starts from, the power of the strike in each of
     * its states (0: no strike, a thrown projectile) and its states, played one after another.
     */
    static final class Move {
        final int command, power;
        final int[] from, states;

        Move(int command, int[] from, int power, int... states) {
            this.command = command;
            this.from = from;
            this.power = power;
            this.states = states;
        }
    }

    static int[] range(int first, int last) {
        int[] r = new int[last - first + 1];
        for (int i = 0; i < r.length; i++)
            r[i] = first + i;
        return r;
    }

    /** Per character: the chains of BattleScreen.movePresets. Supers do 360 in all. */
    static final Move[][] MOVES = {
        {   // 0: specials 1-3, combos on a repeated special 3, super 113-125
            new Move(CMD_SPECIAL1, NEUTRAL, 45, 100, 101, 102),
            new Move(CMD_SPECIAL2, NEUTRAL, 0, 103, 104, 105),
            new Move(CMD_SPECIAL3, NEUTRAL, 45, 106, 107, 108),
            new Move(CMD_SPECIAL3, range(106, 108), 45, 109, 110),
            new Move(CMD_SPECIAL3, range(109, 110), 45, 111, 112),
            new Move(CMD_SUPER, NEUTRAL, 27, range(113, 125))},
        {   // 1
            new Move(CMD_SPECIAL1, NEUTRAL, 45, 100, 101, 102),
            new Move(CMD_SPECIAL2, NEUTRAL, 0, 103, 104, 105),
            new Move(CMD_SPECIAL3, NEUTRAL, 45, 106, 107, 108),
            new Move(CMD_SUPER, NEUTRAL, 120, 109, 110, 111)},
        {   // 2: no projectile; combos as 0, super 113-115
            new Move(CMD_SPECIAL1, NEUTRAL, 45, 100, 101, 102),
            new Move(CMD_SPECIAL2, NEUTRAL, 45, 103, 104, 105),
            new Move(CMD_SPECIAL3, NEUTRAL, 45, 106, 107, 108),
            new Move(CMD_SPECIAL3, range(106, 108), 45, 109, 110),
            new Move(CMD_SPECIAL3, range(109, 110), 45, 111, 112),
            new Move(CMD_SUPER, NEUTRAL, 120, 113, 114, 115)},
        {   // 3
            new Move(CMD_SPECIAL1, NEUTRAL, 45, 100, 101, 102),
            new Move(CMD_SPECIAL2, NEUTRAL, 0, 103, 104, 105),
            new Move(CMD_SPECIAL3, NEUTRAL, 45, 106, 107, 108),
            new Move(CMD_SUPER, NEUTRAL, 120, 109, 110, 111)},
        {   // 4: special 3 during super 1 (109, 110) gives super 2 (112-115)
            new Move(CMD_SPECIAL1, NEUTRAL, 45, 100, 101, 102),
            new Move(CMD_SPECIAL2, NEUTRAL, 0, 103, 104, 105),
            new Move(CMD_SPECIAL3, NEUTRAL, 45, 106, 107, 108),
            new Move(CMD_SUPER, NEUTRAL, 120, 109, 110, 111),
            new Move(CMD_SPECIAL3, range(109, 110), 90, 112, 113, 114, 115)},
        {   // 5
            new Move(CMD_SPECIAL1, NEUTRAL, 45, 100, 101, 102),
            new Move(CMD_SPECIAL2, NEUTRAL, 0, 103, 104, 105),
            new Move(CMD_SUPER, NEUTRAL, 120, 109, 110, 111)},
        {   // 6
            new Move(CMD_SPECIAL1, NEUTRAL, 45, 100, 101, 102),
            new Move(CMD_SPECIAL2, NEUTRAL, 0, 103, 104, 105),
            new Move(CMD_SPECIAL3, NEUTRAL, 45, 106, 107, 108),
            new Move(CMD_SUPER, NEUTRAL, 90, 109, 110, 111, 112)},
        {   // 7: both specials throw
            new Move(CMD_SPECIAL1, NEUTRAL, 0, 100, 101, 102),
            new Move(CMD_SPECIAL2, NEUTRAL, 0, 103, 104, 105),
            new Move(CMD_SUPER, NEUTRAL, 120, 109, 110, 111)}};

    /**
     * Per character, the states whose frame 1 throws its projectile (w<n>.ftg): the states
     * Actor2.passStates holds back while a projectile flies. Character 2 has no w file.
     */
    static final int[][] THROWS = {{103}, {103}, null, {103}, {103, 112}, {103}, {103}, {103, 100}};

    // projectile: step per frame, power, spawn offset from the thrower's feet
    static final int SHOT_SPEED = 12, SHOT_POWER = 80, SHOT_X = 30, SHOT_Y = -40;

    // ================================================================ main set ids
    /** BattleScreen.loadFrameSet: the groups of each character. */
    static final int[][] GROUPS = {{99, 100, 101, 102}, {103, 104, 105, 106}, {89, 90},
        {107, 108, 109, 110}, {85, 86, 87, 88}, {91, 92, 93, 94}, {95, 96, 97, 98},
        {111, 112, 113, 114}};
    /** Stage sprite groups, in the order of their layer files s0..s3 (BattleIntroScene). */
    static final int[] STAGES = {35, 119, 120, 118};
    /** Per stage: sky, far layer, floor colour. */
    static final int[][] STAGE_COLOURS = {
        {0x6090D0, 0x305070, 0x806040}, {0x202850, 0x403060, 0x505058},
        {0xD09060, 0x805030, 0xA08050}, {0x90B0A0, 0x406040, 0x607040}};
    static final int SPARKS = 80;
    static final int FIRST_IMAGE = 4000;

    // ================================================================ shapes (facing 0, feet at 0,0)
    static final int BODY_W = 28, BODY_H = 64, CROUCH_H = 40;
    static final int[] BODY_BOX = {-12, -BODY_H, 24, BODY_H};
    static final int[] HURT_BOX = {-14, -BODY_H, 28, BODY_H};
    static final int[] CROUCH_BODY_BOX = {-12, -CROUCH_H, 24, CROUCH_H};
    static final int[] CROUCH_HURT_BOX = {-14, -CROUCH_H, 28, CROUCH_H};
    static final int[] PUNCH_BOX = {12, -56, 30, 12};
    static final int[] KICK_BOX = {12, -24, 30, 12};
    static final int[] SPECIAL_BOX = {12, -58, 38, 18};
    static final int[] SHOT_BOX = {-8, -5, 16, 10};

    // ================================================================ entry points

    /** Puts the fight's main-set resources: TileLayer 0, groups and their images (ids >= 4000). */
    static void addMain(TreeMap<Integer, byte[]> main) {
        images = main;
        nextImage = FIRST_IMAGE;
        imageIds.clear();

        int[] fighters = new int[8 * 2 * STATE_COUNT];      // key: category, facing, state
        int[] shots = new int[2 * 8];                        // key: facing, action id (= category)
        for (int c = 0; c < 8; c++) {
            Map<Integer, Frame[]> states = new LinkedHashMap<Integer, Frame[]>(commonStates(c));
            states.putAll(specialStates(c));
            Frame[] shot = THROWS[c] != null ? shotFrames(c) : null;
            int[] groups = GROUPS[c];
            int perFacing = groups.length / 2;               // 2 groups per facing, 1 for character 2
            for (int facing = 0; facing < 2; facing++) {
                // the common states in the first group of the facing, the specials (and the
                // projectile) in the second; character 2 has them all in one group
                List<int[][]> sprites = new ArrayList<int[][]>(), sprites2 = new ArrayList<int[][]>();
                List<int[][][]> boxes = new ArrayList<int[][][]>(), boxes2 = new ArrayList<int[][][]>();
                int id = groups[facing * perFacing], id2 = groups[facing * perFacing + perFacing - 1];
                for (Map.Entry<Integer, Frame[]> e : states.entrySet()) {
                    boolean special = e.getKey() >= 100 && perFacing == 2;
                    List<int[][]> s = special ? sprites2 : sprites;
                    List<int[][][]> b = special ? boxes2 : boxes;
                    fighters[(c * 2 + facing) * STATE_COUNT + e.getKey()] = (special ? id2 : id) << 16 | s.size();
                    addSequence(e.getValue(), facing, s, b);
                }
                if (shot != null) {
                    shots[facing * 8 + c] = id2 << 16 | sprites2.size();
                    addSequence(shot, facing, sprites2, boxes2);
                }
                main.put(id, group(sprites, boxes));
                if (perFacing == 2)
                    main.put(id2, group(sprites2, boxes2));
            }
            // states this character does not have show its stand frame
            for (int facing = 0; facing < 2; facing++)
                for (int s = 0; s < STATE_COUNT; s++)
                    if (!states.containsKey(s))
                        fighters[(c * 2 + facing) * STATE_COUNT + s] = fighters[(c * 2 + facing) * STATE_COUNT + STAND];
        }
        for (int facing = 0; facing < 2; facing++)           // character 2 throws nothing
            shots[facing * 8 + 2] = shots[facing * 8];
        main.put(0, DataGen.tileLayer(new int[][] {{8, 2, STATE_COUNT}, {2, 8}},
            new int[][] {fighters, shots}));

        // 80: hit sparks, centred on the hit; sequence 0 plain hit, 1 special hit, 2 reach hit
        int[][][] sparks = new int[3][][];
        int[] sparkColours = {0xFFFF60, 0xFF8000, 0xFFFFFF};
        for (int s = 0; s < 3; s++)
            sparks[s] = new int[][] {{img(10, 10, sparkColours[s]), -5, -5},
                {img(18, 18, sparkColours[s]), -9, -9}};
        main.put(SPARKS, DataGen.group(sparks, null));

        // stage layers (SceneRow): sequence 0 the far layer, sequence 1 the floor; x relative
        // to the layer's centre, y to the row's base line
        for (int i = 0; i < STAGES.length; i++) {
            int far = STAGE_COLOURS[i][1], floor = STAGE_COLOURS[i][2];
            int hill = darker(far), mark = darker(floor);
            int[] farFrame = {img(360, 24, far), -180, -24,
                img(40, 36, hill), -150, -60, img(56, 24, hill), -40, -48,
                img(36, 48, hill), 70, -72, img(30, 16, hill), 140, -40};
            int[] floorFrame = new int[3 * 9];
            floorFrame[0] = img(704, 36, floor);
            floorFrame[1] = -352;
            floorFrame[2] = 0;
            for (int k = 0; k < 8; k++) {                     // markers every 88 px
                floorFrame[3 + 3 * k] = img(6, 36, mark);
                floorFrame[4 + 3 * k] = -352 + 41 + 88 * k;
                floorFrame[5 + 3 * k] = 0;
            }
            main.put(STAGES[i], DataGen.group(new int[][][] {{farFrame}, {floorFrame}}, null));
        }
    }

    /** Writes every .ftg file the fight opens into dir. */
    static void writeFiles(File dir) {
        try {
            writeAll(dir);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static void writeAll(File dir) throws IOException {
        dir.mkdirs();
        // frame rows: the common states once in ipub, the specials per character
        write(dir, "ipub.ftg", frameFile(commonStates(0)));
        for (int c = 0; c < 8; c++)
            write(dir, "i" + c + ".ftg", frameFile(specialStates(c)));
        write(dir, "cpub.ftg", ruleFile(sharedRules()));
        for (int c = 0; c < 8; c++)
            write(dir, "c" + c + ".ftg", ruleFile(characterRules(c)));
        write(dir, "aipub.ftg", aiFile(sharedAi()));
        for (int c = 0; c < 8; c++)
            write(dir, "ai" + c + ".ftg", aiFile(characterAi(c)));
        for (int c = 0; c < 8; c++)
            if (THROWS[c] != null)
                write(dir, "w" + c + ".ftg", shotFile(c));
        for (int n = 0; n < SCHEMES.length; n++) {
            write(dir, "k" + n + ".ftg", keyFile(SCHEMES[n]));
            write(dir, "kc" + n + ".ftg", scriptFile(SCHEMES[n]));
        }
        for (int i = 0; i < STAGES.length; i++)
            write(dir, "s" + i + ".ftg", stageFile(i));
    }

    // ================================================================ fighter frames

    /** One frame: sprites {imageId, x, y, ...}, 5 box groups (or null: none) and its frame row. */
    static final class Frame {
        final int[] sprites;
        final int[][] boxes;
        final int[] row;      // x step, y step, hit power, hit type, hit group (FrameCache)

        Frame(int[] sprites, int[][] boxes, int... row) {
            this.sprites = sprites;
            this.boxes = boxes;
            this.row = row;
        }
    }

    /** Box groups: 0 body, 1 reach (never used here), 2 attack, 3 guard, 4 hurt. */
    static int[][] boxes(int[] body, int[] attack, int[] guard, int[] hurt) {
        return new int[][] {body, null, attack, guard, hurt};
    }

    static int[] body(int c) {
        return new int[] {img(BODY_W, BODY_H, colour(c)), -BODY_W / 2, -BODY_H};
    }

    static int[] plus(int[] a, int... b) {
        int[] r = new int[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    // rows: not attacking = hit type and group -1 (as a missing row); attacking = 0, 0
    static Frame standing(int c, int dx) {
        return new Frame(body(c), boxes(BODY_BOX, null, null, HURT_BOX), dx, 0, 0, -1, -1);
    }

    /** Guarding: the guard box takes the place of the hurt box. */
    static Frame guarding(int c, int dx) {
        return new Frame(body(c), boxes(BODY_BOX, null, HURT_BOX, null), dx, 0, 0, -1, -1);
    }

    static Frame crouching(int c) {
        return new Frame(new int[] {img(BODY_W, CROUCH_H, colour(c)), -BODY_W / 2, -CROUCH_H},
            boxes(CROUCH_BODY_BOX, null, null, CROUCH_HURT_BOX), 0, 0, 0, -1, -1);
    }

    /** A frame of an attack without its strike. */
    static Frame attacking(int c, int dx) {
        return new Frame(body(c), boxes(BODY_BOX, null, null, HURT_BOX), dx, 0, 0, 0, 0);
    }

    /** The strike: a limb (same colour) out in front, over the attack box. */
    static Frame strike(int c, int[] box, int dx, int power) {
        int[] limb = {img(box[2] - 2, box[3] - 4, colour(c)), box[0], box[1] + 2};
        return new Frame(plus(body(c), limb), boxes(BODY_BOX, box, null, HURT_BOX), dx, 0, power, 0, 0);
    }

    static Frame falling(int c, int dx) {
        return new Frame(body(c), null, dx, 0, 0, -1, -1);
    }

    static Frame lying(int c) {
        return new Frame(new int[] {img(64, 16, colour(c)), -32, -16}, null, 0, 0, 0, -1, -1);
    }

    static Frame[] frames(Frame... f) {
        return f;
    }

    static Frame[] repeat(int n, Frame f) {
        Frame[] r = new Frame[n];
        for (int i = 0; i < n; i++)
            r[i] = f;
        return r;
    }

    /** The states every character has, in the same frames (their rows go to ipub.ftg). */
    static Map<Integer, Frame[]> commonStates(int c) {
        Map<Integer, Frame[]> m = new LinkedHashMap<Integer, Frame[]>();
        m.put(STAND, frames(standing(c, 0)));
        m.put(CROUCH_DOWN, frames(crouching(c)));
        m.put(CROUCHING, frames(crouching(c)));
        m.put(STAND_UP, frames(crouching(c)));
        m.put(LIGHT_PUNCH, frames(attacking(c, 0), strike(c, PUNCH_BOX, 2, 60), attacking(c, 0), attacking(c, 0)));
        m.put(HEAVY_PUNCH, frames(attacking(c, 0), attacking(c, 0), strike(c, PUNCH_BOX, 3, 90),
            attacking(c, 0), attacking(c, 0), attacking(c, 0)));
        m.put(LIGHT_KICK, frames(attacking(c, 0), strike(c, KICK_BOX, 2, 55), attacking(c, 0), attacking(c, 0)));
        m.put(HEAVY_KICK, frames(attacking(c, 0), attacking(c, 0), strike(c, KICK_BOX, 3, 85),
            attacking(c, 0), attacking(c, 0), attacking(c, 0)));
        m.put(WALK_FORWARD, repeat(4, standing(c, 6)));
        m.put(WALK_BACK, repeat(4, guarding(c, -5)));       // walking back guards
        m.put(HURT, repeat(3, standing(c, -4)));            // pushed back
        m.put(GUARD, repeat(3, guarding(c, -3)));
        m.put(DEFEAT, frames(falling(c, -4), falling(c, -4), falling(c, -4),
            lying(c), lying(c), lying(c), lying(c)));
        return m;
    }

    /** The specials of one character: each state 3 frames, the strike (if any) on frame 1. */
    static Map<Integer, Frame[]> specialStates(int c) {
        Map<Integer, Frame[]> m = new LinkedHashMap<Integer, Frame[]>();
        for (Move mv : MOVES[c])
            for (int s : mv.states)
                m.put(s, frames(attacking(c, 4),
                    mv.power > 0 ? strike(c, SPECIAL_BOX, 2, mv.power) : attacking(c, 0),
                    attacking(c, 0)));
        return m;
    }

    /** The projectile: two frames, its hit box in box group 2. */
    static Frame[] shotFrames(int c) {
        int rgb = lighter(colour(c));
        Frame f = new Frame(new int[] {img(16, 10, rgb), -8, -5}, new int[][] {null, null, SHOT_BOX});
        Frame g = new Frame(new int[] {img(14, 8, rgb), -7, -4}, new int[][] {null, null, SHOT_BOX});
        return frames(f, g);
    }

    /** Adds one state's frames, mirrored for facing 1, as a sequence. */
    static void addSequence(Frame[] frames, int facing, List<int[][]> sprites, List<int[][][]> boxes) {
        int[][] s = new int[frames.length][];
        int[][][] b = new int[frames.length][][];
        for (int f = 0; f < frames.length; f++) {
            s[f] = facing == 0 ? frames[f].sprites : mirrorSprites(frames[f].sprites);
            b[f] = facing == 0 ? frames[f].boxes : mirrorBoxes(frames[f].boxes);
        }
        sprites.add(s);
        boxes.add(b);
    }

    static int[] mirrorSprites(int[] sp) {
        int[] r = sp.clone();
        for (int i = 0; i < r.length; i += 3)
            r[i + 1] = -(sp[i + 1] + widths.get(sp[i]));
        return r;
    }

    static int[][] mirrorBoxes(int[][] groups) {
        if (groups == null)
            return null;
        int[][] r = new int[groups.length][];
        for (int g = 0; g < groups.length; g++) {
            if (groups[g] == null)
                continue;
            r[g] = groups[g].clone();
            for (int i = 0; i < r[g].length; i += 4)
                r[g][i] = -(groups[g][i] + groups[g][i + 2]);
        }
        return r;
    }

    static byte[] group(List<int[][]> sprites, List<int[][][]> boxes) {
        return DataGen.group(sprites.toArray(new int[0][][]), boxes.toArray(new int[0][][][]));
    }

    // ================================================================ images
    static TreeMap<Integer, byte[]> images;
    static final Map<String, Integer> imageIds = new HashMap<String, Integer>();
    static final Map<Integer, Integer> widths = new HashMap<Integer, Integer>();
    static int nextImage = FIRST_IMAGE;

    /** Id of a single-colour w x h image, added on first use (ids from 4000). */
    static int img(int w, int h, int rgb) {
        String key = w + "x" + h + "#" + rgb;
        Integer id = imageIds.get(key);
        if (id == null) {
            id = nextImage++;
            imageIds.put(key, id);
            widths.put(id, w);
            if (images != null)
                images.put(id, DataGen.image(w, h, rgb));
        }
        return id;
    }

    static int colour(int c) {
        return DataGen.CARD_COLOURS[c];
    }

    static int lighter(int rgb) {
        return (rgb >> 1 & 0x7F7F7F) + 0x808080;
    }

    static int darker(int rgb) {
        return rgb >> 1 & 0x7F7F7F;
    }

    // ================================================================ FrameCache: ipub.ftg, i<n>.ftg
    /** 2 header bytes, then per state: u8 row count, u8 state, rows of 5 bytes. */
    static byte[] frameFile(Map<Integer, Frame[]> states) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(1);                                          // version (ignored)
        b.write(states.size());                              // record count (ignored)
        for (Map.Entry<Integer, Frame[]> e : states.entrySet()) {
            b.write(e.getValue().length);
            b.write(e.getKey());
            for (Frame f : e.getValue())
                for (int v : f.row)
                    b.write(v);
        }
        return b.toByteArray();
    }

    // ================================================================ RuleTable: cpub.ftg, c<n>.ftg
    // A rule row: {action, condition type, value, ...}. Condition types used here:
    //   4 the key script holds the value (the CPU skips such rows: it has no script),
    //   7 value 1: this fighter was touched (guard or hurt box) last tick,
    //   9 weight: the row may fire on any frame (rows without 4 or 9 fire on the last frame).
    static int[] script(int command, int action) {
        return new int[] {action, 4, command};
    }

    static int[] touched(int action) {
        return new int[] {action, 7, 1, 9, 0};
    }

    static int[] next(int action) {
        return new int[] {action};
    }

    static void add(Map<Integer, List<int[]>> rules, int state, int[] row) {
        List<int[]> rows = rules.get(state);
        if (rows == null)
            rules.put(state, rows = new ArrayList<int[]>());
        rows.add(row);
    }

    /** Walking, crouching, the attacks and the reactions to a hit, alike for all. */
    static Map<Integer, List<int[]>> sharedRules() {
        Map<Integer, List<int[]>> r = new LinkedHashMap<Integer, List<int[]>>();
        for (int s : new int[] {STAND, WALK_FORWARD, WALK_BACK}) {
            add(r, s, touched(s == WALK_BACK ? GUARD : HURT));
            add(r, s, script(CMD_LIGHT_PUNCH, LIGHT_PUNCH));
            add(r, s, script(CMD_HEAVY_PUNCH, HEAVY_PUNCH));
            add(r, s, script(CMD_LIGHT_KICK, LIGHT_KICK));
            add(r, s, script(CMD_HEAVY_KICK, HEAVY_KICK));
            add(r, s, script(CMD_CROUCH, CROUCH_DOWN));
            add(r, s, script(CMD_FORWARD, WALK_FORWARD));
            add(r, s, script(CMD_BACK, WALK_BACK));
        }
        add(r, CROUCH_DOWN, touched(HURT));
        add(r, CROUCH_DOWN, next(CROUCHING));
        add(r, CROUCHING, touched(HURT));
        add(r, CROUCHING, script(CMD_CROUCH, CROUCHING));      // held: stay down
        add(r, CROUCHING, next(STAND_UP));
        add(r, STAND_UP, touched(HURT));
        for (int s : new int[] {LIGHT_PUNCH, HEAVY_PUNCH, LIGHT_KICK, HEAVY_KICK, HURT})
            add(r, s, touched(HURT));
        add(r, GUARD, touched(GUARD));
        // back to stand after the last frame; a rule to the rest state also frees the gauge
        // stock for the next super (Actor2.isTriggerState / tryAttack)
        for (int s : new int[] {STAND_UP, LIGHT_PUNCH, HEAVY_PUNCH, LIGHT_KICK, HEAVY_KICK,
                WALK_FORWARD, WALK_BACK, HURT, GUARD})
            add(r, s, next(STAND));
        return r;
    }

    /** The specials: started by their command, then each state leads to the next, the last to stand. */
    static Map<Integer, List<int[]>> characterRules(int c) {
        Map<Integer, List<int[]>> r = new TreeMap<Integer, List<int[]>>();
        for (Move mv : MOVES[c])
            for (int s : mv.from)
                add(r, s, script(mv.command, mv.states[0]));
        for (Move mv : MOVES[c])
            for (int i = 0; i < mv.states.length; i++)
                add(r, mv.states[i], next(i + 1 < mv.states.length ? mv.states[i + 1] : STAND));
        return r;
    }

    /** 2 header bytes, then per state: u8 row count, s8 state, rows: u8 conditions, s8 action, 3 bytes each. */
    static byte[] ruleFile(Map<Integer, List<int[]>> rules) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(1);                                          // version (ignored)
        b.write(rules.size());                               // block count (ignored)
        for (Map.Entry<Integer, List<int[]>> e : rules.entrySet()) {
            b.write(e.getValue().size());
            b.write(e.getKey());
            for (int[] row : e.getValue()) {
                b.write((row.length - 1) / 2);
                b.write(row[0]);
                for (int i = 1; i < row.length; i += 2) {
                    b.write(row[i]);                          // type
                    b.write(0);                               // (unused)
                    b.write(row[i + 1]);                      // value
                }
            }
        }
        return b.toByteArray();
    }

    // ================================================================ AiTable: aipub.ftg, ai<n>.ftg
    // The CPU picks when it stands (kind 1: state 0), by distance band (1 far, over 2/3 of the
    // screen; 2 middle; 3 near, under 1/3) and the target's hit group and type: -1, -1 while the
    // target does not attack, 0, 0 while it does (band 1 always -1, -1). Candidates are
    // {state, weight %}, each rolled in turn.
    static final int KIND_STANDING = 1, IDLE = -1, ATTACKING = 0;

    static void choose(Map<Integer, Map<Integer, Map<Integer, Map<Integer, int[][]>>>> ai,
            int band, int target, int... candidates) {
        int[][] items = new int[candidates.length / 2][];
        for (int i = 0; i < items.length; i++)
            items[i] = new int[] {candidates[2 * i], candidates[2 * i + 1]};
        Map<Integer, Map<Integer, Map<Integer, int[][]>>> byGroup = ai.get(band);
        if (byGroup == null)
            ai.put(band, byGroup = new TreeMap<Integer, Map<Integer, Map<Integer, int[][]>>>());
        Map<Integer, Map<Integer, int[][]>> byType = byGroup.get(target);
        if (byType == null)
            byGroup.put(target, byType = new TreeMap<Integer, Map<Integer, int[][]>>());
        Map<Integer, int[][]> byKind = byType.get(target);
        if (byKind == null)
            byType.put(target, byKind = new TreeMap<Integer, int[][]>());
        byKind.put(KIND_STANDING, items);
    }

    static Map<Integer, Map<Integer, Map<Integer, Map<Integer, int[][]>>>> sharedAi() {
        Map<Integer, Map<Integer, Map<Integer, Map<Integer, int[][]>>>> ai =
            new TreeMap<Integer, Map<Integer, Map<Integer, Map<Integer, int[][]>>>>();
        choose(ai, 1, IDLE, WALK_FORWARD, 100);                                  // far: come closer
        choose(ai, 2, IDLE, WALK_FORWARD, 100);
        choose(ai, 2, ATTACKING, WALK_BACK, 50);
        choose(ai, 3, IDLE, WALK_FORWARD, 30, LIGHT_PUNCH, 40, LIGHT_KICK, 40,  // near: attack
            HEAVY_PUNCH, 40, HEAVY_KICK, 100);
        choose(ai, 3, ATTACKING, WALK_BACK, 50, LIGHT_PUNCH, 50);                // guard or hit back
        return ai;
    }

    /** Tried before the shared table: the projectile from afar, specials and super up close. */
    static Map<Integer, Map<Integer, Map<Integer, Map<Integer, int[][]>>>> characterAi(int c) {
        Map<Integer, Map<Integer, Map<Integer, Map<Integer, int[][]>>>> ai =
            new TreeMap<Integer, Map<Integer, Map<Integer, Map<Integer, int[][]>>>>();
        if (THROWS[c] != null) {
            choose(ai, 1, IDLE, THROWS[c][0], 15);
            choose(ai, 2, IDLE, THROWS[c][0], 20);
        }
        List<Integer> near = new ArrayList<Integer>();
        for (Move mv : MOVES[c])                             // the melee specials started from stand
            if (mv.from == NEUTRAL && mv.power > 0) {        // (the super needs a gauge stock)
                near.add(mv.states[0]);
                near.add(mv.command == CMD_SUPER ? 30 : 12);
            }
        int[] cand = new int[near.size()];
        for (int i = 0; i < cand.length; i++)
            cand[i] = near.get(i);
        choose(ai, 3, IDLE, cand);
        return ai;
    }

    /**
     * 2 header bytes, then per band: u8 band, u8 count, per hit group: s8 group, u8 count, per
     * hit type: s8 type, u8 count, per kind: s8 kind, u8 count, {s8 state, s8 weight}.
     */
    static byte[] aiFile(Map<Integer, Map<Integer, Map<Integer, Map<Integer, int[][]>>>> ai) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(1);                                          // version (ignored)
        b.write(ai.size());                                  // band count (ignored)
        for (Map.Entry<Integer, Map<Integer, Map<Integer, Map<Integer, int[][]>>>> band : ai.entrySet()) {
            b.write(band.getKey());
            b.write(band.getValue().size());
            for (Map.Entry<Integer, Map<Integer, Map<Integer, int[][]>>> group : band.getValue().entrySet()) {
                b.write(group.getKey());
                b.write(group.getValue().size());
                for (Map.Entry<Integer, Map<Integer, int[][]>> type : group.getValue().entrySet()) {
                    b.write(type.getKey());
                    b.write(type.getValue().size());
                    for (Map.Entry<Integer, int[][]> kind : type.getValue().entrySet()) {
                        b.write(kind.getKey());
                        b.write(kind.getValue().length);
                        for (int[] item : kind.getValue()) {
                            b.write(item[0]);
                            b.write(item[1]);
                        }
                    }
                }
            }
        }
        return b.toByteArray();
    }

    // ================================================================ Actor.loadActions: w<n>.ftg
    /**
     * One block: u8 character, s8 row count, rows of action id + 11 bytes: x step, y step,
     * power, hit type, knockback, priority (0: ends on a hit), spawn x, spawn y, hit group,
     * the thrower's state and frame that throw it. The action id is the character (TileLayer
     * table 1).
     */
    static byte[] shotFile(int c) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(c);
        b.write(THROWS[c].length);
        for (int state : THROWS[c]) {
            b.write(c);
            int[] row = {SHOT_SPEED, 0, SHOT_POWER, 0, 0, 0, SHOT_X, SHOT_Y, 0, state, 1};
            for (int v : row)
                b.write(v);
        }
        return b.toByteArray();
    }

    // ================================================================ AnimationPlayer: k<n>.ftg, kc<n>.ftg
    /** Version, u8 count, then per sequence: u8 length, id (its index), steps. */
    static byte[] keyFile(int[][] scheme) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(1);
        b.write(scheme.length);
        for (int id = 0; id < scheme.length; id++) {
            b.write(scheme[id].length - 1);
            b.write(id);
            for (int i = 1; i < scheme[id].length; i++)
                b.write(scheme[id][i]);
        }
        return b.toByteArray();
    }

    /** Version, u8 count, then per script: lead byte, s8 length, the script, s8 id count, the sequence ids that send it. */
    static byte[] scriptFile(int[][] scheme) {
        Map<Integer, List<Integer>> byCommand = new LinkedHashMap<Integer, List<Integer>>();
        for (int id = 0; id < scheme.length; id++) {
            List<Integer> ids = byCommand.get(scheme[id][0]);
            if (ids == null)
                byCommand.put(scheme[id][0], ids = new ArrayList<Integer>());
            ids.add(id);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(1);
        b.write(byCommand.size());
        int n = 0;
        for (Map.Entry<Integer, List<Integer>> e : byCommand.entrySet()) {
            b.write(n++);                                    // lead byte (ignored)
            b.write(1);
            b.write(e.getKey());                             // the script: one command
            b.write(e.getValue().size());
            for (int id : e.getValue())
                b.write(id);
        }
        return b.toByteArray();
    }

    // ================================================================ BattleIntroScene: s<n>.ftg
    /**
     * 1 header byte, then one block: u8 row count, 2 bytes (ignored), rows of 9 bytes (mode,
     * x speed, y speed, sway, bounce, cached, front, auto scroll, sequence) and 5 ints (x, y,
     * width, height, fill colour). y is relative to the bottom of the 208 px view; mode 0 fills
     * a rectangle (width, height, colour), mode 1 draws the frames of the stage group's
     * sequence, scrolled with the camera by its width (704 = the world, 1:1).
     */
    static byte[] stageFile(int i) {
        int[][] rows = {
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -208, 1024, 208, STAGE_COLOURS[i][0]},  // sky
            {1, 0, 0, 1, 0, 0, 0, 0, 0, 0, -36, 360, 72, 0},                      // far layer, sways when a fighter falls
            {1, 0, 0, 1, 0, 0, 0, 0, 1, 0, -36, 704, 36, 0}};                     // floor
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(1);
        b.write(rows.length);
        b.write(0);
        b.write(0);
        for (int[] row : rows) {
            for (int k = 0; k < 9; k++)
                b.write(row[k]);
            for (int k = 9; k < 14; k++) {
                b.write(row[k] >> 24);
                b.write(row[k] >> 16);
                b.write(row[k] >> 8);
                b.write(row[k]);
            }
        }
        return b.toByteArray();
    }

    static void write(File dir, String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
    }
}
