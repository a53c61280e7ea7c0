/*
 * Maps chart period codes to spinner positions, labels and date ranges. CODES and LABELS are
 * parallel arrays for the portfolio spinner, and WALOR_CODES with WALOR_LABELS add
 * CURRENT_DAY_CODE at position 1 for the walor spinner. rangeForCode turns a code into a Range
 * holding a start date, a day count and an optional end. CUSTOM_CODE reads the bounds that
 * saveCustomRange stored in SharedPreferences. The financial helpers filter quarter labels by a
 * year count taken from YEAR_COUNTS, where 0 means no limit.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChartPeriod {

	public static final int CURRENT_DAY_CODE = 15;
	public static final int CUSTOM_CODE = 16;
	/**
	 * Index i of this array matches position i of the year-count spinner; 0 means all data.
	 */
	private static final int[] YEAR_COUNTS = {1, 2, 3, 5, 10, 20, 0};
	/**
	 * Accepts labels such as "2023/Q4" or "2023/4"; group 1 is the year and group 2 the quarter.
	 */
	private static final Pattern FINANCIAL_QUARTER = Pattern.compile("^(\\d{4})/(?:Q)?([1-4])$");
	/**
	 * Order must match LABELS index for index, because spinner positions are converted through
	 * this array.
	 */
	public static final int[] CODES = {
			10, 11, 1, 2, 3, 12, 13, 4, 5, 6, 7, 8, 9, 14,
			CUSTOM_CODE
	};
	private static final int[] WALOR_CODES = {
			10, CURRENT_DAY_CODE, 11, 1, 2, 3, 12, 13, 4, 5, 6, 7, 8, 9, 14,
			CUSTOM_CODE
	};
	public static final String[] LABELS = {
			"Wszystkie dane", "Bieżący tydzień", "Ostatnie 7 dni", "Ostatnie 14 dni", "Ostatni miesiąc", "Bieżący miesiąc", "Ostatnie 2 miesiące", "Ostatnie 3 miesiące",
			"Ostatnie 6 miesięcy", "Ostatni rok", "Bieżący rok", "Ostatnie 3 lata", "Ostatnie 5 lat", "Ostatnie 10 lat",
			"Dowolny okres"
	};
	// Etykiety walora: jak LABELS, z dodatkową opcją „Bieżący dzień” na drugiej pozycji.
	private static final String[] WALOR_LABELS = new String[WALOR_CODES.length];

	static {
		// WALOR_LABELS is one longer than LABELS: label 0 is kept, a new label fills position 1,
		// and the 14 labels from LABELS[1] onward fill positions 2 to 15.
		WALOR_LABELS[0] = LABELS[0];
		WALOR_LABELS[1] = "Bieżący dzień";
		System.arraycopy(LABELS, 1, WALOR_LABELS, 2, LABELS.length - 1);
	}

	private ChartPeriod() {
	}

	public static void setupSpinner(Context context, Spinner spinner, int selectedCode) {
		ArrayAdapter<String> periodAdapter = new InputArrayAdapter<>(context, R.layout.chart_period_spinner_item, AppStrings.labels(LABELS));
		periodAdapter.setDropDownViewResource(R.layout.chart_period_spinner_dropdown_item);
		spinner.setAdapter(periodAdapter);
		syncSpinner(spinner, selectedCode);
	}

	public static void setupWalorSpinner(Context context, Spinner spinner, int selectedCode) {
		ArrayAdapter<String> periodAdapter = new InputArrayAdapter<>(context, R.layout.chart_period_spinner_item, AppStrings.labels(WALOR_LABELS));
		periodAdapter.setDropDownViewResource(R.layout.chart_period_spinner_dropdown_item);
		spinner.setAdapter(periodAdapter);
		syncWalorSpinner(spinner, selectedCode);
	}

	public static void setupYearCountSpinner(Context context, Spinner spinner, int selectedYears) {
		ArrayAdapter<String> yearsAdapter = new InputArrayAdapter<>(
				context,
				R.layout.chart_period_spinner_item,
				context.getResources().getStringArray(R.array.financial_chart_year_options)
		);
		yearsAdapter.setDropDownViewResource(R.layout.chart_period_spinner_dropdown_item);
		spinner.setAdapter(yearsAdapter);
		// Because normaliseYearCount always returns a value from YEAR_COUNTS, the loop below
		// always finds a position.
		int normalizedYears = normaliseYearCount(selectedYears);
		for (int index = 0; index < YEAR_COUNTS.length; index++) {
			if (YEAR_COUNTS[index] == normalizedYears) {
				spinner.setSelection(index);
				return;
			}
		}
	}

	public static int yearCountForPosition(int position) {
		if (position < 0 || position >= YEAR_COUNTS.length) {
			return 10;
		}
		return YEAR_COUNTS[position];
	}

	public static int normaliseYearCount(int years) {
		for (int value : YEAR_COUNTS) {
			if (value == years) {
				return years;
			}
		}
		return 10;
	}

	/**
	 * Returns true when there is no year limit or the label does not parse. Otherwise it keeps a
	 * quarter whose last day is not before intervalEnd minus the year count. Example: intervalEnd
	 * 2024-06-15 and 3 years give a start of 2021-06-15; "2021/Q2" ends 2021-06-30 and is kept,
	 * while "2021/Q1" ends 2021-03-31 and is dropped.
	 */
	public static boolean containsFinancialPeriod(String quarter, int years, Date intervalEnd) {
		int normalizedYears = normaliseYearCount(years);
		if (normalizedYears == 0) {
			return true;
		}
		Matcher matcher = FINANCIAL_QUARTER.matcher(quarter);
		if (!matcher.matches()) {
			return true;
		}
		Calendar start = Calendar.getInstance();
		start.setTime(intervalEnd);
		clearTime(start);
		start.add(Calendar.YEAR, -normalizedYears);
		Calendar quarterEnd = Calendar.getInstance();
		quarterEnd.clear();
		// The month index is quarter*3-1, the zero-based month that ends the quarter: Q1 gives 2
		// (March) and Q4 gives 11 (December).
		quarterEnd.set(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)) * 3 - 1, 1);
		quarterEnd.set(Calendar.DAY_OF_MONTH, quarterEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
		return !quarterEnd.before(start);
	}

	public static boolean financialResponseCoversRange(int requestedYears, int responseYears) {
		int requested = normaliseYearCount(requestedYears);
		int response = normaliseYearCount(responseYears);
		// A response with no limit covers any request, but a request with no limit is covered only
		// by such a response. Example: requested 5 and response 3 give false.
		return response == 0 || (requested != 0 && response >= requested);
	}

	public static void syncSpinner(Spinner spinner, int selectedCode) {
		if (spinner == null) return;
		int selectedPosition = positionForCode(selectedCode);
		if (spinner.getSelectedItemPosition() != selectedPosition) {
			spinner.setSelection(selectedPosition);
		}
	}

	public static void syncPortfolioSpinner(Fragment fragment, View root, Spinner spinner) {
		// Acts only while root is still this fragment's view and the activity is Start, whose
		// okresWCzasie holds the shared portfolio code.
		if (fragment.getView() != root || !(fragment.getActivity() instanceof Start)) return;
		syncSpinner(spinner, ((Start) fragment.getActivity()).okresWCzasie);
	}

	public static void syncWalorSpinner(Spinner spinner, int selectedCode) {
		if (spinner == null) return;
		int selectedPosition = positionForCode(WALOR_CODES, selectedCode);
		if (spinner.getSelectedItemPosition() != selectedPosition) {
			spinner.setSelection(selectedPosition);
		}
	}

	public static int positionForCode(int code) {
		return positionForCode(CODES, code);
	}

	/**
	 * An unknown code falls back to the position of code 6 (index 9 in CODES, 10 in WALOR_CODES),
	 * and to 0 only if 6 is absent.
	 */
	private static int positionForCode(int[] codes, int code) {
		for (int index = 0; index < codes.length; index++) {
			if (codes[index] == code) return index;
		}
		for (int index = 0; index < codes.length; index++) {
			if (codes[index] == 6) return index;
		}
		return 0;
	}

	public static int codeForPosition(int position) {
		if (position < 0 || position >= CODES.length) return 6;
		return CODES[position];
	}

	public static int codeForWalorPosition(int position) {
		if (position < 0 || position >= WALOR_CODES.length) return 6;
		return WALOR_CODES[position];
	}

	/**
	 * Any string not listed below maps to code 6.
	 */
	public static int codeForLegacyWalorDays(String days) {
		if ("1".equals(days)) return CURRENT_DAY_CODE;
		if ("7".equals(days)) return 1;
		if ("14".equals(days)) return 2;
		if ("30".equals(days)) return 3;
		if ("90".equals(days)) return 4;
		if ("365".equals(days)) return 6;
		if ("1095".equals(days)) return 8;
		if ("1826".equals(days)) return 9;
		if ("3653".equals(days)) return 14;
		if ("40000".equals(days)) return 10;
		return 6;
	}

	/**
	 * The start is today's midnight moved back by the period; cal stays at today's midnight, and
	 * the rounded difference gives daysBack. Example: code 4 on 2024-06-15 starts at 2024-03-15,
	 * so daysBack is 92. Rounding absorbs a 23- or 25-hour day at a clock change.
	 */
	public static Range rangeForCode(int periodWCzasie) {
		Calendar now = Calendar.getInstance();
		clearTime(now);
		Calendar cal = (Calendar) now.clone();
		switch (periodWCzasie) {
			case 10:
				now.add(Calendar.YEAR, -100);
				break;
			case 1:
				now.add(Calendar.DAY_OF_MONTH, -7);
				break;
			case 2:
				now.add(Calendar.DAY_OF_MONTH, -14);
				break;
			case 3:
				now.add(Calendar.MONTH, -1);
				break;
			case 4:
				now.add(Calendar.MONTH, -3);
				break;
			case 5:
				now.add(Calendar.MONTH, -6);
				break;
			case 6:
				now.add(Calendar.YEAR, -1);
				break;
			case 7:
				now.set(Calendar.DAY_OF_YEAR, 1);
				break;
			case 8:
				now.add(Calendar.YEAR, -3);
				break;
			case 9:
				now.add(Calendar.YEAR, -5);
				break;
			case 11:
				// Calendar numbers Sunday as 1 and Monday as 2, so this gives Monday 0, Wednesday
				// 2 and Sunday 6 days back to Monday.
				int daysFromMonday = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7;
				now.add(Calendar.DAY_OF_MONTH, -daysFromMonday);
				break;
			case CURRENT_DAY_CODE:
				// Zakres zaczyna się od dzisiejszego dnia (włącznie).
				break;
			case 12:
				now.set(Calendar.DAY_OF_MONTH, 1);
				break;
			case 13:
				now.add(Calendar.MONTH, -2);
				break;
			case 14:
				now.add(Calendar.YEAR, -10);
				break;
			default:
				now.add(Calendar.YEAR, -100);
		}
		// Periods that start today, such as code 15, or on Monday under code 11, give a difference
		// of 0 and are raised to 1 day.
		int days = Math.max(1, (int) Math.round((cal.getTimeInMillis() - now.getTimeInMillis()) / (double) TimeUnit.DAYS.toMillis(1)));
		// The all-data code reports 40000 days rather than about 36500, the same figure that
		// codeForLegacyWalorDays maps back to code 10.
		if (periodWCzasie == 10) days = 40000;
		// Periods that begin at a calendar boundary include their start day; rolling periods leave
		// their exact start instant out.
		boolean includeStartDate = periodWCzasie == CURRENT_DAY_CODE || periodWCzasie == 7 || periodWCzasie == 11 || periodWCzasie == 12;
		return new Range(now.getTime(), null, days, includeStartDate);
	}

	public static Range rangeForCode(Context context, int periodWCzasie, boolean isWalor) {
		if (periodWCzasie != CUSTOM_CODE) return rangeForCode(periodWCzasie);
		SharedPreferences prefs = context.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
		String prefix = isWalor ? "CHART_RANGE_WALOR_" : "CHART_RANGE_PORTFEL_";
		long from = prefs.getLong(prefix + "FROM", 0L);
		long to = prefs.getLong(prefix + "TO", 0L);
		// A missing bound or a reversed pair falls back to the one-year range of code 6.
		if (!prefs.contains(prefix + "FROM") || !prefs.contains(prefix + "TO") || to < from) {
			return rangeForCode(6);
		}
		Calendar endExclusive = Calendar.getInstance();
		endExclusive.setTimeInMillis(to);
		clearTime(endExclusive);
		// The end is midnight after the "to" day, so that whole day falls inside the range.
		endExclusive.add(Calendar.DAY_OF_MONTH, 1);
		// Counts both end days: from and to on the same day give 1.
		int days = Math.max(1, (int) Math.round((to - from) / 86400000d) + 1);
		return new Range(new Date(from), endExclusive.getTime(), days, true);
	}

	public static boolean hasCustomRange(Context context, boolean isWalor) {
		SharedPreferences prefs = context.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
		String prefix = isWalor ? "CHART_RANGE_WALOR_" : "CHART_RANGE_PORTFEL_";
		long from = prefs.getLong(prefix + "FROM", 0L);
		// Uses the same validity rule as rangeForCode, so true means the custom range will
		// actually be used.
		return prefs.contains(prefix + "FROM") && prefs.contains(prefix + "TO") && prefs.getLong(prefix + "TO", 0L) >= from;
	}

	/**
	 * Bounds are stored as given; a reversed pair is treated as absent when read back.
	 */
	public static void saveCustomRange(Context context, boolean isWalor, long from, long to) {
		String prefix = isWalor ? "CHART_RANGE_WALOR_" : "CHART_RANGE_PORTFEL_";
		context.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE).edit()
				.putLong(prefix + "FROM", from).putLong(prefix + "TO", to).apply();
	}

	private static void clearTime(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	public static final class Range {
		public final Date startDate;
		public final Date endExclusive;
		public final int daysBack;
		private final boolean includeStartDate;

		private Range(Date startDate, Date endExclusive, int daysBack, boolean includeStartDate) {
			this.startDate = startDate;
			this.endExclusive = endExclusive;
			this.daysBack = daysBack;
			this.includeStartDate = includeStartDate;
		}

		public boolean contains(Date date) {
			// A date matches when it lies after the start, or exactly at it if the start day is
			// included, and before endExclusive when one is set.
			if (date.after(startDate) || (includeStartDate && date.equals(startDate))) {
				return endExclusive == null || date.before(endExclusive);
			}
			return false;
		}
	}
}
