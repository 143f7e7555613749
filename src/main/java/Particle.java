/*
 * Drives a 3D particle effect on an M3G World through static shared state. The two-argument
 * constructor stores the world and loads two textures and an alpha-blended Appearance, and it must
 * run before spawn. spawn builds a particle with random drift, spin and growth, adds its Sprite3D
 * to the world and keeps the particle in the static list. updateAll advances every particle by
 * delta and removes from both the world and the list each one whose life falls below 0.05;
 * clearAll removes them all.
 */
import java.util.Vector;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.World;

public final class Particle {
	private float posX;
	private float posY;
	private float posZ;
	private float scale;
	private float angle;
	/**
	 * Starts at 1.0 and drops by lifeDecay times delta on each update.
	 */
	private float life;
	private float velX;
	private float velY;
	private float velZ;
	private float scaleGrowth;
	private float spin;
	private float lifeDecay;
	private Sprite3D sprite;
	private static Image2D image1;
	private static Image2D image2;
	private static Appearance appearance;
	private static Vector particles = new Vector();
	private static World world;

	/**
	 * Builds a bare particle for create to fill in, without touching any static state.
	 */
	public Particle() {}

	public Particle(World targetWorld, String imagePrefix) {
		world = targetWorld;
		image1 = new Image2D(Image2D.RGBA, GameUtil.loadImage(imagePrefix + "1.png"));
		image2 = new Image2D(Image2D.RGBA, GameUtil.loadImage(imagePrefix + "2.png"));
		CompositingMode mode = new CompositingMode();
		mode.setBlending(CompositingMode.ALPHA);
		appearance = new Appearance();
		appearance.setCompositingMode(mode);
	}

	public final Particle spawn(float x, float y, float z) {
		if (particles == null) {
			return null;
		}
		Particle particle = this.create(x, y, z);
		particles.addElement(particle);
		System.out.println("particle created.");
		return particle;
	}

	private Particle create(float x, float y, float z) {
		Particle particle = new Particle();
		particle.posX = x;
		particle.posY = y;
		particle.posZ = z;
		particle.angle = GameUtil.randomInt(360);
		particle.life = 1.0F;
		particle.lifeDecay = 0.025F + GameUtil.randomFloat(0.025F);
		particle.velX = 0.025F - GameUtil.randomFloat(0.05F);
		particle.velY = 0.025F - GameUtil.randomFloat(0.05F);
		particle.velZ = 0.025F - GameUtil.randomFloat(0.05F);
		// Spin is +5 or -5 degrees per unit of delta, chosen by the randomInt(30) < 15 split.
		particle.spin = GameUtil.randomInt(30) < 15 ? 5.0F : -5.0F;
		particle.scale = 0.15F;
		particle.scaleGrowth = 0.01F + GameUtil.randomFloat(0.02F);
		// Picks one of the two shared textures; every particle shares one Appearance.
		if (GameUtil.randomInt(100) < 50) {
			particle.sprite = new Sprite3D(true, image1, appearance);
		} else {
			particle.sprite = new Sprite3D(true, image2, appearance);
		}
		particle.sprite.setTranslation(particle.posX, particle.posY, particle.posZ);
		particle.sprite.setScale(particle.scale, particle.scale, particle.scale);
		world.addChild(particle.sprite);
		// With no alignment on either axis, aligning once at creation keeps the sprite turned as
		// set here.
		particle.sprite.setAlignment(null, Node.NONE, null, Node.NONE);
		particle.sprite.align(null);
		return particle;
	}

	/**
	 * Returns before moving once life falls below 0.05, which leaves the sprite for updateAll to
	 * remove.
	 */
	private void update(float delta) {
		this.life -= this.lifeDecay * delta;
		if (this.life < 0.05F) return;
		// angle holds only this step's turn, because postRotate adds it to the sprite's current
		// orientation; a delta of 2 turns the sprite 10 degrees.
		this.angle = this.spin * delta;
		this.posX += this.velX * delta;
		this.posY += this.velY * delta;
		this.posZ += this.velZ * delta;
		this.scale += this.scaleGrowth * delta;
		this.sprite.postRotate(this.angle, 0.0F, 0.0F, 1.0F);
		this.sprite.setTranslation(this.posX, this.posY, this.posZ);
		this.sprite.setScale(this.scale, this.scale, this.scale);
	}

	public static void updateAll(float delta) {
		if (particles == null) {
			return;
		}
		Particle particle = null;

		for (int i = 0; i < particles.size(); ++i) {
			particle = (Particle) particles.elementAt(i);
			particle.update(delta);
			if (particle.life < 0.05F) {
				world.removeChild(particle.sprite);
				particles.removeElement(particle);
				particle.sprite = null;
				System.out.println("sprite deleted.");
				// Removing an element shifts the later ones down, so stepping i back stops the
				// next particle from being skipped.
				--i;
			}
		}
	}

	public static void clearAll() {
		Particle particle = null;

		// Because of the --i, each pass reads element 0, and the loop runs until the list is
		// empty.
		for (int i = 0; i < particles.size(); ++i) {
			particle = (Particle) particles.elementAt(i);
			world.removeChild(particle.sprite);
			particles.removeElement(particle);
			particle.sprite = null;
			--i;
		}
	}
}
