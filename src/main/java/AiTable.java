/*
 * Chooses the next move for an AI fighter by walking nested lookup tables: distance band, then the
 * target's hit group, then its hit type, then the kind of the fighter's own state, then a list of
 * weighted candidate states. The common table is static and shared, and is loaded once from
 * aipub.ftg; each instance also loads its own table named by its category. setTarget must be
 * called before chooseMove, since it sets the target and loads both tables. chooseMove tries the
 * instance's own table first and falls back to the common one.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class AiTable {
    private GameScreen screen;
    private Actor2 self;
    private Actor2 target;
    private static Hashtable commonTable;
    private Hashtable levelTable;
    private int distanceBand;
    private int posClassA;
    private int posClassB;
    private int kind;
    public byte[][] candidates;

    /**
     * If self.state is in group i, the kind is i+1: state 0 gives kind 1, state 2 gives kind 2,
     * and states 5, 6, 10, 11, 15 and 16 give kind 3. Any other state yields no move.
     */
    private static final byte[][] kindGroups = {{0}, {2}, {5, 6, 10, 11, 15, 16}};

    public AiTable(GameScreen ctx, Actor2 owner) {
        screen = ctx;
        self = owner;
        levelTable = new Hashtable();
    }

    private int pickMove(Hashtable dt) {
        kind = -1;
        candidates = (byte[][]) null;

        for (int i = 0; i < kindGroups.length; i++) {
            for (int j = 0; j < kindGroups[i].length; j++) {
                if (self.state == kindGroups[i][j]) {
                    kind = i + 1;
                    break;
                }
            }

            if (kind >= 0) {
                break;
            }
        }

        if (kind < 0) {
            return -1;
        }

        // The target's hit group and hit type act as two position classes that key the next two
        // table levels.
        posClassA = target.hitGroup;
        posClassB = target.hitType;

        int dist = Math.abs(self.posX - target.posX);

        // With screenWidth 240, a gap under 80 is band 3, a gap over 160 is band 1, and anything
        // in between is band 2. Band 1 also forces both classes to -1, so far-range rows are
        // stored under key -1.
        if (dist < screen.screenWidth / 3) {
            distanceBand = 3;
        } else if (dist > screen.screenWidth * 2 / 3) {
            distanceBand = 1;
            posClassA = -1;
            posClassB = -1;
        } else {
            distanceBand = 2;
        }

        Hashtable comboTable = (Hashtable) dt.get(new Integer(distanceBand));

        if (comboTable == null) {
            return -1;
        } else {
            Hashtable posTable = (Hashtable) comboTable.get(new Integer(posClassA));

            if (posTable == null) {
                return -1;
            } else {
                Hashtable groupTable = (Hashtable) posTable.get(new Integer(posClassB));

                if (groupTable == null) {
                    return -1;
                } else {
                    candidates = (byte[][]) groupTable.get(new Integer(kind));

                    if (candidates == null) {
                        return -1;
                    } else {
                        // Each candidate gets its own roll against candidates[i][0] as a percent,
                        // in list order. The first one that passes its roll and its trigger check
                        // wins.
                        for (int i = 0; i < candidates.length; i++) {
                            int chance = screen.randomInRange(0, 100);
                            if (chance < candidates[i][0]) {
                                byte state = candidates[i][1];
                                // States that are not trigger states are returned as they are;
                                // trigger states are returned only when tryAttack succeeds.
                                if (!self.isTriggerState(state)
                                        || self.tryAttack(state)) {
                                    return candidates[i][1];
                                }
                            }
                        }

                        return -1;
                    }
                }
            }
        }
    }

    /**
     * Returns -1 when neither table yields a move.
     */
    public int chooseMove() {
        int result = -1;
        int move = pickMove(levelTable);

        if (move < 0) {
            move = pickMove(commonTable);
        }

        return move;
    }

    public void setTarget(Actor2 opponent) {
        target = opponent;

        String levelPath = "";
        // The null check makes the common table load only once for all instances.
        if (commonTable == null) {
            commonTable = new Hashtable();
            loadTable("aipub.ftg", commonTable);
        }

        levelPath = "ai" + self.getCategory() + ".ftg";

        loadTable(levelPath, levelTable);
    }

    /**
     * The file has two header bytes, then blocks until end of stream: a band byte, a count of posA
     * entries, and inside each nested level a key byte followed by an unsigned count. Keys are
     * boxed from signed bytes, so a stored 0xFF is found by the lookup new Integer(-1).
     */
    private void loadTable(String filePath, Hashtable table) {
        try {
            InputStream is = GameScreen2.getSharedState().getMidlet().getClass().getResourceAsStream(filePath);
            DataInputStream dis = new DataInputStream(is);

            int v = dis.readByte();
            int distanceCount = 255 & dis.readByte();
            int band = 0;

            while ((band = dis.read()) != -1) {
                int posATableSize = 255 & dis.readByte();
                Hashtable posTable = new Hashtable();

                for (int i = 0; i < posATableSize; i++) {
                    byte posA = dis.readByte();
                    int posBSize = 255 & dis.readByte();
                    Hashtable posBTable = new Hashtable();

                    for (int j = 0; j < posBSize; j++) {
                        byte posB = dis.readByte();
                        int groupSize = 255 & dis.readByte();
                        Hashtable groupTable = new Hashtable();

                        for (int k = 0; k < groupSize; k++) {
                            byte groupPos = dis.readByte();
                            int itemCount = 255 & dis.readByte();
                            byte[][] items = new byte[itemCount][2];

                            for (int m = 0; m < itemCount; m++) {
                                byte state = dis.readByte();
                                byte weight = dis.readByte();
                                // Each pair is stored as weight first and state second, matching
                                // the order pickMove reads.
                                items[m][0] = weight;
                                items[m][1] = state;
                            }

                            groupTable.put(new Integer(groupPos), items);
                        }

                        posBTable.put(new Integer(posB), groupTable);
                    }

                    posTable.put(new Integer(posA), posBTable);
                }

                // A band that appears twice replaces the earlier entry, because Hashtable.put
                // overwrites.
                table.put(new Integer(band), posTable);
            }

            dis.close();
            GameScreen2.getSharedState().log("read " + filePath + " is succeed!");
        } catch (IOException e) {
            GameScreen2.getSharedState().log("read " + filePath + " error!");
            e.printStackTrace();
        }
    }
}
