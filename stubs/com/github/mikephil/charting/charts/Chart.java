// Stand-in for MPAndroidChart 3.1.0 Chart: a ViewGroup that keeps data, components, marker and highlights and draws plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends ViewGroup {
    protected T mData;
    protected final ChartAnimator mAnimator = new ChartAnimator();
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final XAxis mXAxis = new XAxis();
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final float[] mExtraOffsets = new float[4];
    private String mNoDataText = "No chart data available.";
    private int mNoDataTextColor = Color.rgb(247, 189, 51);
    private IMarker mMarker;
    private boolean mDrawMarkers = true;
    private boolean mTouchEnabled = true;
    private boolean mHighlightPerTap = true;
    private Highlight[] mIndicesToHighlight;
    private OnChartValueSelectedListener mSelectionListener;

    public Chart(Context context) { this(context, null); }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setData(T data) {
        mData = data;
        mIndicesToHighlight = null;
        notifyDataSetChanged();
        invalidate();
    }

    public T getData() { return mData; }

    public void clear() {
        mData = null;
        mIndicesToHighlight = null;
        invalidate();
    }

    public void notifyDataSetChanged() { calculateOffsets(); }

    /**
     * The description is only kept and never drawn; the library draws its text at the lower right
     * and enables it by default.
     */
    public Description getDescription() { return mDescription; }
    public Legend getLegend() { return mLegend; }
    public XAxis getXAxis() { return mXAxis; }
    public void setNoDataText(String text) { mNoDataText = text; }
    public String getNoDataText() { return mNoDataText; }
    public void setNoDataTextColor(int color) { mNoDataTextColor = color; }
    public void setMarker(IMarker marker) { mMarker = marker; }
    public IMarker getMarker() { return mMarker; }
    public void setDrawMarkers(boolean enabled) { mDrawMarkers = enabled; }
    public boolean isDrawMarkersEnabled() { return mDrawMarkers; }
    public void setTouchEnabled(boolean enabled) { mTouchEnabled = enabled; }
    public boolean isTouchEnabled() { return mTouchEnabled; }
    public void setHighlightPerTapEnabled(boolean enabled) { mHighlightPerTap = enabled; }
    public boolean isHighlightPerTapEnabled() { return mHighlightPerTap; }
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { mSelectionListener = l; }
    public Highlight[] getHighlighted() { return mIndicesToHighlight; }

    /** Extra space around the content, in dp. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraOffsets[0] = left;
        mExtraOffsets[1] = top;
        mExtraOffsets[2] = right;
        mExtraOffsets[3] = bottom;
        calculateOffsets();
    }

    /** Null or an empty array clears the highlight; the listener is not told. */
    public void highlightValues(Highlight[] highs) {
        mIndicesToHighlight = highs == null || highs.length == 0 ? null : highs;
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) { }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        calculateOffsets();
    }

    /** Content area: the view less the extra offsets, the chart's own margins and the legend. */
    protected void calculateOffsets() {
        mLegend.mNeededHeight = mLegend.isEnabled() && mData != null ? drawLegend(null) : 0f;
        float[] own = getOwnOffsets();
        float dp = Utils.convertDpToPixel(1f);
        mViewPortHandler.restrainViewPort(mExtraOffsets[0] * dp + own[0], mExtraOffsets[1] * dp + own[1],
                getWidth() - mExtraOffsets[2] * dp - own[2],
                getHeight() - mExtraOffsets[3] * dp - own[3] - mLegend.mNeededHeight);
    }

    /** Left, top, right, bottom space the chart kind needs, in pixels. */
    protected float[] getOwnOffsets() { return new float[4]; }

    @Override
    protected void onDraw(Canvas canvas) {
        // Data with no entries also shows the no-data text here; the library shows it only when
        // the data is null.
        if (mData == null || mData.getEntryCount() == 0) {
            mPaint.setColor(mNoDataTextColor);
            mPaint.setTextSize(Utils.convertDpToPixel(12f));
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mNoDataText == null ? "" : mNoDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }
        calculateOffsets();
        drawData(canvas);
        if (mLegend.isEnabled()) drawLegend(canvas);
        drawMarkers(canvas);
    }

    protected abstract void drawData(Canvas canvas);

    /** Where the marker of a highlighted entry points, in pixels. */
    protected abstract float[] getMarkerPosition(Entry e, Highlight h);

    /** The entry at a touch point, or null. */
    protected abstract Highlight getHighlightByTouchPoint(float x, float y);

    protected void drawMarkers(Canvas canvas) {
        // The library also skips a marker whose position falls outside the content area; this stub
        // draws it anyway.
        if (mMarker == null || !mDrawMarkers || mIndicesToHighlight == null || mData == null) return;
        for (Highlight h : mIndicesToHighlight) {
            Entry e = mData.getEntryForHighlight(h);
            if (e == null) continue;
            float[] pos = getMarkerPosition(e, h);
            mMarker.refreshContent(e, h);
            mMarker.draw(canvas, pos[0], pos[1]);
        }
    }

    /** A tap highlights the entry under it, or clears the highlight, and tells the listener. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null) return false;
        // Any finger lift counts as a tap, including one ending a drag; a tap on the entry already
        // highlighted keeps it, whereas the library then clears the highlight and tells the
        // listener nothing was selected.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && mHighlightPerTap) {
            Highlight h = getHighlightByTouchPoint(event.getX(), event.getY());
            Entry e = h == null ? null : mData.getEntryForHighlight(h);
            mIndicesToHighlight = e == null ? null : new Highlight[]{h};
            if (mSelectionListener != null) {
                if (e == null) mSelectionListener.onNothingSelected();
                else mSelectionListener.onValueSelected(e, h);
            }
            invalidate();
        }
        return true;
    }

    /** Colours and labels of the legend: one per data set, or one per stack segment. */
    protected void getLegendItems(List<Integer> colors, List<String> labels) {
        for (IDataSet<?> set : mData.getDataSets()) {
            String[] stack = set instanceof IBarDataSet ? ((IBarDataSet) set).getStackLabels() : null;
            if (stack != null && stack.length > 0) {
                for (int i = 0; i < stack.length; i++) {
                    colors.add(set.getColor(i));
                    labels.add(stack[i]);
                }
            } else if (set.getLabel() != null && !set.getLabel().isEmpty()) {
                colors.add(set.getColor(0));
                labels.add(set.getLabel());
            }
        }
    }

    /** Draws the legend in wrapped rows at the bottom; with a null canvas only measures. Returns its height. */
    private float drawLegend(Canvas canvas) {
        List<Integer> colors = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        getLegendItems(colors, labels);
        float size = mLegend.getTextSize();
        float line = size * 1.6f;
        float x = 0f;
        float y = canvas == null ? 0f : getHeight() - mLegend.mNeededHeight;
        mPaint.setTextSize(size);
        mPaint.setTextAlign(Paint.Align.LEFT);
        for (int i = 0; i < labels.size(); i++) {
            String label = labels.get(i) == null ? "" : labels.get(i);
            float width = size * 2.5f + mPaint.measureText(label);
            // Rows always wrap here; the library wraps legend entries only with word wrap enabled,
            // which is off by default.
            if (x > 0f && x + width > getWidth()) {
                x = 0f;
                y += line;
            }
            if (canvas != null) {
                mPaint.setColor(colors.get(i));
                canvas.drawRect(x + size * 0.3f, y + size * 0.3f, x + size * 1.1f, y + size * 1.1f, mPaint);
                mPaint.setColor(mLegend.getTextColor());
                canvas.drawText(label, x + size * 1.5f, y + size * 1.1f, mPaint);
            }
            x += width;
        }
        return labels.isEmpty() ? 0f : y + line;
    }
}
