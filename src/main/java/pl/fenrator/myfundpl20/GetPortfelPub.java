/*
 * Downloads one public portfolio from the web service on a background thread, then parses the JSON
 * reply on the UI thread into the public fields and lists of this task. doInBackground builds a
 * GET URL from the session id, portfolio name, id and password, and returns either the body or a
 * string starting with "<LoginError>" or "<Error>". onPostExecute maps those markers, empty bodies
 * and non-zero status codes to the dialog fields, and fills the lists only for status "0". It then
 * notifies the caller chosen by objectClass. It also reads and resets the shared noCache and
 * autoRefresh flags of the Start activity.
 */
package pl.fenrator.myfundpl20;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

public class GetPortfelPub extends AsyncTask<String, Void, String> {

	private Context context;
	private PortfelPubPager portfelPager;
	private Start activity = null;
	private String SesId = ""; // sesja użytkownika
	private String haslo = ""; // hasło do publicznego portfela
	private String portfelId = "";
	private CharSequence portfel = "";
	/**
	 * Chooses who is notified at the end of onPostExecute; only the exact strings
	 * "PortfelPubPager", "Widget4x1", "Widget4x2" and "Widget4x4" trigger anything.
	 */
	String objectClass = "";
	public List<Portfel> portfelList = new ArrayList<Portfel>();
	public List<Struktura> strukturaList = new ArrayList<Struktura>();
	public List<WartoscWCzasie> stopaZwrotuWCzaieList = new ArrayList<WartoscWCzasie>();
	public List<Operacja> operacjeList = new ArrayList<Operacja>();
	public List<Komunikat> komunikatyList = new ArrayList<Komunikat>();
	public String wartoscPortfela = "";
	public String zyskPortfela = "";
	public String stopaPortfela = "";
	public String zmianaDziennaPortfela = "";
	String server_response;
	/**
	 * Starts true and is set to false only after a status "0" reply has been parsed to the end, so
	 * every error path and parse exception leaves it true.
	 */
	public Boolean error = true;
	public String titleDialog = "";
	public String infoDialog = "";
	/**
	 * Set to 1 for connection, authorisation and most status errors, and to 3 for status code "8".
	 */
	public int typeDialog = 0;
	public Boolean deleteFragmentsDialog = false;
	public Boolean finishDialog = false;
	public Boolean finish = false;
	public String zmiana1D="";
	public String zmianaW="";
	public String zmiana2W="";
	public String zmianaMdD="";
	public String zmianaM="";
	public String zmiana3M="";
	public String zmiana6M="";
	public String zmianaR="";
	public String zmianaRdD="";
	public String zmiana3R="";
	public String zmiana5R="";
	public String waluta="";
	public String zyskDzienny="";
	public String wartosciIIlosci;
	public String historiaOperacji;
	public String showSklad;

	/**
	 * Not set by the constructor; widget callers must assign it before execute so the DATA_FETCHED
	 * broadcast carries the right widget id.
	 */
	public int appWidgetId;

	// constructor
	public GetPortfelPub(PortfelPubPager portfelPager, String objectClass,
			Start act, String sesId, CharSequence portf, String portfId,
			String haslo) {

		activity = act;
		// The activity doubles as the Context used to build the widget broadcast intents.
		context = act;
		SesId = sesId;
		this.haslo = haslo;
		portfel = portf;
		portfelId = portfId;
		this.portfelPager = portfelPager;
		this.objectClass = objectClass;
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected String doInBackground(String... params) {

		// The cast requires the portfel argument to be a String at runtime; any other CharSequence
		// throws ClassCastException here.
		String portf = (String) portfel;

		try {
			// Only the portfolio name is URL-encoded; if encoding fails the raw name is used.
			portf = URLEncoder.encode(portf, "UTF-8");

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();

		}

		String url = "https://portfolio.example/mobileAppGetPortfelPub_v11.php?portfel="
				+ portf + "&SesId=" + SesId + "&portfelId=" + portfelId + "&h="
				+ haslo;

		// A random UUID makes each URL unique, so no cached response can be served for it.
		if (activity.noCache) { // bez cache

			String random = UUID.randomUUID().toString();

			url = url + "&unused=" + random;

		}
		// The flag is consumed before the request, so only this one fetch bypasses the cache, even
		// if it fails.
		activity.noCache = false;

		try {
			URL u = new URL(AppLanguage.apiUrl(url));
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			try {

			// Only HTTP 200 reads the body; any other code returns a "<LoginError>" marker, which
			// onPostExecute turns into the connection-error dialog.
			if (c.getResponseCode() == 200) {
				// pobierz dane
				InputStream s = c.getInputStream();
				server_response = readStream(s);

			} else {
				// nieprawidłowa odpowiedź

				return "<LoginError> Błąd połączenia z serwisem portfolio.example ";

			}
			} finally {
				// Runs on the early return for non-200 codes as well.
				c.disconnect();
			}

		} catch (ClientProtocolException e) {

			// Every exception becomes "<Error> " plus its message, so onPostExecute needs only one
			// prefix check to show the no-connection dialog.
			return "<Error> " + e.getMessage();

		} catch (IOException e) {

			return "<Error> " + e.getMessage();
		}

		catch (Exception e) {

			return "<Error> " + e.getMessage();
		}
		activity.noCache = false;
		// May also hold an "<Error>" marker produced by readStream.
		return server_response;
	}

	@Override
	protected void onPostExecute(String result) {

		// Prefixes are tested in a fixed order: "<LoginError>", "<Error>", "<AutorisationError>",
		// then any non-empty text is treated as JSON, and an empty string falls to the last
		// branch.
		if (result.startsWith("<LoginError>", 0) == true) {

			// The title is set only for user-started fetches; during an auto-refresh titleDialog
			// keeps its previous value, initially empty.
			if (activity != null && activity.autoRefresh == false) {
				titleDialog = "Pobieranie portfela";
			}

			infoDialog = "Błąd połączenia z serwisem portfolio.example"
					+ "\nSpróbuj odświeżyć za chwilę";
			typeDialog = 1;
			deleteFragmentsDialog = false;
			finishDialog = false;

		} else if (result.startsWith("<Error>")) {

			if (activity != null && activity.autoRefresh == false) {
				titleDialog = "Pobieranie portfela";
			}

			infoDialog = "Brak połączenia z portfolio.example!"
					+ "\nSprawdź czy masz włączoną transmisję danych.";
			typeDialog = 1;
			deleteFragmentsDialog = false;
			finishDialog = false;

		} else if (result.startsWith("<AutorisationError>")) {

			if (activity != null && activity.autoRefresh == false) {
				titleDialog = "Pobieranie portfela";
			}

			infoDialog = "Błędna autoryzacja w serwise portfolio.example!"
					+ "\nSpróbuj wylogować się i zalogować ponownie.";
			typeDialog = 1;
			deleteFragmentsDialog = false;
			finishDialog = false;

		} else if (result.length() != 0) {

			// dobry wynik - teraz należy go zinterpretować - sparsować

			portfelList.clear();
			strukturaList.clear();
			komunikatyList.clear();
			stopaZwrotuWCzaieList.clear();
			operacjeList.clear();

			int tickerCount = 0;

			try {
				JSONObject jRoot = new JSONObject(result);

				JSONObject jStop = jRoot.getJSONObject("status");

				String statusCode = jStop.getString("code");
				String statusTekst = jStop.getString("text");

				// Status "0" means success; other codes carry a server message in "text".
				if (statusCode.equals("0")) {

					JSONObject jPortfel = jRoot.getJSONObject("portfel");

					// Integer.valueOf throws NumberFormatException on a non-numeric count, which
					// the catch below only logs.
					tickerCount = Integer.valueOf(jPortfel
							.getString("tickersCount"));
					wartoscPortfela = jPortfel.getString("wartosc");
					zyskPortfela = jPortfel.getString("zysk");
					stopaPortfela = jPortfel.getString("zmiana");
					zmianaDziennaPortfela = jPortfel.getString("zmianaDzienna");
					Log.i("zmianaDzienna: ", zmianaDziennaPortfela);

					zmianaW = jPortfel.getString("zmianaW");
					zmiana2W = jPortfel.getString("zmiana2W");
					
					// Reads the same key as zmianaDziennaPortfela, so both fields hold the same
					// value.
					zmiana1D = jPortfel.getString("zmianaDzienna");
					zmianaMdD = jPortfel.getString("zmianaMdD");
					zmianaM = jPortfel.getString("zmianaM");
					zmiana3M = jPortfel.getString("zmiana3M");
					zmiana6M = jPortfel.getString("zmiana6M");
					zmianaRdD = jPortfel.getString("zmianaRdD");
					zmianaR = jPortfel.getString("zmianaR");
					zmiana3R = jPortfel.getString("zmiana3R");
					zmiana5R = jPortfel.getString("zmiana5R");
					waluta = jPortfel.getString("waluta");
					zyskDzienny= jPortfel.getString("zyskDzienny");
					
					wartosciIIlosci= jPortfel.getString("wartosciIIlosciVisible");
					historiaOperacji = jPortfel.getString("historiaOperacjiVisible");
					showSklad= jPortfel.getString("showSklad");
					
					Log.i("Zmiany", "result " + zmianaW +" "+ zmianaM +" "+ zmiana3M +" "+ zmianaR +" "+ zmiana3R +" ");
					Log.i("1 zyskDzienny", "result " + zyskDzienny +" ");

					// tickers, struktura and strukturaKolor are read only when tickerCount is
					// positive; with zero, portfelList and strukturaList stay empty.
					if (tickerCount > 0) {

						JSONObject jTicker = jRoot.getJSONObject("tickers");
						JSONObject jstructura = jRoot.getJSONObject("struktura");
						JSONObject jStrukturaKolor = jRoot
								.getJSONObject("strukturaKolor");

						Iterator<String> iter = jTicker.keys();
						while (iter.hasNext()) {
							String key = iter.next();

							Log.i("Tickers", "result " + key);

							JSONObject jWalutaTicker = jTicker
									.getJSONObject(key);

							String nazwa = jWalutaTicker.getString("nazwa");
							String data = jWalutaTicker.getString("data");
							String close = jWalutaTicker.getString("close");
							String zmianaDzienna = jWalutaTicker
									.getString("zmianaDzienna");
							String liczbaJednostek = jWalutaTicker
									.getString("liczbaJednostek");
							String typ = jWalutaTicker.getString("typ");
							String typOrg = jWalutaTicker.getString("typOrg");
							String wartosc = jWalutaTicker
									.getString("wartosc");
							String udzial = jWalutaTicker.getString("udzial");
							String zmiana = jWalutaTicker.getString("zmiana");
							String zysk = jWalutaTicker.getString("zysk");
							String kontoInvName = jWalutaTicker
									.getString("kontoInvName");
							String sektor = jWalutaTicker.getString("sektor");
							String cenaZakupu = jWalutaTicker
									.getString("cenaZakupu");
							String tickerClear = jWalutaTicker
									.getString("tickerClear");

							// This local Portfel shadows the portfel field; tickerClear is read
							// last but passed as the first constructor argument.
							Portfel portfel = new Portfel(tickerClear, nazwa,
									data, close, zmianaDzienna,
									liczbaJednostek, typ, typOrg, wartosc,
									udzial, zmiana, zysk, kontoInvName, sektor,
									cenaZakupu);

							portfelList.add(portfel);

						}

						Log.i("jStruktura", "jStruktura ");

						Iterator<String> iterStruktura = jstructura.keys();
						while (iterStruktura.hasNext()) {
							String key = iterStruktura.next();
							String value = jstructura.getString(key);
							// Every struktura key must also exist in strukturaKolor, or getString
							// throws and the rest of the parsing is skipped.
							String color = jStrukturaKolor.getString(key);

							Struktura struktura = new Struktura(key, value,
									color);

							strukturaList.add(struktura);
						}

					}

					Log.i("jStopaZwrotuWCzasie", "jStopaZwrotuWCzasie ");

					// Required even though it is iterated last; if it is missing, parsing stops
					// before the messages and operations are read.
					JSONObject jStopaZwrotu = jRoot
							.getJSONObject("stopaZwrotuWCzasie");

					int dataKomunikatyLiczba = Integer.valueOf(jRoot
							.getString("dataKomunikatyLiczba"));

					// The count fields gate the optional sections; with a count of 0 the matching
					// object is never looked up.
					if (dataKomunikatyLiczba > 0) {

						JSONObject jKomunikaty = jRoot
								.getJSONObject("dataKomunikaty");

						Iterator<String> iter = jKomunikaty.keys();
						while (iter.hasNext()) {
							String key = iter.next();

							JSONObject jKomunikat = jKomunikaty
									.getJSONObject(key);

							String tickerClear = jKomunikat
									.getString("tickerClear");
							String nazwa = jKomunikat.getString("nazwa");
							String data = jKomunikat.getString("data");
							String tytul = jKomunikat.getString("tytul");
							String link = jKomunikat.getString("link");

							Komunikat komunikat = new Komunikat(data, tytul,
									link, tickerClear, nazwa);

							komunikatyList.add(komunikat);
						}

					}

					Log.i("jOperacje", "jOperacje ");
					int historiaOperacjiLiczba = Integer.valueOf(jRoot
							.getString("historiaOperacjiLiczba"));
					if (historiaOperacjiLiczba > 0) {

						JSONObject jOperacje = jRoot
								.getJSONObject("historiaOperacji");

						Iterator<String> iter = jOperacje.keys();
						while (iter.hasNext()) {
							String key = iter.next();

							JSONObject jOperacja = jOperacje.getJSONObject(key);

							String ticker = jOperacja.getString("ticker");
							Log.i("jOperacje", "ticker " + ticker);

							String nazwa = jOperacja.getString("nazwa");
							String data = jOperacja.getString("data");
							String typOperacji = jOperacja
									.getString("typOperacji");

							String nazwaKonta = jOperacja
									.getString("nazwaKonta");
							String waluta = jOperacja.getString("waluta");
							String liczbajednostek = jOperacja
									.getString("liczbajednostek");
							String cena = jOperacja.getString("cena");
							String prowizja = jOperacja.getString("prowizja");
							String wartosctransakcji = jOperacja
									.getString("wartosctransakcji");
							String opis = jOperacja.getString("opis");
							String typ = jOperacja.getString("typ");

							// The last constructor argument is always passed as an empty string
							// here.
							Operacja operacja = new Operacja(data, nazwa,
									typOperacji, ticker, nazwaKonta, waluta,
									liczbajednostek, cena, prowizja,
									wartosctransakcji, opis, typ, "");

							operacjeList.add(operacja);
						}

					}

					// Each key/value pair of stopaZwrotuWCzasie becomes one WartoscWCzasie point.
					Iterator<String> iter = jStopaZwrotu.keys();
					while (iter.hasNext()) {
						String key = iter.next();
						String value = jStopaZwrotu.getString(key);
						WartoscWCzasie wartosc = new WartoscWCzasie(key, value);

						stopaZwrotuWCzaieList.add(wartosc);
					}

					error = false;

				} else {
					// status !=0
					
					if(statusCode.equals("8")){
						
						if (activity != null && activity.autoRefresh == false) {
							titleDialog = "Pobieranie portfela";
						}

						infoDialog = statusTekst;
						typeDialog = 3;
						deleteFragmentsDialog = false;
						finishDialog = true;
						
					} else if (statusCode.equals("1") || statusCode.equals("2")
							|| statusCode.equals("3") || statusCode.equals("4")
							|| statusCode.equals("5") || statusCode.equals("9")
							|| statusCode.equals("7")) {

					if (activity != null && activity.autoRefresh == false) {
						titleDialog = "Pobieranie portfela";
					}
					infoDialog = statusTekst;
					typeDialog = 1;
					deleteFragmentsDialog = false;
					finishDialog = false;
					
					}
				}

			} catch (Exception e) {

				// wyjatek w parsowaniu
				Log.e("JSON Parser", "Error parsing data " + e.toString());
			}

		} else {

			// pusta odpowiedź serwera

			if (activity != null && activity.autoRefresh == false) {
				titleDialog = "Pobieranie portfela";
			}

			infoDialog = "Pusta odpowiedź serwisu portfolio.example"
					+ "\nSpróbuj odświeżyć za chwilę";

			typeDialog = 1;

			deleteFragmentsDialog = false;
			finishDialog = false;

		}

		// Notification runs after every outcome, success or failure, so receivers must check error
		// and the dialog fields.
		if (this.objectClass.equals("PortfelPubPager")) {

			// updatePortfel runs synchronously before finish is set to true below, so it sees
			// finish still false.
			portfelPager.updatePortfel(false);
		}
		
		if (this.objectClass.equals("Widget4x1")) {
			
			Intent intent = new Intent(context, Widget4x1.class);
			// Each widget size gets its own action string, and the intent names the widget class
			// explicitly.
			intent.setAction("pl.fenrator.myfundpl20.DATA_FETCHED");
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			context.sendBroadcast(intent);
		}
		
		if (this.objectClass.equals("Widget4x2")) {
			
			Intent intent = new Intent(context, Widget4x2.class);
			intent.setAction("pl.fenrator.myfundpl20.DATA_FETCHED_4x2");
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			context.sendBroadcast(intent);
		}
		
		if (this.objectClass.equals("Widget4x4")) {
			
			Intent intent = new Intent(context, Widget4x4.class);
			intent.setAction("pl.fenrator.myfundpl20.DATA_FETCHED_4x4");
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			context.sendBroadcast(intent);
		}

		// finish and the autoRefresh reset happen after the receivers have been notified.
		finish = true;
		if (activity != null) {
			activity.autoRefresh = false;
		}

	}

	// ----------------------------------------------------------------
	private String readStream(InputStream is) {
		// Lines are joined without separators, which is harmless for JSON; a read failure returns
		// an "<Error>" marker instead of a partial body.
		StringBuffer data = new StringBuffer();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while ((line = reader.readLine()) != null)
				data.append(line);
		} catch (IOException e) {
			e.printStackTrace();
			return "<Error> " + e.getMessage();
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return data.toString();
	}

}
