package com.dranemex.engine.attrib;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

/**
 * Reads the channel payload from the APK Signing Block.
 *
 * Each entry in the block is laid out as:
 *   [uint64 length][uint32 id][payload bytes]
 * and the channel entry is the one whose id is CHANNEL_BLOCK_ID.
 */
public final class ChannelReader {

    private static final String TAG = "ChannelReader";
    private static final long   CHANNEL_BLOCK_ID = 0x71777777L; // 1903654775
    private static final byte[] APK_SIG_BLOCK_MAGIC = { // "APK Sig Block 42"
        0x41, 0x50, 0x4B, 0x20, 0x53, 0x69, 0x67, 0x20,
        0x42, 0x6C, 0x6F, 0x63, 0x6B, 0x20, 0x34, 0x32
    };
    private static final int EOCD_MIN_SIZE   = 22;
    private static final int EOCD_MAGIC      = 0x06054b50;
    private static final int MAX_COMMENT     = 0xFFFF;

    private static String sPayload;

    private ChannelReader() {}

    public static synchronized String read(Context ctx) {
        if (sLoaded) return sPayload;
        // The flag is set before reading, so a failed read is cached as null and never retried in
        // this process.
        sLoaded = true;
        RandomAccessFile raf = null;
        try {
            String apk = ctx.getPackageCodePath();
            raf = new RandomAccessFile(apk, "r");
            sPayload = extract(raf);
        } catch (Throwable t) {
            Log.w(TAG, "read channel failed: " + t);
            sPayload = null;
        } finally {
            if (raf != null) try { raf.close(); } catch (IOException ignored) {}
        }
        return sPayload;
    }

    private static boolean sLoaded;

    private static String extract(RandomAccessFile raf) throws IOException {
        FileChannel ch = raf.getChannel();
        long fileSize = ch.size();
        // 1) Find EOCD (End Of Central Directory) to locate Central Directory offset.
        long centralDirOffset = findCentralDirectoryOffset(ch, fileSize);
        // -1 means no EOCD was found.
        if (centralDirOffset <= 0) return null;

        // 2) The Signing Block sits immediately before the Central Directory.
        //    Layout tail: [entries][uint64 blockSize]["APK Sig Block 42"]
        if (centralDirOffset < 32) return null;
        // The 24 bytes are the 8-byte size followed by the 16-byte magic. E.g. with the directory
        // at 10000, the tail starts at 9976 and the magic at 9984.
        long tailOff = centralDirOffset - 24; // offset of the trailing size field and magic
        ByteBuffer tail = map(ch, tailOff, 24);
        byte[] magicBuf = new byte[16];
        ((Buffer) tail).position(8);
        tail.get(magicBuf);
        for (int i = 0; i < 16; i++) if (magicBuf[i] != APK_SIG_BLOCK_MAGIC[i]) return null;

        ((Buffer) tail).position(0);
        long sigBlockSize = tail.getLong(); // block size, not counting the leading size field
        // The size counts everything after the leading size field, including the trailing size and
        // magic. E.g. size 4096 with the directory at 10000 gives a start of 5896.
        long sigBlockStart = centralDirOffset - sigBlockSize - 8; // uint64 is prepended
        if (sigBlockStart < 0) return null;
        ByteBuffer sig = map(ch, sigBlockStart, (int)(centralDirOffset - sigBlockStart));

        // 3) Walk TLV entries.
        int cursor = 8; // skip leading uint64 blockSize
        // The walk stops before the trailing size and magic.
        int stop   = sig.capacity() - 24; // leave room for size and magic at tail
        while (cursor < stop) {
            ((Buffer) sig).position(cursor);
            long entryLen = sig.getLong(); // uint64
            // Stops on a length too short to hold the id or running past the mapped block.
            if (entryLen < 4 || cursor + 8 + entryLen > sig.capacity()) break;
            int entryId = sig.getInt();
            long payloadLen = entryLen - 4;
            if ((entryId & 0xFFFFFFFFL) == CHANNEL_BLOCK_ID) {
                // The payload is decoded as UTF-8; Attribution expects it to be JSON.
                byte[] p = new byte[(int) payloadLen];
                sig.get(p);
                return new String(p, "UTF-8");
            }
            // Skips the 8-byte length plus the entry body, which is the id and the payload.
            cursor += 8 + entryLen;
        }
        return null;
    }

    private static long findCentralDirectoryOffset(FileChannel ch, long size) throws IOException {
        // EOCD is at most (22 + MAX_COMMENT) bytes from the end.
        int tailSize = (int)Math.min(size, EOCD_MIN_SIZE + MAX_COMMENT);
        ByteBuffer tail = map(ch, size - tailSize, tailSize);
        // Scans backwards from the last position where an EOCD could start, so the match nearest
        // the end wins.
        for (int i = tailSize - EOCD_MIN_SIZE; i >= 0; i--) {
            if (tail.getInt(i) == EOCD_MAGIC) {
                // Read as unsigned so offsets of 2^31 and above stay positive.
                return tail.getInt(i + 16) & 0xFFFFFFFFL; // uint32 at EOCD+16
            }
        }
        return -1;
    }

    private static ByteBuffer map(FileChannel ch, long off, int len) throws IOException {
        ByteBuffer b = ch.map(FileChannel.MapMode.READ_ONLY, off, len);
        // ZIP and signing block integers are little-endian, while mapped buffers default to
        // big-endian.
        b.order(ByteOrder.LITTLE_ENDIAN);
        return b;
    }
}
