/*
 * Stand-in for JSR-184 (M3G), which no registry serves: only the members that the game calls.
 * It renders nothing and keeps only what a later call reads back.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/** Renders nothing: render only fills the bound target with the world's background colour. */
public class Graphics3D
{
	private static Graphics3D instance = new Graphics3D();
	private Graphics target;

	public static Graphics3D getInstance()
	{
		return instance;
	}

	public void bindTarget(Object target)
	{
		this.target = (Graphics) target;
	}

	/**
	 * Unlike M3G, which throws IllegalStateException without a bound target or an active camera,
	 * this stub checks neither.
	 */
	public void render(World world)
	{
		if (world.background != null)
		{
			target.setColor(world.background.color);
			target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
		}
	}

	public void releaseTarget()
	{
		target = null;
	}
}
