/*
 * Builds a form for creating an account in a chosen portfolio. onCreateView reads the session id
 * and arguments and fills the portfolio spinner from the activity. Each portfolio selection runs
 * OptionsTask, which fetches currencies and account types from the server, fills the two option
 * spinners and only then enables the submit button. The button calls createAccount, which
 * validates the form and runs CreateTask. On success that task adds the account to the activity's
 * local lists, posts a fragment result in PPK import mode and refreshes the portfolio menu. Both
 * tasks fetch through request, and any JSON or status failure ends in a dialog.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Fragment dodawania nowego konta w wybranym portfelu. */
public class DodajKonto extends Fragment {

    /**
     * Result key under which the portfolio name and new account id are posted to the parent
     * fragment manager after a PPK import, so a listener must register with this same string.
     */
    public static final String PPK_ACCOUNT_CREATED = "ppk_account_created";

    private Start activity;
    private Spinner portfolioSpinner;
    private Spinner currencySpinner;
    private Spinner typeSpinner;
    private EditText nameField;
    private CheckBox cashCheck;
    private CheckBox investmentCheck;
    private Button submit;

    /**
     * Session id sent with every request, or an empty string when the preferences hold none.
     */
    private String sesId = "";
    /**
     * Currency asked for by the caller; it is honoured only on the first successful options load,
     * after which firstOptionsLoad is cleared and later portfolio switches use the server default.
     */
    private String requestedCurrency = "";
    private boolean firstOptionsLoad = true;
    /**
     * In PPK import mode both checkboxes are forced on, the currency is forced to PLN and the type
     * to "4", and those inputs are locked.
     */
    private boolean ppkImport;
    /**
     * These lists back the spinner adapters and are cleared and refilled in place rather than
     * replaced.
     */
    private final ArrayList<String> portfolios = new ArrayList<>();
    private final ArrayList<Option> currencies = new ArrayList<>();
    private final ArrayList<Option> accountTypes = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dodaj_konto, container, false);

        // The cast requires the host activity to be Start, whose shared lists and maps the rest of
        // the fragment reads and writes.
        activity = (Start) requireActivity();
        SharedPreferences preferences = activity.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
        sesId = preferences.getString("SES_ID", "");
        // Missing arguments give an empty string, which means no requested currency.
        requestedCurrency = getArguments() == null ? "" : getArguments().getString("account_currency", "");
        ppkImport = getArguments() != null && getArguments().getBoolean("ppk_import");

        portfolioSpinner = view.findViewById(R.id.dodajKontoPortfel);
        currencySpinner = view.findViewById(R.id.dodajKontoWaluta);
        typeSpinner = view.findViewById(R.id.dodajKontoTyp);
        nameField = view.findViewById(R.id.dodajKontoNazwa);
        cashCheck = view.findViewById(R.id.dodajKontoGotowkowe);
        investmentCheck = view.findViewById(R.id.dodajKontoInwestycyjne);
        submit = view.findViewById(R.id.btnDodajKonto);

        if (ppkImport) {
            // Konto PPK jest jednocześnie gotówkowe i inwestycyjne, z ustaloną walutą i typem.
            cashCheck.setChecked(true);
            investmentCheck.setChecked(true);
            cashCheck.setEnabled(false);
            investmentCheck.setEnabled(false);
            currencySpinner.setEnabled(false);
            typeSpinner.setEnabled(false);
        }

        // Portfel przekazany w argumentach jest wybierany, jeśli jest na liście.
        portfolios.clear();
        portfolios.addAll(activity.getDeletablePortfolios());
        portfolioSpinner.setAdapter(stringAdapter(portfolios));
        String preferredPortfolio = getArguments() != null
                ? getArguments().getString(Start.CUR_PAGE_PORTFEL, "")
                : "";
        // indexOf gives -1 when the preferred portfolio is absent, and Math.max turns that into 0,
        // so for list [A, B] and argument "C" the first entry is selected.
        portfolioSpinner.setSelection(Math.max(0, portfolios.indexOf(preferredPortfolio)));
        // Currencies and account types depend on the portfolio, so every selection reloads them.
        portfolioSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                loadOptions();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        submit.setOnClickListener(v -> createAccount());
        // Stays disabled until OptionsTask has filled the currency and type spinners.
        submit.setEnabled(false);
        activity.fragList.add(this);
        return view;
    }

    /** Pobiera dla wybranego portfela dostępne waluty i typy kont. */
    private void loadOptions() {
        if (portfolioSpinner.getSelectedItem() == null) return;
        // The spinner shows names, so the server id is looked up by name; when no id is mapped,
        // nothing loads and submit stays disabled.
        String portfolioId = activity.portfeleUserId_owner.get(portfolioSpinner.getSelectedItem().toString());
        if (portfolioId != null) new OptionsTask(portfolioId).execute();
    }

    /** Sprawdza dane formularza i wysyła żądanie utworzenia konta. */
    private void createAccount() {
        // Trimmed first, so a name made only of spaces is rejected as empty.
        String accountName = nameField.getText().toString().trim();
        if (accountName.isEmpty()) {
            activity.dialogInfo(AppLanguage.get(R.string.text_d2f5c519eaa2), AppLanguage.get(R.string.text_25f556a881e3), 1, false, false);
            return;
        }
        // At least one of the two account kinds must be chosen.
        if (!cashCheck.isChecked() && !investmentCheck.isChecked()) {
            activity.dialogInfo(AppLanguage.get(R.string.text_d2f5c519eaa2), AppLanguage.get(R.string.text_6cb37004eefb), 1, false, false);
            return;
        }
        // Returns without any dialog when a spinner has no selection.
        if (portfolioSpinner.getSelectedItem() == null || currencySpinner.getSelectedItem() == null || typeSpinner.getSelectedItem() == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before the request starts, and only when the input service is
        // available.
        if (imm != null) imm.hideSoftInputFromWindow(submit.getWindowToken(), 0);
        // The casts to Option hold because the currency and type spinners are only ever given
        // optionAdapter.
        new CreateTask(portfolioSpinner.getSelectedItem().toString(), accountName,
                (Option) currencySpinner.getSelectedItem(), (Option) typeSpinner.getSelectedItem(),
                cashCheck.isChecked(), investmentCheck.isChecked()).execute();
    }

    /** Ujednolicony adapter spinnera dla list tekstowych. */
    private ArrayAdapter<String> stringAdapter(List<String> values) {
        ArrayAdapter<String> adapter = new InputArrayAdapter<>(activity, R.layout.spinner_form, values);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        return adapter;
    }

    /** Adapter dla list opcji pobranych z API, opcjonalnie z wielowierszowym widokiem. */
    private ArrayAdapter<Option> optionAdapter(List<Option> values, boolean multiline) {
        // The multiline layout is chosen for account types, whose names can be long.
        ArrayAdapter<Option> adapter = new InputArrayAdapter<>(activity,
                multiline ? R.layout.spinner_form_multiline : R.layout.spinner_form, values);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        return adapter;
    }

    /**
     * Wykonuje żądanie HTTP; odpowiedzi z kodem błędu są czytane tak samo jak udane,
     * a wyjątek zwracany jest jako tekst z prefiksem "<Error>".
     */
    private String request(Uri uri) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(AppLanguage.apiUrl(uri.toString())).openConnection();
            // Codes of 400 and above are read from the error stream, so the server's JSON status
            // text still reaches the caller.
            InputStream input = connection.getResponseCode() >= 400
                    ? connection.getErrorStream()
                    : connection.getInputStream();
            // A missing stream yields an empty string, which then fails JSON parsing in the
            // caller.
            if (input == null) return "";
            BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) builder.append(line);
            reader.close();
            return builder.toString();
        } catch (final Exception exception) {
            // The "<Error>" text is not valid JSON, so the callers' parsing throws and they show
            // their error dialog.
            return "<Error>" + exception.getMessage();
        } finally {
            // Runs on every path, including the early return and the exception path.
            if (connection != null) connection.disconnect();
        }
    }

    /** Wybiera opcję o podanym identyfikatorze, pomijając prefiks "WAL_". */
    private void selectOption(Spinner spinner, List<Option> options, String value) {
        // Both sides are compared with "WAL_" removed, so "PLN" selects an option with id
        // "WAL_PLN" and the reverse; when nothing matches, the current selection is left
        // unchanged.
        String normalizedValue = value == null ? "" : value.replace("WAL_", "");
        for (int index = 0; index < options.size(); index++) {
            if (options.get(index).id.equals(value)
                    || options.get(index).id.replace("WAL_", "").equals(normalizedValue)) {
                spinner.setSelection(index);
                return;
            }
        }
    }

    /** Natychmiast aktualizuje lokalne listy kont, bez ponownego pobierania całego portfela. */
    private void addAccountLocally(String portfolio, ImportAccount account, boolean cash, boolean investment, boolean ppkAccount) {
        // The portfolio's position in portfeleUser indexes the parallel per-portfolio lists, and
        // an unknown portfolio changes nothing.
        int index = activity.portfeleUser.indexOf(portfolio);
        if (index < 0) return;
        while (activity.importCashAccounts.size() <= index) activity.importCashAccounts.add(new ArrayList<>());
        while (activity.importInvestmentAccounts.size() <= index) activity.importInvestmentAccounts.add(new ArrayList<>());
        if (cash) activity.importCashAccounts.get(index).add(account);
        if (investment) activity.importInvestmentAccounts.get(index).add(account);
        // The PPK list receives the account only when it is marked PPK and its currency is PLN,
        // and it is padded only in that case.
        if (ppkAccount && "PLN".equals(account.currency)) {
            while (activity.importPpkAccounts.size() <= index) activity.importPpkAccounts.add(new ArrayList<>());
            activity.importPpkAccounts.get(index).add(account);
        }
    }

    /**
     * Pairs the server id with its display name; toString returns the name so the spinners show it
     * while the id is sent.
     */
    private static class Option {
        final String id;
        final String name;

        Option(String id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** Ładuje waluty i typy kont wymagane przez formularz wybranego portfela. */
    private class OptionsTask extends AsyncTask<Void, Void, String> {
        private final String portfolioId;

        OptionsTask(String portfolioId) {
            this.portfolioId = portfolioId;
        }

        @Override
        protected void onPreExecute() {
            // Disabled while loading so options from the previous portfolio cannot be submitted.
            submit.setEnabled(false);
        }

        @Override
        protected String doInBackground(Void... voids) {
            Uri uri = Uri.parse("https://fenrator.example/mobileAppDodajKonto.php").buildUpon()
                    .appendQueryParameter("SesId", sesId)
                    .appendQueryParameter("action", "options")
                    .appendQueryParameter("portfelId", portfolioId)
                    .build();
            return request(uri);
        }

        @Override
        protected void onPostExecute(String response) {
            try {
                JSONObject root = new JSONObject(response);
                JSONObject status = root.getJSONObject("status");
                // Any status code other than "0" throws with the server's text, which the catch
                // shows in a dialog.
                if (!"0".equals(status.getString("code"))) throw new Exception(status.getString("text"));

                currencies.clear();
                accountTypes.clear();
                JSONArray currencyArray = root.getJSONArray("currencies");
                for (int index = 0; index < currencyArray.length(); index++) {
                    JSONObject item = currencyArray.getJSONObject(index);
                    currencies.add(new Option(item.getString("id"), item.getString("name")));
                }
                JSONArray typeArray = root.getJSONArray("accountTypes");
                for (int index = 0; index < typeArray.length(); index++) {
                    JSONObject item = typeArray.getJSONObject(index);
                    accountTypes.add(new Option(item.getString("id"), item.getString("name")));
                }
                currencySpinner.setAdapter(optionAdapter(currencies, false));
                typeSpinner.setAdapter(optionAdapter(accountTypes, true));
                // Currency priority runs PLN for a PPK import, then the caller's currency on the
                // first load, then the server's defaultCurrency, and finally PLN when the server
                // sends none.
                String defaultCurrency = ppkImport ? "PLN"
                        : firstOptionsLoad && !requestedCurrency.isEmpty() ? requestedCurrency
                        : root.optString("defaultCurrency", "PLN");
                selectOption(currencySpinner, currencies, defaultCurrency);
                // Type "4" is the same value CreateTask treats as a PPK account.
                selectOption(typeSpinner, accountTypes, ppkImport ? "4" : root.optString("defaultAccountType", "0"));
                // Cleared only after a successful parse, so a failed first load still honours the
                // requested currency on the next try.
                firstOptionsLoad = false;
                submit.setEnabled(true);
            } catch (Exception exception) {
                activity.dialogInfo(AppLanguage.get(R.string.text_d2f5c519eaa2),
                        exception.getMessage() == null ? AppLanguage.get(R.string.text_9513176d43a6) : exception.getMessage(), 1, false, false);
            }
        }
    }

    /** Tworzy konto asynchronicznie i pokazuje komunikat zwrócony przez API. */
    private class CreateTask extends AsyncTask<Void, Void, String> {
        private final String portfolioName;
        private final String accountName;
        private final Option currency;
        private final Option type;
        private final boolean cash;
        private final boolean investment;

        CreateTask(String portfolioName, String accountName, Option currency, Option type, boolean cash, boolean investment) {
            this.portfolioName = portfolioName;
            this.accountName = accountName;
            this.currency = currency;
            this.type = type;
            this.cash = cash;
            this.investment = investment;
        }

        @Override
        protected void onPreExecute() {
            activity.setProgressBarIndeterminateVisibility(true);
            submit.setEnabled(false);
        }

        @Override
        protected String doInBackground(Void... voids) {
            // The portfolio id is looked up from the name when the task runs in the background.
            String portfolioId = activity.portfeleUserId_owner.get(portfolioName);
            Uri uri = Uri.parse("https://fenrator.example/mobileAppDodajKonto.php").buildUpon()
                    .appendQueryParameter("SesId", sesId)
                    .appendQueryParameter("action", "create")
                    .appendQueryParameter("portfelId", portfolioId)
                    .appendQueryParameter("nazwa", accountName)
                    .appendQueryParameter("waluta", currency.id)
                    .appendQueryParameter("accountType", type.id)
                    .appendQueryParameter("gotowkowe", cash ? "1" : "0")
                    .appendQueryParameter("inwestycyjne", investment ? "1" : "0")
                    .appendQueryParameter("os", "Android")
                    .build();
            return request(uri);
        }

        @Override
        protected void onPostExecute(String response) {
            // Progress and the button are reset before parsing, so they come back even when the
            // response is invalid.
            activity.setProgressBarIndeterminateVisibility(false);
            submit.setEnabled(true);
            try {
                JSONObject root = new JSONObject(response);
                JSONObject status = root.getJSONObject("status");
                boolean completed = "0".equals(status.getString("code"));
                if (completed) {
                    JSONObject account = root.getJSONObject("account");
                    // The local lists use the cash and investment flags returned by the server
                    // rather than the form's checkboxes, and a missing flag counts as false.
                    addAccountLocally(portfolioName, new ImportAccount(account.getString("id"), account.getString("name"),
                            account.getString("currency"), false), account.optBoolean("cash"), account.optBoolean("investment"),
                            "4".equals(account.optString("accountType")));
                    // The result is posted only in import mode, after the local lists are updated.
                    if (ppkImport) {
                        Bundle result = new Bundle();
                        result.putString("portfolio", portfolioName);
                        result.putString("accountId", account.getString("id"));
                        getParentFragmentManager().setFragmentResult(PPK_ACCOUNT_CREATED, result);
                    }
                    activity.refreshPortfelMenu();
                }
                // The server's status text is shown in both outcomes, with dialog type 0 on
                // success and 1 on failure.
                activity.dialogInfo(AppLanguage.get(R.string.text_d2f5c519eaa2),
                        status.getString("text"), completed ? 0 : 1, false, completed);
            } catch (Exception exception) {
                Log.e("DodajKonto", "Invalid response", exception);
                activity.dialogInfo(AppLanguage.get(R.string.text_d2f5c519eaa2),
                        AppLanguage.get(R.string.text_c980e63e992e), 1, false, false);
            }
        }
    }
}
