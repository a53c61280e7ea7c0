package pl.fenrator.myfundpl20;

import android.widget.LinearLayout;

/**
 * "Widget info": what the home-screen widgets show, how to use them and their sizes.
 */
public class AboutWidgetFragment extends AboutFragment {

	@Override
	void wypelnij(LinearLayout tresc) {
		dodaj(tresc, getString(R.string.text_957603a886e8), 22);
		dodaj(tresc, getString(R.string.text_eaeab884af95), 15);
		dodaj(tresc, getString(R.string.text_11a01fec767a), 18);
		dodaj(tresc, getString(R.string.text_3551887cc5f2), 18);
		dodaj(tresc, getString(R.string.text_af407f7c24ff), 15);
		dodaj(tresc, getString(R.string.text_38f38c8450e9), 18);
		dodaj(tresc, getString(R.string.text_04ee571cf47e), 15);
	}
}
