package pl.fenrator.myfundpl20;

import android.app.FragmentManager;
import android.os.Bundle;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * androidx Fragment holding framework android.preference preferences (PrefsFragment), so it can
 * sit in Start's fragment list and use requireArguments.
 * PreferenceManager's constructor and inflateFromResource are hidden APIs, so the preferences are
 * held by a framework PreferenceFragment (public API): it is added without a container to the
 * activity's framework FragmentManager, which creates its PreferenceManager and its view (the
 * preference list), and that view is shown as this fragment's view.
 */
public class PreferenceFragment extends Fragment {
	private static final String TAG = "preferences";

	/** The framework fragment holding the preferences; public static so it can be restored. */
	public static class Preferences extends android.preference.PreferenceFragment {
	}

	private Preferences preferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentManager manager = requireActivity().getFragmentManager();
		// After the activity is recreated the framework manager has already restored it.
		preferences = (Preferences) manager.findFragmentByTag(TAG);
		if (preferences == null) {
			preferences = new Preferences();
			manager.beginTransaction().add(preferences, TAG).commit();
			manager.executePendingTransactions();
		}
	}

	public void addPreferencesFromResource(int preferencesResId) {
		preferences.addPreferencesFromResource(preferencesResId);
	}

	public Preference findPreference(CharSequence key) {
		return preferences.findPreference(key);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return preferences.getView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		requireActivity().getFragmentManager().beginTransaction().remove(preferences).commitAllowingStateLoss();
	}
}
