/*
 * Plays the game's own levels frame by frame, after Phone.play has stopped the loop and seeded the
 * random source with 7, and checks enemies by their kind numbers: walkers (0), shooters (2) and
 * their shots (4), a boss made with 7 and its shot (5), and the last boss (8). Each test places
 * the player with Phone.place and then steps 111 ms frames through updateGame. Every wait is
 * bounded by a frame count, so a failed condition ends the loop instead of hanging the test.
 * Positions are world pixels, with 16-pixel tiles.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Enemies, shots, platforms and the boss, on the levels that the game's own maps make. */
public class PlayTest {

	@Test
	public void walkerPatrolsAndTurnsAtItsFloorsEnd() throws Exception {
		GameCanvas canvas = Phone.play(1);
		Enemy walker = Phone.enemy(canvas, 0);
		// At 400, 225 the player is clear of the walker's patrol, so health stays at 100
		// throughout.
		Phone.place(canvas, 400, 225);

		int least = walker.posX;
		boolean turned = false;
		for (int i = 0; i < 40; ++i) {
			Phone.frames(canvas, 1);
			least = Math.min(least, walker.posX);
			// A turn is seen once the direction is 1 and the walker stands right of the leftmost x
			// it reached.
			turned |= walker.direction == 1 && least < walker.posX;
		}
		assertTrue(turned);
		// The leftmost x is two pixels past minX: the walker overshoots by 2 before it turns.
		assertEquals(walker.minX - 2, least);
		assertEquals(100, canvas.health);
	}

	@Test
	public void shooterFiresAShotThatFliesAndEndsAtTheWall() throws Exception {
		GameCanvas canvas = Phone.play(8);
		// on top of the wall in front of the shooter, above the line of its shots
		Phone.place(canvas, 384, 177);
		// Each shot joins actors as one more enemy, kind 4.
		int actors = canvas.actors.size();
		Enemy shot = null;
		for (int i = 0; i < 30 && shot == null; ++i) {
			Phone.frames(canvas, 1);
			shot = Phone.enemy(canvas, 4);
		}
		assertNotNull(shot);
		assertEquals(actors + 1, canvas.actors.size());
		// The shot's minX is 24 * 16 = 384, the left edge of column 24.
		assertEquals(24 * 16, shot.minX);

		int x = shot.posX;
		Phone.frames(canvas, 2);
		// The shot flies left: posX falls from frame to frame.
		assertTrue(shot.posX < x);
		for (int i = 0; i < 30 && canvas.actors.contains(shot); ++i) {
			Phone.frames(canvas, 1);
		}
		assertFalse(canvas.actors.contains(shot));
		// The shot leaves actors once posX has passed below minX.
		assertTrue(shot.posX < shot.minX);
		assertEquals(100, canvas.health);
		assertNotNull(Phone.enemy(canvas, 2));
	}

	@Test
	public void contactHurtsThePlayerAndPushesThePlayerBack() throws Exception {
		GameCanvas canvas = Phone.play(1);
		Enemy walker = Phone.enemy(canvas, 0);
		Phone.place(canvas, 545, 225);
		// From 545 the walker's patrol reaches the player; the loop stops at the first loss of
		// health.
		for (int i = 0; i < 60 && canvas.health == 100; ++i) {
			Phone.frames(canvas, 1);
		}
		// Contact costs the player 10 health and leaves the walker at 26.
		assertEquals(90, canvas.health);
		assertEquals(26, walker.health);
		// A walker with direction 0 pushes by -8, any other direction by 8; scrollSpeed carries
		// the push, so the next frame moves the player by exactly that much.
		int push = walker.direction == 0 ? -8 : 8;
		assertEquals(push, canvas.scrollSpeed);
		int x = canvas.worldX;
		Phone.frames(canvas, 1);
		assertEquals(push, canvas.worldX - x);
	}

	@Test
	public void meleeHitKillsAnEnemyForItsScore() throws Exception {
		GameCanvas canvas = Phone.play(1);
		Enemy walker = Phone.enemy(canvas, 0);
		canvas.facing = 0;
		Phone.place(canvas, 544, 225);
		int score = canvas.score;
		for (int i = 0; i < 40 && walker.health > 0; ++i) {
			// Each round is a press held for one frame and then two more frames, which spaces out
			// the hits.
			Phone.hold(canvas, '5', 1);
			Phone.frames(canvas, 2);
		}
		assertTrue(walker.health <= 0);
		// The kill adds 25 to the score and shows a popup; the walker leaves actors only some
		// frames later.
		assertEquals(score + 25, canvas.score);
		assertTrue(canvas.popupSprites.size() > 0);
		Phone.frames(canvas, 5);
		assertFalse(canvas.actors.contains(walker));
	}

	@Test
	public void specialShotFliesAndHits() throws Exception {
		GameCanvas canvas = Phone.play(1);
		Enemy walker = Phone.enemy(canvas, 0);
		Phone.place(canvas, 400, 225);
		// A charge of 221 lets the special shot fire, and firing sets the charge back to 0.
		canvas.specialCharge = 221;
		Phone.hold(canvas, '0', 1);
		assertTrue(canvas.projectileActive);
		assertEquals(0, canvas.specialCharge);
		int x = canvas.effectX1;
		Phone.frames(canvas, 1);
		// The shot moves 16 pixels a frame.
		assertEquals(x + 16, canvas.effectX1);

		for (int i = 0; i < 20 && canvas.projectileActive; ++i) {
			Phone.frames(canvas, 1);
		}
		assertFalse(canvas.projectileActive);
		assertTrue(canvas.effectX1 > 400);
		assertEquals(-10, walker.health);
	}

	@Test
	public void platformCarriesThePlayerAndTurnsAtTheEndOfItsRun() throws Exception {
		GameCanvas canvas = Phone.play(1);
		Obstacle platform = (Obstacle) canvas.platforms.elementAt(0);
		// The feet go one pixel below the platform's top, which counts as standing on it.
		Phone.place(canvas, platform.left, platform.top + 1);
		assertTrue(canvas.onPlatform);

		int offset = canvas.worldX - platform.left;
		for (int i = 0; i < 30; ++i) {
			Phone.frames(canvas, 1);
			// Each frame the player moves by the platform's dx, so the offset stays the same,
			// while the height stays at top + 1.
			assertEquals(offset, canvas.worldX - platform.left);
			assertEquals(platform.top + 1, canvas.worldY);
			// The run is 32 pixels, from 400 to 432; Obstacle.update turns before it moves, so
			// left never leaves that range.
			assertTrue(platform.left >= 400 && platform.left <= 432);
		}
		// After 30 frames the platform is on its way back.
		assertEquals(-1, platform.direction);
	}

	@Test
	public void levelFiveEnemyComesBackAfterItsDelay() throws Exception {
		GameCanvas canvas = Phone.play(5);
		Enemy walker = Phone.enemy(canvas, 0);
		// With health 1, a single blow kills it.
		walker.health = 1;
		Phone.place(canvas, walker.posX - 28, 193);
		// Each round steps one frame right and then strikes.
		for (int i = 0; i < 10 && canvas.actors.contains(walker); ++i) {
			Phone.hold(canvas, '6', 1);
			Phone.hold(canvas, '5', 1);
		}
		assertFalse(canvas.actors.contains(walker));
		int walkers = count(canvas, 0);

		Phone.place(canvas, 32, 193);
		// The walker comes back after more than 60 frames and at most 75: none after 60, one more
		// after 15 further frames.
		Phone.frames(canvas, 60);
		assertEquals(walkers, count(canvas, 0));
		Phone.frames(canvas, 15);
		assertEquals(walkers + 1, count(canvas, 0));
	}

	static int count(GameCanvas canvas, int kind) {
		int n = 0;
		for (int i = 0; i < canvas.actors.size(); ++i) {
			n += ((Enemy) canvas.actors.elementAt(i)).kind == kind ? 1 : 0;
		}
		return n;
	}

	@Test
	public void bossDeathStartsTheCountdownThatEndsTheGameWithTheWinScreen() throws Exception {
		GameCanvas canvas = Phone.play(10);
		Enemy boss = Phone.enemy(canvas, 8);
		assertNotNull(boss.sprite);

		// Health 1 makes one blow enough; the player stands 24 pixels left of the boss, facing 1.
		boss.health = 1;
		Phone.place(canvas, boss.posX - 24, 193);
		canvas.facing = 1;
		for (int i = 0; i < 10 && boss.health > 0; ++i) {
			Phone.hold(canvas, '5', 1);
			Phone.frames(canvas, 1);
		}
		assertTrue(boss.health <= 0);
		// The boss's death sets the countdown above 30.
		assertTrue(canvas.countdown > 30);

		for (int i = 0; i < 60 && canvas.countdown != 15; ++i) {
			Phone.frames(canvas, 1);
		}
		// At countdown 15 the popup shows string 249, and soon after the game ends at level 11,
		// with the win image as the end screen.
		assertEquals(canvas.getString(249), canvas.popupText);
		for (int i = 0; i < 30 && !canvas.gameOver; ++i) {
			Phone.frames(canvas, 1);
		}
		assertEquals(11, canvas.level);
		assertNotNull(canvas.winImage);
		assertSame(canvas.winImage, canvas.endScreenImage);

		// a key leaves the win screen; a new game has its regular enemies and the first boss again,
		// and its level 10 waits for its own boss
		canvas.keyPressed('5');
		canvas.keyReleased('5');
		Phone.frames(canvas, 1);
		assertEquals(1, canvas.engine.screen);
		Phone.play(canvas.engine);
		assertEquals(1, canvas.level);
		assertNotNull(Phone.enemy(canvas, 0).sprite);
		// An enemy made with 7 outside any level still gets its sprite from initialize.
		Enemy firstBoss = new Enemy(canvas, 7, 31, 13);
		firstBoss.initialize();
		assertNotNull(firstBoss.sprite);
		canvas.level = 10;
		canvas.loadLevel(10);
		// One frame on level 10 of the new game does not end it, since its boss is alive again.
		Phone.frames(canvas, 1);
		assertFalse(canvas.gameOver);
	}

	@Test
	public void firstBossGetsItsSpriteAndFiresItsOwnShot() throws Exception {
		// as on a fresh phone start, where loadImages alone has loaded the enemies' images
		Enemy.unloaded = false;
		GameCanvas canvas = Phone.play(1);
		Enemy boss = new Enemy(canvas, 7, 31, 13);
		canvas.actors.addElement(boss);
		boss.initialize();
		Phone.place(canvas, 400, 225);
		Enemy shot = null;
		for (int i = 0; i < 30 && shot == null; ++i) {
			Phone.frames(canvas, 1);
			// Kind 5 is the shot that this boss fires.
			shot = Phone.enemy(canvas, 5);
		}
		assertNotNull(shot.sprite);
	}

	@Test
	public void bossDyingFromThePlayersTouchStartsTheCountdown() throws Exception {
		GameCanvas canvas = Phone.play(10);
		Enemy boss = Phone.enemy(canvas, 8);
		// With health 3 and the player standing on the boss's posX, contact alone kills it within
		// a few frames.
		boss.health = 3;
		Phone.place(canvas, boss.posX, 193);
		for (int i = 0; i < 20 && boss.health > 0; ++i) {
			Phone.frames(canvas, 1);
		}
		assertTrue(boss.health <= 0);
		// The contact costs the player health as well.
		assertTrue(canvas.health < 100);
		assertTrue(canvas.countdown > 30);
	}
}
