/*
 * Moves platforms of two kinds and carries a rider with them. Path platforms load a record from
 * platformTable, and its behavior code picks the motion in update: 2 orbits an ellipse around a
 * centre using the sine table, 3 walks a closed loop of track points, and 11 flickers and then
 * drops solidity for a while once ridden. Slide platforms load a belt record; they stay still and
 * push their rider sideways on each update. A rider is moved only after setRider has been called.
 * paint draws each kind from the shared frame and clip tables, and it advances frameIndex, which
 * the animation lookups read.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Platform extends Sprite {
  short kind;
  byte facing;
  byte dataIndex;
  /**
   * Tick counter for behavior 11's flicker and its non-solid spell.
   */
  short timer;
  short behavior;
  byte direction;
  short speed;
  /**
   * Flattened x,y pairs: point i sits at 2i and 2i+1.
   */
  short[] trackPoints;
  short[] tileIds;
  short prevIndex;
  short nextIndex;
  short radiusX;
  short radiusY;
  short spawnIndex;
  /**
   * Index into sineTable. The cosine is read at (angle + 10) % 40, so the code treats a full turn
   * as 40 steps.
   */
  short angle = 0;
  short phaseOffset = 0;
  int centerX;
  int centerY;
  int[] prevPoint = new int[2];
  int[] nextPoint = new int[2];
  boolean solid = true;
  boolean locked = false;
  boolean paused;
  /**
   * Sprite set by setRider and moved by the platform's own per-update displacement.
   */
  Character rider;
  static final byte KIND_PATH = 0;
  static final byte KIND_SLIDE = 100;

  /**
   * Type values other than KIND_PATH and KIND_SLIDE load no record and leave every field at its
   * default.
   */
  Platform(int slot, int type) {
    kind = (short) type;
    switch (kind) {
      case KIND_PATH:
        loadTrack(slot);
        break;
      case KIND_SLIDE:
        loadSlide(slot);
    }
  }

  void loadSlide(int slot) {
    short[] data = GameResources.beltTable[slot];
    posX = data[0];
    posY = data[1];
    width = data[2];
    // Together with the posY - 1 in getBounds, the box spans from one pixel above the belt to posY
    // + data[3].
    height = (short) (data[3] + 1);
    direction = (byte) data[4];
    speed = data[5];
    // Columns from 6 on are tile ids, one per belt segment, paired with beltSegments coordinates
    // in paint.
    tileIds = new short[data.length - 6];
    System.arraycopy(data, 6, tileIds, 0, this.tileIds.length);
    dataIndex = (byte) slot;
    state = 8;
  }

  void loadTrack(int spawnIndex) {
    this.spawnIndex = (short) spawnIndex;
    short[] data = GameResources.platformTable[spawnIndex];
    behavior = data[1];
    switch (behavior) {
      case 2:
        dx = data[5];
        // The ellipse centre comes from columns 3 and 4 and the radii from 8 and 9; the orbit
        // starts at angle 0.
        centerX = data[3];
        centerY = data[4];
        radiusX = data[8];
        radiusY = data[9];
        break;
      case 3:
        // Track coordinates start at column 8, and the first segment runs from point 0 to point 1.
        trackPoints = new short[data.length - 8];
        System.arraycopy(data, 8, trackPoints, 0, this.trackPoints.length);
        prevIndex = 0;
        nextIndex = (short) (prevIndex + 1);
        angle = (short) GameResources.computeAngle(
              trackPoints[nextIndex << 1] - trackPoints[prevIndex << 1],
              trackPoints[(nextIndex << 1) + 1] - trackPoints[(prevIndex << 1) + 1]);
        prevPoint[0] = trackPoints[prevIndex << 1];
        prevPoint[1] = trackPoints[(prevIndex << 1) + 1];
        nextPoint[0] = trackPoints[nextIndex << 1];
        nextPoint[1] = trackPoints[(nextIndex << 1) + 1];
        // dx is the distance added per tick, and dy holds the distance travelled along the current
        // segment.
        dx = data[5];
        dy = 0;
        break;
      case 20:
        sequence = 1;
    }
    facing = (byte) data[2];
    posX = data[3];
    posY = data[4];
    // A nonzero column 6 freezes the platform, because update returns at once.
    paused = data[6] != 0;
    state = 0;
    sequence = (byte) data[0];
    rider = null;
    active = true;
  }

  int[] getBounds() {
    switch (kind) {
      case KIND_PATH:
        // A path platform that is not solid reports no bounds at all.
        return solid ? super.getBounds() : null;
      case KIND_SLIDE:
        return new int[] { posX, posY - 1, width, height };
    }
    return null;
  }

  void update() {
    if (paused) {
      return;
    }
    // The old position is kept so the rider can be moved by the same delta.
    int oldX = posX;
    int oldY = posY;
    switch (kind) {
      case KIND_PATH:
        switch (behavior) {
          case 2:
            // The radius is halved, then scaled by the table entry shifted right by 6. With
            // radiusX 40 and an entry of 64, the offset is 20 * 64 >> 6 = 20.
            posX = centerX + (radiusX / 2 * GameResources.sineTable[angle] >> 6);
            posY = centerY + (radiusY / 2 * GameResources.sineTable[(angle + 10) % 40] >> 6);
            angle = (short) (angle + 1);
            if (angle > GameResources.sineTable.length - 1) {
              angle = 0;
            }
            break;
          case 3:
            // Stage-specific bounds past which sprites of sequence 21 are deactivated
            if ((game.levelId == 1) || (game.levelId == 23)) {
              for (int i = 0; i < game.platforms.length; i++) {
                if ((game.platforms[i].sequence == 21) && (game.platforms[i].posX <= -50))
                  game.platforms[i].active = false;
              }
            } else if (game.levelId == 18) {
              for (int i = 0; i < game.platforms.length; i++) {
                if ((game.platforms[i].sequence == 21) && (game.platforms[i].posY <= -50) &&
                      (game.platforms[i].posX <= 300))
                  game.platforms[i].active = false;
              }
            } else if (game.levelId == 20) {
              for (int i = 0; i < game.platforms.length; i++) {
                if ((game.platforms[i].sequence == 21) && (game.platforms[i].posX >= 943) &&
                      (game.platforms[i].posX <= 949))
                  game.platforms[i].active = false;
              }
            }
            // With dx 3, after four ticks dy is 12, and the platform sits at prevPoint plus 12
            // times the sine and cosine entries, shifted right by 6.
            dy += dx;
            posX = prevPoint[0] + (dy * GameResources.sineTable[angle] >> 6);
            posY = prevPoint[1] + (dy * GameResources.sineTable[(angle + 10) % 40] >> 6);
            // On overshoot, the platform snaps to the next point and advances the indices,
            // wrapping to point 0 after the last one so the track loops. It then recomputes the
            // heading and resets the distance.
            if (isBeyondTrack(angle)) {
              posX = nextPoint[0];
              posY = nextPoint[1];
              prevIndex = nextIndex;
              nextIndex = (short) (nextIndex >= trackPoints.length / 2 - 1 ? 0 : nextIndex + 1);
              angle = (short) GameResources.computeAngle(
                    trackPoints[nextIndex << 1] - trackPoints[prevIndex << 1],
                    trackPoints[(nextIndex << 1) + 1] - trackPoints[(prevIndex << 1) + 1]);
              prevPoint[0] = nextPoint[0];
              prevPoint[1] = nextPoint[1];
              nextPoint[0] = trackPoints[nextIndex << 1];
              nextPoint[1] = trackPoints[(nextIndex << 1) + 1];
              dy = 0;
            }
            break;
          case 11:
            if (solid) {
              // Arrival of a rider starts the count. Timer values 2 and 3 hide the platform, 4 and
              // 5 show it, and so on; at 10 it goes non-solid for 10 ticks, then turns solid and
              // visible again.
              if (rider != null && timer == 0) {
                timer = 1;
              }
              if (timer != 0) {
                timer = (short) (timer + 1);
                if (timer / 2 % 2 == 0) {
                  enabled = true;
                } else {
                  enabled = false;
                }
              }
              if (timer >= 10) {
                timer = 0;
                solid = false;
                enabled = false;
              }
            } else {
              timer = (short) (timer + 1);
              if (timer >= 10) {
                timer = 0;
                solid = true;
                enabled = true;
              }
            }
        }
        // For behavior 11 the delta is zero, so the rider is not moved.
        if (rider != null) {
          rider.shift(posX - oldX, posY - oldY);
        }
        break;
      case KIND_SLIDE:
        if (rider != null) {
          // Direction 0 pushes the rider left by speed and 1 pushes right; any other value pushes
          // nothing.
          switch (direction) {
            case 0:
              rider.shift(-speed, 0);
              break;
            case 1:
              rider.shift(speed, 0);
          }
        }
        break;
    }
  }

  // True once the platform has passed the next track point, judged by the quadrant of the angle.
  boolean isBeyondTrack(int angle) {
    if ((angle >= 0) && (angle < 10)) {
      if ((posX > nextPoint[0]) || (posY < nextPoint[1]))
        return true;
    } else if ((angle >= 10) && (angle < 20)) {
      if ((posX < nextPoint[0]) || (posY < nextPoint[1]))
        return true;
    } else if ((angle >= 20) && (angle < 30)) {
      if ((posX < nextPoint[0]) || (posY > nextPoint[1]))
        return true;
    } else if ((angle >= 30) && (angle < 40) &&
          ((posX > nextPoint[0]) || (posY > nextPoint[1]))) {
      return true;
    }
    return false;
  }

  void paint(Graphics g) {
    switch (kind) {
      case KIND_PATH:
        // frameIndex is still advanced when the platform is hidden, so the flicker does not pause
        // the animation.
        advanceFrame();
        if (enabled) {
          short[] va = GameResources.drawFrames[state][frame];
          // Each frame record is a run of four-short groups: image id, 1-based clip id (their
          // signs feed getDirection), then x and y offsets.
          for (int i = 0; i < va.length / 4; i++) {
            short[] rect = GameResources.drawClips[state][Math.abs(va[(i * 4 + 1)]) - 1];
            int x = posX + va[(i * 4 + 2)] - game.cameraX;
            int y = posY + va[(i * 4 + 3)] - game.cameraY;
            byte dir = getDirection(va[(i * 4)], va[(i * 4 + 1)]);
            Image img = game.hudImages[Math.abs(va[(i * 4)])];
            // A missing image ends paint at once, skipping the rest of the frame and the
            // frameIndex increment.
            if (img == null) {
              return;
            }
            GameResources.drawSprite(g, rect, x, y, dir, img);
          }
        }
        frameIndex = (byte) (frameIndex + 1);
        break;
      case KIND_SLIDE:
        for (int j = 0; j < tileIds.length; j++) {
          // The reset at 2 makes belt tiles alternate between frames 0 and 1, shared by every
          // segment.
          frameIndex = (byte) (frameIndex >= 2 ? 0 : frameIndex);
          frame = lookupFrame(tileIds[j], frameIndex);
          short x0 = GameResources.beltSegments[dataIndex][(j << 1)];
          short y0 = GameResources.beltSegments[dataIndex][((j << 1) + 1)];
          // Segments outside the view are skipped; a tile with id 5 is 80 wide and all others are
          // 16.
          if (intersects(x0, y0, tileIds[j] == 5 ? 80 : 16, 16, game.cameraX, game.cameraY, GameCanvas.VIEW_W, GameCanvas.VIEW_H)) {
            short[] va = GameResources.drawFrames[state][frame];
            for (int k = 0; k < va.length / 4; k++) {
              short[] rect = GameResources.drawClips[state][Math.abs(va[(k * 4 + 1)]) - 1];
              int x = x0 + va[(k * 4 + 2)] - game.cameraX;
              int y = y0 + va[(k * 4 + 3)] - game.cameraY;
              byte dir = getDirection(va[(k * 4)], va[(k * 4 + 1)]);
              Image img = game.hudImages[Math.abs(va[(k * 4)])];
              if (img != null)
                GameResources.drawSprite(g, rect, x, y, dir, img);
              else {
                System.out.println("TRANS.STRAP PIC NOT EXIST picId = " + va[(k * 4)] + " SP = " +
                      (game.levelId + 1));
              }
            }
          }
        }
        frameIndex = (byte) (frameIndex + 1);
    }
  }

  private byte lookupFrame(int idx, int frameCounter) {
    // The tile id's position in this list picks row 4 * direction + position. For example,
    // direction 1 with tile 1 reads row 6; an unlisted id yields frame 0.
    byte[] as = { 20, 5, 1, 10 };
    for (int i = 0; i < as.length; i++) {
      if (idx == as[i]) {
        return GameResources.drawSequences[state][(4 * direction + i)][frameCounter];
      }
    }
    return 0;
  }

  /**
   * Passing null clears the rider, so later platform moves stop carrying it.
   */
  void setRider(Character hero) {
    rider = hero;
  }
}
