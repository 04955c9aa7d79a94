/*
 * GenerateData - writes the game's binary data files (minimal placeholder design).
 *
 * Writes into the given folder (created if missing):
 *   stmaps, dd.bin, Sprite{Items,Billy,Zako,Burnov,Linda,Willy,Abobo}.raw/.bin,
 *   MapData1..3.raw/.bin
 * The game opens them as "/name" from the jar root.
 *
 * Run from the project root with the Java 17 single-file launcher:
 *   java tools/GenerateData.java src/main/resources
 *
 * All multi-byte values are big-endian, as DataInputStream reads them.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GenerateData {

    // ---- byte helpers -------------------------------------------------------------------------

    static ByteArrayOutputStream out;

    static void u8(int v) { out.write(v & 0xFF); }
    static void s8(int v) {
        if (v < -128 || v > 127) throw new IllegalArgumentException("s8 out of range: " + v);
        out.write(v & 0xFF);
    }
    static void u16(int v) { u8(v >> 8); u8(v); }
    static void s16(int v) { u16(v); }

    /** Script bytes: the game reads (byte & 255) - 100, so a value v is stored as v + 100. */
    static void scr(int... values) {
        for (int v : values) {
            if (v < -100 || v > 155) throw new IllegalArgumentException("script value " + v);
            u8(v + 100);
        }
    }

    /** Type 0 record: s16 count, then count signed bytes. */
    static void t0(int... values) {
        s16(values.length);
        for (int v : values) s8(v);
    }

    /** Types 1 and 2: s8 row count, then per row s8 length and s16 (type 1) or s8 (type 2). */
    static void t12(int[][] rows, boolean wide) {
        s8(rows.length);
        for (int[] row : rows) {
            s8(row.length);
            for (int v : row) {
                if (wide) s16(v); else s8(v);
            }
        }
    }

    /** Type 3: n collision columns; entry 0 is flat walkable floor of height 0, the rest reuse it. */
    static void t3(int n) {
        s8(n);
        for (int i = 0; i < 6; i++) u8(0);       // six steps {tileTypes[0]=0, 0*5=0}
        for (int i = 1; i < n; i++) s8(-1);      // -1 reuses entry 0
    }

    static byte[] take() {
        byte[] b = out.toByteArray();
        out = new ByteArrayOutputStream();
        return b;
    }

    static Path dir;

    static void save(String name, byte[] data) throws IOException {
        Files.write(dir.resolve(name), data);
        System.out.printf("%-18s %5d bytes%n", name, data.length);
    }

    // ---- design constants ---------------------------------------------------------------------

    static final int MAP_WIDTH = 107;          // columns of 8 px; 107 * 13 = 1391 tiles
    static final int FIGHTER_ANIMS = 52;       // anims 0..51
    static final int KIND6_ANIMS = 9;          // anims 0..8
    static final int KIND7_ANIMS = 3;          // spark, GO arrow, boss marker
    static final int KIND8_ENTRIES = 8;        // item types 0..3, portraits, cursor, menu icon, spare

    // ---- /stmaps ------------------------------------------------------------------------------

    static int[][] rows(int n, int... row) {
        int[][] r = new int[n][];
        for (int i = 0; i < n; i++) r[i] = row.clone();
        return r;
    }

    static void writeStmaps() throws IOException {
        int[][] lm0 = new int[9][], lm1 = new int[9][];
        for (int i = 0; i < 9; i++) {
            lm0[i] = new int[] {640 + 20 * i, 0};
            lm1[i] = new int[] {780 + 20 * i, 0};
        }
        t12(lm0, true);                                            // 1 spawnerSpots[0]
        t12(lm1, true);                                            // 2 spawnerSpots[1]
        // 3 damageScales: damage in 1/16ths by [character*2 + (1 when the player hits)][tier];
        // the tier is 0/3/4 for easy/normal/hard, +1 per 30000 points. BILLY on normal is 16.
        t12(new int[][] {{12, 12, 12, 16, 20, 20, 24, 24}, {24, 24, 24, 16, 12, 12, 10, 10},
                         {14, 14, 14, 18, 24, 24, 28, 28}, {28, 28, 28, 20, 16, 16, 12, 12}}, true);
        t12(new int[][] {{500, 2, 7, 580, 30}, {450, 3, 9, 530, 30},
                         {400, 2, 5, 480, 30}}, true);             // 4 checkpoints
        t12(new int[][] {                                          // 5 spawnTypes {kind, health, item}
            {1, 20, -1}, {1, 20, 0}, {3, 20, -1}, {3, 20, 3}, {2, 30, -1}, {2, 60, -1},
            {4, 30, -1}, {4, 60, -1}, {5, 30, -1}, {5, 80, -1}, {8, 0, 2}, {8, 0, 1},
            {1, 20, 2}}, false);
        t12(new int[][] {{0, 480, 50, 0, 0}}, true);               // 6 chainSpawns
        int[][] reactions = rows(6, 3, 13, 3, 13, 0);              // 7 hitReactions
        reactions[0] = new int[] {1, 10, 3, 13, 0};
        t12(reactions, false);
        int[][] damage = rows(6, 6, 30);                           // 8 attackTable {damage, score}
        damage[0] = new int[] {3, 10};
        t12(damage, true);
        t12(rows(4, -12, -8, 24, 16), false);                      // 9 pickupBoxes
        t0(15, 15, 4, 8, 0, 0);                                    // 10 pickupMasks
        t12(rows(4, -6, -8, -5, 12, 16, 10, 1, 1), false);         // 11 itemAttacks
        t12(new int[][] {                                          // 12 stage 0 schedule
            {160, -1, 2, 0, 1, 20}, {160, 0, 230, 20, 0, 0}, {160, 2, 260, 40, 0, 0},
            {240, 10, 250, 30, 0, 0},
            {450, -1, 3, 0, 33, 20}, {450, 1, 500, 15, 0, 0}, {450, 4, 530, 40, 2, 0},
            {750, -1, 1, 0, 1, 20}, {750, 3, 800, 20, 0, 0}, {750, 5, 830, 40, 4, 0},
            {-1, 0, 0, 0, 0, 0}}, true);
        t12(new int[][] {                                          // 13 stage 1 schedule
            {160, -1, 1, 0, 1, 20}, {160, 0, 200, 30, 0, 0},
            {340, -1, 2, 0, 1, 20}, {340, 2, 360, 20, 0, 0}, {340, 6, 390, 40, 0, 0},
            {340, 11, 330, 30, 0, 0},
            {450, -1, 2, 0, 33, 20}, {450, 1, 470, 20, 0, 0}, {450, 3, 490, 40, 0, 0},
            {710, -1, 1, 0, 1, 20}, {710, -5, 700, 30, 0, 0}, {710, 6, 740, 30, 16, 0},
            {860, -1, 1, 0, 1, 20}, {860, 0, 880, 20, 0, 0}, {860, 7, 900, 40, 4, 0},
            {-1, 0, 0, 0, 0, 0}}, true);
        t12(new int[][] {                                          // 14 stage 2 schedule
            {160, -1, 1, 0, 1, 20}, {160, 12, 190, 30, 0, 0},
            {430, -1, 2, 0, 1, 20}, {430, 4, 450, 20, 0, 0}, {430, 8, 480, 40, 0, 0},
            {600, -4, 700, 30, 0, 0},
            {770, -1, 2, 0, 33, 20}, {770, 1, 800, 20, 0, 0}, {770, -6, 780, 30, 0, 0},
            {770, 8, 830, 40, 0, 0},
            {960, -1, 1, 0, 1, 20}, {960, 0, 980, 20, 0, 0}, {960, 9, 1010, 40, 4, 0},
            {-1, 0, 0, 0, 0, 0}}, true);
        t3(MAP_WIDTH);                                             // 15 stage1Ground
        t3(MAP_WIDTH);                                             // 16 stage2Ground
        t3(MAP_WIDTH);                                             // 17 stage3Ground
        save("stmaps", take());
    }

    // ---- /dd.bin: animation scripts -----------------------------------------------------------

    // Opcodes (runScript order within a step: -2, -3, -4, -7, -5, then a frame or -1).
    static final int END = -1, JUMP = -2, BODY_BOX = -3, HIT_BOX = -4, MOVE = -5, ATTACK_ID = -7;
    // Frame flags.
    static final int F_ATTACK = 4, F_BODY = 8, F_EVENT = 16;

    static final List<Integer> block = new ArrayList<>();
    static int scriptStart;

    static int begin() { scriptStart = block.size(); return scriptStart; }
    static int here() { return block.size() - scriptStart; }     // position inside the script
    static void v(int... values) { for (int x : values) block.add(x); }
    static void body() { v(BODY_BOX, -10, -40, -3, 20, 40, 6); }
    static void hit(int c) { v(HIT_BOX, 4, -36, -4, 24, 16, 8, c, ATTACK_ID, c); }
    static void frame(int delay, int flags) { v(delay, flags, 0, 0); } // frame 0, attach 0
    static void jump(int target) { v(JUMP, target); }

    static int S_LOOP, S_HOLDLP, S_END, S_END_NH, S_LONG_NH, S_DIZZY, S_ATK0, S_ATK1, S_AIR1,
               S_THROW, S_KNEE, S_FLY16, S_HOLD35, S_ANIM34, S_HAZ_END, S_HAZ_MOVE,
               S_FX_SHORT, S_FX_LONG;

    static int atk(int c) {
        int s = begin();
        body(); hit(c);
        frame(1, F_BODY); frame(1, F_ATTACK | F_BODY); frame(1, F_BODY);
        v(END);
        return s;
    }

    static void buildScripts() {
        int loop;
        S_LOOP = begin(); body(); loop = here(); frame(3, F_BODY); jump(loop);
        S_HOLDLP = begin(); loop = here(); frame(3, 0); jump(loop);
        S_END = begin(); body(); frame(2, F_BODY); v(END);
        S_END_NH = begin(); frame(3, 0); v(END);
        S_LONG_NH = begin(); frame(6, 0); v(END);
        S_DIZZY = begin(); body(); frame(20, F_BODY); v(END);
        S_ATK0 = atk(0);
        S_ATK1 = atk(1);
        S_AIR1 = begin(); body(); hit(1); loop = here(); frame(2, F_ATTACK | F_BODY); jump(loop);
        S_THROW = begin(); body();
        frame(1, F_BODY); frame(0, F_EVENT | F_BODY); frame(1, F_BODY); v(END);
        S_KNEE = begin(); hit(1);
        frame(1, F_BODY); frame(0, F_EVENT | F_BODY); frame(1, F_BODY); v(END);
        S_FLY16 = begin(); frame(3, F_EVENT); v(END);
        S_HOLD35 = begin(); hit(1);
        frame(1, F_BODY); frame(0, F_ATTACK | F_BODY); frame(2, F_BODY); v(END);
        S_ANIM34 = begin(); hit(1);
        frame(1, F_EVENT); frame(2, F_EVENT | F_ATTACK); frame(1, F_EVENT); v(END);
        S_HAZ_END = begin(); v(HIT_BOX, -8, -16, -6, 16, 16, 12, 1, ATTACK_ID, 1);
        frame(6, F_ATTACK); v(END);
        S_HAZ_MOVE = begin(); v(HIT_BOX, -8, -16, -6, 16, 16, 12, 1, ATTACK_ID, 1);
        loop = here(); v(MOVE, 4, 0, 0); frame(1, F_ATTACK); jump(loop);
        S_FX_SHORT = begin(); frame(1, 0); v(END);
        S_FX_LONG = begin(); frame(12, 0); v(END);
    }

    /** Script offset for each fighter anim 0..51 (kinds 0..5 share one table). */
    static int[] fighterTable() {
        int[] t = new int[FIGHTER_ANIMS];
        Arrays.fill(t, S_END);   // 2, 7, 10, 11, 19, 24, 28, 36, 37, 38, 44, 45, 46, 47
        for (int a : new int[] {0, 1, 6, 30, 31, 32, 49, 51}) t[a] = S_LOOP;
        for (int a : new int[] {20, 23}) t[a] = S_HOLDLP;
        for (int a : new int[] {3, 4, 9}) t[a] = S_ATK0;
        for (int a : new int[] {5, 33, 39, 40, 41, 42}) t[a] = S_ATK1;
        for (int a : new int[] {8, 43, 50}) t[a] = S_AIR1;
        for (int a : new int[] {25, 26, 27, 29}) t[a] = S_THROW;
        t[48] = S_KNEE;
        t[21] = S_FLY16;
        t[35] = S_HOLD35;
        t[34] = S_ANIM34;
        t[12] = S_DIZZY;
        for (int a : new int[] {13, 15, 16, 17, 18}) t[a] = S_END_NH;
        for (int a : new int[] {14, 22}) t[a] = S_LONG_NH;
        return t;
    }

    static void writeDd() throws IOException {
        // animRecords: per-kind base (kinds 0..8), then sprite record per anim / item type.
        int fighterBase = 9, k6Base = fighterBase + FIGHTER_ANIMS, k7Base = k6Base + 2,
            k8Base = k7Base + KIND7_ANIMS;
        u16(k8Base + KIND8_ENTRIES);
        for (int k = 0; k < 6; k++) u8(fighterBase);
        u8(k6Base); u8(k7Base); u8(k8Base);
        for (int a = 0; a < FIGHTER_ANIMS; a++) s8(0);           // every anim draws record 0
        s8(2); s8(3);                                              // kind 6: anim 0 -> R2, else R3
        s8(0); s8(0); s8(4);                                       // kind 7: spark, arrow, marker
        for (int e : new int[] {0, 0, 0, 0, 1, 1, 1, 0}) s8(e);   // kind 8

        // scriptData: 9 s16 block offsets (all kinds share one block), then the scripts.
        buildScripts();
        int header = 9 * 2;
        u16(header + block.size());
        for (int k = 0; k < 9; k++) s16(header);
        for (int x : block) scr(x);

        // scriptOffsets: per-kind base, then script offsets per anim. Kind 8 never runs a script.
        int tFighter = 9, tK6 = tFighter + FIGHTER_ANIMS, tK7 = tK6 + KIND6_ANIMS;
        u16(tK7 + KIND7_ANIMS);
        for (int k = 0; k < 6; k++) s16(tFighter);
        s16(tK6); s16(tK7); s16(tK6);
        for (int off : fighterTable()) s16(off);
        s16(S_HAZ_END);
        for (int a = 1; a < KIND6_ANIMS; a++) s16(S_HAZ_MOVE);
        s16(S_FX_SHORT); s16(S_FX_LONG); s16(S_FX_LONG);

        // holdOffsets[kind 0..3][item 0..3]: one row each, {z nudge, x, y, pose}.
        for (int i = 0; i < 16; i++) u16(1);
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++) { s8(1); s8(10); s8(-20); s8(j); }
        save("dd.bin", take());
    }

    // ---- sprite sheets ------------------------------------------------------------------------

    /**
     * Builds a sheet .bin body. records[r] holds one part {dx, dy, w, h} per facing (1 or 2).
     * Each record has P=1 part per frame and 8 frames that all point at the same part; with two
     * facings S=8 so facing 1 uses the second list. Every part starts at pixel 0, no flip.
     */
    static byte[] sheetData(int[][][] records) {
        int facings = 0;
        for (int[][] r : records) facings += r.length;
        int ptrAt = 6 * records.length;
        int partAt = ptrAt + facings * 8 * 2;
        for (int[][] r : records) {                      // animation records
            s16(ptrAt); s8(1); s8(r.length == 2 ? 8 : 0); u8(0); u8(0);
            ptrAt += r.length * 16;
        }
        int part = partAt;
        for (int[][] r : records)                        // pointer lists
            for (int f = 0; f < r.length; f++, part += 8)
                for (int n = 0; n < 8; n++) s16(part);
        for (int[][] r : records)                        // part records
            for (int[] p : r) { u16(0); s8(p[0]); s8(p[1]); s8(p[2]); s8(p[3]); s16(0); }
        return take();
    }

    static void writeSheet(String name, int w, int h, int pixel, int[][][] records)
            throws IOException {
        u16(w); u16(h);
        for (int i = 0; i < w * h; i++) u8(pixel);
        save(name + ".raw", take());
        byte[] data = sheetData(records);
        u16(data.length); u16(0); out.writeBytes(data);
        save(name + ".bin", take());
    }

    static void writeSprites() throws IOException {
        writeSheet("SpriteItems", 8, 8, 1, new int[][][] {
            {{-4, 7, 8, 8}},                     // R0 world object: item, spark, arrow
            {{-3, -3, 6, 6}},                    // R1 UI icon
            {{-27, -32, 8, 8}},                  // R2 kind-6 anim 0
            {{-32, -36, 8, 8}, {25, -36, 8, 8}}, // R3 kind-6 mover, facing 0 / facing 1
            {{-4, -13, 8, 8}}});                 // R4 boss marker
        // Fighter palettes have two entries (0 transparent, 1 colour), so pixels use index 1.
        for (String name : new String[] {"SpriteBilly", "SpriteZako", "SpriteBurnov",
                                          "SpriteLinda", "SpriteWilly", "SpriteAbobo"})
            writeSheet(name, 12, 28, 1, new int[][][] {{{-6, -13, 12, 28}}});
    }

    // ---- maps ---------------------------------------------------------------------------------

    static void writeMaps() throws IOException {
        int[] wallColour = {2, 4, 5};                    // T9 indices; 3 is the floor
        for (int m = 0; m < 3; m++) {
            u16(8 * 4);                                  // count = 8 per 8x8 tile, four tiles
            for (int i = 0; i < 64; i++) u8(wallColour[m]);   // tile 0: wall
            for (int i = 0; i < 64; i++) u8(3);               // tile 1: floor
            for (int i = 0; i < 64; i++)                      // tile 2: lit window, framed
                u8(i < 8 || i >= 56 || i % 8 == 0 || i % 8 == 7 ? wallColour[m] : 1);
            for (int i = 0; i < 64; i++) u8(i % 8 == 0 ? 5 : 3);  // tile 3: floor with a seam
            save("MapData" + (m + 1) + ".raw", take());
            // Windows every 8 columns and floor seams every 6 make scrolling visible.
            u16(13 * MAP_WIDTH); u8(MAP_WIDTH);
            for (int c = 0; c < MAP_WIDTH; c++)          // column by column, rows 0..12
                for (int r = 0; r < 13; r++)
                    u8(r < 7 ? (c % 8 >= 2 && c % 8 <= 3 && r >= 2 && r <= 4 ? 2 : 0)
                             : (c % 6 == 0 && r >= 8 ? 3 : 1));
            save("MapData" + (m + 1) + ".bin", take());
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java tools/GenerateData.java <output folder>");
            System.exit(1);
        }
        dir = Path.of(args[0]);
        Files.createDirectories(dir);
        out = new ByteArrayOutputStream();
        writeStmaps();
        writeDd();
        writeSprites();
        writeMaps();
    }
}
