/*
 * Holds a benchmark's id and display name, plus helpers to build its preference key and find a
 * choice by id.
 */
package pl.fenrator.myfundpl20;

import java.util.List;
import java.util.Locale;

final class PortfolioBenchmarkChoice {
    final String id;
    final String name;

    PortfolioBenchmarkChoice(String id, String name) {
        this.id = id;
        this.name = displayName(name);
    }

    static String displayName(String value) {
        if (value == null) return "";
        // Only "&amp;" is decoded.
        return value.replace("&amp;", "&");
    }

    /**
     * The scope's length is in the key so ids containing colons stay distinct: portfolio "a:b"
     * with basket "c" gives "portfolio.benchmark:3:a:b:c", while "a" with "b:c" gives
     * "portfolio.benchmark:1:a:b:c".
     */
    static String preferenceKey(String portfolioId, String basketId) {
        String scope = portfolioId == null ? "" : portfolioId.trim().toLowerCase(Locale.ROOT);
        return "portfolio.benchmark:" + scope.length() + ":" + scope + ":"
                + (basketId == null ? "" : basketId);
    }

    /**
     * Returns -1 when no choice's id equals selectedId, including when selectedId is null.
     */
    static int indexOf(List<PortfolioBenchmarkChoice> choices, String selectedId) {
        for (int index = 0; index < choices.size(); index++) {
            if (choices.get(index).id.equals(selectedId)) return index;
        }
        return -1;
    }

    /**
     * List adapters that display toString() show the decoded name.
     */
    @Override
    public String toString() {
        return name;
    }
}
