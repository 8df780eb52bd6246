// Stand-in for the app's backend (tv.example): the media bytes it serves. MPEG-TS segments hold
// PAT, PMT and one PES with an H.264 access unit (SPS + PPS); covers are one-colour PNGs.
package standin;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class Media {
    private static final int VIDEO_PID = 0x100, PMT_PID = 0x1000;

    /** One TS segment; 10-bit: High 10 1920x1080 (crop), else High 1280x720. pts in 90 kHz. */
    static byte[] segment(boolean tenBit, long pts) {
        // Each segment carries one PES whose access unit holds only an SPS and a PPS with no coded
        // slice. A decoder therefore learns the stream's profile, size and bit depth but gets no
        // picture, whereas a real broadcast segment carries coded frames.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        packets(out, 0, psi(new int[]{0x00, 0xB0, 0x0D, 0, 1, 0xC1, 0, 0, 0, 1, 0xF0, 0x00}));
        packets(out, PMT_PID, psi(new int[]{0x02, 0xB0, 0x12, 0, 1, 0xC1, 0, 0, 0xE1, 0x00, 0xF0, 0x00,
                0x1B, 0xE1, 0x00, 0xF0, 0x00}));
        ByteArrayOutputStream pes = new ByteArrayOutputStream();
        pts &= (1L << 33) - 1;
        int[] head = {0, 0, 1, 0xE0, 0, 0, 0x80, 0x80, 5, (int) (0x21 | ((pts >> 29) & 0x0E)),
                (int) (pts >> 22), (int) ((pts >> 14) | 1), (int) (pts >> 7), (int) ((pts << 1) | 1)};
        for (int b : head) pes.write(b);
        pes.write(new byte[]{0, 0, 1}, 0, 3);
        byte[] sps = sps(tenBit);
        pes.write(sps, 0, sps.length);
        pes.write(new byte[]{0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80}, 0, 7);
        packets(out, VIDEO_PID, pes.toByteArray());
        return out.toByteArray();
    }

    /** SPS NAL (header 0x67) written field by field, with emulation prevention. */
    static byte[] sps(boolean tenBit) {
        Bits w = new Bits();
        w.u(8, tenBit ? 110 : 100); w.u(8, 0); w.u(8, tenBit ? 40 : 31);
        w.ue(0);                                        // seq_parameter_set_id
        w.ue(1);                                        // chroma_format_idc 4:2:0
        w.ue(tenBit ? 2 : 0); w.ue(tenBit ? 2 : 0);     // bit_depth luma/chroma minus8
        w.u(1, 0); w.u(1, 0);                           // qpprime bypass, no scaling matrix
        w.ue(0); w.ue(0); w.ue(0);                      // log2_max_frame_num, poc type 0, poc lsb
        w.ue(1); w.u(1, 0);                             // max_num_ref_frames, gaps
        w.ue(tenBit ? 119 : 79); w.ue(tenBit ? 67 : 44); // width/height in MBs minus 1
        w.u(1, 1); w.u(1, 1);                           // frame_mbs_only, direct_8x8
        if (tenBit) {
            w.u(1, 1); w.ue(0); w.ue(0); w.ue(0); w.ue(4); // crop bottom 4 -> 1088 - 8 = 1080
        } else {
            w.u(1, 0);
        }
        w.u(1, 0);                                      // no VUI
        w.u(1, 1);                                      // rbsp stop bit
        byte[] rbsp = w.bytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x67);
        int zeros = 0;
        for (byte b : rbsp) {
            if (zeros >= 2 && (b & 0xFF) <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    static byte[] png(String name) throws IOException {
        // Each cover is a 64x64 fill of a single colour taken from the low 24 bits of the name's
        // hash, rather than real artwork.
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(new Color(name.hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // PSI table with pointer field and MPEG-2 CRC32, padded with 0xFF to one packet payload.
    private static byte[] psi(int[] section) {
        byte[] p = new byte[184];
        java.util.Arrays.fill(p, (byte) 0xFF);
        p[0] = 0;
        for (int i = 0; i < section.length; i++) p[1 + i] = (byte) section[i];
        int crc = -1;
        for (int i = 0; i < section.length; i++) {
            crc ^= section[i] << 24;
            for (int k = 0; k < 8; k++) crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
        }
        for (int k = 0; k < 4; k++) p[1 + section.length + k] = (byte) (crc >>> (24 - 8 * k));
        return p;
    }

    // Splits a payload into 188-byte packets; the last one is filled by adaptation-field stuffing.
    private static void packets(ByteArrayOutputStream out, int pid, byte[] data) {
        int cc = 0;
        for (int off = 0; off < data.length; off += 184) {
            int n = Math.min(184, data.length - off);
            out.write(0x47);
            out.write((off == 0 ? 0x40 : 0) | (pid >> 8));
            out.write(pid & 0xFF);
            out.write((n == 184 ? 0x10 : 0x30) | (cc++ & 0x0F));
            if (n < 184) {
                out.write(183 - n);
                if (n < 183) out.write(0);
                for (int i = 0; i < 182 - n; i++) out.write(0xFF);
            }
            out.write(data, off, n);
        }
    }

    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int cur, count;

        void u(int n, int v) {
            for (int i = n - 1; i >= 0; i--) {
                cur = (cur << 1) | ((v >> i) & 1);
                if (++count == 8) {
                    out.write(cur);
                    cur = count = 0;
                }
            }
        }

        // Exp-Golomb: v+1 in L bits after L-1 zeros.
        void ue(int v) {
            int len = 32 - Integer.numberOfLeadingZeros(v + 1);
            u(len - 1, 0);
            u(len, v + 1);
        }

        byte[] bytes() {
            while (count != 0) u(1, 0);
            return out.toByteArray();
        }
    }
}
