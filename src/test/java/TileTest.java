/*
 * Checks level 1's special tiles by standing the player on them and reading the map afterwards.
 * stand turns the player to facing 1 and puts the feet one pixel into the top of the given row,
 * shifted so that the touched tile is in the given column; tile reads the map byte at column + row
 * * mapStride.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The tiles of level 1 in the game's pack, and a death in its lava. */
public class TileTest {

	/** Stands the player so that the tile it touches is in this column, on the top of this row. */
	static void stand(GameCanvas canvas, int column, int groundRow) {
		canvas.facing = 1;
		// For column 33 the x is 33 * 16 + 8 - halfBoard / 2: the column's middle, less half of
		// halfBoard.
		Phone.place(canvas, column * 16 + 8 - canvas.halfBoard / 2, groundRow * 16 + 1);
	}

	static byte tile(GameCanvas canvas, int column, int row) {
		return canvas.tileData[column + row * canvas.mapStride];
	}

	@Test
	public void switchPlacesItsLedgeAndTwoPowerUpsMakeThePlayerBigAndPowered() throws Exception {
		GameCanvas canvas = Phone.play(1);
		stand(canvas, 33, 14);
		// Standing on the switch turns its tile into switchOnTile and fills row 12, columns 34 to
		// 36, with tile 4.
		assertEquals(canvas.switchOnTile, tile(canvas, 33, 13));
		for (int column = 34; column <= 36; ++column) {
			assertEquals(4, tile(canvas, column, 12));
		}

		// the two power-ups above the ledge
		stand(canvas, 35, 9);
		assertTrue(canvas.powered);
		assertEquals(canvas.bigWidth, canvas.spriteWidth);
		// The power-up's tile at column 35, row 7 is cleared once taken.
		assertEquals(0, tile(canvas, 35, 7));
	}

	@Test
	public void healthItemAndHealthTileGiveHealthCappedAt100() throws Exception {
		GameCanvas canvas = Phone.play(1);
		canvas.health = 50;
		stand(canvas, 24, 14);
		// The item at column 24 brings health from 50 to 90; the tile at column 41 then stops it
		// at the cap of 100.
		assertEquals(90, canvas.health);
		stand(canvas, 41, 14);
		assertEquals(100, canvas.health);
	}

	@Test
	public void triggerEndsTheEnemiesOnScreen() throws Exception {
		GameCanvas canvas = Phone.play(1);
		stand(canvas, 44, 14);
		Phone.frames(canvas, 1);
		Enemy walker = Phone.enemy(canvas, 0);
		Enemy shooter = Phone.enemy(canvas, 2);
		// From column 44 the shooter is on screen and the walker is not; from column 40 the
		// trigger sets the shooter to animSet 2 and leaves the walker below 2.
		assertTrue(shooter.visible);
		assertFalse(walker.visible);

		stand(canvas, 40, 14);
		assertEquals(2, shooter.animSet);
		assertTrue(walker.animSet < 2);
	}

	@Test
	public void crumbleTileStepsToItsLastGraphicAndFallsAway() throws Exception {
		GameCanvas canvas = Phone.play(1);
		stand(canvas, 38, 14);
		int y = canvas.worldY;
		// The tile steps toward crumbleMax over the frames while the player's y stays the same;
		// one frame later it is 0, and on the next the player falls.
		for (int i = 0; i < 10 && tile(canvas, 38, 14) != canvas.crumbleMax; ++i) {
			Phone.frames(canvas, 1);
		}
		assertEquals(canvas.crumbleMax, tile(canvas, 38, 14));
		assertEquals(y, canvas.worldY);
		Phone.frames(canvas, 1);
		assertEquals(0, tile(canvas, 38, 14));
		Phone.frames(canvas, 1);
		assertTrue(canvas.worldY > y);
	}

	@Test
	public void sixCoinsRaiseTheStageWithItsMessage() throws Exception {
		GameCanvas canvas = Phone.play(1);
		// left over the four coins beside the spawn, then the two on the first ledge
		Phone.hold(canvas, '4', 12);
		assertEquals(4, canvas.coinCount);
		// The two coins on row 12, at columns 12 and 13, make six, which raises the stage to 1 and
		// sets the coin count back to 0.
		stand(canvas, 12, 12);
		stand(canvas, 13, 12);
		assertEquals(1, canvas.stage);
		assertEquals(0, canvas.coinCount);
		assertEquals(1, canvas.showMessage);
		assertEquals("Stage 1 reached!", canvas.popupText);
	}

	@Test
	public void lavaCostsALifeAndTheLevelRestartsAtTheCheckpointWithFullHealthUnpowered() throws Exception {
		GameCanvas canvas = Phone.play(1);
		stand(canvas, 23, 14);
		// Standing at column 23 makes it the checkpoint: spawnX becomes 23 * 16.
		assertEquals(23 * 16, canvas.spawnX);
		stand(canvas, 35, 9);
		assertTrue(canvas.powered);

		// Column 27 is lava; a life goes within 30 frames.
		stand(canvas, 27, 14);
		for (int i = 0; i < 30 && canvas.lives == 4; ++i) {
			Phone.frames(canvas, 1);
		}
		assertEquals(3, canvas.lives);
		// The next frame restarts at the checkpoint with health 100, unpowered and small.
		Phone.frames(canvas, 1);
		assertEquals(23 * 16, canvas.worldX);
		assertEquals(100, canvas.health);
		assertFalse(canvas.powered);
		assertEquals(canvas.smallWidth, canvas.spriteWidth);
	}
}
