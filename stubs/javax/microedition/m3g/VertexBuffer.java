/*
 * Stand-in for JSR-184 (M3G), which no registry serves: only the members that the game calls.
 * It renders nothing and keeps only what a later call reads back.
 */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D
{
	public void setPositions(VertexArray positions, float scale, float[] bias) {}

	public void setNormals(VertexArray normals) {}

	public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {}
}
