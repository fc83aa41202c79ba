/*
 * Shows a two-entry menu (mode 0) whose first entry opens a full-screen character stats page (mode
 * 2) and whose second saves the game and adds a tip. The mode fixed in the constructor decides
 * which branch init, draw and keyEventHandler take. init only builds content for mode 2, and until
 * it runs a stats page shows nothing but its soft-key label. Child windows are attached with add,
 * and the right soft key closes either mode.
 */
package cn.tellevex.game.window;

import cn.tellevex.game.domain.Player;
import cn.tellevex.game.engine.DeviceInfo;
import cn.tellevex.game.main.GameKeyboard;
import cn.tellevex.game.main.GameMainLogic;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

/**
 * 属性及存档菜单界面
 */
public class GameProp extends AbstractWindow implements IWindow {
	/**
	 * Scrolling text holding the stats. Only init builds it, and only in mode 2, so it stays null
	 * in menu mode and draw checks for that.
	 */
	private GameText gameText;

	/**
	 * Selected menu entry, 0 or 1: 0 opens the stats page and 1 saves. Only mode 0 uses it.
	 */
	private byte sIndex = 0;
	// 0为菜单，2为属性
	private int uiType;

	/**
	 * 构造游戏属性界面
	 * @param type 
	 * 0=菜单，2=属性
	 */
	public GameProp(int type) {
		this.uiType = type;
		// Menu mode uses focus update, and any other mode takes the full screen.
		if (type == 0) {
			this.setFocusUpdate(true);
		} else {
			this.setFullScreen(true);
		}
	}

	public void init() {
		GameMainLogic gl = GameMainLogic.getInstance();
		Player player = gl.getPlayer();
		switch (uiType) {
		case 2:
			// Builds one label and value line per stat from strings 14 to 17 and 20 to 27, joined
			// by newlines with none after the last line.
			StringBuffer sb = new StringBuffer();
			sb.append("\\c0000000087b0");
			sb.append(GameMainLogic.getString(14));
			sb.append("：");
			sb.append(player.getLevel());
			sb.append("\n");
			sb.append(GameMainLogic.getString(15));
			sb.append("：");
			sb.append(player.getExp());
			sb.append("/");
			// The experience target is (level + 49) * (level + 1). Level 1 gives 50 * 2 = 100, and
			// level 10 gives 59 * 11 = 649.
			sb.append((player.getLevel() + 49) * (player.getLevel() + 1));
			sb.append("\n");
			sb.append(GameMainLogic.getString(16));
			sb.append("：");
			sb.append(player.getHp());
			sb.append("/");
			sb.append(player.getMaxHp());
			sb.append("\n");
			sb.append(GameMainLogic.getString(17));
			sb.append("：");
			sb.append(player.getMp());
			sb.append("/");
			sb.append(player.getMaxMp());
			sb.append("\n");
			sb.append(GameMainLogic.getString(20));
			sb.append("：");
			sb.append(player.getPhyDmg());
			sb.append("\n");
			sb.append(GameMainLogic.getString(21));
			sb.append("：");
			sb.append(player.getPhyDef());
			sb.append("\n");
			sb.append(GameMainLogic.getString(22));
			sb.append("：");
			sb.append(player.getPhyCrit());
			sb.append("\n");
			sb.append(GameMainLogic.getString(23));
			sb.append("：");
			sb.append(player.getPhyTenacity());
			sb.append("\n");
			sb.append(GameMainLogic.getString(24));
			sb.append("：");
			sb.append(player.getMagicDmg());
			sb.append("\n");
			sb.append(GameMainLogic.getString(25));
			sb.append("：");
			sb.append(player.getMagicDef());
			sb.append("\n");
			sb.append(GameMainLogic.getString(26));
			sb.append("：");
			sb.append(player.getMagicCrit());
			sb.append("\n");
			sb.append(GameMainLogic.getString(27));
			sb.append("：");
			sb.append(player.getMagicTenacity());
			this.gameText = new GameText();
			// The box starts 10 px from the left and is 580 wide, beginning at TXT_H + 13. It ends
			// at HEIGHT - TXT_H - 11, which is 9 px above where drawOKCancel puts the soft-key
			// labels.
			this.gameText.init(sb.toString(), 10, GameText.TXT_H + 13, 580, DeviceInfo.HEIGHT
					- (GameText.TXT_H + 12) * 2);
			this.gameText.setTxtMode(0, 0, 0x87b0);
			this.gameText.initScrollBar(0, new Long(0x87b0L), 4, 0,
					new Long(0x87b0L), 4);
			break;
		default:
			break;
		}

	}

	/**
	 * Draws the left label at bottom-left and the right label at bottom-right, with room for two
	 * character widths. A null argument skips that side, as the stats page does for the left
	 * label.
	 */
	private void drawOKCancel(ICanvas g, String ok, String cancel) {
		if (ok != null) {
			GameText.drawString(g, ok, 8, DeviceInfo.HEIGHT - GameText.TXT_H - 2,
					0xffcc33993300L, 0);
		}
		if (cancel != null) {
			GameText.drawString(g, cancel,
					DeviceInfo.WIDTH - GameText.TXT_W * 2 - 8, DeviceInfo.HEIGHT - GameText.TXT_H - 2,
					0xffcc33993300L, 0);
		}
	}

	public void draw(ICanvas g) {
		// Clears the whole screen to black every frame, since neither mode paints its own
		// background.
		g.setColor(0);
		g.fillRect(0, 0, DeviceInfo.WIDTH, DeviceInfo.HEIGHT);

		switch (this.uiType) {
		case 0:
			int color;
			// The entry matching sIndex is drawn in yellow and the other in 0x87b0. The first
			// entry sits two text lines above the second, which is at y 180, and both are centred
			// on x 300.
			if (this.sIndex == 0) {
				color = GameText.COLOR_YELLOW1;
			} else {
				color = 0x87b0;
			}
			GameText.drawString(g, GameMainLogic.getString(33), 300, 180
					- (GameText.TXT_H << 1), color, ICanvas.HCENTER);
			if (this.sIndex == 1) {
				color = GameText.COLOR_YELLOW1;
			} else {
				color = 0x87b0;
			}
			GameText.drawString(g, GameMainLogic.getString(34), 300, 180, color,
					ICanvas.HCENTER);
			drawOKCancel(g, GameMainLogic.getString(2), GameMainLogic
					.getString(4));
			break;
		case 2:
			if (this.gameText != null) {
				this.gameText.draw(g);
			}
			drawOKCancel(g, null, GameMainLogic.getString(4));
			break;
		default:
			break;
		}
	}

	public void keyEventHandler(int key, int evt) {
		// Only press events act, and releases are dropped, so one press triggers one action.
		if (evt == GameKeyboard.KEY_RELEASED) {
			return;
		}
		switch (key) {
		case GameKeyboard.KEY_SOFT_RIGHT:
			// 关闭界面
			this.close();
			break;
		case GameKeyboard.KEY_SOFT_LEFT:
		case GameKeyboard.KEY_FIRE:
		// Raw code 53 is handled the same as the left soft key and fire. None of these keys do
		// anything on the stats page.
		case 53:
			if (this.uiType == 0) {
				if (this.sIndex == 0) {
					// The stats page is created, initialised and added as a child window of this
					// menu.
					GameProp gp = new GameProp(2);
					gp.init();
					this.add(gp);
				} else {
					// The game is saved first, and then a tip showing string 102 is added as a
					// child window.
					GameMainLogic.getInstance().saveGame();
					GameTip gt = new GameTip(20, 120, GameMainLogic
							.getString(102), null, null, GameText.COLOR_BLUE);
					this.add(gt);
				}
			}
			break;
		case GameKeyboard.KEY_UP:
		case GameKeyboard.KEY_DOWN:
		case 50:
		case 56:
			if (this.uiType == 0) {
				// With two entries, adding 1 modulo 2 flips the selection from 0 to 1 or from 1 to
				// 0. That is why up, down, 50 and 56 all act alike.
				this.sIndex = (byte) ((this.sIndex + 1) % 2);
			} else {
				if (this.gameText != null) {
					// On the stats page these keys scroll the text. The key is forwarded as a
					// press because releases never reach this point.
					this.gameText.keyEventHandler(key, GameKeyboard.KEY_PRESSED);
				}
			}
			break;
		default:
			break;
		}
	}
}
