/*
 * Checks the FMI writer's file layout and its status codes. The first test writes two blocks and
 * reads the file back as little-endian: a 4-byte signature, three header ints (1, 0 and the file's
 * total length), then for each block its format, id and payload length as ints followed by the
 * payload bytes. The second test checks that a null path and adding a block with no open file give
 * INVALID_ARGUMENT, that a path inside a missing folder gives FAILED_IO, and that close with no
 * open file returns OK.
 */
package com.ralvatra.optical.extension.fmi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FMITest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static FMIBlockType type(FMIBlockType.Format format, FMIBlockType.Id id) {
        FMIBlockType type = new FMIBlockType();
        type.format = format;
        type.id = id;
        return type;
    }

    @Test
    public void writesSignatureHeaderAndBlocks() throws Exception {
        File file = folder.newFile("image.fmi");
        FMI fmi = new FMI();
        assertEquals(FMIStatus.OK, fmi.openFile(file.getPath(), FMIOpenMode.WRITE));
        assertEquals(FMIStatus.OK, fmi.addBlock(type(FMIBlockType.Format.JSON, FMIBlockType.Id.VERSION_INFO), "{}".getBytes()));
        assertEquals(FMIStatus.OK, fmi.addBlock(type(FMIBlockType.Format.FPC_IMAGE_DATA, FMIBlockType.Id.RAW_IMAGE), new byte[]{1, 2, 3}));
        assertEquals(FMIStatus.OK, fmi.close());

        ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        byte[] signature = new byte[4];
        in.get(signature);
        assertArrayEquals(Constants.SIGNATURE, signature);
        assertEquals(1, in.getInt());
        assertEquals(0, in.getInt());
        // The third header int equals the file length: 16 header bytes, 12 + 2 for the JSON block
        // and 12 + 3 for the image block, 45 bytes in all.
        assertEquals(file.length(), in.getInt());
        assertEquals(Arrays.asList(FMIBlockType.Format.JSON.value, FMIBlockType.Id.VERSION_INFO.value, 2),
                Arrays.asList(in.getInt(), in.getInt(), in.getInt()));
        assertEquals("{}", new String(new byte[]{in.get(), in.get()}));
        assertEquals(Arrays.asList(FMIBlockType.Format.FPC_IMAGE_DATA.value, FMIBlockType.Id.RAW_IMAGE.value, 3),
                Arrays.asList(in.getInt(), in.getInt(), in.getInt()));
        assertArrayEquals(new byte[]{1, 2, 3}, new byte[]{in.get(), in.get(), in.get()});
        // Nothing follows the last block's payload.
        assertEquals(0, in.remaining());
    }

    @Test
    public void reportsBadArgumentsAndIoFailures() throws Exception {
        FMI fmi = new FMI();
        assertEquals(FMIStatus.INVALID_ARGUMENT, fmi.openFile(null, FMIOpenMode.WRITE));
        assertEquals(FMIStatus.INVALID_ARGUMENT, fmi.addBlock(type(FMIBlockType.Format.PNG, FMIBlockType.Id.DISPLAY_IMAGE), new byte[1]));
        assertEquals(FMIStatus.FAILED_IO, fmi.openFile(new File(folder.getRoot(), "missing/x.fmi").getPath(), FMIOpenMode.WRITE));
        assertEquals(FMIStatus.OK, fmi.close());
    }
}
