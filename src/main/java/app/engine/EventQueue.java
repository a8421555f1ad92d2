/*
 * Holds pointer events in a 200-slot ring until a reader takes them. pressEvent, releaseEvent and
 * dragEvent add type 0, 1 or 2 with x and y unless the matching accept flag is off. poll removes
 * the oldest event, copies it into lastType, lastX and lastY and returns its type, or -1 when
 * empty. Every public method is synchronized on the queue.
 */
package app.engine;

public final class EventQueue {
    public boolean acceptPress;
    public boolean acceptRelease;
    public boolean acceptDrag;
    /**
     * Tells an empty ring from a full one, since readIndex equals writeIndex in both.
     */
    public boolean hasEvents;
    public byte lastType;
    public int lastX;
    public int lastY;
    private short readIndex;
    private short writeIndex;
    private byte[] types;
    private int[] data;
    
    public EventQueue() {
        this.acceptPress = true;
        this.acceptRelease = true;
        this.acceptDrag = true;
        this.hasEvents = false;
        this.init(200);
    }
    
    public final synchronized void reset() {
        // Drops all pending events by moving the read position onto the write position.
        this.readIndex = this.writeIndex;
        this.hasEvents = false;
    }
    
    private void init(final int size) {
        this.readIndex = (this.writeIndex = 0);
        this.types = new byte[size];
        // Two ints per slot: x at slot * 2 and y right after it.
        this.data = new int[size * 2];
        this.hasEvents = false;
    }
    
    public final synchronized int poll() {
        if (!this.hasEvents) {
            return -1;
        }
        this.lastType = this.types[this.readIndex];
        this.lastX = this.data[this.readIndex << 1];
        this.lastY = this.data[(this.readIndex << 1) + 1];
        this.advance();
        return this.lastType;
    }
    
    public final synchronized void pressEvent(final int x, final int y) {
        if (!this.acceptPress) {
            return;
        }
        this.enqueue((byte)0, x, y);
    }
    
    public final synchronized void releaseEvent(final int x, final int y) {
        if (!this.acceptRelease) {
            return;
        }
        this.enqueue((byte)1, x, y);
    }
    
    public final synchronized void dragEvent(final int x, final int y) {
        if (!this.acceptDrag) {
            return;
        }
        this.enqueue((byte)2, x, y);
    }
    
    private void enqueue(final byte type, final int x, final int y) {
        // A full queue drops its oldest event, so poll goes on in order from the next one.
        if (this.hasEvents && this.writeIndex == this.readIndex) {
            this.advance();
        }
        final short slot = this.writeIndex;
        this.types[slot] = type;
        this.data[slot << 1] = x;
        this.data[(slot << 1) + 1] = y;
        ++this.writeIndex;
        if (this.writeIndex == this.types.length) {
            this.writeIndex = 0;
        }
        this.hasEvents = true;
    }
    
    private void advance() {
        ++this.readIndex;
        if (this.readIndex == this.types.length) {
            this.readIndex = 0;
        }
        this.hasEvents = (this.readIndex != this.writeIndex);
    }
}
