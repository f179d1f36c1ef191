/*
 * Integer wire codes for key states; NotificationKeyboard.Serialize writes getValue() of the
 * chosen state.
 */
package jp.telronor.lopnur.komado2.mirror.communication;

public enum KeyStatus {
  Down(0x00000000),
  Up(0x00008000),
  DonwContinue(0x00004000),
  Single(0x00000001),
  Double(0x00000002),
  Triple(0x00000003),
  Quadruple(0x00000004);


  private final int value;
  KeyStatus(int value) { this.value = value; }
  public int getValue() { return this.value; }
  /**
   * Reverse lookup by code, e.g. 0x8000 gives Up; a code with no constant throws
   * IllegalArgumentException.
   */
  public static KeyStatus valueOf(int value){
    for(KeyStatus status:values()){
      if(status.getValue() == value)return status;
    }
    throw new IllegalArgumentException();
  }
}
