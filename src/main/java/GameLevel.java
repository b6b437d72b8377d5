/**
 * Runs one playable screen in which a hero circles targets, launches off them, is caught by
 * others, and climbs while the camera follows. Targets, orbiting bullets, flashes and puffs live
 * in fixed pools of parallel arrays indexed by slot, each with a used or alive flag. update drives
 * a screenState machine: 1007 loads resources, setState(1000) rebuilds the pools and the level,
 * and the running states update targets and flashes, then updateGame, then updateBullets.
 * updateGame moves the hero through phase 0 (orbit), phase 1 (flight, capture, spiral) and phases
 * 2 and 3, which lead to state 1008. paint draws everything shifted by offsetX and offsetY, and
 * some countdowns also advance there.
 */
final class GameLevel extends BlinkGameScreen {
    /**
     * Flight fuel. addCharge caps it at 80 and setPhase(1) refills it to 80. Each free-flight tick
     * drains it and turns it into pull, and once it is no longer positive the flight ends in phase
     * 3.
     */
    int charge;
    /**
     * Level to build on the next setState(1000). restartLevel, resume and selectLevel set it.
     */
    int startLevel;
    /**
     * Targets use the parallel arrays from alive down to frames, 60 slots each. A slot is free
     * while alive is false, and spawnTarget or spawnMovingTarget take the first free one.
     */
    boolean[] alive;
    int[] posX;
    int[] posY;
    /**
     * Current rotation of each target. moveTarget advances it by spin on every call and compares
     * it with goal to count hits.
     */
    int[] heading;
    int[] radius;
    int[] spin;
    int[] hits;
    /**
     * Angle at which the hero last landed on the target, or -1 from spawn. While launched is set,
     * moveTarget decrements hits each time heading sweeps past it.
     */
    int[] goal;
    /**
     * 0 is normal and moving, and 1 means being destroyed (set by setHit). 2 and 3 come from a
     * spin of 360 or 359 at spawn. updateTargets handles only 0 and 1, so 2 and 3 never move and
     * are drawn by drawHitEffects.
     */
    int[] states;
    int[] ages;
    /**
     * Set when the hero lands on the target and cleared by setPhase(1) when it leaves. Hits
     * therefore only count down while the hero rides the target.
     */
    boolean[] launched;
    /**
     * Data for moving targets. directions 0 lowers the coordinate and 1 raises it. steps is the
     * distance per tick (0 for fixed targets), ranges the half travel, axes 0 for x and 1 for y,
     * and homePos the start coordinate.
     */
    int[] directions;
    int[] steps;
    int[] ranges;
    int[] axes;
    int[] homePos;
    /**
     * Idle animation frame per target, random at spawn. While the hero stands on that target it is
     * replaced by the hero's frame.
     */
    int[] frames;
    /**
     * True once a target has captured the hero in flight. updateGame then spirals the hero inward
     * instead of moving it along the launch ray.
     */
    boolean locked;
    /**
     * World position of the hero. prevX and prevY keep the previous tick's position for the
     * capture turn rate and for scrolling.
     */
    int curX;
    int curY;
    int prevX;
    int prevY;
    /**
     * Updates since the last setPhase call. Capture waits for tick > 2, and phases 2 and 3 wait
     * for tick > 5.
     */
    int tick;
    int phase;
    /**
     * The hero's angle around the current target in phase 0, or the flight direction from
     * lastX/lastY in phase 1.
     */
    int angle;
    /**
     * Degrees per tick while spiralling in after a capture. It is twice the angular step seen at
     * the moment of capture.
     */
    int turnRate;
    int orbitRadius;
    /**
     * computeAim sets aimDirection to the sector of the direction opposite angle and feeds it to
     * hero.moveWithAngle. launchDirection keeps the value it had at launch.
     */
    int aimDirection = 0;
    int directionCount = 0;
    int launchDirection = 0;
    int throwTimer = 0;
    int aimAngle = 0;
    boolean chargeLow;
    /**
     * Slot of the target the hero stands on or spirals toward. It is -1 during free flight after
     * setPhase(1).
     */
    int target;
    /**
     * Origin of the flight ray. setPhase(1) sets it to the launch point, and a capture sets it to
     * the capturing target's centre.
     */
    int lastX;
    int lastY;
    /**
     * Distance travelled along the flight ray beyond the 4-pixel start, summed from charge/5 on
     * each free-flight tick.
     */
    int pull;
    /**
     * Bullets use parallel arrays of 60 slots. bulletMode 0 orbits and can hit; mode 1 is a short
     * pause after a hit.
     */
    boolean[] bulletUsed;
    int[] bulletX;
    int[] bulletY;
    int[] bulletOwner;
    int[] bulletAngle;
    int[] bulletHitRadius;
    int[] bulletOrbit;
    int[] bulletTurn;
    int[] bulletMode;
    int[] bulletAge;
    boolean[] puffUsed;
    int[] puffLife;
    int[] puffX;
    int[] puffY;
    boolean[] flashUsed;
    int[] flashDrawX;
    int[] flashDrawY;
    int[] flashMode;
    int[] flashAge;
    int[] flashX;
    int[] flashY;
    int[] flashAngle;
    int[] flashRadius;
    int[] flashMaxRadius;
    int[] flashSpin;
    int[] flashTarget;
    /**
     * Camera shift added to every world coordinate when drawing. A larger offsetY moves the world
     * down on screen.
     */
    int offsetY;
    int offsetX;
    /**
     * World y at which the next loaded group of level entries begins. It is set to 100 before the
     * first loadLevel and carried forward by each group, so a level loaded in state 1005 continues
     * from where the previous one ended.
     */
    int horizon;
    /**
     * Target left at the last launch. updateTargets never culls it for being off the bottom, and
     * resetToSpawn returns the hero to it.
     */
    int lastTarget;
    /**
     * Smallest curY/3 reached so far. trackHeight uses it to award points only for new height.
     */
    int bestHeight;
    /**
     * Target playing the landing animation, or -1. landTimer counts its three painted frames down,
     * and landFrame picks the animation from the hero's aim.
     */
    public int landedTarget = -1;
    public int landFrame;
    public int landTimer;
    public int launchTimer;
    public int departedTarget = -1;
    public int launchFrame;
    /**
     * Where drawPlayer draws the flight effect. It is taken from hero.posX/posY after each draw,
     * so the effect trails the hero by one paint.
     */
    public int drawX;
    public int drawY;
    /**
     * Updates spent in state 1007 before the next loading step runs.
     */
    int loadWait = 0;
    /**
     * Sum of upward scrolling since loadLevel reset it. paint passes it to drawBar together with
     * totalOffset.
     */
    int scrollY;

    /**
     * Allocates 10 flash slots. Only setState(1000) calls this, so any live flash is discarded
     * when the level is rebuilt.
     */
    private void initFlashes() {
        this.flashUsed = new boolean[10];
        this.flashDrawX = new int[10];
        this.flashDrawY = new int[10];
        this.flashMode = new int[10];
        this.flashAge = new int[10];
        this.flashX = new int[10];
        this.flashY = new int[10];
        this.flashAngle = new int[10];
        this.flashRadius = new int[10];
        this.flashMaxRadius = new int[10];
        this.flashSpin = new int[10];
        this.flashTarget = new int[10];
    }

    /**
     * Takes the first of 10 free slots. If none is free the flash is dropped. index must be a live
     * target, because the flash follows posX[index]/posY[index] every update.
     */
    private void spawnFlash(int x, int y, int angle, int spin, int index) {
        int slot = 0;
        while (slot < 10) {
            if (this.flashUsed[slot]) {
                ++slot;
                continue;
            }
            this.flashUsed[slot] = true;
            this.flashX[slot] = x;
            this.flashY[slot] = y;
            this.flashAngle[slot] = angle;
            this.flashAge[slot] = 0;
            this.flashMode[slot] = 0;
            this.flashRadius[slot] = 5;
            // The flash grows to 30 pixels beyond the target's rim. With radius 18 the maximum is
            // 48: the radius runs 5, 8, ... 47, 50, and updateFlashes then clamps 50 back to 48.
            this.flashMaxRadius[slot] = this.radius[index] + 30;
            this.flashTarget[slot] = index;
            // Pushes spin 5 further from zero so the flash always turns. A spin of 0 becomes +5.
            this.flashSpin[slot] = (spin < 0) ? (spin - 5) : (spin + 5);
            this.flashDrawX[slot] = Game.angleY(this.flashX[slot], this.flashAngle[slot], this.flashRadius[slot]);
            this.flashDrawY[slot] = Game.angleX(this.flashY[slot], this.flashAngle[slot], this.flashRadius[slot]);
            return;
        }
    }

    /**
     * Restarts the age so the next mode's threshold counts from the switch.
     */
    private void setFlashMode(int slot, int mode) {
        this.flashAge[slot] = 0;
        this.flashMode[slot] = mode;
    }

    private void updateFlashes() {
        int slot = 0;
        while (slot < 10) {
            if (this.flashUsed[slot]) {
                ++this.flashAge[slot];
                this.flashX[slot] = this.posX[this.flashTarget[slot]];
                this.flashY[slot] = this.posY[this.flashTarget[slot]];
                // Mode 0 widens the ring by 3 per update and then holds. The clamp branch resets
                // age, so the hold count starts only once the radius equals flashMaxRadius
                // exactly.
                if (this.flashMode[slot] == 0) {
                    if (this.flashRadius[slot] < this.flashMaxRadius[slot]) {
                        this.flashRadius[slot] += 3;
                    } else if (this.flashRadius[slot] > this.flashMaxRadius[slot]) {
                        this.flashRadius[slot] = this.flashMaxRadius[slot];
                        this.flashAge[slot] = 0;
                    } else if (this.flashAge[slot] > 10) {
                        this.setFlashMode(slot, 1);
                    }
                } else {
                    // Mode 1 circles the target at flashSpin degrees per update at a fixed radius.
                    this.flashAngle[slot] += this.flashSpin[slot];
                    this.flashAngle[slot] = Game.normalizeAngle(this.flashAngle[slot]);
                    // After 40 orbiting ticks the flash destroys its target through setHit mode 1
                    // and frees its slot. With Settings.invincible set it keeps orbiting until
                    // the target dies.
                    if (this.flashAge[slot] > 40 && !Settings.invincible) {
                        this.setHit(this.flashTarget[slot], 1);
                        this.flashUsed[slot] = false;
                    }
                    // setHit leaves alive set, so this check catches targets that updateTargets
                    // has removed, including those culled below the screen.
                    if (!this.alive[this.flashTarget[slot]]) {
                        this.flashUsed[slot] = false;
                    }
                }
                // Draw positions are computed after the move, so drawFlashes paints the current
                // ring point.
                this.flashDrawX[slot] = Game.angleY(this.flashX[slot], this.flashAngle[slot], this.flashRadius[slot]);
                this.flashDrawY[slot] = Game.angleX(this.flashY[slot], this.flashAngle[slot], this.flashRadius[slot]);
            }
            ++slot;
        }
    }

    private void drawFlashes() {
        int slot = 0;
        while (slot < 10) {
            if (this.flashUsed[slot]) {
                // flashAge also advances here. The hold (>10) and orbit (>40) thresholds in
                // updateFlashes therefore count paint calls as well as updates.
                ++this.flashAge[slot];
                super.renderer.drawIndexed(Game.graphics, 0, this.flashDrawX[slot] + this.offsetX, this.flashDrawY[slot] + this.offsetY);
            }
            ++slot;
        }
    }

    /**
     * Three puff slots. A puff is requested on every free-flight update and each one lives five
     * updates, so the pool fills and spawnPuff drops some requests.
     */
    private void initPuffs() {
        this.puffUsed = new boolean[3];
        this.puffLife = new int[3];
        this.puffX = new int[3];
        this.puffY = new int[3];
    }

    private void spawnPuff(int x, int y) {
        int k = 0;
        while (k < 3) {
            if (this.puffUsed[k]) {
                ++k;
                continue;
            }
            this.puffUsed[k] = true;
            this.puffLife[k] = 5;
            this.puffX[k] = x;
            this.puffY[k] = y;
            return;
        }
    }

    private void updatePuffs() {
        int q = 0;
        while (q < 3) {
            if (this.puffUsed[q]) {
                // Life counts down by one per update, and the slot is freed when it reaches 0.
                --this.puffLife[q];
                if (this.puffLife[q] == 0) {
                    this.puffUsed[q] = false;
                }
            }
            ++q;
        }
    }

    private void drawPuffs() {
        int q = 0;
        while (q < 3) {
            if (this.puffUsed[q]) {
                Game.graphics.setColor(16777215);
                // Draws an ellipse centred on the puff, 4×life wide and 2×life high, so it shrinks
                // as life falls. Life 5 gives 20 by 10.
                Game.graphics.fillArc(this.puffX[q] + this.offsetX - this.puffLife[q] * 2, this.puffY[q] + this.offsetY - this.puffLife[q], this.puffLife[q] * 4, this.puffLife[q] * 2, 0, 360);
            }
            ++q;
        }
    }

    /**
     * Only the upper bound is enforced. A negative amount can take charge below zero, which
     * updateGame treats as out of charge.
     */
    private void addCharge(int amt) {
        this.charge += amt;
        if (this.charge > 80) {
            this.charge = 80;
        }
    }

    /**
     * 60 bullet slots, cleared on each setState(1000).
     */
    private void initBullets() {
        this.bulletUsed = new boolean[60];
        this.bulletX = new int[60];
        this.bulletY = new int[60];
        this.bulletOwner = new int[60];
        this.bulletAngle = new int[60];
        this.bulletTurn = new int[60];
        this.bulletOrbit = new int[60];
        this.bulletHitRadius = new int[60];
        this.bulletMode = new int[60];
        this.bulletAge = new int[60];
    }

    /**
     * Claims the first free slot of 60 and returns it, or -1 when all are in use. The arguments
     * are the owner, the orbit radius around the owner (bulletOrbit), the per-tick turn source
     * (bulletTurn, halved each tick), the hit radius (bulletHitRadius) and the start angle
     * (bulletAngle).
     */
    private int spawnBullet(int owner, int orbit, int turn, int hitRadius, int startAngle) {
        int slot = 0;
        while (slot < 60) {
            if (!this.bulletUsed[slot]) {
                this.bulletUsed[slot] = true;
                this.bulletOwner[slot] = owner;
                // bulletOrbit is passed to angleX/angleY as the distance from the owner's centre.
                this.bulletOrbit[slot] = orbit;
                this.bulletTurn[slot] = turn;
                this.bulletHitRadius[slot] = hitRadius;
                this.bulletAngle[slot] = startAngle;
                // Places the bullet on its orbit at once, so it sits in position before its first
                // update.
                this.bulletX[slot] = Game.angleX(this.posX[owner], this.bulletAngle[slot], this.bulletOrbit[slot]);
                this.bulletY[slot] = Game.angleY(this.posY[owner], this.bulletAngle[slot], this.bulletOrbit[slot]);
                this.setBulletMode(slot, 0);
                return slot;
            }
            ++slot;
        }
        return -1;
    }

    private void spawnBulletRing(int size, int owner, int count, int turn) {
        int i = 0;
        final int startAngle = Game.random(360);
        // count must be nonzero or this division throws ArithmeticException. spawnTarget only
        // calls this when its ring count is nonzero, and spawnMovingTarget passes Game.random(2)
        // + 1. With count 3, stepAngle is 120, so bullets sit at start, start+120 and start+240.
        final int stepAngle = 360 / count;
        while (i < count) {
            // Each ring bullet gets hit radius 10 and an orbit distance from radiusForSize, e.g.
            // 73 for sizes 1, 10 and 13. The -1 result of spawnBullet is not checked, so bullets
            // beyond a full pool are simply not created.
            this.spawnBullet(owner, radiusForSize(size), turn, 10, Game.normalizeAngle(startAngle + i * stepAngle));
            ++i;
        }
    }

    /**
     * The three size families 1..3, 10..12 and 13..15 share orbit distances. Any other size yields
     * -1.
     */
    private static int radiusForSize(int size) {
        switch (size) {
            case 1:
            case 10:
            case 13: {
                return 73;
            }
            case 2:
            case 11:
            case 14: {
                return 58;
            }
            case 3:
            case 12:
            case 15: {
                return 44;
            }
            default: {
                return -1;
            }
        }
    }

    private void setBulletMode(int slot, int mode) {
        this.bulletAge[slot] = 0;
        this.bulletMode[slot] = mode;
    }

    private void updateBullets() {
        int slot = 0;
        while (slot < 60) {
            if (this.bulletUsed[slot]) {
                ++this.bulletAge[slot];
                switch (this.bulletMode[slot]) {
                    case 0: {
                        // The turn is halved with integer division on each update, so a turn of 8
                        // advances 4 degrees and a turn of 1 does not move.
                        this.bulletAngle[slot] = Game.addAngle(this.bulletAngle[slot], this.bulletTurn[slot] / 2);
                        this.bulletX[slot] = Game.angleX(this.posX[this.bulletOwner[slot]], this.bulletAngle[slot], this.bulletOrbit[slot]);
                        this.bulletY[slot] = Game.angleY(this.posY[this.bulletOwner[slot]], this.bulletAngle[slot], this.bulletOrbit[slot]);
                        // Bullets can hit only while the hero is in flight. The test distance is
                        // hitRadius + 4, which is 14 for ring bullets.
                        if (this.phase == 1 && Game.isNear(this.bulletX[slot], this.bulletY[slot], this.curX, this.curY, this.bulletHitRadius[slot] + 4)) {
                            if (!Settings.invincible) {
                                Game.playSound(-1, false);
                                if (this.screenState != 1009) {
                                    this.setPhase(2);
                                }
                            }
                            // The bullet switches to mode 1 even when invincible, so it cannot hit
                            // again at once.
                            this.setBulletMode(slot, 1);
                            hero.startTimer(2048, 10);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        // In mode 1 the bullet's position is not updated. bulletAge restarts at 0,
                        // and orbiting resumes on the sixth update.
                        if (this.bulletAge[slot] > 5) {
                            this.setBulletMode(slot, 0);
                            break;
                        }
                        break;
                    }
                }
            }
            ++slot;
        }
    }

    private void drawBullets() {
        super.renderer.setPalette(GameData2.variant == 0 ? 0 : 1);
        int slot = 0;
        while (slot < 60) {
            // Bullets are skipped unless inView accepts them with a 30-pixel margin.
            if (this.bulletUsed[slot] && BlinkGameScreen.inView(this.bulletX[slot] + this.offsetX, this.bulletY[slot] + this.offsetY, 30)) {
                super.renderer.drawAnimated(Game.graphics, 1, Clock.frame, this.bulletX[slot] + this.offsetX, this.bulletY[slot] + this.offsetY);
            }
            ++slot;
        }
    }

    private void resetScroll() {
        this.offsetX = 0;
        // Baseline camera: no horizontal shift and the world moved 50 pixels down.
        this.offsetY = 50;
    }

    private void scrollWithPlayer(int x, int y, int prevX, final int prevY) {
        // dx and dy are positive when the hero moved left or up since the last tick.
        final int dx = prevX - x;
        final int dy = prevY - y;
        // Only upward movement scrolls. scrollY accumulates the same amount for the progress bar,
        // and moving down never scrolls the view back here.
        if (dy > 0) {
            this.offsetY += dy;
            this.scrollY += dy;
        }
        // Inside x 68..90 the player is kept at Game.centerX. Outside that band offsetX pins to
        // 25 or -45, the same limits clampScroll eases toward.
        if (x >= 68 && x <= 90) {
            this.offsetX += dx;
            if (x + this.offsetX != Game.centerX) {
                this.offsetX = Game.centerX - x;
            }
        } else if (x > 90) {
            this.offsetX = -45;
        } else if (x < 68) {
            this.offsetX = 25;
        }
    }

    private void clampScroll() {
        // Eases the target's screen y toward 100 by 10 pixels per call without overshoot. Example:
        // posY 200 with offsetY -50 puts it at 150; one call gives offsetY -60 and a screen y of
        // 140.
        if (this.posY[this.target] + this.offsetY < 100) {
            this.offsetY += 10;
            if (this.posY[this.target] + this.offsetY > 100) {
                this.offsetY = 100 - this.posY[this.target];
            }
        } else if (this.posY[this.target] + this.offsetY > 100) {
            this.offsetY -= 10;
            if (this.posY[this.target] + this.offsetY < 100) {
                this.offsetY = 100 - this.posY[this.target];
            }
        }
        // Moves offsetX 10 per call toward 25 or -45 when the target sits at x ≤ 68 or x ≥ 90.
        // Between those values it leaves offsetX alone.
        if (this.posX[this.target] <= 68) {
            if (this.offsetX < 25) {
                this.offsetX += 10;
                if (this.offsetX > 25) {
                    this.offsetX = 25;
                }
            }
        } else if (this.posX[this.target] >= 90 && this.offsetX > -45) {
            this.offsetX -= 10;
            if (this.offsetX < -45) {
                this.offsetX = -45;
            }
        }
    }

    /**
     * Places the hero at (x, y) on targetIndex in phase 0 with angle 90 and clears the flight
     * state. originX and originY become lastX and lastY.
     */
    private void start(int x, int y, int targetIndex, int originX, int originY) {
        this.curX = x;
        this.curY = y;
        // The trackHeight call that setState(1000) makes right after this overwrites the value.
        this.bestHeight = y - 87;
        this.tick = 0;
        this.phase = 0;
        this.angle = 90;
        this.target = targetIndex;
        this.lastX = originX;
        this.lastY = originY;
        this.pull = 0;
        hero.setState(128);
        hero.setMode(16);
        hero.setTrailVisible(false);
        hero.reset();
        Hero.debugMode = true;
        Hero.debugMode = false;
        this.departedTarget = -1;
        this.landedTarget = -1;
        BlinkGameScreen.pendingBonus = 0;
    }

    /**
     * Only phase 0 reacts. Either of two key codes starts the timer, enters phase 1 and plays a
     * sound, and handleInput calls this only in state 1001.
     */
    private void checkLaunch() {
        switch (this.phase) {
            case 0: {
                if (Game.keyCode == -5 || Game.keyCode == 53) {
                    this.beginTimer();
                    this.setPhase(1);
                    Game.playSound(-1, false);
                }
                break;
            }
        }
    }

    /**
     * This is a running minimum of curY/3. Only upward progress (a smaller value) adds half the
     * gain to roundPoints. State 1000 just seeds the value so the first placement awards nothing.
     */
    private void trackHeight(final int value) {
        if (this.screenState == 1000) {
            this.bestHeight = value;
            return;
        }
        final int d = this.bestHeight - value;
        if (d > 0) {
            super.roundPoints = BlinkGameScreen.scaledValue(super.roundPoints, d / 2);
            this.bestHeight = value;
        }
    }

    /**
     * aimAngle is angle turned by 180 and kept within 360. Example: angle 200 gives 380, so
     * aimAngle becomes 180 - 160 = 20.
     */
    private void computeAim() {
        this.aimAngle = 0;
        if (this.angle + 180 > 360) {
            this.aimAngle = 180 - (360 - this.angle);
        } else {
            this.aimAngle = this.angle + 180;
        }
        // directionCount is set to 32 as a side effect. In integer math 360/32 is 11, so the
        // divisor is 12 and aimDirection falls in 1..31. Example: angle 90 gives aimAngle 270 and
        // aimDirection 23. Angle 270 gives aimAngle 90 and aimDirection 8.
        this.aimDirection = Math.abs(this.aimAngle / Math.abs(360 / (this.directionCount = 32) + 1)) + 1;
    }

    /**
     * Advances the hero one tick by phase. It then always recentres the hero sprite and updates
     * height scoring.
     */
    private void updateGame() {
        ++this.tick;
        switch (this.phase) {
            case 0: {
                this.prevX = this.curX;
                this.prevY = this.curY;
                // dir is ±1 and picks whether the hero circles with or against the target's spin.
                // The choice depends on whether the last launchDirection lay in 8..23.
                final int dir = (this.launchDirection >= 8 && this.launchDirection <= 23) ? ((this.spin[this.target] < 0) ? -1 : 1) : ((this.spin[this.target] > 0) ? -1 : 1);
                // The hero turns at 80 percent of the target's spin with integer rounding. Spin 5
                // gives 4 degrees per tick and spin 1 gives 0.
                this.angle = Game.addAngle(this.angle, this.spin[this.target] * dir * 80 / 100);
                // The hero stands 4 pixels outside the target's rim.
                this.curX = Game.angleX(this.posX[this.target], this.angle, this.radius[this.target] + 4);
                this.curY = Game.angleY(this.posY[this.target], this.angle, this.radius[this.target] + 4);
                this.clampScroll();
                this.computeAim();
                // Hero mode 16 or 1 follows the sign of the turning sense.
                if (this.spin[this.target] * dir < 0) {
                    hero.setMode(16);
                } else {
                    hero.setMode(1);
                }
                hero.moveWithAngle(this.aimDirection, this.curX, this.curY);
                break;
            }
            case 1: {
                this.prevX = this.curX;
                this.prevY = this.curY;
                // throwTimer is 0 after setPhase(1). The first flight tick therefore sets the hero
                // angle 8 sectors away from launchDirection on the side given by its mode, and
                // raising throwTimer stops this for the rest of the flight.
                if (this.throwTimer <= 0) {
                    if (16 != hero.mode) {
                        hero.setAngle((this.launchDirection + 32 - 8) % 32);
                    } else {
                        hero.setAngle((this.launchDirection + 8) % 32);
                    }
                    this.throwTimer += 2;
                }
                if (!this.locked) {
                    if (this.charge > 0) {
                        // Each free-flight tick adds charge/5 to pull and drains half of that from
                        // charge. Example: charge 80 gives n 16, charge 72 and pull 16; the next
                        // tick gives n 14, charge 65 and pull 30.
                        final int n = this.charge / 5;
                        // Below a charge of 10 the half is 0, so 100 is taken instead. Charge 9
                        // becomes -91, and the next tick ends the flight.
                        if (n / 2 == 0) {
                            this.addCharge(-100);
                        } else {
                            this.addCharge(-n / 2);
                        }
                        this.spawnPuff(this.curX, this.curY);
                        this.pull += n;
                        // The position lies 4 + pull along angle from lastX/lastY, a straight ray
                        // from the launch point.
                        this.curX = Game.angleX(this.lastX, this.angle, 4 + this.pull);
                        this.curY = Game.angleY(this.lastY, this.angle, 4 + this.pull);
                    } else if (this.screenState != 1009) {
                        this.setPhase(3);
                        Game.playSound(-1, false);
                        hero.startTimer(4096, 10);
                    }
                    int i = 0;
                    while (i < 60) {
                        // The target just left is excluded until launchTimer clears departedTarget,
                        // which takes 10 paint frames. The first two flight ticks never capture.
                        if (this.departedTarget != i) {
                            if (this.alive[i]) {
                                if (this.states[i] == 0) {
                                    if (this.tick > 2) {
                                        final int dx = this.curX - this.posX[i];
                                        final int dy = this.curY - this.posY[i];
                                        final int d2 = dx * dx + dy * dy;
                                        // Capture happens when the squared distance to a normal
                                        // live target is below 3361, just under 58 pixels from its
                                        // centre. The loop stops at the first such slot.
                                        if (d2 < 3361) {
                                            this.target = i;
                                            this.angle = Game.angleBetween(this.posX[i], this.posY[i], this.curX, this.curY);
                                            final int prevAngle = Game.angleBetween(this.posX[i], this.posY[i], this.prevX, this.prevY);
                                            // turnRate doubles the angular step between the
                                            // previous and current position. A 6-degree step gives
                                            // 12 degrees per tick.
                                            this.turnRate = (this.angle - prevAngle) * 2;
                                            this.orbitRadius = Game.sqrt(d2);
                                            this.lastX = this.posX[i];
                                            this.lastY = this.posY[i];
                                            this.locked = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        ++i;
                    }
                } else {
                    // Charge is not drained while locked, so shrink stays the same on every tick.
                    // Fast spirals (|turnRate| > 30) shrink by charge/10 but by at least 2, and
                    // slower ones by charge/5; charge 65 gives 6 or 13.
                    int shrink = 0;
                    if (Math.abs(this.turnRate) > 30) {
                        shrink = this.charge / 10;
                        if (shrink < 2) {
                            shrink = 2;
                        }
                    } else {
                        shrink = this.charge / 5;
                    }
                    this.orbitRadius -= shrink;
                    this.angle = Game.normalizeAngle(this.angle + this.turnRate);
                    this.curX = Game.angleX(this.posX[this.target], this.angle, this.orbitRadius);
                    this.curY = Game.angleY(this.posY[this.target], this.angle, this.orbitRadius);
                    final int dx = this.curX - this.posX[this.target];
                    final int dy = this.curY - this.posY[this.target];
                    final int d = dx * dx + dy * dy;
                    final int minRadius = (this.radius[this.target] + 4) * (this.radius[this.target] + 4);
                    // Landing happens when the spiral reaches the radius + 4 ring. The hero is
                    // snapped onto that ring and the target's centre becomes the new origin.
                    if (d <= minRadius) {
                        Game.spinSpeed = this.spin[this.target];
                        this.angle = Game.angleBetween(this.posX[this.target], this.posY[this.target], this.curX, this.curY);
                        this.curX = Game.angleX(this.posX[this.target], this.angle, this.radius[this.target] + 4);
                        this.curY = Game.angleY(this.posY[this.target], this.angle, this.radius[this.target] + 4);
                        this.lastX = this.posX[this.target];
                        this.lastY = this.posY[this.target];
                        this.setPhase(0);
                        // Storing the landing angle in goal and heading and setting launched arms
                        // moveTarget. Each turn of the target back past this angle costs one hit.
                        this.goal[this.target] = this.angle;
                        this.heading[this.target] = this.angle;
                        this.launched[this.target] = true;
                        this.landedTarget = this.target;
                        this.landTimer = 3;
                        this.computeAim();
                        this.landFrame = frameFor(this.aimDirection);
                        // Once offsetY exceeds -horizon - 100 at a landing, state 1005 loads the
                        // next level.
                        if (-this.horizon - 100 < this.offsetY) {
                            this.setState(1005);
                        }
                    }
                    // A squared distance more than 3000 beyond (radius + 4)² releases the lock.
                    // The next ticks resume the straight ray from the captured target's centre,
                    // which lastX/lastY now hold.
                    if (d > minRadius + 3000) {
                        this.locked = false;
                    }
                }
                this.scrollWithPlayer(this.curX, this.curY, this.prevX, this.prevY);
                // Leaving x -46..296 or dropping more than 10 pixels below the screen ends the
                // flight in phase 3, except in state 1009.
                if ((this.curX < -46 || this.curX > 296 || this.curY + this.offsetY > Game.screenHeight + 10) && this.screenState != 1009) {
                    this.setPhase(3);
                    hero.startTimer(4096, 10);
                }
                // chargeLow latches once per flight when charge falls below 45, and setPhase(1)
                // clears it.
                if (!this.chargeLow && this.charge < 45) {
                    this.chargeLow = true;
                    break;
                }
                break;
            }
            case 2:
            case 3: {
                // After more than 5 ticks in phase 2 or 3, the hero is recentred and state 1008
                // begins.
                if (this.tick > 5) {
                    hero.moveAndReset(this.curX, this.curY);
                    final int tx = hero.posX + this.offsetX;
                    final int ty = hero.posY + this.offsetY - 5;
                    if (tx <= Game.screenWidth && tx >= 0 && ty <= Game.screenHeight && ty >= 0) {
                        this.setState(1008);
                        break;
                    }
                    this.setState(1008);
                    break;
                }
                break;
            }
        }
        // Runs for every phase, so the hero sprite follows curX/curY and height scoring sees every
        // tick.
        hero.moveAndReset(this.curX, this.curY);
        this.trackHeight(this.curY / 3);
    }

    /**
     * Maps a 1-based direction on a 30-step cycle to one of 8 frames, rounding up. r 23 gives t 22
     * and 176/30 = 5 with a remainder, so 6. r 30 gives 8, which wraps to 0, and r 1 and r 31 give
     * 0.
     */
    private static int frameFor(int r) {
        int t = (r - 1 + 30) % 30;
        int f = t * 8 / 30;
        if (t * 8 % 30 != 0) {
            ++f;
        }
        if (f >= 8) {
            f = 0;
        }
        return f;
    }

    /**
     * Sets the phase and restarts tick. Phase 1 also performs the launch set-up, and phase 2 plays
     * a sound.
     */
    private void setPhase(int p) {
        this.phase = p;
        this.tick = 0;
        switch (this.phase) {
            case 0: {
                break;
            }
            case 1: {
                this.launched[this.target] = false;
                // departedTarget, launchTimer and launchFrame drive the 10-frame launch animation
                // on the departed target and block recapturing it.
                this.departedTarget = this.target;
                this.launchTimer = 10;
                this.launchFrame = frameFor(hero.angle);
                this.landedTarget = -1;
                this.drawX = hero.posX;
                this.drawY = hero.posY;
                this.charge = 80;
                this.angle = Game.normalizeAngle(this.angle);
                this.lastX = this.curX;
                this.lastY = this.curY;
                this.pull = 0;
                this.lastTarget = this.target;
                // target stays -1 for the whole flight until capture, so nothing may index posX or
                // spin by target in phase 1 before locked is set.
                this.target = -1;
                this.locked = false;
                this.chargeLow = false;
                this.launchDirection = this.aimDirection;
                this.throwTimer = 0;
                // Picks a hero mode from the quadrant of angle. The getMode check that follows
                // then sets the other of the two modes.
                switch (this.angle / 90) {
                    case 0: {
                        hero.setMode(16);
                        break;
                    }
                    case 1: {
                        hero.setMode(1);
                        break;
                    }
                    case 2: {
                        hero.setMode(16);
                        break;
                    }
                    case 3: {
                        hero.setMode(1);
                        break;
                    }
                }
                if (hero.getMode() == 1) {
                    hero.setMode(16);
                    break;
                }
                hero.setMode(1);
                break;
            }
            case 2: {
                Game.playSound(-1, false);
                break;
            }
        }
    }

    private void drawTrail() {
        // The trail sprite is drawn 30 pixels below the hero, only during flight.
        if (this.phase == 1) {
            super.renderer.drawPlain(Game.graphics, 24, hero.posX + this.offsetX, hero.posY + this.offsetY + 30);
        }
    }

    /**
     * Draws the hero in one of three ways: the effect sprite in state 1008, the flight sprites in
     * phase 1, or hero.paint otherwise.
     */
    private void drawPlayer() {
        super.renderer.setPalette(GameData2.variant == 0 ? 0 : 1);
        if (this.screenState == 1008) {
            hero.effectSprite.setPalette(GameData2.variant % 2);
            hero.effectSprite.drawAnchored(Game.graphics, hero.frameIndex + hero.angle, hero.posX + this.offsetX, hero.posY + this.offsetY, 20);
            hero.effectSprite.setPalette(0);
            hero.paintText(Game.graphics, -this.offsetX, -this.offsetY);
            return;
        }
        if (this.phase == 1) {
            hero.effectSprite.setPalette(GameData2.variant % 2);
            // Adding Clock.frame & 1 alternates between two neighbouring angle frames on each
            // paint, wrapped to 32.
            hero.effectSprite.drawAnchored(Game.graphics, hero.frameIndex + (hero.angle + (Clock.frame & 0x1)) % 32, this.drawX + this.offsetX, this.drawY + this.offsetY, 20);
            hero.effectSprite.setPalette(0);
            this.drawPuffs();
            // The pull sprite shows only while no landing animation is running.
            if (this.landedTarget == -1) {
                // The sprite index rises 0..4 over pull 0..99, falls back over 100..199, and stays
                // 0 after that. Example: pull 120 gives frame 6, which becomes 3.
                int frame = this.pull / 20;
                if (frame >= 5) {
                    frame = 10 - frame - 1;
                    if (frame < 0) {
                        frame = 0;
                    }
                }
                super.renderer.drawPlain(Game.graphics, frame + 19, hero.posX + this.offsetX, hero.posY + this.offsetY);
            }
            this.drawX = hero.posX;
            this.drawY = hero.posY;
        } else {
            hero.paint(Game.graphics, -this.offsetX, -this.offsetY);
        }
        // Phase 3 and state 1008 add an animation below the hero, timed by tick.
        if (3 == this.phase || this.screenState == 1008) {
            super.renderer.drawAnimated(Game.graphics, 7, this.tick, hero.posX + this.offsetX, hero.posY + this.offsetY + 30);
        }
    }

    /**
     * 60 target slots, cleared on each setState(1000) before loadLevel fills them.
     */
    private void initTargets() {
        this.alive = new boolean[60];
        this.posX = new int[60];
        this.posY = new int[60];
        this.heading = new int[60];
        this.radius = new int[60];
        this.spin = new int[60];
        this.hits = new int[60];
        this.goal = new int[60];
        this.launched = new boolean[60];
        this.ages = new int[60];
        this.states = new int[60];
        this.directions = new int[60];
        this.steps = new int[60];
        this.ranges = new int[60];
        this.axes = new int[60];
        this.homePos = new int[60];
        this.frames = new int[60];
    }

    /**
     * Mode 1 starts the destruction handled in updateTargets. ages restarts so its 14- and
     * 60-update thresholds count from the hit.
     */
    private void setHit(int index, int mode) {
        this.states[index] = mode;
        this.ages[index] = 0;
        if (mode == 1) {
            super.renderer.startAnim(0, true);
        }
    }

    /**
     * Rim radii 18, 13 and 9 by size family. Any other size yields -1.
     */
    private static int radiusFor(int size) {
        switch (size) {
            case 1:
            case 10:
            case 13: {
                return 18;
            }
            case 2:
            case 11:
            case 14: {
                return 13;
            }
            case 3:
            case 12:
            case 15: {
                return 9;
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * spin is the turn per tick, hitCount the hit count, ringCount the number of ring bullets and
     * ringTurn the ring's turn speed. A ring count of 0 means no ring.
     */
    private int spawnTarget(int size, int x, int y, int spin, int hitCount, int ringCount, int ringTurn) {
        // The size is turned into a radius first, so a size outside the families gives radius -1.
        final int r = radiusFor(size);
        int slot = 0;
        while (slot < 60) {
            if (!this.alive[slot]) {
                this.alive[slot] = true;
                this.states[slot] = 0;
                this.posX[slot] = x;
                this.posY[slot] = y;
                this.radius[slot] = r;
                this.spin[slot] = spin;
                // A spin of exactly 360 or 359 marks the special states 2 and 3.
                if (spin == 360) {
                    this.states[slot] = 2;
                }
                if (spin == 359) {
                    this.states[slot] = 3;
                }
                this.hits[slot] = hitCount;
                this.heading[slot] = 90;
                this.steps[slot] = 0;
                this.goal[slot] = -1;
                this.launched[slot] = false;
                this.frames[slot] = Game.randomRange(0, 7);
                if (ringCount != 0) {
                    this.spawnBulletRing(size, slot, ringCount, ringTurn);
                }
                return slot;
            }
            ++slot;
        }
        return -1;
    }

    private int spawnMovingTarget(int type, int x, int y, int spin, int hitCount, int travel, int step) {
        final int r = radiusFor(type);
        int slot = 0;
        while (slot < 60) {
            if (!this.alive[slot]) {
                this.alive[slot] = true;
                this.states[slot] = 0;
                this.posX[slot] = x;
                this.posY[slot] = y;
                this.radius[slot] = r;
                this.spin[slot] = spin;
                this.hits[slot] = hitCount;
                this.heading[slot] = 90;
                this.goal[slot] = -1;
                this.launched[slot] = false;
                // The sign of step picks the starting direction and its magnitude the speed. For
                // example, -3 starts decreasing at 3 per tick.
                if (step < 0) {
                    this.directions[slot] = 0;
                } else {
                    this.directions[slot] = 1;
                }
                this.steps[slot] = Math.abs(step);
                this.ranges[slot] = travel;
                // Types up to 12 move horizontally and 13..15 vertically. homePos stores the
                // starting coordinate on whichever axis is used.
                if (type <= 12) {
                    this.axes[slot] = 0;
                    this.homePos[slot] = this.posX[slot];
                } else {
                    this.axes[slot] = 1;
                    this.homePos[slot] = this.posY[slot];
                }
                int ring = 0;
                // Draws below 15 add a bullet ring with Game.random(2) + 1 bullets. Both ring
                // values produce the same call.
                final int roll = Game.random(100);
                if (roll < 10) {
                    ring = 1;
                } else if (roll < 15) {
                    ring = 2;
                }
                if (ring != 0) {
                    this.spawnBulletRing(type, slot, Game.random(2) + 1, (Game.random(4) + 2) * 2);
                }
                return slot;
            }
            ++slot;
        }
        return -1;
    }

    private void updateTargets() {
        // Advances the shared animation once, then each alive target according to its state.
        super.renderer.advanceAnim(0);
        int slot = 0;
        while (slot < 60) {
            if (this.alive[slot]) {
                ++this.ages[slot];
                switch (this.states[slot]) {
                    case 0: {
                        this.moveTarget(slot);
                        // A normal target is removed once y minus radius lies more than 7 percent
                        // of the screen height below its bottom. For a screen height of 320 that
                        // limit is 342, and lastTarget is exempt.
                        if (this.posY[slot] + this.offsetY - this.radius[slot] > Game.screenHeight + Game.screenHeight * 7 / 100 && slot != this.lastTarget) {
                            this.alive[slot] = false;
                        }
                        // Moving targets ping-pong between homePos - ranges and homePos + ranges on
                        // their axis. homePos holds x for axis 0 and y for axis 1. Overshoot is
                        // clamped to the end and the direction flips.
                        if (this.steps[slot] != 0) {
                            if (this.axes[slot] == 0) {
                                if (this.directions[slot] == 0) {
                                    this.posX[slot] -= this.steps[slot];
                                    if (this.posX[slot] < this.homePos[slot] - this.ranges[slot]) {
                                        this.posX[slot] = this.homePos[slot] - this.ranges[slot];
                                        this.directions[slot] = 1;
                                        break;
                                    }
                                    break;
                                } else {
                                    this.posX[slot] += this.steps[slot];
                                    if (this.posX[slot] > this.homePos[slot] + this.ranges[slot]) {
                                        this.posX[slot] = this.homePos[slot] + this.ranges[slot];
                                        this.directions[slot] = 0;
                                        break;
                                    }
                                    break;
                                }
                            } else if (this.directions[slot] == 0) {
                                this.posY[slot] -= this.steps[slot];
                                if (this.posY[slot] < this.homePos[slot] - this.ranges[slot]) {
                                    this.posY[slot] = this.homePos[slot] - this.ranges[slot];
                                    this.directions[slot] = 1;
                                    break;
                                }
                                break;
                            } else {
                                this.posY[slot] += this.steps[slot];
                                if (this.posY[slot] > this.homePos[slot] + this.ranges[slot]) {
                                    this.posY[slot] = this.homePos[slot] + this.ranges[slot];
                                    this.directions[slot] = 0;
                                    break;
                                }
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    case 1: {
                        // An exploding target ends the hero's ride with phase 2 after 14 updates
                        // if the hero is on it. After 60 updates it is removed, unless the hero is
                        // in phase 2.
                        if (this.ages[slot] > 14) {
                            if (slot == this.target && 2 != this.phase) {
                                this.setPhase(2);
                                hero.startTimer(2048, 10);
                            }
                            if (this.ages[slot] > 60 && 2 != this.phase) {
                                this.alive[slot] = false;
                                break;
                            }
                            break;
                        } else {
                            break;
                        }
                    }
                }
            }
            ++slot;
        }
    }

    /**
     * Turns the target by spin and, while launched, counts a hit when heading crosses goal.
     */
    private void moveTarget(int index) {
        final int prev = this.heading[index];
        this.heading[index] = Game.addAngle(this.heading[index], this.spin[index]);
        if (this.launched[index]) {
            if (this.spin[index] > 0) {
                int lower = prev;
                // The heading wrapped past zero this tick, so the lower bound is moved below zero
                // to keep goals just after 0 inside the window. Example: prev 350, spin 20,
                // heading 10 gives lower -10, so a goal of 5 counts.
                if (lower > this.heading[index]) {
                    lower = this.heading[index] - this.spin[index];
                }
                // The goal counts when it lies in (lower, heading], so each crossing is counted
                // once.
                if (this.goal[index] > lower && this.goal[index] <= this.heading[index]) {
                    // Only the crossing that brings hits exactly to 0 spawns the flash. Later
                    // crossings take hits below zero without another flash.
                    --this.hits[index];
                    if (this.hits[index] == 0) {
                        // The flash orbits opposite to the target's spin, because spawnFlash
                        // receives -spin and pushes it 5 further from zero.
                        this.spawnFlash(this.posX[index], this.posY[index], this.goal[index], -this.spin[index], index);
                    }
                }
            } else {
                int lower = this.heading[index];
                // The same wrap handling for backward spin. Example: prev 10, spin -20, heading
                // 350 gives lower -10, so a goal of 5 counts.
                if (prev < this.heading[index]) {
                    lower = prev + this.spin[index];
                }
                if (this.goal[index] < prev && this.goal[index] >= lower) {
                    --this.hits[index];
                    if (this.hits[index] == 0) {
                        this.spawnFlash(this.posX[index], this.posY[index], this.goal[index], -this.spin[index], index);
                    }
                }
            }
        }
    }

    /**
     * Draws targets in states 2 and 3 with their own animations, within a 73-pixel view margin.
     */
    private void drawHitEffects() {
        int index = 0;
        while (index < 60) {
            if (this.alive[index]) {
                if (BlinkGameScreen.inView(this.posX[index] + this.offsetX, this.posY[index] + this.offsetY, 73)) {
                    switch (this.states[index]) {
                        case 2: {
                            super.renderer.drawAnimated(Game.graphics, 11, Clock.frame, this.posX[index] + this.offsetX, this.posY[index] + this.offsetY);
                            break;
                        }
                        case 3: {
                            super.renderer.drawAnimated(Game.graphics, 12, Clock.frame, this.posX[index] + this.offsetX, this.posY[index] + this.offsetY);
                            break;
                        }
                    }
                }
            }
            ++index;
        }
    }

    /**
     * Base sprite for states 0 and 1, chosen by radius: 18, 13 and 9 give 1, 2 and 3. Any other
     * radius below 25 gives 2, below 35 gives 1, and larger gives 0.
     */
    private void drawTargets() {
        super.renderer.setPalette(GameData2.variant == 0 ? 0 : 1);
        int index = 0;
        while (index < 60) {
            if (this.alive[index]) {
                if (BlinkGameScreen.inView(this.posX[index] + this.offsetX, this.posY[index] + this.offsetY, 73)) {
                    switch (this.states[index]) {
                        case 0:
                        case 1: {
                            int size = 0;
                            if (this.radius[index] < 25) {
                                size = 2;
                            } else if (this.radius[index] < 35) {
                                size = 1;
                            }
                            switch (this.radius[index]) {
                                case 9: {
                                    size = 3;
                                    break;
                                }
                                case 13: {
                                    size = 2;
                                    break;
                                }
                                case 18: {
                                    size = 1;
                                    break;
                                }
                            }
                            super.renderer.drawPlain(Game.graphics, size, this.posX[index] + this.offsetX, this.posY[index] + this.offsetY);
                            break;
                        }
                    }
                }
            }
            ++index;
        }
    }

    private void drawAllTargets() {
        int index = 0;
        while (index < 60) {
            int frameOffset = 0;
            final int framesPerRow = 1;
            int row = 0;
            // with one frame per row the offset is always zero
            row = index % framesPerRow;
            frameOffset = 43 * (row / framesPerRow);
            super.renderer.setPalette(GameData2.variant == 0 ? 0 : 1);
            if (this.alive[index]) {
                if (BlinkGameScreen.inView(this.posX[index] + this.offsetX, this.posY[index] + this.offsetY, 73)) {
                    switch (this.states[index]) {
                        case 0: {
                            // In states 1008 and 1009 each normal target uses one of a pair of
                            // animations, alternating by slot parity.
                            if (this.screenState == 1008) {
                                super.renderer.drawAnimated(Game.graphics, frameOffset + 46 + (index % 2), Clock.frame, this.posX[index] + this.offsetX, this.posY[index] + this.offsetY);
                                break;
                            }
                            if (this.screenState == 1009) {
                                super.renderer.drawAnimated(Game.graphics, frameOffset + 48 + (index % 2), Clock.frame, this.posX[index] + this.offsetX, this.posY[index] + this.offsetY);
                                break;
                            }
                            // launchTimer and landTimer count down in paint, not in update, so
                            // these animations last a number of drawn frames.
                            if (this.phase == 1 && index == this.departedTarget && this.launchTimer > 0) {
                                super.renderer.drawAnimated(Game.graphics, frameOffset + 29 + this.launchFrame, 10 - this.launchTimer, this.posX[index] + this.offsetX, this.posY[index] + this.offsetY);
                                --this.launchTimer;
                                if (this.launchTimer <= 0) {
                                    this.departedTarget = -1;
                                    break;
                                }
                                break;
                            } else if (index == this.landedTarget && this.landTimer > 0) {
                                --this.landTimer;
                                if (this.landTimer <= 0) {
                                    this.landedTarget = -1;
                                }
                                super.renderer.drawAnimated(Game.graphics, frameOffset + 37 + this.landFrame, 3 - this.landTimer, this.posX[index] + this.offsetX, this.posY[index] + this.offsetY);
                                break;
                            } else {
                                // Other targets reuse their stored frame. The hero's target copies
                                // the frame for hero.angle, so it keeps that facing after the hero
                                // leaves.
                                int frame = this.frames[index];
                                if (index == this.target) {
                                    frame = frameFor(hero.angle);
                                    this.frames[index] = frame;
                                }
                                if (index == this.target && this.phase != 1) {
                                    super.renderer.drawAnimated(Game.graphics, frameOffset + 21 + frame, Clock.frame, this.posX[index] + this.offsetX, this.posY[index] + this.offsetY);
                                    // The step marker is painted 25 pixels above the target the
                                    // hero stands on, and target 0 also shows the timer.
                                    this.paintStepAt(this.posX[index] + this.offsetX, this.posY[index] + this.offsetY - 25);
                                    if (this.target == 0) {
                                        this.paintTimer();
                                        break;
                                    }
                                    break;
                                } else {
                                    super.renderer.drawAnimated(Game.graphics, frameOffset + 13 + frame, Clock.frame, this.posX[index] + this.offsetX, this.posY[index] + this.offsetY);
                                    break;
                                }
                            }
                        }
                        case 1: {
                            // A destroyed target plays animation 45 driven by its age, on top of
                            // the shared animation 0.
                            super.renderer.drawAnimated(Game.graphics, frameOffset + 45, this.ages[index], this.posX[index] + this.offsetX, this.posY[index] + this.offsetY);
                            super.renderer.drawAnimated(Game.graphics, 0, Clock.frame, this.posX[index] + this.offsetX, this.posY[index] + this.offsetY);
                            break;
                        }
                    }
                }
            }
            ++index;
        }
        // Resets the palette so that later drawing is not tinted.
        super.renderer.setPalette(0);
    }

    /**
     * Starts in loading state 1007 at stepIndex -2, so two empty loading steps pass before step 0.
     */
    public GameLevel(boolean fromMenu) {
        super.fromMenu = fromMenu;
        this.setState(1007);
        this.stepIndex = -2;
    }

    final void onKeyPressed(int keyCode) {
    }

    /**
     * Clears round points and picks the start level: 1 in game mode 1, otherwise
     * GameData2.startStage. setState(1000) builds it immediately.
     */
    final void restartLevel() {
        super.roundPoints = 0;
        if (1 == GameData2.selGameMode) {
            this.startLevel = 1;
        } else {
            this.startLevel = GameData2.startStage;
        }
        this.setState(1000);
        Game.setSoftKeys(1, 4);
    }

    /**
     * Rebuilds the current level from scratch, and resetStage runs after the rebuild.
     */
    final void resume() {
        this.startLevel = super.level;
        this.setState(1000);
        Game.setSoftKeys(1, 4);
        this.resetStage();
    }

    final void selectLevel(int index) {
        this.startLevel = index;
        this.setState(1000);
    }

    /**
     * Switches screenState, restarts stateFrames and runs entry actions. Some cases overwrite
     * screenState again, so the screen ends up in a different state than the one requested.
     */
    final void setState(final int state) {
        this.screenState = state;
        super.stateFrames = 0;
        switch (this.screenState) {
            case 1000: {
                // Order matters here. The pools are cleared before loadLevel spawns into them,
                // horizon must be 100 before loadLevel places entries, and start relies on slot 0
                // holding the first target that loadLevel spawned.
                this.bestHeight = 0;
                BlinkGameScreen.score = 0;
                this.initTargets();
                this.initBullets();
                this.allocSlots(48, 16);
                this.initFlashes();
                this.initPuffs();
                super.backdrop.enter();
                this.horizon = 100;
                this.loadLevel(this.startLevel);
                // The hero starts radius + 4 above target 0, with the flight origin 50 to the left
                // of its centre and horizon below it.
                this.start(this.posX[0], this.posY[0] - this.radius[0] - 4, 0, this.posX[0] - 50, this.posY[0] + this.horizon);
                super.stepCount = 0;
                this.resetScroll();
                // This runs while the state is still 1000, so trackHeight only seeds bestHeight.
                this.updateGame();
                break;
            }
            case 1001: {
                Game.startMusic(GameData2.currentLevel);
                break;
            }
            case 1002: {
                // With Settings.invincible the hero goes back onto the last target, and play
                // resumes in 1001 after the sound and setRound.
                if (Settings.invincible) {
                    this.resetToSpawn();
                    this.screenState = 1001;
                }
                Game.playSound(339, false);
                this.setRound(super.roundPoints, BlinkGameScreen.score);
                break;
            }
            case 1005: {
                // Loads the next level into the existing pools. loadLevel does not clear targets,
                // and horizon keeps growing from its current value.
                ++super.level;
                this.loadLevel(super.level);
                this.startFade();
                this.screenState = 1001;
                hero.startTimer(16, 40);
                break;
            }
            case 1008: {
                // If hasElapsed reports true, only a sound plays. Otherwise markRetry and resume
                // rebuild the level.
                if (BlinkGameScreen.hasElapsed(5000)) {
                    Game.playSound(339, false);
                    break;
                }
                this.markRetry();
                this.resume();
                break;
            }
            case 1009: {
                super.stepCount = 0;
                Game.playSound(341, false);
                break;
            }
        }
    }

    /**
     * Puts the hero back on lastTarget at angle 90 in phase 0. Only the invincible path of state
     * 1002 calls it.
     */
    private void resetToSpawn() {
        this.target = this.lastTarget;
        this.angle = 90;
        this.curX = Game.angleX(this.posX[this.target], this.angle, this.radius[this.target] + 4);
        this.curY = Game.angleY(this.posY[this.target], this.angle, this.radius[this.target] + 4);
        this.lastX = this.posX[this.target];
        this.lastY = this.posY[this.target];
        this.setPhase(0);
        this.scrollWithPlayer(this.curX, this.curY, this.prevX, this.prevY);
    }

    final void handleInput() {
        // Only state 1001 (launch) and state 1007 react to input.
        switch (this.screenState) {
            case 1001: {
                this.checkLaunch();
                break;
            }
            case 1007: {
                this.handleFireKey(this.stepIndex, 13);
                break;
            }
        }
    }

    final void update() {
        // Counts updates since the last setState. State 1008 also raises it a second time below.
        ++super.stateFrames;
        switch (this.screenState) {
            case 1001: {
                break;
            }
            case 1003: {
                return;
            }
            case 1005: {
                ++super.level;
                if (super.level > 20) {
                    super.level = 20;
                }
                this.loadLevel(super.level);
                this.setState(1001);
                break;
            }
            case 1007: {
                // Each loading step first waits 5 updates, each calling System.gc, so a step runs
                // on every sixth update.
                if (this.loadWait < 5) {
                    System.gc();
                    ++this.loadWait;
                    return;
                }
                this.loadWait = 0;
                // Step numbers with no case do nothing but still count, and stepIndex stops rising
                // at 13. Step 2 must come before step 10, because initPatterns creates the
                // animData that loadLevel reads.
                switch (this.stepIndex) {
                    case 0: {
                        BlinkGameScreen.pendingBonus = 0;
                        this.initResources();
                        if (super.sprite1 == null) {
                            super.sprite1 = new SpriteRenderer(Game.loadSpriteData(37));
                        }
                        if (super.sprite2 == null) {
                            super.sprite2 = new SpriteRenderer(Game.loadSpriteData(38));
                        }
                        Game.finishLoad();
                        break;
                    }
                    case 2: {
                        if (super.sprite3 == null) {
                            super.sprite3 = new SpriteRenderer(Game.loadSpriteData(16));
                            super.sprite3.startAnimRange(0, 4, true);
                        }
                        Game.finishLoad();
                        initPatterns();
                        break;
                    }
                    case 3: {
                        hero = new Hero(Game.graphics, GameData2.variant);
                        break;
                    }
                    case 4: {
                        super.renderer = new SpriteRenderer(Game.loadSpriteData(9));
                        super.renderer.startAnimRange(0, 3, true);
                        Game.finishLoad();
                        break;
                    }
                    case 5: {
                        super.backdrop = new ViewHolder(Game.graphics, 3);
                        break;
                    }
                    case 6: {
                        Hero.debugMode = true;
                        hero.setSprites(128);
                        Hero.debugMode = false;
                        break;
                    }
                    case 9: {
                        Game.releaseCaches();
                        Game.finishLoad();
                        System.gc();
                        break;
                    }
                    case 10: {
                        // restartLevel runs setState(1000), which builds the level; screenState is
                        // then put back to 1007 so loading carries on.
                        this.restartLevel();
                        this.screenState = 1007;
                        break;
                    }
                    case 100: {
                        this.screenState = 1000;
                        break;
                    }
                }
                Assets.cleanup();
                if (this.stepIndex < 13) {
                    ++this.stepIndex;
                }
                return;
            }
            case 1008: {
                this.updateTargets();
                this.updateFlashes();
                this.updateBullets();
                hero.tickTimers();
                // stateFrames rises twice per update here (1, 3, ... 21), so state 1002 begins on
                // the 11th update.
                if (super.stateFrames > 20) {
                    this.setState(1002);
                }
                ++super.stateFrames;
                return;
            }
            // In 1009 the world and hero keep updating, but handleInput never launches. The game
            // finishes once stepCount reaches 60.
            case 1009: {
                this.updateSlots();
                this.updatePuffs();
                this.updateTargets();
                this.updateFlashes();
                this.updateGame();
                this.updateBullets();
                if (super.stepCount >= 60) {
                    GameData2.finish(true);
                    return;
                }
                ++super.stepCount;
                return;
            }
            default: {
                return;
            }
        }
        // shared play step for the running states
        if (GameData2.isGoalReached(BlinkGameScreen.score) && GameData2.selGameMode == 0) {
            this.setState(1009);
        }
        Game.processInput();
        this.updateSlots();
        // When hitSlot reports a hit at the hero's position with a 4-pixel margin, the hero gets a
        // timer and a sound, and the goal check runs again.
        if (this.hitSlot(this.curX, this.curY, 4)) {
            hero.startTimer(256, 3);
            Game.playSound(-1, false);
            if (GameData2.isGoalReached(BlinkGameScreen.score) && GameData2.selGameMode == 0) {
                this.setState(1009);
            }
        }
        this.cullLow(this.offsetY);
        this.updatePuffs();
        this.updateTargets();
        this.updateFlashes();
        this.updateGame();
        this.updateBullets();
    }

    final void paint() {
        switch (this.screenState) {
            case 1000:
            case 1001: {
                super.backdrop.paint(Game.graphics, this.offsetX, this.offsetY);
                this.drawTargets();
                this.drawTrail();
                // The hero is drawn before drawAllTargets when hero.angle is 15..33 and after it
                // when it is 0..14, so it appears behind or in front of the target overlays. Other
                // angles draw no hero here.
                if (hero.angle >= 15 && hero.angle <= 33) {
                    this.drawPlayer();
                }
                // While isRetryActive is true, the overlays are drawn only on even frames, so they
                // blink.
                if (!this.isRetryActive() || Clock.frame % 2 == 0) {
                    this.drawAllTargets();
                }
                if (hero.angle >= 0 && hero.angle < 15) {
                    this.drawPlayer();
                }
                this.drawBullets();
                this.paintSlots(this.offsetX, this.offsetY);
                this.drawFlashes();
                this.drawHitEffects();
                hero.paintText(Game.graphics, -this.offsetX, -this.offsetY);
                break;
            }
            case 1007: {
                this.drawLoading(this.stepIndex, 13, GameData2.currentLevel);
                return;
            }
            case 1002:
            case 1008: {
                super.backdrop.paint(Game.graphics, this.offsetX, this.offsetY);
                this.drawTargets();
                if (hero.angle >= 15 && hero.angle <= 33) {
                    this.drawPlayer();
                }
                this.drawAllTargets();
                if (hero.angle >= 0 && hero.angle < 15) {
                    this.drawPlayer();
                }
                this.drawBullets();
                this.paintSlots(this.offsetX, this.offsetY);
                this.drawFlashes();
                this.drawHitEffects();
                hero.paintText(Game.graphics, -this.offsetX, -this.offsetY);
                // The fade advances one step per paint through stepCount, and the first paint also
                // draws a flash.
                Game.drawFade(Game.graphics, super.stepCount++);
                if (super.stepCount == 1) {
                    Game.drawFlash(Game.graphics);
                    break;
                }
                break;
            }
            case 1009: {
                super.backdrop.paint(Game.graphics, this.offsetX, this.offsetY);
                this.drawTargets();
                this.drawTrail();
                if (hero.angle >= 15 && hero.angle <= 33) {
                    this.drawPlayer();
                }
                this.drawAllTargets();
                if (hero.angle >= 0 && hero.angle < 15) {
                    this.drawPlayer();
                }
                this.drawBullets();
                this.paintSlots(this.offsetX, this.offsetY);
                this.drawFlashes();
                this.drawHitEffects();
                this.drawHud(super.level, super.roundPoints);
                this.particles.paintAll(Game.graphics, -this.offsetX, -this.offsetY + 40);
                this.paintTitle();
                return;
            }
            default: {
                return;
            }
        }
        // Shared tail for states 1000 and 1001: HUD, the progress bar from scrollY and
        // totalOffset, and the particles.
        this.drawHud(super.level, super.roundPoints);
        BlinkGameScreen.drawBar(this.scrollY, super.totalOffset, 2, 11);
        this.particles.paintAll(Game.graphics, -this.offsetX, -this.offsetY + 40);
    }
    /**
     * Twenty runs of four consecutive sprite numbers, 139 to 218, which initPatterns hands to
     * animData as sequence1 to sequence20.
     */
    static int[] spriteRun1 = {139, 140, 141, 142};
    static int[] spriteRun2 = {143, 144, 145, 146};
    static int[] spriteRun3 = {147, 148, 149, 150};
    static int[] spriteRun4 = {151, 152, 153, 154};
    static int[] spriteRun5 = {155, 156, 157, 158};
    static int[] spriteRun6 = {159, 160, 161, 162};
    static int[] spriteRun7 = {163, 164, 165, 166};
    static int[] spriteRun8 = {167, 168, 169, 170};
    static int[] spriteRun9 = {171, 172, 173, 174};
    static int[] spriteRun10 = {175, 176, 177, 178};
    static int[] spriteRun11 = {179, 180, 181, 182};
    static int[] spriteRun12 = {183, 184, 185, 186};
    static int[] spriteRun13 = {187, 188, 189, 190};
    static int[] spriteRun14 = {191, 192, 193, 194};
    static int[] spriteRun15 = {195, 196, 197, 198};
    static int[] spriteRun16 = {199, 200, 201, 202};
    static int[] spriteRun17 = {203, 204, 205, 206};
    static int[] spriteRun18 = {207, 208, 209, 210};
    static int[] spriteRun19 = {211, 212, 213, 214};
    static int[] spriteRun20 = {215, 216, 217, 218};
    /**
     * Level layout source. initPatterns creates it at loading step 2 and loadLevel reads it.
     */
    public static AnimationData animData;

    private static void initPatterns() {
        GameLevel.animData = new AnimationData();
        // loadLevel adds this count to horizon and totalOffset after each group of entries.
        GameLevel.animData.count = -70;
        GameLevel.animData.sequence1 = GameLevel.spriteRun1;
        GameLevel.animData.sequence2 = GameLevel.spriteRun2;
        GameLevel.animData.sequence3 = GameLevel.spriteRun3;
        GameLevel.animData.sequence4 = GameLevel.spriteRun4;
        GameLevel.animData.sequence5 = GameLevel.spriteRun5;
        GameLevel.animData.sequence6 = GameLevel.spriteRun6;
        GameLevel.animData.sequence7 = GameLevel.spriteRun7;
        GameLevel.animData.sequence8 = GameLevel.spriteRun8;
        GameLevel.animData.sequence9 = GameLevel.spriteRun9;
        GameLevel.animData.sequence10 = GameLevel.spriteRun10;
        GameLevel.animData.sequence11 = GameLevel.spriteRun11;
        GameLevel.animData.sequence12 = GameLevel.spriteRun12;
        GameLevel.animData.sequence13 = GameLevel.spriteRun13;
        GameLevel.animData.sequence14 = GameLevel.spriteRun14;
        GameLevel.animData.sequence15 = GameLevel.spriteRun15;
        GameLevel.animData.sequence16 = GameLevel.spriteRun16;
        GameLevel.animData.sequence17 = GameLevel.spriteRun17;
        GameLevel.animData.sequence18 = GameLevel.spriteRun18;
        GameLevel.animData.sequence19 = GameLevel.spriteRun19;
        GameLevel.animData.sequence20 = GameLevel.spriteRun20;
    }

    private void loadLevel(int level) {
        // super.level keeps the requested number even when a random late level is built instead.
        super.level = level;
        // past the last level a random late level is replayed
        if (level > 20) {
            level = 18 + Game.random(3);
        }
        GameLevel.animData.loadGroup(level);
        int i = 0;
        super.totalOffset = 0;
        this.scrollY = 0;
        i = 0;
        while (i < GameLevel.animData.frames.length) {
            int j = 0;
            while (j < GameLevel.animData.frames[i].length) {
                // Kinds up to 3 are fixed targets: x is index - 50 and y is offsetX + horizon.
                // offsetY gives the spin, width the hits, height the ring count and delay - 1 the
                // ring turn.
                if (GameLevel.animData.frames[i][j].kind <= 3) {
                    this.spawnTarget(GameLevel.animData.frames[i][j].kind, GameLevel.animData.frames[i][j].index - 50, GameLevel.animData.frames[i][j].offsetX + this.horizon, GameLevel.animData.frames[i][j].offsetY, GameLevel.animData.frames[i][j].width, GameLevel.animData.frames[i][j].height, GameLevel.animData.frames[i][j].delay - 1);
                } else if (GameLevel.animData.frames[i][j].kind == 4) {
                    this.spawnSlot(GameLevel.animData.frames[i][j].index - 50, GameLevel.animData.frames[i][j].offsetX + this.horizon - 5, 0);
                } else if (GameLevel.animData.frames[i][j].kind <= 9) {
                    // Kinds 5 to 9 map to slot directions 1 to 5.
                    int direction = 0;
                    switch (GameLevel.animData.frames[i][j].kind) {
                        case 5: {
                            direction = 1;
                            break;
                        }
                        case 6: {
                            direction = 2;
                            break;
                        }
                        case 7: {
                            direction = 3;
                            break;
                        }
                        case 8: {
                            direction = 4;
                            break;
                        }
                        case 9: {
                            direction = 5;
                            break;
                        }
                    }
                    this.spawnSlot(GameLevel.animData.frames[i][j].index - 50, GameLevel.animData.frames[i][j].offsetX + this.horizon, direction);
                } else if (GameLevel.animData.frames[i][j].kind <= 15) {
                    this.spawnMovingTarget(GameLevel.animData.frames[i][j].kind, GameLevel.animData.frames[i][j].index - 50, GameLevel.animData.frames[i][j].offsetX + this.horizon, GameLevel.animData.frames[i][j].offsetY, GameLevel.animData.frames[i][j].width, GameLevel.animData.frames[i][j].height, GameLevel.animData.frames[i][j].delay);
                }
                ++j;
            }
            // After each group, with frameSize 200 and count -70, horizon rises by 130 and
            // totalOffset falls by 270.
            super.totalOffset += -GameLevel.animData.frameSizes[i] + GameLevel.animData.count;
            this.horizon += GameLevel.animData.frameSizes[i] + GameLevel.animData.count;
            ++i;
        }
    }
}
