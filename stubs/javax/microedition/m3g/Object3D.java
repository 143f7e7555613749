/*
 * Stand-in for JSR-184 (M3G), which no registry serves: only the members that the game calls.
 * It renders nothing and keeps only what a later call reads back.
 */
package javax.microedition.m3g;

public abstract class Object3D implements Cloneable
{
	public Object3D duplicate()
	{
		try
		{
			return (Object3D) clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new Error(e.toString());
		}
	}
}
