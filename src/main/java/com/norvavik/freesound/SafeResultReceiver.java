package com.norvavik.freesound;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

/**
 * A ResultReceiver that hands each result to its Receiver on the thread of its Handler, whichever
 * thread the result is sent from, and drops results while no Receiver is set.
 */
public class SafeResultReceiver extends ResultReceiver {
    private final Handler mHandler;
    private Receiver mReceiver;

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    public SafeResultReceiver(Handler handler) {
        super(handler);
        mHandler = handler;
    }

    public void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (mHandler.getLooper() != Looper.myLooper()) {
            mHandler.post(() -> onReceiveResult(resultCode, resultData));
        } else if (mReceiver != null) {
            mReceiver.onReceiveResult(resultCode, resultData);
        }
    }
}
