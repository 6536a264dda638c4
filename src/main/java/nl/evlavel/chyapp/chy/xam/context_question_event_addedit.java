/*
 * Serves an admin dialog that adds or edits one display rule for a context: a trigger question, an
 * answer value, an action and a target question. The loadSection method reads question-type ids,
 * the context, the existing rule when P_ID is set and the selectable questions into named result
 * sets. The dialogSection method renders those values as diag XML. The submitSection method stores
 * the form through a database function and redirects to end the stream on success, or back to this
 * dialog with an error code. All three sections first repeat the same role check against the
 * "role" annotation, and then pick a language column for cTranslations.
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

public class context_question_event_addedit extends Dialog {
  
  /**
   * Column index into each cTranslations row; it is set again at the start of every section, so no
   * section depends on another having run first.
   */
  private int iLanguageIdx;  
  
  //authorization!
  private String iAuthRoles;  
  
  // private log4j.
  private static Logger log4j = Log4jUtil.createLogger();  
  
  //initialize Dialog. Set the Legacy mode to false.
  protected void initialize()
  {
    // The role list set here is the one each section reads back through getAnnotation("role")
    // before doing any work.
    setLegacyMode(false);
    // Comma-separated list of roles that may use this dialog; the sections match the current role
    // against each entry exactly.
    setAnnotation("role","sysadm,admin"); 
  }

  //Load Section: execute SQL to prepare/load data for the Dialog.
  protected void loadSection()
  {
    //authorization!
    iAuthRoles = getAnnotation("role");
    // With no role annotation the check is skipped entirely and any caller may proceed.
    if( iAuthRoles != null ) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      // A null or empty role is refused outright. Otherwise both sides are wrapped in commas so
      // only whole entries match: role "admin" gives ",admin," which occurs in ",sysadm,admin,",
      // but role "adm" gives ",adm," which does not.
      if( lRole==null || lRole.equals("") )
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      else if( !(","+iAuthRoles+",").contains(","+lRole+",") )
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }

    // Picks the translation column used for labels; cLanguages lists null, "nl" and "en" in the
    // same positions as the text columns of cTranslations.
    iLanguageIdx = getLanguageIdx( cLanguages );

    // Copies two configuration values under the names LOCK_LIB and LOCK_USERMANAGEMENT; the second
    // is read from EXTERNAL_USERMANAGEMENT.
    Assign lAssign1 = newAssign();
    lAssign1.setDefault("true");
    lAssign1.start();
    lAssign1.assign("LOCK_LIB","" + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
    lAssign1.assign("LOCK_USERMANAGEMENT","" + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");
    lAssign1.finish();

    /* lees de vraag id van open vraag type */
    Sql lSql2 = newSql();
    // Each of the following one-row queries returns the id of one question type under its own QT_
    // alias, all into the result set "questiontypes_l". They must run before the "questions"
    // query, which resolves QT_TEXT, QT_SET, QT_COMMENT and QT_DYNAMICLABEL when its parameters
    // are bound.
    lSql2.setId("questiontypes_l");
    lSql2.start();
    lSql2.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
    lSql2.finish();

    Sql lSql3 = newSql();
    lSql3.setId("questiontypes_l");
    lSql3.start();
    lSql3.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
    lSql3.finish();

    Sql lSql4 = newSql();
    lSql4.setId("questiontypes_l");
    lSql4.start();
    lSql4.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
    lSql4.finish();

    Sql lSql5 = newSql();
    lSql5.setId("questiontypes_l");
    lSql5.start();
    lSql5.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
    lSql5.finish();

    Sql lSql6 = newSql();
    lSql6.setId("questiontypes_l");
    lSql6.start();
    lSql6.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
    lSql6.finish();

    Sql lSql7 = newSql();
    lSql7.setId("questiontypes_l");
    lSql7.start();
    lSql7.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
    lSql7.finish();

    Sql lSql8 = newSql();
    lSql8.setId("questiontypes_l");
    lSql8.start();
    lSql8.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
    lSql8.finish();

    Sql lSql9 = newSql();
    lSql9.setId("questiontypes_l");
    lSql9.start();
    lSql9.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
    lSql9.finish();

    Sql lSql10 = newSql();
    lSql10.setId("questiontypes_l");
    lSql10.start();
    lSql10.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
    lSql10.finish();

    Sql lSql11 = newSql();
    lSql11.setId("questiontypes_l");
    lSql11.start();
    lSql11.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
    lSql11.finish();

    Sql lSql12 = newSql();
    lSql12.setId("questiontypes_l");
    lSql12.start();
    lSql12.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
    lSql12.finish();

    Sql lSql13 = newSql();
    lSql13.setId("questiontypes_l");
    lSql13.start();
    lSql13.append("SELECT QUESTIONTYPE_ID  \"QT_AUTONUMBER\"\t\t  FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'autonumber'\n");
    lSql13.finish();

    Sql lSql14 = newSql();
    lSql14.setId("questiontypes_l");
    lSql14.start();
    lSql14.append("SELECT QUESTIONTYPE_ID  \"QT_FILE\"\t\t      FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'file_q'\n");
    lSql14.finish();

    Sql lSql16 = newSql();
    // Loads CONTEXT_ID and CONTEXT_NAME, which dialogSection shows in the diag title.
    lSql16.setId("FORM_F");
    lSql16.start();
    lSql16.append("/*get form*/\n");
    lSql16.append("SELECT\n");
    lSql16.append("CONTEXT_ID,\n");
    lSql16.append("CONTEXT_NAME\n");
    lSql16.append("FROM XAM_CONTEXT\n");
    // Parameters are bound in the order addParameters is called, matching the order of the ? marks
    // in the appended text.
    lSql16.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql16.append("WHERE CONTEXT_ID = kp_util.sanatizenumber(?)\n");
    lSql16.finish();

    /* Store some data */
    Assign lAssign17 = newAssign();
    // Stores the context id and rule id with scope "flash"; submitSection reads P_CONTEXT_ID and
    // P_ID back when it builds its calls.
    lAssign17.setScope("flash");
    lAssign17.start();
    // P_CONTEXT_ID is taken from CONTEXT_ID as returned by the FORM_F query just above, so this
    // assignment must stay after that query.
    lAssign17.assign("P_CONTEXT_ID","" + resolve("%CONTEXT_ID%", Dialog.ESCAPING.NONE) + "");
    lAssign17.assign("P_ID","" + resolve("%P_ID%", Dialog.ESCAPING.NONE) + "");
    lAssign17.finish();

    // An empty P_ID means a new rule: no row is loaded, and the form fields render with empty
    // content.
    if(!"".equals(resolve("%P_ID%"))) {
      Sql lSql18 = newSql();
      lSql18.setId("events");
      lSql18.start();
      lSql18.append("/* get the data of this specific display rule */\n");
      lSql18.append("SELECT\n");
      lSql18.append("cqe.context_question_event_id,\n");
      // The columns are aliased to the form field names that dialogSection resolves, so an
      // existing rule fills the form directly.
      lSql18.append("cqe.question_id SEL_QUESTION_TRIGGER,\n");
      lSql18.append("cqe.answer ANSWER_VAL,\n");
      lSql18.append("cqe.action jsaction,\n");
      lSql18.append("cqe.dst_question_id SEL_QUESTION_TARGET\n");
      lSql18.append("FROM xam_context_question_event cqe\n");
      lSql18.addParameters(resolve("%P_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql18.append("WHERE cqe.context_question_event_id = kp_util.sanatizenumber(?)\n");
      lSql18.finish();
    }

    Sql lSql19 = newSql();
    // Fills the trigger question popup with the questions of this context.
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
    // Four ? marks across two appended lines take these four type ids in order, so text, set,
    // comment and DynamicLabel questions are left out of the list.
    lSql19.addParameters(resolve("%QT_TEXT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql19.addParameters(resolve("%QT_SET%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql19.append("AND q.questiontype_id not in (kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),\n");
    lSql19.addParameters(resolve("%QT_COMMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql19.addParameters(resolve("%QT_DYNAMICLABEL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql19.append("kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
    lSql19.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql19.append("AND cq.CONTEXT_ID = kp_util.sanatizenumber(?)\n");
    // Only questions that belong to no set are listed.
    lSql19.append("and cq.set_id is null\n");
    lSql19.append("ORDER BY cq.DISPLAY_ORDER, cq.SET_ORDER NULLS FIRST\n");
    lSql19.finish();

  }

  //Dialog Section: create the content.
  protected void dialogSection()
  {

    //authorization!
    iAuthRoles = getAnnotation("role");
    // Same role check as in loadSection, repeated because each section can run on its own request.
    if( iAuthRoles != null ) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if( lRole==null || lRole.equals("") )
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      else if( !(","+iAuthRoles+",").contains(","+lRole+",") )
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }

    iLanguageIdx = getLanguageIdx( cLanguages );

    // Opens the diag element. Its name is the translated caption followed by the context name and
    // its id in brackets, for example "Display rules aanpassen Intake [12]" when the Dutch column
    // is picked. The remaining attributes are copied from resolved variables.
    print("<diag revision=\"$Revision: 1.5 $\" name=\"" + cTranslations[0][iLanguageIdx] + " " + resolve("%CONTEXT_NAME%") +" [" + resolve("%CONTEXT_ID%") +"]" + "\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
    // FEEDBACK_OK arrives through the error redirect in submitSection, so this block appears only
    // after a failed save.
    if(!resolve("%FEEDBACK_OK%").equals("")) {
      print("<attrset>");
      print("<attr id=\"FDBACK_OK\" fieldtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
      print("<content>");
      print("" + resolve("%FEEDBACK_OK%") + "");
      print("</content>");
      print("</attr>");
      print("</attrset>");
    }

    print("<attrset>");
    // The popup's id QUESTION_ID_TRIGGER is the name submitSection resolves when it passes the
    // chosen trigger question.
    print("<attr fieldtype=\"popup\" id=\"QUESTION_ID_TRIGGER\" default=\"" + resolve("%QUESTION_ID_S%") + "\" label=\"" + cTranslations[1][iLanguageIdx] + "\">");
    // A leading item with value 0 and an empty label gives the popup a no-selection choice.
    print("<item value=\"0\" label=\"\">");
    print("</item>");
    Loop lLoop29 = newLoop();
    lLoop29.setOver("questions");
    lLoop29.start();

    // One item per row of "questions"; the label joins id and text, for example "42 - Age".
    while(lLoop29.isTrue()) {
      print("<item value=\"" + resolve("%QUESTION_ID%") + "\" label=\""+resolve("%QUESTION_ID%")+" - "+resolve("%QUESTION_TEXT%")+"\">");
      print("</item>");
    }
    lLoop29.finish();
    print("<content>");
    // Holds the trigger question of the loaded rule, or nothing when a new rule is being added.
    print("" + resolve("%SEL_QUESTION_TRIGGER%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"text\" id=\"ANSWER_VAL\" label=\"" + cTranslations[2][iLanguageIdx] + "\">");
    print("<content>");
    print("" + resolve("%ANSWER_VAL%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"text\" id=\"jsaction\" label=\"" + cTranslations[3][iLanguageIdx] + "\">");
    print("<content>");
    print("" + resolve("%jsaction%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"text\" id=\"SEL_QUESTION_TARGET\" label=\"" + cTranslations[4][iLanguageIdx] + "\">");
    print("<content>");
    print("" + resolve("%SEL_QUESTION_TARGET%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    // The id "save" is the target that submitSection compares against before it writes anything.
    print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"" +cTranslations[5][iLanguageIdx]+"\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
    print("</attr>");
    // The cancel button links to the endstream URL with the current cmode and does not submit the
    // form.
    print("<attr fieldtype=\"hard_url_button\" id=\"cancel\" button_label=\"" +cTranslations[6][iLanguageIdx]+"\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
    print("<content>");
    // The & is written as &amp; because the URL is placed inside XML content.
    print("" + resolve("%DD_URL%") + "=endstream&amp;cmode=" + resolve("%cmode%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("</diag>");
  }

  //Submit section: process the form input.
  protected void submitSection()
  {

    //authorization!
    iAuthRoles = getAnnotation("role");
    // Same role check as in the other sections, applied before any data is written.
    if( iAuthRoles != null ) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if( lRole==null || lRole.equals("") )
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      else if( !(","+iAuthRoles+",").contains(","+lRole+",") )
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
    }

    // Recomputed because this section can run without dialogSection in the same request.
    iLanguageIdx = getLanguageIdx( cLanguages );

    /* lees de vraag id van open vraag type */
    Sql lSql49 = newSql();
    // Reloads the question-type ids into "questiontypes_s", a separate set from the one
    // loadSection fills; this list leaves out the autonumber and file types.
    lSql49.setId("questiontypes_s");
    lSql49.start();
    lSql49.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
    lSql49.finish();

    Sql lSql50 = newSql();
    lSql50.setId("questiontypes_s");
    lSql50.start();
    lSql50.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
    lSql50.finish();

    Sql lSql51 = newSql();
    lSql51.setId("questiontypes_s");
    lSql51.start();
    lSql51.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
    lSql51.finish();

    Sql lSql52 = newSql();
    lSql52.setId("questiontypes_s");
    lSql52.start();
    lSql52.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
    lSql52.finish();

    Sql lSql53 = newSql();
    lSql53.setId("questiontypes_s");
    lSql53.start();
    lSql53.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
    lSql53.finish();

    Sql lSql54 = newSql();
    lSql54.setId("questiontypes_s");
    lSql54.start();
    lSql54.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
    lSql54.finish();

    Sql lSql55 = newSql();
    lSql55.setId("questiontypes_s");
    lSql55.start();
    lSql55.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
    lSql55.finish();

    Sql lSql56 = newSql();
    lSql56.setId("questiontypes_s");
    lSql56.start();
    lSql56.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
    lSql56.finish();

    Sql lSql57 = newSql();
    lSql57.setId("questiontypes_s");
    lSql57.start();
    lSql57.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
    lSql57.finish();

    Sql lSql58 = newSql();
    lSql58.setId("questiontypes_s");
    lSql58.start();
    lSql58.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
    lSql58.finish();

    Sql lSql59 = newSql();
    lSql59.setId("questiontypes_s");
    lSql59.start();
    lSql59.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
    lSql59.finish();

    //submit dialog goes here
    if(resolve("%P_ID%").equals("")) {
      // Writes only when the submit target is exactly "save". For any other target no call runs,
      // P_RESULT is then not "0" unless set elsewhere, and the code falls through to the error
      // redirect.
      if(",save,".contains(","+getTarget()+",")) {
        Sql lSql61 = newSql();
        lSql61.start();
        // The function's return value binds to P_ID, so a newly inserted rule's id becomes
        // available for the redirect below.
        lSql61.addParameters("P_ID", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
        lSql61.append("{ ? = call\n");
        lSql61.append("xam_contexts.contextquestioneventaddedit(\n");
        // Passing null as the first argument asks the function to add a rule, whereas the edit
        // branch passes the existing P_ID.
        lSql61.append("null,\n");
        lSql61.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql61.append("kp_util.sanatizenumber(?),\n");
        lSql61.addParameters(resolve("%QUESTION_ID_TRIGGER%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql61.append("kp_util.sanatizenumber(?),\n");
        lSql61.addParameters(resolve("%ANSWER_VAL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql61.append("kp_util.sanatizenumber(?),\n");
        lSql61.addParameters(resolve("%jsaction%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql61.append("?,\n");
        lSql61.addParameters(resolve("%SEL_QUESTION_TARGET%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql61.append("?,\n");
        // The last argument is an OUT number bound to P_RESULT, which decides the redirect below.
        lSql61.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
        lSql61.append("?) }\n");
        lSql61.finish();

      }
    } else {
      if(",save,".contains(","+getTarget()+",")) {
        Sql lSql62 = newSql();
        lSql62.start();
        // Same call as the add branch, with the existing rule id bound as the first argument.
        lSql62.addParameters("P_ID", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
        lSql62.append("{ ? = call\n");
        lSql62.append("xam_contexts.contextquestioneventaddedit(\n");
        lSql62.addParameters(resolve("%P_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql62.append("kp_util.sanatizenumber(?),\n");
        lSql62.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql62.append("kp_util.sanatizenumber(?),\n");
        lSql62.addParameters(resolve("%QUESTION_ID_TRIGGER%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql62.append("kp_util.sanatizenumber(?),\n");
        lSql62.addParameters(resolve("%ANSWER_VAL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql62.append("kp_util.sanatizenumber(?),\n");
        lSql62.addParameters(resolve("%jsaction%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql62.append("?,\n");
        lSql62.addParameters(resolve("%SEL_QUESTION_TARGET%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql62.append("?,\n");
        lSql62.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
        lSql62.append("?) }\n");
        lSql62.finish();

      }
    }
    // The value "0" means success, and the stream ends with the current cmode.
    if(resolve("%P_RESULT%").equals("0")) {
      Redirect lRedirect63 = newRedirect();
      lRedirect63.start();
      // Unlike the cancel URL in dialogSection, this redirect uses a bare & because it is not
      // written into XML.
      lRedirect63.append("cddid=endstream&cmode=" + resolve("%cmode%", Dialog.ESCAPING.URL) + "");
      lRedirect63.finish();
      return;
    }
    Redirect lRedirect64 = newRedirect();
    lRedirect64.start();
    // On any other result the dialog reopens with the rule and context ids, and FEEDBACK_OK set to
    // "Error" plus the code; a P_RESULT of 3, for example, shows "Error 3" in the feedback block.
    lRedirect64.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&P_ID=" + resolve("%P_ID%", Dialog.ESCAPING.URL) + "&P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.URL) + "&cmode=" + resolve("%cmode%", Dialog.ESCAPING.URL) + "&FEEDBACK_OK=Error " + resolve("%P_RESULT%", Dialog.ESCAPING.URL) + "");
    lRedirect64.finish();
    return;
  }

  /**
   * Position 0 is null and pairs with the key column of cTranslations; "nl" and "en" pair with the
   * Dutch and English columns.
   */
  private static final String[] cLanguages = {null,"nl","en"};
  /**
   * Each row holds a label key, the Dutch text and the English text, and dialogSection uses rows 0
   * to 6 in that order.
   */
  private static final String[][] cTranslations = {{"XAMContextQuestionEventAddEdit.cap","Display rules aanpassen",""},{"XAMQuestionTextTrigger.lbl","Vraag",""},{"XAMAnswer.lbl","Antwoord",""},{"XAMAction.lbl","Actie",""},{"XAMQuestionTextTarget.lbl","Doelvraag",""},{"Save.cmd","Opslaan","Save"},{"Close.cmd","Afsluiten","Close"}};
}
