/*
 * A full-screen exit confirmation window. init calls the Lua global "gameExit" with this window
 * and the type. The left soft key always exits the game, after closing the window when type is 0.
 * The right soft key or back closes the window, and also exits the game when type is 1.
 */
package cn.tellevex.game.window;

import cn.tellevex.game.engine.DeviceInfo;
import cn.tellevex.game.main.GameKeyboard;
import cn.tellevex.game.main.GameMainLogic;
import cn.zaldelor.lua.LuaClosure;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

public class GameExit extends AbstractWindow implements IWindow{
	private int type;
	
	public GameExit(int type){
		this.type = type;
		setFullScreen(true);
	}
	public void init(){
		GameMainLogic gl = GameMainLogic.getInstance();
		LuaClosure luaExecutor = (LuaClosure)gl.getLuaState().getEnvironment().rawget("gameExit");
		gl.getLuaState().call(luaExecutor, this, new Long(type), null);
	}
	/**
	 * 覆盖超类的keyEventHandler方法，完成按键逻辑处理
	 * @param key
	 * @param evt
	 */
	public void keyEventHandler(int key, int evt){
		if(evt == GameKeyboard.KEY_RELEASED || evt == GameKeyboard.POINTER_RELEASED || evt == GameKeyboard.POINTER_DRAGGED) return;
		
		GameMainLogic gl = GameMainLogic.getInstance();
		if(evt == GameKeyboard.POINTER_PRESSED){
			// A pointer position arrives packed, with x in the high 16 bits and y in the low 16
			// bits.
			int px = (key >> 16) & 0xFFFF;
			int py = (key & 0xFFFF);
			// Taps in the bottom strip, 1.5 text rows high, map to soft keys: left when x is
			// within TOUCH_AREA, right when x is 525 or more.
			if(py > DeviceInfo.HEIGHT-GameText.TXT_H * 3 / 2){
				if(px <= GameKeyboard.TOUCH_AREA) key = GameKeyboard.KEY_SOFT_LEFT;
				else if(px >= 525) key = GameKeyboard.KEY_SOFT_RIGHT;
			}
		}
		if(key == GameKeyboard.KEY_SOFT_RIGHT || key == GameKeyboard.KEY_BACK){
			this.close();
			if(type == 1) gl.exitGame();
		}else if(key == GameKeyboard.KEY_SOFT_LEFT) {//确定键
			if(type==0) this.close();
			gl.exitGame();
		}
		
	}

	public void destroy() {
		removeAll();
	}
}
