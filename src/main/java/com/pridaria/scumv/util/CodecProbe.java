/*
 * Fetches the start of a video URL and scans it for an H.264 sequence parameter set, following
 * m3u8 playlists down to their first listed segment. The SPS is parsed with an Exp-Golomb bit
 * reader into profile, level, luma bit depth and cropped frame size. The int array from probe
 * feeds is10Bit and hardwareSupports, which maps profile_idc to MediaCodec AVC profile constants
 * and searches the device's hardware decoders for one declaring it. Network reads are capped in
 * size and time, and caught exceptions turn into null or false.
 */
package com.pridaria.scumv.util;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Probes the head of a stream (for HLS, its first media segment) for an H.264 SPS and
 * reports profile, level, bit depth and size, and checks whether a hardware decoder
 * declares the matching AVC profile.
 */
public class CodecProbe {

    private static final String TAG = "CodecProbe";
    /**
     * Upper bound on how much of the media segment is fetched and scanned (512 KiB).
     */
    private static final int MAX_BYTES = 512 * 1024;

    /** SPS-derived facts; null when unknown. Index: [profileIdc, levelIdc, bitDepthLuma, width, height]. */
    public static int[] probe(String url, HashMap<String, String> headers) {
        // Start of a single 4-second budget shared by every playlist hop and the segment check
        // below.
        long t0 = System.currentTimeMillis();
        try {
            String segUrl = url;
            // A master playlist lists variant playlists, so playlists are followed until a segment.
            while (segUrl.contains(".m3u8") && System.currentTimeMillis() - t0 <= 4000) {
                // Playlist text is capped at 256 KiB.
                String playlist = readText(segUrl, headers, 256 * 1024);
                if (playlist == null) return null;
                String seg = firstSegment(playlist);
                if (seg == null) return null;
                segUrl = URI.create(segUrl).resolve(seg).toString();
            }
            // Shared time budget: if the playlist fetches already took over 4 s, give up rather
            // than spend up to two more timeouts on the segment.
            if (System.currentTimeMillis() - t0 > 4000) return null;
            byte[] buf = readHead(segUrl, headers, MAX_BYTES);
            if (buf == null) return null;
            // The bound leaves room for the 4-byte start code plus NAL header and a few SPS bytes
            // after it.
            for (int i = 0; i + 8 < buf.length; i++) {
                // Start code 00 00 01 followed by a NAL header of type 7 (SPS), whatever its
                // nal_ref_idc: 0x67, 0x47 or 0x27.
                if ((buf[i] & 0xFF) == 0 && (buf[i + 1] & 0xFF) == 0
                        && (buf[i + 2] & 0xFF) == 0x01 && (buf[i + 3] & 0x1F) == 0x07) {
                    int[] r = null;
                    try {
                        // At most 512 bytes after the NAL header are unescaped. A parse that runs
                        // off the end or hits a bad code throws; that is swallowed here, and the
                        // scan moves on to the next start code.
                        r = parseSps(unescape(buf, i + 4, Math.min(512, buf.length - i - 4)));
                    } catch (Exception ignored) {}
                    if (r != null) {
                        // level_idc is ten times the level, so 41 logs as 4.1.
                        Log.i(TAG, "H.264 profile=" + r[0] + " level=" + (r[1] / 10.0)
                                + " bitDepth=" + r[2] + " size=" + r[3] + "x" + r[4]);
                        return r;
                    }
                }
            }
            Log.i(TAG, "SPS not found");
        } catch (Exception e) {
            Log.w(TAG, "probe failed: " + e.getMessage());
        }
        return null;
    }

    /** True when the luma bit depth is known and above 8. */
    public static boolean is10Bit(int[] info) {
        // info[2] is the luma bit depth, e.g. bit_depth_luma_minus8 = 2 gives 10 and returns true.
        return info != null && info.length > 2 && info[2] > 8;
    }

    // ---- SPS bitstream parsing ----

    private static byte[] unescape(byte[] buf, int off, int len) {
        // Strips emulation-prevention bytes: a 0x03 that follows two zero bytes already written to
        // out is dropped, so 00 00 03 01 becomes 00 00 01.
        byte[] out = new byte[len];
        int n = 0;
        for (int i = 0; i < len; i++) {
            if (n >= 2 && (buf[off + i] & 0xFF) == 0x03
                    && (out[n - 1] & 0xFF) == 0 && (out[n - 2] & 0xFF) == 0) {
                continue;
            }
            out[n++] = buf[off + i];
        }
        // Trims to the count actually written, since dropped bytes leave out longer than needed.
        byte[] r = new byte[n];
        System.arraycopy(out, 0, r, 0, n);
        return r;
    }

    private static int[] parseSps(byte[] b) {
        // b starts right after the NAL header: b[0] is profile_idc, b[1] the constraint flags,
        // b[2] level_idc, and bit parsing starts at byte 3.
        if (b.length < 4) return null;
        int profile = b[0] & 0xFF;
        int level = b[2] & 0xFF;
        BitReader br = new BitReader(b, 3);
        // Skips seq_parameter_set_id.
        br.ue();
        // Defaults of 4:2:0 and 8-bit apply to profiles whose SPS has no chroma or bit-depth
        // fields.
        int chroma = 1;
        int bitDepthLuma = 8;
        // Profiles whose SPS carries chroma_format_idc, bit depths and optional scaling matrices.
        boolean highProfile = profile == 100 || profile == 110 || profile == 122
                || profile == 244 || profile == 44 || profile == 83 || profile == 86
                || profile == 118 || profile == 128 || profile == 138 || profile == 139 || profile == 134
                || profile == 135;
        if (highProfile) {
            chroma = br.ue();
            // chroma_format_idc only ranges 0 to 3; anything larger means the bits are not a valid
            // SPS.
            if (chroma > 3) return null;
            // separate_colour_plane_flag, present only for 4:4:4.
            if (chroma == 3) br.u(1);
            bitDepthLuma = 8 + br.ue();
            int bitDepthChroma = 8 + br.ue();
            // Depths above 14 are rejected as a misparse.
            if (bitDepthLuma > 14 || bitDepthChroma > 14) return null;
            // Skips qpprime_y_zero_transform_bypass_flag; the next bit is
            // seq_scaling_matrix_present_flag.
            br.u(1);
            if (br.u(1) == 1) {
                // Eight scaling lists, or twelve for 4:4:4; the first six are 4x4 (16 entries) and
                // the rest 8x8 (64).
                int lists = (chroma == 3) ? 12 : 8;
                for (int i = 0; i < lists; i++) {
                    if (br.u(1) == 1) {
                        int size = i < 6 ? 16 : 64;
                        int last = 8, next = 8;
                        for (int j = 0; j < size; j++) {
                            // A delta is read only while next is non-zero; once it hits 0 the
                            // remaining entries reuse the last value and consume no bits.
                            if (next != 0) next = (last + br.se() + 256) % 256;
                            last = next == 0 ? last : next;
                        }
                    }
                }
            }
        }
        br.ue(); // log2_max_frame_num_minus4
        // pic_order_cnt_type 0 carries one field, 1 carries flags, offsets and a cycle of
        // per-frame offsets, and 2 carries nothing; larger values are invalid.
        int pocType = br.ue();
        if (pocType == 0) {
            br.ue();
        } else if (pocType == 1) {
            br.u(1);
            br.se();
            br.se();
            int cycles = br.ue();
            // A cycle count above 255 is treated as a misparse instead of looping over garbage.
            if (cycles > 255) return null;
            for (int i = 0; i < cycles; i++) br.se();
        } else if (pocType > 2) {
            return null;
        }
        br.ue(); // max_num_ref_frames
        // Skips gaps_in_frame_num_value_allowed_flag.
        br.u(1);
        int wMb = br.ue() + 1;
        // Height is in map units, which are frames when frame_mbs_only is 1 and field pairs
        // otherwise.
        int hMapUnits = br.ue() + 1;
        int frameOnly = br.u(1);
        // mb_adaptive_frame_field_flag exists only when fields are allowed.
        if (frameOnly == 0) br.u(1);
        br.u(1); // direct_8x8_inference
        int cropL = 0, cropR = 0, cropT = 0, cropB = 0;
        // frame_cropping_flag; offsets are in crop units, not pixels.
        if (br.u(1) == 1) {
            cropL = br.ue();
            cropR = br.ue();
            cropT = br.ue();
            cropB = br.ue();
        }
        // Crop unit widths follow the chroma subsampling, and vertical units double for
        // field-coded streams.
        int sx = chroma == 3 ? 1 : 2;
        int sy = (chroma == 1 ? 2 : 1) * (frameOnly == 1 ? 1 : 2);
        int width = wMb * 16 - (cropL + cropR) * sx;
        // Worked 1080p case: wMb 120, hMapUnits 68, frameOnly 1 and cropB 4 give 1920 x (1088 -
        // 4*2) = 1920x1080.
        int height = hMapUnits * 16 * (2 - frameOnly) - (cropT + cropB) * sy;
        // Sizes outside 16 to 8192 are taken as a bad parse.
        if (width < 16 || height < 16 || width > 8192 || height > 8192) return null;
        return new int[]{profile, level, bitDepthLuma, width, height};
    }

    // ---- device capability ----

    /**
     * Whether a hardware AVC decoder declares a profile matching this SPS's profile_idc.
     */
    public static boolean hardwareSupports(int[] info) {
        // MediaCodecList(int) and getCodecInfos need API 21, so older devices report no support.
        if (info == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;
        int[] needed = avcProfiles(info[0]);
        if (needed == null) {
            Log.i(TAG, "unknown profile_idc " + info[0]);
            return false;
        }
        // Collects every name:profile pair seen, only for the log line when nothing matches.
        StringBuilder declared = new StringBuilder();
        try {
            MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            for (MediaCodecInfo ci : list.getCodecInfos()) {
                // Encoders and software decoders are skipped, so a software-only match still
                // yields false.
                if (ci.isEncoder() || !isHardwareCodec(ci)) continue;
                for (String type : ci.getSupportedTypes()) {
                    if (!"video/avc".equalsIgnoreCase(type)) continue;
                    MediaCodecInfo.CodecCapabilities caps = ci.getCapabilitiesForType(type);
                    if (caps == null || caps.profileLevels == null) continue;
                    for (MediaCodecInfo.CodecProfileLevel pl : caps.profileLevels) {
                        declared.append(ci.getName()).append(':').append(pl.profile).append(' ');
                        // Only the profile is compared; the declared level is not checked against
                        // info[1].
                        if (contains(needed, pl.profile)) {
                            Log.i(TAG, "hw codec " + ci.getName() + " supports profile " + pl.profile);
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "query hw codec failed: " + e.getMessage());
        }
        Log.i(TAG, "no hw support for profile_idc " + info[0] + ", declared: " + declared);
        return false;
    }

    /** Maps profile_idc to MediaCodec AVC profile constants; null when unknown. */
    private static int[] avcProfiles(int p) {
        // Only these seven profile_idc values map; any other, e.g. 44 or 83, returns null and
        // hardwareSupports answers false.
        switch (p) {
            case 66:  return new int[]{MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline};
            case 77:  return new int[]{MediaCodecInfo.CodecProfileLevel.AVCProfileMain};
            case 88:  return new int[]{MediaCodecInfo.CodecProfileLevel.AVCProfileExtended};
            case 100: return new int[]{MediaCodecInfo.CodecProfileLevel.AVCProfileHigh};
            case 110: return new int[]{MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10};
            case 122: return new int[]{MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422};
            case 244: return new int[]{MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444};
            default:  return null;
        }
    }

    private static boolean contains(int[] arr, int v) {
        for (int a : arr) if (a == v) return true;
        return false;
    }

    private static boolean isHardwareCodec(MediaCodecInfo ci) {
        // API 29 exposes a direct hardware flag; earlier levels fall back to the name check below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return ci.isHardwareAccelerated();
        }
        // Older APIs: treat the Google/Android software codecs as non-hardware by name prefix.
        String name = ci.getName().toLowerCase();
        return !name.startsWith("omx.google.") && !name.startsWith("c2.android.");
    }

    // ---- HLS / IO helpers ----

    private static String firstSegment(String playlist) {
        // Returns the first non-blank line that is not a tag; trim also drops a trailing '\r' from
        // CRLF playlists.
        for (String line : playlist.split("\n")) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) return line;
        }
        return null;
    }

    private static String readText(String url, HashMap<String, String> headers, int max) throws Exception {
        byte[] buf = readHead(url, headers, max);
        // The bytes may stop mid-character at the cap; decoding still succeeds.
        return buf == null ? null : new String(buf, "UTF-8");
    }

    private static byte[] readHead(String url, HashMap<String, String> headers, int max) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // 2.5 s to connect and 3 s per read keep each fetch inside the probe's budget.
        conn.setConnectTimeout(2500);
        conn.setReadTimeout(3000);
        conn.setInstanceFollowRedirects(true);
        // Request only the first max bytes.
        conn.setRequestProperty("Range", "bytes=0-" + (max - 1));
        // Identity encoding keeps the body as raw bytes, so the start-code scan sees the stream
        // and not compressed data.
        conn.setRequestProperty("Accept-Encoding", "identity");
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                // Caller headers are applied last, so they replace the Range or Accept-Encoding
                // values set above.
                conn.setRequestProperty(e.getKey(), e.getValue());
            }
        }
        try {
            // getInputStream throws on an HTTP error status, which propagates to probe and yields
            // null.
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] tmp = new byte[16384];
            int n;
            // Stops at end of stream or once max is reached. A server that ignores Range can push
            // the result past max by less than one 16 KiB chunk.
            while ((n = is.read(tmp)) > 0) {
                bos.write(tmp, 0, n);
                if (bos.size() >= max) break;
            }
            is.close();
            return bos.toByteArray();
        } finally {
            // Runs even when reading throws, so the connection is released before the exception
            // reaches the caller.
            conn.disconnect();
        }
    }

    /**
     * Reads bits most-significant first from a byte array; reading past the end throws
     * ArrayIndexOutOfBoundsException, which probe's try/catch absorbs.
     */
    private static final class BitReader {
        private final byte[] data;
        private int pos; // bit position

        BitReader(byte[] data, int byteOffset) {
            this.data = data;
            this.pos = byteOffset * 8;
        }

        int u(int n) {
            int v = 0;
            for (int i = 0; i < n; i++) {
                // pos>>3 picks the byte and 7-(pos&7) the bit within it, counting from the top.
                int bit = (data[pos >> 3] >> (7 - (pos & 7))) & 1;
                v = (v << 1) | bit;
                pos++;
            }
            return v;
        }

        /**
         * Exp-Golomb: counts leading zeros, then adds 2^zeros - 1 to the next zeros bits. For
         * 00111, zeros is 2 and u(2) is 3, giving 6.
         */
        int ue() {
            int zeros = 0;
            while (u(1) == 0) {
                zeros++;
                // More than 31 zeros would overflow the int shift, so it is treated as corrupt
                // input.
                if (zeros > 31) throw new IllegalArgumentException("bad ue");
            }
            return (1 << zeros) - 1 + (zeros == 0 ? 0 : u(zeros));
        }

        int se() {
            int v = ue();
            // Maps codes 1, 2, 3, 4 to +1, -1, +2, -2.
            return (v & 1) == 1 ? (v + 1) / 2 : -(v / 2);
        }
    }
}
