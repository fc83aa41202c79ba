/*
 * Draws a flickering, spiky circle outline. One quarter of the outline is computed from angle 0 to
 * 90 and mirrored into the other quadrants by flipping signs around the center. Each step's radius
 * is the base radius plus a random jitter, and every other step is raised by half the range, so
 * the outline alternates high and low points. The setters change center, size, jitter range, angle
 * step and color, and take effect on the next draw. Coordinates are plain pixels; only the trig
 * results are fixed point with 10 fraction bits.
 */
package cn.tellevex.game.effect;

import cn.tellevex.game.main.TMFunctions;
import cn.zaldelor.engine.ICanvas;

/**
 * <li>Description:能量光球
 */
public class EnergyBall {
	/** 坐标 - X坐标 */
	private final static int C_POS_X = 0;
	/** 坐标 - Y坐标 */
	private final static int C_POS_Y = 1;
	/** 定点数小数点位数 */
	private final static int C_RADIX_POINT_POS = 10;
	
	private final static int C_STORE_DATA_NUM = 2;
	/** 四个象限 */
	private final static int C_QUADRANT_NUM = 4;
	private final static int C_DEFAULT_ANGLE_DENSITY = 1;
	
	private int _centerX;
	private int _centerY;
	/** 光球的大小 */
	private int _radius;
	/**
	 * Holds the four quadrant points from the previous step. draw joins each one to its
	 * counterpart in _newData, then the two arrays swap roles.
	 */
	private int[][] _oldData;
	private int[][] _newData;
	/** 范围 */
	private int _range;
	/** 是否高点
	 * true 表示高两个点,false表示低两个点 
	 */
	private boolean _isHigh;
	
	/** 一次循环angelDensity度 */
	private int _density;
	
	private int _color;
	
	
	private final static int C_DRAW_ROUND_START_ANGLE = 0;
	private final static int C_DRAW_ROUND_END_ANGLE = 90;
	private final static int C_DEFAULT_COLOR = 0xE5C46B;

	/**
	 * 设置中点
	 * @param x
	 * @param y
	 */
	public final void setCenterPos(int x, int y) {
		_centerX = x;
		_centerY = y;
	}
	/**
	 * 设置圆大小
	 * @param radius
	 */
	public final void setRadius(int radius) {
		_radius = radius;
	}
	/**
	 * 设置范围
	 * @param rangle
	 */
	public final void setRange(int rangle) {
		_range = rangle;
	}
	
	/**
	 * 一次循环多少度
	 * @param density
	 */
	public final void setDensity(int density) {
		_density = density;
	}
	/**
	 * 设置颜色
	 * @param color
	 */
	public final void setColor(int color) {
		_color = color;
	}
	
	public EnergyBall(int x, int y, int radius, int range) {
		_newData = new int[C_QUADRANT_NUM][C_STORE_DATA_NUM];
		_oldData = new int[C_QUADRANT_NUM][C_STORE_DATA_NUM];
		setCenterPos(x, y);
		setRadius(radius);
		setRange(range);
		setDensity(C_DEFAULT_ANGLE_DENSITY);
		setColor(C_DEFAULT_COLOR);
	}
	public EnergyBall(int x, int y, int radius, int range, int density) {
		_newData = new int[C_QUADRANT_NUM][C_STORE_DATA_NUM];
		_oldData = new int[C_QUADRANT_NUM][C_STORE_DATA_NUM];
		setCenterPos(x, y);
		setRadius(radius);
		setRange(range);
		setDensity(density);
		setColor(C_DEFAULT_COLOR);
	}
	
	public final void draw(ICanvas g) {
		g.setColor(_color);
		// Flipping the stored flag every frame makes the high and low spikes trade places between
		// frames, which produces the flicker.
		_isHigh = !_isHigh;
		boolean isHigh = _isHigh;
		int radius = _radius;
		// Half the range serves both as the jitter bound and as the extra lift for high points.
		// For example, radius 20 and range 10 give low points at 20 plus jitter and high points 5
		// further out.
		int range = _range >> 1;
		int angleDisity = _density;
		int centerX = _centerX;
		int centerY = _centerY;
		int angle = C_DRAW_ROUND_START_ANGLE;
		int endAngle = angle + C_DRAW_ROUND_END_ANGLE;
		int[][] newData = _newData;
		int[][] oldData = _oldData;
		
		int radiurX = TMFunctions.RandomPositive(range);
		radiurX += radius;
		if(isHigh) {
			radiurX += range;
		}
		int cathetusX = TMFunctions.sin(angle) * radiurX;
		cathetusX >>= C_RADIX_POINT_POS;
		int cathetusY = TMFunctions.cos(angle) * radiurX;
		cathetusY >>= C_RADIX_POINT_POS;
		int oldDataP = 0;		
		oldData[oldDataP][C_POS_X] = cathetusX + centerX;
		oldData[oldDataP][C_POS_Y] = centerY + cathetusY;
		oldDataP++;
		oldData[oldDataP][C_POS_X] = centerX + cathetusX;
		oldData[oldDataP][C_POS_Y] = centerY - cathetusY;
		oldDataP++;
		oldData[oldDataP][C_POS_X] = centerX - cathetusX;
		oldData[oldDataP][C_POS_Y] = centerY - cathetusY;
		oldDataP++;
		oldData[oldDataP][C_POS_X] = centerX - cathetusX;
		oldData[oldDataP][C_POS_Y] = cathetusY + centerY;
		// The angle steps by the density until it reaches 90, so the density must be positive. A
		// step that does not divide 90 overshoots: density 7 ends at 91 after 13 steps.
		do {
			angle += angleDisity;
			if(isHigh) {
				isHigh = false;
			} else {
				isHigh = true;
			}
			radiurX = TMFunctions.RandomPositive(range);
			radiurX += radius;
			if(isHigh) {
				radiurX += range;
			}
			cathetusX = TMFunctions.sin(angle) * radiurX;
			cathetusX >>= C_RADIX_POINT_POS;
			cathetusY = TMFunctions.cos(angle) * radiurX;
			cathetusY >>= C_RADIX_POINT_POS;
			
			int newDataP = 0;
			
			newData[newDataP][C_POS_X] = cathetusX + centerX;
			newData[newDataP][C_POS_Y] = centerY + cathetusY;
			newDataP++;
			newData[newDataP][C_POS_X] = centerX + cathetusX;
			newData[newDataP][C_POS_Y] = centerY - cathetusY;
			newDataP++;
			newData[newDataP][C_POS_X] = centerX - cathetusX;
			newData[newDataP][C_POS_Y] = centerY - cathetusY;
			newDataP++;
			newData[newDataP][C_POS_X] = centerX - cathetusX;
			newData[newDataP][C_POS_Y] = cathetusY + centerY;
			int quadrantNum = C_QUADRANT_NUM;
			int i = 0;
			do {
				g.drawLine(oldData[i][C_POS_X], oldData[i][C_POS_Y],
							newData[i][C_POS_X], newData[i][C_POS_Y]);
			}while((++i) < quadrantNum);
			final int[][] temp = oldData;
			oldData = newData;
			newData = temp;
		}while(angle < endAngle);
	}
}
