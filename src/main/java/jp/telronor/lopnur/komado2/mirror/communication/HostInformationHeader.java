/*
 * Parses a host-information record from a buffer: a name string followed by eight 4-byte values
 * for the host version, the OS type and the OS version. fromByteBuffer creates an empty instance
 * and hands it to setupFromByteBuffer, which fills the fields in wire order. Because the
 * constructor and setupFromByteBuffer are protected, a subclass can reuse the same parsing before
 * it reads its own fields.
 */
package jp.telronor.lopnur.komado2.mirror.communication;

import java.nio.ByteBuffer;

public class HostInformationHeader {

    public static int HEADER_SIZE = 272;

    public enum OSType{
        Undefined(0), Winodws(1), MacOSX(2), IOS(3);

        private long value;
        OSType(long val) { this.value = val;}
        public long getValue() { return this.value; }
        /**
         * Looks up by numeric code instead of by name; a code with no constant, e.g. 7, maps to
         * Undefined rather than throwing.
         */
        public static OSType valueOf(long value){
            for(OSType type: values()){
                if(type.getValue() == value){
                    return type;
                }
            }
            return Undefined;
        }
    }

    private String name;
    private long hostVersionMajor;
    private long hostVersionMinor;
    private long hostVersionBuild;
    private long hostVersionRelease;
    private OSType osType;
    private long osVersionMajor;
    private long osVersionMinor;
    private long osVersionBuild;

    public String getName() {return name;}
    public long getHostVersionMajor() { return hostVersionMajor; }
    public long getHostVersionMinor() { return hostVersionMinor; }
    public long getHostVersionBuild() {return  hostVersionBuild; }
    public long getHostVersionRelease() { return hostVersionRelease; }
    public OSType getOsType() { return osType; }
    public long getOsVersionMajor() { return osVersionMajor; }
    public long getOsVersionMinor() { return osVersionMinor; }
    public long getOsVersionBuild() { return osVersionBuild; }

    protected HostInformationHeader() {
    }

    public static HostInformationHeader fromByteBuffer(ByteBuffer bb){
        HostInformationHeader obj = new HostInformationHeader();
        HostInformationHeader.setupFromByteBuffer(obj, bb);
        return obj;
    }

    /**
     * Reads strictly in wire order, so moving a line shifts every later field; the name comes
     * first, and how many bytes it takes is decided by Communication.stringFromBuffer.
     */
    protected static HostInformationHeader setupFromByteBuffer(HostInformationHeader obj, ByteBuffer bb){
        obj.name = Communication.stringFromBuffer(bb);
        obj.hostVersionMajor =Communication.unsignedIntToLong(bb.getInt());
        obj.hostVersionMinor =Communication.unsignedIntToLong(bb.getInt());
        obj.hostVersionBuild =Communication.unsignedIntToLong(bb.getInt());
        obj.hostVersionRelease =Communication.unsignedIntToLong(bb.getInt());
        // An unknown OS code becomes Undefined through OSType.valueOf(long).
        obj.osType = OSType.valueOf(Communication.unsignedIntToLong(bb.getInt()));
        obj.osVersionMajor =Communication.unsignedIntToLong(bb.getInt());
        obj.osVersionMinor =Communication.unsignedIntToLong(bb.getInt());
        obj.osVersionBuild =Communication.unsignedIntToLong(bb.getInt());
        return  obj;
    }
}
