/*
 * Base node of a window tree with two lazily created lists: children, which are stacked
 * sub-windows that get key input and open/close events, and components, which are drawn and
 * destroyed with their owner. Window events climb through event() from parent to parent, and the
 * default implementation drops them at a window with no parent unless a subclass overrides event.
 * Key input goes down to the most recently added child at each level and reaches keyEventHandler
 * only on a window with no children. draw paints components only, not children.
 */
package cn.zaldelor.window;

import android.app.Activity;

import cn.zaldelor.engine.ICanvas;

import java.util.Collection;
import java.util.Iterator;

import javolution.util.FastList;

public abstract class AbstractWindow implements IWindow {
	/**
	 * Null until the first add; the last element counts as the topmost child for key routing.
	 */
	private Collection<IWindow> children;
	private Collection<IWindow> components;
	private AbstractWindow parent;
	private boolean focusUpdate = true;
	private boolean focused;
	private boolean fullScreen = false;

	/**
	 * The child must be an AbstractWindow, because the cast is needed to set its parent. WIN_OPEN
	 * is raised from this window, so it climbs from here.
	 */
	public void add(IWindow child) {
		if (this.children == null) {
			this.children = new FastList().shared();
		}
		this.children.add(child);
		((AbstractWindow) child).parent = this;
		event(IWindow.EVT_WIN, child, new Integer(IWindow.WIN_OPEN));
	}

	public void addComponent(IWindow component) {
		if (this.components == null) {
			this.components = new FastList().shared();
		}
		((AbstractWindow) component).parent = this;
		this.components.add(component);
	}

	/**
	 * A window found in its parent's children is destroyed, loses focus and reports WIN_CLOSE to
	 * the parent. Otherwise it is handled as a component and removed through removeComponent,
	 * which destroys it. A window with no parent is left as it is.
	 */
	public void close() {
		boolean removed = false;
		if (this.parent != null) {
			if (this.parent.children != null) {
				if (this.parent.children.remove(this)) {
					destroy();
					if (hasFocus()) {
						onFocusChanged(false);
					}
					removed = true;
				}
			}
			if (removed) {
				this.parent.event(IWindow.EVT_WIN, this, new Integer(IWindow.WIN_CLOSE));
			} else {
				this.parent.removeComponent(this);
			}
		}
	}

	public boolean contains(IWindow obj) {
		return this.children == null ? false : this.children.contains(obj);
	}

	public void destroy() {
	}

	public void draw(ICanvas c) {
		if (this.components != null) {
			Iterator it = this.components.iterator();
			while (it.hasNext()) {
				IWindow wid = (IWindow) it.next();
				wid.draw(c);
			}
		}
	}

	/**
	 * By default this only forwards to the parent, so at a root window with no override the event
	 * is dropped.
	 */
	public void event(int type, Object source, Object data) {
		if (this.parent != null) {
			this.parent.event(type, source, data);
		}
	}

	public String formCallback(Activity wnd) {
		return null;
	}

	public Collection<IWindow> getChilds() {
		return this.children;
	}

	public boolean hasFocus() {
		return this.focused;
	}

	public boolean isFocusUpdate() {
		return this.focusUpdate;
	}

	public boolean isFullScreen() {
		return this.fullScreen;
	}

	public void keyEventHandler(int key, int state) {
	}

	public void msgEventHandler(Object data) {
	}

	/**
	 * The loop keeps only the last element, so keys go to the most recently added child, and from
	 * there recursively down.
	 */
	public void notifyKeyEvent(int key, int state) {
		IWindow current = null;
		if (this.children != null) {
			Iterator it = this.children.iterator();
			while (it.hasNext()) {
				current = (IWindow) it.next();
			}
		}
		if (current == null) {
			keyEventHandler(key, state);
		} else {
			current.notifyKeyEvent(key, state);
		}
	}

	public void onFocusChanged(boolean hasFocus) {
		this.focused = hasFocus;
	}

	/**
	 * Each child's own subtree is emptied before the child is destroyed. WIN_CLOSE is raised on
	 * the child itself, so it climbs from the child through this window.
	 */
	public void removeAll() {
		IWindow child;
		Iterator it;
		if (this.children != null) {
			it = this.children.iterator();
			while (it.hasNext()) {
				child = (IWindow) it.next();
				this.children.remove(child);
				child.removeAll();
				child.destroy();
				if (child.hasFocus()) {
					child.onFocusChanged(false);
				}
				child.event(IWindow.EVT_WIN, child, new Integer(IWindow.WIN_CLOSE));
			}
			this.children.clear();
		}
		if (this.components != null) {
			it = this.components.iterator();
			while (it.hasNext()) {
				child = (IWindow) it.next();
				child.destroy();
			}
			this.components.clear();
		}
	}

	/**
	 * destroy runs only when the component was actually in the list; null or unknown components
	 * are ignored.
	 */
	public void removeComponent(IWindow component) {
		if (this.components != null && component != null) {
			if (this.components.remove(component)) {
				component.destroy();
			}
		}
	}

	public void setFocusUpdate(boolean focusUpdate) {
		this.focusUpdate = focusUpdate;
	}

	public void setFullScreen(boolean fullscreen) {
		this.fullScreen = fullscreen;
	}

	public void tick() {
	}

	public void winEventHandler(int data) {
	}
}
