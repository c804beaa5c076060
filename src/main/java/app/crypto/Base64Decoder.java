/*
 * Turns Base64-style text into bytes. decode reads the string's bytes and maps each one through a
 * 128-entry static table, via lookup. It packs every four 6-bit values into three output bytes.
 * Bytes whose entry is -1, and negative bytes, are skipped rather than rejected, so line breaks or
 * stray characters inside the text are ignored. Decoding stops at the first padding byte, or when
 * input runs out partway through a group, and returns the whole bytes produced so far.
 */
package app.crypto;

import java.io.ByteArrayOutputStream;

public class Base64Decoder {
    /**
     * Indexed by byte value 0..127; each entry holds that byte's 6-bit value 0..63, or -1 for
     * bytes outside the alphabet.
     */
    private static byte[] decodeTable;

    public Base64Decoder() {
    }

    /**
     * Signed bytes above 127 come out negative, so this check both rejects them and keeps the
     * array index within 0..127.
     */
    private static byte lookup(byte b) {
        return b < 0 ? -1 : decodeTable[b];
    }

    /**
     * getBytes uses the platform default charset; null text throws, and empty text returns an
     * empty array. The buffer starts at the input length, which is enough since four input values
     * yield at most three bytes.
     */
    public static byte[] decode(String text) {
        byte[] data = text.getBytes();
        int length = data.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream(length);
        int pos = 0;

        while(pos < length) {
            // each character read skips bytes that are not in the alphabet
            byte first;
            do {
                first = lookup(data[pos++]);
            } while(pos < length && first == -1);

            // Reached only when the scan hit the end of the input on skipped bytes, so there is
            // nothing more to emit.
            if (first == -1) {
                break;
            }

            // A single value cannot form a byte, so a group that ends after one value is dropped.
            if (pos >= length) {
                break;
            }
            byte second;
            do {
                second = lookup(data[pos++]);
            } while(pos < length && second == -1);

            if (second == -1) {
                break;
            }

            // Six bits come from first and two from second. For example, first=19 and second=22
            // give 19<<2=76 plus (22&48)>>>4=1, so 77 is written.
            out.write(first << 2 | (second & 48) >>> 4);

            if (pos >= length) {
                break;
            }
            byte third;
            do {
                byte raw = data[pos++];
                // '=' padding ends the input
                if (raw == 61) {
                    return out.toByteArray();
                }
                third = lookup(raw);
            } while(pos < length && third == -1);

            if (third == -1) {
                break;
            }

            // Low four bits of second and high four of third: second=22, third=5 give
            // (22&15)<<4=96 and (5&60)>>>2=1, so 97 is written.
            out.write((second & 15) << 4 | (third & 60) >>> 2);

            if (pos >= length) {
                break;
            }
            byte fourth;
            do {
                byte raw = data[pos++];
                // Padding in the fourth slot ends decoding after this group's first two bytes.
                if (raw == 61) {
                    return out.toByteArray();
                }
                fourth = lookup(raw);
            } while(pos < length && fourth == -1);

            if (fourth == -1) {
                break;
            }

            // The low two bits of third become the top of the byte: third=5, fourth=20 give
            // (5&3)<<6=64 | 20 = 84.
            out.write(fourth | (third & 3) << 6);
        }

        return out.toByteArray();
    }

    static {
        // Any byte left at -1 here is skipped by decode rather than treated as an error.
        byte[] table = new byte[128];
        table[0] = -1;
        table[1] = -1;
        table[2] = -1;
        table[3] = -1;
        table[4] = -1;
        table[5] = -1;
        table[6] = -1;
        table[7] = -1;
        table[8] = -1;
        table[9] = -1;
        table[10] = -1;
        table[11] = -1;
        table[12] = -1;
        table[13] = -1;
        table[14] = -1;
        table[15] = -1;
        table[16] = -1;
        table[17] = -1;
        table[18] = -1;
        table[19] = -1;
        table[20] = -1;
        table[21] = -1;
        table[22] = -1;
        table[23] = -1;
        table[24] = -1;
        table[25] = -1;
        table[26] = -1;
        table[27] = -1;
        table[28] = -1;
        table[29] = -1;
        table[30] = -1;
        table[31] = -1;
        table[32] = -1;
        table[33] = -1;
        table[34] = -1;
        table[35] = -1;
        table[36] = -1;
        table[37] = -1;
        table[38] = -1;
        table[39] = -1;
        table[40] = -1;
        table[41] = -1;
        table[42] = -1;
        table[43] = 62;
        table[44] = -1;
        table[45] = -1;
        table[46] = -1;
        table[47] = 63;
        table[48] = 52;
        table[49] = 53;
        table[50] = 54;
        table[51] = 55;
        table[52] = 56;
        table[53] = 57;
        table[54] = 58;
        table[55] = 59;
        table[56] = 60;
        table[57] = 61;
        table[58] = -1;
        table[59] = -1;
        table[60] = -1;
        table[61] = -1;
        table[62] = -1;
        table[63] = -1;
        table[64] = -1;
        table[65] = 0;
        table[66] = 1;
        table[67] = 2;
        table[68] = 3;
        table[69] = 4;
        table[70] = 5;
        table[71] = 6;
        table[72] = 7;
        table[73] = 8;
        table[74] = 9;
        table[75] = 10;
        table[76] = 11;
        table[77] = 12;
        table[78] = 13;
        table[79] = 14;
        table[80] = 15;
        table[81] = 16;
        table[82] = 17;
        table[83] = 18;
        table[84] = 19;
        table[85] = 20;
        table[86] = 21;
        table[87] = 22;
        table[88] = 23;
        table[89] = 24;
        table[90] = 25;
        table[91] = -1;
        table[92] = -1;
        table[93] = -1;
        table[94] = -1;
        table[95] = -1;
        table[96] = -1;
        table[97] = 26;
        table[98] = 27;
        table[99] = 28;
        table[100] = 29;
        table[101] = 30;
        table[102] = 31;
        table[103] = 32;
        table[104] = 33;
        table[105] = 34;
        table[106] = 35;
        table[107] = 36;
        table[108] = 37;
        table[109] = 38;
        table[110] = 39;
        table[111] = 40;
        table[112] = 41;
        table[113] = 42;
        table[114] = 43;
        table[115] = 44;
        table[116] = 45;
        table[117] = 46;
        table[118] = 47;
        table[119] = 48;
        table[120] = 49;
        table[121] = 50;
        table[122] = 51;
        table[123] = -1;
        table[124] = -1;
        table[125] = -1;
        table[126] = -1;
        table[127] = -1;
        decodeTable = table;
    }
}
