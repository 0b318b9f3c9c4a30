package servlet;

import twitter.stub.PartJobs;

/** The jobs of this part, through its servlets in Jetty and the stand-in for Twitter's servers. */
public class ServletsTest extends PartJobs {
}
