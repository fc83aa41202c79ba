/*
 * Shared compile-time constants: the fixed-point scale, game states, movement modes, direction key
 * bits, speeds, event codes, actor property indices and actor states. Speeds and sizes are stored
 * as fixed-point numbers with 10 fraction bits. Each `<< 10` multiplies by 1024, so `15 << 10`
 * (15360) stands for 15.0.
 */
package cn.tellevex.game.util;

public final class Constant
{
	public static final String RMS_NAME = "TM_WolfManS1";

	public static final String SP = "CM";
	/** 定点数的小数位数 */
	public static final byte FRACTION_BITS = 10;

	/****************************************************************************************
	 Game Status Constants
	 ****************************************************************************************/
	public static final byte GAME_STATE_PAUSE = 0;
	/**
	 * GameLoad switches to this state once a level has finished loading.
	 */
	public static final byte GAME_STATE_PLAYING = 1;

	/****************************************************************************************
	 Moving Constants
	 ****************************************************************************************/
	/** 方向运动模式 */
	public static final byte MOVE_MODE_DIR = 0;
	/** 直线运动模式 */
	public static final byte MOVE_MODE_LINE = 1;
	/** 抛物线运动模式 */
	public static final byte MOVE_MODE_PARABOLA = 2;

	/** 上下左右键码 */
	public static final byte UP = 16;
	public static final byte DOWN = 32;
	public static final byte LEFT = 4;
	public static final byte RIGHT = 8;

	/** 空键码 */
	public static final byte NONE = -1;

	/** 角色高度 */
	public static final int ACTOR_H = 120 << 10;

	/** 基本移动速度 */
	public static final int STEP_X = 15 << 10;
	/**
	 * The vertical step equals MAX_V; both are 48 << 10.
	 */
	public static final int STEP_Y = 48 << 10;

	/** 最大移动速度 */
	public static final int MAX_V = 48 << 10;

	/** 快/慢步进速度 */
	public static final int STEP_FAST = 30 << 10;
	public static final int STEP_SLOW = 9 << 10;
	/**
	 * Unlike the neighbouring speeds, this is a plain int with no fixed-point shift.
	 */
	public static final int NO_DRAW_PIXEL = 300;

	public static final int C_CAMERA_VX = 24 << 10;
	public static final int C_CAMERA_VY = 48 << 10;

	public static final int ACC_V = 15 << 10;

	/****************************************************************************************
	 Lua Event Constants
	 ****************************************************************************************/
	public static final byte EVT_RETURN_VALUE = 1;
	public static final byte EVT_STATE_ENTER = 2;
	public static final byte EVT_STATE_END = 3;
	public static final byte EVT_COLLIDED = 4;
	public static final byte EVT_KEY = 5;
	/** 对话结束时触发 */
	public static final byte EVT_DIALOG_END = 6;
	public static final byte EVT_ARRIVIED = 7;
	public static final byte EVT_CAMERA = 8;
	public static final byte EVT_POSITION = 9;
	public static final byte EVT_ACTION_END = 11;
	public static final byte EVT_ACTOR_DIE = 12;
	public static final byte EVT_CHANGEMAP = 10;

	/****************************************************************************************
	 Property Constants 
	 ****************************************************************************************/
	/**当前生命值 */
	public static final byte PROP_HP = 0;
	/**最大生命值*/
	public static final byte PROP_MAX_HP = 1;
	/**当前法力值*/
	public static final byte PROP_MP = 2;
	/**最大法力值*/
	public static final byte PROP_MAX_MP = 3;
	/**经验值*/
	public static final byte PROP_EXP = 4;

	public static final byte PROP_PHY_DMG = 5;

	public static final byte PROP_PHY_DEF = 6;

	public static final byte PROP_PHY_CRIT = 7;

	public static final byte PROP_PHY_TENACITY = 8;

	public static final byte PROP_MAGIC_DMG= 9;

	public static final byte PROP_MAGIC_DEF = 10;

	public static final byte PROP_MAGIC_CRIT =11;

	public static final byte PROP_MAGIC_TENACITY = 12;

	public static final byte PROP_SKILL = 13;

	public static final byte PROP_TALENT = 14;

	public static final byte PROP_CRIT = 15;

	public static final byte PROP_FATAL = 16;

	/**
	 * 100 lies outside the 0 to 16 range used by the other property indices.
	 */
	public static final byte PROP_MONEY = 100;

	public static final String CAPABILITY ="middle";

	/****************************************************************************************
	 * Actor State Constants
	 ****************************************************************************************/
	/** 站立 */
	public static final byte ACTOR_STATE_IDLE = 0;
	public static final byte ACTOR_STATE_INITING = 1;
	public static final byte ACTOR_STATE_TOWAIT = 2;
	public static final byte ACTOR_STATE_WAIT = 3;
	/** 移动中 */
	public static final byte ACTOR_STATE_MOVE = 4;
	public static final byte ACTOR_STATE_TODROP = 5;
	public static final byte ACTOR_STATE_DROP = 6;
	public static final byte ACTOR_STATE_TOJUMP = 7;
	public static final byte ACTOR_STATE_JUMP = 8;
	/** 攻击中 */
	public static final byte ACTOR_STATE_ATTACK = 9;
	/** 受伤 */
	public static final byte ACTOR_STATE_HURT = 10;
	public static final byte ACTOR_STATE_TODIE = 11;
	public static final byte ACTOR_STATE_DIE = 12;
	/** 防御姿态 */
	public static final byte ACTOR_STATE_DEFEND = 13;
	public static final byte ACTOR_STATE_THREW = 14;
	public static final byte ACTOR_STATE_FLY = 15;
	public static final byte ACTOR_STATE_LAY = 16;
	public static final byte ACTOR_STATE_SKILLING = 17;
	public static final byte ACTOR_STATE_PRESKILL = 18;
}
