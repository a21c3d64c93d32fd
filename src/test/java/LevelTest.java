import static org.junit.Assert.*;

import org.junit.Test;

/** The levels in the game's pack. */
public class LevelTest {

	@Test
	public void levelOnePlaysFromItsSpawnToItsExit() throws Exception {
		GameCanvas canvas = Phone.play(Phone.menu());
		assertEquals(1, canvas.level);
		assertEquals(canvas.spawnX, canvas.worldX);

		// left past the coins, then up the ledges to the top left
		Phone.hold(canvas, '4', 12);
		Phone.frames(canvas, 3);
		Phone.hold(canvas, '2', 8);
		Phone.hold(canvas, '1', 10);
		Phone.hold(canvas, '1', 4);
		// The four coins are collected on the way left, and no life is lost on the way to level 2.
		assertEquals(4, canvas.coinCount);
		assertEquals(2, canvas.level);
		assertEquals(4, canvas.lives);
	}

	@Test
	public void everyLevelsMapLoads() throws Exception {
		GameCanvas canvas = Phone.play(Phone.menu());
		// Map sizes in tiles. The heights are checked in pixels with 16-pixel tiles, and mapCols
		// holds the width in pixels: 48 columns give 768.
		int[] widths = { 48, 40, 26, 40, 62, 52, 72, 44, 72, 24 };
		int[] heights = { 16, 14, 66, 50, 14, 14, 28, 14, 28, 14 };
		for (int level = 1; level <= 10; ++level) {
			canvas.level = level;
			canvas.loadLevel(level);
			assertEquals(widths[level - 1], canvas.tiles.getColumns());
			assertEquals(heights[level - 1] * 16, canvas.tiles.getHeight());
			assertEquals(widths[level - 1] * 16, canvas.mapCols);

			// the spawn stands on ground, and every enemy was made with its sprite
			int below = canvas.tileData[canvas.spawnX / 16 + canvas.spawnY / 16 * canvas.mapStride];
			assertTrue(below >= canvas.solidLow && below <= canvas.solidMax);
			for (int i = 0; i < canvas.actors.size(); ++i) {
				assertNotNull(((Enemy) canvas.actors.elementAt(i)).sprite);
			}
		}
		// The last map loaded, level 10's, holds a kind 8 enemy.
		assertNotNull(Phone.enemy(canvas, 8));
	}
}
