/*
 * Runs the front end: an opening intro (state 0), then the main menu and its sub-pages (state 1).
 * paint does both drawing and key handling, once per frame. load must run before paint, because
 * both states draw the splash, title and menu animations it sets up. loadOpening must run before
 * state 0 paints, because the intro reads opAnim and its two images. The intro walks a shared
 * step, scrollIndex, through part 0 of opAnim and reads several offset tables by that step; when
 * it finishes, clearOpening frees it and state becomes 1. In state 1, currentMenu picks the page
 * drawn while menuOpen is set, and unload frees everything, including the static hero animation.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen
{
	/**
	 * Owning screen, used for the framed dialogs, colour stepping, the ranking page and page
	 * switching.
	 */
	private GameScreen game;

	/**
	 * 0 plays the intro and 1 shows the menu; paint sets it to 1 only when the intro's last
	 * slide-in step has been drawn.
	 */
	public byte state;

	/**
	 * Menu ids in display order; menuIndex points into this array, and the id found there is
	 * copied into currentMenu.
	 */
	private byte[] menuOptions;

	/**
	 * Static, so it outlives an instance; load sets it to 1 when a save exists, which preselects
	 * id 2, and otherwise to 0, which preselects id 1; unload puts it back to 0.
	 */
	private static byte menuIndex = 0;

	public byte currentMenu;

	/**
	 * While true, paint draws the page for currentMenu instead of the menu list, and the back key
	 * clears it again.
	 */
	public boolean menuOpen = false;

	/**
	 * Current step in part 0 of opAnim during the intro; loadOpening overwrites the starting -10
	 * with 0.
	 */
	private int scrollIndex = -10;

	private Image splashImage = null;
	private Image titleImage = null;
	private SeedAnimation mainMenuAnim;
	private SeedAnimation seedAnim;
	/**
	 * Shared text table; drawMenu reads entries 0 to 3.
	 */
	public static String[] labels;
	/**
	 * Static and shared by every instance; load replaces them and unload kills the stage and drops
	 * both.
	 */
	private static SeedAnimation heroAnim;
	private static Actor heroStage;
	private SeedAnimation opAnim;
	private Image opImage1;
	private Image opImage0;
	/**
	 * Each table is read by scrollIndex minus a start step: bobOffsets from step 16, offsetsX from
	 * step 7, curtainOffsets from step 22. scrollSteps is read by creditsIndex instead.
	 */
	private int[]
		bobOffsets = {3, 3, -2, 0},
		offsetsX = {12, 24, 36, 49, -10, -39, -19, 9, 0},
		curtainOffsets = {30, 60, 80, 90, 120},
		scrollSteps = {35, 25, -15, -25, 0, 8, 0, -2};

	/**
	 * Horizontal spread of the two curtain halves, added to one and subtracted from the other.
	 */
	private int offsetX;
	private int offsetY;
	private int phase;
	private int openingFrame;
	/**
	 * Frames already spent on the current intro step.
	 */
	private int frameCounter;
	private int scrollX;

	/**
	 * Step in the phase 1 slide-in, 0 to scrollSteps.length - 1.
	 */
	private int creditsIndex;

	// dialog panel geometry, sized to fit the text of systemStrings[28]
	private static int
		panelWidth = 200,
		textWidth = 168,
		panelHeight = 32 + GameScreen.textRenderer.getLineAdvance() * (1 + GameScreen.textRenderer.countLines(GameScreen.systemStrings[28], textWidth)),
		panelX = 240 - panelWidth >> 1,
		panelY = 320 - panelHeight >> 1,
		textHeight = panelHeight - GameScreen.textRenderer.getLineAdvance(),
		textX = (panelWidth - textWidth >> 1) + panelX,
		textY = panelY + 16;
    /**
     * Scratch label, reset for each row drawn by drawMenu.
     */
    private String label;
    /**
     * menuOffset tracks the looping bottom animation in drawScroll, and blinkCounter counts frames
     * spent on it.
     */
    private int menuOffset = 0, blinkCounter = 0;
    /**
     * Index into systemStrings for the help page title, set by selectTab.
     */
    private static int helpTitleIndex;

	public MenuScreen(GameScreen screen)
	{
		this.game = screen;
		this.menuOptions = new byte[]
			{1, 2, 10, 3, 4, 5, 9, 12, 7, 8};
		// menuIndex starts at 0, so a new screen opens on id 1; state 0 makes the first paint run
		// the intro.
		this.currentMenu = menuOptions[menuIndex];
		this.state = 0;
	}

	public final void load() throws IOException
	{
		this.mainMenuAnim = new SeedAnimation();
		this.mainMenuAnim.load(GameState.ANIM_PATHS[7]);
		// Built only once per instance; any exception from either load is ignored, so loading goes
		// on to the images.
		if (this.seedAnim == null)
		{
			this.seedAnim = new SeedAnimation();
			this.seedAnim.loadDisabled = true;
			try
			{
				this.seedAnim.load("/surface/xmenu.bin");
				this.seedAnim.tryLoad("/surface/xmenu.seed");
			}
			catch (Exception e)
			{
			}
		}
		this.splashImage = GameScreen.loadSeedImage("/surface/splash.seed");
		this.titleImage = GameScreen.loadSeedImage("/surface/title.seed");
		// Any exception here is ignored as well, so heroStage stays null if the failure happens
		// before it is built.
		try
		{
			MenuScreen.heroAnim = new SeedAnimation();
			MenuScreen.heroAnim.loadDisabled = true;
			MenuScreen.heroAnim.load("/QQTHero.bin");
			MenuScreen.heroAnim.loadImage("/QQTHero.seed");
			MenuScreen.heroStage = new Actor();
			MenuScreen.heroStage.sprite = MenuScreen.heroAnim;
			MenuScreen.heroStage.setPosition(30720, 20480);
			MenuScreen.heroStage.flags[3] = true;
		}
		catch (Exception e)
		{
		}
		// Picks the preselected entry from whether a save exists; the currentMenu line after it
		// keeps the two fields in step.
		if (GameState.saveExists)
		{
    		MenuScreen.menuIndex = 1;
    	}
    	else
    	{
    	  MenuScreen.menuIndex = 0;
    	}
    	currentMenu = menuOptions[menuIndex];
	}

	/**
	 * Each call advances the animation counters by exactly one step, so intro and menu timing
	 * follow the paint rate.
	 */
	public final void paint(Graphics graphics)
	{
		switch (this.state)
		{
			case 0:
			{
				// opening animation, then the title slides in before the menu starts
				graphics.setClip(0, 0, 240, 320);
				// Phase 0 plays part 0 of opAnim over opImage0, with the two curtain halves drawn
				// on top.
				if (this.phase == 0)
				{
					int nextPhase = 0;
					graphics.setClip(0, 0, 240, 320);
					graphics.drawImage(this.opImage0, -49 + this.scrollX, 0, 0);
					int partX = 120 + this.scrollX;
					// The step advances only once frameCounter exceeds the step's value. A step
					// with value v is therefore drawn for v + 1 frames, while step 0, which
					// loadOpening primes to v, shows for one frame.
					if (this.frameCounter > this.opAnim.getPartValue(0, this.scrollIndex))
					{
						this.scrollIndex++;
						this.frameCounter = 0;
						this.openingFrame = this.opAnim.getPartId(0, this.scrollIndex);
					}
					int ended;
					// A negative id ends the script: counters reset, the splash is drawn, and
					// phase 1 begins within this same call.
					if (this.opAnim.getPartId(0, this.scrollIndex) < 0)
					{
						this.openingFrame = 0;
						this.frameCounter = 0;
						this.scrollIndex = 0;
						ended = 1;
					}
					else
					{
						this.opAnim.drawPart(partX, 240, false, false, this.openingFrame, graphics);
						this.frameCounter++;
						ended = 0;
					}
					if (ended != 0)
					{
						graphics.drawImage(this.splashImage, 120, 160, 3);
						nextPhase = 1;
					}
					// Example: at step 18, offsetY = bobOffsets[2] = -2, which lifts both halves
					// by 2 pixels.
					if (this.scrollIndex >= 16 && this.scrollIndex - 16 < this.bobOffsets.length)
					{
						this.offsetY = this.bobOffsets[this.scrollIndex - 16];
					}
					else
					{
						this.offsetY = 0;
					}
					// Subtracting offsetX here and adding it on the next line pushes the halves
					// apart as offsetX grows.
					this.drawPair(-49 + this.scrollX - this.offsetX, -10 + this.offsetY, false, graphics);
					this.drawPair(147 + this.scrollX + this.offsetX, 0 + this.offsetY, true, graphics);
					// scrollX is updated after drawing, so it only takes effect on the next frame;
					// at step 10 it becomes offsetsX[3] = 49.
					if (this.scrollIndex >= 7 && this.scrollIndex - 7 < this.offsetsX.length)
					{
						this.scrollX = this.offsetsX[this.scrollIndex - 7];
					}
					else
					{
						this.scrollX = 0;
					}
					// Unlike the other offsets, offsetX is not reset past its table, so it stays
					// at 120 after step 26.
					if (this.scrollIndex >= 22 && this.scrollIndex - 22 < this.curtainOffsets.length)
					{
						this.offsetX = this.curtainOffsets[this.scrollIndex - 22];
					}
					// nextPhase is assigned last, so the phase 1 block below runs in the same call
					// in which the script ends.
					this.phase = nextPhase;
				}
				if (this.phase == 1)
				{
					graphics.drawImage(this.splashImage, 120, 160, 3);
					if (this.titleImage != null)
					{
						graphics.drawImage(this.titleImage, 240 - this.titleImage.getWidth() >> 1, 85, 0);
					}
					// The bottom animation is drawn at y 355, 345, 305, 295, 320, 328, 320 and
					// then 318 over eight frames, one per creditsIndex.
					this.mainMenuAnim.drawPart(120, 320 + this.scrollSteps[this.creditsIndex], false, false, 0, graphics);
					if (this.creditsIndex < this.scrollSteps.length - 1)
					{
						this.creditsIndex++;
						return;
					}
					// Reached only on the frame that draws the last scrollSteps entry; the intro's
					// assets are freed before the menu starts.
					this.state = 1;
					GameState.musicPlayer.stop();
					this.clearOpening();
				}
				return;
			}
			case 1:
			{
				if (this.menuOpen)
				{
					switch (this.currentMenu)
					{
						// Id 1 with a save: a confirmation dialog over the menu, whose text was
						// set when the entry was chosen. Its buttons and keys only appear once the
						// frame animation reports animDone.
						case 1:
						{
							graphics.setClip(0, 0, 240, 320);
							graphics.drawImage(this.splashImage, 120, 160, 3);
							if (this.titleImage != null)
							{
								graphics.drawImage(this.titleImage, 240 - this.titleImage.getWidth() >> 1, 85, 0);
							}
							this.drawScroll(this.menuOptions, menuIndex, graphics);
							this.game.drawAnimatedFrame(panelX, panelY, panelWidth, panelHeight, 0, graphics);
							if (this.game.animDone)
							{
								GameScreen.textRenderer.drawScrolling(graphics, 2, 0xFFFFFF, 0x7A80);
								GameScreen.textRenderer.drawOutlinedString(graphics, GameScreen.buttonLabels[4], 0xFFFFFF, 0x7A80, 16 + panelX, panelY + panelHeight - 16 - TextPager.lineHeight, 0, true);
								GameScreen.textRenderer.drawOutlinedString(graphics, GameScreen.buttonLabels[6], 0xFFFFFF, 0x7A80, panelX + panelWidth - 16 - GameScreen.textRenderer.measureWidth(GameScreen.buttonLabels[6]), panelY + panelHeight - 16 - TextPager.lineHeight, 0, true);
								if (GameScreen.isKeyPressed(0x20000))
								{
									GameState.musicPlayer.pause();
									GameState.resetProgress();
									LoadingScreen.begin((byte)4);
								}
							}
							break;
						}
						// Id 2 without a save: a three-line message box centred on screen; once
						// animDone is set, any key closes it and stops music that is playing.
						case 2:
						{
							graphics.setClip(0, 0, 240, 320);
							graphics.drawImage(this.splashImage, 120, 160, 3);
							if (this.titleImage != null)
							{
								graphics.drawImage(this.titleImage, 240 - this.titleImage.getWidth() >> 1, 85, 0);
							}
							this.drawScroll(this.menuOptions, menuIndex, graphics);
							this.game.drawAnimatedFrame(40, 320 - GameScreen.textRenderer.getLineAdvance() * 3 >> 1, 160, GameScreen.textRenderer.getLineAdvance() * 3, 0, graphics);
							if (this.game.animDone)
							{
								GameScreen.textRenderer.drawOutlinedString(graphics, GameScreen.systemStrings[27], 0xFFFFFF, 0x7A80, 120, 160, 3, true);
								if (GameScreen.keyState != 0)
								{
									this.menuOpen = false;
									if (GameScreen.soundOn && GameState.musicPlayer != null && !GameState.musicPlayer.paused && GameState.musicPlayer.clip != null)
									{
										GameState.musicPlayer.stop();
									}
								}
							}
							break;
						}
						case 3:
						{
							this.paintSoundSettings(graphics);
							break;
						}
						case 4:
						case 5:
						{
							this.paintHelp(graphics);
							break;
						}
						// Id 7: the hero stage with paged text; key 0x20000 opens platform link 1,
						// and the other two masks scroll the text.
						case 7:
						{
          		            GameScreen.fillScreen(0, graphics);
          		            MenuScreen.heroStage.draw(0, 0, graphics);
          		            GameScreen.textRenderer.drawLines(graphics, 2, 0xFFFFFF, 0x530100);
							GameScreen.drawSoftKeys(null, -1, 6, graphics);
							GameScreen.drawOutlinedText("\u514d?\u4e0b?", 4, 320 - GameScreen.textRenderer.getCharWidth() - 4, 0xFFFFFF);
							GameScreen.textRenderer.drawScrollArrows(228, 160);
							if (GameScreen.isKeyPressed(0x20000))
							{
								GameScreen.openPlatformUrl(1);
							}
							else if (GameScreen.isKeyPressed(4100))
							{
								GameScreen.textRenderer.scrollUp(false);
							}
							else if (GameScreen.isKeyPressed(8448))
							{
								GameScreen.textRenderer.scrollDown(false);
							}
							break;
						}
						// Id 8: exit confirmation; mask 0x30020 quits.
						case 8:
						{
							GameScreen.fillScreen(0, graphics);
							this.game.stepColor(graphics);
							GameScreen.drawSoftKeys(GameScreen.systemStrings[26], 4, 6, graphics);
							if (GameScreen.isKeyPressed(0x30020))
							{
								GameScreen.exitGame();
							}
							break;
						}
						case 12:
						{
							this.game.drawRankingScreen(graphics);
							break;
						}
					}
					// back key closes the open page, unless a dialog is still animating or a request is pending
					if (GameScreen.isKeyPressed(0x40000))
					{
						// Dialogs 1 and 2 ignore back until their animation is done, and the
						// ranking page ignores it while a network request is pending; break then
						// leaves the outer switch.
						if ((this.currentMenu != 1 || this.game.animDone) && (this.currentMenu != 2 || this.game.animDone))
						{
							if (this.currentMenu == 12 && GameScreen.waitingNetwork)
							{
								break;
							}
							this.menuOpen = false;
							if (GameScreen.soundOn && GameState.musicPlayer != null && !GameState.musicPlayer.paused && GameState.musicPlayer.clip != null)
							{
								GameState.musicPlayer.stop();
							}
						}
					}
					break;
				}
				// Menu list: background, the selected entry's animation, then cycleIndex moves the
				// selection from the keys, and the selected id is refreshed.
				graphics.setClip(0, 0, 240, 320);
				graphics.fillRect(0, 0, 240, 320);
				graphics.drawImage(this.splashImage, 120, 160, 3);
				if (this.titleImage != null)
				{
					graphics.drawImage(this.titleImage, 240 - this.titleImage.getWidth() >> 1, 85, 0);
				}
				this.drawScroll(this.menuOptions, menuIndex, graphics);
				menuIndex = GameScreen.cycleIndex(this.menuOptions, menuIndex);
				this.currentMenu = this.menuOptions[menuIndex];
				// Mask 0x30020 confirms the selected id, and each id is dispatched below.
				if (GameScreen.isKeyPressed(0x30020))
				{
				  currentMenu = menuOptions[menuIndex];
					if (this.currentMenu == 5 || this.currentMenu == 4)
					{
						this.selectTab(this.currentMenu);
						this.menuOpen = true;
					}
					else if (this.currentMenu == 3 || this.currentMenu == 8)
					{
						this.menuOpen = true;
					}
					else if (this.currentMenu == 1)
					{
						// New game asks for confirmation only when a save would be overwritten;
						// otherwise it resets progress and loads at once.
						if (GameState.saveExists)
						{
							this.menuOpen = true;
							GameScreen.textRenderer.setScrollingText(GameScreen.systemStrings[28], textX, textY, textWidth, textHeight);
							this.game.resetAnimState();
						}
						else
						{
							GameState.musicPlayer.pause();
							GameState.resetProgress();
							LoadingScreen.begin((byte)4);
						}
					}
					else if (this.currentMenu == 2)
					{
						// Continue loads the save, or opens the id 2 message page when there is
						// none.
						if (GameState.saveExists)
						{
							GameState.musicPlayer.pause();
    						GameState.syncSave(false);
							LoadingScreen.begin((byte)1);
						}
						else
						{
							this.menuOpen = true;
							this.game.resetAnimState();
						}
					}
					else if (this.currentMenu == 9 || this.currentMenu == 12)
					{
						this.game.setPage(this.currentMenu);
					}
					else if (this.currentMenu == 10)
					{
						GameState.musicPlayer.pause();
						GameState.syncSave(false);
						GameState.heroMode = true;
						LoadingScreen.begin((byte)12);
					}
					else if (this.currentMenu == 6)
					{
						GameScreen.openPlatformUrl(0);
					}
					else if (this.currentMenu == 7)
					{
            this.menuOpen = true;
            GameScreen.textRenderer.setContent("\u767e\u4e0c\u7528??\u4f5c\u5de8\u7247!*\u9b3c\u5439?,\u3000\u609a\u6050\u6016\u79e6\u738b?\u6bbf*\u514d?\u4e0b?(\u4e0d\u542b\u901a\u4fe1?)", 6, 160, 224, GameScreen.textRenderer.getLinesForHeight(160 - TextPager.lineHeight));
					}
					else
					{
						this.menuOpen = true;
					}
					// Runs on every confirm, so pages drawn with stepColor start their colour
					// cycle afresh.
					this.game.resetColorStep();
				}
			}
		}
	}

	/**
	 * Drops the asset references so their images can be collected. Because seedAnim becomes null,
	 * a later load builds it again.
	 */
	public final void unload()
	{
		this.menuOpen = false;
		menuIndex = 0;
		if (this.mainMenuAnim != null)
		{
			this.mainMenuAnim.image = null;
			this.mainMenuAnim = null;
		}
		if (this.seedAnim != null)
		{
			this.seedAnim.image = null;
			this.seedAnim = null;
		}
		this.splashImage = null;
		this.titleImage = null;
		this.clearOpening();
		if (MenuScreen.heroAnim != null)
		{
			MenuScreen.heroAnim.image = null;
			MenuScreen.heroAnim = null;
		}
		if (MenuScreen.heroStage != null)
		{
			MenuScreen.heroStage.kill();
			MenuScreen.heroStage = null;
		}
		System.gc();
	}

	/**
	 * Primes the intro at step 0, with frameCounter already at that step's value, so the first
	 * paint draws step 0 once and the second paint advances.
	 */
	public final void loadOpening() throws IOException
	{
		this.opAnim = new SeedAnimation();
		this.opAnim.load(GameState.ANIM_PATHS[30]);
		this.opImage0 = GameScreen.loadSeedImage("/surface/op_0.seed");
		this.opImage1 = GameScreen.loadSeedImage("/surface/op_1.seed");
		this.phase = 0;
		this.scrollIndex = 0;
		this.openingFrame = this.opAnim.getPartId(0, this.scrollIndex);
		this.frameCounter = this.opAnim.getPartValue(0, this.scrollIndex);
		this.scrollX = 0;
		this.offsetY = 0;
		this.offsetX = 0;
		this.creditsIndex = 0;
	}

	/**
	 * Resets every intro counter but leaves state alone; calling loadOpening and setting state to
	 * 0 replays the intro.
	 */
	private void clearOpening()
	{
		if (this.opAnim != null)
		{
			this.opAnim.image = null;
			this.opAnim = null;
		}
		this.opImage1 = null;
		this.opImage0 = null;
		this.phase = 0;
		this.openingFrame = 0;
		this.frameCounter = 0;
		this.scrollX = 0;
		this.scrollIndex = 0;
		this.offsetY = 0;
		this.offsetX = 0;
		this.creditsIndex = 0;
	}

	// draws the two halves of the curtain image, mirrored when flip is set
	private void drawPair(int x, int y, boolean flip, Graphics graphics)
	{
		graphics.setClip(x, y, 150, 320);
		if (flip)
		{
			// Transform 2 is the MIDP mirror: the image's left 75-by-168 column goes on top at x +
			// 75, and its right column goes below it at x.
			graphics.setClip(0, 0, 240, 320);
			graphics.drawRegion(this.opImage1, 0, 0, 75, 168, 2, x + 75, y, 0);
			graphics.drawRegion(this.opImage1, 75, 0, 75, 168, 2, x, y + 168, 0);
			return;
		}
		// Unflipped, each clip exposes one 75-pixel column, so the image's two columns stack
		// vertically at x.
		graphics.setClip(x, y, 75, 168);
		graphics.drawImage(this.opImage1, x, y, 0);
		graphics.setClip(x, y + 168, 150, 168);
		graphics.drawImage(this.opImage1, x - 75, y + 168, 0);
	}

    private void drawScroll(byte[] items, byte index, Graphics graphics)
    {
    	menuOffset = this.mainMenuAnim.getPartId(0, menuOffset);
    	// A negative result means the animation's end, so it restarts from zero with its counter
    	// cleared.
    	if (menuOffset < 0)
    	{
    		menuOffset = 0;
    		blinkCounter = 0;
    	}
    	this.mainMenuAnim.drawPart(120, 318, false, false, menuOffset, graphics);
		blinkCounter++;
		if (blinkCounter > this.mainMenuAnim.getPartValue(0, menuOffset))
		{
    		menuOffset++;
    		blinkCounter = 0;
		}
		// The selected id is used as the part number; for example, index 1 gives items[1] = 2 and
		// draws part 2 at step 0.
		this.seedAnim.drawPart(120, 287, false, false, this.seedAnim.getPartId(items[index], 0), graphics);
	}

	/**
	 * Rows sit at startY + rowHeight * i, and ids without a case below still use their row. The
	 * selected row is drawn in 0xFFD800 with a fade line through its middle.
	 */
	public final void drawMenu(byte[] items, int startX, int startY, int rowHeight, byte selected, Graphics graphics)
	{
		for (int i = 0; i < items.length; i++)
		{
			// Cleared so that an id without a label draws nothing instead of the previous row's
			// text.
			label = null;
			switch (items[i])
			{
				case 3:
				{
					label = labels[1];
					break;
				}
				case 4:
				{
					label = labels[2];
					break;
				}
				case 9:
				{
					label = "?\u7f51\u6311?";
					break;
				}
				case 12:
				{
					label = "?\u5206\u699c?";
					break;
				}
				case 14:
				{
					label = labels[0];
					break;
				}
				case 19:
				{
					label = labels[3];
					break;
				}
			}
			int color;
			if (i == selected)
			{
				color = 0xFFD800;
				GameState.drawFadeLine(startY + rowHeight * i + (TextPager.lineHeight >> 1), 60);
			}
			else
			{
				color = 0xFFFFFF;
			}
			if (label != null)
			{
				GameScreen.textRenderer.drawOutlinedString(graphics, label, color, 0x775416, 120, startY + rowHeight * i, Graphics.TOP | Graphics.HCENTER, true);
			}
		}
	}

	/**
	 * Id 5 loads helpStrings[1] with title index 2, and any other id loads helpStrings[0] with
	 * title 0. The text starts one line below y 10, is 220 wide, and gets the lines that fit in
	 * 320 minus two line advances and 10.
	 */
	public final void selectTab(int index)
	{
		if (index == 5)
		{
      helpTitleIndex = 2;
      GameScreen.textRenderer.setContent(GameScreen.helpStrings[1], 10, 10 + GameScreen.textRenderer.getLineAdvance(), 220, GameScreen.textRenderer.getLinesForHeight(320 - (GameScreen.textRenderer.getLineAdvance() << 1) - 10));
      game.resetColorStep();
      return;
		}
		GameScreen.textRenderer.setContent(GameScreen.helpStrings[0], 10, 10 + GameScreen.textRenderer.getLineAdvance(), 220, GameScreen.textRenderer.getLinesForHeight(320 - (GameScreen.textRenderer.getLineAdvance() << 1) - 10));
    helpTitleIndex = 0;
    game.resetColorStep();
	}

	public final void paintHelp(Graphics graphics)
	{
		GameScreen.fillScreen(0, graphics);
		this.game.stepColor(graphics);
		graphics.drawString(GameScreen.systemStrings[helpTitleIndex], 240 - GameScreen.textRenderer.measureWidth(GameScreen.systemStrings[helpTitleIndex]) >> 1, 10, 0);
		GameScreen.textRenderer.drawLines(graphics, 2, -1, -1);
		GameScreen.textRenderer.drawScrollArrows(225, 160);
		GameScreen.drawSoftKeys(null, -1, 6, graphics);
		// Down and up masks scroll the help text, and back resets the pager; paint's own back
		// check then closes the page.
		if (GameScreen.isKeyPressed(8448))
		{
		  GameScreen.textRenderer.scrollDown(true);
		}
		else if (GameScreen.isKeyPressed(4100))
		{
		  GameScreen.textRenderer.scrollUp(true);
		}
		else if (GameScreen.isKeyPressed(0x40000))
		{
		  TextPager.resetPage();
		}
		// Once no key is held, any pending scroll is cleared.
		if (GameScreen.pressedKeys == 0)
		{
		  GameScreen.textRenderer.clearScrollPending();
		}
	}

	public final void paintSoundSettings(Graphics graphics)
	{
		GameScreen.fillScreen(0, graphics);
		this.game.stepColor(graphics);
		GameScreen.textRenderer.drawAlignedString(graphics, GameScreen.systemStrings[4], 240 - GameScreen.textRenderer.measureWidth(GameScreen.systemStrings[4]) >> 1, 10, 0);
		// Both strings meet at the screen centre: the label ends there and the on/off label,
		// buttonLabels[0] or [1], starts there.
		GameScreen.textRenderer.drawAlignedString(graphics, GameScreen.systemStrings[5], 120, 160, Graphics.BOTTOM | Graphics.RIGHT);
		GameScreen.textRenderer.drawAlignedString(graphics, GameScreen.buttonLabels[GameScreen.soundOn ? 0 : 1], 120, 160, Graphics.BOTTOM | Graphics.LEFT);
		GameScreen.drawSoftKeys(null, 11, 6, graphics);
		// toggles music; when turned on, restarts the current level's track
		if (GameScreen.isKeyPressed(0x20000))
		{
			// The assignment flips soundOn, and the test then runs on the new value.
			if (GameScreen.soundOn = !GameScreen.soundOn)
			{
				if (GameState.musicPlayer != null)
				{
					// The track number comes from stage[0], except stage 0 with stage[1] 7, which
					// uses 6; stage[0] 2 plays "/audio/level2.mid".
					int track = GameState.stage[0];
					if (GameState.stage[0] == 0 && GameState.stage[1] == 7)
					{
						track = 6;
					}
					GameState.musicPlayer.play(new StringBuffer().append("/audio/level").append(track).append(".mid").toString());
				}
			}
			else if (GameState.musicPlayer != null)
			{
				GameState.musicPlayer.pause();
			}
		}
	}
}
