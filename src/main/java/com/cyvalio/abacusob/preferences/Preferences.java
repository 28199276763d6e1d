package com.cyvalio.abacusob.preferences;

import android.content.Context;

import com.cyvalio.abacusob.R;

/**
 * Simple preferences class allowing user to change settings
 * Doesn't handle actual preferences saving, simply stores the values
 * and calls a PreferencesListener if one is set, either in the constructor
 * or via setPreferencesChangedCallback(PreferencesListener). The listener must define
 * methods for preference changes, such as onPlaySmallChange(boolean).
 */
public class Preferences {

    /*
     * Could consider abstracting into a Holder class
     * with a lookup method using the pref. name
     */
    private boolean mPlaySmallAnimations;
    private boolean mPlayLargeAnimations;
    private PreferencesListener mCallback;

    /**
     * Sets both flags from the arguments and starts with no listener.
     */
    public Preferences(Context context, boolean playSmall, boolean playLarge) {
        mPlaySmallAnimations = playSmall;
        mPlayLargeAnimations = playLarge;
        mCallback = null;
    }

    public Preferences(Context context, boolean playSmall, boolean playLarge, PreferencesListener callback) {
        mPlaySmallAnimations = playSmall;
        mPlayLargeAnimations = playLarge;
        mCallback = callback;
    }

    /**
     * Defaults come from boolean resources, so the context must be able to resolve them.
     */
    public Preferences(Context context) {
        mPlaySmallAnimations = context.getResources().getBoolean(R.bool.default_play_small_animation);
        mPlayLargeAnimations = context.getResources().getBoolean(R.bool.default_play_large_animation);
        mCallback = null;
    }

    public Preferences(Context context, PreferencesListener callback) {
        mPlaySmallAnimations = context.getResources().getBoolean(R.bool.default_play_small_animation);
        mPlayLargeAnimations = context.getResources().getBoolean(R.bool.default_play_large_animation);
        mCallback = callback;
    }

    public void setPlaySmallAnimations(boolean playSmall) {
        // The listener fires only on an actual change, and after the field is updated. Setting the
        // same value is silent, and a listener that reads the getters sees the new value.
        if (mPlaySmallAnimations != playSmall) {
            mPlaySmallAnimations = playSmall;
            if (mCallback != null) {
                mCallback.onPlaySmallChange(playSmall);
            }
        }
    }

    public void setPlayLargeAnimations(boolean playLarge) {
        if (mPlayLargeAnimations != playLarge) {
            mPlayLargeAnimations = playLarge;
            if (mCallback != null) {
                mCallback.onPlayLargeChange(playLarge);
            }
        }
    }

    /**
     * Passing null removes the listener. The setters then only store values.
     */
    public void setPreferencesChangedCallback(PreferencesListener callback) {
        mCallback = callback;
    }

    public boolean getPlaySmallAnimations() {
        return mPlaySmallAnimations;
    }

    public boolean getPlayLargeAnimations() {
        return mPlayLargeAnimations;
    }

    /**
     * Called synchronously from the setter, on the caller's thread.
     */
    public interface PreferencesListener {
        public void onPlayLargeChange(boolean playLarge);
        public void onPlaySmallChange(boolean playSmall);
    }
}
