/*
 * Supplies the five public-portfolio pages to the ViewPager and keeps a public field for each page
 * fragment, through which PortfelPubPager pushes data. The constructor fills the fields with fresh
 * instances, getItem creates a page when FragmentPagerAdapter needs a new one, and instantiateItem
 * re-points each field at the fragment actually used for that position. Page count and titles are
 * fixed.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class PortfelPubPagerAdapter extends FragmentPagerAdapter {
    Context ctxt=null;
    public Bundle bundle;
    public PortfelPubViewSklad sklad;
    public PortfelPubViewStruktura struktura;
    public PortfelPubViewStopaZwrotuWCzasie stopaZwrotuWCzasie;
    public PortfelPubViewKomunikaty komunikaty;
    public PortfelPubViewOperacje operacje;

    /**
     * Creates an instance for every field, so the fields are non-null before the pager
     * instantiates any page.
     */
    public PortfelPubPagerAdapter(Context ctxt, FragmentManager mgr) {
        super (mgr);
        this.ctxt=ctxt;
        sklad = new PortfelPubViewSklad();
        struktura = new PortfelPubViewStruktura();
        stopaZwrotuWCzasie = new PortfelPubViewStopaZwrotuWCzasie();
        komunikaty = new PortfelPubViewKomunikaty();
        operacje = new PortfelPubViewOperacje();
    }

    /**
     * Called by FragmentPagerAdapter only when it has no fragment for the position yet. Each case
     * also replaces the matching field. Positions above 4 fall to the default, which getCount of 5
     * keeps the pager from asking for.
     */
    @Override
    public Fragment getItem(int position){
        Fragment fragment;
        switch (position) {
            case 0:
                sklad = new PortfelPubViewSklad();
                fragment = sklad;
                break;
            case 1:
                struktura = new PortfelPubViewStruktura();
                fragment = struktura;
                break;
            case 2:
                stopaZwrotuWCzasie = new PortfelPubViewStopaZwrotuWCzasie();
                fragment = stopaZwrotuWCzasie;
                break;
            case 3:
                komunikaty = new PortfelPubViewKomunikaty();
                fragment = komunikaty;
                break;
            case 4:
                operacje = new PortfelPubViewOperacje();
                fragment = operacje;
                break;
            default:
                fragment = new PortfelViewSklad();
                break;
        }
        return fragment;
    }

    /**
     * super returns an existing fragment from the FragmentManager when one is found for the
     * position, for example after the activity is recreated, so each field is reassigned here to
     * the live fragment rather than the one getItem made.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment result=(Fragment)super.instantiateItem(container,
                position);

        switch (position) {
            case 0:
                sklad = (PortfelPubViewSklad)result;
                return sklad;
            case 1:
                struktura = (PortfelPubViewStruktura)result;
                return struktura;
            case 2:
                stopaZwrotuWCzasie = (PortfelPubViewStopaZwrotuWCzasie)result;
                return stopaZwrotuWCzasie;
            case 3:
                komunikaty = (PortfelPubViewKomunikaty)result;
                return komunikaty;
            case 4:
                operacje = (PortfelPubViewOperacje)result;
                return operacje;
            default:
                sklad = (PortfelPubViewSklad)result;
                return sklad;
        }
    }

    /**
     * Must match the five cases in getItem, instantiateItem and getPageTitle.
     */
    @Override
    public int getCount() {
        return(5);
    }

    /**
     * Tab titles by position; any other position gives an empty string.
     */
    @Override
    public String getPageTitle(int position) {

        String result="";
        switch (position) {
            case 0:
                result="Skład";
                break;
            case 1:
                result="Struktura";
                break;
            case 2:
                result="Stopa zwrotu w czasie";
                break;
            case 3:
                result="Komunikaty";
                break;
            case 4:
                result="Operacje";
                break;
        }

        return(result);
    }
}
