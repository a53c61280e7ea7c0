/*
 * Splits a flat list of rows into groups headed by divider rows, keeps a user order and a set of
 * collapsed group keys, and rebuilds a flat display list from them. setRows partitions new data
 * and updates the group totals, restore replaces the order and collapsed set, and toggle and move
 * change the state in place. The order survives setRows, so keys of groups that disappear stay in
 * it and are skipped when rows are built.
 */
package pl.fenrator.myfundpl20;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** State for the sectioned portfolio list: ordering, row partitioning and collapse state. */
final class PortfolioGroupState {
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final List<HashMap<String, String>> ungrouped = new ArrayList<>();
    private final List<String> order = new ArrayList<>();
    private final Set<String> collapsed = new LinkedHashSet<>();

    private static final class Group {
        final HashMap<String, String> header;
        final List<HashMap<String, String>> holdings = new ArrayList<>();
        /**
         * The header is copied so that writes of groupKey and groupCollapsed do not change the
         * source row.
         */
        Group(HashMap<String, String> header) { this.header = new HashMap<>(header); }
    }

    void setRows(List<HashMap<String, String>> source, String summaryCurrency) {
        groups.clear();
        ungrouped.clear();
        Group current = null;
        for (HashMap<String, String> row : source) {
            if ("divider".equals(row.get("rowType"))) {
                // The key falls back to typ, and to an empty string when both fields are absent. A
                // repeated divider with the same key adds its holdings to the first group.
                String key = row.containsKey("groupKey") ? row.get("groupKey") : row.get("typ");
                if (key == null) key = "";
                current = groups.get(key);
                if (current == null) {
                    current = new Group(row);
                    current.header.put("groupKey", key);
                    groups.put(key, current);
                }
            } else if (current == null) {
                // Rows before the first divider stay ungrouped and are always listed first.
                ungrouped.add(row);
            } else {
                current.holdings.add(row);
            }
        }
        // New groups are appended after those already ordered; order [b] with groups a and b
        // becomes [b, a].
        for (String key : groups.keySet()) if (!order.contains(key)) order.add(key);
        // Totals are computed over every holding, collapsed or not, so each header shows the full
        // sum.
        PortfolioGroupTotals.update(rows(false, true), summaryCurrency);
    }

    void restore(Collection<String> savedOrder, Collection<String> savedCollapsed) {
        order.clear();
        // Nulls and duplicates in the saved order are dropped, and groups missing from it go to
        // the end. Collapsed keys are taken as given, even for unknown groups.
        for (String key : savedOrder) if (key != null && !order.contains(key)) order.add(key);
        for (String key : groups.keySet()) if (!order.contains(key)) order.add(key);
        collapsed.clear();
        collapsed.addAll(savedCollapsed);
    }

    List<HashMap<String, String>> rows(boolean collapseAll) {
        return rows(collapseAll, false);
    }

    private List<HashMap<String, String>> rows(boolean collapseAll, boolean includeAll) {
        List<HashMap<String, String>> result = new ArrayList<>(ungrouped);
        for (String key : order) {
            Group group = groups.get(key);
            if (group == null) continue;
            // groupCollapsed is rewritten on each call, so it always reflects the collapseAll of
            // the latest call.
            group.header.put("groupCollapsed", collapseAll || collapsed.contains(key) ? "1" : "0");
            result.add(group.header);
            if (includeAll || !collapseAll && !collapsed.contains(key)) result.addAll(group.holdings);
        }
        return result;
    }

    void toggle(String key) {
        if (!groups.containsKey(key)) return;
        if (!collapsed.remove(key)) collapsed.add(key);
    }

    /** Moves the dragged group to the position of the target group. */
    boolean move(String dragged, String target) {
        if (!groups.containsKey(dragged) || !groups.containsKey(target) || dragged.equals(target)) return false;
        int sourceIndex = order.indexOf(dragged);
        int targetIndex = order.indexOf(target);
        // Removing before inserting at the target's old index puts the dragged key where the
        // target was. In [a, b, c], moving a onto c gives [b, c, a], and moving c onto a gives [c,
        // a, b].
        order.remove(sourceIndex);
        order.add(targetIndex, dragged);
        return true;
    }

    int groupCount() {
        return groups.size();
    }

    List<String> order() {
        return new ArrayList<>(order);
    }

    Set<String> collapsed() {
        return new LinkedHashSet<>(collapsed);
    }
}
