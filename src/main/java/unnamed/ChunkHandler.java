package unnamed;

/**
 * Work run by ItemTable.update for a queue id whose high half is -1; the low half is the slot.
 */
public abstract class ChunkHandler {
    public abstract void handle();
}
