/*
 * Runs a role-guarded admin dialog that edits one language's translation of a context record and
 * of its top-level questions. loadSection reads question type ids, the context row with its
 * translated name and layout, the questions and the language list. dialogSection renders these as
 * an XML form with one navbar tab per language. submitSection saves the translated context and
 * each filled-in question, then redirects with a confirmation message. The context id and language
 * reach the submit through flash-scoped P_CONTEXT_ID and F_LANG, and question inputs are tied to
 * their question by ids built from the question id.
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
 * dialogSection resolves tokens such as %L_CONTEXT_NAME% and %QUESTION_TEXT% that only
 * loadSection's queries produce, and submitSection reads the %F_LANG% flash value that loadSection
 * assigns.
 */
public class context_lang extends Dialog {

  /**
   * Column index into each cTranslations row, recomputed from cLanguages at the start of every
   * section before any caption is looked up; column 0 holds the resource key, and the later
   * columns line up with the "nl" and "en" entries of cLanguages.
   */
  private int  iLanguageIdx;
  /**
   * Comma-separated list of allowed roles, re-read from the "role" annotation at the start of each
   * section; a null value skips the role check entirely.
   */
  private String iAuthRoles;
  private static Logger log4j = Log4jUtil.createLogger();

  /**
   * Registers the roles allowed to use the dialog; all three sections read this annotation back,
   * so changing the list here changes access for load, render and submit alike.
   */
  protected void initialize() {

    setLegacyMode(false);

    setAnnotation("role", "sysadm,admin");

  } // initialize

  protected void loadSection() {

    iAuthRoles = getAnnotation("role");

    // Both the allowed list and the current role are wrapped in commas so only whole entries
    // match: with "sysadm,admin", role "admin" gives ",admin,", which is found in
    // ",sysadm,admin,", while "adm" gives ",adm,", which is not. A null or empty role is rejected
    // before that test.
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);

      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }

    iLanguageIdx = getLanguageIdx(cLanguages);

    // Copies the LOCK_LIB and EXTERNAL_USERMANAGEMENT settings into the LOCK_LIB and
    // LOCK_USERMANAGEMENT values, with "true" set as this assign's default.
    Assign lockAssign = newAssign();

    lockAssign.setDefault ("true");

    lockAssign.start();
    lockAssign.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE ) + "");
    lockAssign.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE ) + "");
    lockAssign.finish();

    // Each query in this group looks up one question type id by its exact QUESTIONTYPE_NAME and
    // exposes it under a QT_* alias; all share the id "questiontypes_l". The questions query
    // further down binds %QT_TEXT%, %QT_SET%, %QT_COMMENT%, %QT_DYNAMICLABEL% and %QT_DOCUMENT%,
    // so this group must run before it.
    Sql qtOpenSql = newSql();

    qtOpenSql.setId ("questiontypes_l");

    qtOpenSql.start();
    qtOpenSql.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
    qtOpenSql.finish();
    
    Sql qtNumberSql = newSql();

    qtNumberSql.setId ("questiontypes_l");

    qtNumberSql.start();
    qtNumberSql.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
    qtNumberSql.finish();
    
    Sql qtDateSql = newSql();

    qtDateSql.setId ("questiontypes_l");

    qtDateSql.start();
    qtDateSql.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
    qtDateSql.finish();
    
    Sql qtTextSql = newSql();

    qtTextSql.setId ("questiontypes_l");

    qtTextSql.start();
    qtTextSql.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
    qtTextSql.finish();
    
    Sql qtSingleSelSql = newSql();

    qtSingleSelSql.setId ("questiontypes_l");

    qtSingleSelSql.start();
    qtSingleSelSql.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
    qtSingleSelSql.finish();
    
    Sql qtMultiSelSql = newSql();

    qtMultiSelSql.setId ("questiontypes_l");

    qtMultiSelSql.start();
    qtMultiSelSql.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
    qtMultiSelSql.finish();
    
    Sql qtSetSql = newSql();

    qtSetSql.setId ("questiontypes_l");

    qtSetSql.start();
    qtSetSql.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
    qtSetSql.finish();
    
    Sql qtCommentSql = newSql();

    qtCommentSql.setId ("questiontypes_l");

    qtCommentSql.start();
    qtCommentSql.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
    qtCommentSql.finish();
    
    Sql qtDynamicLabelSql = newSql();

    qtDynamicLabelSql.setId ("questiontypes_l");

    qtDynamicLabelSql.start();
    // The comparison is plain string equality, so the stored names 'DynamicLabel' and, further
    // down, 'file_q' must match these literals exactly, case included.
    qtDynamicLabelSql.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
    qtDynamicLabelSql.finish();
    
    Sql qtDocumentSql = newSql();

    qtDocumentSql.setId ("questiontypes_l");

    qtDocumentSql.start();
    qtDocumentSql.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
    qtDocumentSql.finish();

    Sql qtSingleSelQSql = newSql();

    qtSingleSelQSql.setId ("questiontypes_l");

    qtSingleSelQSql.start();
    qtSingleSelQSql.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
    qtSingleSelQSql.finish();

    Sql qtAutonumberSql = newSql();

    qtAutonumberSql.setId ("questiontypes_l");

    qtAutonumberSql.start();
    qtAutonumberSql.append("SELECT QUESTIONTYPE_ID  \"QT_AUTONUMBER\"\t\t  FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'autonumber'\n");
    qtAutonumberSql.finish();
    
    Sql qtFileSql = newSql();

    qtFileSql.setId ("questiontypes_l");

    qtFileSql.start();
    qtFileSql.append("SELECT QUESTIONTYPE_ID  \"QT_FILE\"\t\t      FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'file_q'\n");
    qtFileSql.finish();
    
    // Loads the one context named by P_CONTEXT_ID with its type name, is_data flag and parent
    // name. The left join to XAM_context_LANG adds the translated name and layout as
    // L_CONTEXT_NAME and L_LAYOUT; these are null when the chosen language has no row, while the
    // base row is still returned.
    Sql formSql = newSql();

    formSql.setId ("FORM_F");

    formSql.start();
    formSql.append("SELECT\n");
    formSql.append("c.context_id,\n");
    formSql.append("c.context_name,\n");
    formSql.append("c.context_code,\n");
    formSql.append("c.layout,\n");
    formSql.append("c.parent_id,\n");
    formSql.append("c.contexttype_id,\n");
		formSql.append("c.view_attribute,\n");
    formSql.append("ct.contexttype_name,\n");
		formSql.append("p.context_name parent_name,\n");
		formSql.append("ct.is_data,\n");
		formSql.append("lng.context_name as l_context_name,\n");
		formSql.append("lng.layout as l_layout\n");
    formSql.append("FROM XAM_CONTEXT c\n");
    formSql.append("join xam_contexttype ct on ct.contexttype_id = c.contexttype_id\n");
		formSql.append("left join xam_context p on p.context_id = c.parent_id\n");
		// Parameters bind in call order, so each addParameters call sits right before the append
		// holding its placeholder: P_LANG fills the join's ? and P_CONTEXT_ID the WHERE clause's
		// ?.
		formSql.addParameters( resolve("%P_LANG%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
		formSql.append("left join XAM_context_LANG lng on lng.context_id = c.context_id and lng.lang =  ?\n");
		formSql.addParameters( resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
		formSql.append("WHERE c.CONTEXT_ID = kp_util.sanatizenumber(?)\n");
    formSql.finish();
		
	// Stores the context id and language in flash scope; submitSection runs none of these queries
	// but resolves %P_CONTEXT_ID% and %F_LANG% for its save calls and its redirect. This assign
	// comes after FORM_F, whose selected context_id column is what %CONTEXT_ID% is read from here.
	Assign flashAssign = newAssign();

    flashAssign.setScope ("flash");

    flashAssign.start();
    flashAssign.assign("P_CONTEXT_ID", "" + resolve("%CONTEXT_ID%", Dialog.ESCAPING.NONE ) + "");
    flashAssign.assign("F_LANG", "" + resolve("%P_LANG%", Dialog.ESCAPING.NONE ) + "");
    flashAssign.finish();
	
    // Lists only the context's top-level questions (set_id is null). Each row carries the text and
    // name in the chosen language, the base QUESTION_TEXT as US_QUESTION_TEXT, the display type,
    // the default, mandatory and order fields, and the tag looked up by tag_id.
    Sql questionsSql = newSql();

    questionsSql.setId ("questions");

    questionsSql.start();
    questionsSql.append("SELECT\n");
    questionsSql.append("cq.QUESTION_ID \"QUESTION_ID\",\n");
    questionsSql.append("CASE" + "\n");
    questionsSql.append("WHEN cq.SET_ID IS NOT NULL THEN ' - ' || lng.QUESTION_TEXT" + "\n");
    questionsSql.append("else lng.QUESTION_TEXT" + "\n");
    questionsSql.append("END \"QUESTION_TEXT\",\n");
    questionsSql.append("Q.QUESTION_TEXT as US_QUESTION_TEXT,\n");
		questionsSql.append("q.QUESTIONTYPE_ID,\n");
		questionsSql.append("CASE WHEN cq.SET_ID IS NOT NULL THEN 'true' ELSE 'false' END LCK_REMOVE,\n"); 
    // The name falls back to the base question name when the language row or its name is null; the
    // translated question text has no such fallback.
    questionsSql.append("nvl(lng.QUESTION_NAME, Q.QUESTION_NAME) \"QUESTION_NAME\",\n");
    questionsSql.append("D.DISPLAYTYPE_ID \"QUESTION_DISPLAY\",\n");
    questionsSql.append("D.DISPLAYTYPE_NAME \"QUESTION_DISPLAYNAME\",\n");
    questionsSql.append("cq.DEFAULT_VALUE \"QUESTION_DEFAULT_VALUE\",\n");
    questionsSql.append("cq.MANDATORY \"QUESTION_MANDATORY\",\n");
    questionsSql.append("cq.DISPLAY_ORDER \"QUESTION_DISPLAY_ORDER\",\n");
    questionsSql.append("cq.DASHBOARD_ORDER,\n");
    questionsSql.append("cq.MULTIPLE,\n");
    // The window functions run after the WHERE filter, so min_order and max_order are the lowest
    // and highest DISPLAY_ORDER among the returned top-level questions of this context.
    questionsSql.append("min(cq.DISPLAY_ORDER) over(partition by cq.CONTEXT_ID) min_order,\n");
    questionsSql.append("max(cq.DISPLAY_ORDER) over(partition by cq.CONTEXT_ID) max_order,\n");
    // LCK_TYPE is 'true' when the question's type id is one of the five ids bound below (text,
    // set, comment, dynamic label, document) and 'false' otherwise.
    questionsSql.append("case\n");
    // Binding order is the five type ids in IN-list order, then P_LANG for the join, then
    // P_CONTEXT_ID for the WHERE; moving an append without its addParameters call would shift
    // every later binding.
    questionsSql.addParameters( resolve("%QT_TEXT%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
    questionsSql.append("when q.questiontype_id in  (kp_util.sanatizenumber(?),\n");
    questionsSql.addParameters( resolve("%QT_SET%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
    questionsSql.addParameters( resolve("%QT_COMMENT%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
    questionsSql.append("kp_util.sanatizenumber(?), kp_util.sanatizenumber(?),\n");
	questionsSql.addParameters( resolve("%QT_DYNAMICLABEL%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
	questionsSql.addParameters( resolve("%QT_DOCUMENT%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
	questionsSql.append("kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))" + "\n");
    questionsSql.append("then 'true' else 'false' END LCK_TYPE,\n");
	questionsSql.append("(select t.tag from xam_tag t where t.tag_id = cq.tag_id) \tTAG\n");
    questionsSql.append("FROM XAM_CONTEXT_QUESTION cq, XAM_QUESTION Q\n");
	// In this mix of comma and ANSI joins the left join attaches to XAM_QUESTION Q alone, which is
	// why its condition uses Q.question_id; a question with no row for this language is still
	// listed, with null translated text.
	questionsSql.addParameters( resolve("%P_LANG%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
	questionsSql.append("left join xam_question_lang lng on Q.question_id = lng.question_id and lng.lang =  ?,\n");
    questionsSql.append("XAM_DISPLAYTYPE D\n");
    questionsSql.append("WHERE cq.QUESTION_ID = Q.QUESTION_ID\n");
    questionsSql.append("AND D.DISPLAYTYPE_ID = cq.DISPLAYTYPE_ID\n");
    questionsSql.addParameters( resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
    questionsSql.append("AND cq.CONTEXT_ID = kp_util.sanatizenumber(?)\n");
    questionsSql.append("and cq.set_id is null\n");
    // Rows sort by DISPLAY_ORDER, with SET_ORDER as a tie-breaker that puts nulls first.
    questionsSql.append("ORDER BY cq.DISPLAY_ORDER, cq.SET_ORDER NULLS FIRST\n");
    questionsSql.finish();

// Every row of gen_language becomes one navbar tab in dialogSection.
Sql langSql = newSql();

    langSql.setId ("lang");

    langSql.start();
    langSql.append("select LANG from gen_language\n");
    langSql.finish();

  } // loadsection

  /**
   * Prints the dialog as XML markup built from the tokens loadSection produced; the caption is row
   * 0 of cTranslations followed by the context name.
   */
  protected void dialogSection() {

    iAuthRoles = getAnnotation("role");

    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);

      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }

    iLanguageIdx = getLanguageIdx(cLanguages);

    // In %%cmode%_CSS% the inner %cmode% resolves first, so a mode value m selects the setting
    // named m_CSS.
    print("<diag revision=" +  "\"$Revision: 1.3 $\"" + " name=" +  "\"" + cTranslations[0][iLanguageIdx] + " " + resolve("%CONTEXT_NAME%") + "\"" + " klantlogo=" +  "\"" + resolve("%COMM_LOGO%") + "\"" + " id=" +  "\"" + resolve("%cddid%") + "\"" + " css=" +  "\"" + resolve("%%cmode%_CSS%") + "\"" + " user=" +  "\"" + resolve("%cusername%") + "\"" + " base=" +  "\"" + resolve("%DD_PUB_BASE_URL%") + "/\"" + " sub_base=" +  "\"" + resolve("%DD_SUB_NAME%") + "\"" + ">");

    print("<attrset>");
    print("<attr fieldtype=" +  "\"navbar\"" + ">");
    // The first tab links to the xam.context_addedit dialog for the same P_CONTEXT_ID and is
    // always marked active.
    print("<item id=" +  "\"context_addedit\"" + " url=" +  "\"" + resolve("%DD_URL%") + "=xam.context_addedit&amp;P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%") + "\"" + " label=" +  "\"" + resolve("%CONTEXT_NAME%") + "\"" + " class=" +  "\"active\"" + ">");
    print("</item>");

    // One tab per gen_language row; every tab reloads xam.context_lang for the same context with
    // that row's LANG as P_LANG.
    Loop langLoop = newLoop();

    langLoop.setOver("lang");

    langLoop.start();

    while( langLoop.isTrue() ) {
      // Only the tab whose LANG equals the requested P_LANG gets class active; the two branches
      // differ in nothing else.
      if (resolve("%P_LANG%").equals(resolve("%LANG%"))) {
        print("<item id=" +  "\"formedit_" + resolve("%LANG%") + "\"" + " url=" +  "\"" + resolve("%DD_URL%") + "=xam.context_lang&amp;P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%") + "&amp;P_LANG=" + resolve("%LANG%") + "\"" + " label=" +  "\"" + resolve("%LANG%") + "\"" + " class=" +  "\"active\"" + ">");
        print("</item>");
      } else {
        print("<item id=" +  "\"formedit_" + resolve("%LANG%") + "\"" + " url=" +  "\"" + resolve("%DD_URL%") + "=xam.context_lang&amp;P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%") + "&amp;P_LANG=" + resolve("%LANG%") + "\"" + " label=" +  "\"" + resolve("%LANG%") + "\"" + ">");
        print("</item>");
      }
    }

    langLoop.finish();

    print("</attr>");
    print("</attrset>");

    // Shown when FEEDBACK_OK is non-empty, as it is after submitSection's redirect, which sets it
    // to row 11 of cTranslations.
    if (!resolve("%FEEDBACK_OK%").equals("")) {
    print("<attrset>");
    print("<attr id=" +  "\"FDBACK_OK\"" + " fieldtype=" +  "\"feedbackoktext\"" + " fspan=" +  "\"2\"" + " align=" +  "\"center\"" + ">");
    print("<content>");
    print("" + resolve("%FEEDBACK_OK%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    }

    // The editable name shows the translated L_CONTEXT_NAME rather than the base name and is
    // submitted as CONTEXT_NAME, which submitSection passes to context_savelang; the validator
    // requires 1 to 256 characters.
    print("<attrset>");
    print("<attr fieldtype=" +  "\"text\"" + " id=" +  "\"CONTEXT_NAME\"" + " label=" +  "\"" + cTranslations[1][iLanguageIdx] + "\"" + " validate=" +  "\"length|1|256\"" + ">");
    print("<content>");
    print("" + resolve("%L_CONTEXT_NAME%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");

    // Type, parent and code are shown as label fields with base values from FORM_F.
    print("<attrset>");
    print("<attr fieldtype=" +  "\"labelfield\"" + " id=" +  "\"CONTEXTTYPE_NAME\"" + " label=" +  "\"" + cTranslations[2][iLanguageIdx] + "\"" + ">");
    print("<content>");
    print("" + resolve("%CONTEXTTYPE_NAME%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");

    print("<attrset>");
    print("<attr fieldtype=" +  "\"labelfield\"" + " id=" +  "\"PARENT_NAME\"" + " label=" +  "\"" + cTranslations[3][iLanguageIdx] + "\"" + ">");
    print("<content>");
    print("" + resolve("%PARENT_NAME%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");

    print("<attrset>");
    print("<attr fieldtype=" +  "\"labelfield\"" + " id=" +  "\"CONTEXT_CODE\"" + " label=" +  "\"" + cTranslations[4][iLanguageIdx] + "\"" + " validate=" +  "\"length|0|20|bok\"" + ">");
    print("<content>");
    print("" + resolve("%CONTEXT_CODE%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");

    print("<attrset>");
    // LAYOUT shows the translated L_LAYOUT and, unlike the name, may be left empty (length 0 to
    // 256).
    print("<attr fieldtype=" +  "\"text\"" + " id=" +  "\"LAYOUT\"" + " label=" +  "\"" + cTranslations[5][iLanguageIdx] + "\"" + " validate=" +  "\"length|0|256|bok\"" + ">");
    print("<content>");
    print("" + resolve("%L_LAYOUT%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");

	// The question table is printed only when a context id is given; without one the form holds
	// just the context fields and the buttons.
	if (!resolve("%P_CONTEXT_ID%").equals("")) {

		print("<attrset>");
		print("<attr fieldtype=" +  "\"thinstripe\"" + " id=" +  "\"streep\"" + " width=" +  "\"100%\"" + ">");
		print("</attr>");
		print("</attrset>");

		// Each row shows the base text read-only beside two inputs whose ids are the question id
		// plus _TEXT or _NAME; for question 42 these are 42_TEXT and 42_NAME, the names
		// submitSection rebuilds from QUESTION_IDS.
		print("<attrset>");
		print("<attr fieldtype=" +  "\"table_list\"" + " id=" +  "\"QUESTION_ID\"" + " width=" +  "\"100%\"" + ">");
		print("<header>");
		print("" + cTranslations[6][iLanguageIdx] + "");
		print("</header>");
		print("<header>");
		print("" + cTranslations[7][iLanguageIdx] + "");
		print("</header>");
		print("<header>");
		print("" + cTranslations[8][iLanguageIdx] + "");
		print("</header>");
		print("<header>");
		print("</header>");

		Loop questionLoop = newLoop();

		questionLoop.setOver("questions");

		questionLoop.start();

		while( questionLoop.isTrue() ) {

			print("<item value=" +  "\"" + resolve("%QUESTION_ID%") + "\"" + ">");
			print("<label attrset=" +  "\"true\"" + ">");
			// The read-only column gets the id suffix _US, which submitSection never reads back.
			print("<attr fieldtype=" +  "\"label\"" + " label=" +  "\"" + resolve("%US_QUESTION_TEXT%") + "\"" + " id=" +  "\"" + resolve("%QUESTION_ID%") + "_US\"" + ">");
			print("</attr>");
			print("</label>");
			print("<label attrset=" +  "\"true\"" + ">");
			print("<attr fieldtype=" +  "\"text\"" + " nowrap=" +  "\"false\"" + " id=" +  "\"" + resolve("%QUESTION_ID%") + "_TEXT\"" + " class=" +  "\"input-small\"" + ">");
			print("<content>");
			print("" + resolve("%QUESTION_TEXT%") + "");
			print("</content>");
			print("</attr>");
			print("</label>");
			print("<label attrset=" +  "\"true\"" + ">");
			print("<attr fieldtype=" +  "\"text\"" + " nowrap=" +  "\"false\"" + " id=" +  "\"" + resolve("%QUESTION_ID%") + "_NAME\"" + " class=" +  "\"input-small\"" + ">");
			print("<content>");
			print("" + resolve("%QUESTION_NAME%") + "");
			print("</content>");
			print("</attr>");
			print("</label>");
			print("</item>");
		} // while

		questionLoop.finish();

		print("</attr>");

		// A second pass over the same "questions" result prints one hidden QUESTION_IDS field per
		// question, all with the same id, so the submit receives the list of ids that
		// saveQuestionsLoop walks.
		Loop questionIdsLoop = newLoop();

		questionIdsLoop.setOver("questions");

		questionIdsLoop.start();

		while( questionIdsLoop.isTrue() ) {

			print("<attr fieldtype=" +  "\"hidden\"" + " id=" +  "\"QUESTION_IDS\"" + ">");
			print("<content>");
			print("" + resolve("%QUESTION_ID%") + "");
			print("</content>");
			print("</attr>");
		} // while

		questionIdsLoop.finish();

		print("</attrset>");

    }


    // submitSection saves only when getTarget() is "save", the id of this button; both buttons
    // take their mode from BUTTON_MODE.
    print("<attrset>");
    print("<attr fieldtype=" +  "\"submit_button\"" + " id=" +  "\"save\"" + " button_label=" +  "\"" + cTranslations[9][iLanguageIdx] + "\"" + " fspan=" +  "\"1\"" + " mode=" +  "\"" + resolve("%BUTTON_MODE%") + "\"" + ">");
    print("</attr>");
    // Cancel is a plain link to endstream carrying the current cmode, so it submits nothing.
    print("<attr fieldtype=" +  "\"hard_url_button\"" + " id=" +  "\"cancel\"" + " button_label=" +  "\"" + cTranslations[10][iLanguageIdx] + "\"" + " fspan=" +  "\"1\"" + " mode=" +  "\"" + resolve("%BUTTON_MODE%") + "\"" + ">");
    print("<content>");
    print("" + resolve("%DD_URL%") + "=endstream&amp;cmode=" + resolve("%cmode%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");

    print("</diag>");

  } // dialogsection

  /**
   * Saves the translation and redirects; the form query is not run again here, so the context id
   * and language come from the flash values set in loadSection.
   */
  protected void submitSection() {

    iAuthRoles = getAnnotation("role");

    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);

      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }

    iLanguageIdx = getLanguageIdx(cLanguages);

    // Repeats eleven of loadSection's thirteen question type lookups, each under the shared id
    // questiontypes_s.
    Sql submitQtOpenSql = newSql();

    submitQtOpenSql.setId ("questiontypes_s");

    submitQtOpenSql.start();
    submitQtOpenSql.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
    submitQtOpenSql.finish();
    
    Sql submitQtNumberSql = newSql();

    submitQtNumberSql.setId ("questiontypes_s");

    submitQtNumberSql.start();
    submitQtNumberSql.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
    submitQtNumberSql.finish();
    
    Sql submitQtDateSql = newSql();

    submitQtDateSql.setId ("questiontypes_s");

    submitQtDateSql.start();
    submitQtDateSql.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
    submitQtDateSql.finish();
    
    Sql submitQtTextSql = newSql();

    submitQtTextSql.setId ("questiontypes_s");

    submitQtTextSql.start();
    submitQtTextSql.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
    submitQtTextSql.finish();
    
    Sql submitQtSingleSelSql = newSql();

    submitQtSingleSelSql.setId ("questiontypes_s");

    submitQtSingleSelSql.start();
    submitQtSingleSelSql.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
    submitQtSingleSelSql.finish();
    
    Sql submitQtMultiSelSql = newSql();

    submitQtMultiSelSql.setId ("questiontypes_s");

    submitQtMultiSelSql.start();
    submitQtMultiSelSql.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
    submitQtMultiSelSql.finish();
    
    Sql submitQtSetSql = newSql();

    submitQtSetSql.setId ("questiontypes_s");

    submitQtSetSql.start();
    submitQtSetSql.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
    submitQtSetSql.finish();
    
    Sql submitQtCommentSql = newSql();

    submitQtCommentSql.setId ("questiontypes_s");

    submitQtCommentSql.start();
    submitQtCommentSql.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
    submitQtCommentSql.finish();
    
    Sql submitQtDynamicLabelSql = newSql();

    submitQtDynamicLabelSql.setId ("questiontypes_s");

    submitQtDynamicLabelSql.start();
    submitQtDynamicLabelSql.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
    submitQtDynamicLabelSql.finish();
    
    Sql submitQtDocumentSql = newSql();

    submitQtDocumentSql.setId ("questiontypes_s");

    submitQtDocumentSql.start();
    submitQtDocumentSql.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
    submitQtDocumentSql.finish();

    Sql submitQtSingleSelQSql = newSql();

    submitQtSingleSelQSql.setId ("questiontypes_s");

    submitQtSingleSelQSql.start();
    submitQtSingleSelQSql.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
    submitQtSingleSelQSql.finish();

    // The comma-wrapped test matches the target "save" exactly; any other target, or a null one,
    // which becomes ",null,", skips the save.
    if (",save,".contains("," + (getTarget()) + ",")) {
      // Calls xam_contexts.context_savelang with context id, language, name and layout; P_RESULT
      // is registered first because the function's numeric return value fills the leading ? of the
      // call syntax.
      Sql saveContextSql = newSql();

      saveContextSql.start();
      saveContextSql.addParameters( "P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM );
      saveContextSql.append("{ ? = call\n");
      saveContextSql.append("xam_contexts.context_savelang(\n");
      saveContextSql.addParameters( resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
      saveContextSql.append("kp_util.sanatizenumber(?),\n");
      saveContextSql.addParameters( resolve("%F_LANG%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
      saveContextSql.append("?,\n");
      saveContextSql.addParameters( resolve("%CONTEXT_NAME%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
      saveContextSql.append("?,\n");
      saveContextSql.addParameters( resolve("%LAYOUT%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
      saveContextSql.append("?) }\n");
      saveContextSql.finish();

    } // if

    // Question saves need both a non-empty QUESTION_IDS list and the save target.
    if (!resolve("%QUESTION_IDS%").equals("") && ",save,".contains("," + (getTarget()) + ",")) {

      Loop saveQuestionsLoop = newLoop();

      saveQuestionsLoop.setOver("QUESTION_IDS");

      saveQuestionsLoop.start();

      while( saveQuestionsLoop.isTrue() ) {

        // %%QUESTION_IDS%_TEXT% resolves in two steps: with current id 42 the inner token gives
        // %42_TEXT%, which yields the text typed in that row. Rows with an empty text are skipped,
        // so no question_savelang call is made for them.
        if (!resolve("%%QUESTION_IDS%_TEXT%").equals("") && ",save,".contains("," + (getTarget()) + ",")) {
          Sql saveQuestionSql = newSql();

          // Binds id, language, text and name in placeholder order; the last argument is the
          // literal '' written into the SQL, not a bound value.
          saveQuestionSql.start();
          saveQuestionSql.addParameters( "P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM );
          saveQuestionSql.append("{ ? = call\n");
          saveQuestionSql.append("xam_questions.question_savelang(\n");
	      saveQuestionSql.addParameters( resolve("%QUESTION_IDS%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
          saveQuestionSql.append("kp_util.sanatizenumber(?),\n");
	      saveQuestionSql.addParameters( resolve("%F_LANG%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
          saveQuestionSql.append("?,\n");
          saveQuestionSql.addParameters( resolve("%%QUESTION_IDS%_TEXT%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
          saveQuestionSql.append("?,\n");
          saveQuestionSql.addParameters( resolve("%%QUESTION_IDS%_NAME%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
          saveQuestionSql.append("?,\n");
          saveQuestionSql.append("'') }\n");
          saveQuestionSql.finish();
        } // if

      } // while
      saveQuestionsLoop.finish();

    } // if

    // Redirects with cddid, the context id, the saved language as P_LANG and FEEDBACK_OK set to
    // row 11 of cTranslations, so the rendered dialog shows the confirmation; the first three
    // values are URL-escaped.
    Redirect redirect = newRedirect();

    redirect.start();
    redirect.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL ) + "&P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.URL ) + "&P_LANG=" + resolve("%F_LANG%", Dialog.ESCAPING.URL ) + "&FEEDBACK_OK=" + cTranslations[11][iLanguageIdx] + "");
    redirect.finish();

  } // submitsection

  /**
   * Entry 0 is null so that positions 1 and 2 line up with the nl and en columns of cTranslations.
   */
  private static final String[] cLanguages=	{ null
    , "nl"
    , "en"
  };

  /**
   * Each row is {resource key, nl text, en text}, addressed by row number from 0 for the caption
   * to 11 for the saved message; inserting a row shifts every later index used in dialogSection
   * and submitSection.
   */
  private static final String[][] cTranslations={ { "XAMFormAddEdit.cap"
	  , "Formulier"
	  , "Formulier"  
	  }
	  ,{"Name.sn"
    , "Naam"
    , "Name"
  }
	  ,{"XAMContexttype.lbl"
	  , "Contexttype"
	  , ""
  }
  ,{"XAMContextParent.lbl"
    , "Parent"
    , ""
  }
  ,{"XAMContextCode.lbl"
    , "Code"
    , ""
  }
  ,{"XAMContextLayout.lbl"
    , "Layout"
    , ""
  }
  ,{"XAMQuestiontextUS.sn"
    , "XAMQuestiontextUS.sn"
    , "XAMQuestiontextUS.sn"
  }
	  ,{"XAMQuestiontext.sn"
	  , "Formulering van de vraag"
	  , "Formulate question"
  }
  ,{"XAMQuestiontName.sn"
    , "XAMQuestiontName.sn"
    , "XAMQuestiontName.sn"
  }
  ,{"Save.cmd"
    , "Opslaan"
    , "Save"
  }
  ,{"Cancel.cmd"
    , "Annuleer"
    , "Cancel"
  }
  ,{"XAMFormAddEditSaved.msg"
    , "Formulier opgeslagen"
    , "Formulier opgeslagen"
  }
};

} // class
