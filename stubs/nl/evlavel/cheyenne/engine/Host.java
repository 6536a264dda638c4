// Stand-in for the Cheyenne engine's host (outside code that can't be had): see README.md.
package nl.evlavel.cheyenne.engine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves the dialogs over HTTP on localhost: GET /cheyenne?cddid=id runs a dialog, POST /cheyenne submits one,
 * POST /login signs in (a plain stand-in for the sign-in service), GET /jsp/logout.jsp signs out.
 */
public final class Host {
	private static final Logger LOG = Logger.getLogger(Host.class);
	private static final String COOKIE = "CHYSESSION";
	private static final String DIALOGS = "nl.evlavel.chyapp.chy.";

	private final Properties settings;
	private final File storage;
	private final Map<String, Context.Session> sessions = new ConcurrentHashMap<>();
	private final HttpServer server;

	private Host(Properties aSettings) throws IOException, SQLException {
		settings = aSettings;
		storage = new File(settings.getProperty("storage.dir"));
		storage.mkdirs();
		try (Connection c = connect()) {
			c.setAutoCommit(false);
			loadSchema(c);
			c.commit();
		}
		server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(settings.getProperty("http.port"))), 0);
		server.createContext("/cheyenne", this::dialog);
		server.createContext("/login", this::login);
		server.createContext("/jsp/logout.jsp", this::logout);
		server.start();
	}

	/** The settings file, each key overridden by a system property of the same name. */
	public static Properties settings() throws IOException {
		Properties p = new Properties();
		try (InputStream in = Host.class.getResourceAsStream("/chyapp.properties")) {
			p.load(in);
		}
		for (String k : p.stringPropertyNames())
			p.setProperty(k, System.getProperty(k, p.getProperty(k)));
		return p;
	}

	public static Host start() throws IOException, SQLException {
		return new Host(settings());
	}

	public static void main(String[] args) throws Exception {
		Host h = start();
		System.out.println("Serving on http://localhost:" + h.port() + "/cheyenne?cddid=main");
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public Connection connect() throws SQLException {
		Properties p = new Properties();
		p.setProperty("user", settings.getProperty("jdbc.user"));
		p.setProperty("password", settings.getProperty("jdbc.password"));
		p.setProperty("stringtype", "unspecified");
		Connection c = DriverManager.getConnection(settings.getProperty("jdbc.url"), p);
		try (Statement s = c.createStatement()) {
			s.execute("SET search_path TO \"$user\", public, oracle");
		}
		return c;
	}

	/** Runs the scripts under db/ in name order when the database has no schema yet (one transaction). */
	static void loadSchema(Connection aConnection) throws IOException, SQLException {
		try (ResultSet r = aConnection.createStatement().executeQuery("select to_regclass('public.gen_ug') is not null")) {
			r.next();
			if (r.getBoolean(1))
				return;
		}
		Map<String, URL> lScripts = new TreeMap<>();
		URL lDir = Host.class.getResource("/db/");
		if ("jar".equals(lDir.getProtocol())) {
			JarURLConnection j = (JarURLConnection) lDir.openConnection();
			for (JarEntry e : Collections.list(j.getJarFile().entries()))
				if (e.getName().startsWith("db/") && e.getName().endsWith(".sql"))
					lScripts.put(e.getName(), Host.class.getResource("/" + e.getName()));
		} else {
			for (File f : new File(URI.create(lDir.toString())).listFiles((d, n) -> n.endsWith(".sql")))
				lScripts.put(f.getName(), f.toURI().toURL());
		}
		for (Map.Entry<String, URL> e : lScripts.entrySet()) {
			LOG.info("Loading " + e.getKey());
			try (InputStream in = e.getValue().openStream(); Statement s = aConnection.createStatement()) {
				s.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			} catch (SQLException x) {
				throw new SQLException(e.getKey() + ": " + x.getMessage(), x);
			}
		}
	}

	/** The session of the request's cookie, or null. */
	private Context.Session session(HttpExchange x) {
		String lCookies = x.getRequestHeaders().getFirst("Cookie");
		if (lCookies != null)
			for (String c : lCookies.split(";\\s*"))
				if (c.startsWith(COOKIE + "=") && sessions.containsKey(c.substring(COOKIE.length() + 1)))
					return sessions.get(c.substring(COOKIE.length() + 1));
		return null;
	}

	private Context.Session newSession(HttpExchange x) {
		Context.Session s = new Context.Session(UUID.randomUUID().toString());
		sessions.put(s.id, s);
		x.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + s.id + "; Path=/; HttpOnly");
		return s;
	}

	/** Query string and form body, each name with its values in order. */
	private static Map<String, List<String>> parameters(HttpExchange x) throws IOException {
		Map<String, List<String>> lParams = new LinkedHashMap<>();
		String lQuery = x.getRequestURI().getRawQuery();
		String lBody = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String lPart : ((lQuery == null ? "" : lQuery) + "&" + lBody).split("&")) {
			if (lPart.isEmpty())
				continue;
			int i = lPart.indexOf('=');
			String n = URLDecoder.decode(i < 0 ? lPart : lPart.substring(0, i), StandardCharsets.UTF_8);
			String v = i < 0 ? "" : URLDecoder.decode(lPart.substring(i + 1), StandardCharsets.UTF_8);
			lParams.computeIfAbsent(n, k -> new ArrayList<>()).add(v);
		}
		return lParams;
	}

	private void dialog(HttpExchange x) throws IOException {
		try {
			boolean lSubmit = x.getRequestMethod().equals("POST");
			Map<String, List<String>> lParams = parameters(x);
			String lId = lParams.getOrDefault("cddid", List.of("")).get(0);
			Context.Session lSession = session(x);
			if (lSession == null)
				lSession = newSession(x);
			if (lId.equals("endstream")) {
				send(x, 200, "");
				return;
			}
			Class<?> lClass;
			try {
				if (!lId.matches("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)*"))
					throw new ClassNotFoundException(lId);
				lClass = Class.forName(DIALOGS + lId);
				if (!Dialog.class.isAssignableFrom(lClass))
					throw new ClassNotFoundException(lId);
			} catch (ClassNotFoundException e) {
				send(x, 404, "No dialog " + lId);
				return;
			}
			try (Connection c = connect()) {
				c.setAutoCommit(false);
				Context lContext = new Context(lSession, lId, settings, c, storage);
				lParams.forEach(lContext::addParameter);
				if (lParams.containsKey("xp"))
					document(lContext, lParams.get("xp").get(0));
				lContext.set("SESSIONID", lSession.id);
				try {
					Dialog d = (Dialog) lClass.getDeclaredConstructor().newInstance();
					d.bind(lContext);
					d.initialize();
					if (lSubmit)
						d.submitSection();
					if (lContext.redirect == null)
						d.loadSection();
					if (lContext.redirect == null)
						d.dialogSection();
					c.commit();
				} catch (Throwable t) {
					c.rollback();
					throw t;
				}
				if (lContext.redirect != null) {
					x.getResponseHeaders().add("Location", "cheyenne?" + encode(lContext.redirect));
					send(x, 302, "");
				} else {
					x.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
					send(x, 200, lContext.out.toString());
				}
			}
		} catch (java.lang.reflect.InvocationTargetException e) {
			fail(x, e.getCause());
		} catch (Throwable t) {
			fail(x, t);
		}
	}

	/**
	 * A posted document (form field xp, XML) for the loops over "xp://<name>": each element under the root is a row of
	 * the set xp://<its name>, with its attributes as the columns xv:<attribute> (e.g. %xv:P_INSTANCE_ID%).
	 */
	private static void document(Context aContext, String aXml) throws Exception {
		Element lRoot = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(aXml))).getDocumentElement();
		for (Node n = lRoot.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Map<String, String> lRow = new LinkedHashMap<>();
			NamedNodeMap a = n.getAttributes();
			for (int i = 0; i < a.getLength(); i++)
				lRow.put("XV:" + a.item(i).getNodeName().toUpperCase(), a.item(i).getNodeValue());
			aContext.addRow("xp://" + n.getNodeName(), lRow);
		}
	}

	private void fail(HttpExchange x, Throwable t) throws IOException {
		if (t instanceof CheyenneAuthorizationException) {
			send(x, 403, t.getMessage());
			return;
		}
		LOG.error("Request failed", t);
		send(x, 500, String.valueOf(t.getMessage()));
	}

	/** Splits a redirect text on & and = and encodes each value; %XX escapes a dialog made (ESCAPING.URL) stay. */
	private static String encode(String aRedirect) {
		StringBuilder b = new StringBuilder();
		for (String lPart : aRedirect.split("&")) {
			int i = lPart.indexOf('=');
			if (b.length() > 0)
				b.append('&');
			b.append(i < 0 ? lPart : lPart.substring(0, i + 1) + URLEncoder.encode(lPart.substring(i + 1), StandardCharsets.UTF_8).replaceAll("%25([0-9A-Fa-f]{2})", "%$1"));
		}
		return b.toString();
	}

	/** Sign-in stand-in: checks the login account in gen_ug and fills the session. */
	private void login(HttpExchange x) throws IOException {
		try {
			Map<String, List<String>> lParams = parameters(x);
			String lUser = lParams.getOrDefault("user", List.of("")).get(0);
			String lPassword = lParams.getOrDefault("password", List.of("")).get(0);
			try (Connection c = connect(); PreparedStatement s = c.prepareStatement(
					"select u.ug_id, u.ug_name, u.lang, g.ug_id, g.ug_name,"
							+ " (select string_agg(to_char(b.ug_id), ',') from gen_authorization.groupsbyuser(u.ug_id, u.ug_id) b)"
							+ " from gen_ug u left join gen_ug g on g.ug_id = (select min(m.ug_id) from gen_authorization.groupsbyuser(u.ug_id, u.ug_id) m)"
							+ " where u.ug_name = ? and u.type = 0::numeric and u.passwd = ?")) {
				s.setString(1, lUser);
				s.setString(2, lPassword);
				try (ResultSet r = s.executeQuery()) {
					if (!r.next()) {
						send(x, 403, "Wrong user name or password");
						return;
					}
					Context.Session lOld = session(x);
					if (lOld != null)
						sessions.remove(lOld.id);
					Context.Session lSession = newSession(x);
					lSession.role = r.getString(5) == null ? "" : r.getString(5);
					lSession.vars.put("THIS_USER_ID", r.getBigDecimal(1).toPlainString());
					lSession.vars.put("CUSERNAME", r.getString(2));
					lSession.vars.put("THIS_DISPLAYNAME", r.getString(2));
					lSession.vars.put("CLANGUAGE", r.getString(3) == null ? settings.getProperty("clanguage") : r.getString(3));
					lSession.vars.put("THIS_GROUP_ID", r.getString(6) == null ? "" : r.getString(6));
					lSession.vars.put("THIS_GROUP_NAME", lSession.role);
					lSession.vars.put("THIS_GROUP_CODE", lSession.role);
					lSession.vars.put("SESSIONID", lSession.id);
				}
			}
			x.getResponseHeaders().add("Location", "cheyenne?cddid=main");
			send(x, 302, "");
		} catch (Throwable t) {
			fail(x, t);
		}
	}

	private void logout(HttpExchange x) throws IOException {
		Context.Session lSession = session(x);
		if (lSession != null)
			sessions.remove(lSession.id);
		x.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/; Max-Age=0");
		send(x, 200, "Signed out");
	}

	private static void send(HttpExchange x, int aStatus, String aBody) throws IOException {
		byte[] b = aBody.getBytes(StandardCharsets.UTF_8);
		x.sendResponseHeaders(aStatus, b.length == 0 ? -1 : b.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(b);
		}
	}
}
