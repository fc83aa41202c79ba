/*
 * Runs the non-player actors of a scene: enemies and bosses, thrown arms and their blasts,
 * hit-effect lights, skill effects, traps and story characters. The constructor's type and subtype
 * bytes pick which of these an actor is. initProp fills stats, ranges and item lists from Lua
 * tables and shifts distances left by 10, matching positions that carry 10 fractional bits. Each
 * ai() call goes to one per-kind routine that drives a state machine through changeState;
 * changeState takes actions from the act_* fields and reports each new state to the scene's Lua
 * event hook. hurt fetches idle light actors from the scene and picks a reaction from the attack
 * id, while action(ok) walks story NPCs through dialogs, windows and tips using the shared stage
 * counter.
 */
package cn.tellevex.game.domain;

import cn.tellevex.game.effect.ScreenShake;
import cn.tellevex.game.main.GameMainLogic;
import cn.tellevex.game.main.GameView;
import cn.tellevex.game.main.TMFunctions;
import cn.tellevex.game.util.Constant;
import cn.tellevex.game.window.GameDialog;
import cn.tellevex.game.window.GameSystem;
import cn.tellevex.game.window.GameText;
import cn.tellevex.game.window.GameTip;
import cn.zaldelor.engine.Animation;
import cn.zaldelor.engine.Map;
import cn.zaldelor.lua.BaseLib;
import cn.zaldelor.lua.LuaTable;

import java.util.Vector;

public class GameNPC extends GameCharacter {
    /**
     * Kind values stored in type; initProp and ai() switch on them, and NPC_STORY actors have no
     * per-tick routine but respond to action().
     */
    public static final byte NPC_ENEMY=1;
    public static final byte NPC_ARM=2;
    public static final byte NPC_STORY=3;
    public static final byte NPC_LIGHT=4;
    public static final byte NPC_SKILL=5;
    public static final byte NPC_TRAP=6;

    /**
     * Subtype values for type NPC_ENEMY: ai() sends 0, 1, 3 and 4 to their own boss routines, 5 to
     * ai_FLYER and the four others to ai_General.
     */
    public static final byte NPC_BOSS_GRIFFIN=0;
    public static final byte NPC_BOSS_TREEMAN=1;
    public static final byte NPC_BOSS_GIRL=3;
    public static final byte NPC_BOSS_DRAGON=4;

    public static final byte NPC_MON_FLYER=5;
    public static final byte NPC_MON_KOBOLD=6;
    public static final byte NPC_MON_FISHMAN=10;
    public static final byte NPC_MON_SKELETON=11;
    public static final byte NPC_MON_ZOMBIE=12;

    /**
     * Subtypes of NPC_ARM: the bomb a kobold throws at the end of its attack, which flies on an
     * arc, and the blast it spawns on impact.
     */
    public static final byte NPC_ARM_BOMB=0;
    public static final byte NPC_ARM_BLAST=1;

    /**
     * Subtypes of NPC_SKILL; ai_SKILL has per-tick logic for 0 and 2.
     */
    public static final byte NPC_SKILL_0=0;
    public static final byte NPC_SKILL_1=1;
    public static final byte NPC_SKILL_2=2;

    /**
     * Subtypes of NPC_STORY, each with its own stage sequence in action(); seller and transfer
     * subtypes also keep the data list read in initProp.
     */
    public static final byte NPC_STORY_SELLER=0;
    public static final byte NPC_STORY_BUYER=1;
    public static final byte NPC_STORY_RESUME=2;
    public static final byte NPC_STORY_TRANSFER=3;
    public static final byte NPC_STORY_DIALOG=4;
    public static final byte NPC_STORY_EXCHANGE=5;
    public static final byte NPC_STORY_OTHER=6;
    /**
     * Step counter shared by two users: ai_DRAGON and ai_GIRL use it for movement legs, and
     * action() uses it for dialog steps. action() returns early unless type is NPC_STORY, and ai()
     * runs nothing for that type, so one actor never drives both.
     */
    private byte stage=0;
    /**
     * Spawn point in the same scaled units as x and y, set through setBornXY. Flyers return to it,
     * ai_General patrols around bornX, the dragon walks back to bornX, and a bomb measures its arc
     * height from bornY.
     */
    private int bornX,bornY;
    /**
     * Skill passed to player.attack when a skill effect hits other actors on the player's behalf.
     */
    private Skill skill;

    /**
     * Percent chance that dropItem drops something: it is compared with RandomPositive(100), so 0
     * turns drops off.
     */
    private byte dropProb=0;
    /**
     * Item ids read from a 'data' list: the drop table for fighting NPCs and the stock for
     * sellers.
     */
    private short[] items;
    /**
     * Destination list for NPC_STORY_TRANSFER. action() reads entries 0 to 4 as position x and y,
     * two halves of the level id and the facing, so the list needs at least five numbers.
     */
    private short[] transfer;

    /**
     * Base wait in ticks between attacks. The AI sets ticks to attackFreq*Hp/maxHp, so a wounded
     * foe attacks sooner: 30*50/100 gives 15 ticks at half health, against 30 at full health.
     */
    private byte attackFreq=30;
    /**
     * Action indices passed to changeAction for each state. act_hurt is indexed by reaction kind
     * and act_attack by attackMode, so attackMode must be between 0 and 4 whenever ATTACK is
     * entered.
     */
    private byte act_wait=1;
    /**
     * Action used for TOWAIT. hurt and ai_ARM set it on light and blast actors just before born(),
     * so one pooled actor can play different effects.
     */
    protected byte act_towait=0;
    private byte act_run=2;
    private byte[] act_hurt={4,5,6,7,8};
    private byte[] act_attack={9,10,11,12,13};
    private byte act_die=3;
    private byte act_lay=14;
    private byte act_jump=15;
    /**
     * Horizontal reach in scaled units, compared directly with the x distance to the player.
     */
    private int attackRange;

    /**
     * Patrol limit for ai_General in scaled units. -1 means no limit, 0 means go back and stand
     * near bornX, and a positive value bounds how far it walks from bornX.
     */
    private int walkRange=-1;
    /**
     * Sight rectangle from the Lua 'visual' entry. getVisualBox offsets it before it is tested
     * against the player's collision box.
     */
    private int[] visualbox;
    /**
     * Lua dialog tables shown before and after a story NPC's main step; null skips that dialog.
     */
    private LuaTable startDlg,endDlg;

    /**
     * Hp and maxHp start at 1, so the attackFreq*Hp/maxHp wait has a nonzero divisor even when
     * initProp finds no hp entry. Skill effects, the griffin, flyers and the dragon set
     * checkPhyLayer to false. Skill effects also move at STEP_FAST, and the dragon loads two
     * attackLight animations.
     */
    public GameNPC(int type, int subtype){
        this.type=(byte)type;
        this.subtype=(byte)subtype;
        Hp=1;
        maxHp=1;
        startDlg=null;
        endDlg=null;
        switch(type)
        {
            case NPC_SKILL:
            	checkPhyLayer=false;
            	stepx=Constant.STEP_FAST;
            	break;
            case NPC_TRAP:
            	break;
            case NPC_ENEMY:
                switch(subtype)
                {
                    case NPC_BOSS_GRIFFIN:
                    case NPC_MON_FLYER:
                        checkPhyLayer=false;
                        break;
                    case NPC_BOSS_DRAGON:
                    	attackLight=new Animation[2];
                    	attackLight[0]=Animation.load("M_FiendKingLeft.xani");
                    	attackLight[1]=Animation.load("M_FiendKingRight.xani");
                        checkPhyLayer=false;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * For fighting kinds, 'exprience' and each stat under 'base' is a Lua pair {base, grow} turned
     * into base+level*grow. For example, hp {100, 20} at level 3 gives maxHp 160, and Hp starts
     * full. Results are stored as short. Story NPCs instead keep their dialog tables and a data
     * list. Keys that are missing leave the defaults from the field declarations or the
     * constructor.
     */
    @Override
    public void initProp(LuaTable prop,LuaTable item){
    	int i;

        switch(type){
        	case NPC_ENEMY:
        	case NPC_TRAP:
        	case NPC_ARM:
            // A null prop skips all stat, attack and speed reading, but the item table below is
            // still read.
            if(prop!=null){
                Object obj=prop.rawget("exprience");
                if(obj!=null){
                    LuaTable lt=(LuaTable)obj;
                    int base=(int)BaseLib.rawTonumber(lt.rawget(1)).longValue();
                    int grow=(int)BaseLib.rawTonumber(lt.rawget(2)).longValue();
                    exp=base+level*grow;
                }
                obj=prop.rawget("base");
                if(obj!=null){
                    LuaTable lt=(LuaTable)obj;
                    obj=lt.rawget("hp");
                    if(obj!=null){
                        LuaTable lt2=(LuaTable)obj;
                        int base=(int)BaseLib.rawTonumber(lt2.rawget(1)).longValue();
                        int grow=(int)BaseLib.rawTonumber(lt2.rawget(2)).longValue();
                        maxHp=(short)(base+level*grow);
                        Hp=maxHp;
                    }

                    obj=lt.rawget("mp");
                    if(obj!=null){
                        LuaTable lt2=(LuaTable)obj;
                        int base=(int)BaseLib.rawTonumber(lt2.rawget(1)).longValue();
                        int grow=(int)BaseLib.rawTonumber(lt2.rawget(2)).longValue();
                        maxMp=(short)(base+level*grow);
                        Mp=maxMp;
                    }

                    obj=lt.rawget("phydmg");
                    if(obj!=null){
                        LuaTable lt2=(LuaTable)obj;
                        int base=(int)BaseLib.rawTonumber(lt2.rawget(1)).longValue();
                        int grow=(int)BaseLib.rawTonumber(lt2.rawget(2)).longValue();
                        phyDmg=(short)(base+level*grow);
                    }

                    obj=lt.rawget("phydef");
                    if(obj!=null){
                        LuaTable lt2=(LuaTable)obj;
                        int base=(int)BaseLib.rawTonumber(lt2.rawget(1)).longValue();
                        int grow=(int)BaseLib.rawTonumber(lt2.rawget(2)).longValue();
                        phyDef=(short)(base+level*grow);
                    }

                    obj=lt.rawget("phycrit");
                    if(obj!=null){
                        LuaTable lt2=(LuaTable)obj;
                        int base=(int)BaseLib.rawTonumber(lt2.rawget(1)).longValue();
                        int grow=(int)BaseLib.rawTonumber(lt2.rawget(2)).longValue();
                        phyCrit=(short)(base+level*grow);
                    }

                    obj=lt.rawget("phyten");
                    if(obj!=null){
                        LuaTable lt2=(LuaTable)obj;
                        int base=(int)BaseLib.rawTonumber(lt2.rawget(1)).longValue();
                        int grow=(int)BaseLib.rawTonumber(lt2.rawget(2)).longValue();
                        phyTenacity=(short)(base+level*grow);
                    }

                    obj=lt.rawget("magicdmg");
                    if(obj!=null){
                        LuaTable lt2=(LuaTable)obj;
                        int base=(int)BaseLib.rawTonumber(lt2.rawget(1)).longValue();
                        int grow=(int)BaseLib.rawTonumber(lt2.rawget(2)).longValue();
                        magicDmg=(short)(base+level*grow);
                    }

                    obj=lt.rawget("magicdef");
                    if(obj!=null){
                        LuaTable lt2=(LuaTable)obj;
                        int base=(int)BaseLib.rawTonumber(lt2.rawget(1)).longValue();
                        int grow=(int)BaseLib.rawTonumber(lt2.rawget(2)).longValue();
                        magicDef=(short)(base+level*grow);
                    }

                    obj=lt.rawget("magiccrit");
                    if(obj!=null){
                        LuaTable lt2=(LuaTable)obj;
                        int base=(int)BaseLib.rawTonumber(lt2.rawget(1)).longValue();
                        int grow=(int)BaseLib.rawTonumber(lt2.rawget(2)).longValue();
                        magicCrit=(short)(base+level*grow);
                    }

                    obj=lt.rawget("magicten");
                    if(obj!=null){
                        LuaTable lt2=(LuaTable)obj;
                        int base=(int)BaseLib.rawTonumber(lt2.rawget(1)).longValue();
                        int grow=(int)BaseLib.rawTonumber(lt2.rawget(2)).longValue();
                        magicTenacity=(short)(base+level*grow);
                    }

                    // crit and fatal are read from prop itself, not from 'base', yet they sit
                    // inside the 'base' block, so they are only read when a 'base' table exists.
                    obj=prop.rawget("crit");
                    if(obj!=null)
                        propCrit=(short)BaseLib.rawTonumber(obj).longValue();

                    obj=prop.rawget("fatal");
                    if(obj!=null)
                        propFatal=(short)BaseLib.rawTonumber(obj).longValue();
                }

                obj=prop.rawget("attack");
                if(obj!=null){
                    LuaTable lt=(LuaTable)obj;
                    obj=lt.rawget("attackrange");
                    if(obj!=null){
                        attackRange=(int)BaseLib.rawTonumber(obj).longValue();
                        // The shift puts the range in the same units as x: a Lua value of 40
                        // becomes 40960.
                        attackRange<<=10;
                    }
                    obj=lt.rawget("walkrange");
                    if(obj!=null){
                        walkRange=(int)BaseLib.rawTonumber(obj).longValue();
                        // Same scaling as attackRange; without a 'walkrange' key the limit stays
                        // -1.
                        walkRange<<=10;
                    }
                    obj=lt.rawget("freq");
                    if(obj!=null)
                        attackFreq=(byte)BaseLib.rawTonumber(obj).longValue();

                    obj=lt.rawget("hurtmode");
                    // hurtmode sets the attack id that the AI routines pass to attack() for
                    // contact hits.
                    if(obj!=null)
                        attackId=(byte)BaseLib.rawTonumber(obj).longValue();

                    obj=lt.rawget("visual");
                    if(obj!=null)
                    {
                        LuaTable lt2=(LuaTable)obj;
                        // The array is created once and then reused, so a later call overwrites
                        // entries in place.
                        if(visualbox==null)
                            visualbox=new int[4];

                        // Lua lists start at 1, so entry i goes to visualbox[i-1]; the array holds
                        // at most four entries.
                        for(i=1;i<=lt2.len();i++)
                            visualbox[i-1]=(int)BaseLib.rawTonumber(lt2.rawget(i)).longValue();
                    }
                }

                // 'v' gives the horizontal and vertical step speeds, shifted into scaled units
                // like positions.
                obj=prop.rawget("v");
                if(obj!=null){
                    LuaTable lt=(LuaTable)obj;
                    stepx=(int)BaseLib.rawTonumber(lt.rawget(1)).longValue();
                    stepx<<=10;
                    stepy=(int)BaseLib.rawTonumber(lt.rawget(2)).longValue();
                    stepy<<=10;
                }
            }

            if(item!=null){
                Object obj=item.rawget("drop_prob");
                if(obj!=null)
                    dropProb=(byte)BaseLib.rawTonumber(obj).longValue();

                // A missing or empty data list leaves items null, and dropItem then has nothing to
                // drop.
                LuaTable data=(LuaTable)item.rawget("data");
                if(data!=null&&data.len()!=0)
                {
                    items=new short[data.len()];
                    for(i=1;i<=data.len();i++)
                    {
                        items[i-1]=(short)BaseLib.rawTonumber(data.rawget(i)).longValue();
                    }
                }
            }
            break;
            case NPC_STORY:
                // Dialog tables are stored as they are and handed to GameDialog when action()
                // reaches them.
                Object obj=prop.rawget("start_dlg");
                if(obj!=null)
                    startDlg=(LuaTable)obj;

                Object obj1=prop.rawget("end_dlg");
                if(obj1!=null)
                    endDlg=(LuaTable)obj1;

                LuaTable data=(LuaTable)prop.rawget("data");
                if(data!=null&&data.len()!=0)
                {
	                // Only the transfer and seller subtypes keep the list; buyers and other story
	                // subtypes ignore it.
	                switch(subtype){
	                	case NPC_STORY_TRANSFER:
	                		transfer=new short[data.len()];
		                	for(i=1;i<=data.len();i++)
		                		transfer[i-1]=(short)BaseLib.rawTonumber(data.rawget(i)).longValue();
	                		break;
		                case NPC_STORY_SELLER:
		                	items=new short[data.len()];
		                	for(i=1;i<=data.len();i++)
		                	{
		                		items[i-1]=(short)BaseLib.rawTonumber(data.rawget(i)).longValue();
		                	}
		                    break;
		                case NPC_STORY_BUYER:
		                	break;
	                }
                }

            	break;
        	default:break;
        }
    }

    /**
     * Looks up each stored id with Item.getItem, in order, so entry i of the result matches
     * items[i]; it relies on items having been filled by initProp.
     */
    public Item[] getItems(){
    	Item[] tmp=new Item[items.length];
    	for(int i=0;i<items.length;i++)
    	{
    		tmp[i]=Item.getItem(items[i]);
    	}
    	return tmp;
    }

    /**
     * Griffin boss loop. When its wait runs out, it flies to a point attackRange beside the player
     * at the player's height. It faces the player and attacks on arrival, then flies to a random
     * point with attackMode -1. On reaching that point it waits for an Hp-scaled number of ticks.
     * Contact damage against the player is checked after the state step on every call.
     */
    private void ai_GRIFFIN(){
        GameMainLogic gl=GameMainLogic.getInstance();
        Scene scene=gl.getScene();
        Player player=gl.getPlayer();
        Map map=gl.getScene().getMap();
        switch(state){
            case Constant.ACTOR_STATE_TOWAIT:
                if(ani.isActionEnd(actId,frame)){
                	waiting();
                }
            case Constant.ACTOR_STATE_HURT:
                if(ani.isActionEnd(actId,frame)){
	                // Knockback after the hurt animation: 8192 is 8 units in scaled terms, pushed
	                // opposite to the way it faces.
	                moveBack((direction&Constant.LEFT)!=0?8192:-8192,0);
	                step();
	                waiting();
                }
                break;
            case Constant.ACTOR_STATE_WAIT:
                if(scene.getSceneMode()!=Scene.MODE_SCRIPT){
                    // The post-decrement compares before the drop, and the counter is set back to
                    // 0 once spent. With ticks at 15, the move starts on the 16th call.
                    if(ticks--<=0){
                        ticks=0;
                    	attackMode=0;
                    	if(attackMode==0){
                    		attackId=0;
                    		// Picks the spot attackRange away on the griffin's own side of the
                    		// player, so it approaches without crossing over.
                    		moveTo(x<player.getX()?player.getX()-attackRange:player.getX()+attackRange,player.getY());
                    	}
                    }
                }
                break;
            case Constant.ACTOR_STATE_MOVE:
                step();
                if(attackMode==-1){
                    if(isArrived()){
                        // Hp-scaled pause before the next approach, using the same formula as the
                        // other routines.
                        ticks=attackFreq*Hp/maxHp;
                        waiting();
                    }
                }
                else if(attackMode==0){
                    if(isArrived()){
                        turn(x<player.getX()?Constant.RIGHT:Constant.LEFT);
                        attack();
                    }
                }
                else if(attackMode==1){
                	int[] box=getCollisionBox();
                    if(box[0]<=0||box[2]>=map.getWidth()){
                        vx=-vx;
                        turn(vx<0?Constant.LEFT:Constant.RIGHT);
                        ticks++;
                    }

                    if(box[1]<=0||box[3]>=map.getHeight()){
                        vy=-vy;
                        ticks++;
                    }

                    if(ticks>=7){
                        ticks=attackFreq*Hp/maxHp;
                        waiting();
                    }
                }
                break;
            case Constant.ACTOR_STATE_TODROP:
                // A living griffin goes back to waiting instead of falling; at zero Hp it dies.
                if(Hp>0){
                	waiting();
                }
                else die();
                break;
            case Constant.ACTOR_STATE_ATTACK:
                if(attackMode==0&&ani.isActionEnd(actId, frame)){
                	int[] box=getCollisionBox();
                    // The random range is the map extent minus the box extent, offset by the box's
                    // near edge. For example, map width 800 and box x 100..160 give 100 plus
                    // RandomPositive(740). The result is then shifted into scaled units.
                    destX=(box[0]+TMFunctions.RandomPositive(map.getWidth()+box[0]-box[2]))<<10;
                    destY=(box[1]+TMFunctions.RandomPositive(map.getHeight()+box[1]-box[3]))<<10;
                    moveTo(destX,destY);
                    // attackMode -1 marks the retreat, so the MOVE case waits on arrival instead
                    // of attacking again.
                    attackMode=-1;
                }
                break;
            case Constant.ACTOR_STATE_THREW:
                step();
                break;
            case Constant.ACTOR_STATE_DIE:
                if(ani.isActionEnd(actId, frame)){
                    // When the death animation ends, the drop table is rolled and the actor is
                    // parked idle where it fell.
                    dropItem();
                    idle(x, y);
                }
                break;
            case Constant.ACTOR_STATE_LAY:
                if(ani.isActionEnd(actId, frame)){
                    if(Hp>0){
                    	waiting();
                    }
                    else die();
                }
            default:
                break;
        }
       
       if(canAttack(player))
    	   attack(player,null,attackId);
    }

    /**
     * Treeman boss loop. After its wait, if the player is within attackRange in x, it picks a
     * ground attack or a jump at random; otherwise it walks toward the player until in range. It
     * starts to fall when nothing solid lies under its bottom edge. While attackMode is not -1,
     * its contact hits use attackId 4.
     */
    private void ai_TREEMAN(){
        GameMainLogic gl=GameMainLogic.getInstance();
        Scene scene=gl.getScene();
        Player player=gl.getPlayer();
        Vector npcs=scene.getActors();
        switch(state){
            case Constant.ACTOR_STATE_TOWAIT:
                if(ani.isActionEnd(actId, frame)){
                    waiting();
                    ticks=attackFreq*Hp/maxHp;
                    attackMode=-1;
                }
                break;
            case Constant.ACTOR_STATE_WAIT:
                // Starts a fall when nothing solid lies under its whole bottom edge; returning
                // skips this tick's contact check.
                if(checkBottomAllPhyLayer(Map.PHYLAYER_NONE)){
                    toDrop();
                    return;
                }
                if(scene.getSceneMode()!=Scene.MODE_SCRIPT){
                    if(ticks--<=0){
                        ticks=0;
                        if(Math.abs(x-player.getX())<=attackRange){
                            // attackMode 0 attacks on the spot. Mode 1 passes 24 or 20 to move,
                            // depending on the player's side, and enters TOJUMP, whose animation
                            // end calls jump().
                            attackMode=(byte)TMFunctions.RandomPositive(2);
                            if(attackMode==0)
                                attack();
                            else if(attackMode==1){
                                move(x<player.getX()?24:20);
                                changeState(Constant.ACTOR_STATE_TOJUMP);
                            }
                        }
                        else{
                            move(x<player.getX()?Constant.RIGHT:Constant.LEFT);
                            changeState(Constant.ACTOR_STATE_MOVE);
                        }
                    }
                }
                break;
            case Constant.ACTOR_STATE_MOVE:
                step();
                // In script mode it keeps walking without stopping near the player.
                if(scene.getSceneMode()!=Scene.MODE_SCRIPT&&Math.abs(x-player.getX())<=attackRange) waiting();
                break;
            case Constant.ACTOR_STATE_TODROP:
                step();
                if(ani.isActionEnd(actId, frame)){
                    drop();
                }
                break;
            case Constant.ACTOR_STATE_ATTACK:
                // Shakes the screen on frame 6 of the attack animation.
                if(Animation.getFrame(frame)==6) ScreenShake.start(this);
                if(ani.isActionEnd(actId, frame)){
                    waiting();
                    // Setting attackMode back to -1 ends the window in which contact hits use
                    // attackId 4.
                    attackMode=-1;
                    ticks=attackFreq*Hp/maxHp;
                }
                break;
            case Constant.ACTOR_STATE_TOJUMP:
                step();
                if(ani.isActionEnd(actId, frame)){
                    jump();
                }
                break;
            case Constant.ACTOR_STATE_DROP:
            case Constant.ACTOR_STATE_JUMP:
            case Constant.ACTOR_STATE_THREW:
                step();
                break;
            case Constant.ACTOR_STATE_DIE:
                if(ani.isActionEnd(actId, frame)){
                    dropItem();
                    idle(x, y);
                }
                break;
            case Constant.ACTOR_STATE_HURT:
                if(ani.isActionEnd(actId, frame)){
                    moveBack((direction&Constant.LEFT)!=0?8192:-8192,0);
                    step();
                    waiting();
                }
                break;
            case Constant.ACTOR_STATE_LAY:
                if(ani.isActionEnd(actId,frame)){
                    if(Hp>0){waiting();}
                    else die();
                }
                break;
            default:
                break;
        }
        if(Scene.luaName.equals("level0_1.luac")){
            GameCharacter actor;
            //level0_1 中对所有角色判定攻击，而不只是主角
            for(int i=0;i<npcs.size();i++){
                actor=(GameCharacter)npcs.elementAt(i);
                if(canAttack(actor)){
                    // Contact during an attack or jump uses attackId 4; on a GameNPC target, hurt
                    // answers id 4 with a sideways throw using substate 4.
                    if(attackMode!=-1)
                       attackId=4;
                    attack(actor,null, attackId);
                }
            }
        }
        else
        {
	        if(canAttack(player)){
	            if(attackMode!=-1) attackId=4;
	            attack(player,null, attackId);
	        }
        }
    }

    /**
     * Dragon boss loop. Each time its wait runs out, it draws an attack mode from a range that
     * moves toward modes 2 to 4 as Hp falls. Then it either attacks at once or starts a walk whose
     * legs are counted by stage. Each attack mode shakes the screen on a fixed frame. Contact with
     * the player uses attackId 3.
     */
    private void ai_DRAGON(){
        GameMainLogic gl=GameMainLogic.getInstance();
        Scene scene=gl.getScene();
        Player player=gl.getPlayer();
        switch(state){
            case Constant.ACTOR_STATE_WAIT:
                if(scene.getSceneMode()!=Scene.MODE_SCRIPT){
                    if(ticks--<=0)
                    {
                        ticks=0;
                        
                        // Example with maxHp 1000: Hp 900 draws RandomPositive(2), Hp 700
                        // RandomPositive(3), Hp 500 RandomPositive(2)+2 and Hp 300
                        // RandomPositive(3)+2. Integer division rounds each bound down, and the
                        // top result of 4 still fits act_attack's five entries.
                        if(Hp>maxHp*8/10){
                            attackMode=(byte)TMFunctions.RandomPositive(2);
                        }else if(maxHp*6/10<Hp&&Hp<=maxHp*8/10){
                        	attackMode=(byte)TMFunctions.RandomPositive(3);
                        }
                        else if(maxHp*4/10<Hp&&Hp<=maxHp*6/10){
                            attackMode=(byte)(TMFunctions.RandomPositive(2)+2);
                        }
                        else if(Hp<=maxHp*4/10){
                            attackMode=(byte)(TMFunctions.RandomPositive(3)+2);
                        }
                        
                        // A second draw decides between walking (0) and attacking at once with the
                        // mode just chosen.
                        byte move=(byte)TMFunctions.RandomPositive(2);

                        if(move==0){
                            Map map=gl.getScene().getMap();
                            // The first walk target is RandomPositive(width-600)+300, which keeps
                            // it 300 map units from the left edge; it is shifted into scaled units
                            // while y stays unchanged.
                            int targetX=TMFunctions.RandomPositive(map.getWidth()-600)+300;
                            moveTo(targetX<<10, y);
                            stage=0;
                        }
                        else
                            attack();
                    }
                }
                break;
            case Constant.ACTOR_STATE_MOVE:
                step();
                if(scene.getSceneMode()!=Scene.MODE_SCRIPT&&isArrived()){
                    // Legs of the walk: stage 0 goes to a random x anywhere on the map, stage 1
                    // goes back to bornX, and stage 2 faces left and waits.
                    if(stage==0)
                    {
                        Map map=gl.getScene().getMap();
                        int targetX=TMFunctions.RandomPositive(map.getWidth());
                        moveTo(targetX<<10, y);
                    }
                    else if(stage==1)
                        moveTo(bornX,y);
                    else if(stage==2)
                    {
                        turn(Constant.LEFT);
                        waiting();
                    }
                    // stage keeps counting past 2. It is reset to 0 only when a later wait draws a
                    // walk.
                    stage++;
                }
                break;
            case Constant.ACTOR_STATE_ATTACK:
                if((attackMode==0&&Animation.getFrame(frame)==1)||
                    (attackMode==1&&Animation.getFrame(frame)==1)) ScreenShake.start(this,ScreenShake.SHAKE_UPDOWN,10);
                if(attackMode==2&&Animation.getFrame(frame)==1) ScreenShake.start(this,ScreenShake.SHAKE_UPDOWN,15);
                if((attackMode==4&&Animation.getFrame(frame)==4)||
                    (attackMode==3&&Animation.getFrame(frame)==4)) ScreenShake.start(this,ScreenShake.SHAKE_UPDOWN,10);
                if(ani.isActionEnd(actId, frame)){
                    waiting();
                    attackMode=-1;
                    ticks=attackFreq*Hp/maxHp;
                }
                break;
            case Constant.ACTOR_STATE_DIE:
                if(ani.isActionEnd(actId, frame)){
                    dropItem();
                    idle(x, y);
                }
                break;
            // The dragon's hurt calls lay() at zero Hp instead of throwing it, and here LAY goes
            // straight to die without the Hp check used by the other routines.
            case Constant.ACTOR_STATE_LAY:
                if(ani.isActionEnd(actId,frame)){
                	die();
                }
                break;
            default:
                break;
        }
        if(canAttack(player))
        	attack(player,null,3);
    }

    /**
     * Girl boss loop. While waiting she keeps facing the player; when the wait runs out she dashes
     * to 150 units past the player on the side she faces, which takes her through the player's
     * position. In mode 0 she then closes to 50 units on her own side and attacks. In mode 1 she
     * dashes past twice more before waiting again. stage counts the legs and is cleared after the
     * attack or the last leg.
     */
    private void ai_GIRL(){
        GameMainLogic gl=GameMainLogic.getInstance();
        Scene scene=gl.getScene();
        Player player=gl.getPlayer();
        switch(state){
            case Constant.ACTOR_STATE_TOWAIT:
                if(ani.isActionEnd(actId,frame)){
                    waiting();
                }
                break;
            case Constant.ACTOR_STATE_WAIT:
                if(checkBottomAllPhyLayer(Map.PHYLAYER_NONE)){
                    toDrop();
                    return;
                }
                if(scene.getSceneMode()!=Scene.MODE_SCRIPT){
                    turn(x>=player.getX()?Constant.LEFT:Constant.RIGHT);
                    if(ticks--<=0)
                    {
                        stage=0;
                        ticks=0;
                    	attackMode=(byte)TMFunctions.RandomPositive(2);
                        // 150*1024 is 150 units in scaled terms, beyond the player on the side she
                        // faces.
                        moveTo((direction&Constant.LEFT)!=0?player.getX()-150*1024:player.getX()+150*1024,y);
                    }
                }
                break;
            case Constant.ACTOR_STATE_MOVE:
            	// Contact while dashing uses attackId 4; ATTACK switches it to 3, and waiting sets
            	// it back to 0.
            	attackId=4;
                step();
                if(isArrived()){
                    // She turns to the player first, so the side tests below use her new facing.
                    turn(x>=player.getX()?Constant.LEFT:Constant.RIGHT);
	                if(stage==0){
                        if(attackMode==0)   
                        	moveTo((direction&Constant.LEFT)!=0?player.getX()+50*1024:player.getX()-50*1024,y);
                        else 
                        	moveTo((direction&Constant.LEFT)!=0?player.getX()-150*1024:player.getX()+150*1024,y);
                        stage++;
	                }
	                else if(stage==1){
	                	if(attackMode==0)
	                		attack();
	                	else
	                		moveTo((direction&Constant.LEFT)!=0?player.getX()-150*1024:player.getX()+150*1024,y);
	                	stage++;
	                }
	                else if(stage==2){
	                	waiting();
	                	ticks=attackFreq*Hp/maxHp;
	                	attackMode=-1;
	                	attackId=0;
	                	stage=0;
	                }
                }
                break;
            case Constant.ACTOR_STATE_TODROP:
                if(ani.isActionEnd(actId, frame)){
                	drop();
                }
                break;
            case Constant.ACTOR_STATE_ATTACK:
            	attackId=3;
                // Shakes the screen with strength 5 while the attack animation shows frame 0, and
                // keeps her facing the player outside script mode.
                if(Animation.getFrame(frame)==0) ScreenShake.start(this,ScreenShake.SHAKE_UPDOWN,5);
                if(scene.getSceneMode()!=Scene.MODE_SCRIPT)
                	turn(x>=player.getX()?Constant.LEFT:Constant.RIGHT);
                if(ani.isActionEnd(actId,frame)){
                    waiting();
                    ticks=attackFreq*Hp/maxHp;
	                attackMode=-1;
	                attackId=0;
	                stage=0;
                }
                break;
            case Constant.ACTOR_STATE_TOJUMP:
                step();
                if(ani.isActionEnd(actId, frame)){
                    jump();
                }
                break;
            case Constant.ACTOR_STATE_DROP:
            case Constant.ACTOR_STATE_JUMP:
            case Constant.ACTOR_STATE_THREW:
            	step();
            	break;
            case Constant.ACTOR_STATE_DIE:
                if(ani.isActionEnd(actId, frame)){
                    dropItem();
                    idle(x, y);
                }
                break;
            case Constant.ACTOR_STATE_LAY:
                if(ani.isActionEnd(actId,frame)){
                	if(Hp>0) waiting();
	                else die();
                }
                break;   
            case Constant.ACTOR_STATE_HURT:
                if(ani.isActionEnd(actId, frame)){
	                moveBack((direction&Constant.LEFT)!=0?8192:-8192,0);
	                step();
	                waiting();
                }
                break;
            default:
                break;
        }
        //level3_4 中对所有角色判定攻击
        if(Scene.luaName.equals("level3_4.luac"))
        {
	        Vector npcs=gl.getScene().getActors();
	        
	        for(int i=0;i<npcs.size();i++)
	        {
	        	GameCharacter actor=(GameCharacter)npcs.elementAt(i);
	        	if(canAttack(actor))
	        		attack(actor,null,attackId);
	        }
        }
        else
        {
	        if(canAttack(player))
	            attack(player,null, attackId);
        	
        }
    }

    /**
     * Skill effects deal damage on the player's behalf. While the effect's animation plays, each
     * other actor that canAttack accepts is attacked by the player with the stored skill: attackId
     * 4 for subtype 0 and 3 for subtype 2. Subtype 2 also moves each tick. When the animation
     * ends, the effect goes idle and stops hitting.
     */
    private void ai_SKILL(){
    	GameMainLogic gl=GameMainLogic.getInstance();
        Player player=gl.getPlayer();
        Vector actors=gl.getScene().getActors();
        switch(subtype){
            case NPC_SKILL_0:
            	GameCharacter actor;
                // The break leaves the switch, so no hits are tested on the tick the effect ends.
                if(ani.isActionEnd(actId, frame)){
                    idle();
                    break;
                }
            	for(int i=actors.size()-1;i>=0;i--){
            		actor=(GameCharacter)actors.elementAt(i);
            		// Skips the player, so the effect cannot hit the one it attacks for.
            		if(actor!=player){
            			if(canAttack(actor))
            				player.attack(actor,skill,4);
            		}
            	}
                break;
            case NPC_SKILL_2:
            	step();
                if(ani.isActionEnd(actId,frame)){
                    idle();
                    break;
                }
            	for(int i=actors.size()-1;i>=0;i--)
            	{
            		actor=(GameCharacter)actors.elementAt(i);
            		if(actor!=player)
            		{
            			if(canAttack(actor))
            				player.attack(actor,skill,3);
            		}
            	}
            	break;
            default:
                break;
           }
    }

    /**
     * Advances a story NPC by one step per call; ok carries the answer to a yes/no tip shown on an
     * earlier call. Each subtype moves stage through a start dialog, its main window or tip, an
     * optional end dialog and back to 0. The call does nothing for other types or while the NPC is
     * initing or idle.
     */
    public void action(boolean ok){
        if(type!=NPC_STORY) return;
        if(state==Constant.ACTOR_STATE_INITING||state==Constant.ACTOR_STATE_IDLE) return;
        GameMainLogic gl=GameMainLogic.getInstance();
        Scene scene=gl.getScene();
        Player player=gl.getPlayer();
        //根据npc的类型，找到相应的剧情对话
        GameDialog dialog;
        switch(subtype){
            case NPC_STORY_SELLER:
            	// When a start dialog exists, the break ends this call after showing it; without
            	// one, the same call goes straight on to the stage-1 step.
            	if(stage==0){
                    stage=1;
                    if(startDlg!=null)
                    {
                    	dialog=new GameDialog(startDlg);
                        dialog.setNpc(this);
                        scene.add(dialog);
                        break;
                    }
                }
                if(stage==1){
                	// Builds and inits GameSystem(50) bound to this NPC and adds it to the game
                	// logic, not to the scene.
                	GameSystem gs=new GameSystem(50);
                	gs.setNpc(this);
                	gs.init();
                	GameMainLogic.getInstance().add(gs);
                	stage=2;
                }
                else if(stage==2){
                    // Without an end dialog the cycle goes back to 0 on this call; with one, stage
                    // 3 makes the next call reset it.
                    if(endDlg!=null)
                    {
                    	dialog=new GameDialog(endDlg);
                        dialog.setNpc(this);
                        scene.add(dialog);
                        stage=3;
                    }
                    else
                    {
                    	stage=0;
                    }
                }
                else if(stage==3) stage=0;
            	break;
            case NPC_STORY_BUYER:
                if(stage==0){
                    stage=1;
                    if(startDlg!=null)
                    {
                    	dialog=new GameDialog(startDlg);
                        dialog.setNpc(this);
                        scene.add(dialog);
                        break;
                    }
                }
                if(stage==1){
                	// Same sequence as the seller, with GameSystem(51) as the main window.
                	GameSystem gs=new GameSystem(51);
                	gs.setNpc(this);
                	gs.init();
                	GameMainLogic.getInstance().add(gs);
                	stage=2;
                }
                else if(stage==2){
                    if(endDlg!=null){
                    	dialog=new GameDialog(endDlg);
                        dialog.setNpc(this);
                        scene.add(dialog);
                        stage=3;
                    }
                    else{
                    	stage=0;
                    }
                }
                else if(stage==3) stage=0;
                break;
            case NPC_STORY_RESUME:
            {
                if(stage==0){
                    stage=1;
                    if(startDlg!=null)
                    {
                    	dialog=new GameDialog(startDlg);
                        dialog.setNpc(this);
                        scene.add(dialog);
                        break;
                    }
                }
                if(stage==1){
                	// Cost is one money unit per missing Hp or Mp point. For example, Hp 70/100
                	// and Mp 40/50 cost 30+10 = 40.
                	int cost=player.getMaxMp()-player.getMp()+player.getMaxHp()-player.getHp();
                	// With Hp and Mp full, no prompt is shown. Stage goes to 3 if there is an end
                	// dialog; otherwise it stays 1 and the next call checks again.
                	if(cost<=0){
                		if(endDlg!=null)
                		{
                			dialog=new GameDialog(endDlg);
                			dialog.setNpc(this);
                			scene.add(dialog);
                			stage=3;
                		}
                	}
                	else{
                        // Prompt with the cost placed between two string-table entries and two
                        // button labels; stage 2 then waits for the answer passed in as ok.
                        GameTip gt=new GameTip(20,120,GameMainLogic.getString(190)+cost+GameMainLogic.getString(191),GameMainLogic.getString(2),GameMainLogic.getString(3),GameText.COLOR_BLUE);
                        gt.setNpc(this);
                        scene.add(gt);
                        stage=2;
                	}
                }
                else if(stage==2)
                {
                	if(ok)
                	{
                		// Cost is worked out again because the player's Hp, Mp or money may have
                		// changed since the prompt.
                		int cost=player.getMaxMp()-player.getMp()+player.getMaxHp()-player.getHp();
                		if(player.getMoney()<cost){
                			// With too little money, a message tip is added to the game logic and
                			// nothing is charged; the end dialog still follows.
                			GameTip gt=new GameTip(20,120,GameMainLogic.getString(192),null,GameMainLogic.getString(4),GameText.COLOR_BLUE);
                			gl.add(gt);
                		}
                		else{
                			// Charges the cost, then refills Hp and Mp to their maximums.
                			player.setMoney(player.getMoney()-cost);
                			player.setHp(player.getMaxHp());
                			player.setMp(player.getMaxMp());
                		}
                	}
                	if(endDlg!=null)
                    {
                    	dialog=new GameDialog(endDlg);
                        dialog.setNpc(this);
                        scene.add(dialog);
                        stage=3;
                    }
                    else
                    {
                    	stage=0;
                    }
                }
                else if(stage==3) stage=0;
            }
            break;
            case NPC_STORY_DIALOG:
                if(stage==0){
                    stage=1;
                    if(startDlg!=null){
                    	dialog=new GameDialog(startDlg);
                        dialog.setNpc(this);
                        scene.add(dialog);
                        break;
                    }
                }
                if(stage==1){
                    if(endDlg!=null)
                    {
                    	dialog=new GameDialog(endDlg);
                        dialog.setNpc(this);
                        scene.add(dialog);
                        stage=2;
                    }
                    else{
                    	stage=0;
                    }
                }
                else if(stage==2) stage=0;
                break;
            case NPC_STORY_EXCHANGE:
                if(stage==0)
                {
                    stage=1;
                    if(startDlg!=null)
                    {
                        dialog=new GameDialog(startDlg);
                        dialog.setNpc(this);
                        scene.add(dialog);
                        break;
                    }
                }
                if(stage==1)
                {
                	// Builds and inits a GameSystem with 53 and goes back to stage 0 on the same
                	// call.
                	GameSystem  gs=new GameSystem(53);
                    gs.init();
                    stage=0;
                }
            	break;
            case NPC_STORY_TRANSFER:
            	if(stage==0){
                    stage=1;
                    if(startDlg!=null)
                    {
                    	dialog=new GameDialog(startDlg);
                        dialog.setNpc(this);
                        scene.add(dialog);
                        break;
                    }
                }
                if(stage==1){
                	// Confirmation tip; the next call reads the answer through ok.
                	GameTip gt=new GameTip(20,120,GameMainLogic.getString(187),GameMainLogic.getString(2),GameMainLogic.getString(3),GameText.COLOR_BLUE);
                	gt.setNpc(this);
                	scene.add(gt);
                	stage=2;
                }
                else if(stage==2){
                	// stage goes back to 0 whether or not the player confirmed.
                	stage=0;
                	if(ok&&transfer!=null){
                		//传送
                		player.setXYD(transfer[0]<<10, transfer[1]<<10, (byte)transfer[4]);
                		// The level id puts transfer[2] in the high 16 bits and transfer[3] in the
                		// low ones, so 1 and 2 give 65538; the position above is shifted into
                		// scaled units.
                		gl.loadGameLevel((transfer[2]<<16)|transfer[3]);
                	}
                }
                break;
        }
    }

    /**
     * Traps have no states of their own: they hit the player each call that canAttack allows,
     * using the attack id from 'hurtmode'.
     */
    private void ai_TRAP(){
    	Player player=GameMainLogic.getInstance().getPlayer();
    	if(canAttack(player))
            attack(player,null, attackId);
    }

    /**
     * Drops only when there is a chance and a non-empty list. The map tile checked is one unit
     * above y, so a y exactly on a boundary counts in the upper tile: y 32 with tile height 16
     * gives row (32-1)/16 = 1, not 2. Its physical info, masked to the low 6 bits, must be
     * PHYLAYER_NONE.
     */
    private void dropItem(){
        if(dropProb!=0&&items!=null&&items.length!=0)
        {
            Map map=GameMainLogic.getInstance().getScene().getMap();
            int row=((y>>10)-1)/map.getTileH();
            int col=(x>>10)/map.getTileW();
            int info=map.getPhysicalLayerInfo(row, col)&0x3f;
            if(info==Map.PHYLAYER_NONE)
            {
                // A dropProb of 25 passes when RandomPositive(100) is below 25, and then one id is
                // picked from items by a further draw.
                if(TMFunctions.RandomPositive(100)<dropProb){
                    int index=TMFunctions.RandomPositive(items.length);
                    Item item=Item.getItem(items[index]);
                    // An id that Item.getItem cannot resolve drops nothing.
                    if(item!=null){
                    	item.drop(x,y);
                    }
                }
            }
        }
    }

    public void setSkill(Skill skill){
        this.skill=skill;
    }

    /**
     * Ignores repeated states and, while IDLE, every state except INITING, so an idle actor stays
     * idle until it is initialised again. It picks the action for the new state and then fires
     * EVT_STATE_ENTER to the scene's Lua hook with the state boxed as a Long.
     */
    @Override
    public synchronized void changeState(int state){
    	if(this.state==Constant.ACTOR_STATE_IDLE&&state!=Constant.ACTOR_STATE_INITING) return;
    	if(this.state==state) return;
    	byte oldState=this.state;
        this.state=(byte)state;
        switch(state){
            case Constant.ACTOR_STATE_TOWAIT:
                changeAction(act_towait);
                break;
            case Constant.ACTOR_STATE_WAIT:
            	// Skill subtype 0 picks its wait action from RandomPositive(8) each time it enters
            	// WAIT.
            	if(type==NPC_SKILL&&subtype==NPC_SKILL_0)
            		act_wait=(byte)TMFunctions.RandomPositive(8);

                changeAction(act_wait);
                break;
            case Constant.ACTOR_STATE_MOVE:
            case Constant.ACTOR_STATE_FLY:
                changeAction(act_run);
                break;
            case Constant.ACTOR_STATE_TODROP:
            case Constant.ACTOR_STATE_DROP:
            	// Substate 0 falls using the jump action; any other substate uses act_hurt[3].
            	if(substate==0)
            		changeAction(act_jump);
            	else
            		changeAction(act_hurt[3]);
                break;
            case Constant.ACTOR_STATE_ATTACK:
                // attackMode must be set before entering ATTACK, since it indexes act_attack.
                changeAction(act_attack[attackMode]);
                break;
            case Constant.ACTOR_STATE_TOJUMP:
            case Constant.ACTOR_STATE_JUMP:
                changeAction(act_jump);
                break;
            case Constant.ACTOR_STATE_DIE:
                changeAction(act_die);
                break;
            case Constant.ACTOR_STATE_THREW:
            	// Substates 1 and 4 get act_hurt[2], and a throw straight out of TOWAIT gets
            	// act_hurt[4]. Any other case keeps the action already playing, which is how
            	// hurt's changeAction(act_hurt[2]) before a substate-3 throw stays on screen.
            	if(substate==1||substate==4)
            		changeAction(act_hurt[2]);
            	else if(oldState==Constant.ACTOR_STATE_TOWAIT){
            		changeAction(act_hurt[4]);
            	}
                break;
            case Constant.ACTOR_STATE_LAY:
            	changeAction(act_lay);
            	break;
            default:
                break;
        }
        Scene scene=GameMainLogic.getInstance().getScene();
        if(scene!=null)
        	scene.luaEvent(Constant.EVT_STATE_ENTER,this,new Long(state));
        
    }

    /**
     * Runs one AI tick for this actor's kind and subtype. Story NPCs only react to action(), and
     * subtypes without a case do nothing.
     */
    @Override
    public void ai(){
        switch(type){
        case NPC_ARM:
        	ai_ARM();
        	break;
        case NPC_ENEMY:
            switch(subtype)
            {
                case NPC_BOSS_GRIFFIN:
                    ai_GRIFFIN();
                    break;
                case NPC_BOSS_TREEMAN:
                    ai_TREEMAN();
                    break;
                case NPC_BOSS_GIRL:
                    ai_GIRL();
                    break;
                case NPC_BOSS_DRAGON:
                    ai_DRAGON();
                    break;
                case NPC_MON_FISHMAN:
                case NPC_MON_KOBOLD:
                case NPC_MON_SKELETON:
                case NPC_MON_ZOMBIE:
                    ai_General();
                    break;
                case NPC_MON_FLYER:
                    ai_FLYER();
                    break;
                default:
                    break;
            }
            break;
        case NPC_TRAP:
        	ai_TRAP();
        	break;
        case NPC_STORY:
            break;
        case NPC_SKILL:
                ai_SKILL();
        	break;
        case NPC_LIGHT:
        	ai_LIGHT();
        	break;
        default:
            break;
        }
    }

    /**
     * Applies a hit: it spawns effect lights, subtracts the damage, then kills, throws or staggers
     * the NPC according to attackId, and finally shows the damage number. The dragon skips every
     * reaction except lay() at zero Hp.
     */
    @Override
    public void hurt(GameCharacter attacker, Skill skill,int attackId,int hurt,int hurtMode){
        GameNPC light;
        GameMainLogic gl=GameMainLogic.getInstance();
        Scene scene=gl.getScene();
        // A hit from anything but a GameNPC tries to spawn a subtype-0 light whose action is
        // attackId and whose facing copies the attacker. It appears 48 units above y, since 3<<14
        // is 48*1024.
        if(!(attacker instanceof GameNPC))
        {
            light=(GameNPC)scene.getIdleActor(GameNPC.NPC_LIGHT,0);
            if(light!=null)
            {
                light.act_towait=(byte)attackId;
                light.direction=attacker.direction;
                light.born(x,y-(3<<14));
            }
        }
        // Each hit also tries to spawn a subtype-1 light with an action from RandomPositive(4) at
        // the same spot.
        light=(GameNPC)scene.getIdleActor(GameNPC.NPC_LIGHT,1);
        if(light!=null)
        {
            light.act_towait=(byte)TMFunctions.RandomPositive(4);
            light.born(x,y-(3<<14));
        }
        // On attackId 4 hits, a draw below 20 out of 100 spawns a subtype-2 light at the camera
        // plus (300, 180) units, and ai_LIGHT keeps it there as the camera moves.
        if(attackId==4&&TMFunctions.RandomPositive(100)<20)
        {
        	light=(GameNPC)scene.getIdleActor(GameNPC.NPC_LIGHT,2);
        	if(light!=null)
        	{
        		light.act_towait=0;
        		GameView gv=GameMainLogic.getInstance().getGameView();
        		int centerX=gv.getCameraX()+300*1024;
        		int centerY=gv.getCameraY()+180*1024;
        		light.born(centerX, centerY);
        	}
        }
        Hp-= hurt;
        if(subtype==NPC_BOSS_DRAGON){
        	                if(Hp<=0) lay();
        }
        else if(Hp<=0){
            // A lethal hit throws the body away from the attacker and 48 units upward with
            // substate 1, which changeState maps to act_hurt[2]; a Player attacker gains this
            // NPC's exp.
            threw(x<attacker.getX()?-stepx:stepx,-48*1024,1);
            if(attacker instanceof Player)
            {
                Player player=(Player)attacker;
                player.setExp(player.getExp()+exp);
            }
        }
        else{
            // Keeps the high nibble of direction and sets the low one opposite to the attacker's
            // facing: an attacker facing left makes the NPC face right, toward it.
            direction&=0xf0;
            direction|=((attacker.direction&Constant.LEFT)!=0?Constant.RIGHT:Constant.LEFT);
            // Ids 0 and 1 play a hurt action and enter HURT, while ids 2 to 6 throw the NPC with
            // their own speeds and substates.
            if(attackId==0){
                changeAction(act_hurt[0]);
                changeState(Constant.ACTOR_STATE_HURT);
            }
            else if(attackId==1){
                changeAction(act_hurt[1]);
                changeState(Constant.ACTOR_STATE_HURT);
            }
            else if(attackId==2||attackId==3){
            	// The action is set before threw() because changeState does not choose a THREW
            	// action for substate 3.
            	changeAction(act_hurt[2]);
                int tmp=3*1024;
                if(x<attacker.getX()) tmp=-tmp;
                threw(tmp,-28*1024,3);
            }
            else if(attackId==4){
            	int speed;
            	// Id 4 throws at least at Constant.STEP_X, or at the NPC's own stepx when that is
            	// larger.
            	if(stepx<Constant.STEP_X) speed=Constant.STEP_X;
            	else speed=stepx;
            	threw(x<attacker.getX()?-speed:speed,10*1024,4);
            }
            else if(attackId==5){
                threw(x<attacker.getX()?-12*1024:12*1024,-20*1024,3);
            }
            else if(attackId==6)
            {
                threw(x<attacker.getX()?-4*1024:4*1024,-36*1024,1);
            }
        }
        // Zero or negative damage shows no number.
        if(hurt>0) tipNumber(hurt, hurtMode);
    }

    /**
     * Records the spawn point used later for patrol limits, returning home and the bomb's arc.
     */
    public void setBornXY(int x,int y){
            bornX=x;
            bornY=y;
    }

    /**
     * Copies visualbox into a fresh array, so translateBox works on the copy and the stored values
     * stay as read. It needs visualbox to have been filled from the 'visual' entry.
     */
    private int[] getVisualBox(){
        int[] box=new int[4];
        System.arraycopy(visualbox, 0, box, 0, visualbox.length);
        return translateBox(box);
    }

    /**
     * Flyer loop. It hovers until the player enters its visual box, dives to a point beside and
     * above the player, and attacks on arrival. Then it flies back to its spawn point with
     * attackMode -1, so it waits on arrival. Hurt and thrown states also send it home.
     */
    private void ai_FLYER(){
    	GameMainLogic gl=GameMainLogic.getInstance();
        Scene scene=gl.getScene();
        Player player=gl.getPlayer();
        switch(state){
        case Constant.ACTOR_STATE_TOWAIT:
            if(ani.isActionEnd(actId,frame)){
                waiting();
            }
            break;
        case Constant.ACTOR_STATE_WAIT:
            if(scene.getSceneMode()!=Scene.MODE_SCRIPT){
                if(TMFunctions.intersectRect(getVisualBox(), player.getCollisionBox())){
                	// Target is attackRange beside the player on the flyer's side and 80 units
                	// above the player.
                	moveTo(x<player.getX()?player.getX()-attackRange:player.getX()+attackRange,player.getY()-80*1024);
                	attackMode=0;
                }
            }
            break;
        case Constant.ACTOR_STATE_MOVE:
            step();
            if(isArrived())
            {
	            // attackMode -1 marks the trip home, so arrival there leads to waiting, not
	            // another attack.
	            if(scene.getSceneMode()!=Scene.MODE_SCRIPT&&attackMode!=-1)
	            {
	            	turn(x<player.getX()?Constant.RIGHT:Constant.LEFT);
	                attack();
	            }
	            else
	                waiting();
            }
            break;
        case Constant.ACTOR_STATE_TODROP:
            if(Hp>0) waiting();
            else die();
            break;
        case Constant.ACTOR_STATE_ATTACK:
            if(ani.isActionEnd(actId, frame)){
                moveTo(bornX, bornY);
                attackMode=-1;
                // Sets the Hp-scaled wait, which this routine's WAIT case does not read.
                ticks=attackFreq*Hp/maxHp;
            }
            break;
        case Constant.ACTOR_STATE_HURT:
            if(ani.isActionEnd(actId, frame)){
                moveBack((direction&Constant.LEFT)!=0?8192:-8192,0);
                step();
                // The moveTo call is skipped when the flyer already sits on its spawn point.
                if(x!=bornX||y!=bornY)
                	moveTo(bornX, bornY);
                waiting();
            }
            break;
        case Constant.ACTOR_STATE_THREW:
        	step();
        	// While thrown it keeps stepping and heads home if still alive; at zero Hp it dies.
        	if(Hp>0){
        		if(x!=bornX||y!=bornY){
				    moveTo(bornX, bornY);
        		}
        	}
        	else die();
        	break;
        case Constant.ACTOR_STATE_DIE:
            if(ani.isActionEnd(actId, frame)){
                dropItem();
                idle(x, y);
            }
            break;
        case Constant.ACTOR_STATE_LAY:
            if(ani.isActionEnd(actId,frame)){
                if(Hp>0) waiting();
                else die();
            }
            break;
        default:
            break;
        }
        if(canAttack(player))
        	attack(player,null,attackId);
    }

    /**
     * Ground monster loop. It patrols around bornX, chases and attacks the player once the player
     * is inside its visual box, stops or turns at walls and ledges, and falls when the ground
     * under it vanishes. A kobold also launches a bomb at the end of each attack. Between attacks
     * the wait is Hp-scaled.
     */
    private void ai_General(){
        GameMainLogic gl=GameMainLogic.getInstance();
        Scene scene=gl.getScene();
        Player player=gl.getPlayer();
        switch(state){
        case Constant.ACTOR_STATE_TOWAIT:
            if(ani.isActionEnd(actId,frame)){
                waiting();
            }
            break;
        case Constant.ACTOR_STATE_WAIT:
            if(checkBottomAllPhyLayer(Map.PHYLAYER_NONE)){
                toDrop();
                return;
            }
            if(scene.getSceneMode()!=Scene.MODE_SCRIPT){
                // The unbraced if takes the whole chain below, and the else branches belong to the
                // inner sight test, so nothing is decided until ticks runs out.
                if(ticks--<=0)
                    if(TMFunctions.intersectRect(getVisualBox(), player.getCollisionBox())){
                    	// Inside attackRange it faces the player and attacks; returning skips the
                    	// contact check this tick.
                    	if(Math.abs(x-player.getX())<attackRange){
                    		attackMode=0;
                    		turn(x>=player.getX()?Constant.LEFT:Constant.RIGHT);
                    		attack();
                    		return;
                    	}
                    	else 
                    	{
                    		move(x>player.getX()?Constant.LEFT:Constant.RIGHT);
                    		changeState(Constant.ACTOR_STATE_MOVE);
                    	}
                    }
                    else if(walkRange>=0&&Math.abs(x-bornX)>walkRange+5*1024){
                    	move(x>bornX?Constant.LEFT:Constant.RIGHT);
                    	changeState(Constant.ACTOR_STATE_MOVE);
                    }
                    else if(walkRange!=0){
	                    move(direction&0x0F);
	                    changeState(Constant.ACTOR_STATE_MOVE);
                    }
            }
            break;
        case Constant.ACTOR_STATE_MOVE:
            if(scene.getSceneMode()==Scene.MODE_SCRIPT){
                step();
                return;
            }

            if(TMFunctions.intersectRect(getVisualBox(), player.getCollisionBox())){
            	if(Math.abs(x-player.getX())<attackRange){
            		attackMode=0;
            		turn(x>=player.getX()?Constant.LEFT:Constant.RIGHT);
            		attack();
            		return;
            	}
            	//被阻挡或前方无地面时等待
                else if(checkStepX(vx, 0)==0||(!checkBottomPhyLayer(Map.PHYLAYER_45)&&checkNextStepBottomPhyLayer(Map.PHYLAYER_NONE))){
                	waiting();
                	// ticks 10 gives a short pause before the next decision, so it does not retry
                	// every tick.
                	ticks=10;
                	return;
                }
            }
            else{
                //超出巡逻范围、被阻挡或前方无地面时反向
                if((walkRange>=0&&bornY==y&&(((direction&Constant.LEFT)!=0&&(bornX-x>walkRange))||((direction&Constant.RIGHT)!=0&&(x-bornX>walkRange))))||checkStepX(vx, 0)==0||(!checkBottomPhyLayer(Map.PHYLAYER_45)&&checkNextStepBottomPhyLayer(Map.PHYLAYER_NONE))){
                    // The patrol-range test applies only when y equals bornY. If the new direction
                    // is blocked too, walkRange becomes -1 and the range limit is dropped from
                    // then on.
                    vx=-vx;
                    turn(vx<=0?Constant.LEFT:Constant.RIGHT);
                    if(walkRange!=-1&&(checkStepX(vx, 0)==0||(!checkBottomPhyLayer(Map.PHYLAYER_45)&&checkNextStepBottomPhyLayer(Map.PHYLAYER_NONE)))) walkRange=-1;
                    return;
                }
                else if(walkRange==0&&Math.abs(x-bornX)<5*1024){
                    waiting();
                    return;
                }
            }
            step();
            break;
        case Constant.ACTOR_STATE_ATTACK:
            if(ani.isActionEnd(actId, frame)){
            	if(subtype==NPC_MON_KOBOLD){
                    // A kobold takes an idle bomb from the scene and launches it 24 units ahead
                    // and 36 units up, owned by this kobold. It records that point as the bomb's
                    // origin, then moves the bomb in the kobold's facing.
                    GameNPC arm=(GameNPC)scene.getIdleActor(GameNPC.NPC_ARM, GameNPC.NPC_ARM_BOMB);
                    if(arm!=null){
                        arm.gameActor=this;
                        arm.born((direction&Constant.LEFT)!=0?x-24*1024:x+24*1024,y-36*1024);
                        arm.setBornXY(arm.getX(),arm.getY());
                        // act_run 0 is the action the bomb plays in MOVE.
                        arm.act_run=0;
                        arm.move(direction);
                        arm.changeState(Constant.ACTOR_STATE_MOVE);
                    }
            	}
                turn(x>=player.getX()?Constant.LEFT:Constant.RIGHT);
                waiting();
                // Faces the player again and waits for attackFreq*Hp/maxHp ticks.
                ticks=attackFreq*Hp/maxHp;
            }
            break;
        case Constant.ACTOR_STATE_TODROP:
            step();
            if(ani.isActionEnd(actId, frame)){
                drop();
            }
            break;
        case Constant.ACTOR_STATE_DROP:
        case Constant.ACTOR_STATE_JUMP:
        case Constant.ACTOR_STATE_THREW:
            step();
            break;
        case Constant.ACTOR_STATE_DIE:
            if(ani.isActionEnd(actId, frame)){
                dropItem();
                idle(x, y);
            }
            break;
        case Constant.ACTOR_STATE_HURT:
            if(ani.isActionEnd(actId, frame)){
	                moveBack((direction&Constant.LEFT)!=0?8192:-8192,0);
	                step();
	                waiting();
                }
                break;
        case Constant.ACTOR_STATE_LAY:
            if(ani.isActionEnd(actId,frame)){
                if(Hp>0) waiting();
                else die();
            }
            break;
        case Constant.ACTOR_STATE_TOJUMP:
            step();
            if(ani.isActionEnd(actId, frame)){
                jump();
            }
            break;
        default:
            break;
        }
        if(canAttack(player))
        	attack(player,null,attackId);
    }

    /**
     * Runs thrown arms: a blast hits the player while its TOWAIT animation plays, then idles, and
     * a bomb flies on an arc until it meets the player or the ground.
     */
    private void ai_ARM(){
    	GameMainLogic gl=GameMainLogic.getInstance();
        Player player=gl.getPlayer();
        switch(subtype){
        case NPC_ARM_BLAST:
            switch(state){
            case Constant.ACTOR_STATE_TOWAIT:
            	if(canAttack(player))
            		attack(player,null,attackId);
            	if(ani.isActionEnd(actId, frame))
            		idle();
            	break;
            }
            break;
        case NPC_ARM_BOMB:
            switch(state){
            case Constant.ACTOR_STATE_MOVE:
                // Moves 5/4 of stepx per tick in its facing and counts ticks for the arc.
                x=(direction&Constant.LEFT)!=0?x-stepx*5/4:x+stepx*5/4;
                ticks++;
                // Height above bornY follows a*t - 2*t*t, with a = (stepy*3/4)>>10. With stepy
                // 8<<10, a is 6, so heights run 4, 4, 0, -8 for ticks 1 to 4, and the bomb drops
                // below its start after tick 3.
                int s=(stepy*3/4>>10)*ticks-ticks*ticks*2;
                y=bornY-(s<<10);
                // Explodes on touching the player's box or as soon as something solid lies under
                // its bottom edge.
                if(TMFunctions.intersectRect(player.getCollisionBox(), getCollisionBox())||!checkBottomAllPhyLayer(Map.PHYLAYER_NONE))
                {
                    GameNPC actor=(GameNPC)gl.getScene().getIdleActor(GameNPC.NPC_ARM, GameNPC.NPC_ARM_BLAST);
                    if(actor!=null){
                        actor.gameActor=gameActor;
                        // The blast gets act_towait 1 and the bomb's owner, and appears where the
                        // bomb stopped.
                        actor.act_towait=1;
                        actor.born(x,y);
                    }
                    // ticks is cleared so the pooled bomb starts a fresh arc next time.
                    ticks=0;
                    idle();
                }
                break;
            }
            break;
        }
    }

    /**
     * Light effects play their TOWAIT action once and then go idle. Subtype 2 is moved each tick
     * to the camera position plus (300, 180) units, so it stays fixed on screen.
     */
    private void ai_LIGHT(){
        if(subtype==2)
        {
            GameMainLogic gl=GameMainLogic.getInstance();
            GameView gv=gl.getGameView();
            x=gv.getCameraX()+300*1024;
            y=gv.getCameraY()+180*1024;
        }
        switch(state){
            case Constant.ACTOR_STATE_TOWAIT:
                if(ani.isActionEnd(actId, frame))
                    idle();
                break;
        }
    }

}
