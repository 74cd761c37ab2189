/*
 * Draws one line of text along a circular arc of given radius, centred on a start angle, with
 * radius, angle, size, text, colour and font read from XML attributes. onAttachedToWindow sizes
 * the view to the circle's diameter plus text-based padding and sets up the paint, and onDraw
 * measures the text to find how many degrees of arc it spans.
 */
package com.ralsaria.mapslibrary.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;

import app.map.data.R;

public class TextArc extends View {

    /**
     * Canvas angles run clockwise from three o'clock, so the default -90 centres the text at the
     * top.
     */
    private int radius = 320;
    private int startAngle = -90;

    /**
     * Default of 16 dp converted to pixels.
     */
    private float textSize = getResources().getDisplayMetrics().density * 16f;
    private String text = "";
    private int textColor = Color.WHITE;
    private Typeface typeface;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float arcPadding = 0;

    public TextArc(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.TextArc);

        radius = typedArray.getDimensionPixelSize(R.styleable.TextArc_radius, radius);
        startAngle = typedArray.getInteger(R.styleable.TextArc_startAngle, startAngle);

        textSize = typedArray.getDimensionPixelSize(R.styleable.TextArc_textSize, (int) textSize);

        final String attrText = typedArray.getString(R.styleable.TextArc_text);
        if (attrText != null) {
            text = attrText;
        }
        textColor = typedArray.getColor(R.styleable.TextArc_textColor, Color.WHITE);

        final int typefaceId = typedArray.getResourceId(R.styleable.TextArc_font, -1);
        if (typefaceId != -1) {
            typeface = ResourcesCompat.getFont(context, typefaceId);
        }

        typedArray.recycle();

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Padding of 0.75 times the text size leaves room for glyphs beyond the circle; e.g.
        // radius 320 and size 48 give padding 36 and a 712-pixel square view.
        arcPadding = textSize * 0.75f;

        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.width = radius > 0 ? (int) (radius * 2 + arcPadding * 2) : 0;
        layoutParams.height = radius > 0 ? (int) (radius * 2 + arcPadding * 2) : 0;
        requestLayout();

        paint.setColor(textColor);
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        paint.setLetterSpacing(0.15f);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {

    }

    @Override
    protected void onDraw(Canvas canvas) {

        // E.g. text 200 px wide on radius 320: circumference is about 2010.6, so the text spans
        // about 35.8 degrees; the start becomes -90 + 17.9 - 360, and subtracting 360 leaves the
        // same point on the circle.
        final float textWidth = paint.measureText(text);
        final float circumference = (float) (2 * Math.PI * radius);
        final float textAngle = textWidth * 360f / circumference;
        final float startAngle = (float) this.startAngle + textAngle / 2 - 360;

        RectF arcBounds = new RectF(arcPadding, arcPadding, radius * 2 + arcPadding, radius * 2 + arcPadding);

        Path path = new Path();
        // A negative sweep traces the arc counter-clockwise from half the span past startAngle, so
        // the text is centred on the configured angle.
        path.addArc(arcBounds, startAngle, -textAngle);

        canvas.drawTextOnPath(text, path, 0, 0, paint);
    }

    /**
     * Only the arc's span changes; the view's size is not recomputed.
     */
    public void setText(final String text) {
        this.text = text;
        invalidate();
    }

    public void setTextColor(final int color) {
        this.textColor = color;
        paint.setColor(color);
        invalidate();
    }

    public void setTextSize(final int textSize) {
        this.textSize = textSize;
        // Paint, padding and view size follow the new size as onAttachedToWindow set them.
        paint.setTextSize(textSize);
        arcPadding = textSize * 0.75f;
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = layoutParams.height = radius > 0 ? (int) (radius * 2 + arcPadding * 2) : 0;
            requestLayout();
        }
        invalidate();
    }
}
