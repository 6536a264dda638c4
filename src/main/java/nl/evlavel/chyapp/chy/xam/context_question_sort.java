/*
 * Lets a sysadm or admin put the top-level questions of one XAM context in a new order. The load
 * section checks the caller's role and looks up question type ids by name. It then reads the
 * context and its questions, and for comment-type questions it registers one text file per
 * comment. The dialog section prints those questions as draggable items in one drop area, with
 * save and cancel buttons. The submit section passes the new order to a database function and
 * redirects with a feedback message, and values move between sections through resolve variables
 * such as P_CONTEXT_ID and the QT_ type ids.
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

/**
 * Each of the three sections sets iAuthRoles and iLanguageIdx anew and repeats the same role
 * check, so no section depends on another having run first on this instance.
 */
public class context_question_sort extends Dialog {

    /**
     * Column index into cTranslations as returned by getLanguageIdx for cLanguages; column 0 holds
     * the key, 1 the Dutch text and 2 the English text.
     */
    private int iLanguageIdx;

    /**
     * Comma-separated role list read from the role annotation; when it is null the role check is
     * not made at all.
     */
    private String iAuthRoles;

    /**
     * Shared by all instances and written on every role check with the current and required roles.
     */
    private static Logger log4j = Log4jUtil.createLogger();

    /**
     * Sets the role annotation that each section's access check reads back with
     * getAnnotation("role").
     */
    protected void initialize() {
        setLegacyMode(false);

        // Access controle
        setAnnotation("role", "sysadm,admin");
    }

    /**
     * Builds the data that dialogSection prints: the type-id lookups, the context row, the
     * top-level questions and, when a comment type id is known, one text file per comment
     * question.
     */
    protected void loadSection() {
        // Access controle
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String role = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            // A null or empty role is refused with its own message before the list match is tried.
            if (role == null || role.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else {
                // Wrapping both sides in commas makes the match whole-entry only. With roles
                // "sysadm,admin", role "admin" finds ",admin," inside ",sysadm,admin," and passes,
                // while role "adm" finds no ",adm," and is refused.
                if (!("," + iAuthRoles + ",").contains("," + role + ",")) {
                    throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
                }
            }
        }
        // End Access controle

        iLanguageIdx = getLanguageIdx(cLanguages);

        // START _________ assigns
        Assign lockAssign = newAssign();
        lockAssign.setDefault("true");
        lockAssign.start();
        // Both lock values are copied as resolved, with ESCAPING.NONE, into LOCK_LIB and
        // LOCK_USERMANAGEMENT.
        lockAssign.assign("LOCK_LIB", "" + (resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE)) + "");
        lockAssign.assign("LOCK_USERMANAGEMENT", "" + (resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE)) + "");
        lockAssign.finish();
        // END __________ assigns

        // START _________ sql
        Sql loadSql = newSql();

        //   requests
        loadSql.setId("questiontypes_l");
        // Every type lookup shares the id questiontypes_l and selects a single id under its own
        // alias. The aliases match the %QT_...% names resolved further down, so renaming one
        // changes what the IN list of the questions query and the comment checks receive.
        loadSql.start();
        loadSql.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
        loadSql.finish();

        loadSql = newSql();
        loadSql.setId("questiontypes_l");
        loadSql.start();
        loadSql.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
        loadSql.finish();

        loadSql = newSql();
        loadSql.setId("questiontypes_l");
        loadSql.start();
        loadSql.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
        loadSql.finish();

        loadSql = newSql();
        loadSql.setId("questiontypes_l");
        loadSql.start();
        loadSql.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
        loadSql.finish();

        loadSql = newSql();
        loadSql.setId("questiontypes_l");
        loadSql.start();
        loadSql.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
        loadSql.finish();

        loadSql = newSql();
        loadSql.setId("questiontypes_l");
        loadSql.start();
        loadSql.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
        loadSql.finish();

        loadSql = newSql();
        loadSql.setId("questiontypes_l");
        loadSql.start();
        loadSql.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
        loadSql.finish();

        loadSql = newSql();
        loadSql.setId("questiontypes_l");
        loadSql.start();
        loadSql.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
        loadSql.finish();
		
		loadSql = newSql();
        loadSql.setId("questiontypes_l");
        loadSql.start();
        // The name is matched in mixed case as written, unlike the lowercase names around it.
        loadSql.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
        loadSql.finish();

        loadSql = newSql();
        loadSql.setId("questiontypes_l");
        loadSql.start();
        loadSql.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
        loadSql.finish();

        loadSql = newSql();
        loadSql.setId("questiontypes_l");
        loadSql.start();
        loadSql.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
        loadSql.finish();

        loadSql = newSql();
        loadSql.setId("questiontypes_l");
        loadSql.start();
        loadSql.append("SELECT QUESTIONTYPE_ID  \"QT_AUTONUMBER\"\t\t  FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'autonumber'\n");
        loadSql.finish();

        loadSql = newSql();
        loadSql.setId("questiontypes_l");
        loadSql.start();
        // Alias QT_FILE takes the row named 'file_q'.
        loadSql.append("SELECT QUESTIONTYPE_ID  \"QT_FILE\"\t\t      FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'file_q'\n");
        loadSql.finish();

        loadSql = newSql();
        // Fetches the id and name of the requested context; CONTEXT_NAME feeds the dialog title,
        // and CONTEXT_ID is copied into P_CONTEXT_ID just below.
        loadSql.setId("FORM_F");
        loadSql.start();
        loadSql.append("/*get form*/\n");
        loadSql.append("SELECT\n");
        loadSql.append("CONTEXT_ID,\n");
        loadSql.append("CONTEXT_NAME\n");
        loadSql.append("FROM XAM_CONTEXT\n");
        // The incoming id is bound as it is and passed through kp_util.sanatizenumber inside the
        // SQL, the same way every id parameter in this class is bound.
        loadSql.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        loadSql.append("WHERE CONTEXT_ID = kp_util.sanatizenumber(?)\n");
        loadSql.finish();
        // Comes after FORM_F so that P_CONTEXT_ID takes the CONTEXT_ID the query returned, in
        // flash scope; the questions query and the submit section read that name.
        Assign a1 = newAssign();
        a1.setScope("flash");
        a1.start();
        a1.assign("P_CONTEXT_ID", "" + (resolve("%CONTEXT_ID%", Dialog.ESCAPING.NONE)) + "");
        a1.finish();

        // Lists the context's questions with their display and order data, sorted by
        // DISPLAY_ORDER. The dialog loops over this result to build the draggable items, and
        // stmt_14 loops over it once more.
        loadSql = newSql();
        loadSql.setId("questions");
        loadSql.start();
        loadSql.append("SELECT\n");
        loadSql.append("cq.QUESTION_ID \"QUESTION_ID\",\n");
        loadSql.append("CASE\n");
		loadSql.append("WHEN cq.SET_ID IS NOT NULL THEN ' - ' || Q.QUESTION_TEXT\n");
		loadSql.append("else Q.QUESTION_TEXT\n");
		loadSql.append("END \"QUESTION_TEXT\",\n");
        loadSql.append("q.QUESTIONTYPE_ID,\n");
        loadSql.append("CASE WHEN cq.SET_ID IS NOT NULL THEN 'true' ELSE 'false' END LCK_REMOVE,\n");
        loadSql.append("Q.QUESTION_NAME \"QUESTION_NAME\",\n");
        loadSql.append("D.DISPLAYTYPE_ID \"QUESTION_DISPLAY\",\n");
        loadSql.append("D.DISPLAYTYPE_NAME \"QUESTION_DISPLAYNAME\",\n");
        loadSql.append("cq.DEFAULT_VALUE \"QUESTION_DEFAULT_VALUE\",\n");
        loadSql.append("cq.MANDATORY \"QUESTION_MANDATORY\",\n");
        loadSql.append("cq.DISPLAY_ORDER \"QUESTION_DISPLAY_ORDER\",\n");
        loadSql.append("cq.DASHBOARD_ORDER,\n");
        loadSql.append("cq.MULTIPLE,\n");
        // The window functions put the lowest and highest DISPLAY_ORDER of the returned rows on
        // every row. For example, orders 10, 20 and 30 give min_order 10 and max_order 30 on each
        // of the three rows.
        loadSql.append("min(cq.DISPLAY_ORDER) over(partition by cq.CONTEXT_ID) min_order,\n");
        loadSql.append("max(cq.DISPLAY_ORDER) over(partition by cq.CONTEXT_ID) max_order,\n");
        loadSql.append("case\n");
        // Each parameter is added just before the text holding its placeholder, so the five ids
        // bind in the order text, set, comment, DynamicLabel, document. LCK_TYPE is 'true' for a
        // question of any of those types and 'false' otherwise.
        loadSql.addParameters(resolve("%QT_TEXT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        loadSql.append("when q.questiontype_id in  (kp_util.sanatizenumber(?),\n");
        loadSql.addParameters(resolve("%QT_SET%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        loadSql.addParameters(resolve("%QT_COMMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        loadSql.append("kp_util.sanatizenumber(?), kp_util.sanatizenumber(?),\n");
        loadSql.addParameters(resolve("%QT_DYNAMICLABEL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        loadSql.addParameters(resolve("%QT_DOCUMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        loadSql.append("kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
        loadSql.append("then 'true' else 'false' END LCK_TYPE,\n");
        // The scalar subquery yields the tag text, or null when no xam_tag row has that tag_id.
        loadSql.append("(select t.tag from xam_tag t where t.tag_id = cq.tag_id) \tTAG\n");
        loadSql.append("FROM XAM_CONTEXT_QUESTION cq, XAM_QUESTION Q, XAM_DISPLAYTYPE D\n");
        loadSql.append("WHERE cq.QUESTION_ID = Q.QUESTION_ID\n");
        loadSql.append("AND D.DISPLAYTYPE_ID = cq.DISPLAYTYPE_ID\n");
        loadSql.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        loadSql.append("AND cq.CONTEXT_ID = kp_util.sanatizenumber(?)\n");
        // Only questions without a SET_ID are returned, so members of a set do not appear in the
        // draggable list.
        loadSql.append("and cq.set_id is null\n");
        // SET_ORDER with NULLS FIRST only breaks ties between equal DISPLAY_ORDER values.
        loadSql.append("ORDER BY cq.DISPLAY_ORDER, cq.SET_ORDER NULLS FIRST\n");
        loadSql.finish();

        // The comment lookup and the comment files run only when QT_COMMENT resolved to a
        // non-empty value.
        if (!(resolve("%QT_COMMENT%")).equals("")) {

            loadSql = newSql();
            loadSql.setId("stmt_14");
            loadSql.start();
            loadSql.append("SELECT q.QUESTION_ID COMMENT_ID FROM XAM_QUESTION q WHERE\n");
            loadSql.addParameters(resolve("%QT_COMMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            loadSql.append("q.QUESTIONTYPE_ID = kp_util.sanatizenumber(?)\n");
            // Starting from 1=0 lets each loop pass add an OR term with no special first case.
            // Questions 7 and 9 give AND (1=0 or question_id = ? or question_id = ?), and a
            // context without questions leaves AND (1=0), which matches no row.
            loadSql.append("AND (1=0\n");
            Loop l2 = newLoop();
            l2.setOver("questions");
            l2.start();
            // Each pass binds the current row's QUESTION_ID before appending its placeholder, so
            // the bindings follow the QT_COMMENT one in placeholder order.
            while (l2.isTrue()) {
                loadSql.addParameters(resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                loadSql.append("or question_id = kp_util.sanatizenumber(?)\n");
            }
            loadSql.append(")\n");
            loadSql.finish();

            // For each comment-type question found, registers a text file whose id and filename
            // are comment_ followed by the question id, for example comment_12. dialogSection
            // loops over that same id to print the comment's CONTENT.
            Loop l3 = newLoop();
            l3.setOver("stmt_14");
            l3.start();
            while (l3.isTrue()) {
                Textfile f1 = newTextfile();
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
     * Writes the dialog markup: a diag root with title and session attributes, an optional
     * feedback banner, the drag-and-drop question list when a context id is known, and the save
     * and cancel buttons.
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

        // The title joins the caption for the language index with the context name and the id in
        // brackets. With index 1 it reads Sortering, then the name, then [id].
        print("<diag revision=\"$Revision: 1.3 $\" name=\"" + (cTranslations[0][iLanguageIdx]) + " " + (resolve("%CONTEXT_NAME%")) + " [" + (resolve("%CONTEXT_ID%")) + "]\" klantlogo=\"" + (resolve("%COMM_LOGO%")) + "\" id=\"" + (resolve("%cddid%")) + "\" css=\"" + (resolve("%%cmode%_CSS%")) + "\" user=\"" + (resolve("%cusername%")) + "\" base=\"" + (resolve("%DD_PUB_BASE_URL%")) + "/\" sub_base=\"" + (resolve("%DD_SUB_NAME%")) + "\">");

        // FEEDBACK_OK arrives as a parameter of the redirect built in submitSection, and the
        // banner is printed only when it is non-empty.
        if (!(resolve("%FEEDBACK_OK%")).equals("")) {
            print("<attrset>");
            print("<attr id=\"FDBACK_OK\" fieldtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
            print("<content>");
            print("" + (resolve("%FEEDBACK_OK%")) + "");
            print("</content>");
            print("</attr>");
            print("</attrset>");
        }

        // Without a CONTEXT_ID the question list is left out and only the buttons follow.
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
            // One drop area holds all questions and accepts drops only from itself, so items can
            // only be moved within the list. The save reads %QUESTIONS_order%, whose name begins
            // with this field id.
            print("<attr width=\"100%\" ondroppedon=\"handleOnDroppedOn2\" id=\"QUESTIONS\" fieldtype=\"dragabletext\" dragdrop=\"true\" allowdropfrom=\"QUESTIONS\" class=\"droparea\" containertext=\"No items. Drop search results here.\" fspan=\"5\">");
            Loop l1 = newLoop();
            l1.setOver("questions");
            l1.start();
            while (l1.isTrue()) {
                // Each item's id is questions_ plus the question id, and the hidden QUESTION_ID
                // field repeats the bare id.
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
                // Comment-type questions show the text of their comment_<id> file from loadSection
                // instead of QUESTION_TEXT. The test compares the two resolved type ids as
                // strings.
                if ((resolve("%QUESTIONTYPE_ID%")).equals(resolve("%QT_COMMENT%"))) {
                    Loop l2 = newLoop();
                    l2.setOver("comment_" + (resolve("%QUESTION_ID%")) + "");
                    l2.start();
                    // Prints CONTENT for each row of that file's result; when there are no rows,
                    // nothing follows the id and dash.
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

        // The button labels come from rows 1 and 2 of cTranslations for the current language
        // index, so index 1 gives Opslaan and Annuleer, and index 2 gives Save and Cancel.
        print("<attrset>");
        print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"" + (cTranslations[1][iLanguageIdx]) + "\" fspan=\"1\" mode=\"" + (resolve("%BUTTON_MODE%")) + "\">");
        print("</attr>");
        print("<attr fieldtype=\"hard_url_button\" id=\"cancel\" button_label=\"" + (cTranslations[2][iLanguageIdx]) + "\" fspan=\"1\" mode=\"" + (resolve("%BUTTON_MODE%")) + "\">");
        print("<content>");
        // The cancel content is a URL to xam.context_list, built from DD_URL.
        print("" + (resolve("%DD_URL%")) + "=xam.context_list");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("</diag>");
    }

    /**
     * Handles a submit: after the role check it looks up type ids, stores the new order when the
     * target is save, and then redirects with the context id and the saved message.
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

        // Repeats the name-based type lookups under the id questiontypes_s, for every type except
        // autonumber and file_q.
        Sql typeSql = newSql();

        //requests
        typeSql.setId("questiontypes_s");
        typeSql.start();
        typeSql.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
        typeSql.finish();

        typeSql = newSql();
        typeSql.setId("questiontypes_s");
        typeSql.start();
        typeSql.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
        typeSql.finish();

        typeSql = newSql();
        typeSql.setId("questiontypes_s");
        typeSql.start();
        typeSql.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
        typeSql.finish();

        typeSql = newSql();
        typeSql.setId("questiontypes_s");
        typeSql.start();
        typeSql.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
        typeSql.finish();

        typeSql = newSql();
        typeSql.setId("questiontypes_s");
        typeSql.start();
        typeSql.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
        typeSql.finish();

        typeSql = newSql();
        typeSql.setId("questiontypes_s");
        typeSql.start();
        typeSql.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
        typeSql.finish();

        typeSql = newSql();
        typeSql.setId("questiontypes_s");
        typeSql.start();
        typeSql.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
        typeSql.finish();

        typeSql = newSql();
        typeSql.setId("questiontypes_s");
        typeSql.start();
        typeSql.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
        typeSql.finish();
		
		typeSql = newSql();
        typeSql.setId("questiontypes_s");
        typeSql.start();
        typeSql.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
        typeSql.finish();

        typeSql = newSql();
        typeSql.setId("questiontypes_s");
        typeSql.start();
        typeSql.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
        typeSql.finish();
        
        typeSql = newSql();
        typeSql.setId("questiontypes_s");
        typeSql.start();
        typeSql.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
        typeSql.finish();

        // Matches the target whole-entry against a one-item list, so only the exact target save
        // runs the update.
        if (",save,".contains("," + getTarget() + ",")) {
            Sql saveSql = newSql();
            saveSql.start();
            saveSql.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            saveSql.addParameters(resolve("%QUESTIONS_order%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            // Passes the context id, run through sanatizenumber, and the order string as bound to
            // xam_contexts.context_question_order in one statement.
            saveSql.append("select xam_contexts.context_question_order(kp_util.sanatizenumber(?), ?);\n");
            saveSql.finish();
        }

        // Runs after the save check whatever the target was, passing cddid, the row 3 message and
        // P_CONTEXT_ID as parameters; dialogSection then shows that message through FEEDBACK_OK.
        Redirect redirect1 = newRedirect();
        redirect1.start();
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
