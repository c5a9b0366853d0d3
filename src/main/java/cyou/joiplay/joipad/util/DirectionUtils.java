/*
 * Maps a point's position around a center to a direction: the angle from atan2 is shifted into
 * 0–360 degrees and matched against eight 45-degree sectors when isHexa is set, or four 90-degree
 * sectors otherwise.
 */
package cyou.joiplay.joipad.util;

public final class DirectionUtils {

  public enum Direction {
    UP,
    UP_RIGHT,
    RIGHT,
    DOWN_RIGHT,
    DOWN,
    DOWN_LEFT,
    LEFT,
    UP_LEFT,
    UNKNOWN
  }

  /**
   * Note the argument order, center x first and center y last; with cx=100, x=50 and y=cy=100 the
   * angle is 0, which yields LEFT.
   */
  public static Direction calculateDirection(float cx, float x, float y, float cy, boolean isHexa) {
    double deltaY = y - cy;
    double deltaX = cx - x;

    double result = 0;

    try {
      result = Math.toDegrees(Math.atan2(deltaY, deltaX));
    } catch (Exception e) {
      // Do nothing
    }

    // atan2 gives -180 to 180 degrees, so this leaves result between 0 and just under 360.
    if (result < 0) {
      result += 360;
    }

    if (isHexa) {
      if ((result >= 67.5) && (result < 113.5)) {
        return Direction.UP;
      } else if ((result >= 113.5) && (result < 158.5)) {
        return Direction.UP_RIGHT;
      } else if ((result >= 158.5) && (result < 203.5)) {
        return Direction.RIGHT;
      } else if ((result >= 203.5) && (result < 248.5)) {
        return Direction.DOWN_RIGHT;
      } else if ((result >= 248.5) && (result < 293.5)) {
        return Direction.DOWN;
      } else if ((result >= 293.5) && (result < 338.5)) {
        return Direction.DOWN_LEFT;
      } else if (((result < 23.5) && (result >= 0))
          || ((result >= 338.5) && (result < 361))) {
        return Direction.LEFT;
      } else if ((result >= 23.5) && (result < 67.5)) {
        return Direction.UP_LEFT;
      }
    } else {
      // The four-way ranges overlap by one degree and earlier branches win, so 135.5 gives UP
      // rather than RIGHT.
      if ((result > 45) && (result < 136)) {
        return Direction.UP;
      } else if ((result > 135) && (result < 226)) {
        return Direction.RIGHT;
      } else if ((result > 225) && (result < 316)) {
        return Direction.DOWN;
      } else if (((result < 46) && (result >= 0))
          || ((result > 315) && (result < 361))) {
        return Direction.LEFT;
      }
    }
    // Every angle from 0 to 360 matches a range above, so this is reached only when a NaN
    // coordinate makes every comparison false.
    return Direction.UNKNOWN;
  }
}
