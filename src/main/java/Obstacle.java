import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A moving platform, made by parseLevel from a -4 map cell. It shows the run of tiles (path) that
 * formed it in the map and moves back and forth along one axis.
 *
 * The four stream bytes after the marker give, in order: the axis (0 horizontal, 1 vertical), the
 * distance it travels in tiles, its speed in pixels per frame and the starting direction (1 right
 * or down, -1 left or up).
 */
public class Obstacle{

    public AnimatedSprite sprite;

    /** World pixels of the left end and the top of its surface, and the surface width. */
    public int left;

    public int top;

    public int width;

    public int speed;

    /** Pixels moved this frame, at most speed, so that it stops exactly at each end. */
    public int step;

    public int direction;

    public int axis;

    /** This frame's movement, which carries a standing player and is added to a jump. */
    public int dx;

    public int dy;

    int range;

    int travelled;

    public Obstacle(int col, int row, int axis, int distance, int speed, int direction, int start, byte[] path, GameCanvas game){

        this.axis = axis;
        this.speed = speed;
        // Any negative direction becomes -1; zero or any positive value becomes 1.
        this.direction = (direction < 0) ? -1 : 1;
        // The range is in pixels: a distance of 2 with 16-pixel tiles gives 32.
        range = distance * ((axis == 0) ? game.tileW : game.tileHeight);
        // start is a pixel offset along the axis, counted as already travelled and added to the
        // position below.
        travelled = start;

        width = path.length * game.tileW;
        left = col * game.tileW + ((axis == 0) ? start : 0);
        top = row * game.tileHeight + ((axis == 0) ? 0 : start);

        // The path's tiles are copied from the tile sheet into one frame; tile numbers are 1-based.
        final int across = game.tileSheet.getWidth() / game.tileW;
        final Image image = Image.createImage(width, game.tileHeight);
        final Graphics g = image.getGraphics();

        for (int i = 0; i < path.length; i++){
            final int no = path[i] - 1;
            g.setClip(i * game.tileW, 0, game.tileW, game.tileHeight);
            g.drawImage(game.tileSheet, i * game.tileW - (no % across) * game.tileW, -(no / across) * game.tileHeight, Graphics.LEFT | Graphics.TOP);
        }

        sprite = new AnimatedSprite(image, width, game.tileHeight);
        sprite.setPosition(left, top);

    }

    public void update(){

        // It turns at either end of its range before moving, so step * direction is always the
        // movement of the frame.
        int room = (direction > 0) ? range - travelled : travelled;

        if (room <= 0){
            direction = -direction;
            room = range;
        }

        // With range 32 and speed 3, it moves 3 per frame up to 30, then 2 to reach 32 exactly,
        // then turns.
        step = Math.min(speed, room);
        travelled += step * direction;

        // The other axis gets 0, so a carried player moves only along the platform's axis.
        dx = (axis == 0) ? step * direction : 0;
        dy = (axis == 0) ? 0 : step * direction;

        left += dx;
        top += dy;

        sprite.setPosition(left, top);

    }
}
