/*
 * Static helpers that list the event types for a selector and filter calendar events by type and
 * by text in their name.
 */
package pl.fenrator.myfundpl20;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

final class KalendariumFilter {
	private KalendariumFilter() {
	}

	static String type(Kalendarium event) {
		return event.getTyp() == null ? "" : event.getTyp().trim();
	}

	static List<String> types(List<Kalendarium> events, String selected) {
		TreeSet<String> result = new TreeSet<>();
		// Types are trimmed, and empty ones are left out.
		for (Kalendarium event : events) if (!type(event).isEmpty()) result.add(type(event));
		// The selected type is kept in the list even when no loaded event has it, so the selector
		// can still show it.
		if (selected != null && !selected.isEmpty()) result.add(selected);
		List<String> types = new ArrayList<>(result);
		Collections.sort(types, Collator.getInstance());
		// The empty string at index 0 stands for all types.
		types.add(0, "");
		return types;
	}

	static List<Kalendarium> filter(List<Kalendarium> events, String type, String query) {
		// Case-insensitive substring match; a null or empty query matches every event, including
		// those with no name.
		String needle = query == null ? "" : query.toLowerCase(Locale.ROOT);
		List<Kalendarium> result = new ArrayList<>();
		for (Kalendarium event : events) {
			String name = event.getWydarzenie();
			if (type != null && !type.isEmpty() && !type.equals(type(event))) continue;
			if (needle.isEmpty() || name != null && name.toLowerCase(Locale.ROOT).contains(needle)) result.add(event);
		}
		ComparatorKalendarium comparator = new ComparatorKalendarium();
		// Results are ordered by date, newest first.
		comparator.setSortType("data", "desc");
		Collections.sort(result, comparator);
		return result;
	}
}
