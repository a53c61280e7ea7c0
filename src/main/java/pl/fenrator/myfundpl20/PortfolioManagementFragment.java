/*
 * Shows two tab buttons above a container; each tap has pokaz replace the container's child with a
 * new PortfolioManagementListFragment for portfolios or groups. On first creation onCreate shows
 * the portfolios list with the optionsPortfolioId argument; later switches pass an empty id.
 */
package pl.fenrator.myfundpl20;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

/**
 * Portfolio management with two tabs, portfolios and groups, each a
 * PortfolioManagementListFragment. The "optionsPortfolioId" argument goes to the first list only,
 * so the options screen opens once.
 */
public class PortfolioManagementFragment extends Fragment {

	/**
	 * Delegates to the list fragment's rule.
	 */
	static int typeLabel(JSONObject portfolio) {
		return PortfolioManagementListFragment.typeLabel(portfolio);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a restore the child fragment manager brings back the shown list, so no new one is
		// set.
		if (savedInstanceState == null) {
			pokaz(false, getArguments() == null ? "" : getArguments().getString("optionsPortfolioId", ""));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout widok = new LinearLayout(getActivity());
		widok.setOrientation(LinearLayout.VERTICAL);
		LinearLayout zakladki = new LinearLayout(getActivity());
		String[] nazwy = {"Portfele", "Grupy"};
		for (int i = 0; i < nazwy.length; i++) {
			// Index 1 is the groups tab.
			final boolean grupy = i == 1;
			Button zakladka = new Button(getActivity());
			zakladka.setText(nazwy[i]);
			zakladka.setOnClickListener(v -> pokaz(grupy, ""));
			// Weight 1 each gives the two tabs equal width.
			zakladki.addView(zakladka, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		widok.addView(zakladki);
		FrameLayout lista = new FrameLayout(getActivity());
		// The container id that pokaz's transaction targets.
		lista.setId(android.R.id.tabcontent);
		widok.addView(lista, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		((Start) getActivity()).fragList.add(this);
		return widok;
	}

	/** Switches to the groups tab. */
	public void selectGroups() {
		pokaz(true, "");
	}

	private void pokaz(boolean grupy, String portfelId) {
		Bundle args = new Bundle();
		args.putBoolean("groups", grupy);
		args.putString("optionsPortfolioId", portfelId);
		Fragment lista = new PortfolioManagementListFragment();
		lista.setArguments(args);
		// Replaced without the back stack, so Back leaves this screen rather than the tab.
		getChildFragmentManager().beginTransaction().replace(android.R.id.tabcontent, lista).commit();
	}
}
