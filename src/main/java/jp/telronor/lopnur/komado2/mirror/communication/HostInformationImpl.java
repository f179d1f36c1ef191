/*
 * Mutable holder behind HostInformation. The UUID is fixed at construction, while the address,
 * name, password flag, version and update time can be changed later through setters.
 * equalsWithoutUpdatedTime decides whether two records describe the same host state, ignoring
 * their timestamps.
 */
package jp.telronor.lopnur.komado2.mirror.communication;

import java.net.InetAddress;
import java.util.UUID;

public class HostInformationImpl implements HostInformation {
  private InetAddress remoteAddress;
  private final UUID uuid;
  private String name;
  private boolean isNeedsPassword;
  /**
   * Set only by the constructor; no setter exists for it.
   */
  private boolean isViaUsb;
  private int version;
  private long updatedTime;

  public HostInformationImpl(InetAddress remoteAddress, UUID uuid, String name,
                             boolean isNeedsPassword, boolean isViaUsb, int version,
                             long updatedTime) {
    this.remoteAddress = remoteAddress;
    this.uuid = uuid;
    this.name = name;
    this.isViaUsb = isViaUsb;
    this.isNeedsPassword = isNeedsPassword;
    this.version = version;
    this.updatedTime = updatedTime;
  }

  @Override
  public InetAddress getRemoteAddress() {
    return remoteAddress;
  }

  @Override
  public UUID getUuid() {
    return uuid;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public boolean isNeedsPassword() {
    return isNeedsPassword;
  }

  @Override
  public boolean isViaUsb() {
    return isViaUsb;
  }

  @Override
  public int getVersion() {
    return version;
  }

  @Override
  public long getUpdatedTime() {
    return updatedTime;
  }

  public void setRemoteAddress(InetAddress remoteAddress) {
    this.remoteAddress = remoteAddress;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setNeedsPassword(boolean needsPassword) {
    isNeedsPassword = needsPassword;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  public void setUpdatedTime(long updatedTime) {
    this.updatedTime = updatedTime;
  }

  /**
   * Compares UUID, address, name, password flag and version; updatedTime and isViaUsb are ignored,
   * so two records that differ only there count as equal. This object's uuid, remoteAddress and
   * name must be non-null because equals is called on them, and another must be non-null.
   */
  public boolean equalsWithoutUpdatedTime(HostInformationImpl another) {
    return uuid.equals(another.uuid)
        && remoteAddress.equals(another.remoteAddress)
        && name.equals(another.name)
        && isNeedsPassword == another.isNeedsPassword
        && version == another.version;
  }
}
