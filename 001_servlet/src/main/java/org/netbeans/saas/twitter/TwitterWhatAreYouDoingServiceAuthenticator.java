/*
 * Links the servlet session to RestConnection: the twitter4j client that login stored supplies the
 * Authorization header for this thread's next REST calls.
 */
package org.netbeans.saas.twitter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.netbeans.saas.RestConnection;

import twitter4j.Twitter;

/**
 * Authentication of the Twitter REST Web Service requests as the user signed in on the session.
 */
public class TwitterWhatAreYouDoingServiceAuthenticator {

    /**
     * The user signed in on this session (session attribute "twitter") becomes the identity of the
     * requests that this thread sends next; with nobody signed in, they go without credentials.
     */
    public static void login(HttpServletRequest request, HttpServletResponse response) {
        Twitter twitter = (Twitter) request.getSession().getAttribute("twitter");
        // getSession creates a session if none exists; a null attribute clears the thread's
        // header, so an identity left by an earlier call on this thread is not reused.
        RestConnection.setAuthorization(twitter == null ? null : twitter.getAuthorization().getAuthorizationHeader(null));
    }
}
