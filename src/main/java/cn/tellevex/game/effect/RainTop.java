/*
 * Runs top-down rain as a ring buffer of RainDropTop objects holding eight times the density. Each
 * draw first resets the next density-many drops at random points in an area twice the camera size,
 * centered on it. It then updates and draws the whole buffer. Because the buffer holds eight
 * frames' worth of drops, each drop lives eight updates before its slot is reused, matching the
 * drop's own step count. Every drop heads for the camera center.
 */
package cn.tellevex.game.effect;

import cn.tellevex.game.main.TMFunctions;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

/**
 * <li>Description:雨
 */
public class RainTop extends AbstractWindow implements IWindow {
	/**{@value} 默认的雨滴密度,数值越大密度越高*/
	private final static int C_DEFAULT_DROP_FREQUENCE = 2;
	/**{@value} 默认的雨滴颜色*/
	private final static int C_DEFAULT_RAIN_COLOR = 0x00FFFFFF;
	
	/**{@value} 雨滴步数 - 与RainDropTop的C_DEFAULT_DROP_STEP一致 */
	private final static int C_DEFAULT_DROP_STEP = 8;
	
	private int _camW;
	private int _camH;
	/** 雨滴颜色 */
	private int _rainColor;
	/** 雨滴密度 */
	private int _frequence;
	/** 雨滴缓冲区 */
	private RainDropTop[] _rain;
	/** 降雨区域 */
	private int _rainAreaX;
	private int _rainAreaY;
	private int _rainAreaW;
	private int _rainAreaH;
	/** 当前索引 */
	private int _rainIndex;
	
	public RainTop(int camw, int camh) {
		initialize(camw, camh);
		initRainDrop(C_DEFAULT_DROP_FREQUENCE);
	}
	
	public RainTop(int camw, int camh, int frequence) {
		initialize(camw, camh);
		initRainDrop(frequence <= 0 ? C_DEFAULT_DROP_FREQUENCE : frequence);
	}
	
	private void initialize(int camw, int camh) {
		setCameraSize(camw, camh);
		calculateRainArea();
		RainDropTop.setObservePoint(camw >> 1, camh >> 1);
		setColor(C_DEFAULT_RAIN_COLOR);
	}
	
	private void setCameraSize(int camw, int camh) {
		_camW = camw;
		_camH = camh;
	}
	
	private void calculateRainArea() {
		_rainAreaW = _camW + _camW;
		_rainAreaH = _camH + _camH;
		// The area is centered on the camera. For example, 240x320 gives a 480x640 area starting
		// at (-120, -160).
		_rainAreaX = (_camW - _rainAreaW) >> 1;
		_rainAreaY = (_camH - _rainAreaH) >> 1;
	}
	
	public final void setColor(int color) {
		_rainColor = color;
	}
	
	public final void setFrequence(int newFrequence) {
		if (newFrequence > 0 && newFrequence != _frequence) {
			int newRainSize = newFrequence * C_DEFAULT_DROP_STEP;
			RainDropTop[] _newRain = new RainDropTop[newRainSize];
			int oldRainSize = _rain.length;
			int minRainSize = Math.min(newRainSize, oldRainSize);
			System.arraycopy(_rain, 0, _newRain, 0, minRainSize);
			// When shrinking, this value is negative and the loop is skipped. When growing, the
			// old drops keep their state and the new slots get parked drops.
			int remainRain = newRainSize - oldRainSize;
			for (int i = 0;  i< remainRain; i++) {
				_newRain[oldRainSize + i] = new RainDropTop();
			}
			
			_frequence = newFrequence;
			_rain = null;
			_rain = _newRain;
			// The index restarts at 0 because the old position may lie past the new end.
			_rainIndex = 0;
			
		}
	}
	
	private void initRainDrop(int frequence) {
		_frequence = frequence;
		final int rainMax = _frequence * C_DEFAULT_DROP_STEP;
		final RainDropTop[] rain = new RainDropTop[rainMax];
		int i = 0;
		do {
			rain[i] = new RainDropTop();
		}while((++i) < rainMax);
		_rainIndex = 0;
		_rain = rain;
	}
	
	@Override
	public final void draw(ICanvas g) {
		produceRainDrop();
		setEnvironment(g);
		final RainDropTop[] rain = _rain;
		int i = 0;
		final int rainSize = rain.length;
		final int camw = _camW;
		final int camh = _camH;
		
		do{			
			final RainDropTop rainDrop = rain[i];
			rainDrop.update();
			rainDrop.draw(g, camw, camh);
		}while((++i) < rainSize);
	}
	
	private void setEnvironment(ICanvas g) {
		g.setColor(_rainColor);
	}
	
	private void produceRainDrop() {
		int num = _frequence;
		final int rainAreaX = _rainAreaX;
		final int rainAreaY = _rainAreaY;
		final int rainAreaW = _rainAreaW;
		final int rainAreaH = _rainAreaH;
		final RainDropTop[] rain = _rain;
		int i = 0;
		do {			
			int x = rainAreaX + TMFunctions.RandomPositive(rainAreaW);
			int y = rainAreaY + TMFunctions.RandomPositive(rainAreaH);
			rain[_rainIndex++].reset(x, y);
		}while((++i) < num);
		// The buffer length is a multiple of the density, so the index lands exactly on the length
		// and wraps here instead of running past it.
		if(_rainIndex == rain.length) {
			_rainIndex = 0;
		}
	}
}
