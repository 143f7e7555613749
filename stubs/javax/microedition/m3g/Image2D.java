/*
 * Stand-in for JSR-184 (M3G), which no registry serves: only the members that the game calls.
 * It renders nothing and keeps only what a later call reads back.
 */
package javax.microedition.m3g;

public class Image2D extends Object3D
{
	public static final int RGBA = 100;

	/**
	 * The image is dropped; M3G throws on a null image.
	 */
	public Image2D(int format, Object image) {}
}
