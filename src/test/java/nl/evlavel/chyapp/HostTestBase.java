/*
 * Starts the host once per JVM against a PostgreSQL database on localhost that is dropped and
 * recreated first. Subclasses then reach it by two routes: scalar for direct SQL setup and checks,
 * and Client for HTTP calls. Each Client keeps its own cookies and never follows redirects, so
 * tests can inspect a 302's Location header. Settings reach Host.start through system properties,
 * which must be set before it runs.
 */
package nl.evlavel.chyapp;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.BeforeClass;

import nl.evlavel.cheyenne.engine.Host;

/** Starts the host once per test run on a fresh database (chyapp_test, or system property test.db), and drives it over HTTP. */
public abstract class HostTestBase {
	/**
	 * Shared by every subclass in the JVM; once it is set, later test classes reuse both the host
	 * and the database.
	 */
	private static Host host;

	@BeforeClass
	public static void startHost() throws Exception {
		// @BeforeClass runs for each test class. This guard makes later classes skip the reset, so
		// rows from earlier classes stay in the database, which is why tests use unique names.
		if (host != null)
			return;
		String lServer = "jdbc:postgresql://localhost:5432/";
		String lDatabase = System.getProperty("test.db", "chyapp_test");
		// Connects to the "postgres" maintenance database because the target database cannot be
		// dropped while connected to it. WITH (FORCE) also ends any sessions still open on it.
		try (Connection c = DriverManager.getConnection(lServer + "postgres", "postgres", "");
				Statement s = c.createStatement()) {
			s.execute("DROP DATABASE IF EXISTS " + lDatabase + " WITH (FORCE)");
			// template0 gives an empty database that can take the UTF8 encoding regardless of
			// template1's settings.
			s.execute("CREATE DATABASE " + lDatabase + " ENCODING 'UTF8' TEMPLATE template0");
		}
		System.setProperty("jdbc.url", lServer + lDatabase);
		// Port 0 lets the host bind any free port; Client reads the real one back through
		// host.port().
		System.setProperty("http.port", "0");
		System.setProperty("storage.dir", Files.createTempDirectory("chyapp-storage").toString());
		host = Host.start();
	}

	/** A connection to the test database (autocommit on). */
	protected static Connection db() throws SQLException {
		return host.connect();
	}

	/** The first column of the first row of a query, as text ("" when no row or NULL). */
	protected static String scalar(String aSql, Object... aParams) throws SQLException {
		// Every call opens and closes its own connection; with autocommit on, its writes are
		// visible to the host at once.
		try (Connection c = db(); PreparedStatement s = c.prepareStatement(aSql)) {
			for (int i = 0; i < aParams.length; i++)
				s.setObject(i + 1, aParams[i]);
			try (ResultSet r = s.executeQuery()) {
				// A missing row and a NULL both give "", so callers cannot tell them apart.
				return r.next() && r.getString(1) != null ? r.getString(1) : "";
			}
		}
	}

	protected static Client anonymous() {
		return new Client();
	}

	/** A client signed in through the sign-in stand-in. */
	protected static Client signIn(String aUser, String aPassword) throws Exception {
		Client c = new Client();
		// A successful login answers 302, and the session cookie it sets stays in this client's
		// CookieManager.
		assertEquals(302, c.send("/login", "POST", "user", aUser, "password", aPassword).status);
		return c;
	}

	public static final class Response {
		public final int status;
		public final String body;
		public final String location;

		Response(HttpResponse<String> r) {
			status = r.statusCode();
			body = r.body();
			// Empty when the response has no Location header, so comparisons never meet null.
			location = r.headers().firstValue("Location").orElse("");
		}
	}

	public static final class Client {
		/**
		 * Each Client has its own CookieManager, and therefore its own session.
		 */
		private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager())
				.followRedirects(HttpClient.Redirect.NEVER).build();

		/** GET cheyenne?cddid=id&name=value... */
		public Response get(String aDialog, String... aNameValues) throws IOException, InterruptedException {
			return send("/cheyenne?" + form("cddid", aDialog, aNameValues), "GET");
		}

		/** POST cheyenne with cddid=id&name=value... as the form body (a name may repeat). */
		public Response post(String aDialog, String... aNameValues) throws IOException, InterruptedException {
			return send("/cheyenne", "POST", concat("cddid", aDialog, aNameValues));
		}

		/** Any path of the host, e.g. a redirect's location "cheyenne?..." or "/jsp/logout.jsp". */
		public Response path(String aPath) throws IOException, InterruptedException {
			// Adds the leading slash that relative redirect targets such as "cheyenne?cddid=..."
			// lack.
			return send(aPath.startsWith("/") ? aPath : "/" + aPath, "GET");
		}

		Response send(String aPath, String aMethod, String... aNameValues) throws IOException, InterruptedException {
			HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + host.port() + aPath));
			// Only POST sends the pairs as a body; a GET must already carry its parameters in
			// aPath.
			if (aMethod.equals("POST"))
				b.header("Content-Type", "application/x-www-form-urlencoded")
						.POST(HttpRequest.BodyPublishers.ofString(form(aNameValues)));
			return new Response(http.send(b.build(), HttpResponse.BodyHandlers.ofString()));
		}
	}

	private static String[] concat(String aName, String aValue, String[] aMore) {
		String[] r = new String[aMore.length + 2];
		r[0] = aName;
		r[1] = aValue;
		// Produces the dialog id pair followed by the caller's pairs; for example ("cddid", "x",
		// ["a", "1"]) gives cddid, x, a, 1.
		System.arraycopy(aMore, 0, r, 2, aMore.length);
		return r;
	}

	private static String form(String aName, String aValue, String[] aMore) {
		return form(concat(aName, aValue, aMore));
	}

	private static String form(String... aNameValues) {
		StringBuilder b = new StringBuilder();
		// Walks the array two at a time, so a trailing unpaired name is dropped. Names and values
		// are URL-encoded as UTF-8, with spaces becoming "+", and joined with "&".
		for (int i = 0; i + 1 < aNameValues.length; i += 2)
			b.append(b.length() > 0 ? "&" : "").append(URLEncoder.encode(aNameValues[i], StandardCharsets.UTF_8))
					.append('=').append(URLEncoder.encode(aNameValues[i + 1], StandardCharsets.UTF_8));
		return b.toString();
	}
}
