/*
 * Renders the signed-in user's profile as an HTML fragment. GET and POST both reach one handler,
 * which takes the Twitter client stored under the session attribute "twitter", looks up that
 * client's own account and writes its fields into a fieldset. With no client in the session it
 * answers 401 and writes nothing.
 */
package servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

/**
 * Servlet for profile page
 */
@WebServlet(name="profile", urlPatterns={"/profile"})
public class profile extends HttpServlet {   
    
    // Replaces the five HTML-special characters with entities and copies the rest, so profile text
    // cannot add markup; for example a<b becomes a&lt;b. Null passes through, and the
    // concatenations below then print the text null.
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

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        try {
            // getSession() creates a session when none exists, so a first visit reaches the null
            // check and gets 401.
            Twitter twitter = (Twitter) request.getSession().getAttribute("twitter");
            if (twitter == null) { // personne ne s'est connecté dans cette session
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
      
            int id = twitter.getId();
            // The client's own id is looked up through showUser to get the full User record with
            // counts and creation date.
            User user = twitter.showUser(id);
            out.write("<br /><fieldset><legend>Profile</legend>");
            // String.valueOf turns a null image URL into the text null before escaping.
            out.write("<label>Image</label>: <img src='" + escapeHtml(String.valueOf(user.getProfileImageURL())) + "'/><br />");
            out.write("<label>Name</label>: " + escapeHtml(user.getName()) + "<br />");
            // Numbers and the date come from the User object rather than free text, so they are
            // written without escaping.
            out.write("<label>Id</label>: " + user.getId() + "<br />");
            out.write("<label>Description</label>: " + escapeHtml(user.getDescription()) + "<br />");
            out.write("<label>Location</label>: " + escapeHtml(user.getLocation()) + "<br />");
            out.write("<label>Date de création du compte</label>: " + user.getCreatedAt() + "<br />");
            out.write("<label>Nombre de followers</label>: " + user.getFollowersCount() + "<br />");
            out.write("<label>Nombre de friends</label>: " + user.getFriendsCount() + "<br />");
            out.write("<label>Nombre de tweets</label>: " + user.getStatusesCount() + "<br />");
            out.write("</fieldset>");
            
        } catch (TwitterException ex) {
            // A failed lookup is only logged; when showUser fails nothing has been written yet, so
            // the client gets an empty body.
            Logger.getLogger(profile.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalStateException ex) {
            Logger.getLogger(profile.class.getName()).log(Level.SEVERE, null, ex);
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
