/*
 * Builds a GET request for one user's timeline by filling the {id} and {format} placeholders of
 * the URL template and attaching the since, since_id, page and count query parameters, after first
 * running the authenticator's login against the servlet request and response. The call pauses one
 * second before sending and returns the RestConnection result unchanged.
 */
package org.netbeans.saas.twitter;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.netbeans.saas.RestConnection;
import org.netbeans.saas.RestResponse;

/**
 * Utility class for accessing the
 * REST Web Service http://twitter.com/statuses/user_timeline/{id}.{format}.<p>
 */
public class TwitterWhatAreYouDoingService {
    
    /**
     * Restores the thread's interrupt flag instead of dropping it, so a caller can still see the
     * interruption after the shortened pause.
     */
    private static void sleep(long millis) {
        try { Thread.sleep(millis); } catch(InterruptedException e) { Thread.currentThread().interrupt(); }
    }
    
    /**
     * Returns the timeline statuses of the given user.
     *
     * @param request - used for service authentication purposes
     * @param response - used for service authentication purposes
     * @param since value of the "since" query parameter
     * @param sinceId value of the "since_id" query parameter
     * @param page value of the "page" query parameter
     * @param count value of the "count" query parameter
     * @param id (required) The ID or screen name of the user for whom to request
     *           the list of user timeline statuses.
     * @param format The response format.
     * @return an instance of RestResponse
     * @throws IOException if an error occurs during communication with the service
     */
    public static RestResponse getUserTimelineById(HttpServletRequest request,
            	HttpServletResponse response, String since, String sinceId,
                String page, String count, String id, String format) throws IOException {
        // Login runs before the connection is built, so it happens even when the request that
        // follows fails.
        TwitterWhatAreYouDoingServiceAuthenticator.login(request, response);
        // Each pair maps a literal placeholder in the template to the value that replaces it.
        String[][] urlParams = {{"{id}", id }, {"{format}", format }};
        String[][] qparams = {{ "since", since }, {"since_id", sinceId }, {"page", page }, {"count", count }};
        RestConnection conn = new RestConnection(
                "http://twitter.com/statuses/user_timeline/{id}.{format}", urlParams, qparams);
        // wait before sending the request
        sleep(1000);
        return conn.get(null);
    }
}
