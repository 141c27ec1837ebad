package com.norletor.enw.kapp.lifeCycle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.norletor.kappiq.ui.IUIPresenter;

/**
 * A class to receive notification that ink has been restored
 */
public class RestoreInkReceiver extends BroadcastReceiver {
    private static final String INK_RESTORED = "com.norletor.enw.androidwhiteboard.intent.INK_RESTORED";
    private IUIPresenter mPresenter;

    /**
     * @param presenter IUIPresenter instance to notify when ink is restored
     */
    RestoreInkReceiver(IUIPresenter presenter) {
        mPresenter = presenter;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("RestoreInkReceiver", "onReceive");
        mPresenter.onFirstTouch();
    }

    /**
     * Register this to be called when an "Ink is restored" intent is received
     * @param context Context for receiving intent
     * @param presenter The presenter to notify when ink is restored
     * @return A reference to the registered receiver
     */
    public static RestoreInkReceiver register(Context context, IUIPresenter presenter) {
        IntentFilter intentFilter = new IntentFilter(INK_RESTORED);
        RestoreInkReceiver receiver = new RestoreInkReceiver(presenter);

        context.registerReceiver(receiver, intentFilter);
        return receiver;
    }
}
