import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * A quarter-wave sine table in 6-degree steps from 0 to 90 degrees, with 1.0 scaled to 65536;
     * index 5 is sin 30° = 32768.
     */
    private static int[] sineTable = {
            0, 6850, 13626, 20252, 26656, 32768, 38521, 43852,
            48703, 53020, 56756, 59870, 62328, 64104, 65177, 65536,
    };
    public static final int[] lookupTable;
    private static Random random;
    static GloftBIAH midlet;
    private static String statusText;
    private static int elapsedTime;
    public static int frameCounter;
    public static Graphics graphics;
    private static int[] workBuffer;
    private static boolean running;
    private static int[] levelData;
    private static int[] animDurations;
    private static int keyCode;
    private static int keyState;
    private static int lastKey;
    private static int keyRepeat;
    private static boolean soundEnabled;
    public static String[] messages;
    private static short[] glyphIndices;
    private static boolean showActors;
    public static byte[] resourceData;
    private static Actor[][] actorGroups;
    static int camX;
    static int camY;
    private static int offsetX;
    private static int offsetY;
    private static boolean paused;
    private static int menuState;
    private static String[] infoLines;
    private static int spriteSlot;
    private static byte[] saveData;
    private static int currentSound;
    private static boolean[] channelMuted;
    private static int currentTask;
    public static Actor2[] sprites;
    public static Actor2 font;
    private static int actorCount;
    private static boolean hasSave;
    private static int fadeStep;
    private static Actor2 cursorSprite;
    private static int[] shuffledOrder;
    public static int difficulty2;
    private static int bestLevel;
    public static final int[][] valueTable;
    public static boolean invertTarget;
    private static byte[][] animationSheets;
    public static int[] frameData;
    public static int mapWidth;
    public static int mapHeight;
    private static boolean drawPending;
    private static String[] labelTable;
    public static int menuCursor;
    public static int levelIndex;
    public static int maxStage;
    private static int comboA;
    private static int comboB;
    private static int animTrack;
    private static int animFrame;
    private static int fieldHeight;
    public static int[] cameraPos;
    private static int[] bulletX;
    private static int[] bulletDir;
    public static int[] viewBounds;
    public static int[] clampedBounds;
    private static Actor cameraTarget;
    private static int rotationDeg;
    private static int rotationStep;
    public static boolean isFullScreen;
    public static int alphaLevel;
    public static int[] cooldowns;
    private static int cullRadius;
    private static int maxDistX;
    private static int maxDistY;
    private static int[] pathX;
    private static int[] minCameraPos;
    private static int pathStep;
    private static int[] drawCommands;
    public static int[] scoreValues;
    private static int[] previousScores;
    private static int[] bestScores;
    private static int[] playerStats;
    private static int[] hitboxMinY;
    private static int menuMode;
    private static int[] enemyKinds;
    private static int[] enemySpawnX;
    private static int[] backgroundData;
    private static int bonusTimer;
    private static int[] listItemIds;
    static String hintText;
    static int[] hintArgs;

    /**
     * Mode 0 aims at the hero's pixel position (pos carries 8 fractional bits) plus a per-frame
     * offset pair from Hero.offsets. Mode 1 copies the camera corner back into camX/camY in the
     * same fixed-point form.
     */
    public static void setCameraMode(int cameraModeBefore) {
        fieldHeight = cameraModeBefore;
        if (fieldHeight == 0) {
            if (Actor.game != null) {
                bulletDir[0] = (Hero.offsets[Actor.game.frame << 1] + (Actor.game.pos[0] >> 8));
                bulletDir[1] = (Hero.offsets[(Actor.game.frame << 1) + 1] + (Actor.game.pos[1] >> 8));
            }
        } else {
            int camMode = fieldHeight;
            if (camMode == 1) {
                camX = cameraPos[0] << 8;
                camY = cameraPos[1] << 8;
            }
        }
    }

    /**
     * This is the 130 x 120 px view at the camera, inset 3 px on each side, in the order left,
     * top, right, bottom.
     */
    public static void computeClampBounds() {
        clampedBounds[1] = cameraPos[1] + 3;
        clampedBounds[0] = cameraPos[0] + 3;
        clampedBounds[2] = cameraPos[0] + (65 << 1) - 3;
        clampedBounds[3] = cameraPos[1] + (60 << 1) - 3;
    }

    /**
     * A speed of -1 cancels. Any other value is the effect length in frames, and updateCamera
     * divides by it. Setting alphaLevel to 0 selects the shake mode.
     */
    public static void startTransition(int speed) {
        if (speed == -1) {
            stopTransition();
        } else {
            isFullScreen = true;
            rotationDeg = 0;
            rotationStep = speed;
        }
        alphaLevel = 0;
    }

    public static void stopTransition() {
        rotationDeg = 0;
        rotationStep = 0;
        isFullScreen = false;
        alphaLevel = 0;
    }

    private static void updateCamera() {
        if (!isFullScreen) return;
        if (alphaLevel == 0) {
            // Затухающая тряска камеры по вертикали
            int sine = sinDegrees(90 * rotationDeg) >> 8;
            // The amplitude is 15 scaled by the fraction of frames left, reaching 0 on the last
            // frame. The 90-degree phase step per frame repeats every 4 frames, and a random
            // jitter of ±3 px is added.
            int shake = (((15 * (rotationStep - rotationDeg) * sine) >> 8) / rotationStep);
            cameraPos[0] += randomInRange(0, 0);
            cameraPos[1] += shake + randomInRange(-3, 3);
        } else {
            if (alphaLevel == 1) {
                // Sets the camera to the target corner with a vertical sine offset shifted down by
                // 16 bits in total. This overwrites cameraPos instead of adding to it.
                int offset = sinDegrees(90 + 180 * rotationDeg) >> 8;
                offset >>= 8;
                cameraPos[0] = bulletDir[0];
                cameraPos[1] = offset + bulletDir[1];
            }
        }
        // The effect runs rotationStep + 1 frames, with rotationDeg going from 0 to rotationStep,
        // before stopTransition.
        rotationDeg++;
        if (rotationDeg > rotationStep) {
            stopTransition();
        }
    }

    /**
     * Each edge keeps its current limit while its cooldown counts down. Once the cooldown reaches
     * zero, the edge resets to the map edge on every call. Tiles are 8 px, so mapWidth 40 gives
     * 320 px: the view corner may reach 320 - 130 - 1 = 189, and clampedBounds[2] becomes 319.
     */
    private static void updateCooldowns() {
        if (cooldowns[1] <= 0) {
            viewBounds[1] = 0;
            clampedBounds[1] = viewBounds[1];
        } else {
            --cooldowns[1];
        }
        if (cooldowns[0] <= 0) {
            viewBounds[0] = 0;
            clampedBounds[0] = viewBounds[0];
        } else {
            --cooldowns[0];
        }
        if (cooldowns[2] <= 0) {
            viewBounds[2] = (mapWidth << 3) - (65 << 1) - 1;
            clampedBounds[2] = ((mapWidth << 3) - 1);
        } else {
            --cooldowns[2];
        }
        if (cooldowns[3] <= 0) {
            viewBounds[3] = (mapHeight << 3) - (60 << 1) - 1;
            clampedBounds[3] = (mapHeight << 3) - 1;
        } else {
            --cooldowns[3];
        }
    }

    private static void updateCameraTarget() {
        int sumX = 0;
        int sumY = 0;
        int targetCount = 0;
        for (int i = 0; i < Actor.count; i++) {
            Actor actor = Actor.actors[i];
            if (actor.health <= 0) continue;
            if ((!(maxDistX < abs(Actor.game.pos[0] - actor.pos[0]))) && (!(maxDistY < abs(Actor.game.pos[1] - actor.pos[1])))) {
                // Skips every actor except kind 1, plus kind 8 or type 9 actors with health under
                // 100.
                if (((actor.kind != 1) && (actor.kind != 8 || actor.health >= 100)) && (actor.type != 9 || actor.health >= 100)) {
                    continue;
                }
                if (actor.hasFlag(0x80)) {
                    int[] diff = differenceVector2(Actor.game.pos, actor.pos);
                    if ((magnitude2D(diff) >> 8) < 120) {
                        if (abs(diff[0] >> 8) < ((65 << 1) * cullRadius / 100) && abs(diff[1] >> 8) < ((60 << 1) * cullRadius / 100)) {
                            int actorX = actor.pos[0] >> 8;
                            int actorY = actor.pos[1] >> 8;
                            // invertTarget chooses which actors count. With it false, actors
                            // standing on a tile flagged 0x20 that lack their own 0x10 flag are
                            // excluded; with it true, only those actors are included.
                            if (hasFlagAt(actorX, actorY, 0x20) && !actor.hasFlag(0x10) ? invertTarget : !invertTarget) {
                                sumX += actorX;
                                sumY += actorY;
                                targetCount++;
                            }
                        }
                    }
                }
            }
        }

        if (Actor.game.grabbed != null) {
            if (Actor.game.grabbed.paused) {
                sumX += Actor.game.grabbed.pos[0] >> 8;
                sumY += Actor.game.grabbed.pos[1] >> 8;
                targetCount++;
            } else {
                Actor.game.grabbed = null;
            }
        }

        if (targetCount != 0 && !Actor.game.isAirborne()) {
            // Есть цели -> смещаем камеру от игрока к их центру
            int centerX = sumX / targetCount;
            int centerY = sumY / targetCount;
            int playerX = Actor.game.pos[0] >> 8;
            int playerY = Actor.game.pos[1] >> 8;
            // Moves the view from the player toward the targets' centre by cullRadius/2 percent of
            // the distance, then subtracts the half view (65, 60) to get the top-left corner. With
            // cullRadius 100, player x 200 and centre 260 this gives 200 + 30 - 65 = 165.
            bulletDir[0] = playerX - (playerX - centerX) * cullRadius / 100 / 2 - 65;
            bulletDir[1] = playerY - (playerY - centerY) * cullRadius / 100 / 2 - 60;
        } else {
            // Целевая позиция = центр игрока
            int[] base = new int[2];
            base[0] = (Actor.game.pos[0] >> 8) - 65;
            base[1] = (Actor.game.pos[1] >> 8) - 60;

            if (Actor.game.isAirborne()) {
                int[] offs = new int[2];
                Actor.game.npc.computeOffset(offs, 8192, 0);
                for (int i = 0; i < 2; i++) {
                    bulletDir[i] = base[i];
                    bulletDir[i] += Actor.game.npc.pos[i] - offs[i] >> 8;
                }
            } else {
                int[] moveDir = (Actor.game.state == 13) ? Actor.game.npc.moveDir : Actor.game.moveDir;

                // Опережение камеры по направлению движения
                for (int i = 0; i < 2; i++) {
                    int move = moveDir[i];
                    if (move < 0) {
                        pathX[i] -= 4;
                        if (pathX[i] < -32) {
                            pathX[i] = -32;
                        }
                    } else {
                        if (move > 0) {
                            pathX[i] += 4;
                            if (pathX[i] > 32) {
                                pathX[i] = 32;
                            }
                        } else {
                            if (moveDir[(i + 1) % 2] != 0) {
                                if (pathX[i] > 0) {
                                    --pathX[i];
                                } else {
                                    if (pathX[i] < 0) {
                                        ++pathX[i];
                                    }
                                }
                            }
                        }
                    }
                    bulletDir[i] = base[i] + pathX[i];
                }

                if (moveDir[0] == 0 && moveDir[1] == 0) {
                    int dx = cameraPos[0] + 65 - (Actor.game.pos[0] >> 8);
                    int dy = cameraPos[1] + 60 - (Actor.game.pos[1] >> 8);
                    int absDx = abs(dx);
                    int absDy = abs(dy);

                    // While the player stands still, the camera keeps following for pathStep
                    // frames. After that it holds as long as the player is within 40 px of the
                    // view centre; otherwise a new 10-frame follow starts. Any movement cancels
                    // the countdown.
                    if (pathStep > 0) {
                        --pathStep;
                    } else {
                        // Игрок стоит недалеко от центра -> камера остаётся на месте
                        if (absDx < 40 && absDy < 40) {
                            bulletDir[0] = cameraPos[0];
                            bulletDir[1] = cameraPos[1];
                            // This early return also skips the bound clamp below.
                            return;
                        }
                        pathStep = 10;
                    }
                } else {
                    pathStep = 0;
                }
            }
        }

        // Ограничиваем углы камеры границами уровня
        if (bulletDir[0] < viewBounds[0]) {
            bulletDir[0] = (viewBounds[0]);
        } else {
            if (bulletDir[0] > viewBounds[2]) {
                bulletDir[0] = (viewBounds[2]);
            }
        }
        if (bulletDir[1] < viewBounds[1]) {
            bulletDir[1] = (viewBounds[1]);
            return;
        }
        if (bulletDir[1] > viewBounds[3]) {
            bulletDir[1] = (viewBounds[3]);
        }
    }

    /**
     * Returns this frame's camera step along one axis, at most 9 px. The full 9 px is used when
     * the player's lead, as a percentage of the view size, exceeds 90 in the direction of travel,
     * or when the gap is 18 px or more. Otherwise the step is half the gap rounded toward zero, so
     * a gap of 7 gives 3 and a gap of 1 gives 0.
     */
    private static int clampStep(int value, int signHint, int dampNum) {
        int sign = (value > 0 ? 1 : (value == 0 ? 0 : -1));
        if (dampNum * sign > 90) {
            if ((dampNum * sign < 9)) {
                signHint = dampNum;
            } else {
                signHint = 9 * sign;
            }
        } else if ((value * sign >= 18)) {
            signHint = 9 * sign;
        } else {
            signHint = (value * sign / 2) * sign;
        }
        return signHint;
    }

    private static void moveCamera(boolean smooth2) {
        // An axis of minCameraPos above 8 overrides the computed target on that axis.
        if (minCameraPos[0] > 8) {
            bulletDir[0] = minCameraPos[0];
        }
        if (minCameraPos[1] > 8) {
            bulletDir[1] = minCameraPos[1];
        }
        if (!smooth2) {
            copyVector2(cameraPos, bulletDir);
            return;
        }

        int leadX = 0;
        int leadY = 0;

        if (Actor.game != null) {
            // The player's offset from the camera corner as a percentage of the view size; 130 px
            // to the right gives 100.
            leadX = (((Actor.game.pos[0] >> 8) - cameraPos[0]) * 100) / (65 * 2);
            leadY = (((Actor.game.pos[1] >> 8) - cameraPos[1]) * 100) / (60 * 2);
        }

        int delta0 = bulletDir[0] - cameraPos[0];
        int delta1 = bulletDir[1] - cameraPos[1];

        bulletX[0] = clampStep(delta0, bulletX[0], leadX);
        bulletX[1] = clampStep(delta1, bulletX[1], leadY);

        // Сохраняем направление движения к цели
        if (abs(delta0) > abs(delta1)) {
            int newY = (bulletX[0] * delta1) / delta0;
            if ((abs(newY) < abs(bulletX[1]))) {
                bulletX[1] = newY;
            }
        } else {
            if (delta1 != 0) {
                int newX = (bulletX[1] * delta0) / delta1;
                if ((abs(newX) < abs(bulletX[0]))) {
                    bulletX[0] = newX;
                }
            }
        }
        cameraPos = sumVector2(cameraPos, bulletX);
    }

    private static void resetScore() {
        // Stores the start time, which computeScore turns into the duration.
        scoreValues[0] = elapsedTime;
        scoreValues[1] = scoreValues[3] = scoreValues[2] = 0;
        copyScoreValues();
    }

    private static void copyScoreValues() {
        // Copies indices 0 to 5, so both arrays need at least six entries.
        for (int i = 0; i <= 5; i += 1) {
            previousScores[i] = scoreValues[i];
        }
    }

    private static void computeScore() {
        // The multiplier is halved below, so the components scale by 1.5 on difficulty 2, by 2 on
        // difficulty 3, and by 1 otherwise.
        int multiplier = (difficulty2 == 2 ? 3 : (difficulty2 == 3 ? 4 : 2));

        // Relies on resetScore having stored the start time here.
        scoreValues[0] = elapsedTime - scoreValues[0];
        // levelData holds three ints per stage: a time limit followed by two medal thresholds. The
        // limit keeps 60 percent, so 90000 becomes 54000. Finishing under it scores 2000, and each
        // further 1000 time units costs 1 point, down to a floor of 0.
        int limit = levelData[maxStage * 3] - 40 * (levelData[maxStage * 3] / 100);

        if (scoreValues[0] < limit) {
            scoreValues[0] = 2000;
        } else {
            scoreValues[0] = 2000 - (scoreValues[0] - limit) / 1000;
            if (scoreValues[0] < 0) {
                scoreValues[0] = 0;
            }
        }

        scoreValues[1] *= playerStats[difficulty2];
        scoreValues[2] *= hitboxMinY[difficulty2];
        scoreValues[3] *= 500;
        scoreValues[4] = 0;

        for (int i = 0; i < 4; i++) {
            scoreValues[i] = (scoreValues[i] * multiplier) / 2;
            // Each component is truncated toward zero to a multiple of 10 before it is added to
            // the total at index 4.
            scoreValues[i] = scoreValues[i] / 10 * 10;
            scoreValues[4] += scoreValues[i];
        }

        if (scoreValues[4] < 0) scoreValues[4] = 0;

        // Best scores are stored 8 stages per difficulty, at maxStage + difficulty2*8. Index 5
        // becomes the sum of this difficulty's best scores.
        if (scoreValues[4] > bestScores[maxStage + (difficulty2 << 3)]) {
            bestScores[maxStage + (difficulty2 << 3)] = scoreValues[4];
        }

        scoreValues[5] = 0;
        for (int i = 0; i < 8; i++) {
            scoreValues[5] += bestScores[i + (difficulty2 << 3)];
        }

        // Points at the value field of the second-to-last 6-int command. Adding 6 reaches the last
        // command's value field, which receives the medal digit as a character code.
        int medalSlotIndex = (drawCommands.length - 12) + 5;

        byte medalValue;
        char medalGlyph;

        // A total above the first threshold earns medal 2 and above the second earns 1; equal
        // totals fall to the lower medal.
        if (scoreValues[4] > levelData[1 + maxStage * 3]) {
            medalValue = 2;
            medalGlyph = '2';
        } else if (scoreValues[4] > levelData[2 + maxStage * 3]) {
            medalValue = 1;
            medalGlyph = '1';
        } else {
            medalValue = 0;
            medalGlyph = '0';
        }

        drawCommands[medalSlotIndex] = medalValue;
        drawCommands[medalSlotIndex + 6] = ((int) medalGlyph);
    }

    private static void drawHud() {
        if (!drawPending) return;
        int lineType;
        int spriteAnimationContext;

        clearScreen();

        // Каждая команда занимает 6 значений: тип, цвет, x, y, параметр, значение
        for (int i = 0; i < drawCommands.length; i += 6) {
            lineType = drawCommands[i];

            // Only when difficulty is 1, bestLevel is 1 and levelIndex is 7, drawing stops at
            // command 12 (i = 72) and message 25 is wrapped there instead.
            if (difficulty2 == 1 && bestLevel < 3 && levelIndex == 7 && difficulty2 == bestLevel && i >= 72) {
                font.mode = 1;
                font.drawWrapped(graphics, messages[25], 65, drawCommands[i + 3], 17);
                break;
            }

            switch (lineType) {
                case 1:
                    font.mode = 0;
                    font.drawString(graphics, messages[drawCommands[i + 5]], drawCommands[i + 2], drawCommands[i + 3], drawCommands[i + 4]);
                    break;
                case 2:
                    int frame = drawCommands[i + 5];
                    if (frame >= 0) {
                        // Loads the sprite on first use: spriteSlot is set to -1 first, and
                        // afterwards the library is closed and memory is collected.
                        if (sprites[drawCommands[i + 4]] == null) {
                            spriteSlot = -1;
                            loadSprite(drawCommands[i + 4]);
                            closeLib();
                            System.gc();
                        }
                        sprites[drawCommands[i + 4]].paintFrame(graphics, frame, drawCommands[i + 2], drawCommands[i + 3], 0, 0, 0);
                    }
                    break;
                case 3:
                    font.drawString(graphics, formatNumber(scoreValues[drawCommands[i + 5]]), drawCommands[i + 2], drawCommands[i + 3], drawCommands[i + 4]);
                    break;
                case 4:
                    font.mode = 1;
                    font.drawString(graphics, messages[drawCommands[i + 5]], drawCommands[i + 2], drawCommands[i + 3], drawCommands[i + 4]);
                    break;
                case 5:
                    graphics.setColor(drawCommands[i + 1]);
                    graphics.drawLine(drawCommands[i + 2], drawCommands[i + 3], drawCommands[i + 4], drawCommands[i + 5]);
                    break;
                case 6:
                    spriteAnimationContext = drawCommands[i + 5];
                    if (spriteAnimationContext == 0) {
                        if (sprites[drawCommands[i + 4]] == null) {
                            spriteSlot = -1;
                            loadSprite(drawCommands[i + 4]);
                            closeLib();
                            System.gc();
                        }
                        drawSpriteAt(drawCommands[i + 4], graphics, animTrack, drawCommands[i + 2], drawCommands[i + 3], 0);
                    }
                    break;
                default:
                    break;
            }
        }

        int nextOption = levelIndex == 7 ? -1 : 7;
        drawOptionLabels(9, nextOption);
        // Cleared so the HUD repaints only after drawScreen sets the flag again.
        drawPending = false;
    }

    private static void drawOptionsMenu() {
        clearScreen();

        switch (menuMode) {
            case 1:
                drawWalker(backgroundData, graphics, 65, 65, 0);
                drawWalker(enemySpawnX, graphics, 65, 65, 0);
                font.mode = 0;
                font.drawString(graphics, messages[70 + animFrame], 65, 4, 17);
                break;
            case 3:
                font.mode = 0;
                font.drawString(graphics, messages[70 + animFrame], 65, 4, 17);

                // Anchor 20 is TOP|LEFT and 17 is TOP|HCENTER. All rows align to the first item's
                // centred position shifted 7 px right, and the cursor glyph sits 5 px to the left.
                int textX = (130 - font.stringWidth(messages[enemyKinds[0]]) >> 1) + 5 + 2;

                for (int row = 0; row < 3; row += 1) {
                    // The rows land at y 91, 103 and 109, because every row after the first gets
                    // an extra 6 px.
                    int y = 90 + 1 + row * 6;
                    if (row != 0) {
                        y += 6;
                    }
                    if ((menuCursor == row)) {
                        font.drawString(graphics, "\u0080", textX - 5, y, 20);
                    }

                    font.drawString(graphics, messages[enemyKinds[row]], textX, y, 20);
                }

                drawWalker(backgroundData, graphics, 65, 65, 0);
                drawWalker(enemySpawnX, graphics, 65, 65, 0);

                drawOptionLabels(1, -1);
                break;
            default:
                break;
        }

        // The walkers advance on every call, whichever mode is shown.
        stepWalker(enemySpawnX);
        stepWalker(backgroundData);
    }

    private static void advanceAnimation() {
        // maxStage wraps modulo 8. comboB records the highest stage reached and is capped at 7
        // because it is updated before the wrap. comboA stays at least maxStage + 1.
        ++maxStage;
        if (comboB < maxStage) {
            comboB = maxStage;
        }

        if (comboB >= 8) {
            comboB = 7;
        }

        maxStage = (maxStage % 8);

        if (comboA <= maxStage) {
            comboA = maxStage + 1;
        }

        // Reaching a track whose entry is 8 or more wraps back to track 0 and, on difficulty 1,
        // raises bestLevel to 3.
        if (++animFrame >= animDurations[animTrack + 1]) {
            ++animTrack;

            if (animDurations[animTrack] >= 8) {
                if ((bestLevel < 3 && difficulty2 == 1)) {
                    bestLevel = 3;
                }
                animTrack = 0;
            }
        }

        if (animFrame >= 8) {
            animFrame = 0;
        }

        levelIndex = (animFrame);
    }

    private static void drawScreen() {
        if (bonusTimer > 0) {
            clearScreen();
            if (showActors) {
                for (int group = 0; group < 3; group += 1) {
                    if (actorGroups[group] != null) {
                        // Slots run from 99 down to 0, so lower slots are painted last and appear
                        // on top.
                        for (int slot = 99; slot >= 0; slot--) {
                            if (actorGroups[group][slot] != null) {
                                actorGroups[group][slot].draw();
                            }
                        }
                    }
                }
            }

            font.mode = 1;
            font.drawString(graphics, messages[121], 65, 10, 17);
            font.mode = 0;
            // Centres difficulty2 + 1 icons spaced 20 px apart; difficulty 2 places them at x 45,
            // 65 and 85.
            int x = (65 * 2 - 20 * difficulty2) / 2;

            for (int i = 0; i <= difficulty2; i++) {
                sprites[4].paintFrame(graphics, 66, x, 28, 0, 0, 0);
                x += 20;
            }

            font.drawWrapped(graphics, messages[113], 65, 45, 17);
            font.mode = 1;
            font.drawString(graphics, new StringBuffer().append("\"").append(messages[120]).append("\"").toString(), 65, 117, 17);

            drawOptionLabels(9, -1);
            return;
        }

        // actorCount is also the letterbox bar height. When it exceeds 60 and menuCursor is past
        // 12, the HUD is drawn instead.
        if (menuCursor > (3 << 2) && actorCount > 60) {
            drawHud();
            return;
        }

        // Чёрные полосы сверху и снизу экрана
        if (actorCount > 0) {
            graphics.setClip(0, 0, 130, 130);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 130, actorCount);
            graphics.fillRect(0, 130 - actorCount, 130, actorCount);
        }

        if (menuCursor > 4 && sprites[47] != null) {
            sprites[47].paintAnimFrame(graphics, 12, menuCursor - 4 >> 1,
                    65, 65, 0, 0, 0);
        }

        drawPending = true;
    }

    private static void drawList() {
        // Rows are 12 px high, centred on y 65 and shifted 2 px down; with 4 items the first row
        // is at 65 - 24 + 2 = 43.
        int top = 65 - listItemIds.length * 12 / 2 + 2;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 130, 130);

        for (int i = 0; i < listItemIds.length; i++) {
            if (menuCursor == i) {
                font.mode = 3;
            } else {
                font.mode = 1;
            }

            // Item 32 is drawn as a label and value centred as one block with a 6 px gap. The
            // value is message 34 when channel 1 is muted and 35 otherwise, and the arrows appear
            // only on the selected row.
            if (32 == listItemIds[i]) {
                String label = messages[32];
                String value = messages[(channelMuted[1] ? 34 : 35)];
                int valueWidth = font.stringWidth(value);
                int labelWidth = font.stringWidth(label);
                int center = (130 - labelWidth - valueWidth - 6) / 2 + labelWidth;
                int arrowOffset = valueWidth + 12 - 2;
                if ((menuCursor == i)) {
                    font.paintModuleFrame(graphics, 0, 95, center + 5 - 3, top + i * 12 - 1, 0, 0, 0);

                    font.paintModuleFrame(graphics, 0, 96, center + 5 + arrowOffset, top + i * 12 - 1, 0, 0, 0);
                }

                font.drawString(graphics, label, center - 5 - labelWidth, top + i * 12, 20);
                font.drawString(graphics, value, center + 5 + 6, top + i * 12, 20);

            } else {
                font.drawString(graphics, messages[listItemIds[i]], 65, top + i * 12, 17);
            }
        }

        drawOptionLabels(10, -1);
    }

    /**
     * Makes three swaps of two distinct positions. randomIndex must return values from 0 to 2 and
     * must be able to differ, or the retry loop never ends.
     */
    private static void shuffleOrder() {
        shuffledOrder = new int[3];
        for (int i = 0; i < 3; i++) {
            shuffledOrder[i] = (i);
        }

        for (int i = 0; i < 3; i++) {
            int first = randomIndex();
            int second = randomIndex();
            while (first == second) {
                second = randomIndex();
            }

            int swap = shuffledOrder[first];
            shuffledOrder[first] = shuffledOrder[second];
            shuffledOrder[second] = swap;
        }
    }

    public static final void showMessage(String text, boolean animate) {
        // text must not be empty. A leading newline sends the rest of the text to startText.
        if (text.charAt(0) == '\n') {
            startText(text.substring(1));
            return;
        }

        int x;
        int y;

        // Uses the player's screen x and last y; otherwise the message goes at the top centre.
        if (animate) {
            int actorX = Actor.game.pos[0] >> 8;
            int actorY = Actor.game.lastPos[1] >> 8;
            x = actorX - cameraPos[0];
            y = actorY - cameraPos[1];
        } else {
            x = 65;
            y = 0;
        }

        showMessageAt(text, x, y);
    }

    private static void showMessageAt(String string, int x, int y) {
        hintText = font.wrapText(string, 110);
        hintArgs[0] = x;
        hintArgs[1] = y;

        hintArgs[2] = 3;
        hintArgs[3] = 16;
        // Время показа зависит от длины текста
        hintArgs[4] = 100 + (10 + string.length() / 2);
    }
}
