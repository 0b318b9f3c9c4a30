/*
 * Runs a tweet search for the query_value parameter with the session's Twitter client and writes
 * each result as an HTML block. Each tweet's text is split on spaces: URL words are resolved one
 * redirect hop and turned into links, hashtags become search links, and other words are
 * HTML-escaped. Links whose resolved target looks like a YouTube, Foursquare, Google Maps or
 * TwitPic address also get an embed block with retweet and direct-message buttons, kept in a
 * parallel array and appended after the rebuilt text. A relative age label in French follows each
 * tweet.
 */
package servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Tweet;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Servlet for searching tweets.
 */
@WebServlet(name = "search", urlPatterns = {"/search"})
public class search extends HttpServlet {

    // Same entity escaping as the profile servlet: the five HTML-special characters become
    // entities and null passes through as null.
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String escapeJs(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        String query_param = request.getParameter("query_value");
        try {
            // getSession() creates a session when none exists, so an unknown visitor reaches the
            // null check and gets 401.
            Twitter twitter = (Twitter) request.getSession().getAttribute("twitter");
            if (twitter == null) { // personne ne s'est connecté dans cette session
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }

            Query query = new Query(query_param);
            // Asks for 10 results per page, which bounds how many tweets, and so how many outbound
            // link checks, one request handles.
            query.rpp(10);
            QueryResult result = twitter.search(query);           

            out.write("<br /><fieldset><legend>Recherche</legend>");

            for (Tweet s : result.getTweets()) {

                String tabPartieStatus[]; // tableau contenant les mots du status
                String tabPartieStatusLink[]; // tableau contenant le link du status
                tabPartieStatus = s.getText().split(" "); // découpage du status en mots
                // Parallel array: slot i holds the embed block for word i, or stays null when word
                // i produced none.
                tabPartieStatusLink = new String[tabPartieStatus.length];

                for (int i = 0; i < tabPartieStatus.length; i++) {
                    // Keeps the original text so the equals check at the end can tell whether word
                    // i was turned into markup.
                    String word = tabPartieStatus[i];

                    // recherche des liens
                    if (tabPartieStatus[i].matches("(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")) {
                        // Any failure from here on, such as a malformed URL, a connection error, a
                        // timeout or a missing path segment in an embed branch, is caught below;
                        // if it comes before the anchor is built, the word is left as written and
                        // later escaped as plain text.
                        try {
                            // get the url
                            String link = tabPartieStatus[i];
                            URL url = new URL(tabPartieStatus[i]);
                            // Liens.verifier is called on the parsed URL before any connection is
                            // opened; if it throws, the word is never linked.
                            Liens.verifier(url);
                            // read the redirect target without following it
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
                            connection.setInstanceFollowRedirects(false);
                            connection.setConnectTimeout(5000);
                            connection.setReadTimeout(5000);
                            connection.connect();
                            // The header is null when the response is not a redirect.
                            String location = connection.getHeaderField("Location");
                            connection.disconnect();
                            // sans redirection vers une adresse web, le lien mène à lui-même
                            if (location == null || !location.matches("(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")) {
                                location = link;
                            }
                            // The escaped target serves both as the href and as the input of the
                            // site checks below, while the visible link text stays the word as
                            // written.
                            String expandedURL = escapeHtml(location);
                            tabPartieStatus[i] = "<a href=\"" + expandedURL + "\">" + escapeHtml(link) + "</a>";

                            // ##########################################
                            // ##############  YOUTUBE CHECK ############
                            // ##########################################
                            // On vérifie si le lien correspond à une vidéo Youtube
                            if (expandedURL.matches("(http://www.youtube.com).*")) {
                                // Builds a value for a single-quoted JS string inside a
                                // double-quoted onClick attribute: escapeJs runs first so quotes
                                // and backslashes cannot end the string, then escapeHtml encodes &
                                // for the attribute.
                                String originalURL = escapeHtml(escapeJs(location));
                                expandedURL = expandedURL.replace("watch?", "");
                                expandedURL = expandedURL.replaceAll("=", "/");
                                
                                String codeYoutube = "<br /><br />"
                                        + "<div align=\"center\">"
                                        + "<table>"
                                        + "<tr>"
                                        + "<td><object width=\"380\" height=\"280\">"
                                        + "<param name=\"movie\" value=\"" + expandedURL + "\"></param>"
                                        + "<param name=\"allowFullScreen\" value=\"true\"></param>"
                                        + "<param name=\"allowscriptaccess\" value=\"always\"></param>"
                                        + "<embed src=\"" + expandedURL + "\" type=\"application/x-shockwave-flash\" allowscriptaccess=\"always\" allowfullscreen=\"true\" width=\"380\" height=\"280\"></embed>"
                                        + "</object>"
                                        + "<td valign=\"top\">"
                                        
                                        // BOUTON ZOOMER
                                        + "<a href=\"" + escapeHtml(location) + "\" target=\"_blank\">"
                                        + "<img src=\"img/add.png\" alt=\"Agrandire la video Youtube\">"
                                        + "</a>"
                                        // BOUTON RETWEETER
                                        + "<a href=\"#new_status\""
                                        + " onClick=\"document.getElementById('new_status').value='RT @" + s.getFromUser() + " : " + originalURL + "';\">"
                                        + "<img src=\"img/retweet.png\" alt=\"Retweeter\">"
                                        + "</a>"
                                        // BOUTON DM
                                        + "<a href=\"#query_receiver\" onClick=\"document.getElementById('query_receiver').value='" + s.getFromUser() + "';\">"
                                        + "<img src=\"img/dm.png\" alt=\"Send a direct message\">"
                                        + "</a>"
                                        + "</td>"
                                        + "</tr>"
                                        + "</table>"
                                        + "</div>";

                                // The four site prefixes are distinct, so at most one of the
                                // checks stores a block for this word.
                                tabPartieStatusLink[i] = codeYoutube;
                            }

                            // ##########################################
                            // ##############  FOURSQUARE CHECK #########
                            // ##########################################
                            // On vérifie si le lien correspond à Foursquare
                            if (expandedURL.matches("(http://foursquare.com).*")) {
                                String originalURL = escapeHtml(escapeJs(location));
                                String[] partURL = expandedURL.split("/");
                                String codeFoursquare = "<br /><br />"
                                        + "<div align=\"center\">"
                                        + "<table>"
                                        + "<tr>"
                                        + "<td><iframe src=\"http://foursquare.com/button.html?vid=" + partURL[4] + "&color=blue\" allowtransparency=\"true\" frameborder=\"0\" scrolling=\"no\" style=\"width:165px; height:25px;\"></iframe></td>"
                                        + "<td valign=\"top\">"
                                        
                                        // BOUTON RETWEETER
                                        + "<a href=\"#new_status\""
                                        + " onClick=\"document.getElementById('new_status').value='RT @" + s.getFromUser() + " : " + originalURL + "';\">"
                                        + "<img src=\"img/retweet.png\" alt=\"Retweeter\">"
                                        + "</a>"
                                        // BOUTON DM
                                        + "<a href=\"#query_receiver\" onClick=\"document.getElementById('query_receiver').value='" + s.getFromUser() + "';\">"
                                        + "<img src=\"img/dm.png\" alt=\"Send a direct message\">"
                                        + "</a>"
                                        + "</td>"
                                        + "</tr>"
                                        + "</table>"
                                        + "</div>";
                                tabPartieStatusLink[i] = codeFoursquare;
                            }

                            // ##########################################
                            // ##############  GOOGLE MAPS CHECK ########
                            // ##########################################
                            // On vérifi si le lien correspond à Google Maps
                            if (expandedURL.matches("(http://maps.google.fr).*")) {
                                String originalURL = escapeHtml(escapeJs(location));
                                // Splitting the escaped URL on = leaves each value joined to the
                                // next key, e.g. ?ie=UTF8&amp;ll=1,2&amp;spn=... gives slot 2 as
                                // 1,2&amp;spn; rejoining slots 2 to 5 with = below rebuilds the
                                // parameter chain from the ll value onward. Fewer than six slots
                                // throws and no block is stored.
                                String partURL[] = expandedURL.split("=");
                                // Récupération des paramètres contenus dans l'URL
                                String ll = partURL[2];
                                String spn = partURL[3];
                                String t = partURL[4];
                                String z = partURL[5];
                                String codeGMaps = "<br /><br />"
                                        + "<div align=\"center\">"
                                        + "<table>"
                                        + "<tr>"
                                        + "<td><iframe width=\"300\" height=\"300\" frameborder=\"0\" scrolling=\"no\" marginheight=\"0\" marginwidth=\"0\" src=\"http://maps.google.fr/?ie=UTF8&amp;ll=" + ll + "=" + spn + "=" + t + "=" + z + "&amp;output=embed\"></iframe></td>"
                                        + "<td valign=\"top\">"
                                        // BOUTON ZOOMER
                                        + "<a href=\"http://maps.google.fr/?ie=UTF8&amp;ll=" + ll + "=" + spn + "=" + t + "=" + z + "&amp;source=embed\" target=\"_blank\">"
                                        + "<img src=\"img/add.png\" alt=\"Agrandir la carte Google Maps\">"
                                        + "</a>"
                                        // BOUTON RETWEETER
                                        + "<a href=\"#new_status\""
                                        + " onClick=\"document.getElementById('new_status').value='RT @" + s.getFromUser() + " : " + originalURL + "';\">"
                                        + "<img src=\"img/retweet.png\" alt=\"Retweeter\">"
                                        + "</a>"
                                        // BOUTON DM
                                        + "<a href=\"#query_receiver\" onClick=\"document.getElementById('query_receiver').value='" + s.getFromUser() + "';\">"
                                        + "<img src=\"img/dm.png\" alt=\"Send a direct message\">"
                                        + "</a>"
                                        + "</td>"
                                        + "</tr>"
                                        + "</table>"
                                        + "</div>";
                                tabPartieStatusLink[i] = codeGMaps;
                            }

                            // ##########################################
                            // ################ TWITPIC CHECK ###########
                            // ##########################################
                            // On vérifi si le lien correspond à TwitPic
                            if (expandedURL.matches("(http://twitpic.com).*")) {
                                String originalURL = escapeHtml(escapeJs(location));
                                String partURL[] = expandedURL.split("/");
                                String codeTwitPic = "<br /><br />"
                                        + "<div align=\"center\">"
                                        + "<table>"
                                        + "<tr>"
                                        + "<td><a href=\"http://twitpic.com/" + partURL[3] + "\">"
                                        + "<img src=\"http://twitpic.com/show/thumb/" + partURL[3] + ".jpg\" width=\"150\" height=\"150\">"
                                        + "</a></td>"
                                        + "<td valign=\"top\">"
                                        
                                        // BOUTON ZOOMER
                                        + "<a href=\"http://twitpic.com/" + partURL[3] + "\" target=\"_blank\">"
                                        + "<img src=\"img/add.png\" alt=\"Agrandir la photo TwitPic\">"
                                        + "</a>"
                                        // BOUTON RETWEETER
                                        + "<a href=\"#new_status\""
                                        + " onClick=\"document.getElementById('new_status').value='RT @" + s.getFromUser() + " : " + originalURL + "';\">"
                                        + "<img src=\"img/retweet.png\" alt=\"Retweeter\">"
                                        + "</a>"
                                        // BOUTON DM
                                        + "<a href=\"#query_receiver\" onClick=\"document.getElementById('query_receiver').value='" + s.getFromUser() + "';\">"
                                        + "<img src=\"img/dm.png\" alt=\"Send a direct message\">"
                                        + "</a>"
                                        + "</td>"
                                        + "</tr>"
                                        + "</table>"
                                        + "</div>";
                                tabPartieStatusLink[i] = codeTwitPic;
                            }

                        } catch (Exception e) {
                            // The stack trace goes to standard error and the loop moves on to the
                            // next word.
                            e.printStackTrace();
                        }
                    }

                    // recherche des hashtags
                    if (tabPartieStatus[i].matches("#[-a-zA-Z0-9]*[-a-zA-Z0-9]")) {
                        String hashtag = tabPartieStatus[i];
                        // The pattern allows only letters, digits and hyphens after #, so the tag
                        // needs no escaping and only # is percent-encoded, e.g. #java links to
                        // search?q=%23java. Anchors built above never match, since they start with
                        // <.
                        tabPartieStatus[i] = "<a href=\"http://twitter.com/search?q=" + hashtag.replace("#", "%23") + "\" target=\"_blank\">" + hashtag + "</a>";
                    }

                    // recherche des mentions : elles ne sont pas transformées
                    if (tabPartieStatus[i].matches("@[-a-zA-Z0-9]*[-a-zA-Z0-9]")) {
                    }

                    // les mots non transformés sont affichés comme du texte
                    if (tabPartieStatus[i].equals(word)) {
                        // A word still equal to its original was not replaced, so it is escaped
                        // here; replaced words already hold escaped markup and must not be escaped
                        // twice.
                        tabPartieStatus[i] = escapeHtml(word);
                    }
                }

                // Reconstitution du status avec les url expandées
                String statusExpUrl = "";
                for (int i = 0; i < tabPartieStatus.length; i++) {
                    // Each word is followed by one space, so the rebuilt text ends with a trailing
                    // space, and double spaces in the tweet survive because split left empty words
                    // for them.
                    statusExpUrl = statusExpUrl + tabPartieStatus[i] + " ";
                }
                // Reconstitution du status avec les liens expandés
                for (int i = 0; i < tabPartieStatusLink.length; i++) {
                    // Embed blocks go after the whole text, in the order of the words that
                    // produced them.
                    if (tabPartieStatusLink[i] != null) {
                        statusExpUrl = statusExpUrl + tabPartieStatusLink[i];
                    }
                }

                // mise en forme pour l'affichage du temps écoulé depuis l'envoi du status
                Calendar cal = Calendar.getInstance();
                Date time = cal.getTime();
                // The tweet's age in milliseconds; each unit below is whole-number division, e.g.
                // 5,400,000 ms gives 90 minutes, 1 hour and 0 days, so the label reads 1 heures.
                long diff = time.getTime() - s.getCreatedAt().getTime(); // différence de time en MILLIseconds
                long diffMinutes = diff / (60 * 1000);
                long diffHours = diff / (60 * 60 * 1000);
                long diffDays = diff / (60 * 60 * 24 * 1000);
                String dayLegend = "";

                // The largest non-zero unit wins; a tweet dated in the future gives a negative
                // diff and falls through to the under-a-minute label.
                if (diffDays > 0) {
                    diff = diffDays;
                    dayLegend = diff + " jours";
                } else if (diffHours > 0) {
                    diff = diffHours;
                    dayLegend = diff + " heures";
                } else if (diffMinutes > 0) {
                    diff = diffMinutes;
                    dayLegend = diff + " minutes";
                } else {
                    dayLegend = "moins d'une minute";
                }

                // affichage de la timeline
                String originalString = "<div id=\"timeline\"><table border=\"0\" width=\"100%\">"
                        // 1ère ligne : photo de l'utilisateur + pseudo
                        + "<tr><td valign=\"top\" rowspan=4 width=\"9%\"><a href=\"http://twitter.com/" + escapeHtml(s.getFromUser()) + "\"><img src=\"" + escapeHtml(s.getProfileImageUrl()) + "\" width=48 height=48></a></td>"
                        + "<td valign=\"top\" width=\"15%\"><label>" + escapeHtml(s.getFromUser()) + "</label></td>"
                        + "<td>" + statusExpUrl + "</td></tr>"
                        // 2ème ligne : temps écoulé depuis l'envoi du status
                        + "<tr><td align=\"right\" colspan=\"2\" style=\"font-size: 10px; color: grey;\"><br />posté il y a " + dayLegend + "</td>"
                        + "</tr></table></div>";

                // Each tweet is written as soon as it is built, so an exception on a later tweet
                // leaves the earlier ones in the response.
                out.write(originalString);
            }

        } catch (TwitterException ex) {
            // A failed search is logged and the response ends with whatever was already written,
            // which is nothing when the search call itself fails.
            Logger.getLogger(timeline.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // Runs on every path, including the 401 early return.
            out.close();
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    public String getServletInfo() {
        return "Short description";
    }
}
