/**
 * Shared base for the mini-game screens: it runs a timed ready sequence, a result banner and a
 * fade, and keeps a fixed pool of collectible slots, a HUD, particles and a
 * draw-without-replacement bag. resetStage picks a row of TileLayout.layout and resets the timers.
 * updateCountdown counts introTimer up to 40, then plays the row's (animation, ticks) pairs and
 * calls setState(1001), stamping lastTickMillis, which hasElapsed, paintWarning, paintAlert and
 * isRetryActive measure from. score, shouldRetryBlink and pendingBonus are static, so they are
 * shared by every instance. initResources, allocSlots and createParticles must run before the
 * methods that use effectSprite, the slot arrays and particles.
 */
public abstract class BlinkGameScreen extends BaseScreen2
    implements TileLayout
{

    /**
     * Only fadeStep is set here; the countdown timers and sprites are set up by resetStage and
     * initResources.
     */
    public BlinkGameScreen()
    {
        fadeStep = 0;
    }

    // True once more than the given time has passed since the last countdown tick.
    static boolean hasElapsed(int millis)
    {
        return System.currentTimeMillis() - lastTickMillis > millis;
    }

    /**
     * Queues a move to MainMenuScreen2 by setting pendingState to 1 and nextScreen, rather than
     * switching screens itself.
     */
    final void initNormalState()
    {
        Game.resetTransition();
        pendingState = 1;
        nextScreen = new MainMenuScreen2(false);
        Game.setSoftKeys(2, 3);
    }

    /**
     * Used by updateResult outside mode 0: resets SoundPlayer and queues MainMenuScreen the same
     * way initNormalState queues its menu.
     */
    final void initChallengeState()
    {
        SoundPlayer.reset();
        pendingState = 1;
        nextScreen = new MainMenuScreen(false);
    }

    final void handleFireKey(int step, int lastStep)
    {
        // The step must match lastStep, and the last key must be -5 or 53 (53 is the MIDP code
        // for the 5 key). Otherwise stepIndex is left as it was.
        if(step == lastStep && (Game.keyCode == -5 || Game.keyCode == 53))
        {
            stepIndex = 100;
        }
    }

    /**
     * Prepares a fresh ready sequence. It is also run from paintGame whenever either sprite is
     * missing, so a first paint can start a stage.
     */
    final void resetStage()
    {
        hintTimer = 0;
        Game.clearKeys();
        resultShown = false;
        // Challenge mode without a pending retry starts introTimer at 40, which makes
        // updateCountdown and paintGame skip the intro panel; every other case runs the intro from
        // 0.
        if(GameData2.selGameMode == 1 && !shouldRetryBlink)
        {
            introTimer = 40;
            Game.playSound(-1, false);
        } else
        {
            introTimer = 0;
        }
        System.out.println("initReady, m_shouldRetryBlink: " + shouldRetryBlink);
        System.out.println("(ShD.selGameMode == ShD.GAMEMODE_CHALLENGE && !m_shouldRetryBlink): " + (GameData2.selGameMode == 1 && !shouldRetryBlink));
        blinkTimer = 0;
        // The first rounds after gamePlayCount is cleared always use row 0: counts 0, 1 and 2 pick
        // row 0 and step the count to 1, 2 and 3. From count 3, row 0 is kept when randomRange(0,
        // 2) returns 0; otherwise another row is picked and the count returns to 0, so row 0 comes
        // back for the next rounds.
        if(GameData2.gamePlayCount < 3)
        {
            readyDataIndex = 0;
            GameData2.gamePlayCount++;
        } else
        if(Game.randomRange(0, 2) == 0)
        {
            readyDataIndex = 0;
        } else
        {
            // Starts at 1 so that this branch always picks a row other than 0.
            readyDataIndex = Game.randomRange(1, TileLayout.layout.length - 1);
            GameData2.gamePlayCount = 0;
        }
        System.out.println("ShD.gamePlayCount : " + GameData2.gamePlayCount + ";   currentReadyData : " + readyDataIndex);
        // Both sprites are created once and then kept across stages; only their animations and
        // palette are reset below.
        if(readySprite == null)
        {
            readySprite = new SpriteRenderer(Game.loadSpriteData(37));
        }
        if(blockSprite == null)
        {
            blockSprite = new SpriteRenderer(Game.loadSpriteData(38));
        }
        blockSprite.startAnimRange(0, 20, false);
        blockSprite.startAnim(4, true);
        blockIndex = 0;
        stepTimer = 0;
        // blockIndex is 0 here, so each stage starts on palette 0.
        readySprite.setPalette(blockIndex);
        // particles must already exist from createParticles; clearParticles does not create it.
        clearParticles();
    }

    /**
     * Stores the round-scaled score in MainMenuScreen. For example, 50 at level 1, whose table
     * entry is 20, stores 10.
     */
    final void setRound(int scoreValue, int bonus)
    {
        MainMenuScreen.bestScore = scaleForRound(scoreValue);
        MainMenuScreen.bonus = bonus;
    }

    /**
     * Per-tick driver of the ready sequence. The first 40 calls only advance introTimer while
     * paintGame draws the intro panel. After that, each pair of the chosen row is played:
     * blockSprite advances the pair's animation until stepTimer passes the pair's tick count, then
     * the next pair starts. Once every pair has run, the screen switches to state 1001.
     */
    void updateCountdown()
    {
        if(introTimer < 40)
        {
            introTimer++;
            return;
        }
        // Ticks are not counted and lastTickMillis is not stamped until both sprites exist.
        if(readySprite == null || blockSprite == null)
        {
            return;
        }
        // blinkTimer is still 0 only on the first tick after the intro, so this sound plays once
        // per sequence.
        if(blinkTimer == 0)
        {
            Game.playSound(-1, false);
        }
        blinkTimer++;
        stepTimer++;
        // A pair with tick count 10 moves on when stepTimer reaches 11, so each step lasts its
        // count plus one tick.
        if(stepTimer > TileLayout.layout[readyDataIndex][blockIndex * 2 + 1])
        {
            // The quotient is 0 for every step except the last, so setPalette(0) runs only when
            // a later step follows. For example, a row of length 6 has 3 steps: blockIndex 0 and 1
            // give 0, and blockIndex 2 gives 1, which is skipped. Each row needs at least one
            // pair, or the divisor is 0.
            if(((blockIndex + 1) * 1) / (TileLayout.layout[readyDataIndex].length / 2) < 1)
            {
                readySprite.setPalette(((blockIndex + 1) * 1) / (TileLayout.layout[readyDataIndex].length / 2));
            }
            blockIndex++;
            stepTimer = 0;
            blockSprite.startAnimRange(0, 7, false);
            // Only a following pair gets a start sound; the last step ends without one.
            if(blockIndex < TileLayout.layout[readyDataIndex].length / 2)
            {
                if(TileLayout.layout[readyDataIndex][blockIndex * 2] == 3)
                {
                    Game.playSound(-1, false);
                } else
                {
                    Game.playSound(-1, false);
                }
            }
        } else
        {
            blockSprite.advanceAnim(TileLayout.layout[readyDataIndex][blockIndex * 2]);
        }
        // After the last pair, a retry run sets retryBlinkTimer to 72 and clears the static flag,
        // so isRetryActive can report true and the next resetStage goes back to the normal intro
        // rule.
        if(blockIndex >= TileLayout.layout[readyDataIndex].length / 2)
        {
            setState(1001);
            if(shouldRetryBlink)
            {
                retryBlinkTimer = 72;
                System.out.println("m_shouldRetryBlink = false ;");
                shouldRetryBlink = false;
            } else
            {
                retryBlinkTimer = 0;
            }
        }
        // Stamped on each counted tick, so once the state changes, hasElapsed measures time from
        // the final tick of the sequence.
        lastTickMillis = System.currentTimeMillis();
    }

    /**
     * Draws the intro panel and text for the first 40 ticks and the ready sprites after that. The
     * first paint of a level also marks it as played in GameData2 and saves at once. started is
     * cleared on every call; beginTimer sets it again.
     */
    final void paintGame()
    {
        if(blockSprite == null || readySprite == null)
        {
            resetStage();
        }
        if(GameData2.getValue(GameData.gamePlayedIndex + GameData2.currentLevel) == 0)
        {
            GameData2.setValue(GameData.gamePlayedIndex + GameData2.currentLevel, 1);
            GameData2.save(false);
        }
        started = false;
        if(introTimer < 40)
        {
            int step;
            // step grows from 0 to 4 over the first intro ticks and the panel opens around (64,64).
            // At step=4 the panel is at x=10, y=40 with size 108x68; at step=2 it is at x=37, y=52
            // with size 54x34.
            step = introTimer <= 4 ? introTimer : 4;
            if(GameData2.selGameMode != 1)
            {
                Game.drawPanel(64 + (step * -54) / 4, 64 + (step * -24) / 4, (step * 108) / 4, (step * 68) / 4, 2);
                // While the panel is still opening, before introTimer reaches 4, nothing else is
                // drawn.
                if(step < 4)
                {
                    return;
                }
            }
            // A retry shows string 241 in place of the level title, which is string 67 plus
            // currentLevel.
            if(shouldRetryBlink)
            {
                Game.itemFont.drawStringIdAt(Game.graphics, 241, 64, 30, 17);
            } else
            {
                Game.itemFont.drawStringIdAt(Game.graphics, 67 + GameData2.currentLevel, 64, 30, 17);
            }
            if(GameData2.selGameMode != 1)
            {
                // Level 5 uses template 205 for the goal line; every other level uses 204. The
                // goal count is put into the template by replaceMarker.
                int goalTextId = 204;
                if(GameData2.currentLevel == 5)
                {
                    goalTextId = 205;
                }
                String goalText = "^0" + TextRenderer.replaceMarker(TextRenderer.getString(goalTextId), "^1" + GameData2.goalCount + "^0");
                Game.textRenderer.setColor(0);
                Game.textRenderer.drawStringWidth(Game.graphics, goalText, 64, 56, 98, 68, 17, false);
                // An attempt value of 1 uses the fixed string 206; any other value is put into
                // template 207.
                int progress = GameData2.getValue(GameData.attemptIndex);
                String progressText;
                if(progress == 1)
                {
                    progressText = "^0" + TextRenderer.getString(206);
                } else
                {
                    progressText = "^0" + TextRenderer.replaceMarker(TextRenderer.getString(207), "^1" + progress + "^0");
                }
                Game.textRenderer.drawStringWidth(Game.graphics, progressText, 64, 82, 98, 68, 17, false);
            }
            return;
        } else
        {
            // After the intro, the current step's animation is drawn at the screen centre over
            // readySprite.
            readySprite.drawAligned(Game.graphics, 0, Game.centerX, Game.centerY, 20);
            blockSprite.drawAnchoredSized(Game.graphics, TileLayout.layout[readyDataIndex][blockIndex * 2], Game.centerX, Game.centerY, 20);
            return;
        }
    }

    /**
     * Draws blockSprite animation 4 at the given point, following Clock.frame. Nothing is drawn
     * before resetStage has created the sprite.
     */
    final void paintStepAt(int x, int y)
    {
        if(blockSprite == null)
        {
            return;
        } else
        {
            blockSprite.drawAnimated(Game.graphics, 4, Clock.frame, x, y);
            return;
        }
    }

    /**
     * Shown only for 3000 ms after the last countdown tick, with the animation advanced on each
     * paint. It needs effectSprite from initResources.
     */
    final void paintWarning(int x, int y)
    {
        if(!hasElapsed(3000))
        {
            effectSprite.drawIndexed(Game.graphics, 19, x, y);
            effectSprite.advanceAnim(19);
        }
    }

    /**
     * Same timing as paintWarning, using animation 20.
     */
    final void paintAlert(int x, int y)
    {
        if(!hasElapsed(3000))
        {
            effectSprite.drawIndexed(Game.graphics, 20, x, y);
            effectSprite.advanceAnim(20);
        }
    }

    /**
     * Runs once per result: resultShown blocks later calls until updateResult clears it. A roll
     * under 25 picks title 209, under 50 picks 210 and under 75 picks 211; a higher roll keeps
     * 208. For example, 60 gives 211.
     */
    final void initResult()
    {
        if(resultShown)
        {
            return;
        }
        blinkTimer = 0;
        gauge = new AimGauge(1);
        gauge.setTween(0, 0, Game.centerY, 50, 60, 60);
        resultTitleId = 208;
        int roll = Game.random(100);
        if(roll < 25)
        {
            resultTitleId = 209;
        } else
        if(roll < 50)
        {
            resultTitleId = 210;
        } else
        if(roll < 75)
        {
            resultTitleId = 211;
        }
        resultShown = true;
    }

    /**
     * Counts ticks from initResult's reset of blinkTimer. At tick 20, mode 0 moves to the next
     * stage and the other modes queue the menu. gauge comes from initResult, so paintResult must
     * have run before the first call.
     */
    final void updateResult()
    {
        gauge.update();
        blinkTimer++;
        if(blinkTimer == 20)
        {
            if(GameData2.selGameMode == 0)
            {
                GameData2.advanceStage(false);
            } else
            {
                initChallengeState();
            }
            blinkTimer = 0;
            resultShown = false;
        }
    }

    /**
     * Calls initResult on every paint, but only the first call has an effect. The text's y follows
     * gauge value 0. Mode 0 shows string 141 for an attempt value of 1 or less, and the rolled
     * title otherwise. Other modes show the round-scaled totalScore recorded by drawHud; for
     * example, 300 at level 2 (40 percent) shows 120.
     */
    final void paintResult()
    {
        initResult();
        if(GameData2.selGameMode == 0)
        {
            if(GameData2.getValue(GameData.attemptIndex) <= 1)
            {
                Game.labelFont.drawStringWidth(Game.graphics, TextRenderer.getString(141), Game.centerX, gauge.getValue(0), Game.screenWidth, Game.screenHeight, 3, false, 1);
            } else
            {
                Game.labelFont.drawStringWidth(Game.graphics, TextRenderer.getString(resultTitleId), Game.centerX, gauge.getValue(0), Game.screenWidth, Game.screenHeight, 3, false, 1);
            }
        } else
        {
            System.out.println("totalScore..........  " + totalScore);
            Game.itemFont.drawStringWidth(Game.graphics, TextRenderer.getString(186) + " " + scaleForRound(totalScore) + " " + TextRenderer.getString(187), Game.centerX, gauge.getValue(0), Game.screenWidth, Game.screenHeight, 3, false, 1);
        }
    }

    /**
     * Level 5 gets subtitle 202; every other level gets 201.
     */
    final void paintTitle()
    {
        Game.drawPanel(5, 18, 118, 40, 2);
        Game.itemFont.drawStringWidth(Game.graphics, TextRenderer.getString(200), Game.centerX, 30, Game.screenWidth - 30, Game.screenHeight, 3, false, 0, true);
        if(GameData2.currentLevel == 5)
        {
            Game.textRenderer.drawStringWidth(Game.graphics, TextRenderer.getString(202), Game.centerX, 42, Game.screenWidth - 30, Game.screenHeight, 3, false, 0);
        } else
        {
            Game.textRenderer.drawStringWidth(Game.graphics, TextRenderer.getString(201), Game.centerX, 42, Game.screenWidth - 30, Game.screenHeight, 3, false, 0);
        }
    }

    /**
     * Saves before starting, so the fade always begins from step 0 with the data already written.
     */
    final void startFade()
    {
        GameData2.save(false);
        transitioning = true;
        fadeStep = 0;
    }

    final void updateFade()
    {
        // fadeStep is advanced only by paintFade, so the fade ends after 8 paints.
        if(fadeStep > 7)
        {
            transitioning = false;
        }
    }

    /**
     * Draws the band from y 40 to 62 at the current step, then advances it. drawFade draws nothing
     * once transitioning is false.
     */
    final void paintFade()
    {
        drawFade(40, 22, fadeStep);
        fadeStep++;
    }

    final void createParticles()
    {
        particles = new EntityList();
    }

    final void clearParticles()
    {
        particles.clear();
    }

    final void updateParticles()
    {
        particles.updateAll();
    }

    /**
     * A null list is skipped, so this can run more than once. After it, createParticles must run
     * again before clearParticles or updateParticles.
     */
    final void releaseParticles()
    {
        if(particles != null)
        {
            particles.dispose();
        }
        particles = null;
    }

    /**
     * startTimer is reset only when started goes from false to true. Later calls while started
     * leave the count running.
     */
    public final void beginTimer()
    {
        if(!started)
        {
            startTimer = 0;
        }
        started = true;
    }

    /**
     * Counts paints after beginTimer and draws the level's animation 6 plus currentLevel until 60
     * paints have been counted. Before beginTimer it draws the animation without counting. Level 3
     * uses its own position, and level 11 also shows string 242 unless the game is paused.
     */
    public final void paintTimer()
    {
        if(started)
        {
            startTimer++;
        }
        if(!started || startTimer < 60)
        {
            if(GameData2.currentLevel == 3)
            {
                effectSprite.drawAnimated(Game.graphics, 6 + GameData2.currentLevel, Clock.frame, 71, 61);
            } else
            {
                effectSprite.drawAnimated(Game.graphics, 6 + GameData2.currentLevel, Clock.frame, 64, 71);
            }
            if(GameData2.currentLevel == 11 && !BaseScreen2.paused)
            {
                Game.itemFont.drawStringIdAt(Game.graphics, 242, 64, 26, 17);
                return;
            }
        }
    }

    /**
     * The hint stays up for 48 paints of paintHint. resetStage and initResources cancel it by
     * setting 0.
     */
    public final void startHint()
    {
        hintTimer = 48;
    }

    public final void paintHint(int x, int y)
    {
        if(hintTimer <= 0)
        {
            return;
        } else
        {
            hintTimer--;
            Game.itemFont.drawStringIdAt(Game.graphics, 166, x, y, 17);
            return;
        }
    }

    /**
     * The flag is static, so it outlives this screen. In challenge mode it makes the next
     * resetStage run the intro, paintGame show the retry title, and the end of the countdown arm
     * retryBlinkTimer.
     */
    public final void markRetry()
    {
        System.out.println("m_shouldRetryBlink = true ;");
        shouldRetryBlink = true;
        roundPoints = 0;
    }

    /**
     * Reports false while paused. Otherwise it is true only while retryBlinkTimer is positive and
     * less than 5000 ms have passed since the last countdown tick.
     */
    public final boolean isRetryActive()
    {
        if(BaseScreen2.paused)
        {
            return false;
        }
        return retryBlinkTimer > 0 && !hasElapsed(5000);
    }

    /**
     * Creates a new effectSprite on each call. Every effect and slot-drawing method depends on it,
     * so this must run before them.
     */
    final void initResources()
    {
        hintTimer = 0;
        setLeftSoftkey(false);
        setRightSoftkey(false);
        Game.setKeyRepeat(false);
        effectSprite = new SpriteRenderer(Game.loadSpriteData(35));
        effectSprite.startAnims(24, 0, 0, true);
        Game.setInputEnabled(true);
    }

    /**
     * Applies the level's percentage from pointsTable, with integer division. Level 8 (300) turns
     * 7 into 21, and level 6 (5) turns 30 into 1. currentLevel must be from 0 to 11.
     */
    final int scaleForRound(int value)
    {
        return (value * pointsTable[GameData2.currentLevel]) / 100;
    }

    /**
     * Overridable hook for drawing an untouched type-0 slot; this version draws the given frame
     * from effectSprite.
     */
    void paintSlotEffect(int frame, int x, int y, int extra)
    {
        effectSprite.drawIndexed(Game.graphics, frame, x, y);
    }

    final void paintSlotFlash(int x, int y)
    {
        effectSprite.drawIndexed(Game.graphics, 5, x, y);
    }

    final void advanceEffects()
    {
        effectSprite.advanceAnim(0);
        effectSprite.advanceAnim(1);
        effectSprite.advanceAnim(2);
        effectSprite.advanceAnim(3);
        effectSprite.advanceAnim(4);
        effectSprite.advanceAnim(5);
    }

    static void drawScoreLabel(int value, int x, int y)
    {
        Game.hudSprite.drawAnchoredSized(Game.graphics, 0, x, y + 4, 20);
        Game.drawDigits(Game.hudSprite, value, 1, x + 12, y + 1, 20);
    }

    final void drawTotal(int value, int x, int y)
    {
        Game.drawDigits(Game.hudSprite, scaleForRound(value), 22, x, y, 24);
    }

    /**
     * Draws score label 33 with the value's digits, both centred on x.
     */
    static void drawNumber(int value, int x, int y)
    {
        int i = 0;
        // Counts the digits after the first: 0 to 9 give 0, and 123 gives 2.
        for(int j = value; 9 < j; i++)
        {
            j /= 10;
        }

        // centre the label and digits on x
        i = (12 + i * 12) / 2;
        // For 123 the offset is (12 + 24) / 2 = 18, so the label sits at x - 18 and the digits
        // start at x - 3.
        Game.hudSprite.drawAnchoredSized(Game.graphics, 33, x - i, y, 20);
        Game.drawDigits(Game.hudSprite, value, 22, (x + 15) - i, y, 20);
    }

    /**
     * Draws a 16-pixel progress bar for pos out of length. It draws nothing in mode 0, and length
     * must not be 0.
     */
    static void drawBar(int pos, int length, int x, int y)
    {
        if(GameData2.selGameMode == 0)
        {
            return;
        }
        // For example, pos 5 of length 10 fills 8 pixels.
        int width = (pos * 16) / length;
        Game.hudSprite.drawAnchoredSized(Game.graphics, 34, x, y, 20);
        // When the width is negative, only the empty frame is drawn.
        if(width < 0)
        {
            return;
        }

        // The filled frame is clipped to a strip 1 pixel high, then the clip is set back to the
        // full 128x128 screen.
        Game.graphics.setClip(x + 1, y + 1, width, 1);
        Game.hudSprite.drawAnchoredSized(Game.graphics, 35, x, y, 20);
        Game.graphics.setClip(0, 0, 128, 128);
    }

    /**
     * Sets up a fixed pool as parallel arrays indexed by slot. Calling it again discards every
     * slot. spawnMargin widens both the hit radius and the view test.
     */
    final void allocSlots(int maxCount, int spawnMargin)
    {
        slotCount = maxCount;
        this.spawnMargin = spawnMargin;
        slotActive = new boolean[maxCount];
        slotKind = new int[maxCount];
        slotX = new int[maxCount];
        slotY = new int[maxCount];
        slotAge = new int[maxCount];
        slotType = new int[maxCount];
        slotFrame = new int[maxCount];
        slotSprite = new int[maxCount];
    }

    /**
     * Takes the first inactive slot; when every slot is active the call does nothing. slotFrame is
     * rolled again for each slot scanned, up to and including the one taken. Types 0 and 6 start
     * as kind 0, ready to be collected. Any other type is an icon whose kind is set to its type
     * and which needs flashSprite, created here on first use.
     */
    final void spawnSlot(int x, int y, int type)
    {
        for(int i = 0; i < slotCount; i++)
        {
            slotFrame[i] = Game.randomRange(0, 4);
            if(slotActive[i])
            {
                continue;
            }
            slotType[i] = type;
            slotActive[i] = true;
            if(type != 0 && type != 6)
            {
                if(flashSprite == null)
                {
                    flashSprite = new SpriteRenderer(Game.loadSpriteData(16));
                    flashSprite.startAnimRange(0, 4, true);
                }
                slotKind[i] = type;
            } else
            {
                slotKind[i] = 0;
            }
            slotX[i] = x;
            slotY[i] = y;
            slotSprite[i] = Game.randomRange(0, 4);
            break;
        }

    }

    /**
     * Resetting the age makes the kind-1 pickup effect start from its first frame.
     */
    final void setSlotKind(int index, int kind)
    {
        slotKind[index] = kind;
        slotAge[index] = 0;
    }

    /**
     * One tick for the pool. Icon slots only drive flashSprite, whose animations 0 to 4 advance
     * once per call however many icons are active; effectSprite is advanced once in the same way
     * for untouched slots. A collected slot (kind 1) ages by one per call and is freed when its
     * age reaches 6, six calls after setSlotKind.
     */
    final void updateSlots()
    {
        boolean effectsPending = true;
        boolean iconsPending = true;
        for(int i = 0; i < slotCount; i++)
        {
            if(!slotActive[i])
            {
                continue;
            }
            if(slotType[i] != 0 && slotType[i] != 6)
            {
                if(iconsPending)
                {
                    iconsPending = false;
                    flashSprite.advanceAnim(0);
                    flashSprite.advanceAnim(1);
                    flashSprite.advanceAnim(2);
                    flashSprite.advanceAnim(3);
                    flashSprite.advanceAnim(4);
                }
                continue;
            }
            slotAge[i]++;
            switch(slotKind[i])
            {
            case 0:
                if(effectsPending)
                {
                    effectsPending = false;
                    effectSprite.advanceAnim(0);
                    effectSprite.advanceAnim(1);
                    effectSprite.advanceAnim(2);
                    effectSprite.advanceAnim(3);
                    effectSprite.advanceAnim(4);
                }
                break;

            case 1:
                if(slotAge[i] >= 6)
                {
                    slotActive[i] = false;
                }
                break;
            }
        }

    }

    /**
     * Collects at most one slot per call: the first untouched type-0 or type-6 slot within radius
     * plus spawnMargin. It returns false when none is found. Setting kind 1 keeps a slot from
     * being collected twice and lets updateSlots remove it.
     */
    final boolean hitSlot(int x, int y, int radius)
    {
        for(int i = 0; i < slotCount; i++)
        {
            if(slotActive[i] && (slotType[i] == 0 || slotType[i] == 6) && slotKind[i] == 0 && Game.isNear(x, y, slotX[i], slotY[i], radius + spawnMargin))
            {
                // Type 0 adds to the static score. Type 6 sets pendingBonus to maxTime, shows the
                // hint and plays a sound.
                if(slotType[i] == 0)
                {
                    setSlotKind(i, 1);
                    int points = pointsPerHit();
                    if(points > 1)
                    {
                        score += points;
                        particles.spawnAt(points - 2, x, y);
                    } else
                    {
                        score += points;
                    }
                } else
                {
                    setSlotKind(i, 1);
                    pendingBonus = maxTime;
                    startHint();
                    Game.playSound(-1, false);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Frees type-0 slots whose screen y is below 168. For example, slotY 150 with offset 20 gives
     * 170, so that slot is freed. Type 6 and icon slots are kept.
     */
    final void cullLow(int yOffset)
    {
        for(int i = 0; i < slotCount; i++)
        {
            if(slotActive[i] && slotY[i] + yOffset > 168 && slotType[i] == 0)
            {
                slotActive[i] = false;
            }
        }

    }

    /**
     * Frees type-0 slots whose screen y is above -40, using the same rules as cullLow.
     */
    final void cullHigh(int yOffset)
    {
        for(int i = 0; i < slotCount; i++)
        {
            if(slotActive[i] && slotY[i] + yOffset < -40 && slotType[i] == 0)
            {
                slotActive[i] = false;
            }
        }

    }

    /**
     * Uses the same test as cullLow: type-0 slots with a screen y past 168 are freed.
     */
    final void cullHighAlt(int yOffset)
    {
        for(int i = 0; i < slotCount; i++)
        {
            if(slotActive[i] && slotY[i] + yOffset > 168 && slotType[i] == 0)
            {
                slotActive[i] = false;
            }
        }

    }

    /**
     * Draws every active slot shifted by the camera offset. Untouched type-0 slots use
     * paintSlotEffect with their slotSprite frame, and untouched type-6 slots use paintSlotFlash.
     * Collected slots draw the pickup effect by age, and icons use frame type - 1 with a fixed
     * view margin of 20. Type-0 and type-6 slots out of view fail every branch and are not drawn.
     */
    final void paintSlots(int camX, int camY)
    {
        for(int i = 0; i < slotCount; i++)
        {
            if(!slotActive[i])
            {
                continue;
            }
            if(inView(slotX[i] + camX, slotY[i] + camY, spawnMargin) && slotType[i] == 0)
            {
                if(slotKind[i] == 0)
                {
                    paintSlotEffect(slotSprite[i], slotX[i] + camX, slotY[i] + camY, 20);
                } else
                {
                    drawPickupEffect(slotX[i] + camX, slotY[i] + camY, slotAge[i]);
                }
            } else
            if(inView(slotX[i] + camX, slotY[i] + camY, spawnMargin) && slotType[i] == 6)
            {
                if(slotKind[i] == 0)
                {
                    paintSlotFlash(slotX[i] + camX, slotY[i] + camY);
                } else
                {
                    drawPickupEffect(slotX[i] + camX, slotY[i] + camY, slotAge[i]);
                }
            } else
            if(slotType[i] != 0 && slotType[i] != 6 && inView(slotX[i] + camX, slotY[i] + camY, 20))
            {
                paintSlotIcon(slotX[i] + camX, slotY[i] + camY, slotType[i] - 1);
            }
        }

    }

    /**
     * Same selection as paintSlots, but untouched slots are animated from Clock.frame, with their
     * own slotFrame or animation 5, and icons are drawn with the given scale.
     */
    final void paintSlotsScaled(int camX, int camY, int scale)
    {
        for(int i = 0; i < slotCount; i++)
        {
            if(!slotActive[i])
            {
                continue;
            }
            if(inView(slotX[i] + camX, slotY[i] + camY, spawnMargin) && slotType[i] == 0)
            {
                if(slotKind[i] == 0)
                {
                    effectSprite.drawAnimated(Game.graphics, slotFrame[i], Clock.frame, slotX[i] + camX, slotY[i] + camY);
                } else
                {
                    drawPickupEffect(slotX[i] + camX, slotY[i] + camY, slotAge[i]);
                }
            } else
            if(inView(slotX[i] + camX, slotY[i] + camY, spawnMargin) && slotType[i] == 6)
            {
                if(slotKind[i] == 0)
                {
                    effectSprite.drawAnimated(Game.graphics, 5, Clock.frame, slotX[i] + camX, slotY[i] + camY);
                } else
                {
                    drawPickupEffect(slotX[i] + camX, slotY[i] + camY, slotAge[i]);
                }
            } else
            if(slotType[i] != 0 && slotType[i] != 6 && inView(slotX[i] + camX, slotY[i] + camY, 20))
            {
                paintSlotIconScaled(slotX[i] + camX, slotY[i] + camY, slotType[i] - 1, scale);
            }
        }

    }

    /**
     * Mode 0 draws five attempt pips with goal and score; other modes draw the level, score and
     * scaled total. totalValue is kept in totalScore for paintResult.
     */
    final void drawHud(int levelNumber, int totalValue)
    {
        if(GameData2.selGameMode == 0)
        {
            int x = 3;
            int progress = GameData2.getValue(GameData.attemptIndex);
            // On the first paint in state 1008, the newest pip replays animation 3 over frames 0
            // to 7, one frame per paint. With attempt value 3, pips 1 and 2 use animation 0, pip 3
            // animates, and pips 4 and 5 use animation 1. Leaving 1008 sets progressAnim back to
            // -1.
            if(screenState == 1008 && progressAnim < 0)
            {
                progressAnim = 0;
                levelProgress = progress - 1;
            } else
            if(screenState != 1008)
            {
                progressAnim = -1;
                levelProgress = progress;
            }
            for(int slot = 1; slot < 6; slot++)
            {
                if(levelProgress >= slot)
                {
                    Game.hudSprite.drawAnimated(Game.graphics, 0, Clock.frame, x, 3);
                } else
                if(progressAnim >= 0 && progressAnim < 8 && slot == levelProgress + 1)
                {
                    Game.hudSprite.drawAnimated(Game.graphics, 3, progressAnim, x, 3);
                    progressAnim++;
                } else
                {
                    Game.hudSprite.drawAnimated(Game.graphics, 1, Clock.frame, x, 3);
                }
                x += 11;
            }

            // right-align the goal count, then place the score to its left
            int goalDigits = 0;
            // The count is 0 for a goalCount of 0. For example, 25 gives goalDigits=2 and goalX =
            // 125-16 = 109.
            for(int goal = GameData2.goalCount; 0 < goal; goalDigits++)
            {
                goal /= 10;
            }

            int goalX = 125 - (10 + goalDigits * 11) / 2;
            Game.drawDigits(Game.hudSprite, GameData2.goalCount, 22, goalX, 2, 20);
            int scoreX = goalX - 8;
            Game.hudSprite.drawAnchoredSized(Game.graphics, 45, scoreX, 2, 20);
            int extraDigits = 0;
            for(int digits = score; 9 < digits; extraDigits++)
            {
                digits /= 10;
            }

            // With goalX 109 and a score of 7, scoreX is 101 - 10 - 4 = 87, so label 33 is drawn
            // at 65.
            scoreX = scoreX - (extraDigits * 11 + 21) / 2 - 4;
            Game.drawDigits(Game.hudSprite, score, 22, scoreX, 2, 20);
            Game.hudSprite.drawAnchoredSized(Game.graphics, 33, scoreX - 22, 2, 20);
        } else
        {
            drawScoreLabel(levelNumber, 2, 0);
            drawNumber(score, 58, 2);
            drawTotal(totalValue, 122, 2);
        }
        totalScore = totalValue;
    }

    final void paintSlotIcon(int x, int y, int frame)
    {
        flashSprite.drawIndexed(Game.graphics, frame, x, y);
    }

    final void paintSlotIconScaled(int x, int y, int frame, int scale)
    {
        flashSprite.drawWithFlags(Game.graphics, frame, x, y, scale);
    }

    /**
     * True when the square of half-size r around the point touches the screen, with edges
     * included. With r 10, x = -10 passes and x = -11 fails.
     */
    static boolean inView(int x, int y, int r)
    {
        return y - r <= Game.screenHeight && y + r >= 0 && x - r <= Game.screenWidth && x + r >= 0;
    }

    static int pointsPerHit()
    {
        return 1;
    }

    /**
     * Outside mode 0 the bonus counts twice: base 10 with bonus 5 gives 15 in mode 0 and 20
     * otherwise.
     */
    static int scaledValue(int base, int bonus)
    {
        int factor = 1;
        if(0 != GameData2.selGameMode)
        {
            factor = 2;
        }
        return base + bonus * factor;
    }

    /**
     * Each entry set to 1 is still available; bagCount is how many remain.
     */
    final void initBag(int length)
    {
        bag = null;
        bag = new int[length];
        bagCount = length;
        for(int i = 0; i < length; i++)
        {
            bag[i] = 1;
        }

    }

    // Picks one of the remaining entries at random and takes it out of the bag.
    final int drawFromBag()
    {
        // i is a rank among the remaining entries, and the loop walks to that entry. With bag {1,
        // 0, 1, 1}, bagCount 3 and i = 1, index 0 lowers i to 0, index 1 is skipped and index 2 is
        // returned.
        int i = Game.random(bagCount);
        bagCount--;
        for(int j = 0; j < bag.length; j++)
        {
            if(1 == bag[j])
            {
                if(0 == i)
                {
                    bag[j] = 0;
                    return j;
                }
                i--;
            }
        }

        return 0;
    }

    // "Continue at this level" from the results; GameScreen2 and TowerScene override it.
    void advanceLevel()
    {
    }

    // "Play again" from the results: start the game over.
    abstract void restartLevel();

    /**
     * Sets the left soft key to 1 when on and 4 when off, and keeps the current right key state.
     */
    void setLeftSoftkey(boolean on)
    {
        Game.setSoftKeys(on ? 1 : 4, Game.rightKeyState);
    }

    void setRightSoftkey(boolean on)
    {
        Game.setSoftKeys(Game.leftKeyState, 4);
    }

    // A dark band from y to y+h that fades out over steps 0 to 7 while a level change runs.
    void drawFade(int y, int h, int step)
    {
        if(!transitioning)
        {
            return;
        }
        // The alpha is in the top byte: step 0 gives 224, step 4 gives 112 and step 7 gives 28.
        Game.fillAlphaRect(Game.graphics, (224 - step * 28) << 24, 0, y, Game.screenWidth, h);
    }

    /**
     * Ages 0 to 8 draw frames 6 to 14; from age 9 nothing is drawn.
     */
    void drawPickupEffect(int x, int y, int age)
    {
        if(age < 9)
        {
            effectSprite.drawPlain(Game.graphics, 6 + age, x, y);
        }
    }

    // Loading screen of a game: backdrop, title 67+game, a bar for step of total (step runs from
    // -2; 100 is full) and, once loading is done, the blinking "press 5" text 42.
    void drawLoading(int step, int total, int game)
    {
        Game.backdrop.drawAligned(Game.graphics, 38, 64, 64, 0);
        Game.itemFont.drawStringIdAt(Game.graphics, 67 + game, Game.centerX, 30, 17);
        // Clamps step into 0..total: step -2 draws an empty bar, and 50 of 100 fills 38 pixels.
        // total must not be 0.
        int done = step < 0 ? 0 : step > total ? total : step;
        Game.graphics.setColor(0xffffff);
        Game.graphics.drawRect(24, 70, 80, 6);
        Game.graphics.fillRect(26, 72, (76 * done) / total, 3);
        // Clock.frame & 4 switches every four frames, so the text is shown for four frames and
        // hidden for four.
        if(step >= total && (Clock.frame & 4) == 0)
        {
            Game.itemFont.drawStringIdAt(Game.graphics, 42, Game.centerX, 90, 17);
        }
    }

    /**
     * Shared by the countdown, where it counts ticks after the intro, and by the result, where
     * initResult resets it and updateResult counts to 20.
     */
    int blinkTimer;
    int fadeStep;
    int introTimer;
    int readyDataIndex;
    int blockIndex;
    int stepTimer;
    ViewHolder backdrop;
    SpriteRenderer spriteC;
    SpriteRenderer readySprite;
    SpriteRenderer blockSprite;
    SpriteRenderer effectSprite;
    SpriteRenderer flashSprite;
    int extraTimer;
    /**
     * Static, so it is shared by every screen. hitSlot adds to it and drawHud shows it.
     */
    static int score;
    int roundPoints;
    int totalScore;
    int bonusCount;
    int hintCount;
    int spareCount;
    int spareValue;
    Hero hero;
    EntityList particles;
    /**
     * Time of the last counted countdown tick, read by hasElapsed.
     */
    static long lastTickMillis;
    AimGauge gauge;
    boolean resultShown;
    int resultTitleId;
    public boolean started;
    public int startTimer;
    int hintTimer;
    int retryBlinkTimer;
    /**
     * Static, so a retry marked on one screen applies to the next resetStage and countdown.
     */
    static boolean shouldRetryBlink;
    /**
     * Percentages indexed by currentLevel, read by scaleForRound.
     */
    int pointsTable[] = {
        100, 20, 40, 80, 50, 100, 5, 100, 300, 30, 
        6, 50
    };
    int slotCount;
    int spawnMargin;
    boolean slotActive[];
    int slotFrame[];
    int slotType[];
    int slotKind[];
    int slotX[];
    int slotY[];
    int slotAge[];
    int slotSprite[];
    public static int maxTime = 100;
    /**
     * Set to maxTime when a type-6 slot is collected.
     */
    public static int pendingBonus;
    int levelProgress;
    /**
     * -1 when no pip is animating; 0 to 8 while drawHud plays the newest pip.
     */
    int progressAnim;
    int bag[];
    int bagCount;
    SpriteRenderer renderer;
    SpriteRenderer sprite1;
    SpriteRenderer sprite2;
    SpriteRenderer sprite3;
    SpriteRenderer iconSprites;
    SpriteRenderer frameSprites;
    SpriteRenderer panelSprite;
    SpriteRenderer labelSprite;
    int stateFrames;
    int stepCount;
    int totalOffset;
    int roundCount;
    Object slotLeft;
    Object slotRight;
}
