/**
 * Results screen reached after a round. Its constructor reads the level and scores, checks whether
 * the combined score earns a place in the ranking, records it, saves, and builds six summary
 * lines. update advances the tweens and the tick count. handleInput sends keys to the option list
 * or to the quit or play-again confirm dialog, chosen by menuState. paint draws the frame, the
 * summary, three ranking rows around the new entry and the options, and adds a tween-sized confirm
 * box when a dialog is open. Continue, play again and quit act on the game screen taken from
 * Clock.currentScreen.
 */
final class MainMenuScreen extends BaseScreen2 {

	BlinkGameScreen gameScreen;
	static Hero background;

	String[] summaryLines;
	int currentLevel;
	/**
	 * Static and set outside this class; scoreValue is bestScore plus twice the bonus.
	 */
	static int bestScore;
	static int bonus;
	int scoreValue;
	int playerScore;
	boolean hasRecord;
	int rank;
	/**
	 * Static; playAgain and quitToGameSelect set it to 0, and it must be under 3 for Continue to
	 * be offered.
	 */
	static int dialogState;
	static boolean canContinue;
	int menuState;
	AimGauge tweens;
	static int selectedIndex;
	/**
	 * In both confirm dialogs choice 0 confirms; setMenuState starts each dialog on choice 1.
	 */
	static int selectedMode;
	/**
	 * pageIndex is only stored. tickCount counts update calls, gates input for the first 10 ticks
	 * and times the blinking in paint.
	 */
	int pageIndex, tickCount;

	private void loadState() {
		// Clock.currentScreen must still be the game screen here, or the cast throws
		// ClassCastException.
		gameScreen = (BlinkGameScreen) Clock.currentScreen;
		currentLevel = GameData2.currentLevel;
		canContinue = false;
		// The Continue option appears only while dialogState is below 3 and more than one round has
		// been played.
		if ((dialogState < 3) && (gameScreen.roundCount > 1)) {
			canContinue = true;
		}
		playerScore = GameData2.currentScore(); // player score
		// For example, bestScore 500 and bonus 40 give scoreValue 580.
		scoreValue = bestScore + (bonus * 2);
		// A negative rank means no record. The rank is taken before recordResult calls recordScore.
		rank = GameData2.findRank(currentLevel, scoreValue);
		hasRecord = rank >= 0;
		if (hasRecord) {
			Game.playSound(341, false); // new record
		} else {
			Game.playSound(339, false); // no record!
		}
		// The score is written first, the labels are then formatted, and save(false) stores the
		// result.
		recordResult();
		buildLabels();
		GameData2.save(false);
	}

	/**
	 * Update score
	 */
	private void recordResult() {
		if (hasRecord) {
			GameData2.recordScore(currentLevel, scoreValue, GameData2.playerName);
		}
		// The bonus is added whether or not a new record was set.
		GameData2.addScore(bonus);
	}

	private void buildLabels() {
		// The six lines form label/value pairs: paint draws even indices left-aligned and the odd
		// value beneath each one right-aligned.
		summaryLines = new String[6];
		summaryLines[0] = TextRenderer.getString(132);
		summaryLines[1] = "^1" + Game.toDisplayString(bestScore + "") + TextRenderer.getString(134);
		// The bonus line shows the bonus followed by the multiplier 2, matching the doubling in
		// scoreValue.
		summaryLines[2] = TextRenderer.replaceMarkerWithInt(TextRenderer.getString(135), bonus) + " " + 2;
		summaryLines[3] = "^1" + Game.toDisplayString((bonus * 2) + "") + TextRenderer.getString(134);
		summaryLines[4] = TextRenderer.getString(133);
		summaryLines[5] = "^1" + Game.toDisplayString(scoreValue + "") + TextRenderer.getString(134);
	}

	public MainMenuScreen(boolean fresh) {
		super.fromMenu = fresh;
		selectedIndex = 0;
		clearInput();
		// Slots 4 and 5 restart whenever a selection moves; paint reads slot 4 as the horizontal
		// offset of the selected option.
		tweens = new AimGauge(6);
		// Slots 0 and 1 animate the dialog box's left and right edges around centerX, and slots 2
		// and 3 its top and bottom around centerY.
		tweens.setTween(0, Game.centerX - 16, 6, 80, 90, 40);
		tweens.setTween(1, Game.centerX + 16, 121, 80, 90, 40);

		tweens.setTween(2, Game.centerY - 16, 15, 80, 90, 40);
		tweens.setTween(3, Game.centerY + 16, 119, 80, 90, 40);
		Game.setSoftKeys(4, 3);
		setMenuState(0);
		loadState();
		// background is static and may be null; when present it gets the same mode 16 and state 8
		// that resetPlayer gives the player's hero.
		if (background != null) {
			background.setTrailVisible(false);
			background.setShowShots(false);
			background.reset();
			background.setMode(16);
			background.setState(8);
		}
		// handleInput ignores keys until tickCount reaches 10.
		tickCount = 0;
	}

	/**
	 * Reset the input state
	 */
	private static void clearInput() {
		Game.clearKeys();
		(new int[1])[0] = -1;
	}

	final void handleTransition(int buttonId) {
	}

	final void setPageIndex(int pageId) {
		pageIndex = pageId;
	}

	final void handleInput() {
		// Soft-key commands are turned into key codes first: command 2 becomes -5, which confirms,
		// and command 1 becomes 8, which closes a dialog.
		if (Game.pendingCommand() == 2) {
			Game.keyCode = -5;
		} else if (Game.pendingCommand() == 1) {
			Game.keyCode = 8;
		}
		if (tickCount < 10) {
			return;
		}
		switch (menuState) {
		case 0:
			updateOptions();
			return;
		case 1:
			updateQuitDialog();
			return;
		case 2:
			updatePlayAgainDialog();
			return;
		default:
			return;
		}
	}

	private void updateOptions() {
		// -5 and 53 confirm, while -2/56 and -1/50 step the highlight through Game.prevIndex and
		// Game.nextIndex over the number of options.
		switch (Game.keyCode) {
		case -5:
		case 53:
			// With Continue shown, index 0 continues, 1 opens play-again and 2 opens quit. Without
			// it, 0 plays again at once and 1 opens quit. The assignment after setMenuState
			// overrides its default, so play-again opens on choice 0 and quit on choice 1.
			if (canContinue) {
				switch (selectedIndex) {
				case 0: {
					pendingState = 2;
					continueGame();
				}
					return;
				case 1:
					setMenuState(2);
					selectedMode = 0;
					return;
				case 2:
					setMenuState(1);
					selectedMode = 1;
					return;
				}
				return;
			}
			switch (selectedIndex) {
			case 0: {
				playAgain();
			}
				return;
			case 1:
				setMenuState(1);
				selectedMode = 1;
			default:
				return;
			}
		case -2:
		case 56:
			Game.playSound(-1, false);
			if (canContinue) {
				// The option count is three with Continue offered and two otherwise.
				selectedIndex = Game.prevIndex(selectedIndex, 3);
			} else {
				selectedIndex = Game.prevIndex(selectedIndex, 2);
			}
			tweens.setTween(4, -8, 0, 60, 60, 80);
			return;
		case -1:
		case 50:
			Game.playSound(-1, false);
			if (canContinue) {
				selectedIndex = Game.nextIndex(selectedIndex, 3);
			} else {
				selectedIndex = Game.nextIndex(selectedIndex, 2);
			}
			tweens.setTween(4, -8, 0, 60, 60, 80);
			return;
		default:
		}
	}

	private void updateQuitDialog() {
		switch (Game.keyCode) {
		case -5:
		case 53:
			// Choice 0 quits; the other choice closes the dialog, and so does key 8.
			if (selectedMode == 0) {
				quitToGameSelect();
			} else {
				setMenuState(0);
			}
			return;
		// -4/54 and -3/52 toggle between the two choices and restart tween slot 5.
		case -4:
		case 54:
			Game.playSound(-1, false);
			selectedMode = Game.prevIndex(selectedMode, 2);
			tweens.setTween(5, -8, 0, 60, 60, 80);
			return;
		case -3:
		case 52:
			Game.playSound(-1, false);
			selectedMode = Game.nextIndex(selectedMode, 2);
			tweens.setTween(5, -8, 0, 60, 60, 80);
			return;
		case 8:
			setMenuState(0);
			return;
		default:
		}
	}

	private void updatePlayAgainDialog() {
		switch (Game.keyCode) {
		case -5:
		case 53:
			// Same keys as the quit dialog, but confirming choice 0 restarts the level.
			if (selectedMode == 0) {
				playAgain();
			} else {
				setMenuState(0);
			}
			return;
		case -4:
		case 54:
			Game.playSound(-1, false);
			selectedMode = Game.prevIndex(selectedMode, 2);
			tweens.setTween(5, -8, 0, 60, 60, 80);
			return;
		case -3:
		case 52:
			Game.playSound(-1, false);
			selectedMode = Game.nextIndex(selectedMode, 2);
			tweens.setTween(5, -8, 0, 60, 60, 80);
			return;
		case 8:
			setMenuState(0);
			return;
		default:
		}
	}

	/**
	 * The caller sets pendingState to 2 first; this zeroes roundPoints, then advances to the next
	 * level and resets the stage on the held game screen.
	 */
	private void continueGame() {
		Game.setSoftKeys(1, 4);
		gameScreen.roundPoints = 0;
		// currentLevel is read only after advanceLevel and resetStage have run.
		gameScreen.advanceLevel();
		gameScreen.resetStage();
		Game.startMusic(GameData2.currentLevel);
	}

	private void playAgain() {
		// Resetting dialogState lets Continue be offered again later; unlike continueGame, the
		// current level restarts instead of advancing.
		dialogState = 0;
		pendingState = 2;
		gameScreen.restartLevel();
		gameScreen.resetStage();
		Game.startMusic(GameData2.currentLevel);
	}

	private void quitToGameSelect() {
		dialogState = 0;
		// Clears both slot references on the game screen before stage 14 starts; handleTransition
		// does nothing here.
		gameScreen.slotLeft = null;
		gameScreen.slotRight = null;
		handleTransition(0);
		Clock.startStage(14, true);
	}

	/**
	 * The option list uses soft keys 4 and 3; both dialogs use 2 and 3 and start on choice 1.
	 */
	private void setMenuState(int stateId) {
		menuState = stateId;
		switch (menuState) {
		case 0:
			Game.setSoftKeys(4, 3);
			return;
		case 1:
			selectedMode = 1;
			Game.setSoftKeys(2, 3);
			return;
		case 2:
			selectedMode = 1;
			Game.setSoftKeys(2, 3);
		default:
			return;
		}
	}

	final void update() {
		tweens.update();
		tickCount++;
	}

	/**
	 * lets draw this stuff o.o
	 */
	@Override
	final void paint() {
		Game.backdrop.drawPlain(Game.graphics, 38, 64,
				64);
		Game.graphics.setColor(3601407);
		Game.graphics.fillRect(3, 12, 122, 110);
		Game.graphics.setColor(16777215);
		// The white strips draw the outer frame and the dividers at y 63 and 95 between the
		// summary, ranking and options areas.
		Game.graphics.fillRect(4, 13, 120, 2);
		Game.graphics.fillRect(4, 63, 120, 2);
		Game.graphics.fillRect(4, 95, 120, 2);
		Game.graphics.fillRect(4, 121, 120, 2);
		Game.graphics.fillRect(4, 13, 2, 108);
		Game.graphics.fillRect(122, 13, 2, 108);

		Game.menuImages.drawAnchored(Game.graphics, 141, Game.centerX, 5, 17);
		// summary
		Game.textRenderer.setColor(0);
		// For i = 2 the label sits at y 32 and its value at y 39, right-aligned at x 115; anchors
		// 20 and 24 are TOP|LEFT and TOP|RIGHT.
		for (int i = 0; i < this.summaryLines.length; i += 2) {
			Game.textRenderer.drawStringAt(Game.graphics, this.summaryLines[i], 13, 18 + (i * 7), 20);
			Game.textRenderer.drawStringAt(Game.graphics, this.summaryLines[i + 1], 115, 18 + ((i + 1) * 7), 24);
		}
		// ranks!
		int rankScores[] = GameData2.scores;
		String rankNames[] = GameData2.names;
		// Shows three rows starting one above the rank, capped at 7 so the last row never passes
		// index 9: rank 0 shows 0..2, rank 5 shows 4..6, rank 9 shows 7..9, and a negative rank
		// shows 0..2.
		int rankStart = Math.max(0, rank - 1); // go 1 before what it seen
		rankStart = Math.min(rankStart, 7); // don't go bigger than limit
		// When the new rank is among the shown rows, the heading uses color 0 while tickCount mod
		// 8 is 3 to 7 and color 2 otherwise; the ranked row below blinks the other way round.
		if ((rank >= rankStart) && (rank < rankStart + 3) && (tickCount % 8 >= 3)) {
			Game.textRenderer.drawString(Game.graphics, TextRenderer.getString(131), Game.centerX, 67, 17, 0);
		} else {
			Game.textRenderer.drawString(Game.graphics, TextRenderer.getString(131), Game.centerX, 67, 17, 2);
		}

		for (int i = rankStart; i < rankStart + 3; i++) {
			if ((i == rank) && (tickCount % 8 >= 3)) {
				Game.textRenderer.setColor(2);
			} else {
				Game.textRenderer.setColor(0);
			}
			// The three rows land at y 73, 79 and 85, and the shown positions are 1-based.
			Game.textRenderer.drawStringAt(Game.graphics, (i + 1) + ". " + rankNames[i], 13, 79 + ((i - rankStart) * 6) - 6, 20);
			Game.textRenderer.drawString(Game.graphics, Game.toDisplayString(rankScores[i] + ""), 115, 79 + ((i - rankStart) * 6) - 6, 24,
					1);
		}

		int[] optionIds;
		if (canContinue) {
			// The option ids follow the same order as selectedIndex in updateOptions; without
			// Continue, the first id is left out.
			optionIds = new int[] { 137, 138, 139 };
		} else {
			optionIds = new int[] { 138, 139 };
		}
		for (int i = 0; i < optionIds.length; i++) {
			if (selectedIndex == i) {
				int offset = tweens.getValue(4);
				// Only the selected option slides by the tween offset and gets a highlight behind
				// it.
				Game.drawHighlight(26 + offset, 101 + (7 * i), TextRenderer.getString(optionIds[i]), Game.textRenderer, false);
				Game.textRenderer.drawString(Game.graphics, TextRenderer.getString(optionIds[i]), 26 + offset, 101 + (7 * i), 20, 2);

			} else {
				Game.textRenderer.drawString(Game.graphics, TextRenderer.getString(optionIds[i]), 26, 101 + (7 * i), 20, 1);
			}
		}
		// If slots 0 and 1 read 10 and 110, the box starts at x 27 with width 66, inset 17 from
		// each edge; height likewise drops 20 from the top and from the bottom.
		int boxX = tweens.getValue(0) + 20 - 3;
		int boxY = tweens.getValue(2) + 40 - 20;
		int boxW = (tweens.getValue(1) - tweens.getValue(0) - 40) + 6;
		int boxH = (tweens.getValue(3) - tweens.getValue(2) - 80) + 40;
		if (menuState != 0) {
			Game.drawPanel(boxX, boxY, boxW, boxH, 2);
			Game.textRenderer.setColor(0);
		}
		// Dialog 1 shows text 146 (quit) and dialog 2 shows text 145 (play again); both draw the
		// two-way choice below the text.
		if (menuState == 1) {
			Game.textRenderer.clearFlag();
			Game.textRenderer.drawStringWidth(Game.graphics, TextRenderer.getString(146), Game.centerX, 44, 80, 100, 17, false);
			Game.drawChoice(Game.centerX - 16, 80, 32, selectedMode);
			return;
		} else if (menuState == 2) {
			Game.textRenderer.clearFlag();
			Game.textRenderer.drawStringWidth(Game.graphics, TextRenderer.getString(145), Game.centerX, 44, 80, 100, 17, false);
			Game.drawChoice(Game.centerX - 16, 80, 32, selectedMode);
		}
	}
}
