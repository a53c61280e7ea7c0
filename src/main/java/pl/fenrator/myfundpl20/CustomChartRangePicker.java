/*
 * Shows two chained date-picker dialogs, first for the start date and then for the end date, and
 * saves the pair as the custom chart range through ChartPeriod before running the success
 * callback. Both dialogs are tied to the fragment's view as it was when show was called. Each step
 * checks that this view is still current, and each dialog is dismissed when the view lifecycle is
 * destroyed. Cancelling either dialog runs the cancel callback only while that view is still
 * current.
 */
package pl.fenrator.myfundpl20;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import java.util.Calendar;

/** Two-step start/end date picker for custom chart ranges. */
public final class CustomChartRangePicker {

    private CustomChartRangePicker() {
    }

    public static void show(Fragment fragment,
                            Start activity,
                            boolean includeToday,
                            Runnable onRangeSelected,
                            Runnable onCancelled) {
        // Nothing is shown without a fragment view or a live activity, and then neither callback
        // runs.
        if (fragment.getView() == null || activity == null || activity.isFinishing()
                || activity.isDestroyed()) {
            return;
        }
        View owner = fragment.getView();
        // Wraps onCancelled so that a dialog cancelled after the fragment's view was replaced does
        // not call back into a screen that is gone.
        Runnable cancelGuard = () -> {
            if (fragment.getView() == owner) {
                onCancelled.run();
            }
        };
        ChartPeriod.Range current = ChartPeriod.rangeForCode(
                activity, 16, includeToday);
        Calendar start = Calendar.getInstance();
        start.setTime(current.startDate);
        Calendar end = Calendar.getInstance();
        // Without a saved custom range the end starts at the current time. Otherwise the stored
        // exclusive end minus one millisecond gives the last included day.
        if (ChartPeriod.hasCustomRange(activity, includeToday)) {
            end.setTimeInMillis(current.endExclusive.getTime() - 1L);
        }
        showDatePicker(fragment, owner, activity, AppLanguage.get(R.string.text_2df5fb48c1e9),
                start, null, picked -> {
            // Moves the end picker's initial date forward to the picked start if it is earlier,
            // because that picker uses the start as its minimum date.
            if (end.before(picked)) {
                end.setTimeInMillis(picked.getTimeInMillis());
            }
            showDatePicker(fragment, owner, activity, AppLanguage.get(R.string.text_9613710827ea),
                    end, picked.getTimeInMillis(), endPicked -> {
                ChartPeriod.saveCustomRange(activity, includeToday,
                        picked.getTimeInMillis(), endPicked.getTimeInMillis());
                onRangeSelected.run();
            }, cancelGuard);
        }, cancelGuard);
    }

    private interface DateSelection {
        void onSelected(Calendar calendar);
    }

    private static void showDatePicker(Fragment fragment,
                                       View owner,
                                       Start activity,
                                       String title,
                                       Calendar initial,
                                       Long minDate,
                                       DateSelection onSelected,
                                       Runnable onCancelled) {
        if (fragment.getView() != owner || activity.isFinishing()
                || activity.isDestroyed()) {
            return;
        }
        // Converts 16 dp to pixels, rounded to the nearest whole pixel.
        int padding = (int) (16f * activity.getResources().getDisplayMetrics().density + 0.5f);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextSize(16f);
        titleView.setPadding(padding, padding, padding, padding / 2);
        root.addView(titleView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        DatePicker picker = new DatePicker(activity);
        if (minDate != null) {
            picker.setMinDate(minDate);
        }
        picker.updateDate(initial.get(Calendar.YEAR), initial.get(Calendar.MONTH),
                initial.get(Calendar.DAY_OF_MONTH));
        // Stretches the picker's first child to full width, but only when that child has layout
        // params.
        View spinner = picker.getChildAt(0);
        if (spinner != null && spinner.getLayoutParams() != null) {
            spinner.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            spinner.setLayoutParams(spinner.getLayoutParams());
        }
        root.addView(picker, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        AlertDialog dialog = new IdleLogout.DialogBuilder(activity).setView(root)
                .setPositiveButton("OK", (ignored, which) -> {
                    // Drops a result from a dialog whose fragment view has since been replaced.
                    if (fragment.getView() != owner) {
                        return;
                    }
                    Calendar selected = Calendar.getInstance();
                    // clear() zeroes the time fields, so the result is midnight of the picked day
                    // in the default time zone.
                    selected.clear();
                    selected.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                    onSelected.onSelected(selected);
                })
                .setNegativeButton(AppLanguage.get(R.string.text_49285f002972), (ignored, which) -> onCancelled.run())
                .setOnCancelListener(ignored -> onCancelled.run())
                .create();
        // Ties the dialog to the view lifecycle, which dismisses it on destroy. Dismissal also
        // unregisters the observer, so the lifecycle keeps no reference to the dialog.
        Lifecycle lifecycle = fragment.getViewLifecycleOwner().getLifecycle();
        LifecycleEventObserver observer = (ignored, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                dialog.dismiss();
            }
        };
        dialog.setOnDismissListener(ignored -> lifecycle.removeObserver(observer));
        lifecycle.addObserver(observer);
        dialog.show();
    }
}
