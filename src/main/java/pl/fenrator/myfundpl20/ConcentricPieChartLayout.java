/*
 * Stacks two pie charts in one frame. The outer chart fills the layout, and an optional inner
 * chart, hidden by default, is centered on the outer chart's middle at a little over its radius.
 * Selecting a value in either chart clears the highlight in the other. Both charts suppress their
 * own marker drawing; the layout draws their markers after its children, shifted to each chart's
 * position, so the markers are not clipped to the inner chart's small bounds. alignTarget places
 * the inner chart during onLayout and does nothing until the outer radius is positive.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;

public class ConcentricPieChartLayout extends FrameLayout {

    private final OverlayMarkerPieChart current;
    private final OverlayMarkerPieChart target;

    public ConcentricPieChartLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets the children, and the markers drawn for them, extend past their own bounds.
        setClipChildren(false);
        setClipToPadding(false);

        current = new OverlayMarkerPieChart(context);
        target = new OverlayMarkerPieChart(context) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                // Touches outside the inner pie fall through to the outer chart
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    MPPointF center = getCenterCircleBox();
                    double distanceFromCenter = Math.hypot(
                            event.getX() - center.x,
                            event.getY() - center.y
                    );
                    MPPointF.recycleInstance(center);
                    // A ViewGroup offers a touch to its topmost child first, which is the inner
                    // chart. Returning false on ACTION_DOWN makes the frame pass the gesture on to
                    // the outer chart.
                    if (distanceFromCenter > getRadius()) {
                        return false;
                    }
                }
                return super.dispatchTouchEvent(event);
            }
        };

        addView(current, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The inner chart has zero size until alignTarget measures and lays it out exactly.
        addView(target, new FrameLayout.LayoutParams(0, 0));
        target.setVisibility(GONE);
        target.setMinOffset(0f);
        target.setExtraOffsets(0f, 0f, 0f, 0f);
        // The inner chart takes no space for offsets or a legend, so its pie fills the square it
        // is given.
        target.getLegend().setEnabled(false);

        target.setOnChartValueSelectedListener(clearOtherSelection(current));
        current.setOnChartValueSelectedListener(clearOtherSelection(target));
    }

    private OnChartValueSelectedListener clearOtherSelection(PieChart other) {
        return new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry entry, Highlight highlight) {
                other.highlightValues(null);
            }

            @Override
            public void onNothingSelected() {
            }
        };
    }

    public PieChart currentChart() {
        return current;
    }

    public PieChart targetChart() {
        return target;
    }

    /**
     * Clears the inner chart's highlight, and its data as well when hiding it. It then requests
     * layout so alignTarget runs again.
     */
    public void showTarget(boolean show) {
        target.highlightValues(null);
        target.setVisibility(show ? VISIBLE : GONE);
        if (!show) {
            target.clear();
        }
        requestLayout();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        drawMarkerOverlay(canvas, current);
        // The outer chart's markers are drawn first, so the inner chart's markers land on top.
        if (target.getVisibility() == VISIBLE) {
            drawMarkerOverlay(canvas, target);
        }
    }

    private void drawMarkerOverlay(Canvas canvas, OverlayMarkerPieChart chart) {
        // Markers are computed in the chart's own coordinates, hence the translation, which
        // restoreToCount then undoes.
        int save = canvas.save();
        canvas.translate(chart.getLeft(), chart.getTop());
        chart.drawMarkerOverlay(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // super.onLayout is not called. The outer chart takes the whole measured area and the
        // inner chart is placed by hand.
        current.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        alignTarget();
    }

    public void alignTarget() {
        if (target.getVisibility() != VISIBLE || current.getRadius() <= 0f) {
            return;
        }

        // Center the inner chart on the outer chart's hole
        MPPointF center = current.getCenterCircleBox();
        // The diameter is 1.06 times the outer radius, and at least 1 px. Radius 200 at center
        // (300, 250) gives a diameter of 212, left 194 and top 144.
        int diameter = Math.max(1, Math.round(current.getRadius() * 1.06f));
        int left = Math.round(center.x - diameter / 2f);
        int top = Math.round(center.y - diameter / 2f);
        target.measure(
                MeasureSpec.makeMeasureSpec(diameter, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(diameter, MeasureSpec.EXACTLY));
        target.layout(left, top, left + diameter, top + diameter);
        MPPointF.recycleInstance(center);
    }

    private class OverlayMarkerPieChart extends PieChart {

        OverlayMarkerPieChart(Context context) {
            super(context);
        }

        void drawMarkerOverlay(Canvas canvas) {
            // Calls PieChart's own drawMarkers, bypassing the empty override below. A chart
            // without data draws nothing.
            if (getData() != null) {
                super.drawMarkers(canvas);
            }
        }

        // Markers are drawn by the parent layout so they are not clipped to this chart
        @Override
        protected void drawMarkers(Canvas canvas) {
        }

        /**
         * Every redraw of a chart also redraws the parent, so the markers the parent paints stay
         * in step with it.
         */
        @Override
        public void invalidate() {
            super.invalidate();
            ConcentricPieChartLayout.this.invalidate();
        }

        @Override
        public void postInvalidateOnAnimation() {
            super.postInvalidateOnAnimation();
            ConcentricPieChartLayout.this.postInvalidateOnAnimation();
        }
    }
}
