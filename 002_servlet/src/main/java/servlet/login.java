/*
 * Sign-in servlet on /login for GET and POST alike: it builds a twitter4j client from the login
 * and password params and keeps it in the session under "twitter", where the part's other servlets
 * can find the signed-in user. It then redirects to index.html.
 */
package servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import twitter4j.TwitterFactory;

@WebServlet(name = "login", urlPatterns = {"/login"})
public class login extends HttpServlet {
   /**
     * Connexion : le client Twitter de l'utilisateur est gardé dans la session, puis retour à la page
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String login = request.getParameter("login");
        String password = request.getParameter("password");
        // The password is not checked here, because getInstance only builds the client; a wrong
        // one still signs in, and the later API calls made with it are refused.
        request.getSession().setAttribute("twitter", new TwitterFactory().getInstance(login, password));
        // A relative redirect, resolved against /login to /index.html, answered with 302 as
        // JettyPart.signIn expects.
        response.sendRedirect("index.html");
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
