/*
 * Drives the MIDlet through Phone's headless emulator and checks the moves between its states:
 * loading (7), the menu (1) and play (2), with Continue offered only while a game is under way,
 * the level list after New game, and settings and records read back after a new start. Phone keeps
 * the emulator and its in-memory record stores from one start to the next, so what one test saves
 * can be seen by a later one; the tests that rely on a saved level remove the "area" setting
 * first. The last test reads values and entries straight from the pack.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameContextTest {

	@Test
	public void startGoesFromSplashThroughLoadingToTheMenuOnAKey() throws Exception {
		GameContext ctx = Phone.start();
		GameCanvas canvas = ctx.canvas;
		// startApp ends with changeState(STATE_LOADING), so the screen reads 7 before any frame
		// has run.
		assertEquals(7, ctx.screen);
		// waitFor polls up to 200 times, 50 ms apart, so each wait gives up after about ten
		// seconds.
		Phone.waitFor(() -> Phone.shown(ctx) == canvas);
		Phone.waitFor(() -> canvas.splashShown && canvas.loadProgress > 0);
		Phone.waitFor(() -> ctx.assetsLoaded && canvas.loadProgress == 0);
		// Loading does not move on by itself when it finishes: the screen stays at 7 until a key
		// comes.
		assertEquals(7, ctx.screen);

		// The key goes through the emulator's display, as a real key press would, instead of
		// straight to the canvas.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed('5');
		Phone.waitFor(() -> Phone.shown(ctx) == ctx.menu);
		assertEquals(1, ctx.screen);
		assertTrue(Phone.offers(ctx, "New game"));
		// sessionActive starts false, so showMenu leaves Continue out.
		assertFalse(Phone.offers(ctx, "Continue"));
	}

	@Test
	public void newGamePlaysLevelOne() throws Exception {
		GameContext ctx = Phone.menu();
		GameCanvas canvas = ctx.canvas;
		// with no level above 3 saved, New game plays at once
		ctx.settings.remove("area");
		Phone.choose(ctx, "New game");
		// changeState(STATE_PLAY) runs inside commandAction, so the screen is already 2 when
		// choose returns.
		assertEquals(2, ctx.screen);
		assertEquals(1, canvas.level);
		Phone.waitFor(() -> Phone.shown(ctx) == canvas);

		// The loop runs on its own thread here, so holding 4 until the player is 32 pixels left of
		// the spawn shows that frames are being played.
		int spawn = canvas.spawnX;
		canvas.keyPressed('4');
		Phone.waitFor(() -> canvas.worldX < spawn - 32);
		canvas.keyReleased('4');
		assertTrue(canvas.gameThread.isAlive());
	}

	@Test
	public void softKeyPausesToTheMenuAndContinueResumesTheSameGame() throws Exception {
		GameContext ctx = Phone.menu();
		// Phone.play stops the loop, so from here the test steps each frame itself.
		GameCanvas canvas = Phone.play(ctx);
		Phone.hold(canvas, '4', 5);
		Phone.frames(canvas, 5);
		int x = canvas.worldX;
		int score = canvas.score;

		// The -6 press pauses: changeState to the menu stops the canvas, leaving gameThread null.
		canvas.keyPressed(-6);
		canvas.keyReleased(-6);
		assertEquals(1, ctx.screen);
		assertNull(canvas.gameThread);
		assertTrue(Phone.offers(ctx, "Continue"));

		// Continue calls only changeState(STATE_PLAY), with no resetGame, so level, score and
		// position are as they were left.
		Phone.choose(ctx, "Continue");
		assertEquals(2, ctx.screen);
		assertTrue(canvas.gameThread.isAlive());
		assertEquals(1, canvas.level);
		assertEquals(score, canvas.score);
		assertEquals(x, canvas.worldX);
	}

	@Test
	public void aLevelReachedIsOfferedOnNewGameAfterANewStart() throws Exception {
		GameCanvas canvas = Phone.play(3);
		canvas.engine.settings.remove("area");
		// level 3's exit, with the stage that it asks for
		canvas.stage = 2;
		// World pixels of the exit: column 22 and row 63, with tiles 16 pixels square.
		Phone.place(canvas, 22 * 16, 63 * 16);
		Phone.frames(canvas, 1);
		assertEquals(4, canvas.level);

		// A new start reads the saved level 4, which is above 3, so New game shows a level list
		// titled with string 230 instead of playing at once.
		GameContext ctx = Phone.menu();
		Phone.choose(ctx, "New game");
		assertEquals(canvas.getString(230), ctx.menu.getTitle());
		assertTrue(Phone.offers(ctx, "Level 1"));
		// Any item but "Level 1" sets the level to areaSaved and loads its map, which for level 4
		// is 40 columns wide.
		Phone.choose(ctx, "Level 4");
		assertEquals(2, ctx.screen);
		assertEquals(4, ctx.canvas.level);
		assertEquals(40, ctx.canvas.tiles.getColumns());
	}

	@Test
	public void gameOverReturnsToTheMenuWithoutContinue() throws Exception {
		GameContext ctx = Phone.menu();
		GameCanvas canvas = Phone.play(ctx);
		canvas.lives = 0;
		canvas.takeDamage(100);
		for (int i = 0; i < 5 && !canvas.gameOver; ++i) {
			Phone.frames(canvas, 1);
		}
		assertTrue(canvas.gameOver);
		assertNotNull(canvas.endScreenImage);

		// A key and one frame on the end screen return to the menu, and Continue is no longer
		// offered there.
		canvas.keyPressed('5');
		canvas.keyReleased('5');
		Phone.frames(canvas, 1);
		assertEquals(1, ctx.screen);
		assertFalse(Phone.offers(ctx, "Continue"));
	}

	@Test
	public void settingAndHintRecordSurviveANewStart() throws Exception {
		GameContext ctx = Phone.menu();
		boolean sound = ctx.soundEnabled;
		// The label shows the current state; choosing it flips soundEnabled and, through
		// putSetting with save true, writes the settings store at once.
		Phone.choose(ctx, sound ? "Sound: on" : "Sound: off");
		assertEquals(!sound, ctx.soundEnabled);
		assertTrue(Phone.offers(ctx, sound ? "Sound: off" : "Sound: on"));

		// the hint right of the spawn: its banner opens as the game paints, and 5 closes it
		GameCanvas canvas = Phone.play(ctx);
		canvas.levelCap = 0;
		Phone.hold(canvas, '6', 6);
		assertEquals(1, canvas.showMessage);
		Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
		for (int i = 0; i < 20; ++i) {
			canvas.paint(screen.getGraphics());
		}
		canvas.keyPressed('5');
		canvas.keyReleased('5');
		assertEquals(0, canvas.showMessage);

		// The new start reads record 1 of "settings" and the "records" store from the emulator's
		// memory stores, which outlive the first MIDlet.
		GameContext again = Phone.start();
		assertNotSame(ctx, again);
		assertEquals(!sound, again.soundEnabled);
		// Record 1 holds the highest hint shown, here hint 1.
		assertArrayEquals(new byte[] { 1 }, again.loadRecord(1));
	}

	@Test
	public void valuesAndResourcesReadFromThePack() throws Exception {
		GameContext ctx = Phone.start();
		// getInt joins the two bytes at 2n, high byte first; for 5000 these are bytes 10000 and
		// 10001.
		assertEquals(65530, ctx.getInt(5000));
		assertEquals(16, ctx.getInt(160));
		// 100000 * 2 + 1 is past the table, so getInt returns 0 instead of reading out of bounds.
		assertEquals(0, ctx.getInt(100000));
		assertNotNull(ctx.loadImage(52));
		// An id with no bytes in the pack makes loadData return null, and loadImage passes that
		// null on.
		assertNull(ctx.loadImage(3));
		assertNull(GameContext.loadData(183));
		assertNull(GameContext.openResource(4000));
		// Record 7 has no data, so loadRecord returns null and caches nothing.
		assertNull(ctx.loadRecord(7));
		// Entry 177 is level 1's map (176 + level).
		assertEquals(48, GameContext.openResource(177).read());
	}
}
