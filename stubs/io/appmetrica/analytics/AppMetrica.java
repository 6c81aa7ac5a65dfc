// Stand-in for AppMetrica (an analytics service, not rebuilt): a revenue report is written to the log.
package io.appmetrica.analytics;

import android.util.Log;

public final class AppMetrica {
    private AppMetrica() {
    }

    public static void reportRevenue(Revenue revenue) {
        Log.i("AppMetrica", "revenue " + revenue);
    }
}
