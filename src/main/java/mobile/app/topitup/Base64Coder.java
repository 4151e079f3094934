/*
 * Shared state for a Base64 coder: the output buffer, and in position the number of bytes written
 * into it.
 */
package mobile.app.topitup;

abstract class Base64Coder {
    public byte[] data;

    public int position;
}
