/*
 * Shared base for drawable game objects. init stores the canvas and resource tables in static
 * fields that every instance reads, so it must run before any bounds or paint call. Drawing reads
 * frame records of four shorts: image id, 1-based clip number, x offset, y offset. The signs of
 * the first two pick a direction code. The subclasses supply update and may override getDrawMode
 * and prepare.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite {

	static GameCanvas game;
	static GameResources gameData;
	int posX, posY, state, dx, dy;
	byte sequence, frame, frameIndex;
	short width, height;
	int drawX = 0, drawY = 0;
	boolean active;
	boolean present;
	boolean enabled = true;
	int nextX;
	int nextY;
	byte[] buffer;

	static void init(GameCanvas level, GameResources resources) {
		game = level;
		gameData = resources;
	}

	/**
	 * Inequalities are strict, so shared edges don't count: {0,0,10,10} and {10,0,5,5} fail
	 * because 10 > 10 is false. A null rectangle never overlaps.
	 */
	static boolean intersects(int[] r1, int[] r2) {
		if ((r1 == null) || (r2 == null)) {
			return false;
		}
		int X1 = 0;
		int Y1 = 1;
		int Width1 = 2;
		int Height1 = 3;
		return (r1[X1] < r2[X1] + r2[Width1]) && (r1[X1] + r1[Width1] > r2[X1])
				&& (r1[Y1] < r2[Y1] + r2[Height1])
				&& (r1[Y1] + r1[Height1] > r2[Y1]);
	}

	static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2,
			int w2, int h2) {

		return intersects(new int[] { x1, y1, w1, h1 }, new int[] { x2, y2, w2,
				h2 });
	}

	/**
	 * Offsets and sizes are stored as x,y pairs per sequence, so sequence 2 reads entries 4 and 5.
	 */
	int[] getBounds() {
		return new int[] {
				posX + gameData.boxOffsets[state][sequence << 1],
				posY + gameData.boxOffsets[state][(sequence << 1) + 1],
				gameData.boxSizes[state][sequence << 1],
				gameData.boxSizes[state][(sequence << 1) + 1] };
	}

	/**
	 * Sign pairs map to 0 (both non-negative), 1 (y negative), 2 (x negative), 3 (both negative).
	 */
	static byte getDirection(int x1, int y1) {
		if (x1 >= 0 && y1 >= 0)
			return 0;
		else if (x1 >= 0 && y1 < 0)
			return 1;
		else if (x1 < 0 && y1 >= 0)
			return 2;
		else
			return 3;
	}

	void setSequence(int seq) {
		frameIndex = 0;
		frame = gameData.drawSequences[state][seq][frameIndex];
		sequence = (byte) seq;
	}

	/**
	 * Wraps frameIndex to 0 past the end of the current sequence, then loads the frame number it
	 * points to.
	 */
	void advanceFrame() {
		if (frameIndex > gameData.drawSequences[state][sequence].length - 1) {
			frameIndex = 0;
		}
		frame = gameData.drawSequences[state][sequence][frameIndex];
	}

	abstract void update();

	void prepare() {
		return;
	}

	byte getDrawMode() {
		return 0;
	}

	void paint(Graphics g) {
		try {
			if (enabled) {

				advanceFrame();
				short parts_frame[] = gameData.drawFrames[state][frame];
				for (int i = 0; i < (parts_frame.length / 4); i++) {
					short parts[] = gameData.drawClips[state][Math
							.abs(parts_frame[(i * 4) + 1])
							- 1];
					byte dir = getDirection(parts_frame[i * 4],
							parts_frame[(i * 4) + 1]);
					// Missing images are logged and skipped, so other parts of the frame still
					// draw.
					int picId = Math.abs(parts_frame[i * 4]);
					Image bm = game.hudImages[picId];
					if (bm == null) {
						System.out.println("PIC NOT EXIST picId = " + picId
								+ " SP = " + (game.levelId+1));
						continue;
					}
					if (bm != null) {
						switch (getDrawMode()) {
						case 0:
							drawX = posX + parts_frame[(i * 4) + 2]
									- game.cameraX;
							drawY = posY
									+ parts_frame[(i * 4) + 3]
									- game.cameraY;
							// prepare runs after drawX and drawY are set, so an override can read
							// or change them before drawing.
							prepare();
							gameData.drawSprite(g, parts, drawX, drawY, dir, bm);
							break;
						case 1:
							// Mode 1 mirrors horizontally, measuring x back from posX minus clip
							// width; mode 2 mirrors vertically, measuring y up from posY minus
							// clip height.
							drawX = posX - parts_frame[(i * 4) + 2]
									- parts[2] - game.cameraX;
							drawY = posY
									+ parts_frame[(i * 4) + 3]
									- game.cameraY;
							prepare();
							gameData.drawSpriteMirrored(g, parts, drawX, drawY,
									dir, bm);
							break;
						case 2:
							drawX = posX + parts_frame[(i * 4) + 2]
									- game.cameraX;
							drawY = posY
									- parts_frame[(i * 4) + 3] - parts[3]
									- game.cameraY;
							prepare();
							gameData.drawSpriteFlipped(g, parts, drawX, drawY,
									dir, bm);
							break;
						}
					}
				}
			}
			// frameIndex advances even when the sprite is disabled.
			frameIndex++;
		} catch (Exception ex) {
			System.out.println("Object Paint Error ex = " + ex);
		}
	}

	Image getImage(int picId) {
		Image bm = null;
		switch (picId) {
		// Id 50 always yields null and the missing-image log line.
		case 50:
			bm = null;
			break;
		default:
			bm = game.hudImages[picId];
		}
		if (bm != null) {
			return bm;
		} else {

			System.out.println("PIC NOT EXIST picId = " + picId + " SP = "
					+ (game.levelId+1));
			return null;
		}
	}

}
