/**
 * Keeps one static counter, lockTimer, as class state starting at 0.
 */
final class HUD
{
	static int lockTimer;
}
