/*
 * Supplies the six tabs for one security: quotes, signals, announcements, calendar, dividends and
 * results. getItem creates a fresh fragment for a position, and instantiateItem records whichever
 * fragment the FragmentManager returns in the matching public field. That keeps the fields
 * pointing at the fragments actually shown, including ones restored from earlier state.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class WalorPagerAdapter extends FragmentPagerAdapter {
	Context ctxt = null;

	public WalorViewSygnaly sygnaly;
	public WalorViewKomunikaty komunikaty;
	public WalorViewKalendarium kalendarium;
	public WalorViewDywidendy dywidendy;
	public WalorViewWyniki wyniki;
	public WalorViewMain main;
	public Bundle bundle;

	public WalorPagerAdapter(Context ctxt, FragmentManager mgr) {
		super(mgr);
		this.ctxt = ctxt;
	}

	/**
	 * FragmentPagerAdapter calls this only when no fragment for the position exists yet. Positions
	 * outside 0–5 get a main view that is not stored in any field.
	 */
	@Override
	public Fragment getItem(int position) {
		switch (position) {
		case 0:
			main = new WalorViewMain();
			return (main);
		case 1:
			sygnaly = new WalorViewSygnaly();
			return (sygnaly);
		case 2:
			komunikaty = new WalorViewKomunikaty();
			return (komunikaty);
		case 3:
			kalendarium = new WalorViewKalendarium();
			return (kalendarium);
		case 4:
			dywidendy = new WalorViewDywidendy();
			return (dywidendy);
		case 5:
			wyniki = new WalorViewWyniki();
			return (wyniki);
		default:
			WalorViewMain fragment = new WalorViewMain();
			return fragment;
		}
	}

	/**
	 * Here the item may be a restored fragment rather than one created by getItem, so the fields
	 * are reassigned on every call. Each cast must match the type that getItem creates at the same
	 * position.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object item = super.instantiateItem(container, position);
		switch (position) {
		case 0:
			main = (WalorViewMain) item;
			return main;
		case 1:
			sygnaly = (WalorViewSygnaly) item;
			return sygnaly;
		case 2:
			komunikaty = (WalorViewKomunikaty) item;
			return komunikaty;
		case 3:
			kalendarium = (WalorViewKalendarium) item;
			return kalendarium;
		case 4:
			dywidendy = (WalorViewDywidendy) item;
			return dywidendy;
		case 5:
			wyniki = (WalorViewWyniki) item;
			return wyniki;

		default:
			main = (WalorViewMain) item;
			return main;
		}
	}

	@Override
	public int getCount() {
		// Must match the cases handled in getItem, instantiateItem and getPageTitle.
		return (6);
	}

	@Override
	public String getPageTitle(int position) {
		switch (position) {
		case 0:
			return ("Notowania");
		case 1:
			return ("Sygnały AT");
		case 2:
			return ("Komunikaty");
		case 3:
			return ("Kaledarium");
		case 4:
			return ("Dywidendy");
		case 5:
			return ("Wyniki");

		default:
			return "";
		}
	}
}
