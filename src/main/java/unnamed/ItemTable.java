/*
 * Loads resources by working through a queue of long entries, one per update call, and keeps the
 * decoded results in a Hashtable keyed by an int id. init allocates the buffer, handlers and cache
 * and sets state 2. startLoad takes a queue only in state 2 and switches to state 6; update then
 * handles the entries in turn and returns to state 2 after the last one. An entry's upper 32 bits
 * give an offset into fileBuffer, which readChunk fills; an upper half of -1 instead runs a
 * ChunkHandler. Lookups use the low 32 bits of a key.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ItemTable extends GameBase {
    /**
     * Filled by loadStrings: the file's strings first, then fixed texts at set indices.
     */
    public static TextSource[] strings;
    /**
     * readChunk opens resourceDir + archiveName + resourceExt as the archive stream.
     */
    private static String archiveName = "M_3D";
    private static String resourceDir = "/res/";
    private static String resourceExt = ".spg";
    /**
     * Holds resourceDir at its front; loadEntry appends an entry's file name after it for one
     * lookup.
     */
    private static StringBuffer pathBuffer;
    private long[] loadQueue;
    private int queueIndex;
    private InputStream stream;
    private DataInputStream dataStream;
    /**
     * Set once readChunk reads nothing more; loadEntry does nothing until then.
     */
    private boolean streamEnded;
    private byte[] fileBuffer;
    private ChunkHandler[] handlers;
    private Hashtable cache;
    /**
     * A single key that is set to the wanted id before each lookup or put, so no key object is
     * allocated per lookup.
     */
    private CacheKey cacheKey;
    /**
     * Key of the most recently loaded or found entry, passed to runHandler for -1 entries.
     */
    private long lastKey = -1L;
    private int bytesRead = 0;
    /**
     * Percentage of the archive read so far, -1 before the first chunk and 100 once the stream
     * ends.
     */
    private int progress = -1;
    private int retries;

    /**
     * init copies resourceDir into pathBuffer, so call this before init for loadEntry to build the
     * new paths.
     */
    public static void setResourcePaths(String dir, String ext) {
        ItemTable.resourceDir = dir;
        ItemTable.resourceExt = ext;
    }

    /**
     * A bufferSize of 0 or less leaves fileBuffer null. readChunk then returns at once,
     * streamEnded is never set, and loadEntry loads nothing.
     */
    public final int init(int bufferSize, int arg2, int arg3, String archive) {
        ItemTable.archiveName = archive;
        if (bufferSize > 0) {
            this.fileBuffer = new byte[bufferSize];
        } else {
            this.fileBuffer = null;
        }
        // Only slots 0 and 1 get handlers; the low half of a -1 entry picks the slot.
        this.handlers = new ChunkHandler[4];
        this.handlers[1] = new TileHandler();
        this.handlers[0] = new BitmapHandler();
        pathBuffer = new StringBuffer(128);
        ItemTable.pathBuffer.insert(0, ItemTable.resourceDir);
        this.cache = new Hashtable(107);
        this.cacheKey = new CacheKey(0);
        this.state = 2;
        this.retries = 3;
        return 0;
    }

    /**
     * Clears the handlers, cache, key and buffers; lookups and update need init to run again
     * first.
     */
    public final int release() {
        for (int i = 0; i < this.handlers.length; i++) {
            this.handlers[i] = null;
        }

        this.handlers = null;
        strings = null;
        this.cache = null;
        this.cacheKey = null;
        pathBuffer = null;
        this.fileBuffer = null;
        return 0;
    }

    /**
     * Handles at most one queue entry per call while state is 6. It returns 0 except for -1 when
     * an entry is still missing after its retries.
     */
    public final int update() {
        if (this.state == 6) {
            // After a visibility change, the entry before the current index is removed from the
            // cache and the index steps back to it, so it is loaded again. This does not happen
            // when the current entry is a handler entry.
            if (GameEngine.visibilityChanged) {
                if (this.queueIndex > 0 && (int) (this.loadQueue[this.queueIndex] >> 32) != -1) {
                    --this.queueIndex;
                    this.removeEntry(this.loadQueue[this.queueIndex]);
                    if (this.queueIndex > 0) {
                        this.lastKey = this.loadQueue[this.queueIndex - 1];
                    } else {
                        this.lastKey = -1L;
                    }
                }

                GameEngine.visibilityChanged = false;
            }

            long id;
            // A zero entry does nothing here but still advances the index below.
            if ((id = this.loadQueue[this.queueIndex]) != 0L) {
                // Upper half -1: the low half is a handler index. The handler runs with the
                // previously loaded key, and lastKey is cleared afterwards.
                if ((int) (id >> 32) == -1) {
                    this.runHandler(this.lastKey, (int) id);
                    this.lastKey = -1L;
                } else {
                    this.cacheKey.set((int) id);
                    // An entry already in the cache is not read again; it is only recorded as
                    // lastKey.
                    if (!this.cache.containsKey(this.cacheKey)) {
                        System.gc();

                        // Load the entry again until it shows up in the cache
                        for (this.retries = 3; ; Calc.step()) {
                            this.loadEntry(id);
                            this.cacheKey.set((int) id);
                            if (this.cache.get(this.cacheKey) != null) {
                                break;
                            }

                            // retries starts at 3, so loadEntry runs four times in all before
                            // update returns -1, leaving state at 6.
                            if (--this.retries < 0) {
                                return -1;
                            }
                        }

                        this.lastKey = id;
                    } else {
                        this.lastKey = id;
                    }
                }
            }

            // showNotify or hideNotify may set visibilityChanged while this entry loads. The entry just
            // loaded is then removed and the index stepped back, so the increment below returns to
            // the same entry.
            if (GameEngine.visibilityChanged) {
                if (this.queueIndex >= 0 && (int) (this.loadQueue[this.queueIndex] >> 32) != -1) {
                    this.removeEntry(this.loadQueue[this.queueIndex]);

                    Calc.step();
                    --this.queueIndex;
                    if (this.queueIndex > 0) {
                        this.lastKey = this.loadQueue[this.queueIndex - 1];
                    } else {
                        this.lastKey = -1L;
                    }
                }

                GameEngine.visibilityChanged = false;
            }

            // Passing the last entry ends the load: state 2 lets startLoad take a new queue and
            // makes getProgress report 100.
            if (++this.queueIndex == this.loadQueue.length) {
                this.state = 2;
                Calc.step();
            }
        }

        return 0;
    }

    /**
     * Only the low 32 bits of key count. Returns null when the id is absent, and the cast throws
     * if the id holds another type; getSprite and getBytes behave the same.
     */
    public final Image getImage(long key) {
        this.cacheKey.set((int) key);
        return (Image) this.cache.get(this.cacheKey);
    }

    public final GlyphSheet getSprite(long key) {
        this.cacheKey.set((int) key);
        return (GlyphSheet) this.cache.get(this.cacheKey);
    }

    /**
     * Accepts a queue only in state 2. The array is stored, not copied, so update reads any later
     * change to it.
     */
    public final int startLoad(long[] queue) {
        if (this.state == 0) {
            return -1;
        }

        if (this.state != 2) {
            return -1;
        }
        Calc.step();
        this.loadQueue = queue;
        this.queueIndex = 0;
        this.state = 6;
        return 0;
    }

    public final byte[] getBytes(long key) {
        this.cacheKey.set((int) key);
        return (byte[]) this.cache.get(this.cacheKey);
    }

    /**
     * Reads the archive into fileBuffer from bytesRead, at most 1048576 bytes per call. A call
     * that reads nothing sets progress to 100, marks the buffer full, closes the stream and sets
     * streamEnded; loadEntry works only after that.
     */
    public final void readChunk() {
        if (this.fileBuffer == null) {
            return;
        }

        try {
            if (this.stream == null) {
                this.stream = this.getClass().getResourceAsStream(resourceDir + archiveName + resourceExt);
            }

            int readCount = 1048576;
            if (this.fileBuffer.length - this.bytesRead < 1048576) {
                readCount = this.fileBuffer.length - this.bytesRead;
            }

            // A resource stream may return fewer bytes than asked (a jar's inflater does), so
            // the chunk is read until it is full or the stream ends.
            int read = 0;
            int count;
            while (read < readCount && (count = this.stream.read(this.fileBuffer, this.bytesRead + read, readCount - read)) > 0) {
                read += count;
            }
            if (read == 0) {
                this.progress = 100;
                this.bytesRead = this.fileBuffer.length;
                this.stream.close();
                this.streamEnded = true;
                return;
            }

            this.bytesRead += read;
            // Integer percentage in two divisions. For example, a 1001-byte buffer with 500 bytes
            // read gives 100*1000/500 = 200, then 10000/200 = 50.
            this.progress = 10000 / (100 * (this.fileBuffer.length - 1) / this.bytesRead);
            --this.queueIndex;
            return;
        } catch (Exception error) {
            return;
        }
    }

    /**
     * Exceptions from the handler are caught, so the queue keeps moving.
     */
    private final void runHandler(long key, int index) {
        ChunkHandler handler = this.handlers[index];

        try {
            handler.handle();
        } catch (Exception error) {
        }

    }

    /**
     * Returns -1 while the archive is still being read, otherwise the type byte with its file flag
     * cleared. The record at the offset is a 4-byte size, a 4-byte key, a type byte and then the
     * payload.
     */
    private final byte loadEntry(long entry) {
        byte entryType = -1;

        try {
            if (!this.streamEnded) {
                return entryType;
            }

            int pos = (int) (entry >> 32);
            int entrySize = Calc.readInt(this.fileBuffer, pos);
            pos += 4;
            int entryKey = Calc.readInt(this.fileBuffer, pos);
            pos += 4;
            entryType = this.fileBuffer[pos];
            ++pos;
            // High bit set: the entry names a separate resource file
            if ((entryType & -128) == -128) {
                entryType = (byte) (entryType & 127);
                // An external entry's payload holds a 4-byte file size and then the name, one byte
                // per char, so the name is entrySize - 4 bytes long.
                int fileSize = Calc.readInt(this.fileBuffer, pos);
                pos += 4;
                // Marks where the appended name starts; the name is deleted again once the path is taken.
                int prefixLength = resourceDir.length();

                for (int i = 0; i < entrySize - 4; ++i) {
                    pathBuffer.append((char) this.fileBuffer[pos++]);
                }

                String path = pathBuffer.toString();
                pathBuffer.delete(prefixLength, 128 - prefixLength);
                this.stream = this.getClass().getResourceAsStream(path);
                if (this.stream == null) {
                    Calc.step();
                }

                this.dataStream = new DataInputStream(this.stream);
                DataInputStream input = this.dataStream;
                int size = fileSize;
                Object object;
                // Type 1 becomes an Image, types 2, 3, 4, 6, 7 and 15 become raw byte arrays, and
                // type 11 becomes a GlyphSheet. Any other type stores nothing, so update's retries
                // fail for it.
                switch (entryType) {
                    case 1:
                        byte[] imageBytes = new byte[size];
                        input.readFully(imageBytes, 0, size);
                        object = Image.createImage(imageBytes, 0, size);
                        this.cacheKey.set(entryKey);
                        this.cache.put(this.cacheKey, object);
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 6:
                    case 7:
                    case 15:
                        object = new byte[size];
                        input.readFully((byte[]) object, 0, size);
                        this.cacheKey.set(entryKey);
                        this.cache.put(this.cacheKey, object);
                        break;
                    case 11:
                        // Type 11 file layout: an int giving the byte length of a table of
                        // two-byte values, the table, then image data for the rest of fileSize.
                        // For example, fileSize 110 with charsLen 6 leaves 110 - 4 - 6 = 100 image
                        // bytes and 3 values.
                        int charsLen = input.readInt();
                        size -= 4;
                        byte[] chars = new byte[charsLen];
                        input.readFully(chars, 0, charsLen);
                        int imageLen = size - charsLen;
                        byte[] imageData = new byte[imageLen];
                        input.readFully(imageData, 0, imageLen);
                        Image image = Image.createImage(imageData, 0, imageLen);
                        short[] charSeq = new short[charsLen / 2];

                        for (int i = 0; i < charsLen / 2; ++i) {
                            charSeq[i] = Calc.readShort(chars, i << 1);
                        }

                        GlyphSheet sprite = new GlyphSheet();
                        sprite.setData(image, charSeq);
                        this.cacheKey.set(entryKey);
                        this.cache.put(this.cacheKey, sprite);
                        break;
                }

                this.stream.close();
            } else {
                int length;
                Object data;
                int size;
                int offset;
                // Embedded entries decode straight from fileBuffer; type 15 falls to the default
                // here and stores nothing.
                switch (entryType) {
                    case 1:
                        size = entrySize;
                        offset = pos;
                        data = Image.createImage(this.fileBuffer, offset, size);
                        this.cacheKey.set(entryKey);
                        this.cache.put(this.cacheKey, data);
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 6:
                    case 7:
                        size = entrySize;
                        offset = pos;
                        data = new byte[size];
                        System.arraycopy(this.fileBuffer, offset, (byte[]) data, 0, size);
                        this.cacheKey.set(entryKey);
                        this.cache.put(this.cacheKey, data);
                        break;
                    case 5:
                    case 8:
                    case 9:
                    case 10:
                    default:
                        break;
                    case 11:
                        size = entrySize;
                        offset = pos;
                        // Here entrySize covers the 4-byte length, the table and the image, so the
                        // image is entrySize - 4 - length bytes long.
                        length = Calc.readInt(this.fileBuffer, offset);
                        size -= 4;
                        offset += 4;
                        short[] chars = new short[length / 2];

                        for (int i = 0; i < length / 2; ++i) {
                            chars[i] = Calc.readShort(this.fileBuffer, offset);
                            offset += 2;
                        }

                        Image image = Image.createImage(this.fileBuffer, offset, size - length);
                        GlyphSheet sprite = new GlyphSheet();
                        sprite.setData(image, chars);
                        this.cacheKey.set(entryKey);
                        this.cache.put(this.cacheKey, sprite);
                        break;
                }
            }
        } catch (Exception error) {
            // An external file that failed partway is closed; a retry opens it again.
            try {
                this.stream.close();
            } catch (Exception closeError) {
            }
        }

        return entryType;
    }

    /**
     * Returns -1 when no entry had that key, and 0 after removing one.
     */
    public final int removeEntry(long key) {
        this.cacheKey.set((int) key);
        if (this.cache.remove(this.cacheKey) == null) {
            return -1;
        }

        return 0;
    }

    public final long[] getQueue() {
        return this.loadQueue;
    }

    /**
     * Weights the queue position as three quarters and the archive read as one quarter. For
     * example, a 5-entry queue at index 2 gives 10000/(100*4/2) = 50, then quarter 12 and 36, plus
     * progress/4; with progress -1 that adds 0, so the result is 36.
     */
    public final int getProgress() {
        if (this.state == 2) {
            return 100;
        } else if (this.state == 6) {
            if (this.loadQueue.length <= 0) {
                return 0;
            } else if (this.queueIndex <= 0) {
                return 0;
            } else {
                int queuePercent = 10000 / (100 * (this.loadQueue.length - 1) / this.queueIndex);
                int quarter = queuePercent / 4;
                return quarter * 3 + this.progress / 4;
            }
        } else {
            return 0;
        }
    }

    /**
     * /100.bin holds a short count, then for each string a short byte length and that many UTF-8
     * bytes. The array has four slots beyond the count, and fixed texts then go into slots 174,
     * 223 and 256 to 259, replacing any file strings at those indices.
     */
    public final void loadStrings() {
        try {
            InputStream inStream = this.getClass().getResourceAsStream("/100.bin");
            DataInputStream inData = new DataInputStream(inStream);
            short stringCount = inData.readShort();
            int count = stringCount + 4;
            strings = new TextSource[count];

            for (int i = 0; i < stringCount; ++i) {
                short len = inData.readShort();
                byte[] buffer = new byte[len];

                for (int j = 0; j < len; ++j) {
                    buffer[j] = inData.readByte();
                }

                strings[i] = new TextSource(buffer, 0, len);
            }

            inData.close();

            strings[174] = new TextSource("QQ游戏中心");
            strings[223] = new TextSource("|超级猴子球彩虹星球|版本1.0|© 示例游戏||开发商：|示例游戏有限公司||客服电话|000-00000000-000||客服邮箱|support@publisher.example||||感谢您的支持！||本软件使用 DynaFont 。|DynaFont是 DynaComware|Taiwan Inc.的注册商标。");
            strings[256] = new TextSource("挑战");
            strings[257] = new TextSource("积分榜单");
            strings[258] = new TextSource("QQ联网专区");
            strings[259] = new TextSource("上传积分");
        } catch (Exception error) {
            error.printStackTrace();
        }

        Calc.step();
    }
}
