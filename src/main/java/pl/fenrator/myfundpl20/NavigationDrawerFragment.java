/*
 * Builds and manages the app's side navigation drawer. After the fragment is attached it reads the
 * stored session id, fetches the user's portfolio and market lists from the remote service in a
 * background task, and rebuilds the drawer's views from the response. The fields portfele and
 * liczbaPortfeliUzytkownika hold the shared model: one row of labels and one visible count per
 * menu group. onCreate fills part of it with defaults, the parsed response fills the rest, and
 * updatePortfelList reads both. Item clicks store the chosen group and label on the host Start
 * activity and hand it a fragment to show, while the options menu and search box are rebuilt from
 * the activity's current group code and login state.
 */
package pl.fenrator.myfundpl20;

import android.app.ActionBar;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.legacy.app.ActionBarDrawerToggle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must be a Start activity that also implements NavigationDrawerCallbacks. onAttach casts
 * it to the callbacks interface and onCreate casts it to Start, and either cast fails with
 * ClassCastException otherwise. The host must also call setUp before any drawer opening, closing
 * or toggle handling can work.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Set only by setUp. It stays null until then, which is why isDrawerOpen, selectItem and
     * onCreateOptionsMenu check it before use.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * The drawer view inside the activity layout. isDrawerOpen and selectItem pass it to the
     * DrawerLayout to name which drawer to query or close.
     */
    private View mFragmentContainerView;
    /**
     * The container inside the inflated ScrollView. updatePortfelList empties it and adds every
     * header, group title and item row to it on each rebuild.
     */
    private LinearLayout mLinearLayout;
    private ScrollView mScrollView;

    /**
     * Typed reference to the host, assigned at the end of onCreate. That is after refresh() has
     * started the task, but onPostExecute runs on the main thread only after onCreate returns, so
     * the field is already set when the result is handled.
     */
    private Start activity;

    /**
     * Subscription state for the header. It is 0 after status code 0 and at the start of each
     * successful parse, 1 after status 4 and 2 after status 5. Only 0 adds the cockpit button, and
     * only 1 marks the subscription as not active.
     */
    private int accessOK = 0;
    /**
     * True after a response with status code 0, 4 or 5. It selects which header row
     * updatePortfelList builds: the full one with cockpit and logout buttons, or the short one.
     */
    private boolean loginOK = false;
    /**
     * Copied from dane.serviceAciveDate on every successful parse and shown in the subscription
     * line of the header.
     */
    private String accessDate = "";
    /**
     * Plan code from dane.serviceLevel. updatePortfelList maps "1" and "4" to Lite, "2" and "5" to
     * Standard, "3" and "6" to Pro, and "7" to Expert. Any other value gives an empty plan name.
     */
    private String accessLevel = "";

    /**
     * Written to the saved state in onSaveInstanceState and reported to the callbacks by
     * selectItem.
     */
    private int mCurrentSelectedPosition = 0;
    /**
     * Group titles indexed by group id. The same id selects the row of portfele and the slot of
     * liczbaPortfeliUzytkownika, and the click handler branches on it.
     */
    private String[] menuGroups;
    /**
     * Display order of group ids. The drawer shows options (0), own portfolios (1), public (6) and
     * subscribed (7) portfolios first, then the fixed lists 2, 3 and 4, and ends with group 5.
     */
    private int[] menuGroupsOrder;
    /**
     * Session id read by refresh() and sent as a query parameter with the portfolio request.
     */
    private String SesId = "";
    /**
     * Username read by refresh(). A "[tmp]" prefix on it adds the single register item to group 0
     * after status code 0.
     */
    private String username = "";

    /**
     * Label slots per group id, with row lengths that cap how many entries a group can hold: 1000
     * for groups 1, 6 and 7, 200 for groups 2 to 4, and 100 for groups 0 and 5. Slots past a
     * group's count may still hold labels from an earlier response, but they are never shown.
     */
    private String[][] portfele = {new String[100], new String[1000], new String[200], new String[200], new String[200],
            new String[100], new String[1000], new String[1000]};
    /**
     * Server ids of own portfolios, aligned by index with portfele[1]. They are written into the
     * activity's id maps and into the PortfelId click argument for group 1.
     */
    private String[] portfeleId = new String[1000];
    /**
     * Ids of public portfolios, aligned by index with portfele[6].
     */
    private String[] portfelePubId = new String[1000];
    /**
     * Ids of subscribed portfolios, aligned by index with portfele[7]. The click handler also
     * reads this array for every group other than 1 and 6.
     */
    private String[] portfeleSubId = new String[1000];
    /**
     * Group flag per own portfolio, aligned with portfele[1]. The value "1" appends " (G)" to the
     * drawer label.
     */
    private String[] portfeleGrupowy = new String[1000];
    private String[] konta = new String[1000];
    /**
     * Per-portfolio arrays of cash account names, indexed like portfele[1]. The list is cleared on
     * each response and handed to the activity as a copy after parsing.
     */
    List<String[]> kontaGot;
    List<String[]> kontaInv;
    /**
     * Category names. Each successful status-0 parse starts the list with an empty string and then
     * adds the server's names after it.
     */
    List<String> kategorie;
    /**
     * Number of visible entries per group id. A group with count 0 gets no title, and only slots 0
     * to count-1 are drawn. The defaults match the labels onCreate writes for groups 2, 4 and 5;
     * group 3 starts at 3, so it shows slots 0 to 2 until a response sets its count.
     */
    private int[] liczbaPortfeliUzytkownika;

    /**
     * Last query text passed on to a filter. onQueryTextChange skips a query equal to it, so the
     * same text is not applied twice.
     */
    private String prevQueryText = "";

    /**
     * Fragments are recreated through their public no-argument constructor, so this constructor
     * only fills the group tables.
     */
    public NavigationDrawerFragment() {
        menuGroups = new String[]{"Opcje", "Twoje portfele", "Polska", "Zagranica", "Fundusze", "Inne funkcje", "Portfele publiczne", "Portfele subskrybowane"};
        menuGroupsOrder = new int[]{0, 1, 6, 7, 2, 3, 4, 5, };
        liczbaPortfeliUzytkownika = new int[]{0, 0, 13, 3, 11, 10, 0, 0};
    }

    /**
     * Fragment lifecycle calls onAttach before onCreate, so mCallbacks is already set when
     * selectItem reports position 0. mDrawerLayout is still null here, so no drawer is closed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Select the default item.
        selectItem(mCurrentSelectedPosition);

        // Fixed labels for groups 2 to 5. A successful response overwrites groups 2, 3 and 4 from
        // its own lists. Group 5 keeps these labels, and its click handling relies on their order:
        // index 0 opens settings and index 9 shows the about screen.
        portfele[2][0] = "Indeksy";
        portfele[2][1] = "Akcje GPW";
        portfele[2][2] = "Akcje NC";
        portfele[2][3] = "Obligacje Catalyst";
        portfele[2][4] = "Kontrakty";
        portfele[2][5] = "Produkty strukturyzowane";
        portfele[2][6] = "Certyfikaty inwestycyjne";
        portfele[2][7] = "ETF";
        portfele[2][8] = "Skład WIG20";
        portfele[2][9] = "Skład WIG30";
        portfele[2][10] = "Skład mWIG40";
        portfele[2][11] = "Skład sWIG80";
        portfele[2][12] = "Wszystko z GPW";

        portfele[3][0] = "Indeksy zagraniczne";
        portfele[3][1] = "Waluty";
        portfele[3][2] = "Surowce";
        portfele[3][3] = "Kryptowaluty";

        portfele[4][0] = "OFE";
        portfele[4][1] = "Fundusze pieniężne";
        portfele[4][2] = "Fundusze papierów dłużnych";
        portfele[4][3] = "Fundusze ochrony kapitału";
        portfele[4][4] = "Fundusze stabilnego wzrostu";
        portfele[4][5] = "Fundusze zrównoważone";
        portfele[4][6] = "Fundusze akcji";
        portfele[4][7] = "Fundusze aktywnej alokacji";
        portfele[4][8] = "Fundusze surowców";
        portfele[4][9] = "Fundusze mieszane";
        portfele[4][10] = "Fundusze inne";

        portfele[5][0] = "Ustawienia";
        portfele[5][1] = "Dodaj portfel";
        portfele[5][2] = "Zarządzaj alertami";
        portfele[5][3] = "Wykup abonament Pro";
        portfele[5][4] = "DNA Rynków";
        portfele[5][5] = "fenrator.pl";
        portfele[5][6] = "Facebook";
        portfele[5][7] = "Oceń aplikację";
        portfele[5][8] = "Widget info";
        portfele[5][9] = "O aplikacji";


        // These lists must exist before refresh() starts the task, because onPostExecute clears
        // them first.
        kontaGot = new ArrayList<String[]>();
        kontaInv = new ArrayList<String[]>();
        kategorie = new ArrayList<String>();

        // Starts the fetch. The drawer stays empty until the result comes back and
        // updatePortfelList runs.
        refresh();

        // Assigned here rather than at attach time. Code that runs before this line, including
        // refresh(), uses getActivity() directly.
        activity = (Start) getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call the framework never calls onCreateOptionsMenu on this fragment, so the
        // group-dependent action items would not appear.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root of the layout is a ScrollView. Only its inner menuLayout is kept, because
        // updatePortfelList rebuilds all of its children.
        ScrollView rootView = (ScrollView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        mLinearLayout = (LinearLayout) rootView.findViewById(R.id.menuLayout);

        return rootView;
    }

    /**
     * Reads the session id and username from the named preferences file, then starts a new fetch.
     * onCreate and the refresh buttons in both header variants call it. Each call starts its own
     * task, and each result rebuilds the drawer again.
     */
    public void refresh() {
        SharedPreferences settings = getActivity().getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);

        this.SesId = settings.getString("SES_ID", "");
        this.username = settings.getString("USERNAME", "");

        setPortfele();
    }

    /**
     * Needs mDrawerLayout, so it only works after the host has called setUp.
     */
    public void openMenu() {
        getActivity().findViewById(R.id.navigation_drawer);
        mDrawerLayout.openDrawer(getActivity().findViewById(R.id.navigation_drawer));

    }

    /**
     * Rebuilds the whole drawer from the current fields: a header row chosen by loginOK, then each
     * group in menuGroupsOrder with its visible items. On the way it refills the activity's
     * portfolio lists and maps, and it finishes with setPortfeleList so the activity can use them.
     */
    private void updatePortfelList() {

        if (mLinearLayout != null) {
            mLinearLayout.removeAllViews();
        }

        // Converts dp to pixels by density, rounding half up. At density 2.0 a 42dp button gives
        // 42 * 2.0 + 0.5 = 84.5, which truncates to 84 px, and 15dp padding gives 30 px.
        float scale = getResources().getDisplayMetrics().density;

        ActionBar.LayoutParams btnLayoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        btnLayoutParams.setMargins(0, 0, 0, 0);
        btnLayoutParams.width = btnLayoutParams.height = (int) (42 * scale + 0.5f);

        Log.i("TAG", "accessOK " + accessOK);
        Log.i("TAG", "loginOK " + loginOK);

        LinearLayout l2;
        View v2;
        // The logged-in header has two rows. The first holds buttons, with cockpit and logout
        // added only here. The second holds the avatar, the decoded username and the subscription
        // line.
        if (loginOK) {

            //USER
            SharedPreferences settings = activity.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
            String avatarUsername = settings.getString("USERNAME", "");
            // The length check keeps substring(0, 5) from throwing on names shorter than five
            // characters. A "[tmp]" prefix replaces the name with a fixed label, and that label is
            // used for both the avatar request and the displayed name.
            if (avatarUsername.length() >= 5) {
                if (avatarUsername.substring(0, 5).equals("[tmp]")) avatarUsername = "Konto tymczasowe";
            }
            LinearLayout l3 = new LinearLayout(activity);
            l3.setOrientation(LinearLayout.HORIZONTAL);
            l3.setGravity(Gravity.CENTER);

            // An empty view with weight 1 and full size. It fills the spare width of the row, and
            // its padding sets the row's height.
            TextView uplink = new TextView(activity);
            uplink.setText("");
            uplink.setTextAppearance(activity, R.style.menuLogin);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            uplink.setLayoutParams(p);
            int top = (int) (15 * scale + 0.5f);
            int left = (int) (10 * scale + 0.5f);
            uplink.setPadding(left, top, 0, top);
            l3.addView(uplink);
            // The cockpit shortcut appears only when accessOK is 0, that is after status code 0.
            if (accessOK == 0) {
                ImageButton b = new ImageButton(activity);
                b.setImageResource(R.drawable.ic_action_kokpit);
                b.setLayoutParams(btnLayoutParams);
                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.showKokpit();
                    }
                });
                l3.addView(b);
            }
            {
                ImageButton b = new ImageButton(activity);
                b.setImageResource(R.drawable.ic_action_refresh);
                b.setLayoutParams(btnLayoutParams);
                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        refresh();
                    }
                });
                l3.addView(b);
            }
            {
                ImageButton b = new ImageButton(activity);
                b.setImageResource(R.drawable.ic_action_settings);
                b.setLayoutParams(btnLayoutParams);
                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.showPrefs();
                    }
                });
                l3.addView(b);
            }
            {
                ImageButton b = new ImageButton(activity);
                b.setImageResource(R.drawable.ic_action_home);
                b.setLayoutParams(btnLayoutParams);
                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.home();
                    }
                });
                l3.addView(b);
            }
            {
                ImageButton b = new ImageButton(activity);
                b.setImageResource(R.drawable.ic_action_dna);
                b.setLayoutParams(btnLayoutParams);
                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.showDNARynkow();
                    }
                });
                l3.addView(b);
            }
            {
                ImageButton b = new ImageButton(activity);
                b.setImageResource(R.drawable.ic_action_analizy);
                b.setLayoutParams(btnLayoutParams);
                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.showAnalizy();
                    }
                });
                l3.addView(b);
            }
            {
                ImageButton b = new ImageButton(activity);
                b.setImageResource(R.drawable.ic_action_forum);
                b.setLayoutParams(btnLayoutParams);
                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ((Start) getActivity()).showForum();
                    }
                });
                l3.addView(b);
            }
            {
                ImageButton b6 = new ImageButton(activity);
                b6.setImageResource(R.drawable.ic_action_logout);
                b6.setLayoutParams(btnLayoutParams);
                b6.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.dialogLogout();
                    }
                });
                l3.addView(b6);
            }
            mLinearLayout.addView(l3);

            // Second header row. Its minimum height and bottom padding are raw pixel values, not
            // scaled by density.
            l3 = new LinearLayout(activity);
            l3.setOrientation(LinearLayout.HORIZONTAL);
            l3.setGravity(Gravity.CENTER);
            l3.setMinimumHeight(130);
            l3.setPadding(0, 0, 0, 10);


            ImageView avatar = new ImageView(activity);
            // The avatar loads in the background and appears when the task finishes. If the
            // download or decode fails, the task hands null to setImageBitmap and the image stays
            // empty.
            new DownloadImageTask(avatar, avatarUsername).execute("http://fenrator.pl/getAvatar.php?u=" + avatarUsername);

            avatar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            avatar.setAdjustViewBounds(true);
            avatar.setPadding(left, 0, 0, 0);
            avatar.setMaxHeight(120);

            l3.addView(avatar);

            l2 = new LinearLayout(activity);
            l2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            l2.setOrientation(LinearLayout.VERTICAL);
            l2.setGravity(Gravity.LEFT);
            l2.setPadding(left, 0, 0, 0);
            // This call replaces the params set a few lines above. The name column takes the same
            // weight-1 params as the uplink view, so it fills the width left after the avatar.
            l2.setLayoutParams(p);

            TextView user = new TextView(activity);
            try {
                // Decodes percent escapes and turns '+' into a space for display. If the charset
                // name were rejected, the raw name would be shown instead.
                user.setText(URLDecoder.decode(avatarUsername, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                user.setText(avatarUsername);
            }

            user.setTextAppearance(activity, R.style.menuLogin);
            user.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            user.setPadding(left, 0, 0, 3);
            l2.addView(user);

            TextView accessText;
            accessText = new TextView(activity);

            String serviceLevelText = "";
            if (accessLevel.equals("1") || accessLevel.equals("4")) {
                serviceLevelText = "Lite";
            } else if (accessLevel.equals("2") || accessLevel.equals("5")) {
                serviceLevelText = "Standard";
            } else if (accessLevel.equals("3") || accessLevel.equals("6")) {
                serviceLevelText = "Pro";
            } else if (accessLevel.equals("7")) {
                serviceLevelText = "Expert";
            }

            // The activity's text is cleared first, so a state outside 0, 1 and 2 leaves it empty.
            activity.abonament = "";
            Log.i("TAG", "accessOK " + accessOK);
            // States 0 and 2 produce the same text and both set abonamentOK to true; they differ
            // only in text style. State 1 shows the lapse date and sets abonamentOK to false,
            // which hides item 1 of "Inne funkcje" in the loop below.
            if (accessOK == 0) {
                activity.abonament = "Twój abonament: " + serviceLevelText + " (wygasa: " + accessDate + ")";
                accessText.setText(activity.abonament);
                accessText.setTextAppearance(activity, R.style.menuAboOK);
                activity.abonamentOK = true;
            } else if (accessOK == 2) {
                activity.abonament = "Twój abonament: " + serviceLevelText + " (wygasa: " + accessDate + ")";
                accessText.setText(activity.abonament);
                accessText.setTextAppearance(activity, R.style.menuAboKO);
                activity.abonamentOK = true;
            } else if (accessOK == 1) {
                activity.abonament = "Twój abonament wygasł " + accessDate;
                accessText.setText(activity.abonament);
                accessText.setTextAppearance(activity, R.style.menuAboKO);
                activity.abonamentOK = false;
            }

            Log.i("NDF abonamentOK", activity.abonamentOK.toString());
            // Stores the flag under "ABOOK" in the same settings file. commit() writes
            // synchronously on the main thread.
            SharedPreferences.Editor preferencesEditor = settings.edit();
            preferencesEditor.putBoolean("ABOOK", activity.abonamentOK);
            preferencesEditor.commit();

            accessText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            l2.addView(accessText);
            l3.addView(l2);

            mLinearLayout.addView(l3);
        } else {
            LinearLayout l3 = new LinearLayout(activity);
            TextView uplink = new TextView(activity);
            uplink.setText("");
            uplink.setTextAppearance(activity, R.style.menuLogin);
            uplink.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            int top = (int) (15 * scale + 0.5f);
            int left = (int) (10 * scale + 0.5f);
            uplink.setPadding(left, top, 0, top);
            l3.addView(uplink);
            {
                ImageButton b = new ImageButton(activity);
                b.setImageResource(R.drawable.ic_action_refresh);
                b.setLayoutParams(btnLayoutParams);
                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        refresh();
                    }
                });
                l3.addView(b);
            }
            {
                ImageButton b = new ImageButton(activity);
                b.setImageResource(R.drawable.ic_action_settings);
                b.setLayoutParams(btnLayoutParams);
                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.showPrefs();
                    }
                });
                l3.addView(b);
            }
            {
                ImageButton b = new ImageButton(activity);
                b.setImageResource(R.drawable.ic_action_home);
                b.setLayoutParams(btnLayoutParams);
                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.home();
                    }
                });
                l3.addView(b);
            }
            {
                ImageButton b = new ImageButton(activity);
                b.setImageResource(R.drawable.ic_action_dna);
                b.setLayoutParams(btnLayoutParams);
                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.showDNARynkow();
                    }
                });
                l3.addView(b);
            }
            {
                ImageButton b = new ImageButton(activity);
                b.setImageResource(R.drawable.ic_action_analizy);
                b.setLayoutParams(btnLayoutParams);
                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.showAnalizy();
                    }
                });
                l3.addView(b);
            }
            {
                ImageButton b = new ImageButton(activity);
                b.setImageResource(R.drawable.ic_action_forum);
                b.setLayoutParams(btnLayoutParams);
                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ((Start) getActivity()).showForum();
                    }
                });
                l3.addView(b);
            }
            mLinearLayout.addView(l3);
        }

        // The activity's lists are rebuilt from scratch on every call. The id and group maps
        // filled below are keyed by label, so a later portfolio with the same name overwrites the
        // earlier entry.
        activity.portfeleUser.clear();
        activity.portfeleNotowania.clear();
        for (int idPozycji : menuGroupsOrder) {

            String pozycja = menuGroups[idPozycji];
            Log.i("TAG", "Do menuGorup:" + pozycja + " menuGorupOrder: " + idPozycji + " liczba: " + liczbaPortfeliUzytkownika[idPozycji]);

            l2 = new LinearLayout(activity);
            l2.setOrientation(LinearLayout.VERTICAL);

            // Groups with count 0 are skipped completely, including their title and divider. For
            // example, after a connection error groups 1 to 4 are hidden.
            if (liczbaPortfeliUzytkownika[idPozycji] > 0) {
                {
                    TextView nagloweklink = new TextView(activity);
                    nagloweklink.setText(AppStrings.label(pozycja));
                    nagloweklink.setTextAppearance(activity, R.style.menuItemGroup);
                    int top = (int) (10 * scale + 0.5f);
                    int left = (int) (10 * scale + 0.5f);
                    int dol = (int) (4 * scale + 0.5f);

                    nagloweklink.setPadding(left, top, 0, dol);
                    l2.addView(nagloweklink);
                }

                {
                    // The divider under a group title is 4 raw pixels tall and not scaled by
                    // density.
                    v2 = new View(activity);
                    v2.setBackgroundResource(android.R.color.black);
                    v2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 4));
                    l2.addView(v2);
                }

                mLinearLayout.addView(l2);

                int i = 0;
                // The loop walks every slot of the row, up to 1000, while i keeps the slot index.
                // The condition below admits only slots below the group's count, with the extra
                // rules for group 5.
                for (String element : portfele[idPozycji]) {

                    // In "Inne funkcje" items 1-3 are shown only to logged users (item 1 also needs an active subscription)
                    if ((i < liczbaPortfeliUzytkownika[idPozycji] && pozycja != "Inne funkcje") ||
                            (i < liczbaPortfeliUzytkownika[idPozycji] && (i == 0 || i > 3) && pozycja == "Inne funkcje") ||
                            (i < liczbaPortfeliUzytkownika[idPozycji] && (i == 2 || i == 3) && activity.logged && pozycja == "Inne funkcje") ||

                            (i < liczbaPortfeliUzytkownika[idPozycji] && i == 1 && activity.logged && activity.abonamentOK && pozycja == "Inne funkcje")) {

                        String grupowyInfo = "";
                        // Only portfolio groups 1, 6 and 7 register their labels as user
                        // portfolios. Only group 1 also records the owner id and its real group
                        // flag; public and subscribed portfolios are always stored with flag "0".
                        if (pozycja == "Twoje portfele" ||
                                idPozycji == 6 ||
                                idPozycji == 7) {

                            activity.portfeleUser.add(element);

                            if (pozycja == "Twoje portfele") {
                                activity.portfeleUserId.put(element, portfeleId[i]);
                                activity.portfeleUserId_owner.put(element, portfeleId[i]);
                                activity.portfeleUserGrupowy.put(element, portfeleGrupowy[i]);
                            } else if (idPozycji == 6) {
                                activity.portfeleUserId.put(element, portfelePubId[i]);
                                activity.portfeleUserGrupowy.put(element, "0");
                            } else {
                                activity.portfeleUserId.put(element, portfeleSubId[i]);
                                activity.portfeleUserGrupowy.put(element, "0");
                            }
                            if (pozycja == "Twoje portfele" && portfeleGrupowy[i].equals("1")) {
                                grupowyInfo = " (G)";
                            }
                        }

                        // Market list groups 2, 3 and 4 record their labels with the group id as a
                        // string, so the activity can look up which list a label came from.
                        if (pozycja == "Polska" || pozycja == "Zagranica" || pozycja == "Fundusze") {
                            activity.portfeleNotowania.add(element);
                            activity.portfeleNotowaniaGroup.put(element, "" + idPozycji);
                        }
                        Log.i("TAG", "add Portfel : " + element + " Grupowy :" + portfeleGrupowy[i]);

                        LinearLayout l1 = new LinearLayout(activity);
                        l1.setOrientation(LinearLayout.VERTICAL);

                        TextView pleft = new TextView(activity);
                        pleft.setText(AppStrings.label(element) + grupowyInfo);
                        pleft.setTextAppearance(activity, R.style.menuItem);
                        pleft.setBackgroundResource(R.drawable.list_selector);

                        // This gives 15dp left padding and 4dp top and bottom padding. The
                        // variable names do not follow the order of setPadding's arguments.
                        int top = (int) (15 * scale + 0.5f);
                        int left = (int) (4 * scale + 0.5f);
                        pleft.setPadding(top, left, 0, left);

                        // Group 1 reads portfeleId and group 6 reads portfelePubId. Every other
                        // group, including the fixed lists, reads portfeleSubId at the same index.
                        String PortfelId = "";
                        if (idPozycji == 1) {
                            PortfelId = portfeleId[i];
                        } else if (idPozycji == 6) {
                            PortfelId = portfelePubId[i];
                        } else {
                            PortfelId = portfeleSubId[i];
                        }

                        final String finalPortfelId = PortfelId;

                        // Copied into a final local so the click listener keeps the slot index
                        // this row was built for, not the loop's last value.
                        final int idItem = i;
                        // Chooses a fragment and a back-stack flag from the group id and item
                        // index, fills the argument bundle, and records the selection on the
                        // activity. The fragment is switched only when one was chosen. Items that
                        // only call the activity or start an external intent leave fragment null,
                        // so the drawer stays open.
                        pleft.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Fragment fragment = null;
                                boolean addBackStack = true;
                                // "about" is the default tag. Group 5 item 9 relies on it because
                                // that branch does not set cur.
                                String cur = "about"; // current fragment name


                                // In group 0 the first item changes meaning with the last
                                // response. It is login after errors or an unknown status,
                                // register for a temporary account, and the subscription offer
                                // after status 4 or 5, so the branch matches on the label text.
                                if (idPozycji == 0) {
                                    if (idItem == 0) {
                                        addBackStack = false;
                                        if (element.equals("Zaloguj się")) {
                                            fragment = new Login();
                                            cur = "login";
                                        } else if (element.equals("Zarejestruj się")) {
                                            fragment = new Register();
                                            cur = "login";
                                        } else {
                                            fragment = new WykupAbonament();
                                            cur = "wykupAb";
                                        }
                                    } else if (idItem == 1) {
                                        addBackStack = false;
                                        fragment = new Register();
                                        cur = "reg";
                                    } else {
                                        activity.odswiezMenu();
                                        cur = "";
                                    }
                                } else if (idPozycji == 1) {
                                    Log.i("PortfelPager", "b");
                                    fragment = new PortfelPager();
                                    cur = element;
                                } else if (idPozycji == 6 || idPozycji == 7) {
                                    fragment = new PortfelPubPager();
                                    cur = element;
                                } else if (idPozycji == 2 || idPozycji == 3 || idPozycji == 4) {

                                    fragment = new NotowaniaView();
                                    cur = element;
                                } else if (idPozycji == 5) {

                                    if (idItem == 0) {
                                        activity.showPrefs();
                                    }
                                    if (idItem == 1) {
                                        addBackStack = false;
                                        fragment = new DodajPortfel();
                                        cur = "dodajPortfel";
                                    }
                                    if (idItem == 2) {
                                        addBackStack = false;
                                        fragment = new AlertyView();
                                        cur = "alerty";
                                    }
                                    if (idItem == 3) {
                                        fragment = new WykupAbonament();
                                        cur = "alerty";
                                        addBackStack = false;
                                    }
                                    if (idItem == 4) {
                                        addBackStack = false;
                                        fragment = new DNARynkowView();
                                        cur = "DNARynkow";
                                    }
                                    // Items 5, 6 and 7 hand a URI to another app through
                                    // ACTION_VIEW and leave fragment null. Item 7 uses a market:
                                    // URI aimed at this package.
                                    if (idItem == 5) {
                                        Uri uri = Uri.parse("http://www.fenrator.pl");
                                        Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(likeIng);
                                    }
                                    //FB
                                    if (idItem == 6) {
                                        Uri uri = Uri.parse("http://www.facebook.com/myfundpl");
                                        Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(likeIng);
                                    }
                                    if (idItem == 7) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=pl.fenrator.myfundpl20"));
                                        startActivity(intent);
                                    }
                                    if (idItem == 8) {

                                        addBackStack = false;
                                        fragment = new AboutWidgetFragment();
                                        cur = "about";
                                    }
                                    if (idItem == 9) {

                                        addBackStack = false;
                                        fragment = new AboutFragment();
                                    }

                                } else {
                                    Log.i("PortfelPager", "a");
                                    fragment = new PortfelPager();
                                    cur = element;
                                }

                                // Title and portfolio name are both the clicked label, and the
                                // ticker is empty, for every item.
                                Bundle args = new Bundle();
                                args.putString(Start.CUR_PAGE_TITLE, element);
                                args.putString(Start.CUR_PAGE_PORTFEL, element);
                                args.putString(Start.CUR_PAGE_TICKER, "");

                                args.putString(Start.CUR_PAGE_PORTFELID, finalPortfelId);

                                activity.portfel = element;
                                // Group 5 items get their own page group codes. Items 0 and 2 give
                                // "9", 1 gives "12", 3 gives "13", 4 gives "15", 8 gives "10" and
                                // 9 gives "11", while 5 to 7 keep "-1". activity.grupa is set to
                                // "5" for all of them.
                                String grupowyValue = "-1";
                                if (idPozycji == 0) {
                                    args.putString(Start.CUR_PAGE_GROUP, "-1");
                                    activity.grupa = "-1";
                                } else if (idPozycji == 5) {

                                    switch (idItem) {
                                        //USTAWIENIA - 9
                                        case 0:
                                        case 2:
                                            grupowyValue = "9";
                                            break;
                                        case 1:
                                            grupowyValue = "12";
                                            break;
                                        case 3:
                                            grupowyValue = "13";
                                            break;
                                        case 4:
                                            grupowyValue = "15";
                                            break;
                                        case 8:
                                            grupowyValue = "10";
                                            break;
                                        case 9:
                                            grupowyValue = "11";
                                            break;

                                    }
                                    args.putString(Start.CUR_PAGE_GROUP, "" + grupowyValue);
                                    activity.grupa = "" +idPozycji;
                                } else {
                                    // For groups 1 to 4, 6 and 7 the page group code is the group
                                    // id, so clicking a "Fundusze" item stores "4" both in the
                                    // bundle and on the activity.
                                    args.putString(Start.CUR_PAGE_GROUP, "" + idPozycji);
                                    activity.grupa = ""+idPozycji;
                                }
                                // Runs even when no fragment follows, so the activity's selection
                                // also moves for external-intent and settings items.
                                activity.setSelected(v);


                                // setArguments runs before switchFragment so the new fragment can
                                // read the bundle once it is created.
                                if (fragment != null) {
                                    fragment.setArguments(args);
                                    mDrawerLayout.closeDrawers();
                                    activity.switchFragment(fragment, addBackStack, cur);
                                }
                            }
                        });
                        l1.addView(pleft);

                        mLinearLayout.addView(l1);
                    }
                    i++;
                }
            }
        }
        // Called after both activity lists are refilled, so the activity sees this rebuild's
        // lists.
        activity.setPortfeleList();

    }

    /**
     * Returns false before setUp, because mDrawerLayout is still null then.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Uses the activity field, so setUp must run after this fragment's onCreate.
        mFragmentContainerView = activity.findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        mScrollView = (ScrollView) drawerLayout.findViewById(R.id.left_drawer);

        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        ActionBar actionBar = getActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // The toggle links the action bar home button to the drawer. onOptionsItemSelected and
        // onConfigurationChanged forward to it, so both need setUp to have run first.
        mDrawerToggle = new ActionBarDrawerToggle(
                activity,                    /* host Activity */
                mDrawerLayout,                    /* DrawerLayout object */
                R.drawable.ic_drawer,             /* nav drawer image to replace 'Up' caret */
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // A drawer event can arrive after the fragment is detached. Returning early skips
                // the call on the activity field at that point.
                if (!isAdded()) {
                    return;
                }

                // Rebuilding the menu while the drawer is open leaves it empty, because
                // onCreateOptionsMenu inflates nothing then. Opening the drawer hides the action
                // items and closing it brings them back.
                activity.invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                activity.invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // Sync the toggle's indicator once the layout has been posted.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Records the position, closes the drawer if setUp has run, and reports the position to the
     * host if it is still attached.
     */
    private void selectItem(int position) {
        mCurrentSelectedPosition = position;

        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so selectItem does not call into an activity that is no longer attached.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The selected position is written to the saved state under STATE_SELECTED_POSITION.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Items are built only when the drawer is set up and closed. In every other case the menu
        // stays empty.
        if (mDrawerLayout != null && !isDrawerOpen()) {

            // A null group code is filled by activity.getSettings before it is compared. The
            // branches below call equals on it.
            if (activity.grupa == null) {
                activity.getSettings();
            }

            String grupa = activity.grupa;
            Boolean logged = activity.logged;
            Log.i("tag", "onCreateOptionsMenu grupa=" + grupa);
            Boolean addSearch = false;

            // Codes for settings-type and login pages get only the plain logged or logged-out
            // menu. "-1" comes from group 0 clicks and "9" to "13" from group 5 clicks.
            if (grupa.equals("-1") || grupa.equals("") || grupa.equals("9") || grupa.equals("10") || grupa.equals("11") || grupa.equals("12") || grupa.equals("13")) {
                if (!logged) {
                    inflater.inflate(R.menu.logout, menu);
                } else {
                    inflater.inflate(R.menu.logged, menu);
                }
            } else if (grupa.equals("5")) {
                if (activity.postionTab == 0 || activity.postionTab == 3) {
                    if (!logged) {
                        inflater.inflate(R.menu.refresh_login_walor, menu);
                    } else {
                        if (activity.abonamentOK) {
                            inflater.inflate(R.menu.refresh_logged_walor, menu);
                        } else {
                            inflater.inflate(R.menu.refresh_logged_walor_no_abo, menu);
                        }
                    }
                } else {
                    addSearch = true;
                    if (!logged) {
                        inflater.inflate(R.menu.search_logout, menu);
                    } else {
                        inflater.inflate(R.menu.search_logged, menu);
                    }
                }
            } else if (grupa.equals("6")) {
                if (!logged) {
                    inflater.inflate(R.menu.logout, menu);
                } else {
                    inflater.inflate(R.menu.logged, menu);
                }
            } else if (grupa.equals("7")) {
                if (!logged) {
                    inflater.inflate(R.menu.logout, menu);
                } else {
                    inflater.inflate(R.menu.logged, menu);
                }
            } else if (grupa.equals("8")) {
                if (!logged) {
                    inflater.inflate(R.menu.logout, menu);
                } else {
                    inflater.inflate(R.menu.search_sort_refresh_logged, menu);
                    addSearch = true;
                }
            } else if (grupa.equals("15")) {
                if (!logged) {
                    inflater.inflate(R.menu.search_refresh_logout, menu);
                } else {
                    inflater.inflate(R.menu.search_refresh_logged, menu);
                    addSearch = true;
                }
            } else if (grupa.equals("16")) {
                if (!logged) {
                    inflater.inflate(R.menu.search_refresh_logout, menu);
                } else {
                    inflater.inflate(R.menu.search_refresh_logged, menu);
                    addSearch = true;
                }
            } else if (grupa.equals("17") || grupa.equals("18")) {
                if (!logged) {
                    inflater.inflate(R.menu.search_refresh_logout, menu);
                } else {
                    inflater.inflate(R.menu.search_refresh_logged, menu);
                    addSearch = true;
                }
            } else if (grupa.equals("19")) {
                if (!logged) {
                    inflater.inflate(R.menu.logout, menu);
                } else {
                    inflater.inflate(R.menu.logged, menu);
                    addSearch = true;
                }
            } else {
                if (!logged) {
                    if (activity.postionTab == 0 || !grupa.equals("1")) {
                        addSearch = true;
                        inflater.inflate(R.menu.search_sort_refresh_logout, menu);
                    } else {
                        inflater.inflate(R.menu.refresh_logout, menu);
                    }
                } else {

                    if (activity.postionTab == 0 || !grupa.equals("1")) {
                        addSearch = true;
                        inflater.inflate(R.menu.search_sort_refresh_logged, menu);
                    } else {
                        inflater.inflate(R.menu.refresh_logged, menu);
                    }
                }
            }

            // Only menus flagged with addSearch are expected to contain action_search. If it is
            // missing, the null dereference is caught below and the menu stays without listeners.
            if (addSearch) {
                SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
                try {
                    MenuItem searchItem = menu.findItem(R.id.action_search);
                    SearchView searchView = (SearchView) searchItem.getActionView();
                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            return true;
                        }

                        @Override
                        public boolean onQueryTextChange(String query) {

                            // onQueryTextChange fires for every edit, including the empty text set
                            // at the end of this block. The comparison turns repeats into no-ops.
                            if (!query.equals(prevQueryText)) {
                                prevQueryText = query;

                                // Routes by the group code stored in the shown fragment's own
                                // arguments, not by activity.grupa. Each code must match the
                                // fragment class it is cast to. For example, "17" and "19" both go
                                // to ForumView.
                                Fragment fragment = activity.getLastFragment();
                                Bundle args = fragment.getArguments();
                                String grupa = (String) args.getCharSequence(Start.CUR_PAGE_GROUP);

                                Log.i("tag", "onCreateOptionsMenu grupa= 2 " + grupa);
                                if (grupa.equals("2") || grupa.equals("3") || grupa.equals("4")) {
                                    NotowaniaView noww = (NotowaniaView) fragment;
                                    noww.setFilter(query);
                                } else if (grupa.equals("5")) {
                                    WalorPager walor = (WalorPager) fragment;
                                    walor.setFilter(query);
                                } else if (grupa.equals("1")) {
                                    PortfelPager walor = (PortfelPager) fragment;
                                    walor.setFilter(query);
                                } else if (grupa.equals("8")) {
                                    AlertyView walor = (AlertyView) fragment;
                                    walor.setFilter(query);
                                } else if (grupa.equals("14")) {
                                    KokpitView walor = (KokpitView) fragment;
                                    walor.setFilter(query);
                                } else if (grupa.equals("15")) {
                                    DNARynkowView walor = (DNARynkowView) fragment;
                                    walor.setFilter(query);
                                } else if (grupa.equals("16")) {
                                    AnalizyView walor = (AnalizyView) fragment;
                                    walor.setFilter(query);
                                } else if (grupa.equals("17") || grupa.equals("19")) {
                                    ForumView walor = (ForumView) fragment;
                                    walor.setFilter(query);
                                } else if (grupa.equals("18")) {
                                    ForumTopicView walor = (ForumTopicView) fragment;
                                    walor.setFilter(query);
                                }
                            }
                            return true;
                        }
                    });

                    // When the search field loses focus, the soft keyboard is hidden using that
                    // field's window token.
                    searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {

                            if (!hasFocus) {
                                InputMethodManager imm = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            }
                        }

                    });

                    // Clears the text without submitting it. The resulting change event resets the
                    // filter only if the last query was not empty.
                    searchView.setQuery("", false);
                } catch (Exception e) {
                }

            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button press to open or close the drawer. Every other item
        // goes to the default handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private ActionBar getActionBar() {
        return activity.getActionBar();
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }


    /**
     * The indeterminate progress indicator stays visible until onPostExecute turns it off.
     */
    private void setPortfele() {
        getActivity().setProgressBarIndeterminateVisibility(true);
        new SetPortfele().execute("");
    }

    private class SetPortfele extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
        }

        /**
         * Returns the response body with its lines joined without separators. A non-200 status
         * returns a "<LoginError>" text and any exception returns "<Error>" plus its message.
         * onPostExecute picks its branch from these prefixes.
         */
        protected String doInBackground(String... urls) {
            String retcod = "";
            StringBuilder builder = new StringBuilder();

            // The session id is appended as a query parameter, and the address passes through
            // AppLanguage.apiUrl before the request is built.
            String url = "https://fenrator.pl/mobileAppPortfele_v11.php?SesId=" + SesId;
            HttpGet httpGet = new HttpGet(AppLanguage.apiUrl(url));
            Log.i("GetPortfele", "url=" + url);
            HttpClient client = new DefaultHttpClient();

            try {

                HttpResponse respText = client.execute(httpGet);

                int statusCode = respText.getStatusLine().getStatusCode();
                if (statusCode == 200) {
                    HttpEntity entity = respText.getEntity();
                    InputStream content = entity.getContent();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    reader.close();

                } else {
                    retcod = "<LoginError> Błąd połączenia z serwisem fenrator.pl ";
                    return retcod;
                }

            } catch (ClientProtocolException e) {
                retcod = "<Error> " + e.getMessage();
                return retcod;
            } catch (IOException e) {
                retcod = "<Error> " + e.getMessage();
                return retcod;
            } catch (Exception e) {
                retcod = "<Error> " + e.getMessage();
                return retcod;
            } finally {
                // Runs on every exit, including the early error returns, so the client's
                // connections are always released.
                client.getConnectionManager().shutdown();
            }


            retcod = builder.toString();
            return retcod;
        }

        /**
         * Runs on the main thread. It resets the account and category lists, then rebuilds the
         * model according to the result type: connection error, other error, JSON body or empty
         * body.
         */
        protected void onPostExecute(String result) {

            Log.i("ListaPortfeli ", result);

            kontaGot.clear();
            kontaInv.clear();
            kategorie.clear();

            try {
                // getActivity() returns null once the fragment is detached. The try keeps that
                // failure from stopping the rest of the handler.
                getActivity().setProgressBarIndeterminateVisibility(false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }


            // Fallback after a non-200 response: group 0 gets login, register and refresh, and the
            // portfolio and market groups are emptied. Group 5 keeps its count, so "Inne funkcje"
            // still shows.
            if (result.startsWith("<LoginError>", 0)) //blad polaczenia
            {

                String title = "Aktualizacja portfeli";
                String komunikat = "Błąd połączenia z serwisem fenrator.pl\nSpróbuj odświeżyć za chwilę!";
                activity.dialogInfo(title, komunikat, 1, false, false);

                portfele[0][0] = "Zaloguj się";
                portfele[0][1] = "Zarejestruj się";
                portfele[0][2] = "Odśwież";

                liczbaPortfeliUzytkownika[0] = 3;
                liczbaPortfeliUzytkownika[1] = 0;
                liczbaPortfeliUzytkownika[2] = 0;
                liczbaPortfeliUzytkownika[3] = 0;
                liczbaPortfeliUzytkownika[4] = 0;

                liczbaPortfeliUzytkownika[6] = 0;
                liczbaPortfeliUzytkownika[7] = 0;


                activity.logged = false;

                updatePortfelList();

            } else if (result.startsWith("<Error>"))//blad inny
            {

                String title = "Aktualizacja portfeli";
                String komunikat = "Brak połączenia z fenrator.pl!\nSprawdź czy masz włączoną transmisję danych.\nSpróbuj odświeżyć za chwilę!";
                activity.dialogInfo(title, komunikat, 1, false, false);

                portfele[0][0] = "Zaloguj się";
                portfele[0][1] = "Zarejestruj się";
                portfele[0][2] = "Odśwież";

                liczbaPortfeliUzytkownika[0] = 3;
                liczbaPortfeliUzytkownika[1] = 0;
                liczbaPortfeliUzytkownika[2] = 0;
                liczbaPortfeliUzytkownika[3] = 0;
                liczbaPortfeliUzytkownika[4] = 0;

                liczbaPortfeliUzytkownika[6] = 0;
                liczbaPortfeliUzytkownika[7] = 0;

                activity.logged = false;
                updatePortfelList();

            } else if (result.length() != 0) { //sukces

                try {

                    Log.i("TAG", "result" + result);
                    JSONObject root = new JSONObject(result);
                    JSONObject Status = root.getJSONObject("status");

                    String StatusCode = Status.getString("code");
                    String StatusText = Status.getString("text");

                    JSONObject Dane = root.getJSONObject("dane");

                    // Reset before the status branches, so an unrecognised code leaves loginOK
                    // false and gives the logged-out header.
                    accessOK = 0;
                    loginOK = false;

                    accessDate = Dane.getString("serviceAciveDate");
                    accessLevel = Dane.getString("serviceLevel");

                    // Each push setting is on only when its value is the string "1". Both are
                    // written to the default shared preferences, not to the named settings file.
                    Boolean espi = Dane.getString("push_espi").equals("1");
                    Boolean alerty = Dane.getString("push_alerty").equals("1");

                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                    SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
                    preferencesEditor.putBoolean("odswiezanie_espi", espi);
                    preferencesEditor.putBoolean("odswiezanie_alerty", alerty);
                    preferencesEditor.commit();

                    JSONArray portfeleList = null;
                    JSONArray polskaList = null;
                    JSONArray zagranicaList = null;
                    JSONArray fundusze = null;
                    JSONArray portfelePublic = null;
                    JSONArray portfeleSubskrybowane = null;
                    JSONArray kategorieText = null;

                    Log.i("TAG", "code " + StatusCode);

                    // Code 0 is a logged-in account with an active subscription. Own portfolios,
                    // their accounts and the categories are read only in this branch.
                    if (StatusCode.equals("0")) {

                        try {
                            portfeleList = root.getJSONArray("portfele");
                        } catch (JSONException e) {
                            //ignore
                        }

                        try {
                            kategorieText = root.getJSONArray("kategorie");

                        } catch (JSONException e) {
                            //ignore
                        }

                        Log.i("kategorie:", String.valueOf(kategorieText));

                        // The empty first entry shifts every server category down by one. For
                        // example, with categories A and B the list is "", A, B.
                        kategorie.add("");
                        if (kategorieText != null) {
                            String[] k = new String[kategorieText.length()];
                            for (int j = 0; j < kategorieText.length() && j < 1000; j++) {
                                JSONObject k1 = kategorieText.getJSONObject(j);
                                String nazwa = k1.getString("nazwa");
                                String id = k1.getString("id");

                                kategorie.add(nazwa);

                                Log.i("kategorie:", nazwa);
                            }
                        }

                        accessOK = 0;
                        loginOK = true;

                        liczbaPortfeliUzytkownika[0] = 0;

                        // With code 0, group 0 is empty unless the username has the temporary
                        // prefix, in which case it holds only the register item.
                        if (username.length() >= 5) {
                            if (username.substring(0, 5).equals("[tmp]")) {
                                portfele[0][0] = "Zarejestruj się";
                                liczbaPortfeliUzytkownika[0] = 1;
                            }
                        }
                        if (portfeleList != null) {
                            int k;
                            // The bound of 1000 matches the length of portfele[1] and the id
                            // arrays. After the loop, k is the number of portfolios read. For
                            // example, 3 portfolios leave k at 3, so slots 0 to 2 are shown.
                            for (k = 0; k < portfeleList.length() && k < 1000; k++) {
                                JSONObject c = portfeleList.getJSONObject(k);
                                portfele[1][k] = c.getString("nazwa");
                                portfeleId[k] = c.getString("id");
                                portfeleGrupowy[k] = c.getString("grupa");


                                JSONArray gotList = null;
                                JSONArray invList = null;

                                try {
                                    gotList = c.getJSONArray("kontaGot");
                                } catch (JSONException e) {
                                    //ignore
                                }
                                try {
                                    invList = c.getJSONArray("kontaInv");
                                } catch (JSONException e) {
                                    //ignore
                                }

                                Log.i("Konta:", "Gotowkowe");

                                if (gotList != null) {

                                    String[] k2 = new String[gotList.length()];

                                    for (int j = 0; j < gotList.length() && j < 1000; j++) {
                                        JSONObject k1 = gotList.getJSONObject(j);
                                        String nazwa = k1.getString("nazwa");
                                        String id = k1.getString("id");


                                        k2[j] = nazwa;
                                        Log.i("KontoGot:", "nazwa: " + nazwa + " id: " + id);

                                    }
                                    // Inserting at index k keeps kontaGot aligned with portfolio
                                    // index k. Earlier portfolios without a "kontaGot" array get
                                    // an empty array.
                                    while (kontaGot.size() < k) {
                                        kontaGot.add(new String[0]);
                                    }
                                    kontaGot.add(k, k2);
                                }
                                Log.i("Konta:", "Inwestycyjne");

                                if (invList != null) {

                                    String[] k2 = new String[invList.length()];

                                    for (int j = 0; j < invList.length() && j < 1000; j++) {
                                        JSONObject k1 = invList.getJSONObject(j);
                                        String nazwa = k1.getString("nazwa");
                                        String id = k1.getString("id");

                                        k2[j] = nazwa;
                                        Log.i("KontoInv:", "nazwa: " + nazwa + " id: " + id);
                                    }

                                    while (kontaInv.size() < k) {
                                        kontaInv.add(new String[0]);
                                    }
                                    kontaInv.add(k, k2);
                                }

                                Log.i("TAG", "porftel: " + c.getString("nazwa"));
                            }

                            liczbaPortfeliUzytkownika[1] = k;
                        } else {
                            liczbaPortfeliUzytkownika[1] = 0;
                        }


                        Toast.makeText(activity, "Portfele użytkownika odświeżone!", Toast.LENGTH_SHORT).show();
                        activity.logged = true;
                    } else if (StatusCode.equals("4")) {
                        portfele[0][0] = "Wykup abonament Pro";

                        liczbaPortfeliUzytkownika[0] = 1;
                        liczbaPortfeliUzytkownika[1] = 0;

                        if (activity.firstToday) {
                            activity.dialogInfo("Logowanie", StatusText, 1, false, false);
                        }

                        accessOK = 1;
                        loginOK = true;
                        accessDate = Dane.getString("serviceAciveDate");
                        accessLevel = Dane.getString("serviceLevel");

                        activity.logged = true;

                    } else if (StatusCode.equals("5")) {
                        portfele[0][0] = "Wykup abonament Pro";

                        liczbaPortfeliUzytkownika[0] = 1;
                        liczbaPortfeliUzytkownika[1] = 0;

                        if (activity.firstToday) {
                            activity.dialogInfo("Logowanie", StatusText, 1, false, false);
                        }

                        accessOK = 2;
                        loginOK = true;
                        accessDate = Dane.getString("serviceAciveDate");
                        accessLevel = Dane.getString("serviceLevel");

                        activity.logged = true;

                    } else {
                        portfele[0][0] = "Zaloguj się";
                        portfele[0][1] = "Zarejestruj się";

                        liczbaPortfeliUzytkownika[0] = 2;
                        liczbaPortfeliUzytkownika[1] = 0;

                        activity.logged = false;
                    }


                    // These three arrays are required: a missing key throws. Their loops have no
                    // length cap, so a list longer than its row (200) throws
                    // ArrayIndexOutOfBounds, and the drawer is not rebuilt.
                    polskaList = root.getJSONArray("polska");

                    for (int k = 0; k < polskaList.length(); k++) {
                        portfele[2][k] = polskaList.getString(k);
                    }
                    liczbaPortfeliUzytkownika[2] = polskaList.length();

                    zagranicaList = root.getJSONArray("zagranica");

                    for (int k = 0; k < zagranicaList.length(); k++) {
                        portfele[3][k] = zagranicaList.getString(k);
                    }
                    liczbaPortfeliUzytkownika[3] = zagranicaList.length();

                    fundusze = root.getJSONArray("fundusze");

                    for (int k = 0; k < fundusze.length(); k++) {
                        portfele[4][k] = fundusze.getString(k);
                    }
                    liczbaPortfeliUzytkownika[4] = fundusze.length();

                    //Portfele Publiczne
                    try {
                        portfelePublic = root.getJSONArray("portfelePub");
                    } catch (JSONException e) {
                        //ignore
                    }

                    // Public and subscribed portfolios are optional keys. Each count is reset to 0
                    // first, so an absent array hides the group.
                    liczbaPortfeliUzytkownika[6] = 0;

                    if (portfelePublic != null) {
                        for (int k = 0; k < portfelePublic.length() && k < 1000; k++) {
                            JSONObject c = portfelePublic.getJSONObject(k);
                            portfele[6][k] = c.getString("nazwa");
                            portfelePubId[k] = c.getString("id");

                            Log.i("TAG", "porftel: " + c.getString("nazwa"));
                        }
                        liczbaPortfeliUzytkownika[6] = portfelePublic.length();
                    } else {
                        liczbaPortfeliUzytkownika[6] = 0;
                    }

                    //Portfele Subskrybowane
                    try {
                        portfeleSubskrybowane = root.getJSONArray("portfeleSub");
                    } catch (JSONException e) {
                        //ignore
                    }

                    liczbaPortfeliUzytkownika[7] = 0;

                    if (portfeleSubskrybowane != null) {
                        for (int k = 0; k < portfeleSubskrybowane.length() && k < 1000; k++) {
                            JSONObject c = portfeleSubskrybowane.getJSONObject(k);
                            portfele[7][k] = c.getString("nazwa");
                            portfeleSubId[k] = c.getString("id");

                            Log.i("TAG", "porftel: " + c.getString("nazwa"));
                        }
                        liczbaPortfeliUzytkownika[7] = portfeleSubskrybowane.length();
                    } else {
                        liczbaPortfeliUzytkownika[7] = 0;
                    }

                    // The activity gets its own copies, so clearing these lists on the next
                    // response does not empty the activity's lists.
                    activity.kontaGot = new ArrayList<String[]>(kontaGot);
                    activity.kontaInv = new ArrayList<String[]>(kontaInv);
                    activity.ustawKontaOperacji(root);

                    activity.kategorie = new ArrayList<String>(kategorie);


                    // Runs only after every key has parsed. Any exception before it leaves the old
                    // drawer in place.
                    updatePortfelList();
                } catch (Exception e) {
                    Log.e("JSON Parser", "Error parsing data " + e.toString());
                }


            } else {

                String title = "Aktualizacja portfeli";
                String komunikat = "Brak połączenia z fenrator.pl!\nSprawdź czy masz włączoną transmisję danych.\nSpróbuj odświeżyć za chwilę!";
                activity.dialogInfo(title, komunikat, 1, false, false);

                portfele[0][0] = "Zaloguj się";
                portfele[0][1] = "Zarejestruj się";
                portfele[0][2] = "Odśwież";

                liczbaPortfeliUzytkownika[0] = 3;
                liczbaPortfeliUzytkownika[1] = 0;
                liczbaPortfeliUzytkownika[2] = 0;
                liczbaPortfeliUzytkownika[3] = 0;
                liczbaPortfeliUzytkownika[4] = 0;

                activity.logged = false;

                updatePortfelList();

            }
        }
    }

    /**
     * Downloads and decodes one image off the main thread, then sets it on the given ImageView.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        String username;

        public DownloadImageTask(ImageView bmImage, String username) {
            this.bmImage = bmImage;
            this.username = username;
        }

        /**
         * Opens the address from AppLanguage.apiUrl and decodes the stream. Any failure is logged
         * and leaves the result null, and the finally block always closes the stream.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            InputStream in = null;
            try {
                in = new URL(AppLanguage.apiUrl(urldisplay)).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            // A null result clears the view's image. The view is updated even if the drawer was
            // rebuilt meanwhile and no longer contains it.
            bmImage.setImageBitmap(result);
        }
    }
}
