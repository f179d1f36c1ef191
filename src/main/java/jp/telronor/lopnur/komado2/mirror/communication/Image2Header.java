/*
 * Parses a 76-byte image header: a request id, a codec value, four rectangles (screen, transfer,
 * original, view) each given as left, top, right and bottom, and a frame-buffer size.
 * fromByteBuffer makes an instance and setupFromByteBuffer fills it in wire order. Image3Header
 * calls the same setup and then reads its extra fields, which is why the constructor and setup are
 * protected and the fields are visible to subclasses.
 */
package jp.telronor.lopnur.komado2.mirror.communication;

import android.graphics.Rect;

import java.nio.ByteBuffer;

public class Image2Header {

    /**
     * Nineteen four-byte fields: 2 + 4 rectangles * 4 edges + 1 = 19, and 19 * 4 = 76.
     */
    public static int HEADER_SIZE = 76;

    protected long requstID;
    protected long codec;
    protected long screenLeft;
    protected long screenTop;
    protected long screenRight;
    protected long screenBottom;
    protected long transferLeft;
    protected long transferTop;
    protected long transferRight;
    protected long transferBottom;
    protected long originalLeft;
    protected long originalTop;
    protected long originalRight;
    protected long originalBottom;
    protected long viewLeft;
    protected long viewTop;
    protected long viewRight;
    protected long viewBottom;
    protected long frameBufferSize;

    public long getRequstID() { return requstID; }

    public long getCodec() { return codec; }

    /**
     * Each rectangle getter builds a new Rect on every call, casting the long edges to int; width
     * is therefore right minus left.
     */
    public Rect getScreenRect() { return new Rect((int) screenLeft, (int) screenTop, (int) screenRight, (int) screenBottom); }

    public Rect getTransferRect() { return new Rect((int) transferLeft, (int)transferTop, (int) transferRight, (int) transferBottom); }

    public Rect getOriginalRect() { return new Rect((int) originalLeft, (int) originalTop, (int)originalRight, (int) originalBottom); }

    public Rect getViewRect() { return new Rect((int) viewLeft, (int)viewTop, (int) viewRight, (int) viewBottom); }

    public long getFrameBufferSize() { return frameBufferSize; }

    protected Image2Header() {
    }

    public static Image2Header fromByteBuffer(ByteBuffer bb){
        Image2Header obj = new Image2Header();
        Image2Header.setupFromByteBuffer(obj, bb);
        return obj;
    }

    /**
     * Reads in wire order, so moving any line shifts every later field; the buffer must hold at
     * least 76 bytes from its position or getInt throws BufferUnderflowException.
     */
    protected static Image2Header setupFromByteBuffer(Image2Header obj, ByteBuffer bb){
        obj.requstID = Communication.unsignedIntToLong(bb.getInt());
        obj.codec = Communication.unsignedIntToLong(bb.getInt());
        obj.screenLeft = Communication.unsignedIntToLong(bb.getInt());
        obj.screenTop= Communication.unsignedIntToLong(bb.getInt());
        obj.screenRight = Communication.unsignedIntToLong(bb.getInt());
        obj.screenBottom = Communication.unsignedIntToLong(bb.getInt());
        obj.transferLeft = Communication.unsignedIntToLong(bb.getInt());
        obj.transferTop = Communication.unsignedIntToLong(bb.getInt());
        obj.transferRight = Communication.unsignedIntToLong(bb.getInt());
        obj.transferBottom = Communication.unsignedIntToLong(bb.getInt());
        obj.originalLeft = Communication.unsignedIntToLong(bb.getInt());
        obj.originalTop = Communication.unsignedIntToLong(bb.getInt());
        obj.originalRight = Communication.unsignedIntToLong(bb.getInt());
        obj.originalBottom = Communication.unsignedIntToLong(bb.getInt());
        obj.viewLeft = Communication.unsignedIntToLong(bb.getInt());
        obj.viewTop = Communication.unsignedIntToLong(bb.getInt());
        obj.viewRight = Communication.unsignedIntToLong(bb.getInt());
        obj.viewBottom = Communication.unsignedIntToLong(bb.getInt());
        obj.frameBufferSize = Communication.unsignedIntToLong(bb.getInt());
        return obj;
    }
}
