package com.solrinix.genesis_core.control;

import android.util.SparseArray;

/**
 * Result of a background action (for example GLOBAL_SESSION.SignOut), delivered on the main thread.
 * results holds 0 = code ("0" = ok) and 1 = message.
 */
public interface ActionListenerCallback {
    void onActionComplete(SparseArray<String> results);

    void onActionError(Throwable error);
}
