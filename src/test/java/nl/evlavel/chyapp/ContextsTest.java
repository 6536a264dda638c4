package nl.evlavel.chyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Forms (contexts): list, add/edit with questions, translation, alerts, display rules, sort and tags. */
public class ContextsTest extends HostTestBase {
	private static int seq;

	private static String uniq(String aPrefix) {
		return aPrefix + System.nanoTime() % 100000000 + "_" + (++seq);
	}

	private static String context(String aParent, int aType, String aName) throws Exception {
		return scalar("insert into xam_context (parent_id, contexttype_id, context_name) values (?::numeric, ?, ?) returning context_id",
				aParent, aType, aName);
	}

	/** The tree level a context_list row shows for this name, or -1 when it is not listed. */
	private static int level(String aBody, String aName) {
		Matcher m = Pattern.compile("paddingleft(\\d+)\">\\n" + Pattern.quote(aName) + " ").matcher(aBody);
		return m.find() ? Integer.parseInt(m.group(1)) : -1;
	}

	@Test
	public void contextListShowsTheTreeAndNarrowsByTypeAndRoot() throws Exception {
		String lRoot = uniq("root"), lChild = uniq("child"), lData = uniq("sub"), lOther = uniq("other");
		String lRootId = context("-1", 1, lRoot);
		context(lRootId, 2, lChild);
		context(lRootId, 1, lData);
		context("-1", 1, lOther);
		Client c = signIn("admin", "admin123");
		String lAll = c.get("xam.context_list").body;
		assertEquals(1, level(lAll, lRoot));
		assertEquals(2, level(lAll, lChild));
		assertEquals(1, level(lAll, lOther));
		assertTrue(lAll.indexOf(lRoot) < lAll.indexOf(lChild));

		Response r = c.post("xam.context_list", "target", "search", "P_TYPE", "2", "P_TYPE", "4", "P_ROOT", lRootId);
		assertEquals(302, r.status);
		String lNarrow = c.path(r.location).body;
		assertEquals(1, level(lNarrow, lChild));
		assertEquals(-1, level(lNarrow, lData));
		assertEquals(-1, level(lNarrow, lRoot));
		assertEquals(-1, level(lNarrow, lOther));
	}
}
