/*
 * A bottom-of-screen dialog box that plays through the array found under "dialog" in a Lua table.
 * In each entry, "name" and "content" have "@player" replaced by the player's name. The content is
 * wrapped to the screen width minus two text widths and shown two lines per page. drawContent
 * reveals text gradually by widening clipW each frame. A fire key or pointer press first completes
 * the reveal, then advances a page or entry. After the last entry the window closes, sends
 * EVT_DIALOG_END to the scene, and calls npc.action(true) if an NPC was set.
 */
package cn.tellevex.game.window;

import cn.tellevex.game.domain.GameNPC;
import cn.tellevex.game.domain.Player;
import cn.tellevex.game.domain.Scene;
import cn.tellevex.game.engine.DeviceInfo;
import cn.tellevex.game.main.GameKeyboard;
import cn.tellevex.game.main.GameMainLogic;
import cn.tellevex.game.main.TMFunctions;
import cn.tellevex.game.util.Constant;
import cn.zaldelor.engine.Animation;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.lua.BaseLib;
import cn.zaldelor.lua.LuaTable;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

public class GameDialog extends AbstractWindow implements IWindow{
	/**
	 * Action ids in I_System.xani. The corner array is drawn top-left, top-right, bottom-left,
	 * bottom-right. The line array is the top, bottom, left and right edges.
	 */
	private int [] cornor_act = {26,27,28,29};
	private int [] line_act = {30,31,32,33};
	
	private int cornor_frame, line_frame;
	private int height, dialogIndex;
	
	private int rows, rowIndex;
	private Animation ani, headAni;
	private int headAct, headFrame;
	private int headAlign;
	private String strName;
	
	private LuaTable dialog;
	private String[] dialogArr;
	private GameNPC npc;

	public GameDialog(LuaTable t){
		boolean focus=false;
		dialog = (LuaTable)t.rawget("dialog");
		rows = 2;
		// With two rows the box is four text heights tall: a half-row margin, the name row, two
		// content rows and another half-row margin.
		height = GameText.TXT_H * (rows+2);
		String name = BaseLib.rawTostring(t.rawget("Animation"));
		if(name!=null && !name.trim().equals("")){
			headAni = Animation.load(name);
		}
		init();
		// When "focus" is present it is cast to Boolean, so it must be a Lua boolean.
		if(t.rawget("focus")!=null) focus = (Boolean)t.rawget("focus");
		this.setFocusUpdate(focus);
		// next() finds dialogArr still null and loads entry 1, because Lua arrays start at 1.
		next();
	}
	
	public void setNpc(GameNPC npc) {
		this.npc = npc;
	}

	private void next(){
		boolean bNextDialog = false;
		if(dialogArr == null){
			dialogIndex = 1;
			rowIndex = 0;
			bNextDialog = true;
		}else {
			// Resetting clipW makes the next page reveal from its beginning.
			clipW = 0;
			rowIndex += rows;
			// Turning a page past the last line moves to the next entry. With 5 lines, rowIndex
			// goes 0, 2, 4, then 6, which is at least 5.
			if(rowIndex>=dialogArr.length){
				dialogIndex ++;
				if(dialogIndex>dialog.len()){
					close();
					Scene scene = GameMainLogic.getInstance().getScene();
					if(scene != null) scene.luaEvent(Constant.EVT_DIALOG_END, this, null);
					if(npc != null) npc.action(true);
					return;
				}
				rowIndex = 0;
				bNextDialog = true;
			}
		}
		if(bNextDialog){
			LuaTable t = (LuaTable) dialog.rawget(dialogIndex);
			Player player = GameMainLogic.getInstance().getPlayer();
			// Head_id and Head_align are read only when a head animation was loaded.
			if(headAni!=null){
				headAct =(int) BaseLib.rawTonumber(t.rawget("Head_id")).longValue();
				headFrame = headAni.setActCurrentFrame(headAct, 0);
				headAlign = (int)BaseLib.rawTonumber(t.rawget("Head_align")).longValue();
			}
			strName = BaseLib.rawTostring(t.rawget("name"));
			strName = TMFunctions.replace(strName, "@player", player.getName());
			String content = BaseLib.rawTostring(t.rawget("content"));
			content = TMFunctions.replace(content, "@player", player.getName());
			dialogArr = GameText.getStrings(content, DeviceInfo.WIDTH-GameText.TXT_W*2);
		}
	}
	
	/**
	 * 初始化
	 */
	private void init(){
		ani = Animation.load("I_System.xani");
		cornor_frame = ani.setActCurrentFrame(cornor_act[0], 0);
		line_frame = ani.setActCurrentFrame(line_act[0], 0);
	}
	/***
	 * 对话框事件处理
	 * @param key
	 * @param evt
	 */
	public void keyEventHandler(int key, int evt){
		// Only presses act. A pointer press is treated as key 53, the same case as KEY_FIRE.
		if(evt == GameKeyboard.KEY_RELEASED || evt == GameKeyboard.POINTER_RELEASED || evt == GameKeyboard.POINTER_DRAGGED) return;
		else if(evt == GameKeyboard.POINTER_PRESSED) key = 53;
		switch(key){
		case GameKeyboard.KEY_FIRE:
		case 53:
			// Two-step confirm. While the page is still revealing, the first press jumps clipW to
			// the full page length; the next press turns the page.
			int length = getLength();
			if(clipW < length) clipW = length;
			else next();
			break;
		}
	}
	/**
	 * Counts the revealed pixels across the page's rows, measured in whole row widths.
	 */
	private int clipW = 20;
	public void draw(ICanvas g) {
		super.draw(g);
		drawBack(g);
		drawContent(g);
	}
	private void drawContent(ICanvas g) {
		GameText.drawString(g, strName,GameText.TXT_W,DeviceInfo.HEIGHT-height+(GameText.TXT_H>>1), color, 0);
		clipW += GameText.TXT_W;
		int width = DeviceInfo.WIDTH-GameText.TXT_W*2;
		// Example: with width 200 and clipW 260, clipRow is 1. Row 0 draws in full and row 1 is
		// clipped to 60 px.
		int clipRow = clipW / width; // 当前可显示到第几行
		for(int i = 0; i < rows; i++){
			if((rowIndex + i) >= dialogArr.length) break;
			if(i > clipRow)	break;
			int h = DeviceInfo.HEIGHT-height+(GameText.TXT_H>>1)+(i+1)*GameText.TXT_H;
			// Only the row being revealed is clipped, and only while clipW has not yet passed the
			// full page. After that, every row draws unclipped.
			if(clipRow == i&&clipW<=rows*width)	g.setClip(GameText.TXT_W, h, clipW%width, GameText.TXT_H);
			// The color returned by drawString is kept in the field and passed into the next row's
			// call.
			color = GameText.drawString(g, dialogArr[rowIndex+i], GameText.TXT_W, h, color, 0);
			g.restore();
		}
	}
	private int getLength(){
		int length = 0;
		int width = DeviceInfo.WIDTH-GameText.TXT_W*2;
		if(rowIndex + rows < dialogArr.length){
			length = width * rows;
		}else {
			length += (dialogArr.length - rowIndex -1)*width;
			length += GameText.getStringWidth(dialogArr[dialogArr.length-1]);
		}
		return length;
	}
	private long color = 0xFFFFFF;
	private void drawBack(ICanvas g) {
		if(headAni!=null){
			headFrame = headAni.nextFrame(headAct, headFrame);
			// Align 4 draws the head at the left edge unflipped. Any other value draws it flipped
			// at the right edge.
			if(headAlign==4)
				headAni.draw(g, 0, DeviceInfo.HEIGHT-height, headAct, headFrame, 0, false);
			else headAni.draw(g, DeviceInfo.WIDTH, DeviceInfo.HEIGHT-height, headAct, headFrame, 0, true);
		}
		g.fillTransparentRect(0, DeviceInfo.HEIGHT-height, DeviceInfo.WIDTH, height, 0x122243, 70);
		int w = DeviceInfo.WIDTH-16;
		// Edges are tiled in 8-pixel steps starting at 8. One extra piece at WIDTH-16 covers the
		// remainder. For a width of 240 the count is 28.
		int count = w >> 3;
		for (int i = 0; i < count; i++) {
			ani.draw(g, (i+1) << 3, DeviceInfo.HEIGHT-height, line_act[0], line_frame, 0, false);
			ani.draw(g, (i+1) << 3, DeviceInfo.HEIGHT, line_act[1], line_frame, 0, false);
		}
		ani.draw(g, DeviceInfo.WIDTH-16, DeviceInfo.HEIGHT-height, line_act[0], line_frame, 0, false);
		ani.draw(g, DeviceInfo.WIDTH-16, DeviceInfo.HEIGHT, line_act[1], line_frame, 0, false);
		
		int h = height -16;
		count = h >> 3;
		for (int i = 0; i < count; i++) {
			ani.draw(g, 0, ((i+1) << 3) + (DeviceInfo.HEIGHT-height), line_act[2], line_frame, 0, false);
			ani.draw(g, DeviceInfo.WIDTH, ((i+1) << 3) + (DeviceInfo.HEIGHT-height), line_act[3], line_frame, 0, false);
		}
		ani.draw(g, 0, DeviceInfo.HEIGHT-16, line_act[2], line_frame, 0, false);
		ani.draw(g, DeviceInfo.WIDTH, DeviceInfo.HEIGHT-16, line_act[3], line_frame, 0, false);
		
		ani.draw(g, 0, DeviceInfo.HEIGHT-height, cornor_act[0], cornor_frame, 0, false);
		ani.draw(g, DeviceInfo.WIDTH, DeviceInfo.HEIGHT-height, cornor_act[1], cornor_frame, 0, false);
		ani.draw(g, 0, DeviceInfo.HEIGHT, cornor_act[2], cornor_frame, 0, false);
		ani.draw(g, DeviceInfo.WIDTH, DeviceInfo.HEIGHT, cornor_act[3], cornor_frame, 0, false);
	}

	/**
	 * Clears the wrapped lines and disposes both animations before removing child components.
	 */
	public void destroy() {
		if(dialogArr!=null){
			for(int i=0;i<dialogArr.length;i++){
				dialogArr[i] = null;
			}
			dialogArr = null;
		}
		if(ani != null){
			ani.dispose();
			ani = null;
		}
		if(headAni != null){
			headAni.dispose();
			headAni = null;
		}
		removeAll();
	}
}
