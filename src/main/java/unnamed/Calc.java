package unnamed;

/**
 * Small helpers: yielding, sleeping, random numbers and big-endian reads from a byte buffer.
 */
public final class Calc {
    /** Gives other threads a turn during long work. */
    public static void step() {
        Thread.yield();
    }

    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
            ;
        }
    }

    /** A uniform random int from low to high, both included. */
    public static int randomBetween(int low, int high) {
        if (high <= low) {
            return low;
        }
        return low + (GameEngine.random.nextInt() >>> 1) % (high - low + 1);
    }

    public static int readInt(byte[] data, int offset) {
        return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
    }

    public static short readShort(byte[] data, int offset) {
        return (short) ((data[offset] & 255) << 8 | data[offset + 1] & 255);
    }
}
