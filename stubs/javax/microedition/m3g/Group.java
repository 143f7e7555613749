/*
 * Stand-in for JSR-184 (M3G), which no registry serves: only the members that the game calls.
 * It renders nothing and keeps only what a later call reads back.
 */
package javax.microedition.m3g;

public class Group extends Node
{
	/**
	 * The child is ignored; M3G throws for a null child or one that already has a parent.
	 */
	public void addChild(Node child) {}

	public void removeChild(Node child) {}
}
