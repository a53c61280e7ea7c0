/*
 * Builds a scrollable column of text paragraphs in code, with no layout file. onCreateView makes a
 * padded vertical LinearLayout, wypelnij fills it through dodaj, and the column is wrapped in a
 * ScrollView. A subclass changes the text by overriding wypelnij alone.
 */
package pl.fenrator.myfundpl20;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * "O aplikacji": what the app does, the data credit and the version.
 */
public class AboutFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Start activity = (Start) getActivity();
		LinearLayout tresc = new LinearLayout(activity);
		tresc.setOrientation(LinearLayout.VERTICAL);
		// 16 dp in pixels, rounded to nearest: a density of 2.0 gives 32.5, cast to 32 px.
		int odstep = (int) (16 * getResources().getDisplayMetrics().density + 0.5f);
		tresc.setPadding(odstep, odstep, odstep, odstep);
		wypelnij(tresc);
		ScrollView widok = new ScrollView(activity);
		widok.addView(tresc);
		// Joins Start's shared fragment list, then rebuilds the options menu for this screen.
		activity.fragList.add(this);
		activity.invalidateOptionsMenu();
		return widok;
	}

	/**
	 * Call order is paragraph order; the last one gets the build's version name appended.
	 */
	void wypelnij(LinearLayout tresc) {
		dodaj(tresc, getString(R.string.text_1dfa09405bca), 22);
		dodaj(tresc, getString(R.string.text_f6892f04f325), 15);
		dodaj(tresc, getString(R.string.text_745d955661c8), 18);
		dodaj(tresc, getString(R.string.text_ea49c86c670c), 18);
		dodaj(tresc, getString(R.string.text_0e7d33c60774), 13);
		dodaj(tresc, getString(R.string.text_69a60b4391e4) + BuildConfig.VERSION_NAME, 13);
	}

	/**
	 * Adds one paragraph; the size in sp tells the title (22), headings (18) and text apart.
	 */
	void dodaj(LinearLayout tresc, String tekst, int rozmiar) {
		TextView t = new TextView(tresc.getContext());
		t.setText(tekst);
		t.setTextSize(rozmiar);
		// The gap under each paragraph is half the column's padding, e.g. 16 px when the padding
		// is 32.
		t.setPadding(0, 0, 0, tresc.getPaddingTop() / 2);
		tresc.addView(t);
	}
}
