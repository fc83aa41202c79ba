/*
 * Reads a list of source rectangles over one shared image and draws any one of them by index
 * through ICanvas.drawRegion. Instances are cached in ResourceManager by path with a use count.
 * load raises the count on a cache hit, and dispose releases the image when it reaches zero.
 */
package cn.zaldelor.engine;

import java.io.DataInputStream;

import cn.zaldelor.lua.ResourceManager;

/**
 * 图片模块：一张图片切成带编号的矩形块。
 * <p>
 * .xmod 格式（大端，DataInputStream）：
 * u1 图片名长度, 图片名 (ASCII)；u2 模块数；每个模块 s2 sx, s2 sy, s2 w, s2 h（图片中的源矩形）。
 */
public class ImageModule {
	private BitmapRef image;
	/**
	 * One row of sx, sy, w and h per module.
	 */
	private short[][] modules;
	private int refCount;

	/**
	 * 读入模块文件，同一路径共享一个对象
	 * @return 读入失败时为 null
	 */
	public static ImageModule load(final String path) {
		if (path == null) {
			return null;
		}
		ImageModule ret = null;
		DataInputStream dis = null;
		try {
			ret = (ImageModule) ResourceManager.get(path);
			if (ret != null) {
				ret.refCount++;
				return ret;
			}
			dis = ResourceManager.getInstance().getResourceAsStream(path);
			ret = new ImageModule();
			ret.image = ResourceManager.getBitmapRef(readString(dis));
			// The module count read here sizes the array before the rectangles are read.
			ret.modules = new short[dis.readUnsignedShort()][4];
			for (int i = 0; i < ret.modules.length; i++) {
				for (int j = 0; j < 4; j++) {
					ret.modules[i][j] = dis.readShort();
				}
			}
			ret.refCount = 1;
			ResourceManager.add(path, ret);
		} catch (Exception e) {
			e.printStackTrace();
			ret = null;
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (Exception e) {
				}
			}
		}
		return ret;
	}

	static String readString(DataInputStream dis) throws java.io.IOException {
		byte b[] = new byte[dis.readUnsignedByte()];
		dis.readFully(b);
		// The bytes are decoded with the platform default charset; Animation uses this same
		// reader.
		return new String(b);
	}

	/**
	 * 画一个模块，锚点作用于模块的宽高；编号无效时不画
	 */
	public void draw(ICanvas g, int x, int y, int moduleId, int anchor) {
		// Out-of-range ids draw nothing.
		if (moduleId < 0 || moduleId >= modules.length) {
			return;
		}
		short[] m = modules[moduleId];
		g.drawRegion(image.getBitmap(), m[0], m[1], m[2], m[3], 0, x, y, anchor);
	}

	public void dispose() {
		if (--refCount == 0) {
			ResourceManager.remove(this);
			image.dispose();
		}
	}
}
