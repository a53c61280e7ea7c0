/*
 * Shows a form for recording a cash operation of one of two kinds and sends it to a server. Each
 * operation carries an amount, tax, date, comment, portfolio and cash account. Choosing a
 * portfolio refills the account spinner from the activity's per-portfolio account arrays, and the
 * save button is enabled only when that portfolio has accounts. Pressing save starts CheckWW,
 * which reads the fields, URL-encodes them into a GET request and turns the reply into a dialog
 * through activity.dialogInfo. The widgets live in static fields, so the static date-picker dialog
 * can write the chosen date back into the date field.
 */
package pl.fenrator.myfundpl20;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class WplataWyplata extends Fragment implements View.OnClickListener  {



    /**
     * The host activity, cast to Start in onCreateView; the listeners, helpers and background task
     * all use it.
     */
    private Start activity;


    /**
     * These are static so the static DataPickerFragment and CheckWW can reach them; each
     * onCreateView call overwrites them with the widgets of the newest view.
     */
    private static EditText dataEdit, wartoscEdit, podatekEdit, komentarzEdit;
    private static Spinner spinnerPortfele;
    private static Spinner spinnerKontoGot;
    private static Spinner spinnerOperacja;
    /**
     * A shared zero-length array returned instead of null, so callers can always take its length.
     */
    private static final String[] EMPTY_ACCOUNTS = new String[0];
    private Bundle bundle;
    /**
     * month holds a 1-based value here, unlike Calendar.MONTH.
     */
    private int day, month, year;
    private DatePicker dpResult;
    /**
     * A per-portfolio list of account-name arrays, indexed in parallel with activity.portfeleUser.
     */
    List<String[]> kontaGot;
    /**
     * The root view, kept so the portfolio listener can reach the save button and account row
     * after inflation.
     */
    private View v;

    public WplataWyplata() {
    }



    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.wplaty_wyplaty, container, false);


        activity = (Start) getActivity();

        // Takes a shallow copy of the activity's list, or an empty list when it is null, so
        // accountsAt never sees null here.
        kontaGot = (activity.kontaGotOszcz == null)
                ? new ArrayList<String[]>()
                : new ArrayList<>(activity.kontaGotOszcz);

        bundle = getArguments();

        /* Spinner Operacja */

        spinnerOperacja = (Spinner) v.findViewById(R.id.wwOperacja);
        String operacjaArr[] = {AppLanguage.get(R.string.text_883847fc8440), AppLanguage.get(R.string.text_26f399ea6f52)};
        ArrayAdapter operacjaAdapter = new InputArrayAdapter(activity, R.layout.spinner_form, operacjaArr);
        operacjaAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerOperacja.setAdapter(operacjaAdapter);
        spinnerOperacja.setOnItemSelectedListener(new CustomOnItemSelectedListener());

        // The operation defaults to index 0, and index 1 is chosen only when the page ticker
        // equals the second literal; for example, a ticker equal to the second literal makes i = 1
        // match and selects position 1.
        int operacjaNum = 0;
        for (int i = 0; i < operacjaArr.length; i++) {
            if ((i == 0 ? "Wp\u0142ata" : "Wyp\u0142ata").equals(bundle.getString(Start.CUR_PAGE_TICKER)))
                operacjaNum = i;
        }
        spinnerOperacja.setSelection(operacjaNum);

        // SharedPreferences
        SharedPreferences settings = activity.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
        settings.getString("SES_ID", "");

        wartoscEdit = (EditText) v.findViewById(R.id.wwWartosc);
        podatekEdit = (EditText) v.findViewById(R.id.wwPodatek);
        komentarzEdit = (EditText) v.findViewById(R.id.operacjaKomentarz);

        dataEdit = (EditText) v.findViewById(R.id.walorKupData);

        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added before formatting.
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);

        dataEdit = (EditText) v.findViewById(R.id.wwData);

        // Zero-pads month and day to two digits, so month 3 and day 7 end in "-03-07".
        dataEdit.setText(year + "-" + (month < 10 ? "0" : "") + month + "-" + (day < 10 ? "0" : "") + day);

        dataEdit.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            public void onClick(View v) {
                // Opens the date dialog through the activity's fragment manager; the dialog writes
                // its result straight into the static dataEdit.
                new DataPickerFragment().show(activity.getSupportFragmentManager(), "datePicker");
            }
        });

        /* Spinner Portfel */
        spinnerPortfele = (Spinner) v.findViewById(R.id.portfelSpinner);
        spinnerKontoGot = (Spinner) v.findViewById(R.id.kontoGotSpinner);
        // Starts with an empty account list; the portfolio listener replaces it once a portfolio
        // is selected.
        spinnerKontoGot.setAdapter(createAccountsAdapter(EMPTY_ACCOUNTS));
        v.findViewById(R.id.viewKontoGot).setVisibility(View.VISIBLE);
        v.findViewById(R.id.kontoGotAdd).setOnClickListener(view -> openAddAccount());
        // Kept disabled until the portfolio listener finds at least one account for the selected
        // portfolio.
        v.findViewById(R.id.btnWW).setEnabled(false);

        ArrayList<String> portfElArrL = activity.getOperationPortfolios();
        ArrayAdapter dataAdapter = new InputArrayAdapter(activity, R.layout.spinner_form, portfElArrL);
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerPortfele.setAdapter(dataAdapter);
        spinnerPortfele.setOnItemSelectedListener(new CustomOnItemSelectedListener());

        int portfel = 0;
        // Preselects the portfolio whose name equals the page's portfolio argument; the last match
        // wins, and with no match the first entry is used.
        for (int i = 0; i < portfElArrL.size(); i++) {

            if (portfElArrL.get(i).equals(bundle.getString(Start.CUR_PAGE_PORTFEL)))
                portfel = i;
        }
        // Selecting a portfolio triggers CustomOnItemSelectedListener, which fills and preselects
        // the account spinner.
        spinnerPortfele.setSelection(portfel);

        ((Button) v.findViewById(R.id.btnWW)).setOnClickListener(this);

        // Asks the activity to rebuild its options menu for this page.
        activity.invalidateOptionsMenu();

        // Dodanie fragmentu do listy
        activity.fragList.add(this);

        return v;

    }



    /**
     * Only the save button is handled: with no portfolio or account selected an info dialog is
     * shown, and otherwise the progress indicator is turned on, the keyboard is hidden and the
     * request starts.
     */
    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.btnWW) {

                if (spinnerPortfele.getSelectedItem() == null || spinnerKontoGot.getSelectedItem() == null) {
                    activity.dialogInfo(AppLanguage.get(R.string.text_a286be2c43ba), AppLanguage.get(R.string.text_cf5fe2eb1476), 1, false, false);

                } else {

                    // Turned off again in CheckWW.onPostExecute.
                    activity.setProgressBarIndeterminateVisibility(true);
                    InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    new CheckWW().execute("");

                }

        }

    }

    /**
     * Maps a portfolio index from portfeleUser.indexOf to its accounts; -1, an index past the
     * list, or a null entry all give EMPTY_ACCOUNTS. For example, index 2 with a list of size 2
     * returns the empty array.
     */
    private String[] accountsAt(int portfolioIndex) {
        if (portfolioIndex < 0 || portfolioIndex >= kontaGot.size()) return EMPTY_ACCOUNTS;
        String[] accounts = kontaGot.get(portfolioIndex);
        return accounts == null ? EMPTY_ACCOUNTS : accounts;
    }

    /**
     * Wraps the account names in the same form and dropdown layouts used by the other spinners.
     */
    private ArrayAdapter<String> createAccountsAdapter(String[] accounts) {
        ArrayAdapter<String> dataAdapter = new InputArrayAdapter(activity, R.layout.spinner_form, accounts);
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        return dataAdapter;
    }

    /**
     * Passes the selected portfolio name, or "" when none is selected, together with the currency
     * of the selected cash account.
     */
    private void openAddAccount() {
        String portfolio = spinnerPortfele.getSelectedItem() == null ? "" : spinnerPortfele.getSelectedItem().toString();
        activity.showDodajKonto(portfolio, selectedCashAccountCurrency(portfolio));
    }

    /**
     * Finds the portfolio's position in portfeleUser and scans the activity's imported cash
     * accounts at that position. It returns the currency of the first entry whose name equals the
     * selected account, or "" when the index is out of range or nothing matches.
     */
    private String selectedCashAccountCurrency(String portfolio) {
        int portfolioIndex = activity.portfeleUser.indexOf(portfolio);
        String account = spinnerKontoGot.getSelectedItem() == null ? "" : spinnerKontoGot.getSelectedItem().toString();
        if (portfolioIndex >= 0 && portfolioIndex < activity.importCashAccounts.size()) {
            for (ImportAccount item : activity.importCashAccounts.get(portfolioIndex)) {
                if (item.name.equals(account)) return item.currency;
            }
        }
        return "";
    }

    /**
     * One instance is attached to the operation, portfolio and account spinners, but only a change
     * on the portfolio spinner does anything.
     */
    public class CustomOnItemSelectedListener implements android.widget.AdapterView.OnItemSelectedListener {

        public CustomOnItemSelectedListener() {
        }

        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

            if (parent.getId() == R.id.portfelSpinner) {

                    String selectedPortfel = parent.getItemAtPosition(pos).toString();
                    int portfelIndex = activity.portfeleUser.indexOf(selectedPortfel);
                    // An unknown portfolio name gives index -1, which accountsAt turns into an
                    // empty account list.
                    String[] kontaGotSel = accountsAt(portfelIndex);
                    ArrayAdapter<String> dataKontoGotAdapter = createAccountsAdapter(kontaGotSel);
                    dataKontoGotAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                    spinnerKontoGot.setAdapter(dataKontoGotAdapter);
                    // A new listener is attached on each portfolio change; it ignores account
                    // selections because their id is not the portfolio spinner's.
                    spinnerKontoGot.setOnItemSelectedListener(new CustomOnItemSelectedListener());

                    // Preselects the account whose name plus " (konto)" equals the page's account
                    // argument. For example, an account "A" matches the argument "A (konto)"; the
                    // last match wins and the default is position 0.
                    int kontoGotNum = 0;
                    for (int l = 0; l < kontaGotSel.length; l++) {
                        Log.i("Spinner liczba portfeli", kontaGotSel[l] + " " + bundle.getString(Start.CUR_PAGE_KONTO_INV));
                        if ((kontaGotSel[l] + " (konto)").equals(bundle.getString(Start.CUR_PAGE_KONTO_INV)))
                            kontoGotNum = l;
                    }
                    spinnerKontoGot.setSelection(kontoGotNum);
                    // Saving is possible only when the selected portfolio has at least one
                    // account.
                    v.findViewById(R.id.btnWW).setEnabled(kontaGotSel.length > 0);
                    v.findViewById(R.id.viewKontoGot).setVisibility(View.VISIBLE);

            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }

    }

    /**
     * Sends the form to the server off the UI thread and returns either the response body or a
     * string starting with an error prefix.
     */
    private class CheckWW extends AsyncTask<String, Void, String> {

        /**
         * Holds the result string handed to onPostExecute.
         */
        String server_response;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... strings) {

            // SharedPreferences
            SharedPreferences settings = activity.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);

            String sesId = settings.getString("SES_ID", "");
            String data = dataEdit.getText().toString();
            String wartosc = wartoscEdit.getText().toString();
            String podatek = podatekEdit.getText().toString();
            String opis = komentarzEdit.getText().toString();
            // A blank or whitespace-only comment is replaced by a default localized description.
            if (opis.trim().isEmpty()) opis = AppLanguage.get(R.string.audit_4a4b065ad167);
            // The operation is sent as the localized label of the selected position rather than as
            // the position number.
            String operacja = spinnerOperacja.getSelectedItemPosition() == 0 ? AppLanguage.get(R.string.text_883847fc8440) : AppLanguage.get(R.string.text_26f399ea6f52);
            String portfel = spinnerPortfele.getSelectedItem().toString();
            String konto = spinnerKontoGot.getSelectedItem().toString();
            // The lookup uses the raw portfolio name, so it must happen before portfel is
            // URL-encoded below.
            String baza = activity.portfeleUserId_owner.get(portfel);

            // encode parameters
            try {
                // UTF-8 is a required charset in Java, so these catch blocks do not run in
                // practice; if one did, the raw value would stay in the query.
                portfel = URLEncoder.encode(portfel, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            try {
                data = URLEncoder.encode(data, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            try {
                wartosc = URLEncoder.encode(wartosc, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            try {
                operacja = URLEncoder.encode(operacja, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            try {
                konto = URLEncoder.encode(konto, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            try {
                opis = URLEncoder.encode(opis, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            try {
                podatek = URLEncoder.encode(podatek, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            // Builds a GET query in which each form value is a separate parameter next to the
            // session id and the portfolio's owner id.
            String address = "https://myapp.example/mobileAppZapiszWW.php?SesId=" + sesId;
            address += "&wartosc=" + wartosc;
            address += "&data=" + data;
            address += "&portfel=" + portfel;
            address += "&baza=" + baza;
            address += "&opis=" + opis;
            address += "&konto=" + konto;
            address += "&operacja=" + operacja;
            address += "&podatek=" + podatek;

            // the session id is masked in the log
            Log.i("Dodaj ww ", "url=" + address.replace("SesId=" + sesId, "SesId=***"));

            HttpURLConnection conn = null;
            try {

                // The address goes through AppLanguage.apiUrl before the connection is opened.
                URL url = new URL(AppLanguage.apiUrl(address));
                conn = (HttpURLConnection)
                        url.openConnection();
                // if response code = 200 ok
                if (conn.getResponseCode() == 200) {
                    // Do normal input or output stream reading
                    InputStream response = conn.getInputStream();
                    // Only a 200 response yields the body; any other code yields a localized
                    // message, and any exception yields "<Error> " plus its message.
                    server_response = readStream(response);

                } else {

                    server_response = AppLanguage.get(R.string.text_b313bc52e455);

                }

            } catch (IOException e) {
                // Error
                server_response = "<Error> " + e.getMessage();

            } catch (Exception e) {

                // Error
                server_response = "<Error> " + e.getMessage();

            } finally {
                // The connection is released whether the request succeeded or threw.
                if (conn != null) conn.disconnect();
            }


            return server_response;
        }

        @Override
        protected void onPostExecute(String strFromDoInBg) {

            String comm;

            // Guarded so that a failure while hiding the progress indicator does not stop the
            // result handling.
            try {
                activity.setProgressBarIndeterminateVisibility(false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Each recognised error prefix shows its own dialog. The JSON parse below then fails
            // on such text, and the catch stays silent because the text starts with "<", so each
            // error gives only one dialog.
            if (strFromDoInBg.startsWith("<LoginError>", 0)) {
                activity.dialogInfo(AppLanguage.get(R.string.text_a286be2c43ba), AppLanguage.get(R.string.text_9a6e230d1ed9), 1, false, false);
            } else if (strFromDoInBg.startsWith("<Error>")) {
                activity.dialogInfo(AppLanguage.get(R.string.text_a286be2c43ba), AppLanguage.get(R.string.text_1c646ae8e403), 1, false, false);
            } else if (strFromDoInBg.startsWith("<AutorisationError>")) {
                activity.dialogInfo(AppLanguage.get(R.string.text_a286be2c43ba), AppLanguage.get(R.string.text_c0010cf427ee), 1, false, false);
            }

            // An empty response skips parsing and shows a dialog with empty text and mode 2.
            if (strFromDoInBg.length() != 0) {

                try {
                    // The expected reply has a "status" object with "code" and "text" fields.
                    JSONObject jObjNested = new JSONObject(strFromDoInBg);
                    JSONObject status = jObjNested.getJSONObject("status");
                    String code = status.getString("code");
                    comm = status.getString("text");

                    // code "1": refused (error icon, the form stays); any other code: saved, the form closes
                    int ok_code = code.equals("1") ? 1 : 0;
                    Boolean error = code.equals("1") ? false : true;
                    // For example, code "0" gives ok_code 0 and error true, while code "1" gives
                    // ok_code 1 and error false.
                    activity.dialogInfo(AppLanguage.get(R.string.text_a286be2c43ba), comm, ok_code, false, error);

                } catch (Exception e) {
                    Log.e("JSON Parser", "Error parsing data " + e.toString());
                    // Plain text that is not JSON, such as the localized non-200 message, is shown
                    // as it is unless it begins with "<".
                    if (!strFromDoInBg.startsWith("<"))
                        activity.dialogInfo(AppLanguage.get(R.string.text_a286be2c43ba), strFromDoInBg, 1, false, false);
                }

            } else activity.dialogInfo(AppLanguage.get(R.string.text_a286be2c43ba), strFromDoInBg, 2, false, false);

        }

        // Converting InputStream to String
        private String readStream(InputStream in) {
            // Joins lines without separators, so line breaks in the body are dropped; a read
            // failure returns an "<Error>" string that onPostExecute treats as an error.
            BufferedReader reader = null;
            StringBuffer response = new StringBuffer();
            try {
                reader = new BufferedReader(new InputStreamReader(in));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return "<Error> " + e.getMessage();
            } finally {
                // The reader is closed on both the success and failure paths.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            return response.toString();
        }
    }


    /**
     * The date dialog always opens on today's date, not on the date already in the field.
     */
    public static class DataPickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            // The 0-based month is passed as it is, which is the form DatePickerDialog expects.
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            return new IdleLogout.TrackedDatePickerDialog(getActivity(), this, year, month, day);
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Converts the 0-based month and zero-pads both parts, so month 0 and day 5 end in
            // "-01-05".
            dataEdit.setText(year + "-" + ((month + 1) < 10 ? "0" : "") + (month + 1) + "-" + (day < 10 ? "0" : "") + day);
        }
    }


}
