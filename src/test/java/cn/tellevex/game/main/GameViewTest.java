/*
 * Checks through GameDriver that the game reaches the title, the main menu and the first level.
 * Keys and touches must reach the top window as codes. The camera must follow the player and stop
 * at the map's right edge.
 */
package cn.tellevex.game.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.tellevex.game.domain.Scene;
import cn.tellevex.game.util.Constant;
import cn.tellevex.game.window.GameMenu;
import cn.zaldelor.window.AbstractWindow;

@RunWith(RobolectricTestRunner.class)
public class GameViewTest
{
	@Test
	public void startReachesTitleAndAKeyOpensTheMainMenu()
	{
		GameDriver game = new GameDriver();
		game.toMainMenu();
		assertTrue(game.top() instanceof GameMenu);
	}

	@Test
	public void newGameReachesTheFirstLevel()
	{
		GameDriver game = new GameDriver();
		game.toFirstLevel();
		assertTrue(game.top() instanceof Scene);
		assertEquals(320 << 10, GameDriver.player().getY());
	}

	@Test
	public void keysAndTapsReachTheTopWindowWithTheirCodes()
	{
		GameDriver game = new GameDriver();
		game.toMainMenu();
		final List<String> got = new ArrayList<String>();
		GameDriver.gl().add(new AbstractWindow()
		{
			public void keyEventHandler(int key, int state)
			{
				got.add(key + "/" + state);
			}
		});
		game.key(KeyEvent.KEYCODE_DPAD_CENTER, 1);
		game.key(KeyEvent.KEYCODE_7, 1);
		game.key(KeyEvent.KEYCODE_POUND, 1);
		game.key(KeyEvent.KEYCODE_A, 1);
		// This BACK carries a repeat count of 1, and no entry for it appears in the expected list.
		game.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1));
		game.touch(MotionEvent.ACTION_DOWN, 300, 180);
		game.touch(MotionEvent.ACTION_MOVE, 310, 190);
		game.touch(MotionEvent.ACTION_MOVE, 320, 200);
		game.touch(MotionEvent.ACTION_UP, 320, 200);
		game.tick(1);
		// Keys arrive as code/state, with 0 on press and 1 on release. Touches pack x << 16 | y as
		// the code, with state 2 down, 4 move and 3 up; 300,180 gives 19660980. Only the first of
		// the two moves is listed.
		assertEquals("[2/0, 2/1, 55/0, 55/1, 35/0, 35/1, " + (300 << 16 | 180) + "/2, " + (310 << 16 | 190) + "/4, "
				+ (320 << 16 | 200) + "/3]", got.toString());
		got.clear();
		// Keys pressed while input is locked never reach the window.
		game.view.lockKeyInput();
		game.key(KeyEvent.KEYCODE_DPAD_CENTER, 1);
		game.view.unLockKeyInput();
		game.tick(1);
		assertEquals("[]", got.toString());
	}

	@Test
	public void cameraFollowsTheFocusAndStopsAtTheMapEdge()
	{
		GameDriver game = new GameDriver();
		game.toFirstLevel();
		assertEquals(0, game.view.getCameraX());
		GameDriver.player().setXYD(2300 << 10, 320 << 10, (byte) 8);
		game.tick(1);
		// One frame after the jump to x 2300 the camera has moved by C_CAMERA_VX. After 80 more
		// frames it stops at (2400 - 600) << 10, the map's right edge minus the 600-wide screen.
		assertEquals(Constant.C_CAMERA_VX, game.view.getCameraX());
		game.tick(80);
		assertEquals(2400 - 600 << 10, game.view.getCameraX());
		assertEquals(0, game.view.getCameraY());
	}
}
