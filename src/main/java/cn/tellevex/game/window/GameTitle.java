/*
 * Plays a start-up sequence of splash steps and then a title screen, advanced by draw calls. init
 * and addLogo turn Lua tables into two parallel vectors: logos holds each drawable and types
 * describes it. draw walks them, using process as the current step index and stime as the time the
 * step began. After the last logo step it adds a GameLoad child and sets bTitle; when that child
 * closes, event refills the vectors with the Title entries and restarts at step 0. In the title
 * phase the last step stays on screen with a blinking key tip, and a key press there closes the
 * window and opens the game menu.
 */
package cn.tellevex.game.window;

import cn.tellevex.game.effect.WinEffect;
import cn.tellevex.game.engine.DeviceInfo;
import cn.tellevex.game.engine.GameLib;
import cn.tellevex.game.main.GameKeyboard;
import cn.tellevex.game.main.GameMainLogic;
import cn.tellevex.game.main.GameMusic;
import cn.tellevex.game.util.Constant;
import cn.zaldelor.engine.Animation;
import cn.zaldelor.engine.BitmapRef;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.lua.BaseLib;
import cn.zaldelor.lua.LuaTable;
import cn.zaldelor.lua.ResourceManager;
import cn.zaldelor.window.AbstractWindow;
import cn.zaldelor.window.IWindow;

import java.util.Vector;

/**
 * 游戏启动界面
 */
public class GameTitle extends AbstractWindow implements IWindow {

	/**
	 * Milliseconds a single-bitmap step stays on screen before draw moves to the next step.
	 */
	private static int INTERVAL = 2000;// 间隔时间

	private GameSound gameSound = null;
	private GameLoad gameLoad;

	private Vector logos;// Logo集合
	/**
	 * Parallel to logos. An Integer -1 marks a bitmap. Any other Integer is an animation, with its
	 * action in the high 16 bits and its current frame in the low 16. A Vector marks a group: its
	 * own codes, plus 0 for a fill colour, pair with the Vector at the same index in logos.
	 */
	private Vector types;// 类型集合

	/**
	 * Index of the step being drawn; it stays -1 until the first draw, which starts the clock and
	 * moves it to 0.
	 */
	private int process = -1;
	private long stime;

	// keypressTip
	private String keypressTip;
	private int x, y;
	/**
	 * Packed by setKeypressTip, with the background colour placed above the low 24 bits of the
	 * text colour.
	 */
	private long color;
	private int align;

	private LuaTable ltTitles;// Title资源集

	private IWindow cgEffect;
	/**
	 * The CG effect is drawn only on group steps whose index is below this value, and only in the
	 * title phase.
	 */
	private int stopFrame;

	private IWindow winEffect;

	/**
	 * False while the logos play and true once the loading window has been added; it gates key
	 * handling and the blinking tip.
	 */
	private boolean bTitle;

	/**
	 * One bit per layer of the current group step, set when that layer is done and cleared when
	 * the step advances.
	 */
	private int finishTag;

	public GameTitle() {
		logos = new Vector(2, 2);
		types = new Vector(2, 2);
	}

	/**
	 * A null table leaves everything empty. Logos are loaded at once, while the Title table is
	 * only kept for loadTitle, which runs after the loading window closes.
	 */
	public void init(LuaTable t) {
		if (t != null) {
			LuaTable ltLogos = (LuaTable) t.rawget("Logos");
			addLogo(ltLogos);

			ltTitles = (LuaTable) t.rawget("Title");

			LuaTable ltCgEffect = (LuaTable) t.rawget("CG_Effect");
			if (ltCgEffect != null) {
				byte type = (byte) BaseLib.rawTonumber(ltCgEffect.rawget("effect"))
						.longValue();
				int startY = (int) BaseLib.rawTonumber(ltCgEffect.rawget("startY"))
						.longValue();
				int endY = (int) BaseLib.rawTonumber(ltCgEffect.rawget("endY"))
						.longValue();
				int brightTime = (int) BaseLib.rawTonumber(
						ltCgEffect.rawget("brightTick")).longValue();
				int darkTime = (int) BaseLib.rawTonumber(ltCgEffect.rawget("darkTick"))
						.longValue();
				int shadeTime = (int) BaseLib.rawTonumber(ltCgEffect.rawget("shadeTick"))
						.longValue();
				stopFrame = (int) BaseLib.rawTonumber(ltCgEffect.rawget("stopFrame"))
						.longValue();

				cgEffect = new WinEffect(type);
				((WinEffect) cgEffect).initShade(startY, endY, brightTime,
						darkTime, shadeTime);
			}

			LuaTable ltTitleEffect = (LuaTable) t.rawget("Title_Effect");
			if (ltTitleEffect != null) {
				winEffect = GameLib.createWinEffect(ltTitleEffect);
			}
		}
	}

	/**
	 * @param tip
	 *            提示
	 * @param x
	 *            文字坐标x
	 * @param y
	 *            文字坐标y
	 * @param color
	 *            字体颜色
	 * @param bgColor
	 *            字体背景颜色
	 * @param align
	 *            文字对齐方式
	 */
	public void setKeypressTip(String tip, int x, int y, int color,
			int bgColor, int align) {
		this.keypressTip = tip;
		this.x = x;
		this.y = y;
		// Worked example: color 0xFF0000 and bgColor 0x00FF00 give 0x00FF00FF0000L; the masks keep
		// only 24 bits of each.
		this.color = (((long) bgColor << 24) & 0xffffff000000L) | (color & 0xffffff);
		this.align = align;
	}

	/**
	 * 添加Logo
	 * 
	 * @param lt
	 */
	public void addLogo(LuaTable lt) {
		// Each entry of the 1-based Lua list becomes one step: a png path is a single bitmap step,
		// and a sub-table becomes a group step. Any exception, including the NullPointerException
		// from a null table, is swallowed, and the steps added so far are kept.
		try {
			int count = lt.len();
			for (int i = 1; i <= count; i++) {
				Object obj = lt.rawget(i);
				if (obj instanceof String) {
					// Strings not ending in png are skipped without adding a step.
					if (((String) obj).endsWith("png")) {
						BitmapRef image = ResourceManager
								.getBitmapRef((String) obj);
						logos.addElement(image);
						types.addElement(new Integer(-1));

					}
				} else if (obj instanceof LuaTable) {
					LuaTable subTable = (LuaTable) obj;
					int subCount = subTable.len();

					Vector sLogos = null;
					Vector sTypes = null;

					for (int j = 1; j <= subCount; j++) {
						Object item = subTable.rawget(j);

						if (item instanceof String) {
							// A plain xani path in a sub-table becomes one animation step, using
							// the action number at index 2 of that sub-table. The break ignores
							// all later items. If the path is not the first item, the group built
							// from the earlier items is also added as the following step.
							if (((String) item).endsWith("xani")) {
								Animation ani = Animation
										.load((String) item);

								int act = (int) BaseLib.rawTonumber(
										subTable.rawget(2)).longValue();
								// The packed code keeps the action and the frame returned here;
								// for example, action 2 at frame 5 becomes (2 << 16) | 5 = 131077.
								int frm = ani.setActCurrentFrame(act, 0);
								logos.addElement(ani);
								types.addElement(new Integer((act << 16) | frm));
								break;
							}
						}
						// The group vectors are created lazily, so a sub-table whose first item is
						// an xani path yields no group.
						if (sLogos == null && sTypes == null) {
							sLogos = new Vector(2, 2);
							sTypes = new Vector(2, 2);
						}
						// A number in a group is a full-screen fill colour, with code 0.
						if (item instanceof Long) {
							sLogos.addElement(item);
							sTypes.addElement(new Integer(0));
						} else if (item instanceof String) {
							if (((String) item).endsWith("png")) {
								BitmapRef image = ResourceManager
										.getBitmapRef((String) item);
								sLogos.addElement(image);
								sTypes.addElement(new Integer(-1));
							}
						} else if (item instanceof LuaTable) {
							// A nested table {path, action} adds an animation layer; its action is
							// read from index 2 of that inner table.
							Object tmp = ((LuaTable) item).rawget(1);
							if (tmp instanceof String) {
								if (((String) tmp)
										.endsWith("xani")) {
									Animation ani = Animation
											.load((String) tmp);
									int act = (int) BaseLib.rawTonumber(
											((LuaTable) item).rawget(2))
											.longValue();
									int frm = ani.setActCurrentFrame(act, 0);
									sLogos.addElement(ani);
									sTypes.addElement(new Integer((act << 16)
											| frm));
								}
							}
						}
					}

					if (sLogos != null && sTypes != null) {
						logos.addElement(sLogos);
						types.addElement(sTypes);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 按键处理
	 */
	@Override
	public void keyEventHandler(int key, int evt) {
		// Keys are ignored until the title phase. Before the last step only key code 48 acts,
		// jumping to the last step; once there, any key or pointer press leaves for the game menu.
		if (bTitle) {
			if (process < types.size() - 1) {
				// 数字键0
				if (key == 48)
					process = types.size() - 1;
			} else if ((evt == GameKeyboard.KEY_PRESSED)
					|| (evt == GameKeyboard.POINTER_PRESSED)) {
				this.close();
				GameMainLogic.getInstance().loadGameMenu(0);
			}
		}
	}

	/**
	 * 画图
	 */
	@Override
	public void draw(ICanvas g) {
		super.draw(g);
		// 显示背景等 图片
		if (process < 0) {
			// The clock starts on the first frame drawn, not in the constructor.
			stime = System.currentTimeMillis();
			process++;
		}

		if (process < types.size()) {
			Object obj = types.elementAt(process);
			if (obj instanceof Integer) {
				int type = ((Integer) obj).intValue();

				if (type == -1) {
					BitmapRef image = (BitmapRef) logos.elementAt(process);
					// Centred with a halving shift: a 200-pixel-wide bitmap on a 640-wide screen
					// lands at x = 220.
					int x = (DeviceInfo.WIDTH - image.getBitmap().getWidth()) >> 1;
					int y = (DeviceInfo.HEIGHT - image.getBitmap().getHeight()) >> 1;
					g.drawImage(image.getBitmap(), x, y, 0);

					if (System.currentTimeMillis() - this.stime > INTERVAL) {
						this.stime = System.currentTimeMillis();
						process++;
					}
				} else if (logos.elementAt(process) instanceof Animation) {
					Animation ani = (Animation) logos.elementAt(process);
					int act = (type >> 16) & 0xFFFF;
					int frame = type & 0xFFFF;

					// Top-level animations draw the stored frame first and then advance it,
					// writing the new packed code back into types so the next draw resumes from
					// there.
					ani.draw(g, 300, 180,
							act, frame, 0, false);

					frame = ani.nextFrame(act, frame);
					types.setElementAt(new Integer((act << 16) | frame),
							process);

					// An animation step ends when its action reaches its end, regardless of
					// INTERVAL.
					if (ani.isActionEnd(act, frame)) {
						process++;
						stime = System.currentTimeMillis();
					}
				} else {
					// An Integer code whose element is neither a bitmap nor an animation is
					// skipped at once.
					process++;
				}
			} else {

				Vector sLogos = (Vector) logos.elementAt(process);
				Vector sTypes = (Vector) obj;
				// Layers are drawn in list order, so a later layer, such as a colour fill, covers
				// the earlier ones.
				for (int i = 0; i < sTypes.size(); ++i) {
					int type = ((Integer) sTypes.elementAt(i)).intValue();
					if (type == -1) {
						BitmapRef image = (BitmapRef) sLogos.elementAt(i);
						int x = (DeviceInfo.WIDTH - image.getBitmap().getWidth()) >> 1;
						int y = (DeviceInfo.HEIGHT - image.getBitmap().getHeight()) >> 1;
						g.drawImage(image.getBitmap(), x, y, 0);

						// A bitmap layer counts as finished at once, so it never holds up the
						// step.
						finishTag = finishTag | (1 << i);
					} else if (sLogos.elementAt(i) instanceof Animation) {
						Animation ani = (Animation) sLogos.elementAt(i);
						int act = (type >> 16) & 0xFFFF;
						int frame = type & 0xFFFF;

						// Unlike top-level steps, group animations advance their frame before
						// drawing.
						frame = ani.nextFrame(act, frame);
						ani.draw(g, 300, 180,
								act, frame, 0, false);

						sTypes.setElementAt(new Integer((act << 16) | frame), i);
						if (ani.isActionEnd(act, frame)) {
							finishTag = finishTag | (1 << i);
						}
					} else if (type == 0) {
						long c = ((Long) sLogos.elementAt(i)).longValue();
						g.setColor((int) c);
						g.fillRect(0, 0, DeviceInfo.WIDTH, DeviceInfo.HEIGHT);
						finishTag = finishTag | (1 << i);
					}
				}

				if (bTitle && process < stopFrame && cgEffect != null) {
					cgEffect.draw(g);
				}

				// Example: with three layers the step advances only once finishTag holds 0b111.
				// The bits persist across frames, so a finished animation keeps its bit.
				if (isFinished(sTypes.size())) {
					process++;
					finishTag = 0;
					stime = System.currentTimeMillis();
				}
			}

			if (bTitle) {
				// In the title phase any advance past the end is undone, so the last step is
				// redrawn every frame and never ends.
				if (process >= types.size()) {
					process = types.size() - 1;
				}

				if (process == types.size() - 1) {
					// Skipped on one tick in five, which makes the tip blink.
					if (GameMainLogic.getCurrentTicks() % 5 != 1) {
						drawKeypressTip(g);
					}

					if (winEffect != null) {
						winEffect.draw(g);
					}
				}
			} else {
				// This runs in the same draw call in which the last logo step moved process to
				// types.size(). From then on the step block is skipped until event restarts
				// process at 0.
				if (process == types.size() && gameLoad == null) {
					gameLoad = new GameLoad(0, 0);
					this.add(gameLoad);

					bTitle = true;

					GameMusic sound = GameMainLogic.getInstance().getMusic();
					if (sound != null) {
						sound.loadSound("title.mid");
						// Title music is always loaded, but it is only started, and sound switched
						// on, when Constant.SP is not "CM".
						if (!Constant.SP.equals("CM")) {
							sound.play(true);
							GameMainLogic.getInstance().setSoundOn(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns true when the lowest size bits of finishTag are all set; a size of 0 gives true.
	 */
	private boolean isFinished(int size) {
		boolean finish = true;
		for (int i = 0; i < size; i++) {
			if ((finishTag & (1 << i)) == 0) {
				finish = false;
				break;
			}
		}

		return finish;
	}

	/**
	 * 画keypressTip
	 * 
	 * @param g
	 */
	private void drawKeypressTip(ICanvas g) {
		// Nothing is drawn for a null or empty tip.
		if (keypressTip != null && !keypressTip.equals("")) {
			GameText.drawString(g, keypressTip, x, y, color, align);
		}
	}

	/**
	 * Releases the logo resources, then reuses the same vectors for the Title entries.
	 */
	private void loadTitle() {
		clearVector();
		addLogo(ltTitles);
	}

	/**
	 * Frees each bitmap through ResourceManager and disposes each animation, both at top level and
	 * inside groups; fill colours need no release. Both vectors are emptied but kept, so addLogo
	 * can refill them.
	 */
	private void clearVector() {
		for (int i = 0; i < types.size(); ++i) {
			Object obj = types.elementAt(i);
			if (obj instanceof Integer) {
				int type = ((Integer) obj).intValue();
				if (type == -1) {
					ResourceManager.remove(logos.elementAt(i));
				} else if (logos.elementAt(i) instanceof Animation) {
					((Animation) logos.elementAt(i)).dispose();
				}
			} else {
				Vector sLogos = (Vector) logos.elementAt(i);
				Vector sTypes = (Vector) obj;
				for (int j = 0; j < sTypes.size(); ++j) {
					obj = sTypes.elementAt(j);
					int type = ((Integer) obj).intValue();
					if (type == -1) {
						ResourceManager.remove(sLogos.elementAt(j));
					} else if (sLogos.elementAt(j) instanceof Animation) {
						((Animation) sLogos.elementAt(j)).dispose();
					}
				}
				sLogos.removeAllElements();
				sTypes.removeAllElements();
			}
		}
		types.removeAllElements();
		logos.removeAllElements();
	}

	@Override
	public void destroy() {
		clearVector();

		// The vectors are nulled after clearing, so nothing may draw or load titles after destroy.
		types = null;
		logos = null;
		ltTitles = null;

		removeAll();
	}

	@Override
	public void event(int evt, Object win, Object value) {
		super.event(evt, win, value);
		// When the loading window closes, the window goes straight to the game menu if no Title
		// table was given. Otherwise it loads the Title entries and replays from step 0, with
		// bTitle already true.
		if (evt == EVT_WIN) {
			if (((Integer) value).intValue() == WIN_CLOSE) {
				if (win == gameSound) {

					gameLoad = new GameLoad(0, 0);
					this.add(gameLoad);

					bTitle = true;

				} else if (win == gameLoad) {
					if (ltTitles == null) {
						this.close();
						GameMainLogic.getInstance().loadGameMenu(0);
					} else {
						loadTitle();
						process = 0;
					}
				}
			}
		}
	}
}
