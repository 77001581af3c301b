import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * All game state is kept in static fields. Actor positions are fixed point with 8 fractional bits,
 * so ">> 8" turns them into pixels and "<< 8" turns pixels into positions.
 */
public final class GameCanvas
    extends Canvas
    implements Runnable
{
	private static int cosTable[] = {
    	90, 86, 82, 79, 75, 71, 67, 64, 60, 55, 
    	51, 46, 41, 35, 28, 20, 0
	};
	public static final int bufferTable[];
	public static byte mappedBytes[];
	private static byte mapTable[];
	private static int gameTick;
	static GloftBIAH midlet;
	private static String statusText;
	private static boolean firstRun;
	private static boolean soundEnabled;
	private static long frameTime;
	public static int frameCounter;
	private static boolean running;
	public static Graphics graphics;
	private static Actor2 titleSprite;
	private static int menuIndex;
	private static int gameState;
	public static int currentKey;
	public static long startTime;
	private static String pendingText;
	private static int cursorIndex;
	private static int scrollOffset;
	private static int levelData[];
	private static byte frameData[][];
	public static int loopCount;
	private static int loadStep;
	private static int levelData2[];
	private static int levelData3[];
	private static int resourceCount[];
	private static int bitIndex;
	static String currentText2;
	private static int resourceOffset;
	private static boolean resourceOpen;
	private static boolean savePending;
	public static String texts[];
	private static boolean hasActorGroups;
	public static byte saveData[];
	private static int cursorSteps[];
	private static int tileOffsets[];
	private static int spriteOffsets[];
	private static Actor actorGroups[][];
	private static int actorCount3;
	private static boolean musicPlaying;
	public static boolean hudHidden;
	private static String helpLines[];
	private static byte soundData[][];
	private static Player musicPlayer;
	private static InputStream resourceStream;
	public static Actor2 sprites[];
	public static Actor2 font;
	private static Actor2 bgSprite;
	// height of the black bars drawn at the top and bottom of the screen
	private static int actorCount;
	private static boolean busy3;
	private static boolean hasSavedGame;
	private static int fadeTarget;
	private static Actor2 mapSprite;
	private static boolean hideHeader;
	public static int difficulty2;
	private static String infoLines[];
	public static boolean invertTarget;
	private static Actor2 enemyActors[];
	private static byte animationSheets[][];
	private static short layerMaps[][];
	private static byte animBytes[][];
	public static int actorPositions[];
	private static int cachedX[];
	private static int cachedY[];
	private static byte levelRaw[];
	public static byte collisionMap[];
	public static int mapWidth;
	public static int mapHeight;
	public static byte fontData[];
	public static int levelIndex;
	private static int frameSkip;
	private static boolean hudDirty;
	private static String menuLabels[];
	private static byte sceneData[];
	public static int sceneIndex;
	private static boolean hintShown;
	private static int cachedState;
	private static int cachedKeys;
	private static int cachedMode;
	private static int cachedBar;
	private static int cachedCount;
	private static int cachedCells;
	private static int actorSlots;
	public static int actorCount2;
	public static int cameraPos[];
	private static int bulletX[];
	private static int bulletY[];
	private static int bulletDir[];
	private static int bulletSpeed;
	public static int viewBounds[];
	public static int clampedBounds[];
	private static Actor currentFrame;
	public static int cooldowns[];
	private static int minCameraPos[];
	public static int playerStats[];
	private static int scoreValues[];
	static String currentText;
	static int textState[];
	private static int menuCells[];
	private static int frameOffsets[];
	private static int actorLinks[][];
	private static int frameDurations[];
	private static Image backgroundImage;
	private static Graphics backBuffer;

	/**
	 * Frees the current level's data. With flag false the hero's vehicle, the partner, sceneData,
	 * saveData and sprites 0 and 4 are kept. Sprites 42 and 44 are always kept.
	 */
	private static void releaseLevel(boolean flag)
	{
		busy3 = false;
		hideHeader = false;
		if(Actor.lastMessage != null)
			Actor.lastMessage = null;
		if(flag)
		{
			if(Actor.hero != null && Actor.hero.vehicle != null)
			{
				if(Actor.hero.vehicle.graphics != null)
				{
					Actor.hero.vehicle.graphics.release();
					Actor.hero.vehicle.graphics = null;
				}
				Actor.hero.vehicle = null;
			}
			if(Hero.partner != null)
			{
				if(Hero.partner.graphics != null)
				{
					Hero.partner.graphics.release();
					Hero.partner.graphics = null;
				}
				Hero.partner = null;
			}
		}
		currentText2 = null;
		currentText = null;
		resetScreen();
		stopAllTasks();
		if(enemyActors != null)
		{
			for(int i = 0; i < enemyActors.length; i++)
			{
				if(enemyActors[i] != null)
				{
					enemyActors[i].release();
					enemyActors[i] = null;
				}
			}

			enemyActors = null;
		}
		animationSheets = null;
		layerMaps = null;
		animBytes = null;
		actorPositions = null;
		cachedX = null;
		cachedY = null;
		levelRaw = null;
		collisionMap = null;
		fontData = null;
		if(flag)
		{
			stopAllTasks();
			sceneData = null;
			saveData = null;
		}
		backBuffer = null;
		backgroundImage = null;
		if(sprites != null)
		{
			// The bound of 56 is fixed, so sprites must hold at least 56 entries.
			for(int i = 0; i < 56; i++)
			{
				if(i == 44 || i == 42 || !flag && (i == 4 || i == 0) || sprites[i] == null)
					continue;
				sprites[i].release();
				sprites[i] = null;
			}

			bgSprite = null;
		}
		Actor.reset();
		Actor2.cache = null;
		frameOffsets = null;
		actorLinks = null;
		frameDurations = null;
		Actor.resourceStream = null;
		Actor.cursorDirection = null;
		Actor.busy = null;
		Actor.frameData = null;
		Actor.invertTarget = null;
		Actor.animBytes = null;
		Actor.viewBounds = null;
		Actor.clampedBounds = null;
		Actor.cooldowns = null;
		Actor.levelRaw = null;
		currentFrame = null;
		setCameraMode(0);
		// Runs after every reference above has been dropped, so the freed level data can be
		// collected before the next level loads.
		System.gc();
	}

	/**
	 * Any exception inside is caught at the end, which drops the rest of this frame but keeps the
	 * game loop running.
	 */
	private static void paintGame()
	{
		try
		{
			// While frameSkip is set, calls are skipped. Starting from 1, two calls return early,
			// and the third resets it to 0 and draws.
			if(frameSkip > 0)
			{
				if(frameSkip++ < 3)
					return;
				frameSkip = 0;
			}
			prepareFrame();
			drawMap(graphics, 0, 0);
			graphics.setClip(0, 0, 130, 120);
			// At 65 the bars cover the whole 130-pixel height, so actors are not drawn at all.
			if(actorCount != 65)
			{
				Graphics gfx = graphics;
				int camX = cameraPos[0];
				int camY = cameraPos[1];
				Actor.visibleCount = 0;
				if(hasActorGroups)
				{
					for(int layer = 0; layer < 3; layer++)
					{
						if(actorGroups[layer] != null)
						{
							// Assumes each group array holds at least 100 entries.
							for(int j = 99; j >= 0; j--)
							{
								if(actorGroups[layer][j] != null)
								{
									actorGroups[layer][j].updateBounds();
									if(Actor.intersects(actorGroups[layer][j].bounds, Actor.viewRect))
									{
										Actor.drawOrder[Actor.visibleCount] = actorGroups[layer][j];
										Actor.visibleCount++;
									}
								}
							}
						}
					}
				}
				for(int j = 0; j < Actor.count; j++)
				{
					if(Actor.actors[j] != null && Actor.actors[j].spawned && Actor.intersects(Actor.actors[j].bounds, Actor.viewRect))
					{
						Actor.drawOrder[Actor.visibleCount] = Actor.actors[j];
						Actor.visibleCount++;
					}
				}
				// sort by vertical position, then by actor index
				for(int j = 0; j < Actor.visibleCount - 1; j++)
				{
					for(int k = j + 1; k < Actor.visibleCount; k++)
					{
						int depthA = Actor.drawOrder[j].position[1] + Actor.drawOrder[j].depthOffset;
						int depthB = Actor.drawOrder[k].position[1] + Actor.drawOrder[k].depthOffset;
						// Ties on depth are broken by index so actors at the same depth keep a
						// stable order from frame to frame.
						if(depthA > depthB)
						{
							Actor swap = Actor.drawOrder[j];
							Actor.drawOrder[j] = Actor.drawOrder[k];
							Actor.drawOrder[k] = swap;
						} else
						if(depthA == depthB && Actor.drawOrder[j].index > Actor.drawOrder[k].index)
						{
							Actor swap = Actor.drawOrder[j];
							Actor.drawOrder[j] = Actor.drawOrder[k];
							Actor.drawOrder[k] = swap;
						}
					}
				}
				for(int j = 0; j < Actor.visibleCount; j++)
				{
					Actor actor;
					// Type 9 actors with params[4] == 1 are drawn whatever invertTarget is, and
					// their drawOrder slot is not cleared.
					if((actor = Actor.drawOrder[j]).type == 9 && actor.params[4] == 1)
					{
						actor.draw(gfx, camX, camY);
					} else
					{
						// Actors with a negative index and no flag 16 are drawn only when
						// invertTarget matches their state 32.
						if(actor.index < 0)
						{
							if(actor.hasFlag(16))
							{
								if(!invertTarget)
									actor.draw(gfx, camX, camY);
							} else
							if(invertTarget == actor.hasState(32))
								actor.draw(gfx, camX, camY);
						} else
						if(actor.hasFlag(16))
						{
							if(!invertTarget)
								actor.draw(gfx, camX, camY);
						} else
						if(isBlocked(actor.position[0] >> 8, actor.position[1] >> 8, 32))
						{
							if(actor.hitTimer > 0 || invertTarget)
								actor.draw(gfx, camX, camY);
						} else
						{
							try
							{
								if(!invertTarget)
									actor.draw(gfx, camX, camY);
							}
							catch(Exception exception)
							{
								new StringBuffer().append("actor index ").append(actor.index).toString();
								if(!invertTarget)
									actor.draw(gfx, camX, camY);
							}
						}
						Actor.drawOrder[j] = null;
					}
				}
				if(Actor.hero != null)
				{
					Hero hero = Actor.hero;
					if(!hasBits(hero.stateFlags, 8388608))
					{
						Actor.drawEffects(hero.effects, gfx, camX, camY);
						int shift;
						// Near the left edge the marker is shifted the other way.
						if(camX < 10)
							shift = -10;
						else
							shift = 10;
						int markerX = camX + shift;
						if(hero.markerAnim >= 0)
						{
							int offX = Hero.markerOffsetX();
							int offY = Hero.markerOffsetY();
							Actor2 markerSprite = Actor.getSprite(16);
							int frame = frameCounter / 2 % markerSprite.getFrameCount(hero.markerAnim);
							// With no marker offset, the marker sits at the horizontal centre of
							// the hero's top bound edge.
							if(offX == 0 && offY == 0)
								markerSprite.drawFrame(gfx, hero.markerAnim, frame, ((hero.bounds[0] + hero.bounds[2]) / 2 >> 8) - markerX,
										(hero.bounds[1] >> 8) - camY, 0, 0, 0);
							else
								markerSprite.drawFrame(gfx, hero.markerAnim, frame, (hero.position[0] + offX >> 8) - markerX,
										(hero.position[1] + offY >> 8) - camY, 0, 0, 0);
						}
						// Cleared every frame, so the marker shows only while something sets
						// markerAnim again each frame.
						hero.markerAnim = -1;
					}
				}
			}
			// blinking red frame while health is low
			if(Actor.hero != null)
			{
				Actor target = Actor.hero;
				if(Actor.hero.state == 13)
					target = Actor.hero.vehicle;
				// Blinks while hp is below a third of loopCount. frameTime % 30 gives 15 ticks on
				// and 15 off.
				if(target.loopCount / 3 > target.hp && frameTime % 30L < 15L)
				{
					graphics.setColor(16711680);
					// Outlines the 130x120 play area above the status bar.
					graphics.drawRect(0, 0, 129, 119);
				}
			}
			if(actorCount > 0)
			{
				graphics.setClip(0, 0, 130, 130);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 130, actorCount);
				graphics.fillRect(0, 130 - actorCount, 130, actorCount);
				if(bulletSpeed == 1 && !hudHidden)
				{
					graphics.setClip(0, 120, 130, 10);
					drawCommandBar(15, -1);
				}
			} else
			if(frameCounter % 3 == 0)
			{
				graphics.setClip(0, 120, 130, 10);
				int iconX = 65;
				int itemCount = -1;
				int icon = 0;
				int weaponCount = -1;
				int weaponMax = -1;
				int vehicleLives = -1;
				boolean riding = Actor.hero != null && Actor.hero.state == 13;
				int hpPercent;
				if(riding)
				{
					Bonus vehicle = Actor.hero.vehicle;
					vehicleLives = vehicle.stats[2];
					int hp;
					// hp is clamped to loopCount so the percentage never goes above 100. A
					// loopCount of 0 would throw here and end the frame.
					if((hp = Actor.hero.vehicle.hp) > Actor.hero.vehicle.loopCount)
						hp = Actor.hero.vehicle.loopCount;
					hpPercent = hp * 100 / Actor.hero.vehicle.loopCount;
				} else
				{
					if(Hero.game.itemSlot[0] == 4)
						icon = 1;
					else
					if(Hero.game.weaponSlot[0] == 6)
						icon = 2;
					weaponMax = Hero.game.weaponSlot[2];
					weaponCount = Actor.countOf(Hero.game.weaponSlot);
					if((itemCount = Actor.countOf(Hero.game.itemSlot)) < 0)
						itemCount = 0;
					Actor hero;
					if((hero = Actor.hero) == null)
					{
						// With no hero the bar shows 30 percent.
						hpPercent = 30;
					} else
					{
						int hp;
						if((hp = hero.hp) > hero.loopCount)
							hp = hero.loopCount;
						hpPercent = hp * 100 / hero.loopCount;
					}
				}
				int colors[] = {
					-3795683, -2399744, -10634416
				};
				int barColor;
				if(hpPercent < 30)
					barColor = colors[0];
				else
				if(hpPercent < 60)
					barColor = colors[1];
				else
					barColor = colors[2];
				// Example: hp 45 of 60 gives 75 percent, the third color, and a width of 22. The
				// loop below then draws 5 segments 4 pixels wide at 5-pixel steps.
				int barWidth = 30 * hpPercent / 100;
				// redraw the status bar only when a shown value changed
				if(hudDirty || cachedState != icon || cachedKeys != weaponCount || cachedMode != itemCount || cachedBar != barWidth || cachedCount != vehicleLives || cachedCells != weaponMax)
				{
					sprites[40].drawModule(graphics, 12, 65, 128, 0, 0, 0);
					if(riding)
					{
						sprites[40].drawModule(graphics, 8, 21, 129, 0, 0, 0);
						for(int j = 0; j < vehicleLives; j++)
						{
							sprites[40].drawModule(graphics, 7, iconX - 44, 128, 0, 0, 0);
							iconX += 4;
						}
					} else
					{
						sprites[40].drawModule(graphics, icon, 65, 129, 0, 0, 0);
						String s1 = new StringBuffer().append("").append(weaponCount).toString();
						String s2 = new StringBuffer().append(s1).append("/").toString();
						// Shows the count and then the rest up to the maximum. A count of 3 with a
						// maximum of 10 gives "3/7".
						String s3 = new StringBuffer().append(s2).append(weaponMax - weaponCount).toString();
						font.palette = 5;
						font.drawString(graphics, s3, 33, 130, 36);
						String s4 = new StringBuffer().append("").append(itemCount).toString();
						font.drawString(graphics, s4, 74, 130, 36);
					}
					graphics.setColor(barColor);
					for(int j = 0; j < barWidth; j += 5)
						graphics.fillRect(91 + j, 123, 4, 3);
					hudDirty = false;
					cachedState = icon;
					cachedKeys = weaponCount;
					cachedMode = itemCount;
					cachedBar = barWidth;
					cachedCount = vehicleLives;
					cachedCells = weaponMax;
				}
			}
			if(Actor.hero != null && Actor.hero.vehicle != null && Actor.hero.vehicle.stats != null && Actor.hero.vehicle.stats[1] == 0 && !hintShown)
			{
				// Shown at most once while hintShown stays true.
				hintShown = true;
				String s = texts[81];
				showMessage(s, true);
			}
			if(currentText2 != null)
				drawMessageBox();
			if(currentText != null)
			{
				String s = currentText;
				// The text panel appears only once textState[2] reaches 100. It moves 30 pixels
				// down when the message box is also shown.
				if(textState[2] >= 100)
				{
					int height = font.textHeight(s) + 6;
					int top = 0;
					if(currentText2 != null)
						top += 30;
					graphics.setClip(0, top, 130, height);
					drawPanel(graphics, menuCells, 2, top, 125, height);
					font.palette = 4;
					font.drawWrapped(graphics, s, 65, top + 6, 1);
				}
			}
		}
		catch(Exception exception)
		{
			System.out.println(new StringBuffer().append("Exception:").append(exception.getMessage()).toString());
			exception.printStackTrace();
		}
	}

	/**
	 * Starts a level fresh: no saved state is passed, so no actor is filtered by saved flags.
	 */
	private static void startLevel(int i)
	{
    	currentText = null;
    	resetScore();
    	levelIndex = i;
    	initLevel(null);
    	stopSound();
	}

	/**
	 * i holds a saved hero state: x, y, then the values for stats 4 and 2. When i is null the
	 * level starts fresh and frameOffsets is cleared.
	 */
	private static void initLevel(int i[])
	{
    	// A non-null frameOffsets means a restart from saved progress. It counts one more in
    	// playerStats[2] and restores stats 0 to 5 from scoreValues.
    	if(frameOffsets != null)
    	{
        	playerStats[2]++;
        	copyScoreValues();
        	for(int j = 0; j <= 5; j++)
            	playerStats[j] = scoreValues[j];

    	} else
    	{
        	resetScore();
        	Hero.keepState = false;
    	}
    	cameraPos[0] = 0;
    	cameraPos[1] = 0;
    	if(isBossLevel())
        	invertTarget = true;
    	cooldowns[0] = 0;
    	cooldowns[1] = 0;
    	cooldowns[2] = 0;
    	cooldowns[3] = 0;
    	viewBounds[1] = 0;
    	viewBounds[0] = 0;
    	// The map is measured in 8-pixel cells and the screen is 130 pixels. A map 40 cells wide
    	// gives 320 pixels and a camera limit of 190.
    	viewBounds[2] = (mapWidth << 3) - 130;
    	viewBounds[3] = (mapHeight << 3) - 130;
    	clampedBounds[1] = viewBounds[1];
    	clampedBounds[0] = viewBounds[0];
    	clampedBounds[2] = mapWidth << 3;
    	clampedBounds[3] = mapHeight << 3;
    	stopAllTasks();
    	Actor.reset();
    	Actor.actors = new Actor[55];
    	Actor.drawOrder = new Actor[55];
    	Actor.count = 0;
    	Actor.pending = new Actor[55];
    	cameraPos[0] = 0;
    	cameraPos[1] = 0;
    	bulletDir[0] = 0;
    	bulletDir[1] = 0;
    	minCameraPos[0] = 0;
    	minCameraPos[1] = 0;
    	collisionMap = new byte[fontData.length];
    	for(int k = 0; k < collisionMap.length; k++)
    	{
        	collisionMap[k] = fontData[k];
        	// A cell value of 255 is read as empty.
        	if((collisionMap[k] & 0xff) == 255)
            	collisionMap[k] = 0;
    	}

    	mappedBytes = new byte[collisionMap.length];
    	// Each of the gameTick rules is a triple (mask, value, result). When several match, the
    	// last one wins, and a cell with no match maps to 0.
    	for(int l = 0; l < mappedBytes.length; l++)
        	for(int k1 = 0; k1 < gameTick; k1++)
            	if((collisionMap[l] & mapTable[k1 * 3]) == mapTable[k1 * 3 + 1])
                	mappedBytes[l] = mapTable[k1 * 3 + 2];


    	int ai[] = i;
    	int k2 = 0;
    	int j3 = 0;
    	int ai1[] = new int[actorSlots + 4];
    	// The scene is read once and cleared after parsing, so every call to initLevel reloads it.
    	if(sceneData == null)
    	{
        	openLib("/sence", false);
        	sceneData = loadEntry(sceneIndex << 1, true);
        	closeLib();
    	}
    	byte abyte0[] = sceneData;
    	Actor.actorList = new Actor[actorCount2];
    	// each record: field count, then 16-bit little-endian fields (type, id, x, y, params...)
    	while(j3 < abyte0.length) 
    	{
        	for(int l3 = 0; l3 < actorSlots + 4; l3++)
            	ai1[l3] = 0;

        	// The field count must be at least 4 and at most actorSlots + 4. The cast to short
        	// sign-extends each field.
        	int i4 = abyte0[j3++] & 0xff;
        	for(int j5 = 0; j5 < i4; j5++)
            	ai1[j5] = (short)((abyte0[j3++] & 0xff) + ((abyte0[j3++] & 0xff) << 8));

        	int k5 = ai1[0];
        	int l5 = ai1[1];
        	int i6 = ai1[2] << 8;
        	int k6 = ai1[3] << 8;
        	int ai3[] = new int[i4 - 4];
        	for(int k7 = 0; k7 < i4 - 4; k7++)
            	ai3[k7] = ai1[k7 + 4];

        	try
        	{
            	// Type 0 with first parameter 1 is the hero. Its continue skips the shared index
            	// step and the saved-flag filter, so the hero is never removed by saved flags.
            	if(k5 == 0)
            	{
                	if(ai3[0] == 1)
                	{
                    	Actor.actorList[l5] = new Hero(k5, i6, k6, ai3);
                    	Actor.hero = (Hero)Actor.actorList[l5];
                    	Actor.actorList[l5].spawned = true;
                    	Actor.actorList[l5].init();
                    	if(difficulty2 == 0)
                    	{
                        	// On difficulty2 0 the hero starts with double hp, and loopCount is
                        	// raised to match.
                        	Actor.actorList[l5].hp = Actor.actorList[l5].hp << 1;
                        	Actor.actorList[l5].loopCount = Actor.actorList[l5].hp;
                    	}
                    	if(ai != null)
                    	{
                        	Hero.game.position[0] = ai[0];
                        	Hero.game.position[1] = ai[1];
                        	Hero.game.setStat(2, ai[3], false);
                        	Hero.game.setStat(4, ai[2], false);
                        	Hero.game.hp = Hero.game.loopCount;
                    	}
                    	centerCameraOnPlayer();
                    	Actor.actorList[l5].index = l5;
                    	continue;
                	}
                	Actor.actorList[l5] = new Actor(k5, i6, k6, ai3);
            	} else
            	if(k5 == 1)
            	{
                	if(ai3[0] >= 100)
                    	Actor.actorList[l5] = new Bonus(k5, i6, k6, ai3);
                	else
                    	Actor.actorList[l5] = new Actor(k5, i6, k6, ai3);
            	} else
            	if(k5 == 11)
                	Actor.actorList[l5] = new Bonus(k5, i6, k6, ai3);
            	else
            	if(k5 == 24)
                	Actor.actorList[l5] = new Bonus(k5, i6, k6, ai3);
            	else
                	Actor.actorList[l5] = new Actor(k5, i6, k6, ai3);
        	}
        	catch(Exception _ex)
        	{
            	new StringBuffer().append("Error in CActor::CActor(). actor ID: ").append(l5).toString();
            	_ex.printStackTrace();
        	}
        	Actor.actorList[l5].index = l5;
        	if(ai == null)
            	continue;
        	// When restoring, actors without flag 1 are removed, and flag 2 decides whether each
        	// one starts spawned.
        	if(!hasFlag(l5, 1))
        	{
            	Actor.actorList[l5] = null;
            	continue;
        	}
        	Actor.actorList[l5].spawned = hasFlag(l5, 2);
    	}
    	sceneData = null;
    	// init runs only after every record has been built.
    	for(int l2 = 0; l2 < actorCount2; l2++)
    		if(Actor.actorList[l2] != null)
        		try
        		{
            		if(Actor.actorList[l2].spawned)
                		Actor.actorList[l2].init();
        		}
        		catch(Exception _ex)
        		{
            		new StringBuffer().append("Error in CActor::Init(). actor ID: ").append(Actor.actorList[l2].index).toString();
            		_ex.printStackTrace();
        		}
    	if(ai == null)
        	frameOffsets = null;
    	// A value of 0 or more in frameOffsets[4] is the actor index of a saved vehicle, which is
    	// placed on the hero.
    	if(ai != null && frameOffsets[4] >= 0)
    	{
        	int i3;
        	Actor.activate(i3 = frameOffsets[4]);
        	copyVector2(Actor.actorList[i3].position, Actor.hero.position);
        	((Bonus)Actor.actorList[i3]).restore();
    	}
    	restoreState(frameOffsets);
    	gameState = 0;
    	clearKeys();
    	// The level starts fully covered by the black bars.
    	actorCount = 65;
    	bulletSpeed = 0;
    	setCameraMode(0);
    	stopSound();
    	// difficulty2 values 0 to 3 map to Bonus levels 3 down to 0. Any other value leaves
    	// Bonus.difficultyLevel unchanged.
    	if(difficulty2 == 0)
    	{
        	Bonus.difficultyLevel = 3;
        	return;
    	}
    	if(difficulty2 == 1)
    	{
        	Bonus.difficultyLevel = 2;
        	return;
    	}
    	if(difficulty2 == 2)
    	{
        	Bonus.difficultyLevel = 1;
        	return;
    	}
    	if(difficulty2 == 3)
        	Bonus.difficultyLevel = 0;
	}

	/**
	 * A negative coordinate on either axis centres the camera on the hero instead.
	 */
	public static void setCameraPos(int i, int j)
	{
    	if(i >= 0 && j >= 0)
    	{
        	cameraPos[0] = i;
        	cameraPos[1] = j;
        	bulletDir[0] = i;
        	bulletDir[1] = j;
    	} else
    	{
        	centerCameraOnPlayer();
    	}
    	resetCursor();
    	clearVector2(bulletX);
    	clearVector2(bulletY);
    	updateCooldowns();
	}

	/**
	 * cameraOffsets holds an x and y pair for each facing. Both results are clamped to 0 or more
	 * before calling setCameraPos, so that call takes its first branch and the recursion ends.
	 * With no hero the camera is left where it was.
	 */
	private static void centerCameraOnPlayer()
	{
    	if(Actor.hero == null)
        	return;
    	bulletDir[0] = Hero.cameraOffsets[Actor.hero.facing << 1] + (Actor.hero.position[0] >> 8);
    	bulletDir[1] = Hero.cameraOffsets[(Actor.hero.facing << 1) + 1] + (Actor.hero.position[1] >> 8);
    	if(bulletDir[0] < 0)
        	bulletDir[0] = 0;
    	if(bulletDir[1] < 0)
        	bulletDir[1] = 0;
    	setCameraPos(bulletDir[0], bulletDir[1]);
	}
    
}
