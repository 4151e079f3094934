package mobile.app.topitup;

/**
 * The decoder Base642 builds. The SDK's hidden strings stay hidden: it decodes nothing, leaves
 * data and position as they are and answers false, so Base642 reports "bad base-64".
 */
class Decoder extends Base64Coder {
    Decoder(final int flags, final byte[] output) {
        this.data = output;
    }

    boolean decode(final byte[] input, final int offset, final int len, final boolean finish) {
        return false;
    }
}
