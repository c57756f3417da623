/*
 * Tests H264ConfigurationParser on parameter sets built bit by bit and on byte strings from
 * encoders. Bits writes H.264 syntax elements most significant bit first. highSps() and pps() use
 * it to build an SPS and a PPS. The first test wraps them in 4-byte start codes (Annex B), builds
 * codec private data (avcC) from them, parses both forms, and round-trips an access unit to
 * length-prefixed NALs and back. The other tests parse hex input for scaling-list deltas and for a
 * parameter set sent alone.
 */
package kr.solsavel.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class H264ConfigurationParserTest {

    /** Writes H.264 syntax elements: u(n), ue(v), se(v) and the RBSP trailing bits. */
    private static class Bits {
        /**
         * cur collects the bits of the byte being filled and n counts them. A byte goes to out
         * when n reaches 8, so out holds only whole bytes until done() pads the last one.
         */
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int cur, n;

        /**
         * Appends the low bits of v, most significant first. Example: u(3, 5) appends 1, 0, 1.
         */
        Bits u(int bits, int v) {
            for (int i = bits - 1; i >= 0; i--) {
                cur = (cur << 1) | ((v >>> i) & 1);
                if (++n == 8) { out.write(cur); cur = 0; n = 0; }
            }
            return this;
        }

        /**
         * Exp-Golomb code: len-1 zeros, then v+1 in len bits. Example: for v = 3, v+1 = 4 is 100
         * in three bits, so the output is 00100.
         */
        Bits ue(int v) {
            int len = 32 - Integer.numberOfLeadingZeros(v + 1);
            return u(len - 1, 0).u(len, v + 1);
        }

        /**
         * Maps signed values to code numbers: a positive v becomes 2v-1, and zero or a negative v
         * becomes -2v. So 40 is written as 79 and -40 as 80.
         */
        Bits se(int v) {
            return ue(v > 0 ? 2 * v - 1 : -2 * v);
        }

        /**
         * RBSP trailing bits: a 1, then 0s until the current byte is complete.
         */
        byte[] done() {
            u(1, 1);
            while (n != 0) u(1, 0);
            return out.toByteArray();
        }
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /**
     * The 4-byte Annex B start code.
     */
    private static final byte[] START = {0, 0, 0, 1};

    // 1280x720 High profile, level 3.1, with its own 4x4 scaling lists, which make the SPS longer than 127 bytes
    private static byte[] highSps() {
        // NAL header 0x67, profile_idc 100, constraint byte 0, level_idc 31, sps id 0,
        // chroma_format_idc 1, both bit depths 0, no transform bypass, then
        // seq_scaling_matrix_present_flag set.
        Bits b = new Bits().u(8, 0x67).u(8, 100).u(8, 0).u(8, 31).ue(0)
                .ue(1).ue(0).ue(0).u(1, 0).u(1, 1);
        // Eight list flags. The six 4x4 lists are present, each with 16 deltas alternating +40 and
        // -40 at 13 bits apiece, which is what pushes the SPS past 127 bytes. The two 8x8 lists
        // are absent.
        for (int i = 0; i < 8; i++) {
            b.u(1, i < 6 ? 1 : 0);
            for (int j = 0; i < 6 && j < 16; j++) b.se(j % 2 == 0 ? 40 : -40);
        }
        // Then log2_max_frame_num_minus4 0, POC type 0 with lsb size value 2, and 4 reference
        // frames. Next come width 79+1 = 80 macroblocks (1280/16) and height 44+1 = 45 map units
        // (720/16), frame_mbs_only and direct_8x8 set, and no cropping or VUI.
        return b.ue(0).ue(0).ue(2).ue(4).u(1, 0).ue(79).ue(44).u(1, 1).u(1, 1).u(1, 0).u(1, 0).done();
    }

    private static byte[] pps() {
        // A minimal PPS: CABAC on, one slice group, one reference in each list, no weighted
        // prediction, zero QP offsets, and deblocking control present.
        return new Bits().u(8, 0x68).ue(0).ue(0).u(1, 1).u(1, 0).ue(0).ue(0).ue(0)
                .u(1, 0).u(2, 0).se(0).se(0).se(0).u(1, 1).u(1, 0).u(1, 0).done();
    }

    @Test
    public void parsesSpsAndConvertsBetweenAnnexBAndAvc() throws Exception {
        byte[] sps = highSps();
        byte[] pps = pps();
        byte[] annexB = cat(START, sps, START, pps);

        MediaType type = new MediaType();
        // Builds avcC from the Annex B pair. Byte 0 is the version 1, byte 1 the profile 100 and
        // byte 3 the level 31.
        H264ConfigurationParser.GenerateCodecPrivateData(type, annexB);
        byte[] avcC = type.CodecPrivateData;
        assertEquals(1, avcC[0]);
        assertEquals(100, avcC[1]);
        assertEquals(31, avcC[3]);
        // Reading the sets back out of avcC must give the exact NAL bytes, SPS first, then PPS.
        ArrayList<byte[]> found = H264ConfigurationParser.FindSpsPpsInInitString(avcC);
        assertArrayEquals(sps, found.get(0));
        assertArrayEquals(pps, found.get(1));

        for (byte[] config : new byte[][]{avcC, annexB}) {
            H264ConfigurationParser parser = new H264ConfigurationParser();
            // Parse returns 1 on success for both the avcC and the Annex B form.
            assertEquals(1, parser.Parse(config, 0));
            assertEquals(1280, parser.GetWidth());
            assertEquals(720, parser.GetHeight());
            assertEquals(100, parser.GetProfile());
            assertEquals(31, parser.GetLevel());
        }

        // an access unit: parameter sets and an IDR slice, to length-prefixed NALs and back
        byte[] slice = {0x65, (byte) 0x88, (byte) 0x84, 0x21, (byte) 0xa0, 0x12, 0x34};
        byte[] frame = cat(annexB, START, slice);
        PacketBuffer avc = new PacketBuffer(new byte[1024]);
        // Each start code becomes a 4-byte big-endian length. sps.length is over 127, so (byte)
        // makes it negative, but it keeps the low 8 bits, which is all the last prefix byte needs
        // while lengths stay under 256.
        H264ConfigurationParser.ConvertToAvcBitstream(frame, 0, frame.length, avc, 0);
        byte[] avcBytes = new byte[avc.ActualSize()];
        avc.Buffer().get(avcBytes);
        assertArrayEquals(cat(new byte[]{0, 0, 0, (byte) sps.length}, sps, new byte[]{0, 0, 0, (byte) pps.length}, pps,
                new byte[]{0, 0, 0, (byte) slice.length}, slice), avcBytes);

        // Rewinds the AVC buffer before reading it back. The 4 matches the 4-byte prefixes written
        // above.
        avc.Position(0);
        PacketBuffer back = new PacketBuffer(new byte[1024]);
        H264ConfigurationParser.ConvertToAnnexBBitstream(avc, back, 4);
        byte[] backBytes = new byte[back.ActualSize()];
        back.Buffer().get(backBytes);
        // The round trip must restore the original Annex B access unit exactly.
        assertArrayEquals(frame, backBytes);

        // 4:4:4 with separate colour planes: the flag must not land in constraint_set1
        byte[] sps444 = new Bits().u(8, 0x67).u(8, 244).u(8, 0).u(8, 31).ue(0)
                .ue(3).u(1, 1).ue(0).ue(0).u(1, 0).u(1, 0)
                .ue(0).ue(0).ue(2).ue(4).u(1, 0).ue(79).ue(44).u(1, 1).u(1, 1).u(1, 0).u(1, 0).done();
        H264ConfigurationParser parser = new H264ConfigurationParser();
        // Uses the overload that takes the SPS and PPS separately. GetProfileLevel is expected to
        // be (244 << 16) | 31 = 15990815: the constraint byte in bits 8-15 stays zero.
        H264ConfigurationParser.GenerateCodecPrivateData(type, sps444, pps);
        assertEquals(1, parser.Parse(type.CodecPrivateData, 0));
        assertEquals((244 << 16) | 31, parser.GetProfileLevel());
        // frame_mbs_only is set, so the height is 45 map units * 16 = 720.
        assertEquals(720, parser.GetHeight());
    }

    private static byte[] hex(String h) {
        // Two hex digits per byte; a trailing odd digit is ignored.
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    @Test
    public void readsSignedScalingListDeltas() {
        // An AVC-Intra 100 encoder's SPS (High 4:2:2, 1280x720): its intra Cb 4x4 list is sent as
        // deltas 8, 5, 0, 6, 0, 0, 7, 0, 0, 0, 7, 0, 0, 5, 0, 8
        byte[] sps = hex("677a1029b6d4202a331dc762a1084054663b8ec542021025642c89e885e4214b90830695d10646"
                + "9720c8d7430811c21e4c910f014016ec0440000003004000001921");
        H264ConfigurationParser parser = new H264ConfigurationParser();
        H264ConfigurationParser.SPS264struct parsed = parser.new SPS264struct();
        // Emulation-prevention bytes are removed before the SPS is parsed.
        parser.ParseSps(parsed, H264ConfigurationParser.RemoveForbiddenSequenceEmulation(sps, 0, sps.length), 1);
        // Each value is the previous one plus its delta, starting from 8: 8+8 = 16, 16+5 = 21,
        // 21+0 = 21, 21+6 = 27, and so on up to 46+8 = 54. The values are kept in the order read,
        // and index 1 is the second 4x4 list.
        assertArrayEquals(new int[]{16, 21, 21, 27, 27, 27, 34, 34, 34, 34, 41, 41, 41, 46, 46, 54},
                parsed.ScalingList4x4[1]);
    }

    @Test
    public void parameterSetWithoutItsPartner() {
        // An encoder's 320x240 High profile SPS and PPS, each sent alone after a start code
        byte[] sps = hex("6764000dacd94141fa10000003001000000303c8f1429960");
        byte[] pps = hex("68ebe3cb22c0");
        H264ConfigurationParser parser = new H264ConfigurationParser();
        // Parse returns 1 for an SPS alone and for a PPS alone. The size is known after the SPS.
        assertEquals(1, parser.Parse(cat(START, sps), 0));
        assertEquals(320, parser.GetWidth());
        assertEquals(240, parser.GetHeight());
        assertEquals(1, parser.Parse(cat(START, pps), 0));

        MediaType type = new MediaType();
        H264ConfigurationParser.GenerateCodecPrivateData(type, cat(START, pps));
        ArrayList<byte[]> found = H264ConfigurationParser.FindSpsPpsInInitString(type.CodecPrivateData);
        // The list keeps fixed slots, 0 for the SPS and 1 for the PPS, so a missing SPS is null
        // rather than the PPS moving into slot 0.
        assertNull(found.get(0));
        assertArrayEquals(pps, found.get(1));
    }
}
