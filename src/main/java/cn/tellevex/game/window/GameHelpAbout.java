/*
 * A full-screen window showing help when type is 0, and "about" text for any other type. init
 * calls the Lua global "gameHelp" or "gameAbout" with this window and a new GameText. It reads
 * back a table with the content, rectangle, alignment and optional scroll bar settings, configures
 * the GameText from them, and adds it as a child. Key events are forwarded to that text component.
 */
package cn.tellevex.game.window;

import cn.tellevex.game.main.GameKeyboard;
import cn.tellevex.game.main.GameMainLogic;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.lua.BaseLib;
import cn.zaldelor.lua.LuaClosure;
import cn.zaldelor.lua.LuaTable;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

public class GameHelpAbout extends AbstractWindow implements IWindow{
	private int type;
	private GameText ts;
	
	public GameHelpAbout(int type){
		this.type = type;
		setFullScreen(true);
	}
	
	public void init(){
		GameMainLogic gl = GameMainLogic.getInstance();
		String func = (type==0)?"gameHelp":"gameAbout";
		LuaClosure luaExecutor = (LuaClosure)gl.getLuaState().getEnvironment().rawget(func);
		ts = new GameText();
		LuaTable t = (LuaTable) gl.getLuaState().call(luaExecutor, this, ts, null);
		String help =  BaseLib.rawTostring(t.rawget("content"));
		// Missing content falls back to a fixed text.
		if(help == null)
			help = "无信息";
		int x = (int)BaseLib.rawTonumber(t.rawget("x")).longValue();
		int y = (int)BaseLib.rawTonumber(t.rawget("y")).longValue();
		int w = (int)BaseLib.rawTonumber(t.rawget("width")).longValue();
		int h = (int)BaseLib.rawTonumber(t.rawget("height")).longValue();
		byte align = (byte) BaseLib.rawTonumber(t.rawget("align")).longValue();
		ts.init(help, x, y, w, h);
		ts.setTxtMode(align, 0, 0);
		// The scroll_bar table is optional. When present, all six of its fields are read as given.
		LuaTable t1 = (LuaTable) t.rawget("scroll_bar");
		if(t1!=null){
			int scrollbarType = (int) BaseLib.rawTonumber(t1.rawget("scrollbar_type")).longValue();
			Object scrollbar = t1.rawget("scrollbar");
			int scroll = (int) BaseLib.rawTonumber(t1.rawget("scroll")).longValue();
			int cursorType = (int) BaseLib.rawTonumber(t1.rawget("cursor_type")).longValue();
			Object cursor = t1.rawget("cursor");
			int cursorId = (int) BaseLib.rawTonumber(t1.rawget("cursor_id")).longValue();
			ts.initScrollBar(scrollbarType, scrollbar, scroll, cursorType, cursor, cursorId);
		}
		addComponent(ts);
	}
	/**
	 * 覆盖超类的keyEventHandler方法，完成按键逻辑处理
	 * @param key
	 * @param evt
	 */
	public void keyEventHandler(int key, int evt){
		// The key is decoded as a packed pointer position. A point beyond (500, 260), where the
		// "返回" label is drawn, becomes KEY_BACK.
		int px = (key >> 16) & 0xFFFF;
		int py = (key & 0xFFFF);
		if(px>500&&py>260){
			key = GameKeyboard.KEY_BACK;
		}
		if(key == GameKeyboard.KEY_SOFT_RIGHT || key == GameKeyboard.KEY_BACK){
			this.close();
		}
		// The key is still forwarded to the text after close() has been called.
		if(ts!=null){
			ts.keyEventHandler(key, evt);
		}
	}

	public void destroy() {
		ts = null;
		removeAll();
	}
	
	public void draw(ICanvas g){
		super.draw(g);
		// Drawn after super.draw, so the label sits on top of the child components.
		GameText.drawString(g, "返回", 500, 260, 0x000000, ICanvas.HCENTER);
	}
}
