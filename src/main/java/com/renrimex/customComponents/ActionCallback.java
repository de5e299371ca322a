package com.renrimex.customComponents;

/**
 * Callback for a selected position plus paired pause and resume notifications.
 */
public interface ActionCallback {
    void onSelect(int position);
    public void onPause2();
    public void onResume2();
}
