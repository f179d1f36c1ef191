/*
 * Works as a manual-reset event. set wakes every thread blocked in waitFor, and waitFor returns at
 * once while the flag stays set, until reset clears it.
 */
package jp.telronor.lopnur.komado2.mirror;

public class EventWait {

    private boolean event = false;

    public EventWait() {
        this(false);
    }

    public EventWait(boolean init) {
        this.event = init;
    }

    public synchronized void set() {
        // Notifies only when the flag changes from false to true.
        if (this.event == false) {
            this.event = true;
            this.notifyAll();
        }
    }

    public synchronized void reset() {
        if (this.event == true) {
            this.event = false;
        }
    }

    public synchronized void waitFor() throws InterruptedException {
        // Waits again after a spurious wakeup while the event is still unset.
        while (this.event == false) {
            this.wait();
        }
    }
}
