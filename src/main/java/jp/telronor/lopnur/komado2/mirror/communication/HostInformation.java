/*
 * Read-only view of a host's address, UUID, name, password and USB flags, version and update time.
 */
package jp.telronor.lopnur.komado2.mirror.communication;

import java.net.InetAddress;
import java.util.UUID;

public interface HostInformation {

    InetAddress getRemoteAddress();
    UUID getUuid();
    String getName();
    boolean isNeedsPassword();
    boolean isViaUsb();
    int getVersion();
    long getUpdatedTime();

}
