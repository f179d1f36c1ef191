/*
 * Parses a 40-byte image header of ten 4-byte values: frame id, codec, the rectangle's four edges,
 * color depth, frame-buffer size and screen width and height. setupFromByteBuffer fills the fields
 * in wire order and is protected so a subclass can reuse it. Width and height are derived from the
 * stored edges rather than read from the buffer.
 */
package jp.telronor.lopnur.komado2.mirror.communication;

import android.graphics.Rect;

import java.nio.ByteBuffer;

public class ImageHeader {

    /**
     * Ten fields of four bytes each.
     */
    public static int HEADER_SIZE = 40;

    protected long frameId;
    protected long codec;
    protected long left;
    protected long top;
    protected long right;
    protected long bottom;
    protected long colorDepth;
    protected long frameBufferSize;
    protected long screenWidth;
    protected long screenHeight;


    public long getFrameId() { return frameId; }

    public long getCodec() { return codec; }

    public long getLeft() { return left; }

    public long getTop() { return top; }

    /**
     * Width is right minus left through Rect, e.g. left 10 and right 110 give 100; height is
     * worked out the same way from top and bottom.
     */
    public long getWidth() { return this.getRect().width(); }

    public long getHeight() { return this.getRect().height(); }

    public long getColorDepth() { return colorDepth; }

    public long getFrameBufferSize() { return frameBufferSize; }

    /**
     * Casts each long edge to int and builds a new Rect on every call.
     */
    public Rect getRect() { return new Rect((int) left, (int) top, (int) right, (int) bottom); }

    public long getScreenWidth() { return screenWidth; }

    public long getScreenHeight() { return screenHeight; }

    protected ImageHeader() {
    }

    public static ImageHeader fromByteBuffer(ByteBuffer bb){
        ImageHeader obj = new ImageHeader();
        ImageHeader.setupFromByteBuffer(obj, bb);
        return obj;
    }

    /**
     * Reads in wire order; the buffer must hold 40 bytes from its position.
     */
    protected static ImageHeader setupFromByteBuffer(ImageHeader obj, ByteBuffer bb){
        obj.frameId = Communication.unsignedIntToLong(bb.getInt());
        obj.codec = Communication.unsignedIntToLong(bb.getInt());
        obj.left = Communication.unsignedIntToLong(bb.getInt());
        obj.top = Communication.unsignedIntToLong(bb.getInt());
        obj.right = Communication.unsignedIntToLong(bb.getInt());
        obj.bottom = Communication.unsignedIntToLong(bb.getInt());
        obj.colorDepth = Communication.unsignedIntToLong(bb.getInt());
        obj.frameBufferSize = Communication.unsignedIntToLong(bb.getInt());
        obj.screenWidth = Communication.unsignedIntToLong(bb.getInt());
        obj.screenHeight = Communication.unsignedIntToLong(bb.getInt());
        return obj;
    }

}
