package monkey;

/**
 * Key mask test: true only when every bit of bits is set in mask.
 */
public final class Keys {
    public static boolean isHeld(int mask, int bits) {
        return (mask & bits) == bits;
    }
}
