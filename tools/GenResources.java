import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the placeholder resources the game reads into src/main/resources (or the folder given
 * as the first argument): o.bin, rs.bin, db.bin, p.gli, g.gli, the PNG images, the intro tune
 * xjoy.mid and the music cues m8.mid (menu theme), m4.mid (win) and m10.mid (loss).
 * Run from the project root with: java tools/GenResources.java
 * Numbers are big-endian (DataOutputStream), except the rs.bin offset table, which is
 * little-endian.
 */
public class GenResources {
    static File dir;

    /** Palette rows as 12-bit RGB. Row 0 dresses the home side, 4 the away side, 6 the keepers. */
    static final int[] ROWS = {0xF22, 0xF80, 0xFF0, 0x8F0, 0x22F, 0x0FF, 0xFC0, 0x80F, 0xF8C,
            0x088, 0x840, 0x111, 0xFFF, 0x222, 0x228, 0x888, 0x800, 0x0AA, 0x8CF, 0xCA0, 0x804,
            0x68A, 0xCCC, 0xFF8, 0xA6F, 0xDB8};
    static final int SKIN = 0xFCA;

    /** The player figure (8 x 18) as palette entries: 1 boots, 2 shirt, 4 shorts, d skin. */
    static final String[] FIGURE = {"00dddd00", "00dddd00", "00dddd00", "000dd000", "22222222",
            "22222222", "22222222", "22222222", "d222222d", "d222222d", "02222220", "04444440",
            "04444440", "04444440", "04400440", "04400440", "04400440", "01100110"};

    /** Texts by index, as the pages use them; 未用 marks an index no page reads. */
    static final String[] STRINGS = {
            "未用", "未用", "未用", "未用", "本轮比赛", "按确定继续", "加时赛", "未用", "帮助", "未用",
            "未用", "未用", "未用", "设置", "关于", "退出游戏", "未用", "未用", "未用", "未用",
            "分", "胜", "平", "负", "进", "失", "未用", "继续", "声音", "帮助",
            "继续比赛", "未用", "退出比赛", "简单", "普通", "困难", "主场球衣", "客场球衣", "确定", "返回",
            "是", "否", "开", "关", "进攻", "防守", "暂停", "未用", "选择难度", "比赛结果",
            "本轮赛果", "选择球衣", "选择球队", "积分榜", "小组", "你被淘汰了", "恭喜", "你获得了", "冠军", "开球",
            "未用", "界外球", "未用", "球门球", "角球", "任意球", "全场结束", "半场结束", "未用", "未用",
            "未用", "未用", "未用", "未用", "未用", "未用", "足球游戏", "版本", "关于第3行", "关于第4行",
            "关于第5行", "关于第6行", "关于第7行", "关于第8行", "关于第9行", "帮助第1行", "帮助第2行", "帮助第3行", "帮助第4行", "帮助第5行",
            "帮助第6行", "帮助第7行", "帮助第8行", "帮助第9行", "帮助第10行"};

    /**
     * Formation slots 0..13 (Match.loadTeam): the shape digits and variant letter, then the
     * cells (column -16 own goal .. 16, row -10..10) of roles 1..10, then frontLine and backLine.
     * Slots 0..2 have no name in Match and repeat 4-4-2-A.
     */
    static final String[] FORMATIONS = {
            "442A -11,-7 -12,-2 -12,2 -11,7 -3,-7 -4,-2 -4,2 -3,7 5,-3 5,3 10,-10",
            "442A -11,-7 -12,-2 -12,2 -11,7 -3,-7 -4,-2 -4,2 -3,7 5,-3 5,3 10,-10",
            "442A -11,-7 -12,-2 -12,2 -11,7 -3,-7 -4,-2 -4,2 -3,7 5,-3 5,3 10,-10",
            "442A -11,-7 -12,-2 -12,2 -11,7 -3,-7 -4,-2 -4,2 -3,7 5,-3 5,3 10,-10",
            "442B -11,-7 -12,-2 -12,2 -11,7 -6,0 -3,-5 -3,5 0,0 5,-3 5,3 10,-10",
            "442C -10,-7 -11,-2 -11,2 -10,7 -1,-7 -2,-2 -2,2 -1,7 7,-3 7,3 12,-8",
            "433A -11,-7 -12,-2 -12,2 -11,7 -4,-4 -5,0 -4,4 5,-6 6,0 5,6 10,-10",
            "433B -11,-7 -12,-2 -12,2 -11,7 -7,0 -3,-4 -3,4 5,-6 6,0 5,6 8,-12",
            "433C -10,-7 -11,-2 -11,2 -10,7 -2,-4 -3,0 -2,4 7,-7 8,0 7,7 12,-8",
            "352A -12,-4 -12,0 -12,4 -3,-8 -5,-3 -5,3 -3,8 -1,0 5,-3 5,3 10,-10",
            "352B -12,-4 -12,0 -12,4 -5,-8 -7,-3 -7,3 -5,8 -3,0 4,-3 4,3 8,-12",
            "352C -11,-4 -11,0 -11,4 -1,-8 -3,-3 -3,3 -1,8 1,0 7,-3 7,3 12,-8",
            "424A -11,-7 -12,-2 -12,2 -11,7 -5,-3 -5,3 5,-8 6,-3 6,3 5,8 12,-8",
            "217A -11,-3 -11,3 -5,0 2,-8 4,-5 6,-2 6,2 4,5 2,8 8,0 14,-6"};

    public static void main(String[] args) throws IOException {
        dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        byte[] gli = gli();
        write("p.gli", gli);
        write("g.gli", gli);
        write("rs.bin", rs());
        write("db.bin", db());
        write("o.bin", o());
        write("xjoy.mid", midi(new int[] {60, 64, 67, 72, 67, 64, 60, 55}));
        write("m8.mid", midi(new int[] {67, 65, 64, 62, 60, 62, 64, 60}));
        write("m4.mid", midi(new int[] {60, 64, 67, 72}));
        write("m10.mid", midi(new int[] {67, 63, 60, 55}));
        images();
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
    }

    /**
     * p.gli and g.gli: 4 tag bytes, shift bits 4, RLE size, 26 palette rows of 16 entries, the RLE
     * data (colour in the low nibble, run - 1 in the high nibble), then one frame: its size, its
     * offset from the actor's position and its RLE offset.
     */
    static byte[] gli() throws IOException {
        ByteArrayOutputStream rle = new ByteArrayOutputStream();
        String pixels = String.join("", FIGURE);
        for (int p = 0; p < pixels.length(); ) {
            int run = 1;
            while (run < 16 && p + run < pixels.length() && pixels.charAt(p + run) == pixels.charAt(p)) {
                run++;
            }
            rle.write((run - 1) << 4 | Character.digit(pixels.charAt(p), 16));
            p += run;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("GLI1");
        out.writeByte(4);
        out.writeInt(rle.size());
        out.writeByte(ROWS.length);
        out.writeByte(16);
        for (int row : ROWS) {
            for (int entry = 0; entry < 16; entry++) {
                out.writeShort(entry == 0 ? 0 : 0xF000 | (entry == 13 ? SKIN : row));
            }
        }
        rle.writeTo(out);
        out.writeShort(1);
        out.write(new byte[] {8, 18, -4, -18});
        out.writeInt(0);
        return bytes.toByteArray();
    }

    /**
     * rs.bin: a little-endian count (7) and 7 offsets, then blocks 0..5 back to back. Block i
     * spans offsets[i]..offsets[i+1]. Blocks 1 and 2 are the sprite atlas PNGs, blocks 0, 3 and 4
     * are empty, and block 5 holds the 14 formation records of 67 bytes (Engine.formData).
     */
    static byte[] rs() throws IOException {
        byte[] atlas = atlas();
        byte[][] blocks = {new byte[0], atlas, atlas, new byte[0], new byte[0], formations()};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offset = 4 + 4 * (blocks.length + 1);
        littleEndian(out, blocks.length + 1);
        for (int i = 0; i <= blocks.length; i++) {
            littleEndian(out, offset);
            offset += i < blocks.length ? blocks[i].length : 0;
        }
        for (byte[] block : blocks) {
            out.write(block);
        }
        return out.toByteArray();
    }

    static void littleEndian(ByteArrayOutputStream out, int v) {
        for (int i = 0; i < 4; i++) {
            out.write(v >> 8 * i);
        }
    }

    /** Record: slot number, four shape characters, 10 x (x, y, 4 ranges), frontLine, backLine. */
    static byte[] formations() {
        byte[] data = new byte[14 * 67];
        for (int slot = 0; slot < 14; slot++) {
            String[] f = FORMATIONS[slot].split(" ");
            int at = slot * 67;
            data[at] = (byte) slot;
            for (int i = 0; i < 4; i++) {
                data[at + 1 + i] = (byte) f[0].charAt(i);
            }
            int defenders = f[0].charAt(0) - '0';
            int midfielders = defenders + f[0].charAt(1) - '0';
            for (int role = 1; role <= 10; role++) {
                String[] cell = f[role].split(",");
                int p = at + 5 + 6 * (role - 1);
                data[p] = Byte.parseByte(cell[0]);
                data[p + 1] = Byte.parseByte(cell[1]);
                // Cells a player may leave its slot by: toward -x, +x, -y, +y.
                int[] range = role <= defenders ? new int[] {2, 3, 3, 3}
                        : role <= midfielders ? new int[] {4, 4, 3, 3} : new int[] {3, 4, 3, 3};
                for (int k = 0; k < 4; k++) {
                    data[p + 2 + k] = (byte) range[k];
                }
            }
            String[] lines = f[11].split(",");
            data[at + 65] = Byte.parseByte(lines[0]);
            data[at + 66] = Byte.parseByte(lines[1]);
        }
        return data;
    }

    /**
     * db.bin, 5044 bytes: 32 unused header bytes, team records at 32 + 16 * flag, player records
     * at 544 + 5 * (n - 1) for n = 1..352 (11 per team, team f from 11 * f + 1), and UTF-8 names
     * from 2304, addressed relative to 2304. Players at the same squad place share a name.
     */
    static byte[] db() {
        byte[] data = new byte[5044];
        int text = 0;
        int[] nameOffset = new int[11];
        int[] nameLength = new int[11];
        for (int i = 0; i < 11; i++) {
            byte[] name = ("球员" + (i + 1)).getBytes(StandardCharsets.UTF_8);
            System.arraycopy(name, 0, data, 2304 + text, name.length);
            nameOffset[i] = text;
            nameLength[i] = name.length;
            text += name.length;
        }
        for (int f = 0; f < 32; f++) {
            byte[] name = ("球队" + (f + 1)).getBytes(StandardCharsets.UTF_8);
            System.arraycopy(name, 0, data, 2304 + text, name.length);
            int t = 32 + 16 * f;
            putShort(data, t, text);
            data[t + 2] = (byte) name.length;
            text += name.length;
            byte[] label = String.format("T%02d", f + 1).getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(label, 0, data, t + 3, 3);
            // Kits are palette rows: shirt in the third byte; 11 (black) is left out.
            int shirt = (f * 5 + 2) % 25;
            shirt += shirt >= 11 ? 1 : 0;
            int second = (shirt + 12) % 26 == 11 ? 12 : (shirt + 12) % 26;
            data[t + 6] = (byte) shirt;
            data[t + 7] = (byte) shirt;
            data[t + 8] = (byte) shirt;
            data[t + 9] = (byte) second;
            data[t + 10] = (byte) second;
            data[t + 11] = (byte) second;
            putShort(data, t + 13, 11 * f + 1);
            // Attack and defence ratings, 0..3 each.
            data[t + 15] = (byte) ((f * 3 % 4) << 6 | ((f + 1) * 5 % 4) << 4);
            for (int i = 0; i < 11; i++) {
                int p = 544 + 5 * (11 * f + i);
                putShort(data, p, nameOffset[i]);
                data[p + 2] = (byte) nameLength[i];
                // Four 2-bit skills of 1 (the game stores 3 - skill), and the shorts tone
                // (row 12 + f % 4) with the socks tone "same as shorts" (4).
                data[p + 3] = 0x55;
                data[p + 4] = (byte) ((f % 4) << 6 | 4 << 3);
            }
        }
        return data;
    }

    static void putShort(byte[] data, int at, int v) {
        data[at] = (byte) (v >> 8);
        data[at + 1] = (byte) v;
    }

    /**
     * o.bin: an empty table, the strings, 12 zero bytes, another empty table, the actors, the 7
     * sprite sheets (one per actor type) and the 122 shorts of pitch geometry.
     */
    static byte[] o() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        out.writeShort(STRINGS.length);
        for (String s : STRINGS) {
            out.writeUTF(s);
        }
        out.write(new byte[12]);
        out.writeShort(0);
        actors(out);
        sheets(out);
        pitch(out);
        return bytes.toByteArray();
    }

    /**
     * 33 actors of 18 bytes: 2 zero bytes, type, animation, flags, a zero byte, x, y and the hit
     * box as absolute left, top, right, bottom. Types 0-2 hold world positions (units << 8, which
     * the kick-off replaces); the others hold fixed iso-pixel positions, off the pitch where the
     * game places them itself.
     */
    static void actors(DataOutputStream out) throws IOException {
        out.writeShort(33);
        for (int i = 0; i < 20; i++) {
            int side = i < 10 ? -1 : 1;
            actor(out, 0, 0, side * 120 << 8, (i % 10 * 24 - 108) << 8, -8, -24, 8, 4);
        }
        actor(out, 1, 0, -124 << 8, 0, -8, -24, 8, 4);
        actor(out, 1, 0, 124 << 8, 0, -8, -24, 8, 4);
        actor(out, 2, 0, 0, 0, -4, -8, 4, 4);
        // The nets stand on the goal lines' centres: world (-528, 0) and (528, 0) projected.
        actor(out, 3, 0, 274, 390, -34, -44, 34, 14);
        actor(out, 3, 1, 1111, 113, -34, -44, 34, 14);
        for (int i = 0; i < 4; i++) {
            actor(out, 4, 0, -2000, -2000, -16, -16, 16, 16);
        }
        actor(out, 5, 0, -2000, -2000, -16, -16, 16, 16);
        for (int i = 0; i < 3; i++) {
            actor(out, 6, 0, -2000, -2000, -16, -16, 16, 16);
        }
    }

    static void actor(DataOutputStream out, int type, int anim, int x, int y, int left, int top,
            int right, int bottom) throws IOException {
        out.write(new byte[] {0, 0, (byte) type, (byte) anim, 0, 0});
        out.writeShort(x);
        out.writeShort(y);
        out.writeShort(x + left);
        out.writeShort(y + top);
        out.writeShort(x + right);
        out.writeShort(y + bottom);
    }

    /** Atlas regions (x, y, w, h): white, yellow, black and grey bands of the atlas image. */
    static final int[][] REGIONS = {{0, 0, 4, 4}, {0, 0, 2, 30}, {0, 0, 4, 2}, {8, 0, 6, 3},
            {16, 0, 4, 2}, {16, 0, 2, 1}, {24, 0, 8, 8}, {24, 0, 6, 10}};

    /**
     * Sheets 0 (players, p.gli) and 1 (keepers, g.gli) have 160 animations; sheets 2..6 (ball,
     * nets, markers, goal, walls) cut parts from the atlas and have 23. Every region sheet holds
     * the same frames (0 ball, 1 net, 2 marker, 3 and 4 ball shadows, 5 goal sign, 6 wall), so
     * any of them draws any frame; each animation has 5 frames of one frame code.
     */
    static void sheets(DataOutputStream out) throws IOException {
        out.writeShort(7);
        for (int sheet = 0; sheet < 7; sheet++) {
            out.writeShort(0);
            out.writeShort(sheet == 0 ? 0x62 : sheet == 1 ? 0x61 : 0x5F);
            if (sheet >= 2) {
                regionFrames(out);
            }
            int count = sheet < 2 ? 160 : 23;
            out.writeByte(count);
            for (int anim = 0; anim < count; anim++) {
                int code = frameCode(sheet, anim);
                out.writeByte(0);
                out.writeByte(5);
                for (int frame = 0; frame < 5; frame++) {
                    // Frame code in the low byte; hold 0 in the high byte (one tick a frame).
                    out.writeByte(code);
                    out.writeByte(0);
                }
            }
        }
    }

    /** The frame an animation shows: the ball shadow (11, 12) shares the marker sheet. */
    static int frameCode(int sheet, int anim) {
        switch (sheet) {
            case 3:
                return 1;
            case 4:
                return anim == 11 ? 3 : anim == 12 ? 4 : 2;
            case 5:
                return 5;
            case 6:
                return 6;
            default:
                return 0;
        }
    }

    /** Regions, then frames of parts: region, flip bits, x and y offset from the actor. */
    static void regionFrames(DataOutputStream out) throws IOException {
        out.writeByte(REGIONS.length);
        for (int[] r : REGIONS) {
            for (int v : r) {
                out.writeByte(v);
            }
        }
        // The net: the far and near posts of the goal mouth (iso +-30, +-10), 30 pixels high,
        // and a crossbar of 15 steps between their tops.
        int[][] net = new int[17][];
        net[0] = new int[] {1, 0, -31, -40};
        net[1] = new int[] {1, 0, 29, -20};
        for (int i = 0; i < 15; i++) {
            net[2 + i] = new int[] {2, 0, -30 + 4 * i, -40 + 4 * i / 3};
        }
        int[][][] frames = {{{0, 0, -2, -4}}, net, {{3, 0, -3, 0}}, {{4, 0, -2, -1}},
                {{5, 0, -1, 0}}, {{6, 0, -4, -8}}, {{7, 0, -3, -10}}};
        out.writeByte(frames.length);
        for (int[][] frame : frames) {
            out.writeShort(0);
            out.writeByte(frame.length);
            for (int[] part : frame) {
                for (int v : part) {
                    out.writeByte(v);
                }
            }
        }
    }

    /**
     * Pitch geometry in iso pixels, projected as Engine.worldToScreen does, from world
     * units (10 a metre): pitch +-528 x +-336, penalty box 165 deep and +-202 wide, goal box 55
     * and +-92, centre circle 92, penalty spots at +-418. 17 lines (x1, y1, x2, y2), 7 arcs
     * (x, y, w, h, start, arc: centre circle, two penalty arcs the game skips, four corners) and
     * 3 spots (x, y, w, h).
     */
    static void pitch(DataOutputStream out) throws IOException {
        int[][] lines = {{-528, -336, 528, -336}, {-528, 336, 528, 336}, {-528, -336, -528, 336},
                {528, -336, 528, 336}, {0, -336, 0, 336}};
        for (int[] l : lines) {
            line(out, l[0], l[1], l[2], l[3]);
        }
        for (int s = -1; s <= 1; s += 2) {
            box(out, s, 165, 202);
        }
        for (int s = -1; s <= 1; s += 2) {
            box(out, s, 55, 92);
        }
        arc(out, 0, 0, 92, 0, 0, 0, 0);
        double c = 55.0 / 92, d = Math.sqrt(1 - c * c);
        arc(out, -418, 0, 92, c, -d, c, d);
        arc(out, 418, 0, 92, -c, d, -c, -d);
        for (int[] k : new int[][] {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}}) {
            arc(out, 528 * k[0], 336 * k[1], 10, -k[0], 0, 0, -k[1]);
        }
        for (int x : new int[] {0, -418, 418}) {
            out.writeShort(isoX(x, 0) - 1);
            out.writeShort(isoY(x, 0) - 1);
            out.writeShort(2);
            out.writeShort(2);
        }
    }

    /** The three sides of a box in front of the goal on side s (-1 or 1). */
    static void box(DataOutputStream out, int s, int depth, int half) throws IOException {
        int goal = 528 * s;
        int front = goal - depth * s;
        line(out, goal, -half, front, -half);
        line(out, front, -half, front, half);
        line(out, front, half, goal, half);
    }

    static void line(DataOutputStream out, int x1, int y1, int x2, int y2) throws IOException {
        out.writeShort(isoX(x1, y1));
        out.writeShort(isoY(x1, y1));
        out.writeShort(isoX(x2, y2));
        out.writeShort(isoY(x2, y2));
    }

    /**
     * A circle of radius r around world (x, y): the part between world directions (ax, ay) and
     * (bx, by), the shorter way round, or all of it when both are (0, 0). The bounding box of the
     * projected circle has half sides r * |(203, 200)| / 256 and r * |(67, 67)| / 256.
     */
    static void arc(DataOutputStream out, int x, int y, int r, double ax, double ay, double bx,
            double by) throws IOException {
        int w = (int) Math.round(2 * r * Math.hypot(203, 200) / 256);
        int h = (int) Math.round(2 * r * Math.hypot(67, 67) / 256);
        int start = 0;
        int sweep = 360;
        if (ax != 0 || ay != 0) {
            start = angle(ax, ay);
            sweep = Math.floorMod(angle(bx, by) - start, 360);
            if (sweep > 180) {
                start = angle(bx, by);
                sweep = 360 - sweep;
            }
        }
        out.writeShort(isoX(x, y) - w / 2);
        out.writeShort(isoY(x, y) - h / 2);
        out.writeShort(w);
        out.writeShort(h);
        out.writeShort(start);
        out.writeShort(sweep);
    }

    /** The drawArc angle (0 = right, counterclockwise, relative to the box) of a world direction. */
    static int angle(double dx, double dy) {
        double sx = (203 * dx + 200 * dy) / Math.hypot(203, 200);
        double sy = (67 * dx - 67 * dy) / Math.hypot(67, 67);
        return (int) Math.round(Math.toDegrees(Math.atan2(sy, sx)));
    }

    static int isoX(int x, int y) {
        return 693 + (((y << 8) * 200 >> 8) + ((x << 8) * 203 >> 8) >> 8);
    }

    static int isoY(int x, int y) {
        return 252 + (((y << 8) * 67 >> 8) + ((x << 8) * -67 >> 8) >> 8);
    }

    /** A format-0 Standard MIDI File: piano, the notes as quavers at the default tempo, the end. */
    static byte[] midi(int[] notes) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        track.write(new byte[] {0, (byte) 0xC0, 0});
        for (int note : notes) {
            track.write(new byte[] {0, (byte) 0x90, (byte) note, 80, 48, (byte) 0x80, (byte) note, 0});
        }
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        track.writeTo(out);
        return bytes.toByteArray();
    }

    /** The PNG placeholders: one colour each, except the atlas inside rs.bin. */
    static void images() throws IOException {
        write("cover.png", png(240, 320, 0x1B5E20));
        write("bg.png", png(176, 208, 0x0D2B4E));
        int[] logos = {0xE53935, 0xFB8C00, 0xFDD835, 0x43A047, 0x1E88E5, 0x8E24AA};
        for (int i = 0; i < 6; i++) {
            write("logo" + i + ".png", png(48, 48, logos[i]));
        }
        write("logo51.png", png(48, 48, 0xFFFFFF));
        write("logo52.png", png(48, 48, 0xB0BEC5));
        for (int i = 0; i < 3; i++) {
            write("128_" + i + ".png", png(128, 128, logos[i]));
        }
        write("last.png", png(240, 320, 0x202020));
        write("0.png", png(128, 20, 0xE0E0E0));
        write("1.png", png(128, 20, 0xFFD54F));
        write("menu_bg.png", png(240, 320, 0x263238));
        for (int f = 0; f < 32; f++) {
            // 32 distinct colours: four levels of red and of green, two of blue.
            int red = 0x40 + (f & 3) * 0x3F;
            int green = 0x40 + (f >> 2 & 3) * 0x3F;
            write("flage" + f + ".png", png(35, 22, red << 16 | green << 8 | (f < 16 ? 0x30 : 0xE0)));
        }
        write("n1.png", png(9, 7, 0xE53935));
        write("n2.png", png(9, 7, 0x1E88E5));
    }

    static byte[] png(int w, int h, int rgb) throws IOException {
        int[] pixels = new int[w * h];
        java.util.Arrays.fill(pixels, rgb);
        return png(w, h, pixels);
    }

    /** The sprite atlas, 32 x 32: bands of 8 columns in white, yellow, black and grey. */
    static byte[] atlas() throws IOException {
        int[] bands = {0xFFFFFF, 0xFFEB3B, 0x000000, 0xBDBDBD};
        int[] pixels = new int[32 * 32];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = bands[i % 32 / 8];
        }
        return png(32, 32, pixels);
    }

    /** An 8-bit RGB PNG: signature, IHDR, one IDAT of unfiltered rows, IEND. */
    static byte[] png(int w, int h, int[] pixels) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int c = pixels[y * w + x];
                raw.write(new byte[] {(byte) (c >> 16), (byte) (c >> 8), (byte) c});
            }
        }
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            packed.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream ihdr = new DataOutputStream(header);
        ihdr.writeInt(w);
        ihdr.writeInt(h);
        ihdr.write(new byte[] {8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", packed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
