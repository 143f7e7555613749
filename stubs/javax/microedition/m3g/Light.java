/*
 * Stand-in for JSR-184 (M3G), which no registry serves: only the members that the game calls.
 * It renders nothing and keeps only what a later call reads back.
 */
package javax.microedition.m3g;

public class Light extends Node
{
	public static final int OMNI = 130;

	public void setMode(int mode) {}

	public void setIntensity(float intensity) {}
}
