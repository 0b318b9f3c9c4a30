package twitter.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.SocketTimeoutException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of a part, each part runs them through its own servlets (a subclass in the part):
 * signed in through login, alice sees her profile, her timeline and search results,
 * from the sample data of the stand-in for Twitter's servers.
 */
public abstract class PartJobs {

    private static JettyPart part;
    private static String alice;

    @BeforeClass
    public static void startPart() throws Exception {
        part = new JettyPart();
        alice = part.signIn("alice", "alice-secret");
    }

    @AfterClass
    public static void stopPart() throws Exception {
        part.stop();
    }

    @Test
    public void profileShowsTheSignedInUser() throws Exception {
        String html = part.get("profile", alice);
        assertTrue(html, html.contains("<label>Name</label>: Alice Martin<br />"));
        assertTrue(html, html.contains("<label>Id</label>: 1001<br />"));
        assertTrue(html, html.contains("<label>Nombre de followers</label>: 1<br />"));
        assertTrue(html, html.contains("<label>Nombre de friends</label>: 1<br />"));
        assertTrue(html, html.contains("<label>Nombre de tweets</label>: 3<br />"));
    }

    @Test
    public void timelineShowsTheNewestStatusesOfTheUserAndOfThoseFollowed() throws Exception {
        String html = part.get("timeline", alice);
        int previous = -1;
        for (String status : new String[] {"Test :", "Regardez cette vid", "Sommet atteint", "Rendez-vous ici", "Mes photos", "Bonjour tout"}) {
            assertTrue(status + " after the previous one: " + html, html.indexOf(status) > previous);
            previous = html.indexOf(status);
        }
        assertFalse("carole is not followed", html.contains("Qui vient samedi"));
        assertTrue(html, html.contains("Bob Durand"));
        assertTrue(html, html.contains("posté il y a 45 minutes"));
        assertTrue(html, html.contains("posté il y a 3 heures"));
        assertTrue(html, html.contains("posté il y a 2 jours"));
    }

    @Test
    public void searchShowsOnlyTheMatchingTweets() throws Exception {
        String html = part.get("search?query_value=VACANCES", alice);
        assertTrue(html, html.contains("<legend>Recherche</legend>"));
        assertTrue(html, html.contains("Mes photos de vacances"));
        assertEquals(html, 1, html.split("<div id=\"timeline\">").length - 1);
    }

    @Test
    public void shortLinksAreExpandedAndEmbeddedInTimelineAndSearch() throws Exception {
        String stub = "http://localhost:" + JettyPart.STUB.getPort();
        for (String html : new String[] {part.get("timeline", alice), part.get("search?query_value=" + stub + "/", alice)}) {
            assertTrue(html, html.contains("href=\"http://twitpic.com/1a2b3c\">http://localhost:"));
            assertTrue(html, html.contains("<embed src=\"http://www.youtube.com/v/dQw4w9WgXcQ\""));
            assertTrue(html, html.contains("foursquare.com/button.html?vid=1234567&color=blue"));
            assertTrue(html, html.matches("(?s).*src=\"http://maps.google.fr/\\?ie=UTF8&amp;ll=48.858,2.294(&amp;|&)spn"
                    + "=0.01,0.02(&amp;|&)t=h(&amp;|&)z=15&amp;output=embed\".*"));
            assertTrue(html, html.contains("<img src=\"http://twitpic.com/show/thumb/1a2b3c.jpg\""));
            assertTrue("a link that does not redirect leads to itself: " + html,
                    html.contains("href=\"" + stub + "/perdu\">" + stub + "/perdu</a>"));
        }
    }

    @Test(timeout = 60000)
    public void linksToASilentHostEndAndLinksToInternalAddressesAreNotOpened() throws Exception {
        String html = part.get("search?query_value=muet", alice);
        assertTrue(html, html.contains("Serveur muet"));
        JettyPart.SILENT.setSoTimeout(1000);
        JettyPart.SILENT.accept().close(); // the link to localhost
        try {
            JettyPart.SILENT.accept().close();
            fail("the link to 127.0.0.1 was opened");
        } catch (SocketTimeoutException expected) {
        }
    }

    @Test
    public void hashtagsAreLinkedAndTextIsEscaped() throws Exception {
        for (String html : new String[] {part.get("timeline", alice), part.get("search?query_value=java", alice)}) {
            assertTrue(html, html.contains("<a href=\"http://twitter.com/search?q=%23java\" target=\"_blank\">#java</a>"));
            assertTrue(html, html.contains("Test : 1 &lt; 2 &amp; &quot;Java&quot; c&#39;est l&#39;avenir"));
        }
    }

    @Test
    public void wrongPasswordOrEmptyQueryShowsNothing() throws Exception {
        String intruder = part.signIn("alice", "wrong");
        assertEquals("", part.get("profile", intruder));
        assertEquals("", part.get("timeline", intruder));
        assertEquals("", part.get("search?query_value=", alice));
    }

    @Test
    public void withoutSignInTheServletsAnswerUnauthorized() throws Exception {
        for (String path : new String[] {"profile", "timeline", "search?query_value=java"}) {
            assertEquals(path, 401, part.status(path));
        }
    }
}
