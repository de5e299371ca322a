/*
 * Adds a centred ProgressBar to a RelativeLayout and makes the container visible as soon as it is
 * constructed. hide removes the bar and hides the container again.
 */
package com.renrimex.util;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * A spinner centred in the given container, shown until hide.
 */
public class LoadingIndicator {

    private RelativeLayout container;
    private ProgressBar progressBar;

    public LoadingIndicator(RelativeLayout container) {
        this.container = container;
        progressBar = new ProgressBar(container.getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        container.addView(progressBar, params);
        container.setVisibility(View.VISIBLE);
    }

    public void hide() {
        // The whole container is hidden, not only the spinner, so anything else in it disappears
        // too.
        container.removeView(progressBar);
        container.setVisibility(View.GONE);
    }
}
