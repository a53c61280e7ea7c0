/*
 * Keeps a trade form's price-currency spinner and exchange-rate field consistent with the selected
 * portfolio, cash account, instrument and date. Each sync builds a context key from those inputs.
 * When the key differs from the last one handled, sync resets the rate field, bumps a generation
 * counter and fetches currency metadata in the background; the response fills the spinner and rate
 * only if no newer request or close has superseded it. A manually typed rate is remembered under a
 * portfolio, currency-pair and date key and is reused when that pair returns. The ready flag tells
 * validate, snapshot and matches whether the displayed rate belongs to the current context.
 */
package pl.fenrator.myfundpl20;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages the price currency spinner and the exchange rate field of a trade
 * form, loading the currency metadata from the server.
 */
public final class TradeCurrencyForm {
    /**
     * Host activity that supplies the portfolio-to-id map, cash accounts per portfolio, strings,
     * dialogs and shared preferences.
     */
    private final Start activity;
    private final View root;
    private final TickerProvider tickerProvider;
    /**
     * Run by notifyChanged whenever a usable rate should make the host recalculate the trade.
     */
    private final Runnable changed;
    /**
     * Called on a background thread from doInBackground; the two constructors without a loader use
     * requestMetadata.
     */
    private final MetadataLoader metadataLoader;
    /**
     * Passed to TradeCurrencyMath.rateFromTrade so a rate derived from the trade uses the buy or
     * sell formula.
     */
    private final boolean buy;
    private final Spinner currencies;
    private final EditText rate;
    private final TextView status;
    private final TextView rateLabel;

    /**
     * Backs the spinner and is cleared and refilled in place on each successful response. While it
     * is empty, sync asks for the catalogue and keeps the spinner disabled.
     */
    private final List<Currency> choices = new ArrayList<>();

    /** Price currency chosen by the user or returned by the server. */
    private String priceCurrency = "";

    /** User's selected cash account currency, never the instrument price currency. */
    private String cashCurrency = "";

    /** Instrument currently owning the catalogue and currency selection. */
    private String instrumentKey = "";

    /** Complete transaction context, never merely the reusable instrument catalogue. */
    private String contextKey = "";

    /** Date represented by the currently displayed server-derived rate. */
    private String loadedDate = "";

    /** Currency represented by the currently displayed server-derived rate. */
    private String loadedPriceCurrency = "";

    /** Selected quote currency shown to the user, even while a replacement load is pending. */
    private String displayedCurrency = "";

    /** Cash context last used for {@link #cashCurrency}. */
    private String cashContext = "";

    /**
     * The last text typed into the rate field and the rateKey at that moment. The text is reused
     * only while rateKey() still returns the same key.
     */
    private String manualRateKey = "";
    private String manualRateText = "";

    /**
     * Only ever set to true, by a spinner pick, so after that a new instrument keeps the chosen
     * currency instead of clearing it.
     */
    private boolean currencyChosenByUser;
    /**
     * True while this class writes to the rate field or spinner itself, so their listeners ignore
     * those writes.
     */
    private boolean applying;
    /**
     * Whether the rate currently shown may be used for the current context; set false as soon as a
     * new request starts.
     */
    private boolean ready;
    /**
     * Set by close; listeners, sync and pending responses then do nothing.
     */
    private boolean disposed;
    /**
     * True after the value field has changed. It becomes false when the user
     * edits the quantity or a rate is calculated from the trade.
     */
    private boolean valueDrivesQuantity;
    /**
     * Incremented for every request and by close. A response acts only if the number captured with
     * it still equals this value.
     */
    private int generation;

    /** Supplies the current instrument ticker from the host form. */
    public interface TickerProvider {
        String ticker();
    }

    /** Loads the currency metadata from a URL and returns the raw response. */
    public interface MetadataLoader {
        /**
         * Returns the raw response body. The default loader returns an empty string on any
         * failure, which then fails JSON parsing.
         */
        String load(String url);
    }

    /**
     * Defaults to a buy trade and the built-in network loader.
     */
    public TradeCurrencyForm(Start activity,
                             View root,
                             TickerProvider tickerProvider,
                             Runnable changed) {
        this(activity, root, tickerProvider, changed, true,
                TradeCurrencyForm::requestMetadata);
    }

    public TradeCurrencyForm(Start activity,
                             View root,
                             TickerProvider tickerProvider,
                             Runnable changed,
                             boolean buy) {
        this(activity, root, tickerProvider, changed, buy,
                TradeCurrencyForm::requestMetadata);
    }

    public TradeCurrencyForm(Start activity,
                             View root,
                             TickerProvider tickerProvider,
                             Runnable changed,
                             MetadataLoader metadataLoader) {
        this(activity, root, tickerProvider, changed, true, metadataLoader);
    }

    /**
     * Finds the widgets under root and wires the listeners, but loads nothing itself; the first
     * request is made by sync. The spinner stays disabled until a catalogue arrives.
     */
    public TradeCurrencyForm(Start activity,
                             View root,
                             TickerProvider tickerProvider,
                             Runnable changed,
                             boolean buy,
                             MetadataLoader metadataLoader) {
        this.activity = activity;
        this.root = root;
        this.tickerProvider = tickerProvider;
        this.changed = changed;
        this.metadataLoader = metadataLoader;
        this.buy = buy;
        currencies = root.findViewById(R.id.trade_price_currency);
        rate = root.findViewById(R.id.trade_exchange_rate);
        status = root.findViewById(R.id.trade_currency_status);
        rateLabel = root.findViewById(R.id.trade_exchange_rate_label);
        root.findViewById(R.id.trade_calculate_rate)
                .setOnClickListener(v -> calculateExchangeRate());
        currencies.setEnabled(false);
        currencies.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        // Comparing with displayedCurrency means a programmatic selection of the
                        // currency already shown is not counted as a user choice.
                        Currency selected = (Currency) currencies.getSelectedItem();
                        if (!applying && !disposed && selected != null
                                && !selected.id.equals(displayedCurrency)) {
                            priceCurrency = selected.id;
                            displayedCurrency = selected.id;
                            currencyChosenByUser = true;
                            // The new priceCurrency is part of key(), so this sync always starts a
                            // fresh request.
                            sync();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
        rate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Programmatic writes are skipped so that only real edits and the calculate
                // button's output become the manual rate.
                if (applying || disposed) {
                    return;
                }
                // The text is stored under the current pair and date, so typing a rate such as
                // 4.25 is restored later only for that same portfolio, pair and date.
                manualRateKey = rateKey();
                manualRateText = s.toString();
                // An unusable entry leaves ready false, so validate refuses the trade until a
                // valid rate exists.
                ready = canUseLocalRate();
                if (ready) {
                    notifyChanged();
                }
            }
        });
        EditText value = root.findViewById(R.id.walorKupWartosc);
        EditText quantity = root.findViewById(R.id.walorKupIlosc);
        value.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start,
                                      int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any write to the value field sets value-driven mode, including the rewrite done
                // by notifyChanged.
                valueDrivesQuantity = true;
            }
        });
        quantity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start,
                                      int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A real quantity edit is distinguished from a programmatic
                // update by focus; programmatic writes leave value-driven
                // mode intact.
                if (quantity.hasFocus()) {
                    valueDrivesQuantity = false;
                }
            }
        });

        /* A date change can alter the price currency and its rate. */
        EditText date = root.findViewById(R.id.walorKupData);
        date.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every keystroke in the date; sync returns early when the key is
                // unchanged, and a partial date only changes the key.
                sync();
            }
        });
        status.setOnClickListener(v -> {
            // Clearing contextKey makes the next sync treat the context as new, so tapping the
            // status message retries a failed or incomplete load.
            contextKey = "";
            sync();
        });
    }

    /** Synchronises after spinner and date changes. */
    public void sync() {
        if (disposed) {
            return;
        }
        // Captured before readCashCurrency so the response handler can tell whether the cash
        // currency changed while loading.
        String previousCash = cashCurrency;
        readCashCurrency();
        // Portfolio and ticker only; the account, date and currency are left out so this detects a
        // change of instrument alone.
        String nextInstrument = portfolio() + "|" + ticker();
        /*
         * Keep the displayed rate only if it was loaded for this instrument,
         * date and price currency.
         */
        String loadedRate = ready && nextInstrument.equals(instrumentKey)
                && date().equals(loadedDate)
                && priceCurrency.equals(loadedPriceCurrency)
                ? rate.getText().toString() : "";
        // Captured now so the rate from this request is recorded against the date it was requested
        // for, not a later one.
        String requestDate = date();
        if (!nextInstrument.equals(instrumentKey)) {
            /*
             * A new instrument drops an automatically derived currency but
             * keeps one chosen by the user.
             */
            instrumentKey = nextInstrument;
            if (!currencyChosenByUser) {
                priceCurrency = "";
            }
        }
        // Computed after a possible reset of priceCurrency, so dropping an automatic currency
        // yields a new key.
        String key = key();
        // Runs even when the key is unchanged, so the rate section and labels follow a
        // cash-account change at once.
        updateConversionControls();
        if (key.equals(contextKey)) {
            return;
        }
        contextKey = key;
        // Each new context gets its own request number; earlier responses then fail the generation
        // check.
        final int request = ++generation;
        ready = false;
        currencies.setEnabled(!choices.isEmpty());
        applying = true;
        /* A known same-currency pair needs no market rate, so it uses 1. */
        boolean instantlyReady = !effectivePriceCurrency().isEmpty() && !cashCurrency.isEmpty()
                && !TradeCurrencyMath.requiresExchangeRate(effectivePriceCurrency(), cashCurrency);
        // Same-currency pairs get 1, otherwise the manual rate for this pair and date or an empty
        // field. Because applying is set, the rate listener does not store this write as a manual
        // entry.
        rate.setText(instantlyReady ? "1"
                : (manualRateKey.equals(rateKey()) ? manualRateText : ""));
        applying = false;
        // May already be true before the server answers, for a same-currency pair or a stored
        // manual rate.
        ready = canUseLocalRate();

        // A null id means the selected portfolio is unknown to the host, which also stops the
        // request.
        String base = activity.portfeleUserId_owner.get(portfolio());
        final boolean completeInstrument = !ticker().isEmpty()
                && !selected(R.id.kontoGotSpinner).isEmpty()
                && !date().isEmpty();
        // A request is sent for a complete transaction, or for an incomplete one while no
        // catalogue is loaded. For example, with no ticker and an empty catalogue it asks for the
        // catalogue; with no ticker and a catalogue already loaded it only shows the prompt.
        if (base == null || !(completeInstrument || choices.isEmpty())) {
            status.setText(R.string.trade_currency_choose_instrument);
            status.setVisibility(View.VISIBLE);
            return;
        } else {
            // An empty session id is sent when none is stored.
            String sessionId = activity.getSharedPreferences(
                    "com.fenrator.android.MySettingFile", 0)
                    .getString("SES_ID", "");
            Uri.Builder builder = Uri.parse("https://api.example/mobileAppTradeCurrency.php").buildUpon()
                    .appendQueryParameter("SesId", sessionId)
                    .appendQueryParameter("baza", base)
                    .appendQueryParameter("ticker", ticker())
                    .appendQueryParameter("konto",
                            selected(R.id.kontoGotSpinner))
                    .appendQueryParameter("data", date());
            if (choices.isEmpty() || !completeInstrument) {
                /* Request the currency catalogue while none is loaded or the
                 * transaction is still incomplete. */
                builder.appendQueryParameter("catalog", "1");
            }
            if (!priceCurrency.isEmpty()) {
                builder.appendQueryParameter("waluta", priceCurrency);
            }
            String url = AppLanguage.apiUrl(builder.build().toString());
            // Captured so the response handler knows whether this request carried a price
            // currency.
            final String requestedCurrency = priceCurrency;
            status.setText(R.string.trade_currency_loading);
            status.setVisibility(View.VISIBLE);
            // AsyncTask runs the loader off the main thread and onPostExecute back on it, so
            // widget writes below happen on the UI thread.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... voids) {
                    return metadataLoader.load(url);
                }

                @Override
                protected void onPostExecute(String result) {
                    // Drops responses superseded by a newer sync or by close.
                    if (disposed || request != generation) {
                        return;
                    }
                    // Catches context changes that reached the form without going through sync,
                    // such as a new ticker from the provider.
                    if (!key.equals(key())) {
                        /* The context changed while loading; start again. */
                        contextKey = "";
                        sync();
                        return;
                    }
                    try {
                        // An empty or non-JSON body throws here and ends in the catch block with
                        // the failure message.
                        JSONObject response = new JSONObject(result);
                        // Any status code other than "0" shows the server's text without HTML,
                        // followed by the failure message; ready stays false.
                        if (!"0".equals(response.getJSONObject("status")
                                .optString("code"))) {
                            status.setText(activity.stripHtml(
                                    response.getJSONObject("status")
                                            .optString("text", ""))
                                    + "\n"
                                    + activity.getString(
                                    R.string.trade_currency_failed));
                            status.setVisibility(View.VISIBLE);
                            return;
                        }
                        // The server's currency replaces the local one. A missing field throws and
                        // is handled as a failure.
                        priceCurrency = response.getString("priceCurrency");
                        displayedCurrency = priceCurrency;
                        // A present but JSON-null exchangeRate also counts as incomplete.
                        boolean completeTransaction =
                                response.has("exchangeRate")
                                        && !response.isNull("exchangeRate");
                        // A cash currency from the server wins; otherwise the local account lookup
                        // supplies it.
                        if (response.has("cashCurrency")) {
                            cashCurrency = response.getString("cashCurrency");
                        } else {
                            readCashCurrency();
                        }
                        JSONArray values = response.getJSONArray("currencies");
                        choices.clear();
                        // The index of the entry whose id equals priceCurrency; it stays 0 when
                        // none matches.
                        int selected = 0;
                        for (int i = 0; i < values.length(); i++) {
                            JSONObject value = values.getJSONObject(i);
                            choices.add(new Currency(value.getString("id"),
                                    value.getString("name")));
                            if (priceCurrency.equals(value.getString("id"))) {
                                selected = i;
                            }
                        }
                        // Together with displayedCurrency, set above, this keeps the adapter swap
                        // and setSelection from being taken as a user choice.
                        applying = true;
                        ArrayAdapter<Currency> adapter =
                                new InputArrayAdapter<Currency>(activity,
                                        R.layout.spinner_trade_currency,
                                        choices) {
                                    @Override
                                    public View getView(int position,
                                                        View convertView,
                                                        ViewGroup parent) {
                                        android.widget.TextView view =
                                                (android.widget.TextView)
                                                        super.getView(position,
                                                                convertView,
                                                                parent);
                                        // The collapsed spinner shows only
                                        // the currency code without its prefix.
                                        view.setText(getItem(position).id
                                                .replace("WAL_", ""));
                                        return view;
                                    }
                                };
                        adapter.setDropDownViewResource(
                                R.layout.spinner_dropdown_item);
                        currencies.setAdapter(adapter);
                        currencies.setSelection(selected);
                        currencies.setEnabled(true);
                        updateConversionControls();
                        if (!completeTransaction) {
                            /*
                             * Without an exchange rate the user still has to
                             * complete the instrument choice.
                             */
                            applying = false;
                            // Recording the key prevents repeated syncs from requesting the same
                            // incomplete context again; ready remains false.
                            contextKey = key();
                            status.setText(R.string.trade_currency_choose_instrument);
                            status.setVisibility(View.VISIBLE);
                            // With a complete instrument but no rate for a request that carried an
                            // automatic currency, the context key is cleared so the next sync
                            // sends a new request, without the automatic currency.
                            if (completeInstrument && !currencyChosenByUser
                                    && !requestedCurrency.isEmpty()) {
                                /*
                                 * The transaction is complete but no rate came
                                 * back, so drop an automatic price currency
                                 * and load again.
                                 */
                                if (!currencyChosenByUser) {
                                    priceCurrency = "";
                                }
                                contextKey = "";
                                sync();
                            }
                            return;
                        }
                        /*
                         * Prefer the user's rate for this pair, then the rate
                         * already shown if the cash currency is unchanged,
                         * then the server's rate.
                         */
                        String preserved = manualRateKey.equals(rateKey())
                                ? manualRateText
                                : (!loadedRate.isEmpty()
                                && TradeCurrencyMath.currencyCode(cashCurrency)
                                .equals(TradeCurrencyMath.currencyCode(
                                        previousCash))
                                ? loadedRate : response.getString("exchangeRate"));
                        // Written while applying is true, so the preserved or server rate is not
                        // stored as a manual entry.
                        rate.setText(preserved);
                        // Lets the next sync keep this rate only while the instrument, date and
                        // currency are unchanged.
                        loadedDate = requestDate;
                        loadedPriceCurrency = priceCurrency;
                        // Labels here show the cash and price ids with the prefix removed.
                        String cash = cashCurrency.replace("WAL_", "");
                        rateLabel.setText(activity.getString(
                                R.string.trade_exchange_rate_pair,
                                cash, priceCurrency.replace("WAL_", "")));
                        ((TextView) root.findViewById(R.id.walorKupProwizjaText))
                                .setText(activity.getString(
                                        R.string.trade_commission_currency, cash));
                        ((TextView) root.findViewById(R.id.walorKupWartoscText))
                                .setText(activity.getString(
                                        R.string.trade_value_currency, cash));
                        // Runs after the labels above, so when a conversion is needed its
                        // currencyCode-based rate label is the one left shown.
                        updateConversionControls();
                        applying = false;
                        // The rate now belongs to this context. The key is recorded so a sync with
                        // the same inputs does not request again.
                        ready = true;
                        contextKey = key();
                        status.setVisibility(View.GONE);
                        notifyChanged();
                    } catch (Exception e) {
                        // ready stays false from the start of the request and contextKey already
                        // equals this key, so a retry needs a tap on the status message or a
                        // change of input.
                        applying = false;
                        status.setText(R.string.trade_currency_failed);
                        status.setVisibility(View.VISIBLE);
                    }
                }
            }.execute();
        }
    }

    /**
     * Returns 1 for a known same-currency pair. Otherwise it parses the field, and the result may
     * be NaN, which every caller checks; with either currency still unknown it also falls back to
     * the field.
     */
    public double exchangeRate() {
        if (!effectivePriceCurrency().isEmpty() && !cashCurrency.isEmpty()
                && !TradeCurrencyMath.requiresExchangeRate(
                effectivePriceCurrency(), cashCurrency)) {
            return 1d;
        }
        return TradeCurrencyMath.positiveRate(rate.getText().toString());
    }

    /**
     * Calls the host directly when conversion is required, the quantity drives the trade, the
     * value is empty or the rate is unusable. Otherwise it rewrites the value so the value
     * listeners recalculate instead, and changed is not run.
     */
    private void notifyChanged() {
        EditText value = root.findViewById(R.id.walorKupWartosc);
        if (isConversionRequired() || !valueDrivesQuantity
                || value.length() <= 0 || Double.isNaN(exchangeRate())) {
            changed.run();
            return;
        }
        /*
         * Re-apply the entered value so its listeners recalculate the trade.
         */
        value.setText(value.getText().toString());
    }

    /** Returns whether the trade needs an exchange rate. */
    public boolean isConversionRequired() {
        return TradeCurrencyMath.requiresExchangeRate(
                effectivePriceCurrency(), cashCurrency);
    }

    /**
     * Derives the rate from price, quantity, value and commission, with a blank commission
     * counting as 0. The result is written with six decimals and Locale.ROOT, so 4.2 becomes
     * "4.200000" with a dot. The rate listener then stores it as the manual rate for the current
     * pair and date.
     */
    private void calculateExchangeRate() {
        if (!isConversionRequired()) {
            return;
        }
        double price = TradeCurrencyMath.number(((EditText) root
                .findViewById(R.id.walorKupCena)).getText().toString());
        double quantity = TradeCurrencyMath.number(((EditText) root
                .findViewById(R.id.walorKupIlosc)).getText().toString());
        double money = TradeCurrencyMath.number(((EditText) root
                .findViewById(R.id.walorKupWartosc)).getText().toString());
        String rawCommission = ((EditText) root
                .findViewById(R.id.walorKupProwizja)).getText().toString();
        double commission = rawCommission.trim().isEmpty()
                ? 0d : TradeCurrencyMath.number(rawCommission);
        double computed = TradeCurrencyMath.rateFromTrade(
                price, quantity, money, commission, buy);
        if (Double.isNaN(computed)) {
            rate.setError(activity.getString(R.string.trade_rate_calculation_invalid));
            return;
        }
        // Cleared before the text is written, so the notifyChanged triggered by that write runs
        // the host callback rather than rewriting the value.
        valueDrivesQuantity = false;
        rate.setError(null);
        rate.setText(String.format(Locale.ROOT, "%.6f", computed));
        rate.setSelection(rate.length());
    }

    /** Refuses submission when an existing currency choice cannot be used safely. */
    public boolean validate() {
        // Synchronising first may start a new request and set ready false, so a changed context is
        // refused until its rate arrives.
        sync();
        if (TradeCurrencyMath.requiresExchangeRate(
                effectivePriceCurrency(), cashCurrency)
                && Double.isNaN(exchangeRate())) {
            rate.setError(activity.getString(R.string.trade_rate_invalid));
            rate.requestFocus();
            return false;
        }
        if (!ready) {
            activity.dialogInfo(AppLanguage.get(R.string.text_f377ae6e214a),
                    activity.getString(R.string.trade_currency_not_ready),
                    1, false, false);
            return false;
        }
        // Reached only when ready, but the field may still hold an unusable rate when no
        // conversion pair is known yet.
        if (Double.isNaN(exchangeRate())) {
            rate.setError(activity.getString(R.string.trade_rate_invalid));
            rate.requestFocus();
            return false;
        }
        return true;
    }

    /** Captures one complete, already-synchronised transaction context. */
    public Snapshot snapshot() {
        // Synchronising first makes the key and rate reflect the inputs as they are now.
        sync();
        return new Snapshot(key(), priceCurrency, exchangeRate(), ready,
                selected(R.id.kontoGotSpinner),
                activity.portfeleUserId_owner.get(portfolio()),
                ticker(), date());
    }

    /**
     * True only when the snapshot still matches the current form context and
     * exchange rate.
     */
    public boolean matches(Snapshot snapshot) {
        // The rate is compared exactly with Double.compare, so any later change in the rate field
        // makes the snapshot stale.
        return !disposed && ready && snapshot.valid
                && key().equals(snapshot.key)
                && Double.compare(exchangeRate(), snapshot.rate) == 0;
    }

    /** Invalidates in-flight responses when its host is replaced. */
    public void close() {
        // Bumping generation makes every in-flight response fail its generation check.
        disposed = true;
        generation++;
    }

    /**
     * Immutable copy of one transaction context. Only valid is exposed; the rest is used by
     * matches and appendTo.
     */
    public static final class Snapshot {
        private final String key;
        private final String currency;
        private final double rate;
        private final String cashAccount;
        private final String portfolioId;
        private final String ticker;
        private final String date;
        public final boolean valid;

        Snapshot(String key, String currency, double rate, boolean ready,
                 String cashAccount, String portfolioId,
                 String ticker, String date) {
            this.key = key;
            this.currency = currency;
            this.rate = rate;
            this.cashAccount = cashAccount;
            this.portfolioId = portfolioId;
            this.ticker = ticker;
            this.date = date;
            // Requires ready, a non-empty currency and a finite positive rate; a NaN rate from an
            // empty field makes it invalid.
            this.valid = ready && !currency.isEmpty()
                    && !Double.isNaN(rate) && !Double.isInfinite(rate)
                    && rate > 0d;
        }

        /** Adds the currency, rate and trade context to a save URL. */
        public String appendTo(String url, String sesId) {
            // The rate is written with Double.toString, so it always uses a dot, for example
            // "4.25". The context key itself is not added.
            return Uri.parse(url).buildUpon()
                    .appendQueryParameter("waluta", currency)
                    .appendQueryParameter("kursP", Double.toString(rate))
                    .appendQueryParameter("konto", cashAccount)
                    .appendQueryParameter("baza", portfolioId)
                    .appendQueryParameter("ticker", ticker)
                    .appendQueryParameter("data", date)
                    .appendQueryParameter("SesId", sesId)
                    .build().toString();
        }
    }

    /**
     * Connects with a 15 s connect timeout and a 20 s read timeout. For status 400 and above it
     * reads the error stream so a JSON error body can still be parsed. Lines are joined without
     * separators, and any exception yields an empty string.
     */
    private static String requestMetadata(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            InputStream in = connection.getResponseCode() >= 400
                    ? connection.getErrorStream()
                    : connection.getInputStream();
            if (in == null) {
                return "";
            }
            try (BufferedReader reader =
                         new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                StringBuilder body = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                }
                return body.toString();
            }
        } catch (Exception e) {
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Spinner item. toString returns the name, which the dropdown shows, while the collapsed view
     * is overwritten with the id.
     */
    private static final class Currency {
        final String id;
        final String name;

        Currency(String id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * The selected item's text, or an empty string when the spinner has no selection.
     */
    private String selected(int id) {
        Spinner spinner = root.findViewById(id);
        return spinner.getSelectedItem() == null ? "" :
                spinner.getSelectedItem().toString();
    }

    private String portfolio() {
        return selected(R.id.portfelSpinner);
    }

    private String date() {
        return ((EditText) root.findViewById(R.id.walorKupData))
                .getText().toString();
    }

    private String ticker() {
        String value = tickerProvider.ticker();
        return value == null ? "" : value;
    }

    /**
     * Includes priceCurrency, so switching currency counts as a new context that needs its own
     * request.
     */
    private String key() {
        return portfolio() + "|" + ticker() + "|"
                + selected(R.id.kontoGotSpinner) + "|" + date()
                + "|" + priceCurrency;
    }

    /**
     * The price currency, or the currency shown in the spinner while no price
     * currency is set.
     */
    private String effectivePriceCurrency() {
        return priceCurrency.isEmpty() ? displayedCurrency : priceCurrency;
    }

    /**
     * Identifies the portfolio, currency pair and date a manually entered
     * rate belongs to.
     */
    private String rateKey() {
        // Uses currency codes and leaves out the ticker and account, so a manual rate is reused by
        // any instrument with the same pair, portfolio and date.
        return selected(R.id.portfelSpinner) + "|"
                + TradeCurrencyMath.currencyCode(effectivePriceCurrency())
                + "|"
                + TradeCurrencyMath.currencyCode(cashCurrency) + "|" + date();
    }

    /**
     * The portfolio's position in portfeleUser indexes importCashAccounts. If the context is
     * unchanged and no account matches, the previous cash currency, possibly from the server, is
     * kept.
     */
    private void readCashCurrency() {
        String portfolioValue = portfolio();
        String account = selected(R.id.kontoGotSpinner);
        String nextContext = portfolioValue + "|" + account;
        /* Forget the cash currency when the portfolio or account changes. */
        if (!nextContext.equals(cashContext)) {
            cashCurrency = "";
        }
        cashContext = nextContext;
        int index = activity.portfeleUser.indexOf(portfolioValue);
        if (index < 0 || index >= activity.importCashAccounts.size()) {
            return;
        }
        for (ImportAccount candidate : activity.importCashAccounts.get(index)) {
            if (candidate.name.equals(account)) {
                cashCurrency = candidate.currency;
                return;
            }
        }
    }

    /**
     * Shows the rate section only when the pair needs conversion, and labels commission and value
     * in the cash currency once it is known.
     */
    private void updateConversionControls() {
        String conversionPriceCurrency = effectivePriceCurrency();
        boolean conversion = TradeCurrencyMath.requiresExchangeRate(
                conversionPriceCurrency, cashCurrency);
        root.findViewById(R.id.trade_exchange_rate_section)
                .setVisibility(conversion ? View.VISIBLE : View.GONE);
        if (conversion) {
            rateLabel.setText(activity.getString(R.string.trade_exchange_rate_pair,
                    TradeCurrencyMath.currencyCode(cashCurrency),
                    TradeCurrencyMath.currencyCode(
                            conversionPriceCurrency)));
        }
        if (!cashCurrency.isEmpty()) {
            ((TextView) root.findViewById(R.id.walorKupProwizjaText))
                    .setText(activity.getString(R.string.trade_commission_currency,
                            TradeCurrencyMath.currencyCode(cashCurrency)));
            ((TextView) root.findViewById(R.id.walorKupWartoscText))
                    .setText(activity.getString(R.string.trade_value_currency,
                            TradeCurrencyMath.currencyCode(cashCurrency)));
        }
    }

    /**
     * Requires a known currency pair, ticker, date and portfolio id. Then either no conversion is
     * needed, or a manual rate stored for the current rateKey parses to a non-NaN value through
     * positiveRate.
     */
    private boolean canUseLocalRate() {
        return !priceCurrency.isEmpty() && !cashCurrency.isEmpty()
                && !ticker().isEmpty() && !date().isEmpty()
                && activity.portfeleUserId_owner.get(
                portfolio()) != null
                && (!TradeCurrencyMath.requiresExchangeRate(
                        priceCurrency, cashCurrency)
                || (manualRateKey.equals(rateKey())
                && !Double.isNaN(
                        TradeCurrencyMath.positiveRate(
                                manualRateText))));
    }
}
