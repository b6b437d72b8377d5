/**
 * Loads a level on a background thread while showing a loading screen. The constructor starts the
 * thread; run calls Clock.loadLevel and stores the result in nextScreen. update, on the main loop,
 * sees nextScreen set and calls setPhase(1). That records the previous and current level, makes
 * the loaded screen current, prepares particles, level data and music for levels below 12, clears
 * the static loading flag and drops the thread reference. paint shows string 41 until then and
 * string 42 with an indicator after.
 */
final class LoadingScreen extends BaseScreen2
    implements Runnable
{

    public LoadingScreen(boolean fromMenu, int levelId)
    {
        progressY = Game.screenHeight - 11;
        panelWidth = 0;
        panelHeight = 0;
        panelX = 0;
        phase = 0;
        loadState = 0;
        Game.setSoftKeys(4, 4);
        // Static, so it shows to other code that a load is running until setPhase(1) clears it.
        loading = true;
        super.fromMenu = fromMenu;
        levelIndex = levelId;
        setPhase(0);
        Game.clearKeys();
        loadState = 0;
        loaderThread = null;
        loaderThread = new Thread(this);
        loaderThread.start();
    }

    public final void run()
    {
        // Loads at most once. update polls nextScreen on the main loop and picks up the
        // result once it is non-null.
        if(loadState == 0)
        {
            super.nextScreen = null;
            super.nextScreen = Clock.loadLevel(levelIndex);
            loadState = 1;
        }
    }

    final void stopLoader(int newLoadState)
    {
        if(newLoadState == 1)
        {
            loaderThread = null;
            System.gc();
        }
    }

    /**
     * Phase 0 sets up a 180x150 panel centred on the screen; phase 1 hands the loaded screen over.
     * Any other value only records the phase.
     */
    final void setPhase(int newPhase)
    {
label0:
        {
            phase = newPhase;
            if(newPhase == 0)
            {
                panelWidth = 180;
                panelHeight = 150;
                panelX = Game.centerX - (panelWidth >> 1);
                Game.textRenderer.clearFlag();
                Game.randomRange(0, 4);
                break label0;
            }
            if(newPhase != 1)
            {
                break label0;
            }
            GameData2.previousLevel = GameData2.currentLevel;
            GameData2.currentLevel = levelIndex;
            Clock.currentScreen = super.nextScreen;
            // Levels from 12 up become current without particles, level preparation or music.
            if(GameData2.currentLevel < 12)
            {
                Clock.currentScreen.createParticles();
                Game.prepareLevel(GameData2.currentLevel);
                Game.startMusic(GameData2.currentLevel);
            }
            loading = false;
            stopLoader(1);
        }
    }

    final void handleInput()
    {
    }

    /**
     * Polls on each tick and does nothing until the loader thread has stored a screen.
     */
    final void update()
    {
        if(super.nextScreen != null)
        {
            setPhase(1);
        }
    }

    final void paint()
    {
        Game.textRenderer.clearFlag();
        Game.backdrop.drawAligned(Game.graphics, 38, 64, 64, 0);
        if(phase == 1)
        {
            Game.itemFont.drawStringIdAt(Game.graphics, 42, Game.centerX, progressY, 17);
            Game.drawLoadingIndicator(panelX + (panelWidth >> 1), progressY - 15);
            return;
        } else
        {
            Game.itemFont.drawStringIdAt(Game.graphics, 41, Game.centerX, progressY, 17);
            return;
        }
    }

    int progressY;
    int panelWidth;
    int panelHeight;
    int panelX;
    int phase;
    int loadState;
    int levelIndex;
    Thread loaderThread;
    static boolean loading;
}
