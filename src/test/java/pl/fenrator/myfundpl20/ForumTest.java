/*
 * Drives the forum screens through the Start activity against the in-process server from
 * ServerTest, checking both what is shown and what the server state records. The static helpers
 * locate views: an icon by the drawable resource it was built from, rows of the current list
 * fragment, one text column across those rows, the search field of the options menu, and the texts
 * of the latest dialog. Each test logs in, opens the forum from the home screen icon, acts by
 * clicking, typing or searching, and calls settle before it checks the list, a toast, a dialog or
 * server.state. newTopic is shared by the topic-creation tests: it filters the list, opens the
 * form and picks an instrument from the suggestions.
 */
package pl.fenrator.myfundpl20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.MarketState;

public class ForumTest extends ServerTest {

    /** The first image button under root showing the drawable res. */
    static View icon(View root, int res) {
        // Matches on the resource id the shown drawable was created from, through the Robolectric
        // shadow. The search is depth-first, so the first match in child order wins, and null
        // means no match anywhere.
        if (root instanceof ImageView && ((ImageView) root).getDrawable() != null
                && shadowOf(((ImageView) root).getDrawable()).getCreatedFromResId() == res) return root;
        // The instanceof test in the loop condition keeps leaf views from being cast.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = icon(((ViewGroup) root).getChildAt(i), res);
            if (v != null) return v;
        }
        return null;
    }

    /** The shown list's rows, all laid out. */
    static ListView list(Start activity) {
        ListView lv = ((ListFragment) activity.getLastFragment()).getListView();
        // Without populating, the ListView may have no child views yet, and getChildCount would
        // not cover the rows.
        shadowOf(lv).populateItems();
        return lv;
    }

    /** The text of view id in each row of the shown list. */
    static List<String> column(Start activity, int id) {
        ListView lv = list(activity);
        List<String> out = new ArrayList<>();
        // Every row must hold a TextView under id. Otherwise the cast or the text lookup throws.
        for (int i = 0; i < lv.getChildCount(); i++) out.add(((TextView) lv.getChildAt(i).findViewById(id)).getText().toString());
        return out;
    }

    /** Types a query into the options menu's search field, as the user filters a list. */
    static void search(Start activity, String query) {
        ((SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
        // Filtering can update the list later, so settle runs before anyone reads the rows.
        settle();
    }

    /** The texts of the last dialog shown. */
    static List<String> dialog() {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private Start forum(String login, boolean paid) {
        Start activity = startLoggedIn(login, paid);
        // The forum is entered through its icon on the home screen, not through a direct call.
        icon(activity.findViewById(R.id.container), R.drawable.ic_action_forum).performClick();
        settle();
        return activity;
    }

    @Test
    public void topicListOpensFromTheHomeScreenAndTheDrawerNewestFirstAndTheFilterNarrowsIt() {
        Start activity = forum("jan", false);
        assertTrue(activity.getLastFragment() instanceof ForumView);
        // Newest first, as the server dates them.
        assertEquals(Arrays.asList("Kurs euro w czerwcu", "Wyniki ORLEN za I kwartał", "Który fundusz na IKE?"),
                column(activity, R.id.titleForumTopics));
        // "PKN" does not occur in any title, yet the ORLEN topic remains, so the filter also
        // matches the topic's instrument.
        search(activity, "PKN");
        assertEquals(Arrays.asList("Wyniki ORLEN za I kwartał"), column(activity, R.id.titleForumTopics));
        activity.showAnalizy();
        settle();
        // Coming back through the drawer's icon shows all three topics again, so the earlier
        // filter is not kept.
        icon(activity.findViewById(R.id.menuLayout), R.drawable.ic_action_forum).performClick();
        settle();
        assertTrue(activity.getLastFragment() instanceof ForumView);
        assertEquals(3, list(activity).getChildCount());
    }

    @Test
    public void aTopicShowsItsPostsAndTakesAReplyButNotAnEmptyOne() {
        Start activity = forum("ola", false);
        // Row 1 is the ORLEN topic, which is topic "17" on the server.
        shadowOf(list(activity)).performItemClick(1);
        settle();
        View screen = activity.findViewById(R.id.container);
        assertEquals("Wyniki ORLEN za I kwartał", ((TextView) screen.findViewById(R.id.forumTopicTitle)).getText().toString());
        // Kept before the reply so the post count can be checked on the server record afterwards.
        MarketState.Topic topic = server.state.markets.topic("17");
        ((EditText) screen.findViewById(R.id.editText)).setText("Dywidenda też wyższa.");
        screen.findViewById(R.id.imageButton).performClick();
        settle();
        // The reply brings the topic to three posts and appears last in the shown list under the
        // replying user.
        assertEquals("Wpis został dodany!", ShadowToast.getTextOfLatestToast());
        assertEquals(3, topic.posts.size());
        assertEquals(Arrays.asList("jan", "ola", "ola"), column(activity, R.id.authorForumTopics));
        assertEquals("Dywidenda też wyższa.", column(activity, R.id.descForumTopic).get(2).trim());
        // Clicking send again with the box now empty is refused with a dialog, and the post count
        // stays at three.
        screen.findViewById(R.id.imageButton).performClick();
        settle();
        assertTrue(dialog().contains("Wpis jest pusty."));
        assertEquals(3, topic.posts.size());
    }

    @Test
    public void aTopicIsObservedFromItsScreenAndItsNotificationsSwitchedFromTheList() {
        Start activity = forum("jan", false);
        // The bell in the first row switches off push notifications for topic "18". The server
        // records this as the login in noPush.
        list(activity).getChildAt(0).findViewById(R.id.observe).performClick();
        settle();
        assertEquals("Powiadomienia wyłączone.", ShadowToast.getTextOfLatestToast());
        assertTrue(server.state.markets.topic("18").noPush.contains("jan"));
        shadowOf(list(activity)).performItemClick(0);
        settle();
        // Observing from the topic screen adds the login to the observers and paints the button's
        // background in that colour.
        View observe = activity.findViewById(R.id.imageButtonObserve);
        observe.performClick();
        settle();
        assertTrue(server.state.markets.topic("18").observers.contains("jan"));
        assertEquals(Color.parseColor("#4259DA"), ((ColorDrawable) observe.getBackground()).getColor());
    }

    /** Opens the new-topic form from the forum list filtered first; fills all but the category. */
    private View newTopic(Start activity, String title, String post) {
        // The list is filtered before the form opens, and the instrument field is then typed
        // separately.
        search(activity, "orl");
        activity.findViewById(R.id.fab_new_tipic).performClick();
        settle();
        View form = activity.findViewById(R.id.container);
        AutoCompleteTextView walor = form.findViewById(R.id.walorSpinner);
        walor.setText("orl");
        // Suggestions come from the server, so the test waits until the adapter has any, then
        // takes the first one's text.
        await(() -> walor.getAdapter().getCount() > 0);
        walor.setText(walor.getAdapter().getItem(0).toString());
        ((EditText) form.findViewById(R.id.newTopicTitle)).setText(title);
        ((EditText) form.findViewById(R.id.newTopicPost)).setText(post);
        return form;
    }

    @Test
    public void aNewTopicWithInstrumentCategoryTitleAndPostHeadsTheList() {
        Start activity = forum("jan", true);
        View form = newTopic(activity, "Skup akcji ORLEN", "<p>Czy spółka ogłosi skup?</p>");
        ((Spinner) form.findViewById(R.id.kategoriaSpinner)).setSelection(1);
        click(form, "Opublikuj wątek");
        assertTrue(dialog().contains("Wątek został utworzony."));
        ShadowDialog.getLatestDialog().dismiss();
        settle();
        assertEquals("Skup akcji ORLEN", column(activity, R.id.titleForumTopics).get(0));
        // The server record holds the instrument ticker, the category name and the author.
        MarketState.Topic topic = server.state.markets.topicsNewestFirst().get(0);
        assertEquals(Arrays.asList("PKN", "Akcje", "jan"), Arrays.asList(topic.ticker, topic.kategoria, topic.author));
    }

    @Test
    public void anUnpaidUsersTopicWithoutTitleOrPostOrWithAnOldSessionIsRefusedWithOneMessage() {
        // unpaid: the drawer gives no categories, the category is sent empty
        Start activity = forum("jan", false);
        // An empty title is caught with its own message before the post is checked.
        View form = newTopic(activity, "", "Treść");
        click(form, "Opublikuj wątek");
        assertTrue(dialog().contains("Podaj tytuł wątku."));
        ((EditText) form.findViewById(R.id.newTopicTitle)).setText("Tytuł");
        ((EditText) form.findViewById(R.id.newTopicPost)).setText("");
        click(form, "Opublikuj wątek");
        assertTrue(dialog().contains("Podaj treść pierwszego wpisu."));
        // Clearing every session makes the form's session unknown to the server.
        server.state.sessions.clear();
        int shown = ShadowDialog.getShownDialogs().size();
        click(form, "Opublikuj wątek");
        // Exactly one new dialog shows the authorisation refusal, as the test name states.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(dialog().toString(), dialog().get(1).startsWith("Błędna autoryzacja"));
        // None of the refused attempts added a topic, so the server still holds three.
        assertEquals(3, server.state.markets.topics.size());
    }
}
