/*
 * Stand-in for JSR-184 (M3G), which no registry serves: only the members that the game calls.
 * It renders nothing and keeps only what a later call reads back.
 */
package javax.microedition.m3g;

public class Appearance extends Object3D
{
	public void setCompositingMode(CompositingMode compositingMode) {}

	public void setMaterial(Material material) {}

	public void setTexture(int index, Texture2D texture) {}

	public void setPolygonMode(PolygonMode polygonMode) {}
}
