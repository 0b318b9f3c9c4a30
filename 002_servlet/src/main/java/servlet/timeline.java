/*
 * Shows the seven most recent tweets of the signed-in user's home timeline as HTML blocks, one per
 * status. The twitter4j client must already be in the session under "twitter", or the response is
 * a 401. Each status text is split on spaces and rewritten word by word. A URL becomes an anchor
 * to its first redirect target, with an embed added for YouTube, Foursquare, Google Maps or
 * TwitPic. A hashtag becomes a search link, and any other word is HTML-escaped. The block adds the
 * author's avatar, inline-script buttons that prefill the page's message and status fields, and an
 * age rounded down to days, hours or minutes.
 */
package servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import twitter4j.Paging;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Mapped to /timeline; it keeps no fields, so the session attribute is its only input.
 */
@WebServlet(name = "timeline", urlPatterns = {"/timeline"})
public class timeline extends HttpServlet {
   /**
     * Affichage des 7 derniers twits ajoutés à sa Timeline
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // Set before getWriter so the writer is created with UTF-8 encoding.
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        try {
            // getSession creates a session when absent, so an unknown visitor gets the 401 below.
            Twitter twitter = (Twitter) request.getSession().getAttribute("twitter");
            if (twitter == null) { // personne ne s'est connecté dans cette session
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            // Page 1 with a page size of 7, so at most seven statuses come back.
            Paging paging = new Paging(1,7); //On récupère les 7 derniers tweets de notre timeline
            List<Status> homeTimeline = twitter.getHomeTimeline(paging);
            out.write("<br /><fieldset><legend>Timeline</legend>");
            for(Status s : homeTimeline) {
                // A run of spaces yields empty words, which are rejoined later with the same
                // spacing.
                String[] tabPartieStatus = s.getText().split(" ");  //On récupère chaque partie composant le statut, le statut se formant délimitant  par l'espace
                String[] tabPartieStatusLink = new String[tabPartieStatus.length]; //Tableau destiné à l'ajout du lien/intégration des sites supportés (non nul si le site est écrit)

                for (int i = 0; i < tabPartieStatus.length; i++){   //On parcoure ces parties là
                     // Holds the untouched word; the final check in this loop compares against it
                     // to decide whether escaping is still needed.
                     String partie = tabPartieStatus[i];
                     // The match covers the whole word and the last character cannot be '.', ',',
                     // '?', '!', ':' or ';', so a URL followed by a period stays plain text.
                     if(tabPartieStatus[i].matches("(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")) { //Si la partie est une url

                         try {  //Vérification chaque url afin qu'elle ne renvoie pas une autre url pour ne renvoyer que la récupère finale
                            try
                            {
                                // Captured inside the try, so the anchor label is always the text
                                // exactly as posted.
                                String link = tabPartieStatus[i];
                                // A malformed URL throws here and the word falls through to
                                // plain-text escaping.
                                URL url = new URL(tabPartieStatus[i]);
                                // Called before connecting; an exception from it skips the lookup
                                // and leaves the word unchanged.
                                Liens.verifier(url);
                                // Direct connection without a proxy. A non-HTTP scheme such as ftp
                                // or file gives a connection that fails this cast, and the word
                                // stays plain text.
                                HttpURLConnection  connection = (HttpURLConnection)url.openConnection(Proxy.NO_PROXY);
                                // Redirects are not followed, so Location gives just the first
                                // hop's target.
                                connection.setInstanceFollowRedirects(false);
                                // Up to 5 s to connect plus 5 s to read per link, spent one link
                                // at a time.
                                connection.setConnectTimeout(5000);
                                connection.setReadTimeout(5000);
                                connection.connect();
                                // Null when the server answers without a redirect.
                                String expandedURL = connection.getHeaderField("Location");
                                connection.disconnect();
                                // Keeps the posted link when there is no target or the target does
                                // not look like a URL.
                                if(expandedURL == null || !expandedURL.matches("(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")) expandedURL = link;
                                // Built before the embed checks, so if an embed throws later the
                                // anchor survives.
                                tabPartieStatus[i] = "<a target=\"_blank\" href=\""+escapeHtml(expandedURL)+"\">"+escapeHtml(link) +"</a>";

                                //On ajoute l'intégration ici car optimisation (on évite une requête inutile).

                                 if(expandedURL.matches("(http://www.youtube.com).*")) {       //Vérification youtube de l'url
                                     // Keeps the watch URL for the "enlarge" link, since
                                     // expandedURL is rewritten next.
                                     String originalURL = expandedURL;
                                    expandedURL = expandedURL.replace("watch?", "");
                                    expandedURL = expandedURL.replaceAll("=", "/");
                                    String codeYoutube =
                                            "<br /><br /><div align=\"center\"><table><tr>"+
                                                "<td><object width=\"380\" height=\"280\"><param name=\"movie\" value=\""+
                                                    expandedURL+"\"></param>" +
                                                    "<param name=\"allowFullScreen\" value=\"true\"></param>" +
                                                    "<param name=\"allowscriptaccess\" value=\"always\"></param>"+
                                                    "<embed src=\"" +expandedURL+"\" type=\"application/x-shockwave-flash\" allowscriptaccess=\"always\" allowfullscreen=\"true\" width=\"380\" height=\"280\"></embed>"+
                                                "</object>"+
                                                    "<td valign=\"top\"><a href=\""+originalURL+"\" target=\"_blank\"><img src=\"img/add.png\" alt=\"Agrandier la video Youtube\"></a></td>"+
                                                "</tr>"+
                                            "</table>"+
                                        "</div>";
                                    tabPartieStatusLink[i] = codeYoutube;
                                 }

                                 if(expandedURL.matches("(http://foursquare.com).*")){     //Vérification foursquare de l'url
                                    String[] partURL = expandedURL.split("/");
                                    String codeFoursquare =
                                            "<br /><br /><div align=\"center\"><table><tr>"+
                                                "<td><iframe src=\"http://foursquare.com/button.html?vid="+partURL[4]+"&color=blue\" allowtransparency=\"true\" frameborder=\"0\" scrolling=\"no\" style=\"width:165px; height:25px;\"></iframe>"+
                                                "<td valign=\"top\"></td>"+
                                            "</tr>"+
                                            "</table></div>";
                                     tabPartieStatusLink[i] = codeFoursquare;
                                 }

                                  if(expandedURL.matches("(http://maps.google.fr).*")){     //Vérification GMaps de l'url
                                      // Each piece after a split on "=" carries the next key.
                                      // "...?ie=UTF8&ll=A&spn=B&t=C&z=D" gives "A&spn", "B&t",
                                      // "C&z" and "D" at indexes 2 to 5. Joining them with "="
                                      // below restores "ll=A&spn=B&t=C&z=D".
                                      String[] partURL = expandedURL.split("=");
                                      String ll = partURL[2];
                                      String spn = partURL[3];
                                      String t = partURL[4];
                                      String z = partURL[5];
                                      String codeGMaps = "<br /><br /><div align=\"center\"><table><tr>"+
                                          "<td><iframe width=\"300\" height=\"300\" frameborder=\"0\" scrolling=\"no\" marginheight=\"0\" marginwidth=\"0\" src=\"http://maps.google.fr/?ie=UTF8&amp;ll="+ll+"="+spn+"="+t+"="+z+"&amp;output=embed\"></iframe></td>"+
                                          "<td valign=\"top\"><a href=\"http://maps.google.fr/?ie=UTF8&amp;ll="+ll+"="+spn+"="+t+"="+z+"&amp;source=embed\" target=\"_blank\"><img src=\"img/add.png\" alt=\"Agrandir la carte Google Maps\"></a></td>"+
                                        "</tr>"+
                                      "</table></div>";
                                      tabPartieStatusLink[i] = codeGMaps;
                                  }

                                   if(expandedURL.matches("(http://twitpic.com).*")){       //Vérification TwitPic de l'url
                                        String[] partURL = expandedURL.split("/");
                                        String codeTwitPic = "<br /><br /><div align=\"center\"><table><tr>"+
                                            "<td><a href=\"http://twitpic.com/"+partURL[3]+"\"><img src=\"http://twitpic.com/show/thumb/"+partURL[3]+".jpg\" width=\"150\" height=\"150\"></a></td>"+
                                            "<td valign=\"top\"><a href=\"http://twitpic.com/"+partURL[3]+"\" target=\"_blank\"><img src=\"img/add.png\" alt=\"Agrandir la photo TwitPic\"></a></td>"+
                                        "</tr>"+
                                      "</table></div>";
                                        tabPartieStatusLink[i] = codeTwitPic;
                                   }

                            }catch(Exception e){
                                // The error is printed and processing moves on. The word keeps its
                                // original text, or the anchor if that was already set.
                                e.printStackTrace();
                            }
                        }finally {

                        }
                     }

                    // Hashtags are limited to letters, digits and hyphens, so the raw tag can be
                    // placed in the HTML. Its '#' is sent as %23 so it reaches the search as part
                    // of the query.
                    if(tabPartieStatus[i].matches("#[-a-zA-Z0-9]*[-a-zA-Z0-9]")) {      //Vérification si l'on a des hashtags '#'
                        String hashtag = tabPartieStatus[i];
                        tabPartieStatus[i] = "<a href=\"http://twitter.com/search?q="+hashtag.replace("#", "%23")+"\" target=\"_blank\">"+hashtag+"</a>";
                    }

                    if(tabPartieStatus[i].matches("@[-a-zA-Z0-9]*[-a-zA-Z0-9]")) {      //Mentions '@' : aucun traitement pour l'instant

                    }

                    // Only words left untouched by the rules above are escaped, so generated
                    // anchors are not escaped a second time.
                    if(tabPartieStatus[i].equals(partie)) {
                        tabPartieStatus[i] = escapeHtml(partie);
                    }
                }

                String statusExpUrl = "";       //On reconstitue le statut à afficher avec les modifications engendrées
                // Each word gets a trailing space, including the last.
                for(int i = 0; i < tabPartieStatus.length; i++){
                    statusExpUrl = statusExpUrl +tabPartieStatus[i] + " ";
                }

                // Embeds are added after the full text, in the order of the words that produced
                // them.
                for(int i = 0; i < tabPartieStatusLink.length; i++){        //Ajout du code d'intégration des sites dans le statut
                    if(tabPartieStatusLink[i] != null)
                        statusExpUrl = statusExpUrl + tabPartieStatusLink[i];
                }

               
                 //Gestion de la date d'envoie du tweet
                 Calendar cal = Calendar.getInstance();
                 Date time= cal.getTime();
                 // Milliseconds between now and the status's creation time.
                 long diff = time.getTime() - s.getCreatedAt().getTime();
                 // Truncating integer division: 59,999 ms is 0 minutes.
                 long diffMinutes = (diff / (60 * 1000));
                 long diffHours = (diff / (60 * 60 * 1000));
                 long diffDays = (diff / (24 * 60 * 60 * 1000));

                 String dayLegend = "";
                 // The first non-zero unit from days down is used. For example, 26 hours gives
                 // diffDays 1 and "1 jours". A status less than a minute old, or dated in the
                 // future, gets the fallback text.
                 if(diffDays > 0){
                     diff = diffDays;
                     dayLegend = diff +" jours";
                 }else if(diffHours > 0){
                     diff = diffHours;
                      dayLegend = diff +" heures";
                 }else if(diffMinutes > 0){
                     diff = diffMinutes;
                     dayLegend = diff +" minutes";
                 }else{
                     dayLegend = "moins d'une minute";
                 }

                //HTML entourant le statut
                 String originalString = "<div id=\"timeline\"><table border=\"0\" width=\"100%\"><tr><td valign=\"top\" rowspan=4 width=\"9%\">" +
                    "<a href=\"http://twitter.com/"+escapeHtml(s.getUser().getScreenName())+ "\" target=\"_blank\"><img src=\""+escapeHtml(s.getUser().getProfileImageURL()) + "\" width=48 height=48></a>"+
                    "<br /><br /><a href=\"#query_receiver\" onClick=\"document.getElementById('query_receiver').value='"+escapeHtml(escapeJs(s.getUser().getScreenName()))+"';\"><img src=\"img/mail_send.png\" alt=\"Send a direct message\"></a>"+
                    "<a href=\"#new_status\" onClick=\"document.getElementById('new_status').value='RT @"+escapeHtml(escapeJs(s.getUser().getScreenName()))+ " : "+ escapeHtml(escapeJs(s.getText())) +"';\"><img src=\"img/refresh.png\" alt=\"Retweeter\"></a>"+
                    "<a href=\"#new_status\" onClick=\"document.getElementById('new_status').value='@"+escapeHtml(escapeJs(s.getUser().getScreenName()))+" ';\"><img src=\"img/comment.png\" alt=\"Mentionner\"></a>"+
                    "</td>"+
                    "<td valign=\"top\" width=\"15%\"><label>"+ escapeHtml(s.getUser().getName()) +"</label>" +
                    "</td>"+
                    "<td valign=\"top\">"+ statusExpUrl +"</td></tr>"+
                    "<tr><td align=\"right\" colspan=\"2\" style=\"font-size: 10px; color: grey;\"><br />posté il y a "+ dayLegend +"</td>"+
                    "</tr>"+
                    "</table></div>";
                // The screen name is used in the profile link and the button scripts, and the
                // display name in the label. Script values are JavaScript-escaped and then
                // HTML-escaped, because the attribute is HTML-decoded before the script runs.
                out.write(originalString);
            }

        } catch (TwitterException ex) {
            // Only logged; statuses written before the failure are still sent.
            Logger.getLogger(timeline.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally {
            // Also runs after the 401 return.
            out.close();
        }
    }

    // Encodes &, <, >, " and ' as entities, so "a<b" becomes "a&lt;b" and null becomes "null".
    private static String escapeHtml(Object value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String escapeJs(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '<': sb.append("\\u003c"); break;
                case '>': sb.append("\\u003e"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /** 
     * Handles the HTTP <code>GET</code> method.
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Both HTTP methods share one handler.
        processRequest(request, response);
    }

    /** 
     * Handles the HTTP <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /** 
     * Returns a short description of the servlet.
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }// </editor-fold>
}
