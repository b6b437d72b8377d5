/*
 * Keeps the saved progress in one record of the MIDP record store and the current session's
 * choices in static fields. load reads that record back into values, playerName and the per-game
 * name tables; if the store is empty or reading throws, it resets to defaults, turns sound on and
 * writes them back. save writes the same fields in the same order: a count, the ints, the player
 * name, then 12 times 10 table names. The high-score tables sit in values from index 32, ten per
 * game, and are read and shifted there by selectScoreTable, findRank and recordScore. applySlot
 * reads missionTable, which only loadSlot fills, so loadSlot has to run first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

/**
 * Saved state and the current session. values holds the saved ints; the high-score names and
 * the player name are kept beside them. All of it is one record in the store "data".
 */
final class GameData2 implements GameData
{
    /**
     * Fixed slots inside values: 0 is sound, 3 the running score, 6 + g a flag per game, 32 + 10 *
     * g + r the score of rank r in game g, and 394 + 2 * g a pair per game; attemptIndex and
     * gamePlayedIndex are used here without being declared in this class.
     */
    static int[] values = new int[valueCount];
    /**
     * Names for the saved high-score tables, 12 games by 10 ranks, kept in step with the scores
     * stored in values.
     */
    private static String[][] tableNames = new String[12][10];
    /**
     * Working copy of a single game's table, refilled by selectScoreTable.
     */
    static int[] scores = new int[10];
    static String[] names = new String[10];
    static String playerName = "";
    /**
     * Loaded from resource 51 on first use; each level owns four rows whose columns 0, 1 and 2 are
     * the game, the goal and the start stage.
     */
    static int[][] missionTable;

    static int selGameMode;
    static int currentLevel;
    static int previousLevel;
    static int selectedGame = 2;
    static int variant;
    static int startStage = 1;
    static int goalCount = 1;
    static int gamePlayCount;
    static int selectedIndex;
    static int selectedOption;
    static int menuIndex;
    static int itemIndex;

    static int getValue(int index)
    {
        return values[index];
    }

    static void setValue(int index, int value)
    {
        values[index] = value;
    }

    static void load()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("data", true);
            if(rs.getNumRecords() > 0)
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                // The stored count drives the loop: a count larger than values.length throws, and
                // the catch below then resets to defaults; a smaller count leaves the remaining
                // entries unchanged.
                int n = in.readInt();
                for(int i = 0; i < n; i++)
                {
                    values[i] = in.readInt();
                }
                playerName = in.readUTF();
                for(int g = 0; g < 12; g++)
                {
                    for(int r = 0; r < 10; r++)
                    {
                        tableNames[g][r] = in.readUTF();
                    }
                }
                // Closing and returning here skips the defaults path below, which runs only for an
                // empty store or after an exception.
                rs.closeRecordStore();
                return;
            }
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
            // A short record (readUTF hitting the end) or any store error also ends here, so the
            // game falls back to defaults.
            e.printStackTrace();
        }
        // First run (or an unreadable record): defaults with sound on.
        reset();
        values[0] = 1;
        // Writing the defaults at once means the next load finds a record.
        save(false);
    }

    static void save(boolean flag)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The length prefix lets load know how many ints follow before the strings.
            out.writeInt(values.length);
            for(int i = 0; i < values.length; i++)
            {
                out.writeInt(values[i]);
            }
            out.writeUTF(playerName);
            for(int g = 0; g < 12; g++)
            {
                for(int r = 0; r < 10; r++)
                {
                    out.writeUTF(tableNames[g][r]);
                }
            }
            byte[] b = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("data", true);
            // In an empty store the first added record gets id 1, the id that load and setRecord
            // use.
            if(rs.getNumRecords() == 0)
            {
                rs.addRecord(b, 0, b.length);
            } else
            {
                rs.setRecord(1, b, 0, b.length);
            }
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    // Defaults; the sound setting in values[0] is kept.
    static void reset()
    {
        // The sound setting survives a reset; load then sets it to 1 on a first run.
        int sound = values[0];
        for(int i = 0; i < values.length; i++)
        {
            values[i] = 0;
        }
        values[0] = sound;
        for(int g = 0; g < 12; g++)
        {
            values[6 + g] = GameSelectScreen.gameFlags[g];
            // Every game gets the pair 2, 1; for game 3 these are indices 400 and 401.
            values[394 + 2 * g] = 2;
            values[394 + 2 * g + 1] = 1;
            for(int r = 0; r < 10; r++)
            {
                // Game 2, rank 0 is stored at 32 + 20 + 0 = 52.
                values[32 + 10 * g + r] = defaultScores[g][r];
                tableNames[g][r] = defaultNames[r];
            }
        }
        // The attempt counter starts at 1, the value applySlot and finish also restore.
        values[attemptIndex] = 1;
        playerName = "";
    }

    static void setPlayerName(String name)
    {
        playerName = name;
        save(false);
    }

    static boolean isGoalReached(int score)
    {
        // With goalCount 0, any score of 0 or more counts as reached.
        return score >= goalCount;
    }

    static int currentScore()
    {
        return values[3];
    }

    static void addScore(int d)
    {
        values[3] += d;
    }

    static boolean hasProgress()
    {
        for(int g = 0; g < 12; g++)
        {
            // Any single non-zero played flag among the 12 games counts as progress.
            if(values[gamePlayedIndex + g] != 0)
            {
                return true;
            }
        }
        return false;
    }

    static void clearSession()
    {
        selGameMode = 0;
        gamePlayCount = 0;
    }

    // Copies the high-score table of game g into scores and names.
    static void selectScoreTable(int g)
    {
        for(int r = 0; r < 10; r++)
        {
            scores[r] = values[32 + 10 * g + r];
            names[r] = tableNames[g][r];
        }
    }

    /**
     * Also refills scores and names as a side effect. A new score must be strictly greater to take
     * a rank, so a tie lands below the existing entry: in a table 500, 400, 300 a score of 400
     * gets rank 2. It returns -1 when the score beats none of the ten.
     */
    static int findRank(int g, int s)
    {
        selectScoreTable(g);
        for(int r = 0; r < 10; r++)
        {
            if(s > scores[r])
            {
                return r;
            }
        }
        return -1;
    }

    static void recordScore(int g, int s, String n)
    {
        int rank = findRank(g, s);
        if(rank >= 0)
        {
            // Moving from the bottom up drops rank 9 and frees the rank slot without overwriting
            // data that has not yet been moved; for rank 2, rows 8 to 2 move down to 9 to 3.
            for(int r = 9; r > rank; r--)
            {
                values[32 + 10 * g + r] = values[32 + 10 * g + r - 1];
                tableNames[g][r] = tableNames[g][r - 1];
            }
            values[32 + 10 * g + rank] = s;
            tableNames[g][rank] = n;
            // The table is changed only in memory; it persists once save runs.
            selectScoreTable(g);
        }
    }

    static boolean hasSave()
    {
        // Only selGameMode decides this, and clearSession sets it back to 0.
        return selGameMode != 0;
    }

    // Row of resource 51 for the current level: the entry of selectedGame, else the selected slot.
    static int loadSlot(boolean flag)
    {
        if(missionTable == null)
        {
            missionTable = (int[][])ObjectReader.load(51);
        }
        // Four rows per level: level 2 looks at rows 8 to 11.
        int base = GameSelectScreen.level * 4;
        for(int k = 0; k < 4; k++)
        {
            if(missionTable[base + k][0] == selectedGame)
            {
                return base + k;
            }
        }
        // When no row of this level names selectedGame, the slot chosen on the level select picks
        // the row.
        return base + GameSelectScreen.selectedSlot;
    }

    static void applySlot(int row)
    {
        int[] slot = missionTable[row];
        selectedGame = slot[0];
        goalCount = slot[1];
        startStage = slot[2];
        // The attempt counter goes back to 1 in memory only; nothing is saved here.
        setValue(attemptIndex, 1);
    }

    // A normal-mode loss: the next attempt of the same mission, in place.
    static void advanceStage(boolean flag)
    {
        // Each loss adds an attempt up to a cap of 5, so an attempt count of 5 stays 5.
        setValue(attemptIndex, Math.min(getValue(attemptIndex) + 1, 5));
        save(false);
        // Only works while the current screen is a BlinkGameScreen; any other screen makes the
        // cast throw.
        BlinkGameScreen b = (BlinkGameScreen)Clock.currentScreen;
        b.restartLevel();
        b.resetStage();
        Game.startMusic(currentLevel);
    }

    // A normal-mode win: the level is completed and the level select opens.
    static void finish(boolean won)
    {
        GameSelectScreen.advanceLevel();
        // The attempt counter starts at 1 again for the next mission and is saved before the
        // screen changes.
        setValue(attemptIndex, 1);
        save(false);
        Clock.startStage(15, false);
    }
}
