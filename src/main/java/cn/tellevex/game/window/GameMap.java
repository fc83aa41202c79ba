/*
 * Shows a scrollable map of level points joined by lines, built from tables returned by Lua, and
 * turns key and touch input into selection changes, scrolling or loading a level. Type 0 is the
 * full-screen world map: it has a background image, animated point icons, a selection marker and a
 * bottom description panel. Any other type is a small map of plain squares that scrolls while a
 * direction key is held. init must run before draw or input, because it fills points, lines and
 * the name and description rows through setGameMap. Every drawn position is the stored point plus
 * offX/offY, a shared scroll offset that dragging, reLocate's animation and the small map's move
 * step all change.
 */
package cn.tellevex.game.window;

import cn.tellevex.game.domain.Player;
import cn.tellevex.game.engine.DeviceInfo;
import cn.tellevex.game.main.GameKeyboard;
import cn.tellevex.game.main.GameMainLogic;
import cn.tellevex.game.main.GameMusic;
import cn.tellevex.game.main.TMFunctions;
import cn.tellevex.game.util.Constant;
import cn.zaldelor.engine.Animation;
import cn.zaldelor.engine.BitmapRef;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.engine.ImageModule;
import cn.zaldelor.lua.BaseLib;
import cn.zaldelor.lua.LuaClosure;
import cn.zaldelor.lua.LuaState;
import cn.zaldelor.lua.LuaTable;
import cn.zaldelor.lua.ResourceManager;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

public class GameMap extends AbstractWindow implements IWindow {
    /**
     * Height in pixels of the description panel under the map area, which starts at y 260; the
     * text box uses BOTTOM - 18 = 82 of it.
     */
    private static final byte BOTTOM = 100;
    /**
     * Example: a line from point 3 to point 5 is stored as 3 | 5 << 8 = 0x503, so only point
     * indices up to 255 can be joined.
     */
    private int[]  lines;                             //线的数据：低8位为起点在points中的index，8-15位为终点在points中的index
    /**
     * Example: x 120, y 200 packs to 120 | 200 << 16; the frame field is rewritten on every draw,
     * while the other fields stay as addPoint set them.
     */
    private long[] points;                            //点的数据：0-15位为x，16-31位为y，32-47位为图片的id，48-62位为当前帧
    
    /**
     * Row 0 holds the text shown when the player has the map and row 1 the text shown when not;
     * the small map uses only row 0.
     */
    private String[][] pNames;                       //点的名字
    private String[][] pDesc;                        //点的描述
    /**
     * Added to every point and to the background when drawing; dragging keeps them at or below 0,
     * and on the world map also stops the background's right and bottom edges from coming inside
     * the screen width and the 260-pixel map area.
     */
    private int offX, offY;//画面移动偏移量
    /**
     * Last pointer position; each drag event moves the map by the change since this point.
     */
    private int oriX, oriY;//触屏移动原始坐标
    /**
     * True from a press until the pointer moves more than 7 pixels; only a release with it still
     * true counts as a tap.
     */
    private boolean bTouched;//触屏是否为点击（未拖动）


    /**
     * Index into points of the highlighted map; it is also the level index passed to
     * loadGameLevel.
     */
    private int selected = 0;                         //当前地图的index
    /**
     * Holds an ImageModule or an Animation, chosen by the point_file suffix; isAnimation tells
     * which cast to use.
     */
    private Object pObj;                              //地图点的预览图片
    private boolean isAnimation;                      //图片还是Animation
    
    private BitmapRef background;                     //地图背景

    /**
     * Image or act id of the marker drawn over the selected point.
     */
    private short selected_id;                        //当前地图点的图片的id
    /**
     * Current frame of the marker when it is animated; draw advances it each frame.
     */
    private short selectedFrame;

    private GameText gt;
    /**
     * 0 selects the world map; any other value selects the small map.
     */
    private byte type;

    //地图移动动画的变量
    private byte move;                                //地图移动的方向：4、8、16、32
    /**
     * Frames left in reLocate's scroll; draw adds stepX/stepY once per frame and counts this down
     * to 0.
     */
    private byte moveFrame;                            //移动的帧数
    private int stepX, stepY;	                        //每一帧移动的步长
    
    /**
     * Loaded only for type 0; its acts frame the bottom panel.
     */
    private Animation ani;
    private int cornor_frame;
    /**
     * Corner acts, drawn top-left, top-right, bottom-left, bottom-right in that order.
     */
    private int[] cornor_act = {4, 5, 6, 7};
    private int line_frame ;
    /**
     * Edge acts, used for the top, bottom, left and right edges in that order.
     */
    private int[] line_act = {8, 9, 10, 11};

    private int levelLimited = 2;
    /**
     * Index of a newly opened map taken from the player, or -1; init selects it first, and its
     * label blinks until that level is entered.
     */
    private int newMap;

    /**
     * Only type 0 gets a full-screen window and the frame animation, since only it draws the
     * bottom panel; both act groups start at frame 0.
     */
    public GameMap(int type) {
        this.type = (byte) type;
        if (type == 0) {
            setFullScreen(true);
            ani = Animation.load("I_System.xani");
            cornor_frame = ani.setActCurrentFrame(cornor_act[0], 0);
            line_frame = ani.setActCurrentFrame(line_act[0], 0);
        }
    }


    /**
     * Gets the map data from Lua and fills points and lines. The returned table holds the points
     * at index 1, the lines at 2 and, for type 0, the background path at 3.
     */
    public void init() {
        GameMainLogic gl = GameMainLogic.getInstance();
        Player p = gl.getPlayer();

        if (type == 0) {
            newMap = p.getNewMap();
            if (newMap != -1) {
                // A freshly opened map takes precedence over the player's current map.
                selected = newMap;
            } else {
                selected = p.getMap()[0];
            }
            LuaClosure luaExecutor = (LuaClosure) gl.getLuaState().getEnvironment().rawget("gameMapGroup");
            LuaTable map = (LuaTable) gl.getLuaState().call(luaExecutor, this, null, null);
            // The background has to be set before setGameMap, because its centring clamps against
            // the background's size.
            background = ResourceManager.getBitmapRef(BaseLib.rawTostring(map.rawget(3)));
            setGameMap((LuaTable) map.rawget(1), (LuaTable) map.rawget(2));
            // Built after setGameMap because pDesc is filled there; row 0 is used when the player
            // has the selected map.
            gt = new GameText();
            gt.setTxtMode(0, 0, 0x87b0);
            if (p.isHaveMap(selected)) {
                gt.init(pDesc[0][selected], 20, 270, 560, (BOTTOM - 18));
            } else {
                gt.init(pDesc[1][selected], 20, 270, 560, (BOTTOM - 18));
            }
            gl.changeGameState(Constant.GAME_STATE_PAUSE);
            GameMusic music = gl.getMusic();
            if (GameMainLogic.getInstance().isSoundOn()) {
                music.play(true);
            }            
        }
        else {
            LuaClosure luaExecutor = (LuaClosure) gl.getLuaState().getEnvironment().rawget("gameMap");
            // The small map passes the player's current map id, wrapped as a Long for the Lua
            // call.
            LuaTable map = (LuaTable) gl.getLuaState().call(luaExecutor, new Long(p.getMap()[0]), null, null);
            setGameMap((LuaTable) map.rawget(1), (LuaTable) map.rawget(2));
        }
    }
    /**
     * Point ids are used directly as array indices, so the Lua list must number its points 0 to
     * n-1. Coordinates are map pixels before the offset is added.
     */
    private void setGameMap(LuaTable ltPoings, LuaTable ltLines) {

        int n = ltPoings.len();
        if (type == 0) {
            //点的数据
            String file = BaseLib.rawTostring(ltPoings.rawget("point_file"));
            // selected_id picks the image or act used for the selection marker.
            selected_id = (short) BaseLib.rawTonumber(ltPoings.rawget("selected_id")).longValue();
            if (file.endsWith("xmod")) {
                pObj = ImageModule.load(file);
            } else if (file.endsWith("xani")) {
                pObj = Animation.load(file);
                selectedFrame = ((Animation) pObj).setActCurrentFrame(selected_id, 0);
                isAnimation = true;
            }
            // Arrays are sized by the Lua list length, so an id of n or more would fall outside
            // them.
            points = new long[n];
            pNames = new String[2][n];
            pDesc = new String[2][n];
            for (int i = 1; i <= n; i++) {
                LuaTable point = (LuaTable) ltPoings.rawget(i);
                int id = (int) BaseLib.rawTonumber(point.rawget("id")).longValue();
                int x = (int) BaseLib.rawTonumber(point.rawget("x")).longValue();
                int y = (int) BaseLib.rawTonumber(point.rawget("y")).longValue();
                int openid = (int) BaseLib.rawTonumber(point.rawget("open_id")).longValue();
                int closeid = (int) BaseLib.rawTonumber(point.rawget("close_id")).longValue();
                LuaTable names = (LuaTable) point.rawget("name");
                LuaTable descs = (LuaTable) point.rawget("desc");
                addPoint(id, x, y, openid, closeid, names, descs);
                // Centres the view on the selected point by putting it near screen position (300,
                // 180), unless that would scroll past the top-left corner or beyond the
                // background's far edges.
                if (selected == id) {//定位
                    // A point already inside the first screen width and the 260-pixel map area
                    // leaves the offset at 0.
                    if (x > DeviceInfo.WIDTH || y > 260) {//超出屏幕才移动
                        // Example: with a 600-wide screen, a 900-wide background and x 700, offX =
                        // 300 - 700 = -400, which is raised to 600 - 900 = -300 so the background
                        // still reaches the right edge.
                        offX = 300 - x;
						offX = offX > 0 ? 0 : offX;
						offY = 180 - y;
						offY = offY > 0 ? 0 : offY;
						if (background != null) {
							if (DeviceInfo.WIDTH > offX + background.getBitmap().getWidth()) {
								offX = DeviceInfo.WIDTH - background.getBitmap().getWidth();
							}
							if (260 > offY + background.getBitmap().getHeight()) {
								offY = 260 - background.getBitmap().getHeight();
							}
						}
                    }
                }
            }
        } else {
            points = new long[n];
            pNames = new String[1][n];
            GameMainLogic gl = GameMainLogic.getInstance();
            Player p = gl.getPlayer();
            for (int i = 1; i <= n; i++) {
                LuaTable point = (LuaTable) ltPoings.rawget(i);
                int id = (int) BaseLib.rawTonumber(point.rawget("id")).longValue();
                String name = BaseLib.rawTostring(point.rawget("name"));
                int x = (int) BaseLib.rawTonumber(point.rawget("x")).longValue();
                int y = (int) BaseLib.rawTonumber(point.rawget("y")).longValue();
                addPoint(id, x, y, name);
                if (p != null) {
                    // The small map centres on the player's position, map entry 1, without
                    // clamping.
                    if (p.getMap()[1] == id) {
                        offX = 300 - x;
                        offY = 180 - y;
                    }
                }
            }
        }

        //线的数据
        n = ltLines.len();
        lines = new int[n];
        for (int i = 1; i <= n; i++) {
            LuaTable item = (LuaTable) ltLines.rawget(i);
            int pFrom = (int) BaseLib.rawTonumber(item.rawget(1)).longValue();
            int pTo = (int) BaseLib.rawTonumber(item.rawget(2)).longValue();
            // Each index is masked to 8 bits before packing.
            lines[i - 1] = (pFrom & 0xff) | (pTo << 8 & 0xff00);
        }
    }

    /**
     * If the player has the map, the open image replaces the closed one; for an Animation, that
     * act's starting frame is stored as well. Each entry of names or descs fills one row, so more
     * than two entries would overrun the arrays.
     */
    private void addPoint(int id, int x, int y, long openid, long closeid, LuaTable names, LuaTable descs) {
        Player p = GameMainLogic.getInstance().getPlayer();
        if (p != null) {
            if (p.isHaveMap(id)) {
                closeid = openid;
            }
        }
        long frame = 0;
        if (isAnimation) {
            frame = ((Animation) pObj).setActCurrentFrame((int) closeid, 0);
        }
        long point = ((long)x) & 0xffff;
        point |= (y << 16) & 0xffff0000;
        // Image id goes into bits 32-47 and the start frame into bits 48-62; bit 63 stays clear.
        point |= (closeid << 32) & 0x0000ffff00000000L;
        point |= (frame << 48) & 0x7fff000000000000L;
        points[id] = point;
        int len = names.len();
        for (int i = 1; i <= len; i++) {
            pNames[i - 1][id] = BaseLib.rawTostring(names.rawget(i));
        }
        len = descs.len();
        for (int i = 1; i <= len; i++) {
            pDesc[i - 1][id] = BaseLib.rawTostring(descs.rawget(i));
        }
    }

    /**
     * For pointer events, key carries x in its upper 16 bits and y in its lower 16 bits; other
     * events pass a key code.
     */
    public void keyEventHandler(int key, int evt) {
        //按键
        if (evt == GameKeyboard.KEY_RELEASED) {
            // Any release stops the small map's continuous scroll.
            move = 0;
        } else {
            GameMainLogic gl = GameMainLogic.getInstance();
            //拖动屏幕
            if (evt == GameKeyboard.POINTER_PRESSED) {
                oriX = (key >> 16) & 0xffff;
                oriY = key & 0xffff;
                bTouched = true;
            } else if (evt == GameKeyboard.POINTER_DRAGGED) {
                // Deltas are taken from the previous event, so each drag moves the map by the
                // finger's latest step only.
                int dltX = ((key >> 16) & 0xffff) - oriX;
                int dltY = (key & 0xffff) - oriY;
                // 移动超过7像素则不再算作点击
                if (bTouched && (Math.abs(dltX) > 7 || Math.abs(dltY) > 7)) {
                    bTouched = false;
                }
                // Same clamping as setGameMap: never above 0, and for the world map never past the
                // background's right or bottom edge.
                offX += dltX;
                offX = offX > 0 ? 0 : offX;
                offY += dltY;
                offY = offY > 0 ? 0 : offY;
                oriX = ((key >> 16) & 0xffff);
                oriY = (key & 0xffff);
                if (background != null) {
					if (DeviceInfo.WIDTH > offX + background.getBitmap().getWidth()) {
						offX = DeviceInfo.WIDTH - background.getBitmap().getWidth();
					}
					if (260 > offY + background.getBitmap().getHeight()) {
						offY = 260 - background.getBitmap().getHeight();
					}
				}
            } else if (evt == GameKeyboard.POINTER_RELEASED) {
                // A release after a drag only ends the drag.
                if (!bTouched) {
                    return;
                }
                //点选地图
                int px = (key >> 16) & 0xffff;
                int py = key & 0xffff;
                // Coordinates must not reach the switch as a key code, so key stays NONE unless
                // the tap hits a point.
                key = Constant.NONE;//触摸坐标不作按键，点中地图点才进入关卡

                for (int i = 0; i < points.length; i++) {
                    // The hit box reaches 48 pixels either side of a spot 40 left of and 20 above
                    // the point, and the first point that matches wins. Example: a point drawn at
                    // x 200 matches taps from x 112 to 208.
                    int x = (int) ((points[i] & 0xffffL)) + offX - 40;
                    int y = (int) ((points[i] >> 16 & 0xffffL)) + offY - 20;
                    boolean bMatch = (Math.abs(px - x) <= 48
                            && Math.abs(py - y) <= 48);
                    if (bMatch) {
                        Player p = GameMainLogic.getInstance().getPlayer();
                        // Tapping the already selected map, when the player has it, acts as key 53
                        // and enters it; any other hit only moves the selection.
                        if (selected == i && p.isHaveMap(i)) {
                            key = 53;//进入关卡
                            break;
                        } else {
                            selected = i;
                            if (type != 0) {
                                break;//小地图没有描述
                            }
                            if (p != null && p.isHaveMap(selected)) {
                                gt.init(pDesc[0][selected], 20, 270, 560, (BOTTOM - 18));
                            } else {
                                gt.init(pDesc[1][selected], 20, 270, 560, (BOTTOM - 18));
                            }
                        }
                        break;
                    }
                }
            }
            // Pressed and dragged events carry packed coordinates, so they are turned into NONE
            // and skip every case.
            switch (evt == GameKeyboard.POINTER_PRESSED || evt == GameKeyboard.POINTER_DRAGGED ? Constant.NONE : key) {
                // Number keys and arrows share cases. On the world map they step the selection and
                // scroll it into view; on the small map they set a continuous scroll that lasts
                // until release.
                case GameKeyboard.KEY_RIGHT:
                case 56://南
                    if (type == 0) {
                        choseMap(Constant.RIGHT);
                        reLocate();
                    } else {
                        move = Constant.RIGHT;
                    }
                    break;
                case GameKeyboard.KEY_UP:
                case 50://北
                    if (type == 0) {
                        choseMap(Constant.UP);
                        reLocate();
                    } else {
                        move = Constant.UP;
                    }
                    break;
                case GameKeyboard.KEY_DOWN:
                case 54://东
                    if (type == 0) {
                        choseMap(Constant.DOWN);
                        reLocate();
                    } else {
                        move = Constant.DOWN;
                    }
                    break;
                case GameKeyboard.KEY_LEFT:
                case 52://西
                    if (type == 0) {
                        choseMap(Constant.LEFT);
                        reLocate();
                    } else {
                        move = Constant.LEFT;
                    }
                    break;
                // Only a map the player has can be entered. The level index goes in the upper 16
                // bits of loadGameLevel's argument, and entering the newly opened map clears the
                // player's new-map mark.
                case GameKeyboard.KEY_FIRE:
                case 53://进入关卡
                    {
                        Player p = gl.getPlayer();
                        if (p != null) {
                            if (p.isHaveMap(selected)) {

                                if ("CM".equals("CM")) {
                                    // Every path below ends in the same loadGameLevel call and
                                    // new-map reset; when levelLimited is set, the result of the
                                    // Lua pay function is read first.
                                    if (p.levelLimited) {// 验证计费
                                        LuaState luaState = gl.getLuaState();
                                        LuaClosure callback = (LuaClosure) luaState.getEnvironment().rawget("pay");
                                        if (callback != null) {
                                            Object ret = luaState.call(callback, new Long(0L), null, null);
                                            if (ret != null) {
                                                LuaTable pays = (LuaTable) ret;
                                                BaseLib.rawTostring(pays.rawget("billingIndex"));
                                                LuaTable ltLevel = (LuaTable) pays.rawget("level");
                                                if (selected == BaseLib.rawTonumber(ltLevel.rawget(2)).intValue()) {
                                                    boolean activate = true;
                                                    if (!activate) {
                                                        gl.getGameView().pay(pays, 0);
                                                        gl.loadGameLevel(selected << 16);
                                                        if (selected == newMap) {
                                                            p.setNewMap(-1);                                                            
                                                        }
                                                    } else {
                                                        gl.loadGameLevel(selected << 16);
                                                        if (selected == newMap) {
                                                            p.setNewMap(-1);
                                                        }
                                                    }
                                                } else {
                                                    gl.loadGameLevel(selected << 16);
                                                    if (selected == newMap) {
                                                        p.setNewMap(-1);                                                        
                                                    }
                                                }
                                            } else {
                                                gl.loadGameLevel(selected << 16);
                                                if (selected == newMap) {
                                                    p.setNewMap(-1);                                                    
                                                }
                                            }
                                        } else {
                                            gl.loadGameLevel(selected << 16);
                                            if (selected == newMap) {
                                                p.setNewMap(-1);                                                
                                            }
                                        }
                                    } else {
                                        gl.loadGameLevel(selected << 16);
                                        if (selected == newMap) {
                                            p.setNewMap(-1);                                            
                                        }
                                    }
                                } else {
                                    gl.loadGameLevel(selected << 16);
                                    if (selected == newMap) {
                                        p.setNewMap(-1);                                        
                                    }
                                }                           
                            }
                        }
                    }
                    break;
            }
        }

    }

    /**
     * Moves selected one place through the points, wrapping at both ends, then reloads the
     * description. Directions with a bit of 0x14 set step forward. Example: with 5 points, forward
     * from 4 gives 0 and backward from 0 gives 4.
     */
    private void choseMap(byte dir) {
        if ((dir & 0x14) != 0) {
            selected++;
            if (selected >= points.length) {
                selected = 0;
            }
        } else {
            selected--;
            if (selected < 0) {
                selected = points.length - 1;
            }
        }
        Player p = GameMainLogic.getInstance().getPlayer();
        if (p != null && p.isHaveMap(selected)) {
            gt.init(pDesc[0][selected], 20, 270, 560, (BOTTOM - 18));
        } else {
            gt.init(pDesc[1][selected], 20, 270, 560, (BOTTOM - 18));
        }
    }

    /**
     * Small-map point: holds only its position and one name, so bits 32-62 stay 0.
     */
    private void addPoint(int id, int x, int y, String name) {
        long point = ((long)x) & 0xffff;
        point |= (y << 16) & 0xffff0000;
        points[id] = point;
        pNames[0][id] = name;
    }
    
    /**
     * Starts a 5-frame scroll when the selected point is within 32 pixels of the map area's edges,
     * aiming for the same clamped target as setGameMap. Steps use integer division; for example,
     * moving from 0 to -403 goes -80 per frame and stops at -400.
     */
    private void reLocate() {
        int x = (int) ((points[selected] & 0xffffL));
        int y = (int) ((points[selected] >> 16 & 0xffffL));
        int tempX,tempY;
        if (offX + x <= 32 || offX + x >= 568
                || offY + y <= 32 || offY + y >= 260) {
            tempX = 300 - x;
            tempX = tempX > 0 ? 0 : tempX;
            tempY = 180 - y;
            tempY = tempY > 0 ? 0 : tempY;
            if (background != null) {
                if (DeviceInfo.WIDTH > tempX + background.getBitmap().getWidth()) {
                    tempX = DeviceInfo.WIDTH - background.getBitmap().getWidth();
                }
                if (260 > tempY + background.getBitmap().getHeight()) {
                    tempY = 260 - background.getBitmap().getHeight();
                }
            }
            moveFrame = 5;
            stepX = (tempX - offX) / moveFrame;
            stepY = (tempY - offY) / moveFrame;
        }        
    }

    /**
     * Unpacks each line into its two point indices and draws a 3-pixel line between their scrolled
     * positions.
     */
    private void drawLine(ICanvas g) {//画线
        for (int i = 0; i < lines.length; i++) {
            short pIndex1 = (short) (lines[i] & 0xff);//线的起点
            short pIndex2 = (short) ((lines[i] >> 8) & 0xff);//线的终点
            int x1 = (int) ((points[pIndex1] & 0xffffL));
            int y1 = (int) ((points[pIndex1] >> 16 & 0xffffL));
            int x2 = (int) ((points[pIndex2] & 0xffffL));
            int y2 = (int) ((points[pIndex2] >> 16 & 0xffffL));
            TMFunctions.drawLine(g, x1 + offX, y1 + offY, x2 + offX, y2 + offY, 0x7087b0, 3);//画线
            
        }
    }

    /**
     * Drawing order matters: the background goes first, then the child windows through super.draw,
     * then lines and points, and on the world map the bottom panel on top.
     */
    public void draw(ICanvas g) {
        //移动地图
		if(type == 1){
			switch (move) {
				case Constant.LEFT:
					offX += 60;
					break;
				case Constant.RIGHT:
					offX -= 60;
					break;
				case Constant.UP:
					offY += 60;
					break;
				case Constant.DOWN:
					offY -= 60;
					break;
			}
			g.fillTransparentRect(0, 0, DeviceInfo.WIDTH, DeviceInfo.HEIGHT, 0x122243, 70);
		}
        else{
			// Advances reLocate's scroll by one step per frame.
			if (moveFrame > 0) {
				offX += stepX;
				offY += stepY;
				moveFrame--;
			}
			if (background != null) {
				g.drawImage(background.getBitmap(), offX, offY, ICanvas.TOP | ICanvas.LEFT);
			}
		}
        super.draw(g);
        drawLine(g);
        drawPoint(g);
        if (type == 0) {
			drawBottom(g);
        }

    }
    /**
     * On the world map, each point's icon is drawn and its animation frame is written back into
     * the packed value. The selection marker is drawn last, at the selected point, so it sits over
     * the icons.
     */
    private void drawPoint(ICanvas g) {
        if (type == 0) {
            // These stay 0 if selected matches no point, which puts the marker at the corner.
            int selectX = 0;
            int selectY = 0;            
            for (int i = 0; i < points.length; i++) {
                int x = (int) ((points[i] & 0xffffL)) + offX;
                int y = (int) ((points[i] >> 16 & 0xffffL)) + offY;
                long id = points[i] >> 32 & 0xffffL;
                long frame = points[i] >> 48 & 0x7fffL;
                if (isAnimation) {                                       
                    frame = ((Animation) (pObj)).nextFrame((int) id, (int) frame);                    
                    ((Animation) (pObj)).draw(g, x, y, (int) (id), (int) frame, 0, false);
                    
                    // Clears only bits 48-62, keeping the position and image id.
                    points[i] &= 0x8000ffffffffffffL;
                    points[i] |= (frame << 48) & 0x7fff000000000000L;
                    
                } else {
                    ((ImageModule) (pObj)).draw(g, x, y, (int) (id), ICanvas.HCENTER | ICanvas.VCENTER);
                }
                //画字
                if (i == selected) {
                    selectX = x;
                    selectY = y;
                }
                // The newly opened map's label switches between its two prefixed strings every 4
                // ticks, so it blinks.
                if (newMap == i) {
                    if (GameMainLogic.getCurrentTicks() % 8 < 4) {
                        GameText.drawString(g, "\\c000033ff6600" + GameMainLogic.getString(167) + pNames[0][i], x, y - GameText.TXT_H, 0, ICanvas.HCENTER);
                    } else {
                        GameText.drawString(g, "\\c00003333ff00" + GameMainLogic.getString(167) + pNames[0][i], x, y - GameText.TXT_H, 0, ICanvas.HCENTER);
                    }
                } else {
                    Player p = GameMainLogic.getInstance().getPlayer();
                    // Row 0 holds the name when the player has the map, row 1 when not.
                    if (p.isHaveMap(i)) {
                        GameText.drawString(g, pNames[0][i], x, y - GameText.TXT_H, 0, ICanvas.HCENTER);
                    } else {
                        GameText.drawString(g, pNames[1][i], x, y - GameText.TXT_H, 0, ICanvas.HCENTER);
                    }
                }
            }
            if (isAnimation) {
                selectedFrame = ((Animation) (pObj)).nextFrame(selected_id, selectedFrame);
                ((Animation) (pObj)).draw(g, selectX, selectY, selected_id, selectedFrame, 0, false);
            } else {
                ((ImageModule) (pObj)).draw(g, selectX, selectY, selected_id, ICanvas.HCENTER | ICanvas.VCENTER);
            }

        } else {
            // Small map: each point is drawn as a 24-pixel square centred on it.
            for (int i = 0; i < points.length; i++) {                
                int x = (int) ((points[i] & 0xffffL)) + offX - 12;
                int y = (int) ((points[i] >> 16 & 0xffffL)) + offY - 12;                
                g.setColor(0xc0c0c0);
                g.fillRect(x, y, 24, 24);
                g.setColor(0xf29400);
                g.drawRect(x, y, 24, 24);
            }
        }
    }
    /**
     * Paints the 100-pixel panel under the 260-pixel map area, frames it with 8-pixel tiles and
     * corner pieces, then draws the description text. The top and bottom edges get 584 >> 3 = 73
     * tiles at x 8 to 584; each side gets 84 >> 3 = 10 tiles at y 268 to 340, plus one at 344.
     */
    private void drawBottom(ICanvas g) {
        //背景
        g.setColor(0x76460c);//背景色
		g.fillRect(0, 260, DeviceInfo.WIDTH, BOTTOM);//底部框

        //画上下边
        int w = 584;
        int count = w >> 3;
		for (int i = 0; i < count; i++) {
			//上边
			ani.draw(g,  (i + 1) << 3, 260, line_act[0], line_frame, 0, false);
			//下边
			ani.draw(g,  (i + 1) << 3, DeviceInfo.HEIGHT, line_act[1], line_frame, 0, false);
		}
		//尾巴
		ani.draw(g, 584, 260, line_act[0], line_frame, 0, false);
		ani.draw(g, 584, DeviceInfo.HEIGHT, line_act[1], line_frame, 0, false);

		//画左右边
		int h = 84;
		count = h >> 3;
		for (int i = 0; i < count; i++) {
			//左边
			ani.draw(g, 0, ((i + 1) << 3) + 260, line_act[2], line_frame, 0, false);
			//右边
			ani.draw(g, DeviceInfo.WIDTH, ((i + 1) << 3) + 260, line_act[3], line_frame, 0, false);
		}
		//尾巴
		ani.draw(g, 0, 344, line_act[2], line_frame, 0, false);
		ani.draw(g, DeviceInfo.WIDTH, 344, line_act[3], line_frame, 0, false);

        //画四角
		ani.draw(g, 0, 260, cornor_act[0], cornor_frame, 0, false);
		ani.draw(g, DeviceInfo.WIDTH, 260, cornor_act[1], cornor_frame, 0, false);
		ani.draw(g, 0, DeviceInfo.HEIGHT, cornor_act[2], cornor_frame, 0, false);
		ani.draw(g, DeviceInfo.WIDTH, DeviceInfo.HEIGHT, cornor_act[3], cornor_frame, 0, false);

        if (gt != null) {
            gt.draw(g);
        }
    }
    /**
     * Releases the icon set, the frame animation and the background. The null checks let it run
     * for the small map, which never loads them.
     */
    public void destroy() {
        if (pObj != null) {
            if (isAnimation) {
                ((Animation) pObj).dispose();
            } else {
                ((ImageModule) pObj).dispose();
            }
            pObj = null;
        }
        if (pNames != null) {
            for (int i = 0; i < pNames.length; i++) {
                pNames[i] = null;
            }
            pNames = null;
        }
        if (pDesc != null) {
            for (int i = 0; i < pDesc.length; i++) {
                pDesc[i] = null;
            }
            pDesc = null;
        }
        if (ani != null) {
            ani.dispose();
            ani = null;
        }
        if (background != null) {
            ResourceManager.remove(background);
            background = null;
        }
        cornor_act = null;
        line_act = null;
        lines = null;
        points = null;
        removeAll();
    }
}
