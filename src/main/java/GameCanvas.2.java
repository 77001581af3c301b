import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Seventeen entries give lookupSine sixteen 16-wide intervals, covering angles 0 to 256.
     */
    private static int[] cosTable = { 90, 86, 82, 79, 75, 71, 67, 64, 60, 55, 51, 46, 41, 35, 28, 20, 0 };

    private static int[][] directions;

    public static final int[] mathTable;
    public static final int[] bufferTable;

    private static Random random;

    public static byte[] mappedBytes;

    private static byte[] tileRules;
    private static int gameTick;

    static boolean paused;

    private static int menuCursor2;

    private static boolean needsRedraw;

    private static boolean inputLocked;

    public static int cameraX;
    public static int frameCounter;
    public static Graphics graphics;

    private static Actor2 activeSprite;

    public static long frameTimeNanos;

    private static byte[][] cachedEntries;

    private static InputStream resourceStream;

    public static String[] helpLines;

    public static byte[] saveData;

    private static Player musicPlayer;

    private static int currentSound;
    private static boolean[] channelMuted;

    private static long[] timers;

    public static Actor2[] sprites;

    private static Actor2 bgSprite;

    private static Actor2[] enemyActors;
    public static byte[] collisionMap;

    public static int mapWidth;
    public static int mapHeight;

    private static int keyRepeatCount;
    public static int gameState;

    private static boolean drawPending;

    public static int lookupSine(int angle) {
        // Angle 256 would interpolate toward index 17, past the table, so entry 16 is returned
        // directly; angles above 256 overrun the same way.
        if (angle == 256) {
            return cosTable[16];
        }
        int index = angle / 16;
        int offset = angle % 16;
        int step = cosTable[index + 1] - cosTable[index];
        // Angle 20 gives index 1, offset 4: 86 + 4 * (-4) / 16 = 85.
        return cosTable[index] + (offset * step / 16);
    }

    public static int isqrt(long value) {
        if (value < 0) {
            return 0;
        }
        if (value <= 1) {
            return 0;
        }
        long guess = value / 2;
        while (true) {
            // Iterates on value << 8, so the result is 16 times the square root: value 4 goes 257,
            // 130, 68, 41, then 32. Inputs of 0 and 1 return 0.
            long quotient = (value << 8) / guess;
            if (Math.abs((guess - quotient) / 2) <= 1) {
                return (int) guess;
            }
            guess = (guess + quotient) / 2;
        }
    }

    public static int approxDistance(int dx, int dy) {
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        int smaller = Math.min(absX, absY);
        // Approximates larger + 0.3125 * smaller; (30, 40) gives 70 - 15 - 7 + 1 = 49 against a
        // true 50.
        return absX + absY - (smaller >> 1) - (smaller >> 2) + (smaller >> 4);
    }

    public static boolean rectsOverlap(int[] a, int[] b) {
        // Edges are inclusive: rectangles sharing only a border count as overlapping.
        if (a[2] < b[0] || b[2] < a[0] || a[3] < b[1] || b[3] < a[1]) {
            return false;
        }
        return true;
    }

    public static void moveRect(int[] rect, int[] delta) {
        rect[0] += delta[0];
        rect[1] += delta[1];
        rect[2] += delta[0];
        rect[3] += delta[1];
    }

    public static void offsetRect(int[] rect, int[] out, int[] offset) {
        // rect is only read, so out may be the same array.
        out[0] = rect[0] + offset[0];
        out[1] = rect[1] + offset[1];
        out[2] = rect[2] + offset[0];
        out[3] = rect[3] + offset[1];
    }

    public static int[] computeStep(int[] from, int[] to, int[] dir, int speed, int scale) {
        int[] delta = differenceVector2(dir, from);
        int[] unitDir = cloneVector2(to);
        normalizeVector2(delta, delta);
        normalizeVector2(unitDir, unitDir);
        int[] step = differenceVector2(delta, unitDir);
        scaleVector2InPlace(scale, step);
        addVector2(unitDir, step, step);
        normalizeVector2(step, step);
        scaleVector2InPlace(speed, step);
        return step;
    }

    final static void scaleVector(int value, int angle, int[] out) {
        out[0] = (int) ((((long) value * cosDegrees(angle)) >> 8));
        out[1] = (int) (((long) value * (sinDegrees(angle) >> 8)) >> 8);
    }

    public static boolean canReach(int[] from, int[] to, int[] target, int range, int speed) {
        int[] delta;
        int length;
        if ((length = magnitudeVector2(delta = differenceVector2(to, from))) > range) {
            return false;
        }
        if (length == 0) {
            return true;
        }
        // Length 0 has already returned, so this division never sees zero; speed is used as an
        // angle, so the dot test accepts directions within that angle of target.
        delta[0] = (int) (((long) delta[0] << 8) / length);
        delta[1] = (int) (((long) delta[1] << 8) / length);
        if (dotVector2(delta, target) >= cosDegrees(speed)) {
            return true;
        }
        return false;
    }

    public static int[] moveToward(int[] from, int[] to, int distance, int total) {
        int[] diff = differenceVector2(to, from);
        // ratio is distance / total with eight fraction bits; 1 of 4 gives 64, moving a 100-unit
        // difference by 25. total must not be 0.
        int ratio = (distance << 8) / total;
        int[] result;
        (result = new int[2])[0] = from[0] + ((diff[0] * ratio) >> 8);
        result[1] = from[1] + ((diff[1] * ratio) >> 8);
        return result;
    }

    public static boolean withinRange(int[] a, int[] b, int range) {
        if (approxDistance(a[0] - b[0], a[1] - b[1]) < range) {
            return true;
        }
        return false;
    }

    public static final int rotateIndex(int index) {
        // Index 0 maps to 270 and each step adds 45, so index 2 gives 0.
        return (index * 45 + 270) % 360;
    }

    public static final int nearestDirection8(int[] vec) {
        int[] unused = null;
        int[] dirVec = differenceVector2(vec, mathTable);
        int[] normalized = dirVec;
        normalizeVector2(dirVec, dirVec);
        int[] scores = new int[16];
        // All sixteen entries of directions are scored; ties keep the lowest index, and the result
        // is rotated by four of sixteen steps.
        for (int i = 0; i < 16; i++) {
            scores[i] = (normalized[0] * directions[i][0]) + (normalized[1] * directions[i][1]);
        }
        int best = Integer.MIN_VALUE;
        int bestIndex = -1;
        for (int i = 0; i < 16; i++) {
            if (scores[i] > best) {
                best = scores[i];
                bestIndex = i;
            }
        }
        return (bestIndex + 4) % 16;
    }

    public static int nearestDirection16(int[] from, int[] to) {
        int[] delta = differenceVector2(from, to);
        int[] normalized = delta;
        normalizeVector2(delta, delta);
        int[] scores = new int[8];
        for (int i = 0; i < 8; i++) {
            // Only even entries of directions are scored, giving eight candidates; the result is
            // rotated by two of eight steps.
            scores[i] = (normalized[0] * directions[i << 1][0]) + (normalized[1] * directions[i << 1][1]);
        }
        int best = Integer.MIN_VALUE;
        int bestIndex = -1;
        for (int i = 0; i < 8; i++) {
            if (scores[i] > best) {
                best = scores[i];
                bestIndex = i;
            }
        }
        return (bestIndex + 2) % 8;
    }

    /**
     * Only the sign is meaningful, as a turn on an eight-step ring: 1 to 3 gives 2, 1 to 7 gives
     * -6, and a distance of exactly 4 gives 0.
     */
    public static int signedDelta(int from, int to) {
        int delta;
        int excess;
        if ((excess = Math.abs(delta = to - from) - 4) > 0) {
            return -delta;
        }
        if (excess < 0) {
            return delta;
        }
        return 0;
    }

    public static final boolean hasBits(int value, int mask) {
        if ((value & mask) != 0) {
            return true;
        }
        return false;
    }

    public static final int randomInRange(int min, int max) {
        // Both min and max can be returned.
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    // Counts consecutive flagged tiles from the start cell in the given direction, up to the limit.
    private static int scanDistance(int px, int py, int dir, int limit) {
        // Direction 0 decreases y, 4 increases y, 6 decreases x, 2 increases x, stopping at the
        // map edge; the start cell counts, so up to limit + 1 tiles. Other directions return -1.
        int start = 0;
        int end = 0;
        switch (dir) {
            case 0: {
                end = (start = py) - limit;
                if (end < 0) {
                    end = 0;
                }
                break;
            }
            case 2: {
                end = (start = px) + limit;
                if (end >= mapWidth) {
                    end = mapWidth - 1;
                }
                break;
            }
            case 4: {
                end = (start = py) + limit;
                if (end >= mapHeight) {
                    end = mapHeight - 1;
                }
                break;
            }
            case 6: {
                end = (start = px) - limit;
                if (end < 0) {
                    end = 0;
                }
                break;
            }
        }
        int count = 0;
        if (dir == 0) {
            for (int i = start; i >= end && hasTileFlag(px, i, 8); i--) {
                count++;
            }
            return count;
        } else if (dir == 4) {
            for (int i = start; i <= end && hasTileFlag(px, i, 8); i++) {
                count++;
            }
            return count;
        } else if (dir == 6) {
            for (int i = start; i >= end && hasTileFlag(i, py, 8); i--) {
                count++;
            }
            return count;
        } else if (dir == 2) {
            for (int i = start; i <= end && hasTileFlag(i, py, 8); i++) {
                count++;
            }
            return count;
        }
        return -1;
    }

    public static int chooseDirection(int px, int py, int mode, int limit) {
        if (isOutsideMap(px, py)) {
            return -1;
        }
        int unusedA = 0;
        int unusedB = 0;
        // Picks the side with the shorter run of flag-8 tiles; equal runs, a position off the map,
        // or another mode give -1.
        if (mode == 1) {
            int d0 = scanDistance(px, py, 0, limit);
            int d4 = scanDistance(px, py, 4, limit);
            if (d0 == -1 && d4 != -1) {
                return 4;
            } else if (d4 == -1 && d0 != -1) {
                return 0;
            } else if (d0 == -1 && d4 == -1) {
                return -1;
            } else if (d0 > d4) {
                return 4;
            } else if (d0 < d4) {
                return 0;
            } else {
                return -1;
            }
        } else if (mode == 0) {
            int d6 = scanDistance(px, py, 6, limit);
            int d2 = scanDistance(px, py, 2, limit);
            if (d6 == -1 && d2 != -1) {
                return 2;
            } else if (d2 == -1 && d6 != -1) {
                return 6;
            } else if (d6 == -1 && d2 == -1) {
                return -1;
            } else if (d6 > d2) {
                return 2;
            } else if (d6 < d2) {
                return 6;
            } else {
                return -1;
            }
        }
        return -1;
    }

    public static void updateTile(int x, int y) {
        int index = x + y * mapWidth;
        mappedBytes[index] = 0;
        for (int i = 0; i < gameTick; i++) {
            // Rules are mask, expected value, result triples; the first gameTick rules are tested,
            // the last match wins, and with no match the tile stays 0.
            if ((collisionMap[index] & tileRules[i * 3]) == tileRules[i * 3 + 1]) {
                mappedBytes[index] = tileRules[i * 3 + 2];
            }
        }
    }

    // Steps along the delta from the origin until a position leaves the map or lies below the tile height.
    public static boolean traceRay(int[] origin, int[] delta, int[] prevPos, int[] hitInfo) {
        int[] step = new int[3];
        int[] pos = new int[3];
        int[] tile = new int[2];
        int[] prevTile = new int[2];
        int[] dirDelta = new int[2];

        int magnitude = approxMagnitude3D(delta);
        int unused = 0;
        // The long shift pair cancels, so steps is magnitude >> 8 plus one, never zero; magnitude
        // 1000 gives 4 steps, sampling i = 0..4 at quarters of delta.
        int steps = (int) (((long) magnitude << 8) >> 8) >> 8;
        steps++;

        for (int i = 0; i <= steps; i++) {
            step[0] = delta[0] * i / steps;
            step[1] = delta[1] * i / steps;
            step[2] = delta[2] * i / steps;
            addVector3(origin, step, pos);
            tile[0] = pos[0] / 2048;
            tile[1] = pos[1] / 2048;

            subtractVector2(tile, prevTile, dirDelta);

            // The bounds test must run first so mappedBytes is only indexed for positions on the
            // map; tiles are 2048 units wide and a height byte is scaled by 256.
            if (!isOutOfBounds(pos)
                    && pos[2] >= (mappedBytes[(pos[1] / 2048) * mapWidth + (pos[0] / 2048)] & 0xFF) << 8) {
                // prevTile moves only on clear samples, so at a hit dirDelta is the tile change
                // since the last clear sample.
                copyVector2(prevTile, tile);
                continue;
            } else {
                hitInfo[2] = pos[0] / 2048;
                hitInfo[3] = pos[1] / 2048;

                hitInfo[0] = getTileType(pos);

                // On the first sample prevTile is still (0, 0), so no side is derived and
                // hitInfo[4] is left as it was.
                if (i == 0) {
                    clearVector3(prevPos);
                    hitInfo[1] = 0;
                } else {
                    if (dirDelta[0] > 0) {
                        hitInfo[1] = 6;
                    } else if (dirDelta[0] < 0) {
                        hitInfo[1] = 2;
                    }

                    // A change in y overrides the side set from x; if the tile did not change,
                    // hitInfo[1] keeps its previous value.
                    if (dirDelta[1] > 0) {
                        hitInfo[1] = 0;
                    } else if (dirDelta[1] < 0) {
                        hitInfo[1] = 4;
                    }

                    if (dirDelta[0] == 0 && dirDelta[1] == 0) {
                        hitInfo[4] = 0;
                    } else {
                        hitInfo[4] = 1;
                    }

                    // prevPos is the offset from origin of the last clear sample, not an absolute
                    // position.
                    prevPos[0] = delta[0] * (i - 1) / steps;
                    prevPos[1] = delta[1] * (i - 1) / steps;
                    prevPos[2] = delta[2] * (i - 1) / steps;
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Layout: [0] tick within frame, [1] frame, [2] sprite index, [3] animation, [4] flags, [5]
     * override frame. Flag 1 makes the first stepWalker restart at frame 0.
     */
    private static int[] newWalker(int state) {
        int[] walker;
        (walker = new int[6])[2] = state;
        walker[5] = 0;

        walker[4] |= 1;

        return walker;
    }

    private static void resetWalker(int[] walker, int dir) {
        walker[3] = dir;
        walker[1] = 0;
        walker[0] = 0;

        int unused = 0;

        walker[4] &= ~1;
    }

    private static boolean stepWalker(int[] walker) {
        if (hasBits(walker[4], 1)) {
            resetWalker(walker, walker[3]);
        }
        walker[0]++;

        // Returns true once per loop and sets flag 1, so the next call restarts the same animation
        // from frame 0.
        if (walker[0] >= sprites[walker[2]].getFrameDelay(walker[3], walker[1])) {
            walker[0] = 0;
            walker[1]++;

            if (walker[1] >= sprites[walker[2]].getFrameCount(walker[3])) {
                walker[1] = 0;
                walker[4] |= 1;
                return true;
            }
        }

        return false;
    }

    private static void drawWalker(int[] walker, Graphics g, int x, int y, int frame) {
        if (walker[5] != 0) {
            // Walkers with the same index share one sprite, so the override is cleared right after
            // drawing, to 0 rather than any earlier value.
            sprites[walker[2]].overrideFrame = walker[5];
        }
        sprites[walker[2]].drawFrame(g, walker[3], walker[1], x, y, frame, 0, 0);
        if (walker[5] != 0) {
            sprites[walker[2]].overrideFrame = 0;
        }
    }

    GameCanvas() {
    }

    protected final void hideNotify() {
        // Repeated hide calls do nothing until showNotify clears paused.
        if (paused) {
            return;
        }
        if (isSoundPlaying() && currentSound < 4) {
            menuCursor2 = currentSound;
        }
        stopSound();
        if (gameState == 2 && inputLocked) {
            // keyRepeatCount takes the state before the switch, which is always 2 here.
            keyRepeatCount = gameState;
            changeGameState(5);
        }
        paused = true;
    }

    protected final void showNotify() {
        if (!paused) {
            return;
        }
        paused = false;
        needsRedraw = true;
        drawPending = true;
        // Keys held while hidden are cleared so they do not act after resuming.
        clearKeys();
        System.gc();
    }
}
