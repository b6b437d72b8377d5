final class GameScreen2 extends BlinkGameScreen
{
	int phaseTable[][];
	int lowEnemyTable[][];
	int spawnCooldown;
	final void handleKey(int key) {
	}

	private void initStage(int level) {
		stage = level;
		difficulty = stage;
		// Above stage 20, difficulty is 18 plus a random offset. This keeps the phaseTable rows in
		// use bounded however high stage climbs.
		if (20 < stage)
			difficulty = 18 + Game.random(3);
		phaseIndex = 0;
		scrollTotal = 0;
		score = 0;
		scrollX = 0;
		viewY = 30;
		state = 0x01;
		hitFlag = false;
		levelEnded = false;
		enemyList.clear();
		itemList.clear();
		heldItem = new AnimatedScreen();
		heldItem.setRenderer(stageView);
		itemList.add(heldItem);
		pickupList = null;
		pickupList = new LinkList();
		resetHud();
		player.resetPlayer();
	}

	final void changeState(int level) {
		stage = level;
		setState(1000);
	}

	final void advanceLevel() {
		// This must come before setState(1000), because initStage zeros scrollTotal. Distance
		// then carries over: offset 300 plus 120 scrolled gives 420 on the HUD.
		stageOffset = stageOffset + scrollTotal;
		resetStage();
		this.setState(1000);
	}

	private void initGame() {
		if (0 == GameData2.selGameMode)
			stage = 1;
		else
			stage = 6;
		stageOffset = 0;
		difficulty = stage;
		if (20 < stage) {
			difficulty = 18 + Game.random(3);
		}
		levelEnded = false;
		phaseIndex = 0;
		Game.setSoftKeys(1, 4);
	}

	final void restartLevel() {
		// This runs at loading step 6, after initGame, so its choice of first stage is the one
		// that holds.
		if (1 == GameData2.selGameMode)
			stage = 1;
		else
			stage = GameData2.startStage;
		stageOffset = 0;
		difficulty = stage;
		if (20 < stage) {
			difficulty = 18 + Game.random(3);
		}
		levelEnded = false;
		phaseIndex = 0;
		this.setState(1000);
		Game.setSoftKeys(1, 4);
		player.resetPlayer();
	}

	/**
	 * The parameter hides the field state, so only screenState changes here. A case may overwrite
	 * screenState again, as 1005 does.
	 */
	final void setState(int state) {
		screenState = state;
		switch (screenState) {
			case 1000:
				initStage(stage);
				scrollSpeed = 1;
				if (0 != GameData2.selGameMode)
					scrollSpeed *= 2;
				boardOffset = 0;
				gameOver = false;
				stateCounter = 5;
				break;

			case 1001:
				Game.startMusic(GameData2.currentLevel);
				int randomY = 20 + Game.random(110);
				pickupList.add(new Pickup(this, 148, randomY, -5, Game.randomRange(0, 4), 0));
				break;
			case 1002:
				setRound(scrollTotal + stageOffset, score);

				break;

			case 1005:
				stage++;
				if (99 < stage)
					stage = 99;
				difficulty = stage;
				if (20 < stage) {
					difficulty = 18 + Game.random(3);
				}
				phaseIndex = 0;
				resetHud();
				player.fastFall();
				startFade();
				// This is set directly rather than through setState(1001), so the next stage
				// starts without startMusic and without the extra pickup that case adds.
				screenState = 1001;
				break;

			case 1008:
				// If hasElapsed(5000) is false the hit does not end the run: advanceLevel restarts
				// the level at once and leaves 1008 again.
				if (hasElapsed(5000)) {
					stateCounter = 0;
					player.startTimer(2048, 10);
					Game.playSound(-1, false);
					Game.playSound(339, false);
				} else {
					markRetry();
					advanceLevel();
				}
				break;

			case 1009:
				stateCounter = 0;
				Game.playSound(341, false);
				break;
		}
	}

	public final void updateCountdown() {
		super.updateCountdown();
		scrollX += 6;
		backLayer.tick();
		player.update();
		updatePickups();
		updateItems();
	}

	public final void update() {
		switch (screenState) {
			case 1001:
				// setState(1009) does not end this case. The rest of the frame still runs, and
				// checkTransitions may still switch to 1005 or 1008.
				if (GameData2.isGoalReached(score)
						&& GameData2.selGameMode == 0) {
					setState(1009);
					player.grounded = true;
					player.invincible = true;
				}

				scrollTotal += scrollSpeed;

				// Above height 100 the view follows the player, so lastY 40 gives viewY -30 and
				// lastY 100 the resting 30.
				if (100 > player.lastY) {
					viewY = player.lastY - 70;
				} else {
					viewY = 30;
				}
				scrollX += 6;
				backLayer.tick();
				player.update();
				updateEnemies();
				updatePickups();
				updateItems();
				checkTransitions();
				break;

			case 1005:
				return;

			case 1007:
				// One loading step every fifth frame, with a GC in between
				if (initCounter >= 5) {
					initCounter = 0;
					// Steps must keep this order. restartLevel in step 6 reaches initStage and
					// resetHud, which use phaseTable, stageView, player and both lists, all created
					// in steps 0 to 3.
					switch (stepIndex) {
						case 0:
							phaseTable = (int[][]) ObjectReader.load(49);
							lowEnemyTable = (int[][]) ObjectReader.load(50);
							stageView = new SpriteRenderer(Game.loadSpriteData(6));
							stageView.startAnims(7, 0, 0, true);
							break;
                        case 1:
                            backLayer = new ObstacleField(Game.graphics);
                            backLayer.reset();
                            break;

                        case 2:
							player = new PlayerActor(Game.graphics);
							break;
						case 3:
							enemyList = new LinkList();
							itemList = new LinkList();
							initResources();
							if (digitSprite == null) {
								digitSprite = new SpriteRenderer(Game.loadSpriteData(37));
							}
							if (iconSprite == null) {
								iconSprite = new SpriteRenderer(Game.loadSpriteData(38));
							}
							Game.finishLoad();
							break;
						case 4:
							System.gc();
							break;
						case 5:
							Game.releaseCaches();
							Game.finishLoad();
							break;
						case 6:
							restartLevel();
							// restartLevel leaves screenState at 1000 through setState, so it
							// is set back to keep the loading screen running.
							screenState = 1007;
							break;
						case 100:
							screenState = 1000;
							break;
					}
					Assets.cleanup();
					// Starting from -2, the counter stops at 9, so steps 7 to 9 match no case and
					// only call Assets.cleanup.
					if (9 > stepIndex) {
						stepIndex++;
						return;
					}
				} else {
					System.gc();
					initCounter++;
					return;
				}
				break;

			case 1008:
				gameOver = true;

				if (70 > player.lastY) {
					viewY = player.lastY - 70;
				} else {
					viewY = 0;
				}

				// While the player is above the floor line, the scene scrolls back six per frame.
				// Objects whose posX is below -200 are removed.
				if (player.lastY < 113) {
					scrollX -= 6;

					backLayer.objects.resetToHead();
					while (null != backLayer.objects.cursor) {
						backLayer.objects.cursor.lastX += 6;
						if (-200 > backLayer.objects.cursor.posX)
						{
							backLayer.objects.removeCurrent();
						} else {
							if (backLayer.objects.cursor == backLayer.objects.tail) {
								break;
							}
							backLayer.objects.stepForward();
						}
					}
				}

				advanceEffects();

				pickupList.resetToHead();
				while (null != pickupList.cursor) {
					pickupList.cursor.handleEvent(16, player.lastX, player.lastY, 0);
					pickupList.cursor.update();
					if (-1 == pickupList.cursor.state) {
						pickupList.removeCurrent();
					} else {
						if (pickupList.cursor == pickupList.tail) {
							break;
						}
						pickupList.stepForward();
					}
				}

				updateEnemies();
				player.update();
				// This slides the board that drawScoreBoard draws at x 12 + boardOffset.
				boardOffset += 3;

				if (player.animState == 9 && player.animator.isAnimDone(player.animState))
					player.setAnimState(10, true);

				if (player.lastY < 113) {
					// keep animating
				} else {
					if (player.animState != 11)
						player.setAnimState(11, false);

					// Clamp to the floor line
					player.lastY = 113;
					// The death sequence ends only once animation 11 reports loaded. The round is
					// then recorded with the distance including earlier levels.
					if (player.animState == 11 && player.animator.isAnimDone(player.animState)) {
						setState(1002);
						player.boost();
					}
				}

				break;

			case 1009:
				backLayer.tick();
				advanceEffects();
				pickupList.resetToHead();
				while (null != pickupList.cursor) {
					pickupList.cursor.handleEvent(16, player.lastX, player.lastY, 0);
					pickupList.cursor.update();
					if (-1 == pickupList.cursor.state) {
						pickupList.removeCurrent();
					} else {
						if (pickupList.cursor == pickupList.tail) {
							break;
						}
						pickupList.stepForward();
					}
				}
				updateEnemies();
				updateItems();
				scrollX += 6;
				player.update();

				itemList.resetToHead();
				// This relies on updateItems keeping at least one item. The player's x then
				// follows the head item at 15 ahead.
				itemList.cursor.posX += 4;
				player.lastX = itemList.cursor.posX + 15;
				stateCounter++;

				if (50 <= stateCounter) {
					GameData2.finish(true);
				}
				break;
		}
	}

	public final void handleInput() {
		switch (screenState) {
			case 1001:
				if (Game.keyCode == -5
						|| Game.keyCode == 53
						|| Game.keyCode == -1
						|| Game.keyCode == 50) {

					// 53 and 50 are the MIDP keypad 5 and 2. With fewer than ten items, heldItem
					// is launched in state 1000, or a new one is made and launched.
					// beginTimer runs in either case.
					if (10 > itemList.getSize()) {
						if (null != heldItem) {
							heldItem.state = 1000;
							heldItem = null;
						} else {
							heldItem = new AnimatedScreen();
							heldItem.setRenderer(stageView);
							heldItem.state = 1000;
							itemList.add(heldItem);
						}
						Game.playSound(-1, false);
					}
					beginTimer();
				}
				break;

			case 1007:
				handleFireKey(stepIndex, 9);
				return;
		}
	}

	final void paint() {
		switch (screenState) {
			case 1000:
			case 1001:
				backLayer.paint(Game.graphics, scrollX, viewY);
				drawEnemies();
				if (!gameOver)
					drawItems();
				// During a retry the player blinks, drawn only on even ticks.
				if (!isRetryActive()
						|| Clock.frame % 2 == 0)
					drawPlayer();
				drawPickups();
				paintWarning(player.lastX + 10, player.lastY - viewY - 35);
				drawHud(stage, scrollTotal + stageOffset);
				if (1 == GameData2.selGameMode)
					drawBar(stageTime, stageLength, 2, 11);
				particles.paintAll(Game.graphics, scrollX, viewY);
				break;

			case 1007:
				drawLoading(stepIndex, 9, GameData2.currentLevel);
				break;

			case 1002:
			case 1008:
				backLayer.paint(Game.graphics, scrollX, viewY);
				drawEnemies();
				drawPickups();
				// setState(1008) zeroed stateCounter. The overlay is painted once, then one
				// step per frame while state is 256.
				if (0 == stateCounter) {
					Game.drawFlash(Game.graphics);
					stateCounter++;
				}
				if (256 == player.hero.state) {
					Game.drawFade(Game.graphics, stateCounter - 1);
					stateCounter++;
				}
				drawScoreBoard();
				drawPlayer();
				drawHud(stage, scrollTotal + stageOffset);
				if (1 == GameData2.selGameMode)
					drawBar(stageTime, stageLength, 2, 11);
				particles.paintAll(Game.graphics, scrollX, viewY);
				break;

			case 1009:
				backLayer.paint(Game.graphics, scrollX, viewY);
				drawEnemies();
				drawItems();
				drawPickups();
				drawPlayer();
				drawHud(stage, scrollTotal + stageOffset);
				paintTitle();
				if (1 == GameData2.selGameMode)
					drawBar(stageTime, stageLength, 2, 11);
				particles.paintAll(Game.graphics, scrollX, viewY);
				break;
		}
		totalScore = scrollTotal + stageOffset;
	}

	private boolean checkTransitions() {
		boolean changed = false;

		switch (state) {
			case 0x01:
				if (true == levelEnded) {
					setState(1005);
					levelEnded = false;
					changed = true;
				}
				break;
		}

		switch (state) {
			case 0x01:
				if (!Settings.invincible) {
					if (true == hitFlag) {
						setState(1008);
						changed = true;
					}
				}
				break;
		}

		return changed;
	}

	private void drawPlayer() {
		if (0 < BlinkGameScreen.pendingBonus)
			paintSlotFlash(player.lastX + 10, player.lastY - viewY - 10);
		player.draw(Game.graphics, scrollX, viewY);
		paintHint(player.lastX + 5, player.lastY - viewY - 60);
		paintTimer();
	}

	private void drawScoreBoard() {
		stageView.advanceAnim(2);
		stageView.drawAnchoredSized(Game.graphics, 2, 12 + boardOffset, 120 - viewY, 20);
	}

	private void updateItems() {

		itemList.resetToHead();
		while (null != itemList.cursor) {
			itemList.cursor.update();
			if (player.lastY + 20 >= itemList.cursor.lastY) {
				if (1000 == itemList.cursor.state) {
					player.jump(-11);
					player.startTimer(64, 33);
					itemList.cursor.handleEvent(3, itemList.cursor.posX, player.lastY + 10, 0);
					itemList.cursor.handleEvent(19, 0, 0, 0);
				}
				if (999 == itemList.cursor.state) {
					player.startTimer(64, 33);
				}
			}
			if (-1 == itemList.cursor.state) {
				itemList.removeCurrent();
			} else {
				if (itemList.cursor == itemList.tail)
					break;
				itemList.stepForward();
			}
		}
		// The list is never empty after this. State 1009 in update and drawItems both read
		// itemList.cursor right after resetToHead.
		if (0 == itemList.size) {
			heldItem = new AnimatedScreen();
			heldItem.setRenderer(stageView);
			itemList.add(heldItem);
		}
	}

	private void drawItems() {
		int bestY = 128;
		Actor nearest;

		itemList.resetToHead();
		// With several items only the highest one is drawn
		if (itemList.cursor != itemList.tail) {
			nearest = itemList.cursor;
			for (int i = 0; i < itemList.size; i++) {
				if (itemList.cursor.lastY < bestY) {
					bestY = itemList.cursor.lastY;
					nearest = itemList.cursor;
				}
				itemList.stepForward();
			}
			itemList.setCursor(nearest);
			itemList.cursor.draw(Game.graphics, scrollX, viewY + 0);
			return;
		}

		while (null != itemList.cursor) {
			itemList.cursor.draw(Game.graphics, scrollX, viewY + 0);
			if (itemList.cursor == itemList.tail) {
				break;
			}
			itemList.stepForward();
		}
	}

	private void resetHud() {
		int i;

		stageTime = 0;
		stageLength = 0;
		for (i = 0; i < 4; i++) {
			// This sums the countdowns of the four phases, rows difficulty*5 to difficulty*5+3;
			// difficulty 2 reads rows 10 to 13. drawBar compares stageTime, which rises once per
			// spawnEnemies call, against this total.
			stageLength += phaseTable[difficulty * 5 + i][0];
		}
	}

	private void loadStageParams(int difficultyLevel, int phase) {
		// Row difficultyLevel*5+phase holds ten phase values. lowEnemyTable is indexed by
		// difficultyLevel alone, so the low enemy period is the same in every phase of one
		// difficulty.
		countdown = phaseTable[difficultyLevel * 5 + phase][0];
		spawnInterval = phaseTable[difficultyLevel * 5 + phase][1];
		baseSpeed = phaseTable[difficultyLevel * 5 + phase][2];
		accelChance = phaseTable[difficultyLevel * 5 + phase][3];
		waveSize = phaseTable[difficultyLevel * 5 + phase][4];
		kind1Chance = phaseTable[difficultyLevel * 5 + phase][5];
		kind2Chance = phaseTable[difficultyLevel * 5 + phase][6];
		kind3Chance = phaseTable[difficultyLevel * 5 + phase][7];
		kind4Chance = phaseTable[difficultyLevel * 5 + phase][8];
		pickupChance = phaseTable[difficultyLevel * 5 + phase][9];
		lowEnemyPeriod = lowEnemyTable[difficultyLevel][0];

		spawnCooldown = spawnInterval;
		lowEnemyTimer = lowEnemyPeriod;
	}

	int initCounter = 0;
	int countdown;
	int spawnInterval;
	int baseSpeed;
	int accelChance;
	int waveSize;
	int kind1Chance;
	int kind2Chance;
	int kind3Chance;
	int kind4Chance;
	int pickupChance;
	int lowEnemyPeriod;
	int lowEnemyTimer;

	private void spawnLowEnemy() {

		lowEnemyTimer--;
		// With lowEnemyPeriod 0 or less, this spawns an actor on every call.
		if (0 < lowEnemyTimer) return;
		lowEnemyTimer = lowEnemyPeriod;

		EnemyActor enemy = new EnemyActor(Game.randomRange(117, 130), 0, 6, 0, 0);
		enemy.setAnimator(stageView, 10);
		enemyList.add(enemy);
	}

	final void paintSlotEffect(int frame, int x, int y, int extra) {
		effectSprite.drawIndexed(Game.graphics, extra, frame, x);
	}

	final void drawPickupEffect(int x, int y, int age) {
		if (age < 9)
			effectSprite.drawPlain(Game.graphics, 6 + age, x, y);
	}

	private void spawnEnemies() {
		int kind, startSpeed;
		EnemyActor enemy;

		countdown--;
		stageTime++;
		// countdown starts at 0, so the first call loads phase 0. Phases 0 to 3 load in turn, and
		// the call after phase 3 runs out ends the level. A call that loads a phase spawns
		// nothing.
		if (0 > countdown) {
			if (3 < phaseIndex)
				levelEnded = true;
			else {
				loadStageParams(difficulty, phaseIndex);
				phaseIndex++;
			}
			return;
		}

		spawnCooldown--;
		// A wave spawns every spawnInterval calls, or on every call if spawnInterval is 0 or less.
		if (0 < spawnCooldown) return;
		spawnCooldown = spawnInterval;
		int i;
		int speedStep = 0;
		for (i = 0; i < waveSize; i++) {

			startSpeed = baseSpeed + (2 + Game.random(2));

			speedStep = 0;
			if (accelChance > Game.random(100)) {
					speedStep = 2 + Game.random(3);
			}

			kind = 0;
			// These chances are chained: kind2Chance is tried only when kind1Chance fails, and so
			// on, so each later kind is rarer than its number alone. When all fail, kind stays 0.
			if (kind1Chance > Game.random(100))
				kind = 1;
			else if (kind2Chance > Game.random(100))
				kind = 2;
			else if (kind3Chance > Game.random(100))
				kind = 3;
			else if (kind4Chance > Game.random(100))
				kind = 4;

			// pickupChance decides whether this slot becomes a column of two or three pickups
			// instead of an enemy. The first pickup is kind 1 when Game.random(100) returns 80 or
			// more; the others are kind 0.
			if (pickupChance > Game.random(100)) {
                final int pickupY = 20 + Game.random(110);
				pickupList.add(new Pickup(this, 148, pickupY, -5, Game.randomRange(0, 4), Game.random(100) < 80 ? 0 : 1));
				pickupList.add(new Pickup(this, 168, pickupY, -5, Game.randomRange(0, 4), 0));
				if (Game.random(100) < 50)
					pickupList.add(new Pickup(this, 188, pickupY, -5, Game.randomRange(0, 4), 0));
			} else {
                int anim;
                int spawnY = Game.randomRange(-30, 104) + Game.randomRange(-10, 10);

				if (Game.random(100) < 60) {
					anim = Game.randomRange(4, 7);
				} else
					anim = 8;

                // The last argument grows with wave size: a wave of 3 gives 15 plus
                // Game.random(6).
                enemy = new EnemyActor(spawnY, kind, startSpeed, speedStep, waveSize * 4 + 3 + Game.random(6));
				enemy.setAnimator(stageView, anim);
				enemyList.add(enemy);
			}
		}
	}

	private void updateEnemies() {
		spawnEnemies();

		spawnLowEnemy();

		// This is cleared every frame, so checkTransitions sees only a hit from this frame. A hit
		// counts only when pendingBonus is not positive and the player is not grounded; setting
		// grounded makes it count once.
		hitFlag = false;
		enemyList.resetToHead();
		while (null != enemyList.cursor) {
			enemyList.cursor.handleEvent(16, player.lastX, player.lastY, 0);
			enemyList.cursor.update();
			if (true == enemyList.cursor.hitTest(player.lastX, player.lastY)) {
				if (enemyList.cursor.state != 2) {
					if (0 >= BlinkGameScreen.pendingBonus) {
						if (!player.grounded) {
							hitFlag = true;
							player.grounded = true;
							player.setAnimState(9, false);
							player.jump(-15);
						}
					}

					// Actors in anim states 11, 12, or 15 and above are not switched to state 2 on
					// contact.
					if (((EnemyActor) enemyList.cursor).animState == 0x0c || ((EnemyActor) enemyList.cursor).animState == 0x0b || ((EnemyActor) enemyList.cursor).animState >= 15) {
					} else {
						enemyList.cursor.state = 2;// explode
					}

					// States below 15 move to a variant nine higher, so 4 becomes 13.
					if (((EnemyActor) enemyList.cursor).animState < 15) {
						((EnemyActor) enemyList.cursor).animState += 9;
					}
					((EnemyActor) enemyList.cursor).animator.startAnim(((EnemyActor) enemyList.cursor).animState, true);
				}
			}

			if (-1 == enemyList.cursor.state) {
				enemyList.removeCurrent();
			} else {
				if (enemyList.cursor == enemyList.tail) {
					break;
				}
				enemyList.stepForward();
			}
		}
		if (hitFlag && 1008 != screenState)
			Game.playSound(-1, false);
	}

	private void drawEnemies() {
		enemyList.resetToHead();
		while (null != enemyList.cursor) {
			enemyList.cursor.draw(Game.graphics, scrollX, viewY);
			if (enemyList.cursor == enemyList.tail) {
				return;
			}
			enemyList.stepForward();
		}
	}

	private void updatePickups() {
		Pickup pickup;

		advanceEffects();

		pickupList.resetToHead();
		while (null != pickupList.cursor) {
			pickupList.cursor.handleEvent(16, player.lastX, player.lastY, 0);
			pickupList.cursor.update();
			if (true == pickupList.cursor.hitTest(player.lastX, player.lastY)) {
				pickup = (Pickup) pickupList.cursor;
				// Kind 0 adds a point. Any other kind sets pendingBonus to 120, and while it is
				// positive, updateEnemies ignores enemy contact.
				if (0 == pickup.kind) {
                    score++;
					player.hitCount++;
					Game.playSound(-1, false);
				} else {
					BlinkGameScreen.pendingBonus = 120;
					startHint();
					Game.playSound(-1, false);
				}
				player.slowFall();
			}
			if (-1 == pickupList.cursor.state) {
				pickupList.removeCurrent();
			} else {
				if (pickupList.cursor == pickupList.tail) {
					return;
				}
				pickupList.stepForward();
			}
		}
	}

	private void drawPickups() {
		pickupList.resetToHead();
		while (null != pickupList.cursor) {
			pickupList.cursor.draw(Game.graphics, scrollX, viewY);
			if (pickupList.cursor == pickupList.tail) {
				return;
			}
			pickupList.stepForward();
		}
	}

	ObstacleField backLayer;

	SpriteRenderer stageView;
	int scrollX;
	int viewY;
	int boardOffset;
	boolean gameOver;
	int phaseIndex;
	int state;
	int difficulty;
	int scrollSpeed;
	int stageOffset;
	boolean levelEnded;
	boolean hitFlag;

	PlayerActor player;
	AnimatedScreen heldItem;
	LinkList enemyList;
	LinkList itemList;
	LinkList pickupList;

	int stageTime;
	int stageLength;
	int stage;
	int stateCounter;
	int scrollTotal;
	SpriteRenderer digitSprite;
	SpriteRenderer iconSprite;

	public GameScreen2(boolean fromMenu) {
		super();
		this.fromMenu = fromMenu;
		// This only sets screenState, as setState has no case for 1007. initGame then picks
		// the stage before loading starts.
		setState(1007);
		initGame();
		// Two idle steps run before the first loading step
		stepIndex = -2;
	}
}
