/*
 * Drawing interface modelled on J2ME Graphics, implemented by GameCanvas and called by Animation
 * and ImageModule.
 */
package cn.zaldelor.engine;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * 画布接口，与 J2ME 的 Graphics 相似：颜色为 RGB，锚点取 J2ME 的值（0 视为 TOP|LEFT）。
 */
public interface ICanvas {
	/**
	 * Anchor bits combine with |. Horizontally, HCENTER and RIGHT shift the drawing and LEFT needs
	 * no shift. Vertically, VCENTER and BOTTOM shift it; drawString also honours BASELINE but
	 * drawRegion does not.
	 */
	int HCENTER = 1;
	int VCENTER = 2;
	int LEFT = 4;
	int RIGHT = 8;
	int TOP = 16;
	int BOTTOM = 32;
	int BASELINE = 64;

	void setColor(int rgb);

	void setFont(Font font);

	void fillRect(int x, int y, int w, int h);

	void drawRect(int x, int y, int w, int h);

	/** 以 Android 方式（左、上、右、下）用给定画笔画矩形 */
	void drawRect(int left, int top, int right, int bottom, Paint paint);

	void drawLine(int x1, int y1, int x2, int y2);

	void drawString(String s, int x, int y, int anchor);

	void drawImage(Bitmap img, int x, int y, int anchor);

	/**
	 * 画图片的一块。transform 的 bit0 为上下翻转，bit1 为左右翻转，均以目标点为轴
	 */
	void drawRegion(Bitmap src, int xSrc, int ySrc, int w, int h, int transform, int xDest, int yDest, int anchor);

	void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint);

	/** drawRegion 以目标点为轴翻转，所以任何变换的锚点都是 0 */
	int getAnchor(int transform);

	int getWidth();

	int getHeight();

	/** 设置剪裁区，替换之前由 setClip 设的剪裁区 */
	void setClip(int x, int y, int w, int h);

	/** 取消 setClip 设的剪裁区，没有时不做任何事 */
	void restore();

	/** 以 alpha（百分比 0-100）的不透明度填充矩形，不改变当前颜色 */
	void fillTransparentRect(int x, int y, int w, int h, int rgb, int alpha);

	/**
	 * Angles are degrees measured counterclockwise from three o'clock, as in J2ME.
	 */
	void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle);

	void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3);

	/**
	 * arcW and arcH are corner diameters.
	 */
	void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH);

	void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH);
}
