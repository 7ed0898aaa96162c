/*
 * Gate that waits for two releases. Once arrive has been called at least twice, armGate sets both
 * flags pending and awaitGate blocks until releaseFirst and releaseSecond have each cleared
 * theirs. With fewer arrivals, arming and waiting return at once.
 */
package app.sync;

import java.util.concurrent.atomic.AtomicInteger;

public class DualGate implements EncoderCallback {
  private final Object lock = new Object();
  private AtomicInteger arrivals = new AtomicInteger(0);
  private volatile boolean firstPending;
  private volatile boolean secondPending;

  @Override public void arrive() {
    arrivals.incrementAndGet();
  }

  @Override public void armGate() {
    if(arrivals.get() < 2) return;
    firstPending = true;
    secondPending = true;
  }

  /**
   * The 50 ms timed wait rechecks the volatile flags, so a notify sent before the waiter held the
   * lock delays it by at most 50 ms. On interrupt it restores the interrupt flag and returns
   * without waiting further.
   */
  @Override public void awaitGate() {
    if(arrivals.get() < 2) return;
    while(firstPending || secondPending) {
      synchronized(lock) {
        try {
          lock.wait(50);
        } catch(InterruptedException e) {
          e.printStackTrace();
          Thread.currentThread().interrupt();
          return;
        }
      }
    }
  }

  @Override public void releaseFirst() {
    firstPending = false;
    synchronized(lock) {
      lock.notify();
    }
  }

  @Override public void releaseSecond() {
    secondPending = false;
    synchronized(lock) {
      lock.notify();
    }
  }
}
