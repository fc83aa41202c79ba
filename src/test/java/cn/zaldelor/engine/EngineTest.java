/*
 * Robolectric tests that draw engine graphics onto a 600x360 ARGB bitmap and check the result
 * pixel by pixel. Before each test a PNG and three binary resources cut from it are packed into a
 * temporary zip and added as an asset path, so Animation, ImageModule and Map load them by name.
 * Every check goes through drawn(), which both measures and erases the shared screen, so each
 * assertion sees only what was drawn since the previous call.
 */
package cn.zaldelor.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import cn.tellevex.game.domain.GameNPC;
import cn.zaldelor.lua.ResourceManager;

@RunWith(RobolectricTestRunner.class)
public class EngineTest
{
	private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;

	private final Bitmap screen = Bitmap.createBitmap(600, 360, Bitmap.Config.ARGB_8888);
	private final Canvas canvas = new Canvas(screen);
	private final GameCanvas g = new GameCanvas(canvas, 600, 360);

	private static void shorts(DataOutputStream out, int... values) throws IOException
	{
		for (int v : values)
		{
			out.writeShort(v);
		}
	}

	/**
	 * The test's files as plain assets. ResourceManager opens them through the Context's AssetManager, which reads the
	 * packaged assets, so they go in as one more asset path: t_e.png (20x20: x 0-4 red, 5-9 green, 10-19 blue) and an
	 * .xani, an .xmod and a map cut from it
	 */
	@Before
	public void writeAssets() throws IOException
	{
		Bitmap pic = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 400; i++)
		{
			pic.setPixel(i % 20, i / 20, i % 20 < 5 ? RED : i % 20 < 10 ? GREEN : BLUE);
		}
		File file = File.createTempFile("assets", ".zip");
		file.deleteOnExit();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file)))
		{
			DataOutputStream out = new DataOutputStream(zip);
			zip.putNextEntry(new ZipEntry("assets/t_e.png"));
			pic.compress(Bitmap.CompressFormat.PNG, 100, out);
			// action 0: frame 0 (2 ticks, piece 10x20 at (5,-20), collision box), frame 1 (3 ticks, no piece, both boxes); action 1 empty
			zip.putNextEntry(new ZipEntry("assets/t_e.xani"));
			// Names go in as a one-byte length followed by their bytes, so 7 precedes the seven
			// characters of t_e.png.
			out.writeByte(7);
			out.writeBytes("t_e.png");
			shorts(out, 2);
			out.write(new byte[] { 2, 2, 1 });
			shorts(out, 0, 0, 10, 20, 5, -20);
			out.writeByte(1);
			shorts(out, -5, -20, 5, 0);
			out.write(new byte[] { 3, 0, 3 });
			shorts(out, -5, -20, 5, 0, 5, -15, 25, -5);
			out.writeByte(0);
			zip.putNextEntry(new ZipEntry("assets/t_e.xmod"));
			out.writeByte(7);
			out.writeBytes("t_e.png");
			// A count of 2, then two 10x20 source rectangles: the red and green left half at (0,0)
			// and the blue strip from x 10.
			shorts(out, 2, 0, 0, 10, 20, 10, 0, 10, 20);
			// one layer of 2x3 tiles 10x10: tile 0 (red|green), 1 (blue), none; 1, tile 0 flipped horizontally, 1
			zip.putNextEntry(new ZipEntry("assets/t_e.map"));
			out.writeByte(1);
			// Six cell shorts follow and are drawn as three columns by two rows, so the map spans
			// 30x20 pixels and the -1 cell stays empty.
			shorts(out, 10, 10, 2, 3);
			out.writeByte(7);
			out.writeBytes("t_e.png");
			shorts(out, 0, 1, -1, 1, 0x2000, 1);
			out.writeBoolean(false);
		}
		ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getApplication().getAssets(), "addAssetPath",
				ClassParameter.from(String.class, file.getPath()));
		ResourceManager.getInstance().init(RuntimeEnvironment.getApplication());
	}

	/** Bounds {x1, y1, x2, y2} of what was drawn, or null; clears the screen */
	private int[] drawn()
	{
		// The screen is copied before it is erased so the scan reads what was drawn; bounds end
		// exclusively, so a lone pixel at (3,4) gives {3,4,4,5}.
		int[] px = new int[600 * 360];
		screen.getPixels(px, 0, 600, 0, 0, 600, 360);
		screen.eraseColor(0);
		int[] b = null;
		for (int i = 0; i < px.length; i++)
		{
			if (px[i] != 0)
			{
				int x = i % 600, y = i / 600;
				b = b == null ? new int[] { x, y, x + 1, y + 1 }
						: new int[] { Math.min(b[0], x), Math.min(b[1], y), Math.max(b[2], x + 1), Math.max(b[3], y + 1) };
			}
		}
		return b;
	}

	@Test
	public void anchorsColourAndClip()
	{
		Bitmap img = Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888);
		img.eraseColor(RED);
		// Rows are {anchor, x1, y1, x2, y2} for the 10x20 image at (50,50): anchor 24 moves it
		// left by its width to {40,50,50,70}, 36 moves it up by its height, 3 centres it both ways
		// to {45,40,55,60}, and 20 lands like 0.
		int[][] anchors = { { 0, 50, 50, 60, 70 }, { 20, 50, 50, 60, 70 }, { 24, 40, 50, 50, 70 }, { 36, 50, 30, 60, 50 },
				{ 40, 40, 30, 50, 50 }, { 3, 45, 40, 55, 60 }, { 1, 45, 50, 55, 70 } };
		for (int[] a : anchors)
		{
			g.drawImage(img, 50, 50, a[0]);
			assertArrayEquals("anchor " + a[0], Arrays.copyOfRange(a, 1, 5), drawn());
		}
		// The alpha byte given here is 0x0F, yet the fill below reads back as 0xFF.
		g.setColor(0x0FFFF333);
		g.drawString("HH", 300, 100, 0);
		int[] b = drawn();
		assertTrue(Arrays.toString(b), b[0] >= 300 && b[0] < 303 && b[1] >= 100 && b[1] < 106);
		g.drawString("HH", 300, 100, 40);
		b = drawn();
		assertTrue(Arrays.toString(b), b[2] <= 300 && b[2] > 296 && b[3] <= 100 && b[3] > 94);
		g.drawString("HH", 300, 100, 1);
		b = drawn();
		assertTrue(Arrays.toString(b), Math.abs(b[0] + b[2] - 600) <= 2 && b[1] >= 100);
		g.fillRect(10, 20, 30, 40);
		assertEquals(0xFFFFF333, screen.getPixel(10, 20));
		assertArrayEquals(new int[] { 10, 20, 40, 60 }, drawn());
		g.fillTransparentRect(0, 0, 10, 10, 0xFF0000, 50);
		// An argument of 50 reads back as alpha 127, about half of 255.
		assertEquals(127, Color.alpha(screen.getPixel(0, 0)));
		drawn();

		canvas.save();
		canvas.clipRect(0, 0, 500, 300);
		g.restore();
		// The two clip rectangles don't overlap, yet the fill covers 40..60, so the second setClip
		// replaces the first rather than narrowing it.
		g.setClip(10, 10, 20, 20);
		g.setClip(40, 40, 20, 20);
		g.fillRect(0, 0, 600, 360);
		assertArrayEquals(new int[] { 40, 40, 60, 60 }, drawn());
		// After both restores the fill is still held to the 500x300 clip set on canvas directly.
		g.restore();
		g.restore();
		g.fillRect(0, 0, 600, 360);
		assertArrayEquals(new int[] { 0, 0, 500, 300 }, drawn());
	}

	@Test
	public void animationAdvancesLoopsEndsAndMirrors()
	{
		Animation ani = Animation.load("t_e.xani");
		short f = ani.setActCurrentFrame(0, 0);
		StringBuilder seen = new StringBuilder();
		for (int i = 0; i < 6; i++)
		{
			seen.append(Animation.getFrame(f)).append(ani.isActionEnd(0, f) ? "E " : " ");
			f = ani.nextFrame(0, f);
		}
		// Frame 0 lasts its 2 ticks and frame 1 its 3; only the last tick reports the end, and the
		// next step wraps to frame 0.
		assertEquals("0 0 1 1 1E 0 ", seen.toString());
		assertTrue(ani.isActionEnd(1, 0));

		GameNPC npc = new GameNPC(GameNPC.NPC_ENEMY, 0);
		npc.setAni(ani);
		// Coordinates are shifted left by 10, placing the NPC at (100,200); the collision box
		// -5,-20,5,0 becomes {95,180,105,200}.
		npc.setXYD(100 << 10, 200 << 10, (byte) 8);
		npc.changeAction(0);
		assertArrayEquals(new int[] { 95, 180, 105, 200 }, npc.getCollisionBox());
		assertArrayEquals(new int[] { 95, 180, 105, 200 }, npc.getCollisionBox());
		assertNull(npc.getAttackBox());
		// After six steps f is on the second tick of frame 0; two more steps reach frame 1, the
		// frame with an attack box.
		short second = ani.nextFrame(0, ani.nextFrame(0, f));
		npc.setXYD(100 << 10, 200 << 10, (byte) 4);
		// With direction 4 the attack box's x range 5..25 mirrors about x 100 to 75..95, while y
		// -15..-5 shifts to 185..195.
		assertArrayEquals(new int[] { 75, 185, 95, 195 }, npc.translateBox(ani.getAttackBox(0, second)));

		// The frame 0 piece is offset (5,-20) from (50,60), covering x 55..65 and y 40..60 with
		// red on its left.
		ani.draw(g, 50, 60, 0, f, 0, false);
		assertEquals(RED, screen.getPixel(55, 50));
		assertEquals(GREEN, screen.getPixel(64, 50));
		assertArrayEquals(new int[] { 55, 40, 65, 60 }, drawn());
		ani.draw(g, 50, 60, 0, f, 0, true);
		assertEquals(RED, screen.getPixel(44, 50));
		assertEquals(GREEN, screen.getPixel(35, 50));
		assertArrayEquals(new int[] { 35, 40, 45, 60 }, drawn());
	}

	@Test
	public void moduleLandsWhereItsAnchorSays()
	{
		ImageModule mod = ImageModule.load("t_e.xmod");
		// Module 1 is the blue strip; anchor 3 centres it on (50,50).
		mod.draw(g, 50, 50, 1, 3);
		assertEquals(BLUE, screen.getPixel(45, 40));
		assertArrayEquals(new int[] { 45, 40, 55, 60 }, drawn());
		mod.draw(g, 50, 50, 2, 20);
		assertNull(drawn());
	}

	@Test
	public void mapDrawsItsTiles()
	{
		Map map = Map.load("t_e.map");
		for (boolean buffered : new boolean[] { false, true })
		{
			map.init(buffered, 1, false, null, 600, 360);
			map.initXY(0, 0);
			map.draw(g);
			// Rows are {x, y, colour}; (10,10) green and (19,19) red show the 0x2000 tile flipped
			// horizontally.
			int[][] pixels = { { 0, 0, RED }, { 9, 9, GREEN }, { 10, 0, BLUE }, { 25, 5, 0 }, { 0, 10, BLUE }, { 10, 10, GREEN },
					{ 19, 19, RED }, { 29, 19, BLUE } };
			for (int[] p : pixels)
			{
				assertEquals("buffered " + buffered + " at " + p[0] + "," + p[1], p[2], screen.getPixel(p[0], p[1]));
			}
			assertArrayEquals(new int[] { 0, 0, 30, 20 }, drawn());
		}
	}
}
