/*
 * Lets the user pick one of the host activity's deletable portfolios from a spinner and delete it
 * on the server after a confirmation dialog. The host must be Start, which supplies the names and
 * name-to-id map and shows results through dialogInfo. On success the name is removed from the
 * spinner and the activity's portfolio maps, and the activity then refreshes its menu and buttons.
 * The background step of the AsyncTask only does network I/O, while UI and map changes run in
 * onPreExecute and onPostExecute.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

public class UsunPortfel extends Fragment
{
    /**
     * Backing list of the spinner adapter; each removal must be followed by notifyDataSetChanged.
     */
    private final ArrayList<String> portfolios = new ArrayList<>();
    private Spinner portfolioSpinner;
    private Button deleteButton;
    private ArrayAdapter<String> portfolioAdapter;
    private Start activity;
    /**
     * Read once per view creation; empty if no session id is stored.
     */
    private String sesId = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.usun_portfel, container, false);
        // Throws ClassCastException if the hosting activity is not Start.
        activity = (Start) requireActivity();
        sesId = activity.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE)
                .getString("SES_ID", "");
        // Cleared first so a recreated view does not duplicate entries.
        portfolios.clear();
        portfolios.addAll(activity.getDeletablePortfolios());
        portfolioSpinner = view.findViewById(R.id.usunPortfelSpinner);
        deleteButton = view.findViewById(R.id.btnUsunWybranyPortfel);
        portfolioAdapter = new InputArrayAdapter<>(activity, R.layout.spinner_form, portfolios);
        portfolioAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        portfolioSpinner.setAdapter(portfolioAdapter);
        deleteButton.setEnabled(!portfolios.isEmpty());
        deleteButton.setOnClickListener(clickedView -> confirmDeletion());
        // The fragment adds itself to the activity's fragList on every view creation.
        activity.fragList.add(this);
        return view;
    }

    private void confirmDeletion()
    {
        if (portfolioSpinner.getSelectedItem() == null) {
            return;
        }
        String portfolioName = portfolioSpinner.getSelectedItem().toString();
        // A missing or empty id in the activity's map shows an error dialog and sends no request.
        String portfolioId = activity.portfeleUserId_owner.get(portfolioName);
        if (portfolioId == null || portfolioId.length() == 0)
        {
            activity.dialogInfo(
                    AppLanguage.get(R.string.text_d93861bfcc92),
                    AppLanguage.get(R.string.text_ce4870b5fd9f),
                    1,
                    false,
                    false
            );
            return;
        }
        // The task starts only from the positive button; the negative button just dismisses.
        new IdleLogout.DialogBuilder(activity, R.style.AppDialogTheme)
                .setTitle(AppLanguage.get(R.string.text_d0e092c57fc1))
                .setMessage(AppLanguage.get(R.string.text_c480644be52c) + portfolioName
                + AppLanguage.get(R.string.text_d8fdf8e0d58d))
                .setNegativeButton(AppLanguage.get(R.string.text_49285f002972), null)
                .setPositiveButton(AppLanguage.get(R.string.text_ae2d7e6c046a),
                        (dialog, which) -> new DeletePortfolioTask(portfolioName, portfolioId).execute())
                .show();
    }

    /**
     * Reads the whole body as UTF-8 and joins lines without separators; a null stream yields "".
     */
    private String readStream(InputStream inputStream) throws IOException
    {
        if (inputStream == null) {
            return "";
        }
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            stringBuilder.append(line);
        }
        bufferedReader.close();
        return stringBuilder.toString();
    }

    private class DeletePortfolioTask extends AsyncTask<Void, Void, String>
    {
        private final String portfolioName;
        private final String portfolioId;

        DeletePortfolioTask(String portfolioName, String portfolioId)
        {
            this.portfolioName = portfolioName;
            this.portfolioId = portfolioId;
        }

        @Override
        protected void onPreExecute()
        {
            activity.setProgressBarIndeterminateVisibility(true);
            // Disabled while the request runs so the same deletion cannot be sent twice.
            deleteButton.setEnabled(false);
        }

        @Override
        protected String doInBackground(Void... voids)
        {
            HttpURLConnection connection = null;
            try {
                Uri uri = Uri.parse("https://portfolio.example/mobileAppUsunPortfel.php").buildUpon()
                        .appendQueryParameter("SesId", sesId)
                        .appendQueryParameter("portfelId", portfolioId)
                        .appendQueryParameter("os", "Android")
                        .build();
                connection = (HttpURLConnection) new URL(AppLanguage.apiUrl(uri.toString()))
                        .openConnection();
                // For HTTP status 400 and above the error stream is read, so a server error body
                // still becomes the result.
                InputStream inputStream = connection.getResponseCode() >= 400
                        ? connection.getErrorStream()
                        : connection.getInputStream();
                return readStream(inputStream);
            } catch (Exception e) {
                // Failures come back as text with the "<Error>" prefix, which onPostExecute uses
                // to tell them from server responses.
                return "<Error> " + e.getMessage();
            } finally {
                // Disconnecting in finally releases the connection on both success and failure.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String result)
        {
            activity.setProgressBarIndeterminateVisibility(false);
            if (result == null || result.startsWith("<Error>"))
            {
                deleteButton.setEnabled(true);
                activity.dialogInfo(
                        AppLanguage.get(R.string.text_d93861bfcc92),
                        AppLanguage.get(R.string.text_fc1315b6ba0c),
                        1,
                        false,
                        false
                );
                return;
            }
            try {
                // Expects a "status" object with "code" and "text"; a missing key or a non-JSON
                // body throws into the catch below.
                JSONObject status = new JSONObject(result).getJSONObject("status");
                // Only code "0" counts as deleted. The server's text is shown either way, with 0
                // passed to dialogInfo on success and 1 otherwise.
                boolean deleted = "0".equals(status.getString("code"));
                activity.dialogInfo(
                        AppLanguage.get(R.string.text_d93861bfcc92),
                        status.getString("text"),
                        deleted ? 0 : 1,
                        false,
                        false
                );
                if (deleted) {
                    // The name is removed from the spinner list and from each activity map keyed
                    // by it before the activity rebuilds the dependent UI.
                    portfolios.remove(portfolioName);
                    portfolioAdapter.notifyDataSetChanged();
                    activity.portfeleUser.remove(portfolioName);
                    activity.portfeleUserId_owner.remove(portfolioName);
                    activity.portfeleUserGrupowy.remove(portfolioName);
                    activity.portfeleUserSubportfel.remove(portfolioName);
                    activity.updatePortfolioManagementButtons();
                    activity.refreshPortfelMenu();
                }
                // Stays disabled when no portfolios remain.
                deleteButton.setEnabled(!portfolios.isEmpty());
            } catch (Exception e) {
                Log.e("UsunPortfel", "Invalid response", e);
                deleteButton.setEnabled(true);
                activity.dialogInfo(
                        AppLanguage.get(R.string.text_d93861bfcc92),
                        AppLanguage.get(R.string.text_c980e63e992e),
                        1,
                        false,
                        false
                );
            }
        }
    }
}
