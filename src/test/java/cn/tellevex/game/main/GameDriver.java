package cn.tellevex.game.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.Collection;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import cn.tellevex.game.domain.Player;
import cn.tellevex.game.domain.Scene;
import cn.tellevex.game.window.GameDialog;
import cn.tellevex.game.window.GameMenu;
import cn.tellevex.game.window.GameTitle;
import cn.zaldelor.window.IWindow;

/**
 * Drives the game the way a player does: GameActivity under Robolectric, keys and taps through the activity,
 * and the real loop of GameView, one frame per FRAME_TIME of the main looper's clock.
 */
public class GameDriver
{
	public static final int FIRE = KeyEvent.KEYCODE_DPAD_CENTER, UP = KeyEvent.KEYCODE_DPAD_UP, DOWN = KeyEvent.KEYCODE_DPAD_DOWN,
			LEFT = KeyEvent.KEYCODE_DPAD_LEFT, RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT, OK = KeyEvent.KEYCODE_SOFT_LEFT,
			CANCEL = KeyEvent.KEYCODE_SOFT_RIGHT, BACK = KeyEvent.KEYCODE_BACK;

	public final ActivityController<GameActivity> controller;

	public final GameActivity activity;

	public final GameView view;

	/** Starts the game anew, as a new process would: a fresh GameMainLogic, then GameActivity */
	public GameDriver()
	{
		try
		{
			// The singleton is replaced through reflection so no state carries over from an
			// earlier test in the same JVM.
			Field instance = GameMainLogic.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, new GameMainLogic());
		} catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
		// A fixed seed makes each run's random outcomes the same.
		TMFunctions.rand.setSeed(1);
		// the host plays every sound as a silent one of 10 s
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
		view = GameMainLogic.getInstance().getGameView();
	}

	public void tick(int frames)
	{
		for (int i = 0; i < frames; i++)
		{
			// One tick advances the main looper's clock by FRAME_TIME, running whatever the game
			// loop posted for that frame.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GameView.FRAME_TIME));
		}
	}

	/** Runs frames until the condition holds; fails after maxFrames */
	public void until(BooleanSupplier condition, int maxFrames)
	{
		for (int i = 0; !condition.getAsBoolean(); i++)
		{
			// Names the top window so a timeout shows where the game got stuck.
			assertTrue("not reached in " + maxFrames + " frames; top window " + top().getClass().getSimpleName(), i < maxFrames);
			tick(1);
		}
	}

	/** From the start: waits for the title, then a key opens the main menu */
	public void toMainMenu()
	{
		// Waits until the title has no child windows left, so the key can open the menu.
		until(() -> top() instanceof GameTitle && ((GameTitle) top()).getChilds().isEmpty(), 100);
		tick(5);
		key(FIRE, 1);
		until(() -> top() instanceof GameMenu, 5);
	}

	/** From the start: New game, until the first level is played (the opening dialog closed) */
	public void toFirstLevel()
	{
		toMainMenu();
		key(FIRE, 1);
		until(() -> top() instanceof GameDialog, 60);
		// Each dialog page gets FIRE and 10 frames to turn.
		while (top() instanceof GameDialog)
		{
			key(FIRE, 1);
			tick(10);
		}
		until(() -> top() instanceof Scene, 20);
	}

	public static GameMainLogic gl()
	{
		return GameMainLogic.getInstance();
	}

	public static Player player()
	{
		return GameMainLogic.getInstance().getPlayer();
	}

	/** Presses a key, holds it for the given frames and releases it */
	public void key(int keyCode, int frames)
	{
		activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		tick(frames);
		activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		// One more frame so the release is handled before the next action.
		tick(1);
	}

	/** Touches the screen at (x,y) of the 600 x 360 game screen, holds it for the given frames and lets go */
	public void tap(int x, int y, int frames)
	{
		touch(MotionEvent.ACTION_DOWN, x, y);
		tick(frames);
		touch(MotionEvent.ACTION_UP, x, y);
		tick(1);
	}

	public void touch(int action, int x, int y)
	{
		long now = SystemClock.uptimeMillis();
		// Game coordinates are scaled to view pixels, e.g. x 300 on a view 1200 pixels wide
		// becomes 600.
		MotionEvent e = MotionEvent.obtain(now, now, action, x * view.getWidth() / 600f, y * view.getHeight() / 360f, 0);
		activity.onTouchEvent(e);
		e.recycle();
	}

	/** The window that receives the keys: the last child, followed down */
	public IWindow top()
	{
		IWindow win = GameMainLogic.getInstance();
		Collection<IWindow> childs;
		// Takes the last child at each level until a window has none; a null list also ends the
		// walk.
		while ((childs = win.getChilds()) != null && !childs.isEmpty())
		{
			for (IWindow child : childs)
			{
				win = child;
			}
		}
		return win;
	}

	/** The 600 x 360 frame as the view shows it */
	public Bitmap frame()
	{
		Bitmap bitmap = Bitmap.createBitmap(600, 360, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Scales the view down so the bitmap is in 600 x 360 game coordinates whatever the view's
		// size.
		canvas.scale(600f / view.getWidth(), 360f / view.getHeight());
		view.draw(canvas);
		return bitmap;
	}
}
