/*
 * Builds an add/edit form for one alert definition tied to a context, where an alert links a
 * question, an optional answer value, a role, an optional e-mail definition, a text and a
 * priority. loadSection runs queries and assignments whose column aliases and assigned names are
 * read back later through %NAME% lookups. dialogSection prints the form as a diag XML tree from
 * those values. submitSection sends the entered fields to xam_contexts.alertaddedit and redirects
 * on its result code. Choosing a question in the popup reopens the dialog with SEL_QUESTION set,
 * and the chosen question's type decides whether the answer field is a choice list, a text box or
 * absent.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Dialog subclass whose initialize hook declares the allowed roles and whose three section hooks
 * each begin with the same role check before doing their own work.
 */
public class context_alert_addedit extends Dialog {
	/**
	 * Column index into cTranslations, recomputed from cLanguages at the start of every section
	 * before any label is printed.
	 */
	private int iLanguageIdx;
	/**
	 * Comma-separated role list read back from the "role" annotation at the start of each section;
	 * when it is null the role check is skipped.
	 */
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();

	/**
	 * Registers the "role" annotation read by every section, so only the roles sysadm and admin
	 * pass the authorization check below.
	 */
	protected void initialize(){
		setLegacyMode(false);
		setAnnotation("role", "sysadm,admin");
	}

	protected void loadSection() {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			// Authorize
			String lRole = getRole();
			// Both lines log the role before validation, so a rejected request still leaves its
			// role in the log.
			log4j.info("Current role: "+getRole());
			log4j.info("Required roles: "+iAuthRoles);
			// A missing or empty role is rejected first with its own message, separate from the
			// role-not-listed message below.
			if ((lRole == null) || lRole.equals(""))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			// Wrapping both sides in commas makes this an exact list match rather than a substring
			// test: for "sysadm,admin" and role "admin", ",sysadm,admin," contains ",admin," and
			// passes, while role "adm" gives ",adm,", which is not found, so it is rejected.
			if (!(","+iAuthRoles+",").contains(","+lRole+","))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
		// Language config
		iLanguageIdx = getLanguageIdx(cLanguages);
		// Assignments and SQLs of dialogue logic
//line 7
		Assign lAssign1 = newAssign(); {
			// Copies two configuration values into LOCK_LIB and LOCK_USERMANAGEMENT, with "true"
			// registered as this assignment's default.
			lAssign1.setDefault("true");
			lAssign1.start();
			lAssign1.assign("LOCK_LIB",""+resolve("%LOCK_LIB%", ESCAPING.NONE)+"");
			lAssign1.assign("LOCK_USERMANAGEMENT",""+resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE)+"");
			lAssign1.finish();
		}
//line 10
		Sql lSql2 = newSql(); {
			// Each of these single-row queries looks up one question type id by its name and
			// exposes it under an alias such as QT_TEXT, so later %QT_...% comparisons and bind
			// values use the ids stored in XAM_QUESTIONTYPE instead of fixed numbers.
			lSql2.setId("questiontypes_l");
			lSql2.start();
			lSql2.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
			lSql2.finish();
		}
//line 12
		Sql lSql3 = newSql(); {
			lSql3.setId("questiontypes_l");
			lSql3.start();
			lSql3.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
			lSql3.finish();
		}
//line 14
		Sql lSql4 = newSql(); {
			lSql4.setId("questiontypes_l");
			lSql4.start();
			lSql4.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
			lSql4.finish();
		}
//line 16
		Sql lSql5 = newSql(); {
			lSql5.setId("questiontypes_l");
			lSql5.start();
			lSql5.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
			lSql5.finish();
		}
//line 18
		Sql lSql6 = newSql(); {
			lSql6.setId("questiontypes_l");
			lSql6.start();
			lSql6.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
			lSql6.finish();
		}
//line 20
		Sql lSql7 = newSql(); {
			lSql7.setId("questiontypes_l");
			lSql7.start();
			lSql7.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
			lSql7.finish();
		}
//line 22
		Sql lSql8 = newSql(); {
			lSql8.setId("questiontypes_l");
			lSql8.start();
			lSql8.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
			lSql8.finish();
		}
//line 24
		Sql lSql9 = newSql(); {
			lSql9.setId("questiontypes_l");
			lSql9.start();
			lSql9.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
			lSql9.finish();
		}
//line 26
		Sql lSql10 = newSql(); {
			lSql10.setId("questiontypes_l");
			lSql10.start();
			lSql10.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
			lSql10.finish();
		}
//line 28
		Sql lSql11 = newSql(); {
			lSql11.setId("questiontypes_l");
			lSql11.start();
			lSql11.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
			lSql11.finish();
		}
//line 30
		Sql lSql12 = newSql(); {
			lSql12.setId("questiontypes_l");
			lSql12.start();
			lSql12.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
			lSql12.finish();
		}
//line 32
		Sql lSql13 = newSql(); {
			lSql13.setId("questiontypes_l");
			lSql13.start();
			lSql13.append("SELECT QUESTIONTYPE_ID  \"QT_AUTONUMBER\"\t\t  FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'autonumber'\n");
			lSql13.finish();
		}
//line 34
		Sql lSql14 = newSql(); {
			lSql14.setId("questiontypes_l");
			lSql14.start();
			lSql14.append("SELECT QUESTIONTYPE_ID  \"QT_FILE\"\t\t      FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'file_q'\n");
			lSql14.finish();
		}
//line 38
		Sql lSql16 = newSql(); {
			// Loads the context's id and name; the name and id appear in the dialog caption, and
			// CONTEXT_ID is copied back into P_CONTEXT_ID just below.
			lSql16.setId("FORM_F");
			lSql16.start();
			lSql16.append("/*get form*/\n");
			lSql16.append("SELECT\n");
			lSql16.append("CONTEXT_ID,\n");
			lSql16.append("CONTEXT_NAME\n");
			lSql16.append("FROM XAM_CONTEXT\n");
			// Each bind value is registered just before the text that holds its '?', so parameters
			// stay in placeholder order; every numeric bind in this class is wrapped in
			// kp_util.sanatizenumber on the database side.
			lSql16.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql16.append("WHERE CONTEXT_ID = kp_util.sanatizenumber(?)\n");
			lSql16.finish();
		}
//line 46
		Assign lAssign17 = newAssign(); {
			// Must run after FORM_F, because it reads that query's CONTEXT_ID; it then rewrites
			// P_CONTEXT_ID and carries P_ID forward in flash scope for the following queries and
			// the reload URLs.
			lAssign17.setScope("flash");
			lAssign17.start();
			lAssign17.assign("P_CONTEXT_ID",""+resolve("%CONTEXT_ID%", ESCAPING.NONE)+"");
			lAssign17.assign("P_ID",""+resolve("%P_ID%", ESCAPING.NONE)+"");
			lAssign17.finish();
		}
//line 49
		Sql lSql18 = newSql(); {
			// Reads the stored alert selected by P_ID; the _S aliases keep the stored question,
			// role and e-mail apart from the form fields QUESTION_ID, ROLE_ID and EMAIL_ID that
			// submitSection reads.
			lSql18.start();
			lSql18.append("select\n");
			lSql18.append("QUESTION_ID QUESTION_ID_S,\n");
			lSql18.append("ROLE_ID ROLE_ID_S,\n");
			lSql18.append("PRIO,\n");
			lSql18.append("ALERT_TEXT,\n");
			lSql18.append("ANSWER_VAL,\n");
			lSql18.append("email_id email_id_s\n");
			lSql18.append("from xam_alert_def\n");
			lSql18.addParameters(resolve("%P_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql18.append("where alertdef_id = kp_util.sanatizenumber(?)\n");
			lSql18.finish();
		}
//line 60
		Sql lSql19 = newSql(); {
			// Lists the context's questions that can carry an alert, in display order; the popup
			// in dialogSection is filled from these rows.
			lSql19.setId("questions");
			lSql19.start();
			lSql19.append("SELECT\n");
			lSql19.append("cq.QUESTION_ID \"QUESTION_ID\",\n");
			lSql19.append("CASE\n");
			lSql19.append("WHEN cq.SET_ID IS NOT NULL THEN ' - ' || Q.QUESTION_TEXT\n");
			lSql19.append("else Q.QUESTION_TEXT\n");
			lSql19.append("END \"QUESTION_TEXT\"\n");
			lSql19.append("FROM XAM_CONTEXT_QUESTION cq, XAM_QUESTION q\n");
			lSql19.append("WHERE cq.QUESTION_ID = Q.QUESTION_ID\n");
			// get all questions except TEXT/SET/COMMENT/DYNAMICLABEL questions
			lSql19.addParameters(resolve("%QT_TEXT%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql19.addParameters(resolve("%QT_SET%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql19.append("AND q.questiontype_id not in (kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),\n");
			lSql19.addParameters(resolve("%QT_COMMENT%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql19.addParameters(resolve("%QT_DYNAMICLABEL%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql19.append("kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
			lSql19.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql19.append("AND cq.CONTEXT_ID = kp_util.sanatizenumber(?)\n");
			// skip questions within a set
			lSql19.append("and cq.set_id is null\n");
			lSql19.append("ORDER BY cq.DISPLAY_ORDER, cq.SET_ORDER NULLS FIRST\n");
			lSql19.finish();
		}
//line 78
		Assign lAssign20 = newAssign(); {
			// SEL_QUESTION keeps a question picked through the popup reload; the stored
			// QUESTION_ID_S is registered as this assignment's default, used when no question was
			// picked.
			lAssign20.setDefault(""+resolve("%QUESTION_ID_S%", ESCAPING.NONE)+"");
			lAssign20.start();
			lAssign20.assign("SEL_QUESTION",""+resolve("%SEL_QUESTION%", ESCAPING.NONE)+"");
			lAssign20.finish();
		}
//line 81
		Sql lSql21 = newSql(); {
			lSql21.start();
			// Looks up the selected question's type as QUESTIONTYPE_ID, which picks the answer
			// query here and the answer field in dialogSection.
			lSql21.append("select question_id SEL_QUESTION, questiontype_id\n");
			lSql21.addParameters(resolve("%SEL_QUESTION%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql21.append("from xam_question where question_id = kp_util.sanatizenumber(?)\n");
			lSql21.finish();
		}
//line 85
		if ((resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_SINGLE_SEL%")) || resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_MULTI_SEL%")))) {
//line 86
			Sql lSql22 = newSql(); {
				// Answers of a single or multi select question: the left join adds the translation
				// for the current language, and nvl falls back to the base value when no
				// translation row matches, because the join then yields null.
				lSql22.setId("questionanswers");
				lSql22.start();
				lSql22.append("select\n");
				lSql22.append("q.questionanswer_id \"ANSWER_ID_S\",\n");
				lSql22.append("nvl(ql.questionanswer_value, q.questionanswer_value) \"ANSWER_VALUE_S\"\n");
				lSql22.append("from xam_questionanswer q\n");
				lSql22.addParameters(resolve("%clanguage%", ESCAPING.NONE), Sql.InOutType.IN);
				lSql22.append("left outer join xam_questionanswer_lang ql on ql.questionanswer_id = q.questionanswer_id and ql.lang = ?\n");
				lSql22.addParameters(resolve("%SEL_QUESTION%", ESCAPING.NONE), Sql.InOutType.IN);
				lSql22.append("where q.question_id = kp_util.sanatizenumber(?)\n");
				lSql22.append("ORDER BY q.QUESTION_ID,q.QUESTIONANSWER_ORDER, q.QUESTIONANSWER_ID, q.QUESTIONANSWER_VALUE\n");
				lSql22.finish();
			}
//line 91
		} else if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_SINGLE_SEL_Q%"))) {
//line 92
			Sql lSql23 = newSql(); {
				// Named-set questions get their options from xam_named_sets.getvalues, aliased to
				// the same ANSWER_ID_S and ANSWER_VALUE_S names and the same "questionanswers" id,
				// so one loop in dialogSection renders either branch.
				lSql23.setId("questionanswers");
				lSql23.start();
				lSql23.append("SELECT\n");
				lSql23.append("RES_ID \"ANSWER_ID_S\",\n");
				lSql23.append("RES_VALUE \"ANSWER_VALUE_S\",\n");
				lSql23.append("'false' \"ANSWER_HASMANUALINPUT_S\" FROM\n");
				lSql23.addParameters(resolve("%SEL_QUESTION%", ESCAPING.NONE), Sql.InOutType.IN);
				lSql23.addParameters(resolve("%clanguage%", ESCAPING.NONE), Sql.InOutType.IN);
				lSql23.append("xam_named_sets.getvalues(kp_util.sanatizenumber(?),to_number('0'),0,?)\n");
				lSql23.finish();
			}
//line 96
		}
//line 98
		Sql lSql24 = newSql(); {
			// All roles, ordered by the second selected column, role_name; used for the role
			// popup.
			lSql24.setId("roles");
			lSql24.start();
			lSql24.append("select role_id, role_name from xam_roles\n");
			lSql24.append("order by 2\n");
			lSql24.finish();
		}
//line 102
		Sql lSql25 = newSql(); {
			// E-mail definitions ordered by name for the e-mail popup, which adds a blank choice
			// ahead of them.
			lSql25.setId("emails");
			lSql25.start();
			lSql25.append("select email_id, email_name\n");
			lSql25.append("from xam_alert_email_def\n");
			lSql25.append("order by 2\n");
			lSql25.finish();
		}
	}

	/**
	 * Prints the form from the values loaded above: optional feedback, question popup, an answer
	 * field chosen by question type, role and e-mail popups, text, priority badges, and the save
	 * and close buttons.
	 */
	protected void dialogSection() {
		// Same role check as in loadSection, repeated so this section also refuses requests on its
		// own.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			// Authorize
			String lRole = getRole();
			log4j.info("Current role: "+getRole());
			log4j.info("Required roles: "+iAuthRoles);
			if ((lRole == null) || lRole.equals(""))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			if (!(","+iAuthRoles+",").contains(","+lRole+","))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
		// Language config
		iLanguageIdx = getLanguageIdx(cLanguages);
		// Dialogue
//line 113
		print("<diag revision=\"$Revision: 1.4 $\" name=\""+cTranslations[0][iLanguageIdx]+" "+resolve("%CONTEXT_NAME%")+" [" +resolve("%CONTEXT_ID%")+ "]\" klantlogo=\""+resolve("%COMM_LOGO%")+ "\" id=\""+resolve("%cddid%")+ "\" css=\""+resolve("%%cmode%_CSS%")+ "\" user=\""+resolve("%cusername%")+ "\" base=\""+resolve("%DD_PUB_BASE_URL%")+ "/\" sub_base=\""+resolve("%DD_SUB_NAME%")+ "\">");
//line 117
		if (!resolve("%FEEDBACK_OK%").equals("")) {
//line 118
			print("<attrset>");
//line 119
			print("<attr id=\"FDBACK_OK\" fieldtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
//line 120
			print("<content>");
			// FEEDBACK_OK is only shown when non-empty; submitSection's error redirect fills it
			// with "Error" plus the returned result code.
			print(""+resolve("%FEEDBACK_OK%")+"");
//line 121
			print("</content>");
//line 122
			print("</attr>");
//line 123
			print("</attrset>");
		}
//line 126
		print("<attrset>");
//line 127
		print("<attr fieldtype=\"popup\" id=\"QUESTION_ID\" default=\""+resolve("%QUESTION_ID_S%")+ "\" label=\""+cTranslations[1][iLanguageIdx]+"\" onchange=\""+resolve("%DD_URL%")+ "="+resolve("%cddid%")+ "&amp;P_ID="+resolve("%P_ID%")+ "&amp;P_CONTEXT_ID="+resolve("%P_CONTEXT_ID%")+ "&amp;cmode="+resolve("%cmode%")+ "&amp;SEL_QUESTION=\\%QUESTION_ID\\%\">");
//line 133
		print("<item value=\"\" label=\""+cTranslations[2][iLanguageIdx]+"\">");
//line 134
		print("</item>");
//line 135
		Loop lLoop35 = newLoop();
		// One item per row of the "questions" query; inside the loop %QUESTION_ID% and
		// %QUESTION_TEXT% resolve to the current row, labelled as id, dash, text.
		lLoop35.setOver("questions");
		lLoop35.start();
		for(; lLoop35.isTrue();) {
//line 136
			print("<item value=\""+resolve("%QUESTION_ID%")+ "\" label=\""+resolve("%QUESTION_ID%")+ " - "+resolve("%QUESTION_TEXT%")+ "\">");
//line 137
			print("</item>");
		}
		lLoop35.finish();
//line 138
		print("<content>");
		// The popup's current value is SEL_QUESTION, and its onchange URL reopens this dialog with
		// P_ID, P_CONTEXT_ID and cmode plus the newly chosen id as SEL_QUESTION, so loadSection
		// re-reads the question type and the answer list.
		print(""+resolve("%SEL_QUESTION%")+"");
//line 139
		print("</content>");
//line 140
		print("</attr>");
//line 141
		print("</attrset>");
//line 142
//line 143
		if ((resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_SINGLE_SEL%")) || resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_MULTI_SEL%")) || resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_SINGLE_SEL_Q%")) )) {
//line 144
			print("<attrset>");
//line 145
			print("<attr fieldtype=\"popup\" id=\"ANSWER_VAL\" label=\""+cTranslations[3][iLanguageIdx]+"\">");
//line 146
			print("<item value=\"\" label=\"\">");
//line 147
			print("</item>");
//line 148
			Loop lLoop42 = newLoop();
			// This branch covers single select, multi select and named-set questions, the three
			// types for which loadSection fills "questionanswers"; the blank item printed first
			// allows no answer to be chosen.
			lLoop42.setOver("questionanswers");
			lLoop42.start();
			for(; lLoop42.isTrue();) {
//line 149
				print("<item value=\""+resolve("%ANSWER_ID_S%")+ "\" label=\""+resolve("%ANSWER_VALUE_S%")+ "\">");
//line 150
				print("</item>");
			}
			lLoop42.finish();
//line 151
			print("<content>");
			// Preselects the answer value stored on the alert row read by P_ID.
			print(""+resolve("%ANSWER_VAL%")+"");
//line 152
			print("</content>");
//line 153
			print("</attr>");
//line 154
			print("</attrset>");
		} else {
//line 156
			if ((!resolve("%SEL_QUESTION%").equals("") || !resolve("%QUESTION_ID_S%").equals(""))) {
//line 157
				print("<attrset>");
//line 158
				print("<attr fieldtype=\"text\" id=\"ANSWER_VAL\" label=\""+cTranslations[3][iLanguageIdx]+"\">");
//line 159
				print("<content>");
				// Other question types get a free text answer, but only once a question is picked
				// now or stored on the alert; with neither, no answer field is printed.
				print(""+resolve("%ANSWER_VAL%")+"");
//line 160
				print("</content>");
//line 161
				print("</attr>");
//line 162
				print("</attrset>");
			}
//line 164
		}
//line 165
		print("<attrset>");
//line 166
		print("<attr fieldtype=\"popup\" id=\"ROLE_ID\" label=\""+cTranslations[4][iLanguageIdx]+"\">");
//line 167
		Loop lLoop52 = newLoop();
		// Unlike the e-mail popup, no blank item is printed before the roles.
		lLoop52.setOver("roles");
		lLoop52.start();
		for(; lLoop52.isTrue();) {
//line 168
			print("<item value=\""+resolve("%ROLE_ID%")+ "\" label=\""+resolve("%ROLE_NAME%")+ "\">");
//line 169
			print("</item>");
		}
		lLoop52.finish();
//line 170
		print("<content>");
		// Preselects the role stored on the alert being edited.
		print(""+resolve("%ROLE_ID_S%")+"");
//line 171
		print("</content>");
//line 172
		print("</attr>");
//line 173
		print("</attrset>");
//line 174
		print("<attrset>");
//line 175
		print("<attr fieldtype=\"popup\" id=\"EMAIL_ID\" label=\""+cTranslations[5][iLanguageIdx]+"\">");
//line 176
		print("<item value=\"\" label=\"\">");
//line 177
		print("</item>");
//line 178
		Loop lLoop59 = newLoop();
		// E-mail definitions follow the blank item printed above, so the e-mail choice can be left
		// empty.
		lLoop59.setOver("emails");
		lLoop59.start();
		for(; lLoop59.isTrue();) {
//line 179
			print("<item value=\""+resolve("%EMAIL_ID%")+ "\" label=\""+resolve("%EMAIL_NAME%")+ "\">");
//line 180
			print("</item>");
		}
		lLoop59.finish();
//line 181
		print("<content>");
		// Preselects the e-mail definition stored on the alert being edited.
		print(""+resolve("%EMAIL_ID_S%")+"");
//line 182
		print("</content>");
//line 183
		print("</attr>");
//line 184
		print("</attrset>");
//line 185
		print("<attrset>");
//line 186
		print("<attr fieldtype=\"textarea\" cols=\"20\" rows=\"2\" id=\"ALERT_TEXT\" label=\""+cTranslations[6][iLanguageIdx]+"\" lalign=\"right\" size=\"50\" validate=\"length|1|256\">");
//line 187
		print("<content>");
		// Current alert text; the attribute above asks for a length between 1 and 256 characters.
		print(""+resolve("%ALERT_TEXT%")+"");
//line 188
		print("</content>");
//line 189
		print("</attr>");
//line 190
		print("</attrset>");
//line 191
		print("<attrset>");
//line 192
		print("<attr fieldtype=\"table_sel\" id=\"PRIO\" label=\""+cTranslations[7][iLanguageIdx]+"\">");
//line 193
		print("<item value=\"1\">");
//line 194
		print("<label>");
//line 195
		print("<span class=\"badge\">");
		// Priority values 1 to 6 take their labels from cTranslations rows 8 to 13 in order; for
		// example value 3 shows row 10, "Waarschuwing" in Dutch, inside a badge-warning span.
		print(""+cTranslations[8][iLanguageIdx]+"");
//line 196
		print("</span>");
//line 197
		print("</label>");
//line 198
		print("</item>");
//line 199
		print("<item value=\"2\">");
//line 200
		print("<label>");
//line 201
		print("<span class=\"badge badge-success\">");
		print(""+cTranslations[9][iLanguageIdx]+"");
//line 202
		print("</span>");
//line 203
		print("</label>");
//line 204
		print("</item>");
//line 205
		print("<item value=\"3\">");
//line 206
		print("<label>");
//line 207
		print("<span class=\"badge badge-warning\">");
		print(""+cTranslations[10][iLanguageIdx]+"");
//line 208
		print("</span>");
//line 209
		print("</label>");
//line 210
		print("</item>");
//line 211
		print("<item value=\"4\">");
//line 212
		print("<label>");
//line 213
		print("<span class=\"badge badge-important\">");
		print(""+cTranslations[11][iLanguageIdx]+"");
//line 214
		print("</span>");
//line 215
		print("</label>");
//line 216
		print("</item>");
//line 217
		print("<item value=\"5\">");
//line 218
		print("<label>");
//line 219
		print("<span class=\"badge badge-info\">");
		print(""+cTranslations[12][iLanguageIdx]+"");
//line 220
		print("</span>");
//line 221
		print("</label>");
//line 222
		print("</item>");
//line 223
		print("<item value=\"6\">");
//line 224
		print("<label>");
//line 225
		print("<span class=\"badge badge-inverse\">");
		print(""+cTranslations[13][iLanguageIdx]+"");
//line 226
		print("</span>");
//line 227
		print("</label>");
//line 228
		print("</item>");
//line 229
		print("<content>");
		// Preselects the stored priority among the six items.
		print(""+resolve("%PRIO%")+"");
//line 230
		print("</content>");
//line 231
		print("</attr>");
//line 232
		print("</attrset>");
//line 234
		print("<attrset>");
//line 235
		print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\""+cTranslations[14][iLanguageIdx]+"\" fspan=\"1\" mode=\""+resolve("%BUTTON_MODE%")+"\">");
//line 236
		print("</attr>");
//line 237
		print("<attr fieldtype=\"hard_url_button\" id=\"cancel\" button_label=\""+cTranslations[15][iLanguageIdx]+"\" fspan=\"1\" mode=\""+resolve("%BUTTON_MODE%")+"\">");
//line 239
		print("<content>");
		// Close goes to the endstream target with the current cmode, the same place submitSection
		// sends a result code of "0".
		print(""+resolve("%DD_URL%")+"=endstream&amp;cmode="+resolve("%cmode%")+"");
//line 240
		print("</content>");
//line 241
		print("</attr>");
//line 242
		print("</attrset>");
//line 244
		print("</diag>");
	}

	/**
	 * Writes the form to the database through xam_contexts.alertaddedit when the save button is
	 * the target, then redirects: result "0" ends the stream, anything else reopens the form with
	 * an error message.
	 */
	protected void submitSection() {
		// Same role check again, so a submit is refused without the proper role even if it arrives
		// on its own.
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			// Authorize
			String lRole = getRole();
			log4j.info("Current role: "+getRole());
			log4j.info("Required roles: "+iAuthRoles);
			if ((lRole == null) || lRole.equals(""))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			if (!(","+iAuthRoles+",").contains(","+lRole+","))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
		// Language config
		iLanguageIdx = getLanguageIdx(cLanguages);
		// Assignments and SQLs of dialogue logic
//line 251
		Sql lSql99 = newSql(); {
			// Loads the question type ids again under the id "questiontypes_s", in the same form
			// as loadSection.
			lSql99.setId("questiontypes_s");
			lSql99.start();
			lSql99.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
			lSql99.finish();
		}
//line 253
		Sql lSql100 = newSql(); {
			lSql100.setId("questiontypes_s");
			lSql100.start();
			lSql100.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
			lSql100.finish();
		}
//line 255
		Sql lSql101 = newSql(); {
			lSql101.setId("questiontypes_s");
			lSql101.start();
			lSql101.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
			lSql101.finish();
		}
//line 257
		Sql lSql102 = newSql(); {
			lSql102.setId("questiontypes_s");
			lSql102.start();
			lSql102.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
			lSql102.finish();
		}
//line 259
		Sql lSql103 = newSql(); {
			lSql103.setId("questiontypes_s");
			lSql103.start();
			lSql103.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
			lSql103.finish();
		}
//line 261
		Sql lSql104 = newSql(); {
			lSql104.setId("questiontypes_s");
			lSql104.start();
			lSql104.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
			lSql104.finish();
		}
//line 263
		Sql lSql105 = newSql(); {
			lSql105.setId("questiontypes_s");
			lSql105.start();
			lSql105.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
			lSql105.finish();
		}
//line 265
		Sql lSql106 = newSql(); {
			lSql106.setId("questiontypes_s");
			lSql106.start();
			lSql106.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
			lSql106.finish();
		}
//line 267
		Sql lSql107 = newSql(); {
			lSql107.setId("questiontypes_s");
			lSql107.start();
			lSql107.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
			lSql107.finish();
		}
//line 269
		Sql lSql108 = newSql(); {
			lSql108.setId("questiontypes_s");
			lSql108.start();
			lSql108.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
			lSql108.finish();
		}
//line 271
		Sql lSql109 = newSql(); {
			lSql109.setId("questiontypes_s");
			lSql109.start();
			lSql109.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
			lSql109.finish();
		}
//line 273
		if (resolve("%P_ID%").equals("")) {
//line 274
			if (",save,".contains(","+getTarget()+",")) {
//line 275
				Sql lSql111 = newSql(); {
					// Reached only when P_ID is empty and the target is exactly "save"; the comma
					// wrapping means a target such as "sav" gives ",sav," and does not match
					// ",save,".
					lSql111.start();
					// The return-value placeholder "? =" comes first in the call text, so its OUT
					// parameter is registered first; the number returned lands in P_ID, which the
					// error redirect sends back.
					lSql111.addParameters("P_ID", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
					lSql111.append("{ ? = call\n");
					lSql111.append("xam_contexts.alertaddedit(\n");
					// A null id is passed on this path because there is no existing alert id to
					// hand to the function.
					lSql111.append("null,\n");
					lSql111.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
					lSql111.append("kp_util.sanatizenumber(?),\n");
					lSql111.addParameters(resolve("%QUESTION_ID%", ESCAPING.NONE), Sql.InOutType.IN);
					lSql111.append("kp_util.sanatizenumber(?),\n");
					lSql111.addParameters(resolve("%ANSWER_VAL%", ESCAPING.NONE), Sql.InOutType.IN);
					lSql111.append("?,\n");
					lSql111.addParameters(resolve("%ALERT_TEXT%", ESCAPING.NONE), Sql.InOutType.IN);
					lSql111.append("?,\n");
					lSql111.addParameters(resolve("%PRIO%", ESCAPING.NONE), Sql.InOutType.IN);
					lSql111.append("kp_util.sanatizenumber(?),\n");
					lSql111.addParameters(resolve("%ROLE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
					lSql111.append("kp_util.sanatizenumber(?),\n");
					lSql111.addParameters(resolve("%EMAIL_ID%", ESCAPING.NONE), Sql.InOutType.IN);
					lSql111.append("kp_util.sanatizenumber(?),\n");
					// P_RESULT is bound to the final OUT placeholder; its value decides the
					// redirect after the call.
					lSql111.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
					lSql111.append("?) }\n");
					lSql111.finish();
				}
//line 293
			}
		} else {
//line 295
			if (",save,".contains(","+getTarget()+",")) {
//line 296
				Sql lSql112 = newSql(); {
					// Edit path: identical to the call above except that the existing P_ID is
					// passed as the first argument instead of null.
					lSql112.start();
					lSql112.addParameters("P_ID", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
					lSql112.append("{ ? = call\n");
					lSql112.append("xam_contexts.alertaddedit(\n");
					lSql112.addParameters(resolve("%P_ID%", ESCAPING.NONE), Sql.InOutType.IN);
					lSql112.append("kp_util.sanatizenumber(?),\n");
					lSql112.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE), Sql.InOutType.IN);
					lSql112.append("kp_util.sanatizenumber(?),\n");
					lSql112.addParameters(resolve("%QUESTION_ID%", ESCAPING.NONE), Sql.InOutType.IN);
					lSql112.append("kp_util.sanatizenumber(?),\n");
					lSql112.addParameters(resolve("%ANSWER_VAL%", ESCAPING.NONE), Sql.InOutType.IN);
					lSql112.append("?,\n");
					lSql112.addParameters(resolve("%ALERT_TEXT%", ESCAPING.NONE), Sql.InOutType.IN);
					lSql112.append("?,\n");
					lSql112.addParameters(resolve("%PRIO%", ESCAPING.NONE), Sql.InOutType.IN);
					lSql112.append("kp_util.sanatizenumber(?),\n");
					lSql112.addParameters(resolve("%ROLE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
					lSql112.append("kp_util.sanatizenumber(?),\n");
					lSql112.addParameters(resolve("%EMAIL_ID%", ESCAPING.NONE), Sql.InOutType.IN);
					lSql112.append("kp_util.sanatizenumber(?),\n");
					lSql112.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
					lSql112.append("?) }\n");
					lSql112.finish();
				}
//line 314
			}
		}
//line 315
		if (resolve("%P_RESULT%").equals("0")) {
//line 316
			Redirect lRedirect113 = newRedirect(); {
				// A result of "0" leaves the dialog through the endstream target, keeping cmode
				// and URL-escaping it.
				lRedirect113.start();
				lRedirect113.append("cddid=endstream&cmode="+resolve("%cmode%", ESCAPING.URL)+"");
				lRedirect113.finish();
			}
//line 318
			return;
		}
//line 320
		Redirect lRedirect114 = newRedirect(); {
			// Any other result reopens this dialog with the same alert, context and cmode, passing
			// "Error" plus the code as FEEDBACK_OK for display at the top of the form.
			lRedirect114.start();
			lRedirect114.append("cddid="+resolve("%cddid%", ESCAPING.URL)+"&P_ID="+resolve("%P_ID%", ESCAPING.URL)+"&P_CONTEXT_ID="+resolve("%P_CONTEXT_ID%", ESCAPING.URL)+"&cmode="+resolve("%cmode%", ESCAPING.URL)+"&FEEDBACK_OK=Error "+resolve("%P_RESULT%", ESCAPING.URL)+"");
			lRedirect114.finish();
		}
//line 322
		return;
	}

	/**
	 * Positions line up with the cTranslations columns: 0 with the feature ID, 1 "nl" with the
	 * Dutch text and 2 "en" with the English text.
	 */
	private static final String[] cLanguages = {null, "nl", "en"};
	/**
	 * Rows are read by fixed index in dialogSection, so reordering or inserting rows shifts every
	 * label; for example cTranslations[14][2] gives "Save" for English, and rows 8 to 13 label
	 * priorities 1 to 6.
	 */
	private static final String[][] cTranslations = {
		// feature ID, Dutch, English
		{"XAMContextAlertsAddEdit.cap", "Melding aanpassen", ""}, 
		{"XAMAlertQuestion.lbl", "Vraag", ""}, 
		{"XAMContextAlertsGlobal.lbl", "Globale meldingen", ""}, 
		{"XAMAlertAnswer.lbl", "Antwoord", ""}, 
		{"XAMAlertRole.lbl", "Rol", ""}, 
		{"XAMAlertEmail.lbl", "Email", ""}, 
		{"XAMAlertText.lbl", "Tekst / onderwerp", ""}, 
		{"XAMAlertPrio.lbl", "Prioriteit", ""}, 
		{"XAMAlertPrioDefault.lbl", "Standaard", ""}, 
		{"XAMAlertPrioSuccess.lbl", "Succes", ""}, 
		{"XAMAlertPrioWarning.lbl", "Waarschuwing", ""}, 
		{"XAMAlertPrioImportant.lbl", "Belangrijk", ""}, 
		{"XAMAlertPrioInfo.lbl", "Info", ""}, 
		{"XAMAlertPrioInverse.lbl", "Inverse", ""}, 
		{"Save.cmd", "Opslaan", "Save"}, 
		{"Close.cmd", "Afsluiten", "Close"}
	};
}
