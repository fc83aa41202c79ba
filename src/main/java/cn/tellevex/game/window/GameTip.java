/*
 * Shows a modal tip box with wrapped text: either a timed notice, or a prompt with confirm/cancel
 * labels that reports the choice. Text is wrapped through GameText.getStrings to the screen width
 * minus margins on both sides. On each draw the frame slides left from x = 308 by 20 pixels until
 * it reaches x, and the text and buttons appear only after that. A chosen button raises an event
 * carrying the handler id and the key, tells the optional NPC, and closes the window.
 */
package cn.tellevex.game.window;

import cn.tellevex.game.domain.GameNPC;
import cn.tellevex.game.engine.DeviceInfo;
import cn.tellevex.game.main.GameKeyboard;
import cn.tellevex.game.main.GameMainLogic;
import cn.zaldelor.engine.Animation;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

/**
 * Description : 游戏中的提示窗口
 */
public class GameTip extends AbstractWindow implements IWindow {

    private static int CORNOR = 8;
    private static int LINE_LENGTH = 8;
    private static int LINE_WIDTH = 4;

    private Animation ani;
    /**
     * Action ids for the four corners, in drawing order: top-left, top-right, bottom-left,
     * bottom-right.
     */
    private int[] cornor_act = {4, 5, 6, 7};
    private int cornor_frame;
    /**
     * Action ids for the edges, in drawing order: top, bottom, left, right.
     */
    private int[] line_act = {8, 9, 10, 11};
    private int line_frame;
    private int drawX = 0;

    /**
     * This id is sent back in the high 16 bits of the event value, so that the receiver can tell
     * which prompt answered.
     */
    private int handler;
    private String ok = null;
    private String cancel = null;
    private int x, y;
    private int color;
    private String[] tips;
    /**
     * The box height, set in drawBack. It stays 0 until the first draw, so pointer hits before
     * then cannot reach a button.
     */
    private int height;

    private GameNPC npc;
    private int flash;

    private int ticks;

    public GameTip(int x, int y, String tip, int flash, int color) {
        this.x = x;
        this.y = y;
        this.color = color;
        // The wrap width leaves x on each side plus 16 pixels. For example, a screen width of 640
        // with x = 40 gives 544.
        tips = GameText.getStrings(tip, DeviceInfo.WIDTH - x * 2
                - LINE_WIDTH * 4);
        this.flash = flash;
        // A notice closes after 30 draw calls.
        ticks = 30;
        init();
    }

    /**
     * 带有确定取消的提示
     */
    public GameTip(int x, int y, String tip, String ok, String cancel, int color) {
        this.x = x;
        this.y = y;
        this.ok = ok;
        this.cancel = cancel;
        this.color = color;
        tips = GameText.getStrings(tip, DeviceInfo.WIDTH - x * 2
                - LINE_WIDTH * 4);
        // With ticks at 0, the first draw takes it to -1 and the countdown never reaches 0, so the
        // prompt stays until a button closes it.
        ticks = 0;
        init();
    }

    public void setTip(String tip, long timeMillis) {
        tips = GameText.getStrings(tip, DeviceInfo.WIDTH - x * 2
                - LINE_WIDTH * 4);
        // One tick per 100 ms. For example, 3000 ms gives 30 frames, while values under 100 give 0
        // and so never time out.
        ticks = (int) (timeMillis / 100L); //按游戏帧数定时
    }

    private void init() {
        ani = Animation.load("I_System.xani");
        cornor_frame = ani.setActCurrentFrame(cornor_act[0], 0);
        line_frame = ani.setActCurrentFrame(line_act[0], 0);
        drawX = 308;
    }

    public void setHandler(int handler) {
        this.handler = handler;
    }

    public void setNpc(GameNPC npc) {
        this.npc = npc;
    }

    public void keyEventHandler(int key, int evt) {
        if (evt != GameKeyboard.KEY_RELEASED && evt != GameKeyboard.POINTER_RELEASED && evt != GameKeyboard.POINTER_DRAGGED) {
            // A tip without buttons closes on any press.
            if (ok == null && cancel == null) {
                close();
                return;
            }
            if (evt == GameKeyboard.POINTER_PRESSED) {
                // 点击位置换算为确定/取消按键
                int px = (key >> 16) & 0xffff;
                int py = key & 0xffff;
                if (py > y + height - GameText.TXT_H * 2 && py <= y + height) {
                    if (px < drawX + 75 && px >= drawX) {
                        key = GameKeyboard.KEY_SOFT_LEFT;
                    } else if (px > DeviceInfo.WIDTH - drawX - 75
                            && px <= DeviceInfo.WIDTH - drawX) {
                        key = GameKeyboard.KEY_SOFT_RIGHT;
                    }
                }
            }
            switch (key) {
                case GameKeyboard.KEY_SOFT_LEFT: {
                    if (ok != null) {
                        int result = handler << 16 | key & 0xffff;
                        event(1, this, new Integer(result));
                        if (npc != null)
                            npc.action(true);
                        close();
                    }
                }
                break;
                case GameKeyboard.KEY_SOFT_RIGHT: {
                    if (cancel != null) {
                        int result = handler << 16 | key & 0xffff;
                        event(1, this, new Integer(result));
                        if (npc != null)
                            npc.action(false);
                        close();
                    }
                }
                break;
                default: {

                }
                break;
            }
        }
    }

    public void draw(ICanvas g) {
        ticks--;
        if (ticks == 0) {
            close();
        } else {
            super.draw(g);
            if (flash == 0) {
                drawBack(g);
            }
            // A framed tip shows its text only once the slide has finished. A flashing tip draws
            // no frame and hides its text on ticks where the tick count mod flash is 1; with flash
            // 3, for example, that is ticks 1, 4, 7, and so on.
            if ((flash == 0 && drawX == x) || (flash != 0 && GameMainLogic.getCurrentTicks() % flash != 1)) {
                drawContent(g);
            }
        }
    }

    private void drawBack(ICanvas g) {
        // 绘制框背景
    	if ((drawX - 20) < x) {
            // The step is clamped so the frame stops exactly at x. For x = 40 the steps go 308,
            // 288 ... 48, then 40.
            drawX = x;
        } else {
            drawX -= 20;
        }
        // One extra row of padding is added below the text, and two more rows when there are
        // buttons.
        height = (tips.length + 1) * GameText.TXT_H;
        if (ok != null || cancel != null) {
            height += GameText.TXT_H_H;
        }
        g.fillTransparentRect(drawX, y, DeviceInfo.WIDTH - drawX * 2, height, 0x141824, 80);

        int w = DeviceInfo.WIDTH - drawX * 2 - CORNOR * 2;
        int count;
        // The edge count rounds up so segments cover the full length, and the last one may run
        // past the corner.
        if (w % LINE_LENGTH == 0) {
            count = w / LINE_LENGTH;
        } else {
            count = w / LINE_LENGTH + 1;
        }
        for (int i = 0; i < count; i++) {
            ani.draw(g, drawX + CORNOR + LINE_LENGTH * i, y, line_act[0],
                    line_frame, 0, false);
            ani.draw(g, drawX + CORNOR + LINE_LENGTH * i, y + height,
                    line_act[1], line_frame, 0, false);
        }
        int h = height - CORNOR * 2;
        if (h % LINE_LENGTH == 0) {
            count = h / LINE_LENGTH;
        } else {
            count = h / LINE_LENGTH + 1;
        }
        for (int i = 0; i < count; i++) {
            ani.draw(g, drawX, y + CORNOR + LINE_LENGTH * i, line_act[2],
                    line_frame, 0, false);
            ani.draw(g, DeviceInfo.WIDTH - drawX, y
                    + CORNOR + LINE_LENGTH * i, line_act[3], line_frame, 0, false);
        }

        ani.draw(g, drawX, y, cornor_act[0], cornor_frame, 0, false);
        ani.draw(g, DeviceInfo.WIDTH - drawX, y, cornor_act[1],
                cornor_frame, 0, false);
        ani.draw(g, drawX, y + height, cornor_act[2], cornor_frame, 0,
                false);
        ani.draw(g, DeviceInfo.WIDTH - drawX, y + height,
                cornor_act[3], cornor_frame, 0, false);
    }

    private void drawContent(ICanvas g) {
        // 绘制文字
        long tmpColor = color;
        if (tips.length == 1) {
            // 单列文字
            GameText.drawString(g, tips[0], 300, y
                    + (GameText.TXT_H >> 1), tmpColor, ICanvas.HCENTER);
        } else {
            for (int i = 0; i < tips.length; i++) {
                // The colour is carried over from line to line, so a "\c" code continues to apply
                // to the following lines.
                tmpColor = GameText.drawString(g, tips[i], x + 8, y
                        + GameText.TXT_H * i + (GameText.TXT_H >> 1), tmpColor, 0);
            }
        }
        // 绘制对话框按钮
        g.setColor(color);
        // The pixel width of text string 2 is the spacing unit: the confirm label sits a quarter
        // of that unit in from x, and the cancel label five quarters in from the right margin.
        int width = GameText.SMALL_FONT.stringWidth(GameMainLogic
                .getString(2));
        if (ok != null) {
            g.drawString(ok, x + (width >> 2), y + height - GameText.TXT_H
                    - LINE_WIDTH - (width >> 2), 0);
        }
        if (cancel != null) {
            g.drawString(cancel, DeviceInfo.WIDTH - x - width * 5
                    / 4, y + height - GameText.TXT_H - LINE_WIDTH
                    - (width >> 2), 0);
        }
    }

    public void destroy() {
        removeAll();
    }
}
