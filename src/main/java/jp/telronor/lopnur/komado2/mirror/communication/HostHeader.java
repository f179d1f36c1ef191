/*
 * Models the fixed header at the start of each packet: a four-byte id, a header size, a version, a
 * UUID and a four-byte data-type tag. fromByteBuffer reads the fields in the order Serialize
 * writes them, so a header written by one reads back through the other. getHostKind turns the
 * data-type tag into a HeaderKind, and the version getters split the stored number into major and
 * minor parts.
 */
package jp.telronor.lopnur.komado2.mirror.communication;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/**
 * ホストヘッダー
 */
public class HostHeader implements Serializable {

  /**
   * Four-byte ASCII tags; ID_KOMADO is passed as the komadoId by the notification constructors,
   * and each tag from ID_IMAGE on has its own branch in getHostKind.
   */
  public static final byte[]
      ID_KOMADO = {'k', 'm', 'd', 'C'},
      ID_KOMADO_E = {'k', 'm', 'd', 'E'},
      ID_IMAGE = {'i', 'm', 'a', 'g'},
      ID_ERROR = {'e', 'r', 'r', 'o'},
      ID_CURSOR = {'c', 'u', 'r', 's'},
      ID_IMAGE2 = {'i', 'm', 'g', '2'},
      ID_CONTAINER = {'c', 'n', 't', 'n'},
      ID_RETRANSMISSION_REQ = {'r', 'e', 't', 's'},
      ID_FRAGMENTS_IMAGE = {'i', 'm', 'g', 's'},
      ID_HOST_INFORMATION = {'n', 'a', 'm', 'e'},
      ID_MTOUCH = {'t', 'u', 'c', 'h'},
      ID_IMAGE3 = {'i', 'm', 'g', '3'},
      ID_TOUCH_INFO = {'t', 'c', 'h', 'i'},
      ID_KBD = {'k', 'y', 'b', 'd'};

  /**
   * Wire size: 4-byte id + 4-byte size + 4-byte version + two 8-byte UUID halves + 4-byte type =
   * 32.
   */
  public static final int HEADER_SIZE = 32;

  private byte[] komadoId = new byte[4];   //"kmdC " //"kmdE "
  /**
   * Held as a long but written as a 4-byte value; the notification constructors store their whole
   * packet size here, not 32.
   */
  private long headerSize;
  /**
   * The getters read this as major * 100 + minor.
   */
  private long version;
  private UUID uuid;
  private byte[] dataType = new byte[4];

  /**
   * Compares the tag with each known ID by content; an unknown tag, a tag of another length, or
   * null gives UNDEFINED.
   */
  public static HeaderKind getHostKind(byte[] dataTypeBytes) {

    HeaderKind headerKind = HeaderKind.UNDEFINED;
    if (Arrays.equals(dataTypeBytes, ID_IMAGE)) {
      headerKind = HeaderKind.IMAGE;

    } else if (Arrays.equals(dataTypeBytes, ID_ERROR)) {
      headerKind = HeaderKind.ERROR;

    } else if (Arrays.equals(dataTypeBytes, ID_CURSOR)) {
      headerKind = HeaderKind.CURSOR;

    } else if (Arrays.equals(dataTypeBytes, ID_CONTAINER)) {
      headerKind = HeaderKind.CONTAINER;

    } else if (Arrays.equals(dataTypeBytes, ID_IMAGE2)) {
      headerKind = HeaderKind.IMAGE2;

    } else if (Arrays.equals(dataTypeBytes, ID_RETRANSMISSION_REQ)) {
      headerKind = HeaderKind.RETRANSMISSION_REQ;

    } else if (Arrays.equals(dataTypeBytes, ID_FRAGMENTS_IMAGE)) {
      headerKind = HeaderKind.FRAGMENTS_IMAGE;

    } else if (Arrays.equals(dataTypeBytes, ID_HOST_INFORMATION)) {
      headerKind = HeaderKind.HOST_INFORMATION;

    } else if (Arrays.equals(dataTypeBytes, ID_MTOUCH)) {
      headerKind = HeaderKind.MTOUCH;

    } else if (Arrays.equals(dataTypeBytes, ID_IMAGE3)) {
      headerKind = HeaderKind.IMAGE3;

    } else if (Arrays.equals(dataTypeBytes, ID_TOUCH_INFO)) {
      headerKind = HeaderKind.TOUCH_INFORMATION;

    } else if (Arrays.equals(dataTypeBytes, ID_KBD)) {
      headerKind = HeaderKind.KBD;
    }

    return headerKind;

  }

  public HeaderKind getHeaderKind() {
    return getHostKind(dataType);
  }

  public byte[] getKomadoId() {
    return komadoId;
  }

  public long getHeaderSize() {
    return headerSize;
  }

  /**
   * Integer division drops the minor part, e.g. version 215 gives 2.
   */
  public int getMajorVersion() {
    return (int) (version / 100);
  }

  /**
   * Subtracts the major part back out, e.g. 215 - 2 * 100 = 15.
   */
  public int getMinorVersion() {
    return (int) version - (this.getMajorVersion() * 100);
  }

  public long getVersionValue() {
    return version;
  }

  public UUID getUuid() {
    return uuid;
  }

  public HostHeader()
  {
  }

  /**
   * Copies exactly four bytes from each array into this header's own arrays; an array shorter than
   * four bytes makes arraycopy throw.
   */
  public HostHeader(byte[] komadoId, long headerSize, long version, UUID uuid, byte[] dataType)
  {
      System.arraycopy(komadoId, 0, this.komadoId, 0, this.komadoId.length);
      this.headerSize = headerSize;
      this.version = version;
      this.uuid = uuid;
      System.arraycopy(dataType, 0, this.dataType, 0, this.dataType.length);
  }

  /**
   * Consumes 32 bytes; the UUID is rebuilt from its high half and then its low half.
   */
  public static HostHeader fromByteBuffer(ByteBuffer bb)
  {
      HostHeader obj = new HostHeader();
      bb.get(obj.komadoId);
      obj.headerSize = Communication.unsignedIntToLong(bb.getInt());
      obj.version = Communication.unsignedIntToLong(bb.getInt());
      long uuidhigh = bb.getLong();
      long uuidlow = bb.getLong();
      obj.uuid = new UUID(uuidhigh, uuidlow);
      bb.get(obj.dataType);
    return obj;
  }

  /**
   * Writes 32 bytes, so the buffer needs that much room, and uuid must be non-null.
   */
  public void Serialize(ByteBuffer bb) {
    bb.put(this.komadoId);
    bb.putInt(Communication.longToUnsignedInt(this.headerSize));
    bb.putInt(Communication.longToUnsignedInt(this.version));
    bb.putLong(this.uuid.getMostSignificantBits());
    bb.putLong(this.uuid.getLeastSignificantBits());
    bb.put(this.dataType);
  }

  @Override
  public String getTypeString(){
      try {
          return new String(this.dataType, "ASCII");
      } catch (UnsupportedEncodingException e) {
          return "";
      }
  }

  /**
   * Always 32, whatever headerSize holds.
   */
  public int getSize()
  {
    return HostHeader.HEADER_SIZE;
  }

  public enum HeaderKind {
    UNDEFINED, IMAGE, ERROR, CURSOR, IMAGE2, IMAGE3, CONTAINER, RETRANSMISSION_REQ,
    FRAGMENTS_IMAGE, HOST_INFORMATION, MTOUCH, TOUCH_INFORMATION, KBD;
  }
}
