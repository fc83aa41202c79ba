package cn.zaldelor.engine;

/**
 * 地图物理层类。物理层保存所属地图每个网格的物理属性，如阻挡，安全区如等。
 * 物理层的网格数据不会画在地图上。
 */
final class PhysicalLayer {
	/**
	 * Grid height
	 */
	short tileHeight;
	/**
	 * Grid width
	 */
	short tileWidth;
	/**
	 * Total rows count
	 */
	short rowCount;
	/**
	 * Total columns count
	 */
	short colCount;
	/**
	 * Data of physics layer
	 */
     byte[][] flags;
}
