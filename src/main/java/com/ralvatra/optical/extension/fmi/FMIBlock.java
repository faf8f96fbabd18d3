package com.ralvatra.optical.extension.fmi;

/**
 * Describes a block by its type, byte size and offset.
 */
public class FMIBlock {
    public FMIBlockType type;
    public int size;
    public int offset;

    public FMIBlock() {
        type = new FMIBlockType();
    }
}
