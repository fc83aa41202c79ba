/*
 * Drives GameActivity through GameDriver key presses, taps and frame ticks to check the main menu
 * and the pause menu. It covers starting over a save, continuing from it, the volume screens and
 * the music they govern, help and about, exiting, and pausing when the window loses focus.
 * saveANewGame writes a save with one driver, and the test then starts a second driver that finds
 * the save file. Music is checked through the MediaPlayers that Robolectric creates once a test
 * registers a create listener. Screens are checked by the class of the top window and by pixel
 * colors of rendered frames.
 */
package cn.tellevex.game.main;

import static cn.tellevex.game.main.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Process;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;

import cn.tellevex.game.domain.Item;
import cn.tellevex.game.domain.Scene;
import cn.tellevex.game.window.GameDialog;
import cn.tellevex.game.window.GameExit;
import cn.tellevex.game.window.GameHelpAbout;
import cn.tellevex.game.window.GameMenu;
import cn.tellevex.game.window.GamePause;
import cn.tellevex.game.window.GameSound;
import cn.tellevex.game.window.GameSystem;
import cn.tellevex.game.window.GameText;
import cn.tellevex.game.window.GameTip;

@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest
{
	/**
	 * Filled only in tests that register a ShadowMediaPlayer create listener; in other tests it
	 * stays empty, so playing() returns null there.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();

	/**
	 * Presses each key in turn, passing 1 as the frame count to GameDriver.key, so a sequence
	 * reads as menu navigation one press at a time.
	 */
	private void keys(GameDriver game, int... keyCodes)
	{
		for (int keyCode : keyCodes)
		{
			game.key(keyCode, 1);
		}
	}

	/** A new game saved in the first level through the system screen's save icon (with the new player's save scroll) */
	private void saveANewGame(int money)
	{
		// A driver of its own: the save file it leaves is what the caller's next GameDriver finds.
		GameDriver game = new GameDriver();
		game.toFirstLevel();
		// Money, twenty of item 88 and the upgrade of the item in bag slot 2 make the save tell
		// apart from a new game; continueLoadsTheSaveOrTellsThereIsNone checks the money and the
		// upgrade after loading.
		GameDriver.player().setMoney(money);
		GameDriver.player().addItem(Item.getItem(88), 20);
		assertTrue(GameDriver.player().getBag()[2].upgrade());
		// CANCEL opens the system screen, five RIGHTs reach the save icon, FIRE and OK save; after
		// the last FIRE the system screen must be on top.
		keys(game, CANCEL, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE, OK, FIRE);
		assertTrue(game.top() instanceof GameSystem);
		assertTrue(saveExists(game));
	}

	private boolean saveExists(GameDriver game)
	{
		// The save is this fixed name in the app's files directory; SystemJobsTest checks the same
		// file.
		return game.activity.getFileStreamPath("TM_WolfManS1").exists();
	}

	/**
	 * Returns the one player that is playing, or null when none is; two playing at once fail the
	 * test, so a tune left running after a screen change is caught.
	 */
	private MediaPlayer playing()
	{
		MediaPlayer tune = null;
		for (MediaPlayer player : players)
		{
			if (player.isPlaying())
			{
				assertNull("two tunes at once", tune);
				tune = player;
			}
		}
		return tune;
	}

	/**
	 * Scans row by row and stops at the first match; the alpha byte is masked off, so rgb is given
	 * as 0xRRGGBB and matches a pixel of that color at any opacity.
	 */
	private static boolean hasColor(Bitmap frame, int rgb)
	{
		for (int y = 0; y < frame.getHeight(); y++)
		{
			for (int x = 0; x < frame.getWidth(); x++)
			{
				if ((frame.getPixel(x, y) & 0xffffff) == rgb)
				{
					return true;
				}
			}
		}
		return false;
	}

	/** The window of GameActivity gains or loses the focus, as when another activity or the home screen comes up */
	private void focus(GameDriver game, boolean hasFocus)
	{
		game.activity.getWindow().getDecorView().dispatchWindowFocusChanged(hasFocus);
	}

	private int volume(GameDriver game)
	{
		AudioManager audio = (AudioManager) game.activity.getSystemService(Context.AUDIO_SERVICE);
		// Music volume as a whole percent of the stream's maximum, rounded down by integer
		// division: 6 of 15 gives 6 * 100 / 15 = 40, and 1 of 15 gives 6.
		return audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	@Test
	public void newGameWithASaveAsksBeforeOverwritingIt()
	{
		// Another driver writes the save first, so this main menu starts with a save present.
		saveANewGame(0);
		GameDriver game = new GameDriver();
		game.toMainMenu();
		// New game over a save shows a GameTip first; CANCEL returns to the menu and must keep the
		// file.
		keys(game, FIRE);
		assertTrue(game.top() instanceof GameTip);
		keys(game, CANCEL);
		assertTrue(game.top() instanceof GameMenu);
		assertTrue(saveExists(game));
		// Confirmed this time: by the first GameDialog, which until waits for with 60 as its
		// limit, the old save is gone.
		keys(game, FIRE, OK);
		game.until(() -> game.top() instanceof GameDialog, 60);
		assertFalse(saveExists(game));
	}

	@Test
	public void continueLoadsTheSaveOrTellsThereIsNone()
	{
		GameDriver fresh = new GameDriver();
		fresh.toMainMenu();
		// Continue without a save shows a GameTip; after 20 frames the frame holds a pixel of
		// 0x4cd3f5, and FIRE closes it.
		keys(fresh, DOWN, FIRE);
		assertTrue(fresh.top() instanceof GameTip);
		fresh.tick(20);
		assertTrue(hasColor(fresh.frame(), 0x4cd3f5));
		keys(fresh, FIRE);
		assertTrue(fresh.top() instanceof GameMenu);

		// With a save, continue reaches a Scene that is still there 10 frames later, with the
		// saved money and the two effects of the upgraded item.
		saveANewGame(1234);
		GameDriver game = new GameDriver();
		game.toMainMenu();
		keys(game, DOWN, FIRE);
		game.until(() -> game.top() instanceof Scene, 60);
		game.tick(10);
		assertTrue(game.top() instanceof Scene);
		assertEquals(1234, GameDriver.player().getMoney());
		assertEquals("the sword keeps its upgrade", 2, GameDriver.player().getBag()[2].getEffect().length);
	}

	@Test
	public void theVolumeScreensSetTheMusic()
	{
		// Every MediaPlayer created from here on is recorded, so playing() can tell which tune
		// runs.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		GameDriver game = new GameDriver();
		game.toFirstLevel();
		// No tune plays at the level's start; the pause menu's third entry opens GameSound and two
		// RIGHTs raise the music to 40 percent.
		assertNull(playing());
		keys(game, OK, DOWN, DOWN, FIRE);
		assertTrue(game.top() instanceof GameSound);
		keys(game, RIGHT, RIGHT);
		assertEquals(40, volume(game));
		MediaPlayer levelTune = playing();
		assertNotNull(levelTune);
		// Leaving both screens must keep the very same player running rather than start the tune
		// again.
		keys(game, BACK, BACK);
		assertTrue(game.top() instanceof Scene);
		assertSame(levelTune, playing());

		// The pause menu's fifth entry, confirmed with OK, returns to the main menu, which plays a
		// different player.
		keys(game, OK, DOWN, DOWN, DOWN, DOWN, FIRE, OK);
		assertTrue(game.top() instanceof GameMenu);
		MediaPlayer titleTune = playing();
		assertNotNull(titleTune);
		assertNotSame(levelTune, titleTune);
		// The main menu's fourth entry is its volume screen: one LEFT gives 20 percent with the
		// title tune still running, the next gives 0 and no tune plays.
		keys(game, DOWN, DOWN, DOWN, FIRE, LEFT);
		assertEquals(20, volume(game));
		assertSame(titleTune, playing());
		keys(game, LEFT);
		assertEquals(0, volume(game));
		assertNull(playing());
		// Three UPs from the volume entry reach the first entry, new game; at volume 0 its dialog
		// stays silent.
		keys(game, BACK, UP, UP, UP, FIRE);
		game.until(() -> game.top() instanceof GameDialog, 60);
		assertNull(playing());
	}

	@Test
	public void helpAndAboutOpenFromTheMainMenuAndGoBack()
	{
		GameDriver game = new GameDriver();
		game.toMainMenu();
		// The fifth main menu entry opens a GameHelpAbout.
		keys(game, DOWN, DOWN, DOWN, DOWN, FIRE);
		assertTrue(game.top() instanceof GameHelpAbout);
		// the script's text; frame after frame its first line keeps the window's black, its last its own red
		game.tick(2);
		Bitmap frame = game.frame();
		// A strip 600 wide and GameText.TXT_H high from 40 pixels down; createBitmap throws if the
		// frame is smaller than that.
		Bitmap firstLine = Bitmap.createBitmap(frame, 0, 40, 600, GameText.TXT_H);
		assertTrue(hasColor(firstLine, 0x000000));
		assertFalse(hasColor(firstLine, 0xC02000));
		assertTrue(hasColor(frame, 0xC02000));
		keys(game, BACK);
		assertTrue(game.top() instanceof GameMenu);
		// DOWN and FIRE from here open a GameHelpAbout again; a tap at (550, 300) closes it to the
		// menu, as BACK did.
		keys(game, DOWN, FIRE);
		assertTrue(game.top() instanceof GameHelpAbout);
		game.tap(550, 300, 1);
		assertTrue(game.top() instanceof GameMenu);
	}

	@Test
	public void exitFromTheMainMenuAndItsBackConfirmation()
	{
		GameDriver game = new GameDriver();
		game.toMainMenu();
		// BACK on the main menu asks first through GameExit; CANCEL returns and nothing is killed.
		keys(game, BACK);
		assertTrue(game.top() instanceof GameExit);
		keys(game, CANCEL);
		assertTrue(game.top() instanceof GameMenu);
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		keys(game, BACK);
		// A tap at (30, 345) on the exit prompt kills the process.
		game.tap(30, 345, 1);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		// ShadowProcess only records kills and the driver keeps running, so clearing the record
		// lets the next check prove that the menu's exit entry kills it too.
		ShadowProcess.clearKilledProcesses();
		// UP then FIRE picks the main menu's exit entry, which both finishes the activity and
		// kills the process.
		keys(game, UP, FIRE);
		assertTrue(game.activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void exitFromThePauseMenu()
	{
		GameDriver game = new GameDriver();
		game.toFirstLevel();
		// OK opens the pause menu; UP then FIRE picks its exit entry.
		keys(game, OK, UP, FIRE);
		assertTrue(game.activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void losingFocusPausesTheGameAndBackResumesIt()
	{
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		GameDriver game = new GameDriver();
		game.toFirstLevel();
		// The volume is raised through the pause menu first, so that a tune plays and its stop can
		// be seen.
		keys(game, OK, DOWN, DOWN, FIRE, RIGHT, BACK, BACK);
		assertNotNull(playing());
		// Position before the pause, to prove that input while paused does not move the player.
		int x = GameDriver.player().getX();

		focus(game, false);
		assertTrue(game.top() instanceof GamePause);
		assertNull(playing());
		// RIGHT held 5 frames while paused leaves the pause screen up and the player in place.
		game.key(RIGHT, 5);
		assertTrue(game.top() instanceof GamePause);
		assertEquals(x, GameDriver.player().getX());

		// BACK resumes: music returns and the same RIGHT now moves the player.
		keys(game, BACK);
		assertTrue(game.top() instanceof Scene);
		assertNotNull(playing());
		game.key(RIGHT, 5);
		assertTrue(GameDriver.player().getX() > x);
	}

	@Test
	public void losingFocusAfterAFormStillPauses()
	{
		GameDriver game = new GameDriver();
		game.toFirstLevel();
		// Opens the system screen's bag and picks the item entry that starts FormActivity, the
		// same route as the discard in SystemJobsTest.
		keys(game, CANCEL, RIGHT, RIGHT, FIRE, FIRE, DOWN, DOWN, DOWN, FIRE);
		Intent intent = shadowOf(game.activity).getNextStartedActivity();
		assertEquals(FormActivity.class.getName(), intent.getComponent().getClassName());
		// The driver does not open a started activity, so the test builds it from the recorded
		// intent.
		FormActivity form = Robolectric.buildActivity(FormActivity.class, intent).setup().get();
		// its labels are white: its window is dark
		TypedArray theme = form.obtainStyledAttributes(new int[] {android.R.attr.colorBackground});
		assertTrue(Color.luminance(theme.getColor(0, Color.WHITE)) < 0.5f);
		// With the form up, losing focus leaves the system screen on top instead of a pause.
		focus(game, false);
		assertTrue(game.top() instanceof GameSystem);
		((TextView) form.get(1)).setText("1");
		form.findViewById(1).performClick(); // OK
		assertTrue(form.isFinishing());
		// Focus back and both screens closed, the next loss of focus must pause the scene again.
		focus(game, true);
		keys(game, BACK, BACK);
		assertTrue(game.top() instanceof Scene);

		focus(game, false);
		assertTrue(game.top() instanceof GamePause);

		// the form again, closed by Back
		keys(game, BACK, CANCEL, RIGHT, RIGHT, FIRE, FIRE, DOWN, DOWN, DOWN, FIRE);
		// The keys above close the pause screen with BACK and reach the form again; this time
		// Back, down then up, closes it.
		form = Robolectric.buildActivity(FormActivity.class, shadowOf(game.activity).getNextStartedActivity()).setup().get();
		form.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, BACK));
		form.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, BACK));
		assertTrue(form.isFinishing());
		// Closing the form by Back must leave pausing on focus loss working too.
		keys(game, BACK, BACK);
		focus(game, false);
		assertTrue(game.top() instanceof GamePause);
	}
}
