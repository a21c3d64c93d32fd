/*
 * Runs a tile-based side-scrolling platform game on a full-screen canvas. It loads images,
 * settings and level maps, steps the game at a fixed frame rate, turns key presses into movement,
 * attacks and message scrolling, and paints the world, sprite layers and a HUD. startGame first
 * runs loadSplash and loadAssets on a loading thread with a progress bar; a later call starts the
 * game thread, whose gameLoop calls updateGame and then repaints. Key events build the keyState
 * bitmask, and onKeyDown turns it into actionType, actionCode and pendingAction, which updateGame
 * reads each frame. The map lives in tileData, and tile changes that must show on screen are also
 * written to the TileLayer tiles; parseLevel turns mapCols and mapRows into pixel sizes and keeps
 * mapStride as the column count, and loadAssets must finish before loadLevel, which uses the
 * sprites it builds.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

	/**
	 * The Vector most recently created by addLayer; callers use the index that addLayer returns
	 * rather than this reference.
	 */
	Vector currentLayer;
	public GameContext engine;
	/**
	 * Each element is a Vector of drawable items, and its position is the layer index used by
	 * addToLayer, removeFromLayer and paintLayer.
	 */
	Vector layers = new Vector();
	/**
	 * sounds and soundIds are filled together in playSound, so the Sound at a position belongs to
	 * the resource id at the same position in soundIds, and later plays of that id reuse it.
	 */
	Vector sounds = new Vector();
	Vector soundIds = new Vector();
	Vector soundTypes = new Vector();
	private int limit = 100;
	public Thread gameThread = null;
	/**
	 * Target milliseconds per frame; the constructor's setFrameRate(9) makes it 1000 / 9 = 111.
	 */
	int frameDelay = 0;
	/**
	 * When true, direction and fire keys set the BIT_ALT_* bits instead of the keypad bits, and
	 * onKeyDown only tests keypad bits.
	 */
	public boolean useAltKeys = false;
	public byte[] toneData;

	// key bits kept in keyState
	public static final int BIT_NUM0 = 1;
	public static final int BIT_NUM1 = 2;
	public static final int BIT_NUM2 = 4;
	public static final int BIT_NUM3 = 8;
	public static final int BIT_NUM4 = 16;
	public static final int BIT_NUM5 = 32;
	public static final int BIT_NUM6 = 64;
	public static final int BIT_NUM7 = 128;
	public static final int BIT_NUM8 = 256;
	public static final int BIT_NUM9 = 512;
	public static final int BIT_STAR = 1024;
	public static final int BIT_POUND = 2048;
	public static final int FLAG_4096 = 4096;
	public static final int FLAG_8192 = 8192;
	public static final int BIT_SOFTKEY1 = 16384;
	public static final int BIT_SOFTKEY2 = 32768;
	public static final int FLAG_65536 = 65536;
	public static final int FLAG_131072 = 131072;
	public static final int FLAG_262144 = 262144;
	public static final int FLAG_524288 = 524288;
	public static final int FLAG_1048576 = 1048576;
	public static final int FLAG_2097152 = 2097152;
	public static final int BIT_ALT_LEFT = 4194304;
	public static final int BIT_ALT_RIGHT = 8388608;
	public static final int BIT_ALT_UP = 16777216;
	public static final int BIT_ALT_DOWN = 33554432;
	public static final int BIT_ALT_FIRE = 67108864;
	public static final int SOFT_KEY_SLOTS = 2;

	/**
	 * Device key codes for the two soft keys, read in initialize and matched in keyPressed before
	 * game actions are tried.
	 */
	public int[] softKeyCodes = new int[2];
	/**
	 * Bitmask of held keys using the BIT_* constants; keyPressed ORs in one bit per press and
	 * passes the whole mask to onKeyDown.
	 */
	protected long keyState;
	Thread loadThread = null;
	/**
	 * Loading bar percentage: it starts at 1, loadAssets raises it step by step to 100 and then
	 * sets 0, and processKeys takes 0 to mean loading is done.
	 */
	int loadProgress = 1;
	Image splashImage = null;
	public boolean firstRun = true;
	boolean suspended = false;
	boolean splashShown = false;
	Image loadingBar;
	static final int DEFAULT_ANCHOR = 20;
	boolean keyHeld = false;
	boolean needsRedraw = false;
	int reserved;
	public int spriteLayer = -1;
	int score;
	int level;
	byte loopCount = 0;
	byte tilePhase = 0;
	int bottomCell;
	Image spareImage;
	boolean useHudBar;
	boolean twoSprites;
	boolean hasExtraSprite;
	boolean useFontImage;
	boolean spareFlag = false;
	boolean compactMap = false;
	long startTime;
	long lastTime;
	int actionCode;
	int actionType;
	int pendingAction;
	long prevKeys;
	boolean extraFlag = false;
	int hudTop;
	int lives;
	int health;
	boolean restartFlag;
	static final int FACING_LEFT = 0;
	static final int FACING_RIGHT = 1;
	int eventCode;
	byte animStep;
	int facing = FACING_RIGHT;
	int scrollSpeed;
	int verticalSpeed;
	int worldX;
	int worldY;
	int frame;
	static final int ANIM_LEFT = 0;
	static final int ANIM_RIGHT = 1;
	static final int ANIM_IDLE = 2;
	static final int ANIM_CROUCH = 3;
	static final int ANIM_DEAD = 5;
	static final int ANIM_JUMP = 6;
	static final int ACTION_CHOSEN = 1001;
	static final int POWER_THRESHOLD = 200;
	static final int POWER_BONUS = 199;
	static final int SPECIAL_THRESHOLD = 220;
	int viewWidth;
	boolean spareToggle = false;
	Graphics spareGraphics;
	int animState = ANIM_IDLE;
	int spriteHeight;
	int spriteWidth;
	int spareHeight;
	/**
	 * Indexed by animState, these give the small sprite's first and last frame for each state, so
	 * state 1 (ANIM_RIGHT) runs frames 2 to 5; layoutC to layoutF and the two-byte idle arrays are
	 * the big-sprite alternatives chosen in loadAssets.
	 */
	byte[] smallFrameStarts = {18, 2, 0, 17, 6, 17, 16, 15, 7, 8, 9, 12};
	byte[] smallFrameEnds = {20, 5, 2, 17, 6, 17, 16, 15, 7, 8, 11, 14};
	byte[] layoutC = {8, 4, 0, 12, 0, 12, 9, 10, 5, 6, 8, 8};
	byte[] layoutD = {11, 7, 0, 15, 4, 15, 11, 11, 5, 6, 11, 11};
	byte[] layoutE = {5, 1, 0, 9, 0, 9, 6, 7, 2, 3, 5, 5};
	byte[] layoutF = {8, 4, 0, 9, 0, 9, 8, 8, 2, 3, 8, 8};
	byte[] frameCodeTwo = {12, 0};
	byte[] frameCodeB = {9, 0};
	byte[] smallIdleFrames = {21, 0};
	/**
	 * Active frame tables; they point at the small or the big tables and are switched when the
	 * player grows or shrinks.
	 */
	byte[] frameStarts;
	byte[] frameEnds;
	byte[] idleFrames;
	byte[] bigFrameEnds;
	byte[] bigFrameStarts;
	byte[] bigIdleFrames;
	boolean hasBoss;
	int stepCounter = 0;
	int scrollXBase;
	int scrollYBase;
	int bgParallax;
	int spareOffset;
	int startX = 30;
	int startY = 40;
	/**
	 * Cells that held tile 35 when the map was parsed; loadLevel writes 35 back into them when a
	 * level is replayed without parsing again.
	 */
	int[] powerUpCells;
	int powerUpCount;
	public boolean useAltSprites;
	byte solidLow;
	byte tileSlot201;
	byte solidMin;
	byte solidMax;
	byte triggerTile;
	byte tileSlot205;
	byte healthTile;
	byte tileSlot207;
	byte tileSlot208;
	byte tileSlot209;
	byte tileSlot210;
	byte pickupMin;
	byte pickupMax;
	byte hazardMin;
	byte hazardMid;
	byte hazardAltBase;
	byte hazardMax;
	byte tileSlot217;
	byte switchTile;
	byte switchOnTile;
	byte crumbleMin;
	byte crumbleMax;
	byte deadlyTile;
	/**
	 * Mirrors powerTimer > POWER_THRESHOLD; only checkLevelUp assigns it, so it can lag the timer
	 * until that method runs.
	 */
	boolean powered;
	Image playerImage;
	Image tileSheet;
	Vector actors = new Vector();
	/**
	 * Maps a switch cell index (Integer) to its slot in the spawn arrays; filled by parseLevel and
	 * read when the player steps on the switch.
	 */
	Hashtable spawnIndex = new Hashtable();
	AnimatedSprite[] spriteArray;
	AnimatedSprite spareSprite;
	boolean attacking = false;
	boolean exitPending = false;
	boolean gameOver = false;
	public int tileW;
	public int tileHeight;
	public int speedBase;
	public int speedDiv;
	int bonusCount;
	int lastLevel = -1;
	int spawnX;
	int spawnY;
	int areaSaved;
	int spareCount;
	int textTop;
	int textRightMargin;
	Image parallaxImage;
	boolean onGround;
	boolean onPlatform;
	boolean areaUnlocked;
	boolean hudPending = false;
	/**
	 * Tile counts while parseLevel reads the map, then multiplied by tileW and tileHeight into the
	 * map's pixel size; mapStride keeps the column count for tileData indexing.
	 */
	public int mapRows;
	public int mapCols;
	public int mapStride;
	int platformIndex = -1;
	AnimatedSprite playerSprite;
	AnimatedSprite smallDeathSprite;
	int walkFrame = 0;
	public TileLayer tiles;
	/**
	 * Row-major map bytes where cell = col + row * mapStride; game rules read this array, while
	 * the TileLayer tiles is updated separately through setTile.
	 */
	byte[] tileData;
	int hazardCount;
	/**
	 * Up to 40 hazard cells that updateGame animates; parseLevel stores no more once 40 are
	 * recorded.
	 */
	int[] hazardCells = new int[40];
	Image mapImage;
	Image hudImage;
	Image extraImage1;
	Image extraImage2;
	Image endScreenImage;
	Image healthBarImage;
	Image gameOverImage;
	Image winImage;
	Image hitImage;
	boolean crashed = false;
	Graphics mapGraphics;
	int popupMaxSteps;
	int spareValue;
	int textLine;
	int lookDownTicks;
	boolean jumpHeld = false;
	int cellA;
	int cellB;
	/**
	 * hitCells holds crumbling cells still advancing one tile value per frame; hitLog keeps every
	 * crumble with its original tile so a replay can restore it.
	 */
	Vector hitCells = new Vector();
	Vector hitLog = new Vector();
	boolean lowMemory;
	Image digitsImage;
	Image fontImage;
	static final String FONT_CHARS = ".,:-0123456789";
	boolean levelFlag;
	boolean flickerDown;
	boolean spareFlag2;
	public boolean hasPopupImage = false;
	int reservedValue;
	int cellValue;
	int stepOffset;
	int cellIndex;
	int loopIndex;
	int prevAnimState;
	long spareTime1;
	long spareTime2;
	byte cellByte;
	boolean wasOnGround = true;
	boolean useBackdrop;
	String message = "";
	int messageTimer;
	int lightGray = 13421772;
	Vector platforms = new Vector();
	Vector popupSprites = new Vector();
	Vector popupDirs = new Vector();
	Image popupImage;
	public int platformLayer;
	int platformDX = 0;
	int platformDY = 0;
	/**
	 * Screen x of the player for three cases: [0] centred, [1] a quarter of the free width in, [2]
	 * the mirror of [1]; a 176 px screen and a 16 px sprite give 80, 40 and 120.
	 */
	int[] cameraX = new int[3];
	Image bannerImage;
	Image bannerTile;
	int halfBoard;
	/**
	 * World x used for tile lookups: worldX when powered or facing right, otherwise worldX +
	 * halfBoard.
	 */
	int cameraPx;
	int showMessage = 0;
	int messageY = 0;
	int textLength = 0;
	int levelCap = 0;
	String popupText = "";
	Image hintImage;
	int growState = 0;
	AnimatedSprite extraSprite;
	AnimatedSprite bigDeathSprite;
	int powerTimer = 0;
	int coinCount = 0;
	int stage = 0;
	int maxSpeed;
	int jumpPower;
	int stepSpeed;
	int attackPower;
	int attackTimer = 0;
	/**
	 * -1 means off; updateGame counts it down while positive, and on level 10 reaching 0 completes
	 * the level.
	 */
	public int countdown = -1;
	int freezeTimer;
	int shieldWidth;
	Image bigPlayerImage;
	int smallWidth;
	int smallHeight;
	int bigWidth;
	int bigHeight;
	int hitLeft;
	int hitTop;
	int hitWidth;
	int hitHeight;
	Image faceImage;
	int headX = 0;
	int frontLayer;
	int effectLayer;
	int specialCharge = 0;
	boolean pendingJump = false;
	Image effectImage;
	Image specialIcon;
	Vector spareList = new Vector();
	Vector keyList;
	Vector spawnQueue;
	int hitStep;
	AnimatedSprite hitSprite;
	/**
	 * One persisted byte in record 1: the highest hint number already shown, copied into levelCap.
	 */
	byte[] hintRecord = new byte[1];
	/**
	 * One entry per hint cell: [0] is the hint number read from the map stream and [1] the cell
	 * index.
	 */
	int[][] hints;
	Image damageImage;
	AnimatedSprite damageSprite;
	int flashSteps = 3;
	int spawnIdx = 0;
	/**
	 * Up to 15 switch rectangles in parallel arrays, each slot taken from spawnIdx in addSpawn;
	 * left, top, right and bottom are inclusive tile bounds and value is the fill tile.
	 */
	boolean[] spawnDone = new boolean[15];
	int[] spawnLeft = new int[15];
	int[] spawnRight = new int[15];
	int[] spawnTop = new int[15];
	int[] spawnBottom = new int[15];
	int[] spawnValue = new int[15];
	int[] spawnKind = new int[15];
	int[] spawnTag = new int[15];
	/**
	 * Up to five queued respawns (position, enemy kind, frames left); only the first effectCount
	 * slots are valid.
	 */
	int effectCount = 0;
	int[] effectX = new int[5];
	int[] effectY = new int[5];
	int[] effectKind = new int[5];
	int[] effectTimer = new int[5];
	/**
	 * True while effectSprite is on the effect layer and moved by updateEffect each frame.
	 */
	boolean projectileActive = false;
	static final int DIR_LEFT = -1;
	static final int DIR_RIGHT = 1;
	int effectDir;
	int effectX1;
	int effectY1;
	int effectSpeed;
	int effectLife;
	AnimatedSprite effectSprite;
	int lineHeight;
	long lastPlaySound = 0L;
	int hudDelay = -1;
	int hudBaseX;
	int healthBarHeight;
	int healthScale;
	int hudExtra;
	int healthBarX;
	int healthBarWidth;
	int bannerX;
	int healthBarY;
	int stageX;
	int stageY;
	int scoreX;
	int scoreY;
	int livesX;
	int livesY;
	int[] keySequenceA = {42, 42, 52, 54, 51, 35};
	int[] keySequenceB = {42, 42, 53, 56, 53, 35};
	int sequencePosA;
	int sequencePosB;

	public void setEngine(GameContext context) {
		engine = context;
	}

	/**
	 * Creates an empty layer and returns its index; nothing here removes entries from layers, so
	 * an index stays valid.
	 */
	public int addLayer() {
		currentLayer = new Vector();
		layers.addElement(currentLayer);
		return layers.size() - 1;
	}

	public void paint(Graphics g) {
		paintGame(g);
	}

	public void playSoundById(int id) {
		playSound(id, false);
	}

	/**
	 * Plays a sound resource, loading and caching it on first use; loop true passes a loop count
	 * of 0, which the Sound API repeats without end, and false plays it once.
	 */
	public void playSound(int id, boolean loop) {
		if (!engine.soundEnabled) {
			return;
		}

		// Every play first stops all cached sounds, so only one sound runs at a time.
		stopSounds();

		if (soundIds.indexOf(new Integer(id)) > -1) {
			try {
				((Sound) sounds.elementAt(soundIds.indexOf(new Integer(id)))).play(loop ? 0 : 1);
			} catch (Exception ex) {
			}

		} else {
			byte[] data = GameContext.loadData(id);

			// The engine's format code chooses the Sound type; only codes 2 and 4 create a Sound.
			int format = engine.getSoundFormat();

			soundIds.addElement(new Integer(id));

			soundTypes.addElement(new Integer(format));

			if (format == 2) {
				Sound sound = new Sound(data, 1);
				try {
					sounds.addElement(sound);
					sound.play(loop ? 0 : 1);
				} catch (Exception ex) {
				}

			} else if (format == 4) {
				Sound sound = new Sound(data, 5);
				try {
					sounds.addElement(sound);
					sound.play(loop ? 0 : 1);
				} catch (Exception ex) {
				}

			}
		}
	}

	/**
	 * Stops every cached Sound, whether or not it is playing.
	 */
	public void stopSounds() {

		for (int i = 0; i < sounds.size(); ++i) {
			((Sound) sounds.elementAt(i)).stop();
		}
	}

	public void addToLayer(int layer, Object item) {

		((Vector) layers.elementAt(layer)).addElement(item);
	}

	public void removeFromLayer(int layer, Object item) {
		((Vector) layers.elementAt(layer)).removeElement(item);
	}

	/**
	 * An index at or past the end is ignored instead of throwing.
	 */
	public void removeFromLayerAt(int layer, int index) {

		Vector items = (Vector) layers.elementAt(layer);

		if (index < items.size()) {

			items.removeElementAt(index);
		}
	}

	/**
	 * Empties the existing Vector in place, so the layer index and any held reference stay valid.
	 */
	public void clearLayer(int layer) {

		Vector items = (Vector) layers.elementAt(layer);

		while (items.size() > 0) {

			items.removeElementAt(0);
		}
	}

	/**
	 * Draws from the last item to the first, so items added earlier end up on top; only
	 * AnimatedSprite and TileLayer items are painted and anything else, including null, is
	 * skipped.
	 */
	public void paintLayer(int layer, Graphics g, int offsetX, int offsetY) {
		Vector items = (Vector) layers.elementAt(layer);

		for (int i = items.size() - 1; i >= 0; --i) {
			Object item = items.elementAt(i);

			if (item instanceof AnimatedSprite) {
				((AnimatedSprite) item).paint(g, offsetX, offsetY);
			} else if (item instanceof TileLayer) {
				((TileLayer) item).paint(g, offsetX, offsetY);
			}
		}
	}

	/**
	 * Vibrates for duration ms when the setting allows; any exception from the device call is
	 * swallowed.
	 */
	public void vibrate(long duration) {
		try {
			if (engine.vibraEnabled) {

				DeviceControl.startVibra(50, duration);
			}
		} catch (Exception ex) {
		}

	}

	public void setPaused(boolean paused) {
	}

	/**
	 * Binds the engine, loads resource 5 as tone data and reads the two soft-key codes from
	 * settings 5000 and 5001.
	 */
	public void initialize(GameContext context) {

		setEngine(context);

		toneData = GameContext.loadData(5);

		for (int i = 0; i < SOFT_KEY_SLOTS; ++i) {
			softKeyCodes[i] = context.getInt(5000 + i);
			// Settings hold the codes as unsigned 16-bit values; anything above 32767 is moved
			// into the negative range, so 65530 becomes -6.
			if (softKeyCodes[i] > 32767) {
				softKeyCodes[i] -= 65536;
			}
		}
	}

	public void setFrameRate(int fps) {
		// Integer division: 9 fps gives 111 ms, and an fps of 0 throws ArithmeticException.
		frameDelay = 1000 / fps;
	}

	/**
	 * Runs until gameThread is replaced or cleared; each pass updates, repaints, waits for the
	 * paint and sleeps out the rest of the frame.
	 */
	public void gameLoop() {
		long previous = System.currentTimeMillis();

		// The identity check lets stopGame or a new startGame end this loop after its current
		// frame.
		while (Thread.currentThread() == gameThread && gameThread != null) {
			long now = System.currentTimeMillis();
			long elapsedMs = (int) (now - previous);
			previous = now;

			updateGame(elapsedMs);
			repaint();
			// serviceRepaints blocks until the requested paint has run, so the frame is drawn
			// before the next update starts.
			serviceRepaints();

			try {
				// Sleeps the frame budget minus the time spent, but at least 5 ms; with 111 ms per
				// frame and 30 ms of work it sleeps 81 ms.
				Thread.sleep(Math.max(5L, frameDelay - (System.currentTimeMillis() - now)));
			} catch (Exception ex) {
			}
		}
	}

	public void onFrame(long keys) {
	}

	/**
	 * Maps one key code to one keyState bit: keypad and soft keys directly, any other key through
	 * its game action.
	 */
	public void keyPressed(int keyCode) {

		int action = 0;
		if (keyCode == KEY_NUM0) {
			keyState |= BIT_NUM0;
		} else if (keyCode == KEY_NUM1) {
			keyState |= BIT_NUM1;
		} else if (keyCode == KEY_NUM2) {
			keyState |= BIT_NUM2;
		} else if (keyCode == KEY_NUM3) {
			keyState |= BIT_NUM3;
		} else if (keyCode == KEY_NUM4) {
			keyState |= BIT_NUM4;
		} else if (keyCode == KEY_NUM5) {
			keyState |= BIT_NUM5;
		} else if (keyCode == KEY_NUM6) {
			keyState |= BIT_NUM6;
		} else if (keyCode == KEY_NUM7) {
			keyState |= BIT_NUM7;
		} else if (keyCode == KEY_NUM8) {
			keyState |= BIT_NUM8;
		} else if (keyCode == KEY_NUM9) {
			keyState |= BIT_NUM9;
		} else if (keyCode == KEY_POUND) {
			keyState |= BIT_POUND;
		} else if (keyCode == KEY_STAR) {
			keyState |= BIT_STAR;
		} else if (keyCode == softKeyCodes[0]) {
			keyState |= BIT_SOFTKEY1;
		} else if (keyCode == softKeyCodes[1]) {
			keyState |= BIT_SOFTKEY2;
		} else {

			try {
				action = getGameAction(keyCode);
			} catch (Exception ex) {
			}

			// Directions and fire report as keypad 4, 6, 2, 8 and 5 unless useAltKeys is set, so
			// onKeyDown handles arrows and keypad alike.
			if (action == LEFT) {
				if (useAltKeys) {
					keyState |= BIT_ALT_LEFT;
				} else {
					keyState |= BIT_NUM4;
				}
			} else if (action == RIGHT) {
				if (useAltKeys) {
					keyState |= BIT_ALT_RIGHT;
				} else {
					keyState |= BIT_NUM6;
				}
			} else if (action == UP) {
				if (useAltKeys) {
					keyState |= BIT_ALT_UP;
				} else {
					keyState |= BIT_NUM2;
				}
			} else if (action == DOWN) {
				if (useAltKeys) {
					keyState |= BIT_ALT_DOWN;
				} else {
					keyState |= BIT_NUM8;
				}
			} else if (action == FIRE) {
				if (useAltKeys) {
					keyState |= BIT_ALT_FIRE;
				} else {
					keyState |= BIT_NUM5;
				}
			}
		}

		// onKeyDown receives the full mask of held keys, not only the key just pressed.
		if (keyState != 0L) {
			onKeyDown(keyState);
		}
	}

	public final void keyReleased(int keyCode) {

		keyState = 0L;

		int action = 0;

		try {
			action = getGameAction(keyCode);
		} catch (Exception ex) {
		}

		if (action == LEFT) {
			if (useAltKeys) {
				keyState &= ~BIT_ALT_LEFT;
			} else {
				keyState &= ~BIT_NUM4;
			}
		} else if (action == RIGHT) {
			if (useAltKeys) {
				keyState &= ~BIT_ALT_RIGHT;
			} else {
				keyState &= ~BIT_NUM6;
			}
		} else if (action == UP) {
			if (useAltKeys) {
				keyState &= ~BIT_ALT_UP;
			} else {
				keyState &= ~BIT_NUM2;
			}
		} else if (action == DOWN) {
			if (useAltKeys) {
				keyState &= ~BIT_ALT_DOWN;
			} else {
				keyState &= ~BIT_NUM8;
			}
		} else if (action == FIRE) {
			if (useAltKeys) {
				keyState &= ~BIT_ALT_FIRE;
			} else {
				keyState &= ~BIT_NUM5;
			}
		}

		if (keyCode == KEY_NUM0) {
			keyState &= ~BIT_NUM0;
		} else if (keyCode == KEY_NUM1) {
			keyState &= ~BIT_NUM1;
		} else if (keyCode == KEY_NUM2) {
			keyState &= ~BIT_NUM2;
		} else if (keyCode == KEY_NUM3) {
			keyState &= ~BIT_NUM3;
		} else if (keyCode == KEY_NUM4) {
			keyState &= ~BIT_NUM4;
		} else if (keyCode == KEY_NUM5) {
			keyState &= ~BIT_NUM5;
		} else if (keyCode == KEY_NUM6) {
			keyState &= ~BIT_NUM6;
		} else if (keyCode == KEY_NUM7) {
			keyState &= ~BIT_NUM7;
		} else if (keyCode == KEY_NUM8) {
			keyState &= ~BIT_NUM8;
		} else if (keyCode == KEY_NUM9) {
			keyState &= ~BIT_NUM9;
		} else if (keyCode == KEY_POUND) {
			keyState &= ~BIT_POUND;
		} else if (keyCode == KEY_STAR) {
			keyState &= ~BIT_STAR;
		} else if (keyCode == softKeyCodes[0]) {
			keyState &= ~BIT_SOFTKEY1;
		} else if (keyCode == softKeyCodes[1]) {
			keyState &= ~BIT_SOFTKEY2;
		}

		// onKeyUp clears the action fields that updateGame reads.
		onKeyUp(keyState);
	}

	public void setup(GameContext context) {

		initialize(context);

	}

	/**
	 * Called on every key press: while loading, or when the first soft key is held, it switches to
	 * the menu once loadProgress has returned to 0.
	 */
	public void processKeys(long keys) {

		if (engine.menuState == GameContext.STATE_LOADING) {

			if (loadProgress == 0) {

				engine.changeState(GameContext.STATE_MENU);
			}

			keyReleased((int) keys);

		} else if ((keys & BIT_SOFTKEY1) > 0L) {

			if (loadProgress == 0) {

				engine.changeState(GameContext.STATE_MENU);
			}

			keyReleased((int) keys);
		}
	}

	/**
	 * The first call starts the loading thread; each later call drops the loading thread and
	 * starts a new game thread, and run tells the two apart by thread identity.
	 */
	public void startGame() {

		if (firstRun) {

			firstRun = false;

			loadThread = new Thread(this);

			loadThread.start();

		} else {

			loadThread = null;

			gameThread = new Thread(this);

			gameThread.start();
		}
	}

	/**
	 * Clearing both fields makes gameLoop's identity check fail, so a running loop exits after its
	 * current frame.
	 */
	public void stopGame() {

		gameThread = null;

		loadThread = null;
	}

	/**
	 * Shared entry point for both threads; the game thread drops the splash and bar images before
	 * it starts looping.
	 */
	public void run() {

		Thread current = Thread.currentThread();

		if (current == loadThread) {

			loadSplash();

		} else if (current == gameThread) {

			splashImage = null;

			loadingBar = null;

			System.gc();

			gameLoop();
		}
	}

	/**
	 * Shows image 0 for two seconds on the first run only, then image 2 as the loading background,
	 * and runs loadAssets only while the engine reports assets not yet loaded.
	 */
	public void loadSplash() {

		try {
			if (!splashShown) {

				splashImage = engine.loadImage(0);

				if (splashImage != null) {

					repaint();
					Thread.sleep(2000L);
				}

				splashShown = true;
			}

		} catch (Exception ex) {
		}

		splashImage = engine.loadImage(2);

		// Drawing image 2 at y = -height + 4 onto a 4-pixel-high image keeps only the part that
		// falls in the screen's bottom 4 rows; paintLoading shows it once loading reaches 100.
		loadingBar = Image.createImage(getWidth(), 4);

		loadingBar.getGraphics().drawImage(splashImage, 0, -getHeight() + 4, DEFAULT_ANCHOR);

		repaint();

		if (!engine.assetsLoaded) {

			loadAssets();

			engine.assetsLoaded = true;
		}

	}

	/**
	 * The 10 ms sleep after requesting a repaint gives the paint time to show the new bar
	 * position.
	 */
	public void setProgress(int progress) {

		loadProgress = progress;

		repaint();

		try {
			Thread.sleep(10L);
		} catch (Exception ex) {
		}
	}

	/**
	 * splashImage is painted once and then dropped, so later repaints only add to the bar drawn
	 * over it.
	 */
	public void paintLoading(Graphics g) {

		g.setClip(0, 0, getWidth(), getHeight());

		if (engine.screen == GameContext.STATE_LOADING) {

			if (splashImage != null) {

				g.setColor(0);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2, (getHeight() - splashImage.getHeight()) / 2, DEFAULT_ANCHOR);
				splashImage = null;
			}

			if (loadProgress > 0) {

				g.setColor(0);
				// Bar width is (loadProgress - 1) percent of the screen: at 50 on a 176 px screen,
				// 49 * 176 / 100 = 86 px.
				g.fillRect(0, getHeight() - 4, (loadProgress - 1) * getWidth() / 100, 4);
			}

			if (loadProgress == 100 && loadingBar != null) {

				g.drawImage(loadingBar, 0, getHeight() - 4, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Vibration helper that updateGame uses as feedback for switches, landings and extraFlag.
	 */
	public void update(long duration) {

		if (engine.vibraEnabled) {

			vibrate(duration);
		}
	}

	public void playSoundIfEnabled(int id) {
		if (engine.soundEnabled) {

			playSoundById(id);
		}
	}

	/**
	 * Stores a switch rectangle in the next free slot, and spawnIdx then counts stored switches;
	 * parseLevel passes col and row as kind and tag and the next five stream bytes as left, top,
	 * right, bottom and value.
	 */
	public void addSpawn(int kind, int tag, int left, int top, int right, int bottom, int value) {

		this.spawnKind[this.spawnIdx] = kind;
		this.spawnTag[this.spawnIdx] = tag;
		this.spawnDone[this.spawnIdx] = false;

		this.spawnLeft[this.spawnIdx] = left;
		this.spawnTop[this.spawnIdx] = top;

		this.spawnRight[this.spawnIdx] = right;
		this.spawnValue[this.spawnIdx] = value;

		this.spawnBottom[this.spawnIdx++] = bottom;
	}

	/**
	 * Fills the inclusive rectangle with the value tile in both tileData and tiles; columns 2 to 4
	 * on row 5 write three cells.
	 */
	public void placeSpawn(int index) {

		if (!this.spawnDone[index]) {

			for (int row = spawnTop[index]; row < spawnBottom[index] + 1; ++row) {

				for (int col = spawnLeft[index]; col < spawnRight[index] + 1; ++col) {

					this.tiles.setTile(col, row, this.spawnValue[index]);

					this.tileData[col + row * this.mapStride] = (byte) this.spawnValue[index];
				}
			}
		}
	}

	/**
	 * Queues a respawn; once five are queued, further calls are dropped.
	 */
	public void addEffect(int x, int y, int kind, int timer) {

		if (this.effectCount < 5) {

			this.effectX[this.effectCount] = x;
			this.effectY[this.effectCount] = y;
			this.effectKind[this.effectCount] = kind;
			this.effectTimer[this.effectCount++] = timer;
		}
	}

	/**
	 * Shifts later slots down by one to keep the queue packed; index must be below effectCount.
	 */
	public void removeEffect(int index) {

		for (int i = index; i < 4; ++i) {

			this.effectX[i] = this.effectX[i + 1];
			this.effectY[i] = this.effectY[i + 1];
			this.effectKind[i] = this.effectKind[i + 1];
			this.effectTimer[i] = this.effectTimer[i + 1];
		}

		--this.effectCount;
	}

	/**
	 * Starts a projectile that moves speed * 2 px per frame for speed * 10 frames, so speed 8
	 * gives 16 px per frame for 80 frames; the image holds four frames side by side.
	 */
	public void setupEffect(int dir, int speed, int x, int y, Image image) {

		this.effectDir = dir;
		this.effectSpeed = speed;
		this.effectX1 = x;
		this.effectY1 = y;

		this.effectLife = speed * 10;

		this.effectSprite = new AnimatedSprite(image, image.getWidth() / 4, image.getHeight());
	}

	public void updateEffect() {
		this.effectX1 += this.effectSpeed * 2 * this.effectDir;

		this.effectLife--;

		this.effectSprite.setPosition(this.effectX1, this.effectY1);
		// The four frames cycle in opposite orders: moving left uses life % 4, moving right 3 -
		// life % 4.
		this.effectSprite.setFrame(this.effectDir == DIR_LEFT ? this.effectLife % 4 : 3 - this.effectLife % 4);
	}

	/**
	 * Initializes and fixes the rate at 9 frames per second; assets are loaded later by loadAssets
	 * on the loading thread.
	 */
	public GameCanvas(GameContext context) {
		setup(context);

		setFrameRate(9);
	}

	/**
	 * Loads tile class values, flags and images, builds the layers and player sprites and reports
	 * progress; an exception inside the main try skips the remaining steps, including the final
	 * setProgress(0).
	 */
	public void loadAssets() {

		// These bytes split tile values into the classes updateGame tests against: solid,
		// collectible, pickup, hazard, crumble, switch and deadly.
		this.solidLow = (byte) this.engine.getInt(200);
		this.tileSlot201 = (byte) this.engine.getInt(201);
		this.solidMin = (byte) this.engine.getInt(202);
		this.solidMax = (byte) this.engine.getInt(203);
		this.triggerTile = (byte) this.engine.getInt(204);
		this.tileSlot205 = (byte) this.engine.getInt(205);
		this.healthTile = (byte) this.engine.getInt(206);
		this.tileSlot207 = (byte) this.engine.getInt(207);
		this.tileSlot208 = (byte) this.engine.getInt(208);
		this.tileSlot209 = (byte) this.engine.getInt(209);
		this.tileSlot210 = (byte) this.engine.getInt(210);
		this.pickupMin = (byte) this.engine.getInt(211);
		this.pickupMax = (byte) this.engine.getInt(212);
		this.hazardMin = (byte) this.engine.getInt(213);
		this.hazardMid = (byte) this.engine.getInt(214);
		this.hazardAltBase = (byte) this.engine.getInt(215);
		this.hazardMax = (byte) this.engine.getInt(216);
		this.tileSlot217 = (byte) this.engine.getInt(217);
		this.switchTile = (byte) this.engine.getInt(218);
		this.switchOnTile = (byte) this.engine.getInt(219);
		this.crumbleMin = (byte) this.engine.getInt(220);
		this.crumbleMax = (byte) this.engine.getInt(221);
		this.deadlyTile = (byte) this.engine.getInt(222);

		this.bigWidth = this.engine.getInt(230);
		this.bigHeight = this.engine.getInt(231);

		this.hasBoss = this.engine.getInt(602) == 1;

		this.lowMemory = this.engine.getInt(611) == 1;

		Enemy.altEnabled = this.useAltSprites = this.engine.getInt(612) == 1;

		this.useHudBar = this.engine.getInt(613) == 1;

		this.twoSprites = this.engine.getInt(614) == 1;

		this.hasExtraSprite = this.engine.getInt(615) == 1;

		this.useFontImage = this.engine.getInt(616) == 1;

		this.compactMap = this.engine.getInt(617) == 1;

		this.popupMaxSteps = this.engine.getInt(618);

		this.lineHeight = this.engine.getInt(622);

		this.textTop = this.engine.getInt(620);

		this.textRightMargin = this.engine.getInt(621);

		setProgress(15);

		try {
			this.tileSheet = this.engine.loadImage(52);
		} catch (Exception ex) {
		}

		try {
			Enemy.loadImages(this.engine);
		} catch (Exception ex) {
		}

		GameContext.freeCache();

		System.gc();

		GameContext.setCaching(false);

		GameContext.loadPack(this, "/res.raw");

		System.gc();

		this.playerImage = this.engine.loadImage(208);

		// frontLayer is created first and so has the lowest index; drawing order is set by the
		// calls in paintGame, not by index.
		this.frontLayer = this.addLayer();

		this.faceImage = this.engine.loadImage(209);

		this.healthBarImage = this.engine.loadImage(215);

		setProgress(30);

		this.effectImage = this.engine.loadImage(217);

		this.specialIcon = this.engine.loadImage(218);

		this.damageImage = this.engine.loadImage(221);

		this.useBackdrop = this.engine.getInt(185) == 1;

		if (this.useBackdrop) {
			this.parallaxImage = this.engine.loadImage(80);
		}

		setProgress(40);

		this.hitImage = this.engine.loadImage(219);

		this.hitSprite = new AnimatedSprite(this.hitImage, this.engine.getInt(305), this.engine.getInt(306));

		this.damageSprite = new AnimatedSprite(this.damageImage, this.engine.getInt(305), this.engine.getInt(306));

		setProgress(50);

		// Setting 222 selects one of two big-sprite layouts and nulls the other's tables; later,
		// frameCodeTwo == null tells updateGame which layout is in use.
		if ((byte) this.engine.getInt(222) == 1) {

			this.bigFrameEnds = this.layoutD;

			this.bigFrameStarts = this.layoutC;

			this.layoutF = null;

			this.bigIdleFrames = this.frameCodeTwo;

			this.frameCodeB = null;

			this.layoutE = null;

		} else {

			this.bigFrameEnds = this.layoutF;

			this.bigFrameStarts = this.layoutE;

			this.bigIdleFrames = this.frameCodeB;

			this.frameCodeTwo = null;

			this.layoutD = null;

			this.layoutC = null;
		}

		this.hasPopupImage = this.engine.getInt(152) == 1;

		if (this.hasPopupImage) {

			this.popupImage = this.engine.loadImage(220);
		}

		if (this.engine.getInt(600) == 1 && this.hasBoss) {

			this.gameOverImage = this.engine.loadImage(17);
		}

		this.spriteWidth = this.smallWidth = this.engine.getInt(162);

		this.spriteHeight = this.smallHeight = this.engine.getInt(163);

		this.tileW = this.engine.getInt(160);

		this.tileHeight = this.engine.getInt(161);

		this.speedBase = this.engine.getInt(168);

		this.speedDiv = this.engine.getInt(235);

		setProgress(60);

		this.hitWidth = this.spriteWidth / 2;

		this.hitHeight = this.spriteHeight;

		this.halfBoard = this.spriteWidth / 2;

		this.cameraPx = 0;

		try {

			this.spriteLayer = this.addLayer();

			this.platformLayer = this.addLayer();

			this.effectLayer = this.addLayer();

			this.digitsImage = this.engine.loadImage(16);

			if (this.useFontImage) {

				this.fontImage = this.engine.loadImage(19);
			}

			setProgress(70);

			this.mapImage = this.engine.loadImage(48);

			// Loaded images are immutable in MIDP, so the HUD is copied into a mutable image that
			// drawHud can draw on through mapGraphics.
			this.hudImage = Image.createImage(this.mapImage.getWidth(), this.mapImage.getHeight());

			this.hudImage.getGraphics().drawImage(this.mapImage, 0, 0, DEFAULT_ANCHOR);

			// In compact mode only an 11-pixel-wide slice starting at x 100 of the HUD is kept,
			// and drawHud draws it back at x 100 to restore that strip.
			if (this.compactMap) {

				this.mapImage = null;

				System.gc();

				this.mapImage = Image.createImage(11, this.hudImage.getHeight());

				this.mapImage.getGraphics().drawImage(this.hudImage, -100, 0, 0);
			}

			// The play area is everything above the HUD; hudTop is the first HUD row.
			this.hudTop = this.getHeight() - this.hudImage.getHeight();

			setProgress(80);

			// startY is the feet row that centres the sprite vertically: a 208 px screen and a 24
			// px sprite give 116.
			this.startY = (this.getHeight() + this.spriteHeight) / 2;

			this.startX = (this.getWidth() - this.spriteWidth) / 2;

			this.cameraX[0] = this.startX;

			this.cameraX[1] = (this.getWidth() - this.spriteWidth) / 4;

			this.cameraX[2] = this.getWidth() - this.spriteWidth - this.cameraX[1];

			// facing + 1 picks cameraX[2] when facing right and cameraX[1] when facing left.
			this.startX = this.cameraX[this.facing + 1];

			setProgress(85);

			try {

				this.playerSprite = new AnimatedSprite(this.playerImage, this.spriteWidth, this.spriteHeight);

			} catch (Exception ex) {
			}

			System.gc();

			this.bigPlayerImage = this.engine.loadImage(211);

			// Without twoSprites each death sprite has its own image and frame size from settings;
			// with it both share one image cut into 15 x 15 frames.
			if (!this.twoSprites) {

				Image deathImage = this.engine.loadImage(210);

				this.smallDeathSprite = new AnimatedSprite(deathImage, this.engine.getInt(603), this.engine.getInt(604));

				Image bigDeathImage = this.engine.loadImage(214);

				this.bigDeathSprite = new AnimatedSprite(bigDeathImage, this.engine.getInt(605), this.engine.getInt(606));

			} else {

				Image deathImage;

				if (this.engine.getInt(617) == 0) {

					deathImage = this.engine.loadImage(222);

				} else {

					deathImage = this.popupImage;
				}

				this.smallDeathSprite = new AnimatedSprite(deathImage, 15, 15);

				this.bigDeathSprite = new AnimatedSprite(deathImage, 15, 15);
			}

			setProgress(90);

			if (this.useHudBar) {

				this.bannerImage = this.engine.loadImage(212);

				this.bannerTile = this.engine.loadImage(213);
			}

			if (this.hasExtraSprite) {

				Image extraImage = this.engine.loadImage(216);

				this.extraSprite = new AnimatedSprite(extraImage, extraImage.getWidth() / 3, extraImage.getHeight() / 2);
			}

			// Reads the HUD positions used by drawHud and drawNumber.
			this.loadParams();

			this.bigDeathSprite.setVisible(false);

			setProgress(95);

			System.gc();

			System.gc();

			// paintLayer draws the last added first, so playerSprite, added first, is drawn over
			// the death and extra sprites; a null extraSprite is stored too and skipped by
			// paintLayer's type checks.
			this.addToLayer(this.spriteLayer, this.playerSprite);

			this.addToLayer(this.spriteLayer, this.smallDeathSprite);

			this.addToLayer(this.spriteLayer, this.extraSprite);

			this.addToLayer(this.spriteLayer, this.bigDeathSprite);

			this.addToLayer(this.frontLayer, this.hitSprite);

			this.addToLayer(this.frontLayer, this.damageSprite);

			this.playerSprite.setVisible(true);

			setProgress(100);

			this.viewWidth = this.getWidth();

			// A stored hint record replaces the one-byte default, and its first byte seeds
			// levelCap.
			if (this.engine.loadRecord(1) != null) {

				this.hintRecord = this.engine.loadRecord(1);

			} else {

				this.hintRecord[0] = 0;
			}

			this.levelCap = this.hintRecord[0];

			this.mapGraphics = this.hudImage.getGraphics();

			// 0 marks loading as complete for processKeys.
			setProgress(0);

		} catch (Exception ex) {
		}

		System.gc();
	}

	public void start() {
		this.startGame();
	}

	public void stop() {
		this.stopGame();
	}

	/**
	 * Starts a new session: resets score and lives, reads the saved "area", releases end screens
	 * and loads level 1.
	 */
	public void resetGame() {
		this.engine.resetSession();

		System.gc();

		this.resetState();

		this.message = "";

		String area = this.engine.getSetting("area");

		areaSaved = 0;

		if (area != null) {

			areaSaved = Integer.parseInt(area);

			if (areaSaved > 3) {

				this.getString(230);

				this.areaUnlocked = true;
				this.restartFlag = false;
			}
		}

		System.gc();

		this.keyList = null;

		if (!this.hasBoss) {

			this.gameOverImage = null;
		}

		try {

			if (!this.hasBoss && lowMemory) {

				System.gc();
			}

		} catch (Exception ex) {

		}

		System.gc();

		this.endScreenImage = null;

		this.winImage = null;

		if (lowMemory) {

			System.gc();
		}

		System.gc();

		this.coinCount = 0;

		this.level = 1;

		this.stage = 0;

		// Enemy images are reloaded if an earlier session released them.
		if (Enemy.unloaded) {

			Enemy.reloadImages(this.engine);
		}

		System.gc();

		this.loadLevel(this.level);

	}

	/**
	 * Subtracts damage, shows the hit flash when the previous one has finished and, at health
	 * below 1, switches to the death sequence.
	 */
	public void takeDamage(int amount) {

		this.health -= amount;

		this.drawHud();

		// flashSteps above 2 means no flash is running; loadLevel sets 3 so the first hit of a
		// life shows it.
		if (this.flashSteps > 2) {

			this.flashSteps = 0;

			this.damageSprite.setVisible(true);

			// The flash sits three quarters across the sprite when facing left and a quarter
			// across when facing right, half a sprite above the feet.
			this.damageSprite.setPosition(this.worldX + (this.facing == FACING_LEFT ? this.spriteWidth * 3 / 4 : this.spriteWidth / 4), this.worldY - this.spriteHeight / 2);

			this.damageSprite.setFrame(0);
		}

		// The animState check starts death only once even when damage keeps coming, such as 100
		// damage each frame on hazard tiles.
		if (this.health < 1 && this.animState != ANIM_DEAD) {

			this.headX = this.playerSprite.getX();

			// The death sprite starts 10 * speedBase / speedDiv px behind the facing direction,
			// which is 10 px when both are equal.
			this.headX += this.facing == FACING_LEFT ? (10 * this.speedBase / this.speedDiv) : -(10 * this.speedBase / this.speedDiv);

			this.health = 0;

			this.scrollSpeed = 0;

			this.verticalSpeed = 0;

			this.animState = ANIM_DEAD;

			this.playerSprite.setVisible(false);

			// Powered players use the big death sprite, starting at frame 9 facing left; others
			// use the small one, starting at frame 7; both start at frame 0 facing right.
			if (this.powerTimer > POWER_THRESHOLD) {

				this.bigDeathSprite.setVisible(this.powerTimer > POWER_THRESHOLD);

				this.bigDeathSprite.setPosition(this.headX, this.playerSprite.getY());

				this.bigDeathSprite.setFrame(this.facing == FACING_LEFT ? 9 : 0);

				if (this.twoSprites) {

					this.bigDeathSprite.setPosition(this.headX + 10, this.playerSprite.getY());
				}

			} else {

				this.smallDeathSprite.setVisible(this.powerTimer <= POWER_THRESHOLD);

				this.smallDeathSprite.setPosition(this.headX, this.playerSprite.getY());

				this.smallDeathSprite.setFrame(this.facing == FACING_LEFT ? 7 : 0);

				if (this.twoSprites) {

					this.smallDeathSprite.setPosition(this.headX + 5, this.playerSprite.getY() + 10);
				}
			}

			this.needsRedraw = true;
		}
	}

	/**
	 * Resets session counters; restartFlag makes the next updateGame reload the level.
	 */
	public void resetState() {

		this.lastLevel = -1;

		this.level = 1;

		this.bonusCount = 0;

		this.score = 0;

		this.restartFlag = true;

		this.lives = 4;

		this.countdown = -1;
	}

	/**
	 * Sets the player's collision box from settings: 164 and 165 when crouching, 166 and 167
	 * otherwise, 232 and 233 when powered; facing left shifts the small box by half a frame, so
	 * with smallWidth 32 and margin 4 the box is at x 20, width 8, against x 4 facing right.
	 */
	void layoutSprite(int pose) {

		if (this.playerSprite == null) {
			return;
		}

		if (!powered) {

			if (pose == ANIM_CROUCH && facing == FACING_LEFT) {

				this.playerSprite.setBox(this.smallWidth / 2 + engine.getInt(164), engine.getInt(165), this.smallWidth / 2 - engine.getInt(164) * 2, this.spriteHeight - engine.getInt(165));

			} else if (pose == ANIM_CROUCH) {

				this.playerSprite.setBox(engine.getInt(164), engine.getInt(165), this.smallWidth / 2 - engine.getInt(164) * 2, this.spriteHeight - engine.getInt(165));

			} else if (this.facing == FACING_LEFT) {

				this.playerSprite.setBox(this.smallWidth / 2 + engine.getInt(166), engine.getInt(167), this.smallWidth / 2 - engine.getInt(166) * 2, this.spriteHeight - engine.getInt(167));

			} else {

				this.playerSprite.setBox(engine.getInt(166), engine.getInt(167), this.smallWidth / 2 - engine.getInt(166) * 2, this.spriteHeight - engine.getInt(167));
			}

		} else {

			this.playerSprite.setBox(engine.getInt(232), engine.getInt(233), this.spriteWidth - engine.getInt(232) * 2, this.spriteHeight - engine.getInt(233));
		}
	}

	/**
	 * Resets the player for a new life or level: it either restores a replayed level's changed
	 * tiles or parses the map again, then moves the player to the spawn point.
	 */
	public void loadLevel(int levelNumber) {

		this.message = "";

		if (this.lowMemory) {

			System.gc();
		}

		try {

			this.layoutSprite(0);

			this.restartFlag = false;

			this.areaUnlocked = false;

			// Saves progress as "area" when leaving a level that is a multiple of 3 for a level
			// above 3, if the new level is higher; after resetState lastLevel is -1 and -1 % 3 is
			// -1, so a fresh start saves nothing.
			if (levelNumber > 3 && this.lastLevel % 3 == 0) {

				String area = this.engine.getSetting("area");

				if (area == null || levelNumber > Integer.parseInt(area)) {

					this.engine.putSetting("area", new StringBuffer().append("").append(levelNumber).toString(), true);
				}
			}

			this.keyHeld = false;
			this.needsRedraw = false;
			// bottomCell restarts at 1999 for raiseHazard's rising row.
			this.bottomCell = 1999;
			this.facing = FACING_RIGHT;
			this.health = 100;
			this.verticalSpeed = 0;
			this.scrollSpeed = 0;
			this.animState = ANIM_IDLE;
			this.prevKeys = 0L;
			this.powerTimer = 0;
			this.showMessage = 0;
			this.textLength = 0;
			this.messageY = 0;

			this.damageSprite.setVisible(false);

			this.flashSteps = 3;

			this.frameStarts = this.smallFrameStarts;

			this.frameEnds = this.smallFrameEnds;

			this.idleFrames = this.smallIdleFrames;

			// A life lost while big rebuilds the small sprite and its sizes.
			if (this.spriteWidth != this.smallWidth) {

				this.removeFromLayer(this.spriteLayer, this.playerSprite);

				this.playerSprite = null;

				if (this.lowMemory) {

					System.gc();
				}

				this.playerSprite = new AnimatedSprite(this.playerImage, this.smallWidth, this.smallHeight);

				this.addToLayer(this.spriteLayer, this.playerSprite);

				this.spriteWidth = this.smallWidth;

				this.spriteHeight = this.smallHeight;

				this.halfBoard = this.spriteWidth / 2;

				this.hitWidth = this.spriteWidth / 2;
			}

			this.playerSprite.setVisible(true);

			this.playerSprite.setFrame(0);

			this.hitCells.removeAllElements();

			this.playerSprite.setVisible(true);

			this.smallDeathSprite.setVisible(false);

			this.bigDeathSprite.setVisible(false);

			this.walkFrame = (this.useAltSprites && this.powered) ? 0 : 3;

			this.hitSprite.setVisible(false);

			this.hitStep = 3;

			// Replaying level 1, 2, 3, 6 or 7 keeps enemies, platforms and parsed data and
			// restores only crumbled tiles and power-ups; levels 4, 5 and above 7, or a different
			// level, parse the map again.
			if (levelNumber == this.lastLevel && levelNumber != 4 && levelNumber != 5 && levelNumber <= 7) {

				for (int i = 0; i < this.hitLog.size(); ++i) {

					int entry = ((Integer) this.hitLog.elementAt(i)).intValue();

					// hitLog entries pack the cell index in the low 16 bits and the original tile
					// byte in bits 16-23 (see updateGame). For example, cell 1234 with tile 40 is
					// stored as 40<<16 + 1234 = 2622674. This restores crumbled tiles when the
					// same level is replayed, and cells above 65535 would not round-trip.
					this.tileData[entry & 0xFFFF] = (byte) ((entry & 0xFF0000) >> 16);

					int cell = entry & 0xFFFF;

					// The tile layer gets crumbleMin at a restored cell, while tileData gets the
					// logged original byte.
					this.tiles.setTile(cell % this.mapStride, cell / this.mapStride, this.crumbleMin);
				}

				for (int i = 0; i < this.powerUpCount; ++i) {

					// Tile 35 is written back into the cells recorded at parse time, so
					// powerUpCells must come from the same map that tileData holds.
					this.tileData[this.powerUpCells[i]] = 35;
				}

			} else {

				this.parseLevel(levelNumber);
			}

		} catch (Exception ex) {
		}

		// After a checkpoint tile sets spawnX and spawnY, a replay that skips parseLevel starts
		// there; a map's start cell resets them when it is parsed.
		this.worldX = this.spawnX;

		this.worldY = this.spawnY;

		this.lastLevel = levelNumber;

		this.eventCode = 0;

		this.playerSprite.setVisible(true);

		this.drawHud();
		this.checkLevelUp();

		this.stopSounds();

		if (this.lowMemory) {

			System.gc();
		}

	}

	/**
	 * Draws popup text into the message panel with word wrap, skipping textLine lines for
	 * scrolling; with useFontImage each glyph is cut from a vertical strip, otherwise wrapped
	 * lines of popupText are drawn with drawString; it always returns 0.
	 */
	public int drawText(Graphics g, String text, int x, int y, int left, int top, int width) {

		try {

			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));

			g.setColor(0);

			// The font strip has 40 glyph rows, so its height / 40 is one glyph's height; without
			// it the configured lineHeight and a fixed 6 px width are used.
			int charHeight = this.useFontImage ? (this.fontImage.getHeight() / 40) : this.lineHeight;

			int charWidth = this.useFontImage ? this.fontImage.getWidth() : 6;

			if (text == null) {

				return 0;
			}

			int pos = 0;

			String upper = text.toUpperCase();

			int skipLines = this.textLine;

			g.setClip(left, top, width, charHeight);

			// Text stops above the panel's lower edge: messageY minus the banner tile height (or 5
			// px) and one line height, minus a 5 px margin scaled by speedBase / speedDiv.
			int bottom = this.useHudBar ? (this.messageY - this.bannerTile.getHeight() - charHeight - 5 * this.speedBase / this.speedDiv) : (this.messageY - charHeight - 5 - 5 * this.speedBase / this.speedDiv);

			int lineStart = 0;

			while (pos < upper.length() && y < bottom) {

				char ch = upper.charAt(pos);

				if (ch == '\n') {

					if (skipLines-- < 1) {
						y += charHeight + 1 * this.speedBase / this.speedDiv;
					}

					x = 0;

					g.setClip(left, y + top, width, charHeight);

					pos++;
					continue;
				}

				// the font image keeps '!' and '?' in the slots of '[' and '\'
				if (ch == '!') {
					ch = '[';
				} else if (ch == '?') {
					ch = '\\';
				}

				// At a space the next word is measured and, if it would pass width, the line wraps
				// first; a space at the start of a line is skipped.
				if (ch == ' ') {

					int wordEnd = pos;

					do {
						wordEnd++;
					} while (wordEnd < upper.length() && upper.charAt(wordEnd) != ' ');

					// With 6 px glyphs, width 150 and x 120, a 6-character word needs 36 px; 156 >
					// 150, so it moves to the next line.
					if (x + (wordEnd - pos) * charWidth > width) {

						if (skipLines < 1) {
							y += charHeight + 1 * this.speedBase / this.speedDiv;
						}

						if (!this.useFontImage) {

							if (y >= 0) {

								g.setClip(0, 0, this.viewWidth, this.hudTop);
								g.drawString(this.popupText.substring(lineStart, pos).trim(), left, y, 0);

							}

							lineStart = pos;

						}

						x = 0;

						g.setClip(left, y + top, width, charHeight);

						skipLines--;
					}

					if (x == 0) {

						++pos;
						continue;
					}
				}

				// Glyph index is the position in FONT_CHARS for punctuation and digits, otherwise
				// ch - 65 + 14, so 'A' is 14 and 'C' is 16.
				int glyph = FONT_CHARS.indexOf(ch);

				if (glyph == -1) {

					glyph = ch - 65 + 14;
				}

				// The strip is drawn shifted up by glyph * charHeight so the wanted glyph lands in
				// the one-line clip.
				int glyphOffset = glyph * charHeight;

				if (skipLines < 1 && this.useFontImage) {

					g.drawImage(this.fontImage, x + left, y - glyphOffset + top, 0);
				}

				++pos;

				x += charWidth;

				// W and M get one extra pixel, scaled by speedBase / speedDiv.
				if (ch == 'W' || ch == 'M') {

					x += 1 * this.speedBase / this.speedDiv;
				}

				// Text also wraps mid-word when a glyph passes the width.
				if (x > width) {

					if (skipLines-- < 1) {
						y += charHeight + 1 * this.speedBase / this.speedDiv;
					}

					x = 0;

					g.setClip(left, y + top, width, charHeight);
				}
			}

			// In drawString mode the text after the last wrap is drawn one line lower.
			if (!this.useFontImage && pos >= this.popupText.length()) {

				g.setClip(0, 0, this.viewWidth, this.hudTop);

				int lastY = y + (charHeight + 1 * this.speedBase / this.speedDiv);

				g.drawString(this.popupText.substring(lineStart, this.popupText.length()).trim(), left, lastY, 0);

			}

		} catch (Exception ex) {
		}

		return 0;
	}

	/**
	 * Plays at most one throttled sound per second; calls within that window are dropped.
	 */
	void playSoundThrottled(int sound) {

		if (this.lastPlaySound + 1000L < System.currentTimeMillis()) {

			this.playSoundIfEnabled(sound);

			this.lastPlaySound = System.currentTimeMillis();
		}

	}

	/**
	 * Reads level map resource 176 + levelNumber and builds tileData, enemies, platforms,
	 * switches, hints and the hazard list, then creates the TileLayer; a read error returns before
	 * the TileLayer is rebuilt.
	 */
	public void parseLevel(int levelNumber) {

		// Level 7 uses map 9's data.
		if (levelNumber == 7) {

			levelNumber = 9;
		}

		// Level 10 swaps in Enemy's extra image set.
		if (levelNumber == 10) {

			Enemy.releaseImages();

			Enemy.loadExtraImages(this.engine);
		}

		this.hitLog.removeAllElements();

		for (int i = 0; i < this.actors.size(); ++i) {

			((Enemy) this.actors.elementAt(i)).hide();
		}

		this.actors.removeAllElements();

		this.platforms = null;

		this.clearLayer(this.platformLayer);

		if (this.lowMemory) {

			System.gc();
		}

		this.platforms = new Vector();

		// Each parse takes a fresh layer index for platforms.
		this.platformLayer = this.addLayer();

		this.spawnIndex.clear();

		if (levelNumber == 5) {

			this.spawnQueue = new Vector();

		} else {

			this.spawnQueue = null;
		}

		try {

			DataInputStream stream = new DataInputStream(GameContext.openResource(176 + levelNumber));

			// Stream layout: a column count byte, a row count byte, cols * rows tile bytes, then
			// extra bytes for each object cell in row-major order.
			this.mapStride = this.mapCols = stream.readByte();

			this.mapRows = stream.readByte();

			this.tileData = new byte[this.mapCols * this.mapRows];

			this.hazardCount = 0;

			this.spawnIdx = 0;

			stream.read(this.tileData, 0, this.mapCols * this.mapRows);

			int hintTotal = 0;

			this.powerUpCount = 0;

			// The first pass counts hint cells (-2) and power-up cells (35) so the arrays can be
			// sized exactly.
			for (int row = 0; row < this.mapRows; ++row) {

				for (int col = 0; col < this.mapCols; ++col) {

					byte tile = this.tileData[col + row * this.mapCols];

					if (tile == -2) {

						++hintTotal;

					} else if (tile == 35) {

						++this.powerUpCount;
					}
				}
			}

			this.hints = new int[hintTotal][2];

			this.powerUpCells = new int[this.powerUpCount];

			int hintIndex = 0;

			this.powerUpCount = 0;

			for (int row = 0; row < this.mapRows; ++row) {

				for (int col = 0; col < this.mapCols; ++col) {

					int cell = row * this.mapCols + col;

					byte tile = this.tileData[cell];

					// Bytes are signed, so values 96 to 127 are treated as empty here while
					// tileData keeps them.
					if (tile > 95) {

						tile = 0;
					}

					// negative cells mark objects whose parameters follow in the stream
					if (tile < 0) {

						// Each object type reads its own bytes from the stream, so the object
						// cells and the trailing data must match in count and order.
						if (tile == -2) {

							byte hint = stream.readByte();

							this.tileData[cell] = 36;

							this.hints[hintIndex][0] = hint;

							this.hints[hintIndex++][1] = cell;

						} else if (tile == -1) {

							// Player start is the left edge of the cell and the bottom of its row:
							// column 3, row 10 with 16 px tiles gives (48, 176).
							this.spawnX = col * this.tileW;

							this.spawnY = (row + 1) * this.tileHeight;

							this.cameraPx = this.spawnX / 2;

							this.tileData[cell] = 0;

						} else if (tile == -3) {

							// Switch: the cell becomes switchTile, and the five bytes that follow
							// give the rectangle and fill tile that placeSpawn writes.
							this.spawnIndex.put(new Integer(cell), new Integer(this.spawnIdx));

							this.addSpawn(col, row, stream.readByte(), stream.readByte(), stream.readByte(), stream.readByte(), stream.readByte());

							this.tileData[cell] = this.switchTile;

						} else if (tile == -4) {

							// Moving platform: its path is the run of cells to its right that
							// grows while each value is below 4 and the next is above 0, and the
							// first value of 4 or more is included; the own cell is set to 1 first
							// so the run can start, and cells 1, 2, 3, 0 give length 3 and path
							// {1, 2, 3}, which are then cleared.
							int length = 0;

							this.tileData[cell] = 1;

							while (this.tileData[cell + length++] < 4 && this.tileData[cell + length] > 0) {
							}

							byte[] path = new byte[length];

							for (int i = 0; i < length; ++i) {

								path[i] = this.tileData[cell + i];

								this.tileData[cell + i] = 0;
							}

							// Four stream bytes configure the platform, and the Obstacle also
							// receives this canvas.
							Obstacle platform = new Obstacle(col, row, stream.readByte(), stream.readByte(), stream.readByte(), stream.readByte(), 0, path, this);

							this.platforms.addElement(platform);

							this.addToLayer(this.platformLayer, platform.sprite);

						} else if (tile == -5) {

							// Enemy: one byte is its kind and the next replaces its cell's tile.
							Enemy enemy = new Enemy(this, stream.readByte(), col, row);

							enemy.cell = cell;

							this.actors.addElement(enemy);

							this.tileData[cell] = stream.readByte();
						}

					} else if (tile >= this.hazardMin && tile <= this.hazardMax) {

						if (this.hazardCount < 40) {

							this.hazardCells[this.hazardCount++] = cell;
						}

					} else if (tile == 35) {

						this.powerUpCells[this.powerUpCount++] = cell;
					}

					++cell;
				}
			}

			stream.close();

		} catch (Exception ex) {

			return;
		}

		System.gc();

		// Built after all parsing, so object cells already hold their replacement tiles.
		this.tiles = new TileLayer(this.mapCols, this.mapRows, this.tileSheet, this.tileW, this.tileHeight, this.tileData, this.getWidth(), this.getHeight());

		System.gc();

		int index = 0;

		try {

			for (; index < this.actors.size(); ++index) {

				if (this.lowMemory) {

					System.gc();
				}

				((Enemy) this.actors.elementAt(index)).initialize();
			}

		} catch (Exception ex) {

		}

		this.tiles.setOffset(0, 0);

		this.tiles.setVisible(true);

		// From here mapCols and mapRows are pixel sizes, which is why other code divides mapCols
		// by tileW to get columns.
		this.mapCols *= this.tileW;

		this.mapRows *= this.tileHeight;

		// Level 4 keeps keyList between parses: recorded cells are cleared and enemies whose start
		// cell is listed are removed, so defeated enemies and taken pickups stay gone; other
		// levels drop the list.
		if (levelNumber != 4) {

			this.keyList = null;

		} else if (this.keyList != null) {

			for (int i = 0; i < this.keyList.size(); ++i) {

				this.tileData[((Integer) this.keyList.elementAt(i)).intValue()] = 0;

				for (int j = 0; j < this.actors.size(); ++j) {

					for (int k = 0; k < this.keyList.size(); ++k) {

						if (((Integer) this.keyList.elementAt(k)).intValue() == ((Enemy) this.actors.elementAt(j)).cell) {

							this.actors.removeElementAt(j--);

							k = 1000;
						}
					}
				}
			}

		} else {

			this.keyList = new Vector();
		}

		if (this.lowMemory) {

			System.gc();
		}
	}

	/**
	 * True when the cell or the one below holds a solid tile, or when cameraPx lies outside the
	 * map's horizontal pixel range; both values are left in cellA and cellB.
	 */
	boolean isBlocked(int cell) {

		this.cellA = this.tileData[cell];

		this.cellB = this.tileData[cell + this.mapStride];

		if (this.cameraPx >= 0 && this.cameraPx + this.halfBoard <= this.mapCols) {

			if (this.cellA >= this.solidMin && this.cellA <= this.solidMax || this.cellB >= this.solidMin && this.cellB <= this.solidMax) {

				return true;
			}

			return false;
		}

		return true;
	}

	/**
	 * Every third call moves one two-column lane down one row: each row from the bottom up takes
	 * the value of the row above, and row 1 keeps its own; lane 5 means columns 10 and 11.
	 */
	void shiftRows() {
		++this.tilePhase;

		this.tilePhase %= 3;

		if (this.tilePhase == 0) {

			byte cols = (byte) (this.mapCols / this.tileW);

			byte rows = (byte) (this.mapRows / this.tileHeight);

			byte lane = (byte) (2 + GameContext.randomInt(cols - 8) / 2);

			for (int row = rows - 1; row > 1; --row) {

				this.tileData[lane * 2 + row * cols] = this.tileData[lane * 2 + (row - 1) * cols];

				this.tileData[lane * 2 + 1 + row * cols] = this.tileData[lane * 2 + 1 + (row - 1) * cols];
			}

			return;
		}
	}

	/**
	 * One frame of game logic: restart and exit checks, timers and level effects, popups and
	 * flashes, crumbling, gravity, platforms, tile contact and walls, input, death, camera,
	 * animation, attacks, projectile, enemies and hazard animation, in that order.
	 */
	public void updateGame(long elapsed) {
		// Screen x the player should sit at: a quarter of the free width from the left facing
		// right, three quarters facing left; a 176 px screen with a 16 px sprite gives 40 or 120.
		this.startX = (this.getWidth() - this.spriteWidth) / 4 * (this.facing == FACING_LEFT ? 3 : 1);

		if (this.powerTimer > POWER_THRESHOLD) {

			this.cameraPx = this.worldX;

		} else {

			this.cameraPx = this.worldX + (this.facing == FACING_RIGHT ? 0 : this.halfBoard);
		}

		if (this.restartFlag) {

			this.loadLevel(this.level);
		}

		try {

			// Set by onKeyDown at game over; ends the session through the engine on the next
			// frame.
			if (this.exitPending) {

				if (this.lowMemory) {

					System.gc();
				}

				this.exitPending = false;

				this.engine.endGame();

				return;
			}

			// The world is frozen while the message panel is out or sliding and after game over.
			if (this.messageY <= 0 && !this.gameOver) {

				// From stage 3 the special charge grows by stage - 2 per frame and the HUD is
				// redrawn only on the frame it passes 220: at stage 4, 219 to 221 triggers it and
				// 221 to 223 does not.
				if (this.stage > 2) {

					this.specialCharge += this.stage - 2;

					if (this.specialCharge > SPECIAL_THRESHOLD && this.specialCharge - (this.stage - 2) <= SPECIAL_THRESHOLD) {

						this.drawHud();
					}
				}

				// Per-level effects: level 4 raises the hazard, level 5 spawns queued respawns and
				// level 9 moves a lane; otherwise the countdown ticks and at 15 shows a message.
				if (this.level == 4) {

					this.raiseHazard();

				} else if (this.level == 5 && this.effectCount > 0) {

					this.spawnPending();

				} else if (this.level == 9) {

					this.shiftRows();

				} else if (this.countdown > 0) {

					--this.countdown;

					if (this.countdown == 15) {

						this.popupText = this.getString(249);

						this.showMessage = 1;

						this.playSoundIfEnabled(161);
					}
				}

				// Popups drift 2 px per frame (scaled) sideways and rise faster each frame, and
				// are removed after popupMaxSteps frames; popupSprites and popupDirs lose the same
				// index so they stay aligned.
				if (this.popupDirs.size() > 0) {

					for (int i = 0; i < this.popupDirs.size(); ++i) {

						AnimatedSprite popup = (AnimatedSprite) this.popupSprites.elementAt(i);

						if (popup.getFrame() < this.popupMaxSteps) {

							popup.setPosition(popup.getX() + (((Boolean) this.popupDirs.elementAt(i)).booleanValue() ? (-2 * this.speedBase / this.speedDiv) : (2 * this.speedBase / this.speedDiv)), popup.getY() - popup.getFrame() * this.speedBase / this.speedDiv / 2);

							popup.setFrame(popup.getFrame() + 1);

						} else {

							this.removeFromLayer(this.spriteLayer, popup);

							this.popupSprites.removeElementAt(i);

							this.popupDirs.removeElementAt(i--);
						}
					}
				}

				if (this.flashSteps++ < 3) {

					this.damageSprite.setFrame(this.damageSprite.getFrame() + 1);

					this.damageSprite.setVisible(this.flashSteps++ < 3);
				}

				// The hit spark advances a frame on each update and is hidden on the third update
				// after hitStep is reset to 0.
				if (this.hitSprite.isVisible()) {

					if (++this.hitStep > 2) {

						this.hitSprite.setVisible(false);

					} else {

						this.hitSprite.setFrame(this.hitSprite.getFrame() + 1);
					}
				}

				this.loopIndex = 0;

				// Each crumbling cell advances one tile value per frame until crumbleMax, then
				// becomes empty and leaves the list; the decrement keeps the loop on the element
				// that moved into its place.
				while (this.loopIndex < this.hitCells.size()) {

					this.cellIndex = ((Integer) this.hitCells.elementAt(this.loopIndex)).intValue();

					this.cellByte = this.tileData[this.cellIndex];

					if (this.cellByte < this.crumbleMax) {

						this.tileData[this.cellIndex] = (byte) (this.cellByte + 1);

					} else {

						this.tileData[this.cellIndex] = 0;

						this.hitCells.removeElementAt(this.loopIndex);

						this.loopIndex--;
					}

					this.tiles.setTile(this.cellIndex % this.mapStride, this.cellIndex / this.mapStride, this.tileData[this.cellIndex]);

					this.loopIndex++;
				}

				// Gravity: while airborne, fall speed grows by at least 3 per frame up to 6 *
				// speedBase / speedDiv; with equal values it goes 3, then 6.
				if (!this.onGround && this.verticalSpeed < 6 * this.speedBase / this.speedDiv) {

					this.verticalSpeed += Math.max(3, 2 * this.speedBase / this.speedDiv);

					if (this.verticalSpeed > 6 * this.speedBase / this.speedDiv) {

						this.verticalSpeed = 6 * this.speedBase / this.speedDiv;
					}
				}

				if (this.animState != ANIM_DEAD) {

					this.worldX += this.scrollSpeed;

					this.worldY += this.verticalSpeed;

					// Horizontal speed eases toward 0 by 2 (scaled) per frame, but only while
					// vertical speed is 0.
					if (this.scrollSpeed > 0 && this.verticalSpeed == 0) {

						this.scrollSpeed = Math.max(0, this.scrollSpeed - 2 * this.speedBase / this.speedDiv);
					}

					if (this.scrollSpeed < 0 && this.verticalSpeed == 0) {

						this.scrollSpeed = Math.min(0, this.scrollSpeed + 2 * this.speedBase / this.speedDiv);
					}

					// worldX is kept between 2 and a tile plus half a sprite short of the map's
					// right edge.
					if (this.worldX < 2) {

						this.worldX = 2;

					} else if (this.worldX + this.spriteWidth / 2 + this.tileW > this.mapCols) {

						this.worldX = this.mapCols - 1 - this.spriteWidth / 2 - this.tileW;
					}
				}

				for (int i = 0; i < this.platforms.size(); ++i) {

					((Obstacle) this.platforms.elementAt(i)).update();
				}

				// Tile contact only runs while the player is inside the map and below the top two
				// tile rows; otherwise the player just falls.
				if (this.cameraPx < this.mapCols - this.halfBoard && this.worldY < this.mapRows && this.worldX > 0 && this.worldY > 2 * this.tileHeight) {

					this.stepOffset = (this.worldY - 1) % this.tileW;

					this.wasOnGround = this.onGround;

					this.onGround = false;

					// The cell at the player's body: column from cameraPx plus a quarter of the
					// sprite, row just above the feet row; with tileW 16, cameraPx 100 and
					// halfBoard 8, column is 104 / 16 = 6.
					this.cellIndex = (this.cameraPx + this.halfBoard / 2) / this.tileW + (this.worldY / this.tileHeight - 1) * this.mapStride;

					this.cellValue = this.tileData[this.cellIndex];

					if (this.checkGoal()) {

						this.playSoundIfEnabled(162);

						this.levelFlag = false;

						// Completion adds 500 times the level and a life after every third level,
						// checked before the increment: finishing level 3 gives 1500 points and a
						// life; reaching level 11 wins the game.
						this.score += this.level * 500;

						if (this.level % 3 == 0) {

							++this.lives;
						}

						++this.level;

						if (this.level == 11) {

							if (this.lowMemory) {

								System.gc();
							}

							this.winImage = this.engine.loadImage(18);

							this.endScreenImage = this.winImage;

							this.gameOver = true;

							this.needsRedraw = true;

							this.repaint();

						} else {

							this.restartFlag = true;
						}

						this.eventCode = 35;

						// The one-second sleep runs on the game thread and holds the frame.
						Thread.sleep(1000L);

						return;
					}

					// A switch turns into switchOnTile, so it fires once, and fills its rectangle
					// through placeSpawn.
					if (this.cellValue == this.switchTile) {

						this.tiles.setTile(this.cellIndex % this.mapStride, this.cellIndex / this.mapStride, this.switchOnTile);

						this.tileData[this.cellIndex] = this.switchOnTile;

						int switchNumber = ((Integer) this.spawnIndex.get(new Integer(this.cellIndex))).intValue();

						if (switchNumber < this.spawnIdx) {

							this.placeSpawn(switchNumber);
						}

						this.update(50L);

						this.playSoundThrottled(167);

					} else if (this.cellValue == this.deadlyTile) {

						this.takeDamage(100);
					}

					// Hazards and the deadly tile deal 100 damage, enough to end any life, since
					// health never goes above 100 here.
					if (this.cellValue >= this.hazardMin && this.cellValue <= this.hazardMax) {

						this.takeDamage(100);

					} else if (this.cellValue > this.solidMax && this.cellValue < this.hazardMin) {

						this.tiles.setTile(this.cellIndex % this.mapStride, this.cellIndex / this.mapStride, 0);

						this.tileData[this.cellIndex] = 0;

						if (this.cellValue >= this.pickupMin && this.cellValue <= this.pickupMax) {

							this.onTileHit(this.cellValue, this.cellIndex);

						} else {

							this.eventCode = 15;

							if (this.cellValue == this.triggerTile) {

								this.loopIndex = 0;

								while (this.loopIndex < this.actors.size()) {

									Enemy enemy = (Enemy) this.actors.elementAt(this.loopIndex);

									if (enemy.visible) {

										enemy.setState(Enemy.STATE_DYING);
									}

									this.loopIndex++;
								}

							} else if (this.cellValue == this.healthTile) {

								this.health += 20;

								if (this.health > 100) {

									this.health = 100;
								}

								this.drawHud();
							}
						}
					}

					// The cell one row above is checked as well, so pickups there are collected
					// too.
					int above = this.cellIndex - this.mapCols / this.tileW;

					if (above > -1 && this.tileData[above] >= this.pickupMin && this.tileData[above] <= this.pickupMax) {

						this.onTileHit(this.tileData[above], above);

						this.tileData[above] = 0;
					}

					// powerTimer drops by one per frame, and reaching exactly 200 swaps back to
					// the small sprite, so a timer of 349 stays powered for 149 frames; at 0 or
					// below it rests at 0.
					if (--this.powerTimer > 0) {

						if (this.powerTimer % 10 == 0) {

							this.drawHud();
						}

						// power-up expired: back to the normal player sprite
						if (this.powerTimer == POWER_THRESHOLD) {

							this.removeFromLayer(this.spriteLayer, this.playerSprite);

							this.playerSprite = null;

							if (this.lowMemory) {

								System.gc();
							}

							this.playerSprite = new AnimatedSprite(this.playerImage, this.smallWidth, this.smallHeight);

							this.spriteHeight = this.smallHeight;

							this.spriteWidth = this.smallWidth;

							this.addToLayer(this.spriteLayer, this.playerSprite);

							this.hitWidth = this.spriteWidth / 2;

							this.hitHeight = this.spriteHeight;

							this.halfBoard = this.spriteWidth / 2;

							this.checkLevelUp();

							this.idleFrames = this.smallIdleFrames;

							this.frameStarts = this.smallFrameStarts;

							this.frameEnds = this.smallFrameEnds;

							this.growState = -3;
						}

					} else {

						this.powerTimer = 0;
					}

					if (this.verticalSpeed > -1) {

						// Ground is tested only while not rising, and only when the feet are on a
						// tile boundary, would cross one this frame, or stand on a platform.
						if (this.stepOffset == 0 || this.stepOffset < this.verticalSpeed || this.onPlatform) {

							this.cellIndex = (this.cameraPx + this.halfBoard / 2) / this.tileW + (this.worldY / this.tileHeight) * this.mapStride;

							this.cellValue = this.tileData[this.cellIndex];

							// Solid ground is solidLow to solidMax, except tile values 9 and 27.
							this.onGround = this.cellValue >= this.solidLow && this.cellValue <= this.solidMax && this.cellValue != 9 && this.cellValue != 27;

							this.onPlatform = this.onPlatform && !this.onGround;

							if (this.onGround) {

								// If the tile above the ground is also solid, the player is inside
								// a wall and is pushed one tile against the direction of motion.
								byte aboveTile = this.tileData[this.cellIndex - this.mapCols / this.tileW];

								if (aboveTile >= this.solidLow && aboveTile <= this.solidMax && aboveTile != 9 && aboveTile != 27) {

									this.worldX += this.scrollSpeed < 0 ? this.tileW : -this.tileW;
								}
							}

							// Standing on a platform last frame: the player moves with its
							// vertical step before testing again.
							if (this.onPlatform) {

								this.onPlatform = false;

								Obstacle platform = (Obstacle) this.platforms.elementAt(this.platformIndex);

								this.worldY += platform.dy;

								this.platformIndex = -1;
							}

							for (int i = 0; i < this.platforms.size(); ++i) {

								Obstacle platform = (Obstacle) this.platforms.elementAt(i);

								// Landing: feet within a small window around the platform top,
								// widened by fall speed and platform speed, and overlapping it
								// horizontally; a match snaps the feet to top + 1, carries the
								// player by the platform's step on axis 0 and stores its velocity
								// for a jump.
								if (this.worldY + 3 + this.verticalSpeed + platform.speed > platform.top && this.worldY - 3 - this.verticalSpeed - platform.speed * 2 < platform.top && this.cameraPx + this.halfBoard * 2 / 3 + Math.abs(this.scrollSpeed) >= platform.left && this.cameraPx - Math.abs(this.scrollSpeed) + this.halfBoard * 2 / 3 <= platform.left + platform.width) {

									this.onPlatform = true;

									this.onGround = true;

									this.worldX += platform.axis == 0 ? (platform.step * platform.direction) : 0;

									this.worldY = platform.top + 1;

									this.platformIndex = i;

									// Setting i to 100 ends the loop after the first matching
									// platform.
									i = 100;

									this.stepOffset = 0;

									this.verticalSpeed = 0;

									this.scrollSpeed = 0;

									this.platformDX = platform.dx;

									this.platformDY = platform.dy;
								}
							}

							if (this.onGround && !this.onPlatform) {

								this.platformDX = 0;

								this.platformDY = 0;
							}

							// Snaps the feet onto the tile top: with tileW 16 and worldY 165,
							// stepOffset is 164 % 16 = 4, so worldY becomes 161.
							if (this.onGround && this.stepOffset > 0) {

								this.worldY -= this.stepOffset;

								this.update(50L);

								if (!this.powered) {

									this.scrollSpeed = 0;

								} else {

									this.frame = this.facing == FACING_LEFT ? 0 : 15;

									this.scrollSpeed /= 3;
								}
							}

							if (this.onGround) {

								if (this.powerTimer > POWER_THRESHOLD && Math.abs(this.scrollSpeed) > this.maxSpeed) {

									this.scrollSpeed /= 2;
								}

								this.verticalSpeed = 0;

								// A crumble tile stood on is added once: to hitCells to start
								// crumbling and to hitLog packed with its tile value.
								if (this.cellValue >= this.crumbleMin && this.cellValue <= this.crumbleMax && this.hitCells.indexOf(new Integer(this.cellIndex)) == -1) {

									this.hitCells.addElement(new Integer(this.cellIndex));

									this.hitLog.addElement(new Integer(this.cellIndex + (this.cellValue << 16)));
								}
							}
						}

					} else {

						this.onPlatform = false;

						// While rising, a solid tile above the head stops the jump and pushes the
						// player down out of it.
						if (this.worldY - this.spriteHeight - 2 * this.speedBase / this.speedDiv > 0) {

							this.cellValue = this.tileData[(this.worldX + this.spriteWidth / 2) / this.tileW + (this.worldY - this.spriteHeight - 2 * this.speedBase / this.speedDiv) / this.tileHeight * this.mapStride];

							if (this.cellValue >= this.solidMin && this.cellValue <= this.solidMax) {

								this.verticalSpeed = 0;

								this.worldY += this.tileW - (this.worldY - this.spriteHeight - 2 * this.speedBase / this.speedDiv) % this.tileHeight;
							}
						}
					}

					// tries is shared by both wall loops, so at most five push-out steps happen
					// per frame.
					int tries = 0;

					// Blocked on the right: the player is pushed left by the overlap into the tile
					// plus at least one pixel, so cameraPx 100, halfBoard 8 and tileW 16 give 108
					// % 16 + 1 = 13 px; if the cell behind is blocked too, the player is lifted
					// one tile.
					if (this.facing == FACING_RIGHT && this.scrollSpeed == 0 || this.scrollSpeed > 0) {

						this.cellIndex = this.frontCell();

						while (this.isBlocked(this.cellIndex) && tries++ < 5 && this.health > 0) {

							this.scrollSpeed = 0;

							this.worldX -= (this.cameraPx + this.halfBoard) % this.tileW + Math.max(1, this.speedBase / this.speedDiv);

							if (this.isBlocked(this.frontCell() - 1)) {

								this.worldY -= this.tileHeight;
							}

							this.cameraPx = this.powerTimer > POWER_THRESHOLD ? this.worldX : (this.worldX + (this.facing == FACING_RIGHT ? 0 : this.halfBoard));

							this.cellIndex = this.frontCell();
						}
					}

					// Blocked on the left: the player is pushed right by tileW - cameraPx % tileW.
					if (this.facing == FACING_LEFT && this.scrollSpeed == 0 || this.scrollSpeed < 0) {

						this.cellIndex = this.frontCell();

						while (this.isBlocked(this.cellIndex) && tries++ < 5 && this.health > 0) {

							this.scrollSpeed = 0;

							this.worldX -= this.cameraPx % this.tileW - this.tileW;

							if (this.isBlocked(this.frontCell() + 1)) {

								this.worldY -= this.tileHeight;
							}

							this.cameraPx = this.powerTimer > POWER_THRESHOLD ? this.worldX : (this.worldX + (this.facing == FACING_RIGHT ? 0 : this.halfBoard));

							this.cellIndex = this.frontCell();
						}
					}

				} else {

					this.onGround = false;
				}

				if (this.extraFlag) {

					this.update(20L);

					this.extraFlag = false;
				}

				if (this.health > 0) {

					if (this.hudDelay > 0) {

						this.drawHud();
					}

					// On the ground: jump on UP, stand up from a crouch when keys are released,
					// crouch on DOWN, and walk when not crouching.
					if (this.onGround && !this.attacking) {

						if (UP == this.actionType) {

							if (!this.jumpHeld) {

								// A jump adds the platform's velocity, so jumping off a moving
								// platform carries its motion; jumpHeld allows only one jump until
								// the key is released.
								this.verticalSpeed = -this.jumpPower + this.platformDY;

								this.scrollSpeed += this.platformDX;
							}

							this.jumpHeld = true;

						} else if (this.animState >= ANIM_CROUCH && this.animState <= ANIM_CROUCH + 1) {

							if (this.actionType == 0) {

								this.animState = this.facing;

								this.layoutSprite(0);

								this.lookDownTicks = 0;

							} else if (this.actionCode == 0) {

								++this.lookDownTicks;
							}

						} else if (DOWN == this.actionType) {

							if (this.actionCode == LEFT) {

								this.facing = FACING_LEFT;

							} else if (this.actionCode == RIGHT) {

								this.facing = FACING_RIGHT;
							}

							// ANIM_CROUCH + facing gives 3 facing left and 4 facing right.
							this.animState = ANIM_CROUCH + this.facing;

							this.frame = this.frameStarts[this.animState];

							this.layoutSprite(ANIM_CROUCH);
						}

						if (this.animState < ANIM_CROUCH || this.animState > ANIM_CROUCH + 1) {

							if (LEFT == this.actionCode) {

								if (this.facing == FACING_RIGHT) {

									this.worldX -= this.spriteWidth / 2;
								}

								if (this.powered & this.jumpHeld) {

									this.worldX -= 3 * this.speedBase / this.speedDiv;
								}

								// Walking accelerates by stepSpeed up to maxSpeed only if the cell
								// a step ahead at body height is free; turning around first shifts
								// worldX by half a sprite.
								this.cellIndex = (this.cameraPx - this.speedBase / this.speedDiv) / this.tileW + ((this.worldY - 2) / this.tileHeight - 1) * this.mapStride;

								if (!this.isBlocked(this.cellIndex)) {

									this.scrollSpeed -= this.stepSpeed;

									this.stepOffset = -this.maxSpeed;

									if (this.scrollSpeed < this.stepOffset) {

										this.scrollSpeed = this.stepOffset;
									}
								}

								this.facing = FACING_LEFT;

								this.layoutSprite(0);

								this.startX = this.cameraX[1 + this.facing];

							} else if (RIGHT == this.actionCode) {

								if (this.facing == FACING_LEFT) {

									this.worldX += this.spriteWidth / 2;
								}

								if (this.powered & this.jumpHeld) {

									this.worldX -= 3 * this.speedBase / this.speedDiv;
								}

								this.cellIndex = (this.cameraPx + this.halfBoard + this.speedBase / this.speedDiv) / this.tileW + ((this.worldY - 2) / this.tileHeight - 1) * this.mapStride;

								if (!this.isBlocked(this.cellIndex)) {

									this.scrollSpeed += this.stepSpeed;

									this.stepOffset = this.maxSpeed;

									if (this.scrollSpeed > this.stepOffset) {

										this.scrollSpeed = this.stepOffset;
									}
								}

								this.facing = FACING_RIGHT;

								this.layoutSprite(0);

								this.startX = this.cameraX[1 + this.facing];
							}
						}

					} else if (LEFT == this.actionCode) {

						if (this.facing == FACING_RIGHT) {

							this.worldX -= this.tileW / 2;
						}

						this.scrollSpeed -= 2 * this.speedBase / this.speedDiv;

						if (this.scrollSpeed < -4 * this.speedBase / this.speedDiv) {

							this.scrollSpeed = -4 * this.speedBase / this.speedDiv;
						}

						this.facing = FACING_LEFT;

						this.layoutSprite(0);

					} else if (RIGHT == this.actionCode) {

						if (this.facing == FACING_LEFT) {

							this.worldX += this.tileW / 2;
						}

						this.scrollSpeed += 2;

						if (this.scrollSpeed > 4 * this.speedBase / this.speedDiv) {

							this.scrollSpeed = 4 * this.speedBase / this.speedDiv;
						}

						this.facing = FACING_RIGHT;

						this.layoutSprite(0);
					}

					// pendingAction stays set until key release, so a held attack key starts a new
					// attack each time the last one ends.
					if (ACTION_CHOSEN == this.pendingAction && !this.attacking) {

						this.animState = this.powered ? this.facing : ACTION_CHOSEN;

						this.eventCode = 2;

						this.attackTimer = 3;

						this.attacking = true;

						// Key 0 with a charge above 220 fires a projectile from the player's
						// middle when not powered, and the charge restarts at 0.
						if (this.pendingJump && this.specialCharge > SPECIAL_THRESHOLD && !this.powered) {

							this.setupEffect(this.facing == FACING_LEFT ? DIR_LEFT : DIR_RIGHT, 8, this.worldX + this.spriteWidth / 2, this.worldY - this.spriteHeight / 2 - 5 * this.speedBase / this.speedDiv, this.effectImage);

							this.addToLayer(this.effectLayer, this.effectSprite);

							this.projectileActive = true;

							this.specialCharge = 0;

							this.drawHud();
						}

						this.pendingJump = false;

						if (!this.powered) {

							if (this.onGround) {

								this.scrollSpeed = 0;
							}

						} else {

							this.animState = this.facing;

							this.frame = this.frameStarts[this.animState];
						}
					}

				} else if (this.walkFrame < (this.powerTimer > POWER_THRESHOLD ? 5 : 4)) {

					AnimatedSprite deathSprite = this.powerTimer > POWER_THRESHOLD ? this.bigDeathSprite : this.smallDeathSprite;

					int deathFrame;

					if (this.facing == FACING_LEFT) {

						deathFrame = (this.powerTimer > POWER_THRESHOLD ? 9 : 7) - ++this.walkFrame;

					} else {

						this.walkFrame = deathFrame = this.walkFrame + 1;
					}

					deathSprite.setFrame(deathFrame);

					this.headX += this.facing == FACING_LEFT ? 2 * this.speedBase / this.speedDiv : -(2 * this.speedBase / this.speedDiv);

					deathSprite.setPosition(this.headX, deathSprite.getY());
				}

				// Falling below the map bottom kills the player.
				if (this.worldY > this.mapRows) {

					this.takeDamage(100);

					this.animState = ANIM_DEAD;
				}

				// The map offset keeps the player at cameraX[0] and is clamped so the view stays
				// inside the map: a 176 px screen and a 1280 px map keep scrollXBase between -1104
				// and 0.
				this.scrollXBase = this.cameraX[0] - this.worldX;

				// After 5 ticks of looking down the view shifts 5 px per tick, limited so the
				// player stays inside the play area.
				if (this.lookDownTicks > 5) {

					this.scrollYBase = this.startY - this.worldY - Math.min((this.lookDownTicks - 5) * 5, this.hudTop - this.spriteHeight - 12);

				} else {

					this.scrollYBase = this.startY - this.worldY;
				}

				if (this.scrollXBase > 0) {

					this.scrollXBase = 0;

				} else if (this.scrollXBase < -(this.mapCols - this.getWidth())) {

					this.scrollXBase = -this.mapCols + this.getWidth();
				}

				if (this.scrollYBase > 0) {

					this.scrollYBase = 0;

				} else if (this.scrollYBase < -(this.mapRows - this.hudTop)) {

					this.scrollYBase = -this.mapRows + this.hudTop;
				}

				this.prevAnimState = this.animState;

				// Idle cycles 3 frames from idleFrames[facing] (4 when big): the small sprite uses
				// 21 to 23 facing left and 0 to 2 facing right; the powered layout without
				// frameCodeTwo holds a single frame.
				if (this.scrollSpeed == 0 && (this.animState < ANIM_CROUCH || this.animState >= ANIM_JUMP) && this.verticalSpeed == 0) {

					if (this.powered && this.frameCodeTwo == null) {

						this.frame = this.idleFrames[this.facing];

					} else {

						this.frame = this.idleFrames[this.facing] + ++this.stepCounter % (this.powerTimer > POWER_THRESHOLD ? 4 : 3);
					}

				} else {

					if (this.animState != ANIM_DEAD) {

						if (this.onGround) {

							if (this.scrollSpeed > 0) {

								this.animState = ANIM_RIGHT;

							} else if (this.scrollSpeed < 0) {

								this.animState = ANIM_LEFT;
							}

						} else {

							// Airborne state is 6 + facing * 2, plus 1 when falling: 6 and 7
							// rising and falling left, 8 and 9 right.
							this.animState = ANIM_JUMP + this.facing * 2 + (this.verticalSpeed > 0 ? 1 : 0);

							this.frame = this.frameStarts[this.animState];
						}
					}

					// The frame restarts when the state changes or passes its end frame; crouching
					// steps back one frame so the later increment keeps it still.
					if (this.animState != ACTION_CHOSEN && (this.prevAnimState != this.animState || this.frame > this.frameEnds[this.animState] || this.walkFrame >= 4)) {

						if (this.animState != ANIM_CROUCH && this.animState != ANIM_CROUCH + 1) {

							this.frame = this.frameStarts[this.animState];

						} else {

							--this.frame;
						}

						// A death ends here: a life is taken and below zero lives the game ends,
						// otherwise restartFlag reloads the level on the next frame.
						if (this.animState == ANIM_DEAD || this.walkFrame >= 4) {

							if (this.lowMemory) {

								System.gc();
							}

							--this.lives;

							this.playerSprite.setVisible(false);

							if (this.lives < 0) {

								this.playSoundIfEnabled(164);

								this.clearLayer(this.platformLayer);

								this.platforms.removeAllElements();

								this.gameOver = true;

								this.message = "Game Over";

								this.messageTimer = 100;

								this.spawnQueue = null;

								if (this.lowMemory) {

									System.gc();
								}

								if (!this.hasBoss && this.engine.getInt(600) == 1) {

									System.gc();

									this.gameOverImage = this.engine.loadImage(17);
								}

								this.endScreenImage = this.gameOverImage;

								this.eventCode = 30;

							} else {

								this.playSoundIfEnabled(163);

								this.restartFlag = true;

								this.eventCode = 25;

								if (this.level == 5) {

									this.spawnPending();
								}
							}

							if (this.lowMemory) {

								System.gc();
							}

							Thread.sleep(1000L);

						}
					}
				}

				// Unpowered attack frames: facing right shows 12 - attackTimer (9, 10, 11 as the
				// timer goes 3, 2, 1), facing left 11 + attackTimer (14, 13, 12); the hit box
				// starts a quarter sprite back from the front half.
				if (this.attacking) {

					if (!this.powered) {

						if (this.facing == FACING_RIGHT) {

							this.frame = 12 - this.attackTimer;

						} else {

							this.frame = 11 + this.attackTimer;
						}

						this.hitLeft = this.worldX + (this.facing == FACING_RIGHT ? this.halfBoard : 0);

						this.hitLeft -= this.spriteWidth / 4;

						this.hitTop = this.worldY - this.spriteHeight;

					} else {

						this.hitLeft = this.worldX;
						this.hitTop = this.worldY - this.spriteHeight;
					}

					// Hits are tested only while attackTimer is 2, once per swing.
					if (this.attackTimer < 3 && this.attackTimer > 1) {

						for (int i = 0; i < this.actors.size(); ++i) {

							if (((Enemy) this.actors.elementAt(i)).visible) {

								Enemy enemy = (Enemy) this.actors.elementAt(i);

								// Box overlap between the attack area and the enemy's collision
								// box; dying enemies and kinds 4 to 6 are not hit.
								if (enemy.posX + enemy.sprite.boxX + enemy.sprite.boxWidth >= this.hitLeft && enemy.posX <= this.hitLeft + this.hitWidth && enemy.posY + enemy.sprite.boxY + enemy.sprite.boxHeight >= this.hitTop && enemy.posY <= this.hitTop + this.hitHeight && enemy.animSet != Enemy.STATE_DYING && (enemy.kind < 4 || enemy.kind > 6)) {

									enemy.takeDamage(this.attackPower, this.facing == FACING_LEFT ? (-4 * this.speedBase / this.speedDiv) : (4 * this.speedBase / this.speedDiv));

									if (this.powered) {

										this.scrollSpeed /= 3;
									}

									if (!this.hitSprite.isVisible()) {

										this.hitStep = 0;

										this.hitSprite.setVisible(true);
										this.hitSprite.setFrame(0);

										this.hitSprite.setPosition(enemy.posX + (enemy.sprite.getFrameWidth() - this.hitSprite.getFrameWidth()) / 2, enemy.posY + (enemy.sprite.getFrameHeight() - this.hitSprite.getFrameHeight()) / 2);
									}

									// Level 4 records a defeated enemy's cell in keyList; level 5
									// queues its respawn after 70 frames.
									if (this.level == 4 && enemy.health < 1) {

										this.keyList.addElement(new Integer(enemy.cell));

									} else if (this.level == 5 && enemy.health < 1) {

										this.addEffect(enemy.posX, enemy.posY, enemy.kind, 70);
									}
								}
							}
						}
					}

					// attacking ends when the timer reaches 0; when powered and airborne the timer
					// is raised again, so the attack lasts until landing.
					if (--this.attackTimer == 0) {

						this.attacking = false;
					}

					if (this.powered && !this.onGround) {

						this.attackTimer++;
					}

					if (this.powered && !this.onGround) {

						if (this.frameCodeTwo != null) {

							this.frame = this.facing == FACING_LEFT ? (this.onGround ? 12 + this.attackTimer : (this.verticalSpeed < 0 ? 10 : 9)) : (this.onGround ? 0 + this.attackTimer : (this.verticalSpeed < 0 ? 5 : 6));

						} else {

							this.animState = ANIM_JUMP + this.facing * 2 + (this.verticalSpeed > 0 ? 1 : 0);

							this.frame = this.frameStarts[this.animState];
						}
					}
				}

				// Enemies touching the projectile take 40 damage and show a popup; the projectile
				// is removed on a hit or when its life runs out.
				if (this.projectileActive) {

					this.updateEffect();

					if (this.effectLife > 0) {

						for (int i = 0; i < this.actors.size(); ++i) {

							Enemy enemy = (Enemy) this.actors.elementAt(i);

							if (enemy.visible && enemy.health > 0 && enemy.sprite.collidesWith(this.effectSprite)) {

								enemy.takeDamage(40, this.facing == FACING_LEFT ? (-4 * this.speedBase / this.speedDiv) : (4 * this.speedBase / this.speedDiv));

								this.spawnPopup(enemy.posX, enemy.posY, enemy.direction == 0);

								this.removeFromLayer(this.effectLayer, this.effectSprite);

								this.projectileActive = false;

								--this.loopIndex;
							}
						}

					} else {

						this.removeFromLayer(this.effectLayer, this.effectSprite);

						this.projectileActive = false;

						--this.loopIndex;
					}
				}

				// worldY is the feet row; the sprite's top sits one sprite height and one pixel
				// above it.
				this.playerSprite.setPosition(this.worldX, this.worldY - this.spriteHeight - 1);

				this.playerSprite.setFrame(this.frame);

				// Frames only advance on the ground or while dead.
				if (this.onGround || this.animState == ANIM_DEAD) {

					++this.frame;
				}

				this.loopIndex = 0;

				// Enemies whose update returns false leave the actor list.
				while (this.loopIndex < this.actors.size()) {

					if (!((Enemy) this.actors.elementAt(this.loopIndex)).update()) {

						this.actors.removeElementAt(this.loopIndex--);
					}

					this.loopIndex++;
				}

				this.loopIndex = 0;

				// Hazard tiles animate through four steps from hazardMin or hazardAltBase, chosen
				// by their stored value; only the drawn tile changes and tileData keeps the
				// original.
				while (this.loopIndex < this.hazardCount) {

					this.cellByte = this.tileData[this.hazardCells[this.loopIndex]];

					if (this.cellByte <= this.hazardMid) {

						this.tiles.setTile(this.hazardCells[this.loopIndex] % this.tiles.getColumns(), this.hazardCells[this.loopIndex] / this.tiles.getColumns(), this.animStep + this.hazardMin);

					} else {

						this.tiles.setTile(this.hazardCells[this.loopIndex] % this.tiles.getColumns(), this.hazardCells[this.loopIndex] / this.tiles.getColumns(), this.animStep + this.hazardAltBase);
					}

					this.loopIndex++;
				}

				// animStep ping-pongs 0, 1, 2, 3, 2, 1, 0 and on.
				if (this.animStep == 0) {

					this.flickerDown = false;
				}

				if (this.animStep == 3) {

					this.flickerDown = true;
				}

				if (this.flickerDown) {

					--this.animStep;

					return;
				}

				++this.animStep;

				return;
			}

		} catch (Exception ex) {

			this.crashed = true;

		}
	}

	/**
	 * Reads the HUD layout positions and sizes from settings.
	 */
	void loadParams() {

		this.hudBaseX = this.engine.getInt(170);
		this.healthBarHeight = this.engine.getInt(171);
		this.healthScale = this.engine.getInt(172);
		this.hudExtra = this.engine.getInt(173);
		this.healthBarX = this.engine.getInt(302);
		this.healthBarWidth = this.engine.getInt(304);
		this.healthBarY = this.engine.getInt(304);
		this.bannerX = this.engine.getInt(164);
		this.healthBarY = this.engine.getInt(303);
		this.stageX = this.engine.getInt(300);
		this.stageY = this.engine.getInt(301);
		this.scoreX = this.engine.getInt(174);
		this.scoreY = this.engine.getInt(175);
		this.livesX = this.engine.getInt(178);
		this.livesY = this.engine.getInt(179);
	}

	/**
	 * Draws the health bar, special icon, face and the score, lives and stage numbers into
	 * hudImage, which paintGame copies to the screen each frame.
	 */
	void drawHud() {

		try {

			// the HUD is redrawn on the third call after a change
			if (!this.hudPending) {

				this.hudPending = true;

				this.hudDelay = 3;

			} else if (--this.hudDelay == 0) {

				this.hudPending = false;

				this.mapGraphics.setClip(0, 0, this.hudImage.getWidth(), this.hudImage.getHeight());

				// Bar height scales with health: a 40 px bar at 75 health shows 30 px of bar
				// image, with the top 10 px filled over.
				int barHeight = this.healthBarHeight * this.health / 100;

				this.mapGraphics.setClip(0, 0, this.viewWidth, this.worldY);

				this.mapGraphics.setColor(16711680);

				if (this.compactMap) {

					this.mapGraphics.drawImage(this.mapImage, 100, 0, 0);

				} else {

					this.mapGraphics.fillRect(this.healthBarX, 0, this.healthBarWidth, this.healthBarHeight - barHeight);

					this.mapGraphics.drawImage(this.mapImage, 0, 0, 0);

				}

				if (this.specialCharge > SPECIAL_THRESHOLD) {
					this.mapGraphics.drawImage(this.specialIcon, this.bannerX, 0, 0);
				}

				this.mapGraphics.setClip(this.healthBarX, this.healthBarHeight - barHeight, this.healthBarWidth, barHeight);

				this.mapGraphics.drawImage(this.healthBarImage, this.healthBarX, this.healthBarY, 0);

				// faceImage holds two faces side by side, and the clip shows one half at the
				// screen's right edge: the left half normally, the right half when powered.
				int halfFace = this.faceImage.getWidth() / 2;

				this.mapGraphics.setClip(this.viewWidth - halfFace, 0, halfFace, this.faceImage.getHeight());

				this.mapGraphics.drawImage(this.faceImage, this.viewWidth - (this.powerTimer > POWER_THRESHOLD ? halfFace * 2 : halfFace), 0, 0);

				this.drawNumber(this.mapGraphics, this.scoreX, this.scoreY, this.score, 5);

				this.drawNumber(this.mapGraphics, this.livesX, this.livesY, this.lives, 1);

				this.drawNumber(this.mapGraphics, this.stageX, this.stageY, this.stage, 1);

			}

		} catch (Exception ex) {

		}
	}

	/**
	 * Draws value zero-padded to a fixed digit count from the right, so 1234 with 5 digits shows
	 * 01234 and higher digits past the count are dropped; digitsImage is a vertical strip of 0 to
	 * 9.
	 */
	void drawNumber(Graphics g, int x, int y, int value, int digits) {

		int digitHeight = this.digitsImage.getHeight() / 10;

		int digitWidth = this.digitsImage.getWidth() + 1;

		g.setColor(14352213);

		for (int i = digits - 1; i >= 0; --i) {

			g.setClip(x + i * digitWidth, y, digitWidth, digitHeight);

			g.drawImage(this.digitsImage, x + i * digitWidth, y - value % 10 * digitHeight, DEFAULT_ANCHOR);

			value /= 10;
		}

	}

	/**
	 * Goal areas per level in world pixels; level 3 also needs stage 2 or higher, otherwise the
	 * player is sent back to spawn with a message.
	 */
	public boolean checkGoal() {

		if (this.level == 1) {

			return this.worldX < 6 * this.tileW && this.worldY < 10 * this.tileW;

		}

		if (this.level == 2) {

			return this.worldX < 2 * this.tileW;

		}

		if (this.level == 3) {

			if (this.worldX > 20 * this.tileW && this.worldY > 62 * this.tileHeight) {

				if (this.stage > 1) {

					return true;
				}

				this.worldX = this.spawnX;

				this.worldY = this.spawnY;

				this.popupText = this.getString(302);

				this.playSoundIfEnabled(161);

				this.showMessage = 1;
			}

		} else {

			if (this.level == 4) {

				return this.worldX < 4 * this.tileW && this.worldY < 22 * this.tileHeight;
			}

			if (this.level == 5) {

				return this.worldX > 56 * this.tileW && this.worldY > 11 * this.tileHeight;
			}

			if (this.level == 6) {

				return this.worldX > 46 * this.tileW && this.worldY < 6 * this.tileHeight;
			}

			if (this.level == 7) {

				return this.worldX > 55 * this.tileW && this.worldY > 21 * this.tileHeight;
			}

			if (this.level == 8) {

				return this.worldX > 37 * this.tileW;
			}

			if (this.level == 9) {

				return this.worldX > 66 * this.tileW && this.worldY > 13 * this.tileHeight;
			}

			if (this.level == 10) {

				return this.countdown == 0;
			}
		}

		return false;
	}

	/**
	 * Counts down each queued respawn; an entry whose timer was below 1 spawns a new enemy of that
	 * kind at its cell, so a timer of 70 spawns on the 71st call.
	 */
	void spawnPending() {

		for (int i = 0; i < this.effectCount; ++i) {

			if (this.effectTimer[i]-- < 1) {

				Enemy enemy = new Enemy(this, this.effectKind[i], (this.effectX[i] + 1) / this.tileW, (this.effectY[i] + 1) / this.tileHeight);

				enemy.initialize();

				this.actors.addElement(enemy);

				// The decrement rechecks the slot that removeEffect just filled.
				this.removeEffect(i--);
			}
		}

	}

	/**
	 * Cell in front of the player at body height: right edge when facing right, left edge when
	 * facing left, one row above worldY - 2; powered uses the big sprite's width inset by a tile.
	 */
	int frontCell() {

		if (!this.powered) {

			return (this.facing == FACING_RIGHT ? (this.cameraPx + this.halfBoard) / this.tileW : this.cameraPx / this.tileW) + ((this.worldY - 2) / this.tileHeight - 1) * this.mapStride;
		}

		return (this.facing == FACING_RIGHT ? (this.cameraPx + this.spriteWidth - this.tileW) / this.tileW : (this.cameraPx + this.tileW) / this.tileW) + ((this.worldY - 2 * this.speedBase / this.speedDiv) / this.tileHeight - 1) * this.mapStride;
	}

	/**
	 * Adds a popup sprite that updateGame moves and removes; movesLeft picks the drift direction.
	 */
	public void spawnPopup(int x, int y, boolean movesLeft) {

		this.popupDirs.addElement(new Boolean(movesLeft));

		AnimatedSprite popup = new AnimatedSprite(this.popupImage, this.engine.getInt(150), this.engine.getInt(151));

		popup.setVisible(true);

		popup.setPosition(x, y);

		this.popupSprites.addElement(popup);

		this.addToLayer(this.spriteLayer, popup);
	}

	public void spawnPopupAt(int x, int y) {

		this.spawnPopup(x, y, this.facing == FACING_LEFT);
	}

	private void raiseHazard() {

		// Every 30 calls, the hazard row rises: each column's bottom cell becomes 40, the cell
		// above becomes the first hazard tile, and the hazardCells entry moves up to match.
		// bottomCell walks right to left across the whole row.
		++this.loopCount;

		this.loopCount %= 30;

		if (this.loopCount == 0) {

			// With 40 columns, the first rise writes cells 1999 down to 1960 and the next one
			// continues from 1959.
			for (int i = 0; i < this.mapCols / this.tileW; ++i) {

				this.tileData[this.bottomCell] = 40;

				this.tileData[this.bottomCell - this.mapCols / this.tileW] = this.hazardMin;

				int index = 0;

				try {

					// If the cell is not in hazardCells, the scan runs off the array and the
					// exception skips the update.
					for (; this.hazardCells[index] != this.bottomCell; ++index) {
					}

					this.hazardCells[index] = this.bottomCell - this.mapCols / this.tileW;

				} catch (Exception ex) {

				}

				--this.bottomCell;
			}

			return;
		}
	}

	/**
	 * Draws the loading screen, the end screen, or the play view: sky or parallax backdrop, tiles,
	 * layers, message, HUD and the sliding message panel.
	 */
	public void paintGame(Graphics g) {

		if (this.engine.screen != GameContext.STATE_PLAY) {

			this.paintLoading(g);

			return;
		}

		try {

			// At game over only the end image or the message is drawn.
			if (this.gameOver) {

				if (this.endScreenImage == null) {

					g.setClip(0, 0, this.getWidth(), this.getHeight());

					if (this.messageTimer > 0) {

						--this.messageTimer;

						g.setColor(1);

						g.drawString(this.message, this.getWidth() / 2, this.getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);

					}

				} else {

					g.drawImage(this.endScreenImage, 0, 0, 0);
				}

				return;
			}

			g.setClip(0, 0, this.getWidth(), this.hudTop);

			if (!this.useBackdrop) {

				int topColor = 5667538;

				int bottomColor = 7044261;

				int bands = 15;

				int redDelta = (bottomColor >> 16) - (topColor >> 16);

				int greenDelta = ((bottomColor & 0xff00) >> 8) - ((topColor & 0xff00) >> 8);

				int blueDelta = (bottomColor & 0xff) - (topColor & 0xff);

				g.setColor(bottomColor);

				g.fillRect(0, 0, this.viewWidth, this.hudTop);

				int bandY = 0;

				// Bands shrink by a sixth: with hudTop 180 they are 12, 10, 9, 8, 7, 6 and then 5
				// px, about 97 px in total, and the bottom colour fill covers the rest.
				int bandHeight = this.hudTop / bands;

				// sky gradient with bands that get thinner towards the bottom
				for (int i = 0; i < bands; ++i) {

					// Each channel is interpolated separately, i / 15 of the way from the top
					// colour to the bottom colour.
					g.setColor(topColor + (redDelta * i / bands << 16) + (greenDelta * i / bands << 8) + blueDelta * i / bands);

					g.fillRect(0, bandY, this.getWidth(), bandHeight);

					bandY += bandHeight;

					bandHeight -= bandHeight / 6;
				}

			} else {

				// The backdrop scrolls at one eighth of the tile offset and is drawn twice side by
				// side to cover the wrap.
				g.drawImage(this.parallaxImage, this.tiles.getOffsetX() / 8 % this.parallaxImage.getWidth(), this.scrollYBase * this.bgParallax / 100, DEFAULT_ANCHOR);

				g.drawImage(this.parallaxImage, this.tiles.getOffsetX() / 8 % this.parallaxImage.getWidth()
						+ this.parallaxImage.getWidth(),
						this.scrollYBase
								* this.bgParallax / 100, DEFAULT_ANCHOR);
			}

			g.setClip(0, 0, this.viewWidth, this.hudTop);

			this.tiles.setOffset(this.scrollXBase, this.scrollYBase);

			this.tiles.paint(g);

			g.setClip(0, 0, this.viewWidth, this.hudTop);

			// Order is platforms, sprites, effects, front layer; sprites use the clamped scroll
			// values and the rest the tile layer's offset.
			this.paintLayer(this.platformLayer, g, this.tiles.getOffsetX(), this.tiles.getOffsetY());

			this.paintLayer(this.spriteLayer, g, this.scrollXBase, this.scrollYBase);

			this.paintLayer(this.effectLayer, g, this.tiles.getOffsetX(), this.tiles.getOffsetY());

			this.paintLayer(this.frontLayer, g, this.tiles.getOffsetX(), this.tiles.getOffsetY());

			g.setClip(0, 0, this.getWidth(), this.getHeight());

			if (this.messageTimer > 0) {

				--this.messageTimer;

				g.setColor(0);

				g.drawString(this.message, this.getWidth() / 2, this.getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);

			}

			g.drawImage(this.hudImage, 0, this.hudTop, DEFAULT_ANCHOR);

			if (this.showMessage > 0 || this.messageY > 0) {

				g.setColor(200, 200, 200);

				// The panel slides a quarter of the remaining distance plus 3 px per frame: with
				// hudTop 180 it goes 48, 84, 111, 131 and stops at 180, and retracting mirrors
				// this.
				if (this.showMessage > 0 && this.messageY < this.hudTop - 3) {

					this.messageY += (this.hudTop - this.messageY) / 4 + 3;

				} else if (this.showMessage == 0 && this.messageY > 0) {

					this.messageY -= this.messageY / 4 + 3;
				}

				if (this.useHudBar) {

					int tileHeightPx = this.bannerTile.getHeight();

					for (int y = this.messageY - this.bannerImage.getHeight(); y > 0; y -= tileHeightPx) {
						g.setClip(3, y - tileHeightPx, this.bannerTile.getWidth(), tileHeightPx);

						g.drawImage(this.bannerTile, 3, y - tileHeightPx, 0);
					}

					g.setClip(3, this.messageY - this.bannerImage.getHeight(), this.bannerImage.getWidth(), this.bannerImage.getHeight());

					g.drawImage(this.bannerImage, 3, this.messageY - this.bannerImage.getHeight() - 1, 0);

				} else {

					g.setColor(14331392);

					g.fillRect(0, 0, this.viewWidth, this.messageY);

				}

				// Text is drawn only once the panel is fully open.
				if (this.showMessage > 0 && this.messageY >= this.hudTop - 3) {

					this.textLength = this.popupText.length();

					this.drawText(g, this.popupText.substring(0, this.textLength), 0, 0 - this.textLine, 2 * this.speedBase / this.speedDiv, this.textTop, this.viewWidth - (this.useHudBar ? 40 : this.textRightMargin));

				}

			}

		} catch (Exception ex) {

		}

	}

	/**
	 * Turns held keys into actions: 1 and 3 jump diagonally, 7 and 9 crouch left or right, 4 and 6
	 * walk, 2 up, 8 down, 5 attack (powered also jumps forward), 0 attack with the special shot; 1
	 * and 3 attack only when powered, 7 and 9 only when not.
	 */
	public void onKeyDown(long keys) {

		this.processKeys(keys);

		try {

			// While a message is open, 5 closes it once it is fully out and saves levelCap, and 8
			// and 2 scroll lines.
			if (this.showMessage > 0) {

				if ((keys & BIT_NUM5) > 0L && this.messageY > this.hudTop - 4) {

					this.stopSounds();

					this.hintRecord[0] = (byte) this.levelCap;

					this.engine.saveRecord(1, this.hintRecord, true);

					this.textLine = 0;

					this.showMessage = 0;

					this.textLength = 0;

					this.hintImage = null;

				} else if ((keys & BIT_NUM8) > 0L) {

					++this.textLine;

				} else if ((keys & BIT_NUM2) > 0L && this.textLine > 0) {

					--this.textLine;
				}
			}

			// prevKeys is 0 only after a release, so this runs on the first key after one; at game
			// over that key requests the exit.
			if (this.prevKeys == 0L) {

				this.keyHeld = false;

				if (this.gameOver) {

					this.exitPending = true;

					this.gameOver = false;
				}
			}

			this.prevKeys = keys;

			if ((this.prevKeys & BIT_NUM1) > 0L) {

				this.actionType = UP;

				this.actionCode = LEFT;

				if (this.powered) {

					this.pendingAction = ACTION_CHOSEN;
				}

			} else if ((this.prevKeys & BIT_NUM3) > 0L) {

				this.actionType = UP;

				this.actionCode = RIGHT;

				if (this.powered) {

					this.pendingAction = ACTION_CHOSEN;
				}

			} else if ((this.prevKeys & BIT_NUM7) > 0L) {

				this.actionType = DOWN;

				this.actionCode = LEFT;

				if (!this.powered) {

					this.pendingAction = ACTION_CHOSEN;
				}

			} else if ((this.prevKeys & BIT_NUM9) > 0L) {

				if (!this.powered) {

					this.pendingAction = ACTION_CHOSEN;
				}

				this.actionType = DOWN;

				this.actionCode = RIGHT;

			} else if ((this.prevKeys & BIT_NUM4) > 0L) {

				this.actionCode = LEFT;

			} else if ((this.prevKeys & BIT_NUM5) > 0L) {

				this.pendingAction = ACTION_CHOSEN;

				if (this.powered) {

					this.actionCode = this.facing == FACING_LEFT ? LEFT : RIGHT;

					this.actionType = UP;
				}

			} else if ((this.prevKeys & BIT_NUM6) > 0L) {

				this.actionCode = RIGHT;

			} else if ((this.prevKeys & BIT_NUM2) > 0L) {

				this.actionType = UP;

			} else if ((this.prevKeys & BIT_NUM8) > 0L) {

				this.actionType = DOWN;

			} else if ((this.prevKeys & BIT_NUM0) > 0L) {

				this.pendingAction = ACTION_CHOSEN;

				this.pendingJump = true;
			}

		} catch (Exception ex) {

		}
	}

	/**
	 * Any release clears all actions and jumpHeld, which allows the next jump.
	 */
	public void onKeyUp(long keys) {
		this.onFrame(keys);

		this.actionType = 0;

		this.actionCode = 0;

		this.prevKeys = 0L;

		this.pendingAction = 0;

		this.jumpHeld = false;
	}

	public int getScore() {

		return this.score;
	}

	/**
	 * Applies a collected tile to score, lives, health, power or checkpoint and clears its drawn
	 * tile; callers clear tileData.
	 */
	public void onTileHit(int tile, int cell) {

		this.tiles.setTile(cell % (this.mapCols / this.tileW), cell / (this.mapCols / this.tileW), 0);

		switch (tile) {

			case 33:

				// Every 20th tile 33 gives a life.
				if (++this.bonusCount % 20 == 0) {

					++this.lives;
				}

				break;

			case 34:

				++this.coinCount;

				this.score += 10;

				this.checkLevelUp();

				break;

			case 35:

				this.score += 10;

				this.powerTimer += POWER_BONUS;

				break;

			case 36: {

				int index;

				// Assumes the cell was registered as a hint during parsing. Otherwise the scan
				// runs past hints and throws.
				for (index = 0; cell != this.hints[index][1]; ++index) {
				}

				// A hint shows only if its number exceeds levelCap: hint 2 with levelCap 1 shows
				// string 232 and levelCap becomes 2.
				if (this.hints[index][0] > this.levelCap) {

					this.showMessage = this.levelCap = this.hints[index][0];

					this.popupText = this.getString(230 + this.showMessage);

					this.textLength = 0;

					this.playSoundIfEnabled(161);

				} else {

					this.showMessage = 0;
				}

				this.score += 25;

				this.textLine = 0;

				break;
			}

			case 37:

				this.health = Math.min(100, this.health + 40);

				this.score += 20;

				break;

			case 38:

				this.score += 75;

				break;

			case 39:

				this.score += 25;

				// Checkpoint: spawn moves to the cell's top-left corner and is used by the next
				// loadLevel.
				this.spawnX = cell % (this.mapCols / this.tileW) * this.tileW;

				this.spawnY = cell / (this.mapCols / this.tileW) * this.tileHeight;

				break;

			default:

				break;
		}

		// On level 4 every pickup except 35 is recorded so a new parse leaves it empty.
		if (this.level == 4 && tile != 35) {

			this.keyList.addElement(new Integer(cell));
		}

		// first power-up pickup switches to the big player sprite
		if (tile == 35 && this.powerTimer > POWER_THRESHOLD && this.powerTimer - POWER_BONUS < POWER_THRESHOLD && this.spriteWidth == this.smallWidth) {

			// Growth needs the pickup to lift the timer from below 200 to above it: from 150 the
			// timer becomes 349 and the sprite grows; from 0 it becomes 199 and nothing changes.
			this.removeFromLayer(this.spriteLayer, this.playerSprite);

			this.playerSprite = null;

			if (this.lowMemory) {

				System.gc();
			}

			this.playerSprite = new AnimatedSprite(this.bigPlayerImage, this.bigWidth, this.bigHeight);

			this.spriteHeight = this.bigHeight;

			this.spriteWidth = this.bigWidth;

			this.addToLayer(this.spriteLayer, this.playerSprite);

			this.halfBoard = this.hitWidth = this.spriteWidth;

			this.hitHeight = this.spriteHeight;

			this.checkLevelUp();

			this.idleFrames = this.bigIdleFrames;

			this.frameStarts = this.bigFrameStarts;

			this.frameEnds = this.bigFrameEnds;

			this.growState = 3;
		}

		this.drawHud();
	}

	/**
	 * Advances the stage after enough coins and recomputes movement and attack values for the
	 * current power state; it runs after coin or powerTimer changes.
	 */
	public void checkLevelUp() {

		// Stage 0 needs 6 coins and stage 1 needs 11; coins restart at 0 on each advance.
		if (this.coinCount > 5 + this.stage * 5) {

			++this.stage;

			this.showMessage = 1;

			this.popupText = new StringBuffer().append(this.getString(300)).append(this.stage)
					.append(this.getString(301)).toString();

			if (this.stage == 3) {

				this.popupText = new StringBuffer().append(this.popupText).append(" ")
						.append(this.getString(304)).toString();
			}

			this.coinCount = 0;

			this.playSoundIfEnabled(161);
		}

		// With speedBase equal to speedDiv, powered gives step 4, max 7, jump 12, attack 50; stage
		// 0 gives 4, 6, 8, 10 and stage 3 gives 5, 7, 10, 25.
		if (this.powerTimer > POWER_THRESHOLD) {

			this.maxSpeed = 7 * this.speedBase / this.speedDiv;

			this.stepSpeed = 4 * this.speedBase / this.speedDiv;

			this.jumpPower = 12 * this.speedBase / this.speedDiv;

			this.attackPower = 50;

		} else {

			this.stepSpeed = 3 * this.speedBase / this.speedDiv + 1 + this.stage / 3;

			this.maxSpeed = 5 * this.speedBase / this.speedDiv + 1 + this.stage / 2;

			this.jumpPower = 8 * this.speedBase / this.speedDiv + this.stage * 2 / 3;

			this.attackPower = 10 + this.stage * 5;
		}

		this.powered = this.powerTimer > POWER_THRESHOLD;
	}

	/**
	 * Looks up string id in /sr.ini for the device locale and returns null if it is absent or a
	 * read fails.
	 */
	public String getString(int id) {

		DataInputStream stream = null;

		try {

			stream = new DataInputStream(this.getClass().getResourceAsStream("/sr.ini"));

			String locale;

			if ((locale = System.getProperty("microedition.locale")) == null) {

				locale = "";
			}

			int localeCount = stream.readInt();

			int index = 0;

			int position = 4;

			String prefix;

			int offset;

			// locale table: prefix and offset of its string block
			do {
				// Picks the first entry whose prefix starts the locale, or the last entry when
				// none matches; position counts 2 bytes for the UTF length plus one per character,
				// which holds for ASCII prefixes, so "de" and "en" with locale "en-US" end at 4 +
				// 8 + 8 = 20.
				prefix = stream.readUTF();

				offset = stream.readInt();

				position += 4 + prefix.length() + 2;

			} while (++index < localeCount && !locale.startsWith(prefix));

			// Skips to the chosen locale's string block.
			stream.skip(offset - position);

			System.gc();

			int stringCount = stream.readInt();

			stream.readInt();

			this.loopIndex = 0;

			while (this.loopIndex < stringCount) {

				if (this.lowMemory) {

					System.gc();
				}

				// Linear scan of id and string pairs until the id matches.
				if (stream.readInt() == id) {

					return stream.readUTF();
				}

				stream.readUTF();

				this.loopIndex++;
			}

			return null;

		} catch (Exception ex) {
		} finally {

			try {
				stream.close();
			} catch (Exception ex) {
			}
		}

		return null;
	}
}
