/**
 * Runs a state machine that loads sprites one step per frame, then lets the player pick a game
 * from a twelve-tile grid, pick one of its modes, buy locked games and modes (each purchase checks
 * Game.canAfford(50, ...)), step through levels, or browse high scores. stateId decides the
 * behaviour of every entry point: setState lays out the cursor grid and soft keys, handleInput
 * turns key codes into moves, purchases and stage starts, update advances counters and loading
 * steps, and paint hands off to one painter per group of states. Static fields such as gameCursor,
 * charCursor, level and levelCap outlive each instance and are also changed by advanceLevel. The
 * constructor enters loading state 1007, whose last step calls enterSelectState, while create
 * skips loading and opens the high-score view (40000).
 */
final class GameSelectScreen extends BaseScreen2 {

    /**
     * Loaded at loading step 4 and used for the grid backdrop, the unlock and purchase animations
     * and the level-select art; handleCommand(100) releases it and sets it to null.
     */
    SpriteRenderer gameSprite;
    /**
     * Loaded at loading step 5; holds one tile frame per game index, drawn with palette 0 for
     * unlocked or highlighted tiles and palette 1 for locked ones.
     */
    SpriteRenderer charSprite;
    /**
     * Four tween channels: 0 and 1 move the cursor x and y, 2 is the bounce offset of the selected
     * mode icon, and 3 slides the high-score carousel.
     */
    AimGauge tweens;
    int cursorX;
    /**
     * Static, so it carries over to the next GameSelectScreen. In grid states it indexes gameIds
     * (0..11); in state 40000 it indexes gameTypes instead.
     */
    static int gameCursor;
    int cursorY;
    int optionCursor;
    /**
     * Index into GameData.modes; moveCursor wraps it within 0..modeCount - 1, and being static it
     * keeps the last chosen mode across screens.
     */
    static int charCursor;
    /**
     * Yes/no choice in purchase dialogs: 0 takes the buy branch, and the left/right keys flip it
     * between 0 and 1.
     */
    int toggleState;
    /**
     * Frame counter for the 12-frame purchase animation; values of 12 or more mean no animation is
     * playing, which is why enterSelectState starts it at 18.
     */
    int animTimer;
    /**
     * Where paintCharList draws the purchase animation; state 15 stores cursorY - 28 so it appears
     * above the selected mode icon.
     */
    int savedCursorX;
    int savedCursorY;
    /**
     * Grid layout written by setState and read by cellX and cellY; it must be set before either is
     * called, because columns starts at 0 and cellX takes i % columns.
     */
    int gridOriginX;
    int gridOriginY;
    int cellWidth;
    int cellHeight;
    int columns = 0;
    int rows = 0;
    int visibleCount = 0;
    int totalCount = 0;
    /**
     * One counter per game, seeded by Game.random(7) in setState(500) and increased every frame by
     * advanceScrollTick.
     */
    int[] scrollOffsets;
    /**
     * frameCount restarts at 0 on every setState, so animations and blink timers that read it
     * restart with each state change; loadStep counts the loading steps of state 1007.
     */
    int stateId, frameCount, loadStep, pauseFlag;
    /**
     * Horizontal spacing of the mode row: with a modeCount of 4 this is 60 / 3 = 20 pixels.
     * modeCount must be at least 2, or class initialisation divides by zero.
     */
    public static final int cellSpacing = 60 / (GameData.modeCount - 1);
    /**
     * An identity table (gameIds[i] == i), so grid indexes and game ids are the same number and
     * indexOfGameId(id) returns id for any id from 0 to 11.
     */
    static final int[] gameIds = new int[]{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
    int gameCount = gameIds.length;
    static final int[] gameFlags = new int[]{ 0, 0, 1, 1, 1, 1, 0, 1, 0, 0, 0, 1 };
    /**
     * The six game ids offered on the high-score screen; in state 40000 gameCursor is an index
     * into this array, not into gameIds.
     */
    static final int[] gameTypes = new int[]{ 2, 3, 4, 5, 7, 11 };
    int gameTypeCount = gameTypes.length;
    /**
     * When set, enterSelectState skips the game grid and opens level select (state 18) or the
     * level-up banner (state 24).
     */
    public static boolean inProgress;
    /**
     * Painting order for the twelve tiles, a permutation of 0..11; tiles later in this list are
     * drawn on top of earlier ones.
     */
    public static final int[] displayOrder = new int[]{ 0, 1, 2, 6, 5, 3, 4, 7, 8, 9, 10, 11 };
    /**
     * Highest level reachable in state 18, reloaded from GameData.levelCapIndex in
     * enterSelectState; the level keys keep level within 0..levelCap.
     */
    public static int levelCap = 7;
    public static int level;
    public static int subLevel = 2;
    /**
     * Row within the current level's four mission entries that paintLevelSelect shows; changing
     * level resets it to 0.
     */
    public static int selectedSlot;
    /**
     * Set by advanceLevel when levelCap goes up; enterSelectState then shows the banner for the
     * level below the new cap and clears the flag.
     */
    public static boolean levelUpPending;
    /**
     * Set once by advanceLevel when the cap is reached for the first time; it changes the banner,
     * the message text and where states 19 and 24 lead.
     */
    public static boolean isLastLevel;
    /**
     * Frames left in the level-change wipe (state 23): update counts it down from 20, raises level
     * at 10 and returns to state 18 at 0.
     */
    public static int countdown;
    /**
     * x position of the banner text in state 24; it starts at 192 and paintLevelSelect moves it 40
     * left per frame until it stops at 64.
     */
    public static int scrollPosition;
    // Cursor target per cell for the directions 0..3
    static final int[][] neighbourTable = new int[][]{ { 11, 4, 11, 1 }, { 5, 9, 0, 3 }, { 3, 2, 2, 2 }, { 5, 2, 4, 3 }, { 5, 4, 11, 3 }, { 5, 4, 11, 3 }, { 6, 11, 6, 5 }, { 7, 7, 7, 11 }, { 11, 8, 8, 4 }, { 1, 9, 2, 7 }, { 10, 7, 5, 10 }, { 5, 11, 7, 4 } };

    public GameSelectScreen(boolean fromMenu) {
        final int[] offsets = new int[]{ 0, 17, 30, 10, 0 };
        super.fromMenu = fromMenu;
        tweens = new AimGauge(4);
        // State 1007 makes update() run the resource-loading steps, so nothing else is set up
        // until step 10 calls enterSelectState.
        setState(1007);
    }

    /**
     * Called from the final loading step. It always configures the grid first, then, when a run is
     * in progress, swaps to level select or to the banner for a level-up or the last level.
     */
    private void enterSelectState() {
        gameCursor = indexOfGameId(GameData2.selectedGame);
        System.out.println("selGameId: " + GameData2.selectedGame);
        System.out.println("m_selGameCursor: " + gameCursor);
        // setState(500) runs even when a level-select state replaces it straight away, so the grid
        // layout and scrollOffsets exist in every case.
        setState(500);
        Game.setSoftKeys(2, 3);
        if(inProgress) {
            if(!levelUpPending && !isLastLevel) {
                setState(18);
                levelCap = GameData2.getValue(GameData.levelCapIndex);
                level = levelCap;
                subLevel = 0;
            }
            else {
                levelCap = GameData2.getValue(GameData.levelCapIndex);
                subLevel = 0;
                // Example: a cap raised to 3 shows level 2 here, and the state 23 wipe that
                // follows later raises level to 3 at countdown 10. The clamp keeps a cap of 0 from
                // giving level -1.
                level = isLastLevel?levelCap:levelCap - 1;
                if(level < 0) {
                    level = 0;
                }
                tweens.setTween(0, 0, Game.screenWidth, 50, 60, 60);
                // The banner text enters from x 192 and is drawn at 192, 152, 112, 72, then 64
                // onward.
                scrollPosition = 192;
                setState(24);
                levelUpPending = false;
            }
            Game.setSoftKeys(2, 4);
        }
        // 18 is past the 12-frame purchase animation, so paintCharList does not replay it and lets
        // the cursor follow the tweens.
        animTimer = 18;
        Game.setBusy(false);
    }

    public static GameSelectScreen create(boolean fromMenu) {
        GameSelectScreen game = new GameSelectScreen(fromMenu);
        // The constructor has already set state 1007; switching to 40000 right away means no
        // loading step runs, so the Game sprites that paintHighScores draws with are expected to
        // be loaded already.
        game.setState(40000);
        return game;
    }

    /**
     * Linear search of the twelve gameIds; an id that is not found falls back to index 2.
     */
    private static int indexOfGameId(int gameId) {
        for(int i = 0; i < 12; ++i) {
            if(gameId == gameIds[i]) {
                return i;
            }
        }
        return 2;
    }

    /**
     * Command 100 frees this screen's sprites and scroll counters before another stage takes over;
     * commands 500, 40000 and 6000 do nothing.
     */
    final void handleCommand(int command) {
        switch(command) {
        case 100:
            if(gameSprite != null) {
                gameSprite.release();
                gameSprite = null;
            }
            if(charSprite != null) {
                charSprite.release();
                charSprite = null;
            }
            // After this, paintGameGrid, paintCharList and paintLevelSelect would find null
            // sprites, so command 100 is only issued right before the screen is left.
            scrollOffsets = null;
            clearState();
            return;
        case 500:
        case 40000:
            return;
        case 6000: {
            return;
        }
        }
    }

    /**
     * Resets frameCount, records the state and sets up layout and soft keys. States that break out
     * of the switch (15-17, 500/5000, 6000, 40000) also clear the text flag at the end; states
     * 7000, 10000-30000 and unknown states return before that point.
     */
    final void setState(int newState) {
        frameCount = 0;
        stateId = newState;
        switch(newState) {
        case 15:
        case 16:
        case 17: {
            toggleState = 0;
            // Entering a mode dialog commits the highlighted mode as GameData2.variant.
            GameData2.variant = GameData.modes[charCursor];
            if(newState == 15) {
                Game.setSoftKeys(2, 3);
                break;
            }
            Game.setSoftKeys(4, 3);
            break;
        }
        case 500:
        case 5000: {
            // Keeps selectedGame below 12 so the gameIds and cursor lookups that follow stay in
            // range.
            if(GameData2.selectedGame >= 12) {
                GameData2.selectedGame = 0;
            }
            // A 6 x 2 grid of 20 x 16 cells starting at (13, 32); for example cell 7 lies at x 13
            // + 1 * 20 = 33 and y 32 + 1 * 16 = 48.
            gridOriginX = 13;
            gridOriginY = 32;
            cellWidth = 20;
            cellHeight = 16;
            columns = 6;
            rows = 2;
            visibleCount = gameCount;
            cursorX = cellX(gameCursor);
            cursorY = cellY(gameCursor);
            moveCursor(4);
            // In this state, moveCursor(4) sets gameCursor to neighbourCell(..., 4), which is 0
            // here. The cursor therefore has to be re-derived from the selected game afterwards.
            // cursorX and cursorY above were computed from the previous gameCursor.
            gameCursor = indexOfGameId(GameData2.selectedGame);
            // Fresh counters for each grid entry, each starting at Game.random(7) and advanced per
            // frame in update.
            scrollOffsets = null;
            scrollOffsets = new int[gameCount];

            for(int i = 0; i < gameCount; ++i) {
                scrollOffsets[i] = Game.random(7);
            }

            Game.setSoftKeys(2, 3);
            break;
        }

        case 6000: {
            Game.setSoftKeys(2, 3);
            // One row with one cell per mode; with modeCount 4 the cells lie at x 34, 54, 74 and
            // 94, all at y 59.
            gridOriginX = 34;
            gridOriginY = 59;
            cellWidth = cellSpacing;
            cellHeight = 22;
            columns = GameData.modeCount;
            rows = 1;
            visibleCount = Math.min(GameData.modeCount, columns * rows);
            totalCount = GameData.modeCount;
            // With one row of modeCount cells this is charCursor % modeCount, which leaves any
            // in-range charCursor unchanged.
            int index = charCursor % (columns * rows);
            cursorX = cellX(index);
            cursorY = cellY(index);
            // Direction 4 leaves charCursor as it is in state 6000; the call only aims the tweens
            // at the current cell and restarts the bounce.
            moveCursor(4);
            break;
        }

        // Only frameCount and stateId change; paintGameGrid runs the purchase animation and then
        // moves back to 500 on its own.
        case 7000: {
            return;
        }
        case 10000:
        case 20000:
        case 30000: {
            toggleState = 0;
            // Entering any purchase dialog or message commits the grid cursor as the selected
            // game.
            GameData2.selectedGame = gameIds[gameCursor];
            if(newState == 10000) {
                Game.setSoftKeys(2, 3);
            }
            else {
                Game.setSoftKeys(4, 3);
            }

            Game.textRenderer.clearFlag();
            if(newState == 30000) {
                animTimer = 0;
                return;
            }
            return;
        }
        case 40000: {
            if(GameData2.selectedGame >= 12) {
                GameData2.selectedGame = 0;
            }

            // optionCursor 0 puts the first score row at the top of the list. moveCursor(4) in
            // this state sets gameCursor to 2, so the view always opens on gameTypes[2].
            optionCursor = 0;
            moveCursor(4);
            // A tween from 0 to 0 on channel 3 starts the carousel without any sliding offset.
            tweens.setTween(3, 0, 0, 50, 60, 20);
            Game.setSoftKeys(2, 4);
            GameData2.selectScoreTable(gameTypes[gameCursor]);
            break;
        }

        default: {
            return;
        }
        }

        Game.textRenderer.clearFlag();
    }

    final void handleInput() {
        // pendingCommand 2 is handled as a confirm press (53) and 1 as back (8). Both sources then go
        // through the same key switches below.
        if (Game.pendingCommand() == 2) {
            Game.keyCode = 53;
        } else if (Game.pendingCommand() == 1) {
            Game.keyCode = 8;
        }
        // Direction codes used throughout: keypad 50 and -1 move with direction 0, 56 and -2 with
        // 1, 52 and -3 with 2, 54 and -4 with 3; 53 and -5 confirm, and 8 goes back.
        outer:
        switch (this.stateId) {
            // Buy dialog for a mode. A confirmed, affordable purchase marks the mode with 1 and
            // starts the purchase animation before returning to 6000; too little score leads to
            // message 16; the "no" choice and back also return to 6000; other keys leave the
            // dialog open.
            case 15:
                switch (Game.keyCode) {
                    case -5:
                    case 53:
                        Game.playSound(333, false);
                        if (this.toggleState == 0) {
                            if (Game.canAfford(50, GameData2.currentScore())) {
                                // One flag per game and mode: with modeCount 4, game 3 and mode 2
                                // the index is 394 + 12 + 2 = 408. Value 1 marks a fresh purchase,
                                // which paintCharList shows with marker 47 until confirming the
                                // mode sets it to 2.
                                GameData2.setValue(394 + GameData2.selectedGame * GameData.modeCount + GameData.modes[charCursor], 1);
                                GameData2.addScore(50);
                                this.savedCursorX = this.cursorX;
                                this.savedCursorY = this.cursorY - 28;
                                // Resetting animTimer makes paintCharList play the 12-frame
                                // purchase animation at the saved position.
                                this.animTimer = 0;
                                Game.playSound(342, false);
                                gameSprite.startAnim(0, 0, false);
                                break;
                            }
                            setState(16);
                            break outer;
                        }
                        break;
                    case -4:
                    case -3:
                    case 52:
                    case 54:
                        Game.playSound(-1, false);
                        // Left and right flip the choice between 0 and 1.
                        this.toggleState = this.toggleState == 0 ? 1 : 0;
                        break outer;
                    case 8:
                        Game.playSound(-1, false);
                        break;
                    default:
                        return;
                }
                // Reached by a finished purchase, by confirming with the "no" choice, and by back.
                setState(6000);
                return;
            // Both message states are dismissed by confirm or back and return to the mode list.
            case 16:
            case 17:
                switch (Game.keyCode) {
                    case -5:
                    case 8:
                    case 53:
                        setState(6000);
                        break;
                    default:
                        break;
                }
                break;
            // Level select: confirm starts the stage of the selected game, the direction 3 and
            // direction 2 keys step level within 0..levelCap, and back returns to stage 12.
            case 18:
                switch (Game.keyCode) {
                    case -5:
                    case 53:
                        if (this.stateId == 18) {
                            loadStep = 0;
                            Game.playSound(333, false);
                            // The slot is applied and caches and sprites are freed before
                            // save and startStage, so the next stage starts with nothing
                            // held by this screen.
                            GameData2.applySlot(GameData2.loadSlot(true));
                            Game.releaseCaches();
                            handleCommand(100);
                            if (Game.menuSprite != null) {
                                Game.menuSprite.release();
                                Game.menuSprite = null;
                            }
                            Game.releaseCaches();
                            GameData2.save(false);
                            BlinkGameScreen.shouldRetryBlink = false;
                            // The second argument is true only when selectedGame is outside 0..11,
                            // so every id from gameIds starts with false.
                            if (GameData2.hasSave()) {
                                if (GameData2.selectedGame != 2 && GameData2.selectedGame != 10 && GameData2.selectedGame != 11 && GameData2.selectedGame != 5 && GameData2.selectedGame != 9 && GameData2.selectedGame != 7 && GameData2.selectedGame != 1
                                        && GameData2.selectedGame != 4 && GameData2.selectedGame != 0 && GameData2.selectedGame != 8 && GameData2.selectedGame != 6 && GameData2.selectedGame != 3) {
                                    Clock.startStage(GameData2.selectedGame, true);
                                    return;
                                }
                                Clock.startStage(GameData2.selectedGame, false);
                                return;
                            }
                            Clock.startStage(GameData2.selectedGame, false);
                            return;
                        }
                        break;
                    case -4:
                    case 54:
                        // Example: with levelCap 3 the level moves up from 2 to 3, but from 3 the
                        // key falls through to the final break and nothing changes.
                        if (level < levelCap) {
                            Game.playSound(-1, false);
                            ++level;
                            selectedSlot = 0;
                            return;
                        }
                        break;
                    case -3:
                    case 52:
                        if (level > 0) {
                            Game.playSound(-1, false);
                            --level;
                            selectedSlot = 0;
                            return;
                        }
                        break;
                    case 8:
                        Game.playSound(-1, false);
                        // MenuScreen2.stage is set before stage 12 starts, and this screen's
                        // sprites are released afterwards.
                        MenuScreen2.stage = 1;
                        Clock.startStage(12, false);
                        handleCommand(100);
                        return;
                    default:
                        return;
                }
                break;
            // Message after the banner: on the last level it goes back to level select and clears
            // isLastLevel; otherwise it leads to message 20.
            case 19:
                switch (Game.keyCode) {
                    case -5:
                    case 8:
                    case 53:
                        if (isLastLevel) {
                            setState(18);
                            isLastLevel = false;
                            break outer;
                        }
                        setState(20);
                        break;
                    default:
                        break;
                }
                return;
            // Starts the 20-frame wipe that update runs in state 23.
            case 20:
                switch (Game.keyCode) {
                    case -5:
                    case 8:
                    case 53:
                        setState(23);
                        countdown = 20;
                        break;
                    default:
                        break;
                }
                return;
            // Confirming the banner goes to message 19 when levelCap is at most 4 or the last
            // level was reached (the tests for 7, 11 and 12 cannot change the result once levelCap
            // <= 4 holds); for example levelCap 5 without isLastLevel goes to message 20.
            case 24:
                switch (Game.keyCode) {
                    case -5:
                    case 53:
                        if (levelCap != 7 && levelCap != 11 && levelCap != 12 && levelCap <= 4 || isLastLevel) {
                            setState(19);
                            break outer;
                        }
                        if (isLastLevel) {
                            setState(18);
                            isLastLevel = false;
                            break outer;
                        }
                        setState(20);
                        break;
                    default:
                        break;
                }
                return;
            // Game grid: confirm on an unlocked game opens its modes, or first plays the unlock
            // animation if the game was just bought; confirm on a locked game does nothing; the
            // direction keys move along neighbourTable.
            case 500:
                switch (Game.keyCode) {
                    case -5:
                    case 53:
                        if (this.stateId == 500) {
                            Game.playSound(333, false);
                            BlinkGameScreen.shouldRetryBlink = false;
                            // Unlock flags for games sit at 6 + game id, so game 3 uses index 9.
                            if (Game.isUnlocked(6 + gameIds[gameCursor])) {
                                GameData2.selectedGame = gameIds[gameCursor];
                                GameData2.variant = 0;
                                // Value 1 means bought but not yet shown; it becomes 2 and is
                                // saved at once, so the state 21 animation plays only once per
                                // game.
                                if (GameData2.getValue(6 + GameData2.selectedGame) == 1) {
                                    setState(21);
                                    GameData2.setValue(6 + GameData2.selectedGame, 2);
                                    GameData2.save(false);
                                    this.gameSprite.startAnim(48 + gameCursor, 48 + gameCursor, false);
                                    Game.playSound(342, false);
                                    break outer;
                                }
                                // state 21 also reaches 6000 later, when paintGameGrid sees the
                                // unlock animation finish.
                                setState(6000);
                                break outer;
                            }
                        }
                        break;
                    case -4:
                    case 54:
                        moveCursor(3);
                        break outer;
                    case -3:
                    case 52:
                        moveCursor(2);
                        break outer;
                    case -2:
                    case 56:
                        moveCursor(1);
                        break outer;
                    case -1:
                    case 50:
                        moveCursor(0);
                        break outer;
                    case 8:
                        Game.playSound(-1, false);
                        MenuScreen2.stage = 1;
                        Clock.startStage(12, false);
                        handleCommand(100);
                        break;
                    default:
                        break;
                }
                return;
            // Plain messages on the grid close with confirm or back.
            case 5000:
            case 20000:
            case 30000:
                switch (Game.keyCode) {
                    case -5:
                    case 8:
                    case 53:
                        setState(500);
                        break;
                    default:
                        break;
                }
                return;
            // Mode list: confirm on an unlocked mode either plays the unlock animation (value 1)
            // or frees the menu sprite and starts a stage; the direction keys move charCursor;
            // back returns to the grid.
            case 6000:
                switch (Game.keyCode) {
                    case -5:
                    case 53:
                        Game.playSound(333, false);
                        if (Game.isUnlocked(394 + GameData2.selectedGame * GameData.modeCount + GameData.modes[charCursor])) {
                            Game.releaseCaches();
                            GameData2.variant = GameData.modes[charCursor];
                            // Same one-time rule as the game grid: 1 becomes 2 and is saved, and
                            // state 22 plays the animation and starts the stage once it ends.
                            if (GameData2.getValue(394 + GameData2.selectedGame * GameData.modeCount + GameData.modes[charCursor]) == 1) {
                                setState(22);
                                GameData2.setValue(394 + GameData2.selectedGame * GameData.modeCount + GameData.modes[charCursor], 2);
                                GameData2.save(false);
                                this.gameSprite.startAnim(0, 0, false);
                                Game.playSound(342, false);
                                break outer;
                            }
                            if (Game.menuSprite != null) {
                                Game.menuSprite.release();
                                Game.menuSprite = null;
                            }
                            Game.releaseCaches();
                            if (GameData2.hasSave()) {
                                if (GameData2.selectedGame != 2 && GameData2.selectedGame != 10 && GameData2.selectedGame != 11 && GameData2.selectedGame != 5 && GameData2.selectedGame != 9 && GameData2.selectedGame != 7 && GameData2.selectedGame != 1
                                        && GameData2.selectedGame != 4 && GameData2.selectedGame != 0 && GameData2.selectedGame != 8 && GameData2.selectedGame != 6 && GameData2.selectedGame != 3) {
                                    Clock.startStage(GameData2.selectedGame, true);
                                } else {
                                    Clock.startStage(GameData2.selectedGame, false);
                                }
                                handleCommand(100);
                                return;
                            }
                            // Without a save, stage 15 starts instead of the selected game.
                            Clock.startStage(15, false);
                            handleCommand(100);
                            return;
                        }
                        break;
                    case -4:
                    case 54:
                        moveCursor(3);
                        Game.playSound(-1, false);
                        break outer;
                    case -3:
                    case 52:
                        moveCursor(2);
                        Game.playSound(-1, false);
                        break outer;
                    case -2:
                    case 56:
                        moveCursor(1);
                        Game.playSound(-1, false);
                        break outer;
                    case -1:
                    case 50:
                        moveCursor(0);
                        Game.playSound(-1, false);
                        break outer;
                    case 8:
                        Game.playSound(-1, false);
                        setState(500);
                        break;
                    // Key 35 is caught here so it takes no action in the mode list.
                    case 35:
                        break outer;
                    default:
                        break;
                }
                return;
            // Buy dialog for a game: an affordable confirm sets the flag to 1, saves, and plays
            // the purchase animation in state 7000; too little score gives message 20000; the "no"
            // choice and back return to the grid.
            case 10000:
                switch (Game.keyCode) {
                    case -5:
                    case 53:
                        if (this.toggleState == 0) {
                            Game.playSound(333, false);
                            if (Game.canAfford(50, GameData2.currentScore())) {
                                GameData2.setValue(6 + gameIds[gameCursor], 1);
                                GameData2.save(false);
                                GameData2.addScore(50);
                                this.savedCursorX = this.cursorX;
                                this.savedCursorY = this.cursorY;
                                this.animTimer = 0;
                                gameSprite.startAnim(0, 0, false);
                                setState(7000);
                                break outer;
                            }
                            // Reached only with choice 0 and too little score, so only the buy
                            // choice opens the 20000 message.
                            setState(20000);
                            break outer;
                        }
                        Game.playSound(-1, false);
                        this.setState(500);
                        break;
                    case -4:
                    case -3:
                    case 52:
                    case 54:
                        Game.playSound(-1, false);
                        this.toggleState = this.toggleState == 0 ? 1 : 0;
                        break outer;
                    case 8:
                        Game.playSound(-1, false);
                        this.setState(500);
                        break outer;
                    default:
                        break;
                }
                return;
            // High scores: the direction 3 and direction 2 keys switch to the previous or next
            // game type and reload its table, the vertical keys scroll the list, and back leaves
            // for stage 12.
            case 40000:
                switch (Game.keyCode) {
                    case -4:
                    case 54:
                        Game.playSound(-1, false);
                        gameCursor = Game.prevIndex(gameCursor, this.gameTypeCount);
                        GameData2.selectScoreTable(gameTypes[gameCursor]);
                        this.optionCursor = 0;
                        // The new slot starts 69 pixels left of centre and slides in, matching the
                        // 69-pixel gap between the carousel slots in paintHighScores.
                        this.tweens.setTween(3, -69, 0, 40, 80, 20);
                        break outer;
                    case -3:
                    case 52:
                        Game.playSound(-1, false);
                        gameCursor = Game.nextIndex(gameCursor, this.gameTypeCount);
                        GameData2.selectScoreTable(gameTypes[gameCursor]);
                        this.optionCursor = 0;
                        this.tweens.setTween(3, 69, 0, 40, 80, 20);
                        break outer;
                    case -2:
                    case 56:
                        Game.playSound(-1, false);
                        // paintHighScores draws rows optionCursor to optionCursor + 2, so the
                        // score and name arrays must have at least optionCursor + 3 entries.
                        this.optionCursor = Game.nextClamped(this.optionCursor, 8);
                        break outer;
                    case -1:
                    case 50:
                        Game.playSound(-1, false);
                        this.optionCursor = Game.prevClamped(this.optionCursor, 0);
                        break outer;
                    case 8:
                        Game.playSound(-1, false);
                        MenuScreen2.stage = 1;
                        Clock.startStage(12, false);
                        SoundPlayer.reset();
                        handleCommand(100);
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Directions 0..3 are moves and 4 only re-aims. In grid and score states the cursor follows
     * neighbourTable; in state 6000 charCursor wraps. The tweens then restart from the current
     * cursor position.
     */
    private void moveCursor(int dir) {
        int targetX = 0;
        int targetY = 0;
        switch(stateId) {
        case 500:
        case 40000: {
            int previous = gameCursor;
            // A sound plays only when a real move (directions 0..3) lands on a different cell.
            gameCursor = neighbourCell(gameCursor, columns, rows, visibleCount, dir);
            if(previous != gameCursor && 0 <= dir && 3 >= dir) {
                Game.playSound(-1, false);
            }
            break;
        }
        // Wraps at both ends: with modeCount 4, direction 2 from 0 gives 3 and direction 3 from 3
        // gives 0; other directions keep the cursor.
        case 6000:
            if (dir == 2) {
                charCursor--;
                if (charCursor < 0) {
                    charCursor = GameData.modeCount - 1;
                }
            } else {
                if (dir == 3) {
                    charCursor++;
                    if (charCursor > GameData.modeCount - 1) {
                        charCursor = 0;
                    }
                }
            }
            System.out.println("m_selCharScrollCursor: " + charCursor);

            targetX = cellX(charCursor);
            targetY = cellY(charCursor);
            break;
        }

        this.tweens.setTween(0, this.cursorX, targetX, 70, 80, 50);
        this.tweens.setTween(1, this.cursorY, targetY, 70, 80, 50);
        // The bounce offset starts at 5 and eases to 0, so the selected mode icon drops back into
        // place after each move.
        this.tweens.setTween(2, 5, 0, 70, 60, 90);
    }

    /**
     * Runs once per frame before paint. The tweens advance in every state; only the wipe, grid and
     * loading states have further work here.
     */
    final void update() {
        ++frameCount;
        tweens.update();
        switch (stateId) {
            // Twenty frames in total: the level goes up when countdown reaches 10, halfway
            // through, and state 18 resumes when it reaches 0.
            case 23:
                --countdown;
                if (countdown == 10) {
                    ++level;
                }
                if (countdown <= 0) {
                    this.setState(18);
                    return;
                }
                return;
            // Only the grid state advances the scroll counters.
            case 500: {
                advanceScrollTick();
                return;
            }
            case 1007:
                // Loads one resource per frame
                switch (loadStep) {
                case 0:
                    System.out.println("selectGame.......................");
                    Game.showLoading();
                    break;
                // Case 1 has no break and runs into case 3, so step 1 can create both the menu and
                // slot sprites; step 3 then finds the slot sprite already set.
                case 1:
                    if (Game.menuSprite == null) {
                        Game.menuSprite = new SpriteRenderer(Game.loadSpriteData(24));
                    }
                case 3:
                    if (Game.slotSprite == null) {
                        Game.slotSprite = new SpriteRenderer(Game.loadSpriteData(28));
                    }
                    break;
                case 2:
                    if (Game.hudSprite == null) {
                        Game.hudSprite = new SpriteRenderer(Game.loadSpriteData(26));
                    }
                    break;
                case 4:
                    // Unlike the shared Game sprites, this screen's own sprites are created
                    // without a null check on each load, since handleCommand(100) releases them.
                    gameSprite = new SpriteRenderer(Game.loadSpriteData(29));
                    gameSprite.renderer.setCell(0, 0, -1, -1);
                    gameSprite.renderer.clearCells();
                    gameSprite.startAnims(76, 0, 0, true);
                    break;
                case 5:
                    charSprite = new SpriteRenderer(Game.loadSpriteData(30));
                    charSprite.renderer.setCell(0, 0, -1, -1);
                    charSprite.renderer.setCell(1, 0, -1, -1);
                    charSprite.renderer.setCell(2, 0, -1, -1);
                    charSprite.renderer.setCell(3, 0, -1, -1);
                    charSprite.renderer.setCell(4, 0, -1, -1);
                    charSprite.renderer.clearCells();
                    break;
                case 6:
                    resetView(false);
                    break;
                case 7:
                    if (Game.softKeySprite == null) {
                        Game.softKeySprite = new SpriteRenderer(Game.loadSpriteData(33));
                    }
                    break;
                case 8:
                    ObjectReader.load(46);
                    break;
                case 9:
                    if (GameData2.previousLevel != 12) {
                        int[] soundIds = new int[]{ -1, 333, -1 };
                    }
                    break;
                // enterSelectState changes stateId, so once loadStep becomes 11 the loading branch
                // is never entered again.
                case 10:
                    Game.showLoading();
                    enterSelectState();
                }

                // One loading step runs per update() call. Step 10 enters the select state, and
                // paint() shows progress as loadStep out of 10.
                ++loadStep;
                return;
        }
    }

    /**
     * Called every frame in state 500; while pauseFlag is 0 each counter goes up by one.
     */
    private void advanceScrollTick() {
        if(pauseFlag == 0) {
            for(int i = 0; i < gameCount; ++i) {
                ++scrollOffsets[i];
            }
        }

    }

    final void paint() {
        // There is no backdrop art (its modules are outlines), so the screen is cleared first;
        // the loading dialog (1007) stays drawn over the previous screen.
        if(this.stateId != 1007) {
            Game.screenGraphics.setColor(0x406080);
            Game.screenGraphics.fillRect(0, 0, 128, 128);
        }
        // States group by painter: mode list and its dialogs, level select with its messages and
        // wipe, game grid with its dialogs and animations, loading progress, and high scores.
        switch(this.stateId) {
        case 15:
        case 16:
        case 17:
        case 22:
        case 6000:
            paintCharList();
            break;
        case 18:
        case 19:
        case 20:
        case 23:
        case 24:
            paintLevelSelect();
            break;
        case 21:
        case 500:
        case 5000:
        case 7000:
        case 10000:
        case 20000:
        case 30000:
            paintGameGrid();
            break;
        case 1007:
            Game.drawLoadingDialog(loadStep, 10);
            break;
        case 40000:
            paintHighScores();
        }

        // The loading dialog is drawn without soft keys.
        if(this.stateId != 1007) {
            Game.drawSoftKeys();
        }

    }

    /**
     * Darkens a locked slot, then draws scrolling scan lines over it.
     */
    private void drawLockedShade(int x, int y, int w, int h) {
        boolean thinLine = false;
        Game.fillAlphaRect(Game.screenGraphics, 1610612736, x, y, w, h);
        // The first line starts 0 to 4 pixels down, so the lines move one pixel per frame and jump
        // back every fifth frame.
        int step = frameCount % 5;

        // Scrolling scan lines over the locked slot
        for(int offset = step; offset < h; offset += 4) {
            // Lines every 4 pixels alternate 1 and 2 pixels high, the first being 1; with h 39 and
            // step 0 there are ten lines at offsets 0, 4, ..., 36.
            thinLine = !thinLine;
            Game.fillAlphaRect(Game.screenGraphics, 805306368, x, y + offset, w, !thinLine?2:1);
        }

    }

    /**
     * In state 40000 index points into gameTypes, elsewhere it is a game index; both paths take
     * the frame and the unlock flag from the same resolved game id.
     */
    private void drawSlot(int x, int y, int index) {
        if(stateId == 40000) {
            Game.slotSprite.drawPlain(Game.screenGraphics, 0 + gameTypes[index], x, y);
        }
        else {
            Game.slotSprite.drawPlain(Game.screenGraphics, 0 + index, x, y);
        }

        // The shade rectangle spans x - 21 to x + 23 and y - 15 to y + 24 around the slot's
        // anchor.
        if(stateId == 40000) {
            if(!Game.isUnlocked(6 + gameTypes[index])) {
                drawLockedShade(x - 21, y - 15, 44, 39);
            }
        }
        else if(!Game.isUnlocked(6 + index)) {
            drawLockedShade(x - 21, y - 15, 44, 39);
        }

        // Frame 13 goes over the slot and any shade.
        Game.slotSprite.drawPlain(Game.screenGraphics, 13, x, y);
    }

    /**
     * Draws the game-type carousel above a three-row score list; the arrows appear only while the
     * carousel is not sliding.
     */
    private void paintHighScores() {
        Game.backdrop.drawPlain(Game.screenGraphics, 38, 64, 64);
        Game.headerSprite.drawAligned(Game.screenGraphics, 13, Game.centerX, 3, 17);
        int[] scores = GameData2.scores;
        String[] names = GameData2.names;
        Game.drawPanel(0, 77, Game.screenWidth, 42, 0);

        // Rows optionCursor to optionCursor + 2 are drawn at y 83, 95 and 107; rank is i + 1, and
        // the top three ranks (i < 3) use colour 2.
        for(int i = this.optionCursor; i - this.optionCursor < 3; ++i) {
            if(i < 3) {
                Game.textRenderer.setColor(2);
            }
            else {
                Game.textRenderer.setColor(1);
            }

            Game.textRenderer.drawStringAt(Game.screenGraphics, (i + 1) + ". " + names[i], 16, 83 + (i - this.optionCursor) * 12, 20);
            Game.textRenderer.drawStringAt(Game.screenGraphics, Game.toDisplayString(scores[i] + ""), 112, 83 + (i - this.optionCursor) * 12, 24);
        }

        Game.drawPanel(0, 52, Game.screenWidth, 20, 0);
        Game.iconSprite.drawAligned(Game.screenGraphics, 67 + gameTypes[gameCursor], Game.centerX, 57, 17);
        int current = gameCursor;
        int next = Game.nextIndex(current, this.gameTypeCount);
        int previous = Game.prevIndex(current, this.gameTypeCount);
        if(this.tweens.started[3]) {
            int x = this.tweens.getValue(3);
            drawSlot(64 + x, 30, current);
            // Previous and next slots sit 69 pixels each side of the centre slot at x 64, so a
            // slide starting at +/-69 ends with the new slot centred.
            drawSlot(-5 + x, 30, previous);
            drawSlot(133 + x, 30, next);
        }
        else {
            drawSlot(64, 30, current);
            drawSlot(-5, 30, previous);
            drawSlot(133, 30, next);
            Game.hudSprite.drawPlain(Game.screenGraphics, 0, 49 + frameCount % 2, 30);
            Game.hudSprite.drawPlain(Game.screenGraphics, 1, 79 - frameCount % 2, 30);
            // The up arrow appears when rows above are hidden, and the down arrow while
            // optionCursor + 3 < 10, meaning optionCursor is at most 6.
            if(this.optionCursor > 0) {
                Game.hudSprite.drawPlain(Game.screenGraphics, 2, 64, 77 + frameCount % 2);
            }

            if(this.optionCursor + 3 < 10) {
                Game.hudSprite.drawPlain(Game.screenGraphics, 3, 64, 119 - frameCount % 2);
            }
        }

    }

    /**
     * Draws the tiles, the unlock and purchase animations, the selected slot and its label, and
     * moves the cursor by the tweens unless the purchase animation is running.
     */
    private void paintGameGrid() {
        Object placeholder = null;
        gameSprite.drawPlain(Game.screenGraphics, 61, 64, 64);

        // Tiles follow displayOrder so that overlapping tiles stack in a fixed order.
        for(int i = 0; i < this.gameCount; ++i) {
            int index = displayOrder[i];
            // The selected tile flashes by swapping palettes on alternate Clock frames; a locked
            // selected tile also gets gameSprite frame 2 + index on top.
            if(index == gameCursor) {
                if(!Game.isUnlocked(6 + gameIds[index])) {
                    charSprite.setPalette(Clock.frame % 2 == 0?0:1);
                    charSprite.drawPlain(Game.screenGraphics, 0 + index, 64, 64);
                    gameSprite.drawPlain(Game.screenGraphics, 2 + index, 64, 64);
                    continue;
                }

                charSprite.setPalette(Clock.frame % 2 == 0?1:0);
            }
            else if(Game.isUnlocked(6 + gameIds[index])) {
                charSprite.setPalette(0);
            }
            else {
                charSprite.setPalette(1);
            }

            charSprite.drawPlain(Game.screenGraphics, 0 + index, 64, 64);
        }

        for(int i = 0; i < this.gameCount; ++i) {
            int index = displayOrder[i];
            // In state 21 the unlock animation plays over the selected tile, and its end moves the
            // screen to the mode list.
            if(index == gameCursor && this.stateId == 21) {
                gameSprite.drawIndexed(Game.screenGraphics, 48 + index, 64, 64);
                gameSprite.advanceAnim(48 + index);
                if(gameSprite.isAnimDone(48 + index)) {
                    setState(6000);
                }
            }

            // Games bought but not yet opened (flag 1) keep showing a looping marker.
            if(GameData2.getValue(6 + gameIds[index]) == 1) {
                gameSprite.drawIndexed(Game.screenGraphics, 35 + index, 64, 64);
                gameSprite.advanceAnim(35 + index);
            }
        }

        // The slot preview always shows the cursor game, at (21, 28).
        drawSlot(21, 28, gameCursor);
        if(!Game.isUnlocked(6 + gameIds[gameCursor])) {
            String str;
            // The locked label is visible on 5 of every 8 frames.
            if(frameCount % 8 >= 3) {
                Game.textRenderer.setColor(1);
                str = TextRenderer.getString(239);
                System.out.println("_str: " + str);
                Game.textRenderer.clearFlag();
                Game.textRenderer.drawStringWidth(Game.screenGraphics, str, Game.centerX, 99, 118, 50, 3, false);
            }

            Game.setSoftKeys(2, 4);
        }
        else {
            Game.setSoftKeys(2, 3);
        }

        Game.iconSprite.drawAligned(Game.screenGraphics, 67 + gameIds[gameCursor], Game.centerX, 110, 17);
        if(this.stateId == 7000) {
            if(this.animTimer < 12) {
                // + binds tighter than <<, so this is frameIndex[2 + gameCursor] * 4: each frame
                // takes four ints, and x and y at +1 and +2 are added to the centre 64,64.
                int frameIndex = gameSprite.renderer.frameIndex[2 + gameCursor] + 0 << 2;
                int x = gameSprite.renderer.frameData[frameIndex + 1] + 64;
                int y = gameSprite.renderer.frameData[frameIndex + 2] + 64;
                gameSprite.drawAnimated(Game.screenGraphics, 0, this.animTimer, x, y);
            }
            else {
                // setState(500) rebuilds gameCursor from selectedGame, so it is saved and put back
                // to keep the cursor on the tile just bought.
                int savedCursor = gameCursor;
                this.setState(500);
                gameCursor = savedCursor;
            }

            ++this.animTimer;
        }
        else {
            // When no purchase animation runs, the cursor position comes from tween channels 0 and
            // 1.
            cursorX = tweens.getValue(0);
            cursorY = tweens.getValue(1);
        }

        Game.headerSprite.drawAligned(Game.screenGraphics, 93, Game.centerX, 2, 17);
    }

    /**
     * Static and stateless: it only changes the level fields and the saved values, and takes
     * effect when enterSelectState next reads them.
     */
    public static void advanceLevel() {
        if(level < levelCap) {
            return;
        }
        // This only acts when level has reached levelCap. levelCap never ends above 5: reaching 6
        // clamps it back to 5. isLastLevel is raised only the first time, while the flag at
        // lastLevelDoneIndex is still 0; the flag is then set to 1 for good.
        ++levelCap;
        if(levelCap >= 6) {
            levelCap = 5;
            isLastLevel = GameData2.getValue(GameData.lastLevelDoneIndex) == 0;
            GameData2.setValue(GameData.lastLevelDoneIndex, 1);
        } else {
            // Example: level 2 with levelCap 2 gives levelCap 3, level 3 and levelUpPending, which
            // makes enterSelectState show the banner from level 2 before the wipe raises it to 3.
            level = levelCap;
            subLevel = 0;
            levelUpPending = true;
            GameData2.setValue(GameData.levelCapIndex, levelCap);
        }
        GameData2.setValue(GameData.levelCapIndex, levelCap);
        GameData2.save(false);
    }

    /**
     * Draws a shadowed bar 91 pixels wide whose fill grows with levelCap, with six ticks and a
     * marker over the current level.
     */
    private void drawLevelBar() {
        Game.screenGraphics.setColor(0);
        Game.screenGraphics.fillRect(19, 117, 92, 7);
        Game.screenGraphics.setColor(16029696);
        Game.screenGraphics.fillRect(18, 116, 91, 6);
        Game.screenGraphics.setColor(16775321);
        // Fill width is 15 * (levelCap + 1) + 1: levelCap 0 fills 16 pixels and levelCap 5 fills
        // all 91.
        Game.screenGraphics.fillRect(18, 116, 15 * (levelCap + 1) + 1, 6);
        Game.screenGraphics.setColor(0);
        Game.screenGraphics.drawRect(18, 116, 91, 6);

        // Ticks lie at x 34, 49, 64, 79, 94 and 109; the marker for the current level is drawn 12
        // pixels left of its tick, for example at x 22 for level 0.
        for(int i = 0; i < 6; ++i) {
            int x = 18 + (i + 1) * 15 + 1;
            Game.screenGraphics.drawLine(x, 116, x, 119);
            if(i == level) {
                this.gameSprite.drawAnimated(Game.screenGraphics, 33, Clock.frame, x - 7 - 5, 113, 0);
            }
        }
    }

    /**
     * True when gameId is any of the four mission entries of levelIndex.
     */
    private boolean containsGameId(int levelIndex, int gameId) {
        for(int i = 0; i < 4; ++i) {
            if(gameId == getGameEntry(levelIndex, i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the position 0..3 of gameId among the level's four entries, or -1 when it is not one
     * of them.
     */
    private int findRewardIndex(int levelIndex, int gameId) {
        for(int i = 0; i < 4; ++i) {
            if(gameId == getGameEntry(levelIndex, i)) {
                return i;
            }
        }
        return -1;
    }

    private static int getGameEntry(int levelIndex, int index) {
        if(GameData2.missionTable == null) {
            // The entry table is loaded on first use and kept in GameData2. Row levelIndex * 4 + index
            // is read, so a level must have four rows from level * 4 onward.
            GameData2.missionTable = (int[][])ObjectReader.load(51);
        }
        // Only column 0 of each row is read.
        return GameData2.missionTable[levelIndex * 4 + index][0];
    }

    /**
     * Draws the level page: tiles lit for the level's games, the level art and the current entry,
     * the level bar, then overlays for arrows, messages, the wipe or the banner, and finally soft
     * keys.
     */
    private void paintLevelSelect() {
        gameSprite.drawPlain(Game.screenGraphics, 0, 64, 64);
        Game.fontSprite.getWidth(33);
        Game.textRenderer.setColor(0);
        Game.iconSprite.drawAligned(Game.screenGraphics, 226 + level, 4, 27, 20);
        int rewardsToShow = (level < levelCap)?4:subLevel + 1;

        for(int i = 0; i < this.gameCount; ++i) {
            int gameIdx = displayOrder[i];
            // Games among the level's four entries use palette 0 and the rest use palette 1, so
            // the level's games stand out.
            if(this.containsGameId(level, gameIds[gameIdx])) {
                charSprite.setPalette(0);
                charSprite.drawPlain(Game.screenGraphics, 0 + gameIdx, 64, 64);
                if(this.findRewardIndex(level, gameIds[gameIdx]) >= rewardsToShow) {
                }
            }
            else {
                charSprite.setPalette(1);
                charSprite.drawPlain(Game.screenGraphics, 0 + gameIdx, 64, 64);
            }
        }

        // Level art uses frame 13 + level and the selected entry uses frame 1 + entry, both
        // animated by Clock.frame.
        gameSprite.drawAnimated(Game.screenGraphics, 13 + level, Clock.frame, 64, 64, 0);

        int entry = getGameEntry(level, selectedSlot);
        gameSprite.drawAnimated(Game.screenGraphics, 1 + entry, Clock.frame, 64, 64, 0);
        drawLevelBar();
        if(this.stateId == 7000) {
            if(this.animTimer < 12) {
                int frameIndex = gameSprite.renderer.frameIndex[2 + gameCursor] + 0 << 2;
                int x = gameSprite.renderer.frameData[frameIndex + 1] + 64;
                int y = gameSprite.renderer.frameData[frameIndex + 2] + 64;
                gameSprite.drawAnimated(Game.screenGraphics, 0, this.animTimer, x, y);
            }
            else {
                int savedCursor = gameCursor;
                this.setState(500);
                gameCursor = savedCursor;
            }

            ++this.animTimer;
        }
        else {
            this.cursorX = this.tweens.getValue(0);
            this.cursorY = this.tweens.getValue(1);
        }

        // The arrows match the keys: the right one only while level < levelCap and the left one
        // only while level > 0.
        if(18 == this.stateId) {
            Game.headerSprite.drawAligned(Game.screenGraphics, 5, Game.centerX, 3, 17);
            if(level < levelCap) {
                this.gameSprite.drawAnimated(Game.screenGraphics, 28, Clock.frame, 118, 64, 0);
            }

            if(level > 0) {
                this.gameSprite.drawAnimated(Game.screenGraphics, 26, Clock.frame, 10, 64, 0);
            }
        }

        if(19 == this.stateId || 20 == this.stateId) {
            drawMessage(50);
            // frameCount restarts at state entry, so animation 64 plays once and then stays on its
            // last frame.
            int frame = Math.min(this.gameSprite.renderer.getFrameLength(64) - 1, this.frameCount);
            this.gameSprite.drawAnimated(Game.screenGraphics, 64, frame, 64, 94, 0);
        }

        // The confirm prompt is visible on 7 of every 10 frames.
        if(Clock.frame % 10 > 2 && this.stateId == 18) {
            Game.iconSprite.drawAligned(Game.screenGraphics, 1, 64, 105, 17);
        }

        if(23 == this.stateId) {
            Game.screenGraphics.setColor(0);
            // The black cover sweeps left to right: at countdown 20 it is off screen at x -128, at
            // 10 it starts at -8 and covers almost everything while the level changes, and at 0 it
            // has moved to x 112.
            Game.screenGraphics.fillRect(-128 + 12 * (20 - countdown), 0, 128, 128);
        }

        // The level-up banner: two colour bands, three extra animations when it is the last level,
        // and text 200 sliding in from scrollPosition.
        if(24 == this.stateId) {
            Game.screenGraphics.setColor(12649828);
            Game.screenGraphics.fillRect(0, 24, 128, 80);
            Game.screenGraphics.setColor(15745691);
            Game.screenGraphics.fillRect(0, 49, 128, 30);
            if(isLastLevel) {
                gameSprite.drawAnimated(Game.screenGraphics, 62, Clock.frame, 40, 24, 0);
                gameSprite.drawAnimated(Game.screenGraphics, 60, Clock.frame, 120, 104, 0);
                gameSprite.drawAnimated(Game.screenGraphics, 61, Clock.frame, 200, 24, 0);
            }
            Game.textRenderer.drawStringWidth(Game.screenGraphics, TextRenderer.getString(200), scrollPosition, 64, Game.screenWidth, Game.screenHeight, 3, false, 1, true);
            // Moves the text 40 pixels per frame until it settles at x 64.
            scrollPosition -= 40;
            if(scrollPosition < 64) {
                scrollPosition = 64;
            }
            if(Clock.frame % 10 > 2 && !isLastLevel) {
                Game.iconSprite.drawAligned(Game.screenGraphics, 267, 64, 105, 17);
            }
        }

        // In states 23, 24, 19 and 20 and in state 18, soft keys are set here every frame, and the
        // wipe then overrides both keys with 4.
        if(24 == this.stateId || 19 == this.stateId || 20 == this.stateId) {
            if(Game.rightKeyState != 3) {
                Game.setSoftKeys(4, 3);
            }
        }
        else if(Game.leftKeyState != 2) {
            Game.setSoftKeys(2, 4);
        }

        if(23 == this.stateId) {
            Game.setSoftKeys(4, 4);
        }

    }

    /**
     * Draws the mode row with locked modes in palette 1 and the selected icon bouncing,
     * fresh-purchase markers, the cost panel, the selected mode's icon and description, and
     * handles the camera and the purchase and unlock animations.
     */
    private void paintCharList() {
        int tmpA = 0;
        int tmpB = 0;
        Game.backdrop.drawAt(Game.screenGraphics, 38, 64, 64, 0);
        Game.iconSprite.drawAligned(Game.screenGraphics, 95, Game.centerX, 3, 17);
        Game.drawPanel(5, 13, 118, 51, 2);

        int i;
        // Iterates only while i is below both totalCount and visibleCount; in state 6000 both
        // equal modeCount.
        for(i = 0; i < this.totalCount && i - 0 < this.visibleCount; ++i) {
            int x = this.cellX(i - 0);
            int y = this.cellY(i - 0) - 3;
            Game.menuSprite.drawFixed(Game.screenGraphics, 22, x, y + 3);
            int frame = GameData.modes[i];
            // The selected icon is offset by the bounce tween. Locked icons switch the shared menu
            // sprite to palette 1 and back to 0, so later draws with it are not tinted.
            if(i == charCursor) {
                if(Game.isUnlocked(394 + GameData2.selectedGame * GameData.modeCount + GameData.modes[i])) {
                    Game.menuSprite.drawAt(Game.screenGraphics, frame, x, y + this.tweens.getValue(2), 0);
                }
                else {
                    Game.menuSprite.setPalette(1);
                    Game.menuSprite.drawAt(Game.screenGraphics, frame, x, y + this.tweens.getValue(2), 0);
                    Game.menuSprite.setPalette(0);
                }
            }
            else if(Game.isUnlocked(394 + GameData2.selectedGame * GameData.modeCount + GameData.modes[i])) {
                Game.menuSprite.drawAt(Game.screenGraphics, frame, x, y, 0);
            }
            else {
                Game.menuSprite.setPalette(1);
                Game.menuSprite.drawAt(Game.screenGraphics, frame, x, y, 0);
                Game.menuSprite.setPalette(0);
            }
        }

        // A second pass draws marker 47 over each mode bought but not yet opened (flag 1), so the
        // markers sit on top of every icon.
        for(i = 0; i < this.totalCount && i - 0 < this.visibleCount; ++i) {
            int x = this.cellX(i - 0);
            int y = this.cellY(i - 0) - 3;
            if(GameData2.getValue(394 + GameData2.selectedGame * GameData.modeCount + GameData.modes[i]) == 1) {
                this.gameSprite.drawIndexed(Game.screenGraphics, 47, x - 1, y - 7);
            }
        }

        this.gameSprite.advanceAnim(47);
        // The panel's right edge sits at x 124.
        this.drawCostPanel(124, 54);
        if(this.visibleCount < this.totalCount) {
            Game.hudSprite.drawPlain(Game.screenGraphics, 2, 64, 50 - this.frameCount % 2);
            Game.hudSprite.drawPlain(Game.screenGraphics, 3, 64, 50 + this.rows * this.cellHeight + this.frameCount % 2);
        }

        Game.drawPanel(0, 66, Game.screenWidth, 15, 0);
        Game.iconSprite.setPalette(0);
        i = 103 + GameData.modes[charCursor];
        Game.iconSprite.drawAligned(Game.screenGraphics, i, 10, 69, 20);
        Game.drawPanel(0, 78, Game.screenWidth, 42, 0);
        Game.textRenderer.clearFlag();
        Game.textRenderer.setColor(2);

        int textId = 107 + GameData.modes[charCursor];
        Game.textRenderer.drawStringIdWidth(Game.screenGraphics, textId, 5, 82, Game.screenWidth - 10, 50, 20, false);
        if(!Game.isUnlocked(394 + GameData2.selectedGame * GameData.modeCount + GameData.modes[charCursor])) {
            if(this.frameCount % 8 >= 3) {
                Game.textRenderer.setColor(0);
                String str = TextRenderer.getString(239);
                System.out.println("_str: " + str);
                Game.textRenderer.clearFlag();
                Game.textRenderer.drawStringWidth(Game.screenGraphics, str, Game.centerX, 166, 118, 50, 3, false);
            }

            if(Game.rightKeyState != 4) {
                Game.setSoftKeys(2, 4);
            }
        }
        else {
            Game.setSoftKeys(2, 3);
        }

        // The camera follows the cursor tweens only when no purchase animation is running and no
        // unlock animation is in progress.
        if(this.animTimer >= 12 && this.stateId != 22) {
            this.cursorX = this.tweens.getValue(0);
            this.cursorY = this.tweens.getValue(1);
            Game.setCamera(this.cursorX - 2, this.cursorY - 28);
        }

        // In state 22 the unlock animation plays above the selected mode; when it ends the screen
        // frees its sprites and starts a stage exactly as a confirm in state 6000 would.
        if(this.stateId == 22) {
            for(i = 0; i < this.totalCount && i - 0 < this.visibleCount; ++i) {
                int x = this.cellX(i - 0);
                int y = this.cellY(i - 0);
                if(i == charCursor) {
                    this.gameSprite.drawIndexed(Game.screenGraphics, 0, x, y - 28);
                    this.gameSprite.advanceAnim(0);
                    if(this.gameSprite.isAnimDone(0)) {
                        // The sprites are released before the stage starts, and the method returns
                        // at once, so nothing further uses them.
                        handleCommand(100);
                        if(Game.menuSprite != null) {
                            Game.menuSprite.release();
                            Game.menuSprite = null;
                        }

                        Game.releaseCaches();
                        if(GameData2.hasSave()) {
                            if(GameData2.selectedGame != 2 && GameData2.selectedGame != 10 && GameData2.selectedGame != 11 && GameData2.selectedGame != 5 && GameData2.selectedGame != 9 && GameData2.selectedGame != 7 && GameData2.selectedGame != 1 && GameData2.selectedGame != 4 && GameData2.selectedGame != 0 && GameData2.selectedGame != 8 && GameData2.selectedGame != 6 && GameData2.selectedGame != 3) {
                                Clock.startStage(GameData2.selectedGame, true);
                                return;
                            }

                            Clock.startStage(GameData2.selectedGame, false);
                            return;
                        }

                        Clock.startStage(15, false);
                        return;
                    }
                }
            }
        }

        // Plays the purchase animation for 12 frames at the saved position; enterSelectState
        // starts animTimer at 18 so this only runs after a purchase.
        if(this.animTimer < 12) {
            ++this.animTimer;
            this.gameSprite.drawIndexed(Game.screenGraphics, 0, this.savedCursorX, this.savedCursorY);
            this.gameSprite.advanceAnim(0);
        }

    }

    /**
     * Draws a panel whose right edge is at x, holding a label on the left and a right-aligned cost
     * from the saved values.
     */
    private void drawCostPanel(int x, int y) {
        // Each game has its own value at 32 + selectedGame * 10.
        int cost = GameData2.getValue(32 + GameData2.selectedGame * 10);
        int digits = cost;

        int count;
        // Counts decimal digits: 150 gives 3, while 0 or a negative cost gives 0.
        for(count = 0; digits > 0; ++count) {
            digits /= 10;
        }

        // Width comes to digits * 5 + 100; for 3 digits it is 115, so with x 124 the panel spans 9
        // to 124.
        int textWidth = count * 5;
        int panelW = textWidth + 30;
        panelW += 80;
        panelW -= 10;
        Game.drawPanel(x - panelW, y - 8, panelW, 20, 2);
        Game.textRenderer.setColor(2);
        // Anchor 24 is RIGHT | TOP and anchor 20 is LEFT | TOP in MIDP Graphics, so the cost ends
        // 7 pixels inside the right edge while the label starts 7 pixels inside the left one.
        Game.textRenderer.drawStringAt(Game.screenGraphics, Game.toDisplayString("" + cost), x - 7, y + 0, 24);
        Game.iconSprite.setPalette(0);
        Game.textRenderer.drawStringAt(Game.screenGraphics, TextRenderer.getString(213), x - panelW + 7, y - 2, 20);
    }

    /**
     * Draws a message panel whose text depends on the state. paintLevelSelect calls it with 50 in
     * states 19 and 20, which take the middle branch with the shorter panel.
     */
    private void drawMessage(int msgCost) {
        String msgText = null;
        int panelW = Game.screenWidth - 10;
        int panelH = Game.screenHeight - 20;
        int panelY = 10;
        // Messages 19 and 20 use a panel 30 pixels shorter starting at y 20, leaving room for
        // animation 64 below it.
        if(19 == this.stateId || 20 == this.stateId) {
            panelW = Game.screenWidth - 10;
            panelH = Game.screenHeight - 20 - 30;
            panelY = 20;
        }

        // Passing the same 50 as the purchase checks in handleInput keeps the dialog's choice
        // buttons in line with what a purchase allows.
        boolean affordable = Game.canAfford(msgCost, GameData2.currentScore());
        Game.drawPanel(5, panelY, panelW, panelH, 2);
        // Buy dialogs (10000 and 15) show a prompt with the price and score plus a yes/no choice;
        // the listed message states show a single text with a continue cursor.
        if(this.stateId != 10000 && this.stateId != 15) {
            if(this.stateId != 20000 && this.stateId != 30000 && this.stateId != 16 && this.stateId != 17 && this.stateId != 5000 && this.stateId != 20 && 19 != this.stateId) {
                Game.textRenderer.clearFlag();
                Game.textRenderer.setColor(2);
                Game.textRenderer.drawStringWidth(Game.screenGraphics, msgText, Game.centerX, Game.screenWidth, panelW - 20, panelH - 20, 3, false);
                if(affordable) {
                    Game.drawChoice(Game.centerX - 5, panelY + panelH - 10, 10, this.toggleState);
                    return;
                }
            }
            else {
                Game.textRenderer.clearFlag();
                Game.textRenderer.setColor(2);
                if(this.stateId == 20000) {
                    msgText = TextRenderer.replaceMarkerWithInt(TextRenderer.getString(119), msgCost);
                }
                else if(this.stateId == 16) {
                    msgText = TextRenderer.replaceMarkerWithInt(TextRenderer.getString(122), msgCost);
                }
                else if(this.stateId == 5000) {
                    msgText = TextRenderer.replaceMarkerWithInt(TextRenderer.getString(112), GameData2.currentScore());
                }
                else if(this.stateId == 30000) {
                    msgText = TextRenderer.replaceMarkerWithInt(TextRenderer.getString(118), GameData2.currentScore());
                }
                else if(this.stateId == 17) {
                    msgText = TextRenderer.replaceMarkerWithInt(TextRenderer.getString(121), GameData2.currentScore());
                }
                else if(this.stateId == 20) {
                    msgText = TextRenderer.replaceMarkerWithInt(TextRenderer.getString(203), GameData2.currentScore());
                }
                else if(this.stateId == 19) {
                    if(isLastLevel) {
                        msgText = TextRenderer.replaceMarkerWithInt(TextRenderer.getString(244), GameData2.currentScore());
                    }
                    else {
                        msgText = TextRenderer.replaceMarkerWithInt(TextRenderer.getString(212), GameData2.currentScore());
                    }
                }

                Game.textRenderer.font.getString(0);
                Game.textRenderer.drawStringWidth(Game.screenGraphics, msgText, Game.centerX, panelY + (isLastLevel?15:20), panelW - 20, panelH - 20, 17, false);
            }

            Game.drawCursor(5 + panelW - 15, panelY + panelH - 15);
        }
        else {
            Game.textRenderer.clearFlag();
            Game.textRenderer.setColor(2);
            String costPrompt;
            // Game purchases use text 117 and mode purchases text 120; in both, msgCost goes in
            // first and the current score into the result.
            if(this.stateId == 10000) {
                costPrompt = TextRenderer.replaceMarkerWithInt(TextRenderer.getString(117), msgCost);
            }
            else {
                costPrompt = TextRenderer.replaceMarkerWithInt(TextRenderer.getString(120), msgCost);
            }

            msgText = TextRenderer.replaceMarkerWithInt(costPrompt, GameData2.currentScore());
            Game.textRenderer.drawStringWidth(Game.screenGraphics, msgText, Game.centerX, panelY + 20, panelW - 20, panelH - 20, 17, false);
            Game.drawChoice(Game.centerX - 5, panelY + panelH - 10, 10, this.toggleState);
        }

    }

    /**
     * Directions 0..3 index the neighbourTable row for the current cell, and every entry lies in
     * 0..11. Any other direction yields 2 in state 40000 and 0 otherwise.
     */
    private int neighbourCell(int cell, int columns, int rows, int visible, int dir) {
        int target = 0;
        // dir must not be negative, since every value below 4 indexes the table row.
        if(dir < 4) {
            target = neighbourTable[cell][dir];
        }
        else {
            if(stateId == 40000) {
                target = 2;
            }
        }

        return target;
    }

    /**
     * Column of i times cellWidth from the origin; in the grid, i 7 gives 13 + 1 * 20 = 33.
     */
    private int cellX(int i) {
        return this.gridOriginX + i % this.columns * this.cellWidth;
    }

    /**
     * Row of i times cellHeight from the origin; with one row in state 6000 every mode gets y =
     * gridOriginY.
     */
    private int cellY(int i) {
        return this.gridOriginY + i / this.columns * this.cellHeight;
    }
}
