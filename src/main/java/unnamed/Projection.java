/*
 * Builds and queries one horizontal section of a level. It fills a grid of tile indices (mapRows
 * rows) from repeated row templates and spawn entries, and a two-row tileFlags grid that holds
 * tile types and corner bits for collision. build() must run before any tile query or drawing,
 * because it allocates both grids; it also appends decoration objects to objects, which cleanup()
 * strips again before releasing the grids. Static fields hold the shared viewport and visible row
 * window, set by setViewport and computeWindow and read by every drawing method and
 * screen-coordinate helper. isSolid, hasTileBit and slideAlongTile combine to decide whether a
 * sprite can move or stand at a column.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Projection
{
	// per game mode and top layer image: vertical offset of the layer
	private final static int[][] spriteYOffsets =
	{
		{ 64, 64 },
		{ 32, 32 },
		{ 64, 64 },
		{ 32, 64 }
	};
	/**
	 * Pixel edge of a square tile; row positions, column math and the drawBackground repeat step
	 * of tileSize << 4 all derive from it.
	 */
	public static int tileSize = 32;
	// row -> vertical tile start pixel offset
	private static final int[] rowPixelOffsets = new int[]{ 30, 22, 22 };
	public final static int[] spawnKinds = { 2, 2, 2, 2, 0 };
	public final static int[] spawnLayers = { 1, 2, 1, 1, 3 };
	// per game mode and row: side image index (-1 = none)
	private final static int[][] backgroundTiles =
	{
		{0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 1, 1, 0},
		{0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0},
		{-1, -1, -1, -1, 0, 1, 2}
	};
	/**
	 * low nibble - top layer image, high nibble - background layer (15 = none)
	 */
	public byte flags;
	// indexed by (tile type << 1) + squat
	public final static boolean[] solidTable =
	{ false, false,
	  true, true,
	  false, false,
	  true, true,
	  
	  true, false,
	  false, false,
	  false, false,
	  false, false,
	  
	  false, false,
	  true, true,
	  false, false
	};
	/**
	 * Map row j uses tileFlags[max(0, j - rowBase)], so with rowBase 4, row 5 reads slot 1 and
	 * every row up to 4 shares slot 0.
	 */
	public static byte rowBase = 4;
	/**
	 * Lowest row shown in bottom view; computeWindow aligns its bottom edge with the view bottom.
	 */
	public static byte maxRow = 5;
	
	/**
	 * Sets the row count of every section and the pixel height of one section (tileSize *
	 * mapRows); rowTemplates is sized from it when an instance is created.
	 */
	public static int mapRows = 7;
	public short offsetX;
	/**
	 * Fixed point: the constructor stores x * tileSize << 10 and the drawing code reads it back
	 * with >> 8.
	 */
	public int posX;
	/**
	 * Fixed point with 8 fraction bits; currentRow divides by the section height to recover the
	 * section index.
	 */
	public int posY;
	public short mapColumns;
	/**
	 * Per map row, an index into GameData.tileTemplates that build() repeats across the row, or -1
	 * for an empty row; every entry is 0 until assigned.
	 */
	public byte[] rowTemplates = new byte[ mapRows ];
	// per entry: tile, row, columns...
	public byte[][] spawnData = null;
	/**
	 * Allocated by build() and set to null by cleanup(); -1 marks a cell with no tile image.
	 */
	public byte[][] tiles;
	// per column: high nibble - tile type, low nibble - corner bits
	public byte[][] tileFlags;
	///////////////////////////
	public static int visibleColumns;
	public static int visibleRows;
	
	/**
	 * Viewport rectangle in screen pixels, set by setViewport.
	 */
	public static int originX;
	public static int originY;
	public static int viewWidth;
	public static int viewHeight;
	
	/**
	 * firstRow is inclusive and lastRow exclusive; drawTiles and drawBackground draw only the rows
	 * in this range.
	 */
	public static int firstRow;
	public static int lastRow;
	/**
	 * Pixels by which the row window is shifted up to fit the view; screenY and screenYOfRow
	 * subtract it.
	 */
	public static int scrollOffset;
	///////////////////////////
	public Vector respawnTemplates = new Vector(), objects = new Vector();
	// per trigger: column << 8 | type
	public short[] triggerData;
	/**
	 * Parallel to triggerData; build() applies only the triggers whose entry is true.
	 */
	public boolean[] triggerEnabled;
	
	/**
	 * Each entry pairs two objects at index 0 and 1, which drawLinks connects with lines.
	 */
	public GameObject[][] linkedPairs;
	/**
	 * One mark per pair; it stops the second end of a pair from drawing it again in the same
	 * frame, until clearLinkMarks resets it.
	 */
	public boolean[] linkDrawn;

	public boolean built;
	/**
	 * The floor the player came from, or startLevelIndex when the level has just begun; only
	 * then does a script run its built-in first event.
	 */
	public int prevIndex;
	public static int startLevelIndex = -1;
	
	/**
	 * x is a tile column and y a section index, both scaled to fixed point; e.g. x = 3 gives posX
	 * = 96 << 10, and y = 1 gives posY = 224 << 8 with 32-pixel tiles and 7 rows.
	 */
	public Projection(int x, int y, int columns)
    {
		posX = x * tileSize << 10;
		posY = y * tileSize * mapRows << 8;
		mapColumns = (short)columns;
    }

	/**
	 * Same scaling as the other constructor, and also sets the layer nibbles in flags.
	 */
	public Projection(int x, int y, int columns, byte flags)
    {
		posX = x * tileSize << 10;
		posY = y * tileSize * mapRows << 8;
		mapColumns = (short)columns;
		this.flags = flags;
    }
	
	public final void build()
	{
		// A fresh grid is needed on every build because cleanup() sets tiles to null.
		tiles = new byte[ mapRows ][ mapColumns ];
		System.out.println("COMPUTE TILE MAP...");
		for(int i = 0; i < mapRows; i++)
		{
			if(rowTemplates[ i ] != -1)
			{
	           	// Repeats the template across the row: for mapColumns 10 and a 4-tile template, j
	           	// runs 0 to 2 and copies 4, 4 and 2 tiles. When mapColumns is an exact multiple,
	           	// the last pass copies zero tiles at offset mapColumns, which arraycopy accepts.
	           	for(int j = 0; j < mapColumns / GameData.tileTemplates[ rowTemplates[ i ] ].length + 1; j++)
				{
	           		System.arraycopy(GameData.tileTemplates[ rowTemplates[ i ] ], 0, tiles[ i ], j * GameData.tileTemplates[ rowTemplates[ i ] ].length, Math.min(GameData.tileTemplates[ rowTemplates[ i ] ].length, mapColumns - j * GameData.tileTemplates[ rowTemplates[ i ] ].length));
				}
			}
			else
			for(int j = 0; j < mapColumns; j++)
				tiles[ i ][ j ] = -1;
		}
		// SPAWN TEMPLATES
		for(int i = 0; i < spawnData.length; i++)
		{
			// Runs after the templates, so spawn tiles overwrite template tiles; each column byte
			// goes through GameData.columnIndex first. spawnData must be non-null here.
			final byte tile = spawnData[ i ][ 0 ], row = spawnData[ i ][ 1 ];
			for(int j = 2; j < spawnData[ i ].length; j++)
				tiles[ row ][ GameData.columnIndex(spawnData[ i ][ j ]) ] = tile;
		}
		System.out.println("COPY RESPAWN BUFFER...");
		for(int i = 0; i < this.respawnTemplates.size(); i++)
		{
			// A new Bullet is built from each template and appended, so the template objects
			// themselves never enter objects.
			final Bullet tmp = new Bullet((Bullet)GameData.elementAt(respawnTemplates, i));
			System.out.println("ADD RESPAWNABLE " + tmp);
			objects.addElement(tmp);
		}
		// Only two flag rows are kept, shared through max(0, j - rowBase); zeroed cells read as
		// tile type 0, which solidTable marks passable.
		tileFlags = new byte[ 2 ][ mapColumns ];
		System.out.println("ADD TRIGGERS...");
		if(triggerData != null)
		for(int i = 0; i < triggerData.length; i++)
		if(triggerEnabled[ i ])
		{
			// The column comes from the high byte; the low byte is the type, which reads as -1
			// when it is 0xff.
			final int pos = (triggerData[ i ] >> 8 & 0xff);
			// A type other than -1 gives high nibble 8 with the type's low four bits as corner
			// bits, so 0x13 stores 0x83. A type of -1 stores tile type 7 with no corners. Both
			// flag rows of the column receive the same value.
			final byte type = (byte)(triggerData[ i ] & 0xff);
			System.out.println(pos);
			////////////////////////////
			if(type != -1)
				tileFlags[ 0 ][ pos ] = tileFlags[ 1 ][ pos ] = (byte)(1 << 7 | type & 0xf);
			else
				 tileFlags[ 0 ][ pos ] = tileFlags[ 1 ][ pos ] = 7 << 4;
			System.out.println("ADD TRIGGER " + type + " AT " + pos);
		}
		System.out.println("UPDATE PHYSICS...");
		// Runs before any decoration is appended, so decorations never get spawnEffects.
		for(int i = 0; i < objects.size(); i++)
			GameData.elementAt(objects, i).spawnEffects();
		System.out.println("ADD GRAPHIC OBJECTS (PER OBJ)...");
		// Walks backwards, so decorations appended inside the loop lie beyond the current index
		// and are never visited.
		for(int i = objects.size() - 1; i >= 0; i--)
		{
			final GameObject tmp = GameData.elementAt(objects, i);
 			// The switch key has the type in the high byte and the subtype in the low byte.
 			switch(tmp.type << 8 | tmp.subtype)
			{
				case 0 << 8 | 0:
				case 0 << 8 | 1:
					// In game mode 4 the subtype-13 companion sits on the object's own row instead
					// of one cell above it.
					if(GameData.gameMode != 4)
					objects.addElement(new GameObject((byte) 0, (byte) 10, this, tmp.cellX - 1, tmp.cellY - 1));
					else
					objects.addElement(new GameObject((byte) 0, (byte) 13, this, tmp.cellX - 1, tmp.cellY));
					break;
				case 0 << 8 | 4:
				case 0 << 8 | 5:
					// Subtypes 4 and 5 get a subtype-9 companion one cell to the right.
					objects.addElement(new GameObject((byte) 0, (byte) 9, this, tmp.cellX + 1, tmp.cellY));
					break;
			}
		}
		System.out.println("ADD GRAPHIC OBJECTS (PER TILE)...");
		// Scans every cell and, per game mode, adds a type-3 object for certain tile indices,
		// written as high * 16 + low; modes without a case add nothing.
		for(int i = 0; i < tiles.length; i++)
		for(int j = 0; j < tiles[ i ].length; j++)
 		switch(GameData.gameMode)
		{
			case 0:
				switch(tiles[ i ][ j ])
				{
					case 1 * 16 + 2:
					{
						final GameObject tmp = new GameObject((byte) 3, (byte) 1, this, j, i);
						objects.addElement(tmp);
					}
					break;
					case 1 * 16 + 14:
					{
						final GameObject tmp = new GameObject((byte) 3, (byte) 0, this, j, i);
						objects.addElement(tmp);
					}
					break;
					case 2 * 16 + 0:
					{
						final GameObject tmp = new GameObject((byte) 3, (byte) 3, this, j, i);
						objects.addElement(tmp);
					}
					break;
					case 2 * 16 + 1:
					{
						final GameObject tmp = new GameObject((byte) 3, (byte) 2, this, j, i);
						objects.addElement(tmp);
					}
					break;
				}
			break;
			case 1:
				switch(tiles[ i ][ j ])
				{
					case 0 * 16 + 5:
					case 1 * 16 + 1:
					{
						final GameObject tmp = new GameObject((byte) 3, (byte) 4, this, j, i);
						objects.addElement(tmp);
					}
					break;
					case 2 * 16 + 1:
					case 2 * 16 + 5:
					case 2 * 16 + 7:
					case 3 * 16 + 3:
					{
						final GameObject tmp = new GameObject((byte) 3, (byte) 5, this, j, i);
						objects.addElement(tmp);
					}
					break;
				}
			break;
			case 2:
				switch(tiles[ i ][ j ])
				{
				case 0 * 16 + 4:
				{
					final GameObject tmp = new GameObject((byte) 3, (byte) 7, this, j, i);
					objects.addElement(tmp);
				}
				break;
				case 0 * 16 + 5:
				{
					final GameObject tmp = new GameObject((byte) 3, (byte) 6, this, j, i);
					objects.addElement(tmp);
				}
				break;
				case 0 * 16 + 13:
				{
					final GameObject tmp = new GameObject((byte) 3, (byte) 8, this, j, i);
					objects.addElement(tmp);
				}
				break;
				case 0 * 16 + 14:
				{
					final GameObject tmp = new GameObject((byte) 3, (byte) 9, this, j, i);
					objects.addElement(tmp);
				}
				break;
				case 1 * 16 + 4:
				{
					final GameObject tmp = new GameObject((byte) 3, (byte) 2, this, j, i);
					objects.addElement(tmp);
				}
				break;
				}
			break;
		}
		// correct draw order
		GameData.sortByDepth(objects, false);
		// Set only after the objects, decorations included, have been sorted into draw order.
		built = true;
	}

	/**
	 * Reverses build(). It removes the type-3 subtype 0 to 9 and type-0 subtype 9, 10 and 13
	 * objects that build() appends, and removes type-5 objects that have bit 30 of packedState set
	 * or no health left. A surviving type-5 object in any frame other than 0 or 1 has its motion
	 * reset and is moved back to 0. Finally both tile grids are released.
	 */
	public final void cleanup()
	{
		for(int i = 0; i < objects.size(); i++)
		{
			final GameObject obj = GameData.elementAt(objects, i);
			switch(obj.type)
			{
				case 3:
					switch(obj.subtype)
					{
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
							GameData.removeObject(objects, obj);
							// Stepping i back after a removal stops the loop from skipping the
							// object that moves into slot i.
							i--;
						break;
					}
				break;
				case 0:
					switch(obj.subtype)
					{
						case 9:
						case 10:
						case 13:
							GameData.removeObject(objects, obj);
							i--;
						break;
					}
				break;
				case 5:
					// Type-5 objects are handled as Bullets in this branch.
					if((obj.packedState & 0x40000000) != 0)
					{
						System.out.println("REMOVE RESPAWNABLE : " + obj);
						GameData.removeObject(objects, obj);
						i--;
					}
					else
					if(((Bullet)obj).health <= 0)
					{
						System.out.println("REMOVE DEAD : " + obj);
						GameData.removeObject(objects, obj);
						i--;
					}
					else
					if(((Bullet)obj).getFrame() != 0 && ((Bullet)obj).getFrame() != 1)
					{
						((Bullet)obj).resetMotion();
						((Bullet)obj).setFrame((byte) 0, true, true);
					}
				break;
			}
		}
		// Tile queries and drawing need build() again after this, because both grids are now null.
		tiles = null;
		tileFlags = null;
	}
	
	/**
	 * set the layers
	 *
	 */
	public static void setViewport(int _originX, int _originY, int _viewWidth, int _viewHeight)
	{
		originX = _originX;
		originY = _originY;
		viewWidth = _viewWidth;
		viewHeight = _viewHeight;
		// Two extra columns cover the partly visible tiles at both edges when the scroll is not a
		// multiple of tileSize; drawTiles draws exactly this many columns.
		visibleColumns = viewWidth / tileSize + 2;
		// Game state 7 shows every row; any other state works out a window from the view height.
		computeWindow(GameData.currentState == 7);
	}
	
	/**
	 * logical computation of first/last visible row (screen coordinates)
	 */
	public static void computeWindow(boolean allRows)
	{
		if(allRows)
		{
			visibleRows = mapRows;
			// show all rows
			firstRow = 0;
			lastRow = mapRows;
		}
		else
		{
			// The extra row covers a partly visible row; e.g. viewHeight 128 with 32-pixel tiles
			// gives 5.
			visibleRows = Math.min(mapRows, viewHeight / tileSize + 1);
			// is center view
			if(visibleRows > 5)
			{
				// More than five rows centres the window; visibleRows is raised to match the
				// parity of mapRows so the surplus splits evenly. E.g. 6 becomes 7 with 7 map
				// rows, which gives firstRow 0.
				if((visibleRows & 1) != (mapRows & 1))
					++visibleRows;
				firstRow = Math.max(0, mapRows - visibleRows >> 1);
			}
			// is bottom view
			else
				firstRow = Math.max(0, maxRow + 1 - visibleRows);
		    // Exclusive end. In bottom view with 5 rows, firstRow = 5 + 1 - 5 = 1 and lastRow 6,
		    // so the window ends at maxRow.
		    lastRow = Math.min(mapRows, firstRow + visibleRows);
		}
 		// Surplus window pixels over the view, halved when centred: 7 rows in a 208-pixel view
 		// give (224 - 208) >> 1 = 8. If rows firstRow to maxRow would still overhang the view, the
 		// next step pins maxRow's bottom edge to the view bottom; all 7 rows in a 128-pixel view
 		// move from 48 to 6 * 32 - 128 = 64.
 		scrollOffset = visibleRows * tileSize - viewHeight >> (visibleRows > 5 ? 1 : 0);
 		// align on bottom
 		if((maxRow - firstRow + 1) * tileSize - scrollOffset > viewHeight)
 			scrollOffset = (maxRow + 1) * tileSize - viewHeight;
	}
	
	public final int currentRow()
	{
		// Undoes the constructor's y scaling, negated: posY = 224 << 8 gives -224 / 224 = -1.
		return -(posY >> 8) / (tileSize * mapRows);
	}
	
	/**
	 * map x position to screen x position
	 */
	public static int screenX(final int scroll, final int x)
	{
		// scroll is the camera x in map pixels, and the result is relative to originX.
		return originX + x - scroll;
	}
	
	public static int screenY(final int scroll, final int y)
	{
		// Rows above firstRow are cut off, scrollOffset moves the window up, and scroll subtracts
		// a vertical camera offset.
		return -firstRow * tileSize + originY - scrollOffset + y - scroll;
	}

	public static int screenYOfRow(final int scroll, final int row)
	{
		// Top edge of a row on screen; the same sum as screenY for y = row * tileSize.
		return (row - firstRow) * tileSize + originY - scrollOffset - scroll;
	}

	public static int rowToY(int row)
	{
		// Valid only for rows rowBase - 1 to rowBase + 1, because rowPixelOffsets has three
		// entries; row 4 gives 4 * 32 + 22 = 150.
		return row * tileSize + rowPixelOffsets[ row - (rowBase - 1) ];
	}
	
	public final int columnAt(final int screenX)
	{
		// Clamped to the map, so an x past either edge gives the first or last column; x = 70
		// gives column 2.
		return Math.max(0, Math.min(mapColumns - 1, screenX / tileSize));
	}
	
	public static int rowAt(final int y)
	{
		// Clamped to rows 0 to mapRows - 1 in the same way.
		return Math.max(0, Math.min(mapRows - 1, y / tileSize));
	}
	
	/**
	 * get the outer next column left
	 */
	public final int columnLeftOf(final int x)
	{
		return columnAt(x - tileSize);
	}
	
	public final int columnRightOf(final int x)
	{
		// Column one tile beyond a screen width to the right of x, clamped to the last column.
		return columnAt(x + GameData.canvasWidth + tileSize);
	}
	
	public static int offsetInTile(final int tile, final int x)
	{
		// Offset of x within column tile; x = 70 in column 2 gives 6.
		return x - tile * tileSize;
	}
	
	private static int tileRemainder(final int row, final int y)
	{
		return y - row * tileSize;
	}
	
	public final void clearLinkMarks()
	{
		// With no link data there are no marks to reset.
		if(linkDrawn == null)
			return;
		for(int i = 0; i < linkDrawn.length; i++)
			linkDrawn[ i ] = false;
	}
	
	public final void drawLinks(Graphics g, int screenX, int screenY, GameObject of, int kind)
	{
		final int id;
		// kind (type << 8 | subtype) tells which end of a pair the object is: 11 means index 0, and
		// 1024 to 1026 mean index 1; any other value draws nothing.
		switch(kind)
		{
			case 11:
				id = 0;
			break;
			case 1024:
			case 1025:
			case 1026:
				id = 1;
			break;
			default:
				return;
		}
		for(int i = 0; i < linkedPairs.length; i++)
		if(of == linkedPairs[ i ][ id ])
		{
			// A pair already drawn this frame returns at once, which ends the whole search.
			if(linkDrawn[ i ])
				return;
			////////////////////////////////
			final GameObject target = linkedPairs[ i ][ 1 - id ];
			g.setColor(0xff0000);
			// Both branches draw the same shape: two red lines from 18 pixels above the index-0
			// object to points 16 pixels left and right of the index-1 object, using pixelX and
			// pixelY with their 8 fraction bits removed.
			if(id == 0)
			{
				g.drawLine(screenX(screenX, of.pixelX >> 8), screenY(screenY, of.pixelY >> 8) - 18, screenX(screenX, target.pixelX >> 8) + 16, screenY(screenY, target.pixelY >> 8));
				g.drawLine(screenX(screenX, of.pixelX >> 8), screenY(screenY, of.pixelY >> 8) - 18, screenX(screenX, target.pixelX >> 8) - 16, screenY(screenY, target.pixelY >> 8));
			}
			else
			{
				g.drawLine(screenX(screenX, target.pixelX >> 8), screenY(screenY, target.pixelY >> 8) - 18, screenX(screenX, of.pixelX >> 8) + 16, screenY(screenY, of.pixelY >> 8));
				g.drawLine(screenX(screenX, target.pixelX >> 8), screenY(screenY, target.pixelY >> 8) - 18, screenX(screenX, of.pixelX >> 8) - 16, screenY(screenY, of.pixelY >> 8));
			}
			// No break follows, so any later pair that contains the same object is drawn as well.
			linkDrawn[ i ] = true;
		}
	}
	
	/////////////////////////////
	
	public final void drawTopLayer(Graphics g, int screenX, int screenY)
	{
        // DRAW BG LAYERS
		if((flags & 15) != 15)
        {
        	// Parallax at 8/10 of the scroll. For a positive scroll sum, % puts c1 in (-width, 0],
        	// so the first copy starts at or left of the screen edge; e.g. sum 300 and width 176
        	// give -240 % 176 = -64.
        	int c1 = (-(screenX + (posX >> 8)) * 8 / 10) % GameData.backgroundLayers[ flags & 15 ].getWidth();
        	do
        	{
        		// Copies are drawn rightwards until the screen width is covered. The y offset per
        		// game mode and layer passes through screenY, and anchor 0 means top-left in MIDP.
        		g.drawImage(GameData.backgroundLayers[ flags & 15 ], c1, screenY(screenY, spriteYOffsets[ GameData.gameMode ][ flags & 15 ]), 0);
        	}
        	while ((c1 += GameData.backgroundLayers[ flags & 15 ].getWidth()) < GameData.canvasWidth);
        }
	}
	
	public final void drawBackground(Graphics g, int screenX, int screenY)
	{
        // High nibble 15 turns the side images off.
        if ((this.flags >> 4 & 15) == 15)
        	return;
        // Parallax at 14/10 of the scroll. & 0x1ff wraps even negative values into 0 to 511,
        // matching the 512-pixel step below when tiles are 32 pixels.
        for (int c1 = (-(screenX + (this.posX >> 8)) * 14 / 10) & 0x1ff;;)
        {
        	for(int j = firstRow; j < lastRow; j++)
        	if(backgroundTiles[ GameData.gameMode ][ j ] != -1)
        		g.drawImage(GameData.sideImages[ backgroundTiles[ GameData.gameMode ][ j ] ], c1 - GameData.sideImages[ backgroundTiles[ GameData.gameMode ][ j ] ].getWidth(), screenYOfRow(screenY, j), 0);
        	// Each pass draws, for every visible row whose backgroundTiles entry is not -1, that
        	// row's side image with its right edge at c1; passes stop once c1 - 32 reaches the
        	// screen width.
        	if((c1 += tileSize << 4) - 32 >= GameData.canvasWidth)
        		break;
        }
	}

	public final void drawTiles(Graphics g, int screenX, int screenY)
	{
		// rem is the scroll inside the first column, and every tile is shifted left by it; screenX
		// 70 starts at column 2 shifted 6 pixels.
		final int horizontalOffset = screenX / tileSize, horizontalOffsetMax = horizontalOffset + visibleColumns, rem = screenX % tileSize;
		// Black is set once, for the rectangles that fill columns outside the map.
		g.setColor(0x000000);
		for (int i = horizontalOffset; i < horizontalOffsetMax; i++)
		for(int j = firstRow; j < lastRow; j++)
        if(i >= 0 && i < mapColumns)
        {
        	// Cells holding -1 are skipped, so whatever was drawn underneath stays visible.
        	if(tiles[ j ][ i ] != -1)
        		g.drawImage(GameData.tileImages[ tiles[ j ][ i ] ], (i - horizontalOffset) * tileSize + originX - rem, screenYOfRow(screenY, j), Graphics.LEFT | Graphics.TOP);
        }
		// column outside the map
        else
        	g.fillRect((i - horizontalOffset) * tileSize + originX - rem, screenYOfRow(screenY, j), tileSize, tileSize);
	}

	/**
	 * Replaces the tile type in the high nibble with k and keeps the corner bits; cells outside
	 * the map are ignored.
	 */
	public final void setTileFlags(int i, final int j, final int k)
	{
		if(j < 0 || j >= mapRows || i < 0 || i >= mapColumns)
			return;
		tileFlags[ Math.max(0, j - rowBase) ][ i ] &= 0xf;
		tileFlags[ Math.max(0, j - rowBase) ][ i ] |= k << 4;
	}
	
	///////////////////////////////////////////////////
	
	public final int getTileFlags(int horizontal, int j) 
	{
		// With raw flags the stored tile type is returned; otherwise every type except 6 reads as
		// 0.
		if(Bullet.useRawTileFlags) return tileFlags[ Math.max(0, j - rowBase) ][ horizontal ] >> 4 & 0xf;
		else
		if((tileFlags[ Math.max(0, j - rowBase) ][ horizontal ] >> 4 & 0xf) == 6) return 6;
		else
				return 0;
	}
	
	public final boolean isSolid(final int horizontal, final int j, final boolean gSquat)
	{
		// The index is tile type * 2, plus 1 when squatting. Type 4 reads index 8 when standing
		// (solid) and 9 when squatting (passable), so it blocks only a standing sprite.
		return solidTable[ ((tileFlags[ Math.max(0, j - rowBase) ][ horizontal ] >> 4 & 0xf) << 1) + (gSquat ? 1 : 0) ];
	}
		
	/**
	 * hasTileBit tests solidity as if standing, but the first check uses gSquat, so a type-4 cell
	 * passes here for a squatting sprite.
	 */
	public final boolean canPass(int horizontal, int j, final boolean gSquat)
	{
		// is air
		if(!isSolid(horizontal, j, gSquat) || !Bullet.collisionEnabled)
			return true;
		// blocked when both a top and a bottom corner are set
		return !((hasTileBit(horizontal, j, 0) || hasTileBit(horizontal, j, 1)) & (hasTileBit(horizontal, j, 2) || hasTileBit(horizontal, j, 3)));
	}
	
	/**
	 * Sets or clears corner bit b (0 to 3) in a cell's low nibble; cells outside the map are
	 * ignored.
	 */
	public final void setTileBit(final int horizontal, final int j, final int b, final boolean set)
	{
		if(j < 0 || j >= mapRows || horizontal < 0 || horizontal >= mapColumns)
			return;
		setTileFlags(horizontal, j, (tileFlags[ Math.max(0, j - rowBase) ][ horizontal ] >> 4));
		if(set)
			tileFlags[ Math.max(0, j - rowBase) ][ horizontal ] |= (1 << b);
		else
			tileFlags[ Math.max(0, j - rowBase) ][ horizontal ] &= ~(1 << b);
	}
	
	private boolean hasTileBit(final int horizontal, final int j, final int i)
	{
		// Corner bits count only on cells solid for a standing sprite, so bits on a passable tile
		// are ignored.
		if(!isSolid(horizontal, j, false))
			return false;
		// Indexes j - rowBase without the max(0, ...) clamp used elsewhere, so only rows from
		// rowBase up are valid here.
		if((tileFlags[ j - rowBase ][ horizontal ] >> i & 1) != 0)
			return true;
		return false;
	}

	/**
	 * Returns the column a sprite reaches on cell (horizontal, j) moving in direction signum, or
	 * -1 when blocked. Moving right, corners 0+3 push one column right and 1+2 one column left,
	 * within the map. tightTurn keeps the column unless both 2 and 3 are set, and blocks when they
	 * stay set; without it, corners 0+1 block. Moving left mirrors this with 0/1 and 2/3 swapped,
	 * and the two diagonal pairs swapped.
	 */
	private int slideAlongTile(int horizontal, final int j, int signum, final boolean tightTurn)
	{
		if(signum > 0)
		{
			if(!isSolid(horizontal, j, false))
				return horizontal;
			if(tightTurn && (!hasTileBit(horizontal, j, 2) || !hasTileBit(horizontal, j, 3)))
				return horizontal;
			if(!tightTurn && hasTileBit(horizontal, j, 0) && hasTileBit(horizontal, j, 1))
				return -1;
			if(hasTileBit(horizontal, j, 0) &&
					hasTileBit(horizontal, j, 3) &&
					horizontal < mapColumns - 1)
				return horizontal + 1;
			if(hasTileBit(horizontal, j, 1) &&
					hasTileBit(horizontal, j, 2) &&
					horizontal > 0)
				return horizontal - 1;
			if(tightTurn && hasTileBit(horizontal, j, 2) && hasTileBit(horizontal, j, 3))
				return -1;
		}
		else
		{
			if(!isSolid(horizontal, j, false))
				return horizontal;
			if(tightTurn && (!hasTileBit(horizontal, j, 0) || !hasTileBit(horizontal, j, 1)))
				return horizontal;
			if(!tightTurn && hasTileBit(horizontal, j, 2) && hasTileBit(horizontal, j, 3))
				return -1;
			if(hasTileBit(horizontal, j, 1) &&
					hasTileBit(horizontal, j, 2) &&
					horizontal < mapColumns - 1)
				return horizontal + 1;
			if(hasTileBit(horizontal, j, 0) &&
					hasTileBit(horizontal, j, 3) &&
					horizontal > 0)
				return horizontal - 1;
			if(tightTurn && hasTileBit(horizontal, j, 0) && hasTileBit(horizontal, j, 1))
				return -1;
		}
		return horizontal;
	}
	
	public final boolean isWalkable(int horizontal, int signum)
	{
		if(!Bullet.collisionEnabled)
			return true;
		// j is rowBase plus the negated GameData.directionTo value, never below rowBase. A tight check
		// on that row comes first, then a loose check one row further in signum's direction, from
		// the column the first check returned.
		final int j = Math.max(0, -GameData.directionTo(signum, true)) + rowBase;
		horizontal = slideAlongTile(horizontal, j, signum, true);
		if(horizontal != -1)
		{
			horizontal = slideAlongTile(horizontal, j + signum, signum, false);
		}
		return horizontal != -1;
	}
	
	/**
	 * Diagonal corner pairs give a step of +1 or -1, swapped by direction; otherwise the result is
	 * GameData.directionTo of 2 for the left half of the tile and 0 for the right half, since (1 -
	 * offset / 16) << 1 with 32-pixel tiles.
	 */
	public final int slopeOffset(final int horizontal, final int j, int signum, int x)
	{
		if(signum >= 0)
		{
			if(hasTileBit(horizontal, j, 0) && hasTileBit(horizontal, j, 1))
				return GameData.directionTo(1 - offsetInTile(horizontal, x) / (tileSize >> 1) << 1, true);
			else
			if(hasTileBit(horizontal, j, 0) && hasTileBit(horizontal, j, 3))
				return -1;
			else
			if(hasTileBit(horizontal, j, 1) && hasTileBit(horizontal, j, 2))
				return 1;
			return GameData.directionTo(1 - offsetInTile(horizontal, x) / (tileSize >> 1) << 1, true);
		}
		else
		{
			if(hasTileBit(horizontal, j, 2) && hasTileBit(horizontal, j, 3))
				return GameData.directionTo(1 - offsetInTile(horizontal, x) / (tileSize >> 1) << 1, true);
			else
			if((hasTileBit(horizontal, j, 0) && hasTileBit(horizontal, j, 3)))
				return 1;
			else
			if(hasTileBit(horizontal, j, 1) && hasTileBit(horizontal, j, 2))
				return -1;
			return GameData.directionTo(1 - offsetInTile(horizontal, x) / (tileSize >> 1) << 1, true);
		}
	}
	
	/**
	 * Clips a horizontal move within tile (horizontal, j). x is the x being tested and y the y
	 * that diagonal edges follow. Moving right, the limit is 0 for corners 0+2,
	 * the y offset within the row for 0+3, tileSize minus that for 1+2, and tileSize otherwise; b
	 * lowers it by one. An offset below the limit is returned unchanged; otherwise the limit is
	 * returned and a solid cell's type is written to collidable.tileType.
	 */
	public final int collideX(int horizontal, int j, int signum, int x, int y, Bullet collidable, boolean b)
	{		
		if(signum >= 0)
		{
			// get end pixel
			final int limit;
			if(hasTileBit(horizontal, j, 0) && hasTileBit(horizontal, j, 2))
				limit = 0; 
			else
			if(hasTileBit(horizontal, j, 0) && hasTileBit(horizontal, j, 3))
				limit = tileRemainder(j, y);
			else
			if(hasTileBit(horizontal, j, 1) && hasTileBit(horizontal, j, 2))
				limit = tileSize - tileRemainder(j, y);
			else
				limit = tileSize;
			if(offsetInTile(horizontal, x) < limit - (b ? 1 : 0))
			{
				return offsetInTile(horizontal, x);
			}
			else
			{
				if(collidable != null && isSolid(horizontal, j, false))
					collidable.tileType = (byte)(tileFlags[ Math.max(0, j - rowBase) ][ horizontal ] >> 4 & 15);
				return limit - (b ? 1 : 0);
			}
		} 
		else
		{
			// Moving left mirrors this with a lower limit that b raises by one. E.g. corners 0+3
			// with y 10 pixels into the row and an x offset of 4: the limit is 10, and 4
			// is not above it, so 10 (or 11 with b) comes back.
			final int limit;
			if((hasTileBit(horizontal, j, 1) && hasTileBit(horizontal, j, 3)))
				limit = tileSize;
			else
			if((hasTileBit(horizontal, j, 1) && hasTileBit(horizontal, j, 2)))
				limit = tileSize - tileRemainder(j, y);
			else
			if((hasTileBit(horizontal, j, 0) && hasTileBit(horizontal, j, 3)))
				limit = tileRemainder(j, y);
			else
				limit = 0;
			if(offsetInTile(horizontal, x) > limit + (b ? 1 : 0))
			{
				return offsetInTile(horizontal, x);
			}
			else
			{
				if(collidable != null && isSolid(horizontal, j, false))
					collidable.tileType = (byte)(tileFlags[ Math.max(0, j - rowBase) ][ horizontal ] >> 4 & 15);
				return limit + (b ? 1 : 0);
			}
		}
	}
}
