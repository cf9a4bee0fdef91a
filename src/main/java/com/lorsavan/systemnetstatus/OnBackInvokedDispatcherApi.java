package com.lorsavan.systemnetstatus;

import android.window.OnBackInvokedDispatcher;

/**
 * Wraps the activity's {@link OnBackInvokedDispatcher} lookup; only call on API 33 or above.
 */
public final class OnBackInvokedDispatcherApi {

    /**
     * On older platforms the method is absent, so the call fails at runtime.
     */
    public static OnBackInvokedDispatcher getOnBackInvokedDispatcher(MainActivity activity) {
        return activity.getOnBackInvokedDispatcher();
    }
}
