/*
 * Renders top-down snow as a window with a ring pool of SnowFlakeTop flakes, sized drop frequency
 * times 16. Each draw first resets the next batch of frequency flakes at random points in an area
 * a quarter larger than the screen and centred on it, then updates and paints the whole pool. Each
 * flake is therefore reused after 16 draws, matching the 16 steps over which it travels toward the
 * screen centre.
 */
package cn.tellevex.game.effect;

import cn.tellevex.game.main.TMFunctions;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

/**
 * 展示组件：雪花天气(自顶向下)
 * @remark 仅限展示，不带任何数据运作。
 */
public class SnowTop extends AbstractWindow implements IWindow {

	private static final int C_DEFAULT_DROP_FREQUENCE = 1;	//默认每帧下落数量
	private static final int C_DEFAULT_DROP_STEP = 16;
	
	private static final int C_DEFAULT_SNOW_COLOR = 0xffffff;//默认雪花颜色
	
	private int _camW;//构造时传入的屏幕宽度，一旦赋值不能改变
	private int _camH;//构造时传入的屏幕高度，一旦赋值不能改变

	private int _snowAreaW;//雪花活动区域宽度
	private int _snowAreaH;//雪花活动区域高度
	private int _snowAreaX;//相对于屏幕的X偏移
	private int _snowAreaY;//相对于屏幕的Y偏移
	
	private int _snowColor;		//雪花颜色
	private int _dropFrequence;//每帧下落数量
	private int _snowIndex;//下一个要重置的雪花索引
	private SnowFlakeTop _snow[];//雪花池

	public SnowTop(int camw, int camh) {
		initialize(camw, camh);
		initSnowDrop(C_DEFAULT_DROP_FREQUENCE);
	}
	
	public SnowTop(int camw, int camh, int frequence) {
		initialize(camw, camh);
		initSnowDrop(frequence <= 0 ? C_DEFAULT_DROP_FREQUENCE : frequence);
	}

	private void initialize(int camw, int camh) {
		setCameraSize(camw, camh);
		calculateSnowArea();
		// The observe point is static in SnowFlakeTop, so every SnowTop shares the centre of the
		// last screen size passed in.
		SnowFlakeTop.setObservePoint(camw>>1, camh>>1);
		setColor(C_DEFAULT_SNOW_COLOR);
	}

	private void setCameraSize(int camw, int camh){
		this._camW = camw;
		this._camH = camh;
	}
	
	private void calculateSnowArea() {
		_snowAreaW = _camW + (_camW>>2);
		_snowAreaH = _camH + (_camH>>2);
		// The area overhangs the screen on every side, so the offsets are negative: a 240 wide
		// screen gives a 300 wide area starting at -30.
		_snowAreaX = (_camW - _snowAreaW)>>1;
		_snowAreaY = (_camH - _snowAreaH)>>1;
	}
	
	public final void setColor(int color) {
		this._snowColor = color;
	}
	
	public final void setFrequence(int newFrequence) {
		// A new frequency resizes the pool to the matching multiple of 16, keeps existing flakes
		// up to that size and restarts the ring at index 0.
		if (newFrequence <= 0 || newFrequence == _dropFrequence) {
			return;
		}
		
		final int newSnowSize = newFrequence * C_DEFAULT_DROP_STEP;
		SnowFlakeTop[] newSnow = new SnowFlakeTop[newSnowSize];
		final int oldSnowSize = _snow.length;
		final int minSnowSize = Math.min(newSnowSize, oldSnowSize);
		System.arraycopy(_snow, 0, newSnow, 0, minSnowSize);
		final int remainSnow = newSnowSize - oldSnowSize;
		for (int index = 0; index < remainSnow; index++) {
			newSnow[oldSnowSize+index] = new SnowFlakeTop();
		}
		
		_dropFrequence = newFrequence;
		_snow = null;
		_snow = newSnow;
		_snowIndex = 0;
	}
	
	private void initSnowDrop(int frequence) {
		this._dropFrequence = frequence;
		final int snowSize = _dropFrequence * C_DEFAULT_DROP_STEP;
		SnowFlakeTop snow[] = new SnowFlakeTop[snowSize];
		
		for (int index = 0; index < snowSize; index++) {
			snow[index] = new SnowFlakeTop();
		}
		
		_snowIndex = 0;
		_snow = snow;
	}
	
	public final void draw(ICanvas g) {
		produceSnowDrop();
		setEnvironment(g);
		
		final SnowFlakeTop[] snow = _snow;
		final int snowSize = snow.length;
		final int camw = _camW;
		final int camh = _camH;
		
		for (int index = 0; index < snowSize; index++) {
			final SnowFlakeTop snowFlake = snow[index];
			
			snowFlake.update();
			snowFlake.draw(g, camw, camh);
		}
	}
	
	private void setEnvironment(ICanvas g) {
		g.setColor(_snowColor);
	}
	
	private void produceSnowDrop() {
		final int areaX = _snowAreaX;
		final int areaY = _snowAreaY;
		final int areaW = _snowAreaW;
		final int areaH = _snowAreaH;
		final SnowFlakeTop[] snow = _snow;

		for (int index = 0; index < _dropFrequence; index++) {
			//随机生成坐标
			final int x = areaX + TMFunctions.RandomPositive(areaW);
			final int y = areaY + TMFunctions.RandomPositive(areaH);
			
			snow[_snowIndex++].reset(x, y);
		}

		// The pool length is always an exact multiple of the frequency, so the index lands exactly
		// on the length and never runs past it; with frequency 2 it wraps after 16 draws of 2
		// flakes into 32 slots.
		if (_snowIndex == snow.length) {
			_snowIndex = 0;
		}
	}
}
