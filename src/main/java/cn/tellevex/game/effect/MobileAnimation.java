/*
 * Drifts a group of sprites from one animation across the view, wrapping them around the camera
 * edges. With up set they rise from below; otherwise they fall from above. Each sprite's state is
 * packed into three parallel arrays. The camera position from GameView, in fixed point with 10
 * fraction bits, is re-read every frame, so the sprites live in world coordinates. Every 30 ticks
 * all velocities are re-rolled with a randomly chosen pattern.
 */
package cn.tellevex.game.effect;

import cn.tellevex.game.engine.DeviceInfo;
import cn.tellevex.game.main.GameMainLogic;
import cn.tellevex.game.main.GameView;
import cn.tellevex.game.main.TMFunctions;
import cn.zaldelor.engine.Animation;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

//随机飘动的一组动画
public class MobileAnimation extends AbstractWindow implements IWindow {
	private Animation ani;
	private byte[] actions;
	// 坐标信息：高16bits存x, 低16bits存y
	private int[] pos;
	// 帧动信息：高16bits为动作ID, 低16bits为当前帧ID
	private int[] actframe;
	// 移动信息：高8bit存x轴移动速度, 低8bit存y轴移动速度
	private short[] v;
	
	private boolean up;


	public MobileAnimation(String aniName, int num, byte[] actions, boolean up) {
		ani = Animation.load(aniName);
		this.actions = actions;
		pos = new int[num];
		actframe = new int[num];
		v = new short[num];
		this.up = up;
		
		init();
	}

	private void init() {
		GameView gv = GameMainLogic.getInstance().getGameView();

		for (int i = 0; i < actframe.length; i++) {
			int camx = gv.getCameraX() >> 10;
			int camy = gv.getCameraY() >> 10;
			int x = TMFunctions.RandomPositive(DeviceInfo.WIDTH) + camx;
			int y;
			if (up) {
				y = TMFunctions.RandomPositive(180) + camy + DeviceInfo.HEIGHT;
			} else {
				y = -TMFunctions.RandomPositive(180) + camy;
			}
			// y is masked to 16 bits so that negative values survive. For example, y = -20 stores
			// 0xFFEC, and draw reads it back with a short cast as -20.
			pos[i] = (x << 16) & 0xFFFF0000 | (y & 0xFFFF);

			int act = actions[TMFunctions.RandomPositive(actions.length)];
			short frame = ani.setActCurrentFrame(act, 0);

			actframe[i] = (act << 16) | frame;
		}

		initV(0);
	}

	@Override
	public final void draw(ICanvas g) {
		GameView gv = GameMainLogic.getInstance().getGameView();

		for (int i = 0; i < actframe.length; i++) {
			int camx = gv.getCameraX() >> 10;
			int camy = gv.getCameraY() >> 10;

			int x = ((pos[i] >> 16) & 0xFFFF) + (byte) ((v[i] >> 8) & 0xFF);
			int y = (short) (pos[i] & 0xFFFF);

			if (up) {
				y -= (byte) (v[i] & 0xFF);
				if (y < camy) {
					y = camy + DeviceInfo.HEIGHT;
				} else if (y > (camy + DeviceInfo.HEIGHT + 180)) {
					y = camy + TMFunctions.RandomPositive(DeviceInfo.HEIGHT);
				}
			} else {
				y += (byte) (v[i] & 0xFF);
				if (y > (camy + DeviceInfo.HEIGHT)) {
					y = camy;
				} else if (y < (camy - 180)) {
					y = camy + TMFunctions.RandomPositive(DeviceInfo.HEIGHT);
				}
			}
			
			if (x < camx) {
				x = camx + DeviceInfo.WIDTH;
			} else if (x > (camx + DeviceInfo.WIDTH)) {
				x = camx;
			}

			pos[i] = (x << 16) & 0xFFFF0000 | (y & 0xFFFF);

			int act = (actframe[i] >> 16) & 0xFFFF;
			int frame = (actframe[i]) & 0xFFFF;
			frame = ani.nextFrame(act, frame);
			actframe[i] = (act << 16) | frame;

			ani.draw(g, x - camx, y - camy, act, frame, 0, false);
		}

		if (GameMainLogic.getCurrentTicks() % 30 == 0) {
			initV(TMFunctions.RandomPositive(3));
		}
	}

	private void initV(int type) {
		for (int i = 0; i < v.length; i++) {
			int vx = 0;
			if (type == 0) {
				vx = TMFunctions.Random(5);
			} else if (type == 1) {
				vx = TMFunctions.RandomPositive(5) + 5;
			} else if (type == 2) {
				vx = TMFunctions.Random(5);
				// Checking that the length is above 1 avoids a modulo by zero. With 10 sprites,
				// indices 0 and 5 get double horizontal speed.
				if (v.length > 1 && i % (v.length >> 1) == 0) {
					vx <<= 1;
				}
			}

			int vy = TMFunctions.RandomPositive(4) + 1;

			// Each speed takes one byte and is read back with a byte cast. For example, vx = -3
			// and vy = 2 pack as 0xFD02 and unpack to -3 and 2.
			v[i] = (short) (((vx << 8) & 0xFF00) | (vy & 0xFF));
		}
	}	
}
