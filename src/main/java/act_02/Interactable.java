/*
 * Builds a world object from a resource table record chosen by its kind and animates it by
 * switching between draw sequences. The table constructor reads each record's position from
 * columns 0 and 1, plus kind-specific columns for size, action and link. In update, only pressure
 * plates do work, cycling sequence 0 to 1 on attachTarget, 1 to 3 when that animation ends, 3 to 2
 * on detachTarget, and 2 back to 0 when that one ends. Levers flip on toggle. Both levers and
 * plates can fire activateLink, which sets the game's event index and may switch the game state.
 */
package act_02;

/**
 * World object of one of several kinds. Each kind loads its own definition
 * record in the constructor.
 */
public class Interactable extends Sprite {
  // --- object kinds ---
  static final byte KIND_LEVER = 1;
  static final byte KIND_STATIC = 2;
  static final byte KIND_DOOR = 3;
  static final byte KIND_PLATE = 4;
  static final byte KIND_PICKUP = 5;
  static final byte KIND_SAVE_POINT = 7;

  // --- pickup types ---
  static final byte PICKUP_KEY = 0;
  static final byte PICKUP_COIN = 1;

  static final byte LEVEL_LOW = 0;
  static final byte LEVEL_HIGH = 1;
  static final byte LEVEL_MAX = 2;

  // --- interaction states ---
  static final byte STATE_IDLE = 0;
  static final byte STATE_ON = 1;
  static final byte STATE_DONE = 2;
  static final byte STATE_WAIT = 3;

  /**
   * One of the KIND_ constants; it picks the branch in the constructor, getBounds, getDrawMode,
   * update and toggle.
   */
  byte kind;
  byte actionSlot;
  byte actionArg;
  byte status;
  byte spare2;
  /**
   * -1 means no link, and activateLink then does nothing. Otherwise it is a 1-based index into the
   * event tables.
   */
  short linkedIndex = -1;
  short linkValue;
  /** Packed state bits; bits 29-31 and bit 28 select the door's draw mode. */
  int stateBits;
  /**
   * Sprite standing on a plate. An Actor is tested with getRect(false); any other sprite with
   * getBounds.
   */
  Sprite target;

  /**
   * Constructor per specialization: resolves the kind record from {@code kind}'s tables,
   * applies its start state, and enables it.
   */
  Interactable(int worldIndex, int objectIndex, int kind) {
    this.kind = (byte) kind;
    // For an unknown kind rec stays null, so the position assignment after the switch is skipped.
    short[] rec = null;
    switch (this.kind) {
      case KIND_LEVER:
        rec = GameResources.leverTable[objectIndex];
        state = 3;
        sequence = 1;
        actionSlot = (byte) rec[2];
        // A -1 in column 3 leaves actionArg at its default 0.
        if (rec[3] != -1)
          actionArg = (byte) rec[3];
        linkedIndex = rec[4];
        break;
      case KIND_STATIC:
        rec = GameResources.areaTable[objectIndex];
        width = rec[2];
        height = rec[3];
        linkValue = rec[4];
        break;
      case KIND_DOOR:
        rec = GameResources.doorObjectTable[objectIndex];
        posX = rec[0];
        posY = rec[1];
        width = 48;
        height = 48;
        sequence = (byte) rec[2];
        state = 4;
        break;
      case KIND_PLATE:
        rec = GameResources.plateTable[objectIndex];
        actionSlot = (byte) rec[2];
        actionArg = (byte) rec[3];
        linkedIndex = rec[4];
        width = 32;
        height = 25;
        sequence = 0;
        state = 6;
        break;
      case KIND_PICKUP:
        rec = GameResources.pickupTable[objectIndex];
        // Column 2 picks key or coin size; any other value leaves width, height and sequence at
        // their defaults.
        switch (rec[2]) {
          case PICKUP_KEY:
            width = 26;
            height = 27;
            sequence = 1;
            break;
          case PICKUP_COIN:
            width = 16;
            height = 17;
            sequence = 0;
            break;
        }
        state = 11;
        break;
      case KIND_SAVE_POINT:
        // Save points are indexed by world as well as slot, and column 2 of the record gives the
        // start state.
        rec = GameResources.spawnPoints[worldIndex][objectIndex];
        state = rec[2];
        sequence = 0;
        width = 29;
        height = 32;
        break;
    }
    if (rec != null) {
      posX = rec[0];
      posY = rec[1];
    }
    active = true;
  }

  /** Save point placed at an explicit position. */
  Interactable(int worldIndex, int itemIndex, int kind, int x, int y) {
    this.kind = (byte) kind;
    switch (this.kind) {
      case KIND_SAVE_POINT:
        // Takes the start state from the same spawn record as the table constructor but the
        // position from the arguments; other kinds leave every field at its default.
        state = GameResources.spawnPoints[worldIndex][itemIndex][2];
        posX = x;
        posY = y;
        sequence = 0;
        break;
    }
  }

  int[] getBounds() {
    switch (kind) {
      case KIND_STATIC:
        // Static areas return their exact box instead of the inherited bounds.
        return new int[] { posX, posY, width, height };
    }
    return super.getBounds();
  }

  /** Returns 2 for a door whose packed state bits select the alternate mode, else 0. */
  byte getDrawMode() {
    switch (kind) {
      case KIND_DOOR:
        // The top three bits must equal 1, and bit 28 then picks the mode: 0x30000000 gives 2,
        // while 0x20000000 gives 0.
        if ((stateBits >> 29 & 7) == 1) {
          if ((stateBits >> 28 & 1) == 1) {
            return 2;
          }
          return 0;
        }
        break;
    }
    return 0;
  }

  void update() {
    switch (kind) {
      case KIND_STATIC:
        break;
      case KIND_LEVER:
        break;
      case KIND_DOOR:
        break;
      case KIND_PLATE:
        // While pressed (sequence 3), the plate releases as soon as its target stops overlapping
        // it.
        if (target != null && sequence == 3) {
          boolean pressedByHero = target instanceof Actor;
          if (pressedByHero && !intersects(getBounds(), ((Actor) target).getRect(false)))
            detachTarget();
          else if (!pressedByHero && !intersects(getBounds(), target.getBounds()))
            detachTarget();
        }
        // A frameIndex past the last entry of the current sequence means that animation has
        // finished.
        if (frameIndex > GameResources.drawSequences[state][sequence].length - 1) {
          if (sequence == 1) {
            // The press animation has ended, so the plate holds pressed and reverses every prop;
            // only a Walker target fires the link.
            setSequence(3);
            for (int i = 0; i < game.props.length; i++) {
              game.props[i].reverse = true;
            }
            if (target instanceof Walker) {
              activateLink();
            }
          } else if (sequence == 2) {
            // The release animation has ended, so the plate returns to idle and the props run
            // forward again.
            setSequence(0);
            for (int i = 0; i < game.props.length; i++) {
              game.props[i].reverse = false;
            }
          }
        }
        break;
      case KIND_PICKUP:
        break;
    }
  }

  void applyAction() {
    game.toggleObject(actionSlot, actionArg);
  }

  void toggle() {
    if (kind == KIND_LEVER) {
      // The lever flips between sequences 0 and 1 and fires its link on each flip; other kinds
      // ignore toggle.
      if (sequence == 0)
        sequence = 1;
      else
        sequence = 0;
      activateLink();
    }
  }

  void attachTarget(Sprite target) {
    this.target = target;
    // A press starts only from idle; in any other sequence the target is just replaced.
    if (sequence == 0) {
      sequence = 1;
    }
  }

  void detachTarget() {
    target = null;
    // Only a held press starts the release animation, so detaching during the press animation
    // leaves sequence 1 running.
    if (sequence == 3) {
      sequence = 2;
    }
  }

  private void activateLink() {
    if (linkedIndex != -1) {
      // With linkedIndex 3, eventIndex becomes 2. State 8 follows only if cameraPans[2][0] is 3
      // and saveBytes[2] is 0, but eventIndex is set either way.
      game.eventIndex = (short) (linkedIndex - 1);
      if (GameResources.cameraPans[game.eventIndex][0] == linkedIndex && GameResources.saveBytes[game.eventIndex] == 0)
        game.setGameState((byte) 8);
    }
  }

}
