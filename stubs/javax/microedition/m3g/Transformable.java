/*
 * Stand-in for JSR-184 (M3G), which no registry serves: only the members that the game calls.
 * It renders nothing and keeps only what a later call reads back.
 */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D
{
	public void setTranslation(float tx, float ty, float tz) {}

	public void setScale(float sx, float sy, float sz) {}

	public void scale(float sx, float sy, float sz) {}

	/**
	 * Stores nothing; M3G rejects a zero axis with a nonzero angle.
	 */
	public void preRotate(float angle, float ax, float ay, float az) {}

	public void postRotate(float angle, float ax, float ay, float az) {}

	public void setOrientation(float angle, float ax, float ay, float az) {}

	public void setTransform(Transform transform) {}
}
