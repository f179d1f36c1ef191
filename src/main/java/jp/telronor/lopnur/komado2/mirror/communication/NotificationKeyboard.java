/*
 * Builds a keyboard notification packet: a HostHeader tagged ID_KBD followed by a time count, a
 * key type, a reserved word, a key code and a key state. The UUID constructor builds the header
 * and delegates to the header constructor. Serialize then writes the header and the body in that
 * order.
 */
package jp.telronor.lopnur.komado2.mirror.communication;

import java.nio.ByteBuffer;
import java.util.UUID;

public class NotificationKeyboard implements Serializable {
  /**
   * 32 header bytes + 8-byte time count + four 4-byte ints = 56; this total is also stored as the
   * header size.
   */
  public static final int SIZE = HostHeader.HEADER_SIZE + 8 + 4 + 4 + 4 + 4;

  public static final int VK_LWIN = 0x5B;

  private HostHeader header;
  private long timeCount;
  private KeyType keyType;
  private int reserved;
  private int keyCode;   // VK_ codes
  private KeyStatus keyState;

  public HostHeader getHeader() {
    return header;
  }

  public long getTimeCount() {
    return timeCount;
  }

  public KeyType getKeyType() { return keyType; }

  public int getReserved() {
    return reserved;
  }

  public int getKeyCode() {
    return keyCode;
  }

  public KeyStatus getKeyState() {
    return keyState;
  }

  public NotificationKeyboard(UUID uuid, long timeCount, KeyType keyType, int keyCode,
                              KeyStatus keyState) {
    this(
        new HostHeader(
            HostHeader.ID_KOMADO,
            SIZE,
            Communication.VERSION_VALUE,
            uuid,
            HostHeader.ID_KBD),
        timeCount, keyType, keyCode, keyState);
  }

  public NotificationKeyboard(HostHeader header, long timeCount,
                              KeyType keyType, int keyCode, KeyStatus keyState) {
    this.header = header;
    this.timeCount = timeCount;
    this.keyType = keyType;
    // Always written as zero.
    this.reserved = 0;
    this.keyCode = keyCode;
    this.keyState = keyState;
  }

  /**
   * Writes exactly 56 bytes; keyType and keyState must be non-null because their codes are
   * written.
   */
  public void Serialize(ByteBuffer bb) {
    this.header.Serialize(bb);
    bb.putLong(this.timeCount);
    bb.putInt(this.keyType.getValue());
    bb.putInt(this.reserved);
    bb.putInt(this.keyCode);
    bb.putInt(this.keyState.getValue());
  }

  @Override
  public String getTypeString() {
    return header.getTypeString();
  }

  public int getSize() {
    return NotificationKeyboard.SIZE;
  }
}
