/*
 * Chooses an AI action for a fighter unit from byte-coded rule tables. setTarget must run before
 * selectRule because it stores the target that the conditions read. It also calls load, which
 * fills the static ruleCache once and fills this instance's rules from the unit's category file.
 * loadFile maps each state key to rows of condition triples that end in an action id. selectRule
 * scans the rows for the unit's current state and returns the first action whose conditions and
 * gating checks pass, or -1.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class RuleTable {
  public static Hashtable ruleCache;
  public Hashtable rules;
  private Actor2 unit;
  private Actor2 target;
  private BattleScreen game;
  private GameScreen screen;
  
  public RuleTable(BattleScreen game, GameScreen screen, Actor2 unit) {
    this.game = game;
    this.screen = screen;
    this.unit = unit;
    this.rules = new Hashtable();
  }
  
  public int selectRule(Hashtable ruleSet) {
    // Distance and hit-type checks measure against the tether instead of the target in two cases:
    // when the unit is grappled, or when the running tether lies strictly between the target and
    // the unit on the x axis.
    boolean isTethering = false;
    if ((unit.grappled) || ((target.tether.running) && (((target.tether.posX > target.posX) && (target.tether.posX < unit.posX)) || 
      ((target.tether.posX < target.posX) && (target.tether.posX > unit.posX)))))
    {
      isTethering = true;
    }
    byte[][] rtbl = (byte[][])ruleSet.get(new Integer(unit.state));
    if (rtbl == null) {
      return -1;
    }
    for (int i = 0; i < rtbl.length; i++)
    {
      boolean match = true;
      // Each row holds condition triples (type first, value third) and ends with the action id.
      int action = 0xFF & rtbl[i][(rtbl[i].length - 1)];
      Object obj = null;
      boolean hasScript = false;boolean hasWeight = false;boolean hasChance = false;
      for (int j = 0; (match) && (j < rtbl[i].length - 1); j += 3)
      {
        int val = rtbl[i][(j + 2)];
        
        if (val < 0) {
          continue;
        }
        switch (rtbl[i][j])
        {
        // Script condition: it constrains only an airborne unit or one with a pending script. Such
        // a unit matches only if val appears in that script, so an airborne unit with no pending
        // script fails.
        case 4: 
          hasScript = true;
          if ((unit.isAirborne()) || (unit.getPendingScript() != null))
          {
            match = false;
            byte[] pendingScript = unit.getPendingScript();
            if (pendingScript != null) {
              for (int k = 0; k < pendingScript.length; k++) {
                if (val == pendingScript[k])
                {
                  match = true;
                  break;
                }
              }
            }
          }
          break;
        // Distance condition: 4 requires being closer than two thirds of the screen width. In game
        // mode 1, 5 means a gap under 40, 6 means 50 to 69, 7 means 40 to 49 and 8 means 70 or
        // more. For example, a gap of 45 passes 7 but fails 5, 6 and 8.
        case 5: 
          if (val == 4)
          {
            if (isTethering)
            {
              if (Math.abs(unit.posX - target.tether.posX) >= screen.screenWidth * 2 / 3) {
                match = false;
              }
            }
            else {
              if (Math.abs(unit.posX - target.posX) >= screen.screenWidth * 2 / 3) {
                match = false;
              }
            }
            
          }
          
          if (game.mode == 1)
          {
            if (val == 5)
            {
              if (Math.abs(unit.posX - target.posX) >= 40) {
                match = false;
              }
              
            }
            else if (val == 6)
            {
              if ((Math.abs(unit.posX - target.posX) >= 50) && (Math.abs(unit.posX - target.posX) < 70)) {
                break;
              }
              match = false;
              
            }
            else if (val == 7)
            {
              if ((Math.abs(unit.posX - target.posX) >= 40) && (Math.abs(unit.posX - target.posX) < 50)) {
              
              }
              else
              {
                match = false;
              }
            }
            else if ((val == 8) && 
              (Math.abs(unit.posX - target.posX) < 70)) {
              match = false;
            }
          }
          break;
        // Contact condition: 0 needs no guard or hurt contact and no attackHit on the unit, 1
        // needs the unit in contact, 2 needs attackHit on either side, and 4 needs the target in
        // contact. Any other value passes.
        case 7: 
          boolean inContact = (unit.guardContact) || (unit.hurtContact);
          boolean targetInContact = (target.guardContact) || (target.hurtContact);
          
          if (val == 0)
          {
            if ((inContact) || (unit.attackHit)) {
              match = false;
            }
          }
          else
          {
            if (val == 1)
            {
              if (!inContact)
              {
                match = false; break;
              }
              
            }
            else if (val == 2)
            {
              if ((!unit.attackHit) && (!target.attackHit)) {
                match = false;
              }
            } else if (val == 4)
            {
              if (!targetInContact) {
                match = false;
              }
            }
          }
          break;
        // Hit-type condition: val must equal target.hitType, or the tether's hitStun while
        // tethering.
        case 8: 
          if (isTethering) {
            if (val != target.tether.hitStun) {
              match = false;
            }
          }
          else if (val != target.hitType) {
            match = false;
          }
          break;
        case 9: 
          hasWeight = true;
          break;
        // Random gate that applies only to a grounded unit with no pending script. The row fails
        // when randomInRange(0, 100) exceeds val, so larger values pass more often.
        case 10: 
          if ((!unit.isAirborne()) && (unit.getPendingScript() == null))
          {
            hasChance = true;
            if (screen.randomInRange(0, 100) > val) {
              match = false;
            }
          }
          break;
        }
        
      }
      if (match)
      {
        // Trigger states need an airborne unit whose tryAttack succeeds, pass-restricted actions
        // need isFree, and transition actions need canAct.
        if ((!unit.isTriggerState(action)) || 
          ((unit.isAirborne()) && (unit.tryAttack(action))))
        {
          if ((!unit.canPass(action)) || (unit.isFree(action)))
          {
            if ((!unit.isTransition(action)) || (unit.canAct()))
            {
              // A row without a script condition returns at once if it has a weight condition, and
              // otherwise only on the unit's last animation frame. A row with a script condition
              // is skipped when the unit is grounded, has no pending script and had no chance
              // condition.
              if (!hasScript)
              {
                if (!hasWeight)
                {
                  if (unit.onLastFrame) {
                    return action;
                  }
                  continue;
                }
              }
              else if ((!unit.isAirborne()) && (!hasChance) && (unit.getPendingScript() == null))
              {
                continue;
              }
              return action;
            } } } } }
    return -1;
  }
  
  public void setTarget(Actor2 target) {
    this.target = target;
    load();
  }
  
  public void load()
  {
    String cid = "pub";
    // The shared table loads once for all instances. The rules table is reloaded on every
    // setTarget call, and entries with the same key are replaced.
    if (ruleCache == null)
    {
      ruleCache = new Hashtable();
      loadFile(new StringBuffer().append("c").append(cid).append(".ftg").toString(), ruleCache);
    }
    loadFile(new StringBuffer().append("c").append(unit.getCategory()).append(".ftg").toString(), rules);
  }
  
  private void loadFile(String url, Hashtable ruleTable)
  {
    try
    {
      DataInputStream dis = new DataInputStream(GameScreen2.getSharedState().getMidlet().getClass().getResourceAsStream(url));
      
      dis.readByte();
      dis.readByte();
      byte[][] rtbl = (byte[][])null;
      byte key = 0;
      int nracts = 0;
      int num = 0;
      int nconds = 0;
      // After two skipped header bytes, each record holds an unsigned row count and a signed state
      // key byte. Each row then has an unsigned condition count, the action byte and three bytes
      // per condition. The action is stored last, so one condition (5, 0, 4) with action 12
      // becomes the row {5, 0, 4, 12}.
      while ((num = dis.read()) != -1) {
        nracts = 0xFF & num;
        rtbl = new byte[nracts][0];
        key = dis.readByte();
        for (int i = 0; i < nracts; i++)
        {
          nconds = 0xFF & dis.readByte();
          nconds *= 3;
          num = dis.readByte();
          rtbl[i] = new byte[nconds + 1];
          for (int j = 0; j < nconds; j++) {
            rtbl[i][j] = dis.readByte();
          }
          rtbl[i][nconds] = ((byte)num);
        }
        
        ruleTable.put(new Integer(key), rtbl);
      }
      dis.close();
      GameScreen2.getSharedState().log(new StringBuffer().append("read ").append(url).append(" is succeed!").toString());
    } catch (IOException e) {
      GameScreen2.getSharedState().log(new StringBuffer().append("read ").append(url).append(" error!").toString());
      e.printStackTrace();
    }
  }
}
