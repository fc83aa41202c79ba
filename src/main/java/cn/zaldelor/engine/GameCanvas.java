/*
 * Implements ICanvas on an Android Canvas, turning J2ME-style anchors, RGB colours and flip
 * transforms into Canvas calls. setColor keeps the fill, stroke and text paints in the same opaque
 * colour. fillTransparentRect uses its own paint, so the current colour survives it. drawRegion
 * and the clip both use Canvas save and restoreToCount, so transforms do not carry into later
 * calls.
 */
package cn.zaldelor.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * 在 android.graphics.Canvas 上实现 ICanvas。width、height 是逻辑大小。
 */
public class GameCanvas implements ICanvas {
	private final Canvas canvas;
	private final int width;
	private final int height;
	private final Paint fill = new Paint();
	private final Paint stroke = new Paint();
	/**
	 * A separate paint, so translucent fills leave the colour set by setColor untouched.
	 */
	private final Paint alphaFill = new Paint();
	private final Rect srcRect = new Rect();
	private final Rect dstRect = new Rect();
	private Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Save count of the active clip, or -1 when none is set.
	 */
	private int clipSave = -1;

	public GameCanvas(Canvas canvas, int width, int height) {
		this.canvas = canvas;
		this.width = width;
		this.height = height;
		fill.setStyle(Paint.Style.FILL);
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setStrokeWidth(1);
		text.setTextSize(16);
		// Starts all three paints as opaque black.
		setColor(0);
	}

	public void setColor(int rgb) {
		// Forces full alpha: 0x123456 becomes 0xFF123456.
		int argb = 0xFF000000 | (rgb & 0xFFFFFF);
		fill.setColor(argb);
		stroke.setColor(argb);
		text.setColor(argb);
	}

	public void setFont(Font font) {
		int color = text.getColor();
		// Copies the font's paint and then restores the current colour, so setFont and setColor
		// work in either order.
		text = new Paint(font.paint);
		text.setColor(color);
	}

	public void fillRect(int x, int y, int w, int h) {
		if (w > 0 && h > 0) {
			canvas.drawRect(x, y, x + w, y + h, fill);
		}
	}

	public void drawRect(int x, int y, int w, int h) {
		// The half-pixel offset centres the 1-pixel stroke on pixel rows and columns.
		canvas.drawRect(x + 0.5f, y + 0.5f, x + w + 0.5f, y + h + 0.5f, stroke);
	}

	public void drawRect(int left, int top, int right, int bottom, Paint paint) {
		canvas.drawRect(left, top, right, bottom, paint);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, stroke);
	}

	public void drawString(String s, int x, int y, int anchor) {
		if (s == null) {
			return;
		}
		Paint.FontMetrics fm = text.getFontMetrics();
		float w = text.measureText(s);
		// RIGHT shifts left by the whole width and HCENTER by half; LEFT or no horizontal bit
		// draws from x.
		float dx = (anchor & HCENTER) != 0 ? -w / 2 : (anchor & RIGHT) != 0 ? -w : 0;
		float baseline;
		if ((anchor & BASELINE) != 0) {
			baseline = y;
		} else if ((anchor & BOTTOM) != 0) {
			baseline = y - fm.descent;
		} else if ((anchor & VCENTER) != 0) {
			baseline = y - (fm.ascent + fm.descent) / 2;
		} else {
			// For top anchoring: ascent is negative, so the baseline goes below y and the text's
			// top sits at y.
			baseline = y - fm.ascent;
		}
		canvas.drawText(s, x + dx, baseline, text);
	}

	public void drawImage(Bitmap img, int x, int y, int anchor) {
		drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 0, x, y, anchor);
	}

	public void drawRegion(Bitmap src, int xSrc, int ySrc, int w, int h, int transform, int xDest, int yDest, int anchor) {
		// Anchor offsets use the unflipped width and height.
		xDest -= (anchor & HCENTER) != 0 ? w / 2 : (anchor & RIGHT) != 0 ? w : 0;
		yDest -= (anchor & VCENTER) != 0 ? h / 2 : (anchor & BOTTOM) != 0 ? h : 0;
		int save = canvas.save();
		canvas.translate(xDest, yDest);
		// Scaling by -1 after translating mirrors around the destination point, so a flipped
		// region extends left or up from it.
		canvas.scale((transform & 2) != 0 ? -1 : 1, (transform & 1) != 0 ? -1 : 1);
		srcRect.set(xSrc, ySrc, xSrc + w, ySrc + h);
		dstRect.set(0, 0, w, h);
		canvas.drawBitmap(src, srcRect, dstRect, null);
		canvas.restoreToCount(save);
	}

	public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
		canvas.drawBitmap(bitmap, src, dst, paint);
	}

	public int getAnchor(int transform) {
		return 0;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setClip(int x, int y, int w, int h) {
		restore();
		// The earlier clip is undone first, so a new clip replaces the old one rather than
		// intersecting it.
		clipSave = canvas.save();
		canvas.clipRect(x, y, x + w, y + h);
	}

	public void restore() {
		if (clipSave >= 0) {
			canvas.restoreToCount(clipSave);
			clipSave = -1;
		}
	}

	public void fillTransparentRect(int x, int y, int w, int h, int rgb, int alpha) {
		if (w > 0 && h > 0) {
			// Clamps the opacity percentage to 0-100, then maps it to 0-255; 50 gives 127.
			alphaFill.setColor((Math.max(0, Math.min(100, alpha)) * 255 / 100) << 24 | (rgb & 0xFFFFFF));
			canvas.drawRect(x, y, x + w, y + h, alphaFill);
		}
	}

	public void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
		// Angles are negated because J2ME arcs run counterclockwise while Canvas angles run
		// clockwise.
		canvas.drawArc(new RectF(x, y, x + w, y + h), -startAngle, -arcAngle, true, fill);
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		Path path = new Path();
		path.moveTo(x1, y1);
		path.lineTo(x2, y2);
		path.lineTo(x3, y3);
		path.close();
		canvas.drawPath(path, fill);
	}

	public void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
		// J2ME arc sizes are diameters and Canvas takes radii, hence the halving.
		canvas.drawRoundRect(new RectF(x, y, x + w, y + h), arcW / 2f, arcH / 2f, fill);
	}

	public void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
		canvas.drawRoundRect(new RectF(x, y, x + w, y + h), arcW / 2f, arcH / 2f, stroke);
	}
}
