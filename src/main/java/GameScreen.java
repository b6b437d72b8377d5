/*
 * Runs a catching game drawn with MIDP lcdui Graphics. Flyers cross the top of the field and
 * release fruit, items and bombs, which arc under fixed-point gravity and bounce off the floor,
 * while the player reverses a hero that keeps moving left or right and one or two catchers trail
 * it along the ground. update drives each tick by screenState: in play it advances the spawn
 * timer, moves the hero, tests catches, moves the catchers, then steps drops and flyers. paint
 * draws the same state and also runs bomb blast tests and counts down several effect timers. Drops
 * and flyers live in parallel fixed-size arrays (20 drop slots, 5 flyer slots) where an active
 * flag marks used slots, and levelTable row levelIndex supplies the per-level tuning.
 */
import javax.microedition.lcdui.Graphics;

final class GameScreen extends BlinkGameScreen {
   ProgressView progress;
   static final int groundY = Game.screenHeight - 10;
   /**
    * Fruit and bombs bounce off this y, 6 px above groundY.
    */
   final int floorY = groundY - 6;
   /**
    * Per-drop arrays for 20 slots, built by allocDrops. Index i across all of them is one falling
    * object, and the slot is free when dropActive[i] is false.
    */
   int[] dropX;
   int[] dropY;
   int[] dropState;
   int[] dropSpeedX;
   /**
    * dropOffsetX and dropOffsetY are offsets from dropStartX and dropStartY in hundredths of a
    * pixel. dropX and dropY are rebuilt from them each tick by dividing by 100.
    */
   int[] dropOffsetX;
   int[] dropGravity;
   int[] dropSpeedY;
   int[] dropOffsetY;
   int[] dropStartX;
   int[] dropStartY;
   int[] dropFrame;
   int[] dropLives;
   int[] dropMaxY;
   int[] dropItem;
   /**
    * Sprite base index that also selects behaviour: 25, 34, 43, 52 and 79 are fruit, 6 is a bomb
    * and 1000 is an item drawn from effectSprite with dropItem as its frame.
    */
   int[] dropType;
   /**
    * Raised on each spawn and reset only by allocDrops. updateDrops stops its loop once it has
    * handled this many in-flight slots.
    */
   int dropCount;
   boolean[] dropActive;
   boolean[] dropRight;
   boolean[] dropDescending;
   /**
    * Wrapped screen x of the first catcher, derived from trackX in moveCatchers; secondX is the
    * same for the second catcher.
    */
   int playerX;
   int secondX;
   /**
    * playerX from before the latest moveCatchers call, compared by drawPlayer to tell whether the
    * catcher moved.
    */
   int lastX = 0;
   /**
    * Unwrapped catcher positions that follow heroRawX. secondTrackX belongs to the second catcher,
    * which is drawn and tested only below level 3.
    */
   int trackX;
   int secondTrackX;
   /**
    * Sprite flip passed to drawAt: 1 after moving right, 0 after moving left.
    */
   int facing = 1;
   /**
    * 0 draws the walk and 1 the catch animation; effectFrame is the catch sprite chosen by
    * setEffect.
    */
   int animState;
   int animFrame;
   int animTimer;
   int effectFrame;
   int bob = 0;
   int bobTimer = 0;
   /**
    * bob alternates between 0 and this value while the catcher moves, lifting the walk sprite 3 px
    * on every other call.
    */
   int bobOffset = -3;
   int heroX;
   int heroRawX;
   int heroY;
   int motionTime;
   /**
    * 1 moves right and 2 moves left. 0 exists only inside setMotion's reset, which switches to 1
    * at once.
    */
   int motion;
   int accel;
   int maxSpeed;
   /**
    * Hero x in hundredths of a pixel, never wrapped. heroRawX is this divided by 100, and heroX is
    * heroRawX wrapped into the screen width.
    */
   int heroFixedX;
   int speed;
   /**
    * Ticks of bomb immunity granted by an item whose dropItem is 5 or more. Counts down in state
    * 1001 and is zeroed in 1008 and 1009.
    */
   int invincibleTime;
   /**
    * Bounce count given to every non-bomb drop; state 1000 sets it to 3.
    */
   int defaultLives;
   SpriteRenderer sprites;
   /**
    * Zero-based levelTable row, set by setLevel.
    */
   int levelIndex;
   /**
    * Ticks since the stage began, compared with the spawn interval and stage length columns.
    */
   int spawnTimer;
   int initialLevel;
   boolean catchEffect = false;
   /**
    * Position of the last caught fruit, where drawEntities plays the catch flash.
    */
   int[] hitPos = new int[2];
   int hitFrame = 0;
   int deathAnim;
   // columns: level, stage length, spawn interval, base gravity, gravity boost chance,
   // gravity boost, item chance, bomb chance, bomb lives
   int[][] levelTable = {{0, 342, 50, 50, 8, 35, 25, 16, 1}, {1, 480, 47, 52, 10, 40, 32, 17, 1},
         {2, 594, 44, 54, 12, 45, 32, 18, 1}, {3, 627, 41, 56, 15, 50, 34, 19, 1},
         {4, 717, 38, 58, 17, 55, 30, 22, 1}, {5, 717, 36, 60, 19, 65, 29, 23, 1},
         {6, 711, 34, 63, 20, 70, 27, 23, 1}, {7, 717, 32, 66, 20, 70, 27, 24, 1},
         {8, 717, 30, 69, 20, 70, 27, 25, 2}, {9, 711, 29, 72, 22, 72, 30, 24, 2},
         {10, 711, 28, 75, 22, 72, 30, 24, 2}, {11, 711, 27, 78, 22, 74, 30, 24, 2},
         {12, 699, 26, 81, 25, 74, 30, 24, 2}, {13, 699, 25, 84, 25, 70, 30, 25, 2},
         {14, 699, 24, 87, 25, 75, 30, 25, 2}, {15, 711, 23, 90, 27, 76, 30, 28, 3},
         {16, 717, 22, 93, 30, 80, 30, 28, 3}, {17, 753, 21, 96, 33, 85, 30, 30, 3},
         {18, 855, 20, 99, 35, 90, 30, 33, 3}, {19, 867, 20, 100, 38, 100, 30, 35, 3}};
   /**
    * Painted frames left of the bonus animation after catching fruit 43. Being static, it is
    * shared by every instance of this screen.
    */
   public static int bonusTime = 0;
   /**
    * Calls since the last loading step. A step runs when it reaches 5.
    */
   int loadDelay = 0;
   long frameCount = 0L;
   int bounceEffect;
   int cheerEffect;
   boolean spawnFromRight;
   /**
    * Per-flyer arrays for 5 slots, built by allocFlyers.
    */
   boolean[] flyerActive;
   boolean[] flyerFromRight;
   int[] flyerX;
   int[] flyerY;
   int[] flyerState;
   int[] flyerTimer;
   int[] flyerKind;
   int[] flyerCargo;
   int[] flyerItem;
   int[] flyerFrame;
   int[] flyerDrops;
   /**
    * Slot of the first drop in a flyer's three-drop group, or -1 before one has been placed.
    */
   int[] flyerLink;
   /**
    * spawnFlyer adds a bomb carrier only while this is false. It is cleared when a bomb explodes
    * on the floor and in state 1000.
    */
   boolean bombActive = false;
   /**
    * stageLength and lastCatchTime feed the mode 1 progress bar; stageTime is the tick count they
    * are measured in.
    */
   int stageLength;
   int lastCatchTime;
   int stageTime;
   /**
    * Frame or tick counter for the hit fade and the goal sequence.
    */
   int stateCounter;

   /**
    * Keeps the requested level unchanged in the level field but picks the table row from a clamped
    * copy. Above 20 that copy becomes 18 plus Game.random(3), then one is taken off to get a
    * zero-based row. Example: level 1 uses row 0, so stageLength is 342. Resets the stage counters
    * so that advanceTimers starts a fresh stage.
    */
   private void setLevel(int level) {
      this.level = level;
      if(level > 20) {
         level = 18 + Game.random(3);
      }

      --level;
      this.stageLength = this.levelTable[level][1];
      this.lastCatchTime = 0;
      this.stageTime = 0;
      this.spawnTimer = 0;
      this.levelIndex = level;
   }

   /**
    * Counts one play tick. A flyer is launched whenever spawnTimer modulo the level's interval is
    * 1. On level 1 (interval 50, length 342) that happens at ticks 1, 51, …, 301, which is seven
    * flyers. Once spawnTimer passes the stage length, it restarts at 0 and state 1005 moves to the
    * next level.
    */
   private void advanceTimers() {
      ++this.spawnTimer;
      ++this.stageTime;
      if(this.spawnTimer % this.levelTable[this.levelIndex][2] == 1) {
         this.spawnFlyer(false);
      }

      if(this.spawnTimer > this.levelTable[this.levelIndex][1]) {
         this.spawnTimer = 0;
         this.setState(1005);
      }

   }

   /**
    * Empty; key input is read from Game.keyCode in handleInput instead.
    */
   final void onKeyPressed(int key) {
   }

   /**
    * Stores the new state before running its entry actions, so an early return still leaves
    * screenState changed. 1000 resets a whole run, 1001 starts the music, 1002 passes the round
    * points to setRound, 1005 advances the level and resumes play, 1008 handles a hit and 1009
    * begins the goal sequence.
    */
   final void setState(int state) {
      this.screenState = state;
      switch(this.screenState) {
      case 1000:
         ProgressView.shakeTime = 0;
         ProgressView.flashTime = 0;
         Game.setSoftKeys(1, 4);
         this.bombActive = false;
         BlinkGameScreen.score = 0;
         this.resetCatchers();
         // setMotion(0) centres the hero and starts it moving right. It uses hero, which exists
         // only after loading step 0.
         this.setMotion(0);
         this.defaultLives = 3;
         this.setLevel(this.initialLevel);
         // Fresh arrays leave every drop slot free and dropCount at 0.
         this.allocDrops();
         // Called a second time because resetCatchers reads level, which setLevel has only just
         // set. The second catcher's place depends on it.
         this.resetCatchers();
         this.progress.reset();
         // New flyer arrays start every slot inactive. spawnFlyer sets flyerLink to -1 when it
         // uses a slot.
         this.allocFlyers();
         this.stateCounter = 0;
         bonusTime = 0;
         this.bounceEffect = 0;
         this.cheerEffect = 0;
         break;
      case 1001:
         ProgressView.shakeTime = 0;
         Game.startMusic(GameData2.currentLevel);
         break;
      case 1002:
         this.setRound(this.roundPoints, BlinkGameScreen.score);
         break;
      case 1003:
         break;
      case 1005:
         // Next level, capped at 99. setLevel reuses the top table rows for anything above 20.
         ++this.level;
         if(99 < this.level) {
            this.level = 99;
         }

         this.setLevel(this.level);
         this.startFade();
         // Assigns screenState directly rather than calling setState(1001), so the music is not
         // restarted between levels.
         this.screenState = 1001;
         this.hero.startTimer(16, 40);
         break;
      case 1008:
         // When hasElapsed(5000) is true, the state stays 1008 and update plays out the fade until
         // 1002. Otherwise markRetry and restart go straight back to state 1000 at the current
         // level.
         if(BlinkGameScreen.hasElapsed(5000)) {
            Game.playSound(339, false);
            return;
         }

         this.markRetry();
         this.restart();
         break;
      case 1009:
         // stateCounter now times the goal sequence, which update ends at 50.
         this.stateCounter = 0;
         Game.playSound(341, false);
         break;
      default:
         break;
      }

   }

   /**
    * Clears the round points and picks the start level. Mode 1 always starts at level 1 and other
    * modes at GameData2.startStage, then state 1000 runs the full reset.
    */
   final void restartLevel() {
      this.roundPoints = 0;
      if(1 == GameData2.selGameMode) {
         this.level = 1;
         this.initialLevel = 1;
      } else {
         this.initialLevel = this.level = GameData2.startStage;
      }

      this.setState(1000);
      Game.setSoftKeys(1, 4);
   }

   /**
    * Restarts at the level already reached, not the first one, by copying level into initialLevel
    * before state 1000 reloads it.
    */
   final void restart() {
      ProgressView.shakeTime = 0;
      this.initialLevel = this.level;
      this.resetStage();
      this.setState(1000);
      bonusTime = 0;
      this.bounceEffect = 0;
      this.cheerEffect = 0;
   }

   /**
    * Caps the start at 20, the last levelTable row, so setLevel's random fallback is not needed on
    * this path.
    */
   final void startLevel(int level) {
      if(level > 20) {
         level = 20;
      }

      this.initialLevel = level;
      this.setState(1000);
   }

   /**
    * Ends play on a hit unless the state is already 1008 or 1009, so later hits in the same tick
    * or from blast tests are ignored. cause 0, a fruit lost on the floor, selects death animation
    * 28. Any other cause, used for bombs, selects 27, which paint shows during state 1008.
    * shakeTime is set only when no shake is running.
    */
   private void playerHit(int cause) {
      if(this.screenState != 1008 && this.screenState != 1009) {
         if(Settings.invincible) {
            return;
         }

         this.hero.startTimer(2048, 10);
         this.setState(1008);
         if(ProgressView.shakeTime <= 0) {
            ProgressView.shakeTime = 11;
         }

         if(cause == 0) {
            this.deathAnim = 28;
         } else {
            this.deathAnim = 27;
         }

      }
   }

   /**
    * Fills the first free slot of the 20; if every slot is active, nothing is spawned. mode 0
    * records the slot in flyerLink[flyer] and then takes the normal path. mode 1 clones the motion
    * of that linked slot so a group of drops shares one arc. Any other mode makes a single
    * independent drop.
    */
   private void spawnDrop(int x, int y, int type, int item, int mode, int flyer) {
      int i = 0;

      while(i < 20) {
         if(this.dropActive[i]) {
            ++i;
            continue;
         }

         if(mode == 0) {
            // the first drop of a group; later ones copy its motion
            this.flyerLink[flyer] = i;
         } else if(mode == 1) {
            // A cloned drop gets a random fruit type and item, whatever type and item were passed
            // in.
            this.dropX[i] = x;
            this.dropY[i] = y;
            this.dropState[i] = 0;
            this.dropSpeedX[i] = this.dropSpeedX[this.flyerLink[flyer]];
            this.dropOffsetX[i] = 0;
            this.dropGravity[i] = this.dropGravity[this.flyerLink[flyer]];
            this.dropSpeedY[i] = this.dropSpeedY[this.flyerLink[flyer]];
            this.dropOffsetY[i] = 0;
            this.dropStartX[i] = x;
            this.dropStartY[i] = y;
            this.dropFrame[i] = 10;
            this.dropLives[i] = this.defaultLives;
            this.dropMaxY[i] = Game.screenHeight;
            this.dropActive[i] = true;
            this.dropRight[i] = this.dropRight[this.flyerLink[flyer]];
            this.dropDescending[i] = this.dropDescending[this.flyerLink[flyer]];
            switch(Game.random(5)) {
            case 0:
               this.dropType[i] = 25;
               break;
            case 1:
               this.dropType[i] = 34;
               break;
            case 2:
               this.dropType[i] = 43;
               break;
            case 3:
               this.dropType[i] = 52;
               break;
            case 4:
               this.dropType[i] = 79;
               break;
            default:
               break;
            }

            this.dropItem[i] = Game.random(5);
            ++this.dropCount;
            return;
         }

         // Launch speed grows with spawn height. Example: y 53 (a flyer at 58, minus 5) gives
         // spread 1, so dropSpeedY is -200 minus Game.random(200) hundredths per tick, an upward
         // start of at least 2 px per tick.
         int spread = y / 20 - 1;
         this.dropRight[i] = Game.random(2) == 0;

         this.dropDescending[i] = false;
         this.dropSpeedY[i] = -Game.random(spread * 200) - 200;
         this.dropX[i] = x;
         this.dropY[i] = y;
         this.dropState[i] = 0;
         // Horizontal speed is 200 plus Game.random(500) hundredths per tick.
         this.dropSpeedX[i] = Game.random(500) + 200;
         this.dropOffsetX[i] = 0;
         this.dropItem[i] = item;
         // Gravity is the level's base value plus Game.random(50), raised by the boost column when
         // Game.chance passes the boost-chance column. On level 1 that is 50 plus the random part,
         // plus 35 on a boost.
         this.dropGravity[i] = Game.random(50) + this.levelTable[this.levelIndex][3];
         if(Game.chance(this.levelTable[this.levelIndex][4])) {
            this.dropGravity[i] += this.levelTable[this.levelIndex][5];
         }

         this.dropType[i] = type;
         this.dropOffsetY[i] = 0;
         this.dropStartX[i] = x;
         this.dropStartY[i] = y;
         this.dropFrame[i] = 10;
         // Bombs take their bounce count from the table's last column (1 to 3); every other type
         // uses the shared defaultLives.
         if(type != 6) {
            this.dropLives[i] = this.defaultLives;
         } else {
            this.dropLives[i] = this.levelTable[this.levelIndex][8];
         }

         this.dropMaxY[i] = Game.screenHeight;
         this.dropActive[i] = true;
         ++this.dropCount;
         return;
      }

   }

   /**
    * Starts in loading state 1007 with stepIndex -2, so the first two loading steps do nothing
    * before step 0 builds the hero.
    */
   public GameScreen(boolean fromMenu) {
      this.fromMenu = fromMenu;
      this.setState(1007);
      this.stepIndex = -2;
   }

   private void allocDrops() {
      this.dropX = new int[20];
      this.dropY = new int[20];
      this.dropState = new int[20];
      this.dropSpeedX = new int[20];
      this.dropOffsetX = new int[20];
      this.dropGravity = new int[20];
      this.dropSpeedY = new int[20];
      this.dropOffsetY = new int[20];
      this.dropStartX = new int[20];
      this.dropStartY = new int[20];
      this.dropFrame = new int[20];
      this.dropLives = new int[20];
      this.dropMaxY = new int[20];
      this.dropCount = 0;
      this.dropActive = new boolean[20];
      this.dropRight = new boolean[20];
      this.dropDescending = new boolean[20];
      this.dropType = new int[20];
      this.dropItem = new int[20];
   }

   /**
    * Steps every active drop by one tick in fixed point: speed gains gravity, the offset gains
    * speed, and x or y is the start plus offset / 100. A rising drop (dropDescending false) only
    * moves, and turns descending once its speed is no longer negative. A descending drop is
    * handled by type: fruit bounce off floorY and lose a life, items are collected by the hero or
    * freed below the screen, and bombs hurt the hero. Drops in state 1 count dropFrame up and are
    * freed after frame 4.
    */
   private void updateDrops() {
      int handled = 0;

      for(int i = 0; i < 20; ++i) {
         if(this.dropActive[i]) {
            ++this.dropFrame[i];
            if(this.dropState[i] == 0) {
               this.dropSpeedY[i] += this.dropGravity[i];
               this.dropOffsetY[i] += this.dropSpeedY[i];
               if(this.dropDescending[i]) {
                  if(this.dropRight[i]) {
                     this.dropOffsetX[i] += this.dropSpeedX[i];
                     this.dropX[i] = this.dropStartX[i] + this.dropOffsetX[i] / 100;
                     // Walls at x 10 and 118 reflect the drop: x is clamped, the offset is rebuilt
                     // so the next tick starts from the wall, and the direction flips. Example:
                     // start 100 with offset 1900 gives x 119, so x becomes 118, the offset
                     // becomes 1800 and the drop heads left.
                     if(this.dropX[i] >= 118) {
                        this.dropX[i] = 118;
                        this.dropOffsetX[i] = (118 - this.dropStartX[i]) * 100;
                        this.dropRight[i] = false;
                     }
                  } else {
                     this.dropOffsetX[i] -= this.dropSpeedX[i];
                     this.dropX[i] = this.dropStartX[i] + this.dropOffsetX[i] / 100;
                     if(this.dropX[i] <= 10) {
                        this.dropX[i] = 10;
                        this.dropOffsetX[i] = (10 - this.dropStartX[i]) * 100;
                        this.dropRight[i] = true;
                     }
                  }

                  this.dropY[i] = this.dropStartY[i] + this.dropOffsetY[i] / 100;
                  switch(this.dropType[i]) {
                  case 6:
                     // The hero test uses heroX, the wrapped position, with a 25 px reach.
                     if(this.screenState != 1008 && Game.isNear(this.dropX[i], this.dropY[i], this.heroX, this.heroY, 25)) {
                        Game.playSound(-1, false);
                        this.playerHit(1);
                        this.dropState[i] = 1;
                        this.dropFrame[i] = 0;
                     }
                     break;
                  case 25:
                  case 34:
                  case 43:
                  case 52:
                  case 79:
                     if(this.dropY[i] >= this.floorY) {
                        this.dropY[i] = this.floorY;
                        this.dropOffsetY[i] = (this.floorY - this.dropStartY[i]) * 100;
                        this.dropDescending[i] = false;
                        // The bounce reverses the speed and takes 260 off its size. A drop falling
                        // at 900 leaves the floor at -640, so each bounce is lower than the last.
                        this.dropSpeedY[i] = -this.dropSpeedY[i] + 260;
                        this.dropFrame[i] = 0;
                        --this.dropLives[i];
                        // At zero lives the fruit starts dying instead of bouncing. The break
                        // skips the bounce effect and the second sound.
                        if(this.dropLives[i] == 0) {
                           if(this.screenState != 1008) {
                              Game.playSound(-1, false);
                           }

                           this.dropState[i] = 1;
                           this.dropFrame[i] = 0;
                           break;
                        }

                        if(this.bounceEffect <= 0) {
                           this.bounceEffect = 10;
                        }

                        Game.playSound(-1, false);
                     }
                     break;
                  case 1000:
                     if(Game.isNear(this.dropX[i], this.dropY[i], this.heroX, this.heroY, 25)) {
                        this.collectItem(i);
                        break;
                     }

                     // Items have no floor bounce; they fall until they are below the screen and
                     // then free their slot.
                     if(this.dropY[i] > Game.screenHeight) {
                        this.dropActive[i] = false;
                     }
                     break;
                  default:
                     break;
                  }
               } else {
                  if(this.dropRight[i]) {
                     this.dropOffsetX[i] += this.dropSpeedX[i];
                     this.dropX[i] = this.dropStartX[i] + this.dropOffsetX[i] / 100;
                     if(this.dropX[i] >= 118) {
                        this.dropX[i] = 118;
                        this.dropOffsetX[i] = (118 - this.dropStartX[i]) * 100;
                        this.dropRight[i] = false;
                     }
                  } else {
                     this.dropOffsetX[i] -= this.dropSpeedX[i];
                     this.dropX[i] = this.dropStartX[i] + this.dropOffsetX[i] / 100;
                     if(this.dropX[i] <= 10) {
                        this.dropX[i] = 10;
                        this.dropOffsetX[i] = (10 - this.dropStartX[i]) * 100;
                        this.dropRight[i] = true;
                     }
                  }

                  this.dropY[i] = this.dropStartY[i] + this.dropOffsetY[i] / 100;
                  this.dropY[i] = this.dropStartY[i] + this.dropOffsetY[i] / 100;
                  if(this.dropSpeedY[i] >= 0) {
                     this.dropDescending[i] = true;
                  }
               }

               // This bomb test runs in both phases, so a bomb also hurts the hero while rising.
               if(this.dropType[i] == 6) {
                  if(this.screenState != 1008 && Game.isNear(this.dropX[i], this.dropY[i], this.heroX, this.heroY, 25)) {
                     Game.playSound(-1, false);
                     this.playerHit(1);
                     this.dropState[i] = 1;
                     this.dropFrame[i] = 0;
                  } else if(this.dropY[i] >= this.floorY) {
                     this.dropY[i] = this.floorY;
                     this.dropOffsetY[i] = (this.floorY - this.dropStartY[i]) * 100;
                     this.dropDescending[i] = false;
                     this.dropSpeedY[i] = -this.dropSpeedY[i] + 260;
                     this.dropFrame[i] = 0;
                     --this.dropLives[i];
                     if(this.dropLives[i] == 0) {
                        Game.playSound(-1, false);
                        this.dropState[i] = 1;
                        this.dropFrame[i] = 0;
                        // Clearing this lets spawnFlyer create another bomb carrier.
                        this.bombActive = false;
                     }
                  }
               }

               // handled counts only slots still in flight; dying slots are not counted.
               ++handled;
               if(handled == this.dropCount) {
                  return;
               }
            } else if(this.dropFrame[i] > 4) {
               this.dropActive[i] = false;
               if(this.dropType[i] == 25 || this.dropType[i] == 34 || this.dropType[i] == 43 || this.dropType[i] == 52 || this.dropType[i] == 79) {
                  this.playerHit(0);
                  if(this.screenState != 1009) {
                     this.hero.startTimer(16384, 10);
                  }
               }
            } else {
               // During frames 1 to 4 of a drop's dying phase, the hero's status bit 64 is cleared
               // each tick.
               this.hero.clearStatus(64);
            }
         }
      }

   }

   /**
    * motion 0 is a full reset: the hero is centred at groundY - 8 with speed 0, acceleration 350
    * and a cap of 610 hundredths per tick, then the method recurses with motion 1, so play always
    * starts moving right. Any other motion only records the direction and restarts motionTime.
    * Speed is kept, so moveHero turns the hero gradually.
    */
   private void setMotion(int motion) {
      this.motionTime = 0;
      this.motion = motion;
      if(this.motion == 0) {
         this.heroX = Game.centerX;
         this.heroY = groundY - 8;
         this.playerX = this.heroX;
         this.accel = 350;
         this.maxSpeed = 610;
         this.heroFixedX = this.heroX * 100;
         this.speed = 0;
         this.setMotion(1);
         this.hero.setState(2);
         this.hero.setMode(16);
         this.hero.setTrailVisible(false);
         this.hero.setShowShots(true);
         this.hero.moveAndReset(this.heroX, this.heroY);
      } else {
         this.hero.setState(2);
      }

   }

   /**
    * Places the first catcher 16 px left of centre and, below level 3, the second one a further 22
    * px left. On higher levels the second catcher's fields are left as they were.
    */
   private void resetCatchers() {
      this.trackX = Game.centerX - 16;
      this.playerX = this.trackX;
      this.facing = 1;
      if(this.level < 3) {
         this.secondTrackX = Game.centerX - 16 - 22;
         this.secondX = this.secondTrackX;
      }

   }

   /**
    * Picks the catch sprite from a drop's type and remaining lives, using the same +0/+3/+6 row
    * layout as drawEntities. Example: type 25 gives 31 with 1 life, 28 with 2 lives and 25 with
    * more. moveCatchers calls it with (0, 0, 6) to return to the walk state.
    */
   private void setEffect(int state, int lives, int type) {
      this.animState = state;
      this.animFrame = 0;
      this.animTimer = 0;
      if(lives == 1) {
         this.effectFrame = type + 6;
      } else if(lives == 2) {
         this.effectFrame = type + 3;
      } else {
         this.effectFrame = type + 0;
      }

   }

   /**
    * Tests each drop in flight against the catchers at ground level. A caught fruit is removed at
    * once, with no dying phase, and starts the scoring and catch effects; fruit 43 also starts the
    * 50-frame bonus animation. Items with dropItem below 5 go through collectItem, while others
    * grant 120 ticks of bomb immunity. A bomb always starts dying, but it hits the player only
    * while invincibleTime is 0.
    */
   private void checkCollisions() {
      for(int i = 0; i < 20; ++i) {
         // && binds tighter than ||, so level < 3 limits only the second catcher's test. The first
         // catcher is tested on every level, 25 px around groundY - 4. playerX and secondX are
         // still from the previous tick here, because moveCatchers runs after this call.
         if(this.dropActive[i] && this.dropState[i] == 0 && (Game.isNear(this.playerX, groundY - 4, this.dropX[i], this.dropY[i], 25) || Game.isNear(this.secondX, groundY - 4, this.dropX[i], this.dropY[i], 25) && this.level < 3)) {
            if(this.dropType[i] != 25 && this.dropType[i] != 34 && this.dropType[i] != 43 && this.dropType[i] != 52 && this.dropType[i] != 79) {
               if(this.dropType[i] == 1000) {
                  if(this.dropItem[i] < 5) {
                     this.collectItem(i);
                  } else {
                     this.invincibleTime = 120;
                     this.startHint();
                     Game.playSound(-1, false);
                  }
               } else if(this.dropType[i] == 6) {
                  Game.playSound(-1, false);
                  if(this.invincibleTime == 0) {
                     this.playerHit(1);
                  }

                  this.dropState[i] = 1;
                  this.dropFrame[i] = 0;
               }
            } else {
               this.dropActive[i] = false;
               this.setEffect(1, this.dropLives[i], this.dropType[i]);
               // Each catch scales roundPoints by a step that grows every five levels. Levels 1–5
               // use 10, 6–10 use 20 and 11–15 use 30.
               this.roundPoints = BlinkGameScreen.scaledValue(this.roundPoints, 10 * ((this.level - 1) / 5 + 1));
               this.lastCatchTime = this.stageTime;
               Game.playSound(-1, false);
               this.hero.startTimer(32768, 15);
               this.catchEffect = true;
               this.hitPos[0] = this.dropX[i];
               this.hitPos[1] = this.dropY[i];
               this.hitFrame = 0;
               if(this.cheerEffect <= 0 && Game.random(100) < 30) {
                  this.cheerEffect = 11;
               }

               if(ProgressView.flashTime <= 0) {
                  ProgressView.flashTime = 12;
               }

               if(this.dropType[i] == 43) {
                  bonusTime = 50;
                  Game.playSound(-1, false);
               }

               ++BlinkGameScreen.score;
            }
         }
      }

   }

   /**
    * Adds pointsPerHit to the score and shows a particle for values above 1; a value of 2 uses
    * particle 0. The drop then enters its dying state, so drawEntities shows the pickup effect.
    * Does nothing once the hero has been hit.
    */
   private void collectItem(int index) {
      if(this.screenState == 1008) {
         return;
      }

      int points = BlinkGameScreen.pointsPerHit();
      BlinkGameScreen.score += points;
      if(points > 1) {
         this.particles.spawnAt(points - 2, this.dropX[index], this.dropY[index]);
      }

      Game.playSound(-1, false);
      this.hero.startTimer(256, 15);
      this.dropState[index] = 1;
      this.dropFrame[index] = 0;
   }

   /**
    * Makes the catchers trail the unwrapped hero x with 16 px of slack. Moving right, trackX 48
    * with x 70 becomes 54 and the second catcher 32. Moving left, the slack is 16 px on level 3
    * and up but 38 px below level 3, where the second catcher leads. Example: x 10 against trackX
    * 54 moves trackX to 48 and secondTrackX to 26.
    */
   private void moveCatchers(int x, boolean left) {
      if(!left) {
         if(x > this.trackX + 16) {
            this.trackX = x - 16;
            this.secondTrackX = x - 16 - 22;
            this.facing = 1;
         }
      } else if(x < this.trackX - 16 && this.level >= 3 || x < this.trackX - 16 - 22 && this.level < 3) {
         if(x < this.trackX - 16 && this.level >= 3) {
            this.trackX = x + 16;
         } else {
            this.trackX = x + 16 + 22;
         }

         this.secondTrackX = x + 16;
         this.facing = 0;
      }

      // The animation counters advance on every call, whether or not the catchers moved.
      ++this.animFrame;
      ++this.animTimer;
      this.lastX = this.playerX;
      ++this.bobTimer;
      // bob switches between 0 and bobOffset on every call.
      if(this.bobTimer % 1 == 0) {
         if(this.bob == this.bobOffset) {
            this.bob = 0;
         } else {
            this.bob = this.bobOffset;
         }
      }

      // wrap into the 128-pixel playfield
      this.playerX = (this.trackX + 12800000) % 128;
      // 12800000 is 100000 × 128, so adding it keeps the dividend non-negative for any position
      // above -12800000 without changing the remainder. Example: trackX -5 maps to 123.
      this.secondX = (this.secondTrackX + 12800000) % 128;
      // After frame 8, a catch animation returns to walk state 0.
      if(this.animFrame > 8) {
         this.setEffect(0, 0, 6);
      }

   }

   /**
    * Accelerates toward the current direction and moves the fixed-point x. From full speed right
    * (610), a turn left gives 260, -90, -440 and then -610, so a turn takes four ticks. heroRawX
    * stays unwrapped for moveCatchers, while heroX is wrapped into the screen width for drawing
    * and hit tests, with screenWidth added when the remainder is negative.
    */
   private void moveHero() {
      ++this.motionTime;
      switch(this.motion) {
      case 1:
         this.speed += this.accel;
         if(this.speed > this.maxSpeed) {
            this.speed = this.maxSpeed;
         }

         this.heroFixedX += this.speed;
         this.heroRawX = this.heroFixedX / 100;
         if(this.heroRawX < 0) {
            this.heroX = this.heroRawX % Game.screenWidth + Game.screenWidth;
         } else {
            this.heroX = this.heroRawX % Game.screenWidth;
         }

         // Mode 16 marks moving right and mode 1 moving left; paint checks for mode 16 to pick the
         // draw variant.
         this.hero.setMode(16);
         break;
      case 2:
         this.speed -= this.accel;
         if(this.speed < -this.maxSpeed) {
            this.speed = -this.maxSpeed;
         }

         this.heroFixedX += this.speed;
         this.heroRawX = this.heroFixedX / 100;
         if(this.heroRawX < 0) {
            this.heroX = this.heroRawX % Game.screenWidth + Game.screenWidth;
         } else {
            this.heroX = this.heroRawX % Game.screenWidth;
         }

         this.hero.setMode(1);
         break;
      default:
         break;
      }

      this.hero.moveAndReset(this.heroX, this.heroY);
   }

   /**
    * While loading (state 1007), the fire key passes the step count to handleFireKey; in any other
    * state it reverses the hero's direction.
    */
   private void updateMotion() {
      if(this.screenState == 1007) {
         this.handleFireKey(this.stepIndex, 9);
      } else {
         if(this.motion == 1) {
            this.setMotion(2);
         } else {
            this.setMotion(1);
         }

      }
   }

   /**
    * Key codes 52, 53 and 54 are the Canvas keypad keys 4, 5 and 6, each paired with a negative
    * device code. Fire or 5 reverses the hero, right acts only while moving left, and left acts
    * only while moving right. In state 1001 each turn also calls beginTimer.
    */
   final void handleInput() {
      switch(Game.keyCode) {
      case -5:
      case 53:
         this.updateMotion();
         if(this.screenState == 1001) {
            this.beginTimer();
            return;
         }
         break;
      case -4:
      case 54:
         if(this.motion == 2) {
            this.setMotion(1);
            this.beginTimer();
         }
         break;
      case -3:
      case 52:
         if(this.motion == 1) {
            this.setMotion(2);
            this.beginTimer();
            return;
         }
         break;
      default:
         break;
      }
   }

   final void update() {
      switch(this.screenState) {
      case 1001:
         // The goal check applies only in game mode 0. Switching to 1009 here does not skip the
         // rest of this tick.
         if(GameData2.isGoalReached(BlinkGameScreen.score) && GameData2.selGameMode == 0) {
            this.setState(1009);
         }

         this.advanceTimers();
         this.moveHero();
         // Collisions are checked after the hero moves but before moveCatchers places the catchers
         // for this tick.
         this.checkCollisions();
         if(this.motion == 2) {
            this.moveCatchers(this.heroRawX, true);
         } else {
            this.moveCatchers(this.heroRawX, false);
         }

         this.updateDrops();
         this.moveFlyers();
         super.effectSprite.advanceAnim(0);
         if(this.invincibleTime > 0) {
            --this.invincibleTime;
         }
         break;
      case 1007:
         // Loading runs one step on every sixth call: over five calls loadDelay climbs from 0 to 5
         // and only System.gc runs, then the sixth call runs the step and resets it. stepIndex
         // stops increasing at 9, the total passed to drawLoading and handleFireKey.
         if(this.loadDelay >= 5) {
            this.loadDelay = 0;
            switch(this.stepIndex) {
            case 0:
               this.hero = new Hero(Game.graphics, GameData2.variant);
               // Variants 0 and 1 get sprite data 23. Variants other than 0 and 2 are configured
               // with 1 as the first argument, the others with 0.
               if(GameData2.variant == 0 || GameData2.variant == 1) {
                  this.hero.sprite = new SpriteRenderer(Game.loadSpriteData(23));
               }

               if(GameData2.variant != 0 && GameData2.variant != 2) {
                  this.hero.sprite.renderer.configure(1, 0, -1, -1);
               } else {
                  this.hero.sprite.renderer.configure(0, 0, -1, -1);
               }

               this.hero.sprite.renderer.apply();
               this.hero.sprite.startAnims(24, 0, 0, true);
               break;
            case 1:
               this.initResources();
               if(super.iconSprites == null) {
                  super.iconSprites = new SpriteRenderer(Game.loadSpriteData(37));
               }

               if(super.frameSprites == null) {
                  super.frameSprites = new SpriteRenderer(Game.loadSpriteData(38));
               }

               Game.finishLoad();
               break;
            case 2:
               if(this.flashSprite == null) {
                  this.flashSprite = new SpriteRenderer(Game.loadSpriteData(16));
                  this.flashSprite.startAnimRange(0, 4, true);
               }
               break;
            case 3:
               this.sprites = new SpriteRenderer(Game.loadSpriteData(21));
               this.sprites.startAnimRange(0, 2, true);
               break;
            case 5:
               this.progress = new ProgressView();
               break;
            case 6:
               Game.releaseCaches();
               Game.finishLoad();
               System.gc();
               break;
            case 7:
               // restartLevel puts the run through state 1000; the state is then forced back to
               // 1007 so that loading can finish.
               this.restartLevel();
               this.screenState = 1007;
               break;
            case 100:
               this.screenState = 1000;
               break;
            default:
               break;
            }

            Assets.cleanup();
            if(this.stepIndex < 9) {
               ++this.stepIndex;
            }
            break;
         }

         System.gc();
         ++this.loadDelay;
         return;
      case 1008:
         // After a hit the hero stays where it is, while the catchers, drops and flyers keep
         // moving.
         this.invincibleTime = 0;
         if(this.motion == 2) {
            this.moveCatchers(this.heroRawX, true);
         } else {
            this.moveCatchers(this.heroRawX, false);
         }

         this.updateDrops();
         this.moveFlyers();
         super.effectSprite.advanceAnim(0);
         this.hero.tickTimers();
         // stateCounter rises in paint during state 1008, so the switch to 1002 follows more than
         // 40 painted frames.
         if(this.stateCounter > 40) {
            this.setState(1002);
         }
         break;
      case 1009:
         this.invincibleTime = 0;
         if(this.motion == 2) {
            this.moveCatchers(this.heroRawX, true);
         } else {
            this.moveCatchers(this.heroRawX, false);
         }

         this.updateDrops();
         this.moveFlyers();
         super.effectSprite.advanceAnim(0);
         this.hero.tickTimers();
         ++this.stateCounter;
         // GameData2.finish(true) is called on every tick from the 50th onward.
         if(this.stateCounter >= 50) {
            GameData2.finish(true);
         }
         break;
      default:
         break;
      }

   }

   /**
    * Draws the field between progress.begin and progress.end and also advances several counters.
    * These are stateCounter in the hit and fade branches, and bounceEffect, cheerEffect and
    * bonusTime during play, so they count painted frames rather than ticks.
    */
   final void paint() {
      this.frameCount += 1L;
      if(this.screenState == 1007) {
         this.drawLoading(this.stepIndex, 9, GameData2.currentLevel);
         return;
      }

      this.progress.begin(Game.graphics, 0, -17);
      this.drawFlyers();
      // The hit branch fades the field, flashes on its first painted frame and shows the death
      // animation chosen by playerHit.
      if(this.screenState == 1008) {
         this.drawEntities(Game.graphics);
         Game.drawFade(Game.graphics, this.stateCounter++);
         if(this.stateCounter == 1) {
            Game.drawFlash(Game.graphics);
         }

         this.drawPlayer(Game.graphics);
         if(this.hero.mode == 16) {
            this.hero.sprite.drawAnimated(Game.graphics, this.deathAnim, Clock.frame, this.hero.posX, this.hero.posY);
         } else {
            this.hero.sprite.drawAnimated(Game.graphics, this.deathAnim, Clock.frame, this.hero.posX, this.hero.posY, 1);
         }

         this.hero.paintText(Game.graphics, 0, 0);
      } else if(this.stateCounter >= 40) {
         this.drawEntities(Game.graphics);
         Game.drawFade(Game.graphics, this.stateCounter++);
      } else if(this.screenState == 1001) {
         this.drawPlayer(Game.graphics);
         // While a retry is active, the hero blinks by being drawn only on even frames.
         if(!this.isRetryActive() || Clock.frame % 2 == 0) {
            this.hero.sprite.setPalette(GameData2.variant);
            if(this.invincibleTime > 0) {
               this.paintSlotFlash(this.hero.posX + 5, this.hero.posY - 25);
            }

            // bounceEffect runs frames 0 to 9 of animation 30 after a fruit bounce. cheerEffect
            // runs frames 0 to 10 of animation 29 after some catches.
            if(this.bounceEffect > 0) {
               if(this.hero.mode == 16) {
                  this.hero.sprite.drawAnimated(Game.graphics, 30, 10 - this.bounceEffect, this.hero.posX, this.hero.posY, 1);
               } else {
                  this.hero.sprite.drawAnimated(Game.graphics, 30, 10 - this.bounceEffect, this.hero.posX, this.hero.posY);
               }

               --this.bounceEffect;
            }

            if(this.cheerEffect > 0) {
               this.hero.sprite.drawAnimated(Game.graphics, 29, 11 - this.cheerEffect, this.hero.posX, this.hero.posY);
               --this.cheerEffect;
            }

            // While bonusTime is set, 50 frames of animation 32 or 33 replace the normal hero
            // drawing.
            if(bonusTime == 0) {
               this.hero.paint(Game.graphics, 0, 0);
               this.hero.sprite.advanceAnim(this.hero.frameIndex);
            } else {
               if(this.hero.mode == 16) {
                  this.hero.sprite.drawAnimated(Game.graphics, 33, 50 - bonusTime, this.hero.posX, this.hero.posY);
               } else {
                  this.hero.sprite.drawAnimated(Game.graphics, 32, 50 - bonusTime, this.hero.posX, this.hero.posY);
               }

               this.hero.paintText(Game.graphics, 0, 0);
               --bonusTime;
            }

            this.paintHint(this.hero.posX, this.hero.posY - 70);
            this.paintFade();
         }

         // The warning is offset 10 px to the side that matches the hero's mode.
         if(this.hero.mode == 16) {
            this.paintWarning(this.hero.posX + 10, this.hero.posY - 40);
         } else {
            this.paintWarning(this.hero.posX - 10, this.hero.posY - 40);
         }

         this.drawEntities(Game.graphics);
      } else if(this.screenState == 1009) {
         this.progress.map.drawAnimated(Game.graphics, 5, this.stateCounter, Game.screenWidth / 2, Game.screenHeight / 2 - 17);
         this.drawPlayer(Game.graphics);
         this.hero.sprite.setPalette(GameData2.variant);
         if(this.hero.mode == 16) {
            this.hero.sprite.drawAnimated(Game.graphics, 35, Clock.frame, this.hero.posX, this.hero.posY, 1);
         } else {
            this.hero.sprite.drawAnimated(Game.graphics, 35, Clock.frame, this.hero.posX, this.hero.posY);
         }

         this.hero.paintText(Game.graphics, 0, 0);
         this.drawEntities(Game.graphics);
         this.paintTitle();
      }

      this.drawHud(this.level, this.roundPoints);
      // Mode 1 shows the tick of the last catch against the stage length.
      if(GameData2.selGameMode == 1) {
         BlinkGameScreen.drawBar(this.lastCatchTime, this.stageLength, 2, 11);
      }

      this.totalScore = this.roundPoints;
      this.particles.paintAll(Game.graphics, 0, 35);
      this.progress.end(Game.graphics, 0, -17);
   }

   // Extra blast radius of a dying bomb: grows 4 px per frame.
   private int blastGrowth(int frame) {
      return frame > 0 ? 4 * frame : 0;
   }

   /**
    * Draws three short vertical columns of marks above a drop on its last life, 4 px apart,
    * starting 4 px left of the drop. The middle column sits 5 px higher. Every segment rises by
    * frame % 10, so the marks climb and repeat every 10 frames, and the middle segment of each
    * column sways by -1, 0 or 1 px.
    */
   private void drawChevrons(Graphics g, int index, int frame) {
      int rise = frame % 10;
      int sway = frame % 3 - 1;
      g.setColor(4352);
      int offsetX = -4;
      int offsetY = 0;

      for(int n = 0; n < 3; ++n) {
         offsetY = n % 2 * -5;
         g.drawLine(offsetX + this.dropX[index], offsetY + this.dropY[index] - 8 - rise, offsetX + this.dropX[index], offsetY + this.dropY[index] - 10 - rise);
         g.drawLine(offsetX + this.dropX[index] + sway, offsetY + this.dropY[index] - 5 - rise, offsetX + this.dropX[index] + sway, offsetY + this.dropY[index] - 7 - rise);
         g.drawLine(offsetX + this.dropX[index], offsetY + this.dropY[index] - 2 - rise, offsetX + this.dropX[index], offsetY + this.dropY[index] - 4 - rise);
         offsetX += 4;
      }

   }

   /**
    * State 0 draws the walk. If the catcher moved this tick, it alternates frames 0 and 1 while
    * the hero moves left (motion 2), or frames 2 and 3 otherwise, lifted by bob. Standing still,
    * it shows frame 2 with no bob. The second catcher is drawn only below level 3.
    */
   private void drawPlayer(Graphics g) {
      switch(this.animState) {
      case 0:
         // lastX is taken before playerX is updated in moveCatchers, so a difference means the
         // catcher moved this tick.
         if(this.lastX != this.playerX) {
            if(this.motion == 2) {
               this.sprites.drawAt(g, this.animFrame % 2 + 0, this.playerX, groundY - 8 + this.bob, this.facing);
               if(this.level < 3) {
                  this.sprites.drawAt(g, this.animFrame % 2 + 0, this.secondX, groundY - 8 + this.bob, this.facing);
               }
            } else {
               this.sprites.drawAt(g, this.animFrame % 2 + 2, this.playerX, groundY - 8 + this.bob, this.facing);
               if(this.level < 3) {
                  this.sprites.drawAt(g, this.animFrame % 2 + 2, this.secondX, groundY - 8 + this.bob, this.facing);
               }
            }
         } else {
            this.sprites.drawAt(g, 2, this.playerX, groundY - 8, this.facing);
            if(this.level < 3) {
               this.sprites.drawAt(g, 2, this.secondX, groundY - 8, this.facing);
            }
         }
         break;
      case 1:
         if(this.animFrame < 3) {
            this.sprites.drawAt(g, this.effectFrame, this.playerX, groundY - 16, this.facing);
            if(this.level < 3) {
               this.sprites.drawAt(g, this.effectFrame, this.secondX, groundY - 16, this.facing);
            }
         }

         // Catch animation: the fruit overlay shows 16 px higher for the first 3 frames.
         // moveCatchers returns to state 0 after frame 8.
         this.sprites.drawAt(g, Game.cycle(4, this.animFrame) + 0, this.playerX, groundY - 8, this.facing);
         if(this.level < 3) {
            this.sprites.drawAt(g, Game.cycle(4, this.animFrame) + 0, this.secondX, groundY - 8, this.facing);
         }
         break;
      default:
         break;
      }

   }

   /**
    * Draws every active drop. Fruit and bombs in flight pick a sprite row by lives (+0 above 2, +3
    * at 2, +6 at 1) plus dropFrame % 3 for animation, and fruit on their last life also get
    * chevrons. Dying drops show an effect chosen by type, and dying bombs run their blast test
    * here.
    */
   private void drawEntities(Graphics g) {
      for(int i = 0; i < 20; ++i) {
         if(this.dropActive[i]) {
            if(this.dropState[i] == 0) {
               if(this.dropType[i] != 25 && this.dropType[i] != 34 && this.dropType[i] != 43 && this.dropType[i] != 6 && this.dropType[i] != 52 && this.dropType[i] != 79) {
                  if(this.dropType[i] == 1000) {
                     super.effectSprite.drawAnimated(g, this.dropItem[i], this.frameCount, this.dropX[i], this.dropY[i]);
                  }
               } else if(this.dropLives[i] > 2) {
                  this.sprites.drawPlain(g, this.dropType[i] + 0 + this.dropFrame[i] % 3, this.dropX[i], this.dropY[i]);
               } else if(this.dropLives[i] == 2) {
                  this.sprites.drawPlain(g, this.dropType[i] + 3 + this.dropFrame[i] % 3, this.dropX[i], this.dropY[i]);
               } else {
                  this.sprites.drawPlain(g, this.dropType[i] + 6 + this.dropFrame[i] % 3, this.dropX[i], this.dropY[i]);
                  if(this.dropType[i] != 6) {
                     this.drawChevrons(g, i, this.dropFrame[i]);
                  }
               }
            } else if(this.dropType[i] != 25 && this.dropType[i] != 34 && this.dropType[i] != 43 && this.dropType[i] != 52 && this.dropType[i] != 79) {
               if(this.dropType[i] == 6) {
                  this.paintSlotIcon(this.dropX[i], this.dropY[i], this.dropFrame[i]);
                  int flash;
                  // A dying bomb's blast radius is 12 plus the blastGrowth result. It reaches the
                  // hero and either catcher without checking invincibleTime. playerHit still
                  // ignores repeats during 1008 and 1009.
                  if((flash = this.blastGrowth(this.dropFrame[i])) > 0 && (Game.isNear(this.dropX[i], this.dropY[i], this.heroX, this.heroY, 12 + flash) || Game.isNear(this.playerX, groundY - 4, this.dropX[i], this.dropY[i], 12 + flash) || Game.isNear(this.secondX, groundY - 4, this.dropX[i], this.dropY[i], 12 + flash) && this.level < 3)) {
                     this.playerHit(1);
                  }
               } else {
                  this.drawPickupEffect(this.dropX[i], this.dropY[i], this.dropFrame[i]);
               }
            } else {
               this.paintSlotIconScaled(this.dropX[i], this.dropY[i], this.dropFrame[i], 0);
            }
         }
      }

      // The catch flash at hitPos plays for 4 painted frames.
      if(this.catchEffect) {
         this.paintSlotIcon(this.hitPos[0], this.hitPos[1], this.hitFrame);
         ++this.hitFrame;
         if(this.hitFrame >= 4) {
            this.catchEffect = false;
            this.hitFrame = 0;
         }
      }

   }

   private void allocFlyers() {
      this.flyerActive = new boolean[5];
      this.flyerFromRight = new boolean[5];
      this.flyerX = new int[5];
      this.flyerY = new int[5];
      this.flyerState = new int[5];
      this.flyerTimer = new int[5];
      this.flyerKind = new int[5];
      this.flyerCargo = new int[5];
      this.flyerFrame = new int[5];
      this.flyerItem = new int[5];
      this.flyerDrops = new int[5];
      this.flyerLink = new int[5];
   }

   /**
    * Fills the first free of the 5 flyer slots, or spawns nothing if none is free. Each spawn
    * switches the entry side and picks a height of 28 or 58. A normal flyer carries an item with
    * the level's item chance, or otherwise a random fruit, and releases three drops instead of one
    * when Game.random(100) is below 20. From level 3, it may also launch a bomb carrier into
    * another free slot when no bomb is active.
    */
   private void spawnFlyer(boolean bomb) {
      int i = 0;

      while(i < 5) {
         if(this.flyerActive[i]) {
            ++i;
            continue;
         }

         this.flyerActive[i] = true;
         if(!this.spawnFromRight) {
            this.flyerX[i] = -20;
            this.flyerFromRight[i] = false;
            this.spawnFromRight = true;
         } else if(this.spawnFromRight) {
            this.flyerX[i] = Game.screenWidth + 20;
            this.flyerFromRight[i] = true;
            this.spawnFromRight = false;
         }

         this.flyerFrame[i] = 0;
         this.flyerY[i] = Game.random(2) == 0 ? 28 : 58;
         this.flyerLink[i] = -1;
         this.flyerState[i] = 0;
         this.flyerTimer[i] = 0;
         this.flyerDrops[i] = 1;
         if(!bomb) {
            this.flyerKind[i] = 0;
            if(Game.chance(this.levelTable[this.levelIndex][6])) {
               this.flyerCargo[i] = 1000;
               this.flyerItem[i] = Game.random(5);
            } else {
               switch(Game.random(5)) {
               case 0:
                  this.flyerCargo[i] = 25;
                  break;
               case 1:
                  this.flyerCargo[i] = 34;
                  break;
               case 2:
                  this.flyerCargo[i] = 43;
                  break;
               case 3:
                  this.flyerCargo[i] = 52;
                  break;
               case 4:
                  this.flyerCargo[i] = 79;
                  break;
               default:
                  break;
               }
            }

            if(Game.random(100) < 20) {
               this.flyerDrops[i] = 3;
            }

            // The bomb carrier comes from a recursive call with bomb true, which sets bombActive.
            if(!this.bombActive && Game.chance(this.levelTable[this.levelIndex][7]) && this.level >= 3) {
               this.spawnFlyer(true);
               return;
            }
         } else {
            this.bombActive = true;
            this.flyerKind[i] = 1;
            this.flyerCargo[i] = 6;
         }

         return;
      }

   }

   private void setFlyerState(int index, int state) {
      this.flyerTimer[index] = 0;
      this.flyerState[index] = state;
   }

   /**
    * Moves each flyer through three phases. In phase 0 it flies in at 10 px per tick, in phase 1
    * it hovers and releases cargo, and in phase 2 it flies back the way it came, freeing the slot
    * past x -10 or 138. The stop point 50 - jitter or 78 + jitter uses a fresh Game.random(40)
    * each tick. Normal flyers are clamped to it, while bomb carriers stop wherever the step left
    * them.
    */
   private void moveFlyers() {
      for(int i = 0; i < 5; ++i) {
         if(this.flyerActive[i]) {
            int jitter = Game.random(40);
            switch(this.flyerState[i]) {
            case 0:
               if(this.flyerKind[i] == 0) {
                  if(!this.flyerFromRight[i]) {
                     this.flyerX[i] += 10;
                     if(this.flyerX[i] > 50 - jitter) {
                        this.flyerX[i] = 50 - jitter;
                        this.setFlyerState(i, 1);
                     }
                  } else {
                     this.flyerX[i] -= 10;
                     if(this.flyerX[i] < 78 + jitter) {
                        this.flyerX[i] = 78 + jitter;
                        this.setFlyerState(i, 1);
                     }
                  }
               } else if(this.flyerKind[i] == 1) {
                  if(!this.flyerFromRight[i]) {
                     this.flyerX[i] += 10;
                     if(this.flyerX[i] > 50 - jitter) {
                        this.setFlyerState(i, 1);
                     }
                  } else {
                     this.flyerX[i] -= 10;
                     if(this.flyerX[i] < 78 + jitter) {
                        this.setFlyerState(i, 1);
                     }
                  }
               }
               break;
            case 1:
               // Cargo is released whenever flyerFrame is back at 0. A three-drop flyer first uses
               // mode 0, which records the group's first slot in flyerLink. The next two calls see
               // flyerDrops 2 and then 1 with the link set, so they use mode 1 and copy that first
               // drop's motion. A single-drop flyer keeps the link at -1 and uses mode -1.
               if(this.flyerFrame[i] == 0) {
                  if(this.flyerKind[i] == 0) {
                     if(this.flyerDrops[i] == 3) {
                        this.spawnDrop(this.flyerX[i], this.flyerY[i] - 5, this.flyerCargo[i], this.flyerItem[i], 0, i);
                     } else if(this.flyerLink[i] != -1) {
                        this.spawnDrop(this.flyerX[i], this.flyerY[i] - 5, this.flyerCargo[i], this.flyerItem[i], 1, i);
                     } else {
                        this.spawnDrop(this.flyerX[i], this.flyerY[i] - 5, this.flyerCargo[i], this.flyerItem[i], -1, i);
                     }
                  } else {
                     // Bomb carriers release 20 px right of their position and 30 px above it.
                     this.spawnDrop(this.flyerX[i] + 20, this.flyerY[i] - 30, this.flyerCargo[i], this.flyerItem[i], -1, i);
                  }

                  --this.flyerDrops[i];
               }

               ++this.flyerFrame[i];
               if(this.flyerFrame[i] > 5) {
                  this.flyerFrame[i] = 0;
               }

               // With no drops left, the flyer turns to leave.
               if(this.flyerDrops[i] == 0) {
                  this.setFlyerState(i, 2);
               }
               break;
            case 2:
               if(this.flyerKind[i] == 0) {
                  if(!this.flyerFromRight[i]) {
                     this.flyerX[i] -= 10;
                     if(this.flyerX[i] < -10) {
                        this.flyerActive[i] = false;
                     }
                  } else {
                     this.flyerX[i] += 10;
                     if(this.flyerX[i] > 138) {
                        this.flyerActive[i] = false;
                     }
                  }
               } else if(this.flyerKind[i] == 1) {
                  if(!this.flyerFromRight[i]) {
                     this.flyerX[i] -= 10;
                     if(this.flyerX[i] < -10) {
                        this.flyerActive[i] = false;
                     }
                  } else {
                     this.flyerX[i] += 10;
                     if(this.flyerX[i] > 138) {
                        this.flyerActive[i] = false;
                     }
                  }
               }
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * Draws each flyer with its cargo. flip is 1 whenever the flyer moves left, either entering
    * from the right or leaving after entering from the left. Normal flyers use sprite 61 and bomb
    * carriers 65, with wing frames added only while hovering.
    */
   private void drawFlyers() {
      for(int i = 0; i < 5; ++i) {
         if(this.flyerActive[i]) {
            // Clamping flyerFrame here also drives moveFlyers, which releases cargo only on frame
            // 0. With a render between updates, the frame cycles 0..2 instead of 0..5, so drops
            // come more often.
            if(this.flyerFrame[i] > 2) {
               this.flyerFrame[i] = 0;
            }

            int flip = 0;
            if(this.flyerState[i] == 0 && this.flyerFromRight[i] || this.flyerState[i] == 2 && !this.flyerFromRight[i]) {
               flip = 1;
            }

            int frame = 61;
            if(this.flyerKind[i] == 1) {
               frame = 65;
            }

            if(this.flyerState[i] != 0 && this.flyerState[i] != 2) {
               this.sprites.drawAt(Game.graphics, frame + this.flyerFrame[i], this.flyerX[i], this.flyerY[i], flip);
            } else {
               this.sprites.drawAt(Game.graphics, frame, this.flyerX[i], this.flyerY[i], flip);
            }

            // Cargo stays drawn until the flyer starts leaving. A carried bomb uses the same lives
            // rows as drawEntities: table lives 3 gives sprite 6, 2 gives 9 and 1 gives 12, drawn
            // 25 px ahead of the flyer.
            if(this.flyerState[i] != 2) {
               switch(this.flyerCargo[i]) {
               case 6:
                  if(flip == 0) {
                     this.sprites.drawPlain(Game.graphics, this.flyerCargo[i] + (3 - this.levelTable[this.levelIndex][8]) * 3, this.flyerX[i] + 25, this.flyerY[i] - 20);
                  } else {
                     this.sprites.drawPlain(Game.graphics, this.flyerCargo[i] + (3 - this.levelTable[this.levelIndex][8]) * 3, this.flyerX[i] - 25, this.flyerY[i] - 20);
                  }
                  break;
               case 25:
               case 34:
               case 43:
               case 52:
                  this.sprites.drawPlain(Game.graphics, this.flyerCargo[i] + 0, this.flyerX[i], this.flyerY[i] - 15);
                  break;
               case 79:
                  this.sprites.drawPlain(Game.graphics, this.flyerCargo[i] + 0, this.flyerX[i], this.flyerY[i] - 15);
                  break;
               case 1000:
                  super.effectSprite.drawAnimated(Game.graphics, this.flyerItem[i], this.frameCount, this.flyerX[i], this.flyerY[i] - 15);
                  break;
               default:
                  break;
               }
            }
         }
      }

   }
}
