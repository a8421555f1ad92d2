package app.engine;

import java.io.DataInputStream;
import java.io.IOException;

import unnamed.Main;

public final class FileLoader {
    private static DataInputStream stream;
    private static String currentName;
    /**
     * Sixteen two-int scratch buffers used as a stack. Each push must be matched by pop or popN,
     * and more than 16 live pushes go out of bounds.
     */
    private static int[][] stacks;
    private static byte stackTop;
    
    public static DataInputStream open(String filename) throws IOException {
        FileLoader.currentName = filename;
        FileLoader.stream = new DataInputStream(Main.instance.getClass().getResourceAsStream("/x/" + FileLoader.currentName));
        return FileLoader.stream;
    }
    
    /**
     * skip may skip fewer bytes than asked, so it is called again until n is used up.
     */
    public static void skipFully(long n) throws IOException {
        while (n > 0L) {
            n -= FileLoader.stream.skip(n);
        }
    }
    
    public static final void resetStack() {
        FileLoader.stackTop = 0;
    }
    
    public static final int[] pushZeroed() {
        FixedMath.clear(FileLoader.stacks[FileLoader.stackTop]);
        return FileLoader.stacks[FileLoader.stackTop++];
    }
    
    public static final int[] pushCopy(int[] src) {
        FixedMath.copy(src, FileLoader.stacks[FileLoader.stackTop]);
        return FileLoader.stacks[FileLoader.stackTop++];
    }
    
    public static final void pop() {
        --FileLoader.stackTop;
    }
    
    public static final void popN(int n) {
        FileLoader.stackTop -= n;
    }
    
    /**
     * The two extra slots hold the list heads, so size entries fit in indices 0..size-1. With size
     * 3 the array is {1, 2, -1, 0, -1}: every entry is free and the used list is empty.
     */
    public static short[] createList(final int size) {
        return initList(new short[size + 2]);
    }
    
    // Linked index lists in one array: the last slot heads the used list, the one before it heads the free list.
    public static short[] initList(final short[] buf) {
        final int usedHead = buf.length - 1;
        final int freeHead = buf.length - 2;
        for (short i = 0; i < buf.length - 3; ++i) {
            buf[i] = (short)(i + 1);
        }
        buf[usedHead] = -1;
        buf[freeHead] = 0;
        buf[buf.length - 3] = -1;
        return buf;
    }
    
    // Takes the head of the free list and links it in front of the used list.
    public static int popHead(final short[] buf) {
        // The free list must not be empty (hasFree). The index taken is returned.
        final int usedHead = buf.length - 1;
        final int freeHead = buf.length - 2;
        final short temp = buf[usedHead];
        buf[usedHead] = buf[freeHead];
        buf[freeHead] = buf[buf[freeHead]];
        buf[buf[usedHead]] = temp;
        return buf[usedHead];
    }
    
    // Unlinks the entry following idx and puts it in front of the free list.
    public static void moveToFront(final short[] buf, final int idx) {
        // idx is the predecessor in the used list, and passing buf.length - 1 unlinks the first
        // used entry. buf[idx] must not be -1.
        final int freeHead = buf.length - 2;
        final short temp = buf[freeHead];
        buf[freeHead] = buf[idx];
        buf[idx] = buf[buf[idx]];
        buf[buf[freeHead]] = temp;
    }
    
    public static final int capacity(final short[] buf) {
        return buf.length - 2;
    }
    
    public static final boolean hasFree(final short[] buf) {
        return buf[buf.length - 2] != -1;
    }
    
    public static final boolean isFull(final short[] buf) {
        return !hasFree(buf);
    }
    
    static {
        FileLoader.stacks = new int[16][2];
        FileLoader.stackTop = 0;
    }
}
