import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless mode, as a phone would, and plays it frame by frame.
 * The emulator and its record stores stay from one start of the MIDlet to the next.
 */
class Phone {

	static boolean running;

	static GameContext start() throws Exception {
		// The emulator starts only once; later starts initialise the MIDlet again in it, so its
		// in-memory record stores persist from one start to the next.
		if (!running) {
			Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "GameContext" });
			running = true;
		} else {
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		return (GameContext) MIDletBridge.getCurrentMIDlet();
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		// Checks for up to 200 × 50 ms, 10 seconds.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); ++i) {
			Thread.sleep(50);
		}
		// The condition is checked once more after the last sleep.
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	/** A fresh start, through loading, to the menu that a key brings. */
	static GameContext menu() throws Exception {
		GameContext ctx = start();
		waitFor(() -> ctx.assetsLoaded);
		ctx.canvas.keyPressed('5');
		ctx.canvas.keyReleased('5');
		waitFor(() -> shown(ctx) == ctx.menu);
		return ctx;
	}

	static Displayable shown(GameContext ctx) {
		return Display.getDisplay(ctx).getCurrent();
	}

	/** Selects the menu item with this label, as the phone's select key does. */
	static void choose(GameContext ctx, String label) {
		List menu = ctx.menu;
		for (int i = 0; i < menu.size(); ++i) {
			if (menu.getString(i).equals(label)) {
				menu.setSelectedIndex(i, true);
				// GameContext reads only the selected item, so a direct call stands in for the
				// select key.
				ctx.commandAction(List.SELECT_COMMAND, menu);
				return;
			}
		}
		throw new AssertionError("no menu item " + label);
	}

	static boolean offers(GameContext ctx, String label) {
		for (int i = 0; i < ctx.menu.size(); ++i) {
			if (ctx.menu.getString(i).equals(label)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * New game from the menu, at level 1 where a saved level is offered too; the game loop is then
	 * stopped, so that the test plays each frame.
	 */
	static GameCanvas play(GameContext ctx) throws Exception {
		// A fixed seed, so that enemies behave the same on every run.
		GameContext.random = new Random(7);
		choose(ctx, "New game");
		if (offers(ctx, "Level 1")) {
			choose(ctx, "Level 1");
		}
		// The thread is kept before stop, since stop clears gameThread.
		Thread loop = ctx.canvas.gameThread;
		ctx.canvas.stop();
		// Waiting for the loop to end keeps its frames from running beside the frames the test
		// plays.
		loop.join(5000);
		return ctx.canvas;
	}

	static GameCanvas play(int level) throws Exception {
		GameCanvas canvas = play(menu());
		canvas.level = level;
		canvas.loadLevel(level);
		return canvas;
	}

	static void frames(GameCanvas canvas, int count) {
		for (int i = 0; i < count; ++i) {
			canvas.updateGame(111);
		}
	}

	/** Holds a key for some frames, then lets it go. */
	static void hold(GameCanvas canvas, int key, int count) {
		canvas.keyPressed(key);
		frames(canvas, count);
		canvas.keyReleased(key);
	}

	/** Puts the player at world pixels x and y (the feet) and lets it settle. */
	static void place(GameCanvas canvas, int x, int y) {
		canvas.worldX = x;
		canvas.worldY = y;
		// Speeds are cleared so that earlier movement does not carry the player away from the
		// placed spot.
		canvas.scrollSpeed = 0;
		canvas.verticalSpeed = 0;
		canvas.onGround = true;
		frames(canvas, 1);
	}

	static Enemy enemy(GameCanvas canvas, int kind) {
		for (int i = 0; i < canvas.actors.size(); ++i) {
			Enemy enemy = (Enemy) canvas.actors.elementAt(i);
			if (enemy.kind == kind) {
				return enemy;
			}
		}
		return null;
	}
}
