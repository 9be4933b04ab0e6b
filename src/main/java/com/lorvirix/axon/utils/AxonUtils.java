package com.lorvirix.axon.utils;

import com.lorvirix.cortex.model.Fault;

import org.koin.java.KoinJavaComponent;

/**
 * Static helpers of the study SDK, grouped by what they serve.
 */
public class AxonUtils {

    // Faults

    /**
     * The fault of a legacy key, as {@link AxonUtils2#createLegacyAxonFault} makes it; null for an
     * unknown key.
     */
    public static Fault createLegacyAxonFault(String key, String path) {
        return KoinJavaComponent.get(AxonUtils2.class).createLegacyAxonFault(key, path);
    }
}
