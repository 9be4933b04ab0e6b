// Stand-in for Fit's DataSource.
package com.google.android.gms.fitness.data;

public class DataSource {
    private final DataType dataType;
    private final String name;
    private final String appPackageName;
    private final Device device;

    /**
     * Fit builds a DataSource with its Builder instead.
     */
    public DataSource(DataType dataType, String name, String appPackageName, Device device) {
        this.dataType = dataType;
        this.name = name;
        this.appPackageName = appPackageName;
        this.device = device;
    }

    public DataType getDataType() { return dataType; }
    public String getName() { return name; }
    public String getAppPackageName() { return appPackageName; }
    public Device getDevice() { return device; }
}
