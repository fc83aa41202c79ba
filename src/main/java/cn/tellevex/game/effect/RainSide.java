/*
 * Runs side rain as a fixed pool of RainDropSide objects, sized at ten times the starting density.
 * Each draw updates and draws the live drops, then revives up to density-many retired drops,
 * taking the first free slots from the start of the pool. Changing the wind retires every drop so
 * that the new slant starts clean. setFrequence changes only how many drops spawn per frame, never
 * the pool size.
 */
package cn.tellevex.game.effect;

import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

/**
 * <li>Description:雨 - 侧雨
 */
public class RainSide extends AbstractWindow implements IWindow {
	/** 默认的雨滴密度,数值越大密度越高 */
	private final static int C_DEFAULT_DROP_FREQUENCE = 1;
	/** 默认的雨滴颜色 */
	private final static int C_DEFAULT_RAIN_COLOR = 0x00FFFFFF;
	/** 雨滴缓冲区大小为雨滴密度的C_RAIN_DROP_NUM_RATE倍 */
	private final static int C_RAIN_DROP_NUM_RATE = 10;
	private final static int C_DEFAULT_WIND_DIRECTION = 0;
	/** 不被风吹 */
	public final static int C_BLOW_NONE = 0; 
	/** 被吹向左方 */
	public final static int C_BLOW_TO_LEFT = 1;
	/** 被吹向右方 */
	public final static int C_BLOW_TO_RIGHT = 2;
	
	private int _camW;
	private int _camH;
	/** 雨滴缓冲区 */
	private RainDropSide[] _rain;
	/** 雨滴密度 */
	private int _frequence;
	/** 雨滴颜色 */
	private int _color;
	/** 风向 */
	private int _windDirection;
	
	
	public final void setWindDirection(int direction) {
		// Only a real change clears the drops; setting the same direction again leaves the rain
		// falling.
		if(_windDirection != direction) {
			_windDirection = direction;
			clearRainDrop();
		}
	}
	
	public final void setColor(int color) {
		_color = color;
	}
	
	private void setCameraSize(int camw, int camh) {
		_camW = camw;
		_camH = camh;
	}
	
	public final void setFrequence(int newFrequence) {
		_frequence = newFrequence;
	}
	
	public RainSide(int camw, int camh) {
		initialize(camw, camh);
		initRainDrop(C_DEFAULT_DROP_FREQUENCE);
	}
	
	public RainSide(int camw, int camh, int frequence) {
		initialize(camw, camh);
		initRainDrop(frequence <= 0 ? C_DEFAULT_DROP_FREQUENCE : frequence);
	}
	
	private void initialize(int camw, int camh) {
		setCameraSize(camw, camh);
		// The drop camera size is static, so a later RainSide of another size changes it for this
		// one too.
		RainDropSide.setCamera(camw, camh);
		setColor(C_DEFAULT_RAIN_COLOR);
		_windDirection = C_DEFAULT_WIND_DIRECTION;
	}
	
	private void initRainDrop(int frequence) {
		_frequence = frequence;
		final int rainMax = _frequence * C_RAIN_DROP_NUM_RATE;
		final RainDropSide[] rain = new RainDropSide[rainMax];
		int i = 0;
		do {
			rain[i] = new RainDropSide();
		}while((++i) < rainMax);
		_rain = rain;
	}
	
	@Override
	public final void draw(ICanvas g) {
		setEnvironment(g);
		
		
		final RainDropSide[] rain = _rain;
		final int rainMax = rain.length;
		
		int i = 0;
		do {
			final RainDropSide rainDrop = rain[i];
			
			// update runs before draw, so a drop that leaves the bottom this frame is not drawn.
			// Retired drops are skipped until produceRainDrop reuses them.
			if(rainDrop.isValid() && rainDrop.update()) {
				rainDrop.draw(g);
			}
							
		}while((++i) < rainMax);
		
		produceRainDrop();
	}
	
	private void setEnvironment(ICanvas g) {
		g.setColor(_color);
	}
	
	private void produceRainDrop() {
		int i = _frequence;
		
		// Spawning stops early when the pool is full, and a density of zero or less spawns
		// nothing.
		while(i-- > 0) {
			final RainDropSide rain = getInvalidRainDrop();
			
			if(rain == null) {
				break;
			}
			
			rain.reset(_windDirection);
		}
	}
	
	private RainDropSide getInvalidRainDrop() {
		RainDropSide rain;
		final RainDropSide[] rainBuf = _rain;
		final int num = rainBuf.length;
		int i = 0;
		do {
			rain = rainBuf[i];
			
			if(!rain.isValid()) {
				return rain;
			}
		}while((++i) < num);
		
		return null;		
	}
	
	private void clearRainDrop() {
		final RainDropSide[] rainBuf = _rain;
		final int num = rainBuf.length;
		int i = 0;
		do {
			rainBuf[i].setInvalid();
		}while((++i) < num);
	}
}
