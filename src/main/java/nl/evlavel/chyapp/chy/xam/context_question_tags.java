/*
 * Shows every top-level question of one context with its mapping tag in an editable table, and
 * saves the edited tags. All three sections first check the caller's role against the "role"
 * annotation set in initialize. loadSection reads the question type ids, the context row and the
 * context's questions, and loads a text file for each comment-type question. dialogSection builds
 * the XML form from the result sets named in loadSection ("questions" and "comment_<id>"), so it
 * relies on that data being loaded first. submitSection writes each posted tag, copies the tags to
 * existing answers on "sync", then redirects back here with a feedback message.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Textfile;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class context_question_tags extends Dialog {
    /**
     * Column index into cTranslations, matched against the positions in cLanguages; it is
     * recomputed at the start of each section before any translated text is read.
     */
    private int iLanguageIdx;
    /**
     * Comma-separated role list read from the "role" annotation; each section reads it again
     * before its access check.
     */
    private String iAuthRoles;
    private static Logger log4j = Log4jUtil.createLogger();

    protected void initialize() {
        // define start parameters:
        setLegacyMode(false);
        // Only the roles "sysadm" and "admin" pass the access check that loadSection,
        // dialogSection and submitSection each repeat.
        setAnnotation("role","sysadm,admin");
    }

    protected void loadSection() {
        iAuthRoles=getAnnotation("role");
        // A null annotation skips the role check entirely, so removing the annotation in
        // initialize opens all three sections.
        if (iAuthRoles !=null) {
            String lRole=getRole();
            log4j.info("Current role: "+getRole());
            log4j.info("Required roles: "+iAuthRoles);
            // An absent or empty role is rejected before the membership test, with its own
            // message.
            if ((lRole==null)||(lRole.equals(""))) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            // Commas around both sides make the match exact by name: with "sysadm,admin", role
            // "adm" gives ",adm," which is not in ",sysadm,admin," and throws, while "admin"
            // matches ",admin,". The empty then-branch means only a mismatch acts.
            if (("," + iAuthRoles + ",").contains("," + lRole + ",")) {} else {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        // Find translation-language:
        iLanguageIdx=getLanguageIdx(cLanguages);

        Assign lAssign1=newAssign();
        lAssign1.setDefault("true");
        lAssign1.start();
        // Copies LOCK_LIB and EXTERNAL_USERMANAGEMENT unescaped into LOCK_LIB and
        // LOCK_USERMANAGEMENT.
        lAssign1.assign("LOCK_LIB","" + resolve("%LOCK_LIB%",Dialog.ESCAPING.NONE) + "");

        lAssign1.assign("LOCK_USERMANAGEMENT","" + resolve("%EXTERNAL_USERMANAGEMENT%",Dialog.ESCAPING.NONE) + "");

        lAssign1.finish();
        Sql lSql2=newSql();
        lSql2.setId("questiontypes_l");
        lSql2.start();
        // Thirteen one-column queries share the id questiontypes_l, and each aliases a type id
        // such as QT_OPEN. In this dialog only QT_TEXT, QT_SET, QT_COMMENT, QT_DYNAMICLABEL and
        // QT_DOCUMENT are read back through resolve.
        lSql2.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");

        lSql2.finish();

        Sql lSql3=newSql();
        lSql3.setId("questiontypes_l");
        lSql3.start();
        lSql3.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");

        lSql3.finish();

        Sql lSql4=newSql();
        lSql4.setId("questiontypes_l");
        lSql4.start();
        lSql4.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");

        lSql4.finish();

        Sql lSql5=newSql();
        lSql5.setId("questiontypes_l");
        lSql5.start();
        lSql5.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");

        lSql5.finish();

        Sql lSql6=newSql();
        lSql6.setId("questiontypes_l");
        lSql6.start();
        lSql6.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");

        lSql6.finish();

        Sql lSql7=newSql();
        lSql7.setId("questiontypes_l");
        lSql7.start();
        lSql7.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");

        lSql7.finish();

        Sql lSql8=newSql();
        lSql8.setId("questiontypes_l");
        lSql8.start();
        lSql8.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");

        lSql8.finish();

        Sql lSql9=newSql();
        lSql9.setId("questiontypes_l");
        lSql9.start();
        lSql9.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");

        lSql9.finish();

        Sql lSql10=newSql();
        lSql10.setId("questiontypes_l");
        lSql10.start();
        lSql10.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");

        lSql10.finish();

        Sql lSql11=newSql();
        lSql11.setId("questiontypes_l");
        lSql11.start();
        lSql11.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");

        lSql11.finish();

        Sql lSql12=newSql();
        lSql12.setId("questiontypes_l");
        lSql12.start();
        lSql12.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");

        lSql12.finish();

        Sql lSql13=newSql();
        lSql13.setId("questiontypes_l");
        lSql13.start();
        lSql13.append("SELECT QUESTIONTYPE_ID  \"QT_AUTONUMBER\"\t\t  FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'autonumber'\n");

        lSql13.finish();

        Sql lSql14=newSql();
        lSql14.setId("questiontypes_l");
        lSql14.start();
        lSql14.append("SELECT QUESTIONTYPE_ID  \"QT_FILE\"\t\t      FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'file_q'\n");

        lSql14.finish();

        //Get the form id



        Sql lSql16=newSql();
        // Loads CONTEXT_ID and CONTEXT_NAME for the requested P_CONTEXT_ID; both appear in the
        // dialog title.
        lSql16.setId("FORM_F");
        lSql16.start();
        lSql16.append("/*get form*/\n");
        lSql16.append("SELECT\n");
        lSql16.append("CONTEXT_ID,\n");
        lSql16.append("CONTEXT_NAME\n");
        lSql16.append("FROM XAM_CONTEXT\n");

        // Each addParameters call sits just before the text holding its ?, keeping the calls in
        // the same order as the placeholders they fill.
        lSql16.addParameters(resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);

        lSql16.append("WHERE CONTEXT_ID = kp_util.sanatizenumber(?)\n");
        lSql16.finish();

        //Set the Context ID in the flash scope
        Assign lAssign17=newAssign();
        lAssign17.setScope("flash");
        lAssign17.start();
        // Sets P_CONTEXT_ID from the CONTEXT_ID that FORM_F found, in flash scope, for the submit
        // statements and the redirect that use it.
        lAssign17.assign("P_CONTEXT_ID","" + resolve("%CONTEXT_ID%",Dialog.ESCAPING.NONE) + "");

        lAssign17.finish();
        // Lists the questions of the context with their display type, default, mandatory flag,
        // orders and current tag, sorted by display order.
        Sql lSql18=newSql();
        lSql18.setId("questions");
        lSql18.start();
        lSql18.append("SELECT\n");
        lSql18.append("cq.QUESTION_ID \"QUESTION_ID\",\n");
        lSql18.append("CASE\n");
        lSql18.append("WHEN cq.SET_ID IS NOT NULL THEN ' - ' || Q.QUESTION_TEXT\n");
        lSql18.append("else Q.QUESTION_TEXT\n");
        lSql18.append("END \"QUESTION_TEXT\",\n");
        lSql18.append("q.QUESTIONTYPE_ID,\n");
        lSql18.append("CASE WHEN cq.SET_ID IS NOT NULL THEN 'true' ELSE 'false' END LCK_REMOVE,\n");
        lSql18.append("Q.QUESTION_NAME \"QUESTION_NAME\",\n");
        lSql18.append("D.DISPLAYTYPE_ID \"QUESTION_DISPLAY\",\n");
        lSql18.append("D.DISPLAYTYPE_NAME \"QUESTION_DISPLAYNAME\",\n");
        lSql18.append("cq.DEFAULT_VALUE \"QUESTION_DEFAULT_VALUE\",\n");
        lSql18.append("cq.MANDATORY \"QUESTION_MANDATORY\",\n");
        lSql18.append("cq.DISPLAY_ORDER \"QUESTION_DISPLAY_ORDER\",\n");
        lSql18.append("cq.DASHBOARD_ORDER,\n");
        lSql18.append("cq.MULTIPLE,\n");
        // Window functions give every row the context's lowest and highest display order, e.g.
        // orders 10, 20, 30 yield min_order 10 and max_order 30 on each row.
        lSql18.append("min(cq.DISPLAY_ORDER) over(partition by cq.CONTEXT_ID) min_order,\n");
        lSql18.append("max(cq.DISPLAY_ORDER) over(partition by cq.CONTEXT_ID) max_order,\n");
        lSql18.append("case\n");

        // The five type ids are bound in the order QT_TEXT, QT_SET, QT_COMMENT, QT_DYNAMICLABEL,
        // QT_DOCUMENT to fill the IN list; LCK_TYPE is 'true' for a question of any of these
        // types.
        lSql18.addParameters(resolve("%QT_TEXT%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);

        lSql18.append("when q.questiontype_id in  (kp_util.sanatizenumber(?),\n");

        lSql18.addParameters(resolve("%QT_SET%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);

        lSql18.addParameters(resolve("%QT_COMMENT%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);

        lSql18.append("kp_util.sanatizenumber(?), kp_util.sanatizenumber(?),\n");

        lSql18.addParameters(resolve("%QT_DYNAMICLABEL%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);

        lSql18.addParameters(resolve("%QT_DOCUMENT%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);

        lSql18.append("kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
        lSql18.append("then 'true' else 'false' END LCK_TYPE,\n");
        // Scalar subquery yields the tag text, or null when the question has no tag_id or no
        // matching xam_tag row.
        lSql18.append("(select t.tag from xam_tag t where t.tag_id = cq.tag_id) \tTAG\n");
        lSql18.append("FROM XAM_CONTEXT_QUESTION cq, XAM_QUESTION Q, XAM_DISPLAYTYPE D\n");
        lSql18.append("WHERE cq.QUESTION_ID = Q.QUESTION_ID\n");
        lSql18.append("AND D.DISPLAYTYPE_ID = cq.DISPLAYTYPE_ID\n");

        lSql18.addParameters(resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);

        lSql18.append("AND cq.CONTEXT_ID = kp_util.sanatizenumber(?)\n");
        // Only questions outside a set are listed, so set members get no tag row in this form.
        lSql18.append("and cq.set_id is null\n");
        lSql18.append("ORDER BY cq.DISPLAY_ORDER, cq.SET_ORDER NULLS FIRST\n");
        lSql18.finish();

        // The comment lookup runs only when a 'comment' question type id was found.
        if (!resolve("%QT_COMMENT%").equals("")) {
        Sql lSql19=newSql();
        lSql19.setId("stmt_14");
        lSql19.start();
        lSql19.append("SELECT q.QUESTION_ID COMMENT_ID FROM XAM_QUESTION q WHERE\n");

        lSql19.addParameters(resolve("%QT_COMMENT%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);

        lSql19.append("q.QUESTIONTYPE_ID = kp_util.sanatizenumber(?)\n");
        // Starting from "1=0" lets every question add an "or" term. For questions 5 and 8 the
        // clause becomes "AND (1=0 or question_id = ? or question_id = ?)". With no questions it
        // stays false and returns no rows.
        lSql19.append("AND (1=0\n");

        Loop lSqlLoop73Loop=newLoop();
        lSqlLoop73Loop.setOver("questions");
        lSqlLoop73Loop.start();
        while(lSqlLoop73Loop.isTrue()) {

        // Inside the loop %QUESTION_ID% resolves to the current row of "questions", so one
        // parameter is bound per listed question.
        lSql19.addParameters(resolve("%QUESTION_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);

        lSql19.append("or question_id = kp_util.sanatizenumber(?)\n");
        }

        lSql19.append(")\n");
        lSql19.finish();

        Loop lLoop21=newLoop();
        lLoop21.setOver("stmt_14");
        lLoop21.start();

        while(lLoop21.isTrue()) {

        Textfile lTextfile20=newTextfile();
        // Id and file name are both "comment_" plus the question id; dialogSection loops over this
        // id to print %CONTENT% in place of the question text.
        lTextfile20.setId("comment_" + resolve("%COMMENT_ID%",Dialog.ESCAPING.NONE) + "");
        lTextfile20.setFilename("comment_" + resolve("%COMMENT_ID%",Dialog.ESCAPING.NONE) + "");
        lTextfile20.start();

        lTextfile20.finish();
        }

        lLoop21.finish();
        }
    }

    protected void dialogSection() {
        iAuthRoles=getAnnotation("role");
        if (iAuthRoles !=null) {
            String lRole=getRole();
            log4j.info("Current role: "+getRole());
            log4j.info("Required roles: "+iAuthRoles);
            if ((lRole==null)||(lRole.equals(""))) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (("," + iAuthRoles + ",").contains("," + lRole + ",")) {} else {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        // Find translation-language:
        iLanguageIdx=getLanguageIdx(cLanguages);

        // define dialog script code

        print("<diag revision=\"$Revision: 1.3 $\" name=\"" + cTranslations[0][iLanguageIdx] + " " + resolve("%CONTEXT_NAME%") + " [" + resolve("%CONTEXT_ID%") + "]\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");

        // FEEDBACK_OK is filled by the redirect at the end of submitSection, so the success
        // message shows only after a save or sync.
        if (!resolve("%FEEDBACK_OK%").equals("")) {
        	print("<attrset>");
        	print("<attr id=\"FDBACK_OK\" fieldtype=\"feedbackoktext\" fspan=\"1\" align=\"center\">");
        	print("<content>");
        	print("" + resolve("%FEEDBACK_OK%") + "");
        	print("</content>");
        	print("</attr>");
        	print("</attrset>");
        }

        print("<attrset>");
        // Each item's value is a question id and the list's id is QUESTION_ID, which submitSection
        // loops over; the three headers match the three labels per item.
        print("<attr width=\"100%\" fieldtype=\"table_list\" id=\"QUESTION_ID\">");
        print("<header>");
        print("" + cTranslations[1][iLanguageIdx] + "");
        print("</header>");
        print("<header>");
        print("" + cTranslations[2][iLanguageIdx] + "");
        print("</header>");
        print("<header>");
        print("" + cTranslations[3][iLanguageIdx] + "");
        print("</header>");
        Loop lLoop46=newLoop();
        lLoop46.setOver("questions");
        lLoop46.start();

        while(lLoop46.isTrue()) {

        print("<item value=\"" + resolve("%QUESTION_ID%") + "\">");
        print("<label>");

        // Compares the type id as resolved strings; comment-type questions print their text file
        // contents rather than QUESTION_TEXT.
        if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_COMMENT%"))) {
        Loop lLoop38=newLoop();
        lLoop38.setOver("comment_" + resolve("%QUESTION_ID%") + "");
        lLoop38.start();
        while(lLoop38.isTrue()) {
        print("" + resolve("%CONTENT%") + "");
        }

        lLoop38.finish();
        } else{
        print("" + resolve("%QUESTION_TEXT%") + "");
        }


        print("</label>");
        print("<label>");
        print("" + resolve("%QUESTION_DISPLAYNAME%") + "");
        print("</label>");

        print("<label attrset=\"true\">");
        // The input id is the question id plus "_TAG", e.g. question 42 gives "42_TAG", which
        // submitSection reads back with %%QUESTION_ID%_TAG%. The tag is limited to 20 characters.
        print("<attr fieldtype=\"text\" id=\"" + resolve("%QUESTION_ID%") + "_TAG\" maxlength=\"20\">");
        print("<content>");
        print("" + resolve("%TAG%") + "");
        print("</content>");
        print("</attr>");
        print("</label>");
        print("</item>");
        }

        lLoop46.finish();
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // The ids "save" and "sync" are the target names submitSection checks before writing;
        // "cancel" is a plain link to xam.context_list.
        print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"" + cTranslations[4][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
        print("</attr>");
        print("<attr fieldtype=\"confirm_button\" id=\"sync\" button_label=\"" + cTranslations[5][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
        print("</attr>");
        print("<attr fieldtype=\"hard_url_button\" id=\"cancel\" button_label=\"" + cTranslations[6][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
        print("<content>");
        print("" + resolve("%DD_URL%") + "=xam.context_list");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("</diag>");
    }

    protected void submitSection() {
        iAuthRoles=getAnnotation("role");
        if (iAuthRoles !=null) {
            String lRole=getRole();
            log4j.info("Current role: "+getRole());
            log4j.info("Required roles: "+iAuthRoles);
            if ((lRole==null)||(lRole.equals(""))) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (("," + iAuthRoles + ",").contains("," + lRole + ",")) {} else {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        // Find translation-language:
        iLanguageIdx=getLanguageIdx(cLanguages);

        // define submit script code

        if (!resolve("%QUESTION_ID%").equals("")) {
        // Loops over every posted QUESTION_ID value; the enclosing check skips the loop when none
        // was posted.
        Loop lLoop55=newLoop();
        lLoop55.setOver("QUESTION_ID");
        lLoop55.start();
        while(lLoop55.isTrue()) {

        // Nested resolve: the inner %QUESTION_ID% becomes e.g. 42, then %42_TAG% gives the typed
        // tag. An empty tag clears tag_id instead of calling the set function.
        if (resolve("%%QUESTION_ID%_TAG%").equals("")) {
        // Writes happen only for the targets save or sync, matched whole by name with surrounding
        // commas; any other target skips the writes but still redirects.
        if (",save,sync,".contains("," + getTarget() + ",")) {
        Sql lSql53=newSql();
        lSql53.start();
        lSql53.append("UPDATE XAM_CONTEXT_QUESTION SET  tag_id = null\n");

        lSql53.addParameters(resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);

        lSql53.append("WHERE CONTEXT_ID= kp_util.sanatizenumber(?)\n");

        lSql53.addParameters(resolve("%QUESTION_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);

        lSql53.append("AND QUESTION_ID=kp_util.sanatizenumber(?)\n");
        lSql53.finish();
        }
        } else{
        if (",save,sync,".contains("," + getTarget() + ",")) {
        Sql lSql54=newSql();
        lSql54.start();
        // The OUT result is registered first because it fills the leading ? of "{ ? = call". The
        // IN values follow as context id, question id and the raw tag text, which, unlike the ids,
        // is not passed through sanatizenumber.
        lSql54.addParameters("P_RESULT",Sql.InOutType.OUT,Sql.SqlOutType.NUM );
        lSql54.append("{ ? = call\n");
        lSql54.append("xam_contexts.context_question_set_tag (\n");

        lSql54.addParameters(resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);

        lSql54.addParameters(resolve("%QUESTION_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);

        lSql54.addParameters(resolve("%%QUESTION_ID%_TAG%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);

        lSql54.append("kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), ?) }\n");
        lSql54.finish();
        }
        }
        }

        lLoop55.finish();
        }

        // On sync only, after the per-question writes, every actual answer in this context takes
        // the tag_id now stored for its question. An answer whose question has no row in the
        // context gets null from the subquery.
        if (",sync,".contains("," + getTarget() + ",")) {
        Sql lSql56=newSql();
        lSql56.start();
        lSql56.append("update xam_intake_answer_actual ia set\n");
        lSql56.append("tag_id = (select tag_id from xam_context_question q where q.question_id = ia.question_id and q.context_id=ia.context_id)\n");

        lSql56.addParameters(resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);

        lSql56.append("where context_id = kp_util.sanatizenumber(?)\n");
        lSql56.finish();
        }

        Redirect lRedirect57=newRedirect();
        lRedirect57.start();
        // Returns to this dialog with the context id and the translated saved message as
        // FEEDBACK_OK, which dialogSection shows above the table.
        lRedirect57.append("cddid=" + resolve("%cddid%",Dialog.ESCAPING.URL) + "&FEEDBACK_OK=" + cTranslations[7][iLanguageIdx] + "&P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.URL) + "");
        lRedirect57.finish();
    }
    /**
     * Position 0 is null and positions 1 and 2 are "nl" and "en", lining up with the columns of
     * cTranslations.
     */
    private static final String[] cLanguages={null,"nl","en"};
    /**
     * Column 0 holds a key, 1 Dutch and 2 English text. Rows are used as 0 title, 1 to 3 table
     * headers, 4 to 6 buttons and 7 the saved message.
     */
    private static final String[][] cTranslations={
        {"XAMContextQuestionTags.cap","Tags",""},
        {"XAMQuestiontext.sn","Formulering van de vraag","Formulate question"},
        {"XAMDislaytype.sn","Type weergave","Display type"},
        {"XAMMappingTag.sn","Mapping tag","Mapping tag"},
        {"Save.cmd","Opslaan","Save"},
        {"XAMSyncToOld.lbl","Doorvoeren op bestaande data","Doorvoeren op bestaande data"},
        {"Cancel.cmd","Annuleer","Cancel"},
        {"XAMFormQuestionTagsSaved.msg","Tags opgeslagen","Tags opgeslagen"}
    };
}
