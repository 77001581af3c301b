import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

// Game canvas: draws the menus, scoreboard and map tiles, checks tile flags,
// loads level assets and switches game states.
public final class GameCanvas extends Canvas implements Runnable {

	private static int curveTable[] = {90, 86, 82, 79, 75, 71, 67, 64, 60, 55, 51, 46, 41, 35, 28, 20, 0};
	public static final int bufferTable[];
	private static String appVersion;
	public static int frameCounter;
    private static boolean isRepainting;
    public static Graphics graphics;
    private static int clipMinX, clipMinY, clipMaxX, clipMaxY;
    private static int clipSet;
	private static String currentText;
	private static int resourceCount;
    private static int resourceOffsets[];
	private static InputStream resourceStream;
	private static boolean sweepRunning;
	private static int stageData[];
	private static int stateFlags[];
	private static int levelIndexes[];
	private static int stageInfo[];
	private static int popupTimer;
	private static int hudBottom;
	private static boolean keyUpHeld;
	public static String[] strings;
	private static short shakeAmount;
	public static byte[] sceneAttributes;
	private static int workArray[];
	private static Actor[][] actorGrid;
	private static int colOffset;
	private static int pendingLevel;
	private static Player musicPlayer;
    private static boolean channelMuted[];
	private static long[] channelTimes;
	public static Actor2[] menuLabel;
	public static Actor2 font;
    private static Actor2 hudSprite;
	private static Actor hero;
    private static boolean bonusActive;
    private static boolean hideHeader;
	private static int[] frameFlags;
	private static Actor2 cursorSprite;
	private static boolean busy3;
	private static int enemyPath[];
	private static String[] hudLabels;
    private static int bulletCount;
    private static int bulletTimer;
    private static boolean busy4;
    private static int columnIndex;
    private static int currentIndex;
    private static int dialogPage;
    private static int dialogLine;
	private static int currentMode;
    private static int dialogStyle;
	private static boolean dialogOpen;
	public static final int[][] colorPalette;
    public static boolean invertTarget;
	private static int layerCount;
	private static Actor2[] enemyActors;
    private static byte[][] animationSheets; // per-layer tile data
    private static short[][] layerMaps; // layer tile index map
    private static byte[][] animBytes; // per-layer cell tile indices
    public static int[] layerWidths; // layer width in cells
    private static int[] layerHeights; // layer height in cells
    private static int[] layerSizes; // layer cell count
    private static byte[] levelRaw; // per-cell draw flags, two bits per layer
    public static byte[] collisionMap;
    public static int mapWidth; // map width
    public static int mapHeight; // map height
    public static int mapPixelWidth; // map width in fixed-point units
    public static int mapPixelHeight; // map height in fixed-point units
    public static byte[] physicsData;
	private static int previousState;
	public static int gameState;
	private static boolean drawPending;
	private static boolean skipBossNotice;
	private static boolean cameraLocked;
	private static String[] infoLines;
	private static String[] resourceNames;
	private static byte[] sceneData;
	public static int menuCursor;
	public static int levelIndex;
	public static int maxStage;
	private static int comboA;
	private static int animTrack;
	private static int animFrame;
    public static int[] cameraPos;
	private static int[] bestScores;
    private static int menuMode;
    private static int[] enemySpawnX;
    private static int[] backgroundData;
    private static int backgroundOffset;
    private static boolean hardMode;
    private static int bonusTimer;
    private static int lastSaveIndex;
    private static int bufferX, bufferY, bufferPrevX, bufferPrevY, bufferWidth, bufferHeight;
	private static Image backgroundImage;
	private static Graphics backBuffer;

	private static void drawMenu()
	{
		drawBackground();
		int j = 5;
		// In the busy4 mode the list uses the whole top area. Otherwise it is clipped to the lower
		// strip.
		if(busy4)
			graphics.setClip(0, 0, 130, 105);
		else
		{
			graphics.setClip(0, 53, 130, 58);
			j = 56;
		}
		// bulletCount is the y of the list start. Each label sits 12 pixels lower, those above j
		// are skipped, and drawing stops past y 120.
		int k = bulletCount;
		for(int i = 0; i < hudLabels.length; i++)
		{
			k += 12;
			if(k < j)
				continue;
			if(k> 120)
				break;
			font.drawText(graphics, hudLabels[i], 65, k, 17);
		}

		if (drawPending) {
			drawPending = false;
		}

		if(busy4)
			drawSoftKeys(9, -1);
		else
			drawSoftKeys(-1, 2);
	}

	private static void drawScoreboard()
	{
		graphics.setClip(0, 0, 130, 37);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 130, 37);
		int i = 21;
		drawOutlinedText(strings[96], 65, 21, 17);
		i += 12;
		// The arrows widen for two frames out of every four.
		if(frameCounter % 4 < 2)
			font.drawString(graphics, new StringBuffer().append("< ").append(strings[28 + columnIndex]).append(" >").toString(), 65, 33, 3);
		else
			font.drawString(graphics, new StringBuffer().append("<  ").append(strings[28 + columnIndex]).append("  >").toString(), 65, 33, 3);
		// The header is redrawn every frame. The score table is drawn only once after drawPending
		// is set.
		if(!drawPending)
			return;
		if(drawPending)
		{
			graphics.setClip(0, 37, 130, 93);
			graphics.setColor(0);
			graphics.fillRect(0, 37, 130, 93);
			i += 4;
			graphics.setColor(14861956);
			graphics.drawLine(0, 37, 130, 37);
			i += 8;
			font.style = 1;
			int l = 0;
			for(int j = 0; j < 8; j++)
			{
				font.drawString(graphics, new StringBuffer().append("").append(j + 1).toString(), 5, i, 20);
				font.drawString(graphics, strings[54 + j], 60, i, 17);
				// Scores are stored 8 per column, so entry j of column 1 is index 8 + j.
				int k = j + (columnIndex << 3);
				if(bestScores[k] > 0)
				{
					// Only positive scores add to the total. Empty ones show as blanks.
					l += bestScores[k];
					font.drawString(graphics, formatNumber(bestScores[k]), 125, i, 24);
				} else
				{
					font.drawString(graphics, "_ _ _", 125, i, 24);
				}
				i += 8;
			}

			graphics.drawLine(0, i, 130, i);
			i += 5;
			drawOutlinedText(strings[114], 65, i, 17);
			drawOutlinedText(formatNumber(l), 125, i, 24);
		}
		drawSoftKeys(-1, 2);
		drawPending = false;
	}

	// Formats a score with thousands separators
	private static String formatNumber(int n)
	{
		String s = "";
		// The digits are built from the right with a comma every three, so 1234567 gives
		// "1,234,567". The do-while makes 0 give "0".
		int i = n > 0 ? n : -n;
		int j = 0;
		do
		{
			if(j == 3)
			{
				s = new StringBuffer().append(",").append(s).toString();
				j = 0;
			}
			s = new StringBuffer().append("").append(i % 10).append(s).toString();
			j++;
			i /= 10;
		} while(i > 0);
		if(n < 0)
			s = new StringBuffer().append("-").append(s).toString();
		return s;
	}

	// Releases one sprite slot
	private static void releaseImage(int i) {
		if (menuLabel[i] != null) {
			menuLabel[i].release();
			menuLabel[i] = null;
		}
	}

	// Outlined text: four offset copies in style 3, then the text itself in style 1
	private static void drawOutlinedText(String s, int x, int y, int style) {
		// Four copies offset by one pixel in style 3 form the outline under the style 1 text.
		font.style = 3;
		font.drawString(graphics, s, x, y - 1, style);
		font.drawString(graphics, s, x - 1, y, style);
		font.drawString(graphics, s, x, y + 1, style);
		font.drawString(graphics, s, x + 1, y, style);
		font.style = 1;
		font.drawString(graphics, s, x, y, style);
	}

	// Stores the dialog parameters and switches to state 19
	private static void showDialog(int line, int page, int mode, int style) {
		dialogPage = page;
		dialogLine = line;
		currentMode = mode;
		dialogStyle = style;
		changeGameState(19);
	}

	// Frees the level buffers and layer sprites, then loads the menu sprites
	private static void unloadAssets() {
		backgroundImage = null;
		backBuffer = null;
		if (enemyActors != null) {
			for (int i = 0; i < enemyActors.length; i++) {
				if (enemyActors[i] != null) {
					enemyActors[i].release();
					enemyActors[i] = null;
				}
			}
			enemyActors = null;
		}
		animationSheets = null;
		pendingLevel = -1;
		// The HUD sprite is loaded only if it is not already held.
		if(hudSprite == null)
		{
			LoadSpriteToMenuLabels(45);
			hudSprite = menuLabel[45];
		}
		LoadSpriteToMenuLabels(47);
		closeLib();
		System.gc();
		pendingLevel = -1;
		LoadSpriteToMenuLabels(44);
		closeLib();
		System.gc();
	}

	// Frees the menu sprites, loads the current level and creates the off-screen buffer
	private static void createOffscreen()
	{
		// The menu sprites are released and collected before the buffer image is allocated, so
		// both are not held at once.
		dialogOpen = true;
		if(hudSprite != null)
		{
			if (menuLabel[45] != null) {
				menuLabel[45].release();
				menuLabel[45] = null;
			}
			hudSprite = null;
		}
		releaseImage(47);
		releaseImage(44);
		loadLevel(levelIndex);
		System.gc();
		backgroundImage = Image.createImage(bufferWidth, bufferHeight);
		backBuffer = backgroundImage.getGraphics();
		bufferX = 0;
		bufferY = 0;
		// -1 marks that no buffer position has been drawn yet.
		bufferPrevX = -1;
		bufferPrevY = -1;
		dialogOpen = false;
	}

	// Reorders each layer's tile data through its tile index map
	private static void remapTiles() {
		for (int i = 0; i < layerCount; i++) {
			byte[] old = animationSheets[i];
			animationSheets[i] = new byte[layerMaps[i].length];
			for (int j = 0; j < layerMaps[i].length; j++) {
				// Slots whose map entry is negative stay 0.
				if (layerMaps[i][j] >= 0) {
					animationSheets[i][j] = old[layerMaps[i][j]];
				}
			}
		}
		System.gc();
	}

	// Draws map cell `index` of layer `layer` at (x, y)
	public static void drawTile(Graphics g, int index, int x, int y, int layer) {
		// The index is split using mapWidth, which is layer 0's width, then rebuilt with this
		// layer's own width. Cells outside the layer are skipped.
		int col = index % mapWidth;
		int row = index / mapWidth;
		if (col < 0) {
			return;
		}
		if (row < 0) {
			return;
		}
		if (col >= layerWidths[layer]) {
			return;
		}
		if (row >= layerHeights[layer]) {
			return;
		}
		int cell = row * layerWidths[layer] + col;
		int tile;
		// Tile 255 and negative map entries mean nothing is drawn.
		if ((tile = animBytes[layer][cell] & 255) >= 0 && tile != 255 && layerMaps[layer][tile] >= 0) {
			// With invertTarget set, layer-0 cells without bit 32 are drawn as solid black
			// squares.
			if (invertTarget && layer == 0 && (collisionMap[cell] & 32) == 0) {
				g.setColor(0);
				g.fillRect(x, y, 8, 8);
				return;
			}
			// Shifting by layer*2 puts this layer's flag bits lowest.
			enemyActors[layer].paint(g, layerMaps[layer][tile], x, y, levelRaw[cell] >> (layer << 1));
		}
	}

    public static boolean isPathClear(int from[], int to[], int flag)
    {
        // Positions are in 1/256 pixel units, so shifting right by 8 gives pixels. For example,
        // 4096 becomes 16 pixels, which is cell 2.
        return isLineClear(from[0] >> 8, from[1] >> 8, to[0] >> 8, to[1] >> 8, flag, null);
    }

    // Walks the line cell by cell; false as soon as a cell carries the flag
    public static boolean isLineClear(int i, int j, int k, int l, int i1, int ai[])
    {
        int j1 = k - i;
        int k1 = l - j;
        int l1 = 8;
        int i2 = 8;
        // j2 and k2 are the next vertical and horizontal grid lines in pixels. For x = 13, j2
        // starts at 8 and becomes 16 when moving right.
        int j2 = (i / 8) << 3;
        int k2 = (j / 8) << 3;
        if(j1 < 0)
            l1 = -8;
        else
            j2 += 8;
        if(k1 < 0)
            i2 = -8;
        else
            k2 += 8;
        // An axis-aligned line steps one 8-pixel cell at a time along its moving axis.
        if(j1 == 0 || k1 == 0)
        {
            if(j1 == 0)
                l1 = 0;
            else
                i2 = 0;
            for(; (j1 <= 0 || i <= k) && (j1 >= 0 || i >= k) && (k1 <= 0 || j <= l) && (k1 >= 0 || j >= l); j += i2)
            {
                if(hasFlagAt(i, j, i1))
                    return false;
                i += l1;
            }

            return true;
        }
        int l2 = i;
        int i3 = j;
        for(; (j1 <= 0 || l2 <= k) && (j1 >= 0 || l2 >= k) && (k1 <= 0 || i3 <= l) && (k1 >= 0 || i3 >= l);)
        {
            if(hasFlagAt(l2, i3, i1))
                return false;
            // l3 is the y where the line meets the next vertical grid line j2. If it equals the
            // next horizontal line k2, the line passes through a corner and both lines advance.
            // Integer division truncates, so the crossing points are rounded toward the start.
            int l3 = j + ((j2 - i) * k1) / j1;
            if(l3 == k2)
            {
                l2 = j2;
                i3 = k2;
                j2 += l1;
                k2 += i2;
            } else
            if(k1 > 0 && l3 < k2 || k1 < 0 && l3 > k2)
            {
                l2 = j2;
                i3 = l3;
                j2 += l1;
            } else
            {
                l2 = i + ((k2 - j) * j1) / k1;
                i3 = k2;
                k2 += i2;
            }
        }

        return true;
    }

    public static boolean hasTileFlag(int i, int j, int k)
    {
        // A missing map or a cell outside the map counts as no flag. isAreaBlocked treats the
        // outside the opposite way.
        if(collisionMap == null)
            return false;
        if(i < 0 || j < 0 || i >= mapWidth || j >= mapHeight)
            return false;
        int _cx = i + j * mapWidth;
        return (collisionMap[_cx] & k) != 0;
    }

    public static boolean hasFlagAt(int pixelX, int pixelY, int flag)
    {
        int col = pixelX / 8;
        int row = pixelY / 8;
        return hasTileFlag(col, row, flag);
    }

    public static boolean isOutOfBounds(int pos[])
    {
        if(pos[0] < 0 || pos[0] >= mapWidth << 11)
            return true;
        if(pos[1] < 0 || pos[1] >= mapHeight << 11)
            return true;
        return false;
    }

    private static boolean isOutsideMap(int col, int row)
    {
        if(col < 0 || col >= mapWidth)
            return true;
        if(row < 0 || row >= mapHeight)
            return true;
        return false;
    }

    public static boolean isAreaBlocked(int area[], int flag1, int flag2[])
    {
        // Any part of the area outside the map counts as blocked. Inside, only bit 8 blocks.
        if(area[0] < 0 || area[1] < 0 || area[2] >= mapPixelWidth || area[3] >= mapPixelHeight)
            return true;
        int cells[] = new int[4];
        cells[0] = area[0] / 2048;
        cells[1] = area[1] / 2048;
        cells[2] = area[2] / 2048;
        cells[3] = area[3] / 2048;
        int count = 0;
        for(int i2 = cells[1]; i2 <= cells[3]; i2++)
        {
            for(int j2 = cells[0]; j2 <= cells[2]; j2++)
            {
                int idx = j2 + i2 * mapWidth;
                if((collisionMap[idx] & 8) != 0)
                    return true;
            }

        }

        return false;
    }

    public static int getTileType(int pos[])
    {
        int _cx = pos[0] / 2048;
        int _cy = pos[1] / 2048;
        if(isOutsideMap(_cx, _cy))
            return 0;
        return collisionMap[_cx + _cy * mapWidth] & 255;
    }

    public static void drawFlaggedTiles(Graphics g, int area[])
    {
        int minCol = area[0] / 2048;
        int minRow = area[1] / 2048;
        int maxCol = area[2] / 2048;
        int maxRow = area[3] / 2048;
        // The area is clamped to the map, so only layer 1 tiles of cells with bit 16 set are
        // drawn, offset by the camera.
        if(minCol < 0)
            minCol = 0;
        if(maxCol >= mapWidth)
            maxCol = mapWidth - 1;
        if(minRow < 0)
            minRow = 0;
        if(maxRow >= mapHeight)
            maxRow = mapHeight - 1;
        for(int col = minCol; col <= maxCol; col++)
        {
            for(int row = minRow; row <= maxRow; row++)
            {
                int idx = col + row * mapWidth;
                if((collisionMap[idx] & 16) != 0)
                    drawTile(g, idx, (col << 3) - cameraPos[0], (row << 3) - cameraPos[1], 1);
            }

        }
    }

	// Remembers the current state and switches to state 3
	public static void pushState() {
		previousState = gameState;
		changeGameState(3);
	}

	// On a boss level shows a notice first; otherwise goes to state 4
	public static void handleSoftKey() {
		// The boss notice is shown once before play. skipBossNotice is cleared afterwards, so the
		// next call shows it again.
		if (isBossLevel() && !skipBossNotice) {
			startText(strings[125]);
			popupTimer = 40;
			hudBottom = 10;
			keyUpHeld = true;
			changeGameState(30);
			return;
		}
		if (gameState != 4) {
			changeGameState(4);
		}
		if (Actor.game != null) {
			Actor.game.loadEntry(108, false);
		}
		skipBossNotice = false;
	}

	// Switches the game state and prepares that state's resources
	public static void changeGameState(int state)
	{
		// These resets run before the switch. gameState is assigned only after it, so the cases
		// can still read the old state.
		drawPending = true;
		menuCursor = 0;
		for(int t = 0; t < 8; t++)
			frameFlags[t] = 0;

		clearKeys();
		switch(state)
		{
		case 1: // '\001'
			stopSound();
			cameraLocked = false;
			resetScreen();
			if(hero == null)
				hero = new Actor(44, 1, 16640, 30720, (byte)0, (byte)-1);
			menuCursor = 0;
			bonusTimer = 0;
			System.gc();
			playSound(1, 1, true, 0);
			break;

		case 2: // '\002'
			enemyPath = null;
			break;

		case 3: // '\003'
			unloadAssets();
			playSound(2, 1, true, 0);
			enemySpawnX = newWalker(47);
			backgroundOffset = 0;
			backgroundData = newWalker(44);
			if(hardMode)
			{
				menuMode = 3;
				resetWalker(enemySpawnX, 40);
				resetWalker(backgroundData, 5);
			} else
			{
				menuMode = 1;
				resetWalker(enemySpawnX, 39);
				resetWalker(backgroundData, 4);
			}
			break;

		case 4: // '\004'
			playSound(3, 1, true, 0);
			menuCursor = 0;
			startPlaying();
			break;

		case 5: // '\005'
			menuCursor = 0;
			break;

		case 6: // '\006'
			lastSaveIndex = 6;
			if(!bonusActive)
			{
				// Without a bonus, these states redirect to 31 and return. The nested call sets
				// gameState to 31 and clears keys, but lastSaveIndex keeps the requested state.
				changeGameState(31);
				return;
			}
			break;

		case 7: // '\007'
			lastSaveIndex = 7;
			if(!bonusActive)
			{
				changeGameState(31);
				return;
			}
			if(comboA == 0)
				comboA = 1;
			playSound(0, 1, true, 0);
			menuCursor = 0;
			break;

		case 9: // '\t'
			lastSaveIndex = 9;
			if(!bonusActive)
			{
				changeGameState(31);
				return;
			}
			enemyPath = null;
			cameraLocked = true;
			busy4 = false;
			if(comboA < 2)
				menuCursor = 1;
			else
				menuCursor = 0;
			break;

		case 10: // '\n'
			lastSaveIndex = 10;
			if(!bonusActive)
			{
				changeGameState(31);
				return;
			}
			playSound(0, 1, true, 0);
			busy3 = false;
			break;

		case 13: // '\r'
			hero = null;
			break;

		case 14: // '\016'
			menuCursor = 1;
			comboA = 0;
			animTrack = 0;
			maxStage = 0;
			animFrame = 0;
			levelIndex = 0;
			break;

		case 27: // '\033'
			resetData();
			break;

		case 28: // '\034'
		case 29:
			break;

		case 18: // '\022'
			// menuCursor takes the previous state. Leaving state 5 frees the level buffers first.
			if((menuCursor = gameState) == 5)
				unloadAssets();
			pendingLevel = -1;
			LoadSpriteToMenuLabels(0);
			LoadSpriteToMenuLabels(6);
			LoadSpriteToMenuLabels(16);
			LoadSpriteToMenuLabels(34);
			LoadSpriteToMenuLabels(40);
			closeLib();
			System.gc();
			currentIndex = 0;
			break;

		case 16: // '\020'
			if(cursorSprite != null)
			{
				cursorSprite.release();
				cursorSprite = null;
			}
			stopSound();
			releaseLevel(true);
			hideHeader = true;
			saveData(true);
			Config.title = strings[99];
			Config.selectedIndex = -1;
			Config.scrollPos = 0;
			Config.itemCount = 0;
			Config.defaultValue = Config.saveData[0];
			Config.flagA = 0;
			Config.flagB = 0;
			Config.counter = 0;
			Config.values = new int[10];
			break;

		case 20: // '\024'
			cameraPos[0] = 0;
			cameraPos[1] = 0;
			break;

		case 17: // '\021'
			// The labels are loaded once. Label 1 gets the app version appended, and the scroll
			// starts at y 80.
			if(hudLabels == null)
			{
				openTextPack(3);
				hudLabels = readStrings(0, 82);
				clearStrings();
				if(appVersion == null)
				{
					appVersion = ((MIDlet)GloftBIAH.instance).getAppProperty("MIDlet-Version");
				}
				hudLabels[1] = new StringBuffer().append(hudLabels[1]).append(" ").append(appVersion).toString();
				appVersion = null;
				bulletCount = 80;
				bulletTimer = -1;
			}
			break;

		case 23: // '\027'
			columnIndex = 1;
			break;

		default:
			(new StringBuffer()).append("Unknown state in ChangeGameState").append(state).toString();
			break;
		}
		gameState = state;
		(new StringBuffer()).append("Game state change to ").append(state).toString();
		clearKeys();
	}

    public static boolean isBossLevel()
    {
        // A level counts as a boss level when its stateFlags entry is 2.
        return stateFlags[levelIndex] == 2;
    }

    private static void loadLevel(int i) {
        openLib(resourceNames[levelIndexes[i]], false);
        layerCount = 2;
        enemyActors = new Actor2[2];
        animationSheets = new byte[layerCount][];
        for (int j = 0; j < layerCount; j++) {
            int k = j;
            enemyActors[k] = new Actor2();
            // Each layer uses two entries: the sprite at k*2 and the tile data at k*2+1.
            enemyActors[k].load(loadEntry(k << 1, true), 0);
            enemyActors[k].prepare();
            enemyActors[k].addFrame(0, 0, -1, -1);
            // Boss levels add a second frame to each layer.
            if (isBossLevel()) {
                enemyActors[k].addFrame(1, 0, -1, -1);
            }
            enemyActors[k].release();
            animationSheets[k] = loadEntry((k << 1) + 1, true);
        }
        setLayerTransparency();
        closeLib();
    }

    private static void setLayerTransparency() {
        // Only boss levels change the layer style: 0 when invertTarget is set, 1 otherwise.
        if (isBossLevel()) {
            if (invertTarget) {
                enemyActors[0].style = 0;
                enemyActors[1].style = 0;
            } else {
                enemyActors[0].style = 1;
                enemyActors[1].style = 1;
            }
        }
    }

    /**
     * menuCursor works as a step counter here. 0 releases the level, 10 loads layer sprites, 20
     * loads scene and physics, 30 loads layer maps, 40 to 81 load sprite slots, 82 closes the
     * library and 124 stops sound.
     */
    private static void processLoadStep(int i) {
        byte abyte0[];
        if (menuCursor == 0) {
            releaseLevel(true);
        } else if (menuCursor == 10) {
            loadLevel(i);
        } else if (menuCursor == 20) {
            openLib("/sence", false);
            sceneData = loadEntry(i << 1, true);
            sceneAttributes = loadEntry((i << 1) + 1, true);
            closeLib();
            try {
                DataInputStream datainputstream;
                int k;
                // The /phy layout is a count byte, then that many ints, then a length int and that
                // many bytes of data. ai[i] is the number of bytes to skip before this entry's
                // length.
                int ai[] = new int[k = (datainputstream = new DataInputStream(
						"".getClass()
						.getResourceAsStream("/phy"))).readByte() & 255];
                for (int l = 0; l < k; l++) {
                    ai[l] = datainputstream.readInt();
                }
                for (int i1 = ai[i]; i1 > 0; i1--) {
                    datainputstream.read();
                }
                physicsData = new byte[datainputstream.readInt()];
                datainputstream.read(physicsData);
                datainputstream.close();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } else if (menuCursor == 30) {
            animBytes = new byte[layerCount][];
            layerMaps = new short[layerCount][];
            layerWidths = new int[layerCount];
            layerHeights = new int[layerCount];
            layerSizes = new int[layerCount];
            openLib(infoLines[i], false);
            for (int j1 = 0; j1 < layerCount; j1++) {
                int j;
                // Each layer uses three entries at j1*3: a header, cell tile indices and cell
                // flags.
                abyte0 = loadEntry(j = j1 * 3, false);
                animBytes[j1] = loadEntry(j + 1, true);
                // The header holds the width at byte 0, the height at byte 2 and the map count at
                // byte 4. Map shorts start at byte 5.
                layerWidths[j1] = readShort(abyte0, 0);
                layerHeights[j1] = readShort(abyte0, 2);
                layerSizes[j1] = layerWidths[j1] * layerHeights[j1];
                int k1 = abyte0[4] & 255;
                layerMaps[j1] = new short[k1];
                int l1 = 0;
                for (int k = 5; l1 < k1; k += 2) {
                    layerMaps[j1][l1] = readShort(abyte0, k);
                    l1++;
                }
                if (j1 == 0) {
                    // Layer 0's flags are stored as loaded. Later layers are ORed in two bits
                    // higher per layer, stopping at the shorter array.
                    levelRaw = loadEntry(j + 2, true);
                } else {
                    byte abyte1[] = loadEntry(j + 2, true);
                    for (int j2 = 0; j2 < levelRaw.length && j2 < abyte1.length; j2++) {
                        levelRaw[j2] |= abyte1[j2] << (j1 << 1);
                    }
                }
            }
            closeLib();
            mapWidth = layerWidths[0];
            mapHeight = layerHeights[0];
            // One cell is 2048 units (8 pixels of 256), so a 20-cell map is 40960 units wide.
            mapPixelWidth = mapWidth << 11;
            mapPixelHeight = mapHeight << 11;
            pendingLevel = -1;
        } else if (menuCursor >= 40 && menuCursor - 40 < 42) {
            loadSpriteSlot(menuCursor - 40);
        } else if (menuCursor - 40 >= 42 && menuCursor - 40 < 84) {
            if (menuCursor - 40 - 42 == 0) {
                closeLib();
                System.gc();
            }
        } else if (menuCursor - 40 == 84) {
            stopSound();
            Actor2.instance = null;
        }
        try {
            Thread.sleep(10L);
        } catch (Exception exception2) {
        }
    }
}
