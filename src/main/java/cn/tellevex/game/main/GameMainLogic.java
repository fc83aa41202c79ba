/*
 * Runs the game as a singleton root window that owns the Lua state, the music player, the player
 * character, the scene and the save file. init runs three compiled Lua chunks and then opens the
 * title window. Screens such as the title, menu, sound, map, help, exit and level loading are
 * added as child windows. On every window change, event flattens the window tree into wins. draw
 * and tick then walk only the tail of that list, and focus goes to the last window marked for
 * focus updates.
 */
package cn.tellevex.game.main;

import android.content.Context;

import cn.tellevex.game.domain.GameCharacter;
import cn.tellevex.game.domain.Player;
import cn.tellevex.game.domain.Scene;
import cn.tellevex.game.engine.GameLib;
import cn.tellevex.game.util.Constant;
import cn.tellevex.game.window.GameExit;
import cn.tellevex.game.window.GameHelpAbout;
import cn.tellevex.game.window.GameLoad;
import cn.tellevex.game.window.GameMap;
import cn.tellevex.game.window.GameMenu;
import cn.tellevex.game.window.GamePause;
import cn.tellevex.game.window.GameSound;
import cn.tellevex.game.window.GameText;
import cn.tellevex.game.window.GameTitle;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.lua.BaseLib;
import cn.zaldelor.lua.LuaClosure;
import cn.zaldelor.lua.LuaState;
import cn.zaldelor.lua.LuaTable;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

public final class GameMainLogic extends AbstractWindow implements IWindow
{

	/**
	 * Eagerly created singleton; GameMusic reaches the game state, the sound flag and the view
	 * through it.
	 */
	private static GameMainLogic instance = new GameMainLogic();

	private IWindow formWindow;

	private GameView gameView;

	private IWindow gamePause;

	private GameMusic music;

	/** 游戏状态 */
	private int gameState;

	/** 所用场景 */
	private Scene scene;

	/** 游戏主角 */
	private Player player;

	/** 脚本 */
	private LuaState luaState;

	/**
	 * Flat list of the window tree, depth first with parents before children, built by
	 * collectWindows; the root itself is left out.
	 */
	private Vector wins;

	/**
	 * Index in wins of the last focus-update window collected; tick and the focus pass start here,
	 * so windows before it are not ticked.
	 */
	private int tickIndex;

	/**
	 * Index in wins of the last full-screen window; draw starts here because earlier windows lie
	 * behind it.
	 */
	private int drawIndex;

	private boolean soundOn;

	private int storyState;

	/**
	 * Counts tick calls for the whole process; it is exposed through getCurrentTicks.
	 */
	private static int ticks = 0;

	/**
	 * Table returned by the string.luac chunk, read by getString.
	 */
	private static LuaTable GAME_STR;

	/**
	 * GameLib is registered before any chunk runs. loadTitle comes last because it looks up
	 * gameTitle in the environment the earlier chunks fill. Only string.luac has its return value
	 * kept.
	 */
	public void init()
	{
		wins = new Vector(2, 2);
		music = new GameMusic();
		luaState = new LuaState(System.out);
		GameLib.register(luaState);
		LuaClosure callback = luaState.loadByteCodeFromResource("global.luac", luaState.getEnvironment());
		luaState.call(callback, null, null, null);
		callback = luaState.loadByteCodeFromResource("GameUI.luac", luaState.getEnvironment());
		luaState.call(callback, null, null, null);
		callback = luaState.loadByteCodeFromResource("string.luac", luaState.getEnvironment());
		GAME_STR = (LuaTable) luaState.call(callback, null, null, null);
		loadTitle();
	}

	public IWindow getFormWindow()
	{
		return formWindow;
	}

	public void setFormWindow(IWindow formWindow)
	{
		this.formWindow = formWindow;
	}

	public GameView getGameView()
	{
		return gameView;
	}

	public void setGameView(GameView gv)
	{
		gameView = gv;
	}

	public IWindow getGamePause()
	{
		return gamePause;
	}

	public void changeGameState(int state)
	{
		gameState = state;
	}

	public int getState()
	{
		return gameState;
	}

	public LuaState getLuaState()
	{
		return luaState;
	}

	public int getStoryState()
	{
		return storyState;
	}

	public void setStoryState(int storyState)
	{
		this.storyState = storyState;
	}

	public static GameMainLogic getInstance()
	{
		return instance;
	}

	public Scene getScene()
	{
		return scene;
	}

	public void setScene(Scene scene)
	{
		this.scene = scene;
	}

	/**
	 * The argument must really be a Player for the cast, and gameView must already be set.
	 */
	public void setPlayer(GameCharacter actor)
	{
		player = (Player) actor;
		gameView.setFocus(actor);
	}

	public Player getPlayer()
	{
		return player;
	}

	public GameMusic getMusic()
	{
		return music;
	}

	public boolean isSoundOn()
	{
		return soundOn;
	}

	public void setSoundOn(boolean soundOn)
	{
		this.soundOn = soundOn;
	}

	public void keyHandler(int key, int evt)
	{
		notifyKeyEvent(key, evt);
	}

	/**
	 * The root is skipped but its children are still visited. Example: root with children A (full
	 * screen) and B, where B has child C (focus update), gives wins [A, B, C], drawIndex 0,
	 * tickIndex 2.
	 */
	private void collectWindows(IWindow win)
	{
		if (win != this)
		{
			wins.addElement(win);
			if (win.isFullScreen())
			{
				drawIndex = wins.size() - 1;
			}
			if (win.isFocusUpdate())
			{
				tickIndex = wins.size() - 1;
			}
		}
		if (win.getChilds() != null && !win.getChilds().isEmpty())
		{
			for (IWindow child : win.getChilds())
			{
				collectWindows(child);
			}
		}
	}

	@Override
	public void draw(ICanvas g)
	{
		g.setFont(GameText.SMALL_FONT);
		for (int i = drawIndex; i < wins.size(); i++)
		{
			IWindow window = (IWindow) wins.elementAt(i);
			window.draw(g);
		}
	}

	@Override
	public void tick()
	{
		for (int i = tickIndex; i < wins.size(); i++)
		{
			IWindow window = (IWindow) wins.elementAt(i);
			window.tick();
		}
		ticks++;
	}

	/**
	 * With formWindow set, only the music stops. Otherwise one pause window is added, and the null
	 * check stops repeated calls from stacking more of them.
	 */
	public void gamePaused()
	{
		if (formWindow != null)
		{
			music.stopSound();
		} else if (gamePause == null)
		{
			music.stopSound();
			gamePause = new GamePause();
			add(gamePause);
		}
	}

	public static int getCurrentTicks()
	{
		return ticks;
	}

	public static String getString(int index)
	{
		// Returns null before init or when index is past the table length; rawTostring turns the
		// Lua value into a Java string.
		return (GAME_STR != null && index <= GAME_STR.len()) ? BaseLib.rawTostring(GAME_STR.rawget(index)) : null;
	}

	@Override
	public void event(int evt, Object win, Object value)
	{
		switch (evt)
		{
		case IWindow.EVT_WIN:
			// drawIndex is cleared before collecting, so it stays above 0 only while a full-screen
			// window remains.
			wins.removeAllElements();
			drawIndex = 0;
			collectWindows(this);
			IWindow focusView = null;
			int i;
			// The last focus-update window at or after tickIndex gets focus, and every other
			// window holding focus loses it, so at most one keeps it.
			for (i = tickIndex; i < wins.size(); i++)
			{
				IWindow view = (IWindow) wins.get(i);
				if (view.isFocusUpdate())
				{
					focusView = view;
				}
			}
			for (i = 0; i < wins.size(); i++)
			{
				IWindow view = (IWindow) wins.get(i);
				if (view != focusView && view.hasFocus())
				{
					view.onFocusChanged(false);
				}
			}
			if (focusView != null && !focusView.hasFocus())
			{
				focusView.onFocusChanged(true);
			}
			// value must be an Integer. Closing the pause window clears gamePause so gamePaused
			// can open a new one, and music resumes if sound is on.
			int type = ((Integer) value).intValue();
			if (type == IWindow.WIN_CLOSE)
			{
				if (win == gamePause)
				{
					gamePause = null;
					if (soundOn)
					{
						music.play(true);
					}
				}
			}
			break;
		}
	}

	public boolean checkLoadGame()
	{
		// True only when the save file exists and can be opened; any open failure counts as no
		// save.
		boolean ret = false;
		Context context = gameView.getContext();
		FileInputStream fis = null;
		try
		{
			fis = context.openFileInput(Constant.RMS_NAME);
		} catch (Exception e)
		{
		} finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				} catch (Exception e)
				{
				}
				ret = true;
			}
		}
		return ret;
	}

	public void saveGame()
	{
		Context context = gameView.getContext();
		FileOutputStream fos = null;
		if (player != null)
		{
			try
			{
				fos = context.openFileOutput(Constant.RMS_NAME, 0);
				DataOutputStream dos = new DataOutputStream(fos);
				// Save layout is one byte of story state, then the player's data, which loadGame
				// reads back in the same order. writeByte keeps the low 8 bits and readByte
				// sign-extends, so story state round-trips only within -128 to 127.
				dos.writeByte(storyState);
				player.save(dos);
				dos.close();
			} catch (Exception e)
			{
				e.printStackTrace();
			} finally
			{
				if (fos != null)
				{
					try
					{
						fos.close();
					} catch (Exception e)
					{
					}
				}
			}
		}
	}

	public void loadGame()
	{
		Context context = gameView.getContext();
		FileInputStream fis = null;
		try
		{
			// Returning here still runs finally, where fis is null.
			if (player == null)
			{
				return;
			}
			fis = context.openFileInput(Constant.RMS_NAME);

			DataInputStream dis = new DataInputStream(fis);
			storyState = dis.readByte();
			player.load(dis);
			dis.close();

		} catch (Exception e)
		{
			System.out.println("载入游戏异常");

		} finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				} catch (Exception e)
				{
				}
			}
		}
	}

	public void newGame()
	{
		// player must be set. Deleting the save makes checkLoadGame false until the next saveGame;
		// the Lua newPlayer function then finishes setting up the new player.
		storyState = 0;
		player.newPlayer();
		Context context = gameView.getContext();
		context.deleteFile(Constant.RMS_NAME);
		LuaClosure luaExecutor = (LuaClosure) luaState.getEnvironment().rawget("newPlayer");
		luaState.call(luaExecutor, null, null, null);
	}

	public void loadTitle()
	{
		// Set before anything plays, since GameMusic picks its slot from the game state.
		changeGameState(Constant.GAME_STATE_PAUSE);
		GameTitle title = new GameTitle();
		LuaClosure luaExecutor = (LuaClosure) luaState.getEnvironment().rawget("gameTitle");
		// The title window is passed as the first argument of the Lua function, and the table it
		// returns configures that window.
		LuaTable t = (LuaTable) luaState.call(luaExecutor, title, null, null);
		title.init(t);
		add(title);
		// Only for this SP value is the sound window (type 0) opened on top of the title.
		if (Constant.SP.equals("G+"))
		{
			loadGameSound(0);
		}
	}

	public void loadGameMenu(int type)
	{
		// For type 0 the state changes before music.play, so GameMusic picks its slot from the new
		// state.
		if (type == 0)
		{
			changeGameState(Constant.GAME_STATE_PAUSE);
			if (soundOn)
			{
				music.play(true);
			}
		}
		GameMenu menu = new GameMenu(type);
		menu.init();
		add(menu);
	}

	public void loadGameLevel(int level)
	{
		if (music != null)
		{
			music.stopSound();
		}
		// PLAYING is set before any music, so later music uses slot 1. All windows, the pause
		// window and the scene are dropped so nothing of the previous screen stays; then a
		// GameLoad window for the level is added.
		changeGameState(Constant.GAME_STATE_PLAYING);
		removeAll();
		gamePause = null;
		scene = null;
		getGameView().init();

		GameLoad gameload = new GameLoad(1, level);
		add(gameload);
	}

	public void loadGameSound(int type)
	{
		GameSound sound = new GameSound(type);
		sound.init();
		add(sound);
	}

	public void loadGameMap()
	{
		GameMap map = new GameMap(0);
		map.init();

		add(map);
	}

	public void loadGameHelpAbout(int type)
	{
		GameHelpAbout helpAbout = new GameHelpAbout(type);
		helpAbout.init();
		add(helpAbout);
	}

	public void loadGameExit(int type)
	{
		GameExit gameExit = new GameExit(type);
		gameExit.init();
		add(gameExit);
	}

	public void exitGame()
	{
		// Ends the process at once; nothing is saved here.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
