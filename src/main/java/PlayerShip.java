/*
 * Runs one scrolling stage of play as a state machine. setState does the entry work for a state:
 * 1007 loads resources step by step, 1000 builds a stage, 1001 is live play, 1008 follows a fatal
 * touch, 1005 appends the next layout, and 1009 plays the goal sequence. update advances the
 * current state once per tick, handleInput turns the four action keys into thrust, and paint draws
 * back to front. The player's position is kept in hundredths of a pixel (posX, posY) and divided
 * by 100 for screen use. Enemies and projectiles live in fixed-size parallel-array pools in world
 * coordinates, and offsetX/offsetY are added to map them to the screen. The static fields are
 * shared by every instance and keep their values when a new PlayerShip is built.
 */
import java.util.Vector;

final class PlayerShip extends BlinkGameScreen {
    /**
     * Draws enemies, projectiles, the flyby and the clouds; altSprite draws the player.
     */
    SpriteRenderer mainSprite;
    SpriteRenderer altSprite;
    /**
     * 0 is idle, 1 is thrusting and 2 runs the bob and a state timeout; setMode does the entry
     * work for each value.
     */
    int mode;
    /**
     * Player position in hundredths of a pixel; screenX/screenY hold it divided by 100.
     */
    int posX;
    int posY;
    int screenX;
    int screenY;
    /**
     * Screen position from the previous physics tick, passed to scrollWithPlayer as the "before"
     * point.
     */
    int prevScreenX;
    int prevScreenY;
    /**
     * Heading in degrees, used as an index into Game.cosTable and Game.sinTable; 270 is the rest
     * heading, and the bob swings it between minAngle and maxAngle.
     */
    int angle;
    int gravity;
    int thrust;
    int maxThrust;
    int drag;
    /**
     * Built up by thrust, reduced each physics tick by the negative drag, floored at 0 and capped
     * at maxThrust.
     */
    int speed;
    int minAngle;
    int maxAngle;
    int angleStep;
    /**
     * Pixels of downward screen growth still to absorb before the camera follows vertically; 0
     * means the camera follows at once.
     */
    int scrollLag;
    int scrollMargin;
    /**
     * Push strength applied along recoilAngle in updateFall, lowered by recoilDecay each tick
     * until it reaches 0.
     */
    int recoil;
    int recoilDecay;
    int recoilAngle;
    /**
     * Tick counter reset by setMode(0) and setMode(2); it is advanced in updateFall and, in state
     * 1008, by update.
     */
    int timer;
    int bobDir;
    int heldTicks;
    int verticalVel;
    int maxVel;
    int accumY;
    int turnState;
    int turnAngle;
    /**
     * Pixel point where the player sprite is drawn, aimLength/100 pixels from posX/posY along the
     * heading plus 180; enemy contact is also tested here.
     */
    int drawX;
    int drawY;
    int aimLength;
    int aimOffset;
    /**
     * Aim point in hundredths, aimOffset along the heading from the player; its screen form is
     * used for projectile and slot hits and for the hud position.
     */
    int shotPosX;
    int shotPosY;
    int shotScreenX;
    int shotScreenY;
    /**
     * Camera offsets added to world coordinates to get screen coordinates.
     */
    int offsetX;
    int offsetY;
    /**
     * Horizontal band of player x where the camera centres on the player; outside it the camera is
     * pinned to clampDeltaLeft or clampDeltaRight.
     */
    int clampLeft;
    int clampRight;
    int clampDeltaLeft;
    int clampDeltaRight;
    boolean showFade = false;
    /**
     * Enemy pool; every enemy array below is indexed by the same slot number and sized by this.
     */
    int poolSize;
    boolean[] alive;
    int[] enemyX;
    int[] enemyVariant;
    int[] enemyHp;
    int[] enemyY;
    int[] enemyKind;
    int[] enemySize;
    int[] enemyAge;
    int[] enemyState;
    int[] enemyMoveType;
    int[] enemySpeed;
    /**
     * Patrol limits for move types 0 (x) and 1 (y); movingForward tells which limit the enemy is
     * heading for.
     */
    int[] enemyMinPos;
    int[] enemyMaxPos;
    int[] enemyTimer;
    boolean[] movingForward;
    /**
     * Projectile pool of 30 parallel arrays; a slot is free while projectileAlive is false.
     */
    boolean[] projectileAlive;
    int[] projectileX;
    int[] projectileY;
    int[] projectileScreenX;
    int[] projectileScreenY;
    int[] projectileKind;
    int[] projectileDir;
    int[] projectileAge;
    /**
     * Two decaying vertical boosts; slot 0 is filled by picking up kind-1 projectiles and slot 1
     * decays the same way.
     */
    boolean[] bonusActive;
    int[] bonusTimer;
    int[] bonusValue;
    int levelIndex;
    /**
     * World y where the next layout frame is placed; after a load it marks the stage end that
     * checkLevelEnd tests.
     */
    int baseY;
    /**
     * Running total of vertical camera movement; drawStatus compares it with stageHeight for the
     * progress bar.
     */
    int scrollShift;
    int stageHeight;
    int displayedScore;
    int fadeTicks;
    int selectedLevel;
    int stateTicks;
    Hero hud;
    SpriteRenderer bgNear;
    SpriteRenderer bgFar;
    SpriteRenderer splashSprite;
    /**
     * Twenty runs of four consecutive numbers that initSpriteSet hands to spriteSet.
     */
    int[] sequence1 = {58, 59, 60, 61};
    int[] sequence2 = {62, 63, 64, 65};
    int[] sequence3 = {66, 67, 68, 69};
    int[] sequence4 = {70, 71, 72, 73};
    int[] sequence5 = {74, 75, 76, 77};
    int[] sequence6 = {78, 79, 80, 81};
    int[] sequence7 = {82, 83, 84, 85};
    int[] sequence8 = {86, 87, 88, 89};
    int[] sequence9 = {90, 91, 92, 93};
    int[] sequence10 = {94, 95, 96, 97};
    int[] sequence11 = {98, 99, 100, 101};
    int[] sequence12 = {102, 103, 104, 105};
    int[] sequence13 = {106, 107, 108, 109};
    int[] sequence14 = {110, 111, 112, 113};
    int[] sequence15 = {114, 115, 116, 117};
    int[] sequence16 = {118, 119, 120, 121};
    int[] sequence17 = {122, 123, 124, 125};
    int[] sequence18 = {126, 127, 128, 129};
    int[] sequence19 = {130, 131, 132, 133};
    int[] sequence20 = {134, 135, 136, 137};
    /**
     * Sixteen points around the player: polar angle and distance in slotAngle/slotDistance, and
     * screen points refreshed by updateSlotPositions.
     */
    int[] slotScreenX;
    int[] slotScreenY;
    int[] slotAngle;
    int[] slotDistance;
    /**
     * Counts down from 20 while one enemy's hit effect plays; hitEnemyIndex names that enemy, so
     * only one effect runs at a time.
     */
    public static int hitFlashTimer;
    public static int hitEnemyIndex;
    public static AnimationData spriteSet;
    boolean bonusSpawned = false;
    int lastCenterY;
    /**
     * Set to 1 when a kind-2 projectile ends the flight and 2 when a kind-3 projectile does.
     */
    public static int exitKind;
    int gcCounter = 0;
    /**
     * Paint frames until the next flyby sprite crosses; flybyX/flybyY are its position relative to
     * the camera.
     */
    public static int flybyCooldown = 48;
    public static int flybyY;
    public static int flybyX;
    /**
     * Each element is an int[3] of {y, x, direction}, where direction 0 moves right and 1 moves
     * left.
     */
    public static Vector cloudList = new Vector<>();
    public static int lastCloudY;

    /**
     * Must run before fillSlotTables and updateSlotPositions; setState(1000) calls it again, which
     * replaces the old tables.
     */
    private void allocSlotTables() {
        slotScreenX = new int[16];
        slotScreenY = new int[16];
        slotAngle = new int[16];
        slotDistance = new int[16];
    }

    /**
     * At heading 270 these form two mirrored clusters: entries 0–3 and 8–11 at 190–222 degrees,
     * entries 4–7 and 12–15 at 318–350 degrees, at distances of 18 to 34 pixels.
     */
    private void fillSlotTables() {
        slotAngle[0] = 190;
        slotDistance[0] = 18;
        slotAngle[1] = 220;
        slotDistance[1] = 26;
        slotAngle[2] = 200;
        slotDistance[2] = 24;
        slotAngle[3] = 215;
        slotDistance[3] = 33;
        slotAngle[4] = 350;
        slotDistance[4] = 18;
        slotAngle[5] = 320;
        slotDistance[5] = 26;
        slotAngle[6] = 340;
        slotDistance[6] = 24;
        slotAngle[7] = 325;
        slotDistance[7] = 33;
        slotAngle[8] = 194;
        slotDistance[8] = 20;
        slotAngle[9] = 222;
        slotDistance[9] = 30;
        slotAngle[10] = 202;
        slotDistance[10] = 26;
        slotAngle[11] = 217;
        slotDistance[11] = 34;
        slotAngle[12] = 346;
        slotDistance[12] = 20;
        slotAngle[13] = 318;
        slotDistance[13] = 30;
        slotAngle[14] = 338;
        slotDistance[14] = 26;
        slotAngle[15] = 323;
        slotDistance[15] = 34;
    }

    /**
     * Turns each slot's polar offset by the player's heading and places it around the given screen
     * centre.
     */
    private void updateSlotPositions(int centerX, int centerY) {
        // Heading 300 gives angleBase 30, so slot 0's angle of 190 is used as 220.
        int angleBase = Game.addAngle(angle, -270);
        // Entries outside the chosen half keep the positions from their last update.
        int start = 0;
        int end = 8;
        // odd and even ticks update alternate halves of the table
        if(timer % 2 == 0) {
            start = 8;
            end = 16;
        }

        for(int k = start; k < end; ++k) {
            // The heading's offset from 270 is added to each slot angle, so at heading 270 the
            // base angles are used unchanged.
            slotScreenX[k] = Game.angleX(centerX, Game.addAngle(slotAngle[k], angleBase), slotDistance[k]);
            slotScreenY[k] = Game.angleY(centerY, Game.addAngle(slotAngle[k], angleBase), slotDistance[k]);
        }

    }

    /**
     * Java zero-fills new arrays, so all 30 projectile slots start free; the loop restates the
     * zero bonus values.
     */
    private void allocProjectiles() {
        projectileAlive = new boolean[30];
        projectileX = new int[30];
        projectileY = new int[30];
        projectileScreenX = new int[30];
        projectileScreenY = new int[30];
        projectileKind = new int[30];
        projectileAge = new int[30];
        projectileDir = new int[30];
        bonusActive = new boolean[2];
        bonusTimer = new int[2];
        bonusValue = new int[2];

        for(int i = 0; i < 2; ++i) {
            bonusActive[i] = false;
            bonusValue[i] = 0;
        }
    }

    /**
     * Takes the first free slot; when all 30 are in use, the bullet is not created. The screen
     * position is set now so hit tests in the same tick can see it.
     */
    private void spawnBullet(int x, int y, int kind, int dir) {
        for(int i = 0; i < 30; ++i) {
            if(!projectileAlive[i]) {
                projectileAlive[i] = true;
                projectileX[i] = x;
                projectileY[i] = y;
                projectileScreenX[i] = x + offsetX;
                projectileScreenY[i] = y + offsetY;
                projectileKind[i] = kind;
                projectileDir[i] = dir;
                projectileAge[i] = 0;
                break;
            }
        }

    }

    /**
     * Moves each live projectile by its direction: 0 lowers y by 5 for kind 3 and by 3 otherwise,
     * 1 moves 5 px left and 2 moves 5 px right. Any projectile that leaves the view by more than
     * 30 px is freed.
     */
    private void updateProjectiles() {
        for(int i = 0; i < 30; ++i) {
            if(projectileAlive[i]) {
                ++projectileAge[i];
                switch(projectileDir[i]) {
                    case 0:
                        if(projectileKind[i] == 3) {
                            projectileY[i] -= 5;
                        } else {
                            projectileY[i] -= 3;
                        }
                        break;
                    case 1:
                        projectileX[i] -= 5;
                        break;
                    case 2:
                        projectileX[i] += 5;
                        break;
                    default:
                        break;
                }

                projectileScreenY[i] = projectileY[i] + offsetY;
                projectileScreenX[i] = projectileX[i] + offsetX;
                if(!BlinkGameScreen.inView(projectileScreenX[i], projectileScreenY[i], 30)) {
                    projectileAlive[i] = false;
                }
            }
        }

    }

    /**
     * Each kind reacts to the player's aim point differently: kind 1 is a pickup, kind 2 switches
     * to state 1008 and stays alive, and kind 3 switches to state 1008 and is removed.
     */
    private void checkProjectileHits() {
        for(int i = 0; i < 30; ++i) {
            if(projectileAlive[i]) {
                switch(projectileKind[i]) {
                    case 1:
                        // A 24×24 box round the aim point against a 40×10 box centred on the
                        // pickup.
                        if(Game.rectsOverlap(shotScreenX - 12 + offsetX, shotScreenY - 12 + offsetY, 24, 24, projectileScreenX[i] - 20, projectileScreenY[i] - 5, 40, 10)) {
                            projectileAlive[i] = false;
                            bonusActive[0] = true;
                            bonusTimer[0] = 0;
                            // Stacks with any boost still running, up to 2000: three pickups in a
                            // row give 660, 1320 and 1980, and a fourth is capped at 2000.
                            bonusValue[0] += 660;
                            if(bonusValue[0] > 2000) {
                                bonusValue[0] = 2000;
                            }
                        }
                        break;
                    case 2:
                        // Here the 40×10 box starts at the projectile's y instead of being centred
                        // on it; invincibility or a pending bonus blocks the state change.
                        if(Game.rectsOverlap(shotScreenX - 12 + offsetX, shotScreenY - 12 + offsetY, 24, 24, projectileScreenX[i] - 20, projectileScreenY[i], 40, 10) && !Settings.invincible && BlinkGameScreen.pendingBonus <= 0) {
                            setState(1008);
                            exitKind = 1;
                        }
                        break;
                    case 3:
                        // Radius test of 22 px; the projectile is freed even when invincibility or
                        // a pending bonus blocks the state change.
                        if(Game.isNear(shotScreenX + offsetX, shotScreenY + offsetY, projectileScreenX[i], projectileScreenY[i], 22)) {
                            if(!Settings.invincible && BlinkGameScreen.pendingBonus <= 0) {
                                setState(1008);
                                exitKind = 2;
                            }

                            projectileAlive[i] = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Kinds 1, 2 and 3 use animations 25, 24 and 26; any other kind is not drawn.
     */
    private void drawProjectiles() {
        for(int i = 0; i < 30; ++i) {
            if(projectileAlive[i]) {
                switch(projectileKind[i]) {
                    case 1:
                        this.mainSprite.drawAnimated(Game.graphics, 25, Clock.frame, projectileScreenX[i], projectileScreenY[i]);
                        break;
                    case 2:
                        this.mainSprite.drawAnimated(Game.graphics, 24, Clock.frame, projectileScreenX[i], projectileScreenY[i]);
                        break;
                    case 3:
                        this.mainSprite.drawAnimated(Game.graphics, 26, Clock.frame, projectileScreenX[i], projectileScreenY[i]);
                        break;
                    default:
                }
            }
        }

    }

    /**
     * New arrays mean every one of the 60 slots starts dead, so the stage rebuilt in
     * setState(1000) begins with an empty pool.
     */
    private void allocEnemies() {
        this.poolSize = 60;
        this.alive = new boolean[this.poolSize];
        this.enemyX = new int[this.poolSize];
        this.enemyVariant = new int[this.poolSize];
        this.enemyHp = new int[this.poolSize];
        this.enemyY = new int[this.poolSize];
        this.enemyKind = new int[this.poolSize];
        this.enemySize = new int[this.poolSize];
        this.enemyAge = new int[this.poolSize];
        this.enemyKind = new int[this.poolSize];
        this.enemyState = new int[this.poolSize];
        this.enemyMoveType = new int[this.poolSize];
        this.enemySpeed = new int[this.poolSize];
        this.enemyMinPos = new int[this.poolSize];
        this.enemyMaxPos = new int[this.poolSize];
        this.movingForward = new boolean[this.poolSize];
        this.enemyTimer = new int[this.poolSize];
    }

    /**
     * Resets age so each state's timing counts from the tick it was entered.
     */
    private void setEnemyState(int index, int state) {
        this.enemyState[index] = state;
        this.enemyAge[index] = 0;
    }

    /**
     * Checks only the vertical axis: with margin 30, y of -25 passes because -25 + 30 is not below
     * 0.
     */
    private static boolean isOnScreen(int y, int margin) {
        return y + margin >= 0 && y - margin <= Game.screenHeight;
    }

    /**
     * Animations are advanced once per tick for the shared ids. Enemies more than 30 px above or
     * below the screen do not age, move or fire until they come back into range. Only the removal
     * check at the end runs for every live enemy.
     */
    private void updateEnemies() {
        this.mainSprite.advanceAnim(0);
        this.mainSprite.advanceAnim(47);
        this.mainSprite.advanceAnim(48);
        this.mainSprite.advanceAnim(8);
        this.mainSprite.advanceAnim(1);
        this.mainSprite.advanceAnim(2);
        this.mainSprite.advanceAnim(3);
        this.mainSprite.advanceAnim(4);
        this.mainSprite.advanceAnim(5);
        this.mainSprite.advanceAnim(6);

        for(int i = 0; i < this.poolSize; ++i) {
            if(this.alive[i] && isOnScreen(this.offsetY + this.enemyY[i], 30)) {
                ++this.enemyAge[i];
                // Type 0 patrols x and type 1 patrols y, bouncing between min and max. Type 2 is
                // the knocked-away motion, 30 px down per tick plus enemySpeed sideways. Other
                // types, such as -1, stay put.
                switch(this.enemyMoveType[i]) {
                    case 0:
                        if(this.movingForward[i]) {
                            this.enemyX[i] += this.enemySpeed[i];
                            if(this.enemyX[i] > this.enemyMaxPos[i]) {
                                this.enemyX[i] = this.enemyMaxPos[i];
                                this.movingForward[i] = false;
                            }
                        } else {
                            this.enemyX[i] -= this.enemySpeed[i];
                            if(this.enemyX[i] < this.enemyMinPos[i]) {
                                this.enemyX[i] = this.enemyMinPos[i];
                                this.movingForward[i] = true;
                            }
                        }
                        break;
                    case 1:
                        if(this.movingForward[i]) {
                            this.enemyY[i] += this.enemySpeed[i];
                            if(this.enemyY[i] > this.enemyMaxPos[i]) {
                                this.enemyY[i] = this.enemyMaxPos[i];
                                this.movingForward[i] = false;
                            }
                        } else {
                            this.enemyY[i] -= this.enemySpeed[i];
                            if(this.enemyY[i] < this.enemyMinPos[i]) {
                                this.enemyY[i] = this.enemyMinPos[i];
                                this.movingForward[i] = true;
                            }
                        }
                        break;
                    case 2:
                        this.enemyY[i] += 30;
                        this.enemyX[i] += this.enemySpeed[i];
                        // Removed once its screen y passes 128 plus its size.
                        if(this.alive[i] && this.offsetY + this.enemyY[i] > 128 + this.enemySize[i]) {
                            this.alive[i] = false;
                        }
                }

                // Kind 3 cycle: state 0 waits until age is a multiple of enemyTimer, state 2 waits
                // enemyTimer more ticks, and state 3 fires one bullet 20 px to each side. With
                // timer 30 this is one pair per 61 ticks. enemyTimer must be nonzero here because
                // it is a divisor.
                if(this.enemyKind[i] == 3) {
                    switch(this.enemyState[i]) {
                        case 0:
                            if(this.enemyAge[i] % this.enemyTimer[i] == 0) {
                                this.setEnemyState(i, 2);
                            }
                            break;
                        case 2:
                            if(this.enemyAge[i] == this.enemyTimer[i]) {
                                this.setEnemyState(i, 3);
                            }
                            break;
                        case 3:
                            this.spawnBullet(this.enemyX[i] - 20, this.enemyY[i], 3, 1);
                            this.spawnBullet(this.enemyX[i] + 20, this.enemyY[i], 3, 2);
                            this.setEnemyState(i, 0);
                    }
                } else {
                    // State 1 is entered on contact in checkEnemyHits. Kinds 1 and 2 fire upward
                    // from 60 px above at ages 1, 5, 9, 13 and 17 (five shots), then return to
                    // state 0 at age 19.
                    switch(this.enemyState[i]) {
                        case 1:
                            switch(this.enemyKind[i]) {
                                case 1:
                                    if(this.enemyAge[i] % 4 == 1) {
                                        this.spawnBullet(this.enemyX[i], this.enemyY[i] - 60, 1, 0);
                                    }
                                    break;
                                case 2:
                                    if(this.enemyAge[i] % 4 == 1) {
                                        this.spawnBullet(this.enemyX[i], this.enemyY[i] - 60, 2, 0);
                                    }
                            }

                            if(this.enemyAge[i] > 18) {
                                this.setEnemyState(i, 0);
                            }
                    }
                }
            }

            // Freed once it is above the top edge by more than its size.
            if(this.alive[i] && this.offsetY + this.enemyY[i] < -this.enemySize[i]) {
                this.alive[i] = false;
            }
        }

    }

    /**
     * Draws a random effect frame that slides 5 px further down each paint, from 0 to 95 px over
     * the 20 counts. Because the counter is lowered here, paint frames set its speed.
     */
    private void drawHitFlash() {
        if(hitFlashTimer <= 0) {
            return;
        }
        this.effectSprite.drawAnimated(Game.graphics, Game.random(4), Clock.frame, this.enemyX[hitEnemyIndex] + this.offsetX, this.enemyY[hitEnemyIndex] + this.offsetY + (20 - hitFlashTimer) * 5);
        --hitFlashTimer;
        if(hitFlashTimer == 0) {
            // When the effect ends it leaves a type-0 slot 100 px below the enemy.
            this.spawnSlot(this.enemyX[hitEnemyIndex], this.enemyY[hitEnemyIndex] + 100, 0);
        }
    }

    /**
     * Contact means the enemy is in view and either the aim point or the draw point lies within 12
     * plus the enemy's size of it. One contact applies damage, slows the player, pushes the player
     * off and may knock the enemy away or switch to state 1008.
     */
    private void checkEnemyHits() {
        for(int i = 0; i < this.poolSize; ++i) {
            if(this.alive[i] && BlinkGameScreen.inView(this.offsetX + this.enemyX[i], this.offsetY + this.enemyY[i], 30) && (Game.isNear(this.shotScreenX, this.shotScreenY, this.enemyX[i], this.enemyY[i], 12 + this.enemySize[i]) || Game.isNear(this.drawX, this.drawY, this.enemyX[i], this.enemyY[i], 12 + this.enemySize[i]))) {
                // Only plain kind-0, variant-0 enemies with hp left are damaged, and only while no
                // other hit effect runs.
                if(this.enemyVariant[i] == 0 && hitFlashTimer <= 0 && this.enemyHp[i] > 0 && this.enemyKind[i] == 0) {
                    hitFlashTimer = 20;
                    hitEnemyIndex = i;
                    --this.enemyHp[i];
                }

                // Sets a countdown that drawEnemies spends one paint at a time to show animation
                // 47.
                if(this.enemyVariant[i] == 1 && this.enemyHp[i] > 0) {
                    this.enemyHp[i] = 40;
                }

                // Integer division comes first: speed 875 becomes 291 × 2 = 582.
                this.speed = this.speed / 3 * 2;
                // Results 0 and 1 both give the weakest push of 750.
                switch(Game.random(4)) {
                    case 0:
                    case 1:
                        this.recoil = 750;
                        break;
                    case 2:
                        this.recoil = 850;
                        break;
                    case 3:
                        this.recoil = 1050;
                        break;
                    default:
                        break;
                }

                this.recoilDecay = 300;
                if(this.enemyState[i] == 0 && this.enemyKind[i] != 3) {
                    this.setEnemyState(i, 1);
                }

                // bounce the player away from the enemy it touched
                this.recoilAngle = Game.angleBetween(this.enemyX[i], this.enemyY[i], this.screenX, this.screenY);
                // Places the player 22 plus the enemy's size pixels out along the push angle,
                // which is 32 px for size 10, scaled back into hundredths.
                this.posX = Game.angleX(this.enemyX[i], this.recoilAngle, 12 + this.enemySize[i] + 10) * 100;
                this.posY = Game.angleY(this.enemyY[i], this.recoilAngle, 12 + this.enemySize[i] + 10) * 100;
                // While a bonus is pending, anything except a plain kind-0, variant-0 enemy is
                // thrown off as move type 2, moving sideways away from the player's draw x.
                if((this.enemyKind[i] != 0 || this.enemyVariant[i] != 0) && BlinkGameScreen.pendingBonus > 0) {
                    this.enemyMoveType[i] = 2;
                    this.enemySpeed[i] = this.enemyX[i] < this.drawX ? -30 : 30;
                }

                // Kinds 3 and 4 switch to state 1008 on contact unless invincible or protected;
                // other kinds only play a sound.
                if(this.enemyKind[i] != 4 && this.enemyKind[i] != 3) {
                    Game.playSound(-1, false);
                } else if(!Settings.invincible && BlinkGameScreen.pendingBonus <= 0) {
                    this.setState(1008);
                }

                // Refreshed at once so later checks in this tick and the next scroll step see the
                // moved player.
                this.screenX = this.posX / 100;
                this.screenY = this.posY / 100;
            }
        }

    }

    /**
     * Picks an animation id by kind, variant and state and draws each live, in-view enemy.
     */
    private void drawEnemies() {
        for(int i = 0; i < this.poolSize; ++i) {
            if(this.alive[i] && BlinkGameScreen.inView(this.offsetX + this.enemyX[i], this.offsetY + this.enemyY[i], 30)) {
                int frameIdx = 0;
                int yOff = 0;
                int clock = Clock.frame;
                switch(this.enemyKind[i]) {
                    case 0:
                        if(this.enemyVariant[i] == 0) {
                            frameIdx = 0;
                            // While this enemy's hit effect runs, its dying animation 48 is
                            // clocked by the effect counter, so it starts from frame 0 together
                            // with the effect.
                            if(this.enemyHp[i] == 0 && hitEnemyIndex == i && hitFlashTimer > 0) {
                                clock = 20 - hitFlashTimer;
                                frameIdx = 48;
                            }
                        } else if(this.enemyVariant[i] == 1) {
                            frameIdx = 8;
                            // After a contact sets hp to 40, animation 47 shows for the next 39
                            // paints as hp counts down to 1.
                            if(this.enemyHp[i] > 1) {
                                frameIdx = 47;
                                --this.enemyHp[i];
                            }
                        } else {
                            frameIdx = 1;
                        }
                        break;
                    case 1:
                        frameIdx = 1;
                        break;
                    case 2:
                        if(this.enemyState[i] == 1) {
                            frameIdx = 3;
                        } else {
                            frameIdx = 2;
                        }
                        break;
                    case 3:
                        if(this.enemyState[i] == 2) {
                            frameIdx = 5;
                        } else {
                            frameIdx = 4;
                        }
                        break;
                    case 4:
                        frameIdx = 6;
                }

                // A jolt just after contact: at ages 0, 2 and 4 of state 1 the sprite is drawn 6
                // px lower.
                if(this.enemyState[i] == 1 && this.enemyAge[i] < 5 && this.enemyAge[i] % 2 == 0) {
                    yOff = 6;
                }

                this.mainSprite.drawAnimated(Game.graphics, frameIdx, clock, this.enemyX[i] + this.offsetX, this.enemyY[i] + this.offsetY + yOff);
            }
        }

    }

    /**
     * Starts in loading state 1007; stepIndex -2 gives two idle steps before step 0 loads
     * anything.
     */
    public PlayerShip(boolean fromMenu) {
        this.fromMenu = fromMenu;
        this.setState(1007);
        BlinkGameScreen.pendingBonus = 0;
        this.stepIndex = -2;
    }

    /**
     * count -50 is read as a gap of 50 by loadLevel through Math.abs.
     */
    private void initSpriteSet() {
        spriteSet = new AnimationData();
        spriteSet.count = -50;
        spriteSet.sequence1 = this.sequence1;
        spriteSet.sequence2 = this.sequence2;
        spriteSet.sequence3 = this.sequence3;
        spriteSet.sequence4 = this.sequence4;
        spriteSet.sequence5 = this.sequence5;
        spriteSet.sequence6 = this.sequence6;
        spriteSet.sequence7 = this.sequence7;
        spriteSet.sequence8 = this.sequence8;
        spriteSet.sequence9 = this.sequence9;
        spriteSet.sequence10 = this.sequence10;
        spriteSet.sequence11 = this.sequence11;
        spriteSet.sequence12 = this.sequence12;
        spriteSet.sequence13 = this.sequence13;
        spriteSet.sequence14 = this.sequence14;
        spriteSet.sequence15 = this.sequence15;
        spriteSet.sequence16 = this.sequence16;
        spriteSet.sequence17 = this.sequence17;
        spriteSet.sequence18 = this.sequence18;
        spriteSet.sequence19 = this.sequence19;
        spriteSet.sequence20 = this.sequence20;
    }

    /**
     * Lays out one level below baseY. Kinds 1–5 become enemies, kinds 7–11 become slots of type
     * 1–5 and kind 12 becomes a type-0 slot. Each frame group then moves baseY on by its size plus
     * the gap. baseY is not reset here, so a load from state 1005 continues past the previous
     * layout.
     */
    private void loadLevel(int level) {
        this.selectedLevel = level;
        // past level 20 a random late layout is reused
        if(level > 20) {
            level = 18 + Game.random(3);
        }

        spriteSet.loadGroup(level);
        stageHeight = 0;
        scrollShift = 0;

        for(int i = 0; i < spriteSet.frames.length; ++i) {
            for(int j = 0; j < spriteSet.frames[i].length; ++j) {
                // Writes the absolute value back into the shared frame data, so later loads read
                // it as non-negative.
                spriteSet.frames[i][j].offsetX = Math.abs(spriteSet.frames[i][j].offsetX);
                switch(spriteSet.frames[i][j].kind) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        this.spawnEnemyFromFrame(spriteSet.frames[i][j], this.baseY);
                        break;
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        // x is index minus 28 and y is offsetX plus baseY: index 40 and offsetX 30
                        // at baseY 120 give a slot at (12, 150).
                        this.spawnSlot(spriteSet.frames[i][j].index - 15 - 6 - 7, spriteSet.frames[i][j].offsetX + this.baseY, spriteSet.frames[i][j].kind - 7 + 1);
                        break;
                    case 12:
                        // Gives a 15% chance per kind-12 entry of the type-6 slot, and at most one
                        // per load while bonusSpawned stays set.
                        if(Game.randomRange(0, 100) < 15 && !this.bonusSpawned) {
                            this.bonusSpawned = true;
                            this.spawnSlot(spriteSet.frames[i][j].index - 15 - 6 - 7, spriteSet.frames[i][j].offsetX + this.baseY, 6);
                        } else {
                            this.spawnSlot(spriteSet.frames[i][j].index - 15 - 6 - 7, spriteSet.frames[i][j].offsetX + this.baseY, 0);
                        }
                        break;
                    default:
                        break;
                }
            }

            // A 200-px group with the 50 gap moves baseY from 120 to 370.
            int gap = Math.abs(spriteSet.count);
            spriteSet.frameSizes[i] = Math.abs(spriteSet.frameSizes[i]);
            stageHeight += spriteSet.frameSizes[i] + gap;
            this.baseY += spriteSet.frameSizes[i] + gap;
        }

    }

    /**
     * Reads an enemy from a frame entry: offsetY is the move type, the sign of width sets the
     * first direction and its size the patrol range, height is the speed and delay the fire timer.
     * If all 60 slots are live, the entry is dropped.
     */
    private void spawnEnemyFromFrame(FrameEntry entry, int baseYOffset) {
        int kind = entry.kind - 1;
        int xPos = entry.index - 15 - 6 - 7;
        int yPos = entry.offsetX + baseYOffset;
        int moveType = entry.offsetY;
        int range = entry.width;
        int moveSpeed = entry.height;
        int fireTimer = entry.delay;

        for(int i = 0; i < this.poolSize; ++i) {
            if(!this.alive[i]) {
                this.alive[i] = true;
                this.enemyX[i] = xPos;
                this.enemyY[i] = yPos;
                this.enemyKind[i] = kind;
                this.enemySize[i] = 10;
                // Variant depends on what randomRange returns for (0, 2); drawEnemies handles
                // variants 0, 1 and any other value.
                this.enemyVariant[i] = Game.randomRange(0, 2);
                this.enemyHp[i] = 1;
                this.enemyTimer[i] = fireTimer;
                this.enemyState[i] = 0;
                this.enemyMoveType[i] = moveType;
                this.enemySpeed[i] = 0;
                // Move type -1 marks a stationary enemy, which keeps speed 0 and needs no patrol
                // limits.
                if(this.enemyMoveType[i] == -1) {
                    return;
                }

                this.enemySpeed[i] = moveSpeed;
                this.movingForward[i] = range >= 0;

                int span = Math.abs(range);
                // Horizontal ranges are clamped to the walls at -15 and 142: x 130 with range -20
                // gives 110..142, starting toward the minimum. Vertical ranges are not clamped.
                if(this.enemyMoveType[i] == 0) {
                    this.enemyMinPos[i] = xPos - span;
                    this.enemyMaxPos[i] = xPos + span;
                    if(this.enemyMinPos[i] < -15) {
                        this.enemyMinPos[i] = -15;
                    }

                    if(this.enemyMaxPos[i] > 142) {
                        this.enemyMaxPos[i] = 142;
                    }
                } else {
                    this.enemyMinPos[i] = yPos - span;
                    this.enemyMaxPos[i] = yPos + span;
                }
                break;
            }
        }

    }

    /**
     * Records the new state, restarts stateTicks and does that state's entry work; states 1001 and
     * 1009 keep running in update afterwards.
     */
    final void setState(int newState) {
        this.screenState = newState;
        this.stateTicks = 0;
        switch(newState) {
            case 1000:
                // The order matters here. The pools must exist before loadLevel fills them, baseY
                // must be 120 before layout, and the hud created during loading must exist before
                // resetPlayer uses it.
                BlinkGameScreen.score = 0;
                this.allocSlots(40, 10);
                this.allocEnemies();
                this.allocProjectiles();
                this.initBounds();
                this.allocSlotTables();
                this.backdrop.enter();
                this.baseY = 120;
                this.loadLevel(this.levelIndex);
                this.resetPlayer();
                this.hud.resetFlags();
                this.fillSlotTables();
                this.showFade = false;
                this.fadeTicks = 0;
                return;
            case 1001:
                Game.startMusic(GameData2.currentLevel);
                return;
            case 1002:
                this.setRound(this.displayedScore, BlinkGameScreen.score);
                return;
            case 1003:
                return;
            case 1005:
                // Capped at 99; loadLevel itself maps anything past 20 onto a late layout.
                ++this.selectedLevel;
                if(99 < this.selectedLevel) {
                    this.selectedLevel = 99;
                }

                this.loadLevel(this.selectedLevel);
                this.startFade();
                // Set directly instead of through setState(1001), so music is not restarted for
                // the appended level.
                this.screenState = 1001;
                this.bonusSpawned = false;
                this.hud.startTimer(16, 40);
                return;
            case 1008:
                // Takes the end-of-flight path only when hasElapsed(5000) is true; otherwise the
                // level is rebuilt through retryLevel, so the state ends as 1000, not 1008.
                if(BlinkGameScreen.hasElapsed(5000)) {
                    this.timer = 0;
                    this.hud.startTimer(32, 20);
                    if(this.screenY + this.offsetY <= Game.screenHeight) {
                        this.hud.startTimer(2048, 10);
                    }

                    Game.playSound(-1, false);
                    Game.playSound(339, false);
                    return;
                }

                this.markRetry();
                this.retryLevel();
                break;
            case 1009:
                // fadeTicks counts the goal sequence in update up to 50.
                this.fadeTicks = 0;
                Game.playSound(341, false);
                return;
            default:
                break;
        }

    }

    /**
     * Game mode 1 always starts at level 1, and other modes start at GameData2.startStage; the
     * displayed score is cleared only here.
     */
    final void restartLevel() {
        this.displayedScore = 0;
        if(1 == GameData2.selGameMode) {
            this.levelIndex = 1;
        } else {
            this.levelIndex = GameData2.startStage;
        }

        this.setState(1000);
        Game.setSoftKeys(1, 4);
    }

    /**
     * Rebuilds the level last reached; unlike restartLevel it keeps displayedScore.
     */
    final void retryLevel() {
        this.levelIndex = this.selectedLevel;
        this.setState(1000);
        Game.setSoftKeys(1, 4);
        this.resetStage();
    }

    final void startLevel(int newLevel) {
        this.levelIndex = newLevel;
        this.setState(1000);
    }

    /**
     * Fires once the bottom of the view in world terms, screenHeight minus offsetY, passes the
     * layout's end; with offsetY -900 and baseY 1000 this needs a screen taller than 100 px.
     * Loading the next level raises baseY, which stops it firing again.
     */
    private void checkLevelEnd() {
        if(-this.offsetY + Game.screenHeight > this.baseY) {
            this.setState(1005);
        }

    }

    final void onPause(int unused) {
    }

    /**
     * Puts the player at the horizontal centre, 60 px down, heading 270. The draw point is 15 px
     * from there and the aim point 20 px, so at the start drawY is 45 and shotScreenY is 40.
     */
    private void resetPlayer() {
        this.heldTicks = 0;
        this.setMode(0);
        // A player higher than 65 px from the top makes scrollWithPlayer hold the camera back.
        this.scrollMargin = 65;
        this.posX = Game.centerX * 100;
        this.posY = 6000;
        this.lastCenterY = 6000;
        this.screenX = this.posX / 100;
        this.screenY = this.posY / 100;
        this.prevScreenY = this.screenY;
        // With 15-degree steps the bob covers 210..330 in eight steps, which drawPlayer maps to
        // sprite frames 8..0.
        this.maxAngle = 330;
        this.minAngle = 210;
        this.angle = 270;
        this.angleStep = 15;
        this.gravity = 22;
        this.maxVel = 175;
        this.speed = 0;
        this.thrust = 214;
        this.maxThrust = 875;
        this.drag = -90;
        this.bobDir = 0;
        this.turnState = 0;
        this.aimOffset = -2000;
        this.shotPosX = this.posX;
        this.shotPosY = this.posY + this.aimOffset;
        this.shotScreenX = this.shotPosX / 100;
        this.shotScreenY = this.shotPosY / 100;
        this.hud.setMode(16);
        this.hud.moveTo(this.angle, this.shotScreenX, this.shotScreenY);
        this.aimLength = 1500;
        this.drawX = this.posX / 100;
        this.drawY = (this.posY - this.aimLength) / 100;
        this.recoil = 0;
        this.hud.setState(64);
        BlinkGameScreen.pendingBonus = 0;
    }

    /**
     * Commands -5, -2, 53 and 56 mean thrust; anything else acts as a release. If input is
     * blocked, a thrust command only clears the block and resets, so thrust starts on the second
     * tick of holding.
     */
    private void handleCommand(int command) {
        switch(command) {
            case -5:
            case -2:
            case 53:
            case 56:
                this.beginTimer();
                if(!Game.inputBlocked) {
                    // drawPlayer uses heldTicks to pick the thrust frames.
                    ++this.heldTicks;
                    // From rest, thrust gives 214, 428, 642, 856 and then the cap of 875, before
                    // drag takes 90 off in updateFall.
                    this.speed += this.thrust;
                    if(this.speed > this.maxThrust) {
                        this.speed = this.maxThrust;
                    }

                    this.setMode(1);
                    if(!SoundPlayer.isActive()) {
                        Game.playSound(-1, false);
                    }

                    // after holding for a while, ease the heading back to straight up
                    if(this.heldTicks > 10) {
                        if(this.angle < 270) {
                            ++this.angle;
                            if(this.angle > 270) {
                                this.angle = 270;
                                return;
                            }
                        } else if(this.angle > 270) {
                            --this.angle;
                            if(this.angle < 270) {
                                this.angle = 270;
                                return;
                            }
                        }
                    }
                    break;
                }

                Game.inputBlocked = false;
                Game.keyHeld = false;
                this.heldTicks = 0;
                this.verticalVel = 0;
                this.setMode(0);
                return;
            default:
                Game.inputBlocked = false;
                Game.keyHeld = false;
                this.heldTicks = 0;
                this.verticalVel = 0;
                this.setMode(0);
        }

    }

    /**
     * setMode(2) also starts hud timers, the second only while the player is not below the bottom
     * edge.
     */
    private void setMode(int newMode) {
        this.mode = newMode;
        switch(this.mode) {
            case 0:
                this.timer = 0;
                return;
            case 1:
                return;
            case 2:
                this.timer = 0;
                this.hud.startTimer(32, 20);
                if(this.screenY + this.offsetY <= Game.screenHeight) {
                    this.hud.startTimer(2048, 10);
                }
            default:
        }
    }

    /**
     * Drives the end-of-flight motion in state 1008 at a fixed heading. Thrust and drag still
     * apply; vertical motion along the heading uses half the horizontal scale, and gravity is
     * added to posY. The position freezes once timer reaches 60.
     */
    private void updateFlight() {
        this.speed += this.thrust;
        if(this.speed > this.maxThrust) {
            this.speed = this.maxThrust;
        }

        this.setMode(1);
        this.angle = 270;
        this.speed += this.drag;
        if(this.speed < 0) {
            this.speed = 0;
        } else {
            this.posX = Game.cosTable[Game.addAngle(this.angle, 180)] * this.speed / 1000 + this.posX;
            this.posY = Game.sinTable[Game.addAngle(this.angle, 180)] * this.speed / 2000 + this.posY;
        }

        this.verticalVel += this.gravity;
        if(this.verticalVel > this.maxVel) {
            this.verticalVel = this.maxVel;
        }

        if(this.timer < 60) {
            this.posY += this.verticalVel;
            this.prevScreenX = this.screenX;
            this.prevScreenY = this.screenY;
            this.screenX = this.posX / 100;
            this.screenY = this.posY / 100;
            this.drawX = Game.cosTable[Game.addAngle(this.angle, 180)] * this.aimLength / 1000 + this.posX;
            this.drawY = Game.sinTable[Game.addAngle(this.angle, 180)] * this.aimLength / 1000 + this.posY;
            this.drawX /= 100;
            this.drawY /= 100;
        }

        this.updateSlotPositions(this.screenX + this.offsetX, this.screenY + this.offsetY);
        // The aim point moves 8 px per tick no matter what the player does.
        this.shotPosY += 800;
        this.shotScreenX = this.shotPosX / 100;
        this.shotScreenY = this.shotPosY / 100;
        this.hud.moveTo(this.angle, this.shotScreenX, this.shotScreenY);
        // timer is advanced by update in state 1008; once it passes 60 the fade turns on and the
        // state moves to 1002 in the same tick.
        if(this.timer > 60) {
            this.showFade = true;
            if(this.timer > 10) {
                this.setState(1002);
            }

            ++this.timer;
        }

        // Keeps the draw point at least 64 px from the top by moving the camera 10 px per tick
        // without overshoot: a screen y of 58 becomes 68, which is then set to exactly 64.
        if(this.drawY + this.offsetY < 64) {
            this.offsetY += 10;
            if(this.drawY + this.offsetY > 64) {
                this.offsetY = 64 - this.drawY;
            }
        }

    }

    /**
     * Physics tick for live play. The steps run in order: drag, motion along the heading, recoil,
     * side walls and turning, gravity with boosts, and then the ceiling and floor rules. The draw
     * point, mode behaviour and aim point are computed last from the new position.
     */
    private void updateFall() {
        ++this.timer;
        this.speed += this.drag;
        if(this.speed < 0) {
            this.speed = 0;
        } else {
            this.posX = -Game.cosTable[Game.addAngle(this.angle, 180)] * this.speed / 1000 + this.posX;
            this.posY = -Game.sinTable[Game.addAngle(this.angle, 180)] * this.speed / 1000 + this.posY;
        }

        // A push of 1050 with decay 300 moves the player by 1050, 750, 450 and 150 over four
        // ticks, then stops.
        if(this.recoil != 0) {
            this.posX = Game.cosTable[this.recoilAngle] * this.recoil / 1000 + this.posX;
            this.posY = Game.sinTable[this.recoilAngle] * this.recoil / 1000 + this.posY;
            this.recoil -= this.recoilDecay;
            if(this.recoil < 0) {
                this.recoil = 0;
            }
        }

        // bounce off the side walls
        if(this.posX < -1500) {
            this.posX = -1500;
            if(this.angle <= 280 && this.angle >= 260) {
                this.angle = 270;
            } else {
                this.turnAngle = Game.normalizeAngle(270 - (this.angle - 270));
                this.speed /= 6;
                this.turnState = 1;
                this.recoilAngle = Game.normalizeAngle(270 - (this.recoilAngle - 270));
            }
        } else if(this.posX > 14200) {
            this.posX = 14200;
            if(this.angle <= 280 && this.angle >= 260) {
                this.angle = 270;
            } else {
                this.turnAngle = Game.normalizeAngle(270 - (this.angle - 270));
                this.speed /= 6;
                this.turnState = 2;
                this.recoilAngle = Game.normalizeAngle(270 - (this.recoilAngle - 270));
            }
        }

        // Turns 30 degrees per tick toward the mirrored heading: 300 reaches 240 in three ticks,
        // the last one clamped. If the turn runs the wrong way, the first step overshoots and the
        // heading snaps to the target at once.
        switch(this.turnState) {
            case 1:
                this.angle -= this.angleStep * 2;
                if(this.angle < this.turnAngle) {
                    this.angle = this.turnAngle;
                    this.turnState = 0;
                }
                break;
            case 2:
                this.angle += this.angleStep * 2;
                if(this.angle > this.turnAngle) {
                    this.angle = this.turnAngle;
                    this.turnState = 0;
                }
        }

        // Gravity reaches its cap in eight ticks: 22, 44 … 154, then 176 clamped to 175.
        this.verticalVel += this.gravity;
        if(this.verticalVel > this.maxVel) {
            this.verticalVel = this.maxVel;
        }

        // Boosts are added after the gravity cap, so they can exceed maxVel. A boost of 660 adds
        // 660, 600 … 60 over eleven ticks, and the twelfth tick adds 0 and switches it off.
        for(int i = 0; i < 2; ++i) {
            if(this.bonusActive[i]) {
                switch(i) {
                    case 0:
                        this.verticalVel += this.bonusValue[0];
                        this.bonusValue[0] -= 60;
                        if(this.bonusValue[0] < 0) {
                            this.bonusValue[0] = 0;
                            this.bonusActive[0] = false;
                        }
                        break;
                    case 1:
                        this.verticalVel += this.bonusValue[1];
                        this.bonusValue[1] -= 40;
                        if(this.bonusValue[1] < 0) {
                            this.bonusValue[1] = 0;
                            this.bonusActive[1] = false;
                        }
                }
            }
        }

        this.posY -= this.verticalVel;
        // Near the start, while offsetY is below 22, the player cannot go above 60 px.
        if(this.offsetY < 22 && this.posY < 6000) {
            this.posY = 6000;
        }

        this.prevScreenX = this.screenX;
        this.prevScreenY = this.screenY;
        this.screenX = this.posX / 100;
        this.screenY = this.posY / 100;
        // Invincibility pins the player 10 px above the bottom edge instead of letting it leave
        // the screen.
        if(Settings.invincible && this.screenY + this.offsetY > Game.screenHeight - 10) {
            this.screenY = Game.screenHeight - 10 - this.offsetY;
            this.posY = this.screenY * 100;
        }

        // Being within 25 px of the top edge switches to state 1008.
        if(this.screenY + this.offsetY <= 25) {
            this.setState(1008);
        }

        this.drawX = Game.cosTable[Game.addAngle(this.angle, 180)] * this.aimLength / 1000 + this.posX;
        this.drawY = Game.sinTable[Game.addAngle(this.angle, 180)] * this.aimLength / 1000 + this.posY;
        this.drawX /= 100;
        this.drawY /= 100;
        switch(this.mode) {
            case 0:
                // In idle mode, a player resting on the start floor has its heading returned to
                // 270 in 20-degree steps; anywhere else it bobs.
                if(this.offsetY <= 22 && this.posY == 6000) {
                    if(this.angle < 270) {
                        this.angle += 20;
                        if(this.angle > 270) {
                            this.angle = 270;
                        }
                    } else if(this.angle > 270) {
                        this.angle -= 20;
                        if(this.angle < 270) {
                            this.angle = 270;
                        }
                    }
                    break;
                }
                this.updateBob();
                break;
            case 1:
                this.updateSlotPositions(this.screenX + this.offsetX, this.screenY + this.offsetY);
                break;
            case 2:
                this.updateBob();
                // Only mode 2 has a timeout: after 15 ticks it moves to state 1002.
                if(this.timer > 15) {
                    this.setState(1002);
                }
                break;
            default:
                break;
        }

        // Uses the heading itself with the negative aimOffset, where the draw point uses heading
        // plus 180 with a positive length.
        this.shotPosX = Game.cosTable[this.angle] * this.aimOffset / 1000 + this.posX;
        this.shotPosY = Game.sinTable[this.angle] * this.aimOffset / 1000 + this.posY;
        this.shotScreenX = this.shotPosX / 100;
        this.shotScreenY = this.shotPosY / 100;
        this.hud.moveTo(this.angle, this.shotScreenX, this.shotScreenY);
    }

    /**
     * Swings the heading 15 degrees per tick between minAngle and maxAngle, flipping at each end
     * and switching the hud mode. From 270 it reaches 210 after four ticks, and the fifth clamps
     * and flips.
     */
    private void updateBob() {
        switch(this.bobDir) {
            case 0:
                this.angle -= this.angleStep;
                if(this.angle < this.minAngle) {
                    this.angle = this.minAngle;
                    this.bobDir = 1;
                    this.hud.setMode(16);
                    return;
                }
                break;
            case 1:
                this.angle += this.angleStep;
                if(this.angle > this.maxAngle) {
                    this.angle = this.maxAngle;
                    this.bobDir = 0;
                    this.hud.setMode(1);
                }
                break;
            default:
                break;
        }

    }

    /**
     * With centerX 64 this gives a follow band of 37..90 and pinned offsets of -26 and 26.
     */
    private void initBounds() {
        this.offsetX = 0;
        this.offsetY = 0;
        this.clampLeft = -15 + (Game.centerX - 12);
        this.clampRight = 142 - (Game.centerX - 12);
        this.clampDeltaLeft = -(this.clampRight - Game.centerX);
        this.clampDeltaRight = -this.clampDeltaLeft;
    }

    /**
     * x,y are the previous screen position and targetX,targetY the current one. Inside the clamp
     * band the camera ends up centring the player exactly. Vertically it follows only when screen
     * y grew, and scrollLag can hold it back.
     */
    private void scrollWithPlayer(int x, int y, int targetX, int targetY) {
        int dx = x - targetX;
        int dy = y - targetY;
        if(targetX >= this.clampLeft && targetX <= this.clampRight) {
            this.offsetX += dx;
            if(targetX + this.offsetX != Game.centerX) {
                this.offsetX = Game.centerX - targetX;
            }
        } else if(targetX > this.clampRight) {
            this.offsetX = this.clampDeltaLeft;
        } else if(targetX < this.clampLeft) {
            this.offsetX = this.clampDeltaRight;
        }

        // dy below 0 means screen y grew since the last tick. Moving offsetY by the same amount
        // keeps the player's screen y where it was.
        if(dy < 0) {
            if(this.scrollLag == 0) {
                this.offsetY += dy;
                this.scrollShift += dy;
                this.accumY += dy;
                return;
            }

            this.scrollLag += dy;
            if(this.scrollLag < 0) {
                this.offsetY += this.scrollLag;
                this.scrollShift += this.scrollLag;
                this.scrollLag = 0;
                return;
            }
        } else if(targetY + this.offsetY < this.scrollMargin) {
            // A player at screen y 50 sets a lag of 15; if the next tick grows screen y by 20, the
            // lag becomes -5 and the camera moves only those 5 px.
            this.scrollLag = this.scrollMargin - (targetY + this.offsetY);
        }

    }

    /**
     * Scores only movement of more than 10 px in the growing-y direction since the last scored
     * point, in whole 10-px units: posY moving from 6000 to 8500 passes 2. Smaller moves build up
     * until they cross the threshold.
     */
    private void updateDisplayScore(int centerY) {
        int diff = this.lastCenterY - centerY;
        if(Math.abs(diff) > 1000 && diff < 0) {
            this.displayedScore = BlinkGameScreen.scaledValue(this.displayedScore, Math.abs(diff) / 1000);
            this.lastCenterY = centerY;
        }

    }

    /**
     * Chooses the sprite frame from the heading: 210 gives step 8, 270 gives 4 and 330 gives 0,
     * clamped to 0..8. Base frame 18 is used while thrust is held and 1 otherwise.
     */
    private void drawPlayer() {
        int frameStep = 8 - (this.angle - this.minAngle) / this.angleStep;
        if(frameStep < 0) {
            frameStep = 0;
        }

        if(frameStep > 8) {
            frameStep = 8;
        }

        // During 1008 the clock is timer, so the animation plays from the start of that state;
        // during 1009 it is stateTicks.
        if(this.screenState == 1008) {
            if(exitKind == 1) {
                this.altSprite.drawAnimated(Game.graphics, 0, this.timer, this.offsetX + this.drawX, this.offsetY + this.drawY);
            } else {
                this.altSprite.drawAnimated(Game.graphics, 0, this.timer, this.offsetX + this.drawX, this.offsetY + this.drawY);
            }
        } else if(this.screenState == 1009) {
            this.altSprite.drawAnimated(Game.graphics, 27, this.stateTicks, this.offsetX + this.drawX, this.offsetY + this.drawY);
        } else {
            if(BlinkGameScreen.pendingBonus <= 0) {
                this.altSprite.setPalette(GameData2.variant % 2 == 0 ? 0 : 1);
            } else {
                this.altSprite.setPalette(GameData2.variant % 2 == 0 ? 0 : 1);
                this.paintSlotFlash(this.offsetX + this.drawX, this.offsetY + this.drawY);
            }

            this.paintHint(this.offsetX + this.drawX, this.offsetY + this.drawY + 30);
            int frame = this.heldTicks > 0 ? 18 : 1;
            switch(this.mode) {
                case 1:
                    this.altSprite.drawAnimated(Game.graphics, frame + frameStep, Clock.frame, this.offsetX + this.drawX, this.offsetY + this.drawY);
                    break;
                case 2:
                    // In mode 2 the sprite is skipped while HUD.lockTimer is nonzero; otherwise
                    // the case falls through to the normal draw.
                    if(HUD.lockTimer != 0) {
                        break;
                    }
                default:
                    this.altSprite.drawAnimated(Game.graphics, frame + frameStep, Clock.frame, this.offsetX + this.drawX, this.offsetY + this.drawY);
                    break;
            }

            this.paintWarning(this.offsetX + this.drawX, this.offsetY + this.drawY - 30);
            this.paintTimer();
        }

        // The hud is drawn only while thrusting, using the negated camera offsets.
        if(this.mode == 1) {
            this.hud.paint(Game.graphics, -this.offsetX, -this.offsetY);
        }

    }

    /**
     * While any action key is held, play passes it to handleCommand unless in mode 2, and loading
     * passes the fire key on. With no key held, inputBlocked is set, so the next press must clear
     * it before thrust counts.
     */
    final void handleInput() {
        if(Game.heldKey == 53 || Game.heldKey == -5 || Game.heldKey == -2 || Game.heldKey == 56) {
            if(this.screenState != 1001) {
                // keyHeld is cleared in every state except play, so a held key only carries over
                // during play.
                Game.keyHeld = false;
            }

            switch(this.screenState) {
                case 1001:
                    if(this.mode != 2) {
                        this.handleCommand(Game.heldKey);
                    }
                    break;
                case 1007:
                    this.handleFireKey(this.stepIndex, 15);
            }

        } else {
            Game.keyHeld = false;
            Game.inputBlocked = true;
            // States 1008 and mode 2 keep their mode when keys are released so their own sequences
            // are not cut short.
            if(this.mode != 2 && this.screenState != 1008) {
                this.setMode(0);
            }

            switch(this.screenState) {
                case 1001:
                    if(this.mode != 2) {
                        this.handleCommand(-1);
                    }
            }

        }
    }

    /**
     * Advances the current state by one tick.
     */
    final void update() {
        ++this.stateTicks;
        switch(this.screenState) {
            case 1001:
                // Reaching the goal in game mode 0 moves to 1009, but the rest of this play tick
                // still runs.
                if(GameData2.isGoalReached(BlinkGameScreen.score) && GameData2.selGameMode == 0) {
                    this.setState(1009);
                }

                this.checkLevelEnd();
                // While pendingBonus is positive, fatal contacts are ignored; it counts down once
                // per play tick.
                if(BlinkGameScreen.pendingBonus > 0) {
                    --BlinkGameScreen.pendingBonus;
                }

                // Scrolling uses the positions from the last physics tick, before updateFall moves
                // the player, so the camera trails by one tick. Enemies move before hits are
                // tested, and hit responses feed into the same tick's physics.
                this.scrollWithPlayer(this.prevScreenX, this.prevScreenY, this.screenX, this.screenY);
                this.updateDisplayScore(this.posY);
                this.updateEnemies();
                this.updateProjectiles();
                this.checkEnemyHits();
                this.checkProjectileHits();
                this.updateFall();
                this.updateSlots();
                this.cullHigh(this.offsetY);
                if(this.hitSlot(this.shotScreenX, this.shotScreenY, 12)) {
                    Game.playSound(-1, false);
                }

                this.effectSprite.advanceAnim(0);
                return;
            // gcCounter climbs to 5 over five ticks, and the sixth tick runs one step, so a step
            // runs every six ticks. Work happens on steps 0 to 14; the other steps, the two idle
            // ones from -2 and step 15 (where stepIndex stops) do nothing.
            case 1007:
                // resources are loaded one step every few ticks
                if(this.gcCounter >= 5) {
                    this.gcCounter = 0;
                    switch(this.stepIndex) {
                        case 0:
                            if(this.splashSprite == null) {
                                this.splashSprite = new SpriteRenderer(Game.loadSpriteData(16));
                                this.splashSprite.startAnimRange(0, 4, true);
                            }

                            Game.releaseCaches();
                            this.initSpriteSet();
                            break;
                        case 2:
                            this.initResources();
                            if(this.bgNear == null) {
                                this.bgNear = new SpriteRenderer(Game.loadSpriteData(37));
                            }

                            if(this.bgFar == null) {
                                this.bgFar = new SpriteRenderer(Game.loadSpriteData(38));
                            }

                            Game.releaseCaches();
                            System.gc();
                            break;
                        case 4:
                            this.hud = new Hero(Game.graphics, GameData2.variant);
                            this.hud.setSprites(64);
                            this.hud.setState(64);
                            break;
                        case 6: {
                            Assets assets = Game.loadSpriteData(13);
                            assets.configure(GameData2.variant, 0, -1, -1);
                            this.mainSprite = new SpriteRenderer(assets);
                            this.mainSprite.startAnimRange(0, 16, true);
                            this.mainSprite.startAnim(66, true);
                            this.mainSprite.setPalette(GameData2.variant);
                            // Closed only after the renderer has been built from it.
                            assets.close();
                            break;
                        }
                        case 8: {
                            Assets assets = Game.loadSpriteData(14);

                            assets.configure(GameData2.variant % 2 == 0 ? 0 : 1, 0, -1, -1);
                            this.altSprite = new SpriteRenderer(assets);
                            this.altSprite.startAnimRange(0, 16, true);
                            this.altSprite.startAnim(66, true);
                            this.hud = new Hero(Game.graphics, GameData2.variant);
                            this.hud.setSprites(64);
                            this.hud.setState(64);
                            assets.close();
                            break;
                        }
                        case 10:
                            this.backdrop = new ViewHolder(Game.graphics, 7);
                            break;
                        case 12:
                            Game.clearKeys();
                            Game.releaseCaches();
                            System.gc();
                            break;
                        case 14:
                            // restartLevel builds the stage through setState(1000); resetting the
                            // state to 1007 keeps the loading screen up.
                            this.restartLevel();
                            this.screenState = 1007;
                            break;
                        case 100:
                            this.screenState = 1000;
                    }

                    if(this.stepIndex < 15) {
                        ++this.stepIndex;
                    }
                    break;
                }

                System.gc();
                ++this.gcCounter;
                return;
            case 1008:
                this.checkLevelEnd();
                this.updateFlight();
                this.updateSlots();
                this.updateProjectiles();
                this.effectSprite.advanceAnim(0);
                // Advanced after updateFlight, which reads it for the freeze and the move to 1002.
                ++this.timer;
                break;
            case 1009:
                // While the draw point is within 100 px of the top, the player glides to x 64 at
                // 12 px per tick without overshoot (40 → 52 → 64) and moves 12 px down as the
                // camera moves 6. After 50 ticks the game finishes.
                if(this.offsetY + this.drawY <= 100) {
                    if(this.offsetX + this.drawX < 64) {
                        this.drawX += 12;
                        if(this.offsetX + this.drawX >= 64) {
                            this.drawX = 64 - this.offsetX;
                        }
                    } else if(this.offsetX + this.drawX > 64) {
                        this.drawX -= 12;
                        if(this.offsetX + this.drawX <= 64) {
                            this.drawX = 64 - this.offsetX;
                        }
                    }

                    this.drawY += 12;
                    this.offsetY -= 6;
                }

                if(this.fadeTicks >= 50) {
                    GameData2.finish(true);
                } else {
                    ++this.fadeTicks;
                }
        }

    }

    /**
     * Variant 1 shows clouds. Other variants count down paint frames, then send one sprite across
     * from 120 px left of the camera, 80 px below the player, at 4 px per frame; the count resets
     * to 48 once it passes x 368.
     */
    private void drawFlyby() {
        if(GameData2.variant == 1) {
            this.drawClouds();
        } else {
            if(flybyCooldown > 0) {
                --flybyCooldown;
            }

            if(flybyCooldown == 1) {
                flybyY = this.drawY + 80;
                flybyX = this.offsetX - 120;
            }

            if(flybyCooldown <= 0) {
                if(GameData2.variant == 0) {
                    this.mainSprite.drawAnimated(Game.graphics, 45, Clock.frame, this.offsetX + flybyX, this.offsetY + flybyY);
                } else {
                    this.mainSprite.drawAnimated(Game.graphics, 49, Clock.frame, this.offsetX + flybyX, this.offsetY + flybyY);
                }

                flybyX += 4;
                if(this.offsetX + flybyX > 368) {
                    flybyCooldown = 48;
                    Game.randomRange(0, 1);
                }
            }

        }
    }

    /**
     * Keeps at most five clouds. A new cloud starts off one side and moves across at 8 px per
     * paint, at least 60 px below the last one created: a random y of 230 after one at 200 is
     * pushed to 260.
     */
    private void drawClouds() {
        if(cloudList.size() < 5) {
            int[] cloud = new int[3];
            cloud[0] = this.drawY + Game.randomRange(0, 160);
            if(cloud[0] - lastCloudY < 60) {
                cloud[0] = lastCloudY + 60;
            }

            lastCloudY = cloud[0];
            cloud[2] = Game.randomRange(0, 100) > 50 ? 1 : 0;
            cloud[1] = cloud[2] == 0 ? this.offsetX - 120 : this.offsetX + 120 + 128;
            cloudList.addElement(cloud);
        }

        // The loop runs backwards so removing an element does not skip the next one.
        for(int i = cloudList.size() - 1; i >= 0; --i) {
            int[] cloud = (int[]) cloudList.elementAt(i);
            this.mainSprite.drawAnimated(Game.graphics, 49, Clock.frame, this.offsetX + cloud[1], this.offsetY + cloud[0], cloud[2] == 0 ? 0 : 1);
            cloud[1] += cloud[2] == 0 ? 8 : -8;
            cloudList.setElementAt(cloud, i);
            if(cloud[2] == 0 && this.offsetX + cloud[1] > 368 || cloud[2] == 1 && this.offsetX + cloud[1] < -240) {
                cloudList.removeElementAt(i);
            }
        }

    }

    /**
     * Draws the current state back to front, with the camera offsets applied to each layer.
     */
    final void paint() {
        switch(this.screenState) {
            case 1000:
            case 1001:
                // While paused, the input and thrust state are reset as if keys were released.
                if(BaseScreen2.paused) {
                    Game.inputBlocked = false;
                    Game.keyHeld = false;
                    this.heldTicks = 0;
                    this.verticalVel = 0;
                    this.setMode(0);
                }

                this.backdrop.paint(Game.graphics, this.offsetX, this.offsetY);
                this.drawFlyby();
                this.drawEnemies();
                this.drawHitFlash();
                this.paintSlotsScaled(this.offsetX, this.offsetY, 2);
                this.drawPlayer();
                this.drawProjectiles();
                this.drawStatus();
                this.drawFadeOverlay();
                Game.graphics.setColor(16711680);
                this.particles.paintAll(Game.graphics, -this.offsetX, -this.offsetY + 60);
                return;
            case 1007:
                this.drawLoading(this.stepIndex, 15, GameData2.currentLevel);
                return;
            case 1002:
            case 1008:
                this.backdrop.paint(Game.graphics, this.offsetX, this.offsetY);
                this.drawFlyby();
                this.drawEnemies();
                this.paintSlotsScaled(this.offsetX, this.offsetY, 2);
                this.drawPlayer();
                this.drawProjectiles();
                // The flash is drawn only on the first frame of this state. fadeTicks then
                // counts frames for the fade overlay.
                if(this.fadeTicks == 0) {
                    Game.drawFlash(Game.graphics);
                }

                ++this.fadeTicks;
                this.drawFadeOverlay();
                this.drawStatus();
                Game.graphics.setColor(16711680);
                break;
            case 1009:
                this.backdrop.paint(Game.graphics, this.offsetX, this.offsetY);
                this.drawFlyby();
                this.drawEnemies();
                this.drawHitFlash();
                this.paintSlotsScaled(this.offsetX, this.offsetY, 2);
                // While a retry is active, the player blinks by drawing only on even frames.
                if(!this.isRetryActive() || Clock.frame % 2 == 0) {
                    this.drawPlayer();
                }

                this.drawProjectiles();
                this.drawStatus();
                this.drawFadeOverlay();
                Game.graphics.setColor(16711680);
                this.particles.paintAll(Game.graphics, -this.offsetX, -this.offsetY + 60);
                this.paintTitle();
        }

    }

    private void drawFadeOverlay() {
        if(this.showFade) {
            Game.drawFade(Game.graphics, this.fadeTicks);
        }

    }

    /**
     * Shows the level and displayed score, and a progress bar comparing the camera travel with the
     * stage height.
     */
    private void drawStatus() {
        this.drawHud(this.selectedLevel, this.displayedScore);
        BlinkGameScreen.drawBar(this.scrollShift, -this.stageHeight, 2, 11);
    }
}
