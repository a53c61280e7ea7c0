package pl.fenrator.myfundpl20;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.SearchView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.messaging.FirebaseMessaging;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import pl.fenrator.myfundpl20.util.CustomSwipeToRefresh;

/**
 * Main activity: framework action bar, the drawer (NavigationDrawerFragment) and the container
 * R.id.container for the screens. It keeps the state the screens share, opens them, shows the
 * common dialogs and handles the intents of widgets, alarms and notifications.
 */
public class Start extends FragmentActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    // Keys of the screens' arguments
    public static final String CUR_PAGE_TITLE = "cur_page_title";
    public static final String CUR_PAGE_PORTFEL = "cur_page_portfel";
    public static final String CUR_PAGE_PORTFELE = "cur_page_portfele";
    public static final String CUR_PAGE_PORTFELID = "cur_page_portfelid";
    public static final String CUR_PAGE_GROUP = "cur_page_group";
    public static final String CUR_PAGE_TICKER = "cur_page_ticker";
    public static final String CUR_PAGE_TICKER_NAZWA = "cur_page_ticker_nazwa";
    public static final String CUR_PAGE_TICKER_CLOSE = "cur_page_ticker_close";
    public static final String CUR_PAGE_TICKER_ILOSC = "cur_page_ticker_ilosc";
    public static final String CUR_PAGE_TICKER_TYPE = "cur_page_ticker_type";
    public static final String CUR_PAGE_SHOW_OPERACJE = "cur_page_show_operacje";
    public static final String CUR_PAGE_POSITION_TAB = "cur_page_position_tab";
    public static final String CUR_PAGE_FORUM_ID = "cur_page_forum_id";
    public static final String CUR_PAGE_KONTO_INV = "cur_page_konto_inv";
    public static final String CUR_PAGE_KONTA_GOT = "cur_page_konta_got";
    public static final String CUR_PAGE_KONTA_INV = "cur_page_konta_inv";
    public static final String CUR_PAGE_ALERT_ID = "cur_page_alert_id";
    public static final String CUR_PAGE_ALERT_MODYFIKUJ = "cur_page_alert_modyfikuj";
    public static final String CUR_PAGE_ALERT_VALUE = "cur_page_alert_value";
    public static final String CUR_PAGE_ALERT_DATE_START = "cur_page_alert_date_start";
    public static final String CUR_PAGE_ALERT_OPIS = "cur_page_alert_opis";
    public static final String CUR_PAGE_ALERT_TYP_ORG = "cur_page_alert_typ_org";

    private static final String USTAWIENIA = "com.fenrator.android.MySettingFile";
    private static final String PKG = BuildConfig.APPLICATION_ID + ".";
    /** dialogInfo icons: 0 information/success, 1 error, 2 unknown. */
    private static final int[] IKONY = {R.drawable.ic_launcher, R.drawable.ic_warning_icon, R.drawable.ic_question_icon};

    public NavigationDrawerFragment mNavigationDrawerFragment;
    private DrawerLayout mDrawerLayout;
    private Menu menu;
    private View wybrany;

    // Account state, set by the drawer from the server's answer
    public boolean logged;
    public Boolean abonamentOK = false;
    public String abonament = "";
    public boolean firstToday;
    // Screen state shared by the fragments
    public String mTitle = "";
    public String grupa;
    public int postionTab;
    public boolean autoRefresh;
    public boolean noCache;
    public CustomSwipeToRefresh pullToRefresh;
    public List<Fragment> fragList = new ArrayList<>();
    public String portfel = "", portfelId = "", haslo = "";
    public String ticker = "", tickerNazwa = "", tickerClose = "", tickerIlosc = "", kontoInv = "";
    public String okres = "365", typ = "1";
    public int okresWCzasie = 6;
    public boolean showSMA30, showSMA200, showEMA30, showEMA200, showSAR;
    public Dialog dialogKod;
    // Lists filled by the drawer
    public ArrayList<String> portfeleUser = new ArrayList<>();
    public List<String> portfeleNotowania = new ArrayList<>();
    public Map<String, String> portfeleUserId = new HashMap<>();
    public Map<String, String> portfeleUserId_owner = new HashMap<>();
    public Map<String, String> portfeleUserGrupowy = new HashMap<>();
    public Map<String, String> portfeleUserSubportfel = new HashMap<>();
    public Map<String, String> portfeleNotowaniaGroup = new HashMap<>();
    public List<String> kategorie = new ArrayList<>();
    public List<String[]> kontaGot = new ArrayList<>(), kontaInv = new ArrayList<>(), kontaGotOszcz;
    public List<String> listAlertTyp = Arrays.asList("[TP] Cena wzrośnie powyżej kwoty", "[SL] Cena spadnie poniżej kwoty",
            "[TP MCR] Cena wzrośnie powyżej maksymalnej ceny z ostatniego roku pomniejszonej o",
            "[SL MCR] Cena spadnie poniżej minimalnej ceny z ostatniego roku powiększonej o");
    // Import sources and accounts, indexed like portfeleUser
    public List<ImportSource> importOperationSources = new ArrayList<>(), importCashSources = new ArrayList<>(), importPpkSources = new ArrayList<>();
    public List<List<ImportAccount>> importCashAccounts = new ArrayList<>(), importInvestmentAccounts = new ArrayList<>(), importPpkAccounts = new ArrayList<>();

    private final Handler zegar = new Handler(Looper.getMainLooper());
    /**
     * Refreshes the shown screen every odswiezanie_notowania minutes ("0" = by hand only);
     * autoRefresh keeps the screens' error dialogs hidden until their answer.
     */
    private final Runnable autoOdswiezanie = new Runnable() {
        @Override
        public void run() {
            autoRefresh = odswiez(getLastFragment());
            zaplanujOdswiezanie();
        }
    };

    /** Language and theme mode the activity was created with. */
    private String wyglad;
    /**
     * A changed language or theme mode takes effect by recreating the activity, a changed refresh
     * time by rescheduling; settings that only store their default value change nothing.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener zmianaWygladu = (preferences, key) -> {
        if ("odswiezanie_notowania".equals(key)) zaplanujOdswiezanie();
        if (!wyglad().equals(wyglad)) {
            AppLanguage.apply(this);
            AppLanguage.refreshWidgets(this);
            recreate();
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(AppThemeMode.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        SharedPreferences ustawienia = getSharedPreferences(USTAWIENIA, MODE_PRIVATE);
        logged = ustawienia.getBoolean("LOGGED", false);
        abonamentOK = ustawienia.getBoolean("ABOOK", false);
        // The background alert check starts with the app for a logged-in user with a subscription.
        if (logged && abonamentOK) {
            refreshService(false);
        }
        String dzis = DateFormat.format("yyyy-MM-dd", new Date()).toString();
        firstToday = !dzis.equals(ustawienia.getString("LAST_DAY", ""));
        ustawienia.edit().putString("LAST_DAY", dzis).apply();

        // The drawer fragment is created while the layout is inflated.
        setContentView(R.layout.start);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, mDrawerLayout);
        // Back on a screen, its group selects the options menu again.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            Fragment pokazany = getLastFragment();
            if (pokazany != null && pokazany.getArguments() != null) {
                grupa = pokazany.getArguments().getString(CUR_PAGE_GROUP, grupa);
            }
            pokazTytul(pokazany);
            invalidateOptionsMenu();
        });
        wyglad = wyglad();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(zmianaWygladu);
        if (savedInstanceState == null) {
            home();
            obsluzIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        obsluzIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        zaplanujOdswiezanie();
    }

    @Override
    protected void onPause() {
        zegar.removeCallbacks(autoOdswiezanie);
        super.onPause();
    }

    private void zaplanujOdswiezanie() {
        zegar.removeCallbacks(autoOdswiezanie);
        int minuty = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("odswiezanie_notowania", "15"));
        if (minuty > 0) {
            zegar.postDelayed(autoOdswiezanie, minuty * 60000L);
        }
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(zmianaWygladu);
        super.onDestroy();
    }

    private String wyglad() {
        return AppLanguage.locale(this) + " " + PreferenceManager.getDefaultSharedPreferences(this).getString(AppThemeMode.PREFERENCE_KEY, AppThemeMode.SYSTEM);
    }

    /**
     * The drawer reports position 0 once from its onCreate; its rows open their screens
     * themselves, and onCreate opens the home screen.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
    }

    /**
     * Opens the screen named by an intent of a widget (title or row), an alert or a notification,
     * on top of the home screen. The launcher's intent opens nothing more.
     */
    private void obsluzIntent(Intent intent) {
        String akcja = intent.getAction() == null ? "" : intent.getAction();
        Bundle args;
        if (intent.hasExtra("RunAlerts")) {
            args = argumenty("Zarządzaj alertami", "8");
            args.putString("RunAlerts", intent.getStringExtra("RunAlerts"));
            otworz(new AlertyView(), args, true);
        } else if (akcja.startsWith(PKG + "PORTFEL_INTENT")) {
            String nazwa = intent.getStringExtra("PORTFEL");
            openManagedPortfolio(intent.hasExtra("portfelId") ? intent.getStringExtra("portfelId") : portfeleUserId.get(nazwa), nazwa);
        } else if (akcja.startsWith(PKG + "NOTOWANIA_INTENT")) {
            String nazwa = intent.getStringExtra("PORTFEL");
            String grupaListy = portfeleNotowaniaGroup.get(nazwa);
            otworz(new NotowaniaView(), argumenty(nazwa, grupaListy == null ? "2" : grupaListy), true);
        } else if (akcja.startsWith(PKG + "WALOR_INTENT")) {
            otworzWalor(intent.getStringExtra("WALOR"), intent.getStringExtra("NAZWA"), 0);
        } else if (akcja.equals(PKG + "ESPI_INTENT")) {
            otworzWalor(intent.getStringExtra("ticker"), intent.getStringExtra("ticker"), 2);
        } else if (akcja.equals(PKG + "KALENDARIUM_INTENT")) {
            otworzWalor(intent.getStringExtra("ticker"), intent.getStringExtra("tickerName"), 3);
        } else if (akcja.equals(PKG + "DNARYNKOW_INTENT")) {
            showDNARynkow();
        } else if (akcja.equals(PKG + "ANALIZY_INTENT")) {
            showAnalizy();
        } else if (akcja.equals(PKG + "FORUM_INTENT")) {
            args = argumenty("Forum", "18");
            args.putString(CUR_PAGE_TICKER, "Forum");
            args.putString(CUR_PAGE_FORUM_ID, intent.getStringExtra("topicId"));
            otworz(new ForumTopicView(), args, true);
        } else if (akcja.equals(PKG + "PUB_INTENT")) {
            // "Operacja w portfelu": the subscribed portfolio on its operations tab
            args = argumenty(intent.getStringExtra("portfelName"), "7");
            args.putString(CUR_PAGE_PORTFELID, intent.getStringExtra("portfelId"));
            args.putInt(CUR_PAGE_POSITION_TAB, 4);
            otworz(new PortfelPubPager(), args, true);
        } else if (akcja.equals(PKG + "KOD_INTENT") && dialogKod != null) {
            // The code sent by the server goes into the open two-factor dialog.
            ((EditText) dialogKod.findViewById(R.id.kod2FA)).setText(intent.getStringExtra("Run2FA"));
        }
    }

    /**
     * Arguments as the drawer gives its rows: title, portfolio (the same name), no ticker and the
     * menu group.
     */
    private Bundle argumenty(String tytul, String grupa) {
        Bundle args = new Bundle();
        args.putString(CUR_PAGE_TITLE, tytul);
        args.putString(CUR_PAGE_PORTFEL, tytul);
        args.putString(CUR_PAGE_TICKER, "");
        args.putString(CUR_PAGE_GROUP, grupa);
        return args;
    }

    /** Opens a screen; its group selects the options menu. */
    private void otworz(Fragment fragment, Bundle args, boolean addBackStack) {
        grupa = args.getString(CUR_PAGE_GROUP);
        fragment.setArguments(args);
        closeDrawer();
        switchFragment(fragment, addBackStack, args.getString(CUR_PAGE_TITLE));
    }

    private void otworzWalor(String ticker, String nazwa, int zakladka) {
        Bundle args = argumenty(nazwa, "5");
        args.putString(CUR_PAGE_PORTFEL, portfel);
        args.putString(CUR_PAGE_PORTFELID, portfelId);
        args.putString(CUR_PAGE_TICKER, ticker);
        args.putString(CUR_PAGE_TICKER_NAZWA, nazwa);
        args.putString(CUR_PAGE_TICKER_CLOSE, "");
        args.putBoolean(CUR_PAGE_SHOW_OPERACJE, false);
        args.putInt(CUR_PAGE_POSITION_TAB, zakladka);
        otworz(new WalorPager(), args, true);
    }

    /** The shown instrument (ticker, name, price) and portfolio, for buying it or an alert. */
    private Bundle argumentyWaloru() {
        Bundle args = argumenty(tickerNazwa, "6");
        args.putString(CUR_PAGE_PORTFEL, portfel);
        args.putString(CUR_PAGE_PORTFELID, portfelId);
        args.putStringArrayList(CUR_PAGE_PORTFELE, portfeleUser);
        args.putString(CUR_PAGE_TICKER, ticker);
        args.putString(CUR_PAGE_TICKER_NAZWA, tickerNazwa);
        args.putString(CUR_PAGE_TICKER_CLOSE, tickerClose);
        args.putString(CUR_PAGE_KONTO_INV, kontoInv);
        return args;
    }

    /** The operation forms' arguments: the shown instrument and portfolio, the held quantity and the portfolio's accounts. */
    private Bundle argumentyOperacji(String tytul) {
        Bundle args = argumentyWaloru();
        args.putString(CUR_PAGE_TITLE, tytul);
        args.putString(CUR_PAGE_TICKER_ILOSC, tickerIlosc);
        int i = portfeleUser.indexOf(portfel);
        args.putStringArray(CUR_PAGE_KONTA_GOT, i >= 0 && i < kontaGot.size() ? kontaGot.get(i) : new String[0]);
        args.putStringArray(CUR_PAGE_KONTA_INV, i >= 0 && i < kontaInv.size() ? kontaInv.get(i) : new String[0]);
        return args;
    }

    public void switchFragment(Fragment fragment, boolean addBackStack, String cur) {
        FragmentTransaction transakcja = getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, cur);
        if (addBackStack) {
            transakcja.addToBackStack(cur);
        }
        transakcja.commit();
        if (fragment.getArguments() != null) {
            portfelId = fragment.getArguments().getString(CUR_PAGE_PORTFELID, portfelId);
        }
        pokazTytul(fragment);
    }

    /** The screen's title in the action bar, translated when AppStrings knows it. */
    private void pokazTytul(Fragment fragment) {
        Bundle args = fragment == null ? null : fragment.getArguments();
        if (args != null && args.getString(CUR_PAGE_TITLE) != null) {
            mTitle = args.getString(CUR_PAGE_TITLE);
        }
        getActionBar().setTitle(AppStrings.label(mTitle));
    }

    public Fragment getLastFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Override
    public void onBackPressed() {
        if (mNavigationDrawerFragment.isDrawerOpen()) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    /** The welcome screen when logged out, otherwise the shortcuts with or without subscription. */
    public void home() {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragList.clear();
        otworz(!logged ? new PierwszyRaz() : abonamentOK ? new StartLogged() : new StartLoggedNoAbo(), argumenty(getString(R.string.app_name), "-1"), false);
    }

    public void showLogin() {
        otworz(new Login(), argumenty("Zaloguj się", "-1"), false);
    }

    public void showRegister() {
        otworz(new Register(), argumenty("Zarejestruj się", "-1"), false);
    }

    public void showPrefs() {
        Bundle args = argumenty("Ustawienia", "9");
        // InstrumentSymbolsPreference switches the portfolio last opened.
        args.putString(CUR_PAGE_PORTFELID, portfelId);
        otworz(new PrefsFragment(), args, true);
    }

    public void showKokpit() {
        otworz(new KokpitView(), argumenty("Kokpit", "14"), true);
    }

    public void showDNARynkow() {
        otworz(new DNARynkowView(), argumenty("DNA Rynków", "15"), true);
    }

    public void showAnalizy() {
        otworz(new AnalizyView(), argumenty("Analizy", "16"), true);
    }

    public void showForum() {
        Bundle args = argumenty("Forum", "17");
        args.putString(CUR_PAGE_TICKER, "Forum");
        otworz(new ForumView(), args, true);
    }

    /** "Puls rynku" is a quote list. */
    public void showPulsRynku() {
        otworz(new NotowaniaView(), argumenty("Puls rynku", "2"), true);
    }

    public void showWykupAbonament() {
        otworz(new WykupAbonament(), argumenty("Wykup abonament Pro", "13"), true);
    }

    public void showDodajPortfel() {
        otworz(new DodajPortfel(), argumenty("Dodaj portfel", "12"), true);
    }

    public void showDodajKonto(String portfel, String waluta) {
        showDodajKonto(portfel, waluta, false);
    }

    public void showDodajKonto(String portfel, String waluta, boolean ppk) {
        Bundle args = argumenty("Dodaj konto", "12");
        args.putString(CUR_PAGE_PORTFEL, portfel);
        args.putString("account_currency", waluta);
        args.putBoolean("ppk_import", ppk);
        otworz(new DodajKonto(), args, true);
    }

    public void showPortfolioOptions(String portfolio) {
        Bundle args = argumenty(getString(R.string.pm_options), "12");
        args.putString("portfolio", portfolio);
        otworz(new PortfolioOptionsFragment(), args, true);
    }

    public void showAddPortfolioGroup() {
        Bundle args = argumenty(getString(R.string.pm_add_group), "12");
        args.putBoolean("createGroup", true);
        otworz(new PortfolioOptionsFragment(), args, true);
    }

    /** Own portfolio screen, as the drawer's "Twoje portfele" rows open it. */
    public void openManagedPortfolio(String id, String nazwa) {
        Bundle args = argumenty(nazwa, "1");
        args.putString(CUR_PAGE_PORTFELID, id);
        portfel = nazwa;
        otworz(new PortfelPager(), args, true);
    }

    public void showPortfolioAfterImport(String portfel) {
        openManagedPortfolio(portfeleUserId.get(portfel), portfel);
    }

    /** A portfolio was renamed or deleted in its options: the drawer and the lists are reloaded. */
    public void portfolioManagementChanged(String id, String staraNazwa, String nowaNazwa, boolean usuniety, boolean grupowy) {
        if (staraNazwa.equals(portfel)) {
            portfel = usuniety ? "" : nowaNazwa;
        }
        refreshPortfelMenu();
    }

    /** The options menu's items depend on the user's portfolios. */
    public void updatePortfolioManagementButtons() {
        invalidateOptionsMenu();
    }

    /** Portfolios the user owns. */
    public List<String> getDeletablePortfolios() {
        List<String> lista = new ArrayList<>();
        for (String nazwa : portfeleUser) {
            if (portfeleUserId_owner.containsKey(nazwa)) lista.add(nazwa);
        }
        return lista;
    }

    /** Own portfolios that take operations: group portfolios ("1") only sum up others. */
    public ArrayList<String> getOperationPortfolios() {
        ArrayList<String> lista = new ArrayList<>();
        for (String nazwa : getDeletablePortfolios()) {
            if (!"1".equals(portfeleUserGrupowy.get(nazwa))) lista.add(nazwa);
        }
        return lista;
    }

    /**
     * Shows a message. deleteFragments goes back to the home screen when the dialog closes (after
     * a login), finish goes one screen back (after a saved form; to the home screen from a form
     * opened without the back stack), and poZamknieciu runs then.
     */
    public void dialogInfo(String title, String text, int iconType, boolean deleteFragments, boolean finish) {
        dialogInfo(title, text, iconType, deleteFragments, finish, null);
    }

    public void dialogInfo(String title, String text, int iconType, boolean deleteFragments, boolean finish, Runnable poZamknieciu) {
        new IdleLogout.DialogBuilder(this, R.style.AppDialogTheme)
                .setTitle(AppStrings.label(title))
                .setMessage(AppStrings.label(text))
                .setIcon(IKONY[iconType])
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> {
                    if (deleteFragments || finish && getSupportFragmentManager().getBackStackEntryCount() == 0) {
                        home();
                    } else if (finish) {
                        onBackPressed();
                    }
                    if (poZamknieciu != null) {
                        poZamknieciu.run();
                    }
                })
                .show();
    }

    /** Asks for the password of a public portfolio, then loads it again. */
    public void dialogInfoPassword() {
        final EditText pole = new EditText(this);
        pole.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new IdleLogout.DialogBuilder(this, R.style.AppDialogTheme)
                .setTitle(R.string.text_c43694924979)
                .setView(pole)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    haslo = pole.getText().toString();
                    if (getLastFragment() instanceof PortfelPubPager) {
                        ((PortfelPubPager) getLastFragment()).refresh(true, false, true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void dialogLogout() {
        new IdleLogout.DialogBuilder(this, R.style.AppDialogTheme)
                .setTitle(R.string.text_613353f8339a)
                .setMessage(R.string.text_c059b9aa4bf8)
                .setPositiveButton(R.string.text_dae91306c776, (dialog, which) -> otworz(new Logout(), argumenty("Wylogowanie", "-1"), false))
                .setNegativeButton(R.string.text_c38811a58a4b, null)
                .show();
    }

    public void openMenu() {
        mNavigationDrawerFragment.openMenu();
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawers();
    }

    /** Marks the tapped row as the selected one. */
    public void setSelected(View view) {
        if (wybrany != null) {
            wybrany.setSelected(false);
        }
        wybrany = view;
        view.setSelected(true);
    }

    /** Reloads the drawer from the server, and with it the account state and the menus. */
    public void refreshPortfelMenu() {
        mNavigationDrawerFragment.refresh();
        invalidateOptionsMenu();
    }

    public void odswiezMenu() {
        refreshPortfelMenu();
    }

    /**
     * The drawer's answer also feeds the operation forms: WplataWyplata's cash accounts (the drawer's
     * kontaGot) and the import form's sources and accounts of the own portfolios, indexed like portfeleUser.
     */
    public void ustawKontaOperacji(JSONObject odpowiedz) {
        kontaGotOszcz = kontaGot;
        JSONObject zrodla = odpowiedz.optJSONObject("importSources");
        importOperationSources = zrodlaImportu(zrodla, "operations");
        importCashSources = zrodlaImportu(zrodla, "cash");
        importPpkSources = zrodlaImportu(zrodla, "ppk");
        importCashAccounts = new ArrayList<>();
        importInvestmentAccounts = new ArrayList<>();
        importPpkAccounts = new ArrayList<>();
        JSONArray portfele = odpowiedz.optJSONArray("portfele");
        for (int i = 0; portfele != null && i < portfele.length(); i++) {
            importCashAccounts.add(kontaImportu(portfele.optJSONObject(i).optJSONArray("kontaGot"), false));
            importInvestmentAccounts.add(kontaImportu(portfele.optJSONObject(i).optJSONArray("kontaInv"), false));
            importPpkAccounts.add(kontaImportu(portfele.optJSONObject(i).optJSONArray("kontaInv"), true));
        }
    }

    private static List<ImportSource> zrodlaImportu(JSONObject zrodla, String typ) {
        List<ImportSource> lista = new ArrayList<>();
        JSONArray a = zrodla == null ? null : zrodla.optJSONArray(typ);
        for (int i = 0; a != null && i < a.length(); i++) {
            lista.add(new ImportSource(a.optJSONObject(i).optString("id"), a.optJSONObject(i).optString("name")));
        }
        return lista;
    }

    /** Accounts {nazwa, id, waluta, typ}; for PPK only the PPK ones (type "4", PLN), as DodajKonto adds them. */
    private static List<ImportAccount> kontaImportu(JSONArray konta, boolean ppk) {
        List<ImportAccount> lista = new ArrayList<>();
        for (int i = 0; konta != null && i < konta.length(); i++) {
            JSONObject k = konta.optJSONObject(i);
            ImportAccount konto = new ImportAccount(k.optString("id"), k.optString("nazwa"), k.optString("waluta"), false);
            if (!ppk || "4".equals(k.optString("typ")) && "PLN".equals(konto.currency)) lista.add(konto);
        }
        return lista;
    }

    /** The drawer's lists, kept for the widgets' configure screens. */
    public void setPortfeleList() {
        getSharedPreferences(USTAWIENIA, MODE_PRIVATE).edit()
                .putStringSet("portfeleUser", new HashSet<>(portfeleUser))
                .putStringSet("portfeleNotowania", new HashSet<>(portfeleNotowania))
                .apply();
    }

    /** The last screen's state saved by the screens. */
    public void getSettings() {
        SharedPreferences ustawienia = getSharedPreferences(USTAWIENIA, MODE_PRIVATE);
        grupa = ustawienia.getString("GRUPA", "-1");
        portfel = ustawienia.getString("PORTFEL", "");
        portfelId = ustawienia.getString("PORTFELID", "-1");
        ticker = ustawienia.getString("TICKER", "");
        mTitle = ustawienia.getString("TITLE", mTitle);
    }

    public void setOkres(String okres) {
        this.okres = okres;
    }

    public void setTyp(String typ) {
        this.typ = typ;
    }

    public void setOkresWCzasie(int okresWCzasie) {
        this.okresWCzasie = okresWCzasie;
    }

    /** Indicators drawn on the instrument's price chart. */
    public void setAT(boolean sma30, boolean sma200, boolean ema30, boolean ema200, boolean sar) {
        showSMA30 = sma30;
        showSMA200 = sma200;
        showEMA30 = ema30;
        showEMA200 = ema200;
        showSAR = sar;
    }

    public Tracker getDefaultTracker() {
        return ((MyFundApplication) getApplication()).getDefaultTracker();
    }

    /** MD5 of the text as 32 lower-case hex digits (the password is sent this way). */
    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String stripHtml(String html) {
        return Html.fromHtml(html).toString().trim();
    }

    /**
     * Sends this device's push token with the session (mobileAppSaveToken). Without a Firebase
     * configuration (no google-services data, as under Robolectric) FirebaseApp is not initialised
     * and there is no token.
     */
    public void getDeviceToken() {
        try {
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
                String url = "https://portfolio.example/mobileAppSaveToken_v11.php?SesId="
                        + getSharedPreferences(USTAWIENIA, MODE_PRIVATE).getString("SES_ID", "")
                        + "&token=" + Uri.encode(token) + "&version=" + BuildConfig.VERSION_NAME + "&os=Android";
                new Thread(() -> {
                    DefaultHttpClient client = new DefaultHttpClient();
                    try {
                        client.execute(new HttpGet(AppLanguage.apiUrl(url)));
                    } catch (Exception e) {
                        Log.e("getDeviceToken", "" + e);
                    } finally {
                        client.getConnectionManager().shutdown();
                    }
                }).start();
            });
        } catch (IllegalStateException e) {
            Log.i("getDeviceToken", "" + e.getMessage());
        }
    }

    /**
     * Called after every settings change: restarts the alert service and passes the refresh
     * settings to the widgets (DATA_PREFS).
     */
    public void refreshService() {
        refreshService(true);
    }

    /**
     * zWidgetami false starts the alert service alone, as the app starts: the widgets read their
     * settings themselves, and a changed refresh time would schedule their alarms with no widget.
     */
    private void refreshService(boolean zWidgetami) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        String start = p.getString("godzina_start", "00:00"), stop = p.getString("godzina_stop", "23:59");
        boolean weekend = p.getBoolean("refresh_weekend", false);
        // The "Alerty" switch (odswiezanie_alerty): off stops the check (0 minutes), on keeps
        // AlarmService's 15-minute default.
        startService(new Intent(this, AlarmService.class)
                .putExtra("refreshTime", p.getBoolean("odswiezanie_alerty", true) ? "15" : "0")
                .putExtra("godzina_start", start)
                .putExtra("godzina_stop", stop)
                .putExtra("alert_wibtacja", p.getBoolean("alert_wibtacja", false))
                .putExtra("refresh_weekend", weekend));
        Class<?>[] widgety = {Widget4x1.class, Widget4x2.class, Widget4x4.class,
                Widget4x1_notowania.class, Widget4x2_notowania.class, Widget4x4_notowania.class};
        String[] akcje = {Widget4x1.DATA_PREFS, Widget4x2.DATA_PREFS, Widget4x4.DATA_PREFS,
                Widget4x1_notowania.DATA_PREFS, Widget4x2_notowania.DATA_PREFS, Widget4x4_notowania.DATA_PREFS};
        for (int i = 0; zWidgetami && i < widgety.length; i++) {
            sendBroadcast(new Intent(this, widgety[i]).setAction(akcje[i])
                    .putExtra("refreshTime", p.getString("odswiezanie_widget", "15"))
                    .putExtra("godzina_start", start)
                    .putExtra("godzina_stop", stop)
                    .putExtra("refresh_weekend", weekend));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    /** Empties the search field of the options menu. */
    public void clearSearchView() {
        MenuItem szukaj = menu == null ? null : menu.findItem(R.id.action_search);
        if (szukaj != null) {
            ((SearchView) szukaj.getActionView()).setQuery("", false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment fragment = getLastFragment();
        // Like the drawer's own portfolios, managing them needs a subscription.
        if (!abonamentOK && (item.getItemId() == R.id.action_manage_portfolios || item.getItemId() == R.id.action_delete_portfolio)) {
            showWykupAbonament();
            return true;
        }
        switch (item.getItemId()) {
            case R.id.action_refresh:
                // on the other screens the drawer
                if (!odswiez(fragment)) {
                    refreshPortfelMenu();
                }
                return true;
            case R.id.action_login:
                showLogin();
                return true;
            case R.id.action_register:
                showRegister();
                return true;
            case R.id.action_logout:
                dialogLogout();
                return true;
            case R.id.action_settings:
                showPrefs();
                return true;
            case R.id.action_abo:
                showWykupAbonament();
                return true;
            case R.id.action_manage_portfolios:
                otworz(new PortfolioManagementFragment(), argumenty(getString(R.string.lb_manage_portfolios), "9"), true);
                return true;
            case R.id.action_delete_portfolio:
                otworz(new UsunPortfel(), argumenty(getString(R.string.text_d0e092c57fc1), "9"), true);
                return true;
            case R.id.action_buy:
                otworz(new WalorKup(), argumentyWaloru(), true);
                return true;
            case R.id.action_alert:
                otworz(new WalorAlert(), argumentyWaloru(), true);
                return true;
            case R.id.action_forum:
                // the forum filtered by the shown instrument
                Bundle args = argumenty("Forum", "17");
                args.putString(CUR_PAGE_TICKER, ticker);
                args.putString(CUR_PAGE_TICKER_NAZWA, tickerNazwa);
                otworz(new ForumView(), args, true);
                return true;
            case R.id.action_operation:
                otworz(new OperationsPager(), argumentyOperacji(getString(R.string.text_09e995bd5724)), true);
                return true;
            case R.id.action_sell:
                otworz(new WalorSprzedaj(), argumentyOperacji(tickerNazwa), true);
                return true;
            case R.id.action_wplata:
            case R.id.action_wyplata:
                // WplataWyplata preselects the operation by these Polish names in the ticker argument
                String operacja = item.getItemId() == R.id.action_wplata ? "Wpłata" : "Wypłata";
                args = argumentyOperacji(operacja);
                args.putString(CUR_PAGE_TICKER, operacja);
                otworz(new WplataWyplata(), args, true);
                return true;
        }
        String sortowanie = SORTOWANIE.get(item.getItemId());
        if (sortowanie == null) {
            return super.onOptionsItemSelected(item);
        }
        sortuj(fragment, sortowanie);
        return true;
    }

    /** Sort items of the menus and the key each list sorts by. */
    private static final Map<Integer, String> SORTOWANIE = new HashMap<>();
    static {
        SORTOWANIE.put(R.id.action_sort_nazwa, "nazwa");
        SORTOWANIE.put(R.id.action_sort_zmiana, "zmiana");
        SORTOWANIE.put(R.id.action_sort_zmianaD, "zmianaD");
        SORTOWANIE.put(R.id.action_sort_zysk, "zysk");
        SORTOWANIE.put(R.id.action_sort_wartosc, "wartosc");
        SORTOWANIE.put(R.id.action_sort_stopaZwrotu, "stopaZwrotu");
        SORTOWANIE.put(R.id.action_sort_obrot, "obrot");
        SORTOWANIE.put(R.id.action_sort_data, "data");
        SORTOWANIE.put(R.id.action_sort_wizyta, "wizyta");
        SORTOWANIE.put(R.id.action_sort_typ, "typ");
    }

    private void sortuj(Fragment fragment, String sortowanie) {
        if (fragment instanceof KokpitView) ((KokpitView) fragment).setSorting(sortowanie);
        else if (fragment instanceof NotowaniaView) ((NotowaniaView) fragment).setSorting(sortowanie);
        else if (fragment instanceof PortfelPager) ((PortfelPager) fragment).setSorting(sortowanie);
        else if (fragment instanceof PortfelPubPager) ((PortfelPubPager) fragment).setSorting(sortowanie);
        else if (fragment instanceof WalorPager) ((WalorPager) fragment).setSorting(sortowanie);
        else if (fragment instanceof AlertyView) ((AlertyView) fragment).setSorting(sortowanie);
    }

    /** Loads the shown screen again from the server; false for screens without a refresh. */
    private boolean odswiez(Fragment fragment) {
        if (fragment instanceof KokpitView) ((KokpitView) fragment).refresh(true);
        else if (fragment instanceof NotowaniaView) ((NotowaniaView) fragment).refresh(true);
        else if (fragment instanceof PortfelPager) ((PortfelPager) fragment).refresh(true, false, true);
        else if (fragment instanceof PortfelPubPager) ((PortfelPubPager) fragment).refresh(true, false, true);
        else if (fragment instanceof WalorPager) ((WalorPager) fragment).refresh(true, true);
        else if (fragment instanceof AnalizyView) ((AnalizyView) fragment).refresh();
        else if (fragment instanceof DNARynkowView) ((DNARynkowView) fragment).refresh();
        else if (fragment instanceof ForumView) ((ForumView) fragment).refresh();
        else if (fragment instanceof ForumTopicView) ((ForumTopicView) fragment).refresh();
        else if (fragment instanceof AlertyView) ((AlertyView) fragment).refresh();
        else return false;
        return true;
    }
}
