package com.lorvirix.axon.model.GoogleFit;

/**
 * One health-data permission a step asks for: the data type's name, whether it is read (1),
 * written (2) or both (3), and whether data from before the grant is read too.
 */
public class MDPermission implements java.io.Serializable {

    private final String subType;
    private final int readWrite;
    private final boolean includeHistorical;

    public MDPermission(String subType, int readWrite, boolean includeHistorical) {
        this.subType = subType;
        this.readWrite = readWrite;
        this.includeHistorical = includeHistorical;
    }

    public String getSubType() {
        return subType;
    }

    public int getReadWrite() {
        return readWrite;
    }

    public boolean includeHistorical() {
        return includeHistorical;
    }
}
