/*
 * Serves a screen for composing a question set: it lists a set question and its member questions,
 * and lets the user add a new member of a chosen type, detach members and move them up or down.
 * loadSection runs the queries. The questiontypes_l lookups give the QT_* type ids by name, stmt_4
 * gives the set and its members with order bounds, and allquestiontypes gives the types offered
 * for new questions, filtered by those QT_* ids. dialogSection prints the XML screen from stmt_4
 * and allquestiontypes. submitSection acts on the chosen target (detach, addquestion or save,
 * question_up, question_down) and redirects back with the same P_QUESTION_ID. Each of the three
 * sections first checks the user's role against the role annotation.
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

public class question_define_set extends Dialog {

    /**
     * Column into cTranslations for the user's language; each section recomputes it from
     * cLanguages before using it.
     */
    private int iLanguageIdx;
    /**
     * Comma-separated role list read from the dialog's role annotation; when it is null, no role
     * check is made.
     */
    private String iAuthRoles;
    private static Logger log4j = Log4jUtil.createLogger();
      
      protected void initialize() {
            setLegacyMode(false); 
      }            

    protected void loadSection() {
        
        // When a role annotation exists, a null or empty role is refused, and otherwise the role
        // must be one whole entry of the list. Wrapping both sides in commas prevents partial
        // matches: with roles "admin,editor", the role "edit" becomes ",edit,", which
        // ",admin,editor," does not contain, so the dialog is refused.
        iAuthRoles = getAnnotation("role");
          if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if (!(("," + iAuthRoles + ",").contains("," + lRole + ",") )) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        
        // cTranslations column 0 holds the key, and columns 1 and 2 hold the "nl" and "en" texts,
        // matching those languages' positions in cLanguages, so this index selects the text in the
        // user's language.
        iLanguageIdx = getLanguageIdx(cLanguages);

        // Copies the current LOCK_LIB and EXTERNAL_USERMANAGEMENT values into the names LOCK_LIB
        // and LOCK_USERMANAGEMENT, with "true" set as the Assign's default.
        Assign lAssign1 = newAssign();
        lAssign1.setDefault("true");
        lAssign1.start();
        lAssign1.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%",Dialog.ESCAPING.NONE) + "");
        lAssign1.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%",Dialog.ESCAPING.NONE) + "");
        lAssign1.finish();

        // Each query with id questiontypes_l returns one column aliased QT_<name> that holds the
        // id of one named question type. The exclusion list below and the QT_COMMENT comparison in
        // submitSection read these ids by alias, so these lookups must run before them.
        Sql lSql2 = newSql();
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

        // stmt_4 reads every question as fq, joins it to its own row as q for text and name, and
        // joins it to its type for the type name shown in the list.
        Sql lSql16 = newSql();
        lSql16.setId("stmt_4");
        lSql16.start();
        lSql16.append("SELECT\n");
        lSql16.append("fq.question_id \"QUESTION_ID_S\",\n");
        // Builds a per-question name from the id; question 42, for example, gives comment_42.
        lSql16.append("'comment_' || q.question_id comment_file_s,\n");
        lSql16.append("fq.set_id,\n");
        lSql16.append("q.question_text \"QUESTION_TEXT_S\",\n");
        lSql16.append("q.question_name \"QUESTION_NAME_S\",\n");
        // The window functions give every row the lowest and highest set_order within its set_id.
        // dialogSection compares against these values to hide the up arrow on the first member and
        // the down arrow on the last.
        lSql16.append("min(fq.set_order) over(partition by fq.set_id) min_order,\n");
        lSql16.append("max(fq.set_order) over(partition by fq.set_id) max_order,\n");
        lSql16.append("fq.set_order \"QUESTION_SET_ORDER_S\",\n");
        lSql16.append("qt.questiontype_name\n");
        lSql16.append("FROM xam_question fq, xam_question q, xam_questiontype qt\n");
        lSql16.append("WHERE fq.question_id = q.question_id\n");
        lSql16.append("and fq.questiontype_id = qt.questiontype_id\n");
        // Both placeholders get the same P_QUESTION_ID, registered in placeholder order before the
        // text that holds them. The result is therefore the set question itself, matched on
        // question_id, plus every question whose set_id points to it.
        lSql16.addParameters(resolve("%P_QUESTION_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
        lSql16.addParameters(resolve("%P_QUESTION_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
        lSql16.append("AND (fq.question_id = kp_util.sanatizenumber(?) OR fq.set_id = kp_util.sanatizenumber(?)\n");
        lSql16.append(")\n");
        // Rows without a set_order come first, and members follow in ascending order, which is the
        // order in which the arrows are computed.
        lSql16.append("ORDER BY fq.set_order NULLS FIRST\n");
        lSql16.finish();
        
        
        Sql lSql17 = newSql();
        lSql17.setId("allquestiontypes");
        lSql17.start();
        lSql17.append("select\n");
        lSql17.append("questiontype_id,\n");
        lSql17.append("questiontype_name\n");
        lSql17.append("from xam_questiontype\n");
        // Removes the QT_* ids loaded by the questiontypes_l queries from the list of types
        // offered for a new member, so those lookups must run before this query is built.
        lSql17.append("where questiontype_id not in (" +resolveColumnName("QT_AUTONUMBER")+ "," +resolveColumnName("QT_TEXT")+ "," +resolveColumnName("QT_SET")+ "," +resolveColumnName("QT_COMMENT")+ "," +resolveColumnName("QT_DYNAMICLABEL")+ "," +resolveColumnName("QT_AUTONUMBER")+ ")\n");
        lSql17.append("order by questiontype_id\n");
        lSql17.finish();
    }
    
    protected void dialogSection() {

        // Repeats the role check from loadSection, so this section refuses an unauthorised user by
        // itself.
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if (!(("," + iAuthRoles + ",").contains("," + lRole + ",") )) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        
        iLanguageIdx = getLanguageIdx(cLanguages);

        // The screen title is row 0 of cTranslations in the user's language. The other attributes
        // are values resolved from the dialog's variables.
        print("<diag revision=\"$Revision: 1.3 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
        print("<attrset>");
        // The hidden field carries the set id through the form, so submitSection and the redirect
        // can use P_QUESTION_ID again.
        print("<attr fieldtype=\"hidden\" id=\"P_QUESTION_ID\">");
        print("<content>");
        print("" + resolve("%P_QUESTION_ID%") + "");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // Each item's value is a question id, submitted as QUESTION_ID. submitSection uses it as
        // the row to detach or move.
        print("<attr fieldtype=\"table_multi_sel\" id=\"QUESTION_ID\">");
        // Five headers match the five labels printed for every item below: text, type, down arrow,
        // up arrow and detach. The new-question row also keeps five labels so the columns stay
        // aligned.
        print("<header>");
        print("" + cTranslations[1][iLanguageIdx] + "");
        print("</header>");
        print("<header>");
        print("" + cTranslations[2][iLanguageIdx] + "");
        print("</header>");
        print("<header>");
        print("</header>");
        print("<header>");
        print("</header>");
        
        print("<header>");
        print("</header>");


        // Prints one item per stmt_4 row, with the set question first because of the NULLS FIRST
        // ordering.
        Loop lLoop45 = newLoop();
        lLoop45.setOver("stmt_4");
        lLoop45.start();
        while (lLoop45.isTrue()) {
            print("<item value=\"" + resolve("%QUESTION_ID_S%") + "\">");
            // An empty SET_ID marks the set question itself, so only member rows get the indented
            // label.
            if(!resolve("%SET_ID%").equals("")) {
                print("<label class=\"paddingleft1\">");
                print("" + resolve("%QUESTION_TEXT_S%") + "");
                print("</label>");
            } else {
                print("<label>");
                print("" + resolve("%QUESTION_TEXT_S%") + "");
                print("</label>");
            }
            print("<label>");
            print("" + resolve("%QUESTIONTYPE_NAME%") + "");
            print("</label>");
                            
            // With member orders 1, 2 and 3, rows 1 and 2 get a down arrow and row 3, which equals
            // MAX_ORDER, gets an empty label instead.
            if (!resolve("%MAX_ORDER%").equals(resolve("%QUESTION_SET_ORDER_S%"))) {
                print("<label width=\"16px\" details_sub_call=\"question_down\" linkclass=\"icon-arrow-down\">");
                print("</label>");
            } else {
                print("<label>");
                print("</label>");
            }
            // An up arrow appears only when the row has an order and that order is not MIN_ORDER:
            // with orders 1, 2 and 3, rows 2 and 3 get one and row 1 does not. When there is no
            // arrow, an empty label keeps the column count.
            if (!resolve("%MIN_ORDER%").equals(resolve("%QUESTION_SET_ORDER_S%")) && !resolve("%QUESTION_SET_ORDER_S%").equals("")) {
                print("<label width=\"16px\" details_sub_call=\"question_up\" linkclass=\"icon-arrow-up\">");
                print("</label>");
            } else {
                print("<label>");
                print("</label>");
            }

            // Only members, which have a SET_ID, can be detached; the set question gets an empty
            // label in that column.
            if(!resolve("%SET_ID%").equals("")) {
                print("<label width=\"16px\" details_sub_call=\"detach\" linkclass=\"icon-trash\" tooltip=\"" + cTranslations[3][iLanguageIdx] + "\">");
                print("</label>");
            } else {
                print("<label details_sub_call=\"\">");
                print("</label>");
                
            }


            print("</item>");
        }
        lLoop45.finish();
        // The extra item with value 0 is the input row for a new member: a free text field, a type
        // popup, two empty labels and the add button.
        print("<item value=\"0\">");
            print("<label attrset=\"true\">");
                print("<attr fieldtype=\"text\" id=\"NEW_QUESTION\">");
                
                
                print("</attr>");
            print("</label>");
            print("<label attrset=\"true\">");
                // The popup opens with an empty "-select-" choice, followed by one choice per
                // allquestiontypes row, with the type id as value and the type name as label.
                print("<attr fieldtype=\"popup\" id=\"NEW_QUESTIONTYPE\" class=\"input-small\">");
                print("<item value=\"\" label=\"-select-\">");
                print("</item>");
                Loop lLoop53 = newLoop();
                lLoop53.setOver("allquestiontypes");
                lLoop53.start();
                while (lLoop53.isTrue()) {
                    print("<item value=\"" + resolve("%QUESTIONTYPE_ID%") + "\" label=\"" + resolve("%QUESTIONTYPE_NAME%") + "\">");
                    print("</item>");
                }
                lLoop53.finish();
                print("</attr>");
            print("</label>");
            print("<label>");
            print("</label>");
            print("<label>");
            print("</label>");
            // Triggers the addquestion target; submitSection adds a question only when
            // NEW_QUESTION is not empty.
            print("<label width=\"16px\" details_sub_call=\"addquestion\" linkclass=\"icon-plus\">");
            print("</label>");
        print("</item>");
        print("</attr>");
        print("</attrset>");
        
        print("<attrset>");
        // The back button leaves the dialog through DD_URL with the endstream action, passing the
        // current cmode.
        print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[4][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
        print("<content>");
        // The ampersand is written as &amp; because this URL sits inside the XML output.
        print("" + resolve("%DD_URL%") + "=endstream&amp;cmode=" + resolve("%cmode%") + "");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("</diag>");
    }    
    
    protected void submitSection() {
        // Same role check as in the other sections, made again before any change is written.
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if (!(("," + iAuthRoles + ",").contains("," + lRole + ",") )) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        
        iLanguageIdx = getLanguageIdx(cLanguages);

        // Detaching calls question_detach_sub with the selected row's QUESTION_ID and the set's
        // P_QUESTION_ID, in that order.
        if(",detach,".contains("," + getTarget() + ",")) {
            Sql lSql61 = newSql();
            lSql61.start();
            lSql61.addParameters(resolve("%QUESTION_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            lSql61.addParameters(resolve("%P_QUESTION_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            lSql61.append("select xam_questions.question_detach_sub (kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
            lSql61.finish();
        }
        // An empty NEW_QUESTION skips both the creation and the attach, even when the target is
        // addquestion or save.
        if(!resolve("%NEW_QUESTION%").equals("")) {
            if(",addquestion,save,".contains("," + getTarget() + ",")) {
            Sql lSql62 = newSql();
            lSql62.start();
            // The function's return value is the first placeholder, so the OUT parameter P_NEW_ID
            // is registered before any IN parameter.
            lSql62.addParameters("P_NEW_ID",Sql.InOutType.OUT,Sql.SqlOutType.NUM);
            lSql62.append("{ ? = call\n");
            lSql62.append("xam_questions.questionaddedit(\n");
            lSql62.append("null,\n");
            lSql62.addParameters(resolve("%NEW_QUESTIONTYPE%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            // The three parameters fill the CASE: when the chosen type differs from QT_COMMENT,
            // the argument gets the new text; for the comment type, it gets NULL.
            lSql62.addParameters(resolve("%QT_COMMENT%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            lSql62.addParameters(resolve("%NEW_QUESTION%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            lSql62.append("case when ? != ? then ? END,\n");
            lSql62.append("'',\n");
            // The new text is passed again as a separate argument, followed by the chosen type id
            // run through sanatizenumber.
            lSql62.addParameters(resolve("%NEW_QUESTION%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            lSql62.append("?,\n");
            lSql62.addParameters(resolve("%NEW_QUESTIONTYPE%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            lSql62.append("kp_util.sanatizenumber(?),\n");
            lSql62.append("'',\n");
            lSql62.append("null,\n");
            lSql62.append("null,\n");
            // P_RESULT receives the last OUT argument of questionaddedit.
            lSql62.addParameters("P_RESULT",Sql.InOutType.OUT,Sql.SqlOutType.NUM);
            lSql62.append("?) }\n");
            lSql62.finish();
            }
            // Attaching reads P_NEW_ID, which the call above has just filled, so it must stay
            // after that call. It links the new question to the set in P_QUESTION_ID.
            if(",addquestion,save,".contains("," + getTarget() + ",")) {
                Sql lSql63 = newSql();
                lSql63.start();
                lSql63.addParameters(resolve("%P_NEW_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
                lSql63.addParameters(resolve("%P_QUESTION_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
                lSql63.append("select xam_questions.question_attach_sub (kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),null)\n");
                lSql63.finish();
            }
        }
        // Loads the selected member's current set_order as MOVE_ORDER. Both neighbour lookups
        // below compare against it, so it must run first.
        if(",question_up,question_down,".contains("," + getTarget() + ",")) {
            Sql lSql64 = newSql();
            lSql64.start();
            lSql64.append("select set_ORDER MOVE_ORDER from xam_question\n");
            lSql64.addParameters(resolve("%P_QUESTION_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            lSql64.append("where set_id = kp_util.sanatizenumber(?)\n");
            lSql64.addParameters(resolve("%QUESTION_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            lSql64.append("and question_id = kp_util.sanatizenumber(?)\n");
            lSql64.finish();
        }
        // Finds the neighbour above as MOVE_QUESTION. It has to run before the updates below,
        // because it compares against the set_order values from before the move.
        if(",question_up,".contains("," + getTarget() + ",")) {
            Sql lSql65 = newSql();
            lSql65.start();
            lSql65.append("select question_id MOVE_QUESTION from xam_question\n");
            lSql65.addParameters(resolve("%P_QUESTION_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            lSql65.append("where set_id = kp_util.sanatizenumber(?)\n");
            lSql65.addParameters(resolve("%MOVE_ORDER%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            lSql65.append("and set_order < kp_util.sanatizenumber(?)\n");
            lSql65.append("order by set_order desc\n");
            lSql65.append("limit 1\n");
            lSql65.finish();
        }
        // Together with the neighbour shift below, this swaps the two positions in both
        // xam_question and xam_context_question. With orders 1, 2 and 3, moving 3 up turns it into
        // 2 and the former 2 into 3.
        if(",question_up,".contains("," + getTarget() + ",")) {
            Sql lSql66 = newSql();
            lSql66.start();
            lSql66.addParameters(resolve("%P_QUESTION_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            lSql66.addParameters(resolve("%QUESTION_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            lSql66.append("update xam_question set set_order = set_order-1 where set_id = kp_util.sanatizenumber(?) and question_id = kp_util.sanatizenumber(?)\n");
            lSql66.finish();
        }
        if(",question_up,".contains("," + getTarget() + ",")) {
            Sql lSql67 = newSql();
            lSql67.start();
            lSql67.addParameters(resolve("%P_QUESTION_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            lSql67.addParameters(resolve("%QUESTION_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            lSql67.append("update xam_context_question set set_order = set_order-1 where set_id = kp_util.sanatizenumber(?) and question_id = kp_util.sanatizenumber(?)\n");
            lSql67.finish();
        }
        // MOVE_QUESTION is the neighbour found above; raising its order by one fills the place the
        // selected question left.
        if(",question_up,".contains("," + getTarget() + ",")) {
            Sql lSql68 = newSql();
            lSql68.start();
            lSql68.addParameters(resolve("%P_QUESTION_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            lSql68.addParameters(resolve("%MOVE_QUESTION%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            lSql68.append("update xam_question set set_order = set_order+1 where set_id = kp_util.sanatizenumber(?) and question_id = kp_util.sanatizenumber(?)\n");
            lSql68.finish();
        }
        if(",question_up,".contains("," + getTarget() + ",")) {
            Sql lSql69 = newSql();
            lSql69.start();
            lSql69.addParameters(resolve("%P_QUESTION_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            lSql69.addParameters(resolve("%MOVE_QUESTION%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            lSql69.append("update xam_context_question set set_order = set_order+1 where set_id = kp_util.sanatizenumber(?) and question_id = kp_util.sanatizenumber(?)\n");
            lSql69.finish();
        }
        // For a move down, the neighbour is the member with the smallest set_order above
        // MOVE_ORDER, found before any update changes the orders.
        if(",question_down,".contains("," + getTarget() + ",")) {
            Sql lSql70 = newSql();
            lSql70.start();
            lSql70.append("select question_id MOVE_QUESTION from xam_question\n");
            lSql70.addParameters(resolve("%P_QUESTION_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            lSql70.append("where set_id = kp_util.sanatizenumber(?)\n");
            lSql70.addParameters(resolve("%MOVE_ORDER%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            lSql70.append("and set_order > kp_util.sanatizenumber(?)\n");
            // nearest following question, mirroring the descending order used for moving up
            lSql70.append("order by set_order asc\n");
            lSql70.append("limit 1\n");
            lSql70.finish();
        }
        // Moving down mirrors moving up. With orders 1, 2 and 3, moving 1 down makes it 2, and the
        // shift below turns the former 2 into 1, in both tables.
        if(",question_down,".contains("," + getTarget() + ",")) {
            Sql lSql71 = newSql();
            lSql71.start();
            lSql71.addParameters(resolve("%P_QUESTION_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            lSql71.addParameters(resolve("%QUESTION_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            lSql71.append("update xam_question set set_order = set_order+1 where set_id = kp_util.sanatizenumber(?) and question_id = kp_util.sanatizenumber(?)\n");
            lSql71.finish();
        }
        if(",question_down,".contains("," + getTarget() + ",")) {
            Sql lSql72 = newSql();
            lSql72.start();
            lSql72.addParameters(resolve("%P_QUESTION_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            lSql72.addParameters(resolve("%QUESTION_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            lSql72.append("update xam_context_question set set_order = set_order+1 where set_id = kp_util.sanatizenumber(?) and question_id = kp_util.sanatizenumber(?)\n");
            lSql72.finish();
        }
        // The neighbour's order drops by one into the place the selected question left, in
        // xam_question here and in xam_context_question next.
        if(",question_down,".contains("," + getTarget() + ",")) {
            Sql lSql73 = newSql();
            lSql73.start();
            lSql73.addParameters(resolve("%P_QUESTION_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            lSql73.addParameters(resolve("%MOVE_QUESTION%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            lSql73.append("update xam_question set set_order = set_order-1 where set_id = kp_util.sanatizenumber(?) and question_id = kp_util.sanatizenumber(?)\n");
            lSql73.finish();
        }
        if(",question_down,".contains("," + getTarget() + ",")) {
            Sql lSql74 = newSql();
            lSql74.start();
            lSql74.addParameters(resolve("%P_QUESTION_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            lSql74.addParameters(resolve("%MOVE_QUESTION%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
            lSql74.append("update xam_context_question set set_order = set_order-1 where set_id = kp_util.sanatizenumber(?) and question_id = kp_util.sanatizenumber(?)\n");
            lSql74.finish();
        }
        // After every submit, the browser is redirected back to this dialog with the same cddid,
        // set id and cmode, URL-escaped, so the list is rebuilt with the changes.
        Redirect lRedirect75 = newRedirect();
        lRedirect75.start();
        lRedirect75.append("cddid=" + resolve("%cddid%", ESCAPING.URL) + "&P_QUESTION_ID=" + resolve("%P_QUESTION_ID%", ESCAPING.URL) + "&cmode=" + resolve("%cmode%", ESCAPING.URL) + "");
        lRedirect75.finish();
        
    }
    
  // List with available languages.
    private final static String cLanguages[] = new String[]{null,"nl","en",};

  // Translations of all labels used in this dialogue.
  private final static String cTranslations[][] = {
          {  "XAMQuestionDefineSet.sn",
             "Set samenstellen",
             "Define set"
          },
            {  "XAMQuestiontext.sn",
               "Formulering van de vraag",
               "Formulate question"
            },
            {  "XAMQuestionType.sn",
               "Questiontype",
               "Questiontype"
            },
            {  "Delete.cmd",
               "Verwijder",
               "Delete"
            },
            {  "Close.cmd",
               "Afsluiten",
               "Close"
            },
   };
}
