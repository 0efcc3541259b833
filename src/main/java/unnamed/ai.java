package unnamed;

import android.content.Context;
import android.content.Intent;

/** Starts a service as a foreground service (API 26 and above). */
public final class ai {
    private ai() {
    }

    public static void j(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
