/*
 * Renders the signed-in user's latest seven home-timeline tweets as an HTML fragment, answering
 * GET and POST the same way. processRequest reads the Twitter client kept in the session and
 * fetches one page. It splits each status on spaces and escapes every word. URLs become anchors
 * after following one redirect hop, and embed blocks for recognized hosts go into a parallel array
 * that is appended after the text. A relative age is computed from the creation time, and each
 * status is written as a table inside a div, with escapeHtml encoding every value taken from
 * Twitter or from a fetched header.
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
 * Servlet pour afficher un timeline
 */
@WebServlet(name = "timeline", urlPatterns = {"/timeline"})
public class timeline extends HttpServlet {

    /**
     * Processes requests for both HTTP <code>GET</code> and <code>POST</code> methods.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();

        try {
            // The "twitter" session attribute must have been stored by an earlier request; it is
            // the only state this servlet reads across requests.
            Twitter twitter = (Twitter) request.getSession().getAttribute("twitter");
            if (twitter == null) { // personne ne s'est connecté dans cette session
                // The return still passes through the finally block, so the writer is closed on
                // this path too.
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }

            // First page, seven statuses per page.
            Paging paging = new Paging(1, 7);
            // A TwitterException here skips the loop entirely; it is logged in the catch below and
            // the response ends without any timeline markup.
            List<Status> statuses = twitter.getHomeTimeline(paging);

            out.write("<br /><fieldset><legend>Timeline</legend>");
            
            for (Status s : statuses) {

                //Pour afficher les url, hastags et @
                String[] tabPartieStatus = s.getText().split(" ");
                // Indexed like the words: slot i receives the embed block for word i or stays
                // null. Each host test below anchors on a different prefix, so at most one of them
                // fills a slot.
                String[] tabPartieStatusLink = new String[tabPartieStatus.length];
                
                
                for (int i = 0; i < tabPartieStatus.length; i++) {
                    String word = tabPartieStatus[i];
                    // The escaped form is stored first, so a word left untouched below is still
                    // printed encoded; the URL test just below checks the raw word.
                    tabPartieStatus[i] = escapeHtml(word);
                    //Pour afficher les url correctement
                    if (word.matches("(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")) {
                         
                        try {
                            String link = word;
                            URL url = new URL(word);
                            // Any exception thrown here is caught below before a connection is
                            // opened, leaving the word as escaped plain text.
                            Liens.verifier(url);
                            // Redirects are turned off so the Location header of the first reply
                            // can be read rather than followed. The five-second connect and read
                            // limits bound the wait for each link, since every URL in every status
                            // costs one request.
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
                            connection.setInstanceFollowRedirects(false);
                            connection.setConnectTimeout(5000);
                            connection.setReadTimeout(5000);
                            connection.connect();
                            // Location is null when the reply is not a redirect, for example a
                            // plain 200.
                            String expandedURL = connection.getHeaderField("Location");
                            connection.disconnect();
                            //Sans redirection vers une adresse web, le lien mene a lui-meme
                            if (expandedURL == null || !expandedURL.matches("(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")) {
                                expandedURL = link;
                            }
                            // The href points at the resolved target, while the visible text stays
                            // the word as typed.
                            tabPartieStatus[i] = "<a href=\"" + escapeHtml(expandedURL) + "\">" + escapeHtml(link) + "</a>";
                            
                            //On regarde si l'url correspond a une video Youtube
                            if(expandedURL.matches("(http://www.youtube.com).*")){
                                
                                String originalURL = expandedURL;
                                
                                //Pour integre la video Youtube
                                expandedURL = expandedURL.replace("watch?","");
                                expandedURL = expandedURL.replaceAll("=","/");
                                
                                String codeYoutube = "<br /><br /><div align=\"center\"><table>"
                                        + "<tr><td><object width=\"380\" height=\"280\">"
                                        + "<param name=\"movie\" value=\"" + escapeHtml(expandedURL) + "\"></param>"
                                        + "<param name=\"allowFullScreen\" value=\"true\"></param>"
                                        + "<param name=\"allowscriptaccess\" value=\"always\"></param>"
                                        + "<embed src=\"" + escapeHtml(expandedURL) + "\" type=\"application/x-shockwave-flash\""
                                        + " allowscriptaccess=\"always\" allowfullscreen=\"true\" width=\"380\" height=\"280\"></embed></object>"
                                        
                                        + "<td valign=\"top\"><a href=\"" + escapeHtml(originalURL) + "\" target=\"_blank\">"
                                        + "<img src=\"img/add.png\" alt=\"Agrandier la video Youtube\"></a></td>"
                                                
                                        + "</tr></table></div>";
                                
                                tabPartieStatusLink[i] = codeYoutube;
                            }
                            
                            if(expandedURL.matches("(http://foursquare.com).*")){
                                
                                String [] partURL = expandedURL.split("/");
                                
                                String codeFoursquare = "<br /><br /><div align=\"center\"><table>"
                                        
                                        + "<tr><td><iframe src=\"http://foursquare.com/button.html?vid="+escapeHtml(partURL[4])+"&color=blue\" allowtransparency=\"true\" frameborder=\"0\" scrolling=\"no\" style=\"width:165px; height:25px;\"></iframe>"                                     
                                        
                                        + "<td valign=\"top\"></td>"
                                        
                                        + "</tr></table></div>";
                                
                                tabPartieStatusLink[i] = codeFoursquare;
                            }
                            
                            
                            //Pour inserer une carte google maps si un lien est detecte sur un status
                            if(expandedURL.matches("(http://maps.google.fr).*")){
                                
                                String [] partURL = expandedURL.split("=");
                                
                                String ll = escapeHtml(partURL[2]);
                                String spn = escapeHtml(partURL[3]);
                                String t = escapeHtml(partURL[4]);
                                String z = escapeHtml(partURL[5]);
                                
                                String codeGMaps = "<br /><br /><div align=\"center\"><table>"
                                        
                                        + "<tr><td><iframe width=\"300\" height=\"300\" frameborder=\"0\" scrolling=\"no\" marginheight=\"0\" marginwidth=\"0\" "
                                        + "src=\"http://maps.google.fr/?ie=UTF8&amp;ll=" + ll + "=" + spn + "=" + t 
                                        + "=" + z + "&amp;"
                                        + "output=embed\"></iframe></td>"
                                        
                                        + "<td valign=\"top\"><a href=\"http://maps.google.fr/?ie=UTF8&amp;ll=" + ll + "=" + spn + "="+ t 
                                        + "=" + z + "&amp;source=embed\" target=\"_blank\"><img src=\"img/add.png\" alt=\"Agrandir la carte Google Maps\"></a></td>"
                                        
                                        + "</tr></table></div>";
                                
                                tabPartieStatusLink[i] = codeGMaps;
                            }
                            
                            //On regarde si l'url correspond a une image TwitPic
                            if (expandedURL.matches("(http://twitpic.com).*")) {
                                
                                String[] partURL = expandedURL.split("/");
                                partURL[3] = escapeHtml(partURL[3]);
                                
                                //Pour afficher l'image Twitpic
                                String codeTwitPic = "<br /><br /><div align=\"center\"><table><tr><td>"
                                        + "<a href=\"http://twitpic.com/" + partURL[3] + "\">"
                                        + "<img src=\"http://twitpic.com/show/thumb/" + partURL[3] + ".jpg\" width=\"150\" height=\"150\">"
                                        + "</a></td><td valign=\"top\"><a href=\"http://twitpic.com/" + partURL[3] + "\" target=\"_blank\">"
                                        + "<img src=\"img/add.png\" alt=\"Agrandir la photo TwitPic\"></a></td></tr></table></div>";

                                tabPartieStatusLink[i] = codeTwitPic;
                            }
                        } catch (Exception e) {
                            // Malformed URLs, connection failures, timeouts and short splits all
                            // land here. The word keeps what was stored so far: the escaped text
                            // if the failure came before the anchor was built, the anchor if it
                            // came after.
                            e.printStackTrace();
                        }
                    }

                    //Les hastag ...
                    if(tabPartieStatus[i].matches("#[-a-zA-Z0-9]*[-a-zA-Z0-9]")){
                        String hashtag=tabPartieStatus[i];
                        tabPartieStatus[i] = "<a href=\"http://twitter.com/search?q=" + hashtag.replace("#", "%23") + "\" target=\"_blank\">" + hashtag + "</a>";
                    }

                    //Pour les @
                    if(tabPartieStatus[i].matches("@[-a-zA-Z0-9]*[-a-zA-Z0-9]")){
                        
                    }
                }

                // Each word is rejoined with a trailing space. The embed blocks are then appended
                // after the whole text, in word order.
                String statusExpUrl = "";

                for (int i = 0; i < tabPartieStatus.length; i++) {
                    statusExpUrl += tabPartieStatus[i] + " ";
                }

                for(int i = 0; i < tabPartieStatusLink.length; i++){
                    
                    if(tabPartieStatusLink[i] != null)
                        statusExpUrl += tabPartieStatusLink[i];
                    
                }
                
                
                //Pour le temps ecoule
                Calendar cal = Calendar.getInstance();
                Date time = cal.getTime();
                // Milliseconds between the server clock and the tweet's creation time.
                long diff = time.getTime() - s.getCreatedAt().getTime();
                long diffMinutes = diff / (60 * 1000);
                long diffHours = diff / (60 * 60 * 1000);
                long diffDays = diff / (24 * 60 * 60 * 1000);
                String dayLegend = "";

                // For 5,400,000 ms the division gives 90 minutes, 1 hour and 0 days, so the label
                // is "1 heures". Anything under 60,000 ms, including a negative gap, gives "moins
                // d'une minute".
                if(diffDays > 0){
                    diff = diffDays;
                    dayLegend = diff + " jours";
                }else if(diffHours > 0){
                    diff = diffHours;
                    dayLegend = diff + " heures";
                }else if(diffMinutes > 0){
                    diff = diffMinutes;
                    dayLegend = diff + " minutes";
                }else{
                    dayLegend = "moins d'une minute";
                }

                //On construit notre timeline
                String originalString = "<div id=\"timeline\">"
                        + "<table border=\"0\" width=\"100%\"><tr><td valign=\"top\" rowspan=4 width=\"9%\"><a href=\""
                        + escapeHtml(s.getUser().getURL())
                        + "\"><img src=\""
                        + escapeHtml(s.getUser().getProfileImageURL())
                        + "\" width=48 height=48></a></td>"
                        + "<td valign=\"top\" width=\"15%\"><label>"
                        + escapeHtml(s.getUser().getName())
                        + "</label></td>"
                        + "<td>"
                        + statusExpUrl
                        + "</td></tr>"
                        + "<tr><td align=\"right\" colspan=\"2\" style=\"font-size: 10px; color: grey;\"><br />posté il y a "
                        + dayLegend
                        + "</td></tr>"
                        + "</table>"
                        + "</div>";

                //On renvoie vers la vue
                out.write(originalString);

            }

        } catch (TwitterException ex) {
            // The exception is logged with no message, and nothing is shown to the client.
            Logger.getLogger(timeline.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // Closing the writer commits the response on every path, including the 401 return.
            out.close();
        }
    }

    // String.valueOf turns null into the text "null", which keeps callers from failing on missing
    // user fields. The five replaced characters make the result usable in element text and in
    // single- or double-quoted attributes. Every other character, including non-ASCII, passes
    // through unchanged; for example a"b<c becomes a&quot;b&lt;c.
    private static String escapeHtml(Object value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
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

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /**
     * Handles the HTTP <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // GET and POST both delegate to processRequest, so they produce identical output.
        processRequest(request, response);
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     *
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
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }// </editor-fold>
}
