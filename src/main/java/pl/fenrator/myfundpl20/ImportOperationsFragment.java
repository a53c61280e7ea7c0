/*
 * A fragment that lets the user pick a portfolio, an import source and a file, then uploads the
 * file as a multipart POST to a remote import endpoint. It works in one of three modes:
 * operations, cash flow or PPK. Picking a file at once sends a detect request, whose
 * semicolon-separated reply may preselect the source; the submit button sends the full import with
 * the chosen accounts. Account selectors are rebuilt per portfolio from lists held by the Start
 * activity. Form state is copied into a field map on the main thread before UploadTask runs, and
 * the shared uploading flag keeps submit disabled while a request is in flight.
 */
package pl.fenrator.myfundpl20;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Account choices depend on the portfolio, so the account rows are torn down and rebuilt whenever
 * the portfolio changes or the fragment resumes.
 */
public class ImportOperationsFragment extends Fragment {
    /**
     * Request code that lets onActivityResult recognise the document picker's reply.
     */
    private static final int PICK_FILE = 741;

    private Start activity;
    private View root;
    private Spinner portfolioSpinner;
    private Spinner sourceSpinner;
    private Spinner duplicatesSpinner;
    private Spinner forcedInvestmentSpinner;
    private Spinner ppkTaxSpinner;
    private Spinner ppkAccountSpinner;
    /**
     * Maps a currency code to its cash account spinner, in the order the currencies first appear
     * in the portfolio's cash accounts; fields() walks this order, so the first entry also
     * supplies kontoGotowkowe and konto.
     */
    private final Map<String, Spinner> cashSpinners = new LinkedHashMap<>();
    /**
     * Uses the same currency keys as cashSpinners, but is filled only outside cash-flow mode.
     */
    private final Map<String, Spinner> investmentSpinners = new LinkedHashMap<>();
    private CheckBox checkPrices;
    /**
     * Stays null until a file is picked, and submit refuses to upload while it is null.
     */
    private Uri fileUri;
    /**
     * Set from the "ppk_account_created" result and reset to empty once buildAccountSelectors has
     * selected that account, so a new account is preselected only once.
     */
    private String createdPpkPortfolio = "";
    private String createdPpkAccountId = "";
    /**
     * Holds the display name shown to the user; the name actually sent comes from
     * normalizedUploadFileName().
     */
    private String fileName = "";
    /**
     * Names the portfolio the selectors were last built for; a rebuild for the same name keeps
     * earlier choices, while any other name discards them.
     */
    private String forcedInvestmentPortfolio = "";
    private boolean cashFlow;
    private boolean ppk;
    /**
     * True from onPreExecute until onPostExecute; setAccountSelectionAvailable reads it so a
     * rebuild during a request cannot re-enable submit.
     */
    private boolean uploading;

    /**
     * True gives the cash-flow import and false the operations import; the flag travels in the
     * arguments bundle so it survives fragment recreation.
     */
    public static ImportOperationsFragment create(boolean cashFlow) {
        ImportOperationsFragment fragment = new ImportOperationsFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("cashFlow", cashFlow);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Adds the "ppk" flag on top of create(false); ppk is tested before cashFlow everywhere
     * (title, source list, request type), so it takes precedence.
     */
    public static ImportOperationsFragment createPpk() {
        ImportOperationsFragment fragment = create(false);
        fragment.getArguments().putBoolean("ppk", true);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.import_operations, container, false);
        activity = (Start) requireActivity();
        // Missing arguments fall back to the operations mode.
        cashFlow = getArguments() != null && getArguments().getBoolean("cashFlow");
        ppk = getArguments() != null && getArguments().getBoolean("ppk");
        portfolioSpinner = root.findViewById(R.id.import_portfolio);
        sourceSpinner = root.findViewById(R.id.import_source);
        duplicatesSpinner = root.findViewById(R.id.import_duplicates);
        forcedInvestmentSpinner = root.findViewById(R.id.import_force_investment_account);
        checkPrices = root.findViewById(R.id.import_check_prices);
        // The price-check box is hidden for cash flow, but fields() still sends its state as
        // sprawdzCene.
        checkPrices.setVisibility(cashFlow ? View.GONE : View.VISIBLE);

        TextView title = root.findViewById(R.id.import_title);
        title.setText(AppLanguage.get(ppk ? R.string.import_ppk_title
                : cashFlow ? R.string.text_4b98d17fd795 : R.string.text_053eeeab9661));
        root.findViewById(R.id.import_ppk_options).setVisibility(ppk ? View.VISIBLE : View.GONE);
        ppkTaxSpinner = root.findViewById(R.id.import_ppk_tax);
        // Position 1 of this spinner becomes force2=1 and position 2 becomes force3=1 in fields();
        // position 0 sends both as "0".
        ppkTaxSpinner.setAdapter(adapter(Arrays.asList(AppLanguage.get(R.string.import_ppk_tax_auto), AppLanguage.get(R.string.import_ppk_tax_second), AppLanguage.get(R.string.import_ppk_tax_zero))));

        List<String> portfolios = activity.getOperationPortfolios();
        portfolioSpinner.setAdapter(adapter(portfolios));
        // Preselects the portfolio named in the arguments; indexOf gives -1 for a missing name and
        // Math.max turns that into 0, the first portfolio.
        int currentPortfolio = Math.max(0, portfolios.indexOf(getArguments() != null
                ? getArguments().getString(Start.CUR_PAGE_PORTFEL, "") : ""));
        if (!portfolios.isEmpty()) portfolioSpinner.setSelection(currentPortfolio);
        // Rebuilding for the portfolio that is already shown keeps the user's earlier choices, so
        // extra calls with the same position only reapply them.
        portfolioSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                buildAccountSelectors(position);
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // The source list follows the mode, with PPK checked first.
        List<ImportSource> sources = ppk ? activity.importPpkSources
                : cashFlow ? activity.importCashSources : activity.importOperationSources;
        InputArrayAdapter<ImportSource> sourceAdapter = new InputArrayAdapter<>(activity,
                R.layout.spinner_form_multiline, sources);
        sourceAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        sourceSpinner.setAdapter(sourceAdapter);
        // Changing the source shows or hides the PPK contribution inputs.
        sourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updatePpkContributionVisibility();
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        duplicatesSpinner.setAdapter(adapter(Arrays.asList(AppLanguage.get(R.string.text_5e1beb4aca48), AppLanguage.get(R.string.text_5bbafdf8b223), AppLanguage.get(R.string.text_b16cce6ca9fb))));
        // Defaults to the second duplicates option; fields() sends the selected position as
        // "duplikaty".
        duplicatesSpinner.setSelection(1);
        root.findViewById(R.id.import_file).setOnClickListener(v -> chooseFile());
        // The checks run in order (portfolio, file, source, then file-name validation), and only
        // when all pass does a full import (detect=false) start.
        root.findViewById(R.id.import_submit).setOnClickListener(v -> {
            if (portfolioSpinner.getSelectedItem() == null) {
                activity.dialogInfo(AppLanguage.get(R.string.text_f377ae6e214a), AppLanguage.get(R.string.text_294b64dac604), 1, false, false);
            }
            else if (fileUri == null) {
                activity.dialogInfo(AppLanguage.get(R.string.text_f377ae6e214a), AppLanguage.get(R.string.audit_0ea96abeb726), 1, false, false);
            }
            else if (sourceSpinner.getSelectedItem() == null) {
                activity.dialogInfo(AppLanguage.get(R.string.text_f377ae6e214a), AppLanguage.get(R.string.text_c889396f363f), 1, false, false);
            }
            else {
String validationError = selectedFileValidationError();
if (validationError != null) {
    activity.dialogInfo(AppLanguage.get(R.string.text_f377ae6e214a), validationError, 1, false, false);
} else {
    new UploadTask(false).execute();
}
            }
        });
        // With no portfolios, a message appears and submit stays disabled; otherwise rows are
        // built for the preselected portfolio.
        if (portfolios.isEmpty()) setAccountSelectionAvailable(false, AppLanguage.get(R.string.text_c34d72f7695f));
        else buildAccountSelectors(currentPortfolio);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
super.onViewCreated(view, savedInstanceState);
// In PPK mode, listens for a created-account result tied to the view lifecycle; when its portfolio
// is in the spinner it is selected and rebuilt so the new account can be chosen, otherwise the
// created markers wait for a later rebuild.
if (ppk) {
    activity.getSupportFragmentManager().setFragmentResultListener(
            "ppk_account_created", getViewLifecycleOwner(), (key, result) -> {
                createdPpkPortfolio = result.getString("portfolio", "");
                createdPpkAccountId = result.getString("accountId", "");
                for (int i = 0; i < portfolioSpinner.getCount(); i++) {
                    if (createdPpkPortfolio.equals(portfolioSpinner.getItemAtPosition(i).toString())) {
                        portfolioSpinner.setSelection(i);
                        buildAccountSelectors(i);
                        break;
                    }
                }
            });
}
    }

    @Override
    public void onResume() {
super.onResume();
// Re-reads the activity's account lists for the current portfolio so the rows show their present
// contents; because the portfolio is unchanged, earlier selections are reapplied.
if (root != null && portfolioSpinner != null && portfolioSpinner.getSelectedItemPosition() >= 0) {
    buildAccountSelectors(portfolioSpinner.getSelectedItemPosition());
}
    }

    /**
     * Opens the system document picker for any MIME type; the result arrives in onActivityResult
     * under PICK_FILE.
     */
    private void chooseFile() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, PICK_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
super.onActivityResult(requestCode, resultCode, data);
// Only a successful pick with a URI is used; a detect upload starts at once, and since detect
// fields carry only SesId and action, it works even when no accounts are available.
if (requestCode == PICK_FILE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
    fileUri = data.getData();
    fileName = displayName(fileUri);
    TextView label = root.findViewById(R.id.import_file_name);
    label.setText(fileName);
    label.setVisibility(View.VISIBLE);
    new UploadTask(true).execute();
}
    }

    /**
     * Saves the current selections, clears both row containers, then builds either a single PPK
     * account spinner or one cash spinner per currency with matching investment spinners; saved
     * choices are reused only when the portfolio is unchanged.
     */
    private void buildAccountSelectors(int position) {
// The PPK choice is read before the field is reset to null, so it can be reapplied to the new
// spinner.
ImportAccount selectedPpkAccount = ppkAccountSpinner == null ? null
        : (ImportAccount) ppkAccountSpinner.getSelectedItem();
ppkAccountSpinner = null;
// Walutowe sterowanie nie przenosi się między portfelami.
ImportAccount oldForcedAccount = forcedInvestmentSpinner == null ? null
        : (ImportAccount) forcedInvestmentSpinner.getSelectedItem();
Map<String, String> selectedCashIds = selectedAccountIds(cashSpinners);
Map<String, String> selectedInvestmentIds = selectedAccountIds(investmentSpinners);
cashSpinners.clear();
investmentSpinners.clear();
LinearLayout cashAccounts = root.findViewById(R.id.import_cash_accounts);
LinearLayout investmentAccounts = root.findViewById(R.id.import_investment_accounts);
cashAccounts.removeAllViews();
investmentAccounts.removeAllViews();
// An out-of-range position, as from an empty spinner, leaves the rows empty and disables submit.
if (position < 0 || position >= portfolioSpinner.getCount()) {
    setAccountSelectionAvailable(false, AppLanguage.get(R.string.text_c34d72f7695f));
    return;
}
Object portfolioValue = portfolioSpinner.getItemAtPosition(position);
if (portfolioValue == null) {
    setAccountSelectionAvailable(false, AppLanguage.get(R.string.text_c34d72f7695f));
    return;
}
String selectedPortfolio = portfolioValue.toString();
// The forced-account choice carries over only for the same portfolio; otherwise "" matches the
// first, no-forcing option in configureForcedInvestmentAccount.
String selectedForcedInvestmentAccount = selectedPortfolio.equals(forcedInvestmentPortfolio)
        && oldForcedAccount != null ? oldForcedAccount.id : "";
if (!selectedPortfolio.equals(forcedInvestmentPortfolio)) {
    selectedCashIds.clear(); // Kont wskazanych dla starego portfela nie przenosimy.
    selectedInvestmentIds.clear();
    selectedPpkAccount = null;
}
// Recorded before any early return below, so the next rebuild always compares against this
// portfolio.
forcedInvestmentPortfolio = selectedPortfolio;
// The activity's per-portfolio account lists are indexed by position in portfeleUser, not by
// spinner position; a name missing there gives -1 and is treated as having no accounts.
int portfolioIndex = activity.portfeleUser.indexOf(selectedPortfolio);

if (ppk) {
    root.findViewById(R.id.import_force_investment_account_section).setVisibility(View.GONE);
    List<ImportAccount> ppkAccounts = portfolioIndex < 0
            || portfolioIndex >= activity.importPpkAccounts.size()
            ? new ArrayList<>() : activity.importPpkAccounts.get(portfolioIndex);
    // With an empty list the message shows and submit is disabled, yet the spinner row is still
    // added (disabled) so its add button can create an account.
    setAccountSelectionAvailable(!ppkAccounts.isEmpty(), AppLanguage.get(R.string.import_ppk_no_account));
    ppkAccountSpinner = addAccountSpinner(investmentAccounts,
            AppLanguage.get(R.string.import_ppk_account), "PLN", ppkAccounts);
    ppkAccountSpinner.setEnabled(!ppkAccounts.isEmpty());
    String wantedAccount = selectedPpkAccount == null ? "" : selectedPpkAccount.id;
    // A just-created account outranks the previous choice; once it is found, the markers are
    // cleared, and if the list does not yet contain it they stay for a later rebuild.
    if (selectedPortfolio.equals(createdPpkPortfolio) && !createdPpkAccountId.isEmpty())
        wantedAccount = createdPpkAccountId;
    for (int i = 0; i < ppkAccounts.size(); i++) {
        if (ppkAccounts.get(i).id.equals(wantedAccount)) {
            ppkAccountSpinner.setSelection(i);
            if (wantedAccount.equals(createdPpkAccountId)) {
                createdPpkAccountId = "";
                createdPpkPortfolio = "";
            }
            break;
        }
    }
    return;
}

// Outside PPK mode a cash account list for the portfolio is required.
if (portfolioIndex < 0 || portfolioIndex >= activity.importCashAccounts.size()) {
    setAccountSelectionAvailable(false, AppLanguage.get(R.string.text_744011b87fd8));
    return;
}
List<ImportAccount> payments = activity.importCashAccounts.get(portfolioIndex);
// group(payments, false) drops accounts with a blank currency, so a portfolio whose cash accounts
// all lack a currency counts as having none.
LinkedHashMap<String, List<ImportAccount>> cashGroups = group(payments, false);
if (cashGroups.isEmpty()) {
    setAccountSelectionAvailable(false, AppLanguage.get(R.string.text_744011b87fd8));
    return;
}
setAccountSelectionAvailable(true, "");
// The investment list may be shorter than the cash list, and a missing entry becomes an empty
// list.
List<ImportAccount> investments = portfolioIndex < activity.importInvestmentAccounts.size()
        ? activity.importInvestmentAccounts.get(portfolioIndex) : new ArrayList<>();

// One row per currency in order of first appearance; for example, cash accounts in PLN, USD, PLN
// give rows PLN, then USD.
for (Map.Entry<String, List<ImportAccount>> group : cashGroups.entrySet()) {
    Spinner cashSpinner = addAccountSpinner(cashAccounts,
            AppLanguage.get(R.string.text_cbeeba79d944) + group.getKey() + ")", group.getKey(),
            group.getValue(), selectedCashIds.get(group.getKey()));
    cashSpinners.put(group.getKey(), cashSpinner);
    if (!cashFlow) {
        List<ImportAccount> sameCurrency = new ArrayList<>();
        for (ImportAccount account : investments) {
            // Investment options for a currency are the accounts in that currency plus any entry
            // with id "-1"; if none match, a synthetic "-1" entry carrying the currency is added
            // so the spinner is never empty.
            if (account.id.equals("-1") || group.getKey().equals(account.currency))
                sameCurrency.add(account);
        }
        if (sameCurrency.isEmpty()) {
            sameCurrency.add(new ImportAccount("-1",
                    AppLanguage.get(R.string.text_52e0cf92c166), group.getKey(), true));
        }
        investmentSpinners.put(group.getKey(), addAccountSpinner(investmentAccounts,
                AppLanguage.get(R.string.text_6ffdbb3e97a8) + group.getKey() + ")", group.getKey(), sameCurrency,
                selectedInvestmentIds.get(group.getKey())));
    }
}
        // Rebuilt after the rows, using the currencies found in the cash groups.
        configureForcedInvestmentAccount(cashGroups.keySet(), investments, selectedForcedInvestmentAccount);
    }

    /**
     * Options are "" first, then "-1", then each distinct investment account by id (the list's own
     * "-1" entries are skipped). The section shows only outside cash flow when cash currencies
     * plus investment currencies give more than one value; for example, cash PLN and investments
     * PLN and USD give {PLN, USD}, so it is visible. Selection is restored by id, and with no
     * match the spinner stays on the "" option, which fields() does not send.
     */
    private void configureForcedInvestmentAccount(Set<String> fileCurrencies,
                                             List<ImportAccount> investmentAccounts,
                                             String selectedAccount) {
Set<String> currencies = new LinkedHashSet<>(fileCurrencies);
List<ImportAccount> options = new ArrayList<>();
options.add(new ImportAccount("", AppLanguage.get(R.string.text_4bb7d50e2dc3), "", false));
options.add(new ImportAccount("-1", AppLanguage.get(R.string.text_52e0cf92c166), "", false));
Set<String> existing = new LinkedHashSet<>();
for (ImportAccount account : investmentAccounts) {
    if (account.id.equals("-1"))
        continue;
currencies.add(account.currency);
if (existing.add(account.id))
    options.add(account);
}
boolean visible = !cashFlow && currencies.size() > 1;
root.findViewById(R.id.import_force_investment_account_section).setVisibility(
        visible ? View.VISIBLE : View.GONE);
ArrayAdapter<ImportAccount> accountAdapter = new InputArrayAdapter<>(activity,
        R.layout.spinner_form, options);
accountAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
forcedInvestmentSpinner.setAdapter(accountAdapter);
for (int i = 0; i < options.size(); i++) {
    if (options.get(i).id.equals(selectedAccount)) {
        forcedInvestmentSpinner.setSelection(i);
        break;
    }
}
    }

    /**
     * The message matters only when unavailable. Submit needs both availability and no running
     * upload. Hiding the forced section also stops fields() from sending kontoInvForce, because
     * that check reads the section's visibility.
     */
    private void setAccountSelectionAvailable(boolean available, String message) {
TextView empty = root.findViewById(R.id.import_accounts_empty);
empty.setText(message);
empty.setVisibility(available ? View.GONE : View.VISIBLE);
root.findViewById(R.id.import_submit).setEnabled(available && !uploading);
if (!available)
    root.findViewById(R.id.import_force_investment_account_section)
            .setVisibility(View.GONE);
    }

    /**
     * Groups accounts by currency, keeping first-appearance order through the LinkedHashMap; with
     * includeBlankCurrency false, accounts whose currency is "" are skipped.
     */
    private LinkedHashMap<String, List<ImportAccount>> group(List<ImportAccount> accounts, boolean includeBlankCurrency) {
LinkedHashMap<String, List<ImportAccount>> result = new LinkedHashMap<>();
for (ImportAccount account : accounts) {
    if (!includeBlankCurrency && account.currency.isEmpty())
        continue;
    if (!result.containsKey(account.currency))
        result.put(account.currency, new ArrayList<>());
    result.get(account.currency).add(account);
}
return result;
    }

    private Spinner addAccountSpinner(LinearLayout accounts, String label, String currency, List<ImportAccount> values) {
return addAccountSpinner(accounts, label, currency, values, null);
    }

    /**
     * Returns currency to selected account id; spinners with nothing selected are left out, so
     * later lookups for them yield null.
     */
    private Map<String, String> selectedAccountIds(Map<String, Spinner> spinners) {
Map<String, String> ids = new LinkedHashMap<>();
for (Map.Entry<String, Spinner> entry : spinners.entrySet()) {
    ImportAccount account = (ImportAccount) entry.getValue().getSelectedItem();
    if (account != null)
        ids.put(entry.getKey(), account.id);
}
return ids;
    }

    /**
     * Inflates one row with a label, an add button and a spinner. The add button opens account
     * creation for the currently selected portfolio, this row's currency and the PPK flag. The
     * starting position comes from ImportAccount.selectionIndex with the remembered id, which the
     * four-argument overload passes as null.
     */
    private Spinner addAccountSpinner(LinearLayout accounts, String label, String currency,
                                 List<ImportAccount> values, String selectedId) {
View row = LayoutInflater.from(activity).inflate(R.layout.import_account_selector, accounts, false);
((TextView) row.findViewById(R.id.import_account_label)).setText(label);
row.findViewById(R.id.import_account_add).setOnClickListener(v -> {
    if (portfolioSpinner.getSelectedItem() != null)
        activity.showDodajKonto(portfolioSpinner.getSelectedItem().toString(), currency, ppk);
});
Spinner spinner = row.findViewById(R.id.import_account_spinner);
InputArrayAdapter<ImportAccount> accountAdapter = new InputArrayAdapter<>(activity,
        R.layout.spinner_form, values);
accountAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
spinner.setAdapter(accountAdapter);
spinner.setSelection(ImportAccount.selectionIndex(values, selectedId));
accounts.addView(row);
return spinner;
    }

    private ArrayAdapter<String> adapter(List<String> values) {
InputArrayAdapter<String> adapter = new InputArrayAdapter<>(activity, R.layout.spinner_form, values);
adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
return adapter;
    }

    /**
     * Asks the content resolver for the DISPLAY_NAME column; with no cursor or an empty one it
     * falls back to the URI's last path segment, then to "plik".
     */
    private String displayName(Uri uri) {
Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
if (cursor != null) {
    try {
        if (cursor.moveToFirst())
            return cursor.getString(cursor.getColumnIndexOrThrow(android.provider.OpenableColumns.DISPLAY_NAME));
    } finally {
        cursor.close();
    }
}
return uri.getLastPathSegment() == null ? "plik" : uri.getLastPathSegment();
    }

    /**
     * Returns a message, or null when the file is acceptable; only the "bos" source requires a
     * name ending in ".csv", checked after normalisation, so "export.csv.xls" passes.
     */
    private String selectedFileValidationError() {
ImportSource source = (ImportSource) sourceSpinner.getSelectedItem();
if (source != null && "bos".equals(source.id)
        && !normalizedUploadFileName().toLowerCase(Locale.ROOT).endsWith(".csv"))
    return AppLanguage.get(R.string.text_803cc15d9313);
return null;
    }

    /**
     * Looks at the first ".csv" only and keeps the caller's original case; for example,
     * "Raport.CSV.xlsx" has ".csv" at index 6, the rest ".xlsx" contains ".xls", so "Raport.CSV"
     * is returned, while "a.csv.txt" is left unchanged.
     */
    private String normalizedUploadFileName() {
// A name like "export.csv.xls" is cut back to "export.csv".
String lower = fileName.toLowerCase(Locale.ROOT);
int csvAt = lower.indexOf(".csv");
if (csvAt >= 0) {
    String afterCsv = lower.substring(csvAt + 4);
    if (afterCsv.contains(".xls") || afterCsv.contains(".xlsx"))
        return fileName.substring(0, csvAt + 4);
}
return fileName;
    }

    /**
     * Builds the request fields in insertion order, which is also the order of the multipart
     * parts. Detect requests carry only the session id, read from shared preferences (empty when
     * absent), and the action.
     */
    private Map<String, String> fields(boolean detectOnly) {
Map<String, String> result = new LinkedHashMap<>();
result.put("SesId", activity.getSharedPreferences("com.fenrator.android.MySettingFile", Activity.MODE_PRIVATE).getString("SES_ID", ""));
result.put("action", detectOnly ? "detect" : "import");
if (detectOnly)
    return result;
result.put("type", ppk ? "ppk" : (cashFlow ? "cash" : "operations"));
result.put("portfel", portfolioSpinner.getSelectedItem().toString());
ImportSource source = (ImportSource) sourceSpinner.getSelectedItem();
// PPK and cash imports send the source id, while operation imports send its name.
result.put("bank", ppk || cashFlow ? source.id : source.name);
result.put("duplikaty", String.valueOf(duplicatesSpinner.getSelectedItemPosition()));
result.put("sprawdzCene", checkPrices.isChecked() ? "true" : "false");
// PPK sends the account name rather than its id. Contribution values go out only while their
// section is visible, and empty inputs are skipped.
if (ppk) {
    ImportAccount ppkAccount = (ImportAccount) ppkAccountSpinner.getSelectedItem();
    result.put("kontoPPK", ppkAccount.name);
    result.put("force2", ppkTaxSpinner.getSelectedItemPosition() == 1 ? "1" : "0");
    result.put("force3", ppkTaxSpinner.getSelectedItemPosition() == 2 ? "1" : "0");
    if (root.findViewById(R.id.import_ppk_contributions).getVisibility() == View.VISIBLE) {
        int[] fieldIds = {R.id.import_ppk_employee_basic, R.id.import_ppk_employer_basic,
                R.id.import_ppk_employee_extra, R.id.import_ppk_employer_extra};
        String[] apiNames = {"skladkaPodPracownik", "skladkaPodPracodawca",
                "skladkaDodPracownik", "skladkaDodPracodawca"};
        for (int i = 0; i < fieldIds.length; i++) {
            String value = ((EditText) root.findViewById(fieldIds[i])).getText().toString().trim();
            if (!value.isEmpty()) result.put(apiNames[i], value);
        }
    }
    return result;
}
// Each currency's cash and investment choices are sent under two keys each, for example
// kontoGot_PLN and kontoPLN. waluty lists the currencies with a leading space, as " PLN USD". The
// first selected cash and investment accounts also fill the single-account fields.
StringBuilder currencies = new StringBuilder();
ImportAccount firstInvestmentAccount = null;
ImportAccount firstCashAccount = null;
for (Map.Entry<String, Spinner> entry : cashSpinners.entrySet()) {
    ImportAccount account = (ImportAccount) entry.getValue().getSelectedItem();
    if (account != null) {
        result.put("kontoGot_" + entry.getKey(), account.id);
        result.put("konto" + entry.getKey(), account.id);
        currencies.append(' ').append(entry.getKey());
        if (firstCashAccount == null) firstCashAccount = account;
    }
}
for (Map.Entry<String, Spinner> entry : investmentSpinners.entrySet()) {
    ImportAccount account = (ImportAccount) entry.getValue().getSelectedItem();
    if (account != null) {
        result.put("kontoInv_" + entry.getKey(), account.id);
        result.put("kontoInv" + entry.getKey(), account.id);
        if (firstInvestmentAccount == null) firstInvestmentAccount = account;
    }
}
if (currencies.length() > 0) result.put("waluty", currencies.toString());
if (firstCashAccount != null) {
    result.put("kontoGotowkowe", firstCashAccount.name);
    result.put("konto", firstCashAccount.id);
}
if (firstInvestmentAccount != null)
    result.put("kontoInwestycyjne", firstInvestmentAccount.name);
// The forced account is sent only when its section is visible and the "" option is not chosen, so
// the "-1" option is sent.
if (!cashFlow && root.findViewById(R.id.import_force_investment_account_section)
        .getVisibility() == View.VISIBLE) {
    ImportAccount forced = (ImportAccount) forcedInvestmentSpinner.getSelectedItem();
    if (forced != null && !forced.id.isEmpty())
        result.put("kontoInvForce", forced.id);
}
return result;
    }


    /**
     * Contribution inputs appear only in PPK mode for three specific source ids; fields() reads
     * this visibility to decide whether to send them.
     */
    private void updatePpkContributionVisibility() {
ImportSource source = (ImportSource) sourceSpinner.getSelectedItem();
boolean visible = ppk && source != null && ("AllianzPPK".equals(source.id)
        || "ESALINESPPK".equals(source.id) || "GENERALIPPK".equals(source.id));
root.findViewById(R.id.import_ppk_contributions).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Handles the detect reply. A transport error or a non-2xx status shows a dialog. A body of at
     * least three semicolon-separated parts has its third part parsed as a confidence; at 0.9 or
     * above, the first source whose canonical id or trimmed name matches case-insensitively is
     * selected. For example, "xtbNew;x;0.95" becomes "xtb" and selects the source with that id. An
     * unmatched non-empty id is reported by name.
     */
    private void applyDetection(UploadResult result) {
if (!result.error.isEmpty()) {
    activity.dialogInfo(AppLanguage.get(R.string.text_8fefb7d89d5a), AppLanguage.get(R.string.text_fd932390eb35) + result.error,
            1, false, false);
    return;
}
if (result.httpStatus < 200 || result.httpStatus >= 300) {
    String body = result.body.trim();
    String requestInfo = "HTTP " + result.httpStatus
            + (result.requestId.isEmpty() ? "" : ", ID: " + result.requestId);
    activity.dialogInfo(AppLanguage.get(R.string.text_8fefb7d89d5a), body.isEmpty()
            ? AppLanguage.get(R.string.text_e3438e5b36b3) + requestInfo + ")." : body,
            1, false, false);
    return;
}
// The -1 limit keeps trailing empty parts, so "name;;" yields three parts and the empty confidence
// then fails to parse, showing the second error.
String[] parts = result.body.trim().split(";", -1);
if (parts.length < 3) {
    activity.dialogInfo(AppLanguage.get(R.string.text_8fefb7d89d5a),
            AppLanguage.get(R.string.text_84cf0c7a8980),
            1, false, false);
    return;
}
double confidence;
try {
    confidence = Double.parseDouble(parts[2].trim());
} catch (Exception e) {
    activity.dialogInfo(AppLanguage.get(R.string.text_8fefb7d89d5a),
            AppLanguage.get(R.string.text_9273affd0a39), 1, false, false);
    return;
}
// A low-confidence result such as 0.85 leaves the user's source untouched and shows nothing.
if (confidence < 0.9)
    return;
String detected = canonicalBrokerId(parts[0]);
for (int i = 0; i < sourceSpinner.getCount(); i++) {
    ImportSource source = (ImportSource) sourceSpinner.getItemAtPosition(i);
    String canonicalSourceId = canonicalBrokerId(source.id);
    if (canonicalSourceId.equalsIgnoreCase(detected)
            || source.name.trim().equalsIgnoreCase(detected)) {
        sourceSpinner.setSelection(i);
        return;
    }
}
if (!detected.isEmpty()) {
    activity.dialogInfo(AppLanguage.get(R.string.text_8fefb7d89d5a),
            AppLanguage.get(R.string.text_a4f8cb1b7367) + parts[0].trim()
                    + AppLanguage.get(R.string.text_ad71ebe6f13a),
            1, false, false);
}
    }

    /**
     * Null becomes "" and the value is trimmed; "xtbNew" in any case maps to "xtb", so detected
     * ids and source ids compare in the same form.
     */
    private String canonicalBrokerId(String detectedId) {
String value = detectedId == null ? "" : detectedId.trim();
return value.equalsIgnoreCase("xtbNew") ? "xtb" : value;
    }

    /**
     * Null inputs become "", so callers can use isEmpty and trim without null checks; a status of
     * -1 with a non-empty error marks a transport failure.
     */
    private static class UploadResult {
final String body;
final int httpStatus;
final String requestId;
final String error;

UploadResult(String body, int httpStatus, String requestId, String error) {
    this.body = body == null ? "" : body;
    this.httpStatus = httpStatus;
    this.requestId = requestId == null ? "" : requestId;
    this.error = error == null ? "" : error;
}
    }

    /**
     * Sends one request, a detect or a full import depending on the flag, and reports back on the
     * main thread.
     */
    private class UploadTask extends AsyncTask<Void, Void, UploadResult> {
private final boolean detect;
private final Map<String, String> requestFields;
private final Uri uploadUri;
private final String uploadName;

UploadTask(boolean detect) {
    this.detect = detect;
    // Snapshot form state on the main thread.
    this.requestFields = fields(detect);
    this.uploadUri = fileUri;
    this.uploadName = normalizedUploadFileName();
}

@Override
protected void onPreExecute() {
    // Disables both buttons and sets the flag so no account rebuild can re-enable submit
    // mid-request.
    uploading = true;
    root.findViewById(R.id.import_submit).setEnabled(false);
    root.findViewById(R.id.import_file).setEnabled(false);
    activity.setProgressBarIndeterminateVisibility(true);
}

@Override
protected UploadResult doInBackground(Void... params) {
    HttpURLConnection connection = null;
    try {
        // The boundary, built from the current time, separates each part of the multipart body.
        String boundary = "----fenrator" + System.currentTimeMillis();
        connection = (HttpURLConnection) new URL(AppLanguage.apiUrl("https://fenrator.pl/mobileAppImport.php")).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        // Timeouts are in milliseconds: 30 s to connect and 310 s to read the reply.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(310000);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        DataOutputStream stream = new DataOutputStream(connection.getOutputStream());
        // writeBytes keeps only the low byte of each char, so part headers and field names go out
        // as single bytes while values are UTF-8 encoded.
        for (Map.Entry<String, String> field : requestFields.entrySet()) {
            stream.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n");
            stream.write(field.getValue().getBytes(StandardCharsets.UTF_8));
            stream.writeBytes("\r\n");
        }
        // The file part is named "plik"; quotes are stripped from the file name so the quoted
        // header stays well formed, as a"b.csv becomes ab.csv.
        stream.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"plik\"; filename=\""
            + uploadName.replace("\"", "") + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
        InputStream input = activity.getContentResolver().openInputStream(uploadUri);
        try {
            byte[] buffer = new byte[8192];
            // If the resolver returns no stream, the loop never runs and an empty file part is
            // sent.
            while (input != null) {
                int length = input.read(buffer);
                if (length == -1) break;
                stream.write(buffer, 0, length);
            }
        } finally {
            if (input != null) input.close();
        }
        // The closing boundary with trailing dashes ends the multipart body.
        stream.writeBytes("\r\n--" + boundary + "--\r\n");
        stream.flush();
        stream.close();
        int statusCode = connection.getResponseCode();
        String requestId = connection.getHeaderField("X-Fenrator-Import-Request-Id");
        // Statuses of 400 and above are read from the error stream; the body's lines are joined
        // without line breaks.
        InputStream responseStream = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
        StringBuilder body = new StringBuilder();
        if (responseStream != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) body.append(line);
            reader.close();
        }
        return new UploadResult(body.toString(), statusCode, requestId, "");
    } catch (Exception e) {
        // Any failure becomes status -1 with an error of the form "ClassName: message".
        return new UploadResult("", -1, "", e.getClass().getSimpleName()
                + (e.getMessage() == null ? "" : ": " + e.getMessage()));
    } finally {
        if (connection != null) connection.disconnect();
    }
}

@Override
protected void onPostExecute(UploadResult result) {
    // The flag and progress indicator are reset before the attachment check, so they are cleared
    // even if the result is discarded.
    uploading = false;
    activity.setProgressBarIndeterminateVisibility(false);
    if (!isAdded() || getView() != root) return; // The fragment was replaced during upload.
    root.findViewById(R.id.import_file).setEnabled(true);
    // Submit comes back only when the no-accounts message is hidden, matching
    // setAccountSelectionAvailable.
    root.findViewById(R.id.import_submit).setEnabled(root.findViewById(R.id.import_accounts_empty).getVisibility() == View.GONE);
    if (detect) {
        applyDetection(result);
        return;
    }
    // A transport error is shown with its class and message.
    if (!result.error.isEmpty()) {
        activity.dialogInfo(AppLanguage.get(R.string.text_f377ae6e214a), AppLanguage.get(R.string.text_8bf5172dc24a) + result.error,
                1, false, false);
        return;
    }
    try {
        // The import reply must be JSON with a "status" object, where code "0" means success. On
        // success, closing the dialog opens the portfolio named in the snapshot fields; any parse
        // failure, such as a non-JSON body, falls into the catch, which shows the HTTP status,
        // request id and raw body.
        JSONObject status = new JSONObject(result.body).getJSONObject("status");
        boolean success = "0".equals(status.optString("code"));
        String message = ImportStatusMessage.resolve(status.optString("text", ""), success,
                AppLanguage.get(ppk ? R.string.import_ppk_success : R.string.import_success),
                AppLanguage.get(R.string.import_failed));
        activity.dialogInfo("Import", message, success ? 0 : 1,
                false, false, success ? () -> activity.showPortfolioAfterImport(requestFields.get("portfel")) : null);
    } catch (Exception e) {
        String details = result.body.trim();
        String requestInfo = "HTTP " + result.httpStatus
                + (result.requestId.isEmpty() ? "" : ", ID: " + result.requestId);
        activity.dialogInfo(AppLanguage.get(R.string.text_f377ae6e214a), details.isEmpty()
                ? AppLanguage.get(R.string.text_351950e611f1) + requestInfo + ")."
                : AppLanguage.get(R.string.text_d9bf96330efc) + requestInfo + "): " + details,
                1, false, false);
    }
}
    }
}
