package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's sounds over javax.microedition.media. A batch gives each slot a sound id: slot 0 is
 * the music, the next slots are the effects. A slot plays the MIDI bytes the loader holds for its
 * id through one Player, made when the slot is first played. playTone only queues the request on
 * the single channel; flush carries it out. Making a Player can take seconds, so it is made on its
 * own thread while the game goes on; where one cannot be made (no audio device) the game stays
 * silent from then on.
 */
public final class SoundPlayer implements Runnable {
    /** Volume (0..255) for each music mode; mode 0 is off. MonkeyCanvas's static block sets it. */
    public static int[] volumes;

    private ItemTable loader;
    private long[] ids;
    private Player[] players;
    private boolean repeat;
    // The request waiting on the channel: slot (-1 for none), volume and loop count.
    private int waitSlot = -1;
    private int waitVolume;
    private int waitLoops;
    // The Player being made on its own thread: its slot, volume and loops, and whether stopAll or
    // release dropped it meanwhile; silent once a Player could not be made.
    private volatile Thread maker;
    private int makeSlot;
    private long makeId;
    private volatile boolean makeDropped;
    private int makeVolume;
    private int makeLoops;
    private volatile boolean silent;

    public SoundPlayer() {
    }

    /**
     * The game passes (6, 6, 1): the most sounds in a batch, the most Players and the number of
     * channels. One Player per slot and the single queued request keep within the last two.
     */
    public final void init(ItemTable loader, int maxSounds, int maxPlayers, int channels) {
        this.loader = loader;
        this.ids = new long[maxSounds];
        this.players = new Player[maxSounds];
    }

    /** Drops the request waiting on the channel. */
    public final void clearQueue() {
        this.waitSlot = -1;
    }

    /** Closes the Players of the previous batch and forgets its ids; the next ones follow in enqueue. */
    public final void beginBatch() {
        this.release();
        for (int i = 0; i < this.ids.length; ++i) {
            this.ids[i] = 0L;
        }
    }

    /** Pairs of a sound id and a count; pair i gives slot i its id. One Player serves each slot. */
    public final void enqueue(long[] pairs) {
        for (int i = 0; i < pairs.length >> 1 && i < this.ids.length; ++i) {
            this.ids[i] = pairs[i << 1];
        }
    }

    /** With repeat set, playing a slot that still sounds starts it over; otherwise it goes on. */
    public final void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    /** Queues slot at volume (0..255), played loops times (-1 for ever) from the start. */
    public final void playTone(int slot, int volume, int loops) {
        this.waitSlot = slot;
        this.waitVolume = volume;
        this.waitLoops = loops;
    }

    /** Stops every Player and drops the waiting request. */
    public final void stopAll() {
        this.waitSlot = -1;
        this.makeDropped = true;
        for (int i = 0; i < this.players.length; ++i) {
            try {
                if (this.players[i] != null && this.players[i].getState() == Player.STARTED) {
                    this.players[i].stop();
                }
            } catch (Throwable e) {
            }
        }
    }

    /** Goes on with the music where stopAll stopped it. */
    public final void resume() {
        try {
            if (this.players[0] != null && this.players[0].getState() == Player.PREFETCHED) {
                this.players[0].start();
            }
        } catch (Throwable e) {
        }
    }

    /** Sets the volume (0..255) of every Player made so far. */
    public final void setVolume(int volume) {
        for (int i = 0; i < this.players.length; ++i) {
            try {
                if (this.players[i] != null) {
                    setLevel(this.players[i], volume);
                }
            } catch (Throwable e) {
            }
        }
    }

    /** Carries out the waiting request; while a Player is being made, the request waits. */
    public final void flush() {
        int slot = this.waitSlot;
        if (slot < 0 || this.maker != null) {
            return;
        }
        this.waitSlot = -1;
        try {
            Player p = this.players[slot];
            // A Player that reached its end may have closed itself; it is made again.
            if (p == null || p.getState() == Player.CLOSED) {
                if (!this.silent) {
                    this.makeSlot = slot;
                    this.makeId = this.ids[slot];
                    this.makeVolume = this.waitVolume;
                    this.makeLoops = this.waitLoops;
                    this.makeDropped = false;
                    this.maker = new Thread(this);
                    this.maker.start();
                }
                return;
            } else if (p.getState() == Player.STARTED) {
                if (!this.repeat) {
                    setLevel(p, this.waitVolume);
                    return;
                }
                p.stop();
            }
            play(p, this.waitVolume, this.waitLoops);
        } catch (Throwable e) {
            // No audio device or unusable data: this sound stays silent.
        }
    }

    /**
     * Makes the Player of makeSlot and plays it, unless stopAll, release or a new batch came
     * meanwhile. MicroEmulator hands back a closed Player where it cannot play.
     */
    public final void run() {
        int slot = this.makeSlot;
        long id = this.makeId;
        try {
            Player p = Manager.createPlayer(new ByteArrayInputStream(this.loader.getBytes(id)), "audio/midi");
            this.silent = p.getState() == Player.CLOSED;
            p.realize();
            p.prefetch();
            if (this.silent || this.makeDropped || this.ids[slot] != id) {
                p.close();
            } else {
                this.players[slot] = p;
                play(p, this.makeVolume, this.makeLoops);
            }
        } catch (Throwable e) {
            this.silent = true;
        }
        this.maker = null;
    }

    /** True when no request waits on the channel. */
    public final boolean isDone(int channel) {
        return this.waitSlot < 0;
    }

    /** Closes every Player. */
    public final void release() {
        this.waitSlot = -1;
        this.makeDropped = true;
        for (int i = 0; i < this.players.length; ++i) {
            try {
                if (this.players[i] != null) {
                    this.players[i].close();
                }
            } catch (Throwable e) {
            }
            this.players[i] = null;
        }
    }

    private static void play(Player p, int volume, int loops) throws Exception {
        setLevel(p, volume);
        p.setLoopCount(loops);
        p.setMediaTime(0);
        p.start();
    }

    private static void setLevel(Player p, int volume) {
        VolumeControl control = (VolumeControl) p.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(volume * 100 / 255);
        }
    }
}
