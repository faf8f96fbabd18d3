package com.ralvatra.optical.extension.fmi;

/**
 * What a block holds: the format of its bytes and what they are. Each is written as its value.
 */
public class FMIBlockType {

    public enum Format {
        JSON(1),
        FPC_IMAGE_DATA(2),
        PNG(3);

        /**
         * This number is what the file holds, so files written earlier keep the old number if it
         * changes.
         */
        final int value;

        Format(int value) {
            this.value = value;
        }
    }

    public enum Id {
        VERSION_INFO(1),
        RAW_IMAGE(2),
        DISPLAY_IMAGE(3);

        final int value;

        Id(int value) {
            this.value = value;
        }
    }

    public Format format;
    public Id id;
}
