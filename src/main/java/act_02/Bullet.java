/*
 * Pooled projectiles that fly straight out from a fixed origin. Each update adds speedStep to
 * speed and sets the position to origin plus speed times two sine-table entries shifted right by
 * 6, so position is recomputed rather than accumulated. The create methods reset an idle object
 * from a caller's pool; update retires the bullet once it leaves a camera-relative area picked by
 * state and sequence; paint mirrors it whenever dx is negative.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Bullet extends Sprite {

	byte zoneMode;
	byte motion;
	byte speedStep;
	byte angleIndex;
	short speed;
	short originX;
	short originY;
	short damage;
	int tick;
	boolean turning = false;
	int accel;
	int turnCounter = 0;

	Bullet() {
		active = false;
	}

	/**
	 * Mode 0 reaches 80 px left of the camera and 176 px right of it, while mode 1 starts at the
	 * camera edge and reaches 256 px right. Both span cameraY to cameraY+208. Any other mode
	 * returns false, so a sequence-1 bullet with that mode is dropped on its first update.
	 */
	boolean inZone(int x, int y, byte mode) {
		switch (mode) {
		case 0:
			return x > game.cameraX - 80 && x < game.cameraX + 96 + 80
					&& y > game.cameraY && y < game.cameraY + 60 + 148;

		case 1:
			return x > game.cameraX && x < game.cameraX + 96 + 80 + 80
					&& y > game.cameraY && y < game.cameraY + 60 + 148;

		default:
			return false;
		}
	}

	/**
	 * Horizontal limits match the 176 px width, but the vertical band extends 200 px past both top
	 * and bottom.
	 */
	boolean inRange(int x, int y) {
		return x > game.cameraX && x < game.cameraX + 96 + 80
				&& y > game.cameraY - 200 && y < game.cameraY + 60 + 148 + 200;
	}

	void update() {
		try {
			// Retiring a bullet does not skip the motion step below, so it still moves once on
			// that tick.
			if ((sequence == 0) && (state == 3)) {
				if (!inRange(posX, posY)) {
					active = false;
					game.player.bulletOutOfRange = true;
				}
			} else {

				if (sequence == 1) {
					if (!inZone(posX, posY, zoneMode)) {
						game.player.bulletOutOfZone = true;
						active = false;
					}
				} else {
					if (!GameCanvas.intersects(getBounds(), game.viewRect()))
						active = false;
				}
			}
			switch (motion) {
			case 0:
				switch (state) {
				case 3:
					if (sequence == 1) { // 子弹有2个阶段sequence=0,sequence=1
						int dist2followPlayer = posX - game.player.posX;
						// Past 80 px from the player, turning latches on and only the create
						// methods clear it, so accel stays negative from then on.
						if (Math.abs(dist2followPlayer) > 80) {
							turning = true;
							accel = -speedStep;
						} else {
							if (!turning) {
								accel = speedStep;
							}
						}

						if (turning) {
							// The counter is compared before it increments, so braking starts on
							// the seventh turning tick; once speed goes negative the bullet
							// crosses back through its origin to the other side.
							if (turnCounter++ > 5) {
								speed += accel;

							}
						} else {
							speed += accel;

						}

						// Example: speed 5 and a table entry of 64 give dx = (5*64)>>6 = 5; dy
						// reads the entry ten steps further round the 40-step cycle.
						dx = ((speed * gameData.sineTable[angleIndex]) >> 6);
						dy = ((speed * gameData.sineTable[(angleIndex + 10) % 40]) >> 6);
						posX = originX + dx;
						posY = originY + dy;

					} else {
						speed += speedStep;
						dx = ((speed * gameData.sineTable[angleIndex]) >> 6);
						dy = ((speed * gameData.sineTable[(angleIndex + 10) % 40]) >> 6);
						posX = originX + dx;
						posY = originY + dy;
					}
					break;

				default:
					speed += speedStep;
					dx = ((speed * gameData.sineTable[angleIndex]) >> 6);
					dy = ((speed * gameData.sineTable[(angleIndex + 10) % 40]) >> 6);
					posX = originX + dx;
					posY = originY + dy;
				}
			}
		} catch (Exception ex) {
			System.out.println("update error ex = " + ex);
		}
	}

	void paint(Graphics g) {

		advanceFrame();
		short parts_frame[] = gameData.drawFrames[state][frame];

		for (int i = 0; i < (parts_frame.length / 4); i++) {

			short parts[] = gameData.drawClips[state][Math
					.abs(parts_frame[(i * 4) + 1]) - 1];
			int drawX = 0;

			int drawY = posY + parts_frame[(i * 4) + 3] - game.cameraY;
			byte dir = getDirection(parts_frame[i * 4], parts_frame[(i * 4) + 1]);
			Image bm = game.hudImages[Math.abs(parts_frame[i * 4])];
			if (dx >= 0) {
				drawX = posX + parts_frame[(i * 4) + 2] - game.cameraX;

				gameData.drawSprite(g, parts, drawX, drawY, dir, bm);

			} else {
				// When mirrored, the part's x is measured back from posX and the clip width
				// (element 2) is subtracted, keeping the right edge anchored.
				drawX = posX - parts_frame[(i * 4) + 2]
						- gameData.drawClips[state][Math
								.abs(parts_frame[(i * 4) + 1]) - 1][2]
						- game.cameraX;

				gameData.drawSpriteMirrored(g, parts, drawX, drawY, dir, bm);

			}
		}

		frameIndex++;

	}

	int[] getBounds() {
		return super.getBounds();
	}

	static Bullet create(int angle, int speedBase, int damage, int x, int y, int state,
			int sequence, Bullet[] list) {
		// Null means the pool had no idle entry.
		Bullet b = (Bullet) game.pickIdleEntity(list);
		if (b == null) {
			return null;
		}

		b.posX = x;
		b.posY = y;
		b.originX = (short) x;
		b.originY = (short) y;
		// zoneMode is not reset here, so it keeps the pooled object's previous value;
		// createWithMode sets it.
		b.motion = 0;
		b.angleIndex = (byte) angle;
		b.speedStep = (byte) speedBase;
		b.damage = (short) (byte) damage;
		b.speed = 5;
		b.dx = ((b.speed * gameData.sineTable[b.angleIndex]) >> 6);
		b.dy = ((b.speed * gameData.sineTable[(b.angleIndex + 10) % 40]) >> 6);
		b.state = state;
		b.sequence = (byte) sequence;
		b.active = true;
		b.turnCounter = 0;
		b.turning = false;
		return b;
	}

	static Bullet createWithMode(int angle, int speedBase, int damage, int x, int y,
			int state, int sequence, Bullet[] list, int mode) {
		Bullet b = (Bullet) game.pickIdleEntity(list);
		if (b == null) {
			return null;
		}

		b.posX = x;
		b.posY = y;
		b.originX = (short) x;
		b.originY = (short) y;
		b.motion = 0;
		b.angleIndex = (byte) angle;
		b.speedStep = (byte) speedBase;
		b.damage = (short) (byte) damage;
		b.speed = 5;
		b.zoneMode = (byte) mode;
		b.dx = ((b.speed * gameData.sineTable[b.angleIndex]) >> 6);
		b.dy = ((b.speed * gameData.sineTable[(b.angleIndex + 10) % 40]) >> 6);
		b.state = state;
		b.sequence = (byte) sequence;
		b.active = true;
		b.turnCounter = 0;
		b.turning = false;
		return b;
	}

}
