/**
 * Shared constant table of twelve identical eight-entry int rows. Interface fields are implicitly
 * public static final, so implementing classes see it.
 */
public interface TileLayout
{
	static int[][] layout =
		{
			{ 0, 6, 1, 6,
			  2, 6, 3, 5 },

			{ 0, 6, 1, 6,
			  2, 6, 3, 5 },

			{ 0, 6, 1, 6,
			  2, 6, 3, 5 },

			{ 0, 6, 1, 6,
			  2, 6, 3, 5 },

			{ 0, 6, 1, 6,
			  2, 6, 3, 5 },

			{ 0, 6, 1, 6,
			  2, 6, 3, 5 },

			{ 0, 6, 1, 6,
			  2, 6, 3, 5 },

			{ 0, 6, 1, 6,
			  2, 6, 3, 5 },

			{ 0, 6, 1, 6,
			  2, 6, 3, 5 },

			{ 0, 6, 1, 6,
			  2, 6, 3, 5 },

			{ 0, 6, 1, 6,
			  2, 6, 3, 5 },

			{ 0, 6, 1, 6,
			  2, 6, 3, 5 },
		};
}
