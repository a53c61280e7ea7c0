/*
 * Fetches one portfolio from the portfolio service on a background thread and unpacks the JSON
 * reply into public fields and lists that callers read afterwards. doInBackground builds the
 * request from the portfolio name and session id and returns either the raw body or a tag-prefixed
 * error string such as "<Error> ...". onPostExecute, on the main thread, branches on that tag: it
 * fills the lists on success or sets the dialog fields on failure, then notifies whichever caller
 * was named in the constructor. Screen callers use the constructor taking Start and PortfelPager;
 * widget callers use the one taking a Context and widget id, so the activity is null there and
 * every access to it is guarded. The finish and error flags tell readers whether the fields are
 * final and usable.
 */
package pl.fenrator.myfundpl20;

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

/**
 * Execute parameters are ignored; the String handed to onPostExecute is either the response body
 * or a tag-prefixed error message.
 */
public class GetPortfel extends AsyncTask<String, Void, String> {

	/**
	 * Last body read by doInBackground; it is set only on an HTTP 200 reply.
	 */
	String server_response;
	private Start activity = null;
	private String SesId = "";
	/**
	 * Portfolio name sent as the portfel query parameter; it is cast to String before URL
	 * encoding, so it must hold a String instance.
	 */
	private CharSequence portfel = "";
	/**
	 * Selects which caller is notified at the end of onPostExecute: "PortfelPager", "Widget4x1",
	 * "Widget4x2" or "Widget4x4"; any other value notifies no one.
	 */
	String objectClass = "";
	/**
	 * Result lists filled by onPostExecute; they are cleared before each parse and read by the
	 * notified caller once parsing has finished.
	 */
	public  List<Portfel> portfelList = new ArrayList<Portfel>();
	public  List<Struktura> strukturaList = new ArrayList<Struktura>();
	public  List<Struktura> strukturaWaloryList = new ArrayList<Struktura>();
	public  List<WartoscWCzasie> zyskWCzaieList = new ArrayList<WartoscWCzasie>();
	public  List<WartoscWCzasie> stopaZwrotuWCzaieList = new ArrayList<WartoscWCzasie>();
	public  List<WartoscWCzasie> wartoscWCzaieList = new ArrayList<WartoscWCzasie>();
	public  List<Operacja> operacjeList = new ArrayList<Operacja>();
    public  List<Komunikat> komunikatyList = new ArrayList<Komunikat>();
    public  List<Kalendarium> kalendariumList = new ArrayList<Kalendarium>();
    public String wartoscPortfela = "";
    public String zyskPortfela = "";
    public String stopaPortfela = "";
    public String zmianaDziennaPortfela = "";
	/**
	 * Starts true and becomes false only after every section of a code "0" reply has parsed, so
	 * every failure path leaves it true.
	 */
	public Boolean error=true;
	/**
	 * Dialog text for the caller to show. Each failure branch that fills infoDialog also sets
	 * typeDialog to 1, and titleDialog stays empty for widgets and for auto-refreshes.
	 */
	public String titleDialog = "";
	public String infoDialog = "";
	public int typeDialog = 0;
	public Boolean deleteFragmentsDialog=false;
	public Boolean finishDialog=false;
    public Boolean finish=false;
	/**
	 * Grouping settings; these defaults hold until a successful reply overrides all three.
	 */
	public int grupowanieKonto=0,grupowanieWalor=1,grupowanieSektor=0;
	public String zmiana1D="", zmianaW="", zmiana2W="", zmianaMdD="", zmianaM="", zmiana3M="", zmiana6M="";
	public String zmianaR="", zmianaRdD="", zmiana3R="", zmiana5R="", waluta="", zyskDzienny="";
	private Context context;
	public int appWidgetId;
	private PortfelPager portfelPager;

	/**
	 * Used from the portfolio screen. Context stays null here, so this instance must not be given
	 * a widget callingClass, whose broadcast needs a context.
	 */
	public GetPortfel(PortfelPager portfelPager, String callingClass, Start activity, String SesId, CharSequence portfel) {
		this.activity = activity;
		this.SesId = SesId;
		this.portfel = portfel;
		this.portfelPager = portfelPager;
		this.objectClass = callingClass;
	}

	/**
	 * Used by home-screen widgets. Activity and portfelPager stay null here, so callingClass must
	 * not be "PortfelPager".
	 */
	public GetPortfel(String callingClass,Context context, String SesId, CharSequence portfel, int appWidgetId) {
		this.context = context;
		this.SesId = SesId;
		this.portfel = portfel;
		this.objectClass = callingClass;
		this.appWidgetId = appWidgetId;
	}
 
	@Override
	protected String doInBackground(String... arg0) {
 
		
		String host = "https://portfolio.example/mobileAppGetPortfel_v11.php?portfel=";
		String portfelTmp = (String) portfel;
		try {
			// If encoding fails, the raw name is kept. Otherwise the name is sent percent-encoded;
			// for example, a space becomes a plus sign.
			portfelTmp = URLEncoder.encode(portfelTmp, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String url = host + portfelTmp + "&SesId=" + SesId;
		if (activity!=null){
		// When the activity asked for a fresh copy, a random UUID parameter makes the URL unique
		// so no cached response can match. The flag is then cleared, so only this one request is
		// affected.
		if (activity.noCache) url+="&unused="+UUID.randomUUID().toString();
		activity.noCache=false;
		}
		HttpURLConnection urlConnection = null;
		try {
			// Logs only the host and portfolio part, leaving the session id out of the log.
			Log.v("URL",host + portfelTmp);
			
			URL url_ = new URL(AppLanguage.apiUrl(url)); 
	        urlConnection = (HttpURLConnection) url_.openConnection();
	        // getResponseCode performs the request; connection failures surface here as
	        // IOException and become "<Error>" results.
	        int responseCode = urlConnection.getResponseCode();
	      
	        if(responseCode == HttpURLConnection.HTTP_OK){
	            // The return value is computed before finally runs, so disconnect happens only
	            // after the whole body has been read.
	            server_response = readStream(urlConnection.getInputStream());
	            return server_response;
	        }
            
        } catch (ClientProtocolException e) {
			// Every exception maps to an "<Error> " prefix, which onPostExecute reports as a
			// missing data connection.
			return "<Error> "+ e.getMessage();
		} catch (IOException e) {
			return "<Error> "+ e.getMessage();
		} catch (Exception e) {
			return "<Error> "+ e.getMessage();
		} finally {
			if (urlConnection != null) urlConnection.disconnect();
		}
 
		// Reached for any non-200 status; onPostExecute reports it as a failed connection to the
		// service.
		return "<LoginError> Błąd połączenia z serwisem portfolio.example ";
	}
 
	// After all requests are done
	@Override
	protected void onPostExecute(String result) {
		
		JSONObject jObj = null,jObj1 = null, jObj2 = null, jObj3 = null;
		JSONObject jObjTmp = null,jObj1Tmp = null;
		int tickersCount = 0;
		String code = "", text = "";

// ***************************************** poczatek zdazenia LoginError

		if (result.startsWith("<LoginError>", 0)) {
			// The title is set only for a screen caller that is not auto-refreshing, so background
			// refreshes carry info text without a title.
			if (activity!=null){
			if (!activity.autoRefresh) 
				titleDialog = "Pobieranie portfela";
			}
			
			// The three failure branches differ only in their message. None of them touches the
			// lists, which stay empty, and error stays true.
			infoDialog = "Błąd połączenia z serwisem portfolio.example" + '\n'
					   + "Spróbuj odświeżyć za chwilę";
			typeDialog = 1;
			deleteFragmentsDialog = false;
			finishDialog=false;
			
			
 // ***************************************** poczatek zdazenia Error brak transmisji
		} else if (result.startsWith("<Error>") ) {
			if (activity!=null){
			if (!activity.autoRefresh) 
				titleDialog = "Pobieranie portfela";
			}
			
			infoDialog = "Brak połączenia z portfolio.example!" + '\n'
					   + "Sprawdź czy masz włączoną transmisję danych.";
			typeDialog = 1;
			deleteFragmentsDialog = false;
			finishDialog=false;
			
			
// ***************************************** poczatek zdazenia AutorisationError bledna autoryzacja

		} else if (result.startsWith("<AutorisationError>") ) {
			if (activity!=null){
			if (!activity.autoRefresh) 
				titleDialog = "Pobieranie portfela";
			}
			
			// doInBackground never builds this tag itself; it arrives only as the start of a 200
			// body sent by the server.
			infoDialog = "Błędna autoryzacja w serwise portfolio.example!" + '\n'
					   + "Spróbuj wylogować się i zalogować ponownie.";
			typeDialog = 1;
			deleteFragmentsDialog = false;
			finishDialog=false;
			
		// ***************************************** poczatek zdazenia RESPONSE BODY
  		} else if (result.length()!=0) {

			try {
	 
				// ****************************************
				// zerowanie struktur danych
				portfelList.clear();
				// Clearing happens before parsing, so a failure midway leaves only the sections
				// parsed up to that point.
				zyskWCzaieList.clear();
				strukturaList.clear();
				strukturaWaloryList.clear();
				komunikatyList.clear();
                kalendariumList.clear();
				operacjeList.clear();
				stopaZwrotuWCzaieList.clear();
				wartoscWCzaieList.clear();
				
				// ****************************************
	 
	            jObj = new JSONObject(result);
	 
	            // reading status
	            JSONObject status = jObj.getJSONObject("status");
	            // getString throws if status, code or text is missing; control then lands in the
	            // catch below with no dialog text set.
	            code = status.getString("code");
	            text = status.getString("text");
	            
	            // Code "0" is success, and codes "1" to "5" show the server's text. Any other code
	            // sets nothing and leaves error true.
	            if (code.equals("0")) {
					JSONObject portfelField = jObj.getJSONObject("portfel");
					
					// The count arrives as a string; a non-numeric value throws
					// NumberFormatException, which the generic handler catches.
					tickersCount = Integer.valueOf(portfelField.getString("tickersCount"));
					wartoscPortfela = portfelField.getString("wartosc");
					zyskPortfela = portfelField.getString("zysk");
					stopaPortfela = portfelField.getString("zmiana");
					zmianaDziennaPortfela = portfelField.getString("zmianaDzienna");
					Log.i("zmianaDzienna: ", zmianaDziennaPortfela);
					zmianaW = portfelField.getString("zmianaW");
					zmiana2W = portfelField.getString("zmiana2W");
					// zmiana1D and zmianaDziennaPortfela are both read from the same zmianaDzienna
					// key.
					zmiana1D = portfelField.getString("zmianaDzienna");
					zmianaMdD = portfelField.getString("zmianaMdD");
					zmianaM = portfelField.getString("zmianaM");
					zmiana3M = portfelField.getString("zmiana3M");
					zmiana6M = portfelField.getString("zmiana6M");
					zmianaRdD = portfelField.getString("zmianaRdD");
					zmianaR = portfelField.getString("zmianaR");
					zmiana3R = portfelField.getString("zmiana3R");
					zmiana5R = portfelField.getString("zmiana5R");
					waluta = portfelField.getString("waluta");
					
					// Read with getInt, which also accepts numeric strings such as "1".
					grupowanieWalor=portfelField.getInt("grupowanieWalor");
					grupowanieKonto=portfelField.getInt("grupowanieKonto");
					grupowanieSektor=portfelField.getInt("grupowanieSektor");
					zyskDzienny=portfelField.getString("zyskDzienny");
			
			Log.i("Zmiany", "result " +grupowanieKonto+" "+grupowanieWalor);
	
				// The ticker and structure objects are required only when tickersCount is
				// positive; with 0, these three lists stay empty and the objects may be absent.
				if (tickersCount>0) {
					JSONObject tickersField = jObj.getJSONObject("tickers");
					JSONObject strukturaField = jObj.getJSONObject("struktura");
					JSONObject strukturaWalField = jObj.getJSONObject("strukturaWalory");
					JSONObject strukturaKolorField = jObj.getJSONObject("strukturaKolor");
					JSONObject strukturaWalKolorField = jObj.getJSONObject("strukturaWaloryKolor");
		            		
					// pętla po tickerach
		            Iterator IteratorTicker = tickersField.keys();
					// Each key of tickers yields one Portfel, in the order keys() returns. The key
					// serves only for the lookup; the stored ticker comes from tickerClear.
					while( IteratorTicker.hasNext() ){
		            	String ticker  = (String)IteratorTicker.next();
		            	
		            	jObjTmp = tickersField.getJSONObject(ticker);
		            	
						String nazwa = jObjTmp.getString("nazwa");
						String data = jObjTmp.getString("data");
						String close = jObjTmp.getString("close");
						String zmianaDzienna = jObjTmp.getString("zmianaDzienna");
						String liczbaJednostek = jObjTmp.getString("liczbaJednostek");
						String typ = jObjTmp.getString("typ");
						String typOrg = jObjTmp.getString("typOrg");
						String wartosc = jObjTmp.getString("wartosc");
						String udzial = jObjTmp.getString("udzial");
						String zmiana = jObjTmp.getString("zmiana");
						String zysk = jObjTmp.getString("zysk");
						String kontoInvName = jObjTmp.getString("kontoInvName");
						String sektor = jObjTmp.getString("sektor");
						String cenaZakupu = jObjTmp.getString("cenaZakupu");
						String tickerClear = jObjTmp.getString("tickerClear");
						
						// wpisywanie danych do tablicy Portfel
						Portfel p = new Portfel(tickerClear,nazwa ,data ,close ,zmianaDzienna ,liczbaJednostek ,typ,typOrg,wartosc,udzial,zmiana,zysk,kontoInvName,sektor,cenaZakupu);
						
						portfelList.add(p);
		            }
					
					// pętla po rekordach struktury
					Iterator IteratorStructuraTyp = strukturaField.keys();
					while( IteratorStructuraTyp.hasNext() ){
						String strukturTyp  = (String)IteratorStructuraTyp.next();
						
						String udzial = strukturaField.getString(strukturTyp);
						// Every key in struktura must also appear in strukturaKolor, or getString
						// throws and the rest of the reply is dropped.
						String strukturaKolor = strukturaKolorField.getString(strukturTyp);
	
		            	
						Struktura s = new Struktura(strukturTyp,udzial,strukturaKolor);
						strukturaList.add(s);				
					}
					// pętla po rekordach strukturyWalorow
					Iterator IteratorStructuraWalor = strukturaWalField.keys();
					while( IteratorStructuraWalor.hasNext() ){
						String strukturNazwa  = (String)IteratorStructuraWalor.next();
						
						String udzial = strukturaWalField.getString(strukturNazwa);
						// The same pairing rule applies here: every strukturaWalory key needs a
						// matching entry in strukturaWaloryKolor.
						String strukturaWalKolor = strukturaWalKolorField.getString(strukturNazwa);
		            	
						Struktura s = new Struktura(strukturNazwa,udzial,strukturaWalKolor);
						strukturaWaloryList.add(s);				
					}
				}
		            
		            // The three time series are fetched before the optional sections, so a missing
		            // one aborts parsing before messages, calendar entries and operations are
		            // read.
		            jObj1 = jObj.getJSONObject("zyskWCzasie");
		            jObj2 = jObj.getJSONObject("wartoscWCzasie");
		            jObj3 = jObj.getJSONObject("stopaZwrotuWCzasie");
		            
		            
		            String dataKonunikatyLiczba = jObj.getString("dataKomunikatyLiczba");
		            // Each optional section is read only when its count string parses above zero,
		            // so with a count of "0" the section object may be absent.
		            if (Integer.valueOf(dataKonunikatyLiczba)>0){
			            JSONObject jObjKomunikaty = jObj.getJSONObject("dataKomunikaty");
			            // pętla po komunikatach
			            Iterator IteratorKomunikat = jObjKomunikaty.keys();
			            while( IteratorKomunikat.hasNext() ){
			            	String komunikaty  = (String)IteratorKomunikat.next();
			            	
			            	jObj1Tmp = jObjKomunikaty.getJSONObject(komunikaty);
			            	String tickerKomunikat = jObj1Tmp.getString("tickerClear");
							String nazwaKomunikat = jObj1Tmp.getString("nazwa");
			            	String dataKomunikat = jObj1Tmp.getString("data");
							String tytulKomunikat = jObj1Tmp.getString("tytul");
			                String linkKomunikat = jObj1Tmp.getString("link");
			                			            	
							Komunikat komunikat = new Komunikat(dataKomunikat,tytulKomunikat,linkKomunikat,tickerKomunikat,nazwaKomunikat);
							komunikatyList.add(komunikat);				
			            }

		            }

		            String dataKalendariumLiczba = jObj.getString("dataKalendariumLiczba");
		            if (Integer.valueOf(dataKalendariumLiczba)>0){
			            JSONObject jObjKalendarium = jObj.getJSONObject("dataKalendarium");
			            // pętla po kalendarium
			            Iterator IteratorKalendarium = jObjKalendarium.keys();
			            while( IteratorKalendarium.hasNext() ){
			            	String kalendar  = (String)IteratorKalendarium.next();
			            	
			            	jObj1Tmp = jObjKalendarium.getJSONObject(kalendar);
			            	String dataKalendarium = jObj1Tmp.getString("data");
			            	String weekKalendarium = jObj1Tmp.getString("week");
							String tickerKalendarium = jObj1Tmp.getString("ticker");
			            	String typKalendarium= jObj1Tmp.getString("typ");
			                String wydarzenieKalendarium = jObj1Tmp.getString("wydarzenie");
			                String nazwaKalendarium = jObj1Tmp.getString("nazwa");
			                			            	
							Kalendarium kalendarium = new Kalendarium(dataKalendarium,weekKalendarium,tickerKalendarium,nazwaKalendarium,typKalendarium,wydarzenieKalendarium);
                            kalendariumList.add(kalendarium);
			            }

		            }


		            
		            String historiaOperacjiLiczba = jObj.getString("historiaOperacjiLiczba");
		            if (Integer.valueOf(historiaOperacjiLiczba)>0){
			            JSONObject jObjOperacji = jObj.getJSONObject("historiaOperacji");
			            // pętla po historii operacji
			            Iterator IteratorOperacji = jObjOperacji.keys();
			            while( IteratorOperacji.hasNext() ){
			            	String operacja  = (String)IteratorOperacji.next();
			            	
			            	jObj1Tmp = jObjOperacji.getJSONObject(operacja);
			            	String ticker = jObj1Tmp.getString("ticker");
			            	String nazwa = jObj1Tmp.getString("nazwa");
			            	String operacjeMobileApp = jObj1Tmp.getString("operacjeMobileApp");
							String data = jObj1Tmp.getString("data");
			            	String typOperacji = jObj1Tmp.getString("typOperacji");
			                String nazwaKonta = jObj1Tmp.getString("nazwaKonta");
			            	String waluta = jObj1Tmp.getString("waluta");
			            	String liczbajednostek = jObj1Tmp.getString("liczbajednostek");
			                String cena = jObj1Tmp.getString("cena");
			                String prowizja = jObj1Tmp.getString("prowizja");
			            	String wartosctransakcji = jObj1Tmp.getString("wartosctransakcji");
			            	String opis = jObj1Tmp.getString("opis");
			            	String typ = jObj1Tmp.getString("typ");
			            	
			                			            	
							// The constructor argument order differs from the read order: data
							// comes first and operacjeMobileApp last.
							Operacja o = new Operacja(data,nazwa,typOperacji,ticker,nazwaKonta,waluta,liczbajednostek,cena,prowizja,wartosctransakcji,opis,typ,operacjeMobileApp);
							operacjeList.add(o);				
			            }
		            }

		            
		            // ************************************************************
		            // pętla po wartoscWCzasie
		            Iterator IteratorWartoscWCzasie = jObj2.keys();
		            while( IteratorWartoscWCzasie.hasNext() ){
		            	String dataWartoscWCzasie  = (String)IteratorWartoscWCzasie.next();
		            	
		            	String wartoscWCzasie = jObj2.getString(dataWartoscWCzasie);
		            			            	
						// Each key becomes the first field and its value the second; for example,
						// key "k1" with value "1500" gives WartoscWCzasie("k1","1500").
						WartoscWCzasie wartosc = new WartoscWCzasie(dataWartoscWCzasie,wartoscWCzasie);
						wartoscWCzaieList.add(wartosc);				
		            }
		            // ************************************************************
		            // pętla po stopaZwrotuWCzasie
		            Iterator IteratorStopaZwrotuWCzasie = jObj3.keys();
		            while( IteratorStopaZwrotuWCzasie.hasNext() ){
		            	String stopaZwrotu  = (String)IteratorStopaZwrotuWCzasie.next();
		            	
		            	String zmiana1 = jObj3.getString(stopaZwrotu);
		            			            	
						WartoscWCzasie stopaZwrotuWCzasie = new WartoscWCzasie(stopaZwrotu,zmiana1);
						stopaZwrotuWCzaieList.add(stopaZwrotuWCzasie);				
		            }
		            // ************************************************************
		            // pętla po zyskWCzasie
		            Iterator IteratorZyskWCzasie = jObj1.keys();
		            while( IteratorZyskWCzasie.hasNext() ){
		            	String dataZyskWCzasie  = (String)IteratorZyskWCzasie.next();
		            	
		            	String zyskWCzasie = jObj1.getString(dataZyskWCzasie);
		            			            	
						WartoscWCzasie zysk = new WartoscWCzasie(dataZyskWCzasie,zyskWCzasie);
						zyskWCzaieList.add(zysk);				
		            }
	            
				// Reached only when every required section has parsed.
				error=false;
				}else if (code.equals("1") || code.equals("2") || code.equals("3") || code.equals("4") || code.equals("5")) {
					if (activity!=null){
					if (!activity.autoRefresh) 
						titleDialog = "Pobieranie portfela";
					}

					// The server's status text is shown as received.
					infoDialog = text;
					typeDialog = 1;
					deleteFragmentsDialog = false;
					finishDialog=false;
				}
	
			} catch (Exception e) {
				// Parse failures are only logged. No dialog text is set, error stays true, and the
				// caller is still notified below.
				Log.e("JSON Parser", "Error parsing data " + e.toString());
			}
		} else {
			if (activity!=null){
			if (!activity.autoRefresh) 
				titleDialog = "Pobieranie portfela";
			}

			// This branch covers a 200 reply whose body is empty.
			infoDialog = "Pusta odpowiedź serwisu portfolio.example" + '\n'
					   + "Spróbuj odświeżyć za chwilę";
			typeDialog = 1;
			deleteFragmentsDialog = false;
			finishDialog=false;
				}
		
		// Notification runs for every outcome, success or failure, so callers must check error and
		// infoDialog. The pager call is synchronous and happens before finish is set.
		if (objectClass.equals("PortfelPager")) portfelPager.updatePortfel(false);
        if (objectClass.equals("Widget4x1")) {
			// Explicit intent to the widget class; for example, callingClass "Widget4x2" with
			// appWidgetId 7 sends action DATA_FETCHED_4x2 carrying appWidgetId 7.
			Intent intent = new Intent(context, Widget4x1.class);
			intent.setAction("pl.fenrator.myfundpl20.DATA_FETCHED");
			intent.putExtra("appWidgetId", appWidgetId);
			context.sendBroadcast(intent);
        	}
        if (objectClass.equals("Widget4x2")) {
			Intent intent = new Intent(context, Widget4x2.class);
			intent.setAction("pl.fenrator.myfundpl20.DATA_FETCHED_4x2");
			intent.putExtra("appWidgetId", appWidgetId);
			context.sendBroadcast(intent);
        	}
        if (objectClass.equals("Widget4x4")) {
			Intent intent = new Intent(context, Widget4x4.class);
			intent.setAction("pl.fenrator.myfundpl20.DATA_FETCHED_4x4");
			intent.putExtra("appWidgetId", appWidgetId);
			context.sendBroadcast(intent);
        	}
        // Set after the callers were notified, so during updatePortfel it is still false.
        finish = true;
		// Clears the auto-refresh mark, so the next fetch sets a dialog title again unless another
		// auto-refresh marks it.
		if (activity!=null) activity.autoRefresh=false;
	}

	/**
	 * Nothing to prepare; all state is set in the constructors.
	 */
	@Override
	protected void onPreExecute() {}
	
	/**
	 * readLine drops line breaks, so lines are joined with no separator. JSON parsing is
	 * unaffected by this. An IOException partway returns an "<Error>" result instead of the text.
	 */
	private String readStream(InputStream in) {
		   BufferedReader reader = null;
		   StringBuffer response = new StringBuffer();
		   try {
		     // No charset is given, so bytes decode with the platform default charset.
		     reader = new BufferedReader(new InputStreamReader(in));
		     String line = "";
		     while ((line = reader.readLine()) != null) {
		       response.append(line);
		     }
		   } catch (IOException e) {
			   e.printStackTrace();
			   return "<Error> " + e.getMessage();
		    }
		  finally {
		     if (reader != null) {
		       try {
		         // Close failures are only printed; the text already read is still returned.
		         reader.close();
		       } catch (IOException e) {
		    	   e.printStackTrace();
		       }
		     }
		   }
		   return response.toString();
		 }
	
}
