/*
 * Models a moving hero that keeps a short trail of sampled past positions, timed effects (shield,
 * speed, fire, floating text) and one follow shot, and paints them. Each movement call goes
 * through pushPosition, which on every sampleRate-th call stores the old position in the trail and
 * may spawn the shot. tickTimers then counts each running effect down and moves the shot.
 * startTimer maps a flag bit onto one effect slot, and setState picks the body frame from mode and
 * level before re-applying running timers. The effects renderer and the soundPlayed and
 * effectPlayed flags are static, so every Hero shares them.
 */
import javax.microedition.lcdui.Graphics;

public final class Hero extends Game
{

	SpriteRenderer sprite;
	SpriteRenderer effectSprite;
	SpriteRenderer altSprite;
	static SpriteRenderer effects;
	Graphics graphics;
	
	int mode;	// 1 or 16
	int[] trailX;	// trail x history, latest ---> old
	int[] trailY;	// trail y history, latest ---> old
	int posX, posY;	// aktualna pozycja (x, y)
	int angle;	// angle in degrees
	int state;	// aktualny stan bohatera
	int frameIndex;	// animacji aktualnych indexu
	
	// active action
	int shieldTimer;
	/**
	 * The shield count falls by one per tick while shieldTimer holds 64 or 256 (0 means idle);
	 * shieldFrame is frameIndex plus 2 or plus 1.
	 */
	int shieldCount;
	int shieldFrame;
	
	/**
	 * speedTimer is 128 or 32 while a speed effect runs; speedFrame is 1 or 2 by mode for 128, and
	 * 0 for 32.
	 */
	int speedTimer;
	int speedCount;
	int speedFrame;
	
	/**
	 * fireTimer is 512 while the fire effect runs, drawn with frame 3 at bombX, bombY.
	 */
	int fireTimer;
	int fireCount;
	int fireFrame;
	
	/**
	 * textTimer holds the text flag bit that started it, and textId is the string startTimer chose
	 * for that bit.
	 */
	int textTimer;
	int textCount;
	int textId;
	
	/**
	 * sampleRate is the number of movement calls per trail sample; sampleCounter counts calls and
	 * wraps at that number.
	 */
	int sampleRate;
	int sampleCounter;
	
	// bombs
	int bombX,bombY;
	
	/**
	 * Indexed by shieldFrame and frameIndex, so those must stay below 30. effectPlayed is indexed by
	 * speedFrame and fireFrame (0..3).
	 */
	static boolean[] soundPlayed = new boolean[ 30 ];
	static boolean[] effectPlayed = new boolean[ 8 ];
	
	/**
	 * Four slots are allocated, but only slot 0 is spawned and moved; clearShots and paintShots
	 * walk all four.
	 */
	Shot[] shots;
	
	boolean trailVisible;
	boolean showShots;
	
	int trailLength;
	
	public static boolean debugMode = false;

	/**
	 * The trail is sized from the second argument to init, so it holds three samples.
	 */
	public Hero(Graphics g, int variant)
	{	
		int[] modeFrames = { 1, 2, 8 };
		int[] modes = { 1, 16 };

		this.graphics = g;

		init( variant, 3 );
	}

	private void init(int requestedLength, int samplesNum)
	{
		// Starts in mode 16, at (-100, -100), facing 270 degrees, in state 1; sprite is not
		// assigned here and must be set, for example by copyFrom, before a state that starts an
		// animation.
		this.mode = 0x10;
		this.posX = -100;
		this.posY = -100;
		this.angle = 270;
		this.state = 1;
		this.shieldCount = 0;
		this.sampleCounter = 0;
		this.trailVisible = true;
		this.showShots = false;
		this.trailLength = samplesNum;
		this.sampleRate = 2;

		// The static effects renderer is built by the first Hero constructed, and later instances
		// reuse it.
		if (null == effects)
		{
			effects = new SpriteRenderer( Game.loadSpriteData( 1 ) );
			effects.startAnims( 9, 0, 0, true );
		}
		
		shots = new Shot[4];
		for (int n = 0; n < 4; n++)
		{
			shots[n] = null;
			
			shots[n] = new Shot( effects );
		}

		trailX = new int[trailLength];
		trailY = new int[trailLength];
		
		// reset fills the trail and idles the shots, so it must run after trailX, trailY and shots
		// are allocated.
		reset();
	}


	/**
	 * Only states with bit 32 or 64, or exactly 128, load a new effectSprite; any other state
	 * leaves the sprites as they are. Asset 19 uses palette variant%2, asset 11 is loaded for
	 * variants below 2, and altSprite is built from asset 12 only in debug mode.
	 */
	public final void setSprites( int state )
	{
		if( (state & (32 | 64)) != 0)
		{
			Assets as = loadSpriteData( 19 );
			as.configure( GameData2.variant%2, 0, -1, -1 );
			as.build();
			effectSprite = new SpriteRenderer( as );
			return;
		}
		else if( state == 128 )
		{
			
			Assets as = null;
			if( (GameData2.variant<2) )
			{
				if( Hero.debugMode )
				{
				}	
				as = loadSpriteData( 11 );
			}
			effectSprite = new SpriteRenderer( as );
			
			altSprite = null;
			if( Hero.debugMode )
			{
				altSprite =  new SpriteRenderer( loadSpriteData(12 ) );
			}

			return;
		}
		
		
		int asset = 0;
	}
	
	/**
	 * Assigns references, so both heroes share the same renderers and any animation state on them.
	 */
	public final void copyFrom(Hero hero)
	{
		sprite = hero.sprite;
		effectSprite = hero.effectSprite;
		effects = effects;
	}
	
	public static void resetFlags()
	{
		for (int n = 0; n < 29; n++)
		{
			soundPlayed[n] = false;
		}
		for (int n = 0; n < 7; n++)
		{
			effectPlayed[n] = false;
		}
	}
	
	/**
	 * With sampleRate 2 the counter goes 0→1 on the first call (no sample) and 1→0 on the second.
	 * So every second call shifts the trail one step older, stores the position held before this
	 * move at index 0, and tries to spawn the shot.
	 */
	private void pushPosition(int x, int y)
	{
		sampleCounter = (sampleCounter + 1) % sampleRate;
		if (0 == sampleCounter)
		{
			spawnShot();
			
			// Copies from the oldest end downward so no entry is overwritten before it has been
			// moved; with three slots, slot 2 takes slot 1 and then slot 1 takes slot 0.
			int i = trailLength - 1;
			while (i > 0)
			{
				trailX[i] = trailX[i - 1];
				trailY[i] = trailY[i - 1];
				i--;
			}
			trailX[0] = this.posX;
			trailY[0] = this.posY;
		}
		
		// The new position is stored after sampling, so the trail always lags the drawn hero.
		this.posX = x;
		this.posY = y;
	}
	
	/**
	 * moveTo and moveAndReset clear the shared flags first; placeAt, moveWithAngle and setAngle
	 * keep them, so a mark or an animation advance already made in this cycle is not repeated.
	 * Every variant ends in tickTimers, so one call is one tick.
	 */
	public final void moveTo(int angle, int x, int y)
	{
		resetFlags();
		
		this.angle = angle;
		pushPosition(x, y);
		tickTimers();
	}
	
	public final void moveAndReset(int x, int y)
	{
		resetFlags();
		
		pushPosition(x, y);
		tickTimers();
	}
	
	public final void placeAt(int x, int y)
	{
		pushPosition(x, y);
		tickTimers();
	}
	
	public final void moveWithAngle(int angle, int x, int y)
	{
		this.angle = angle;
		pushPosition(x, y);
		tickTimers();
	}
	
	/**
	 * Ticks the timers without moving, so the trail does not advance.
	 */
	public final void setAngle(int angle)
	{
		this.angle = angle;
		tickTimers();
	}
	
	// 呼び出しごとにパラメータ更新
	public final void tickTimers()
	{
		// update the shield timer except in states 32, 128, 4, 64 and 256
		if (32 != state
				&& 128 != state
				&& 4 != state
				&& 64 != state
				&& 256 != state)
		{
			// シールド中
			if (0 != shieldTimer)
			{
				// The flag only records that this frame was seen since the last resetFlags;
				// nothing else is triggered here.
				if (false == soundPlayed[shieldFrame])
				{
					soundPlayed[shieldFrame] = true;
				}
				
				// Outside those states the shield counts down; inside them it is frozen, not
				// ended.
				shieldCount--;
				
				// シールド効果自然消滅
				if (0 > shieldCount)
				{
					shieldTimer = 0;
				}
			}
			else
			{
				if (false == soundPlayed[frameIndex])
				{
					soundPlayed[frameIndex] = true;
				}
			}
		}
		
		// text timer
		if (0 != textTimer)
		{
			// 効果終了
			textCount--;
			// Each timer clears on the tick that takes its count below zero: a count of 5 is
			// decremented six times (4, 3, 2, 1, 0, -1) before it ends.
			if (0 > textCount)
			{
				textTimer = 0;
			}
		}
		
		// スピード効果付与中
		if (0 != speedTimer)
		{
			// effectPlayed lets advanceAnim run at most once per frame between resetFlags calls;
			// speedFrame (0 to 2) and fireFrame (3) never share a flag.
			if (false == effectPlayed[speedFrame])
			{
				effectPlayed[speedFrame] = true;
				effects.advanceAnim(speedFrame);
			}
			
			// 効果終了
			speedCount--;
			if (0 > speedCount)
			{
				speedTimer = 0;
			}
		}
		
		// Bomb効果付与中
		if (0 != fireTimer)
		{
			if (false == effectPlayed[fireFrame])
			{
				effectPlayed[fireFrame] = true;
				effects.advanceAnim(fireFrame);
			}
			
			// 効果終了
			fireCount--;
			if (0 > fireCount)
			{
				fireTimer = 0;
			}
		}

		
		// The shot is moved after the timers, using the position set by this tick.
		updateShots();
	}
	
	/**
	 * Text is painted after the sprites so it sits on top.
	 */
	public final void paint(Graphics g, int offsetX, int offsetY)
	{
		paintSprites(g, offsetX, offsetY);
		paintText(g, offsetX, offsetY);
	}
	
	private void paintSprites(Graphics g, int baseX, int baseY)
	{
		////////////////////
		// トレイルEffects
		////////////////////
		if (true == trailVisible)
		{
			int index = 0;
			
			// Draws the oldest sample first so newer ones land on top; the frame is 3 plus the
			// index capped at 2, so slots 2, 1, 0 use frames 5, 4, 3.
			for( int j = trailLength-1; j >= 0; j-- )
			{
				index = j;
				if( 2 < index ) index = 2;
				effects.drawAnchored( g, 3+index , trailX[j] - baseX, trailY[j] - baseY, 0x14);
			}
		}
		
		///////////////////
		// Shot Effects
		//////////////////
		if (true == showShots)
		{
			paintShots(g, baseX, baseY);
		}
		

		
		// State -1 draws no body, but the speed and fire effects below are still drawn.
		if (0 <= state)
		{
			if (4 == state
					|| 64 == state)
			{
				// Picks one of twenty 18-degree direction frames: angle 270 gives (270+171)%360 =
				// 81, and 81/18 = 4, so the frame is frameIndex+4.
				effectSprite.drawAnchored( g, frameIndex+(((angle+180-9)%360)/18), posX - baseX, posY - baseY, 0x14);
			}
			else if (32 == state
					 || 128 == state)
			{
				// altSprite is drawn under the main sprite, only while the current screen, which
				// must be a GameLevel, is in phase 0.
				if( altSprite != null && ((GameLevel)Clock.currentScreen).phase == 0 )
				{
					altSprite.drawAnchored( g, frameIndex+angle  , posX - baseX, posY - baseY, 0x14);
					
				}
				// The palette is set to variant%2 for this draw and put back to 0, so later draws
				// with this renderer use the default palette.
				effectSprite.setPalette( GameData2.variant%2);
				effectSprite.drawAnchored( g, frameIndex+angle  , posX - baseX, posY - baseY, 0x14);
				
				effectSprite.setPalette( 0 );
				
			}
			
			else if (256 != state)
			{
				// shield frame
				if (0 != shieldTimer)
				{
					
					// A running shield replaces the normal frame rather than being drawn over it;
					// state 256 draws no body at all.
					sprite.drawAnchoredSized(g, shieldFrame, posX - baseX, posY - baseY, 0x14);
					
				}
				// Normal rendering
				else
				{
					sprite.drawAnchoredSized(g, frameIndex, posX - baseX, posY - baseY, 0x14);
				}
			}
		}
		
		///////////////
		// Speeding effect
		/////////////
		if (0 != speedTimer)
		{
			// The speed effect follows the hero, while fire stays at bombX, bombY, fixed when it
			// started.
			effects.drawAnchoredSized(g, speedFrame, posX - baseX, posY - baseY, 0x14);
		}
		
		//////////////////
		// fire effect
		/////////////////
		if (0 != fireTimer)
		{
			effects.drawAnchoredSized(g, fireFrame, bombX - baseX, bombY - baseY, 0x14);
		}
	}
	
	/**
	 * Text is drawn 40 pixels above the hero, and 3 pixels higher when the running parity is 1.
	 */
	public final void paintText(Graphics g, int baseX, int baseY)
	{
		////////////////
		// text effect
		///////////////	
		if (0 != textTimer)
		{
			
			String text = TextRenderer.getString(textId);
			// Starts from textCount's parity, so the up/down offset alternates every tick.
			int raised = textCount%2;
			
			// Centres the text on the hero; offsetX then shifts it so the whole string fits in a
			// 128-pixel-wide view.
			int halfWidth = ( Game.textRenderer.stringWidth(text) >> 1 );
			int offsetX = 0;
			
			// keep the text inside the screen
			if ( (posX - baseX - halfWidth + offsetX) < 0 )// 0カット
			{
				// Left overflow: with the hero at screen x 10 and halfWidth 20 the start is -10,
				// so offsetX becomes 10 and the text starts at 0.
				offsetX = (posX - baseX - halfWidth + offsetX) * -1;
			}
			else if ( (posX - baseX - halfWidth + offsetX + (Game.textRenderer.stringWidth(text))) > 128)
			{
				// Right overflow: with the hero at 120 and width 40 the text spans 100 to 140, so
				// offsetX is -12 and it ends at 128.
				offsetX = ( posX - baseX - halfWidth + offsetX + ( Game.textRenderer.stringWidth(text) ) - 128) * -1;
			}
			
			
			// Splits at each '^' after the first character; searching from 1 skips the '^' that
			// starts each remaining piece, and that '^' stays in the drawn text. Pieces alternate
			// between raised and level, and offsetX advances by each piece's width so they run on.
			int index = text.indexOf( '^', 1 );
			while( index > -1 )
			{
				Game.textRenderer.drawStringAt(g, text.substring( 0, index), ( posX - baseX - halfWidth + offsetX) , ( posY - baseY - 40 - (raised*3)), 0x14);
				raised = (raised+1)%2;
				
				offsetX += Game.textRenderer.stringWidth( text.substring( 0, index) );
				text = text.substring( index );
				
				index = text.indexOf( '^',1 );
			}
			
			Game.textRenderer.drawStringAt(g, text, ( posX - baseX - halfWidth + offsetX),( posY - baseY - 40 -(raised*3)), 0x14);
			
			
			
		}
	}
	
	// モード変更
	public final void setMode( int mode )
	{
		// 変更無し
		if( this.mode == mode) return;
		
		this.mode = mode;
		
		// Re-running setState picks the frame set of the new mode. It must come before
		// applyTimers, because shieldFrame is derived from frameIndex.
		setState( this.state );
	
		// タイマー実行中ならタイマーもリセット
		applyTimers();
	}
	
	public final int getMode()
	{
		return mode;
	}

	/**
	 * Restarts each running effect with its own flag and remaining count. The count is kept, but
	 * shieldFrame, speedFrame and the bomb position are recomputed from the current state; an idle
	 * slot passes 0 and stays idle.
	 */
	private void applyTimers()
	{
		startTimer( shieldTimer ,  shieldCount );
		startTimer( speedTimer  ,  speedCount );
		startTimer( fireTimer   ,  fireCount );
		startTimer( textTimer  , textCount );
	}
	

	 /**
	  * Starts the effect for the given flag with a count of 5.
	  */
	 public final void fireAt( int timer )
	 {
		startTimer( timer, 5 );
	 }
	
	/**
	 * Checks the bits in a fixed order (64, 256, 128, 32, 512, then text bits 2, 4, 8, 16, 1024,
	 * 2048, 8192, 16384, 4096, 32768) and applies only the first one set. A flag with none of
	 * these bits changes nothing.
	 */
	public final void startTimer( int flag, int value )
	{
		if( 0 != ( 64 & flag ))
		{
			shieldTimer = 64;
			shieldCount = value;
			// The frame is fixed from frameIndex at start: frameIndex 3 gives 5 for flag 64 and 4
			// for flag 256.
			shieldFrame = frameIndex  + 2;
			
			return ;			
		}
		else
		if( 0 != ( 256 & flag ))
		{
			shieldTimer = 256;
			shieldCount = value;
			shieldFrame = frameIndex + 1;
			return;
			
		}
		else
		// speed
		if( 0 != ( 128 & flag ))
		{
			speedTimer = 128;
			speedCount = value;
			
			if( 1 == mode ) speedFrame = 1;
			if( 16 == mode ) speedFrame = 2;
			return;
		}
		else
		if( 0 != ( 32 & flag ))
		{
			speedTimer = 32;
			speedCount = value;
			speedFrame = 0;
			return;
		}
		else
		// bomb
		if( 0 != ( 512 & flag ))
		{
			// The bomb is placed 10 pixels below the hero when it starts, and stays there.
			bombX = posX;
			bombY = posY + 10;
			fireTimer = 512;
			fireCount = value;
			fireFrame = 3;
			return;
		}
		else
		// text
		if( 0 != ( 2 & flag ))
		{
			textTimer = 2;
			textCount = value;
			textId = 164;
			return;
		}	
		else
		if( 0 != ( 4 & flag ))
		{
			textTimer = 4;
			textCount = value ;
			textId = 166;
			
			return;
		}		
		else
		if( 0 != ( 8 & flag ))
		{
			textTimer = 8;
			textCount = value;
			textId = 165;
			return;
		}	
		else
		if( 0 != ( 16 & flag ))
		{
			textTimer = 16;
			textCount = value;
			textId = 163;			
			return;
		}
		else
		if( 0 != ( 1024 & flag ))
		{
			textTimer = 1024;
			textCount = value;
			textId = 167;			
			return;
		}
		else
		if( 0 != ( 2048 & flag ))
		{
			textTimer = 2048;
			textCount = value;
			textId = 170;			
			return;
		}
		else
		if( 0 != ( 8192 & flag ))
		{
			textTimer = 8192;
			textCount = value;
			textId = 169;			
			return;
		}
		else
		if( 0 != ( 16384 & flag ))
		{
			textTimer = 16384;
			textCount = value;
			textId = 171;			
			return;
		}
		else
		if( 0 != ( 4096 & flag ))
		{
			textTimer = 4096;
			textCount = value;
			textId = 168;			
			return;
		}
		else
		if( 0 != ( 32768 & flag ))
		{
			textTimer = 32768;
			textCount = value;
			textId = 172;			
			return;
		}
		
		
	}
		

	/**
	 * Ends the shield only when it was started by exactly this flag, such as 64 or 256.
	 */
	public final void clearStatus(int flag)
	{
		if (shieldTimer == flag) shieldTimer = 0;
	}

	public final void setTrailVisible(boolean show)
	{
		trailVisible = show;
	}
	
	public final void setShowShots( boolean show )
	{
		showShots = show;
	}

	
	private void clearShots()
	{
		for (int i = 0; i < 4; i++)
		{
			shots[i].ticksLeft = 0;
		}
	}
	
	/**
	 * Spawns only when slot 0 is idle, so at most one shot is in flight.
	 */
	private void spawnShot()
	{
		for (int i = 0; i < 1; i++)
		{
			if (0 == shots[0].ticksLeft )
			{
				shots[0].spawn(mode, posX, posY);
				return;
			}
		}
	}
	
	private void updateShots()
	{
		for (int i = 0; i < 1; i++)
		{
			if (0 != shots[0].ticksLeft)
			{
				// The shot rides 13 pixels right of the hero in mode 1 and 13 left in any other
				// mode.
				if (1 == mode)
				{
					shots[0].x = posX + 13;
					shots[0].y = posY;
				}
				else
				{
					shots[0].x = posX - 13;
					shots[0].y = posY;
				}
				shots[0].update();
			}
		}
	}
	
	private void paintShots(Graphics g, int baseX, int baseY)
	{
		for (int i = 0; i < 4; i++)
		{
			if (0 != shots[i].ticksLeft)
			{
				shots[i].draw(g, baseX, baseY);
			}
		}
	}
	
	/**
	 * Tests bits in order (-1, 2, 1, 32, 4, 64, 8, 16, 128, 256) and takes the first match; a
	 * value matching none of them changes nothing. Mode 16 frame sets sit 3 above the mode 1 ones
	 * (0/3, 6/9, 18/21, 12/15). On the excluded levels, frameIndex keeps its previous value.
	 */
	public final void setState(int state)
	{
		//
		// set all off
		//
		if( -1 == state )
		{
			this.state = -1;
			// -1 hides the body, because paintSprites skips negative states, but the effects keep
			// running.
			applyTimers();
			
			return ;
		}
		//
		// Base action
		//
		else if ( 0  != ( 2 & state ))
		{
			this.state = 2;	
			if( GameData2.currentLevel != 1 )
			{
				if( 1 == mode ) frameIndex = 0;
				if( 16 == mode ) frameIndex = 3;
			}
			
			// sprite must be non-null before entering state 2.
			sprite.startAnim( frameIndex, true );
			
			applyTimers();
			return ;
		}
		else if ( 0  != ( 1 & state ))
		{
			this.state = 1;			
			if( GameData2.currentLevel != 9)
			{
				if( 1 == mode ) frameIndex = 6;
				if( 16 == mode ) frameIndex = 9;
			}
			applyTimers();
			return ;

		}
		else if (0 != ( 2 & state ))
		{
			this.state = 2;
			if( 1 == mode ) frameIndex = 0;
			if( 16 == mode ) frameIndex = 3;
			sprite.startAnim( frameIndex, true );
			applyTimers();
			return;		
		}
		else if ( 0 != ( 32 & state ))
		{
			// States 32, 4 and 64 change neither frameIndex nor the timers; their body frames come
			// from effectSprite in paintSprites.
			this.state = 32;
			return;
		}
		else if( 0 != (4 & state ) )
		{
			this.state = 4;
			return;
		}
		else if( 0 != (64 & state ) )
		{
			this.state = 64;
			return;
		}
		else if (0 != ( 8 & state ))
		{
			this.state= 8;
			if( GameData2.currentLevel != 9)
			{
				if( 1 == mode ) frameIndex = 18;
				if( 16 == mode ) frameIndex = 21;
			}
			applyTimers();
			
			return;
		}
		else if( 0 != ( 16 & state) )
		{
			this.state = 16;
			if( GameData2.currentLevel != 9 && GameData2.currentLevel != 1 )
			{
				if( 1 == mode ) frameIndex = 12;
				if( 16 == mode ) frameIndex = 15;
			}
			applyTimers();
			return;
		}
		else if( 0 != ( 128 & state ) )
		{
			this.state = 128;
			
			// Only level 3 sets a frame for state 128, and timers are not re-applied.
			if( GameData2.currentLevel == 3 )
			{
				if( 1 == mode ) frameIndex = 75;
				if( 16 == mode ) frameIndex = 43;
			}
			
			
			return;
		}
		else
		if( 0 != ( 256 & state ) )
		{
			this.state = 256;
			return;
		}
		
	
		
	}

	 /**
	  * Stops all four effects, moves every trail sample to (-20, -20) and idles every shot; counts
	  * and frames are left as they are but go unread while their timers are 0.
	  */
	 public final void reset()
	 {
		 this.shieldTimer = 0;
		 this.speedTimer = 0;
		 this.fireTimer = 0;
		 this.textTimer = 0;
		 
		 for( int i = 0; i < trailLength; i++ )
		 {
			 trailX[i] = -20;
			 trailY[i] = -20;
		 }
		 
		 clearShots();
	 }

}
