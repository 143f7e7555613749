/*
 * Stand-in for JSR-184 (M3G), which no registry serves: only the members that the game calls.
 * It renders nothing and keeps only what a later call reads back.
 */
package javax.microedition.m3g;

public abstract class Node extends Transformable
{
	public static final int NONE = 144;

	public void setRenderingEnable(boolean enable) {}

	/**
	 * No range check; M3G throws for an alpha factor outside 0 to 1.
	 */
	public void setAlphaFactor(float alphaFactor) {}

	public void setAlignment(Node zRef, int zTarget, Node yRef, int yTarget) {}

	public void align(Node reference) {}
}
