/*
 * Draws one configurable layout element, chosen by type: a filled colour, a bitmap, an
 * image-module piece, an animation or text. The constructor loads the resource for that type, draw
 * renders it in the x, y, w, h box, and destroy releases what was loaded.
 */
package cn.tellevex.game.window;

import cn.zaldelor.engine.Animation;
import cn.zaldelor.engine.BitmapRef;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.engine.ImageModule;
import cn.zaldelor.lua.ResourceManager;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

public class GeneralWindow extends AbstractWindow implements IWindow {

	private int x, y, w, h;// Layout位置和大小
	private int type;// 窗口类型：0颜色 1图片 2图块 3动画 4文字
	private Object win;// 窗口对象

	private int align = ICanvas.TOP | ICanvas.LEFT;
	private int frame;
	/**
	 * Module index for type 2 and action number for type 3.
	 */
	private int id;

	public GeneralWindow(int x, int y, int w, int h, int type, Object win,
			int id, int align) {
		this.type = type;
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.id = id;
		this.align = align;

		// For type 0, win must be a Long colour; for types 1 to 4 it is a String path or text. Any
		// other type leaves win null, and draw does nothing.
		if (this.type == 0) {
			this.win = win;
		} else if (this.type == 1) {
			this.win = ResourceManager.getBitmapRef((String) win);
		} else if (this.type == 2) {
			this.win = ImageModule.load((String) win);
		} else if (this.type == 3) {
			this.win = Animation.load((String) win);
			frame = ((Animation) this.win).setActCurrentFrame(id, 0);
		} else if (this.type == 4) {
			this.win = (String) win;
		}
	}

	@Override
	public void draw(ICanvas g) {
		if (type == 0) {
			g.setColor((int) ((Long) win).longValue());
			g.fillRect(x, y, w, h);
		} else if (type == 1) {
			// Bitmaps and modules are clipped to the box; animations and text are not.
			g.setClip(x, y, w, h);
			g.drawImage(((BitmapRef) win).getBitmap(), x, y, align);
			g.restore();
		} else if (type == 2) {
			g.setClip(x, y, w, h);
			((ImageModule) win).draw(g, x, y, id, align);
			g.restore();
		} else if (type == 3) {
			Animation ani = (Animation) win;
			// The frame advances before drawing, so the starting frame is skipped on the first
			// draw.
			frame = ani.nextFrame(id, frame);
			ani.draw(g, x, y, id, frame, 0, false);
		} else if (type == 4) {
			// Text is always drawn with colour 0.
			GameText.drawString(g, (String) win, x, y, 0, align);
		}
	}

	@Override
	public void destroy() {
		if (type == 1) {
			ResourceManager.remove(win);
		} else if (type == 2) {
			((ImageModule) win).dispose();
		} else if (type == 3) {
			((Animation) win).dispose();
		}
		removeAll();
	}
}
