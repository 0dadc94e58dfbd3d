/*
 * Delivers main-thread messages to a callback that it holds only weakly.
 */
package com.pelridex.sdk.ad.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A main-thread Handler that holds its callback weakly, so pending messages do not keep an
 * activity alive.
 */
public class WeakHandler extends Handler {

    public interface MessageCallback {
        void handleMessage(Message msg);
    }

    /**
     * The handler keeps no strong reference, so the owner must hold the callback itself. Once the
     * callback is collected, its messages are dropped.
     */
    private final WeakReference<MessageCallback> callback;

    public WeakHandler(MessageCallback callback) {
        // Always the main looper, whatever thread builds the handler.
        super(Looper.getMainLooper());
        this.callback = new WeakReference<>(callback);
    }

    @Override
    public void handleMessage(Message msg) {
        // Null once the callback has been collected, and such messages are then ignored rather
        // than failing.
        MessageCallback target = callback.get();
        if (target != null) {
            target.handleMessage(msg);
        }
    }
}
