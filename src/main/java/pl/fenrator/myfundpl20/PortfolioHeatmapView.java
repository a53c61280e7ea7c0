/*
 * setItems stores the items largest value first and clears the tiles. onDraw lays the tiles out
 * lazily: when tiles is empty, it fills it with one rectangle per item through the recursive
 * layout, with the same index as the item. onSizeChanged clears tiles so the next draw redoes the
 * layout for the new size. onTouchEvent looks a tap up in the same indexed tiles.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Heatmap of a portfolio: one tile per asset, its area in proportion to the value and its colour
 * from the day's change (green up, red down, grey none or disabled). A tap on a tile reports it.
 */
public class PortfolioHeatmapView extends View {
    private final List<Item> items = new ArrayList<>();
    /**
     * Parallel to items; empty means no layout yet.
     */
    private final List<RectF> tiles = new ArrayList<>();
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Converts dp to pixels for the 12 dp text and the 1 dp gap between tiles.
     */
    private final float density = getResources().getDisplayMetrics().density;
    private OnItemNameClickListener listener;

    public interface OnItemNameClickListener {
        void onItemNameClick(String ticker, String name, String close, String typ);
    }

    public static final class Item {
        final String label, name, currentPrice, currency, instrumentType;
        final double value, change, dailyProfit, totalProfit;
        final boolean disabled;

        public Item(String label, String name, double value, double change, String currentPrice, double dailyProfit,
                    double totalProfit, String currency, String instrumentType, boolean disabled) {
            this.label = label;
            this.name = name;
            this.value = value;
            this.change = change;
            this.currentPrice = currentPrice;
            this.dailyProfit = dailyProfit;
            this.totalProfit = totalProfit;
            this.currency = currency;
            this.instrumentType = instrumentType;
            this.disabled = disabled;
        }
    }

    public PortfolioHeatmapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        text.setTextSize(12 * density);
        text.setTextAlign(Paint.Align.CENTER);
    }

    /** Largest value first, so the biggest tiles sit top left. */
    public void setItems(List<Item> newItems) {
        items.clear();
        items.addAll(newItems);
        items.sort((a, b) -> Double.compare(b.value, a.value));
        tiles.clear();
        invalidate();
    }

    public void setOnItemNameClickListener(OnItemNameClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Forces a new layout on the next draw.
        tiles.clear();
    }

    /** Splits the items in two of about equal value and the rectangle across its longer side, in turn. */
    private void layout(int from, int to, RectF area) {
        // A single item takes the whole remaining rectangle.
        if (to - from == 1) {
            tiles.set(from, area);
            return;
        }
        double total = 0, first = 0;
        for (int i = from; i < to; i++) total += items.get(i).value;
        int split = from;
        while (split < to - 1 && first + items.get(split).value / 2 < total / 2) first += items.get(split++).value;
        // Keeps the first part non-empty, e.g. for values 100 and 0 the loop stops at once and the
        // first item is taken here.
        if (split == from) first += items.get(split++).value;
        float share = (float) (first / total);
        // Cutting across the longer side keeps tiles nearer to square.
        boolean wide = area.width() >= area.height();
        float cut = wide ? area.left + area.width() * share : area.top + area.height() * share;
        layout(from, split, wide ? new RectF(area.left, area.top, cut, area.bottom) : new RectF(area.left, area.top, area.right, cut));
        layout(split, to, wide ? new RectF(cut, area.top, area.right, area.bottom) : new RectF(area.left, cut, area.right, area.bottom));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        text.setColor(Color.DKGRAY);
        if (items.isEmpty()) {
            canvas.drawText(getContext().getString(R.string.text_2689816399e8), getWidth() / 2f, getHeight() / 2f, text);
            return;
        }
        if (tiles.isEmpty()) {
            // Null placeholders let layout set any index in place.
            for (int i = 0; i < items.size(); i++) tiles.add(null);
            layout(0, items.size(), new RectF(0, 0, getWidth(), getHeight()));
        }
        text.setColor(Color.WHITE);
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            RectF tile = tiles.get(i);
            // Full colour from a change of 3% either way.
            int alpha = (int) (90 + 165 * Math.min(1, Math.abs(item.change) / 3));
            fill.setColor(item.disabled || item.change == 0 ? Color.GRAY
                    : getResources().getColor(item.change > 0 ? R.color.green : R.color.red) & 0xFFFFFF | alpha << 24);
            // Inset by 1 dp on each side, leaving a gap between tiles.
            canvas.drawRect(tile.left + density, tile.top + density, tile.right - density, tile.bottom - density, fill);
            // As many lines as fit: symbol, change and daily profit (not on a disabled tile), total profit.
            List<String> lines = new ArrayList<>();
            lines.add(item.label);
            if (!item.disabled) {
                lines.add(UiNumberFormatter.percent(getContext(), String.valueOf(item.change)).toString());
                lines.add(UiNumberFormatter.money(getContext(), String.valueOf(item.dailyProfit), item.currency).toString());
            }
            lines.add(UiNumberFormatter.money(getContext(), String.valueOf(item.totalProfit), item.currency).toString());
            float line = text.getTextSize() * 1.2f;
            // Example at density 2: the line is 24 × 1.2 = 28.8 px, so a 60 px tall tile shows 2
            // of its lines.
            int shown = Math.min(lines.size(), (int) (tile.height() / line));
            canvas.save();
            canvas.clipRect(tile);
            for (int k = 0; k < shown; k++)
                canvas.drawText(lines.get(k), tile.centerX(), tile.centerY() + (k - (shown - 1) / 2f) * line + text.getTextSize() / 3, text);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before the first draw tiles is empty, so a tap reports nothing.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null)
            for (int i = 0; i < tiles.size(); i++)
                if (tiles.get(i).contains(event.getX(), event.getY())) {
                    Item item = items.get(i);
                    listener.onItemNameClick(item.label, item.name, item.currentPrice, item.instrumentType);
                }
        // Consuming every event keeps the gesture here, so ACTION_UP arrives.
        return true;
    }
}
