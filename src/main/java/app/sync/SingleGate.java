/*
 * Single-release version of the same gate: after one arrival, armGate sets one flag, awaitGate
 * blocks until releaseFirst clears it, and releaseSecond does nothing.
 */
package app.sync;

import java.util.concurrent.atomic.AtomicInteger;

public class SingleGate implements EncoderCallback {
  private final Object lock = new Object();
  private AtomicInteger arrivals = new AtomicInteger(0);
  private volatile boolean pending;

  @Override public void arrive() {
    arrivals.incrementAndGet();
  }

  @Override public void armGate() {
    if(arrivals.get() < 1) return;
    pending = true;
  }

  /**
   * Rechecks the flag at least every 50 ms. An interrupt restores the flag and ends the wait
   * early.
   */
  @Override public void awaitGate() {
    if(arrivals.get() < 1) return;
    while(pending) {
      synchronized(lock) {
        try {
          lock.wait(50);
        } catch(InterruptedException e) {
          Thread.currentThread().interrupt();
          return;
        }
      }
    }
  }

  @Override public void releaseFirst() {
    pending = false;
    synchronized(lock) {
      lock.notify();
    }
  }

  @Override public void releaseSecond() {
  }
}
