package cn.zaldelor.engine;

import cn.zaldelor.lua.ResourceManager;

import java.io.DataInputStream;

/**
 * This class represents a game map. A game map
 * is generally composed of a physical information
 * layer and several normal layers. The physical
 * information layer stores the physical attributes
 * of each grid of a map, such as blocking, safe,
 * trap, etc. The layers together store the map's
 * layer information, which is composed of several
 * tile sets.<br>
 * Normally, the most basic layer is where the map
 * is actually located, called the lowest layer.
 * A layer higher than the bottom layer can have same
 * height and width as the bottom layer, it can also
 * have different size.<br>
 * Each layer can set its own rolling speed to make
 * a flat visual effect.
 */
public class Map {
	/**
	 * Map's layers. They can be different at
	 * resolution.
	 */
	private Layer[] layers;
	/**
	 * Map's physical layer
	 */
	private PhysicalLayer physicalLayer;
	/**
	 * Speed at which layers roll
	 */
	private byte[] layerSpeeds;
	/**
	 * Map's width
	 */
	private int width;
	/**
	 * Map's height
	 */
	private int height;
	/**
	 * Scroll X-coordinate
	 */
	private int scrollX;
	/**
	 * Scroll Y-coordinate
	 */
	private int scrollY;
	/**
	 * Whether the map can be cyclically displayed
	 */
	private boolean mapLoop;
	/**
	 * Whether each layer is cyclically displayed
	 */
	private boolean layerLoop;
	/**
	 * Whether to automatically scroll
	 */
	private boolean autoScroll;
	/**
	 * Scroll Step X-coordinate
	 */
	private int scrollStepX;
	/**
	 * Scroll step Y-coordinate
	 */
	private int scrollStepY;
	
	public static final byte PHYLAYER_NONE = 0;

	public static final byte PHYLAYER_HALF = 1;

	public static final byte PHYLAYER_45 = 2;

	public static final byte PHYLAYER_30_1 = 3;

	public static final byte PHYLAYER_30_2 = 4;

	public static final byte PHYLAYER_FULL = 5;

	public static final byte PHYLAYER_6 = 6;

	public static final byte PHYLAYER_7 = 7;

	public static final byte PHYLAYER_8 = 8;

	public static final byte PHYLAYER_9 = 9;

	public static final byte PHYLAYER_10 = 10;

	/**
	 * Get Map object
	 * @param path Map resource file path
	 * @return Map, or null if loading failed
	 */
	public static Map load(final String path) {
		// A loaded map is cached under its path, and later calls return that same object.
		Map ret = null;
		DataInputStream dis = null;
		try {
			ret = (Map) ResourceManager.get(path);
			if (ret != null) {
				return ret;
			}
			// Stream layout: a signed byte layer count, then per layer four shorts (tile height,
			// tile width, rows, columns), a tileset name as an unsigned-byte length plus bytes,
			// and rows*columns shorts row by row.
			dis = ResourceManager.getInstance().getResourceAsStream(path);
			ret = new Map();
			byte layerCount = dis.readByte();
			ret.layers = new Layer[layerCount];
			for (int i = 0; i < layerCount; i++) {
				ret.layers[i] = new Layer();
				ret.layers[i].tileHeight = dis.readShort();
				ret.layers[i].tileWidth = dis.readShort();
				ret.layers[i].rowCount = dis.readShort();
				ret.layers[i].colCount = dis.readShort();
				// Each layer overwrites width and height, so the last layer sets them unless a
				// physical layer follows.
				ret.width = ret.layers[i].tileWidth * ret.layers[i].colCount;
				ret.height = ret.layers[i].tileHeight * ret.layers[i].rowCount;
				int stringLen = dis.readUnsignedByte();
				byte b[] = new byte[stringLen];
				dis.readFully(b, 0, stringLen);
				// The name bytes are decoded with the platform's default charset.
				String tileset = new String(b, 0, stringLen);
				ret.layers[i].tileset = ResourceManager.getBitmapRef(tileset);
				ret.layers[i].tiles = new short[ret.layers[i].rowCount][ret.layers[i].colCount];
				for (int j = 0; j < ret.layers[i].rowCount; j++) {
					for (int k = 0; k < ret.layers[i].colCount; k++) {
						ret.layers[i].tiles[j][k] = dis.readShort();
					}
				}
				// Layers read the loop flags through this reference.
				ret.layers[i].map = ret;
			}
			// A boolean says whether a physical layer follows, with the same four-short header and
			// one byte per cell.
			boolean isPhysicalLayer = dis.readBoolean();
			if (isPhysicalLayer) {
				ret.physicalLayer = new PhysicalLayer();
				ret.physicalLayer.tileHeight = dis.readShort();
				ret.physicalLayer.tileWidth = dis.readShort();
				ret.physicalLayer.rowCount = dis.readShort();
				ret.physicalLayer.colCount = dis.readShort();
				ret.width = ret.physicalLayer.colCount
						* ret.physicalLayer.tileWidth;
				ret.height = ret.physicalLayer.rowCount
						* ret.physicalLayer.tileHeight;
				ret.physicalLayer.flags = new byte[ret.physicalLayer.rowCount][ret.physicalLayer.colCount];
				for (int i = 0; i < ret.physicalLayer.rowCount; i++) {
					for (int j = 0; j < ret.physicalLayer.colCount; j++) {
						ret.physicalLayer.flags[i][j] = dis.readByte();
					}
				}
			}
			// Cached only after the whole stream is read; any failure returns null and caches
			// nothing.
			ResourceManager.add(path, ret);
		} catch (Exception e) {
			e.printStackTrace();
			ret = null;
		} finally {
			// The stream is closed on both success and failure, and errors from close are ignored.
			if (dis != null) {
				try {
					dis.close();
				} catch (Exception e) {
				}
			}
		}
		return ret;
	}

	/**
	 * Get whether each layer is loop displayed
	 *@return boolean
	 */
	final boolean isLayerLoop() {
		return layerLoop;
	}

	/**
	 * Release Map resources
	 */
	public void dispose() {
		ResourceManager.remove(this);
		if (layers != null) {
			for (int i = 0; i < layers.length; i++) {
				// release disposes each layer's tileset, so this Map must not be drawn after
				// dispose.
				layers[i].release();
				layers[i] = null;
			}
		}
		if (physicalLayer != null) {
			PhysicalLayer pl = physicalLayer;
			if (pl.flags != null) {
				for (int i = 0; i < pl.rowCount; i++) {
					pl.flags[i] = null;
				}
				pl.flags = null;
			}
			physicalLayer = null;
		}
		layerSpeeds = null;
	}

	/**
	 * Draw Map
	 * @param g Canvas to draw on
	 */
	public void draw(ICanvas g) {
		// Layers draw in array order, so later layers paint over earlier ones.
		for (int i = 0; i < layers.length; i++) {
			layers[i].drawLayer(g);
		}
	}
    /**
     * Get Map's height
     */
	public int getHeight() {
		return height;
	}

	/**
	 * Get the property data of physical layer at
	 * specified grid
	 * @param row Specified row position
	 * @param col Specified column position
	 * @return PHYLAYER_NONE without a physical layer,
	 *         PHYLAYER_FULL outside the map
	 */
	public int getPhysicalLayerInfo(int row, int col) {
		if (physicalLayer == null) {
			return PHYLAYER_NONE;
		}
		// Cells off the physical grid report PHYLAYER_FULL, and a map without a physical layer
		// reports PHYLAYER_NONE everywhere.
		if (row < 0 || row >= physicalLayer.rowCount || col < 0
				|| col >= physicalLayer.colCount) {
			return PHYLAYER_FULL;
		}
		return physicalLayer.flags[row][col];
	}

	/**
	 * Get scroll step X-coordinate
	 */
	public int getScrollStepX() {
		return scrollStepX;
	}

	/**
	 * Get scroll step Y-coordinate
	 */
	public int getScrollStepY() {
		return scrollStepY;
	}
    /**
     * Get the height of a map grid
     */
	public int getTileH() {
		// The last layer's tile size is used, matching the width and height taken from it when no
		// physical layer exists.
		return layers[layers.length - 1].tileHeight;
	}
    /**
     * Get the width of a map grid
     */
	public int getTileW() {
		return layers[layers.length - 1].tileWidth;
	}
    /**
     * Get Map's width
     */
	public int getWidth() {
		return width;
	}

	/**
	 * Initialize Map layer information. When no
	 * layer speeds are given, every layer's speed is 1.
	 * @param bacLoop boolean 
	 * 				Whether the layers need to loop
	 * @param unitSize int  
	 * 				For each layer, the cache is generated
	 *              with this many extra tiles beyond the
	 *				given width and height
	 * @param loop 
	 * 				Whether to cycle the map
	 * @param layerSpeeds byte[] 
	 * 				Layer rolling speeds
	 * @param viewWidth int 
	 * 				View's width
	 * @param viewHeight int 
	 * 				View's height
	 */
	public void init(final boolean bacLoop, final int unitSize,
			final boolean loop, final byte[] layerSpeeds, final int viewWidth,
			final int viewHeight) {
		// Both flags must be set before initBuffer, which checks isLayerLoop to decide whether to
		// create a buffer.
		this.mapLoop = loop;
		this.layerLoop = bacLoop;
		this.layerSpeeds = new byte[layers.length];
		if (layerSpeeds == null) {
			for (int i = 0; i < layers.length; i++) {
				this.layerSpeeds[i] = 1;
				layers[i].initBuffer(unitSize, viewWidth, viewHeight);
			}
		} else {
			for (int i = 0; i < layers.length; i++) {
				if (i < layerSpeeds.length) {
					this.layerSpeeds[i] = layerSpeeds[i];
				} else {
					// Layers past the end of the given speeds reuse its last value: {1, 2} for
					// four layers gives {1, 2, 2, 2}.
					this.layerSpeeds[i] = layerSpeeds[layerSpeeds.length - 1];
				}
				layers[i].initBuffer(unitSize, viewWidth, viewHeight);
			}
		}
	}

	/**
	 * Initialize map's XY coordinates according to
	 * the specified roll speed.
	 * @param dx Specifies the X-coordinate
	 * @param dy Specifies the Y-coordinate
	 */
	public void initXY(final int dx, final int dy) {
		this.scrollX = dx;
		this.scrollY = dy;
		for (int i = 0; i < layers.length; i++) {
			// Each layer moves at its speed relative to the last layer, which moves one to one.
			// With speeds {1, 2, 4} and dx 100, the layers get 25, 50 and 100 by integer division.
			// init must run first to fill layerSpeeds.
			layers[i].updateScroll(layerSpeeds[i] * dx
					/ layerSpeeds[layers.length - 1], layerSpeeds[i]
					* dy
					/ layerSpeeds[layers.length - 1]);
		}
	}
    /**
     * Whether the map is cyclically displayed
     * @return boolean
     */
	public boolean isMapLoop() {
		return this.mapLoop;
	}

	/**
	 * Turn on auto scroll
	 * @param dx
	 *            X-coordinate amount of each update
	 * @param dy
	 *            Y-coordinate amount of each update
	 */
	public void loopScroll(final int dx, final int dy) {
		this.autoScroll = true;
		this.scrollStepX = dx;
		this.scrollStepY = dy;
	}

	/**
	 * Map scrolling
	 * @param dx
	 * 		    Amount of X-coordinate rolling
	 * @param dy
	 * 		    Amount of Y-coordinate rolling
	 */
	public void scroll(final int dx, final int dy) {
		// Relative to the stored map position, not to any layer's scaled position.
		this.scrollTo(this.scrollX + dx, this.scrollY + dy);
	}

	/**
	 * Scroll map to specified coordinates
	 * @param dx
	 * 			X-coordinate after scrolling
	 * @param dy
	 * 			Y-coordinate after scrolling
	 */
	public void scrollTo(final int dx, final int dy) {
		this.scrollX = dx;
		this.scrollY = dy;
		for (int i = 0; i < layers.length; i++) {
			// Same scaling as initXY, which must run first because it sets each layer's
			// tilesPerRow and buffer window.
			layers[i].scrollTo(layerSpeeds[i] * dx
					/ layerSpeeds[layers.length - 1], layerSpeeds[i] * dy
					/ layerSpeeds[layers.length - 1]);
		}
	}

	/**
	 * Specifies whether the map has auto scroll
	 * @param autoScroll
	 * 			Specifies whether the map automatically scrolls
	 */
	public void setAutoScroll(boolean autoScroll) {
		this.autoScroll = autoScroll;
	}

	/**
	 * Advances the auto scroll by one step when it is on
	 */
	public void tick() {
		// Meant to run once per update; it does nothing until loopScroll or setAutoScroll(true)
		// turns scrolling on.
		if (this.autoScroll) {
			this.scroll(this.scrollStepX, this.scrollStepY);
		}
	}
}
