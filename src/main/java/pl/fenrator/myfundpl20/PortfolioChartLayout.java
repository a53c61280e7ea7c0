package pl.fenrator.myfundpl20;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

/**
 * Sets the chart screen's layout from the screen orientation and does nothing when the root or any
 * of its three views is missing. In portrait, the scroll view fills the viewport, the card matches
 * its parent, and the chart takes the space left over through weight 1. In landscape, the card
 * wraps its content and the chart gets a fixed dimension height, so the card can scroll.
 */
public final class PortfolioChartLayout {
    private PortfolioChartLayout() {
    }

    public static void configure(View root) {
        if (root == null) return;
        // This overload reads the orientation from the view's current resources.
        configure(root, root.getResources().getConfiguration().orientation);
    }

    public static void configure(View root, int orientation) {
        if (root == null) return;
        NestedScrollView scroll = root.findViewById(R.id.chartScroll);
        LinearLayout card = root.findViewById(R.id.chartCard);
        FrameLayout chartContainer = root.findViewById(R.id.chartContainer);
        if (scroll == null || card == null || chartContainer == null) return;

        boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        scroll.setFillViewport(!landscape);
        ViewGroup.LayoutParams cardParams = card.getLayoutParams();
        cardParams.height = landscape ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
        card.setLayoutParams(cardParams);

        // The cast requires chartContainer to sit directly inside a LinearLayout, the card found
        // above.
        LinearLayout.LayoutParams chartParams = (LinearLayout.LayoutParams) chartContainer.getLayoutParams();
        if (landscape) {
            chartParams.height = root.getResources().getDimensionPixelSize(R.dimen.portfolio_line_chart_height);
            chartParams.weight = 0f;
        } else {
            chartParams.height = 0;
            chartParams.weight = 1f;
        }
        chartContainer.setLayoutParams(chartParams);
    }
}
