/*
 * Records named timestamps as a doubly linked chain that begins with a "Start" node from start().
 * Each record call appends a node at the tail, and each node's elapsed time is measured against
 * the node before it. toString reports every node after the head and their sum.
 */
package com.valmetro.client.identity.utils;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

public class CheckPoint implements Iterable<CheckPoint> {

  public String getName() {
    return name;
  }

  public long getTimeNanos() {
    return time;
  }

  public static CheckPoint start() {
    return new CheckPoint();
  }

  public void record(String cpName) {
    addToTail(new CheckPoint(cpName));
  }

  private static final String START = "Start";
  private final String name;
  private final long time;

  /**
   * Only addToTail sets the links; the head keeps a null prevNode, which getElapsedMillis and
   * toString use to recognise it.
   */
  CheckPoint prevNode;

  CheckPoint nextNode;

  private CheckPoint() {
    this(START);
  }

  private CheckPoint(String name) {
    this(name, System.nanoTime());
  }

  private CheckPoint(String name, long time) {
    this.name = name;
    this.time = time;
  }

  /**
   * Walks from this node to the end on every call, so a node recorded from the middle of the chain
   * still lands at the tail.
   */
  protected void addToTail(CheckPoint cp) {
    CheckPoint n = this;
    while (n.nextNode != null) {
      n = n.nextNode;
    }
    n.nextNode = cp;
    cp.prevNode = n;
  }

  /**
   * System.nanoTime has an arbitrary origin, so this value means something only when compared with
   * another checkpoint's.
   */
  public long getTimeMillis() {
    return TimeUnit.NANOSECONDS.toMillis(time);
  }

  public long getElapsedMillis() {
    return prevNode == null ? 0L : TimeUnit.NANOSECONDS.toMillis(time - prevNode.time);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    CheckPoint n = this;

    // the head node only marks the start and is not reported
    if (n.prevNode == null)
      n = n.nextNode;
    if (n == null)
      return "";

    // The total adds up values already cut to whole milliseconds, so nodes at 0, 1.6 and 3.2 ms
    // report 1 and 1 and a total of 2.
    long totalElapsed = 0L;
    long elapsed = n.getElapsedMillis();
    totalElapsed += elapsed;
    sb.append(n.name).append(": ").append(elapsed).append(" ms.");
    while (n.nextNode != null) {
      n = n.nextNode;
      elapsed = n.getElapsedMillis();
      totalElapsed += elapsed;
      sb.append(" | ");
      sb.append(n.name).append(": ").append(elapsed).append(" ms.");
    }
    sb.append(" | Total: ").append(totalElapsed).append(" ms.");
    return sb.toString();
  }

  @Override
  public Iterator<CheckPoint> iterator() {
    // Iteration includes the node it starts from, so iterating from the head also yields the Start
    // node.
    return new CheckPointIterator(this);
  }

  private static class CheckPointIterator implements Iterator<CheckPoint> {

    CheckPoint current;

    public CheckPointIterator(CheckPoint start) {
      current = start;
    }

    @Override
    public boolean hasNext() {
      return current != null;
    }

    @Override
    public CheckPoint next() {
      if (!hasNext())
        throw new NoSuchElementException();

      CheckPoint next = current;
      current = current.nextNode;

      return next;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }

  }
}
