import javax.microedition.lcdui.Graphics;

public final class GameEngine {
		
		public static int ttl;
		
		public static int bestScore;
		
		public static int countdown;

		public static long elapsedTicks;
		
		public static long timeLimit;
		
		public static int difficulty2 = MathUtil.mix(1, 0);
		
		public static final int SPAWN_DELAY = MathUtil.scaled(6);
		
		public static final int FLAG_DELAY = MathUtil.scaled(4);
		
		public static final int cursorRange = MathUtil.scaled(25);
		
		public static final int pageSize = MathUtil.scaled(5);
		
		public static final int maxStage = MathUtil.mix(49, 1);
		
		public static final int flashRate = MathUtil.scaled(15);
		
		public static final int maxSpeed = MathUtil.scaled(25);
		public static final int blinkRate = MathUtil.scaled(10);
		public static final int cooldown = MathUtil.scaled(10);
		public static final int energyRate = MathUtil.scaled(20);
		
		/** Indice do menu atual */
		public static int menuState;
		
		/** Posicao (em pixels) do dividor de telas */
		public static int slidePos;
		
		/** Direcao para a qual o divisor de telas se move */
		public static int scrollDir;
		public static int selectedIndex;
		public static int progress2;
		private static boolean paused;
		
		public static int curtainY;
		
		public static int cursorX;
		public static int cursorY;
		
		public static int animDelay;
		
		public static int chainCount;
		
		public static int pendingPenalty;
		
		public static int stateFlags;
		
		public static int mode;
		
		public static boolean restartRequested;
	
		public static int hudState;
		
		public static int heightLimit;
		
		/** Controlam informacoes de relogio */
		public static long pausedTime;
		public static long currentTrack;
		public static long sessionStart;
		
		public static int frameCount;
		
		public static int radarRange = MathUtil.scaled(360);
		
		public static Sprite player;

		public static byte soundId;
		public static javax.microedition.lcdui.Image bgImage = null;
		public static boolean movingLeft;
		public static boolean leftArrowSelected;
		public static javax.microedition.lcdui.Image backBuffer;
		public static boolean menuVisible;
		public static int pendingReset;
		public static boolean canPause = false;
		public static short[] menuIconIndices = {3, 4, 5, 6, 7, 8};
		public static int menuIndex;
		public static int selectedOption;
		public static int titleY;
		public static int optionIndex;
		public static int scrollOffset;
		public static int iconX;
		public static int dragDelta;
		public static int holdCounter;
		public static boolean hasEnergyBar;
		public static boolean hasHeart;
		public static javax.microedition.lcdui.Image arrowsImage;
		public static javax.microedition.lcdui.Image heartImage;
		public static int targetX;
		public static int targetY;
		public static boolean hasTarget;
		public static boolean cameraMoving;
		public static boolean showFleetBar;
		public static javax.microedition.lcdui.Image energyBarImage;
		public static javax.microedition.lcdui.Image noLivesImage;
		public static javax.microedition.lcdui.Image fleetBarImage;
		public static int energyState;
		public static int energyY;
		public static int energyTimer;
		public static int energyTarget;
		public static int energyStep;
		public static int maxEnergy;
		public static int sliderState;
		public static int sliderX;
		public static int sliderTimer;
		public static int lockAngleA;
		public static int sliderStep;
		public static int lockSpeed;
		public static int lockAngleB;
		public static int lockAngleC;
		public static int livesState;
		public static int livesY;
		public static int livesTimer;
		public static int displayedLives;
		public static int prevLives;
		public static int livesDelay;
		public static int messageId;
		public static int messageY;
		public static int messageState;
		public static int pendingMessageId;
		public static int pendingMessageY;
		public static int messageDelay;
		
		public static int delayTicks;

		public static int pendingMessageDelay;
		public static String messageText;
		public static String prevMessageText;
		public static String pendingMessageText;

		public static boolean messageQueued;
		public static boolean prevMessageQueued;
		public static boolean autoAdvance;
		private static int messageProgress;
		private static int distanceCounter;
		private static int messageX;

		private static int nextPhaseCode;
		private static javax.microedition.lcdui.Image radioIconImage;
		
		public static int[] targetCoords;
		public static int[] coordOffsets;

		/*=========================================================================================*/
		public static final void paintMenuScreen(Graphics graphics) {
			Graphics screen = graphics;
			// Puts the prompt line at the bottom of the 220-pixel screen.
			int promptY = (220 - MathUtil.lineHeight) - 1;
			Graphics offscreen = backBuffer.getGraphics();
			
			boolean showArrows = true;
			// The back buffer is redrawn only while menuVisible. Otherwise its last contents are
			// copied again.
			if (menuVisible) {
				GameView.setFullClip(offscreen);
				offscreen.setColor(0x000000);
				offscreen.fillRect(0, 0, 176, 220);
				offscreen.drawImage(bgImage,88,110,3);
				
				switch (menuIndex) {
					case 0: {
						if (pendingPenalty == 4) {
							MathUtil.textPainter.drawText(offscreen, MathUtil.labels[20], 88, 123, (byte) 1);
							int ticksY;
							if (optionIndex == 0) {
								ticksY = 142;
							} else {
								ticksY = 154;
							}
							drawPulseTicks(offscreen, 88, 60, ticksY);
							String label; 
							label = new StringBuffer().append(MathUtil.labels[21]).append("|").append(
									MathUtil.labels[22]).append("|").toString();
							MathUtil.textPainter.drawText(offscreen, label, 88, 140, 0, 220, (byte) 1);
							// The confirmation prompt draws its own tick marks, so the side wedges
							// are hidden.
							showArrows = false;
						} else {
							MathUtil.textPainter.drawText(offscreen, MathUtil.labels[23], 88, 115, 0, 220, (byte) 1);
							MathUtil.textPainter.drawText(offscreen, MathUtil.labels[24], 88, 140, 0, 220, (byte) 1);
						}
						break;
					}

					case 1:
					case 4: {
						String label;
						if (menuIndex == 1) {
							label = MathUtil.labels[9];
						} else {
							label = MathUtil.labels[10];
						}
						offscreen.setClip(0, 20, 176, 130);
						holdCounter = MathUtil.textPainter.drawText(offscreen, label, 88, titleY, 10, 160, (byte) 1);
						GameView.setFullClip(offscreen);
						// The up marker shows only once titleY has moved off 20.
						if (titleY != 20) {
							drawPulseBarTwo(offscreen, 88, 7, leftArrowSelected ? 0xFFFFFF : 0xFF0000);
						}
						// The down marker shows only when drawText reports more than 150.
						if (holdCounter > 160 - 10) {
							drawPulseBarOne(offscreen, 88, 163, movingLeft ? 0xFFFFFF : 0xFF0000);
						}
						break;
					}

					case 2: {
						int rowY = 10;
						for (int row = 0; row < 10; row++) {
								MathUtil.textPainter.drawText(offscreen, MathUtil.optionNames[row], 20 - scrollOffset, rowY,
																						(byte) 4);
								MathUtil.textPainter.drawText(offscreen, String.valueOf(MathUtil.scores[row]),
										156 + scrollOffset, rowY, (byte) 2);
							rowY += MathUtil.lineHeight + 2;
						}
						break;
					}

					case 3: {
						String aText;
						if (MathUtil.flagA) {
							aText = MathUtil.labels[11];
						} else {
							aText = MathUtil.labels[12];
						}

						String bText;
						if (MathUtil.flagB) {
							bText = MathUtil.labels[11];
						} else {
							bText = MathUtil.labels[12];
						}

						MathUtil.textPainter.drawText(offscreen, MathUtil.labels[13], 88, 14, (byte) 1);
						int y1 = 14 + (MathUtil.lineHeight + 2);

						if (optionIndex == 0) {
								drawPulseTicks(offscreen, 88, 20, y1 + 2);
						}

						MathUtil.textPainter.drawText(offscreen, aText, 88, y1, (byte) 1);
						int y2 = y1 + (MathUtil.lineHeight + 8);

						MathUtil.textPainter.drawText(offscreen, MathUtil.labels[14], 88, y2, (byte) 1);

						int y3 = y2 + (MathUtil.lineHeight + 2);

						if (optionIndex == 1) {
								drawPulseTicks(offscreen, 88, 20, y3 + 2);
						}

						MathUtil.textPainter.drawText(offscreen, bText, 88, y3, (byte) 1);
							int y4 = y3 + (MathUtil.lineHeight + 12);
						MathUtil.textPainter.drawText(offscreen, MathUtil.labels[16], 88, y4, 0, 220, (byte) 1);

						int y5 = y4 + (MathUtil.lineHeight * 3 + 4);

						MathUtil.textPainter.drawText(offscreen, MathUtil.labels[17], 88, y5, 0, 220, (byte) 1);
						break;
					}

					case 5: {
						if (pendingPenalty == 3) {
							int ticksY;
							if (optionIndex == 0) {
								ticksY = 142;
							} else {
								ticksY = 153;
							}
							drawPulseTicks(offscreen, 88, 18, ticksY);
							MathUtil.textPainter.drawText(offscreen, MathUtil.labels[18], 88, 110, 0, 220, (byte) 1);
							String label = new StringBuffer().append(MathUtil.labels[35]).append("|")
									.append(MathUtil.labels[34]).toString();
							MathUtil.textPainter.drawText(offscreen, label, 88, 140, 0, 220, (byte) 1);
							showArrows = false;
						} else {
							MathUtil.textPainter.drawText(offscreen, MathUtil.labels[19], 88, 150, 0, 220, (byte) 1);
						}
						break;
					}
				}
			}

			screen.drawImage(backBuffer, 0, 0, 20);
			if (menuIndex == 0 && pendingPenalty == 4) {
				GameView.setFullClip(screen);
				MathUtil.textPainter.drawText(screen, MathUtil.labels[15], 5, 208, (byte) 4);
			} else {
				// Keeps the sliding label clear of the wedges drawn at x 8 and 168.
				screen.setClip(15, 0, 151, 220);
				MathUtil.textPainter.drawText(screen, MathUtil.labels[menuIconIndices[menuIndex]], iconX, promptY,
						(byte) 1);
			}

			GameView.setFullClip(screen);

			if (showArrows == true) {
				GameView.setFullClip(screen);
				// Each wedge lights only while it is the drag direction and an option is selected.
				int leftColor = (dragDelta > 0) && (selectedOption != -1) ? 0xFFFFFF : 0xFF0000;
				drawWedge(screen, 2, 6, 8, promptY + 2, leftColor);
				int rightColor = (dragDelta < 0) && (selectedOption != -1) ? 0xFFFFFF : 0xFF0000;
				drawWedge(screen, 3, 6, 168, promptY + 2, rightColor);
			}
		}
		/*=========================================================================================*/
		public static final void unload() {
			GameView.updateKeys();
			MathUtil.releaseAll();
		}
		/*=========================================================================================*/
		public static final void updateState2() {
			// Pausing takes priority and skips the rest of this tick.
			if (canPause && ((GameView.justPressed & 0x40) != 0)) {
				setScreen(9,9,false);
				return;
			}

			if (((GameView.justPressed & 0x20) != 0) || (restartRequested)) {
				startGame();
			}
			switch (mode) {
				case 0: {
					cleanupLevel();
					break;
				}
				case 1: {
					updatePlaying();
					break;
				}

				case 2: {
					updatePaused();
					break;
				}

				// Modes 3 to 5 time a separate session. Mode 5 adds its length to pausedTime, as
				// updatePaused does, so paintTimer leaves it out.
				case 3: {
					mode = 4;
					sessionStart = System.currentTimeMillis();
					break;
				}

				case 4: {
					currentTrack = System.currentTimeMillis() - sessionStart;
					break;
				}
				
				case 5: {
					mode = 0;
					pausedTime += System.currentTimeMillis() - sessionStart;
					currentTrack = 0;
					break;
				}
			}

		}
		
		public static final void updatePlaying() {
			// progress2 rises to at most 100 while the menu is open. updatePaused brings it back
			// down and closes the menu once it goes below 0.
			progress2 += MathUtil.fixedToInt(MathUtil.mulDiv(energyRate, difficulty2));
			if (progress2 > 100) {
				progress2 = 100;
			}
			currentTrack = System.currentTimeMillis() - sessionStart;
			switch (pendingPenalty) {
				case 0: {
					updateMenu2();
					break;
				}

				case 1: {
					updateSlide();
					break;
				}
			}
		}

		public static final void updateSlide() {
			// First phase: the divider runs off one edge. menuState then switches and the divider
			// wraps to the opposite edge. For example, with a positive scrollDir, 84 becomes 169,
			// which is set to 0.
			if (selectedIndex != -1) {
				slidePos += scrollDir;
				if (slidePos > 168 || slidePos < 0) {
					menuState = selectedIndex;
					selectedIndex = -1;
					if (scrollDir > 0) {
						slidePos = 0;
					} else {
						slidePos = 168;
					}
				}
			} else {
				if (slidePos < 84) {
					slidePos += scrollDir;
					if (slidePos >= 84) {
						slidePos = 84;
						pendingPenalty = 0;
						scrollDir = 0;
					}
				} else {
					slidePos += scrollDir;
					if (slidePos < 84) {
						slidePos = 84;
						pendingPenalty = 0;
						scrollDir = 0;
					}
				}
			}
		}

		public static final void updateMenu2() {
			if ((GameView.pressed & 4) != 0) {
				// The five entries wrap: previous from 0 is 4. If both keys are held, the check
				// below wins.
				selectedIndex = menuState - 1;
				if (selectedIndex < 0) {
					selectedIndex = 4;
				}
				scrollDir = MathUtil.fixedToInt(MathUtil.mulDiv(maxSpeed, difficulty2));
				slidePos = 84;
					pendingPenalty = 1;
			}
			if ((GameView.pressed & 8) != 0) {
				selectedIndex = menuState + 1;
				if (selectedIndex > 4) {
					selectedIndex = 0;
				}
				scrollDir = -MathUtil.fixedToInt(MathUtil.mulDiv(maxSpeed, difficulty2));
				slidePos = 84;
					pendingPenalty = 1;
			}

			leftArrowSelected = false;
			movingLeft = false;
			
			// heightLimit can only fall while hudState is above 194. Only the top is clamped, at
			// 59.
			if ((GameView.pressed & 2) != 0 && hudState > 194) {
				heightLimit -= MathUtil.fixedToInt(MathUtil.mulDiv(FLAG_DELAY, difficulty2));
				movingLeft = true;
			}
			
			if ((GameView.pressed & 1) != 0) {
				heightLimit += MathUtil.fixedToInt(MathUtil.mulDiv(FLAG_DELAY, difficulty2));
				leftArrowSelected = true;
			}
			
			if (heightLimit > 59) {
				heightLimit = 59;
			}

			if ((GameView.justPressed & 0x10) != 0) {
				switch (menuState) {
					case 0: {
						mode = 2;
						break;
					}
					
					case 1: {
						mode = 0;
						setScreen(12, -1, true);
						break;
					}

					case 2: {
						if (MathUtil.flagA) {
							MathUtil.flagA = false;
						} else {
							MathUtil.flagA = true;
						}
						MathUtil.refreshOptions();
						break;
					}

					case 3: {
						if (MathUtil.flagB) {
							MathUtil.flagB = false;
						} else {
							MathUtil.flagB = true;
						}
						MathUtil.refreshOptions();
						break;
					}

					case 4: {
						mode = 0;
						MathUtil.resetSettings();
						setScreen(5,5,false);
						break;
					}
				}
			}

		}

		public static final void cleanupLevel() {
			findNearestTarget();
			Assets.play(soundId, (Sprite)null);
			Sprite.clear();
			Config.save();
			clearPending();
		}

		public static final void updatePaused() {
			currentTrack = System.currentTimeMillis() - sessionStart;
			progress2 -= MathUtil.fixedToInt(MathUtil.mulDiv(energyRate, difficulty2));
			if (progress2 < 0) {
				mode = 0;
				pausedTime += System.currentTimeMillis() - sessionStart;
				currentTrack = 0;
			}
		}

		public static final void startGame() {
			// The key toggles: mode 0 opens the menu and mode 1 starts closing it. When
			// restartRequested is set in mode 1, neither branch runs and the menu stays open.
			if (mode == 1 && !restartRequested) {
				mode = 2;
			} else if (mode == 0) {
				mode = 1;
				menuState = 0;
				slidePos = 84;
				scrollDir = 0;
				progress2 = 0;
				hudState = 999;
				heightLimit = 59;
				pendingPenalty = 0;
				buildStageText();
				// Start of the interval that updatePaused adds to pausedTime.
				sessionStart = System.currentTimeMillis();
			}
			restartRequested = false;
		}
		
		public static final short lookupShort(short key) {
			int length = lookupTable.length;

			// lookupTable is read as key, value pairs. A missing key returns 0, the same as a
			// stored 0.
			for (int index = 0; index < length; index += 2) {
				if (lookupTable[index] == key) {
					return lookupTable[index + 1];
				}
			}

			return 0;
		}

	
	

	/*=========================================================================================*/

	/**
	 * Carrega as imagens das barras do HUD e reinicia seus estados.
	 */
	public static final void loadBarImages() {
		// Images load only once. Unloading sets them to null so the next call reloads them.
		if (energyBarImage == null) {
			energyBarImage = MathUtil.loadImage("energyBar.png", 0);
		}

		if (noLivesImage == null) {
			noLivesImage = MathUtil.loadImage("noLives.png", 0);
		}

		energyState = 2;
		energyY = 5;
		energyTimer = 30;
		// Both values start at the full 600, so the bar is drawn full and unchanged until energy
		// differs.
		maxEnergy = 2 * 300;
		energyTarget = 2 * 300;
		sliderState = 0;
		livesState = 2;
		livesY = 5;
		livesTimer = 30;
		livesDelay = 0;
		prevLives = 3;
		displayedLives = 3;
	}

	public static final void unloadBarImages() {
		energyBarImage = null;
		noLivesImage = null;
	}

	/*=========================================================================================*/
	public static final void paintHud(Graphics graphics) {
		if (mode != 1) {
			if (livesState == 0) {
				if (countdown != prevLives) {
					livesState = 1;
					// The old count stays on screen while the box slides in. updateLives swaps in
					// the new value after livesDelay frames.
					displayedLives = prevLives;
					livesY = -20;
				}
			} else {
				updateLives();
			}
		}

		if (livesState != 0) {
			paintLives(graphics);
		}

		MathUtil.drawNumber(graphics, 158, 7, bestScore, true);
		if (player != null) {
			if (mode != 1) {
				if (energyState == 0) {
					if (player.energy != maxEnergy) {
						energyState = 1;
						energyTarget = maxEnergy;
						energyY = -20;
						// The bar drains to the new value in about 12 frames: 600 down to 360
						// gives a step of 20. Rises move by a fixed 30 per frame instead.
						energyStep = (energyTarget - player.energy) / 12;
					}
				} else {
					updateEnergyBar();
				}
			}

			if (energyState != 0) {
				paintEnergyBar(graphics);
			}
		}
		if (mode != 1 && showFleetBar) {
			if (sliderState == 0) {
				if (lockSpeed != lockAngleB) {
					sliderState = 1;
					lockAngleA = lockAngleB;
					sliderX = -30;
					// A change in lockSpeed shows the bar again, starting from the previous value,
					// and eases it over about 12 frames.
					sliderStep = (lockAngleA - lockSpeed) / 12;
				}
			} else {
				updateSlider();
			}
		}
		if (sliderState != 0) {
			paintSlider(graphics);
		}

		if (hasEnergyBar && hasTarget) {
			paintCompass(graphics);
		}

		if (hasHeart && energyState == 0) {
			GameView.clipToBuffer(graphics);
			graphics.drawImage(heartImage, 15, 12, 3);
			MathUtil.drawNumber(graphics, 33, 7, targetCoords[0] - coordOffsets[0], false);
		}

		boolean canShowTimer = energyState == 0 && livesState == 0;

		if (cameraMoving && canShowTimer) {
			paintTimer(graphics);
		}
		
		// These snapshots are taken after every comparison above, so each change is seen as
		// different from the previous frame only once.
		maxEnergy = player.energy;
		lockAngleB = lockSpeed;
		prevLives = countdown;
	}

	/*=========================================================================================*/
	public static final void paintSlider(Graphics graphics) {
		final int barWidth = fleetBarImage.getWidth();
		// The image holds the full bar in its top half and the empty bar in its bottom half. The
		// fill is clipped to deltaWidth and the rest shows the bottom half. lockAngleC must not be
		// zero.
		int deltaWidth = barWidth * lockAngleA / lockAngleC;

		// fill
		graphics.setClip(sliderX, 25, deltaWidth, fleetBarImage.getHeight() >> 1);
		graphics.drawImage(fleetBarImage, sliderX, 25, 20);

		// mask
		graphics.setClip(sliderX + deltaWidth, 25, barWidth - deltaWidth, fleetBarImage.getHeight() >> 1);
		graphics.drawImage(fleetBarImage, sliderX, 25 - (fleetBarImage.getHeight() >> 1), 20);
	}

	/*=========================================================================================*/
	public static final void paintEnergyBar(Graphics graphics) {
		final int barWidth = energyBarImage.getWidth();
		// 600 is the full value set by loadBarImages. A 60-pixel bar at energyTarget 300 is filled
		// for 30 pixels.
		final int deltaWidth = barWidth * energyTarget / 600;

		// fill
		graphics.setClip(5, energyY, deltaWidth, energyBarImage.getHeight() >> 1);
		graphics.drawImage(energyBarImage, 5, energyY, 20);

		// mask
		graphics.setClip(5 + deltaWidth, energyY, barWidth - deltaWidth, energyBarImage.getHeight() >> 1);
		graphics.drawImage(energyBarImage, 5, energyY - (energyBarImage.getHeight() >> 1), 20);
	}

	/*=========================================================================================*/
	public static final void paintLives(Graphics graphics) {
		GameView.clipToBuffer(graphics);

		graphics.drawImage(noLivesImage, 65, livesY, 20);
		MathUtil.drawNumber(graphics, 78, livesY + 2, displayedLives, false);
	}
	
	/*=========================================================================================*/
	public static final void paintCompass(Graphics graphics) {
		// Rounds the angle to the nearest of eight 45-unit sectors in tenths. With 350, (3500 +
		// 225) / 450 = 8, which wraps to 0.
		int sector = (((MathUtil.angleOf(targetX - player.x, targetY - player.y) * 10) + 225) / 450);
		
		if(sector == 8) sector = 0;
		
		int row = sector / 4;
		int col = sector % 4;

		graphics.setClip(100, 5, 16, 16);
		
		// arrowsImage is a grid of 16x16 frames, four per row. The image is shifted so the chosen
		// frame lands in the clip at (100, 5); for example, sector 5 is row 1, column 1.
		graphics.drawImage(arrowsImage, 100 - col * 16, 5 - row * 16, 20);
	}
	
	/*=========================================================================================*/
	public static final void paintTimer(Graphics graphics) {
		int milli = 0, seconds = 0, remainingTime = 0;
		int msPerSecond = 60 * 1000;

		// Time spent in the in-game menu does not count: currentTrack (the open session) and
		// pausedTime (closed sessions) are both added back. With timeLimit 90000 and 20000 ms
		// elapsed, of which 5000 were in the menu, 75000 ms remain.
		remainingTime = (int) ((timeLimit - ((System.currentTimeMillis() - elapsedTicks) - currentTrack - pausedTime)));

		if (remainingTime < 0) {
			remainingTime = 0;
		}
		
		// The divisor is 60000, so seconds holds whole minutes and milli holds the leftover whole
		// seconds. For example, 125000 ms gives 2 and 5.
		seconds = remainingTime / msPerSecond;
		milli = (remainingTime % msPerSecond) / 1000;
		
		// At 10000 ms or less the readout blinks. It is drawn only on frames whose frameCount % 30
		// is 16 to 29, which is 14 of every 30.
		if(remainingTime > 10000 || (frameCount % 30) > 15) {
			MathUtil.drawNumber(graphics, 70, 7, seconds, false);
			
			GameView.clipToBuffer(graphics);

			MathUtil.textPainter.drawText(graphics, ":", 77, 6, (byte) 4);

			// A single digit is padded with a drawn 0 at x 83, so 2:05 keeps its width.
			if(milli < 10) {
				MathUtil.drawNumber(graphics, 83, 7, 0, false);
				MathUtil.drawNumber(graphics, 90, 7, milli, false);
			} else {
				MathUtil.drawNumber(graphics, 83, 7, milli, false);
			}
		}
	}

	/*=========================================================================================*/
	public static final void updateSlider() {
		switch (sliderState) {
			case 1: { // show
				sliderX += 6;
				if (sliderX >= 5) {
					sliderX = 5;
					sliderState = 2;
					sliderTimer = 30;
				}
				break;
			}
			case 2: { // stay
				if (lockSpeed != lockAngleB) {
					sliderTimer = 30;
				}

				if (lockAngleA > lockSpeed) {
					lockAngleA -= sliderStep;
					if (lockAngleA < lockSpeed) {
						lockAngleA = lockSpeed;
					}
				}

				if (lockAngleA < lockSpeed) {
					lockAngleA += 30;
					if (lockAngleA > lockSpeed) {
						lockAngleA = lockSpeed;
					}
				}

				sliderTimer--;
				if (sliderTimer == 0) {
					sliderState = 3;
				}
				break;
			}
			case 3: { // hide
				// A new change during the hide phase sends the bar back to the show phase from
				// wherever it is.
				if (lockSpeed != lockAngleB) {
					// appear again
					sliderState = 1;
					sliderTimer = 30;
				}

				sliderX -= 6;
				if (sliderX < -30) {
					sliderState = 0;
				}
				break;
			}
		}
	}

	/*=========================================================================================*/
	public static final void updateEnergyBar() {
		switch (energyState) {
			case 1: { // show
				energyY += 3;
				if (energyY >= 5) {
					energyY = 5;
					energyState = 2;
					energyTimer = 30;
				}
				break;
			}
			case 2: {
				if (player.energy != maxEnergy) {
					energyTimer = 30;
				}

				if (energyTarget > player.energy) {
					energyTarget -= energyStep;
					if (energyTarget < player.energy) {
						energyTarget = player.energy;
					}
				}
				if (energyTarget < player.energy) {
					energyTarget += 30;
					if (energyTarget > player.energy) {
						energyTarget = player.energy;
					}
				}
				// stay
				energyTimer--;
				if (energyTimer == 0) {
					energyState = 3;
				}
				break;
			}
			case 3: { // hide
				if (player.energy != maxEnergy) {
					// appear again
					energyState = 1;
					energyTimer = 30;
				}

				energyY -= 3;
				if (energyY < -20) {
					energyState = 0;
				}
				break;
			}
		}
	}

	/*=========================================================================================*/
	public static final void updateLives() {
		switch (livesState) {
			case 1: { // show
				livesY += 3;
				if (livesY >= 5) {
					livesY = 5;
					livesState = 2;
					livesTimer = 30;
					livesDelay = 15;
				}
				break;
			}
			case 2: { // stay
				if (countdown != prevLives) {
					// restart timer
					livesTimer = 30;
				}

				if (livesDelay > 0) {
					livesDelay--;
				}
				// displayedLives changes only once the 15-frame delay has run out, so the change
				// is seen after the box has arrived.
				if (livesDelay == 0) {
					// show new countdown
					displayedLives = countdown;
				}

				livesTimer--;
				if (livesTimer == 0) {
					livesState = 3;
				}
				break;
			}
			case 3: { // hide
				if (countdown != prevLives) {
					// appear again
					livesState = 1;
					livesTimer = 30;
					livesDelay = 15;
				}

				livesY -= 3;
				if (livesY < -20) {
					livesState = 0;
				}
				break;
			}
		}
	}

	/*=========================================================================================*/
	public static final void resetMessage() {
		messageState = 0;
		pendingMessageId = -1;
		if (radioIconImage == null) {
			radioIconImage = MathUtil.loadImage("radioIcon.png", 0);
		}
		messageText = null;
		prevMessageText = null;
		pendingMessageText = null;
		pendingMessageDelay = 0;
		delayTicks = 0;
		messageDelay = 0;
		autoAdvance = false;
		messageQueued = false;
		nextPhaseCode = -1;
	}

	/*=========================================================================================*/
	public static final void setMessageText(String text) {
		messageText = text;
	}

	/*=========================================================================================*/
	public static final void setMessageDelay(int delay) {
		messageDelay = MathUtil.fixedToInt(MathUtil.scaleTo(MathUtil.scaled(delay), difficulty2));
	}

	/*=========================================================================================*/
	public static final void markMessageQueued() {
		messageQueued = true;
	}

	/*=========================================================================================*/
	public static final void showMessage(int newId, int newY) {
		// While a message is shown, a new one is kept only if its newY is below messageY. A later
		// such request replaces an earlier pending one.
		if (messageState != 0) {
			if (newY < messageY) {
				pendingMessageId = newId;
				pendingMessageY = newY;
				pendingMessageText = messageText;
				pendingMessageDelay = messageDelay;
				autoAdvance = messageQueued;
				messageState = 5;
			}
			// The staged text, delay and queued flag always belong to this call only. They are
			// cleared in both branches so they never carry into the next message.
			messageText = null;
			messageDelay = 0;
			messageQueued = false;
		} else {
			messageId = newId;
			messageY = newY;
			prevMessageText = messageText;
			delayTicks = messageDelay;
			prevMessageQueued = messageQueued;
			messageText = null;
			messageDelay = 0;
			messageQueued = false;
			messageProgress = 0;
			messageState = 1;
			messageX = MathUtil.scaled(28);
		}
	}

	/*=========================================================================================*/
	public static final void paintMessages(Graphics graphics) {
		if (mode != 1) {
			updateState();
		}

		// State 1 draws nothing. The box appears only from state 2 on.
		if (messageState != 0 && messageState != 1) {
			paintMessageBox(graphics);
		}
	}

	/*=========================================================================================*/
	public static final void paintMessageBox(Graphics graphics) {
		// messageProgress is fixed-point. The box grows upward from y 216 by that many pixels.
		int boxH = MathUtil.fixedToInt(messageProgress);
		final int boxY = 216 - boxH;
		int textY = boxY + 5;

		GameView.clipToBuffer(graphics);

		// body
		graphics.setColor(0x000000);
		graphics.fillRect(0, boxY, 168, boxH);

		// borders
		graphics.setColor(0xFF,0,0);
		graphics.drawLine(0, boxY, 168, 216 - boxH);
		graphics.drawLine(0, boxY + 2, 168, 216 - boxH + 2);

		int iconY = boxY - 5;
		if ((stateFlags & 0x200000) != 0) {
			graphics.setColor(0x000000);
			graphics.fillRect(2, iconY, 23, 23);
			graphics.setColor(0xFF,0,0);
			graphics.drawRect(2, iconY, 23, 23);
			graphics.clipRect(3, iconY + 1, 22, 22);
			drawSlider(graphics, 0x00FF, 3, 22, iconY + 1, 22, 2, 0); 
			GameView.clipToBuffer(graphics);
		} else {
			// draw icon
			graphics.drawImage(radioIconImage, 2, iconY, 20);
		}

		graphics.clipRect(28, textY, 176, 216);

		String str;
		if (prevMessageText == null) {
			str = MathUtil.labels[messageId];
		} else {
			// Staged text is drawn in front of the label.
			str = new StringBuffer().append(prevMessageText).append(MathUtil.labels[messageId]).toString();
		}

		distanceCounter = MathUtil.textPainter.drawText(graphics, str, MathUtil.fixedToInt(messageX), textY, (byte) 4);
		// Remembers which message was on screen when the key was pressed.
		if ((GameView.pressed & 0x400) != 0) {
			nextPhaseCode = messageId;
		}
	}
	


}
