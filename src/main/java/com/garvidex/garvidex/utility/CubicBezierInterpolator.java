package com.garvidex.garvidex.utility;

import android.view.animation.Interpolator;

/**
 * Maps animation progress x in [0,1] to eased progress y along a cubic Bezier from (0,0) to (1,1),
 * with (x1,y1) and (x2,y2) as the control points.
 */
public class CubicBezierInterpolator implements Interpolator {

  private final float x1;
  private final float y1;
  private final float x2;
  private final float y2;

  /**
   * Bezier Interpolator for android animations.
   *
   * @param x1 X co-ordinate of the first control point
   * @param y1 Y co-ordinate of the first control point
   * @param x2 X co-ordinate of the second control point
   * @param y2 Y co-ordinate of the second control point
   */
  public CubicBezierInterpolator(float x1, float y1, float x2, float y2) {
    this.x1 = x1;
    this.y1 = y1;
    this.x2 = x2;
    this.y2 = y2;
  }

  /**
   * Retrieves one co-ordinate of the bezier curve (start 0, end 1) for the parameter t.
   *
   * @param t progression (from start to end) of the parametric curve
   * @param p1 co-ordinate of the first control point
   * @param p2 co-ordinate of the second control point
   */
  private float cubicBezier(float t, float p1, float p2) {
    // Endpoints are returned as they are, so progress 0 and 1 map to exactly 0 and 1 with no float
    // rounding.
    if (t == 0 || t == 1) {
      return t;
    }

    // Unwrapped De Casteljau's algorithm
    float q0 = lerp(0, p1, t);
    float q1 = lerp(p1, p2, t);
    float q2 = lerp(p2, 1, t);

    float r0 = lerp(q0, q1, t);
    float r1 = lerp(q1, q2, t);

    return lerp(r0, r1, t);
  }

  /**
   * Finds the curve parameter t (from 0 to 1) whose Bezier x value equals the given value.
   *
   * @param x x value on the curve whose parameter is wanted
   */
  private float solveForT(float x) {
    // Inputs outside [0,1] are clamped, so -0.2 gives t = 0 and 1.3 gives t = 1.
    if (x <= 0) return 0;
    if (x >= 1) return 1;

    float a0 = 0;
    float b0 = 1;
    // Starting guess t = x is exact when the curve is a straight line.
    float t0 = x;
    float currentX = 0;

    // Use Newton's method
    for (int i = 0; i < 8; i++) {
      currentX = bezierX(t0);
      // Forward-difference slope with a 1e-6 step.
      double slope = (bezierX(t0 + 1e-06f) - currentX) / 1e-06f;
      float diff = currentX - x;

      // Stop if we are within acceptable limits
      if (Math.abs(diff) < 1e-06f) {
        return t0;
      }

      // Stop if we won't move anymore
      if (Math.abs(slope) < 1e-06f) {
        break;
      }

      // Keeps [a0,b0] bracketing the answer, so the bisection below can start from it. This holds
      // while x increases with t.
      if (currentX < x) {
        a0 = t0;
      } else {
        b0 = t0;
      }

      // Newton step. For example, x = 0.4 at t0 = 0.5 with target 0.5 and slope 2 gives t0 = 0.55.
      t0 = (float) (t0 - (diff / slope));
    }

    // If Newton's method failed, fall back to basic bisection search for best t
    // between a0 and b0. currentX still holds the x value computed in the last Newton iteration.
    for (int j = 0; Math.abs(currentX - x) > 0.000_001f && j < 8; j++) {
      if (currentX < x) {
        a0 = t0;
        t0 = (t0 + b0) / 2.0f;
      } else {
        b0 = t0;
        t0 = (t0 + a0) / 2.0f;
      }

      currentX = bezierX(t0);
    }

    // After at most 8 + 8 steps the last estimate is returned, even if it is outside the
    // tolerance.
    return t0;
  }

  /**
   * Retrieve the Bezier x value (from 0 to 1) given an input t. Times are start (0) to end (1).
   */
  private float bezierX(float t) {
    return cubicBezier(t, x1, x2);
  }

  /**
   * Retrieve the Bezier y value (from 0 to 1) given the curve parameter (from 0 to 1).
   */
  private float bezierY(float t) {
    return cubicBezier(t, y1, y2);
  }

  /**
   * This is the method that is called to compute the interpolation. It takes the input x value
   * and returns the interpolated y value.
   */
  @Override public float getInterpolation(float input) {
    // Curve x is the input progress, so t is solved from x before y is evaluated at that t.
    float time = solveForT(input); // Calculate time based on desired x value for the curve.
    return bezierY(time); // Return the appropriate y value on the curve.
  }

  /**
   * linear interpolation from val1 to val2, based on a normalized range (from 0 to 1)
   */
  private float lerp(float val1, float val2, float t) {
    return val1 + (val2 - val1) * t;
  }
}
