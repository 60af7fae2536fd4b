/*
 * Draws a line chart in which the bottom labels set the number of x positions, spaced evenly
 * between equal left and right margins, and every data list is drawn as joined dots over those
 * positions. Heights scale against the largest value across all lists. Each setter swaps in its
 * value and calls invalidate, so onDraw works from the latest lists. Margins, dot size, stroke and
 * gaps all follow a 10dp text size.
 */
package com.zalterel.wiiwatch.common.androidcharts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * A line chart: each data list is a line over the bottom labels, scaled to the largest value and
 * drawn in the colours of setColorArray in order.
 */
public class LineView extends View {
    /**
     * setShowPopup value that writes every point's value above it.
     */
    public static final int SHOW_POPUPS_ALL = 1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ArrayList<String> bottomTextList = new ArrayList<>();
    private ArrayList<ArrayList<Integer>> dataLists = new ArrayList<>();
    private int[] colorArray = {Color.BLUE};
    private boolean drawDotLine;
    /**
     * Only SHOW_POPUPS_ALL changes drawing; any other value draws no numbers.
     */
    private int showPopupType;

    public LineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawDotLine(boolean drawDotLine) {
        this.drawDotLine = drawDotLine;
        invalidate();
    }

    public void setShowPopup(int popupType) {
        this.showPopupType = popupType;
        invalidate();
    }

    public void setColorArray(int[] colors) {
        this.colorArray = colors;
        invalidate();
    }

    public void setBottomTextList(ArrayList<String> bottomTextList) {
        this.bottomTextList = bottomTextList;
        invalidate();
    }

    public void setDataList(ArrayList<ArrayList<Integer>> dataLists) {
        this.dataLists = dataLists;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = bottomTextList.size();
        // Without labels there are no x positions, so nothing is drawn, data included.
        if (count == 0) {
            return;
        }
        // 10dp in pixels; on a 3.0-density screen that is 30px, which gives 60px margins.
        float textSize = 10 * getResources().getDisplayMetrics().density;
        float left = textSize * 2;
        float top = textSize * 2;
        float bottom = getHeight() - textSize * 2;
        // With one label stepX is 0 and all points sit at left. Example: width 1000px, left 60 and
        // 5 labels give (1000 - 120) / 4 = 220px per step.
        float stepX = count > 1 ? (getWidth() - left * 2) / (count - 1) : 0;
        // Starting at 1 keeps the division below away from zero when every value is 0.
        int max = 1;
        for (ArrayList<Integer> list : dataLists) {
            for (Integer value : list) {
                max = Math.max(max, value);
            }
        }
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeWidth(textSize / 5);
        // Every n-th day label only, where all of them would overlap.
        float labelWidth = 0;
        for (String text : bottomTextList) {
            labelWidth = Math.max(labelWidth, paint.measureText(text));
        }
        // How many steps one label needs. An 80px label plus a 15px gap over a 220px step gives
        // ceil(0.43) = 1, so every label is drawn; over a 50px step it gives ceil(1.9) = 2, so
        // every second one.
        int every = stepX > 0 ? (int) Math.ceil((labelWidth + textSize / 2) / stepX) : 1;
        for (int i = 0; i < count; i++) {
            float x = left + stepX * i;
            if (drawDotLine) {
                paint.setColor(Color.LTGRAY);
                paint.setPathEffect(new DashPathEffect(new float[]{textSize / 2, textSize / 2}, 0));
                canvas.drawLine(x, top, x, bottom, paint);
                // The dash effect is cleared at once so the labels and lines drawn later are
                // solid.
                paint.setPathEffect(null);
            }
            paint.setColor(Color.DKGRAY);
            if (i % every == 0) {
                canvas.drawText(bottomTextList.get(i), x, getHeight() - textSize / 2, paint);
            }
        }
        for (int k = 0; k < dataLists.size(); k++) {
            ArrayList<Integer> list = dataLists.get(k);
            // Colours repeat when there are more lists than colours: with two colours, list 2
            // takes colour 0.
            paint.setColor(colorArray[k % colorArray.length]);
            float lastX = 0;
            float lastY = 0;
            // Points past the label count are dropped, so each list is cut to the bottom labels.
            for (int i = 0; i < list.size() && i < count; i++) {
                float x = left + stepX * i;
                // max sits at top and 0 at bottom: with top 60, bottom 940 and max 200, value 100
                // maps to 940 - 880 * 100 / 200 = 500.
                float y = bottom - (bottom - top) * list.get(i) / max;
                // The first point has no previous one to join.
                if (i > 0) {
                    canvas.drawLine(lastX, lastY, x, y, paint);
                }
                canvas.drawCircle(x, y, textSize / 3, paint);
                if (showPopupType == SHOW_POPUPS_ALL) {
                    canvas.drawText(String.valueOf(list.get(i)), x, y - textSize / 2, paint);
                }
                lastX = x;
                lastY = y;
            }
        }
    }
}
