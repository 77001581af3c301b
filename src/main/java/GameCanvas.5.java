import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    public static final int SCREEN_WIDTH = 130;
 
    public static final int SCREEN_HEIGHT = 130;
  
    public static final int MENU_HEIGHT = 13;
 
    /**
     * 16.16 fixed point over 16 steps, from 0 up to 65536 (1.0); index 5 is 32768 (0.5).
     */
    private static int[] sineTable = {
        0, 6850, 13626, 20252, 26656, 32768, 38521, 43852, 48703, 53020, 56756,
        59870, 62328, 64104, 65177, 65536,
    };
 
    private static int[] cosTable = {
        90, 86, 82, 79, 75, 71, 67, 64, 60, 55, 51, 46, 41, 35, 28, 20, 0,
    };
 
    public static final int[] bufferTable;
       
    private static int gameTick;       
    private static int modeCountia;           
    private static int eyeWalker;
    private static int frameCounter;
    private static boolean banan;      
    public static Graphics graphics;   

    private static int[] levelData;
    private static InputStream resourceStream;
    private static boolean hasSave;

    static byte cursorDirection;
    private static boolean confirmed;
    private static int busyCount;       
    private static int[] indexMap;
    private static int[] animDurations; 
    private static int[][] itemSlots;  
   public static String[] messages; 
    private static short[] glyphIndices;
   public static byte[] saveData; 

    private static int[] animX;
    private static int[] animY;
    private static int[] animFrame2;
    private static int[] animSpeed;
    private static int[] animDelay;
    private static int[] animLoops;

    private static Actor[][] actorGroups; // [slot][item] actors
    static int scrollX;

    private static boolean hasSavedGame;
    public static boolean busy;
   
    private static int currentTask;
    
    private static String[] labels;
    private static int[] levelThresholds;
   
    private static int labelIndex;
   
    private static byte[] soundDurations;
    
    private static byte[][] frameData;
    
    private static Player musicPlayer;
  
    private static int currentSound;
    
    private static boolean[] channelMuted;
    
    private static int frameIndex;
    
    private static long[] timers;
 
    private static InputStream resourceStream2; 

    public static Actor2[] sprites;  
    public static Actor2 font;  
    private static Actor2 bgSprite;
    private static int[] cursorSprite;                                

    private static boolean bonusActive; 
    private static int[] itemIndexes;
    private static boolean hideHeader;  
    private static int fadeStep;        
    private static int fadeTarget;      
    private static int healthMax;       
    private static int healthNow;       
    private static int scoreBlock;      
    private static int comboCount;      
    private static int comboMultiplier; 
    private static int[] frameFlags;
    private static int keyBuffer;       
    private static Actor2 cursorSprite2;
    private static boolean busy3;       
    private static int highlightColor; 
    private static int cursorY;        
    private static int clipHeight;      
    private static int gridStep;        
    private static boolean clipping;    

    public static int difficulty2;
    private static int bestLevel;
   
    private static boolean drawPending;
   
    public static int menuCursor;
    
    public static int levelIndex;
    
    public static int maxStage;

    private static int comboA;   
    private static int comboB;    
    private static int animTrack;        
    private static int animFrame;      

    private static boolean isOnGround;




    private static void finishTask(int taskId) {
        busy = false;
        if (currentTask != -1 && Actor.activeSprite2[currentTask] != null) {
            Actor.activeSprite2[currentTask].release();
        }
        if (hasSavedGame) {
            new StringBuffer().append("CheckMonitorKey successed, new task ID: ").append(taskId).toString();
            // The three actor groups are dropped before the new task is scheduled.
            for (int slot = 0; slot < 3; slot++) {
                actorGroups[slot] = null;
            }
            scheduleTask(taskId, 0);
        }
    }

    /**
     * Ids from 40 up always pass. Lower ids must be listed in itemSlots for the current level.
     */
    private static boolean isInUnlockList(int id) {
        boolean found = false;
        if (id < 40) {
            for (int i = 0; i < itemSlots[levelIndex].length; i++) {
                if (itemSlots[levelIndex][i] == id) {
                    found = true;
                    break;
                }
            }
        } else {
            found = true;
        }
        return found;
    }

    private static void tryLoadSprite(int id) {
        // sprites holds 56 slots, so larger ids are ignored.
        if (id >= 56) {
            return;
        }
        if (!isInUnlockList(id)) {
            return;
        }
        loadSprite(id);
    }

    private static void loadSprite(int id) {
        if (sprites == null) {
            sprites = new Actor2[56];
        }
        // An already loaded slot is left untouched, so parts are added only on first load.
        if (sprites[id] == null) {
            sprites[id] = new Actor2(id);
            int labelIdx = levelThresholds.length - 1;
            // Relies on levelThresholds rising: it keeps the highest index whose threshold is at
            // or below id. With thresholds {0, 20, 40}, id 25 picks index 1 and loads entry 5 of
            // that bank.
            while (labelIdx > 0 && id < levelThresholds[labelIdx]) {
                labelIdx--;
            }
            // labelIndex records which library is open, so a bank is reopened only when it
            // changes. Callers set it to -1 to force a reopen after closeLib.
            if (labelIndex != labelIdx) {
                labelIndex = labelIdx;
                openLib(labels[labelIdx], false);
            }
            sprites[id].setData(loadEntry(id - levelThresholds[labelIndex], true), 0);
            if (id == 24) {
                sprites[id].addPart(1, 0, -1, -1);
                if (levelIndex == 7) {
                    return;
                }
            }
            if (16 == id) {
                sprites[id].addPart(2, 0, -1, -1);
            }
            // Sprite 0 gets its parts but never reset(). Every other id is reset after its parts,
            // except id 24 on level 7, which returns first.
            if (id == 0) {
                sprites[id].addPart(1, 0, -1, -1);
                if (isBossLevel()) {
                    sprites[id].addPart(2, 0, -1, -1);
                } else {
                    sprites[id].addPart(0, 0, -1, -1);
                }
                if (cursorDirection == 2) {
                    sprites[id].addPart(3, 0, -1, -1);
                    return;
                }
            } else {
                sprites[id].reset();
            }
        }
    }

    static void playSound(int id, int duration, boolean his, int category) {
        // channelMuted holds the enabled state (setSoundEnabled stores it here), so true lets the
        // sound play.
        if (!channelMuted[category]) {
            return;
        }
        if (id >= 10 || id < 0) {
            return;
        }
        if (musicPlayer != null) {
            if (currentSound != -1) {
                try {
                    // While a sound is started, a request is dropped whenever soundDurations[id]
                    // is at least frameIndex. frameIndex is 0 unless the running sound was started
                    // with his set.
                    if (musicPlayer.getState() == Player.STARTED && soundDurations[id] >= frameIndex) {
                        return;
                    }
                }
                catch (Exception exc) {
                    // A player that fails to report its state is dropped without close(); the next
                    // call then starts fresh.
                    musicPlayer = null;
                    return;
                }
            }
            // Repeating the current id restarts the existing player instead of reloading the data.
            if (id == currentSound) {
                try {
                    musicPlayer.start();
                    return;
                } catch (Exception ignored) {
                }
            }
            stopSound();
        }
        currentSound = id;
        if (his) {
            frameIndex = soundDurations[id];
        } else {
            frameIndex = 0;
        }
        try {
            String mimeType = "audio/midi";
            // Ids 4..9 come from frameData[id - 4]; ids 0..3 are read from the "/sound" library as
            // entry id + 1.
            if (id >= 4) {
                // The leading bytes pick the MIME type: the first pattern plays as WAV, the second
                // as AMR, and anything else stays MIDI.
                if (frameData[id - 4][0] == 82 && 
                    frameData[id - 4][1] == 73 && frameData[id - 4][2] == 70 && frameData[id - 4][3] == 70) {
                    mimeType = "audio/x-wav";
                } else if (frameData[id - 4][0] == 35 && frameData[id - 4][1] == 33 && 
                    frameData[id - 4][2] == 65 && frameData[id - 4][3] == 77 && frameData[id - 4][4] == 82) {
                    mimeType = "audio/amr";
                }
                resourceStream2 = new ByteArrayInputStream(frameData[id - 4]);
                musicPlayer = Manager.createPlayer(resourceStream2, mimeType);
                musicPlayer.realize();
                musicPlayer.prefetch();
                resourceStream2.close();
                resourceStream2 = null;
            } else {
                openLib("/sound", false);
                byte[] soundData = loadEntry(id + 1, false);
                if (soundData[0] == 82 && soundData[1] == 73 && 
                    soundData[2] == 70 && soundData[3] == 70) {
                    mimeType = "audio/x-wav";
                } else if (soundData[0] == 35 && soundData[1] == 33 && 
                    soundData[2] == 65 && soundData[3] == 77 && soundData[4] == 82) {
                    mimeType = "audio/amr";
                }
                closeLib();
                resourceStream2 = new ByteArrayInputStream(soundData);
                musicPlayer = Manager.createPlayer(resourceStream2, mimeType);
                musicPlayer.realize();
                musicPlayer.prefetch();
                resourceStream2.close();
                resourceStream2 = null;
            }
            // Each sound plays once.
            musicPlayer.setLoopCount(1);
            musicPlayer.start();
            Thread.sleep(5L);
        }
        catch (Exception exc2) {
            // Any failure leaves no player, but currentSound keeps the new id.
            resourceStream2 = null;
            musicPlayer = null;
        }
    }

    /**
     * This also stops and clears a finished player, resetting currentSound to -1.
     */
    private static boolean isSoundPlaying() {
        if (musicPlayer != null && currentSound != -1) {
            if (musicPlayer.getState() == Player.STARTED) {
                return true;
            }
            stopSound();
            return false;
        }
        return false;
    }

    /**
     * currentSound is reset even when stop or close throws.
     */
    public static void stopSound() {
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
                musicPlayer.close();
                musicPlayer = null;
            } catch (Exception ignored) {
                musicPlayer = null;
            }
        }
        currentSound = -1;
    }

    private static void setSoundEnabled(boolean enabled) {
        // Both channels, 0 and 1, are switched together.
        for (int i = 0; i < 2; i++) {
            channelMuted[i] = enabled;
        }
    }

    /**
     * Both arguments are message indexes and -1 skips that side. color2 is drawn at the left edge
     * (x 1) and color1 at the right (x 128), both against the bottom (y 130).
     */
    private static void drawOptionLabels(int color1, int color2) {
        graphics.setClip(0, 0, 130, 130);
        if (color2 != -1) {
            font.pose = 0;
            font.drawText(graphics, messages[color2], 1, 130, 36);
        }
        if (color1 != -1) {
            font.pose = 0;
            font.drawText(graphics, messages[color1], 128, 130, 40);
        }
    }

    private static void drawBackground() {
        // Layer 0 is redrawn only on a pending full redraw; layer 1 and the black bottom bar are
        // drawn every frame. Without the sprite, the whole screen is cleared black.
        if (cursorSprite2 != null) {
            if (drawPending) {
                graphics.setClip(0, 0, 130, 130);
                cursorSprite2.pose = 0;
                cursorSprite2.drawAt(graphics, 0, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, 0, 0, 0);
            }
            cursorSprite2.pose = 1;
            cursorSprite2.drawAt(graphics, 1, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, 0, 0, 0);
            graphics.setColor(0); 
            graphics.fillRect(0, 130 - MENU_HEIGHT, 130, MENU_HEIGHT);
        } else {
            graphics.setColor(0); 
            graphics.fillRect(0, 0, 130, 130);
        }
    }

    private static void loadScreenA() {
        // Forces loadSprite to reopen the library even if the label matches the last one; closeLib
        // runs right after.
        labelIndex = -1;
        if (sprites[44] == null) {
            loadSprite(44);
        }
        closeLib();
        System.gc();
    }

    private static void loadScreenB() {
        labelIndex = -1;
        if (sprites[45] == null) {
            loadSprite(45);
        }
        if (bgSprite == null) {
            bgSprite = sprites[45];
        }
        // sprites[42] must already be loaded here, because loadScreenB does not load it.
        sprites[45].addPart(1, 0, -1, -1);
        sprites[45].addPart(2, 0, -1, -1);
        sprites[45].addPart(3, 0, -1, -1);
        sprites[42].addPart(3, 0, -1, -1);
        sprites[42].addPart(5, 0, -1, -1);
        sprites[42].addPart(4, 0, -1, -1);
        closeLib();
        System.gc();
    }

    private static void loadScreenC() {
        labelIndex = -1;
        if (sprites[47] == null) {
            loadSprite(47);
        }
        closeLib();
        System.gc();
    }

    private static void drawGameMenu() {
        drawBackground();
        // Item 0 is offered only when comboA is at least 2.
        int topItem = comboA >= 2 ? 0 : 1; 
        int menuStart;
        // Three items are visible. Cursor 4 shows items 3 to 5; cursor 6 or 7 pins the window at 5
        // to 7.
        if (menuCursor <= topItem + 1) {
            menuStart = topItem;
        } else if (menuCursor > 5) {
            menuStart = 5;
        } else {
            menuStart = menuCursor - 1;
        }
        int j = 0;
        if (Config.extraItems && menuStart <= 2) {
            // The width of item 2's text is measured once. fadeTarget is how far it overflows the
            // space left by healthNow and healthMax.
            if (fadeStep <= 0) {
                healthNow = 25;
                fadeStep = bgSprite.textWidth(messages[itemIndexes[2]]);
                fadeTarget = fadeStep - (SCREEN_WIDTH - healthNow - healthMax);
                scoreBlock = fadeTarget;
            }
            // scoreBlock swings between -fadeTarget and fadeTarget in steps of 2. Text 100 px wide
            // with 90 px free swings from 10 to -10 and back.
            if (fadeTarget > 0) {
                if (scoreBlock <= -fadeTarget) {
                    comboCount = 2;
                } else if (scoreBlock >= fadeTarget) {
                    comboCount = -2;
                }
                scoreBlock += comboCount;
            }
        }
        for (int i = menuStart; j < 3 && i < 8; i++) {
            // Without extra items, row 2 is skipped and the next item fills its slot.
            if (!Config.extraItems && i == 2) {
                continue; 
            }
            if (menuCursor == i) {
                bgSprite.pose = 0;
                drawWalker(cursorSprite, graphics, 12, 68 + j * 10 + 5 - 2, 6);
            } else {
                bgSprite.pose = 1;
                if (Config.extraItems && i == 2) {
                    bgSprite.pose = 3;
                }
            }
            if (Config.extraItems && i == 2) {
                if (!hideHeader) {
                    drawSpriteAt(47, graphics, 51, SCREEN_WIDTH - MENU_HEIGHT, 68 + j * 10 + 3, 0);
                }
                if (SCREEN_WIDTH - healthNow - healthMax <= fadeStep) {
                    graphics.setClip(healthMax, 68 + (i - menuStart) * 10, SCREEN_WIDTH - healthNow - healthMax, 10);
                    bgSprite.drawText(graphics, messages[itemIndexes[i]], healthMax + scoreBlock - 2, 68 + j * 10, 20);
                    // Restores the clip to the list area, y 68 to 130, not the whole screen.
                    graphics.setClip(0, 68, SCREEN_WIDTH, 62);
                } else {
                    bgSprite.drawText(graphics, messages[itemIndexes[i]], 65, 68 + j * 10, 17);
                }
            } else {
                bgSprite.drawText(graphics, messages[itemIndexes[i]], 65, 68 + j * 10, 17);
            }
            j++;
        }
        graphics.setColor(0x00FFFFFF); 
        int lineTop = 68 - 10;
        graphics.setClip(0, lineTop, SCREEN_WIDTH, 40 + 10);
        // Draws two small triangles: rows at y 59 to 62 widen by 1 px each side, and rows at y 99
        // to 102 narrow.
        for (int k = 0; k < 4; k++) {
            lineTop++;
            int i = 65;
            int leftOffset = i - k;
            int rightOffset = i + k;
            int indentLeft = 61 + k;
            int indentRight = 68 - k;
            int lineBottom = lineTop + 40;
            graphics.drawLine(leftOffset, lineTop, rightOffset, lineTop);
            graphics.drawLine(indentLeft, lineBottom, indentRight, lineBottom);
        }
        drawOptionLabels(1, -1);
        if (drawPending) {
            drawPending = false;
        }
    }

    private static void initSpriteBank() {
        if (cursorSprite2 == null) {
            cursorSprite2 = new Actor2();
            openLib("/sp", false);
            cursorSprite2.setData(loadEntry(0, true), 0);
            cursorSprite2.addPart(0, 0, -1, -1);
            cursorSprite2.addPart(1, 6, 14, -1);
            cursorSprite2.build();
            closeLib();
        }
    }

    private static void switchScreen(int mode) {
        // Once case -1 or 5 has built the cursor walker, every call is ignored until resetScreen
        // clears the latch.
        if (bonusActive) {
            return;
        }
        switch (mode) {
            case -1:
                releaseLevel(true);
                loadScreenA();
                loadScreenB();
                loadScreenC();
                initSpriteBank();
                break;
            case 0:
                releaseLevel(true);
                return;
            case 1:
                loadScreenA();
                return;
            case 2:
                loadScreenB();
                return;
            case 3:
                loadScreenC();
                return;
            case 4:
                initSpriteBank();
                return;
            case 5:
                break;
            default:
                return;
        }
        cursorSprite = newWalker(44);
        bonusActive = true;
    }

    /**
     * Drops the menu sprites and clears the switchScreen latch so they can be built again.
     */
    private static void resetScreen() {
        releaseImage(43);
        cursorSprite2 = null;
        cursorSprite = null;
        bonusActive = false;
        System.gc();
    }

    private static void handleInput() {
        // The opening sound plays only on the first call; busy3 latches it.
        if (!busy3) {
            playSound(0, 1, true, 0);
            busy3 = true;
        }
        if (isPressed(2304)) {
            menuCursor++;
            if (!Config.extraItems && menuCursor == 2) {
                menuCursor++;
            }
            // Wrapping past item 7 lands on the first item allowed by comboA.
            if (menuCursor >= 8) {
                menuCursor = comboA < 2 ? 1 : 0; 
            }
        } else if (isPressed(1028)) {
            menuCursor--;
            if (!Config.extraItems && menuCursor == 2) {
                menuCursor--;
            }
            // Moving above the first allowed item wraps to item 7.
            if (menuCursor < 0 || (comboA < 2 && menuCursor < 1)) { 
                menuCursor = 7;
            }
        }
        if (isPressed(81952)) {
            playSound(9, 1, true, 0);
            switch (menuCursor) {
                case 0:
                    isOnGround = false;
                    if (comboB >= animDurations[1]) { 
                        if (cursorDirection == 0 && hasSave && !confirmed) {
                            busyCount = 7;
                            changeGameState(28);
                        } else if (cursorDirection == 1) {
                            busyCount = 7;
                            cursorDirection++;
                            saveGame(true);
                            changeGameState(29);
                        } else {
                            changeGameState(7);
                        }
                    } else {
                        changeGameState(7);
                    }
                    animTrack = 0; 
                    // Picks the last track whose start is at or below comboB. This assumes
                    // animDurations rises and its last entry ends the final track.
                    for (int i = 1; i < animDurations.length - 1; i++) {
                        if (animDurations[i] <= comboB) {
                            animTrack = i; 
                        }
                    }
                    animFrame = comboB; 
                    animFrame %= 8;
                    clearKeys();
                    break;
                case 1:
                    menuCursor = 1; 
                    if (comboA > 1) {
                        startFade(14, 9, 23, 0);
                    } else {
                        changeGameState(14);
                    }
                    clearKeys();
                    break;
                case 2:
                    changeGameState(16);
                    break;
                case 3:
                    changeGameState(23);
                    break;
                case 4:
                    menuCursor = 0;
                    changeGameState(15);
                    break;
                case 5:
                    changeGameState(18);
                    break;
                case 6:
                    changeGameState(17);
                    break;
                case 7:
                    startFade(-1, 9, 22, 0);
                    break;
                default:
                    break;
            }
            // A confirmed choice skips the walker step for this frame.
            return;
        }
        stepWalker(cursorSprite);
    }

    private static void handleMenuInput() {
        if (isPressed(8256)) {
            drawPending = true;
            // animDurations holds each track's first entry plus a closing bound, so tracks run 0
            // to length - 2. A track whose first entry is not below comboA wraps to track 0.
            if (++animTrack >= animDurations.length - 1) {
                animTrack = 0; 
            }
            animFrame = animDurations[animTrack]; 
            if (animFrame >= comboA) { 
                animFrame = 0;
                animTrack = 0; 
            }
        } else if (isPressed(4112)) {
            drawPending = true;
            if (--animTrack < 0) {
                animTrack = animDurations.length - 2; 
            }
            animFrame = animDurations[animTrack]; 
            // Steps back to the nearest track that starts below comboA. This needs
            // animDurations[0] to be below comboA, or the index goes negative.
            while (animFrame >= comboA) { 
                animTrack--;
                animFrame = animDurations[animTrack]; 
            }
        }
        if (isPressed(2304)) {
            drawPending = true;
            // Moving past the track's end or past comboA wraps to the track's first entry.
            if (++animFrame >= comboA || animFrame >= animDurations[animTrack + 1]) { 
                animFrame = animDurations[animTrack]; 
            }
        } else if (isPressed(1028)) {
            drawPending = true;
            if (--animFrame < animDurations[animTrack]) { 
                // Wrapping back lands on the track's last entry that is below comboA.
                animFrame = animDurations[animTrack + 1] - 1; 
                while (animFrame >= comboA) { 
                    animFrame--;
                }
            }
        }
        if (isPressed(81952)) {
            playSound(9, 1, true, 1);
            maxStage = animFrame;
            // The chosen entry is mapped to a level through indexMap.
            levelIndex = indexMap[maxStage]; 
            changeGameState(6);
            clearKeys();
        } else if (isPressed(32768)) {
            changeGameState(9);
            clearKeys();
        }
        stepWalker(cursorSprite);
    }

    private static void drawList(boolean full) {
        // Without a full redraw, only the band from cursorY of height clipHeight is cleared by the
        // fill below.
        if (!drawPending) {
            graphics.setClip(0, cursorY, 130, clipHeight);
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 130, 130);
        graphics.setClip(0, 0, 130, 130);
        if (drawPending) {
            try {
                if (sprites[43] == null) {
                    labelIndex = -1;
                    if (sprites[43] == null) {
                        loadSprite(43);
                    }
                    closeLib();
                    System.gc();
                }
            } catch (Exception exc) {
                // If loading fails, the slot is cleared and drawPending stays set, so the next
                // frame retries.
                sprites[43] = null; 
                drawPending = true;
                return;
            }
            sprites[43].drawAt(graphics, 6, SCREEN_WIDTH / 2, cursorY, 0, 0, 0);
            bgSprite.pose = 1;
            bgSprite.drawText(graphics, messages[51 + animTrack], SCREEN_WIDTH / 2, gridStep, 3);
        }
        graphics.setColor(0);
        graphics.fillRect(0, gridStep - 6, 15, gridStep + 4); 
        graphics.fillRect(SCREEN_WIDTH - 15, gridStep - 6, 15, gridStep + 4); 
        // The side arrows appear only when comboA passes the first track's start and clipping is
        // set.
        if (comboA > animDurations[1] && clipping) {
            drawSpriteAt(47, graphics, 49, 10, gridStep - 1, 3); 
            drawSpriteAt(47, graphics, 50, 120, gridStep - 1, 3); 
        }
        drawSpriteAt(43, graphics, animTrack, 65, cursorY, 0);
        int yPos = cursorY + 6;
        int lineHeight = bgSprite.textHeight("") + 4;
        for (int i = animDurations[animTrack]; i < animDurations[animTrack + 1]; i++) {
            if (i == animFrame) { 
                bgSprite.pose = 0;
                drawSpriteAt(44, graphics, 0, 6, yPos, 6);
                graphics.setColor(highlightColor);
                graphics.drawLine(0, yPos + 5, 130, yPos + 5);
            } else {
                // Entries at or beyond comboA, and every entry while isOnGround is set, use pose
                // 2.
                if (isOnGround || i >= comboA) { 
                    bgSprite.pose = 2;
                } else {
                    bgSprite.pose = 1;
                }
            }
            keyBuffer = bgSprite.textWidth(messages[54 + i]);
            // Names wider than 106 px scroll inside the 106 px clip from x 12. The scroll turns
            // once the offset reaches the overflow plus 10; a 130 px name turns at 34.
            // comboMultiplier is shared by all rows, and drawTitle resets it to -1.
            if (keyBuffer > 106) { 
                frameFlags[i] += comboMultiplier;
                if (Math.abs(frameFlags[i]) >= keyBuffer - 106 + 10) {
                    comboMultiplier = -comboMultiplier;
                }
                graphics.setClip(12, 0, 106, 130);
                bgSprite.drawText(graphics, messages[54 + i], 13 + frameFlags[i], yPos, 6);
                graphics.setClip(0, 0, 130, 130);
            } else {
                bgSprite.drawText(graphics, messages[54 + i], 13, yPos, 6);
            }
            yPos += lineHeight;
        }
        drawOptionLabels(1, 2);
        drawPending = false;
    }

    private static int randomIndex() {
        // The generator is reseeded from the clock on each call, so calls in the same millisecond
        // return the same value.
        Random random = new Random(System.currentTimeMillis());
        int value = random.nextInt();
        return Math.abs(value) % 3;
    }

    private static void drawOptions() {
        drawBackground();
        graphics.setClip(0, 0, 130, 130);
        String leftLabel = null;
        String rightLabel = null;
        for (int i = 0; i < 4; i++) {
            switch (i) {
                case 0:
                    leftLabel = messages[32]; 
                    // Row 0 shows the state of channel 1; row 1 shows messages[28 + difficulty2].
                    rightLabel = channelMuted[1] ? messages[34] : messages[35]; 
                    break;
                case 1:
                    leftLabel = messages[33]; 
                    rightLabel = messages[28 + difficulty2]; 
                    break;
                case 2:
                    leftLabel = null;
                    rightLabel = messages[18]; 
                    break;
                case 3:
                    leftLabel = null;
                    rightLabel = messages[124]; 
            }
            // Row 3 is shown only after confirmation.
            if (!confirmed && i == 3) {
                continue; 
            }
            int k = i;
            int tempCursor = menuCursor;
            if (!confirmed && i > 3) {
                i--;
                menuCursor--;
            }
            // The selected row with a value gets arrow sprites on both sides of the value centred
            // at x 90, each set half the text width plus 4 px from the centre.
            if (menuCursor == i) { 
                int halfWidth = (bgSprite.textWidth(rightLabel) / 2) + 4;
                if (leftLabel != null) { 
                    drawSprite(sprites[47], graphics, 50, (SCREEN_WIDTH - halfWidth) - 40, 68 + (i * 10) + 5 - 1, 0);
                    drawSprite(sprites[47], graphics, 49, (SCREEN_WIDTH - 40) + halfWidth, 68 + (i * 10) + 5 - 1, 0);
                }
                bgSprite.pose = 0;
                drawWalker(cursorSprite, graphics, 12, 68 + (i * 10) + 5 - 2, 6);
            } else {
                if (k == 3) {
                    bgSprite.pose = 3;
                } else {
                    bgSprite.pose = 1;
                }
            }
            if (leftLabel != null) { 
                bgSprite.drawText(graphics, leftLabel, 18, 68 + (i * 10), 20);
                bgSprite.drawText(graphics, rightLabel, SCREEN_WIDTH - 40, 68 + (i * 10), 17);
            } else {
                bgSprite.drawText(graphics, rightLabel, SCREEN_WIDTH / 2, 68 + (i * 10), 17);
            }
            menuCursor = tempCursor;
            i = k;
        }
        // The right-hand label appears only on rows 2 and 3.
        if (menuCursor == 2 || menuCursor == 3) { 
            drawOptionLabels(1, 2);
        } else {
            drawOptionLabels(-1, 2);
        }
    }

    private static void drawTitle() {
        drawBackground();
        bgSprite.pose = 1;
        bgSprite.drawText(graphics, messages[27], SCREEN_WIDTH / 2, 61, 3);
        for (int i = 0; i < 4; i++) {
            if (menuCursor == i) {
                bgSprite.pose = 0;
                drawWalker(cursorSprite, graphics, 32, 71 + (i * 10) + 5 - 2, 6);
            } else if (i >= bestLevel + 1) { 
                bgSprite.pose = 2;
            } else {
                bgSprite.pose = 1;
            }
            bgSprite.drawText(graphics, messages[28 + i], 42, 71 + (i * 10), 20);
        }
        font.pose = 0;
        graphics.setColor(0); 
        graphics.fillRect(0, SCREEN_HEIGHT - 17, SCREEN_WIDTH, 10);
        Actor2 fontSprite = font;
        String legendText = messages[119];
        Actor2 sprite2 = fontSprite;
        keyBuffer = sprite2.textWidth(legendText);
        comboMultiplier = -1;
        // A legend wider than 124 px scrolls left 1 px per frame. When its right end passes x 6,
        // the offset resets to 59, putting the text back at x 124.
        if (keyBuffer > 124) { 
            frameFlags[0] += comboMultiplier;
            if (65 + frameFlags[0] <= 6 - keyBuffer) { 
                frameFlags[0] = 59;
            }
            graphics.setClip(3, 0, SCREEN_WIDTH - 6, 130);
            sprite2.drawText(graphics, legendText, 65 + frameFlags[0], 116, 20);
            graphics.setClip(0, 0, SCREEN_WIDTH, 130);
        } else {
            sprite2.drawText(graphics, legendText, 65, 116, 17);
        }
        drawOptionLabels(1, 2);
        if (drawPending) {
            drawPending = false;
        }
    }
}
