/*
 * Shakes the camera as a window added to GameMainLogic. start fills one shared instance. shake
 * saves the camera position, follow target and out-of-screen flag, then frees the camera. Each
 * draw then nudges the camera two pixels around the saved point until the count runs out, when
 * resume restores everything and closes the window.
 */
package cn.tellevex.game.effect;

import cn.tellevex.game.domain.GameCharacter;
import cn.tellevex.game.domain.Player;
import cn.tellevex.game.domain.Scene;
import cn.tellevex.game.main.GameMainLogic;
import cn.tellevex.game.main.GameView;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

public class ScreenShake extends AbstractWindow implements IWindow {
	public static final byte SHAKE_UPDOWN = 0;
	public static final byte SHAKE_LTRB = 1;
	
	private static final ScreenShake instance = new ScreenShake();
	private int x;
	private int y;
	private GameCharacter focus;
	private int type;
	private int times;
	private boolean allowOutScreen;
	private boolean shaking = false;
	//抖屏引发者
	private GameCharacter actor;
	
	/**
	 * 上下左右抖6次
	 * @param actor
	 */
	public static void start(GameCharacter actor) {
		instance.setFocusUpdate(false);
		instance.times = 6;
		instance.type = SHAKE_LTRB;
		instance.shaking = false;
		instance.actor = actor;
		instance.shake();
	}
	
	/**
	 * 上下/左右
	 * @param type
	 * @param times
	 */
	public static void start(GameCharacter actor, int type, int times) {
		instance.setFocusUpdate(false);
		instance.times = times;
		instance.type = type;
		instance.shaking = false;
		instance.actor = actor;
		instance.shake();
	}
	
	private void shake() {
		final GameMainLogic gl = GameMainLogic.getInstance();
		// A start during a running shake only resets the count, type and actor, so the saved
		// camera state stays the pre-shake one.
		if (!gl.contains(this)) {
			final GameView gv = gl.getGameView();
			x = gv.getCameraX();
			y = gv.getCameraY();
			allowOutScreen = gv.isEnableOutScreen();
			focus = gv.getFocus();
			gv.setFocus(null);
			gv.enableOutScreen(true);
			//如果已经add过了，就不用再处理了
			gl.add(this);
		}
	}
	
	/**
	 * True only after the first shaking frame and before resume, and never for the character that
	 * started the shake.
	 */
	public static boolean shakingHurt(GameCharacter actor) {
		return instance.shaking && instance.actor != actor;
	}
	
	private void resume() {
		final GameMainLogic gl = GameMainLogic.getInstance();
		final GameView gv = gl.getGameView();
		gv.enableOutScreen(allowOutScreen);
		gv.setFocus(focus);
		times = 0;
		shaking = false;
		close();
	}

	public void keyEventHandler(int key, int evt) {
		final GameMainLogic gl = GameMainLogic.getInstance();
		final Scene scene = gl.getScene();
		final Player player = gl.getPlayer();
		if (scene.getSceneMode()==Scene.MODE_SCRIPT || player == null) {
			return;
		}
		player.keyEventHandler(key, evt);
	}

	public void draw(ICanvas g) {
		final GameMainLogic gl = GameMainLogic.getInstance();
		final GameView gv = gl.getGameView();
		
		//摄像机移动到原来的位置
		if (times <= 0) {
			gv.shake(x, y);
			resume();
		} else {
			// Decrementing first means six frames give offsets +2, -2, +2, -2, +2, -2 as times
			// goes from 5 down to 0; the seventh draw puts the camera back.
			times--;
			int tempx;
			int tempy;
			if (times%2 == 0) {
				tempx = x - 2;
				tempy = y - 2;
			} else {
				tempx = x + 2;
				tempy = y + 2;
			}
			// Only SHAKE_LTRB moves x as well; any other type shakes vertically alone.
			if (type == SHAKE_LTRB) {
				gv.shake(tempx, tempy);
			} else {
				gv.shake(x, tempy);
			}
			shaking = true;
		}

	}

}
