/*
 * Moves the player by keys to story events and village NPCs at fixed scene x positions, talks to
 * them with FIRE, and answers the FormActivity the game starts for quantities. Small helpers walk,
 * fight, close dialogs and read the bag or the rendered sky. Checks compare money, item counts,
 * MP, diamonds, the map byte pair and the top window before and after each exchange.
 */
package cn.tellevex.game.domain;

import static cn.tellevex.game.main.GameDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.tellevex.game.effect.ScreenShake;
import cn.tellevex.game.effect.WinEffect;
import cn.tellevex.game.main.FormActivity;
import cn.tellevex.game.main.GameDriver;
import cn.tellevex.game.window.GameDialog;
import cn.tellevex.game.window.GameMap;
import cn.tellevex.game.window.GameMenu;
import cn.tellevex.game.window.GameSystem;
import cn.tellevex.game.window.GameTip;
import cn.zaldelor.window.IWindow;

@RunWith(RobolectricTestRunner.class)
public class StoryNpcJobsTest
{
	private static int x()
	{
		// Scene x in whole units, since positions carry 10 fraction bits.
		return GameDriver.player().getX() >> 10;
	}

	private static void walkTo(GameDriver game, int x)
	{
		// Stops within 8 units of the target or after 200 steps, each holding the key for one
		// frame.
		for (int i = 0; i < 200 && Math.abs(x() - x) > 8; i++)
		{
			game.key(x() < x ? RIGHT : LEFT, 1);
		}
	}

	/** Walks up to the level's enemy, faces it and attacks until it is dead */
	private static void killEnemy(GameDriver game)
	{
		GameCharacter enemy = null;
		for (Object actor : GameDriver.gl().getScene().getActors())
		{
			if (((GameCharacter) actor).getType() == GameNPC.NPC_ENEMY)
			{
				enemy = (GameCharacter) actor;
			}
		}
		for (int i = 0; i < 300 && enemy.getHp() > 0; i++)
		{
			int dx = (enemy.getX() >> 10) - x();
			// The player faces the enemy when its direction is 8 exactly if the enemy lies to the
			// right.
			boolean facing = (dx > 0) == (GameDriver.player().getDirection() == 8);
			// Within 50 units and facing the enemy it attacks, otherwise it steps toward it; dx =
			// -30 while facing right gives a LEFT step.
			game.key(Math.abs(dx) <= 50 && facing ? FIRE : dx > 0 ? RIGHT : LEFT, 1);
		}
		assertTrue(enemy.getHp() <= 0);
	}

	/** Steps until the window opens: after the last enemy died the next step raises event 12 */
	private static void stepUntil(GameDriver game, int key, Class<?> window)
	{
		for (int i = 0; i < 20 && !window.isInstance(game.top()); i++)
		{
			game.key(key, 1);
		}
		assertTrue(window.isInstance(game.top()));
	}

	private static void closeDialog(GameDriver game)
	{
		while (game.top() instanceof GameDialog)
		{
			game.key(FIRE, 1);
			game.tick(5);
		}
	}

	private static int count(int itemId)
	{
		int n = 0;
		for (Item item : GameDriver.player().getBag())
		{
			// Sums the counts of every bag slot holding the id, skipping empty slots.
			if (item != null && item.getItemId() == itemId)
			{
				n += item.getCount();
			}
		}
		return n;
	}

	/** Grey-white pixels of the sky, where rain and snow fall */
	private static int skyDrops(GameDriver game)
	{
		Bitmap frame = game.frame();
		int n = 0;
		// Scans the band y 60-169, x 170-599; a pixel counts when it is grey (R = G = B) and
		// brighter than 60.
		for (int y = 60; y < 170; y++)
		{
			for (int x = 170; x < 600; x++)
			{
				int c = frame.getPixel(x, y);
				if (Color.red(c) > 60 && Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c))
				{
					n++;
				}
			}
		}
		return n;
	}

	/** The FormActivity that the game started */
	private static FormActivity nextForm()
	{
		// Takes the next Activity the application started, checks that it is a FormActivity, and
		// builds it from the same Intent.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FormActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(FormActivity.class, intent).setup().get();
	}

	/** After talking to a seller or buyer: past its greeting, the first goods, buy or sell; the form opens */
	private static FormActivity shopForm(GameDriver game)
	{
		closeDialog(game);
		assertTrue(game.top() instanceof GameSystem);
		game.key(FIRE, 1);
		game.key(FIRE, 1);
		return nextForm();
	}

	/** Fills the quantity field, presses OK and returns the alert's message, or null when the form closed */
	private static String enter(FormActivity form, String quantity)
	{
		((EditText) form.get(1)).setText(quantity);
		form.findViewById(1).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// No showing alert means the entry was accepted and the form must be finishing; otherwise
		// the form stays open for another try.
		if (alert == null || !alert.isShowing())
		{
			assertTrue(form.isFinishing());
			return null;
		}
		alert.dismiss();
		assertFalse(form.isFinishing());
		return shadowOf(alert).getMessage().toString();
	}

	@Test
	public void storyScriptsReactToEvents()
	{
		GameDriver game = new GameDriver();
		game.toMainMenu();
		game.key(FIRE, 1);
		game.until(() -> game.top() instanceof WinEffect, 60);
		game.until(() -> game.top() instanceof GameDialog, 20);
		// While the opening script dialog runs, the scene is in script mode, and closing the
		// dialog returns it to normal mode.
		assertEquals(Scene.MODE_SCRIPT, GameDriver.gl().getScene().getSceneMode());
		closeDialog(game);
		assertEquals(Scene.MODE_NORMAL, GameDriver.gl().getScene().getSceneMode());
		game.key(KeyEvent.KEYCODE_7, 1);
		game.until(() -> game.top() instanceof ScreenShake, 30);
		game.until(() -> game.top() instanceof Scene, 30);
		// Before the enemy dies, the sky holds no rain or snow pixels.
		assertEquals(0, skyDrops(game));
		killEnemy(game);
		// Killing the enemy and stepping right opens a dialog, grants map 1 and starts rain or
		// snow.
		stepUntil(game, RIGHT, GameDialog.class);
		assertTrue(GameDriver.player().isHaveMap(1));
		game.tick(10);
		assertTrue(skyDrops(game) > 0);
		closeDialog(game);
		assertTrue(game.top() instanceof Scene);
	}

	@Test
	public void villageNpcsTradeHealAndExchange()
	{
		GameDriver game = new GameDriver();
		game.toFirstLevel();
		Player player = GameDriver.player();
		walkTo(game, 300);
		game.key(FIRE, 1);
		assertTrue(game.top() instanceof GameDialog);
		// Buying 1 from the seller at x 300 takes money from 100 to 0 and item 1 from 2 to 3.
		assertNull(enter(shopForm(game), "1"));
		assertEquals(0, player.getMoney());
		assertEquals(3, count(1));
		game.key(KeyEvent.KEYCODE_BACK, 1);

		walkTo(game, 420);
		game.key(FIRE, 1);
		// Selling 3 to the buyer at x 420 leaves no item 1 and brings money from 0 to 60.
		assertNull(enter(shopForm(game), "3"));
		assertEquals(60, player.getMoney());
		assertEquals(0, count(1));
		game.key(KeyEvent.KEYCODE_BACK, 1);

		// Skill 7 costs 60 MP, which gives the healer something to restore.
		game.key(KeyEvent.KEYCODE_7, 1);
		game.until(() -> game.top() instanceof Scene && player.getState() == 3, 60);
		assertEquals(player.getMaxMp() - 60, player.getMp());
		walkTo(game, 540);
		game.key(FIRE, 1);
		assertTrue(game.top() instanceof GameTip);
		// OK on the healer's tip restores full MP and takes all 60 money.
		game.key(KeyEvent.KEYCODE_SOFT_LEFT, 1);
		assertEquals(player.getMaxMp(), player.getMp());
		assertEquals(0, player.getMoney());
		assertTrue(game.top() instanceof Scene);

		player.setMoney(250);
		walkTo(game, 660);
		game.key(FIRE, 1);
		// Money 250 buys 2 diamonds at 100 each, leaving 50 and taking diamonds from 10 to 12.
		assertNull(enter(nextForm(), "2"));
		assertEquals(50, player.getMoney());
		assertEquals(12, player.getDiamond());
		game.tick(1);
		assertTrue(game.top() instanceof GameTip);
	}

	@Test
	public void discardAsksTheQuantityAndAWrongEntryGetsAnAlert()
	{
		GameDriver game = new GameDriver();
		game.toFirstLevel();
		game.key(KeyEvent.KEYCODE_SOFT_RIGHT, 1);
		game.key(RIGHT, 1);
		game.key(RIGHT, 1);
		game.key(FIRE, 1);
		game.key(FIRE, 1);
		assertTrue(game.top() instanceof GameMenu);
		for (int i = 0; i < 3; i++)
		{
			game.key(KeyEvent.KEYCODE_DPAD_DOWN, 1);
		}
		game.key(FIRE, 1);
		FormActivity form = nextForm();
		// An empty entry asks for a number, 3 exceeds the 2 held, and 1 is accepted, leaving 1;
		// the form stays open between bad entries.
		assertEquals("请输入数字", enter(form, ""));
		assertEquals("物品数量不足", enter(form, "3"));
		assertEquals(2, count(1));
		assertNull(enter(form, "1"));
		assertEquals(1, count(1));
	}

	@Test
	public void npcsRefuseWhatThePlayerCannotPay()
	{
		GameDriver game = new GameDriver();
		game.toFirstLevel();
		Player player = GameDriver.player();
		walkTo(game, 300);
		game.key(FIRE, 1);
		FormActivity form = shopForm(game);
		// Zero, and a price above the 100 money, are refused with money and items unchanged.
		assertEquals("数量须大于0", enter(form, "0"));
		assertEquals("金币不足", enter(form, "2"));
		assertEquals(100, player.getMoney());
		assertEquals(2, count(1));
		form.findViewById(0).performClick();
		// a bag cell, then a shop cell past the seller's three goods: the shop stays
		game.tap(280, 214, 1);
		game.tap(280, 60, 1);
		assertTrue(game.top() instanceof GameSystem);
		game.key(KeyEvent.KEYCODE_BACK, 1);

		walkTo(game, 420);
		game.key(FIRE, 1);
		assertEquals("物品数量不足", enter(shopForm(game), "3"));
		assertEquals(100, player.getMoney());
		game.key(KeyEvent.KEYCODE_BACK, 1);

		game.key(KeyEvent.KEYCODE_STAR, 1);
		game.until(() -> game.top() instanceof Scene && player.getState() == 3, 60);
		walkTo(game, 540);
		game.key(FIRE, 1);
		// With 100 money the healer's OK brings a different GameTip and changes neither MP nor
		// money.
		IWindow costTip = game.top();
		game.key(KeyEvent.KEYCODE_SOFT_LEFT, 1);
		assertTrue(game.top() instanceof GameTip);
		assertNotSame(costTip, game.top());
		assertEquals(player.getMaxMp() - 150, player.getMp());
		assertEquals(100, player.getMoney());
		game.key(KeyEvent.KEYCODE_SOFT_RIGHT, 1);

		walkTo(game, 660);
		game.key(FIRE, 1);
		// Without the extra money, 100 cannot buy 2 diamonds.
		assertEquals("金币不足", enter(nextForm(), "2"));
		assertEquals(100, player.getMoney());
		assertEquals(10, player.getDiamond());
	}

	@Test
	public void leavingTheVillageThroughTheWorldMapAndTheTeleporterBack()
	{
		GameDriver game = new GameDriver();
		game.toFirstLevel();
		walkTo(game, 2360);
		assertEquals(2360, x(), 8);
		game.tick(20);
		assertTrue(game.top() instanceof Scene);
		killEnemy(game);
		stepUntil(game, RIGHT, GameDialog.class);
		closeDialog(game);
		walkTo(game, 2300);
		// After the enemy and its dialog, stepping right from x 2300 leaves through a WinEffect to
		// the world map.
		stepUntil(game, RIGHT, WinEffect.class);
		game.until(() -> game.top() instanceof GameMap, 30);
		game.key(FIRE, 1);
		game.until(() -> game.top() instanceof Scene, 30);
		assertArrayEquals(new byte[] {1, 0}, GameDriver.player().getMap());

		walkTo(game, 500);
		killEnemy(game);
		// Killing this map's enemy and stepping left opens a GameTip and starts rain or snow.
		stepUntil(game, LEFT, GameTip.class);
		game.tick(10);
		assertTrue(skyDrops(game) > 0);
		game.key(FIRE, 1);
		walkTo(game, 250);
		game.key(FIRE, 1);
		assertTrue(game.top() instanceof GameTip);
		game.key(KeyEvent.KEYCODE_SOFT_LEFT, 1);
		game.until(() -> game.top() instanceof Scene, 30);
		// OK at the teleporter at x 250 returns the player to map 0,0 at x 200.
		assertArrayEquals(new byte[] {0, 0}, GameDriver.player().getMap());
		assertEquals(200, x());
	}
}
