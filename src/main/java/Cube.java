import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

/**
 * One cube of the board: a unit cube centred on its position, and the builders of the game's
 * meshes. Faces: 0 front (+Z, towards the player), 1 back, 2 left (-X), 3 right (+X), 4 top (+Y),
 * 5 bottom; each has 4 corners in the order bottom-left, bottom-right, top-left, top-right.
 */
public final class Cube
{
	//углы граней, по 4 на грань, в единицах половины ребра
	private static final short[] CORNERS =
	{
		-1, -1,  1,   1, -1,  1,  -1,  1,  1,   1,  1,  1,
		 1, -1, -1,  -1, -1, -1,   1,  1, -1,  -1,  1, -1,
		-1, -1, -1,  -1, -1,  1,  -1,  1, -1,  -1,  1,  1,
		 1, -1,  1,   1, -1, -1,   1,  1,  1,   1,  1, -1,
		-1,  1,  1,   1,  1,  1,  -1,  1, -1,   1,  1, -1,
		-1, -1, -1,   1, -1, -1,  -1, -1,  1,   1, -1,  1
	};
	/**
	 * One normal per face, in the face order of CORNERS; build gives all four corners of a face
	 * that same normal.
	 */
	private static final short[] NORMALS = { 0, 0, 1,  0, 0, -1,  -1, 0, 0,  1, 0, 0,  0, 1, 0,  0, -1, 0 };
	//вся текстура на грани, в пикселях текстуры 128x128
	private static final short[] WHOLE = { 0, 128, 128, 128, 0, 0, 128, 0 };
	// Faces that a quarter turn moves round, in the order a positive turn moves them: about Y
	// the front goes right, about X it goes down.
	private static final byte[] CYCLE_Y = { 0, 3, 1, 2 };
	private static final byte[] CYCLE_X = { 0, 5, 1, 4 };

	public int turns;       //знак четверти оборота: +1 или -1
	public float pivotX;    //ось поворота
	public float pivotY;
	public float pivotZ;

	private World world;
	private Mesh mesh;
	private int[] types = new int[6];                       //тип образа каждой грани
	/**
	 * faces[place] is the face now at that place, numbered as in the class comment; it is the
	 * identity exactly when the cube is aligned.
	 */
	private byte[] faces = { 0, 1, 2, 3, 4, 5 };            //какая грань сейчас на каждом месте
	private float x, y, z;
	private float selection = 1f;   //размер выделения
	private float size = 1f;        //размер анимации исчезания/появления
	private byte phase;             //анимация: 1 - поворот, 2 - исчезание, 5 - появление
	private float left;             //что осталось от анимации

	/** Untextured until setImages, which every caller calls next with these images. */
	public Cube(World world, Image[] images)
	{
		this(createMesh(null), world);
	}

	private Cube(Mesh mesh, World world)
	{
		this.mesh = mesh;
		this.world = world;
		world.addChild(mesh);
	}

	public Cube copy()
	{
		// The duplicate joins the same world; the copy's own record starts anew, with faces in
		// order and every type 0.
		return new Cube((Mesh) mesh.duplicate(), world);
	}

	/** Six faces of the cube; appearances may be null, to be set later. */
	public static Mesh createMesh(Appearance[] appearances)
	{
		return build(0, 6, WHOLE, appearances);
	}

	public static Mesh createPanel(short[] texCoords)
	{
		return build(0, 6, texCoords, null);
	}

	/** One quad for each face whose texture is not null. */
	public static Group createBox(Texture2D[] textures, short[][] texCoords)
	{
		Group group = new Group();

		// Each quad is built from face i alone, so it stands where that face of a cube would;
		// textures and texCoords need six entries.
		for (int i = 0; i < 6; i++)
			if (textures[i] != null)
				group.addChild(build(i, 1, texCoords[i], new Appearance[] { appearance(textures[i]) }));

		return group;
	}

	/** The first width pixels across of a 16-pixel-high label; its text is in the image. */
	public static Mesh createLabel(String text, Texture2D texture, short width)
	{
		// Texture coordinates are in pixels of a 128-wide texture, so width 64 shows its left
		// half.
		short[] texCoords = { 0, 128, width, 128, 0, 0, width, 0 };
		return build(0, 1, texCoords, new Appearance[] { appearance(texture) });
	}

	public static Mesh createWall(String imagePath, short[] texCoords, Appearance appearance)
	{
		if (appearance == null)
			appearance = appearance(new Texture2D(new Image2D(Image2D.RGBA, GameUtil.loadImage(imagePath))));

		return build(0, 1, texCoords == null ? WHOLE : texCoords, new Appearance[] { appearance });
	}

	private static Appearance appearance(Texture2D texture)
	{
		Appearance appearance = new Appearance();
		appearance.setTexture(0, texture);
		return appearance;
	}

	/**
	 * A mesh of count faces from face first on, one submesh each. texCoords gives 8 values a face
	 * and is repeated when it is shorter.
	 */
	private static Mesh build(int first, int count, short[] texCoords, Appearance[] appearances)
	{
		// Four corners of three coordinates make 12 values a face; first + count must not pass 6.
		short[] positions = new short[count * 12];
		short[] normals = new short[count * 12];
		short[] coords = new short[count * 8];
		IndexBuffer[] strips = new IndexBuffer[count];

		for (int i = 0; i < count * 12; i++)
		{
			positions[i] = CORNERS[first * 12 + i];
			// Example: i = 13 with first 0 is corner 1 of face 1, component 1, so NORMALS[4].
			normals[i] = NORMALS[(first + i / 12) * 3 + i % 3];
		}

		for (int i = 0; i < count * 8; i++)
			coords[i] = texCoords[i % texCoords.length];

		for (int i = 0; i < count; i++)
			strips[i] = new TriangleStripArray(i * 4, new int[] { 4 });

		// 2 bytes a component, to hold the short arrays.
		VertexArray positionArray = new VertexArray(count * 4, 3, 2);
		positionArray.set(0, count * 4, positions);
		VertexArray normalArray = new VertexArray(count * 4, 3, 2);
		normalArray.set(0, count * 4, normals);
		VertexArray coordArray = new VertexArray(count * 4, 2, 2);
		coordArray.set(0, count * 4, coords);

		VertexBuffer vertices = new VertexBuffer();
		// Corners are 1 or -1 half-edges; the scale 0.5 turns them into 0.5 or -0.5, a cube of
		// edge 1.
		vertices.setPositions(positionArray, 0.5f, null);
		vertices.setNormals(normalArray);
		// 128 texture pixels become 1, the whole texture.
		vertices.setTexCoords(0, coordArray, 1f / 128, null);

		return new Mesh(vertices, strips, appearances);
	}

	/**
	 * index -1: every face takes a random image, whose index is the face's type. Otherwise the
	 * front takes images[index] and the other faces other images at random.
	 */
	public void setImages(Image[] images, int index)
	{
		for (int f = 0; f < 6; f++)
		{
			// Kept as drawn only when index is -1.
			int type = GameUtil.randomInt(images.length);

			if (index >= 0)
			{
				type = (f == 0) ? index : GameUtil.randomInt(images.length - 1);
				// Values at or above index move up one, so no face but the front gets index's
				// type. Example: 5 images, index 2: 0, 1, 2, 3 become 0, 1, 3, 4.
				if ((f > 0) && (type >= index)) type++;
			}

			// types is kept by face number, not by place; getType reads it through faces.
			types[f] = type;
			mesh.setAppearance(f, appearance(new Texture2D(new Image2D(Image2D.RGBA, images[type]))));
		}
	}

	public int getType()
	{
		return types[faces[0]];
	}

	public boolean isAligned()
	{
		for (int f = 0; f < 6; f++)
			if (faces[f] != f) return false;

		return true;
	}

	public void setPosition(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		mesh.setTranslation(x, y, z);
	}

	public void fall(float dy)
	{
		setPosition(x, y + dy, z);
	}

	public void setSelected(float size)
	{
		selection = size;
		applyScale();
	}

	private void applyScale()
	{
		// Both scales multiply: selection 1.2 during a vanish at 0.5 gives 0.6.
		mesh.setScale(selection * size, selection * size, selection * size);
	}

	/** 1 left, 2 right (about Y), 3 up, 4 down (about X): the front face goes the key's way. */
	public void setDirection(int dir)
	{
		pivotX = (dir > 2) ? 1f : 0f;
		pivotY = (dir > 2) ? 0f : 1f;
		pivotZ = 0f;
		// A positive turn about Y takes the front to the right and about X takes it down, so left
		// and up are -1.
		turns = (dir == 1 || dir == 3) ? -1 : 1;
	}

	//поворот вокруг оси поля, а не повернутых осей кубика
	public void rotate(float angle, float x, float y, float z)
	{
		// Angles are in degrees.
		mesh.preRotate(angle, x, y, z);
	}

	/** Turns the record of which face is where by quarter turns about X and Y. */
	public void moveBy(int aboutX, int aboutY)
	{
		turnFaces(CYCLE_X, aboutX);
		turnFaces(CYCLE_Y, aboutY);
	}

	private void turnFaces(byte[] cycle, int quarter)
	{
		// Any count works; four steps in either direction give back the same record.
		for (; quarter > 0; quarter--)
		{
			// The face at the last place of the cycle is saved first, and the copy runs backwards
			// so each face is read before it is overwritten.
			byte last = faces[cycle[3]];
			for (int i = 3; i > 0; i--) faces[cycle[i]] = faces[cycle[i - 1]];
			faces[cycle[0]] = last;
		}

		for (; quarter < 0; quarter++)
		{
			byte first = faces[cycle[0]];
			for (int i = 0; i < 3; i++) faces[cycle[i]] = faces[cycle[i + 1]];
			faces[cycle[3]] = first;
		}
	}

	public void startMove(byte dir)
	{
		setDirection(dir);
		phase = 1;
		// The whole 90 degrees of the quarter turn are still to go.
		left = 90f;
	}

	/**
	 * Carries on phase 1 (the turn begun by startMove), 2 (vanish) or 5 (appear) by a step in
	 * proportion to pane; answers -1 while it runs and 0 once it is done.
	 */
	public byte advance(byte phase, float pane)
	{
		if (this.phase != phase)
		{
			// A turn only starts in startMove; asked for one that was not started, the cube
			// answers done.
			if (phase == 1) return 0;

			this.phase = phase;
			left = 1f;
		}

		// Once finished, further calls answer 0 and change nothing until startMove or clearFlags.
		if (left <= 0f) return 0;

		// 10 degrees or a tenth of the scale for each unit of pane; pane 1.3 turns 13 degrees, six
		// steps and a last one of 12.
		float step = (phase == 1 ? 10f : 0.1f) * pane;
		// Clipping makes the steps add up to exactly 90 degrees, or the scale end at exactly 0 or
		// 1.
		if (step > left) step = left;
		left -= step;

		if (phase == 1)
		{
			rotate(turns * step, pivotX, pivotY, pivotZ);
			// The record of faces changes only at the end, so getType gives the old front during
			// the turn.
			if (left <= 0f) moveBy(pivotX != 0f ? turns : 0, pivotY != 0f ? turns : 0);
		}
		else
		{
			// Vanishing shrinks from 1 to 0, appearing grows from 0 to 1.
			size = (phase == 2) ? left : 1f - left;
			applyScale();
		}

		return (byte) (left > 0f ? -1 : 0);
	}

	public void clearFlags()
	{
		// Phase 0 lets the next vanish or appear start afresh with left at 1.
		phase = 0;
		left = 0f;
		selection = 1f;
		size = 1f;
		applyScale();
	}

	public void release()
	{
		world.removeChild(mesh);
	}
}
