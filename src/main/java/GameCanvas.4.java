/*
 * Draws and updates part of a Nokia full-screen game: a scrollable list panel with a four-segment
 * gauge, an animated background screen, and a phased battle in which the player enters four
 * direction codes before a timed strike plays out. Shared state ties these together: the flags
 * array holds counts, modes and maximums, animFrames maps battle roles to sprite indexes, and
 * frameTick drives blinking and bobbing. updateBattle is a per-tick state machine keyed by
 * battlePhase; phaseTicks counts ticks within a phase and is incremented after the phase logic.
 * Sprites are added through queueEffectWide and removed through releaseSlot, which keeps the
 * stored indexes in step with list compaction.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
	private int[] valueStack = new int[128];
	private int[] callFrames = new int[80];
	private int frameIndex;
	
	private int screenState = 0;
	
	private int[] flags = new int[68];
	/**
	 * Divisors for the gauge in drawItemList, indexed by flags[13]; index 3 is never read because
	 * that mode skips the gauge.
	 */
	private final int[] thresholds = new int[]{50,100,150,200};
	private int hitProgress;
	public static final int[] SHARED_TABLE;
	
	private Graphics graphics;
	private DirectGraphics directGraphics;
	
	public int lastResult = 0;
	public int counter;
	private final int[] counts;
	
	public long frameTick;

	private int cursorRow;
	private Image[][] images;
	
	private final int[] barMaxValues;
	private final int barMaxWidth;
	/**
	 * Four ints per gauge segment in x, y, width, height order, read as barRects[a<<2] up to
	 * barRects[(a<<2)+3].
	 */
	private final int[] barRects;
	private final int[] barColors;
	private final int[] barX;
	private final int[] atkValues;
	private final int[] barHeight;
	private int damage;
	private int gridHeight;
	private int flashIndex;
	private boolean finished;
	private int flashSteps;
	private int damageCycle;
	private int gridCycle;
	private int flashCycle;
	
	private int idleTicks;
	
	private int phaseTicks;
	
	private int exitTicks;
	
	private int playerHealth;
	
	private int enemyHealth;
	
	private int[] actionCodes;
	
	private int battlePhase;
	
	private int battleType;
	
	/**
	 * Key codes the player must press in order this round, each one of -1, -2, -3 or -4 if
	 * actionCodes holds those codes.
	 */
	private int[] cardSlots;
	
	/**
	 * Per-card flag set to 1 when that card is hit; tickTimers clears it once the matching
	 * damageNumbers countdown runs out.
	 */
	private int[] hitTimers;
	
	private int inputIndex;
	
	private int attackTicks;
	
	private int actionStep;
	
	private int playerHp;
	
	private boolean strikeActive;
	
	private boolean bossFlag;
	
	private boolean roundRestarted;
	
	private final int[][] attackDamage;
	
	private boolean eventRunning;
	
	private int effectIndex;
	
	private int[] effectFrames;
	
	private int fadeLevel;
	private int barFillA;
	private int barFillB;
	private int[] charLengths;
	private char[][] charChunks;
	private int[] enemyLevels;
	private int wipeStep;

	/**
	 * Indexed [side][slot]; each entry holds a sprite index plus one, so 0 means no sprite, which
	 * is why drawChainFrom and releaseSlot test for a > 0 and use a-1.
	 */
	private int[][] animFrames;
	private int spriteCount;
	public char[][] dialogLines;
	
	private boolean shakeActive;
	private boolean confirmed;
	private int shakeTicks;
	private int shakeX;
	private int shakeY;
	/**
	 * Countdowns started at 3 on each hit and lowered by tickTimers.
	 */
	private int[] damageNumbers;
	
	public int lastKeyCode;
	public int keyCode;
	public int keyRepeat;

	private void drawItemList(boolean twoColumns)
	{
		render(1);
		
		// The list is drawn over whatever render(1) has already painted, so the order of these two
		// calls matters.
		drawPanel(8, 30, 160, 105);
		if(twoColumns)
		{
			int offset = 0;
			if(cursorRow < 10)
			{
				offset = 0;
			}
			else
			{
				// Both terms are rounded down to even numbers so scrolling always moves by whole
				// two-entry rows. With 15 entries and cursorRow 12, the terms are min(6, 4), so
				// offset is 4 and the cursor sits on visual row (12-4)>>1 = 4, the fifth and last
				// row.
				offset = Math.min((flags[10]-10+1)>>1<<1, (cursorRow-9+1)>>1<<1);
			}
			
			
			for(int a = 0; a < Math.min(10, flags[10] - offset);a++)
			{
				// The entry whose index equals flags[28] is drawn with the two colours swapped,
				// marking it apart from the others.
				if(a + offset == flags[28])
				{
					graphics.setColor(6711948);
					graphics.fillRect((a & 1) == 0 ? 40 : 96, 45 + (a >> 1) * 14 + 1, 43, 13);
					graphics.setColor(3553354);
					graphics.fillRect((a & 1) == 0 ? 37 : 93, 45 + (a >> 1) * 14, 40, 13);
					
				}
				else
				{
					graphics.setColor(3553354);
					graphics.fillRect((a & 1) == 0 ? 40 : 96, 45 + (a >> 1) * 14 + 1, 43, 13);
					graphics.setColor(6711948);
					graphics.fillRect((a & 1) == 0 ? 37 : 93, 45 + (a >> 1) * 14, 40, 13);
				}
			}
			
			graphics.setColor(16245140);						
			
			// The frame width scales with the entry's length at 12 pixels per character.
			graphics.drawRect((cursorRow & 1)==0?40:96,45 + ((cursorRow-offset)>>1) * 14,12 * charLengths[cursorRow],13);
			drawPointer(((cursorRow & 1)==0?40:96) - 10,45 + ((cursorRow-offset)>>1) * 14);
			
			
			for(int a = 0; a < Math.min(10, flags[10] - offset);a++)
			{
				if(((a) & 1) == 0)
				{
						graphics.setColor(0xf1ece2);				
						graphics.drawChars(charChunks[a+offset], 0, charLengths[a+offset], 40 + 1, 45 + 1 + (a >> 1) * 14,0);
						graphics.setColor(0x46433f);
						graphics.drawChars(charChunks[a+offset], 0, charLengths[a+offset], 40, 45 + (a >> 1) * 14, 0);
				}
				else
				{
					
					graphics.setColor(0xf1ece2);				
					graphics.drawChars(charChunks[a+offset], 0, charLengths[a+offset], 96 + 1, 45 + 1 + (a >> 1) * 14,0);
					graphics.setColor(0x46433f);
					graphics.drawChars(charChunks[a+offset], 0, charLengths[a+offset], 96, 45 + (a >> 1) * 14, 0);
				}
			}	
			
			
			// Scroll arrows appear only when entries are hidden above or below the ten on screen,
			// and they bob by 2 pixels on alternate frames.
			if(offset > 0)
			{
				drawImageAlpha(images[2][9],20,34+2*((int)frameTick&1),2);
			}
			if(offset + 10 < flags[10])graphics.drawImage(images[2][9],140,110-2*((int)frameTick&1),0);
				
		}	
		
		
		else
		{
			// flags[11] is the number of 14-pixel lines per entry, so 1 line gives 5 entries, 2
			// lines gives 2, and 3 to 5 give 1; a value of 0 would divide by zero.
			int height = 5 / flags[11];
			int offset = 0;
			if(cursorRow < height)
			{
				offset = 0;
			}
			else
			{
				// Scrolls one entry at a time so the cursor stays on the last visible entry, and
				// never past the end of the list.
				offset = Math.min(flags[10] - height,cursorRow - (height-1));
			}
			
			graphics.drawImage(images[2][9], 25-2*((int)frameTick&1), 45 + ((cursorRow - offset) * 14) * flags[11], 0);
			graphics.setColor(0xffffff);
			
			
			// each entry is split into lines of up to 9 chars, paged by enemyLevels
			for(int a = 0; a < Math.min(height, flags[10] - offset);a++)
			{
				for(int k = 0; k < flags[11];k++)
				{
				
					graphics.setColor(0xf1ece2);				
					graphics.drawChars(charChunks[a+offset], 9 * k + enemyLevels[a+offset] * 9 * flags[11], Math.min(9,charLengths[a+offset] - 9 * k - enemyLevels[a+offset] * 9 * flags[11]), 40+1, 45 + 1 + (a * flags[11] + k) * 14,0);
					graphics.setColor(0x46433f);
					graphics.drawChars(charChunks[a+offset], 9 * k + enemyLevels[a+offset] * 9 * flags[11], Math.min(9,charLengths[a+offset] - 9 * k - enemyLevels[a+offset] * 9 * flags[11]), 40, 45 + (a * flags[11] + k) * 14, 0);
	
					// The next line is drawn only when more than 9 characters remain from this
					// line's start; otherwise the entry stops here.
					if(9 < charLengths[a+offset] - 9 * k - enemyLevels[a+offset] * 9 * flags[11]) continue;
					break;
									
				}
				
				if(cursorRow == a + offset)
				{
					// Page arrows beside the selected entry: one when text lies beyond the current
					// page, the other when an earlier page exists.
					if(charLengths[a + offset] > (enemyLevels[a+offset]+1)*9*flags[11]) drawImageAlpha(images[2][9],157,45 + a*flags[11]*14 + 3,4);
					if(enemyLevels[a + offset] > 0)drawImageAlpha(images[2][9],150,45 + a*flags[11]*14 + 3,5);					
				}
			}			
			
			
			
			if(!(flags[13] == 3))
			{	
				// fillLeft is the unfilled part of the gauge in pixels. With barMaxWidth 120,
				// hitProgress 25 and threshold 50, it is 120 - 60 = 60.
				int fillLeft = barMaxWidth - (hitProgress * barMaxWidth / thresholds[flags[13]]);
				graphics.setColor(0xfcf083);
				for(int a = 0; a < 4; a++)
				{
					graphics.drawRect(barRects[a<<2], barRects[(a<<2)+1], barRects[(a<<2)+2], barRects[(a<<2)+3]);
				}
				
				// fill whole segments, remember the first one only partly filled
				int activeBar = -1;
				for(int a = 0; a < 4; a++)					
				{
					// The comparison is strict, so a segment whose size exactly equals the
					// remaining fillLeft becomes the active one and is filled as a partial
					// segment. Every segment after the active one is painted in the empty colour.
					if(activeBar == -1 && fillLeft > barMaxValues[a])
					{
						graphics.setColor(0x711719);
						fillLeft -= barMaxValues[a];

					}
					else
					{
						graphics.setColor(0x545346);
						if(activeBar == -1)activeBar = a;
					}						
					graphics.fillRect(barRects[(a<<2)]+1,barRects[(a<<2)+1]+1,barRects[(a<<2)+2]-1,barRects[(a<<2)+3]-1);
				}


				graphics.setColor(0x711719);
				// The glow strip is at most 4 pixels and never longer than the partial fill it
				// sits on.
				int glow = fillLeft>4?4:fillLeft;
				
					// Each segment fills in its own direction: 0 from the bottom up, 1 from the
					// left, 3 from its right edge leftward, and 2 from the top down. The glow is
					// drawn at the moving end of the fill and cycles through four colours with
					// frameTick. If every segment was filled whole, activeBar stays -1 and no case
					// matches.
					switch(activeBar)
					{
						case 0:
						{
							graphics.fillRect(barRects[(activeBar<<2)]+1,barRects[(activeBar<<2)+1]+barRects[(activeBar<<2)+3]-fillLeft,barRects[(activeBar<<2)+2]-1,fillLeft);
							graphics.setColor(barColors[(int)frameTick&3]);
							graphics.fillRect(barRects[(activeBar<<2)]+1,barRects[(activeBar<<2)+1]+barRects[(activeBar<<2)+3]-fillLeft,barRects[(activeBar<<2)+2]-1,glow);
							break;
						}
						case 1:
						{
							graphics.fillRect(barRects[activeBar<<2]+1,barRects[(activeBar<<2)+1]+1,fillLeft,barRects[(activeBar<<2)+3]-1);
							
						graphics.setColor( barColors[(int)frameTick&3]);	
							graphics.fillRect(barRects[activeBar<<2]+1+fillLeft-glow,barRects[(activeBar<<2)+1]+1,glow,barRects[(activeBar<<2)+3]-1);
							break;
						}
						
						case 3:
						{
							graphics.fillRect(barRects[activeBar<<2]+barRects[(activeBar<<2)+2]-fillLeft,barRects[(activeBar<<2)+1]+1,fillLeft,barRects[(activeBar<<2)+3]-1);
							
							graphics.setColor( barColors[(int)frameTick&3]);	
							graphics.fillRect(barRects[activeBar<<2]+barRects[(activeBar<<2)+2]-fillLeft,barRects[(activeBar<<2)+1]+1,glow,barRects[(activeBar<<2)+3]-1);
							break;
						}
						
						case 2:
						{
							graphics.fillRect(barRects[activeBar<<2]+1,barRects[(activeBar<<2)+1]+1,barRects[(activeBar<<2)+2]-1,fillLeft);
						graphics.setColor( barColors[(int)frameTick&3]);	
							graphics.fillRect(barRects[activeBar<<2]+1,barRects[(activeBar<<2)+1]+1+fillLeft-glow,barRects[(activeBar<<2)+2]-1,glow);
							
							break;
						}
					}
			}
			
		
	
			if(offset > 0)drawImageAlpha(images[2][9],145,45 + 2*((int)frameTick&1),6);			if(offset + height < flags[10])drawImageAlpha(images[2][9],145,110-2*((int)frameTick&1),4);
			
			
			// striped wipe-in of the panel
			if(wipeStep < 10)
			{
				// Ten-pixel stripes each lose one pixel per wipeStep, so at 0 they cover the panel
				// and at 10 they vanish; the clip hides the stripes that extend past the panel's
				// width.
				graphics.setClip(8,30,160,105);
				graphics.setColor(0xc6be73);
				for(int a = 8; a < 257; a+=10)
				{
					graphics.fillRect(a, 30, 10-wipeStep,105);
				}
			
			}
			
			
		}
		
		// Resets the clip to the full 176x208 screen so later drawing is not cut to the panel.
		graphics.setClip(0,0,176,208);			
		
	}
	
	/**
	 * Each animated part is a horizontal or vertical strip of frames shown through a clip window,
	 * offset by frame index times frame size.
	 */
	private void drawBackground2()
	{
		graphics.drawImage(images[0][5],0,0,0);
		graphics.setClip(151,67,25,54);
		// Frames in this strip are 25 pixels wide and chosen by gridHeight, which updateAnimation
		// advances.
		graphics.drawImage(images[0][4],151-gridHeight * 25,67,0);
		graphics.setClip(0,0,176,208);
		graphics.drawImage(images[0][0],47,124,0);
		graphics.drawImage(images[0][1],87,27,0);

		graphics.setClip(85,75,63,49);
		graphics.drawImage(images[0][2],85 - damage*63,75,0);

		if(finished)
		{
			// The 31-pixel flash frames are drawn only while the finished flag is set.
			graphics.setClip(96,87,31,5);
			graphics.drawImage(images[0][3],96-flashIndex*31,87,0);	
		}
		graphics.setClip(0,0,176,208);
		
		graphics.drawImage(images[0][6],7,6,0);
		// Centres this image horizontally and places it against the bottom edge of the screen.
		graphics.drawImage(images[0][7],(176-images[0][7].getWidth())>>1,208-images[0][7].getHeight(),0);
		graphics.setClip(55,185,66,12);
		// Menu labels are stacked in 12-pixel rows, and cursorRow picks the visible one.
		graphics.drawImage(images[0][8],55,185-12*cursorRow,0);
		graphics.setClip(0,0,176,208);			
		// The two arrows bob in opposite directions on alternate frames.
		drawImageAlpha(images[2][9],45-2*((int)frameTick&1),185,1);graphics.drawImage(images[2][9],126+2*((int)frameTick&1),185,0);
	}	
	
	private void updateAnimation()
	{	
		// A flash starts when the low five bits of the random byte equal 4.
		if((rollRandomByte() & 31) == 4)finished = true;	
		
		if(finished)
		{
			flashSteps++;
			// The flash lasts three calls, taking frames from barHeight; the fourth call resets
			// its counters and clears the flag.
			if(flashSteps <= 3)
			{
				flashIndex = barHeight[nextFlashCycle(barHeight.length)];
			}
			else
			{
				flashCycle = 0;
				flashSteps = 0;
				finished = false;
			}
		}	
		// These two sequences advance on every call, whether or not a flash is running.
		damage = atkValues[nextDamageCycle(atkValues.length)];
		gridHeight = barX[nextGridCycle(barX.length)];
	}
	
	/**
	 * Increments first and wraps at len, so with len 3 the calls return 1, 2, 0, 1 and so on. The
	 * two other cycle helpers follow the same rule.
	 */
	private int nextDamageCycle(int len)
	{
		damageCycle++;
		if(damageCycle >= len) 
		{
			damageCycle = 0;
		}
		return damageCycle;
	}
	
	private int nextGridCycle(int len)
	{
		gridCycle++;
		if(gridCycle >= len) 
		{
			gridCycle = 0;
		}
		
		return gridCycle;
	}
	
	private int nextFlashCycle(int len)
	{
		flashCycle++;
		if(flashCycle >= len) 
		{
			flashCycle = 0;
		}
		return flashCycle;
	}
	
	
	private void queueEffect(int type, int fromX, int fromY, int toX, int toY, int toX2)
	{
		addSprite(type,fromX,fromY,toX,toY,toX2);
		// Registers the entry at spriteCount-1, which is the index of the sprite just added if the
		// add appends it to the end.
		addEntry(0,spriteCount-1);
	}
	
	private void queueEffectWide(int type, int fromX, int fromY, int toX, int toY, int toX2, int duration)
	{
		addAnchoredSprite(type,fromX,fromY,toX,toY,toX2,duration);
		addEntry(0,spriteCount-1);
	}
	
	/**
	 * a is a slot value (index plus one); 0 means an empty slot, and nothing is moved.
	 */
	private void drawChainFrom(int a, int b, int from, int to)
	{
		if(a > 0)
		{
			offsetSprite(a-1,b,from,to);
		}
	}
	
	private void releaseSlot(int a)
	{
		if(a > 0)
		{
			// the last sprite takes the freed slot, so update references to it
			for(int side = 0; side < 2; side++)
			{
				for(int slot = 0; slot < 5; slot++)
				{
					// Example: with spriteCount 4, releasing 2 turns a slot holding 4 into 2 and
					// clears any slot holding 2. Releasing 4 clears the slot that holds it.
					if(animFrames[side][slot] == spriteCount)
					{
						if(spriteCount == a)
						{
							animFrames[side][slot] = 0;
						}
						else
						{
							animFrames[side][slot] = a;
						}
					}
					else if(animFrames[side][slot] == a)
					{
						animFrames[side][slot] = 0;
					}
				}
			}
			
			removeSprite(a-1);
			removeEntry(0,a-1);
			return;
		}
	}
	
	private void updateBars() {
			
			if(flags[43] == 1)
			{
					barFillA += 4;
				// The target is the emptied share of a 56-pixel bar, 56 - health*56/max with
				// flags[43] as the max. With max 4 and health 3 it is 14. A max of 1 moves 4
				// pixels per call, any other max moves 1, and the clamp also pulls a value above
				// the target straight down to it.
				if(barFillA >= 56 - playerHealth * 56 / flags[43]) barFillA = 56 - playerHealth * 56 / flags[43];
			}
			else
			{
				if(++barFillA >= 56 - playerHealth * 56 / flags[43])
					barFillA = 56 - playerHealth * 56 / flags[43];
			}
			// The enemy bar works the same way with flags[44], stepping 4 when the max is 1, 2
			// when it is 2, and 1 otherwise. A max of 0 would divide by zero.
			if(flags[44] == 1)
			{
			
					barFillB += 4;
				if(barFillB >= 56 - enemyHealth * 56 / flags[44]) barFillB = 56 - enemyHealth * 56 / flags[44];
			}
			
			else if(flags[44] == 2)
			{
					barFillB += 2;
					if(barFillB >= 56 - enemyHealth * 56 / flags[44]) { barFillB = 56 - enemyHealth * 56 / flags[44];return; }
			}
			else if(++barFillB >= 56 - enemyHealth * 56 / flags[44]) barFillB = 56 - enemyHealth * 56 / flags[44];
				
				
		}
		
		
	private void tickTimers()
	{
		// When flags[54] is 1, the countdowns are frozen.
		if(flags[54]!=1)
		{
			for(int a = 0; a < 4; a++)
			{
				if(hitTimers[a] == 1)
				{
					damageNumbers[a] --;
					if(damageNumbers[a] <= 0)
					{
						hitTimers[a] = 0;
						damageNumbers[a] = 0;
					}
				}
			}
		}
	}
	 private void updateBattle()
	 {
		 advanceFlash();
		 
		 // left soft key
		 if(keyCode == -6)
		 {
			
				pushState(4);				
		 	return;
		 }
		 
		 switch(battlePhase)
		 {
		 	case 0:{
				barFillA = 0;
				// Intro: builds one sprite at tick 0, or two when flags[53] is set. After tick 20
				// the fade drops 3 per tick, floored at 0, and at tick 40 the battle moves to
				// phase 1.
				if(phaseTicks == 0)
				{
					if(flags[53] == 0)
					{
						queueEffectWide(117,51,-92, 26,10,26,20);
						animFrames[0][0] = spriteCount;
					}
					else
					{
						queueEffectWide(127,76,-71,100,10,100,20);
						animFrames[0][3] = spriteCount;
						queueEffectWide(126,76,-69,24,12,24,20);
						animFrames[0][4] = spriteCount;
					}
				}
				
				if(phaseTicks == 40)
				{
					battlePhase = 1;
					// Because phaseTicks is incremented at the end of the method, the next call
					// enters phase 1 with phaseTicks 1 and deals cards. Phase 2 and phase 3 use
					// the same reset.
					phaseTicks = 0;
				}
				
				if(phaseTicks > 20 && ((fadeLevel-=3) <= 0))
				{
					fadeLevel = 0;
				}
				
		 		break;
		 	}
		 	case 1:{
		 			
		 			
		 				
					updateBars();						
							
					if(playerHealth == 0)
					{
						battlePhase = 2;
						phaseTicks = 0;
					}				 			
					else if(phaseTicks == 1)
					{	
						for(int a = 0; a < 4;a++)
						{
							// Draws four cards from the first four entries of actionCodes using
							// the low two bits of a random byte, so duplicates are possible.
							cardSlots[a] = actionCodes[rollRandomByte() & 3];
						}
						
						prepareCardSlots();
						
											
						inputIndex = 0;

					}
					else if(phaseTicks > 0)
					{
						if(flags[54] == 1)
						{	
							// Auto-play: on every frameTick divisible by 11 the next card counts
							// as hit, and after the fourth card the strike phase begins.
							if(flags[53] == 0)
							{
								if((int)frameTick % 11 == 0)
								{
									hitTimers[inputIndex]=1;
									damageNumbers[inputIndex]=3;				
									inputIndex++;
									if(inputIndex >= 4)
									{
										attackTicks = 0;
										battlePhase = 3;
									}
									idleTicks = 0;

								}

								if(actionStep > 7 && actionStep < 10)
								{
									if(rollRandomByte() < 20)
										battlePhase = 4;
								}
							}
						}						
						else{
						
							// Input is read only while actionStep is below 2. A wrong direction is
							// ignored, and inputIndex only advances on a match.
							if(actionStep < 2)
							{
								// number keys 2/4/6/8 act as arrow keys (-1 up, -3 left, -4 right, -2 down)
								switch(keyCode)
								{
									case KEY_NUM2:keyCode = -1;break;
									case KEY_NUM4:keyCode = -3;break;
									case KEY_NUM6:keyCode = -4;break;
									case KEY_NUM8:keyCode = -2;break;
									
								}	
								switch(keyCode)
								{
									case -2:
									case -1:
									case -3:
									case -4:
									{
										
										if(keyCode == cardSlots[inputIndex])
										{						
											hitTimers[inputIndex]=1;
											damageNumbers[inputIndex]=3;				
											inputIndex++;
											if(inputIndex >= 4)
											{
												attackTicks = 0;
												battlePhase = 3;
											}
											idleTicks = 0; 
											
										}
										break;
									}	
								}
							}
				
						
							switch(keyCode)
							{
								// The 5 key switches to phase 4 unless battleType is 4.
								case KEY_NUM5:
								{
									if(battlePhase != 2 && battleType != 4)
										battlePhase = 4;
								}
							}					
			
						} 
					}

					idleTicks++;
				break;
			}
			
			case 2:
			{
				eventRunning = false;
				updateBars();
				
			
				if(playerHealth != 0)
				{
					if(phaseTicks == 10)
					{
						playMusic(10,1);						
					}
				}
				
				// With flags[41] negative, the defeated side's sprites are moved off screen.
				if(flags[41] < 0)
				{
					if(playerHealth == 0)
					{
						if(flags[53] == 0)
						{
							drawChainFrom(animFrames[0][0],10,0,117);
						}
						else
						{
								
							if(phaseTicks == 1)
							{
								drawChainFrom(animFrames[0][4],2,-20,0);
								drawChainFrom(animFrames[0][3],2,20,0);
							}
							
							if(phaseTicks == 3)
							{
								drawChainFrom(animFrames[0][4],26,-30,0);
								drawChainFrom(animFrames[0][3],26,30,0);
							}
						}
					}
					if(enemyHealth == 0)
					{
						if(flags[51] != 0)
						{
						}
						drawChainFrom(animFrames[1][0],10,0,106);
					}
				}
				
				if(flags[41] >= 0 && phaseTicks == 1)
				{
					if(flags[51] != 0)
					{
						
						drawChainFrom(animFrames[1][0],4,69,0);
		
					}
					else
					{
						
							drawChainFrom(animFrames[1][0],4,74,0);
		
					}					
				}
				
				
			
				// Ends the battle: reports 1 when the player has no health left and 0 otherwise,
				// pops the state and then calls replayPending.
				if(phaseTicks == 30 || exitTicks == 30)
				{
					
					showBattleResult(playerHealth == 0 ? 1 : 0);
					popState();
					phaseTicks = 0;
					exitTicks = 0;
					if(flags[53] != 0)
					{
						flags[12] = 0;
					}
					replayPending();
				}
				break;
			}
		
			case 3:
			{
				strikeActive = true;
				
				if(attackTicks == 0)
				{
					drawChainFrom(animFrames[0][0],10,-92,0);
				}
				if(attackTicks > 1)
				{	
									
					eventRunning = true;
					
					// On even frames the current effect frame lights and the previous one clears.
					// Every third frame advances effectIndex, which stops at 5 with that last
					// frame cleared.
					if((int)(frameTick&1) == 0)
					{
						effectFrames[effectIndex]=1;
						if(effectIndex > 0)effectFrames[effectIndex-1]=0;
					}
					
					if((int)(frameTick%3)==0)
					{
						effectIndex++;
						if(effectIndex >= 6)
						{
							effectIndex = 5;
							effectFrames[effectIndex]=0;
						}				
					}					
				}
				
				
				if(attackTicks == 10)
				{
					// The release comes before the queue call; queueing first would make the new
					// sprite the last one, and the compaction could move it away from the index
					// saved from spriteCount.
					releaseSlot(animFrames[0][0]);
					queueEffectWide(119,51,-77,44,176,44,4);
					animFrames[0][1] = spriteCount;
				}
				
				if(attackTicks == 13)
				{
					confirmed = true;
					if(battleType == 2)
					{
						playMusic(6,1);
					}
				}


				
				if(attackTicks == 15)
				{
					releaseSlot(animFrames[0][1]);
					queueEffectWide(117,51,-92,26,10,26,4);
					animFrames[0][0] = spriteCount;
				}
				
				if(attackTicks == 17)
				{
					// The damage lands at tick 17. A set bossFlag plays its own sound and does not
					// lower enemyHealth. Both sounds are skipped when battleType is 2.
					if(bossFlag)
					{
						if(battleType != 2)
						{
							playMusic(7,1);
						}
					}
					else
					{
						if(battleType != 2)
						{
							playMusic(8,1);
						}
						startRain(4,(short)100,(short)100);
						enemyHealth--;
					}
				}			
				
				attackTicks++;
				// After 20 ticks the battle either ends, if the enemy has no health left, or
				// returns to phase 1 with the strike flags cleared, and the reset phaseTicks makes
				// it deal new cards.
				if(attackTicks >= 20)
				{
					if(enemyHealth == 0)
					{
						playMusic(9,1);
						battlePhase = 2;
						phaseTicks = 0;	
					}
					else
					{
						battlePhase = 1;
						idleTicks = 0;
						bossFlag = false;
						strikeActive = false;
						roundRestarted = true;
						eventRunning = false;
						effectIndex = 0;
					}	
					phaseTicks = 0;			
					attackTicks = 0;				
				}	
				break;		
			}
			
			case 4:
			{
				// playerHp serves as this phase's tick counter: three sprites are queued at 0, the
				// main sprite is released at 1, and the sprites are swapped at 6. The last of
				// those sprites goes at 7, the side pair is released at 14, and the phase ends
				// once the counter passes 15.
				if(playerHp == 0)
				{
					
					queueEffectWide(118,51,10,26,0,26,6);
					animFrames[0][2] = spriteCount;
					queueEffectWide(118,attackDamage[0][0],20,26,0,26,6);
					animFrames[0][3] = spriteCount;
					queueEffectWide(118,attackDamage[0][1],30,26,0,26,6);
					animFrames[0][4] = spriteCount;	
				}
				
				if(playerHp == 1)
				{
					releaseSlot(animFrames[0][0]);
				}
				
				if(playerHp == 6)
				{
					releaseSlot(animFrames[0][3]);
					releaseSlot(animFrames[0][4]);
					queueEffectWide(117,51,0,26,10,26,6);
					animFrames[0][0] = spriteCount;	
					queueEffectWide(117,attackDamage[0][0],-10,26,10,26,6);
					animFrames[0][3] = spriteCount;	
					queueEffectWide(117,attackDamage[0][1],-20,26,10,26,6);
					animFrames[0][4] = spriteCount;	
				}
				if(playerHp == 7)
				{
					releaseSlot(animFrames[0][2]);
				}
				
				playerHp++;
				if(playerHp > 6)
				{
					if(actionStep > 15 && actionStep < 20 && playerHp < 10)
					{
						strikeActive = true;
					}
					if(playerHp == 14)
					{
						releaseSlot(animFrames[0][3]);
						releaseSlot(animFrames[0][4]);		
					}
					
					if(playerHp > 15)
					{
						// Here phaseTicks is not reset, so phase 1 resumes with the same cards and
						// inputIndex and does not deal again.
						if(playerHealth != 0)
						{
							playerHp = 0;
							battlePhase = 1;
							
						}
						else
						{
							playerHp = 0;
							battlePhase = 2;
							phaseTicks = 0;
						}	
					}
				}
				break;
			}
		}				
		
		phaseTicks++;
		
		 // screen shake: slide in, jitter, then slide out
		 if(shakeActive)
		 {
		 	// Slides in 20 pixels per tick, 0 to 120 in six calls, returning early so the jitter
		 	// does not start yet. Then ticks 1 to 4 jitter Y by one pixel, ticks 11 to 29 slide
		 	// the view away, and tick 30 resets everything.
		 	if(shakeX < 113 && shakeTicks == 0)
			{
				shakeX+=20;
				shakeY+=20;
				return;
			}

				
			if(shakeTicks == 0)
				{
					confirmed = true;
					
				}						
				
				shakeTicks ++;
				
				if(shakeTicks < 5)
				{
					if((shakeTicks&1)==0)
						shakeY -=1;
					else 				
						shakeY +=1;
				}
				
				if(shakeTicks > 10 && shakeTicks < 30)
				{
					shakeX -= 20;
					shakeY += 40;
				}
				
				if(shakeTicks >= 30)
				{
					shakeX = 0;
					shakeY = 0;
					shakeActive = false;					
				}
			}
	 }
}
