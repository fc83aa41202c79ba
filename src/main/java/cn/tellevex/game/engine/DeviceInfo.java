/*
 * Fixed 600 by 360 screen size, with unit scales, that WinEffect's frame arithmetic assumes.
 */
package cn.tellevex.game.engine;

/**
 * 记录屏幕相关信息的数据类 (请根据实际情况手动修改)
 */
public class DeviceInfo {
	public static final int WIDTH = 600;//屏幕宽度
	public static final int HEIGHT = 360;//屏幕高度
	public static final float SCALE_W = 1.0F;
	public static final float SCALE_H = 1.0F;
}
