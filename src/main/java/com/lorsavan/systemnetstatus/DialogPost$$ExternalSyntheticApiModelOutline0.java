package com.lorsavan.systemnetstatus;

import android.window.OnBackInvokedDispatcher;

/**
 * Wraps the activity's {@link OnBackInvokedDispatcher} lookup; only call on API 33 or above.
 */
public final class DialogPost$$ExternalSyntheticApiModelOutline0 {

    /**
     * On older platforms the method is absent, so the call fails at runtime.
     */
    public static OnBackInvokedDispatcher m(MainActivity activity) {
        return activity.getOnBackInvokedDispatcher();
    }
}
