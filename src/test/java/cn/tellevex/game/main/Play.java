package cn.tellevex.game.main;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (not a test): starts GameActivity under Robolectric and plays the input script named by
 * -Dplay=FILE, one step a line: key NAME [FRAMES], tap X Y [FRAMES], wait FRAMES, shot FILE.png.
 * NAME is FIRE, LEFT, RIGHT, UP, DOWN, BACK, SOFT_LEFT, SOFT_RIGHT, 0-9, STAR, POUND or any KEYCODE_ name.
 */
@RunWith(RobolectricTestRunner.class)
public class Play
{
	@Test
	public void play() throws Exception
	{
		GameDriver game = new GameDriver();
		game.tick(1);
		System.out.println("start: " + game.top().getClass().getSimpleName());
		for (String line : Files.readAllLines(Paths.get(System.getProperty("play"))))
		{
			String[] w = line.trim().split("\\s+");
			int frames = w.length > 2 ? Integer.parseInt(w[w.length - 1]) : 1;
			switch (w[0])
			{
			case "key":
				String name = "FIRE".equals(w[1]) ? "DPAD_CENTER" : w[1].matches("LEFT|RIGHT|UP|DOWN") ? "DPAD_" + w[1] : w[1];
				game.key(KeyEvent.keyCodeFromString("KEYCODE_" + name), frames);
				break;
			case "tap":
				game.tap(Integer.parseInt(w[1]), Integer.parseInt(w[2]), w.length > 3 ? frames : 1);
				break;
			case "wait":
				game.tick(Integer.parseInt(w[1]));
				break;
			case "shot":
				try (FileOutputStream out = new FileOutputStream(w[1]))
				{
					game.frame().compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				break;
			default:
				continue;
			}
			System.out.println(line.trim() + ": " + game.top().getClass().getSimpleName());
		}
	}
}
