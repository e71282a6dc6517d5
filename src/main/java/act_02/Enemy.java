/*
 * Level objects of four kinds, chosen by the constructor's type, which loads position and size
 * from a matching GameResources table. Kind 0 hands its destination and direction to the canvas
 * when the player overlaps it in game state 10. Kind 2 switches the whole game.props array on or
 * off. Kind 3 uses a subtype to pick a behaviour, and most subtypes move or test another entry of
 * game.traps chosen by linkIndex rather than this object. getBounds gives a hit box per kind and
 * subtype, and paint draws the current animation frame.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Enemy extends Sprite {

	static final byte STATE_IDLE = 0;

	static final byte STATE_RUN = 1;

	static final byte STATE_JUMP = 2;

	static final byte STATE_FALL = 3;

	static final byte FACING_LEFT = 0;

	static final byte FACING_RIGHT = 1;

	static final byte FACING_UP = 2;

	static final byte FACING_DOWN = 3;

	short index;
	short kind;
	int x;

	short hitW;
	short hitH;
	short timer;
	boolean hidden;
	boolean reverse;
	short destX;
	short destY;
	byte[] flags;

	short maxX;
	short minX;

	byte subtype;
	byte linkIndex;
	byte direction;
	byte speed;
	final byte hitMode = 1;
	final byte altMode = 0;

	/**
	 * Per-sequence (x, y) offset pairs for subtype 1 hit boxes, indexed by frame*2 in getBounds.
	 */
	byte offsetsA[][] = {
			{ 18, -40, 7, -32, -18, -25, -38, -32, -48, -41 },
			{ 33, -47, 18, -35, -19, -25, -49, -35, -64, -47 },
			{ 49, -55, 29, -38, -20, -25, -60, -38, -70, -56 } };

	/**
	 * Offset pairs for subtype 3 hit boxes; one pair covers two consecutive frames.
	 */
	byte offsetsB[][] = { { -30, -32, 34, -43, -32, -32 },
			{ -32, -38, 46, -38, -32, -38 }, { -52, -70, -6, -70, 41, -70 } };

	/**
	 * Static, so all instances share one array, and each subtype-5 load replaces it.
	 */
	static boolean[] triggered;
	boolean[] activated;
	short path[];
	boolean floating = false;

	/**
	 * Kind 2 sets active inside loadProp; kind 1 is active but its update does nothing.
	 */
	Enemy(int level, int index, int type) {
		kind = (short) type;
		switch (type) {
		case 0:
			loadDoor(level, index);

			active = true;
			break;

		case 1:
			loadGate(index);
			active = true;
			break;

		case 2:
			loadProp(index);

			break;

		case 3:
			loadTrap(level, index);

			active = true;
			break;
		}
	}

	void loadDoor(int level, int index) {
		short[] doorData = gameData.doorTable[index];
		posX = doorData[0];
		posY = doorData[1];
		width = doorData[2];
		height = doorData[3];
		direction = (byte) doorData[4];
		destX = doorData[5];
		destY = doorData[6];
		this.index = (short) (byte) index;
		sequence = 0;
		state = 5;
	}

	void loadProp(int index) {
		short propData[] = gameData.propTable[index];
		posX = propData[0];
		posY = propData[1];
		width = propData[2];
		height = propData[3];

		// One flag per gate, sized from game.gateCount at load time.
		flags = new byte[game.gateCount];
		this.index = (short) (byte) index;
		state = 7;

		// x keeps the height, which getBounds uses as the box height for kind 2; the hit box is 20
		// px wider than the sprite.
		x = height;
		hitW = (short) (width + 20);
		hitH = height;
		for (int i = 0; i < flags.length; i++) {
			flags[i] = 0;
		}
		active = true;
	}

	void loadTrap(int level, int index) {
		try {
			short trapData[] = gameData.levelData[level][index];
			posX = trapData[0];
			posY = trapData[1];

			sequence = (byte) trapData[2];
			subtype = (byte) trapData[3];
			width = trapData[4];
			height = trapData[5];
			// Columns 6 onward mean different things per subtype: speed for 7, and direction,
			// speed, maxX and minX for 4.
			switch (trapData[3]) {
			case 5:
				linkIndex = (byte) index;
				triggered = new boolean[2];
				triggered[linkIndex] = false;
				break;
			case 7:
				activated = new boolean[3];
				speed = (byte) trapData[6];
				linkIndex = (byte) index;
				break;
			case 4:
				this.direction = (byte) trapData[6];
				this.speed = (byte) trapData[7];
				this.maxX = (short) trapData[8];
				this.minX = (short) trapData[9];
				linkIndex = (byte) index;
				break;
			case 10:
				// Subtype 10 starts its vertical offset x at 0 and moving in the negative
				// direction.
				floating = true;
				x = 0;
				break;
			default:
				break;
			}
			// All traps start in state 14 with timer 10.
			timer = 10;
			state = 14;
		} catch (Exception ex) {
			System.out.println("trap ex = " + ex + "data = " + subtype);
		}
	}

	void loadGate(int index) {
		short gateData[] = gameData.gateTable[index];
		posX = gateData[0];
		posY = gateData[1];
		width = gateData[2];
		height = gateData[3];
		state = gateData[4];
		sequence = (byte) gateData[5];
		timer = gateData[6];
		// Columns 7 onward of the gate row are copied into path, so a row with only 7 columns
		// gives an empty path.
		path = new short[gateData.length - 7];
		x = height;
		System.arraycopy(gateData, 7, path, 0, path.length);
	}

	int[] getBaseBounds() {
		return super.getBounds();
	}

	int[] getBounds() {
		switch (kind) {
		case 0:
			return (new int[] { posX, posY, width, height });
		case 1:
			// Only a 21 px strip at the bottom of the gate counts, since x holds the full height.
			return (new int[] { posX, posY + x - 21, width, 21 });
		case 2:
			return (new int[] { posX, posY, width, x });

		case 3:
			switch (subtype) {
			case 0:
				return (new int[] { posX - 3, posY - 40, width, height });

			case 1:
				// Wrapping frame here changes the field itself, not just a local, so calling
				// getBounds alters the frame.
				switch (sequence) {

				case 0:
					frame = frame;

					break;

				case 1:
					frame = (byte) (frame % 5);
					break;

				case 2:
					frame = (byte) (frame % 10);
					break;
				default:
					break;
				}
				// Example: sequence 1 with frame 7 wraps to 2 and reads offsetsA[1][4] and [5],
				// giving posX-19 and posY-25.
				return (new int[] { posX + offsetsA[sequence][frame * 2],
						posY + offsetsA[sequence][frame * 2 + 1], width,
						height });
			case 3:
				switch (sequence) {

				case 6:
					frame = (byte) (frame % 18);
					break;

				case 7:
					frame = (byte) (frame % 24);
					break;

				case 8:
					frame = (byte) (frame % 30);
					break;
				default:
					break;
				}
				// Frame 5 has no hit box.
				if (frame == 5) {
					return null;
				}
				// Example: frame 3 gives (3/2)*2 = 2, so entries 2 and 3 of the row.
				return (new int[] {
						posX + offsetsB[sequence % 6][(frame / 2) * 2],
						posY + offsetsB[sequence % 6][(frame / 2) * 2 + 1],
						width, height });

			case 4:
				return (new int[] { posX - width / 2, posY - height, width,
						height });
			case 5:
				return (new int[] { posX - width / 2, posY - height, width,
						height });
			case 6:
				if (frame == -1) {
					return null;
				} else {
					return (new int[] { posX - width / 2, posY - height, width,
							height });
				}
			case 7:
				return (new int[] { posX - width / 2,
						posY - height - height / 2, width, height });
			case 10:
				// Only the top sixth of the sprite collides, shifted by the float offset x;
				// example: height 60 and x = -10 give top posY-20 and height 10.
				return (new int[] { posX - width / 2, posY - height / 6 + x,
						width, height / 6 });
			default:
				return null;
			}
		default:
			break;
		}

		return null;
	}

	void update() {
		switch (kind) {
		case 0:
			// Outside state 10 the door is held at sequence 0, so sequence 1 lasts only while the
			// overlap holds in that state.
			if (game.gameState == 10) {
				if (game.doors != null
						&& intersects(game.player.getRect(true), getBounds())) {
					game.savedX = game.doors[index].destX;
					game.savedY = game.doors[index].destY;
					game.facingDir = game.doors[index].direction;
					game.doors[index].setSequence(1);
				}
			} else {
				game.doors[index].setSequence(0);
			}
			break;
		case 1:
			break;
		case 2:
			if (reverse) {
				for (int i = 0; i < game.props.length; i++) {
					if (game.props[i].active) {
						game.props[i].active = false;
					}
				}
			} else {
				for (int i = 0; i < game.props.length; i++) {
					game.props[i].active = true;
				}
			}
			break;

		case 3:
			switch (subtype) {

			case 0:
				updateAnimFrame();
				break;

			case 4:
				patrolX();
				break;
			case 5:
				checkTriggers();
				riseLinked();
				break;
			case 7:
				checkTriggers();
				fallLinked();
				break;
			case 9:
				fireAtPlayer();
				break;
			case 10:
				if (floating) {
					// Example with height 30: x drops by 2 per tick from 0 while x >= -20, ending
					// at -22, then rises by 2 back to 0, where floating turns on again.
					if (x >= -(height - 10)) {
						x -= 2;
						floating = true;
					} else {
						floating = false;
					}
				} else {
					if (x < 0) {
						x += 2;
					} else {
						floating = true;
					}
				}

				break;
			}
			break;

		}
	}

	/**
	 * The angle is recomputed every tick but used only when a shot fires.
	 */
	private void fireAtPlayer() {
		int ang = gameData.computeAngle(
				(game.player.posX - this.posX),
				(game.player.posY - this.posY));
		// timer is compared before incrementing: the first shot comes on the 42nd call after
		// loading (timer starts at 10), then every 52nd call. The timer resets even when the pool
		// is full and create returns null.
		if (timer++ > 50) {
			Bullet.create(ang, 7, 1, this.posX + 3 * width + 20, this.posY - 15, 3, 3,
					game.enemyShots);
			timer = 0;
		}
	}

	private void updateAnimFrame() {
		// The hit box is 8x32 only on ticks whose sequence entry is 16; otherwise it shrinks to
		// zero size.
		if (frameIndex > gameData.drawSequences[state][sequence].length - 1) {
			frameIndex = 0;
		}
		if (gameData.drawSequences[state][sequence][frameIndex] == 16) {
			width = 8;
			height = 32;
		} else {
			height = 0;
			width = 0;
		}
	}

	private void riseLinked() {
		if (game.traps[linkIndex].active) {
			if (triggered[linkIndex]) {
				// Adds 11 to the linked trap's posY each tick once its trigger flag is set; the
				// flag is never cleared here.
				game.traps[linkIndex].posY += 11;
			}
		}
	}

	private void checkTriggers() {
		switch (subtype) {
		case 5:
			// Scans every trap; when several overlap the player, linkIndex ends on the last index
			// that matched.
			for (int i = 0; i < game.traps.length; i++) {
				if (game.traps[i].active
						&& intersects(getTargetBox(i), game.player.getRect(true))) {
					triggered[i] = true;
					linkIndex = (byte) i;
				}
			}
			break;
		case 7:
			if (game.traps[linkIndex].active) {
				if (intersects(getTargetBox(linkIndex), game.player.getRect(true))) {
					activated[linkIndex % 5] = true;
				}
			}
			break;
		}
	}

	private void fallLinked() {
		if (game.traps[linkIndex].active) {
			if (activated[linkIndex % 5]) {
				// Moves the linked trap by speed toward smaller y until posY goes negative, then
				// deactivates it.
				if (game.traps[linkIndex].posY >= 0)
					game.traps[linkIndex].posY -= speed;
				else {
					game.traps[linkIndex].active = false;
				}
			}
		}
	}

	void patrolX() {

		// Rightward is the default: posX moves left and direction becomes 0 only while posX
		// exceeds maxX.
		if (game.traps[linkIndex].posX <= minX
				&& game.traps[linkIndex].direction == 1) {
			game.traps[linkIndex].posX += speed;
			game.traps[linkIndex].direction = 1;
		} else if (game.traps[linkIndex].posX > maxX) {
			game.traps[linkIndex].posX -= speed;
			game.traps[linkIndex].direction = 0;
		} else {
			game.traps[linkIndex].posX += speed;
			game.traps[linkIndex].direction = 1;
		}

		return;
	}

	int[] getHitBox() {

		// A hitW x hitH box centred on the sprite's width/height centre.
		return (new int[] { posX + width / 2 - hitW / 2,
				posY + height / 2 - hitH / 2, hitW, hitH });

	}

	int[] getTargetBox(int index) {

		// Subtypes other than 5 and 7 give null, which intersects treats as no overlap.
		switch (subtype) {
		case 5:
			// Spans from height above the linked trap to 80 px below its own height.
			return (new int[] { game.traps[index].posX - width / 2,
					game.traps[index].posY - height, game.traps[index].width,
					game.traps[index].height + 60 + 20 });

		case 7:
			return (new int[] { game.traps[index].posX - width / 2 - 2 * width,
					game.traps[index].posY - 4 * height,
					game.traps[index].width + 4 * width,
					game.traps[index].height + 2 * height });
		}
		return null;

	}

	/**
	 * Negative width or height means the rectangles do not overlap; results are cut to short.
	 */
	static short[] intersection(short[] r1, short[] r2) {
		int X1 = 0;

		int Y1 = 1;

		int Width1 = 2;

		int Height1 = 3;

		int[] intersection = {
				Math.max(r1[X1], r2[X1]),
				Math.max(r1[Y1], r2[Y1]),
				(Math.min((r1[X1] + r1[Width1]), (r2[X1] + r2[Width1]))
						- Math.max(r1[X1], r2[X1])),
				(Math.min((r1[Y1] + r1[Height1]), (r2[Y1] + r2[Height1]))
						- Math.max(r1[Y1], r2[Y1])) };

		return (new short[] { (short) intersection[X1], (short) intersection[Y1],
				(short) intersection[Width1], (short) intersection[Height1] });
	}

	void paint(Graphics g) {
		try {
			short[] parts = null;
			short drawX = 0;
			short drawY = 0;
			int tx = 0;
			int ty = 0;
			short frame_x = 0;
			short frame_y = 0;
			short clipW = 0;
			short clipH = 0;
			Image image = null;

			advanceFrame();

			// A frame of -1 draws nothing but still lets frameIndex advance below.
			if (frame != -1) {
				short parts_frame[] = gameData.drawFrames[state][frame];
				for (int i = 0; i < (parts_frame.length / 4); i++) {
					parts = gameData.drawClips[state][Math
							.abs(parts_frame[(i * 4) + 1]) - 1];
					frame_x = parts[0];
					frame_y = parts[1];
					clipW = parts[2];
					clipH = parts[3];
					tx = posX + parts_frame[(i * 4) + 2] - game.cameraX;
					ty = posY + parts_frame[(i * 4) + 3] - game.cameraY;
					byte flipMode = getDirection(parts_frame[i * 4],
							parts_frame[(i * 4) + 1]);
					image = game.hudImages[Math
							.abs(parts_frame[i * 4])];
					short[] parts2 = new short[] { frame_x, frame_y, clipW,
							clipH };

					switch (this.kind) {
					case 0:
						gameData.drawSprite(g, parts2, (int) tx, (int) ty,
								flipMode, image);
						break;
					case 1:
						gameData.drawSprite(g, parts2, (int) tx, (int) ty,
								flipMode, image);
						break;
					case 2:
						gameData.drawSprite(g, parts2, (int) tx, (int) ty,
								flipMode, image);
						break;
					case 3:
						switch (this.subtype) {

						case 10:
							// The clip rectangle keeps its bottom edge at posY while its top
							// follows x, so the image can slide into view.
							gameData.drawSpriteClipped(
									g,
									parts2,
									(int) tx,
									(int) (ty + x),
									flipMode,
									image,
									new short[] {
											(short) (posX - width / 2 - game.cameraX),
											(short) (posY - height - game.cameraY),
											width, (short) (height + x) });
							break;
						default:
							gameData.drawSprite(g, parts2, (int) tx, (int) ty,
									flipMode, image);
							break;
						}

						break;
					default:
						gameData.drawSprite(g, parts2, (int) tx, (int) ty,
								flipMode, image);
						break;
					}
				}
			}

			// Frames advance only in game state 2, unlike the base paint.
			if (game.gameState == 2)
				frameIndex++;
		} catch (Exception ex) {
			System.out.println("------------->ex= " + ex);
		}
	}

}
