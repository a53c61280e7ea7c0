/*
 * Supplies the eight fixed portfolio pages of the ViewPager, in order sklad, struktura,
 * zyskWCzasie, stopaZwrotuWCzasie, wartoscWCzasie, komunikaty, kalendarium and operacje. Each page
 * is exposed as a public field so PortfelPager can push data straight into it. The fields are set
 * in three places: placeholders in the constructor, fresh fragments in getItem, and whatever
 * fragment the manager hands back in instantiateItem, which keeps them pointing at the fragments
 * really attached.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class PortfelPagerAdapter extends FragmentPagerAdapter {
    /**
     * Stored but not read anywhere in this class.
     */
    Context ctxt = null;
    public PortfelViewSklad sklad;
    public PortfelViewStruktura struktura;
    public PortfelViewZyskWCzasie zyskWCzasie;
    public PortfelViewStopaZwrotuWCzasie stopaZwrotuWCzasie;
    public PortfelViewWartoscWCzasie wartoscWCzasie;
    public PortfelViewKomunikaty komunikaty;
    public PortfelViewKalendarium kalendarium;
    public PortfelViewOperacje operacje;

    public Bundle bundle;

    public PortfelPagerAdapter(Context ctxt, FragmentManager mgr) {
        super(mgr);

        this.ctxt = ctxt;
        // The placeholders keep the fields non-null before the pager creates its pages; getItem or
        // instantiateItem replaces them once a page is built.
        sklad = new PortfelViewSklad();
        struktura = new PortfelViewStruktura();
        zyskWCzasie = new PortfelViewZyskWCzasie();
        stopaZwrotuWCzasie = new PortfelViewStopaZwrotuWCzasie();
        wartoscWCzasie = new PortfelViewWartoscWCzasie();
        komunikaty = new PortfelViewKomunikaty();
        kalendarium = new PortfelViewKalendarium();
        operacje = new PortfelViewOperacje();
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return sklad = new PortfelViewSklad();
            case 1:
                return struktura = new PortfelViewStruktura();
            case 2:
                return zyskWCzasie = new PortfelViewZyskWCzasie();
            case 3:
                return stopaZwrotuWCzasie = new PortfelViewStopaZwrotuWCzasie();
            case 4:
                return wartoscWCzasie = new PortfelViewWartoscWCzasie();
            case 5:
                return komunikaty = new PortfelViewKomunikaty();
            case 6:
                return kalendarium = new PortfelViewKalendarium();
            case 7:
                return operacje = new PortfelViewOperacje();
        }
        return new PortfelViewSklad();
    }
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // save the appropriate reference depending on position
        Object item = super.instantiateItem(container, position);
        switch (position) {
            case 0:
                sklad = (PortfelViewSklad) item;
                return sklad;
            case 1:
                struktura = (PortfelViewStruktura) item;
                return struktura;
            case 2:
                zyskWCzasie = (PortfelViewZyskWCzasie) item;
                return zyskWCzasie;
            case 3:
                stopaZwrotuWCzasie = (PortfelViewStopaZwrotuWCzasie) item;
                return stopaZwrotuWCzasie;
            case 4:
                wartoscWCzasie = (PortfelViewWartoscWCzasie) item;
                return wartoscWCzasie;
            case 5:
                komunikaty = (PortfelViewKomunikaty) item;
                return komunikaty;
            case 6:
                kalendarium = (PortfelViewKalendarium) item;
                return kalendarium;
            case 7:
                operacje = (PortfelViewOperacje) item;
                return operacje;
        }
        // Fallback for positions outside 0 to 7, matching getItem's default.
        sklad = (PortfelViewSklad) item;
        return sklad;
    }
    @Override
    public int getCount() {
        // Must match the eight cases in getItem, instantiateItem and getPageTitle.
        return 8;
    }
    @Override
    public String getPageTitle(int position) {
        // Positions outside 0 to 7 get an empty title.
        String  title  = "";
        switch (position) {
            case 0:
                title = "Skład";
                break;
            case 1:
                title = "Struktura";
                break;
            case 2:
                title = "Zysk w czasie";
                break;
            case 3:
                title = "Stopa zwrotu w czasie";
                break;
            case 4:
                title = "Wartość w czasie";
                break;
            case 5:
                title = "Komunikaty";
                break;
            case 6:
                title = "Kalendarium";
                break;
            case 7:
                title = "Operacje";
                break;
        }
        return title;
    }
}
