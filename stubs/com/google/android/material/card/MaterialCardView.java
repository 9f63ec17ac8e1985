// Stands in for Material Components' MaterialCardView: a FrameLayout that keeps and draws its background colour
// and a 1dp stroke in a shape behind its children.
package com.google.android.material.card;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MaterialCardView extends FrameLayout {
    private final GradientDrawable shape = new GradientDrawable();

    public MaterialCardView(Context context) {
        this(context, null);
    }

    public MaterialCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackground(shape);
    }

    public void setStrokeColor(int color) {
        shape.setStroke(Math.round(getResources().getDisplayMetrics().density), color);
    }

    public void setCardBackgroundColor(int color) {
        shape.setColor(color);
    }
}
