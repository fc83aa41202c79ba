/*
 * Turns touch positions into game key codes for an on-screen pad with a direction disc, a fire
 * button and a jump button, and draws those controls. translateKey(int, int) is the entry point:
 * it hit-tests the packed point in the private translateKey, then filters repeats through lastKey.
 * The hit test also updates state and the knob position, which draw uses to show pressed buttons
 * and the moved knob. keyChange turns on a blinking hint that swaps parts of the pad for
 * animations.
 */
package cn.tellevex.game.window;

import cn.tellevex.game.domain.Player;
import cn.tellevex.game.main.GameKeyboard;
import cn.tellevex.game.main.GameMainLogic;
import cn.tellevex.game.util.Constant;
import cn.zaldelor.engine.Animation;
import cn.zaldelor.engine.ICanvas;
import cn.zaldelor.engine.ImageModule;

public class GameTouch {
	/**
	 * Squared distances scaled by 3, compared with dx² + dy² without a square root; 15 * 15 * 3 =
	 * 675 gives an inner dead zone of about 26 pixels.
	 */
	private static final int RADIUS_IN = 15 * 15 * 3;
	/**
	 * 12675, a reach of about 112 pixels from CENTER_DIR.
	 */
	private static final int RADIUS_L = 65 * 65 * 3;
	/**
	 * 2700, about 52 pixels around the fire and jump centres.
	 */
	private static final int RADIUS_S = 30 * 30 * 3;

	/**
	 * Centres as {x, y} in screen pixels.
	 */
	private final static short[] CENTER_DIR = { 84, 240 };
	private final static short[] CENTER_FIRE = { 487, 262 };
	private final static short[] CENTER_JUMP = { 543, 202 };
	/**
	 * Image module indices: [0] is the normal image and [1] the pressed one.
	 */
	private final static byte[] MODULE_DIR = { 1, 2 };
	private final static byte[] MODULE_FIRE = { 3, 4 };
	private final static byte[] MODULE_JUMP = { 5, 6 };

	/**
	 * Last key reported, used to suppress repeats; reset to NO_KEY on release.
	 */
	private int lastKey;
	/**
	 * Knob position: it follows the touch inside the direction disc and returns to CENTER_DIR on
	 * release.
	 */
	private int drawX, drawY;

	private final static byte STATE_NONE = 0x00;
	private final static byte STATE_DIR = 0x01;
	private final static byte STATE_FIRE = 0x02;
	private final static byte STATE_JUMP = 0x03;

	private int state;

	private final ImageModule im;
	private final Animation ani;

	private boolean hintOn;
	private byte hintKey;

	public GameTouch() {
		im = ImageModule.load("I_TouchButtom.xmod");
		ani = Animation.load("I_TouchButtom.xani");
		state = STATE_NONE;
		drawX = CENTER_DIR[0];
		drawY = CENTER_DIR[1];
	}

	/**
	 * A release resets the pad and reports NO_KEY. Otherwise a key is reported only when it
	 * changes, except left and right, which repeat on every event. For example, holding fire gives
	 * KEY_FIRE once, then NO_KEY until another key or a release.
	 */
	public int translateKey(int key, int evt) {
		int k = GameKeyboard.NO_KEY;

		if (evt == GameKeyboard.POINTER_RELEASED) {
			state = STATE_NONE;
			drawX = CENTER_DIR[0];
			drawY = CENTER_DIR[1];
			lastKey = k;
		} else {
			int tk = translateKey(key);
			if (lastKey != tk || (tk == GameKeyboard.KEY_RIGHT) || (tk == GameKeyboard.KEY_LEFT)) {
				lastKey = tk;
				k = lastKey;
			}
		}
		return k;
	}

	// key 高16位为触点x，低16位为触点y
	private int translateKey(int key) {
		// Example: a touch at (150, 240) arrives as (150 << 16) | 240.
		int px = (key >> 16) & 0xFFFF;
		int py = key & 0xFFFF;

		// The direction disc is tested first, then fire, then jump; a point in none of them
		// returns NO_KEY and leaves state unchanged.
		if (((px - CENTER_DIR[0]) * (px - CENTER_DIR[0])
				+ (py - CENTER_DIR[1]) * (py - CENTER_DIR[1])) <= RADIUS_L) {

			int dltX = px - CENTER_DIR[0];
			int dltY = py - CENTER_DIR[1];

			// The knob follows the finger even in the dead zone, where no direction is reported
			// and state keeps its old value.
			drawX = px;
			drawY = py;

			if (((px - CENTER_DIR[0]) * (px - CENTER_DIR[0])
					+ (py - CENTER_DIR[1]) * (py - CENTER_DIR[1])) > RADIUS_IN) {
				state = STATE_DIR;
				// In each quadrant the horizontal key wins unless the vertical offset is about
				// twice the horizontal one or more. For (150, 240): dltX is 66 and dltY is 0, so
				// distance² 4356 lies between 675 and 12675, and 132 + 0 > 0 gives KEY_RIGHT. At
				// dltX -10 and dltY -30, -20 > -30 gives KEY_UP.
				if (dltX >= 0 && dltY <= 0) {
					return (dltX << 1) + dltY > 0 ? GameKeyboard.KEY_RIGHT
							: GameKeyboard.KEY_UP;
				} else if (dltX <= 0 && dltY <= 0) {
					return (dltX << 1) > dltY ? GameKeyboard.KEY_UP
							: GameKeyboard.KEY_LEFT;
				} else if (dltX <= 0 && dltY >= 0) {
					return (dltX << 1) + dltY > 0 ? GameKeyboard.KEY_DOWN
							: GameKeyboard.KEY_LEFT;
				} else if (dltX >= 0 && dltY >= 0) {
					return (dltX << 1) > dltY ? GameKeyboard.KEY_RIGHT
							: GameKeyboard.KEY_DOWN;
				}
			}
		} else if (((px - CENTER_FIRE[0]) * (px - CENTER_FIRE[0])
				+ (py - CENTER_FIRE[1]) * (py - CENTER_FIRE[1])) <= RADIUS_S) {
			state = STATE_FIRE;
			return GameKeyboard.KEY_FIRE;
		} else if (((px - CENTER_JUMP[0]) * (px - CENTER_JUMP[0])
				+ (py - CENTER_JUMP[1]) * (py - CENTER_JUMP[1])) <= RADIUS_S) {
			state = STATE_JUMP;
			// The jump key depends on facing: 49 when the player's direction has the Constant.LEFT
			// bit, otherwise 51. With no player, state is still set to STATE_JUMP but NO_KEY is
			// returned.
			Player player = GameMainLogic.getInstance().getPlayer();
			if (player != null) {
				return (player.getDirection() & Constant.LEFT) != 0 ? 49
						: 51;
			}
		}
		return GameKeyboard.NO_KEY;
	}

	public void draw(ICanvas g) {
		// The hint layout appears only on ticks divisible by 5 and the normal layout otherwise, so
		// the hint flashes.
		if (hintOn && (GameMainLogic.getCurrentTicks() % 5) == 0) {
			// Hint keys 1 to 5 replace the direction disc with animation actions 1, 0, 1, 2 and 0.
			// Keys 3 and 5 also animate the jump button with action 4, and key 6 animates the fire
			// button with action 3. Any other value falls back to the normal layout.
			switch (hintKey) {
			case 1:
				// The result of nextFrame(act, 0) is not stored, so each hint animation always
				// shows the frame after 0.
				ani.draw(g, CENTER_DIR[0] + 14, CENTER_DIR[1] - 2, 1, ani.nextFrame(1, 0),
						0, false);
				im.draw(g, CENTER_FIRE[0] - 25, CENTER_FIRE[1] - 33,
						state == STATE_FIRE ? MODULE_FIRE[1]
								: MODULE_FIRE[0], 0);
				im.draw(g, CENTER_JUMP[0] - 25, CENTER_JUMP[1] - 33,
						state == STATE_JUMP ? MODULE_JUMP[1]
								: MODULE_JUMP[0], 0);
				break;
			case 2:
				ani.draw(g, CENTER_DIR[0] + 14, CENTER_DIR[1] - 2, 0, ani.nextFrame(0, 0),
						0, false);
				im.draw(g, CENTER_FIRE[0] - 25, CENTER_FIRE[1] - 33,
						state == STATE_FIRE ? MODULE_FIRE[1]
								: MODULE_FIRE[0], 0);
				im.draw(g, CENTER_JUMP[0] - 25, CENTER_JUMP[1] - 33,
						state == STATE_JUMP ? MODULE_JUMP[1]
								: MODULE_JUMP[0], 0);
				break;
			case 3:
				ani.draw(g, CENTER_DIR[0] + 14, CENTER_DIR[1] - 2, 1, ani.nextFrame(1, 0),
						0, false);
				im.draw(g, CENTER_FIRE[0] - 25, CENTER_FIRE[1] - 33,
						state == STATE_FIRE ? MODULE_FIRE[1]
								: MODULE_FIRE[0], 0);
				ani.draw(g, CENTER_JUMP[0] - 1, CENTER_JUMP[1] - 7, 4, ani.nextFrame(4, 0),
						0, false);
				break;
			case 4:
				ani.draw(g, CENTER_DIR[0] + 14, CENTER_DIR[1] - 2, 2, ani.nextFrame(2, 0),
						0, false);
				im.draw(g, CENTER_FIRE[0] - 25, CENTER_FIRE[1] - 33,
						state == STATE_FIRE ? MODULE_FIRE[1]
								: MODULE_FIRE[0], 0);
				im.draw(g, CENTER_JUMP[0] - 25, CENTER_JUMP[1] - 33,
						state == STATE_JUMP ? MODULE_JUMP[1]
								: MODULE_JUMP[0], 0);
				break;
			case 5:
				ani.draw(g, CENTER_DIR[0] + 14, CENTER_DIR[1] - 2, 0, ani.nextFrame(0, 0),
						0, false);
				im.draw(g, CENTER_FIRE[0] - 25, CENTER_FIRE[1] - 33,
						state == STATE_FIRE ? MODULE_FIRE[1]
								: MODULE_FIRE[0], 0);
				ani.draw(g, CENTER_JUMP[0] - 1, CENTER_JUMP[1] - 7, 4, ani.nextFrame(4, 0),
						0, false);
				break;
			case 6:
				// Module 0 is the disc base; the knob is drawn 3 pixels higher, relative to its
				// centre, than the buttons are.
				im.draw(g, CENTER_DIR[0] - 45, CENTER_DIR[1] - 60, 0, 0);
				im.draw(g, drawX - 25, drawY - 33 - 3,
						state == STATE_DIR ? MODULE_DIR[1] : MODULE_DIR[0],
						0);
				im.draw(g, CENTER_JUMP[0] - 25, CENTER_JUMP[1] - 33,
						state == STATE_JUMP ? MODULE_JUMP[1]
								: MODULE_JUMP[0], 0);
				ani.draw(g, CENTER_FIRE[0] - 1, CENTER_FIRE[1] - 7, 3, ani.nextFrame(3, 0),
						0, false);
				break;
			default:
				im.draw(g, CENTER_DIR[0] - 45, CENTER_DIR[1] - 60, 0, 0);
				im.draw(g, drawX - 25, drawY - 33 - 3,
						state == STATE_DIR ? MODULE_DIR[1] : MODULE_DIR[0],
						0);
				im.draw(g, CENTER_FIRE[0] - 25, CENTER_FIRE[1] - 33,
						state == STATE_FIRE ? MODULE_FIRE[1]
								: MODULE_FIRE[0], 0);
				im.draw(g, CENTER_JUMP[0] - 25, CENTER_JUMP[1] - 33,
						state == STATE_JUMP ? MODULE_JUMP[1]
								: MODULE_JUMP[0], 0);
				break;
			}
		} else {
			im.draw(g, CENTER_DIR[0] - 45, CENTER_DIR[1] - 60, 0, 0);
			im.draw(g, drawX - 25, drawY - 33 - 3,
					state == STATE_DIR ? MODULE_DIR[1] : MODULE_DIR[0], 0);
			im.draw(g, CENTER_FIRE[0] - 25, CENTER_FIRE[1] - 33,
					state == STATE_FIRE ? MODULE_FIRE[1] : MODULE_FIRE[0], 0);
			im.draw(g, CENTER_JUMP[0] - 25, CENTER_JUMP[1] - 33,
					state == STATE_JUMP ? MODULE_JUMP[1] : MODULE_JUMP[0], 0);
		}
	}

	/**
	 * Sets both hint fields together for draw.
	 */
	public void keyChange(byte hintKey, boolean hintOn) {
		this.setHintOn(hintOn);
		this.setHintKey(hintKey);
	}

	public boolean isHintOn() {
		return hintOn;
	}

	public void setHintOn(boolean hintOn) {
		this.hintOn = hintOn;
	}

	public byte getHintKey() {
		return hintKey;
	}

	public void setHintKey(byte hintKey) {
		this.hintKey = hintKey;
	}

}
