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

/**
 * This dialog lets sysadm and admin roles reorder the questions of one context by drag and drop.
 * The order is saved through xam_contexts.context_question_order.
 */
public class context_question_sort extends Dialog {

    private int iLanguageIdx;

    private String iAuthRoles;

    private static Logger log4j = Log4jUtil.createLogger();

    /**
     * The role list is kept as the "role" annotation, and each section reads it back before doing
     * anything.
     */
    protected void initialize() {
        setLegacyMode(false);

        // Access controle
        setAnnotation("role", "sysadm,admin");
    }

    /**
     * This section checks the role, looks up the question type ids, loads the context and its
     * questions, and loads one text file per comment question.
     */
    protected void loadSection() {
        // Access controle
        iAuthRoles = getAnnotation("role");
        // When the role annotation is absent, every role is let through.
        if (iAuthRoles != null) {
            String role = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            // A missing or empty role is always refused, whatever the annotation holds.
            if (role == null || role.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else {
                // Both lists are wrapped in commas so only a whole role name matches.
                // ",sysadm,admin," contains ",admin," but not ",adm,", so a role "adm" is
                // rejected.
                if (!("," + iAuthRoles + ",").contains("," + role + ",")) {
                    throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
                }
            }
        }
        // End Access controle

        iLanguageIdx = getLanguageIdx(cLanguages);

        // START _________ assigns
        Assign s1 = newAssign();
        s1.setDefault("true");
        s1.start();
        s1.assign("LOCK_LIB", "" + (resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE)) + "");
        s1.assign("LOCK_USERMANAGEMENT", "" + (resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE)) + "");
        s1.finish();
        // END __________ assigns

        // START _________ sql
        Sql s2 = newSql();

        //   requests
        s2.setId("questiontypes_l");
        // All type lookups share the id questiontypes_l. Each returns one column whose alias, such
        // as QT_TEXT, is resolved later as %QT_TEXT%.
        s2.start();
        s2.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
        s2.finish();

        s2 = newSql();
        s2.setId("questiontypes_l");
        s2.start();
        s2.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
        s2.finish();

        s2 = newSql();
        s2.setId("questiontypes_l");
        s2.start();
        s2.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
        s2.finish();

        s2 = newSql();
        s2.setId("questiontypes_l");
        s2.start();
        s2.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
        s2.finish();

        s2 = newSql();
        s2.setId("questiontypes_l");
        s2.start();
        s2.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
        s2.finish();

        s2 = newSql();
        s2.setId("questiontypes_l");
        s2.start();
        s2.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
        s2.finish();

        s2 = newSql();
        s2.setId("questiontypes_l");
        s2.start();
        s2.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
        s2.finish();

        s2 = newSql();
        s2.setId("questiontypes_l");
        s2.start();
        s2.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
        s2.finish();
		
		s2 = newSql();
        s2.setId("questiontypes_l");
        s2.start();
        s2.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
        s2.finish();

        s2 = newSql();
        s2.setId("questiontypes_l");
        s2.start();
        s2.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
        s2.finish();

        s2 = newSql();
        s2.setId("questiontypes_l");
        s2.start();
        s2.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
        s2.finish();

        s2 = newSql();
        s2.setId("questiontypes_l");
        s2.start();
        s2.append("SELECT QUESTIONTYPE_ID  \"QT_AUTONUMBER\"\t\t  FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'autonumber'\n");
        s2.finish();

        s2 = newSql();
        s2.setId("questiontypes_l");
        s2.start();
        s2.append("SELECT QUESTIONTYPE_ID  \"QT_FILE\"\t\t      FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'file_q'\n");
        s2.finish();

        s2 = newSql();
        s2.setId("FORM_F");
        s2.start();
        s2.append("/*get form*/\n");
        s2.append("SELECT\n");
        s2.append("CONTEXT_ID,\n");
        s2.append("CONTEXT_NAME\n");
        s2.append("FROM XAM_CONTEXT\n");
        // The parameter is added before the WHERE line that holds its placeholder. Parameters and
        // "?" marks must stay in the same order.
        s2.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        s2.append("WHERE CONTEXT_ID = kp_util.sanatizenumber(?)\n");
        s2.finish();
        // Runs after FORM_F. It copies the CONTEXT_ID found there into P_CONTEXT_ID with flash
        // scope, and the submit redirect sends P_CONTEXT_ID back.
        Assign a1 = newAssign();
        a1.setScope("flash");
        a1.start();
        a1.assign("P_CONTEXT_ID", "" + (resolve("%CONTEXT_ID%", Dialog.ESCAPING.NONE)) + "");
        a1.finish();

        s2 = newSql();
        s2.setId("questions");
        s2.start();
        s2.append("SELECT\n");
        s2.append("cq.QUESTION_ID \"QUESTION_ID\",\n");
        s2.append("CASE\n");
		s2.append("WHEN cq.SET_ID IS NOT NULL THEN ' - ' || Q.QUESTION_TEXT\n");
		s2.append("else Q.QUESTION_TEXT\n");
		s2.append("END \"QUESTION_TEXT\",\n");
        s2.append("q.QUESTIONTYPE_ID,\n");
        s2.append("CASE WHEN cq.SET_ID IS NOT NULL THEN 'true' ELSE 'false' END LCK_REMOVE,\n");
        s2.append("Q.QUESTION_NAME \"QUESTION_NAME\",\n");
        s2.append("D.DISPLAYTYPE_ID \"QUESTION_DISPLAY\",\n");
        s2.append("D.DISPLAYTYPE_NAME \"QUESTION_DISPLAYNAME\",\n");
        s2.append("cq.DEFAULT_VALUE \"QUESTION_DEFAULT_VALUE\",\n");
        s2.append("cq.MANDATORY \"QUESTION_MANDATORY\",\n");
        s2.append("cq.DISPLAY_ORDER \"QUESTION_DISPLAY_ORDER\",\n");
        s2.append("cq.DASHBOARD_ORDER,\n");
        s2.append("cq.MULTIPLE,\n");
        // Window functions over the context give every row the lowest and highest DISPLAY_ORDER,
        // for example min_order 1 and max_order 7 on every row.
        s2.append("min(cq.DISPLAY_ORDER) over(partition by cq.CONTEXT_ID) min_order,\n");
        s2.append("max(cq.DISPLAY_ORDER) over(partition by cq.CONTEXT_ID) max_order,\n");
        s2.append("case\n");
        // Parameters bind in the order they are added, so they must follow the placeholders:
        // QT_TEXT, QT_SET, QT_COMMENT, QT_DYNAMICLABEL, QT_DOCUMENT. A question of any of these
        // types gets LCK_TYPE 'true'.
        s2.addParameters(resolve("%QT_TEXT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        s2.append("when q.questiontype_id in  (kp_util.sanatizenumber(?),\n");
        s2.addParameters(resolve("%QT_SET%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        s2.addParameters(resolve("%QT_COMMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        s2.append("kp_util.sanatizenumber(?), kp_util.sanatizenumber(?),\n");
        s2.addParameters(resolve("%QT_DYNAMICLABEL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        s2.addParameters(resolve("%QT_DOCUMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        s2.append("kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
        s2.append("then 'true' else 'false' END LCK_TYPE,\n");
        s2.append("(select t.tag from xam_tag t where t.tag_id = cq.tag_id) \tTAG\n");
        s2.append("FROM XAM_CONTEXT_QUESTION cq, XAM_QUESTION Q, XAM_DISPLAYTYPE D\n");
        s2.append("WHERE cq.QUESTION_ID = Q.QUESTION_ID\n");
        s2.append("AND D.DISPLAYTYPE_ID = cq.DISPLAYTYPE_ID\n");
        s2.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        s2.append("AND cq.CONTEXT_ID = kp_util.sanatizenumber(?)\n");
        // Only questions outside a set are listed. Rows are ordered by DISPLAY_ORDER, and
        // SET_ORDER breaks ties with NULLs first.
        s2.append("and cq.set_id is null\n");
        s2.append("ORDER BY cq.DISPLAY_ORDER, cq.SET_ORDER NULLS FIRST\n");
        s2.finish();

        // The comment lookup is skipped when no 'comment' question type was found, because an
        // empty QT_COMMENT would match nothing.
        if (!(resolve("%QT_COMMENT%")).equals("")) {

            s2 = newSql();
            s2.setId("stmt_14");
            s2.start();
            s2.append("SELECT q.QUESTION_ID COMMENT_ID FROM XAM_QUESTION q WHERE\n");
            s2.addParameters(resolve("%QT_COMMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            s2.append("q.QUESTIONTYPE_ID = kp_util.sanatizenumber(?)\n");
            // Seeds the condition with a false term so each looped "or question_id = ?" can be
            // appended as is. With no questions the filter stays false and stmt_14 returns no
            // rows.
            s2.append("AND (1=0\n");
            Loop l2 = newLoop();
            l2.setOver("questions");
            l2.start();
            // Adds one bound parameter and one OR term per question row, so the number of
            // placeholders always equals the number of questions.
            while (l2.isTrue()) {
                s2.addParameters(resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                s2.append("or question_id = kp_util.sanatizenumber(?)\n");
            }
            s2.append(")\n");
            s2.finish();

            Loop l3 = newLoop();
            l3.setOver("stmt_14");
            l3.start();
            while (l3.isTrue()) {
                Textfile f1 = newTextfile();
                // The id is comment_<question id>, because COMMENT_ID is a QUESTION_ID. The dialog
                // loops over "comment_" + QUESTION_ID, so both ids must keep the same prefix.
                f1.setId("comment_" + (resolve("%COMMENT_ID%", Dialog.ESCAPING.NONE)) + "");
                f1.setFilename("comment_" + (resolve("%COMMENT_ID%", Dialog.ESCAPING.NONE)) + "");
                f1.start();
                f1.finish();
            }
            l3.finish();
        }

        // END __________ sql
    }

    /**
     * This section checks the role and prints the dialog XML: feedback, the draggable question
     * list, and the save and cancel buttons.
     */
    protected void dialogSection() {
        // Access controle
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String role = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (role == null || role.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else {
                if (!("," + iAuthRoles + ",").contains("," + role + ",")) {
                    throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
                }
            }
        }
        // End Access controle

        iLanguageIdx = getLanguageIdx(cLanguages);

        // The title comes from translation row 0, so the English caption is empty.
        print("<diag revision=\"$Revision: 1.3 $\" name=\"" + (cTranslations[0][iLanguageIdx]) + " " + (resolve("%CONTEXT_NAME%")) + " [" + (resolve("%CONTEXT_ID%")) + "]\" klantlogo=\"" + (resolve("%COMM_LOGO%")) + "\" id=\"" + (resolve("%cddid%")) + "\" css=\"" + (resolve("%%cmode%_CSS%")) + "\" user=\"" + (resolve("%cusername%")) + "\" base=\"" + (resolve("%DD_PUB_BASE_URL%")) + "/\" sub_base=\"" + (resolve("%DD_SUB_NAME%")) + "\">");

        // Feedback appears only when FEEDBACK_OK is set, which happens after the redirect from a
        // submit.
        if (!(resolve("%FEEDBACK_OK%")).equals("")) {
            print("<attrset>");
            print("<attr id=\"FDBACK_OK\" fieldtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
            print("<content>");
            print("" + (resolve("%FEEDBACK_OK%")) + "");
            print("</content>");
            print("</attr>");
            print("</attrset>");
        }

        // Without a CONTEXT_ID, for example when FORM_F found no row, only the buttons are
        // printed.
        if (!(resolve("%CONTEXT_ID%")).equals("")) {
            print("<attrset>");
            print("<attr fieldtype=\"thinstripe\" id=\"streep\" width=\"100%\">");
            print("</attr>");
            print("</attrset>");

            print("<attrset>");
            print("<attr fieldtype=\"label\" subtype=\"subheader\" width=\"100%\">");
            print("<content>");
            print("Text");
            print("</content>");
            print("</attr>");
            print("</attrset>");

            print("<attrset>");
            // The id QUESTIONS names the field the submit reads as QUESTIONS_order. Items may only
            // be dropped from the same area, so only reordering is possible.
            print("<attr width=\"100%\" ondroppedon=\"handleOnDroppedOn2\" id=\"QUESTIONS\" fieldtype=\"dragabletext\" dragdrop=\"true\" allowdropfrom=\"QUESTIONS\" class=\"droparea\" containertext=\"No items. Drop search results here.\" fspan=\"5\">");
            Loop l1 = newLoop();
            l1.setOver("questions");
            l1.start();
            while (l1.isTrue()) {
                // Each item id is "questions_" plus the question id, for example questions_42.
                print("<dragitem itemid=\"questions_" + (resolve("%QUESTION_ID%")) + "\" ondrop=\"handleDropEvent1\">");
                print("<attrset>");
                print("<attr fieldtype=\"hidden\" id=\"QUESTION_ID\">");
                print("<content>");
                print("" + (resolve("%QUESTION_ID%")) + "");
                print("</content>");
                print("</attr>");
                print("<attr width=\"100%\" fieldtype=\"labelfield\" nowrap=\"false\">");
                print("<content>");
                print("" + (resolve("%QUESTION_ID%")) + " -");
                // Comment-type questions show the text file loaded for them instead of
                // QUESTION_TEXT. When no file was loaded, only "<id> -" is printed.
                if ((resolve("%QUESTIONTYPE_ID%")).equals(resolve("%QT_COMMENT%"))) {
                    Loop l2 = newLoop();
                    l2.setOver("comment_" + (resolve("%QUESTION_ID%")) + "");
                    l2.start();
                    while (l2.isTrue()) {
                        print("" + (resolve("%CONTENT%")) + "");
                    }
                    l2.finish();
                } else {
                    print("" + (resolve("%QUESTION_TEXT%")) + "");
                }
                print("</content>");
                print("</attr>");
                print("</attrset>");
                print("<content>");
                print("</content>");
                print("</dragitem>");
            }
            l1.finish();
            print("</attr>");
            print("</attrset>");
        }

        print("<attrset>");
        print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"" + (cTranslations[1][iLanguageIdx]) + "\" fspan=\"1\" mode=\"" + (resolve("%BUTTON_MODE%")) + "\">");
        print("</attr>");
        print("<attr fieldtype=\"hard_url_button\" id=\"cancel\" button_label=\"" + (cTranslations[2][iLanguageIdx]) + "\" fspan=\"1\" mode=\"" + (resolve("%BUTTON_MODE%")) + "\">");
        print("<content>");
        // Cancel leads to the context list and does not save.
        print("" + (resolve("%DD_URL%")) + "=xam.context_list");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("</diag>");
    }

    /**
     * This section checks the role, looks up the question types again, saves the order on "save",
     * then always redirects back to this dialog.
     */
    protected void submitSection() {
        // Access controle
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String role = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (role == null || role.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else {
                if (!("," + iAuthRoles + ",").contains("," + role + ",")) {
                    throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
                }
            }
        }
        // End Access controle

        iLanguageIdx = getLanguageIdx(cLanguages);

        // This section repeats the type lookups under the id questiontypes_s, without the
        // autonumber and file types.
        Sql s3 = newSql();

        //requests
        s3.setId("questiontypes_s");
        s3.start();
        s3.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
        s3.finish();

        s3 = newSql();
        s3.setId("questiontypes_s");
        s3.start();
        s3.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
        s3.finish();

        s3 = newSql();
        s3.setId("questiontypes_s");
        s3.start();
        s3.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
        s3.finish();

        s3 = newSql();
        s3.setId("questiontypes_s");
        s3.start();
        s3.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
        s3.finish();

        s3 = newSql();
        s3.setId("questiontypes_s");
        s3.start();
        s3.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
        s3.finish();

        s3 = newSql();
        s3.setId("questiontypes_s");
        s3.start();
        s3.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
        s3.finish();

        s3 = newSql();
        s3.setId("questiontypes_s");
        s3.start();
        s3.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
        s3.finish();

        s3 = newSql();
        s3.setId("questiontypes_s");
        s3.start();
        s3.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
        s3.finish();
		
		s3 = newSql();
        s3.setId("questiontypes_s");
        s3.start();
        s3.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
        s3.finish();

        s3 = newSql();
        s3.setId("questiontypes_s");
        s3.start();
        s3.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
        s3.finish();
        
        s3 = newSql();
        s3.setId("questiontypes_s");
        s3.start();
        s3.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
        s3.finish();

        // The order is saved only when the save button fired. The comma wrapping makes the target
        // match exactly. Any other target still reaches the redirect below.
        if (",save,".contains("," + getTarget() + ",")) {
            Sql s4 = newSql();
            s4.start();
            s4.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            // QUESTIONS_order comes from the QUESTIONS drag area and is passed as is. Only the
            // context id goes through sanatizenumber.
            s4.addParameters(resolve("%QUESTIONS_order%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            s4.append("select xam_contexts.context_question_order(kp_util.sanatizenumber(?), ?);\n");
            s4.finish();
        }

        Redirect redirect1 = newRedirect();
        redirect1.start();
        // The redirect always runs. It carries the saved-message text as FEEDBACK_OK and sends
        // P_CONTEXT_ID back so the same context reloads.
        redirect1.append("cddid=" + (resolve("%cddid%", Dialog.ESCAPING.URL)) + "&FEEDBACK_OK=" + (cTranslations[3][iLanguageIdx]) + "&P_CONTEXT_ID=" + (resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.URL)) + "");
        redirect1.finish();
    }

    // Language support
    private static final String[] cLanguages = new String[]{null, "nl", "en"};

    // Text translations
    private static final String[][] cTranslations = {
        {
            "XAMContextQuestionSort.cap", 
            "Sortering", 
            ""
        }, {
            "Save.cmd", 
            "Opslaan", 
            "Save"
        }, {
            "Cancel.cmd", 
            "Annuleer", 
            "Cancel"
        }, {
            "XAMContextQuestionSortSaved.msg", 
            "Sortering opgeslagen!", 
            ""
        }
    };
}
