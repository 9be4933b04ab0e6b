package com.lorvirix.axon.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;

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

    // Uploader

    /** {@link AxonUtils2#assertDebugMode}, for Java callers. */
    public static void assertDebugMode(String errorMessage) {
        KoinJavaComponent.get(AxonUtils2.class).assertDebugMode(errorMessage);
    }

    /** Asserts as {@link #assertDebugMode} does, then gives null. */
    public static <T> T assertDebugModeOrNull(String errorMessage) {
        assertDebugMode(errorMessage);
        return null;
    }

    /** Whether this process is what the user sees now, so that it may start services. */
    public static boolean isAppInForeground(Context context) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /** The activity a context wraps, or null when it wraps none. */
    public static Activity getActivity(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }
}
