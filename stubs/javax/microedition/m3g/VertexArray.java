/*
 * Stand-in for JSR-184 (M3G), which no registry serves: only the members that the game calls.
 * It renders nothing and keeps only what a later call reads back.
 */
package javax.microedition.m3g;

public class VertexArray extends Object3D
{
	/**
	 * No range checks here; M3G rejects out-of-range vertex, component or size values.
	 */
	public VertexArray(int numVertices, int numComponents, int componentSize) {}

	public void set(int firstVertex, int numVertices, short[] values) {}
}
