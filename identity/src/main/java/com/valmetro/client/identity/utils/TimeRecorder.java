/*
 * Wraps a CheckPoint chain and caches its report. record clears the cache, stop freezes the report
 * and drops the chain, and restart begins a new chain even after stop.
 */
package com.valmetro.client.identity.utils;

import java.util.Iterator;

public class TimeRecorder implements Iterable<CheckPoint> {

  private CheckPoint cp = CheckPoint.start();
  private String data;

  private TimeRecorder() {
  }

  public static TimeRecorder start() {
    return new TimeRecorder();
  }

  public void record(String name) {

    if (this.cp == null)
      throw new IllegalStateException("This recording was stopped.");

    cp.record(name);
    // Clearing the cache makes the next toString rebuild the report.
    data = null;
  }

  public void restart() {
    this.cp = CheckPoint.start();
    data = null;
  }

  public void stop() {
    this.data = cp.toString();
    // From here on, record and iterator throw, and toString returns the frozen report.
    this.cp = null;
  }

  @Override
  public Iterator<CheckPoint> iterator() {
    if (cp == null)
      throw new IllegalStateException("This recording was stopped.");
    else
      return cp.iterator();
  }

  @Override
  public String toString() {
    if (cp == null) {
      return data;
    } else {
      if (data == null)
        data = cp.toString();
      return data;
    }
  }
}
