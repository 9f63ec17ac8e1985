// Stands in for Material Components' Snackbar: a plain text bar at the bottom of the view's root, removed after
// its duration.
package com.google.android.material.snackbar;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class Snackbar {
    public static final int LENGTH_SHORT = -1;

    private final ViewGroup root;
    private final TextView bar;
    private final int durationMs;

    private Snackbar(ViewGroup root, TextView bar, int durationMs) {
        this.root = root;
        this.bar = bar;
        this.durationMs = durationMs;
    }

    /** duration is LENGTH_SHORT (1.5 s) or a time in milliseconds. */
    public static Snackbar make(View view, CharSequence text, int duration) {
        TextView bar = new TextView(view.getContext());
        bar.setText(text);
        bar.setTextColor(Color.WHITE);
        bar.setBackgroundColor(0xFF323232);
        int pad = Math.round(16 * view.getResources().getDisplayMetrics().density);
        bar.setPadding(pad, pad, pad, pad);
        return new Snackbar((ViewGroup) view.getRootView(), bar, duration == LENGTH_SHORT ? 1500 : duration);
    }

    public void show() {
        root.addView(bar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        new Handler(Looper.getMainLooper()).postDelayed(() -> root.removeView(bar), durationMs);
    }
}
