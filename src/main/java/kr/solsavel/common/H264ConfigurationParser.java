package kr.solsavel.common;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class H264ConfigurationParser {
    private SPS264struct sps;
    private PPS264struct pps;

    private ArrayList<Integer> nalHrdBitrates;
    private ArrayList<Integer> vclHrdBitrates;

    private byte[] rawData;
    private byte[] rbspData;

    public H264ConfigurationParser() {
        // sps and pps stay null until Parse runs, so the getters need a prior Parse.
        nalHrdBitrates = new ArrayList<Integer>();
        vclHrdBitrates = new ArrayList<Integer>();
    }

    /// Extracts an integer value Exp-Golomb-coded
    /// <summary>
    /// Extracts an integer value Exp-Golomb-coded
    /// </summary>
    /// <param name="input">The byte collection containing the Exp-Golomb-coded value</param>
    /// <param name="pos">Variable containing the starting position of where to begin reading, returning the value stored in the bitstream</param>
    /// <returns>Integer value extracted from the bitstream</returns>
    public static int ConvertExpGolomb2Int(byte[] input, ByteBitPosition pos) {
        int value = 0;
        // A cursor already in error or past the end reads as 0 without moving. The error is sticky
        // for every reader sharing this ByteBitPosition.
        if (pos.haveError || pos.bytePosition >= input.length) {
            pos.haveError = true;
            return 0;
        }

        // Selects the current bit, most significant first: bitPosition 0 is 0x80, bitPosition 7 is
        // 0x01.
        int mask = (1 << 7) >>> pos.bitPosition;
        int numZeroes = 0;
        while ((input[pos.bytePosition] & mask) == 0) {
            numZeroes++;
            mask = mask >>> 1;
            pos.bitPosition++;
            if (mask == 0) {
                pos.bytePosition++;
                mask = 1 << 7;
                pos.bitPosition = 0;
                // Running out of bytes while still counting zeros sets haveError and returns 0.
                if (pos.bytePosition >= input.length) {
                    pos.haveError = true;
                    return 0;
                }
            }
        }


        // The prefix gives 2^numZeroes - 1, and the numZeroes data bits after the marker are added
        // to it. A lone 1 bit decodes as 0.
        value = (int) (Math.pow(2.0, numZeroes) - 1);

        // 1 bits used for the divider
        int j = pos.bitPosition + 1;

        // Calculate total number of meaningful data bits
        if (numZeroes != 0) {
            long num = 0;
            int left = input.length - pos.bytePosition;
            // With four or fewer bytes left the window is filled byte by byte, and missing bytes
            // read as zero.
            if (left > 4)    // 4 bytes == 32 bits == largest data type of this method
            {
                num = ((long) (input[pos.bytePosition] & 0xff)) << 24;
                num += ((long) (input[pos.bytePosition + 1] & 0xff)) << 16;
                num += ((long) (input[pos.bytePosition + 2] & 0xff)) << 8;
                num += (input[pos.bytePosition + 3] & 0xff);
            } else {
                int k = 24;
                for (int i = 0; i < left && k >= 0; i++) {
                    num += ((long) (input[pos.bytePosition + i] & 0xff)) << k;
                    k -= 8;
                }
            }

            // placeholder of complete binary number
            num = num & (0xffffffffL >>> j);
            // to leave only data bits in the value
            num = num >>> (32 - numZeroes - j);

            value += (int) num;
        }

        // After this, numZeroes is the bit offset of the code's end from the start of the current
        // byte. j counts every bit of this byte up to and including the marker, and numZeroes adds
        // the data bits. Example: bits 00111 read from bit 0 give numZeroes 2 and j 3, so the
        // cursor moves 5 bits and the value is 2^2 - 1 + 3 = 6.
        numZeroes += j;
        pos.bytePosition += numZeroes / 8;
        pos.bitPosition = numZeroes % 8;

        // haveError is set whenever the cursor lands at or past the end, including a code that
        // ends exactly on the last byte, so any later read on this cursor returns 0.
        if (pos.bytePosition >= input.length)
            pos.haveError = true;

        return value;
    }

    /// Convert the NAL byte formatted data into Annex-B byte formatted. The output may be assigned to the same PacketBuffer object of the source buffer.
    /// <summary>
    /// Convert the NAL byte formatted data into Annex-B byte formatted. The output may be assigned to the same PacketBuffer object of the source buffer.
    /// </summary>
    /// <param name="src">Reference to the source PacketBuffer object</param>
    /// <param name="dst">Reference to the destination PacketBuffer object</param>
    /// <param name="lengthSizeMinusOne">Value parsed from the AVC parameter sets indicating the number of bytes consisting of the NAL length</param>
    public static void ConvertToAnnexBBitstream(PacketBuffer src, PacketBuffer dst, int lengthSizeMinusOne) {
        dst.ActualSize(dst.Size());

        EndianBinaryReader srcRdr = new EndianBinaryReader(src);
        EndianBinaryWriter dstWtr = new EndianBinaryWriter(dst);

        int nallen;
        while (src.Position() < src.ActualSize()) {
            try {
                // Any exception ends the conversion; units already copied stay in dst.
                nallen = srcRdr.ReadInt32(lengthSizeMinusOne);

                dstWtr.Write(1);
                // Insert reads from src.Position(), so the Seek past the payload must come after
                // it.
                dst.Insert(src.Buffer(), src.Position(), nallen);

                srcRdr.Seek(nallen, Origin.FILE_CURRENT);
            } catch (Exception e) {
                break;
            }
        }

        // Size is trimmed to the bytes written and the cursor rewound.
        dst.ActualSize(dst.Position());
        dst.Position(0);
    }

    /// Convert the Annex-B format input data to AVC NAL format. Results is placed into the output parameter.
    /// <summary>
    /// Convert the Annex-B format input data to AVC NAL format. Results is placed into the output parameter.
    /// </summary>
    /// <param name="input">Byte array of the input data</param>
    /// <param name="inputSize">Number of bytes in array to convert</param>
    /// <param name="output">Output PacketBuffer object</param>
    /// <param name="lengthSizeMinusOne">Number of leading bytes to use in representing length</param>
    public static void ConvertToAvcBitstream(byte[] input, int offset, int inputSize, PacketBuffer output, int lengthSizeMinusOne) {
        output.ActualSize(output.Size());
        // Writing begins lengthSizeMinusOne bytes in. The final size below is the write position,
        // so it includes those leading bytes.
        output.Position(lengthSizeMinusOne);

        EndianBinaryWriter outputWtr = new EndianBinaryWriter(output);
        int end = inputSize + offset;
        int current = offset;
        int startCodeSize = 0;

        // current is the index of the last start code found, or offset before any; startCodeSize
        // is that code's length. Example: 00 00 00 01 AA BB 00 00 01 CC with offset 0 and size 10.
        // The first pass finds the code at 0 and writes nothing. The second writes length 2 and AA
        // BB. The third finds no code in range, takes end as the bound and writes length 1 and CC.
        while (current >= offset && current < end) {
            int dataStart = current + startCodeSize;
            int[] pos = H264ConfigurationParser.FindNextStartCode(input, dataStart, end - current - startCodeSize);

            if (pos[0] < 0)
                pos[0] = end;

            // Bytes before the first start code are written as a unit of their own. Only a start
            // code found at current itself writes nothing; back-to-back start codes produce a
            // zero-length unit.
            if (pos[0] > current) {
                int len = pos[0] - current - startCodeSize;
                try {
                    // A failed write is ignored and the scan continues with the next unit.
                    outputWtr.Write(len);
                    outputWtr.Write(input, dataStart, len);
                } catch (Exception e) {
                }
            }

            current = pos[0];
            startCodeSize = pos[1];
        }

        output.ActualSize(output.Position());
        output.Position(0);
    }

    /// Return a 2-element integer array, the first element (index 0) being an integer pointer in standard form pointing to the start of the NAL startcode sequence, while the second integer (index 1) value is the start code size in bytes. If -1 is returned, no start code is present
    /// <summary>
    /// Return a 2-element integer array, the first element (index 0) being an integer pointer in standard form pointing to the start of the NAL startcode sequence, while the second integer (index 1) value is the start code size in bytes. If -1 is returned, no start code is present
    /// </summary>
    /// <param name="input">Array of NAL data to search through</param>
    /// <param name="startpos">The starting position in NAL array to begin search flow</param>
    /// <param name="inputSize">The size of the actual data to be searched</param>
    public static int[] FindNextStartCode(ByteBuffer input, int startpos, int inputSize) {
        // Uses absolute get(i), so input's position is not changed.
        int[] retval = new int[]{-1, 0};
        int i = startpos;

        // Scans only while at least five bytes remain from i, so a start code beginning in the
        // last four bytes of the range is never reported. The reads up to i + 3 stay inside the
        // range.
        while (i + 4 < startpos + inputSize) {
            //Check 4-byte startcode
            if (input.get(i) == 0 && input.get(i + 1) == 0 && input.get(i + 2) == 0 && input.get(i + 3) == 1) {
                return new int[]{i, 4};
            } //Check 3-byte startcode
            else if (input.get(i) == 0 && input.get(i + 1) == 0 && input.get(i + 2) == 1) {
                return new int[]{i, 3};
            }
            i++;
        }

        return retval;
    }

    /// Return a 2-element integer array, the first element (index 0) being an integer pointer in standard form pointing to the start of the NAL startcode sequence, while the second integer (index 1) value is the start code size in bytes. If -1 is returned, no start code is present
    /// <summary>
    /// Return a 2-element integer array, the first element (index 0) being an integer pointer in standard form pointing to the start of the NAL startcode sequence, while the second integer (index 1) value is the start code size in bytes. If -1 is returned, no start code is present
    /// </summary>
    /// <param name="input">Array of NAL data to search through</param>
    /// <param name="startpos">The starting position in NAL array to begin search flow</param>
    /// <param name="inputSize">The size of the actual data to be searched</param>
    public static int[] FindNextStartCode(byte[] input, int startpos, int inputSize) {
        int[] retval = new int[]{-1, 0};
        int i = startpos;

        while (i + 4 < startpos + inputSize) {
            //Check 4-byte startcode
            if (input[i] == 0 && input[i + 1] == 0 && input[i + 2] == 0 && input[i + 3] == 1) {
                return new int[]{i, 4};
            } //Check 3-byte startcode
            else if (input[i] == 0 && input[i + 1] == 0 && input[i + 2] == 1) {
                return new int[]{i, 3};
            }
            i++;
        }

        return retval;
    }

    public static ArrayList<byte[]> FindSpsPps(ByteBuffer input, int startpos) {
        byte[] sps = null;
        byte[] pps = null;

        int[] NALidxAndLength = H264ConfigurationParser.FindNextStartCode(input, startpos, input.limit() - startpos);
        if (NALidxAndLength[0] < 0) //found no NAL units
            return new ArrayList<byte[]>(Arrays.asList(sps, pps));

        int readPos = NALidxAndLength[0] + NALidxAndLength[1];
        // The NAL type is the low 5 bits of the header byte following the start code.
        int NALType = input.get(readPos) & 0x01F;
        int NALSize = input.limit() - readPos;
        int nextNALType = 0;
        int nextNALStart = 0;
        int nextNALSize = 0;
        int[] nextNALInfo;

        // Each pass handles the unit at readPos, whose size runs to the next start code or to the
        // limit. With no next start code nextNALSize is 0, which ends the loop after this unit.
        while (NALSize > 0) {
            nextNALInfo = H264ConfigurationParser.FindNextStartCode(input, readPos, input.limit() - readPos);
            if (nextNALInfo[0] >= 0) {
                NALSize = nextNALInfo[0] - readPos;
                nextNALInfo[0] += nextNALInfo[1];
                nextNALType = input.get(nextNALInfo[0]) & 0x01F;
                nextNALStart = nextNALInfo[0];
                nextNALSize = input.limit() - nextNALStart;
            } else {
                nextNALType = 0;
                nextNALSize = 0;
            }
            switch (NALType) {
                case H264NalUnitTypes.SliceIdr:
                case H264NalUnitTypes.SliceNonIdr:
                case H264NalUnitTypes.SliceDataPartA:
                case H264NalUnitTypes.SliceDataPartB:
                case H264NalUnitTypes.SliceDataPartC:
                    break;
                case H264NalUnitTypes.Sps:
                    // Only the first SPS and the first PPS are kept. The copy starts at the header
                    // byte, so element 0 is the NAL header.
                    if (sps == null) {
                        sps = new byte[NALSize];

                        ((Buffer) input).position(readPos);
                        // The relative bulk get advances input's position past the copied unit, so
                        // the caller's buffer position changes.
                        input.get(sps);
                    }
                    break;
                case H264NalUnitTypes.Pps:
                    if (pps == null) {
                        pps = new byte[NALSize];

                        ((Buffer) input).position(readPos);
                        input.get(pps);
                    }
                    break;
            }

            readPos = nextNALStart;
            NALType = nextNALType;
            NALSize = nextNALSize;
        }

        // Always two elements, sps then pps, either of which may be null.
        return new ArrayList<byte[]>(Arrays.asList(sps, pps));
    }

    /// Parse the initialization string for the first sps and pps present
    public static ArrayList<byte[]> FindSpsPpsInInitString(byte[] input) {
        byte[] sps = null;
        byte[] pps = null;
        // Layout read: numSps in the low 5 bits of byte 5, then for each SPS a 2-byte big-endian
        // size and its bytes, then a PPS count byte and PPS entries of the same form. Inputs under
        // 11 bytes give two nulls.
        if (input.length < 6 + 5)
            return new ArrayList<byte[]>(Arrays.asList(sps, pps));

        int numSps = input[5] & 0x1F;
        int index = 6;

        for (int i = 0; i < numSps; i++) {
            int spsSize = (input[index] & 0xFF) * 0x100 + (input[index + 1] & 0xFF);

            // Only the first entry of each kind is copied; later ones are skipped by their size.
            if (i == 0) {
                sps = new byte[spsSize];
                System.arraycopy(input, index + 2, sps, 0, spsSize);
            }
            index += spsSize + 2;
            if (index >= input.length)
                return new ArrayList<byte[]>(Arrays.asList(sps, pps));
        }

        // Needs the PPS count byte, a 2-byte size and at least one more byte.
        if (index + 3 >= input.length)
            return new ArrayList<byte[]>(Arrays.asList(sps, pps));

        int numPps = input[index];
        index++;

        for (int i = 0; i < numPps; i++) {
            int ppsSize = (input[index] & 0xFF) * 0x100 + (input[index + 1] & 0xFF);

            if (i == 0) {
                pps = new byte[ppsSize];
                System.arraycopy(input, index + 2, pps, 0, ppsSize);
            }
            index += ppsSize + 2;
            if (index >= input.length)
                return new ArrayList<byte[]>(Arrays.asList(sps, pps));
        }

        return new ArrayList<byte[]>(Arrays.asList(sps, pps));
    }

    public static void GenerateCodecPrivateData(MediaType mediaType, byte[] inputData) {
        mediaType.CodecPrivateData = null;
        // Keeps only the first SPS and the first PPS found by start code.
        ArrayList<byte[]> spsPps = splitParameterSets(inputData);
        GenerateCodecPrivateData(mediaType, spsPps.get(0), spsPps.get(1));
    }

    public static void GenerateCodecPrivateData(MediaType mediaType, byte[] sps, byte[] pps) {
        mediaType.CodecPrivateData = null;

        if (sps != null || pps != null) {
            // 7 bytes are the six header bytes plus the PPS count byte, and each set adds its
            // 2-byte length. Example: a 10-byte SPS and a 4-byte PPS give 7 + 12 + 6 = 25.
            int size = 7
                    + (sps != null ? sps.length + 2 : 0)
                    + (pps != null ? pps.length + 2 : 0);
            mediaType.CodecPrivateData = new byte[size];

            mediaType.CodecPrivateData[0] = 1; //General descriptor-Always 1 according to standard H.264/AVC
            // sps[0] is the NAL header byte, so profile, compatibility and level sit at indexes 1
            // to 3; sps must be at least 4 bytes.
            mediaType.CodecPrivateData[1] = sps != null ? sps[1] : 0; //AVCProfileIndication
            mediaType.CodecPrivateData[2] = sps != null ? sps[2] : 0; //profile_compatibility
            mediaType.CodecPrivateData[3] = sps != null ? sps[3] : 0; //AVC level indication 
            // The low 2 bits set give a lengthSizeMinusOne of 3, i.e. 4-byte NAL lengths.
            mediaType.CodecPrivateData[4] = (byte) (0xFF); //All the reserved bits(6) and the length size minus one(2)
            mediaType.CodecPrivateData[5] = (byte) (0xE0 | (sps != null ? 1 : 0)); //First 3 reserved bits + number of sequence parameter sets

            int index = 6;
            if (sps != null) {
                // Lengths are stored big-endian in 2 bytes, e.g. 300 becomes 01 2C. Only the low
                // 16 bits of a longer length survive.
                mediaType.CodecPrivateData[index] = (byte) (sps.length / 256);
                mediaType.CodecPrivateData[index + 1] = (byte) (sps.length % 256);
                System.arraycopy(sps, 0, mediaType.CodecPrivateData, index + 2, sps.length);

                index += sps.length + 2;
            }

            mediaType.CodecPrivateData[index++] = (byte) (pps == null ? 0 : 1); //Number of picture parameter sets
            if (pps != null) {
                mediaType.CodecPrivateData[index++] = (byte) (pps.length / 256);
                mediaType.CodecPrivateData[index++] = (byte) (pps.length % 256);
                System.arraycopy(pps, 0, mediaType.CodecPrivateData, index, pps.length);

            }
        }
    }

    /// Extracts the significant NAL data and remove emulation prevention bytes
    /// <summary>
    /// Extracts the significant NAL data and remove emulation prevention bytes
    /// </summary>
    /// <param name="rawNalData">Collection from which to extract RBSP data</param>
    /// <param name="startpos">Index of collection from which to begin extraction</param>
    /// <param name="nalSize">Number of bytes in the NAL used for RBSP data</param>
    public static byte[] RemoveForbiddenSequenceEmulation(byte[] rawNalData, int startpos, int nalSize) {
        byte[] nalData = new byte[nalSize];
        int prevIdx = 0;
        int offset = startpos;
        int msgSize = nalSize;

        // Each pass copies the bytes up to the found 0x03, skips it and searches on from the byte
        // after it. Example: 00 00 03 01 65 becomes 00 00 01 65.
        do {
            int idx = H264ConfigurationParser.findEmulationPrevention(rawNalData, offset, msgSize);
            if (idx >= 0) {
                System.arraycopy(rawNalData, offset, nalData, prevIdx, idx - offset);
                prevIdx += idx - offset;
                offset = idx + 1;
                // Bytes left in the NAL after the dropped byte.
                msgSize = startpos + nalSize - idx - 1;
            } else {
                break;
            }
        } while (true);

        //if there are some bytes left
        if (msgSize > 0) {
            System.arraycopy(rawNalData, offset, nalData, prevIdx, msgSize);
            prevIdx += msgSize;
        }

        byte[] retval;
        // (emulation prevention)
        // some bits were eaten => due to this we have to take into account of zeros that are not filled
        if (prevIdx < nalSize) {
            retval = new byte[prevIdx];
            System.arraycopy(nalData, 0, retval, 0, prevIdx);
        } else {
            retval = nalData;
        }

        return retval;
    }

    // Find the emulation prevention byte 0x03 of a sequence 0x000003(00|01|02|03); returns its index or -1
    private static int findEmulationPrevention(byte[] input, int startpos, int inputsize) {
        int i = startpos;

        // The 0x03 must be followed by one more byte inside the range, so a trailing 00 00 03 is
        // kept as is.
        while (i + 3 < startpos + inputsize) {
            if (input[i + 0] == 0 && input[i + 1] == 0 && input[i + 2] == 3) {
                if (input[i + 3] == 0 || input[i + 3] == 1 || input[i + 3] == 2 || input[i + 3] == 3) {
                    return i + 2;
                }
            }
            i++;
        }

        return -1; // nothing
    }

    /// Extracts a signed Exp-Golomb-coded integer
    /// <summary>
    /// Extracts a signed Exp-Golomb-coded integer
    /// </summary>
    /// <param name="input">The byte collection containing the value</param>
    /// <param name="pos">Variable containing the starting position of where to begin reading</param>
    /// <returns>Integer value extracted from the bitstream</returns>
    private int readSignedExpGolomb(byte[] input, ByteBitPosition pos) {
        int value = 0;
        int sign = 1;

        if (pos.haveError || pos.bytePosition >= input.length) {
            pos.haveError = true;
            return 0;
        }

        // count the leading zeroes
        int mask = (1 << 7) >>> pos.bitPosition;
        int numZeroes = 0;
        while ((input[pos.bytePosition] & mask) == 0) {
            numZeroes++;
            mask = mask >>> 1;
            pos.bitPosition++;

            if (mask == 0) {
                pos.bytePosition++;
                mask = 1 << 7;
                pos.bitPosition = 0;
                if (pos.bytePosition >= input.length) {
                    pos.haveError = true;
                    return 0;
                }
            }
        }

        // For numZeroes 0 the power is 0.5 and the cast gives 0, so a lone 1 bit decodes to 0.
        value = (int) Math.pow(2.0, numZeroes - 1);

        // skip the marker bit
        int j = pos.bitPosition + 1;

        // Find the data bits
        if (numZeroes != 0) {
            long num = 0;
            int left = input.length - pos.bytePosition;

            if (left > 4)    // 4 bytes == 32 bits == largest data type of this method
            {
                num = ((long) (input[pos.bytePosition] & 0xff)) << 24;
                num += ((long) (input[pos.bytePosition + 1] & 0xff)) << 16;
                num += ((long) (input[pos.bytePosition + 2] & 0xff)) << 8;
                num += (input[pos.bytePosition + 3] & 0xff);
            } else {
                int k = 24;
                for (int i = 0; i < left && k >= 0; i++) {
                    num += ((long) (input[pos.bytePosition + i] & 0xff)) << k;
                    k -= 8;
                }
            }

            // to leave only data bits in the value
            num = (num & (0xffffffffL >>> j)) >>> (32 - numZeroes - j);

            // sign bit
            if ((num & 0x01) == 1) sign = -1;
            num >>>= 1;

            value += (int) num;
        }

        // see how many bits were actually read
        numZeroes += j;

        // set position cursor to the start of number
        pos.bytePosition += numZeroes / 8;
        pos.bitPosition = numZeroes % 8;

        if (pos.bytePosition >= input.length)
            pos.haveError = true;

        return value * sign;
    }

    /// Extracts an integer of "numBitSize" from a collection of bits.
    /// <summary>
    /// Extracts an integer of "numBitSize" from a collection of bits.
    /// </summary>
    /// <param name="input">The byte collection containing the value</param>
    /// <param name="pos">Variable containing the starting position of where to begin reading</param>
    /// <param name="numBitSize">Integer value representing the number of bits to extract</param>
    /// <returns>Integer created from the bits extracted from the collection</returns>
    private int readBits(byte[] input, ByteBitPosition pos, int numBitSize) {
        if (pos.haveError || pos.bytePosition >= input.length) {
            pos.haveError = true;
            return 0;
        }

        int value = 0;
        long num = 0;
        // input left
        int left = input.length - pos.bytePosition;

        // 4 bytes == 32 bits == largest data type of this method

        if (left > 4) {
            num = ((long) (input[pos.bytePosition] & 0xff)) << 24;
            num += ((long) (input[pos.bytePosition + 1] & 0xff)) << 16;
            num += ((long) (input[pos.bytePosition + 2] & 0xff)) << 8;
            num += (input[pos.bytePosition + 3] & 0xff);
        } else {
            int k = 24;
            for (int i = 0; i < left && k >= 0; i++) {
                num += ((long) (input[pos.bytePosition + i] & 0xff)) << k;
                k -= 8;
            }
        }

        //Bytes to hold input value are filled
        // placeholder of complete binary number
        num = num & (0xffffffffL >>> pos.bitPosition);

        //to leave only data bits in the value
        num = num >>> (32 - numBitSize - pos.bitPosition);

        value = (int) num;

        // Bits consumed from the start of the current byte. Example: bitPosition 5 and 8 bits read
        // give 13, so the cursor moves 1 byte and lands on bit 5.
        int numBytes = pos.bitPosition + numBitSize;

        //set position cursor to the start of number
        pos.bytePosition += numBytes / 8;
        pos.bitPosition = numBytes % 8;

        if (pos.bytePosition >= input.length)
            pos.haveError = true;

        return value;
    }

    private static ArrayList<byte[]> splitParameterSets(byte[] input) {
        byte[] sps = null;
        byte[] pps = null;

        // Same walk as FindSpsPps, over a byte array; copying here moves no buffer position.
        int[] NALidxAndLength = H264ConfigurationParser.FindNextStartCode(input, 0, input.length);
        if (NALidxAndLength[0] < 0) //found no NAL units
            return new ArrayList<byte[]>(Arrays.asList(sps, pps));

        int readPos = NALidxAndLength[0] + NALidxAndLength[1];
        int NALType = input[readPos] & 0x01F;
        int NALSize = input.length - readPos;
        int nextNALType = 0;
        int nextNALStart = 0;
        int nextNALSize = 0;
        int[] nextNALInfo;

        while (NALSize > 0) {
            nextNALInfo = H264ConfigurationParser.FindNextStartCode(input, readPos, input.length - readPos);
            if (nextNALInfo[0] >= 0) {
                NALSize = nextNALInfo[0] - readPos;
                nextNALInfo[0] += nextNALInfo[1];
                nextNALType = input[nextNALInfo[0]] & 0x01F;
                nextNALStart = nextNALInfo[0];
                nextNALSize = input.length - nextNALStart;
            } else {
                nextNALType = 0;
                nextNALSize = 0;
            }
            switch (NALType) {
                case H264NalUnitTypes.SliceIdr:
                case H264NalUnitTypes.SliceNonIdr:
                case H264NalUnitTypes.SliceDataPartA:
                case H264NalUnitTypes.SliceDataPartB:
                case H264NalUnitTypes.SliceDataPartC:
                    break;
                case H264NalUnitTypes.Sps:
                    if (sps == null) {
                        sps = new byte[NALSize];
                        System.arraycopy(input, readPos, sps, 0, NALSize);
                    }
                    break;
                case H264NalUnitTypes.Pps:
                    if (pps == null) {
                        pps = new byte[NALSize];
                        System.arraycopy(input, readPos, pps, 0, NALSize);
                    }
                    break;
            }

            readPos = nextNALStart;
            NALType = nextNALType;
            NALSize = nextNALSize;
        }

        return new ArrayList<byte[]>(Arrays.asList(sps, pps));
    }

    // Each coded syntax element takes at least one bit, so an element count cannot exceed the bits left
    private static boolean exceedsRemainingBits(byte[] data, ByteBitPosition pos, int count) {
        // Example: 3 bytes left with the cursor at bit 2 gives 22 bits.
        long remaining = ((long) data.length - pos.bytePosition) * 8 - pos.bitPosition;
        return count < 0 || count > remaining;
    }

    private void resetState() {
        pps = new PPS264struct();
        sps = new SPS264struct();

        rawData = null;
        rbspData = null;

        nalHrdBitrates = new ArrayList<Integer>();
        vclHrdBitrates = new ArrayList<Integer>();
    }

    private boolean readRbspTrailingBits(byte[] rbspData, ByteBitPosition pos) {
        if (pos.haveError || pos.bytePosition >= rbspData.length) {
            pos.haveError = true;

            return false;
        }

        // The stop bit at the cursor must be 1 and every lower bit of this byte 0; otherwise false
        // and the cursor stays. On success the cursor moves to the next byte boundary.
        if (((128 >>> pos.bitPosition) & rbspData[pos.bytePosition]) == 0)
            return false;
        else {
            int num = rbspData[pos.bytePosition] & (255 >>> (pos.bitPosition + 1));

            if (num != 0) return false;

            pos.bitPosition = 0;
            pos.bytePosition++;
        }

        return true;
    }

    /// Get the sample aspect AspectRatio
    /// <summary>
    /// Get the sample aspect AspectRatio
    /// </summary>
    /// <returns>Returns the sample aspect AspectRatio if VUI parameters are present. A Rational(1,1) instance is returned if the VUI parameters are not present.</returns>
    public Rational GetAspectRatio() {
        if (sps.Sar_height > 0 && sps.Sar_width > 0)
            return new Rational(sps.Sar_width, sps.Sar_height);
        else
            return new Rational(1);
    }

    /// Get the average bitrate from the SPS VUI parameters
    /// <summary>
    /// Get the average bitrate from the SPS VUI parameters
    /// </summary>
    /// <returns>Returns the average bitrate if the configuration is constant from the VUI parameters. Returns 0 if the configuration is variable.</returns>
    public int GetBitrate() {
        // Returns the rate only when every NAL and VCL HRD entry has the same bitrate and the same
        // cbr flag. With no entries, bitrate stays -1 and 0 is returned.
        int bitrate = -1;

        boolean constantRate = true;
        boolean cbrSet = false;
        boolean cbr = false;

        for (int i = 0; i < 2 && constantRate; i++) {
            HrdParameters params = null;
            ArrayList<Integer> rates = null;

            if (i == 0) {
                params = sps.Nal_hrd_parameters;
                rates = nalHrdBitrates;
            } else {
                params = sps.Vcl_hrd_parameters;
                rates = vclHrdBitrates;
            }

            //if the bitrate and the cbr flag are the same across all hrd parameter sets, then assume constant rate.

            for (int j = 0; j < rates.size(); j++) {
                if (bitrate == -1) {
                    bitrate = rates.get(j);
                } else if (bitrate != rates.get(j)) {
                    constantRate = false;
                    break;
                }

                if (!cbrSet) {
                    // Cbr_flag[j] lines up with rates.get(j) because ParseSps adds one rate per
                    // SchedSelIdx, in order.
                    cbr = params.Cbr_flag[j] == 1;
                    cbrSet = true;
                } else if (cbr != (params.Cbr_flag[j] == 1)) {
                    constantRate = false;
                    break;
                }
            }
        }

        if (!constantRate || bitrate <= 0)
            bitrate = 0;

        return bitrate;
    }

    /// Get the frames/second from the SPS VUI parameters
    /// <summary>
    /// Get the frames/second from the SPS VUI parameters
    /// </summary>
    /// <returns>Returns the frames/second if VUI parameters are present. A default Rational instance is returned if the VUI parameters are not present.</returns>
    public Rational GetFrameRate() {
        // Two ticks per frame, so the rate is Time_scale / (2 * Num_units_in_tick). Example: 60000
        // and 1001 give 30000/1001, about 29.97.
        if (sps.Num_units_in_tick > 0 && sps.Time_scale > 0)
            return new Rational((int) (sps.Time_scale / 2), (int) (sps.Num_units_in_tick));
        else
            return new Rational();
    }

    /// Get the coded frame/field height
    /// <summary>
    /// Get the coded frame/field height
    /// </summary>
    /// <returns>Returns the coded frame/field height</returns>
    public int GetHeight() {
        // Separate colour planes are cropped like index 0.
        int chromaFormat = sps.Separate_colour_plane_flag == 0 ? sps.Chroma_format_idc : 0;

        int[] scaleHeightChroma = new int[]{1, 2, 1, 1};

        // Vertical crop units are SubHeightC, doubled when Frame_mbs_only_flag is 0.
        int frameCropHeightMult = scaleHeightChroma[chromaFormat] * (2 - sps.Frame_mbs_only_flag);
        // Example: Pic_height_in_mbs_minus1 67, progressive, chroma format 1 gives 1088; a bottom
        // crop of 4 times 2 leaves 1080.
        int h = (2 - sps.Frame_mbs_only_flag) * (sps.Pic_height_in_mbs_minus1 + 1) * 16;
        return h - sps.Frame_crop_top_offset * frameCropHeightMult - sps.Frame_crop_bottom_offset * frameCropHeightMult;
    }

    /// Get the level of the sequence set
    /// <summary>
    /// Get the level of the sequence set
    /// </summary>
    /// <returns>Returns the level of the sequence set</returns>
    public int GetLevel() {
        return sps.Level_idc;
    }

    /// Get the profile
    /// <summary>
    /// Get the profile
    /// </summary>
    /// <returns>Returns the profile </returns>
    public int GetProfile() {
        return sps.Profile_idc;
    }

    /// Get the profile from H264ConfigurationParser with the constraint set flags, reserved bits and level included
    /// <summary>
    /// Get the profile from H264ConfigurationParser with the constraint set flags, reserved bits and level included
    /// </summary>
    /// <returns>Returns the profile </returns>
    public int GetProfileLevel() {
        // Profile in bits 16 to 23, constraint_set0 to 2 in bits 15 to 13, the reserved 5 bits in
        // bits 8 to 12, level in bits 0 to 7. Example: profile 100, level 40, no flags gives
        // 0x640028.
        return (sps.Profile_idc << 16) | (sps.Constraint_set0_flag == 0 ? 0x00000 : 0x08000) | (sps.Constraint_set1_flag == 0 ? 0x00000 : 0x04000) | (sps.Constraint_set2_flag == 0 ? 0x00000 : 0x02000) | (sps.Reserved_zero_5bit << 8) | sps.Level_idc;
    }

    /// Get the reordering queue depth for frames
    /// <summary>
    /// Get the reordering queue depth for frames
    /// </summary>
    /// <returns>Returns the reordering queue depth for frames from the SPS VUI parameters</returns>
    public int GetReorderingQueueDepth() {
        // Prefers Max_num_reorder_frames. When it is 0, Max_dec_frame_buffering - 1 is used if
        // buffering is above 1; otherwise 0.
        if (sps.Max_num_reorder_frames > 0 || sps.Max_dec_frame_buffering > 1) {
            if (sps.Max_num_reorder_frames == 0)
                return sps.Max_dec_frame_buffering - 1;
            else
                return sps.Max_num_reorder_frames;
        }

        return 0;
    }

    /// Get the coded frame/field width
    /// <summary>
    /// Get the coded frame/field width
    /// </summary>
    /// <returns>Returns the coded frame/field width</returns>
    public int GetWidth() {
        int chromaFormat = sps.Separate_colour_plane_flag == 0 ? sps.Chroma_format_idc : 0;

        int[] scaleWidthChroma = new int[]{1, 2, 2, 1};

        // Horizontal crop units are SubWidthC. Example: Pic_width_in_mbs_minus1 119 gives 1920
        // before cropping.
        int frameCropWidthMult = scaleWidthChroma[chromaFormat];

        return ((sps.Pic_width_in_mbs_minus1 + 1) * 16 - sps.Frame_crop_left_offset * frameCropWidthMult - sps.Frame_crop_right_offset * frameCropWidthMult);
    }

    /// Parse the parameter set
    /// <summary>
    /// Parse the parameter set
    /// </summary>
    /// <param name="data">The byte collection containing the parameter set</param>
    /// <param name="lengthSizeMinusOne">The number of bytes consisting of the length of the NAL</param>
    /// <returns>Returns -1 if parsing fails, otherwise 1.</returns>
    public int Parse(byte[] data, int lengthSizeMinusOne) {
        // Fresh structs and bitrate lists on each call. ParseSps appends to the lists, so an
        // earlier Parse would otherwise mix its rates in.
        resetState();

        rawData = data;

        // The first byte selects the layout. 1 is a record with counts and 2-byte sizes, 0 is data
        // searched for start codes, and any other value is NAL units, optionally length-prefixed.
        switch (rawData[0]) {
            case 1: {
                //Initialized from sps/pps packet (initialization string for MP4)
                int offset = 5;
                int NumSps = rawData[offset++] & 0x1F;
                int spsLen;

                for (int i = 0; i < NumSps; i++) {
                    spsLen = (rawData[offset] & 0xFF) * 0x100 + (rawData[offset + 1] & 0xFF);

                    if (i == 0) {
                        // Only the first SPS and the first PPS are parsed. Their return values are
                        // not checked in this branch or in case 0.
                        rbspData = RemoveForbiddenSequenceEmulation(rawData, offset + 2, spsLen);
                        ParseSps(sps, rbspData, 1);
                    }
                    offset += 2 + spsLen;
                }

                int NumPps = rawData[offset++];

                int ppsLen;

                for (int i = 0; i < NumPps; i++) {
                    ppsLen = (rawData[offset] & 0xFF) * 0x100 + (rawData[offset + 1] & 0xFF);

                    if (i == 0) {
                        rbspData = RemoveForbiddenSequenceEmulation(rawData, offset + 2, ppsLen);
                        ParsePps(pps, rbspData, 1);
                    }
                    offset += 2 + ppsLen;
                }
                break;
            }
            case 0: {
                //Initialized with storage version of sps/pps data (i.e. from SampleDescriptions in MP4) or stream parameter info from ASF
                ArrayList<byte[]> spsPps = splitParameterSets(rawData);
                byte[] sps_data = spsPps.get(0);
                byte[] pps_data = spsPps.get(1);

                if (sps_data != null && sps_data.length > 0) {
                    rbspData = RemoveForbiddenSequenceEmulation(sps_data, 0, sps_data.length);
                    ParseSps(sps, rbspData, 1);

                }
                if (pps_data != null && pps_data.length > 0) {
                    rbspData = RemoveForbiddenSequenceEmulation(pps_data, 0, pps_data.length);
                    ParsePps(pps, rbspData, 1);
                }
                break;
            }
            default: {
                int nalSize = 0;
                int pos = 0;
                int offset = 0;

                // The whole buffer is unescaped before length prefixes are read, so prefixes and
                // skips count bytes of the unescaped data.
                rbspData = RemoveForbiddenSequenceEmulation(rawData, offset, rawData.length);

                do {
                    // A lengthSizeMinusOne of 0 reads no prefix: the next byte is taken as the NAL
                    // header, and unit types other than SPS and PPS skip to the end.
                    if (lengthSizeMinusOne > 0) {
                        nalSize = 0;
                        for (int i = 0; i <= lengthSizeMinusOne; i++)
                            nalSize = (nalSize << 8) | (rbspData[pos++] & 0xFF);
                    } else {
                        nalSize = 0;
                    }
                    switch (rbspData[pos++] & 0x1F) {
                        case H264NalUnitTypes.Sps:
                            offset = pos;
                            int ret = ParseSps(sps, rbspData, offset);
                            if (ret == -1) return -1;
                            // SPS and PPS advance by the bytes their parser consumed, not by
                            // nalSize.
                            pos += ret;
                            break;
                        case H264NalUnitTypes.Pps:
                            offset = pos;
                            ret = ParsePps(pps, rbspData, offset);
                            if (ret == -1) return -1;
                            pos += ret;
                            break;
                        default:
                            if (nalSize == 0)
                                nalSize = rbspData.length - pos;
                            pos += nalSize;
                            break;
                    }
                } while (pos < rbspData.length);
                break;
            }
        }
        // Returns 1 even when a parameter set in the record or start-code layouts failed to parse.
        return 1;
    }

    /// Parses the picture parameter set
    /// <summary>
    /// Parses the picture parameter set
    /// </summary>
    /// <param name="pps">Reference to the PPS structure</param>
    /// <param name="data">The byte collection containing the parameter set</param>
    /// <param name="offset">The index from which to begin parsing</param>
    /// <returns>Returns the number of bytes pertaining to the picture parameter set</returns>
    public int ParsePps(PPS264struct pps, byte[] data, int offset) {
        ByteBitPosition pos = new ByteBitPosition(offset, 0);

        pps.Pic_parameter_set_id = ConvertExpGolomb2Int(data, pos);
        pps.Seq_parameter_set_id = ConvertExpGolomb2Int(data, pos);

        pps.Entropy_coding_mode_flag = readBits(data, pos, 1);
        pps.Pic_order_present_flag = readBits(data, pos, 1);
        pps.Num_slice_groups_minus1 = ConvertExpGolomb2Int(data, pos);

        if (pps.Num_slice_groups_minus1 > 0) {
            // Rejects a slice group count larger than the bits left before any array is sized from
            // it.
            if (exceedsRemainingBits(data, pos, pps.Num_slice_groups_minus1))
                return -1;
            pps.Slice_group_map_type = ConvertExpGolomb2Int(data, pos);

            if (pps.Slice_group_map_type == 0) {
                pps.Run_length_minus1 = new int[pps.Num_slice_groups_minus1 + 1];

                for (int i = 0; i <= pps.Num_slice_groups_minus1; i++)
                    pps.Run_length_minus1[i] = ConvertExpGolomb2Int(data, pos);
            } else if (pps.Slice_group_map_type == 2) {
                pps.Top_left = new int[pps.Num_slice_groups_minus1 + 1];
                pps.Bottom_right = new int[pps.Num_slice_groups_minus1 + 1];

                for (int i = 0; i <= pps.Num_slice_groups_minus1; i++) {
                    pps.Top_left[i] = ConvertExpGolomb2Int(data, pos);
                    pps.Bottom_right[i] = ConvertExpGolomb2Int(data, pos);
                }
            } else if (pps.Slice_group_map_type == 3 || pps.Slice_group_map_type == 4 || pps.Slice_group_map_type == 5) {
                pps.Slice_group_change_direction_flag = readBits(data, pos, 1);
                pps.Slice_group_change_rate_minus1 = ConvertExpGolomb2Int(data, pos);
            } else if (pps.Slice_group_map_type == 6) {
                pps.Pic_size_in_map_units_minus1 = ConvertExpGolomb2Int(data, pos);
                // Same bound before Slice_group_id is allocated.
                if (exceedsRemainingBits(data, pos, pps.Pic_size_in_map_units_minus1))
                    return -1;

                pps.Slice_group_id = new int[pps.Pic_size_in_map_units_minus1 + 1];

                for (int i = 0; i <= pps.Pic_size_in_map_units_minus1; i++)
                    pps.Slice_group_id[i] = ConvertExpGolomb2Int(data, pos);
            }
        }

        pps.Num_ref_idx_l0_active_minus1 = ConvertExpGolomb2Int(data, pos);
        pps.Num_ref_idx_l1_active_minus1 = ConvertExpGolomb2Int(data, pos);
        pps.Weighted_pred_flag = readBits(data, pos, 1);
        pps.Weighted_bipred_idc = readBits(data, pos, 2);
        pps.Pic_init_qp_minus26 = readSignedExpGolomb(data, pos); /* relative to 26 */
        pps.Pic_init_qs_minus26 = readSignedExpGolomb(data, pos); /* relative to 26 */
        pps.Chroma_qp_index_offset = readSignedExpGolomb(data, pos);
        pps.Deblocking_filter_control_present_flag = readBits(data, pos, 1);
        pps.Constrained_intra_pred_flag = readBits(data, pos, 1);
        pps.Redundant_pic_cnt_present_flag = readBits(data, pos, 1);

        // Unlike ParseSps, a missing stop bit does not fail the parse here; the byte count is
        // returned either way.
        readRbspTrailingBits(data, pos);

        if (pos.bitPosition >= 8) {
            pos.bytePosition += pos.bitPosition / 8;
            pos.bitPosition = pos.bitPosition % 8;
        }

        return pos.bytePosition - offset;
    }

    /// Parses the sequence parameter set
    /// <summary>
    /// Parses the sequence parameter set
    /// </summary>
    /// <param name="sps">Reference to the SPS structure</param>
    /// <param name="data">The byte collection containing the parameter set</param>
    /// <param name="offset">The index from which to begin parsing</param>
    /// <returns>Returns the number of bytes pertaining to the sequence parameter set</returns>
    public int ParseSps(SPS264struct sps, byte[] data, int offset) {
        // Fields absent from the bitstream are not written and keep what the struct held, which
        // after resetState is 0.
        ByteBitPosition pos = new ByteBitPosition(offset, 0);

        sps.Profile_idc = readBits(data, pos, 8);
        sps.Constraint_set0_flag = readBits(data, pos, 1);
        sps.Constraint_set1_flag = readBits(data, pos, 1);
        sps.Constraint_set2_flag = readBits(data, pos, 1);
        sps.Reserved_zero_5bit = readBits(data, pos, 5); /* all 0's */
        sps.Level_idc = readBits(data, pos, 8);

        sps.Seq_parameter_set_id = ConvertExpGolomb2Int(data, pos);

        // For these profile values the SPS carries chroma format, bit depth and scaling fields;
        // for all others chroma_format_idc is taken as 1.
        if (sps.Profile_idc == 100 || sps.Profile_idc == 110
                || sps.Profile_idc == 122
                || sps.Profile_idc == 44 || sps.Profile_idc == 244 || sps.Profile_idc == 83 || sps.Profile_idc == 86
                || sps.Profile_idc == 118 || sps.Profile_idc == 128 || sps.Profile_idc == 138) {
            sps.Chroma_format_idc = ConvertExpGolomb2Int(data, pos);

            if (sps.Chroma_format_idc == 3)
                sps.Separate_colour_plane_flag = readBits(data, pos, 1);
            // if( chroma_format_idc == 3 )separate_colour_plane_flag 0 u(1)
            sps.Bit_depth_luma_minus8 = ConvertExpGolomb2Int(data, pos);
            sps.Bit_depth_chroma_minus8 = ConvertExpGolomb2Int(data, pos);
            sps.Qpprime_y_zero_transform_bypass_flag = readBits(data, pos, 1);
            sps.Seq_scaling_matrix_present_flag = readBits(data, pos, 1);

            if (sps.Seq_scaling_matrix_present_flag != 0) {

                // 8 lists, or 12 when chroma_format_idc is 3. Indexes 0 to 5 are 4x4 lists; 6 and
                // up map to 8x8 slots 0 to 5.
                for (int i = 0; i < (sps.Chroma_format_idc != 3 ? 8 : 12); i++) {
                    boolean scaling_matrix = readBits(data, pos, 1) != 0;

                    if (i < 6) {
                        sps.ScalingList4x4PresentFlag[i] = scaling_matrix;

                        if (scaling_matrix) {
                            int lastScale = 8;
                            int nextScale = 8;

                            for (int j = 0; j < 16; j++) {
                                if (nextScale != 0) {
                                    int deltaScale = readSignedExpGolomb(data, pos); /* se(v) */
                                    // Deltas wrap modulo 256. Once nextScale is 0 no more deltas
                                    // are read and the remaining entries repeat lastScale.
                                    // Example: a delta of -8 at j 0 gives (8 - 8 + 256) % 256 = 0,
                                    // which sets the default-matrix flag and fills all 16 entries
                                    // with 8.
                                    nextScale = (lastScale + deltaScale + 256) % 256;
                                    sps.UseDefaultScalingMatrix4x4Flag[i] = (j == 0 && nextScale == 0);
                                }
                                sps.ScalingList4x4[i][j] = (nextScale == 0 ? lastScale : nextScale);
                                lastScale = sps.ScalingList4x4[i][j];
                            }
                        }
                    } else {
                        sps.ScalingList8x8PresentFlag[i - 6] = scaling_matrix;

                        if (scaling_matrix) {
                            int lastScale = 8;
                            int nextScale = 8;

                            for (int j = 0; j < 64; j++) {
                                if (nextScale != 0) {
                                    int deltaScale = readSignedExpGolomb(data, pos); /* se(v) */
                                    nextScale = (lastScale + deltaScale + 256) % 256;
                                    sps.UseDefaultScalingMatrix8x8Flag[i - 6] = (j == 0 && nextScale == 0);
                                }
                                sps.ScalingList8x8[i - 6][j] = (nextScale == 0 ? lastScale : nextScale);
                                lastScale = sps.ScalingList8x8[i - 6][j];
                            }
                        }
                    }
                }
            }
        } else {
            // GetWidth and GetHeight index their chroma tables with this value.
            sps.Chroma_format_idc = 1;
        }

        sps.Log2_max_frame_num_minus4 = ConvertExpGolomb2Int(data, pos); /* ue(v) */
        sps.Pic_order_cnt_type = ConvertExpGolomb2Int(data, pos);

        // Type 2 carries no extra fields here.
        if (sps.Pic_order_cnt_type == 0) {
            sps.Log2_max_pic_order_cnt_lsb_minus4 = ConvertExpGolomb2Int(data, pos);
        } else if (sps.Pic_order_cnt_type == 1) {
            sps.Delta_pic_order_always_zero_flag = readBits(data, pos, 1);
            sps.Offset_for_non_ref_pic = readSignedExpGolomb(data, pos);
            sps.Offset_for_top_to_bottom_field = readSignedExpGolomb(data, pos);
            sps.Num_ref_frame_in_pic_order_cnt_cycle = ConvertExpGolomb2Int(data, pos);
            // Each entry costs at least one bit, so a count larger than the bits left is rejected
            // before the array is allocated.
            if (exceedsRemainingBits(data, pos, sps.Num_ref_frame_in_pic_order_cnt_cycle))
                return -1;

            if (sps.Num_ref_frame_in_pic_order_cnt_cycle > 0) {
                sps.Offset_for_ref_frame = new int[sps.Num_ref_frame_in_pic_order_cnt_cycle];

                for (int i = 0; i < sps.Num_ref_frame_in_pic_order_cnt_cycle; i++)
                    sps.Offset_for_ref_frame[i] = readSignedExpGolomb(data, pos); /* se(v) */
            }
        }

        sps.Num_ref_frames = ConvertExpGolomb2Int(data, pos);
        sps.Gaps_in_frame_num_value_allowed_flag = readBits(data, pos, 1);
        sps.Pic_width_in_mbs_minus1 = ConvertExpGolomb2Int(data, pos); /* ue(v) */
        sps.Pic_height_in_mbs_minus1 = ConvertExpGolomb2Int(data, pos); /* ue(v) */
        sps.Frame_mbs_only_flag = readBits(data, pos, 1);

        if (sps.Frame_mbs_only_flag == 0) {
            sps.Mb_adaptive_frame_field_flag = readBits(data, pos, 1);
        }

        sps.Direct_8x8_inference_flag = readBits(data, pos, 1);
        sps.Frame_cropping_flag = readBits(data, pos, 1);
        if (sps.Frame_cropping_flag != 0) {
            sps.Frame_crop_left_offset = ConvertExpGolomb2Int(data, pos); /* ue(v) */
            sps.Frame_crop_right_offset = ConvertExpGolomb2Int(data, pos); /* ue(v) */
            sps.Frame_crop_top_offset = ConvertExpGolomb2Int(data, pos); /* ue(v) */
            sps.Frame_crop_bottom_offset = ConvertExpGolomb2Int(data, pos); /* ue(v) */
        }

        sps.Vui_parameters_present_flag = readBits(data, pos, 1);

        if (sps.Vui_parameters_present_flag != 0) {
            sps.Aspect_ratio_info_present_flag = readBits(data, pos, 1);
            {
                if (sps.Aspect_ratio_info_present_flag != 0) {
                    sps.Aspect_ratio_idc = readBits(data, pos, 8); /* u(8) */

                    // ASPECT RATIOS
                    switch (sps.Aspect_ratio_idc) {
                        case 1:
                            sps.Sar_width = 1;
                            sps.Sar_height = 1;
                            break; //1:1
                        case 2:
                            sps.Sar_width = 12;
                            sps.Sar_height = 11;
                            break; //12:11
                        case 3:
                            sps.Sar_width = 10;
                            sps.Sar_height = 11;
                            break; //10:11
                        case 4:
                            sps.Sar_width = 16;
                            sps.Sar_height = 11;
                            break; //16:11
                        case 5:
                            sps.Sar_width = 40;
                            sps.Sar_height = 33;
                            break; //40:33
                        case 6:
                            sps.Sar_width = 24;
                            sps.Sar_height = 11;
                            break; //24:11
                        case 7:
                            sps.Sar_width = 20;
                            sps.Sar_height = 11;
                            break; //20:11
                        case 8:
                            sps.Sar_width = 32;
                            sps.Sar_height = 11;
                            break; //32:11
                        case 9:
                            sps.Sar_width = 80;
                            sps.Sar_height = 33;
                            break; //80:33
                        case 10:
                            sps.Sar_width = 18;
                            sps.Sar_height = 11;
                            break; //18:11
                        case 11:
                            sps.Sar_width = 15;
                            sps.Sar_height = 11;
                            break; //15:11
                        case 12:
                            sps.Sar_width = 64;
                            sps.Sar_height = 33;
                            break; //64:33
                        case 13:
                            sps.Sar_width = 160;
                            sps.Sar_height = 99;
                            break; //160:99
                        case 14:
                            sps.Sar_width = 4;
                            sps.Sar_height = 3;
                            break; //4:3
                        case 15:
                            sps.Sar_width = 3;
                            sps.Sar_height = 2;
                            break; //3:2
                        case 16:
                            sps.Sar_width = 2;
                            sps.Sar_height = 1;
                            break; //2:1
                        // Value 255 carries explicit 16-bit width and height. Reserved values
                        // leave Sar_width and Sar_height at 0, so GetAspectRatio falls back.
                        case 255:
                            sps.Sar_width = readBits(data, pos, 16); /* u(16) */
                            sps.Sar_height = readBits(data, pos, 16); /* u(16) */
                            break;
                        default:
                            break; //Reserved
                    }
                }
            }

            sps.Overscan_info_present_flag = readBits(data, pos, 1);
            if (sps.Overscan_info_present_flag != 0) {
                sps.Overscan_appropriate_flag = readBits(data, pos, 1);
            }
            sps.Video_signal_type_present_flag = readBits(data, pos, 1);
            if (sps.Video_signal_type_present_flag != 0) {
                sps.Video_format = readBits(data, pos, 3); /* All values entirely unimportant to the decoder */
                sps.Video_full_range_flag = readBits(data, pos, 1);
                sps.Colour_description_present_flag = readBits(data, pos, 1);
                if (sps.Colour_description_present_flag != 0) {
                    sps.Colour_primaries = readBits(data, pos, 8);
                    sps.Transfer_characteristics = readBits(data, pos, 8);
                    sps.Matrix_coefficients = readBits(data, pos, 8);
                }
            }
            sps.Chroma_loc_info_present_flag = readBits(data, pos, 1);
            if (sps.Chroma_loc_info_present_flag != 0) {
                sps.Chroma_sample_loc_type_top_field = ConvertExpGolomb2Int(data, pos);
                sps.Chroma_sample_loc_type_bottom_field = ConvertExpGolomb2Int(data, pos);
            }
            sps.Timing_info_present_flag = readBits(data, pos, 1);
            if (sps.Timing_info_present_flag != 0) {
                // readBits covers at most a 32-bit window including the bit offset, so this 32-bit
                // field is read as two 16-bit halves.
                sps.Num_units_in_tick = (readBits(data, pos, 16) << 16)
                        | readBits(data, pos, 16); /* u(32) */
                sps.Time_scale = (readBits(data, pos, 16) << 16)
                        | readBits(data, pos, 16); /* u(32) */
                sps.Fixed_frame_rate_flag = readBits(data, pos, 1); /* u(1) */
            }

            sps.Nal_hrd_parameters_present_flag = readBits(data, pos, 1); /* u(1) */
            if (sps.Nal_hrd_parameters_present_flag != 0) {
                sps.Nal_hrd_parameters.Cpb_cnt_minus1 = ConvertExpGolomb2Int(data, pos); /* u_v() */
                // The HRD arrays hold 32 entries; a larger count returns -1 before any entry is
                // written.
                if (sps.Nal_hrd_parameters.Cpb_cnt_minus1 < 0 || sps.Nal_hrd_parameters.Cpb_cnt_minus1 >= sps.Nal_hrd_parameters.Cbr_flag.length)
                    return -1;
                sps.Nal_hrd_parameters.Bit_rate_scale = readBits(data, pos, 4); /* u(4) */
                sps.Nal_hrd_parameters.Cpb_size_scale = readBits(data, pos, 4); /* u(4) */

                for (int SchedSelIdx = 0; SchedSelIdx <= sps.Nal_hrd_parameters.Cpb_cnt_minus1; SchedSelIdx++) {
                    sps.Nal_hrd_parameters.Bit_rate_value_minus1[SchedSelIdx] = ConvertExpGolomb2Int(data, pos); /* u_v() */
                    sps.Nal_hrd_parameters.Cpb_size_value_minus1[SchedSelIdx] = ConvertExpGolomb2Int(data, pos); /* u_v() */
                    sps.Nal_hrd_parameters.Cbr_flag[SchedSelIdx] = readBits(data, pos, 1); /* u(1) */

                    // Bitrate is (Bit_rate_value_minus1 + 1) * 2^(6 + Bit_rate_scale). Example:
                    // 1999 with scale 0 gives 2000 * 64 = 128000.
                    nalHrdBitrates.add((int) ((sps.Nal_hrd_parameters.Bit_rate_value_minus1[SchedSelIdx] + 1) * (Math.pow(2.0, sps.Nal_hrd_parameters.Bit_rate_scale + 6))));
                }

                sps.Nal_hrd_parameters.Initial_cpb_removal_delay_length_minus1 = readBits(data, pos, 5); /* u(5) */
                sps.Nal_hrd_parameters.Cpb_removal_delay_length_minus1 = readBits(data, pos, 5); /* u(5) */
                sps.Nal_hrd_parameters.Dpb_output_delay_length_minus1 = readBits(data, pos, 5); /* u(5) */
                sps.Nal_hrd_parameters.Time_offset_length = readBits(data, pos, 5); /* u(5) */
            }

            sps.Vcl_hrd_parameters_present_flag = readBits(data, pos, 1); /* u(1) */
            if (sps.Vcl_hrd_parameters_present_flag != 0) {
                sps.Vcl_hrd_parameters.Cpb_cnt_minus1 = ConvertExpGolomb2Int(data, pos); /* u_v() */
                if (sps.Vcl_hrd_parameters.Cpb_cnt_minus1 < 0 || sps.Vcl_hrd_parameters.Cpb_cnt_minus1 >= sps.Vcl_hrd_parameters.Cbr_flag.length)
                    return -1;
                sps.Vcl_hrd_parameters.Bit_rate_scale = readBits(data, pos, 4); /* u(4) */
                sps.Vcl_hrd_parameters.Cpb_size_scale = readBits(data, pos, 4); /* u(4) */

                for (int SchedSelIdx = 0; SchedSelIdx <= sps.Vcl_hrd_parameters.Cpb_cnt_minus1; SchedSelIdx++) {
                    sps.Vcl_hrd_parameters.Bit_rate_value_minus1[SchedSelIdx] = ConvertExpGolomb2Int(data, pos); /* u_v() */
                    sps.Vcl_hrd_parameters.Cpb_size_value_minus1[SchedSelIdx] = ConvertExpGolomb2Int(data, pos); /* u_v() */
                    sps.Vcl_hrd_parameters.Cbr_flag[SchedSelIdx] = readBits(data, pos, 1); /* u(1) */

                    vclHrdBitrates.add((int) ((sps.Vcl_hrd_parameters.Bit_rate_value_minus1[SchedSelIdx] + 1) * (Math.pow(2.0, sps.Vcl_hrd_parameters.Bit_rate_scale + 6))));
                }

                sps.Vcl_hrd_parameters.Initial_cpb_removal_delay_length_minus1 = readBits(data, pos, 5); /* u(5) */
                sps.Vcl_hrd_parameters.Cpb_removal_delay_length_minus1 = readBits(data, pos, 5); /* u(5) */
                sps.Vcl_hrd_parameters.Dpb_output_delay_length_minus1 = readBits(data, pos, 5); /* u(5) */
                sps.Vcl_hrd_parameters.Time_offset_length = readBits(data, pos, 5); /* u(5) */
            }

            // Low_delay_hrd_flag is present only when at least one HRD block was.
            if (sps.Nal_hrd_parameters_present_flag != 0 || sps.Vcl_hrd_parameters_present_flag != 0) {
                sps.Low_delay_hrd_flag = readBits(data, pos, 1); /* u(1) */
            }

            sps.Pic_struct_present_flag = readBits(data, pos, 1); /* u(1) */

            sps.Bitstream_restriction_flag = readBits(data, pos, 1); /* u(1) */
            if (sps.Bitstream_restriction_flag != 0) {
                sps.Motion_vectors_over_pic_boundaries_flag = readBits(data, pos, 1); /* u(1) */
                sps.Max_bytes_per_pic_denom = ConvertExpGolomb2Int(data, pos); /* ue(v) */
                sps.Max_bits_per_mb_denom = ConvertExpGolomb2Int(data, pos); /* ue(v) */
                sps.Log2_max_mv_length_horizontal = ConvertExpGolomb2Int(data, pos); /* ue(v) */
                sps.Log2_max_mv_length_vertical = ConvertExpGolomb2Int(data, pos); /* ue(v) */
                sps.Max_num_reorder_frames = ConvertExpGolomb2Int(data, pos); /* ue(v) */
                sps.Max_dec_frame_buffering = ConvertExpGolomb2Int(data, pos); /* ue(v) */
            }
        }

        // The SPS must end with the stop bit, otherwise -1.
        if (!readRbspTrailingBits(data, pos))
            return -1;

        if (pos.bitPosition >= 8) {
            pos.bytePosition += pos.bitPosition / 8;
            pos.bitPosition = pos.bitPosition % 8;
        }

        // Bytes consumed from offset, including the trailing-bits byte.
        return pos.bytePosition - offset;
    }

    /// Used for storing seperate positions of read cursor.
    /// <summary>
    /// Used for storing seperate positions of read cursor.
    /// </summary>
    public static class ByteBitPosition {
        /**
         * bytePosition indexes the array, and bitPosition runs 0 to 7 from the most significant
         * bit. Once haveError is set, every reader returns 0 without moving.
         */
        public int bytePosition;
        public int bitPosition;
        public boolean haveError = false;

        public ByteBitPosition(int byteOffset, int bitOffset) {
            this.bytePosition = byteOffset;
            this.bitPosition = bitOffset;
        }
    }

    /**
     * Inner, non-static class: instances need an enclosing parser.
     */
    public class PPS264struct {
        public int Pic_parameter_set_id;
        public int Seq_parameter_set_id;
        public int Entropy_coding_mode_flag;
        public int Pic_order_present_flag;
        public int Num_slice_groups_minus1;
        public int Slice_group_map_type;
        public int[] Run_length_minus1;
        public int[] Top_left;
        public int[] Bottom_right;
        public int Slice_group_change_direction_flag;
        public int Slice_group_change_rate_minus1;
        public int Pic_size_in_map_units_minus1;
        public int[] Slice_group_id;
        public int Num_ref_idx_l0_active_minus1;
        public int Num_ref_idx_l1_active_minus1;
        public int Weighted_pred_flag;
        public int Weighted_bipred_idc;
        public int Pic_init_qp_minus26;
        public int Pic_init_qs_minus26;
        public int Chroma_qp_index_offset;
        public int Deblocking_filter_control_present_flag;
        public int Constrained_intra_pred_flag;
        public int Redundant_pic_cnt_present_flag;
    }

    public class SPS264struct {
        public int Profile_idc;
        public int Constraint_set0_flag;
        public int Constraint_set1_flag;
        public int Constraint_set2_flag;
        public int Reserved_zero_5bit;
        public int Level_idc;
        public int Seq_parameter_set_id;
        public int Chroma_format_idc;
        public int Separate_colour_plane_flag;
        public int Bit_depth_luma_minus8;
        public int Bit_depth_chroma_minus8;
        public int Qpprime_y_zero_transform_bypass_flag;
        public int Seq_scaling_matrix_present_flag;
        public boolean[] ScalingList4x4PresentFlag = new boolean[6];
        public int[][] ScalingList4x4 = new int[6][16];
        public boolean[] UseDefaultScalingMatrix4x4Flag = new boolean[6];
        public boolean[] ScalingList8x8PresentFlag = new boolean[6];
        public int[][] ScalingList8x8 = new int[6][64];
        public boolean[] UseDefaultScalingMatrix8x8Flag = new boolean[6];
        public int Log2_max_frame_num_minus4;
        public int Pic_order_cnt_type;
        public int Log2_max_pic_order_cnt_lsb_minus4;
        public int Delta_pic_order_always_zero_flag;
        public int Offset_for_non_ref_pic;
        public int Offset_for_top_to_bottom_field;
        public int Num_ref_frame_in_pic_order_cnt_cycle;
        public int[] Offset_for_ref_frame;
        public int Num_ref_frames;
        public int Gaps_in_frame_num_value_allowed_flag;
        public int Pic_width_in_mbs_minus1;
        public int Pic_height_in_mbs_minus1;
        public int Frame_mbs_only_flag;
        public int Mb_adaptive_frame_field_flag;
        public int Direct_8x8_inference_flag;
        public int Frame_cropping_flag;
        public int Frame_crop_left_offset;
        public int Frame_crop_right_offset;
        public int Frame_crop_top_offset;
        public int Frame_crop_bottom_offset;
        public int Vui_parameters_present_flag;
        public int Aspect_ratio_info_present_flag;
        public int Aspect_ratio_idc;
        public int Sar_width;
        public int Sar_height;
        public int Overscan_info_present_flag;
        public int Overscan_appropriate_flag;
        public int Video_signal_type_present_flag;
        public int Video_format;
        public int Video_full_range_flag;
        public int Colour_description_present_flag;
        public int Colour_primaries;
        public int Transfer_characteristics;
        public int Matrix_coefficients;
        public int Chroma_loc_info_present_flag;
        public int Chroma_sample_loc_type_top_field;
        public int Chroma_sample_loc_type_bottom_field;
        public int Timing_info_present_flag;
        public long Num_units_in_tick;
        public long Time_scale;
        public int Fixed_frame_rate_flag;
        public int Nal_hrd_parameters_present_flag;
        public int Vcl_hrd_parameters_present_flag;
        public int Low_delay_hrd_flag;
        public int Pic_struct_present_flag;
        public int Bitstream_restriction_flag;
        public int Motion_vectors_over_pic_boundaries_flag;
        public int Max_bytes_per_pic_denom;
        public int Max_bits_per_mb_denom;
        public int Log2_max_mv_length_horizontal;
        public int Log2_max_mv_length_vertical;
        public int Max_num_reorder_frames;
        public int Max_dec_frame_buffering;
        public HrdParameters Nal_hrd_parameters;
        public HrdParameters Vcl_hrd_parameters;

        public SPS264struct() {
            Nal_hrd_parameters = new HrdParameters();
            Vcl_hrd_parameters = new HrdParameters();
        }
    }

    public class HrdParameters {
        public int Cpb_cnt_minus1;
        public int Bit_rate_scale;
        public int Cpb_size_scale;
        public int[] Bit_rate_value_minus1;
        public int[] Cpb_size_value_minus1;
        public int[] Cbr_flag;
        public int Initial_cpb_removal_delay_length_minus1;
        public int Cpb_removal_delay_length_minus1;
        public int Dpb_output_delay_length_minus1;
        public int Time_offset_length;

        public HrdParameters() {
            // Fixed at 32 entries; ParseSps rejects a Cpb_cnt_minus1 of 32 or more.
            Bit_rate_value_minus1 = new int[32];
            Cpb_size_value_minus1 = new int[32];
            Cbr_flag = new int[32];
        }
    }
}
