package cn.tellevex.game.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.tellevex.game.domain.Scene;
import cn.tellevex.game.window.GameMenu;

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
}
