/*
 * Shows a portfolio score inside a ring and four severity counts, then adds a card for each
 * PortfolioInsight. update() stores the counts and a copy of the insights, and render() rebuilds
 * everything from those fields. Nothing is drawn until onCreateView, which renders whatever
 * update() stored before. The ring takes the colour of the most severe category with a non-zero
 * count. Touch and scroll listeners on the ScrollView turn the parent PortfelPager's
 * pull-to-refresh on and off, so it fires only when the list is at the top and the drag began
 * there.
 */
package pl.fenrator.myfundpl20;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PortfelViewSnowball extends Fragment {
    private View root;
    private ScrollView scrollView;
    private ViewTreeObserver.OnScrollChangedListener scrollChangedListener;
    private boolean scrollTouchActive;
    private boolean scrollGestureStartedAtTop;
    /**
     * -1 means no score yet; render() then shows a dash in place of the number.
     */
    private int score = -1;
    private int criticalCount;
    private int warningCount;
    private int infoCount;
    private int positiveCount;
    private List<PortfolioInsight> insights = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.portfel_view_snowball, container, false);
        scrollView = root.findViewById(R.id.snowball_scroll);
        scrollChangedListener = () -> updatePullToRefreshState(false);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
        scrollView.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                scrollTouchActive = true;
                // Remembers whether the drag began at the top; a drag that began lower must not
                // start a refresh when it reaches the top.
                scrollGestureStartedAtTop = !scrollView.canScrollVertically(-1);
                updatePullToRefreshState(false);
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                updatePullToRefreshState(false);
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                scrollTouchActive = false;
                // The final check is posted so it runs after this event has been dispatched and
                // then treats the gesture as finished.
                view.post(() -> updatePullToRefreshState(true));
            }
            // Returning false leaves the event unconsumed, so the ScrollView still scrolls as
            // usual.
            return false;
        });
        render();
        return root;
    }

    public void update(int score, int criticalCount, int warningCount, int infoCount,
                       int positiveCount, List<PortfolioInsight> insights) {
        this.score = score;
        this.criticalCount = criticalCount;
        this.warningCount = warningCount;
        this.infoCount = infoCount;
        this.positiveCount = positiveCount;
        this.insights = insights == null ? new ArrayList<>() : new ArrayList<>(insights);
        render();
    }

    private void render() {
        // render() can be called from update() before the view exists or after it is destroyed;
        // both cases are skipped.
        if (root == null || getContext() == null) return;
        int worstColor = severityColor(worstSeverity());
        FrameLayout ring = root.findViewById(R.id.snowball_score_ring);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.TRANSPARENT);
        circle.setStroke(dp(6), worstColor);
        ring.setBackground(circle);

        TextView scoreView = root.findViewById(R.id.snowball_score);
        SpannableStringBuilder scoreText = new SpannableStringBuilder();
        if (score >= 0) {
            scoreText.append(String.valueOf(score));
        } else {
            scoreText.append("—");
        }
        // valueLength splits the text into number and label; for score 87 it is 2, so the big bold
        // span covers [0, 2) and the label span starts at 3, after the newline.
        int valueLength = scoreText.length();
        scoreText.append("\n").append(getString(R.string.text_51334e444ea1));
        scoreText.setSpan(new RelativeSizeSpan(1.8f), 0, valueLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        scoreText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                0, valueLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        scoreText.setSpan(new RelativeSizeSpan(0.78f),
                valueLength + 1, scoreText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        scoreText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.neutral_800)),
                valueLength + 1, scoreText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        scoreView.setText(scoreText);

        setText(R.id.snowball_count_critical, String.valueOf(criticalCount));
        setText(R.id.snowball_count_warning, String.valueOf(warningCount));
        setText(R.id.snowball_count_info, String.valueOf(infoCount));
        setText(R.id.snowball_count_positive, String.valueOf(positiveCount));

        LinearLayout items = root.findViewById(R.id.snowball_items);
        TextView empty = root.findViewById(R.id.snowball_empty);
        // Cards are rebuilt from scratch on each render(), so clearing first keeps repeated
        // updates from stacking duplicates.
        items.removeAllViews();
        empty.setVisibility(insights.isEmpty() ? View.VISIBLE : View.GONE);
        items.setVisibility(insights.isEmpty() ? View.GONE : View.VISIBLE);
        for (PortfolioInsight insight : insights) {
            items.addView(createInsightCard(insight));
        }
    }

    /**
     * Builds a horizontal card: a 5dp strip in the severity colour, then a column holding category
     * and badge, title, an optional description and an optional rule line. Description and rule
     * are expected to be non-null strings, since only isEmpty() is checked.
     */
    private View createInsightCard(PortfolioInsight insight) {
        int color = severityColor(insight.severity);
        LinearLayout card = new LinearLayout(requireContext());
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setBackgroundResource(R.drawable.ui_card);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.topMargin = dp(8);
        card.setLayoutParams(cardParams);

        View accent = new View(requireContext());
        GradientDrawable accentShape = new GradientDrawable();
        accentShape.setColor(color);
        // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the strip's left corners are rounded, by 12dp.
        accentShape.setCornerRadii(new float[]{dp(12), dp(12), 0, 0, 0, 0, dp(12), dp(12)});
        accent.setBackground(accentShape);
        card.addView(accent, new LinearLayout.LayoutParams(dp(5), ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout content = new LinearLayout(requireContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(14), dp(12), dp(14), dp(12));
        // Width 0 with weight 1 lets the text column take all space left after the strip.
        card.addView(content, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        LinearLayout top = new LinearLayout(requireContext());
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        content.addView(top, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView category = textView(R.style.Text_Ui_Micro);
        category.setText(insight.category.toUpperCase(Locale.getDefault()));
        // The category takes the spare width, which pushes the badge to the right end of the row.
        top.addView(category, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView severity = textView(R.style.Text_Ui_Micro);
        severity.setText(severityLabel(insight.severity));
        severity.setTextColor(Color.WHITE);
        severity.setTypeface(severity.getTypeface(), android.graphics.Typeface.BOLD);
        severity.setPadding(dp(8), dp(3), dp(8), dp(3));
        GradientDrawable badge = new GradientDrawable();
        badge.setColor(color);
        badge.setCornerRadius(dp(12));
        severity.setBackground(badge);
        top.addView(severity);

        TextView title = textView(R.style.Text_Ui_Value);
        title.setText(insight.title);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dp(8);
        content.addView(title, titleParams);

        // The description and the divider with rule line are added only when their text is
        // non-empty, so short insights stay compact.
        if (!insight.description.isEmpty()) {
            TextView description = textView(R.style.Text_Ui_Label);
            description.setText(insight.description);
            LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            descriptionParams.topMargin = dp(5);
            content.addView(description, descriptionParams);
        }

        if (!insight.rule.isEmpty()) {
            View divider = new View(requireContext());
            divider.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.neutral_600));
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
            dividerParams.topMargin = dp(9);
            dividerParams.bottomMargin = dp(7);
            content.addView(divider, dividerParams);
            TextView rule = textView(R.style.Text_Ui_Micro);
            rule.setText(AppLanguage.get(R.string.text_792734c9f801) + insight.rule);
            content.addView(rule);
        }
        return card;
    }

    private TextView textView(int style) {
        TextView textView = new TextView(requireContext());
        textView.setTextAppearance(requireContext(), style);
        return textView;
    }

    private void setText(int id, String value) {
        ((TextView) root.findViewById(id)).setText(value);
    }

    /**
     * Checks counts from most to least severe; with all three at zero, including before any
     * update, the ring is green.
     */
    private String worstSeverity() {
        if (criticalCount > 0) return "critical";
        if (warningCount > 0) return "warning";
        if (infoCount > 0) return "info";
        return "positive";
    }

    /**
     * Matching ignores case; null or any unknown severity falls through to the green colour.
     */
    private int severityColor(String severity) {
        if ("critical".equalsIgnoreCase(severity)) return ContextCompat.getColor(requireContext(), R.color.red_700);
        if ("warning".equalsIgnoreCase(severity)) return ContextCompat.getColor(requireContext(), R.color.accent_700);
        if ("info".equalsIgnoreCase(severity)) return ContextCompat.getColor(requireContext(), R.color.blue_700);
        return ContextCompat.getColor(requireContext(), R.color.green_400);
    }

    /**
     * Unknown severities are shown as given and null as an empty string; "info" returns a fixed
     * literal instead of a string resource.
     */
    private String severityLabel(String severity) {
        if ("critical".equalsIgnoreCase(severity)) return AppLanguage.get(R.string.text_86a1d0abbf92);
        if ("warning".equalsIgnoreCase(severity)) return AppLanguage.get(R.string.text_a1c739bec363);
        if ("info".equalsIgnoreCase(severity)) return "Obserwacja";
        if ("positive".equalsIgnoreCase(severity)) return AppLanguage.get(R.string.text_dae20012d36b);
        return severity == null ? "" : severity;
    }

    /**
     * Converts dp to whole pixels; at density 2.0, dp(6) is 12.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Lets callers re-check the scroll position outside a touch, such as after a page change, with
     * no gesture treated as active.
     */
    public void syncPullToRefresh() {
        updatePullToRefreshState(true);
    }

    /**
     * Does nothing unless the parent fragment is a PortfelPager.
     */
    private void updatePullToRefreshState(boolean gestureFinished) {
        if (scrollView == null || !(getParentFragment() instanceof PortfelPager)) return;
        // Refresh is off when the list can scroll up, or during a drag that began below the top;
        // in all other cases it is on.
        if (scrollView.canScrollVertically(-1)
                || (!gestureFinished && scrollTouchActive && !scrollGestureStartedAtTop)) {
            ((PortfelPager) getParentFragment()).setPullToRefreshEnabled(false);
        } else {
            ((PortfelPager) getParentFragment()).setPullToRefreshEnabled(true);
        }
    }

    @Override
    public void onDestroyView() {
        if (scrollView != null) {
            scrollView.setOnTouchListener(null);
            // The observer may be dead once the view is torn down, and removing from a dead
            // observer throws, hence the isAlive() check.
            if (scrollChangedListener != null && scrollView.getViewTreeObserver().isAlive()) {
                scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
            }
        }
        scrollView = null;
        scrollChangedListener = null;
        scrollTouchActive = false;
        scrollGestureStartedAtTop = false;
        // With root cleared, later update() calls only store data until a new view is created.
        root = null;
        super.onDestroyView();
    }
}
