import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    private static int[] sineTable = {0, 6850, 13626, 20252, 26656, 32768,
        38521, 43852, 48703, 53020, 56756,
        59870, 62328, 64104, 65177, 65536};
    private static int[] cosTable = {90, 86, 82, 79, 75, 71, 67, 64, 60, 55, 51,
        46, 41, 35, 28, 20, 0};
    public final static int[] bufferTable;
    static GloftBIAH midlet;
    static boolean gameActive;
    private static boolean paused;
    private static boolean stepBack;
    private static long startTime;
    public static int sceneFlags;
    private static boolean repaintNeeded;
    public static Graphics graphics;
    private static Actor2 systemFont;
    private static int clipMinX;
    private static int clipMinY;
    private static int clipMaxX;
    private static int clipMaxY;
    private static int clipSet;
    public static int keyState;
    public static int activeSprite2;
    public static int cameraZ;
    public static long frameTimeNanos;
    private static String lastMessage;
    private static int entryCount;
    private static int hudY;
    private static int[] levelData;
    private static byte[][] cachedEntries;
    private static InputStream resourceStream;
    private static boolean igeEnabled;
    static byte cursorDirection;
    public static int difficulty;
    private static int stepCounter;
    private static int[] menuCursorItems;
    private static int[] levelData2;
    private static int[] attackTable;
    private static int[] stateFlags;
    private static int[] indexMap;
    private static int hudLeft;
    private static int hudTop;
    static String currentText;
    private static int hintTimer;
    private static int hudBottom;
    private static boolean keyUpHeld;
    private static boolean keyDownHeld;
    private static boolean keyFireHeld;
    public static String[] messages;
    public static String[] helpLines;
    private static short shakeAmount;  // number of messages loaded
    private static byte[] mapData;
    private static short[] glyphIndices;
    private static boolean needsRedraw;
    public static byte[] saveData;
    private static int[] animX;
    private static int[] animY;
    private static int[] animFrame2;
    private static int[] animSpeed;
    private static int[] animDelay;
    private static int[] animLoops;
    private static int[] animStart;
    private static int[] animEnd;
    private static Actor[][] actorGroups;
    private static int[][] spriteOffsets;
    private static int[] spriteFlags;
    static int gameState;
    public static boolean invertTarget;
    private static String[] labelTable;
    private static int selectedIndex;
    private static byte[] soundHeader;
    private static byte[][] soundData;
    private static long[] timers;
    private static InputStream resourceStream2;
    public static Actor2[] sprites;
    public static Actor2 font;
    private static Actor2 bgSprite;
    private static int[] cursorSprite;
    private static Actor2 cursorSprite2;
    private static boolean firstLoad;
    public static boolean busy;
    private static boolean drawPending;
    public static int menuCursor;
    private static int fieldHeight;

    /*
     * Runs one step of the loading sequence.
     */
    private static void loadStep() {
        // A step-back request moves one stage back, never below 0, and runs no stage on this call.
        if (stepBack) {
            stepBack = false;
            if (menuCursor > 0) {
                menuCursor--;
            }
            return;
        }
        switch (menuCursor) {
            case 0:
                // This library is fully cached, so its entries may be read in any order.
                openLib("/p", true);
                systemFont = new Actor2();
                systemFont.load(loadEntry(0, true), 0);
                systemFont.init();
                buildStringIndex(loadEntry(1, true));
                messages = getStrings(0, 3);
                clearStrings();
                closeLib();
                firstLoad = false;
                break;
            case 1:
                openLib("/comm", false);
                Actor2.commonData = loadEntry(0, true);
                closeLib();
                selectedIndex = -1;
                loadSprite(42);
                font = sprites[42];
                loadSprite(45);
                closeLib();
                System.gc();
                break;
            case 2:
                selectedIndex = -1;
                loadCommonSprites();
                closeLib();
                System.gc();
                bgSprite = sprites[45];
                break;
            case 3:
                soundData = new byte[6][];
                openLib("/sound", false);
                soundHeader = loadEntry(0, false);
                timers = new long[10];
                for (int i = 0; i < 10; i++) {
                    timers[i] = 0L;
                }
                // Entries 5 to 10 fill soundData[0] to soundData[5]. The library is opened without
                // caching, so entry 0 has to be read before them.
                for (int i = 0; i < 6; i++) {
                    soundData[i] = loadEntry(i + 4 + 1, false);
                }
                closeLib();
                break;
            case 4:
                {
                    // set up the in-game promotion data
                    Igp.midlet = midlet;
                    String[] categoryCodes = {"ASCR", "LNUR", "RF08"};
                    Igp.categoryCount = 0;
                    Igp.categoryList = new int[8];
                    Igp.categoryUrls = new String[8];
                    String[][] listCodes = {{"POPC", "CSIM", "MIDP", "RFMG", "WN"}, {"GANG", "MAM2", "MDPL", "BBRK", "BS"}};
                    Igp.listGameCodes = new String[2][];
                    Igp.listValues = new int[2][];
                    Igp.listStates = new int[2][];
                    Igp.listSizes = new int[2];
                    // getAppProperty returns null for a missing attribute, so trim() throws and
                    // hasUrlTemplate is not set.
                    try {
                        Igp.gameUrlTemplate = Igp.midlet.getAppProperty("URL-TEMPLATE-GAME").trim();
                        Igp.hasUrlTemplate = true;
                    } catch (Exception e) {
                    }
                    // version stays empty when IGP-VERSION is absent.
                    Igp.version = "";
                    try {
                        Igp.version = Igp.midlet.getAppProperty("IGP-VERSION").trim();
                    } catch (Exception e) {
                    }
                    for (int i = 0; i < 3; i++) {
                        Igp.addCategory(i, categoryCodes[i], 2, "IGP-PROMOS", Igp.gameUrlTemplate);
                    }
                    try {
                        String operatorUrl;
                        if (Igp.isValid(operatorUrl = Igp.midlet.getAppProperty("URL-OPERATOR"), 7)) {
                            Igp.operatorUrl = operatorUrl;
                        }
                        String ptText;
                        if ((ptText = Igp.midlet.getAppProperty("URL-PT")) != null) {
                            Igp.ptText = "";
                            int length = ptText.length();
                            for (int i = 0; i < length; i++) {
                                char c = ptText.charAt(i);
                                // turn an escaped "\n" into a line break
                                if (i < length - 1 && c == '\\'
                                        && (ptText.charAt(i + 1) == 'n' || ptText.charAt(i + 1) == 'N')) {
                                    Igp.ptText = new StringBuffer().append(Igp.ptText).append('\n').toString();
                                    i++;
                                } else {
                                    Igp.ptText = new StringBuffer().append(Igp.ptText).append(c).toString();
                                }
                            }
                            // The decoded text is upper-cased and set to null unless isValid
                            // accepts it. For example, "A\nB" becomes "A", a line break, then "B".
                            if (!Igp.isValid(Igp.ptText = Igp.ptText.toUpperCase(), 7)) {
                                Igp.ptText = null;
                            }
                        }
                    } catch (Exception e) {
                    }
                    if (Igp.isValid(Igp.operatorUrl, 7)) {
                        Igp.addCategory(3, "PROMO", 7, "IGP-CATEGORIES",
                                new StringBuffer().append(Igp.operatorUrl).append("&ctg=XXXX").toString());
                    }
                    Igp.addCategory(4, "DEMOPG", 7, "IGP-DEMOS", Igp.gameUrlTemplate);
                    Igp.addGameList(0, listCodes[0], 5, 5, 10, "IGP-WN");
                    Igp.addGameList(1, listCodes[1], 6, 5, 15, "IGP-BS");
                    if (!Igp.hasUrlTemplate || Igp.isValid(Igp.findCategory(Igp.midlet.getAppProperty("IGP-CATEGORIES"), "OP", Igp.operatorUrl), 7)) {
                        Igp.categoryUrls[7] = Igp.operatorUrl;
                        if (Igp.isValid(Igp.operatorUrl, 7)) {
                            Igp.categoryList[Igp.categoryCount++] = 7;
                        }
                    }
                    // Promotion is enabled only when at least one category was added.
                    Igp.enabled = Igp.categoryCount > 0;
                    Igp.entryCount = 13;
                    try {
                        if (igeEnabled = Igp.isValid(((MIDlet) midlet).getAppProperty("URL-IGE").trim(), 7)) {
                            if (((MIDlet) midlet).getAppProperty("URL-IGE").trim().substring(0, 7).toUpperCase()
                                    .compareTo("HTTP://") == 0) {
                                igeEnabled = true;
                            } else {
                                igeEnabled = false;
                            }
                        }
                    } catch (Exception e) {
                        igeEnabled = false;
                    }
                    initState(-1);
                    break;
                }
            case 5:
                loadStrings(1);
                messages = getStrings(0, 125);
                loadStrings(2);
                helpLines = getStrings(0, 81);
                clearStrings();
                closeLib();
                switchState(13);
                break;
            default:
                break;
        }
        // Only stages 1 to 4 increment menuCursor here, and each first waits until 3000 ms after
        // startTime. Stages 0 and 5 do not increment it in this method.
        if (menuCursor > 0 && menuCursor < 5) {
            while (startTime + 3000L > System.currentTimeMillis()) {
                try {
                    Thread.sleep(30L);
                } catch (Exception e) {
                }
            }
            menuCursor++;
        }
    }

    public static boolean isPressed(int k) {
        // A key counts only when its bit is set in both clipMinY and keyState. k = -1 has every
        // bit set, so isPressed(-1) is true for any such key.
        return (clipMinY & keyState & k) != 0;
    }

    public static boolean isHeld(int k) {
        return (clipMinX & keyState & k) != 0;
    }

    public static boolean isKeyActive(int k) {
        return (isPressed(k) || isHeld(k));
    }

    public static void clearKeys() {
        clipMinY = 0;
        clipMinX = 0;
    }

    protected final void keyPressed(int i) {
        // Input is ignored while clipSet is positive.
        if (clipSet > 0) {
            return;
        }
        int j = keyToMask(i);
        clipMaxX |= j;
        // Pressing the same key again within 300 ms of the last press raises the count in cameraZ.
        // Any other key, or a later press, restarts the count at 1. frameTimeNanos holds the last
        // press time in milliseconds.
        if (activeSprite2 == j && System.currentTimeMillis() <= frameTimeNanos + 300L) {
            cameraZ++;
        } else {
            cameraZ = 1;
            activeSprite2 = j;
        }
        frameTimeNanos = System.currentTimeMillis();
    }

    protected final void keyRepeated(int i) {
    }

    protected final void keyReleased(int i) {
        if (clipSet > 0) {
            return;
        }
        int j = keyToMask(i);
        // Release bits collect in clipMaxY, the same way press bits collect in clipMaxX.
        clipMaxY |= j;
    }

    /**
     * Digit key codes 48 to 57 map to bits 0 to 9, so key 53 gives 1 << 5 = 32. Codes 35 and 42
     * take bits 19 and 18, the other listed codes take bits 10 to 16, and any other key gives 0.
     */
    private static int keyToMask(int key) {
        if (key >= 48 && key <= 57) {
            return 1 << key - 48;
        }
        if (key == 35) {
            return 524288;
        }
        if (key == 42) {
            return 262144;
        }
        if (key == -26) {
            return 16384;
        }
        switch (key) {
            case -62:
                return 8192;
            case -61:
                return 4096;
            case -60:
                return 2048;
            case -59:
                return 1024;
            default:
                if (key == -1) {
                    return 32768;
                }
                if (key == -4) {
                    return 65536;
                }
                return 0;
        }
    }

    /**
     * The header is a little-endian 16-bit entry count, then that many little-endian 32-bit
     * offsets. Entry bytes follow at once, and only differences between offsets are used. With
     * loadAll every entry is read into cachedEntries and the stream is closed. Otherwise the
     * stream stays open, and entries must be requested in rising index order.
     */
    private static void openLib(String path, boolean loadAll) {
        closeLib();
        lastMessage = path;
        try {
            resourceStream = lastMessage.getClass().getResourceAsStream(path);
            entryCount = resourceStream.read() & 0xff;
            entryCount += (resourceStream.read() & 0xff) << 8;
            levelData = new int[entryCount];
            for (int i = 0; i < entryCount; i++) {
                levelData[i] = resourceStream.read() & 0xff;
                levelData[i] += (resourceStream.read() & 0xff) << 8;
                levelData[i] += (resourceStream.read() & 0xff) << 16;
                levelData[i] += (resourceStream.read() & 0xff) << 24;
            }
            if (loadAll) {
                cachedEntries = new byte[entryCount][];
                for (int i = 0; i < entryCount - 1; i++) {
                    int j;
                    if ((j = levelData[i + 1] - levelData[i]) > 0) {
                        cachedEntries[i] = new byte[j];
                        resourceStream.read(cachedEntries[i]);
                    }
                }
                resourceStream.close();
                resourceStream = null;
            } else {
                hudY = 0;
            }
        } catch (Exception exception) {
            ErrorLog.log(exception, "Lib_Open(" + path + ")");
        }
    }

    private static void closeLib() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
                resourceStream = null;
            } catch (Exception exception) {
                ErrorLog.log(exception, "Lib_Close()");
            }
        }
        lastMessage = null;
        levelData = null;
        cachedEntries = null;
        entryCount = 0;
        System.gc();
    }

    /**
     * Entry i spans offsets levelData[i] to levelData[i + 1], so entryCount offsets hold
     * entryCount - 1 entries. Out-of-range and zero-length entries return null. Without a cache
     * the stream only moves forward: hudY is the next unread entry, and an index below it returns
     * null. With offsets {0, 10, 25, 40}, loadEntry(2) from hudY 0 skips 25 bytes, reads 15 and
     * sets hudY to 3.
     */
    private static byte[] loadEntry(int index, boolean info) {
        byte audioData[] = null;
        if (index < 0 || index >= entryCount - 1) {
            return null;
        }
        int k;
        if ((k = levelData[index + 1] - levelData[index]) == 0) {
            return null;
        }

        if (cachedEntries == null) {
            try {
                if (index >= hudY) {
                    int i = levelData[index] - levelData[hudY];
                    while (i > 0) {
                        resourceStream.read();
                        i--;
                    }
                    audioData = new byte[k];
                    resourceStream.read(audioData);
                    hudY = index + 1;
                }
            } catch (Exception exception) {
                ErrorLog.log(exception, "Lib[" + lastMessage + "]->GetData(" + index + ", " + info + ")");
            }
        } else {
            audioData = cachedEntries[index];
        }
        return audioData;
    }


    /**
     * Little-endian and sign-extended: {0x34, 0x12} gives 0x1234 = 4660, and a high byte of 0x80
     * or more gives a negative value.
     */
    static short readShort(byte abyte0[], int i) {
        return (short) ((short) (0xff & abyte0[i++]) | (short) (0xff & abyte0[i]) << 8);
    }

    static int readInt(byte abyte0[], int i) {
        // Little-endian; a top byte of 0x80 or more gives a negative int.
        return (0xff & abyte0[i++]) | (0xff & abyte0[i++]) << 8 | (0xff & abyte0[i++]) << 16 | (0xff & abyte0[i]) << 24;
    }

    static int abs(int i) {
        // 0 - Integer.MIN_VALUE overflows back to itself, so that one input stays negative.
        if (i > 0) {
            return i;
        } else {
            return 0 - i;
        }
    }

    private static void drawSpriteAt(int index, Graphics g, int x, int y, int f, int flags) {
        drawSprite(sprites[index], g, x, y, f, flags);
    }

    private static void drawSprite(Actor2 s, Graphics g, int x, int y, int f, int flags) {
        if (s == null) {
            return;
        }
        s.draw(g, x, sceneFlags % s.getFrameCount(x), y, f, flags, 0, 0);
    }

    private static void drawMenu2() {

        clearScreen();

        font.state = 0;
        font.drawLabel(graphics, messages[115], 65, 15, Graphics.TOP | Graphics.HCENTER);
        font.drawLabel(graphics, messages[116], 65, 40, Graphics.TOP | Graphics.HCENTER);

        for (int i = 0; i < menuCursorItems.length; i++) {
            font.state = 0;

            if (i == menuCursor) {
                font.state = 1; //Draw Button Highlighted
                // The highlighted row uses sprite 43 when it is loaded, and cursorSprite
                // otherwise.
                if (sprites[43] != null) {
                    drawSprite(sprites[43], graphics, 0, 30, 95 + i * 10 + 41, 20);
                } else {
                    drawImage(cursorSprite, graphics, 20, 95 + i * 10, 20);
                }
            }

            font.drawLines(graphics, messages[menuCursorItems[i]], 30, 95 + i * 10, Graphics.TOP | Graphics.LEFT);
        }

        graphics.setClip(0, 0, 130, 130);
        font.state = 0;
        font.drawLines(graphics, messages[9], 128, 130, Graphics.RIGHT | Graphics.BOTTOM);

    }

    /**
     * Resets the typing state and wraps the text to width 114.
     */
    private static void startText(String text) {
        hudTop = 0;
        hudLeft = 0;
        hintTimer = 0;
        hudBottom = 0;
        keyUpHeld = false;
        currentText = font.wrapText(text, 110 + 4);
    }

    /**
     * The first press while text is still typing shows all of it. A press once it is complete
     * discards the text and, unless keyUpHeld is set, sets game mode 4. Returns true only when a
     * press was consumed, and false when no text is active.
     */
    private static boolean advanceText() {
        if (currentText != null) {
            if (hudLeft < currentText.length()) {
                if (isPressed(-1)) {
                    hudLeft = currentText.length();
                    clearKeys();
                    return true;
                }
            } else if (isPressed(-1)) {
                currentText = null;
                if (!keyUpHeld) {
                    Actor.game.setMode(4);
                }
                clearKeys();
                return true;
            }
        }
        return false;
    }

    private static void drawText() {
        keyDownHeld = false;
        graphics.setColor(0);
        // Only the top 30 rows are cleared; the clip returns to the full 130 by 130 area before
        // the text is drawn.
        graphics.setClip(0, 0, 130, 130 - 100);
        graphics.fillRect(0, 0, 130, 30);

        String s3 = "";
        // hudTop is a pause countdown in frames. During a pause no character is revealed, and the
        // caret shows only on even counts.
        if (hudTop > 0) {
            hudTop--;
            if (hudTop % 2 == 0) {
                s3 = Actor2.caret;
            }
        } else if (hudLeft < currentText.length()) {
            s3 = Actor2.caret;
            char c = currentText.charAt(hudLeft);
            hudLeft++;
            // Reaching the end sets a 20-frame pause, which a closing '?', ':', '!' or '.'
            // shortens to 8.
            if (hudLeft >= currentText.length()) {
                hudTop = 20;
            }
            // '?' and ':' set an 8-frame pause but are outside the following chain, so the extra
            // character is still revealed.
            if ('?' == c) {
                hudTop = 8;
            } else if (':' == c) {
                hudTop = 8;
            }
            if ('!' == c) {
                hudTop = 8;
            } else if ('.' == c) {
                hudTop = 8;
            } else if (',' == c) {
                hudTop = 4;
            } else if (hudLeft < currentText.length()) {
                hudLeft++;
            }
        } else {
            if (!keyUpHeld) {
                keyDownHeld = true;
                // The prompt shows on 5 of every 10 frames. keyFireHeld records whether the prompt
                // spans two lines, so the text above it is drawn with 1 line instead of 2.
                if (sceneFlags % 10 < 5) {
                    s3 = Actor2.caret;
                    font.state = 0;
                    font.drawLabel(graphics, messages[100], 65, 30, Graphics.BOTTOM | Graphics.HCENTER);
                    keyFireHeld = false;

                    if (-1 != messages[100].indexOf("\n")) {
                        keyFireHeld = true;
                    }
                }
            }
        }

        if (keyUpHeld && sceneFlags % 10 < 5) {
            s3 = Actor2.caret;
            font.state = 0;
            graphics.setClip(0, 90, 130, 30);
            font.drawLabel(graphics, messages[100], 65, 115, Graphics.BOTTOM | Graphics.HCENTER);
        }

        String s1 = (new StringBuffer()).append(currentText.substring(0, hudLeft)).append(s3).toString();

        font.state = 0;
        graphics.setClip(0, 0, 130, 130);
        try {
            if (keyUpHeld) {
                font.drawLines(graphics, s1, 65, 5 + hintTimer, Graphics.TOP | Graphics.HCENTER, 3 + hudBottom);
            } else if (keyDownHeld) {
                if (keyFireHeld) {
                    font.drawLines(graphics, s1, 65, 5, Graphics.TOP | Graphics.HCENTER, 1);
                } else {
                    font.drawLines(graphics, s1, 65, 5, Graphics.TOP | Graphics.HCENTER, 2);
                }
            } else {
                font.drawLines(graphics, s1, 65, 5, Graphics.TOP | Graphics.HCENTER, 3);
            }
        } catch (Exception e) {
        }

    }

    private static void loadStrings(int index) {
        shakeAmount = 0;
        glyphIndices = null;
        mapData = null;
        openLib("/comm", false);
        // When the entry is missing, mapData stays null, so getString returns empty strings until
        // the next load.
        if ((mapData = loadEntry(index, true)) == null) {
            closeLib();
            return;
        } else {
            buildStringIndex(null);
            closeLib();
            return;
        }
    }

    /**
     * mapData is a run of records, each a little-endian 16-bit length followed by that many UTF-8
     * bytes. shakeAmount is only incremented here, so callers reset it to 0 first. glyphIndices[n]
     * is where record n's text starts, and mapData.length + 2 marks the end after the last record.
     * For bytes {3, 0, 'a', 'b', 'c', 0, 0} there are two records, and glyphIndices becomes {2, 7,
     * 9, 7}.
     */
    private static void buildStringIndex(byte musicProfiles[]) {
        if (musicProfiles != null) {
            mapData = musicProfiles;
        }
        int i = 0;
        do {
            if (i >= mapData.length) {
                break;
            }
            i += readShort(mapData, i);
            i += 2;
            shakeAmount++;
        } while (true);
        if (glyphIndices != null) {
            glyphIndices = null;
        }
        int j = 0;
        glyphIndices = new short[shakeAmount + 2];
        for (i = 0; i < mapData.length; i = (short) (i + readShort(mapData, i) + 2)) {
            glyphIndices[j++] = (short) (i + 2);
        }

        glyphIndices[j] = (short) (mapData.length + 2);
        glyphIndices[shakeAmount + 1] = (short) mapData.length;
    }

    private static String getString(int i) {
        if (mapData == null) {
            return "";
        }
        if (i < 0 || i >= glyphIndices.length) {
            return "";
        }

        int j = (int) glyphIndices[i] & 0xffff;
        // The next record's start, minus this start and the 2 header bytes, is this record's
        // length. With {2, 7, 9, 7}, record 0 has 7 - 2 - 2 = 3 bytes, and record 1 has 9 - 7 - 2
        // = 0, which gives an empty string.
        int k = (int) ((int) glyphIndices[i + 1] & 0xffff) - j;
        if ((k -= 2) == 0) {
            return "";
        }
        try {
            return new String(mapData, j, k, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns last + 1 strings, for indices 0 to last.
     */
    private static String[] getStrings(int first, int last) {
        String as[] = new String[last + 1];
        for (int i = 0; i <= last; i++) {
            as[i] = getString(i);
        }

        return as;
    }

    private static void clearStrings() {
        shakeAmount = 0;
        mapData = null;
        glyphIndices = null;
    }

    /**
     * There are three slots, and spriteFlags works as an age. Every call lowers all three, and a
     * newly started task gets 3, so the lowest value belongs to the oldest task.
     */
    static void scheduleTask(int i, int taskParam) {

        drawPending = true;

        int j;
        for (j = 0; j < 3; j++) {
            spriteFlags[j]--;
        }

        for (j = 0; j < 3; j++) {
            if (actorGroups[j] == null) {
                startTask(i, j);
                spriteFlags[j] = 3;
                return;
            }
        }

        // no free slot: flush the oldest task and reuse its slot
        int k = 0;
        j = 1;
        for (; j < 3; j++) {
            // The strict comparison keeps the lower slot on ties, so ages {1, 2, 1} pick slot 0.
            if (spriteFlags[k] > spriteFlags[j]) {
                k = j;
            }
        }

        flushTask(k);

        String s = (new StringBuffer()).append("Caution, Flush task: ").append(k).append(", Start New Task: ").append(i).toString();

        startTask(i, k);
        spriteFlags[k] = 3;
    }

    /**
     * saveData holds task records from offset 1, each a little-endian 16-bit length and then its
     * bytes, and the loop walks past taskId records. Afterwards animSpeed and animLoops hold the
     * first data byte and animDelay holds the end offset. For saveData {x, 4, 0, a, b, c, d, 2, 0,
     * e, f} and task 1, the data runs from 9 to 11.
     */
    private static void startTask(int taskId, int slot) {
        drawPending = true;

        String s = "StartTask(" + taskId + ")";

        animX[slot] = taskId;
        needsRedraw = true;
        animY[slot] = 19;
        // A negative id leaves actorGroups[slot] null, so the slot still counts as free.
        if (taskId < 0) {
            animFrame2[slot] = -1;
            return;
        }
        animFrame2[slot] = 0;
        animSpeed[slot] = 1;
        animDelay[slot] = readShort(saveData, animSpeed[slot]);

        while (animFrame2[slot] < taskId) {
            animFrame2[slot]++;
            animSpeed[slot] += 2 + animDelay[slot];
            try {
                animDelay[slot] = readShort(saveData, animSpeed[slot]);
            } catch (Exception exception) {
                System.out.println(new StringBuffer().append("Exception e:").append(exception.getMessage()).toString());
            }
        }
        animSpeed[slot] += 2;
        s = "TaskLength: " + animDelay[slot] + " bytes";

        animDelay[slot] += animSpeed[slot];
        animLoops[slot] = animSpeed[slot];
        animStart[slot] = 0;
        animEnd[slot] = 0;
        actorGroups[slot] = new Actor[100];
        spriteOffsets[slot] = new int[32];
        runTask(false, slot);
    }


    private static void flushAllTasks() {
        drawPending = true;
        for (int i = 0; i < actorGroups.length; i++) {
            if (actorGroups[i] != null) {
                flushTask(i);
            }
        }

    }

    private static void flushTask(int i) {
        drawPending = true;
        // Runs the task at least once, then repeats while its read position is before the end and
        // animStart is non-zero.
        do {
            runTask(true, i);
        } while (animLoops[i] < animDelay[i] && animStart[i] != 0);
    }

    /**
     * Id 255 stops every slot except skipSlot, empty slots included. Any other id stops only the
     * first slot whose animX matches. stopTask does not reset animX, so an emptied slot keeps its
     * last id.
     */
    static void stopTasks(int i, int skipSlot) {
        if (i == 255) {
            for (int j = 0; j < 3; j++) {
                if (j == skipSlot) {
                    continue;
                }
                stopTask(j);

            }

        } else {
            for (int k = 0; k < 3; k++) {
                if (animX[k] == i) {
                    stopTask(k);
                    return;
                }
            }

        }
    }

    static void stopAllTasks() {
        for (int i = 0; i < 3; i++) {
            if (actorGroups[i] != null) {
                stopTask(i);
            }
        }

    }

    private static void stopTask(int i) {
        String s = (new StringBuffer()).append("StopTask()").append(i).toString();
        needsRedraw = false;
        // needsRedraw stays true only while some other slot still holds a task.
        for (int j = 0; j < 3; j++) {
            if (j != i && actorGroups[j] != null) {
                needsRedraw = true;
                break;
            }
        }

        actorGroups[i] = null;
        spriteOffsets[i] = null;
        if (0 == fieldHeight && Actor.game != null && !Actor.game.isDone()) {
            flushPending();
        }
    }

    private static void updateTasks() {
        for (int i = 0; i < actorGroups.length; i++) {
            if (actorGroups[i] != null) {
                // An exception in one slot is printed, and the remaining slots still run.
                try {
                    runTask(false, i);
                } catch (Exception ex) {
                    String s = (new StringBuffer()).append("Error in update Task ").append(i).toString();

                    ex.printStackTrace();
                }
            }
        }
    }
}
