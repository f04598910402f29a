/*
 * Runs one fighter in a two-actor battle. Each tick, advance() checks whether the opponent's state
 * freezes this actor. If not, it either switches to a queued action or steps the current state's
 * frames, then moves the body and ticks the tethered Actor. Per-state frame arrays come from
 * FrameCache, and per-frame boxes and anchors come from the renderer through loadFrame(), which
 * copies velocity and hit values into public fields. resolveHits() sets the opponent's contact
 * flags, which applyDamage(), chooseNextAction() and updateStage() read later. initFrom() or
 * initAt() must run first to set category, frame tables and start position.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Implements Cell by exposing three values in index order: category, facing and state.
 */
public class Actor2 implements Cell {
 	private BattleScreen battle;
	private GameScreen display;	
	private ResourceLoader2 renderer;
	/**
	 * Set only by initFrom. advance, chooseNextAction and resolveHits read it without a null
	 * check, so it must be set before they run.
	 */
	private Actor2 opponent;
	private FrameCache frameTable; //frame data per state
	private RuleTable ruleTable; 
	private AiTable pursuit;
	private byte[][] frameData; //FRAMES TABLE
	private byte[] pattern; //A pattern of Actions, a combination of actions
	private byte[] pendingScript; //action pattern waiting to be executed
	public boolean finished, onLastFrame,forced;
	public int patience,health,facing,frameIndex,frameCount,state;
	/**
	 * nextAction is the state the next changeState will enter. frameBase and chainState record
	 * where an interrupted special resumes. reset sets restState to 0.
	 */
	private int tickCount,restState, category,idleTicks,nextAction,scriptPos,frameBase,anchorX,anchorY, noHitTicks;//idleTicks count ticks without a pursuit move. scriptPos is the position in the script.
	private byte[][][]frameTablesA,frameTablesB,frameTablesC; //frame data for special states 4-8, 9-13 and 14-18
	private short[][] hitboxes; //body,reach,attack,guard,hurt
	private boolean chaining, airborne, blocked,moveQueued;
	public boolean startsLeft,guardContact, hurtContact,grappled,landed,hitLastTick,isBubble, exhausted, dying;
	public Actor tether;
	public boolean wasHit, wasBlocked;
	public int stunTicks, pendingDamage;
	private int chainState,tickSinceAttack;
	/**
	 * Indexed by the opponent's category. While the opponent's state equals an entry, advance
	 * returns at once. For example, an opponent of category 0 in state 124 freezes this actor.
	 */
	private final static byte[][] blockingStates={
        	{113,124},
        	{109},
        	{113},
        	{109},
        	{109, 112},
        	{109},
        	{109},
        	{109}
    	};
	/**
	 * Indexed by this actor's own category. beginAnim uses effect mode 1 when the current state is
	 * listed here and the opponent has guard or hurt contact.
	 */
	private byte[][] spawnRules={ 
			{114,116,117,118,119,120,121,122,123,124,125},
        	{110},
        	{115},
        	{110},
        	{110, 114},
        	{110, 111},
        	{111},
        	{110}
    	};
	/**
	 * Leaves battle, display, renderer and all tables null. Only the Cell value accessors work on
	 * such an instance.
	 */
	public Actor2(){}
	
	/**
	 * The renderer comes from display.engine. The rule table and tether both receive this actor.
	 */
	public Actor2(BattleScreen battle, GameScreen display) {
		this.battle = battle;
		this.display = display;		
		this.renderer=display.engine;
		ruleTable = new RuleTable(battle, display, this);
		frameTable=new FrameCache();
		tether=new Actor(display,renderer,this);
	}
	
	public Cell createCell(){
		return new Actor2();
	}
	
	public int getValueCount(){
		return 3;
	}
	
	/**
	 * Indices other than 0 to 2 return 0.
	 */
	public int getValue(int index){
		int value=0;
		switch(index){
			case 0: value=category; break;
			case 1: value=facing; break;
			case 2: value=state; break;
		}
		return value;
	}
	
	/**
	 * Indices other than 0 to 2 are ignored.
	 */
	public void setValue(int index, int value){
		switch(index){
			case 0: category=value; break;
			case 1: facing=value; break;
			case 2: state=value; break;
		}
	}
	
	public int getTableIndex(){
		return 0;
	}
	
	public void advance(){
		blocked=false;
		// Linear scan of the opponent category's freezing states. blocked is cleared first so it
		// reflects this tick only.
		for(int i=0;i<blockingStates[opponent.category].length;i++){
			if(blockingStates[opponent.category][i]==opponent.state){
				blocked=true;
				break;
			}
		}
		if(blocked)return;
		//a chained special ends once we are back at rest
		if(chaining&&state==restState){
			chaining=false;
		}
		// A queued action that differs from the current state replaces frame stepping for this
		// tick, because changeState loads the new state's first frame itself.
		if(nextAction!=state&&moveQueued) changeState(nextAction);
		else{
			// With frameCount 0, frameIndex is not stepped, but the current frame is still
			// reloaded.
			if(frameCount!=0){
				//defeated: go to state 88 on the last frame
				if(health<0){
					if(frameIndex==frameCount-1){
						if(state==88){
							// At the last frame of state 88 the actor is pinned to the ground, and
							// it is marked finished only once its tether stops running.
							posY=groundY;
							if(!tether.running) finished=true;
							return;
						}
						// forced, set by applyDamage while the opponent holds this actor,
						// postpones the switch to 88.
						if(!forced)nextAction=88;
					}
					// applyDamage zeroes tickCount. The first pass reads 0 (even) with tickCount
					// now 1, so it returns. The second reads 1 (odd). The third leaves tickCount
					// at 3. So exactly one tick is skipped.
					if(tickCount++%2==0&&tickCount<3)return;					
				}
				// Wraps to the first frame. For example, with frameCount 4, frame 3 goes to 0.
				frameIndex=(frameIndex+1)%frameCount;
				if(frameIndex==frameCount-1)onLastFrame=true;
				else onLastFrame=false;
			}
			loadFrame();
		}
		// changeState zeroes this counter on entering state 4, 9 or 14. Every advance that is not
		// frozen increments it.
		this.tickSinceAttack++;
		// Applies the velocities that loadFrame or changeState just set.
		moveStep();
		tether.tick();
	}
	
	/**
	 * Only reset clears this flag. Once set, every advance switches to any nextAction that differs
	 * from state.
	 */
	public void queueMove(){
		this.moveQueued=true;
	}
	
	/**
	 * box[0] and box[2] are used as the x offset and the width. The tether is reset when its box
	 * lies wholly outside [leftEdge, leftEdge+screenWidth], or when it has priority 1 and is on
	 * its last frame.
	 */
	public void keepInView(int leftEdge){
		if(tether.running){
			int[] box=tether.getFrameTargets();
			if(tether.posX+box[0]+box[2]<leftEdge||tether.posX+box[0]>leftEdge+display.screenWidth) tether.reset();
			if(tether.priority==1&&tether.isLastFrame()) tether.reset();
		}
	}
	
	public void chooseNextAction(){
		if(!moveQueued) return;
	    	if(health < 0){
			return;
		}
		if(opponent.health < 0){ //opponent defeated: drop the pending pattern
			pendingScript=null;
            		if(this.state == this.restState) {
				// The actor is finished only when it is at rest, on its last frame, and its tether
				// is idle.
				if(!tether.running&&frameIndex==frameCount-1)finished=true;
                		return;
            		}
		}
		if(battle.timedRound&&battle.energy==0){ //time is out
			if(state == this.restState){
				if(!tether.running)finished=true;
				return;
			}
		}
	    	// The tactic rules are tried first. The shared rule cache is used only when they
	    	// return a negative action.
	    	int action=ruleTable.selectRule(ruleTable.rules);
	    	if(action < 0) action = ruleTable.selectRule(RuleTable.ruleCache);
        	
		// Pursuit is skipped while the opponent is in category 0 states 115 to 125 or category 5
		// state 111. These are the same ranges moveStep uses to pin this actor to the ground.
		boolean blinded=((opponent!=null&&((opponent.category==0&&opponent.state>=115&&opponent.state<=125) || (opponent.category==5&&opponent.state==111))));
        	if(!blinded&&opponent.health>= 0
                	&&!grappled
                	&& !airborne
                	&&battle.gameMode!=2
                	&&(!battle.timedRound||battle.energy!=0)){        	
	        	// Example with battle.attack 10 and patience 0: the first ten eligible calls raise
	        	// idleTicks to 10, and the eleventh tries pursuit. A negative pursuit result
	        	// leaves idleTicks at 10, so the next tick tries again.
	        	if(idleTicks>= battle.attack+patience && (!guardContact && !hurtContact && !opponent.guardContact && !opponent.hurtContact)){
	        		int pursuitMove=pursuit.chooseMove();
	        		if(pursuitMove>=0){
	            			action=pursuitMove;
					idleTicks=0;
				}
			}else idleTicks++;
	    	}
	// A negative action keeps the previous nextAction. The exception is when no script is pending
	// and the frames are on their last one, in which case it falls back to rest.
	if (action >= 0) {
            this.nextAction = action;
        } else if (this.pendingScript == null && this.onLastFrame) {
            this.nextAction = this.restState;
        }
	}
	
	/**
	 * Plays the loaded pattern. At the end of a state's frames it changes to the next pattern
	 * entry. Past the last entry, the frame is not reloaded because frameIndex lies beyond the
	 * last frame, and onLastFrame stays set until the frames start again.
	 */
	public void stepFrame(){
		frameIndex++;	    	
    	if(frameIndex==frameCount){
        	// changeState resets frameIndex, so the next pattern entry starts at its first frame.
        	if(scriptPos+1 < pattern.length){
            		scriptPos++;
                	nextAction=pattern[scriptPos];
            		changeState(nextAction);
        	}else onLastFrame=true;
    	}else if(frameIndex<frameCount) onLastFrame=false;
    	if(frameIndex <= frameCount-1)loadFrame();
	// The tether advances even when no frame was reloaded.
	tether.tick();
}
	/**
	 * The first entry becomes the state at once. An empty array throws at pattern[0].
	 */
	public void loadScript(byte[] script){
    		this.pattern=script;
    		this.scriptPos=0;
    		this.nextAction=this.pattern[0];
    		changeState(nextAction);
	}
	public void applyDamage(){
		if(guardContact||hurtContact||grappled||pendingDamage>0){
			// A hit while airborne discards any pending script.
			if(airborne) pendingScript=null;
			// hitPower is the opponent's current frame value loaded by loadFrame.
			if(guardContact||hurtContact) this.health-=opponent.hitPower;
			if(grappled){
				// Grapple damage is applied once, because the flag is cleared right after.
				this.health-=opponent.tether.attackPower;
				grappled=false;
			}
			// Points count only if the opponent's state matches a nonzero entry in its category's
			// presets. Each point costs 10 health, floored at 1. For example, health 25 with 3
			// points gives 25-30<1, so health becomes 1; health 50 gives 20. The points are
			// dropped either way.
			if(pendingDamage>0){
                		byte[][] presets = BattleScreen.movePresets[opponent.category];
                		boolean matched = false;	        	
                		for(int i = 0; i < presets.length; i++) {
                		for(int j = 0; j < presets[i].length; j++) {
                    			if(presets[i][j] != 0 && presets[i][j] == opponent.state) {
                        			matched=true;
						if(this.health - pendingDamage*10 < 1){//never drops below 1 here
							this.health= 1;
						}else this.health-= 10*pendingDamage;
                    			}
					if(matched) break;
                		}
					if(matched) break;
			}
			pendingDamage=0;
			}
		}
		// This runs whenever health is negative outside state 88, even without new contact.
		if(this.health < 0 && this.state != 88){
			// In game mode 2 the actor is kept alive at 1 health instead of being defeated.
			if(battle.gameMode==2){
				this.health= 1;
				return;
			}else if(forced=((opponent!=null&&((opponent.category==0&&opponent.state>=115&&opponent.state<=124) || (opponent.category==5&&opponent.state==111&&opponent.frameIndex<16))))){//held by the opponent: wait
			}else{
				this.forced=false;
				this.nextAction=88; //defeat state
			}	        		
	        	// Zeroing tickCount makes advance skip one tick.
	        	tickCount=0;
    		}
	}
	public void setPendingScript(byte[] script){
		this.pendingScript=script;
	}
	public byte[] getPendingScript(){
		return pendingScript;
	}
	/**
	 * Covers states 33 to 36 inclusive, the same four that changeState tests directly.
	 */
	public boolean isTransition(int stateId){
		if(stateId>=33&&stateId<=36) return true;
		return false;
	}
	/**
	 * False while a transition has taken over a special, until advance sees the rest state.
	 */
	public boolean canAct(){
		return !chaining;
	} 	
	private void changeState(int newState){
		int oldState=this.state;
		this.state=newState;
		int oldFrame=frameIndex;
		// States 33 to 36 are transitions. Leaving one lets the interrupted special resume.
		boolean transition=false,lastTransition=(oldState==33||oldState==35||oldState==34||oldState==36);
		transition=newState==33||newState==35||newState==34||newState==36;
		if(newState==14||newState==9||newState==4){
			tickSinceAttack=0;
		}
		//leaving a transition state: resume the chained special
		if(lastTransition&&chainState>=0){
			nextAction=chainState;
			newState=chainState;
			state=newState;
			// frameBase was advanced past the frames the transition copied, so the special
			// continues after them.
			frameIndex=frameBase;
			this.chainState=-1;
		}else frameIndex=0;
		
		boolean pulled=false;
		// The opponent pulls this actor while in category 0 state 115 or 125, or category 5 state
		// 111. This overrides any transition or chain.
		boolean pulledByOpponent=((opponent!=null&&((opponent.category==0&&(opponent.state==115||opponent.state==125)) || (opponent.category==5&&opponent.state==111))));
		if(pulledByOpponent){
			pulled=true;
			transition=false;
			this.chainState=-1;
			this.frameBase=0;
			this.frameIndex=0;
			posY=this.groundY;
			// A state outside 70 to 89, or state 78, 79 or 80, is replaced by 70.
			if(newState<70||newState>89||newState==79||newState==80||newState==78){
				newState=70;
				nextAction=newState;
				state=newState;
			}
			//face away from the opponent's facing
			if(opponent.facing==this.facing) if(opponent.facing==1){
				this.facing=0;
			}else{
				this.facing=1;
			}
		}
		// When the opponent is in state 125, the pulled actor starts at frame 1 and is not
		// repositioned.
		if(pulled&&opponent.state==125){
			pulled=false;
			frameIndex=1;
		}
		// Queried after state and frameIndex are final for this call.
		this.frameCount=renderer.getFrameDuration(this);
		this.frameData=frameTable.getFrames(newState);
		loadFrame();
		//place next to the opponent
		if(pulled){
			short[] bodyBox=this.getBodyBox();
			short[] opponentBox=opponent.getBodyBox();
			if(bodyBox != null && opponentBox != null) {
				// Facing 0 places this body just right of the opponent's box: opponent x + its
				// offset + its width + own offset + half own width. Otherwise this body's offset
				// is aligned to the opponent's left edge.
				if(opponent.facing==0) posX=opponent.posX+opponentBox[0]+opponentBox[2]+bodyBox[0]+bodyBox[2]/2;
				else posX=opponent.posX+opponentBox[0]-bodyBox[0];
		   	}else{
		   		// Without boxes, a fixed 30 px gap is used on the same side.
		   		if(opponent.facing==0) posX=opponent.posX+30;
				else posX=opponent.posX-30;
			}
		}
		//transition state: take its frames from the interrupted special
		if(transition){
			// If special 5, 10 or 15 was interrupted on its frame 0, the chain is cancelled after
			// copying.
			boolean nullCollideShift=(oldFrame==0&&(oldState==5||oldState==10||oldState==15));
	        	byte[][][] specialSet=null;
	        	// chaining makes canAct false until advance finds the actor back at rest.
	        	this.chaining=true;
	        	this.frameBase=oldFrame;
	            	this.chainState=oldState;
	        	int specialId=0;
	            		// Maps the old state to its table and index. For example, state 11 uses
	            		// frameTablesB index 2. specialSet is set only for old states 4 to 18.
	            		switch(oldState){
	            			case 4: case 5: case 6: case 7: case 8:
	            				specialSet=frameTablesA;
	            				specialId=oldState-4;
	                            	break;
	            			case 9: case 10: case 11: case 12: case 13:
	            				specialSet=frameTablesB;
	            				specialId=oldState-9;
	                            	break;
	            			case 14: case 15: case 16: case 17: case 18:
	            				specialSet=frameTablesC;
	            				specialId=oldState-14;
	                            	break;
	            		}
	        	// Copies the x velocity of the special's remaining frames and zeroes y. Example: a
	        	// 6-frame special left at frame 4 with a 3-frame transition copies frames 4 and 5,
	        	// then frame 0 of the next special. This leaves frameBase 1 and chainState one
	        	// higher.
	        	for(int i=0;i<frameCount;i++){
	        		if(frameBase>=specialSet[specialId].length){
	        			specialId++;
	        			chainState++;
	        			frameBase=0;
	        		}
	        		frameData[i][0]=specialSet[specialId][frameBase][0];
	        		frameData[i][1]=0;
	        		frameBase++;
				}
	            	// Ending exactly at a special's end moves the resume point to the next
	            	// special's frame 0.
	            	if(frameBase>=specialSet[specialId].length) {
	            		chainState++;
	            		frameBase=0;
	            	}
	            	if(nullCollideShift){
	            		frameBase=-1;
	            		chainState=-1;
	            		chaining=false;
				}
	        // Overrides loadFrame's velocities with the first copied frame, without the facing
	        // sign.
	        velX=frameData[0][0];
	        velY=frameData[0][1];
	        }
	        if(this.frameIndex==this.frameCount-1) this.onLastFrame=true;
	        else this.onLastFrame=false;
	}

	private void loadFrame(){
		// anchorX and anchorY come from columns 0 and 2 of the renderer's frame values. drawShadow
		// reads anchorY.
		this.hitboxes=renderer.getFrameData(this, this.frameIndex);
		this.anchorX=renderer.getFrameValue(this, this.frameIndex,0);
		this.anchorY=renderer.getFrameValue(this, this.frameIndex,2);
	    	int sign=1;
	    	if(facing==1) sign=-1; //facing left mirrors horizontal movement
		// With no data for this frame, the actor stands still and cannot hit. hitType and hitGroup
		// of -1 mark no attack.
		if(frameData==null||frameIndex>=frameData.length||frameData[this.frameIndex]==null){
			velX=0;
			velY=0;
			hitPower=0;
			hitType=-1;
			hitGroup=-1;		        	
		}else{
		        velX=sign*frameData[this.frameIndex][0];
		        velY=frameData[this.frameIndex][1]; 
		        // Masking reads the byte as unsigned, so hitPower ranges from 0 to 255. For
		        // example, byte -56 becomes 200.
		        hitPower=0xFF&frameData[this.frameIndex][2];
		        hitType=frameData[this.frameIndex][3];
			hitGroup=frameData[this.frameIndex][4];
		}
	}
	
	/**
	 * Drawn in this order: sprite, tether, then the effect overlay on top. All x values are
	 * shifted by the camera.
	 */
	public void draw(Graphics graphics,int cameraX){
		renderer.drawSprite(graphics,this.frameIndex,posX-cameraX,this.posY, this);
		tether.paint(graphics,cameraX);
		drawAnim(graphics, cameraX);
	}
	
	private static int minWidth=10,groundDivisor=5,baseRadius=4;
	public void drawShadow(Graphics graphics,int cameraX){
		graphics.setColor(0x353124);
		// The shadow narrows with height above ground (y grows downward). For example, anchorY 30
		// at 50 px up gives 30+4-50/5 = 24 wide and 4 high.
		int width=anchorY+baseRadius-(this.groundY-posY)/groundDivisor;
		if(width < minWidth) width=minWidth; // minimum shadow width
		int height=width/5; //sets the height relative to body width
		// The ellipse is centred on posX and on the ground line, not on the body.
		graphics.fillArc(posX-cameraX-width/2, this.groundY-height/2,width,height,0,360);
	}
	
   	public void setPosition(int x,int y){
    		this.posX=x;
    		this.posY=y;
	}
    
   	public void setFacing(int f){
    		this.facing=f;
    	}
	public int getFacing(){
		return facing;
	}
	
	public void setCategory(int c){
    		this.category=c;
	}
	public int getCategory(){
		return category;
	}
	
	public void setGroundY(int y){
        	this.groundY=y;
	}
    
    	public int getGroundY(){
    		return groundY;
    	}
    	/**
    	 * initFrom sets this for the player, and initAt always sets it. reset uses it to pick the
    	 * starting side and facing.
    	 */
    	public void setAirborne(boolean airborne){
       		this.airborne=airborne;
    	}

        public boolean isAirborne(){
        	return this.airborne;
   	}
   	
	/**
	 * prevX and prevY hold the position from before the last moveStep.
	 */
	public int posX,posY, velX, velY, hitPower, hitType, hitGroup,prevX,prevY;
   	public boolean attackHit;
   	private boolean idle;
   	private int animX,animY,animId,animMode,animStep,animLength,lastCommand;
   	private boolean jumpLocked;
   	private int ignoredState;
   	private int groundY;
   	/**
   	 * updateStage adds 5 score on entering one of these states, once per visit to rest.
   	 */
   	private int[] hazardStates={ 100, 103, 106, 109, 111};
   	/**
   	 * Indexed by category. Category 2 has no entry, so canPass is always false for it.
   	 */
   	private int[][] passStates={
                {103},
                {103},
                null,
                {103},
                {103, 112},
                {103},
                {103},
                {100,103}
        };
   	
   	/**
   	 * True when no hit effect is playing.
   	 */
   	public boolean isIdle(){
        	return idle;
    	}
   	
	public void startAnim(int id){
		animId=id;
		animMode=0;
		idle = true;
	}
	/**
	 * Called from resolveHits after the opponent's flags are set. A reach hit picks mode 2. Guard
	 * or hurt contact picks mode 1 if the current state is in spawnRules, else mode 0.
	 */
	public void beginAnim(int x,int y){
		animX=x;
		animY=y;
		idle=false;
		if(opponent.attackHit){
			animMode=2;
		}else if(opponent.guardContact||opponent.hurtContact){
			animMode=0;
			for(int i=0;i<spawnRules[category].length;i++){
				if(spawnRules[category][i]==state){
					animMode=1;
					break;
				}
			}
		}		
		animLength=renderer.getFrameDuration(animId,animMode);
		animStep=0;
	}
    	public void drawAnim(Graphics graphics, int cameraX){
		if(!idle){
			renderer.drawFrame(graphics,animId,animMode,animStep,animX-cameraX,animY);
		}
	}
	/**
	 * With length 3, steps 0, 1 and 2 are shown, and the next call returns to idle with step 0.
	 */
	public void advanceAnim(){
		if(idle) return;
		if(animStep>=0&&animStep<animLength-1) animStep++;
		else{
			animStep=0;
			idle=true;
		}
	}
    	//STAGES
    	public int stage,score;
    	public void updateStage(){
        	// While airborne, armor 0 stops scoring. Armor 2, or being exhausted, pins the stage
        	// at 3.
        	if(airborne){
            		if(battle.armor==0)return;
                	if(battle.armor==2||exhausted){
                    		stage=3;
                    		return;
                	}
            	}else if(dying) return;   	
        	boolean ownContact=(this.hurtContact||this.guardContact);
        	boolean opponentContact=(opponent.hurtContact||opponent.guardContact);
        	boolean belowMax=this.stage<3;
        	// Returning to rest re-arms the once-per-visit hazard score.
        	if(this.restState==this.state) ignoredState=-1;
        	// Only one source scores per call: own contact +5, else opponent contact +10 unless
        	// jumpLocked, else a hazard state +5.
        	if(ownContact&&belowMax){
            		score+=5;
        	}else if(opponentContact&&!jumpLocked&&belowMax){
            		score+=10;
        	}else if(belowMax)
            		for(int i=0;i<hazardStates.length;i++){ //scores once per state until back at rest
                		if(ignoredState==-1&&hazardStates[i]==this.state){
                    			ignoredState=this.state;
                    			score+=5;
                    			break;
                		}
            		}
        	// Every 100 points raises the stage and keeps the remainder. For example, 95+10 gives
        	// stage+1 with score 5. Reaching stage 3 zeroes the score.
        	if(score>=100&&this.stage<3){
            		this.stage++;
            		score-=100;
            		if(stage==3) score=0;//remove if maxed
       		}
	}
    	public boolean canPass(int stateId) {
        	if(passStates[this.category]!=null){
        		for(int i=0;i<passStates[this.category].length;i++){
        	        	if(passStates[this.category][i] == stateId) {
        	        		return true; 
        	        	}
    	    		}
        	}	   
        	return false;
    	}
    	
    	/**
    	 * stateId is not used. The result depends only on whether the tether is running.
    	 */
    	public boolean isFree(int stateId){
        	if(!this.tether.running) return true;
	        return false;
	}	
		
	/**
	 * Being at rest clears lastCommand and jumpLocked. These are the only lines that set
	 * lastCommand to -1, since it starts at 0.
	 */
	public boolean isTriggerState(int stateId){
		if(this.restState==stateId){
			lastCommand=-1;
			jumpLocked=false;
		}
        	for(int i=0;i < this.battle.animFrames[this.category].length; i++){
            		if(this.battle.animFrames[this.category][i] == stateId){
				return true;
			}
        	}
		return false;
	}
		
	public boolean tryAttack(int command){
        	// A grounded, dying actor cannot attack.
        	if(!airborne&&dying) return false;
        	if(airborne){
            		if(battle.armor==0) return false;
            		if(battle.armor==2) return true;
       		}
		// Succeeds only for the first command since rest. lastCommand then blocks further spending
		// until isTriggerState sees the rest state.
		if(lastCommand==-1&&stage>0){ //spends one stage
			jumpLocked=true;
			stage--;
			lastCommand=command;
			return true;
 		}else if(this.category==4&& lastCommand==109){
			return true;
		}
		return false;
	}
	
	/**
	 * Larger y is lower, so ground is the maximum posY.
	 */
	public void moveStep(){
		prevX=posX;
		prevY=posY;
    	posX+=velX;
        posY+=velY;
        // Rest, or being finished on the last frame, snaps the actor to the ground.
        if(this.state==restState||(finished&&onLastFrame)) posY=groundY;
        if(posY>groundY) posY=groundY;
        // Pinned to the ground while the opponent is in the states that also block pursuit.
        if(opponent != null&&((opponent.category==0&&opponent.state>=115&&opponent.state<=125) || (opponent.category==5&&opponent.state==111) )) posY=groundY;
	}
	
	/**
	 * Applies velocity a second way, with horizontal bounds and a caller-given ground. prevX and
	 * prevY are not updated.
	 */
	public void clampMove(int minX, int maxX, int groundBound){
		this.posX+=velX;
        	this.posY+=velY;
        	if(this.state==restState) posY=groundBound;
        	if(posY>groundBound) posY=groundBound;
	    	if(posX<minX) posX=minX;
        	if(posX>maxX) posX=maxX;
	}
	
	/**
	 * Each box getter returns null when no boxes are loaded or that slot is empty. resolveHits
	 * skips any test with a null box.
	 */
	public short[] getBodyBox() {
		if(hitboxes!=null&&hitboxes[0]!=null) return hitboxes[0];
		return null;
	}
	
	public short[] getAttackBox() {
		if(hitboxes!=null&&hitboxes[2]!=null) return hitboxes[2];
		return null;
	}
	public short[] getGuardBox() {
		if(hitboxes!=null&&hitboxes[3]!=null) return hitboxes[3];
		return null;
	}
	public short[] getHurtBox(){
		if(hitboxes!=null&&hitboxes[4]!=null) return hitboxes[4];
		return null;		
	}
	public short[] getReachBox(){
		if(hitboxes!=null&&hitboxes[1]!=null) return hitboxes[1];
		return null;		
	}
	
	public void resolveHits(){
		int[] hit=null;
		short[] attackBox=this.getAttackBox();
		// The reach box is tested first, and a reach hit counts as a strike with one more pending
		// damage point. Only without it are the guard box (sets guardContact) and then the hurt
		// box (sets hurtContact) tested. All three flags are cleared first, so they describe this
		// tick only.
		short[] guardBox=opponent.getGuardBox();
		short[] hurtBox=opponent.getHurtBox();
		short[] reachBox=opponent.getReachBox();
		boolean smack=false,block=false;
		opponent.guardContact=false;
		opponent.hurtContact=false;
		opponent.attackHit=false;
		if(attackBox!=null&&reachBox!=null){
			// A hit counts when hit[0] and hit[1] are both positive. hit[3] and hit[4] become the
			// effect position.
			hit=DrawUtil.findOverlap(this.posX,this.posY,attackBox,opponent.posX,opponent.posY,reachBox);
            		smack=this.isHit(hit);
            		if(smack){
            			opponent.attackHit=smack;
            			opponent.pendingDamage++;
            			this.beginAnim(hit[3],hit[4]);
            		}
        	}
        	if(!smack){	
        		if(attackBox!=null&&guardBox!=null){
        			hit=DrawUtil.findOverlap(this.posX,this.posY,attackBox,opponent.posX,opponent.posY,guardBox);
            			block=this.isHit(hit);
            			opponent.guardContact=block;
        		}
            		if(!block&&attackBox!=null&&hurtBox!=null){
            			hit=DrawUtil.findOverlap(this.posX,this.posY,attackBox,opponent.posX,opponent.posY,hurtBox);
            			block=this.isHit(hit);
            			opponent.hurtContact=block;
            		}
            		if(block){
	        		this.beginAnim(hit[3],hit[4]);
	        	}
        	}
 		// isBubble marks opponent states 70 to 78, which changes how stun is counted below.
 		opponent.isBubble=(opponent.state>=70&&opponent.state<=78);
 		if(opponent.guardContact||opponent.hurtContact){
 			opponent.landed=false;
 		}
 		// The tether runs its own hit test against the opponent after the body test.
 		tether.checkHit(opponent);
 		this.hitLastTick=opponent.attackHit||opponent.guardContact||opponent.hurtContact;
        	this.noHitTicks++;
        	//stun counter; reset after more than 6 ticks without a hit
        	if(opponent.isBubble){
        		if(opponent.guardContact||opponent.hurtContact){
	        		opponent.stunTicks++;
	        		this.noHitTicks=0;
        		}
        	}else if(!opponent.guardContact&&!opponent.hurtContact){
            		if(this.noHitTicks > 6){
        			opponent.stunTicks= 0;
        			this.noHitTicks= 0;
        		}
        	}else{
	    		opponent.stunTicks++;
	    	this.noHitTicks=0;
        	}
	}
    	/**
    	 * A null overlap counts as no hit.
    	 */
    	public boolean isHit(int[] hit){
        	if(hit == null){
            		return false;
        	}
        	return(hit[0] > 0 && hit[1] > 0);
	}
	
	/**
	 * Caches specials 4 to 8, 9 to 13 and 14 to 18 so transitions can copy their frames.
	 * chainState -1 means there is nothing to resume.
	 */
	private void loadFrameTables(){
		this.tickSinceAttack=0;
		chainState=-1;
		int length=5;
		frameTablesA=new byte[length][][];
		frameTablesB=new byte[length][][];
		frameTablesC=new byte[length][][];
		for(int i=0;i<frameTablesA.length;i++) frameTablesA[i]=frameTable.getFrames(4+i);
		for(int i=0;i<frameTablesB.length;i++) frameTablesB[i]=frameTable.getFrames(9+i);
		for(int i=0;i<frameTablesC.length;i++) frameTablesC[i]=frameTable.getFrames(14+i);
	}	
	public void reset(int startX){
		// Health starts at 1024 and drops below 0 on defeat.
		health=1024;
		hitPower=0;
		restState=0;
		state=this.restState;
		nextAction=this.restState; 
		frameIndex=0;
		idleTicks=0;
		tickCount=0;
		noHitTicks=0;
		stunTicks=0;
		this.patience=0;
		attackHit=false;
		this.guardContact=false;
		hurtContact=false;
		wasHit=false;
		this.onLastFrame=false;
		blocked=false;
		wasBlocked=false;
		finished=false;
		moveQueued=false;
		this.idle=true;
		hitLastTick=false;
		isBubble=false;
		exhausted=false;
		dying=false;
		forced=false;
		pendingScript=null;
		pendingDamage=0;
		int offsetX=0, paddingY=0;
		// For example, a width of 240 gives a spacing of 42, and a height of 320 gives a ground
		// line of 243.
		int startSpacing=3*display.screenWidth/17;
		int groundLine=19*display.screenHeight/25;
    		// An airborne actor starts on the left facing 0. Otherwise it starts on the right
    		// facing 1, mirrored by the same spacing.
    		if(this.isAirborne()){
    			this.setFacing(0);
    			this.posX=offsetX+startSpacing+startX;
    		}else{
    			this.setFacing(1);
    			this.posX=offsetX+display.screenWidth-startSpacing+startX;
    		}
    		this.setGroundY(groundLine+paddingY); 
    		this.posY=this.getGroundY();
    		// Loads the rest state's frames, boxes and velocities.
    		changeState(this.restState);
	}	
	/**
	 * Category is set before frames load, and the frame tables are filled before reset runs
	 * changeState. Only a non-player actor gets a pursuit table.
	 */
	public void initFrom(Actor2 opp, int newCategory, int startX, int startAnimId, boolean isPlayer){
		score=0;
		stage=0;
		this.opponent=opp;
		this.setAirborne(isPlayer);
		this.setCategory(newCategory);
		setFacing(this.facing);
		ruleTable.setTarget(opp);
		if(!isPlayer){
			this.pursuit=new AiTable(display,this);
            		this.pursuit.setTarget(opp);
		}   	
		this.frameTable.loadFrames(category);
		this.startAnim(startAnimId);
    		this.tether.loadActions();
    		loadFrameTables();
		reset(startX);
	}
	
	/**
	 * No opponent is set here. The rules are loaded, a one-entry script plays state 0, and then
	 * the given position overrides reset's.
	 */
	public void initAt(int newCategory, int x, int y){
		score=0;
		stage=0;
		this.setAirborne(true);
		this.setCategory(newCategory);
		setFacing(this.facing);
		ruleTable.load();
		this.frameTable.loadFrames(category);
    		this.tether.loadActions();
		reset(0);
		loadScript(new byte[]{0});
		this.posX=x;
		this.posY=y;
	}    
}
