/**
 * A set of eased values (channels). Each channel jumps to its start value and then halves the
 * distance to its target every update, ending exactly on the target.
 */
final class AimGauge
{
	int[] values;
	int[] targets;
	/** True once a channel has been given a tween (GameSelectScreen draws its strip only then). */
	boolean[] started;

	AimGauge(int channels)
	{
		values = new int[channels];
		targets = new int[channels];
		started = new boolean[channels];
	}

	/** p1..p3 are easing parameters; this gauge always eases by halves and ignores them. */
	final void setTween(int ch, int from, int to, int p1, int p2, int p3)
	{
		values[ch] = from;
		targets[ch] = to;
		started[ch] = true;
	}

	final int getValue(int ch)
	{
		return values[ch];
	}

	final void update()
	{
		for (int ch = 0; ch < values.length; ch++)
		{
			int d = targets[ch] - values[ch];
			if (d > -2 && d < 2)
			{
				values[ch] = targets[ch];
			}
			else
			{
				values[ch] += d / 2;
			}
		}
	}
}
