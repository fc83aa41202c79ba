/*
 * Wraps a Bitmap with a use count. addRef raises the count, and dispose lowers it, removing the
 * wrapper from the ResourceManager cache at zero or below.
 */
package cn.zaldelor.engine;

import android.graphics.Bitmap;

import cn.zaldelor.lua.ResourceManager;

/**
 * 带引用计数的位图，由 ResourceManager 缓存共享。
 */
public class BitmapRef {
	private final Bitmap bitmap;
	private int refCount;

	public BitmapRef(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void addRef() {
		refCount++;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	/** 减少引用，为 0 时从缓存中移除 */
	public void dispose() {
		if (--refCount <= 0) {
			ResourceManager.remove(this);
		}
	}
}
