/*
 * Named values of the 5-bit nal_unit_type field in an H.264 NAL unit header, taken from the header
 * byte as byte & 0x1F, so every value lies between 0 and 31.
 */
package kr.solsavel.common;

public class H264NalUnitTypes {
    public static final int Unspecified                 =  0;
    public static final int SliceNonIdr                 =  1;
    public static final int SliceDataPartA              =  2;
    public static final int SliceDataPartB              =  3;
    public static final int SliceDataPartC              =  4;
    /**
     * An IDR slice starts a picture that decodes without any earlier frame.
     */
    public static final int SliceIdr                    =  5;
    public static final int Sei                         =  6;
    /**
     * Sequence and picture parameter sets; a decoder needs both before the first slice.
     */
    public static final int Sps                         =  7;
    public static final int Pps                         =  8;
    public static final int AccessUnitDelimiter         =  9;
    public static final int EndOfSequence               = 10;
    public static final int EndOfStream                 = 11;
    public static final int FillerData                  = 12;
    public static final int SpsExtension                = 13;
    public static final int Prefix                      = 14;
    public static final int SubsetSps                   = 15;
    public static final int Reserved1                   = 16;
    public static final int Reserved2                   = 17;
    public static final int Reserved3                   = 18;
    public static final int SliceAuxPicture             = 19;
    public static final int SliceExtension              = 20;
    public static final int SliceExtensionForDepthView  = 21;
    public static final int Reserved4                   = 22;
    public static final int Reserved5                   = 23;
    /**
     * Values 24 to 29 are not coded in the video stream itself. They mark aggregation (STAP, MTAP)
     * and fragmentation (FU) packets of the RTP payload format.
     */
    public static final int StapA                       = 24;
    public static final int StapB                       = 25;
    public static final int Mtap16                      = 26;
    public static final int Mtap24                      = 27;
    /**
     * An FU-A packet carries one piece of a NAL unit that was split over several packets.
     */
    public static final int FuA                         = 28;
    public static final int FuB                         = 29;
    public static final int Reserved6                   = 30;
    public static final int Reserved7                   = 31;
}
