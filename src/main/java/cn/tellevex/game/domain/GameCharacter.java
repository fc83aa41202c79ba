/*
 * Base for every acting entity in a scene: it holds position and velocity in fixed point (pixels ×
 * 1024), combat stats, an animation, floating number or text tips and a skill list, and leaves
 * state changes, behaviour, damage handling and Lua setup to subclasses. Each tick(), subclass
 * ai() runs and then the animation frame advances. step() applies velocity, using tile collision
 * through stepH, stepV and checkStepX when physics checks are on or the character is thrown.
 * Movement and landing helpers such as moveTo, threw, toDrop and toWaiting chain into the abstract
 * changeState, and the substate byte carries the throw mode or move-to marker between them. draw()
 * renders sprite, overlays and tip relative to the GameView camera, while canAttack and attack
 * compare boxes and pass computed damage to the target's hurt().
 */
package cn.tellevex.game.domain;

import cn.tellevex.game.effect.ScreenShake;
import cn.tellevex.game.engine.DeviceInfo;
import cn.tellevex.game.main.GameMainLogic;
import cn.tellevex.game.main.GameView;
import cn.tellevex.game.main.TMFunctions;
import cn.tellevex.game.util.Constant;
import cn.tellevex.game.window.GameText;
import cn.zaldelor.engine.Animation;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.engine.ImageModule;
import cn.zaldelor.engine.Map;
import cn.zaldelor.lua.LuaTable;

import java.util.Vector;

/**
 * 游戏中角色的基类，提供基本的游戏角色运作的操作、属性，
 * 用于继承生成游戏中的各类实体。
 */
public abstract class GameCharacter
{
    /**
     * Used as values of the substate byte: threw() stores its mode there and toWaiting()
     * dispatches on 1, 2, 4 and 5, while STATE_THREW4 marks a moveTo in progress. STATE_NORMAL is
     * also compared with state, where it marks a parked character that draw() and tick() skip.
     */
    public static final byte STATE_NORMAL              = 0;
    public static final byte STATE_THREW1              = 1;   //初始化中
    public static final byte STATE_THREW2              = 2;
    public static final byte STATE_THREW3              = 3;
    public static final byte STATE_THREW4              = 4;   //移动到某个指定位置
    public static final byte STATE_ATTACK              = 5;
    public static final byte STATE_SKILL		 	   = 6;

    protected byte       type;        //角色类型
    protected byte       subtype;     //角色子类型
    protected String     name = ""; //角色名字
    protected String	 tip;
    /**
     * Position in fixed point: the pixel value is x >> 10, so 1024 units make one pixel; y uses
     * the same scale.
     */
    protected int     x;          //角色X坐标
    protected int     y;          //角色Y坐标
    /**
     * Zero means unset: drawTip substitutes its default colour and resets this to zero when a text
     * tip expires.
     */
    private   long    color; //要绘制在角色身上的文字颜色
    /**
     * Per-tick velocity in the same 1/1024-pixel units as x and y; step() adds it either directly
     * or through the collision routines.
     */
    protected int     vx;  //角色运动搜X增量                   
    protected int     vy;  //角色运动时Y增量
    /**
     * Speed magnitudes used by move(int) and moveTo(); setStep replaces both.
     */
    protected int     stepx = Constant.STEP_X; //角色运动X增量
    protected int     stepy = Constant.STEP_Y; //角色运动Y增量

    //专门处理moveTo接口用的角色的目标位置
    protected int destX;
    /**
     * isArrived() compares x and y against these and trims the last step so the mover lands
     * exactly on them.
     */
    protected int destY;

    protected byte    direction;   //角色面向角度
    protected byte    attackMode = -1;  //角色攻击方式
    protected byte    level;       //角色等级
    protected int  exp; //角色的经验值
    /**
     * When false, step() adds vx and vy straight to the position and ignores tiles, unless the
     * character is thrown.
     */
    protected boolean checkPhyLayer; //检测碰撞标志
    /**
     * A tick count from GameMainLogic.getCurrentTicks(), written by attack() on the target and
     * read by canAttack() to space out hits.
     */
    protected int  lastHurtTime;  //角色上次受伤的时间

    /**
     * Incremented by the jump-style cases of move(int) and reset to zero by waiting().
     */
    protected byte    continueJump;

    /**
     * Counts drawTip calls since the current tip began; tipNumber and tipString reset it, and it
     * decides when the tip rises and disappears.
     */
    protected int  tipTick; //绘制在角色身上的数字计数器
    /**
     * Fixed-point world position of the tip, captured when the tip is set, so the tip does not
     * follow the character afterwards.
     */
    protected int  tipX;
    protected int  tipY;
    protected int  ticks;

    //生命相关
    protected short   Hp;         //生命值
    protected short   Mp;         //魔法值
    protected short   maxHp;         //最大生命值
    protected short   maxMp;         //最大魔法值

    // 角色的攻防属性
    protected short   magicCrit;    //属性攻击格挡比率  
    protected short   magicTenacity;//属性攻击防御
    protected short   magicDef;     //属性攻击相关防御
    protected short   magicDmg;     //属性攻击

    protected short   phyCrit;      //物理攻击格挡比率
    protected short   phyTenacity;  //物理攻击防御
    protected short   phyDef;       //物理攻击相关防御
    protected short   phyDmg;       //物理攻击
    protected short   propFatal;          //致命一击的几率
    protected short   propCrit;       //暴击的几率

    protected GameCharacter gameActor; //游戏中的一个角色（该角色能动能攻击）
    protected int actId;           //角色行动编号
    protected short frame;         //动画帧
    protected Animation ani;         //自身动画
    /**
     * Optional overlay animations drawn with the same action and frame as ani; canAttack also
     * tests their attack boxes.
     */
    protected Animation[] attackLight;         //攻击光环动画
    protected byte attackId;       //攻击ID
    /**
     * Base glyph index into the system image module: digit d is drawn from index numIndex + d,
     * with 10, 20 or 30 chosen by tipMode.
     */
    protected byte numIndex;       //数字帧编号
    /**
     * Zero means no number is shown; drawTip clears it when the tip expires.
     */
    protected int number;          //角色身上所要绘制的数字

    public GameCharacter()
    {
        super();
        // Physics collision starts on; clearing it lets step() move the character freely through
        // tiles.
        checkPhyLayer = true;
    }

    public void setXYD(int x, int y, byte direction)
    {
        this.x = x;
        this.y = y;
        this.direction = direction;
    }
    public void setAttackMode(byte attackMode)
    {
        this.attackMode = attackMode;
    }
    public String getName()
    {
        return name;
    }
    public void setName(String name)
    {
        this.name = name;
    }
    public short getHp()
    {
        return Hp;
    }
    /**
     * Clamps into 0..maxHp before narrowing to short, so setHp(-5) stores 0 and setHp(999) with
     * maxHp 120 stores 120.
     */
    public void setHp(int Hp)
    {
        if(Hp > maxHp)
            Hp = maxHp;
        else
        if(Hp < 0)
            Hp = 0;
        this.Hp = (short)Hp;
    }
    public short getMp()
    {
        return Mp;
    }
    public void setMp(int Mp)
    {
        // Same clamping as setHp, against maxMp.
        if(Mp > maxMp)
            Mp = maxMp;
        else
        if(Mp < 0)
            Mp = 0;
        this.Mp = (short)Mp;
    }
    public short getMaxHp()
    {
        return maxHp;
    }
    public void setMaxHp(int maxHp)
    {
        // Negative input becomes 0; if current Hp is above the new maximum it is lowered to it, so
        // setMaxHp(80) with Hp 100 leaves both at 80.
        this.maxHp = (short)(maxHp < 0 ? 0 : maxHp);
        if(Hp > maxHp)
        	Hp = this.maxHp;
    }
    public short getMaxMp()
    {
        return maxMp;
    }
    public void setMaxMp(int maxMp)
    {
        this.maxMp = (short)(maxMp < 0 ? 0 : maxMp);
        if(Mp > maxMp)
        	Mp = this.maxMp;
    }
    public short getMagicDef()
    {
        return magicDef;
    }
    public void setMagicDef(short magicDef)
    {
        // Each stat setter from here on floors negative input at zero and stores other values
        // unchanged.
        this.magicDef = magicDef < 0 ? 0 : magicDef;
    }
    public short getMagicDmg()
    {
        return magicDmg;
    }
    public void setMagicDmg(short magicDmg)
    {
        this.magicDmg = magicDmg < 0 ? 0 : magicDmg;
    }
    public short getMagicTenacity()
    {
        return magicTenacity;
    }
    public void setMagicTenacity(short magicTenacity)
    {
        this.magicTenacity = magicTenacity < 0 ? 0 : magicTenacity;
    }
    public short getMagicCrit()
    {
        return magicCrit;
    }
    public void setMagicCrit(short magicCrit)
    {
        this.magicCrit = magicCrit < 0 ? 0 : magicCrit;
    }
    public short getPhyCrit()
    {
        return phyCrit;
    }
    public void setPhyCrit(short phyCrit)
    {
        this.phyCrit = phyCrit < 0 ? 0 : phyCrit;
    }
    public short getPhyDef()
    {
        return phyDef;
    }
    public void setPhyDef(short phyDef)
    {
        this.phyDef = phyDef < 0 ? 0 : phyDef;
    }
    public short getPhyDmg()
    {
        return phyDmg;
    }
    public void setPhyDmg(short phyDmg)
    {
        this.phyDmg = phyDmg < 0 ? 0 : phyDmg;
    }
    public short getPhyTenacity()
    {
        return phyTenacity;
    }
    public void setPhyTenacity(short phyTenacity)
    {
        this.phyTenacity = phyTenacity < 0 ? 0 : phyTenacity;
    }
    
    public short getPropCrit() {
		return propCrit;
	}

	public void setPropCrit(short propCrit) {
		// attack() compares this with a RandomPositive(1000) roll to decide a doubling hit.
		this.propCrit = propCrit<0?0:propCrit;
	}

	public short getPropFatal() {
		return propFatal;
	}

	public void setPropFatal(short propFatal) {
		// attack() compares this with a RandomPositive(1000) roll, checked before propCrit, to
		// decide a fivefold hit.
		this.propFatal = propFatal<0?0:propFatal;
	}

	public byte getType()
    {
        return type;
    }
    public byte getSubtype()
    {
        return subtype;
    }
    public void setSubtype(byte subtype)
    {
        this.subtype = subtype;
    }
    
	public void setLastHurtTime(int lastHurtTime) {
		// attack() also writes this field directly on its target.
		this.lastHurtTime = lastHurtTime;
	}

	public byte getDirection()
    {
        return direction;
    }
    public byte getLevel()
    {
        return level;
    }
    public void turn(byte direction)
    {
        this.direction = direction;
    }
    public int getX()
    {
        return x;
    }
    public int getY()
    {
        return y;
    }
    public int getActId()
    {
        return actId;
    }
    public Animation getAni()
    {
        return ani;
    }
    public void setAni(Animation ani)
    {
        this.ani = ani;
    }
    public short getFrame()
    {
        return frame;
    }
    public int getState()
    {
        // The shown code assigns state only in idle() and initing(); other transitions go through
        // the abstract changeState().
        return state;
    }
    // 角色当前状态
    public byte state;

    /**
     * While set, changeAction() ignores every request so the current action keeps playing.
     */
    private boolean lockAction;
    public void lockAction()
    {
        lockAction = true;
    }
    public void unLockAction()
    {
        lockAction = false;
    }
    /**
     * Switches the animation action and restarts it at the frame ani.setActCurrentFrame returns
     * for index 0.
     */
    public void changeAction(int actId)
    {
        if(lockAction == true)
            return;
        //--------------

        this.actId = actId;
        frame = ani.setActCurrentFrame(actId, 0);
    }
    public int[] getAttackBox()
    {
        // Attack box of the current action and frame, moved into world pixels by translateBox;
        // null when the animation has none.
        return translateBox(ani.getAttackBox(actId, frame));
    }
    public int[] getCollisionBox()
    {
        return translateBox(ani.getCollisionBox(actId, frame));
    }
    public int[] translateBox(int box[])
    {
        // Box layout is left, top, right, bottom relative to the character's pixel position, and
        // the passed array is modified and returned. Facing right adds the position; otherwise the
        // box is mirrored around x. At pixel (100, 200) with box {-10, -40, 20, 0}, right gives
        // {90, 160, 120, 200} and left gives {80, 160, 110, 200}.
        if(box == null)
            return null;
        //--------------

        int tmpx = x >> 10;
        int tmpy = y >> 10;

        if((direction & Constant.RIGHT) != 0)
        {
            box[0] += tmpx;
            box[1] += tmpy;
            box[2] += tmpx;
            box[3] += tmpy;
        } 
        else
        {
            int tmp = box[0];
            box[0] = tmpx - box[2];
            box[1] += tmpy;
            box[2] = tmpx - tmp;
            box[3] += tmpy;
        }
        return box;
    }
    public int getCameraXByActor()
    {
        // Camera X that keeps the character 300 pixels from the left screen edge, never below
        // zero: pixel x 500 gives 200 and pixel x 120 gives 0, returned in fixed point.
        int tmp = x >> 10;
        if(tmp < 300)
            tmp = 0;
        else
            tmp -= 300;

        return tmp << 10;
    }
    public int getCameraYByActor()
    {
        // Same rule vertically, with a 270-pixel margin.
        int tmp = y >> 10;
        if(tmp < 270)
            tmp = 0;
        else
            tmp -= 270;

        return tmp << 10;
    }
    protected int getDrawX()
    {
        GameView gv = GameMainLogic.getInstance().getGameView();
        // Subtraction binds tighter than >>, so this is the fixed-point offset from the camera
        // converted to screen pixels.
        return x - gv.getCameraX() >> 10;
    }
    protected int getDrawY()
    {
        GameView gv = GameMainLogic.getInstance().getGameView();
        return y - gv.getCameraY() >> 10;
    }
    public void draw(ICanvas g)
    {
        // Parked (STATE_NORMAL) and initialising characters are not drawn.
        if(state == STATE_NORMAL
        || state == Constant.ACTOR_STATE_INITING)
            return;
        //--------------

        int drawX = getDrawX();
        int drawY = getDrawY();
        // Characters outside the screen-pixel bounds -300..900 by -300..660 are culled, except
        // while a moveTo is in progress (substate STATE_THREW4).
        if(substate == STATE_THREW4
        || (drawX >= -300
         && drawX <= 900
         && drawY >= -300
         && drawY <= 660))
        {
            // The sprite is mirrored when the LEFT bit of direction is set; overlays use the same
            // flip, action and frame.
            ani.draw(g, drawX, drawY, actId, frame, 0, (direction & Constant.LEFT) != 0);
            if(attackLight != null)
                for(int i = 0; i < attackLight.length; ++i)
                    attackLight[i].draw(g, drawX, drawY, actId, frame, 0, (direction & Constant.LEFT) != 0);
            // Non-player characters get their name drawn just below their anchor point; the Player
            // does not.
            if(!(this instanceof Player)
            && name != null)
                GameText.drawString(g, name, drawX, drawY + 2, 17494363886038057L, 1);
            drawTip(g);
        }
    }
    public void tipNumber(int num, int tipMode)
    {
        // Starts a floating number at the character's current position, ACTOR_H above y, and
        // cancels any text tip. tipMode 2 selects glyph base 30, 1 selects 20, anything else 10;
        // drawTip shows that base for only one frame.
        tip = null;
        number = num;
        if(tipMode == 2)
            numIndex = 30;
        else
        if(tipMode == 1)
            numIndex = 20;
        else
            numIndex = 10;
        tipTick = 0;
        tipX = x;
        tipY = y - Constant.ACTOR_H;
    }
    public void tipString(String tip, int type)
    {
        // Starts a text tip 80 pixels above the character; type 1 anchors it 300 pixels right of
        // the camera's left edge instead. Null or blank text is ignored and leaves any current tip
        // in place. This overload keeps the previous colour, which drawTip replaces with its
        // default when zero.
        if(tip == null || tip.trim().equals(""))
            return;
        //--------------

        this.tip = tip;
        number = 0;
        tipTick = 0;
        if(type == 1)
        {
            GameView gv = GameMainLogic.getInstance().getGameView();
            tipX = gv.getCameraX() + 300 * 1024;
        } 
        else
        {
            tipX = x;
        }
        tipY = y - 80 * 1024;
    }
    public void tipString(String tip, int type, long color)
    {
        // Same as the two-argument form, but also sets the colour used until the tip expires.
        if(tip == null || tip.trim().equals(""))
            return;
        //--------------
        
        this.tip = tip;
        number = 0;
        tipTick = 0;
        if(type == 1)
        {
            GameView gv = GameMainLogic.getInstance().getGameView();
            tipX = gv.getCameraX() + 300 * 1024;
        }
        else
        {
            tipX = x;
        }
        tipY = y - 80 * 1024;
        this.color = color;
    }
    protected void drawTip(ICanvas g)
    {
        // Called from draw() once per frame. A text tip takes priority over a number and returns
        // early; both move on their own because their position was captured when they were set.
        byte w;
        int tmpNumIndex;
        tmpNumIndex = numIndex;
        // Only when tipTick is 1 does the base chosen by tipMode apply; every other frame falls
        // back to base 10.
        if(tipTick == 0 || tipTick >= 2)//stop scale one time
            tmpNumIndex = 10;
        if(tip != null)
        {
            GameView gv = GameMainLogic.getInstance().getGameView();

            int drawX = tipX - gv.getCameraX() >> 10;
            int drawY = (tipY - gv.getCameraY() >> 10) - GameText.TXT_H;
            if(color == 0)
                color = 17494363886038057L;
            GameText.drawString(g, tip, drawX, drawY, color, 1);
            // Text rises 9 pixels per frame and is cleared once tipTick passes 8, so it is drawn
            // ten times (tipTick 0 to 9).
            tipY -= 9 * 1024;
            if(tipTick > 8)
            {
                color = 0;
                tip = null;
            }
            tipTick++;
            return;
        }
        if(number == 0)
            return;
        //--------------
        
        ImageModule im = GameMainLogic.getInstance().getPlayer().getSysImageModule();
        GameView gv = GameMainLogic.getInstance().getGameView();
        w = 14;
        // Glyph spacing in pixels: 14 for base 10, 19 for base 20, 22 for base 30.
        if(tmpNumIndex == 30)
            w = 22;
        else
        if(tmpNumIndex == 20)
            w = 19;
        // Index 0 holds the ones digit's offset, 1 the tens, 2 the hundreds, 3 the thousands;
        // offsets step by w and sit symmetrically around drawX. With w 14, four digits use 14, 0,
        // -14, -28; three use 7, -7, -21; two use 0, -14; one uses -7.
        byte digitOffsetX[];
        if(number >= 1000)
        {
            digitOffsetX = new byte[4];
            digitOffsetX[0] = w;
            digitOffsetX[2] = (byte)(-w);
            digitOffsetX[3] = (byte)((-w) << 1);
        } 
        else
        if(number >= 100)
        {
            digitOffsetX = new byte[3];
            digitOffsetX[0] = (byte)(w >> 1);
            digitOffsetX[1] = (byte)((-w) >> 1);
            digitOffsetX[2] = (byte)((-w) * 3 >> 1);
        } 
        else
        if(number >= 10)
        {
            digitOffsetX = new byte[2];
            digitOffsetX[1] = (byte)(-w);
        } 
        else
        {
            digitOffsetX = new byte[1];
            digitOffsetX[0] = (byte)((-w) >> 1);
        }
        boolean drawZero = false;
        int drawX = tipX - gv.getCameraX() >> 10;
        int drawY = tipY - gv.getCameraY() >> 10;
        int num = number / 1000;
        // The thousands place is capped at 9, so 12345 is shown as 9345.
        if(num > 9)
            num = 9;
        // drawZero lets inner zeros appear once a higher digit was drawn: 1005 draws 1, 0, 0, 5,
        // while 5 draws only its ones digit.
        if(num != 0)
        {
            im.draw(g, drawX + digitOffsetX[3], drawY, tmpNumIndex + num, 0);
            drawZero = true;
        }
        num = number / 100 % 10;
        if(num != 0 || drawZero)
        {
            im.draw(g, drawX + digitOffsetX[2], drawY, tmpNumIndex + num, 0);
            drawZero = true;
        }
        num = number / 10 % 10;
        if(num != 0 || drawZero)
        {
            im.draw(g, drawX + digitOffsetX[1], drawY, tmpNumIndex + num, 0);
        }
        num = number % 10;
        im.draw(g, drawX + digitOffsetX[0], drawY, tmpNumIndex + num, 0);
        // The first four draws share one position; after that the number rises 9 pixels per frame
        // and is cleared after the ninth draw.
        tipTick++;
        if(tipTick > 3)
        {
            tipY -= 9 * 1024;
            if(tipTick > 8)
                number = 0;
        }
    }
    public void tick()
    {
        // Parked and initialising characters are skipped; otherwise ai() runs against the current
        // frame and only then does the frame advance.
        if(state == STATE_NORMAL
        || state == Constant.ACTOR_STATE_INITING)
            return;
        //--------------

        if(scriptAct && ani.isActionEnd(actId, frame))
        {
            Scene scene = GameMainLogic.getInstance().getScene();
            scene.luaEvent(Constant.EVT_ACTION_END, this, new Long(actId));
            if(!Scene.luaName.equals("level0_0.luac"))
                scriptAct = false;
        }
        ai();
        frame = ani.nextFrame(actId, frame);
    }
    public void idle(int x, int y)
    {
        // Parks the character at the given position with full Hp and Mp; STATE_NORMAL makes tick()
        // and draw() skip it.
        this.x = x;
        this.y = y;
        Hp = maxHp;
        Mp = maxMp;
        state = STATE_NORMAL;
    }
    public void idle()
    {
        // Same as idle(int, int), at the origin.
        x = 0;
        y = 0;
        Hp = maxHp;
        Mp = maxMp;
        state = STATE_NORMAL;
    }
    public void initing()
    {
        state = Constant.ACTOR_STATE_INITING;
    }
    public boolean isArrived()
    {
        // Only a moveTo (substate STATE_THREW4) can arrive; otherwise false. The dominant axis
        // decides arrival, and when less than one step remains the velocity is trimmed so the next
        // step lands exactly, e.g. vx 6144 with 2048 left becomes 2048. With physics on, being
        // blocked counts as arrival: a zero step from checkStepX, or vy of zero on the vertical
        // branch. With physics off the other axis is trimmed too, so free diagonal moves end on
        // both coordinates.
        boolean result = false;
        if(substate == STATE_THREW4)
        {
            if(Math.abs(vx) > Math.abs(vy))
            {
                if(checkPhyLayer
                && checkStepX(vx, vy) == 0)
                    result = true;
                else if(vx > 0) {
                    if(x >= destX)
                        result = true;
                    else if(destX - x < vx) {
                        vx = destX - x;
                        if(!checkPhyLayer)
                        	vy = destY - y;
                    }
                }
                else if(x <= destX)
                    result = true;
                else if(x - destX < -vx) {
                    vx = destX - x;
                    if(!checkPhyLayer)
                    	vy = destY - y;
                }
            } else if(checkPhyLayer && vy == 0)
            {
            	result = true;
            }
            else if(vy > 0) {
            	if(y >= destY)
            		result = true;
            	else if(destY - y < vy)
            	{
            		if(!checkPhyLayer)
            			vx = destX - x;
            		vy = destY - y;
            	}
            }
            else if(y <= destY)
            	result = true;
            else if(y - destY < -vy)
            {
            	if(!checkPhyLayer)
            		vx = destX - x;
            	vy = destY - y;
            }
        }
        return result;
    }
    public void setStep(int stepX, int stepY)
    {
        stepx = stepX;
        stepy = stepY;
    }
    public void moveTo(int x, int y)
    {
        // Starts a straight move to a fixed-point target. The longer axis moves at full stepx or
        // stepy and the other gets a proportional share, computed in long because step times
        // distance can exceed int; for a distance of (100, 50) pixels and stepx S, vx is S and vy
        // is S/2. Facing follows the signs, with vy 0 counting as UP. At the target already, vx
        // becomes ±1 so the velocity is non-zero and step() still reaches isArrived().
        destX = x;
        destY = y;
        if(x == getX() && y == getY())
            vx = (direction & Constant.LEFT) != 0 ? -1 : 1;
        else
        {
            long tmp;
            if(Math.abs(x - getX()) > Math.abs(y - getY()))
            {
                vx = x < getX() ? -stepx : stepx;
                tmp = stepx;
                tmp *= y - getY();
                vy = (int)(tmp / Math.abs(x - getX()));
            } else
            {
                vy = y < getY() ? -stepy : stepy;
                tmp = stepy;
                tmp *= x - getX();
                vx = (int)(tmp / Math.abs(y - getY()));
            }
            direction = vx < 0 ? Constant.LEFT : Constant.RIGHT;
            direction |= vy <= 0 ? Constant.UP : Constant.DOWN;
        }
        substate = STATE_THREW4;
        changeState(Constant.ACTOR_STATE_MOVE);
    }
    public void move(int dir)
    {
        switch(dir)
        {
        case Constant.RIGHT:
            // Horizontal cases keep the high four bits (mask 240) and replace the low four with
            // the new side; the UP case keeps the low four (mask 15) and replaces the high ones.
            direction &= 240;
            direction |= Constant.RIGHT;
            vx = stepx;
            break;

        case Constant.LEFT:
            direction &= 240;
            direction |= Constant.LEFT;
            vx = -stepx;
            break;

        case Constant.UP:
            direction &= 15;
            direction |= Constant.UP;
            continueJump++;
            vx = 0;
            vy = -stepy;
            break;

        // Cases 20 and 24 overwrite direction with the literal value, set both velocity components
        // and count as a jump like UP.
        case 20:
            direction = 20;
            vx = -stepx;
            vy = -stepy;
            continueJump++;
            break;

        case 24:
            direction = 24;
            continueJump++;
            vx = stepx;
            vy = -stepy;
            break;

        case Constant.DOWN:
            // Dropping through is allowed only when every tile under the box is PHYLAYER_HALF; the
            // character is pushed one tile height down and starts falling.
            if(checkBottomAllPhyLayer(Map.PHYLAYER_HALF))
            {
                Map map = GameMainLogic.getInstance().getScene().getMap();
                y += map.getTileH() << 10;
                toDrop();
            }
            break;
        }
    }
    public void moveAttack(int side, int vx, int vy)
    {
        // side 2 mirrors the horizontal speed and side 1 uses it as given; any other side keeps
        // the previous velocity. The move is applied at once through step().
        if(side == 2)
        {
            this.vx = -vx;
            this.vy = vy;
        } else if(side == 1)
        {
            this.vx = vx;
            this.vy = vy;
        }
        step();
    }
    public void move(int vx, int vy)
    {
        // A negative vx turns the character LEFT, while a zero or positive vx leaves the
        // horizontal facing bits unchanged; a non-zero vy sets UP or DOWN.
        this.vx = vx;
        this.vy = vy;
        if(vx < 0)
        {
            direction &= 240;
            direction |= Constant.LEFT;
        }
        if(vy < 0)
        {
            direction &= 15;
            direction |= Constant.UP;
        } else 
        if(vy > 0)
        {
            direction &= 15;
            direction |= Constant.DOWN;
        }
    }
    public void moveBack(int vx, int vy)
    {
        // Sets velocity without touching direction.
        this.vx = vx;
        this.vy = vy;
    }
    public void threw(int vx, int vy, int threwMode)
    {
        // Launches with the given velocity; threwMode stays in substate, where toWaiting() reads
        // it on landing to choose the follow-up.
        this.vx = vx;
        this.vy = vy;
        substate = (byte)threwMode;
        changeState(Constant.ACTOR_STATE_THREW);
    }
    public void toDrop()
    {
        // Starts a fall at 1 pixel per tick (1024 units); the velocity is set even during an
        // attack, but the ATTACK state is kept.
        vy = 1024;
        if(state != Constant.ACTOR_STATE_ATTACK)
            changeState(Constant.ACTOR_STATE_TODROP);
    }
    public void born(int x, int y)
    {
        // Enters the initialising state, places the character with its current facing, then runs
        // the landing dispatch in toWaiting().
        initing();
        //----------    
        setXYD(x, y, direction);
        toWaiting();
    }
    public void waiting()
    {
        // Stops all motion and clears substate, so a later toWaiting() takes the default branch.
        vx = 0;
        vy = 0;
        continueJump = 0;
        substate = 0;
        changeState(Constant.ACTOR_STATE_WAIT);
    }
    public void toWaiting()
    {
        // Landing dispatch on the throw mode in substate: mode 1 bounces up 24 pixels with the
        // same vx as mode 2, mode 4 bounces straight up 48 pixels as mode 2, mode 5 shakes the
        // screen before waiting, and mode 2 lies down. A mode-1 throw therefore bounces once and
        // lies down on the second landing.
        switch(substate)
        {
        default:
            changeState(Constant.ACTOR_STATE_TOWAIT);
            break;

        case 1:
            threw(vx, -24 * 1024, 2);
            break;

        case 4:
            threw(0, -48 * 1024, 2);
            break;

        case 5:
            ScreenShake.start(this);
            changeState(Constant.ACTOR_STATE_TOWAIT);
            break;

        case 2:
            lay();
            break;
        }
    }
    public void lay()
    {
        changeState(Constant.ACTOR_STATE_LAY);
    }
    public void drop()
    {
        changeState(Constant.ACTOR_STATE_DROP);
    }
    public void jump()
    {
        changeState(Constant.ACTOR_STATE_JUMP);
    }
    public void attack()
    {
        changeState(Constant.ACTOR_STATE_ATTACK);
    }
    public void die()
    {
        changeState(Constant.ACTOR_STATE_DIE);
    }
    public void toDie(boolean drop)
    {
        changeState(Constant.ACTOR_STATE_TODIE);
    }
    public boolean canAttack(GameCharacter actor)
    {
        // True when this character's attack box, or any attackLight attack box, overlaps the
        // target's collision box and every gate passes: a different character, target alive,
        // attacker alive unless it is an NPC_TRAP, target an enemy NPC or the Player, enough ticks
        // since the target was last hurt (15 for the Player, 2 otherwise), the target not dead,
        // parked, initialising, preparing or using a skill, and its skilling flag clear.
        boolean result = false;
        //如果被攻击的目标已经在死亡状态或是刚刚受到攻击，则不进行攻击
        if(this != actor
        && actor.Hp > 0 
        && (Hp > 0 || type == GameNPC.NPC_TRAP)
        && (actor.type == GameNPC.NPC_ENEMY || actor instanceof Player)) {
	        int now = GameMainLogic.getCurrentTicks();
	        if(actor instanceof Player ? now - actor.lastHurtTime >= 15
           	   : now - actor.lastHurtTime >= 2)
	            if(actor.getState() != Constant.ACTOR_STATE_DIE
	            && actor.getState() != STATE_NORMAL
	            && actor.getState() != Constant.ACTOR_STATE_INITING
	            && actor.getState() != Constant.ACTOR_STATE_PRESKILL
	            && actor.getState() != Constant.ACTOR_STATE_SKILLING)
	                if(!actor.skilling)
	                    if(TMFunctions.intersectRect(actor.getCollisionBox(), getAttackBox()))
	                        result = true;
	                    else if(attackLight != null)
	                        for(int i = 0; i < attackLight.length; ++i)
	                            if(TMFunctions.intersectRect(actor.getCollisionBox(), translateBox(attackLight[i].getAttackBox(actId, frame))))
	                                return true;
        }
        return result;
    }
    public void attack(GameCharacter actor, Skill skill, int hurtId)
    {
        // Stamped first so canAttack() measures the target's hit cooldown from this tick.
        actor.lastHurtTime = GameMainLogic.getCurrentTicks();
        // Each channel is own damage minus the target's defence plus the skill bonus, floored at
        // zero: phyDmg 30, target phyDef 10 and skill 5 give 25. One roll below propFatal
        // multiplies both channels by 5; otherwise a second roll below propCrit doubles them.
        // Either case sets hurtMode 2, and the sum plus a RandomPositive(5) term goes to the
        // target's hurt().
        int phyHurt = phyDmg - actor.phyDef + (skill != null ? skill.getPhyDmg() : 0);
        if(phyHurt < 0)
        	phyHurt = 0;
        int magicHurt = magicDmg - actor.magicDef + (skill != null ? skill.getMagicDmg() : 0);
        if(magicHurt < 0)
        	magicHurt = 0;
        int hurtMode = 1;
        int prob = TMFunctions.RandomPositive(1000);
        if(prob < propFatal) {
        	phyHurt *= 5;
        	magicHurt *= 5;
        	hurtMode = 2;
        }
        else
        {
            int prob1 = TMFunctions.RandomPositive(1000);
            if (prob1 < propCrit) {
              phyHurt <<= 1;
              magicHurt <<= 1;
              hurtMode = 2;
            } 
        }
        actor.hurt(this, skill, hurtId, phyHurt + magicHurt + TMFunctions.RandomPositive(5), hurtMode);
    }
    /**
     * hurtMode arrives as 1 for a plain hit and 2 for a fatal or critical one.
     */
    public abstract void hurt(GameCharacter attacker, Skill skill, int hurtId, int damage, int hurtMode);
    public void setScriptAct(boolean scriptAct)
    {
        this.scriptAct = scriptAct;
    }
    public int getSkillNum()
    {
        // Counts non-null entries; zero when no skill was ever added.
        int num = 0;
        if(skills == null)
            return num;
        //--------------

        for(int i = 0; i < skills.size(); i++)
        {
            Skill s = (Skill)skills.elementAt(i);
            if(s == null)
                continue;
            //--------------

            num++;
        }
        return num;
    }
    public Skill getSkill(int id)
    {
        // Linear search by id returning the first match, or null.
        if(skills == null)
            return null;
        //--------------

        for(int i = 0; i < skills.size(); i++)
        {
            Skill s = (Skill)skills.elementAt(i);
            if(s.getId() == id)
                return s;
        }
        return null;
    }
    public void addSkill(Skill skill)
    {
        // The list is created on first use. A skill whose id is already present is ignored, so the
        // first one added wins; otherwise it is bound to this owner and appended.
        if(skills == null)
            skills = new Vector(2, 2);
        for(int i = 0; i < skills.size(); i++)
        {
            Skill sk = (Skill)skills.elementAt(i);
            if(sk.getId() == skill.getId())
                return;
        }
        skill.setOwner(this);
        skills.addElement(skill);
    }
    public short getSkillPoints()
    {
        return skillPoints;
    }
    public void setSkillPoints(short skillPoints)
    {
        this.skillPoints = skillPoints;
    }
    public Vector getSkills()
    {
        return skills;
    }
    public void setLevel(byte level)
    {
        this.level = level;
    }
    public boolean isCheckPhyLayer()
    {
        return checkPhyLayer;
    }
    public void step()
    {
        // Runs only when either velocity component is non-zero. With physics on, or while thrown,
        // a purely horizontal move walks the ground via stepH() and starts a fall if every tile
        // under the box is empty; any vertical speed goes through stepV(), which also moves
        // horizontally. Without physics the velocity is added directly.
        if(vx != 0 || vy != 0) {
	        if(checkPhyLayer || state == Constant.ACTOR_STATE_THREW)
	        {
	            if(vy == 0) {
	                stepH();
	                if(checkBottomAllPhyLayer(Map.PHYLAYER_NONE))
	                    toDrop();
	            } else {
	                stepV();
	            }
	        }
	        else
	        {
	            x += vx;
	            y += vy;
	        }
	        // In script mode, arrival stops the character before EVT_ARRIVIED is sent, so the
	        // script sees it waiting; a living Player also tests the scene's transfer areas with
	        // its new box.
	        Scene scene = GameMainLogic.getInstance().getScene();
	        if(scene != null)
	        {
		        if(scene.getSceneMode() == Scene.MODE_SCRIPT && isArrived())
		        {
		        	waiting();
		            scene.luaEvent(Constant.EVT_ARRIVIED, this, null);
		        }
		        if(this instanceof Player && Hp > 0)
		            scene.checkTransfer(this.getCollisionBox());
	        }
        }
    }
    private void stepV()
    {
        // Airborne step. The horizontal part is clamped by checkStepX first, then tile rows
        // crossed by this tick's vertical travel are scanned across the columns under the box.
        // Falling onto a FULL or HALF tile puts y on that row's top edge and lands; a PHYLAYER_45
        // tile puts a bottom corner on its slope, the 192 bits choosing which. Rising skips NONE
        // and HALF tiles, so half tiles can be jumped through from below, and any other tile ends
        // the rise.
        int stepY = vy;
        Map map = GameMainLogic.getInstance().getScene().getMap();
        int stepX = checkStepX(this.vx, vy);
        x += stepX;
        int tmpY = y >> 10;
        int tmpVY = vy >> 10;
        int box[] = getCollisionBox();
        int startTileCol = box[0] / map.getTileW();
        int endTileCol = box[2] / map.getTileW();
        
        // With 16-pixel tiles, box bottom 95 and vy of 8 pixels scan rows 5 and 6; a FULL tile in
        // row 6 sets y to pixel 96.
        if(tmpVY > 0)
        {
            int startTileRow = box[3] / map.getTileH();
            int endTileRow = (box[3] + tmpVY) / map.getTileH();

            for(int i = startTileRow; i <= endTileRow; i++)
                for(int j = startTileCol; j <= endTileCol; j++)
                {
                    int info = map.getPhysicalLayerInfo(i, j);
                    if((info & 63) == Map.PHYLAYER_FULL || (info & 63) == Map.PHYLAYER_HALF)
                    {
                        y = map.getTileH() * i << 10;
                        toWaiting();
                        return;
                    }
                    if((info & 63) == Map.PHYLAYER_45)
                    {
                        if((info & 192) != 0)
                        {
                            // tmpY - box[3] is the offset from the box bottom to y, so y ends with
                            // the box's left bottom corner on the slope; the other branch uses the
                            // right corner.
                            y = tmpY - box[3] +((i + 1) * map.getTileH() -
                                 (map.getTileW() - box[0] % map.getTileW()));
                            y <<= 10;
                        } else
                        {
                            y = tmpY - box[3] +
                                 ((i + 1) * map.getTileH() - 1 -
                                 box[2] % map.getTileW());
                            y <<= 10;
                        }
                        toWaiting();
                        return;
                    }
                }

        }
        else
        {
            int startTileRow = box[1] / map.getTileH();
            int endTileRow = (box[1] + tmpVY) / map.getTileH();

           for(int i = startTileRow; i >= endTileRow; i--)
            	for(int j = startTileCol; j <= endTileCol; j++)
		            {
		                int info = map.getPhysicalLayerInfo(i, j) & 63;
		                if(info == Map.PHYLAYER_NONE || info == Map.PHYLAYER_HALF) {
		                    continue;
		                }
		                // tmp is how far the box top sits below the blocking row's bottom edge; y
		                // is raised by that gap so the top meets the tile.
		                int tmp = box[1] - (i + 1) * map.getTileH();
		                if(tmp > 0)
		                    tmpY -= tmp;
		                y = tmpY << 10;
		                toDrop();
		                return;
		            }
            
        }
        // No collision: move, accelerate by ACC_V up to MAX_V, and start falling at the apex once
        // a rising jump's speed turns non-negative.
        y += vy;
        vy += Constant.ACC_V;
        vy = vy > Constant.MAX_V ? Constant.MAX_V : vy;
        if(stepY < 0 && vy >= 0)
            toDrop();
    }
    private void stepH()
    {
        // Ground walking. After checkStepX clamps the step, a foot point on the box bottom is
        // chosen: the leading edge, or the trailing edge when the tile ahead at foot level is
        // empty or a PHYLAYER_45 tile whose orientation bit matches the direction. y is fitted to
        // a slope in the row above the foot, in the foot's row, or, if the foot's tile is empty,
        // in the row below; with no slope there, y snaps to the top of the row below the foot
        // tile.
        int stepX = checkStepX(vx, 0);
        if(stepX == 0)
            return;
        stepX >>= 10;
        int box[] = getCollisionBox();
        Map map = GameMainLogic.getInstance().getScene().getMap();
        int tmpY = y >> 10;
        int blockInfo;
        int point[];
        if(vx > 0)
        {
            blockInfo = map.getPhysicalLayerInfo(box[3] / map.getTileH(), (box[2] + stepX) / map.getTileW());
            if((blockInfo & 63) == Map.PHYLAYER_45 && (blockInfo & 192) != 0
            || (blockInfo & 63) == Map.PHYLAYER_NONE)
            {
                point = new int[2];
                point[0] = box[0] + stepX;
                point[1] = box[3];
            } else
            {
                point = new int[2];
                point[0] = box[2] + stepX;
                point[1] = box[3];
            }
        } 
        else
        {
            blockInfo = map.getPhysicalLayerInfo(box[3] / map.getTileH(), (box[0] + stepX) / map.getTileW());
            if((blockInfo & 63) == Map.PHYLAYER_45 && (blockInfo & 192) == 0
            || (blockInfo & 63) == Map.PHYLAYER_NONE)
            {
                point = new int[2];
                point[0] = box[2] + stepX;
                point[1] = box[3];
            } else
            {
                point = new int[2];
                point[0] = box[0] + stepX;
                point[1] = box[3];
            }
        }
        int tileRow = point[1] / map.getTileH();
        int tileCol = point[0] / map.getTileW();
        x += stepX << 10;
        blockInfo = map.getPhysicalLayerInfo(tileRow - 1, tileCol);
        if(Map.PHYLAYER_45 == (blockInfo & 63))
        {
            if((blockInfo & 192) != 0)
            {
                // Slope height inside the tile: with 16-pixel tiles, tileRow 5 and foot x mod 16
                // of 4, the set-bit form gives 80 - 12 = 68 and the clear-bit form 80 - 1 - 4 =
                // 75, before the foot-to-y offset is added.
                y = tmpY - point[1] + (map.getTileH() * tileRow -
                     (map.getTileW() - point[0] % map.getTileW()));
            } else
            {
                y = tmpY - point[1] + (map.getTileH() * tileRow - 1 -
                     point[0] % map.getTileW());
            }
            y <<= 10;
            return;
        }
        int blockInfo1 = map.getPhysicalLayerInfo(tileRow, tileCol);
        if(Map.PHYLAYER_45 == (blockInfo1 & 63))
        {
            if((blockInfo1 & 192) != 0)
            {
                y = tmpY - point[1] + ((tileRow + 1) * map.getTileH() -
                     (map.getTileW() - point[0] % map.getTileW()));
            } else
            {
                y = tmpY - point[1] + ((tileRow + 1) * map.getTileH() - 1 -
                     point[0] % map.getTileW());
            }
            y <<= 10;
        } else
        if((blockInfo1 & 63) == Map.PHYLAYER_NONE)
        {
            blockInfo1 = map.getPhysicalLayerInfo(tileRow + 1, tileCol);
            if(Map.PHYLAYER_45 == (blockInfo1 & 63))
            {
                if((blockInfo1 & 192) != 0)
                {
                    y = tmpY - point[1] + ((tileRow + 2) * map.getTileH() -
                         (map.getTileW() - point[0] % map.getTileW()));
                } else
                {
                    y = tmpY - point[1] + ((tileRow + 2) * map.getTileH() - 1 -
                         point[0] % map.getTileW());
                }
                y <<= 10;
            }
            else
                y = (tileRow + 1) * map.getTileH() << 10;
        }
    }
    protected int checkStepX(int stepX, int stepY)
    {
        // Returns the allowed horizontal step in fixed point, 0 for 0. Only whole pixels are
        // tested, so stepX is rounded down by the shift. Moving right into a FULL column stops one
        // pixel short: tileW 16, box right 30 and step 5 reach x 35 in column 2, giving 32 - 30 -
        // 1 = 1. Moving left stops on the blocked tile's right edge, or at pixel 0. A locked
        // camera also keeps the box in view; a null box leaves the step unclamped.
        int result = 0;
        if(stepX == 0)
            result = 0;
        else
        {
            int tmpX = stepX >> 10;
            int tmpY = stepY >> 10;
            GameView gv = GameMainLogic.getInstance().getGameView();
            Map map = GameMainLogic.getInstance().getScene().getMap();
            int camx = gv.getCameraX() >> 10;
            int box[] = getCollisionBox();
            if(box != null)
            {
                if(tmpX > 0)
                {
                    // The tested span ends above the box bottom, so the floor tile under the feet
                    // does not count as a wall.
                    if(checkVLinePhyLayer(box[2] + tmpX, box[1] + tmpY, box[3] + tmpY - 1))
                        tmpX = (box[2] + tmpX) / map.getTileW() * map.getTileW() - box[2] - 1;
                    if(gv.isCameraLocked()
                    && box[2] + tmpX >= camx + DeviceInfo.WIDTH)
                        tmpX = camx + DeviceInfo.WIDTH - box[2];
                } 
                else
                {
                    if(checkVLinePhyLayer(box[0] + tmpX, box[1] + tmpY, box[3] + tmpY - 1))
                        if(box[0] + tmpX <= 0)
                            tmpX = -box[0];
                        else
                            tmpX = ((box[0] + tmpX) / map.getTileW() + 1) * map.getTileW() - box[0];
                    if(gv.isCameraLocked()
                    && box[0] + tmpX <= camx)
                        tmpX = camx - box[0];
                }
            }
            result = tmpX << 10;
        }
        return result;
    }
    private boolean checkVLinePhyLayer(int x, int y1, int y2)
    {
        // True when column x meets a PHYLAYER_FULL tile in any row from y1 to just above y2;
        // negative x always counts as blocked.
        boolean result = true;
        if(x < 0)
            result = true;
        else
        {
            Map map = GameMainLogic.getInstance().getScene().getMap();
            int tileCol = x / map.getTileW();
            int startTileRow = y1 / map.getTileH();
            int endTileRow = (y2 - 1) / map.getTileH();
            for(int i = startTileRow; i <= endTileRow; i++)
            {
                int info = map.getPhysicalLayerInfo(i, tileCol);
                if((info & 63) == Map.PHYLAYER_FULL) {
                    return result;
                }
            }
            result = false;
        }

        return result;
    }
    protected boolean checkBottomAllPhyLayer(int block)
    {
        // True when every tile along the box's bottom row equals block, and also when there is no
        // collision box.
        boolean result = false;
        int box[] = getCollisionBox();
        if(box == null)
            return true;
        //----------

        Map map = GameMainLogic.getInstance().getScene().getMap();
        int startTileCol = box[0] / map.getTileW();
        int endTileCol = box[2] / map.getTileW();
        int row = box[3] / map.getTileH();
        for(int i = startTileCol; i <= endTileCol; i++)
        {
            int info = map.getPhysicalLayerInfo(row, i) & 63;
            if(info != block)
                return result;
        }

        return true;
    }
    protected boolean checkBottomPhyLayer(int block)
    {
        // True when at least one tile under the box equals block; false without a collision box.
        boolean result = false;
        int box[] = getCollisionBox();
        if(box == null)
            return result;
        //----------

        Map map = GameMainLogic.getInstance().getScene().getMap();
        int startTileCol = box[0] / map.getTileW();
        int endTileCol = box[2] / map.getTileW();
        int row = box[3] / map.getTileH();
        for(int i = startTileCol; i <= endTileCol; i++)
        {
            int info = map.getPhysicalLayerInfo(row, i) & 63;
            if(info == block)
                return true;
        }
        return result;
    }
    protected boolean checkNextStepBottomPhyLayer(int block)
    {
        // getCollisionBox() reads x and y, so shifting them by the velocity tests the next
        // position; they are restored before returning.
        x += vx;
        y += vy;
        boolean ret = checkBottomAllPhyLayer(block);
        x -= vx;
        y -= vy;    
        return ret;
    }

    // 记录角色的次级状态信息
    protected byte substate;

    // 技能点
    protected short skillPoints;

    // 记录角色拥有的技能
    protected java.util.Vector skills;

    /**
     * The state helpers above all end here; moveTo and threw set substate before calling it.
     */
    public abstract void changeState(int i);

    // 记录是否有脚本在激发特定的动作事件
    protected boolean scriptAct;

    // skilling is true when character is in step of skill animation
    public boolean skilling;

    public abstract void initProp(LuaTable proto, LuaTable files);

    /**
     * Called once per tick() before the animation frame advances, so it sees the current frame.
     */
    public abstract void ai();

}
