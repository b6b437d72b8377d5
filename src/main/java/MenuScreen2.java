/*
 * Runs the front-end menu as a state machine on integer states. A splash loads resources one group
 * per frame, then come a sound on/off question, a title screen and a logo drop, and then a
 * three-row scrolling main menu with quit, name-entry and reward screens. The constructor picks
 * the first state from the static stage through applyStage. From there, setState does each state's
 * entry work, handleInput reacts to Game.keyCode, update advances one frame and paint draws it.
 * States 8, 9, 12, 13 and 16 to 19 are passed on to sceneView and state 7 to Platform, while the
 * selection lives in GameData2 and the typed name in static fields.
 */
import javax.microedition.lcdui.Image;

final class MenuScreen2 extends BaseScreen2
{
	/**
	 * Id of the link entry. rebuildMenuItems sets it to 10, 11 or 12 by link type, and both input
	 * and drawing find the entry by comparing with it.
	 */
	static int linkItem;

	/**
	 * Full item list. Entries serve as text ids for drawing and as case labels in handleMenuInput,
	 * and index 3 holds the link entry.
	 */
	static int[] menuItems;

	/**
	 * Items actually shown, possibly the very array menuItems. GameData2.selectedIndex indexes
	 * into it.
	 */
	static int[] visibleItems;

	/**
	 * Length of visibleItems, used to wrap the selection and to bound scrollOffset.
	 */
	public static int itemCount;

	/**
	 * Created on demand when the menu or a sub-screen is entered, and dropped by
	 * onStateChange(-1).
	 */
	MenuScreen3 sceneView;

	/**
	 * A true value makes the next entry to state 5 skip its open sound and clears the flag.
	 * applyStage and the sub-screen entries set it.
	 */
	boolean transitioning;

	SpriteRenderer background;

	SpriteRenderer overlay;

	SpriteRenderer arrows;

	SpriteRenderer logo;

	Image arrowImage;

	static int upArrowDx;

	static int upArrowDy;

	static int rightArrowDx;

	static int rightArrowDy;

	/**
	 * Recreated on entering states 4 and 5. setupSprites writes tween indices 0 to 2 on it.
	 */
	AimGauge tweens;

	/**
	 * 0 or 1, toggled by the keys of state 3 and drawn as the selected choice. A value of 1
	 * switches sound off.
	 */
	static int soundChoice;

	int menuY;

	/**
	 * Tween 0's value, copied on each paint in state 4 and passed on again in state 22.
	 */
	int frameIndex;

	int spriteYOffset;

	int spriteXBase;

	int spriteXStep;

	/**
	 * Set by setupSprites. While it is 1, handleMenuInput ignores all keys.
	 */
	static int subMode;

	/**
	 * Counts frames spent in state 5. setupSprites resets it.
	 */
	int frameCounter;

	/**
	 * Reset to 0 by setState and raised at the start of each update, so it counts frames in the
	 * current state. It drives the blinking text and the logo drop timing.
	 */
	int frameTicks;

	/**
	 * Layout of the two-choice dialogs, set again on entering states 3 and 11.
	 */
	static int centerX;

	static int textY;

	static int choiceWidth;

	static int choiceOffsetY;

	/**
	 * Vertical bounds of the framed panel behind sub-screens and name entry.
	 */
	int panelY;

	int panelHeight;

	/**
	 * Index of the item in the top one of the three visible rows. It is reset on entering state 5
	 * and adjusted by drawScrollList.
	 */
	int scrollOffset;

	/**
	 * Letters of the name accepted so far, at most 8.
	 */
	static String committedText;

	/**
	 * committedText plus the letter still being cycled, if any. This is what is shown and what
	 * gets saved.
	 */
	static String inputBuffer;

	/**
	 * Digit whose letter is still pending, or -1 for none.
	 */
	static int lastKey;

	static int charCycleIndex;

	/**
	 * Frames left before the pending letter is committed. appendChar sets it to 15, and update
	 * counts it down in state 20.
	 */
	static int charTimer;

	// Letters cycled through by repeated presses of the number keys 0-9
	static char[][] keypadChars;

	/**
	 * Chooses the first state in applyStage. handleMenuInput sets it to 3 before name entry, and
	 * state 20 checks for 4 to decide where to go next.
	 */
	static int stage;

	/**
	 * Action code made from the last key in state 7. The next update hands it to
	 * Platform.handleKey and clears it to 0.
	 */
	int pendingAction;

	/**
	 * In state 0 it starts at -40 and rises by one per frame, so the splash shows for 40 frames
	 * before steps 0 to 10 load resources. In state 1 it is a plain frame countdown.
	 */
	static int loadStep;

	public static int highlightColor;

	/**
	 * Drops any pending multi-tap letter. Setting lastKey to -1 makes the next key press
	 * start a new letter instead of cycling the old one.
	 */
	private static void resetInput()
	{
		MenuScreen2.charTimer = 0;
		MenuScreen2.lastKey = -1;
		MenuScreen2.charCycleIndex = 0;
		// Restoring from committedText is what discards a pending letter.
		MenuScreen2.inputBuffer = MenuScreen2.committedText;
	}

	private static void commitInput()
	{
		// After this the pending letter is part of the name. Because resetInput sets lastKey to
		// -1, a repeat press of the same digit starts a new letter.
		MenuScreen2.committedText = MenuScreen2.inputBuffer;
		resetInput();
	}

	private static void appendChar(final char ch)
	{
		// The limit checks the committed length, so the buffer never exceeds 8 characters. With
		// "ABCDEFGH" committed, a press is ignored and the timer is not restarted.
		if (MenuScreen2.committedText.length() < 8)
		{
			MenuScreen2.charTimer = 15;
			MenuScreen2.inputBuffer = MenuScreen2.committedText + ch;
		}
	}

	public MenuScreen2(final boolean active)
	{
		this.transitioning = false;
		this.menuY = 0;
		this.arrowImage = null;
		this.panelY = 0;
		this.panelHeight = 0;
		this.scrollOffset = 0;
		this.fromMenu = active;
		Game.setMenuMode(true);
		// applyStage runs rebuildMenuItems first, so itemCount is current before the check below.
		this.applyStage();
		// A saved index past the end resets to the first item, for example index 7 when only six
		// items are visible.
		if (GameData2.selectedIndex < 0 || GameData2.selectedIndex >= MenuScreen2.itemCount)
		{
			GameData2.selectedIndex = 0;
		}
	}

	private void applyStage()
	{
		// Rebuilt on every entry so the hidden item and the link entry follow the current save
		// data and platform.
		rebuildMenuItems();
		switch (MenuScreen2.stage)
		{
		case 0:
			this.setState(0);
			return;
		case 1:
			// The item 13 action in handleMenuInput sets this flag. Taking it here makes the state
			// 5 entry reached through state 1007 skip the open sound.
			if (Game.menuReturnPending)
			{
				Game.menuReturnPending = false;
				this.transitioning = true;
			}
			else
			{
				this.transitioning = false;
			}
			// State 1007 prepares the menu assets on its next update and then enters state 5.
			this.setState(1007);
			return;
		case 2:
			this.setState(1007);
			GameData2.selectedIndex = 0;
			Game.keyCode = -5;
			this.handleInput();
			GameData2.selectedOption = 0;
			return;
		case 3:
			// Stages 3 and 4 open name entry directly.
			this.setState(20);
			return;
		case 4:
			this.setState(20);
			return;
		case 5:
			// Stage 5 opens the reward dialog.
			this.setState(21);
			return;
		case 6:
			this.setState(1007);
			GameData2.selectedIndex = 0;
			Game.keyCode = -5;
			this.handleInput();
			GameData2.selectedOption = 0;
			Game.keyCode = -5;
			this.handleInput();
			return;
		}
	}

	/**
	 * Each filtered array is one shorter than its source. So without a link, linkItem must occur
	 * exactly once in menuItems, and item 4 must occur exactly once when it is to be hidden. A
	 * missing entry throws ArrayIndexOutOfBoundsException. Example: {5, 4, 13, 10, 6, 7, 8, 9}
	 * with no link and shouldHideItem true gives {5, 13, 6, 7, 8, 9}, and itemCount becomes 6.
	 */
	public static void rebuildMenuItems()
	{
		int[] baseItems = null;
		if (!Platform.isLinkEnabled())
		{
			baseItems = new int[MenuScreen2.menuItems.length - 1];
			int j = 0;
			for (int i = 0; i < MenuScreen2.menuItems.length; ++i)
			{
				if (MenuScreen2.menuItems[i] != MenuScreen2.linkItem)
				{
					baseItems[j] = MenuScreen2.menuItems[i];
					++j;
				}
			}
		}
		else
		{
			// For link types 2 and 1, index 3 of menuItems is rewritten so the list and linkItem
			// agree. Other types put 10 in linkItem.
			if (Platform.getLinkType() == 2)
			{
				MenuScreen2.linkItem = 11;
				MenuScreen2.menuItems[3] = 11;
			}
			else if (Platform.getLinkType() == 1)
			{
				MenuScreen2.linkItem = 12;
				MenuScreen2.menuItems[3] = 12;
			}
			else
			{
				MenuScreen2.linkItem = 10;
			}
			// With a link, the full list is shared as it is, not copied.
			baseItems = MenuScreen2.menuItems;
		}
		if (shouldHideItem())
		{
			MenuScreen2.visibleItems = new int[baseItems.length - 1];
			int j = 0;
			for (int i = 0; i < baseItems.length; ++i)
			{
				if (baseItems[i] != 4)
				{
					MenuScreen2.visibleItems[j] = baseItems[i];
					++j;
				}
			}
		}
		else
		{
			MenuScreen2.visibleItems = baseItems;
		}
		MenuScreen2.itemCount = MenuScreen2.visibleItems.length;
	}

	/**
	 * Item 4 selects game mode 1. It stays hidden until the stat at levelCapIndex is non-zero or
	 * there is progress.
	 */
	private static boolean shouldHideItem()
	{
		return GameData2.getValue(GameData.levelCapIndex) == 0 && !GameData2.hasProgress();
	}

	/**
	 * -1 is the teardown call: it drops the tweens, the background and arrows renderers and
	 * sceneView. State 0 releases the splash background, and the other listed states need no work.
	 */
	final void onStateChange(final int state)
	{
		switch (state)
		{
		case -1:
		{
			this.tweens = null;
			if (this.background != null)
			{
				this.background.release();
				this.background = null;
			}
			if (this.arrows != null)
			{
				this.arrows.release();
				this.arrows = null;
			}
			this.sceneView = null;
			break;
		}
		case 3:
		{
			break;
		}
		case 4:
		{
			break;
		}
		case 5:
		{
			break;
		}
		case 0:
		{
			this.background.release();
			this.background = null;
			break;
		}
		}
	}

	/**
	 * Loads what a state needs on entry. Step 0 is the splash sprite, step 3 presets the sound
	 * choice and step 5 prepares the main menu; other steps do nothing.
	 */
	private void loadStageAssets(int step)
	{
		switch (step)
		{
		case 0:
			this.background = new SpriteRenderer(Game.loadSpriteData(39));
			this.background.startAnim(0, false);
			return;
		case 1:
		{
			break;
		}
		case 3:
		{
			MenuScreen2.soundChoice = 1;
			break;
		}
		case 4:
		{
			break;
		}
		case 5:
		{
			this.overlay = null;
			// Each renderer is built only when missing, so sprites already made during the state 0
			// loading are reused.
			if (this.logo == null)
			{
				this.logo = new SpriteRenderer(Game.loadSpriteData(41));
			}
			// The menu graphics and interface load together with a fresh arrows renderer, so they
			// are redone only after onStateChange(-1) has dropped it.
			if (this.arrows == null)
			{
				this.arrows = new SpriteRenderer(Game.loadSpriteData(25));
				this.arrows.startAnim(1, false);
				this.arrows.startAnim(2, false);
				Game.loadMenuGraphics();
				Game.loadInterface(true);
			}
			if (Game.hudSprite == null)
			{
				Game.hudSprite = new SpriteRenderer(Game.loadSpriteData(26));
			}
			Game.prepareMenu();
			Game.prepareSoftKeys();
			break;
		}
		}
	}

	final void setState(final int state)
	{
		// setState is the only shown place that resets frameTicks. Code that assigns state
		// directly keeps the old count.
		this.state = state;
		this.frameTicks = 0;
		switch (this.state)
		{
		case 0:
			this.loadStageAssets(0);
			// The negative start gives 40 idle frames on the splash before the first load step.
			// paint hides the progress bar while the value is below 0.
			MenuScreen2.loadStep = -40;
			return;
		case 1:
			MenuScreen2.loadStep = 0;
			return;
		case 3:
			MenuScreen2.choiceWidth = 60;
			MenuScreen2.choiceOffsetY = 30;
			// Centers the choice 40 px left of the screen center, with its text 20 px above
			// center.
			MenuScreen2.centerX = Game.centerX - 40;
			MenuScreen2.textY = Game.centerY - 20;
			this.loadStageAssets(3);
			Game.setSoftKeys(4, 3);
			return;
		case 4:
		{
			GameData2.clearSession();
			this.loadStageAssets(4);
			// screenHeight cancels out, so menuY is always 35. The tween set up next is read back
			// in paint to animate the title.
			this.menuY = Game.screenHeight + 35 - Game.screenHeight;
			(this.tweens = new AimGauge(1)).setTween(0, 35, this.menuY, 20, 90, 60);
			Game.setSoftKeys(4, 4);
			Game.playSound(340, false);
			break;
		}
		case 5:
			// setupSprites(2) below writes tween indices 0 to 2 and itself sets state 5.
			this.tweens = new AimGauge(5);
			this.setupSprites(2);
			if (this.sceneView == null)
			{
				this.sceneView = new MenuScreen3(false, 0, this);
			}
			if (!this.transitioning)
			{
				Game.playSound(340, false);
			}
			else
			{
				this.transitioning = false;
			}
			Game.setSoftKeys(4, 3);
			this.scrollOffset = 0;
			break;
		case 7:
			Game.setSoftKeys(2, 3);
			this.transitioning = false;
			// Sound is reset before the screen passes to Platform, which shows text 41 and takes
			// keys through handleKey.
			SoundPlayer.reset();
			Platform.showLink(TextRenderer.getString(41), 0);
			break;

		case 8:
		case 12:
		case 13:
		{
			if (this.sceneView == null)
			{
				this.sceneView = new MenuScreen3(false, 0, this);
			}
			this.transitioning = true;
			// A 120 px panel starting 20 px down.
			this.panelY = 20;
			this.panelHeight = 120;
			// sceneView runs the sub-screen itself. This screen only frames it and forwards input,
			// update and paint.
			this.sceneView.setState(this.state);
			Game.setSoftKeys(2, 3);
			break;
		}
		case 9:
		case 16:
		case 17:
		case 18:
		case 19:
		{
			// These states use a slightly smaller panel, from 18 down to 129.
			this.panelY = 18;
			this.panelHeight = 111;
			if (this.sceneView == null)
			{
				this.sceneView = new MenuScreen3(false, 0, this);
			}
			this.transitioning = true;
			// sceneView gets the same panel bounds as panelY and panelHeight above.
			this.sceneView.panelY = 18;
			this.sceneView.panelHeight = 111;
			this.sceneView.setState(this.state);
			break;
		}
		case 11:
		{
			this.panelY = 20;
			this.panelHeight = 120;
			MenuScreen2.choiceWidth = 70;
			MenuScreen2.choiceOffsetY = 40;
			MenuScreen2.centerX = Game.centerX;
			// Subtracting -10 puts the text 10 px below the screen center.
			MenuScreen2.textY = Game.centerY - -10;
			// Preselects option 1. In handleInput option 0 quits the application, so the dialog
			// opens on the choice that returns.
			GameData2.selectedOption = 1;
			Game.textRenderer.clearFlag();
			Game.setSoftKeys(2, 3);
			this.transitioning = true;
			break;
		}
		case 20:
		{
			this.panelY = 10;
			// Leaves a 10 px margin above and below the panel.
			this.panelHeight = Game.screenHeight - 20;
			// Starts from the saved name with surrounding spaces removed, for example " BOB "
			// becomes "BOB", or empty when none is saved.
			MenuScreen2.committedText = ((GameData2.playerName != null) ? GameData2.playerName.trim() : "");
			resetInput();
			GameData2.selectedOption = 0;
			Game.setSoftKeys(2, 3);
			this.transitioning = true;
			break;
		}
		case 21:
		{
			Game.setSoftKeys(4, 3);
			Game.textRenderer.clearFlag();
			break;
		}
		}
	}

	/**
	 * Called once per key, and each branch reads Game.keyCode. The pairs -5/53, -1/50, -2/56,
	 * -3/52 and -4/54 treat a direction code and the matching keypad digit (5, 2, 8, 4, 6) alike,
	 * and 8 acts as back.
	 */
	final void handleInput()
	{
		switch (this.state)
		{
		case 0:
			break;
		case 3:
			// Command 2 from Game.pendingCommand is turned into key 5, so it confirms like the
			// keypad.
			if (Game.pendingCommand() == 2)
			{
				Game.keyCode = 53;
			}
			switch (Game.keyCode)
			{
			case -5:
			case 53:
				// loadStageAssets(3) resets soundChoice to 1 on entering state 3. Flag 1 turns
				// sound off; any other value turns it on.
				if (MenuScreen2.soundChoice == 1)
				{
					Game.setSoundEnabled(false);
				}
				else
				{
					Game.setSoundEnabled(true);
				}
				this.setState(4);
				return;
			case -4:
			case 54:
				// With a count of 2, the choice flips between 0 and 1.
				MenuScreen2.soundChoice = Game.nextIndex(MenuScreen2.soundChoice, 2);
				return;
			case -3:
			case 52:
				MenuScreen2.soundChoice = Game.prevIndex(MenuScreen2.soundChoice, 2);
				return;
			}
			return;
		case 4:
		{
			switch (Game.keyCode)
			{
			case -5:
			case 53:
			{
				// Confirming on the title starts the logo drop of state 22.
				this.setState(22);
				break;
			}
			}
			break;
		}

		case 5:
		{
			this.handleMenuInput();
			break;
		}
		case 7:
		{
			// Commands 2 and 1 become confirm and back before the key is mapped to an action code
			// for Platform.
			if (Game.pendingCommand() == 2)
			{
				Game.keyCode = -5;
			}
			else if (Game.pendingCommand() == 1)
			{
				Game.keyCode = 8;
			}
			switch (Game.keyCode)
			{
			case -5:
			case 53:
				// The codes reach Platform.handleKey on the next update, not here.
				this.pendingAction = 25;
				return;
			case -4:
			case 54:
				this.pendingAction = 24;
				return;
			case -3:
			case 52:
				this.pendingAction = 23;
				return;
			case -2:
			case 56:
				this.pendingAction = 32;
				return;
			case -1:
			case 50:
				this.pendingAction = 21;
				return;
			case 8:
				this.pendingAction = 26;
				break;
			}
			break;
		}
		// Sub-screens handle their own keys.
		case 8:
		case 12:
		case 13:
			this.sceneView.handleInput();
			return;
		case 9:
		case 16:
		case 17:
		case 18:
		case 19:
			this.sceneView.handleInput();
			break;
		case 11:
		{
			if (Game.pendingCommand() == 2)
			{
				Game.keyCode = 53;
			}
			else if (Game.pendingCommand() == 1)
			{
				Game.keyCode = 8;
			}
			switch (Game.keyCode)
			{
			case -5:
			case 53:
				if (this.state == 11)
				{
					// Option 0 quits; option 1 returns to the main menu.
					if (GameData2.selectedOption == 0)
					{
						Clock.quit();
						return;
					}
					this.setupSprites(2);
					// State is assigned directly, not through setState, so frameTicks,
					// scrollOffset and sceneView are kept and no entry sound plays.
					this.state = 5;
					Game.setSoftKeys(4, 3);
					Game.playSound(-1, false);
					return;
				}
				else
				{
					break;
				}
			case -4:
			case 54:
			{
				Game.playSound(-1, false);
				GameData2.selectedOption = Game.nextIndex(GameData2.selectedOption, 2);
				return;
			}
			case -3:
			case 52:
			{
				Game.playSound(-1, false);
				GameData2.selectedOption = Game.prevIndex(GameData2.selectedOption, 2);
				return;
			}
			case 8:
			{
				Game.playSound(-1, false);
				if (this.state == 11)
				{
					this.setupSprites(2);
					this.state = 5;
					Game.setSoftKeys(4, 3);
					return;
				}
				break;
			}
			}
			break;
		}
		case 20:
		{
			if (Game.pendingCommand() == 2)
			{
				Game.keyCode = -5;
			}
			else if (Game.pendingCommand() == 1)
			{
				Game.keyCode = 8;
			}
			// On the confirm row (option 1), key 5 confirms. On the name row, it types letters.
			if (Game.keyCode == 53 && GameData2.selectedOption == 1)
			{
				Game.keyCode = -5;
			}
			int digit = -1;
			// Only the name row turns digit keys into letters. On the confirm row, keys 2, 5 and 8
			// become up, confirm and down.
			if (GameData2.selectedOption == 0)
			{
				switch (Game.keyCode)
				{
				case -3:
				case 42:
					// Deletion removes a committed letter only when no letter is pending. With
					// "AB" committed and "ABC" shown, the press just drops the C, and either way
					// resetInput ends the pending letter.
					if (MenuScreen2.committedText.length() > 0 && MenuScreen2.charTimer == 0)
					{
						MenuScreen2.committedText = MenuScreen2.committedText.substring(0, MenuScreen2.committedText.length() - 1);
					}
					resetInput();
					break;
				case 48:
					digit = 0;
					break;
				case 49:
					digit = 1;
					break;
				case 50:
					digit = 2;
					break;
				case 51:
					digit = 3;
					break;
				case 52:
					digit = 4;
					break;
				case 53:
					digit = 5;
					break;
				case 54:
					digit = 6;
					break;
				case 55:
					digit = 7;
					break;
				case 56:
					digit = 8;
					break;
				case 57:
					digit = 9;
					break;
				}
			}
			else
			{
				switch (Game.keyCode)
				{
				case 50:
					Game.keyCode = -1;
					break;
				case 53:
					Game.keyCode = -5;
					break;
				case 56:
					Game.keyCode = -2;
					break;
				}
			}
			switch (Game.keyCode)
			{
			case -5:
			{
				// A blank name cannot be confirmed.
				if (MenuScreen2.inputBuffer.trim().length() > 0)
				{
					Game.playSound(333, false);
					// Setting value 2 to 1 marks that a name exists, so handleMenuInput skips name
					// entry the next time item 4 is chosen.
					GameData2.setValue(2, 1);
					GameData2.setPlayerName(MenuScreen2.inputBuffer);
					// Stage 4 goes back to the sub-screen of state 8; otherwise stage 14 starts.
					if (MenuScreen2.stage == 4)
					{
						this.setState(8);
						return;
					}
					Clock.startStage(14, false);
					return;
				}
				break;
			}
			case -1:
			case -2:
			{
				Game.playSound(-1, false);
				// Moving between rows needs a non-blank name and commits the pending letter first.
				if (MenuScreen2.inputBuffer.trim().length() > 0)
				{
					GameData2.selectedOption = Game.nextIndex(GameData2.selectedOption, 2);
					commitInput();
				}
				return;
			}
			case 8:
			{
				Game.playSound(-1, false);
				// Back discards the typed name.
				MenuScreen2.committedText = "";
				resetInput();
				if (MenuScreen2.stage == 4)
				{
					this.setState(8);
					return;
				}
				this.setState(1007);
				return;
			}
			}
			// Multi-tap: pressing 2 three times shows A, then B, then C in the pending slot.
			// Pressing another digit commits the pending letter and starts a new one, and key 0
			// has one character, so repeats keep a single space.
			if (digit >= 0)
			{
				if (digit == MenuScreen2.lastKey)
				{
					// lastKey equals the digit here, so the cycle wraps within that key's letters.
					MenuScreen2.charCycleIndex = (MenuScreen2.charCycleIndex + 1) % MenuScreen2.keypadChars[MenuScreen2.lastKey].length;
				}
				else
				{
					commitInput();
					MenuScreen2.charCycleIndex = 0;
				}
				MenuScreen2.lastKey = digit;
				final char ch = MenuScreen2.keypadChars[MenuScreen2.lastKey][MenuScreen2.charCycleIndex];
				// appendChar also restarts the 15-frame commit timer.
				appendChar(ch);
				return;
			}
			break;
		}
		case 21:
		{
			if (Game.pendingCommand() == 2)
			{
				Game.keyCode = -5;
			}
			switch (Game.keyCode)
			{
			case -5:
			case 53:
				Game.playSound(333, false);
				// Sets value 1 and adds 150 to the score, the same 150 that paint shows in the
				// message.
				GameData2.setValue(1, 1);
				GameData2.addScore(150);
				Clock.startStage(14, true);
				return;
			}
			break;
		}
		}
	}

	private void handleMenuInput()
	{
		// Commands are mapped first so they share the key cases below.
		if (Game.pendingCommand() == 2)
		{
			Game.keyCode = 53;
		}
		else if (Game.pendingCommand() == 1)
		{
			Game.keyCode = 8;
		}
		// Mode 1 is set when a sub-screen opens, so keys stay ignored until setupSprites(2) brings
		// the menu back.
		if (MenuScreen2.subMode == 1)
		{
			return;
		}
		switch (Game.keyCode)
		{
		case -2:
		case 56:
		{
			// Wraps around: moving down from the last item goes to index 0.
			GameData2.selectedIndex = Game.nextIndex(GameData2.selectedIndex, MenuScreen2.itemCount);
			// Restarting both arrow animations makes them replay on each move.
			this.arrows.startAnim(1, false);
			this.arrows.startAnim(2, false);
			Game.playSound(-1, false);
			return;
		}
		case -1:
		case 50:
		{
			GameData2.selectedIndex = Game.prevIndex(GameData2.selectedIndex, MenuScreen2.itemCount);
			this.arrows.startAnim(1, false);
			this.arrows.startAnim(2, false);
			Game.playSound(-1, false);
			return;
		}
		case -5:
		case 53:
		{
			Game.playSound(333, false);
			switch (MenuScreen2.visibleItems[GameData2.selectedIndex])
			{
			case 4:
			{
				SoundPlayer.reset();
				// Item 4 starts mode 1 from level 0. Without a saved name (value 2 is 0), the name
				// screen opens first with stage 3.
				GameData2.selGameMode = 1;
				GameData2.currentLevel = 0;
				System.out.println("ShD.selGameMode = ShD.GAMEMODE_CHALLENGE;: " + GameData2.selGameMode);
				if (GameData2.getValue(2) == 0)
				{
					MenuScreen2.stage = 3;
					this.setState(20);
					break;
				}
				Clock.startStage(14, false);
				break;
			}
			case 5:
			{
				SoundPlayer.reset();
				GameData2.selGameMode = 0;
				// Item 5 starts mode 0 in stage 18.
				Clock.startStage(18, false);
				break;
			}
			case 6:
			{
				this.setupSprites(1);
				this.setState(8);
				break;
			}
			case 7:
			{
				this.setupSprites(1);
				// Sub-screens 16 and 18 open with their first option selected.
				GameData2.selectedOption = 0;
				this.setState(16);
				break;
			}
			case 8:
			{
				this.setupSprites(1);
				GameData2.selectedOption = 0;
				this.setState(18);
				break;
			}
			case 9:
			{
				this.setupSprites(1);
				this.setState(11);
				break;
			}
			case 13:
			{
				// applyStage's stage 1 case reads and clears this flag when the menu is built
				// again.
				Game.menuReturnPending = true;
				Clock.startStage(17, false);
				break;
			}
			}
			// The link entry's id depends on the link type, so it is matched against linkItem
			// here instead of by a case label.
			if (MenuScreen2.visibleItems[GameData2.selectedIndex] == MenuScreen2.linkItem)
			{
				this.setState(7);
				return;
			}
			break;
		}
		}
	}

	final void update()
	{
		// Counted before the state work, so the first update after setState sees 1.
		++this.frameTicks;
		switch (this.state)
		{
		case 0:
		{
			this.background.advanceAnim(0);
			// Load one group of resources per frame while the progress bar fills
			switch (MenuScreen2.loadStep)
			{
			case 0:
			{
				Game.textRenderer = null;
				Game.textRenderer = new TextRenderer(42, 56);
				break;
			}
			case 1:
			{
				Game.itemFont = null;
				Game.itemFont = new TextRenderer(43, 57);
				break;
			}
			case 2:
			{
				Game.labelFont = null;
				Game.labelFont = new TextRenderer(44, 57);
				break;
			}
			case 3:
			{
				TextRenderer.loadStrings();
				SoundPlayer.loadSounds();
				break;
			}
			case 4:
			{
				Game.loadMenuGraphics();
				break;
			}
			case 5:
			{
				Game.loadInterface(true);
				break;
			}
			case 6:
			{
				Game.loadSharedSprites();
				break;
			}
			case 7:
			{
				if (Game.hudSprite == null)
				{
					Game.hudSprite = new SpriteRenderer(Game.loadSpriteData(26));
					break;
				}
				break;
			}
			case 8:
			{
				if (Game.iconSprites == null)
				{
					Game.iconSprites = new SpriteRenderer(Game.loadSpriteData(24));
				}
				if (Game.slotSprite == null)
				{
					Game.slotSprite = new SpriteRenderer(Game.loadSpriteData(28));
				}
				if (Game.softKeySprite == null)
				{
					Game.softKeySprite = new SpriteRenderer(Game.loadSpriteData(33));
					break;
				}
				break;
			}
			case 9:
			{
				if (this.overlay == null)
				{
					this.overlay = new SpriteRenderer(Game.loadSpriteData(40));
				}
				if (this.logo == null)
				{
					this.logo = new SpriteRenderer(Game.loadSpriteData(41));
					break;
				}
				break;
			}
			case 10:
			{
				// Freed on the last step. The same update then switches to state 3, so paint never
				// draws the released splash.
				this.background.release();
				this.background = null;
				System.gc();
				break;
			}
			}
			// Runs a collection on every frame of this state, including the 40 idle ones.
			System.gc();
			++MenuScreen2.loadStep;
			// After step 10 the counter reaches 11 and the sound question opens.
			if (MenuScreen2.loadStep > 10)
			{
				this.setState(3);
				return;
			}
			break;
		}
		case 1:
		{
			// The post-increment compares the old value, so starting from 0 the switch to state 3
			// happens on the 32nd update.
			if (MenuScreen2.loadStep++ > 30)
			{
				this.setState(3);
				return;
			}
			break;
		}
		case 4:
		{
			break;
		}
		case 5:
		{
			this.incrementFrame();
			return;
		}
		case 7:
		{
			// handleKey gets one action per frame, 0 when no key was pressed. When it returns
			// true, the menu is entered again through state 5.
			final boolean done = Platform.handleKey(this.pendingAction);
			this.pendingAction = 0;
			if (done)
			{
				this.setState(5);
				return;
			}
			break;
		}
		case 8:
		case 12:
		case 13:
		{
			this.sceneView.update();
			break;
		}
		case 9:
		case 16:
		case 17:
		case 18:
		case 19:
		{
			this.sceneView.update();
			break;
		}

		case 20:
		{
			if (GameData2.selectedOption == 0)
			{
				// The pending letter is committed when its 15 frames run out without another press
				// of the same digit.
				if (MenuScreen2.charTimer > 0)
				{
					--MenuScreen2.charTimer;
					if (MenuScreen2.charTimer == 0)
					{
						commitInput();
					}
				}
			}
			// The soft-key layout is chosen each frame from whether the name is blank.
			if (MenuScreen2.inputBuffer.trim().length() > 0)
			{
				Game.setSoftKeys(2, 3);
			}
			else
			{
				Game.setSoftKeys(2, 4);
			}
			break;
		}
		case 1007:
		{
			// State 1007 lasts one update: it prepares the menu assets and moves to state 5, while
			// paint shows only the backdrop and logo.
			this.loadStageAssets(5);
			this.setState(5);
			break;
		}
		}
	}

	private void incrementFrame()
	{
		++this.frameCounter;
	}

	final void paint()
	{
		// Clears to black each frame before the state draws.
		Game.graphics.setColor(0);
		Game.graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);

		if (this.state == 1007)
		{
			Game.backdrop.drawPlain(Game.graphics, 38, 64, 64);
			if (this.logo == null)
			{
				this.logo = new SpriteRenderer(Game.loadSpriteData(41));
			}
			this.logo.drawPlain(Game.graphics, 0, Game.centerX, 32);
			return;
		}
		// States 6 to 18, other than 7 and 17, get the backdrop and panel first, then the clip is
		// reset to the full screen.
		if (this.state > 5 && state < 19 && state != 17 && state != 7)
		{
			if (state == 9 || state == 16 || state == 17)
			{
				this.drawBackdrop(this.panelY + 0, this.panelHeight + 0);
			}
			else if (state == 8 || state == 12 || state == 13)
			{
				this.drawBackdrop(this.panelY + 0, this.panelHeight + 0);
			}
			else
			{
				this.drawBackdrop(this.panelY + 0, this.panelHeight + 0);
			}
			Game.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		}
		switch (this.state)
		{
		case 0:
		{
			Game.graphics.setColor(16777215);
			Game.graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
			this.background.drawAnchored(Game.graphics, 0, Game.centerX, Game.centerY, 20);
			if (MenuScreen2.loadStep < 0)
			{
				return;
			}
			Game.graphics.setColor(6710886);
			Game.graphics.fillRect(Game.centerX - 30, Game.screenHeight - 40, 60, 5);
			Game.graphics.setColor(16729156);
			// Fill width is 6 px per step, so at step 5 it is 30 px and at step 10 it fills the 60
			// px track.
			Game.graphics.fillRect(Game.centerX - 30, Game.screenHeight - 40, 6 * MenuScreen2.loadStep, 5);
			break;
		}
		case 1:
		{
			Game.backdrop.drawPlain(Game.graphics, 38, 64, 64);
			Game.drawPanel(15, 25, 98, 115, 2);
			Game.textRenderer.clearFlag();
			Game.textRenderer.setColor(0);
			Game.textRenderer.drawStringWidth(Game.graphics, TextRenderer.getString(238), Game.centerX, Game.centerY - 40, Game.screenWidth - 40, Game.screenHeight, 3, false);
			break;
		}
		case 3:
		{
			Game.backdrop.drawPlain(Game.graphics, 38, 64, 64);
			Game.drawPanel(2, 37, 124, 78, 2);
			Game.textRenderer.setColor(0);
			// Anchor 17 is the MIDP HCENTER|TOP pair, so the text is centered on the x given.
			Game.textRenderer.drawStringIdAt(Game.graphics, 44, Game.centerX, MenuScreen2.textY + 0, 17);
			// Subtracting half of choiceWidth centers the choice row on the screen.
			Game.drawChoice(Game.centerX - (MenuScreen2.choiceWidth >> 1), MenuScreen2.textY + 40, MenuScreen2.choiceWidth, MenuScreen2.soundChoice);
			Game.labelFont.setColor(0);
			drawTextAt(43, Game.centerX, 22);
			break;
		}
		case 4:
		{
			this.tweens.update();
			this.frameIndex = this.tweens.getValue(0);
			this.drawOverlay(this.frameIndex, true);
			// The prompt is drawn on 3 frames out of every 6, so it blinks.
			if (this.frameTicks % 6 < 3)
			{
				Game.textRenderer.drawStringById(Game.graphics, 1, Game.centerX, Game.screenHeight - 30, 3, 0);
			}
			break;
		}
		case 5:
		{
			this.drawLoading();
			break;
		}
		case 7:
		{
			Platform.paint(Game.graphics);
			break;
		}
		case 11:
		{
			final String str = TextRenderer.getString(40);
			Game.textRenderer.setColor(0);
			Game.textRenderer.drawStringWidth(Game.graphics, str, MenuScreen2.centerX, MenuScreen2.textY, Game.centerX + 10, 40, 17, false);
			Game.textRenderer.setColor(0);
			Game.drawChoice(MenuScreen2.centerX - (MenuScreen2.choiceWidth >> 1), MenuScreen2.textY + MenuScreen2.choiceOffsetY, MenuScreen2.choiceWidth, GameData2.selectedOption);
			if (this.state == 11)
			{
				this.drawLabel(9);
			}
			else
			{
				this.drawLabel(14);
			}
			break;
		}
		case 9:
		{
			this.sceneView.paint();
			this.drawLabel(7);
			break;
		}
		case 8:
		case 12:
		case 13:
		{
			drawLabel(6);
			sceneView.paint();
			break;
		}
		case 16:
		case 17:
		case 19:
			this.sceneView.paint();
			this.drawLabel(7);
			break;
		case 18:
		{
			this.sceneView.paint();
			this.drawLabel(8);
			break;
		}
		case 20:
		{
			final int width = Game.screenWidth - 20;
			Game.backdrop.drawPlain(Game.graphics, 38, 64, 64);
			Game.drawPanel(10, this.panelY, width, this.panelHeight, 2);
			Game.textRenderer.clearFlag();
			Game.textRenderer.setColor(0);
			Game.textRenderer.drawStringWidth(Game.graphics, TextRenderer.getString(143), Game.centerX, this.panelY + 10, width - 10, 60, 17, false);
			Game.textRenderer.drawStringWidth(Game.graphics, TextRenderer.getString(144), Game.centerX - (width >> 1) + 20, this.panelY + this.panelHeight - 11, width - 10, 60, 20, false);
			final int fieldY = Game.centerY - 0;
			final int confirmY = this.panelY + this.panelHeight - 19;
			// The field is as wide as 12 underscores in the item font and centered on the screen.
			final int boxWidth = Game.itemFont.stringWidth("_") * 12;
			final int boxX = Game.centerX - (boxWidth >> 1);
			final int boxHeight = Game.itemFont.lineHeight();
			if (GameData2.selectedOption == 0)
			{
				// With the name row selected, the field gets a translucent box, the name and a
				// blinking cursor. The confirm text appears, unhighlighted, only for a non-blank
				// name.
				Game.fillAlphaRect(Game.graphics, 1627389951, boxX, fieldY - 5, boxWidth, boxHeight + 10);
				final String nameText = MenuScreen2.inputBuffer;
				Game.itemFont.drawString(Game.graphics, nameText, Game.centerX, fieldY, 17, 1);
				// Blinking cursor after the name while no letter is pending
				if (MenuScreen2.inputBuffer.length() < 8 && MenuScreen2.charTimer == 0 && this.frameTicks % 10 > 2)
				{
					final int textWidth = Game.itemFont.stringWidth(nameText);
					// Anchor 20 (TOP|LEFT) starts the cursor at the right edge of the centered
					// name.
					Game.itemFont.drawString(Game.graphics, "_", Game.centerX + (textWidth >> 1), fieldY, 20, 1);
				}
				Game.drawUnderline(boxX, fieldY + 3, boxWidth, Game.itemFont, false);
				if (MenuScreen2.inputBuffer.trim().length() > 0)
				{
					Game.textRenderer.drawString(Game.graphics, TextRenderer.getString(49), Game.centerX, confirmY, 17, 1);
				}
			}
			else
			{
				// With the confirm row selected, the name is shown plain and the confirm text is
				// highlighted.
				Game.itemFont.drawStringAt(Game.graphics, MenuScreen2.inputBuffer, Game.centerX, fieldY, 17);
				Game.drawHighlight(Game.centerX, confirmY, TextRenderer.getString(49), Game.textRenderer, true);
				Game.textRenderer.drawString(Game.graphics, TextRenderer.getString(49), Game.centerX, confirmY, 17, 2);
			}
			break;
		}
		case 21:
		{
			final int dialogWidth = Game.screenWidth - 60;
			final int dialogHeight = Game.screenHeight - 100;
			Game.backdrop.drawPlain(Game.graphics, 38, 64, 64);
			Game.drawPanel(30, 50, dialogWidth, dialogHeight, 2);
			final String template = TextRenderer.getString(34);
			// The 150 put into the message matches the score that handleInput adds in this state.
			final String message = TextRenderer.replaceMarkerWithInt(template, 150);
			Game.textRenderer.setColor(2);
			Game.textRenderer.drawStringWidth(Game.graphics, message, Game.centerX, 90, dialogWidth - 10, dialogHeight - 10, 17, false);
			Game.drawCursor(30 + dialogWidth - 15, 50 + dialogHeight - 15);
			break;
		}
		case 22:
		{
			this.drawOverlay(this.frameIndex, true);
			Game.backdrop.drawPlain(Game.graphics, 38, 64, 64);
			Game.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
			final int logoY = Game.interpolate(this.frameTicks, 15, -83, 32);
			this.logo.drawPlain(Game.graphics, 0, Game.centerX, logoY);
			// After 15 frames the screen moves on to state 1007, which builds the menu.
			if (this.frameTicks > 15)
			{
				this.setState(1007);
			}
			break;
		}
		}

		// Soft keys are drawn for state 3 and every state above 4 except 7, where Platform paints
		// the screen. They are skipped while LoadingScreen reports loading.
		if ((this.state > 4 || this.state == 3) && this.state != 7 && !LoadingScreen.loading)
		{
			Game.drawSoftKeys();
		}
	}

	/**
	 * Draws the full-screen overlay at the origin, with the logo centered 32 px down.
	 */
	private void drawOverlay(final int frameIndex, final boolean flag)
	{
		this.overlay.drawAligned(Game.graphics, 0, 0, 0, 0);
		this.logo.drawPlain(Game.graphics, 0, Game.centerX, 32);
	}

	/**
	 * Draws a title text id centered at the top edge, 3 px down.
	 */
	private static void drawLabel(final int textId)
	{
		final int x = Game.centerX;
		final int y = 3;
		Game.labelFont.drawStringIdAt(Game.graphics, textId, x, y, 17);
	}

	private static void drawTextAt(final int textId, final int x, final int y)
	{
		Game.labelFont.drawStringIdAt(Game.graphics, textId, x, y, 17);
	}

	/**
	 * Main menu frame: backdrop and logo, then the item list centered at x 64 with rows 14 px
	 * apart starting at y 78.
	 */
	private void drawLoading()
	{
		Game.backdrop.drawPlain(Game.graphics, 38, 64, 64);
		this.logo.drawPlain(Game.graphics, 0, Game.centerX, 32);
		this.drawScrollList(64, 78, 14);
	}

	private void drawBackdrop(final int y, final int height)
	{
		Game.backdrop.drawPlain(Game.graphics, 38, 64, 64);
		Game.drawPanel(0, y, 128, height, 0);
	}

	/**
	 * Draws exactly three rows from scrollOffset, so visibleItems needs at least three entries.
	 */
	private void drawScrollList(int x, int y, final int height)
	{
		final int selectedIndex = GameData2.selectedIndex;
		// Keep the selected entry inside the three visible rows
		while (GameData2.selectedIndex <= this.scrollOffset && this.scrollOffset > 0)
		{
			--this.scrollOffset;
		}
		// Moves down until the selection is no lower than the middle row, stopping at the last
		// full page. With 8 items, selection 5 and offset 0, the offset ends at 4 and rows 4 to 6
		// show.
		while (GameData2.selectedIndex - this.scrollOffset >= 2 && this.scrollOffset < MenuScreen2.itemCount - 3)
		{
			++this.scrollOffset;
		}
		Game.itemFont.setColor(0);
		for (int i = 0; i < 3; ++i)
		{
			// The selected row gets a highlight band, arrow marks at both ends of its text and the
			// highlight color.
			if (i + this.scrollOffset == selectedIndex)
			{
				final int selectionWidth = Game.itemFont.stringWidthById(MenuScreen2.visibleItems[i + this.scrollOffset]) - 10;
				// The band is clipped to the text width less 10 px, centered. Tiles drawn at x 0,
				// 43 and 86 are cut to it by the clip.
				Game.graphics.setClip(Game.screenWidth - selectionWidth >> 1, 0, selectionWidth, 128);
				for (int j = 0; j <= 2; ++j)
				{
					this.arrows.drawPlain(Game.graphics, 6, j * 43, y + i * height);
				}
				// The clip goes back to a fixed 128 by 128 area.
				Game.graphics.setClip(0, 0, 128, 128);
				this.arrows.drawIndexed(Game.graphics, 1, x - (selectionWidth >> 1), y + i * height);
				this.arrows.drawIndexed(Game.graphics, 2, x + (selectionWidth >> 1), y + i * height);
				Game.itemFont.drawStringById(Game.graphics, MenuScreen2.visibleItems[i + this.scrollOffset], x, y + i * height - 2, 17, MenuScreen2.highlightColor);
			}
			else
			{
				Game.itemFont.drawStringIdAt(Game.graphics, MenuScreen2.visibleItems[i + this.scrollOffset], x, y + i * height - 2, 17);
			}
			if (MenuScreen2.visibleItems[i + this.scrollOffset] == MenuScreen2.linkItem)
			{
				try
				{
					// A link label up to 100 px wide gets the right-pointing image beside it, and
					// a wider one gets the up-pointing image. The image is loaded on first use and
					// kept in arrowImage.
					if (Game.itemFont.stringWidthById(MenuScreen2.linkItem) <= 100)
					{
						if (this.arrowImage == null)
						{
							this.arrowImage = Image.createImage("/new_arrow_right.png");
						}
						Platform.drawImage(Game.graphics, this.arrowImage, x + MenuScreen2.rightArrowDx, y + i * height + MenuScreen2.rightArrowDy, 0);
					}
					else
					{
						if (this.arrowImage == null)
						{
							this.arrowImage = Image.createImage("/new_arrow_up.png");
						}
						Platform.drawImage(Game.graphics, this.arrowImage, x + MenuScreen2.upArrowDx, y + i * height + MenuScreen2.upArrowDy, 0);
					}
				}
				catch (Exception err)
				{
					// A failure to load the image is printed, and the row keeps its text without
					// the arrow.
					err.printStackTrace();
				}
			}
		}
		// hudSprite frames 2 and 3 are drawn half a row above the list and just below the third
		// row.
		Game.hudSprite.drawPlain(Game.graphics, 2, x, y - (height >> 1));
		Game.hudSprite.drawPlain(Game.graphics, 3, x, y + height * 3 - (height >> 1) + 7);
		// Advancing after drawing moves the selection arrows on by one frame per paint.
		this.arrows.advanceAnim(1);
		this.arrows.advanceAnim(2);
	}

	/**
	 * Mode 1 is used when a sub-screen opens and mode 2 when the menu returns. Each resets
	 * frameCounter and sets tweens 0 to 2.
	 */
	private void setupSprites(final int subMode)
	{
		MenuScreen2.subMode = subMode;
		this.frameCounter = 0;
		switch (subMode)
		{
		case 1:
		{
			this.tweens.setTween(0, this.spriteXBase, 11, 80, 80, 30);
			this.tweens.setTween(1, this.spriteXBase + this.spriteXStep, 228, 80, 80, 34);
			this.tweens.setTween(2, this.spriteYOffset, 5, 80, 80, 35);
			break;
		}
		case 2:
		{
			// Mode 2 also puts the screen back in state 5 directly, without setState.
			this.state = 5;
			this.tweens.setTween(0, this.spriteXBase, 34, 80, 80, 35);
			this.tweens.setTween(1, this.spriteXBase + this.spriteXStep, 90, 80, 80, 35);
			this.tweens.setTween(2, this.spriteYOffset, 61, 80, 80, 35);
			break;
		}
		}
	}

	static
	{
		MenuScreen2.linkItem = 10;
		// linkItem is assigned first, so index 3 of the default list holds the link id 10.
		MenuScreen2.menuItems = new int[] { 5, 4, 13, MenuScreen2.linkItem, 6, 7, 8, 9 };
		// Until rebuildMenuItems runs, all items show and visibleItems is the same array.
		MenuScreen2.visibleItems = MenuScreen2.menuItems;
		MenuScreen2.itemCount = MenuScreen2.visibleItems.length;
		MenuScreen2.upArrowDx = 33;
		MenuScreen2.upArrowDy = -15;
		MenuScreen2.rightArrowDx = 44;
		MenuScreen2.rightArrowDy = -2;
		// Captured from Game.centerX when the class is initialized.
		MenuScreen2.centerX = Game.centerX;
		MenuScreen2.textY = 96;
		MenuScreen2.choiceWidth = 40;
		MenuScreen2.choiceOffsetY = 25;
		MenuScreen2.committedText = "";
		MenuScreen2.inputBuffer = "";
		MenuScreen2.lastKey = 0;
		MenuScreen2.charCycleIndex = 0;
		MenuScreen2.charTimer = 0;
		// The outer index is the digit pressed, as mapped in handleInput.
		MenuScreen2.keypadChars = new char[][] { { ' ' }, { '.', ',', '-' }, { 'A', 'B', 'C' }, { 'D', 'E', 'F' }, { 'G', 'H', 'I' }, { 'J', 'K', 'L' }, { 'M', 'N', 'O' }, { 'P', 'Q', 'R', 'S' }, { 'T', 'U', 'V' }, { 'W', 'X', 'Y', 'Z' } };
		MenuScreen2.stage = 0;
		MenuScreen2.loadStep = 0;
		MenuScreen2.highlightColor = 0;
	}
}
