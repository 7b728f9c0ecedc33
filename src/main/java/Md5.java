/**
 * Computes an MD5-style digest of a string and returns it as lowercase hex. toWordArray packs the
 * low byte of each char into 32-bit little-endian words, then pads and appends the bit length.
 * md5Hex runs each 16-word block through 64 steps on four registers; each step goes through one of
 * the four round helpers into md5Common. After each block it adds the saved registers back, and
 * wordToHex prints each register low byte first. A null input throws from length(). Chars above
 * 0xFF lose their high bits, so two strings that differ only there hash the same.
 */
public final class Md5
{
    /** MD5 散列函数 */

     private String wordToHex(int finalHash) {
       // Reads the int one byte at a time from the low end, high nibble first, so 0x12345678
       // becomes "78563412". It indexes the instance field hexDigits, which is why it isn't
       // static.
       String output_string = "";
       for (int count = 0; count <= 3; count++) {
         int byte_value = (finalHash >> (count * 8 + 4)) & 15;
         output_string += hexDigits.charAt(byte_value);
         byte_value = (finalHash >> (count * 8)) & 15;
         output_string += hexDigits.charAt(byte_value);
       }
       return output_string;
     }

    private static int[] toWordArray(String origin_string) {
      // Adds 8 for the 0x80 marker byte and the 64-bit length, then rounds up to whole 64-byte
      // blocks. For 55 chars this gives (63>>6)+1 = 1 block, and for 56 chars it gives 2 blocks.
      int nblk = ( (origin_string.length() + 8) >> 6) + 1;
      int[] blks = new int[nblk * 16];
      for (int j = 0; j < nblk * 16; j++) blks[j] = 0;
      int i = 0;
      for (; i < origin_string.length(); i++)
        blks[i >> 2] |= (origin_string.charAt(i) & 0xFF) << ( (i % 4) * 8);
      // Here i equals the length, so the 0x80 marker lands on the byte right after the text, even
      // when the text is empty.
      blks[i >> 2] |= 0x80 << ( (i % 4) * 8);
      // Stores the length in bits in the second-to-last word; the last word stays zero.
      blks[nblk * 16 - 2] = origin_string.length() * 8;
      return blks;
    }

     private static int safeAdd(int x, int y) {
       int lsw, lmsw;
       // Adds the two low halves and the two high halves separately, carrying bit 16 of the low
       // sum upward. The result equals x + y wrapped to 32 bits; for example, 0xFFFF + 1 carries
       // to give 0x10000.
       lsw = (x & 0xFFFF) + (y & 0xFFFF);
       lmsw = (x >> 16) + (y >> 16) + (lsw >> 16);
       return ( (lmsw & 0xFFFF) << 16) | (lsw & 0xFFFF);
     }

      private static int rotateLeft(int value, int bits) {
        // Uses >>> so that sign bits don't fill the vacated positions; callers pass shifts from 4
        // to 23.
        return ( (value << bits) | (value >>> (32 - bits)));
      }

    /**
     * Computes rotl(a + f + x + t, s) + b. In the callers, f is the round function value, a is the
     * register being updated, x is the message word, t is the constant and b is the next register.
     */
    private static int md5Common(int f, int a, int b, int x, int s,
                                 int t) {
      return safeAdd(rotateLeft(safeAdd(safeAdd(a, f), safeAdd(x, t)),
                                s), b);
    }

    private int md5FF(int a, int b, int c,
                             int d, int x, int s, int t) {
      // Bitwise select: each bit comes from c where b has a 1 and from d where b has a 0.
      return md5Common( (b & c) | ( ~b & d), a, b,
                       x, s, t);
    }

    private int md5GG(int a, int b, int c,
                             int d, int x, int s, int t) {
      // Bitwise select: each bit comes from b where d has a 1 and from c where d has a 0.
      return md5Common( (b & d) | (c & ~d), a,
                       b, x, s, t);
    }

    private int md5HH(int a, int b, int c,
                             int d, int x, int s, int t) {
      return md5Common( (b ^ c ^ d), a, b, x, s, t);
    }

    private int md5II(int a, int b, int c,
                             int d, int x, int s, int t) {
      return md5Common( (c ^ (b | ~d)), a, b, x, s, t);
    }

    public final String md5Hex(String cont) {
      int a = 0x67452301;
      int b = 0xEFCDAB89;
      int c = 0x98BADCFE;
      int d = 0x10325476;
      int[] x = toWordArray(cont);
      // Each pass takes 16 words. The step targets rotate a, d, c, b so that every register is
      // updated four times per group of four steps.
      for (int i = 0; i < x.length; i += 16) {
        int olda = a;
        int oldb = b;
        int oldc = c;
        int oldd = d;
        // Round one reads the words in order, with shifts 7, 12, 17 and 22.
        a = md5FF(a, b, c, d, x[i + 0], 7, 0xD76AA478);
        d = md5FF(d, a, b, c, x[i + 1], 12, 0xE8C7B756);
        c = md5FF(c, d, a, b, x[i + 2], 17, 0x242070DB);
        b = md5FF(b, c, d, a, x[i + 3], 22, 0xC1BDCEEE);
        a = md5FF(a, b, c, d, x[i + 4], 7, 0xF57C0FAF);
        d = md5FF(d, a, b, c, x[i + 5], 12, 0x4787C62A);
        c = md5FF(c, d, a, b, x[i + 6], 17, 0xA8304613);
        b = md5FF(b, c, d, a, x[i + 7], 22, 0xFD469501);
        a = md5FF(a, b, c, d, x[i + 8], 7, 0x698098D8);
        d = md5FF(d, a, b, c, x[i + 9], 12, 0x8B44F7AF);
        c = md5FF(c, d, a, b, x[i + 10], 17, 0xFFFF5BB1);
        b = md5FF(b, c, d, a, x[i + 11], 22, 0x895CD7BE);
        a = md5FF(a, b, c, d, x[i + 12], 7, 0x6B901122);
        d = md5FF(d, a, b, c, x[i + 13], 12, 0xFD987193);
        c = md5FF(c, d, a, b, x[i + 14], 17, 0xA679438E);
        b = md5FF(b, c, d, a, x[i + 15], 22, 0x49B40821);
        // Round two reads word (1+5k) mod 16 at step k (1, 6, 11, 0, …), with shifts 5, 9, 14 and
        // 20.
        a = md5GG(a, b, c, d, x[i + 1], 5, 0xF61E2562);
        d = md5GG(d, a, b, c, x[i + 6], 9, 0xC040B340);
        c = md5GG(c, d, a, b, x[i + 11], 14, 0x265E5A51);
        b = md5GG(b, c, d, a, x[i + 0], 20, 0xE9B6C7AA);
        a = md5GG(a, b, c, d, x[i + 5], 5, 0xD62F105D);
        d = md5GG(d, a, b, c, x[i + 10], 9, 0x02441453);
        c = md5GG(c, d, a, b, x[i + 15], 14, 0xD8A1E681);
        b = md5GG(b, c, d, a, x[i + 4], 20, 0xE7D3FBC8);
        a = md5GG(a, b, c, d, x[i + 9], 5, 0x21E1CDE6);
        d = md5GG(d, a, b, c, x[i + 14], 9, 0xC33707D6);
        c = md5GG(c, d, a, b, x[i + 3], 14, 0xF4D50D87);
        b = md5GG(b, c, d, a, x[i + 8], 20, 0x455A14ED);
        a = md5GG(a, b, c, d, x[i + 13], 5, 0xA9E3E905);
        d = md5GG(d, a, b, c, x[i + 2], 9, 0xFCEFA3F8);
        c = md5GG(c, d, a, b, x[i + 7], 14, 0x676F02D9);
        b = md5GG(b, c, d, a, x[i + 12], 20, 0x8D2A4C8A);
        // Round three reads word (5+3k) mod 16 (5, 8, 11, 14, …), with shifts 4, 11, 16 and 23.
        a = md5HH(a, b, c, d, x[i + 5], 4, 0xFFFA3942);
        d = md5HH(d, a, b, c, x[i + 8], 11, 0x8771F681);
        c = md5HH(c, d, a, b, x[i + 11], 16, 0x6D9D6122);
        b = md5HH(b, c, d, a, x[i + 14], 23, 0xFDE5380C);
        a = md5HH(a, b, c, d, x[i + 1], 4, 0xA4BEEA44);
        d = md5HH(d, a, b, c, x[i + 4], 11, 0x4BDECFA9);
        c = md5HH(c, d, a, b, x[i + 7], 16, 0xF6BB4B60);
        b = md5HH(b, c, d, a, x[i + 10], 23, 0xBEBFBC70);
        a = md5HH(a, b, c, d, x[i + 13], 4, 0x289B7EC6);
        d = md5HH(d, a, b, c, x[i + 0], 11, 0xEAA127FA);
        c = md5HH(c, d, a, b, x[i + 3], 16, 0xD4EF3085);
        b = md5HH(b, c, d, a, x[i + 6], 23, 0x04881D05);
        a = md5HH(a, b, c, d, x[i + 9], 4, 0xD9D4D039);
        d = md5HH(d, a, b, c, x[i + 12], 11, 0xE6DB99E5);
        c = md5HH(c, d, a, b, x[i + 15], 16, 0x1FA27CF8);
        b = md5HH(b, c, d, a, x[i + 2], 23, 0xC4AC5665);
        // Round four reads word 7k mod 16 (0, 7, 14, 5, …), with shifts 6, 10, 15 and 21.
        a = md5II(a, b, c, d, x[i + 0], 6, 0xF4292244);
        d = md5II(d, a, b, c, x[i + 7], 10, 0x432AFF97);
        c = md5II(c, d, a, b, x[i + 14], 15, 0xAB9423A7);
        b = md5II(b, c, d, a, x[i + 5], 21, 0xFC93A039);
        a = md5II(a, b, c, d, x[i + 12], 6, 0x655B59C3);
        d = md5II(d, a, b, c, x[i + 3], 10, 0x8F0CCC92);
        c = md5II(c, d, a, b, x[i + 10], 15, 0xFFEFF47D);
        b = md5II(b, c, d, a, x[i + 1], 21, 0x85845DD1);
        a = md5II(a, b, c, d, x[i + 8], 6, 0x6FA87E4F);
        d = md5II(d, a, b, c, x[i + 15], 10, 0xFE2CE6E0);
        c = md5II(c, d, a, b, x[i + 6], 15, 0xA3014314);
        b = md5II(b, c, d, a, x[i + 13], 21, 0x4E0811A1);
        a = md5II(a, b, c, d, x[i + 4], 6, 0xF7537E82);
        d = md5II(d, a, b, c, x[i + 11], 10, 0xBD3AF235);
        c = md5II(c, d, a, b, x[i + 2], 15, 0x2AD7D2BB);
        b = md5II(b, c, d, a, x[i + 9], 21, 0xEB86D391);
        // Adds this block's result to the values it started from, so every block feeds into the
        // final state.
        a = safeAdd(a, olda);
        b = safeAdd(b, oldb);
        c = safeAdd(c, oldc);
        d = safeAdd(d, oldd);
      }
      // Four registers of 8 hex chars each give a 32-char string.
      return wordToHex(a) + wordToHex(b) + wordToHex(c) + wordToHex(d);
    }
    
    /**
     * Public and mutable, and wordToHex indexes it from 0 to 15, so it needs at least 16 chars;
     * changing it changes every digest.
     */
    public String  hexDigits = "0123456789abcdef";
}
