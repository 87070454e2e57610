package com.zalrato.tuning.core.util.transmit.buffer;

import java.util.ArrayDeque;

/**
 * Bounded queue of stream frames. The TCP driver's stream reader puts each frame in with
 * outputPush, and the viewer takes them out with inputPop (through the driver's takeFrame), so
 * the two are passed to the driver as a Consumer and a Supplier.
 */
public class BufferQueue {
    private final ArrayDeque<byte[]> frames;
    private final int capacity;

    public BufferQueue(int capacity) {
        this.capacity = Math.max(1, capacity);
        this.frames = new ArrayDeque<>(this.capacity);
    }

    /**
     * Takes the oldest frame, or returns null when the queue is empty. Never blocks.
     */
    public synchronized byte[] inputPop() {
        return frames.pollFirst();
    }

    /**
     * Adds a frame. When the queue is full the oldest frame is dropped, so a slow reader always
     * gets the most recent frames of a live stream.
     */
    public synchronized void outputPush(byte[] frame) {
        if (frames.size() >= capacity) {
            frames.pollFirst();
        }
        frames.addLast(frame);
    }
}
