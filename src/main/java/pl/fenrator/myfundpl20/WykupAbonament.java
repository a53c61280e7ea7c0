/*
 * Builds the subscription screen in code, with no layout file: a vertical column holding a title,
 * the account's subscription text with two fixed notes, and one purchase button per product id.
 * Each button asks BillingStandIn.purchase for its product. The boolean result picks one of two
 * info dialogs, and only the success branch refreshes the portfolio menu.
 */
package pl.fenrator.myfundpl20;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import billing.BillingStandIn;

/**
 * Buying the Pro subscription for a month or a year. The purchase goes through the billing
 * stand-in, which answers not purchased, and the screen says so.
 */
public class WykupAbonament extends Fragment {
	/**
	 * PRODUKTY and OKRESY are parallel arrays: index i pairs a product id with its button label,
	 * so both must keep the same length and order.
	 */
	private static final String[] PRODUKTY = {"pro_miesiac", "pro_rok"};
	private static final int[] OKRESY = {R.string.text_f6722408c138, R.string.text_d83bbdc2bfce};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Start activity = (Start) getActivity();
		LinearLayout widok = new LinearLayout(activity);
		widok.setOrientation(LinearLayout.VERTICAL);
		// Converts 16 dp to pixels, rounding to the nearest value by adding 0.5 before the cast;
		// at density 2.0 this gives 32 px.
		int odstep = (int) (16 * getResources().getDisplayMetrics().density + 0.5f);
		widok.setPadding(odstep, odstep, odstep, odstep);
		TextView tytul = new TextView(activity);
		tytul.setText(R.string.text_d131fd1a20b5);
		tytul.setTextSize(22);
		widok.addView(tytul);
		TextView opis = new TextView(activity);
		opis.setText(activity.abonament + "\n\n" + getString(R.string.text_cf4a5c433cb7) + "\n" + getString(R.string.text_6cf9f71455b2));
		widok.addView(opis);
		for (int i = 0; i < PRODUKTY.length; i++) {
			// A final per-iteration copy is needed because the click lambda cannot capture the
			// changing loop index.
			final String produkt = PRODUKTY[i];
			Button kup = new Button(activity);
			kup.setText(OKRESY[i]);
			kup.setOnClickListener(v -> {
				if (BillingStandIn.purchase(produkt)) {
					activity.dialogInfo("Abonament Pro", getString(R.string.text_4ad0f4da62a3), 0, false, false);
					activity.refreshPortfelMenu();
				} else {
					// The third argument differs from the success call (1 here, 0 there); how
					// dialogInfo uses it lies in Start.
					activity.dialogInfo("Dodawanie płatności", getString(R.string.text_b658023d12c3), 1, false, false);
				}
			});
			widok.addView(kup);
		}
		// Each onCreateView call appends this fragment to fragList, and the options menu is then
		// rebuilt.
		activity.fragList.add(this);
		activity.invalidateOptionsMenu();
		return widok;
	}
}
