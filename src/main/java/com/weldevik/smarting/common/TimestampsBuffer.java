/*
 * Keeps the most recent timestamps in a fixed-size ring. add writes to the slot after cursor and
 * wraps to 0, so once full each new value overwrites the oldest. get counts from the oldest value
 * still held.
 */
package com.weldevik.smarting.common;

public class TimestampsBuffer {
  private final int capacity;
  private final double[] data;
  private int length;
  private int cursor;

  public synchronized int getLength() {
    return length;
  }
  public synchronized int getCursor() {
    return cursor;
  }

  public int getCapacity() {
    return capacity;
  }

  public double[] getData() {
    return data;
  }

  TimestampsBuffer(int capacity) {
    this.data = new double[capacity];
    this.capacity = capacity;
    this.length = 0;
    this.cursor = -1;
  }

  synchronized void add(double datum) {
    if (length < capacity) {
      length++;
    }
    cursor++;
    if (cursor == capacity) {
      cursor = 0;
    }
    data[cursor] = datum;
  }
  public double get(int idx) {
    if (idx >= length || idx < 0) {
      throw new IndexOutOfBoundsException();
    } else if (length < capacity) {
      return data[idx];
    } else {
      // When full, the oldest value sits just after cursor; e.g. capacity 4 and five adds leave
      // cursor at 0, so get(0) reads data[1].
      return data[(cursor + 1 + idx) % capacity];
    }
  }
  /**
   * Throws ArrayIndexOutOfBoundsException before the first add, because cursor starts at -1.
   */
  public double getAtCursor(){
    return data[cursor];
  }

  public void reset() {
    this.length = 0;
    this.cursor = -1;
    for (int i = 0; i < capacity; i++) {
      data[i] = 0;
    }
  }
}
