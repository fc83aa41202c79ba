/*
 * Robolectric tests that run precompiled Lua chunks from the app's resources in a fresh LuaState
 * and check values passed between Lua and Java. setUp builds a new state for each test, so globals
 * a chunk defines, such as gameMenu from GameUI.luac, exist only for later calls within the same
 * test.
 */
package cn.zaldelor.lua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.tellevex.game.engine.GameLib;
import cn.zaldelor.engine.GameCanvas;
import cn.zaldelor.window.AbstractWindow;

@RunWith(RobolectricTestRunner.class)
public class LuaStateTest
{
	private LuaState state;

	@Before
	public void setUp()
	{
		ResourceManager.getInstance().init(RuntimeEnvironment.getApplication());
		state = new LuaState(System.out);
	}

	private Object run(String chunk)
	{
		// Loads the chunk into the state's global environment and calls it with null for all three
		// arguments, returning its result.
		return state.call(state.loadByteCodeFromResource(chunk, state.getEnvironment()), null, null, null);
	}

	@Test
	public void aChunkCompiledByTheBuildLoadsThroughResourceManagerAndRuns()
	{
		LuaTable strings = (LuaTable) run("string.luac");
		assertTrue(strings.len() >= 231);
		assertEquals("确定", strings.rawget(2));
	}

	@Test
	public void gameScriptsHandJavaValuesToGameFunctionsAndBack()
	{
		GameLib.register(state);
		run("global.luac");
		run("GameUI.luac");
		AbstractWindow win = new AbstractWindow()
		{
		};
		// Numbers cross as Long in both directions here, so the argument 0 and the asserted x are
		// Longs.
		LuaTable menu = (LuaTable) state.call(state.getEnvironment().rawget("gameMenu"), win, Long.valueOf(0), null);
		assertEquals(Long.valueOf(300), menu.rawget("x"));
		assertEquals("退出", ((LuaTable) menu.rawget(7)).rawget("name"));
		// game.addComponent added the background to this very window, and its colour reads as a Long
		Bitmap bitmap = Bitmap.createBitmap(600, 360, Bitmap.Config.ARGB_8888);
		win.draw(new GameCanvas(new Canvas(bitmap), 600, 360));
		assertEquals(0xFFE8D8B0, bitmap.getPixel(0, 359));

		// Keyed by function name, so each entry holds only the arguments of that function's latest
		// call.
		final Hashtable calls = new Hashtable();
		LuaTable game = (LuaTable) state.getEnvironment().rawget("game");
		for (final String name : new String[] {"loadMap", "loadSound", "createPlayer", "createActor", "getStoryState", "setStoryState", "dialog"})
		{
			// Each recorder returns how many results it pushed: 1 for getStoryState, which answers
			// 0, and none for the rest.
			game.rawset(name, new JavaFunction()
			{
				public int call(LuaCallFrame frame, int n)
				{
					Object[] args = new Object[n];
					for (int i = 0; i < n; i++)
					{
						args[i] = frame.get(i);
					}
					calls.put(name, args);
					if (name.equals("getStoryState"))
					{
						frame.push(Long.valueOf(0));
						return 1;
					}
					return 0;
				}
			});
		}
		run("level0_0.luac");
		assertArrayEquals(new Object[] {"map0_0.map", Boolean.FALSE, Long.valueOf(1), Boolean.FALSE}, (Object[]) calls.get("loadMap"));
		// the story state pushed by Java reached the script's test
		assertArrayEquals(new Object[] {Long.valueOf(1)}, (Object[]) calls.get("setStoryState"));
		LuaTable lines = (LuaTable) ((LuaTable) ((Object[]) calls.get("dialog"))[0]).rawget("dialog");
		assertEquals("村长", ((LuaTable) lines.rawget(1)).rawget("name"));
	}

	@Test
	public void aLuaErrorSurfacesAsAnExceptionWithItsMessage()
	{
		run("GameUI.luac");
		Object gameMenu = state.getEnvironment().rawget("gameMenu");
		// A plain Object in place of a window makes the script fail; the message names the chunk
		// and mentions nil.
		RuntimeException e = assertThrows(RuntimeException.class, () -> state.call(gameMenu, new Object(), Long.valueOf(0), null));
		assertTrue(e.getMessage(), e.getMessage().contains("GameUI") && e.getMessage().contains("nil"));
		// Calling a global that was never set fails with a message about the call.
		e = assertThrows(RuntimeException.class, () -> state.call(state.getEnvironment().rawget("noSuchFunction"), null, null, null));
		assertTrue(e.getMessage(), e.getMessage().contains("call"));
	}
}
