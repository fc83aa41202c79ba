package cn.tellevex.game.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Process;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (not a test): starts GameActivity under Robolectric and plays the input script named by
 * -Dplay=FILE, one step a line: key NAME [FRAMES], tap X Y [FRAMES], wait FRAMES, shot FILE.png, type TEXT,
 * press LABEL, focus lose|gain. NAME is FIRE, LEFT, RIGHT, UP, DOWN, BACK, SOFT_LEFT, SOFT_RIGHT, 0-9, STAR, POUND
 * or any KEYCODE_ name.
 * It plays the host's part as a phone does: an activity that the game starts opens on top of it and takes the
 * window focus; while it is up the steps act on it (or on its alert); when it finishes the game is on top again.
 */
@RunWith(RobolectricTestRunner.class)
public class Play
{
	private GameDriver game;

	/** The activity that the game started and that is open on top of it, or null */
	private ActivityController<? extends Activity> screen;

	private Toast toast;

	private AlertDialog alert;

	@Test
	public void play() throws Exception
	{
		game = new GameDriver();
		// One frame runs before the first step, so the start line names the window the game has
		// put on top.
		game.tick(1);
		System.out.println("start: " + game.top().getClass().getSimpleName());
		for (String line : Files.readAllLines(Paths.get(System.getProperty("play"))))
		{
			line = line.trim();
			String[] w = line.split("\\s+");
			// Everything after the command word, inner spaces kept, so that type TEXT and press
			// LABEL can hold spaces.
			String arg = line.substring(w[0].length()).trim();
			// The frame count is the last word, but only for key and tap with more than two words.
			// "key FIRE 5" holds 5 frames and "key FIRE" holds 1. For "tap 10 20" the last word is
			// Y, which is why tap reads frames only when a fourth word is given.
			int frames = w[0].matches("key|tap") && w.length > 2 ? Integer.parseInt(w[w.length - 1]) : 1;
			String note = "";
			switch (w[0])
			{
			case "key":
				// FIRE becomes DPAD_CENTER and the four directions get the DPAD_ prefix. Any other
				// name is used as it stands, so "0" gives KEYCODE_0 and "STAR" gives KEYCODE_STAR.
				String name = "FIRE".equals(w[1]) ? "DPAD_CENTER" : w[1].matches("LEFT|RIGHT|UP|DOWN") ? "DPAD_" + w[1] : w[1];
				int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
				if (screen == null)
				{
					game.key(code, frames);
				} else
				{
					// While a screen is open, keys go to its front window and not to the game. The
					// game still ticks through the hold and once after the release.
					front().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
					game.tick(frames);
					front().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
					game.tick(1);
				}
				break;
			case "tap":
				int x = Integer.parseInt(w[1]), y = Integer.parseInt(w[2]);
				if (screen == null)
				{
					game.tap(x, y, w.length > 3 ? frames : 1);
				} else
				{
					// Same down, hold, up and one-tick pattern as key, with touches sent to the
					// front window.
					touch(MotionEvent.ACTION_DOWN, x, y);
					game.tick(w.length > 3 ? frames : 1);
					touch(MotionEvent.ACTION_UP, x, y);
					game.tick(1);
				}
				break;
			case "wait":
				game.tick(Integer.parseInt(w[1]));
				break;
			case "shot":
				Bitmap shot;
				if (screen == null)
				{
					shot = game.frame();
				} else
				{
					View v = front().getDecorView();
					shot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
					v.draw(new Canvas(shot));
				}
				try (FileOutputStream out = new FileOutputStream(w[1]))
				{
					shot.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				break;
			case "type":
				TextView field = null;
				// With no screen open the list is empty, so type and press only act on a screen
				// and otherwise just add a note.
				for (View v : views(screen == null ? null : front().getDecorView(), new ArrayList<>()))
				{
					// Takes the first shown field, unless a shown field holds the focus; a focused
					// one replaces it.
					if (v instanceof EditText && v.isShown() && (field == null || v.isFocused()))
					{
						field = (TextView) v;
					}
				}
				if (field == null)
				{
					note = " | no input field";
					break;
				}
				// typed on the field's own keyboard: what its key listener does not take is not entered
				CharSequence text = arg;
				if (field.getKeyListener() instanceof InputFilter)
				{
					// By the InputFilter contract a null result accepts the whole text, so arg is
					// then typed as it is.
					CharSequence taken = ((InputFilter) field.getKeyListener()).filter(arg, 0, arg.length(), new SpannableString(""), 0, 0);
					text = taken != null ? taken : arg;
				}
				field.setText(text);
				game.tick(1);
				break;
			case "press":
				View button = null;
				for (View v : views(screen == null ? null : front().getDecorView(), new ArrayList<>()))
				{
					// Matches the first shown clickable view by its text. It also matches a view
					// with an app resource id (package byte 0x7f) whose entry name equals the
					// label.
					if (button == null && v.isShown() && v.isClickable() && (v instanceof TextView && arg.equals(((TextView) v).getText().toString())
							|| (v.getId() >>> 24) == 0x7f && arg.equals(v.getResources().getResourceEntryName(v.getId()))))
					{
						button = v;
					}
				}
				if (button == null)
				{
					note = " | no button " + arg;
					break;
				}
				button.performClick();
				game.tick(1);
				break;
			case "focus":
				(screen != null ? screen : game.controller).windowFocusChanged("gain".equals(arg));
				game.tick(1);
				break;
			default:
				// Blank and unknown lines skip the end check and print nothing.
				continue;
			}
			// The script stops once the game activity is finishing or the process has been killed.
			if (game.activity.isFinishing() || ShadowProcess.wasKilled(Process.myPid()))
			{
				System.out.println(line + ": the game has ended");
				return;
			}
			System.out.println(line + ": " + host() + note);
		}
	}

	/** What the host does after a step: closes a finished screen, opens one that the game started; says what is up */
	private String host() throws ClassNotFoundException
	{
		StringBuilder out = new StringBuilder();
		// A finished screen is taken down in the order a phone uses. The screen pauses, the game
		// restarts, resumes and takes the focus, and only then is the screen stopped and
		// destroyed.
		if (screen != null && screen.get().isFinishing())
		{
			screen.pause();
			game.controller.restart().resume().windowFocusChanged(true);
			screen.stop().destroy();
			screen = null;
		}
		Intent intent;
		// Takes every start queued since the last step. An intent with no component is only
		// reported; no screen is opened for it.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
		{
			if (intent.getComponent() == null)
			{
				out.append(" | starts ").append(intent.getAction()).append(' ').append(intent.getData());
				continue;
			}
			// The game pauses before the new screen is set up. It loses focus and stops only after
			// the screen is set up.
			game.controller.pause();
			screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
			game.controller.windowFocusChanged(false).stop();
		}
		if (screen != null)
		{
			out.append(" | screen ").append(screen.get().getClass().getSimpleName());
		}
		// The toast and alert are compared by reference to the last ones seen, so each is reported
		// only on the step where a new one appears.
		if (ShadowToast.getLatestToast() != toast)
		{
			toast = ShadowToast.getLatestToast();
			out.append(" | toast: ").append(ShadowToast.getTextOfLatestToast());
		}
		if (ShadowAlertDialog.getLatestAlertDialog() != alert)
		{
			alert = ShadowAlertDialog.getLatestAlertDialog();
			out.append(" | alert: ").append(shadowOf(alert).getMessage());
		}
		return game.top().getClass().getSimpleName() + out;
	}

	/** The window on top that takes the input: the open screen's alert while it shows, else the screen's */
	private Window front()
	{
		// Called only while a screen is open, since screen.get() needs a controller.
		return alert != null && alert.isShowing() ? alert.getWindow() : screen.get().getWindow();
	}

	private void touch(int action, int x, int y)
	{
		long now = SystemClock.uptimeMillis();
		// Down and event time are both now, with no meta state. The event goes back to its pool
		// once it is dispatched.
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		front().getCallback().dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * Depth first, each parent added before its children. A null root leaves the list unchanged.
	 */
	private static List<View> views(View v, List<View> all)
	{
		if (v != null)
		{
			all.add(v);
			for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			{
				views(((ViewGroup) v).getChildAt(i), all);
			}
		}
		return all;
	}
}
