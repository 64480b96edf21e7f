/*
 * Builds a drag shadow for a TextView: a light-grey rectangle the size of the view, with the
 * view's text drawn in black from its left edge, held under the touch point at the rectangle's
 * center.
 */
package com.welbenia.goodfeet.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.View;
import android.widget.TextView;

public class EGSDragShadowBuilder extends View.DragShadowBuilder {

    /**
     * Static, so it holds the drawable of the most recently built builder for all instances.
     */
    private static Drawable shadow;

    public EGSDragShadowBuilder(View v) {
        super(v);
        // The dragged view must be a TextView; any other view makes this cast throw
        // ClassCastException.
        TextView textView = (TextView) v;
        shadow = getTextDrawable(textView.getText().toString(), textView.getHeight(), textView.getWidth());
    }

    @Override
    public void onProvideShadowMetrics(Point size, Point touch) {
        int height;
        int width;
        width = getView().getWidth();
        height = getView().getHeight();
        shadow.setBounds(0, 0, width, height);
        size.set(width, height);
        // The touch point is the center: a 200 by 80 view puts it at (100, 40).
        touch.set(width / 2, height / 2);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        shadow.draw(canvas);
    }

    public static Drawable getTextDrawable(final String text, int height, int width) {
        RectShape rs = new RectShape() {
            @Override
            public void draw(Canvas canvas, Paint paint) {
                paint.setTextSize(40.0f);
                paint.setColor(Color.BLACK);
                canvas.drawColor(Color.LTGRAY);
                // The 40-pixel text starts at x 0, with its baseline at half the canvas height.
                canvas.drawText(text, 0,  canvas.getHeight()/2 , paint);
            }
        };
        return new ShapeDrawable(rs);
    }

}
