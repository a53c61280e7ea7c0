/*
 * Runs four list comparators (forum topics, forum posts, analyses and market notes) over the same
 * three date strings, in both directions. The generic sorted helper builds one object per date,
 * sorts the objects with the given comparator, and reads each date back. One expected list per
 * direction is reused for every comparator, so all four must order dates identically.
 */
package pl.fenrator.myfundpl20;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import org.junit.Test;

/** The comparators the forum, analyses and videos lists sort by: date strings, "asc" or anything else descending. */
public class ForumNewsRulesTest {
    /**
     * A date without a time sits beside one with a time on the same day. The expected lists place
     * "2025-06-02" before "2025-06-02 09:15:00" ascending, so the date-only form counts as
     * earlier.
     */
    private static final String[] DATES = {"2025-06-02 09:15:00", "2025-06-02", "2025-06-10 08:00:00"};

    /**
     * make turns a date into a row and date reads it back, so one helper serves all four row
     * types.
     */
    private static <T> List<String> sorted(Comparator<T> c, Function<String, T> make, Function<T, String> date) {
        List<T> l = new ArrayList<>();
        for (String d : DATES) l.add(make.apply(d));
        l.sort(c);
        List<String> out = new ArrayList<>();
        for (T t : l) out.add(date.apply(t));
        return out;
    }

    @Test
    public void eachComparatorSortsByItsDateAscendingOrDescending() {
        List<String> asc = Arrays.asList("2025-06-02", "2025-06-02 09:15:00", "2025-06-10 08:00:00");
        List<String> desc = Arrays.asList("2025-06-10 08:00:00", "2025-06-02 09:15:00", "2025-06-02");
        // Each pass creates new comparators, so no sort type or order set in the "asc" pass
        // carries into the "desc" pass.
        for (String order : new String[] {"asc", "desc"}) {
            List<String> want = order.equals("asc") ? asc : desc;
            ComparatorForumTopics topics = new ComparatorForumTopics();
            topics.setSortType("data", order);
            // The date is the eighth ForumTopics argument, the third for ForumTopicPost, Analizy
            // and DNARynkow.
            assertEquals(want, sorted(topics, d -> new ForumTopics(1, "t", "a", "", "", "", "", d, "", 0, 0, 0, 0), ForumTopics::lastPostData));
            ComparatorForumTopic posts = new ComparatorForumTopic();
            posts.setSortType("data", order);
            assertEquals(want, sorted(posts, d -> new ForumTopicPost(1, "p", d, "a"), ForumTopicPost::postData));
            ComparatorAnalizy analizy = new ComparatorAnalizy();
            analizy.setSortType("data", order);
            assertEquals(want, sorted(analizy, d -> new Analizy("t", "", d, "", "", "", "", ""), Analizy::dataAdd));
            ComparatorDNARynkow dna = new ComparatorDNARynkow();
            dna.setSortType("data", order);
            assertEquals(want, sorted(dna, d -> new DNARynkow("t", "", d, "", "", ""), DNARynkow::dataAdd));
        }
    }
}
