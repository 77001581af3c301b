import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders the tile map through a wrapping back buffer, so scrolling redraws only the newly exposed
 * tiles, and saves and restores actor state.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static final int[] LOOKUP_TABLE;
    private static boolean active;
    private static int counter;
    private static Actor currentActor;
    private static int step;
    private static Entity entity;
    public static boolean hideLayerOne;
    private static int tiles;
    public static int[] intBuffer;
    public static byte[] byteBuffer;
    public static int playColumns;
    public static int[] cameraPos;
    static String pauseText;
    // [0..1] hero position, [2..3] hero movement, [4] game mode, then two flag bits per actor
    private static int[] savedState;
    // bounds and home arrays of the saved actors, two entries per actor
    private static int[][] savedArrays;
    // five entries per saved actor: index, state, timer, x, y
    private static int[] savedActorInfo;
    private static int scrollX;
    private static int scrollY;
    private static int scrollTileX;
    private static int scrollTileY;
    private static int cursor2Size;
    private static int cursor2Height;
    private static int cursor1Size;
    private static int cursor1Height;
    private static int viewColumns;
    private static int viewRows;
    private static Image bufferImage;
    private static Graphics bufferGraphics;

    /**
     * Each primitive is 7 ints: type, four coordinates, colour, and a flip word with 4 bits per
     * coordinate. Modes 0, 1, 2 and 4 adjust the coordinate; any other mode leaves it unchanged.
     */
    private static void drawPrimitives(Graphics g, int[] ps, int xOffset, int yOffset, int xHigh, int yHigh) {
        int[] vs = new int[4];
        for (int i = 0; i < ps.length; i += 7) {
            for (int j = 0; j < 4; ++j) {
                vs[j] = ps[1 + i + j];
                int flipMode;
                if ((flipMode = ps[6 + i] >> (j << 2) & 0xf) == 0) {
                    vs[j] += 2;
                } else if (flipMode == 1) {
                    // Mirrors within 0..127; for example, 10 becomes 117.
                    vs[j] = 127 - vs[j];
                } else if (flipMode == 2) {
                    vs[j] += yOffset;
                } else if (flipMode == 4) {
                    vs[j] = yOffset + yHigh - vs[j];
                }
            }
            g.setColor(ps[5 + i]);
            switch (ps[0 + i]) {
            case 0:
                g.drawLine(vs[0], vs[1], vs[2], vs[3]);
                break;
            case 1:
                // Corners are inclusive, so (2,3)-(5,3) fills a rectangle 4 wide and 1 high.
                g.fillRect(vs[0], vs[1], vs[2] - vs[0] + 1, vs[3] - vs[1] + 1);
                break;
            }
        }
    }
    public static void captureState() {
        // Each actor takes two bits, so one int holds 16 actors.
        savedState =  new int[5 + Actor.actors.length / 16 + 1];
        savedState[0] = Hero.body.position[0];
        savedState[1] = Hero.body.position[1];
        savedState[2] = 0;
        savedState[3] = 0;
        savedState[4] = -1;
        // The mode is kept only in state 13; otherwise -1 is stored.
        if (Actor.game.state == 13) {
            savedState[4] = Actor.game.config.mode;
        }
        if (Hero.body.moveA != null) {
            if (Hero.body.moveA[0] == 4) {
                savedState[2] = Hero.body.moveA[1];
                savedState[3] = Hero.body.moveB[1];
            } else {
                savedState[3] = Hero.body.moveA[1];
                savedState[2] = Hero.body.moveB[1];
            }
        }
        for (int i = 0; i < Actor.actors.length; ++i) {
            int j = 5 + i / 16;
            // Actor 17 uses word 6, bits 2 and 3. The low bit means flags are nonzero; the high
            // bit means the actor is alive.
            int k = (i << 1) % 32;
            Actor actor;
            if ((actor = Actor.actors[i]) != null) {
                if (actor.flags != 0) {
                    savedState[j] |= 1 << k;
                }
                if (actor.alive) {
                    savedState[j] |= 2 << k;
                }
            }
        }
        savedArrays =  new int[60][];
        savedActorInfo =  new int[150];
        // An index of -1 ends the list that restoreState walks. There are 30 slots.
        for (int i = 0; i < 30; ++i) {
            savedActorInfo[i * 5] = -1;
        }
        int l = 0;
        for (int i = 0; i < Actor.actors.length; ++i) {
            Actor actor;
            if ((actor = Actor.actors[i]) != null && actor.kind == 107 && actor.alive) {
                if ( actor.bounds[7] != -1 ) {
                    // Copies are stored so later changes to the actor's arrays leave the snapshot
                    // unchanged.
                    savedArrays[l << 1] = copyArray(actor.bounds);
                    savedArrays[(l << 1) + 1] = copyArray(((Npc) actor).home);
                    savedActorInfo[l * 5] = i;
                    savedActorInfo[l * 5 + 3] = actor.position[0];
                    savedActorInfo[l * 5 + 4] = actor.position[1];
                    savedActorInfo[l * 5 + 1] = actor.state;
                    savedActorInfo[l * 5 + 2] = actor.stateTimer;
                    ++l;
                }
            }
        }
        copyScoreValues();
    }

    private static int[] copyArray(int[] v) {
        int[] r;
        copyInto(r = new int[v.length], v);
        return r;
    }

    /**
     * Copies b.length entries, so a must be at least as long as b.
     */
    private static void copyInto(int[] a, int[] b) {
        for (int i = 0; i < b.length; ++i) {
            a[i] = b[i];
        }
    }
    private static void restoreState(int[] state) {
        // A null state drops the actor snapshot, so this call and later ones restore no actors.
        if ( state == null) {
            savedArrays = null;
        }
        if (savedArrays != null) {
            int snapIndex;
            // Stops at the first -1 index or after 30 entries.
            for (int i = 0; i < 30 && (snapIndex = savedActorInfo[i * 5]) >= 0; ++i) {
                Actor actor;
                if ((actor = Actor.actors[snapIndex]) != null) {
                    copyInto(actor.bounds, savedArrays[i << 1]);
                    copyInto(((Npc) actor).home, savedArrays[(i << 1) + 1]);
                    actor.position[0] = savedActorInfo[i * 5 + 3];
                    actor.position[1] = savedActorInfo[i * 5 + 4];
                    actor.state = savedActorInfo[i * 5 + 1];
                    actor.stateTimer = savedActorInfo[i * 5 + 2];
                }
            }
        }
    }
    /**
     * Flag 1 is "flags nonzero" and flag 2 is "alive" at capture time, as packed by captureState.
     */
    private static boolean hasFlag(int index, int flag) {
        return (savedState[ 5 + index / 16] >> (index << 1) % 32 & flag) != 0;
    }
    private static void resetCursor() {
        // With -1 set, the next scrollTo redraws the whole view instead of just strips.
        scrollTileX = -1;
        scrollTileY = -1;
        scrollX = -1;
        scrollY = -1;
    }
    static void scrollTo(int id, int cx, int cy) {

        int nx0;
        int ny0;
        int ox0;
        int oy0;
        int nx1;
        int ny1;
        int ox1;
        int oy1;
        // Positions are in pixels and tiles are 8 pixels, so pixel 200 is tile 25.
        int ncx = cx / 8;
        int ncy = cy / 8;
        int ocx = scrollX / 8;
        int ocy = scrollY / 8;
        // Staying in the same tile needs no redraw; only the pixel offset changes.
        if (ncx == scrollTileX && ncy == scrollTileY) {
            scrollX = cx;
            scrollY = cy;
            return;
        }
        // A move of less than one view in both axes leaves most buffered tiles valid. Larger
        // jumps, or the first call after resetCursor, redraw everything.
        if ((scrollTileX != -1 || scrollTileY != -1) && abs(ncx - ocx) < viewColumns && abs(ncy - ocy) < viewRows) {
            // redraw only the newly exposed column strip and row strip
            nx0 = ((cx >= scrollX) ? ocx : ncx);
            ny0 = ((cy >= scrollY) ? ocy : ncy);
            ox0 = (ncx + ocx - nx0);
            oy0 = (ncy + ocy - ny0);
            if (scrollX < cx) {
                nx1 = nx0 + viewColumns;
            } else {
                nx1 = nx0;
            }
            ox1 = (ox0 + (nx1 - nx0));
            if (nx1 == ox1) {
                if (cx > scrollX) {
                    --nx1;
                } else if (cx < scrollX) {
                    ++ox1;
                }
            }
            if (scrollY <= cy) {
                ny1 = oy0;
            } else {
                ny1 = ny0;
            }
            oy1 = (ny1 + viewRows);
            renderRegion(nx1, ny1, ox1, oy1);
            nx1 = ox0;
            ox1 = nx0 + viewColumns;
            if (scrollY < cy) {
                ny0 = ny0 + viewRows;
            }
            if (scrollY < cy) {
                oy0 = oy0 + viewRows;
            }
            if (ny0 == oy0) {
                if (cy > scrollY) {
                    --ny0;
                } else if (cy < scrollY) {
                    ++oy0;
                }
            }
            renderRegion(nx1, ny0, ox1, oy0);
        } else {
            renderRegion(ncx, ncy, ncx + viewColumns, ncy + viewRows);
        }
        scrollTileX = ncx;
        scrollTileY = ncy;
        scrollX = cx;
        scrollY = cy;
    }
    /**
     * Covers the half-open range [x0,x1) by [y0,y1). Equal bounds mean nothing to draw.
     */
    private static void renderRegion(int x0, int y0, int x1, int y1) {
        if (x0 == x1 || y0 == y1) {
            return;
        }
        bufferGraphics.setClip(0, 0, cursor1Size, cursor1Height);
        for (; x0 < x1; x0++) {
            for (int y = y0; y < y1; y++) {
                int index = x0 + y * playColumns;
                // The buffer wraps. With cursor1Size 128, tile 45 (pixel 360) lands at x 104.
                int drawX = (x0 << 3) % cursor1Size;
                int drawY = (y << 3) % cursor1Height;
                // draw every layer, leaving out layer 1 while it is hidden
                for (int layer = 0; layer < tiles; layer++) {
                    if (!hideLayerOne || layer != 1) {
                        drawTileLayer(bufferGraphics, index, drawX, drawY, layer);
                    }
                }
            }
        }
    }
    static void drawMap(Graphics g, int x, int y) {
        int cx = cameraPos[0];
        int cy = cameraPos[1];
        scrollTo(0, cx, cy);
        // The wrapped buffer is shown as four quadrants. With cursor1Size 128 and cx 200, xOff is
        // 72. The west part is 56 wide and shows buffer columns 72..127; the east part is 72 wide
        // and shows columns 0..71.
        int xOff = cx % cursor1Size;
        int yOff = cy % cursor1Height;

        int xWestWidth = cursor1Size - xOff;
        int xEastWidth = cursor1Size - xWestWidth;
        int yNorthHeight = cursor1Height - yOff;
        int ySouthHeight = cursor1Height - yNorthHeight;

        drawImageClipped(g, bufferImage, x, y, xWestWidth, yNorthHeight, x - xOff, y - yOff);
        drawImageClipped(g, bufferImage, x + xWestWidth, y, xEastWidth, yNorthHeight, x + xWestWidth, y - yOff);
        drawImageClipped(g, bufferImage, x, y + yNorthHeight, xWestWidth, ySouthHeight, x - xOff, y + yNorthHeight);
        drawImageClipped(g, bufferImage, x + xWestWidth, y + yNorthHeight, xEastWidth, ySouthHeight, x + xWestWidth, y + yNorthHeight);
    }
    /**
     * Clamps the target rectangle to the screen (cursor2Size by cursor2Height) and skips it when
     * nothing is left.
     */
    private static void drawImageClipped(Graphics g, Image im, int drawX, int drawY, int drawW, int drawH, int imgX, int imgY) {
        if (drawX < 0) {
            drawW += drawX;
            drawX = 0;
        }
        if (drawY < 0) {
            drawH += drawY;
            drawY = 0;
        }
        if (drawX + drawW > cursor2Size) {
            drawW = cursor2Size - drawX;
        }
        if (drawY + drawH > cursor2Height) {
            drawH = cursor2Height - drawY;
        }
        if (drawW <= 0 || drawH <= 0) {
            return;
        }
        if (drawY + drawH < 0) {
            return;
        }
        if (drawY < 0) {
            g.setClip(drawX, 0, drawW, drawH);
        } else {
            g.setClip(drawX, drawY, drawW, drawH);
        }
        // The clip limits which part of the whole image appears.
        g.drawImage(im, imgX, imgY, Graphics.TOP | Graphics.LEFT);
    }

}
