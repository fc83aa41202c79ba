/*
 * Wraps text into fixed-width rows, pages through them and draws the current page with optional
 * outline colours and a scrollbar. Either init overload splits the input on newlines and then by
 * pixel width (getStrs) into txtStrs, and initPageData derives the page count from the rows that
 * fit in the box height. Key and pointer events move currentPage, and draw renders that page's
 * rows followed by the scrollbar. Inline "\c" colour codes are skipped when measuring width,
 * parsed while drawing, and the resulting colour is carried from row to row. The static helpers
 * are also used directly by other windows to wrap and draw strings.
 */
package cn.tellevex.game.window;

import cn.tellevex.game.engine.DeviceInfo;
import cn.tellevex.game.main.GameKeyboard;
import cn.tellevex.game.main.GameMainLogic;
import cn.zaldelor.engine.Animation;
import cn.zaldelor.engine.BitmapRef;
import cn.zaldelor.engine.Font;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.engine.ImageModule;
import cn.zaldelor.lua.ResourceManager;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

import java.util.Vector;

/**
 * Description : 文本显示
 */
public class GameText extends AbstractWindow implements IWindow {

    public static final Font SMALL_FONT = Font.getFont(0, 0, 16,
            DeviceInfo.WIDTH);


    // 默认字体大小
    public static final int TXT_W = SMALL_FONT.stringWidth(GameMainLogic
            .getString(1));
    public static final int TXT_H = SMALL_FONT.getHeight();
    public static final int TXT_H_H = SMALL_FONT.getHeight() * 2; //行高两倍

    public static final int COLOR_BLACK = 0x00000000;
    public static final int COLOR_GRAY = 0x00CCCCCC;//系统默认线条颜色
    public static final int COLOR_RED = 0x00FF0000;
    public static final int COLOR_GREEN = 0x0033FF33; //系统标题颜色
    public static final int COLOR_GREEN1 = 0x0099FF33; //底部按钮 亮
    public static final int COLOR_GREEN2 = 0x007087B0; //底部按钮 灭

    public static final int COLOR_GREEN3 = 0x003366;//导航按钮打开进度
    public static final int COLOR_GRAY2 = 0x00726958; //底部按钮 灭
    public static final int COLOR_GRAY3 = 0x00999999; //未点亮的按钮
    public static final int COLOR_TXT = 0x00A2F3F5;    // 默认字体颜色
    public static final int COLOR_BLUE = 0x004CD3F5;  //蓝色
    public static final int COLOR_YELLOW1 = 0x00F29400; //橘色
    public static final int COLOR_YELLOW2 = 0x00FFCC33; //黄色
    public static final int COLOR_TXT_BRIGHT = 0x0087F064; // 明亮字体颜色
    public static final int COLOR_TXT_DARK = 0x00333333; //灰色
    public static final int COLOR_SILVER = 0xC0C0C0; //灰色

    // 滚动方式：翻页，滚动
    public static final byte SCROLL_PAGE = 0;
    public static final byte SCROLL_LINE = 1;


    private String[] txtStrs;
    /**
     * Packs two colours: bits 24–47 hold the outline colour and the low 24 bits the text colour,
     * as written by setTxtMode and unpacked in drawString.
     */
    private long txtColor = 0xFFFFFFL;
    private byte align;
    private int txtW;
    private int txtH;
    private int txtDrawX;
    private int txtDrawY;
    private int rowHeight;
    private int rowsPerPage;
    private int pages;
    private int currentPage;
    private int dragY;

    private int scrollbarType;
    private Object scrollbar;
    private int scroll;
    private int scrollFrame;
    private int cursorType;
    private Object cursor;
    private int cursorId;
    private int cursorFrame;

    private byte ICON_SIZE = 48;

    /**
     * Each non-empty entry is wrapped separately, and empty entries stay as blank rows, so one
     * array element never shares a row with the next. rowsPerPage must come out above zero (height
     * at least TXT_H), because initPageData divides by it.
     */
    public void init(String[] str, int x, int y, int width, int height) {
        txtDrawX = x;
        txtDrawY = y;
        txtW = width;
        txtH = height;
        rowHeight = TXT_H;
        rowsPerPage = height / TXT_H;
        Vector vS = new Vector();
        for (int i = 0; i < str.length; i++) {
            if (str[i].length() == 0) {
                vS.addElement(str[i]);
            } else {
                String[] tstra = getStrs(str[i], width);
                // 加入当前行折行后的各行
                for (int j = 0; j < tstra.length; j++) {
                    vS.addElement(tstra[j]);
                }
            }
        }
        txtStrs = new String[vS.size()];
        vS.copyInto(txtStrs);
        initPageData();
    }

    /**
     * The newline scan keeps empty segments. "a\nb" gives "a","b", a trailing newline adds a final
     * "" row, and an empty string gives no rows at all.
     */
    public void init(String str, int x, int y, int width, int height) {
        txtDrawX = x;
        txtDrawY = y;
        txtW = width;
        txtH = height;
        rowHeight = TXT_H;
        rowsPerPage = height / TXT_H;
        int l = str.length();
        int index = 0, flag = 0;
        Vector v = new Vector();
        while (index < l) {
            if (str.substring(index, index + 1).equals("\n")) {
                v.addElement(str.substring(flag, index));
                if (index == l - 1) {
                    v.addElement("");
                }
                flag = index + 1;
                ++index;
            } else if ((++index) >= l) {
                v.addElement(str.substring(flag, index));
            }
        }
        Vector vS = new Vector();
        String[] stra = new String[v.size()];
        v.copyInto(stra);
        for (int i = 0; i < stra.length; i++) {
            if (stra[i].length() == 0) {
                vS.addElement(stra[i]);
            } else {
                String[] tstra = getStrs(stra[i], width);
                // 加入当前行折行后的各行
                for (int j = 0; j < tstra.length; j++) {
                    vS.addElement(tstra[j]);
                }
            }
        }
        txtStrs = new String[vS.size()];
        vS.copyInto(txtStrs);
        initPageData();
    }

    private void initPageData() {
        // Ceiling division. For example, 23 rows with 10 per page gives 2 and then 3 pages, and
        // currentPage resets to the first page.
        pages = txtStrs.length / rowsPerPage;
        if (txtStrs.length % rowsPerPage != 0) {
            pages++;
        }
        currentPage = 0;
    }

    public void setTxtMode(int align, int backColor, int color) {
        this.align = (byte) align;
        // 高位存描边颜色，低24位存字体颜色
        txtColor = (((((long) backColor) << 24) & 0xffffff000000L) | color);
    }

    /**
     * Also true when there is no text, since pages is then 0.
     */
    public boolean isEnd() {
        return pages <= currentPage + 1;
    }

    public void keyEventHandler(int key, int evt) {
        // Releases are ignored, so each action is taken once, on press or drag.
        if (evt != GameKeyboard.KEY_RELEASED && evt != GameKeyboard.POINTER_RELEASED) {
            if (evt == GameKeyboard.POINTER_PRESSED) {
                dragY = key & 0xffff;
            } else if (evt == GameKeyboard.POINTER_DRAGGED) {
                // 拖动超过50时，才响应为滑动事件
                int processY = key & 0xffff;
                // Dragging 50+ pixels down maps to key 50 (previous page), and dragging up maps to
                // 56 (next page). Resetting dragY lets each further 50 pixels flip another page.
                if (processY - dragY > 50) {
                    key = 50;
                    dragY = processY;
                } else if (dragY - processY > 50) {
                    key = 56;
                    dragY = processY;
                }
            }
            switch (key) {
                // 向后翻页
                case GameKeyboard.KEY_LEFT:
                case GameKeyboard.KEY_DOWN:
                case 52:
                case 56: {
                    // Paging is clamped to the range 0..pages-1, so extra presses at either end do
                    // nothing.
                    if (currentPage < pages - 1) {
                        currentPage++;
                    }
                }
                break;
                // 向前翻页
                case GameKeyboard.KEY_RIGHT:
                case GameKeyboard.KEY_UP:
                case 50:
                case 54: {
                    if (currentPage > 0) {
                        currentPage--;
                    }
                }
                break;
            }
        }
    }

    /**
     * Nothing is stored unless both objects are given. Type 0 keeps the object as a colour, which
     * drawScrollBar reads as a Long, and types 1–3 expect a String path loaded as a bitmap, an
     * ImageModule or an Animation. For type 0 the scroll argument is later used as the bar's pixel
     * width, and for types 2–3 as the module/action id.
     */
    public void initScrollBar(int scrollbarType, Object scrollbar, int scroll, int cursorType,
                              Object cursor, int cursorId) {
        // 滚动条信息
        if (scrollbar == null || cursor == null) return;
        this.scrollbarType = scrollbarType;
        this.scroll = scroll;
        this.scrollbar = scrollbar;
        // 滑块信息
        this.cursorType = cursorType;
        this.cursor = cursor;
        this.cursorId = cursorId;
        switch (scrollbarType) {
            case 0:
                // 颜色不处理
                break;
            case 1:
                this.scrollbar = ResourceManager.getBitmapRef((String) scrollbar);
                break;
            case 2:
                this.scrollbar = ImageModule.load((String) scrollbar);
                break;
            case 3:
                this.scrollbar = Animation.load((String) scrollbar);
                // 播放动画
                scrollFrame = ((Animation) this.scrollbar).setActCurrentFrame(scroll, 0);
                break;
        }
        switch (cursorType) {
            case 0:
                // 颜色不处理
                break;
            case 1:
                this.cursor = ResourceManager.getBitmapRef((String) cursor);
                break;
            case 2:
                this.cursor = ImageModule.load((String) cursor);
                break;
            case 3:
                this.cursor = Animation.load((String) cursor);
                // 播放动画
                cursorFrame = ((Animation) this.cursor).setActCurrentFrame(cursorId, 0);
                break;
        }
    }

    public void draw(ICanvas g) {
        drawText(g);
        drawScrollBar(g);
    }

    /**
     * Only the rows of currentPage are drawn. Each row is anchored at the left, centre or right of
     * the box according to align.
     */
    public void drawText(ICanvas g) {
        if (txtStrs != null) {
            // The colour returned by each row feeds the next, so a "\c" change keeps applying to
            // later rows of the same page. Every frame restarts from txtColor at the page's first
            // row.
            long color = txtColor;
            // 绘制新的文本
            for (int i = 0; i < rowsPerPage; i++) {
                int lid = rowsPerPage * currentPage + i;
                if (lid < txtStrs.length) {
                    int tdx;
                    switch (align) {
                        case ICanvas.RIGHT: {
                            tdx = txtDrawX + txtW;
                        }
                        break;
                        case ICanvas.HCENTER: {
                            tdx = txtDrawX + (txtW >> 1);
                        }
                        break;
                        default: {
                            tdx = txtDrawX;
                        }
                    }
                    color = drawText(g, txtStrs[lid], tdx, txtDrawY + rowHeight * i, color,
                            align);
                }
            }
        }
    }

    /**
     * Nothing is drawn for single-page text. The cursor is drawn before the track, so the track is
     * painted over it.
     */
    private void drawScrollBar(ICanvas g) {
        // 如果有滚动条
        if (pages > 1 && scrollbar != null) {
            int mark_h = txtH;
            int screen_c = pages;
            int mark_e_h;
            switch (cursorType) {
                case 0: {
                    // mark_e_h is the thumb height, ceil(txtH / pages), and the track height is
                    // rounded up to a whole number of thumbs. For example, txtH 100 with 3 pages
                    // gives a thumb of 34 and a track of 102.
                    if (mark_h % screen_c == 0) {
                        mark_e_h = mark_h / (screen_c);
                    } else {
                        mark_e_h = mark_h / (screen_c) + 1;
                    }
                    if (mark_h % (mark_e_h) != 0) {
                        mark_h = (mark_h / (mark_e_h) + 1) * (mark_e_h);
                    }
                    if (mark_h / (mark_e_h) < screen_c) {
                        // This branch replaces the track height with one based on the screen
                        // height when the rounded track still holds fewer thumbs than pages.
                        mark_h = (DeviceInfo.HEIGHT - (txtDrawY << 1)) + mark_e_h;
                    }
                    g.setColor((int) ((Long) cursor).longValue());
                    g.fillRect(DeviceInfo.WIDTH - ICON_SIZE / 2 - 4, (txtDrawY + currentPage * mark_e_h
                            + 4), scroll, mark_e_h);
                }
                break;
                case 1:
                    if (screen_c == 1) {
                        mark_e_h = mark_h;
                    } else {
                        // Image cursors step by txtH/(pages-1), so the first page sits at txtDrawY
                        // and the last at txtDrawY + txtH. With txtH 100 and 3 pages, the steps
                        // are 0, 50 and 100.
                        mark_e_h = mark_h / (screen_c - 1);
                    }
                    g.drawImage(((BitmapRef) cursor).getBitmap(), txtDrawX + txtW + 3,
                            txtDrawY + currentPage * mark_e_h, ICanvas.HCENTER);
                    break;
                case 2:
                    if (screen_c == 1) {
                        mark_e_h = mark_h;
                    } else {
                        mark_e_h = mark_h / (screen_c - 1);
                    }
                    ((ImageModule) cursor).draw(g, (txtDrawX + txtW + 3), txtDrawY
                            + currentPage * mark_e_h, cursorId, ICanvas.HCENTER);
                    break;
                case 3:
                    if (screen_c == 1) {
                        mark_e_h = mark_h;
                    } else {
                        mark_e_h = mark_h / (screen_c - 1);
                    }
                    ((Animation) cursor).draw(g, (txtDrawX + txtW + 3), txtDrawY
                            + currentPage * mark_e_h, cursorId, cursorFrame, 0, false);
                    break;
            }
            switch (scrollbarType) {
                case 0:
                    g.setColor((int) (((Long) scrollbar).longValue()));
                    // Two nested outlines one pixel apart, both at the right edge of the screen,
                    // form a two-pixel border whose width is scroll.
                    g
                            .drawRect(DeviceInfo.WIDTH - ICON_SIZE / 2 - 4, txtDrawY + 4,
                                    scroll, mark_h);
                    g.drawRect(DeviceInfo.WIDTH - ICON_SIZE / 2 - 4 + 1,
                            txtDrawY + 4 + 1, scroll - 2, mark_h - 2);
                    break;
                case 1:
                    g.drawImage(((BitmapRef) scrollbar).getBitmap(), txtDrawX + txtW + 3, txtDrawY, ICanvas.TOP | ICanvas.LEFT);
                    break;
                case 2:
                    ((ImageModule) scrollbar).draw(g, txtDrawX + txtW + 3, txtDrawY, scroll,
                            ICanvas.TOP | ICanvas.LEFT);
                    break;
                case 3:
                    ((Animation) scrollbar).draw(g, txtDrawX + txtW + 3, txtDrawY, scroll, scrollFrame, 0,
                            false);
                    break;
            }
        }
    }

    public int getTxtWidth() {
        return txtW;
    }

    public int getTxtHeight() {
        // This is the pixel height of the visible rows: all rows when fewer than a page, otherwise
        // one full page. It is 0 before init.
        return txtStrs == null ? 0 : txtStrs.length < rowsPerPage ? rowHeight
                * txtStrs.length : rowHeight * rowsPerPage;
    }

    public void setHCenter() {
        // Both centring methods overwrite the position set by init, so they take effect only when
        // called after it.
        txtDrawX = (DeviceInfo.WIDTH - txtW) >> 1;
    }

    public void setVCenter() {
        txtDrawY = (DeviceInfo.HEIGHT - getTxtHeight()) >> 1;
    }

    /**
     * This is the same newline split and wrap as init(String, ...), but it returns the rows
     * instead of storing them.
     */
    public static String[] getStrings(String str, int drawWidth) {
        int l = str.length();
        int index = 0, flag = 0;
        Vector v = new Vector();
        while (index < l) {
            if (str.substring(index, index + 1).equals("\n")) {
                v.addElement(str.substring(flag, index));
                if (index == l - 1)
                    v.addElement("");
                flag = index + 1;
                ++index;
            } else if ((++index) >= l) {
                v.addElement(str.substring(flag, index));
            }
        }
        Vector vS = new Vector();
        String[] stra = new String[v.size()];
        v.copyInto(stra);
        for (int i = 0; i < stra.length; i++) {
            if (stra[i].length() == 0) {
                vS.addElement(stra[i]);
            } else {
                String[] tstra = getStrs(stra[i], drawWidth);
                for (int j = 0; j < tstra.length; j++) {
                    vS.addElement(tstra[j]);
                }
            }
        }
        String[] strs = new String[vS.size()];
        vS.copyInto(strs);
        return strs;
    }

    /**
     * Line width starts at TXT_W rather than 0, which reserves that width on every row. A row ends
     * at the first character that brings the width to drawWidth or beyond. For example, with
     * drawWidth 100, TXT_W 20 and 16-pixel glyphs, the widths go 36, 52, 68, 84, 100, so the row
     * holds five characters.
     */
    private static String[] getStrs(String s, int drawWidth) {
        int sl = s.length();
        int beginID = 0, endID = 0;
        int lineWidth = TXT_W;
        int skip = 0;
        Vector vS = new Vector();
        for (int i = 0; i < sl; ++i) {
            boolean bLineEnd = false;
            char ch = s.charAt(i);
            // The last character always closes the final row before any escape check, so trailing
            // text is never lost.
            if (i == sl - 1) {
                endID = i + 1;
                bLineEnd = true;
            } else {
                // On "\c", the escape and its 12 colour digits (14 characters) are left out of the
                // width count but stay in the row text.
                if (ch == '\\' && s.charAt(i + 1) == 'c')
                    skip = 14;
                if (skip > 0) {
                    skip--;
                    continue;
                }
                lineWidth += SMALL_FONT
                        .stringWidth(String.valueOf(ch));
                if (lineWidth >= drawWidth) {
                    endID = i + 1;
                    bLineEnd = true;
                }
            }
            if (bLineEnd) {
                String tstr = s.substring(beginID, endID);
                vS.addElement(tstr);
                beginID = endID;
                lineWidth = TXT_W;
            }
        }
        String[] strs = new String[vS.size()];
        vS.copyInto(strs);
        return strs;
    }

    public static void drawBrinkString(ICanvas g, String s, int x, int y, int frontColor, int bgColor,
                                       int anchor) {
        //描边
        if (bgColor > 0) {
            g.setColor(bgColor);
            g.drawString(s, x - 1, y - 1, anchor);
            g.drawString(s, x, y - 1, anchor);
            g.drawString(s, x + 1, y - 1, anchor);
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x - 1, y + 1, anchor);
            g.drawString(s, x, y + 1, anchor);
            g.drawString(s, x + 1, y + 1, anchor);
        }
        //画文字
        g.setColor(frontColor);
        g.drawString(s, x, y, anchor);
    }

    private static long drawText(ICanvas g, String s, int x, int y, long fntColor,
                                 int align) {
        return drawString(g, s, x, y, fntColor, align);
    }

    /**
     * Alignment is measured on the text with colour codes stripped, and every segment is then
     * drawn left-anchored from the shifted x. The returned colour is the one in effect after the
     * last code, for the caller to continue with.
     */
    public static long drawString(ICanvas g, String s, int x, int y, long fntColor,
                                  int align) {
        long color = fntColor;
        if (align == ICanvas.HCENTER) {
            x -= getStringWidth(s) >> 1;
        } else if (align == ICanvas.RIGHT) {
            x -= getStringWidth(s);
        }
        // "\c" 后跟12位十六进制：描边颜色与字体颜色
        while (true) {
            // Example: "ab\c" + 12 hex digits + "cd" draws "ab" in the incoming colour, advances x
            // by its width, parses the code and then draws "cd" in the new colour. Each "\c" needs
            // at least 12 characters after it, or the substring calls throw.
            int index = s.indexOf("\\c");
            if (index == -1) {
                drawBrinkString(g, s, x, y, (int) (color & 0x00FFFFFF),
                        (int) (color >> 24) & 0x00FFFFFF, 0);
                return color;
            } else if (index != 0) {
                drawBrinkString(g, s.substring(0, index), x, y, (int) (color & 0x00FFFFFF),
                        (int) (color >> 24) & 0x00FFFFFF, 0);
                x += SMALL_FONT.substringWidth(s, 0, index);
                s = s.substring(index);
            } else {
                // The first six hex digits become the outline colour in bits 24–47, and the next
                // six become the text colour.
                color = (((Long.parseLong(s.substring(2, 8), 16)) << 24) & 0xFFFFFF000000L)
                        | (Integer.parseInt(s.substring(8, 14), 16) & 0x00FFFFFF);
                s = s.substring(14);
            }
        }
    }

    /**
     * Removes each "\c" along with the 12 characters that follow it, leaving only the visible
     * text.
     */
    public static String getString(String s) {
        StringBuffer sb = new StringBuffer();
        String str = s;
        while (true) {
            int index = str.indexOf("\\c");
            if (index == -1) {
                sb.append(str);
                return sb.toString();
            }
            if (index != 0) {
                sb.append(str.substring(0, index));
                str = str.substring(index);
            } else {
                str = str.substring(14);
            }
        }
    }

    public static int getStringWidth(String s) {
        return SMALL_FONT.stringWidth(getString(s));
    }

}
