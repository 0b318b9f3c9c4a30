/*
 * Renders the signed-in user's Twitter profile as an HTML fieldset fragment for a GET or POST to
 * /profile. Both HTTP methods go through processRequest. It needs a twitter4j client already
 * stored in the session under "twitter", looks up that client's own account by id, and writes each
 * field as a label line. Text fields pass through escapeHtml, while numbers and the creation date
 * are written as they come. Without the session attribute the request ends with a 401 and no body.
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
 * Mapped to /profile; it has no fields, so each request works only from its own session.
 */
@WebServlet(name = "profile", urlPatterns = {"/profile"})
public class profile extends HttpServlet {
   /**
     * Affichage du profil Twitter de l'utilisateur connecté
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // The content type is set before getWriter so the writer encodes UTF-8, which the accented
        // French labels below rely on.
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        try {
            // getSession creates a session when none exists, so a first visit finds no attribute
            // and takes the 401 branch.
            Twitter twitter = (Twitter) request.getSession().getAttribute("twitter");
            if (twitter == null) { // personne ne s'est connecté dans cette session
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            // Two remote calls: getId gives the authenticated account's id, then showUser loads
            // the full User record; if either throws, nothing has been written yet and the body
            // stays empty.
            int id = twitter.getId();
            User user = twitter.showUser(id);
            out.write("<br /><fieldset><legend>Profile</legend>");
            // The src value is single-quoted, which is why escapeHtml also encodes the apostrophe.
            out.write("<img src='"+escapeHtml(user.getProfileImageURL())+"'/><br />");
            out.write("<label>Name</label>: " +escapeHtml(user.getName())+"<br />");
            // The numeric id and the counts below contain no markup characters, so they are not
            // escaped.
            out.write("<label>Id</label>: " +user.getId()+"<br />");
            out.write("<label>Description</label>: " +escapeHtml(user.getDescription())+"<br />");
            out.write("<label>Location</label>: " +escapeHtml(user.getLocation())+"<br />");
            out.write("<label>Date de création du compte</label>: " +user.getCreatedAt()+"<br />");
            out.write("<label>Nombre de followers</label>: " +user.getFollowersCount()+"<br />");
            out.write("<label>Nombre de friends</label>: " +user.getFriendsCount()+"<br />");
            out.write("<label>Nombre de tweets</label>: " +user.getStatusesCount()+"<br />");
            out.write("</fieldset>");
        } catch (TwitterException ex) {
            // The error is only logged, so the client gets an empty 200 response rather than an
            // error status.
            Logger.getLogger(profile.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalStateException ex) {
            Logger.getLogger(profile.class.getName()).log(Level.SEVERE, null, ex);
        }finally {
            // Runs on every path, including the early return after sendError.
            out.close();
        }
    }

    // Replaces the five HTML-significant characters with entities, so the text can neither open a
    // tag nor close a quoted attribute; for example "Tom & 'J'" becomes "Tom &amp; &#39;J&#39;",
    // and a null value becomes the four letters "null" through String.valueOf.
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
        // GET and POST are handled identically.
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
