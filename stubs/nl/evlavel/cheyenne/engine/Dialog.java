// Stand-in for the Cheyenne engine (outside code that can't be had): see README.md.
package nl.evlavel.cheyenne.engine;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Textfile;

/** A dialog: the host runs its sections for one request and sends back what it printed. */
public abstract class Dialog {
	public enum ESCAPING {
		NONE, URL
	}

	// Substituted values are kept between these marks until the last round, so that a value can
	// build the name of an outer %NAME% but is never read as literal text itself.
	private static final char OPEN = '\uE000', CLOSE = '\uE001', PERCENT = '\uE002';
	private static final Pattern TOKEN = Pattern.compile("%((?:[A-Za-z0-9_.:]|" + OPEN + "[^" + CLOSE + "]*" + CLOSE + ")+)%");
	private static final Pattern VALUE = Pattern.compile(OPEN + "([^" + CLOSE + "]*)" + CLOSE);

	private final Map<String, String> annotations = new HashMap<>();
	private Context context;

	final void bind(Context aContext) {
		context = aContext;
	}

	/** The request this dialog runs in (for helpers outside the engine package). */
	public final Context getContext() {
		return context;
	}

	protected void initialize() {
	}

	protected void loadSection() {
	}

	protected void dialogSection() {
	}

	protected void submitSection() {
	}

	protected void setLegacyMode(boolean aLegacy) {
	}

	protected String getAnnotation(String aName) {
		return annotations.get(aName);
	}

	protected void setAnnotation(String aName, String aValue) {
		annotations.put(aName, aValue);
	}

	protected String getRole() {
		return context.role();
	}

	protected String getTarget() {
		return context.get("target");
	}

	protected int getLanguageIdx(String[] aLanguages) {
		String lLang = context.get("clanguage");
		for (int i = 0; i < aLanguages.length; i++)
			if (!lLang.isEmpty() && lLang.equals(aLanguages[i]))
				return i;
		return 1;
	}

	protected int getDatabaseType() {
		return 2;
	}

	protected String resolve(String aText) {
		return resolve(aText, null);
	}

	/** Replaces each %NAME% by its value, round after round while one is left; escapes the values only. */
	protected String resolve(String aText, ESCAPING aEscaping) {
		String lText = aText;
		for (int round = 0; round < 5; round++) {
			Matcher m = TOKEN.matcher(lText);
			StringBuilder b = new StringBuilder();
			boolean found = false;
			while (m.find()) {
				found = true;
				String lName = m.group(1).replace(String.valueOf(OPEN), "").replace(String.valueOf(CLOSE), "")
						.replace(PERCENT, '%');
				String lValue = context.get(lName).replace('%', PERCENT);
				m.appendReplacement(b, Matcher.quoteReplacement(OPEN + lValue + CLOSE));
			}
			if (!found)
				break;
			m.appendTail(b);
			lText = b.toString();
		}
		Matcher m = VALUE.matcher(lText);
		StringBuilder b = new StringBuilder();
		while (m.find())
			m.appendReplacement(b, Matcher.quoteReplacement(escape(m.group(1).replace(PERCENT, '%'), aEscaping)));
		m.appendTail(b);
		return b.toString();
	}

	private static String escape(String aValue, ESCAPING aEscaping) {
		if (aEscaping == ESCAPING.NONE)
			return aValue;
		if (aEscaping == ESCAPING.URL)
			return URLEncoder.encode(aValue, StandardCharsets.UTF_8);
		return aValue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	protected String resolveColumnName(String aName) {
		return context.get(aName);
	}

	protected void print(String aText) {
		context.out.append(aText).append('\n');
	}

	protected Sql newSql() {
		return new Sql(context);
	}

	protected Assign newAssign() {
		return new Assign(context);
	}

	protected Loop newLoop() {
		return new Loop(context);
	}

	protected Redirect newRedirect() {
		return new Redirect(context);
	}

	protected Textfile newTextfile() {
		return new Textfile(context);
	}
}
