/*
 * A full-screen loading window that does a small step of work on each draw call, advances a
 * counter, and closes itself when done. init calls the Lua global "gameLoad". Entry 1 of the
 * returned table gives the progress bar rectangle and color, and entry 2 describes a component
 * drawn over the bar. Type 0 loads one GAME_PRELOAD entry per frame. Type 1 creates a Scene, loads
 * the level on frame `load`, then adds the scene and switches to PLAYING. Type 2 only shows the
 * bar for `level` frames. Type 3 shows a black screen.
 */
package cn.tellevex.game.window;

import cn.tellevex.game.domain.Scene;
import cn.tellevex.game.engine.DeviceInfo;
import cn.tellevex.game.engine.GameLib;
import cn.tellevex.game.main.GameMainLogic;
import cn.tellevex.game.main.TMFunctions;
import cn.tellevex.game.util.Constant;
import cn.zaldelor.engine.Animation;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.engine.ImageModule;
import cn.zaldelor.lua.BaseLib;
import cn.zaldelor.lua.LuaClosure;
import cn.zaldelor.lua.LuaState;
import cn.zaldelor.lua.LuaTable;
import cn.zaldelor.lua.ResourceManager;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

public class GameLoad extends AbstractWindow implements IWindow {
	private int loadPorgress;
	private IWindow win;
	private LuaTable table;
	private int progressX, progressY, progressW, progressH, color;
	private int level, load;
	private int type;// 0:标题预加载 1:关卡 2:通用 3:黑屏

	public GameLoad(int loadType, int levelIndex) {
		setFullScreen(true);
		type = loadType;
		level = levelIndex;
		// A randomly chosen frame on which type 1 calls loadLevel. Other types ignore it.
		load = TMFunctions.RandomPositive(7) + 2;
		init();
	}

	public final void init() {
		GameMainLogic gl = GameMainLogic.getInstance();
		LuaClosure luaExecutor = (LuaClosure)gl.getLuaState().getEnvironment().rawget("gameLoad");
		LuaTable t = (LuaTable) gl.getLuaState().call(luaExecutor, this, null, null);
		if (t != null) {
			LuaTable tmp = (LuaTable) t.rawget(1);
			if (tmp != null) {
				progressX = (int) BaseLib.rawTonumber(tmp.rawget("x"))
						.longValue();
				progressY = (int) BaseLib.rawTonumber(tmp.rawget("y"))
						.longValue();
				progressW = (int) BaseLib.rawTonumber(tmp.rawget("width"))
						.longValue();
				progressH = (int) BaseLib.rawTonumber(tmp.rawget("height"))
						.longValue();
				color = (int) BaseLib.rawTonumber(tmp.rawget("color"))
						.longValue();
			}
			tmp = (LuaTable) t.rawget(2);
			win = GameLib.createComponent(tmp);
		}
		// GAME_PRELOAD is read only for type 0, the only type that uses table.
		if(type==0)	table = (LuaTable)gl.getLuaState().getEnvironment().rawget("GAME_PRELOAD");
	}

	public void draw(ICanvas g) {
		super.draw(g);
		if(type == 0)drawLoadTitle(g);
		else if(type == 1)drawLoadLevel(g);
		else if (type == 2)drawLoadGeneral(g);
		else if (type == 3){
			g.setColor(0);
			g.fillRect(0, 0, DeviceInfo.WIDTH,DeviceInfo.HEIGHT);
			loadPorgress++;
			// Type 3 treats level as a frame count and closes once the counter exceeds it, which
			// is after level+1 frames.
			if (loadPorgress > level)	close();
		}
	}

	private void drawLoadTitle(ICanvas g) {
		GameMainLogic gl = GameMainLogic.getInstance();
		// Counter+1 because Lua arrays start at 1. Names are dispatched by extension. .xani, .xmod
		// and .png go to their loaders, .luac is loaded and run, and any other name is called as a
		// Lua global function.
		String name = BaseLib.rawTostring(table.rawget(loadPorgress+1));
		int n = table.len();
		if(name.endsWith(".xani")){
			Animation.load(name);
		}else if(name.endsWith(".xmod")){
			ImageModule.load(name);
		}else if(name.endsWith(".png")){
			ResourceManager.getBitmapRef(name);
		}else if(name.endsWith(".luac")){
			LuaState luaState = gl.getLuaState();
			LuaClosure callback = luaState.loadByteCodeFromResource(name, luaState.getEnvironment());
			luaState.call(callback, null, null, null);
		}else{
			LuaState luaState = gl.getLuaState();
			LuaClosure luaExecutor = (LuaClosure)luaState.getEnvironment().rawget(name);
			luaState.call(luaExecutor, null, null, null);
		}
		
		loadPorgress++;
		g.setColor(color);
		// Bar width is proportional to the items done. With 4 items, after 2 the bar is
		// progressW*2/4, half full. The window closes after the last item.
		g.fillRect(progressX, progressY, progressW * loadPorgress / n, progressH);
		win.draw(g);
		if (loadPorgress == n) 
			close();
	}
	
	private void drawLoadLevel(ICanvas g) {
		GameMainLogic gl = GameMainLogic.getInstance();
		// Frame 0 creates the Scene, frame `load` loads the level, and once the counter reaches 10
		// the scene is added and play starts. The rest of the frame still draws.
		if (loadPorgress >= 10) {
			this.close();
			gl.add(gl.getScene());
			gl.changeGameState(Constant.GAME_STATE_PLAYING);
		}
		g.setColor(color);
		// progressW is divided by 10 first, so integer rounding makes the bar at most progressW.
		g.fillRect(progressX, progressY, (progressW / 10 * loadPorgress), progressH);
		win.draw(g);
		if (loadPorgress == 0) gl.setScene(new Scene());
		else if (loadPorgress == load) gl.getScene().loadLevel(level);
		loadPorgress++;
	}

	private void drawLoadGeneral(ICanvas g) {
		// level is the frame count here and also the divisor in the bar width below. The bar is
		// still drawn on the frame that closes.
		if (loadPorgress >= level) this.close();
		g.setColor(color);
		g.fillRect(progressX, progressY, progressW / level * loadPorgress,
				progressH);
		win.draw(g);
		loadPorgress++;
	}

	public void destroy() {
		removeAll();
	}
}
