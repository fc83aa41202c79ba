/*
 * Reads an animation from a resource stream into per-action, per-frame arrays, shared through
 * ResourceManager by path with a use count. Playback state stays with the caller as a packed short
 * holding the frame index in bits 8-14 and the elapsed ticks in bits 0-7. nextFrame advances that
 * value, and isActionEnd tests it. draw, getCollisionBox and getAttackBox read the frame it points
 * at. dispose releases the image once the last user is gone.
 */
package cn.zaldelor.engine;

import java.io.DataInputStream;

import cn.zaldelor.lua.ResourceManager;

/**
 * 动画：若干动作，每个动作由定时的帧组成，帧由图片块拼成，可带碰撞框和攻击框。
 * 动画对象没有播放状态：调用者保存打包的帧值 (帧序号 << 8 | 已播放的 tick)，总在 0..0x7FFF 之内。
 * <p>
 * .xani 格式（大端，DataInputStream）：
 * u1 图片名长度, 图片名 (ASCII)；u2 动作数；每个动作：u1 帧数；每帧：
 * u1 持续 tick 数，u1 块数，每块 s2 sx, s2 sy, s2 w, s2 h（图片中的源矩形）, s2 dx, s2 dy（块左上角相对锚点即脚下的位置，图朝右）；
 * u1 框标志 (bit0 有碰撞框，bit1 有攻击框)，随后依次为各框的 s2 x1, y1, x2, y2（相对锚点，不翻转）。
 */
public class Animation {
	private BitmapRef image;
	/** [动作][帧] 的持续 tick 数 */
	private short[][] durations;
	/** [动作][帧] 的块，每块 6 个值 */
	private short[][][] pieces;
	/**
	 * Each frame's entry is either null or four shorts; box copies them into a new int array.
	 */
	private short[][][] collisionBoxes;
	private short[][][] attackBoxes;
	private int refCount;

	/**
	 * 读入动画文件，同一路径共享一个对象
	 * @return 路径为 null 或读入失败时为 null
	 */
	public static Animation load(final String path) {
		if (path == null) {
			return null;
		}
		Animation ret = null;
		DataInputStream dis = null;
		try {
			// A cached instance is returned with its count raised, without reading the stream.
			ret = (Animation) ResourceManager.get(path);
			if (ret != null) {
				ret.refCount++;
				return ret;
			}
			dis = ResourceManager.getInstance().getResourceAsStream(path);
			ret = new Animation();
			ret.image = ResourceManager.getBitmapRef(ImageModule.readString(dis));
			int actionCount = dis.readUnsignedShort();
			ret.durations = new short[actionCount][];
			ret.pieces = new short[actionCount][][];
			ret.collisionBoxes = new short[actionCount][][];
			ret.attackBoxes = new short[actionCount][][];
			for (int i = 0; i < actionCount; i++) {
				int frameCount = dis.readUnsignedByte();
				ret.durations[i] = new short[frameCount];
				ret.pieces[i] = new short[frameCount][];
				ret.collisionBoxes[i] = new short[frameCount][];
				ret.attackBoxes[i] = new short[frameCount][];
				for (int j = 0; j < frameCount; j++) {
					// A zero duration is stored as 1; nextFrame and isActionEnd treat the two
					// alike.
					ret.durations[i][j] = (short) Math.max(1, dis.readUnsignedByte());
					// Each piece takes six shorts, so a frame with 3 pieces reads 18.
					ret.pieces[i][j] = readShorts(dis, dis.readUnsignedByte() * 6);
					int flags = dis.readUnsignedByte();
					if ((flags & 1) != 0) {
						ret.collisionBoxes[i][j] = readShorts(dis, 4);
					}
					if ((flags & 2) != 0) {
						ret.attackBoxes[i][j] = readShorts(dis, 4);
					}
				}
			}
			// The object is cached only after the whole file has parsed; any exception returns
			// null and caches nothing.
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

	private static short[] readShorts(DataInputStream dis, int count) throws java.io.IOException {
		short[] ret = new short[count];
		for (int i = 0; i < count; i++) {
			ret[i] = dis.readShort();
		}
		return ret;
	}

	/** 从打包的帧值取出帧序号 */
	public static int getFrame(short frame) {
		// Masking with 0x7F drops the sign bit, so indexes run from 0 to 127; 0x0203 gives frame
		// 2.
		return (frame >> 8) & 0x7F;
	}

	private int frameCount(int action) {
		// An out-of-range action counts as having no frames, so callers return early or fall back
		// to defaults.
		return action < 0 || action >= durations.length ? 0 : durations[action].length;
	}

	/**
	 * 画动作 action 的当前帧，锚点在 (x,y)；flipX 时以 x 为轴左右翻转
	 */
	public void draw(ICanvas g, int x, int y, int action, int frame, int reserved, boolean flipX) {
		int fi = getFrame((short) frame);
		if (fi >= frameCount(action)) {
			return;
		}
		short[] p = pieces[action][fi];
		for (int i = 0; i < p.length; i += 6) {
			// When flipped, the offset is mirrored around x and drawRegion mirrors the piece about
			// that point, so a 20-wide piece at dx 10 covers x-30 to x-10.
			g.drawRegion(image.getBitmap(), p[i], p[i + 1], p[i + 2], p[i + 3], flipX ? 2 : 0,
					flipX ? x - p[i + 4] : x + p[i + 4], y + p[i + 5], 0);
		}
	}

	/**
	 * 前进一个 tick，最后一帧结束后回到第 0 帧
	 * @return 新的帧值
	 */
	public short nextFrame(int action, int frame) {
		int count = frameCount(action);
		int fi = getFrame((short) frame);
		if (fi >= count) {
			return 0;
		}
		// Trace: 0x0102 (frame 1, tick 2) with a duration of 3 gives tick 3, which moves to
		// 0x0200. Going past the last frame wraps to 0.
		int tick = (frame & 0xFF) + 1;
		if (tick >= durations[action][fi]) {
			tick = 0;
			if (++fi >= count) {
				fi = 0;
			}
		}
		return (short) (fi << 8 | tick);
	}

	/** 当前是否为最后一帧的最后一个 tick；动作无效或帧越界时也为 true */
	public boolean isActionEnd(int action, int frame) {
		int count = frameCount(action);
		int fi = getFrame((short) frame);
		// True on the last frame when one more tick would finish it. With 3 frames and a 3-tick
		// last frame, 0x0202 is the end and 0x0201 is not. With no frames, count-1 is -1 and fi >=
		// count holds.
		return fi >= count - 1 && (fi >= count || (frame & 0xFF) + 1 >= durations[action][fi]);
	}

	/** 帧序号 frameIndex 的打包帧值 */
	public short setActCurrentFrame(int action, int frameIndex) {
		// Clamps the index into the action's frames with tick 0; an action with no frames yields
		// 0.
		return (short) (Math.max(0, Math.min(frameIndex, frameCount(action) - 1)) << 8);
	}

	public int[] getCollisionBox(int action, int frame) {
		return box(collisionBoxes, action, frame);
	}

	public int[] getAttackBox(int action, int frame) {
		return box(attackBoxes, action, frame);
	}

	private int[] box(short[][][] boxes, int action, int frame) {
		int fi = getFrame((short) frame);
		if (fi >= frameCount(action) || boxes[action][fi] == null) {
			return null;
		}
		short[] b = boxes[action][fi];
		return new int[] { b[0], b[1], b[2], b[3] };
	}

	public void dispose() {
		// Only the release that brings the count to zero removes the object from the cache and
		// releases the image.
		if (--refCount == 0) {
			ResourceManager.remove(this);
			image.dispose();
		}
	}
}
