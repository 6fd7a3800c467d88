/*
 * Stand-in for the StepView library's VerticalStepView (com.baoyachi.stepview), which no registry
 * serves: one row per step text, the first complectingPosition rows drawn as done.
 */
package com.baoyachi.stepview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the steps itself on one canvas, one 40 dp row per text, with a circle or the complete
 * icon, a line down to the next row (not after the last), and the text. A step counts as done
 * while its index is below the completing position, and reversing maps row i to step size-1-i.
 * Each setter stores its value, asks for a redraw (texts copy the list and ask for a new layout
 * instead) and returns the view for chaining.
 */
public class VerticalStepView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float row = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
    private List<String> texts = new ArrayList<>();
    private int complectingPosition;
    private boolean reverse;
    private float linePadding = 1f;
    private int lineColor = Color.GRAY, doneTextColor = Color.BLACK, todoTextColor = Color.GRAY;
    private Drawable completeIcon;

    public VerticalStepView(Context context) {
        this(context, null);
    }

    public VerticalStepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(row * 0.35f);
    }

    public VerticalStepView reverseDraw(boolean reverse) {
        this.reverse = reverse;
        invalidate();
        return this;
    }

    public VerticalStepView setStepsViewIndicatorComplectingPosition(int position) {
        complectingPosition = position;
        invalidate();
        return this;
    }

    public VerticalStepView setStepViewTexts(List<String> texts) {
        this.texts = new ArrayList<>(texts);
        requestLayout();
        return this;
    }

    public VerticalStepView setLinePaddingProportion(float proportion) {
        linePadding = proportion;
        invalidate();
        return this;
    }

    public VerticalStepView setStepsViewIndicatorCompletedLineColor(int color) {
        lineColor = color;
        invalidate();
        return this;
    }

    public VerticalStepView setStepViewComplectedTextColor(int color) {
        doneTextColor = color;
        invalidate();
        return this;
    }

    public VerticalStepView setStepViewUnComplectedTextColor(int color) {
        todoTextColor = color;
        invalidate();
        return this;
    }

    public VerticalStepView setStepsViewIndicatorCompleteIcon(Drawable icon) {
        completeIcon = icon;
        invalidate();
        return this;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (row * texts.size()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = row * 0.2f, x = getPaddingLeft() + row / 2;
        for (int i = 0; i < texts.size(); i++) {
            int step = reverse ? texts.size() - 1 - i : i;
            boolean done = step < complectingPosition;
            float y = getPaddingTop() + row * i + row / 2;
            if (i + 1 < texts.size()) {
                paint.setColor(done ? lineColor : todoTextColor);
                paint.setStrokeWidth(radius / 3);
                canvas.drawLine(x, y + radius, x, y + row * linePadding, paint);
            }
            if (done && completeIcon != null) {
                completeIcon.setBounds((int) (x - radius), (int) (y - radius), (int) (x + radius), (int) (y + radius));
                completeIcon.draw(canvas);
            } else {
                paint.setColor(done ? lineColor : todoTextColor);
                canvas.drawCircle(x, y, radius, paint);
            }
            paint.setColor(done ? doneTextColor : todoTextColor);
            canvas.drawText(texts.get(step), x + row, y + paint.getTextSize() / 3, paint);
        }
    }
}
