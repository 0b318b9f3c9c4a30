package twitter.stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper of the parts, no test itself: the part of the current module served by Jetty as jetty:run
 * serves it (src/main/webapp, the servlets found by their annotations), with the stand-in for Twitter's
 * servers started on the sample data and set as the proxy of twitter4j and of the JVM. The stand-in has
 * one more status, by carole, with two links to SILENT: as localhost, the one internal host that the
 * links may reach, and as 127.0.0.1.
 */
public class JettyPart {

    /** Accepts connections (the system does) and never answers. */
    public static final ServerSocket SILENT = silent();

    /** Started once a JVM: twitter4j reads its proxy settings once. */
    public static final TwitterStub STUB = startStub();

    /**
     * Port 0 lets the system pick a free port, unlike jetty:run, which listens on 8080 by default;
     * open reads the chosen port back from the first connector.
     */
    private final Server server = new Server(0);

    /** Starts the part, with a servlet of the test (or null) mapped on the path. */
    public JettyPart(String path, Servlet servlet) throws Exception {
        Configuration.ClassList.setServerDefault(server).addBefore(
                "org.eclipse.jetty.webapp.JettyWebXmlConfiguration", "org.eclipse.jetty.annotations.AnnotationConfiguration");
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        webapp.setExtraClasspath("target/classes");
        if (servlet != null) {
            webapp.addServlet(new ServletHolder(servlet), path);
        }
        server.setHandler(webapp);
        server.start();
    }

    public JettyPart() throws Exception {
        this(null, null);
    }

    private static TwitterStub startStub() {
        try {
            String silent = "\nstatus|5008|carole|1m|Serveur muet http://localhost:" + SILENT.getLocalPort()
                    + "/ et http://127.0.0.1:" + SILENT.getLocalPort() + "/\n";
            TwitterStub stub = TwitterStub.start(0, new InputStreamReader(new SequenceInputStream(
                    TwitterStub.class.getResourceAsStream("sample.txt"),
                    new ByteArrayInputStream(silent.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8));
            String port = String.valueOf(stub.getPort());
            System.setProperty("twitter4j.http.proxyHost", "localhost");
            System.setProperty("twitter4j.http.proxyPort", port);
            System.setProperty("http.proxyHost", "localhost");
            System.setProperty("http.proxyPort", port);
            System.setProperty("liens.hotesInternes", "localhost");
            return stub;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ServerSocket silent() {
        try {
            return new ServerSocket(0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() throws Exception {
        server.stop();
    }

    /** Signs in through the part's login servlet; returns the session cookie. */
    public String signIn(String login, String password) throws IOException {
        HttpURLConnection connection = open("login");
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(("login=" + URLEncoder.encode(login, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"))
                .getBytes(StandardCharsets.UTF_8));
        out.close();
        if (connection.getResponseCode() != 302) {
            throw new IOException("login answered " + connection.getResponseCode());
        }
        return connection.getHeaderField("Set-Cookie").split(";")[0];
    }

    /** GET of a path of the part in the session of the cookie (null: a new session); returns the body. */
    public String get(String path, String cookie) throws IOException {
        HttpURLConnection connection = open(path);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        in.close();
        return body.toString("UTF-8");
    }

    /** HTTP status of a GET of a path of the part in a new session. */
    public int status(String path) throws IOException {
        return open(path).getResponseCode();
    }

    private HttpURLConnection open(String path) throws IOException {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/" + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        return connection;
    }
}
