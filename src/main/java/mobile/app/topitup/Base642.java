/*
 * Static Base64 decoding helpers. They feed the input into a Decoder with an output buffer sized
 * at three bytes per four characters, then trim the result to what was written.
 */
package mobile.app.topitup;

 class Base642 {
    private Base642() {
    }


    public static byte[] decodeString(String str, int flags) {
        return decode(str.getBytes(), flags);
    }

    public static byte[] decode(byte[] input, int flags) {
        return decodeBytes(input, 0, input.length, flags);
    }

    public static byte[] decodeBytes(byte[] input, int offset, int len,
            int flags) {
        // For example, 8 characters give a 6-byte buffer. When len is above 715827882, len*3
        // overflows int and the array size comes out negative.
        Decoder decoder = new Decoder(flags, new byte[len * 3 / 4]);

        // A false result from the decoder is reported as an IllegalArgumentException.
        if (!decoder.decode(input, offset, len, true)) {
            throw new IllegalArgumentException("bad base-64");
        }

        // The buffer is returned as is when exactly filled. Otherwise only the first position
        // bytes are copied out: 8 characters ending in "==" yield 4 of the 6 bytes.
        if (decoder.position == decoder.data.length) {
            return decoder.data;
        } else {
            byte[] copy = new byte[decoder.position];
            System.arraycopy(decoder.data, 0, copy, 0, decoder.position);
            return copy;
        }
    }
}
