// Replacement for toxiclibs' toxi.geom.Vec3D, which no reachable registry serves: just the members
// the sketch calls, written from those callers.
package toxi.geom;

public class Vec3D {
  public float x, y, z;

  public Vec3D(float x, float y, float z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  /** Adds v to this vector in place and returns this. */
  public Vec3D addSelf(Vec3D v) {
    x += v.x;
    y += v.y;
    z += v.z;
    return this;
  }

  /** Returns a new vector, this one scaled by s. */
  public Vec3D scale(float s) {
    return new Vec3D(x * s, y * s, z * s);
  }

  /** Shortens this vector in place to length lim when it is longer, and returns this. */
  public Vec3D limit(float lim) {
    float mag = (float) Math.sqrt(x * x + y * y + z * z);
    if (mag > lim) {
      float s = lim / mag;
      x *= s;
      y *= s;
      z *= s;
    }
    return this;
  }
}
