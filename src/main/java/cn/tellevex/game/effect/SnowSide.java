/*
 * Renders side-view snow as a window. The constructor sizes a world a quarter larger than the
 * camera, with the camera centred in it, and seeds a pool of SnowFlakeSide flakes evenly across a
 * four by four grid of that world. Each draw sets the colour, then updates every flake with the
 * current wind and paints it at the camera offset. Wind given through setWind acts on the next
 * draw only, because draw clears it afterwards.
 */
package cn.tellevex.game.effect;

import cn.tellevex.game.main.TMFunctions;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

public class SnowSide extends AbstractWindow implements IWindow {

	private static final int C_DEFAULT_MAX_SNOW_NUM = 96;	//默认雪花总数
	private static final int C_DEFAULT_SNOW_COLOR = 0xffffff;//默认雪花颜色
	
	private int _cameraW;//屏幕宽度
	private int _cameraH;//屏幕高度
	private int _cameraX;//观察点绝对世界坐标X
	private int _cameraY;//观察点绝对世界坐标Y
	
	private int _snowAreaW;//雪花活动世界宽度
	private int _snowAreaH;//雪花活动世界高度

	
	private int _windVx;
	private int _windVy;
	
	private int _snowColor;
	private SnowFlakeSide _snow[];

	/**起始布播区域的行数*/
	private static final int C_INIT_AREA_ROW_NUM = 4;
	/**起始布播区域的列数*/
	private static final int C_INIT_AREA_COL_NUM = 4;
	
	public SnowSide(int cameraW, int cameraH) {
		initialize(cameraW, cameraH);
		initSnowFlake(C_DEFAULT_MAX_SNOW_NUM);
	}
	
	public SnowSide(int cameraW, int cameraH, int maxSnowNum) {
		initialize(cameraW, cameraH);
		initSnowFlake(maxSnowNum <= 0 ? C_DEFAULT_MAX_SNOW_NUM : maxSnowNum);
	}
	
	/**
	 * Values of zero or less are ignored. Shrinking keeps the first flakes, while growing keeps
	 * them all and adds new ones at random spots in the world; unlike the constructor, this does
	 * not round the count to the grid.
	 */
	public final void setSum(int newSNowNum) {
		if (newSNowNum > 0) {
			final int oldSnowNum = _snow.length;
			if (newSNowNum == oldSnowNum) {
				return;
			}
			
			SnowFlakeSide newSnow[] = new SnowFlakeSide[newSNowNum];
			final int minSnowNum = Math.min(newSNowNum, oldSnowNum);
			System.arraycopy(_snow, 0, newSnow, 0, minSnowNum);
			final int remainSNowNum = newSNowNum - oldSnowNum;
			for (int index = 0; index < remainSNowNum; index++) {
				//随机生成坐标
				int snowX = TMFunctions.RandomPositive(_snowAreaW);
				int snowY = TMFunctions.RandomPositive(_snowAreaH);
				
				newSnow[oldSnowNum + index] = new SnowFlakeSide(snowX, snowY);
			}
			
			_snow = null;
			_snow = newSnow;
		}
	}
	
	private void initialize(int cameraW, int cameraH) {
		initWeatherArea(cameraW, cameraH);
		setColor(C_DEFAULT_SNOW_COLOR);
	}
	
	private void initWeatherArea(int cameraW, int cameraH) {
		_cameraW = cameraW;
		_cameraH = cameraH;
		// For a 240 wide camera the world is 300 wide and the camera offset is (300-240)/2 = 30.
		_snowAreaW = cameraW + (cameraW >> 2);
		_snowAreaH = cameraH + (cameraH >> 2);
		_cameraX = (_snowAreaW-cameraW) >> 1;
		_cameraY = (_snowAreaH-cameraH) >> 1;
	}
	
	private void initSnowFlake(int maxSnowNum) {
		//雪花池总数为计区域整除
		final int areaNum = C_INIT_AREA_ROW_NUM * C_INIT_AREA_COL_NUM;
		final int remainSnowNum = maxSnowNum%areaNum;
		// Rounds up to a multiple of the 16 grid cells so every cell gets the same count: 96 stays
		// 96 with 6 per cell, while 100 becomes 112 with 7 per cell.
		final int totalSnowNum = remainSnowNum != 0 ? (maxSnowNum+(areaNum-remainSnowNum)) : maxSnowNum;
		//新建雪花池
		SnowFlakeSide snow[] = new SnowFlakeSide[totalSnowNum];
		
		int counter = 0;
		//雪花池分配到每个区域的雪花个数
		final int snowNumInArea = totalSnowNum/areaNum;
		//每个区域的尺寸
		final int areaWidth = _snowAreaW/C_INIT_AREA_ROW_NUM;
		final int areaHeight = _snowAreaH/C_INIT_AREA_COL_NUM;
		
		for (int currentRow = 0; currentRow < C_INIT_AREA_ROW_NUM; currentRow++) {
			final int currentAreaY = areaHeight*currentRow;
			int currentAreaX = 0;
			for (int currentCol = 0; currentCol < C_INIT_AREA_COL_NUM; currentCol++) {
				//每个区域初始布播的雪花计数
				int currentAreaCounter = 0;
				
				while (currentAreaCounter < snowNumInArea) {
					//随机生成坐标
					final int snowX = currentAreaX + TMFunctions.RandomPositive(areaWidth);
					final int snowY = currentAreaY + TMFunctions.RandomPositive(areaHeight);
					
					snow[counter++] = new SnowFlakeSide(snowX, snowY);
					currentAreaCounter++;
				}
				
				currentAreaX += areaWidth;
			}
			
		}

		_snow = snow;
		
		// The area is stored statically in SnowFlakeSide, so it is shared by the flakes of every
		// SnowSide and the last one constructed sets it.
		SnowFlakeSide.setActionArea(_snowAreaW, _snowAreaH);
	}
	
	public final void draw(ICanvas g) {
		setEnvironment(g);
		
		final SnowFlakeSide snow[] = _snow;
		final int windVx = _windVx;
		final int windVy = _windVy;
		final int cameraX = _cameraX;
		final int cameraY = _cameraY;
		final int cameraW = _cameraW;
		final int cameraH = _cameraH;
		final int len = snow.length;
		for (int index = 0; index < len; index++) {
			final SnowFlakeSide snowFlake = snow[index];
			
			snowFlake.update(windVx, windVy);
			// A flake is drawn only when its world position lies strictly inside the camera window
			// that starts at the centred offset.
			snowFlake.draw(g, cameraX, cameraY, cameraW, cameraH);
		}
		
		clearWind();
		
	}
	
	private void setEnvironment(ICanvas g) {
		g.setColor(_snowColor);
	}
	

	public final void setColor(int color) {
		_snowColor = color;
	}
	
	public final void setWind(int vx, int vy) {
		_windVx = vx;
		_windVy = vy;
	}

	//风力只作用一帧
	private void clearWind() {
		_windVx = 0;
		_windVy = 0;
	}
	
	
}
