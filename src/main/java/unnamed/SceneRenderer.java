/*
 * Draws a scrolling two-layer tile map over a per-scene backdrop, and keeps the map and tile
 * sheets in static state. loadScene reads a scene's map and three images, records the sheet sizes
 * and starts its music. render then draws the backdrop image and the ambient and deferred actors,
 * followed by every visible 16-pixel cell of the layer at backLayerOffset and then the layer at
 * offset 0. unload and releaseTileData free that state. tileTypeAt classifies a cell from the same
 * flags byte that render reads for the layer at offset 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SceneRenderer
{
	private int firstCol;
	private int lastCol;
	private int firstRow;
	private int lastRow;
	private int screenX;
	private int screenY;
	private int drawOffsetX;
	private int drawOffsetY;
	/**
	 * Index 0 is the sheet for the layer at offset 0, index 1 the sheet for the layer at
	 * backLayerOffset, and index 2 the full-screen image drawn first.
	 */
	private static Image[] images;
	/**
	 * Two bytes per cell for each layer: a flags byte (-1 marks an empty cell) followed by the low
	 * eight bits of the tile id.
	 */
	public static byte[] tileData;
	public static int mapWidth;
	public static int mapHeight;
	public static int backLayerOffset;
	/**
	 * Tiles per sheet row, which is the sheet width / 16; render uses it to turn a tile id into a
	 * source position.
	 */
	private static int frontCols;
	private static int backCols;
	/**
	 * Width and height of images[0], then of images[1], for the mirroring done in applyFlip.
	 */
	private static int[] tileDims;
	private static Actor backdropSprite;
	private static Actor[] enemyActors;
	/**
	 * Indexed by stage[0]; -1 means no roaming enemy in that stage.
	 */
	private static int[] enemySpawnTypes = new int[] {3, 2, -1, 1, 0, -1, 3};
	private static Actor[] npcActors;
	/**
	 * Pairs of spawn arguments: NPC k uses entries 2k and 2k+1.
	 */
	private static int[] npcSpawnArgs = new int[] {28928, 49664, 18432, 45056, 53760, 49664};
	
	/**
	 * srcCol and srcRow are the camera's pixel position. The backdrop section runs only when
	 * images[2] is loaded; the tile pass that follows runs in every case.
	 */
	public final void render(int srcCol, int srcRow, Graphics g)
	{
		Graphics g2 = g;
		SceneRenderer bEx = this;
		if(images[2] != null)
		{
			int layerY = 0;
			// Only stages 5 and 3 move the layer image down, to y 78 and y 149 respectively.
			if(GameState.stage[0] == 5)
			{
				layerY = 78;
			}
			else if(GameState.stage[0] == 3)
			{
				layerY = 149;
			}
			
			if(backdropSprite != null)
			{
				backdropSprite.draw(0, 0, g2);
				// This restores a full-screen clip so that the layer image is not cut by any clip
				// left after the backdrop draw.
				g2.setClip(0, 0, 240, 320);
			}
			g2.drawImage(images[2], 0, layerY, 0);
			
			if(GameState.stage[0] == 0 || GameState.stage[0] == 6 || GameState.stage[0] == 1)
			{
				Graphics g1 = g2;
				layerY = 0;
				if(npcActors == null)
				{
					npcActors = new Actor[3];
					for(int k = 0; k < 3; k++)
					{
						if(GameState.stage[0] != 1)
						{
							npcActors[k] = Actor.create(24, 24, k, npcSpawnArgs[(k << 1)], npcSpawnArgs[(k << 1) + 1]);
						}
						else
						{
							npcActors[k] = Actor.create(25, 25, 0, 33024, 35840);
						}
					}
				}
				int npcCount = GameState.stage[0] == 1 ? 1 : 3;
				for(int n = 0; n < npcCount; n++)
				{
					npcActors[n].draw(0, 0, g1);
				}
			}
			
			if(GameState.isChapterFive())
			{
				GameState.drawParticles();
				GameState.animateFlyers(4, 7);
			}
			else if(GameState.isChapterTwo())
			{
				GameState.animateBubbles();
			}
			else
			{
				Graphics g1 = g2;
				int n;
				if(GameState.stage[0] != 2 && enemySpawnTypes[GameState.stage[0]] != -1)
				{
					if(enemyActors == null)
					{
						enemyActors = new Actor[1];
						for(n = 0; n < 1; n++)
						{
							// + binds tighter than <<, so the x value is (240 + 100..120) << 8.
							// This places the actor past the right screen edge, in the same <<8
							// scale as its y.
							enemyActors[0] = Actor.create(18, 18, enemySpawnTypes[GameState.stage[0]], 240 + GameScreen.randomRange(100, 120) << 8, GameScreen.randomRange(100, 150) << 8);
							enemyActors[0].setVelocityX(-GameScreen.randomRange(1, 3));
						}
					}
					for(n = 0; n < 1; n++)
					{
						enemyActors[0].updateState();
						enemyActors[0].draw(0, 0, g1);
						// -25600 is -100 << 8. Once the actor drifts 100 pixels past the left
						// edge, it respawns off the right edge with a new speed.
						if(enemyActors[0].posX < -25600)
						{
							enemyActors[0].setPosition(240 + GameScreen.randomRange(100, 120) << 8, GameScreen.randomRange(100, 150) << 8);
							enemyActors[0].setVelocityX(-GameScreen.randomRange(1, 3));
						}
					}
				}
			}
			
			// There are ten deferred slots; only those reporting isOnScreen are drawn, relative to
			// the camera.
			for(int n = 0; n < 10; n++)
			{
				if(GameState.deferredActors[n] != null)
				{
					if(GameState.deferredActors[n].isOnScreen())
					{
						GameState.deferredActors[n].draw(GameState.cameraX, GameState.cameraY, g2);
					}
				}
			}
		}
		// Twenty rows by fifteen columns of 16-pixel tiles fill 240x320. The extra 2 rows and 1
		// column cover cells that are only partly on screen. Example: srcCol 40 gives columns 2 up
		// to, but not including, 18.
		bEx.firstRow = srcRow / 16;
		bEx.lastRow = bEx.firstRow + 2 + 20;
		bEx.firstCol = srcCol / 16;
		bEx.lastCol = bEx.firstCol + 1 + 15;
		if(bEx.firstRow < 0)
		{
			bEx.firstRow = 0;
		}
		if(bEx.lastRow > mapWidth << 4)
		{
			bEx.lastRow = mapWidth << 4;
		}
		if(bEx.firstCol < 0)
		{
			bEx.firstCol = 0;
		}
		if(bEx.lastCol > mapHeight << 4)
		{
			bEx.lastCol = mapHeight << 4;
		}
		
		int row = bEx.firstRow;
		// The outer loop ends only through the return below, once row reaches lastRow.
		do if(row < bEx.lastRow)
		{
			int col = bEx.firstCol;
			do
			{
				if(col >= bEx.lastCol)
				{
					break;
				}
				bEx.screenX = (col << 4) - srcCol;
				bEx.screenY = (row << 4) - srcRow;
				// get offset to tile cell
				int value = row;	// y
				int cell = col;	// x
				// A cell outside the map gets -1 and draws nothing on either layer.
				if(cell >= 0 && cell < mapWidth && value >= 0 && value < mapHeight)
				{
					value = (value * mapWidth + cell) << 1;
				}
				else
				{
					value = -1;
				}
				cell = value;
				// The 16x16 clip lets each drawImage below place the whole sheet, shifted so that
				// the wanted tile lands exactly on this cell.
				g.setClip(bEx.screenX, bEx.screenY, 16, 16);
				if(cell != -1)	// if offset valid
				{
					for(byte layer = 0; layer <= 1; layer++)	// 0 first for background 1 for foreground
					{
						value = 0;	// offset of the layer's cells in the array
						if(layer < 1)
						{
							value = backLayerOffset;	// background layer cells start at this offset
						}
						byte flags;	// tile flags, -1 for an empty cell
						if((flags = tileData[cell + value]) != -1)
						{
							int cols = layer == 1?frontCols:backCols;
							int tile = (flags & 1) << 8;	// bit 0 of the flags holds bit 8 of the tile id
							tile += tileData[cell + value + 1] & 255;
							// Worked example: with bit 0 set and low byte 16, tile = 256 + 16 =
							// 272. With 10 columns, tx = (272 % 10) << 4 = 32 and the row offset =
							// (272 / 10) << 4 = 432.
							int tx = tile % cols << 4;
							value = tile / cols << 4;
							bEx.drawOffsetX = tx;
							bEx.drawOffsetY = value;
							// now we get tile x and y, then we draw it!
							if(layer > 0)	// decide which image to draw
							{
								// not flipped: draw directly
								if((flags & 192) == 0)
								{
									g.drawImage(SceneRenderer.images[0], bEx.screenX - tx, bEx.screenY - value, Graphics.TOP | Graphics.LEFT);
								}
								else
								{
									value = bEx.applyFlip(flags, tileDims[0], tileDims[1]);
									GameScreen.directGraphics.drawImage(SceneRenderer.images[0], bEx.screenX - bEx.drawOffsetX, bEx.screenY - bEx.drawOffsetY, Graphics.TOP | Graphics.LEFT, value);
								}
							}
							else if((flags & 192) == 0)
							{
								g.drawImage(SceneRenderer.images[1], bEx.screenX - tx, bEx.screenY - value, Graphics.TOP | Graphics.LEFT);
							}
							else
							{
								value = bEx.applyFlip(flags, tileDims[2], tileDims[3]);
								GameScreen.directGraphics.drawImage(SceneRenderer.images[1], bEx.screenX - bEx.drawOffsetX, bEx.screenY - bEx.drawOffsetY, Graphics.TOP | Graphics.LEFT, value);
							}
						}
					}
				}
				col++;
			} while(true);
			row++;
		} else
		{
			return;
		}while(true);
	}
	
	/**
	 * i picks the scene folder and j the map file. images and backdropSprite are built only while
	 * null, so unload has to run before a scene with different sheets is loaded.
	 */
	public static void loadScene(int i, int j)
	{
		try
		{
			GameScreen.store.loadMap((new StringBuffer()).append("/scene/").append(i).append("/").append(j).append(".bin").toString());
			if(images == null)
			{
				images = new Image[3];
				images[0] = GameScreen.loadSeedImage((new StringBuffer()).append("/scene/").append(i).append("/f.seed").toString());
				images[1] = GameScreen.loadSeedImage((new StringBuffer()).append("/scene/").append(i).append("/b.seed").toString());
				images[2] = GameScreen.loadSeedImage((new StringBuffer()).append("/scene/").append(i).append("/l.seed").toString());
			}
			// Only scenes 5 and 3 get an animated backdrop actor.
			if(i == 5 || i == 3)
			{
				if(backdropSprite == null)
				{
					backdropSprite = new Actor();
					backdropSprite.sprite = new SeedAnimation();
					backdropSprite.sprite.load(GameState.ANIM_PATHS[i != 5 ? 20 : 19]);
					backdropSprite.setPosition(i != 5 ? 30720 : 0, 0);
					backdropSprite.flags[3] = true;
				}
			}
			Actor.setMonsterOverlay(i, false);
			tileDims = new int[4];
			frontCols = images[0].getWidth() / 16;
			backCols = images[1].getWidth() / 16;
			tileDims[0] = images[0].getWidth();
			tileDims[1] = images[0].getHeight();
			tileDims[2] = images[1].getWidth();
			tileDims[3] = images[1].getHeight();
			// j is reused as the music index: scene 0 plays level0 except when stage[1] is 7,
			// which plays level6.
			j = i;
			if(i == 0 && GameState.stage[1] == 7)
			{
				j = 6;
			}
			GameState.musicPlayer.playMusic((new StringBuffer()).append("/audio/level").append(j).append(".mid").toString());
		}
		catch(Exception exception)
		{
		    Exception error = exception;
			error.printStackTrace();
		}
	}
	
	/**
	 * Releases every image, actor and the map so that a later loadScene rebuilds them. The NPC
	 * loop matches the three slots created in render.
	 */
	public static void unload()
	{
		if(images != null)
		{
			for(int i = 0; i < images.length; i++)
			{
				if(images[i] != null)
				{
					images[i] = null;
				}
			}
		}
		if(backdropSprite != null)
		{
			backdropSprite.kill();
			backdropSprite.sprite.image = null;
			backdropSprite.sprite = null;
			backdropSprite = null;
		}
		if(npcActors != null)
		{
			for(int j = 0; j < 3; j++)
			{
				npcActors[j].kill();
				npcActors[j].sprite = null;
				npcActors[j] = null;
			}
			npcActors = null;
		}
		Actor.setMonsterOverlay(0, true);
		if(enemyActors != null)
		{
			for(int k = 0; k < 1; k++)
			{
				enemyActors[0].kill();
				enemyActors[0].sprite = null;
				enemyActors[0] = null;
			}
			enemyActors = null;
		}
		images = null;
		tileData = null;
		System.gc();
	}
	
	/**
	 * Frees only the map; the sheets and actors stay loaded.
	 */
	public static void releaseTileData()
	{
		tileData = null;
		System.gc();
	}

	/**
	 * Returns 3 for a column outside the map and 1 for a row outside it. Inside the map, bits 1–5
	 * of the flags byte give a raw type, which is remapped 2→1, 1→3 and 3→6; other values pass
	 * through unchanged. Example: flags 0x04 gives raw type 2, which is returned as 1.
	 */
	public static final byte tileTypeAt(int colX, int rowY)
	{
		if (colX < 0 || colX >= SceneRenderer.mapWidth)
            return 3;

        if (rowY < 0 || rowY >= SceneRenderer.mapHeight)
            return 1;

        // << binds looser than +, so this reads the flags byte at (rowY * mapWidth + colX) << 1.
        byte flags = SceneRenderer.tileData[rowY * SceneRenderer.mapWidth + colX << 1];
        byte type = (byte)((flags & 62) >> 1);
        switch (type)
        {
            case 2:
                return 1;
            case 1:
                return 3;
            case 3:
                return 6;
        }
        return type;
	}
	
	/**
	 * Bit 64 mirrors horizontally, bit 128 vertically, and both together use transform 180. Each
	 * mirrored axis moves the source offset to size - offset - 16; for example, a width of 160 and
	 * drawOffsetX of 32 give 112.
	 */
	private int applyFlip(int flags, int width, int height)
	{
		int transform = 0;
		if((flags & 64) != 0){
			if((flags & 128) != 0){
				transform = 180;
				drawOffsetX = width - drawOffsetX - 16;
				drawOffsetY = height - drawOffsetY - 16;
			} else {
				transform = 8192;
				drawOffsetX = width - drawOffsetX - 16;
			}
		} else if((flags & 128) != 0){
			transform = 16384;
			drawOffsetY = height - drawOffsetY - 16;
		}
		return transform;
	}
	
}
