package com.weldevik.smarting.common;

/**
 * Fixed-capacity ring buffer of floats: add overwrites the oldest value once full, and get(pos)
 * counts from the oldest stored value.
 */
public class DeviceChannelBuffer {

    private final int capacity;
    private final float[] data;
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

    /**
     * Returns the backing array itself, in storage order rather than oldest-first.
     */
    public float[] getData() {
        return data;
    }

    DeviceChannelBuffer(final int capacity) {
        data = new float[capacity];
        this.capacity = capacity;
        length = 0;
        cursor = -1;
    }

    synchronized void add(final float val) {
        if (length < capacity)
            length++;
        cursor++;
        if (cursor == capacity)
            cursor = 0;
        data[cursor] = val;
    }

    public float get(final int pos) {
        if ((pos >= length) || (pos < 0))
            throw new IndexOutOfBoundsException();
        // Until full, values sit at their insertion index; once full, with capacity 3 after adding
        // a, b, c, d the array is [d, b, c] with cursor 0, so get(0) reads index 1 and returns b.
        if (length < capacity)
            return data[pos];
        else
            return data[(cursor + 1 + pos) % capacity];
    }

    public float getAtCursor() {
        return data[cursor];
    }

    public void reset() {
        length = 0;
        cursor = -1;
        for (int i = 0; i < capacity; i++)
            data[i] = 0;
    }
}
