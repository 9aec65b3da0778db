/*
 * Base for interstitial ad helpers that makes sure a caller's pending action runs once, whether or
 * not an ad appears. show stores the action and runs it at once when ads are not initialized, when
 * tryShow fails, or when the state is DEFERRED. Otherwise the action waits for the subclass to
 * call onAdDismissed or onAdFailed, which run it only in the states they check. A static receiver,
 * registered at most once, listens for playback state broadcasts and records the paused AudioItem
 * when capturePausedItem is set.
 */
package com.talvatix.celine.dion.best.free.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    /**
     * Per instance and cleared after it runs, so one action never runs twice.
     */
    private Runnable pendingAction;
    static Context appContext;
    /**
     * Static and shared by all helpers. The receiver resets it after saving one item, so only the
     * first pause after it is set is captured.
     */
    static boolean capturePausedItem;
    static AudioItem pausedItem;
    static boolean adVisible;
    boolean adsEnabled = true;
    private static AudioServiceReceiver receiver;

    public final boolean show(Activity parent, Runnable pendingAction) {
        this.pendingAction = pendingAction;
        if(getAdState() == AdState.NOT_INITIALIZED) {
            //Interstitials haven't been initialized so run pending action.
            runPendingAction();
            InterstitialTracker.onInterstitialFinished();
            return false;
        }
        // A successful show in any state other than DEFERRED leaves the action pending and does
        // not notify InterstitialTracker yet; the dismiss or fail callback does both later.
        boolean result = tryShow(parent);
        if(!result || getAdState() == AdState.DEFERRED) {
            //Either not shown or loading deferred so run pending action.
            runPendingAction();
            InterstitialTracker.onInterstitialFinished();
        }
        return result;
    }

    protected abstract boolean canShow(Activity activity);
    protected abstract boolean tryShow(Activity activity);
    protected abstract boolean isLoaded();

    protected void onBeforeShow(Activity activity) {
    }

    protected final void onAdDismissed() {
        // The action runs only in SHOWING or ERROR, but the tracker is notified in every state.
        if(getAdState() == AdState.SHOWING || getAdState() == AdState.ERROR) {
            //If the ad was showing or an error occurred then run pending action.
            runPendingAction();
        }
        InterstitialTracker.onInterstitialFinished();
    }

    protected final void onAdFailed() {
        if(getAdState() == AdState.ERROR) {
            //An error occurred trying to show the ad so run pending action.
            runPendingAction();
        }
        InterstitialTracker.onInterstitialFinished();
    }

    protected abstract int getAdState();

    private void runPendingAction() {
        if(pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    static void registerReceiver(Context context) {
        // The receiver is static, so repeated calls register a single instance until
        // unregisterReceiver clears it.
        if(receiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talvatix.celine.dion.best.free.music.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            context.registerReceiver(receiver, intentFilter);
        }
    }

    static void unregisterReceiver(Context context) {
        if(receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            receiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null) {
                String action = intent.getAction();
                if("com.talvatix.celine.dion.best.free.music.broadcast.STATE_CHANGED".equals(action)) {
                    String stateValue = intent.getStringExtra("com.talvatix.celine.dion.best.free.music.extra.STATE");
                    // Enum valueOf throws when the state extra is null or not a PlaybackState
                    // name. Only Paused is acted on; every other state is ignored.
                    switch (AudioService.PlaybackState.valueOf(stateValue)) {
                        case Paused:
                            //Save the item that was paused.
                            if(capturePausedItem) {
                                pausedItem = (AudioItem) intent.getParcelableExtra("com.talvatix.celine.dion.best.free.music.extra.CURRENT_ITEM");
                                capturePausedItem = false;
                            }
                            break;
                    }
                }
            }
        }
    }

}
