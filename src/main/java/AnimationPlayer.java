import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Matches key input against loaded sequences. Each step byte is an action plus a priority: 0 for
 * press, 30 for release and 60 for hold. A step of 90 plus the action matches either a press or a
 * hold.
 */
public class AnimationPlayer {
    
    private BattleScreen level; // Field use in the sequence data selection

    private GameScreen screen; // Field use for key state and log messages

    private boolean started; // Flag indicates that the animate sequences data are loaded

    // controller sequences
    private byte[][] sequences;

    // Ids of each controller
    private byte[] ids;
	    
    // matched steps
    private byte[] positions;
	    
    // Flag indicates the state of each controller
    private boolean[] active;

    // current action
    private int currentAction;

    // The priority of the key action
    private int actionPriority;

    // the target frame index indicate by key action
    private int targetFrame;

    // action taken on the next update when no other action is chosen
    private int queuedAction;

    // id of the matched sequence, -1 if none
	private int resultId;

    // how many frames already elapsed (since action selected)
	private int counter;

    // data for each frame result
    private Hashtable frameData;

    public AnimationPlayer(BattleScreen level, GameScreen screen) {
        this.screen = screen ;
		this.level = level;
		
		this.started = false;
		
		this.counter = 0;
		
		this.resultId = -1;
		this.currentAction = -1;
		this.actionPriority = -1;
		this.targetFrame = -1;
		this.queuedAction = -1;
    }
    
    /**
     * Call start one times before call others methods.
     */
    public void start() { 
		loadData();
		
		// Sized from the loaded data, so loadData must run first.
		positions = new byte[sequences.length];
		active = new boolean[sequences.length];
		
		resetState();
		started = true;
    }
    
    /**
     * Reads the current key state and chooses the action for this frame.
     */
    public void selectAction(){
        if(!started)
			return;
		
		// The priority order is current key, then held key, then released key.
		currentAction = -1;
		actionPriority = -1;

		if(screen.currentKey != -1) {
		    actionPriority = 0;
		    currentAction = screen.currentKey;
		}
		else if(screen.heldKey != -1) {
		    actionPriority = 60;
		    currentAction = screen.heldKey;
		}
		else if((screen.releasedKey != -1)) {
		    actionPriority = 30;
		    currentAction = screen.releasedKey;
		}

	    // Both a current and a released key: queue the released one
		if(screen.currentKey != -1 && screen.releasedKey != -1) {             
		    queuedAction = screen.releasedKey;
		}

		// Reset the current step
		if(actionPriority != -1)
		    counter = 0;

		// Applied after the action is chosen, so the swap covers pressed, held and released keys
		// alike.
		flipDirection();
    }
    
    /**
     * Call this method when a frame updated.
     */
    public void advance() {
    	if(!started)
    	    return;
    		
		resultId = -1;
		
		// Queued action will be selected if no action invoked on the last frame.
		if(queuedAction != -1 && actionPriority == -1) {
		    // Progress from earlier frames is discarded before the queued release is matched.
		    resetState();
		    actionPriority = 30;
		    currentAction = queuedAction;
		    queuedAction = -1;
		}
		
		// Have no action invoked by user on this frame
		if(actionPriority == -1) {
		    // Four advances in a row without an action clear all progress.
		    ++counter;
		    if(counter >= 4)
				resetState();
		    return;
		}
		
		// For example, action 3 released gives target 33, and held gives 63.
		targetFrame = currentAction + actionPriority;
		
		// Update active frame controllers
		for(int i = 0; i < sequences.length; i++) {
		    if(active[i]) {
				boolean same = false;
				if((90 + currentAction) == sequences[i][positions[i]]
				    && (actionPriority == 0 || actionPriority == 60))
                            same = true;

				// A completed sequence reports its id only if none completed earlier in this pass,
				// then rearms from step 0. A mismatch on a release keeps the sequence waiting.
				if((sequences[i][positions[i]] == targetFrame) || same) {
				    if(positions[i] == sequences[i].length - 1) {
						if(resultId < 0)
						    resultId = 0xff & ids[i];
						
						active[i] = false;
						positions[i] = 0;
				    }
				    else
						++positions[i];
				}
				else if(actionPriority != 30) {
					// action no matched, reset this state
					active[i] = false;
					positions[i] = 0;
				}
		    }
		}
		
		// New sequences start only when nothing completed above. A one-step sequence completes
		// here without becoming active.
		if(resultId < 0)
		    // Update not activated sequences
		    for(int i = 0; i < sequences.length; i++) {
				if(!active[i]) {
				    // find first frame
				    boolean same = false;
				    if((90 + currentAction) == sequences[i][positions[i]]
				        && (actionPriority == 0 || actionPriority == 60)) {
						same = true;
				    }
	
				    if((sequences[i][positions[i]] == targetFrame) || same) {
						if(positions[i] == sequences[i].length - 1) {
						    if(resultId < 0)
								resultId = 0xff & ids[i];
						}
						else {
						    ++positions[i];
						    active[i] = true;
						}
				    }
				}
			}
	
		// Clearing the action makes the next advance without selectAction count as idle.
		++counter;
		currentAction = -1;
		actionPriority = -1;
    }
    
    /**
     * Call this immediately after call advance() method.
     *
     * @return Current animate sequence data
     */
    public byte[] getFrameData() {
		// Valid only for the result of the latest advance, and null when nothing completed.
		if(resultId < 0)
		    return null;
		else
			return (byte[]) frameData.get(new Integer(resultId));
    }
    
    /**
     * Clears the current action and the progress of all sequences.
     */
    public void resetState() {
		counter = 0;
		currentAction = -1;
		actionPriority = -1;
		targetFrame = -1;
		
		for(int i = 0; i < sequences.length; i++) {
		    positions[i] = (byte) 0;
	    	active[i] = false;
		}
    }
    
    /**
     * Swaps actions 5 and 6 when the left fighter's facing is 1.
     */
    private void flipDirection() {
        if(level.leftFighter.getFacing() == 1) {
		    if(currentAction == 5)
				currentAction = 6;
		    else if(currentAction == 6)
				currentAction = 5;
		}
    }
    
    /**
     * Loads the key sequences and their frame data.
     */
    private void loadData() {
		// Both files are chosen by level.controlScheme. For example, controlScheme 2 reads k2.ftg
		// and kc2.ftg.
		String path = "";
		DataInputStream dis = null;
		
		try {
		    path = "k" + level.controlScheme + ".ftg";
		    dis = new DataInputStream(GameScreen2.getSharedState().getMidlet().getClass().getResourceAsStream(path));
		    
		    // Layout is a version byte (unused) and a record count. Then, until the end of the
		    // stream, each record has a length byte, an id byte and that many step bytes.
		    byte ver = dis.readByte();
		    								    
		    int n = 0xff & dis.readByte();
		    
		    ids = new byte[n]; 
	   	    sequences = new byte[n][];
	 		    	    
	  		int count, k = 0;
	 		while((count = dis.read()) != -1) {
	 		    ids[k] = dis.readByte();
	 		    sequences[k] = new byte[count];
	 		
	 		    // read sequence frame controller
	 		    for(int i = 0; i < count; i++)
	 		        sequences[k][i] = dis.readByte();
	 		
		    	k++;
	 		}
		    dis.close();
		    
		    screen.log("load " + path + "is succeed!");
	 		
	 		
	 		path = "kc" + level.controlScheme + ".ftg";
	 		int frame = 0; 					
	 		dis = new DataInputStream(GameScreen2.getSharedState().getMidlet().getClass().getResourceAsStream(path));
		    		 	    
	 		// Layout is version and count bytes. Then each record has a lead byte (discarded), a
	 		// length, the data, an id count and the ids.
	 		ver = dis.readByte();
		    								    
	 		n = 0xff & dis.readByte();	    	   	    
	 		
	 	    frameData = new Hashtable();
	 	
	 	    int id;
	 		byte[] total, cur;
	 		while((n = dis.read()) != -1) {
	 		    // read sequence frame data
	 		    total = new byte[0xff & dis.readByte()];
		 		
	 		    for(int i = 0; i < total.length; i++)
	 		        total[i] = dis.readByte();
	 		
	 		    // read sequence frame id
	 		    count = 0xff & dis.readByte();
	 		    for(int i = 0; i < count; i++) {
	 		        id = (0xff & dis.readByte());
		    	   		    
	 		        if(!frameData.containsKey(new Integer(id))) 
	 		            // the first frame
	 		            frameData.put(new Integer(id), total);
	 		        else {
	 				    // other frames 
	 				    cur = (byte[]) frameData.get(new Integer(id));
	 				    // Data for an id already seen goes in front. For example, stored [1, 2]
	 				    // followed by new [3] gives [3, 1, 2].
	 				    n = total.length + cur.length;
		    	   			    
	 				    byte[] temp = new byte[n];
	 				    for(int j = 0; j < temp.length; j++)
	 				        if(j < total.length)
	 					        temp[j] = total[j];
	 				        else
	 					        temp[j] = cur[j - total.length];
	 				
	 				    frameData.put(new Integer(id), temp);
	 		        }
	 		    }
	 		}
	 	    dis.close(); 
		    	 	
		    screen.log("load " + path + "is succeed!");
		}
		catch(IOException e) {
		    screen.log("load " + path + "error!");
		    e.printStackTrace();
		}
		finally {
		    // Closes the stream that a failed read leaves open.
		    try {
			if(dis != null)
			    dis.close();
		    }
		    catch(IOException e) {
		    }
		}
    }
}
