// A small stand-in for the outside library TextDrawable (com.amulyakhare.textdrawable),
// written from this project's callers: a round tile in one colour with a text centred on it.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

public class TextDrawable extends ShapeDrawable {

    private final Paint textPaint;
    private final String text;

    private TextDrawable(Builder builder, String text, int color) {
        super(new OvalShape());
        // No size of its own: an ImageView, like a background, gives the tile its whole bounds.
        setIntrinsicWidth(-1);
        setIntrinsicHeight(-1);
        getPaint().setColor(color);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(builder.textColor);
        textPaint.setTypeface(builder.font);
        textPaint.setFakeBoldText(builder.bold);
        textPaint.setTextAlign(Paint.Align.CENTER);
        this.text = text == null ? "" : (builder.toUpperCase ? text.toUpperCase() : text);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect bounds = getBounds();
        textPaint.setTextSize(Math.min(bounds.width(), bounds.height()) / 2f);
        float baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, bounds.exactCenterX(), baseline, textPaint);
    }

    /** Builds a tile; the config calls are chained between beginConfig() and endConfig(). */
    public static class Builder {
        private int textColor = Color.WHITE;
        private Typeface font = Typeface.DEFAULT;
        private boolean bold;
        private boolean toUpperCase;

        private Builder() {
        }

        public Builder beginConfig() {
            return this;
        }

        public Builder textColor(int color) {
            this.textColor = color;
            return this;
        }

        public Builder useFont(Typeface font) {
            this.font = font;
            return this;
        }

        public Builder bold() {
            this.bold = true;
            return this;
        }

        public Builder toUpperCase() {
            this.toUpperCase = true;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        /**
         * Only a round tile can be built here, unlike the library, whose builder also builds
         * rectangles and rounded rectangles and takes a border, a fixed width and height, and a
         * font size.
         */
        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(this, text, color);
        }
    }
}
