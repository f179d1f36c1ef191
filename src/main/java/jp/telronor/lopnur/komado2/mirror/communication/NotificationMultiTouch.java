/*
 * Builds and parses a multi-touch notification packet: a HostHeader tagged ID_MTOUCH, a time
 * count, a touch-range rectangle, the screen size and exactly ten Touch entries. Serialize writes
 * the header and then the body. Deserializer expects the header to have been read already and
 * parses only the body, in the same order.
 */
package jp.telronor.lopnur.komado2.mirror.communication;

import android.graphics.RectF;

import java.nio.ByteBuffer;
import java.util.UUID;

public class NotificationMultiTouch implements Serializable {
  /**
   * The header, the time count and six floats take 32 + 8 + 24 = 64 bytes, leaving 200 that this
   * total assigns to the ten touches.
   */
  public static final int SIZE = 264;
  public static final int TOUCH_COUNT = 10;
  private HostHeader header;
  private long timeCount;
  private RectF range;
  private RectF screenSize;
  private Touch[] touches; // TOUCH_COUNT 固定

  public HostHeader getHeader() {
    return header;
  }

  public long getTimeCount() {
    return timeCount;
  }

  public RectF getTouchRange() {
    return range;
  }

  public RectF getScreenSize() {
    return screenSize;
  }

  public Touch[] getTouches() {
    return touches;
  }

  public NotificationMultiTouch(
      UUID uuid, long timeCount, RectF range, RectF screenSize, Touch[] touches) {
    this(
        new HostHeader(
            HostHeader.ID_KOMADO, 
                SIZE, 
                Communication.VERSION_VALUE, 
                uuid, 
                HostHeader.ID_MTOUCH),
        timeCount, range, screenSize, touches);
  }

  public NotificationMultiTouch(
      HostHeader header, long timeCount, RectF range, RectF screenSize, Touch[] touches) {
    // Enforces the fixed count; the array is kept by reference, not copied, and getTouches returns
    // that same array.
    if (touches.length != TOUCH_COUNT) {
      throw new IllegalArgumentException("size of touches must be TOUCH_COUNT");
    }

    this.header = header;
    this.timeCount = timeCount;
    this.range = range;
    this.screenSize = screenSize;
    this.touches = touches;
  }

  public void Serialize(ByteBuffer bb) {
    this.header.Serialize(bb);
    bb.putLong(this.timeCount);
    bb.putFloat(this.range.left);
    bb.putFloat(this.range.top);
    bb.putFloat(this.range.right);
    bb.putFloat(this.range.bottom);
    // Only width and height are written, so the screen rectangle's origin is lost:
    // RectF(10,10,110,60) goes out as 100 and 50 and comes back from Deserializer as (0,0,100,50).
    bb.putFloat(this.screenSize.width());
    bb.putFloat(this.screenSize.height());
    for (Touch touch : this.touches) {
      touch.Serialize(bb);
    }
  }

  /**
   * Always reads ten touches, then passes them through the count-checking constructor together
   * with the header it was given.
   */
  public static NotificationMultiTouch Deserializer(HostHeader header, ByteBuffer bb) {
    Touch[] touches = new Touch[TOUCH_COUNT];
    long timeCount = bb.getLong();
    float rangeLeft = bb.getFloat();
    float rangeTop = bb.getFloat();
    float rangeRight = bb.getFloat();
    float rangeBottom = bb.getFloat();
    float screenWidth = bb.getFloat();
    float screenHeight = bb.getFloat();
    for(int i = 0; i< TOUCH_COUNT; ++i){
      touches[i] = Touch.Deserializer(bb);
    }
    return new NotificationMultiTouch(
        header,
        timeCount,
        new RectF(rangeLeft, rangeTop, rangeRight, rangeBottom),
        new RectF(0,0, screenWidth, screenHeight),
        touches);
  }

  @Override
  public String getTypeString() {
    return header.getTypeString();
  }

  public int getSize() {
    return NotificationMultiTouch.SIZE;
  }
}
