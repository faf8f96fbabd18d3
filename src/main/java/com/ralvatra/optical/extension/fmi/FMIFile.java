/*
 * Writes and opens .fmi files through one RandomAccessFile. In write mode, openFile empties the
 * file and writes the signature and a first header. Each addBlock appends a block at the current
 * end and records it in mBlocks. close rewrites the header's size field with the final length,
 * then closes. Calls must run openFile, then any addBlock calls, then close, since mFile and
 * mHeader are shared across them.
 */
package com.ralvatra.optical.extension.fmi;

import com.ralvatra.optical.extension.FLog;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * An .fmi container: the signature, a header (major version, minor version, file size), then the
 * blocks, each as format, id, size and its bytes. All ints are little-endian. The header's size is
 * written again on close, once all blocks are in.
 */
class FMIFile {
    private static final String TAG = FMIFile.class.getSimpleName();
    private static final int MAJOR_VERSION = 1;
    private static final int MINOR_VERSION = 0;

    private RandomAccessFile mFile;
    private final FMIHeader mHeader = new FMIHeader();
    private final List<FMIBlock> mBlocks = new ArrayList<>();

    FMIStatus openFile(String path, FMIOpenMode mode) {
        try {
            if (mode == FMIOpenMode.WRITE) {
                mFile = new RandomAccessFile(path, "rw");
                // Truncating first means a reused path keeps none of its old bytes past the new
                // content.
                mFile.setLength(0);
                mFile.write(Constants.SIGNATURE);
                mHeader.majorVersion = MAJOR_VERSION;
                mHeader.minorVersion = MINOR_VERSION;
                writeHeader();
            } else {
                mFile = new RandomAccessFile(path, "r");
            }
        } catch (IOException e) {
            FLog.e(TAG, "IOException: " + e);
            return FMIStatus.FAILED_IO;
        }
        return FMIStatus.OK;
    }

    FMIStatus addBlock(FMIBlockType type, byte[] bytes) {
        // A type without both a format and an id is refused before anything is written.
        if (type.format == null || type.id == null) {
            return FMIStatus.INVALID_ARGUMENT;
        }
        FMIBlock block = new FMIBlock();
        block.type = type;
        block.size = bytes.length;
        try {
            // Each block starts at the current end of the file, so blocks follow each other in the
            // order they are added.
            block.offset = (int) mFile.length();
            mFile.seek(block.offset);
            writeInt(type.format.value);
            writeInt(type.id.value);
            writeInt(block.size);
            mFile.write(bytes);
        } catch (IOException e) {
            FLog.e(TAG, "IOException: " + e);
            return FMIStatus.FAILED_IO;
        }
        mBlocks.add(block);
        return FMIStatus.OK;
    }

    FMIStatus close() {
        try {
            // With no blocks the file still ends at the header, so the size written at open is
            // already right.
            if (!mBlocks.isEmpty()) {
                writeHeader();
            }
            mFile.close();
        } catch (IOException e) {
            FLog.e(TAG, "IOException: " + e);
            return FMIStatus.FAILED_IO;
        }
        return FMIStatus.OK;
    }

    private void writeHeader() throws IOException {
        // The header is three 4-byte ints, 12 bytes after the signature. At open the file holds
        // only the signature, so the max gives signature length plus 12, the length the file has
        // once the header is in. On close it is the whole file's length.
        mHeader.size = (int) Math.max(mFile.length(), Constants.SIGNATURE.length + 12);
        mFile.seek(Constants.SIGNATURE.length);
        writeInt(mHeader.majorVersion);
        writeInt(mHeader.minorVersion);
        writeInt(mHeader.size);
    }

    private void writeInt(int value) throws IOException {
        // Writes the low byte first: 258 becomes bytes 02 01 00 00.
        mFile.write(new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)});
    }
}
