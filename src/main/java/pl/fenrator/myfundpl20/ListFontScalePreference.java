/*
 * Settings row that edits the list font offset with a seek bar. Binding reads the stored percent
 * into the label and the bar. Each step the user drags saves the new value at once, and releasing
 * the bar recreates the hosting activity so its views are rebuilt at the new size.
 */
package pl.fenrator.myfundpl20;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class ListFontScalePreference extends Preference {
    public ListFontScalePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_font_scale);
    }

    public ListFontScalePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.preference_font_scale);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView valueView = view.findViewById(R.id.fontScaleValue);
        SeekBar seekBar = view.findViewById(R.id.fontScaleSeekBar);
        int current = ListFontScale.getPercent(getContext());
        valueView.setText(ListFontScale.formatPercent(current));
        // The bar can't go below zero, so it runs 0..60 and is shifted by MIN_PERCENT. A stored 10
        // shows as progress 40.
        seekBar.setMax(ListFontScale.MAX_PERCENT - ListFontScale.MIN_PERCENT);
        seekBar.setProgress(current - ListFontScale.MIN_PERCENT);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Skips changes made by code, such as the setProgress above, so binding never
                // writes the preference back.
                if (!fromUser) {
                    return;
                }
                int percent = progress + ListFontScale.MIN_PERCENT;
                valueView.setText(ListFontScale.formatPercent(percent));
                ListFontScale.setPercent(getContext(), percent);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only an Activity context can be recreated; otherwise the value is saved without
                // a rebuild.
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).recreate();
                }
            }
        });
    }
}
