/*
 * Callbacks for lookup requests and responses, each giving the sender's address and
 * CallingCardPacket.
 */
package jp.telronor.lopnur.komado2.mirror.communication;

import java.net.InetAddress;

public interface LookupDeviceListener {

    void onLookupResponse(InetAddress sender, CallingCardPacket cardPacket);

    void onLookupRquest(InetAddress sender, CallingCardPacket cardPacket);
}
