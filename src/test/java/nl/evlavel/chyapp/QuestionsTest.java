/*
 * Drives the question, question-set and named-set dialogs through a signed-in client and checks
 * both the redirects they answer with and the rows they leave in the database. Small helpers build
 * fixtures the way a user would: a form, a question on it, a named set or a header is posted to
 * its dialog, and its new id is then read back with scalar by a unique name from uniq. members
 * reads a set's member order off its page. Each test signs in and builds its own fixtures, so
 * tests share only the database and the static counter seq.
 */
package nl.evlavel.chyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Question edit, set members, named sets and their headers. */
public class QuestionsTest extends HostTestBase {
	/**
	 * Makes uniq's names differ even when two calls see the same nanoTime; static, so it is shared
	 * by every test in this class.
	 */
	private static int seq;

	private static String uniq(String aPrefix) {
		// Example: prefix "form", a nanoTime ending in 123456789 and seq becoming 1 give
		// "form23456789_1". The helpers find new rows only by these names, so names must not
		// repeat across runs on the same database.
		return aPrefix + System.nanoTime() % 100000000 + "_" + (++seq);
	}

	/** A new DATA form, made as a user makes it; its id. */
	private static String form(Client c) throws Exception {
		String lName = uniq("form");
		c.post("xam.context_addedit", "target", "save", "P_CONTEXT_ID", "", "PARENT_ID", "-1", "CONTEXTTYPE_ID", "1",
				"CONTEXT_NAME", lName);
		// The save's redirect is not parsed; the new id is found by the unique name instead.
		return scalar("select context_id from xam_context where context_name = ?", lName);
	}

	/** A new question added to the form with a display type; its id. */
	private static String question(Client c, String aForm, String aDisplayType) throws Exception {
		String lText = uniq("q");
		// Posting addquestion on the form's dialog creates the question and places it on that
		// form; the unique text is stored as question_name, which is how it is found again.
		c.post("xam.context_addedit", "target", "addquestion", "P_CONTEXT_ID", aForm, "NEW_QUESTION", lText,
				"NEW_DISPLAYTYPE", aDisplayType);
		return scalar("select question_id from xam_question where question_name = ?", lText);
	}

	/** A named set saved through xam.named_sets; the redirect. */
	private static Response namedSet(Client c, String aId, String aName, String aType, String aText) throws Exception {
		// An empty aId adds a set and a known id modifies that set (see
		// namedSetsAddEachTypeModifyAndRefuse); the view and edit context codes are fixed. The
		// Response is returned so callers can check the redirect.
		return c.post("xam.named_sets", "target", "save", "NDS_ID", aId, "NDS_NAME", aName, "NDS_TYPE", aType,
				"NDS_TEXT", aText, "NDS_VIEW_CONTEXT_CODE", "v", "NDS_EDIT_CONTEXT_CODE", "e");
	}

	/** A new SQL named set with this text; its id. */
	private static String sqlSet(Client c, String aText) throws Exception {
		String lName = uniq("nds");
		namedSet(c, "", lName, "1", aText);
		return scalar("select nds_id from xam_named_set where nds_name = ?", lName);
	}

	/**
	 * Adds a header with the same column as display and data field, and returns the newest header
	 * id for that set and field.
	 */
	private static String header(Client c, String aNds, String aHeader, String aField, String aType, String aOrder)
			throws Exception {
		c.post("xam.named_sets_headers_addedit", "target", "CMD_SAVE", "P_ACTION", "add", "P_NDS_ID", aNds,
				"ndsh_header", aHeader, "ndsh_display_field", aField, "ndsh_data_field", aField, "ndsh_data_type", aType,
				"display_order", aOrder);
		// max picks the header just added when the same field was added before, provided ids grow.
		return scalar("select max(ndsh_id) from xam_named_set_header where nds_id = ?::numeric and ndsh_display_field = ?",
				aNds, aField);
	}

	/** The member ids question_define_set lists, in order. */
	private static List<String> members(Client c, String aSet) throws Exception {
		// Splitting on the item opening tag leaves each piece starting with an item's value up to
		// its closing quote.
		String lBody = c.get("xam.question_define_set", "P_QUESTION_ID", aSet).body;
		List<String> r = new ArrayList<>();
		for (String lPart : lBody.split("<item value=\"")) {
			String lId = lPart.substring(0, lPart.indexOf('"'));
			// Only items carrying paddingleft1 count as members; any other item on the page is
			// ignored.
			if (lPart.contains("paddingleft1"))
				r.add(lId);
		}
		return r;
	}

	private static int count(String aText, String aPart) {
		// The limit -1 keeps trailing empty pieces, so the count is right when aPart ends the
		// text: splitting "a x a" on "a" gives three pieces, so the count is 2. quote makes regex
		// characters in aPart literal.
		return aText.split(java.util.regex.Pattern.quote(aPart), -1).length - 1;
	}

	@Test
	public void questionEditStoresTextAnswersCommentAndNamedSet() throws Exception {
		Client c = signIn("admin", "admin123");
		String lForm = form(c);
		// Four questions with different display types, each used by one section below.
		String lOpen = question(c, lForm, "11"), lComment = question(c, lForm, "81");
		String lSingle = question(c, lForm, "51"), lQuery = question(c, lForm, "131");

		Response r = c.post("xam.question_edit", "target", "save", "cmode", "kpwindowoverlay", "QUESTION_ID_F", lOpen,
				"QUESTIONTYPE_F", "1", "QUESTION_TEXT_F", "Full name", "QUESTION_HELP_F", "As in the passport",
				"QUESTION_NAME_F", "fullname");
		// A save under cmode kpwindowoverlay redirects back to the same question's edit page and
		// keeps the cmode.
		assertEquals("cheyenne?cddid=xam.question_edit&P_QUESTION_ID=" + lOpen + "&cmode=kpwindowoverlay", r.location);
		assertEquals("Full name|As in the passport|fullname", scalar(
				"select question_text || '|' || question_help || '|' || question_name from xam_question where question_id = ?::numeric", lOpen));
		String lPage = c.path(r.location).body;
		assertTrue(lPage, lPage.contains("Full name") && lPage.contains("As in the passport") && lPage.contains("fullname"));

		c.post("xam.question_edit", "target", "save", "QUESTION_ID_F", lComment, "QUESTIONTYPE_F", "8",
				"QUESTION_TEXT_F", "Read this first", "QUESTION_NAME_F", "remark");
		// With QUESTIONTYPE_F 8 the column reads back empty and the text goes to the file
		// comment_<id> under the storage.dir property; the edit page then shows it exactly once.
		assertEquals("", scalar("select question_text from xam_question where question_id = ?::numeric", lComment));
		assertEquals("Read this first", Files.readString(Path.of(System.getProperty("storage.dir"), "comment_" + lComment)));
		assertEquals(1, count(c.get("xam.question_edit", "P_QUESTION_ID", lComment).body, "Read this first"));

		String lRed = uniq("red"), lBlue = uniq("blue");
		// Two answers are added one by one; the red one is then deleted by the answer id found
		// from its value, and the blue one must remain.
		for (String lValue : new String[] { lRed, lBlue })
			c.post("xam.question_edit", "target", "saveanswer", "QUESTION_ID_F", lSingle, "QUESTIONTYPE_F", "5",
					"QUESTIONANSWER_VALUE_F", lValue);
		assertTrue(c.get("xam.question_edit", "P_QUESTION_ID", lSingle).body.contains(lRed));
		c.post("xam.question_edit", "target", "deleteanswer", "QUESTION_ID_F", lSingle, "QUESTIONTYPE_F", "5",
				"QUESTIONANSWER", scalar("select questionanswer_id from xam_questionanswer where questionanswer_value = ?", lRed));
		lPage = c.get("xam.question_edit", "P_QUESTION_ID", lSingle).body;
		assertTrue(lPage, lPage.contains(lBlue) && !lPage.contains(lRed));

		String lSet = uniq("set");
		namedSet(c, "", lSet, "1", "select 1 instance_id");
		String lNds = scalar("select nds_id from xam_named_set where nds_name = ?", lSet);
		// Once created, the named set is offered on the query question's edit page as an option
		// labelled with the set's name.
		assertTrue(c.get("xam.question_edit", "P_QUESTION_ID", lQuery).body.contains("label=\"" + lSet + "\""));
		r = c.post("xam.question_edit", "target", "save_close", "cmode", "kpwindowoverlay", "QUESTION_ID_F", lQuery,
				"QUESTIONTYPE_F", "13", "QUESTION_TEXT_F", "Who", "QUESTION_NAME_F", "who", "QUESTION_QUERY", lNds);
		// save_close under the overlay mode redirects to endstream instead of back to the edit
		// page; the chosen set is linked in xam_question_nds.
		assertEquals("cheyenne?cddid=endstream&cmode=kpwindowoverlay", r.location);
		assertEquals(lNds, scalar("select nds_id from xam_question_nds where question_id = ?::numeric", lQuery));
	}

	@Test
	public void questionEditShowsARefusedSave() throws Exception {
		Client c = signIn("admin", "admin123");
		String lOpen = question(c, form(c), "11");
		// questionaddedit refuses a type change of a question on a form (status 3): the error comes back.
		Response r = c.post("xam.question_edit", "target", "save", "QUESTION_ID_F", lOpen, "QUESTIONTYPE_F", "2",
				"QUESTION_TEXT_F", "Age", "QUESTION_NAME_F", "age");
		// The error text comes back URL-encoded in the redirect, with spaces as '+'.
		assertTrue(r.location, r.location.contains("&FEEDBACKERRORTEXT=De+vraag+wordt+al+gebruikt+in+een+formulier"));
	}

	@Test
	public void defineSetAddsMovesAndDetachesMembers() throws Exception {
		Client c = signIn("admin", "admin123");
		// The type-71 question serves as the set; its id is the P_QUESTION_ID of
		// question_define_set.
		String lForm = form(c), lSet = question(c, lForm, "71");
		for (String lText : new String[] { "First name", "Birth date" }) {
			// Member texts end in the set id so they are unique and can be found by question_text;
			// each add redirects back to the set page with an empty cmode.
			Response r = c.post("xam.question_define_set", "target", "addquestion", "P_QUESTION_ID", lSet,
					"NEW_QUESTION", lText + lSet, "NEW_QUESTIONTYPE", "1");
			assertEquals("cheyenne?cddid=xam.question_define_set&P_QUESTION_ID=" + lSet + "&cmode=", r.location);
		}
		String lFirst = scalar("select question_id from xam_question where question_text = ?", "First name" + lSet);
		String lSecond = scalar("select question_id from xam_question where question_text = ?", "Birth date" + lSet);
		assertEquals(List.of(lFirst, lSecond), members(c, lSet));
		// Both members are also placed on the form that holds the set, tagged with set_id.
		assertEquals("2", scalar("select count(*) from xam_context_question where context_id = ?::numeric and set_id = ?::numeric", lForm, lSet));

		// Moving the first member down swaps the two; moving it up restores the order.
		c.post("xam.question_define_set", "target", "question_down", "P_QUESTION_ID", lSet, "QUESTION_ID", lFirst);
		assertEquals(List.of(lSecond, lFirst), members(c, lSet));
		c.post("xam.question_define_set", "target", "question_up", "P_QUESTION_ID", lSet, "QUESTION_ID", lFirst);
		assertEquals(List.of(lFirst, lSecond), members(c, lSet));

		c.post("xam.question_define_set", "target", "detach", "P_QUESTION_ID", lSet, "QUESTION_ID", lFirst);
		assertEquals(List.of(lSecond), members(c, lSet));
		// Detaching drops the member from the list and leaves its set_id empty.
		assertEquals("", scalar("select set_id from xam_question where question_id = ?::numeric", lFirst));
	}

	@Test
	public void namedSetsAddEachTypeModifyAndRefuse() throws Exception {
		Client c = signIn("admin", "admin123");
		// One set for each of the types 1 to 3; each add redirects to the page of its own new id.
		for (String lType : new String[] { "1", "2", "3" }) {
			String lName = uniq("nds");
			Response r = namedSet(c, "", lName, lType, "text " + lType);
			String lId = scalar("select nds_id from xam_named_set where nds_name = ? and nds_type = ?::numeric", lName, lType);
			assertEquals("cheyenne?cddid=xam.named_sets&P_NDS_ID=" + lId, r.location);
		}
		String lName = uniq("nds");
		namedSet(c, "", lName, "1", "select 1 instance_id");
		String lId = scalar("select nds_id from xam_named_set where nds_name = ?", lName);
		// A modify changes name, type and text at once and redirects to the same id.
		Response r = namedSet(c, lId, lName + "b", "3", "http://x/y.json");
		assertEquals("cheyenne?cddid=xam.named_sets&P_NDS_ID=" + lId, r.location);
		assertEquals(lName + "b|3|http://x/y.json", scalar(
				"select nds_name || '|' || nds_type || '|' || nds_text from xam_named_set where nds_id = ?::numeric", lId));
		assertTrue(c.path(r.location).body.contains(lName + "b"));

		r = namedSet(c, "", lName + "b", "1", "select 2 instance_id");
		// Adding a new set under a name already in use is refused with error 2 and no id, and the
		// page then shows the FDBACK_ERROR element.
		assertEquals("cheyenne?cddid=xam.named_sets&P_NDS_ID=&FEEDBACK_ERROR=2", r.location);
		assertTrue(c.path(r.location).body.contains("id=\"FDBACK_ERROR\""));
	}

	@Test
	public void namedSetsListNamesTheTypeOfAUrlSet() throws Exception {
		Client c = signIn("admin", "admin123");
		String lName = uniq("nds");
		String lList = c.path(namedSet(c, "", lName, "3", "http://x/y.json").location).body;
		// The list puts the set's name and JSON, the label for type 3, in adjacent label elements;
		// the exact newlines are matched.
		assertTrue(lList, lList.contains(lName + "\n</label>\n<label>\nJSON\n</label>"));
	}

	@Test
	public void headersAddEditDelete() throws Exception {
		Client c = signIn("admin", "admin123");
		String lNds = sqlSet(c, "select 1 instance_id, 'a' name");
		String lMain = header(c, lNds, "Name", "name", "varchar", "1");
		String lId = header(c, lNds, "", "instance_id", "numeric", "2");
		assertEquals("2", scalar("select count(*) from xam_named_set_header where nds_id = ?::numeric", lNds));

		// The data field can be an expression such as upper(name), apart from the display field;
		// this save under the overlay mode redirects to endstream.
		Response r = c.post("xam.named_sets_headers_addedit", "target", "CMD_SAVE", "P_ACTION", "edit", "P_NDSH_ID", lMain,
				"cmode", "kpwindowoverlay", "ndsh_header", "Full name", "ndsh_display_field", "name",
				"ndsh_data_field", "upper(name)", "ndsh_data_type", "varchar", "display_order", "1");
		assertEquals("cheyenne?cddid=endstream&cmode=kpwindowoverlay", r.location);
		assertEquals("Full name|upper(name)", scalar(
				"select ndsh_header || '|' || ndsh_data_field from xam_named_set_header where ndsh_id = ?::numeric", lMain));

		c.post("xam.named_sets_headers_addedit", "target", "CMD_DEL", "P_ACTION", "delete", "P_NDSH_ID", lId);
		assertEquals("1", scalar("select count(*) from xam_named_set_header where nds_id = ?::numeric", lNds));
	}

	@Test
	public void headersListInDisplayOrderWithLinks() throws Exception {
		Client c = signIn("admin", "admin123");
		String lNds = sqlSet(c, "select 1 instance_id");
		String lSecond = header(c, lNds, "Second", "b", "varchar", "2");
		// Headers are added in reverse display order, so the list below must follow display_order
		// rather than insertion order.
		String lFirst = header(c, lNds, "First", "a", "varchar", "1");
		String lBody = c.get("xam.named_sets_headers_list", "P_NDS_ID", lNds).body;
		// The check that First is found is needed because a missing text gives -1, which would
		// pass the order test.
		assertTrue(lBody, lBody.indexOf("First") < lBody.indexOf("Second") && lBody.indexOf("First") > 0);
		// Each header row links to its edit and delete actions, with &amp; as the separator; the
		// set has one add link.
		for (String lId : new String[] { lFirst, lSecond })
			for (String lAction : new String[] { "edit", "delete" })
				assertTrue(lBody, lBody.contains("xam.named_sets_headers_addedit&amp;P_NDSH_ID=" + lId + "&amp;P_ACTION=" + lAction));
		assertTrue(lBody.contains("xam.named_sets_headers_addedit&amp;P_NDS_ID=" + lNds + "&amp;P_ACTION=add"));
	}

	/** A SQL set's rows follow its headers (casts, order), its $1..$3 and the search; other types give none. */
	@Test
	public void namedSetListValuesAndLabelFollowTheSet() throws Exception {
		Client c = signIn("admin", "admin123");
		String lForm = form(c), lQuestion = question(c, lForm, "131");
		// The query's parameters: $1 is an id to leave out (null leaves none out), and $2 and $3
		// are appended to each name.
		String lNds = sqlSet(c, "select v.id as instance_id, 'Pérson ' || v.id || '/' || $2 || $3 as name, v.id * 10 as nr"
				+ " from (values (1), (2), (3)) v(id) where $1 is null or v.id <> $1");
		// Headers get display orders 3, 2, 1, so the ct column list below (name, nr, instance_id)
		// follows display order with each header's data type.
		header(c, lNds, "", "instance_id", "numeric", "3");
		header(c, lNds, "Nr", "nr", "varchar", "2");
		header(c, lNds, "Name", "name", "varchar", "1");
		c.post("xam.question_edit", "target", "save", "QUESTION_ID_F", lQuestion, "QUESTIONTYPE_F", "13",
				"QUESTION_TEXT_F", "Who", "QUESTION_NAME_F", "who", "QUESTION_QUERY", lNds);

		String lList = "SELECT ct.* ,COUNT (*) OVER () countall FROM xam_named_sets.list(kp_util.sanatizenumber(?),"
				+ "kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),?,?) AS ct(name varchar, nr varchar, instance_id numeric)"
				+ " ORDER BY instance_id";
		try (Connection lDb = db(); var s = lDb.prepareStatement(lList)) {
			// Each case gives the second list argument, the search text, the expected row count
			// and the expected last row as name|nr|instance_id|countall. Case one leaves out id 2,
			// keeping rows 1 and 3, with "11" and "nl" filling $2 and $3 in the last row's name,
			// "Pérson 3/11nl". Case two's empty second argument leaves nothing out, and the search
			// keeps only row 2.
			Object[][] lCases = { { "2", "", 2, "Pérson 3/11nl|30|3|2" }, { "", "person 2", 1, "Pérson 2/11nl|20|2|1" } };
			for (Object[] lCase : lCases) {
				s.setString(1, lNds);
				s.setString(2, (String) lCase[0]);
				s.setString(3, "11");
				s.setString(4, "nl");
				s.setString(5, (String) lCase[1]);
				try (ResultSet r = s.executeQuery()) {
					String lLast = "";
					int lRows = 0;
					while (r.next()) {
						lRows++;
						// The fourth column is countall from COUNT(*) OVER (), so it equals the
						// number of rows returned.
						lLast = r.getString(1) + "|" + r.getString(2) + "|" + r.getString(3) + "|" + r.getString(4);
					}
					assertEquals(lCase[2], lRows);
					assertEquals(lCase[3], lLast);
				}
			}
		}
		// get_label fills $2 with 11 and $3 with 'en' and returns the name of instance 2.
		assertEquals("Pérson 2/11en", scalar("select label from xam_named_sets.get_label(?::numeric, null, 11, 'en', 2)", lQuestion));
		String lAlert = c.get("xam.context_alert_addedit", "P_CONTEXT_ID", lForm, "SEL_QUESTION", lQuestion).body;
		// On the alert page, the question's choices carry labels built with 0 and nl in place of
		// $2 and $3, and no option has the value 0.
		assertTrue(lAlert, lAlert.contains("<item value=\"2\" label=\"Pérson 2/0nl\">"));
		assertFalse(lAlert, lAlert.contains("<item value=\"0\""));

		// Once the set is turned into type 2, getvalues and list return no rows for it.
		namedSet(c, lNds, uniq("nds"), "2", "/some/address");
		assertEquals("0", scalar("select count(*) from xam_named_sets.getvalues(?::numeric, null, 11, 'nl')", lQuestion));
		try (Connection lDb = db(); Statement s = lDb.createStatement();
				ResultSet r = s.executeQuery("select * from xam_named_sets.list(" + lNds
						+ ", null, 11, 'nl', null) as ct(name varchar, nr varchar, instance_id numeric)")) {
			assertFalse(r.next());
		}
	}

	/** Refused named sets: no name, a name taken by another set on modify; nothing is stored. */
	@Test
	public void namedSetRefusalsStoreNothing() throws Exception {
		Client c = signIn("admin", "admin123");
		// An empty name is refused with error 1, and the redirect carries no id.
		assertEquals("cheyenne?cddid=xam.named_sets&P_NDS_ID=&FEEDBACK_ERROR=1", namedSet(c, "", "", "1", "select 1").location);
		String lTaken = uniq("nds");
		namedSet(c, "", lTaken, "1", "select 1 instance_id");
		String lId = sqlSet(c, "select 1 instance_id");
		// Renaming to a name held by another set is refused with error 2; type and text stay as
		// they were.
		assertEquals("cheyenne?cddid=xam.named_sets&P_NDS_ID=" + lId + "&FEEDBACK_ERROR=2",
				namedSet(c, lId, lTaken, "2", "x").location);
		assertEquals("1|select 1 instance_id", scalar(
				"select nds_type || '|' || nds_text from xam_named_set where nds_id = ?::numeric", lId));
		// A direct call to the modify function with type 7 answers status 3.
		assertEquals("3", scalar("select xam_named_sets.modify(?::numeric, 'n', 't', 7, null, null)", lId));
	}

	/** Members go to every form that holds the set, at the set's place; a detach closes the gap for later moves. */
	@Test
	public void membersFollowTheSetInEveryFormAndDetachClosesTheGap() throws Exception {
		Client c = signIn("admin", "admin123");
		String lForm = form(c), lSet = question(c, lForm, "71");
		// Each form gets a plain question, and the set is added to the second form after that
		// question, so the set sits at a different place in each form.
		question(c, lForm, "11");
		String lOther = form(c);
		question(c, lOther, "11");
		c.post("xam.context_addedit", "target", "addquestion", "P_CONTEXT_ID", lOther, "NEW_QUESTION", "x",
				"NEW_QUESTION_id", lSet);
		List<String> lIds = new ArrayList<>();
		// Members are added only after the set is on both forms, so adding a member must reach
		// every form that holds the set.
		for (int i = 0; i < 3; i++) {
			String lText = uniq("m");
			c.post("xam.question_define_set", "target", "addquestion", "P_QUESTION_ID", lSet, "NEW_QUESTION", lText,
					"NEW_QUESTIONTYPE", "2");
			lIds.add(scalar("select question_id from xam_question where question_name = ?", lText));
		}
		// In each form the members must have set_order 1, 2, 3 in order of creation, carry display
		// type 21 and share the set's own display_order.
		for (String lCtx : new String[] { lForm, lOther })
			assertEquals("1,2,3|" + String.join(",", lIds), scalar("select string_agg(m.set_order::text, ',' order by m.set_order)"
					+ " || '|' || string_agg(m.question_id::text, ',' order by m.set_order) from xam_context_question m"
					+ " join xam_context_question s on s.context_id = m.context_id and s.question_id = m.set_id"
					+ " and s.display_order = m.display_order and m.displaytype_id = 21"
					+ " where m.context_id = ?::numeric and m.set_id = ?::numeric", lCtx, lSet));

		// After the middle member is detached, orders 1 and 3 close to 1 and 2; moving the last
		// member up then gives it 1 and the first member 2. Ordered by question_id, which is taken
		// to grow in creation order, that reads "2,1".
		c.post("xam.question_define_set", "target", "detach", "P_QUESTION_ID", lSet, "QUESTION_ID", lIds.get(1));
		c.post("xam.question_define_set", "target", "question_up", "P_QUESTION_ID", lSet, "QUESTION_ID", lIds.get(2));
		assertEquals(List.of(lIds.get(2), lIds.get(0)), members(c, lSet));
		assertEquals("2,1", scalar("select string_agg(set_order::text, ',' order by question_id) from xam_context_question"
				+ " where context_id = ?::numeric and set_id = ?::numeric", lOther, lSet));
	}
}
