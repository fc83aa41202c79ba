/*
 * Implements a family of game screens chosen by an integer uiType: a six-icon launcher, shops that
 * sell for diamonds or money, a sell list, a status text page, the equipment and bag screen, a
 * skill list, shortcut assignment, gem inlay and strengthening. init loads art and lays out a grid
 * for the chosen mode. keyEventHandler turns touches and key codes into cursor moves through
 * moveCursor or into actions, and draw renders from the same cursor fields on each call. Actions
 * open child GameMenu or GameTip windows whose answers come back through event, and quantity entry
 * goes to a form activity that calls formCallback.
 */
package cn.tellevex.game.window;

import android.app.Activity;
import android.text.InputType;
import android.widget.TextView;

import cn.tellevex.game.domain.GameNPC;
import cn.tellevex.game.domain.Item;
import cn.tellevex.game.domain.Player;
import cn.tellevex.game.domain.Skill;
import cn.tellevex.game.engine.DeviceInfo;
import cn.tellevex.game.main.FormActivity;
import cn.tellevex.game.main.GameKeyboard;
import cn.tellevex.game.main.GameMainLogic;
import cn.tellevex.game.main.GameView;
import cn.tellevex.game.util.Constant;
import cn.zaldelor.engine.Animation;
import cn.zaldelor.engine.BitmapRef;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.engine.ImageModule;
import cn.zaldelor.lua.BaseLib;
import cn.zaldelor.lua.LuaClosure;
import cn.zaldelor.lua.LuaTable;
import cn.zaldelor.lua.ResourceManager;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

import java.util.Vector;

/**
 * One window class whose behaviour branches on uiType in every method. A screen opens another by
 * creating a new GameSystem with a different uiType and adding it on top. Cursor fields are shared
 * by all modes but mean different things: sIndex is the selected slot, dIndex and dShopIndex are
 * the first visible slots of scrolled grids, and cIndex holds a remembered slot.
 */
public class GameSystem extends AbstractWindow implements IWindow {
  /**
   * Maps each launcher slot to a function number. A function from 0 to 7 opens GameSystem(func +
   * 1), so slot 0 opens uiType 1, and function 8 raises a confirm tip. It has six entries, which
   * matches the 3 by 2 launcher grid.
   */
  private static final byte[] FUNC_INDEX = new byte[] {0, 1, 2, 5, 7, 8};          // 各功能图标索引

  /**
   * Selects the branch taken in init, keyEventHandler, moveCursor, draw, getShowInfo, inputNumber
   * and formCallback. Only the constructor assigns it, so a window keeps its mode for life.
   */
  private int uiType;
  private byte ICON_COL;
  private byte ICON_ROW;
  /**
   * Side length in pixels of one grid cell. Hit tests divide by it and layout multiplies by it, so
   * touch regions and drawn cells line up only while both use this same value.
   */
  private byte ICON_SIZE = 49;

  private Animation iconAni;          // 图标动画
  /**
   * One packed int per launcher icon. Bits 24 to 31 hold the normal animation action, bits 16 to
   * 23 the selected action, and the low 16 bits the current frame of whichever action is showing.
   * A change of selection rewrites only the low half and keeps both action ids.
   */
  private int[] aniActFrame;
  /**
   * Launcher icon centres with x in the high 16 bits and y in the low 16 bits; draw uses them for
   * placement and the press handler for hit tests.
   */
  private int[] pos;
  private short frame;
  /**
   * Selected slot in the focused list: a launcher icon, shop entry, bag slot, equipment slot 0 to
   * 7, skill row, shortcut or hole, depending on uiType and focus. Because it is a byte, it can
   * address at most 127 slots.
   */
  private byte sIndex = 0;
  /**
   * First visible bag index, or first visible skill row in uiType 6. Bag grids move it in whole
   * rows of ICON_COL so rows stay aligned; the skill list moves it one row at a time.
   */
  private byte dIndex = 0;
  /**
   * Remembered slot, with -1 meaning none. In shop modes it is the shop index to return to from
   * the bag, in uiType 3 a bag slot picked for moving, in uiType 8 the chosen shortcut slot, and
   * in uiType 21 the chosen hole.
   */
  private byte cIndex = -1;
  /**
   * First visible shop entry. It is kept apart from dIndex so the shop grid and the bag grid of
   * uiType 1 and 50 scroll on their own.
   */
  private byte dShopIndex = 0;
  /**
   * offX is the slide-in offset of the launcher in uiType 0 and the x position of the scrolling
   * skill description in uiType 6; offY is the vertical scroll of the info text in uiType 3 and 5.
   */
  private short offX;
  private short offY;
  /**
   * Region that owns the cursor. 0 is the bag in every mode that has one; 1 is the shop, equipment
   * slots, skill row or hole row; 2 is the shortcut bar in uiType 8.
   */
  private byte focus = 0;
  private BitmapRef background;       // 背景图片
  private Animation sysAni;           // 系统动画
  private short cornor_frame;
  private short line_frame;
  private ImageModule im;             // 图标资源
  private IWindow menu;               // 按键菜单
  private GameTip gt;
  /**
   * Position of the last pointer press. Drags measure distance from it and reset touchY after each
   * row scroll, so one long drag can scroll several rows.
   */
  private int touchX;
  private int touchY;
  private GameNPC npc;
  private Vector activeSkills;
  /**
   * Strengthen quantities: num is how many of the stack counted by player.getItemNum(87) will be
   * spent, and maxNum caps num at that holding.
   */
  private int num;
  private int maxNum;
  private Item item;
  private Item[] shops;
  /**
   * Wrapped text lines: item effect lines in the shop name box, or the stat or info lines that
   * scroll in uiType 3 and 5. Null means there is no extra text to show.
   */
  private String[] strInfo;
  private short playerH;
  private Player player;
  private GameText gameText;
  /**
   * Set on press and cleared on release or when a drag scrolls a row. The release handler acts
   * only while it is still set, so a drag that scrolled is not also taken as a tap.
   */
  private boolean drawTouch;
  /**
   * Slot of the previous tap. A release on the same slot again counts as a confirm, which gives
   * the rule tap once to select and tap again to open.
   */
  private int touchIndex;

  /**
   * Action ids in I_System.xani used by drawBack: corners in the order top-left, top-right,
   * bottom-left, bottom-right, and edge lines in the order top, bottom, left, right.
   */
  private int[] cornor_act = new int[] {4, 5, 6, 7};
  private int[] line_act = new int[] {8, 9, 10, 11};

  /**
   * Static handle to the item being traded. inputNumber writes it together with gameSys just
   * before a form activity opens.
   */
  public static Item goodItem = null;
  private GameTouch gameTouch;
  /**
   * Text colour per item level, indexed by item.getLevel(). Six entries cover levels 0 to 5, and
   * operation 6 in event refuses to upgrade an item already at level 5.
   */
  public static final int[] COLOR = new int[] {0xffffff, 0x0033FF, 0x00FF66, 0xff0000, 0xffcc00, 0xcc00ff};

  /**
   * Mode 0, the launcher, uses focus-update behaviour while every other mode covers the full
   * screen. The player is read here, so a player must exist before construction.
   */
  public GameSystem(int uiType) {
    player = GameMainLogic.getInstance().getPlayer();
    this.uiType = uiType;
    if (uiType == 0)
      setFocusUpdate(true);
    else
      setFullScreen(true);
  }

  /**
   * Must run once after construction to load art and size the grid. For uiType 50 setNpc must come
   * first; for 21, 22 and 23 the caller sets item, num and maxNum first. Several cases fall
   * through into the next case and share its resource loading.
   */
  public void init() {
    GameMainLogic gl = GameMainLogic.getInstance();
    switch (uiType) {
      case 0:
        ICON_ROW = 2;
        ICON_COL = 3;

        // loading control
        LuaClosure luaExecutor = (LuaClosure) (gl.getLuaState().getEnvironment().rawget("gameSystem"));
        LuaTable icon = (LuaTable) gl.getLuaState().call(luaExecutor, this, null, null);

        // Animation
        iconAni = Animation.load(BaseLib.rawTostring(icon.rawget("icon_file")));
        // One entry per Lua pair. draw indexes pos with each icon index, so the table must not
        // have more entries than the six grid positions.
        aniActFrame = new int[icon.len()];
        int selected;
        int ori;
        for (int i = 1; i <= icon.len(); i++) {
          LuaTable t = (LuaTable) icon.rawget(i);
          ori = (int) BaseLib.rawTonumber(t.rawget(1)).longValue();
          selected = (int) BaseLib.rawTonumber(t.rawget(2)).longValue();
          // sIndex starts at 0, so the first icon is primed with its selected action and every
          // other icon with its normal action. setActCurrentFrame supplies the starting frame for
          // the low 16 bits.
          if (i == 1) {
            aniActFrame[i - 1] = ((ori << 24) & 0xff000000) | ((selected << 16) & 0xff0000)
                | iconAni.setActCurrentFrame(selected, 0);
          } else {
            aniActFrame[i - 1] = ((ori << 24) & 0xff000000) | ((selected << 16) & 0xff0000)
                | iconAni.setActCurrentFrame(ori, 0);
          }
        }
        pos = new int[ICON_ROW * ICON_COL];
        // Splits the screen into equal cells with the bottom TXT_H pixels left out; each icon sits
        // at the centre of its cell.
        int w = DeviceInfo.WIDTH / ICON_COL;
        int h = (DeviceInfo.HEIGHT - GameText.TXT_H) / ICON_ROW;
        for (int i = 0; i < pos.length; i++) {
          // Centre x is (col + 1) * w - w / 2. With a WIDTH of 600, w is 200, so slot 4 (column 1,
          // row 1) gets x 300. y is computed the same way from h.
          pos[i] = ((i % ICON_COL + 1) * w - (w >> 1)) << 16 | ((i / ICON_COL + 1) * h - (h >> 1));
        }
        // Icons start one screen width to the right; draw subtracts 100 per call down to 0, which
        // slides them in.
        offX = DeviceInfo.WIDTH;
        break;
      case 1:
        focus = 1;
        cIndex = 0;
        // The Lua global GAME_SHOP lists item ids; each id becomes an Item through Item.getItem,
        // and a list entry may come back null.
        LuaTable lt = (LuaTable) gl.getLuaState().getEnvironment().rawget("GAME_SHOP");
        if (lt != null) {
          shops = new Item[lt.len()];
          for (int i = 1; i <= lt.len(); i++) {
            shops[i - 1] = Item.getItem((int) BaseLib.rawTonumber(lt.rawget(i)).longValue());
          }
        }
        ICON_COL = 11;                  // 屏幕宽度=600
        // Rows that fit above y 180 after the title band and margins; the bag grid of this mode
        // starts below that, at y 190.
        ICON_ROW = (byte) ((180 - (GameText.TXT_H + 5) - 16) / ICON_SIZE); // 屏幕高度=360
        // Animation
        im = ImageModule.load("I_Icon.xmod");             // 加载图标资源文件
        sysAni = Animation.load("I_System.xani");
        background = ResourceManager.getBitmapRef("I_BackGround.png");    // 加载背景图片

        drawTouch = true;
        strInfo = null;
        // Fills strInfo with the wrapped effect text of the first shop entry, so the name box has
        // content before the first key press.
        item = shops[sIndex];
        if (item != null) {
          String str = item.getEffectInfo();
          if (str != null) {
            strInfo = GameText.getStrings(str, 600);
          }
        }
        break;
      case 2:
        // Builds one tagged string of player stats, one stat per line, for a scrolling GameText.
        // The backslash-c runs are formatting tags interpreted by GameText.
        StringBuffer sb = new StringBuffer();
        sb.append("\\c0000002a1508");
        sb.append(GameMainLogic.getString(13));
        sb.append("：\\cffff99ff00cc");
        sb.append(GameMainLogic.getString(12));
        sb.append("\n\\c0000002a1508");
        sb.append(GameMainLogic.getString(14));
        sb.append("：");
        sb.append(player.getLevel());
        sb.append("\n");
        sb.append(GameMainLogic.getString(15));
        sb.append("：");
        sb.append(player.getExp());
        sb.append("/");
        int level = player.getLevel();
        // The shown experience cap is (level + 49) * (level + 1): level 1 gives 50 * 2 = 100, and
        // level 10 gives 59 * 11 = 649.
        sb.append((level + 49) * (level + 1));
        sb.append("\n");
        sb.append(GameMainLogic.getString(16));
        sb.append("：");
        sb.append(player.getHp());
        sb.append("/");
        sb.append(player.getMaxHp());
        sb.append("\n");
        sb.append(GameMainLogic.getString(17));
        sb.append("：");
        sb.append(player.getMp());
        sb.append("/");
        sb.append(player.getMaxMp());
        sb.append("\n");
        sb.append(GameMainLogic.getString(31));
        sb.append("：");
        sb.append(player.getDiamond());
        sb.append("\n");
        sb.append(GameMainLogic.getString(32));
        sb.append("：");
        sb.append(player.getMoney());
        sb.append("\n");
        sb.append(GameMainLogic.getString(20));
        sb.append("：");
        sb.append(player.getPhyDmg());
        sb.append("\n");
        sb.append(GameMainLogic.getString(21));
        sb.append("：");
        sb.append(player.getPhyDef());
        sb.append("\n");
        sb.append(GameMainLogic.getString(22));
        sb.append("：");
        sb.append(player.getPhyCrit());
        sb.append("\n");
        sb.append(GameMainLogic.getString(23));
        sb.append("：");
        sb.append(player.getPhyTenacity());
        sb.append("\n");
        sb.append(GameMainLogic.getString(24));
        sb.append("：");
        sb.append(player.getMagicDmg());
        sb.append("\n");
        sb.append(GameMainLogic.getString(25));
        sb.append("：");
        sb.append(player.getMagicDef());
        sb.append("\n");
        sb.append(GameMainLogic.getString(26));
        sb.append("：");
        sb.append(player.getMagicCrit());
        sb.append("\n");
        sb.append(GameMainLogic.getString(27));
        sb.append("：");
        sb.append(player.getMagicTenacity());
        sb.append("\n");
        sb.append(GameMainLogic.getString(28));
        sb.append("：");
        sb.append(player.getPropCrit());
        sb.append("\n");
        sb.append(GameMainLogic.getString(29));
        sb.append("：");
        sb.append(player.getPropFatal());

        gameText = new GameText();
        // The text box is inset 20 px from the left, starts below the title band and leaves a band
        // of TXT_H + 12 at top and bottom; its own scroll bar handles long text.
        gameText.init(sb.toString(), 20, GameText.TXT_H + 13, 560, DeviceInfo.HEIGHT - (GameText.TXT_H + 12) * 2);
        gameText.setTxtMode(0, 0, 0x2A1508);
        gameText.initScrollBar(0, new Long(0x0FFFF333L), 16, 0, new Long(0x0FFFF333L), 4);
      // uiType 2 has no break above, so it also runs this block and gets the frame art and icon
      // module. Both modes reset the cursor and start offX at 585 for the skill description
      // ticker.
      case 6:
        sysAni = Animation.load("I_System.xani");                 // 系统动画
        background = ResourceManager.getBitmapRef("I_BackGround.png");    // 加载背景图片
        im = ImageModule.load("I_Icon.xmod");

        sIndex = 0;
        dIndex = 0;
        offX = 585;
        // Only the skill list turns touch on here; uiType 2 leaves drawTouch false until a press
        // sets it.
        if (uiType == 6) {
          drawTouch = true;
        }
        break;
      case 3:
      case 5:
        // uiType 3 and 5 build strInfo from bag slot 0 first, then fall through to share the bag
        // layout of case 21 and the resource loading of case 23.
        getShowInfo(player.getBag()[0]);
      case 21:
        // Case 1 breaks earlier, so only uiType 21 can pass this test here; uiType 3 and 5 keep
        // focus 0 on the bag.
        if (uiType == 1 || uiType == 21) {
          focus = 1;
        }
        ICON_COL = 11;                  // 屏幕宽度=600
        // playerH is the height of the band above the bag that holds the character and stat text
        // in uiType 3 and 5; draw and the touch handler both offset the bag by it.
        playerH = 135;                          // 人物信息高度
        ICON_ROW = (byte) ((DeviceInfo.HEIGHT - (GameText.TXT_H * 3 + ICON_SIZE * 2 + 13 + ICON_SIZE / 3 + 8
            + 8)) / ICON_SIZE); // 屏幕高度=360

        drawTouch = true;
      // uiType 23 needs only the art here; event attaches its text box when it creates the window.
      case 23:
        im = ImageModule.load("I_Icon.xmod");             // 加载图标资源文件
        sysAni = Animation.load("I_System.xani");
        background = ResourceManager.getBitmapRef("I_BackGround.png");    // 加载背景图片
        break;
      case 8:
        focus = 2;
        ICON_COL = 11;                  // 屏幕宽度=600
        // The uiType 8 height budget leaves room for the shortcut bar, the skill row and their
        // labels, and gives the rest to bag rows.
        ICON_ROW = (byte) ((352 - GameText.TXT_H * 4 - ICON_SIZE * 2 - 30) / ICON_SIZE); // 屏幕高度=360
        // Animation
        im = ImageModule.load("I_Icon.xmod");             // 加载图标资源文件
        sysAni = Animation.load("I_System.xani");
        background = ResourceManager.getBitmapRef("I_BackGround.png");    // 加载背景图片
        // Collects only the active skills for the middle row. When the player has no skill list it
        // stays null and draw shows empty cells.
        if (player.getSkills() != null) {
          activeSkills = new Vector(2, 2);
          for (int i = 0; i < player.getSkills().size(); i++) {
            Skill skill = (Skill) player.getSkills().elementAt(i);
            if (skill.isActive()) activeSkills.addElement(skill);
          }
        }

        drawTouch = true;
        break;
      case 22:
        im = ImageModule.load("I_Icon.xmod");             // 加载图标资源文件
        sysAni = Animation.load("I_System.xani");
        background = ResourceManager.getBitmapRef("I_BackGround.png");    // 加载背景图片

        drawTouch = true;
        break;
      case 50:
        focus = 1;
        cIndex = 0;
        // uiType 50 takes its stock from the NPC, so setNpc must be called before init.
        shops = npc.getItems();
        ICON_COL = 11;                  // 屏幕宽度=600
        ICON_ROW = (byte) ((180 - (GameText.TXT_H + 5) - 16) / ICON_SIZE); // 屏幕高度=360
        // Animation
        im = ImageModule.load("I_Icon.xmod");             // 加载图标资源文件
        sysAni = Animation.load("I_System.xani");
        background = ResourceManager.getBitmapRef("I_BackGround.png");    // 加载背景图片

        drawTouch = true;
        break;
      case 51:
        ICON_COL = 11;          // 屏幕宽度=600
        ICON_ROW = (byte) ((DeviceInfo.HEIGHT - (GameText.TXT_H + 5) - 8 - 16) / ICON_SIZE); // 屏幕高度=360
        // Animation
        im = ImageModule.load("I_Icon.xmod");     // 加载图标资源文件
        sysAni = Animation.load("I_System.xani");
        background = ResourceManager.getBitmapRef("I_BackGround.png");    // 加载背景图片

        drawTouch = true;
        break;
      case 52:
        ICON_COL = 11;          // 屏幕宽度=600
        // uiType 52 fills most of the screen with bag rows: 336 / 49 gives 6 rows of 11.
        ICON_ROW = (byte) (336 / ICON_SIZE);  // 屏幕高度=360
        // Animation
        im = ImageModule.load("I_Icon.xmod");     // 加载图标资源文件
        sysAni = Animation.load("I_System.xani");
        background = ResourceManager.getBitmapRef("I_BackGround.png");    // 加载背景图片

        drawTouch = true;
        break;
      case 53:
        // uiType 53 has no grid of its own and opens the number form at once.
        inputNumber();
        break;
    }
  }

  /**
   * Stores the NPC whose stock uiType 50 sells; on back, npc.action(true) is called on it.
   */
  public void setNpc(GameNPC npc) {
    this.npc = npc;
  }

  /**
   * Handles one input event. Pointer events carry x in the high 16 bits of key and y in the low 16
   * bits. They are either rewritten into a key press (back, launcher confirm) or handled by a
   * per-mode hit test. Anything that ends up as KEY_PRESSED reaches the final switch, which
   * confirms, closes or moves the cursor.
   */
  @Override
  public void keyEventHandler(int key, int evt) {
    // Releases of keys are ignored, so every key action fires on press.
    if (evt == GameKeyboard.KEY_RELEASED) {
      return;
    }
    switch (evt) {

      case GameKeyboard.POINTER_PRESSED: {
        // Unpacks the touch point: y from the low 16 bits and x from the 16 bits above.
        int py = key & 0xffff;
        int px = (key >> 16) & 0xffff;

        // 返回按钮
        if (py < 20 && px > 550) {
          key = GameKeyboard.KEY_BACK;
          evt = GameKeyboard.KEY_PRESSED;
          break;
        }else if (py < 20 && px < 50){
          // 游戏充值
          GameView gameView = GameMainLogic.getInstance().getGameView();
          gameView.getGameActivity().startChargeActivity();
          System.out.println("点击了充值按钮");
          return;
        }

        // Stored so later drags measure their distance from this press.
        touchY = py;
        touchX = px;
        if (uiType == 0) {
          // Launcher hit test: a touch within 40 px of an icon centre, measured 10 px above the
          // stored y, selects that icon and swaps the old and new icon animations. It then becomes
          // key 53, which the confirm branch below treats like fire, so a single tap opens the
          // function.
          for (int i = 0; i < pos.length; i++) {
            int x = (pos[i] >> 16) & 0xffff;
            int y = (pos[i] & 0xffff) - 10;
            if (Math.abs(px - x) <= 40 && Math.abs(py - y) <= 40) {
              if (i != sIndex) {
                aniActFrame[sIndex] =
                    (aniActFrame[sIndex] & 0xffff0000) | iconAni.setActCurrentFrame((aniActFrame[sIndex] >> 24) & 0xff, 0);
                aniActFrame[i] = (aniActFrame[i] & 0xffff0000) | iconAni.setActCurrentFrame((aniActFrame[i] >> 16) & 0xff, 0);
              }
              sIndex = (byte) i;
              key = 53;
              evt = GameKeyboard.KEY_PRESSED;
              break;
            }
          }
        }
        drawTouch = true;
        break;
      }

      case GameKeyboard.POINTER_RELEASED:
        // Taps are resolved on release, and only if no drag has scrolled and cleared drawTouch
        // since the press.
        if (drawTouch) {
          int px = (key >> 16) & 0xffff;
          int py = key & 0xffff;
          int index;
          int x;
          int y;
          switch (uiType) {
            case 1:
            case 50:
              // Shop modes: both grids start at x 16, and a cell index is column plus row times
              // ICON_COL, added to that grid's scroll origin.
              if (16 < px && px <= ICON_COL * ICON_SIZE + 16) {
                int shopY = GameText.TXT_H + 16;
                int bagY = 190;
                if (shopY <= py && py <= ICON_ROW * ICON_SIZE + shopY) {
                  // For example, a release at x 130 in the first shop row gives (130 - 16) / 49 =
                  // 2, so with dShopIndex 11 the entry is 13. A tap past the end of the stock is
                  // ignored.
                  index = (px - 16) / ICON_SIZE + ((py - shopY) / ICON_SIZE) * ICON_COL;                  // 商店索引
                  if (dShopIndex + index >= shops.length) return;
                  // A second tap on the entry already selected opens GameMenu 11; the first tap
                  // only selects it and refreshes the effect text.
                  if (focus == 1 && dShopIndex + index == touchIndex) {
                    if (shops == null || shops.length <= sIndex) return;
                    item = shops[sIndex];
                    if (item != null) {
                      menu = new GameMenu(11);
                      add(menu);
                    }
                  }
                  focus = 1;
                  touchIndex = (dShopIndex + index);
                  if (touchIndex < shops.length)
                    sIndex = (byte) touchIndex;

                  item = shops[sIndex];
                  if (item != null) {
                    String str = item.getEffectInfo();
                    if (str != null) {
                      strInfo = GameText.getStrings(str, 360);
                    }
                  }
                } else if (bagY <= py && py <= ICON_ROW * ICON_SIZE + bagY) {
                  index = (px - 16) / ICON_SIZE + ((py - bagY) / ICON_SIZE) * ICON_COL;                  // 背包索引

                  // The same select-then-confirm rule applies in the bag grid; a confirm opens a
                  // menu for the item's class, passing false for a bag item.
                  if (focus == 0 && dIndex + index == touchIndex) {
                    item = player.getBag()[sIndex];
                    if (item != null) {
                      menu = new GameMenu(item.getItemclass(), false, uiType);
                      add(menu);
                    }
                  }
                  focus = 0;
                  touchIndex = (dIndex + index);
                  if (touchIndex < player.getBag().length)
                    sIndex = (byte) touchIndex;
                }
              }
              break;
            case 3:
              // uiType 3 splits the screen at y 180: equipment slots above and the bag below.
              if (py <= 180) {
                y = GameText.TXT_H + 23;
                x = ICON_SIZE - 5;
                int right_X = 563 - ICON_SIZE * 2 - (GameText.SMALL_FONT.stringWidth(GameMainLogic
                    .getString(20)
                    + "9999 +999") + 8);

                // Each side has two equipment columns with cells ICON_SIZE + 10 apart. Within a
                // side the index is column * 2 plus row, and the right side adds 4; a tap in the
                // second row of the second left column gives 1 * 2 + 1 = 3. Indexes above 7 are
                // ignored.
                if (px - x > 0 && py - y > 0 && (px >= x && px <= ICON_SIZE * 2 + x + 10 || px >= right_X
                    && px <= ICON_SIZE * 2 + right_X + 10)) {
                  if (px >= right_X) {
                    index = (px - right_X) / (ICON_SIZE + 10) * 2 + (py - y) / (ICON_SIZE + 10) + 4;
                  } else {
                    index = (px - x) / (ICON_SIZE + 10) * 2 + (py - y) / (ICON_SIZE + 10);
                  }

                  if (index <= 7) {
                    if (focus == 1 && index == touchIndex) {
                      item = player.getEquips()[sIndex];                  // 物品实例
                      if (item == null) return;
                      menu = new GameMenu(item.getItemclass(), true, uiType);
                      add(menu);
                    }
                    focus = 1;
                    touchIndex = index;
                    sIndex = (byte) touchIndex;
                  } else {
                    return;
                  }
                }
              } else {
                if (16 <= px && px <= ICON_SIZE * ICON_COL + 16) {
                  int bagY = GameText.TXT_H + playerH + 17;
                  if (bagY <= py && py <= ICON_ROW * ICON_SIZE + bagY) {
                    index = (px - 16) / ICON_SIZE + ((py - bagY) / ICON_SIZE) * ICON_COL;          // 背包索引
                    // While a bag slot is picked for moving (cIndex not -1), a tap moves the
                    // picked item into the tapped slot if that slot is empty, then clears the
                    // pick. Otherwise the usual double tap opens the item menu.
                    if (focus == 0) {
                      if (cIndex == -1) {
                        if (dIndex + index == touchIndex) {
                          item = player.getBag()[sIndex];                  // 物品实例
                          if (item == null) return;
                          menu = new GameMenu(item.getItemclass(), false, uiType);
                          add(menu);
                        }
                      } else {
                        sIndex = (byte) (dIndex + index);
                        if (player.getBag()[sIndex] == null) {
                          player.getBag()[sIndex] = player.getBag()[cIndex];
                          player.getBag()[cIndex] = null;
                        }
                        cIndex = -1;
                      }
                    }
                    focus = 0;
                    touchIndex = (dIndex + index);
                    if (touchIndex < player.getBag().length)
                      sIndex = (byte) touchIndex;
                  }
                }
              }
              break;
            case 6: {
              int h = ICON_SIZE;
              // Skill rows are ICON_SIZE tall and start below two text bands plus a 20 px margin;
              // the row index counts from dIndex.
              index = ((py - GameText.TXT_H * 2 - 20 - ((h - GameText.TXT_H) >> 1))) / h;
              if (index >= 0 && index < ICON_ROW) {
                // A second tap on the selected row, between three and one icon widths from the
                // right edge, where draw places the animated marker, calls skill.upgrade for that
                // skill.
                if (dIndex + index == touchIndex) {
                  x = DeviceInfo.WIDTH - ICON_SIZE * 3;
                  if (x <= px && px <= DeviceInfo.WIDTH - ICON_SIZE) {
                    if (player.getSkills() == null) return;
                    Skill skill = (Skill) player.getSkills().elementAt(sIndex);
                    if (skill == null) return;
                    skill.upgrade(player);
                  }
                }
                touchIndex = (dIndex + index);
                sIndex = (byte) touchIndex;
              }
              break;
            }
            case 8: {
              int shortcutsY = GameText.TXT_H * 2 + 14;
              int skillY = GameText.TXT_H * 3 + 22 + ICON_SIZE;
              int bagY = skillY + ICON_SIZE + 4 + GameText.TXT_H;

              // uiType 8 has three bands: the five-slot shortcut bar, the five-slot active skill
              // row and the bag. A tap on a shortcut slot stores it in cIndex.
              if (shortcutsY <= py && py <= shortcutsY + ICON_SIZE) {
                if (15 <= px && px <= 15 + ICON_SIZE * 5) {
                  index = (px - 15) / ICON_SIZE;
                  focus = 2;
                  touchIndex = (dIndex + index);
                  sIndex = (byte) touchIndex;
                  cIndex = (byte) index;
                }
              } else if (skillY <= py && py <= skillY + ICON_SIZE) {
                if (15 <= px && px <= 15 + ICON_SIZE * 5) {
                  index = (px - 15) / ICON_SIZE;
                  // A double tap on a skill assigns it to the remembered shortcut slot. cIndex 0
                  // to 4 map to shortcut array entries 7, 9, 10, 0 and 11, the same mapping draw
                  // reads back.
                  if (focus == 1 && index == touchIndex) {
                    Skill skill = player.getSkill(sIndex);
                    if (skill != null && skill.isActive()) {
                      switch (cIndex) {
                        case 0:
                          player.addShortcut(7, Player.SHORTCUT_SKILL, sIndex);
                          break;
                        case 1:
                          player.addShortcut(9, Player.SHORTCUT_SKILL, sIndex);
                          break;
                        case 2:
                          player.addShortcut(10, Player.SHORTCUT_SKILL, sIndex);
                          break;
                        case 3:
                          player.addShortcut(0, Player.SHORTCUT_SKILL, sIndex);
                          break;
                        case 4:
                          player.addShortcut(11, Player.SHORTCUT_SKILL, sIndex);
                          break;
                      }
                    }
                  }
                  focus = 1;
                  touchIndex = (dIndex + index);
                  sIndex = (byte) touchIndex;
                }
              } else if (bagY <= py && py <= bagY + ICON_ROW * ICON_SIZE) {
                // A double-tapped bag item is assigned only when its item class is 0; items of any
                // other class are ignored.
                index = ((px - 15) / ICON_SIZE) + ICON_COL * ((py - bagY) / ICON_SIZE);          // 背包索引
                if (focus == 0 && index == touchIndex) {
                  item = player.getBag()[sIndex];
                  if (item != null && item.getItemclass() == 0) {
                    switch (cIndex) {
                      case 0:
                        player.addShortcut(7, Player.SHORTCUT_ITEM, sIndex);
                        break;
                      case 1:
                        player.addShortcut(9, Player.SHORTCUT_ITEM, sIndex);
                        break;
                      case 2:
                        player.addShortcut(10, Player.SHORTCUT_ITEM, sIndex);
                        break;
                      case 3:
                        player.addShortcut(0, Player.SHORTCUT_ITEM, sIndex);
                        break;
                      case 4:
                        player.addShortcut(11, Player.SHORTCUT_ITEM, sIndex);
                        break;
                    }
                  }
                }
                focus = 0;
                touchIndex = (dIndex + index);
                if (touchIndex < player.getBag().length)
                  sIndex = (byte) touchIndex;
              }
              break;
            }
            case 21: {
              int holeY = GameText.TXT_H * 3 + 13 + ICON_SIZE;
              int bagY = GameText.TXT_H * 3 + ICON_SIZE * 2 + 13 + ICON_SIZE / 3 + 8;

              // uiType 21: tapping a hole twice stores it in cIndex as the inlay target.
              if (holeY <= py && py <= holeY + ICON_SIZE) {
                if (px >= 16 && px <= 16 + ICON_SIZE * 5) {
                  index = (px - 15) / ICON_SIZE;

                  if (focus == 1 && index == touchIndex) {
                    cIndex = (byte) (index);
                  }
                  focus = 1;
                  touchIndex = dIndex + index;
                  sIndex = (byte) touchIndex;
                }
              } else if (bagY <= py && py <= bagY + ICON_ROW * ICON_SIZE) {
                index = ((px - 16) / ICON_SIZE) + ICON_COL * ((py - bagY) / ICON_SIZE);    // 背包索引

                // A double tap on a bag item needs item class 3. Tips explain each refusal in
                // turn: no hole chosen, a hole index beyond the equipment's inlay array, or a hole
                // already filled. Otherwise GameMenu 4 opens.
                if (focus == 0 && dIndex + index == touchIndex) {
                  if (focus == 0) {
                    if (player.getBag()[sIndex] == null
                        || player.getBag()[sIndex].getItemclass() != 3)
                      return;

                    int drawX = 20;
                    int drawY = 120;
                    if (cIndex == -1) {
                      GameTip tip =
                          new GameTip(drawX, drawY, GameMainLogic.getString(45),
                              null, null, GameText.COLOR_BLUE);
                      add(tip);
                    } else if (cIndex >= item.getInlay().length) {
                      GameTip tip =
                          new GameTip(drawX, drawY,
                              GameMainLogic.getString(46),
                              null, null, GameText.COLOR_BLUE);
                      add(tip);
                    } else if (item.getInlay()[cIndex] != null) {
                      GameTip tip =
                          new GameTip(drawX, drawY,
                              GameMainLogic.getString(47), null,
                              null, GameText.COLOR_BLUE);
                      add(tip);
                    } else {
                      menu = new GameMenu(4);
                      add(menu);
                    }
                  } else {
                    int len = item.getInlay().length;
                    if (sIndex == len) {
                      menu = new GameMenu(6);
                      add(menu);
                    } else if (sIndex < len && item.getInlay()[sIndex] != null) {
                      menu = new GameMenu(5);
                      add(menu);
                    }
                  }
                }
                focus = 0;
                touchIndex = dIndex + index;

                if (touchIndex < player.getBag().length)
                  sIndex = (byte) touchIndex;
              }
              break;
            }
            case 51:
              // uiType 51 has a single bag grid under the title; confirming an item opens GameMenu
              // 10.
              if (16 <= px && px <= ICON_SIZE * ICON_COL + 16) {
                int bagY = GameText.TXT_H + 16;
                if (bagY <= py && py <= ICON_ROW * ICON_SIZE + bagY) {
                  index = (px - 16) / ICON_SIZE + ((py - bagY) / ICON_SIZE) * ICON_COL;          // 背包索引
                  if (focus == 0 && dIndex + index == touchIndex) {
                    item = player.getBag()[sIndex];
                    if (item != null) {
                      menu = new GameMenu(10);
                      add(menu);
                    }
                  }
                  focus = 0;
                  touchIndex = (dIndex + index);

                  if (touchIndex < player.getBag().length)
                    sIndex = (byte) touchIndex;
                }
              }
              break;
          }
        }
        // Cleared after every release, so a later drag or release does nothing as a tap until the
        // next press sets it again.
        drawTouch = false;
        break;
      case GameKeyboard.POINTER_DRAGGED: {
        int py = key & 0xffff;
        int px = (key >> 16) & 0xffff;

        // Drags scroll by whole rows once the finger has moved more than 20 px from touchY.
        // Scrolling clears drawTouch so the release is not taken as a tap.
        switch (uiType) {
          case 1:
          case 50:
            if (touchY < 180) {
              // In shop modes a drag that starts above y 180 scrolls the shop and one that starts
              // below scrolls the bag. Dragging down steps back a row, clamped at 0.
              if (py - touchY > 20) {
                if (dShopIndex > ICON_COL) {
                  dShopIndex -= ICON_COL;
                } else {
                  dShopIndex = 0;
                }
                touchY = py;
                drawTouch = false;
              } else if (touchY - py > 20) {
                // Scrolls forward only while rows remain. With 30 entries and 11 columns there are
                // (30 + 10) / 11 = 3 rows, so with 2 visible rows dShopIndex can reach 11 but not
                // 22.
                if (dShopIndex / ICON_COL + ICON_ROW < (shops.length + (ICON_COL - 1)) / ICON_COL)
                  dShopIndex += ICON_COL;
                touchY = py;
                drawTouch = false;
              }
            } else {
              if (py - touchY > 20) {
                if (dIndex > ICON_COL) {
                  dIndex -= ICON_COL;
                } else {
                  dIndex = 0;
                }
                touchY = py;
                drawTouch = false;
              } else if (touchY - py > 20) {
                if (dIndex / ICON_COL + ICON_ROW < (GameMainLogic.getInstance().getPlayer().getBag().length + (ICON_COL - 1))
                    / ICON_COL)
                  dIndex += ICON_COL;
                touchY = py;
                drawTouch = false;
              }
            }
            break;
          case 3:
          case 8:
          case 21:
            if (touchY > 180) {
              if (py - touchY > 20) {
                if (dIndex > ICON_COL) {
                  dIndex -= ICON_COL;
                } else {
                  dIndex = 0;
                }
                touchY = py;
                drawTouch = false;
              } else if (touchY - py > 20) {
                if (dIndex / ICON_COL + ICON_ROW < (GameMainLogic.getInstance().getPlayer().getBag().length + (ICON_COL - 1))
                    / ICON_COL)
                  dIndex += ICON_COL;
                touchY = py;
                drawTouch = false;
              }
            }
            break;
          // The skill list scrolls one row per 25 px. The forward limit stops dIndex once dIndex +
          // ICON_ROW reaches 9.
          case 6:
            if (py - touchY > 25) {
              if (dIndex > 0)
                dIndex--;
              touchY = py;
              drawTouch = false;
            } else if (touchY - py > 25) {
              if (dIndex + ICON_ROW <= 8)
                dIndex++;
              touchY = py;
              drawTouch = false;
            }
            break;
          case 22:
            // touchX and touchY are not reset here, so a step fires only while the drag distance
            // is between 21 and 25 px. Up or right raises num up to maxNum, with a tip at the cap;
            // down or left lowers it, floored at 0.
            if ((touchY - py > 20 && touchY - py <= 25) || (px - touchX > 20 && px - touchX <= 25)) {
              num++;
              if (num > maxNum) {
                num = maxNum;
                GameTip tip =
                    new GameTip(20, 120, GameMainLogic.getString(51), null, null,
                        GameText.COLOR_BLUE);
                add(tip);
              }
            } else if ((py - touchY > 20 && py - touchY <= 25) || (touchX - px > 20 && touchX - px <= 25)) {
              num--;
              if (num < 0) num = 0;
            }
            break;
          default:
            // Modes without a grid hand drags to their GameText.
            if (gameText != null) {
              gameText.keyEventHandler(key, evt);
            }
        }
        break;
      }
    }

    // A touch overlay, when present, may translate a non-drag pointer event into a key code, which
    // is then handled as a key press.
    if (drawTouch && gameTouch != null && evt != GameKeyboard.POINTER_DRAGGED) {
      int ret = gameTouch.translateKey(key, evt);
      if (ret != GameKeyboard.NO_KEY) {
        key = ret;
        evt = GameKeyboard.KEY_PRESSED;
      }
    }

    // Events that are still not key presses go to the text box; only key presses reach the action
    // switch.
    if (evt != GameKeyboard.KEY_PRESSED) {
      if (gameText != null) {
        gameText.keyEventHandler(key, evt);
      }
    } else {
      switch (key) {
        case GameKeyboard.KEY_SOFT_LEFT:
        case GameKeyboard.KEY_FIRE:
        // Key 53 is handled like fire and soft-left, which is how the launcher tap above opens its
        // function.
        case 53:
          switch (uiType) {
            case 0: {
              // The selected icon's function number picks the action. Functions 0 to 7 open a
              // GameSystem one uiType higher, so with the table above the launcher's children are
              // uiType 1, 2, 3, 6 and 8.
              int func = FUNC_INDEX[sIndex];
              switch (func) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7: {
                  GameSystem gs = new GameSystem(func + 1);
                  gs.init();
                  add(gs);
                  break;
                }
                case 8:
                  // Function 8 asks for confirmation; the tip's handler id 100 sends the answer to
                  // the matching branch in event.
                  gt = new GameTip(20, 120, GameMainLogic.getString(44),
                      GameMainLogic.getString(2), GameMainLogic.getString(3), GameText.COLOR_BLUE);
                  gt.setHandler(100);
                  add(gt);
                  break;
              }
              break;
            }
            case 1:
            case 50:
              // A confirm in a shop opens GameMenu 11 only when the shop has focus and the
              // selection lies inside the stock array.
              if (focus == 1 && shops != null && shops.length > sIndex) {
                item = shops[sIndex];
                if (item != null) {
                  menu = new GameMenu(11);
                  add(menu);
                }
              }
              break;
            case 3:
              // With no pending move, a confirm opens the item menu, passing true for an equipment
              // slot and false for a bag slot. With a pending move, it moves the picked item into
              // the selected slot if that slot is empty, then clears the pick.
              if (cIndex == -1) {
                if (focus == 0) {
                  item = player.getBag()[sIndex];                  // 物品实例
                  if (item == null) return;
                  menu = new GameMenu(item.getItemclass(), false, uiType);
                } else {
                  item = player.getEquips()[sIndex];                  // 物品实例
                  if (item == null) return;
                  menu = new GameMenu(item.getItemclass(), true, uiType);
                }
                add(menu);
                return;
              } else {
                if (player.getBag()[sIndex] == null) {
                  player.getBag()[sIndex] = player.getBag()[cIndex];
                  player.getBag()[cIndex] = null;
                }
                cIndex = -1;
              }
              break;
            case 5:
              // uiType 5 acts only on bag items of class 1, opening GameMenu 3 for them.
              item = player.getBag()[sIndex];
              if (item != null && item.getItemclass() == 1) {
                menu = new GameMenu(3);
                add(menu);
              }
              break;
            case 8:
              // Keyboard version of the uiType 8 assignment. Focus 1 assigns the selected skill
              // and focus 0 assigns a class 0 bag item to the shortcut slot held in cIndex; a
              // cIndex outside 0 to 4 assigns nothing.
              if (focus == 1) {
                Skill skill = player.getSkill(sIndex);
                if (skill != null && skill.isActive()) {
                  switch (cIndex) {
                    case 0:
                      player.addShortcut(7, Player.SHORTCUT_SKILL, sIndex);
                      break;
                    case 1:
                      player.addShortcut(9, Player.SHORTCUT_SKILL, sIndex);
                      break;
                    case 2:
                      player.addShortcut(10, Player.SHORTCUT_SKILL, sIndex);
                      break;
                    case 3:
                      player.addShortcut(0, Player.SHORTCUT_SKILL, sIndex);
                      break;
                    case 4:
                      player.addShortcut(11, Player.SHORTCUT_SKILL, sIndex);
                      break;
                  }
                }
              } else if (focus == 0) {
                item = player.getBag()[sIndex];

                if (item != null && item.getItemclass() == 0) {
                  switch (cIndex) {
                    case 0:
                      player.addShortcut(7, Player.SHORTCUT_ITEM, sIndex);
                      break;
                    case 1:
                      player.addShortcut(9, Player.SHORTCUT_ITEM, sIndex);
                      break;
                    case 2:
                      player.addShortcut(10, Player.SHORTCUT_ITEM, sIndex);
                      break;
                    case 3:
                      player.addShortcut(0, Player.SHORTCUT_ITEM, sIndex);
                      break;
                    case 4:
                      player.addShortcut(11, Player.SHORTCUT_ITEM, sIndex);
                      break;
                  }
                }
              }
              break;
            case 21:
              // Keyboard version of the uiType 21 inlay checks. With focus on the holes, the index
              // equal to the inlay array length opens GameMenu 6, and a filled hole opens GameMenu
              // 5.
              if (focus == 0) {
                if (player.getBag()[sIndex] == null
                    || player.getBag()[sIndex].getItemclass() != 3)
                  return;

                int drawX = 20;
                int drawY = 120;
                if (cIndex == -1) {
                  GameTip tip =
                      new GameTip(drawX, drawY, GameMainLogic.getString(45),
                          null, null, GameText.COLOR_BLUE);
                  add(tip);
                } else if (cIndex >= item.getInlay().length) {
                  GameTip tip =
                      new GameTip(drawX, drawY,
                          GameMainLogic.getString(46),
                          null, null, GameText.COLOR_BLUE);
                  add(tip);
                } else if (item.getInlay()[cIndex] != null) {
                  GameTip tip =
                      new GameTip(drawX, drawY,
                          GameMainLogic.getString(47), null, null,
                          GameText.COLOR_BLUE);
                  add(tip);
                } else {
                  menu = new GameMenu(4);
                  add(menu);
                }
              } else {
                int len = item.getInlay().length;
                if (sIndex == len) {
                  menu = new GameMenu(6);
                  add(menu);
                } else if (sIndex < len && item.getInlay()[sIndex] != null) {
                  menu = new GameMenu(5);
                  add(menu);
                }
              }
              break;
            case 22: {
              // Strengthening stops at level 10 and costs strength level times 100 money. The
              // chosen num of item 87 and the money are both taken before item.strengthen(num)
              // picks the success or failure tip, so both are spent either way. maxNum is then
              // re-read and num reset to 0.
              if (item.getStrengthLevel() >= 10) {
                GameTip tip =
                    new GameTip(20, 120, GameMainLogic.getString(40),
                        null, null, GameText.COLOR_BLUE);
                add(tip);
                return;
              }

              if (player.getMoney() < item.getStrengthLevel() * 100) {
                GameTip tip =
                    new GameTip(20, 120, GameMainLogic.getString(48),
                        null, null, GameText.COLOR_BLUE);
                add(tip);
                return;
              }
              player.delItem(87, num);
              player.setMoney(player.getMoney() - item.getStrengthLevel() * 100);
              maxNum = player.getItemNum(87);
              GameTip tip;
              if (item.strengthen(num)) {
                tip =
                    new GameTip(20, 120, GameMainLogic.getString(49), null,
                        null, GameText.COLOR_BLUE);
              } else {
                tip =
                    new GameTip(20, 120, GameMainLogic.getString(50),
                        null, null, GameText.COLOR_BLUE);
              }
              add(tip);
              num = 0;
              break;
            }
            case 51:
              item = player.getBag()[sIndex];
              if (item != null) {
                menu = new GameMenu(10);
                add(menu);
              }
              break;
          }
          break;
        case GameKeyboard.KEY_SOFT_RIGHT:
        case GameKeyboard.KEY_BACK:
          // Back closes this window and, when an NPC opened it, calls npc.action(true).
          close();
          if (npc != null)
            npc.action(true);
          break;
        case GameKeyboard.KEY_LEFT:
        case GameKeyboard.KEY_RIGHT:
        case GameKeyboard.KEY_UP:
        case GameKeyboard.KEY_DOWN:
        case 50:
        case 52:
        case 54:
        case 56:
          // Arrow keys and keys 50, 52, 54 and 56 all move the cursor; moveCursor pairs 50 with
          // up, 52 with left, 54 with right and 56 with down.
          moveCursor(key);
          break;
      }
    }
  }

  /**
   * Moves the selection for one key according to uiType and focus. It adjusts the scroll origin
   * (dIndex or dShopIndex) so the selected slot stays visible, and rebuilds any text that depends
   * on the selection.
   */
  private void moveCursor(int key) {
    switch (uiType) {
      case 0: {
        byte tmp = sIndex;
        switch (key) {
          case GameKeyboard.KEY_LEFT:
          case 52:
            sIndex--;
            break;
          case GameKeyboard.KEY_RIGHT:
          case 54:
            sIndex++;
            break;
          case GameKeyboard.KEY_UP:
          case 50:
            // Up and down wrap around the whole grid: with 3 columns and 2 rows, up from 1 gives
            // (1 - 3 + 6) % 6 = 4, and down from 4 gives (4 + 3) % 6 = 1.
            sIndex = (byte) ((sIndex - ICON_COL + ICON_COL * ICON_ROW) % (ICON_COL * ICON_ROW));
            break;
          case GameKeyboard.KEY_DOWN:
          case 56:
            sIndex = (byte) ((sIndex + ICON_COL) % (ICON_COL * ICON_ROW));
            break;
        }
        // Left from 0 and right past the last icon are clamped rather than wrapped.
        if (sIndex < 0) {
          sIndex = 0;
        } else if (sIndex >= aniActFrame.length) {
          sIndex = (byte) (aniActFrame.length - 1);
        }
        // With six icons on one screen dIndex stays 0; these lines keep the visible window
        // row-aligned when the icons outnumber the cells.
        if (dIndex > sIndex) {
          dIndex -= ICON_COL;
        } else if (dIndex + ICON_ROW * ICON_COL <= sIndex) {
          dIndex += ICON_COL;
        }
        // On a change of selection the old icon restarts its normal action and the new one its
        // selected action, each from the frame setActCurrentFrame returns.
        if (tmp != sIndex) {
          aniActFrame[tmp] =
              (aniActFrame[tmp] & 0xffff0000) | iconAni.setActCurrentFrame((aniActFrame[tmp] >> 24) & 0xff, 0);
          aniActFrame[sIndex] =
              (aniActFrame[sIndex] & 0xffff0000) | iconAni.setActCurrentFrame((aniActFrame[sIndex] >> 16) & 0xff,
                  0);
        }
        break;
      }
      case 1:
      case 50:
        switch (key) {
          case GameKeyboard.KEY_LEFT:
          case 52:
            sIndex--;
            if (focus == 0) {
              // Left past slot 0 clamps to 0, and moving above the first visible slot scrolls back
              // so dIndex becomes the start of the selected row.
              if (sIndex < 0) {
                sIndex = 0;
                dIndex = 0;
              } else if (dIndex > sIndex) {
                dIndex = (byte) ((sIndex / ICON_COL) * ICON_COL);
              }
            } else {
              if (sIndex < 0) {
                sIndex = 0;
                dShopIndex = 0;
              } else if (dShopIndex > sIndex) {
                dShopIndex = (byte) ((sIndex / ICON_COL) * ICON_COL);
              }
            }
            break;

          case GameKeyboard.KEY_RIGHT:
          case 54:
            if (focus == 0) {
              if (sIndex + 1 < player.getBag().length) {
                sIndex++;
              }
              if (sIndex >= dIndex + ICON_COL * ICON_ROW) {
                dIndex += ICON_COL;
              }
            } else {
              if (sIndex + 1 < shops.length) {
                sIndex++;
              }
              if (sIndex >= dShopIndex + ICON_COL * ICON_ROW) {
                dShopIndex += ICON_COL;
              }
            }
            break;

          case GameKeyboard.KEY_UP:
          case 50:
            if (focus == 0) {
              // Up from the first bag row hands focus back to the shop, at the entry stored in
              // cIndex when the cursor left it.
              if (sIndex - ICON_COL < 0) {
                focus = 1;
                sIndex = cIndex;
              } else {
                sIndex -= ICON_COL;
                if (dIndex > sIndex) {
                  dIndex = (byte) ((sIndex / ICON_COL) * ICON_COL);
                }
              }
            } else {
              if (sIndex >= ICON_COL) {
                sIndex -= ICON_COL;
                if (dShopIndex > sIndex) {
                  dShopIndex = (byte) ((sIndex / ICON_COL) * ICON_COL);
                }
              }
            }
            break;

          // Down in the bag stays within range. Down in the shop moves a row, or on the last row
          // stores the shop index in cIndex and jumps to bag slot 0.
          case GameKeyboard.KEY_DOWN:
          case 56:
            if (focus == 0) {
              if (sIndex + ICON_COL < player.getBag().length) {
                sIndex += ICON_COL;
              }
              if (sIndex >= dIndex + ICON_COL * ICON_ROW) {
                dIndex += ICON_COL;
              }
            } else if (sIndex + ICON_COL < shops.length) {
              sIndex += ICON_COL;
              if (sIndex >= dShopIndex + ICON_COL * ICON_ROW) {
                dShopIndex += ICON_COL;
              }
            } else {
              cIndex = sIndex;
              focus = 0;
              sIndex = 0;
            }
            break;
        }
        // Effect text is rebuilt after every move and left null while the bag has focus, so the
        // name box shows effect lines only for shop entries.
        strInfo = null;
        if (focus == 1) {
          item = shops[sIndex];
          if (item != null) {
            String str = item.getEffectInfo();
            if (str != null) {
              strInfo = GameText.getStrings(str, 600);
            }
          }
        }
        break;
      case 2:
      case 23:
        if (gameText != null) {
          gameText.keyEventHandler(key, GameKeyboard.KEY_PRESSED);
        }
        break;
      case 3:
        // Any cursor move in uiType 3 restarts the stat text from the top.
        offY = 0;
        switch (key) {
          case GameKeyboard.KEY_LEFT:
          case 52:
            if (focus == 0) {
              sIndex--;
              if (sIndex < 0) {
                sIndex = 0;
                dIndex = 0;
              } else if (dIndex > sIndex) {
                dIndex = (byte) ((sIndex / ICON_COL) * ICON_COL);
              }
            } else {
              // Equipment slots 0 to 3 are on the left and 4 to 7 on the right, so left and right
              // jump by 4 and stop at the outer column.
              sIndex = (byte) (sIndex > 3 ? sIndex - 4 : sIndex);
            }
            break;
          case GameKeyboard.KEY_RIGHT:
          case 54:
            if (focus == 0) {
              if (sIndex + 1 < player.getBag().length)
                sIndex++;
              if (sIndex >= dIndex + ICON_COL * ICON_ROW)
                dIndex += ICON_COL;
            } else {
              sIndex = (byte) (sIndex < 4 ? sIndex + 4 : sIndex);
            }
            break;
          case GameKeyboard.KEY_UP:
          case 50:
            if (focus == 0) {
              if (sIndex - ICON_COL < 0) {
                // Up from the top bag row enters the equipment at slot 7 only when no move is
                // pending, so focus stays in the bag while an item is picked.
                if (cIndex == -1) {
                  focus = 1;
                  sIndex = 7;
                  dIndex = 0;
                }
              } else {
                sIndex -= ICON_COL;
                if (dIndex > sIndex) {
                  dIndex = (byte) ((sIndex / ICON_COL) * ICON_COL);
                }
              }
            } else if (sIndex != 0 && sIndex != 4) {
              sIndex -= 1;
            }
            break;
          case GameKeyboard.KEY_DOWN:
          case 56:
            if (focus == 0) {
              if (sIndex + ICON_COL < player.getBag().length) {
                sIndex += ICON_COL;
              }
              if (sIndex >= dIndex + ICON_COL * ICON_ROW) {
                dIndex += ICON_COL;
              }
            } else if (sIndex != 3 && sIndex != 7) {
              sIndex += 1;
            } else {
              dIndex = 0;
              sIndex = 0;
              focus = 0;
            }
            break;
        }
        // Stats are recomputed after each move: bag focus compares the selected item with the one
        // worn, and equipment focus shows plain stats.
        if (focus == 0) {
          getShowInfo(player.getBag()[sIndex]);
        } else {
          getShowInfo(null);
        }
        break;
      case 6:
        switch (key) {
          case GameKeyboard.KEY_RIGHT:
          case 54:
            if (player.getSkills() != null) {
              // In the skill list, right upgrades the selected skill instead of moving.
              Skill skill = (Skill) player.getSkills().elementAt(sIndex);
              if (skill != null) {
                skill.upgrade(player);
              }
            }
            break;
          case GameKeyboard.KEY_UP:
          case 50:
            if (sIndex != 0) {
              sIndex--;
              if (sIndex < dIndex) {
                dIndex = sIndex;
              }
              offX = 585;
            }
            break;
          case GameKeyboard.KEY_DOWN:
          case 56:
            // Down stops on the last skill, and the scroll keeps the selection on the last visible
            // row. Each change of skill restarts the description ticker at x 585.
            if (sIndex != player.getSkills().size() - 1) {
              sIndex++;
              if (sIndex - dIndex >= ICON_ROW) {
                dIndex = (byte) (sIndex - ICON_ROW + 1);
              }
              offX = 585;
            }
            break;
        }
        break;
      case 8:
        switch (key) {
          case GameKeyboard.KEY_LEFT:
          case 52:
            if (focus == 0) {
              sIndex--;
              if (sIndex < 0) {
                sIndex = 0;
                dIndex = 0;
              } else if (dIndex > sIndex) {
                dIndex = (byte) ((sIndex / ICON_COL) * ICON_COL);
              }
            } else {
              sIndex--;
              if (sIndex < 0)
                sIndex = 0;
            }
            break;
          case GameKeyboard.KEY_RIGHT:
          case 54:
            if (focus == 0) {
              if (sIndex + 1 < player.getBag().length) {
                sIndex++;
              }
              if (sIndex >= dIndex + ICON_COL * ICON_ROW) {
                dIndex += ICON_COL;
              }
            } else {
              sIndex++;
              if (sIndex > 4)
                sIndex = 4;
            }
            break;
          case GameKeyboard.KEY_UP:
          case 50:
            if (focus == 0) {
              sIndex -= ICON_COL;
              if (sIndex < 0) {
                focus = 1;
                sIndex = 0;
              } else if (dIndex > sIndex) {
                dIndex = (byte) ((sIndex / ICON_COL) * ICON_COL);
              }
            } else if (focus == 1) {
              focus = 2;
              sIndex = cIndex;
              dIndex = 0;
              cIndex = -1;
            }
            break;
          case GameKeyboard.KEY_DOWN:
          case 56:
            if (focus == 0) {
              if (sIndex + ICON_COL < player.getBag().length) {
                sIndex += ICON_COL;
              }
              if (sIndex >= dIndex + ICON_COL * ICON_ROW) {
                dIndex += ICON_COL;
              }
            } else if (focus == 1) {
              dIndex = 0;
              sIndex = 0;
              focus = 0;
            } else {
              dIndex = 0;
              cIndex = sIndex;
              sIndex = 0;
              focus = 1;
            }
            break;
        }
        break;
      case 21:
        switch (key) {
          case GameKeyboard.KEY_LEFT:
          case 52:
            if (focus == 0) {
              sIndex--;
              if (sIndex < 0) {
                sIndex = 0;
                dIndex = 0;
              } else if (dIndex > sIndex) {
                dIndex = (byte) ((sIndex / ICON_COL) * ICON_COL);
              }
            } else {
              sIndex--;
              if (sIndex < 0)
                sIndex = 0;
            }
            break;
          case GameKeyboard.KEY_RIGHT:
          case 54:
            if (focus == 0) {
              if (sIndex + 1 < player.getBag().length)
                sIndex++;
              if (sIndex >= dIndex + ICON_COL * ICON_ROW)
                dIndex += ICON_COL;
            } else {
              sIndex++;
              if (sIndex > 4)
                sIndex = 4;
            }
            break;
          case GameKeyboard.KEY_UP:
          case 50:
            // Up from the bag's top row moves to the holes and clears any chosen hole.
            if (focus == 0) {
              sIndex -= ICON_COL;
              if (sIndex < 0) {
                focus = 1;
                sIndex = 0;
                dIndex = 0;
                cIndex = -1;
              } else if (dIndex > sIndex) {
                dIndex = (byte) ((sIndex / ICON_COL) * ICON_COL);
              }
            }
            break;
          case GameKeyboard.KEY_DOWN:
          case 56:
            if (focus == 0) {
              if (sIndex + ICON_COL < player.getBag().length) {
                sIndex += ICON_COL;
              }
              if (sIndex >= dIndex + ICON_COL * ICON_ROW) {
                dIndex += ICON_COL;
              }
            } else {
              // Down from the hole row stores the hole in cIndex and moves to bag slot 0, ready
              // for a gem to be confirmed.
              dIndex = 0;
              cIndex = sIndex;
              sIndex = 0;
              focus = 0;
            }
            break;
        }
        break;
      case 22:
        switch (key) {
          case GameKeyboard.KEY_LEFT:
          case GameKeyboard.KEY_UP:
          case 50:
          case 52:
            // In the strengthen screen the keys only change num: left or up adds one, capped at
            // maxNum with a tip, and right or down subtracts one, floored at 0.
            num++;
            if (num > maxNum) {
              num = maxNum;
              GameTip tip =
                  new GameTip(20, 120, GameMainLogic.getString(51), null, null,
                      GameText.COLOR_BLUE);
              add(tip);
            }
            break;
          case GameKeyboard.KEY_RIGHT:
          case GameKeyboard.KEY_DOWN:
          case 54:
          case 56:
            num--;
            if (num < 0)
              num = 0;
            break;
        }
        break;
      case 51:
        switch (key) {
          case GameKeyboard.KEY_LEFT:
          case 52:
            sIndex--;
            if (sIndex < 0) {
              sIndex = 0;
              dIndex = 0;
            } else if (dIndex > sIndex) {
              dIndex = (byte) ((sIndex / ICON_COL) * ICON_COL);
            }
            break;
          case GameKeyboard.KEY_RIGHT:
          case 54:
            if (sIndex + 1 < player.getBag().length) {
              sIndex++;
            }
            if (sIndex >= dIndex + ICON_COL * ICON_ROW) {
              dIndex += ICON_COL;
            }
            break;
          case GameKeyboard.KEY_UP:
          case 50:
            if (sIndex >= ICON_COL) {
              sIndex -= ICON_COL;
              if (dIndex > sIndex) {
                dIndex = (byte) ((sIndex / ICON_COL) * ICON_COL);
              }
            }
            break;
          case GameKeyboard.KEY_DOWN:
          case 56:
            if (sIndex + ICON_COL < player.getBag().length) {
              sIndex += ICON_COL;
            }
            if (sIndex >= dIndex + ICON_COL * ICON_ROW) {
              dIndex += ICON_COL;
            }
            break;
        }
        break;
    }
  }

  /**
   * Paints the current mode over the background. Animated parts advance on every call: the
   * launcher slide, icon and frame-art frames, and the scrolling texts, so the rate of calls sets
   * their speed.
   */
  @Override
  public void draw(ICanvas g) {
    if (background != null) {
      g.drawImage(background.getBitmap(), 0, 0, 0);
    }
    switch (uiType) {
      case 0:
        g.fillTransparentRect(0, 0, DeviceInfo.WIDTH, DeviceInfo.HEIGHT, 0, 80);

        // Slides in 100 px per call; a start of 600 reaches 0 after six calls.
        offX -= 100;
        if (offX < 0) offX = 0;

        for (int i = 0; i < aniActFrame.length; i++) {
          int x = ((pos[i] >> 16) & 0xffff) - (offX);
          int y = pos[i] & 0xffff;
          int act;
          // The selected icon plays the action in bits 16 to 23 and the others the action in bits
          // 24 to 31. The advanced frame is written back to the low 16 bits for the next call.
          if (dIndex + i == sIndex) {
            act = (aniActFrame[dIndex + i] >> 16) & 0xff;
          } else {
            act = (aniActFrame[dIndex + i] >> 24) & 0xff;
          }

          frame = iconAni.nextFrame(act, aniActFrame[dIndex + i] & 0xffff);
          iconAni.draw(g, x, y, act, frame, 0, false);

          aniActFrame[dIndex + i] = (aniActFrame[dIndex + i] & 0xffff0000) | frame;
        }

        break;
      case 1:
      case 50: {
        // A horizontal divider at y 180, built from 8 px pieces, separates the shop from the bag.
        int w = 596;
        int count = w >> 3;
        for (int i = 0; i < count; i++) {
          sysAni.draw(g, (i << 3) + 2, 180, line_act[0], line_frame, 0, false);
        }
        sysAni.draw(g, 590, 180, line_act[0], line_frame, 0, false);
        drawBack(g);
        // 标题
        if (uiType == 1)
          GameText.drawString(g, GameMainLogic.getString(60), 300, 4,
              0x99FF000000L, 1);
        else
          GameText.drawString(g, GameMainLogic.getString(61), 300, 4,
              0x99FF000000L, 1);

        // The focused grid is drawn last so its name box paints over the other grid.
        if (focus == 1) {
          drawBag(g, 16, 190, -1, 0);
          if (uiType == 1)
            drawShop(g, 16, GameText.TXT_H + 16, shops, 1);
          else
            drawShop(g, 16, GameText.TXT_H + 16, shops, 2);
        } else {
          if (uiType == 1)
            drawShop(g, 16, GameText.TXT_H + 16, shops, 1);
          else
            drawShop(g, 16, GameText.TXT_H + 16, shops, 2);
          drawBag(g, 16, 190, -1, 0);
        }
        break;
      }
      case 2:
        // 标题
        GameText.drawString(g, GameMainLogic.getString(52), 300, 4,
            0x99FF000000L, 1);
        if (gameText != null) {
          gameText.draw(g);
        }
        drawBack(g);
        break;
      case 3: {
        int w = 596;
        int count = w >> 3;
        for (int i = 0; i < count; i++) {
          sysAni.draw(g, (i << 3) + 2, GameText.TXT_H + 5 + playerH, line_act[0], line_frame, 0, false);
        }
        sysAni.draw(g, 590, GameText.TXT_H + 5 + playerH, line_act[0], line_frame, 0, false);
        drawBack(g);

        GameText.drawString(g, GameMainLogic.getString(53), 300, 4,
            0x99FF000000L, 1);

        // 绘制装备和装备属性
        int strW = GameText.SMALL_FONT.stringWidth(GameMainLogic.getString(20) + "9999 +999") + 8;
        int x = (DeviceInfo.WIDTH - strW - 8 >> 1) + 8;
        int y;
        // The character animation is centred in the space left of the stat column.
        player.getAni().draw(g, x, GameText.TXT_H + playerH, player.getActId(), player.getFrame(), 0, false);

        // 装备
        for (int i = 0; i < 8; i++) {
          // Equipment cells: y alternates between two rows by i % 2, and x1 picks one of two
          // columns on each side, so slots 0-1 and 2-3 sit on the left and 4-5 and 6-7 on the
          // right. Empty slots get a translucent fill.
          y = GameText.TXT_H + 23 + (ICON_SIZE + 10) * (i % 2);
          if (i < 4){
            x = ICON_SIZE;
          }else{
            x = DeviceInfo.WIDTH - strW - 37 - ICON_SIZE;
          }

          int x1;
          if (i < 4) {
            if (i < 2) {
              x1 = ICON_SIZE - 5;
            } else {
              x1 = (ICON_SIZE - 5) * 2 + 15;
            }
          } else {
            if (i < 6) {
              x1 = DeviceInfo.WIDTH - strW - 37 - ICON_SIZE * 2;
            } else {
              x1 = DeviceInfo.WIDTH - strW - 27 - ICON_SIZE;
            }
          }

          Item tmpItem = player.getEquips()[i];
          if (tmpItem != null) {
            im.draw(g, x1 + 1, y + 1, tmpItem.getIconId(), 0);
          } else {
            g.setColor(0xFFE88D);
            g.fillTransparentRect(x1, y, ICON_SIZE, ICON_SIZE, 0, 80);
          }
          g.setColor(0xB37B24);
          g.drawRect(x1, y, ICON_SIZE, ICON_SIZE);

          if (focus == 1 && sIndex == i) {
            drawSelectedIcon(g, x1, y, false);
          }
        }

        // Stat lines are clipped to the panel right of the character and scroll up 2 px per call.
        // Once the last line has passed, offY becomes 10 - playerH, -125 with playerH 135, so the
        // text re-enters from the bottom. Each drawString result is passed to the next line's
        // call, so tag state carries across lines.
        g.setClip(DeviceInfo.WIDTH - strW + 4, GameText.TXT_H + 13, strW - 12, playerH - 10);
        long color = 0x2A1508;
        for (int i = 0; i < strInfo.length; i++) {
          color = GameText.drawString(g, strInfo[i], DeviceInfo.WIDTH - strW + 4, GameText.TXT_H * (i + 1)
              + 13 - offY, color, 0);
        }
        offY += 2;
        if (offY >= GameText.TXT_H * strInfo.length) {
          offY = (short) (10 - playerH);
        }
        g.restore();

        // 绘制背包
        drawBag(g, 16, GameText.TXT_H + playerH + 17, -1, 0);
        break;
      }
      case 5: {
        int w = 596;
        int count = w >> 3;
        for (int i = 0; i < count; i++) {
          sysAni.draw(g, (i << 3) + 2, GameText.TXT_H + 5 + playerH, line_act[0], line_frame, 0, false);
        }
        sysAni.draw(g, 590, GameText.TXT_H + 5 + playerH, line_act[0], line_frame, 0, false);
        drawBack(g);
        GameText.drawString(g, GameMainLogic.getString(54), 300, 4, 0x99FF000000L, 1);
        g.setClip(10, GameText.TXT_H + 13, 580, playerH - 10);
        long color = 0L;
        for (int i = 0; i < strInfo.length; i++) {
          color = GameText.drawString(g, strInfo[i], 10, GameText.TXT_H * (i + 1) + 13 - offY, color, 0);
        }
        // 信息超出显示区域时滚动
        if (strInfo.length * GameText.TXT_H > playerH - 10) {
          offY += 2;
          if (offY >= GameText.TXT_H * strInfo.length) {
            offY = (short) (10 - playerH);
          }
        }
        g.restore();
        // The bag is filtered to item class 1; any other item shows as an empty cell.
        drawBag(g, 16, GameText.TXT_H + playerH + 17, 1, 0);
        break;
      }
      case 6: {
        int w = 592;
        int count = w >> 3;
        for (int i = 0; i < count; i++) {
          sysAni.draw(g, (i << 3) + 2, GameText.TXT_H * 2 + 12, line_act[0], line_frame, 0, false);
        }
        sysAni.draw(g, 590, GameText.TXT_H * 2 + 12, line_act[0], line_frame, 0, false);
        int h = ICON_SIZE / 3 + 39;
        // width_skill, the pixel width of label 73, serves as the column unit: icons at half of
        // it, names at four times it and levels at eight times it.
        int width_skill = GameText.SMALL_FONT.stringWidth(GameMainLogic.getString(73));
        frame = sysAni.nextFrame(14, frame);
        int y = GameText.TXT_H;
        GameText.drawString(g, GameMainLogic.getString(55), 300, 4, 0x99FF000000L, 1);
        y += 12;
        g.setColor(0x2A1508);
        g.drawString(GameMainLogic.getString(74) + player.getSkillPoints(), width_skill >> 1, y, 0);
        Vector skills = player.getSkills();
        if (skills != null) {
          y += GameText.TXT_H + 8;
          // Visible rows are recomputed on each call from the space left below the header, each
          // row being ICON_SIZE / 3 + 39 = 55 px high.
          ICON_ROW = (byte) ((DeviceInfo.HEIGHT - y - GameText.TXT_H * 4 - 5) / h);
          if (sIndex - dIndex >= 0 && sIndex - dIndex < ICON_ROW) {
            g.setColor(GameText.COLOR_YELLOW1);
            g.fillRoundRect((width_skill >> 1) - 8, (sIndex - dIndex) * h + y + 9, DeviceInfo.WIDTH - ICON_SIZE,
                h + 1, 8, 8);
          }
          int rows = skills.size();
          // 技能列表
          for (int i = dIndex; i < rows && i - dIndex < ICON_ROW; i++) {
            Skill skill = (Skill) skills.elementAt(i);
            g.setColor(0x2A1508);
            im.draw(g, width_skill >> 1, (i - dIndex) * h + y + ((h - GameText.TXT_H) >> 1),
                skill.getIconId(), 0);
            g.drawString(skill.getName(), width_skill * 4,
                (i - dIndex) * h + y + ((h - GameText.TXT_H) >> 1) + 4, 0);
            g.drawString(String.valueOf(skill.getLevel()), width_skill * 8,
                (i - dIndex) * h + y + ((h - GameText.TXT_H) >> 1) + 4, 0);
          }
          // Pages are rows divided by visible rows, rounded up. The scroll bar shows only for more
          // than one page, with rows - ICON_ROW as the last scroll position.
          int pages = rows / ICON_ROW;
          if (rows % ICON_ROW != 0) {
            pages++;
          }
          int marks = rows - ICON_ROW;
          if (pages > 1) {
            drawScollbar(g, DeviceInfo.WIDTH - ICON_SIZE / 2 - 4, y + ((h - GameText.TXT_H) >> 1), 16,
                ICON_ROW * h - (h >> 1), pages, marks, dIndex);
          }
          if (sIndex - dIndex >= 0 && sIndex - dIndex < ICON_ROW) {
            sysAni.draw(g, DeviceInfo.WIDTH - ICON_SIZE * 2, (sIndex - dIndex) * h + y + (h >> 1) + 7, 13, frame,
                0, false);
          }
          g.setColor(GameText.COLOR_YELLOW1);
          String strDesc = ((Skill) skills.elementAt(sIndex)).getDesc();
          int width = GameText.SMALL_FONT.stringWidth(strDesc);
          GameText.drawString(g, GameMainLogic.getString(163), width_skill >> 1,
              ICON_ROW * h + y + ((h - GameText.TXT_H) >> 1), 0x2A1508F29400L, 0);
          g.setColor(0x2A1508);
          // 描述过长时滚动显示
          if (width > 570) {
            g.setClip(15, GameText.TXT_H + y + ICON_ROW * h + ((h - GameText.TXT_H) >> 1), 570,
                GameText.TXT_H);
            g.drawString(strDesc, offX,
                GameText.TXT_H + y + ICON_ROW * h + ((h - GameText.TXT_H) >> 1), 0);
            offX -= 2;
            if (15 - offX >= width) {
              offX = 585;
            }
          } else {
            g.drawString(strDesc, 15, GameText.TXT_H + y + ICON_ROW * h + ((h - GameText.TXT_H) >> 1), 0);
          }
        }
        g.restore();
        drawBack(g);
        break;
      }
      case 8: {
        int y = GameText.TXT_H;
        GameText.drawString(g, GameMainLogic.getString(56), 300, 4, 0x99FF000000L, 1);
        int x = 15;
        y += GameText.TXT_H + 10;
        // 快捷栏
        for (int i = 0; i < 5; i++) {
          // The five shortcut cells show array entries 7, 9, 10, 0 and 11, the same order the
          // assignment code writes.
          short shortcut = 0;
          int icon = -1;
          switch (i) {
            case 0:
              shortcut = player.getShortcut()[7];
              break;
            case 1:
              shortcut = player.getShortcut()[9];
              break;
            case 2:
              shortcut = player.getShortcut()[10];
              break;
            case 3:
              shortcut = player.getShortcut()[0];
              break;
            case 4:
              shortcut = player.getShortcut()[11];
              break;
          }
          // A shortcut packs its type into bits 12 to 15 and a bag or skill index into the low 12
          // bits; 0x2005 gives type 2 and value 5. A type matching neither case draws an empty
          // cell.
          int sctype = (0xf000 & shortcut) >> 12;
          int value = shortcut & 0xfff;
          switch (sctype) {
            case Player.SHORTCUT_ITEM:
              item = player.getBag()[value];
              if (item != null && item.getItemclass() == 0) {
                icon = item.getIconId();
              }
              break;
            case Player.SHORTCUT_SKILL: {
              Skill skill = player.getSkill(value);
              if (skill != null) {
                icon = skill.getIconId();
              }
              break;
            }
          }
          if (icon != -1) {
            im.draw(g, ICON_SIZE * i + x + 1, y + 1, icon, 0);
          } else {
            g.setColor(0x2A1508);
            g.fillTransparentRect(x + ICON_SIZE * i, y, ICON_SIZE, ICON_SIZE, 0, 80);
          }
          g.setColor(0x82ECFF);
          g.drawRect(ICON_SIZE * i + x, y, ICON_SIZE, ICON_SIZE);
        }
        g.setColor(0xff0000);
        g.drawString(GameMainLogic.getString(35), x, y - GameText.TXT_H, 0);
        // The shortcut cursor is solid while the bar has focus; otherwise the slot held in cIndex
        // flashes.
        if (focus != 2) {
          if (cIndex != -1) {
            drawSelectedIcon(g, cIndex * ICON_SIZE + x, y, true);
          }
        } else {
          drawSelectedIcon(g, sIndex * ICON_SIZE + x, y, false);
        }
        y += ICON_SIZE + 4;
        int w = 596;
        int count = w >> 3;
        for (int i = 0; i < count; i++) {
          sysAni.draw(g, (i << 3) + 2, y, line_act[0], line_frame, 0, false);
        }
        sysAni.draw(g, 590, y, line_act[0], line_frame, 0, false);
        y += 4;
        g.setColor(0x2A1508);
        g.drawString(GameMainLogic.getString(73), x, y, 0);
        y += GameText.TXT_H;
        // 主动技能
        for (int i = 0; i < 5; i++) {
          Skill skill;
          // Only the first five active skills are shown; unused positions get a translucent cell.
          if (activeSkills != null && i < activeSkills.size() && (skill = (Skill) activeSkills.elementAt(i)) != null) {
            im.draw(g, ICON_SIZE * i + x + 1, y + 1, skill.getIconId(), 0);
          } else {
            g.setColor(0x2A1508);
            g.fillTransparentRect(x + ICON_SIZE * i, y, ICON_SIZE, ICON_SIZE, 0, 80);
          }
          g.setColor(0x82ECFF);
          g.drawRect(ICON_SIZE * i + x, y, ICON_SIZE, ICON_SIZE);
        }
        if (focus == 1) {
          drawSelectedIcon(g, sIndex * ICON_SIZE + x, y, false);
        }
        y += ICON_SIZE + 4;
        g.setColor(0x2A1508);
        g.drawString(GameMainLogic.getString(72), x, y, 0);
        y += GameText.TXT_H;
        drawBag(g, x, y, 0, 0);
        drawBack(g);
        break;
      }
      case 21: {
        int w = 596;
        int count = w >> 3;
        for (int i = 0; i < count; i++) {
          sysAni.draw(g, (i << 3) + 2, GameText.TXT_H * 3 + 13 + ICON_SIZE * 2 + 8, line_act[0],
              line_frame, 0, false);
        }

        drawBack(g);
        GameText.drawString(g, GameMainLogic.getString(57), 300, 4,
            0x99FF000000L, 1);

        // The equipment under inlay is drawn with its name in its level colour, then five hole
        // cells; holes beyond its inlay array look the same as empty ones.
        if (item != null) {
          // 绘制装备名
          g.setColor(COLOR[item.getLevel()]);
          g.drawString(item.getName(), 19, GameText.TXT_H + 13, 0);
          im.draw(g, 19, GameText.TXT_H * 2 + 14, item.getIconId(), 0);

          // 储魂器孔图标
          g.setColor(0xff0000);
          g.drawString(GameMainLogic.getString(75), 18, GameText.TXT_H * 2
              + 13 + ICON_SIZE, 0);

          int x = 18;
          int y = GameText.TXT_H * 3 + 13 + ICON_SIZE;
          for (int i = 0; i < 5; i++) {
            if (i < item.getInlay().length && item.getInlay()[i] != null) {
              im.draw(g, ICON_SIZE * i + x + 1, y + 1, item.getInlay()[i].getIconId(), 0);
            } else {
              g.setColor(0x2A1508);
              g.fillRect(ICON_SIZE * i + x, y, ICON_SIZE, ICON_SIZE);
            }
            g.setColor(0x82ECFF);
            g.drawRect(ICON_SIZE * i + x, y, ICON_SIZE, ICON_SIZE);
          }

          if (focus == 0) {
            // 如果是已经镶嵌的宝石
            if (cIndex != -1) {
              drawSelectedIcon(g, cIndex * ICON_SIZE + x, y, true);
            }
          } else {
            drawSelectedIcon(g, sIndex * ICON_SIZE + x, y, false);
          }
        }
        drawBag(g, 16, GameText.TXT_H * 3 + ICON_SIZE * 2 + 13 + ICON_SIZE / 3 + 8, 3, 0);
        break;
      }
      case 22:
        drawBack(g);
        GameText.drawString(g, GameMainLogic.getString(58), 300, 4,
            0x99FF000000L, 1);
        if (item != null) {
          im.draw(g, 10, GameText.TXT_H + 14, item.getIconId(), 0);
          g.setColor(COLOR[item.getLevel()]);
          g.drawString(item.getName(), ICON_SIZE + 11, GameText.TXT_H + 13, 0);
          g.setColor(0x2A1508);
          g.drawString(GameMainLogic.getString(77)
              + (item.getStrengthLevel() + 1), 10, ICON_SIZE + GameText.TXT_H + 13, 0);
          g.drawString(GameMainLogic.getString(78), 10, ICON_SIZE
              + GameText.TXT_H * 2 + 13, 0);
          g.setColor(0xff0000);
          g.drawString(String.valueOf(num), 15, ICON_SIZE + GameText.TXT_H * 3 + 13, 0);

          // The shown success chance is 50, minus 5 per strength level, plus 1 per item spent,
          // capped at 100; level 2 with num 3 shows 43%. The cost line is level * 100, the amount
          // keyEventHandler charges.
          int prob = 50 - item.getStrengthLevel() * 5 + num;
          if (prob > 100)
            prob = 100;
          g.setColor(0x2A1508);
          g.drawString(GameMainLogic.getString(80) + prob + "%", 10, ICON_SIZE
              + GameText.TXT_H * 4 + 13, 0);
          g.drawString(GameMainLogic.getString(81)
              + item.getStrengthLevel()
              * 100, 10, ICON_SIZE + GameText.TXT_H * 5 + 13, 0);
          g.drawString(GameMainLogic.getString(83) + player.getMoney(), 10,
              ICON_SIZE + GameText.TXT_H * 6 + 13, 0);
        }
        break;
      case 23:
        drawBack(g);
        // 标题
        GameText.drawString(g, GameMainLogic.getString(59), 300, 4,
            0x99FF000000L, 1);
        if (item != null) {
          im.draw(g, 10, GameText.TXT_H + 14, item.getIconId(), 0);
          g.setColor(COLOR[item.getLevel()]);
          g.drawString(item.getName(), ICON_SIZE + 11, GameText.TXT_H + 13, 0);
          // super.draw is called only in this mode, after the item header.
          super.draw(g);
        }
        break;
      case 51:
        drawBack(g);
        // 标题
        GameText.drawString(g, GameMainLogic.getString(62), 300, 4,
            0x99FF000000L, 1);
        drawBag(g, 16, GameText.TXT_H + 16, -1, 3);
        break;
    }
    // The overlay and the header labels are drawn after every mode. The top-right label sits over
    // the back hit area, and the top-left recharge label is drawn only in uiType 1.
    if (drawTouch && gameTouch != null) {
      gameTouch.draw(g);
    }
    GameText.drawString(g, "返回", 550, 3, 0xFFFFFFL, 1);
    if (uiType ==1){
       GameText.drawString(g, "充值金币", 50, 3, 16777215L, 1);
    }
  }

  private void drawOKCancel(ICanvas g, String ok, String cancel) {
    if (ok != null) {
      GameText.drawString(g, ok, 8, 360 - GameText.TXT_H + 2, 661408186368L, 0);
    }
    if (cancel != null) {
      GameText.drawString(g, cancel, 600 - GameText.TXT_W * 2 - 8, 360 - GameText.TXT_H + 2,
          661408186368L, 0);
    }
  }

  /**
   * Draws the visible part of a shop grid from dShopIndex. When the shop has focus it then draws
   * the selection and its name box, and a scroll bar when the stock spans more than one page. type
   * goes to drawItemName to choose the price line.
   */
  private void drawShop(ICanvas g, int x, int y, Item[] items, int type) {
    if (items == null || items.length == 0)
      return;
    int tempX;
    int tempY;
    Item tmpItem;
    for (int i = 0; i < ICON_ROW * ICON_COL && dShopIndex + i < items.length; i++) {
      tempX = x + (i % ICON_COL) * ICON_SIZE;
      tempY = y + (i / ICON_COL) * ICON_SIZE;

      // 物品
      tmpItem = items[dShopIndex + i];
      if (tmpItem != null) {
        im.draw(g, tempX + 1, tempY + 1, tmpItem.getIconId(), 0);
      } else {
        g.setColor(0x2A1508);
        g.fillRect(tempX, tempY, ICON_SIZE, ICON_SIZE);
      }
      g.setColor(0x82ECFF);
      g.drawRect(tempX, tempY, ICON_SIZE, ICON_SIZE);
    }
    // Selection position relative to the first visible entry; the range check skips the box when
    // the selection is scrolled off screen.
    tempX = x + ((sIndex - dShopIndex) % ICON_COL) * ICON_SIZE;
    tempY = y + ((sIndex - dShopIndex) / ICON_COL) * ICON_SIZE;
    if (sIndex - dShopIndex >= 0 && sIndex - dShopIndex < ICON_ROW * ICON_COL && focus == 1) {
      drawSelectedIcon(g, tempX, tempY, false);
      // 绘制名字
      tmpItem = items[sIndex];
      if (tmpItem != null) {
        drawItemName(tmpItem, g, tempX, tempY, type);
      }
    }

    // With 30 items, 11 columns and 2 rows, pages = 30 / 22 rounded up = 2, and marks = 30 / 11 -
    // 2 + 1 = 1, the number of row scrolls possible; dShopIndex / ICON_COL is the current one.
    int pages = items.length / (ICON_COL * ICON_ROW);
    if (items.length % (ICON_COL * ICON_ROW) != 0) {
      pages++;
    }

    int marks = items.length / ICON_COL - ICON_ROW;
    if (items.length % ICON_COL != 0) {
      marks += 1;
    }

    if (pages > 1) drawScollbar(g, DeviceInfo.WIDTH - ICON_SIZE / 2 - 4, y, 16, ICON_ROW * ICON_SIZE, pages, marks,
        dShopIndex / ICON_COL);
  }

  /**
   * Draws the bag grid from dIndex, showing an item only when itemclass is -1 or matches, with a
   * count on stackable items. Then it draws the cursor and name box when the bag has focus, the
   * flashing marker of a picked slot in uiType 3, and a scroll bar.
   */
  private void drawBag(ICanvas g, int x, int y, int itemclass, int type) {
    int tempX;
    int tempY;
    Item tmpItem;
    for (int i = 0; i < ICON_COL * ICON_ROW && dIndex + i < player.getBag().length; i++) {
      tempX = x + (i % ICON_COL) * ICON_SIZE;
      tempY = y + (i / ICON_COL) * ICON_SIZE;

      // 物品
      tmpItem = player.getBag()[dIndex + i];
      if (tmpItem != null
          && (itemclass == -1 || (itemclass != -1 && tmpItem.getItemclass() == itemclass))) {
        im.draw(g, tempX + 1, tempY + 1, tmpItem.getIconId(), 0);
        if (tmpItem.getStack() > 1) {
          // Counts are drawn with I_System.xmod images indexed by digit: the tens digit only when
          // non-zero, then the units, so 7 draws one image and 12 draws 1 and 2. The module is
          // loaded for each stacked item drawn.
          ImageModule imSys = ImageModule.load("I_System.xmod");

          int number = tmpItem.getCount() / 10;

          if (number != 0) {
            imSys.draw(g, tempX + 6, tempY + 11, number, 0);
          }

          number = tmpItem.getCount() % 10;
          imSys.draw(g, tempX + 11, tempY + 11, number, 0);
        }
      } else {
        g.fillTransparentRect(tempX, tempY, ICON_SIZE, ICON_SIZE, 0, 80);
      }
      g.setColor(0x3D84C4);
      g.drawRect(tempX, tempY, ICON_SIZE, ICON_SIZE);
    }
    tempX = x + ((sIndex - dIndex) % ICON_COL) * ICON_SIZE;
    tempY = y + ((sIndex - dIndex) / ICON_COL) * ICON_SIZE;
    if (sIndex - dIndex >= 0 && sIndex - dIndex < ICON_ROW * ICON_COL && focus == 0) {
      drawSelectedIcon(g, tempX, tempY, false);

      // 绘制名字
      tmpItem = player.getBag()[sIndex];
      if (tmpItem != null
          && (itemclass == -1 || (itemclass != -1 && tmpItem.getItemclass() == itemclass))) {
        drawItemName(tmpItem, g, tempX, tempY, type);
      }
    }

    // 绘制左键选中物品底图
    if (uiType == 3 && cIndex != -1) {
      if (cIndex >= dIndex && cIndex - dIndex < ICON_COL * ICON_ROW)
        drawSelectedIcon(g, ((cIndex - dIndex) % ICON_COL) * ICON_SIZE + x,
            ((cIndex - dIndex) / ICON_COL) * ICON_SIZE + y, true);
    }

    int pages = player.getBag().length / (ICON_COL * ICON_ROW);
    if (player.getBag().length % (ICON_COL * ICON_ROW) != 0) {
      pages++;
    }

    int marks = player.getBag().length / ICON_COL - ICON_ROW;
    if (player.getBag().length % ICON_COL != 0) {
      marks += 1;
    }

    if (pages > 1) drawScollbar(g, DeviceInfo.WIDTH - ICON_SIZE / 2 - 4, y, 16, ICON_ROW * ICON_SIZE, pages, marks,
        dIndex / ICON_COL);
  }

  /**
   * Draws the frame art: top and bottom edges in 8 px pieces, left and right edges down the
   * height, then the four corners. It also advances cornor_frame and line_frame, which the modes'
   * own divider lines reuse, so dividers drawn before this call use the previous frame.
   */
  private void drawBack(ICanvas g) {
    cornor_frame = sysAni.nextFrame(cornor_act[0], cornor_frame);
    line_frame = sysAni.nextFrame(line_act[0], line_frame);
    int w = 580;
    int count = w >> 3;
    for (int i = 0; i < count; i++) {
      sysAni.draw(g, (i << 3) + 10, GameText.TXT_H + 5, line_act[0], line_frame, 0, false);
      sysAni.draw(g, (i << 3) + 10, 352, line_act[1], line_frame, 0, false);
    }

    // The side height leaves out the title band and margins. A final piece is drawn at the bottom
    // so the edge reaches the corner when the height is not a multiple of 8.
    int h = DeviceInfo.HEIGHT - (GameText.TXT_H + 5) - 16 - 8;
    count = h >> 3;

    for (int i = 0; i < count; i++) {
      sysAni.draw(g, 2, (i << 3) + (GameText.TXT_H + 13), line_act[2], line_frame, 0, false);
      sysAni.draw(g, 598, (i << 3) + (GameText.TXT_H + 13), line_act[3], line_frame, 0, false);
    }
    sysAni.draw(g, 2, DeviceInfo.HEIGHT - GameText.TXT_H - 21, line_act[2], line_frame, 0, false);
    sysAni.draw(g, 598, DeviceInfo.HEIGHT - GameText.TXT_H - 21, line_act[3], line_frame, 0, false);

    sysAni.draw(g, 2, GameText.TXT_H + 5, cornor_act[0], cornor_frame, 0, false);
    sysAni.draw(g, 598, GameText.TXT_H + 5, cornor_act[1], cornor_frame, 0, false);
    sysAni.draw(g, 2, 352, cornor_act[2], cornor_frame, 0, false);
    sysAni.draw(g, 598, 352, cornor_act[3], cornor_frame, 0, false);
  }

  // ////////////////
  // 滚动条
  // ////////////////
  private void drawScollbar(ICanvas g, int x, int y, int width, int height, int pages, int mark,
      int startIndex) {
    // The thumb is height / pages tall, and its top moves in equal steps of (height - thumb) /
    // mark per scroll position, pinned to the bottom at the last one. For height 98, 3 pages and 4
    // marks, the thumb is 32 and position 2 puts it 2 * 16 = 32 px down.
    int mark_e_h = height / pages;
    int startY;
    if (startIndex == mark)
      startY = y + height - mark_e_h;
    else
      startY = y + ((height - mark_e_h) / mark) * startIndex;
    g.setColor(0x0FFFF333);
    g.fillRect(x, startY, width, mark_e_h);
    g.drawRect(x, y, width, height);
    g.drawRect(x + 1, y + 1, width - 2, height - 2);
  }

  // ////////////////
  // 获取物品的属性信息
  // ////////////////
  private void getShowInfo(Item item) {
    // Builds strInfo for the info panel. In uiType 3 each stat line shows the player's value and,
    // for a class 1 item, the change against the item worn in the same equipment position, with
    // one tag for gains and another for losses and nothing for zero. uiType 5 joins four fixed
    // strings.
    if (uiType == 3) {
      Item tmp = null;
      if (item != null && item.getItemclass() == 1) {
        // The comparison base is the item worn at the candidate's equipment position; when that
        // position is empty, the full effect of the candidate is shown.
        tmp = player.getEquips()[item.getEquipPos()];
      }

      int value;
      StringBuffer sbInfo = new StringBuffer();
      sbInfo.append(GameMainLogic.getString(16));
      sbInfo.append(" ");
      sbInfo.append(player.getHp());
      if (item != null && item.getItemclass() == 1) {
        value = item.getEffect(Constant.PROP_HP);
        if (tmp != null) {
          value -= tmp.getEffect(Constant.PROP_HP);
        }

        if (value > 0) {
          sbInfo.append("\\c000000008000");
          sbInfo.append("+");
          sbInfo.append(value);
        } else if (value < 0) {
          sbInfo.append("\\c000000FF0000");
          sbInfo.append((value));
        }
      }

      sbInfo.append("\n\\c0000002a1508");
      sbInfo.append(GameMainLogic.getString(17));
      sbInfo.append(" ");
      sbInfo.append(player.getMp());
      if (item != null && item.getItemclass() == 1) {
        value = item.getEffect(Constant.PROP_MP);
        if (tmp != null) {
          value -= tmp.getEffect(Constant.PROP_MP);
        }

        if (value > 0) {
          sbInfo.append("\\c000000008000");
          sbInfo.append("+");
          sbInfo.append(value);
        } else if (value < 0) {
          sbInfo.append("\\c000000FF0000");
          sbInfo.append((value));
        }
      }

      sbInfo.append("\n\\c0000002a1508");
      sbInfo.append(GameMainLogic.getString(18));
      sbInfo.append(" ");
      sbInfo.append(player.getMaxHp());
      if (item != null && item.getItemclass() == 1) {
        value = item.getEffect(Constant.PROP_MAX_HP);
        if (tmp != null) {
          value -= tmp.getEffect(Constant.PROP_MAX_HP);
        }
        if (value > 0) {
          sbInfo.append("\\c000000008000");
          sbInfo.append("+");
          sbInfo.append(value);
        } else if (value < 0) {
          sbInfo.append("\\c000000FF0000");
          sbInfo.append((value));
        }
      }

      sbInfo.append("\n\\c0000002a1508");
      sbInfo.append(GameMainLogic.getString(19));
      sbInfo.append(" ");
      sbInfo.append(player.getMaxMp());
      if (item != null && item.getItemclass() == 1) {
        value = item.getEffect(Constant.PROP_MAX_MP);
        if (tmp != null) {
          value -= tmp.getEffect(Constant.PROP_MAX_MP);
        }
        if (value > 0) {
          sbInfo.append("\\c000000008000");
          sbInfo.append("+");
          sbInfo.append(value);
        } else if (value < 0) {
          sbInfo.append("\\c000000FF0000");
          sbInfo.append((value));
        }
      }

      sbInfo.append("\n\\c0000002a1508");
      sbInfo.append(GameMainLogic.getString(20));
      sbInfo.append(" ");
      sbInfo.append(player.getPhyDmg());
      if (item != null && item.getItemclass() == 1) {
        value = item.getEffect(Constant.PROP_PHY_DMG);
        if (tmp != null) {
          value -= tmp.getEffect(Constant.PROP_PHY_DMG);
        }
        // For example, an item with 12 physical damage replacing one with 20 shows -8 with the
        // loss tag, and replacing nothing shows +12.
        if (value > 0) {
          sbInfo.append("\\c000000008000");
          sbInfo.append("+");
          sbInfo.append(value);
        } else if (value < 0) {
          sbInfo.append("\\c000000FF0000");
          sbInfo.append((value));
        }
      }

      sbInfo.append("\n\\c0000002a1508");
      sbInfo.append(GameMainLogic.getString(21));
      sbInfo.append(" ");
      sbInfo.append(player.getPhyDef());
      if (item != null && item.getItemclass() == 1) {
        value = item.getEffect(Constant.PROP_PHY_DEF);
        if (tmp != null) {
          value -= tmp.getEffect(Constant.PROP_PHY_DEF);
        }
        if (value > 0) {
          sbInfo.append("\\c000000008000");
          sbInfo.append("+");
          sbInfo.append(value);
        } else if (value < 0) {
          sbInfo.append("\\c000000FF0000");
          sbInfo.append((value));
        }
      }

      sbInfo.append("\n\\c0000002a1508");
      sbInfo.append(GameMainLogic.getString(22));
      sbInfo.append(" ");
      sbInfo.append(player.getPhyCrit());
      if (item != null && item.getItemclass() == 1) {
        value = item.getEffect(Constant.PROP_PHY_CRIT);
        if (tmp != null) {
          value -= tmp.getEffect(Constant.PROP_PHY_CRIT);
        }
        if (value > 0) {
          sbInfo.append("\\c000000008000");
          sbInfo.append("+");
          sbInfo.append(value);
        } else if (value < 0) {
          sbInfo.append("\\c000000FF0000");
          sbInfo.append((value));
        }
      }

      sbInfo.append("\n\\c0000002a1508");
      sbInfo.append(GameMainLogic.getString(23));
      sbInfo.append(" ");
      sbInfo.append(player.getPhyTenacity());
      if (item != null && item.getItemclass() == 1) {
        value = item.getEffect(Constant.PROP_PHY_TENACITY);
        if (tmp != null) {
          value -= tmp.getEffect(Constant.PROP_PHY_TENACITY);
        }
        if (value > 0) {
          sbInfo.append("\\c000000008000");
          sbInfo.append("+");
          sbInfo.append(value);
        } else if (value < 0) {
          sbInfo.append("\\c000000FF0000");
          sbInfo.append((value));
        }
      }

      sbInfo.append("\n\\c0000002a1508");
      sbInfo.append(GameMainLogic.getString(24));
      sbInfo.append(" ");
      sbInfo.append(player.getMagicDmg());
      if (item != null && item.getItemclass() == 1) {
        value = item.getEffect(Constant.PROP_MAGIC_DMG);
        if (tmp != null) {
          value -= tmp.getEffect(Constant.PROP_MAGIC_DMG);
        }
        if (value > 0) {
          sbInfo.append("\\c000000008000");
          sbInfo.append("+");
          sbInfo.append(value);
        } else if (value < 0) {
          sbInfo.append("\\c000000FF0000");
          sbInfo.append((value));
        }
      }

      sbInfo.append("\n\\c0000002a1508");
      sbInfo.append(GameMainLogic.getString(25));
      sbInfo.append(" ");
      sbInfo.append(player.getMagicDef());
      if (item != null && item.getItemclass() == 1) {
        value = item.getEffect(Constant.PROP_MAGIC_DEF);
        if (tmp != null) {
          value -= tmp.getEffect(Constant.PROP_MAGIC_DEF);
        }
        if (value > 0) {
          sbInfo.append("\\c000000008000");
          sbInfo.append("+");
          sbInfo.append(value);
        } else if (value < 0) {
          sbInfo.append("\\c000000FF0000");
          sbInfo.append((value));
        }
      }

      sbInfo.append("\n\\c0000002a1508");
      sbInfo.append(GameMainLogic.getString(26));
      sbInfo.append(" ");
      sbInfo.append(player.getMagicCrit());
      if (item != null && item.getItemclass() == 1) {
        value = item.getEffect(Constant.PROP_MAGIC_CRIT);
        if (tmp != null) {
          value -= tmp.getEffect(Constant.PROP_MAGIC_CRIT);
        }
        if (value > 0) {
          sbInfo.append("\\c000000008000");
          sbInfo.append("+");
          sbInfo.append(value);
        } else if (value < 0) {
          sbInfo.append("\\c000000FF0000");
          sbInfo.append((value));
        }
      }

      sbInfo.append("\n\\c0000002a1508");
      sbInfo.append(GameMainLogic.getString(27));
      sbInfo.append(" ");
      sbInfo.append(player.getMagicTenacity());
      if (item != null && item.getItemclass() == 1) {
        value = item.getEffect(Constant.PROP_MAGIC_TENACITY);
        if (tmp != null) {
          value -= tmp.getEffect(Constant.PROP_MAGIC_TENACITY);
        }
        if (value > 0) {
          sbInfo.append("\\c000000008000");
          sbInfo.append("+");
          sbInfo.append(value);
        } else if (value < 0) {
          sbInfo.append("\\c000000FF0000");
          sbInfo.append((value));
        }
      }

      sbInfo.append("\n\\c0000002a1508");
      sbInfo.append(GameMainLogic.getString(28));
      sbInfo.append(" ");
      sbInfo.append(player.getPropCrit());
      if (item != null && item.getItemclass() == 1) {
        value = item.getEffect(Constant.PROP_CRIT);
        if (tmp != null) {
          value -= tmp.getEffect(Constant.PROP_CRIT);
        }
        if (value > 0) {
          sbInfo.append("\\c000000008000");
          sbInfo.append("+");
          sbInfo.append(value);
        } else if (value < 0) {
          sbInfo.append("\\c000000FF0000");
          sbInfo.append((value));
        }
      }

      sbInfo.append("\n\\c0000002a1508");
      sbInfo.append(GameMainLogic.getString(29));
      sbInfo.append(" ");
      sbInfo.append(player.getPropFatal());
      if (item != null && item.getItemclass() == 1) {
        value = item.getEffect(Constant.PROP_FATAL);
        if (tmp != null) {
          value -= tmp.getEffect(Constant.PROP_FATAL);
        }
        if (value > 0) {
          sbInfo.append("\\c000000008000");
          sbInfo.append("+");
          sbInfo.append(value);
        } else if (value < 0) {
          sbInfo.append("\\c000000FF0000");
          sbInfo.append((value));
        }
      }
      // Lines are wrapped to the width of a stat label plus a sample number string.
      int strW = GameText.SMALL_FONT.stringWidth(GameMainLogic.getString(20) + "9999 +9999");
      strInfo = GameText.getStrings(sbInfo.toString(), strW);

    } else if (uiType == 5) {
      StringBuffer sbInfo = new StringBuffer();
      sbInfo.append(GameMainLogic.getString(85));
      sbInfo.append(GameMainLogic.getString(86));
      sbInfo.append(GameMainLogic.getString(87));
      sbInfo.append(GameMainLogic.getString(88));
      strInfo = GameText.getStrings(sbInfo.toString(), 580);
    }
  }

  /**
   * Receives results from child windows. For evt 1, an answer from the current menu carries an
   * operation code that acts on item and the cursor fields. An answer from the current tip carries
   * a handler id in the high 16 bits and the chosen button in the low 16 bits. In uiType 3 the
   * stat panel is rebuilt afterwards unless a branch returned early.
   */
  @Override
  public void event(int evt, Object win, Object value) {
    super.event(evt, win, value);
    if (evt == 1) {
      if (win == menu) {
        // Touch handling resumes once the menu has answered.
        drawTouch = true;
        int operate = ((Integer) value).intValue();
        switch (operate) {
          case 1:
            if (item != null) {
              // Equip: when item.use() succeeds, the item worn in the same position is offloaded
              // with sIndex as its target slot, the new one takes its place and the player's
              // properties are recomputed.
              Item equip = player.getEquips()[item.getEquipPos()];
              if (item.use()) {
                if (equip != null) {
                  equip.offload(sIndex);
                }
                player.getEquips()[item.getEquipPos()] = item;
                player.refreshProp();
              }
            }
            break;
          case 2: {
            if (item == null)
              return;
            // Unequipping needs a free bag slot; the first null slot is used, and a full bag shows
            // a tip instead.
            int empty = -1;
            for (int i = 0; i < player.getBag().length; i++) {
              if (player.getBag()[i] == null) {
                empty = i;
                break;
              }
            }
            if (empty == -1) {
              GameTip tip =
                  new GameTip(20, 120, GameMainLogic.getString(89), null, null, GameText.COLOR_BLUE);
              add(tip);
              break;
            }
            item.offload(empty);
            break;
          }
          case 3:
            if (item != null) {
              GameTip tip;
              // Using an item reports success or failure through a tip.
              if (item.use()) {
                tip =
                    new GameTip(20, 120, GameMainLogic.getString(6), null,
                        null, GameText.COLOR_BLUE);
              } else {
                tip =
                    new GameTip(20, 120, GameMainLogic.getString(7), null,
                        null, GameText.COLOR_BLUE);
              }
              add(tip);
            }
            break;
          case 4: {
            // Operations 4 and 5 open the inlay and strengthen screens for the current item; item,
            // num and maxNum are private fields of this same class, so they are set on the child
            // directly.
            GameSystem gs = new GameSystem(21);
            gs.item = item;
            gs.init();
            add(gs);
            break;
          }
          case 5: {
            GameSystem gs = new GameSystem(22);
            gs.item = item;
            gs.num = 0;
            gs.maxNum = player.getItemNum(87);
            gs.init();
            add(gs);
            break;
          }
          case 6:
            // Upgrading stops at level 5. Otherwise a confirm tip names the item in its level
            // colour and quotes (level + 1) * 20, and a yes answer reaches handler 6 below.
            if (item.getLevel() == 5) {
              GameTip tip =
                  new GameTip(20, 120, GameMainLogic.getString(42),
                      null, null, GameText.COLOR_BLUE);
              add(tip);
            } else {
              StringBuffer sb = new StringBuffer();
              sb.append(GameMainLogic.getString(90));
              sb.append("\\c000000");
              // getColorStr turns the COLOR entry into six hex digits for the tag.
              sb.append(getColorStr(COLOR[item.getLevel()]));
              sb.append(" ");
              sb.append(item.getName());
              sb.append(GameMainLogic.getString(91));
              sb.append((item.getLevel() + 1) * 20);
              sb.append(GameMainLogic.getString(92));
              gt =
                  new GameTip(20, 120, sb.toString(),
                      GameMainLogic.getString(2),
                      GameMainLogic.getString(3), GameText.COLOR_BLUE);
              gt.setHandler(operate);
              add(gt);
            }
            break;
          case 7:
            if (item != null) {
              // Applies item.transmute and confirms with a tip.
              item.transmute();
              GameTip tip =
                  new GameTip(20, 120, GameMainLogic.getString(93),
                      null, null, GameText.COLOR_BLUE);
              add(tip);
            }
            break;
          case 8:
            // Marks the selected bag slot as the item to move; the next confirm or tap on an empty
            // slot places it there.
            cIndex = sIndex;
            break;
          case 9: {
            // 整理背包：同种物品相邻，再按物品类别归类
            int len = player.getBag().length;
            Vector items = new Vector(len);
            boolean added;
            for (int i = 0; i < len; i++) {
              if (player.getBag()[i] != null) {
                added = false;
                if (!items.isEmpty()) {
                  for (int j = items.size() - 1; j >= 0; j--) {
                    if (((Item) items.elementAt(j)).getItemId() == player.getBag()[i]
                        .getItemId()) {
                      items.insertElementAt(player.getBag()[i], j + 1);
                      added = true;
                      break;
                    }
                  }
                  if (!added) {
                    items.addElement(player.getBag()[i]);
                  }
                } else {
                  items.addElement(player.getBag()[i]);
                }
                player.getBag()[i] = null;
              }
            }
            Vector s = new Vector(items.size());
            for (int i = 0; i < items.size(); i++) {
              added = false;
              Item tmp = (Item) items.elementAt(i);
              if (!s.isEmpty()) {
                for (int j = s.size() - 1; j >= 0; j--) {
                  if (((Item) s.elementAt(j)).getItemclass() == tmp.getItemclass()) {
                    s.insertElementAt(tmp, j + 1);
                    added = true;
                    break;
                  }
                }
                if (!added) {
                  s.addElement(tmp);
                }
              } else {
                s.addElement(tmp);
              }
            }
            // The sorted items are copied to the front of the bag array; the slots after them were
            // nulled in the first pass, so they stay empty.
            s.copyInto(player.getBag());
            break;
          }
          case 10:
            inputNumber();
            break;
          case 11:
          case 23: {
            if (item == null)
              return;
            // Opens an info window for item, with a GameText of getItemInfo placed below the icon
            // and name and added as a component of the child.
            GameSystem gs = new GameSystem(23);
            gs.item = item;
            gs.init();
            GameText info = new GameText();
            info.init(gs.item.getItemInfo(), 10, GameText.TXT_H + 14 + ICON_SIZE, 575,
                DeviceInfo.HEIGHT - GameText.TXT_H * 3 - 26);
            info.setTxtMode(0, 0, 0x2A1508);
            info.initScrollBar(0, new Long(GameText.COLOR_YELLOW1), 4, 0, new Long(GameText.COLOR_YELLOW1), 4);
            gs.gameText = info;
            gs.addComponent(info);
            add(gs);
            break;
          }
          case 13:
            if (item != null) {
              // Inlays the selected bag item into the chosen hole, then clears the hole choice.
              item.inlay(player.getBag()[sIndex], cIndex);
            }
            cIndex = -1;
            break;
          case 14:
            // Removal goes through a confirm tip whose handler 14 does the work further down.
            gt =
                new GameTip(20, 120, GameMainLogic.getString(95),
                    GameMainLogic.getString(2),
                    GameMainLogic.getString(3), GameText.COLOR_BLUE);
            gt.setHandler(operate);
            add(gt);
            break;
          case 15:
            // When punch returns false, the tip offers a yes answer with handler 1, which opens
            // uiType 1; otherwise, including a null item, a plain tip is shown.
            if (item != null && !item.punch()) {
              gt =
                  new GameTip(20, 120, GameMainLogic.getString(97),
                      GameMainLogic.getString(2),
                      GameMainLogic.getString(3), GameText.COLOR_BLUE);
              gt.setHandler(1);
            } else {
              gt =
                  new GameTip(20, 120, GameMainLogic.getString(98),
                      null, null, GameText.COLOR_BLUE);
            }
            add(gt);
            break;
          case 21:
          case 22:
            inputNumber();
            break;
        }
      } else if (win == gt) {
        // Low 16 bits of 0 mean the first button, and any other value is ignored; a result of 100
        // << 16 means button 0 for handler 100.
        int result = ((Integer) value).intValue();
        int handler = (result >> 16) & 0xffff;
        if ((result & 0xffff) == 0) {
          if (handler == 1) {
            GameSystem gs = new GameSystem(1);
            gs.init();
            add(gs);
          } else if (handler == 6) {
            if (item != null) {
              if (item.upgrade()) {
                gt =
                    new GameTip(20, 120, GameMainLogic.getString(99), null,
                        null, GameText.COLOR_BLUE);
              } else {
                gt =
                    new GameTip(20, 120, GameMainLogic.getString(100),
                        GameMainLogic.getString(2),
                        GameMainLogic.getString(3), GameText.COLOR_BLUE);
                gt.setHandler(1);
              }
              add(gt);
            }
          } else if (handler == 14) {
            // Handler 14 needs at least one of item 81: it consumes one and removes the gem at
            // sIndex. With none held it offers the route to uiType 1.
            int n = player.getItemNum(81);
            gt = null;
            if (n <= 0) {
              gt =
                  new GameTip(20, 120, GameMainLogic.getString(96),
                      GameMainLogic.getString(2),
                      GameMainLogic.getString(3), 5034997);
              gt.setHandler(1);
            } else if (item != null) {
              player.delItem(81, 1);
              item.deInlay(sIndex);
              gt =
                  new GameTip(20, 120, GameMainLogic.getString(94), null,
                      null, 5034997);
            }
            if (gt != null)
              add(gt);
          } else if (handler == 100) {
            // Handler 100, from the launcher, consumes one of item 80 and saves the game, or
            // offers the route to uiType 1 when none is held.
            int n = player.getItemNum(80);
            if (n <= 0) {
              gt = new GameTip(20, 120, GameMainLogic.getString(101), GameMainLogic.getString(2),
                  GameMainLogic.getString(3), 5034997);
              gt.setHandler(1);
            } else {
              player.delItem(80, 1);
              GameMainLogic.getInstance().saveGame();
              gt = new GameTip(20, 120, GameMainLogic.getString(102), null,
                  null, 5034997);
            }
            add(gt);
          }
        }
      }
    }
    // Rebuilding here keeps the stat comparison in step with any equip, unequip or move just made.
    if (uiType == 3) {
      if (focus == 0) {
        getShowInfo(player.getBag()[sIndex]);
      } else {
        getShowInfo(null);
      }
    }
  }

  /**
   * Draws a callout box pointing at a grid cell. type 0 puts a one-line name above the cell; other
   * types put the name and a price line below the cell, followed by the strInfo lines. The box
   * flips to the left of the cell when the selected column is in the right half.
   */
  private void drawItemName(Item item, ICanvas g, int x, int y, int type) {
    if (item == null)
      return;
    
    if (type == 0) {//装备栏显示组件
      String str = item.getName();
      int w = GameText.SMALL_FONT.stringWidth(str) + 5;
      int h = GameText.TXT_H + 5;
      
      int drawX = x;
      int drawY = y - h - 10;
      int x1 = x + ICON_SIZE;
      int x2 = x1 + 10;
      // With 11 columns the box flips from column 5 on, since 11 >> 1 is 5.
      if (sIndex % ICON_COL >= ICON_COL >> 1) {
        drawX = x - w + ICON_SIZE;
        x1 = x;
        x2 = x1 - 10;
      }
      g.setColor(0x2A1508);
      g.fillRoundRect(drawX, drawY, w, h, 10, 10);
      g.fillTriangle(x1, y, x1, y - 10, x2, y - 10);
      
      g.setColor(0xB4F3FD);
      g.drawRoundRect(drawX, drawY, w, h, 10, 10);
      g.drawRect(drawX, drawY, w, h);
      g.drawLine(x1, y, x1, y - 10);
      g.drawLine(x1, y, x2, y - 10);
      g.setColor(0x2A1508);
      g.drawLine(x1, y - 10, x2, y - 10);
      
      g.setColor(COLOR[item.getLevel()]);
      g.drawString(item.getName(), drawX + 3, drawY + 3, 0);
    }else{//物品商店下边框显示组件
      String str = item.getName();
      String str1 = item.getName();//原始字符串对比用
      StringBuffer sb = new StringBuffer();
      // RMBGood may append a real-money price to the name, and in type 1 the in-game price is then
      // left out. type 1 shows price / 100, type 2 the price, type 3 price / 5, the same per-unit
      // figures inputNumber shows.
      str = RMBGood(str);
      sb.append(str);
      if (!(type == 1) || str1.equals(str)) {
        if (type == 1) {
          sb.append("（");
          sb.append(GameMainLogic.getString(31));
          sb.append(": ");
          sb.append(item.getPrice() / 100);
        } else if (type == 2) {
          sb.append("（");
          sb.append(GameMainLogic.getString(32));
          sb.append(": ");
          sb.append(item.getPrice());
        } else if (type == 3) {
          sb.append("（");
          sb.append(GameMainLogic.getString(32));
          sb.append(": ");
          sb.append(item.getPrice() / 5);
        }
      }
      sb.append("）");
      int w = GameText.SMALL_FONT.stringWidth(sb.toString());
      int h = GameText.TXT_H + 5;
      // The box widens to the longest strInfo line and grows one line height for each line after
      // the first.
      if (strInfo != null) {
        for (int i = 0; i < strInfo.length; i++) {
          int tmpW = GameText.SMALL_FONT.stringWidth(strInfo[i]);
          if (tmpW > w) {
            w = tmpW;
          }
        }
        h += (strInfo.length - 1) * GameText.TXT_H;
      }

      int drawX = x;
      int drawY = y + ICON_SIZE + 10;
      // Keeps the box's right edge at or left of x 585; the flipped layout instead keeps its left
      // edge at or right of x 10.
      if (drawX + w > 585) {
        drawX = 585 - w;
      }

      int x1 = x + ICON_SIZE;
      int x2 = x1 + 10;

      //标题栏遮挡问题解决
      if (sIndex % ICON_COL >= ICON_COL >> 1) {
        drawX = x - w + ICON_SIZE;
        if (drawX < 10) {
          drawX = 10;
        }
        x1 = x;
        x2 = x1 - 10;
      }

      g.setColor(0x2A1508);
      g.fillRoundRect(drawX, drawY, w, h, 10, 10);
      g.fillTriangle(x1, y + ICON_SIZE, x1, drawY, x2, drawY);
      g.setColor(0xB4F3FD);
      g.drawRoundRect(drawX, drawY, w, h, 10, 10);
      g.drawLine(x1, y + ICON_SIZE, x1, drawY);
      g.drawLine(x1, y + ICON_SIZE, x2, drawY);
      g.setColor(0x2A1508);
      g.drawLine(x1, drawY, x2, drawY);

      g.setColor(COLOR[item.getLevel()]);
      g.drawString(sb.toString(), drawX + 3, drawY + 3, 0);
      if (strInfo != null) {
        for (int i = 0; i < strInfo.length; i++) {
          g.drawString(strInfo[i], drawX + 3, drawY + 3 + GameText.TXT_H * i, 0);
        }
      }
    }
  }

  /**
   * Draws a two-tone square just outside the cell. With flash set, the square is skipped on ticks
   * divisible by 5, so it blinks.
   */
  private void drawSelectedIcon(ICanvas g, int x, int y, boolean flash) {
    if (!flash || GameMainLogic.getCurrentTicks() % 5 != 0) {
      g.setColor(0x193B7D);
      g.drawRect(x - 2, y - 2, ICON_SIZE + 4, ICON_SIZE + 4);
      g.setColor(0xFFFFFF);
      g.drawRect(x - 1, y - 1, ICON_SIZE + 2, ICON_SIZE + 2);
    }
  }

  /**
   * Appends a fixed real-money price to each listed item name and returns any other name
   * unchanged; drawItemName detects the change by comparing the result with the original name.
   */
  public String RMBGood(String name) {
    if (name.equals("千年银杏茶")) {
      name = "千年银杏茶(人民币：4.00元)";
    }else if(name.equals("万年人参果")){
      name = "万年人参果(人民币：8.00元)";
    }else if(name.equals("1级打孔器")){
      name = "1级打孔器(人民币：0.01元)";
    }else if(name.equals("火龙筋")){
      name = "火龙筋(人民币：12.00元)";
    }else if(name.equals("凤凰肉")){
      name = "凤凰肉(人民币：5.00元)";
    }else if(name.equals("极品红阳石")){
      name = "极品红阳石(人民币：2.00元)";
    }else if(name.equals("极品碧月石")){
      name = "极品碧月石(人民币：1.00元)";
    }else if(name.equals("溶宝卷轴")){
      name = "溶宝卷轴(人民币：20.00元)";
    }else if(name.equals("装备强化卷轴")){
      name = "装备强化卷轴(人民币：6.00元)";
    }else if(name.equals("装备升级卷轴")){
      name = "装备升级卷轴(人民币：6.00元)";
    }else if(name.equals("技能密典")){
      name = "技能密典(人民币：30.00元)";
    }else if(name.equals("5级打孔器")){
      name = "5级打孔器(人民币：0.10元)";
    }
    return name;
  }

  /**
   * Frees the animations, the icon module and the background, drops the shop list, nulls the art
   * and text fields and removes child windows.
   */
  @Override
  public void destroy() {
    if (iconAni != null) {
      iconAni.dispose();
      iconAni = null;
    }

    if (sysAni != null) {
      sysAni.dispose();
      sysAni = null;
    }

    if (background != null) {
      ResourceManager.remove(background);
      background = null;
    }

    if (shops != null) {
      for (int i = 0; i < shops.length; i++) {
        shops[i] = null;
      }
      shops = null;
    }

    if (im != null) {
      im.dispose();
      im = null;
    }

    cornor_act = null;
    line_act = null;
    strInfo = null;

    this.removeAll();
  }

  /**
   * Lower-case hex of the RGB value, left-padded with zeros to six digits: 0x0033FF gives 33ff,
   * padded to 0033ff.
   */
  private String getColorStr(int color) {
    String str = Integer.toHexString(color);
    int zeronum = 6 - str.length();
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < zeronum; i++)
      sb.append(0);
    sb.append(str);
    return sb.toString();
  }

  /**
   * Builds the labels for a quantity form: entry 1 is an empty numeric field and the others
   * describe the item, its unit price and what the player holds. uiType 1 uses openFormShop, other
   * modes use openForm with this window, and a mode with no case returns without opening anything.
   */
  private void inputNumber() {
    GameView gv = GameMainLogic.getInstance().getGameView();
    int[] views = null;
    String texts[] = null;
    switch (uiType) {
      case 1:
        views = new int[6];
        views[1] = InputType.TYPE_CLASS_NUMBER;
        texts =
            new String[] {GameMainLogic.getString(110), "",
                GameMainLogic.getString(111) + item.getName(),
                GameMainLogic.getString(112) + item.getPrice() / 100,
                GameMainLogic.getString(119) + player.getDiamond(),
                GameMainLogic.getString(121) + player.getItemLeftNum(item)};
        break;
      case 3:
        views = new int[3];
        views[1] = InputType.TYPE_CLASS_NUMBER;
        texts =
            new String[] {GameMainLogic.getString(110), "",
                GameMainLogic.getString(115) + item.getCount()};
        break;
      case 50:
        views = new int[6];
        views[1] = InputType.TYPE_CLASS_NUMBER;
        texts =
            new String[] {GameMainLogic.getString(110), "",
                GameMainLogic.getString(111) + item.getName(),
                GameMainLogic.getString(113) + item.getPrice(),
                GameMainLogic.getString(120) + player.getMoney(),
                GameMainLogic.getString(121) + player.getItemLeftNum(item)};
        break;
      case 51:
        views = new int[6];
        views[1] = InputType.TYPE_CLASS_NUMBER;
        texts =
            new String[] {GameMainLogic.getString(110), "",
                GameMainLogic.getString(111) + item.getName(),
                GameMainLogic.getString(117) + item.getPrice() / 5,
                GameMainLogic.getString(118) + item.getCount(),
                GameMainLogic.getString(120) + player.getMoney()};
        break;
      case 53:
        views = new int[5];
        views[1] = InputType.TYPE_CLASS_NUMBER;
        texts =
            new String[] {GameMainLogic.getString(110), "",
                GameMainLogic.getString(122) + GameMainLogic.getString(123),
                GameMainLogic.getString(120) + player.getMoney(),
                GameMainLogic.getString(119) + player.getDiamond()};
        break;
    }

    // gameSys and goodItem are set before either form opens.
    if (uiType == 1) {
      gameSys = this;
      goodItem = item;
      gv.getGameActivity().openFormShop(texts);
    } else {
      if (views == null || texts == null)
        return;
      System.out.println("购买界面.....");
      for (int i=0; i < texts.length; i++) {
        System.out.println(">>>" + texts[i]);
      }
      gameSys = this;
      goodItem = item;
      gv.getGameActivity().openForm(this,views,texts);
    }
  }

  /**
   * Checks the number typed into form view 1 and applies the trade for the current mode. It
   * returns null on success and a message otherwise: input that cannot be parsed, a count of zero
   * or less, too little money or diamonds, a count above player.getItemLeftNum, or more than the
   * stack holds.
   */
  @Override
  public String formCallback(Activity activity) {
    FormActivity form = (FormActivity) activity;
    String result = null;
    TextView tv = (TextView) form.get(1);
    int n;
    try {
      n = Integer.parseInt(tv.getText().toString());
    }catch (Exception e){
      return GameMainLogic.getString(124);
    }

    if (n <= 0) {
      result = GameMainLogic.getString(125);
    } else {
      switch (uiType) {
        case 1:
          // Buying for diamonds: the price is in hundredths of a diamond, so 3 of an item priced
          // 200 costs 600 / 100 = 6 diamonds.
          if (item.getPrice() * n / 100 > player.getDiamond()) {
            result = GameMainLogic.getString(126);
          } else if (player.getItemLeftNum(item) < n) {
            result = GameMainLogic.getString(128);
          } else {
            player.addItem(item, n);
            player.setDiamond(player.getDiamond() - item.getPrice() / 100 * n);
          }
          break;
        case 3:
          if (item.getCount() < n) {
            result = GameMainLogic.getString(129);
          } else {
            player.delItem(item, n);
          }
          break;
        case 50:
          if (item.getPrice() * n > player.getMoney()) {
            result = GameMainLogic.getString(127);
          } else if (player.getItemLeftNum(item) < n) {
            result = GameMainLogic.getString(128);
          } else {
            player.addItem(item, n);
            player.setMoney(player.getMoney() - item.getPrice() * n);
          }
          break;
        case 51:
          if (item.getCount() < n) {
            result = GameMainLogic.getString(129);
          } else {
            player.delItem(item, n);
            player.setMoney((item.getPrice() / 5) * n + player.getMoney());
          }
          break;
        case 53:
          // Converts money to diamonds at 100 money each, so 5 diamonds need 500 money. The
          // success tip goes to the scene because this window closes right after.
          if (n * 100 > player.getMoney()) {
            result = GameMainLogic.getString(127);
            break;
          }
          player.setMoney(player.getMoney() - n * 100);
          player.setDiamond(player.getDiamond() + n);
          GameTip tip =
                  new GameTip(20, 120, GameMainLogic.getString(103),
                          null, null, GameText.COLOR_BLUE);
          GameMainLogic.getInstance().getScene().add(tip);
          close();//充值成功后关闭充值窗口
          break;
      }
    }
    return result;
  }

  /**
   * Variant for a form that supplies the count directly. Only uiType 1 is handled, with the same
   * checks and deduction as formCallback; other modes return null and change nothing.
   */
  public String formCallback(Activity activity, int num) {
    String result = null;
    if (num <= 0) {
      result = GameMainLogic.getString(125);
    } else {
      switch (uiType) {
        case 1:
          if (item.getPrice() * num / 100 > player.getDiamond()) {
            result = GameMainLogic.getString(126);
          } else if (player.getItemLeftNum(item) < num) {
            result = GameMainLogic.getString(128);
          } else {
            player.addItem(item, num);
            player.setDiamond(player.getDiamond() - item.getPrice() / 100 * num);
          }
          break;
      }
    }
    return result;
  }

  @Override
  public void onFocusChanged(boolean focus) {
    super.onFocusChanged(focus);
  }

  /**
   * The window that most recently opened a form, set in inputNumber.
   */
  public static GameSystem gameSys = null;
}
