/*
 * Ring buffer of up to ten input events, filled by keyEvent and drained by next. Key codes become
 * either a character from NUMBERS_CHARS or an action constant, while pointer events keep the value
 * passed in. The reader and writer share posRead, posWrite and hasMoreKeys. Callers loop on next,
 * which returns NO_KEY once the buffer is drained, and then use getLastEvent and getLastKey to see
 * what was read.
 */
package cn.tellevex.game.main;

import android.view.KeyEvent;

public class GameKeyboard {


	/**
	 * NO_KEY marks both an empty buffer in next and a key code with no mapping; unmapped keys are
	 * still queued with this value.
	 */
	public static final char NO_KEY = 0xFFFF;

	public static final char KEY_SOFT_LEFT = 0x0000;

	public static final char KEY_SOFT_RIGHT = 0x0001;

	public static final char KEY_FIRE = 0x0002;

	public static final char KEY_LEFT = 0x0003;

	public static final char KEY_RIGHT = 0x0004;

	public static final char KEY_UP = 0x0005;

	public static final char KEY_DOWN = 0x0006;

	public static final char CLEAR_KEY = 0x0007;

	public static final char KEY_BACK = 0x0008;

	public static final char KEY_CHARGE = 0x2710;

	public static final int TOUCH_AREA = 75;

	/** Key has been pressed */
	public static final byte KEY_PRESSED = 0;

	/** Key has been released */
	public static final byte KEY_RELEASED = 1;

	/** Starting touch (click) */
	public static final byte POINTER_PRESSED = 2;

	/** Ending touch (release) */
	public static final byte POINTER_RELEASED = 3;

	/** Drag via touch */
	public static final byte POINTER_DRAGGED = 4;
	
	private static final String NUMBERS_CHARS = "0123456789*#";

	// Event Buffer
	private static final int BUFFER_SIZE = 10;

	// Type
	private byte[] evtType = new byte[BUFFER_SIZE];

	// Keys
	private int[] evtKeys = new int[BUFFER_SIZE];

	// Buffer Writing Position
	private int posWrite = 0;

	// Buffer Reading Position
	private int posRead = 0;

	/**
	 * Needed because posRead == posWrite alone cannot tell an empty buffer from one filled by ten
	 * adds with no read in between.
	 */
	private boolean hasMoreKeys = false;

	private int lastEvent;

	private int lastKey;

	public boolean getHasMoreKeys() {
		return hasMoreKeys;
	}

	public int getLastEvent() {
		return lastEvent;
	}

	public int getLastKey() {
		return lastKey;
	}

	/**
	 * Walks the whole ring starting just after posRead, keeping keys of events that are not
	 * KEY_RELEASED, up to five; unused slots stay 0. With posRead at 9, p visits 0, 1, up to 9, so
	 * the slot at posRead is checked last.
	 */
	public char[] getKeyPressBuffer() {
		char[] keypress = new char[5];
		int i = 0;
		int p = posRead;
		do {
			p++;
			if (p == BUFFER_SIZE) {
				p = 0;
			}
			if (evtType[p] != KEY_RELEASED) {
				keypress[i] = (char) evtKeys[p];
				i++;
				if (i == keypress.length) {
					break;
				}
			}
		} while (p != posRead);
		return keypress;
	}
	
	public int next() {
		if (!hasMoreKeys) {
			return NO_KEY;
		}
			
		// read current event
		lastEvent = evtType[posRead];
		// The event is read before the read position moves on, so lastEvent and lastKey describe
		// the returned key.
		lastKey = evtKeys[posRead];
	
		// Move reading position 1 position forward
		// Sets to 0 when getting to max
		posRead++;
		if (posRead == BUFFER_SIZE) {
			posRead = 0;
		}
		// The buffer counts as empty once the reader catches up with the writer.
		hasMoreKeys = posRead != posWrite;
		return lastKey;
	}

	public void removeAllEvents()
	{
		// Pending events are dropped by moving the reader up to the writer; the slots themselves
		// are left as they are.
		this.posRead = this.posWrite;
		hasMoreKeys = false;
	}
	
	/**
	 * Adds a new event to the Event Buffer
	 * Do not call this method without synchronization (see #keyEvent())
	 */
	private void addKey(byte type, int k) {
		evtKeys[posWrite] = k;
		evtType[posWrite] = type;
		posWrite++;
		if (posWrite == BUFFER_SIZE) {
			posWrite = 0;
		}
		// mark the buffer as having pending events
		hasMoreKeys = true;
	}
	
	/**
	 * keyEvent is synchronized, and addKey relies on being reached only through it.
	 */
	public synchronized void keyEvent(int type, int keyCode) {
		switch (type) {
		case KEY_RELEASED:
		case KEY_PRESSED:
			int numberKey = getNumericKeyForKeycode(keyCode);
			if (numberKey != -1) {
				// KEYCODE_STAR maps to index 10, and NUMBERS_CHARS.charAt(10) is '*', so '*' is
				// stored as the key.
				addKey((byte) type, NUMBERS_CHARS.charAt(numberKey));
			}else{
				char actionKey = getActionByKeyCode(keyCode);
					addKey((byte) type, actionKey);
			}
			break;
		case POINTER_PRESSED:
		case POINTER_RELEASED:
		case POINTER_DRAGGED:
			// For pointer events the keyCode argument is stored unchanged.
			addKey((byte) type, keyCode);
			break;
		}
	}
	
	private int getNumericKeyForKeycode(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_0:
			return 0;
		case KeyEvent.KEYCODE_1:
			return 1;
		case KeyEvent.KEYCODE_2:
			return 2;
		case KeyEvent.KEYCODE_3:
			return 3;
		case KeyEvent.KEYCODE_4:
			return 4;
		case KeyEvent.KEYCODE_5:
			return 5;
		case KeyEvent.KEYCODE_6:
			return 6;
		case KeyEvent.KEYCODE_7:
			return 7;
		case KeyEvent.KEYCODE_8:
			return 8;
		case KeyEvent.KEYCODE_9:
			return 9;
		case KeyEvent.KEYCODE_STAR:
			return 10;
		case KeyEvent.KEYCODE_POUND:
			return 11;
		default:
			return -1;
		}
	}
	
	private char getActionByKeyCode(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_SOFT_LEFT:
			return KEY_SOFT_LEFT;
		case KeyEvent.KEYCODE_SOFT_RIGHT:
			return KEY_SOFT_RIGHT;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			return KEY_FIRE;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return KEY_LEFT;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return KEY_RIGHT;
		case KeyEvent.KEYCODE_DPAD_UP:
			return KEY_UP;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return KEY_DOWN;
		case KeyEvent.KEYCODE_BACK:
			return KEY_BACK;
		}
		// Any key code not listed above, such as a volume key, falls through to NO_KEY.
		return NO_KEY;
	}


}
