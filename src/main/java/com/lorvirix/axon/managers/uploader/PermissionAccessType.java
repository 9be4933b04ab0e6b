package com.lorvirix.axon.managers.uploader;

/**
 * The access asked for a {@link HealthFitDataType}. Its name ("READ" or "WRITE") also keys the
 * permission request's extras.
 */
public enum PermissionAccessType {
    READ,
    WRITE
}
