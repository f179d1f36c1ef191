package jp.telronor.lopnur.komado2.mirror.communication;

/**
 * Kind of key code in a keyboard notification; the value is written on the wire.
 */
public enum KeyType {
  /**
   * The number 1 is written on the wire; changing it changes what the host receives.
   */
  Windows(1);

  private final int value;
  KeyType(int value) { this.value = value; }
  public int getValue() { return this.value; }
}
