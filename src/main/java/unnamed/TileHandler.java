package unnamed;

/**
 * Slot 1: loads the texts from /100.bin into ItemTable.strings.
 */
public final class TileHandler extends ChunkHandler {
    public final void handle() {
        GameEngine.loader.loadStrings();
    }
}
