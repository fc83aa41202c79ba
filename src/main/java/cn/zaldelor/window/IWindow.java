/*
 * Contract for a node in a window tree, covering downward key routing, upward event propagation,
 * drawing, child and component management, focus, and lifecycle callbacks.
 */
package cn.zaldelor.window;

import android.app.Activity;

import cn.zaldelor.engine.ICanvas;

import java.util.Collection;

public interface IWindow {
	/**
	 * AbstractWindow raises this event type with WIN_OPEN or WIN_CLOSE, boxed as an Integer, as
	 * the data and the affected window as the source.
	 */
	public static byte EVT_WIN = 0;
	public static int WIN_CLOSE = 0;
	public static int WIN_OPEN = 1;

	void notifyKeyEvent(int key, int state);

	void keyEventHandler(int key, int state);

	void msgEventHandler(Object data);

	void winEventHandler(int data);

	void draw(ICanvas canvas);

	void add(IWindow child);

	void addComponent(IWindow component);

	void close();

	void event(int type, Object source, Object data);

	boolean contains(IWindow window);

	void onFocusChanged(boolean hasFocus);

	boolean hasFocus();
	
	void destroy();

	Collection<IWindow> getChilds();

	boolean isFocusUpdate();

	boolean isFullScreen();

	String formCallback(Activity activity);

	void removeAll();

	void removeComponent(IWindow component);
	
	void setFocusUpdate(boolean focusUpdate);

	void setFullScreen(boolean fullScreen);
	
	void tick();
}
