/*
 * Models one top-down snowflake in fixed point with ten fractional bits; it flies from a start
 * point toward a shared observe point while shrinking. SnowTop resets pooled flakes and updates
 * and draws them each frame.
 */
package cn.tellevex.game.effect;

import cn.zaldelor.engine.ICanvas;

/**
 * 雪花镜像
 */
class SnowFlakeTop {
	private static final int C_RADIX_POINT_POS = 10;
	private static final int C_INIT_SIZE = 5 << C_RADIX_POINT_POS;
	private static final int C_DISAPPEAR_RATE = (int) (0.6f * (1 << C_RADIX_POINT_POS));
	private static final int C_SHORTEN_RATE = 910;
	static final int C_DEFAULT_DROP_STEP = 16;
	private static final int C_DEFAULT_DROP_STEP_RECIPROCAL = (1 << C_RADIX_POINT_POS) / C_DEFAULT_DROP_STEP;
	
	private int _x, _y;	//位置
	private int _vx, _vy;	//移速
	private int _size;	//大小
	
	private static int _observePointX;	//观察点
	private static int _observePointY;
	
	SnowFlakeTop() {
		invalid();
	}
	
	private final void invalid() {
		// Parks an unused flake far outside any camera with zero size, so draw skips it until
		// reset.
		_x = Integer.MAX_VALUE >> 7;	//假定这么大了就不须要画了
		_y = _x;
		_vx = 0;
		_vy = 0;
		_size = 0;
	}
	
	final void reset(int x, int y) {
		calculateMove(x, y);
	}
	
	private final void calculateMove(int x, int y) {
		this._x = x << C_RADIX_POINT_POS;
		this._y = y << C_RADIX_POINT_POS;
		int distanceX = _observePointX - _x;
		int distanceY = _observePointY - _y;
		int moveX = (distanceX * C_DISAPPEAR_RATE) >> C_RADIX_POINT_POS;
		int moveY = (distanceY * C_DISAPPEAR_RATE) >> C_RADIX_POINT_POS;
		// The velocity covers 0.6 of the distance in 16 steps: a flake 100 pixels away gets
		// 102400*614>>10 = 61400, then 61400*64>>10 = 3837, about 3.7 pixels per update.
		_vx = (moveX * C_DEFAULT_DROP_STEP_RECIPROCAL) >> C_RADIX_POINT_POS;
		_vy = (moveY * C_DEFAULT_DROP_STEP_RECIPROCAL) >> C_RADIX_POINT_POS;
		_size = C_INIT_SIZE;
	}
	
	final void update() {
		_x += _vx;
		_y += _vy;
		// Scaling by 910/1024 takes the initial 5120 below 1024 after 14 updates, so the flake
		// rounds to zero pixels and stops being drawn.
		_size = (_size * C_SHORTEN_RATE) >> C_RADIX_POINT_POS;
	}
	
	final void draw(ICanvas g, int camw, int camh) {
		final int x = _x >> C_RADIX_POINT_POS;
		final int y = _y >> C_RADIX_POINT_POS;
		final int size = _size >> C_RADIX_POINT_POS;
		
		if ((x > 0 && x < camw) && (y > 0 && y < camh) && size != 0) {
			g.fillRect(x, y, size, size);
		}
	}

	
	static final void setObservePoint(int x, int y) {
		_observePointX = x << C_RADIX_POINT_POS;
		_observePointY = y << C_RADIX_POINT_POS;
	}

}
