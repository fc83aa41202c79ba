package cn.zaldelor.engine;

import android.graphics.Paint;
import android.graphics.Typeface;

import cn.tellevex.game.engine.DeviceInfo;

/**
 * 字体。size 是 refWidth 宽的逻辑屏幕上的像素大小。
 */
public class Font {
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private Font() {
	}

	/**
	 * @param face 0 系统字体
	 * @param style J2ME 风格：1 粗体，2 斜体，4 下划线
	 * @param size 像素大小
	 * @param refWidth 设计宽度
	 */
	public static Font getFont(int face, int style, int size, int refWidth) {
		Font font = new Font();
		font.paint.setTypeface(Typeface.create(Typeface.DEFAULT, style & 3));
		font.paint.setUnderlineText((style & 4) != 0);
		font.paint.setTextSize(size * DeviceInfo.WIDTH / (float) refWidth);
		return font;
	}

	public int stringWidth(String s) {
		return s == null ? 0 : (int) Math.ceil(paint.measureText(s));
	}

	public int substringWidth(String s, int offset, int len) {
		return (int) Math.ceil(paint.measureText(s, offset, offset + len));
	}

	public int getHeight() {
		Paint.FontMetrics fm = paint.getFontMetrics();
		return (int) Math.ceil(fm.descent - fm.ascent);
	}
}
