/*
 * Runs the game loop on the UI thread. Attaching posts this view as a Runnable, and each run
 * drains queued key and touch events into GameMainLogic, ticks it, redraws the frame into an
 * off-screen bitmap of DeviceInfo size and reschedules itself. onDraw then stretches that bitmap
 * over the view. Touch input is converted to that logical size before it is queued. The camera is
 * kept in fixed point with 10 fraction bits, so pixels are the value shifted right by 10; setMap
 * and setFocus snap it onto the focus and updateCamera then pans toward it.
 */
package cn.tellevex.game.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import cn.tellevex.game.domain.GameCharacter;
import cn.tellevex.game.domain.Player;
import cn.tellevex.game.engine.DeviceInfo;
import cn.tellevex.game.util.Constant;
import cn.zaldelor.engine.GameCanvas;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.engine.Map;
import cn.zaldelor.lua.BaseLib;
import cn.zaldelor.lua.LuaTable;
import cn.zaldelor.lua.ResourceManager;

import com.pay.mm.mmbilling.MMBilling;

/**
 * 游戏视图：主循环（每帧处理输入、tick、在 600x360 的后台缓冲上 draw，再缩放显示），输入队列和摄像机。
 */
public class GameView extends View implements Runnable
{
	/** 每帧的时间（毫秒） */
	public static final int FRAME_TIME = 100;

	private GameActivity gameActivity;

	private final GameKeyboard keyboard = new GameKeyboard();

	/**
	 * Fixed logical back buffer: all game drawing lands here whatever the view's real size, and it
	 * is cleared to black before each frame.
	 */
	private final Bitmap buffer = Bitmap.createBitmap(DeviceInfo.WIDTH, DeviceInfo.HEIGHT, Bitmap.Config.ARGB_8888);

	/**
	 * Surface handed to GameMainLogic.draw; everything drawn on it ends up in buffer.
	 */
	private final ICanvas canvas = new GameCanvas(new Canvas(buffer), DeviceInfo.WIDTH, DeviceInfo.HEIGHT);

	/**
	 * While set, key and touch events are not queued and run stops draining the queue.
	 */
	private boolean keyLocked;

	/** 本帧已有拖动事件在队列中 */
	private boolean dragQueued;

	private Map map;

	/** 摄像机跟随的角色 */
	private GameCharacter focus;

	/** 摄像机（屏幕左上角）的世界坐标，定点数 */
	private int cameraX, cameraY;

	/**
	 * While set, updateCamera leaves the camera alone; shake still moves it.
	 */
	private boolean cameraLocked;

	/** 摄像机已对准过焦点 */
	private boolean cameraPlaced;

	/**
	 * While set, targetX and targetY stop clamping the camera to the map's right and bottom edges.
	 */
	private boolean outScreen;

	public GameView(Context context)
	{
		super(context);
		// Resources are initialised before this view registers with GameMainLogic, and run checks
		// that registration to detect a newer view.
		ResourceManager.getInstance().init(context);
		GameMainLogic.getInstance().setGameView(this);
	}

	public void setGameActivity(GameActivity activity)
	{
		gameActivity = activity;
	}

	public GameActivity getGameActivity()
	{
		return gameActivity;
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}

	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Starts the frame loop: each run reposts itself, and removeCallbacks on detach stops it.
		post(this);
	}

	protected void onDetachedFromWindow()
	{
		removeCallbacks(this);
		super.onDetachedFromWindow();
	}

	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		super.onWindowFocusChanged(hasWindowFocus);
		// Pausing is skipped until the script state exists, that is, before the first run has
		// called init.
		if (!hasWindowFocus && GameMainLogic.getInstance().getLuaState() != null)
		{
			GameMainLogic.getInstance().gamePaused();
		}
	}

	/**
	 * 一帧：输入、tick、绘制
	 */
	public void run()
	{
		long start = SystemClock.uptimeMillis();
		GameMainLogic gl = GameMainLogic.getInstance();
		// Returning without reposting ends this view's loop for good.
		if (gl.getGameView() != this)
		{
			return; // 新的视图已接管游戏
		}
		// The first frame initialises the game logic lazily.
		if (gl.getLuaState() == null)
		{
			gl.init();
		}
		// Drains everything queued since the last frame. If input is locked partway through, the
		// rest waits until unLockKeyInput discards it.
		while (!keyLocked && keyboard.getHasMoreKeys())
		{
			int key = keyboard.next();
			int evt = keyboard.getLastEvent();
			// Entries with no key code and an event type below POINTER_PRESSED are read and
			// dropped.
			if (key != GameKeyboard.NO_KEY || evt >= GameKeyboard.POINTER_PRESSED)
			{
				gl.keyHandler(key, evt);
			}
		}
		// Cleared after draining so the next frame's first move event is queued again.
		dragQueued = false;
		gl.tick();
		buffer.eraseColor(Color.BLACK);
		gl.draw(canvas);
		invalidate();
		// Keeps a 100 ms period: a frame that took 30 ms is rescheduled 70 ms later, and one that
		// overran 100 ms runs again at once.
		postDelayed(this, Math.max(0, FRAME_TIME - (SystemClock.uptimeMillis() - start)));
	}

	protected void onDraw(Canvas c)
	{
		// Stretches the whole logical buffer over the view; on a view twice the buffer's size each
		// buffer pixel becomes 2x2.
		c.drawBitmap(buffer, null, new Rect(0, 0, getWidth(), getHeight()), null);
	}

	public void onKeyDownHandler(int keyCode, KeyEvent msg)
	{
		// Only the initial press is queued and auto-repeat downs are ignored; a null event counts
		// as an initial press.
		if (!keyLocked && (msg == null || msg.getRepeatCount() == 0))
		{
			keyboard.keyEvent(GameKeyboard.KEY_PRESSED, keyCode);
		}
	}

	public void onKeyUpHandler(int keyCode, KeyEvent msg)
	{
		if (!keyLocked)
		{
			keyboard.keyEvent(GameKeyboard.KEY_RELEASED, keyCode);
		}
	}

	/**
	 * 触屏事件换算到 600x360 的坐标，打包为 (x << 16) | y
	 */
	public void onTouchEventHandler(MotionEvent e)
	{
		if (keyLocked || getWidth() == 0 || getHeight() == 0)
		{
			return;
		}
		int type;
		switch (e.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			type = GameKeyboard.POINTER_PRESSED;
			break;
		case MotionEvent.ACTION_MOVE:
			type = GameKeyboard.POINTER_DRAGGED;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			type = GameKeyboard.POINTER_RELEASED;
			break;
		default:
			return;
		}
		int[] location = new int[2];
		getLocationInWindow(location);
		// Converts the touch to buffer coordinates and clamps them into range; with a 600-wide
		// buffer on a 1200-pixel view, a touch 300 pixels from the view's left edge maps to 150.
		int x = Math.max(0, Math.min(DeviceInfo.WIDTH - 1, (int) ((e.getX() - location[0]) * DeviceInfo.WIDTH / getWidth())));
		int y = Math.max(0, Math.min(DeviceInfo.HEIGHT - 1, (int) ((e.getY() - location[1]) * DeviceInfo.HEIGHT / getHeight())));
		// Presses and releases are always queued, but only the first move in each frame. The
		// packed value puts x in the high 16 bits, so x 150 and y 40 become 0x00960028.
		if (type != GameKeyboard.POINTER_DRAGGED || !dragQueued)
		{
			dragQueued = type == GameKeyboard.POINTER_DRAGGED;
			keyboard.keyEvent(type, (x << 16) | y);
		}
	}

	public void lockKeyInput()
	{
		keyLocked = true;
	}

	public void unLockKeyInput()
	{
		keyLocked = false;
		// Also clears the queue, so nothing pressed before or during the lock reaches the game.
		keyboard.removeAllEvents();
	}

	/**
	 * 每关开始时重置摄像机和输入
	 */
	public void init()
	{
		map = null;
		focus = null;
		cameraX = cameraY = 0;
		cameraLocked = cameraPlaced = outScreen = false;
		unLockKeyInput();
	}

	public void setMap(Map map)
	{
		this.map = map;
		if (map != null)
		{
			// Needs a non-null map because placeCamera calls map.initXY; with no focus yet, the
			// camera keeps its current position.
			placeCamera();
		}
	}

	public void setFocus(GameCharacter actor)
	{
		focus = actor;
		// Snaps only until the camera has been placed once after init; later focus changes are
		// reached by panning in updateCamera.
		if (map != null && actor != null && !cameraPlaced)
		{
			placeCamera();
		}
	}

	public GameCharacter getFocus()
	{
		return focus;
	}

	public int getCameraX()
	{
		return cameraX;
	}

	public int getCameraY()
	{
		return cameraY;
	}

	public void lockCamera()
	{
		cameraLocked = true;
	}

	public void unlockCamera()
	{
		cameraLocked = false;
	}

	public boolean isCameraLocked()
	{
		return cameraLocked;
	}

	public void enableOutScreen(boolean enable)
	{
		outScreen = enable;
	}

	public boolean isEnableOutScreen()
	{
		return outScreen;
	}

	/** 摄像机直接对准焦点并重画地图 */
	private void placeCamera()
	{
		if (focus != null)
		{
			cameraX = targetX();
			cameraY = targetY();
			cameraPlaced = true;
		}
		// Runs even without a focus, initialising the map at the current camera pixel position.
		map.initXY(cameraX >> 10, cameraY >> 10);
	}

	private int targetX()
	{
		int x = focus.getCameraXByActor();
		// Clamps only the upper end. With a 1000-pixel-wide map and a 600-wide screen the camera
		// stops at 400 pixels (409600 in fixed point), and a map narrower than the screen limits
		// it to 0.
		return outScreen ? x : Math.min(x, Math.max(0, map.getWidth() - DeviceInfo.WIDTH) << 10);
	}

	private int targetY()
	{
		int y = focus.getCameraYByActor();
		return outScreen ? y : Math.min(y, Math.max(0, map.getHeight() - DeviceInfo.HEIGHT) << 10);
	}

	/**
	 * 摄像机向焦点移动，每帧不超过 C_CAMERA_VX、C_CAMERA_VY
	 */
	public void updateCamera()
	{
		if (map == null || focus == null || cameraLocked)
		{
			return;
		}
		// Moves at most the per-axis speed constant per call, so a small gap closes in one call
		// and a larger one over several frames.
		cameraX += Math.max(-Constant.C_CAMERA_VX, Math.min(Constant.C_CAMERA_VX, targetX() - cameraX));
		cameraY += Math.max(-Constant.C_CAMERA_VY, Math.min(Constant.C_CAMERA_VY, targetY() - cameraY));
		map.scrollTo(cameraX >> 10, cameraY >> 10);
	}

	/**
	 * 震屏：摄像机直接移到 (x,y)（定点数）
	 */
	public void shake(int x, int y)
	{
		// Sets the camera without clamping; unless the camera is locked, the next updateCamera
		// pans back toward the focus target.
		cameraX = x;
		cameraY = y;
		if (map != null)
		{
			map.scrollTo(x >> 10, y >> 10);
		}
	}

	/**
	 * 计费点：订单交给 MM 计费。复活（type 1）未付费时与没有计费点一样，结束游戏
	 */
	public void pay(LuaTable t, int type)
	{
		Player player = GameMainLogic.getInstance().getPlayer();
		// The order is identified by the table's billingIndex entry, and the call returns whether
		// the purchase succeeded.
		boolean paid = MMBilling.mmbilling.buyGood(BaseLib.rawTostring(t.rawget("billingIndex")));
		// Only type 1 is acted on here. Success refills HP and MP and sets the last-hurt time 50
		// ticks ahead; failure shows a tip and closes the scene. Other types only place the order.
		if (type == 1 && paid)
		{
			player.setHp(player.getMaxHp());
			player.setMp(player.getMaxMp());
			player.setLastHurtTime(GameMainLogic.getCurrentTicks() + 50);
		} else if (type == 1)
		{
			player.tipString(GameMainLogic.getString(168), 1);
			GameMainLogic.getInstance().getScene().closing(0);
		}
	}
}
