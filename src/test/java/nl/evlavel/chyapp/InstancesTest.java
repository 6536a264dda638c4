/*
 * Tests the dialogs that fill in forms. Form builds a fresh context with seven questions through
 * the database's own functions, adds two options to the selection question and tags several
 * questions. Its post method turns question ids into the field names the dialogs expect. Each test
 * saves answers over HTTP, finds the new instance with newest, and checks the rendered pages,
 * redirects and stored rows.
 */
package nl.evlavel.chyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Filling in forms: xam.instance_addedit, xam.instance_data, xam.instance_hide, json.popup and mail.mail. */
public class InstancesTest extends HostTestBase {
	/** A DATA form (child of aParent, -1 = top level) and its questions: open, number, date, single_sel, text. */
	private static final class Form {
		/**
		 * Ids of the five questions the tests address. The "Plaats" and "BTW" questions are
		 * created but not kept.
		 */
		final String ctx, open, number, date, sel, text;
		final String[] options = new String[2];

		Form(String aParent, String aName) throws Exception {
			// Creates the context with type 1 under aParent and takes the id from the function's
			// o_context_id output.
			ctx = scalar("select o_context_id from xam_contexts.context_addedit(null, ?::numeric, 1, ?, null, null, null)", aParent, aName);
			open = question(ctx, "Naam", 11, "", "ORG_NAME");
			number = question(ctx, "Aantal", 21, "", "ORG_SIZE");
			date = question(ctx, "Opgericht", 31, "", null);
			sel = question(ctx, "Grootte", 51, "", null);
			text = question(ctx, "Beschrijving", 41, "", "ORG_DESC");
			// Its default "Utrecht" is what the add pages are checked to show.
			question(ctx, "Plaats", 11, "Utrecht", null);
			question(ctx, "BTW", 11, "", "ORG_BTW");
			// Adds the options "Klein" and "Groot", both at order 0, keeping their ids in
			// options[0] and options[1].
			for (int i = 0; i < 2; i++)
				options[i] = scalar("insert into xam_questionanswer (question_id, questionanswer_value, questionanswer_order)"
						+ " values (?::numeric, ?, 0) returning questionanswer_id", sel, i == 0 ? "Klein" : "Groot");
		}

		private static String question(String aCtx, String aText, int aDisplaytype, String aDefault, String aTag) throws Exception {
			// aText serves as two of the function's arguments, and the question type is looked up
			// from the display type.
			String q = scalar("select o_new_id from xam_questions.questionaddedit(null, ?, null, ?, (select questiontype_id"
					+ " from xam_displaytype where displaytype_id = ?), null, null, null)", aText, aText, aDisplaytype);
			// Attaches the question to the context with its display type and default; a tag is set
			// only when aTag is given.
			scalar("select xam_contexts.context_question_attach(?::numeric, ?::numeric, ?, null, ?, 0, null, null)", aCtx, q,
					aDisplaytype, aDefault);
			if (aTag != null)
				scalar("select xam_contexts.context_question_set_tag(?::numeric, ?::numeric, ?)", aCtx, q, aTag);
			return q;
		}

		/** Posts target, ACTION_F (add without instance), P_CONTEXT_ID and P_INSTANCE_ID, then name/value pairs: a question id
		 * is posted as a FORM_F field "<instance or N0_ctx>-<id>", any other name as it is. */
		Response post(Client c, String aDialog, String aTarget, String aInstance, String... aPairs) throws Exception {
			// ACTION_F is "add" when no instance id is given and "edit" otherwise.
			List<String> l = new ArrayList<>(List.of("target", aTarget, "ACTION_F", aInstance.isEmpty() ? "add" : "edit",
					"P_CONTEXT_ID", ctx, "P_INSTANCE_ID", aInstance));
			for (int i = 0; i + 1 < aPairs.length; i += 2) {
				String n = aPairs[i];
				// A name of exactly four digits is taken as a question id. It becomes
				// N0_<ctx>-<id> for a new instance, or <instance>-<id> otherwise, and is also
				// announced through a FORM_F entry before its value; for example ctx 812 and
				// question 1234 give "N0_812-1234".
				if (n.matches("\\d{4}")) {
					n = (aInstance.isEmpty() ? "N0_" + ctx : aInstance) + "-" + n;
					l.addAll(List.of("FORM_F", n));
				}
				l.addAll(List.of(n, aPairs[i + 1]));
			}
			return c.post(aDialog, l.toArray(new String[0]));
		}

		String newest() throws Exception {
			// The highest instance id of this context, which is the one most recently saved by the
			// test.
			return scalar("select max(instance_id) from xam_instance where context_id = ?::numeric", ctx);
		}
	}

	private static String content(String aBody, String aField) {
		// i > 0 rather than i >= 0, since the id can never start the body.
		int i = aBody.indexOf("id=\"" + aField + "\"");
		assertTrue(aField + " in " + aBody, i > 0);
		// Cuts the field's item up to its </item>, so a later field's content cannot be picked up.
		String lItem = aBody.substring(i, aBody.indexOf("</item>", i));
		int j = lItem.indexOf("<content group_order");
		// Without a "<content group_order" element the value is "". Otherwise it is the text
		// between the line after the tag's opening and the "\n</content>" that closes it.
		return j < 0 ? "" : lItem.substring(lItem.indexOf('\n', j) + 1, lItem.indexOf("\n</content>", j));
	}

	@Test
	public void addEditSavesAnswersKeepsHistoryAndShowsThemAgain() throws Exception {
		Form f = new Form("-1", "Organisatie AE");
		Client c = signIn("admin", "admin123");
		String lNew = c.get("xam.instance_addedit", "P_CONTEXT_ID", f.ctx, "P_ACTION", "add").body;
		assertTrue(lNew, lNew.contains("id=\"N0_" + f.ctx + "-" + f.open + "\"") && lNew.contains("label=\"Klein\"")
				&& lNew.contains("default=\"Utrecht\"") && lNew.contains("fieldtype=\"q_date_picker\""));

		// Reserves a document id. A text answer is then posted as "<doc>^^<label>", with STORAGE_F
		// naming the doc and a field named by the doc id carrying its HTML.
		String lDoc = scalar("select gen_documents.get_next_docid()");
		Response r = f.post(c, "xam.instance_addedit", "save", "", f.open, "Acme BV", f.number, "42", f.date, "01-02-2003",
				f.sel, f.options[0], f.text, lDoc + "^^Over Acme", "STORAGE_F", lDoc, lDoc, "<p>Acme</p>");
		assertTrue(r.location, r.location.startsWith("cheyenne?cddid=endstream"));
		String inst = f.newest();
		// The new instance's id must appear on its own line in the latestinstance output.
		assertTrue(c.get("xam.json.latestinstance").body.contains("\n" + inst + "\n"));
		assertEquals(lDoc + "_xam_intake_answer", scalar("select name from gen_document where doc_id = ?::numeric", lDoc));

		String lShown = c.get("xam.instance_addedit", "P_CONTEXT_ID", f.ctx, "P_INSTANCE_ID", inst).body;
		assertEquals("Acme BV", content(lShown, inst + "-" + f.open));
		assertEquals("42", content(lShown, inst + "-" + f.number));
		assertEquals("01-02-2003", content(lShown, inst + "-" + f.date));
		assertEquals(f.options[0], content(lShown, inst + "-" + f.sel));
		assertTrue(lShown, lShown.contains("<grid header=\"Acme BV\">"));

		// Saving the same instance again must keep both intakes as history (count 2). The actual
		// answer then holds the option's text "Groot", although its id was posted.
		r = f.post(c, "xam.instance_addedit", "save", inst, f.open, "Acme BV", f.sel, f.options[1]);
		assertTrue(r.location, r.location.startsWith("cheyenne?cddid=endstream"));
		assertEquals("2", scalar("select count(distinct intake_id) from xam_intake_answer where instance_id = ?::numeric", inst));
		assertEquals("Groot", scalar("select answer_text from xam_intake_answer_actual where instance_id = ?::numeric"
				+ " and question_id = ?::numeric", inst, f.sel));
		String lView = c.get("xam.instance_addedit", "P_CONTEXT_ID", f.ctx, "P_INSTANCE_ID", inst, "P_READONLY", "true").body;
		assertEquals(f.options[1], content(lView, inst + "-" + f.sel));
		// The read-only view marks itself readonly and offers an edit link.
		assertTrue(lView, lView.contains("readonly=\"true\"") && lView.contains("<edit_link"));
	}

	@Test
	public void aNewTextItemReservesADocIdAndItsTextIsStoredAndShownAgain() throws Exception {
		Form f = new Form("-1", "Organisatie TX");
		Client c = signIn("admin", "admin123");
		String lNew = c.get("xam.instance_addedit", "P_CONTEXT_ID", f.ctx, "P_ACTION", "add").body;
		String lItem = lNew.substring(lNew.indexOf("id=\"N0_" + f.ctx + "-" + f.text + "\""));
		// 17 is the length of `<elseContent id="`; the reserved doc id runs from there up to
		// "^^">".
		String lDoc = lItem.substring(lItem.indexOf("<elseContent id=\"") + 17, lItem.indexOf("^^\">"));
		assertTrue(lDoc, lDoc.matches("\\d+"));
		Response r = f.post(c, "xam.instance_addedit", "save", "", f.text, lDoc + "^^Over", "STORAGE_F", lDoc, lDoc,
				"<p>Wij maken alles</p>");
		assertEquals(302, r.status);
		String inst = f.newest();
		String lShown = c.get("xam.instance_addedit", "P_CONTEXT_ID", f.ctx, "P_INSTANCE_ID", inst).body;
		// The stored HTML comes back entity-escaped.
		assertEquals("&lt;p&gt;Wij maken alles&lt;/p&gt;", content(lShown, inst + "-" + f.text));
		assertTrue(lShown, lShown.contains("<elseContent id=\"" + lDoc + "^^Over\">\nOver\n"));
		assertTrue(c.get("xam.instance_data", "P_CONTEXT_ID", f.ctx, "P_INSTANCE_ID", inst).body
				.contains("<content group_order=\"1\">\n&lt;p&gt;Wij maken alles&lt;/p&gt;\n"));
	}

	@Test
	public void tmpsaveLeavesADraftThatTheFormShowsUntilASave() throws Exception {
		Form f = new Form("-1", "Organisatie TS");
		Client c = signIn("user", "user123");
		f.post(c, "xam.instance_addedit", "save", "", f.open, "Oud BV");
		String inst = f.newest();
		// tmpsave keeps a draft. The edit page shows the draft, while the read-only view and
		// xam_intake_answer_actual keep the last saved answer.
		Response r = f.post(c, "xam.instance_addedit", "tmpsave", inst, f.open, "Concept BV");
		assertTrue(r.location, r.location.startsWith("cheyenne?cddid=endstream"));
		assertEquals("Concept BV", content(c.get("xam.instance_addedit", "P_CONTEXT_ID", f.ctx, "P_INSTANCE_ID", inst).body, inst + "-" + f.open));
		assertEquals("Oud BV", content(c.get("xam.instance_addedit", "P_CONTEXT_ID", f.ctx, "P_INSTANCE_ID", inst, "P_READONLY", "true").body,
				inst + "-" + f.open));
		assertEquals("Oud BV", scalar("select answer_text from xam_intake_answer_actual where instance_id = ?::numeric", inst));

		f.post(c, "xam.instance_addedit", "save", inst, f.open, "Definitief BV");
		assertEquals("Definitief BV", content(c.get("xam.instance_addedit", "P_CONTEXT_ID", f.ctx, "P_INSTANCE_ID", inst).body, inst + "-" + f.open));
		// After the final save no intake of this context is left with dirty_flag -1.
		assertEquals("0", scalar("select count(*) from xam_intake where dirty_flag = -1 and context_id = ?::numeric", f.ctx));
	}

	@Test
	public void saveAndNextWithATaskSavesAndMarksTheTaskDone() throws Exception {
		Form f = new Form("-1", "Organisatie TK");
		// A sequence state without an instance, holding two tasks for the same user; the second is
		// expected as the next task.
		String lState = scalar("insert into xam_sequence_state (instance_id) values (null) returning state_id");
		String lTask = scalar("insert into xam_task (state_id, user_id, active_date, has_seen) values (?::numeric, 11, now(), 0)"
				+ " returning task_id", lState);
		String lNext = scalar("insert into xam_task (state_id, user_id, active_date, has_seen) values (?::numeric, 11, now(), 0)"
				+ " returning task_id", lState);
		Client c = signIn("admin", "admin123");
		c.get("xam.instance_addedit", "P_CONTEXT_ID", f.ctx, "P_ACTION", "add", "P_TASK_ID", lTask);
		// Just opening the add page for the task sets its has_seen to 3.
		assertEquals("3", scalar("select has_seen from xam_task where task_id = ?::numeric", lTask));
		Response r = f.post(c, "xam.instance_addedit", "save_and_next", "", "P_TASK_ID", lTask, f.open, "Taak BV");
		// save_and_next redirects to handle the other task, passing the finished one as
		// PREV_TASK_ID. It also marks the finished task 9 and links the new instance to the state.
		assertEquals("cheyenne?cddid=xam.handle_task&P_TASK_ID=" + lNext + "&PREV_TASK_ID=" + lTask + "&skipkpwindowhistory=true",
				r.location);
		assertEquals("9", scalar("select has_seen from xam_task where task_id = ?::numeric", lTask));
		assertEquals(f.newest(), scalar("select instance_id from xam_sequence_state where state_id = ?::numeric", lState));
	}

	@Test
	public void instanceDataPrintsTheFormAsDataAndSaves() throws Exception {
		Form f = new Form("-1", "Organisatie ID");
		Client c = signIn("user", "user123");
		// ORG_NAME_t is the tag plus "_t" and pre-fills the tagged question's default with
		// "Vooraf".
		String lNew = c.get("xam.instance_data", "P_CONTEXT_ID", f.ctx, "P_ACTION", "add", "ORG_NAME_t", "Vooraf").body;
		assertTrue(lNew, lNew.startsWith("<json") && lNew.contains("<question_id>\n" + f.open + "\n</question_id>\n<question_text>\nNaam")
				&& lNew.contains("<default>\nVooraf\n</default>") && lNew.contains("<default>\nUtrecht\n</default>"));
		Response r = f.post(c, "xam.instance_data", "save", "", f.open, "Data BV", f.number, "7");
		assertTrue(r.location, r.location.startsWith("cheyenne?cddid=endstream"));
		String inst = f.newest();
		String lShown = c.get("xam.instance_data", "P_CONTEXT_ID", f.ctx, "P_INSTANCE_ID", inst).body;
		// For a saved instance the data output lists each question id followed by its content.
		assertTrue(lShown, lShown.contains("<question_id>\n" + f.number + "\n</question_id>\n<content group_order=\"1\">\n7\n"));
	}

	@Test
	public void hideHidesTheInstanceOnTheUsersDashboard() throws Exception {
		Form f = new Form("-1", "Organisatie HI");
		Client c = signIn("docent", "docent123");
		f.post(c, "xam.instance_addedit", "save", "", f.open, "Verborgen BV");
		String inst = f.newest();
		// The delete target only hides the instance: the dashboard row for ug_id 14 gets hide = 1.
		Response r = c.post("xam.instance_hide", "target", "delete", "P_INSTANCE_ID", inst);
		assertTrue(r.location, r.location.startsWith("cheyenne?cddid=endstream"));
		assertEquals("1", scalar("select hide from xam_instance_dashboard where instance_id = ?::numeric and ug_id = 14", inst));

		// Switches the session language to English, so the confirmation text is checked in
		// English.
		c.get("menutop", "LANG", "en");
		String lAsk = c.get("xam.instance_hide", "P_INSTANCE_ID", inst).body;
		// Resets docent's stored language before the assert, so a failing assert cannot leave it
		// set for later tests in the shared database.
		scalar("update gen_ug set lang = null where ug_name = 'docent' returning 1");
		assertTrue(lAsk, lAsk.contains("<content>\nAre you sure you want to hide this object?\n</content>"));
	}

	@Test
	public void popupAndMailShowTheTaggedAnswers() throws Exception {
		Form f = new Form("-1", "Organisatie PM");
		Client c = signIn("admin", "admin123");
		String lDoc = scalar("select gen_documents.get_next_docid()"), lDoc2 = scalar("select gen_documents.get_next_docid()");
		// Adds a second tagged text question, so two stored documents appear in the popup.
		String lNote = Form.question(f.ctx, "Notitie", 41, "", "ORG_NOTE");
		f.post(c, "xam.instance_addedit", "save", "", f.open, "Zeta Popup BV", f.number, "12", f.text, lDoc + "^^Info",
				"STORAGE_F", lDoc, lDoc, "Lange tekst", lNote, lDoc2 + "^^Notitie", "STORAGE_F", lDoc2, lDoc2, "Korte notitie");
		String inst = f.newest();
		f.post(c, "xam.instance_addedit", "save", "", f.open, "Andere BV");

		// A name filter ending in "*" finds "Zeta Popup BV" but not "Andere BV"; the label shows
		// the escaped bold markup.
		String lPopup = c.get("json.popup", "P_CONTEXT_ID", f.ctx, "name", "zeta*").body;
		assertTrue(lPopup, lPopup.contains("<option value=\"" + inst + "\" name=\"Zeta Popup BV\" label=\"&lt;B&gt;Organisatie"
				+ " Zeta Popup BV&lt;/B&gt; met btw \""));
		assertTrue(lPopup, lPopup.contains("ORG_DESC\n</source>\n<value>\nLange tekst\n") && !lPopup.contains("Andere BV"));
		assertTrue(lPopup, lPopup.contains("ORG_NOTE\n</source>\n<value>\nKorte notitie\n"));
		// VIEW_TEMPLATE builds the label from tag placeholders; for example
		// "{ORG_NAME}:{ORG_SIZE}" gives "Zeta Popup BV:12".
		assertTrue(c.get("json.popup", "P_CONTEXT_ID", f.ctx, "name", "*", "VIEW_TEMPLATE", "{ORG_NAME}:{ORG_SIZE}").body
				.contains("label=\"Zeta Popup BV:12\""));

		String lMail = c.get("mail.mail", "P_INSTANCE_ID", inst).body;
		assertTrue(lMail, lMail.contains("<context_id>\n" + f.ctx + "\n</context_id>")
				&& lMail.contains("<tagvalue name=\"ORG_NAME\">\nZeta Popup BV\n") && lMail.contains("<tagvalue name=\"ORG_SIZE\">\n12\n")
				&& lMail.contains("<tagvalue name=\"ORG_DESC\">\nLange tekst\n"));
	}

	@Test
	public void processRefusesADeletedInstanceAndAddsChildrenAndEmptiesAnswers() throws Exception {
		Form f = new Form("-1", "Organisatie PR");
		Client c = signIn("admin", "admin123");
		f.post(c, "xam.instance_addedit", "save", "", f.open, "Ouder BV", f.number, "5");
		String inst = f.newest();

		Form child = new Form(f.ctx, "Vestiging PR");
		// The child form's new instance is posted with the parent's instance as P_INSTANCE_ID and
		// ACTION_F "add". It gets that instance as parent_id and a full_path of parent then child.
		Response r = c.post("xam.instance_addedit", "target", "save", "ACTION_F", "add", "P_CONTEXT_ID", child.ctx,
				"P_INSTANCE_ID", inst, "FORM_F", "N0_" + child.ctx + "-" + child.open, "N0_" + child.ctx + "-" + child.open, "Kind");
		assertTrue(r.location, r.location.startsWith("cheyenne?cddid=endstream"));
		assertEquals(inst + "|{" + inst + "," + child.newest() + "}",
				scalar("select parent_id || '|' || full_path::text from xam_instance where instance_id = ?::numeric", child.newest()));

		// Saving the number as "" removes its answer row, so the page shows it empty.
		f.post(c, "xam.instance_addedit", "save", inst, f.open, "Ouder BV", f.number, "");
		assertEquals("", content(c.get("xam.instance_addedit", "P_CONTEXT_ID", f.ctx, "P_INSTANCE_ID", inst).body, inst + "-" + f.number));
		assertEquals("0", scalar("select count(*) from xam_intake_answer_actual where instance_id = ?::numeric and question_id = ?::numeric",
				inst, f.number));

		// Once the instance is marked deleted, a save redirects to xam.error and leaves the stored
		// answer unchanged.
		scalar("update xam_instance set deleted = 1 where instance_id = ?::numeric returning 1", inst);
		r = f.post(c, "xam.instance_addedit", "save", inst, f.open, "Gewijzigd");
		assertTrue(r.location, r.location.startsWith("cheyenne?cddid=xam.error"));
		assertEquals("Ouder BV", scalar("select answer_text from xam_intake_answer_actual where instance_id = ?::numeric"
				+ " and question_id = ?::numeric", inst, f.open));
	}
}
