/*
 * Draws a rotating light-burst of six filled triangles fanning out from a center point, each
 * advanced by the angle speed on every draw call. Center and radius are kept in fixed point with
 * 10 fraction bits, and drawRay converts back to pixels only after the trig products are scaled.
 * The constructors size the radius from the camera, center the burst on it and default to white.
 * setCenter, setColor and setAngleSpeed may be called between draws.
 */
package cn.tellevex.game.effect;

import cn.tellevex.game.main.TMFunctions;
import cn.zaldelor.engine.ICanvas;

/**
 * <li>Description:圆发光效果 - 6个射线
 */
public class CircleRay {
	/** 定点数小数点位数 */
	private final static int C_RADIX_POINT_POS = 10;
	private final static int C_MAX_RAY_NUM = 6;
	private final static int C_RAY_ANGLE_DISTANCE = 20;
	private final static int C_DEFAULT_ANGLE_SPEED = 10;
	
	private int _camW;
	private int _camH;
	
	private int _rayColor;
	private int _centerX;
	private int _centerY;
	private int _angelSpeed; // 角速度
	private int _radius;
	private int[] _ray;
	
	public final void setAngleSpeed(int angleSpeed) {
		_angelSpeed = angleSpeed;
	}
	
	/**
	 * 设置效果中心点 (屏幕坐标)
	 * @param x 据屏幕左方0开始
	 * @param y 据屏幕上方0开始
	 */
	public final void setCenter(int x, int y) {
		_centerX = x << C_RADIX_POINT_POS;
		_centerY = y << C_RADIX_POINT_POS;
	}
	
	public final void setColor(int color) {
		_rayColor = color;
	}
	
	public CircleRay(int camw, int camh) {
		initialize(camw, camh);
		setAngleSpeed(C_DEFAULT_ANGLE_SPEED);
	}
	
	public CircleRay(int camw, int camh, int angleSpeed) {
		initialize(camw, camh);
		setAngleSpeed(angleSpeed);
	}
	
	private void initialize(int camw, int camh) {
		setCameraSize(camw, camh);
		calculateRadius();		
		setCenter(camw >> 1, camh >> 1);
		setColor(0x00FFFFFF);
		initRayData();
	}
	
	private void setCameraSize(int camw, int camh) {
		_camW = camw;
		_camH = camh;
	}
	
	/**
	 * The radius is 1.125 times the longer camera side in fixed point. For example, 240x320 gives
	 * 320<<10 = 327680, plus 40960, for 368640 (360 px). This always exceeds the half-diagonal, so
	 * the triangle tips land off-screen.
	 */
	private void calculateRadius() {
		_radius = Math.max(_camW, _camH);
		_radius <<=C_RADIX_POINT_POS;
		_radius += _radius >> 3;
	}
	
	private void initRayData() {
		final int raynum = C_MAX_RAY_NUM;
		final int[] ray = new int[raynum];
		// The six rays start at angles 0, 60, 120, 180, 240 and 300.
		final int angeldis = 60;
		int i = 0;
		do {
			ray[i] = i * angeldis;
		}while((++i) < raynum);
		_ray = ray;
	}
	
	public final void draw(ICanvas g) {		
		setEnvironment(g);
		final int[] ray = _ray;
		int i = 0;
		do {
			// The accumulated angle is stored back into the array, so the rotation carries over
			// from one frame to the next.
			ray[i] += _angelSpeed;
			drawRay(g, ray[i]);
		}while((++i) < C_MAX_RAY_NUM);
	}
	
	private void setEnvironment(ICanvas g) {
		g.setColor(_rayColor);
	}
	
	private void drawRay(ICanvas g, int angle) {
		int x1 = _centerX;
		int y1 = _centerY;
		final int semirad = _radius;
		int x2 = x1 + (TMFunctions.sin(angle) * semirad >> C_RADIX_POINT_POS);
		int y2 = y1 + (TMFunctions.cos(angle) * semirad >> C_RADIX_POINT_POS);
		x2 >>= C_RADIX_POINT_POS;
		y2 >>= C_RADIX_POINT_POS;
		// The second edge lies C_RAY_ANGLE_DISTANCE further round, so every ray is a wedge of that
		// fixed width.
		angle += C_RAY_ANGLE_DISTANCE;
		int x3 = x1 + (TMFunctions.sin(angle) * semirad >> C_RADIX_POINT_POS);
		int y3 = y1 + (TMFunctions.cos(angle) * semirad >> C_RADIX_POINT_POS);
		x3 >>= C_RADIX_POINT_POS;
		y3 >>= C_RADIX_POINT_POS;
		
		x1 >>= C_RADIX_POINT_POS;
		y1 >>= C_RADIX_POINT_POS;		
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}
}
