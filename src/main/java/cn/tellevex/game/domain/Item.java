/*
 * Item models one game item whose base data is read from a row of the Lua ITEMS table, and it also
 * acts as a dropped object in the scene. Each effect entry packs a property type in its low 8 bits
 * and a signed value in its upper 24 bits. getEffect and getEffectInfo decode these entries and
 * scale them by the strengthening level, and getEffect also adds the values of gems held in the
 * inlay sockets. Methods that change an item reach the player through the GameMainLogic singleton
 * and call refreshProp only when this exact instance sits in its equip slot. A dropped item goes
 * through drop(), then draw() once per frame until it is picked up or times out. save/load write
 * and read only the per-instance state, so the base fields must first come from getItem(int).
 */
package cn.tellevex.game.domain;

import cn.tellevex.game.main.GameMainLogic;
import cn.tellevex.game.main.GameView;
import cn.tellevex.game.main.TMFunctions;
import cn.tellevex.game.util.Constant;
import cn.zaldelor.engine.Animation;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.engine.Map;
import cn.zaldelor.lua.BaseLib;
import cn.zaldelor.lua.LuaClosure;
import cn.zaldelor.lua.LuaState;
import cn.zaldelor.lua.LuaTable;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Item {

	/**
	 * 物品镶嵌孔最多个数
	 */
	public static final byte INLAY_MAX = 5;

	/**
	 * 物品编号
	 */
	private short itemId;

	/**
	 * 物品类型
	 */
	private byte itemclass;

	/**
	 * 图标编号
	 */
	private byte iconId;

	/**
	 * 物品名称
	 */
	private String name;
	
	/**
	 * 使用效果
	 */
	private int[] effect;

	/**
	 * 堆叠数
	 */
	private byte stack;

	/**
	 * 当前个数
	 */
	private byte count;

	/**
	 * 售出价格
	 */
	private int price;

	/**
	 * 可镶嵌孔
	 */
	private Item[] inlay;

	/**
	 * 使用后将会消耗的物品，包括个数
	 */
	private short useConsume;

	/**
	 * 等级
	 */
	private byte level;

	/**
	 * 精炼等级
	 */
	private byte strengthLevel;

	/**
	 * 掉落时的动画
	 */
	private Animation ani;

	/**
	 * 动作
	 */
	private byte actId;

	/**
	 * 当前帧
	 */
	private short frame;

	/**
	 * 装备位置
	 */
	private byte equipPos;

	/**
	 * 包含物品列表
	 */
	private short[] contains;

	/**
	 * 已使用的ticks
	 */
	private int ticks;
	
	/**
	 * x坐标
	 */
	private int x;
	
	/**
	 * y坐标
	 */
	private int y;
	
	/**
	 * 获取物品ID
	 * 
	 * @return 物品ID
	 */
	public short getItemId() {
		return itemId;
	}

	/**
	 * 获取装备位置
	 * 
	 * @return 装备位置
	 */
	public byte getEquipPos() {
		return equipPos;
	}

	
	/**
	 * 获取图标编号
	 * 
	 * @return 图标编号
	 */
	public short getIconId() {
		return iconId;
	}

	/**
	 * 获取物品名称
	 * 
	 * @return 物品名称
	 */
	public String getName() {
		return name;
	}

	/**
	 * 获取物品分类
	 * 
	 * @return 分类
	 */
	public byte getItemclass() {
		return itemclass;
	}

	/**
	 * 获取堆积数
	 * 
	 * @return 堆积数
	 */
	public byte getStack() {
		return stack;
	}

	/**
	 * 获取当前个数
	 * 
	 * @return 当前个数
	 */
	public byte getCount() {
		return count;
	}


	/**
	 * 设置物品个数
	 * 
	 * @param c 新的数量
	 */
	public void setCount(byte c) {
		count = c;
	}

	
	/**
	 * 获取动作编号
	 * 
	 * @return 动作编号
	 */
	public byte getActId() {
		return actId;
	}

	
	/**
	 * 获取强化等级
	 * 
	 * @return 强化等级
	 */
	public byte getStrengthLevel() {
		return strengthLevel;
	}

	
	/**
	 * 获取物品等级
	 * 
	 * @return 物品等级
	 */
	public int getLevel() {
		// The level comes from the number of effect entries, not from the level field: an item
		// with three effects reports 2. Each upgrade() appends one entry, so it raises this value
		// by one.
		return ((effect == null || effect.length == 0) ? 0 : effect.length-1);
	}


	/**
	 * 获取物品效果
	 * @return 包含效果数值和类型，整型数值的低8位表示类型，高24位表示数值
	 */
	public int[] getEffect() {
		return effect;
	}
	
	/**
	 * 获取售出价格
	 * 
	 * @return 售出价格
	 */
	public int getPrice() {
		return price;
	}

	
	/**
	 * 使用物品
	 * 
	 * @return 是否成功使用
	 */
	public boolean use() {
		boolean result = false;
		
		GameMainLogic gml = GameMainLogic.getInstance();
		
		Player p = gml.getPlayer();
		
		LuaState ls = GameMainLogic.getInstance().getLuaState();
		
		// The script function useItemCheck gets the item id boxed as a Long, and its result is
		// unboxed at the if below, so it must return a boolean.
		LuaClosure plc = (LuaClosure)ls.getEnvironment().rawget("useItemCheck");
		
		Boolean flag = (Boolean)ls.call(plc, new Long(itemId), null, null);
		
		if(flag){
			// Class 1 items are removed outright and apply no effects. Any other class needs at
			// least one effect; without one, the method returns false and nothing is consumed.
			if(itemclass!=1){
				if(effect == null || effect.length == 0)
					return result;
				int tmpv;
				for(int i=0; i<effect.length; i++){
					// The arithmetic shift keeps the sign, so an entry packed from -5 yields tmpv
					// = -5 and lowers the stat.
					tmpv = effect[i]>>8; 
					// Property types without a case here, such as damage or defence, are skipped
					// silently when the item is used, though getEffectInfo still lists them.
					switch(effect[i] & 0xff){
					case Constant.PROP_HP:
						p.setHp(p.getHp()+tmpv);
						break;
					case Constant.PROP_MAX_HP:
						p.setMaxHp(p.getMaxHp()+tmpv);
						break;
					case Constant.PROP_MP:
						p.setMp(p.getMp()+tmpv);
						break;
					case Constant.PROP_MAX_MP:
						p.setMaxMp(p.getMaxMp()+tmpv);
						break;
					case Constant.PROP_EXP:
						p.setExp(p.getExp()+tmpv);
						break;
					case Constant.PROP_SKILL:
						p.setSkillPoints((short)(p.getSkillPoints()+tmpv));
						break;
					case Constant.PROP_CRIT:
						p.setPropCrit((short)(p.getPropCrit()+tmpv));
						break;
					case Constant.PROP_FATAL:
						p.setPropFatal((short)(p.getPropFatal()+tmpv));
						break;
					}
				}
				
				// Each use consumes one unit, and the whole stack leaves the player once the count
				// drops to zero or below.
				count--;
				if(count <= 0)
					p.delItem(this);
			}else{
				p.delItem(this);
			}
			result = true;
		}
		return result;
	}


	/**
	 * <p>
	 * 获取某属性的附加值
	 * </p>
	 * 
	 * @param prop
	 *            属性编号
	 * @return 属性附加值
	 */
	public int getEffect(int prop) {
		// All entries with a matching type are summed, so the duplicates that upgrade() creates
		// add up.
		int value = 0;
		if(effect != null){
			for(int i=0; i<effect.length; i++){
				if((effect[i] & 0xff) == prop){
					value+=(effect[i] >> 8);
				}
			}
		}
		
		//处理强化效果
		if(strengthLevel > 0){
			// Strengthening adds (s+1)^2 percent with integer division: at s = 3 a base of 50
			// becomes (16+100)*50/100 = 58.
			value = ((strengthLevel+1)*(strengthLevel+1) + 100)*value/100;
		}
			
		//处理镶嵌效果
		if(inlay != null){
			for(int i=0; i<inlay.length; i++){
				if(inlay[i] != null)
					value+=inlay[i].getEffect(prop);
			}
		}
		
		return value;
	}

	/**
	 * <p>
	 * 获取镶嵌孔
	 * </p>
	 * 
	 * @return 镶嵌孔
	 */
	public Item[] getInlay() {
		return inlay;
	}

	/**
	 * <p>
	 * 设置镶嵌孔
	 * </p>
	 * 
	 * @param hole 镶嵌孔
	 */
	public void setInlay(Item[] hole) {
		inlay = hole;
	}

	/**
	 * <p>
	 * 镶嵌
	 * </p>
	 * 
	 * @param item 某个物品
	 * @param pos 第几个镶嵌孔
	 */
	public void inlay(Item item, int pos) {
		// Only an empty socket inside the array's range is filled; an occupied socket leaves
		// everything unchanged.
		if (pos < inlay.length && inlay[pos] == null) {
			inlay[pos] = item;
			
			GameMainLogic gml = GameMainLogic.getInstance();
			Player player = gml.getPlayer();
			
			if(player != null){
				// Stats are recomputed only when this instance is the one equipped at its
				// equipPos.
				if(player.getEquips()[getEquipPos()] == this)
					player.refreshProp();
				
				// The gem is consumed through delItem by item id and count 1, not by instance.
				player.delItem(item.getItemId(), 1);
			}
		}
	}

	/**
	 * <p>
	 * 卸除宝石
	 * </p>
	 * 
	 * @param pos 第几个镶嵌孔
	 */
	public void deInlay(int pos) {
		if (pos < inlay.length) {
			Item item = inlay[pos];
			
			GameMainLogic gml = GameMainLogic.getInstance();
			
			Player player = gml.getPlayer();
			
			inlay[pos] = null;
			
			// The refresh is skipped when the socket was already empty or when this item is not
			// equipped.
			if(item != null && player.getEquips()[getEquipPos()] == this)
				player.refreshProp();
		}
	}

	/**
	 * 打孔动作
	 * 
	 * @return 是否成功开孔
	 */
	public boolean punch() {
		boolean result = false;
		if(inlay.length < INLAY_MAX){
			GameMainLogic gml = GameMainLogic.getInstance();
			Player player = gml.getPlayer();
			if(player != null){
				Item tmpi = null;
				
				//打孔所需的物品编号随孔数递增
				int cmpId = 82+inlay.length;
				
				Item[] bag = player.getBag();
				
				for(int i=0; i<bag.length; i++){
					tmpi = bag[i];
					if(tmpi != null && tmpi.itemId == cmpId){
						break;
					}
					// tmpi is cleared on every miss, so after the loop it is non-null only when a
					// match broke out of it.
					tmpi = null;
				}
				
				if(tmpi != null){
					// The socket array grows by one, and existing gems keep their positions.
					Item[] tmpa = new Item[inlay.length+1];
					System.arraycopy(inlay, 0, tmpa, 0, inlay.length);
					inlay = tmpa;
					player.delItem(cmpId, 1);
					result = true;
				}
			}
		}
		return result;
	}
	
	/**
	 * 强化动作
	 * 
	 * @param counts 强化石数量
	 * @return 是否成功强化
	 */
	public boolean strengthen(int counts) {
		boolean result = false;
		// Success chance in percent is 50 - 5*level + counts, capped at 100: level 4 with 10
		// stones gives 40. The strengthening succeeds when prob is greater than the random roll.
		int prob = 50 - strengthLevel*5 + counts;
		if(prob > 100)
			prob = 100;
		GameMainLogic gml = GameMainLogic.getInstance();
		Player player = gml.getPlayer();
		if (prob > TMFunctions.RandomPositive(100)) {
			strengthLevel++;
			// The level is capped at 9.
			if(strengthLevel > 9)
				strengthLevel = 9;
			result = true;
		} else {
			//失败时有几率降级
			prob = (strengthLevel+5)*5;
			if(prob > TMFunctions.RandomPositive(100)){
				strengthLevel--;
				if(strengthLevel < 0)
					strengthLevel = 0;
			}
			result = false;
		}
		
		// This runs after both success and failure, because a failure can also change the level.
		if(player.getEquips()[getEquipPos()] == this)
			player.refreshProp();
		
		
		return result;
	}

	/**
	 * 提升动作
	 * 
	 * @return 是否成功提升
	 */
	public boolean upgrade() {
		boolean result = false;
		int num;
		if(effect != null && effect.length != 0){
			GameMainLogic gml = GameMainLogic.getInstance();
			
			Player player = gml.getPlayer();
			
			// The cost in item 88 is (level+1)*20: an item with three effects (level 2) needs 60.
			num = (getLevel()+1)*20;
			
			if(num <= player.getItemNum(88)){
				player.delItem(88, num);
				
				//随机复制一条已有效果
				int eidx = TMFunctions.RandomPositive(effect.length);
				
				int[] tmpa = new int[effect.length+1];
				
				System.arraycopy(effect, 0, tmpa, 0, effect.length);
				
				tmpa[effect.length] = effect[eidx];
				
				effect = tmpa;
				
				if(player.getEquips()[getEquipPos()] == this)
					player.refreshProp();
				
				result = true;
			}
		}
		return result;
	}

	/**
	 * 转化动作
	 */
	public void transmute() {
		GameMainLogic gml = GameMainLogic.getInstance();

		Player player = gml.getPlayer();

		// The item is taken from the player first. getLevel() below still reads this object's
		// effects afterwards.
		player.delItem(this);

		int tmp = TMFunctions.RandomPositive(4);
		
		
		// A roll of 0 is folded into 1, which adds weight to the first outcome.
		if(tmp == 0)
			tmp++;

		int num = 1;

		// Level-0 items yield one unit; higher levels yield RandomPositive(level)+1 units.
		if(getLevel()>0)
			num = TMFunctions.RandomPositive(getLevel())+1;

		Item tmpi;

		if(tmp == 1){
			tmpi = getItem(87);
			player.addItem(tmpi, num);
		}else if(tmp == 2){
			tmpi = getItem(88);
			player.addItem(tmpi, num);
		}else if(tmp == 3){
			// The third outcome splits num between items 87 and 88. Item 88 is added only when
			// something is left after n.
			int n = TMFunctions.RandomPositive(num)+1;
			tmpi = getItem(87);
			player.addItem(tmpi, n);
			if(num - n > 0){
				tmpi = getItem(88);
				player.addItem(tmpi, num - n);
			}
		}
	}

	/**
	 * 卸载动作
	 * 
	 * @param pos 背包位置
	 */
	public void offload(int pos) {
		GameMainLogic gml = GameMainLogic.getInstance();

		Player p = gml.getPlayer();
		if (p != null) {

			// The item is written into the given bag slot and replaces anything already there, so
			// the caller must pass a free slot.
			p.getBag()[pos] = this;

			p.getEquips()[getEquipPos()] = null;

			p.refreshProp();
		}
	}

	/**
	 * 总是返回null
	 * 
	 * @param buy 未使用
	 * @return null
	 */
	public static Item getItem(boolean buy) {
		return null;
	}

	/**
	 * 根据编号从脚本表ITEMS中新建物品
	 * 
	 * @param id 编号
	 * @return 物品，找不到时返回null
	 */
	public static Item getItem(int id) {
		LuaState ls = GameMainLogic.getInstance().getLuaState();
		
		// ITEMS is a 1-based array of rows whose fields are read by position, 1 to 14.
		LuaTable t = (LuaTable)ls.getEnvironment().rawget("ITEMS");
		
		Item item;
		
		if(t != null){
			int a_len = t.len();
			for(int i=1; i<=a_len; i++){
				LuaTable lt = (LuaTable)t.rawget(i);
				long idtmp = BaseLib.rawTonumber(lt.rawget(1)).longValue();
				// Row ids are truncated to short before they are compared, and the first matching
				// row wins.
				if(id == (short)(idtmp)){
					item = new Item();
					item.count = 1;
					//id
					item.itemId = (short)id;
					//class
					item.itemclass = (byte)BaseLib.rawTonumber(lt.rawget(2)).longValue();
					//name
					item.name = BaseLib.rawTostring(lt.rawget(3));
					//icon
					item.iconId = (byte)BaseLib.rawTonumber(lt.rawget(4)).longValue();
					//act
					item.actId = (byte)BaseLib.rawTonumber(lt.rawget(5)).longValue();
					//price
					item.price = (int)BaseLib.rawTonumber(lt.rawget(6)).longValue();
					//stack
					item.stack = (byte)BaseLib.rawTonumber(lt.rawget(7)).longValue();
					//equip pos
					item.equipPos = (byte)BaseLib.rawTonumber(lt.rawget(8)).longValue();
					//level
					item.level = (byte)BaseLib.rawTonumber(lt.rawget(9)).longValue();
					//strength level
					item.strengthLevel = (byte)BaseLib.rawTonumber(lt.rawget(10)).longValue();
					
					//inlay
					item.inlay = new Item[(byte)BaseLib.rawTonumber(lt.rawget(11)).longValue()];

					//effect
					t = (LuaTable)lt.rawget(12);
					// Each effect is a {type, value} pair packed as (value<<8)|type: type 3 with
					// value 20 becomes 5123.
					if(t != null){
						a_len = t.len();
						if(a_len > 0){
							item.effect = new int[a_len];
							for(int j=1; j<=a_len; j++){
								LuaTable et = (LuaTable)t.rawget(j);
								int k = (int)BaseLib.rawTonumber(et.rawget(1)).longValue();
								int v = (int)BaseLib.rawTonumber(et.rawget(2)).longValue();
								item.effect[j-1] = ((v<<8) & 0xffffff00) | (k & 0xff);
							}
						}
					}
					
					//consume
					t = (LuaTable)lt.rawget(13);
					if(t != null){
						if(t.len()>0){
							int k = (int)BaseLib.rawTonumber(t.rawget(1)).longValue();
							int v = (int)BaseLib.rawTonumber(t.rawget(2)).longValue();
							// Field 13 packs a 12-bit item id with a 4-bit count: id 87 with count
							// 2 becomes (87<<4)|2 = 1394. getItemInfo decodes it, and bits beyond
							// those widths are lost.
							item.useConsume = (short)(((k<<4) & 0xfff0) | (v & 0xf));
						}
					}
					
					//contains
					t = (LuaTable)lt.rawget(14);
					if(t != null){
						a_len = t.len();
						if(a_len > 0){
							item.contains = new short[a_len];
							for(int j=1; j<=a_len; j++){
								item.contains[j-1] = (short)(BaseLib.rawTonumber(t.rawget(j)).longValue());
							}
						}
					}
					return item;
				}
			}
			// No row matched the id.
			return null;
		}else{
			return null;
		}
	}

	/**
	 * 获取详细信息
	 * 
	 * @return 详细信息
	 */
	public String getItemInfo() {
		StringBuffer sb = new StringBuffer();
		
		//等级
		sb.append(GameMainLogic.getString(193));
		sb.append(getLevel());
		sb.append(GameMainLogic.getString(194));
		sb.append(strengthLevel);
		sb.append(GameMainLogic.getString(195));
		sb.append(inlay.length);
		
		//基本效果
		if(effect != null && effect.length != 0){
			// The base effects are shown already scaled by strength; socket gems are listed after
			// them, each with its own scaling.
			sb.append(getEffectInfo());
		}
		
		//每个孔的效果
		if(inlay != null && inlay.length > 0){
			sb.append(GameMainLogic.getString(196));
			String tmp;
			for(int i=0; i<inlay.length; i++){
				Item item = inlay[i];
				if(item != null){
					tmp = item.getEffectInfo();
					if(tmp != null)
						sb.append(tmp);
				}
			}
		}
		
		//附加效果消耗
		if(useConsume != 0){
			// useConsume is unpacked the same way getItem packed it: the high 12 bits give the
			// item id and the low 4 bits give the count.
			Item item = getItem((useConsume>>4) & 0xfff);
			if(item != null){
				sb.append(GameMainLogic.getString(197));
				sb.append(item.getName());
				sb.append((useConsume)&0xf);
				sb.append(GameMainLogic.getString(198));
			}
		}

		System.out.println("物品详细信息：" + sb);

		return sb.toString();
	}

	/**
	 * 获取效果详细信息
	 * @return 效果描述，没有效果时返回null
	 */
	public String getEffectInfo(){
		if(effect != null && effect.length != 0){
			StringBuffer sb = new StringBuffer();
			int tmpv;
			for(int i=0; i<effect.length; i++){
				tmpv = effect[i]>>8;
				if(strengthLevel>0){
					// This applies the same strength scaling as getEffect but ignores socket gems.
					tmpv = ((strengthLevel+1)*(strengthLevel+1) + 100)*tmpv/100;
				}
				switch(effect[i] & 0xff){
				case Constant.PROP_HP:
					sb.append("\n");
					sb.append(GameMainLogic.getString(16));
					sb.append("： ");
					// Only positive values get a plus sign; zero and negative values print as they
					// are.
					if(tmpv>0)
						sb.append("+");
					sb.append(tmpv);
					break;
				case Constant.PROP_MAX_HP:
					sb.append("\n");
					sb.append(GameMainLogic.getString(18));
					sb.append("： ");
					if(tmpv>0)
						sb.append("+");
					sb.append(tmpv);
					break;
				case Constant.PROP_MP:
					sb.append("\n");
					sb.append(GameMainLogic.getString(17));
					sb.append("： ");
					if(tmpv>0)
						sb.append("+");
					sb.append(tmpv);
					break;
				case Constant.PROP_MAX_MP:
					sb.append("\n");
					sb.append(GameMainLogic.getString(19));
					sb.append("： ");
					if(tmpv>0)
						sb.append("+");
					sb.append(tmpv);
					break;
				case Constant.PROP_EXP:
					sb.append("\n");
					sb.append(GameMainLogic.getString(15));
					sb.append("： ");
					if(tmpv>0)
						sb.append("+");
					sb.append(tmpv);
					break;
				case Constant.PROP_PHY_DMG:
					sb.append("\n");
					sb.append(GameMainLogic.getString(20));
					sb.append("： ");
					if(tmpv>0)
						sb.append("+");
					sb.append(tmpv);
					break;
				case Constant.PROP_PHY_DEF:
					sb.append("\n");
					sb.append(GameMainLogic.getString(21));
					sb.append("： ");
					if(tmpv>0)
						sb.append("+");
					sb.append(tmpv);
					break;
				case Constant.PROP_PHY_CRIT:
					sb.append("\n");
					sb.append(GameMainLogic.getString(22));
					sb.append("： ");
					if(tmpv>0)
						sb.append("+");
					sb.append(tmpv);
					break;
				case Constant.PROP_PHY_TENACITY:
					sb.append("\n");
					sb.append(GameMainLogic.getString(23));
					sb.append("： ");
					if(tmpv>0)
						sb.append("+");
					sb.append(tmpv);
					break;
				case Constant.PROP_MAGIC_DMG:
					sb.append("\n");
					sb.append(GameMainLogic.getString(24));
					sb.append("： ");
					if(tmpv>0)
						sb.append("+");
					sb.append(tmpv);
					break;
				case Constant.PROP_MAGIC_DEF:
					sb.append("\n");
					sb.append(GameMainLogic.getString(25));
					sb.append("： ");
					if(tmpv>0)
						sb.append("+");
					sb.append(tmpv);
					break;
				case Constant.PROP_MAGIC_CRIT:
					sb.append("\n");
					sb.append(GameMainLogic.getString(26));
					sb.append("： ");
					if(tmpv>0)
						sb.append("+");
					sb.append(tmpv);
					break;
				case Constant.PROP_MAGIC_TENACITY:
					sb.append("\n");
					sb.append(GameMainLogic.getString(27));
					sb.append("： ");
					if(tmpv>0)
						sb.append("+");
					sb.append(tmpv);
					break;
				case Constant.PROP_SKILL:
					sb.append("\n");
					sb.append(GameMainLogic.getString(30));
					sb.append("： ");
					if(tmpv>0)
						sb.append("+");
					sb.append(tmpv);
					break;
				case Constant.PROP_CRIT:
					sb.append("\n");
					sb.append(GameMainLogic.getString(28));
					sb.append("： ");
					if(tmpv>0)
						sb.append("+");
					sb.append(tmpv);
					break;
				case Constant.PROP_FATAL:
					sb.append("\n");
					sb.append(GameMainLogic.getString(29));
					sb.append("： ");
					if(tmpv>0)
						sb.append("+");
					sb.append(tmpv);
					break;
				}
			}
			// Types without a case produce no text, so an item whose effects are all such types
			// returns an empty string rather than null.
			return sb.toString();
		}else{
			return null;
		}
	}
	
	/**
	 * 拾起物品
	 */
	private void pick() {
		GameMainLogic gml = GameMainLogic.getInstance();

		Player p = gml.getPlayer();
		
		//钻石类物品直接加到钻石数
		if(itemclass == 100){
			// Class-100 items raise the diamond count by their type-100 effect value instead of
			// entering the bag.
			p.setDiamond(p.getDiamond() + getEffect(100));
		}else{
			p.addItem(this, 1);
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append(GameMainLogic.getString(199));
		sb.append("[");
		sb.append(name);
		sb.append("]");
		p.tipString(sb.toString(), 0);
	}
	
	/**
	 * 绘制掉落物品，并处理下落、拾取和超时消失
	 * @param g 画布
	 */
	public void draw( ICanvas g) {
		if ( checkBottomAllPhyLayer( Map.PHYLAYER_NONE) ) {
			// Coordinates carry 10 fraction bits, so each frame spent over empty tiles drops the
			// item by 0x2400>>10 = 9 pixels.
			y+=0x2400;
		}
		
		GameMainLogic gml = GameMainLogic.getInstance();
		GameView gv = gml.getGameView();
		// Shifting right by 10 turns fixed-point world coordinates into camera-relative screen
		// pixels.
		int drawX = (x-gv.getCameraX())>>10;
		int drawY = (y-gv.getCameraY())>>10;
		
		frame = ani.nextFrame(actId, frame);
		ani.draw(g, drawX, drawY, actId, frame, 0, false);
		
		Player p = gml.getPlayer();
		Scene scene = gml.getScene();
		
		// Touching the player picks the item up at once. Otherwise the item is removed after 100
		// drawn frames.
		if(TMFunctions.intersectRect(p.getCollisionBox(), getCollisionBox())){
			pick();
			scene.removeDropItem(this);
		}else{
			ticks++;
			if(ticks>=100){
				scene.removeDropItem(this);
			}
		}
	}

	/**
	 * 在场景中掉落物品
	 * @param x0 x坐标
	 * @param y0 y坐标
	 */
	public void drop ( int x0, int y0) {
		// The animation is loaded the first time the item is dropped and reused on later drops.
		if(ani == null)
			ani = Animation.load("I_Item.xani");
		// Restarting the act at frame 0 and resetting ticks gives each drop a fresh animation and
		// a fresh timeout.
		frame = ani.setActCurrentFrame(actId, 0);
		Scene scene = GameMainLogic.getInstance().getScene();
		scene.dropItem(this);
		x = x0;
		y = y0;
		ticks = 0;
	}

	/**
	 * 检查碰撞框底边所在的物理层是否全部为指定类型
	 * @param block 物理层类型
	 * @return 是否全部为该类型，没有碰撞框时返回true
	 */
	private boolean checkBottomAllPhyLayer(int block) {
		boolean result = false;
		int box[] = getCollisionBox();
		if (box != null) {
			Map m = GameMainLogic.getInstance().getScene().getMap();
			int xTilerStart = box[0] / m.getTileW();
			int xTilerEnd = box[2] / m.getTileW();
			// Only the tile row under the box's bottom edge is tested, across every column from
			// the left edge to the right edge.
			int row = box[3] / m.getTileH();
			for (int i = xTilerStart; i <= xTilerEnd; i++) {
				// Only the low 6 bits of the physical-layer value hold the tile type compared
				// here.
				int info = m.getPhysicalLayerInfo(row, i) & 0x3f;
				if (info != block) {
					return result;
				}
			}
		}
		// This is also reached when there is no collision box, so a boxless item counts as over
		// empty tiles and keeps falling.
		result = true;
		return result;
	}

	/**
	 * 获取碰撞矩阵
	 * @return 碰撞矩阵，没有时返回null
	 */
	private int[] getCollisionBox() {
		// The animation's box offsets are moved by the item's pixel position. Indices 0 and 2 are
		// x values and indices 1 and 3 are y values.
		int tmpx=x>>10, tmpy=y>>10;
		int box[] = ani.getCollisionBox(actId, frame);
		if (box == null) {
			box = null;
		} else {
			box[0] += tmpx;
			box[1] += tmpy;
			box[2] += tmpx;
			box[3] += tmpy;
		}
		return box;
	}
	
	/**
	 * 保存
	 * @param dos
	 */
	public void save(DataOutputStream dos){
		if(dos != null){
			try{
				dos.writeByte(count);
				dos.writeByte(strengthLevel);
				// After count and strength, each socket is written as a short id, or -1 when
				// empty, followed by that gem's own recursive save.
				dos.writeByte(inlay.length);
				for(int i=0; i<inlay.length; i++){
					if(inlay[i] != null){
						dos.writeShort(inlay[i].getItemId());
						inlay[i].save(dos);
					}else
						dos.writeShort(-1);
				}
				// The effects come last as a count byte and raw packed ints. Any exception ends
				// the write without notice.
				dos.writeByte(effect == null ? 0 : effect.length);
				for(int i=0; effect != null && i<effect.length; i++)
					dos.writeInt(effect[i]);
			}catch(Exception e){}
		}
	}
	
	/**
	 * 读取
	 * @param dis
	 */
	public void load(DataInputStream dis){
		if(dis != null){
			try{
				count = dis.readByte();
				strengthLevel = dis.readByte();
				byte n = dis.readByte();
				// The fields must be read in exactly the order save writes them.
				inlay = new Item[n];
				int itemid;
				for(int i=0; i<n; i++){
					itemid = dis.readShort();
					if(itemid != -1){
						// A gem's base data is rebuilt from the script table before its saved
						// state is laid over it.
						inlay[i] = getItem(itemid);
						inlay[i].load(dis);
					}
				}
				n = dis.readByte();
				// A saved count of 0 leaves effect as it was before load.
				if(n > 0){
					effect = new int[n];
					for(int i=0; i<n; i++)
						effect[i] = dis.readInt();
				}
			}catch(Exception e){
				
			}
		}
	}
}
