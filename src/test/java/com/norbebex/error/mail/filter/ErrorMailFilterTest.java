/*
 * Runs the error-mail library inside an embedded Jetty web application with CDI and checks what it
 * sends to a GreenMail SMTP server. Each test calls start with name/value pairs that become
 * error.mail.* system properties before the application boots, then sends requests through get and
 * inspects the received mail, the captured error log, or a separate SMTP server. The @After method
 * stops Jetty and GreenMail, so every test must call start first, because stop uses the server
 * that start creates.
 */
package com.norbebex.error.mail.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.DummySSLServerSocketFactory;
import com.icegreen.greenmail.util.DummySSLSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Security;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Test;
import org.subethamail.smtp.server.SMTPServer;

/**
 * Deploys the library in embedded Jetty with Weld, as a web application does, and mails to GreenMail.
 */
public class ErrorMailFilterTest {

	static {
		// Trust GreenMail's certificate for STARTTLS; set before anything opens an SSL socket.
		Security.setProperty("ssl.SocketFactory.provider", DummySSLSocketFactory.class.getName());
	}

	/**
	 * JUnit makes a new instance for each test, so each test gets its own GreenMail, listening on
	 * the SMTP test port that the delivering tests configure as 3025.
	 */
	private final GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP);

	private Server server;

	private void start(String... settings) throws Exception {
		// System properties are shared by the whole JVM, so settings such as tls or authenticate
		// from an earlier test would otherwise carry into this one.
		System.getProperties().keySet().removeIf(key -> key.toString().startsWith("error.mail."));
		// Settings come as name/value pairs, and an odd count throws on the last name.
		for (int i = 0; i < settings.length; i += 2) {
			System.setProperty("error.mail." + settings[i], settings[i + 1]);
		}
		greenMail.start();
		WebAppContext context = new WebAppContext("target", "/");
		// Makes Jetty's CDI integration inject fields such as ApplicationServlet's
		// executorService.
		context.setInitParameter("org.eclipse.jetty.cdi", "CdiDecoratingListener");
		// Treats both target/classes and target/test-classes as container jars, so annotated
		// servlets, filters and beans in either are found.
		context.setAttribute(MetaInfConfiguration.CONTAINER_JAR_PATTERN, ".*/target/(test-)?classes/?");
		context.addConfiguration(new AnnotationConfiguration());
		// A failed deployment makes server.start throw, so the test fails instead of running
		// against an unavailable application.
		context.setThrowUnavailableOnStartupException(true);
		// Port 0 lets the system choose a free port, and get reads back the port actually bound.
		server = new Server(0);
		server.setHandler(context);
		server.start();
	}

	@After
	public void stop() throws Exception {
		server.stop();
		greenMail.stop();
	}

	private HttpURLConnection get(String path, String... headers) throws Exception {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		for (int i = 0; i < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		// getResponseCode sends the request and waits for the status, so callers that ignore the
		// connection still know the request has been handled.
		connection.getResponseCode();
		return connection;
	}

	/**
	 * Recurses into multipart bodies and joins each part's text in order, so two messages can be
	 * compared as plain strings.
	 */
	private static String text(Part part) throws Exception {
		if (!(part.getContent() instanceof Multipart)) {
			return part.getContent().toString();
		}
		Multipart multipart = (Multipart) part.getContent();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < multipart.getCount(); i++) {
			text.append(text(multipart.getBodyPart(i)));
		}
		return text.toString();
	}

	@Test
	public void failingRequestIsMailedToEachAddressAndRethrown() throws Exception {
		// Port and mailing list come from system properties, the rest from the factory's defaults.
		start("port", "3025", "mailing.list", "dev@localhost,ops@localhost");
		assertEquals(500, get("/fail?a=1&b=%3Cscript%3E", "Cookie", "theme=dark", "X-Real-IP", "10.1.2.3", "Referer", "http://from/").getResponseCode());
		// GreenMail counts one mail a send, and stores one copy an address.
		assertTrue(greenMail.waitForIncomingEmail(5000, 1));
		MimeMessage[] messages = greenMail.getReceivedMessages();
		assertEquals(2, messages.length);
		assertEquals("App error", messages[0].getSubject());
		assertEquals(new InternetAddress("app@localhost.com"), messages[0].getFrom()[0]);
		String report = text(messages[0]);
		assertEquals(report, text(messages[1]));
		// Every fragment checks HTML escaping of a query value, the session attribute or the
		// exception message, and the IP comes from the X-Real-IP header.
		for (String expected : new String[] { "/fail", "http://from/", "GET", "IP:<br/>10.1.2.3", "a : 1", "b : &lt;script&gt;", "user : &lt;b&gt;ann&lt;/b&gt;", "theme : dark", "broken &lt;tag&gt;<br/>" }) {
			assertTrue(expected, report.contains(expected));
		}
		assertFalse(report.contains("<script>"));

		greenMail.purgeEmailFromAllMailboxes();
		// Without X-Real-IP, the report falls back to the connection's address.
		assertEquals(500, get("/fail").getResponseCode());
		assertTrue(greenMail.waitForIncomingEmail(5000, 1));
		assertTrue(text(greenMail.getReceivedMessages()[0]).contains("IP:<br/>127.0.0.1"));
	}

	@Test
	public void succeedingRequestPassesThroughWithoutMail() throws Exception {
		start("port", "3025");
		HttpURLConnection connection = get("/ok");
		assertEquals(202, connection.getResponseCode());
		assertEquals("fine", new Scanner(connection.getInputStream()).next());
		assertFalse(greenMail.waitForIncomingEmail(1000, 1));
	}

	@Test
	public void mailServerDownStillAnswersWithTheFailure() throws Exception {
		// GreenMail listens on 3025, so sending to 3026 fails, yet the client must still get the
		// 500.
		start("port", "3026");
		assertEquals(500, get("/fail").getResponseCode());
		assertFalse(greenMail.waitForIncomingEmail(1000, 1));
	}

	@Test
	public void poolThreadEndsWhenTheApplicationStops() throws Exception {
		start();
		get("/ok");
		server.stop();
		// The timed join makes a thread that survives shutdown fail the assertion instead of
		// hanging the test.
		ApplicationServlet.poolThread.join(5000);
		assertFalse(ApplicationServlet.poolThread.isAlive());
	}

	@Test
	public void tlsUpgradesThePlainConnectionWithStartTls() throws Exception {
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// Builds a server-side TLS context from GreenMail's dummy key store for the submission
		// server below.
		keys.init(new DummySSLServerSocketFactory().getKeyStore(), "changeit".toCharArray());
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keys.getKeyManagers(), null, null);
		CountDownLatch received = new CountDownLatch(1);
		// Refuses mail until the client has sent STARTTLS, as a submission port does.
		SMTPServer submission = SMTPServer.port(3587).requireTLS().startTlsSocketFactory(sslContext).messageHandler((context, from, to, data) -> received.countDown()).build();
		submission.start();
		// Stopping in finally frees port 3587 even when the assertion fails.
		try {
			start("port", "3587", "tls", "true");
			get("/fail");
			assertTrue(received.await(5, TimeUnit.SECONDS));
		} finally {
			submission.stop();
		}
	}

	@Test
	public void committedResponseWithoutSessionIsStillMailed() throws Exception {
		// /committed flushes the response and creates no session before throwing.
		start("port", "3025");
		get("/committed");
		assertTrue(greenMail.waitForIncomingEmail(5000, 1));
	}

	/**
	 * Redirects System.err while requesting the path, then polls up to 50 times at 100 ms, about
	 * five seconds, for the send failure message. It restores the stream in finally and returns
	 * whatever was captured, even if the message never appeared.
	 */
	private String logOf(String path) throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			get(path);
			for (int i = 0; i < 50 && !log.toString().contains("Could not send mail"); i++) {
				Thread.sleep(100);
			}
		} finally {
			System.setErr(err);
		}
		return log.toString();
	}

	@Test
	public void malformedAddressIsLogged() throws Exception {
		// Semicolons instead of commas make the list fail to parse, so the send fails and is
		// logged.
		start("port", "3025", "mailing.list", "dev@localhost;ops@localhost");
		assertTrue(logOf("/fail").contains("Could not send mail with error"));
	}

	@Test
	public void fileWithoutPortMailsToPort25() throws Exception {
		// Placed in the test classpath root with no port, so the failed send is logged against
		// localhost:25. The file is deleted in finally so later tests do not read it.
		Path file = Paths.get("target/test-classes/error-mail.properties");
		Files.write(file, Arrays.asList("error.mail.server=localhost", "error.mail.from.address=app@localhost", "error.mail.mailing.list=dev@localhost", "error.mail.charset=utf-8"));
		try {
			start();
			assertTrue(logOf("/fail").contains("localhost:25"));
		} finally {
			Files.delete(file);
		}
	}

	private boolean deliveredWithPassword(String password) throws Exception {
		// The user is added after start, because start starts GreenMail, and before the request.
		// Delivery within two seconds shows the login was accepted.
		start("port", "3025", "authenticate", "true", "username", "ann", "password", password);
		greenMail.setUser("ann@localhost", "ann", "secret");
		get("/fail");
		return greenMail.waitForIncomingEmail(2000, 1);
	}

	@Test
	public void authenticationUsesTheConfiguredCredentials() throws Exception {
		assertTrue(deliveredWithPassword("secret"));
	}

	@Test
	public void wrongPasswordIsRefusedAndNothingDelivered() throws Exception {
		assertFalse(deliveredWithPassword("wrong"));
	}
}
