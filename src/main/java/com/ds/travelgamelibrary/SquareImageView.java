/*
 * An ImageView that keeps the width the parent measures and discards the height.
 */
package com.ds.travelgamelibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A grid cell's picture: its height follows its width, so every tile is square.
 */
public class SquareImageView extends ImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height is replaced by the measured width, so a cell 120 pixels wide is 120 pixels
        // tall whatever height spec the grid passed.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
