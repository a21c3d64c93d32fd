/*
 * Draws a scrolled rectangular map of tile numbers taken from a tile sheet. paint adds the layer
 * offset, works out the first visible column and row and how many fit inside both the caller's
 * clip and the mapRight and mapBottom limits. paintTiles then draws each non-empty tile by
 * clipping to its cell and shifting the sheet so the right tile lands there. The caller's clip is
 * saved in the clip fields during paint and restored afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileLayer{

    int   offsetX;

    int offsetY;

    int   tileWidth;

    int                     tileHeight;

    int                     tilesAcross;

    int                     tilesDown;

    int                     pixelHeight;

    int                     pixelWidth;
    
    boolean                 visible       = true;
    
    public Image                   tileSheet;
    
    Graphics                canvasGraphics;
    
    int                     tileGapX;
    
    int                     tileGapY;
    
    int                     colorKey;
    
    int                     paddingX;
    
    int                     paddingY;
    
    int                     spareFlag;
    
    int                     spareCount;
    
    int                     spareIndex;
    
    int                     spareLimit;
    
    int                     spareOffset;

    int                     columns;

    int                     rows;

    byte[]                  tiles;

    /**
     * Pixel limits of the drawing area, passed in as maxX and maxY.
     */
    int                     mapRight;

    int                     mapBottom;

    /**
     * The caller's clip, captured by paint for paintTiles to clamp against.
     */
    int                     clipLeft;
    
    int                     clipTop;
    
    int                     clipRight;
    
    int                     clipBottom;

    /**
     * A null map becomes a zeroed array, every cell empty; a given array is used as is, so later
     * changes to it show.
     */
    public TileLayer(int mapColumns, int mapRows, Image sheet, int tileW, int tileH, byte[] tileMap, int maxX, int maxY){
        
        tileSheet = sheet;
        tileWidth = tileW;
        tileHeight = tileH;
        tilesAcross = tileSheet.getWidth() / tileW;
        tilesDown = tileSheet.getHeight() / tileH;
        columns = mapColumns;
        rows = mapRows;
        if(tileMap == null){
        	tileMap = new byte[rows * columns];
        }
        tiles = tileMap;
        mapRight = maxX;
        mapBottom = maxY;
        pixelHeight = tileH * rows;
        pixelWidth = tileW * columns;
        
    }

    public void setVisible(boolean on){
        visible = on;
    }

    public boolean isVisible(){
        return visible;
    }

    public int getOffsetX(){
    	return offsetX;
    }

    public int getOffsetY(){
    	return offsetY;
    }

    /**
     * Row-major; 0 clears the cell. Numbers above 127 are stored as negative bytes but read back
     * masked with 0xff.
     */
    public void setTile(int x, int y, int no){
        tiles[(y*columns)+x] = (byte)no;
    }

    public int getColumns(){
        return columns;
    }
    
    public int getPixelWidth(){
        return (tileWidth * columns);
    }

    public int getPixelHeight(){
        return (tileHeight * rows);
    }

    public void paint(Graphics g){
        paint(g, 0, 0);
    }
    
    /**
     * Here mapRight and mapBottom are counts of columns and rows to draw, hiding the fields of the
     * same names.
     */
    void paintTiles(Graphics g, int posX, int posY, int mapLeft, int mapTop, int mapRight, int mapBottom){

        int idx = (mapTop * columns) + mapLeft;

        int originalPX = posX;

        for (int y = 0; y < mapBottom; y++){

            posX = originalPX;

            for (int x = 0; x < mapRight; x++){

                // stored tile numbers are 1-based; 0 means empty
                int no = (tiles[idx] & 0xff) - 1;

                if (no != -1){

                    // Clamps the tile's cell to the saved clip, so nothing is drawn outside the
                    // caller's clip; a cell outside it gets zero width or height.
                    g.setClip(
                              Math.max(clipLeft, Math.min(clipRight, posX)),
                              Math.max(clipTop, Math.min(clipBottom, posY)),

                              Math.max(clipLeft, Math.min(clipRight, posX + tileWidth)) - Math.max(clipLeft, Math.min(clipRight, posX)),
                              Math.max(clipTop, Math.min(clipBottom, posY + tileHeight)) - Math.max(clipTop, Math.min(clipBottom, posY))
                    );

                    int row = no / tilesAcross;

                    // With 8 tiles across and 16-pixel tiles, tile 10 is row 1, column 2, so the
                    // sheet is drawn 32 left and 16 up.
                    g.drawImage(tileSheet, (posX - (no - row * tilesAcross) * tileWidth), (posY - row * tileHeight), Graphics.LEFT | Graphics.TOP);

                }

                posX += tileWidth;

                idx++;

            }

            // Skips the undrawn columns to reach the same start column on the next row.
            idx += (columns - mapRight);

            posY += tileHeight;

        }

    }

    public void setOffset(int x, int y){
        offsetX = x;
        offsetY = y;
    }

    public void paint(Graphics g, int x, int y){

        try{
            
            int worldX = 0;
            int worldY = 0;
            int drawX = mapRight;
            int drawY = mapBottom;
    
            x += offsetX;
            y += offsetY;
            
            // Whole tiles scrolled off the left: x -40 with 16-wide tiles gives 2.
            int tilesLeft = Math.max(0, -x / tileWidth);
            int tilesTop = Math.max(0, -y / tileHeight);
            int offsetLeft = tilesLeft;
            
            // Java's remainder keeps the sign, so x -40 becomes -8, the part of the first tile
            // still hidden.
            if (x < 0)
            x %= tileWidth;
            if (y < 0)
            y %= tileHeight;
    
            clipLeft = g.getClipX();
            clipTop = g.getClipY();
            clipRight = clipLeft + g.getClipWidth();
            clipBottom = clipTop + g.getClipHeight();
    
            // Skips columns that lie wholly left of the clip.
            final int skippedColumns = (clipLeft - x) / tileWidth;
    
            if (skippedColumns > 0){
                x += skippedColumns * tileWidth;
                tilesLeft += skippedColumns;
            }
    
            final int skippedRows = (clipTop - y) / tileHeight;
    
            if (skippedRows > 0){
                y += skippedRows * tileHeight;
                tilesTop += skippedRows;
            }
    
            worldX = x;
            worldY = y;
    
            // Columns reaching the nearer of the clip's right edge and mapRight, plus one for a
            // partial tile, capped at the columns left in the map: x -8, limit 176 and 16-wide
            // tiles give (176 + 8 + 17) / 16 = 12.
            drawX = Math.min(columns - tilesLeft, (Math.min(clipRight, mapRight ) - x + tileWidth + 1) / tileWidth);
            drawY = Math.min(rows - tilesTop, (Math.min(clipBottom, mapBottom) - y + tileHeight + 1) / tileHeight);
    
            paintTiles( g, worldX, worldY, tilesLeft, tilesTop, drawX, drawY);
    
            // Restores the caller's clip after the per-tile clipping.
            g.setClip(clipLeft, clipTop, (clipRight - clipLeft), (clipBottom - clipTop));
    
        }
        catch (Exception e){
            e.printStackTrace();
        }
    
    }

    public int getHeight(){
    	return getPixelHeight();
    }

    public int getWidth(){
    	return getPixelWidth();
    }
}
