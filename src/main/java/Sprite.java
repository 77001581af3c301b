import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A sprite or a font, read from one library entry. The art is placeholder: a module is a blank
 * rectangle filled in the colour of the current palette with a lighter outline, and a font
 * draws text with the phone's small font in that colour.
 *
 * Entry layout, all counts and sizes unsigned bytes, offsets signed bytes:
 * kind (0 sprite, 1 font); palette count, then R, G, B a palette; module count, then width,
 * height, x, y a module (x, y: its top-left from the point drawModule and paint are given);
 * frame count, then a part count and module, x, y a part (the module's top-left from the frame's
 * anchor); animation count, then a step count and frame, delay (in ticks) a step.
 * A font's module m is the character 32 + m, drawn with its top-left at the point.
 */
public class Sprite {

    /** Appended to typed text while it types. */
    public static String caret = "_";
    /** /comm entry 0, a sprite entry: its palettes are the colours a sprite's own entry lacks. */
    public static byte[] commonData;
    public static Sprite[] cache;
    public static Sprite instance;

    private static Font textFont;

    public int id;
    /** The current palette. */
    public int palette;
    /** Non-zero: the frame drawn instead of the animation's frame. */
    public int overrideFrame;

    private byte[] data;
    private int paletteAt;
    private boolean isFont;
    private int[][] modules = new int[0][];
    private int[][] frames = new int[0][];
    private int[][] anims = new int[0][];
    private int[][] palettes = new int[0][];

    public Sprite() {
    }

    public Sprite(int id) {
        this.id = id;
    }

    /**
     * Reads the entry at offset. The palette colours stay in the loaded bytes until a palette is
     * built from them.
     */
    public void load(byte[] d, int offset) {
        data = d;
        palettes = new int[0][];
        isFont = d[offset] == 1;
        paletteAt = offset + 2;
        int at = paletteAt + (d[offset + 1] & 0xff) * 3;
        modules = new int[d[at++] & 0xff][];
        for (int i = 0; i < modules.length; i++, at += 4) {
            modules[i] = new int[] {d[at] & 0xff, d[at + 1] & 0xff, d[at + 2], d[at + 3]};
        }
        frames = new int[d[at++] & 0xff][];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new int[(d[at++] & 0xff) * 3];
            for (int j = 0; j < frames[i].length; j++) {
                frames[i][j] = j % 3 == 0 ? d[at++] & 0xff : d[at++];
            }
        }
        anims = new int[d[at++] & 0xff][];
        for (int i = 0; i < anims.length; i++) {
            anims[i] = new int[(d[at++] & 0xff) * 2];
            for (int j = 0; j < anims[i].length; j++) {
                anims[i][j] = d[at++] & 0xff;
            }
        }
    }

    /**
     * Builds palette p for modules first to last (last -1: to the end) in colour rgb (-1: the
     * entry's colour p, or commonData's). A module outside a built palette's range, or a palette
     * that was never built, draws in palette 0.
     */
    public void buildPalette(int p, int first, int last, int rgb) {
        if (p >= palettes.length) {
            int[][] grown = new int[p + 1][];
            System.arraycopy(palettes, 0, grown, 0, palettes.length);
            palettes = grown;
        }
        palettes[p] = new int[] {rgb == -1 ? baseColour(p) : rgb, first, last < 0 ? Integer.MAX_VALUE : last};
    }

    /**
     * Finishes setup: every palette of the entry not built yet is built for all modules.
     */
    public void init() {
        int count = data == null ? 0 : data[paletteAt - 1] & 0xff;
        for (int p = 0; p < count; p++) {
            if (p >= palettes.length || palettes[p] == null) {
                buildPalette(p, 0, -1, -1);
            }
        }
    }

    /**
     * Frees the loaded bytes. The parsed art and the built palettes stay, so the sprite still
     * draws; palettes built later take commonData's colours.
     */
    public void release() {
        data = null;
    }

    /**
     * A frame's tick: the placeholder art has nothing that changes by itself.
     */
    public void update() {
    }

    public int getFrameCount(int anim) {
        return anims[anim].length / 2;
    }

    public int getFrameDelay(int anim, int step) {
        return anims[anim][step * 2 + 1];
    }

    /**
     * Draws step number step of animation anim with its anchor at (x + dx, y + dy). Flags 1 and 2
     * mirror the parts left-right and up-down around the anchor.
     */
    public void drawFrame(Graphics g, int anim, int step, int x, int y, int flags, int dx, int dy) {
        paintFrame(g, overrideFrame != 0 ? overrideFrame : anims[anim][step * 2], x, y, flags, dx, dy);
    }

    /**
     * Draws frame with its anchor at (x + dx, y + dy); flags as in drawFrame.
     */
    public void paintFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
        for (int i = 0; i < frames[frame].length; i += 3) {
            drawPart(g, frames[frame], i, x + dx, y + dy, flags);
        }
    }

    /**
     * Draws part number part of frame. A font has no frames: part is its module (a character).
     */
    public void paintModuleFrame(Graphics g, int frame, int part, int x, int y, int flags, int dx, int dy) {
        if (isFont) {
            drawModule(g, part, x, y, flags, dx, dy);
        } else {
            drawPart(g, frames[frame], part * 3, x + dx, y + dy, flags);
        }
    }

    /**
     * Draws a module alone at (x + dx, y + dy), placed by its own x, y. A blank rectangle looks
     * the same mirrored, so flags do not move it.
     */
    public void drawModule(Graphics g, int module, int x, int y, int flags, int dx, int dy) {
        if (isFont) {
            drawString(g, String.valueOf((char) (32 + module)), x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
        } else {
            fill(g, module, x + dx + modules[module][2], y + dy + modules[module][3]);
        }
    }

    /**
     * Draws tile (a module) of a tile layer in the 8x8 cell at (x, y).
     */
    public void paint(Graphics g, int tile, int x, int y, int flags) {
        drawModule(g, tile, x, y, flags, 0, 0);
    }

    private void drawPart(Graphics g, int[] f, int i, int x, int y, int flags) {
        int m = f[i];
        int w = modules[m][0];
        int h = modules[m][1];
        fill(g, m, x + ((flags & 1) != 0 ? -f[i + 1] - w : f[i + 1]), y + ((flags & 2) != 0 ? -f[i + 2] - h : f[i + 2]));
    }

    private void fill(Graphics g, int m, int x, int y) {
        int c = colour(m);
        g.setColor(c);
        g.fillRect(x, y, modules[m][0], modules[m][1]);
        g.setColor((c >> 1 & 0x7f7f7f) + 0x808080);
        g.drawRect(x, y, modules[m][0] - 1, modules[m][1] - 1);
    }

    private int colour(int m) {
        int[] p = palette >= 0 && palette < palettes.length ? palettes[palette] : null;
        if (p == null || m < p[1] || m > p[2]) {
            p = palettes.length > 0 ? palettes[0] : null;
        }
        return p != null ? p[0] : baseColour(0);
    }

    private int baseColour(int p) {
        if (data != null && p < (data[paletteAt - 1] & 0xff)) {
            return rgb(data, paletteAt + p * 3);
        }
        if (commonData != null && p < (commonData[1] & 0xff)) {
            return rgb(commonData, 2 + p * 3);
        }
        return 0xffffff;
    }

    private static int rgb(byte[] d, int i) {
        return (d[i] & 0xff) << 16 | (d[i + 1] & 0xff) << 8 | d[i + 2] & 0xff;
    }

    private static Font font() {
        if (textFont == null) {
            textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        return textFont;
    }

    /**
     * Draws the text, split at '\n', in the palette's colour. The anchor places the whole block:
     * TOP, VCENTER or BOTTOM (none: TOP), and each line LEFT, HCENTER or RIGHT (none: LEFT).
     */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawLines(g, s, x, y, anchor, 0);
    }

    /**
     * As drawString, but only the last maxLines lines (0: all), so typed text scrolls up.
     */
    public void drawLines(Graphics g, String s, int x, int y, int anchor, int maxLines) {
        String[] lines = split(glyphs(s));
        int first = maxLines > 0 && lines.length > maxLines ? lines.length - maxLines : 0;
        int h = font().getHeight();
        int top = y;
        if ((anchor & Graphics.BOTTOM) != 0) {
            top -= (lines.length - first) * h;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            top -= (lines.length - first) * h / 2;
        }
        g.setFont(font());
        g.setColor(colour(0));
        for (int i = first; i < lines.length; i++, top += h) {
            int left = x;
            if ((anchor & Graphics.RIGHT) != 0) {
                left -= font().stringWidth(lines[i]);
            } else if ((anchor & Graphics.HCENTER) != 0) {
                left -= font().stringWidth(lines[i]) / 2;
            }
            g.drawString(lines[i], left, top, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the text wrapped to 120 px.
     */
    public void drawWrapped(Graphics g, String s, int x, int y, int anchor) {
        drawString(g, wrapText(s, 120), x, y, anchor);
    }

    /**
     * Breaks lines at spaces, or inside a word wider than width, so no line is wider than width.
     */
    public String wrapText(String s, int width) {
        StringBuffer b = new StringBuffer(s);
        int start = 0;
        int space = -1;
        for (int i = 0; i < b.length(); i++) {
            char c = b.charAt(i);
            if (c == '\n') {
                start = i + 1;
                space = -1;
            } else if (c == ' ') {
                space = i;
            } else if (i > start && textWidth(b.toString().substring(start, i + 1)) > width) {
                if (space > start) {
                    b.setCharAt(space, '\n');
                    start = space + 1;
                } else {
                    b.insert(i, '\n');
                    start = ++i;
                }
                space = -1;
            }
        }
        return b.toString();
    }

    public int textHeight(String s) {
        return split(s).length * font().getHeight();
    }

    /**
     * The width of the widest line.
     */
    public int textWidth(String s) {
        String[] lines = split(glyphs(s));
        int w = 0;
        for (int i = 0; i < lines.length; i++) {
            w = Math.max(w, font().stringWidth(lines[i]));
        }
        return w;
    }

    /**
     * Characters 127 and 128 are the font's arrow glyphs, shown as '<' and '>'.
     */
    private static String glyphs(String s) {
        return s.replace('\u007f', '<').replace('\u0080', '>');
    }

    private static String[] split(String s) {
        int n = 1;
        for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1)) {
            n++;
        }
        String[] lines = new String[n];
        for (int i = 0; i < n; i++) {
            int j = s.indexOf('\n');
            lines[i] = j < 0 ? s : s.substring(0, j);
            s = s.substring(j + 1);
        }
        return lines;
    }
}
