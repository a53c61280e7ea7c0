/*
 * Orders Portfel entries for display by a sort key, a direction and three grouping flags. Callers
 * set these with setSortType and then hand the comparator to a sort. Each compare call rereads the
 * five fields, so they must be set before sorting starts. compare first picks a grouping level:
 * typ, then kontoInv, then sektor, or none. It orders the groups by that level's lower-cased text
 * and only then applies the chosen key inside a group. The direction reverses the key inside a
 * group but never the order of the groups.
 */
package pl.fenrator.myfundpl20;

import java.util.Comparator;

/**
 * Instances hold mutable state, so the ordering depends on the last setSortType call. With the
 * defaults, all three flags are 0, their sum is 0, and the result is an ascending nazwa order
 * grouped by typ.
 */
public class ComparatorPortfel implements Comparator<Portfel> {

    /**
     * Selects the key used inside a group: "nazwa", "zysk", "zmianaD", "wartosc" or "zmiana". Any
     * other value, including one in a different letter case, takes the name-only fallback branch.
     * A null value throws NullPointerException at the first sortType.equals call on every path.
     */
    private String sortType = "nazwa";
    /**
     * Only the exact string "asc" means ascending. "ASC", "desc" or any other value takes the
     * descending branches, and null throws NullPointerException.
     */
    private String sortOrder = "asc";
    /**
     * Grouping by typ takes priority: when this is 1, the kontoInv and sektor flags are ignored.
     */
    private int grupowanieWalor = 0;
    /**
     * Only the value 1 turns on kontoInv grouping. A value such as 2 counts as off but still makes
     * the flag sum non-zero, which sends comparisons to the ungrouped branch.
     */
    private int grupowanieKonto = 0;
    /**
     * Checked only when neither other flag selects its grouping. Sektor groups have no cash
     * literal check, so they are ordered purely by lower-cased text.
     */
    private int grupowanieSektor = 0;

    /**
     * Returns a negative, zero or positive value as Comparator requires; 100 and -100 matter only
     * for their sign. Strings are lower-cased before comparing, so "ABC" and "abc" tie at that
     * level. A null typ, nazwa, kontoInv or sektor read on the taken path throws
     * NullPointerException.
     */
    @Override
    public int compare(Portfel o1, Portfel o2) {
        // Group by type when grouping by security is on or no grouping is set;
        // cash entries are always placed last within the grouping level.
        if (grupowanieWalor==1 ||
                (grupowanieWalor+grupowanieKonto+grupowanieSektor)*1 ==0)
        {
            // The typ branch runs when grupowanieWalor is 1 or the three flags sum to 0. With
            // flags 0, 1, -1 the sum is 0, so typ grouping applies even though grupowanieKonto is
            // 1.
            if (sortOrder.equals("asc")) {
                // Ties are broken in three steps: typ, then nazwa, then kontoInv. The same
                // security held in two accounts therefore still gets a fixed relative order.
                if (sortType.equals("nazwa")) {

                    // The equality test comes first, so the cash check runs only between different
                    // typ values and two cash entries fall through to the name comparison. When
                    // typ differs, an entry whose lower-cased typ is exactly "konta gotówkowe"
                    // sorts after every other typ. Other typ values compare alphabetically by
                    // UTF-16 code units.
                    if (o1.getTyp().toLowerCase().compareTo(o2.getTyp().toLowerCase()) == 0) {
                        // Example: typ "Abc" against "abc" ties after lower-casing, and names
                        // "XYZ" and "xyz" tie as well, so the kontoInv strings decide.
                        if (o1.getNazwa().toLowerCase().compareTo(o2.getNazwa().toLowerCase())==0)
                            return o1.getKontoInv().toLowerCase().compareTo(o2.getKontoInv().toLowerCase());
                        else return o1.getNazwa().toLowerCase().compareTo(o2.getNazwa().toLowerCase());
                    }
                    else if(o1.getTyp().toLowerCase().equals("konta gotówkowe") )
                        return 100;
                    else if(o2.getTyp().toLowerCase().equals("konta gotówkowe") )
                        return -100;
                    else return o1.getTyp().toLowerCase().compareTo(o2.getTyp().toLowerCase());
                }
                else if (sortType.equals("zysk")) {
                    // Zysk values are compared with Double.compareTo, which orders -0.0 before 0.0
                    // and places NaN after every number. NaN entries therefore end up last in each
                    // typ group in ascending order.
                    if (o1.getTyp().toLowerCase().compareTo(o2.getTyp().toLowerCase()) == 0)
                        return Double.valueOf(o1.getZysk()).compareTo(Double.valueOf(o2.getZysk()));
                    else if(o1.getTyp().toLowerCase().equals("konta gotówkowe") )
                        return 100;
                    else if(o2.getTyp().toLowerCase().equals("konta gotówkowe") )
                        return -100;
                    else return o1.getTyp().toLowerCase().compareTo(o2.getTyp().toLowerCase());

                }
                else if (sortType.equals("zmianaD")) {
                    // Same typ grouping and cash placement, keyed on zmianaD. There is no
                    // secondary key, so equal values return 0 and keep whatever order the sort
                    // leaves them in.
                    if (o1.getTyp().toLowerCase().compareTo(o2.getTyp().toLowerCase()) == 0)
                        return Double.valueOf(o1.getZmianaD()).compareTo(Double.valueOf(o2.getZmianaD()));
                    else if(o1.getTyp().toLowerCase().equals("konta gotówkowe") )
                        return 100;
                    else if(o2.getTyp().toLowerCase().equals("konta gotówkowe") )
                        return -100;
                    else return o1.getTyp().toLowerCase().compareTo(o2.getTyp().toLowerCase());

                }
                else if (sortType.equals("wartosc")) {
                    // Same pattern keyed on wartosc. Example: values 10.0 and 2.5 in one typ put
                    // the 2.5 entry first.
                    if (o1.getTyp().toLowerCase().compareTo(o2.getTyp().toLowerCase()) == 0)
                        return Double.valueOf(o1.getWartosc()).compareTo(Double.valueOf(o2.getWartosc()));
                    else if(o1.getTyp().toLowerCase().equals("konta gotówkowe") )
                        return 100;
                    else if(o2.getTyp().toLowerCase().equals("konta gotówkowe") )
                        return -100;
                    else return o1.getTyp().toLowerCase().compareTo(o2.getTyp().toLowerCase());

                }
                else if (sortType.equals("zmiana")) {
                    // Same pattern keyed on zmiana, again with no tie-break beyond the value.
                    if (o1.getTyp().toLowerCase().compareTo(o2.getTyp().toLowerCase()) == 0)
                        return Double.valueOf(o1.getZmiana()).compareTo(Double.valueOf(o2.getZmiana()));
                    else if(o1.getTyp().toLowerCase().equals("konta gotówkowe") )
                        return 100;
                    else if(o2.getTyp().toLowerCase().equals("konta gotówkowe") )
                        return -100;
                    else return o1.getTyp().toLowerCase().compareTo(o2.getTyp().toLowerCase());

                }
                else {
                    // Reached for an unrecognised sortType. It orders like nazwa but without the
                    // kontoInv tie-break, so entries with the same typ and name compare equal.
                    if (o1.getTyp().toLowerCase().compareTo(o2.getTyp().toLowerCase()) == 0)
                        return o1.getNazwa().toLowerCase().compareTo(o2.getNazwa().toLowerCase());
                    else if(o1.getTyp().toLowerCase().equals("konta gotówkowe") )
                        return 100;
                    else if(o2.getTyp().toLowerCase().equals("konta gotówkowe") )
                        return -100;
                    else return o1.getTyp().toLowerCase().compareTo(o2.getTyp().toLowerCase());

                }

            }
            else{
                // For "nazwa" with differing names this falls through to the final reversed name comparison
                if (sortType.equals("nazwa")) {

                    if (o1.getTyp().toLowerCase().compareTo(o2.getTyp().toLowerCase()) == 0) {
                        if (o1.getNazwa().toLowerCase().compareTo(o2.getNazwa().toLowerCase())==0)
                            return o2.getKontoInv().toLowerCase().compareTo(o1.getKontoInv().toLowerCase());
                        else
                            o1.getNazwa().toLowerCase().compareTo(o2.getNazwa().toLowerCase());

                    }
                    else if(o1.getTyp().toLowerCase().equals("konta gotówkowe") )
                        return 100;
                    else if(o2.getTyp().toLowerCase().equals("konta gotówkowe") )
                        return -100;
                    else return o1.getTyp().toLowerCase().compareTo(o2.getTyp().toLowerCase());
                }
                if (sortType.equals("zysk")) {
                    // The descending branches swap o1 and o2 only in the key inside a group. The
                    // typ comparison and the cash placement stay ascending, so "konta gotówkowe"
                    // entries stay last in both directions.
                    if (o1.getTyp().toLowerCase().compareTo(o2.getTyp().toLowerCase()) == 0)
                        return Double.valueOf(o2.getZysk()).compareTo(Double.valueOf(o1.getZysk()));
                    else if(o1.getTyp().toLowerCase().equals("konta gotówkowe") )
                        return 100;
                    else if(o2.getTyp().toLowerCase().equals("konta gotówkowe") )
                        return -100;
                    else return o1.getTyp().toLowerCase().compareTo(o2.getTyp().toLowerCase());

                }
                else if (sortType.equals("zmianaD")) {
                    // Descending zmianaD inside each typ. Because the operands are swapped, NaN
                    // values now come first in the group.
                    if (o1.getTyp().toLowerCase().compareTo(o2.getTyp().toLowerCase()) == 0)
                        return Double.valueOf(o2.getZmianaD()).compareTo(Double.valueOf(o1.getZmianaD()));
                    else if(o1.getTyp().toLowerCase().equals("konta gotówkowe") )
                        return 100;
                    else if(o2.getTyp().toLowerCase().equals("konta gotówkowe") )
                        return -100;
                    else return o1.getTyp().toLowerCase().compareTo(o2.getTyp().toLowerCase());

                }
                else if (sortType.equals("wartosc")) {
                    // Descending wartosc inside each typ. Example: 10.0 and 2.5 now put the 10.0
                    // entry first.
                    if (o1.getTyp().toLowerCase().compareTo(o2.getTyp().toLowerCase()) == 0)
                        return Double.valueOf(o2.getWartosc()).compareTo(Double.valueOf(o1.getWartosc()));
                    else if(o1.getTyp().toLowerCase().equals("konta gotówkowe") )
                        return 100;
                    else if(o2.getTyp().toLowerCase().equals("konta gotówkowe") )
                        return -100;
                    else return o1.getTyp().toLowerCase().compareTo(o2.getTyp().toLowerCase());

                }
                else if (sortType.equals("zmiana")) {
                    // Descending zmiana inside each typ, with no secondary key.
                    if (o1.getTyp().toLowerCase().compareTo(o2.getTyp().toLowerCase()) == 0)
                        return Double.valueOf(o2.getZmiana()).compareTo(Double.valueOf(o1.getZmiana()));
                    else if(o1.getTyp().toLowerCase().equals("konta gotówkowe") )
                        return 100;
                    else if(o2.getTyp().toLowerCase().equals("konta gotówkowe") )
                        return -100;
                    else return o1.getTyp().toLowerCase().compareTo(o2.getTyp().toLowerCase());

                }
                else {
                    // Unrecognised sortType in descending order: names compare reversed inside
                    // each typ, and typ groups stay ascending.
                    if (o1.getTyp().toLowerCase().compareTo(o2.getTyp().toLowerCase()) == 0)
                        return o2.getNazwa().toLowerCase().compareTo(o1.getNazwa().toLowerCase());
                    else if(o1.getTyp().toLowerCase().equals("konta gotówkowe") )
                        return 100;
                    else if(o2.getTyp().toLowerCase().equals("konta gotówkowe") )
                        return -100;
                    else return o1.getTyp().toLowerCase().compareTo(o2.getTyp().toLowerCase());
                }

            }
        }
        else {
            // Reached only when grupowanieWalor is not 1 and the flag sum is non-zero. kontoInv
            // grouping then takes priority over sektor grouping.
            if (grupowanieKonto == 1) {
                // Groups are lower-cased kontoInv values. An account equal to "konto gotówkowe", a
                // different literal from the typ branch's "konta gotówkowe", is placed after all
                // other accounts.
                if (sortOrder.equals("asc")) {
                    if (sortType.equals("nazwa")) {

                        // Inside one account, nazwa alone orders entries. Unlike typ grouping
                        // there is no further tie-break, so same-named entries in one account tie.
                        if (o1.getKontoInv().toLowerCase().compareTo(o2.getKontoInv().toLowerCase()) == 0)
                            return o1.getNazwa().toLowerCase().compareTo(o2.getNazwa().toLowerCase());
                        else if(o1.getKontoInv().toLowerCase().equals("konto gotówkowe") )
                            return 100;
                        else if(o2.getKontoInv().toLowerCase().equals("konto gotówkowe") )
                            return -100;
                        else return o1.getKontoInv().toLowerCase().compareTo(o2.getKontoInv().toLowerCase());
                    }
                    else if (sortType.equals("zysk")) {
                        // Zysk ascending inside each account. NaN sorts last there because of
                        // Double.compareTo.
                        if (o1.getKontoInv().toLowerCase().compareTo(o2.getKontoInv().toLowerCase()) == 0)
                            return Double.valueOf(o1.getZysk()).compareTo(Double.valueOf(o2.getZysk()));
                        else if(o1.getKontoInv().toLowerCase().equals("konto gotówkowe") )
                            return 100;
                        else if(o2.getKontoInv().toLowerCase().equals("konto gotówkowe") )
                            return -100;
                        else return o1.getKontoInv().toLowerCase().compareTo(o2.getKontoInv().toLowerCase());

                    }
                    else if (sortType.equals("zmianaD")) {
                        // ZmianaD ascending inside each account, using the same account order and
                        // cash literal check.
                        if (o1.getKontoInv().toLowerCase().compareTo(o2.getKontoInv().toLowerCase()) == 0)
                            return Double.valueOf(o1.getZmianaD()).compareTo(Double.valueOf(o2.getZmianaD()));
                        else if(o1.getKontoInv().toLowerCase().equals("konto gotówkowe") )
                            return 100;
                        else if(o2.getKontoInv().toLowerCase().equals("konto gotówkowe") )
                            return -100;
                        else return o1.getKontoInv().toLowerCase().compareTo(o2.getKontoInv().toLowerCase());

                    }
                    else if (sortType.equals("wartosc")) {
                        // Wartosc ascending inside each account.
                        if (o1.getKontoInv().toLowerCase().compareTo(o2.getKontoInv().toLowerCase()) == 0)
                            return Double.valueOf(o1.getWartosc()).compareTo(Double.valueOf(o2.getWartosc()));
                        else if(o1.getKontoInv().toLowerCase().equals("konto gotówkowe") )
                            return 100;
                        else if(o2.getKontoInv().toLowerCase().equals("konto gotówkowe") )
                            return -100;
                        else return o1.getKontoInv().toLowerCase().compareTo(o2.getKontoInv().toLowerCase());

                    }
                    else if (sortType.equals("zmiana")) {
                        // Zmiana ascending inside each account.
                        if (o1.getKontoInv().toLowerCase().compareTo(o2.getKontoInv().toLowerCase()) == 0)
                            return Double.valueOf(o1.getZmiana()).compareTo(Double.valueOf(o2.getZmiana()));
                        else if(o1.getKontoInv().toLowerCase().equals("konto gotówkowe") )
                            return 100;
                        else if(o2.getKontoInv().toLowerCase().equals("konto gotówkowe") )
                            return -100;
                        else return o1.getKontoInv().toLowerCase().compareTo(o2.getKontoInv().toLowerCase());

                    }
                    else {
                        // Fallback for an unrecognised sortType: name order inside each account,
                        // identical to the nazwa case here.
                        if (o1.getKontoInv().toLowerCase().compareTo(o2.getKontoInv().toLowerCase()) == 0)
                            return o1.getNazwa().toLowerCase().compareTo(o2.getNazwa().toLowerCase());
                        else if(o1.getKontoInv().toLowerCase().equals("konto gotówkowe") )
                            return 100;
                        else if(o2.getKontoInv().toLowerCase().equals("konto gotówkowe") )
                            return -100;
                        else return o1.getKontoInv().toLowerCase().compareTo(o2.getKontoInv().toLowerCase());

                    }

                }
                else{
                    if (sortType.equals("nazwa")) {

                        if (o1.getKontoInv().toLowerCase().compareTo(o2.getKontoInv().toLowerCase()) == 0)
                            o1.getNazwa().toLowerCase().compareTo(o2.getNazwa().toLowerCase());
                        else if(o1.getKontoInv().toLowerCase().equals("konto gotówkowe") )
                            return 100;
                        else if(o2.getKontoInv().toLowerCase().equals("konto gotówkowe") )
                            return -100;
                        else return o1.getKontoInv().toLowerCase().compareTo(o2.getKontoInv().toLowerCase());
                    }
                    if (sortType.equals("zysk")) {
                        // Descending zysk inside each account. Only the key is reversed; accounts
                        // stay ascending, with "konto gotówkowe" last.
                        if (o1.getKontoInv().toLowerCase().compareTo(o2.getKontoInv().toLowerCase()) == 0)
                            return Double.valueOf(o2.getZysk()).compareTo(Double.valueOf(o1.getZysk()));
                        else if(o1.getKontoInv().toLowerCase().equals("konto gotówkowe") )
                            return 100;
                        else if(o2.getKontoInv().toLowerCase().equals("konto gotówkowe") )
                            return -100;
                        else return o1.getKontoInv().toLowerCase().compareTo(o2.getKontoInv().toLowerCase());

                    }
                    else if (sortType.equals("zmianaD")) {
                        // Descending zmianaD inside each account, so NaN values come first in
                        // their account.
                        if (o1.getKontoInv().toLowerCase().compareTo(o2.getKontoInv().toLowerCase()) == 0)
                            return Double.valueOf(o2.getZmianaD()).compareTo(Double.valueOf(o1.getZmianaD()));
                        else if(o1.getKontoInv().toLowerCase().equals("konto gotówkowe") )
                            return 100;
                        else if(o2.getKontoInv().toLowerCase().equals("konto gotówkowe") )
                            return -100;
                        else return o1.getKontoInv().toLowerCase().compareTo(o2.getKontoInv().toLowerCase());

                    }
                    else if (sortType.equals("wartosc")) {
                        // Descending wartosc inside each account.
                        if (o1.getKontoInv().toLowerCase().compareTo(o2.getKontoInv().toLowerCase()) == 0)
                            return Double.valueOf(o2.getWartosc()).compareTo(Double.valueOf(o1.getWartosc()));
                        else if(o1.getKontoInv().toLowerCase().equals("konto gotówkowe") )
                            return 100;
                        else if(o2.getKontoInv().toLowerCase().equals("konto gotówkowe") )
                            return -100;
                        else return o1.getKontoInv().toLowerCase().compareTo(o2.getKontoInv().toLowerCase());

                    }
                    else if (sortType.equals("zmiana")) {
                        // Descending zmiana inside each account.
                        if (o1.getKontoInv().toLowerCase().compareTo(o2.getKontoInv().toLowerCase()) == 0)
                            return Double.valueOf(o2.getZmiana()).compareTo(Double.valueOf(o1.getZmiana()));
                        else if(o1.getKontoInv().toLowerCase().equals("konto gotówkowe") )
                            return 100;
                        else if(o2.getKontoInv().toLowerCase().equals("konto gotówkowe") )
                            return -100;
                        else return o1.getKontoInv().toLowerCase().compareTo(o2.getKontoInv().toLowerCase());

                    }
                    else {
                        // Unrecognised sortType, descending: reversed lower-cased names inside
                        // each ascending account group.
                        if (o1.getKontoInv().toLowerCase().compareTo(o2.getKontoInv().toLowerCase()) == 0)
                            return o2.getNazwa().toLowerCase().compareTo(o1.getNazwa().toLowerCase());
                        else if(o1.getKontoInv().toLowerCase().equals("konto gotówkowe") )
                            return 100;
                        else if(o2.getKontoInv().toLowerCase().equals("konto gotówkowe") )
                            return -100;
                        else return o1.getKontoInv().toLowerCase().compareTo(o2.getKontoInv().toLowerCase());
                    }

                }
            }
            else if (grupowanieSektor == 1) {
                // Sektor grouping compares lower-cased sektor text only. No literal gets special
                // placement, so groups appear in plain alphabetical order in both directions.
                if (sortOrder.equals("asc")) {
                    if (sortType.equals("nazwa")) {

                        // Same-sector entries are ordered by lower-cased name with no further
                        // tie-break.
                        if (o1.getSektor().toLowerCase().compareTo(o2.getSektor().toLowerCase()) == 0)
                            return o1.getNazwa().toLowerCase().compareTo(o2.getNazwa().toLowerCase());
                        else return o1.getSektor().toLowerCase().compareTo(o2.getSektor().toLowerCase());
                    }
                    else if (sortType.equals("zysk")) {
                        // Zysk ascending inside each sector.
                        if (o1.getSektor().toLowerCase().compareTo(o2.getSektor().toLowerCase()) == 0)
                            return Double.valueOf(o1.getZysk()).compareTo(Double.valueOf(o2.getZysk()));
                        else return o1.getSektor().toLowerCase().compareTo(o2.getSektor().toLowerCase());

                    }
                    else if (sortType.equals("zmianaD")) {
                        // ZmianaD ascending inside each sector.
                        if (o1.getSektor().toLowerCase().compareTo(o2.getSektor().toLowerCase()) == 0)
                            return Double.valueOf(o1.getZmianaD()).compareTo(Double.valueOf(o2.getZmianaD()));
                        else return o1.getSektor().toLowerCase().compareTo(o2.getSektor().toLowerCase());

                    }
                    else if (sortType.equals("wartosc")) {
                        // Wartosc ascending inside each sector.
                        if (o1.getSektor().toLowerCase().compareTo(o2.getSektor().toLowerCase()) == 0)
                            return Double.valueOf(o1.getWartosc()).compareTo(Double.valueOf(o2.getWartosc()));
                        else return o1.getSektor().toLowerCase().compareTo(o2.getSektor().toLowerCase());

                    }
                    else if (sortType.equals("zmiana")) {
                        // Zmiana ascending inside each sector.
                        if (o1.getSektor().toLowerCase().compareTo(o2.getSektor().toLowerCase()) == 0)
                            return Double.valueOf(o1.getZmiana()).compareTo(Double.valueOf(o2.getZmiana()));
                        else return o1.getSektor().toLowerCase().compareTo(o2.getSektor().toLowerCase());

                    }
                    else {
                        // Fallback for an unrecognised sortType: name order inside each sector.
                        if (o1.getSektor().toLowerCase().compareTo(o2.getSektor().toLowerCase()) == 0)
                            return o1.getNazwa().toLowerCase().compareTo(o2.getNazwa().toLowerCase());
                        else return o1.getSektor().toLowerCase().compareTo(o2.getSektor().toLowerCase());

                    }

                }
                else{
                    if (sortType.equals("nazwa")) {

                        if (o1.getSektor().toLowerCase().compareTo(o2.getSektor().toLowerCase()) == 0)
                            o1.getNazwa().toLowerCase().compareTo(o2.getNazwa().toLowerCase());
                        else return o1.getSektor().toLowerCase().compareTo(o2.getSektor().toLowerCase());
                    }
                    if (sortType.equals("zysk")) {
                        // Descending zysk inside each sector; the sector groups themselves stay
                        // ascending.
                        if (o1.getSektor().toLowerCase().compareTo(o2.getSektor().toLowerCase()) == 0)
                            return Double.valueOf(o2.getZysk()).compareTo(Double.valueOf(o1.getZysk()));
                        else return o1.getSektor().toLowerCase().compareTo(o2.getSektor().toLowerCase());

                    }
                    else if (sortType.equals("zmianaD")) {
                        // Descending zmianaD inside each sector.
                        if (o1.getSektor().toLowerCase().compareTo(o2.getSektor().toLowerCase()) == 0)
                            return Double.valueOf(o2.getZmianaD()).compareTo(Double.valueOf(o1.getZmianaD()));
                        else return o1.getSektor().toLowerCase().compareTo(o2.getSektor().toLowerCase());

                    }
                    else if (sortType.equals("wartosc")) {
                        // Descending wartosc inside each sector.
                        if (o1.getSektor().toLowerCase().compareTo(o2.getSektor().toLowerCase()) == 0)
                            return Double.valueOf(o2.getWartosc()).compareTo(Double.valueOf(o1.getWartosc()));
                        else return o1.getSektor().toLowerCase().compareTo(o2.getSektor().toLowerCase());

                    }
                    else if (sortType.equals("zmiana")) {
                        // Descending zmiana inside each sector.
                        if (o1.getSektor().toLowerCase().compareTo(o2.getSektor().toLowerCase()) == 0)
                            return Double.valueOf(o2.getZmiana()).compareTo(Double.valueOf(o1.getZmiana()));
                        else return o1.getSektor().toLowerCase().compareTo(o2.getSektor().toLowerCase());

                    }
                    else {
                        // Unrecognised sortType, descending: reversed names inside each ascending
                        // sector.
                        if (o1.getSektor().toLowerCase().compareTo(o2.getSektor().toLowerCase()) == 0)
                            return o2.getNazwa().toLowerCase().compareTo(o1.getNazwa().toLowerCase());
                        else return o1.getSektor().toLowerCase().compareTo(o2.getSektor().toLowerCase());
                    }

                }
            }
            else {
                // Ungrouped branch, reached for example with flags 0, 0, 2. Entries are compared
                // across the whole list, and no cash literal gets special placement.
                if (sortOrder.equals("asc")) {
                    if (sortType.equals("nazwa")) {

                        // Equal names fall back to kontoInv, so the same security held in several
                        // accounts lines up by account.
                        if (o1.getNazwa().toLowerCase().compareTo(o2.getNazwa().toLowerCase()) == 0)
                            return o1.getKontoInv().toLowerCase().compareTo(o2.getKontoInv().toLowerCase());
                        else return o1.getNazwa().toLowerCase().compareTo(o2.getNazwa().toLowerCase());
                    }
                    else if (sortType.equals("zysk")) {
                        // Numeric keys here have no tie-break, so equal values return 0.
                        return Double.valueOf(o1.getZysk()).compareTo(Double.valueOf(o2.getZysk()));

                    }
                    else if (sortType.equals("zmianaD")) {
                        // Plain ascending zmianaD across all entries.
                        return Double.valueOf(o1.getZmianaD()).compareTo(Double.valueOf(o2.getZmianaD()));

                    }
                    else if (sortType.equals("wartosc")) {
                        // Plain ascending wartosc across all entries. Example: 1.0, 5.0 and 3.0
                        // sort as 1.0, 3.0, 5.0.
                        return Double.valueOf(o1.getWartosc()).compareTo(Double.valueOf(o2.getWartosc()));

                    }
                    else if (sortType.equals("zmiana")) {
                        // Plain ascending zmiana across all entries.
                        return Double.valueOf(o1.getZmiana()).compareTo(Double.valueOf(o2.getZmiana()));

                    }
                    else {
                        // Unrecognised sortType, ascending: lower-cased name order without the
                        // kontoInv tie-break used by nazwa.
                        return o1.getNazwa().toLowerCase().compareTo(o2.getNazwa().toLowerCase());

                    }

                }
                else{
                    if (sortType.equals("nazwa")) {

                        if (o1.getNazwa().toLowerCase().compareTo(o2.getNazwa().toLowerCase()) == 0)
                            return o2.getKontoInv().toLowerCase().compareTo(o1.getKontoInv().toLowerCase());
                        else o1.getNazwa().toLowerCase().compareTo(o2.getNazwa().toLowerCase());
                    }
                    if (sortType.equals("zysk")) {
                        // Swapping the operands reverses the order while keeping
                        // Double.compareTo's NaN rule, so NaN values come first when descending.
                        return Double.valueOf(o2.getZysk()).compareTo(Double.valueOf(o1.getZysk()));
                    }
                    else if (sortType.equals("zmianaD")) {
                        // Descending zmianaD across all entries.
                        return Double.valueOf(o2.getZmianaD()).compareTo(Double.valueOf(o1.getZmianaD()));
                    }
                    else if (sortType.equals("wartosc")) {
                        // Descending wartosc across all entries. Example: 1.0, 5.0 and 3.0 sort as
                        // 5.0, 3.0, 1.0.
                        return Double.valueOf(o2.getWartosc()).compareTo(Double.valueOf(o1.getWartosc()));
                    }
                    else if (sortType.equals("zmiana")) {
                        // Descending zmiana across all entries.
                        return Double.valueOf(o2.getZmiana()).compareTo(Double.valueOf(o1.getZmiana()));
                    }
                    else {
                        // Unrecognised sortType, descending: reversed lower-cased name order with
                        // no secondary key.
                        return o2.getNazwa().toLowerCase().compareTo(o1.getNazwa().toLowerCase());
                    }

                }
            }
        }
    }

    /**
     * Replaces all five settings at once and validates none of them. A null or unrecognised value
     * shows up only through the fallback branches or a NullPointerException in compare.
     */
    public void setSortType(String sortType, String sortOrder,
                            int grupowanieWalor, int grupowanieKonto, int grupowanieSektor) {
        // compare reads these fields on every call, so changing them while a sort is running lets
        // that one sort use two different orderings.
        this.sortType = sortType;
        this.sortOrder = sortOrder;
        this.grupowanieWalor = grupowanieWalor;
        this.grupowanieKonto = grupowanieKonto;
        this.grupowanieSektor = grupowanieSektor;
    }
}
