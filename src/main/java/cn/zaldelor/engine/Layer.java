package cn.zaldelor.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

/**
 * This class is Map layer information, which
 * is composed of several tile sets.<br>
 * Normally, the most basic layer is where the map
 * is actually located, called the lowest layer.
 * A layer higher than the bottom layer can have same
 * height and width as the bottom layer, It can also
 * have different sizes.<br>
 * Each layer can set its own rolling speeds to make
 * a flat visual effect.<br>
 */
final class Layer {
	/**
	 * Grid height
	 */
	short tileHeight;
	/**
	 * Grid width
	 */
	short tileWidth;
	/**
	 * Row count
	 */
	short rowCount;
	/**
	 * Column count
	 */
	short colCount;
	/**
	 * 2D array of background data
	 */
	short[][] tiles;
	/**
	 * Main image set used
	 */
	BitmapRef tileset;
	/**
	 * 所属地图对象
	 */
	Map map;
	/**
	 * Buffer image
	 */
	private Bitmap buffer = null;
	/**
	 * Buffer widths
	 */
	private int bufferWidth;
	/**
	 * Buffer height
	 */
	private int bufferHeight;
	/**
	 * Buffer column count
	 */
	private int bufferCols;
	/**
	 * Buffer row count
	 */
	private int bufferRows;
	/**
	 * Number of extra tiles cached beyond the visible area
	 */
	private int extraTiles;
	/**
	 * Scroll X-coordinate
	 */
	private int scrollX;
	/**
	 * Scroll Y-coordinate
	 */
	private int scrollY;
	/**
	 * Buffer start drawing coordinates
	 */
	private int offsetX;
	/**
	 * Buffer start drawing coordinates
	 */
	private int offsetY;
	/**
	 * Number of tiles in a row of the main picture
	 */
	private int tilesPerRow;
	/**
	 * Image buffer drawing class
	 */
	private ICanvas canvas;
	/**
	 * Paint that clears the buffer area
	 */
	private Paint paint;

	/**
	 * Draw the indicated tile.
	 * 
	 * @param tileRow int 
	 *           Tile row
	 * @param tileCol int 
	 *           Tile column
	 * @param posX int 
	 *           Draw X-coordinate
	 * @param posY int 
	 *           Draw Y-coordinate
	 */
	private void drawTile(int tileRow, int tileCol, int posX, int posY) {
		// With map looping, indices wrap by remainder. Java keeps the sign, so a negative index
		// stays negative and is rejected below.
		if (map.isMapLoop()) {
			tileRow %= rowCount;
			tileCol %= colCount;
		}
		if (tileRow < 0 || tileRow >= rowCount || tileCol < 0
				|| tileCol >= colCount) {
			return;
		}
		short tileIdx = tiles[tileRow][tileCol];
		// The cell is first cleared to transparent because the ring buffer still holds the tile
		// that scrolled out of this slot; an empty tile (negative value) is left cleared.
		canvas.drawRect(posX, posY, posX + tileWidth,
				posY + tileHeight, paint);
		if (tileIdx < 0) {
			return;
		}
		int x_src = getSourceX(tileRow, tileCol);
		int y_src = getSourceY(tileRow, tileCol);
		// The low 12 bits pick the tileset cell and the top 4 bits the transform; negative values
		// returned above, so bit 15 is clear and transform is 0 to 7.
		int transform = (tiles[tileRow][tileCol] >> 12) & 0xf;
		// With transform bit 0 set the destination point is the cell's bottom edge, and with bit 1
		// its right edge; that corner is what drawRegion receives.
		int tempY = (transform & 1) != 0 ? posY + tileHeight : posY;
		int tempX = (transform & 2) != 0 ? posX + tileWidth : posX;
		canvas.drawRegion(tileset.getBitmap(), x_src, y_src, tileWidth, tileHeight,
				transform, tempX, tempY, 0);
	}

	/**
	 * Draw the specified column (maybe beyond the end)
	 * 
	 * @param col
	 *              Column number to draw
	 * @param firstRow
	 *              First row to draw
	 * @param count
	 *              Rows count
	 * @param bufferX
	 *              Buffer painting X
	 * @param bufferY
	 *              Buffer painting Y
	 */
	private void drawColumn(final int col, final int firstRow, final int count,
			final int bufferX, final int bufferY) {
		// The buffer is a ring: the first count rows run down from bufferY, wrapping by
		// bufferHeight, and the remaining rows restart at the buffer's top edge.
		for (int i = 0; i < count; i++) {
			drawTile(firstRow + i, col, bufferX, (tileHeight * i + bufferY)
					% bufferHeight);
		}
		for (int i = count; i < bufferRows; i++) {
			drawTile(firstRow + i, col, bufferX, (i - count) * tileHeight);
		}
	}

	/**
	 * Draws one piece of the wrapped buffer. A size of zero or less means the piece is not on
	 * screen, and sizes are capped at the target canvas.
	 */
	private static void drawBitmapRegion(ICanvas canvas,Bitmap bitmap,int x_src, int y_src,
			int width, int height, int x_dest, int y_dest) {
		if (width <= 0 || height <= 0) {
			return;
		}
		if (width > canvas.getWidth()) {
			width = canvas.getWidth();
		}
		if (height > canvas.getHeight()) {
			height = canvas.getHeight();
		}
		canvas.drawBitmap(bitmap,new Rect(x_src, y_src, x_src + width, y_src
				+ height), new Rect(x_dest, y_dest,
				x_dest + width, y_dest + height), null);
	}

	/**
	 * Get grid sequences of columns that need to be
	 * beyond screen display.
	 * 
	 * @return int
	 */
	private int getStartColumn() {
		// offsetX is kept a multiple of tileWidth, so this division is exact.
		return offsetX / tileWidth;
	}

	/**
	 * Draw a specified line (may beyond)
	 * 
	 * @param firstCol
	 *            First column to draw
	 * @param row
	 *            Specifies the line number to draw
	 * @param count
	 *            Original columns count
	 * @param bufferX
	 *            Drawing position of buffer
	 * @param bufferY
	 *            Drawing position of buffer
	 */
	private void drawRow(final int firstCol, final int row, final int count,
			final int bufferX, final int bufferY) {
		for (int i = 0; i < count; i++) {
			drawTile(row, firstCol + i, (tileWidth * i + bufferX)
					% bufferWidth, bufferY);
		}
		for (int i = count; i < bufferCols; i++) {
			drawTile(row, firstCol + i, (i - count) * tileWidth, bufferY);
		}
	}

	/**
	 * Get the grid sequences of rows that need to be
	 * beyond screen display.
	 * 
	 * @return int
	 */
	private int getStartRow() {
		return offsetY / tileHeight;
	}

	/**
	 * Get the X coordinate of the tile source image
	 * @param row Tile's row sequence
	 * @param col Tile's column sequence
	 */
	private int getSourceX(int row, int col) {
		// Cells are numbered row by row across the tileset image. With tilesPerRow 8 and 16-pixel
		// tiles, index 19 gives x 48 here and y 32 in getSourceY.
		return (tiles[row][col] & 0xfff) % tilesPerRow * tileWidth;
	}

	/**
	 * Get offsets
	 * @return int
	 */
	private int getOffsetX() {
		// Java's remainder keeps the sign of offsetX, so a negative result is shifted into 0 to
		// bufferWidth-1; -32 with bufferWidth 544 gives 512.
		int temp = offsetX % bufferWidth;
		return temp < 0 ? temp + bufferWidth : temp;
	}

	/**
	 * Get the Y coordinate of the tile source image
	 * @param row Tile's row sequence
	 * @param col Tile's column sequence
	 */
	private int getSourceY(int row, int col) {
		return (tiles[row][col] & 0xfff) / tilesPerRow
				* tileHeight;
	}

	/**
	 * Get offsets
	 * @return int
	 */
	private int getOffsetY() {
		int temp = offsetY % bufferHeight;
		return temp < 0 ? temp + bufferHeight : temp;
	}

	/**
	 * Get the number of rows of grids that need to go beyond display
	 * 
	 * @return int
	 */
	private int getBottomRows() {
		// Rows from offsetY's slot to the buffer's bottom edge before the ring wraps. With
		// bufferHeight 320 and 32-pixel tiles, offsetY 96 gives 7; offsetY -32 gives 11, hence the
		// cap at bufferRows.
		int temp = (bufferHeight - offsetY % bufferHeight)
				/ tileHeight;
		return temp > bufferRows ? bufferRows : temp;
	}

	/**
	 * Get the number of columns of grids that need to go beyond display
	 * 
	 * @return int
	 */
	private int getRightCols() {
		int temp = (bufferWidth - offsetX % bufferWidth)
				/ tileWidth;
		return temp > bufferCols ? bufferCols : temp;
	}

	/**
	 * Release resource
	 */
	final void release() {
		if (tiles != null) {
			for (int i = 0; i < rowCount; i++) {
				tiles[i] = null;
			}
			tiles = null;
		}
		if (tileset != null) {
			tileset.dispose();
			tileset = null;
		}
		buffer = null;
		canvas = null;
	}

	/**
	 * Set map drawing coordinates
	 * @param dx
	 *            X-coordinate
	 * @param dy
	 *            Y-coordinate
	 */
	final void updateScroll(final int dx, final int dy) {
		// Exceptions are printed and swallowed, and the buffer keeps whatever was drawn before the
		// failure.
		try {
			// tilesPerRow is set only here, so updateScroll must run before scrollTo can draw any
			// tile.
			tilesPerRow = tileset.getBitmap().getWidth() / tileWidth;
			this.scrollX = dx;
			this.scrollY = dy;
			if (map.isLayerLoop()) {
				// The window starts one tile before the tile holding dx-1, clamped at 0, and stays
				// a multiple of tileWidth. With tileWidth 32, dx 100 gives 64.
				offsetX = (dx - 1) / tileWidth - 1;
				offsetX *= tileWidth;
				offsetY = (dy - 1) / tileHeight - 1;
				offsetY *= tileHeight;
				offsetX = offsetX < 0 ? 0 : offsetX;
				offsetY = offsetY < 0 ? 0 : offsetY;
				// The window lands in the ring buffer at (getOffsetX, getOffsetY) and wraps, so it
				// is filled as four blocks: up to the right and bottom edges, then the parts
				// wrapped to the left, the top and the top-left corner.
				int rows = getBottomRows();
				int cols = getRightCols();
				for (int i = 0; i < rows; i++) {
					for (int j = 0; j < cols; j++) {
						int tempX = tileWidth * j + getOffsetX();
						int tempY = tileHeight * i + getOffsetY();
						drawTile(getStartRow() + i, getStartColumn() + j,
								tempX, tempY);
					}
				}
				rows = getBottomRows();
				cols = bufferCols - getRightCols();
				for (int i = 0; i < rows; i++) {
					for (int j = 0; j < cols; j++) {
						int tempX = tileWidth * j;
						int tempY = tileHeight * i + getOffsetY();
						drawTile(getStartRow() + i, getStartColumn()
								+ getRightCols() + j, tempX, tempY);
					}
				}
				rows = bufferRows - getBottomRows();
				cols = getRightCols();
				for (int i = 0; i < rows; i++) {
					for (int j = 0; j < cols; j++) {
						int tempX = tileWidth * j + getOffsetX();
						int tempY = tileHeight * i;
						drawTile(getStartRow() + getBottomRows() + i,
								getStartColumn() + j, tempX, tempY);
					}
				}
				rows = bufferRows - getBottomRows();
				cols = bufferCols - getRightCols();
				for (int i = 0; i < rows; i++) {
					for (int j = 0; j < cols; j++) {
						int tempX = tileWidth * j;
						int tempY = tileHeight * i;
						drawTile(getStartRow() + getBottomRows() + i,
								getStartColumn() + getRightCols() + j, tempX,
								tempY);
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Initialize Layer cache
	 * 
	 * @param unitSize int 
	 *            Number of extra tiles to cache
	 * @param width int 
	 *            View's width
	 * @param height int 
	 *            View's height
	 */
	public final void initBuffer(int unitSize, int width, int height) {
		extraTiles = unitSize;
		// The buffer covers the view rounded up to whole tiles plus unitSize spare tiles. With
		// 32-pixel tiles, width 480 and unitSize 2: 64 + 15*32 = 544 pixels, 17 columns.
		bufferWidth = tileWidth * unitSize + ((tileWidth + width - 1) / tileWidth)
				* tileWidth;
		bufferHeight = tileHeight * unitSize
				+ ((tileHeight + height - 1) / tileHeight) * tileHeight;
		bufferCols = bufferWidth / tileWidth;
		bufferRows = bufferHeight / tileHeight;
		// The buffer exists only when layer looping is on, so isLayerLoop must already be set when
		// this runs.
		if (map.isLayerLoop()) {
			buffer = Bitmap.createBitmap(bufferWidth, bufferHeight,Bitmap.Config.ARGB_8888);
			canvas = new GameCanvas(new Canvas(buffer),bufferWidth,bufferHeight);
			paint = new Paint();
			// CLEAR makes the drawRect in drawTile erase a cell to transparent.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		}

	}

	/**
	 * Mapping layer information
	 * @param g
	 *            Canvas to draw on
	 */
	final void drawLayer(ICanvas g) {
		if (map.isLayerLoop()) {
			// Buffer pixel p holds map coordinate p modulo the buffer size, so the scroll position
			// is reduced the same way, with negatives shifted up.
			int posX = scrollX % bufferWidth;
			if (posX < 0) {
				posX += bufferWidth;
			}
			int posY = scrollY % bufferHeight;
			if (posY < 0) {
				posY += bufferHeight;
			}
			int restWidth = bufferWidth - posX;
			int restHeight = bufferHeight - posY;
			// The view is pieced from up to four parts of the ring buffer; a piece whose computed
			// size is zero or negative is skipped.
			drawBitmapRegion(g, buffer, posX, posY, restWidth, restHeight, 0, 0);
			// right
			drawBitmapRegion(g,buffer, 0, posY, g.getWidth() - restWidth,
					restHeight, restWidth, 0);
			// bottom
			drawBitmapRegion(g, buffer, posX, 0, restWidth, g.getHeight()
							- restHeight, 0, restHeight);
			// bottom right
			drawBitmapRegion(g, buffer, 0, 0, g.getWidth() - restWidth,
					g.getHeight() - restHeight, restWidth, restHeight);
		} else {
			// Without a buffer, tiles go straight to g. With 32-pixel tiles, scrollX 40 and width
			// 480: startX -8, firstCol 1, and 16 columns to cover 488 pixels.
			int startX = -scrollX % tileWidth;
			int rowY = -scrollY % tileHeight;
			int firstRow = scrollY / tileHeight;
			int firstCol = scrollX / tileWidth;
			int w = g.getWidth() - startX;
			int h = g.getHeight() - rowY;
			
			int wCount, hCount;
			
			wCount = w % tileWidth != 0 ? w / tileWidth + 1 : w / tileWidth;
			hCount = h % tileHeight != 0 ? h / tileHeight + 1 : h
					/ tileHeight;
			
			for (int i = firstRow; i < firstRow + hCount; i++) {
				int tempX = -scrollX % tileWidth;
				for (int j = firstCol; j < firstCol + wCount; j++) {
					int temMapY = i;
					int temMapX = j;
					if (map.isMapLoop()) {
						temMapY = temMapY % rowCount;
						temMapX = temMapX % colCount;
					}
					// Out-of-range and empty cells still advance tempX so later columns keep their
					// positions.
					if (temMapY < 0 || temMapY >= rowCount || temMapX < 0
							|| temMapX >= colCount|| tiles[temMapY][temMapX] < 0) {
						tempX += tileWidth;
						continue;
					}
					int x_src = getSourceX(temMapY, temMapX);
					int y_src = getSourceY(temMapY, temMapX);
					int transform = (tiles[temMapY][temMapX] >> 12) & 0xf;
					int anchor = g.getAnchor(transform);
					int tempY2 = (transform & 1) == 0 ? rowY : rowY + tileHeight;
					int tempX2 =  (transform & 2) == 0 ? tempX : tempX + tileWidth;
					g.drawRegion(tileset.getBitmap(), x_src, y_src, tileWidth,
							tileHeight, transform, tempX2, tempY2, anchor);
					tempX += tileWidth;
				}
				rowY += tileHeight;
			}
		}
	}

	/**
	 * Map scrolling
	 * @param dx
	 *            X-coordinate
	 * @param dy
	 *            Y-coordinate
	 */
	final void scrollTo(final int dx, final int dy) {
		this.scrollX = dx;
		this.scrollY = dy;
		if (map.isLayerLoop()) {
			// Each call moves the window at most one tile per axis. The column just past the right
			// edge shares the leftmost column's ring slot, so it is drawn there before offsetX
			// advances.
			if (dx > offsetX + tileWidth * extraTiles) {
				drawColumn((offsetX + bufferWidth) / tileWidth,
						getStartRow(), getBottomRows(), getOffsetX(),
						getOffsetY());
				offsetX += tileWidth;
			}
			// Moving left, offsetX is lowered first so getOffsetX names the slot the new leftmost
			// column takes.
			if (dx < offsetX) {
				offsetX -= tileWidth;
				drawColumn(getStartColumn(), getStartRow(), getBottomRows(),
						getOffsetX(), getOffsetY());
			}
			// Rows follow the same ordering as columns.
			if (dy > offsetY + tileHeight * extraTiles) {
				drawRow(getStartColumn(),
						(offsetY + bufferHeight) / tileHeight, getRightCols(),
						getOffsetX(), getOffsetY());
				offsetY += tileHeight;
			}
			if (dy < offsetY) {
				offsetY -= tileHeight;
				drawRow(getStartColumn(), getStartRow(), getRightCols(),
						getOffsetX(), getOffsetY());
			}
		}
	}
}
