/*
 * Edits one XAM context record and the questions attached to it, as a Cheyenne dialog whose three
 * section methods each start with the same role check. loadSection runs queries that store rows
 * under ids and column aliases: question type ids, the context row, popup lists, the question
 * list, per-question display types and comment texts. dialogSection reads those values back
 * through resolve("%NAME%") to print the XML form, so it depends on the load having run.
 * submitSection acts on getTarget() to save the context, its per-type defaults and question
 * settings, or to add, delete, move or sync questions, and then redirects back to this dialog; a
 * newly created context is sent to the ACL editor instead. Values are matched to the ? markers by
 * the order of the addParameters calls, so those calls must keep the same order as the markers in
 * the appended text.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Sql.InOutType;
import nl.evlavel.cheyenne.engine.components.Sql.SqlOutType;
import nl.evlavel.cheyenne.engine.components.Textfile;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Form dialog for one context; per request it holds a language index and the allowed roles, and
 * the static translation tables at the bottom supply every printed label.
 */
public class context_addedit extends nl.evlavel.cheyenne.engine.Dialog
{
  /**
   * Column of cTranslations to print from; each section method recomputes it from cLanguages
   * before looking up any text.
   */
  private int      iLanguageIdx;
  /**
   * Comma-separated role list read from the "role" annotation; each section method overwrites it
   * just before its access check.
   */
  private String   iAuthRoles;
 
  /**
   * Shared static logger, used here only for the two info lines that each role check writes.
   */
  private static Logger log4j = Log4jUtil.createLogger();
  
  //----------------------------------------------------------------------------
  //                    I N I T I A L I Z E
  //----------------------------------------------------------------------------
  protected void initialize()
  {
    setLegacyMode(false);
    
    // The "role" annotation is a single comma-separated string naming the roles allowed to use
    // this dialog; each section method reads it back and rejects any role that is not one of its
    // entries.
    setAnnotation("role", "sysadm,admin");
    
  }

  //----------------------------------------------------------------------------
  //                    L O A D   S E C T I O N
  //----------------------------------------------------------------------------
  protected void loadSection()
  {
    // Both the list and the role are wrapped in commas so that only whole entries match: with
    // "sysadm,admin", role "admin" finds ",admin," inside ",sysadm,admin,", while role "adm" finds
    // nothing. A null or empty role fails before the match. If the annotation is null, no check is
    // made. A failure throws CheyenneAuthorizationException, so none of the queries below run.
    iAuthRoles = getAnnotation("role"); 
    if (iAuthRoles!=null) 
    { 
      String lRole = getRole(); 
      log4j.info("Current role: "+getRole()); 
      log4j.info("Required roles: "+iAuthRoles); 
      if (lRole==null ||  lRole.equals("")) 
      { 
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found..."); 
      } else if (!(","+iAuthRoles+",").contains(","+lRole+",")) { 
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue"); 
      } 
     }
    // The returned index picks the column of cTranslations, whose columns line up with the
    // cLanguages entries: the key first, then nl, then en.
    iLanguageIdx = getLanguageIdx(cLanguages);
    // Zet eerst variabelen default, zodat zij in alle opdrachten gebruikt kunnen worden
    Assign lAssign1 = newAssign(); lAssign1.setDefault("true");
    lAssign1.start();
    // Both values are resolved with ESCAPING.NONE, so the stored text is copied unchanged into
    // LOCK_LIB and LOCK_USERMANAGEMENT by an assign marked as default.
    lAssign1.assign("LOCK_LIB","" + resolve("%LOCK_LIB%",ESCAPING.NONE) +"");
    lAssign1.assign("LOCK_USERMANAGEMENT","" + resolve("%EXTERNAL_USERMANAGEMENT%",ESCAPING.NONE) +"");
    lAssign1.finish();
    // Each of the thirteen queries below selects one question type id by its name and aliases the
    // column, all under the id "questiontypes_l". The aliases are read back later as %QT_TEXT%,
    // %QT_SET%, %QT_COMMENT% and so on, and QT_DYNAMICLABEL is also read through
    // resolveColumnName. The comment-file step further down first checks that %QT_COMMENT% is not
    // empty.
    Sql lSql2 = newSql(); lSql2.setId("questiontypes_l");
    lSql2.start();
    lSql2.append ("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
    lSql2.finish();
    Sql lSql3 = newSql(); lSql3.setId("questiontypes_l");
    lSql3.start();
    lSql3.append ("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
    lSql3.finish();
    Sql lSql4 = newSql(); lSql4.setId("questiontypes_l");
    lSql4.start();
    lSql4.append ("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
    lSql4.finish();
    Sql lSql5 = newSql(); lSql5.setId("questiontypes_l");
    lSql5.start();
    lSql5.append ("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
    lSql5.finish();

    Sql lSql6 = newSql(); lSql6.setId("questiontypes_l");
    lSql6.start();
    lSql6.append ("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
    lSql6.finish();
    Sql lSql7 = newSql(); lSql7.setId("questiontypes_l");
    lSql7.start();
    lSql7.append ("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
    lSql7.finish();
    Sql lSql8 = newSql(); lSql8.setId("questiontypes_l");
    lSql8.start();
    lSql8.append ("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
    lSql8.finish();
    Sql lSql9 = newSql(); lSql9.setId("questiontypes_l");
    lSql9.start();
    lSql9.append ("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
    lSql9.finish();
    Sql lSql10 = newSql(); lSql10.setId("questiontypes_l");
    lSql10.start();
    lSql10.append ("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
    lSql10.finish();
    Sql lSql11 = newSql(); lSql11.setId("questiontypes_l");
    lSql11.start();
    lSql11.append ("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
    lSql11.finish();
    Sql lSql12 = newSql(); lSql12.setId("questiontypes_l");
    lSql12.start();
    lSql12.append ("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
    lSql12.finish();
    Sql lSql13 = newSql(); lSql13.setId("questiontypes_l");
    lSql13.start();
    lSql13.append ("SELECT QUESTIONTYPE_ID  \"QT_AUTONUMBER\"\t\t  FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'autonumber'\n");
    lSql13.finish();
        Sql lSql14 = newSql(); lSql14.setId("questiontypes_l");
    lSql14.start();
    lSql14.append ("SELECT QUESTIONTYPE_ID  \"QT_FILE\"\t\t      FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'file_q'\n");
    lSql14.finish();

    // Loads the single context being edited, joined to its type for the type name and is_data, and
    // left-joined to its parent so that a context without a parent still returns a row with a null
    // parent_name. Its columns feed the form as %CONTEXT_NAME%, %CONTEXT_CODE%, %LAYOUT%,
    // %PARENT_ID%, %CONTEXTTYPE_ID%, %VIEW_ATTRIBUTE%, %CONTEXTTYPE_NAME%, %PARENT_NAME% and
    // %IS_DATA%.
    Sql lSql15 = newSql(); lSql15.setId("FORM_F");
    lSql15.start();
    lSql15.append ("SELECT\n");
    lSql15.append (   "c.context_id,\n");
    lSql15.append (   "c.context_name,\n");
    lSql15.append (   "c.context_code,\n");
    lSql15.append (   "c.layout,\n");
    lSql15.append (   "c.parent_id,\n");
    lSql15.append (   "c.contexttype_id,\n");
    lSql15.append (   "c.view_attribute,\n");
    lSql15.append (   "ct.contexttype_name,\n");
    lSql15.append (   "p.context_name parent_name,\n");
    lSql15.append (   "ct.is_data\n");
    lSql15.append ("FROM XAM_CONTEXT c\n");
    lSql15.append ("join xam_contexttype ct on ct.contexttype_id = c.contexttype_id\n");
    lSql15.append ("left join xam_context p on p.context_id = c.parent_id\n");
    // The value is added before the text that holds its ?, but only the relative order of the
    // addParameters calls decides which ? receives it.
    lSql15.addParameters (resolve("%P_CONTEXT_ID%",ESCAPING.NONE), InOutType.IN);
    lSql15.append ("WHERE c.CONTEXT_ID = kp_util.sanatizenumber(?)\n");
    lSql15.finish();
    // This must come after FORM_F. It copies the CONTEXT_ID column just loaded into P_CONTEXT_ID
    // in flash scope, and every later query here binds %P_CONTEXT_ID%. The dialog shows its
    // question area only when %CONTEXT_ID% is non-empty.
    Assign lAssign16 = newAssign(); lAssign16.setScope("flash");
    lAssign16.start();
    lAssign16.assign("P_CONTEXT_ID","" + resolve("%CONTEXT_ID%",ESCAPING.NONE) +"");
    lAssign16.finish();
    // Counts the instances of this context. decode turns a count of 0 into 'false' and any other
    // count into 'true' under the alias lock_edit; for example, 3 instances give 'true'. When
    // %LOCK_EDIT% is "true", the dialog shows the type and parent as read-only labels instead of
    // popups.
    Sql lSql17 = newSql();
    lSql17.start();
    lSql17.append ("select\n");
    lSql17.append ("decode(count(*), 0::bigint, 'false', 'true') lock_edit\n");
    lSql17.append ("from xam_instance\n");
    lSql17.addParameters (resolve("%P_CONTEXT_ID%",ESCAPING.NONE), InOutType.IN);
    lSql17.append ("where context_id = kp_util.sanatizenumber(?)\n");
    lSql17.finish();
    // Source for the parent popup: only contexts of type DATA from context_list(null). Each name
    // is prefixed with one non-breaking space per level, so level 2 gets two, and rows are sorted
    // by srt_path so that children follow their parent. The same P_CONTEXT_ID is bound twice, once
    // for kp_util.is_empty and once for the inequality, which keeps the context itself out of its
    // own parent list when an id is given.
    Sql lSql18 = newSql(); lSql18.setId("contexts");
    lSql18.start();
    lSql18.append ("SELECT\n");
    lSql18.append ("c.context_id \t\tl_context_id,\n");
    lSql18.append ("repeat('\u00a0', level) || c.context_name l_context_name\n");
    lSql18.append ("FROM xam_contexts.context_list(null) c\n");
    lSql18.append ("join xam_contexttype ct on ct.contexttype_id = c.contexttype_id\n");
    lSql18.append ("where ct.contexttype_name ='DATA'\n");
    lSql18.addParameters (resolve("%P_CONTEXT_ID%",ESCAPING.NONE), InOutType.IN);
    lSql18.addParameters (resolve("%P_CONTEXT_ID%",ESCAPING.NONE), InOutType.IN);
    lSql18.append ("and (kp_util.is_empty(?) = 1 or context_id != kp_util.sanatizenumber(?))\n");
    lSql18.append ("order by c.srt_path\n");
    lSql18.finish();
    // Source for the type popup: every context type, sorted by the second selected column, the
    // name.
    Sql lSql19 = newSql(); lSql19.setId("contexttype");
    lSql19.start();
    lSql19.append ("select\n");
    lSql19.append ("contexttype_id l_contexttype_id, contexttype_name l_contexttype_name\n");
    lSql19.append ("from xam_contexttype\n");
    lSql19.append ("order by 2\n");
    lSql19.finish();
    // Display types offered in the new-question row, leaving out those belonging to the
    // DynamicLabel type. resolveColumnName pastes the QT_DYNAMICLABEL value into the SQL text
    // itself instead of binding it as a parameter.
    Sql lSql20 = newSql(); lSql20.setId("alldisplaytypes");
    lSql20.start();
    lSql20.append ("select displaytype_id, displaytype_name, questiontype_id from xam_displaytype\n");
    lSql20.append ("where questiontype_id not in (" + resolveColumnName("QT_DYNAMICLABEL") + ")\n");
    lSql20.append ("order by questiontype_id, displaytype_id\n");
    lSql20.finish();
    // The "allquestions" list for the add row depends on this context's type. A DATA context is
    // offered the questions not yet attached to any context. Every branch drops DynamicLabel
    // questions and sorts by question text, then id. q_form_name is the name of one context the
    // question is attached to, the one with the lowest contexttype_id; for the unattached
    // questions of this branch that subquery finds no row.
    if ( resolve("%CONTEXTTYPE_NAME%").equals("DATA") ) 
    {
      Sql lSql21 = newSql(); lSql21.setId("allquestions");
      lSql21.start();
      lSql21.append ("select question_id, question_text,(select context_name from xam_context c, xam_context_question cq where c.context_id = cq.context_id and cq.question_id = q.question_id\n");
      lSql21.append ("order by contexttype_id limit 1) q_form_name\n");
      lSql21.append ("from xam_question q\n");
      lSql21.append ("where not exists (select 1 from xam_context_question cq where cq.question_id = q.question_id)\n");
      lSql21.append ("and q.questiontype_id not in (" + resolveColumnName("QT_DYNAMICLABEL") + ")\n");
      lSql21.append ("order by 2,1\n");
      lSql21.finish();
    } else if ( resolve("%CONTEXTTYPE_NAME%").equals("SYSTEM") ) 
    {
      // bij subform: alle on home-form gedefinieerde vragen aanbieden.
      Sql lSql22 = newSql(); lSql22.setId("allquestions");
      lSql22.start();
      lSql22.append ("select question_id, question_text,(select context_name from xam_context c, xam_context_question cq where c.context_id = cq.context_id and cq.question_id = q.question_id\n");
      lSql22.append ("order by contexttype_id limit 1) q_form_name\n");
      lSql22.append ("from xam_question q\n");
      // For a SYSTEM context: the questions attached to this context's parent, found by joining
      // the context with id P_CONTEXT_ID back to cq.context_id through its parent_id.
      lSql22.append ("where exists (select 1 from xam_context_question cq\n");
      lSql22.addParameters (resolve("%P_CONTEXT_ID%",ESCAPING.NONE), InOutType.IN);
      lSql22.append ("join xam_context c on  c.parent_id = cq.context_id and c.context_id= kp_util.sanatizenumber(?)\n");
      lSql22.append ("where cq.question_id = q.question_id)\n");
      lSql22.append ("and q.questiontype_id not in (" + resolveColumnName("QT_DYNAMICLABEL") + ")\n");
      lSql22.append ("order by 2,1\n");
      lSql22.finish();
    } else {
      // Alle vragen op die onder de home van het form genest zitten.
      Sql lSql23 = newSql(); lSql23.setId("allquestions");
      lSql23.start();
      lSql23.append ("select question_id, question_text,(select context_name from xam_context c, xam_context_question cq where c.context_id = cq.context_id and cq.question_id = q.question_id\n");
      lSql23.append ("order by contexttype_id limit 1) q_form_name\n");
      lSql23.append ("from xam_question q\n");
      // For any other type: the questions attached to an ancestor of this context returned by
      // context_parents, limited to ancestors whose type is DATA. The DATA_QUESTION picker in the
      // dialog offers these for reuse.
      lSql23.append ("where exists (select 1 from xam_context_question cq\n");
      lSql23.addParameters (resolve("%P_CONTEXT_ID%",ESCAPING.NONE), InOutType.IN);
      lSql23.append ("join xam_contexts.context_parents(kp_util.sanatizenumber(?)) cp on cp.context_id = cq.context_id\n");
      lSql23.append ("join xam_contexttype ct on ct.contexttype_id = cp.contexttype_id and ct.contexttype_name ='DATA'\n");
      lSql23.append ("where cq.question_id = q.question_id)\n");
      lSql23.append ("and q.questiontype_id not in (" + resolveColumnName("QT_DYNAMICLABEL") + ")\n");
      lSql23.append ("order by 2,1\n");
      lSql23.finish();
    }
    // Feeds both the per-type default popups and the hidden P_CONTEXTTYPE_NODATA fields. It
    // returns every context type with is_data = 0, left-joined to this context's
    // xam_context_default row so that sel_context_id is the stored default, or null when none is
    // stored. %CONTEXTTYPE_NAME% is bound twice: for a LISTVIEW context the first branch applies
    // and the LISTVIEW type itself is left out, and for any other name the second branch keeps all
    // non-data types.
    Sql lSql24 = newSql(); lSql24.setId("contexttypes_nodata");
    lSql24.start();
    lSql24.append ("select ct.contexttype_id d_contexttype_id,\n");
    lSql24.append ("ct.contexttype_name d_contexttype_name,\n");
    lSql24.append ("c.context_id sel_context_id\n");
    lSql24.append ("from xam_contexttype ct\n");
    lSql24.append ("left outer join xam_context_default cd on ct.contexttype_id =\n");
    lSql24.addParameters (resolve("%P_CONTEXT_ID%",ESCAPING.NONE), InOutType.IN);
    lSql24.append ("cd.contexttype_id and cd.context_id = kp_util.sanatizenumber(?)\n");
    lSql24.append ("left outer join xam_context c on c.context_id =\n");
    lSql24.append ("cd.default_context_id\n");
    lSql24.addParameters (resolve("%CONTEXTTYPE_NAME%",ESCAPING.NONE), InOutType.IN);
    lSql24.append ("where (is_data = 0 and contexttype_name!='LISTVIEW' and ?='LISTVIEW')\n");
    lSql24.addParameters (resolve("%CONTEXTTYPE_NAME%",ESCAPING.NONE), InOutType.IN);
    lSql24.append ("or (is_data = 0 and ?!='LISTVIEW')\n");
    lSql24.append ("order by 2\n");
    lSql24.finish();
    // The candidates listed inside each default popup. For a LISTVIEW context these are all
    // contexts below the one returned by get_data_context for this context, except this context
    // itself. They are indented three non-breaking spaces per level and labelled with their type
    // in parentheses, as in "name (TYPE)". For other types they are only the direct children of
    // this context whose type is non-data. Both variants return c_contexttype_id so that the
    // dialog can list each context under its own type.
    if (resolve("%CONTEXTTYPE_NAME%").equals("LISTVIEW") ) 
    {
      Sql lSql25 = newSql(); lSql25.setId("childcontext_nodata");
      lSql25.start();
      lSql25.append ("SELECT c.context_id d_context_id,\n");
      lSql25.append ("repeat('\u00a0\u00a0\u00a0', level) || c.context_name || ' (' ||\n");
      lSql25.append ("ct.contexttype_name || ')' d_context_name,\n");
      lSql25.append ("ct.contexttype_id c_contexttype_id\n");
      lSql25.append ("FROM xam_contexts.context_list(xam_contexts.get_data_context(\n");
      lSql25.addParameters (resolve("%P_CONTEXT_ID%",ESCAPING.NONE), InOutType.IN);
      lSql25.append ("kp_util.sanatizenumber(?))) c\n");
      lSql25.append ("join xam_contexttype ct on ct.contexttype_id = c.contexttype_id\n");
      lSql25.addParameters (resolve("%P_CONTEXT_ID%",ESCAPING.NONE), InOutType.IN);
      lSql25.append ("where c.context_id != kp_util.sanatizenumber(?)\n");
      lSql25.append ("order by c.srt_path\n");
      lSql25.finish();
    }
    else
    {
      Sql lSql26 = newSql(); lSql26.setId("childcontext_nodata");
      lSql26.start();
      lSql26.append ("select context_id d_context_id, context_name d_context_name, ct.contexttype_id c_contexttype_id\n");
      lSql26.append ("from xam_context c, xam_contexttype ct\n");
      lSql26.append ("where\n");
      lSql26.append ("c.contexttype_id=ct.contexttype_id and\n");
      lSql26.append ("ct.is_data=0 and\n");
      lSql26.addParameters (resolve("%P_CONTEXT_ID%",ESCAPING.NONE), InOutType.IN);
      lSql26.append ("c.parent_id=kp_util.sanatizenumber(?)\n");
      lSql26.append ("order by 2\n");
      lSql26.finish();
    }
    // The question rows of this context, top-level only (set_id is null), in display order.
    // min_order and max_order are window aggregates over the filtered rows, so every row carries
    // the first and last display_order; orders 1, 2 and 5 give min 1 and max 5 on each row. The
    // dialog compares these with each row's own order to decide whether to show the arrows.
    Sql lSql27 = newSql(); lSql27.setId("questions");
    lSql27.start();
    lSql27.append ("SELECT\n");
    lSql27.append (   "cq.QUESTION_ID \"QUESTION_ID\",\n");
    lSql27.append (   "CASE\n");
    lSql27.append (    "WHEN cq.SET_ID IS NOT NULL THEN ' - ' || Q.QUESTION_TEXT\n");
    lSql27.append (    "else Q.QUESTION_TEXT\n");
    lSql27.append (    "END \"QUESTION_TEXT\",\n");

    lSql27.append (   "q.QUESTIONTYPE_ID,\n");
    lSql27.append (   "CASE WHEN cq.SET_ID IS NOT NULL THEN 'true' ELSE 'false' END LCK_REMOVE,\n");
    lSql27.append (   "Q.QUESTION_NAME \"QUESTION_NAME\",\n");
    lSql27.append (   "D.DISPLAYTYPE_ID \"QUESTION_DISPLAY\",\n");
    lSql27.append (   "D.DISPLAYTYPE_NAME \"QUESTION_DISPLAYNAME\",\n");
    lSql27.append (   "cq.DEFAULT_VALUE \"QUESTION_DEFAULT_VALUE\",\n");
    lSql27.append (   "cq.MANDATORY \"QUESTION_MANDATORY\",\n");
    lSql27.append (   "cq.QUNIQUE \"QUESTION_UNIQUE\",\n");
    lSql27.append (   "cq.DISPLAY_ORDER \"QUESTION_DISPLAY_ORDER\",\n");
    lSql27.append (   "cq.DASHBOARD_ORDER,\n");
    lSql27.append (   "cq.MULTIPLE,\n");
    lSql27.append (   "min(cq.DISPLAY_ORDER) over(partition by cq.CONTEXT_ID) min_order,\n");
    lSql27.append (   "max(cq.DISPLAY_ORDER) over(partition by cq.CONTEXT_ID) max_order,\n");
    lSql27.append (   "case\n");
    // LCK_TYPE is 'true' when the question's type id is one of text, set, comment, DynamicLabel or
    // document. The five values are bound in this order to the five ? of the IN list, with the
    // context id after them, so moving any of these calls shifts every later binding.
    lSql27.addParameters (resolve("%QT_TEXT%",ESCAPING.NONE), InOutType.IN);
    lSql27.append (   "when q.questiontype_id in  (kp_util.sanatizenumber(?),\n");
    lSql27.addParameters (resolve("%QT_SET%",ESCAPING.NONE), InOutType.IN);
    lSql27.addParameters (resolve("%QT_COMMENT%",ESCAPING.NONE), InOutType.IN);
    lSql27.append (   "kp_util.sanatizenumber(?), kp_util.sanatizenumber(?),\n");
    lSql27.addParameters (resolve("%QT_DYNAMICLABEL%",ESCAPING.NONE), InOutType.IN);
    lSql27.addParameters (resolve("%QT_DOCUMENT%",ESCAPING.NONE), InOutType.IN);
    lSql27.append (   "kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
    lSql27.append (   "then 'true' else 'false' END LCK_TYPE,\n");
    lSql27.append (   "(select t.tag from xam_tag t where t.tag_id = cq.tag_id) \tTAG\n");
    lSql27.append ("FROM XAM_CONTEXT_QUESTION cq, XAM_QUESTION Q, XAM_DISPLAYTYPE D\n");
    lSql27.append ("WHERE cq.QUESTION_ID = Q.QUESTION_ID\n");
    lSql27.append ("AND D.DISPLAYTYPE_ID = cq.DISPLAYTYPE_ID\n");
    lSql27.addParameters (resolve("%P_CONTEXT_ID%",ESCAPING.NONE), InOutType.IN);
    lSql27.append ("AND cq.CONTEXT_ID = kp_util.sanatizenumber(?)\n");
    lSql27.append ("and cq.set_id is null\n");
    lSql27.append ("ORDER BY cq.DISPLAY_ORDER, cq.SET_ORDER NULLS FIRST\n");
    lSql27.finish();
    
    // The text of a comment question is read from a file rather than from XAM_QUESTION, so these
    // steps run only when a comment type id was found.
    if ( !resolve("%QT_COMMENT%").equals("")  )
    {
      // Haal de commentaar voor de vragen hierboven op
      Sql lSql28 = newSql(); lSql28.setId("stmt_14");
      lSql28.start();
      lSql28.append ("SELECT q.QUESTION_ID COMMENT_ID FROM XAM_QUESTION q WHERE\n");
      lSql28.addParameters (resolve("%QT_COMMENT%",ESCAPING.NONE), InOutType.IN);
      lSql28.append ("q.QUESTIONTYPE_ID = kp_util.sanatizenumber(?)\n");
      // "1=0" starts an OR chain that stays valid SQL even when there are no question rows. With
      // none, the clause is AND (1=0) and returns nothing. With questions 5 and 9, it becomes AND
      // (1=0 or question_id = ? or question_id = ?), with 5 and 9 bound in that order. Only rows
      // of the comment type come back, as COMMENT_ID under "stmt_14".
      lSql28.append ("AND (1=0\n");

      Loop lSqlLoop29Loop = newLoop(); lSqlLoop29Loop.setOver("questions");
      lSqlLoop29Loop.start();
      while (lSqlLoop29Loop.isTrue())    // Basis Loop
      {
        lSql28.addParameters (resolve("%QUESTION_ID%",ESCAPING.NONE), InOutType.IN);
        lSql28.append ("or question_id = kp_util.sanatizenumber(?)\n");
      }
      lSql28.append (")\n");
      lSql28.finish();
      
      // One text file per comment question, given both the id and the file name
      // "comment_<COMMENT_ID>", for example comment_12. The dialog loops over that id and prints
      // %CONTENT% in place of the question text.
      Loop lLoop30 = newLoop(); lLoop30.setOver("stmt_14");
      lLoop30.start();
      while (lLoop30.isTrue())    // Basis Loop
      {
        
        Textfile lTextfile31 = newTextfile(); lTextfile31.setId("comment_" + resolve("%COMMENT_ID%",ESCAPING.NONE) + ""); lTextfile31.setFilename("comment_" + resolve("%COMMENT_ID%",ESCAPING.NONE) +"");
        lTextfile31.start();
        lTextfile31.finish();
      } lLoop30.finish();
      
    }
    
    // Alle toegestane ondersoorten per vraag die op dit scherm gebruikt worden.
    Loop lLoop32 = newLoop(); lLoop32.setOver("questions");
    lLoop32.start();
    while (lLoop32.isTrue())    // Basis Loop
    {
      // For each question row, the display types allowed for its question type are stored under
      // "<QUESTION_ID>_displaytypes", for example "42_displaytypes". The dialog fills that row's
      // display popup from this list. Inside the loop, %QUESTION_ID% and %QUESTIONTYPE_ID% take
      // the values of the current "questions" row.
      Sql lSql33 = newSql(); lSql33.setId("" + resolve("%QUESTION_ID%",ESCAPING.NONE) +"_displaytypes");
      lSql33.start();
      lSql33.append ("SELECT\n");
      lSql33.append (   "DISPLAYTYPE_ID,\n");
      lSql33.append (   "DISPLAYTYPE_NAME\n");
      lSql33.addParameters (resolve("%QUESTIONTYPE_ID%",ESCAPING.NONE), InOutType.IN);
      lSql33.append ("FROM XAM_DISPLAYTYPE WHERE QUESTIONTYPE_ID = kp_util.sanatizenumber(?)\n");
      lSql33.finish();
    } lLoop32.finish();
    // Language list; each row becomes a navbar tab linking to the xam.context_lang dialog for this
    // context.
    Sql lSql34 = newSql(); lSql34.setId("lang");
    lSql34.start();
    lSql34.append ("select\n");
    lSql34.append (   "lang\n");
    lSql34.append ("from gen_language\n");
    lSql34.finish();
  }

  //----------------------------------------------------------------------------
  //                    D I A L O G S E C T I O N
  //----------------------------------------------------------------------------
  protected void dialogSection()
  {
    // Same role gate as in the load section; this section throws before printing anything if the
    // role is missing or not listed.
    iAuthRoles = getAnnotation("role"); 
    if (iAuthRoles!=null) 
    { 
      String lRole = getRole(); 
      log4j.info("Current role: "+getRole()); 
      log4j.info("Required roles: "+iAuthRoles); 
      if (lRole==null ||  lRole.equals("")) 
      { 
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found..."); 
      } else if (!(","+iAuthRoles+",").contains(","+lRole+",")) { 
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue"); 
      } 
     }
    // Recomputed here because every label below is looked up as cTranslations[row][iLanguageIdx].
    iLanguageIdx = getLanguageIdx(cLanguages);
    // Root element. Its caption is row 0 of cTranslations, followed by the context name and the id
    // in brackets, as in "<caption> <name> [12]". In %%cmode%_CSS% the inner %cmode% value becomes
    // part of the variable name, so a mode "x" reads %x_CSS%.
    print("<diag revision=\"$Revision: 1.16 $\" name=\"" + cTranslations[0][iLanguageIdx] + " " + resolve("%CONTEXT_NAME%") +" ["+ resolve("%CONTEXT_ID%") +"]\" klantlogo=\"" + resolve("%COMM_LOGO%") +"\" id=\"" + resolve("%cddid%") +"\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
    // The navigation bar appears only for a saved context: the active tab for this dialog, then
    // one tab per "lang" row.
    if ( !resolve("%P_CONTEXT_ID%").equals("")  )
    {
      print("<attrset>");
      print("<attr fieldtype=\"navbar\">");
      print("<item id=\"context_addedit\" url=\"" + resolve("%DD_URL%") + "=" + resolve("%cddid%") + "&amp;P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%") +"\" label=\"" + resolve("%CONTEXT_NAME%") + "\" class=\"active\">");
      print("</item>");
      Loop lLoop39 = newLoop(); lLoop39.setOver("lang");
      lLoop39.start();
      while (lLoop39.isTrue())    // Basis Loop
      {
        print("<item id=\"context_" + resolve("%LANG%") + "\" url=\"" + resolve("%DD_URL%") + "=xam.context_lang&amp;P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%") + "&amp;P_LANG=" + resolve("%lang%") +"\" label=\"" + resolve("%LANG%") + "\">");
        print("</item>");
      } lLoop39.finish();
      print("</attr>");
      print("</attrset>");
    }
    // FEEDBACK_OK comes in through the URL of the redirect at the end of submitSection and is
    // shown centered above the form.
    if ( !resolve("%FEEDBACK_OK%").equals("")  )
    {
      print("<attrset>");
      print("<attr id=\"FDBACK_OK\" fieldtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
      print("<content>");
      print("" + resolve("%FEEDBACK_OK%") + "");
      print("</content>");
      print("</attr>");
      print("</attrset>");
    }

    print("<attrset>");
    // The validate attribute requires the name to be 1 to 256 characters long.
    print("<attr fieldtype=\"text\" id=\"CONTEXT_NAME\" label=\"" + cTranslations[1][iLanguageIdx] + "\" validate=\"length|1|256\">");
    print("<content>");
    print("" + resolve("%CONTEXT_NAME%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");

    // The comparison is exact: only the text "true" gives read-only labels, and any other value,
    // empty included, gives the editable type and parent popups.
    if (!resolve("%LOCK_EDIT%").equals("true") )
    {
      print("<attrset>");
      print("<attr fieldtype=\"popup\" id=\"CONTEXTTYPE_ID\" label=\"" + cTranslations[2][iLanguageIdx] + "\">");
      // Each type becomes an item, and CONTEXTTYPE_ID from the loaded row preselects the current
      // one.
      Loop lLoop51 = newLoop(); lLoop51.setOver("contexttype");
      lLoop51.start();
      while (lLoop51.isTrue())    // Basis Loop
      {
        print("<item value=\"" + resolve("%L_CONTEXTTYPE_ID%") + "\" label=\"" + resolve("%L_CONTEXTTYPE_NAME%") +"\">");
        print("</item>");
      } lLoop51.finish();
      print("<content>");
      print("" + resolve("%CONTEXTTYPE_ID%") + "");
      print("</content>");
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      print("<attr fieldtype=\"popup\" id=\"PARENT_ID\" label=\"" + cTranslations[3][iLanguageIdx] + "\">");
      // Parent items come from "contexts", already indented by level and without the context
      // itself.
      Loop lLoop57 = newLoop(); lLoop57.setOver("contexts");
      lLoop57.start();
      while (lLoop57.isTrue())    // Basis Loop
      {
        print("<item value=\"" + resolve("%L_CONTEXT_ID%") + "\" label=\"" + resolve("%L_CONTEXT_NAME%") + "\">");
        print("</item>");
      } lLoop57.finish();
      print("<content>");
      print("" + resolve("%PARENT_ID%") + "");
      print("</content>");
      print("</attr>");
      print("</attrset>");
    } else {
      print("<attrset>");
      // Read-only variant: the names CONTEXTTYPE_NAME and PARENT_NAME from FORM_F are shown
      // instead of ids, so type and parent are not posted as editable fields.
      print("<attr fieldtype=\"labelfield\" id=\"CONTEXTTYPE_NAME\" label=\"" + cTranslations[2][iLanguageIdx] + "\">");
      print("<content>");
      print("" + resolve("%CONTEXTTYPE_NAME%") + "");
      print("</content>");
      print("</attr>");
      print("</attrset>");
      print("<attrset>");
      print("<attr fieldtype=\"labelfield\" id=\"PARENT_NAME\" label=\"" + cTranslations[3][iLanguageIdx] + "\">");
      print("<content>");
      print("" + resolve("%PARENT_NAME%") + "");
      print("</content>");
      print("</attr>");
      print("</attrset>");
    }

    print("<attrset>");
    // The validate attribute allows the code to be empty or up to 20 characters long.
    print("<attr fieldtype=\"text\" id=\"CONTEXT_CODE\" label=\"" + cTranslations[4][iLanguageIdx] + "\" validate=\"length|0|20|bok\">");
    print("<content>");
    print("" + resolve("%CONTEXT_CODE%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");

    

    // SYSTEM contexts get no layout link. With a layout set, the link passes it to
    // admin.layouteditor together with the context id; without one, an add link passes only the
    // context id.
    if(!resolve("%CONTEXTTYPE_NAME%").equals("SYSTEM")) {
    print("<attrset>");
      if ( !resolve("%LAYOUT%").equals("")  )
      {
        print("<attr fieldtype=\"labelfield\" id=\"LAYOUT\" label=\"" + cTranslations[5][iLanguageIdx] + "\" detailscall=\"cheyenne?cddid=admin.layouteditor&amp;P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%") +"&amp;LAYOUT=" + resolve("%LAYOUT%") + "\" target=\"kpwindowb2\">");
        print("<content>");
        print("" + resolve("%LAYOUT%") + "");
        print("</content>");
        print("</attr>");
      } else {
        print("<attr fieldtype=\"labelfield\" id=\"LAYOUTADD\" label=\"" + cTranslations[5][iLanguageIdx] + "\" detailscall=\"cheyenne?cddid=admin.layouteditor&amp;P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%") +"\" target=\"kpwindowb2\">");
        print("<content>");
        print("Layout toevoegen");
        print("</content>");
        print("</attr>");
      }
    print("</attrset>");
  }


    // The default popups, the view attribute, the question table and the hidden ids are printed
    // only when FORM_F found a context. A new context is therefore saved first with only its name,
    // type, parent and code.
    if ( !resolve("%CONTEXT_ID%").equals("")  )
    {
      // Data and LISTVIEW contexts get one popup per non-data context type, named "<type
      // id>_DEFAULT", for example "7_DEFAULT". Each popup starts with an empty "-Geen-" entry,
      // then lists only those childcontext_nodata rows whose C_CONTEXTTYPE_ID equals the outer
      // row's D_CONTEXTTYPE_ID. SEL_CONTEXT_ID preselects the stored default.
      if ( resolve("%IS_DATA%").equals("1") || resolve("%CONTEXTTYPE_NAME%").equals("LISTVIEW") )
      {
        Loop lLoop86 = newLoop(); lLoop86.setOver("contexttypes_nodata");
        lLoop86.start();
        while (lLoop86.isTrue())    // Basis Loop
        {
          print("<attrset>");
          print("<attr fieldtype=\"popup\" id=\"" + resolve("%D_CONTEXTTYPE_ID%") + "_DEFAULT\" label=\"" + cTranslations[6][iLanguageIdx] + " " + resolve("%D_CONTEXTTYPE_NAME%") +"\">");
          print("<item value=\"\" label=\"-Geen-\">");
          print("</item>");
          Loop lLoop83 = newLoop(); lLoop83.setOver("childcontext_nodata");
          lLoop83.start();
          while (lLoop83.isTrue())    // Basis Loop
          {
            if ( resolve("%D_CONTEXTTYPE_ID%").equals(resolve("%C_CONTEXTTYPE_ID%")) )
            {
              print("<item value=\"" + resolve("%D_CONTEXT_ID%") + "\" label=\"" + resolve("%D_CONTEXT_NAME%") + "\">");
              print("</item>");
            }
          } lLoop83.finish();
          print("<content>");
          print("" + resolve("%SEL_CONTEXT_ID%") + "");
          print("</content>");
          print("</attr>");
          print("</attrset>");
        } lLoop86.finish();
      }
      // Data contexts choose their view attribute from their own listed questions, with an empty
      // first entry.
      if (resolve("%IS_DATA%").equals("1"))
      {
        print("<attrset>");
        print("<attr fieldtype=\"popup\" id=\"VIEW_ATTRIBUTE\" label=\"View attribute\">");
        print("<item value=\"\" label=\"-Geen-\">");
        print("</item>");
        Loop lLoop91 = newLoop(); lLoop91.setOver("questions");
        lLoop91.start();
        while (lLoop91.isTrue())    // Basis Loop
        {
          print("<item value=\"" + resolve("%QUESTION_ID%") + "\" label=\"" + resolve("%QUESTION_TEXT%") +"\">");
          print("</item>");
        } lLoop91.finish();
        print("<content>");
        print("" + resolve("%VIEW_ATTRIBUTE%") + "");
        print("</content>");
        print("</attr>");
        print("</attrset>");        
      }
      print("<attrset>");
      print("<attr fieldtype=\"thinstripe\" id=\"streep\" width=\"100%\">");
      print("</attr>");
      // One hidden P_CONTEXTTYPE_NODATA field per non-data type, so that submitSection can loop
      // over the type ids and read each "<id>_DEFAULT" field.
      Loop lLoop98 = newLoop(); lLoop98.setOver("contexttypes_nodata");
      lLoop98.start();
      while (lLoop98.isTrue())    // Basis Loop
      {
        print("<attr fieldtype=\"hidden\" id=\"P_CONTEXTTYPE_NODATA\">");
        print("<content>");
        print("" + resolve("%D_CONTEXTTYPE_ID%") + "");
        print("</content>");
        print("</attr>");
      } lLoop98.finish();
      print("</attrset>");
      print("<attrset>");
      // Question table with five translated headers and one empty header. Each row's value is its
      // question id, and each input id starts with that id, such as 42_TEXT, 42_DISPLAYTYPE,
      // 42_DEFAULT_VALUE, 42_MANDATORY and 42_UNIQUE; these are the names submitSection reads
      // back.
      print("<attr fieldtype=\"table_list\" id=\"QUESTION_ID\" width=\"100%\">");
      print("<header>");
      print("" + cTranslations[7][iLanguageIdx] + "");
      print("</header>");
      
      print("<header>");
      print("" + cTranslations[8][iLanguageIdx] + "");
      print("</header>");
      print("<header>");
      print("" + cTranslations[9][iLanguageIdx] + "");
      print("</header>");
      print("<header>");
      print("" + cTranslations[10][iLanguageIdx] + "");
      print("</header>");
      print("<header>");
      print("" + cTranslations[11][iLanguageIdx] + "" );
      print("</header>");
      print("<header>");
      print("</header>");
      
      Loop lLoop148 = newLoop(); lLoop148.setOver("questions");
      lLoop148.start();
      while (lLoop148.isTrue())    // Basis Loop
      {
        print("<item value=\"" + resolve("%QUESTION_ID%") + "\">");

        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"text\" nowrap=\"false\" id=\"" + resolve("%QUESTION_ID%") +"_TEXT\" class=\"input-xlarge\">");
        print("<content>");
        
        // Comment questions show the text read from their "comment_<id>" file instead of
        // QUESTION_TEXT. The check compares the row's type id text with %QT_COMMENT%.
        if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_COMMENT%")))
        {
          Loop lLoop117 = newLoop(); lLoop117.setOver("comment_" + resolve("%QUESTION_ID%") + "");
          lLoop117.start();
          while (lLoop117.isTrue())    // Basis Loop
          {
            print("" + resolve("%CONTENT%") + "");
          } lLoop117.finish();
        } else {
          
          print("" + resolve("%QUESTION_TEXT%") +"" );
        }
        print("</content>");
        print("</attr>");
        print("</label>");

        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"popup\" id=\"" + resolve("%QUESTION_ID%") + "_DISPLAYTYPE\" class=\"input-small\">");
        // The display popup for this row lists only the types stored for its question under
        // "<id>_displaytypes", with QUESTION_DISPLAY preselected.
        Loop lLoop122 = newLoop(); lLoop122.setOver("" + resolve("%QUESTION_ID%") + "_displaytypes");
        lLoop122.start();
        while (lLoop122.isTrue())    // Basis Loop
        {
          print("<item value=\"" + resolve("%DISPLAYTYPE_ID%") + "\" label=\"" + resolve("%DISPLAYTYPE_NAME%") + "\">");
          print("</item>");
        } lLoop122.finish();
        print("<content>");
        print("" + resolve("%QUESTION_DISPLAY%") + "");
        print("</content>");
        print("</attr>");
        print("</label>");

        print("<label attrset=\"true\">");
        // The default value is capped at 256 characters, matching the new-question field below.
        print("<attr fieldtype=\"text\" id=\"" + resolve("%QUESTION_ID%") +"_DEFAULT_VALUE\" maxlength=\"256\" class=\"input-small\">");
        print("<content>");
        print("" + resolve("%QUESTION_DEFAULT_VALUE%") + "");
        print("</content>");
        print("</attr>");
        print("</label>");

        print("<label attrset=\"true\">");
        // The checkbox posts 1 when ticked; submitSection wraps the value in nvl so that a null
        // result becomes 0.
        print("<attr fieldtype=\"checkbox\" id=\"" + resolve("%QUESTION_ID%") +"_MANDATORY\">");
        print("<item value=\"1\" label=\" \">");
        print("</item>");
        print("<content>");
        print("" + resolve("%QUESTION_MANDATORY%") + "");
        print("</content>");
        print("</attr>");
        print("</label>");

        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"checkbox\" id=\"" + resolve("%QUESTION_ID%") +"_UNIQUE\">");
        print("<item value=\"1\" label=\" \">");
        print("</item>");
        print("<content>");
        print("" + resolve("%QUESTION_UNIQUE%") + "");
        print("</content>");
        print("</attr>");
        
        print("</label>");

        // The row order is compared as text with the window min and max. The last row gets an
        // empty label instead of the down arrow and the first row an empty label instead of the up
        // arrow, which keeps the columns aligned. The arrows post question_down or question_up for
        // this row.
        if ( !resolve("%MAX_ORDER%").equals(resolve("%QUESTION_DISPLAY_ORDER%")) )
        {
          print("<label width=\"16px\" details_sub_call=\"question_down\" linkclass=\"icon-arrow-down\">");
          print("</label>");
        } else {
          print("<label>");
          print("</label>");
        }
        if ( !resolve("%MIN_ORDER%").equals(resolve("%QUESTION_DISPLAY_ORDER%")) )
        {
          print("<label width=\"16px\" details_sub_call=\"question_up\" linkclass=\"icon-arrow-up\">");
          print("</label>");
        } else {
          print("<label>");
          print("</label>");
        }
        // Opens xam.question_edit for this question in the overlay window.
        print("<label width=\"16px\" detailscall=\"" + resolve("%DD_URL%") +"=xam.question_edit&amp;P_QUESTION_ID=" + resolve("%QUESTION_ID%") +"\" target=\"kpwindowoverlay\" linkclass=\"icon-pencil\" tooltip=\"" + cTranslations[12][iLanguageIdx] + "\">");
        print("</label>");
        // Set questions get a link for defining their members. single_sel_q questions get a
        // mapping link that also passes the context id, and other types get an empty label.
        if ( resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_SET%")) )
        {
          print("<label width=\"16px\" detailscall=\"" + resolve("%DD_URL%") +"=xam.question_define_set&amp;P_QUESTION_ID=" + resolve("%QUESTION_ID%") +"\" target=\"kpwindowoverlay\" linkclass=\"icon-list\">");
          print("</label>");
        }
        if ( resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_SINGLE_SEL_Q%")) )
        {
          print("<label width=\"16px\" detailscall=\"" + resolve("%DD_URL%") +"=xam.question_define_mapping&amp;P_QUESTION_ID=" + resolve("%QUESTION_ID%") +"&amp;P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%") +"\" target=\"kpwindowoverlay\" linkclass=\"icon-list\">");
          print("</label>");
        } else {
        	print("<label>");
            print("</label>");
        }
        // Posts question_delete for this row; submitSection passes the row's question id to
        // xam_context_questiondelete.
        print("<label width=\"16px\" details_sub_call=\"question_delete\" linkclass=\"icon-trash\" tooltip=\"" + cTranslations[13][iLanguageIdx] + "\">");
        print("</label>");

        print("</item>");
      } lLoop148.finish();
      // The last row, with value 0, adds questions. DATA contexts get the free combobox
      // NEW_QUESTION over "allquestions", plus inputs for the new question's display type,
      // default, mandatory and unique. Each entry is labelled with the question text followed by
      // its form name in parentheses.
      if (resolve("%CONTEXTTYPE_NAME%").equals("DATA"))
      {
        print("<item value=\"0\">");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"combobox\" id=\"NEW_QUESTION\" noarrow=\"true\">");
        print("<item value=\"\" label=\"\">");
        print("</item>");
        Loop lLoop154 = newLoop(); lLoop154.setOver("allquestions");
        lLoop154.start();
        while (lLoop154.isTrue())    // Basis Loop
        {
          print("<item value=\"" + resolve("%QUESTION_ID%") + "\" label=\"" + resolve("%QUESTION_TEXT%") + " (" + resolve("%Q_FORM_NAME%") + ")\">");
          print("</item>");
        } lLoop154.finish();
        print("</attr>");
        print("</label>");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"popup\" id=\"NEW_DISPLAYTYPE\" class=\"input-xlarge\">");
        
        // Every display type except DynamicLabel's is offered, grouped by question type id;
        // submitSection derives the new question's type from the one chosen.
        Loop lLoop158 = newLoop(); lLoop158.setOver("alldisplaytypes");
        lLoop158.start();
        while (lLoop158.isTrue())    // Basis Loop
        {
          print("<item value=\"" + resolve("%DISPLAYTYPE_ID%") + "\" label=\"" + resolve("%DISPLAYTYPE_NAME%") + "\">");
          print("</item>");
        } lLoop158.finish();
        print("</attr>");
        print("</label>");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"text\" id=\"NEW_DEFAULT_VALUE\" maxlength=\"256\" class=\"input-small\">");
        print("<content>");
        print("</content>");
        print("</attr>");
        print("</label>");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"checkbox\" id=\"NEW_MANDATORY\">");
        print("<item value=\"1\" label=\" \">");
        print("</item>");
        print("</attr>");
        print("</label>");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"checkbox\" id=\"NEW_UNIQUE\">");
        print("<item value=\"1\" label=\" \">");
        print("</item>");
        print("</attr>");
        
        print("</label>");
        print("<label>");
        print("</label>");
        

        print("<label>");
        print("</label>");

        print("<label>");
        print("</label>");
        print("<label width=\"16px\" details_sub_call=\"addquestion\" linkclass=\"icon-plus\">");
        print("</label>");
        print("</item>");
      } else {
        // Other context types can only reuse an existing question through DATA_QUESTION. The empty
        // labels fill the remaining columns so that the plus icon stays in the last one.
        print("<item value=\"0\">");
        print("<label attrset=\"true\">");
        print("<attr fieldtype=\"filteringselect\" id=\"DATA_QUESTION\" noarrow=\"false\">");
        print("<item value=\"\" label=\"\">");
        print("</item>");
        Loop lLoop177 = newLoop(); lLoop177.setOver("allquestions");
        lLoop177.start();
        while (lLoop177.isTrue())    // Basis Loop
        {
          print("<item value=\"" + resolve("%QUESTION_ID%") + "\" label=\"" + resolve("%QUESTION_TEXT%") + " (" + resolve("%Q_FORM_NAME%") + ")\">");
          print("</item>");
        } lLoop177.finish();
        print("</attr>");
        print("</label>");


        print("<label>");
        print("</label>");

        print("<label>");
        print("</label>");

        print("<label>");
        print("</label>");
        print("<label>");
        print("</label>");


        print("<label>");
        print("</label>");

        print("<label>");
        print("</label>");

        print("<label>");
        print("</label>");
        print("<label width=\"16px\" details_sub_call=\"addquestion\" linkclass=\"icon-plus\">");
        print("</label>");
        print("</item>");
      }
      print("</attr>");
      // One hidden QUESTION_IDS field per listed question; submitSection loops over them to save
      // each row's inputs.
      Loop lLoop189 = newLoop(); lLoop189.setOver("questions");
      lLoop189.start();
      while (lLoop189.isTrue())    // Basis Loop
      {
        print("<attr fieldtype=\"hidden\" id=\"QUESTION_IDS\">");
        print("<content>");
        print("" + resolve("%QUESTION_ID%") + "");
        print("</content>");
        print("</attr>");
      } lLoop189.finish();
      // Sends the context id back with the post, so that the submit steps bind the same
      // P_CONTEXT_ID.
      print("<attr fieldtype=\"hidden\" id=\"P_CONTEXT_ID\">");
      print("<content>");
      print("" + resolve("%P_CONTEXT_ID%") + "");
      print("</content>");
      print("</attr>");
      print("</attrset>");
    }

    print("<attrset>");
    // save submits the form; sync asks for confirmation first and triggers the intake update in
    // submitSection; cancel goes to xam.context_list.
    print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"" + cTranslations[14][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") +"\">");
    print("</attr>");
    print("<attr fieldtype=\"confirm_button\" id=\"sync\" button_label=\"" + cTranslations[15][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") +"\">");
    print("</attr>");
    print("<attr fieldtype=\"hard_url_button\" id=\"cancel\" button_label=\"" + cTranslations[16][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") +"\">");
    print("<content>");
    print("" + resolve("%DD_URL%") + "=xam.context_list");
    print("</content>");
    print("</attr>");
    print("</attrset>");

    print("</diag>");
  }

  //----------------------------------------------------------------------------
  //                    S U B M I T S E C T I O N
  //----------------------------------------------------------------------------
  protected void submitSection()
  {
    // Same gate again, so no write below runs for a role that is not listed.
    iAuthRoles = getAnnotation("role"); 
    if (iAuthRoles!=null) 
    { 
      String lRole = getRole(); 
      log4j.info("Current role: "+getRole()); 
      log4j.info("Required roles: "+iAuthRoles); 
      if (lRole==null ||  lRole.equals("")) 
      { 
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found..."); 
      } else if (!(","+iAuthRoles+",").contains(","+lRole+",")) { 
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue"); 
      } 
     }
    // Needed for the success message that the final redirect passes in FEEDBACK_OK.
    iLanguageIdx = getLanguageIdx(cLanguages);
    // The type id lookups are repeated under "questiontypes_s", eleven this time without
    // autonumber and file_q; the steps below compare against QT_COMMENT and bind it.
    Sql lSql200 = newSql(); lSql200.setId("questiontypes_s");
    lSql200.start();
    lSql200.append ("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
    lSql200.finish();
    Sql lSql201 = newSql(); lSql201.setId("questiontypes_s");
    lSql201.start();
    lSql201.append ("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
    lSql201.finish();
    Sql lSql202 = newSql(); lSql202.setId("questiontypes_s");
    lSql202.start();
    lSql202.append ("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
    lSql202.finish();
    Sql lSql203 = newSql(); lSql203.setId("questiontypes_s");
    lSql203.start();
    lSql203.append ("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
    lSql203.finish();

    Sql lSql204 = newSql(); lSql204.setId("questiontypes_s");
    lSql204.start();
    lSql204.append ("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
    lSql204.finish();
    Sql lSql205 = newSql(); lSql205.setId("questiontypes_s");
    lSql205.start();
    lSql205.append ("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
    lSql205.finish();
    Sql lSql206 = newSql(); lSql206.setId("questiontypes_s");
    lSql206.start();
    lSql206.append ("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
    lSql206.finish();
    Sql lSql207 = newSql(); lSql207.setId("questiontypes_s");
    lSql207.start();
    lSql207.append ("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
    lSql207.finish();
    Sql lSql208 = newSql(); lSql208.setId("questiontypes_s");
    lSql208.start();
    lSql208.append ("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
    lSql208.finish();
    Sql lSql209 = newSql(); lSql209.setId("questiontypes_s");
    lSql209.start();
    lSql209.append ("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
    lSql209.finish();
    Sql lSql210 = newSql(); lSql210.setId("questiontypes_s");
    lSql210.start();
    lSql210.append ("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
    lSql210.finish();

    // An empty P_CONTEXT_ID means a new context. Targets are matched as whole comma-delimited
    // words: getTarget() "save" is found in ",save,", while "sav" or a null target, which
    // concatenates as ",null,", is not.
    if ( resolve("%P_CONTEXT_ID%").equals("") )
    {
      if ( ",save,".contains("," + getTarget() + ",")  )
      {

        // Creates the context by calling context_addedit with null as its id. The function result
        // comes back numeric into P_CONTEXT_ID, and a second OUT parameter into P_RESULT.
        Sql lSql212 = newSql();
        lSql212.start();
        lSql212.addParameters ("P_CONTEXT_ID",InOutType.OUT,SqlOutType.NUM); 
        lSql212.append ("{ ? = call\n");
        lSql212.append (       "xam_contexts.context_addedit(\n");
        lSql212.append (          "null,\n");
        lSql212.addParameters (resolve("%PARENT_ID%",ESCAPING.NONE), InOutType.IN);
        lSql212.append (          "kp_util.sanatizenumber(?),\n");
        lSql212.addParameters (resolve("%CONTEXTTYPE_ID%",ESCAPING.NONE), InOutType.IN);
        lSql212.append (          "kp_util.sanatizenumber(?),\n");
        lSql212.addParameters (resolve("%CONTEXT_NAME%",ESCAPING.NONE), InOutType.IN);
        lSql212.append (          "?,\n");
        lSql212.addParameters (resolve("%CONTEXT_CODE%",ESCAPING.NONE), InOutType.IN);
        lSql212.append (          "?,\n");
        lSql212.addParameters (resolve("%LAYOUT%",ESCAPING.NONE), InOutType.IN);
        lSql212.append (          "?,\n");
        lSql212.addParameters (resolve("%VIEW_ATTRIBUTE%",ESCAPING.NONE), InOutType.IN);
        lSql212.append (          "kp_util.sanatizenumber(?),\n");
        lSql212.addParameters ("P_RESULT",InOutType.OUT,SqlOutType.NUM); 
        lSql212.append (          "?) }\n");
        lSql212.finish();
      }
      
        if ( ",save,".contains("," + getTarget() + ",")  )
        {
            // Runs after the create, so %P_CONTEXT_ID% already holds the new id; the new context's
            // ACL id is stored as ACL_ID.
            Sql lSql213 = newSql();
            lSql213.start();
            lSql213.addParameters (resolve("%P_CONTEXT_ID%",ESCAPING.NONE), InOutType.IN);
            lSql213.append ("SELECT acl_id ACL_ID FROM xam_context where context_id = kp_util.sanatizenumber(?)\n");
            lSql213.finish();
        }
        
        if ( ",save,".contains("," + getTarget() + ",")  )
        {
          // A new context goes straight to gen.acl_edit with the URL-escaped ACL id, and the
          // return skips every step below, including defaults, questions and the redirect back
          // here. For any target other than save, nothing is created and processing goes on with
          // an empty context id.
          Redirect lRedirect214 = newRedirect();
          lRedirect214.start();
          lRedirect214.append ("cddid=gen.acl_edit&P_ACL_ID=" + resolve("%ACL_ID%",Dialog.ESCAPING.URL) + ""    );
          lRedirect214.finish();
          return;
        }
    } else {
      if ( ",save,".contains("," + getTarget() + ",")  )
      {
        // Updates the context with the same call, passing the existing id first; the returned id
        // overwrites P_CONTEXT_ID.
        Sql lSql215 = newSql();
        lSql215.start();
        lSql215.addParameters ("P_CONTEXT_ID",InOutType.OUT,SqlOutType.NUM); 
        lSql215.append ("{ ? = call\n");
        lSql215.append (       "xam_contexts.context_addedit(\n");
        lSql215.addParameters (resolve("%P_CONTEXT_ID%",ESCAPING.NONE), InOutType.IN);
        lSql215.append (          "kp_util.sanatizenumber(?),\n");
        lSql215.addParameters (resolve("%PARENT_ID%",ESCAPING.NONE), InOutType.IN);
        lSql215.append (          "kp_util.sanatizenumber(?),\n");
        lSql215.addParameters (resolve("%CONTEXTTYPE_ID%",ESCAPING.NONE), InOutType.IN);
        lSql215.append (          "kp_util.sanatizenumber(?),\n");
        lSql215.addParameters (resolve("%CONTEXT_NAME%",ESCAPING.NONE), InOutType.IN);
        lSql215.append (          "?,\n");
        lSql215.addParameters (resolve("%CONTEXT_CODE%",ESCAPING.NONE), InOutType.IN);
        lSql215.append (          "?,\n");
        lSql215.addParameters (resolve("%LAYOUT%",ESCAPING.NONE), InOutType.IN);
        lSql215.append (          "?,\n");
        lSql215.addParameters (resolve("%VIEW_ATTRIBUTE%",ESCAPING.NONE), InOutType.IN);
        lSql215.append (          "kp_util.sanatizenumber(?),\n");
        lSql215.addParameters ("P_RESULT",InOutType.OUT,SqlOutType.NUM); 
        lSql215.append (          "?) }\n");
        lSql215.finish();
      }
    }
    // Stores the default context per non-data type for addquestion and save. Each pass binds the
    // context id, the current type id and the value of the field "<type id>_DEFAULT": with type 7,
    // the doubled % reads %7_DEFAULT%, the popup the dialog printed for that type.
    if ( !resolve("%P_CONTEXTTYPE_NODATA%").equals("")  )
    {
      Loop lLoop217 = newLoop(); lLoop217.setOver("P_CONTEXTTYPE_NODATA");
      lLoop217.start();
      while (lLoop217.isTrue())    // Basis Loop
      {
        if ( ",addquestion,save,".contains("," + getTarget() + ",")  )
        {
          Sql lSql216 = newSql();
          lSql216.start();
          lSql216.append ("select xam_contexts.default_addedit(\n");
          lSql216.addParameters (resolve("%P_CONTEXT_ID%",ESCAPING.NONE), InOutType.IN);
          lSql216.append (          "kp_util.sanatizenumber(?),\n");
          lSql216.addParameters (resolve("%P_CONTEXTTYPE_NODATA%",ESCAPING.NONE), InOutType.IN);
          lSql216.append (          "kp_util.sanatizenumber(?),\n");
          lSql216.addParameters (resolve("%%P_CONTEXTTYPE_NODATA%_DEFAULT%",ESCAPING.NONE), InOutType.IN);
          lSql216.append (           "kp_util.sanatizenumber(?)\n");
          lSql216.append ( ")\n");
          lSql216.finish();
        }
      } lLoop217.finish();
    }
    
    // Opzoeken van separator.
    if ( ",addquestion,save,".contains("," + getTarget() + ",")  )
    {
      // SEPARATOR_ID is the display type whose code is 'separator'. It is fetched before the
      // branch below, which tests whether the new row asked for that display type.
      Sql lSql218 = newSql();
      lSql218.start();
      lSql218.append ("select displaytype_id SEPARATOR_ID from xam_displaytype where displaytype_code = 'separator'\n");
      lSql218.finish();
    }
    // There are three ways to add a question, tested in this order: the separator display type, an
    // existing question through DATA_QUESTION, or the NEW_QUESTION combobox. Only the first that
    // matches runs.
    if ( resolve("%NEW_DISPLAYTYPE%").equals(resolve("%SEPARATOR_ID%")) )
    {
      if ( ",addquestion,save,".contains("," + getTarget() + ",")  )
      {
        // Takes the lowest-numbered question named 'separator' that is not yet attached to this
        // context, so one context can hold several separators, each a separate question.
        Sql lSql219 = newSql();
        lSql219.start();
        lSql219.append ("select min(question_id) separator_question_id from xam_question q\n");
        lSql219.append ("where question_name = 'separator'\n");
        lSql219.addParameters (resolve("%P_CONTEXT_ID%",ESCAPING.NONE), InOutType.IN);
        lSql219.append ("and not exists (select 1 from xam_context_question cq where cq.context_id = kp_util.sanatizenumber(?) and cq.question_id = q.question_id)\n");
        lSql219.finish();
      }
      // Evt. nog de question maken de eerste keer.
      if ( resolve("%SEPARATOR_QUESTION_ID%").equals("") && ",addquestion,save,".contains("," + getTarget() + ",")  )
      {
        // Runs when the lookup gave no id. It creates a comment-type question named 'separator',
        // and its new id is written back into SEPARATOR_QUESTION_ID through the OUT parameter.
        Sql lSql220 = newSql();
        lSql220.start();
        lSql220.addParameters ("SEPARATOR_QUESTION_ID",InOutType.OUT,SqlOutType.NUM); 
        lSql220.append ("{ ? = call\n");
        lSql220.append (       "xam_questions.questionaddedit(\n");
        lSql220.append (          "null,\n");
        lSql220.append (          "null,\n");
        lSql220.append (          "'',\n");
        lSql220.append (          "'separator',\n");
        lSql220.addParameters (resolve("%QT_COMMENT%",ESCAPING.NONE), InOutType.IN);
        lSql220.append (          "kp_util.sanatizenumber(?),\n");
        lSql220.append (          "'',\n");
        lSql220.append (          "null,\n");
        lSql220.append (          "null,\n");
        lSql220.append (          "null,\n");
        lSql220.addParameters ("P_RESULT",InOutType.OUT,SqlOutType.NUM); 
        lSql220.append (          "?) }\n");
        lSql220.finish();
      }
      if ( ",addquestion,save,".contains("," + getTarget() + ",")  )
      {
        // Attaches the separator question with the separator display type. The other arguments are
        // null except for a 0 from to_number('0').
        Sql lSql221 = newSql();
        lSql221.start();
        lSql221.append ("select xam_contexts.context_question_attach(\n");
        lSql221.addParameters (resolve("%P_CONTEXT_ID%",ESCAPING.NONE), InOutType.IN);
        lSql221.append (          "kp_util.sanatizenumber(?),\n");
        lSql221.addParameters (resolve("%SEPARATOR_QUESTION_ID%",ESCAPING.NONE), InOutType.IN);
        lSql221.append (          "kp_util.sanatizenumber(?),\n");
        lSql221.addParameters (resolve("%SEPARATOR_ID%",ESCAPING.NONE), InOutType.IN);
        lSql221.append (          "kp_util.sanatizenumber(?),\n");
        lSql221.append (          "null,\n");
        lSql221.append (          "null,\n");
        lSql221.append (          "to_number('0'),\n");
        lSql221.append (          "null,\n");
        lSql221.append (          "null\n");
        lSql221.append (          ");\n");
        lSql221.finish();
      }

    } else if ( !resolve("%DATA_QUESTION%").equals("") && !resolve("%DATA_QUESTION%").equals("null") ) {
      if (",addquestion,save,".contains("," + getTarget() + ",")) 
      {
        // Reuses a DATA question. Its display type on a DATA context is looked up into
        // DATA_DISPLAYTYPE_ID, so that the attachment here starts with the same display. Both an
        // empty value and the text "null" count as no choice.
        Sql lSql800 = newSql();
        lSql800.start();
        lSql800.append("select displaytype_id DATA_DISPLAYTYPE_ID\n");
        lSql800.append("from xam_context_question cq, xam_context c, xam_contexttype ct\n");
        lSql800.append("where cq.context_id = c.context_id\n");
        lSql800.append("and c.contexttype_id = ct.contexttype_id\n");
        lSql800.addParameters(resolve("%DATA_QUESTION%", ESCAPING.NONE), InOutType.IN);
        lSql800.append("and cq.question_id = kp_util.sanatizenumber(?)\n");        
        lSql800.append("and ct.contexttype_name = 'DATA'\n");
        lSql800.finish();
      }
      
      if ( ",addquestion,save,".contains("," + getTarget() + ",")  )
      {
        // Attaches the chosen question with the display type just found; the other arguments are
        // the same as in the separator attach.
        Sql lSql222 = newSql();
        lSql222.start();
        lSql222.append ("select xam_contexts.context_question_attach(\n");
        lSql222.addParameters (resolve("%P_CONTEXT_ID%",ESCAPING.NONE), InOutType.IN);
        lSql222.append (          "kp_util.sanatizenumber(?),\n");
        lSql222.addParameters (resolve("%DATA_QUESTION%",ESCAPING.NONE), InOutType.IN);
        lSql222.append (          "kp_util.sanatizenumber(?),\n");
        lSql222.addParameters (resolve("%DATA_DISPLAYTYPE_ID%",ESCAPING.NONE), InOutType.IN);
        lSql222.append (          "kp_util.sanatizenumber(?),\n");
        lSql222.append (          "null,\n");
        lSql222.append (          "null,\n");
        lSql222.append (          "to_number('0'),\n");
        lSql222.append (          "null,\n");
        lSql222.append (          "null\n");
        lSql222.append (          ");\n");
        lSql222.finish();
      }
    } else if ( !resolve("%NEW_QUESTION%").equals("") ) {
      // When %NEW_QUESTION_id% holds a value other than empty or "null", that existing question is
      // attached, passing null where the other attach calls pass a display type. Otherwise, if a
      // display type was chosen, a new question is created from the typed NEW_QUESTION.
      if ( !resolve("%NEW_QUESTION_id%").equals("") && !resolve("%NEW_QUESTION_id%").equals("null")  )
      {
        if ( ",addquestion,save,".contains("," + getTarget() + ",")  )
        {
          Sql lSql223 = newSql();
          lSql223.start();
          lSql223.append ("select xam_contexts.context_question_attach(\n");
          lSql223.addParameters (resolve("%P_CONTEXT_ID%",ESCAPING.NONE), InOutType.IN);
          lSql223.append (          "kp_util.sanatizenumber(?),\n");
          lSql223.addParameters (resolve("%NEW_QUESTION_id%",ESCAPING.NONE), InOutType.IN);
          lSql223.append (          "kp_util.sanatizenumber(?),\n");
          lSql223.append (          "null,\n");
          lSql223.append (          "null,\n");
          lSql223.append (          "null,\n");
          lSql223.append (          "to_number('0'),\n");
          lSql223.append (          "null,\n");
          lSql223.append (          "null\n");
          lSql223.append (          ");\n");
          lSql223.finish();
        }

      } else if ( !resolve("%NEW_DISPLAYTYPE%").equals("") ) {
        // Eerst Questiontype ophalen
        if ( ",addquestion,save,".contains("," + getTarget() + ",")  )
        {
          // Gets the question type of the chosen display type into QUESTIONTYPE_ID, which the
          // create call and the comment check below both read.
          Sql lSql224 = newSql();
          lSql224.start();
          lSql224.addParameters (resolve("%NEW_DISPLAYTYPE%",ESCAPING.NONE), InOutType.IN);
          lSql224.append ("select QUESTIONTYPE_ID from xam_displaytype where displaytype_id = kp_util.sanatizenumber(?)\n");
          lSql224.finish();
        }

        if ( ",addquestion,save,".contains("," + getTarget() + ",")  )
        {
          // Binds, in order, the type id, the comment type id and the text for "case when ? != ?
          // then ? END". The question text is therefore NEW_QUESTION, except for comment
          // questions, where the CASE has no ELSE and gives NULL; type 4 with comment type 8 keeps
          // the text, while type 8 gives NULL. NEW_QUESTION is bound again for the next argument,
          // then the type id, and the new id comes back as P_NEW_ID.
          Sql lSql225 = newSql();
          lSql225.start();
          lSql225.addParameters ("P_NEW_ID",InOutType.OUT,SqlOutType.NUM); 
          lSql225.append ("{ ? = call\n");
          lSql225.append (       "xam_questions.questionaddedit(\n");
          lSql225.append (          "null,\n");
          lSql225.addParameters (resolve("%QUESTIONTYPE_ID%",ESCAPING.NONE), InOutType.IN);
          lSql225.addParameters (resolve("%QT_COMMENT%",ESCAPING.NONE), InOutType.IN);
          lSql225.addParameters (resolve("%NEW_QUESTION%",ESCAPING.NONE), InOutType.IN);
          lSql225.append (          "case when ? != ? then ? END,\n");
          lSql225.append (          "'',\n");
          lSql225.addParameters (resolve("%NEW_QUESTION%",ESCAPING.NONE), InOutType.IN);
          lSql225.append (          "?,\n");
          lSql225.addParameters (resolve("%QUESTIONTYPE_ID%",ESCAPING.NONE), InOutType.IN);
          lSql225.append (          "kp_util.sanatizenumber(?),\n");
          lSql225.append (          "'',\n");
          lSql225.append (          "null,\n");
          lSql225.append (          "null,\n");
          lSql225.append (          "null,\n");
          lSql225.addParameters ("P_RESULT",InOutType.OUT,SqlOutType.NUM); 
          lSql225.append (          "?) }\n");
          lSql225.finish();
        }

        // Comment questions keep their text in the file "comment_<P_NEW_ID>" instead of in the
        // database; the load section reads such files back.
        if ( resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_COMMENT%"))  )
        {
          if ( ",addquestion,save,".contains("," + getTarget() + ",")  )
          {
            Textfile lTextfile226 = newTextfile(); lTextfile226.setFilename("comment_" + resolve("%P_NEW_ID%",ESCAPING.NONE) + "");
            lTextfile226.setAction("save");
            lTextfile226.start();
            lTextfile226.setData("" + resolve("%NEW_QUESTION%",ESCAPING.NONE) + "");
            lTextfile226.finish();
          }
        }

        if ( ",addquestion,save,".contains("," + getTarget() + ",")  )
        {
          // Attaches the new question with the chosen display type and default value. The
          // mandatory and unique values fall back to 0 through nvl when kp_util.sanatizenumber
          // yields null.
          Sql lSql227 = newSql();
          lSql227.start();
          lSql227.append ("select xam_contexts.context_question_attach(\n");
          lSql227.addParameters (resolve("%P_CONTEXT_ID%",ESCAPING.NONE), InOutType.IN);
          lSql227.append (          "kp_util.sanatizenumber(?),\n");
          lSql227.addParameters (resolve("%P_NEW_ID%",ESCAPING.NONE), InOutType.IN);
          lSql227.append (          "kp_util.sanatizenumber(?),\n");
          lSql227.addParameters (resolve("%NEW_DISPLAYTYPE%",ESCAPING.NONE), InOutType.IN);
          lSql227.append (          "kp_util.sanatizenumber(?),\n");
          lSql227.append (          "null,\n");
          lSql227.addParameters (resolve("%NEW_DEFAULT_VALUE%",ESCAPING.NONE), InOutType.IN);
          lSql227.append (          "?,\n");
          lSql227.addParameters (resolve("%NEW_MANDATORY%",ESCAPING.NONE), InOutType.IN);
          lSql227.append (          "nvl(kp_util.sanatizenumber(?),to_number('0')),\n");
          lSql227.append (          "null,\n");
          lSql227.append (          "null,\n");
          lSql227.addParameters (resolve("%NEW_UNIQUE%",ESCAPING.NONE), InOutType.IN);
          lSql227.append (          "nvl(kp_util.sanatizenumber(?),to_number('0'))\n");
          lSql227.append (          ");\n");
          lSql227.finish();
        }
      }
    }

    // Saves the existing rows. For each posted QUESTION_IDS value, the inputs named after that id
    // are written; for 42, these are 42_DISPLAYTYPE, 42_DEFAULT_VALUE, 42_MANDATORY and 42_UNIQUE.
    if ( !resolve("%QUESTION_IDS%").equals("")  )
    {
      if ( ",save,".contains("," + getTarget() + ",")  )
      {
        Loop lLoop232 = newLoop(); lLoop232.setOver("QUESTION_IDS");
        lLoop232.start();
        while (lLoop232.isTrue())    // Basis Loop
        {
          if ( ",save,".contains("," + getTarget() + ",")  )
          {
            Sql lSql228 = newSql();
            lSql228.start();
            lSql228.append ("UPDATE XAM_CONTEXT_QUESTION SET\n");
            lSql228.addParameters (resolve("%%QUESTION_IDS%_DISPLAYTYPE%",ESCAPING.NONE), InOutType.IN);
            lSql228.append (          "DISPLAYTYPE_ID = kp_util.sanatizenumber(?),\n");
            lSql228.addParameters (resolve("%%QUESTION_IDS%_DEFAULT_VALUE%",ESCAPING.NONE), InOutType.IN);
            lSql228.append (          "DEFAULT_VALUE = ?,\n");
            lSql228.addParameters (resolve("%%QUESTION_IDS%_MANDATORY%",ESCAPING.NONE), InOutType.IN);
            lSql228.append (          "MANDATORY = nvl(kp_util.sanatizenumber(?),to_number('0')),\n");
            lSql228.addParameters (resolve("%%QUESTION_IDS%_UNIQUE%",ESCAPING.NONE), InOutType.IN);
            lSql228.append (           "QUNIQUE = nvl(kp_util.sanatizenumber(?),to_number('0'))\n");
            lSql228.addParameters (resolve("%P_CONTEXT_ID%",ESCAPING.NONE), InOutType.IN);
            lSql228.append ("WHERE CONTEXT_ID= kp_util.sanatizenumber(?)\n");
            lSql228.addParameters (resolve("%QUESTION_IDS%",ESCAPING.NONE), InOutType.IN);
            lSql228.append ("AND QUESTION_ID=kp_util.sanatizenumber(?)\n");
            lSql228.finish();
          }
          // A non-empty text field is saved according to the question's type. The type id is
          // fetched per question before the comparison, so each comparison uses that question's
          // own type: comment questions write the file "comment_<id>", and the others update
          // QUESTION_TEXT.
          if ( !resolve("%%QUESTION_IDS%_TEXT%").equals("")  )
          {
            if ( ",save,".contains("," + getTarget() + ",")  )
            {
              Sql lSql229 = newSql();
              lSql229.start();
              lSql229.addParameters (resolve("%QUESTION_IDS%",ESCAPING.NONE), InOutType.IN);
              lSql229.append ("select questiontype_id from xam_question where question_id = kp_util.sanatizenumber(?)\n");
              lSql229.finish();
            }

            if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_COMMENT%"))  )
            {

              if ( ",save,".contains("," + getTarget() + ",")  )
              {
                Textfile lTextfile230 = newTextfile(); lTextfile230.setFilename("comment_" + resolve("%QUESTION_IDS%",ESCAPING.NONE) + "");
                lTextfile230.setAction("save");
                lTextfile230.start();
                lTextfile230.setData("" + resolve("%%QUESTION_IDS%_TEXT%",ESCAPING.NONE) + "");
                lTextfile230.finish();
              }
            } else {
              if ( ",save,".contains("," + getTarget() + ",")  )
              {
                Sql lSql231 = newSql();
                lSql231.start();
                lSql231.addParameters (resolve("%%QUESTION_IDS%_TEXT%",ESCAPING.NONE), InOutType.IN);
                lSql231.append ("UPDATE XAM_QUESTION SET QUESTION_TEXT = ?\n");
                lSql231.addParameters (resolve("%QUESTION_IDS%",ESCAPING.NONE), InOutType.IN);
                lSql231.append ("WHERE QUESTION_ID=kp_util.sanatizenumber(?)\n");
                lSql231.finish();
              }
            }
          }
        } lLoop232.finish();
      }
    }
    // The delete function's numeric result goes into P_RESULT. QUESTION_ID is the value of the
    // clicked table row.
    if ( ",question_delete,".contains("," + getTarget() + ",")  )
    {
      Sql lSql233 = newSql();
      lSql233.start();
      lSql233.addParameters ("P_RESULT",InOutType.OUT,SqlOutType.NUM); 
      lSql233.addParameters (resolve("%P_CONTEXT_ID%",ESCAPING.NONE), InOutType.IN);
      lSql233.addParameters (resolve("%QUESTION_ID%",ESCAPING.NONE), InOutType.IN);
      lSql233.append ("{ ? = CALL xam_context_questiondelete(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?)) }\n");
      lSql233.finish();
    }

    if ( ",question_up,question_down,".contains("," + getTarget() + ",")  )
    {
      // MOVE_ORDER is the current display_order of the clicked question, and the neighbour lookups
      // below compare against it.
      Sql lSql234 = newSql();
      lSql234.start();
      lSql234.append ("select DISPLAY_ORDER MOVE_ORDER from xam_context_question\n");
      lSql234.addParameters (resolve("%P_CONTEXT_ID%",ESCAPING.NONE), InOutType.IN);
      lSql234.append ("where context_id = kp_util.sanatizenumber(?)\n");
      lSql234.addParameters (resolve("%QUESTION_ID%",ESCAPING.NONE), InOutType.IN);
      lSql234.append ("and question_id = kp_util.sanatizenumber(?)\n");
      lSql234.finish();
    }



    // Ophalen welke question hierboven hangt
    if ( ",question_up,".contains("," + getTarget() + ",")  )
    {
      // For a move up, the neighbour is the row with the highest display_order below MOVE_ORDER.
      Sql lSql235 = newSql();
      lSql235.start();
      lSql235.append ("select question_id MOVE_QUESTION from xam_context_question\n");
      lSql235.addParameters (resolve("%P_CONTEXT_ID%",ESCAPING.NONE), InOutType.IN);
      lSql235.append ("where context_id = kp_util.sanatizenumber(?)\n");
      lSql235.addParameters (resolve("%MOVE_ORDER%",ESCAPING.NONE), InOutType.IN);
      lSql235.append ("and display_order < kp_util.sanatizenumber(?)\n");
      lSql235.append ("order by display_order desc\n");
      lSql235.append ("limit 1\n");
      lSql235.finish();
    }

    if ( ",question_up,".contains("," + getTarget() + ",")  )
    {
      // The clicked question's order drops by one and the neighbour's rises by one. Rows whose
      // set_id equals either question id shift by the same step, so set members follow their set.
      // With A at 3 and B at 4, clicking B up makes B 3 and A 4.
      Sql lSql236 = newSql();
      lSql236.start();
      lSql236.addParameters (resolve("%P_CONTEXT_ID%",ESCAPING.NONE), InOutType.IN);
      lSql236.addParameters (resolve("%QUESTION_ID%",ESCAPING.NONE), InOutType.IN);
      lSql236.append ("update xam_context_question set display_order = display_order-1 where context_id = kp_util.sanatizenumber(?) and question_id = kp_util.sanatizenumber(?)\n");
      lSql236.finish();
    }

    if ( ",question_up,".contains("," + getTarget() + ",")  )
    {
      Sql lSql237 = newSql();
      lSql237.start();
      lSql237.addParameters (resolve("%P_CONTEXT_ID%",ESCAPING.NONE), InOutType.IN);
      lSql237.addParameters (resolve("%QUESTION_ID%",ESCAPING.NONE), InOutType.IN);
      lSql237.append ("update xam_context_question set display_order = display_order-1 where context_id = kp_util.sanatizenumber(?) and set_id = kp_util.sanatizenumber(?)\n");
      lSql237.finish();
    }

    if ( ",question_up,".contains("," + getTarget() + ",")  )
    {
      Sql lSql238 = newSql();
      lSql238.start();
      lSql238.addParameters (resolve("%P_CONTEXT_ID%",ESCAPING.NONE), InOutType.IN);
      lSql238.addParameters (resolve("%MOVE_QUESTION%",ESCAPING.NONE), InOutType.IN);
      lSql238.append ("update xam_context_question set display_order = display_order+1 where context_id = kp_util.sanatizenumber(?) and question_id = kp_util.sanatizenumber(?)\n");
      lSql238.finish();
    }

    if ( ",question_up,".contains("," + getTarget() + ",")  )
    {
      Sql lSql239 = newSql();
      lSql239.start();
      lSql239.addParameters (resolve("%P_CONTEXT_ID%",ESCAPING.NONE), InOutType.IN);
      lSql239.addParameters (resolve("%MOVE_QUESTION%",ESCAPING.NONE), InOutType.IN);
      lSql239.append ("update xam_context_question set display_order = display_order+1 where context_id = kp_util.sanatizenumber(?) and set_id = kp_util.sanatizenumber(?)\n");
      lSql239.finish();
    }

    // Ophalen welke question hieronder hangt
    if ( ",question_down,".contains("," + getTarget() + ",")  )
    {
      // A move down mirrors a move up: the neighbour is the next higher display_order, the clicked
      // question gets +1, the neighbour -1, and the set members of each shift alike.
      Sql lSql240 = newSql();
      lSql240.start();
      lSql240.append ("select question_id MOVE_QUESTION from xam_context_question\n");
      lSql240.addParameters (resolve("%P_CONTEXT_ID%",ESCAPING.NONE), InOutType.IN);
      lSql240.append ("where context_id = kp_util.sanatizenumber(?)\n");
      lSql240.addParameters (resolve("%MOVE_ORDER%",ESCAPING.NONE), InOutType.IN);
      lSql240.append ("and display_order > kp_util.sanatizenumber(?)\n");
      lSql240.append ("order by display_order\n");
      lSql240.append ("limit 1\n");
      lSql240.finish();
    }

    if ( ",question_down,".contains("," + getTarget() + ",")  )
    {
      Sql lSql241 = newSql();
      lSql241.start();
      lSql241.addParameters (resolve("%P_CONTEXT_ID%",ESCAPING.NONE), InOutType.IN);
      lSql241.addParameters (resolve("%QUESTION_ID%",ESCAPING.NONE), InOutType.IN);
      lSql241.append ("update xam_context_question set display_order = display_order+1 where context_id = kp_util.sanatizenumber(?) and question_id = kp_util.sanatizenumber(?)\n");
      lSql241.finish();
    }

    if ( ",question_down,".contains("," + getTarget() + ",")  )
    {
      Sql lSql242 = newSql();
      lSql242.start();
      lSql242.addParameters (resolve("%P_CONTEXT_ID%",ESCAPING.NONE), InOutType.IN);
      lSql242.addParameters (resolve("%QUESTION_ID%",ESCAPING.NONE), InOutType.IN);
      lSql242.append ("update xam_context_question set display_order = display_order+1 where context_id = kp_util.sanatizenumber(?) and set_id = kp_util.sanatizenumber(?)\n");
      lSql242.finish();
    }

    if ( ",question_down,".contains("," + getTarget() + ",")  )
    {
      Sql lSql243 = newSql();
      lSql243.start();
      lSql243.addParameters (resolve("%P_CONTEXT_ID%",ESCAPING.NONE), InOutType.IN);
      lSql243.addParameters (resolve("%MOVE_QUESTION%",ESCAPING.NONE), InOutType.IN);
      lSql243.append ("update xam_context_question set display_order = display_order-1 where context_id = kp_util.sanatizenumber(?) and question_id = kp_util.sanatizenumber(?)\n");
      lSql243.finish();
    }

    if ( ",question_down,".contains("," + getTarget() + ",")  )
    {
      Sql lSql244 = newSql();
      lSql244.start();
      lSql244.addParameters (resolve("%P_CONTEXT_ID%",ESCAPING.NONE), InOutType.IN);
      lSql244.addParameters (resolve("%MOVE_QUESTION%",ESCAPING.NONE), InOutType.IN);
      lSql244.append ("update xam_context_question set display_order = display_order-1 where context_id = kp_util.sanatizenumber(?) and set_id = kp_util.sanatizenumber(?)\n");
      lSql244.finish();
    }
    
    if (",sync,".contains("," + getTarget() + ",")) {
        // sync calls xam_intakes.updateintakesfromcontext for this context with 0 as its second
        // argument.
        Sql lSql245 = newSql();
        lSql245.start();
        lSql245.addParameters (resolve("%P_CONTEXT_ID%",ESCAPING.NONE), InOutType.IN);
        lSql245.append ("SELECT * FROM xam_intakes.updateintakesfromcontext(kp_util.sanatizenumber(?), 0);\n");
        lSql245.finish();
    }

    // Ophalen van de vragen in deze context in volgorde van weergave.
    Sql lSql246 = newSql();
    // Runs for every target that reaches this point, not only moves: it reads the top-level
    // question ids in display order as srt_question_id.
    lSql246.start();
    lSql246.append ("select question_id srt_question_id from xam_context_question\n");
    lSql246.addParameters (resolve("%P_CONTEXT_ID%",ESCAPING.NONE), InOutType.IN);
    lSql246.append ("where context_id = kp_util.sanatizenumber(?)\n");
    lSql246.append ("and set_id is null\n");
    lSql246.append ("order by display_order\n");
    lSql246.finish();

    // When that query gave a value, the value is bound as text, together with the context id, to
    // context_question_order.
    if ( !resolve("%srt_question_id%").equals("")  )
    {
      // Nogmaals sorteren.
      Sql lSql247 = newSql();
      lSql247.start();
      lSql247.addParameters (resolve("%P_CONTEXT_ID%",ESCAPING.NONE), InOutType.IN);
      lSql247.addParameters (resolve("%srt_question_id%",ESCAPING.NONE), InOutType.IN);
      lSql247.append ("select xam_contexts.context_question_order(kp_util.sanatizenumber(?), ?)\n");
      lSql247.finish();
    }

    // Returns to this dialog for the same context, with the message from row 17 of cTranslations
    // in FEEDBACK_OK, which the dialog prints above the form.
    Redirect lRedirect248 = newRedirect();
    lRedirect248.start();
    lRedirect248.append ("cddid=" + resolve("%cddid%",Dialog.ESCAPING.URL) + "&P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.URL) + "&FEEDBACK_OK=" + cTranslations[17][iLanguageIdx] + ""    );
    lRedirect248.finish();
  }

  /**
   * Slot 0 is null, then come nl and en, in the same order as the columns of each cTranslations
   * row.
   */
  private static final String[] cLanguages = {
    null, 
    "nl",
    "en"};
  /**
   * Each row holds a key, the Dutch text and the English text, and is read as
   * cTranslations[row][iLanguageIdx]. Rows 0 to 17 are addressed by index from the caption, field
   * labels, table headers, tooltips, buttons and the final message, so reordering rows changes
   * which text appears where.
   */
  private static final String[][] cTranslations = { 
    {
    "XAMContextAddEdit.cap", 
    "Context aanpassen", 
    ""}, 
    {
    "Name.sn",                      // Kolomnaam
    "Naam",                      // nl
    "Name"},                     // en
    {
    "XAMContexttype.lbl",                      // Kolomnaam
    "Contexttype",                      // nl
    ""},                     // en
    {
    "XAMContextParent.lbl",                      // Kolomnaam
    "Parent",                      // nl
    ""},                     // en
    {
    "XAMContextCode.lbl",                      // Kolomnaam
    "Code",                      // nl
    ""},                     // en
    {
    "XAMContextLayout.lbl",                      // Kolomnaam
    "Layout",                      // nl
    ""},                     // en
    {
    "Default",                      // Kolomnaam
    "Default",                      // nl
    "Default"},                     // en
    {
    "XAMQuestiontext.sn",                      // Kolomnaam
    "Formulering van de vraag",                      // nl
    "Formulate question"},                     // en
    {
    "XAMDislaytype.sn",                      // Kolomnaam
    "Type weergave",                      // nl
    "Display type"},                     // en
    {
    "XAMDefaultValue.sn",                      // Kolomnaam
    "Standaard waarde",                      // nl
    "Default value"},                     // en
    {
    "XAMMandatory.sn",                      // Kolomnaam
    "Verplicht",                      // nl
    "Mandatory"},                     // en
    {
    "XAMUnique.sn",                      // Kolomnaam
    "Uniek",                      // nl
    "Unique"},                     // en
    {
    "Edit.cmd",                      // Kolomnaam
    "Wijzig",                      // nl
    "Edit"},                     // en
    {
    "Delete.cmd",                      // Kolomnaam
    "Verwijder",                      // nl
    "Delete"},                     // en
    {
    "Save.cmd",                      // Kolomnaam
    "Opslaan",                      // nl
    "Save"},                     // en
    {
    "XAMSyncToOld.lbl",                      // Kolomnaam
    "Doorvoeren op bestaande data",                      // nl
    "Doorvoeren op bestaande data"},                     // en
    {
    "Cancel.cmd",                      // Kolomnaam
    "Annuleer",                      // nl
    "Cancel"},                     // en
    {
    "XAMFormAddEditSaved.msg",                      // Kolomnaam
    "Formulier opgeslagen",                      // nl
    "Formulier opgeslagen"}};                     // en
}
