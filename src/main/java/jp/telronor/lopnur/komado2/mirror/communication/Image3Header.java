/*
 * Extends the image header with a burst flag and a touch status, read right after the 76 base
 * bytes.
 */
package jp.telronor.lopnur.komado2.mirror.communication;

import java.nio.ByteBuffer;

public class Image3Header extends Image2Header {

    /**
     * 76 base bytes + 4 + 4 = 84.
     */
    public static int HEADER_SIZE = 84;
    protected boolean burstFlag;
    protected TouchStatus touchStatus;

    public boolean isBurstFlag() { return this.burstFlag; }

    public TouchStatus getTouchStatus() { return this.touchStatus; }

    protected Image3Header() {
        super();
    }

    public static Image3Header fromByteBuffer(ByteBuffer bb){
        Image3Header obj = new Image3Header();
        Image2Header.setupFromByteBuffer(obj, bb);
        // Any nonzero value counts as a burst, e.g. 2 gives true.
        obj.burstFlag = (Communication.unsignedIntToLong(bb.getInt()) != 0);
        obj.touchStatus = TouchStatus.valueOf(bb.getInt());
        return obj;
    }

}
