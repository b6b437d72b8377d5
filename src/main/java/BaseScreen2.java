/**
 * Base of every screen the main loop drives. pendingState is the overlay flag: 1 on a parent
 * whose child nextScreen is open, 2 on a child that asks to be closed.
 */
abstract class BaseScreen2
{
    static boolean paused;
    static int shakeDir;

    BaseScreen2 nextScreen;
    int pendingState;
    int screenState;
    int state;
    int stepIndex;
    int level;
    boolean fromMenu;
    boolean transitioning;

    abstract void handleInput();

    abstract void update();

    abstract void paint();

    void setState(int s)
    {
    }

    void onPause(int arg)
    {
    }

    void createParticles()
    {
    }

    void clearState()
    {
    }

    void resetView(boolean b)
    {
    }
}
