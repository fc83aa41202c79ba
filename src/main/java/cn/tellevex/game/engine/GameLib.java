/*
 * Exposes a set of Java functions to Lua scripts as entries of a global table named "game", where
 * each entry is a GameLib instance whose index picks one static handler. register builds the
 * shared instance array once through initFunctions and stores each instance under its name from
 * the names array; Lua calls then arrive at call, which switches on the index. Every handler reads
 * its arguments from the LuaCallFrame, acts on the GameMainLogic singleton (scene, player, view,
 * music), pushes any results onto the frame and returns how many it pushed. Positions cross the
 * boundary in fixed point: script values are shifted left by 10 bits on the way in and right by 10
 * on the way out.
 */
package cn.tellevex.game.engine;

import cn.tellevex.game.domain.GameCharacter;
import cn.tellevex.game.domain.GameNPC;
import cn.tellevex.game.domain.Item;
import cn.tellevex.game.domain.Player;
import cn.tellevex.game.domain.Scene;
import cn.tellevex.game.domain.Skill;
import cn.tellevex.game.effect.MobileAnimation;
import cn.tellevex.game.effect.RainSide;
import cn.tellevex.game.effect.RainTop;
import cn.tellevex.game.effect.SnowSide;
import cn.tellevex.game.effect.SnowTop;
import cn.tellevex.game.effect.WinEffect;
import cn.tellevex.game.main.GameKeyboard;
import cn.tellevex.game.main.GameMainLogic;
import cn.tellevex.game.main.GameMusic;
import cn.tellevex.game.main.GameView;
import cn.tellevex.game.util.Constant;
import cn.tellevex.game.window.GameDialog;
import cn.tellevex.game.window.GameTip;
import cn.tellevex.game.window.GeneralWindow;
import cn.zaldelor.engine.Animation;
import cn.zaldelor.engine.Map;
import cn.zaldelor.lua.BaseLib;
import cn.zaldelor.lua.JavaFunction;
import cn.zaldelor.lua.LuaCallFrame;
import cn.zaldelor.lua.LuaClosure;
import cn.zaldelor.lua.LuaState;
import cn.zaldelor.lua.LuaTable;
import cn.zaldelor.lua.LuaTableImpl;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

public final class GameLib
  implements JavaFunction
{
  /**
   * Each FUNC_ value is at once the slot in names and functions and the case chosen in call, so a
   * new function needs a distinct value below NUM_FUNCTIONS, a name entry and a case.
   */
  private static final byte FUNC_ACTOR_ACTION = 24;
  private static final byte FUNC_ACTOR_ATTACK = 21;
  private static final byte FUNC_ACTOR_CREATE = 1;
  private static final byte FUNC_ACTOR_HIDE = 17;
  private static final byte FUNC_ACTOR_INFO = 16;
  private static final byte FUNC_ACTOR_JUMP = 23;
  private static final byte FUNC_ACTOR_MOVETO = 19;
  private static final byte FUNC_ACTOR_SHOW = 18;
  private static final byte FUNC_ACTOR_THREW = 20;
  private static final byte FUNC_ACTOR_TURN = 22;
  private static final byte FUNC_KEY = 33;
  private static final byte FUNC_KEY_CHANGE = 34;
  private static final byte FUNC_MAP_LOAD = 2;
  private static final byte FUNC_MAP_LOCK = 26;
  private static final byte FUNC_MAP_SET_FOCUS = 25;
  private static final byte FUNC_PLAYER_ADD_ITEMS = 14;
  private static final byte FUNC_PLAYER_ADD_MAPS = 9;
  private static final byte FUNC_PLAYER_ADD_SKILLS = 15;
  private static final byte FUNC_PLAYER_CREATE = 0;
  private static final byte FUNC_PLAYER_INFO = 10;
  private static final byte FUNC_SCENE_ADD_COMPONENT = 6;
  private static final byte FUNC_SCENE_DIALOG = 7;
  private static final byte FUNC_SCENE_EFFECT = 27;
  private static final byte FUNC_SCENE_LOCKTRANSFER = 8;
  private static final byte FUNC_SCENE_REMOVE_COMPONENT = 32;
  private static final byte FUNC_SCENE_SCRIPTMODE = 31;
  private static final byte FUNC_SCENE_SET_BG = 28;
  private static final byte FUNC_SCENE_SET_EFFECT = 29;
  private static final byte FUNC_SCENE_TIP = 30;
  private static final byte FUNC_SYS_DEVICE_INFO = 3;
  private static final byte FUNC_SYS_ENTER_GAME = 5;
  private static final byte FUNC_SYS_GET_STORYSTATE = 12;
  private static final byte FUNC_SYS_LOADSOUND = 4;
  private static final byte FUNC_SYS_SAVE = 13;
  private static final byte FUNC_SYS_SET_STORYSTATE = 11;
  /**
   * Sizes both arrays and bounds the loops in initFunctions and register; it has to stay one above
   * the largest FUNC_ value, here 34 + 1 = 35.
   */
  private static final byte NUM_FUNCTIONS = 35;
  /**
   * Built lazily, one instance per index, and shared by every LuaState passed to register.
   */
  private static GameLib[] functions;
  /**
   * Lua-visible name for each index; register uses them as table keys and toString as labels.
   */
  private static final String[] names = new String[NUM_FUNCTIONS];
  /**
   * Fixed at construction; selects the handler in call and the name in toString.
   */
  private int index;
  
  /**
   * Filled at class load, so the names are in place before any register call reads them.
   */
  static
  {
    names[FUNC_PLAYER_CREATE] = "createPlayer";
    names[FUNC_PLAYER_INFO] = "getPlayerInfo";
    names[FUNC_PLAYER_ADD_MAPS] = "addMaps";
    names[FUNC_ACTOR_CREATE] = "createActor";
    names[FUNC_MAP_LOAD] = "loadMap";
    names[FUNC_SCENE_ADD_COMPONENT] = "addComponent";
    names[FUNC_SCENE_DIALOG] = "dialog";
    names[FUNC_SCENE_LOCKTRANSFER] = "lockTransfer";
    names[FUNC_SYS_LOADSOUND] = "loadSound";
    names[FUNC_SYS_DEVICE_INFO] = "getDeviceInfo";
    names[FUNC_SYS_ENTER_GAME] = "enterGame";
    names[FUNC_SYS_SET_STORYSTATE] = "setStoryState";
    names[FUNC_SYS_GET_STORYSTATE] = "getStoryState";
    names[FUNC_SYS_SAVE] = "save";
    names[FUNC_PLAYER_ADD_ITEMS] = "addItems";
    names[FUNC_PLAYER_ADD_SKILLS] = "addSkills";
    names[FUNC_ACTOR_INFO] = "getInfo";
    names[FUNC_ACTOR_SHOW] = "show";
    names[FUNC_ACTOR_HIDE] = "hide";
    names[FUNC_ACTOR_ATTACK] = "attack";
    names[FUNC_ACTOR_MOVETO] = "moveTo";
    names[FUNC_ACTOR_THREW] = "threw";
    names[FUNC_ACTOR_TURN] = "turn";
    names[FUNC_ACTOR_JUMP] = "jump";
    names[FUNC_ACTOR_ACTION] = "action";
    names[FUNC_MAP_SET_FOCUS] = "setFocus";
    names[FUNC_MAP_LOCK] = "mapLock";
    names[FUNC_SCENE_SET_EFFECT] = "setWinEffect";
    names[FUNC_SCENE_EFFECT] = "sceneEffect";
    names[FUNC_SCENE_REMOVE_COMPONENT] = "removeComponent";
    names[FUNC_SCENE_TIP] = "tip";
    names[FUNC_SCENE_SET_BG] = "setSceneBg";
    names[FUNC_SCENE_SCRIPTMODE] = "setScriptMode";
    names[FUNC_KEY] = "key";
    names[FUNC_KEY_CHANGE] = "keyChange";
  }
  
  public GameLib(int index)
  {
    this.index = index;
  }
  
  /**
   * Synchronized together with the null check so that concurrent first registrations build the
   * array only once; later calls find it set and change nothing.
   */
  private static synchronized void initFunctions()
  {
    if (functions == null)
    {
      functions = new GameLib[NUM_FUNCTIONS];
      int i = 0;
      while (i < NUM_FUNCTIONS)
      {
        functions[i] = new GameLib(i);
        i += 1;
      }
      return;
    }
  }
  
  /**
   * Argument 0 must be a Lua boolean, because it is cast straight to Boolean; true locks the game
   * view's camera and false unlocks it, and nothing is returned to the script.
   */
  private static int mapLock(LuaCallFrame callFrame, int nArguments)
  {
    boolean locked = ((Boolean)callFrame.get(0)).booleanValue();
    GameView gv = GameMainLogic.getInstance().getGameView();
    if (locked) {
      gv.lockCamera();
    } else {
      gv.unlockCamera();
    }
    return 0;
  }
  
  /**
   * Each call makes a fresh table and binds it to the global "game" with rawset, replacing any
   * earlier table, but fills it with the same shared instances.
   */
  public static void register(LuaState state)
  {
    initFunctions();
    LuaTable table = new LuaTableImpl();
    state.getEnvironment().rawset("game", table);
    int i = 0;
    while (i < NUM_FUNCTIONS)
    {
      table.rawset(names[i], functions[i]);
      i += 1;
    }
  }
  
  /**
   * The return value is the number of values this call pushed onto the frame, which Lua takes as
   * the result count; an index with no case pushes nothing and returns 0.
   */
  public int call(LuaCallFrame callFrame, int nArguments)
  {
    int result;
    switch (this.index)
    {
    case FUNC_PLAYER_CREATE: 
      result = createPlayer(callFrame, nArguments);
      break;
    case FUNC_ACTOR_CREATE: 
      result = createActor(callFrame, nArguments);
      break;
    case FUNC_MAP_LOAD: 
      result = loadMap(callFrame, nArguments);
      break;
    case FUNC_SYS_DEVICE_INFO: 
      result = getDeviceInfo(callFrame, nArguments);
      break;
    case FUNC_SYS_LOADSOUND: 
      result = loadSound(callFrame, nArguments);
      break;
    case FUNC_SYS_ENTER_GAME: 
      result = enterGame(callFrame, nArguments);
      break;
    case FUNC_SCENE_ADD_COMPONENT: 
      result = addComponent(callFrame, nArguments);
      break;
    case FUNC_SCENE_DIALOG: 
      result = dialog(callFrame, nArguments);
      break;
    case FUNC_SCENE_LOCKTRANSFER: 
      result = lockTransfer(callFrame, nArguments);
      break;
    case FUNC_PLAYER_ADD_MAPS: 
      result = addMaps(callFrame, nArguments);
      break;
    case FUNC_PLAYER_INFO: 
      result = playerInfo(callFrame, nArguments);
      break;
    case FUNC_SYS_SET_STORYSTATE: 
      result = setStoryState(callFrame, nArguments);
      break;
    case FUNC_SYS_GET_STORYSTATE: 
      result = getStoryState(callFrame, nArguments);
      break;
    case FUNC_SYS_SAVE: 
      result = save(callFrame, nArguments);
      break;
    case FUNC_PLAYER_ADD_ITEMS: 
      result = addItems(callFrame, nArguments);
      break;
    case FUNC_PLAYER_ADD_SKILLS: 
      result = addSkills(callFrame, nArguments);
      break;
    case FUNC_ACTOR_INFO: 
      result = getActorInfo(callFrame, nArguments);
      break;
    case FUNC_ACTOR_HIDE: 
      result = actorHide(callFrame, nArguments);
      break;
    case FUNC_ACTOR_SHOW: 
      result = actorShow(callFrame, nArguments);
      break;
    case FUNC_ACTOR_MOVETO: 
      result = actorMoveTo(callFrame, nArguments);
      break;
    case FUNC_ACTOR_THREW: 
      result = actorThrew(callFrame, nArguments);
      break;
    case FUNC_ACTOR_ATTACK: 
      result = actorAttack(callFrame, nArguments);
      break;
    case FUNC_ACTOR_TURN: 
      result = actorTurn(callFrame, nArguments);
      break;
    case FUNC_ACTOR_JUMP: 
      result = actorJump(callFrame, nArguments);
      break;
    case FUNC_ACTOR_ACTION: 
      result = actorAction(callFrame, nArguments);
      break;
    case FUNC_MAP_SET_FOCUS: 
      result = setFocus(callFrame, nArguments);
      break;
    case FUNC_MAP_LOCK: 
      result = mapLock(callFrame, nArguments);
      break;
    case FUNC_SCENE_EFFECT: 
      result = sceneEffect(callFrame, nArguments);
      break;
    case FUNC_SCENE_SET_BG: 
      result = setSceneBg(callFrame, nArguments);
      break;
    case FUNC_SCENE_SET_EFFECT: 
      result = setWinEffect(callFrame, nArguments);
      break;
    case FUNC_SCENE_TIP: 
      result = tip(callFrame, nArguments);
      break;
    case FUNC_SCENE_SCRIPTMODE: 
      result = setScriptMode(callFrame, nArguments);
      break;
    case FUNC_SCENE_REMOVE_COMPONENT: 
      result = removeComponent(callFrame, nArguments);
      break;
    case FUNC_KEY: 
      result = actorKey(callFrame, nArguments);
      break;
    case FUNC_KEY_CHANGE: 
      result = keyChange(callFrame, nArguments);
      break;
    default: 
      result = 0;
      break;
    }
    return result;
  }
  
  /**
   * Argument 0 is an optional table with x, y, level, direction, visable and base_prop; any
   * missing field keeps the default set just below, and a nil table uses all defaults.
   */
  private static int createPlayer(LuaCallFrame callFrame, int nArguments)
  {
    LuaTable t = (LuaTable)callFrame.get(0);
    int x = 0;
    int y = 0;
    byte dir = Constant.RIGHT;
    boolean visable = true;
    byte level = 0;
    LuaTable prop = null;
    if (t != null)
    {
      if (t.rawget("x") != null) {
        x = (int)BaseLib.rawTonumber(t.rawget("x")).longValue();
      }
      if (t.rawget("y") != null) {
        y = (int)BaseLib.rawTonumber(t.rawget("y")).longValue();
      }
      if (t.rawget("level") != null) {
        level = (byte)BaseLib.rawTonumber(t.rawget("level")).longValue();
      }
      if (t.rawget("direction") != null)
      {
        String direction = BaseLib.rawTostring(t.rawget("direction"));
        // Only "left" in any letter case selects LEFT; any other string leaves the default RIGHT.
        if (direction.toLowerCase().equals("left")) {
          dir = Constant.LEFT;
        }
      }
      if (t.rawget("visable") != null) {
        visable = ((Boolean)t.rawget("visable")).booleanValue();
      }
      prop = (LuaTable)t.rawget("base_prop");
    }
    GameMainLogic gl = GameMainLogic.getInstance();
    Scene scene = gl.getScene();
    GameCharacter player = gl.getPlayer();
    GameCharacter result = player;
    // An existing player is reused, so calling this again keeps that player's stats and position
    // instead of starting a new one.
    if (player == null) {
      result = new Player();
    }
    // A level of 0, the default, leaves the player's current level unchanged.
    if (level != 0) {
      result.setLevel(level);
    }
    // positions are kept as fixed-point values shifted left by 10 bits
    if ((result.getX() == 0) && (result.getY() == 0)) {
      // Applied only while the player still sits at (0,0), so a reused player keeps its place; for
      // example x=5, y=3 gives 5120 and 3072.
      result.setXYD(x << 10, y << 10, dir);
    }
    result.initing();
    // Only a visible player is stored as the game's player and set waiting; a newly made invisible
    // one is not stored, so the next call builds another Player.
    if (visable)
    {
      gl.setPlayer(result);
      result.waiting();
    }
    if (prop != null) {
      result.initProp(prop, null);
    }
    // The contains check keeps the player from being added to the scene's actors a second time
    // when this is called again.
    if ((scene != null) && (scene.getActors() != null) && (!scene.getActors().contains(result))) {
      scene.addActor(result);
    }
    callFrame.push(result);
    return 1;
  }
  
  /**
   * Argument 0 is a sequence of map ids; each id the player lacks is added and its name appended
   * to a tip that starts with game string 200, and the tip is shown only if at least one map was
   * new.
   */
  private static int addMaps(LuaCallFrame callFrame, int nArguments)
  {
    LuaTable t = (LuaTable)callFrame.get(0);
    Player player = GameMainLogic.getInstance().getPlayer();
    if ((t == null) || (player == null)) {
      return 0;
    }
    GameMainLogic gl = GameMainLogic.getInstance();
    // Calls the script's global gameMapGroup function; element 1 of its returned table holds one
    // entry per map, found at index map + 1 because Lua sequences start at 1.
    LuaClosure luaExecutor = (LuaClosure)gl.getLuaState().getEnvironment().rawget("gameMapGroup");
    LuaTable maps = (LuaTable)gl.getLuaState().call(luaExecutor, null, null, null);
    LuaTable mapPoints = (LuaTable)maps.rawget(1);
    StringBuffer sb = new StringBuffer();
    sb.append(GameMainLogic.getString(200));
    int len = t.len();
    boolean bAddNew = false;
    int i = 1;
    while (i <= len)
    {
      // Ids pass through a byte cast, so they must lie in 0..127 to keep their value.
      int map = (byte)BaseLib.rawTonumber(t.rawget(i)).longValue();
      if (!player.isHaveMap(map))
      {
        bAddNew = true;
        player.addMap(map);
        LuaTable lt = (LuaTable)mapPoints.rawget(map + 1);
        LuaTable ltNames = (LuaTable)lt.rawget("name");
        // Each map entry holds a "name" sequence, and only its first element is shown.
        String name = BaseLib.rawTostring(ltNames.rawget(1));
        sb.append(name);
        if (i < len) {
          sb.append("，");
        }
      }
      i += 1;
    }
    if (bAddNew) {
      player.tipString(sb.toString(), 1);
    }
    return 0;
  }
  
  /**
   * Argument 0 must be a table, as it is read without a nil check; an optional second argument,
   * read only when exactly two are passed, sets how many identical NPCs to create, and only the
   * last one made is pushed back.
   */
  private static int createActor(LuaCallFrame callFrame, int nArguments)
  {
    LuaTable t = (LuaTable)callFrame.get(0);
    String aniFile = null;
    int type = 0;
    int subtype = -1;
    int x = 0;
    int y = 0;
    byte dir = Constant.RIGHT;
    int action = -1;
    boolean visable = true;
    int count = 1;
    String name = null;
    byte level = 1;
    if (nArguments == 2) {
      count = (int)BaseLib.rawTonumber(callFrame.get(1)).longValue();
    }
    GameMainLogic gl = GameMainLogic.getInstance();
    Object obj = t.rawget("anifile");
    if (obj != null) {
      aniFile = BaseLib.rawTostring(obj);
    }
    obj = t.rawget("name");
    if (obj != null) {
      name = BaseLib.rawTostring(obj);
    }
    obj = t.rawget("class");
    if (obj != null) {
      type = (int)BaseLib.rawTonumber(obj).longValue();
    }
    obj = t.rawget("subclass");
    if (obj != null) {
      subtype = (int)BaseLib.rawTonumber(obj).longValue();
    }
    obj = t.rawget("level");
    if (obj != null) {
      level = (byte)BaseLib.rawTonumber(obj).longValue();
    }
    obj = t.rawget("x");
    if (obj != null)
    {
      // When x is present, y must be present too, since it is converted without a nil check; both
      // become fixed point, so x=10 becomes 10240.
      x = (int)BaseLib.rawTonumber(obj).longValue() << 10;
      y = (int)BaseLib.rawTonumber(t.rawget("y")).longValue() << 10;
    }
    if (t.rawget("direction") != null)
    {
      String direction = BaseLib.rawTostring(t.rawget("direction"));
      if (direction.toLowerCase().equals("left")) {
        dir = Constant.LEFT;
      }
    }
    obj = t.rawget("visable");
    if (obj != null) {
      visable = ((Boolean)obj).booleanValue();
    }
    obj = t.rawget("action");
    if (obj != null) {
      action = (int)BaseLib.rawTonumber(obj).longValue();
    }
    LuaTable prop = (LuaTable)t.rawget("base_prop");
    // drop_item is used only alongside base_prop, as the second argument to initProp.
    LuaTable items = (LuaTable)t.rawget("drop_item");
    Scene scene = gl.getScene();
    GameCharacter actor = null;
    // A count of 0 or less skips the loop and pushes nil.
    int i = 0;
    while (i < count)
    {
      actor = new GameNPC(type, subtype);
      if (actor != null)
      {
        actor.setLevel(level);
        // The animation file is loaded once per actor inside the loop rather than once for the
        // batch.
        Animation ani = Animation.load(aniFile);
        if (ani != null) {
          actor.setAni(ani);
        }
        if (name != null) {
          actor.setName(name);
        }
        // A position of (0,0) counts as unset, so neither the position nor the born point is
        // written.
        if ((x != 0) || (y != 0))
        {
          actor.setXYD(x, y, dir);
          ((GameNPC)actor).setBornXY(x, y);
        }
        // Visible actors go through initing and then waiting; invisible ones skip both calls.
        if (visable)
        {
          actor.initing();
          actor.waiting();
        }
        // -1 means no action was given, so the actor keeps whatever action its setup chose.
        if (action != -1) {
          actor.changeAction(action);
        }
        if (prop != null) {
          actor.initProp(prop, items);
        }
        if (scene != null) {
          scene.addActor(actor);
        }
      }
      i += 1;
    }
    callFrame.push(actor);
    return 1;
  }
  
  /**
   * Needs a current player; returns a table of hp, maxHp, mp, maxMp and the position shifted back
   * from fixed point, so an x of 5120 reads as 5.
   */
  private static int playerInfo(LuaCallFrame callFrame, int nArguments)
  {
    Player player = GameMainLogic.getInstance().getPlayer();
    LuaTable t = new LuaTableImpl();
    t.rawset("hp", new Long(player.getHp()));
    t.rawset("maxHp", new Long(player.getMaxHp()));
    t.rawset("mp", new Long(player.getMp()));
    t.rawset("maxMp", new Long(player.getMaxMp()));
    t.rawset("x", new Long(player.getX() >> 10));
    t.rawset("y", new Long(player.getY() >> 10));
    callFrame.push(t);
    return 1;
  }
  
  /**
   * A negative selection is ignored; any other value is passed on as the level index to load.
   */
  private static int enterGame(LuaCallFrame callFrame, int nArguments)
  {
    int selected = (int)BaseLib.rawTonumber(callFrame.get(0)).longValue();
    if (selected >= 0) {
      GameMainLogic.getInstance().loadGameLevel(selected);
    }
    return 0;
  }
  
  /**
   * Pushes width then height, so a script receives both as two values from one call.
   */
  private static int getDeviceInfo(LuaCallFrame callFrame, int nArguments)
  {
    callFrame.push(new Long(DeviceInfo.WIDTH));
    callFrame.push(new Long(DeviceInfo.HEIGHT));
    return 2;
  }
  
  /**
   * Arguments in order are map name, buffered flag, buffer affix number, loop flag and an optional
   * sequence of velocities; a current scene is required because it is used without a check.
   */
  private static int loadMap(LuaCallFrame callFrame, int nArguments)
  {
    Scene scene = GameMainLogic.getInstance().getScene();
    String mapname = BaseLib.rawTostring(callFrame.get(0));
    boolean buffered = ((Boolean)callFrame.get(1)).booleanValue();
    int bufferAffix = (int)BaseLib.rawTonumber(callFrame.get(2)).longValue();
    boolean bMapLoop = ((Boolean)callFrame.get(3)).booleanValue();
    LuaTable v = (LuaTable)callFrame.get(4);
    byte[] velocity = null;
    // A nil velocity argument passes null on; otherwise each entry is cast to byte into an array
    // of the same length.
    if (v != null)
    {
      velocity = new byte[v.len()];
      int i = 1;
      while (i <= v.len())
      {
        velocity[(i - 1)] = (byte)BaseLib.rawTonumber(v.rawget(i)).longValue();
        i += 1;
      }
    }
    Map map = scene.loadMap(mapname, buffered, bufferAffix, bMapLoop, velocity);
    // The loaded map is given to the view as well as pushed, so the view draws what the script now
    // holds.
    GameMainLogic.getInstance().getGameView().setMap(map);
    callFrame.push(map);
    return 1;
  }
  
  /**
   * Argument 0 must be a Lua boolean; with no scene the call does nothing.
   */
  private static int lockTransfer(LuaCallFrame callFrame, int nArguments)
  {
    boolean locked = ((Boolean)callFrame.get(0)).booleanValue();
    Scene scene = GameMainLogic.getInstance().getScene();
    if (scene != null) {
      scene.lockTransfer(locked);
    }
    return 0;
  }
  
  private static int save(LuaCallFrame callFrame, int nArguments)
  {
    GameMainLogic.getInstance().saveGame();
    return 0;
  }
  
  /**
   * With one argument the dialog goes onto the scene and the argument is its table; with two,
   * argument 0 is the parent window and argument 1 the table.
   */
  private static int dialog(LuaCallFrame callFrame, int nArguments)
  {
    IWindow parent;
    LuaTable t;
    Player player = GameMainLogic.getInstance().getPlayer();
    // A player at 0 hp or below is set back to 1 hp and waiting before the dialog opens.
    if ((player != null) && (player.getHp() <= 0))
    {
      player.setHp(1);
      player.waiting();
    }
    if (nArguments == 1)
    {
      parent = GameMainLogic.getInstance().getScene();
      t = (LuaTable)callFrame.get(0);
    }
    else
    {
      parent = (IWindow)callFrame.get(0);
      t = (LuaTable)callFrame.get(1);
    }
    if ((parent != null) && (t != null))
    {
      // A moving player is stopped into waiting so it does not keep walking while the dialog is
      // up.
      if ((player != null) && (player.getState() == Constant.ACTOR_STATE_MOVE)) {
        player.waiting();
      }
      // Dialogs are attached with add, while addComponent and sceneEffect attach with
      // addComponent.
      parent.add(new GameDialog(t));
    }
    return 0;
  }
  
  private static int loadSound(LuaCallFrame callFrame, int nArguments)
  {
    String file = BaseLib.rawTostring(callFrame.get(0));
    GameMusic sound = GameMainLogic.getInstance().getMusic();
    // With no music object the sound name is read but nothing is loaded.
    if (sound != null) {
      sound.loadSound(file);
    }
    return 0;
  }
  
  private static int setStoryState(LuaCallFrame callFrame, int nArguments)
  {
    // The Lua number is truncated to an int before it is stored as the story state.
    int state = (int)BaseLib.rawTonumber(callFrame.get(0)).longValue();
    GameMainLogic.getInstance().setStoryState(state);
    return 0;
  }
  
  private static int getStoryState(LuaCallFrame callFrame, int nArguments)
  {
    int state = GameMainLogic.getInstance().getStoryState();
    callFrame.push(new Long(state));
    return 1;
  }
  
  /**
   * Parent and table are chosen as in dialog; it returns 1 with the new window pushed, or 0 with
   * nothing pushed when the parent or table is missing.
   */
  private static int addComponent(LuaCallFrame callFrame, int nArguments)
  {
    int result = 1;
    IWindow parent;
    LuaTable t;
    if (nArguments == 1)
    {
      parent = GameMainLogic.getInstance().getScene();
      t = (LuaTable)callFrame.get(0);
    }
    else
    {
      parent = (IWindow)callFrame.get(0);
      t = (LuaTable)callFrame.get(1);
    }
    if ((parent != null) && (t != null))
    {
      IWindow win = createComponent(t);
      if (win != null) {
        parent.addComponent(win);
      }
      callFrame.push(win);
    }
    else
    {
      result = 0;
    }
    return result;
  }
  
  /**
   * x, y, width, height and win_type are required numbers; align and id default to 0, and the raw
   * "win" value goes to GeneralWindow as it stands.
   */
  public static IWindow createComponent(LuaTable t)
  {
    if (t == null) {
      return null;
    }
    int id = 0;
    int align = 0;
    int x = (int)BaseLib.rawTonumber(t.rawget("x")).longValue();
    int y = (int)BaseLib.rawTonumber(t.rawget("y")).longValue();
    int w = (int)BaseLib.rawTonumber(t.rawget("width")).longValue();
    int h = (int)BaseLib.rawTonumber(t.rawget("height")).longValue();
    int type = (int)BaseLib.rawTonumber(t.rawget("win_type")).longValue();
    Object obj = t.rawget("align");
    if (obj != null) {
      align = (int)BaseLib.rawTonumber(obj).longValue();
    }
    Object winObject = t.rawget("win");
    obj = t.rawget("id");
    if (obj != null) {
      id = (int)BaseLib.rawTonumber(obj).longValue();
    }
    return new GeneralWindow(x, y, w, h, type, winObject, id, align);
  }
  
  /**
   * Builds a full-screen effect from the "effect" code: 0 side rain, 1 top rain, 2 side snow, 3
   * top snow, 4 moving animation; any other code, or a nil table, returns null.
   */
  public static IWindow createWinEffect(LuaTable ltEffect)
  {
    AbstractWindow winEffect = null;
    if (ltEffect == null) {
      return winEffect;
    }
    int effect = (int)BaseLib.rawTonumber(ltEffect.rawget("effect")).longValue();
    Object obj;
    switch (effect)
    {
    default: 
      return winEffect;
    case 0: 
      winEffect = new RainSide(DeviceInfo.WIDTH, DeviceInfo.HEIGHT);
      // Only side rain reads "wind"; color and frequence are optional for each of the four weather
      // codes.
      obj = ltEffect.rawget("wind");
      if (obj != null) {
        ((RainSide)winEffect).setWindDirection((int)BaseLib.rawTonumber(obj).longValue());
      }
      obj = ltEffect.rawget("color");
      if (obj != null) {
        ((RainSide)winEffect).setColor((int)BaseLib.rawTonumber(obj).longValue());
      }
      obj = ltEffect.rawget("frequence");
      if (obj != null) {
        ((RainSide)winEffect).setFrequence((int)BaseLib.rawTonumber(obj).longValue());
      }
      return winEffect;
    case 1: 
      winEffect = new RainTop(DeviceInfo.WIDTH, DeviceInfo.HEIGHT);
      obj = ltEffect.rawget("color");
      if (obj != null) {
        ((RainTop)winEffect).setColor((int)BaseLib.rawTonumber(obj).longValue());
      }
      obj = ltEffect.rawget("frequence");
      if (obj != null) {
        ((RainTop)winEffect).setFrequence((int)BaseLib.rawTonumber(obj).longValue());
      }
      return winEffect;
    case 2: 
      winEffect = new SnowSide(DeviceInfo.WIDTH, DeviceInfo.HEIGHT);
      obj = ltEffect.rawget("color");
      if (obj != null) {
        ((SnowSide)winEffect).setColor((int)BaseLib.rawTonumber(obj).longValue());
      }
      obj = ltEffect.rawget("frequence");
      // For side snow the "frequence" field is passed to setSum rather than to a frequency setter.
      if (obj != null) {
        ((SnowSide)winEffect).setSum((int)BaseLib.rawTonumber(obj).longValue());
      }
      return winEffect;
    case 3: 
      winEffect = new SnowTop(DeviceInfo.WIDTH, DeviceInfo.HEIGHT);
      obj = ltEffect.rawget("color");
      if (obj != null) {
        ((SnowTop)winEffect).setColor((int)BaseLib.rawTonumber(obj).longValue());
      }
      obj = ltEffect.rawget("frequence");
      if (obj != null) {
        ((SnowTop)winEffect).setFrequence((int)BaseLib.rawTonumber(obj).longValue());
      }
      return winEffect;
    case 4: 
      // Code 4 requires animation, count, up and an actions sequence, with each action cast to
      // byte.
      String aniName = BaseLib.rawTostring(ltEffect.rawget("animation"));
      int num = (int)BaseLib.rawTonumber(ltEffect.rawget("count")).longValue();
      boolean up = ((Boolean)ltEffect.rawget("up")).booleanValue();
      LuaTable lt = (LuaTable)ltEffect.rawget("actions");
      byte[] actions = new byte[lt.len()];
      int i = 1;
      while (i <= lt.len())
      {
        actions[(i - 1)] = (byte)BaseLib.rawTonumber(lt.rawget(i)).longValue();
        i += 1;
      }
      winEffect = new MobileAnimation(aniName, num, actions, up);
      return winEffect;
    }
  }
  
  /**
   * Argument 0 is cast to GameNPC; returns its position shifted back from fixed point, as in
   * playerInfo.
   */
  private static int getActorInfo(LuaCallFrame callFrame, int nArguments)
  {
    GameNPC actor = (GameNPC)callFrame.get(0);
    LuaTable t = new LuaTableImpl();
    t.rawset("x", new Long(actor.getX() >> 10));
    t.rawset("y", new Long(actor.getY() >> 10));
    callFrame.push(t);
    return 1;
  }
  
  /**
   * Adds one of each listed item id and shows a tip of game string 199 followed by bracketed
   * names; ids {3,7} yield the prefix plus "[name of 3]，[name of 7]", and an empty sequence still
   * shows the bare prefix.
   */
  private static int addItems(LuaCallFrame callFrame, int nArguments)
  {
    LuaTable t = (LuaTable)callFrame.get(0);
    Player player = GameMainLogic.getInstance().getPlayer();
    if ((t == null) || (player == null)) {
      return 0;
    }
    int len = t.len();
    StringBuffer sb = new StringBuffer();
    sb.append(GameMainLogic.getString(199));
    int i = 1;
    while (i <= len)
    {
      int id = (int)BaseLib.rawTonumber(t.rawget(i)).longValue();
      Item item = Item.getItem(id);
      player.addItem(item, 1);
      sb.append("[");
      sb.append(item.getName());
      sb.append("]");
      if (i < len) {
        sb.append("，");
      }
      i += 1;
    }
    player.tipString(sb.toString(), 0, 0xFF0000L);
    return 0;
  }
  
  /**
   * Only ids up to 8 are turned into skills; larger ids are skipped without notice.
   */
  private static int addSkills(LuaCallFrame callFrame, int nArguments)
  {
    LuaTable t = (LuaTable)callFrame.get(0);
    Player player = GameMainLogic.getInstance().getPlayer();
    if ((t == null) || (player == null)) {
      return 0;
    }
    int len = t.len();
    int i = 1;
    while (i <= len)
    {
      int index = (int)BaseLib.rawTonumber(t.rawget(i)).longValue();
      if (index <= 8)
      {
        player.addSkill(new Skill(index));
      }
      i += 1;
    }
    return 0;
  }
  
  /**
   * Argument 0 is the parent window and argument 1 the effect code; for the two shade codes
   * argument 2 must be a table with startY, endY, brightTick, darkTick and shadeTick, and the
   * effect is made non-full-screen.
   */
  private static int setWinEffect(LuaCallFrame callFrame, int nArguments)
  {
    IWindow parent = (IWindow)callFrame.get(0);
    byte effect = (byte)BaseLib.rawTonumber(callFrame.get(1)).longValue();
    WinEffect winEffect = new WinEffect(effect);
    if ((effect == WinEffect.WIN_EFFECT_SHADE_FDLB) || (effect == WinEffect.WIN_EFFECT_SHADE_FBLD))
    {
      LuaTable lt = (LuaTable)callFrame.get(2);
      int startY = (int)BaseLib.rawTonumber(lt.rawget("startY")).longValue();
      int endY = (int)BaseLib.rawTonumber(lt.rawget("endY")).longValue();
      int brightTime = (int)BaseLib.rawTonumber(lt.rawget("brightTick")).longValue();
      int darkTime = (int)BaseLib.rawTonumber(lt.rawget("darkTick")).longValue();
      int shadeTime = (int)BaseLib.rawTonumber(lt.rawget("shadeTick")).longValue();
      winEffect.setFullScreen(false);
      winEffect.initShade(startY, endY, brightTime, darkTime, shadeTime);
    }
    parent.add(winEffect);
    return 0;
  }
  
  /**
   * Parent and table are chosen as in dialog; the effect from createWinEffect is attached and
   * pushed, returning 1, or 0 when the parent or table is missing.
   */
  private static int sceneEffect(LuaCallFrame callFrame, int nArguments)
  {
    int result = 1;
    IWindow parent;
    LuaTable t;
    if (nArguments == 1)
    {
      parent = GameMainLogic.getInstance().getScene();
      t = (LuaTable)callFrame.get(0);
    }
    else
    {
      parent = (IWindow)callFrame.get(0);
      t = (LuaTable)callFrame.get(1);
    }
    if ((parent != null) && (t != null))
    {
      IWindow win = createWinEffect(t);
      parent.addComponent(win);
      callFrame.push(win);
    }
    else
    {
      result = 0;
    }
    return result;
  }
  
  /**
   * The window to remove is always the last argument: alone it comes off the scene, and after a
   * parent it comes off that parent.
   */
  private static int removeComponent(LuaCallFrame callFrame, int nArguments)
  {
    IWindow parent;
    if (nArguments == 1) {
      parent = GameMainLogic.getInstance().getScene();
    } else {
      parent = (IWindow)callFrame.get(0);
    }
    if (parent != null)
    {
      IWindow win = (IWindow)callFrame.get(nArguments - 1);
      parent.removeComponent(win);
    }
    return 0;
  }
  
  /**
   * Parent and table are chosen as in dialog; x, y, tip, ok, cancel and color must all be present,
   * since each is converted without a check.
   */
  private static int tip(LuaCallFrame callFrame, int nArguments)
  {
    IWindow parent;
    LuaTable t;
    if (nArguments == 1)
    {
      parent = GameMainLogic.getInstance().getScene();
      t = (LuaTable)callFrame.get(0);
    }
    else
    {
      parent = (IWindow)callFrame.get(0);
      t = (LuaTable)callFrame.get(1);
    }
    if ((parent != null) && (t != null))
    {
      int x = (int)BaseLib.rawTonumber(t.rawget("x")).longValue();
      int y = (int)BaseLib.rawTonumber(t.rawget("y")).longValue();
      String strTip = BaseLib.rawTostring(t.rawget("tip"));
      String ok = BaseLib.rawTostring(t.rawget("ok"));
      String cancel = BaseLib.rawTostring(t.rawget("cancel"));
      int color = (int)BaseLib.rawTonumber(t.rawget("color")).longValue();
      parent.add(new GameTip(x, y, strTip, ok, cancel, color));
    }
    return 0;
  }
  
  /**
   * Argument 0 is the background name and argument 1 a Lua boolean; with no scene the call does
   * nothing.
   */
  private static int setSceneBg(LuaCallFrame callFrame, int nArguments)
  {
    Scene scene = GameMainLogic.getInstance().getScene();
    if (scene != null) {
      scene.setBg(BaseLib.rawTostring(callFrame.get(0)), ((Boolean)callFrame.get(1)).booleanValue());
    }
    return 0;
  }
  
  /**
   * Passes the actor to the game view's setFocus.
   */
  private static int setFocus(LuaCallFrame callFrame, int nArguments)
  {
    GameCharacter actor = (GameCharacter)callFrame.get(0);
    GameMainLogic.getInstance().getGameView().setFocus(actor);
    return 0;
  }
  
  /**
   * Runs only initing, without the waiting step that createActor adds for visible actors.
   */
  private static int actorHide(LuaCallFrame callFrame, int nArguments)
  {
    GameCharacter actor = (GameCharacter)callFrame.get(0);
    actor.initing();
    return 0;
  }
  
  /**
   * The current action id is saved before born and applied again afterwards, so the actor shows
   * the same action it had before; with fewer than three arguments it reappears where it stands.
   */
  private static int actorShow(LuaCallFrame callFrame, int nArguments)
  {
    GameCharacter actor = (GameCharacter)callFrame.get(0);
    int actId = actor.getActId();
    if (nArguments >= 3)
    {
      int x = (int)BaseLib.rawTonumber(callFrame.get(1)).longValue() << 10;
      int y = (int)BaseLib.rawTonumber(callFrame.get(2)).longValue() << 10;
      actor.born(x, y);
    }
    else
    {
      actor.born(actor.getX(), actor.getY());
    }
    actor.changeAction(actId);
    return 0;
  }
  
  /**
   * Both velocity parts are replaced only when three or more arguments are given; otherwise the
   * Constant step values are used as they stand.
   */
  private static int actorThrew(LuaCallFrame callFrame, int nArguments)
  {
    GameCharacter actor = (GameCharacter)callFrame.get(0);
    int vx = Constant.STEP_X;
    int vy = Constant.STEP_Y;
    if (nArguments >= 3)
    {
      vx = (int)BaseLib.rawTonumber(callFrame.get(1)).longValue() << 10;
      vy = (int)BaseLib.rawTonumber(callFrame.get(2)).longValue() << 10;
    }
    actor.threw(vx, vy, GameCharacter.STATE_THREW3);
    return 0;
  }
  
  /**
   * With no second argument the attack mode is 0.
   */
  private static int actorAttack(LuaCallFrame callFrame, int nArguments)
  {
    GameCharacter actor = (GameCharacter)callFrame.get(0);
    byte attack = 0;
    if (nArguments >= 2) {
      attack = (byte)BaseLib.rawTonumber(callFrame.get(1)).longValue();
    }
    actor.setAttackMode(attack);
    actor.attack();
    return 0;
  }
  
  /**
   * x always comes from the arguments; y is read from argument 2 only for an actor that does not
   * check the physical layer, otherwise the current y is kept and argument 2 may be left out.
   */
  private static int actorMoveTo(LuaCallFrame callFrame, int nArguments)
  {
    GameCharacter actor = (GameCharacter)callFrame.get(0);
    int x = (int)BaseLib.rawTonumber(callFrame.get(1)).longValue() << 10;
    int y = actor.getY();
    if (!actor.isCheckPhyLayer()) {
      y = (int)BaseLib.rawTonumber(callFrame.get(2)).longValue() << 10;
    }
    actor.moveTo(x, y);
    return 0;
  }
  
  private static int actorTurn(LuaCallFrame callFrame, int nArguments)
  {
    GameCharacter actor = (GameCharacter)callFrame.get(0);
    byte dir = (byte)BaseLib.rawTonumber(callFrame.get(1)).longValue();
    actor.turn(dir);
    return 0;
  }
  
  /**
   * Moves the actor in the given direction first, then switches it into the to-jump state.
   */
  private static int actorJump(LuaCallFrame callFrame, int nArguments)
  {
    GameCharacter actor = (GameCharacter)callFrame.get(0);
    byte dir = (byte)BaseLib.rawTonumber(callFrame.get(1)).longValue();
    actor.move(dir);
    actor.changeState(Constant.ACTOR_STATE_TOJUMP);
    return 0;
  }
  
  /**
   * After the action change the actor is flagged as script-driven through setScriptAct.
   */
  private static int actorAction(LuaCallFrame callFrame, int nArguments)
  {
    GameCharacter actor = (GameCharacter)callFrame.get(0);
    int act = (int)BaseLib.rawTonumber(callFrame.get(1)).longValue();
    actor.changeAction(act);
    actor.setScriptAct(true);
    return 0;
  }
  
  /**
   * true selects script mode and false normal mode; with no scene the call does nothing.
   */
  private static int setScriptMode(LuaCallFrame callFrame, int nArguments)
  {
    boolean scriptMode = ((Boolean)callFrame.get(0)).booleanValue();
    Scene scene = GameMainLogic.getInstance().getScene();
    if (scene != null) {
      scene.setSceneMode(scriptMode ? Scene.MODE_SCRIPT : Scene.MODE_NORMAL);
    }
    return 0;
  }
  
  /**
   * Feeds the key code to the player's key handler as a press and flags the player as
   * script-driven; with no player the call does nothing.
   */
  private static int actorKey(LuaCallFrame callFrame, int nArguments)
  {
    byte key = (byte)BaseLib.rawTonumber(callFrame.get(0)).longValue();
    GameMainLogic gl = GameMainLogic.getInstance();
    Player player = gl.getPlayer();
    if (player != null)
    {
      player.setScriptAct(true);
      player.keyEventHandler(key, GameKeyboard.KEY_PRESSED);
    }
    return 0;
  }
  
  /**
   * Passes the key code and the Lua boolean to the scene's gameTouch; with no scene the call does
   * nothing.
   */
  private static int keyChange(LuaCallFrame callFrame, int nArguments)
  {
    byte key = (byte)BaseLib.rawTonumber(callFrame.get(0)).longValue();
    boolean flag = ((Boolean)callFrame.get(1)).booleanValue();
    GameMainLogic gl = GameMainLogic.getInstance();
    Scene scene = gl.getScene();
    if (scene != null) {
      scene.gameTouch.keyChange(key, flag);
    }
    return 0;
  }
  
  /**
   * Gives "game." plus the registered name, so index 2 prints "game.loadMap"; an index past the
   * names array falls back to Object's text.
   */
  public String toString()
  {
    String s = null;
    if (this.index < names.length) {
      s = "game." + names[this.index];
    }
    return s == null ? super.toString() : s;
  }
}
