/*
 * Detects the soft keyboard showing or hiding by comparing the root view's height with the visible
 * window frame on each global layout pass. It notifies the registered listeners only when that
 * state flips. The constructor registers with the view's tree observer, so detection starts at
 * construction. keyboardVisible holds the last known state, so repeated layouts in the same state
 * send nothing.
 */
package com.renrimex.util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.LinkedList;
import java.util.List;

public class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final View view;
    private boolean keyboardVisible;
    private int keyboardHeight;
    private final List<KeyboardListener> listeners = new LinkedList<>();

    public KeyboardVisibilityListener(View view) {
        this(view, false);
    }

    public KeyboardVisibilityListener(View view, boolean keyboardVisible) {
        this.view = view;
        this.keyboardVisible = keyboardVisible;
        // Layouts can arrive before any listener is added, and addListener does not replay the
        // current state, so such a transition is never reported to a later listener.
        view.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect visibleViewFrame = new Rect();
        view.getWindowVisibleDisplayFrame(visibleViewFrame);

        int totalHeightContent = view.getRootView().getHeight();

        int visibleHeight = visibleViewFrame.bottom - visibleViewFrame.top;
        // The frame top is subtracted, so a status bar counts as hidden. Example: root 1920, frame
        // top 63 and bottom 1100 give visible 1037 and hidden 883, which exceeds 100 and is
        // reported as a shown keyboard of 883. A hidden height of exactly 100 matches neither
        // branch.
        int hiddenHeight = totalHeightContent - visibleHeight;

        // a hidden part taller than 100 px is taken as the soft keyboard
        if (!keyboardVisible && hiddenHeight > 100) {
            keyboardVisible = true;
            notifyKeyboardShown(hiddenHeight);
        } else if (keyboardVisible && hiddenHeight < 100) {
            keyboardVisible = false;
            notifyKeyboardHidden();
        }
    }

    public void addListener(KeyboardListener listener) {
        listeners.add(listener);
    }

    private void notifyKeyboardShown(int keyboardHeight) {
        this.keyboardHeight = keyboardHeight;
        for (KeyboardListener listener : listeners) {
            // addListener accepts null, so null entries are skipped here.
            if (listener != null) {
                listener.onKeyboardShown(keyboardHeight);
            }
        }
    }

    private void notifyKeyboardHidden() {
        for (KeyboardListener listener : listeners) {
            if (listener != null) {
                listener.onKeyboardHidden();
            }
        }
    }

    public interface KeyboardListener {
        void onKeyboardShown(int keyboardHeight);
        void onKeyboardHidden();
    }
}
