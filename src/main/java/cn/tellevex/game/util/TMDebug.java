/*
 * Draws a debug overlay. A black top bar shows memory figures and FPS, and a black bottom bar
 * shows the last key code and the view size. The two-argument paintDebug is meant to be called
 * once per frame. It adds the milliseconds since its previous call to a running total, counts
 * frames, resets both after 300 frames, and hands them to the six-argument overload. All state is
 * static, so every caller shares the same counters.
 */
package cn.tellevex.game.util;

import cn.tellevex.game.main.GameMainLogic;
import cn.tellevex.game.window.GameText;
import cn.zaldelor.engine.ICanvas;

public class TMDebug {
	private static long memoryTotal;
	private static long memoryFree;
	private static long memoryUsed;
	private static long memoryPrevious;
	private static long fps;
	private static long fps_integer;
	private static long fps_decimal;
	private static long frameTime;
	private static long frameTimeTotal;
	private static long frameCount;
	
	static {
		memoryTotal = memoryFree = memoryUsed = memoryPrevious = fps = fps_integer = fps_decimal = frameTimeTotal = frameCount = 0;
		frameTime = System.currentTimeMillis();
	}
	/**
	 * 显示DEBUG信息
	 * @param frames	帧数
	 * @param time	时间（单位：毫秒）
	 */
	public static void paintDebug(ICanvas g, int lastKeyCode, int viewWidth, int viewHeight, long frames, long time) {
		memoryTotal = Runtime.getRuntime().totalMemory();
		memoryFree = Runtime.getRuntime().freeMemory();
		
		if ((memoryTotal - memoryFree) < memoryPrevious && (memoryTotal - memoryFree) > memoryUsed) {
			memoryUsed = (memoryTotal - memoryFree);
		}
		memoryPrevious = (memoryTotal - memoryFree);
		g.setColor(0);
		g.setClip(0, 0, viewWidth, GameText.TXT_H);
		g.fillRect(0, 0, viewWidth, GameText.TXT_H);
		g.setColor(0xFFFFFF);
		// Shifting by 10 converts bytes to KB. The values are printed as free/used/total.
		g.drawString((memoryFree >> 10) + "/" + ((memoryTotal - memoryFree) >> 10) + "/" + (memoryTotal >> 10) + "KB.", 0, 0, ICanvas.TOP | ICanvas.LEFT);

		// Requiring more than 1024 ms avoids dividing by zero. FPS is computed in tenths to get
		// one decimal: 60 frames in 2000 ms gives 10000*60/2000 = 300, shown as "30.0fps".
		if (time > 1024) { // 避免除以零
			fps = (10000 * frames / time);
			fps_integer = fps / 10;
			fps_decimal = fps % 10;
			g.drawString(fps_integer + "." + fps_decimal + "fps", viewWidth, 0, ICanvas.TOP | ICanvas.RIGHT);
		}

		g.setColor(0);
		g.setClip(0, viewHeight - GameText.TXT_H, viewWidth, GameText.TXT_H);
		g.fillRect(0, viewHeight - GameText.TXT_H, viewWidth, GameText.TXT_H);
		g.setColor(0xFFFFFF);
		if (lastKeyCode != 0) {
			g.drawString("keyCode: " + lastKeyCode, 0, viewHeight, ICanvas.BOTTOM | ICanvas.LEFT);
		}
		g.drawString(viewWidth + "x" + viewHeight + "px", viewWidth, viewHeight, ICanvas.BOTTOM | ICanvas.RIGHT);
		g.restore();
	}

	public static void paintDebug(ICanvas g, int lastKeyCode) {
		// Restarts the measuring window. frameTime is reset here so the next delta is near zero.
		if (frameCount > 300) {
			frameTime = System.currentTimeMillis();
			frameTimeTotal = 0;
			frameCount = 0;
		}
		// The first call after class load counts the time since the static initializer ran.
		frameTimeTotal += (System.currentTimeMillis() - frameTime);
		frameTime = System.currentTimeMillis();
		frameCount++;
		GameMainLogic gl = GameMainLogic.getInstance();
		paintDebug(g, lastKeyCode, gl.getGameView().getWidth(), gl.getGameView().getHeight(), frameCount, frameTimeTotal);
	}
}
