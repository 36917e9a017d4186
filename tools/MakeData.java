// MakeData: writes the placeholder game data read by package unnamed.
// Output: src/main/resources/unnamed/{data.bin,0.dat,0.map}, src/main/resources/e_menu_text.txt
// (the labels the 0.dat menu block indexes), the PNG placeholders at the resource root (/N.png,
// /7a.png, /fb*.png; single-colour, 8-bit paletted) and silent MIDI files s0.mid to s13.mid.
// Run from the repository root with Java 17:  java tools/MakeData.java
// Formats: as GameCanvas reads them (readData, loadMenu, loadMapRef, loadImageRef, pasteSprite).

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class MakeData {
    static final Path RES = Path.of("src/main/resources");
    static final Path PKG = RES.resolve("unnamed");

    // ---------------------------------------------------------------- data.bin (612 words)
    static final int[] data = new int[612];
    static final boolean[] used = new boolean[612];

    static void word(int off, int value) {
        if (used[off]) throw new IllegalStateException("word " + off + " written twice");
        used[off] = true;
        data[off] = value;
    }
    static void word(int off, int hi, int lo) { word(off, hi << 16 | (lo & 0xFFFF)); }

    // IMGREF: slot << 16 | refcount 0 ; file id -> "/<file>.png"
    static void imgRef(int off, int slot, int file) { word(off, slot, 0); word(off + 1, 0, file); }

    // SPRITE: xoff|yoff ; w|h ; imgref|ox ; oy|0  (always the sheet's top-left corner here)
    static void sprite(int off, int w, int h, int ref) {
        word(off, 0, 0); word(off + 1, w, h); word(off + 2, ref, 0); word(off + 3, 0, 0);
    }

    static final int R_LOAD = 0, R_MENU = 6, R_SPLASH = 18, R_STORY = 34, R_GAME = 40, R_TILES = 348;
    static final int MAP = 346, DATREF = 350, MENU = 356, SEQ = 602, ACTOR = 608;
    // Animations: frameTable rows 0..2 (initLoading) and 601 (actor 2's extra animation).
    static final int[] ANIMS = {358, 411, 430, 449, 468, 487, 506, 525, 544, 563, 582, 601};

    static void buildData() {
        imgRef(R_LOAD, 2, 2);       sprite(2, 16, 24, R_LOAD);          // "please wait" (paint)
        imgRef(R_MENU, 4, 4);       sprite(8, 128, 160, R_MENU);        // menu background
        sprite(14, 64, 64, R_MENU);                                     // sound prompt picture (menu 9)
        imgRef(R_SPLASH, 5, 5);                                         // splash logos
        for (int s : new int[] {20, 26, 30}) sprite(s, 64, 32, R_SPLASH);
        imgRef(R_STORY, 6, 6);      sprite(36, 32, 32, R_STORY);        // intro screen picture
        imgRef(R_GAME, 0, 7);                                           // every in-game sprite
        // 42..86, 110..150, 158..174, 214..266, 282..306: the fixed ids and the actionCodes,
        // iconIds, iconsA and iconsB tables, all SPRITE records of 16x16.
        int[][] runs = {{42, 86}, {110, 150}, {158, 174}, {214, 266}, {282, 306}};
        for (int[] run : runs)
            for (int s = run[0]; s <= run[1]; s += 4) sprite(s, 16, 16, R_GAME);

        word(MAP, 16, 22);                                   // 16 x 22 tiles
        word(MAP + 1, 0 << 24 | 0 << 16 | R_TILES);          // map slot 0 ("0.map"), count 0, tileset
        imgRef(R_TILES, 7, 1);                               // tileset /1.png, 8 x 2 cells of 16x16
        word(DATREF, 0, 0);                                  // "0.dat", count 0
        word(MENU, 0);                                       // menu block at byte 0 of 0.dat
        word(MENU + 1, 0, DATREF);

        for (int a : ANIMS) word(a, SEQ, 0);                 // every animation plays sequence 602
        word(SEQ, 1, SEQ + 1);                               // 1 frame: 603
        word(SEQ + 1, 200);                                  // frame 603: 200 ms
        word(SEQ + 2, SEQ + 3, SEQ + 4);                     // parts 605, positions 606
        word(SEQ + 3, 1, ACTOR);                             // 1 part: sprite 608
        word(SEQ + 4, 1, SEQ + 5);                           // 1 position: word 607
        word(SEQ + 5, 0);                                    // dx 0, dy 0
        sprite(ACTOR, 16, 16, R_GAME);
    }

    // ---------------------------------------------------------------- 0.dat menu block
    // Labels (e_menu_text.txt, one per line); the menu block below indexes them.
    static final String[] MENU_TEXT = {
        "MENU", "PLAY", "OPTIONS", "BEST SCORE", "HELP", "CREDITS", "EXIT", "CONTINUE",   // 0-7
        "NEW GAME", "START AT LEVEL 2", "BACK",                                             // 8-10
        "KEY HINTS: ON", "KEY HINTS: OFF", "SOUND: ON", "SOUND: OFF", "RESET SCORE",        // 11-15
        "YES", "NO", "EXIT GAME?", "RESET SCORE?", "QUIT TO MENU?", "OVERWRITE SAVE?",      // 16-21
        "ENABLE SOUND?", "PAUSE", "RESUME", "QUIT", "LEVEL SELECT",                         // 22-26
        "LEVEL 1", "LEVEL 2", "LEVEL 3", "LEVEL 4", "LEVEL 5", "LEVEL 6",                    // 27-32
        "LEVEL 7", "LEVEL 8", "LEVEL 9", "LEVEL 10", "LEVEL 11", "LEVEL 12",                // 33-38
        "NEW GAME?",                                                                        // 39
    };
    static final int SEL = 2, HIDE = 0;   // item flags: 2 selectable, 0 hidden

    static int[] item(int label, int cmd, int param, int flags) { return new int[] {label, cmd, param, flags}; }
    static int[] item(int label, int cmd) { return item(label, cmd, 0, SEL); }

    // Menu j = {title label, items...}. Commands are those of processCommand; 119 = back.
    // Items 0/1 of menu 3 and 1/2 of menu 10 are shown by updateKeyHintsOption (key hints),
    // items 2/3 of menu 3 and 3/4 of menu 10 by updateSoundOption (sound).
    // Menus 4-8 open with item 1 ("NO") selected.
    static Object[][] menus() {
        Object[] levels = new Object[14];
        levels[0] = 26;
        for (int i = 0; i < 12; i++) levels[i + 1] = item(27 + i, 130 + i);
        levels[13] = item(10, 119);
        return new Object[][] {
            /* 0 root        */ {0, item(1, 101), item(2, 103), item(3, 102), item(4, 104), item(5, 105), item(6, 80, 5, SEL)},
            /* 1 play        */ {1, item(7, 106), item(8, 100), item(9, 107), item(10, 119)},
            /* 2 unused      */ {0, item(10, 119)},
            /* 3 options     */ {2, item(11, 111), item(12, 112, 0, HIDE), item(13, 113), item(14, 114, 0, HIDE), item(15, 117), item(10, 119)},
            /* 4 reset score */ {19, item(16, 118), item(17, 119)},
            /* 5 exit        */ {18, item(16, 120), item(17, 119)},
            /* 6 quit game   */ {20, item(16, 121), item(17, 119)},
            /* 7 level 2     */ {21, item(16, 122), item(17, 119)},
            /* 8 new game    */ {39, item(16, 123), item(17, 119)},
            /* 9 first run   */ {22, item(16, 124), item(17, 125)},
            /* 10 pause      */ {23, item(24, 126), item(11, 111), item(12, 112, 0, HIDE), item(13, 113), item(14, 114, 0, HIDE), item(4, 104), item(25, 127)},
            /* 11 unused     */ {0, item(10, 119)},
            /* 12 cheat      */ levels,
        };
    }

    // File byte order (loadMenu): L, M, then per menu: title, 0, n, n x (label, cmd, param, flags).
    static byte[] buildMenuBlock() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Object[][] menus = menus();
        out.write(MENU_TEXT.length);
        out.write(menus.length);
        for (Object[] menu : menus) {
            out.write((Integer) menu[0]);
            out.write(0);
            out.write(menu.length - 1);
            for (int i = 1; i < menu.length; i++) {
                int[] it = (int[]) menu[i];
                if (it[0] >= MENU_TEXT.length) throw new IllegalStateException("label " + it[0]);
                for (int b : it) out.write(b);
            }
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- PNG (colour type 3)
    static byte[] png(int w, int h, int rgb, boolean transparent) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        o.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream ih = new DataOutputStream(ihdr);
        ih.writeInt(w); ih.writeInt(h);
        ih.write(new byte[] {8, 3, 0, 0, 0});                     // 8-bit, indexed, no interlace
        chunk(o, "IHDR", ihdr.toByteArray());
        chunk(o, "PLTE", new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        if (transparent) chunk(o, "tRNS", new byte[] {0});         // palette entry 0 fully transparent
        byte[] raw = new byte[(w + 1) * h];                        // filter 0, every pixel index 0
        Deflater z = new Deflater(9);
        z.setInput(raw);
        z.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!z.finished()) idat.write(buf, 0, z.deflate(buf));
        chunk(o, "IDAT", idat.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(DataOutputStream o, String type, byte[] body) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        o.writeInt(body.length);
        o.write(t);
        o.write(body);
        o.writeInt((int) crc.getValue());
    }

    // ---------------------------------------------------------------- output
    // int32 BE payload length in bytes, then the payload (data.bin, .dat and .map framing).
    static byte[] framed(byte[] payload) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        o.writeInt(payload.length);
        o.write(payload);
        return out.toByteArray();
    }

    static void write(Path p, byte[] bytes) throws IOException {
        Files.createDirectories(p.getParent());
        Files.write(p, bytes);
        System.out.println(p + " (" + bytes.length + " bytes)");
    }

    public static void main(String[] args) throws IOException {
        buildData();
        ByteArrayOutputStream words = new ByteArrayOutputStream();
        DataOutputStream wo = new DataOutputStream(words);
        for (int v : data) wo.writeInt(v);
        write(PKG.resolve("data.bin"), framed(words.toByteArray()));
        write(PKG.resolve("0.dat"), framed(buildMenuBlock()));
        write(PKG.resolve("0.map"), framed(new byte[16 * 22]));  // every tile is cell 0 of the tileset

        StringBuilder text = new StringBuilder();
        for (String s : MENU_TEXT) text.append(s).append('\n');
        write(RES.resolve("e_menu_text.txt"), text.toString().getBytes(StandardCharsets.ISO_8859_1));

        // Image slots: file id -> size and fill colour (sizes cover the sprite boxes above).
        write(RES.resolve("2.png"), png(16, 24, 0xC0C0C0, false));    // slot 2: sprite 2
        write(RES.resolve("4.png"), png(128, 160, 0x283848, false));  // slot 4: sprites 8, 14
        write(RES.resolve("5.png"), png(64, 32, 0x4868A8, false));    // slot 5: sprites 20, 26, 30
        write(RES.resolve("6.png"), png(32, 32, 0xA87848, false));    // slot 6: sprite 36
        write(RES.resolve("7.png"), png(16, 16, 0xE8A020, false));    // slot 0: in-game sprites
        write(RES.resolve("7a.png"), png(16, 16, 0xE8A020, false));   // mirror of 7.png, same size
        write(RES.resolve("1.png"), png(128, 32, 0x9C8C70, false));   // slot 7: map tileset
        // Menu font sheets: one fully transparent palette entry, so glyphs draw nothing.
        write(RES.resolve("fb.png"), png(356, 9, 0x000000, false));
        write(RES.resolve("fbw.png"), png(356, 9, 0xFFFFFF, false));
        write(RES.resolve("fb_ok.png"), png(406, 9, 0x000000, false));
        write(RES.resolve("fbw_ok.png"), png(406, 9, 0xFFFFFF, false));

        // Silent MIDI: format 0, one track holding only End of Track.
        byte[] midi = {0x4D, 0x54, 0x68, 0x64, 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60,
                       0x4D, 0x54, 0x72, 0x6B, 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
        // One per entry of the sound table that start() loads; 13 is the title music, 1 and 2 the effects.
        for (int n = 0; n < 14; n++) write(RES.resolve("s" + n + ".mid"), midi);
    }
}
