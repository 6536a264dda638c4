/*
 * Checks role menus, the invitation mail page and several kp_util database functions through the
 * host and direct queries.
 */
package nl.evlavel.chyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** xam_incl and mail.inventation through the host; the kp_util rules the lists and forms rest on. */
public class MenuMailAndUtilTest extends HostTestBase {
	/**
	 * Each of these 13 names must resolve in xam_questiontype to a distinct, non-empty id.
	 */
	private static final String[] QUESTION_TYPES = { "open", "number", "date", "text", "single_sel", "multi_sel",
			"set", "comment", "DynamicLabel", "document", "single_sel_q", "autonumber", "file_q" };

	/**
	 * A button counts as shown when the body has "=" plus its name plus a newline. The shown set
	 * must equal aButtons exactly, so an extra button fails as well as a missing one.
	 */
	private static void assertButtons(String aUser, String aPassword, String... aButtons) throws Exception {
		String lBody = signIn(aUser, aPassword).get("xam_incl").body;
		Set<String> lShown = new HashSet<>();
		for (String b : new String[] { "XAMStart", "XAMTargetgroupStart", "XAMQuestionStart", "XAMFormStart",
				"XAMFlowStart", "XAMFilterStart", "XAMMatchStart", "XAMIntakeStart", "XAMReportStart" })
			if (lBody.contains("=" + b + "\n"))
				lShown.add(b);
		assertEquals(Set.of(aButtons), lShown);
		assertTrue(lBody.contains("jsp/logout.jsp"));
	}

	@Test
	public void xamInclPrintsTheMenuOfEachRole() throws Exception {
		assertButtons("admin", "admin123", "XAMStart", "XAMTargetgroupStart", "XAMQuestionStart", "XAMFormStart",
				"XAMFilterStart", "XAMReportStart");
		assertButtons("docent", "docent123", "XAMFilterStart", "XAMMatchStart", "XAMReportStart");
		assertButtons("user", "user123", "XAMMatchStart", "XAMIntakeStart");
		Set<String> lIds = new HashSet<>();
		for (String t : QUESTION_TYPES)
			lIds.add(scalar("SELECT questiontype_id FROM xam_questiontype WHERE questiontype_name = ?", t));
		assertEquals(13, lIds.size());
		assertFalse(lIds.contains(""));
		assertEquals("13", scalar("SELECT qtsingleselquery()"));
	}

	@Test
	public void inventationPrintsTheAccountOfTheHash() throws Exception {
		// The hash is md5 of '14'. For it the page prints the docent account and password, while
		// an unknown hash must not.
		String lBody = anonymous().get("mail.inventation", "HASH", scalar("SELECT md5('14')")).body;
		assertTrue(lBody, lBody.contains("docent") && lBody.contains("docent123"));
		lBody = anonymous().get("mail.inventation", "HASH", "0123").body;
		assertFalse(lBody, lBody.contains("docent123"));
	}

	@Test
	public void sanatizenumberKeepsOnlyNumbers() throws Exception {
		assertEquals("", scalar("SELECT kp_util.sanatizenumber('')"));
		assertEquals("", scalar("SELECT kp_util.sanatizenumber('abc')"));
		assertEquals("12", scalar("SELECT kp_util.sanatizenumber('12')"));
		assertEquals("-3.5", scalar("SELECT kp_util.sanatizenumber('-3.5')"));
	}

	@Test
	public void calculatePagesOnFirstMiddleAndLastPage() throws Exception {
		// Arguments are the page, 10 per page and 95 items. Example: page 5 gives items 41-50 of
		// 10 pages, next 6, previous 4 and a pager window of 3-7. With null per page, all 3 items
		// form one page.
		String lSql = "SELECT concat_ws(' ', current_first, current_last, total_pages, next_page, prev_page,"
				+ " pagerstart, pagerend) FROM kp_util.calculate_pages(?, 10, 95)";
		assertEquals("1 10 10 2 1 1 5", scalar(lSql, 1));
		assertEquals("41 50 10 6 4 3 7", scalar(lSql, 5));
		assertEquals("91 95 10 10 9 6 10", scalar(lSql, 10));
		assertEquals("1 3 1 1 1 1 1", scalar("SELECT concat_ws(' ', current_first, current_last, total_pages,"
				+ " next_page, prev_page, pagerstart, pagerend) FROM kp_util.calculate_pages(1, null, 3)"));
	}

	@Test
	public void listElementPastTheEndIsNull() throws Exception {
		// Positions count from 1, so position 2 of 'a^^b' is 'b'. Position 3 is past the end and
		// yields null, which is coalesced to "".
		assertEquals("b", scalar("SELECT kp_util.list_element('a^^b', 2, '^^')"));
		assertEquals("", scalar("SELECT coalesce(kp_util.list_element('a^^b', 3, '^^'), '')"));
	}
}
