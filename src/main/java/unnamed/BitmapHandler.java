package unnamed;

/**
 * Slot 0: reads the archive into the loader's buffer, one chunk per call.
 */
public final class BitmapHandler extends ChunkHandler {
    public final void handle() {
        GameEngine.loader.readChunk();
    }
}
