/*
 * Runs one game level as a window. loadLevel builds a file name from the packed level number and
 * runs that compiled Lua chunk. It keeps the chunk's global event function and reads its TRANSFER
 * table into short-array transfer records. tick advances the map and actors, and draw paints the
 * background, map, actors, drops, child windows and the player UI. Input goes to the player and to
 * the Lua handler. checkTransfer starts a shade-close effect through closing, and when that effect
 * reports back through event, the scene loads the next map or level (or reloads) and closes
 * itself.
 */
package cn.tellevex.game.domain;

import cn.tellevex.game.effect.WinEffect;
import cn.tellevex.game.engine.DeviceInfo;
import cn.tellevex.game.main.GameKeyboard;
import cn.tellevex.game.main.GameMainLogic;
import cn.tellevex.game.util.Constant;
import cn.tellevex.game.window.GameSystem;
import cn.tellevex.game.window.GameTouch;
import cn.zaldelor.engine.BitmapRef;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.engine.Map;
import cn.zaldelor.lua.BaseLib;
import cn.zaldelor.lua.LuaClosure;
import cn.zaldelor.lua.LuaState;
import cn.zaldelor.lua.LuaTable;
import cn.zaldelor.lua.ResourceManager;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

import java.util.Vector;

public class Scene extends AbstractWindow implements IWindow {

	/**
	 * Values for sceneMode, which starts at 0 because it is never set elsewhere here; MODE_SCRIPT
	 * stops both key handling and transfers.
	 */
	public static final byte MODE_NORMAL = 0;
	public static final byte MODE_SKILL = 1;
	public static final byte MODE_SCRIPT = 2;
	/**
	 * Static, so it holds the script name of the most recent loadLevel; destroy releases that name
	 * from ResourceManager.
	 */
	public static String luaName;
	private byte sceneMode;
	private LuaClosure event = null;
	private Vector actors = new Vector(8, 2);
	private Vector transfers = new Vector(2, 2);
	private boolean transferLocked = false;
	private LuaState luaState;
	private Map map;
	/**
	 * Index into transfers of the record checkTransfer matched; event reads it once weChangMap
	 * finishes.
	 */
	private byte transferIndex;
	private Vector drops = new Vector(2, 2);
	private boolean frontMap;
	private BitmapRef bg;
	/**
	 * Makes sure EVT_ACTOR_DIE is sent at most once per loadLevel.
	 */
	private boolean evtAllEnemyDead;
	public GameTouch gameTouch = new GameTouch();
	/**
	 * The two close effects started by closing; event compares the reporting window to these by
	 * identity to choose between a map change and a reload.
	 */
	private IWindow weChangMap;
	private IWindow weReLoad;

	/**
	 * Bits 16 and up of level give the first number and the low 16 bits the second, so 0x00020003
	 * loads "level2_3.luac". The chunk must run before event and TRANSFER are read, because it is
	 * what defines those globals.
	 */
	public void loadLevel(int level) {
		evtAllEnemyDead = false;
		GameMainLogic gml = GameMainLogic.getInstance();
		Player pl = gml.getPlayer();
		if (pl != null) {
			pl.setMap(level >> 16, level & 0xFFFF);
		}

		StringBuffer sb = new StringBuffer();
		sb.append("level");
		sb.append(level >> 16);
		sb.append("_");
		sb.append(level & 0xFFFF);
		sb.append(".luac");

		luaName = sb.toString();
		luaState = gml.getLuaState();
		LuaClosure lc = luaState.loadByteCodeFromResource(luaName, luaState
				.getEnvironment());
		luaState.call(lc, null, null, null);
		// If the script defines no event global this is null, and luaEvent then does nothing.
		this.event = (LuaClosure) luaState.getEnvironment().rawget("event");

		LuaTable lt = (LuaTable) luaState.getEnvironment().rawget("TRANSFER");
		if (lt != null) {
			int len = lt.len();
			for (int i = 1; i <= len; i++) {
				LuaTable t = (LuaTable) lt.rawget(i);
				if (t != null) {
					// x, y, target x, target y, target map, direction
					short[] tr = new short[6];
					// Lua numbers are cut to short, so coordinates must fit in 16 bits.
					tr[0] = (short) BaseLib.rawTonumber(t.rawget("x"))
							.longValue();
					tr[1] = (short) BaseLib.rawTonumber(t.rawget("y"))
							.longValue();
					tr[2] = (short) BaseLib.rawTonumber(t.rawget("dx"))
							.longValue();
					tr[3] = (short) BaseLib.rawTonumber(t.rawget("dy"))
							.longValue();
					tr[4] = (short) BaseLib.rawTonumber(t.rawget("map"))
							.longValue();
					// The direction defaults to RIGHT; only the string "left", in any case,
					// changes it.
					tr[5] = Constant.RIGHT;
					Object obj = t.rawget("direction");
					if (obj != null) {
						String d = BaseLib.rawTostring(obj);
						if (d.toLowerCase().equals("left")) {
							tr[5] = Constant.LEFT;
						}
					}
					transfers.addElement(tr);
				}
			}
		}

		add(new WinEffect(WinEffect.WIN_EFFECT_SHADE_SHOW));
		if (pl != null) {
			pl.setLastHurtTime(GameMainLogic.getCurrentTicks() + 50);
		}
	}

	public Vector getActors() {
		return actors;
	}

	public void addActor(GameCharacter actor) {
		actors.addElement(actor);
	}

	/**
	 * Returns the first actor, in list order, of the given type that is idle and whose subtype
	 * either matches or is -1; an actor with -1 is claimed for this subtype. The actor is put
	 * through initing before it is returned, and null comes back when none fits.
	 */
	public GameCharacter getIdleActor(int type, int subtype) {
		for (int i = 0; i < actors.size(); i++) {
			GameCharacter actor = (GameCharacter) actors.elementAt(i);
			if (actor.getType() == type
					&& actor.getState() == Constant.ACTOR_STATE_IDLE) {
				if (actor.getSubtype() == subtype) {
					actor.initing();
					return actor;
				} else if (actor.getSubtype() == -1) {
					actor.initing();
					actor.setSubtype((byte) subtype);
					return actor;
				}
			}
		}
		return null;
	}

	/**
	 * Replaces the current map with a newly loaded one, laid out for the device's screen size.
	 */
	public Map loadMap(String mapName, boolean bCache, int col, boolean bLoop,
			byte[] parallax) {
		map = Map.load(mapName);
		map.init(bCache, col, bLoop, parallax, DeviceInfo.WIDTH,
				DeviceInfo.HEIGHT);
		return map;
	}

	public Map getMap() {
		return map;
	}

	public void dropItem(Item item) {
		drops.addElement(item);
	}

	public void removeDropItem(Item item) {
		drops.removeElement(item);
	}

	/**
	 * The old bitmap is released first. A null or empty name just clears bg and leaves frontMap as
	 * it was.
	 */
	public void setBg(String bgName, boolean bFrontMap) {
		if (bg != null) {
			ResourceManager.remove(bg);
		}
		if (bgName == null || bgName.equals("")) {
			bg = null;
		} else {
			bg = ResourceManager.getBitmapRef(bgName);
			frontMap = bFrontMap;
		}
	}

	public void tick() {
		if (map != null) {
			map.tick();
		}
		for (int i = actors.size() - 1; i >= 0; i--) {
			GameCharacter actor = (GameCharacter) actors.elementAt(i);
			actor.tick();
		}
	}

	/**
	 * With a background and frontMap set, only the background and the child windows are drawn;
	 * otherwise map must be non-null.
	 */
	public void draw(ICanvas g) {
		if (bg != null) {
			g.drawImage(bg.getBitmap(), 0, 0, 0);
			if (frontMap) {
				super.draw(g);
				return;
			}
		}

		map.draw(g);

		int i;
		// Goes in reverse index order, so actors added earlier are painted later and appear on
		// top.
		for (i = actors.size() - 1; i >= 0; i--) {
			GameCharacter actor = (GameCharacter) actors.elementAt(i);
			actor.draw(g);
		}
		for (i = 0; i < drops.size(); i++) {
			Item item = (Item) drops.elementAt(i);
			item.draw(g);
		}

		// Drawn after the world, so windows added with add cover it, while the player UI and touch
		// controls still go on top.
		super.draw(g);

		Player player = GameMainLogic.getInstance().getPlayer();
		if (player != null) {
			player.drawPropUI(g);
		}
		if (gameTouch != null) {
			gameTouch.draw(g);
		}

	}

	/**
	 * Result 0 starts the reload effect; any other value starts the map-change effect. event later
	 * acts on whichever one finishes.
	 */
	public void closing(int result) {
		GameMainLogic gml = GameMainLogic.getInstance();
		gml.getMusic().stopSound();
		if (result == 0) {
			weReLoad = new WinEffect(WinEffect.WIN_EFFECT_SHADE_CLOSE);
			add(weReLoad);
		} else {
			weChangMap = new WinEffect(WinEffect.WIN_EFFECT_SHADE_CLOSE);
			add(weChangMap);
		}

	}

	/**
	 * Input is ignored while the player is dead or in script mode. For pointer events, key packs x
	 * into its high 16 bits and y into its low 16 bits. A press at x=500 in the top strip becomes
	 * KEY_SOFT_RIGHT and opens the system window.
	 */
	public void keyEventHandler(int key, int type) {
		GameMainLogic gml = GameMainLogic.getInstance();
		if (gml.getPlayer().getHp() > 0 && sceneMode != MODE_SCRIPT) {
			int x = ((key >> 16) & 0xFFFF);
			int y = (key & 0xFFFF);
			if (type == GameKeyboard.POINTER_PRESSED) {
				if (y < GameKeyboard.TOUCH_AREA) {
					if (535 < x
							&& x <= DeviceInfo.WIDTH) {
						key = GameKeyboard.KEY_SOFT_LEFT;
					} else if (450 < x
							&& x <= 535) {
						key = GameKeyboard.KEY_SOFT_RIGHT;
					}
				}
			}
			switch (key) {
			case GameKeyboard.KEY_SOFT_LEFT:
				// Soft keys act only on a press; any other event type falls through to the general
				// handling below.
				if (type != GameKeyboard.KEY_PRESSED
						&& type != GameKeyboard.POINTER_PRESSED) {
					break;
				}
				GameMainLogic.getInstance().loadGameMenu(1);
				return;

			case GameKeyboard.KEY_SOFT_RIGHT:
				if (type != GameKeyboard.KEY_PRESSED
						&& type != GameKeyboard.POINTER_PRESSED) {
					break;
				}
				GameSystem gs = new GameSystem(0);
				gs.init();
				gml.add(gs);
				return;
			}
			// In this lower-right area, drags are ignored. A release is passed to gameTouch, but
			// its result is unused, so the raw key reaches the player and Lua.
			if (y > 305 && x > 150) {
				if (type != GameKeyboard.POINTER_DRAGGED) {
					if (type == GameKeyboard.POINTER_RELEASED && gameTouch != null) {
						gameTouch.translateKey(key, type);
					}
					gml.getPlayer().keyEventHandler(key, type);
					luaEvent(Constant.EVT_KEY, new Long(type), new Long(
							key));
				}
			} else {
				if (gameTouch != null) {
					// Anywhere else, a pointer event that gameTouch translates is handed on as a
					// press of the translated key.
					int newKey = gameTouch.translateKey(key, type);
					if (newKey != GameKeyboard.NO_KEY) {
						key = newKey;
						type = GameKeyboard.KEY_PRESSED;
					}
				}
				if (type != GameKeyboard.POINTER_DRAGGED) {
					gml.getPlayer().keyEventHandler(key, type);
					luaEvent(Constant.EVT_KEY, new Long(type), new Long(
							key));
				}
			}
		}
	}

	/**
	 * The event type is boxed as a Long before the Lua call, matching how callers box their own
	 * arguments.
	 */
	public void luaEvent(int type, Object p1, Object p2) {
		if (this.event != null) {
			luaState.call(this.event, new Long(type), p1, p2);
		}
	}

	public void event(int type, Object window, Object data) {
		super.event(type, window, data);
		// Only a type-0 report whose data is Integer 0 counts as "finished"; when type is 0, data
		// must be an Integer.
		if (type == 0
				&& ((Integer) data).intValue() == 0) {
			GameMainLogic gml = GameMainLogic.getInstance();
			Player player = gml.getPlayer();
			if (window == weChangMap) {
				short[] tr = (short[]) transfers.elementAt(transferIndex);
				// A target of -1 returns to the game map with the player at 0,0. Otherwise the
				// target coordinates are shifted left by 10 bits, the same scaling Skill uses for
				// positions. The level keeps the current first map number and takes tr[4] as the
				// second: cmap[0]=2 and tr[4]=5 give 0x20005.
				if (tr[4] == -1) {
					gml.loadGameMap();
					player.setXYD(0, 0, player.getDirection());
				} else {
					player.setXYD(tr[2] << 10, tr[3] << 10,
							(byte) tr[5]);
					byte[] cmap = player.getMap();
					gml.loadGameLevel((cmap[0] << 16) | tr[4]);
				}
				close();
				return;
			}
			if (window == weReLoad) {
				// With a save present, the saved game and its level are loaded. Without one, HP
				// and MP are refilled and level 0 is started.
				if (gml.checkLoadGame()) {
					gml.loadGame();
					byte[] cmap = player.getMap();
					gml.loadGameLevel((cmap[0] << 16) | cmap[1]);
				}
				else
				{
					player.setHp(player.getMaxHp());
					player.setMp(player.getMaxMp());
					gml.loadGameLevel(0); // 首关
				}
				close();
			}
		}
	}

	/**
	 * The player's animation is skipped because the player outlives the scene. The map is taken
	 * out of the game view before it is disposed. After this call actors is null.
	 */
	public void destroy() {
		GameMainLogic gml = GameMainLogic.getInstance();
		ResourceManager.remove(luaName);
		if (map != null) {
			gml.getGameView().setMap(null);
			map.dispose();
			map = null;
		}
		if (actors != null) {
			for (int i = 0; i < actors.size(); i++) {
				GameCharacter actor = (GameCharacter) actors.elementAt(i);
				if (actor.getAni() != null && actor != gml.getPlayer()) {
					actor.getAni().dispose();
					if (actor.attackLight != null) {
						for (int j = 0; j < actor.attackLight.length; j++) {
							if (actor.attackLight[j] != null) {
								actor.attackLight[j].dispose();
								actor.attackLight[j] = null;
							}
						}
						actor.attackLight = null;
					}
				}
			}
			actors.removeAllElements();
			actors = null;
		}

		if (bg != null) {
			ResourceManager.remove(bg);
			bg = null;
		}

		event = null;
	}

	/**
	 * Blocks map changes only; the all-enemies-dead event is still sent.
	 */
	public void lockTransfer(boolean b) {
		transferLocked = b;
	}

	/**
	 * box is read as {left, top, right, bottom} with strict bounds. Any enemy that is neither idle
	 * nor initing stops everything. A transfer at (100,50) fires for box {90,40,120,60} but not
	 * for {100,40,120,60}.
	 */
	public void checkTransfer(int[] box) {
		if (box == null) {
			return;
		}
		for (int i = 0; i < actors.size(); i++) {
			GameCharacter actor = (GameCharacter) actors.elementAt(i);
			if (actor.getType() == GameNPC.NPC_ENEMY
					&& actor.getState() != Constant.ACTOR_STATE_IDLE
					&& actor.getState() != Constant.ACTOR_STATE_INITING) {
				return;
			}
		}
		if (sceneMode != MODE_SCRIPT) {
			if (!evtAllEnemyDead) {
				luaEvent(Constant.EVT_ACTOR_DIE, null, null);
				evtAllEnemyDead = true;
			}
			if (!transferLocked) {
				for (int i = 0; i < transfers.size(); i++) {
					short[] tr = (short[]) transfers.elementAt(i);
					if (box[0] < tr[0] && tr[0] < box[2] && box[1] < tr[1]
							&& tr[1] < box[3]) {
						transferIndex = (byte) i;
						GameMainLogic gml = GameMainLogic.getInstance();
						Player player = gml.getPlayer();
						byte[] cmap = player.getMap();
						luaEvent(Constant.EVT_CHANGEMAP, new Long(
								cmap[0]), new Long(tr[4]));
						// Stores the match in transferIndex before closing(1), because event reads
						// it when the close effect ends.
						closing(1);
						return;
					}
				}
			}
		}
	}

	public byte getSceneMode() {
		return sceneMode;
	}

	public void setSceneMode(byte sceneMode) {
		this.sceneMode = sceneMode;
	}

	public void onFocusChanged(boolean b) {
		super.onFocusChanged(b);
	}
}
