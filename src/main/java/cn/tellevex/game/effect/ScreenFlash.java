/*
 * Flashes the whole screen through a single shared window. start adds it to the game loop unless
 * it is already there. Each draw counts times down, filling the screen on odd values and closing
 * once the count falls below zero. For example, times 4 gives fills at 3 and 1.
 */
package cn.tellevex.game.effect;

import cn.tellevex.game.engine.DeviceInfo;
import cn.tellevex.game.main.GameMainLogic;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

public class ScreenFlash extends AbstractWindow implements IWindow{
	
	private static final ScreenFlash instance = new ScreenFlash();
	
	private int color;
	private int times;
	
	public static void start(int color, int times) {
		GameMainLogic gl = GameMainLogic.getInstance();
		if(!gl.contains(instance)) {
			instance.setFocusUpdate(false);
			instance.setFullScreen(false);
			instance.color = color;
			instance.times = times;
			gl.add(instance);
		}
	}
	
	public static void stop(){
		instance.close();
	}

	@Override
	public void draw(ICanvas g) {
		times--;
		if(times < 0){
			close();
		}else if(times % 2 != 0){
			g.setColor(color);
			g.fillRect(0, 0, DeviceInfo.WIDTH, DeviceInfo.HEIGHT);
		}
	}
	
}
