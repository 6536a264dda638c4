/*
 * Drives the navigation admin pages and the menus built from them, signed in as different users.
 * addNav posts the full add form and then finds the new item by its label, so labels come from
 * unique to stay distinct. Tests build trees of BUTTON, MAINTAB and TAB items with role lists.
 * They then read menutop or xam.menu as a freshly created user in a chosen group to see which
 * items its roles let through, and in which language.
 */
package nl.evlavel.chyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** xam.navigation_addedit, xam.navigation_list, xam.navigation_lang, menutop and xam.menu through the host. */
public class NavigationTest extends HostTestBase {
	/**
	 * A counter shared by all tests in the class. It keeps two labels from the same clock reading
	 * apart.
	 */
	private static int seq;

	/**
	 * Example: unique("NavCtx") gives "NavCtx_<clock digits>_3" on the third call.
	 */
	private static String unique(String aBase) {
		return aBase + "_" + System.nanoTime() % 1000000 + "_" + ++seq;
	}

	/** Adds an item through xam.navigation_addedit as the form posts it; returns its nav_id. */
	private static String addNav(Client c, String aParent, String aLabel, String aType, String aContext, String aUrl,
			String aOrder, String... aRoles) throws Exception {
		// Posts every field of the form, with "" where it is unused. An empty P_NAV_ID asks for a
		// new item, and each role is a repeated ROLES pair.
		List<String> f = new ArrayList<>(List.of("target", "save", "P_NAV_ID", "", "P_PARENT_ID", aParent, "P_LABEL",
				aLabel, "P_TYPE", aType, "P_CONTEXT_ID", aContext, "P_URL", aUrl, "P_NAV_ORDER", aOrder, "P_IS_DEFAULT", "",
				"P_EDIT_CONTEXT_ID", "", "P_ADD_CONTEXT_ID", "", "P_VIEW_CONTEXT_ID", "", "P_ADDRESS", ""));
		for (String r : aRoles)
			f.addAll(List.of("ROLES", r));
		Response r = c.post("xam.navigation_addedit", f.toArray(new String[0]));
		assertEquals(r.body, 302, r.status);
		// A good save redirects to the endstream page. Any other answer fails here, with the body
		// as the message.
		assertTrue(r.location, r.location.startsWith("cheyenne?cddid=endstream"));
		// Finds the item by label, which relies on labels being unique.
		return scalar("select nav_id from xam_navigation where label = ?", aLabel);
	}

	/** A top-level BUTTON with one MAINTAB child, both for role 1; returns their nav_ids. */
	private static String[] topWithTab(Client c, String aTop, String aTab) throws Exception {
		// A parent of "-1" makes a top-level item, as the stored parent_id -1 shows in the first
		// test.
		String lTop = addNav(c, "-1", aTop, "BUTTON", "", "xam.task_list", "1", "1");
		return new String[] { lTop, addNav(c, lTop, aTab, "MAINTAB", "", "xam.task_list", "1", "1") };
	}

	private static String newContext() throws Exception {
		// Inserts the context directly, with parent -1 and a unique name, and returns its id.
		return scalar("insert into xam_context (parent_id, contexttype_id, context_name) values (-1, 1, ?) returning context_id",
				unique("NavCtx"));
	}

	/** A new login account in group aGroup (password pw123456); returns its name. */
	private static String newUser(int aGroup) throws Exception {
		String lName = unique("navuser");
		// The new account id is one above the current highest ug_id, computed in the same
		// statement.
		String lId = scalar("insert into gen_ug (ug_id, ug_name, passwd, type) select max(ug_id) + 1, ?, 'pw123456', 0"
				+ " from gen_ug returning ug_id", lName);
		scalar("insert into gen_ug_member (user_id, group_id) values (?::numeric, ?) returning user_id", lId, aGroup);
		return lName;
	}

	/**
	 * Builds the markup navigation_list prints for a label at a tree level. Example: row(2, "Kid")
	 * matches 'paddingleft2">' then "Kid" on its own line.
	 */
	private static String row(int aLevel, String aLabel) {
		return "paddingleft" + aLevel + "\">\n" + aLabel + "\n</label>";
	}

	@Test
	public void addEditStoresItemsWithTheirRoles() throws Exception {
		Client c = signIn("admin", "admin123");
		String lCtx = newContext();
		String a = unique("TopCtx"), b = unique("TopUrl"), k = unique("Child");
		String lA = addNav(c, "-1", a, "BUTTON", lCtx, "", "1", "1", "3");
		String lB = addNav(c, "-1", b, "OVBUTTON", "", "xam.task_list", "2", "4");
		String lK = addNav(c, lA, k, "MAINTAB", lCtx, "", "1", "1");
		// The roles from two ROLES pairs are stored as the array {1,3}, and a new item has deleted
		// 0.
		assertEquals("-1|" + lCtx + "|{1,3}|0", scalar("select concat_ws('|', parent_id, context_id, roles, deleted)"
				+ " from xam_navigation where nav_id = ?::numeric", lA));
		assertEquals("xam.task_list|{4}", scalar("select concat_ws('|', url, roles) from xam_navigation where nav_id = ?::numeric", lB));
		assertEquals(lA + "|MAINTAB", scalar("select parent_id || '|' || type from xam_navigation where nav_id = ?::numeric", lK));

		String lForm = c.get("xam.navigation_addedit", "P_NAV_ID", lB).body;
		assertTrue(lForm, lForm.contains("<content>\n" + b + "\n</content>") && lForm.contains("<content>\n4\n</content>"));
		// Saving again with two ROLES pairs replaces the stored roles with {4,5} and updates
		// label, order and is_default.
		Response r = c.post("xam.navigation_addedit", "target", "save", "P_NAV_ID", lB, "P_PARENT_ID", "-1", "P_LABEL",
				b + "x", "P_TYPE", "OVBUTTON", "P_CONTEXT_ID", "", "P_URL", "xam.task_list", "P_NAV_ORDER", "7",
				"P_IS_DEFAULT", "1", "ROLES", "4", "ROLES", "5");
		assertEquals(302, r.status);
		assertEquals(b + "x|7|1|{4,5}", scalar("select concat_ws('|', label, nav_order, is_default, roles)"
				+ " from xam_navigation where nav_id = ?::numeric", lB));
	}

	@Test
	public void addEditStoresAnItemWithNoRoleAsNull() throws Exception {
		String lId = addNav(signIn("admin", "admin123"), "-1", unique("NoRoles"), "BUTTON", "", "xam.task_list", "1");
		// Posting no ROLES at all leaves roles null.
		assertEquals("1", scalar("select count(*) from xam_navigation where nav_id = ?::numeric and roles is null", lId));
	}

	@Test
	public void listShowsTheTreeNarrowsAndSoftDeletes() throws Exception {
		Client c = signIn("sysadm", "sysadm123");
		String lCtx = newContext();
		String lCtxName = scalar("select context_name from xam_context where context_id = ?::numeric", lCtx);
		String a = unique("ListTop"), b = unique("ListOther"), k = unique("ListKid"), g = unique("ListGrandkid");
		String lA = addNav(c, "-1", a, "BUTTON", "", "xam.task_list", "1", "1");
		addNav(c, "-1", b, "BUTTON", "", "xam.task_list", "2", "1");
		String lK = addNav(c, lA, k, "MAINTAB", lCtx, "", "1", "1");
		addNav(c, lK, g, "TAB", "", "xam.task_list", "1", "1");

		String lAll = c.get("xam.navigation_list").body;
		// The padding level follows tree depth. The order check shows each child printed after its
		// parent.
		assertTrue(lAll, lAll.contains(row(1, a)) && lAll.contains(row(1, b)) && lAll.contains(row(2, k)) && lAll.contains(row(3, g)));
		assertTrue(lAll, lAll.indexOf(row(1, a)) < lAll.indexOf(row(2, k)) && lAll.indexOf(row(2, k)) < lAll.indexOf(row(3, g)));
		// A context column shows the context name followed by " [DATA]".
		assertTrue(lAll, lAll.contains(k + "\n</label>\n<label>\nMAINTAB\n</label>\n<label>\n" + lCtxName + " [DATA]\n</label>"));

		// Searching with P_ROOT redirects to the list narrowed to that item's subtree. Levels
		// restart at 1 below the root, and the other top item is left out.
		Response r = c.post("xam.navigation_list", "target", "search", "P_ROOT", lA);
		assertEquals("cheyenne?cddid=xam.navigation_list&P_ROOT=" + lA, r.location);
		String lBelow = c.path(r.location).body;
		assertTrue(lBelow, lBelow.contains(row(1, k)) && lBelow.contains(row(2, g)) && !lBelow.contains(row(1, b)));
		assertTrue(lBelow, lBelow.contains("xam.navigation_addedit&amp;P_ROOT_ID=" + lA + "\""));

		// Deleting sets deleted to 1 rather than removing the row, and the grandchild disappears
		// from the list with it.
		r = c.post("xam.navigation_list", "target", "delete", "P_NAV_ID", lK, "P_ROOT", lA);
		assertEquals("1", scalar("select deleted from xam_navigation where nav_id = ?::numeric", lK));
		String lAfter = c.path(r.location).body;
		assertFalse(lAfter, lAfter.contains(k) || lAfter.contains(g));
	}

	@Test
	public void langSavesLabelsAndReopensOnTheLanguage() throws Exception {
		Client c = signIn("admin", "admin123");
		String a = unique("LangA"), b = unique("LangB");
		String[] lIds = topWithTab(c, a, b);
		String lA = lIds[0], lB = lIds[1];
		assertTrue(c.get("xam.navigation_lang", "P_LANG", "en").body.contains("id=\"" + lA + "_LABEL\""));
		// NAV_ID pairs name the items to save, each read from its "<id>_LABEL" field. The redirect
		// reopens the page on the language, en.
		Response r = c.post("xam.navigation_lang", "target", "save", "NAV_ID", lA, "NAV_ID", lB,
				lA + "_LABEL", a + " en", lB + "_LABEL", b + " en");
		assertEquals("cheyenne?cddid=xam.navigation_lang&cmode=&P_LANG=en", r.location);
		assertEquals(a + " en", scalar("select label from xam_navigation_lang where nav_id = ?::numeric and lang = 'en'", lA));
		String lPage = c.path(r.location).body;
		assertTrue(lPage, lPage.contains("<content>\n" + a + " en\n</content>") && lPage.contains("<content>\n" + b + " en\n</content>"));
		assertTrue(lPage, lPage.contains("P_LANG=en\" label=\"en\" class=\"active\""));
	}

	@Test
	public void menutopShowsTheItemsOfTheRolesAndSwitchesLanguage() throws Exception {
		Client lAdmin = signIn("admin", "admin123");
		String lCtx = newContext();
		String x = unique("MtMine"), y = unique("MtOther"), z = unique("MtGone");
		// x has role 4 and a context. y has role 5, and z has role 4 but is deleted below, so a
		// group-4 user should see only x.
		String lX = addNav(lAdmin, "-1", x, "BUTTON", lCtx, "", "1", "4");
		addNav(lAdmin, "-1", y, "BUTTON", "", "xam.task_list", "2", "5");
		String lZ = addNav(lAdmin, "-1", z, "BUTTON", "", "xam.task_list", "3", "4");
		lAdmin.post("xam.navigation_list", "target", "delete", "P_NAV_ID", lZ);
		scalar("select xam_navigations.navigation_savelang(?::numeric, ?, 'en')", lX, x + " en");

		String lUser = newUser(4);
		Client c = signIn(lUser, "pw123456");
		String lTop = c.get("menutop").body;
		assertTrue(lTop, lTop.contains("id=\"nav" + lX + "\" button_label=\"" + x + "\""));
		// An item with a context links to xam.instance_addedit on that context, carrying its own
		// nav id.
		assertTrue(lTop, lTop.contains("=xam.instance_addedit&amp;P_CONTEXT_ID=" + lCtx + "&amp;P_NAV_ID=" + lX + "&amp;P_NOFOCUS=1"));
		assertFalse(lTop, lTop.contains(y) || lTop.contains(z));

		// LANG=en switches the menu to the English label and is stored in gen_ug.lang. A later
		// menutop without LANG therefore stays English.
		lTop = c.get("menutop", "LANG", "en").body;
		assertTrue(lTop, lTop.contains("lang=\"en\"") && lTop.contains("button_label=\"" + x + " en\""));
		assertEquals("en", scalar("select lang from gen_ug where ug_name = ?", lUser));
		lTop = c.get("menutop").body;
		assertTrue(lTop, lTop.contains("button_label=\"" + x + " en\""));
	}

	@Test
	public void menuPrintsTheChildTabsOfTheItem() throws Exception {
		Client lAdmin = signIn("admin", "admin123");
		String lCtx = newContext();
		String t = unique("MenuTop"), m = unique("MenuItem"), t1 = unique("Tab1"), t2 = unique("Tab2"), t3 = unique("Tab3");
		String lT = addNav(lAdmin, "-1", t, "BUTTON", "", "xam.task_list", "1", "1");
		String lM = addNav(lAdmin, lT, m, "BUTTON", lCtx, "", "1", "1");
		String lT1 = addNav(lAdmin, lM, t1, "MAINTAB", lCtx, "", "1", "1");
		// t2 is open to roles 1 and 3 and t3 only to role 5, so a group-1 user sees t2 but not t3.
		String lT2 = addNav(lAdmin, lM, t2, "MAINTAB", "", "xam.task_list", "2", "1", "3");
		addNav(lAdmin, lM, t3, "MAINTAB", "", "xam.task_list", "3", "5");
		String lR = addNav(lAdmin, "-1", unique("MenuReturn"), "BUTTON", "", "xam.task_list", "9", "1");
		scalar("select xam_navigations.navigation_savelang(?::numeric, ?, 'nl')", lT2, t2 + " nl");

		Client c = signIn(newUser(1), "pw123456");
		// The S_RETURN_ parameters build the back link "Terug naar <label>" to the given page and
		// nav id.
		String lMenu = c.get("xam.menu", "P_NAV_ID", lM, "S_RETURN_LINK", "xam.instance_list", "S_RETURN_NAV_ID", lR,
				"S_RETURN_LABEL", "Lijst").body;
		assertTrue(lMenu, lMenu.contains("name=\"" + t + "\"") && lMenu.contains("menuBoxSet(&apos;nav" + lT + "&apos;)"));
		assertTrue(lMenu, lMenu.contains("<back_link label=\"Terug naar Lijst\" detailscall=\"cheyenne?cddid=xam.instance_list&amp;P_NAV_ID=" + lR + "\""));
		// The first tab, t1, is marked active. Its URL opens the context read-only with an empty
		// instance.
		assertTrue(lMenu, lMenu.contains("active=\"tab" + lT1 + "\""));
		assertTrue(lMenu, lMenu.contains("<item id=\"tab" + lT1 + "\" target=\"kpwindowb2\" url=\"cheyenne?cddid=xam.instance_addedit&amp;P_CONTEXT_ID="
				+ lCtx + "&amp;P_NAV_ID=" + lT1 + "&amp;P_INSTANCE_ID=&amp;P_READONLY=true&amp;P_NOFOCUS=1\" label=\"" + t1 + "\""));
		assertTrue(lMenu, lMenu.contains("label=\"" + t2 + " nl\"") && !lMenu.contains(t3));
	}

	/** In English too, xam.menu's title is its parent's label (translated), not the item's own. */
	@Test
	public void menuTitleIsTheParentsTranslatedLabel() throws Exception {
		String[] lIds = topWithTab(signIn("admin", "admin123"), unique("TitleTop"), unique("TitleTab"));
		for (String lId : lIds)
			scalar("select xam_navigations.navigation_savelang(?::numeric, ?, 'en')", lId, "en " + lId);
		Client c = signIn(newUser(1), "pw123456");
		// The language is switched through menutop, so xam.menu picks up the stored choice.
		c.get("menutop", "LANG", "en");
		String lMenu = c.get("xam.menu", "P_NAV_ID", lIds[1]).body;
		assertTrue(lMenu, lMenu.contains("name=\"en " + lIds[0] + "\""));
	}

	/** A cleared translation is removed, so xam.menu's nvl() falls back to the base label instead of printing "". */
	@Test
	public void clearedTranslationFallsBackToTheBaseLabel() throws Exception {
		Client lAdmin = signIn("admin", "admin123");
		String k = unique("ClearTab");
		String[] lIds = topWithTab(lAdmin, unique("ClearTop"), k);
		// First saves a label, then clears it. Each save follows a GET of the nl page, because the
		// save itself carries no language.
		for (String lLabel : new String[] { k + " nl", "" }) {
			lAdmin.get("xam.navigation_lang", "P_LANG", "nl");
			assertEquals(302, lAdmin.post("xam.navigation_lang", "target", "save", "NAV_ID", lIds[1], lIds[1] + "_LABEL", lLabel).status);
		}
		// No row is left for the cleared translation.
		assertEquals("0", scalar("select count(*) from xam_navigation_lang where nav_id = ?::numeric", lIds[1]));
		String lMenu = signIn(newUser(1), "pw123456").get("xam.menu", "P_NAV_ID", lIds[0]).body;
		assertTrue(lMenu, lMenu.contains("id=\"tab" + lIds[1] + "\"") && lMenu.contains("label=\"" + k + "\""));
	}

	/** menutop finds the active car through xam_grid.gettagids('m_auto'). */
	@Test
	public void menutopShowsTheActiveCarByTag() throws Exception {
		// Makes sure the m_auto tag exists without failing when it is already there.
		scalar("insert into xam_tag (tag) values ('m_auto') on conflict (tag) do nothing returning tag_id");
		String lInstance = scalar("select nextval('xam_seq_instance_id')");
		// Stores a tagged answer for a fresh instance id. menutop, given that id as
		// THIS_MEDEWERKER_ID, must print its text in parentheses after a non-breaking space.
		scalar("insert into xam_intake_answer_actual (instance_id, tag_id, answer_number, answer_text)"
				+ " select ?::numeric, tag_id, 77, 'AB-12-CD' from xam_tag where tag = 'm_auto' returning instance_id", lInstance);
		String lTop = signIn("user", "user123").get("menutop", "THIS_MEDEWERKER_ID", lInstance).body;
		assertTrue(lTop, lTop.contains("\u00a0(AB-12-CD)\n</rolename>"));
	}
}
