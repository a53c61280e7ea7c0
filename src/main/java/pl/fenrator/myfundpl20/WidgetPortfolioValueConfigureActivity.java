/*
 * Configuration screen shown when a portfolio value widget is placed or reconfigured. It lets the
 * user pick one of their saved portfolios and a metric, stores the choice through
 * WidgetPortfolioValue, draws the widget, broadcasts a refresh request, and reports success to the
 * host. Without saved portfolios or a session it shows a logged-out layout, and the result stays
 * cancelled.
 */
package pl.fenrator.myfundpl20;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

public class WidgetPortfolioValueConfigureActivity extends Activity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(AppThemeMode.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The result starts as cancelled, so leaving or finishing early makes the host drop the
        // new widget.
        setResult(RESULT_CANCELED);

        Intent intent = getIntent();
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        } else {
            SharedPreferences mySettingFile = getSharedPreferences("com.fenrator.android.MySettingFile", MODE_PRIVATE);
            Set<String> portfeleSet = mySettingFile.getStringSet("portfeleUser", null);

            // Both a non-empty portfolio set and a session id are required.
            if (portfeleSet != null && !portfeleSet.isEmpty()
                    && !mySettingFile.getString("SES_ID", "").isEmpty()) {
                setContentView(R.layout.widget_portfolio_value_configure);
                // Pads the content by the system bar insets so the controls are not covered by the
                // bars.
                ViewCompat.setOnApplyWindowInsetsListener(
                        findViewById(android.R.id.content), (view, insets) -> {
                            Insets bars = insets.getInsets(
                                    WindowInsetsCompat.Type.systemBars());
                            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                            return insets;
                        });

                // The set is copied into a list and sorted, which gives the spinner a stable
                // alphabetical order.
                ArrayList<String> portfoliosList = new ArrayList<>(portfeleSet);
                Collections.sort(portfoliosList);

                Spinner widgetSpinner = findViewById(R.id.widgetSpinner);
                ArrayAdapter<String> spinnerArrayAdapter = new InputArrayAdapter<>(this,
                        R.layout.spinner_form, portfoliosList);
                spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                widgetSpinner.setAdapter(spinnerArrayAdapter);
                String currentPortfolio = WidgetPortfolioValue.loadPortfolio(this, appWidgetId);
                // When reconfiguring, the saved portfolio is preselected. If it is not in the
                // list, indexOf returns -1 and the first item stays selected.
                int selectedPosition = portfoliosList.indexOf(currentPortfolio);
                if (selectedPosition >= 0) {
                    widgetSpinner.setSelection(selectedPosition);
                }

                // Spinner positions follow enum declaration order, so the saved metric's ordinal
                // selects it and a chosen position indexes straight back into metrics.
                WidgetPortfolioMetric[] metrics = WidgetPortfolioMetric.values();
                ArrayList<String> metricTitles = new ArrayList<>();
                for (WidgetPortfolioMetric candidate : metrics) {
                    metricTitles.add(getString(candidate.title));
                }
                Spinner metricSpinner = findViewById(R.id.widgetMetricSpinner);
                ArrayAdapter<String> metricAdapter = new InputArrayAdapter<>(this,
                        R.layout.spinner_form, metricTitles);
                metricAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                metricSpinner.setAdapter(metricAdapter);
                metricSpinner.setSelection(WidgetPortfolioValue.loadMetric(this, appWidgetId).ordinal());

                findViewById(R.id.add_button).setOnClickListener(confirmButton -> {
                    String portfolio = (String) widgetSpinner.getSelectedItem();
                    // Nothing is saved when no portfolio is selected or the metric position is out
                    // of range.
                    if (portfolio == null) return;
                    int metricPosition = metricSpinner.getSelectedItemPosition();
                    if (metricPosition < 0 || metricPosition >= metrics.length) return;

                    // Saving clears the cache, updateWidget then draws right away, and the
                    // broadcast starts the network fetch.
                    WidgetPortfolioValue.savePortfolio(this, appWidgetId, portfolio,
                            metrics[metricPosition]);
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
                    WidgetPortfolioValue.updateWidget(this, appWidgetManager, appWidgetId);

                    Intent refreshIntent = new Intent(this, WidgetPortfolioValue.class);
                    refreshIntent.setAction(WidgetPortfolioValue.ACTION_REFRESH);
                    refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    sendBroadcast(refreshIntent);

                    // RESULT_OK carrying the widget id tells the host to keep the widget.
                    Intent resultValue = new Intent();
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    setResult(RESULT_OK, resultValue);
                    finish();
                });
            } else {
                setContentView(R.layout.widget4x1_configure_logout);
            }
        }
    }
}
