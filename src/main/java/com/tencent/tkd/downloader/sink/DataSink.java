package com.tencent.tkd.downloader.sink;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Writes one file's bytes at their offsets into &lt;folder&gt;/&lt;name&gt;.tkddtmp, renamed to the
 * name when the file is complete. The temp file's length is where a resumed download goes on.
 */
public final class DataSink {

    public static final String TEMP_SUFFIX = ".tkddtmp";

    private final File file;
    private final File tempFile;
    private RandomAccessFile out;
    private boolean discarded;

    public DataSink(String folderPath, String fileName) {
        file = new File(folderPath, fileName);
        tempFile = new File(folderPath, fileName + TEMP_SUFFIX);
    }

    public synchronized int write(ByteBuffer buffer, long offset) throws IOException {
        if (discarded) {
            throw new IOException("Download deleted");
        }
        if (out == null) {
            tempFile.getParentFile().mkdirs();
            out = new RandomAccessFile(tempFile, "rw");
        }
        FileChannel channel = out.getChannel();
        int count = 0;
        while (buffer.hasRemaining()) {
            count += channel.write(buffer, offset + count);
        }
        return count;
    }

    /** Bytes in the temp file. */
    public synchronized long length() {
        return tempFile.length();
    }

    /** Closes the temp file; a later write opens it again. */
    public synchronized void finish() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
            out = null;
        }
    }

    /**
     * Renames the temp file to the file name, replacing an older file. An empty body wrote no
     * temp file: the file is then empty.
     */
    public synchronized boolean complete() {
        finish();
        file.delete();
        try {
            tempFile.getParentFile().mkdirs();
            tempFile.createNewFile();
        } catch (IOException e) {
            return false;
        }
        return tempFile.renameTo(file);
    }

    /** Removes the temp file, so the file starts over from its first byte. */
    public synchronized void clear() {
        finish();
        tempFile.delete();
    }

    /** Removes the temp file for good: later writes of a worker still running fail. */
    public synchronized void discard() {
        clear();
        discarded = true;
    }
}
