/*
 * Checks the user timeline call end to end: a servlet at /caller inside a Jetty part hands each
 * GET to TwitterWhatAreYouDoingService and writes back the response code and body. The test signs
 * bob in and reads that echo through the part.
 */
package org.netbeans.saas.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.netbeans.saas.RestResponse;

import twitter.stub.JettyPart;

public class TwitterWhatAreYouDoingServiceTest {

    /** Calls the service in the part, with the request of the session, and writes the answer's code and body. */
    public static class Caller extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // A request with no since_id query gives null here, so the first call passes null for
            // it.
            RestResponse answer = TwitterWhatAreYouDoingService.getUserTimelineById(request, response,
                    null, request.getParameter("since_id"), "1", "2", "alice", "json");
            response.getWriter().write(answer.getResponseCode() + " " + answer.getDataAsString());
        }
    }

    @Test
    public void getUserTimelineByIdReturnsTheStatusesAsTheSignedInUser() throws Exception {
        JettyPart part = new JettyPart("/caller", new Caller());
        try {
            String bob = part.signIn("bob", "bob-secret");
            String answer = part.get("caller", bob);
            assertTrue(answer, answer.startsWith("200 [{"));
            // The newer status 5006 must come before 5003 in the body.
            assertTrue(answer, answer.indexOf("\"id\":5006") < answer.indexOf("\"id\":5003"));
            assertFalse(answer, answer.contains("\"id\":5001"));

            // With since_id=5003, 5006 must still appear but 5003 itself must not.
            answer = part.get("caller?since_id=5003", bob);
            assertTrue(answer, answer.contains("\"id\":5006"));
            assertFalse(answer, answer.contains("\"id\":5003"));

            // Without a session, the answer must start with 401.
            assertEquals("401", part.get("caller", null).substring(0, 3));
        } finally {
            // The part is stopped in finally, so Jetty shuts down even when an assertion fails.
            part.stop();
        }
    }
}
