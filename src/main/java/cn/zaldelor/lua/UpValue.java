/*
 * Reads and writes one value, held in slot index of thread's objectStack while thread is non-null,
 * or in its own value field once thread is null.
 */
package cn.zaldelor.lua;

public final class UpValue {
	public int index;
	public LuaThread thread;
	public Object value;

	public final Object getValue() {
		if (this.thread == null) {
			return this.value;
		}
		return this.thread.objectStack[this.index];
	}

	public final void setValue(Object newValue) {
		if (this.thread == null) {
			this.value = newValue;
		} else {
			this.thread.objectStack[this.index] = newValue;
		}
	}
}
