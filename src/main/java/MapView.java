/*
 * Renders a staggered isometric tile map into two 300x300 off-screen buffers and copies the
 * current one to the screen. The build methods fill cells, a 44x14 grid of linear map indices (x *
 * mapHeight + y, or -1 off the map). drawAllLayers paints the base, object and attribute layers
 * from that grid through the sprite sheets in sprites. moveAndRender redraws into the buffer that
 * is not shown and flips frameIndex, while offsetX and offsetY shift where paint places the
 * buffer. Setting the static dirty flag makes the next paint rebuild buffer 0 from scratch, and
 * renderSprites draws objects near the grid centre straight onto the target Graphics.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapView implements GameConstants {
    /**
     * Grid row and column of the view centre; they set where the build methods start the grid and
     * which slots renderSprites redraws.
     */
    private static int centerRow = 18;
    private static int centerCol = 4;
    /**
     * All four layers are indexed [x][y] with x below GameCanvas.mapWidth and y below mapHeight;
     * the get*Tile methods read them by linear index.
     */
    public static byte[][] baseLayer;  //地图底层
    public static byte[][] attrLayer;  //地图附属层
    public static byte[][] objectLayer; //地图游戏对象层
    public static byte[][] flagLayer;

    /**
     * Shift of the buffer on screen; each single-tile scroll moves it by half a cell (16, 8), and
     * resetFrame puts it back to (-6, 0).
     */
    public int offsetX, offsetY;
    private int cellW, cellH;
    private Image frameImage0, frameImage1;
    private Graphics frameGraphics0, frameGraphics1;

    private static int rowCount = 44;
    private static int colCount = 14;
    /**
     * cells[row][col] holds x * mapHeight + y of the map tile shown in that slot, or -1; it is
     * static, so every instance shares it and each constructor call replaces it.
     */
    private static int[][] cells; //绘制cell列表
    /**
     * 0 means frameImage0 is on screen and 1 means frameImage1; moveAndRender always draws into
     * the other buffer before flipping.
     */
    private int frameIndex; //绘制frame的标识
    private int bufferWidth, bufferHeight;
    /**
     * Pixel origin of slot (0,0) inside a buffer, set once by the constructor.
     */
    private int originX;
    private int originY;

    /**
     * Set by quest code after editing objectLayer; paint then calls resetFrame and clears it.
     */
    public static boolean dirty = false;
    /**
     * Sheet slots as read here: 0 base tiles, 1-6 and 8-11 objects on maps below 11, 12, 13, 6, 8
     * and 10 objects from map 11 up, 7 attribute overlays.
     */
    public static Sprite[] sprites;
    GameCanvas game;

    public MapView(GameCanvas game) {
		this.game=game;
        offsetX = -6;
        offsetY = 0;
        cellW = 32;
        cellH = 16;
        frameIndex = 0;
        bufferWidth = 300;
        bufferHeight = 300;
        cells = new int[rowCount][colCount];
        if(frameImage0==null)
        frameImage0 = Image.createImage(bufferWidth, bufferHeight);
        if(frameImage1==null)
        frameImage1 = Image.createImage(bufferWidth, bufferHeight);
        frameGraphics0 = frameImage0.getGraphics();
        frameGraphics1 = frameImage1.getGraphics();
        // (-16, -8) is minus half a cell each way, so slot (0,0) starts half a tile above and left
        // of the buffer corner.
        setOrigin(-16, -8);
        sprites=new Sprite[15];
    }
	
	
	/**
	 * Fills cells from GameCanvas.tileRow and tileCol: row 2i starts at map (x+i, y+i) and row
	 * 2i+1 at (x+i+1, y+i), so consecutive rows alternate between two diagonals one map row apart.
	 * With tileRow 20 and tileCol 10, x = 7 and y = 5: row 0 starts at (7,5), row 1 at (8,5), row
	 * 2 at (8,6).
	 */
	public void buildGridBottom() {
		int x,y;
		// With centerRow 18, both branches give 9, so x = tileRow - 13 and y = tileCol - 5. The
		// branches differ only for an odd centerRow.
		if(centerCol%2==0)
		x=GameCanvas.tileRow-centerCol-centerRow/2;
		else
		x=GameCanvas.tileRow-centerCol-(centerRow+1)/2;
		y=GameCanvas.tileCol+centerCol-centerRow/2;
        for (int i = 0; i < rowCount / 2; i++) {
			setCellRow(x+i, y+i, i << 1, cells);
			
			setCellRow(x+i+1,y+i,(i<<1)+1,cells);
		}
    }
	
	/**
	 * Runs the same steps as buildGridBottom and yields the same cells.
	 */
	public void buildGridTop() {
		int x,y;
		if(centerCol%2==0)
		x=GameCanvas.tileRow-centerCol-centerRow/2;
		else
		x=GameCanvas.tileRow-centerCol-(centerRow+1)/2;
		y=GameCanvas.tileCol+centerCol-centerRow/2;
        for (int i = 0; i < rowCount / 2; i++) {
			setCellRow(x+i, y+i, i << 1, cells);
			
			setCellRow(x+i+1,y+i,(i<<1)+1,cells);
		}
    }

    /**
     * Walks a map diagonal: each column step adds one to the map row and subtracts one from the
     * map col. With x=2, y=5 and mapHeight 10, the columns give 25, 34, 43 and so on. Slots off the
     * map get -1.
     */
    private void setCellRow(int x, int y, int i, int[][] grid) {
        for (int c = 0; c < colCount; c++) {
			
			// Only slots whose map coordinate lies inside mapWidth by mapHeight get an index, so
			// every non-negative entry is a valid linear index.
			if(x+c>=0 && y-c>=0 && x+c<GameCanvas.mapWidth && y-c<GameCanvas.mapHeight)
			{
            grid[i][c] = (x+c) * GameCanvas.mapHeight + y-c;
			}else
			grid[i][c] = -1;
        }
    }

    /**
     * Repaints buffer 0 from scratch and shows it with the offset back at its start value; buffer
     * 1 is only cleared here and gets content on the next moveAndRender.
     */
    public void resetFrame() {
        offsetX = -6;
        offsetY = 0;
        frameGraphics0.setClip(0, 0, frameImage0.getWidth(), frameImage0.getHeight());
        frameGraphics1.setClip(0, 0, frameImage1.getWidth(), frameImage1.getHeight());
		frameGraphics0.setColor(0,0,0);
        frameGraphics0.fillRect(0, 0, frameImage0.getWidth(), frameImage0.getHeight());
        frameGraphics1.fillRect(0, 0, frameImage1.getWidth(), frameImage1.getHeight());
		
        drawAllLayers(frameGraphics0);
        frameIndex = 0;
    }
	

    /**
     * Draws the layers into the buffer that is not on screen, steps the offset for the move (i,
     * j), then flips frameIndex so the next paint shows the new buffer.
     */
    public void moveAndRender(int i, int j) {


        if (frameIndex == 0) {
            renderScrolled(frameGraphics1, frameImage0, i, j);
        } else if (frameIndex == 1) {
            renderScrolled(frameGraphics0, frameImage1, i, j);
        }
        frameIndex = 1 - frameIndex;
    }

    private void renderScrolled(Graphics graphics, Image image, int i, int j) {
		graphics.setColor(0, 0, 0);
		graphics.setClip(0, 0,
				 bufferWidth, bufferHeight);
		graphics.fillRect(0, 0, bufferWidth, bufferHeight);
        drawAllLayers(graphics);
        
	
	
        // A step along i moves the buffer along one diagonal and a step along j along the other:
        // i=-1 gives (-16, -8), j=-1 gives (+16, -8). Any other pair, including a diagonal or
        // (0,0), leaves the offset as it is.
        if (i == -1 && j == 0) {
            offsetX -= 16;
            offsetY -= 8;
        } else if (i == 1 && j == 0) {
            offsetX += 16;
            offsetY += 8;
        } else if (j == -1 && i == 0) {
            offsetX += 16;
            offsetY -= 8;
        } else if (j == 1 && i == 0) {
            offsetX -= 16;
            offsetY += 8;
        }
    }


    public void scrollBy(int dx, int dy) {
        offsetX += dx;
        offsetY += dy;
    }

    /**
     * Decodes a linear index as [i / mapHeight][i % mapHeight]; with mapHeight 10, index 34 reads
     * baseLayer[3][4]. Indices outside the map, including -1, give 0, which every draw treats as
     * empty.
     */
    public static byte getBaseTile(int i) {
        if (isInBounds(i)) {
			 return baseLayer[i / GameCanvas.mapHeight][i % GameCanvas.mapHeight];
        }
        return 0;
    }

    public static byte getObjectTile(int i) {
        if (isInBounds(i)) {
			 return objectLayer[i / GameCanvas.mapHeight][i % GameCanvas.mapHeight];
        } 
        return 0;
    }

	//!!! 给attrLayer用的
    private static byte getAttrTile(int i) {
        if (isInBounds(i)) {
			return attrLayer[i / GameCanvas.mapHeight][i % GameCanvas.mapHeight];
        } else {
            return 0;
        }
    }

    public static byte getFlagTile(int i) {
        if (isInBounds(i)) {
            return flagLayer[i / GameCanvas.mapHeight][i % GameCanvas.mapHeight];
        } else {
            return 0;
        }
    }

    private static boolean isInBounds(int i) {
        // The non-short-circuit | evaluates both comparisons; the result equals that of ||.
        if (i < 0 | i >= GameCanvas.mapWidth * GameCanvas.mapHeight) {
            return false;
        }
        return true;
    }

    /**
     * Rebuilds buffer 0 when dirty, then blanks a 300x300 area and draws the current buffer at the
     * offset less 2 in x and 4 in y; screenX and screenY apply the same shift so directly drawn
     * objects line up. MIDP treats anchor 0 as TOP|LEFT.
     */
    public void paint(Graphics graphics) {
        if (dirty) {
            resetFrame();
            dirty = false;
        }
        graphics.setClip(-10, -10, 300, 300);
		graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 300, 300);

        if (frameIndex == 0) {
            graphics.drawImage(frameImage0, offsetX - 2, offsetY - 2-2, 0);
        } else {
            graphics.drawImage(frameImage1, offsetX - 2, offsetY - 2 -2, 0);
        }
    }

    /**
     * Screen x of an object in slot (i, j): the buffer x used by drawObjectRow (cellOffsetX + 16)
     * plus offsetX and the -2 that paint applies.
     */
    public int screenX(int i, int j) {
        return offsetX + cellOffsetX(i, j) + 16 - 2;
    }

    /**
     * Screen y matching drawObjectRow's rowOffsetY + 8 after paint's shift of offsetY - 4.
     */
    public int screenY(int i) {
        return offsetY + rowOffsetY(i) + 8 - 2-2;
    }

    /**
     * Odd rows sit half a cell (16 px) right of even rows, giving the staggered layout; with
     * originX -16, row 3 col 2 gives -16 + 64 + 16 = 64.
     */
    private int cellOffsetX(int row, int col) {
        if ((row % 2) != 0) {
            return originX + col * cellW + cellW / 2;
        } else {
            return originX + col * cellW;
        }
    }

    /**
     * Each grid row is half a cell high (8 px); with originY -8, row 3 lands at y 16.
     */
    private int rowOffsetY(int i) {
        return originY + (i * cellH) / 2;
    }

    private void setOrigin(int i, int j) {
        originX = i;
        originY = j;
    }

    /**
     * Paints three full passes in order, base, then objects, then attributes, so any object covers
     * all base tiles and any attribute covers all objects, whatever their rows.
     */
    private void drawAllLayers(Graphics graphics) {
        graphics.setColor(0, 0,0);
        graphics.setClip(0, 0, bufferWidth, bufferHeight);
        graphics.fillRect(0, 0, bufferWidth, bufferHeight);
        for (int i = 0; i < cells.length; i++) {
            drawBaseRow(graphics, i, 0, cells[i].length);
        }
        for (int i = 0; i < cells.length; i++) {
            drawObjectRow(graphics, i, 0, cells[i].length);
        }

        for (int i = 0; i < cells.length; i++) {
            drawAttrRow(graphics, i, 0, cells[i].length);
        }
    }

    /**
     * Redraws the objects of eleven slots below the grid centre, rows 19 to 24 in columns 3 and 4,
     * straight onto graphics at their screen positions. The visible flags of the sheets those
     * slots may use are set to 1 before and back to 0 after, so they are 1 only during this call.
     * Sheets 1-5 (maps below 11), 12-13 (map 11 up) and 6 are read without null checks and must be
     * non-null.
     */
    public void renderSprites(Graphics graphics) {
		if(GameCanvas.mapId<11)
		{
			sprites[1].visible=1;
			sprites[2].visible=1;
			sprites[3].visible=1;
			sprites[4].visible=1;
			sprites[5].visible=1;
		}else
		{
			sprites[12].visible=1;
			sprites[13].visible=1;
		}
		sprites[6].visible=1;
		if(sprites[8]!=null)
		sprites[8].visible=1;
		if(sprites[9]!=null)
		sprites[9].visible=1;
		if(sprites[10]!=null)
		sprites[10].visible=1;
		if(sprites[11]!=null)
		sprites[11].visible=1;
		if(GameCanvas.mapId==1||GameCanvas.mapId==5)
		sprites[7].visible=1;

        drawTileSprite(graphics, centerRow + 1, centerCol - 1);
        drawTileSprite(graphics, centerRow + 1, centerCol);
        drawTileSprite(graphics, centerRow + 2, centerCol);
        drawTileSprite(graphics, centerRow + 2, centerCol - 1);
        drawTileSprite(graphics, centerRow + 3, centerCol - 1);
        drawTileSprite(graphics, centerRow + 3, centerCol);
        drawTileSprite(graphics, centerRow + 4, centerCol - 1);
        drawTileSprite(graphics, centerRow + 4, centerCol);
        drawTileSprite(graphics, centerRow + 5, centerCol - 1);
        drawTileSprite(graphics, centerRow + 5, centerCol);
        drawTileSprite(graphics, centerRow + 6, centerCol);
		
		if(GameCanvas.mapId<11)
		{
			sprites[1].visible=0;
			sprites[2].visible=0;
			sprites[3].visible=0;
			sprites[4].visible=0;
			sprites[5].visible=0;
		}else
		{
			sprites[12].visible=0;
			sprites[13].visible=0;
		}
		sprites[6].visible=0;
		if(sprites[8]!=null)
		sprites[8].visible=0;
		if(sprites[9]!=null)
		sprites[9].visible=0;
		if(sprites[10]!=null)
		sprites[10].visible=0;
		if(sprites[11]!=null)
		sprites[11].visible=0;
		if(GameCanvas.mapId==1||GameCanvas.mapId==5)
		sprites[7].visible=0;
    }

    /**
     * Uses the same id-to-sheet mapping as drawObjectRow but draws at screenX and screenY; an
     * attribute frame is added only when the slot also holds an object. Ids are signed bytes, so
     * only 1 to 127 pass the > 0 test. Example on a map below 11: id 40 falls in 32-43, so sheet 4
     * draws frame 40 - 1 - 31 = 8.
     */
    private void drawTileSprite(Graphics graphics, int i, int j) {
        int k = screenX(i, j);
        if (cells[i][j] != -1 && getObjectTile(cells[i][j]) > 0) {
			if(GameCanvas.mapId<11)
			{
				if (getObjectTile(cells[i][j]) <= 12) {
					sprites[1].drawFrame(graphics, k, screenY(i), getObjectTile(cells[i][j]) - 1);
				} else if (getObjectTile(cells[i][j]) <= 24) {
					sprites[2].drawFrame(graphics, k, screenY(i), getObjectTile(cells[i][j]) - 1 - 12);
				}else if (getObjectTile(cells[i][j]) <= 31) {
					
			 sprites[3].drawFrame(graphics, k, screenY(i), getObjectTile(cells[i][j]) - 1 - 24);
				}else if (getObjectTile(cells[i][j]) <= 43) {
					
			 sprites[4].drawFrame(graphics, k, screenY(i), getObjectTile(cells[i][j]) - 1 - 31);
				}else if (getObjectTile(cells[i][j]) <= 49) {
					
			 sprites[5].drawFrame(graphics, k, screenY(i), getObjectTile(cells[i][j]) - 1 - 43);
				}else if (getObjectTile(cells[i][j]) <= 52) {
					
			 sprites[6].drawFrame(graphics, k, screenY(i), getObjectTile(cells[i][j]) - 1 - 49);
				}else if (getObjectTile(cells[i][j]) <= 57) {
					if(sprites[8]!=null)
			 sprites[8].drawFrame(graphics, k, screenY(i), getObjectTile(cells[i][j]) - 1 - 52);
				}else if (getObjectTile(cells[i][j]) <= 58) {
					if(sprites[9]!=null)
			 sprites[9].drawFrame(graphics, k, screenY(i), getObjectTile(cells[i][j]) - 1 - 57);
				}else if (getObjectTile(cells[i][j]) <= 60) {
					if(sprites[10]!=null)
			 sprites[10].drawFrame(graphics, k, screenY(i), getObjectTile(cells[i][j]) - 1 - 58);
				}else{
					if(sprites[11]!=null)
			 sprites[11].drawFrame(graphics, k, screenY(i), getObjectTile(cells[i][j]) - 1 - 60);
				}
			}else
			{
			

				if (getObjectTile(cells[i][j]) <= 6) {
					sprites[12].drawFrame(graphics, k, screenY(i), getObjectTile(cells[i][j]) - 1);
				} else if (getObjectTile(cells[i][j]) <= 10) {
					sprites[13].drawFrame(graphics, k, screenY(i), getObjectTile(cells[i][j]) - 1 - 6);
				}else if (getObjectTile(cells[i][j]) <= 13) {
					
			 sprites[6].drawFrame(graphics, k, screenY(i), getObjectTile(cells[i][j]) - 1 - 10);
				}else if (getObjectTile(cells[i][j]) <= 15) {
					if(sprites[8]!=null)
			 sprites[8].drawFrame(graphics, k, screenY(i), getObjectTile(cells[i][j]) - 1 - 13);
				}else{
					if(sprites[10]!=null)
			 sprites[10].drawFrame(graphics, k, screenY(i), getObjectTile(cells[i][j]) - 1 - 15);
				}
			}
			if(getAttrTile(cells[i][j]) > 0 && sprites[7]!=null)
			 sprites[7].drawFrame(graphics, k, screenY(i), getAttrTile(cells[i][j]) - 1);
        }
    }

    /**
     * Skips the last two grid rows, so base tiles are drawn for rows 0-41 only while objects and
     * attributes use all 44; base id n draws sheet 0 frame n - 1.
     */
    private void drawBaseRow(Graphics graphics, int i, int j, int k) {
        if (i < cells.length - 2) {
            for (int l = j; l < k; l++) {
                if (cells[i][l] != -1 && getBaseTile(cells[i][l]) > 0) {
					sprites[0].drawFrame(graphics, cellOffsetX(i, l), rowOffsetY(i), getBaseTile(cells[i][l]) - 1);
                }
            }
        }
    }

    /**
     * Object frames are placed half a cell (16, 8) in from the slot corner that cellOffsetX and
     * rowOffsetY give.
     */
    private void drawObjectRow(Graphics graphics, int i, int j, int k) {
        for (int l = j; l < k; l++) {
            if (cells[i][l] != -1 && getObjectTile(cells[i][l]) > 0) {
				// Below map 11, ids 1-12, 13-24, 25-31, 32-43, 44-49, 50-52, 53-57, 58, 59-60 and
				// above 60 go to sheets 1, 2, 3, 4, 5, 6, 8, 9, 10 and 11, each range counting
				// frames from 0.
				if(GameCanvas.mapId<11)
			{
				if (getObjectTile(cells[i][l]) <= 12) {
					sprites[1].drawFrame(graphics, cellOffsetX(i, l)+16, rowOffsetY(i)+8, getObjectTile(cells[i][l]) - 1);
				} else if (getObjectTile(cells[i][l]) <= 24) {
					sprites[2].drawFrame(graphics, cellOffsetX(i, l)+16, rowOffsetY(i)+8, getObjectTile(cells[i][l]) - 1 - 12);
				}else if (getObjectTile(cells[i][l]) <= 31) {
					
			 sprites[3].drawFrame(graphics, cellOffsetX(i, l)+16, rowOffsetY(i)+8, getObjectTile(cells[i][l]) - 1 - 24);
				}else if (getObjectTile(cells[i][l]) <= 43) {
					
			 sprites[4].drawFrame(graphics, cellOffsetX(i, l)+16, rowOffsetY(i)+8, getObjectTile(cells[i][l]) - 1 - 31);
				}else if (getObjectTile(cells[i][l]) <= 49) {
					
			 sprites[5].drawFrame(graphics, cellOffsetX(i, l)+16, rowOffsetY(i)+8, getObjectTile(cells[i][l]) - 1 - 43);
				}else if (getObjectTile(cells[i][l]) <= 52) {
					
			 sprites[6].drawFrame(graphics, cellOffsetX(i, l)+16, rowOffsetY(i)+8, getObjectTile(cells[i][l]) - 1 - 49);
				}else if (getObjectTile(cells[i][l]) <= 57) {
					if(sprites[8]!=null)
			 sprites[8].drawFrame(graphics, cellOffsetX(i, l)+16, rowOffsetY(i)+8, getObjectTile(cells[i][l]) - 1 - 52);
				}else if (getObjectTile(cells[i][l]) <= 58) {
					if(sprites[9]!=null)
			 sprites[9].drawFrame(graphics, cellOffsetX(i, l)+16, rowOffsetY(i)+8, getObjectTile(cells[i][l]) - 1 - 57);
				}else if (getObjectTile(cells[i][l]) <= 60) {
					if(sprites[10]!=null)
			 sprites[10].drawFrame(graphics, cellOffsetX(i, l)+16, rowOffsetY(i)+8, getObjectTile(cells[i][l]) - 1 - 58);
				}else{
					if(sprites[11]!=null)
			 sprites[11].drawFrame(graphics, cellOffsetX(i, l)+16, rowOffsetY(i)+8, getObjectTile(cells[i][l]) - 1 - 60);
				}
			}else
			{
			

				// From map 11 up, ids 1-6, 7-10, 11-13, 14-15 and above 15 go to sheets 12, 13, 6,
				// 8 and 10.
				if (getObjectTile(cells[i][l]) <= 6) {
					sprites[12].drawFrame(graphics, cellOffsetX(i, l)+16, rowOffsetY(i)+8, getObjectTile(cells[i][l]) - 1);
				} else if (getObjectTile(cells[i][l]) <= 10) {
					sprites[13].drawFrame(graphics, cellOffsetX(i, l)+16, rowOffsetY(i)+8, getObjectTile(cells[i][l]) - 1 - 6);
				}else if (getObjectTile(cells[i][l]) <= 13) {
					
			 sprites[6].drawFrame(graphics, cellOffsetX(i, l)+16, rowOffsetY(i)+8, getObjectTile(cells[i][l]) - 1 - 10);
				}else if (getObjectTile(cells[i][l]) <= 15) {
					if(sprites[8]!=null)
			 sprites[8].drawFrame(graphics, cellOffsetX(i, l)+16, rowOffsetY(i)+8, getObjectTile(cells[i][l]) - 1 - 13);
				}else{
					if(sprites[10]!=null)
			 sprites[10].drawFrame(graphics, cellOffsetX(i, l)+16, rowOffsetY(i)+8, getObjectTile(cells[i][l]) - 1 - 15);
				}
			}
            }
        }
    }

    /**
     * No -1 check is needed because getAttrTile(-1) is out of range and returns 0; unlike
     * drawTileSprite, attributes are drawn here whether or not the slot has an object.
     */
    private void drawAttrRow(Graphics graphics, int i, int j, int k) {
        for (int l = j; l < k; l++) {
            if (getAttrTile(cells[i][l]) > 0 && sprites[7]!=null) {
					 sprites[7].drawFrame(graphics, cellOffsetX(i, l)+16, rowOffsetY(i)+8, getAttrTile(cells[i][l]) - 1);
            }
        }
    }
    /**
     * Drops every sheet reference and requests a collection; sheets the draw methods read without
     * null checks must be assigned again before the next draw.
     */
    void clearSprites()
    {
		for(int i=0;i<sprites.length;i++)
		sprites[i]=null;
		System.gc();
    }
}
