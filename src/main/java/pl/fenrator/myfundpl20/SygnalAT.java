/*
 * Holds six strings set only in the constructor and read through getters; nothing changes them
 * afterwards. The constructor takes data first, then wskaznik, typ, wartosc, prog and data_add.
 * data_add is read through geDataAdd and wskaznik through getWskaznikl.
 */
package pl.fenrator.myfundpl20;

public class SygnalAT {

	private String data = "";
	private String wskaznik = "";
	private String typ = "";
	private String wartosc = "";
	private String prog = "";
	private String data_add = "";
		
	   public SygnalAT(String data_, String wskaznik_, String typ_, String wartosc_, String prog_, String data_add_)
	   {
		   wskaznik = wskaznik_;
		   typ = typ_;
		   data = data_;
		   wartosc = wartosc_;
		   prog = prog_;
		   data_add = data_add_;
	   }
			
	   public String getWskaznikl() {
	      return wskaznik;
	   }
	   
	   public String getTyp() {
	      return typ;
	   }
	   
	   public String getData() {
	      return data;
	   }

	   public String getWartosc() {
		      return wartosc;
   	   }

	   public String getProg() {
		      return prog;
   	   }

	   public String geDataAdd() {
		      return data_add;
  	   }
	   
}
