/*
 * Runs a stacking game scene: walkers and flyers cross the screen in timed waves, the player sends
 * the walker nearest the top unit into a jump, and a walker that comes down inside the top unit's
 * catch box becomes the new top of a tower of up to 12 units. Each play tick, update drives waves,
 * the aim gauge, scrolling, the tower, enemies, effects and popups in a fixed order. paint then
 * draws that state back to front, using viewY to turn tower-relative y into screen y. Off-centre
 * catches shift the aim marker. Leaving the gauge range, catching a flyer, or letting a walker
 * rest on the ground or drop off screen calls startCollapse, which topples the tower and ends the
 * round in state 1002. Sprites are first loaded over many ticks in state 1007, then setState(1000)
 * rebuilds all arrays in a required order before play runs in 1001.
 */
import javax.microedition.lcdui.Graphics;

final class TowerScene extends BlinkGameScreen {
    /**
     * Vertical scroll added to tower-relative y values to get screen y. It grows as the tower
     * rises, and every path that lowers it clamps it at 0.
     */
    int viewY = 0;
    int phase; // 0 = stacking, 2 = collapsing
    /**
     * The unit arrays are parallel, indexed by tower slot 0 to 11 with slot 0 the lowest unit;
     * only slots below unitCount are drawn or moved.
     */
    boolean[] unitActive;
    /**
     * Built in loading step 3 by copying enemySprites[0]; entry i draws tower slot i.
     */
    Hero[] unitSprites;
    int[] unitX;
    int[] unitY;
    int[] unitDelay;
    /**
     * Variant of the caught enemy; taken modulo frameColumns, it picks the unit's frame block.
     */
    int[] unitKind;
    int[] unitReversed;
    int[] unitFacing;
    /**
     * Per-unit horizontal drift, set randomly in startCollapse and added to unitX on each falling
     * tick.
     */
    int[] unitStep;
    /**
     * Aim shift from the last off-centre catch, twice the negated offset computed in rateCatch;
     * zero after a centred catch.
     */
    int pitchDelta;
    /**
     * Index of the top unit; addUnit sets it to the slot it has just filled.
     */
    int currentUnit;
    int unitCount;
    /**
     * Ticks since the collapse began; updateTower steps its shake and fall stages on it, and
     * drawUnits reads it.
     */
    int stageTick;
    /**
     * Grows by one on each falling tick and is added to every unit's drop, so the fall speeds up.
     */
    int fallStep;
    /**
     * hudSprite supplies the aim bar tiles, end caps and marker, the effect frames and the frames
     * drawn under walkers; flyerSprites draws the flyers.
     */
    SpriteRenderer hudSprite;
    SpriteRenderer flyerSprites;
    /**
     * The enemy arrays are parallel over 12 slots, matching the 12 sprites built in loading step
     * 2; enemyAlive marks a slot as in use.
     */
    Hero[] enemySprites;
    boolean[] enemyAlive;
    boolean[] enemyReversed;
    boolean[] enemyDone;
    /**
     * Horizontal position in hundredths of a pixel. enemyCol is this divided by 100, the pixel
     * column used for drawing and for catches.
     */
    int[] enemyPosX;
    /**
     * Screen y while walking, then tower-relative y once setEnemyState moves the enemy out of the
     * walking state.
     */
    int[] enemyPosY;
    int[] enemyBaseY;
    int[] enemyCol;
    int[] enemyAngle;
    int[] enemyScreenY;
    int[] enemyBobStep;
    /**
     * 0 walking in, 1 jumping after the player's key, 2 falling. After spawnEnemy sets 0, only
     * setEnemyState changes it.
     */
    int[] enemyState;
    /**
     * 1 marks a flyer and 0 a walker. A flyer cannot be caught, and at the screen edges it leaves
     * instead of falling.
     */
    int[] enemyFlying;
    /**
     * Ticks spent in the current state; setEnemyState resets it to 0.
     */
    int[] enemyTimer;
    int[] enemyVariant;
    int[] enemyKind;
    /**
     * Walking speed in hundredths of a pixel per tick, so 420 moves 4.2 pixels a tick.
     */
    int[] enemySpeed;
    /**
     * Catch grade set by rateCatch: 1 for a centred catch, 2 when the enemy was right of the top
     * unit, 0 when left. It becomes the new unit's facing.
     */
    int[] enemyFacing;
    /**
     * Two tweened channels: 0 is the displayed half-width of the aim bar and 1 the displayed
     * marker x; they ease toward powerLevel and aimX.
     */
    AimGauge aimGauge;
    int centerX;
    /**
     * Top y of the aim bar on screen.
     */
    int groundY;
    /**
     * Half-width of the allowed aim range around centerX, held between 5 and 100 by adjustAim.
     */
    int powerLevel;
    /**
     * Target x of the aim marker. Moving it outside centerX plus or minus powerLevel collapses the
     * tower.
     */
    int aimX;
    /**
     * Counts paints while the marker is still moving, so the marker alternates between two frames
     * during a tween.
     */
    int animFrame;
    /**
     * Pool of five short hit effects stored at tower-relative positions.
     */
    boolean[] effectUsed;
    int[] effectX;
    int[] effectY;
    int[] effectTimer;
    /**
     * Allocates the fixed pool of five effect slots, all free. It runs again on each scene
     * rebuild, so any effect still playing is dropped.
     */
    private void initEffects() {
        this.effectUsed = new boolean[5];
        this.effectX = new int[5];
        this.effectY = new int[5];
        this.effectTimer = new int[5];
    }

    /**
     * Claims the first free effect slot and restarts its timer. When all five slots are busy, the
     * effect is dropped without error.
     */
    private void spawnEffect(int x, int y) {
        for (int slot = 0; slot < 5; ++slot) {
            if(!this.effectUsed[slot]) {
                this.effectUsed[slot] = true;
                this.effectTimer[slot] = 0;
                this.effectX[slot] = x;
                this.effectY[slot] = y;
                return;
            }
        }

    }

    /**
     * Each effect lives until its timer reaches 5. Effects spawned inside updateEnemies are
     * counted once more later in the same tick, so paint sees timers 1 to 4.
     */
    private void updateEffects() {
        for (int slot = 0; slot < 5; ++slot) {
            if(this.effectUsed[slot]) {
                ++this.effectTimer[slot];
                if(this.effectTimer[slot] == 5) {
                    this.effectUsed[slot] = false;
                }
            }
        }

    }

    /**
     * Timer values 1 to 4 map to hudSprite frames 8 to 11. Adding viewY turns the stored
     * tower-relative y into screen y.
     */
    private void drawEffects() {
        for (int slot = 0; slot < 5; ++slot) {
            if(this.effectUsed[slot]) {
                this.hudSprite.drawPlain(Game.graphics,
                        8 + this.effectTimer[slot] - 1,
                        this.effectX[slot],
                        this.effectY[slot] + this.viewY);
            }
        }

    }

    /**
     * Sets the starting range and centres the marker. Both channels start with from equal to to,
     * so the bar appears settled rather than animating in.
     */
    private void initAim(int power) {
        this.centerX = Game.centerX;
        this.groundY = 112;
        this.powerLevel = power;
        this.aimX = this.centerX;
        aimGauge = new AimGauge(2);
        this.aimGauge.setTween(0,
                this.powerLevel,
                this.powerLevel,
                80,
                80,
                30);

        this.aimGauge.setTween(1,
                this.aimX,
                this.aimX,
                30,
                80,
                90);
    }

    /**
     * Applies a change to the range and the marker, then retargets both tweens from the value now
     * shown, so the bar eases to its new state. With centerX 120 and powerLevel 40, the marker may
     * sit between 80 and 160. A shift of -30 from 100 gives 70, so a collapse starts and aimX is
     * pinned to 80.
     */
    private void adjustAim(int dPower, int dAim) {
        this.powerLevel += dPower;
        if (this.powerLevel > 100) {
            this.powerLevel = 100;
        }

        if (this.powerLevel < 5) {
            this.powerLevel = 5;
        }

        // Shrinking the range through dPower can also leave aimX outside it, as the per-round call
        // with -5 in setState can, and that collapses the tower as well.
        this.aimX += dAim;

        // leaving the gauge range topples the tower
        if (this.aimX < this.centerX - this.powerLevel) {
            this.startCollapse();
            this.aimX = this.centerX - this.powerLevel;
            this.unitSprites[this.currentUnit].fireAt(8192);
        }

        if (this.aimX > this.centerX + this.powerLevel) {
            this.startCollapse();
            this.aimX = this.centerX + this.powerLevel;
            this.unitSprites[this.currentUnit].fireAt(8192);
        }

        // Starting from getValue rather than the old target lets a retarget in mid-tween continue
        // smoothly from where the bar is drawn.
        this.aimGauge.setTween(0,
                this.aimGauge.getValue(0),
                this.powerLevel,
                60,
                50,
                40);

        this.aimGauge.setTween(1,
                this.aimGauge.getValue(1),
                this.aimX,
                30,
                80,
                60);
    }

    private void updateAimGauge() {
        this.aimGauge.update();
    }

    /**
     * Draws the bar from the tweened values, not the targets. Fill tiles are 7 px wide: with
     * halfWidth 40 it draws 80 / 7 + 1 = 12 tiles covering 84 px, and the clip trims them to the
     * 80 px bar.
     */
    private void drawAimBar() {
        int halfWidth = this.aimGauge.getValue(0);
        int left = this.centerX - halfWidth;
        int top = this.groundY;
        int tiles = halfWidth * 2 / 7 + 1;
        Game.graphics.setClip(left,
                top,
                halfWidth * 2,
                12);

        for (int tile = 0; tile < tiles; ++tile) {
            this.hudSprite.drawPlain(Game.graphics, 1, left + tile * 7, top);
        }

        // The clip is reset before the end caps and the marker are drawn, so the bar's clip does
        // not trim them.
        Game.graphics.setClip(0,
                0,
                Game.screenWidth,
                Game.screenHeight);
        this.hudSprite.drawPlain(Game.graphics, 0, left, top);
        this.hudSprite.drawPlain(Game.graphics, 2, this.centerX + halfWidth, top);

        // The marker frame advances only while the displayed x differs from aimX, so a settled
        // marker holds one frame.
        int marker = this.aimGauge.getValue(1);
        if(marker != this.aimX) {
            ++this.animFrame;
        }

        this.hudSprite.drawPlain(Game.graphics,
                3 + this.animFrame % 2,
                marker,
                top);
    }

    /**
     * Replaces every enemy array, so all slots start free. It must run before spawnEnemy in
     * setState.
     */
    private void allocEnemyArrays() {
        this.enemyAlive = new boolean[12];
        this.enemyReversed = new boolean[12];
        this.enemyDone = new boolean[12];
        this.enemyPosX = new int[12];
        this.enemyPosY = new int[12];
        this.enemyCol = new int[12];
        this.enemyBaseY = new int[12];
        this.enemyState = new int[12];
        this.enemyVariant = new int[12];
        this.enemyFlying = new int[12];
        this.enemyTimer = new int[12];
        this.enemyKind = new int[12];
        this.enemySpeed = new int[12];
        this.enemyFacing = new int[12];
        this.enemyAngle = new int[12];
        this.enemyScreenY = new int[12];
        this.enemyBobStep = new int[12];
    }

    /**
     * Picks the walking enemy whose x is nearest the top unit's x, comparing in hundredths of a
     * pixel, and starts its jump. Slots that are not candidates keep the large sentinel key, so
     * after sorting the candidates come first and indices[0] is the nearest. Equal distances keep
     * slot order. If no enemy is walking, nothing happens.
     */
    private void targetNearestEnemy() {
        int count = 12;
        int[] distances = new int[count];
        int[] indices = new int[count];
        boolean found = false;

        for (int i = 0; i < count; ++i) {
            // Sentinel distance for slots that are not candidates; it sorts after any real
            // distance.
            distances[i] = 16777215;
            if(this.enemyAlive[i] && this.enemyState[i] == 0) {
                found = true;
                int dx = this.enemyPosX[i] - this.unitX[this.currentUnit] * 100;
                distances[i] = Math.abs(dx);
                indices[i] = i;
            }
        }

        sortByKey(distances, indices);
        if(found) {
            Game.playSound(-1, false);
            this.setEnemyState(indices[0], 1);
        }

    }

    /**
     * Switches an enemy's state and restarts its state timer. Entering 1 starts the jump from the
     * enemy's current spot and adds a hit effect. Entering 2 sets the falling sprite state. A move
     * from 1 to 2 needs no change to y, because the jump already made it tower-relative.
     */
    private void setEnemyState(int enemyId, int newState) {
        // A walker that falls is drawn from then on at posY + viewY too, so it gets the same
        // tower-relative y as a grabbed one below.
        if(newState == 2 && this.enemyState[enemyId] == 0) {
            this.enemyPosY[enemyId] -= viewY;
        }
        this.enemyState[enemyId] = newState;
        this.enemyTimer[enemyId] = 0;
        if(newState == 1) {
            // Walking enemies are drawn at screen y without the scroll, but grabbed and falling
            // ones are drawn at posY + viewY. Subtracting viewY here turns the screen y into a
            // tower-relative y, so the enemy stays at the same spot on screen.
            this.enemyPosY[enemyId] -= viewY;
            this.spawnEffect(this.enemyCol[enemyId], this.enemyPosY[enemyId]);
            this.enemySprites[enemyId].setState(16);
        }

        if(newState == 2) {
            this.enemySprites[enemyId].setState(8);
            this.enemySprites[enemyId].startTimer(64, 40);
        }

    }

    /**
     * Advances every live enemy by one tick according to its state. Walkers and flyers move by
     * their speed and bob. Jumping enemies follow an arc while the view follows them. Falling ones
     * accelerate downward. Landing, leaving the screen and catching are all decided here, and
     * several of these paths call startCollapse.
     */
    private void updateEnemies() {
        for (int i = 0; i < 12; ++i) {
            if(this.enemyAlive[i]) {
                this.enemyTimer[i]++;
                switch(this.enemyState[i]) {
                    case 0:
                        // A non-reversed enemy enters from the right and moves left; a reversed
                        // one enters from the left and moves right.
                        if(!this.enemyReversed[i]) {
                            this.enemyPosX[i] -= this.enemySpeed[i];
                            this.enemyCol[i] = this.enemyPosX[i] / 100;
                            // A walker that gets within 10 px of the edge falls at that column. A
                            // flyer is freed once it is 10 px past the edge.
                            if(this.enemyFlying[i] == 0 && this.enemyCol[i] < 10) {
                                this.enemyCol[i] = 10;
                                this.setEnemyState(i, 2);
                                this.spawnEffect(this.enemyCol[i], this.enemyPosY[i]);
                            }  else if(this.enemyFlying[i] == 1 && this.enemyCol[i] < -10) {
                                this.enemyAlive[i] = false;
                            }
                        } else {
                            this.enemyPosX[i] += this.enemySpeed[i];
                            this.enemyCol[i] = this.enemyPosX[i] / 100;
                            if(this.enemyFlying[i] == 0 && this.enemyCol[i] > Game.screenWidth - 10) {
                                this.enemyCol[i] = Game.screenWidth - 10;
                                this.setEnemyState(i, 2);
                                this.spawnEffect(this.enemyCol[i], this.enemyPosY[i]);
                            } else if(this.enemyFlying[i] == 1 && this.enemyCol[i] > Game.screenWidth + 10) {
                                this.enemyAlive[i] = false;
                            }
                        }

                        // bob up and down while walking in
                        this.enemyAngle[i] = Game.normalizeAngle(this.enemyAngle[i] + this.enemyBobStep[i]);
                        // posY stays fixed while walking. The bob changes only enemyScreenY, which
                        // is where the walker is drawn and placed.
                        this.enemyScreenY[i] = Game.angleY(this.enemyPosY[i], this.enemyAngle[i], 6);
                        this.enemySprites[i].placeAt(this.enemyCol[i], this.enemyScreenY[i]);
                        break;
                    case 1:
                        if(this.enemyTimer[i] == 2) {
                            this.enemySprites[i].fireAt(512);
                        }

                        if(this.enemyFlying[i] != 1 && this.hitSlot(this.enemyPosX[i] / 100, this.enemyPosY[i], 10)) {
                            Game.playSound(-1, false);
                        }

                        // Jump arc: rise is 15, 11, 7 and 3 on timer ticks 1 to 4, then -1, -5 and
                        // so on. The enemy goes up 36 px and then falls ever faster.
                        int rise = 19 - this.enemyTimer[i] * 4;
                        this.enemyPosY[i] -= rise;

                        // While a walker rises, the view scrolls up by a third of the rise: 5 + 3
                        // + 2 + 1 = 11 px over the first four ticks.
                        if(rise > 0 && this.enemyFlying[i] != 1) {
                            viewY += rise / 3;
                        } else {
                            // From timer 5 on the enemy is coming down. The view follows only
                            // while the enemy is on screen, and integer division turns the small
                            // early values into 0. A catch is tried every tick until the enemy
                            // lands, is lost or is caught.
                            if(this.enemyPosY[i] + viewY < Game.screenHeight && this.enemyFlying[i] != 1) {
                                viewY += rise / 3;
                            }
                            this.enemyDone[i] = true;
                            this.tryCatchEnemy(i);
                        }

                        if(viewY < 0) {
                            viewY = 0;
                        }

                        // For walkers, viewY under 30 means the ground is in view, so reaching y
                        // 96 counts as landing and makes the walker fall. With the view higher,
                        // dropping past the screen bottom loses the enemy and collapses the tower.
                        // The catch test above runs first, so an enemy in the catch box is caught
                        // before it can land.
                        if(this.enemyFlying[i] != 1) {
                            if(viewY < 30) {
                                if(this.enemyPosY[i] > 96) {
                                    this.enemyPosY[i] = 96;
                                    this.setEnemyState(i, 2);
                                    Game.playSound(-1, false);
                                    this.enemySprites[i].fireAt(4096);
                                }
                            } else if(this.enemyPosY[i] > Game.screenHeight) {
                                this.enemyAlive[i] = false;
                                Game.playSound(-1, false);
                                this.startCollapse();
                                this.unitSprites[this.currentUnit].fireAt(4096);
                            }

                            this.enemySprites[i].placeAt(this.enemyCol[i], this.enemyPosY[i]);
                        } else if(this.enemyPosY[i] > Game.screenHeight) {
                            this.setEnemyState(i, 2);
                        }
                        break;
                    case 2:
                        // Fall step: y changes by -1, +1, +3, +5 on timer ticks 1 to 4, a short
                        // hop and then an accelerating drop.
                        this.enemyPosY[i] -= 3 - this.enemyTimer[i] * 2;

                        if(this.enemyFlying[i] == 1) {
                            if(this.enemyPosY[i] > Game.screenHeight) {
                                this.enemyAlive[i] = false;
                            }
                        } else {
                            // The ground stop at y 96 applies only while viewY is under 30, as in
                            // state 1.
                            if(viewY < 30) {
                                if(this.enemyPosY[i] > 96) {
                                    this.enemyPosY[i] = 96;
                                }

                                // An enemy resting on the ground for more than 5 ticks topples the
                                // tower. startCollapse ignores repeat calls.
                                if(this.enemyTimer[i] > 5) {
                                    this.startCollapse();
                                }
                            } else if(this.enemyPosY[i] > Game.screenHeight) {
                                this.enemyAlive[i] = false;
                                this.startCollapse();
                            }
                            this.enemySprites[i].placeAt(this.enemyCol[i], this.enemyPosY[i]);
                        }
                        break;
                }
            }
        }

    }

    /**
     * Grades a catch by the horizontal offset between the top unit and the enemy. Within 6 px
     * either way the catch is centred: more points and no aim shift. Otherwise, with unitX 100 and
     * enemyCol 110, the offset is -10, pitchDelta is 20 and facing is 2, so the marker later moves
     * 20 px right.
     */
    private void rateCatch(int enemyId) {
        int offset = this.unitX[this.currentUnit] - this.enemyCol[enemyId];
        if(Math.abs(offset) < 7) {
            this.enemyFacing[enemyId] = 1;
            this.roundPoints = scaledValue(this.roundPoints, 10);
            this.pitchDelta = 0;
        } else {
            this.pitchDelta = -offset * 2;
            if(offset < 0) {
                this.enemyFacing[enemyId] = 2;
            } else {
                this.enemyFacing[enemyId] = 0;
            }

            this.roundPoints = scaledValue(this.roundPoints, 5);
        }

    }

    /**
     * Catches a descending enemy when its column is within 15 px of the top unit's x and its y
     * lies between unitY - 45 and unitY + 80, all bounds exclusive. A flyer inside that box
     * collapses the tower; a walker becomes a new unit.
     */
    private void tryCatchEnemy(int enemyId) {
        if(this.enemyCol[enemyId] > this.unitX[this.currentUnit] - 16 && this.enemyCol[enemyId] < this.unitX[this.currentUnit] + 16 && this.enemyPosY[enemyId] > this.unitY[this.currentUnit] - 45 && this.enemyPosY[enemyId] < this.unitY[this.currentUnit] + 80) {
            if(this.enemyFlying[enemyId] == 1) {
                Game.playSound(-1, false);
                this.startCollapse();
                this.unitSprites[this.currentUnit].fireAt(8192);
            } else {
                this.rateCatch(enemyId);
                int lift; if(this.unitFacing[this.currentUnit] == 1) {
                    lift = 15;
                } else {
                    lift = 12;
                }

                // The sprite at slot unitCount is the one addUnit fills next, so it is triggered
                // before the unit exists.
                if(this.enemyFacing[enemyId] == 1) {
                    this.unitSprites[this.unitCount].fireAt(2);
                } else {
                    this.unitSprites[this.unitCount].fireAt(8);
                }

                // The caught enemy sits 15 px above the top unit for facing 1 and 12 px above
                // otherwise, and that becomes the new unit's y.
                this.enemyPosY[enemyId] = this.unitY[this.currentUnit] - lift;
                boolean reversed = false;
                if(this.enemyReversed[enemyId]) {
                    reversed = true;
                }

                // the caught enemy becomes the new top unit of the tower
                this.addUnit(this.enemyCol[enemyId], this.enemyPosY[enemyId], this.enemyFacing[enemyId], reversed
                        ? 1 : 0, Game.random(3) + 3);
                // addUnit has made the new slot currentUnit, so the kind and the aim shift below
                // apply to the caught unit. adjustAim may itself start a collapse if the shift
                // leaves the range.
                this.unitKind[this.currentUnit] = this.enemyVariant[enemyId];
                this.adjustAim(0, this.pitchDelta);
                this.enemyAlive[enemyId] = false;
                // The progress bar catches up to the elapsed wave time only when a catch happens.
                this.progressShown = this.progressElapsed;
                // Each catch also clears the base-class slots that now sit low on screen.
                this.clearLowSlots();
            }
        }

    }

    /**
     * Draws every live enemy for the current paint and recomputes flyerOnField. drawUnits runs
     * before this in paint, so its flyer warning uses the value from the previous paint.
     */
    private void drawEnemies() {
        flyerOnField = false;

        hudSprite.advanceAnim(0);
        hudSprite.advanceAnim(1);
        flyerSprites.advanceAnim(1);

        for(int i = 0; i < 12; ++i) {
            if(this.enemyAlive[i]) {
                if(enemyFlying[i] == 0) {
                    switch(this.enemyState[i]) {
                        case 0:
                            if (!enemyReversed[i]) {
                                hudSprite.drawIndexed(Game.graphics, 0, enemyCol[i] + 2, enemyScreenY[i]);
                            } else {
                                hudSprite.drawIndexed(Game.graphics, 1, enemyCol[i], enemyScreenY[i]);
                            }
                            // Frames come in blocks of 8 per variant column. With frameColumns 3
                            // and variant 47, 47 % 3 = 2 gives base 16, plus 1 when not reversed.
                            // Jumping and falling enemies use base + 2 and base + 6.
                            int frame = this.enemyVariant[i] % frameColumns * 8 + ( !this.enemyReversed[i] ? 1 : 0);
                            this.enemySprites[0].effectSprite.setPalette(GameData2.variant % 2);
                            this.enemySprites[0].effectSprite.drawAnimated(Game.graphics, frame, Clock.frame, enemyCol[i], enemyScreenY[i]);
                            // The warning sits 30 px above the walker, or 50 px for variant column
                            // 2.
                            paintWarning(enemyCol[i], enemyScreenY[i] - 30 + (this.enemyVariant[i] % frameColumns == 2 ? -20 : 0));
                            break;
                        case 1:
                            frame = this.enemyVariant[i] % frameColumns * 8 + 2;
                            this.enemySprites[0].effectSprite.setPalette(GameData2.variant % 2);
                            // Jumping and falling enemies are drawn at their sprite position plus
                            // viewY, because their stored y is tower-relative. The animation is
                            // timed by enemyTimer, so it restarts on each state change.
                            this.enemySprites[0].effectSprite.drawAnimated(Game.graphics, frame, this.enemyTimer[i],
                                    this.enemySprites[i].posX, this.enemySprites[i].posY + viewY);
                            break;
                        case 2:
                            frame = this.enemyVariant[i] % frameColumns * 8 + 6;
                            this.enemySprites[0].effectSprite.setPalette(GameData2.variant % 2);
                            this.enemySprites[0].effectSprite.drawAnimated(Game.graphics, frame, this.enemyTimer[i],
                                    this.enemySprites[i].posX, this.enemySprites[i].posY + viewY);
                            break;
                    }

                    this.enemySprites[i].paintText(Game.graphics, 0, 0);
                }
                else if(enemyFlying[i] == 1) {
                    flyerOnField = true;

                    // Flyers use the flyer renderer. Reversed flyers are drawn with flag 1 instead
                    // of from a separate frame.
                    switch (enemyState[i]) {
                        case 0:
                            if (!enemyReversed[i]) {
                                flyerSprites.drawIndexed(Game.graphics, 1, enemyCol[i] + 2, enemyScreenY[i]);
                            } else {
                                flyerSprites.drawWithFlags(Game.graphics, 1, enemyCol[i], enemyScreenY[i], 1);
                            }
                            break;
                        case 1:
                        case 2:
                            flyerSprites.advanceAnim(2);

                            if (!enemyReversed[i]) {
                                flyerSprites.drawIndexed(Game.graphics, 2, enemyCol[i], enemyPosY[i] + viewY);
                            } else {
                                flyerSprites.drawWithFlags(Game.graphics, 2, enemyCol[i], enemyPosY[i] + viewY, 1);
                            }
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * True when any live slot holds a flyer; spawnEnemy uses it to keep flyers to one at a time.
     */
    private boolean hasFlyerAlive() {
        for(int i = 0; i < 12; ++i) {
            if(this.enemyAlive[i] && this.enemyFlying[i] == 1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Fills the first free enemy slot with a new walker or flyer entering from one side; with all
     * 12 slots busy, nothing spawns. orient true starts at column -10 moving right, and false at
     * column 138 moving left. The current wave row may add its bonus speed on top of speedAdd and
     * the random part.
     */
    private void spawnEnemy(boolean orient, int speedAdd) {
        for(int slot = 0; slot < 12; ++slot) {
            if(!this.enemyAlive[slot]) {
                this.enemyAlive[slot] = true;
                this.enemyVariant[slot] = Game.randomRange(0, 100);
                this.enemySpeed[slot] = speedAdd + Game.random(150);
                this.enemySprites[slot].reset();
                this.enemySprites[slot].setState(1);

                // only one flyer at a time, and never on the first spawn
                if(!this.flyerBlocked && this.unitCount > 3
                        && Game.random(100) <= 15 && !this.hasFlyerAlive()) {
                    // A flyer needs more than 3 units, a random roll and no flyer already alive.
                    // flyerBlocked is cleared only by a walker spawn, so the first enemy after
                    // construction is always a walker.
                    this.enemyFlying[slot] = 1;
                    this.flyerSprites.startAnim(2, false);
                } else {
                    this.enemyFlying[slot] = 0;
                    this.flyerBlocked = false;
                }

                if(!orient) {
                    this.enemyReversed[slot] = false;
                    this.enemyPosX[slot] = 13800;
                    this.enemySprites[slot].setMode(1);
                } else {
                    this.enemyReversed[slot] = true;
                    this.enemyPosX[slot] = -1000;
                    this.enemySprites[slot].setMode(16);
                }

                if(Game.chance(this.waveTable[this.waveType][5])) {
                    this.enemySpeed[slot] += this.waveTable[this.waveType][6];
                }

                // When the marker is within 20 px of either limit, the new enemy's sprite gets
                // state 8.
                if(this.aimX < this.centerX - this.powerLevel + 20) {
                    this.enemySprites[slot].setState(8);
                }

                if(this.aimX > this.centerX + this.powerLevel - 20) {
                    this.enemySprites[slot].setState(8);
                }

                // y 85 is a screen y, since walkers are not scrolled with the tower.
                this.enemyPosY[slot] = 85;
                this.enemyBaseY[slot] = 85;
                this.enemyDone[slot] = false;
                this.enemyTimer[slot] = 0;
                this.enemyState[slot] = 0;

                if(this.unitCount < 5) {
                    this.enemyKind[slot] = Game.random(3) + 1;
                } else if(this.unitCount < 7) {
                    this.enemyKind[slot] = Game.random(2) + 1;
                } else {
                    this.enemyKind[slot] = Game.random(2);
                }

                // The sprite is placed at once, so a new enemy has a valid position before its
                // first update.
                this.enemyCol[slot] = this.enemyPosX[slot] / 100;
                this.enemyAngle[slot] = Game.random(360);
                this.enemyScreenY[slot] = Game.angleY(this.enemyPosY[slot], this.enemyAngle[slot], 6);
                this.enemyBobStep[slot] = Game.random(5) + 5;

                this.enemyBobStep[slot] += 14;
                this.enemySprites[slot].placeAt(this.enemyCol[slot], this.enemyScreenY[slot]);
                break;
            }
        }

    }

    /**
     * Number of variant columns in the frame blocks; the constructor sets 1 when GameData2.variant
     * is below 2 and 3 otherwise. It is static, so every scene instance shares it.
     */
    public static int frameColumns = 2;

    /**
     * Set during drawEnemies when a flyer is alive; drawUnits reads it to blink a warning.
     */
    public static boolean flyerOnField;

    /**
     * Play ticks since the scene was rebuilt; waves advance only after 24 of them.
     */
    int tickCount;
    /**
     * True until the first walker spawns, which keeps the first enemy from being a flyer.
     */
    boolean flyerBlocked;
    /**
     * Shared counter: drawCollapseFade advances it on each paint after a collapse, and state 1009
     * counts it up to 60 before finishing.
     */
    int endTicks;
    /**
     * Progress bar values: progressElapsed counts wave ticks, progressTotal is their sum over the
     * round's waves, and progressShown is the elapsed value copied on each catch.
     */
    int progressShown;
    int progressTotal;
    int progressElapsed;
    /**
     * Current round number. setWave sets it, and state 1005 raises it by one up to a cap of 99.
     */
    int round;
    int stateTicks;

    /**
     * Starts in loading state 1007. stepIndex begins at -2, so the first two loading steps only
     * wait.
     */
    public TowerScene(boolean skillMode) {
        this.fromMenu = skillMode;
        this.setState(1007);
        flyerBlocked = true;

        frameColumns = GameData2.variant < 2 ? 1 : 3;

        this.stepIndex = -2;
    }

    /**
     * Ticks spent in System.gc before each loading step, so every step takes six update ticks.
     */
    int loadDelay = 0;

    // columns: level, duration, spawn interval, base speed, reverse-side chance, bonus chance, bonus speed
    int[][] waveTable = new int[][] {
            new int[]{0,109,22,420,50,0,100},new int[]{0,109,22,420,50,0,100},
            new int[]{0,99,20,310,50,20,100},new int[]{0,119,20,310,50,20,100},
            new int[]{1,119,15,320,50,0,120}, new int[]{1,149,15,320,50,0,120},
            new int[]{1,146,21,400,50,30,120},new int[]{1,146,21,430,50,30,120},

            new int[]{2,167,21,470,50,32,150},new int[]{2,167,21,470,50,32,150},
            new int[]{2,167,21,470,50,32,150},new int[]{2,188,21,470,50,32,150},

            new int[]{3,181,14,330,50,0,180},new int[]{3,181,14,330,40,0,180},
            new int[]{3,199,20,450,60,33,180},new int[]{3,199,20,500,50,33,180},

            new int[]{4,199,20,530,50,35,210},new int[]{4,199,20,530,40,35,210},
            new int[]{4,199,20,530,60,35,210},new int[]{4,219,20,530,50,35,210},

            new int[]{5,195,14,330,50,0,180},new int[]{5,195,14,330,50,0,180},
            new int[]{5,208,19,480,50,35,180},new int[]{5,208,19,550,50,35,180},

            new int[]{6,189,19,580,50,37,190},new int[]{6,208,19,580,50,37,190},
            new int[]{6,208,19,580,50,37,190},new int[]{6,208,19,580,50,37,190},

            new int[]{7,181,13,400,50,10,200},new int[]{7,194,13,400,50,10,200},
            new int[]{7,208,19,500,50,37,200},new int[]{7,208,19,610,50,37,200},

            new int[]{8,197,18,650,50,37,210},new int[]{8,215,18,650,50,37,210},
            new int[]{8,215,18,650,50,37,210},new int[]{8,197,18,650,50,37,210},

            new int[]{9,197,18,680,50,39,230},new int[]{9,215,18,680,50,39,230},
            new int[]{9,215,18,680,50,39,230},new int[]{9,197,18,680,50,39,230},

            new int[]{10,203,17,700,50,39,230},new int[]{10,203,17,700,50,39,230},
            new int[]{10,203,17,700,50,39,230},new int[]{10,203,17,700,50,39,230},

            new int[]{11,203,17,730,50,39,240},new int[]{11,203,17,730,50,39,240},
            new int[]{11,203,17,730,50,39,240},new int[]{11,203,17,730,50,39,240},

            new int[]{12,191,12,450,50,20,240},new int[]{12,191,12,450,50,20,240},
            new int[]{12,207,16,600,50,40,240},new int[]{12,207,16,750,50,40,240},

            new int[]{13,191,16,780,50,40,250},new int[]{13,207,16,780,50,40,250},
            new int[]{13,207,16,780,50,40,250},new int[]{13,207,16,780,50,40,250},

            new int[]{14,194,15,800,50,42,250},new int[]{14,209,15,800,50,42,250},
            new int[]{14,209,15,800,50,42,250},new int[]{14,209,15,800,50,42,250},

            new int[]{15,194,15,820,50,42,250},new int[]{15,209,15,820,50,42,250},
            new int[]{15,209,15,820,50,42,250},new int[]{15,209,15,820,50,42,250},

            new int[]{16,194,15,840,50,42,260},new int[]{16,209,15,840,40,42,260},
            new int[]{16,209,15,840,60,42,260},new int[]{16,209,15,840,50,42,260},

            new int[]{17,195,14,850,50,44,260},new int[]{17,209,14,850,40,44,260},
            new int[]{17,209,14,850,60,44,260},new int[]{17,209,14,850,50,44,260},

            new int[]{18,220,13,870,50,46,300},new int[]{18,220,13,870,50,46,300},
            new int[]{18,220,13,870,50,46,300},new int[]{18,220,13,870,50,46,300},

            new int[]{19,227,12,900,50,48,300},new int[]{19,227,12,900,50,48,300},
            new int[]{19,227,12,900,60,48,300},new int[]{19,227,12,900,50,48,300}};

    /**
     * Used as the tile map's sequence1 in initTileMap.
     */
    int[] paletteIds = {219,220,221,222};

    AnimationData tileMap;
    /**
     * Running position added to each spawned tile slot. It starts at 72 and grows with every frame
     * row built.
     */
    int scrollOffset;

    /**
     * Enters a new screen state, resets stateTicks and runs that state's one-time setup. States
     * without a case only change screenState.
     */
    final void setState(int newState) {
        this.screenState = newState;
        this.stateTicks = 0;
        switch(this.screenState) {
            // 1000 rebuilds the whole scene for the current level and leaves screenState at 1000.
            case 1000:
                BlinkGameScreen.score = 0;
                this.tickCount = 0;

                allocSlots(48, 16);
                initTileMap();
                scrollOffset = 72;
                setWave(this.level);
                buildTileRow(1);

                // Order matters here. spawnEnemy reads the aim fields, unitCount from initTower,
                // and waveType from setWave. allocUnitArrays and initTower need the unit sprites
                // made in loading step 3.
                this.initAim(40);
                this.allocUnitArrays();
                this.initEffects();
                super.backdrop.enter();

                this.initTower();
                this.resetScroll();
                this.allocEnemyArrays();
                // spawnEnemy fills slot 0 here because the arrays were just replaced. The first
                // walker is then moved to column 10, so it starts on screen and moves right.
                this.spawnEnemy(true, 200);
                this.enemyPosX[0] = 1000;
                this.enemyCol[0] = this.enemyPosX[0] / 100;
                this.enemySprites[0].placeAt(this.enemyCol[0], this.enemyScreenY[0]);

                // Null popup arrays switch off updatePopups and the collapse fade until the next
                // collapse.
                this.popupActive = null;
                this.popupX = null;
                this.popupY = null;
                this.endTicks = 0;
                return;
            case 1001:
                Game.startMusic(GameData2.currentLevel);
                return;
            case 1002:
                setRound(roundPoints, BlinkGameScreen.score);
                return;
            case 1005:
                // 1005 starts the next round: new wave rows, a fade, and a range 5 px narrower,
                // which can itself trigger a collapse.
                this.round++;
                if (99 < this.round) {
                    this.round = 99;
                }
                setWave(this.round);
                startFade();
                // The state is set directly rather than through setState, so play resumes without
                // rerunning scene setup.
                this.screenState = 1001;
                // Each enemy still alive starts a timer on the top unit, with a shorter duration
                // for flyers than for walkers.
                for (int i = 0; i < 12; i++) {
                    if(this.enemyAlive[i]) {
                        if(this.enemyFlying[i] == 1) {
                            this.unitSprites[this.currentUnit].startTimer(16, 20);
                        } else {
                            this.unitSprites[this.currentUnit].startTimer(16, 40);
                        }
                    }
                }

                this.adjustAim(-5, 0);
                return;
            case 1008:
                Game.playSound(339, false);
                return;
            case 1009:
                this.endTicks = 0;
                Game.playSound(341, false);
                return;
            default:
                return;
        }

    }

    /**
     * Resets round points and the flyer flag, picks level 1 in game mode 1 and
     * GameData2.startStage otherwise, then rebuilds the scene.
     */
    final void restartLevel() {
        this.roundPoints = 0;
        flyerOnField = false;
        if (1 == GameData2.selGameMode) {
            this.level = 1;
        } else {
            this.level = GameData2.startStage;
        }

        setState(1000);

        Game.setSoftKeys(1, 4);
    }

    /**
     * Rebuilds the scene at the current round number rather than the start level; updateTower
     * calls it after markRetry.
     */
    final void advanceLevel() {
        this.level = this.round;
        setState(1000);
        this.resetStage();
    }

    /**
     * Caps the level at 20, the last level with its own table rows, then rebuilds the scene.
     */
    final void setLevel(int level) {
        if(level > 20) {
            level = 20;
        }

        this.level = level;
        setState(1000);
    }

    final void releaseEffects(int i) {
        this.flyerSprites = null;
    }

    /**
     * Empties the tower and adds one base unit at the screen centre, y 95, facing 1. It relies on
     * allocUnitArrays having run first.
     */
    private void initTower() {
        this.unitCount = 0;
        this.addUnit(Game.centerX, 95, 1, Game.random(2), 3);
        this.stageTick = 0;
    }

    /**
     * Replaces the unit arrays and returns to the stacking phase. It touches unitSprites, so
     * loading step 3 must have run.
     */
    private void allocUnitArrays() {
        this.phase = 0;
        this.unitActive = new boolean[12];
        this.unitX = new int[12];
        this.unitKind = new int[12];
        this.unitY = new int[12];
        this.unitReversed = new int[12];
        this.unitFacing = new int[12];
        this.unitDelay = new int[12];
        this.unitStep = new int[12];

        for (int i = 0; i < 12; i++) {
            this.unitSprites[i].setState(32);
        }

    }

    /**
     * Fills slot unitCount, which must be below 12, and makes that slot the top unit. Reversed 0
     * uses sprite mode 1 and any other value mode 16.
     */
    private void addUnit(int x, int y, int facing, int reversed, int delay) {
        this.unitActive[this.unitCount] = true;
        this.unitX[this.unitCount] = x;
        this.unitY[this.unitCount] = y;
        this.unitFacing[this.unitCount] = facing;
        this.unitReversed[this.unitCount] = reversed;
        this.unitDelay[this.unitCount] = delay;
        if(reversed == 0) {
            this.unitSprites[this.unitCount].setMode(1);

        } else {
            this.unitSprites[this.unitCount].setMode(16);
        }

        // The new unit is now the top one; tryCatchEnemy indexes currentUnit right after this
        // call.
        this.currentUnit = this.unitCount;
        this.unitCount++;
    }

    /**
     * A collapse cannot start during the end scene, while Settings.invincible is set, or a second
     * time while one is already running.
     */
    private void startCollapse() {
        if (1009 == screenState) {
            return;
        }

        if(Settings.invincible) {
            return;
        }

        if (this.phase == 2) {
            return;
        }

        // Resetting stageTick and fallStep restarts the shake and fall sequence in updateTower.
        this.stageTick = 0;
        this.fallStep = 0;
        this.phase = 2;

        // Only slots below unitCount get a drift step and the falling sprite state.
        for (int i = 0; i < this.unitCount; i++) {
            this.unitStep[i] = Game.random(7) + 1;
            this.unitSprites[i].setState(8);
            this.unitSprites[i].startTimer(64, 1000);
        }

        // Popup arrays are allocated fresh on each collapse. A non-null popupActive is what
        // updatePopups and drawCollapseFade test, and scene 1000 sets it back to null.
        this.unitDone = new boolean[this.unitSprites.length];
        this.popupActive = new boolean[this.maxPopups];
        this.popupX = new int[this.maxPopups];
        this.popupY = new int[this.maxPopups];
        this.popupDrift = new int[this.maxPopups];
        this.droppedCount = 0;
        this.popupCount = 0;

        for (int i = 0; i < this.popupActive.length; i++) {
            this.popupActive[i] = false;
            this.popupX[i] = 0;
            this.popupY[i] = 0;
        }

        // Every live enemy, walking or jumping, is switched to falling with an effect at its spot.
        // setEnemyState makes a walker's y tower-relative first.
        for (int i = 0; i < 12; i++) {
            if(this.enemyAlive[i]) {
                this.setEnemyState(i, 2);
                this.spawnEffect(this.enemyCol[i], this.enemyPosY[i]);
            }
        }

        Game.playSound(-1, false);
        Game.playSound(339, false);
    }

    boolean[] unitDone = null;
    boolean[] popupActive = null;
    int[] popupX = null;
    int[] popupY = null;
    int[] popupDrift = null;
    int maxPopups = 5;
    int droppedCount = 0;
    int popupCount = 0;

    /**
     * Moves the tower one tick. While stacking, it retires units far below the screen, scrolls
     * when the top unit nears the top, and compacts slots once slot 11 is used. While collapsing,
     * it shakes the view, drops the units and then moves to state 1002.
     */
    private void updateTower() {
        switch(this.phase) {
            case 0:
                for(int i = 0; i < 12; ++i) {
                    // A unit more than 70 px below the screen bottom is marked inactive but stays
                    // counted in unitCount until compaction.
                    if(this.unitActive[i] && this.unitY[i] + this.viewY > Game.screenHeight + 70) {

                        this.unitActive[i] = false;
                    }
                }

                // When the top unit's screen y falls under 65, the view scrolls by 10 px. For
                // example, unitY 40 and viewY 20 give 60, so viewY becomes 30 and the unit shows
                // at 70.
                if (this.unitY[this.currentUnit] + this.viewY < 65) {
                    Game.log("tower viewY process ----------------------------");
                    this.viewY += 10;
                    int shift = 0;
                    if(this.unitY[this.currentUnit] + this.viewY > 95) {
                        shift = this.unitY[this.currentUnit] + this.viewY - 95;
                    }
                    this.viewY -= shift;

                    if(this.viewY < 0) {
                        this.viewY = 0;
                    }
                }

                // compact the unit slots once the last one is used
                if (this.currentUnit == 11) {
                    // Runs on the tick after slot 11 is filled. updateTower is called before
                    // updateEnemies, so compaction happens before the next catch needs a slot. Slot 0
                    // holds the lowest unit; it is dropped, so a slot is freed even when all 12 are
                    // still in view.
                    this.unitActive[0] = false;
                    // Active slots are re-added in order from slot 0. addUnit writes slot
                    // unitCount, which is never above i, so each source slot is read before it can
                    // be overwritten, and unitKind is copied after the call.
                    this.unitCount = 0;

                    for(int i = 0; i < 12; ++i) {
                        if(this.unitActive[i]) {
                            this.addUnit(this.unitX[i], this.unitY[i], this.unitFacing[i], this.unitReversed[i], this.unitDelay[i]);
                            this.unitKind[this.currentUnit] = this.unitKind[i];
                        }
                    }
                }
            // Case 0 falls through to default and ends there.
            default:
                break;
            case 2:
                // If BlinkGameScreen.hasElapsed(5000) is false, the fall is skipped: markRetry
                // runs and the scene is rebuilt at the current round.
                if(!BlinkGameScreen.hasElapsed(5000)) {
                    this.markRetry();
                    this.advanceLevel();
                    return;
                }

                // Ticks 1 to 4 shake the view by 2 px and ticks 5 to 9 by 5 px, in the direction
                // given by BaseScreen2.shakeDir; viewY is kept at 0 or more.
                this.stageTick++;
                if(this.stageTick < 5) {
                    if(BaseScreen2.shakeDir == 0) {
                        this.viewY += 2;
                    } else {
                        this.viewY -= 2;
                    }

                    if(this.viewY < 0) {
                        this.viewY = 0;
                        return;
                    }
                } else if(this.stageTick < 10) {
                    if(BaseScreen2.shakeDir == 0) {
                        this.viewY += 5;
                    } else {
                        this.viewY -= 5;
                    }

                    if(this.viewY < 0) {
                        this.viewY = 0;
                    }
                } else if(this.stageTick < 15) {
                    // Ticks 10 to 14 drop the units. fallStep runs from 1 to 5 and unit i drops i
                    // * 2 + fallStep, so unit 3 drops 8 px on the second falling tick and higher
                    // units fall faster.
                    ++this.fallStep;

                    for(int i = 0; i < this.unitCount; ++i) {
                        this.unitX[i] += this.unitStep[i];
                        this.unitY[i] += i * 2 + this.fallStep;
                        // While viewY is under 27 the ground is in view, and units stop at y 96.
                        if(this.viewY < 27 && this.unitY[i] > 96) {
                            this.unitY[i] = 96;
                        }

                        // Each unit is counted once as it passes the screen bottom. Every second
                        // unit adds a rising popup, up to maxPopups.
                        if(this.unitY[i] + this.viewY >= Game.screenHeight &&
                                !this.unitDone[i]) {
                            this.unitDone[i] = true;
                            ++this.droppedCount;
                            if(this.popupCount < this.maxPopups && this.droppedCount % 2 == 0) {
                                this.popupActive[this.popupCount] = true;
                                this.popupX[this.popupCount] = this.unitX[i];
                                this.popupY[this.popupCount] = this.unitY[i];
                                this.popupDrift[this.popupCount] = (Game.random(5) + 5) * -1;
                                ++this.popupCount;
                            }
                        }
                    }
                } else {
                    // On tick 15 the collapse ends and the round result state 1002 begins.
                    setState(1002);
                }
        }

    }


    /**
     * During a collapse it draws every unit with the falling frame, 6 past its kind's frame block,
     * up to tick 15. Otherwise it draws each unit with a frame chosen by its sprite angle, then an
     * overlay frame, and a flyer warning beside the top unit.
     */
    private void drawUnits(Graphics g) {
        if(2 == this.phase) {
            if(this.stageTick < 16) {
                for(int i = 0; i < this.unitCount; ++i) {
                    this.unitSprites[0].effectSprite.setPalette(GameData2.variant % 2);
                    // moveWithAngle positions the sprite from the unit's facing and its screen y
                    // minus 8; the draw then uses the sprite's resulting position.
                    this.unitSprites[i].moveWithAngle(this.unitFacing[i],
                            this.unitX[i], this.unitY[i] + this.viewY - 8);
                    int frame = this.unitKind[i] % frameColumns * 8;
                    this.unitSprites[i].effectSprite.drawAnimated(
                            g, frame + 6, Clock.frame, this.unitSprites[i].posX, this.unitSprites[i].posY);
                }
            }
        } else if(this.stageTick < 14) {
            for(int i = 0; i < this.unitCount; ++i) {
                this.unitSprites[i].moveWithAngle(this.unitFacing[i],
                        this.unitX[i], this.unitY[i] + this.viewY - 8);

                int frame = this.unitKind[i] % frameColumns * 8;

                this.unitSprites[0].effectSprite.setPalette(GameData2.variant % 2);
                this.unitSprites[i].effectSprite.drawAnimated(g, frame + 3 + this.unitSprites[i].angle,
                        Clock.frame, this.unitSprites[i].posX, this.unitSprites[i].posY);
            }

            if (2 != this.phase) {
                for(int i = 0; i < this.unitCount; ++i) {
                    // Overlay frames come in blocks of 6 starting at 110. With frameColumns 3 and
                    // kind 4, 4 % 3 = 1 gives 116, plus the sprite angle.
                    int frame = this.unitKind[i] % frameColumns * 6 + 107;
                    frame = frame + 3;
                    this.unitSprites[0].effectSprite.setPalette(GameData2.variant % 2);
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4).
                    this.unitSprites[i].effectSprite.drawAnchored(g,frame + this.unitSprites[i].angle,
                            this.unitSprites[i].posX, this.unitSprites[i].posY, 20);

                    // blinking warning beside the top unit while a flyer is on the field
                    if(Clock.frame % 10 > 2 && flyerOnField && i == this.unitCount - 1) {
                        // A Clock.frame % 10 above 2 shows the warning on 7 of every 10 frames.
                        // Frames 10 and 11 go 30 px above and to either side of the top unit.
                        this.unitSprites[0].effectSprite.drawAnimated(g, 10, Clock.frame,
                                this.unitSprites[this.unitCount - 1].posX + 30,
                                this.unitSprites[this.unitCount - 1].posY - 30, 0);

                        this.unitSprites[0].effectSprite.drawAnimated(g, 11, Clock.frame,
                                this.unitSprites[this.unitCount - 1].posX - 30,
                                this.unitSprites[this.unitCount - 1].posY - 30, 0);
                    }

                    this.unitSprites[i].paintText(g, 0, 0);
                }
            }
        } else {
            for(int i = 0; i < this.unitCount; ++i) {
                this.unitSprites[i].placeAt(this.unitX[i], this.unitY[i] + this.viewY);

                int frame = this.unitKind[i] % frameColumns * 8;

                this.unitSprites[0].effectSprite.setPalette(GameData2.variant % 2);
                this.unitSprites[i].effectSprite.drawAnimated(g,frame + 3 + this.unitSprites[i].angle,Clock.frame, this.unitSprites[i].posX, this.unitSprites[i].posY);
            }

        }

    }

    /**
     * During play, keys 53 and 50 (MIDP's number keys 5 and 2) and codes -5 and -1 start the timer
     * and make the nearest walker jump. During loading, input goes to handleFireKey with the
     * 9-step total.
     */
    final void handleInput() {
        switch(this.screenState) {
            case 1001:
                if (Game.keyCode == 53 || Game.keyCode == -5
                        || Game.keyCode == -1 || Game.keyCode == 50
                ) {
                    this.beginTimer();
                    this.targetNearestEnemy();
                }
                break;
            case 1007:
                this.handleFireKey(this.stepIndex, 9);
        }

    }

    /**
     * Bubble sort in ascending key order that applies each swap to values as well. Each pass
     * settles the largest remaining key at the end, so limit shrinks by one per pass. Only
     * strictly greater keys swap, so equal keys keep their order; 12 keys take 11 passes.
     */
    private static void sortByKey(int[] keys, int[] values) {
        int passes = keys.length - 1;
        int limit = passes;

        for(int pass = 0; pass < passes; ++pass) {
            for(int idx = 0; idx < limit; ++idx) {
                if(keys[idx] > keys[idx + 1]) {
                    int key = keys[idx];
                    keys[idx] = keys[idx + 1];
                    keys[idx + 1] = key;
                    int value = values[idx];
                    values[idx] = values[idx + 1];
                    values[idx + 1] = value;
                }
            }

            --limit;
        }

    }

    /**
     * Advances one tick of the current state.
     */
    final void update() {
        this.stateTicks++;
        switch(this.screenState) {
            case 1001:
                // In game mode 0, reaching the score goal switches to end state 1009; the rest of
                // this tick still runs.
                if(GameData2.isGoalReached(BlinkGameScreen.score) && GameData2.selGameMode == 0) {
                    setState(1009);
                }

                this.tickCount++;
                // Waves start after 24 ticks and pause while the tower collapses.
                if(this.tickCount > 24 && this.phase != 2) {
                    this.advanceWave();
                }

                this.updateAimGauge();
                this.scrollBackground();

                this.updateTower();
                this.updateSlots();
                this.cullLow(this.viewY);

                Hero.resetFlags();
                this.updateEnemies();
                this.updateEffects();
                this.updatePopups();
                break;
            default:
                break;
            case 1007:
                // Loading spends five ticks in System.gc, then runs one step and advances
                // stepIndex.
                if (this.loadDelay < 5) {
                    System.gc();
                    ++this.loadDelay;
                } else {
                    this.loadDelay = 0;
                    switch (this.stepIndex) {
                        case 0:
                            this.hudSprite = new SpriteRenderer(Game.loadSpriteData(17));
                            this.hudSprite.startAnimRange(0, 2, true);
                            break;
                        case 1:
                            this.flyerSprites = new SpriteRenderer(Game.loadSpriteData(20));
                            this.flyerSprites.startAnim(1, true);
                            this.flyerSprites.startAnim(2, false);
                            break;
                        case 2:
                            // Step 2 must come before step 3, which copies from enemySprites[0].
                            this.enemySprites = new Hero[12];

                            for(int i = 0; i < 12; ++i) {
                                this.enemySprites[i] = new Hero(Game.graphics, GameData2.variant);
                                this.enemySprites[i].setTrailVisible(false);
                            }

                            // the other sprites share the images loaded by the first one
                            this.enemySprites[0].setSprites(57);
                            for(int i = 1; i < 12; ++i) {
                                this.enemySprites[i].copyFrom(this.enemySprites[0]);
                            }
                            break;
                        case 3:
                            this.unitSprites = new Hero[12];

                            for(int i = 0; i < 12; ++i) {
                                this.unitSprites[i] = new Hero(Game.graphics, GameData2.variant);
                                this.unitSprites[i].copyFrom(this.enemySprites[0]);
                                this.unitSprites[i].setTrailVisible(false);
                            }
                            break;
                        case 4:
                            initResources();
                            // The panel and label renderers are loaded only when the base class
                            // does not hold them yet.
                            if (super.panelSprite == null) {
                                super.panelSprite = new SpriteRenderer(Game.loadSpriteData(37));
                            }
                            if (super.labelSprite == null) {
                                super.labelSprite = new SpriteRenderer(Game.loadSpriteData(38));
                            }
                            Game.finishLoad();
                            break;
                        case 5:
                            super.backdrop = new ViewHolder(Game.graphics, 11);
                            break;
                        case 6:
                            Game.releaseCaches();
                            Game.finishLoad();
                            System.gc();
                            break;
                        case 7:
                            restartLevel();
                            // restartLevel sets the scene to 1000; forcing 1007 back keeps the
                            // loading screen until stepIndex reaches 9.
                            this.screenState = 1007;
                            break;
                        case 100:
                            this.screenState = 1000;
                            break;
                        default:
                            break;
                    }

                    Assets.cleanup();
                    // stepIndex stops at 9, the total given to drawLoading and handleFireKey;
                    // after that, every sixth tick only repeats the cleanup.
                    if (this.stepIndex < 9) {
                        ++this.stepIndex;
                        return;
                    }
                }
                break;
            // The end state keeps the tower and enemies moving but spawns no waves. Once endTicks
            // reaches 60, GameData2.finish(true) is called on every tick.
            case 1009:
                this.updateAimGauge();
                this.scrollBackground();

                this.updateTower();
                this.updateSlots();
                Hero.resetFlags();
                this.updateEnemies();
                this.updateEffects();

                if(endTicks < 60) {
                    endTicks++;
                } else {
                    GameData2.finish(true);
                }
                break;
        }
    }

    /**
     * Moves each active popup by its negative drift on every tick, so popups rise; nothing here
     * deactivates them.
     */
    private void updatePopups() {
        if (popupActive != null) {
            for (int i = 0; i < popupActive.length; i++) {
                if (popupActive[i]) {
                    popupY[i] += popupDrift[i];
                }
            }
        }
    }

    /**
     * Deactivates base-class slots whose screen y is below 178 on screen; this runs after each
     * catch.
     */
    private void clearLowSlots() {
        for (int i = 0; i < slotCount; i++) {
            if (slotY[i] + viewY > 178) {
                slotActive[i] = false;
            }
        }
    }

    private void resetScroll() {
        viewY = 0;
    }

    /**
     * Draws the scene back to front; during loading, only the progress screen is drawn. While a
     * retry is active, enemies blink by being skipped on odd frames.
     */
    final void paint() {
        if (screenState == 1007) {
            this.drawLoading(this.stepIndex, 9, GameData2.currentLevel);
        } else {
            super.backdrop.paint(Game.graphics, 0, this.viewY);

            this.paintSlots(0, this.viewY);

            this.drawUnits(Game.graphics);
            if(!this.isRetryActive() || Clock.frame % 2 == 0) {
                this.drawEnemies();
            }

            this.drawEffects();
            this.drawAimBar();

            this.drawCollapseFade();
            this.paintTimer();
            this.drawHud(round, this.roundPoints);

            BlinkGameScreen.drawBar(progressShown, progressTotal, 2, 11);

            particles.paintAll(Game.graphics, 0, 50 - this.viewY);

            if (screenState == 1009) {
                this.paintTitle();
            }

        }

    }

    /**
     * Runs only after a collapse has allocated popups. endTicks grows on each paint and drives the
     * fade, and the flash is drawn once, on the first paint after endTicks was reset.
     */
    private void drawCollapseFade() {
        if(popupActive != null) {
            Game.drawFade(Game.graphics, endTicks++);
            if (endTicks == 1) {
                Game.drawFlash(Game.graphics);
            }
        }
    }

    /**
     * Indices of the waveTable rows chosen for this round, in play order.
     */
    int[] waveRows;
    int waveCount;
    /**
     * Position in waveRows. waveTick counts ticks in the current wave, and waveType is that wave's
     * row in waveTable.
     */
    int waveIndex;
    /**
     * Level the scene was built for; restartLevel, advanceLevel and setLevel set it.
     */
    int level;
    int waveTick;
    int waveType;


    /**
     * Chooses this round's waves from waveTable. Column 0 holds level - 1, so level 1 uses rows 0
     * to 3, and pickWaveSlots keeps the first and last of these plus one middle row. For level 1
     * with row 1 picked, progressTotal is 109 + 109 + 119 = 337.
     */
    private void setWave(int level) {
        this.round = level;

        // past the last table level, pick one of the top levels at random
        if(level > 20) {
            // This remap applies only to the table lookup; round keeps the unmapped level.
            level = 18 + Game.random(3);
        }

        // Table levels start at 0 while rounds start at 1.
        level--;

        // Room for up to 10 matching rows; the table has four rows per level.
        int[] rows = new int[10];
        for(int i = 0; i < 10; ++i) {
            rows[i] = -1;
        }

        int found = 0;

        int i;
        for(i = 0; i < this.waveTable.length; ++i) {
            if(level == this.waveTable[i][0]) {
                rows[found] = i;
                ++found;
            }
        }

        this.waveRows = new int[found];
        for(i = 0; i < found; ++i) {
            this.waveRows[i] = rows[i];
        }

        this.waveRows = pickWaveSlots(this.waveRows, 3, this.waveRows[0], this.waveRows[found - 1]);
        this.progressTotal = 0;
        this.progressShown = 0;
        this.progressElapsed = 0;
        for(i = 0; i < this.waveRows.length; ++i) {
            this.progressTotal += this.waveTable[this.waveRows[i]][1];
        }

        this.waveIndex = 0;
        this.waveCount = this.waveRows.length;
        this.waveTick = 0;
        this.waveType = this.waveRows[this.waveIndex];
    }

    /**
     * Called once per play tick after the start delay. An enemy spawns whenever waveTick %
     * interval == 1, so with interval 22 on ticks 1, 23, 45 and so on. Base speed is halved before
     * spawnEnemy adds its random part, so 420 becomes 210. When waveTick passes the duration, on
     * tick 110 for duration 109, the next row starts; after the last row the round ends through
     * state 1005.
     */
    private void advanceWave() {
        ++this.waveTick;
        ++this.progressElapsed;

        if(this.waveTick % this.waveTable[this.waveType][2] == 1) {
            // Column 4 is the chance passed as orient, so a true roll sends the enemy in from the
            // left.
            spawnEnemy(Game.chance(this.waveTable[this.waveType][4]),
                    this.waveTable[this.waveType][3] * 50 / 100);
        }

        if(this.waveTick > this.waveTable[this.waveType][1]) {
            this.waveTick = 0;
            ++this.waveIndex;
            if(this.waveIndex < this.waveCount) {
                this.waveType = this.waveRows[this.waveIndex];
            }

            if(this.waveIndex == this.waveCount) {
                setState(1005);
            }
        }

    }

    // keeps the first and last entries and fills the middle with random distinct ones
    private static int[] pickWaveSlots(int[] source, int count, int first, int last) {
        // The result holds first, then count - 2 random source values that differ from every entry
        // already placed, then last; slots not yet filled hold -1. The loop ends only once the
        // middle is full, so the source needs that many values besides first and last.
        int length = source.length;
        if(count > length) {
            count = length;
        }

        int[] result = new int[count];
        int filled = 1;

        int misses;
        for(misses = 0; misses < count; ++misses) {
            result[misses] = -1;
        }

        result[0] = first;
        result[count - 1] = last;

        while(true) {
            misses = 0;
            int pick = Game.random(length);

            for(int i = 0; i < count; ++i) {
                if(result[i] != source[pick]) {
                    ++misses;
                }
            }

            // misses equals count only when the pick matched no entry, so duplicates and repeats
            // of first or last are skipped.
            if(misses == count) {
                result[filled] = source[pick];
                ++filled;
            }

            if(filled == count - 1) {
                return result;
            }
        }
    }

    /**
     * Creates the tile map with count 0 and the palette id list as its sequence.
     */
    private void initTileMap() {
        this.tileMap = new AnimationData();
        this.tileMap.count = 0;
        this.tileMap.sequence1 = this.paletteIds;
    }

    /**
     * Loads a tile group and spawns a base-class slot for each frame of kind 1, placed at its
     * offsetX plus the running scrollOffset. Each frame row then advances scrollOffset by its size
     * plus tileMap.count.
     */
    private void buildTileRow(int row) {
        this.tileMap.loadGroup(row);

        for(int frameRow = 0; frameRow < this.tileMap.frames.length; ++frameRow) {
            for (int frameCol = 0; frameCol < this.tileMap.frames[frameRow].length; ++frameCol) {
                if (this.tileMap.frames[frameRow][frameCol].kind == 1) {

                    spawnSlot(this.tileMap.frames[frameRow][frameCol].index,
                            this.tileMap.frames[frameRow][frameCol].offsetX + scrollOffset, 0);
                }
            }

            this.scrollOffset += this.tileMap.frameSizes[frameRow] + this.tileMap.count;
        }
    }
    /**
     * Builds another row from group 0 whenever viewY exceeds -scrollOffset - 100; each build
     * raises scrollOffset, which moves that threshold.
     */
    private void scrollBackground() {
        if(this.viewY > -(this.scrollOffset) - 100) {
            this.buildTileRow(0);
        }
    }
}
