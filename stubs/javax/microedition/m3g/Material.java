/*
 * Stand-in for JSR-184 (M3G), which no registry serves: only the members that the game calls.
 * It renders nothing and keeps only what a later call reads back.
 */
package javax.microedition.m3g;

public class Material extends Object3D
{
	public static final int DIFFUSE = 2048;

	public void setColor(int target, int argb) {}
}
