/*
 * Holds one straight raindrop for the side-rain pool. reset places it above the screen with a
 * random length and a wind-dependent slant. update moves it at a fixed speed and retires it once
 * it passes the bottom. draw skips segments lying wholly outside the view. The camera size is
 * static, so every drop shares whichever value was set last.
 */
package cn.tellevex.game.effect;

import cn.tellevex.game.main.TMFunctions;
import cn.zaldelor.engine.ICanvas;

/**
 * <li>Description:雨滴定义 - 侧雨
 */
class RainDropSide{
	private final static int C_DROP_SPEED = 36;
							
	private final static int C_MIN_DROP_LEN = 10;
	private final static int C_RANDOM_DROP_LEN = 20;
	
	/** 位置坐标 */
	private int _x;
	private int _y;
	/** 移动速度 */
	private int _vx;
	private int _vy;
	/** 偏移坐标 ( 雨滴尾巴末梢位置据雨滴头部的偏移 )*/
	private int _offsetX;
	private int _offsetY;
	/** 雨滴是否有效 */
	private boolean _isValid;
	private static int _camW;
	private static int _camH;
	
	static void setCamera(int camw, int camh) {
		_camW = camw;
		_camH = camh;
	}
	
	final boolean isValid() {
		return _isValid;
	}
	
	final void setInvalid() {
		_isValid = false;
	}
	
	final void reset(int windDir) {
		_isValid = true;
		int len = TMFunctions.RandomPositive(C_RANDOM_DROP_LEN);
		len += C_MIN_DROP_LEN;
		int x = TMFunctions.RandomPositive(_camW);
		int y = TMFunctions.RandomPositive(_camH);
		// The starting y lies in the band one screen height above the top. With wind, the x range
		// is shifted a full width upwind so the drops slant into view.
		y -= _camH;
		_offsetY = len;
		_vy = C_DROP_SPEED;
		switch (windDir) {
		case RainSide.C_BLOW_NONE :
			_offsetX = 0;
			_vx = 0;
			break;
		case RainSide.C_BLOW_TO_LEFT :
			x += _camW;
			_offsetX = -len;
			_vx = -C_DROP_SPEED;
			break;
		case RainSide.C_BLOW_TO_RIGHT :
			x -= _camW;
			_offsetX = len;
			_vx = C_DROP_SPEED;
			break;
		default:
			break;
		}
		_x = x;
		_y = y;
	}
	
	final boolean update() {
		_x += _vx;
		_y += _vy;
		
		if(_y >= _camH) {
			setInvalid();
			return false;
		}
		return true;
	}
	
	final void draw(ICanvas g) {
		int x = _x;
		int y = _y;
		int endX = x + _offsetX;
		int endY = y + _offsetY;
		
		//endY不大于0时候直接返回
		if (endY <= 0) {
			return;
		}
		int leftX = 0;
		int rightX = 0;
		
		if (x > endX) {
			leftX = endX;
			rightX = x;
		} else {
			leftX = x;
			rightX = endX;
		}
		
		if (rightX <= 0 || leftX >= _camW) {
			return;
		}
		
		g.drawLine(x, y, endX, endY);
	}
	
	RainDropSide() {
		setInvalid();
	}
}
