/*
 * Holds one account offered for import, storing its currency without the "WAL_" prefix and a null
 * currency as "". selectionIndex picks the list position to preselect: the requested id if
 * present, otherwise the last default account, otherwise the only account whose id is not "-1",
 * otherwise position 0.
 */
package pl.fenrator.myfundpl20;

import java.util.List;

public class ImportAccount {

    public final String id;
    public final String name;
    public final String currency;
    public final boolean defaultAccount;

    public ImportAccount(String id, String name, String currency, boolean defaultAccount) {
        this.id = id;
        this.name = name;
        this.currency = currency == null ? "" : currency.replace("WAL_", "");
        this.defaultAccount = defaultAccount;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * E.g. ids ["-1", "A" (default), "B"] with selectedId "X" return 1; with no default among two
     * user accounts the result is 0.
     */
    static int selectionIndex(List<ImportAccount> accounts, String selectedId) {
        int fallback = 0;
        int userAccounts = 0;
        for (ImportAccount account : accounts) {
            if (!account.id.equals("-1")) userAccounts += 1;
        }
        for (int i = 0; i < accounts.size(); i++) {
            ImportAccount account = accounts.get(i);
            if (account.id.equals(selectedId)) return i;
            if (!account.id.equals("-1") && (account.defaultAccount || userAccounts == 1))
                fallback = i;
        }
        return fallback;
    }
}
