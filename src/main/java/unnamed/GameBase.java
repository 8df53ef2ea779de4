package unnamed;

/**
 * Superclass of ItemTable: holds the loader state, 0 before init, 2 idle and 6 while a queue
 * loads.
 */
public abstract class GameBase {
    protected int state;

    public final int status() {
        return this.state;
    }
}
