/*
 * Checks the in-level pause menu and the system screen's pages (shop, attributes, bag, skills,
 * shortcuts, save) by driving GameDriver with keys and taps and then reading the player's items,
 * equipment, HP, MP, money, diamonds and the save file. The text a screen shows and its page
 * number are read by reflection from private fields of GameTip, GameSystem and GameText.
 * Activities that the game starts, FormActivity, BuyToolActivity and ChargeActivity, are taken
 * from Robolectric's record of started intents, built by hand and driven by clicking their views.
 * Purchases and charges for money are expected to be refused with the UNPAID toast and to change
 * nothing.
 */
package cn.tellevex.game.window;

import static cn.tellevex.game.main.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.tellevex.game.domain.Item;
import cn.tellevex.game.domain.Player;
import cn.tellevex.game.domain.Scene;
import cn.tellevex.game.domain.Skill;
import cn.tellevex.game.main.BuyToolActivity;
import cn.tellevex.game.main.ChargeActivity;
import cn.tellevex.game.main.FormActivity;
import cn.tellevex.game.main.GameDriver;
import cn.yrgs.game.main.R;
import cn.zaldelor.window.IWindow;

@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest
{
	/**
	 * Toast text the tests expect when a purchase or charge is refused: the pause menu buy, the
	 * shop's money item and the charge screen.
	 */
	private static final String UNPAID = "购买未成功，未扣费";

	/**
	 * Created anew in each test; the helpers below act on it.
	 */
	private GameDriver game;

	/**
	 * Presses one key times times, one frame each; 0 presses nothing, which openSystem relies on.
	 */
	private void keys(int keyCode, int times)
	{
		for (int i = 0; i < times; i++)
		{
			game.key(keyCode, 1);
		}
	}

	/**
	 * Reads a field declared on c itself, private or not, as getDeclaredField looks at no
	 * superclass; a missing or renamed field becomes an AssertionError carrying the cause.
	 */
	private static Object field(Class<?> c, Object o, String name)
	{
		try
		{
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	/** The text the top window shows: a tip's lines, or the text of a system screen */
	private String shown()
	{
		// A GameTip's lines are joined with nothing between them; any other top window is read as
		// a GameSystem, its GameText lines joined by newlines, so pages of several lines are
		// checked with contains.
		IWindow top = game.top();
		if (top instanceof GameTip)
		{
			return String.join("", (String[]) field(GameTip.class, top, "tips"));
		}
		Object text = field(GameSystem.class, top, "gameText");
		return String.join("\n", (String[]) field(GameText.class, text, "txtStrs"));
	}

	private int uiType()
	{
		// The system screen's current page number, compared with values the tests expect, such as
		// 1 once the shop is open.
		return (Integer) field(GameSystem.class, game.top(), "uiType");
	}

	private static Intent nextActivity()
	{
		// Takes the next intent from Robolectric's record, so each call returns a later start, or
		// null when none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static int count(int itemId)
	{
		return GameDriver.player().getItemNum(itemId);
	}

	/** In the level: the system screen, then the icon at the given place (0 shop, 1 attributes, 2 bag, 3 skills, 4 shortcuts, 5 save) */
	private void openSystem(int icon)
	{
		// Icons sit in rows of three, so icon / 3 DOWNs and icon % 3 RIGHTs reach one: icon 5 is 1
		// DOWN and 2 RIGHTs, and icon 0 needs no move before FIRE.
		game.key(CANCEL, 1);
		keys(DOWN, icon / 3);
		keys(RIGHT, icon % 3);
		game.key(FIRE, 1);
	}

	/** On the selected sword: its menu, 镶嵌, hole 0, the gem in slot 3 */
	private void inlayTheGem()
	{
		game.key(FIRE, 1);
		game.key(DOWN, 1);
		game.key(FIRE, 1);
		game.key(DOWN, 1);
		keys(RIGHT, 3);
		keys(FIRE, 2);
	}

	@Test
	public void pauseMenuResumesOpensSoundHelpAndMainMenuAndTheItemBuyIsRefused()
	{
		game = new GameDriver();
		game.toFirstLevel();
		// OK opens the pause menu; its first entry, the buy, is refused at once: back to the Scene
		// with the refusal toast and no item 159.
		game.key(OK, 1);
		assertTrue(game.top() instanceof GameMenu);
		// 购买火龙筋
		game.key(FIRE, 1);
		assertTrue(game.top() instanceof Scene);
		assertEquals(UNPAID, ShadowToast.getTextOfLatestToast());
		assertEquals(0, count(159));
		// the pause menu by touch, then 继续游戏
		game.tap(580, 30, 1);
		game.key(DOWN, 1);
		game.key(FIRE, 1);
		assertTrue(game.top() instanceof Scene);
		// Two DOWNs reach the sound screen; after each BACK the next entry is one DOWN further, so
		// the menu is expected to keep its cursor.
		game.key(OK, 1);
		keys(DOWN, 2);
		game.key(FIRE, 1);
		assertTrue(game.top() instanceof GameSound);
		game.key(BACK, 1);
		game.key(DOWN, 1);
		game.key(FIRE, 1);
		assertTrue(game.top() instanceof GameHelpAbout);
		game.key(BACK, 1);
		game.key(DOWN, 1);
		game.key(FIRE, 1);
		assertEquals("返回主菜单？", shown());
		// Confirming leaves the level: gl() reports state 0 and no Scene among its children, so
		// the level is gone rather than covered.
		game.key(OK, 1);
		assertTrue(game.top() instanceof GameMenu);
		assertEquals(0, GameDriver.gl().getState());
		assertFalse(GameDriver.gl().getChilds().stream().anyMatch(w -> w instanceof Scene));
	}

	@Test
	public void pauseMenuBuyWithAFullBagIsStoppedAndExitEndsTheGame()
	{
		game = new GameDriver();
		game.toFirstLevel();
		// 48 of item 50 fill the bag, and the buy stops before any payment: the full-bag message
		// and no toast.
		GameDriver.player().addItem(Item.getItem(50), 48);
		game.key(OK, 1);
		game.key(FIRE, 1);
		assertEquals("背包已满", shown());
		assertNull(ShadowToast.getTextOfLatestToast());
		game.key(FIRE, 1);
		// 返回主菜单, cancelled
		keys(DOWN, 4);
		game.key(FIRE, 1);
		game.key(CANCEL, 1);
		assertTrue(game.top() instanceof GameMenu);
		assertFalse(game.activity.isFinishing());
		// One DOWN below 返回主菜单 is the exit entry, which finishes the activity.
		game.key(DOWN, 1);
		game.key(FIRE, 1);
		assertTrue(game.activity.isFinishing());
	}

	@Test
	public void systemScreenShowsAttributesAndEquipsAndUnequips()
	{
		game = new GameDriver();
		game.toFirstLevel();
		Player player = GameDriver.player();
		// A tap at (500, 30) opens the system screen on page 0.
		game.tap(500, 30, 1);
		assertEquals(0, uiType());
		game.key(BACK, 1);
		openSystem(1);
		// Physical attack is 18 with no weapon; after item 50 is equipped it is 28, so the sword
		// adds 10.
		assertTrue(shown().contains("物理攻击：18"));
		game.key(BACK, 1);
		game.key(RIGHT, 1);
		game.key(FIRE, 1);
		// equip the sword
		keys(RIGHT, 2);
		keys(FIRE, 2);
		// Equipping moves item 50 from bag slot 2 into equipment slot 0 and empties the bag slot.
		assertEquals(50, player.getEquips()[0].getItemId());
		assertNull(player.getBag()[2]);
		game.key(BACK, 1);
		game.key(LEFT, 1);
		game.key(FIRE, 1);
		assertTrue(shown().contains("物理攻击：28"));
		game.key(BACK, 1);
		game.key(RIGHT, 1);
		game.key(FIRE, 1);
		// the weapon slot: 镶嵌 the gem (生命上限 +30), 摘除 takes its bonus away, then 卸下
		game.key(UP, 1);
		game.key(LEFT, 1);
		keys(UP, 3);
		inlayTheGem();
		// Max HP 140 plus the gem's 30 gives 170; removing it gives back 140.
		assertEquals(170, player.getMaxHp());
		game.key(UP, 1);
		keys(FIRE, 2);
		game.key(OK, 1);
		assertEquals(140, player.getMaxHp());
		game.key(FIRE, 1);
		game.key(BACK, 1);
		keys(FIRE, 2);
		// Unequipped, the sword returns to bag slot 2 and attack falls back to 18.
		assertNull(player.getEquips()[0]);
		assertEquals(50, player.getBag()[2].getItemId());
		assertEquals(18, player.getPhyDmg());
	}

	@Test
	public void bagUsesMovesSortsShowsDiscardsAndTransmutes()
	{
		game = new GameDriver();
		game.toFirstLevel();
		Player player = GameDriver.player();
		// skill 0 spends MP, then the bag: use 回气丹
		game.key(KeyEvent.KEYCODE_7, 1);
		game.tick(40);
		int mp = player.getMp();
		assertTrue(mp < player.getMaxMp());
		openSystem(2);
		game.key(RIGHT, 1);
		keys(FIRE, 2);
		assertEquals("使用成功", shown());
		// The potion restores 80 MP capped at the maximum: with 50 of 100 left the result is 100,
		// not 130.
		assertEquals(Math.min(mp + 80, player.getMaxMp()), player.getMp());
		// Slot 1 empties, so the player held a single potion.
		assertNull(player.getBag()[1]);
		// move 金创药 to slot 9, then sort
		game.key(FIRE, 1);
		game.key(LEFT, 1);
		game.key(FIRE, 1);
		game.key(DOWN, 1);
		game.key(FIRE, 1);
		keys(RIGHT, 9);
		game.key(FIRE, 1);
		// The move leaves slot 0 empty; sorting then puts item 50 first, item 1 in slot 6, and
		// empties slot 9.
		assertNull(player.getBag()[0]);
		assertEquals(1, player.getBag()[9].getItemId());
		game.key(FIRE, 1);
		keys(DOWN, 2);
		game.key(FIRE, 1);
		assertEquals(50, player.getBag()[0].getItemId());
		assertEquals(1, player.getBag()[6].getItemId());
		assertNull(player.getBag()[9]);
		// 查看, 丢弃 one through the form, 熔炼 the sword
		keys(LEFT, 3);
		game.key(FIRE, 1);
		keys(DOWN, 4);
		game.key(FIRE, 1);
		// 查看 opens page 23, whose text lists the item's +80 life.
		assertEquals(23, uiType());
		assertTrue(shown().contains("生命： +80"));
		game.key(BACK, 1);
		game.key(FIRE, 1);
		keys(DOWN, 3);
		game.key(FIRE, 1);
		// The discard asks for a count in FormActivity, built here from the recorded intent;
		// entering 1 and clicking the view with id 1 finishes the form.
		FormActivity form = Robolectric.buildActivity(FormActivity.class, nextActivity()).setup().get();
		((TextView) form.get(1)).setText("1");
		form.findViewById(1).performClick();
		assertTrue(form.isFinishing());
		// A new player holds 2 of item 1, as the shop test buys 3 and counts 5, so discarding one
		// leaves 1.
		assertEquals(1, count(1));
		keys(LEFT, 6);
		game.key(FIRE, 1);
		keys(DOWN, 4);
		game.key(FIRE, 1);
		// Smelting uses up the sword and gives more than one of items 87 and 88 together.
		assertEquals("熔炼成功", shown());
		assertEquals(0, count(50));
		assertTrue(count(87) + count(88) > 1);
	}

	@Test
	public void gemsAreInlaidAndRemovedHolesPunchedAndTheSwordStrengthenedAndUpgraded()
	{
		game = new GameDriver();
		game.toFirstLevel();
		Player player = GameDriver.player();
		// Twenty of item 88, the number 提升 asks for below, which spends all of them.
		player.addItem(Item.getItem(88), 20);
		openSystem(2);
		Item sword = player.getBag()[2];
		// 镶嵌: hole 0, the gem in slot 3
		keys(RIGHT, 2);
		inlayTheGem();
		// Hole 0 now holds the gem and none of item 60 is left in the bag.
		assertEquals(60, sword.getInlay()[0].getItemId());
		assertEquals(0, count(60));
		// 摘除, then 打孔
		game.key(UP, 1);
		keys(FIRE, 2);
		// Removal asks first; once confirmed the hole is empty and no item 81 is left.
		assertEquals("确定摘除宝石？", shown());
		game.key(OK, 1);
		assertEquals("摘除成功", shown());
		assertNull(sword.getInlay()[0]);
		assertEquals(0, count(81));
		game.key(FIRE, 1);
		keys(RIGHT, 2);
		keys(FIRE, 2);
		// 打孔 opens a third hole and leaves no item 84.
		assertEquals("打孔成功", shown());
		assertEquals(3, sword.getInlay().length);
		assertEquals(0, count(84));
		// 强化 with one stone, then 提升
		keys(BACK, 2);
		game.key(FIRE, 1);
		keys(DOWN, 2);
		game.key(FIRE, 1);
		game.key(UP, 1);
		game.key(FIRE, 1);
		// 强化 may fail, so the message must match the level reached, level 1 meaning success;
		// either way no item 87 remains.
		assertEquals(sword.getStrengthLevel() == 1 ? "强化成功" : "强化失败", shown());
		assertEquals(0, count(87));
		keys(BACK, 2);
		game.key(FIRE, 1);
		keys(DOWN, 3);
		game.key(FIRE, 1);
		assertTrue(shown().contains("需要提升石20个"));
		game.key(OK, 1);
		// Confirmed, 提升 adds a second effect and spends all 20 of item 88.
		assertEquals("提升成功", shown());
		assertEquals(2, sword.getEffect().length);
		assertEquals(0, count(88));
	}

	@Test
	public void missingMaterialsAndAClosedHoleAreToldAndLeadToTheShop()
	{
		game = new GameDriver();
		game.toFirstLevel();
		Player player = GameDriver.player();
		// FIRE twice on bag slot 2 equips the sword; the rest of the test works on it in the
		// weapon slot.
		openSystem(2);
		keys(RIGHT, 2);
		keys(FIRE, 2);
		Item sword = player.getEquips()[0];
		// 提升 the equipped sword without stones
		game.key(UP, 1);
		game.key(LEFT, 1);
		keys(UP, 3);
		game.key(FIRE, 1);
		keys(DOWN, 3);
		game.key(FIRE, 1);
		game.key(OK, 1);
		// Without item 88, 提升 offers the shop; CANCEL stays on page 3.
		assertEquals("提升石不足，去商店？", shown());
		game.key(CANCEL, 1);
		assertEquals(3, uiType());
		// 镶嵌 into hole 3 of 2
		game.key(FIRE, 1);
		game.key(DOWN, 1);
		game.key(FIRE, 1);
		keys(RIGHT, 3);
		game.key(DOWN, 1);
		keys(RIGHT, 3);
		game.key(FIRE, 1);
		// Hole 3 is beyond the two open ones, so the gem stays in the bag.
		assertEquals("该孔未打开", shown());
		assertEquals(1, count(60));
		// 打孔 twice: the second needs 4级打孔器
		game.key(FIRE, 1);
		game.key(UP, 1);
		keys(RIGHT, 2);
		keys(FIRE, 3);
		game.key(RIGHT, 1);
		keys(FIRE, 2);
		// The first 打孔 opens a third hole; the second lacks its tool, and OK goes to the shop,
		// page 1.
		assertEquals(3, sword.getInlay().length);
		assertEquals("缺少打孔器，去商店？", shown());
		game.key(OK, 1);
		assertEquals(1, uiType());
		keys(BACK, 2);
		// 卸下 with a full bag
		player.addItem(Item.getItem(50), 48);
		keys(FIRE, 2);
		assertEquals("背包已满", shown());
		// With no room in the bag, the same sword object stays in equipment slot 0.
		assertEquals(sword, player.getEquips()[0]);
	}

	@Test
	public void skillsAreUpgradedAndShortcutsSetToAnItemAndASkill()
	{
		game = new GameDriver();
		game.toFirstLevel();
		Player player = GameDriver.player();
		Skill skill = player.getSkill(0);
		openSystem(3);
		keys(RIGHT, 2);
		assertEquals(1, skill.getLevel());
		assertEquals(0, player.getSkillPoints());
		// slot 4 ('0') gets 金创药, slot 5 ('#') skill 1
		game.key(BACK, 1);
		game.key(RIGHT, 1);
		game.key(FIRE, 1);
		keys(RIGHT, 3);
		keys(DOWN, 2);
		game.key(FIRE, 1);
		keys(UP, 2);
		game.key(RIGHT, 1);
		game.key(DOWN, 1);
		game.key(RIGHT, 1);
		game.key(FIRE, 1);
		keys(BACK, 2);
		assertTrue(game.top() instanceof Scene);
		// Key 0 uses 金创药 from the shortcut: the player's 2 drop to 1.
		game.key(KeyEvent.KEYCODE_0, 1);
		assertEquals(1, count(1));
		game.key(KeyEvent.KEYCODE_POUND, 1);
		// POUND casts skill 1; waiting only until MP first drops, MP must equal the maximum minus
		// the skill's cost.
		game.until(() -> player.getMp() < player.getMaxMp(), 20);
		assertEquals(player.getMaxMp() - player.getSkill(1).getMpConsume(), player.getMp());
	}

	@Test
	public void saveFromTheSystemScreenUsesTheScroll()
	{
		game = new GameDriver();
		game.toFirstLevel();
		// The same save file MenuJobsTest checks; it must not exist before OK.
		File save = game.activity.getFileStreamPath("TM_WolfManS1");
		openSystem(5);
		assertFalse(save.exists());
		game.key(OK, 1);
		assertEquals("保存成功", shown());
		// Saving spends the only item 80, so a second save offers the shop, and OK opens it on
		// page 1.
		assertEquals(0, count(80));
		assertTrue(save.length() > 0);
		keys(FIRE, 2);
		game.key(OK, 1);
		assertEquals("缺少存档卷轴，去商店？", shown());
		game.key(OK, 1);
		assertEquals(1, uiType());
	}

	@Test
	public void clearingTheFirstLevelSavesTheGame()
	{
		game = new GameDriver();
		game.toFirstLevel();
		Player player = GameDriver.player();
		File save = game.activity.getFileStreamPath("TM_WolfManS1");
		// walk to the skeleton and fight until it falls; the next step raises event 12
		game.key(RIGHT, 80);
		for (int i = 0; i < 60 && player.getLevel() == 1; i++)
		{
			game.key(FIRE, 1);
			game.tick(3);
		}
		// The win alone writes no save; the save comes with the GameDialog that up to ten LEFT
		// steps bring up.
		assertFalse(save.exists());
		for (int i = 0; i < 10 && !(game.top() instanceof GameDialog); i++)
		{
			game.key(LEFT, 2);
		}
		assertTrue(game.top() instanceof GameDialog);
		assertTrue(save.length() > 0);
		// Unlike saving from the system screen, this save leaves the player with one item 80.
		assertEquals(1, count(80));
	}

	@Test
	public void diamondShopBuysThroughTheFormAndRealMoneyGoodsAreRefused()
	{
		game = new GameDriver();
		game.toFirstLevel();
		Player player = GameDriver.player();
		openSystem(0);
		// FIRE twice on the shop's first item starts BuyToolActivity, built from the recorded
		// intent and driven by its view ids.
		keys(FIRE, 2);
		Intent intent = nextActivity();
		assertEquals(BuyToolActivity.class.getName(), intent.getComponent().getClassName());
		BuyToolActivity buy = Robolectric.buildActivity(BuyToolActivity.class, intent).setup().get();
		((TextView) buy.findViewById(R.id.edit_toolnum)).setText("3");
		buy.findViewById(R.id.btn_sure).performClick();
		// Three bought: item 1 goes from 2 to 5 and diamonds from 10 to 7, one diamond each.
		assertEquals("购买成功", ShadowToast.getTextOfLatestToast());
		assertEquals(5, count(1));
		assertEquals(7, player.getDiamond());
		// 火龙筋 is sold for real money
		keys(RIGHT, 12);
		keys(FIRE, 2);
		buy = Robolectric.buildActivity(BuyToolActivity.class, nextActivity()).setup().get();
		assertEquals("价格（人民币）：12.00元", ((TextView) buy.findViewById(R.id.text_tool_price)).getText().toString());
		// Confirming the money item is refused, the activity finishes, and neither items nor
		// diamonds change.
		buy.findViewById(R.id.btn_sure).performClick();
		assertEquals(UNPAID, ShadowToast.getTextOfLatestToast());
		assertTrue(buy.isFinishing());
		assertEquals(0, count(159));
		assertEquals(7, player.getDiamond());
	}

	@Test
	public void diamondShopRefusesNothingTooMuchAndAFullBag()
	{
		game = new GameDriver();
		game.toFirstLevel();
		Player player = GameDriver.player();
		openSystem(0);
		// 红宝石: 2 diamonds, one to a bag slot
		keys(RIGHT, 9);
		keys(FIRE, 2);
		BuyToolActivity buy = Robolectric.buildActivity(BuyToolActivity.class, nextActivity()).setup().get();
		TextView number = buy.findViewById(R.id.edit_toolnum);
		// An empty count is refused first.
		buy.findViewById(R.id.btn_sure).performClick();
		assertEquals("数量须大于0", ShadowToast.getTextOfLatestToast());
		number.setText("6");
		buy.findViewById(R.id.btn_sure).performClick();
		// Six at 2 diamonds is 12, more than the 10 held.
		assertEquals("钻石不足", ShadowToast.getTextOfLatestToast());
		// A bag full of item 50 refuses even one; the gem count and diamonds stay as they were.
		player.addItem(Item.getItem(50), 48);
		number.setText("1");
		buy.findViewById(R.id.btn_sure).performClick();
		assertEquals("背包空间不足", ShadowToast.getTextOfLatestToast());
		assertEquals(1, count(60));
		assertEquals(10, player.getDiamond());
	}

	@Test
	public void chargeFromTheShopIsRefusedAndGrantsNothing()
	{
		game = new GameDriver();
		game.toFirstLevel();
		Player player = GameDriver.player();
		// the system screen, the shop and 充值金币 by touch
		game.tap(500, 30, 1);
		game.tap(100, 70, 1);
		assertEquals(1, uiType());
		game.tap(30, 10, 1);
		Intent intent = nextActivity();
		assertEquals(ChargeActivity.class.getName(), intent.getComponent().getClassName());
		ChargeActivity charge = Robolectric.buildActivity(ChargeActivity.class, intent).setup().get();
		charge.findViewById(R.id.imgbt_100).performClick();
		charge.findViewById(R.id.charge_bt_charge).performClick();
		// Choosing 100 and charging is refused: money stays 100, diamonds 10, and the shop stays
		// open.
		assertEquals(UNPAID, ShadowToast.getTextOfLatestToast());
		assertTrue(charge.isFinishing());
		assertEquals(100, player.getMoney());
		assertEquals(10, player.getDiamond());
		assertEquals(1, uiType());
	}
}
