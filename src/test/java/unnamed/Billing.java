package unnamed;

/** Sets the billing stand-in to paid or unpaid; only tests do this. */
public final class Billing {
    public static void setPaid(boolean paid) {
        InputState.paid = paid;
    }
}
