/*
 * Tracks the selected quote currency, the last currency whose history loaded, and a request
 * counter, so stale replies can be told apart.
 */
package pl.fenrator.myfundpl20;

/**
Przyjmuje tylko odpowiedź na ostatnie żądanie dla aktualnie wybranej waluty.
Każde nowe żądanie unieważnia poprzednie, nawet dla tej samej waluty.
*/
final class AssetQuoteCurrencyState {
    private String selected = "";
    private String loaded;
    private long lastRequest;

    void select(String currency) {
        // Any code outside these five becomes the empty selection.
        selected = "PLN".equals(currency) || "USD".equals(currency) || "EUR".equals(currency)
                || "GBP".equals(currency) || "CHF".equals(currency) ? currency : "";
    }

    Request begin() {
        return new Request(selected, ++lastRequest);
    }

    boolean accepts(Request request) {
        return request.id == lastRequest && request.currency.equals(selected);
    }

    boolean needsFullHistory(Request request) {
        return !request.currency.equals(loaded);
    }

    void loaded(Request request) {
        if (accepts(request)) loaded = request.currency;
    }

    String failed(Request request) {
        // A current failed request rolls the selection back to the last loaded currency, e.g. to
        // PLN after a failed switch to USD. A stale request leaves it alone. Either way, the
        // selection to show is returned.
        if (accepts(request)) selected = loaded == null ? "" : loaded;
        return selected;
    }

    static final class Request {
        final String currency;
        final long id;

        private Request(String currency, long id) {
            this.currency = currency;
            this.id = id;
        }
    }
}
