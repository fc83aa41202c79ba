/*
 * Plays the first level through GameDriver with keys and the touch pad, checking movement,
 * defence, combat rewards, skill costs and cooldowns, and the three outcomes of death. Positions
 * carry 10 fraction bits, so 1000 << 10 is x 1000. Pixel checks sample the HP and MP bars of the
 * rendered 600 x 360 frame. Each test builds a fresh GameDriver, which replaces the game singleton
 * and seeds the random source, so runs repeat.
 */
package cn.tellevex.game.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.tellevex.game.main.GameDriver;
import cn.tellevex.game.window.GameDialog;

import mm.purchasesdk.Purchase;

/** Jobs 7 (play), 8 (skills) and 17 (death) in the first level (level0_0: the enemy patrols x 1200-1600, 70 HP) */
@RunWith(RobolectricTestRunner.class)
public class PlayJobsTest
{
	/**
	 * Colour at pixel (145,6) while HP is full; it changes once the player is hurt.
	 */
	private static final int HP_RED = 0xFFFF6666;

	/**
	 * Colour at pixel (125,15) while MP is full.
	 */
	private static final int MP_BLUE = 0xFF6699FF;

	/**
	 * Returns the first actor of the current scene whose type is enemy; the cast expects every
	 * actor to be a GameCharacter.
	 */
	private static GameCharacter enemy()
	{
		for (Object actor : GameDriver.gl().getScene().getActors())
		{
			if (((GameCharacter) actor).getType() == GameNPC.NPC_ENEMY)
			{
				return (GameCharacter) actor;
			}
		}
		throw new AssertionError("no enemy");
	}

	@Test
	public void playWithKeys()
	{
		GameDriver game = new GameDriver();
		game.toFirstLevel();
		Player player = GameDriver.player();
		GameCharacter enemy = enemy();
		game.key(KeyEvent.KEYCODE_DPAD_UP, 1);
		// The player stands at y 320 << 10, so a smaller y after one UP frame shows that the jump
		// began.
		assertTrue(player.getY() < 320 << 10);
		game.until(() -> player.getState() == 3, 20);
		game.key(KeyEvent.KEYCODE_DPAD_RIGHT, 60);
		assertEquals(1000 << 10, player.getX());
		assertEquals(HP_RED, game.frame().getPixel(145, 6));

		game.until(() -> player.getHp() < player.getMaxHp(), 300);
		assertTrue("the enemy left its patrol to chase", enemy.getX() < 1200 << 10);
		assertEquals(player.getMaxHp() - player.getHp(), player.number);
		assertNotEquals(HP_RED, game.frame().getPixel(145, 6));

		int diamonds = player.getDiamond();
		// Attacks one pressed frame at a time until the enemy dies, failing after 30 presses.
		for (int i = 0; enemy.getHp() > 0; i++)
		{
			assertTrue(i < 30);
			game.key(KeyEvent.KEYCODE_DPAD_CENTER, 1);
		}
		assertEquals(2, player.getLevel());
		// The experience left over is 80 + 30 - 100 = 10 once level 2 is reached.
		assertEquals(80 + 30 - 100, player.getExp());
		game.until(() -> enemy.getState() == GameCharacter.STATE_NORMAL, 30);
		// Walks toward the dead enemy until the diamond count changes, pressing FIRE instead
		// whenever a dialog is on top.
		int toDrop = enemy.getX() > player.getX() ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
		for (int i = 0; player.getDiamond() == diamonds; i++)
		{
			assertTrue(i < 20);
			game.key(game.top() instanceof GameDialog ? KeyEvent.KEYCODE_DPAD_CENTER : toDrop, 1);
		}
		assertEquals(diamonds + 20, player.getDiamond());
	}

	@Test
	public void playWithTheTouchPad()
	{
		GameDriver game = new GameDriver();
		game.toFirstLevel();
		Player player = GameDriver.player();
		GameCharacter enemy = enemy();
		// joystick (centre 84,240) pushed right
		game.tap(150, 240, 60);
		assertEquals(1000 << 10, player.getX());
		// Five more frames after the release still leave x at 1000, so movement stops when the pad
		// is let go.
		game.tick(5);
		assertEquals(1000 << 10, player.getX());

		game.until(() -> enemy.getX() - player.getX() < 150 << 10, 300);
		// joystick held down: defend
		game.touch(MotionEvent.ACTION_DOWN, 84, 300);
		// Waits for enemy state 9 to begin and then end, then checks that the defending player
		// lost no HP.
		game.until(() -> enemy.getState() == 9, 50);
		game.until(() -> enemy.getState() != 9, 20);
		assertEquals("defended from the front", player.getMaxHp(), player.getHp());
		game.touch(MotionEvent.ACTION_UP, 84, 300);

		// Taps fire up to 10 times, until the enemy first loses HP.
		for (int i = 0; enemy.getHp() == enemy.getMaxHp(); i++)
		{
			assertTrue(i < 10);
			game.tap(487, 262, 1); // fire button
		}
		game.tick(10);
		game.tap(543, 202, 1); // jump button
		assertTrue(player.getY() < 320 << 10);
	}

	@Test
	public void aHitFromBehindWhileDefendingIsTakenOnce()
	{
		GameDriver game = new GameDriver();
		game.toFirstLevel();
		Player player = GameDriver.player();
		GameCharacter enemy = enemy();
		game.key(KeyEvent.KEYCODE_DPAD_RIGHT, 60);
		game.until(() -> enemy.getX() - player.getX() < 150 << 10, 300);
		// the back to the enemy, joystick held down: defend
		game.key(KeyEvent.KEYCODE_DPAD_LEFT, 1);
		game.touch(MotionEvent.ACTION_DOWN, 84, 300);
		game.until(() -> player.getState() == 13, 10);
		game.until(() -> player.getHp() < player.getMaxHp(), 100);
		// With the player facing left and the enemy to the right, the blow lands on the back; the
		// HP lost must equal player.number.
		assertEquals(player.getMaxHp() - player.getHp(), player.number);
	}

	@Test
	public void aHitDuringSkillOneEndsItsSpeedUp()
	{
		GameDriver game = new GameDriver();
		game.toFirstLevel();
		Player player = GameDriver.player();
		int stepx = player.stepx;
		game.key(KeyEvent.KEYCODE_9, 1);
		assertTrue(player.skilling);
		// a blow lands while the skill runs, as an enemy's attack hands it on (this level's one enemy cannot reach it)
		player.hurt(enemy(), null, 0, 10, 0);
		game.until(() -> player.getState() == 3, 60);
		// Back in state 3, stepx must equal its value before the skill, so the speed-up was
		// undone.
		assertEquals(stepx, player.stepx);
	}

	@Test
	public void skillsFromTheShortcutSlots()
	{
		GameDriver game = new GameDriver();
		game.toFirstLevel();
		Player player = GameDriver.player();
		assertEquals(MP_BLUE, game.frame().getPixel(125, 15));
		// MP 210; skill 0 costs 60, skill 1 100, skill 2 150
		game.key(KeyEvent.KEYCODE_7, 1);
		assertEquals(210 - 60, player.getMp());
		// Waits for the skill to finish before sampling the MP bar.
		game.until(() -> game.top() instanceof Scene && player.getState() == 3, 30);
		assertNotEquals(MP_BLUE, game.frame().getPixel(125, 15));

		game.tap(174, 330, 1); // slot '7'
		// Slot '7' is still cooling down, so MP stays at 150.
		assertEquals("技能冷却中", player.tip);
		assertEquals(150, player.getMp());
		game.tap(236, 330, 1); // slot '9'
		// Slot '9' is skill 1: 150 - 100 leaves 50.
		assertEquals(150 - 100, player.getMp());
		game.until(() -> player.getState() == 3, 70);
		game.key(KeyEvent.KEYCODE_STAR, 1);
		// Skill 2 needs 150 but only 50 remains, so it is refused.
		assertEquals("法力不足", player.tip);
		assertEquals(50, player.getMp());
	}

	/**
	 * Walks right, then one step at a time until within 50 scene units of the enemy; uses the
	 * skill and allows 30 frames for the enemy's HP to drop.
	 */
	private static void assertSkillHits(int keyCode)
	{
		GameDriver game = new GameDriver();
		game.toFirstLevel();
		GameCharacter enemy = enemy();
		game.key(KeyEvent.KEYCODE_DPAD_RIGHT, 70);
		while (enemy.getX() - GameDriver.player().getX() >= 50 << 10)
		{
			game.key(KeyEvent.KEYCODE_DPAD_RIGHT, 1);
		}
		game.key(keyCode, 1);
		game.until(() -> enemy.getHp() < enemy.getMaxHp(), 30);
	}

	@Test
	public void skillZeroHits()
	{
		assertSkillHits(KeyEvent.KEYCODE_7);
	}

	@Test
	public void skillOneHits()
	{
		assertSkillHits(KeyEvent.KEYCODE_9);
	}

	@Test
	public void skillTwoHits()
	{
		assertSkillHits(KeyEvent.KEYCODE_STAR);
	}

	/** Runs to the enemy and waits until it has killed the player */
	private static void die(GameDriver game)
	{
		game.key(KeyEvent.KEYCODE_DPAD_RIGHT, 60);
		game.until(() -> GameDriver.player().getHp() <= 0, 600);
	}

	@Test
	public void deathGoesToBillingThenTheFirstLevelReloads()
	{
		GameDriver game = new GameDriver();
		game.toFirstLevel();
		Scene scene = GameDriver.gl().getScene();
		die(game);
		// Unpaid, the revive purchase fails with its toast, and a new Scene replaces the old one
		// with the player at full HP.
		game.until(() -> ShadowToast.getTextOfLatestToast() != null, 30);
		assertEquals("购买未成功，未扣费", ShadowToast.getTextOfLatestToast());
		assertEquals("你倒下了", GameDriver.player().tip);
		game.until(() -> game.top() instanceof Scene && GameDriver.gl().getScene() != scene, 100);
		assertEquals(GameDriver.player().getMaxHp(), GameDriver.player().getHp());
	}

	@Test
	public void deathReloadsTheSave()
	{
		GameDriver game = new GameDriver();
		game.toFirstLevel();
		// save from the system screen (its last icon), then close it
		game.key(KeyEvent.KEYCODE_SOFT_RIGHT, 1);
		for (int i = 0; i < 5; i++)
		{
			game.key(KeyEvent.KEYCODE_DPAD_RIGHT, 1);
		}
		game.key(KeyEvent.KEYCODE_DPAD_CENTER, 1);
		game.key(KeyEvent.KEYCODE_SOFT_LEFT, 1);
		game.key(KeyEvent.KEYCODE_SOFT_LEFT, 1);
		game.key(KeyEvent.KEYCODE_BACK, 1);
		assertTrue(GameDriver.gl().checkLoadGame());
		Scene scene = GameDriver.gl().getScene();
		die(game);
		game.until(() -> game.top() instanceof Scene && GameDriver.gl().getScene() != scene, 150);
		// The reloaded save puts the player back at x 100.
		assertEquals(100 << 10, GameDriver.player().getX());
		assertEquals(GameDriver.player().getMaxHp(), GameDriver.player().getHp());
	}

	@Test
	public void aPaidReviveKeepsThePlayerInTheLevel()
	{
		GameDriver game = new GameDriver();
		game.toFirstLevel();
		Scene scene = GameDriver.gl().getScene();
		// The paid flag is reset in finally even if the death never comes, so other tests see
		// unpaid billing.
		Purchase.setPaidForTest(true);
		try
		{
			die(game);
			game.until(() -> GameDriver.player().getHp() > 0, 30);
		} finally
		{
			Purchase.setPaidForTest(false);
		}
		assertEquals(GameDriver.player().getMaxHp(), GameDriver.player().getHp());
		game.tick(60);
		// Sixty frames later the same Scene is current and on top, so no reload happened.
		assertSame(scene, GameDriver.gl().getScene());
		assertSame(scene, game.top());
	}
}
