/*
 * Checks how the forum, topic, analyses and video lists read JSON bodies whose shapes differ from
 * the usual answers. It serves fixed bodies from a local HTTP server in place of the replacement
 * server. answer sets the body; on its first call in a test it also starts the server and points
 * the API property at it. Later calls only swap the body, so each list opened or refreshed
 * afterwards gets the new text. Where a test needs a row to click, it first loads the list from
 * the replacement server and only then switches to canned bodies.
 */
package pl.fenrator.myfundpl20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.fenrator.myfundpl20.ForumTest.column;
import static pl.fenrator.myfundpl20.ForumTest.list;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** How each list reads the server's answer: given answers, served in place of the replacement server. */
public class ListParsingTest extends ServerTest {
    /**
     * Created lazily by answer. JUnit makes a new instance for each test, so this is null at each
     * test's start and every test gets its own server and port.
     */
    private HttpServer canned;
    /**
     * Read on every request, so replacing it changes the next response without restarting the
     * server.
     */
    private String body;

    /** From now on every request of the app gets this body. */
    private void answer(String json) throws IOException {
        // Lets the JSON be written with single quotes inside Java strings. Any apostrophe in the
        // text becomes a double quote as well.
        body = json.replace('\'', '"');
        if (canned == null) {
            // Port 0 asks the system for a free loopback port; the port actually bound is read
            // back below.
            canned = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            // The root context matches every path, so every endpoint the app calls gets the same
            // body.
            canned.createContext("/", x -> {
                byte[] out = body.getBytes(StandardCharsets.UTF_8);
                // The length is the UTF-8 byte count, not the character count, because titles hold
                // Polish letters that take more than one byte.
                x.sendResponseHeaders(200, out.length);
                x.getResponseBody().write(out);
                x.close();
            });
            canned.start();
            System.setProperty(API, "http://127.0.0.1:" + canned.getAddress().getPort());
        }
    }

    @After
    public void stopCanned() {
        if (canned != null) canned.stop(0);
    }

    /**
     * Builds one topic entry with id and post count as text and views as a number. observe is
     * inserted unquoted, so the caller's "1" or "0" arrives as a number. With withPush false the
     * entry has no push field; the tests use that as the bad entry.
     */
    private static String topic(int id, String title, String date, String observe, boolean withPush) {
        return "{'id':'" + id + "','title':'" + title + "','ticker':'T" + id + "','nazwaWaloru':'W','author':'a','kategoria':'K',"
                + "'lastPost':'<p>x</p>','lastPostData':'" + date + "','lastPostAuthor':'b','wpisy':'3','wyswietlenia':7,'observe':"
                + observe + (withPush ? ",'push':0}" : "}");
    }

    @Test
    public void topicListTakesNumbersAsTextSortsByLastPostAndKeepsItsRowsWhenAnEntryIsBad() throws IOException {
        Start activity = startLoggedIn("jan", false);
        // The older topic is written first and is the observed one; the newer one must still come
        // out on top.
        answer("{'k1':" + topic(5, "Stary", "2024-01-02 00:00:00", "1", true) + ",'k2':" + topic(6, "Nowy", "2024-03-01 10:00:00", "0", true) + "}");
        activity.showForum();
        settle();
        assertEquals(Arrays.asList("Nowy", "Stary"), column(activity, R.id.titleForumTopics));
        assertEquals(Arrays.asList("2024-03-01 10:00:00", "2024-01-02"), column(activity, R.id.dataForumTopics));
        assertEquals("Wpisy: 3", column(activity, R.id.wpisyForumTopics).get(1));
        // The second row is the observed topic, so its background carries the observed-row colour.
        assertEquals(Color.parseColor("#030340"), ((ColorDrawable) list(activity).getChildAt(1).getBackground()).getColor());
        // The second body holds an entry without push. After the refresh the earlier titles are
        // expected to stay, not a partial list.
        answer("{'1':" + topic(7, "Trzeci", "2024-05-01 10:00:00", "0", true) + ",'2':" + topic(8, "Bez push", "2024-05-02 10:00:00", "0", false) + "}");
        ((ForumView) activity.getLastFragment()).refresh();
        settle();
        assertEquals(Arrays.asList("Nowy", "Stary"), column(activity, R.id.titleForumTopics));
    }

    @Test
    public void aTopicsPostsShowOldestFirstWithItsObserveState() throws IOException {
        Start activity = startLoggedIn("jan", false);
        activity.showForum();
        settle();
        // Opening a topic needs a row, so the forum is loaded first. The canned body is set only
        // afterwards and is read by refresh.
        shadowOf(list(activity)).performItemClick(0);
        settle();
        // Post keys are not in date order, and one id is a number while the other is text. The
        // authors must still come out oldest post first.
        answer("{'title':'T','nazwaWaloru':'N','kategoria':'K','observe':'1','posts':{"
                + "'9':{'id':9,'post':'drugi','postData':'2024-01-02 10:00:00','postAuthor':'b'},"
                + "'3':{'id':'3','post':'pierwszy','postData':'2024-01-01 10:00:00','postAuthor':'a'}}}");
        ((ForumTopicView) activity.getLastFragment()).refresh();
        settle();
        assertEquals(Arrays.asList("a", "b"), column(activity, R.id.authorForumTopics));
        ImageButton observe = activity.findViewById(R.id.imageButtonObserve);
        assertEquals(Color.parseColor("#4259DA"), ((ColorDrawable) observe.getBackground()).getColor());
    }

    @Test
    public void aTopicWithNoPostsStillShowsItsTitle() throws IOException {
        Start activity = startLoggedIn("jan", false);
        activity.showForum();
        settle();
        shadowOf(list(activity)).performItemClick(0);
        settle();
        // Posts arrive as an empty JSON array instead of an object.
        answer("{'title':'Pusty','nazwaWaloru':'N','kategoria':'K','observe':'1','posts':[]}");
        ((ForumTopicView) activity.getLastFragment()).refresh();
        settle();
        assertEquals("Pusty", ((TextView) activity.findViewById(R.id.forumTopicTitle)).getText().toString());
    }

    @Test
    public void analysesAndVideosShowNewestFirstWhatWasReadBeforeABadEntry() throws IOException {
        Start activity = startLoggedIn("jan", false);
        String fields = "'description':'d','link':'l','image':'','author':'a','source':'s','ticker':'t','playListName':'p'";
        // One body serves both lists. The third entry has only a title and a date, so reading
        // stops there and the two entries before it are shown, newest first.
        answer("{'0':{'title':'Starsza','dataAdd':'2024-01-01 10:00:00'," + fields + "},'1':{'title':'Nowsza','dataAdd':'2024-02-01 10:00:00',"
                + fields + "},'2':{'title':'Zła','dataAdd':'2024-03-01 10:00:00'}}");
        activity.showAnalizy();
        settle();
        assertEquals(Arrays.asList("Nowsza", "Starsza"), column(activity, R.id.titleVideo));
        activity.showDNARynkow();
        settle();
        assertEquals(Arrays.asList("Nowsza", "Starsza"), column(activity, R.id.titleVideo));
    }

    @Test
    public void eachListTellsOfAnOldSession() {
        Start activity = startLoggedIn("jan", false);
        // Dropping every session on the replacement server makes each list's next request fail
        // authorisation.
        server.state.sessions.clear();
        for (Runnable show : new Runnable[] {activity::showForum, activity::showAnalizy, activity::showDNARynkow}) {
            show.run();
            settle();
            Dialog d = ShadowDialog.getLatestDialog();
            assertTrue(texts(d.getWindow().getDecorView()).get(1).startsWith("Błędna autoryzacja"));
            // Dismissing each dialog keeps the next lookup on the dialog raised by the next list.
            d.dismiss();
        }
    }
}
