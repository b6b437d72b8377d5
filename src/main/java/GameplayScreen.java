/**
 * Main gameplay screen: a swinging player travels between two scrolling
 * platform lines while collecting pickups and avoiding hazards.
 */
public final class GameplayScreen extends BlinkGameScreen {

    /** Sprite sheet for platforms, projectiles and pickups. */
    SpriteRenderer mainSprite;
    /** Player sprite; its set is picked from the game variant. */
    SpriteRenderer playerSprite;
    /** Sprite sheet for cloud actors. */
    SpriteRenderer cloudSprite;

    /** The swinging player. */
    Pendulum walker;
    /** Camera offset in world space. */
    int cameraX, cameraY;
    /** Lowest world Y of the generated bands; the next level starts past it. */
    int scrollLimit = 128;
    /** Start of the most recently generated bands. */
    int scrollOffset = 128;
    /** Level timer increment per tick; doubled unless the player mode is 0. */
    int speed;
    /** Level time accumulated across earlier runs, added to the displayed clock. */
    int timeBonus;
    /** Play phase; stage transitions are checked while it is 1. */
    int stage;
    /** Set by {@link #checkCollisions} when the player touches a line or an enemy. */
    boolean collided;
    /** Parsed level templates, indexed [band][record]. */
    FrameEntry[][] spawnTable;
    /** Record count per band. */
    int[] spawnCounts;
    /** Raised by 25000 for every loaded level template. */
    int levelOffset;
    /** Points of the upper platform line. */
    LinkList topPlatforms;
    /** Points of the lower platform line. */
    LinkList bottomPlatforms;
    /** Cloud actors. */
    LinkList clouds;
    /** Pickup actors that end the run when touched. */
    LinkList enemies;
    /** Target actors: score pickups and bonus tiles. */
    LinkList targets;
    /** Scrolling background. */
    ViewHolder backdrop;
    /** Garbage-collection ticks between loading steps. */
    int gcCounter = 0;

    /** Projectile actors. Created by {@link #initBullets}. */
    LinkList bullets;
    /** Spark effects. Created by {@link #initBullets}. */
    LinkList effects;
    /** Countdown rearmed to 30 whenever it runs out. */
    int spawnTimer;

    /** Recent score stamps as (score, tick) pairs for combo detection. */
    int[] recentStamps = new int[6];
    /** Next write slot in {@link #recentStamps}, rotating modulo three. */
    int ringIndex;
    /** Set to 20 when pickups are collected in quick succession. */
    static int comboTimer;
    int phaseTimer, time;
    SpriteRenderer headSprite, footSprite;

    /**
     * A fresh session. Enters the loading state and starts the loading
     * steps at -2.
     */
    public GameplayScreen(boolean active) {
        this.fromMenu = active;
        // Enter loading state and pre-set starting loader step.
        setState(1007);
        // pendingBonus and comboTimer are static, so a new screen clears values left by an earlier
        // one.
        BlinkGameScreen.pendingBonus = 0;
        comboTimer = 0;
        // Loading starts two passes before step 0.
        stepIndex = -2;
    }

    @Override
    void onPause(int transitionResult) { }

    /** Starts play at the given level. */
    final void startLevel(int startLevel) {
        level = startLevel;
        setState(1000);
    }

    /**
     * Player crash. Folds the run's level time into {@code timeBonus}
     * and re-inits the level.
     */
    final void die() {
        // time is folded in before setState(1000), because initLevel zeroes time.
        timeBonus += time;
        setState(1000);
        resetStage();
        // This must follow setState(1000), which replaces walker with a new Pendulum.
        walker.direction = 2;
    }

    /**
     * Start-over path: picks the starting level from the player mode, resets
     * the clock and re-inits the level.
     */
    final void restartLevel() {
        // Player mode 1 always starts at level 1. Other modes start at GameData2.startStage.
        if (1 == GameData2.selGameMode) {
            level = 1;
        } else {
            level = GameData2.startStage;
        }
        timeBonus = 0;
        setState(1000);
        Game.setSoftKeys(1, 4);
    }

    /**
     * One-shot per-level reset.
     *
     * <p>Seeds the level number and clears every per-level mutable field:
     * timers, score, camera, stage and the actor containers, then creates a
     * new player and builds the first bands.
     */
    private void initLevel(int startAt) {
        level = startAt;
        time = 0;
        BlinkGameScreen.score = 0;
        cameraY = cameraX = 0;
        stage = 1;
        collided = false;
        topPlatforms = bottomPlatforms = enemies = clouds = targets = null;
        walker = null;
        topPlatforms = new LinkList();
        bottomPlatforms = new LinkList();
        enemies = new LinkList();
        clouds = new LinkList();
        targets = new LinkList();
        walker = new Pendulum(Game.graphics);
        // Old lists are reset before new ones replace them.
        clearBullets();
        initBullets();
        // This needs playerSprite, which loading step 4 creates before step 7 calls restartLevel.
        walker.setHost(playerSprite);
        BlinkGameScreen.pendingBonus = 0;

        // The table must be loaded before buildLevel, which reads it and then discards it.
        loadSpawnTable(level);
        buildLevel(true);
    }

    /** Sets the screen state and runs its one-shot init. */
    final void setState(int state) {
        screenState = state;
        switch (screenState) {
            case 1000:
                initLevel(level);
                speed = 1;
                if (0 != GameData2.selGameMode) {
                    speed *= 2;
                }
                // A negative start lets the 1008 render count up through -39 before the overlay
                // starts at positive values.
                phaseTimer = -40;
                break;
            case 1001:
                Game.startMusic(GameData2.currentLevel);
                break;
            case 1002:
                setRound(time + timeBonus, BlinkGameScreen.score);
                break;
            case 1005:
                level++;
                if (99 < level) {
                    // The level number is capped at 99.
                    level = 99;
                }
                /** Regenerate the bands for the new level. */
                loadSpawnTable(level);
                buildLevel(false);
                walker.resetPower();
                startFade();
                // 1005 is transient: after rebuilding, the state returns to 1001 within the same
                // call, so update never sees 1005.
                screenState = 1001;
                break;
            case 1008:
                // When hasElapsed(5000) is true, the crash does not end the run: the walker gets
                // setPower(2048, 10) and the state stays 1008 without calling die.
                if (BlinkGameScreen.hasElapsed(5000)) {
                    BlinkGameScreen.pendingBonus = 0;
                    Game.playSound(-1, false);
                    Game.playSound(-1, false);
                    Game.playSound(339, false);
                    walker.setPower(2048, 10);
                    return;
                }
                markRetry();
                die();
                break;
            case 1009:
                phaseTimer = 0;
                Game.playSound(341, false);
                break;
        }
    }

    /** Per-tick dispatcher; routes by current screen state. */
    public final void update() {
        switch (screenState) {
            // Loading runs one step after every five garbage-collection ticks. stepIndex starts at
            // -2, so two passes do nothing before step 0.
            case 1007: {
                if (gcCounter < 5) {
                    System.gc();
                    gcCounter++;
                    break;
                }
                gcCounter = 0;
                switch (stepIndex) {
                    case 0:
                        cloudSprite = new SpriteRenderer(Game.loadSpriteData(16));
                        cloudSprite.startAnims(5, 0, 0, true);
                        break;
                    case 1:
                        mainSprite = new SpriteRenderer(Game.loadSpriteData(3));
                        mainSprite.drawRepeat(0, 0, -1);
                        mainSprite.renderer.release();
                        mainSprite.startAnims(50, 0, 0, true);
                        break;
                    case 2:
                        backdrop = new ViewHolder(Game.graphics, 4);
                        backdrop.enter();
                        initBullets();
                        break;
                    case 3:
                        initResources();
                        if (headSprite == null) {
                            headSprite = new SpriteRenderer(Game.loadSpriteData(37));
                        }
                        if (footSprite == null) {
                            footSprite = new SpriteRenderer(Game.loadSpriteData(38));
                        }
                        Game.finishLoad();
                        break;
                    case 4:
                        // playerSprite is created only for variants 0 and 1. For other variants it
                        // must already exist, or the next line fails.
                        if (GameData2.variant < 2) {
                            playerSprite = new SpriteRenderer(Game.loadSpriteData(4));
                        }
                        // The variant's parity picks player sprite set 0 or 1.
                        playerSprite.drawRepeat(GameData2.variant % 2 == 0 ? 0 : 1, 0,
                                -1);
                        playerSprite.startAnims(50, 0, 0, true);
                        break;
                    case 6:
                        Game.releaseCaches();
                        Game.finishLoad();
                        System.gc();
                        break;
                    case 7:
                        // restartLevel moves the state to 1000 through setState. The state is
                        // forced back so loading continues up to step 9.
                        restartLevel();
                        screenState = 1007;
                        break;
                    case 100:
                        screenState = 1000;
                        break;
                }
                Assets.cleanup();
                // stepIndex stops at 9, and loading then stays in state 1007.
                if (stepIndex < 9) {
                    stepIndex++;
                    return;
                }
                break;
            }
            case 1008:
                if (phaseTimer >= 20) {
                    setState(1002);
                    break;
                }
                break;
            case 1001:
                // Reaching the goal ends play only in player mode 0. Any running bonus is
                // cancelled.
                if (GameData2.isGoalReached(BlinkGameScreen.score)
                        && GameData2.selGameMode == 0) {
                    setState(1009);
                    BlinkGameScreen.pendingBonus = 0;
                }
                // pendingBonus counts down one per tick. While it is above 0, checkCollisions does
                // not test enemies, so a bonus tile grants 120 ticks without enemy hits.
                if (BlinkGameScreen.pendingBonus > 0) {
                    BlinkGameScreen.pendingBonus--;
                }
                time += speed;
                // World Y decreases as play proceeds. The camera moves 6 units up per tick,
                // regardless of speed.
                cameraY -= 6;
                // These two clamps keep the player's centerX between 50 px from the left edge and
                // 50 px from the right edge. If the screen is narrower than 100 px, the right-hand
                // clamp wins.
                if (cameraX > walker.posX - 50) {
                    cameraX = walker.posX - 50;
                }
                if (cameraX
                        + Game.screenWidth < walker.posX + 50) {
                    cameraX = walker.posX + 50
                            - Game.screenWidth;
                }
                // This runs before checkCollisions, so the crash test reads the collided flag left
                // by the previous tick.
                checkStageTransition();
                backdrop.tick();
                updateBullets();
                updateEffects();
                walker.update();
                checkCollisions();
                updateSlots();
                break;
            case 1009:
                if (cameraX > walker.posX - 50) {
                    cameraX = walker.posX - 50;
                }
                if (cameraX
                        + Game.screenWidth < walker.posX + 50) {
                    cameraX = walker.posX + 50
                            - Game.screenWidth;
                }
                checkStageTransition();
                backdrop.tick();
                updateBullets();
                updateEffects();
                checkCollisions();
                updateSlots();
                // State 1009 stops the walker and the clock but keeps the scene updating for 60
                // ticks before finishing.
                if (phaseTimer >= 60) {
                    GameData2.finish(true);
                    break;
                }
                phaseTimer++;
                break;
        }
    }

    /**
     * Per-state input handler.
     *
     * While playing, 5/fire reverses the swing, 4/left and 6/right set its direction.
     */
    public final void handleInput() {
        switch (screenState) {
        case 1001:
            if (Game.keyCode == -5 || Game.keyCode == 53) {
                beginTimer();
                walker.reverseDirection();
            }
            if (Game.keyCode == 52 || Game.keyCode == -3) {
                beginTimer();
                // Direction 0 is set by 4 or left, and 1 by 6 or right. die sets 2.
                walker.direction = 0;
            }
            if (Game.keyCode == 54 || Game.keyCode == -4) {
                beginTimer();
                walker.direction = 1;
            }
            break;
        case 1007:
            handleFireKey(stepIndex, 9);
            return;
        }
    }

    /** Per-tick renderer; routes by screen state. */
    final void paint() {
        switch (screenState) {
        case 1000:
        case 1001:
            backdrop.paint(Game.graphics, cameraX, cameraY);
            drawShadows();
            drawBullets(false);
            drawPlatforms();
            // When isRetryActive() returns true, the player is drawn only on even ticks, so it
            // blinks.
            if (!isRetryActive() || Clock.frame % 2 == 0) {
                drawPlayer();
            }
            /** Paint the player's trail 20 lines above its anchor. */
            walker.paintTrail(Game.graphics,
                    toScreenX(walker.lastX - cameraX, walker.lastY),
                    walker.lastY - 20);
            drawBullets(true);
            drawTargets();
            drawEffects();
            break;
        case 1007:
            drawLoading(stepIndex, 9, GameData2.currentLevel);
            return;
        case 1002:
        case 1008:
            backdrop.paint(Game.graphics, cameraX, cameraY);
            drawShadows();
            drawBullets(false);
            drawPlatforms();
            drawPlayer();
            drawBullets(true);
            drawTargets();
            // While positive, phaseTimer advances by two per frame, once here and once below. The
            // 1008 update reaches the summary at 20.
            if (phaseTimer > 0) {
                Game.drawFade(Game.graphics, phaseTimer++);
            }
            if (phaseTimer == -39) {
                Game.drawFlash(Game.graphics);
            }
            phaseTimer++;
            if (screenState == 1008) {
                Hero hero = this.walker.meter.hero;
                // The hero moves 3 units down each frame while the clip keeps drawing above the
                // meter.
                hero.posY += 3;
                Game.graphics.setClip(0, 0, Game.screenWidth, walker.meter.meterHeight + 32);
            }
            break;
        case 1009:
            backdrop.paint(Game.graphics, cameraX, cameraY);
            drawShadows();
            drawBullets(false);
            drawPlatforms();
            drawPlayer();
            drawBullets(true);
            drawTargets();
            drawHud(level, time + timeBonus);
            paintTitle();
            if (GameData2.selGameMode == 1) {
                BlinkGameScreen.drawBar(
                        cameraY + walker.posY - scrollOffset,
                        scrollLimit - scrollOffset + Game.screenHeight,
                        2, 11);
            }
            particles.paintAll(Game.graphics, cameraX, cameraY);
            return;
        default:
            return;
        }
        /** HUD, progress bar and overlay on top of the play field. */
        drawHud(level, time + timeBonus);
        BlinkGameScreen.drawBar(cameraY
                + walker.posY - scrollOffset, scrollLimit - scrollOffset
                + Game.screenHeight, 2, 11);
        particles.paintAll(Game.graphics, cameraX, cameraY);
    }

    /**
     * Stage transition check.
     *
     * <p>Advances the level once the player passes the end of the generated
     * bands, or enters the crash state on a collision unless Settings.invincible is set.
     */
    private boolean checkStageTransition() {
        // The level-up test comes first. If the player passes the band end on the same tick as a
        // collision, the level advances instead of crashing.
        switch (stage) {
        case 1:
            if (scrollLimit + 128
                    > cameraY + walker.posY) {
                /** The player passed the current bands: bump level then rebuild. */
                setState(1005);
                return true;
            }
            break;
        }
        switch (stage) {
        case 1:
            // A crash is deferred while Settings.invincible is set. collided is recomputed every tick,
            // so a hit that has ended by the time audio is free is dropped.
            if (!Settings.invincible
                    && true == collided) {
                setState(1008);
                return true;
            }
            break;
        }
        return false;
    }

    /** Draws the player at the camera offset. */
    private void drawPlayer() {
        walker.draw(Game.graphics, cameraX, cameraY);
    }

    /** Creates fresh projectile and effect lists and arms the spawn timer. */
    private void initBullets() {
        // The timer starts at 15, but each rearm in tickSpawnTimer sets it to 30.
        bullets = new LinkList();
        bullets.clear();
        spawnTimer = 15;
        effects = new LinkList();
        effects.clear();
    }

    /** Tears down the projectile and effect lists. */
    private void clearBullets() {
        if (bullets != null) {
            bullets.clear();
            bullets = null;
        }
        if (effects != null) {
            effects.clear();
            effects = null;
        }
    }

    /** Counts the spawn timer down and rearms it at 30 when it runs out. */
    private void tickSpawnTimer() {
        spawnTimer--;
        if (0 < spawnTimer) return;
        spawnTimer = 30;
    }

    /** Updates {@link #bullets} and removes those whose state is -1. */
    private void updateBullets() {
        tickSpawnTimer();
        bullets.resetToHead();
        while (null != bullets.cursor) {
            bullets.cursor.update();
            if (-1 == bullets.cursor.state) {
                // The loop does not step after a removal. It continues from the node removeCurrent
                // leaves at the cursor.
                bullets.removeCurrent();
                continue;
            }
            if (bullets.cursor == bullets.tail) return;
            bullets.stepForward();
        }
    }

    /**
     * Spawns a spark at a random height on one screen edge; at most three
     * are live at a time.
     */
    private void spawnEffect() {
        // No more than three sparks are live at a time.
        if (effects.getSize() >= 3)
            return;
        /** Even frames move right and start on the left edge; odd frames the reverse. */
        int fromLeft;
        // When fromLeft is set, frames 20, 22 or 24 (even) start at the left edge and move right.
        // Otherwise frames 19, 21 or 23 (odd) start at cameraX + 128 and move left.
        int frameIndex = ((fromLeft = Game.random(100) < 50 ? 1 : 0) != 0 ? 20
                : 19)
                + Game.random(3) * 2;
        int y = cameraY
                + Game.randomRange(64, 128);
        int x = fromLeft != 0 ? cameraX
                : cameraX + 128;
        effects.add(new ProjectileActor(x, y,
                this.mainSprite, 0, 0, frameIndex));
    }

    /** Moves sparks up and sideways and removes them once they leave the view. */
    private void updateEffects() {
        spawnEffect();
        effects.resetToHead();
        while (null != effects.cursor) {
            effects.cursor.update();
            // Each tick a spark moves 10 up and 10 sideways, in the direction given by its frame's
            // parity.
            effects.cursor.posY -= 10;
            int rightward = (((ProjectileActor) effects.cursor).frame
                    & 1) == 0 ? 1 : 0;
            effects.cursor.posX += rightward != 0 ? 10 : -10;
            /** Despawn border is 10px outside the current camera viewport. */
            if (rightward == 0 && effects.cursor.posX <= cameraX - 10
                    || rightward != 0 && effects.cursor.posX >= cameraX
                            + 128 + 10) {
                effects.removeCurrent();
                continue;
            }
            if (effects.cursor == effects.tail)
                return;
            effects.stepForward();
        }
    }

    /** Layer-aware projectile renderer. {@code front==true} paints frames 0..1; {@code false} paints other frames. */
    private void drawBullets(boolean front) {
        bullets.resetToHead();
        while (null != bullets.cursor) {
            if (((ProjectileActor) bullets.cursor).frame == 0
                    || ((ProjectileActor) bullets.cursor).frame == 1) {
                if (front) {
                    bullets.cursor.draw(Game.graphics, cameraX, cameraY);
                }
            } else if (!front) {
                bullets.cursor.draw(Game.graphics, cameraX, cameraY);
            }
            if (bullets.cursor == bullets.tail)
                break;
            bullets.stepForward();
        }
    }

    /** Paints the sparks. */
    private void drawEffects() {
        for (effects.resetToHead(); null != effects.cursor; effects.stepForward()) {
            effects.cursor.draw(Game.graphics, cameraX, cameraY);
            if (effects.cursor == effects.tail)
                break;
        }
    }

    /**
     * Picks a template slot: 100 and 200 select the fixed first and last
     * templates, anything else one of five random ones.
     */
    private static int pickSpawnType(int picker) {
        // A random number is drawn even for the fixed pickers 100 and 200, so every call consumes
        // exactly one value from Game.nextInt.
        int variant = Game.random(5);
        switch (picker) {
            case 100:
                return 0;
            case 200:
                return 1;
            default:
                return 2 + variant;
        }
    }

    /** Loads the two fixed templates and the five templates of the given level. */
    private byte[][] loadSpawnData(int level) {
        byte[][] data = new byte[7][];
        data[0] = Game.loadResource(223
                + drawFromBag(), false);
        data[1] = Game.loadResource(228 +
                drawFromBag(), false);
        for (int index = 0; index < 5; index++)
            data[2 + index] = Game.loadResource(233
                    + (level - 1) * 5
                    + index,
                    index == 4);
        return data;
    }

    /** Builds {@link #spawnTable} from five templates picked for the level. */
    private void loadSpawnTable(int level) {
        int[] types = new int[5];
        // Levels above 20 reuse the templates of level 18, 19 or 20, chosen at random on each
        // load.
        if (20 < level) {
            level = 18 + Game.random(3);
        }
        initBag(5);

        byte[][] data = loadSpawnData(level);

        // Pick templates: [0] first, [1..3] random, [4] last.
        types[0] = pickSpawnType(100);
        types[1] = pickSpawnType(level);
        types[2] = pickSpawnType(level);
        types[3] = pickSpawnType(level);
        types[4] = pickSpawnType(200);

        levelOffset += 25000;

        spawnTable = null;
        spawnTable = new FrameEntry[5][];
        spawnCounts = null;
        spawnCounts = new int[5];

        // Parse each template: a record count, a 49-byte skip, then the records.
        for (int index = 0; index < 5; index++) {
            byte[] bytes = data[types[index]];
            // Game.readOffset, the read position inside bytes, restarts at 0 for each template.
            // The 49 bytes after the count are skipped.
            Game.readOffset = 0;
            spawnCounts[index] = 0;
            spawnCounts[index] = spawnCounts[index] | Game.readCount(bytes);
            Game.readOffset += 49;
            spawnTable[index] = new FrameEntry[spawnCounts[index]];
            for (int entry = 0; entry < spawnCounts[index]; entry++) {
                spawnTable[index][entry] = new FrameEntry();
                spawnTable[index][entry].kind = Game.readCount(bytes);
                spawnTable[index][entry].index = Game.readInt(bytes);
                spawnTable[index][entry].offsetX = Game.readInt(bytes);
                // This field is read only to advance the read position.
                Game.readInt(bytes);
                spawnTable[index][entry].offsetY = Game.readInt(bytes);
                spawnTable[index][entry].width = Game.readInt(bytes);
                spawnTable[index][entry].height = Game.readInt(bytes);
                spawnTable[index][entry].delay = Game.readInt(bytes);
            }
        }
    }

    /**
     * Builds the bands from {@link #spawnTable}.
     *
     * <p>On the first build seeds both platform lines with a starter point
     * and starts at 0; later builds continue past {@link #scrollLimit}.
     * Each band is placed relative to its first record, and
     * {@link #scrollLimit} becomes the lowest Y reached.
     */
    private void buildLevel(boolean first) {
        if (true == first) {
            // The two starter points give each platform line a first segment endpoint before any
            // template points are added.
            topPlatforms.add(new BlankActor(0, 128));
            bottomPlatforms.add(new BlankActor(128, 128));
            this.scrollLimit = this.scrollOffset = 0;
        } else {
            // Later builds continue from the existing scrollLimit. scrollOffset marks the new
            // section's start and is used for the progress bar.
            scrollOffset = scrollLimit + 128;
        }

        // Each record's Y is taken relative to the band's first record.
        int minY = 0;
        for (int group = 0; group < 5; group++) {
            for (int entry = 0; entry < this.spawnCounts[group]; entry++) {
                int x = spawnTable[group][entry].index;
                // The record's offsetX field is used as its Y position, relative to the band's
                // first record. The band therefore starts at the current scrollLimit.
                int y = this.spawnTable[group][entry].offsetX
                        - this.spawnTable[group][0].offsetX
                        + scrollLimit;
                spawnObject(group, entry, x, y);
                if (minY > y)
                    minY = y;
            }
            // minY is not reset per band, so scrollLimit is a running minimum and each band begins
            // where the previous one reached. Because minY starts at 0, scrollLimit never rises
            // above 0.
            scrollLimit = minY;
        }

        // The table is consumed here, so every buildLevel call must be preceded by loadSpawnTable,
        // as initLevel and state 1005 do.
        spawnTable = null;
    }

    /** Spawns one actor from a record, picked by the record's type. */
    private void spawnObject(int group, int entry
			, int x, int y) {
        // The record's offsetY field selects the actor type, not a position.
        int species = spawnTable[group][entry].offsetY;
        switch (species) {
        case 0:
            topPlatforms.add(new BlankActor(x, y));
            return;
        case 1:
            bottomPlatforms.add(new BlankActor(x, y));
            return;
        case 2:
            this.targets.add(new Target(this, x, y, 0,
					Game.randomRange(0, 4)));
            return;
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
            Cloud cloud = new Cloud(x, y, species);
            cloud.setRenderer(this.cloudSprite);
            clouds.add( cloud);
            return;
        case 8:
        case 9:
        case 10:
        case 11:
            PickupActor pickup = new PickupActor(x, y, species);
            pickup.setAnimator(this.mainSprite);
            enemies.add(pickup);
            return;
        case 12: {
            int variant = Game.random(5);
            // Type 12 gives even frames 0..8 and type 13 gives odd frames 1..9. drawBullets paints
            // frames 0 and 1 in front of the platforms and all others behind.
            bullets.add(new ProjectileActor(x,
					y, this.mainSprite, 0, 0, 0
							+ variant * 2));
            return;
        }
        case 13: {
            int variant = Game.random(5);
            bullets.add(new ProjectileActor(x,
					y, this.mainSprite, 0, 0, 1
							+ variant * 2));
            return;
        }
        case 14:
            bullets.add(new ProjectileActor(x,
					y, this.mainSprite, 0, 0, 10));
            return;
        case 15:
            // Type 15 bonus tiles are skipped on level 1.
            if (1 < level)
                targets.add(new Target(this, x, y, 1, 0));
            break;
		default:
			break;
		}
    }

    /**
     * Adds to the score and records a (score, tick) stamp.
     *
     * <p>When the stamp two pickups back is less than 100 ticks old, the
     * combo timer is set to 20 and the stamps are cleared.
     *
     * @param points score delta.
     */
    private void trackStamp(int points) {
        BlinkGameScreen.score += points;
        // There are three (score, tick) pairs, so the slot offset is always 0, 2 or 4.
        int slot = ringIndex % 3 * 2;
        recentStamps[slot] = BlinkGameScreen.score;
        recentStamps[slot + 1] = Clock.frame;
        // This is (ringIndex + 1) % 3, the slot written two stamps ago. For ringIndex 5, slot is 4
        // and prevSlot is 0. A zero score there means the slot is empty.
        int prevSlot = (ringIndex - 3 + 1 + 3) % 3
                * 2;
        if (0 == recentStamps[prevSlot]
                || recentStamps[slot + 1] - recentStamps[
                        prevSlot + 1] >= 100) {
            ringIndex++;
            return;
        }
        comboTimer = 20;
        // Only the score halves are cleared, which is enough to make every slot read as empty
        // above. Tick halves keep stale values until they are overwritten.
        for (int clear = 0; clear < 3; clear++)
            recentStamps[clear * 2] = 0;
        ringIndex = 0;
    }

    /**
     * Tests the player against both platform lines and the actors, updates
     * the actors and removes those that are done or far behind.
     */
    private void checkCollisions() {
        int px = 400;
        int py = 0;
        collided = false;
        Game.graphics.setColor(0xFF0000);
        topPlatforms.resetToHead();
        while (null != topPlatforms.cursor) {
            // A px of 400 marks "no previous point". The first node only seeds the segment start,
            // and each later node closes a segment with the one before.
            if (400 == px) {
                px = topPlatforms.cursor.posX - this.cameraX;
                py = topPlatforms.cursor.posY
                        - this.cameraY;
            } else {
                int cx = topPlatforms.cursor.posX
                        - this.cameraX;
                int cy = topPlatforms.cursor.posY
                        - this.cameraY;
                collided |= segmentHitsPlayer(px,
                        py, cx, cy);
                // The segment end becomes the next start before a removal, so a removed point
                // still joins this tick's chain.
                px = cx;
                py = cy;
            }
            // Points more than 1000 below the camera are flagged and then removed.
            if (cameraY + 1000 < topPlatforms.cursor.posY) {
                topPlatforms.cursor.state = -1;
            }
            if (-1 == topPlatforms.cursor.state) {
                topPlatforms.removeCurrent();
                continue;
            }
            if (topPlatforms.cursor == topPlatforms.tail)
                break;
            topPlatforms.stepForward();
        }

        int px2 = 400;
        int py2 = 0;
        Game.graphics.setColor(0x00FF00);
        bottomPlatforms.resetToHead();
        while (null != bottomPlatforms.cursor) {
            if (400 == px2) {
                px2 = bottomPlatforms.cursor.posX
                        - this.cameraX;
                py2 = bottomPlatforms.cursor.posY
                        - this.cameraY;
            } else {
                int cx2 = bottomPlatforms.cursor.posX
                        - this.cameraX;
                int cy2 = bottomPlatforms.cursor.posY
                        - this.cameraY;
                collided |= segmentHitsPlayer(px2,
                        py2, cx2, cy2);
                px2 = cx2;
                py2 = cy2;
            }
            if (cameraY + 1000 < bottomPlatforms.cursor.posY) {
                bottomPlatforms.cursor.state = -1;
            }
            if (-1 == bottomPlatforms.cursor.state) {
                bottomPlatforms.removeCurrent();
                continue;
            }
            if (bottomPlatforms.cursor == bottomPlatforms.tail)
                break;
            bottomPlatforms.stepForward();
        }

        enemies.resetToHead();
        while (null != enemies.cursor) {
            enemies.cursor.update();
            // Enemies are hit-tested only while no bonus is pending.
            if (BlinkGameScreen.pendingBonus
                    <= 0) {
                collided |= enemies.cursor.hitTest(walker.meter.meterX,
                    walker.meter.meterY + this.cameraY);
            }
            if (this.cameraY + 350 < enemies.cursor.posY) {
                enemies.cursor.state = -1;
            }
            if (-1 == enemies.cursor.state) {
                // removeCurrent moves to the next node, not yet updated, or back to the one
                // before at the tail.
                boolean last = enemies.cursor == enemies.tail;
                enemies.removeCurrent();
                if (!last)
                    continue;
            }
            if (enemies.cursor == enemies.tail)
                break;
            enemies.stepForward();
        }

        targets.resetToHead();
        while (null != targets.cursor) {
            targets.cursor.update();
            if (true == targets.cursor
                    .hitTest(walker.meter.meterX,
                        walker.meter.meterY + 10
                                + this.cameraY)) {
                Target hit = (Target) targets.cursor;
                if (hit.kind == 0) {
                    trackStamp(1);
                    Game.playSound(
                            -1, false);
                    walker.boostPower();
                }
                if (hit.kind == 1) {
                    BlinkGameScreen.pendingBonus = 120;
                    startHint();
                    Game.playSound(
                            -1, false);
                }
            }
            if (this.cameraY + 350 < targets.cursor.posY) {
                targets.cursor.state = -1;
            }
            if (-1 == targets.cursor.state) {
                targets.removeCurrent();
                continue;
            }
            if (targets.cursor == targets.tail)
                break;
            targets.stepForward();
        }

        /** Clouds update only once they are below the player's anchor. */
        clouds.resetToHead();
        while (null != clouds.cursor) {
            // A cloud updates only once it is below the player's anchor in world space.
            if (clouds.cursor.posY > walker.lastY
					+ this.cameraY) {
                clouds.cursor.update();
            }
            if (-1 == clouds.cursor.state) {
                // removeCurrent moves to the next node, not yet updated, or back to the one
                // before at the tail.
                boolean last = clouds.cursor == clouds.tail;
                clouds.removeCurrent();
                if (!last)
                    continue;
            }
            if (clouds.cursor == clouds.tail)
                return;
            clouds.stepForward();
        }
    }

    /** Paints the targets and removes those whose state is -1. */
    private void drawTargets() {
        targets.resetToHead();
        while (null != targets.cursor) {
            targets.cursor.draw(Game.graphics, cameraX,
					this.cameraY);
            if (-1 == targets.cursor.state) {
                targets.removeCurrent();
                continue;
            }
            if (targets.cursor == targets.tail)
                return;
            targets.stepForward();
        }
    }

    /** Paints the platform lines plus pickups and clouds. */
    private void drawPlatforms() {
        for (enemies.resetToHead(); null != enemies.cursor; enemies
                .stepForward()) {
            enemies.cursor.draw(Game.graphics, cameraX, cameraY);
            if (enemies.cursor == enemies.tail)
                break;
        }

        clouds.resetToHead();
        while (null != clouds.cursor) {
            clouds.cursor.draw(Game.graphics, cameraX, this.cameraY);
            if (-1 == clouds.cursor.state) {
                clouds.removeCurrent();
                continue;
            }
            if (clouds.cursor == clouds.tail)
                break;
            clouds.stepForward();
        }

        int px = 400;
        int py = 0;
        // The lines are walked from tail to head. A segment is drawn when either end lies in rows
        // 0..128 for the top line.
        topPlatforms.moveToTail();
        while (null != topPlatforms.cursor) {
            if (400 == px) {
                px = topPlatforms.cursor.posX
                        - this.cameraX;
                py = topPlatforms.cursor.posY
                        - this.cameraY;
            } else {
                int cx = topPlatforms.cursor.posX
                        - this.cameraX;
                int cy = topPlatforms.cursor.posY
                        - this.cameraY;
                if (0 <= py || 0 <= cy) {
                    if (128 >= py || 128 >= cy) {
                        Game.graphics.setColor(3461618);
                        Game.graphics.drawLine(
                                toScreenX(px, py) - 1,
                                py, toScreenX(cx, cy) - 1, cy);
                        Game.graphics.drawLine(
                                toScreenX(px, py) + 1,
                                py, toScreenX(cx, cy) + 1, cy);
                        Game.graphics.setColor(16777215);
                        Game.graphics.drawLine(toScreenX(px, py), py,
                                toScreenX(cx, cy), cy);
                        // The point sprite frame cycles 0..2 with posY. abs is needed because posY
                        // is usually negative, and % keeps the sign.
                        mainSprite.drawPlain(Game.graphics, 0
                                        + Math.abs(topPlatforms.cursor.posY
                                                % 3),
                                toScreenX(cx,
                                        cy), cy);
                    }
                }
                px = cx;
                py = cy;
            }
            if (-1 == topPlatforms.cursor.state) {
                topPlatforms.removeCurrent();
                continue;
            }
            if (topPlatforms.cursor == topPlatforms.head)
                break;
            topPlatforms.stepBack();
        }

        int px2 = 400;
        int py2 = 0;
        bottomPlatforms.moveToTail();
        while (null != bottomPlatforms.cursor) {
            if (400 == px2) {
                px2 = bottomPlatforms.cursor.posX
                        - this.cameraX;
                py2 = bottomPlatforms.cursor.posY
                        - this.cameraY;
            } else {
                int cx2 = bottomPlatforms.cursor.posX
                        - this.cameraX;
                int cy2 = bottomPlatforms.cursor.posY
                        - this.cameraY;
                if (0 <= py2 || 0 <= cy2) {
                    // The lower line uses rows 0..320 instead of 128.
                    if (320 >= py2 || 320 >= cy2) {
                        Game.graphics.setColor(3461618);
                        Game.graphics.drawLine(
                                toScreenX(px2, py2) - 1,
                                py2, toScreenX(cx2, cy2) - 1,
                                cy2);
                        Game.graphics.drawLine(
                                toScreenX(px2, py2) + 1,
                                py2, toScreenX(cx2, cy2) + 1,
                                cy2);
                        Game.graphics.setColor(16777215);
                        Game.graphics.drawLine(toScreenX(px2, py2), py2,
                                toScreenX(cx2, cy2), cy2);
                        mainSprite.drawPlain(Game.graphics, 0
                                        + Math.abs(bottomPlatforms.cursor.posY
                                                % 3),
                                toScreenX(cx2,
                                        cy2), cy2);
                    }
                }
                px2 = cx2;
                py2 = cy2;
            }
            if (-1 == bottomPlatforms.cursor.state) {
                bottomPlatforms.removeCurrent();
                continue;
            }
            if (bottomPlatforms.cursor == bottomPlatforms.head)
                break;
            bottomPlatforms.stepBack();
        }

        /** Clouds below the camera top are drawn again over the lines. */
        for (clouds.resetToHead(); null != clouds.cursor; clouds
                .stepForward()) {
            if (clouds.cursor.posY > cameraY) {
                clouds.cursor.draw(Game.graphics, cameraX, this.cameraY);
            }
            if (clouds.cursor == clouds.tail)
                return;
        }
    }

    /** Paints the shadows of both platform lines, shifted 5px right. */
    private void drawShadows() {
        int px = 400;
        int py = 0;
        topPlatforms.moveToTail();
        while (null != topPlatforms.cursor) {
            if (400 == px) {
                px = topPlatforms.cursor.posX
                        - this.cameraX;
                py = topPlatforms.cursor.posY
                        - this.cameraY;
            } else {
                int cx = topPlatforms.cursor.posX
                        - this.cameraX;
                int cy = topPlatforms.cursor.posY
                        - this.cameraY;
                if (0 <= py || 0 <= cy) {
                    if (128 >= py || 128 >= cy) {
                        Game.graphics.setColor(41177);
                        // The shadow is the same three-pixel-wide stroke as the line, offset 5 px
                        // right and drawn before everything else.
                        Game.graphics.drawLine(
                                toScreenX(px, py) - 1 + 5,
                                py, toScreenX(cx, cy) - 1
                                        + 5,
                                cy);
                        Game.graphics.drawLine(toScreenX(px, py)
                                + 5, py,
                                toScreenX(cx, cy) + 5, cy);
                        Game.graphics.drawLine(
                                toScreenX(px, py) + 1 + 5,
                                py, toScreenX(cx, cy) + 1
                                        + 5, cy);
                    }
                }
                px = cx;
                py = cy;
            }
            if (-1 == topPlatforms.cursor.state) {
                topPlatforms.removeCurrent();
                continue;
            }
            if (topPlatforms.cursor == topPlatforms.head)
                break;
            topPlatforms.stepBack();
        }

        int px2 = 400;
        int py2 = 0;
        bottomPlatforms.moveToTail();
        while (null != bottomPlatforms.cursor) {
            if (400 == px2) {
                px2 = bottomPlatforms.cursor.posX
                        - this.cameraX;
                py2 = bottomPlatforms.cursor.posY
                        - this.cameraY;
            } else {
                int cx2 = bottomPlatforms.cursor.posX
                        - this.cameraX;
                int cy2 = bottomPlatforms.cursor.posY
                        - this.cameraY;
                if (0 <= py2 || 0 <= cy2) {
                    if (320 >= py2 || 320 >= cy2) {
                        Game.graphics.setColor(41177);
                        Game.graphics.drawLine(
                                toScreenX(px2, py2) - 1 + 5,
                                py2, toScreenX(cx2, cy2)
                                        - 1 + 5,
                                cy2);
                        Game.graphics.drawLine(toScreenX(px2, py2)
                                + 5, py2,
                                toScreenX(cx2, cy2) + 5,
                                cy2);
                        Game.graphics.drawLine(toScreenX(px2, py2)
                                + 1 + 5,
                                py2, toScreenX(cx2, cy2) + 1
                                        + 5, cy2);
                    }
                }
                px2 = cx2;
                py2 = cy2;
            }
            if (-1 == bottomPlatforms.cursor.state) {
                bottomPlatforms.removeCurrent();
                continue;
            }
            if (bottomPlatforms.cursor == bottomPlatforms.head)
                return;
            bottomPlatforms.stepBack();
        }
    }

    /**
     * Tests whether the segment crosses the player's row close to the
     * player, or the meter's row close to the meter.
     */
    private boolean segmentHitsPlayer(int x1, int y1, int x2, int y2) {
        // Only a segment whose first point is at or below the player's row and whose second point
        // is at or above it can hit. A segment lying flat on that row is skipped by the
        // zero-height checks below.
        if (y1 < this.walker.posY)
            return false;
        if (y2 > this.walker.posY)
            return false;
        if (0 != y2 - y1) {
            // Linear interpolation of the segment's x at the player's row. Integer division
            // truncates toward zero.
            int crossX = x1 + (x2 - x1)
                    * (walker.posY - y1) / (y2 - y1);
            // A squared distance under 500 means the crossing lies within about 22 px of the
            // player's x.
            if (500 > (walker.posX - cameraX - crossX)
                    * (walker.posX - cameraX - crossX))
                return true;
        }

        // The second test repeats the crossing check 10 px below the meter position. Only the
        // upper bound is checked here; the lower bound is the same centerY test made above.
        if (0 != y2 - y1) {
            if (y1 < walker.meter.meterY + 10)
                return false;
            int crossX = x1 + (x2 - x1)
                    * (walker.meter.meterY + 10 - y1) / (y2
                            - y1);
            if (500 > (walker.meter.meterX - cameraX
                    - crossX)
                    * (walker.meter.meterX - cameraX
                            - crossX))
                return true;
        }
        return false;
    }

    /** Projects an x at screen row y onto the perspective-scaled screen x. */
    static int toScreenX(int x, int y) {
        // Column 64 maps to itself, and the scale is 140*(y+302)/600 percent. At row 128 that is
        // 60200/600 = 100, so x is unchanged; at row 0 it is 70, so x=0 maps to 64 - 44 = 20; at
        // row 298 it is 140, so x=0 maps to 64 - 89 = -25.
        return 64 + (x - 64) * (140 * (y + 302) / 600) / 100;
    }
}
