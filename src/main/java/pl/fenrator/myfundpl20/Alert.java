/*
 * Holds one alert as twelve strings read from a JSON reply: AlarmService builds it from each entry
 * of "dataAlerty" and reads the name, type and current value for notifications. The constructor
 * sets every field, and no method changes a field afterwards.
 */
package pl.fenrator.myfundpl20;

public class Alert {
    private String ticker  = "",dataAdd = "",nazwa  = "",wartoscAlertu  = "",wartoscAktualna  = "",typ  = "";
    private String aktywnyAlert = "",id = "",opis="",value="",typOrg="",dataStart="";
    /**
     * Parameter order differs from the field declarations: id comes first and ticker follows typ,
     * so callers must pass arguments in this order.
     */
    public Alert(String id,String dataAdd, String nazwa, String wartoscAlertu, String wartoscAktualna, String typ, String ticker, String aktywnyAlert, String opis, String value, String typOrg, String dataStart)
    {
        this.typ = typ;
        this.nazwa = nazwa;
        this.dataAdd = dataAdd;
        this.wartoscAlertu = wartoscAlertu;
        this.wartoscAktualna = wartoscAktualna;
        this.ticker = ticker;
        this.id = id;
        this.aktywnyAlert = aktywnyAlert;
        this.opis = opis;
            this.value = value;
        this.typOrg = typOrg;
        this.dataStart = dataStart;
    }

    public String getNazwa()
    {
        return nazwa;
    }
    public String getTyp()
    {
        return typ;
    }
    public String getDataAdd()
    {
        return dataAdd;
    }
    public String getWartoscAlertu()
    {
        return wartoscAlertu;
    }
    public String getWartoscAktualna()
    {
        return wartoscAktualna;
    }
    public String getTicker()
    {
        return ticker;
    }
    public String getId()
    {
        return id;
    }
    public String getAktywny()
    {
        return aktywnyAlert;
    }
    public String getOpis()
    {
        return opis;
    }
    public String getValue()
    {
        return value;
    }

    public String getDataStart() {
        return dataStart;
    }

    public String getTypOrg() {
        return typOrg;
    }
}
