/*
 * Runs a grid of cubes in a 3D world as a state machine that update(delta) advances, in one of two
 * modes. In mode 1 it finds runs of three or more equal cube types, removes them, drops the cubes
 * above and creates new ones. In mode 2 it is a puzzle: the cubes are scaled in and shaken, then
 * turned one by one until every cube is aligned. The constructor builds the cubes and a
 * see-through selection board; startMove and selectCube carry player input. Cells are stored row
 * by row, index = column + row * columns, and busy blocks new moves until an animation sequence
 * returns to state 0.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.World;

public final class GameField 
{
	//состояние: 0 - ожидание хода, 1 - поворот, 2 - исчезание, 3 - падение,
	//4 - пересоздание, 5 - появление, 6/7 - масштабирование, 8 - перемешивание
	public byte state = 0;
    
	/**
	 * Set on each state-0 update while nothing is pending; setHighlight, startMove and a found
	 * match clear it.
	 */
	public boolean waiting;
	/**
	 * Set when every cube is aligned in mode 2; shuffle clears it.
	 */
	public boolean solved;
	/**
	 * Set after the third shake in state 8; while it is false in mode 2, state 1 turns every cube
	 * at once instead of only the selected one.
	 */
	public boolean gameOver;
    
	private int rows;       //строки
	private int columns;    //столбцы
	private int imageCount; //образы
    
	private int cellCount;     //количество ячеек
	private Cube[] cubes;      //кубики, каждый экземпляр соответствует соотв-й ячейке
	private World world;       //стартовый созданный мир
	private Image[] images;    //загруженные изображения кубиков
	private String imageBase;  //начало имени файлов с образами
    
	private float originX;     //левый верхний кубик
	private float originY;     //левый верхний кубик
    
	private int selectedIndex; //номер ячейки, которая рисуется выделенной
	private int previousIndex; //номер ранее выделенной ячейки

	private byte mode;//режим
	private boolean busy;
	private boolean needsUpdate;
    
	/**
	 * Cells of the run that findMatches returned; these vanish in state 2 and are released at the
	 * end of the fall.
	 */
	private boolean[] matchMask;
	/**
	 * For each cell, the index of the cell whose cube lands in it after the fall, or -1 when state
	 * 4 must create a new cube there.
	 */
	private byte[] sourceIndex;
	/**
	 * Rows each cube falls; only cells with a value above 0 move in state 3.
	 */
	private byte[] fallDistance;
    
	private byte fallFrame;//счетчик кадров падения
	private float fallRows;//для движ. падав. кубиков
	private float fallTotal, fallStep;//для обвала
    
	private int runLength;//счет за последнюю сборку

	private Mesh board;
    
	private float scale;//масштаб кубиков
    
	private Appearance litAppearance; //для выделения кубика
	private Appearance dimAppearance;	

	private Particle particles;
	/**
	 * Passed to CubeGameCanvas.addScore with each match; set after a match is cleared and reset
	 * when a check finds none.
	 */
	private boolean chain;

	/**
	 * Shakes done in state 8; after 3 of them the shuffle ends.
	 */
	private int shakeCount;
    
	public GameField(byte mode, int columns, int rows, String imageBase, World world)
	{
		this.mode = mode;
		this.columns = columns;
		this.rows = rows;
		this.imageBase = imageBase;
		this.world = world;
		
		cellCount = columns * rows;
		matchMask = new boolean[cellCount];
		sourceIndex = new byte[cellCount];
		fallDistance = new byte[cellCount];
		// Centres the grid at spacing 1.5 and then offsets it: 6 columns give -4.5 + 0.7 = -3.8,
		// so the sixth cube sits at -3.8 + 5 * 1.5 = 3.7.
		originX = -(columns * 1.5F) / 2 + 0.7F;
		originY = -(rows * 1.5F) / 2 + 2.75F;
		solved = false;
		
		//режим линий
		if (mode == 1)
		{
			// Other mode values leave imageCount at 0, so loadImages returns an empty array.
			imageCount = 5;
			System.out.println("gfield(). lines");
		}
		//режим пазла
		if (mode == 2)
		{
			imageCount = 20;
			System.out.println("gfield(). puzle");
		}
		
		buildBoard();//создаем поле
		needsUpdate = true;
        
		if (mode == 1)
		{
			//добиваемся более случайного поля
			boolean[] match = findMatches();
			
			// Reshuffles up to 10 times, 3 passes each, until no run is found; if a run is still
			// left, needsUpdate makes the first state-0 update clear it.
			for (int i = 0; match != null && i < 10; i++)
			{
				shuffle(3); match = findMatches();
			}
		}
		
		particles = new Particle(this.world, "/ny/particles/");
	}

	/**
	 * Emits count particles at the centre of the given cell, at depth 0.
	 */
	private void spawnParticles(int count, int index)
	{
		if (this.particles == null)
			return;

		float[] pos = getPosition(index);
		
		for (int k = 0; k < count; k++)
		{
			particles.spawn(pos[0], pos[1], 0.0F);
		}
	}
    
	/**
	 * Shows the board again unless a turn is running (state 1); a highlight uses the additive
	 * white look, otherwise the blue alpha look, and in mode 2 a highlight hides the board.
	 */
	public final void setHighlight(boolean highlight)
	{
		waiting = false;
		if (state != 1)
			board.setRenderingEnable(true); //доска
		
		if (highlight)
		{
			board.setAppearance(0, litAppearance);
			if (mode == 2)
			{
				board.setRenderingEnable(false);//доска
				return;
			}
		}
		else
		{
			board.setAppearance(0, dimAppearance);
		}
	}

	//анимируем
	public final void startMove(byte dir)
	{
		// Ignored while busy, so only one turn runs at a time; state 1 clears busy when the turn
		// ends.
		if (busy) return;
		
		state = 1;
		busy = true;
		waiting = false;
		needsUpdate = true;
		
		//анимация на 4 стороны
		cubes[selectedIndex].startMove(dir);
		// The board stays hidden during the turn until setHighlight shows it again.
		board.setRenderingEnable(false);
	}
	
	//сдвигаем
	public final void selectCube(int cube, float opacity)
	{
		try
		{
			previousIndex = selectedIndex;
			selectedIndex = cube;
			
			moveSelection();
            
			System.out.println("setselind(): cur: " + selectedIndex + ", prev: " + previousIndex);
            
			//визуально кубику добавляем эффект выделения
			cubes[previousIndex].setSelected(1f);//предыдущему - обычное состояние
			// An index outside the grid throws here; the exception is printed, and selectedIndex
			// and the board position have already changed.
			cubes[selectedIndex].setSelected(opacity);//текущему - выделение
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
    
	//перемешиваем уголки, переворачиваем - случайно
	private void shuffle(int iterations)
	{
		// Each pass gives every cube one of four directions with equal odds, using randomInt(100)
		// in bands of 25, then calls rotate with turns * 90 about the cube's pivot and moveBy with
		// a one-unit offset.
		int i, random = 0;
        
		for (int k = 0; k < iterations; k++)
			for (i = 0; i < cellCount; i++)
			{
				random = GameUtil.randomInt(100);
				
				if (random < 25)
				{
					cubes[i].setDirection(1);
					cubes[i].rotate(cubes[i].turns * 90, cubes[i].pivotX, cubes[i].pivotY, cubes[i].pivotZ);
					cubes[i].moveBy(0, -1);
				}
				else
				if (random < 50)
				{
					cubes[i].setDirection(2);
					cubes[i].rotate(cubes[i].turns * 90, cubes[i].pivotX, cubes[i].pivotY, cubes[i].pivotZ);
					cubes[i].moveBy(0, 1);
				}
				else
				if (random < 75)
				{
					cubes[i].setDirection(3);
					cubes[i].rotate(cubes[i].turns * 90, cubes[i].pivotX, cubes[i].pivotY, cubes[i].pivotZ);
					cubes[i].moveBy(-1, 0);
				}
				else
				if (random < 100)
				{
					cubes[i].setDirection(4);
					cubes[i].rotate(cubes[i].turns * 90, cubes[i].pivotX, cubes[i].pivotY, cubes[i].pivotZ);
					cubes[i].moveBy(1, 0);
				}
			}
        
		solved = false;
	}
    
	public final void update(float delta)
	{
		// Particles advance every frame at 1.5 times delta, whatever the state.
		Particle.updateAll(delta * 1.5f);
        
		if (state == 8)
		{
			//потасовали ранее - теперь пошатали
			if (shakeCount < 3)
			{
				state = 1;
				shakeCount++;
				
				gameOver = false;
				int random = 0;
        
				for (int i = 0; i < cellCount; i++)
				{
					random = GameUtil.randomInt(100);
					
					if (random < 25) cubes[i].startMove((byte) 1);
						else
					if (random < 50) cubes[i].startMove((byte) 2);
						else
					if (random < 75) cubes[i].startMove((byte) 3);
						else
					if (random < 100) cubes[i].startMove((byte) 4);
				}
			}
            else
            {
            	gameOver = true;
				state = 0;
				//unselect
				selectCube(0, 1.4F);//0-highlight
				setHighlight(false);
            }
		}
        
		if ((state == 6) || (state == 7))
		{//масштабируем поле
			float shiftX = 0f, shiftY = 0f, i = 0f, j = 0f;

			if (state == 7)
			{
				// Shrinks from 1.5 toward 0.99 at 0.01 per frame unit; shiftX/shiftY keep the
				// shrinking grid centered.
				scale -= 0.01f * delta;
				if (scale < 0.99f)
					scale = 0.99f;
				
				shiftX = (1.5f - scale) * columns / 2;
				shiftY = (1.5f - scale) * rows / 2 - 0.5f;
			}
			
			if (state == 6)
			{
				// Grows at 0.005 per delta unit, so going from 1 to 1.5 takes 100 units of delta.
				scale += 0.005f * delta;
				if (scale > 1.5f)
					scale = 1.5f;
				
				shiftX = (1.5f - scale) * columns / 2;
				shiftY = (1.5f - scale) * rows / 2;
				
				// At full scale the shifts drop to 0, so the cubes land exactly on the unshifted
				// grid.
				if (scale >= 1.5f)
				{
					shiftY = 0f; shiftX = 0;
				}
			}
			
			//кубики размещаем
			for (int q = 0; q < cellCount; q++)
			{
				// i and j are the column and row, rebuilt from q; for example, with 4 columns q =
				// 4 starts row 1 at column 0.
				if (q % columns == 0 && q > 0)
				{ j++; i = 0; }

				// The depth is set to twice shiftX, so the grid also moves in z while it is
				// scaled.
				cubes[q].setPosition(originX + shiftX + i * scale, originY + shiftY + j * scale, shiftX * 2);
				i++;
			}
			if (state == 6)
			{
				if (scale >= 1.5f)
				{
					// Full size reached: state 8 starts the shakes.
					state = 8;
				}
			}
			
			return;
		}
        
		if (state == 2)
		{
			// Waits until every matched cube's advance(2) returns a non-negative status; the fall
			// then starts with its frame counter reset.
			boolean vanished = true;
        
			for (int z = 0; z < cellCount; ++z)
				if (matchMask[z] == true)
				{
					byte status = cubes[z].advance((byte) 2, delta);
					if (status < 0) vanished = false;
				}
        
			if (vanished == true)
			{
				state = 3;
				fallFrame = 0;
			}
        
			return;
		}
        
		if (state == 1)
		{
			if ((mode != 1) &&
				(!gameOver))
			{
				boolean turned = true;//анимируем все ячейки одновременно
                
				for (int z = 0; z < cellCount; ++z)
				{
					byte status = cubes[z].advance((byte) 1, delta);
					if (status < 0) turned = false;
				}        
				
				if (turned == true)
					state = 8;//все крутнули
			}
			else
			{
				// Only the selected cube turns; when it finishes, state 0 and the still-set
				// needsUpdate trigger a match or solve check.
				byte status = cubes[selectedIndex].advance((byte) 1, delta);
				if (status >= 0)
				{
					state = 0;
					busy = false;
				}
			}
			return;
		}
        
		if (state == 3)
		{
			fallFrame++;
			
			// On the first frame the fall restarts at speed -0.075; later frames scale the speed
			// by 1.05*delta.
			if (fallFrame == 1)
			{
				fallStep = -0.075f;
				fallTotal = 0f;
			}
			else fallStep *= 1.05f * delta;
			
			fallTotal += fallStep;
            
			// Clamps the last step so the total fall never exceeds 1.5*fallRows, the largest column
			// gap times the cell spacing.
			if (-fallTotal > 1.5f * fallRows)
			{
				// Shortens the last step by the overshoot: with fallTotal -1.6 and a limit of 1.5,
				// fallStep grows by 0.1. fallTotal itself is not corrected, so the check below
				// ends the fall on this frame.
				fallStep -= fallTotal + 1.5f * fallRows;
				
				System.out.println("mdvsego: " + fallTotal + ", predel: " + 1.5f * fallRows + ", mdval: " + fallStep);
			}
            
			for (int k = 0; k < cellCount; k++)
				if (fallDistance[k] > 0) cubes[k].fall(fallStep);
            
			if (-fallTotal >= 1.5f * fallRows)
			{
				// Ascending k reads each source cube before its own cell is overwritten, because
				// computeGravity only moves cubes from a higher row index to a lower one. Cells
				// marked -1 keep their old reference until state 4 replaces them.
				for (int k = 0; k < cellCount; k++)
				{
					if (matchMask[k] == true)
					{
						cubes[k].release();
						System.out.println("remove parent from " + k);
					}
					if (sourceIndex[k] != -1)
					{
						cubes[k] = cubes[sourceIndex[k]];//переносим кубик из исходной ячейки
						System.out.println(k + " -> " + sourceIndex[k]);
					}
					else
						System.out.println(k + " recreate()");
				}
				
				state = 4;
				if (mode == 1) board.setRenderingEnable(true);
			}
            
			return;
		}
        
		if (state == 4)
		{
			// Cubes are placed at a fixed spacing of 1.5, matching the mode 1 layout.
			float column = 0, row = 0;
            
			//кубик пере-применяем к ячейкам, от экземпляра зависит образ
			for (int k = 0; k < cellCount; k++)
			{
				if (k % columns == 0 && k > 0)
				{ row++; column = 0f; }
            
				if (sourceIndex[k] == -1)
				{
					cubes[k] = new Cube(world, images);
					cubes[k].setImages(images, -1);//передаем изо имен
					cubes[k].setPosition(originX + column * 1.5F, originY + row * 1.5F, 0f);
            
					System.out.println(k + " recreateD()");
				}
            
				column++;
			}
			// No return follows, so the appear step starts in this same call.
			state = 5;
		}
        
		if (state == 5)
		{
			// Only newly created cubes (sourceIndex -1) animate in. When all are done, busy clears
			// while needsUpdate stays true, so the next state-0 pass looks for a follow-on run.
			boolean appeared = true;
        
			for (int k = 0; k < cellCount; ++k)
				if (sourceIndex[k] == -1)
				{
					byte status = cubes[k].advance((byte) 5, delta);
					if (status < 0) appeared = false;
				}
            
			if (appeared == true)
			{
				state = 0;
				busy = false;
			}
        
			return;
		}
		
		if (state == 0)
		{
			waiting = true;
            
			if (needsUpdate)
			{
				if (mode == 1)
				{
					// Only one run comes back per check, so boards with several runs go through
					// this path once per run.
					matchMask = findMatches();
                
					if (matchMask != null)
					{
						//выделенные точки
						board.setRenderingEnable(false);
                
						//вычисляем смещения падающих кубиков
						CubeGameCanvas.addScore(runLength, chain);
						// Fills sourceIndex and fallDistance and sets fallRows, all of which
						// states 2 to 5 read.
						computeGravity(matchMask, sourceIndex, fallDistance);	
						
                        state = 2;
						busy = true;
                        
						waiting = false;
						needsUpdate = true;
                        
						clearCubeFlags();
						
						chain = true;
                        
						board.setAppearance(0, dimAppearance);
                        
						for (int cell = 0; cell < cellCount; cell++)
						{
							if (matchMask[cell] == true)
							{
								spawnParticles(5 + GameUtil.randomInt(5), cell);
							}
						}
                        
					}
					else
					{
						needsUpdate = false;
						waiting = true;
						chain = false;
					}
				}
                
				if (mode == 2)
				{
					// When solved, state 7 shrinks the grid from scale 1.5; no state after 7 is
					// set in the code shown.
					if (allAligned())
					{
						solved = true;
						waiting = false;
						state = 7;
						scale = 1.5F;
						
						selectCube(0, 1f);//0-highlight
                        
						board.setRenderingEnable(false);
                        
						System.out.println("собрали пазл!");
					}
				}
			}
		}
	}
    
	private void clearCubeFlags()
	{
		for (int p = 0; p < cellCount; ++p)
			cubes[p].clearFlags();
	}
    
	/*
	 * Параметры:
	 * mask - отмеченные для удаления ячейки
	 * 
	 * Этот метод модифицирует байтовые массивы, которые передаются на вход
	 */
	private byte[] computeGravity(boolean[] mask, byte[] sourceIndex, byte[] fallDistance)
	{
		if (mask == null) return null;
        
		for (int z = 0; z < cellCount; ++z)
			fallDistance[z] = 0;
        
		int row;

		for (int j = 0; j < columns;j++)
		{
			boolean matched = false;
			byte count = 0;
			for (int i = 0; i < rows; i++)
				if (mask[j + i * columns])
				{
					sourceIndex[j + i * columns] = -1;
					count++;
					matched = true;
				}
				else
				{
					sourceIndex[j + i * columns] = (byte)(j + i * columns);
					if (matched)
					{
						for (; i < rows; i++)
						{
							fallDistance[j + i*columns] = count;
							// fallRows keeps the gap of the last column processed and sets the fall
							// length for state 3.
							fallRows = count;
							sourceIndex[j + i * columns] = -1;
							// The cube at row i lands count rows lower, at i-count.
							sourceIndex[j + (i - count) * columns] = (byte)(j + i*columns);
						}
						break;
					}
				}
		}
		
		// Prints the fall distances and then the source indices as grids, one line per row.
		System.out.print("\n");
		for (row = 0; row < rows; row++)
		{
			for (int j = 0; j < columns;j++)
			{
				System.out.print(" " + fallDistance[row* columns + j]);
			}
			System.out.print("\n");
		}
		
		System.out.print("\n");
		for (row = 0; row < rows; row++)
		{
			for (int j = 0; j < columns;j++)
			{
				System.out.print(" " + sourceIndex[row* columns+ j]);
			}
			System.out.print("\n");
		}
		
		return fallDistance;
	}
    
	/**
	 * Particles, the board and every cube are removed from the world. Afterwards the field has no
	 * board or cubes, so update and the input methods cannot run on it.
	 */
	public final void dispose()
	{
		Particle.clearAll();//удаляем все частицы:
		particles = null;
		
		//удаляем доску и кубики:
		if (board != null)
		{
	    	world.removeChild(board);
	    	board = null;
		}
        
		for (int i = 0; i < cellCount; i++)
			if (cubes[i] != null)
            {
				cubes[i].release();
				cubes[i] = null;
			}
		
		CubeGameCanvas.collectGarbage();
	}
    
	/*
	 * Основной метод, использующий другие методы инициализации:
	 */
	private void buildBoard()
	{		
		//загружаем набор изображений заранее, чтобы не дергать каждый кубик
		this.images = loadImages(this.imageBase);
        
		float spacing = 1F;
		
		if (mode == 1)
			spacing = 1.5f;
        
		if (mode == 2)
		{
			spacing = 1F;
			scale = 1f;
			state = 6;
		}
        
		//создаем массив кубиков и первый (нулевой) указываем
		cubes = new Cube[cellCount];
		int i = 0; float k = 1, n = 0;
		cubes[0] = new Cube(world, null);
		cubes[0].setPosition(originX, originY, 0f);
        
		for (i = 1; i < cellCount; i++)
		{
			//копируем первый, т.к. он инициализирован (нулевой)
			cubes[i] = cubes[0].copy();
        
			if (mode == 1) cubes[i].setImages(images, -1);
				else if (mode == 2) cubes[i].setImages(images, i);
        
			// k starts at 1 because cube 0 already sits in column 0; with 4 columns, i = 4 moves
			// to row n = 1, column 0.
			if (i % columns == 0 && i > 0) { n++; k = 0; }
			//n и k: строка и столбец

			cubes[i].setPosition(originX + k * spacing, originY + n * spacing, 0f);
			k++;
			CubeGameCanvas.collectGarbage();
		}
        
		//образы нулевому кубику назначаем последними:
		if (mode == 1) cubes[0].setImages(images, -1);
		if (mode == 2) cubes[0].setImages(images, 0);
		
		board = Cube.createMesh(null);
		board.setScale(1.5F, 1.5F, 1.5F);
        
		//создаем и указываем конфигуратор вывода для выделения
		CompositingMode litMode = new CompositingMode();
		litMode.setBlending(CompositingMode.ALPHA_ADD);
		litAppearance = new Appearance();
		litAppearance.setCompositingMode(litMode);
        
		//белый
		Material litMaterial = new Material();
		litMaterial.setColor(Material.DIFFUSE,0xFFFFFFFF);
		litAppearance.setMaterial(litMaterial);
     
		//создаем и указываем конфигуратор вывода для обычной рамки
		CompositingMode dimMode = new CompositingMode();
		dimMode.setBlending(CompositingMode.ALPHA);
		dimAppearance = new Appearance();
		dimAppearance.setCompositingMode(dimMode);
        
		//голубой
		Material dimMaterial = new Material();
		dimMaterial.setColor(Material.DIFFUSE,0xFF00CCFF);
		dimAppearance.setMaterial(dimMaterial);
        
		//селектор доски - 0
		selectedIndex = 0;
		// The board starts over cell 0, drawn at 0.4 alpha and hidden until setHighlight shows it.
		board.setAlphaFactor(0.4F);
        
		world.addChild(board);
        
		board.setRenderingEnable(false);
	}
    
	//имена файлов изображений и пути
	private Image[] loadImages(String base)
	{
		// Loads base + "1.png" through base + imageCount + ".png" into slots 0 to imageCount - 1;
		// an IOException stops the loop and leaves the later slots null.
		Image[] images = new Image[imageCount];
        
		try
		{
			for (int i = 1; i < imageCount + 1; i++)
				images[i - 1] = Image.createImage(base + i + ".png");
		}
		catch (IOException exc) {}
        
		return images;
	}
	
	//проверяем соответствие: все ли развернул поле - собрали?
	private boolean allAligned()
	{
		boolean aligned = true;
        
		for (int i = 0; i < cellCount; ++i)
			if (cubes[i].isAligned() == false)
			{
				aligned = false;
				break;
			}
        
		return aligned;
	}

	public final float[] getSelectedPosition()
	{
		float spacing = 1.5F;
		// Integer division gives the row before the float assignment: with 6 columns, index 8
		// gives x = 2, y = 1, so the position is originX + 3, originY + 1.5.
		float x = selectedIndex % columns;
		float y = selectedIndex / columns;
        
		float[] result = new float[2];
        
		result[0] = originX + x * spacing;
		result[1] = originY + y * spacing;
        
		return result;
	}
	
	private float[] getPosition(int index)
	{
		float spacing = 1.5F;
		float x = index % columns;
		float y = index / columns;
            
		float[] result = new float[2];
            
		result[0] = originX + x * spacing;
		result[1] = originY + y * spacing;
            
		return result;
	}
	
	private void moveSelection()
	{
		float spacing = 1.5F;
        
		float x = selectedIndex % columns;
		float y = selectedIndex / columns;
        
		board.setTranslation(originX + x * spacing, originY + y * spacing, 0f);
	}

	/* Этот метод проверяет матрицу.
	 * Возвращает null или маску ячеек, образующих "три и более"
	 * в столбце или в строке.
	 */
	private boolean[] findMatches()
	{
        // Returns one run at most. The vertical scan goes column by column from row 0 and stops at
        // the first run of 3 or more, extended to its full length. Shorter runs are unmarked
        // before the next start row is tried.
        boolean[] mask = new boolean[cellCount];
        boolean[] hori = new boolean[cellCount];
        
        boolean[] result = null;
        
        int columnRun = 0, rowRun = 0, r = 0, c = 0; 
        boolean found = false;
        
        try
        {
            runLength = 0;
            for (c = 0; (c < columns) && (found != true); c++)
            for (int r0 = 0; (r0 < rows - 2) && (columnRun < 3); r0++)
            {
                int firstType = cubes[c + r0 * columns].getType();//up
                mask[c + r0 * columns] = true;
                columnRun = 1;
                
                for (r = r0 + 1; r < rows; r++)
                {
                    int type = cubes[c + r * columns].getType();
                    
                    if (type == firstType)
                    {
                        columnRun++;
                        mask[c + r * columns] = true;
                        
                        if (columnRun >= 3)
                        {
                            found = true;
                        }
                        
                        System.out.print("\n c: " + c + "; " + "r: " + r + "; ti0: " + firstType + ", ti: " + type + ", sobrV: " + columnRun + "\n");
                    }
                    else
                    {
                        if (columnRun < 3)
                        for (int ii = r0; ii < r; ii++)//unselect
                            mask[c + ii * columns] = false;
                        
                        break;
                    }
                }
            }
            
            if (found == true)
            {
                runLength = columnRun;
                result = mask;
            }
            
            found = false;
            
            for (r = 0; (r < rows) && (found != true); r++)
            for (int c0 = 0; (c0 < columns - 2) && (rowRun < 3); c0++)
            {
                // The horizontal scan works the same way, by rows, into its own mask.
                int firstType = cubes[r * columns + c0].getType();//right
                hori[r * columns + c0] = true;
                rowRun = 1;
                
                for (c = c0 + 1; c < columns; c++)
                {
                    int type = cubes[r * columns + c].getType();
                    
                    if (type == firstType)
                    {
                        rowRun++;
                        hori[r * columns + c] = true;
                        
                        if (rowRun >= 3)
                        {
                            found = true;
                        }
                        
                        System.out.print("\n r: " + r + "; c: " + c + "; ti0: " + firstType + ", ti: " + type + ", sobr: " + rowRun + "\n");
                    }
                    else
                    {
                        if (rowRun < 3)
                        for (int ii = r * columns + c0; ii < r * columns + c; ii++)
                            hori[ii] = false;
                        
                        break;
                    }
                }
            }
            
            //горизонтальный ряд берем, если он длиннее вертикального
            if (found == true)
                if (rowRun > columnRun)
                {
                    runLength = rowRun;
                    result = hori;
                }
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            // On an index error the indices are printed and whatever result was set so far is
            // returned.
            System.out.println("error!  r: " + r + ", c: " + c + "; ind: " + (r * columns + c));
            e.printStackTrace();
        }
        
        return result;
	}
}
