// Stand-in for Fit's Fitness entry point.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;

public class Fitness {
    public static final Api HISTORY_API = new Api();
    public static final HistoryApi HistoryApi = new HistoryApi();
}
