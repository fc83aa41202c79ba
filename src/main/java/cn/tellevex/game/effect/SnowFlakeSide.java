/*
 * Simulates one side-view snowflake in fixed point with ten fractional bits. Each flake gets a
 * random mass that sets its size, weight and acceleration. update pushes it by gravity and by a
 * drag toward the wind speed, then wraps it inside a world area shared by all flakes. draw paints
 * it relative to a camera.
 */
package cn.tellevex.game.effect;

import cn.tellevex.game.main.TMFunctions;
import cn.zaldelor.engine.ICanvas;

/**
 * 雪花立体算法
 */
class SnowFlakeSide {

	private static final int C_RADIX_POINT_POS = 10;
	private static final int C_MIN_MASS    = 3*1024; //最小值
	private static final int C_RADIUS_UNIT_MASS = 3*1024;	//每有这些重量就增加一个半径单位
	private static final int C_MAX_MASS   = 9*1024; //最大值
	private static final int C_GRAVITY_COEFFICIENT = 2; //重力系数
	private static final int C_RESISTANCE_COEFFICIENT = 3;	//空气阻力系数

	private int _x, _y;	//位置(固定提升1024倍的精度)
	private int _vx, _vy;	//移速(固定提升1024倍的精度)
	
	private int _radius;
	private int _gravity;
	private int _accelerateRate;

	
	private static int _actionAreaW;	//世界宽度
	private static int _actionAreaH;	//世界高度
	
	/**
	 * For a mass of 6144 the radius is 2, gravity is 12288 and the acceleration rate is
	 * 1048576/6144 = 170, so a heavier flake gains less speed per unit of force.
	 */
	SnowFlakeSide(int x, int y) {
		//位置和初速
		this._x = x << C_RADIX_POINT_POS;
		this._y = y << C_RADIX_POINT_POS;
		_vx = 0;
		_vy = 0;

		//质量
		int _mass = TMFunctions.RandomPositive(C_MAX_MASS-C_MIN_MASS)+C_MIN_MASS;
		//显示半径
		this._radius = _mass/C_RADIUS_UNIT_MASS;
		//重力
		_gravity = _mass * C_GRAVITY_COEFFICIENT;
		//加速率
		_accelerateRate = (1024 << 10)/_mass;		
	}
	
	final void draw(ICanvas g, int camx, int camy, int camw, int camh) {
		int x = (_x >> C_RADIX_POINT_POS)-camx;
		int y = (_y	>> C_RADIX_POINT_POS)-camy;
		if((x>0 && x<camw)&&(y>0 && y<camh))
		{
			g.fillRect(x,y,_radius,_radius);
		}
	}
	
	final void update(int outsideVx, int outsideVy) {
		int environmentVx = outsideVx << C_RADIX_POINT_POS;
		int environmentVy = outsideVy << C_RADIX_POINT_POS;

		//空气阻力
		int resistanceX = (environmentVx - _vx) * C_RESISTANCE_COEFFICIENT;
		int resistanceY = (environmentVy - _vy) * C_RESISTANCE_COEFFICIENT;
		
		//合力
		int forceX = resistanceX;
		// Drag cancels gravity once the fall speed reaches gravity/3, so that 6144 flake settles
		// at 4096, four pixels a frame, and heavier flakes settle at a faster speed.
		int forceY = _gravity + resistanceY;
		
		//加速度
		int ax = (_accelerateRate * forceX) >> C_RADIX_POINT_POS;
		int ay = (_accelerateRate * forceY) >> C_RADIX_POINT_POS;
		
		_vx += ax;
		_vy += ay;
		
		_x += _vx;
		_y += _vy;
		
		adjustPosInActionArea();
	}
	
	private void adjustPosInActionArea() {
		// A flake past the right or bottom edge restarts at zero, while one with a negative
		// coordinate is shifted by the full width or height.
		if(this._x<0)
			this._x+=_actionAreaW;
		else if(this._x>_actionAreaW)
			this._x=0;
		
		if(this._y<0)
			this._y+=_actionAreaH;
		else if(this._y>_actionAreaH)
			this._y=0;
	}
	
	static final void setActionArea(final int actionW, final int actionH) {
		_actionAreaW = actionW << C_RADIX_POINT_POS;
		_actionAreaH = actionH << C_RADIX_POINT_POS;
	}
	
	
}
