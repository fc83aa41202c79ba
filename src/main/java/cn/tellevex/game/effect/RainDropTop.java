/*
 * Models one raindrop falling toward the viewer, in fixed point with 10 fraction bits. Each drop
 * flies from its start point toward a shared observe point while its trail shrinks every update.
 * reset sets the path, update advances one step, and draw renders only when the trail end is
 * strictly inside the camera.
 */
package cn.tellevex.game.effect;

import cn.zaldelor.engine.ICanvas;

/**
 * <li>Description:雨滴定义 - 顶雨
 */
class RainDropTop{
	/** 定点小数点位数 */
	private final static int C_RADIX_POINT_POS = 10;
	
	/** 步数的倒数 (定点数) */
	private final static int C_DEFAULT_DROP_STEP_RECIPROCAL = 128;
	/** 雨滴下落步数 */
	final static int C_DEFAULT_DROP_STEP = 8;
	/** 残影消失速度系数 ( 已前进的路程 * 该系数的结果即为需要消失掉的长度) */
	private final static int C_DISAPPEAR_RATE = 514;
	/** 残影占路程的比例 */
	private final static int C_TRAIL_LEN_RATE = 170;
	/** 残影长度随路程缩短的速率 */
	private final static int C_TRAIL_LEN_SHORTEN_RATE = 819;
	/** 雨滴位置坐标 - 定义为残影头部 */
	private int _x;
	private int _y;
	/** 雨滴残影末梢据雨滴头部的偏移 */
	private int _trailOffSetX;
	private int _trailOffSetY;
	/** 雨滴移动速率 */
	private int _vx;
	private int _vy;
	/** 观察点位置 - 所有雨滴的下落目标点 */
	private static int _observePointX;
	private static int _observePointY;
	
	RainDropTop() {
		invalid();
	}
	
	// 设置为无效,位置信息设为0xFFFFFF
	private void invalid() {
		// An off-screen position with zero speed keeps an unused drop parked where draw's bounds
		// check skips it.
		_x = 0xFFFFFF;
		_y = 0xFFFFFF;
		_vx = 0;
		_vy = 0;
		_trailOffSetX = 0;
		_trailOffSetY = 0;
	}
	
	final void reset(int x, int y) {
		calculateMove(x, y);
	}
	
	private void calculateMove(int x, int y) {
		_x = x << C_RADIX_POINT_POS;
		_y = y << C_RADIX_POINT_POS;
		final int disx = _observePointX - _x;
		final int disy = _observePointY - _y;
		// Each step covers about 1/16 of the distance (514/1024 times 128/1024), so 8 steps move
		// the drop about halfway. For example, a 120 px gap gives 122880*514>>10 = 61680, then
		// *128>>10 = 7710, about 7.5 px per step.
		final int vx = (disx * C_DISAPPEAR_RATE) >> C_RADIX_POINT_POS;
		final int vy = (disy * C_DISAPPEAR_RATE) >> C_RADIX_POINT_POS;
		_vx = (vx * C_DEFAULT_DROP_STEP_RECIPROCAL) >> C_RADIX_POINT_POS;
		_vy = (vy * C_DEFAULT_DROP_STEP_RECIPROCAL) >> C_RADIX_POINT_POS;
		_trailOffSetX = (disx * C_TRAIL_LEN_RATE )>> C_RADIX_POINT_POS;
		_trailOffSetY = (disy * C_TRAIL_LEN_RATE )>> C_RADIX_POINT_POS;
	}
	
	final void update() {
		_x += _vx;
		_y += _vy;
		_trailOffSetX = (_trailOffSetX * C_TRAIL_LEN_SHORTEN_RATE) 
													>> C_RADIX_POINT_POS;
		_trailOffSetY = (_trailOffSetY * C_TRAIL_LEN_SHORTEN_RATE) 
													>> C_RADIX_POINT_POS;
	}
	
	final void draw(ICanvas g, int camw, int camh) {
		int x = _x >> C_RADIX_POINT_POS;
		int y = _y >> C_RADIX_POINT_POS;
		int endX = (_x + _trailOffSetX) >> C_RADIX_POINT_POS;
		int endY = (_y + _trailOffSetY) >> C_RADIX_POINT_POS;
		
		if(endX > 0 && endX < camw 
			&& endY > 0 && endY < camh) {
			g.drawLine(x, y, endX, endY);
		}
	}
	
	static void setObservePoint(int x, int y) {
		_observePointX = x << C_RADIX_POINT_POS;
		_observePointY = y << C_RADIX_POINT_POS;
	}
}
