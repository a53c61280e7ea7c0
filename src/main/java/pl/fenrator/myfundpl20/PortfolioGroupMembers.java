package pl.fenrator.myfundpl20;

import java.util.Collection;

final class PortfolioGroupMembers {
    private PortfolioGroupMembers() {}

    /**
     * Builds the integer-array wire format without trusting externally supplied IDs to be free of
     * malformed JSON metacharacters or arbitrarily sized numerals.
     */
    static String toJson(Collection<String> holdingIds) {
        StringBuilder json = new StringBuilder("[");
        for (String holdingId : holdingIds) {
            // One to ten digits with no leading zero, so zero, signs and empty strings are
            // rejected.
            if (holdingId == null || !holdingId.matches("[1-9][0-9]{0,9}")) {
                throw new IllegalArgumentException("Invalid group member ID");
            }
            long numericId = Long.parseLong(holdingId);
            // Ten digits can exceed int range; Integer.MAX_VALUE itself is also rejected. An empty
            // collection gives "[]".
            if (numericId >= Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Invalid group member ID");
            }
            if (json.length() > 1) json.append(',');
            json.append(numericId);
        }
        json.append(']');
        return json.toString();
    }
}
