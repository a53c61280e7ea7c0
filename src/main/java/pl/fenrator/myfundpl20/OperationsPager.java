/*
 * Fragment holding a tabbed pager of six operation pages. onCreateView builds the adapter from
 * this fragment's arguments and opens the tab given by Start.CUR_PAGE_POSITION_TAB, clamped to the
 * page range. It keeps Start's postionTab set to the shown page and invalidates the options menu
 * on each change, so the menu can follow the page.
 */
package pl.fenrator.myfundpl20;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class OperationsPager extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.operations_pager, container, false);
		Start activity = (Start) requireActivity();
		((Start)requireActivity()).fragList.add(this);
		ViewPager pager = view.findViewById(R.id.operations_pager);
		// With six pages, a limit of 4 keeps every page within four tabs of the current one alive
		// instead of recreating it on a swipe.
		pager.setOffscreenPageLimit(4);
		pager.setAdapter(new Adapter(getChildFragmentManager(), getArguments()));
		((TabLayout) view.findViewById(R.id.operations_tabs)).setupWithViewPager(pager);
		int position = getArguments() == null ? 0 : getArguments().getInt(Start.CUR_PAGE_POSITION_TAB, 0);
		pager.setCurrentItem(Math.max(0, Math.min(Adapter.PAGES_COUNT - 1, position)), false);
		activity.postionTab = position;
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				activity.postionTab = position;
				activity.invalidateOptionsMenu();
			}
		});
		return view;
	}

	private static class Adapter extends FragmentPagerAdapter {
		private static final int PAGES_COUNT = 6;
		private final String[] titles;
		private final Bundle args;

		Adapter(FragmentManager fm, Bundle args) {
            // Only the visible page is resumed; the other pages held offscreen stay started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
			titles = new String[]{
					AppLanguage.get(R.string.text_a4f280afc7df),
					AppLanguage.get(R.string.text_07255f5edf0a),
					AppLanguage.get(R.string.text_4ba648868290),
					AppLanguage.get(R.string.text_053eeeab9661),
					AppLanguage.get(R.string.import_ppk_title),
					AppLanguage.get(R.string.text_4b98d17fd795)
			};
			// Copied so that later edits to the caller's bundle don't reach the pages.
			this.args = args == null ? new Bundle() : new Bundle(args);
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			// Pages 3 and 5 share ImportOperationsFragment.create and are told apart by its flag,
			// which is true only for 5. The titles order must match this mapping.
			if (position == 0) {
				fragment = new WalorKup();
			} else if (position == 1) {
				fragment = new WalorSprzedaj();
			} else if (position == 2) {
				fragment = new WplataWyplata();
			} else if (position == 4) {
				fragment = ImportOperationsFragment.createPpk();
			} else {
				fragment = ImportOperationsFragment.create(position == 5);
			}
			// The pager's arguments go in first and the fragment's own arguments are put over
			// them, so on a key clash the fragment's value wins.
			Bundle fragmentArgs = new Bundle(args);
			if (fragment.getArguments() != null) {
				fragmentArgs.putAll(fragment.getArguments());
			}
			fragment.setArguments(fragmentArgs);
			return fragment;
		}
	}
}
