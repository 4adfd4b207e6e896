/*
 * Runs a fade-in, a staged loading job and a fade-out over the 240x320 screen, one step per paint
 * call. begin picks the job (mode) and resets the shared static state. paint then moves through
 * stage 0 (overlay fades to opaque black), stage 1 (update does one chunk of work per frame and
 * draws the progress bar) and stage 2 (overlay fades out and clears busy). Most jobs raise
 * progress from 0 toward 100 in chunks, so the bar is redrawn between them; progress above 100
 * ends stage 1. Modes 5, 8, 9, 10, 13 and 14 do one action in a single call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** Loading screen: fades in and out and runs the staged loading work. */
public final class LoadingScreen {
	private GameScreen game;
	/**
	 * 0 fade in, 1 load, 2 fade out; stage stays at 2 after finishing until begin resets it.
	 */
	public static byte stage;
	private static byte mode;
	/**
	 * Set by begin and cleared when the fade-out ends; begin ignores calls while it is set.
	 */
	public static boolean busy = false;
	/**
	 * True from the end of the fade-in until stage 1 advances.
	 */
	public static boolean fading = false;
	/**
	 * progress runs 0..100 and sizes the bar; spinFrame counts frames, and modulo 3 it picks the
	 * spinner frame.
	 */
	private static int progress = 0, spinFrame;
	private static SeedAnimation spinner;
	public static String[][] loadingTexts;
	private static int textIndex;
	/**
	 * 2400 = 240 columns x 10 rows: one strip, drawn 32 times to cover the screen.
	 */
	private static int[] pixels;
	/**
	 * Only the top byte matters: the RGB bits stay 0, so the overlay is black.
	 */
	private static int alpha;

	/**
	 * The strip buffer is reallocated per instance, but the spinner is static and is loaded only
	 * by the first constructor.
	 */
	public LoadingScreen(GameScreen parent) {
		game = parent;
		stage = 0;
		pixels = new int[2400];
		if (spinner == null) {
			try {
				spinner = new SeedAnimation();
				spinner.loadDisabled = true;
				spinner.load("/surface/loading.bin");
				spinner.loadImage("/surface/loading.seed");
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
	}

	/**
	 * Mode 2 stops the music before loading starts. Clearing pixels to 0 makes the overlay fully
	 * transparent.
	 */
	public static final void begin(byte type) {
		if (busy) {
			return;
		}
		if (GameState.musicPlayer != null && type == 2) {
			GameState.musicPlayer.stop();
		}
		stage = 0;
		busy = true;
		stage = 0;
		mode = type;
		progress = 0;
		alpha = 0;
		for (int i = 0; i < 2400; i++) {
			pixels[i] = alpha;
		}
		// Picks which loading text row to show during stage 1.
		textIndex = GameScreen.randomRange(0, 9);
	}

	public final void paint(Graphics g) {
		switch (stage) {
			case 0:
				g.setClip(0, 0, 240, 320);
				// 32 strips of 10 rows cover the 320-row screen; a 33rd would fall outside it.
				for (int i = 0; i < 32; i++) {
					g.drawRGB(pixels, 0, 240, 0, 0 + i * 10, 240, 10, true);
				}
				// 285212672 is 0x11000000, one step of 17 in the alpha byte. Alpha climbs 0, 17,
				// ..., 255 in 15 steps; on the next paint 255 + 17 > 255, so the stage advances.
				if ((alpha >>> 24) + 17 <= 255) {
					alpha += 285212672;
					setAlpha(pixels, alpha);
				} else {
					// 0xFF000000, opaque black, so the fade-out starts from full alpha; the pixels
					// already hold alpha 255.
					alpha = -16777216;
					fading = true;
					stage++;
				}
				break;
			case 1:
				GameScreen.fillScreen(0, g);
				if (!GameState.menuRedraw) {
					GameState.menuRedraw = true;
				}
				// These modes do one action and leave stage 1 in the same frame, without text or
				// bar.
				if (mode == 5 || mode == 8 || mode == 9 || mode == 10 || mode == 13 || mode == 14) {
					update();
					stage++;
					fading = false;
					this.game.repaintAndWait();
				} else {
					g.setColor(16777215);
					if (loadingTexts[textIndex] != null) {
						GameScreen.textRenderer.drawMenu(loadingTexts[textIndex], 80, g);
					}
					// Step-wise modes first set progress to 100 and then increment it to 101 on
					// the next call, so a full bar is drawn for one frame before stage 2.
					if (update() > 100) {
						stage++;
						fading = false;
						if (mode == 12) {
							GameScreen.dialog.setPage(15);
						}
					} else {
						if (spinner != null) {
							spinner.drawPart(120, 283, false, false, 3, g);
							// Marker x = 59 + 121 * progress / 100; at progress 40 that is 59 + 48
							// = 107, the same 48 px the bar below fills.
							spinner.drawPart(59 + 121 * progress / 100, 283, false, false, spinFrame++ % 3, g);
						}
						g.setClip(59, 290, 121, 5);
						g.setColor(8174336);
						g.fillRect(59, 290, 121 * progress / 100, 5);
					}
					this.game.repaintAndWait();
				}
				break;
			case 2:
				g.setClip(0, 0, 240, 320);
				for (int i = 0; i < 32; i++) {
					g.drawRGB(pixels, 0, 240, 0, 0 + i * 10, 240, 10, true);
				}
				// Alpha falls 255, 238, ..., 0 in 15 steps. When the next step would go below 0,
				// loading ends, and stage stays 2.
				if ((alpha >>> 24) - 17 >= 0) {
					alpha -= 285212672;
					setAlpha(pixels, alpha);
				} else {
					alpha = 0;
					fading = false;
					busy = false;
					if (!GameState.menuRedraw) {
						GameState.menuRedraw = true;
					}
				}
				break;
		}
	}

	/**
	 * Keeps each pixel's RGB and replaces its top byte. alpha only ever holds multiples of
	 * 0x11000000, so OR-ing it sets nothing below the alpha byte.
	 */
	private static void setAlpha(int[] data, int alpha) {
		for (int i = 0; i < data.length; i++) {
			int rgb = data[i];
			rgb &= 0xFFFFFF;
			rgb |= alpha;
			data[i] = rgb;
		}
	}

	/**
	 * Called once per stage-1 frame; does the next chunk of the current mode's job and returns
	 * progress.
	 */
	private int update() {
		switch (mode) {
			case 0:
				// Title load: 10 sets title mode, 20 builds the menu, 40 loads animations, 80
				// loads the title, 100 loads the opening and resets the intro sequence.
				if (progress < 40) {
					if (progress < 10) {
						GameScreen.screenState = 1;
						GameState.heroMode = false;
						progress = 10;
					} else if (progress < 20) {
						game.titleScreen = new MenuScreen(game);
						progress = 20;
					} else if (progress < 40) {
						GameState.initAnims();
						progress = 40;
					} else {
						progress++;
					}
				} else if (progress < 80) {
					try {
						game.titleScreen.load();
					} catch (Exception e) {
						e.printStackTrace();
					}
					progress = 80;
				} else if (progress < 100) {
					try {
						game.titleScreen.loadOpening();
					} catch (Exception e) {
						e.printStackTrace();
					}
					StageSequence sequence = game.introSequence;
					sequence.stageImage = null;
					sequence.stageOrder = null;
					sequence.stageIndex = 0;
					sequence.currentStage = 0;
					sequence.stageTimer = 0;
					sequence.logoTimer = 0;
					sequence.logoStep = 0;
					if (sequence.logoAnim != null) {
						sequence.logoAnim.image = null;
						sequence.logoAnim = null;
					}
					progress = 100;
				} else {
					progress++;
				}
				break;
			case 2: // back to the title: drop the town view and start the title music
				// Six calls of 5 reach 30; the reset runs only once, because screenState becomes
				// 1.
				if (progress < 30) {
					if (GameScreen.screenState != 1) {
						game.townView.resetGame();
						GameScreen.screenState = 1;
						GameState.heroMode = false;
						progress += 5;
					} else
						progress += 5;
				} else if (progress < 70) {
					try {
						game.titleScreen.load();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (GameScreen.dialog.image != null) {
						GameScreen.dialog.image = null;
					}
					progress = 70;
				} else if (progress < 100) {
					game.townView = null;
					progress = 100;
					GameState.musicPlayer.load("/audio/title.mid");
					GameState.musicPlayer.play();
				} else {
					progress++;
				}
				break;
			case 3:
				// Eight repaint-only calls of 5 reach 40. After that, loadStage receives the
				// current progress and the 40..100 span, and its result becomes progress.
				if (progress < 40) {
					game.repaint();
					progress += 5;
				} else if (progress < 100) {
					// A continued game takes its stage pair from bits 57 and 58 once, then clears
					// the flag.
					if (GameState.continueGame) {
						GameState.stage[0] = GameState.readBits(57, 1);
						GameState.stage[1] = GameState.readBits(58, 1);
						GameState.continueGame = false;
					}
					progress = game.townView.loadStage(GameState.stage, progress, 40, 100);
				} else {
					progress++;
				}
				break;
			case 4:
				if (progress < 40) {
					// The title is unloaded and a new GameState is built only once, on the first
					// call that finds screenState not yet 2.
					if (GameScreen.screenState != 2) {
						game.titleScreen.unload();
						GameScreen.screenState = 2;
						game.townView = new GameState(game);
						GameState.state = 4;
						progress += 5;
					} else
						progress += 5;
				} else if (progress < 80) {
					game.townView.initSplash();
					progress = 80;
				} else if (progress < 100) {
					progress = 100;
				} else {
					progress++;
				}
				break;
			case 5:
				// Each call advances the splash; progress is untouched.
				game.townView.nextSplash();
				break;
			case 6:
				if (progress < 10) {
					game.townView.releaseSplashBuffers();
					progress = 10;
				} else if (progress < 40) {
					if (GameState.state != 0) {
						GameState.state = 0;
						// Leaving the splash always starts at stage pair (0, 7).
						GameState.stage[0] = 0;
						GameState.stage[1] = 7;
						progress += 5;
					} else
						progress += 5;
				} else if (progress < 80) {
					progress = game.townView.runState(GameState.stage, 40);
				} else if (progress < 100) {
					GameScreen.loadHpBar();
					GameScreen.dialog.loadScript(0, new byte[] { 1, 0, 1, 0 });
					progress = 100;
				} else {
					progress++;
				}
				break;
			case 7:
				if (progress < 100) {
					progress = game.townView.switchScene(GameState.stage[0], GameState.stage[1], progress);
				} else {
					progress++;
				}
				break;
			case 1:
			case 12:
				// New or saved game: unload the title, build GameState and pick the stage pair,
				// run the stage, then load the HP bar and, if a save exists, the saved progress.
				if (progress < 10) {
					game.titleScreen.unload();
					GameScreen.screenState = 2;
					progress = 10;
				} else if (progress < 20) {
					game.townView = new GameState(game);
					if (GameState.saveExists) {
						GameState.stage[0] = GameState.readBits(57, 1);
						GameState.stage[1] = GameState.readBits(58, 1);
					} else {
						GameState.stage[0] = 0;
						GameState.stage[1] = 0;
					}
					// Mode 12 overrides any saved stage with (0, 8) and resets monsters; paint
					// then opens dialog page 15 when loading ends.
					if (mode == 12) {
						GameState.stage[0] = 0;
						GameState.stage[1] = 8;
						GameState.loadMonsterAnims(true);
						GameState.resetWave(true);
					}
					progress = 20;
				} else if (progress < 80) {
					progress = game.townView.runState(GameState.stage, 20);
				} else if (progress < 100) {
					GameScreen.loadHpBar();
					if (GameState.saveExists) {
						DataStore.loadGame();
					}
					progress = 100;
				} else {
					progress++;
				}
				break;
			case 8: // move the hero onto the linked actor
				Actor start = GameState.player.owner;
				for (int i = 0; i < GameState.sprites.length; i++) {
					Actor a = GameState.sprites[i];
					// The target is another actor with category 5 and kind 23 whose params[0] is 0
					// and whose params[2] equals the start actor's.
					if (a != null && a.category == 5 && !a.equals(start) && a.kind == 23 && a.params[0] == 0 && a.params[2] == start.params[2]) {
						GameState.player.posX = a.posX;
						GameState.player.posY = a.posY;
						a.triggered = false;
						a.armed = false;
						GameState.updateCamera(true);
						GameState.player.checkWallY(1, true);
						GameState.player.setAnimation(0, 0);
						// Setting i to the length stops the loop after the first match.
						i = GameState.sprites.length;
					}
				}
				// owner is cleared even when no matching actor was found.
				GameState.player.owner = null;
				break;
			case 9:
				// Runs the action for the current dialog page; pages without a case do nothing.
				switch (GameScreen.dialog.pageId) {
					case 0:
						GameScreen.dialog.actors[1].flags[3] = false;
						GameState.lockInput = false;
						GameState.showHud = true;
						break;
					case 1:
						GameScreen.dialog.actors[0].flags[3] = false;
						StageDialog.writeTableByte(3, 3, (byte) 16);
						StageDialog.writeTableByte(4, 2, (byte) 16);
						StageDialog.stageDone = true;
						StageDialog.showStage(4, 35, GameState.LARGE_PANEL_Y + 16 + GameScreen.textRenderer.getLineAdvance(), 170, GameState.LARGE_PANEL_HEIGHT - 32 - (GameScreen.textRenderer.getLineAdvance() << 1));
						game.resetAnimState();
						GameState.lockInput = false;
						GameState.showHud = false;
						GameState.unlockArea(3);
						break;
					case 4:
						if (GameScreen.dialog.step == 1) {
							GameScreen.dialog.actors[0].flags[3] = true;
							GameState.player.posX = GameScreen.dialog.actors[1].posX + 5120;
							GameState.player.flags[0] = true;
							GameScreen.dialog.active = true;
						} else {
							GameScreen.dialog.actors[0].flags[3] = false;
							GameScreen.dialog.actors[1].flags[3] = false;
						}
						break;
					case 5:
						for (int i = 0; i < GameState.sprites.length; i++) {
							if (GameState.sprites[i] != null && GameState.sprites[i].category == 13) {
								GameState.sprites[i].flags[3] = false;
							}
						}
						GameScreen.dialog.step = 0;
						GameState.lockInput = false;
						Actor.releaseFire();
						StageDialog.writeTableByte(5, 3, (byte) 16);
						StageDialog.writeTableByte(0, 255, (byte) 16);
						StageDialog.stageDone = true;
						StageDialog.showStage(5, 35, GameState.LARGE_PANEL_Y + 16 + GameScreen.textRenderer.getLineAdvance(), 170, GameState.LARGE_PANEL_HEIGHT - 32 - (GameScreen.textRenderer.getLineAdvance() << 1));
						break;
					case 7:
						GameScreen.dialog.actors[0].flags[3] = true;
						Actor.fireHeld = true;
						break;
					case 8:
						GameScreen.dialog.actors[0].flags[3] = false;
						GameScreen.dialog.step++;
						break;
					case 10:
						GameScreen.dialog.actors[0].flags[3] = false;
						GameState.showHud = false;
						GameScreen.dialog.subLineIndex = 1;
						GameScreen.dialog.startIndex = 45;
						GameScreen.dialog.endIndex = 48;
						// 48 - 45 = 3 lines, copied from taskTexts[45] to taskTexts[47].
						GameScreen.dialog.lines = new String[GameScreen.dialog.endIndex - GameScreen.dialog.startIndex];
						for (int i = 0; i < GameScreen.dialog.endIndex - GameScreen.dialog.startIndex; i++) {
							GameScreen.dialog.lines[i] = GameScreen.dialog.taskTexts[GameScreen.dialog.startIndex + i];
						}
						// lineIndex is not reset here, so the text shown is whichever of the three
						// new lines it already points to.
						GameScreen.dialog.setText(GameScreen.dialog.lines[GameScreen.dialog.lineIndex]);
						GameScreen.dialog.active = true;
						break;
					case 11:
						for (int i = 0; i < GameScreen.dialog.actors.length; i++) {
							if (GameScreen.dialog.actors[i] != null && !GameScreen.dialog.actors[i].flags[3]) {
								GameScreen.dialog.actors[i].flags[3] = true;
							}
						}
						GameState.player.flags[0] = false;
						break;
					case 13:
						GameState.timer = 0;
						GameState.clearCounter = 0;
						GameScreen.dialog.init();
						GameScreen.dialog.step++;
						break;
				}
				break;
			case 10:
				// Shows system string 25 as a text box, switches to state 5, adds stat 7 to stat 6
				// and pauses the music.
				GameScreen.textRenderer.setContent(GameScreen.systemStrings[25], 6, 160 - TextPager.lineHeight, 228, GameScreen.textRenderer.countLines(GameScreen.systemStrings[25], 234));
				GameState.state = 5;
				GameState.menuRedraw = true;
				GameState.finished = false;
				GameState.lockInput = false;
				GameState.showHud = false;
				GameState.player.addStat(6, GameState.player.stats[7]);
				GameState.resetTimer();
				GameScreen.clearKeyState();
				GameState.musicPlayer.pause();
				break;
			case 11:
				if (progress < 40) {
					game.repaint();
					progress += 5;
				} else if (progress < 100) {
					GameState.stage[0] = 2;
					GameState.stage[1] = 1;
					progress = game.townView.loadStage(GameState.stage, progress, 40, 100);
				} else {
					progress++;
				}
				break;
			case 13:
			case 14:
				GameState.state = 6;
				GameState.musicPlayer.pause();
				break;
		}
		return progress;
	}
}
