/*
 * Runs one attack or effect object for its owner, using a table of actions read from a resource
 * picked by the owner's category. Each row of the table holds step, power, stun, knockback,
 * priority, a spawn offset, a hit group and a trigger made of an owner state and frame. tick
 * either waits out the short pause after a hit, or starts the first action whose trigger matches
 * the owner, or moves the running action by its step and advances its frame. On each frame change
 * it pulls hitboxes and four frame values from the renderer. checkHit tests those hitboxes against
 * the opponent's reach, guard and hurt boxes and sets flags on both fighters. loadActions must run
 * before tick can start anything.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The three-argument constructor is the one that wires the world, renderer and owner; the
 * no-argument one leaves them and frameTargets null.
 */
public class Actor implements Cell {
    private GameScreen world;
    private ResourceLoader2 renderer;

    private Actor2 owner;

    private int facing;
    private int actionId;

    public boolean running;

    public boolean hitConnected;

    public int posX;
    public int posY;
    public int attackPower;

    public int hitStun;
    public int knockback;

    public int waitTicks;

    private int frame;
    private int frameCount;

    private short[] hitBoxes;

    public int hitGroup;
    public int priority;
    public int stepX;
    public int stepY;
	/**
	 * Rows of 11 bytes: 0-1 step, 2 power, 3 stun, 4 knockback, 5 priority, 6-7 spawn offset, 8
	 * hit group, 9-10 trigger state and trigger frame; row i pairs with actions[i].
	 */
	private byte[][] evtsActions;
	private byte[] actions;
    public int triggerType;
    private int triggerId;

    /**
     * Four values per frame from renderer.getFrameValue, replaced whenever the frame changes.
     */
    private int[] frameTargets;

    public Actor() {
    }

    public Actor(GameScreen screen, ResourceLoader2 renderer, Actor2 owner) {
        world = screen;
        this.renderer = renderer;
        this.owner = owner;

        running = false;
        hitConnected = false;

        // -1 marks these fields as unset until an action starts.
        facing = -1;
        hitGroup = -1;

        actionId = -1;
        triggerType = -1;
        triggerId = -1;

        frame = 0;
        frameCount = 0;

        hitBoxes = null;

        frameTargets = null;

        evtsActions = null;
        actions = null;

        frameTargets = new int[4];
    }

    /**
     * The new instance has a null owner, renderer and frameTargets, so only getValue and setValue
     * are usable on it.
     */
    public Cell createCell() {
        return new Actor();
    }

    public int getTableIndex() {
        return 1;
    }

    public int getValueCount() {
        return 2;
    }

    /**
     * Id 0 reads facing and id 1 reads actionId; any other id gives 0.
     */
    public int getValue(int id) {
        int result = 0;

        switch (id) {
            case 0:
                result = facing;
                break;

            case 1:
                result = actionId;
                break;
        }

        return result;
    }

    public void setValue(int id, int value) {
        switch (id) {
            case 0:
                facing = value;
                break;

            case 1:
                actionId = value;
                break;
        }
    }

    /**
     * A hit sets waitTicks to 2, so the first tick after it counts down to 1 and returns, and the
     * second reaches 0, resets, and may start a new action in that same tick.
     */
    public void tick() {
        if (hitConnected) {
            if (--waitTicks > 0) {
                return;
            }

            reset();
        }

        if (!running) {
            startAction();
        } else {
            advanceFrame();
        }
    }

    private void startAction() {
        if (evtsActions == null || evtsActions.length == 0) {
            return;
        }

        if (running) {
            return;
        }

        // start the first action whose trigger matches the owner's current state and frame
        for (int i = 0; i < evtsActions.length; i++) {
            // The trigger fields are written while scanning, so after a scan with no match they
            // hold the last row's values.
            triggerType = evtsActions[i][9];
            triggerId = evtsActions[i][10];

            if (triggerType == owner.state && triggerId == owner.frameIndex) {
                running = true;

                int multiplier = 1;

                // Facing 1 mirrors the horizontal offset: with the owner at x=100 and an offset of
                // 20, the action spawns at 80 instead of 120.
                if (owner.facing == 1) {
                    multiplier = -1;
                }

                actionId = actions[i];
                System.out.println("action = " + actionId);
                stepX = evtsActions[i][0];
                stepY = evtsActions[i][1];
                // Power is read unsigned, so a stored byte of -56 becomes 200; the other fields
                // stay signed.
                attackPower = 255 & evtsActions[i][2];
                hitStun = evtsActions[i][3];
                knockback = evtsActions[i][4];
                priority = evtsActions[i][5];
                posX = owner.posX + multiplier * evtsActions[i][6];
                posY = owner.posY + evtsActions[i][7];
                hitGroup = evtsActions[i][8];
                hitConnected = false;
                facing = owner.facing;
                frame = 0;

                // frameCount must be non-zero, because refreshFrame takes the frame modulo it.
                frameCount = renderer.getFrameDuration(this);
                short[][] fd = renderer.getFrameData(this, frame);

                // Slot 2 of the frame data holds the hitboxes; a missing slot means this frame
                // cannot hit.
                if (fd == null || fd[2] == null) {
                    hitBoxes = null;
                } else {
                    hitBoxes = renderer.getFrameData(this,frame)[2];
                }

                for (int j = 0; j < frameTargets.length; j++) {
                    frameTargets[j] = renderer.getFrameValue(this, frame, j);
                }

                break;
            }
        }
    }

    public void reset() {
        running = false;
        hitConnected = false;
        facing = -1;
        hitGroup = -1;
        actionId = -1;
        triggerType = -1;
        frame = 0;
        frameCount = 0;
        attackPower = 0;
        hitStun = -1;
        knockback = -1;
        triggerId = -1;
        stepX = stepY = 0;
        priority = -1;
    }

    public boolean isLastFrame() {
        return frame == frameCount - 1;
    }

    /**
     * The reach box is tried first; a connection marks the opponent hit, adds one to pendingDamage
     * and pauses this action for two ticks. Otherwise the guard box is tried, then the hurt box,
     * and contact with either sets grappled and landed and passes to onHit.
     */
    public void checkHit(Actor2 opponent) {
        if (!running || hitConnected || hitBoxes == null) {
            return;
        }

        int[] result = null;
        boolean hitResult = false;
        short[] guardBox = opponent.getGuardBox();
        short[] hurtBox = opponent.getHurtBox();
        short[] reachBox = opponent.getReachBox();

        if (hitBoxes != null && reachBox != null) {
            result = DrawUtil.findOverlap(posX, posY, hitBoxes, opponent.posX,
                    opponent.posY, reachBox);

            // The owner decides from the overlap result whether it counts as a hit; result[3] and
            // result[4] are then handed to beginAnim.
            hitResult = owner.isHit(result);

            if (hitResult) {
                opponent.attackHit = hitResult;
                opponent.pendingDamage++;
                hitConnected = hitResult;
                waitTicks = 2;
                owner.beginAnim(result[3], result[4]);
            }
        }

        if (hitResult) {
            return;
        }

        result = DrawUtil.findOverlap(posX, posY, hitBoxes, opponent.posX,
                opponent.posY, guardBox);

        boolean blockResult = owner.isHit(result);

        if (blockResult) {
            opponent.guardContact = blockResult;
        } else {
            result = DrawUtil.findOverlap(posX, posY, hitBoxes, opponent.posX,
                    opponent.posY, hurtBox);

            blockResult = owner.isHit(result);

            if (blockResult) {
                opponent.hurtContact = blockResult;
            }
        }

        if (blockResult) {
            opponent.grappled = blockResult;
            opponent.landed = blockResult;
            onHit(result);
        }
    }

    public void onHit(int[] collision) {
        // Only priority-0 actions pause on guard or hurt contact; the others keep running through
        // it.
        if (priority != 0) {
            return;
        }

        hitConnected = true;
        waitTicks = 2;
        owner.beginAnim(collision[3], collision[4]);
    }

    public short[] getHitBoxes() {
        return hitBoxes;
    }

    public int[] getFrameTargets() {
        return frameTargets;
    }

    /**
     * xpos is the camera offset, taken off the world x to get a screen x.
     */
    public void paint(Graphics g, int xpos) {
        if (!running) {
            return;
        }

        renderer.drawSprite(g, frame, posX - xpos, posY, this);
    }

    /**
     * Reads blocks until end of stream. Each block is a category byte, a row count, and then per
     * row an action byte and 11 table bytes. Only the block that matches the owner's category is
     * kept. If none matches, both tables stay null and startAction never starts anything. Category
     * 2 returns before any file is opened.
     */
    public void loadActions() {
        DataInputStream dis;
        String name = "w" + owner.getCategory() + ".ftg";

        if (owner.getCategory() == 2) {
            return;
        }

        try {
            InputStream is = GameScreen2.getSharedState().getMidlet().getClass().getResourceAsStream(name);
            dis = new DataInputStream(is);

            int category = 0;

            while ((category = dis.read()) != -1) {
                int size = dis.readByte();
                byte[][] evtActTable = new byte[size][11];
                byte[] acts = new byte[size];

                for (int i = 0; i < size; i++) {
                    acts[i] = dis.readByte();

                    for (int j = 0; j < 5; j++) {
                        evtActTable[i][j] = dis.readByte();
                    }

                    evtActTable[i][5] = dis.readByte();
                    evtActTable[i][6] = dis.readByte();
                    evtActTable[i][7] = dis.readByte();
                    evtActTable[i][8] = dis.readByte();
                    evtActTable[i][9] = dis.readByte();
                    evtActTable[i][10] = dis.readByte();
                }

                // A block that does not match is still read in full so that the stream lands on
                // the next block.
                if (owner.getCategory() != category) {
                    continue;
                }

                actions = acts;
                evtsActions = evtActTable;
                break;
            }

            dis.close();
            GameScreen2.getSharedState().log("read " + name + " is succeed!");
        } catch (IOException e) {
            GameScreen2.getSharedState().log("read " + name + " error!");
            e.printStackTrace();
        }
    }

    private void advanceFrame() {
        int multiplier = 1;

        if (facing == 1) {
            multiplier = -1;
        }

        // The step is mirrored by facing in the same way as the spawn offset.
        posX += multiplier * stepX;
        posY += stepY;
        refreshFrame();
    }

    private void refreshFrame() {
        // The frame wraps to 0 after the last one; with frameCount 4 it runs 0,1,2,3,0, so an
        // action repeats until reset clears running.
        frame = ++frame % frameCount;

        short[][] layout = renderer.getFrameData(this, frame);

        if (layout == null || layout[2] == null) {
            hitBoxes = null;
        } else {
            hitBoxes = renderer.getFrameData(this, frame)[2];
        }

        for (int i = 0; i < frameTargets.length; i++) {
            frameTargets[i] = renderer.getFrameValue(this, frame, i);
        }
    }
}
