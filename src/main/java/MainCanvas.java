import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Game canvas whose run() performs one frame and then queues itself again with callSerially. All
 * game state lives in static fields shared by the frame steps.
 */
public final class MainCanvas extends Canvas implements Runnable {
   private static int[] sineTable = new int[]{0, 6850, 13626, 20252, 26656, 32768, 38521, 43852, 48703, 53020, 56756, 59870, 62328, 64104, 65177, 65536};
   private static int[] cosTable = new int[]{90, 86, 82, 79, 75, 71, 67, 64, 60, 55, 51, 46, 41, 35, 28, 20, 0};
   public static final int[] mathTable;
   public static final int[] bufferTable;
   private static int animationTimer;
   static GloftBIAH midlet;
   static boolean paused;
   private static int menuCursor2;
   private static boolean needsRedraw;
   private static boolean inputLocked;
   private static boolean busy2;
   private static int drawFrame;
   public static int cameraX;
   private static int elapsedTime;
   private static long frameTime;
   public static int frameCounter;
   private static Actor2 activeSprite;
   private static int clipMinX;
   private static int clipMinY;
   private static int clipMaxX;
   private static int clipMaxY;
   private static int clipSet;
   public static int keyState;
   public static int activeSprite2;
   public static long elapsedTicks;
   private static int[] levelData;
   private static InputStream resourceStream;
   private static boolean hasSave;
   static byte cursorDirection;
   private static boolean confirmed;
   private static int busyCount;
   private static int[] levelData2;
   private static int[] attackTable;
   private static int[] indexMap;
   private static int[] levelIndexes;
   private static int[] animDurations;
   private static int[][] itemSlots;
   private static int hudLeft;
   private static int hudTop;
   static String currentText;
   private static int hintTimer;
   private static boolean hasActorGroups;
   public static byte[] saveData;
   private static int[] animX;
   private static int[] animFrame2;
   private static int[] animSpeed;
   private static Actor[][] actorGroups;
   static int scrollX;
   static int scrollY;
   static int pendingC;
   static int pendingD;
   static int pendingE;
   private static int cursorIndex;
   private static int colOffset;
   private static boolean hasSavedGame;
   public static boolean busy;
   private static int[] highScores;
   private static int currentTask;
   private static byte[][] frameData;
   private static int currentSound;
   private static boolean[] channelMuted;
   private static long[] timers;
   private static InputStream resourceStream2;
   public static Actor2[] sprites;
   private static Actor2 bgSprite;
   private static int actorCount;
   private static Actor hero;
   private static int[] cursorSprite;
   private static boolean bonusActive;
   private static int fadeTarget;
   private static boolean busy3;
   private static boolean clipping;
   public static int difficulty2;
   private static int bestLevel;
   private static String[] hudLabels;
   private static int bulletCount;
   private static int bulletTimer;
   private static boolean busy4;
   private static int columnIndex;
   private static int currentIndex;
   private static int[] iconIds;
   private static int baseY;
   private static int dialogPage;
   private static int prevMode;
   private static int currentMode;
   private static int dialogCharMax;
   private static boolean dialogOpen;
   public static boolean invertTarget;
   private static byte[][] animBytes;
   private static byte[] levelRaw;
   public static byte[] collisionMap;
   public static int mapWidth;
   public static int mapHeight;
   private static int keyRepeatCount;
   public static int gameState;
   private static int ammoCount;
   private static boolean drawPending;
   private static boolean gameOverShown;
   private static boolean cameraLocked;
   private static String[] infoLines;
   public static int menuCursor;
   public static int levelIndex;
   public static int maxStage;
   private static int comboA;
   private static int comboB;
   private static int animTrack;
   private static int animFrame;
   private static boolean isOnGround;
   private static boolean firstRun;
   private static int fieldHeight;
   public static int[] cameraPos;
   private static int[] bulletDir;
   private static int bulletSpeed;
   public static int[] viewBounds;
   public static int[] clampedBounds;
   private static Actor cameraTarget;
   public static int[] cooldowns;
   private static int menuMode;
   private static int[] enemySpawnX;
   private static int[] backgroundData;
   private static int backgroundOffset;
   private static boolean hardMode;
   static int selectedTab;
   private static int bonusTimer;
   private static int[] listItemIds;
   static String hintText;
   static int[] hintArgs;
   private static int lastSaveIndex;
   private static int[] frameOffsets;
   public static int musicVolume;
   private static int coinCount;
   private static String message;
   private static int[] inputHistory;
   private static int comboTimer;
   private static int[][] cheatCodes;
   private static String[] cheatNames;
   private static int viewWidth;
   private static int viewHeight;
   private static int bufferWidth;
   private static int bufferHeight;
   private static int tileColumns;
   private static int tileRows;
   private static Image backgroundImage;
   private static Graphics backBuffer;

   /**
    * Runs one frame: one-time work flagged by needsRedraw, then key bookkeeping, then the handler
    * for gameState, then a repaint and a wait until drawFrame ms have passed since the frame
    * began. When gameState is -1, the frame is skipped, settings are saved and the MIDlet is
    * destroyed.
    */
   public final void run() {
      frameTime = System.currentTimeMillis();
      if (gameState != -1) {
         // A paused frame still runs in full; it only starts 10 ms later.
         if (paused) {
            try {
               Thread.sleep(10L);
            } catch (Exception e) {
            }
         }

         // Cleared at the end of this block, so this work runs once each time the flag is set.
         if (needsRedraw) {
            busy2 = true;
            if (dialogOpen) {
               resetFlags();
            }

            if (gameState == 1) {
               loadResources(true);
               changeGameState(1);
               menuCursor2 = -1;
            } else {
               if (gameState == 4) {
                  selectedTab = 2;
                  actorCount = 65;
               }

               if (Config.respawnTimer > 0) {
                  --Config.respawnTimer;
               }

               if (menuCursor2 >= 0) {
                  // up to two attempts to get the pending sound playing
                  for(int i = 0; i < 2; ++i) {
                     // Each attempt checks twice, after 10 ms and after a further 50 ms. A sound
                     // that is still silent is stopped so the next attempt starts fresh. An
                     // exception also stops it and requests a collection before the retry.
                     try {
                        playSound(menuCursor2, 1, true, 0);
                        Thread.sleep(10L);
                        if (isSoundPlaying()) {
                           break;
                        }

                        Thread.sleep(50L);
                        if (isSoundPlaying()) {
                           break;
                        }

                        stopSound();
                     } catch (Exception e) {
                        stopSound();
                        System.gc();
                     }
                  }
               }

               // The pending sound is dropped whether or not it started, so no later frame retries
               // it.
               menuCursor2 = -1;
            }

            clearKeys();
            needsRedraw = false;
         }

         try {
            ++frameCounter;
            if (clipSet > 0) {
               --clipSet;
            }

            // This order matters. The bits gathered in clipMaxX become this frame's keys, are
            // added to clipMinX, and the bits in clipMaxY are removed before both gatherers are
            // zeroed. Example: clipMinX 4, clipMaxX 16, clipMaxY 4 gives clipMinX 16 and clipMinY
            // 16.
            clipMinY = clipMaxX;
            clipMinX |= clipMaxX;
            clipMinX &= ~clipMaxY;
            clipMaxY = 0;
            clipMaxX = 0;
            // cheat code entry: key 524288 starts a new sequence of up to five keys
            if (isPressed(524288)) {
               comboTimer = 0;
               inputHistory[comboTimer] = 524288;
               comboTimer = 1;
            } else if (isPressed(-1) && comboTimer < 5) {
               inputHistory[comboTimer] = clipMinY;
               ++comboTimer;

               // A code is compared only when its length equals the number of entries so far, so
               // it matches on its last key.
               for(int k = 0; k < cheatCodes.length; ++k) {
                  if (cheatCodes[k].length == comboTimer) {
                     boolean isMatch = true;

                     for(int n = 0; n < comboTimer; ++n) {
                        if (cheatCodes[k][n] != inputHistory[n]) {
                           isMatch = false;
                           break;
                        }
                     }

                     // A match toggles bit k of musicVolume, so k must stay below 32. Turning code
                     // 0 off clears every bit. Bits 16 and 32 are acted on at once and cleared, so
                     // they never stay set.
                     if (isMatch) {
                        coinCount = 30;
                        message = cheatNames[k];
                        if (hasBits(musicVolume, 1 << k)) {
                           musicVolume &= ~(1 << k);
                           if (k == 0) {
                              musicVolume = 0;
                           }

                           message = "Close " + message;
                        } else {
                           musicVolume |= 1 << k;
                           message = "Open " + message;
                        }

                        if ((musicVolume & 16) != 0) {
                           selectedTab = 0;
                           handleSoftKey();
                           musicVolume &= -17;
                        } else if ((musicVolume & 32) != 0) {
                           comboA = 8;
                           comboB = 7;
                           musicVolume &= -33;
                        }
                     }
                  }

                  // Unless bit 0 is set, only code 0 is checked. The other codes respond only
                  // after code 0 has been turned on.
                  if (!hasBits(musicVolume, 1)) {
                     break;
                  }
               }
            }

            switch(gameState) {
            case 0:
               runStage();
               break;
            case 1:
               // menuCursor counts loading frames. Below 100, each frame runs one load step. From
               // 100 on, the level is set up.
               if (menuCursor < 100) {
                  processLoadStep(levelIndex);
               } else if (menuCursor >= 100) {
                  hero = null;
                  drawFrame = 100;
                  releaseImage(44);
                  if (sprites[45] != null) {
                     releaseImage(45);
                     bgSprite = null;
                  }

                  releaseImage(47);
                  setupScreens();
                  // The buffer is 18 by 16 tiles of 8, which gives 144 by 128. That is 14 and 8
                  // larger than the 130 by 120 view.
                  viewWidth = 130;
                  viewHeight = 120;
                  bufferWidth = 144;
                  bufferHeight = 128;
                  tileColumns = 18;
                  tileRows = 16;
                  backgroundImage = Image.createImage(bufferWidth, bufferHeight);
                  backBuffer = backgroundImage.getGraphics();
                  resetCursor();
                  startLevel(2);
                  // Actor reads these statics, so they are set before initTables. Capacity is
                  // fixed at 202 entities and 1200 cells.
                  Actor.mapWidth = mapWidth;
                  Actor.mapHeight = mapHeight;
                  Actor.tileWidth = 8;
                  Actor.tileHeight = 8;
                  Actor.collisionMap = collisionMap;
                  Actor.entityX = new short[202];
                  Actor.entityY = new short[202];
                  Actor.entityType = new short[202];
                  Actor.entityState = new short[202];
                  Actor.entityFlags = new short[202];
                  Actor.cellX = new short[1200];
                  Actor.cellY = new short[1200];
                  Actor.cellValue = new short[1200];
                  Actor.cellType = new byte[1200];
                  Actor.initTables();
                  System.gc();
                  stopSound();
               }

               ++menuCursor;
               break;
            case 2:
               if (bulletSpeed == 1) {
                  inputLocked = false;
               } else {
                  inputLocked = true;
                  if (levelIndex <= 1) {
                     currentText = null;
                  }
               }

               // Closing the dialog ends the state-2 work for this frame, so no game update runs
               // until the next one.
               if (bulletSpeed == 1 && (isPressed(81952) || currentText != null && isPressed(-1))) {
                  inputLocked = true;
                  endDialog();
                  clearKeys();
                  bulletSpeed = 0;
                  setDialog(0);
                  restoreView();
                  currentText = null;
                  ammoCount = 1;
                  break;
               }

               // Pausing is allowed only once actorCount has fallen to 0 or below. keyRepeatCount
               // keeps the state that menu item 0 in state 5 returns to.
               if (isPressed(32768) && actorCount <= 0) {
                  keyRepeatCount = gameState;
                  changeGameState(5);
                  stopSound();
               }

               // Skips the update on the frame that just switched to state 5.
               if (gameState != 5) {
                  updateGame();
               }

               // actorCount moves in steps of 5: towards 0 when bulletSpeed is 0, otherwise into
               // the range 15 to 20. From 65 it takes 13 frames to reach 0. From 0 it stops at 15,
               // and from 25 it stops at 20.
               if (bulletSpeed == 0) {
                  if (actorCount > 0) {
                     actorCount -= 5;
                  }
               } else if (actorCount < 15) {
                  actorCount += 5;
               } else if (actorCount > 20) {
                  actorCount -= 5;
               }

               switch(fieldHeight) {
               case 0:
                  updateActors();
                  followPlayer();
                  updateCamera(true);
                  updateEffects();
                  break;
               case 1:
                  // ease the scroll position towards its target over the remaining steps
                  if (pendingE > 0) {
                     // Integer division still lands exactly on the target at the last step.
                     // Example: from 0 towards 400 over 4 steps gives 100, 200, 300, 400.
                     scrollX = ((pendingE - 1) * scrollX + pendingC) / pendingE;
                     scrollY = ((pendingE - 1) * scrollY + pendingD) / pendingE;
                     --pendingE;
                  }

                  // Drops the low 8 bits. For example, 2560 becomes 10.
                  bulletDir[0] = scrollX >> 8;
                  bulletDir[1] = scrollY >> 8;
                  updateCamera(false);
                  updateActors();
                  updateEffects();
                  break;
               case 4:
                  // Places the target 110 in from the left and 60 down, then clamps to viewBounds
                  // as min x, min y, max x, max y.
                  bulletDir[0] = (cameraTarget.position[0] >> 8) - 130 + 20;
                  bulletDir[1] = (cameraTarget.position[1] >> 8) - 60;
                  if (bulletDir[0] < viewBounds[0]) {
                     bulletDir[0] = viewBounds[0];
                  } else if (bulletDir[0] > viewBounds[2]) {
                     bulletDir[0] = viewBounds[2];
                  }

                  if (bulletDir[1] < viewBounds[1]) {
                     bulletDir[1] = viewBounds[1];
                  } else if (bulletDir[1] > viewBounds[3]) {
                     bulletDir[1] = viewBounds[3];
                  }

                  updateActors();
                  updateCamera(true);
                  updateEffects();
                  break;
               case 5:
                  updateCamera(false);
                  updateActors();
                  updateEffects();
                  break;
               default:
                  break;
               }

               // Keeps the camera between 0 and the map size in units of 8 minus the view. For
               // example, mapWidth 40 allows at most 320 - 130 = 190.
               if (cameraPos[0] <= 0) {
                  cameraPos[0] = 0;
               } else if (cameraPos[0] > (mapWidth << 3) - 130) {
                  cameraPos[0] = (mapWidth << 3) - 130;
               }

               if (cameraPos[1] <= 0) {
                  cameraPos[1] = 0;
               } else if (cameraPos[1] > (mapHeight << 3) - 120) {
                  cameraPos[1] = (mapHeight << 3) - 120;
               }

               // Until key cursorIndex is pressed once, a single spawned actor is kept on the
               // player. hasSavedGame is never cleared here, so after that press the actor is
               // removed. currentTask -1 means none has been spawned.
               if (busy) {
                  if (isPressed(cursorIndex)) {
                     hasSavedGame = true;
                  }

                  if (!hasSavedGame) {
                     if (currentTask == -1) {
                        int spawnId = 10 + colOffset;
                        currentTask = Actor.spawn(highScores, 0, null, spawnId, 10000);
                        Actor.actors[currentTask].addFlags(4096);
                     } else if (Actor.actors != null && Actor.actors[currentTask] != null) {
                        Actor.actors[currentTask].position[0] = Actor.player.position[0];
                        Actor.actors[currentTask].position[1] = Actor.player.anchor[1];
                     }
                  } else if (Actor.actors != null && currentTask != -1 && Actor.actors[currentTask] != null) {
                     Actor.actors[currentTask].remove();
                  }
               }

               if (hasActorGroups) {
                  updateAnimations();
               }

               if (Actor.player != null && Actor.player.state == 0) {
                  // resetCursor runs only when the player moves on or off a tile with flag 32, not
                  // on every frame spent there.
                  boolean onFlaggedTile = hasBits(getTileFlags(Actor.player.position), 32);
                  if (invertTarget != onFlaggedTile) {
                     resetCursor();
                  }

                  invertTarget = onFlaggedTile;
               }

               Actor.updateAll();
               // The timer counts down only while the flash is active, because the &&
               // short-circuits.
               if (Effects.flashActive && --Effects.flashTimer <= 0) {
                  Effects.flashActive = false;
                  Effects.flashTimer = 0;
               }

               if (hintText != null) {
                  // From below 100 the value jumps to 100, then rises 2 per frame to 150, then
                  // jumps to hintArgs[4]. The hint is dropped once the value reaches hintArgs[4],
                  // which can happen earlier if hintArgs[4] is small. From 0 the whole run takes
                  // 27 frames.
                  if (hintArgs[2] < 100) {
                     hintArgs[2] = 100;
                  } else if (hintArgs[2] < 150) {
                     hintArgs[2] += 2;
                  } else {
                     hintArgs[2] = hintArgs[4];
                  }

                  if (hintArgs[2] >= hintArgs[4]) {
                     hintText = null;
                  }
               }
               break;
            case 3:
               switch(menuMode) {
               case 1:
                  if (hasBits(backgroundData[4], 1)) {
                     menuMode = 3;
                     menuCursor = 0;
                     restartAnimation(enemySpawnX, 40);
                     restartAnimation(backgroundData, 5);
                  }

                  if (hasBits(enemySpawnX[4], 1)) {
                     restartAnimation(enemySpawnX, 40);
                  }
                  break;
               case 3:
                  if (isPressed(2304)) {
                     ++menuCursor;
                  } else if (isPressed(1028)) {
                     --menuCursor;
                  }

                  // Wraps in both directions: -1 becomes 2 and 3 becomes 0.
                  menuCursor = (menuCursor + 3) % 3;
                  if (isPressed(81952)) {
                     switch(menuCursor) {
                     case 0:
                        resetFlags();
                        // With no snapshot, the level restarts from keyRepeatCount. Otherwise the
                        // snapshot is restored and play resumes.
                        if (frameOffsets == null) {
                           startLevel(keyRepeatCount);
                           break;
                        }

                        loadSnapshot(frameOffsets);
                        changeGameState(2);
                        break;
                     case 1:
                        hardMode = true;
                        showConfirmDialog(20, 3, 20, baseY);
                        break;
                     case 2:
                        hardMode = true;
                        showConfirmDialog(9, 3, 21, baseY);
                        break;
                     default:
                        break;
                     }

                     clearKeys();
                  }

                  saveSettings(true);
                  break;
               case 4:
                  ++backgroundOffset;
                  break;
               default:
                  break;
               }
               break;
            case 4:
               // This state is staged across frames: selectedTab climbs to 2, then actorCount
               // grows past 65, then resources load while sprites[47] is absent, and only then is
               // input handled.
               if (selectedTab < 2) {
                  ++selectedTab;
                  break;
               }

               if (actorCount <= 65) {
                  actorCount += 5;
                  break;
               }

               if (sprites[47] == null) {
                  if (maxStage < 7) {
                     loadResources(true);
                  } else {
                     loadResources(false);
                     unloadMenu();
                     loadImageRange(0, 42);
                     loadSoundRange(30, 0);
                  }

                  prepareScreen();
                  break;
               }

               ++menuCursor;
               if (bonusTimer > 0) {
                  updateAnimations();
               }

               if (isPressed(81952)) {
                  // From level 7 on, the first confirm only starts the bonus; the next confirm
                  // leaves.
                  if (levelIndex >= 7 && bonusTimer <= 0) {
                     ++bonusTimer;
                     clearKeys();
                     break;
                  }

                  saveProgress();
                  if (levelIndex == 0) {
                     busy4 = true;
                     changeGameState(17);
                     break;
                  }

                  isOnGround = true;
                  if (cursorDirection == 0 && hasSave && !confirmed) {
                     if (maxStage == animDurations[1]) {
                        busyCount = 6;
                        changeGameState(28);
                     } else {
                        changeGameState(6);
                     }
                  } else {
                     changeGameState(6);
                  }

                  saveSettings(true);
                  clearKeys();
                  break;
               }

               if (bonusTimer <= 0 && isPressed(32768)) {
                  if (levelIndex != 7) {
                     saveProgress();
                     clearKeys();
                     changeGameState(9);
                  }

                  saveSettings(true);
               }
               break;
            case 5:
               drawPending = true;
               if (isPressed(2304)) {
                  ++menuCursor;
               } else if (isPressed(1028)) {
                  --menuCursor;
               }

               // Wraps at both ends of listItemIds.
               if (menuCursor < 0) {
                  menuCursor = listItemIds.length - 1;
               } else if (menuCursor >= listItemIds.length) {
                  menuCursor = 0;
               }

               // Item 2 also accepts key mask 12368; every other item needs 81952.
               if (!isPressed(81952) && (menuCursor != 2 || !isPressed(12368))) {
                  break;
               }

               clipSet = 1;
               clearKeys();
               switch(menuCursor) {
               case 0:
                  gameState = keyRepeatCount;
                  menuCursor = 0;
                  break;
               case 1:
                  showConfirmDialog(20, 5, 20, baseY);
                  break;
               case 2:
                  // Both channels are flipped together, so they keep the same relation to each
                  // other.
                  channelMuted[1] = !channelMuted[1];
                  channelMuted[0] = !channelMuted[0];
                  if (channelMuted[1]) {
                     playSound(9, 1, true, 1);
                     break;
                  }

                  stopSound();
                  break;
               case 3:
                  changeGameState(18);
                  break;
               case 4:
                  showConfirmDialog(9, 5, 21, baseY);
                  break;
               case 5:
                  showConfirmDialog(-1, 5, 22, baseY);
                  break;
               default:
                  break;
               }

               playSound(9, 1, true, 0);
               break;
            case 6:
               // A confirm sets menuCursor to 1, and it then counts once per frame. State 1 starts
               // 13 frames after the press.
               if (menuCursor >= 14) {
                  changeGameState(1);
                  clearKeys();
                  break;
               }

               if (menuCursor > 0) {
                  ++menuCursor;
                  break;
               }

               if (isPressed(81952)) {
                  menuCursor = 1;
                  break;
               }

               if (isPressed(32768)) {
                  if (cameraLocked) {
                     changeGameState(7);
                     break;
                  }

                  showConfirmDialog(9, 6, 21, 0);
               }
               break;
            case 7:
               updateBriefing();
               break;
            case 9:
               updateMainMenu();
               break;
            case 10:
               if (isPressed(-1)) {
                  changeGameState(9);
                  clearKeys();
               }
               break;
            case 13:
               activeSprite.update();
               if (isPressed(81952)) {
                  confirmChoice(true);
                  changeGameState(10);
                  break;
               }

               if (isPressed(32768)) {
                  confirmChoice(false);
                  changeGameState(10);
               }
               break;
            case 14: {
               // There are bestLevel + 1 choices, so the cursor wraps within 0 to bestLevel.
               int count = bestLevel + 1;
               if (isPressed(32768)) {
                  changeGameState(9);
               } else if (isPressed(81952)) {
                  difficulty2 = menuCursor;
                  maxStage = 0;
                  levelIndex = indexMap[maxStage];
                  isOnGround = true;
                  // The first time through, cursorDirection goes from 1 to 2 and state 29 is
                  // shown. Confirming in state 29 then moves on to busyCount, which is 7.
                  if (cursorDirection == 1) {
                     ++cursorDirection;
                     saveSettings(true);
                     busyCount = 7;
                     changeGameState(29);
                  } else {
                     changeGameState(7);
                  }

                  saveSettings(true);
                  clearKeys();
               } else if (isPressed(1028)) {
                  if (--menuCursor < 0) {
                     menuCursor = count - 1;
                  }
               } else if (isPressed(2304) && ++menuCursor >= count) {
                  menuCursor = 0;
               }

               animateCursor(cursorSprite);
               break;
            }
            case 15:
               animateCursor(cursorSprite);
               if (!isPressed(16416) && !isPressed(65536)) {
                  if (isPressed(32768)) {
                     changeGameState(9);
                     break;
                  }

                  // Keys 4112 and 8256 change the value of the current item. Item 1 cycles
                  // difficulty2 within 0 to bestLevel in either direction.
                  if (!isPressed(4112) && !isPressed(8256)) {
                     if (isPressed(1028)) {
                        if (--menuCursor < 0) {
                           menuCursor = 3;
                        }

                        // Item 3 is skipped unless confirmed. Going up from 0 lands on 2, and
                        // going down from 2 wraps to 0.
                        if (!confirmed && menuCursor == 3) {
                           --menuCursor;
                        }
                        break;
                     }

                     if (isPressed(2304)) {
                        if (++menuCursor >= 4) {
                           menuCursor = 0;
                        }

                        if (!confirmed && menuCursor == 3) {
                           menuCursor = 0;
                        }
                     }
                     break;
                  }

                  switch(menuCursor) {
                  case 0:
                     channelMuted[1] = !channelMuted[1];
                     channelMuted[0] = !channelMuted[0];
                     if (channelMuted[1]) {
                        playSound(0, 1, true, 0);
                        break;
                     }

                     stopSound();
                     break;
                  case 1:
                     if (isPressed(8256)) {
                        if (++difficulty2 > bestLevel) {
                           difficulty2 = 0;
                        }
                        break;
                     }

                     if (--difficulty2 < 0) {
                        difficulty2 = bestLevel;
                     }
                     break;
                  default:
                     break;
                  }
                  break;
               }

               // Reached only by keys 16416 or 65536, which act on items 2 and 3.
               switch(menuCursor) {
               case 2:
                  showConfirmDialog(27, 15, 23, 0);
                  break;
               case 3:
                  busyCount = 15;
                  changeGameState(28);
                  break;
               default:
                  break;
               }
               break;
            case 16: {
               // map the key pressed this frame to the index of the key being assigned
               int keyIndex = 0;
               int key;
               // Keys not listed map to 0. Any other key from 1 to 512 maps to itself, for example
               // 8 to 8. The listed keys below 512, such as 4 and 16, are caught by their cases
               // first.
               switch(key = clipMinY) {
               case 4:
               case 1024:
                  keyIndex = 21;
                  break;
               case 16:
               case 4096:
                  keyIndex = 23;
                  break;
               case 32:
               case 16384:
               case 65536:
                  keyIndex = 25;
                  break;
               case 64:
               case 8192:
                  keyIndex = 24;
                  break;
               case 256:
               case 2048:
                  keyIndex = 32;
                  break;
               case 32768:
                  keyIndex = 26;
                  break;
               default:
                  if (key == 524288) {
                     keyIndex = 11;
                     break;
                  }

                  if (key >= 1 && key <= 512) {
                     keyIndex = 1 + (key - 1);
                  }
                  break;
               }

               // The state ends only when assignKey returns true; otherwise the next key is
               // awaited.
               if (Config.assignKey(keyIndex)) {
                  changeGameState(9);
                  busy3 = false;
               }
               break;
            }
            case 17:
               // The offset moves by bulletTimer each frame. Holding keys sets the speed between
               // -4 and 3, and it drifts back to -1 when nothing is held.
               bulletCount += bulletTimer;
               if (isPressed(32768)) {
                  if (!busy4) {
                     hudLabels = null;
                     busy4 = false;
                     changeGameState(9);
                  }
                  break;
               }

               if (isPressed(65536)) {
                  if (busy4) {
                     hudLabels = null;
                     clearKeys();
                     if (Config.keySetupPending) {
                        changeGameState(24);
                        break;
                     }

                     changeGameState(9);
                  }
                  break;
               }

               if (isHeld(1028)) {
                  if (bulletTimer < 3) {
                     ++bulletTimer;
                  }
               } else if (isHeld(2304)) {
                  if (bulletTimer > -4) {
                     --bulletTimer;
                  }
               } else if (bulletTimer < -1) {
                  ++bulletTimer;
               } else if (bulletTimer > -1) {
                  --bulletTimer;
               }

               // restart the scroll once all lines have passed
               if (12 * hudLabels.length + bulletCount <= 53) {
                  bulletCount = 80;
               }
               break;
            case 18:
               if (isPressed(8256)) {
                  if (++currentIndex >= iconIds.length) {
                     currentIndex = 0;
                  }

                  drawPending = true;
                  break;
               }

               if (isPressed(4112)) {
                  if (--currentIndex < 0) {
                     currentIndex = iconIds.length - 1;
                  }

                  drawPending = true;
                  break;
               }

               // menuCursor holds the state to return to here. On a return to state 5, sprites 16,
               // 34 and 40 are released unless resident.
               if (isPressed(32768)) {
                  if (menuCursor == 5) {
                     if (!isResident(16)) {
                        sprites[16].release();
                        sprites[16] = null;
                     }

                     if (!isResident(34)) {
                        sprites[34].release();
                        sprites[34] = null;
                     }

                     if (!isResident(40)) {
                        sprites[40].release();
                        sprites[40] = null;
                     }

                     System.gc();
                     resetFlags();
                  }

                  changeGameState(menuCursor);
                  drawPending = true;
               }
               break;
            case 19:
               // With dialogCharMax 0, key 65536 returns to prevMode and 32768 goes to dialogPage.
               // Page 9 reached from state 14 also resets progress fields first.
               if (dialogCharMax == 0) {
                  if (isPressed(65536)) {
                     if (dialogPage == 9 && prevMode == 14 && comboA > 0) {
                        comboA = 0;
                        levelIndex = 0;
                        comboB = 0;
                        animFrame = 0;
                        animTrack = 0;
                        firstRun = false;
                     }

                     changeGameState(currentMode = prevMode);
                     break;
                  }

                  if (isPressed(32768)) {
                     changeGameState(currentMode = dialogPage);
                  }
                  break;
               }

               if (isPressed(65536)) {
                  changeGameState(prevMode);
                  if (prevMode == 9) {
                     busy3 = false;
                     break;
                  }

                  if (prevMode == 20 && dialogPage == 3) {
                     resetFlags();
                  }
                  break;
               }

               if (isPressed(32768)) {
                  changeGameState(dialogPage);
               }
               break;
            case 20:
               startLevel(keyRepeatCount);
               break;
            case 21:
               if (frameOffsets == null) {
                  startLevel(keyRepeatCount);
                  break;
               }

               loadSnapshot(frameOffsets);
               gameState = 2;
               break;
            case 23:
               if (isPressed(32768)) {
                  changeGameState(9);
               }

               if (isPressed(4112)) {
                  if (--columnIndex < 0) {
                     columnIndex = 3;
                  }

                  drawPending = true;
               }

               if (isPressed(8256)) {
                  if (++columnIndex >= 4) {
                     columnIndex = 0;
                  }

                  drawPending = true;
               }
               break;
            case 24:
               if (isPressed(-1)) {
                  changeGameState(16);
                  clearKeys();
               }
               break;
            case 27:
               if (isPressed(81952)) {
                  changeGameState(15);
               }
               break;
            case 28:
               // Acts only while cursorDirection is not 1. The cursor is built lazily, loading
               // image 44 first if it is missing.
               if (cursorDirection != 1) {
                  if (sprites[43] == null) {
                     if (cursorSprite == null) {
                        if (sprites[44] == null) {
                           loadCursorImage();
                        }

                        cursorSprite = createCursor(44);
                     } else {
                        animateCursor(cursorSprite);
                     }
                  }

                  if (isPressed(81952)) {
                     switch(menuCursor) {
                     case 0: {
                        String url = null;
                        try {
                           // getAppProperty returns null for an undefined property. The trim then
                           // throws, and the catch leaves url null.
                           url = ((MIDlet)midlet).getAppProperty("URL-IGE").trim();
                        } catch (Exception e) {
                        }

                        if (url != null && url.length() > 0) {
                           // Setting nextUrl ends the game after this frame: settings are saved
                           // and the MIDlet is destroyed without queueing another frame.
                           String fullUrl = url + "&ver=" + Config.version;
                           confirmed = false;
                           cursorDirection = 1;
                           saveSettings(true);
                           Config.nextUrl = fullUrl;
                        }
                        break;
                     }
                     case 1:
                        confirmed = true;
                        changeGameState(29);
                        break;
                     default:
                        break;
                     }
                     break;
                  }

                  if (!isPressed(1028) && !isPressed(2304)) {
                     break;
                  }

                  // Two items, so the cursor toggles between 0 and 1.
                  menuCursor = 1 - menuCursor;
               }
               break;
            case 29:
               if (isPressed(81952)) {
                  changeGameState(busyCount);
                  clearKeys();
               }
               break;
            case 30:
               if (currentText != null) {
                  updateGame();
                  break;
               }

               clearKeys();
               gameOverShown = true;
               selectedTab = 2;
               actorCount = 65;
               handleSoftKey();
               break;
            case 31:
               // Runs one loading step per frame until bonusActive is set, then switches to
               // lastSaveIndex.
               if (bonusActive) {
                  changeGameState(lastSaveIndex);
                  break;
               }

               runLoadingStep(menuCursor);
               ++menuCursor;
               break;
            default:
               break;
            }

            ((Canvas)this).repaint();

            // wait until the frame time has passed
            do {
               try {
                  // drawFrame is the frame length in ms, counted from the time taken at the start
                  // of run, including any one-time work. Example: 30 ms of work with drawFrame 100
                  // leaves about 70 polls of 1 ms.
                  Thread.sleep(1L);
               } catch (Exception e) {
               }
            } while(frameTime + (long)drawFrame > System.currentTimeMillis());

            long now;
            // cameraX receives the measured frame length, and elapsedTime adds it up. If the clock
            // has not moved, cameraX keeps its previous value.
            if ((now = System.currentTimeMillis()) != frameTime) {
               cameraX = (int)(now - frameTime);
               elapsedTime += cameraX;
               frameTime = now;
            }
         } catch (Exception e) {
            // An exception ends only this frame's work; the loop is still queued again below.
            e.printStackTrace();
         }

         if (Config.nextUrl != null) {
            gameState = -1;
            saveSettings(true);
            GloftBIAH.midletApp.destroyApp(true);
            return;
         }
      }

      // callSerially runs this method again after pending repaints are served, which keeps the
      // loop going without a separate thread. It is queued even when the MIDlet is destroyed just
      // below.
      Display.getDisplay(GloftBIAH.midletApp).callSerially(this);
      if (gameState == -1) {
         saveSettings(true);
         GloftBIAH.midletApp.destroyApp(true);
      }

   }
}
