/*
 * Holds a type label, a numeric share parsed from text and a color string. Double.valueOf throws
 * NumberFormatException on non-numeric text; "12.50" reads back as "12.5".
 */
package pl.fenrator.myfundpl20;

public class Struktura {


    private String  typ = "";
    private Double  udzial = 0D;
    private String  color = "";

    
    public Struktura(String typ_, String udzial_, String color_) {
        this.typ = typ_;
        this.color = color_;
        this.udzial = Double.valueOf(udzial_);
    }

    
    public String getTyp() {
        return typ;
    }
    public String getUdzial() {
        return udzial.toString();
    }
    public String getColor() {
    	return color;
    }

    
}
