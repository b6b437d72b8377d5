/*
 * Plays one sound at a time through a single shared Player. loadSounds reads resources 333 to 342
 * into two banks. play routes an id by Game.packOf to music (pack 15) or effects (pack 16), and
 * releases and rebuilds the player when the id changes. The registered listener releases the
 * player on end of media or error, and playingEffect stops music from cutting into a running
 * effect.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements GameData, PlayerListener {
    /**
     * The only live player; replacing it always goes through releasePlayer or reset first.
     */
    static Player player;
    public static boolean musicEnabled;
    public static boolean effectsEnabled;
    /**
     * Id of the sound the player was built for, or -1 once the player has stopped or been
     * released.
     */
    public static int currentSound;
    public static boolean enabled;
    public static boolean looping;
    private static byte[][][] soundData;
    /**
     * These three values are indexes into mimeTypes and are the results of detectFormat.
     */
    private static int formatNone;
    private static int formatWav;
    private static int formatAmr;
    private static String[] mimeTypes;
    /**
     * Set by the constructor and registered as listener on each started player.
     */
    private static SoundPlayer instance;
    static boolean playingEffect;

    static {
        player = null;
        musicEnabled = false;
        effectsEnabled = false;
        currentSound = -1;
        enabled = false;
        looping = false;
        playingEffect = false;
        System.currentTimeMillis();
        formatNone = 0;
        formatWav = 1;
        formatAmr = 2;
        mimeTypes = new String[]{"audio/midi", "audio/x-wav", "audio/amr"};
    }

    public static void loadSounds() {
        // Bank 0 holds ids 333 and 334, and bank 1 holds ids 334 to 342, so 334 is loaded into
        // both.
        SoundPlayer.soundData = new byte[2][][];
        SoundPlayer.soundData[0] = new byte[2][];
        for (int i = 333; i < 335; ++i) {
            // The second argument is true only for the last id of each range: 334 here and 342
            // below.
            SoundPlayer.soundData[0][i - 333] = Game.loadResource(i, i == 334);
        }
        SoundPlayer.soundData[1] = new byte[9][];
        for (int i = 334; i < 343; ++i) {
            SoundPlayer.soundData[1][i - 334] = Game.loadResource(i, i == 342);
        }
    }

    /**
     * Besides testing for Player.STARTED (400), a false result clears currentSound, which makes
     * the next play rebuild the player.
     */
    private static boolean isPlayerActive() {
        if (SoundPlayer.player == null) {
            SoundPlayer.currentSound = -1;
            return false;
        }
        if (SoundPlayer.player.getState() == 400) {
            return true;
        }
        SoundPlayer.currentSound = -1;
        return false;
    }

    /**
     * The leading bytes are compared with two fixed signatures. Data shorter than four bytes
     * throws, which createPlayer catches. Anything unmatched is given the first MIME type.
     */
    private static int detectFormat(final byte[] audioData) {
        if (audioData[0] == 82 && audioData[1] == 73 && audioData[2] == 70 && audioData[3] == 70) {
            return SoundPlayer.formatWav;
        }
        if (audioData[0] == 35 && audioData[1] == 33 && audioData[2] == 65 && audioData[3] == 77 && audioData[4] == 82) {
            return SoundPlayer.formatAmr;
        }
        return SoundPlayer.formatNone;
    }

    public SoundPlayer() {
        SoundPlayer.instance = this;
    }

    private static Player createPlayer(final int soundId) {
        if (soundId < 0) {
            return null;
        }
        Player createdPlayer = null;
        try {
            final int group = Game.packOf(soundId);
            // Bank = pack - 15. For id 336 in pack 16 this gives bank 1, index 2, which is the
            // bytes loaded from resource 336.
            final int index = soundId - ((soundId < 334) ? 333 : 334);
            final int format = detectFormat(SoundPlayer.soundData[group - 15][index]);
            createdPlayer = Manager.createPlayer(new ByteArrayInputStream(SoundPlayer.soundData[group - 15][index]), SoundPlayer.mimeTypes[format]);
            Thread.yield();
            // Moves an unrealized (100) player to realized and then prefetched, yielding between
            // steps.
            if (createdPlayer.getState() == 100) {
                createdPlayer.realize();
                Thread.yield();
            }
            if (createdPlayer.getState() == 200) {
                createdPlayer.prefetch();
                Thread.yield();
            }
        } catch (Exception e) {
            // If creation succeeded but a later step failed, the partly prepared player is still
            // returned; if not, null.
            Game.log(" -------------------  not exist");
        }
        return createdPlayer;
    }

    public final void playerUpdate(final Player player, final String event, final Object data) {
        // Events from any other player, such as one already replaced, are ignored.
        if (SoundPlayer.player == null || SoundPlayer.player != player) {
            return;
        }
        // Finished or failed playback of the current player releases it and clears playingEffect.
        if (event.equals("endOfMedia") || event.equals("error")) {
            try {
                stopSound();
                SoundPlayer.playingEffect = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void stopSound() {
        releasePlayer();
    }

    public static void releasePlayer() {
        // Cleared even when there is no player, so callers can rely on it being false afterwards.
        SoundPlayer.playingEffect = false;
        if (SoundPlayer.player == null) {
            return;
        }
        try {
            // Stops a started player, then deallocates it, before closing it and dropping the
            // reference.
            if (SoundPlayer.player.getState() == 400) {
                SoundPlayer.player.stop();
                Thread.yield();
            }
            if (SoundPlayer.player.getState() == 300) {
                SoundPlayer.player.deallocate();
                Thread.yield();
            }
            if (SoundPlayer.player.getState() == 200) {
                SoundPlayer.player.deallocate();
                Thread.yield();
            }
            SoundPlayer.player.removePlayerListener(SoundPlayer.instance);
            SoundPlayer.player.close();
            SoundPlayer.player = null;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void reset() {
        releasePlayer();
        // Unlike stopSound, this also forgets the id, so the next play always builds a new player.
        SoundPlayer.currentSound = -1;
    }

    /**
     * Stops the player but keeps it and currentSound. A later play of the same id finds it not
     * started and starts it again without rebuilding it.
     */
    public static void pauseSound() {
        if (SoundPlayer.player != null) {
            try {
                if (SoundPlayer.player.getState() == 400) {
                    SoundPlayer.player.stop();
                    Thread.yield();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void play(final int soundId, final boolean loop) {
        if (soundId < 0) {
            return;
        }
        final int group = Game.packOf(soundId);
        // The only music id that plays is 333; any other id in pack 15 is ignored.
        if (group == 15 && soundId != 333) {
            return;
        }
        try {
            if (group == 15) {
                if (!SoundPlayer.musicEnabled) {
                    return;
                }
                // Music never interrupts a started effect.
                if (SoundPlayer.player != null && SoundPlayer.player.getState() == 400 && SoundPlayer.playingEffect) {
                    return;
                }
                if (SoundPlayer.player == null || SoundPlayer.currentSound != soundId) {
                    releasePlayer();
                    SoundPlayer.player = createPlayer(soundId);
                } else if (isPlayerActive()) {
                    return;
                }
                if (null == SoundPlayer.player) {
                    throw new Exception("No player created");
                }
                if (loop) {
                    // A loop count of -1 repeats forever.
                    SoundPlayer.player.setLoopCount(-1);
                }
                SoundPlayer.player.addPlayerListener(SoundPlayer.instance);
                SoundPlayer.player.start();
                Thread.sleep(100L);
                SoundPlayer.playingEffect = false;
                SoundPlayer.currentSound = soundId;
            } else if (group == 16) {
                if (!SoundPlayer.effectsEnabled) {
                    return;
                }
                if (SoundPlayer.player == null || SoundPlayer.currentSound != soundId) {
                    reset();
                    SoundPlayer.player = createPlayer(soundId);
                } else if (isEffectPlaying()) {
                    return;
                }
                if (null == SoundPlayer.player) {
                    throw new Exception("No player created");
                }
                // Ids 334, 335 and 337 always loop whatever loop says; other effects play once.
                if (soundId == 334 || soundId == 335 || soundId == 337) {
                    SoundPlayer.player.setLoopCount(-1);
                } else {
                    SoundPlayer.player.setLoopCount(1);
                }
                SoundPlayer.player.addPlayerListener(SoundPlayer.instance);
                SoundPlayer.player.start();
                Thread.sleep(100L);
                SoundPlayer.currentSound = soundId;
                SoundPlayer.playingEffect = true;
            }
            // Reached for any id outside packs 15 and 16 too, setting looping without playing
            // anything.
            SoundPlayer.looping = loop;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like isEffectPlaying, this clears currentSound as a side effect when nothing is started.
     */
    public static boolean isActive() {
        return isPlayerActive();
    }

    private static boolean isEffectPlaying() {
        return isPlayerActive();
    }
}
