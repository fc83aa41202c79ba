/*
 * Full-screen window that either offers to switch sound on (type 0) or steps the music volume by
 * 20 (type 1). init asks the Lua function gameSound for a layout table, which sets position, size,
 * colours and one of three volume displays: drawn bars, an image module or an animation. Key and
 * touch input change the shared GameMusic volume and the sound-on flag in GameMainLogic. draw and
 * initVolumeAnimation both turn the current volume into a level index from 0 to 5, and destroy
 * disposes the loaded image or animation.
 */
package cn.tellevex.game.window;

import cn.tellevex.game.main.GameKeyboard;
import cn.tellevex.game.main.GameMainLogic;
import cn.tellevex.game.main.GameMusic;
import cn.tellevex.game.util.Constant;
import cn.zaldelor.engine.Animation;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.engine.ImageModule;
import cn.zaldelor.lua.BaseLib;
import cn.zaldelor.lua.LuaClosure;
import cn.zaldelor.lua.LuaTable;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

/**
 * 声音处理类
 */
public class GameSound extends AbstractWindow implements IWindow {
	/**
	 * 0 is the sound switch and 1 the volume control. The value is also passed to the Lua layout
	 * function.
	 */
	private int type;
	private int uiType;
	private int frame;
	/**
	 * Layout values read from the Lua table. For the bar display, width is the step between bars,
	 * increase is how much taller each next bar gets, color fills empty bars and fillColor fills
	 * lit ones.
	 */
	private int x, y, width, height, increase, color, fillColor;
	private GameMusic sound;
	/**
	 * Holds the UI entry from Lua. It starts as the value read; uiType 1 replaces it with the
	 * loaded ImageModule and uiType 2 with the loaded Animation.
	 */
	private Object ui;

	/**
	 * 构造声音控制
	 * 
	 * @param type
	 *            0为声音开关，1为声音音量
	 */
	public GameSound(int type) {
		this.setFullScreen(true);
		this.type = type;
		GameMainLogic gl = GameMainLogic.getInstance();
		this.sound = gl.getMusic();
	}

	public void init() {
		GameMainLogic gl = GameMainLogic.getInstance();
		// Calls the global Lua function gameSound with this window, the type as a Long and null,
		// and casts the result to a table of layout fields.
		LuaClosure luaExecutor = (LuaClosure) gl.getLuaState()
				.getEnvironment().rawget("gameSound");
		LuaTable t = (LuaTable) gl.getLuaState().call(luaExecutor, this,
				new Long(this.type), null);
		// With no table, every layout field keeps its default of 0, so uiType is 0 and the bar
		// display is used.
		if (t != null) {
			this.x = (int) BaseLib.rawTonumber(t.rawget("x")).longValue();
			this.y = (int) BaseLib.rawTonumber(t.rawget("y")).longValue();
			this.uiType = (int) BaseLib.rawTonumber(t.rawget("UIType"))
					.longValue();
			this.ui = t.rawget("UI");
			this.width = (int) BaseLib.rawTonumber(t.rawget("width"))
					.longValue();
			this.height = (int) BaseLib.rawTonumber(t.rawget("height"))
					.longValue();
			this.increase = (int) BaseLib.rawTonumber(t.rawget("increase"))
					.longValue();
			this.color = (int) BaseLib.rawTonumber(t.rawget("color"))
					.longValue();
			this.fillColor = (int) BaseLib.rawTonumber(t.rawget("fillColor"))
					.longValue();
			switch (this.uiType) {
			case 0:
				break;
			case 1:
				// For uiType 1 and 2 the UI value must be a string naming the resource, because it
				// is cast before loading.
				this.ui = ImageModule.load((String) this.ui);
				break;
			case 2:
				this.ui = Animation.load((String) this.ui);
				// Sets the animation's starting frame for the current volume level right after
				// loading.
				this.initVolumeAnimation();
				break;
			default:
				break;
			}
		}
	}

	public void keyEventHandler(int key, int evt) {
		if ((evt == GameKeyboard.KEY_RELEASED) || (evt == GameKeyboard.POINTER_RELEASED) || (evt == GameKeyboard.POINTER_DRAGGED)) {
			return;
		}
		GameMainLogic gl = GameMainLogic.getInstance();
		if (evt == GameKeyboard.POINTER_PRESSED) {
			// 触摸坐标映射为按键
			int px = (key >> 16) & 0xffff;
			int py = key & 0xffff;
			key = Constant.NONE;
			// A touch with 130 < y < 230 becomes code 52 left of x 300 and 54 from x 300 on, which
			// type 1 treats like left and right. Any other touch stays NONE unless the next check
			// matches.
			if ((130 < py) && (py < 230)) {
				if (px < 300) {
					key = 52;
				} else {
					key = 54;
				}
			}
			// A touch past x 500 and y 260, where the back label is drawn, maps to back.
			if ((px > 500) && (py > 260)) {
				key = GameKeyboard.KEY_BACK;
			}
		}
		// In type 0 the left soft key starts the music, marks sound on and closes. The right soft
		// key or back closes without change; touch only closes through the back corner.
		if (this.type == 0) {
			if (key == GameKeyboard.KEY_SOFT_LEFT) {
				gl.getMusic().play(false);
				gl.setSoundOn(true);
				this.close();
			} else if (key == GameKeyboard.KEY_SOFT_RIGHT || key == GameKeyboard.KEY_BACK) {
				this.close();
			}
		} else if (this.type == 1) {
			switch (key) {
			case 52:
			case GameKeyboard.KEY_LEFT:
				int vol = gl.getMusic().getVolumeLevel();
				// Each press lowers the volume by 20, so 60 becomes 40. At 0 or below the sound is
				// stopped and the sound-on flag is cleared.
				vol -= 20;
				this.sound.setVolumeLevel(vol);
				if (vol <= 0) {
					this.sound.stopSound();
					gl.setSoundOn(false);
				}
				this.initVolumeAnimation();
				break;
			case 54:
			case GameKeyboard.KEY_RIGHT:
				vol = gl.getMusic().getVolumeLevel() + 20;
				// Raising caps the volume at 100. If getPlaySound reports -1, music is started and
				// sound marked on before the new level is set.
				if (vol > 100) {
					vol = 100;
				}
				if (this.sound.getPlaySound() == -1) {
					this.sound.play(true);
					gl.setSoundOn(true);
				}
				this.sound.setVolumeLevel(vol);
				this.initVolumeAnimation();
				break;
			case GameKeyboard.KEY_BACK:
			case GameKeyboard.KEY_SOFT_LEFT:
			case 53:
			case GameKeyboard.KEY_SOFT_RIGHT:
			case GameKeyboard.KEY_FIRE:
				// Confirm, back and both soft keys close the volume window. The level was already
				// applied during each step.
				this.close();
				break;
			}
		}
	}

	/**
	 * Sets the animation's current frame to match the volume level. It does nothing unless the
	 * display is a loaded animation.
	 */
	private void initVolumeAnimation() {
		GameMainLogic gl = GameMainLogic.getInstance();
		int vol = gl.getMusic().getVolumeLevel();
		if (vol < 0) {
			vol = 0;
		}
		// The level index is vol / 20, plus one when the remainder is 5 or more, and a negative
		// volume counts as 0. So 45 gives 2 with remainder 5, making 3; 44 gives 2; and 100 gives
		// 5.
		int mod = vol % 20;
		int index = vol / 20;
		if (mod >= 5) {
			index++;
		}
		if ((this.uiType == 2) && (this.ui != null)) {
			this.frame = ((Animation) this.ui).setActCurrentFrame(index, 0);
		}
	}

	public void draw(ICanvas g) {
		super.draw(g);
		if (this.type == 1) {
			GameMainLogic gl = GameMainLogic.getInstance();
			int vol = gl.getMusic().getVolumeLevel();
			if (vol < 0) {
				vol = 0;
			}
			int mod = vol % 20;
			int index = vol / 20;
			if (mod >= 5) {
				index++;
			}
			int startX = this.x;
			int startY = this.y;
			switch (this.uiType) {
			case 0:
				// Draws five bars left to right, spaced width apart and width - 1 wide, leaving a
				// 1 px gap. Bar i is height + increase * i tall and starts increase higher than
				// the one before, so all share the bottom edge y + height + increase. Bars up to
				// index use fillColor.
				for (int i = 1; i <= 5; i++) {
					if (i <= index) {
						g.setColor(this.fillColor);
					} else {
						g.setColor(this.color);
					}
					g.fillRect(startX, startY, this.width - 1, this.height
							+ this.increase * i);
					startX += this.width;
					startY -= this.increase;
				}
				break;
			case 1:
				((ImageModule) this.ui).draw(g, this.x, this.y, index, ICanvas.HCENTER | ICanvas.VCENTER);
				break;
			case 2:
				// The level index selects the animation action. The frame is advanced through
				// nextFrame on every draw and kept for the next one.
				this.frame = ((Animation) this.ui).nextFrame(index, this.frame);
				((Animation) this.ui).draw(g, this.x, this.y, index,
						this.frame, 0, false);
				break;
			default:
				break;
			}
			// The back label is drawn at (500, 260), the corner that keyEventHandler maps to back.
			GameText.drawString(g, "返回", 500, 260, 0L, ICanvas.HCENTER);
		}
	}

	/**
	 * Disposes the loaded image or animation according to uiType, then removes all child windows.
	 */
	public void destroy() {
		if (this.uiType == 1) {
			((ImageModule) this.ui).dispose();
		} else if (this.uiType == 2) {
			((Animation) this.ui).dispose();
		}
		this.removeAll();
	}
}
