/*
 * Builds and runs the game's menu windows: a title menu and a pause menu whose rows come from a
 * Lua script, an item-operation menu, and several fixed system sub-menus whose rows are text
 * codes. The constructors pick the layout. For the fixed kinds they also fill items and operate;
 * for kinds 0 and 1, init() must then call the Lua function gameMenu to supply position, row
 * height, colours, bar graphics and rows. keyEventHandler turns keys and touches into moves of
 * menuSelected and drawIndex. On confirm it either calls into GameMainLogic, opens a GameTip whose
 * answer comes back through event(), or reports the chosen operate code upward and closes. draw()
 * paints the visible slice of rows, and destroy() releases the graphics and clears the lists.
 */
package cn.tellevex.game.window;

import android.app.Activity;
import android.widget.TextView;

import cn.tellevex.game.domain.Item;
import cn.tellevex.game.domain.Player;
import cn.tellevex.game.domain.Scene;
import cn.tellevex.game.engine.DeviceInfo;
import cn.tellevex.game.main.FormActivity;
import cn.tellevex.game.main.GameKeyboard;
import cn.tellevex.game.main.GameMainLogic;
import cn.tellevex.game.main.GameView;
import cn.tellevex.game.util.Constant;
import cn.zaldelor.engine.Animation;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.engine.ImageModule;
import cn.zaldelor.lua.BaseLib;
import cn.zaldelor.lua.LuaClosure;
import cn.zaldelor.lua.LuaTable;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

import com.pay.mm.mmbilling.MMBilling;

import java.util.Vector;

/**
 * <p>标题: GameMenu</p>
 * <p>描述: 游戏菜单窗口</p>
 * 类型为：0标题菜单、1暂停菜单、2物品菜单，其余为系统子菜单
 */
public class GameMenu extends AbstractWindow implements IWindow {
    //////////////////////////////////////////////////////////////////////////////////////
    // 菜单操作

    /**
     * <p>描述: 显示菜单项</p>
     * @param g ICanvas
     * @param x int
     * @param y int
     * @param index int
     */
    private void drawMenuString(ICanvas g, int x, int y, int index) {
        // Rows with null or blank text are skipped, so an empty name leaves a gap at its slot
        // while still counting toward menuNum and the index math.
        String menu = (String) items.elementAt(index);
        if (menu == null || menu.trim().equals("")) {
            return;
        }
        // menuItemColor packs two RGB values: the upper 32 bits hold the selected colour and the
        // lower 32 bits the normal one. With the default 0x00f2940000c0c0c0 the selected row is
        // drawn in 0xf29400 and the others in 0xc0c0c0. Only the selected row's text is passed
        // through GameText.getString first.
        if (menuSelected == index) {
            long color = (menuItemColor >> 32) & 0xffffffL;
            GameText.drawString(g,GameText.getString(menu), x, y, color, align);
        } else {
            long color = menuItemColor & 0xffffff;
            GameText.drawString(g,menu, x, y, color, align);
        }

    }

    /**
     * <p>描述: 绘制菜单项背景</p>
     * @param g ICanvas
     * @param x int
     * @param y int
     * @param index int
     */
    private void drawMenuBar(ICanvas g, int x, int y, int index) {
        // Draws the background bar of one row; barType 0 draws nothing. itemSelected and itemBar
        // hold, per row, the bar to use when the row is or is not selected, so both Vectors need
        // an entry for every index in items.
        boolean bSelected = false;
        if (menuSelected == index) {
            bSelected = true;
        } else {
            bSelected = false;
        }
        // 图像菜单背景
        if (barType == 1) {
            // For image bars the stored int is a module id passed straight to ImageModule.draw.
            int id = 0;
            if (bSelected) {
                id = ( (Integer) itemSelected.elementAt(index)).intValue();
            } else {
                id = ( (Integer) itemBar.elementAt(index)).intValue();
            }
            ( (ImageModule) bar).draw(g, x, y, id, ICanvas.TOP | ICanvas.LEFT);
        }
        // 动画菜单背景：高16位为动作，低16位为帧
        else if (barType == 2) {
            // For animated bars each stored int packs the action in the high 16 bits and the
            // current frame in the low 16; e.g. 0x00030002 means action 3, frame 2. Each draw
            // advances the frame with nextFrame and writes the new packed value back, so the
            // animation only moves while the row is being drawn.
            Animation ani = (Animation) bar;
            int temp;
            if (bSelected) {
                temp = ( (Integer) itemSelected.elementAt(index)).intValue();
                // The cast to short sign-extends the low half, so a stored frame above 32767 reads
                // back as negative.
                int frame = ( (short) (temp & 0xffff));
                int action = (temp >> 16) & 0xffff;
                frame = ani.nextFrame(action, frame);
                ani.draw(g, x, y, action, frame, 0, false);
                temp = (action << 16) & (~0xffff) | frame;
                // The packed value is replaced in place at the same index, which addItem grew in
                // step with items.
                itemSelected.setElementAt(new Integer(temp), index);
            } else {
                temp = ( (Integer) itemBar.elementAt(index)).intValue();
                int frame = (short) (temp & 0xffff);
                int action = (temp >> 16) & 0xffff;
                frame = ani.nextFrame(action, frame);
                ani.draw(g, x, y, action, frame, 0, false);
                temp = (action << 16) & (~0xffff) | frame;
                itemBar.setElementAt(new Integer(temp), index);
            }
        }
    }

    /**
     * <p>描述: 添加菜单项</p>
     * @param str String
     * @param bar int
     * @param selected int
     */
    private void addItem(String str, int bar, int selected) {
        // Appends one row to items, itemBar and itemSelected together so the three lists share
        // indexes. itemBar and itemSelected must already exist, and only the type 0 and 1 branch
        // of the single-argument constructor creates them.
        if (items == null) {
            items = new Vector(2, 2);
        }
        items.addElement(str);
        int tmp = bar;
        if (barType == 2) {
            // For animated bars the frame returned by setActCurrentFrame(bar, 0) is packed with
            // the action; e.g. bar 5 with frame 0 gives 5 << 16 = 327680. For other bar types the
            // raw id is stored unchanged.
            short frame = ( (Animation) this.bar).setActCurrentFrame(bar, 0);
            tmp = (tmp << 16) & (~0xffff) | frame;
        }
        itemBar.addElement(new Integer(tmp));
        tmp = selected;
        if (barType == 2) {
            short frame = ( (Animation) this.bar).setActCurrentFrame(selected, 0);
            tmp = (tmp << 16) & (~0xffff) | frame;
        }
        itemSelected.addElement(new Integer(tmp));
    }

    /**
     * <p>描述: 添加游戏菜单项</p>
     * @param menus byte[]
     */
    private void addMenu(byte[] menus) {
        // Fills items with the text from GameMainLogic.getString at code + 130 for each operate
        // entry, so operate[i] and items.elementAt(i) describe the same row. The trailing 0 in
        // every operate list also becomes a row, string 130.
        if (menus == null) {
            return;
        }
        // items is replaced, not appended to, but width keeps any value it already had. It ends as
        // the widest string seen plus 50.
        items = new Vector(2, 2);
        for (int i = 0; i < menus.length; i++) {
            int w = GameText.SMALL_FONT.stringWidth(GameMainLogic.getString(menus[i] + 130));
            if (w > width) {
                width = w;
            }
            items.addElement(GameMainLogic.getString(menus[i] + 130));
        }

        // The 50-pixel pad widens both the frame drawn by drawBack and the touch hit band around
        // x; e.g. a widest string of 100 gives width 150.
        width +=50;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // 外部变量

    private IWindow gameTip;
    /**
     * Optional touch helper. When set, it translates non-drag events into keys and is drawn on top
     * of the rows.
     */
    private GameTouch gameTouch ;
    /**
     * Number of rows that fit on screen at once. keyEventHandler scrolls drawIndex so the
     * selection stays within drawIndex to drawIndex + menuNum - 1.
     */
    private byte menuNum;
    /**
     * Index in items of the first visible row; touch rows and drawn rows are offset by it.
     */
    private byte drawIndex;
    private Vector itemSelected;
    private Vector itemBar;
    /**
     * Action ids in backAni for the four corners, in the order top-left, top-right, bottom-left,
     * bottom-right, as used by drawBack.
     */
    private int cornor_act[] = {
        4,
        5,
        6,
        7};
    /**
     * Frame shared by all four corner actions; drawBack advances it only through the first action.
     */
    private int cornor_frame;
    /**
     * Action ids in backAni for the top, bottom, left and right edges, tiled by drawBack.
     */
    private int line_act[] = {
        8,
        9,
        10,
        11};
    private int line_frame;
    private Animation backAni;
    /**
     * Width of the frame in pixels. It is also the touch hit width, with 200 used while it is 0.
     */
    private int width;
    /**
     * Row pitch in pixels, used both to place rows and to map a touch y to a row.
     */
    private int height;
    /**
     * Menu kind: 0 title, 1 pause, 2 item operations, 3 to 11 fixed sub-menus. It selects the
     * confirm and back behaviour in keyEventHandler and whether drawBack runs.
     */
    private int type;

    /**
     * Index into items of the highlighted row. It is a byte, so row indexes above 127 would wrap.
     */
    private byte menuSelected;
    private long menuItemColor;
    /**
     * 0 means no bar graphics, 1 an ImageModule and 2 an Animation. bar holds the matching object,
     * and destroy() disposes it according to this value.
     */
    private int barType;
    private Object bar;
    private Vector items;
    /**
     * Pointer drags and releases are ignored until a press has set this, so a release without a
     * matching press does nothing.
     */
    private boolean bTouchDown;//触摸处于按下状态
    /**
     * Operation codes for the rows of fixed menus. Confirm sends operate[menuSelected] as the
     * event value, and each list ends with 0, the same value the back key sends.
     */
    private byte[] operate;
    /**
     * Text alignment passed to GameText.drawString for every row.
     */
    private byte align;
    /**
     * Horizontal anchor of the rows; the touch test treats it as the centre of a band that is
     * width pixels wide.
     */
    private int x;
    private int y;

    /**
     * Item-operation menu (type 2). The operate list depends on whether the item is equipped, on
     * itemType and on uiType, and addMenu builds the text rows from it. itemType 1 gets the
     * longest list with a tighter row pitch of TXT_H, while the others use 1.5 × TXT_H.
     */
    public GameMenu(int itemType,boolean equiped,int uiType) {
        type = 2;
        barType = 0;
        menuItemColor = 0x00f2940000c0c0c0L;
        align = 1;
        if(equiped){
            operate = new byte[]{2, 4, 5, 6, 11, 0};
            height = GameText.TXT_H*3/2;
        }else{
            switch(itemType){
            case 0:
            case 4:
            case 5:
                if(uiType==1){
                    operate = new byte[]{11, 0};
                }else{
                    operate = new byte[] {3, 8, 9, 10, 11, 0};
                }
                height = GameText.TXT_H*3/2;
                break;
            case 1:
                operate = new byte[]{1, 4, 5, 6, 7, 8, 9, 10, 11, 0};
                height = GameText.TXT_H;
                break;
            default:
                operate = new byte[] {8, 9, 10, 11, 0};
                height = GameText.TXT_H*3/2;
                break;
            }

        }
        // addMenu must run after operate is chosen; it also sets width from the strings.
        addMenu(operate);
        int height_backtile = 4;
        x = 300;
        y = GameText.TXT_H+20;
        // Counts the rows that fit between y and a fixed bottom of 364 pixels, less a 4-pixel tile
        // and one text line. For example, with TXT_H 20, y is 40, height is 30, and (364 - 40 - 4
        // - 20) / 30 gives 10 rows.
        menuNum = (byte) ( (364 - y - height_backtile - GameText.TXT_H) / (height));
        // backAni supplies the frame tiles that drawBack paints for every type above 1.
        backAni = Animation.load("I_System.xani");

    }

    /**
     * Types 0 and 1 only go full screen and prepare empty bar lists; their rows, colours and
     * layout arrive later in init(). Types 3 to 11 differ only in their operate list and share a
     * layout that starts below the third text line. Any other type sets only the type.
     */
    public GameMenu(int type) {
        this.type = type;
        switch (type) {
            case 0:
            case 1:
                setFullScreen(true);
                // Created here because addItem, called from init(), appends to both lists.
                itemSelected = new Vector(2, 2);
                itemBar = new Vector(2, 2);
                width = 0;

                break;
            case 3:
                barType = 0;
                menuItemColor = 0x00f2940000c0c0c0L;
                align = 1;
                operate = new byte[]{4, 5, 6, 7, 0};
                addMenu(operate);
                x = 300;
                y = GameText.TXT_H*3 ;
                height = GameText.TXT_H*3/2;
                // Counts the rows that fit between y and the screen bottom less one text line. For
                // example, with DeviceInfo.HEIGHT 480 and TXT_H 20, y is 60, height is 30, and
                // (480 - 60 - 20) / 30 gives 13.
                menuNum = (byte) ((DeviceInfo.HEIGHT - y - GameText.TXT_H) / (height));
                backAni = Animation.load("I_System.xani");
                break;
            case 4:
                barType = 0;
                menuItemColor = 0x00f2940000c0c0c0L;
                align = 1;
                operate = new byte[] {13, 0};
                addMenu(operate);
                x = 300;
                y = GameText.TXT_H*3 ;
                height = GameText.TXT_H*3/2;
                menuNum = (byte) ((DeviceInfo.HEIGHT - y - GameText.TXT_H) / (height));
                backAni = Animation.load("I_System.xani");
                break;
            case 5:
                barType = 0;
                menuItemColor = 0x00f2940000c0c0c0L;
                align = 1;
                operate = new byte[] {14, 0};
                addMenu(operate);
                x = 300;
                y = GameText.TXT_H*3 ;
                height = GameText.TXT_H*3/2;
                menuNum = (byte) ((DeviceInfo.HEIGHT - y - GameText.TXT_H) / (height));
                backAni = Animation.load("I_System.xani");
                break;
            case 6:
                barType = 0;
                menuItemColor = 0x00f2940000c0c0c0L;
                align = 1;
                operate = new byte[] {15, 0};
                addMenu(operate);
                x = 300;
                y = GameText.TXT_H*3 ;
                height = GameText.TXT_H*3/2;
                menuNum = (byte) ((DeviceInfo.HEIGHT - y - GameText.TXT_H) / (height));
                backAni = Animation.load("I_System.xani");
                break;
            case 7:
                barType = 0;
                menuItemColor = 0x00f2940000c0c0c0L;
                align = 1;
                operate = new byte[] {16, 0};
                addMenu(operate);
                x = 300;
                y = GameText.TXT_H*3 ;
                height = GameText.TXT_H*3/2;
                menuNum = (byte) ((DeviceInfo.HEIGHT - y - GameText.TXT_H) / (height));
                backAni = Animation.load("I_System.xani");
                break;
            case 8:
                barType = 0;
                menuItemColor = 0x00f2940000c0c0c0L;
                align = 1;
                operate = new byte[] {17, 0};
                addMenu(operate);
                x = 300;
                y = GameText.TXT_H*3 ;
                height = GameText.TXT_H*3/2;
                menuNum = (byte) ((DeviceInfo.HEIGHT - y - GameText.TXT_H) / (height));
                backAni = Animation.load("I_System.xani");
                break;
            case 9:
                barType = 0;
                menuItemColor = 0x00f2940000c0c0c0L;
                align = 1;
                // Three operations plus the closing 0, so this sub-menu shows four rows.
                operate = new byte[] {18, 19, 20, 0};
                addMenu(operate);
                x = 300;
                y = GameText.TXT_H*3 ;
                height = GameText.TXT_H*3/2;
                menuNum = (byte) ((DeviceInfo.HEIGHT - y - GameText.TXT_H) / (height));
                backAni = Animation.load("I_System.xani");
                break;
            case 10:
                barType = 0;
                menuItemColor = 0x00f2940000c0c0c0L;
                align = 1;
                operate = new byte[] {21, 23, 0};
                addMenu(operate);
                x = 300;
                y = GameText.TXT_H*3 ;
                height = GameText.TXT_H*3/2;
                menuNum = (byte) ((DeviceInfo.HEIGHT - y - GameText.TXT_H) / (height));
                backAni = Animation.load("I_System.xani");
                break;
            case 11:
                barType = 0;
                menuItemColor = 0x00f2940000c0c0c0L;
                align = 1;
                operate = new byte[] {22, 23, 0};
                addMenu(operate);
                x = 300;
                y = GameText.TXT_H*3 ;
                height = GameText.TXT_H*3/2;
                menuNum = (byte) ((DeviceInfo.HEIGHT - y - GameText.TXT_H) / (height));
                backAni = Animation.load("I_System.xani");
                break;
            default:
                break;
        }
    }

    /**
     * <p>描述: 加载菜单</p>
     */
    public void init() {
        // Loads the menu from the Lua function gameMenu. The constructor must have run first so
        // that type, itemBar and itemSelected are set. For the title menu the game state is first
        // switched to pause, and the music is restarted when sound is on.
        GameMainLogic gl = GameMainLogic.getInstance();
        if (type == 0) {
            gl.changeGameState(Constant.GAME_STATE_PAUSE);
            if (gl.isSoundOn()) {
                gl.getMusic().play(true);
            }
        }

        LuaClosure luaClosure;
        // The script receives this window and the type as a Long, and its result is used as a
        // table. It needs numeric fields x, y, height, bartype, ItemColor, ItemChoseColor and
        // align, a bar field, and an array part holding the rows.
        luaClosure = (LuaClosure) gl.getLuaState().getEnvironment().rawget("gameMenu");
        LuaTable menu = (LuaTable) gl.getLuaState().call(luaClosure, this, new Long(type), null);

        x = (int) BaseLib.rawTonumber(menu.rawget("x")).longValue();
        y = (int) BaseLib.rawTonumber(menu.rawget("y")).longValue();
        height = (int) BaseLib.rawTonumber(menu.rawget("height")).longValue();

        int bartype = (int) BaseLib.rawTonumber(menu.rawget("bartype")).longValue();
        Object menuBar = menu.rawget("bar");
        long itemcolor = BaseLib.rawTonumber(menu.rawget("ItemColor"));
        // ItemChoseColor is shifted into the upper 32 bits and ItemColor kept in the lower ones,
        // the same layout that drawMenuString unpacks.
        setBar(bartype, menuBar,
               (BaseLib.rawTonumber(menu.rawget("ItemChoseColor"))) << 32 |
               itemcolor);
        align = (byte) BaseLib.rawTonumber(menu.rawget("align")).longValue();


        // Lua arrays start at 1, so rows are read from 1 to len(). Each row needs name, barid and
        // selected, and width grows to the widest name.
        int n = menu.len();
        int barid, selected;
        for (int i = 1; i <= n; i++) {
            LuaTable item = (LuaTable) menu.rawget(i);
            String itemname = BaseLib.rawTostring(item.rawget("name"));
            barid = (int) BaseLib.rawTonumber(item.rawget("barid")).longValue();
            selected = (int) BaseLib.rawTonumber(item.rawget("selected")).longValue();

            int w = GameText.getStringWidth(itemname);
            if (width < w) {
                width = w;
            }
            addItem(itemname, barid, selected);
        }
        // Counts the rows that fit from y to two pixels above the screen bottom; e.g. HEIGHT 480,
        // y 200 and height 40 give 278 / 40 = 6. A height of 0 from the script makes this integer
        // division throw ArithmeticException.
        menuNum = (byte) ((DeviceInfo.HEIGHT - y - 2) /(height));
    }

    /**
     * <p>描述: 设置菜单背景图像</p>
     * @param type int
     * @param bar Object
     * @param menuItemColor long
     */
    private void setBar(int type, Object bar, long menuItemColor) {
        // Type 0 keeps bar exactly as given. Types 1 and 2 treat it as a resource name and load an
        // ImageModule or an Animation from it.
        barType = type;
        this.menuItemColor = menuItemColor;
        if (type == 0) {
            this.bar = bar;
        } else if (type == 1) {
            this.bar = ImageModule.load( (String) bar);
        } else if (type == 2) {
            this.bar = Animation.load( (String) bar);
        }
    }

    /**
     * <p>描述: 游戏菜单处理事件</p>
     * @param key int
     * @param evt int
     */
    public void keyEventHandler(int key, int evt) {

        // Key releases are ignored, so only key presses and pointer press, drag and release reach
        // the handling below.
        if (evt == GameKeyboard.KEY_RELEASED) {
            return;
        }
        GameMainLogic gl = GameMainLogic.getInstance();
        if (evt == GameKeyboard.POINTER_PRESSED) {
            bTouchDown = true;
        }

        // Pointer events other than a press pass only while bTouchDown is set, so a stray drag or
        // release without a preceding press is dropped.
        if (!bTouchDown && evt != GameKeyboard.KEY_PRESSED) {
            return;
        }

        if (evt == GameKeyboard.POINTER_RELEASED) {
            bTouchDown = false;
        }

        // 判断用户是否点击了菜单项
        int px = (key >> 16) & 0xffff;
        // For pointer events, key carries the touch point, with x in the high 16 bits and y in the
        // low 16; e.g. key 0x007800C8 gives px 120 and py 200.
        int py = key & 0xffff;
        if (evt != GameKeyboard.KEY_PRESSED) {
            key = Constant.NONE;//触摸坐标不作按键，点中菜单项才执行
            // Hit test: px must lie within width / 2 of x on either side, and a width of 0 falls
            // back to a 200-pixel band.
            int w = (width > 0 ? width : 200);
            if (x - (w >> 1) <= px && px <= x + (w >> 1)) {

                int index = 0;
                if(type == 0){
                   // The title menu's rows are taken to start 12 pixels above y; e.g. y 100,
                   // height 40 and py 130 give (130 - 88) / 40 = 1.
                   index = (py - (y-12)) / height;
                }else{
                   // Other menus centre text within the row, so rows start (height - TXT_H) / 2
                   // above y. For example, height 30, TXT_H 20, y 100 and py 140 give tmp 5 and
                   // (140 - 95) / 30 = 1. Integer division truncates toward zero, so a point up to
                   // one row above the first row also maps to 0.
                   int tmp = (height - GameText.TXT_H)>>  1;
                   index = (py - (y-tmp)) / height;
                }
                // Screen rows are relative to the scroll position; adding drawIndex turns them
                // into item indexes, and the bounds check drops touches below the last item.
                index += drawIndex;
                if (index >= 0 && index < items.size()) {
                    menuSelected = (byte) index;
                    // 触摸松开 表明用户选定操作
                    if (evt == GameKeyboard.POINTER_RELEASED) {
                        // 53 is one of the confirm cases in the switch below, so a release on an
                        // item runs the same action as the confirm key. Without gameTouch, a press
                        // or drag on an item only moves the highlight.
                        key = 53;
                    }
                }
            }
        }

        // Drags skip the translation. When translateKey returns NO_KEY, the key worked out above
        // is kept.
        if (gameTouch != null&&(evt != GameKeyboard.POINTER_DRAGGED) ){
            int ret = gameTouch.translateKey(key, evt);
            if (ret != GameKeyboard.NO_KEY) {
                key = ret;
            }
        }

        switch (key) {
            case GameKeyboard.KEY_LEFT:
            case GameKeyboard.KEY_UP:
            case 50:
            case 52:
                // Moving up from the first row wraps to the last one and scrolls so the last page
                // is visible; e.g. 8 items with menuNum 5 give menuSelected 7 and drawIndex 3.
                menuSelected--;
                if (menuSelected < 0) {
                    menuSelected = (byte) (items.size() - 1);
                    drawIndex = (byte) (menuSelected - menuNum + 1);
                    if (drawIndex < 0) {
                        drawIndex = 0;
                    }
                }
                // Otherwise the window scrolls one row whenever the selection moves above it.
                if (menuSelected < drawIndex) {
                    drawIndex--;
                }
                // Restarts the newly selected row's bar animation at its first frame.
                resumeMenuBar(menuSelected);
                break;
            case GameKeyboard.KEY_RIGHT:
            case GameKeyboard.KEY_DOWN:
            case 54:
            case 56:
                // Moving down past the last row wraps to the first one and resets scrolling, while
                // moving past the bottom of the window scrolls it by one row.
                menuSelected++;
                if (menuSelected >= items.size()) {
                    menuSelected = 0;
                    drawIndex = 0;
                }
                if (menuSelected >= (drawIndex + menuNum)) {
                    drawIndex++;
                }
                resumeMenuBar(menuSelected);
                break;
            case GameKeyboard.KEY_SOFT_LEFT:
            case GameKeyboard.KEY_FIRE:
            case 53:
                // Title menu. The row index maps to an action, and which action an index means
                // depends on Constant.SP, so the same row number does different things in the
                // branches below.
                if (type == 0) {
                    if (Constant.SP.equals("CT")) {
                        switch (menuSelected) {
                            case 0:
                                // If a save already exists, starting a new game first asks through
                                // a GameTip, and event() starts the new game when that tip returns
                                // 0.
                                if (gl.checkLoadGame()) {
                                    gameTip = new GameTip(40, 120, GameMainLogic.getString(164), GameMainLogic.getString(2), GameMainLogic.getString(3), 0x4cd3f5);
                                    add(gameTip);
                                } else {
                                    gl.newGame();
                                    gl.loadGameLevel(0);
                                }
                                break;
                            case 1:
                                loadGame();
                                break;
                            case 2:
                                // In this branch row 2 asks the activity to open an external page
                                // through platformRequest.
                                gl.getGameView().getGameActivity().platformRequest("http://wapgame.189.cn");
                                break;
                            case 3:
                                gl.loadGameSound(1);
                                break;
                            case 4:
                                gl.loadGameHelpAbout(0);
                                break;
                            case 5:
                                gl.loadGameHelpAbout(1);
                                break;
                            case 6:
                                gl.loadGameExit(0);
                                break;
                            default:
                                break;
                        }
                    } else if (Constant.SP.equals("CM")) {
                        switch (menuSelected) {
                            case 0:
                                if (gl.checkLoadGame()) {
                                    gameTip = new GameTip(40, 120, GameMainLogic.getString(164), GameMainLogic.getString(2), GameMainLogic.getString(3), 0x4cd3f5);
                                    add(gameTip);
                                } else {
                                    gl.newGame();
                                    gl.loadGameLevel(0);
                                }
                                break;
                            case 1:
                                loadGame();
                                break;
                            case 3:
                                gl.loadGameSound(1);
                                break;
                            case 4:
                                gl.loadGameHelpAbout(0);
                                break;
                            case 5:
                                gl.loadGameHelpAbout(1);
                                break;
                            case 6:
                                // Here the last row finishes the activity and exits at once
                                // instead of opening the exit dialog.
                                gl.getGameView().getGameActivity().finish();
                                GameMainLogic.getInstance().exitGame();
                                break;
                            default:
                                break;
                        }
                    } else if (Constant.SP.equals("TM")) {
                        switch (menuSelected) {
                            case 0:
                                if (gl.checkLoadGame()) {
                                    gameTip = new GameTip(40, 120, GameMainLogic.getString(164), GameMainLogic.getString(2), GameMainLogic.getString(3), 0x4cd3f5);
                                    add(gameTip);
                                } else {
                                    gl.newGame();
                                    gl.loadGameLevel(0);
                                }
                                break;
                            case 1:
                                loadGame();
                                break;
                            case 2:
                                gl.loadGameSound(1);
                                break;
                            case 3:
                                gl.loadGameHelpAbout(0);
                                break;
                            case 4:
                                gl.loadGameHelpAbout(1);
                                break;
                            case 5:
                                gl.loadGameExit(0);
                                break;
                            default:
                                break;
                        }
                    } else if (Constant.SP.equals("AUER")) {
                        switch (menuSelected) {
                            case 0:
                                if (gl.checkLoadGame()) {
                                    gameTip = new GameTip(40, 120, GameMainLogic.getString(164), GameMainLogic.getString(2), GameMainLogic.getString(3), 0x4cd3f5);
                                    add(gameTip);
                                } else {
                                    gl.newGame();
                                    gl.loadGameLevel(0);
                                }
                                break;
                            case 1:
                                loadGame();
                                break;
                            case 2:
                                gl.loadGameSound(1);
                                break;
                            case 3:
                                gl.loadGameHelpAbout(0);
                                break;
                            case 4:
                                gl.loadGameHelpAbout(1);
                                break;
                            case 5:
                                gl.loadGameExit(0);
                                break;
                            default:
                                break;
                        }
                    } else if (Constant.SP.equals("MM")) {
                        switch (menuSelected) {
                            case 0:
                                if (gl.checkLoadGame()) {
                                    gameTip = new GameTip(40, 120, GameMainLogic.getString(164), GameMainLogic.getString(2), GameMainLogic.getString(3), 0x4cd3f5);
                                    add(gameTip);
                                } else {
                                    gl.newGame();
                                    gl.loadGameLevel(0);
                                }
                                break;
                            case 1:
                                loadGame();
                                break;
                            case 2:
                                gl.loadGameSound(1);
                                break;
                            case 3:
                                gl.loadGameHelpAbout(0);
                                break;
                            case 4:
                                gl.loadGameHelpAbout(1);
                                break;
                            case 5:
                                gl.loadGameExit(0);
                                break;
                            default:
                                break;
                        }
                    } else {
                        switch (menuSelected) {
                            case 0:
                                if (gl.checkLoadGame()) {
                                    gameTip = new GameTip(40, 120, GameMainLogic.getString(164), GameMainLogic.getString(2), GameMainLogic.getString(3), 0x4cd3f5);
                                    add(gameTip);
                                } else {
                                    gl.newGame();
                                    gl.loadGameLevel(0);
                                }
                                break;
                            case 1:
                                loadGame();
                                break;
                            case 2:
                                gl.loadGameSound(1);
                                break;
                            case 3:
                                gl.loadGameHelpAbout(0);
                                break;
                            case 4:
                                gl.loadGameHelpAbout(1);
                                break;
                            case 5:
                                gl.loadGameExit(0);
                                break;
                            default:
                                break;
                        }
                    }
                } else if (type == 1) {
                    if("CM".equals("CM")){
                        switch (menuSelected) {
                            case 0:
                                boolean buyGold = false;
                                if(!buyGold){
                                    Player player = GameMainLogic.getInstance().getPlayer();
                                    // Row 0 buys an item. The loop scans the bag and stops at the
                                    // first null slot; if it reaches the last slot without finding
                                    // one, a bag-full tip is shown and nothing is bought. A bag of
                                    // length 0 skips the loop, and the purchase goes ahead.
                                    int bagSize = player.getBag().length;
                                    for(int i=0;i < bagSize;i++){
                                        if(player.getBag()[i]==null){
                                            break;
                                        }
                                        // 背包已满
                                        if(i==bagSize-1){
                                            gameTip = new GameTip(20, 120, GameMainLogic.getString(231),
                                                    null, null, 0x4cd3f5);
                                            add(gameTip);
                                            return;
                                        }
                                    }
                                }

                                // The item to grant is stored in GameSystem.goodItem before the
                                // billing request starts, and the menu closes right after the
                                // request is made.
                                GameSystem.goodItem = Item.getItem(159);
                                MMBilling.toolName = "\u706b\u9f99\u7b4b";
                                MMBilling.mmbilling.buyGood("MM_PAYCODE_PLACEHOLDER");
                                close();
                                break;
                            case 1:
                                close();
                                break;
                            case 2:
                                gl.loadGameSound(1);
                                break;
                            case 3:
                                gl.loadGameHelpAbout(0);
                                break;
                            case 4:
                                // Row 4 asks for confirmation. When that tip returns 0, event()
                                // closes the current scene and loads the title menu.
                                gameTip = new GameTip(40, 120, GameMainLogic.getString(165), GameMainLogic.getString(2), GameMainLogic.getString(3), 0x4cd3f5);
                                add(gameTip);
                                break;
                            case 5:
                                gl.getGameView().getGameActivity().finish();
                                GameMainLogic.getInstance().exitGame();
                                break;
                        default:
                            break;
                        }
                    }else{
                        switch (menuSelected) {
                            case 0:
                                close();
                                break;
                            case 1:
                                gl.loadGameSound(1);
                                break;
                            case 2:
                                gl.loadGameHelpAbout(0);
                                break;
                            case 3:
                                gameTip = new GameTip(40, 120, GameMainLogic.getString(165), GameMainLogic.getString(2), GameMainLogic.getString(3), 0x4cd3f5);
                                add(gameTip);
                                break;
                            case 4:
                                gl.loadGameExit(0);
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    // 物品菜单处理
                    event(1, this, new Integer(operate[menuSelected]));
                    close();
                }
                break;
            case GameKeyboard.KEY_SOFT_RIGHT:
            case GameKeyboard.KEY_BACK:
                // Back from any menu except the title reports 0, the same value as each operate
                // list's last row, and closes. On the title menu it opens the exit dialog instead.
                if (type != 0) {
                    event(1, this, new Integer(0));
                    close();
                } else {
                    gl.loadGameExit(0);
                }
                break;
        }
    }
    /**
     * 将选中菜单项的背景动画恢复到当前动作的初始帧
     * @param index
     */
    private void resumeMenuBar(int index){
        // Only animated bars have a frame to reset. The action is kept from the stored value, and
        // the frame becomes whatever setActCurrentFrame returns for frame 0.
        if (barType == 2) {
            Animation ani = (Animation) bar;
            int action = ( ( (Integer) itemSelected.elementAt(index)).intValue() >> 16) &
                0xffff;
            int frame = ani.setActCurrentFrame(action, 0);
            int temp = (action << 16) & (~0xffff) | frame;
            itemSelected.setElementAt(new Integer(temp), index);
        }
    }
    /**
     * <p>描述: 加载游戏存档</p>
     */
    private void loadGame() {
        GameMainLogic gl = GameMainLogic.getInstance();
        // The menu closes before the save is loaded. The level id packs the saved map pair as
        // map[0] << 16 | map[1]; e.g. {2, 5} gives 131077.
        if (gl.checkLoadGame()) {
            close();
            gl.loadGame();
            byte map[] = gl.getPlayer().getMap();
            gl.loadGameLevel( (map[0] << 16) | map[1]);
        } else {
            // 没有存档
            gameTip = new GameTip(40, 120, GameMainLogic.getString(166), null, null, 0x4cd3f5);
            add(gameTip);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // 绘图操作

    /**
     * <p>描述: 绘制游戏菜单</p>
     * @param g ICanvas
     */
    public void draw(ICanvas g) {
        // Types above 1 get the tiled frame behind their rows, and only the title menu draws row
        // bars. Rows are drawn from drawIndex for at most menuNum rows, stopping early at the end
        // of items.
        super.draw(g);
        if (type > 1)
            { drawBack(g); }
        for (int i = 0; i < menuNum && drawIndex + i < items.size(); i++) {
            if(type == 0){
                drawMenuBar(g, x, y + i * height, drawIndex + i);
            }
            drawMenuString(g, x, y + i * height, drawIndex + i);

        }
        if (gameTouch != null) {
            gameTouch.draw(g);
        }
    }

    /**
     * <p>描述: 描述菜单背景</p>
     * @param g ICanvas
     */
    private void drawBack(ICanvas g) {
        // The frame is centred on the screen, not on x, and spans only the visible rows: num is
        // the smaller of menuNum and the item count. The fill starts 8 pixels above y and is 16
        // pixels taller than the rows.
        g.setColor(0x122243);
        int num;
        if(menuNum>items.size()){
            num = items.size();
        } else{
            num = menuNum;
        }
        g.fillRect((DeviceInfo.WIDTH - width )>>1,y-8,width, height*num+16);

        // Only the first corner action and the first edge action advance the shared frames, once
        // per draw, and every part then uses those frame numbers.
        cornor_frame = backAni.nextFrame(cornor_act[0], cornor_frame);
        line_frame = backAni.nextFrame(line_act[0], line_frame);
        // Edges are tiled in 8-pixel steps; e.g. width 150 gives 18 tiles covering 144 pixels, and
        // the extra tile at drawX1 fills the last 6 at the right end.
        int count = width >> 3;
        int drawX = (DeviceInfo.WIDTH - width )>>1;
        for (int i = 0; i < count; i++) {
            backAni.draw(g, drawX + (i << 3), y-8, line_act[0], line_frame, 0, false);  // 上
            backAni.draw(g, drawX + (i << 3), height*num+y+8, line_act[1], line_frame, 0, false); // 下
        }

        int drawX1= ((DeviceInfo.WIDTH+width )>>1)-8;
        backAni.draw(g, drawX1, y-8, line_act[0], line_frame, 0, false);  // 上
        backAni.draw(g, drawX1, height*num+y+8, line_act[1], line_frame, 0, false); // 下


        // Side tiles cover the full height including the 8-pixel margins; e.g. height 30 and 3
        // rows give h 106 and 13 tiles, followed by one extra tile at the bottom.
        int h = height*num + 16;
        count = h>>3;
        for (int i = 0; i < count; i++) { // 侧面
            backAni.draw(g, (DeviceInfo.WIDTH - width )>>1, y-8 + (i << 3), line_act[2], line_frame, 0, false); // 左
            backAni.draw(g, (width+DeviceInfo.WIDTH )>>1, y-8 + (i << 3), line_act[3], line_frame, 0, false); // 右
        }
        backAni.draw(g, (DeviceInfo.WIDTH - width )>>1, height*num+y, line_act[2], line_frame, 0, false);  // 左
        backAni.draw(g, (width+DeviceInfo.WIDTH )>>1, height*num+y, line_act[3], line_frame, 0, false); // 右

        // Corners are drawn last so they sit over the ends of the edge tiles.
        backAni.draw(g, (DeviceInfo.WIDTH - width )>>1, y-8, cornor_act[0], cornor_frame, 0, false);  // 左上
        backAni.draw(g, (width+DeviceInfo.WIDTH )>>1, y-8, cornor_act[1], cornor_frame, 0, false); // 右上
        backAni.draw(g, (DeviceInfo.WIDTH - width )>>1, height*num+y+8, cornor_act[2], cornor_frame, 0, false);  // 左下
        backAni.draw(g, (width+DeviceInfo.WIDTH )>>1, height*num+y+8, cornor_act[3], cornor_frame, 0, false); // 右下
    }

    /**
     * <p>描述: 销毁菜单</p>
     */
    public void destroy() {
        // Releases the bar graphics according to barType, then clears and drops every list. After
        // this items is null, so the menu must not be drawn or given keys again.
        if (barType == 1) {
            ( (ImageModule) bar).dispose();
        } else if (barType == 2) {
            ( (Animation) bar).dispose();
        }
        if (itemBar != null) {
            itemBar.removeAllElements();
            itemBar = null;
        }
        if (itemSelected != null) {
            itemSelected.removeAllElements();
            itemSelected = null;
        }
        if (items != null) {
            items.removeAllElements();
            items = null;
        }
        // backAni is loaded only by some constructor paths, so it may be null here.
        if(backAni !=null){
            backAni.dispose();
            backAni = null;
        }
        cornor_act = null;
        line_act = null;
        operate = null;
        removeAll();
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Event响应

    /**
     * <p>描述: 菜单Event事件响应</p>
     * @param evt int
     * @param win Object
     * @param value Object
     */
    public void event(int evt, Object win, Object value) {
        // Runs the parent's handling first. After that, only a type-1 result of 0 from the tip
        // currently held in gameTip acts: on the title menu it confirms a new game, and elsewhere
        // it confirms the return to the title menu.
        super.event(evt, win, value);
        if (evt == 1) {
            if (win == gameTip) {
                if (( (Integer) value).intValue() == 0) {
                    GameMainLogic gl = GameMainLogic.getInstance();
                    if (type == 0) { // 新游戏
                        gl.newGame();
                        gl.loadGameLevel(0);
                    } else { // 回到主菜单
                        // The current scene, if there is one, is closed before the title menu
                        // loads, and then this menu closes.
                        Scene scene = gl.getScene();
                        if (scene != null) {
                            scene.close();
                        }
                        gl.loadGameMenu(0);
                        close();
                    }
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // 调试操作

    /**
     * <p>描述: 游戏调试</p>
     */
    public void inputDebugStart() {
        // Opens a form with six entries: labels at the even indexes, and entries 1, 3 and 5 set to
        // view kind 2. formCallback later reads those three entries.
        GameView gv = GameMainLogic.getInstance().getGameView();

        int[] views = new int[6];
        views[1] = 2;
        views[3] = 2;
        views[5] = 2;

        String[] values = new String[] {
            "大地图：",
            "",
            "小地图：",
            "",
            "剧情值：",
            "" };

        if (views != null && values != null) {
            gv.getGameActivity().openForm(this, views, values);
        }
    }

    /**
     * Parses form entries 1, 3 and 5 as integers, starts a new game with the third as story state,
     * and loads level map1 << 16 | map2; e.g. 3 and 7 give 196615. A non-numeric entry stops
     * before newGame, so nothing changes, and null is returned in both cases.
     */
    public String formCallback(Activity activity) {
        GameMainLogic gl = GameMainLogic.getInstance();
        TextView textView = (TextView) ( (FormActivity) activity).get(1);
        try {
            int map1 = Integer.parseInt(textView.getText().toString());
            textView = (TextView) ( (FormActivity) activity).get(3);
            int map2 = Integer.parseInt(textView.getText().toString());
            textView = (TextView) ( (FormActivity) activity).get(5);
            int storyState = Integer.parseInt(textView.getText().toString());

            gl.newGame();
            gl.setStoryState(storyState);
            gl.loadGameLevel( (map1 << 16) | map2);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return null;
    }
    @Override
    public void onFocusChanged(boolean focused) {
        super.onFocusChanged(focused);
    }
}
