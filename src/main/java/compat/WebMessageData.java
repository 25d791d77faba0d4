/*
 * One web message's payload: type 0 holds text, type 1 an ArrayBuffer's bytes.
 */
package compat;

public final class WebMessageData {

    public final int type;
    public final String text;
    public final byte[] bytes;

    public WebMessageData(String text) {
        this.type = 0;
        this.text = text;
        this.bytes = null;
    }

    public WebMessageData(byte[] bytes) {
        this.type = 1;
        this.text = null;
        this.bytes = bytes;
    }
}
