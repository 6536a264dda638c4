/*
 * Exercises the form-administration dialogs end to end against the running host. Each test seeds
 * contexts and questions straight into the database with scalar, signs in as admin and drives a
 * dialog through Client get and post. It then checks both the markup that comes back and the
 * stored rows. The helpers context and question insert rows and return their ids, level and
 * content scrape values out of a response body, and edit posts to xam.context_addedit and follows
 * the redirect. Names come from uniq so that tests sharing one database do not clash on name-based
 * lookups.
 */
package nl.evlavel.chyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Forms (contexts): list, add/edit with questions, translation, alerts, display rules, sort and tags. */
public class ContextsTest extends HostTestBase {
	/**
	 * Counter behind uniq; being static it keeps rising across all tests of the class in one run.
	 */
	private static int seq;

	private static String uniq(String aPrefix) {
		// The low eight digits of nanoTime plus the counter keep two calls apart even within one
		// nanosecond; for example uniq("form") could give "form12345678_3".
		return aPrefix + System.nanoTime() % 100000000 + "_" + (++seq);
	}

	private static String context(String aParent, int aType, String aName) throws Exception {
		// A parent of "-1" marks a top-level context, as the tests read back from parent_id. The
		// ::numeric casts let ids passed as text meet numeric columns, and "returning" gives
		// scalar a row to read the new id from.
		return scalar("insert into xam_context (parent_id, contexttype_id, context_name) values (?::numeric, ?, ?) returning context_id",
				aParent, aType, aName);
	}

	/** A question of the type of the display type, attached to the context at the given order (member of aSet when set). */
	private static String question(String aContext, int aDisplaytype, int aOrder, String aSet, String aText) throws Exception {
		// The question's questiontype_id is copied from the xam_displaytype row of the given
		// display type, so question and display type agree; set_id stays NULL when aSet is null.
		String q = scalar("insert into xam_question (questiontype_id, question_text, set_id) select questiontype_id, ?, ?::numeric"
				+ " from xam_displaytype where displaytype_id = ? returning question_id", aText, aSet, aDisplaytype);
		// Links the question to the context with its display type, order and set. The "returning
		// 1" is needed because scalar runs executeQuery, which requires a result set.
		scalar("insert into xam_context_question (context_id, question_id, displaytype_id, display_order, set_id)"
				+ " values (?::numeric, ?::numeric, ?, ?, ?::numeric) returning 1", aContext, q, aDisplaytype, aOrder, aSet);
		return q;
	}

	/** The tree level a context_list row shows for this name, or -1 when it is not listed. */
	private static int level(String aBody, String aName) {
		// Matches the row's indentation class, a newline, the exact name and a space, and takes
		// the first hit; for example `paddingleft2">` then a line starting "child_5 " gives 2.
		Matcher m = Pattern.compile("paddingleft(\\d+)\">\\n" + Pattern.quote(aName) + " ").matcher(aBody);
		return m.find() ? Integer.parseInt(m.group(1)) : -1;
	}

	/** The content of the field with this id. */
	private static String content(String aBody, String aId) {
		// DOTALL lets ".*?" cross lines, and the lazy match takes the nearest <content> after the
		// id. The newline framing is dropped, and the optional newline lets "<content>", newline,
		// "</content>" yield "".
		Matcher m = Pattern.compile("id=\"" + Pattern.quote(aId) + "\"[^>]*>.*?<content>\\n(.*?)\\n?</content>", Pattern.DOTALL)
				.matcher(aBody);
		// Fails with the whole body in the message when the id is absent, rather than throwing
		// from group().
		assertTrue(aId + " in " + aBody, m.find());
		return m.group(1);
	}

	private static String follow(Client c, Response r) throws Exception {
		// Requires a redirect, then fetches its Location with the same client, so the session
		// cookie carries over to the page that gets returned.
		assertEquals(r.body, 302, r.status);
		return c.path(r.location).body;
	}

	private static String edit(Client c, String aContext, String... aFields) throws Exception {
		// The context id always goes first, followed by the caller's name/value pairs unchanged.
		String[] lAll = new String[aFields.length + 2];
		lAll[0] = "P_CONTEXT_ID";
		lAll[1] = aContext;
		System.arraycopy(aFields, 0, lAll, 2, aFields.length);
		return follow(c, c.post("xam.context_addedit", lAll));
	}

	@Test
	public void contextListShowsTheTreeAndNarrowsByTypeAndRoot() throws Exception {
		String lRoot = uniq("root"), lChild = uniq("child"), lData = uniq("sub"), lOther = uniq("other");
		// Builds two top-level contexts of type 1, with a type-2 child and a type-1 child under
		// the first.
		String lRootId = context("-1", 1, lRoot);
		context(lRootId, 2, lChild);
		context(lRootId, 1, lData);
		context("-1", 1, lOther);
		Client c = signIn("admin", "admin123");
		String lAll = c.get("xam.context_list").body;
		// In the full list, top-level rows sit at level 1 and their children at level 2, and a
		// parent is listed before its child.
		assertEquals(1, level(lAll, lRoot));
		assertEquals(2, level(lAll, lChild));
		assertEquals(1, level(lAll, lOther));
		assertTrue(lAll.indexOf(lRoot) < lAll.indexOf(lChild));

		// P_TYPE is repeated to send two types. Narrowing to types 2 and 4 under lRootId leaves
		// only the type-2 child, now shown at level 1; the root, the type-1 child and the other
		// root all drop out.
		Response r = c.post("xam.context_list", "target", "search", "P_TYPE", "2", "P_TYPE", "4", "P_ROOT", lRootId);
		String lNarrow = follow(c, r);
		assertEquals(1, level(lNarrow, lChild));
		assertEquals(-1, level(lNarrow, lData));
		assertEquals(-1, level(lNarrow, lRoot));
		assertEquals(-1, level(lNarrow, lOther));
	}

	@Test
	public void contextAddeditCreatesAFormAndEditsItsQuestions() throws Exception {
		Client c = signIn("admin", "admin123");
		String lName = uniq("form");
		// Without P_CONTEXT_ID the save creates a new top-level context. The redirect then goes to
		// gen.acl_edit for the acl_id the new row received.
		Response r = c.post("xam.context_addedit", "target", "save", "CONTEXT_NAME", lName, "CONTEXTTYPE_ID", "1");
		String ctx = scalar("select context_id from xam_context where context_name = ?", lName);
		assertEquals("-1", scalar("select parent_id from xam_context where context_id = ?::numeric", ctx));
		assertEquals("cheyenne?cddid=gen.acl_edit&P_ACL_ID="
				+ scalar("select acl_id from xam_context where context_id = ?::numeric", ctx), r.location);

		String lText = uniq("name?"), lComment = uniq("Answer honestly "), lAge = uniq("age");
		// NEW_MANDATORY marks the first added question mandatory, which the edit page shows back
		// as "1".
		edit(c, ctx, "target", "addquestion", "NEW_QUESTION", lText, "NEW_DISPLAYTYPE", "11", "NEW_MANDATORY", "1");
		// With display type 81 the text lands in question_name while question_text stays empty
		// (see the lookups below), yet the page still shows it under the _TEXT field.
		edit(c, ctx, "target", "addquestion", "NEW_QUESTION", lComment, "NEW_DISPLAYTYPE", "81");
		String q1 = scalar("select question_id from xam_question where question_text = ?", lText);
		String q2 = scalar("select question_id from xam_question where question_name = ?", lComment);
		// Creates a free question first; posting its id as NEW_QUESTION_id attaches that question
		// instead of a new one, and the page then shows display type 21 for it although 11 was
		// posted.
		String q3 = scalar("insert into xam_question (questiontype_id, question_text) values (2, ?) returning question_id", lAge);
		String b = edit(c, ctx, "target", "addquestion", "NEW_QUESTION", lAge, "NEW_QUESTION_id", q3, "NEW_DISPLAYTYPE", "11");
		assertTrue(b, b.contains("Context aanpassen " + lName + " [" + ctx + "]"));
		assertEquals(lText, content(b, q1 + "_TEXT"));
		assertEquals("1", content(b, q1 + "_MANDATORY"));
		assertEquals("", scalar("select question_text from xam_question where question_id = ?::numeric", q2));
		assertEquals(lComment, content(b, q2 + "_TEXT"));
		assertEquals("21", content(b, q3 + "_DISPLAYTYPE"));

		// All three ids are listed in QUESTION_IDS so the save updates each one. q1 gets no
		// _MANDATORY field and reads back "0", while q3 gains it.
		b = edit(c, ctx, "target", "save", "CONTEXT_NAME", lName, "QUESTION_IDS", q1, "QUESTION_IDS", q2, "QUESTION_IDS", q3,
				q1 + "_DISPLAYTYPE", "12", q1 + "_TEXT", lText + "!", q2 + "_DISPLAYTYPE", "81", q2 + "_TEXT", lComment + "!",
				q3 + "_DISPLAYTYPE", "22", q3 + "_MANDATORY", "1");
		assertEquals("12", content(b, q1 + "_DISPLAYTYPE"));
		assertEquals("0", content(b, q1 + "_MANDATORY"));
		assertEquals(lText + "!", content(b, q1 + "_TEXT"));
		assertEquals(lComment + "!", content(b, q2 + "_TEXT"));
		assertEquals("1", content(b, q3 + "_MANDATORY"));
		// A save that sends no parent field leaves the context at top level.
		assertEquals("-1", scalar("select parent_id from xam_context where context_id = ?::numeric", ctx));

		// After moving q3 up and q1 down, q3 precedes both others.
		b = edit(c, ctx, "target", "question_up", "QUESTION_ID", q3);
		assertTrue(b.indexOf("id=\"" + q3 + "_TEXT") < b.indexOf("id=\"" + q2 + "_TEXT"));
		b = edit(c, ctx, "target", "question_down", "QUESTION_ID", q1);
		assertTrue(b.indexOf("id=\"" + q3 + "_TEXT") < b.indexOf("id=\"" + q1 + "_TEXT"));
		b = edit(c, ctx, "target", "question_delete", "QUESTION_ID", q2);
		assertFalse(b.contains("id=\"" + q2 + "_TEXT"));
		// After deleting q2 the two remaining display orders are renumbered to 1 and 2, with no
		// gap.
		assertEquals("1,2", scalar("select string_agg(display_order::text, ',' order by display_order) from xam_context_question"
				+ " where context_id = ?::numeric", ctx));

		// An answer row is seeded with questiontype 4 for q1; the sync target must rewrite it, and
		// afterwards it reads 1.
		scalar("insert into xam_intake_answer_actual (instance_id, context_id, question_id, questiontype_id) values (1, ?::numeric, ?::numeric, 4) returning 1", ctx, q1);
		assertTrue(edit(c, ctx, "target", "sync").contains("Formulier opgeslagen"));
		assertEquals("1", scalar("select questiontype_id from xam_intake_answer_actual where question_id = ?::numeric", q1));
	}

	@Test
	public void contextAddeditClearsCodeAndViewAttribute() throws Exception {
		String ctx = context("-1", 1, uniq("clear")), q = question(ctx, 11, 1, null, "Naam"), lCode = uniq("C");
		Client c = signIn("admin", "admin123");
		edit(c, ctx, "target", "save", "CONTEXT_CODE", lCode, "VIEW_ATTRIBUTE", q);
		String lStored = "select concat_ws('|', context_code, view_attribute) from xam_context where context_id = ?::numeric";
		assertEquals(lCode + "|" + q, scalar(lStored, ctx));
		// Posting empty strings clears both columns. concat_ws skips NULLs, so "" is expected
		// whether the columns end up NULL or empty.
		edit(c, ctx, "target", "save", "CONTEXT_CODE", "", "VIEW_ATTRIBUTE", "");
		assertEquals("", scalar(lStored, ctx));
	}

	@Test
	public void lockedFormShowsItsParentAndATopLevelFormStillLoads() throws Exception {
		String lParent = uniq("parent"), lChild = uniq("child");
		String p = context("-1", 1, lParent), ch = context(p, 2, lChild);
		// Both contexts get an instance. The child's edit page then shows its parent's name in
		// PARENT_NAME, and the top-level context still loads with that field empty.
		scalar("insert into xam_instance (context_id) values (?::numeric), (?::numeric) returning 1", p, ch);
		Client c = signIn("admin", "admin123");
		assertEquals(lParent, content(c.get("xam.context_addedit", "P_CONTEXT_ID", ch).body, "PARENT_NAME"));
		String b = c.get("xam.context_addedit", "P_CONTEXT_ID", p).body;
		assertTrue(b.contains("Context aanpassen " + lParent + " [" + p + "]"));
		assertEquals("", content(b, "PARENT_NAME"));
	}

	@Test
	public void separatorsAreNewPerFormAndReusedAcrossForms() throws Exception {
		String a = context("-1", 1, uniq("sepA")), b = context("-1", 1, uniq("sepB"));
		Client c = signIn("admin", "admin123");
		// Two separator additions (display type 82) to form A must produce two distinct separator
		// questions.
		edit(c, a, "target", "addquestion", "NEW_DISPLAYTYPE", "82");
		edit(c, a, "target", "addquestion", "NEW_DISPLAYTYPE", "82");
		assertEquals("2", scalar("select count(distinct q.question_id) from xam_context_question cq join xam_question q"
				+ " using (question_id) where cq.context_id = ?::numeric and q.question_name = 'separator'", a));
		String lBefore = scalar("select count(*) from xam_question where question_name = 'separator'");
		// Adding a separator to form B must create no new separator question, only a context link
		// with display type 82.
		edit(c, b, "target", "addquestion", "NEW_DISPLAYTYPE", "82");
		assertEquals(lBefore, scalar("select count(*) from xam_question where question_name = 'separator'"));
		assertEquals("82", scalar("select displaytype_id from xam_context_question where context_id = ?::numeric", b));
	}

	@Test
	public void contextLangSavesTheEnglishNameAndQuestionTexts() throws Exception {
		String lName = uniq("langform"), ctx = context("-1", 1, lName);
		String q1 = question(ctx, 11, 1, null, "Naam"), q2 = question(ctx, 21, 2, null, "Leeftijd");
		Client c = signIn("admin", "admin123");
		// This GET opens the dialog for the context and language. The post that follows carries
		// neither P_CONTEXT_ID nor P_LANG, so it depends on the state this GET leaves in the
		// session.
		c.get("xam.context_lang", "P_CONTEXT_ID", ctx, "P_LANG", "en");
		// q2 gets an empty text, and the check below expects no xam_question_lang row for it at
		// all.
		Response r = c.post("xam.context_lang", "target", "save", "CONTEXT_NAME", lName + " EN", "LAYOUT", "",
				"QUESTION_IDS", q1, "QUESTION_IDS", q2, q1 + "_TEXT", "Name", q1 + "_NAME", "name_en", q2 + "_TEXT", "", q2 + "_NAME", "x");
		String b = follow(c, r);
		assertTrue(b, b.contains("name=\"Formulier " + lName + "\""));
		assertEquals(lName + " EN", content(b, "CONTEXT_NAME"));
		assertEquals("Name", content(b, q1 + "_TEXT"));
		assertEquals("name_en", content(b, q1 + "_NAME"));
		assertEquals("", content(b, q2 + "_TEXT"));
		assertEquals("0", scalar("select count(*) from xam_question_lang where question_id = ?::numeric", q2));
	}

	@Test
	public void contextLangEmptyNameFallsBackToTheBaseName() throws Exception {
		String ctx = context("-1", 1, uniq("langname")), q = question(ctx, 11, 1, null, "Naam");
		// Gives the question a base name so the fallback can be told apart from an empty value.
		scalar("update xam_question set question_name = 'base' where question_id = ?::numeric returning 1", q);
		Client c = signIn("admin", "admin123");
		c.get("xam.context_lang", "P_CONTEXT_ID", ctx, "P_LANG", "en");
		// An empty translated name is posted, and the page shows the base name "base" instead.
		assertEquals("base", content(follow(c, c.post("xam.context_lang", "target", "save", "QUESTION_IDS", q,
				q + "_TEXT", "Name", q + "_NAME", "")), q + "_NAME"));
	}

	@Test
	public void alertsAreAddedGlobalAndOnAnAnswerAndEdited() throws Exception {
		String ctx = context("-1", 1, uniq("alerts")), q = question(ctx, 21, 1, null, "Leeftijd");
		String lMail = scalar("insert into xam_alert_email_def (email_name) values (?) returning email_id", uniq("mail"));
		String lGlobal = uniq("global"), lOnAnswer = uniq("minor");
		Client c = signIn("admin", "admin123");
		// Each save is preceded by a GET that opens the dialog for the context, because the posts
		// carry no P_CONTEXT_ID.
		c.get("xam.context_alert_addedit", "P_CONTEXT_ID", ctx);
		// An empty QUESTION_ID makes a global alert, stored with a NULL question_id, which scalar
		// reads back as "".
		Response r = c.post("xam.context_alert_addedit", "target", "save", "QUESTION_ID", "", "ALERT_TEXT", lGlobal,
				"PRIO", "5", "ROLE_ID", "4", "EMAIL_ID", lMail);
		assertEquals("cheyenne?cddid=endstream&cmode=", r.location);
		// The dialog redirects to endstream, and fetching that location must succeed.
		assertEquals(200, c.path(r.location).status);
		c.get("xam.context_alert_addedit", "P_CONTEXT_ID", ctx);
		c.post("xam.context_alert_addedit", "target", "save", "QUESTION_ID", q, "ANSWER_VAL", "17", "ALERT_TEXT", lOnAnswer,
				"PRIO", "4", "ROLE_ID", "1", "EMAIL_ID", lMail);
		assertEquals("", scalar("select question_id from xam_alert_def where alert_text = ?", lGlobal));
		String id = scalar("select alertdef_id from xam_alert_def where alert_text = ?", lOnAnswer);

		String b = c.get("xam.context_alert_addedit", "P_CONTEXT_ID", ctx, "P_ID", id).body;
		assertEquals(q, content(b, "QUESTION_ID"));
		assertEquals("17", content(b, "ANSWER_VAL"));
		assertEquals(lOnAnswer, content(b, "ALERT_TEXT"));
		assertEquals("4", content(b, "PRIO"));
		assertEquals("1", content(b, "ROLE_ID"));
		assertEquals(lMail, content(b, "EMAIL_ID"));
		// This post carries no P_ID, yet it edits the alert loaded by the GET with P_ID just
		// before; the count of 2 confirms that no third row was added.
		r = c.post("xam.context_alert_addedit", "target", "save", "QUESTION_ID", q, "ANSWER_VAL", "16", "ALERT_TEXT", lOnAnswer,
				"PRIO", "6", "ROLE_ID", "5", "EMAIL_ID", "");
		assertEquals("cheyenne?cddid=endstream&cmode=", r.location);
		// The empty EMAIL_ID is stored as NULL, so coalesce gives "" and the string ends in a bare
		// space: "16 6 5 ".
		assertEquals("16 6 5 ", scalar("select answer_val || ' ' || prio || ' ' || role_id || ' ' || coalesce(email_id::text, '')"
				+ " from xam_alert_def where alertdef_id = ?::numeric", id));
		assertEquals("2", scalar("select count(*) from xam_alert_def where context_id = ?::numeric", ctx));
	}

	@Test
	public void displayRulesAreAddedAndEdited() throws Exception {
		String ctx = context("-1", 1, uniq("rules"));
		String q1 = question(ctx, 21, 1, null, "Leeftijd"), q2 = question(ctx, 11, 2, null, "Ouder"), q3 = question(ctx, 11, 3, null, "School");
		Client c = signIn("admin", "admin123");
		c.get("xam.context_question_event_addedit", "P_CONTEXT_ID", ctx);
		// SEL_QUESTION_TARGET takes a comma-separated list of target question ids, and the edit
		// page gives the same list back.
		Response r = c.post("xam.context_question_event_addedit", "target", "save", "QUESTION_ID_TRIGGER", q1, "ANSWER_VAL", "18",
				"jsaction", "hide", "SEL_QUESTION_TARGET", q2 + "," + q3);
		assertEquals("cheyenne?cddid=endstream&cmode=", r.location);
		String id = scalar("select context_question_event_id from xam_context_question_event where context_id = ?::numeric", ctx);
		String b = c.get("xam.context_question_event_addedit", "P_CONTEXT_ID", ctx, "P_ID", id).body;
		assertEquals(q1, content(b, "QUESTION_ID_TRIGGER"));
		assertEquals("18", content(b, "ANSWER_VAL"));
		assertEquals("hide", content(b, "jsaction"));
		assertEquals(q2 + "," + q3, content(b, "SEL_QUESTION_TARGET"));
		// Posted after the GET with P_ID, this updates the existing rule. The stored row then
		// names only q3 as target, with the new answer and action.
		c.post("xam.context_question_event_addedit", "target", "save", "QUESTION_ID_TRIGGER", q1, "ANSWER_VAL", "21",
				"jsaction", "show", "SEL_QUESTION_TARGET", q3);
		assertEquals("21 show " + q3, scalar("select answer || ' ' || action || ' ' || dst_question_id"
				+ " from xam_context_question_event where context_id = ?::numeric", ctx));
	}

	@Test
	public void anotherDialogsFlashDoesNotReachANewDisplayRule() throws Exception {
		String ctx = context("-1", 1, uniq("flash")), q1 = question(ctx, 21, 1, null, "Leeftijd"), q2 = question(ctx, 11, 2, null, "Ouder");
		Client c = signIn("admin", "admin123");
		c.get("xam.context_question_event_addedit", "P_CONTEXT_ID", ctx);
		c.post("xam.context_question_event_addedit", "target", "save", "QUESTION_ID_TRIGGER", q1, "ANSWER_VAL", "18",
				"jsaction", "hide", "SEL_QUESTION_TARGET", q2);
		String id = scalar("select context_question_event_id from xam_context_question_event where context_id = ?::numeric", ctx);
		// Opening the alert dialog with the rule's id and then fetching endstream leaves that
		// dialog's state behind. The later new display rule must still be added as a second row
		// and must not overwrite the first.
		c.get("xam.context_alert_addedit", "P_CONTEXT_ID", ctx, "P_ID", id);
		c.path("cheyenne?cddid=endstream");
		c.get("xam.context_question_event_addedit", "P_CONTEXT_ID", ctx);
		c.post("xam.context_question_event_addedit", "target", "save", "QUESTION_ID_TRIGGER", q1, "ANSWER_VAL", "30",
				"jsaction", "show", "SEL_QUESTION_TARGET", q2);
		assertEquals("18 hide|30 show", scalar("select string_agg(answer || ' ' || action, '|' order by context_question_event_id)"
				+ " from xam_context_question_event where context_id = ?::numeric", ctx));
	}

	@Test
	public void sortOrdersTheQuestionsSetMembersFollowAndLeaveWithTheirSet() throws Exception {
		String ctx = context("-1", 1, uniq("sort"));
		// A set question (display type 71) sits at order 2, and member m carries set_id pointing
		// at it with the same order.
		String q1 = question(ctx, 11, 1, null, "Een"), set = question(ctx, 71, 2, null, "Set"), q3 = question(ctx, 11, 3, null, "Drie");
		String m = question(ctx, 11, 2, set, "Lid");
		Client c = signIn("admin", "admin123");
		c.get("xam.context_question_sort", "P_CONTEXT_ID", ctx);
		// The posted order lists only top-level questions, as "questions_<id>" joined by commas.
		String b = follow(c, c.post("xam.context_question_sort", "target", "save",
				"QUESTIONS_order", "questions_" + q3 + ",questions_" + set + ",questions_" + q1));
		assertTrue(b.indexOf("questions_" + q3) < b.indexOf("questions_" + set));
		assertTrue(b.indexOf("questions_" + set) < b.indexOf("questions_" + q1));
		assertFalse(b.contains("questions_" + m));
		String lOrder = "select string_agg(question_id || ':' || display_order, ',' order by question_id) from xam_context_question where context_id = ?::numeric";
		// Ids ascend in insert order, so string_agg by question_id lists q1, set, q3, m. Top-level
		// orders follow the posted sequence 3, 2, 1, and the member takes its set's order 2.
		assertEquals(q1 + ":3," + set + ":2," + q3 + ":1," + m + ":2", scalar(lOrder, ctx));
		// Deleting the set removes its member too, and q1 is renumbered from 3 to 2.
		edit(c, ctx, "target", "question_delete", "QUESTION_ID", set);
		assertEquals(q1 + ":2," + q3 + ":1", scalar(lOrder, ctx));
	}

	@Test
	public void tagsAreCreatedOnceShownAndSyncedToAnswers() throws Exception {
		String ctx = context("-1", 1, uniq("tags"));
		String q1 = question(ctx, 11, 1, null, "Naam"), q2 = question(ctx, 21, 2, null, "Leeftijd");
		String t1 = uniq("T"), t2 = uniq("T");
		// An existing answer for q2 lets the sync target be checked for copying the tag onto
		// answers.
		scalar("insert into xam_intake_answer_actual (instance_id, context_id, question_id) values (1, ?::numeric, ?::numeric) returning 1", ctx, q2);
		Client c = signIn("admin", "admin123");
		c.get("xam.context_question_tags", "P_CONTEXT_ID", ctx);
		String b = follow(c, c.post("xam.context_question_tags", "target", "save", "QUESTION_ID", q1, q1 + "_TAG", t1,
				"QUESTION_ID", q2, q2 + "_TAG", t2));
		assertEquals(t1, content(b, q1 + "_TAG"));
		assertEquals(t2, content(b, q2 + "_TAG"));
		// The sync posts q1 with an empty tag, which clears q1's tag_id. t2 is posted again but
		// must stay a single xam_tag row, and q2's answer must end up linked to it.
		follow(c, c.post("xam.context_question_tags", "target", "sync", "QUESTION_ID", q1, q1 + "_TAG", "",
				"QUESTION_ID", q2, q2 + "_TAG", t2));
		assertEquals("1", scalar("select count(*) from xam_tag where tag = ?", t2));
		assertEquals("", scalar("select tag_id from xam_context_question where question_id = ?::numeric", q1));
		assertEquals(t2, scalar("select t.tag from xam_intake_answer_actual a join xam_tag t using (tag_id) where a.question_id = ?::numeric", q2));
	}
}
