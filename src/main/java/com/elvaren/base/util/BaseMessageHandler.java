package com.elvaren.base.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A Handler on the main thread. Built with a {@link MessageListener} it hands each message to
 * that listener, which it holds weakly: a message still queued after the owner (an activity,
 * say) is gone is dropped instead of keeping the owner alive. Subclasses may override
 * handleMessage instead.
 */
public class BaseMessageHandler extends Handler {

    /** Receives the messages of a BaseMessageHandler. */
    public interface MessageListener {
        void onHandleMessage(Message message);
    }

    private final WeakReference<MessageListener> listener;

    public BaseMessageHandler() {
        super(Looper.getMainLooper());
        listener = null;
    }

    public BaseMessageHandler(MessageListener listener) {
        super(Looper.getMainLooper());
        this.listener = new WeakReference<>(listener);
    }

    @Override
    public void handleMessage(Message message) {
        MessageListener owner = listener != null ? listener.get() : null;
        if (owner != null) {
            owner.onHandleMessage(message);
        }
    }
}
