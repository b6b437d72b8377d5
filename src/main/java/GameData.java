/**
 * Constant tables shared through an interface: twelve rows of ten default scores, ten default
 * names, the mode list, a chain of index offsets into an array of saved values, and sound resource
 * names.
 */
interface GameData {
	/**
	 * Each row lists ten scores in descending order.
	 */
	int defaultScores[][] =  {	{2300, 2172, 1924, 1781, 1429, 1320, 1212, 1007, 993, 771},
							{6100, 6025, 5217, 5056, 5000, 4891, 4843, 3994, 3731, 2140},
							{1454, 1137, 792, 564, 553, 367, 336, 330, 325, 300},
							{1200, 1110, 828, 709, 697, 613, 610, 536, 475, 363},
							{2000, 1848, 1155, 1091, 1086, 933, 864, 859, 807, 602},
							{1300, 1242, 1064, 638, 320,248,192,184,162, 102},
							{2700, 2602, 2553, 1625, 493, 398, 387, 345, 317, 199},
							{2000, 1850, 1705, 1159, 708, 610, 563, 483, 421, 355},
							{1300, 1186, 907, 846,795,  756, 620, 578,  412, 322},
							{750, 603, 549, 408, 342, 304, 281, 271, 232, 145},
							{780, 714, 638, 612, 463, 441, 302, 289, 165, 117},
							{1300, 1186, 940, 751, 685, 625, 600, 540, 320, 244}};
	String defaultNames[] = { "Arlo", "Brisk", "Cobalt", "Dune", "Ember", "Fable", "Gusto", "Harbor", "Indigo", "Juniper"};	//10
	
	/**
	 * Only the length of modes matters below, because it sets modeCount and with it every offset.
	 */
	int modes[] = {0, 1};
	/**
	 * Indices into the saved values; each builds on the one before it. With two modes, layoutBase
	 * is 24, A is 418, levelCapIndex is 431, lastLevelDoneIndex is 432, attemptIndex is 442 and
	 * valueCount is 468. Adding a mode shifts every offset by 12.
	 */
	int modeCount = modes.length;
	int layoutBase = modeCount * 12;
	int layoutOffsetA = layoutBase + 394;
	int levelCapIndex = layoutOffsetA + 12 + 1;
	int lastLevelDoneIndex = levelCapIndex + 1;
	int layoutOffsetD = lastLevelDoneIndex + 1;
	/**
	 * layoutOffsetD and layoutOffsetE each span four slots before the next offset.
	 */
	int layoutOffsetE = layoutOffsetD + 4;
	int layoutOffsetF = layoutOffsetE + 4;
	int attemptIndex = layoutOffsetF + 1;
	int layoutOffsetH = attemptIndex + 1;
	int layoutOffsetI = layoutOffsetH + 1;
	/**
	 * layoutOffsetI and gamePlayedIndex each reserve a block of 12 slots; valueCount is the total
	 * array length that these offsets need.
	 */
	int gamePlayedIndex = layoutOffsetI + 12;
	int valueCount = gamePlayedIndex + 12;
	
	/**
	 * Twenty-five names; sfx_whale_jump appears both at index 20 and as the last entry, index 24.
	 */
	String soundNames[] = { "m_minigame_03",
			"m_minigame_04",
			"sfx_bgm_whale_breathe",
			"sfx_bgm_asteroid",
			"sfx_bgm_banana_boat",
			"m_minigame_02",
			"m_minigame_08",
			"m_minigame_01",
			"m_minigame_06",
			"m_minigame_07",
			"m_minigame_05",
			"sfx_bgm_bubble_shot",
			"sfx_game_start",
			"sfx_game_over",
			"sfx_level_up",
			"sfx_shell",
			"sfx_game_siren",
			"sfx_asteroid_jump",
			"sfx_banana_boat_wheel",
			"sfx_bubble_shot_fire",
			"sfx_whale_jump",
			"m_intro",
			"sfx_game_open",
			"m_character_select", "sfx_whale_jump"};
	
}
