/*
 * Implements the player-controlled character: it turns key and touch input into state changes,
 * runs a per-tick state machine in ai that picks animations, combos, skills and deaths, and keeps
 * the inventory, equipment, currencies and a 12-slot shortcut table. Stats come from a Lua
 * property table in initProp, are stored as packed base/growth pairs and are rebuilt by
 * refreshProp from level, equipment and passive skills. save and load write and read the whole
 * character as one fixed-order binary record, so both must change together. drawPropUI paints the
 * HP/MP/EXP bars and the shortcut bar whose touch areas keyEventHandler maps back to keys.
 */
package cn.tellevex.game.domain;

import cn.tellevex.game.main.GameKeyboard;
import cn.tellevex.game.main.GameMainLogic;
import cn.tellevex.game.main.GameView;
import cn.tellevex.game.main.TMFunctions;
import cn.tellevex.game.util.Constant;
import cn.zaldelor.engine.Animation;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.engine.ImageModule;
import cn.zaldelor.engine.Map;
import cn.zaldelor.lua.BaseLib;
import cn.zaldelor.lua.LuaClosure;
import cn.zaldelor.lua.LuaState;
import cn.zaldelor.lua.LuaTable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public class Player extends GameCharacter {
	/**
	 * 快捷键
	 */
	public static final byte SHORTCUT_DIRECTION = 1;
	public static final byte SHORTCUT_ITEM = 2;
	public static final byte SHORTCUT_SKILL = 3;
	public static final byte SHORTCUT_FIRE = 4;
	/**
	 * Index of the most recently unlocked map bit, or -1 when none is pending; read through
	 * getNewMap.
	 */
	private byte newMap = -1;
	/**
	 * Action ids handed to changeAction; each selects an action of the loaded player animation.
	 */
	private byte act_towait = 8;
	private byte act_wait = 0;
	private byte act_run = 3;
	private byte act_tojump = 4;
	private byte act_jump = 5;
	private byte act_todrop = 6;
	private byte act_drop = 7;
	/**
	 * Indexed by attackMode 0..7, so its length bounds the combo chain that ai advances.
	 */
	private byte[] act_attack = { 14, 15, 16, 17, 18, 23, 25, 28 };
	/**
	 * Only indices 0-3 are used here: 0 and 1 for ordinary hits, 2 for throws, 3 for TODROP while
	 * substate is 1.
	 */
	private byte[] act_hurt = { 9, 10, 11, 12, 13 };
	private byte act_defend = 29;
	private byte act_lay = 33;
	
	/**
	 * The aerial-attack tables below are indexed 0 when attackMode is 4 and 1 otherwise, and only
	 * while substate is 5.
	 */
	private byte[] act_attackToJump = { 18, 23};
	private byte[] act_attackJump = {19, 24 };
	private byte[] act_attackToDrop = {20, 25 };
	private byte[] act_attackDrop = { 21, 26 };
	private byte[] act_attackToWait = {22, 27 };
	
	/**
	 * Twelve entries, each packed as type << 12 | value; 0 means an empty slot. Slots are reached
	 * from keys 48, 50, 52, 54, 55, 57, 42 and 35, slot 8 from a double press of down.
	 */
	private short[] shortcut;
	/**
	 * Tick of the first down-key press, compared by keyDoubleClickHandler to tell a single press
	 * from a double press.
	 */
	private int keyPressedTime;
	/**
	 * 物品表
	 */
	private Item[] bag;
	/**
	 * 装备栏
	 */
	private Item[] equips;
	/**
	 * 持有道具
	 */
	private Item item;
	/**
	 * 金钱
	 */
	private int gold;
	private int money;
	private int diamond;
	private Skill mSkill;
	private boolean continueAttack;
	/**
	 * The base* stat fields other than the two prop ones hold grow << 8 | base, which refreshProp
	 * unpacks per level; basePropCrit and basePropFatal are plain values.
	 */
	private short basePropCrit;
	private short basePropFatal;
	/**
	 * Skill points granted on each level-up in setExp.
	 */
	private byte baseSkill;
	private short basePhyCrit;
	private short basePhyTenacity;
	private short basePhyDmg;
	private short basePhyDef;
	private short baseMagicDmg;
	private short baseMagicDef;
	private short baseMagicCrit;
	private short baseMagicTenacity;
	private short baseMp;
	private short baseHp;
	/**
	 * Bits 0-19 flag unlocked maps; bits 20-25 and 26-31 hold the two 6-bit values written by
	 * setMap.
	 */
	private int maps;
	private ImageModule iconIm;
	private ImageModule sysIm;
	/* UI */
	private Animation propAni;
	/* 关卡禁锁 */
	public boolean levelLimited = true;
	/* 短信发送状态 */
	public byte levelSMSSent = 0;

	/**
	 * Counts down-key presses until keyDoubleClickHandler consumes them.
	 */
	private byte key8Pressed = 0;

	public Player() {
		init();
	}

	public int getGold() {
		return gold;
	}

	public void setGold(int gold) {
		this.gold = gold;
	}

	/**
	 * Allocates the empty bag, equipment and shortcut arrays, loads the image and animation
	 * resources, and fills the default shortcuts; setting the three skill slots after
	 * shortcutDirection leaves slots 2/4/6/8 as directions.
	 */
	public final void init() {
		bag = new Item[48];
		equips = new Item[8];
		shortcut = new short[12];
		shortcutDirection(true);
		// init roles info
		iconIm = ImageModule.load("I_Icon.xmod");
		sysIm = ImageModule.load("I_System.xmod");
		propAni = Animation.load("I_System.xani");
		attackLight = new Animation[2];
		attackLight[0] = Animation.load("E_NinjaGirlLight.xani");
		attackLight[1] = Animation.load("E_NinjaGirlLight2.xani");
		// Skills 0, 1 and 2 go to slots 7, 9 and 10, which are the first three buttons of the
		// shortcut bar.
		addShortcut(7, SHORTCUT_SKILL, 0);
		addShortcut(9, SHORTCUT_SKILL, 1);
		addShortcut(10, SHORTCUT_SKILL, 2);
		money = 100;
		diamond = 10;
		ani = Animation.load("A_NinjaGirl.xani");
	}

	/**
	 * Clears inventory, shortcuts, skills, position and map progress without reloading resources;
	 * level, exp, Hp and gold are not touched here.
	 */
	public void newPlayer() {
		int i;
		for (i = 0; i < bag.length; i++) {
			bag[i] = null;
		}
		for (i = 0; i < equips.length; i++) {
			equips[i] = null;
		}
		for (i = 0; i < shortcut.length; i++) {
			shortcut[i] = 0;
		}
		if (skills != null)
			skills.removeAllElements();
		shortcutDirection(true);
		addShortcut(7, SHORTCUT_SKILL, 0);
		addShortcut(9, SHORTCUT_SKILL, 1);
		addShortcut(10, SHORTCUT_SKILL, 2);
		money = 100;
		diamond = 10;
		x = 0;
		y = 0;
		maps = 0;
		newMap = -1;
	}

	@Override
	public void initProp(LuaTable prop, LuaTable item) {
		Object obj = prop.rawget("exprience");
		if (obj != null) {
			LuaTable lt = (LuaTable) obj;
			int base = (int) BaseLib.rawTonumber(lt.rawget(1)).longValue();
			int grow = (int) BaseLib.rawTonumber(lt.rawget(2)).longValue();
			// Sets the exp field from the pair as (level + base) * grow.
			exp = (level + base) * grow;
		}
		obj = prop.rawget("base");
		if (obj != null) {
			LuaTable lt = (LuaTable) obj;
			obj = lt.rawget("hp");
			if (obj != null) {
				LuaTable lt2 = (LuaTable) obj;
				int base = (int) BaseLib.rawTonumber(lt2.rawget(1)).longValue();
				int grow = (int) BaseLib.rawTonumber(lt2.rawget(2)).longValue();
				baseHp = (short) (grow << 8 | base);
				maxHp = Hp = (short) (level * grow + base);
			}
			obj = lt.rawget("mp");
			if (obj != null) {
				LuaTable lt2 = (LuaTable) obj;
				int base = (int) BaseLib.rawTonumber(lt2.rawget(1)).longValue();
				int grow = (int) BaseLib.rawTonumber(lt2.rawget(2)).longValue();
				baseMp = (short) (grow << 8 | base);
				maxMp = Mp = (short) (level * grow + base);
			}
			obj = lt.rawget("phydmg");
			if (obj != null) {
				LuaTable lt2 = (LuaTable) obj;
				int base = (int) BaseLib.rawTonumber(lt2.rawget(1)).longValue();
				int grow = (int) BaseLib.rawTonumber(lt2.rawget(2)).longValue();
				basePhyDmg = (short) (grow << 8 | base);
				phyDmg = (short) (level * grow + base);
			}
			obj = lt.rawget("phydef");
			if (obj != null) {
				LuaTable lt2 = (LuaTable) obj;
				int base = (int) BaseLib.rawTonumber(lt2.rawget(1)).longValue();
				int grow = (int) BaseLib.rawTonumber(lt2.rawget(2)).longValue();
				basePhyDef = (short) (grow << 8 | base);
				phyDef = (short) (level * grow + base);
			}
			obj = lt.rawget("phycrit");
			if (obj != null) {
				LuaTable lt2 = (LuaTable) obj;
				int base = (int) BaseLib.rawTonumber(lt2.rawget(1)).longValue();
				int grow = (int) BaseLib.rawTonumber(lt2.rawget(2)).longValue();
				basePhyCrit = (short) (grow << 8 | base);
				phyCrit = (short) (level * grow + base);
			}
			obj = lt.rawget("phyten");
			if (obj != null) {
				LuaTable lt2 = (LuaTable) obj;
				int base = (int) BaseLib.rawTonumber(lt2.rawget(1)).longValue();
				int grow = (int) BaseLib.rawTonumber(lt2.rawget(2)).longValue();
				basePhyTenacity = (short) (grow << 8 | base);
				phyTenacity = (short) (level * grow + base);
			}
			obj = lt.rawget("magicdmg");
			if (obj != null) {
				LuaTable lt2 = (LuaTable) obj;
				int base = (int) BaseLib.rawTonumber(lt2.rawget(1)).longValue();
				int grow = (int) BaseLib.rawTonumber(lt2.rawget(2)).longValue();
				baseMagicDmg = (short) (grow << 8 | base);
				magicDmg = (short) (level * grow + base);
			}
			obj = lt.rawget("magicdef");
			if (obj != null) {
				LuaTable lt2 = (LuaTable) obj;
				int base = (int) BaseLib.rawTonumber(lt2.rawget(1)).longValue();
				int grow = (int) BaseLib.rawTonumber(lt2.rawget(2)).longValue();
				baseMagicDef = (short) (grow << 8 | base);
				magicDef = (short) (level * grow + base);
			}
			obj = lt.rawget("magiccrit");
			if (obj != null) {
				LuaTable lt2 = (LuaTable) obj;
				int base = (int) BaseLib.rawTonumber(lt2.rawget(1)).longValue();
				int grow = (int) BaseLib.rawTonumber(lt2.rawget(2)).longValue();
				baseMagicCrit = (short) (grow << 8 | base);
				magicCrit = (short) (level * grow + base);
			}
			obj = lt.rawget("magicten");
			if (obj != null) {
				LuaTable lt2 = (LuaTable) obj;
				int base = (int) BaseLib.rawTonumber(lt2.rawget(1)).longValue();
				int grow = (int) BaseLib.rawTonumber(lt2.rawget(2)).longValue();
				baseMagicTenacity = (short) (grow << 8 | base);
				magicTenacity = (short) (level * grow + base);
			}
			// crit and fatal are read from the top-level table but only when a base table is
			// present.
			obj = prop.rawget("crit");
			if (obj != null) {
				basePropCrit = (short) BaseLib.rawTonumber(obj).longValue();
				propCrit = basePropCrit;
			}
			obj = prop.rawget("fatal");
			if (obj != null) {
				basePropFatal = (short) BaseLib.rawTonumber(obj).longValue();
				propFatal = basePropFatal;
			}
		}
		obj = prop.rawget("skill");
		if (obj != null) {
			LuaTable lt = (LuaTable) obj;
			// The first value is the starting skill point pool, the second the per-level grant
			// used by setExp.
			skillPoints = (short) BaseLib.rawTonumber(lt.rawget(1)).longValue();
			baseSkill = (byte) BaseLib.rawTonumber(lt.rawget(2)).longValue();
		}
		// Speeds are scaled by 1024 (<< 10), matching the 1024-based velocities used elsewhere in
		// this class.
		obj = prop.rawget("v");
		if (obj != null) {
			LuaTable lt = (LuaTable) obj;
			stepx = (int) BaseLib.rawTonumber(lt.rawget(1)).longValue();
			stepx = stepx << 10;
			stepy = (int) BaseLib.rawTonumber(lt.rawget(2)).longValue();
			stepy = stepy << 10;
		}
	}

	/**
	 * 保存角色数据
	 * 
	 * @param dos
	 */
	public void save(DataOutputStream dos) {
		// The write order here is the record format; load reads the same fields in the same order,
		// and any exception ends writing silently, leaving a truncated record.
		if (dos != null) {
			try {
				dos.writeByte(levelSMSSent);
				dos.writeBoolean(levelLimited);
				dos.writeInt(x);
				dos.writeInt(y);
				dos.writeByte(direction);
				dos.writeInt(exp);
				dos.writeShort(Hp);
				dos.writeShort(maxHp);
				dos.writeShort(Mp);
				dos.writeShort(maxMp);
				dos.writeByte(level);
				dos.writeShort(basePropCrit);
				dos.writeShort(basePropFatal);
				dos.writeShort(propCrit);
				dos.writeShort(propFatal);
				dos.writeShort(phyDmg);
				dos.writeShort(phyDef);
				dos.writeShort(phyCrit);
				dos.writeShort(phyTenacity);
				dos.writeShort(magicDmg);
				dos.writeShort(magicDef);
				dos.writeShort(magicCrit);
				dos.writeShort(magicTenacity);
				dos.writeShort(basePhyDmg);
				dos.writeShort(basePhyDef);
				dos.writeShort(basePhyCrit);
				dos.writeShort(basePhyTenacity);
				dos.writeShort(baseMagicDmg);
				dos.writeShort(baseMagicDef);
				dos.writeShort(baseMagicCrit);
				dos.writeShort(baseMagicTenacity);
				dos.writeShort(baseMp);
				dos.writeShort(baseHp);
				dos.writeInt(maps);
				dos.writeShort(skillPoints);
				dos.writeByte(baseSkill);
				dos.writeInt(money);
				dos.writeInt(diamond);
				int i;
				// Array lengths go out as one byte and load reads them back as signed bytes, so
				// each array must stay at or below 127 entries.
				dos.writeByte(shortcut.length);
				for (i = 0; i < shortcut.length; i++) {
					dos.writeShort(shortcut[i]);
				}
				if (skills == null) {
					dos.writeByte(0);
				} else {
					// Each skill is its id byte followed by the skill's own data.
					dos.writeByte(skills.size());
					for (i = 0; i < skills.size(); i++) {
						Skill skill = (Skill) skills.elementAt(i);
						dos.writeByte(skill.getId());
						skill.save(dos);
					}
				}
				// An empty slot is written as id -1 with no further data; a filled one as its id
				// followed by the item's own data.
				dos.writeByte(bag.length);
				for (i = 0; i < bag.length; i++) {
					if (bag[i] != null) {
						dos.writeShort(bag[i].getItemId());
						bag[i].save(dos);
					} else {
						dos.writeShort(-1);
					}
				}
				dos.writeByte(equips.length);
				for (i = 0; i < equips.length; i++) {
					if (equips[i] != null) {
						dos.writeShort(equips[i].getItemId());
						equips[i].save(dos);
					} else {
						dos.writeShort(-1);
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 加载角色数据
	 * 
	 * @param dis
	 */
	public void load(DataInputStream dis) {
		// Rebuilds the shortcut, bag and equipment arrays at the sizes stored in the stream; if
		// reading fails part way, fields read so far keep their new values.
		if (dis != null) {
			try {
				levelSMSSent = dis.readByte();
				levelLimited = dis.readBoolean();
				x = dis.readInt();
				y = dis.readInt();
				direction = dis.readByte();
				exp = dis.readInt();
				Hp = dis.readShort();
				maxHp = dis.readShort();
				Mp = dis.readShort();
				maxMp = dis.readShort();
				level = dis.readByte();
				basePropCrit = dis.readShort();
				basePropFatal = dis.readShort();
				propCrit = dis.readShort();
				propFatal = dis.readShort();
				phyDmg = dis.readShort();
				phyDef = dis.readShort();
				phyCrit = dis.readShort();
				phyTenacity = dis.readShort();
				magicDmg = dis.readShort();
				magicDef = dis.readShort();
				magicCrit = dis.readShort();
				magicTenacity = dis.readShort();
				basePhyDmg = dis.readShort();
				basePhyDef = dis.readShort();
				basePhyCrit = dis.readShort();
				basePhyTenacity = dis.readShort();
				baseMagicDmg = dis.readShort();
				baseMagicDef = dis.readShort();
				baseMagicCrit = dis.readShort();
				baseMagicTenacity = dis.readShort();
				baseMp = dis.readShort();
				baseHp = dis.readShort();
				maps = dis.readInt();
				skillPoints = dis.readShort();
				baseSkill = dis.readByte();
				money = dis.readInt();
				diamond = dis.readInt();
				shortcut = new short[dis.readByte()];
				int i;
				for (i = 0; i < shortcut.length; i++) {
					shortcut[i] = dis.readShort();
				}
				int n = dis.readByte();
				// Dropping the current skills first makes the loaded list replace them instead of
				// adding to them.
				skills = null;
				for (i = 0; i < n; i++) {
					Skill skill = new Skill(dis.readByte());
					skill.load(dis);
					addSkill(skill);
				}
				int itemid;
				bag = new Item[dis.readByte()];
				for (i = 0; i < bag.length; i++) {
					itemid = dis.readShort();
					if (itemid != -1) {
						// A fresh item is created from its id, then its own saved data is read
						// into it.
						Item item = Item.getItem(itemid);
						item.load(dis);
						bag[i] = item;
					}
				}
				equips = new Item[dis.readByte()];
				for (i = 0; i < equips.length; i++) {
					itemid = dis.readShort();
					if (itemid != -1) {
						Item item = Item.getItem(itemid);
						item.load(dis);
						equips[i] = item;
					}
				}
			} catch (Exception e) {
			}
		}
	}

	public ImageModule getSysImageModule() {
		return sysIm;
	}

	/**
	 * 键位方向
	 * 
	 * @param set
	 */
	private void shortcutDirection(boolean set) {
		// Slots 2, 4, 6 and 8 hold up, left, right and down; passing false empties just those four
		// slots.
		if (set) {
			addShortcut(2, SHORTCUT_DIRECTION, Constant.UP);
			addShortcut(4, SHORTCUT_DIRECTION, Constant.LEFT);
			addShortcut(6, SHORTCUT_DIRECTION, Constant.RIGHT);
			addShortcut(8, SHORTCUT_DIRECTION, Constant.DOWN);
		} else {
			shortcut[2] = 0;
			shortcut[4] = 0;
			shortcut[6] = 0;
			shortcut[8] = 0;
		}
	}

	public int getDiamond() {
		return diamond;
	}

	public void setDiamond(int diamond) {
		this.diamond = diamond;
	}

	public int getMoney() {
		return money;
	}

	public void setMoney(int money) {
		this.money = money;
	}

	/**
	 * 获取指定道具的总数量
	 * @param itemId
	 * @return
	 */
	public int getItemNum(int itemId) {
		// Sums the counts of every stack with this id, so items split across slots are counted
		// together.
		int num = 0;
		for (int i = 0; i < bag.length; i++) {
			if (bag[i] != null && bag[i].getItemId() == itemId)
				num += bag[i].getCount();
		}
		return num;
	}

	/**
	 * 获得指定道具的剩余背包数量
	 * 
	 * @param item
	 * @return
	 */
	public int getItemLeftNum(Item item) {
		// Counts how many more of this item the bag can take. For non-stacking items that is the
		// number of empty slots; otherwise each empty slot adds a full stack and each matching
		// stack its unused room. Example: stack 20, one slot holding 15 and two empty slots gives
		// 5 + 40 = 45.
		int num = 0;
		if (item.getStack() == 1) {
			for (int i = 0; i < bag.length; i++) {
				if (bag[i] == null)
					num++;
			}
			return num;
		}
		for (int i = 0; i < bag.length; i++) {
			if (bag[i] == null)
				num += item.getStack();
			else if (bag[i].getItemId() == item.getItemId())
				num += item.getStack() - bag[i].getCount();
		}
		return num;
	}

	/**
	 * 添加道具
	 * 
	 * @param item
	 * @param count
	 */
	public void addItem(Item item, int count) {
		if (item != null) {
			int i;
			// Stackable items first top up existing stacks, then open new stacks in empty slots;
			// whatever still does not fit once the bag is full is dropped without notice.
			if (item.getStack() != 1) {
				for (i = 0; i < bag.length; i++) {
					if (bag[i] != null
							&& bag[i].getItemId() == item.getItemId()) {
						// Full stacks are skipped. Example: stack 20, a slot holding 15 and count
						// 30: this slot goes to 20, count drops to 25, and the second loop then
						// adds a stack of 20 and a stack of 5.
						int free = bag[i].getStack() - bag[i].getCount();
						if (free == 0)
							continue;
						if (free >= count) {
							bag[i].setCount((byte) (bag[i].getCount() + count));
							return;
						}
						bag[i].setCount(bag[i].getStack());
						count -= free;
						if (count == 0)
							return;
					}
				}
				for (i = 0; i < bag.length; i++) {
					if (bag[i] == null) {
						// Each new stack is a new instance from Item.getItem, never the passed
						// item itself.
						Item tmp = Item.getItem(item.getItemId());
						if (count <= item.getStack()) {
							tmp.setCount((byte) count);
							bag[i] = tmp;
							return;
						}
						tmp.setCount(tmp.getStack());
						count -= tmp.getStack();
						bag[i] = tmp;
					}
				}
			} else {
				for (i = 0; i < bag.length; i++) {
					// Non-stacking items take one empty slot per unit; the check sits at the top,
					// so a full bag simply ends the loop with units left over.
					if (count <= 0)
						return;
					if (bag[i] == null) {
						bag[i] = Item.getItem(item.getItemId());
						count--;
					}
				}
			}
		}
	}

	/**
	 * 删除背包道具
	 * 
	 * @param item
	 */
	public void delItem(Item item) {
		int i;
		for (i = 0; i < bag.length; i++) {
			// Matches by instance identity, not by id, and clears only the first slot holding that
			// instance.
			if (bag[i] == item) {
				bag[i] = null;
				break;
			}
		}
	}

	/**
	 * 删除背包道具
	 * 
	 * @param item
	 * @param count
	 */
	public void delItem(Item item, int count) {
		if (item != null) {
			int i;
			for (i = 0; i < bag.length; i++) {
				if (bag[i] == item) {
					// Asking for at least the stack's count removes the whole slot; otherwise only
					// the count drops.
					if (bag[i].getCount() <= count) {
						bag[i] = null;
						return;
					}
					bag[i].setCount((byte) (bag[i].getCount() - count));
					return;
				}
			}
		}
	}

	/**
	 * 删除背包道具
	 * 
	 * @param itemId
	 * @param count
	 */
	public void delItem(int itemId, int count) {
		// Removes count units by id across stacks in bag order. Example: stacks of 20 and 10 and
		// count 25: the first slot is cleared, leaving 5, and the second drops to 5.
		if (count > 0) {
			int i;
			for (i = 0; i < bag.length; i++) {
				Item item = bag[i];
				if (item != null && item.getItemId() == itemId) {
					if (item.getCount() > count) {
						item.setCount((byte) (item.getCount() - count));
						return;
					}
					count -= item.getCount();
					bag[i] = null;
					if (count == 0)
						return;
				}
			}
		}
	}

	/**
	 * 获得角色的背包
	 * 
	 * @return
	 */
	public Item[] getBag() {
		// Returns the live array, so changes by callers change the bag itself.
		return bag;
	}

	/**
	 * 获得装备栏
	 * 
	 * @return
	 */
	public Item[] getEquips() {
		return equips;
	}

	public void addShortcut(int id, int sctype, int value) {
		// Example: type SHORTCUT_SKILL (3) with value 1 packs to 0x3001; values above 0xfff are
		// cut to their low 12 bits.
		shortcut[id] = (short) ((sctype << 12 & 0x0000f000) | (value & 0x00000fff));
	}

	public short[] getShortcut() {
		return shortcut;
	}

	/**
	 * 快捷键处理
	 * 
	 * @param id
	 */
	private void shortcutHandler(int id) {
		// An empty slot (0) does nothing.
		if (shortcut[id] != 0) {
			int sctype = (0x0000f000 & shortcut[id]) >> 12;
			int value = 0x00000fff & shortcut[id];
			switch (sctype) {
			case SHORTCUT_DIRECTION:
				if ((value & Constant.UP) != 0) {
					// Up starts a jump unless an aerial attack is running (substate 5) or two
					// jumps are already chained.
					if (substate == 5 || continueJump >= 2)
						return;
					changeState(Constant.ACTOR_STATE_TOJUMP);
				} else {
					if ((value & Constant.LEFT) != 0 || (value & Constant.RIGHT) != 0) {
						// Left or right only turns into running from WAIT or SKILLING; in any
						// other state the press is ignored and the character does not move.
						if (state == Constant.ACTOR_STATE_WAIT || state == Constant.ACTOR_STATE_SKILLING)
							changeState(Constant.ACTOR_STATE_MOVE);
						else
							return;
					}
				}
				move(value);
				break;
			case SHORTCUT_ITEM:
				// The value is a bag index; only items of class 0 are used from here, with tip
				// strings 6 and 7 for success and failure.
				Item item = bag[value];
				if (item != null && item.getItemclass() == 0)
					if (item.use())
						tipString(GameMainLogic.getString(6), 0);
					else
						tipString(GameMainLogic.getString(7), 0);
				break;
			case SHORTCUT_SKILL:
				// Skills are refused while checkBottomAllPhyLayer(Map.PHYLAYER_NONE) holds, the
				// same test ai uses in WAIT to start a drop.
				if (checkBottomAllPhyLayer(Map.PHYLAYER_NONE))
					break;
				Skill skill = getSkill(value);
				// Only one skill can run at a time; its MP cost is taken once when it starts.
				if (mSkill == null && skill != null && skill.use()) {
					mSkill = skill;
					Mp -= skill.getMpConsume();
					// Skill 1 runs for 60 ai ticks with speeds raised by 5/4 and 3/2; ai and hurt
					// scale them back by 4/5 and 2/3. Example: stepx 8192 becomes 10240 and
					// returns to 8192.
					if (mSkill.getId() == 1) {
						ticks = 60;
						skilling = true;
						stepx = stepx * 5 / 4;
						stepy = stepy * 3 / 2;
					}
					changeState(Constant.ACTOR_STATE_PRESKILL);
				}
				break;
			case SHORTCUT_FIRE:
				break;
			}
		}
	}

	private void addItemProp(Item item, int strengthLevel) {
		if (item != null) {
			// Each effect packs the stat type in the low 8 bits and a signed amount above them.
			int[] effect = item.getEffect();
			for (int j = 0; j < effect.length; j++) {
				int value = effect[j] >> 8;
				if (strengthLevel > 0) {
					// Strengthening scales the amount by ((level + 1)^2 + 100) / 100. Example:
					// strength 2 and amount 50 gives 109 * 50 / 100 = 54.
					value = ((strengthLevel + 1) * (strengthLevel + 1) + 100)
							* value / 100;
				}
				switch (effect[j] & 0xff) {
				case Constant.PROP_MAX_HP:
					maxHp += value;
					break;
				case Constant.PROP_MAX_MP:
					maxMp += value;
					break;
				case Constant.PROP_PHY_DMG:
					phyDmg += value;
					break;
				case Constant.PROP_PHY_DEF:
					phyDef += value;
					break;
				case Constant.PROP_PHY_CRIT:
					phyCrit += value;
					break;
				case Constant.PROP_PHY_TENACITY:
					phyTenacity += value;
					break;
				case Constant.PROP_MAGIC_DMG:
					magicDmg += value;
					break;
				case Constant.PROP_MAGIC_DEF:
					magicDef += value;
					break;
				case Constant.PROP_MAGIC_CRIT:
					magicCrit += value;
					break;
				case Constant.PROP_MAGIC_TENACITY:
					magicTenacity += value;
					break;
				case Constant.PROP_CRIT:
					propCrit += value;
					break;
				case Constant.PROP_FATAL:
					propFatal += value;
					break;
				}
			}
		}
	}

	/**
	 * 获取经验
	 * 
	 * @return
	 */
	public int getExp() {
		return exp;
	}

	/**
	 * 设置经验
	 * 
	 * @param exp
	 */
	public void setExp(int exp) {
		boolean bUpgrade = false;
		// Negative exp is clamped to 0, then levels are taken while exp reaches the threshold
		// (level + 49) * (level + 1), each one also granting baseSkill points. Example: level 1
		// and exp 250: the threshold 100 is passed, giving level 2 with 150 left, below the new
		// threshold 153.
		this.exp = exp < 0 ? 0 : exp;
		int upExp = (level + 49) * (level + 1);
		while (this.exp >= upExp) {
			this.exp -= upExp;
			level++;
			skillPoints += baseSkill;
			upExp = (level + 49) * (level + 1);
			bUpgrade = true;
		}
		// Stats, a full heal and the level-up tip only happen when at least one level was gained.
		if (bUpgrade) {
			refreshProp();
			Hp = maxHp;
			Mp = maxMp;
			tipString(GameMainLogic.getString(41), 0);
		}
	}

	/**
	 * 提升
	 * 
	 * @param level
	 */
	public void promote(int level) {
		// Raises the level directly without touching exp, then refreshes stats and heals fully
		// like a normal level-up.
		this.level += level;
		refreshProp();
		Hp = maxHp;
		Mp = maxMp;
		tipString(GameMainLogic.getString(41), 0);
	}

	public void setMap(int gMap, int map) {
		// Keeps the 20 unlock bits and replaces the two 6-bit values. Example: setMap(3, 5) puts 3
		// in bits 20-25 and 5 in bits 26-31.
		maps &= 0x000fffff;
		maps |= (gMap & 0x0000003f) << 20;
		maps |= (map & 0x0000003f) << 26;
	}

	public byte[] getMap() {
		byte[] map = { (byte) (maps >> 20 & 0x0000003f),
				(byte) (maps >> 26 & 0x0000003f) };
		return map;
	}

	public void addMap(int map) {
		// Only a map unlocked for the first time becomes the pending new map.
		if (!isHaveMap(map)) {
			maps |= 1 << map;
			newMap = (byte) map;
		}
	}

	public boolean isHaveMap(int map) {
		return (maps & 1 << map) != 0;
	}

	public int getNewMap() {
		int maxMap = 0;
		// Finds the highest unlocked map among bits 0-19; newMap is reported only if it is at
		// least that index. Example: maps 0-2 unlocked with newMap 2 gives 2, with newMap 1 gives
		// -1; a newMap of -1 always gives -1.
		for (int i = 19; i >= 0; i--) {
			if (isHaveMap(i)) {
				maxMap = i;
				break;
			}
		}
		return maxMap > newMap ? -1 : newMap;
	}

	public void setNewMap(int newMap) {
		this.newMap = (byte) newMap;
	}

	@Override
	public synchronized void changeState(int state) {
		boolean bEvent = false;
		// Requests are ignored while the player is IDLE; the Lua enter event fires only when the
		// state actually changes, but the action is reapplied either way.
		if (this.state != Constant.ACTOR_STATE_IDLE) {
			if (this.state != state)
				bEvent = true;
			this.state = (byte) state;
			int act;
			switch (state) {
			case Constant.ACTOR_STATE_TOWAIT:
				act = act_towait;
				// With substate 5 the aerial-attack variant replaces the plain action.
				if (substate == 5) {
					if (attackMode == 4)
						act = act_attackToWait[0];
					else
						act = act_attackToWait[1];
				}
				changeAction(act);
				break;
			case Constant.ACTOR_STATE_WAIT:
				changeAction(act_wait);
				break;
			case Constant.ACTOR_STATE_MOVE:
				changeAction(act_run);
				break;
			case Constant.ACTOR_STATE_TODROP:
				// Substate 1 uses hurt frame 3 for the fall instead of the normal pre-drop action.
				if (substate == 1 || state == Constant.ACTOR_STATE_TOWAIT)
					changeAction(act_hurt[3]);
				else
				{
					act = act_todrop;
					if (substate == 5) {
						act = 0;
						if (attackMode == 4)
							act = act_attackToDrop[0];
						else
							act = act_attackToDrop[1];
						
					}
					changeAction(act);
				}
				break;
			case Constant.ACTOR_STATE_DROP:
				if (substate == 0)
					changeAction(act_drop);
				else if (substate == 5) {
					act = 0;
					if (attackMode == 4)
						act = act_attackDrop[0];
					else
						act = act_attackDrop[1];
					changeAction(act);
				}
				break;
			case Constant.ACTOR_STATE_TOJUMP:
				// On the third chained jump the pre-drop action is played while the state still
				// reads TOJUMP.
				if (continueJump == 2) {
					changeAction(act_todrop);
					break;
				}
				act = act_tojump;
				if (substate == 5) {
					act = 0;
					if (attackMode == 4)
						act = act_attackToJump[0];
					else
						act = act_attackToJump[1];
				}
				changeAction(act);
				break;
			case Constant.ACTOR_STATE_JUMP:
				act = act_jump;
				if (substate == 5) {
					act = 0;
					if (attackMode == 4)
						act = act_attackJump[0];
					else
						act = act_attackJump[1];
				}
				changeAction(act);
				break;
			case Constant.ACTOR_STATE_ATTACK:
				changeAction(act_attack[attackMode]);
				break;
			case Constant.ACTOR_STATE_DEFEND:
				changeAction(act_defend);
				break;
			case Constant.ACTOR_STATE_THREW:
				changeAction(act_hurt[2]);
				break;
			case Constant.ACTOR_STATE_LAY:
				changeAction(act_lay);
				break;
			case Constant.ACTOR_STATE_SKILLING:
				// The skill action ids are offset from the skill id, +33 while skilling and +30
				// before it, so mSkill must be set before either state is entered.
				changeAction(mSkill.getId() + 33);
				break;
			case Constant.ACTOR_STATE_PRESKILL:
				changeAction(mSkill.getId() + 30);
				break;
			}
			// lua callback
			if (bEvent) {
				Scene scene = GameMainLogic.getInstance().getScene();
				if (scene != null)
					scene.luaEvent(Constant.EVT_STATE_ENTER, this, new Long(
							state));
			}
		}
	}

	private void defend() {
		// Stops horizontal motion so the character holds still while defending.
		vx = 0;
		changeState(Constant.ACTOR_STATE_DEFEND);
	}

	public void keyEventHandler(int key, int evt) {
		// A dead player takes no input.
		if (Hp <= 0)
			return;
		// Releasing any key or touch ends defending.
		if (state == Constant.ACTOR_STATE_DEFEND && (evt == GameKeyboard.KEY_RELEASED || evt == GameKeyboard.POINTER_RELEASED))
			waiting();
		// Input is blocked while hurt, defending, or in substates 1-3.
		if (state == Constant.ACTOR_STATE_HURT || state == Constant.ACTOR_STATE_DEFEND || substate == 1 || substate == 2
				|| substate == 3)
			return;
		// Presses are handled always; releases only reach the switch during an aerial attack
		// (substate 5), and otherwise just stop running.
		if (substate == 5 || evt != GameKeyboard.KEY_RELEASED && evt != GameKeyboard.POINTER_RELEASED) {
			if (evt == GameKeyboard.POINTER_PRESSED) {
				// a touch on the shortcut bar is turned into the key of that slot
				int px = key >> 16 & 0xffff;
				int py = key & 0xffff;
				// Below y 305 the five 48-pixel buttons start at x 150, 212, 274, 336 and 398, the
				// same positions drawPropUI uses for slots 7, 9, 10, 0 and 11, and map to the keys
				// bound to those slots.
				if (py > 305) {
					if (150 <= px && px <= 198) {
						key = 55;
					} else if (212 <= px && px <= 260) {
						key = 57;
					} else if (274 <= px && px <= 322) {
						key = 42;
					} else if (336 <= px && px <= 384) {
						key = 48;
					} else if (398 <= px && px <= 446) {
						key = 35;
					}
				}
			}
			switch (key) {
			case GameKeyboard.KEY_FIRE:
			case 53:
				// Talking to an overlapping story NPC takes priority over attacking; while a skill
				// or aerial attack runs, the press only queues the next combo hit.
				if (mSkill == null && substate != 5) {
					Scene scene = GameMainLogic.getInstance().getScene();
					if (scene != null) {
						Vector npcs = scene.getActors();
						for (int i = 0; i < npcs.size(); i++) {
							GameCharacter actor = (GameCharacter) npcs.elementAt(i);
							if (actor.getType() == GameNPC.NPC_STORY && TMFunctions.intersectRect(actor.getCollisionBox(), getCollisionBox())) {
								((GameNPC) actor).action(true);
								return;
							}
						}
					}
					attack();
				} else
					continueAttack = true;
				break;
			case GameKeyboard.KEY_LEFT:
				move(Constant.LEFT);
				if (state == Constant.ACTOR_STATE_WAIT || state == Constant.ACTOR_STATE_SKILLING)
					changeState(Constant.ACTOR_STATE_MOVE);
				break;
			case GameKeyboard.KEY_RIGHT:
				move(Constant.RIGHT);
				if (state == Constant.ACTOR_STATE_WAIT || state == Constant.ACTOR_STATE_SKILLING)
					changeState(Constant.ACTOR_STATE_MOVE);
				break;
			case GameKeyboard.KEY_UP:
				if (substate != 5 && continueJump < 2) {
					move(Constant.UP);
					changeState(Constant.ACTOR_STATE_TOJUMP);
				}
				break;
			case GameKeyboard.KEY_DOWN:
			case 56:
				// Down presses are only counted here; keyDoubleClickHandler later chooses between
				// defending and slot 8.
				if (substate == 5 || state == Constant.ACTOR_STATE_WAIT) {
					key8Pressed++;
					if (key8Pressed == 1)
						keyPressedTime = GameMainLogic.getCurrentTicks();
				}
				break;
			case 35:
				shortcutHandler(11);
				break;
			case 42:
				shortcutHandler(10);
				break;
			case 48:
				shortcutHandler(0);
				break;
			case 49:
				// Key 49 jumps with 20 passed to move, key 51 with 24, under the same jump limits
				// as up.
				if (substate != 5 && continueJump < 2) {
					move(20);
					changeState(Constant.ACTOR_STATE_TOJUMP);
				}
				break;
			case 50:
				shortcutHandler(2);
				break;
			case 51:
				if (substate != 5 && continueJump < 2) {
					move(24);
					changeState(Constant.ACTOR_STATE_TOJUMP);
				}
				break;
			case 52:
				shortcutHandler(4);
				break;
			case 54:
				shortcutHandler(6);
				break;
			case 55:
				shortcutHandler(7);
				break;
			case 57:
				shortcutHandler(9);
				break;
			}
		} else if (state == Constant.ACTOR_STATE_MOVE)
			waiting();
	}

	@Override
	public void waiting() {
		vx = 0;
		vy = 0;
		continueJump = 0;
		// A combo queued during attackMode 4 chains into attack mode 5 with an upward launch of
		// -60 * 1024 instead of settling; any other case resets the combo.
		if (continueAttack && attackMode == 4) {
			attackMode = 5;
			move((direction & Constant.LEFT) != 0 ? -stepx : stepx, -60 * 1024);
			changeState(Constant.ACTOR_STATE_TOJUMP);
		} else {
			substate = 0;
			changeState(Constant.ACTOR_STATE_WAIT);
			attackMode = 0;
			continueAttack = false;
		}
	}

	@Override
	public void toDrop() {
		// During the attackMode 5 aerial attack the fall starts at 10 * 1024 and moves to mode 6;
		// otherwise at 1024. An attack in progress keeps its state and lets its own end pick the
		// next one.
		if (substate == 5 && attackMode == 5) {
			vy = 10 * 1024;
			attackMode = 6;
		} else
			vy = 1024;
		if (state != Constant.ACTOR_STATE_ATTACK)
			changeState(Constant.ACTOR_STATE_TODROP);
	}

	@Override
	public void attack() {
		// When the check is true the attack uses mode 7 and repeated presses are ignored; on the
		// ground a press during an attack queues the next hit and nudges 4096 forward.
		if (checkBottomAllPhyLayer(Map.PHYLAYER_NONE)) {
			if (attackMode == 7)
				return;
			attackMode = 7;
		} else {
			if (state == Constant.ACTOR_STATE_ATTACK) {
				continueAttack = true;
				move((direction & Constant.LEFT) != 0 ? -4096 : 4096, 0);
				return;
			}
			attackMode = 0;
		}
		changeState(Constant.ACTOR_STATE_ATTACK);
	}
	
	private void endAttack() {
		// The next state follows the vertical speed: 0 waits, positive drops, negative jumps.
		if (vy == 0)
			waiting();
		else if (vy > 0)
			drop();
		else if (vy < 0)
			jump();
	}
	
	/**
	 * 双击事件
	 */
	private void keyDoubleClickHandler() {
		// A single press older than 2 ticks turns into defending from MOVE or WAIT. Example:
		// pressed at tick 100, defence starts at tick 103. Two or more presses before that fire
		// shortcut slot 8.
		if (key8Pressed == 1) {
			if (keyPressedTime + 2 < GameMainLogic.getCurrentTicks()) {
				if (state == Constant.ACTOR_STATE_MOVE || state == Constant.ACTOR_STATE_WAIT)
					defend();
				key8Pressed = 0;
			}
		} else if (key8Pressed > 1) {
			shortcutHandler(8);
			key8Pressed = 0;
		}

	}

	@Override
	public void tick() {
		super.tick();

		// The camera follows every tick except during attackMode 2, where it updates only on frame
		// 2 or while substate 6 is set.
		if (substate == 6 || attackMode == 2
				&& Animation.getFrame(frame) == 2 || attackMode != 2) {
			GameMainLogic.getInstance().getGameView().updateCamera();
		}
	}
	
	/**
	 * 攻击处理
	 */
	private void doAttack() {
		Vector npcs = GameMainLogic.getInstance().getScene().getActors();
		for (int i = 0; i < npcs.size(); i++) {
			GameCharacter actor = (GameCharacter) npcs.elementAt(i);
			// Each actor that passes canAttack is hit; mode 7 is reported as attack id 3.
			if (canAttack(actor))
				attack(actor, null, attackMode == 7 ? 0x03 : attackMode);
		}
	}

	@Override
	public void ai() {
		// Runs first each tick so a pending down press is resolved before the state logic.
		keyDoubleClickHandler();
		// skill 1 keeps attacking until its ticks run out
		if (mSkill != null && mSkill.getId() == 1) {
			GameMainLogic gl = GameMainLogic.getInstance();
			Scene scene = gl.getScene();
			// In script mode the skill is ended immediately by zeroing its ticks.
			if (scene.getSceneMode() == Scene.MODE_SCRIPT)
				ticks = 0;
			doAttack();
			ticks--;
			if (ticks <= 0) {
				ticks = 0;
				// Undoes the speed boost applied when skill 1 started, then releases the action
				// lock and returns to waiting.
				stepx = stepx * 4 / 5;
				stepy = stepy * 2 / 3;
				mSkill = null;
				skilling = false;
				unLockAction();
				waiting();
				return;
			}
		}

		switch (state) {
		case Constant.ACTOR_STATE_TOWAIT:
			if (substate == 5) {
				doAttack();
			}
			if (ani.isActionEnd(actId, frame))
				waiting();
			break;
		case Constant.ACTOR_STATE_WAIT:
			if (checkBottomAllPhyLayer(Map.PHYLAYER_NONE))
				toDrop();
			break;
		case Constant.ACTOR_STATE_MOVE:
		case Constant.ACTOR_STATE_DROP:
		case Constant.ACTOR_STATE_THREW:
			step();
			break;
		case Constant.ACTOR_STATE_TODROP:
			step();
			if (ani.isActionEnd(actId, frame))
				drop();
			break;
		case Constant.ACTOR_STATE_TOJUMP:
			step();
			if (ani.isActionEnd(actId, frame))
				jump();
			break;
		case Constant.ACTOR_STATE_JUMP:
			if (substate == 5 && attackMode == 5) {
				doAttack();
			}
			step();
			break;
		case Constant.ACTOR_STATE_ATTACK:
			if (attackMode == 7)
				step();
			// Attack modes 1-3 move the character and hit at fixed animation frames; the direction
			// argument flips with facing.
			if (attackMode == 1 && Animation.getFrame(frame) == 3)
				moveAttack((direction & Constant.LEFT) != 0 ? 2 : 1, 15 * 1024, 0);
			if (attackMode == 2) {
				if (Animation.getFrame(frame) == 0)
					moveAttack((direction & Constant.LEFT) != 0 ? 1 : 2, 7 * 1024, 0);
				else if (Animation.getFrame(frame) == 1)
					moveAttack((direction & Constant.LEFT) != 0 ? 1 : 2, 22 * 1024, 0);
				else if (Animation.getFrame(frame) == 2)
					moveAttack((direction & Constant.LEFT) != 0 ? 2 : 1, 3 * 16 * 1024, 0);
				else if (Animation.getFrame(frame) == 4)
					moveAttack((direction & Constant.LEFT) != 0 ? 1 : 2, 6 * 1024, 0);
			} else if (attackMode == 3 && Animation.getFrame(frame) == 0)
				moveAttack((direction & Constant.LEFT) != 0 ? 2 : 1, 22 * 1024, 0);
			// At the end of an attack action a queued press advances attackMode; reaching 4 turns
			// the combo into an aerial jump at half speed with substate 5.
			if (ani.isActionEnd(actId, frame)) {
				if (continueAttack) {
					continueAttack = false;
					attackMode++;
					if (attackMode == 4) {
						substate = 5;
						move((direction & Constant.LEFT) != 0 ? -stepx >> 1 : stepx >> 1,
								-stepy >> 1);
						changeState(Constant.ACTOR_STATE_TOJUMP);
						break;
					}
					step();
					// Values outside 0-7 fall back to the first attack action so the act_attack
					// lookup stays in range.
					if (attackMode > 7 || attackMode < 0)
						changeAction(act_attack[0]);
					else
						changeAction(act_attack[attackMode]);
				} else
					endAttack();
			}
			// Hits are checked on every attack tick, not only at the end.
			doAttack();
			break;
		case Constant.ACTOR_STATE_HURT:
			if (ani.isActionEnd(actId, frame)) {
				// Once the hurt action ends, the knockback of 8192 pushes against the facing
				// direction before choosing to drop or wait.
				moveBack((direction & Constant.LEFT) != 0 ? 4096 << 1 : -4096 << 1, 0);
				step();
				if (checkBottomAllPhyLayer(Map.PHYLAYER_NONE))
					toDrop();
				else
					waiting();
			}
			break;
		case Constant.ACTOR_STATE_LAY:
			if (ani.isActionEnd(actId, frame)) {				
				attackMode = 0;
				waiting();
				// On death the Lua global pay is called with 1; a returned table is passed to the
				// game view's pay, and otherwise the death tip is shown and the scene closes with
				// 0.
				if (Hp <= 0) {
					if ("CM".equals("CM")) {
						GameMainLogic gl = GameMainLogic.getInstance();
						LuaState luaState = gl.getLuaState();
						LuaClosure callback= (LuaClosure) luaState.getEnvironment().rawget("pay");
						if (callback != null) {
	                        Object ret = luaState.call(callback, new Long(1),null,null);
	                        if (ret != null) {
	                				gl.getGameView().pay((LuaTable)ret, 1);
		                    } else {
								tipString(GameMainLogic.getString(168), 1);
							 	GameMainLogic.getInstance().getScene().closing(0);
		                    }
						}
						else{
							tipString(GameMainLogic.getString(168), 1);
						 	GameMainLogic.getInstance().getScene().closing(0);							
						}
					} else {
						tipString(GameMainLogic.getString(168), 1);
					 	GameMainLogic.getInstance().getScene().closing(0);
					}
				}
			}
			break;
		case Constant.ACTOR_STATE_SKILLING:
			// The skill attacks every tick; skill 1 is ended in the skill-1 block at the top of ai
			// instead of here.
			mSkill.attack();
			if (ani.isActionEnd(actId, frame)) {
				if (mSkill.getId() != 1) {
					waiting();
					mSkill = null;
				}
				GameMainLogic.getInstance().getGameView().unLockKeyInput();
			}
			break;
		case Constant.ACTOR_STATE_PRESKILL:
			// After the lead-in ends the skill starts with substate 6; skill 1 also sets
			// attackMode 2 and locks the action until its ticks run out.
			if (ani.isActionEnd(actId, frame)) {
				changeState(Constant.ACTOR_STATE_SKILLING);
				substate = 6;
				mSkill.startAttack();
				if (mSkill.getId() == 1)
				{
					attackMode = 2;
					lockAction();
					GameMainLogic.getInstance().getGameView().unLockKeyInput();
				}
			}
			break;
		}
	}

	public void drawPropUI(ICanvas g) {
		propAni.draw(g, 0, 0, 2, propAni.nextFrame(2, 0), 0, false);
		int HPlength = 91, MPlength = 78, EXPlength = 67, startX = 58, endX, drawY = 6;
		// Bar length is proportional to the stat: HP 50 of 200 gives 58 + 50 * 91 / 200 = 80.
		// maxHp, maxMp and the exp threshold must be nonzero.
		endX = startX + Hp * HPlength / maxHp;
		g.setColor(0xFF6666);
		g.drawLine(startX, drawY, endX, drawY);
		g.drawLine(startX, drawY + 1, endX, drawY + 1);
		g.setColor(0xFFFFFF);
		g.drawLine(startX, drawY + 2, endX, drawY + 2);
		g.setColor(0xFF6666);
		g.drawLine(startX, drawY + 3, endX, drawY + 3);
		g.setColor(0xFF0000);
		g.drawLine(startX, drawY + 4, endX, drawY + 4);
		g.drawLine(startX, drawY + 5, endX, drawY + 5);
		endX = startX + Mp * MPlength / maxMp;
		drawY = 15;
		g.setColor(0x6699FF);
		g.drawLine(startX, drawY, endX, drawY);
		g.drawLine(startX, drawY + 1, endX, drawY + 1);
		g.setColor(0xFFFFFF);
		g.drawLine(startX, drawY + 2, endX, drawY + 2);
		g.setColor(0x6699FF);
		g.drawLine(startX, drawY + 3, endX, drawY + 3);
		g.setColor(0x0066FF);
		g.drawLine(startX, drawY + 4, endX, drawY + 4);
		g.drawLine(startX, drawY + 5, endX, drawY + 5);
		// Uses the same threshold as setExp, so the bar fills exactly when a level-up is due.
		endX = startX + exp * EXPlength / ((level + 49) * (level + 1));
		drawY = 24;
		g.setColor(0x99FF66);
		g.drawLine(startX, drawY, endX, drawY);
		g.drawLine(startX, drawY + 1, endX, drawY + 1);
		g.setColor(0xFFFFFF);
		g.drawLine(startX, drawY + 2, endX, drawY + 2);
		g.setColor(0x99FF66);
		g.drawLine(startX, drawY + 3, endX, drawY + 3);
		g.setColor(0x66CC33);
		g.drawLine(startX, drawY + 4, endX, drawY + 4);
		g.drawLine(startX, drawY + 5, endX, drawY + 5);

		propAni.draw(g, 300, 360, 3, propAni.nextFrame(3, 0), 0, false);
		// The level is drawn as two digits from the system image, with the tens digit left out
		// when it is 0.
		int startX1 = 27, drawY1 = 11, num = level / 10;
		if (num != 0)
			sysIm.draw(g, startX1, drawY1, num, 0);
		startX1 += 7;
		num = level % 10;
		sysIm.draw(g, startX1, drawY1, num, 0);

		int sctype, value;
		for (int i = 0; i < 5; i++) {
			short key = 0;
			switch (i) {
			case 0:
				key = shortcut[7];
				startX1 = 150;
				break;
			case 1:
				key = shortcut[9];
				startX1 = 212;
				break;
			case 2:
				key = shortcut[10];
				startX1 = 274;
				break;
			case 3:
				key = shortcut[0];
				startX1 = 336;
				break;
			case 4:
				key = shortcut[11];
				startX1 = 398;
				break;
			}
			sctype = (0x0000f000 & key) >> 12;
			value = 0x00000fff & key;
			int icon;
			switch (sctype) {
			case SHORTCUT_ITEM:
				// Reads the slot's item into the item field, which holds whatever was drawn last.
				item = getBag()[value];
				if (item != null && item.getItemclass() == 0) {
					icon=bag[value].getIconId();
					if (icon != -1) {
						iconIm.draw(g, startX1, 306, icon, 0);
						if (bag[value].getStack() > 1) {
							num = bag[value].getCount() / 10;
							if (num != 0)
								sysIm.draw(g, startX1 + 6, 340, num, 0);
							num = bag[value].getCount() % 10;
							sysIm.draw(g, startX1 + 11, 340, num, 0);
						}
					}
				}
				break;
			case SHORTCUT_SKILL:
				Skill skill = getSkill(value);
				if (skill != null) {
					icon=skill.getIconId();
					if (icon != -1) {
						iconIm.draw(g, startX1, 306, icon, 0);
					}
					int remainTime = GameMainLogic.getCurrentTicks()
							- skill.getLastUsedTime();
					if (remainTime < skill.getResumeTime()) {
						// The shaded part covers the cooldown still left. Example: resume time 100
						// and 25 ticks elapsed gives h = 12, so 36 rows are shaded from y 318.
						int h = remainTime * 48 / skill.getResumeTime();
						g.fillTransparentRect(startX1, 306 + h, 48, 48 - h, 0,
								50);
					}

				}
				break;
			}
		}
		propAni.draw(g, 300, 360, 37, propAni.nextFrame(3, 0), 0, false);

		propAni.draw(g, 600, 0, 1, propAni.nextFrame(1, 0), 0, false);

		propAni.draw(g, 525, 0, 0, propAni.nextFrame(0, 0), 0, false);
	}

	public void refreshProp() {
		// Each stat is rebuilt as base + level * grow from the packed pairs, so any earlier bonus
		// is dropped before equipment and skills are added again.
		maxHp = (short) ((baseHp & 0xff) + level * (baseHp >> 8 & 0xff));
		maxMp = (short) ((baseMp & 0xff) + level * (baseMp >> 8 & 0xff));
		phyDmg = (short) ((basePhyDmg & 0xff) + level
				* (basePhyDmg >> 8 & 0xff));
		phyDef = (short) ((basePhyDef & 0xff) + level
				* (basePhyDef >> 8 & 0xff));
		phyCrit = (short) ((basePhyCrit & 0xff) + level
				* (basePhyCrit >> 8 & 0xff));
		phyTenacity = (short) ((basePhyTenacity & 0xff) + level
				* (basePhyTenacity >> 8 & 0xff));
		magicDmg = (short) ((baseMagicDmg & 0xff) + level
				* (baseMagicDmg >> 8 & 0xff));
		magicDef = (short) ((baseMagicDef & 0xff) + level
				* (baseMagicDef >> 8 & 0xff));
		magicCrit = (short) ((baseMagicCrit & 0xff) + level
				* (baseMagicCrit >> 8 & 0xff));
		magicTenacity = (short) ((baseMagicTenacity & 0xff) + level
				* (baseMagicTenacity >> 8 & 0xff));
		propCrit = basePropCrit;
		propFatal = basePropFatal;
		int i;
		for (i = 0; i < equips.length; i++) {
			Item item = equips[i];
			if (item != null) {
				int strengthLevel = item.getStrengthLevel();
				addItemProp(item, strengthLevel);
				// Inlaid items use the strength level of the equipment they are set in.
				Item[] inlay = item.getInlay();
				if (inlay != null) {
					for (int j = 0; j < inlay.length; j++) {
						item = inlay[j];
						if (item != null)
							addItemProp(item, strengthLevel);
					}
				}
			}
		}
		if (skills != null) {
			for (i = 0; i < skills.size(); i++) {
				Skill skill = (Skill) skills.elementAt(i);
				// Only passive skills add stats, with the stat type in bits 24-31 and a per-level
				// amount in bits 12-19 of their value.
				if (!skill.isActive()) {
					int value = skill.getValue();
					int propType = value >> 24 & 0xff;
					int base = value >> 12 & 0xff;
					switch (propType) {
					case Constant.PROP_MAX_HP:
						maxHp += skill.getLevel() * base;
						break;
					case Constant.PROP_MAX_MP:
						maxMp += skill.getLevel() * base;
						break;
					case Constant.PROP_PHY_DMG:
						phyDmg += skill.getLevel() * base;
						break;
					case Constant.PROP_MAGIC_DMG:
						magicDmg += skill.getLevel() * base;
						break;
					case Constant.PROP_CRIT:
						propCrit += skill.getLevel() * base;
						break;
					case Constant.PROP_FATAL:
						propFatal += skill.getLevel() * base;
					}
				}
			}
		}
		// The recomputed values are passed back through the setters.
		setMaxHp(maxHp);
		setMaxMp(maxMp);
		setPhyDef(phyDef);
		setPhyCrit(phyCrit);
		setPhyTenacity(phyTenacity);
		setPhyDmg(phyDmg);
		setMagicCrit(magicCrit);
		setMagicDef(magicDef);
		setMagicDmg(magicDmg);
		setMagicTenacity(magicTenacity);
		setPropCrit(propCrit);
		setPropFatal(propFatal);
	}

	@Override
	public void hurt(GameCharacter attacker, Skill skill, int attackId, int hurt, int hurtMode) {
		GameMainLogic gl = GameMainLogic.getInstance();
		Scene scene = gl.getScene();
		GameView gv = gl.getGameView();
		// Being hit cancels any running skill and undoes the skill-1 speed boost, and clears the
		// substate and input locks.
		if (mSkill != null) {
			if (skilling) {
				stepx = stepx * 4 / 5;
				stepy = stepy * 2 / 3;
				skilling = false;
			}
			mSkill = null;
		}
		substate = 0;
		gv.unLockKeyInput();
		unLockAction();
		GameNPC light = (GameNPC) scene.getIdleActor(GameNPC.NPC_LIGHT, 1);
		if (light != null) {
			// A spare light effect, if one is idle, is spawned 48 pixels above the player with a
			// random wait action.
			light.act_towait = (byte) TMFunctions.RandomPositive(4);
			light.born(x, y - 48 * 1024);
		}
		// Defending blocks damage only when facing the attacker; direction is first reduced to
		// plain LEFT or RIGHT for the comparison.
		if (state == Constant.ACTOR_STATE_DEFEND) {
			this.direction = ((this.direction & Constant.LEFT) != 0 ? Constant.LEFT : Constant.RIGHT);
			if (attacker.getX() < x && this.direction == Constant.RIGHT
					|| attacker.getX() > x && this.direction == Constant.LEFT) {
				// 背对攻击者时防御无效，伤害在下面照常扣除
			} else
				hurt = 0;

		}
		Hp -= hurt;
		// At 0 HP the player is thrown away from the attacker at -48 * 1024 upward speed, and LAY
		// handling in ai runs the death flow.
		if (Hp <= 0) {
			Hp = 0;
			threw(x < attacker.getX() ? -stepx : stepx, -16 * 1024 * 3, 1);

		} else {
			// Clears the facing bits and turns to face the attacker; for NPC_ARM attackers the
			// owning actor's direction is used.
			direction &= 0xf0;
			if (attacker.getType() == GameNPC.NPC_ARM)
				direction |= ((attacker.gameActor.direction & Constant.LEFT) != 0 ? Constant.RIGHT : Constant.LEFT);
			else
				direction |= ((attacker.direction & Constant.LEFT) != 0 ? Constant.RIGHT : Constant.LEFT);

			if (hurt != 0) {
				// Attack ids 0 and 2 play the first hurt action, 1 the second, and any other id
				// throws the player a short way.
				switch (attackId) {
				case 0:
				case 2:
					changeAction(act_hurt[0]);
					changeState(Constant.ACTOR_STATE_HURT);
					break;
				case 1:
					changeAction(act_hurt[1]);
					changeState(Constant.ACTOR_STATE_HURT);
					break;
				default:
					changeAction(act_hurt[2]);
					threw(x < attacker.getX() ? -stepx / 3 : stepx / 3, -256 * 64, 3);
					break;
				}
			}
		}
		// Zero damage, including a blocked hit, shows no number.
		if (hurt > 0)
			tipNumber(hurt, hurtMode);
	}

	
}
