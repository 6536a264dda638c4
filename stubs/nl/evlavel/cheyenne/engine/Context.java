// Stand-in for the Cheyenne engine (outside code that can't be had): see README.md.
package nl.evlavel.cheyenne.engine;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** The state of one request: variables, row sets, the connection, the output and the redirect. */
public final class Context {
	/** What lives across the requests of one HTTP session. */
	public static final class Session {
		public final String id;
		public final Map<String, String> vars = new HashMap<>();
		/** Flash values per dialog (cddid): kept by one request of a dialog for its next request. */
		public final Map<String, Map<String, String>> flash = new HashMap<>();
		public String role = "";

		public Session(String id) {
			this.id = id;
		}
	}

	private final Map<String, String> vars = new HashMap<>();
	private final Map<String, List<Map<String, String>>> rowSets = new HashMap<>();
	private final Map<String, String> flashNext = new HashMap<>();
	private final Session session;
	private final Properties settings;
	final Connection connection;
	final File storage;
	final StringBuilder out = new StringBuilder();
	String redirect;

	public Context(Session session, String dialog, Properties settings, Connection connection, File storage) {
		this.session = session;
		this.settings = settings;
		this.connection = connection;
		this.storage = storage;
		Map<String, String> lKept = session.flash.put(key(dialog), flashNext);
		if (lKept != null)
			vars.putAll(lKept);
	}

	private static String key(String name) {
		return name.toUpperCase();
	}

	/** A variable: this request's, else the session's, else the setting's; "" when unknown. */
	public String get(String name) {
		String k = key(name);
		if (vars.containsKey(k))
			return vars.get(k);
		if (session.vars.containsKey(k))
			return session.vars.get(k);
		for (String s : settings.stringPropertyNames())
			if (key(s).equals(k))
				return settings.getProperty(s);
		return "";
	}

	public void set(String name, String value) {
		vars.put(key(name), value == null ? "" : value);
	}

	public void setSession(String name, String value) {
		set(name, value);
		session.vars.put(key(name), value == null ? "" : value);
	}

	public void setFlash(String name, String value) {
		set(name, value);
		flashNext.put(key(name), value == null ? "" : value);
	}

	public String role() {
		return session.role;
	}

	public Connection connection() {
		return connection;
	}

	public File storage() {
		return storage;
	}

	/** A request parameter: joined by commas as a variable, and a row set of that name with one row per value. */
	public void addParameter(String name, List<String> values) {
		set(name, String.join(",", values));
		List<Map<String, String>> rows = new ArrayList<>();
		for (String v : values)
			rows.add(Map.of(key(name), v));
		rowSets.put(key(name), rows);
	}

	public void putRows(String id, List<Map<String, String>> rows) {
		rowSets.put(key(id), rows);
	}

	public void addRow(String id, Map<String, String> row) {
		rowSets.computeIfAbsent(key(id), k -> new ArrayList<>()).add(row);
	}

	public List<Map<String, String>> rows(String id) {
		return rowSets.get(key(id));
	}

	public void redirect(String text) {
		if (redirect == null)
			redirect = text;
	}
}
