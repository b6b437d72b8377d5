/*
 * Runs an options and information menu as a state machine held in the inherited state field. State
 * 9 is a two-entry top menu, state 8 lists activeOptions, states 12 and 13 are dialogs drawn over
 * that list, and states 16 to 19 page through text entries. The constructor picks the option array
 * by menuType and opens state 9. handleInput turns key codes into state changes and index moves
 * stored in GameData2, setState lays out each state and sets the soft keys, and paint draws the
 * current state each frame. Leaving sets pendingState to 2 and moves the parent to state 0 for
 * menuType 1 or state 5 for menuType 0.
 */
import javax.microedition.lcdui.Image;

public final class MenuScreen3 extends BaseScreen2
{
	/**
	 * Tween whose value 3 gives the x of the highlighted entry in state 9; paint reads it back
	 * only in that state.
	 */
	AimGauge menuBox;
	/**
	 * Panel top and height, set per state by setState and used by paint for panels, clips and text
	 * windows.
	 */
	int panelY = 0;
	int panelHeight = 0;
	int originX = Game.centerX;
	int originY = 128 - 32;
	int itemSpacing = 25;
	int baseTextId = 0;
	/**
	 * Entry count for the paged states; selectedOption moves within it.
	 */
	int itemCount = 0;
	Image image;

	/**
	 * Static, so it is shared by every instance and replaced by each constructor. Its entries are
	 * text ids that drawItems draws and handleInput also uses as option codes.
	 */
	static int[] activeOptions;

	/**
	 * Option 28 is skipped both in navigation and in drawItems while GameData2 value 2 is zero.
	 */
	static final int[] mainOptions =
	{
			22, 28, 27
	};
	
	static final int[] gameOptions =
	{
		22
	};
	
	int optionCount;
	int menuType;
	BaseScreen2 parent;
	
	/**
	 * init must run before setState(9), because setState starts a tween on menuBox, which init
	 * creates. If menuType is neither 0 nor 1, activeOptions keeps the array set by an earlier
	 * instance.
	 */
	public MenuScreen3(boolean visible, int menuType, BaseScreen2 parent)
	{
		super.fromMenu = visible;
		init();
		this.menuType = menuType;
		setState(9);
		this.parent = parent;
		// setState(9) does not touch these indices, so they are cleared here.
		GameData2.menuIndex = 0;
		GameData2.selectedOption = 0;
		if(menuType == 1)
		{
			activeOptions = gameOptions;
		}
		else
		if(menuType == 0)
		{
			activeOptions = mainOptions;
		}
		optionCount = activeOptions.length;
	}
	
	final void handleInput()
	{
		// A pending command 2 becomes the select key 53 and command 1 becomes the back key 8, so
		// the switches below only need to handle key codes.
		if(Game.pendingCommand() == 2)
				Game.keyCode = 53;
		else
		if(Game.pendingCommand() == 1)
				Game.keyCode = 8;
		switch(state)
		{
		case 9:
			if(Game.pendingCommand() == 2)
				Game.keyCode = 53;
			else
			if(Game.pendingCommand() == 1)
				Game.keyCode = 8;
			switch(Game.keyCode)
			{
				case -1:
				case 50:
					Game.playSound(-1, false);
					// menuIndex moves with a count of 2, matching the two entries paint draws in
					// state 9. Up gives the tween centerX + 30 and centerX, and down uses the
					// opposite offset.
					GameData2.menuIndex = Game.prevIndex(GameData2.menuIndex, 2);
					this.menuBox.setTween(3, (Game.centerX) + 30, Game.centerX, 80, 80, 30);
					break;
				case -2:
				case 56:
					Game.playSound(-1, false);
					GameData2.menuIndex = Game.nextIndex(GameData2.menuIndex, 2);
					this.menuBox.setTween(3, (Game.centerX) - 30, Game.centerX, 80, 80, 30);
					break;
				case -5:
				case 53:
					switch(GameData2.menuIndex)
					{
					case 0:
						setState(16);
						break;
					case 1:
						setState(17);
						break;
					case 2:			
						setState(18);
						break;
					case 3:
						setState(19);
						break;
					}
					break;
				case 8:
					Game.playSound(-1, false);
					// pendingState 2 together with the parent's new state hands control back to
					// the parent screen.
					pendingState = 2;
					if(menuType == 1)
					{
						parent.setState(0);
					}
					else
					if(menuType == 0)
					{
						parent.setState(5);
					}
				}
			
			break;
		case 8:
			// selecting a toggle option acts like changing its value
			if(activeOptions[GameData2.menuIndex] != 27 && 
					activeOptions[GameData2.menuIndex] != 28 && (Game.keyCode == -5 ||
					Game.keyCode == 53))
				Game.keyCode = -4;
			// After the remap above, select only reaches options 27 and 28. Option 27 opens the
			// dialog in state 12, and option 28 sets MenuScreen2.stage to 4 and moves the parent
			// to state 20.
			switch(Game.keyCode)
			{
				case -5:
				case 53:
					Game.playSound(333, false);
					switch(activeOptions[GameData2.menuIndex])
					{
					case 27:
						setState(12);
						break;
					case 28:
						MenuScreen2.stage = 4;
						parent.setState(20);
						break;
					default:
					}
					break;
						
					case -4:
					case -3:
					case 52:
					case 54:
						// Left, right and remapped select change the option in place.
						// GameData2.save(false) runs after every such key, even for options that
						// have no case here.
						switch(activeOptions[GameData2.menuIndex])
						{
							case 22:
								Game.setSoundEnabled(!Game.isSoundEnabled());
								break;
							case 23:
								Game.setVibrateOn(!Game.isVibrateOn());
								break;
							case 25:
								Game.playSound(-1, false);
								// Option 25 passes the raw key code on to Game.handleKey.
								Game.handleKey(Game.keyCode);
								break;
							default:
						}
						GameData2.save(false);
						break;
						
					
				case -2:
				case 56:
					this.menuBox.setTween(3, (Game.screenWidth * 7) / 100 - 30, (Game.screenWidth * 7) / 100, 80, 80, 30);
					GameData2.menuIndex = Game.nextIndex(GameData2.menuIndex, optionCount);
					// While GameData2 value 2 is zero, landing on option 28 takes one more step in
					// the same direction. For example, in mainOptions {22, 28, 27}, down from
					// index 0 goes to 1 and then to 2.
					if(GameData2.getValue(2) == 0 && activeOptions[GameData2.menuIndex] == 28)
					{
						GameData2.menuIndex = Game.nextIndex(GameData2.menuIndex, optionCount);
					}
					Game.playSound(-1, false);
					break;
				case -1:
				case 50:
					this.menuBox.setTween(3, (Game.screenWidth * 7) / 100 + 30, (Game.screenWidth * 7) / 100, 80, 80, 30);
					GameData2.menuIndex = Game.prevIndex(GameData2.menuIndex, optionCount);
					if(GameData2.getValue(2) == 0 && activeOptions[GameData2.menuIndex] == 28)
					{
						GameData2.menuIndex = Game.prevIndex(GameData2.menuIndex, optionCount);
					}
					Game.playSound(-1, false);
					break;
				case 8:
					Game.playSound(-1, false);
					pendingState = 2;
					if(menuType == 1)
					{
						// Only menuType 1 restores soft keys (2, 3) before handing back to the
						// parent.
						Game.setSoftKeys(2, 3);
						parent.setState(0);
					}
					else
					if(menuType == 0)
					{
						parent.setState(5);
					}
					break;
			}
			break;
		case 12:
			switch(Game.keyCode)
			{
			case -5:
			case 53:
				Game.playSound(333, false);
				// selectedOption 0 confirms and goes on to state 13. setState(12) leaves it at 1,
				// so pressing select at once returns to state 8.
				if(GameData2.selectedOption == 0)
				{
					setState(13);
					return;
				}
				setState(8);
				return;
			case -4:
			case 54:
				Game.playSound(-1, false);
				// selectedOption moves over the two choices that paint draws with drawChoice.
				GameData2.selectedOption = Game.nextIndex(GameData2.selectedOption, 2);
				return;
			case -3:
			case 52:
				Game.playSound(-1, false);
				GameData2.selectedOption = Game.prevIndex(GameData2.selectedOption, 2);
				return;
			case 8:
				Game.playSound(-1, false);
				setState(8);
				return;
			}
			break;
		// Only select leaves state 13. The step from 13 to 8 is not one of the kept transitions in
		// setState, so menuIndex returns to 0.
		case 13:
			switch(Game.keyCode)
			{
			case -5:
			case 53:
				Game.playSound(333, false);
				pendingState = 2;
				setState(8);
				break;
			}
			break;
		// States 16, 17 and 19 share paging. itemIndex is the position out of 10 shown in the
		// label for states 16 and 17, while selectedOption picks the text within the current
		// state.
		case 16:
		case 17:
		case 19:
			if(Game.pendingCommand() == 1)
				Game.keyCode = 8;
			switch(Game.keyCode)
			{
			case -4:
			case 54:
				{
					// Setting scrollOffset to -20 restarts the text scroll, and paint recognises
					// that value to take a new scrollLimitTop.
					Game.scrollOffset = -20;
					Game.playSound(-1, false);
					GameData2.itemIndex = Game.nextIndex(GameData2.itemIndex, 10);
					// past the last page the view switches between states 16 and 17
					if(GameData2.selectedOption + 1 >= itemCount)
					{
						if(state == 16)
							setState(17);
						else if(state == 17)
							setState(16);
						break;
					}
					if(state != 17)
					{
						GameData2.selectedOption = Game.nextIndex(GameData2.selectedOption, itemCount);
					}
					else
					{
						// In state 17 the do-while always moves at least one step and passes over
						// entries whose GameSelectScreen.gameFlags value is zero.
						do
						{
							GameData2.selectedOption = Game.nextIndex(GameData2.selectedOption, itemCount);
						} while(GameSelectScreen.gameFlags[GameData2.selectedOption] == 0);
					}
					Game.textRenderer.clearFlag();
				}
				break;
			case -3:
			case 52:
				{
					Game.scrollOffset = -20;
					Game.playSound(-1, false);
					GameData2.itemIndex = Game.prevIndex(GameData2.itemIndex, 10);
					if(state == 16)
					{
						if(GameData2.selectedOption - 1 >= 0) 
						{
						}
						else
						{
							// These values are set after setState because setState(16) and
							// setState(17) overwrite selectedOption and itemIndex. Going back from state
							// 17 lands on the last of the four entries in state 16.
							if(state == 16)
								{setState(17); GameData2.selectedOption = 11;}
							else if(state == 17)
							{setState(16); GameData2.itemIndex = 3; GameData2.selectedOption = 3;}
							break;
						}
					}
					else
					{
						// State 17 opens at selectedOption 2, so going left from entry 2 or below
						// returns to state 16.
						if(GameData2.selectedOption - 2 > 0)
						{
						}
						else
						{
							if(state == 16)
								{setState(17); GameData2.selectedOption = 11;}
							else if(state == 17)
							{setState(16); GameData2.itemIndex = 3; GameData2.selectedOption = 3;}
							break;		
						}
					}
					if(state != 17)
					{
						GameData2.selectedOption = Game.prevIndex(GameData2.selectedOption, itemCount);
					}
					else
					{
						do
						{
							if(state != 16)
							GameData2.selectedOption = Game.prevIndex(GameData2.selectedOption, itemCount);
						} while(GameSelectScreen.gameFlags[GameData2.selectedOption] == 0);
					}
					Game.textRenderer.clearFlag();
					
				}
				break;
			case 8:
				Game.scrollOffset = -20;
				Game.playSound(-1, false);
				pendingState = 2;
				if(menuType == 1)
				{
					Game.setSoftKeys(2, 3);
					parent.setState(0);
				}
				else
				if(menuType == 0)
				{
					parent.setState(5);
				}
				break;
			}
			break;
		// State 18 pages over its entries with wrapping only, and never switches to another state.
		case 18:
			if(Game.pendingCommand() == 1)
				Game.keyCode = 8;
			switch(Game.keyCode)
			{
			case -4:
			case 54:
				Game.scrollOffset = -20;
				Game.playSound(-1, false);
				GameData2.selectedOption = Game.nextIndex(GameData2.selectedOption, itemCount);
				Game.textRenderer.clearFlag();
				break;
			case -3:
			case 52:
				Game.scrollOffset = -20;
				Game.playSound(-1, false);
				GameData2.selectedOption = Game.prevIndex(GameData2.selectedOption, itemCount);
				Game.textRenderer.clearFlag();
				break;
			case 8:
				Game.scrollOffset = -20;
				Game.playSound(-1, false);
				pendingState = 2;
				if(menuType == 1)
				{
					parent.setState(0);
				}
				else
				if(menuType == 0)
				{
					parent.setState(5);
				}
				break;
			}
			break;
		}
	}

	/**
	 * Switches the game into menu mode and creates menuBox, which setState and update use.
	 */
	private void init()
	{
		Game.setMenuMode(true);
		Game.prepareMenu();
		this.menuBox = new AimGauge(5);
	} 

	/**
	 * Drops the image loaded for state 19, so the next setState(19) loads it again.
	 */
	final void releaseImage(int dir)
	{
		if(image != null)
		{
			image = null;
		}
	}
	
	final void setState(int state)
	{
		// moving between the option list and its confirmation dialogs keeps the selected option
		boolean resetBoxAnim = (this.state == 8 && state == 12) ||
			(this.state == 12 && state == 8) || (this.state == 12 && state == 13);
		this.state = state;
		switch(state)
		{
		case 12:
		case 13:
		case 8:
			panelY = 20;
			panelHeight = 120;
			if(!resetBoxAnim)
			{	GameData2.menuIndex = 0;
			}
			GameData2.selectedOption = 1;
			this.menuBox.setTween(3, (Game.screenWidth * 7) / 100 + 30, (Game.screenWidth * 7) / 100, 80, 80, 30);
			Game.textRenderer.clearFlag();
			if(state == 13)
			{
				int sfx = GameData2.values[0];
				// values[0] is read before GameData2.reset() and written back afterwards, so it
				// survives the reset.
				GameData2.reset();
				GameData2.values[0] = sfx;
				GameData2.save(false);
				MenuScreen2.rebuildMenuItems();
				Game.setSoftKeys(4,3);
				// The loop leaves selectedIndex at the last position holding 6 in the rebuilt
				// MenuScreen2.visibleItems, or unchanged if there is none.
				for(int i=0;i<MenuScreen2.visibleItems.length;i++)
                	if(MenuScreen2.visibleItems[i] == 6) GameData2.selectedIndex = i;
				// This returns before the final setSoftKeys(2, 3), because (4, 3) was just set.
				return;
			}
			break;
		case 9:
			// With itemSpacing 40, originY is centerY - 20, so the two entries sit at centerY - 20
			// and centerY + 20.
			originX = Game.centerX;
			itemSpacing = 40;
			originY = Game.centerY - (itemSpacing * 1 >> 1);
			panelY = 60;
			panelHeight = 200;
			this.menuBox.setTween(3, originX, originX, 80, 80, 30);
					
			break;
		case 19:
		case 18:
		case 17:
		case 16:
			if(state != 17)
			{
				GameData2.selectedOption = 0;
				GameData2.itemIndex = 0;
			}
			else
			{
				GameData2.selectedOption = 2;
			}
			panelY = 18;
			panelHeight = 111;
			originX = Game.centerX;
			if(state == 16) 
			{
				// The text id is baseTextId + selectedOption.
				baseTextId = 63;
				itemCount = 4;
			}
			else
			if(state == 17) 
			{
				baseTextId = 67;
				itemCount = 12;
			}
			else
			if(state == 18) 
			{
				baseTextId = 50;
				itemCount = 12;
			}
			else
			if(state == 19) 
			{
				baseTextId = 50;
				itemCount = 1;
				// The image is loaded once and kept until releaseImage drops it.
				if(image == null)
					image = Game.loadImage("gamegrade.png");
			}
			Game.textRenderer.clearFlag();
			// States 16 to 19 return with soft keys (2, 4), and unknown states return without changing
			// the mode.
			Game.setSoftKeys(2, 4);
			return;
		default:
			return;
		}
		// States 8, 9 and 12 fall through to here and end with soft keys (2, 3).
		Game.setSoftKeys(2, 3);
	}

	final void update()
	{
		this.menuBox.update();
	}
	
	final void paint()
	{
		if(menuType == 1)
		if(state != 9)
		{
			Game.graphics.translate(0, 0);
		}
		switch(state)
		{
		case 8:
		case 12:
		case 13:
			this.drawItems();
			if(state != 8)
			{
				String text = null;
				int choiceX = 0;
				int choiceY = 0;
				int choiceWidth = 0;
				if(state == 12)
				{
					text = TextRenderer.getString(35);
				}
				else
				{
					text = TextRenderer.getString(36);
				}
				int boxWidth = Game.screenWidth - 20;
				int boxHeight = Game.screenHeight - 80;
				choiceX = Game.centerX - 30;
				choiceWidth = 60;
				// For example, with height 128, boxHeight is 48, so the options sit at 40+48-9=79 and the
				// prompt at 49.
				choiceY = 40 + boxHeight - boxHeight / 5;
				Game.drawPanel(10, 40, boxWidth, boxHeight, 2);
				Game.textRenderer.setColor(2);
				Game.textRenderer.drawStringWidth(Game.graphics, text, Game.centerX, 
						40 + boxHeight / 5, boxWidth - 10, boxHeight - 10, 17, false);
				// State 12 draws the two-way choice for selectedOption, and state 13 only draws a
				// cursor near the lower right corner of the box.
				if(state == 12)
				{
					Game.drawChoice(choiceX, choiceY, choiceWidth, GameData2.selectedOption);
					break;
				}
				Game.drawCursor(10 + boxWidth - 15, 40 + boxHeight - 25);
			}
			break;
		case 9:
				Game.backdrop.drawAligned(Game.graphics, 38, 64, 64, 0);
				Game.drawPanel(0, panelY, 128, panelHeight, 0);
				// Both entries use colour 1. Only the selected one takes its x from tween value 3,
				// so it slides while the other stays at originX.
				for(int i=0;i<2;i++)
				{
					if(i == GameData2.menuIndex)
					{
						Game.textRenderer.setColor(1);
						Game.textRenderer.drawStringIdAt(Game.graphics, 37 + i, menuBox.getValue(3), originY + i * itemSpacing, 3);
					}
					else
					{
						Game.textRenderer.setColor(1);
						Game.textRenderer.drawStringIdAt(Game.graphics, 37 + i, originX, originY + i * itemSpacing, 3);
					}
				}
				Game.drawCursorAt(originX, originY + GameData2.menuIndex * itemSpacing);
			break;
		case 19:
		case 18:
		case 17:
		case 16:
			int indexOffset = 0;
			if(state == 17)
				indexOffset += 4;
			if(state == 17)
			{
				int iconY = panelY + 8;
				Game.iconSprite.drawAligned(Game.graphics, 67 + GameData2.selectedOption, Game.centerX, iconY, 
						3);
			}
			if(state == 16)
			{
				int iconY = panelY + 8;
				Game.iconSprite.drawAligned(Game.graphics, 245 + GameData2.selectedOption, Game.centerX, iconY, 
						3);
			}
			Game.textRenderer.setColor(1);
			Game.textRenderer.setColor(0);
			String text = null;
			// Entry 0 of state 18 fills its marker with the MIDlet-Version application property,
			// and state 17 reads ids from 81 onward. Id 63, the first entry of state 16, is
			// replaced by id 252.
			if(state == 18 && GameData2.selectedOption == 0)
				text = TextRenderer.replaceMarker(TextRenderer.getString(baseTextId + GameData2.selectedOption), 
						Clock.midlet.getAppProperty("MIDlet-Version"));
			else
			if(state == 17)
				text = TextRenderer.getString(81 + GameData2.selectedOption);
			else
			if(baseTextId + GameData2.selectedOption == 63)
				text = TextRenderer.getString(252);
			else
				text = TextRenderer.getString(baseTextId + GameData2.selectedOption);
			// Each state clips to its own text window and stores the result of drawStringWidth in
			// Game.scrollLimit, which the scroll step below tests.
			if(state == 18)
			{
				Game.graphics.setClip(originX - 64, panelY + 8 - 5, 
						Game.screenWidth + 64, panelHeight - 41 + 25);
				Game.scrollLimit = Game.textRenderer.drawStringWidth(Game.graphics, text, originX, 
						panelY + 8, 
						Game.screenWidth, panelHeight - 41 + 20, Game.scrollOffset, 17, true);
			}
			else
			if(state == 17)
			{
				Game.graphics.setClip(0, panelY + 63 - 2, 
						128, panelHeight - 81 + 4);
				Game.scrollLimit = Game.textRenderer.drawStringWidth(Game.graphics, text, originX, 
						panelY + 63 + 0, Game.screenWidth + 18, panelHeight - 81, Game.scrollOffset, 17, true);
				// The clip is widened back to the full 128 by 128 area so the animation drawn
				// below the text is not cut.
				Game.graphics.setClip(0, 0, 128, 128);
				Game.backdrop.drawAnimated(Game.graphics, 13 + GameData2.selectedOption, Clock.frame, 
						Game.screenWidth / 2, panelY + 71 + 0);
			}
			else
			{
				Game.graphics.setClip(0, panelY + 8 - 1, 128, 
						panelHeight - 41 + 10);
				Game.scrollLimit = Game.textRenderer.drawStringWidth(Game.graphics, text, originX, 
					panelY + 8 + 8 + 0, Game.screenWidth + 18, panelHeight - 41, Game.scrollOffset, 17, true);
			}
			// State 19 shows the grade image instead of a page label. States 16 and 17 count by
			// itemIndex out of 10, and the others by selectedOption out of itemCount.
			if(state != 19)
			{
				if(state != 17 && state != 16)
				if(menuType == 1)
					drawLabel(originX, Game.screenHeight - 13, GameData2.selectedOption + 1 + indexOffset, itemCount);
				else
				drawLabel(originX, Game.screenHeight - 13, GameData2.selectedOption + 1 + indexOffset, itemCount);
				else
				if(menuType == 1)
				drawLabel(originX, Game.screenHeight - 13, GameData2.itemIndex + 1, 10);
				else
				drawLabel(originX, Game.screenHeight - 13, GameData2.itemIndex + 1, 10);

			}
			else
			{
				Game.graphics.drawImage(image, originX, panelY + panelHeight -  15, 
						33);
			}
			// auto-scroll of long texts, restarted once the text has scrolled past its end
			if(Game.scrollOffset == -20)
			{
				// scrollLimitTop is taken only on the first frame after a restart, while the
				// offset still equals -20.
				Game.scrollLimitTop = Game.scrollLimit + 20;
			}
			Game.scrollOffset += Game.scrollDir == 1 ? 1 : -1;
			// For example, if scrollLimit is 0 at a restart, scrollLimitTop is 20. With scrollDir
			// 1 the offset climbs from -20 and resets after 40 frames, provided scrollLimit is
			// still 0 or less.
			if(0 >= Game.scrollLimit && 
				 Game.scrollOffset >= Game.scrollLimitTop)
				Game.scrollOffset = -20;
			
		}
		if(menuType == 1)
		if(state != 9)
		if(state != 17 && state != 16)
		{
			Game.graphics.translate(0, 0);
		}
	}
	
	/**
	 * Draws the page counter around x: the total is laid out rightward from x + 10, the index
	 * leftward from x - 10, frame 32 of numberSprites is centred at x, and two arrow icons go just
	 * past the wider number. For example, with widths 22 and 11, arrowOffset is 27, so the arrows
	 * land at x + 37 and x - 32.
	 */
	private static void drawLabel(int x, int y, int index, int total)
	{
		// The clip is reset first because paint leaves it narrowed to the text window.
		Game.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		
		int digitWidth = 11;
		
		int numberX = x + 10;
		int totalWidth = Game.layoutSprite(Game.numberSprites, total, digitWidth, numberX, y, 20);
		
		numberX = x - 10;
		int indexWidth = Game.layoutSprite(Game.numberSprites, index, digitWidth, numberX, y, 24);
		
		totalWidth += 5;
		indexWidth += 5;
		
		int arrowOffset;
		
		arrowOffset = (totalWidth > indexWidth ? totalWidth : indexWidth);
		
		Game.numberSprites.drawAnchored(Game.graphics, 32, x, y + 1, 17);
		Game.iconSprites.drawAligned(Game.graphics, 1, x + arrowOffset + 10, y, 20);
		Game.iconSprites.drawAnchored(Game.graphics, 0, x - arrowOffset - 5, y, 24);
	}
	
	private void drawItems()
	{
		// Rows are 14 pixels apart and centred on centerY, then moved down 8. For three options
		// firstRowY is centerY - 21 + 8, which is centerY - 13.
		int firstRowY = Game.centerY - ((optionCount * 14) >> 1) + 8;
		int labelX = 7 * Game.screenWidth / 100 + 5;
		int valueX = 40;
		valueX = Game.centerX + valueX;
		if(menuType == 1)
		{
			labelX += 2 + ((8 * Game.screenWidth) / 100);
			valueX -= 12;
		}
		if(menuType == 1)
			firstRowY += 10;
		int valueWidth = 0;
		int rowY = firstRowY;
		for(int i=0; optionCount>i;++i)
		{
			// While option 28 is hidden, the loop index jumps over it without adding a row, so the
			// following option takes its row. With mainOptions, option 27 is drawn in the second
			// row but still matches menuIndex 2.
			if(GameData2.getValue(2) == 0 && activeOptions[i] == 28) { i++; }
			if(i == GameData2.menuIndex)
			{
				Game.textRenderer.setColor(2);
				Game.drawUnderline(labelX, rowY, Game.itemWidth(activeOptions[i]), Game.textRenderer, false);
			}
			else
			{
				Game.textRenderer.setColor(0);
			}
			Game.textRenderer.drawStringIdAt(Game.graphics, activeOptions[i], labelX, rowY, 20);
			// The value text is id 45, or id 46 when the option's setting is on. For option 25,
			// GameData2.values[0] of 0, 1 and 2 gives ids 31, 29 and 30.
			int valueTextId = 45;
			if(activeOptions[i] == 27
				|| activeOptions[i] == 28)
			{
				
			}
			else
			{
				if((activeOptions[i] == 22 && Game.isSoundEnabled())
					|| (activeOptions[i] == 26  && Game.isMusicOn())
					|| (activeOptions[i] == 23 && Game.isVibrateOn())
				)
				{
					valueTextId = 46;
				}
				else
				if(activeOptions[i] == 25)
				{
					if(GameData2.values[0] == 0) valueTextId = 31;
					else
					if(GameData2.values[0] == 1) valueTextId = 29;
					else
					if(GameData2.values[0] == 2) valueTextId = 30;
				}
				Game.textRenderer.drawStringIdAt(Game.graphics, valueTextId, valueX, rowY, 17);
				if(i == GameData2.menuIndex) 
				{
					// valueWidth is measured only for the selected row, and it is cut to 80
					// percent when the text would pass screenWidth - 5, for example from 50 to 40.
					// The arrows below sit half this width each side of valueX.
					valueWidth = Game.textRenderer.stringWidthById(valueTextId);
					if(valueX + valueWidth - 5 > Game.screenWidth - 5)
					{
						valueWidth *= 80;
						valueWidth /= 100;
					}
				}
			}
			rowY += 14;
		}
		// Options 27 and 28 show no value, so no arrows are drawn for them.
		if(activeOptions[GameData2.menuIndex] != 27
			&& activeOptions[GameData2.menuIndex] != 28)
		{
			Game.iconSprites.drawPlain(Game.graphics, 0, 
			 valueX - (valueWidth >> 1) - 5, 
			 firstRowY + 0 + 14 * GameData2.menuIndex - 2);
			 Game.iconSprites.drawPlain(Game.graphics, 1, 
			 valueX + (valueWidth >> 1) + 5,
			 firstRowY + 0 + 14 * GameData2.menuIndex - 2);
		}
	}
}
