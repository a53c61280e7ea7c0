/*
 * Opens the analyses and market-video lists from their icons as a logged-in user. It checks the
 * order, the row details and search filtering. It also checks that tapping a row fires a view
 * intent carrying that entry's link.
 */
package pl.fenrator.myfundpl20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.fenrator.myfundpl20.ForumTest.column;
import static pl.fenrator.myfundpl20.ForumTest.icon;
import static pl.fenrator.myfundpl20.ForumTest.list;
import static pl.fenrator.myfundpl20.ForumTest.search;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;

import java.util.Arrays;

public class NewsTest extends ServerTest {

    @Test
    public void analysesOpenFromTheDrawerNewestFirstFilteredAndARowOpensItsLink() {
        Start activity = startLoggedIn("ola", false);
        icon(activity.findViewById(R.id.menuLayout), R.drawable.ic_action_analizy).performClick();
        settle();
        assertTrue(activity.getLastFragment() instanceof AnalizyView);
        assertEquals(Arrays.asList("ORLEN: rekomendacja kupuj", "CD PROJEKT przed premierą"), column(activity, R.id.titleVideo));
        // The second line of an analysis row joins author, source and ticker, separated by middle
        // dots.
        assertEquals("Anna Nowak · Dom Maklerski A · PKN", column(activity, R.id.playListTitleVideo).get(0));
        // The query appears in none of the shown titles, so the filter also matches text beyond
        // the title.
        search(activity, "scenariusze");
        assertEquals(Arrays.asList("CD PROJEKT przed premierą"), column(activity, R.id.titleVideo));
        shadowOf(list(activity)).performItemClick(0);
        // Robolectric records the started ACTION_VIEW activity instead of launching it, so its
        // action and data can be read back.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://fenrator.pl/analiza/202", intent.getDataString());
    }

    @Test
    public void marketVideosShowThumbnailsFilterAndARowOpensTheVideo() {
        Start activity = startLoggedIn("jan", false);
        // The videos icon is looked up under the main container rather than the drawer layout.
        icon(activity.findViewById(R.id.container), R.drawable.ic_action_dna).performClick();
        settle();
        assertTrue(activity.getLastFragment() instanceof DNARynkowView);
        assertEquals(Arrays.asList("Tydzień na GPW", "Waluty w czerwcu"), column(activity, R.id.titleVideo));
        assertEquals("Przegląd tygodnia", column(activity, R.id.playListTitleVideo).get(0));
        ListView rows = list(activity);
        // Settles again after taking the list so the row thumbnails have loaded before their size
        // is read.
        settle();
        ImageView thumbnail = rows.getChildAt(0).findViewById(R.id.imageVideo);
        assertEquals(120, thumbnail.getDrawable().getIntrinsicWidth());
        // As with the analyses search, the query is absent from the title that remains.
        search(activity, "usd");
        assertEquals(Arrays.asList("Waluty w czerwcu"), column(activity, R.id.titleVideo));
        shadowOf(list(activity)).performItemClick(0);
        assertEquals("http://www.youtube.com/watch?v=walutyCz250", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
