/**
 * In-game pause menu that holds game time still while it is open. The constructor lays out six
 * items through an AimGauge whose first four slots are the panel edges, then enters state 0. Each
 * frame handleInput routes keys by state: state 0 moves through the list and acts on items, and
 * states 3 to 5 are two-choice dialogs steered by subState. States 1 and 2 hand off to a
 * MenuScreen3 through nextScreen and pendingState. update pins BlinkGameScreen.lastTickMillis and
 * animates the layout only in state 0, and paint draws the list, a dialog over it, or the options
 * or help header.
 */
final class MainMenuScreen2 extends BaseScreen2
{
    final void handleKeyEvent( int keyCode )
    {
    }
    
    /**
     * Highlighted dialog choice: 0 confirms the dialog's action and any other value cancels or
     * goes back. It is static, so every instance shares it, and setState resets it to 1, so each
     * dialog opens on the cancel choice and an immediate select returns to state 0.
     */
    static int subState;
    /**
     * Row of the highlighted main-menu item, 0 to 5. Rows are drawn at y = 35 + index * 14, so row
     * 5 sits at y 105.
     */
    static int selectedIndex;
    /**
     * Six animated values: paintMenuItems reads slots 0 to 3 as the panel's left, right, top and
     * bottom edges, slot 4 as the selected label's x shift and slot 5 as the highlight's y shift.
     */
    static AimGauge itemLayout;
    BlinkGameScreen gameCanvas;
    
    public MainMenuScreen2( boolean openedFromMenu )
    {
        fromMenu = openedFromMenu;
        clearInput();
        selectedIndex = 0;
        
        // Marks the game as paused and the menu as open before the layout is built.
        Game.gameActive = false;
        Game.menuActive = true;
        
        // Slots 0 and 1 pair the horizontal centre with the x values 5 and 123, and slots 2 and 3
        // pair the vertical centre with the y values 30 and 118.
        itemLayout = new AimGauge(6);
        itemLayout.setTween( 0, Game.centerX, 5, 80, 90, 30 );
        itemLayout.setTween( 1, Game.centerX, 123, 80, 90, 30 );
        itemLayout.setTween( 2, Game.centerY, 30, 80, 90, 30 );
        itemLayout.setTween( 3, Game.centerY, 118, 80, 90, 30 );
        
        // The cast requires the current screen to be a BlinkGameScreen when the menu opens; any
        // other screen makes it throw ClassCastException.
        gameCanvas = (BlinkGameScreen)Clock.currentScreen;
        
        Game.setSoftKeys( 2, 3 );
        
        // State 0 shows the item list, and setState also puts subState at 1.
        setState( 0 );
        
        // This stores how far the clock is ahead of lastTickMillis, and update keeps that gap
        // fixed so menu time is not counted. With lastTickMillis 1000 at clock 5000 the gap is 4000,
        // and at clock 7000 lastTickMillis becomes 3000.
        elapsedMillis = System.currentTimeMillis() - BlinkGameScreen.lastTickMillis;
    }
    
    private static void clearInput()
    {
        Game.clearKeys();
    }
    
    /**
     * Switches the menu mode and resets subState to 1. States 1 and 2 immediately queue a
     * MenuScreen3, while states 0 and 3 to 5 only change what handleInput and paint do.
     */
    final void setState( int state )
    {
        this.state= state;
        subState= 1;
        
        switch ( state )
        {
            case 0:
                break;
                
            case 1:
                openOptions();
                break;
                
            case 2:
                openHelp();
                break;
        }
    }
    
    // Main menu item 0
    private void resumeGame()
    {
        // pendingState 2 means resume, as opposed to the 1 that openHelp and openOptions set when
        // they queue a sub-screen.
        pendingState= 2;
        
        Game.setSoftKeys( 1, 4 );
        
        // Music for the current level restarts unless the current screen's screenState is 1000,
        // 1002, 1008 or 1009. In those cases the music is left alone.
        if ( Clock.currentScreen.screenState != 1000
            && Clock.currentScreen.screenState != 1009
            && Clock.currentScreen.screenState != 1008
            && Clock.currentScreen.screenState != 1002 )
        {
            Game.startMusic( GameData2.currentLevel );
        }
    }
    
    private void openHelp()
    {
        // Queues a MenuScreen3 in its state 16 and passes this menu to it; pendingState 1 marks
        // that nextScreen is ready.
        pendingState = 1;
        nextScreen = new MenuScreen3( false, 1, this );
        nextScreen.setState( 16 );
    }
    
    private void openOptions()
    {
        // This is the same hand-off as openHelp, but with MenuScreen3 state 8. paint draws header
        // image 149 for this state.
        pendingState = 1;
        nextScreen = new MenuScreen3( false, 1, this );
        nextScreen.setState( 8 );
    }
    
    final void handleInput()
    {
        // Only states 0 and 3 to 5 read keys here, so states 1 and 2 ignore input in this class.
        switch ( state )
        {
            case 0:
                updateMainMenu();
                break;
                
            case 3:
            case 4:
            case 5:
                updateDialog();
                break;
                
            default:
                break;
        }
    }
    
    private void updateMainMenu()
    {
        // Soft-key commands are folded into key codes first: command 2 acts as select (-5) and
        // command 1 as back (8), so the switch below handles both kinds of input.
        if ( Game.pendingCommand() == 2 )
        {
            Game.keyCode = -5;
        }
        else if ( Game.pendingCommand() == 1 )
        {
            Game.keyCode = 8;
        }
        switch ( Game.keyCode )
        {            
            // Select; 53 is Canvas.KEY_NUM5. Every item except the sound row plays sound 333 when
            // selected.
            case -5:
            case 53:
                
                
                if ( 1 != selectedIndex )
                {
                    Game.playSound( 333, false );
                }
                
                switch ( selectedIndex )
                {
                    case 0:
                        resumeGame();
                        break;
                        
                    case 1: // Mute
                        
                        // Toggling sound saves the setting at once through GameData2.save(false).
                        Game.setSoundEnabled( !Game.isSoundEnabled() );
                        GameData2.save( false );
                        
                        break;
                        
                    case 2:
                        
                        setState( 2 );
                        
                        break;
                        
                    case 3:
                        // The order is crossed: item 3 opens dialog state 4 and item 4 opens
                        // dialog state 3.
                        setState( 4 );
                        break;
                        
                    case 4:
                        setState( 3 );
                        break;
                        
                    case 5: // Exit
                        
                        setState( 5 );
                        break;
                }
                
                break;
                
            // Left and right (52 and 54 are KEY_NUM4 and KEY_NUM6) only matter on the sound row.
            // There they toggle sound just as select does, but without sound 333.
            case -4:
            case -3:
            case 52:
            case 54:
                
                switch ( selectedIndex )
                {
                    case 1: // Mute
                        Game.setSoundEnabled( !Game.isSoundEnabled() );
                        GameData2.save( false );
                        
                        break;
                }
                
                break;
                
            case -2:
            case 56:
                
                // 56 is KEY_NUM8 and 6 is the item count. Slots 4 and 5 are set with -10 and 0 on
                // a downward move and with 10 and 0 on an upward move, so the slide direction
                // follows the key.
                selectedIndex = Game.nextIndex( selectedIndex, 6 );
                
                // Slide items in
                itemLayout.setTween( 4, -10, 0, 60, 60, 70 );
                itemLayout.setTween( 5, -10, 0, 60, 60, 70 );
                
                Game.playSound( -1, false );
                
                break;
                
            // Back (8, also soft-key command 1) resumes the game just as item 0 does.
            case 8:
                
                Game.playSound( -1, false );
                
                resumeGame();
                
                break;
                
            case -1:
            case 50:
                
                // 50 is KEY_NUM2.
                selectedIndex = Game.prevIndex( selectedIndex, 6 );
                
                // Slide items to left
                itemLayout.setTween( 4, 10, 0, 60, 60, 70 );
                itemLayout.setTween( 5, 10, 0, 60, 60, 70 );
                
                Game.playSound( -1, false );
                
                break;
        }
    }
    
    /**
     * The time pin applies in every state, but the layout only advances in state 0, so its tweens
     * hold still while a dialog is open.
     */
    final void update()
    {
        BlinkGameScreen.lastTickMillis = System.currentTimeMillis() - elapsedMillis;
        
        switch ( state )
        {
            case 0:
                itemLayout.update();
                break;
                
            default:
                break;
        }
    }
    
    /**
     * Handles the dialogs of states 3, 4 and 5 with subState as the choice. The back key, or
     * select on a choice other than 0, returns to state 0 and keeps selectedIndex.
     */
    private void updateDialog()
    {
        if ( Game.pendingCommand() == 2 )
        {
            Game.keyCode = -5;
        }
        else if ( Game.pendingCommand() == 1 )
        {
            Game.keyCode = 8;
        }
        switch ( Game.keyCode )
        {            
            case -5:
            case 53: // Select
                
                switch ( state )
                {
                    case 3:
                        
                        if ( 0 == subState )
                        {
                            // Confirming dialog 3 sets MenuScreen2.stage to 1 before starting
                            // stage 12.
                            MenuScreen2.stage = 1;
                            Clock.startStage( 12, true );
                        }
                        else
                        {
                            // Cancel
                            setState( 0 );
                        }
                        
                        break;
                        
                    case 4:
                        
                        if ( 0 == subState )
                        {
                            // Confirming dialog 4 starts stage 14 when GameData2.selGameMode is 1,
                            // and stage 18 for any other mode.
                            if ( GameData2.selGameMode == 1 )
                            {
                                Clock.startStage( 14, true );
                            }
                            else
                            {
                                Clock.startStage( 18, true );
                            }
                        }
                        else
                        {
                            // Cancel
                            setState( 0 );
                        }
                        
                        break;
                        
                    case 5:
                        
                        if ( 0 == subState )
                        {
                            // Confirming the exit dialog calls Clock.quit.
                            Clock.quit();
                        }
                        else
                        {
                            // Back
                            setState( 0 );
                        }
                        
                        break;
                }
                
                break;
                
            case -3:
            case 52:
                
                Game.playSound( -1, false );
                
                // Left and right step subState with a count of 2, moving between the two choices
                // drawn by drawChoice.
                subState = Game.prevIndex( subState, 2 );
                
                break;
                
            case 8:
                
                Game.playSound( -1, false );
                
                // Cancel
                setState( 0 );
                break;
                
            case -4:
            case 54:
                
                Game.playSound( -1, false );
                
                subState = Game.nextIndex( subState, 2 );
                
                break;
        }
    }
    
    final void paint()
    {
        // States 3 to 5 draw the item list first so that the dialog lands on top of it. States 1
        // and 2 draw only their own panel and header image.
        switch ( state )
        {
            case 0:
                paintMenuItems();
                break;
                
            case 1:
                
                Game.drawPanel( 5, 43, 118, 70, 2 );
                
                // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the header is centred on
                // centerX with its top at y 46.
                Game.menuImages.drawAnchored( Game.graphics,
                    149,
                    Game.centerX,
                    46,
                    17 );
                
                
                break;
                
            case 2:
                
                Game.drawPanel( 0, 18, 128, 111, 0 );
                
                Game.menuImages.drawAnchored( Game.graphics,
                    150,
                    Game.centerX,
                    12,
                    17 );
                
                break;
                
            case 3:
                
                paintMenuItems();
                
                paintDialog( 3 );
                
                break;
                
            case 4:
                
                paintMenuItems();
                
                paintDialog( 4 );
                
                break;
                
            case 5:
                
                paintMenuItems();
                
                paintDialog( 5 );
                
                break;
        }
    }
    
    private void paintMenuItems()
    {
        // Menu fill
        Game.drawPanel( itemLayout.getValue( 0 ),
            itemLayout.getValue( 2 ),
            itemLayout.getValue( 1 ) - itemLayout.getValue( 0 ),
            itemLayout.getValue( 3 ) - itemLayout.getValue( 2 ),
            2 );
        
        // Image 21 is centred, with its top 11 pixels above the panel's current top edge, so it
        // follows the panel as the panel animates.
        Game.menuImages.drawAnchored( Game.graphics,
            17 + 4,
            Game.centerX,
            itemLayout.getValue( 2 ) - 11,
            17 );
        
        // Paint menu items
        for ( int i = 0; i < 6; i++ )
        {
            // The sound row differs from the others. Its label is text 22, and its on/off value
            // (46 on, 45 off) is drawn 41 pixels right of centre, between icons 0 and 1 placed 8
            // left and 9 right of centerX + 40 and raised 2 pixels.
            if ( 1 == i ) // Sound
            {
                if ( !Game.isSoundEnabled() ) // Off
                {
                    Game.textRenderer.drawStringById( Game.graphics,
                        45,
                        Game.centerX + 41,
                        35 + i * 14,
                        17,
                        0 );
                }
                else // On
                {
                    Game.textRenderer.drawStringById( Game.graphics,
                        46,
                        Game.centerX + 41,
                        35 + i * 14,
                        17,
                        0 );
                }
                
                Game.iconSprites.drawIndexed( Game.graphics,
                    0,
                    Game.centerX + 40 - 8,
                    35 + i * 14 - 2 );
                
                Game.iconSprites.drawIndexed( Game.graphics,
                    1,
                    Game.centerX + 40 + 9,
                    35 + i * 14 - 2 );
                
                if ( i == selectedIndex )
                {
                    Game.textRenderer.drawStringById( Game.graphics,
                        22,
                        Game.centerX + itemLayout.getValue( 4 ),
                        35 + i * 14,
                        17,
                        2 );
                }
                else
                {
                    Game.textRenderer.drawStringById( Game.graphics,
                        22,
                        Game.centerX,
                        35 + i * 14,
                        17,
                        0 );
                }
            }
            else
            {
                // Only the selected row gets style 2 and the slot 4 shift, and the other rows sit
                // at centerX in style 0. These labels use text 15 + i, so row 3 is text 18.
                if ( i == selectedIndex )
                {
                    Game.textRenderer.drawStringById( Game.graphics,
                        15 + i,
                        Game.centerX + itemLayout.getValue( 4 ),
                        35 + i * 14,
                        17,
                        2 );
                }
                else
                {
                    Game.textRenderer.drawStringById( Game.graphics,
                        15 + i,
                        Game.centerX,
                        35 + i * 14,
                        17,
                        0 );
                }
            }
        }
        
        // The highlight is drawn only in state 0, at the selected row's y plus slot 5, and is
        // sized from text 15 + selectedIndex. Behind a dialog the list shows without it.
        if ( 0 == state )
        {
            Game.drawHighlight(
                Game.centerX,
                35 + selectedIndex * 14 + itemLayout.getValue( 5 ),
                TextRenderer.getString( 15 + selectedIndex ),
                Game.textRenderer,
                true );
        }
    }
    
    private void paintDialog( int dialogId )
    {
        // The title depends on the dialog: 3 uses text 147, 4 uses 146, and any other id uses the
        // exit text 148.
        String title = null;
        int choiceX= 0;
        int choiceY= 0;
        int dialogW= 0;
        int dialogH= 0;
        
        if ( dialogId == 3 )
        {
            title = TextRenderer.getString( 147 );
        }
        else if ( dialogId == 4 )
        {
            title = TextRenderer.getString( 146 );
        }
        else
        {
            // exit
            title = TextRenderer.getString( 148 );
        }
        
        // The panel is placed at (15, 37), so subtracting 30 and 74 leaves 15-pixel side margins
        // and 37 pixels above and below. On a 128 by 160 screen it is 98 by 86, the title is at 37
        // + 21 = 58 and the choices at 37 + 86 - 21 = 102.
        dialogW = Game.screenWidth - 30;
        dialogH = Game.screenHeight - 74;
        
        // The choice strip is 50 wide, so subtracting 25 centres it, and subState picks the choice
        // that drawChoice highlights.
        choiceX = Game.centerX - 25;
        
        choiceY = 37 + dialogH - dialogH / 4;
        
        // Dialog background
        Game.drawPanel( 15, 37, dialogW, dialogH, 2 );
        
        // Title
        Game.textRenderer.setColor( 0 );
        
        // Colour 0 is set first, and the title is wrapped into a box of dialogW - 5 by dialogH -
        // 10 centred at a quarter of the dialog height.
        Game.textRenderer.drawStringWidth( Game.graphics,
            title,
            Game.centerX,
            37 + dialogH / 4,
            dialogW - 5,
            dialogH - 10,
            17,
            false );
        
        Game.drawChoice( choiceX, choiceY, 50, subState );
        }
        /**
         * Gap between the clock and BlinkGameScreen.lastTickMillis, taken when the menu opens. It
         * is static, so each new menu overwrites it.
         */
        static long elapsedMillis;
    }
