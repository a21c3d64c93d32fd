/*
 * Runs one enemy or projectile on a tile map. The static tables and images must be loaded by
 * loadImages before any instance is built, because the constructor and initialize read them. A new
 * actor is built from its spawn tile; initialize then works out its horizontal limits, builds its
 * sprite and adds it to the canvas's sprite layer. update is called once a tick: it steers, fires
 * and moves by kind, handles contact with the player, advances the animation, and returns false
 * once the caller should drop the actor. setState and takeDamage switch to the dying states, award
 * score and may swap in an alternate sprite.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class Enemy{

    public int         posX;

    public int         posY;
    
    public int         column;
    
    public int         row;
    
    public int         animSet;
    
    public int         cell;
    
    public int         kind;

    /**
     * Shared canvas state: tile map, player position and size, sprite layer, score and speed
     * scaling.
     */
    GameCanvas                game;

    /**
     * True while the sprite centre is on screen within VIEW_MARGIN; update only runs its behaviour
     * while this is set.
     */
    boolean visible = false;

    /**
     * Pixel limits of movement: for walkers the solid floor run under the spawn tile, for
     * projectiles the distance to the first wall.
     */
    int minX;

    int maxX;

    /**
     * The Y that a kind 8 jump lands back on.
     */
    int               restY;

    int               velocityY;

    /**
     * 0 faces left, 1 faces right; added to STATE_IDLE it selects animSet.
     */
    int               direction;

    /**
     * Next animation frame, advanced by one on each visible update.
     */
    int               frame;

    int               health;

    AnimatedSprite          sprite;

    /**
     * Swapped in for mainSprite by setState when alternate sprites are in use.
     */
    AnimatedSprite          altSprite = null;

    AnimatedSprite          mainSprite;

    /**
     * Per-tick step of kind 1, kept as bytes.
     */
    byte                          velX;

    byte                          velY;

    /**
     * Pixels beyond each screen edge within which the actor still counts as on screen.
     */
    final static int              VIEW_MARGIN = 20;

    /**
     * Knockback in pixels per tick, moved one step toward zero each tick it is applied.
     */
    int                           recoil          = 0;

    /**
     * Remaining frames of a boss firing pose; set to 3 when a boss fires its large shot.
     */
    int                           burst           = 0;

    final static int              TICK_LIMIT      = 30;

    final static int              STATE_IDLE      = 0;

    final static int              STATE_MOVE      = 1;

    final static int              STATE_DYING     = 2;

    final static int              STATE_FALL      = 3;

    final static int              STATE_HURT      = 4;

    final static int              STATE_DEAD      = 5;

    final static int              STATE_SPAWN     = 6;

    final static int              STATE_EXPLODE   = 7;

    /**
     * Per kind and animSet, the first and last frame of each animation; frameEnds is inclusive.
     */
    static byte[][]              frameStarts;

    static byte[][]              frameEnds;

    /**
     * Per kind: collision box x, y, width and height relative to the sprite.
     */
    static byte[][]              hitBoxes;

    /**
     * Must be set before loadImages for alternate images and sizes to be read.
     */
    public static boolean                altEnabled  = false;

    /**
     * Number of kinds; sizes every per-kind array.
     */
    final static int              TYPE_COUNT   = 9;

    /**
     * Kinds from here up are bosses: they fire bursts and face the player in the firing band.
     */
    final static int              FIRST_BOSS_KIND = 7;

    static byte[]              widths;

    static byte[]              heights;

    static byte[]              bounds;

    static byte[]              damages;

    static byte[]              speeds;

    static byte[]              altWidths;

    static byte[]              altHeights;

    /**
     * Indexed by kind; projectile kinds 4 to 6 fall to any damage.
     */
    final static int[] startHealth     = { 30, 40, 20, 50, 1, 1, 1, 200, 400 };
    /**
     * Added to the score on every setState call, not only on death.
     */
    final static int[] scoreValues     = { 25, 50, 75, 100, 5, 5, 5, 1500, 5000 };

    static Image[]              images;

    static Image[]              altImages;

    /**
     * Set by releaseImages and cleared by reloadImages.
     */
    public static boolean       unloaded        = false;

    /**
     * Ticks until the next shot is allowed; counts down only while nonzero.
     */
    int                           fireDelay       = 0;

    int                           pauseTimer      = 0;

    /**
     * Sprite centre in screen coordinates, refreshed by updateVisibility.
     */
    int screenX;

    int screenY;

    public Enemy(){

    }

    /**
     * Stores the spawn cell and its pixel position only; initialize must follow before update.
     */
    public Enemy( GameCanvas parent, int type, int celX, int celY){

        try{

            game = parent;
            kind = type;
            column = celX;
            row = celY;

            // Exceptions are printed and swallowed, leaving fields partly set.
            posX = (column * game.tileW);
            // The spawn tile is the bottom of the enemy, so the sprite is raised by its frame
            // height and dropped one tile: tileHeight 16, heights 24, row 5 gives posY
            // 80 - 24 + 16 = 72.
            posY = (row * game.tileHeight) - heights[kind] + game.tileHeight;

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Projectiles need direction set before this call, since the wall scan runs that way. Resets
     * health, hides the sprite and registers it with the sprite layer.
     */
    public void initialize(){

        switch(kind){
        case 4:
        case 5:
        case 6:
        	// projectiles: scan the row in the flight direction for the first solid tile
        	final int mapPos=(row*game.mapStride)+column;
        	int w=0;
        	if(direction==1){
        		// The scan covers at most one screen width of tiles.
        		while(w < game.getWidth()/game.tileW && (game.tileData[mapPos+w] < game.solidMin || game.tileData[mapPos+w] > game.solidMax))
        			w++;
        		// Stops short of the wall by the shot's width: column 10, three open tiles, tileW
        		// 16 and width 8 give 13 * 16 - 1 - 8 = 199.
        		maxX=(w+column)*game.tileW-1-widths[kind];
                maxX = Math.min(maxX,game.mapCols);
        	}else{
        		// The scan stops at column 0, so it never reads before the row start.
        		while(w < game.getWidth()/game.tileW && w <= column && (game.tileData[mapPos-w] < game.solidMin || game.tileData[mapPos-w] > game.solidMax))
        			w++;
            	// Left edge of the last open tile found.
            	minX=(-w+column)*game.tileW;
            	minX = Math.max(minX,0);
        	}
        	break;
        default:
            visible = false;
            // walk along the floor below until it ends or a wall blocks the way
        	int check=column;
            // Walk left while the tile below is solid floor and the tile at the enemy's own row is
            // not solid; both tests take the solid range inclusively.
            while(game.tileData[check + (((row + 1)) * game.mapStride)] >= game.solidMin && game.tileData[check + (((row + 1)) * game.mapStride)] <= game.solidMax
                    && !(game.tileData[check + (row* game.mapStride)] >= game.solidMin && game.tileData[check + (row * game.mapStride)] <= game.solidMax))
                check--;
            // check stopped on the first tile that fails, so the limit starts one tile to its
            // right.
            minX = (check + 1) * game.tileW;
            check=column;
            while(game.tileData[check + (((row + 1)) * game.mapStride)] >= game.solidMin && game.tileData[check + (((row + 1)) * game.mapStride)] <= game.solidMax
                    && !(game.tileData[check + (row* game.mapStride)] >= game.solidMin && game.tileData[check + (row * game.mapStride)] <= game.solidMax))
                check++;
            // Right limit keeps the whole sprite before the tile that stopped the walk.
            maxX = check * game.tileW - 1 - widths[kind];
        	
            // Starts facing the player: player to the left gives direction 0.
            if(game.worldX < posX)
            	direction = 0;
            else
            	direction = 1;
        }
        animSet = STATE_IDLE + direction;
        frame = frameStarts[kind][animSet];

        try{

            // Frame size of the sheet comes from the per-kind width and height tables.
            mainSprite = new AnimatedSprite(images[kind], widths[kind], heights[kind]);

            // Projectile kinds 4 to 6 and boss kind 7 never get an alternate sprite, and loadImages
            // loads none for them.
            if (kind < 4 || kind > FIRST_BOSS_KIND)
            {
                if (game.useAltSprites)
                    altSprite = new AnimatedSprite(altImages[kind], altWidths[kind], altHeights[kind]);
                else
                    altSprite = null;
            }
            else
                altSprite = null;
            sprite = mainSprite;

        }catch(Exception ignored){}

        // Hidden until updateVisibility finds it on screen and calls show.
        sprite.setVisible(false);
        sprite.setFrame(frame);
        sprite.setPosition(posX, posY);
        sprite.setBox(hitBoxes[kind][0], hitBoxes[kind][1], hitBoxes[kind][2], hitBoxes[kind][3]);

        game.addToLayer(game.spriteLayer, sprite);

        // Records the spawn height as the ground level for jumps.
        restY = posY;
        velocityY = 0;
        health = startHealth[kind];
        
        visible = false;

    }

    private void faceRight(){
        direction = 1;
        animSet = STATE_IDLE + 1;
        frame = frameStarts[kind][animSet];
    }

    private void faceLeft(){

        direction = 0;
        animSet = STATE_IDLE;
        frame = frameStarts[kind][animSet];
    }

    /**
     * Returns false when a terminal animation ends, when an exception is thrown, or when a kind 4
     * shot goes off screen; otherwise true.
     */
    public boolean update(){

        try{

            if(visible){

                // Behaviour only runs in the idle and move sets, so dying actors just play out
                // their animation.
                if (animSet <= STATE_MOVE){

                    // Vertical band test uses the player's feet (worldY) as its bottom edge and
                    // worldY - spriteHeight as its top.
                    if ((kind == 2 || kind >= FIRST_BOSS_KIND) && ((posY + heights[kind]) > ((game.worldY - game.spriteHeight)))&& (posY < game.worldY)){

                        if (game.worldX > posX){

                            // Turns only when there is room to move that way.
                            if (direction != 1 && posX < maxX)
                                faceRight();

                        }
                        else{

                            if (direction != 0 && posX > minX)
                                faceLeft();

                        }
                    }


                    if ( kind == 2 || kind >= FIRST_BOSS_KIND){

                        if (fireDelay == 0){

                            // Fires when the player is inside the vertical band, less than 10
                            // tiles away horizontally, and the enemy faces the player.
                            if ((((posY + heights[kind]) > ((game.worldY - game.spriteHeight)))&& (posY < game.worldY)) &&( Math.abs(game.worldX - posX) < 10  * game.tileW) &&
                                    ((game.worldX < posX && direction == 0) || (game.worldX > posX && direction == 1))){

                                int shotX;
                                int shotY;

                                // Shot starts at the leading edge of the enemy.
                                if (direction == 0)
                                    shotX = posX;
                                else
                                    shotX = posX + widths[kind];

                                if (kind >= FIRST_BOSS_KIND)
                                    shotY = posY + (7 * game.speedBase / game.speedDiv);
                                else
                                    shotY = posY + (5 * game.speedBase / game.speedDiv);

                                Enemy shot;

                                // A boss with no burst running fires kind 5 (kind 7) or kind 6
                                // (kind 8) and starts a burst; every other shot, including a boss
                                // shot during a burst, is kind 4.
                                if (kind >= FIRST_BOSS_KIND && burst == 0){

                                    shot = new Enemy(game, ((kind == FIRST_BOSS_KIND) ? 5 : 6), shotX/game.tileW, shotY/game.tileHeight);

                                    if (kind >= FIRST_BOSS_KIND)
                                        burst = 3;

                                }
                                else
                                    shot = new Enemy(game, 4, shotX/game.tileW, shotY/game.tileHeight);

                                // Must precede initialize, which scans for walls in this
                                // direction.
                                shot.direction = this.direction;

                                shot.initialize();
                                shot.show();

                                game.actors.addElement(shot);

                                // Reload is 25 ticks for kind 2, 15 for kind 7 and 13 for kind 8.
                                fireDelay = 25;

                                if (kind == FIRST_BOSS_KIND)
                                    fireDelay = 15;
                                else if (kind > FIRST_BOSS_KIND)
                                    fireDelay = 13;

                            }
                        }
                        else
                            fireDelay--;
                    }

                    if (kind == 8){
                        
                        // Rise then fall: with a scale of 1 the steps are -9, -7, -5, -3, -1, 1, 3
                        // and so on. The velocity stays an odd multiple of the scale, so it never
                        // reaches zero mid-jump and the landing test alone ends it.
                        if (velocityY != 0){

                            posY += velocityY;
                            velocityY += (2 * Math.max(1, game.speedBase / game.speedDiv));

                            if (posY > restY){

                                velocityY = 0;
                                posY = restY;

                            }
                        }
                        else{

                            // A jump starts whenever randomInt(5) returns 1; fireDelay 5 holds off
                            // firing briefly.
                            if (GameContext.randomInt(5) == 1){

                                velocityY = (-9 * Math.max(1, game.speedBase / game.speedDiv));
                                fireDelay = 5;

                            }
                        }

                    }

                    // Heads one scaled step toward the player on each axis, then adds random
                    // jitter of (2 - randomInt(5)) steps.
                    if (kind == 1){ 

                        if (game.worldX < posX)
                            velX = (byte)(-1 * Math.max(1, game.speedBase / game.speedDiv));
                        else
                            velX = (byte)Math.max(1, game.speedBase / game.speedDiv);

                        if ((game.worldY - game.spriteHeight) < posY)
                            velY = (byte)(-1 * Math.max(1, game.speedBase / game.speedDiv));
                        else
                            velY = (byte)Math.max(1, game.speedBase / game.speedDiv);

                            velX += (2 - GameContext.randomInt(5)) * Math.max(1, game.speedBase / game.speedDiv);
                            velY += (2 - GameContext.randomInt(5)) * Math.max(1, game.speedBase / game.speedDiv);

                        // Any axis whose move would cross a limit is zeroed for this tick.
                        if ((posY + velY) < 0)
                            velY = 0;

                        if (((posY + velY) + heights[kind]) > game.mapRows)
                            velY = 0;

                        if ((posX + velX) < 0)
                            velX = 0;

                        if (((posX + velX) + widths[kind]) > game.mapCols)
                            velX = 0;

                        // stop when any tile under the moved bounding box is solid
                        final int collisionIndex = ((posY + velY) / game.tileHeight) * game.mapCols;

                        // Checks each tile row covered by the height, plus one for a partial row.
                        for (int i = 0; i < (heights[kind] / game.tileHeight) + 1; i++){

                            if (velX != 0 || velY != 0){

                                int tileIndex = ((posX + velX) + (collisionIndex) + (i * game.mapCols)) / game.tileW;

                                for (int j = 0; j < (widths[kind] / game.tileW) + 1; j++){

                                    // The tile tested is tileIndex + 1, one to the right of the
                                    // computed index.
                                    if (game.tileData[tileIndex + 1] >= game.solidMin && game.tileData[tileIndex + 1] <= game.solidMax){

                                        // Any solid tile stops both axes for this tick.
                                        velX = 0;
                                        velY = 0;
                                        break;
                                    }

                                    tileIndex++;

                                }
                            }
                        }

                        posX += velX;
                        posY += velY;

                    }
                    else if (kind == 4 || kind == 5 || kind == 6){

                        // Kinds 5 and 6 also sink by one scaled step each tick.
                        if (kind == 5 || kind == 6)
                            posY += game.speedBase / game.speedDiv;
                        if (direction == 0){
                            
                            posX -= 4 * Math.max(1, game.speedBase / game.speedDiv);

                            // Reaching the precomputed wall distance ends the shot through
                            // setState(STATE_DYING).
                            if(posX < minX)
                                setState(STATE_DYING);

                        }
                        else { 
                            posX += 4 * Math.max(1, game.speedBase / game.speedDiv);

                            if(posX > maxX)
                                setState(STATE_DYING);

                        }

                    }

                    // Walkers step one scaled unit per tick and turn at their floor limits.
                    if (kind != 4 && kind != 5 && kind != 6 && kind != 1){

                        if (direction == 0){
                            
                            if(!(kind == 6 && game.freezeTimer!=0))
                            	posX -= Math.max(1, game.speedBase / game.speedDiv);

                            if(posX < minX)
                                faceRight();

                        }
                        else { 

                            if(!(kind == 6 && game.freezeTimer!=0))
                            	posX += Math.max(1, game.speedBase / game.speedDiv);

                            if(posX > maxX)
                                faceLeft();

                        }
                    }

                    // Contact with the player's sprite, using both collision boxes.
                    if (sprite.collidesWith(game.playerSprite)){

                        // With a shield up and the player's top at or below the box top, weak
                        // enemies (damage below 30) are knocked into STATE_FALL instead of hurting
                        // the player.
                        if ((damages[kind] < 30) && ((game.worldY - game.shieldWidth) <= (posY + hitBoxes[kind][1])) && game.shieldWidth > 0)
                            setState(STATE_FALL);
                        else{

                            game.takeDamage(damages[kind]);
                            // Each contact costs the enemy 4 health through takeDamage, keeping
                            // its recoil, and pushes the player along the enemy's facing.
                            takeDamage(4, recoil);
                            game.scrollSpeed += (direction == 0) ? -(4 * game.speedBase / game.speedDiv) : (4 * game.speedBase / game.speedDiv);

                        }
                    }
                }

                // Knockback applies only while more than 2 pixels inside the limits; recoil 3
                // moves 3, then 2, then 1.
                if (health > 0 && posX < maxX-2 && posX > minX+2){

                    if (recoil < 0)
                        posX += recoil++;
                    else if (recoil > 0)
                        posX += recoil--;

                }

                sprite.setPosition(posX, posY);

                // Looping states wrap the frame; terminal states (DYING and above) hide the enemy
                // and return false so the caller drops it.
                if (frame > frameEnds[kind][animSet]){

                    if(animSet <= STATE_MOVE)
                        frame = frameStarts[kind][animSet];
                    if(animSet >= STATE_DYING){

                        hide();
                        
                        return false;

                    }
                }

                // Facing left, or without the alternate sprite, shows frame as is. Facing right on
                // the alternate sprite mirrors the index across the range, except for kind 2: end
                // 5 and frame 3 show frame 8.
                if (sprite == mainSprite || direction == 0){

                    if (kind >= FIRST_BOSS_KIND && burst != 0){

                        // burst counts down after use: facing left shows 4, 5, 6; facing right
                        // shows 9, 8, 7.
                        sprite.setFrame((direction == 0) ? ((7 - burst--)) : ((6+burst--)));

                    }
                    else{

                        frame = Math.max(0, frame);
                        sprite.setFrame(frame);

                    }
                }
                else
                    sprite.setFrame((kind == 2) ? frame : (frameEnds[kind][animSet] * 2 - frame + 1));

                if(game.hasPopupImage){

                    // The popup appears one frame before the death animation ends.
                    if(animSet >= STATE_DYING && frame == frameEnds[kind][animSet] -1)
                        game.spawnPopupAt(posX+(widths[kind]/3), posY+(heights[kind]/3));

                }

                frame += 1;

            }

            // Runs even while hidden, so an off-screen actor is shown again once it comes back
            // into view.
            updateVisibility();

            if (kind == 4 && !visible)
                return false;

        }catch(Exception e){
            return false;
        }

        return true;

    }

    /**
     * Every call awards score and redraws the HUD. With an alternate sprite, that sprite replaces
     * the main one in the layer; with alternate sprites off, a popup is spawned and the actor
     * hidden at once.
     */
    public void setState(int state){

        game.score += scoreValues[kind];

        game.drawHud();

        animSet = state;
        frame = frameStarts[kind][animSet];

        if (altSprite != null){

            sprite = altSprite;

            // Raises the sprite by the height difference so both sprites share a bottom edge: 32
            // against 24 moves it up 8.
            posY -= (altSprite.getFrameHeight() - mainSprite.getFrameHeight());

            game.removeFromLayer(game.spriteLayer, mainSprite);
            game.addToLayer(game.spriteLayer, altSprite);

        }
        else 
		if( game.useAltSprites == false){
		    
		    game.spawnPopupAt(posX+(widths[kind]/3), posY+(heights[kind]/3));
		    
		    hide();
		}

    }

    /**
     * Also takes the sprite out of the layer, unlike going off screen.
     */
    public void hide(){
        
        visible = false;
        
        sprite.setVisible(false);
        
        game.removeFromLayer(game.spriteLayer, sprite);
        
    }

    /**
     * Does not add the sprite to the layer; initialize did that.
     */
    private void show(){

        visible = true;
        
        sprite.setPosition(posX, posY);
    
        sprite.setVisible(true);
        
    }
    
    /**
     * Tests the sprite centre against the screen grown by VIEW_MARGIN on each side.
     */
    private void updateVisibility()
    {
        screenX = (posX + game.scrollXBase + (widths[kind] >> 1));
        screenY = (posY + game.scrollYBase + (heights[kind] >> 1));
        
        if(screenX > -VIEW_MARGIN && screenX < game.getWidth()+VIEW_MARGIN && screenY > -VIEW_MARGIN && screenY < game.getHeight()+VIEW_MARGIN)
        {
            if (visible == false)
                show();
        }
        else 
        if (visible)
        {
            visible = false;
            sprite.setVisible(false);
        }
    }

    /**
     * Stores the given recoil and subtracts the damage; at 0 or below, bosses change the level
     * before the dying state starts.
     */
    public void takeDamage(final int damage, final int recoil){
        
        this.recoil = recoil;
        
        health -= damage;
        
        if (health < 1){
            
            if (kind == FIRST_BOSS_KIND)
                {
                    // clear the blocking column of tiles
                    for (int n = FIRST_BOSS_KIND; n < FIRST_BOSS_KIND + 6; n++)
                        game.tileData[33 + (n * 40)] = 0;
                }
            else if(kind == FIRST_BOSS_KIND+1)
            {
                game.countdown = 40;
            }
            
            setState(STATE_DYING);
               
        }

    }

    /**
     * Kinds 6 and 8 are skipped by loadImages and reloadImages, so only this loads them;
     * collecting first frees memory for them.
     */
    public static void loadExtraImages(GameContext context){

        System.gc();

        images[6] = context.loadImage(70);
        images[8] = context.loadImage(81);

    }

    /**
     * Fills count rows of length bytes, one read call per row.
     */
    private static byte[][] readByteTable(final java.io.InputStream is,final int length,final int count) throws IOException{

        byte[][] table = new byte[count][length];

        for (int i = 0; i < count; i++)
            is.read(table[i]);

        return (table);

    }

    private static byte[] readBytes(final java.io.InputStream is,final int length) throws IOException
    {
        byte[] data = new byte[length];

        is.read(data);

        return (data);
    }

    /**
     * Drops every regular image reference so the collector can reclaim them; alternate images are
     * kept.
     */
    public static void releaseImages(){

        images = new Image[TYPE_COUNT];

        System.gc();

        unloaded = true;

    }

    /**
     * Frees kinds 6 and 8 first so memory is available to reload the regular images; kinds 6 and 8
     * keep their own slots empty.
     */
    public static void reloadImages(GameContext context){

        images[6] = null;
        images[8] = null;

        System.gc();

        // Loads kinds 0 to 7 except 6.
        for (int n = 0; n < TYPE_COUNT - 1; n++)
            if (n != 6)
                images[n] = context.loadImage(64 + (n));

        unloaded = false;

    }

    /**
     * Must run before any Enemy is built. Each kind's record takes 16 ints from the context,
     * starting at index 0.
     */
    public static void loadImages(GameContext context) throws Exception
    {

        images = new Image[TYPE_COUNT];
        altImages = new Image[TYPE_COUNT];

        for (int n = 0; n < TYPE_COUNT - 1; n++)
            if (n != 6)
                images[n] = context.loadImage(64 + (n));

        frameStarts = new byte[TYPE_COUNT][4];
        frameEnds = new byte[TYPE_COUNT][4];
        hitBoxes = new byte[TYPE_COUNT][4];

        widths = new byte[TYPE_COUNT];
        speeds = new byte[TYPE_COUNT];
        altWidths = new byte[TYPE_COUNT];
        altHeights = new byte[TYPE_COUNT];
        heights = new byte[TYPE_COUNT];
        bounds = new byte[TYPE_COUNT];
        damages = new byte[TYPE_COUNT];
                
        for (int j = 0; j < TYPE_COUNT; j++){
            for (int i = 0; i < 4; i++){
                // Each kind has a 16-value record: 4 frame starts, 4 frame ends, 4 hit box values,
                // then width, height, bound and damage.
                frameStarts[j][i] = (byte)context.getInt((j * 16) + i);
                frameEnds[j][i] = (byte)context.getInt((j * 16) + i + 4);
                hitBoxes[j][i] = (byte)context.getInt((j * 16) + i + 8);
            }
            widths[j] = (byte)context.getInt((j * 16) + 12);
            heights[j] = (byte)context.getInt((j * 16) + 13);
            bounds[j] = (byte)context.getInt((j * 16) + 14);
            damages[j] = (byte)context.getInt((j * 16) + 15);
        }
        if (Enemy.altEnabled){
            
            // Alternate data starts at index 400, three values per kind that has one; images are
            // taken in order from index 32.
            int valueIndex = 400;
            int imageIndex = 0;

            for (int type = 0; type < TYPE_COUNT; type++){
                // Projectile kinds 4 to 6 have no alternate data.
                if(type<4 || type>6){

                    // Boss kind 7 gets no alternate image, so its altHeights stays zero.
                    if(type!=FIRST_BOSS_KIND){

                        altImages[type] = context.loadImage(32+(imageIndex++));
                        speeds[type] = (byte)context.getInt(valueIndex++);
                        altWidths[type] = (byte)context.getInt(valueIndex++);
                        altHeights[type] = (byte)context.getInt(valueIndex++);

                    }
                }
            }
        }
    }
}
