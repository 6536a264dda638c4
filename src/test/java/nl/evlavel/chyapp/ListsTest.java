/*
 * Exercises the list pages of the host end to end, from creating forms to reading the printed
 * rows. The form helper builds a DATA form with a LIST child through the database functions, add
 * posts instances through the add/edit page as a signed-in user, and rows turns the returned
 * markup into comparable "value|label|label" strings. Most tests give their forms a clock-based
 * code so runs see only their own instances. A form must exist before add posts against it, and
 * the question ids in the array it returns are the field keys for posting and the columns for
 * reading.
 */
package nl.evlavel.chyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** xam.task_list, xam.instance_list, xam.json.instance_list and xam.instance_listblock through the host. */
public class ListsTest extends HostTestBase {

	/**
	 * Draws the next value of the named sequence. The name is spliced into the SQL text, so it
	 * must be a plain sequence name. The task-list test uses it to know its keys before inserting
	 * rows by hand.
	 */
	private static String id(String aSequence) throws Exception {
		return scalar("select nextval('" + aSequence + "')");
	}

	/**
	 * Runs the statements in the given order on one connection and one statement, closing both
	 * together. If one statement throws, the statements after it are not run.
	 */
	private static void exec(String... aSql) throws Exception {
		try (Connection c = db(); Statement s = c.createStatement()) {
			for (String lSql : aSql)
				s.execute(lSql);
		}
	}

	/** A DATA form (Naam open, Bedrag currency, Datum date) with a LIST child of the same questions: {data, list, q...}. */
	private static String[] form(String aCode) throws Exception {
		// The three questions get question types 1, 2, 3 and display types 11, 22, 31 in that
		// order. The result is {data, list, Naam, Bedrag, Datum}.
		return form(aCode, new String[] { "Naam", "Bedrag", "Datum" }, new int[] { 1, 2, 3 }, new int[] { 11, 22, 31 });
	}

	/** A DATA form with the given questions (name, question type, display type) and a LIST child of the same questions. */
	private static String[] form(String aCode, String[] aNames, int[] aTypes, int[] aDisplayTypes) throws Exception {
		// Creates the DATA context without a parent. The code is quoted straight into the SQL, so
		// it must not contain a single quote.
		String d = scalar("select o_context_id from xam_contexts.context_addedit(null, null, 1, 'Form " + aCode + "', '"
				+ aCode + "', null, null)");
		// The LIST context takes d as its parent and the code plus "L" as its own code.
		String l = scalar("select o_context_id from xam_contexts.context_addedit(null, " + d + ", 2, 'Lijst " + aCode
				+ "', '" + aCode + "L', null, null)");
		// Result layout: r[0] is the data context, r[1] the list context, and r[2 + i] the
		// question id of aNames[i]. Callers use this offset, so f[3] is the second question.
		String[] r = new String[2 + aNames.length];
		r[0] = d;
		r[1] = l;
		for (int i = 0; i < aNames.length; i++)
			r[2 + i] = question(aNames[i], aTypes[i]);
		// Every question is attached to both contexts with the same display type, so the list
		// shows the columns the form saves. aNames, aTypes and aDisplayTypes must have equal
		// lengths.
		for (String ctx : new String[] { d, l })
			for (int i = 0; i < aNames.length; i++)
				scalar("select xam_contexts.context_question_attach(" + ctx + ", " + r[2 + i] + ", " + aDisplayTypes[i]
						+ ", null, '', 0, null, null)");
		scalar("select xam_contexts.default_addedit(" + d + ", 2, " + l + ")");
		return r;
	}

	/**
	 * Passes aText for both text arguments and returns the new question's id from o_new_id.
	 */
	private static String question(String aText, int aType) throws Exception {
		return scalar("select o_new_id from xam_questions.questionaddedit(null, '" + aText + "', '', '" + aText + "', "
				+ aType + ", '', null, null)");
	}

	/** Adds an instance through xam.instance_addedit (save, FORM_F fields) and returns its id. */
	private static String add(Client c, String[] aForm, String aParent, String[] aValues, String... aMore) throws Exception {
		// Posts to the save target as an add. P_INSTANCE_ID carries the parent instance, and ""
		// makes a top-level instance.
		List<String> p = new ArrayList<>(List.of("target", "save", "ACTION_F", "add", "P_CONTEXT_ID", aForm[0],
				"P_INSTANCE_ID", aParent));
		for (int i = 0; i < aValues.length; i++) {
			// Each field is named "N0_<data context>-<question>" and is posted twice: once as a
			// FORM_F entry, then with its value. Values map to questions by position, so passing
			// fewer values leaves the later questions unposted. The json test relies on this for
			// Kind B.
			String field = "N0_" + aForm[0] + "-" + aForm[2 + i];
			p.addAll(List.of("FORM_F", field, field, aValues[i]));
		}
		// Appends extra raw name/value pairs after the fields, for example the STORAGE_F pair in
		// the json test.
		p.addAll(List.of(aMore));
		// A 302 redirect is the sign that the save was accepted.
		assertEquals(302, c.post("xam.instance_addedit", p.toArray(new String[0])).status);
		// Takes the new id as the highest instance_id of the data context. This holds only while
		// ids grow and no other instance of this context is added at the same time.
		return scalar("select max(instance_id) from xam_instance where context_id = " + aForm[0]);
	}

	/** The rows of a list: per item its value and its label texts joined by "|". */
	private static List<String> rows(String aBody) {
		List<String> r = new ArrayList<>();
		// DOTALL lets an item span lines. Each match runs from one item's value attribute up to
		// the first <controls> after it, so an item with no later <controls> yields no row.
		Matcher m = Pattern.compile("<item value=\"([^\"]*)\"[^>]*>(.*?)<controls>", Pattern.DOTALL).matcher(aBody);
		while (m.find()) {
			StringBuilder b = new StringBuilder(m.group(1));
			// Only labels whose text sits on its own line between newlines are caught. An empty
			// label still adds a "|". Example: Piet Claes with no date reads "id|Piet
			// Claes|7.00|".
			Matcher l = Pattern.compile("<label[^>]*>\n(.*?)\n</label>", Pattern.DOTALL).matcher(m.group(2));
			while (l.find())
				b.append('|').append(l.group(1));
			r.add(b.toString());
		}
		return r;
	}

	@Test
	public void instanceListPagesSortsSearchesHidesAndReadsNamedSetsAndAddresses() throws Exception {
		// The clock-based code gives each run fresh contexts, so the counts below see only this
		// run's six instances.
		String code = "LST" + System.nanoTime() % 100000;
		String[] f = form(code);
		Client c = signIn("user", "user123");
		String[][] data = { { "Zoë Aalders", "1250.5", "03-02-2024" }, { "José Bakker", "99", "15-01-2024" },
				{ "Piet Claes", "7", "" }, { "Anna Dijk", "300", "01-12-2023" }, { "Bram Eck", "42", "20-06-2024" },
				{ "Carla Fos", "5000", "11-11-2024" } };
		String[] ids = new String[data.length];
		for (int i = 0; i < data.length; i++)
			ids[i] = add(c, f, "", data[i]);

		// With five per page, the first page holds five rows in name order from Anna to Piet.
		// Amounts come back with two decimals, so "99" reads "99.00" and "1250.5" reads "1250.50".
		List<String> page1 = rows(c.get("xam.instance_list", "P_CONTEXT_ID", f[1], "ITEMS_PER_PAGE", "5").body);
		assertEquals(List.of(ids[3] + "|Anna Dijk|300.00|01-12-2023", ids[4] + "|Bram Eck|42.00|20-06-2024",
				ids[5] + "|Carla Fos|5000.00|11-11-2024", ids[1] + "|José Bakker|99.00|15-01-2024",
				ids[2] + "|Piet Claes|7.00|"), page1);
		// Page 2 holds only the sixth row, Zoë. The pager text confirms this as item 6 of 6.
		String body2 = c.get("xam.instance_list", "P_CONTEXT_ID", f[1], "ITEMS_PER_PAGE", "5", "PAGE_INDEX", "2").body;
		assertEquals(List.of(ids[0] + "|Zoë Aalders|1250.50|03-02-2024"), rows(body2));
		assertTrue(body2, body2.contains("6-6 van 6 totaal"));

		// SORT passes an SQL order expression over the second column's value. Through
		// sanatizenumber it orders numerically, so 5000 comes before 1250.5, and two per page
		// keeps just those two.
		List<String> bySum = rows(c.get("xam.instance_list", "P_CONTEXT_ID", f[1], "ITEMS_PER_PAGE", "2",
				"SORT", "kp_util.sanatizenumber(c2_val) desc").body);
		assertEquals(List.of(ids[5] + "|Carla Fos|5000.00|11-11-2024", ids[0] + "|Zoë Aalders|1250.50|03-02-2024"), bySum);

		// A search post answers with a redirect, so the location is fetched to get the filtered
		// list. "jose" must find "José" and, through P_SEARCH, "zoe" must find "Zoë".
		Response r = c.post("xam.instance_list", "target", "search", "F_SEARCH", "jose", "P_CONTEXT_ID", f[1]);
		assertEquals(List.of(ids[1] + "|José Bakker|99.00|15-01-2024"), rows(c.path(r.location).body));
		assertEquals(List.of(ids[0] + "|Zoë Aalders|1250.50|03-02-2024"),
				rows(c.get("xam.instance_list", "P_CONTEXT_ID", f[1], "P_SEARCH", "zoe").body));

		// After hiding Anna, the plain list still has six rows. Only P_HIDE=true drops her,
		// leaving five.
		assertEquals(302, c.post("xam.instance_hide", "target", "delete", "P_INSTANCE_ID", ids[3]).status);
		assertEquals(6, rows(c.get("xam.instance_list", "P_CONTEXT_ID", f[1], "ITEMS_PER_PAGE", "10").body).size());
		List<String> shown = rows(c.get("xam.instance_list", "P_CONTEXT_ID", f[1], "ITEMS_PER_PAGE", "10", "P_HIDE", "true").body);
		assertEquals(5, shown.size());
		assertFalse(shown.toString(), shown.toString().contains("Anna"));

		// The named set's query pairs each instance of this data context with its Naam answer. It
		// is stored through xam_named_sets.add and its columns are described by the header rows
		// inserted next.
		String nds = scalar("select o_id from xam_named_sets.add('Set " + code + "', 'select i.instance_id, ia.answer_text naam"
				+ " from xam_instance i join xam_intake_answer_actual ia on ia.instance_id = i.instance_id and ia.question_id = "
				+ f[2] + " where i.context_id = " + f[0] + "', 1, null, null)");
		exec("insert into xam_named_set_header (nds_id, ndsh_header, ndsh_display_field, ndsh_data_type, ndsh_data_field,"
				+ " display_order) values (" + nds + ", 'Naam', 'naam', 'varchar', 'naam', 1),"
				+ " (" + nds + ", null, 'instance_id', 'numeric', 'instance_id', 2)");
		String ndsList = c.get("xam.instance_list", "P_NDS_ID", nds, "P_CONTEXT_ID", f[1], "ITEMS_PER_PAGE", "2").body;
		// Rows from a named set carry the name as the item value, so each reads "name|name". The
		// first two are shown by name order.
		assertEquals(List.of("Anna Dijk|Anna Dijk", "Bram Eck|Bram Eck"), rows(ndsList));
		// The page prints the set id in a P_NDS_ID content field, so posts from the page keep
		// working on the set.
		assertTrue(ndsList, ndsList.contains("id=\"P_NDS_ID\">\n<content>\n" + nds + "\n"));
		// A search within a named set filters on the naam column: "bram" leaves only Bram Eck.
		r = c.post("xam.instance_list", "target", "search", "F_SEARCH", "bram", "P_NDS_ID", nds, "P_CONTEXT_ID", f[1], "SORT", "naam");
		assertEquals(List.of("Bram Eck|Bram Eck"), rows(c.path(r.location).body));

		// P_XAM_ADDRESS names the form by its code, with the placeholder $P_INSTANCE_ID$ in the
		// path. Page 2 at two per page gives items 3 and 4 in name order, Carla and José, shown as
		// "3-4 van 6 totaal".
		String byAddress = c.get("xam.instance_list", "P_XAM_ADDRESS", code + "/$P_INSTANCE_ID$", "ITEMS_PER_PAGE", "2",
				"PAGE_INDEX", "2").body;
		assertEquals(List.of(ids[5] + "|Carla Fos|5000.00|11-11-2024", ids[1] + "|José Bakker|99.00|15-01-2024"),
				rows(byAddress));
		assertTrue(byAddress, byAddress.contains("3-4 van 6 totaal"));
		assertEquals(List.of(ids[0] + "|Zoë Aalders|1250.50|03-02-2024"), rows(c.get("xam.instance_list",
				"P_XAM_ADDRESS", code, "P_SEARCH", "zoe", "SORT", "c2_val desc").body));
		// The redirect after a search must keep P_XAM_ADDRESS, or the next page would lose the
		// form.
		r = c.post("xam.instance_list", "target", "search", "F_SEARCH", "zoe", "P_XAM_ADDRESS", code, "P_CONTEXT_ID", f[0]);
		assertTrue(r.location, r.location.contains("&P_XAM_ADDRESS=" + code));

		// a question translated into two languages still fills one column
		scalar("select xam_questions.question_savelang(" + f[2] + ", 'nl', 'Naam', 'Naam', '') + xam_questions"
				+ ".question_savelang(" + f[2] + ", 'en', 'Name', 'Name', '')");
		// One row per page keeps only Anna. Her row must still have exactly three labels after
		// both translations are saved.
		assertEquals(List.of(ids[3] + "|Anna Dijk|300.00|01-12-2023"),
				rows(c.get("xam.instance_list", "P_CONTEXT_ID", f[1], "ITEMS_PER_PAGE", "1").body));
	}

	@Test
	public void listBlockShowsTheChildrenWithLinksAndColorState() throws Exception {
		String code = "LSB" + System.nanoTime() % 100000;
		// Builds two separate forms: parentForm holds the parents, and f holds the children listed
		// in the block.
		String[] parentForm = form(code + "P"), f = form(code);
		// Tags the child form's Bedrag question (f[3]) as color_state. The expected classes below,
		// "error" for 1 and "normal" for 3, depend on this tag.
		scalar("select xam_contexts.context_question_set_tag(" + f[0] + ", " + f[3] + ", 'color_state')");
		Client c = signIn("user", "user123");
		// A parent is posted with one value, so only its Naam is filled.
		String parent = add(c, parentForm, "", new String[] { "Ouder" }), other = add(c, parentForm, "", new String[] { "Ander" });
		String a = add(c, f, parent, new String[] { "Kind A", "1", "02-02-2024" });
		String b = add(c, f, parent, new String[] { "Kind B", "3", "" });
		// Kind C hangs under another parent and must not show up in the block for parent.
		add(c, f, other, new String[] { "Kind C", "2", "" });

		String body = c.get("xam.instance_listblock", "P_CONTEXT_ID", f[1], "P_INSTANCE_ID", parent).body;
		// Counts the grids as occurrences of "<grid header=", which is the split length minus one:
		// one grid per child, so two.
		assertEquals(body, 2, body.split("<grid header=").length - 1);
		assertFalse(body, body.contains("Kind C"));
		// Each row holds the child id, its name, the expected color class and the printed amount.
		for (String[] child : new String[][] { { a, "Kind A", "error", "1.00" }, { b, "Kind B", "normal", "3.00" } }) {
			// The edit link opens the child's data form (f[0]) on the child. The view link uses
			// the same URL plus P_READONLY=true.
			String link = "xam.instance_addedit&amp;P_CONTEXT_ID=" + f[0] + "&amp;P_INSTANCE_ID=" + child[0] + "&amp;P_NAV_ID=";
			assertTrue(body, body.contains("<grid header=\"" + child[1] + "\">\n<controls>\n<edit_link target=\"\" detailscall=\"cheyenne?cddid=" + link + "\">"));
			assertTrue(body, body.contains("<view_link target=\"\" detailscall=\"cheyenne?cddid=" + link + "&amp;P_READONLY=true\">"));
			assertTrue(body, body.contains("<item value=\"" + child[0] + "_c2\" class=\"" + child[2] + "\">\n<label class=\"questiontextlabel\">\nBedrag\n</label>\n<label class=\"questionanswer\">\n" + child[3] + "\n"));
		}
		// The button label counts the children: "Alle 2".
		assertTrue(body, body.contains("button_label=\"Alle 2\""));

		// an address with the parent: its live children only; a deleted instance cannot be deleted again
		assertEquals("0", scalar("select xam_instances.instance_delete(" + b + ", 13)"));
		assertEquals("4", scalar("select xam_instances.instance_delete(" + b + ", 13)"));
		// With b deleted, the block addressed by form code under the same parent shows only Kind
		// A, still with the class "error".
		body = c.get("xam.instance_listblock", "P_XAM_ADDRESS", code + "/$P_INSTANCE_ID$", "P_INSTANCE_ID", parent).body;
		assertEquals(body, 1, body.split("<grid header=").length - 1);
		assertTrue(body, body.contains("<grid header=\"Kind A\">") && body.contains("<item value=\"" + a + "_c2\" class=\"error\">"));
	}

	@Test
	public void jsonListPrintsTheChildrenAndSavesAnInlineAddEditAndDelete() throws Exception {
		String code = "LSJ" + System.nanoTime() % 100000;
		// Copies the five ids into a six-slot array. The last slot takes a fourth question of type
		// 4, attached to both contexts with display type 41.
		String[] parentForm = form(code + "P"), f = Arrays.copyOf(form(code), 6);
		f[5] = question("Notitie", 4);
		for (String ctx : new String[] { f[0], f[1] })
			scalar("select xam_contexts.context_question_attach(" + ctx + ", " + f[5] + ", 41, null, '', 0, null, null)");
		Client c = signIn("user", "user123");
		// The document id from get_next_docid links the Notitie answer to its text. The answer is
		// posted as "<doc>^^Notitie A", and the STORAGE_F pair maps doc to "Lange tekst A", which
		// the listing then prints as the value of f[5].
		String parent = add(c, parentForm, "", new String[] { "Ouder" }), doc = scalar("select gen_documents.get_next_docid()");
		String a = add(c, f, parent, new String[] { "Kind A", "1", "02-02-2024", doc + "^^Notitie A" }, "STORAGE_F", doc,
				doc, "Lange tekst A");
		// Only Naam and Bedrag are posted for Kind B.
		String b = add(c, f, parent, new String[] { "Kind B", "3" });

		String body = c.get("xam.json.instance_list", "P_CONTEXT_ID", f[1], "P_INSTANCE_ID", parent).body;
		assertTrue(body, body.contains("<attrs question_id=\"" + f[3] + "\" question_text=\"Bedrag\" question_type=\"number\""));
		// Splitting on "<instances " leaves a leading chunk plus one chunk per instance. Three
		// chunks means two children, listed a first, then b.
		String[] instances = body.split("<instances ");
		assertEquals(body, 3, instances.length);
		assertTrue(body, instances[1].startsWith("instance_id=\"" + a + "\"") && instances[2].startsWith("instance_id=\"" + b + "\""));
		for (String[] v : new String[][] { { f[2], "Kind A" }, { f[3], "1.00" }, { f[4], "02-02-2024" }, { f[5], "Lange tekst A" } })
			assertTrue(body, instances[1].contains("<attrs question_id=\"" + v[0] + "\" value=\"" + v[1] + "\""));
		// Without P_INSTANCE_ID, the parent form's list context prints top-level instances such as
		// parent.
		String top = c.get("xam.json.instance_list", "P_CONTEXT_ID", parentForm[1]).body;
		assertTrue(top, top.contains("<instances instance_id=\"" + parent + "\"") && top.contains("value=\"Ouder\""));

		// Existing instances use fields "F_<instance>-<question>", and new ones use
		// "F_N-<question>". P_ACTION picks add or edit, and a deleted element names an instance to
		// delete.
		String field = "F_" + a + "-";
		Response r = c.post("xam.json.instance_list", "target", "save", "P_CONTEXT_ID", f[1], "P_INSTANCE_ID", parent, "xp",
				"<doc><instances P_INSTANCE_ID=\"\" P_CONTEXT_ID=\"" + f[1] + "\" P_ACTION=\"add\" F_N-" + f[2] + "=\"Hooi\" F_N-"
				+ f[3] + "=\"2.75\" F_N-" + f[4] + "=\"08-08-2008\"/><instances P_INSTANCE_ID=\"" + a
				+ "\" P_CONTEXT_ID=\"" + f[1] + "\" P_ACTION=\"edit\" " + field + f[2] + "=\"Kind A2\" " + field + f[3]
				+ "=\"12\" " + field + f[4] + "=\"05-05-2024\" " + field + f[5] + "=\"" + doc + "^^Notitie A\"/>"
				+ "<deleted P_INSTANCE_ID=\"" + b + "\"/></doc>");
		// The save answers 200 with the refreshed list in its body, which must equal a fresh GET.
		assertEquals(200, r.status);
		assertEquals("1", scalar("select deleted from xam_instance where instance_id = " + b));
		body = c.get("xam.json.instance_list", "P_CONTEXT_ID", f[1], "P_INSTANCE_ID", parent).body;
		assertEquals(body, r.body);
		// Still two instances: Kind B is gone and Hooi was added. Kind A keeps its long text
		// because the edit reposts the same document reference.
		assertEquals(body, 3, body.split("<instances ").length);
		for (String[] v : new String[][] { { f[2], "Kind A2" }, { f[3], "12.00" }, { f[4], "05-05-2024" }, { f[5], "Lange tekst A" },
				{ f[2], "Hooi" }, { f[3], "2.75" }, { f[4], "08-08-2008" } })
			assertTrue(body, body.contains("<attrs question_id=\"" + v[0] + "\" value=\"" + v[1] + "\""));
	}

	@Test
	public void taskListShowsTheUsersOpenTasksOldestFirstPaged() throws Exception {
		// Reserves all keys from their sequences so the rows below can refer to each other.
		String ctx = id("xam_seq_context_id"), q = id("xam_seq_question_id"), inst = id("xam_seq_instance_id"),
				job = id("xam_seq_jobdef_id"), state = id("xam_seq_state_id");
		exec("insert into xam_context (context_id, contexttype_id, context_name) values (" + ctx + ", 1, 'Dossier TL')",
				"insert into xam_question (question_id, questiontype_id, question_text) values (" + q + ", 1, 'Naam')",
				"insert into xam_context_question (context_id, question_id, displaytype_id, display_order, dashboard_order)"
						+ " values (" + ctx + ", " + q + ", 11, 1, 1)",
				"insert into xam_instance (instance_id, context_id, parent_id, deleted, full_path, parent_path) values ("
						+ inst + ", " + ctx + ", null, 0, array[" + inst + "], '{}')",
				"insert into xam_intake_answer_actual (instance_id, context_id, question_id, questiontype_id, answer_text)"
						+ " values (" + inst + ", " + ctx + ", " + q + ", 1, 'Jansen')",
				"insert into xam_jobdef (jobdef_id, job_name) values (" + job + ", 'Beoordelen TL')",
				"insert into xam_sequence_state (state_id, instance_id) values (" + state + ", " + inst + ")",
				// user 13 (group 3): own new task, group task started, own closed task; docent's task
				"insert into xam_task (jobdef_id, state_id, role_id, user_id, active_date, has_seen) values"
						+ " (" + job + ", " + state + ", null, 13, '2024-02-01 10:00', 3),"
						+ " (" + job + ", " + state + ", 3, null, '2024-01-01 09:00', 0),"
						+ " (" + job + ", " + state + ", null, 13, '2024-01-15 09:00', 1),"
						+ " (" + job + ", " + state + ", 4, 14, '2024-01-20 09:00', 0)");
		Client c = signIn("user", "user123");
		// Of the four tasks inserted, exactly two are shown to this user. The absence of the
		// 15-01-2024 and 20-01-2024 dates proves the other two are left out.
		String all = c.get("xam.task_list", "P_INSTANCE_ID", inst).body;
		assertEquals(all, 2, all.split("<item ").length - 1);
		// Dates print as dd-mm-yyyy hh:mm:ss. The January task must come before the February one,
		// which shows the list runs oldest first.
		int first = all.indexOf("01-01-2024 09:00:00"), second = all.indexOf("01-02-2024 10:00:00");
		assertTrue(all, first > 0 && second > first);
		assertTrue(all, all.contains("Beoordelen TL") && all.contains("Dossier TL - Jansen"));
		// "Nieuw" must fall between the two dates and "Gestart" after the second, tying each state
		// to its own task.
		assertTrue(all, all.indexOf("Nieuw") > first && all.indexOf("Nieuw") < second && all.lastIndexOf("Gestart") > second);
		assertFalse(all, all.contains("15-01-2024") || all.contains("20-01-2024"));
		assertTrue(all, all.contains("&amp;P_INSTANCE_ID=" + inst + "&amp;"));

		// With one item per page, page 2 holds only the later task.
		String page2 = c.get("xam.task_list", "P_INSTANCE_ID", inst, "ITEMS_PER_PAGE", "1", "PAGE_INDEX", "2").body;
		assertEquals(page2, 1, page2.split("<item ").length - 1);
		assertTrue(page2, page2.contains("01-02-2024 10:00:00") && page2.contains("Gestart"));
		// The docent account is refused this page with 403.
		assertEquals(403, signIn("docent", "docent123").get("xam.task_list").status);
	}

	@Test
	public void multiSelAnswerFillsOneColumnOfTheList() throws Exception {
		String[] f = form("MS", new String[] { "Naam", "Kleur", "Code" }, new int[] { 1, 6, 1 }, new int[] { 11, 61, 11 });
		// Adds two answer options for Kleur (f[3]). Their ids joined by commas are posted as the
		// answer, and the list prints the option values joined by ", " in option order.
		exec("insert into xam_questionanswer (question_id, questionanswer_value, questionanswer_order) values ("
				+ f[3] + ", 'Rood', 1), (" + f[3] + ", 'Blauw', 2)");
		String lOptions = scalar("select string_agg(to_char(questionanswer_id), ',') from xam_questionanswer where question_id = " + f[3]);
		Client c = signIn("user", "user123");
		String i = add(c, f, "", new String[] { "Piet", lOptions, "X1" });
		assertEquals(List.of(i + "|Piet|Rood, Blauw|X1"), rows(c.get("xam.instance_list", "P_CONTEXT_ID", f[1]).body));
	}
}
