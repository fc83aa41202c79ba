/*
 * Draws one frame of a full-screen transition per draw call and closes the window itself when the
 * chosen effect ends. The constructor sets the starting w and h for the type. Each draw call steps
 * them by a fixed amount, fills the covering shapes from the new values, and calls close() once
 * the end test passes. SHADE_FBLD and SHADE_FDLB instead cycle a 0..100 level between holds and
 * never close themselves; they need initShade before the first draw.
 */
package cn.tellevex.game.effect;

import cn.tellevex.game.engine.DeviceInfo;
import cn.tellevex.game.main.TMFunctions;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

public class WinEffect extends AbstractWindow implements IWindow {

	/**
	 * One of the WIN_EFFECT_ constants; any other value draws nothing and never closes.
	 */
	private byte type;
	public static final byte WIN_EFFECT_JALOUSIE_H	=0;
	public static final byte WIN_EFFECT_JALOUSE_V = 1;
	public static final byte WIN_EFFECT_SPOKE2 = 2;//双扇展开
	public static final byte WIN_EFFECT_SPOKE4 = 3;//四扇展开
	public static final byte WIN_EFFECT_PLUS = 4;//交叉突破
	public static final byte WIN_EFFECT_BOX_EXP = 5;//矩形扩散
	public static final byte WIN_EFFECT_BOX_SHRINK = 6;//矩形集中
	public static final byte WIN_EFFECT_EXPAND_H = 7;//横向展开
	public static final byte WIN_EFFECT_SHRINK_H = 8;//横向集中
	public static final byte WIN_EFFECT_EXPAND_V = 9;//竖向展开
	public static final byte WIN_EFFECT_SHRINK_V = 10;//竖向集中
	public static final byte WIN_EFFECT_DRAWOUT_UP = 11;//向上闭合
	public static final byte WIN_EFFECT_DRAWOUT_DOWN = 12;//向下闭合
	public static final byte WIN_EFFECT_DRAWOUT_LEFT = 13;//向左闭合
	public static final byte WIN_EFFECT_DRAWOUT_RIGHT = 14;//向右闭合
	public static final byte WIN_EFFECT_DRAWOUT_LEFTDOWN = 15;//向左下闭合
	public static final byte WIN_EFFECT_DRAWOUT_LEFTUP = 16;//向左上闭合
	public static final byte WIN_EFFECT_DRAWOUT_RIGHTDOWN = 17;//向右下闭合
	public static final byte WIN_EFFECT_DRAWOUT_RIGHTUP = 18;//向右上闭合
	public static final byte WIN_EFFECT_SHADE_SHOW = 19;//渐显
	public static final byte WIN_EFFECT_SHADE_CLOSE = 20;//渐隐
	public static final byte WIN_EFFECT_SHADE_FBLD = 21;//从中间 渐暗 渐亮
	public static final byte WIN_EFFECT_SHADE_FDLB = 22;//从中间 渐亮 渐暗
	/**
	 * Phase of the SHADE_FBLD/FDLB cycle: 1 while the level moves, 0 while holding at level 0, 2
	 * while holding at level 100.
	 */
	private byte stage;
	private int brightTime;
	private int darkTime;
	private int startY;
	private int endY;
	/**
	 * Frames left in a hold, loaded from brightTime or darkTime.
	 */
	private int tick;
	/**
	 * Level change per frame in phase 1; its sign flips at the end of each hold.
	 */
	private int shadeStep;
	/**
	 * Per-type frame state: w is a width for most effects and the 0..100 level for the SHADE
	 * types; h is a height, or the arc sweep for SPOKE2/SPOKE4.
	 */
	private int w;
	private int h;
	
	public WinEffect(byte type){
		this.type = type;
		// Types with no case here (BOX_EXP, EXPAND_H, EXPAND_V, DRAWOUT_DOWN, DRAWOUT_RIGHT,
		// SHADE_CLOSE) grow from the default 0.
		switch(type){
		case WIN_EFFECT_JALOUSIE_H:
			// Ten bands of 36 fill HEIGHT 360.
			h = 36;
			break;
		case WIN_EFFECT_JALOUSE_V:
			// Ten blinds of 60 fill WIDTH 600.
			w = 60;
			break;
		case WIN_EFFECT_SPOKE2:
			// Side of the centred square both arcs are drawn in, computed from WIDTH²+HEIGHT²
			// through TMFunctions.sqrt; 180 is each arc's starting sweep.
			w = TMFunctions.sqrt(DeviceInfo.WIDTH*DeviceInfo.WIDTH+DeviceInfo.HEIGHT*DeviceInfo.HEIGHT);
			h = 180;
			break;
		case WIN_EFFECT_SPOKE4:
			w = TMFunctions.sqrt(DeviceInfo.WIDTH*DeviceInfo.WIDTH+DeviceInfo.HEIGHT*DeviceInfo.HEIGHT);
			h = 90;
			break;
		case WIN_EFFECT_PLUS:
			// Half the screen each way, so the four corner rectangles start by covering it all.
			w = 300;
			h = 180;
			break;
		case WIN_EFFECT_BOX_SHRINK:
			w = DeviceInfo.WIDTH;
			h = DeviceInfo.HEIGHT;
			break;
		case WIN_EFFECT_SHADE_FBLD:
			// Starts moving from level 0; FDLB below starts at 100 and moves the other way.
			stage = 1;
			w = 0;
			break;
		case WIN_EFFECT_SHADE_FDLB:
			stage = 1;
			w = 100;
			break;
		case WIN_EFFECT_SHADE_SHOW:
			w = 100;
			break;
		case WIN_EFFECT_SHRINK_H:
		case WIN_EFFECT_SHRINK_V:
		case WIN_EFFECT_DRAWOUT_LEFT:
		case WIN_EFFECT_DRAWOUT_UP:
		case WIN_EFFECT_DRAWOUT_LEFTDOWN:
		case WIN_EFFECT_DRAWOUT_LEFTUP:
		case WIN_EFFECT_DRAWOUT_RIGHTDOWN:
		case WIN_EFFECT_DRAWOUT_RIGHTUP:
			h = DeviceInfo.HEIGHT;
			w = DeviceInfo.WIDTH;
			break;
		}
	}
	
	/**
	 * Rows above startY and below endY are later filled solid, and the band between is drawn at
	 * the current level. shadeTime must be non-zero; with integer division, 30 gives a step of 3,
	 * so a sweep from 0 reaches 102 on the 34th frame and is clamped to 100.
	 */
	public void initShade(int startY,int endY,int brightTime,int darkTime,int shadeTime){
		this.startY = startY;
		this.endY = endY;
		this.brightTime = brightTime;
		this.darkTime = darkTime;
		this.shadeStep = 100/shadeTime;
	}
	
	@Override
	public void draw(ICanvas g) {
		g.setColor(0);
		// Set when this frame is the last; close() runs only after the frame is drawn.
		boolean closed = false;
		int i;
		switch(type){
		case WIN_EFFECT_JALOUSIE_H:
			// h goes 33, 30 ... 0 over 12 frames; each band keeps its bottom edge at (i+1)*36 and
			// shrinks toward it.
			h-=3;
			if(h<=0) closed = true;
			else closed = false;
			for(i=0;i<10;i++){
				g.fillRect(0, (i+1)*36-h, DeviceInfo.WIDTH, h);
			}
			break;
		case WIN_EFFECT_JALOUSE_V:
			// w falls by 6 from 60 over 10 frames, with each blind pinned at its right edge
			// (i+1)*60.
			w-=6;
			if(w<=0) closed = true;
			else closed = false;
			for(i=0;i<10;i++){
				g.fillRect((i+1)*60-w, 0, w, DeviceInfo.HEIGHT);
			}
			break;
		case WIN_EFFECT_SHADE_SHOW:
			// The level is drawn before it is stepped, so the draws use 100, 94 ... 4, and the
			// effect closes after the 17th frame, when the level reaches -2.
			g.fillTransparentRect(0, 0, DeviceInfo.WIDTH, DeviceInfo.HEIGHT, 0, w);
			w -= 6;
			if(w <= 0)closed = true;
			else closed = false;
			break;
		case WIN_EFFECT_SHADE_CLOSE:
			// Mirror of SHADE_SHOW: draws use 0, 6 ... 96, and the effect closes at 102.
			g.fillTransparentRect(0, 0, DeviceInfo.WIDTH, DeviceInfo.HEIGHT, 0, w);
			w += 6;
			if(w >= 100) closed = true;
			else closed = false;
			break;
		case WIN_EFFECT_SPOKE2:
			// Sweep falls by 20 from 180 over 9 frames; the two arcs start at 90 and 270.
			h-=20;
			if(h<=0) closed = true;
			else closed = false;
			g.fillArc((DeviceInfo.WIDTH-w)/2, (DeviceInfo.HEIGHT-w)/2, w, w, 90, h);
			g.fillArc((DeviceInfo.WIDTH-w)/2, (DeviceInfo.HEIGHT-w)/2, w, w, 270, h);
			break;
		case WIN_EFFECT_SPOKE4:
			// Four arcs at 0, 90, 180 and 270; the sweep falls by 10 from 90 over 9 frames.
			h-=10;
			if(h<=0) closed = true;
			else closed = false;
			g.fillArc((DeviceInfo.WIDTH-w)/2, (DeviceInfo.HEIGHT-w)/2, w, w, 0, h);
			g.fillArc((DeviceInfo.WIDTH-w)/2, (DeviceInfo.HEIGHT-w)/2, w, w, 90, h);
			g.fillArc((DeviceInfo.WIDTH-w)/2, (DeviceInfo.HEIGHT-w)/2, w, w, 180, h);
			g.fillArc((DeviceInfo.WIDTH-w)/2, (DeviceInfo.HEIGHT-w)/2, w, w, 270, h);
			break;
		case WIN_EFFECT_PLUS:
			// 300/20 and 180/12 both give 15 frames, so w and h reach 0 together and only w is
			// tested.
			w-=20;h-=12;
			if(w<=0) closed = true;
			else closed = false;
			g.fillRect(0, 0, w, h);// 左上
			g.fillRect(DeviceInfo.WIDTH - w, 0, w, h);// 右上
			g.fillRect(0, DeviceInfo.HEIGHT - h, w, h);// 左下
			g.fillRect(DeviceInfo.WIDTH - w, DeviceInfo.HEIGHT - h, w, h);// 右下
			break;
		case WIN_EFFECT_BOX_EXP:
			// A centred w by h hole grows by 60 by 36 from nothing; the four bars fill the strips
			// above, below, left and right of it, and w reaches 600 after 10 frames.
			w+=60;h+=36;
			if(w>=DeviceInfo.WIDTH) closed = true;
			else closed = false;
			g.fillRect(0,0,DeviceInfo.WIDTH,(DeviceInfo.HEIGHT-h)/2);
			g.fillRect(0,(h+DeviceInfo.HEIGHT)/2,DeviceInfo.WIDTH,(DeviceInfo.HEIGHT-h)/2);
			g.fillRect(0,(DeviceInfo.HEIGHT-h)/2,(DeviceInfo.WIDTH-w)/2,h);
			g.fillRect((w+DeviceInfo.WIDTH)/2,(DeviceInfo.HEIGHT-h)/2,(DeviceInfo.WIDTH-w)/2,h);
			break;
		case WIN_EFFECT_BOX_SHRINK:
			w-=60;h-=36;
			if(w<=0) closed = true;
			else closed = false;
			g.fillRect((DeviceInfo.WIDTH-w)/2,(DeviceInfo.HEIGHT-h)/2,w,h);
			break;
		case WIN_EFFECT_EXPAND_H:
			// Top and bottom bars, each (HEIGHT-h)/2 tall, leave a centred gap that widens by 36
			// per frame.
			h+=36;
			if(h>=DeviceInfo.HEIGHT) closed = true;
			else closed = false;
			g.fillRect(0, 0, DeviceInfo.WIDTH, (DeviceInfo.HEIGHT-h)/2);
			g.fillRect(0, (h+DeviceInfo.HEIGHT)/2, DeviceInfo.WIDTH, (DeviceInfo.HEIGHT-h)/2);
			break;
		case WIN_EFFECT_SHRINK_H:
			h-=36;
			if(h<=0) closed = true;
			else closed = false;
			g.fillRect(0, (DeviceInfo.HEIGHT-h)/2, DeviceInfo.WIDTH, h);
			break;
		case WIN_EFFECT_EXPAND_V:
			// Left and right bars leave a centred gap that widens by 60 per frame.
			w+=60;
			if(w>=DeviceInfo.WIDTH) closed = true;
			else closed = false;
			g.fillRect(0, 0, (DeviceInfo.WIDTH-w)/2, DeviceInfo.HEIGHT);
			g.fillRect((w+DeviceInfo.WIDTH)/2, 0, (DeviceInfo.WIDTH-w)/2, DeviceInfo.HEIGHT);
			break;
		case WIN_EFFECT_SHRINK_V:
			w-=60;
			if(w<=0) closed = true;
			else closed = false;
			g.fillRect((DeviceInfo.WIDTH-w)/2, 0, w, DeviceInfo.HEIGHT);
			break;
		case WIN_EFFECT_DRAWOUT_UP:
			// Top-anchored bar shrinking by 24 from 360 over 15 frames.
			h-=24;
			if(h<=0) closed = true;
			else closed = false;
			g.fillRect(0, 0, DeviceInfo.WIDTH, h);
			break;
		case WIN_EFFECT_DRAWOUT_DOWN:
			h+=24;
			if(h>=DeviceInfo.HEIGHT) closed = true;
			else closed = false;
			g.fillRect(0, h, DeviceInfo.WIDTH, DeviceInfo.HEIGHT-h);
			break;
		case WIN_EFFECT_DRAWOUT_LEFT:
			// Left-anchored bar shrinking by 40 from 600 over 15 frames.
			w-=40;
			if(w<=0) closed = true;
			else closed = false;
			g.fillRect(0, 0, w, DeviceInfo.HEIGHT);
			break;
		case WIN_EFFECT_DRAWOUT_RIGHT:
			w+=40;
			if(w>=DeviceInfo.WIDTH) closed = true;
			else closed = false;
			g.fillRect(w,0, DeviceInfo.WIDTH-w, DeviceInfo.HEIGHT);
			break;
		case WIN_EFFECT_DRAWOUT_LEFTDOWN:
			// Corner variants: 600/40 and 360/24 both give 15 frames, so w and h empty together
			// while each rectangle stays pinned to its corner.
			w-=40;
			h-=24;
			if(w<=0) closed = true;
			else closed = false;
			g.fillRect(0, DeviceInfo.HEIGHT-h, w, h);
			break;
		case WIN_EFFECT_DRAWOUT_LEFTUP:
			w-=40;
			h-=24;
			if(w<=0) closed = true;
			else closed = false;
			g.fillRect(0, 0, w, h);
			break;
		case WIN_EFFECT_DRAWOUT_RIGHTDOWN:
			w-=40;
			h-=24;
			if(w<=0) closed = true;
			else closed = false;
			g.fillRect(DeviceInfo.WIDTH-w, DeviceInfo.HEIGHT-h, w, h);
			break;
		case WIN_EFFECT_DRAWOUT_RIGHTUP:
			w-=40;
			h-=24;
			if(w<=0) closed = true;
			else closed = false;
			g.fillRect(DeviceInfo.WIDTH-w,0, w, h);
			break;
		case WIN_EFFECT_SHADE_FBLD:
			// Moving phase: step the level and, on reaching 0 or 100, clamp it and start the
			// matching hold.
			if(stage == 1){
				w += shadeStep;
				if(w <= 0){
					stage = 0;
					tick = brightTime;
					w = 0;
				}else if(w >= 100){
					stage = 2;
					tick = darkTime;
					w = 100;
				}
			}else{
				// The post-decrement makes a hold of n last n+2 frames; with brightTime 0, the
				// second frame sees -1 and resumes moving with the step reversed.
				if(tick-- < 0){
					stage = 1;
					shadeStep = -shadeStep;
				}
			}
			// Outside startY..endY the screen is covered solid; only the band between is drawn at
			// level w.
			g.fillRect(0, 0, DeviceInfo.WIDTH, startY);
			g.fillRect(0, endY, DeviceInfo.WIDTH, DeviceInfo.HEIGHT-endY);
			g.fillTransparentRect(0, startY, DeviceInfo.WIDTH, endY-startY, 0, w);
			break;
		case WIN_EFFECT_SHADE_FDLB:
			if(stage == 1){
				// Same cycle but subtracting the step, so from 100 it first moves toward 0 and
				// holds for brightTime.
				w -= shadeStep;
				if(w <= 0){
					stage = 0;
					tick = brightTime;
					w = 0;
				}else if(w >= 100){
					stage = 2;
					tick = darkTime;
					w = 100;
				}
			}else{
				if(tick-- < 0){
					stage = 1;
					shadeStep = -shadeStep;
				}
			}
			g.fillRect(0, 0, DeviceInfo.WIDTH, startY);
			g.fillRect(0, endY, DeviceInfo.WIDTH, DeviceInfo.HEIGHT-endY);
			g.fillTransparentRect(0, startY, DeviceInfo.WIDTH, endY-startY, 0, w);
			break;
		}
		if(closed){
			close();
		}
	}
}
