/*
 * Pause screen whose content comes from the Lua gamePause function, called once from the
 * constructor with this window. It closes on the back key, the right soft key, or a touch in its
 * bottom-right corner.
 */
package cn.tellevex.game.window;

import cn.tellevex.game.engine.DeviceInfo;
import cn.tellevex.game.main.GameKeyboard;
import cn.tellevex.game.main.GameMainLogic;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.lua.LuaClosure;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

public class GamePause extends AbstractWindow implements IWindow {
	public GamePause(){
        setFullScreen(true);
        setFocusUpdate(true);
        init();
	}
	private void init(){
		  GameMainLogic gl = GameMainLogic.getInstance();
		  LuaClosure luaExecutor = (LuaClosure)gl.getLuaState().getEnvironment().rawget("gamePause");
          gl.getLuaState().call(luaExecutor, this, null, null);
	}
	/**
	 * Releases and drags are ignored. A press becomes KEY_SOFT_RIGHT when it lands in the strip
	 * 1.5 text lines high along the bottom edge, from x 525 rightward; key packs x in its upper 16
	 * bits and y in its lower 16 bits.
	 */
	public void keyEventHandler(int key,int evt){
		if (evt == GameKeyboard.KEY_RELEASED||evt == GameKeyboard.POINTER_RELEASED||evt == GameKeyboard.POINTER_DRAGGED) {
			return ;
		} else if (evt == GameKeyboard.POINTER_PRESSED) {
			int px = (key >> 16) & 0xffff;
			int py = key & 0xffff;
			if (evt == GameKeyboard.POINTER_PRESSED) {
				if(py > DeviceInfo.HEIGHT-GameText.TXT_H * 3 / 2 && px >= 525){
					//点击返回
					key = GameKeyboard.KEY_SOFT_RIGHT;
				}
			} 
		} 

		// All other keys and presses leave the window open.
		switch(key){
		case GameKeyboard.KEY_SOFT_RIGHT:
		case GameKeyboard.KEY_BACK:
			close();
		break;
		}		
	}
	public void draw(ICanvas g){
		super.draw(g);
	}	
	public void destroy(){
		removeAll();
	}
	public void onFocusChanged(boolean focus){
		super.onFocusChanged(focus);
	}
}
