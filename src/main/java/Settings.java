/**
 * Holds global game options and session flags as static fields, given their starting values when
 * the class is first used: sound, vibration and music on, difficulty 2, one life, score zero, and
 * every other flag false.
 */
final class Settings 
{
	static boolean soundOn;
	
	static int difficulty;

	static int score;
	
	static boolean vibrateOn;
	
	static boolean paused;
	
	static boolean gameOver;
	
	static boolean started;
	static int lives;
	
	static boolean musicOn;
	
	static boolean hintShown;
	static boolean tutorialDone;
	static boolean fast;
	
	static boolean invincible;
	static boolean locked;
	
	static
	{
	    soundOn = true;
	
	    difficulty = 2;
	
	
	    score = 0;
	    vibrateOn = true;
		paused = false;
	    gameOver = false;
	    started = false;
	    lives = 1;
	    musicOn = true;
	    hintShown = false;
	    tutorialDone = false;
	    fast = false;
	    invincible = false;
	    locked = false;
	}
	
    
}
