// Stand-in for Fit's Device.
package com.google.android.gms.fitness.data;

public class Device {
    private final String manufacturer;
    private final String model;
    private final String uid;

    /**
     * Fit's constructor also takes a device type.
     */
    public Device(String manufacturer, String model, String uid) {
        this.manufacturer = manufacturer;
        this.model = model;
        this.uid = uid;
    }

    public String getManufacturer() { return manufacturer; }
    public String getModel() { return model; }
    public String getUid() { return uid; }
}
