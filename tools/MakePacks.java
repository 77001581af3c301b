/*
 * Builds the game's binary resource packs from code and writes them to the output folder: p (a
 * small palette sprite and loading strings), comm (a palette sprite, the menu messages, 82 help
 * lines and the credits), sound (a byte table and ten generated WAV tones), sp, and the sprite
 * banks s1 to s8. The sprites come from sprite(), which writes the palette, modules, frames and
 * animations in turn. spriteFor supplies each id's data, and THRESHOLDS splits the 56 sprites into
 * banks. Every pack passes through lib, which puts the offset table in front, and then through
 * write, which stores it under a fixed name. Each run rewrites every file.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the game's resource packs (placeholder art, sounds and texts) into the folder given as
 * the first argument: java tools/MakePacks.java src/main/resources
 *
 * A pack: little-endian 16-bit count N, N little-endian 32-bit offsets (the first 0), then the
 * entries; entry i spans offsets i to i + 1. A string pack: records of a little-endian 16-bit
 * byte length and that many UTF-8 bytes. The sprite entry layout is described in Sprite.
 */
public class MakePacks {

    /**
     * The first sprite id of each bank s1 to s8. Bank k holds ids THRESHOLDS[k] up to the next
     * threshold minus one, so s3 holds ids 2 to 9. The values must rise, or a bank's array length
     * in main goes negative.
     */
    static final int[] THRESHOLDS = {0, 1, 2, 10, 17, 22, 27, 42};
    /**
     * The base colour of each sprite id, cycled by id % 8. spriteFor derives a lighter second
     * palette colour from it.
     */
    static final int[] HUES = {0x3070c0, 0x40a040, 0xc06030, 0xa040a0, 0x30a0a0, 0xa0a030, 0x6060c0, 0xc04060};

    /**
     * A string's position here is its record number in comm's second entry, so inserting a line
     * shifts every later one. Repeats such as "Select" are separate records.
     */
    static final String[] MESSAGES = {
        "Loading...", "Select", "Back", "Resume", "Help", "Exit", "Restart", "Main menu",
        "Enable sound?", "OK", "Select", "Retry from checkpoint", "Restart level", "Continue", "New game", "Skip",
        "More games", "High scores", "Reset progress", "Options", "Restart the level?", "Back to the main menu?", "Quit the game?", "Erase saved progress?",
        "About", "Thanks! Now try Hard.", "Progress erased.", "Difficulty", "Easy", "Normal", "Hard", "Expert",
        "Sound", "Difficulty", "On", "Off", "Paused", "Level", "Chapter", "Checkpoint",
        "Mission complete", "Results", "Time", "Kills", "Retries", "Bonus", "Score", "Best",
        "Bronze", "Silver", "Gold", "Part 1: The Coast", "Part 2: The Town", "Part 3: The Fort", "Beach Head", "Coast Road",
        "Old Bridge", "Town Square", "Rail Yard", "Fort Gate", "Inner Fort", "Last Stand", "Objective", "Enemies",
        "Vehicle", "Ammo", "Health", "Grenades", "Keys", "Lives", "Failed: Beach Head", "Failed: Coast Road",
        "Failed: Old Bridge", "Failed: Town Square", "Failed: Rail Yard", "Failed: Fort Gate", "Failed: Inner Fort", "Failed: Last Stand",
        "Use the arrow keys to move and climb.", "Press 5 or Fire to shoot.",
        "Enemies drop ammo and health. Walk over them to pick them up.", "Walk up to a vehicle and press 5 to ride it.",
        "Vehicles are strong, but they can break. Get out before they do.", "Checkpoints save your place in the level.",
        "Finish a level fast and with few retries for a better score.", "Scores earn medals: bronze, silver and gold.",
        "Each difficulty opens after you finish the one before it.", "Use the left soft key to pause the game.",
        "Read the hints: they tell you where to go.", "Beat the boss at the end of each part.",
        "Game over", "Get ready", "Go!", "Time up", "Level complete", "Saving...",
        "High scores", "Rank", "Name", "More games", "Press any key", "New record!",
        "Checkpoint reached", "Ammo full", "Health full", "Out of ammo", "Hold on!", "Well done!",
        "Try again", "Next level", "Level locked", "Sound on", "Sound off",
        "The war is over and the soldiers go home. The coast is quiet again. You made it.",
        "Total", "Get the full game?", "Download now?", "Yes", "No",
        "Pick a difficulty. Each one opens when you finish the one before it.",
        "Peace at last.", "Congratulations!", "Welcome! Your progress is saved as you play.", "Demo", "Full version",
        "The boss is down! The way ahead is open."
    };

    static final String[] HINTS = {
        "Use the arrow keys to move.", "Press 5 to shoot.", "Jump over the gap.", "Climb the ladder.",
        "Watch out for mines.", "Enemies ahead!", "Take cover behind the wall.", "Pick up the ammo box.",
        "Health here.", "Find the key to open the gate.", "The gate is open.", "Ride the jeep across.",
        "Get out of the vehicle here.", "Destroy the tower.", "Free the prisoners.", "Follow the road.",
        "A sniper is watching.", "Go back, you missed something.", "Checkpoint reached.", "Hurry up!",
        "The bridge is out.", "Use the boat.", "Hit the boss from behind.", "Almost there!"
    };

    // Help lines 24 to 40: the scene dialogs (a leading newline makes showMessage type them out):
    // each level's intro and end, then the boss.
    static final String[] DIALOGS = {
        "Sergeant: Welcome ashore. Follow the road east and clear the beach.", "Good work. The coast road is next.",
        "Take the jeep by the road and drive through.", "The road is clear. On to the old bridge.",
        "Cross the bridge. Their commander holds the bunker.", "The bridge is ours.",
        "Snipers in the town. Keep to cover.", "The town is free.", "Clear the rail yard.", "The yard is ours.",
        "Cross the moat at the gate.", "We are through the gate.", "Work through the fort's walls.",
        "The inner fort has fallen.", "The last stand. Take the helicopter.", "It is over. Well done, soldier.",
        "Commander: You will not cross this bridge!"
    };

    // Help lines 41 on: the levels' prompts for their scripts' events (see MakeLevels).
    static final String[] PROMPTS = {
        "Press 5 now!", "Pull him back: walk away from him. Fire lets go.", "Caught on the rails!",
        "Press 7 now!", "Incoming! Take cover!", "Stay close, I'm with you."
    };

    public static void main(String[] args) throws Exception {
        // With no argument the default resource folder is used. mkdirs leaves a folder that
        // already exists as it is.
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        int[] textColours = {0xffffff, 0xffe070, 0x909090, 0xff8000, 0xe0f0ff, 0x90ff90};
        // Pack p gets a kind-1 sprite with two colours and four strings of its own, kept apart
        // from comm's messages.
        write(dir, "p", lib(font(0xffffff, 0xffe070), strings("Loading...", "Select", "Back", "Please wait")));
        // The index range decides each help line: 24 to 40 are the dialogs with a leading newline,
        // 41 to 46 the prompts, and the rest come from HINTS wrapped round.
        String[] hints = new String[82];
        for (int i = 0; i < hints.length; i++) {
            hints[i] = i >= 24 && i < 24 + DIALOGS.length ? "\n" + DIALOGS[i - 24]
                : i >= 41 && i < 41 + PROMPTS.length ? PROMPTS[i - 41] : HINTS[i % HINTS.length];
        }
        // comm holds four entries in a fixed order: a palette-only sprite with the six text
        // colours, the messages, the help lines and the 83 credit lines.
        write(dir, "comm", lib(sprite(0, textColours, new int[0][], new int[0][], new int[0][]), strings(MESSAGES), strings(hints), strings(credits())));
        byte[][] sound = new byte[11][];
        // Entry 0 is a raw ten-byte table written as it is, so tone i sits at entry i + 1.
        sound[0] = new byte[] {5, 5, 5, 5, 1, 2, 2, 3, 3, 1};
        for (int i = 0; i < 10; i++) {
            // The tones rise 60 Hz a step from 300 Hz. The first four last 300 ms and the rest 120
            // ms, so sound 10 is 840 Hz and 960 samples long.
            sound[i + 1] = wave(300 + i * 60, i < 4 ? 300 : 120);
        }
        write(dir, "sound", lib(sound));
        // sp is a two-colour sprite. Its frame 0 places six modules as module, x, y triples and
        // its frame 1 places module 6 alone. Its two animations show frames 0 and 1.
        write(dir, "sp", lib(sprite(0, new int[] {0x182838, 0x0c1420},
            new int[][] {{130, 130, 0, 0}, {120, 30, 0, 0}, {4, 4, 0, 0}, {4, 4, 0, 0}, {4, 4, 0, 0}, {4, 4, 0, 0}, {130, 65, 0, 0}},
            new int[][] {{0, -65, -65, 1, -60, -55, 2, -56, -20, 3, 52, -20, 4, -56, -14, 5, 52, -14}, {6, -65, -13}},
            new int[][] {{0, 1}, {1, 1}})));
        // All 56 sprites are built first and then sliced, so a sprite's entry index in its bank is
        // its id minus that bank's threshold.
        byte[][] all = new byte[56][];
        for (int id = 0; id < 56; id++) {
            all[id] = spriteFor(id);
        }
        for (int k = 0; k < 8; k++) {
            // The last bank has no next threshold, so it runs to id 55 and holds 14 sprites.
            int end = k < 7 ? THRESHOLDS[k + 1] : 56;
            byte[][] bank = new byte[end - THRESHOLDS[k]][];
            System.arraycopy(all, THRESHOLDS[k], bank, 0, bank.length);
            write(dir, "s" + (k + 1), lib(bank));
        }
    }

    /**
     * Ids 40 and 42 to 47 are built by hand, with 42 and 45 built as fonts. Every other id falls
     * through to the default rectangle.
     */
    static byte[] spriteFor(int id) {
        int c = HUES[id % HUES.length];
        // The second colour halves each channel and adds 0x80. The mask clears the bits shifted in
        // from the channel above, so no channel can carry: 0x3070c0 gives 0x98b8e0.
        int[] pal = {c, (c >> 1 & 0x7f7f7f) + 0x808080, 0xd04040, 0x4060d0};
        if (id == 42) {
            return font(0xffffff, 0xffe070, 0x909090, 0xff8000, 0xe0f0ff, 0x90ff90);
        } else if (id == 45) {
            return font(0xffe040, 0xffffff, 0x909090, 0x60c0ff);
        } else if (id == 40) {
            // There are 13 modules, mostly 8 by 8 with a bottom-centre anchor, except 7, 8 and 12.
            // Only frame 0 exists, so all eight animations show it.
            int[][] m = new int[13][];
            for (int i = 0; i < 13; i++) {
                m[i] = new int[] {8, 8, -4, -8};
            }
            m[7] = new int[] {3, 4, 0, -4};
            m[8] = new int[] {10, 8, -5, -8};
            m[12] = new int[] {130, 11, -65, -11};
            return sprite(0, new int[] {0x304050, 0x506070, 0xd04040, 0x4060d0}, m, new int[][] {{0, -4, -8}}, repeat(8, new int[] {0, 4}, new int[0][]));
        } else if (id == 43) {
            int[][] f = new int[7][];
            // Frames 0 to 5 each place module 0 as a bar and module 2 at x -45, -5 or 35, chosen
            // by i % 3, so frames 0 and 3 match.
            for (int i = 0; i < 6; i++) {
                f[i] = new int[] {0, -60, -3, 2, -45 + i % 3 * 40, -12};
            }
            f[6] = new int[] {1, -60, -47};
            return sprite(0, new int[] {0x204860, 0x3070a0, 0xd04040, 0x4060d0}, new int[][] {{120, 3, -60, -3}, {120, 43, -60, -47}, {6, 6, -3, -3}},
                f, repeat(8, new int[] {0, 10}, new int[][] {{0, 10}, {1, 10}, {2, 10}}));
        } else if (id == 44) {
            int[][] m = {{6, 6, -3, -3}, {20, 12, -10, -26}, {40, 24, -20, -32}, {60, 36, -30, -38}, {80, 48, -40, -44}};
            int[][] f = new int[6][];
            f[0] = new int[] {0, -3, -3};
            f[1] = new int[] {0, -2, -3};
            // Frames 2 to 5 place modules 1 to 4 at the offsets read from m, so frames and modules
            // stay in step.
            for (int i = 1; i < 5; i++) {
                f[i + 1] = new int[] {i, m[i][2], m[i][3]};
            }
            int[][] a = repeat(41, new int[] {0, 3, 1, 3}, new int[][] {});
            // Animation 4 steps through the growing frames 2 to 5, three counts each, and
            // animation 5 holds the largest.
            a[4] = new int[] {2, 3, 3, 3, 4, 3, 5, 3};
            a[5] = new int[] {5, 8};
            return sprite(0, new int[] {0xffd040, 0xffffff, 0xd04040, 0x4060d0}, m, f, a);
        } else if (id == 46) {
            // the medals, 4 to 6 px, below and centred on the anchor: beside the Score row, clear
            // of the Bonus row's value above it
            return sprite(0, new int[] {0xc0a030, 0xe0e0e0, 0xd04040, 0x4060d0}, new int[][] {{4, 4, -2, 3}, {5, 5, -2, 3}, {6, 6, -3, 3}},
                new int[][] {{0, -2, 3}, {1, -2, 3}, {2, -3, 3}}, new int[][] {{0, 4}, {1, 4}, {2, 4}});
        } else if (id == 47) {
            int[][] m = new int[11][];
            m[0] = new int[] {3, 7, -2, -3};
            m[1] = new int[] {2, 3, 1, -1};
            m[2] = new int[] {6, 6, -3, -3};
            int[][] f = new int[12][];
            f[0] = new int[] {0, -2, -3, 1, 1, -1};
            f[1] = new int[] {0, -1, -3, 1, -3, -1};
            f[2] = new int[] {2, -3, -3};
            // An empty frame: its placement count is 0, so animation 51 blinks by alternating
            // frames 2 and 3.
            f[3] = new int[0];
            for (int i = 0; i < 5; i++) {
                // Modules 3 to 7 are bars 24 to 120 px wide, centred on the anchor. Frames 4 to 8
                // place one each, and animation 12 grows through them.
                m[3 + i] = new int[] {24 * (i + 1), 12, -12 * (i + 1), -6};
                f[4 + i] = new int[] {3 + i, -12 * (i + 1), -6};
            }
            for (int i = 0; i < 3; i++) {
                // Modules 8 to 10 are bands 40, 80 and 120 px wide, 44 px above the anchor.
                // Animation 39 shows them in turn, and animation 40 holds the widest.
                m[8 + i] = new int[] {40 * (i + 1), 10, -20 * (i + 1), -44};
                f[9 + i] = new int[] {8 + i, -20 * (i + 1), -44};
            }
            int[][] a = repeat(52, new int[] {2, 4}, new int[][] {});
            a[12] = new int[] {4, 1, 5, 1, 6, 1, 7, 1, 8, 1};
            a[39] = new int[] {9, 3, 10, 3, 11, 3};
            a[40] = new int[] {11, 8};
            a[49] = new int[] {0, 4};
            a[50] = new int[] {1, 4};
            a[51] = new int[] {2, 5, 3, 5};
            return sprite(0, new int[] {0xe0a020, 0xffe070, 0xd04040, 0x4060d0}, m, f, a);
        }
        // The default: a rectangle 8 to 16 px, its bottom centre on the anchor, and a small square;
        // eight animations, the hero's (0) up to 108, the level's end, and the marker's (16) up to
        // 19, the keys 0 to 9 from 10 on.
        int w = 8 + id * 3 % 9;
        // The width is 8, 11 or 14 px, because id * 3 % 9 is 0, 3 or 6. The height runs from 8 to
        // 16, so id 5 gives 14 by 15.
        int h = 8 + id * 5 % 9;
        int[][] f = new int[id == 4 ? 67 : 4][];
        for (int i = 0; i < f.length; i++) {
            // Odd frames sit one pixel higher, so alternating frames 0 and 1 makes the body bob.
            f[i] = new int[] {0, -w / 2, -h - i % 2};
        }
        f[2] = new int[] {1, -2, -4};
        f[3] = new int[] {0, -w / 2, -h, 1, -2, -h - 4};
        // Sprite 4 has 67 frames. Frames 4 to 65 keep the bob pattern, and frame 66 shows the 12
        // px square.
        if (id == 4) {
            f[66] = new int[] {2, -6, -6};
        }
        return sprite(0, pal, new int[][] {{w, h, -w / 2, -h}, {4, 4, -2, -4}, {12, 12, -6, -6}}, f,
            repeat(id == 0 ? 109 : id == 16 ? 20 : 8, new int[] {0, 4, 1, 4}, new int[][] {{0, 4, 1, 4}, {2, 4, 3, 4}}));
    }

    /** count animations: the given ones first, then copies of fill. */
    static int[][] repeat(int count, int[] fill, int[][] first) {
        // Every filled slot shares the one fill array, so changing its contents later changes all
        // of those slots. Assigning a new array to a slot, as the callers do, touches only that
        // slot.
        int[][] a = new int[count][];
        for (int i = 0; i < count; i++) {
            a[i] = i < first.length ? first[i] : fill;
        }
        return a;
    }

    static byte[] font(int... colours) {
        // This writes kind 1 and a palette only, so the module, frame and animation counts are all
        // written as zero.
        return sprite(1, colours, new int[0][], new int[0][], new int[0][]);
    }

    static byte[] sprite(int kind, int[] pal, int[][] modules, int[][] frames, int[][] anims) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Each value goes through write(int), which keeps only the low 8 bits. Offsets from -128
        // to 127 and sizes up to 255 fit, and each count must stay below 256.
        o.write(kind);
        o.write(pal.length);
        for (int c : pal) {
            // Colours go out red, green, blue, the high byte first.
            o.write(c >> 16);
            o.write(c >> 8);
            o.write(c);
        }
        o.write(modules.length);
        for (int[] m : modules) {
            for (int v : m) {
                o.write(v);
            }
        }
        o.write(frames.length);
        for (int[] f : frames) {
            // The placement count is the array length over three, so a frame must hold whole
            // module, x, y triples. Animations likewise hold pairs whose first value is a frame
            // index.
            o.write(f.length / 3);
            for (int v : f) {
                o.write(v);
            }
        }
        o.write(anims.length);
        for (int[] a : anims) {
            o.write(a.length / 2);
            for (int v : a) {
                o.write(v);
            }
        }
        return o.toByteArray();
    }

    static String[] credits() {
        String[] roles = {"Programming", "Art", "Sound", "Levels", "Testing", "Production"};
        // There are 83 lines: the title and game name, eleven per role (a blank, the role, nine
        // members), then a blank and the MIDP line at 68 and 69. Blanks fill 70 to 81, and the
        // closing line sits at 82.
        String[] c = new String[83];
        c[0] = "Credits";
        c[1] = "Action Game";
        int i = 2;
        for (String r : roles) {
            c[i++] = "";
            c[i++] = r;
            for (int j = 1; j <= 9; j++) {
                c[i++] = "Team member " + j;
            }
        }
        c[i++] = "";
        c[i++] = "Made with MIDP 2.0";
        while (i < 82) {
            c[i++] = "";
        }
        c[82] = "Thanks for playing!";
        return c;
    }

    static byte[] strings(String... s) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (String t : s) {
            byte[] b = t.getBytes(StandardCharsets.UTF_8);
            // The length goes out low byte then high byte, the same order as le(o, n, 2).
            o.write(b.length);
            o.write(b.length >> 8);
            o.write(b, 0, b.length);
        }
        return o.toByteArray();
    }

    /** A quiet tone: 8 kHz, 8-bit mono PCM, ms long, a square wave of hz fading out. */
    static byte[] wave(int hz, int ms) {
        // This is the sample count at 8000 Hz, one byte each: 300 ms gives 2400.
        int n = 8000 * ms / 1000;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write("RIFF".getBytes(), 0, 4);
        // The RIFF size counts everything after its own field, that is the 36 header bytes that
        // follow plus the n data bytes.
        le(o, 36 + n, 4);
        o.write("WAVEfmt ".getBytes(), 0, 8);
        le(o, 16, 4);
        // Format 1 is PCM and there is one channel. The byte rate equals the sample rate, and the
        // block align is 1, because each sample is one byte.
        le(o, 1, 2);
        le(o, 1, 2);
        le(o, 8000, 4);
        le(o, 8000, 4);
        le(o, 1, 2);
        le(o, 8, 2);
        o.write("data".getBytes(), 0, 4);
        le(o, n, 4);
        for (int i = 0; i < n; i++) {
            // The amplitude falls linearly from 24 towards 0 over the tone.
            int amp = 24 * (n - i) / n;
            // i * hz * 2 / 8000 goes up by one every half period, so its parity flips the sign, at
            // 300 Hz about every 13 samples. 128 is silence in unsigned 8-bit PCM, so the samples
            // span 104 to 152.
            o.write(128 + (i * hz * 2 / 8000 % 2 == 0 ? amp : -amp));
        }
        return o.toByteArray();
    }

    /**
     * This writes the lowest byte first, the given number of bytes, and drops the higher ones.
     */
    static void le(ByteArrayOutputStream o, int v, int bytes) {
        for (int i = 0; i < bytes; i++) {
            o.write(v >> 8 * i);
        }
    }

    static byte[] lib(byte[]... entries) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // The count written is the number of offsets, one more than the entries, because the last
        // offset marks the end: entries of 3 and 5 bytes give count 3 and offsets 0, 3 and 8.
        le(o, entries.length + 1, 2);
        int at = 0;
        for (int i = 0; i <= entries.length; i++) {
            le(o, at, 4);
            // A null entry adds no bytes, so its start and end offsets match and it reads as
            // empty.
            at += i < entries.length && entries[i] != null ? entries[i].length : 0;
        }
        for (byte[] e : entries) {
            if (e != null) {
                o.write(e, 0, e.length);
            }
        }
        return o.toByteArray();
    }

    static void write(File dir, String name, byte[] b) throws Exception {
        // try-with-resources closes the file even when the write fails, and a file that already
        // exists is overwritten.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(b);
        }
    }
}
