/*
 * Draws one cell of a sprite sheet at a position and tests overlap using a collision box. The
 * sheet is cut into equal frames numbered row by row. paint clips the Graphics to that one frame,
 * shifts the whole sheet so the chosen cell lands at the sprite's position, then restores the
 * caller's clip. The copy constructor shares the source's image and tables, so many sprites can
 * use one sheet.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite{

    int             frame;

    int             posX;

    int             posY;

    int             frameWidth;

    int             frameHeight;

    int             framesPerRow;

    int             framesPerCol;

    boolean         visible    = true;

    public Image    image;

    public int      boxX;

    public int      boxY;

    public int      boxWidth;

    public int      boxHeight;

    boolean[]       flags;

    byte[][]        frameMap;

    short[][]       frameOffsets;

    int             spareA;

    int             spareB;

    int             spareC;

    public AnimatedSprite(final Image sheet, final int frameW, final int frameH){

        image = sheet;
        frameWidth = frameW;
        frameHeight = frameH;
        // Integer division drops any partial cell at the sheet's edge: a sheet 100 wide with
        // 24-wide frames gives 4 frames per row.
        framesPerRow = sheet.getWidth() / frameW;
        framesPerCol = sheet.getHeight() / frameH;

        boxY = 0;
        boxX = 0;
        // The collision box starts as the whole frame until setBox narrows it.
        boxWidth = frameW;
        boxHeight = frameH;

    }

    /**
     * Only the image, frame size and table references are taken from the source; position and
     * frame start at their defaults.
     */
    public AnimatedSprite(final AnimatedSprite copy){

        image = copy.image;

        frameWidth = copy.frameWidth;
        frameHeight = copy.frameHeight;
        framesPerRow = copy.framesPerRow;
        framesPerCol = copy.framesPerCol;

        flags = copy.flags;
        frameMap = copy.frameMap;
        frameOffsets = copy.frameOffsets;

    }

    public int getFrame(){
        return frame;
    }

    public void setFrame(final int no){
        frame = no;
    }

    public void setPosition(final int x, final int y){
        posX = x;
        posY = y;
    }

    public void setVisible(final boolean on){
        visible = on;
    }

    public boolean isVisible(){
        return visible;
    }

    /**
     * Strict comparisons on both axes, so boxes that only touch edges do not collide. Each box is
     * offset from its own sprite's position: posX 10, boxX 2 and boxWidth 8 span 12 to 20
     * exclusive.
     */
    public boolean collidesWith(final AnimatedSprite other){

        return (other.getX() + other.boxX + other.boxWidth) > (posX + boxX) &&
               (posX + boxX + boxWidth) > (other.getX() + other.boxX) &&
               (other.getY() + other.boxY + other.boxHeight) > (posY + boxY) && (posY + boxY + boxHeight) > (other.getY() + other.boxY);

    }

    /**
     * Uses the full frame rather than the collision box, with inclusive edges, so a 16-wide frame
     * at x 0 accepts x from 0 to 16.
     */
    public boolean containsPoint(final int x, final int y){

        return (x >= posX) &&
               (x <= posX + frameWidth) &&
               (y >= posY) && (y <= posY + frameHeight);

    }

    public int getFrameWidth(){

        return frameWidth;

    }

    public int getFrameHeight(){

        return frameHeight;

    }

    public int getX(){

        return posX;

    }

    public int getY(){

        return posY;

    }

    public void setBox(final int x, final int y, final int w, final int h){

        boxX = x;
        boxY = y;
        boxWidth = w;
        boxHeight = h;

    }

    public void paint( final Graphics g){

        paint( g, 0, 0);

    }

    /**
     * x and y are added to the sprite's own position, letting a caller draw relative to a scrolled
     * origin.
     */
    public void paint(final Graphics g, final int x, final int y){
        
        if (!visible)
            return;

        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipW = g.getClipWidth();
        final int clipH = g.getClipHeight();

        // Clip to one frame, within the caller's clip, so only that cell of the sheet shows; frame
        // n sits at column n mod framesPerRow and row n / framesPerRow.
        g.clipRect(posX + x, posY + y, frameWidth, frameHeight);
        // With framesPerRow 4, frame 6 and 16-pixel frames, the cell is column 2, row 1, so the
        // sheet is drawn 32 left and 16 up of the sprite.
        g.drawImage(image, (posX + x) - (((frame % framesPerRow) * frameWidth)), (posY + y) - (((frame / framesPerRow) * frameHeight)), Graphics.LEFT | Graphics.TOP);
        // Puts back the clip saved above so later drawing is not confined to this frame.
        g.setClip(clipX, clipY, clipW, clipH);

    }

}
