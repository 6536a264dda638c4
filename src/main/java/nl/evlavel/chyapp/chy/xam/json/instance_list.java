/*
 * Builds a list of the instances of a data context as json-style markup, and stores edits and
 * deletions made to those instances. loadSection checks the caller's role, then resolves
 * navigation, contexts, permissions, column headers, the list rows, paging, links and a title into
 * dialog variables and named result sets. dialogSection prints from the "ext_header" and "list"
 * result sets and from variables that loadSection fills. submitSection deletes the posted deleted
 * rows and, for each posted instance, writes its answers to XAM_TMP_ANSWER under a transaction and
 * calls xam_process.process. All three share state only through resolve and Assign variables, so
 * each step relies on variables that earlier steps set.
 */
package nl.evlavel.chyapp.chy.xam.json;

import nl.veltetra.cheyenne.ChyStorageProvider.CheyenneHelper;
import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Keeps no list data in Java fields: every query result and every Assign becomes a dialog variable
 * or a named result set, which later steps read back through resolve("%NAME%") or through
 * Loop.setOver(id).
 */
public class instance_list extends Dialog {
  /**
   * Set from getLanguageIdx(cLanguages) at the start of each section.
   */
  private int iLanguageIdx;
  /**
   * Holds the comma-separated "role" annotation. When it is null, the role check at the start of
   * each section is skipped.
   */
  private String iAuthRoles;

  /**
   * Receives the current and required roles that each section logs before its role check.
   */
  private static Logger log4j = Log4jUtil.createLogger();

  /**
   * Initialization for this dialog.
   */
  protected void initialize() {
    setLegacyMode(false);
  }

  /**
   * Gathers the data for the instance list: navigation buttons, contexts,
   * permissions, headers, the list itself and paging information.
   */
  protected void loadSection() {
    // The role check runs at the start of each section and throws CheyenneAuthorizationException
    // before any query runs.
    iAuthRoles = getAnnotation("role");
    if(iAuthRoles != null){
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      // Wrapping both sides in commas makes the match whole-word. With required roles
      // "admin,editor", the role "editor" is found in ",admin,editor," and passes, while "edit"
      // looks for ",edit," and is rejected. An empty or null role is rejected first with its own
      // message.
      if(lRole == null || lRole.equals("")){
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else if(!("," + iAuthRoles + ",").contains("," + lRole + ",")){
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }

    // Looks up the index of the current language in cLanguages. Its null first entry gives a
    // lookup table of "nl" at 1 and "en" at 2.
    iLanguageIdx = getLanguageIdx(cLanguages);

    // Copies LOCK_LIB and EXTERNAL_USERMANAGEMENT into LOCK_LIB and LOCK_USERMANAGEMENT, with
    // "true" set as this Assign's default.
    Assign lAssign1 = newAssign();
    lAssign1.setDefault("true");
    lAssign1.start();
    lAssign1.assign("LOCK_LIB", ""+ resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + ""); //apply for js-library with locking logic?
    lAssign1.assign("LOCK_USERMANAGEMENT", ""+ resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");
    lAssign1.finish();

    // nav_btns
    Sql lSql2 = newSql();
    // The id "nav_btns" names the result set of buttons. Parameters bind to the ? marks in the
    // order addParameters is called, so each call sits just before the text line that holds its ?.
    lSql2.setId("nav_btns");
    
    lSql2.start();
    lSql2.append("select n.nav_id,\n");
    lSql2.append("nvl(nl.label,n.label) \"label\",\n");
    lSql2.append("n.context_id,\n");
    // Binds the first ?, the one in the replace on the next line. If it moved below the join
    // parameters, the url would receive the language code instead.
    lSql2.addParameters(resolve("%THIS_MEDEWERKER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql2.append("replace(n.url,'{THIS_MEDEWERKER_ID}',?) url,\n"); // some urls contain this variable. Resolve it.
    lSql2.append("ct.dialog,\n");
    // decode maps the type: OVBUTTON gives kpwindowoverlay, and every other type, which the where
    // clause limits to BUTTON, gives kpwindowb2.
    lSql2.append("decode(n.type,'OVBUTTON','kpwindowoverlay','kpwindowb2') diag_target\n");
    lSql2.append("from xam_navigation n\n");
    lSql2.append("left outer join xam_context c on c.context_id=n.context_id\n");
    lSql2.append("left outer join xam_contexttype ct on c.contexttype_id=ct.contexttype_id\n");
    lSql2.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    // nvl keeps the base label when no row exists for the current language.
    lSql2.append("left join xam_navigation_lang nl on nl.nav_id=n.nav_id and nl.lang=?\n");
    lSql2.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql2.append("where n.parent_id = kp_util.sanatizenumber(?) and n.type in ('BUTTON','OVBUTTON')\n");
    lSql2.addParameters(resolve("%THIS_GROUP_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    // && is the PostgreSQL array-overlap test. With THIS_GROUP_ID "3,7", a button whose roles are
    // {7,9} is listed and one with {4} is not.
    lSql2.append("and n.roles && (regexp_split_to_array(?, ',')::numeric[])\n");
    lSql2.append("order by n.nav_order\n");
    lSql2.finish();

    // default targets
    if (resolve("%cmode%").contains("overlay")) {
      // overlay target. Change all links relevant.
      Assign lAssign3 = newAssign();
      // Runs whenever cmode contains "overlay" anywhere. All five DEFAULT_TARGET_* variables
      // become kpwindowoverlay, and the OVERWRITE_DEFAULT_TARGET_* values in the else branch are
      // not consulted.
      lAssign3.start();
      lAssign3.assign("DEFAULT_TARGET_TOPCONTROLS", "kpwindowoverlay");
      lAssign3.finish();
      Assign lAssign4 = newAssign();
      lAssign4.start();
      lAssign4.assign("DEFAULT_TARGET_DIAGCONTROLS", "kpwindowoverlay");
      lAssign4.finish();
      Assign lAssign5 = newAssign();
      lAssign5.start();
      lAssign5.assign("DEFAULT_TARGET_LISTLINKS", "kpwindowoverlay");
      lAssign5.finish();
      Assign lAssign6 = newAssign();
      lAssign6.start();
      lAssign6.assign("DEFAULT_TARGET_LISTCONTROLS", "kpwindowoverlay");
      lAssign6.finish();
      Assign lAssign7 = newAssign();
      lAssign7.start();
      lAssign7.assign("DEFAULT_TARGET_MOREBUTTONS", "kpwindowoverlay");
      lAssign7.finish();
    } else {
      // standard target (option to overwrite)
      Assign lAssign8 = newAssign();
      // Each of the five Assigns carries the current DEFAULT_TARGET_* value as its default and
      // assigns the matching OVERWRITE_DEFAULT_TARGET_* value. The same pattern repeats for top
      // controls, dialog controls, list links, list controls and more-buttons.
      lAssign8.setDefault("" + resolve("%DEFAULT_TARGET_TOPCONTROLS%", Dialog.ESCAPING.NONE) + "");
      lAssign8.start();
      lAssign8.assign("DEFAULT_TARGET_TOPCONTROLS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_TOPCONTROLS%", Dialog.ESCAPING.NONE) + "");
      lAssign8.finish();
      Assign lAssign9 = newAssign();
      lAssign9.setDefault("" + resolve("%DEFAULT_TARGET_DIAGCONTROLS%", Dialog.ESCAPING.NONE) + "");
      lAssign9.start();
      lAssign9.assign("DEFAULT_TARGET_DIAGCONTROLS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_DIAGCONTROLS%", Dialog.ESCAPING.NONE) + "");
      lAssign9.finish();
      Assign lAssign10 = newAssign();
      lAssign10.setDefault("" + resolve("%DEFAULT_TARGET_LISTLINKS%", Dialog.ESCAPING.NONE) + "");
      lAssign10.start();
      lAssign10.assign("DEFAULT_TARGET_LISTLINKS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_LISTLINKS%", Dialog.ESCAPING.NONE) + "");
      lAssign10.finish();
      Assign lAssign11 = newAssign();
      lAssign11.setDefault("" + resolve("%DEFAULT_TARGET_LISTCONTROLS%", Dialog.ESCAPING.NONE) + "");
      lAssign11.start();
      lAssign11.assign("DEFAULT_TARGET_LISTCONTROLS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_LISTCONTROLS%", Dialog.ESCAPING.NONE) + "");
      lAssign11.finish();
      Assign lAssign12 = newAssign();
      lAssign12.setDefault("" + resolve("%DEFAULT_TARGET_MOREBUTTONS%", Dialog.ESCAPING.NONE) + "");
      lAssign12.start();
      lAssign12.assign("DEFAULT_TARGET_MOREBUTTONS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_MOREBUTTONS%", Dialog.ESCAPING.NONE) + "");
      lAssign12.finish();
    }

    Assign lAssign13 = newAssign();
    // Sets the paging start values, with %ctxITEMS_PER_PAGE% as the default. The list queries and
    // calculate_pages read ITEMS_PER_PAGE and PAGE_INDEX.
    lAssign13.setDefault("" + resolve("%ctxITEMS_PER_PAGE%", Dialog.ESCAPING.NONE) + "");
    lAssign13.start();
    lAssign13.assign("ITEMS_PER_PAGE", "100");
    lAssign13.assign("PAGE_INDEX", "1");
    lAssign13.assign("LIMIT", "100"); /* Aantal records per pagina */
    lAssign13.assign("PAGE_OFFSET", "0");
    lAssign13.finish();

    // set page number in case new paging is used.
    Assign lAssign14 = newAssign();
    // Runs after the block above, so PAGE_INDEX is reassigned from the value it now holds, with
    // "1" as this Assign's default.
    lAssign14.setDefault("1");
    lAssign14.start();
    lAssign14.assign("PAGE_INDEX", "" + resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE) + "");
    lAssign14.finish();

    // no P_XAM_ADDRESS: read contexts and address from the navigation item
    if (resolve("%P_XAM_ADDRESS%").isEmpty()) {
      // Without an address, the add, view and edit contexts and the raw address come from the
      // navigation row P_NAV_ID, if that row is not deleted. The s_ columns feed P_ADD_CONTEXT_ID
      // and the other context ids further down.
      Sql lSql15 = newSql();
      lSql15.start();
      lSql15.append("SELECT\n");
      lSql15.append("add_context s_add_context,\n"); //s_ means single
      lSql15.append("view_context s_view_context,\n");
      lSql15.append("edit_context s_edit_context,\n");
      lSql15.append("address address_raw\n");
      lSql15.append("FROM xam_navigation n\n");
      lSql15.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql15.append("WHERE n.nav_id=kp_util.sanatizenumber(?)\n");
      lSql15.append("AND n.deleted = 0\n");
      lSql15.finish();
    } else {
      // P_XAM_ADDRESS is filled, so obtain the P_VIEW_CONTEXT from P_XAM_ADDRESS
      Assign lAssign16 = newAssign();
      // Setting ADDRESS_RAW makes the address block below run. All three single contexts receive
      // the view context of the address's target context.
      lAssign16.start();
      lAssign16.assign("ADDRESS_RAW", "" + resolve("%P_XAM_ADDRESS%", Dialog.ESCAPING.NONE) + "");
      lAssign16.finish();
      Sql lSql17 = newSql();
      lSql17.start();
      lSql17.append("select\n");
      lSql17.append("p_view_context_id s_add_context,\n");
      lSql17.append("p_view_context_id s_edit_context,\n");
      lSql17.append("p_view_context_id s_view_context\n");
      lSql17.addParameters(resolve("%P_XAM_ADDRESS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql17.append("from xam_contexts.get_context_ids( xam_address.get_target_context(?),null)\n");
      lSql17.finish();
    }

    // Runs for either branch whenever a raw address exists, whether passed in or read from the
    // navigation row. It replaces P_CONTEXT_ID with the address's target context and empties
    // P_CONTEXT_CODE before get_context_ids is called.
    if (!resolve("%ADDRESS_RAW%").equals("")) {
      // evaluate address
      Sql lSql18 = newSql();
      lSql18.start();
      lSql18.addParameters(resolve("%ADDRESS_RAW%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql18.append("select xam_address.get_target_context(?) P_CONTEXT_ID, '' P_CONTEXT_CODE\n");
      lSql18.finish();
      Sql lSql19 = newSql();
      lSql19.start();
      lSql19.addParameters(resolve("%ADDRESS_RAW%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql19.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql19.addParameters(resolve("%THIS_MEDEWERKER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      // Fills the placeholders in the address. With P_INSTANCE_ID 812, the text "$P_INSTANCE_ID$"
      // becomes "812", and {THIS_MEDEWERKER_ID} becomes that variable's value. A non-empty ADDRESS
      // chooses the address variant of the headers and the list further down.
      lSql19.append("select replace(replace(?,'$P_INSTANCE_ID$',?),'{THIS_MEDEWERKER_ID}',?) address\n");
      lSql19.finish();
    }

    // contexts ensure the correct ID's
    Sql lSql20 = newSql();
    // Turns P_CONTEXT_ID or P_CONTEXT_CODE into the data, list and view context ids. Later steps
    // read them as %P_DATA_CONTEXT_ID%, %P_LIST_CONTEXT_ID% and %P_VIEW_CONTEXT_ID%, so this query
    // must run before the labels, permissions, headers and list.
    lSql20.start();
    lSql20.append("select\n");
    lSql20.append("p_data_context_id,\n");
    lSql20.append("p_list_context_id,\n");
    lSql20.append("p_view_context_id\n");
    lSql20.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql20.addParameters(resolve("%P_CONTEXT_CODE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql20.append("from xam_contexts.get_context_ids(kp_util.sanatizenumber(?),?)\n");
    lSql20.finish();

    // With a named set, the set's name is the only label. Otherwise get_dialog_labels returns a
    // data label and a view label for the list context, instance and language, which feed
    // p_grid_label, p_diag_label and the json name attribute.
    if (!resolve("%P_NDS_ID%").isEmpty()) {
      // data_labels procedures
      Sql lSql21 = newSql();
      lSql21.start();
      lSql21.addParameters(resolve("%P_NDS_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql21.append("select nds_name p_data_label from xam_named_set where nds_id=kp_util.sanatizenumber(?)\n");
      lSql21.finish();
    } else {
      // data_labels procedures
      Sql lSql22 = newSql();
      lSql22.start();
      lSql22.addParameters(resolve("%P_LIST_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql22.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql22.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql22.append("SELECT p_data_label, p_view_label FROM xam_instances.get_dialog_labels(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),?);\n");
      lSql22.finish();
    }

    // default.
    Assign lAssign23 = newAssign();
    lAssign23.start();
    // Permissions are checked against the data context, so this Assign must follow the
    // get_context_ids query that sets P_DATA_CONTEXT_ID.
    lAssign23.assign("P_AUTH_CONTEXT_ID", "" + resolve("%P_DATA_CONTEXT_ID%", Dialog.ESCAPING.NONE) + ""); 
    lAssign23.finish();

    //set some default parameters
    Assign lAssign24 = newAssign();
    lAssign24.start();
    // Reassigns both request values to themselves. P_HANDLE_TASK_ID is later embedded in
    // CANCEL_LINK.
    lAssign24.assign("P_READONLY", "" + resolve("%P_READONLY%", Dialog.ESCAPING.NONE) + "");
    lAssign24.assign("P_HANDLE_TASK_ID", "" + resolve("%P_HANDLE_TASK_ID%", Dialog.ESCAPING.NONE) + "");
    lAssign24.finish();

    // complete view context ids (every data list has add/edit/view contexts)
    Assign lAssign25 = newAssign();
    // The current P_VIEW_CONTEXT_ID is this Assign's default while the S_ values are copied in. On
    // the address path all three S_ values hold the same view context id.
    lAssign25.setDefault("" + resolve("%P_VIEW_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "");
    lAssign25.start();
    lAssign25.assign("P_ADD_CONTEXT_ID", "" + resolve("%S_ADD_CONTEXT%", Dialog.ESCAPING.NONE) + "");
    lAssign25.assign("P_EDIT_CONTEXT_ID", "" + resolve("%S_EDIT_CONTEXT%", Dialog.ESCAPING.NONE) + "");
    lAssign25.assign("P_VIEW_CONTEXT_ID", "" + resolve("%S_VIEW_CONTEXT%", Dialog.ESCAPING.NONE) + "");
    lAssign25.finish();

    // fall back to the list context
    if (resolve("%P_CONTEXT_ID%").isEmpty()) {
      // The fallback comes after get_context_ids ran with the empty value. From here on,
      // ext_header, the parent-context and context-name lookups and PAGE_CALL use the list
      // context.
      Assign lAssign26 = newAssign();
      lAssign26.start();
      lAssign26.assign("P_CONTEXT_ID", "" + resolve("%p_list_context_id%", Dialog.ESCAPING.NONE) + "");
      lAssign26.finish();
    }

    // context diag ids
    Sql lSql27 = newSql();
    // Each of these three lookups reads the dialog of the context's type for the add, edit and
    // view context. When the add lookup returns no row, P_ADD_CONTEXT_DIAG stays empty and
    // ADD_LINK falls back to xam.instance_addedit.
    lSql27.start();
    lSql27.append("select\n");
    lSql27.append("ct.dialog\tP_ADD_CONTEXT_DIAG\n");
    lSql27.append("from xam_context c\n");
    lSql27.append("join xam_contexttype ct on ct.contexttype_id = c.contexttype_id\n");
    lSql27.addParameters(resolve("%P_ADD_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql27.append("where c.context_id = kp_util.sanatizenumber(?)\n");
    lSql27.finish();
    Sql lSql28 = newSql();
    lSql28.start();
    lSql28.append("select\n");
    lSql28.append("ct.dialog\tP_EDIT_CONTEXT_DIAG\n");
    lSql28.append("from xam_context c\n");
    lSql28.append("join xam_contexttype ct on ct.contexttype_id = c.contexttype_id\n");
    lSql28.addParameters(resolve("%P_EDIT_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql28.append("where c.context_id = kp_util.sanatizenumber(?)\n");
    lSql28.finish();
    Sql lSql29 = newSql();
    lSql29.start();
    lSql29.append("select\n");
    lSql29.append("ct.dialog\tP_VIEW_CONTEXT_DIAG\n");
    lSql29.append("from xam_context c\n");
    lSql29.append("join xam_contexttype ct on ct.contexttype_id = c.contexttype_id\n");
    lSql29.addParameters(resolve("%P_VIEW_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql29.append("where c.context_id = kp_util.sanatizenumber(?)\n");
    lSql29.finish();

    // In a sub list ("true"), the grid shows the data label and the dialog label is blank.
    // Otherwise the grid shows the view label and the dialog carries the data label.
    if (resolve("%P_SUB%").equals("true")) {
      Assign lAssign31 = newAssign();
      lAssign31.start();
      lAssign31.assign("p_grid_label", "" + resolve("%p_data_label%", Dialog.ESCAPING.NONE) + "");
      lAssign31.assign("p_diag_label", "");
      lAssign31.finish();
    } else {
      Assign lAssign32 = newAssign();
      lAssign32.start();
      lAssign32.assign("p_grid_label", "" + resolve("%p_view_label%", Dialog.ESCAPING.NONE) + "");
      lAssign32.assign("p_diag_label", "" + resolve("%p_data_label%", Dialog.ESCAPING.NONE) + "");
      lAssign32.finish();
    }

    // security section
    switch (getDatabaseType()) {
      default :{
      // getauth_l
      Sql lSql33 = newSql();
      lSql33.setId("getauth_l");
      lSql33.start();
      lSql33.append("SELECT\n");
      lSql33.append("auth_create,\n");
      lSql33.append("auth_read,\n");
      lSql33.append("auth_update,\n");
      lSql33.append("auth_inactive,\n");
      lSql33.append("auth_delete\n");
      lSql33.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql33.addParameters(resolve("%P_AUTH_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      // The three ? marks in get_permissions receive the user, the data context and the instance,
      // in that order.
      lSql33.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);      
      lSql33.append("FROM xam_contexts.get_permissions(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
      lSql33.finish();
      } break;
    }

    // procedure headers
    if ("1".equals(resolve("%AUTH_READ%"))) {
    
    // Everything from here to the context label runs only when AUTH_READ is "1". The links and the
    // user and role queries after it run in either case. Headers come from a named set when
    // P_NDS_ID is given, else from the list context's questions when no ADDRESS exists, else from
    // the address variant.
    if (!resolve("%P_NDS_ID%").isEmpty()) {
      // headers first field (for main question)
      Sql lSql35 = newSql();
      // The header with display_order 1 is read separately as H1_* so that it can open the column
      // list of the named-set list. The query returns at most one row per display_order of 1.
      lSql35.start();
      lSql35.append("select nsh.ndsh_header h1_question_text,\n");
      lSql35.append("nsh.ndsh_display_field h1_fieldname,\n");
      lSql35.append("nsh.ndsh_display_field h1_fieldname2,\n");
      lSql35.append("'c'       || to_char(nsh.display_order) h1_display_order,\n");
      lSql35.append("nsh.ndsh_data_type h1_data_type,\n");
      lSql35.append("nsh.ndsh_data_field h1_orderby\n");
      lSql35.append("from xam_named_set_header nsh\n");
      lSql35.addParameters(resolve("%P_NDS_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql35.append("where nsh.nds_id = kp_util.sanatizenumber(?) and display_order=1\n");
      lSql35.append("order by nsh.display_order\n");
      lSql35.finish();

      // headers
      Sql lSql36 = newSql();
      // "headers_nds" holds only the headers after the first one, so together with H1_* each
      // named-set column is defined once, in display order.
      lSql36.setId("headers_nds");
      lSql36.start();
      lSql36.append("select nsh.ndsh_header question_text,\n");
      lSql36.append("nsh.ndsh_display_field fieldname,\n");
      lSql36.append("nsh.ndsh_display_field fieldname2,\n");
      lSql36.append("'c'       || to_char(nsh.display_order) display_order,\n");
      lSql36.append("nsh.ndsh_data_type data_type,\n");
      lSql36.append("nsh.ndsh_data_field orderby\n");
      lSql36.append("from xam_named_set_header nsh\n");
      lSql36.addParameters(resolve("%P_NDS_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql36.append("where nsh.nds_id = kp_util.sanatizenumber(?) and display_order>1\n");
      lSql36.append("order by nsh.display_order\n");
      lSql36.finish();
      
      // headers
      Sql lSql37 = newSql();
      // The full header set under the id "headers", which the document loop further down reads.
      // display_order doubles as question_id here.
      lSql37.setId("headers");
      lSql37.start();
      lSql37.append("select nsh.ndsh_header question_text,\n");
      lSql37.append("nsh.ndsh_display_field fieldname,\n");
      lSql37.append("nsh.ndsh_display_field fieldname2,\n");
      lSql37.append("'c'       || to_char(nsh.display_order) display_order,\n");
      lSql37.append("nsh.ndsh_data_type data_type,\n");
      lSql37.append("nsh.ndsh_data_field orderby,\n");
      lSql37.append("nsh.display_order question_id\n"); // display order doubles as question id
      lSql37.append("from xam_named_set_header nsh\n");
      lSql37.addParameters(resolve("%P_NDS_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql37.append("where nsh.nds_id = kp_util.sanatizenumber(?)\n");
      lSql37.append("order by nsh.display_order\n");
      lSql37.finish();

      // keuze eerste datakolom als default orderby
      Sql lSql38 = newSql();
      // DEFAULT_ORDERBY becomes the data field of the lowest-ordered header that has a header
      // text, and it is the fallback sort order for SORT.
      lSql38.start();
      lSql38.append("select nsh.ndsh_data_field default_orderby\n");
      lSql38.append("from xam_named_set_header nsh\n");
      lSql38.addParameters(resolve("%P_NDS_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql38.append("where nsh.nds_id = kp_util.sanatizenumber(?) and nsh.ndsh_header is not null\n");
      lSql38.append("order by nsh.display_order\n");
      lSql38.append("limit 1\n");
      lSql38.finish();

      // keuze eerste datakolom als default select field
      Sql lSql39 = newSql();
      // SELECT_FIELD takes the display field of the same first header that has a text.
      lSql39.start();
      lSql39.append("select nsh.ndsh_display_field select_field\n");
      lSql39.append("from xam_named_set_header nsh\n");
      lSql39.addParameters(resolve("%P_NDS_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql39.append("where nsh.nds_id = kp_util.sanatizenumber(?) and nsh.ndsh_header is not null\n");
      lSql39.append("order by nsh.display_order\n");
      lSql39.append("limit 1\n");
      lSql39.finish();    
    } else if (resolve("%ADDRESS%").equals("")) {
      // headers
      Sql lSql40 = newSql();
      // Per question, with display_order 3 as an example: fieldname "c3_val varchar" is a crosstab
      // column definition, fieldname2 "c3_val" is the column that search matches against, and
      // display_order is "c3".
      lSql40.setId("headers");
      lSql40.start();
      lSql40.append("select\n");
      lSql40.append("nvl(ql.question_text,q.question_text) question_text,\n");
      lSql40.append("'c' || to_char(cq.display_order) || '_val varchar' fieldname,\n");
      lSql40.append("'c' || to_char(cq.display_order) || '_val' fieldname2,\n");
      lSql40.append("'c' || to_char(cq.display_order) display_order,\n");
      lSql40.append("qt.questiontype_name questiontype,\n");
      // The orderby text is an SQL expression that later goes into ORDER BY. A number question at
      // display_order 3 gives "kp_util.sanatizenumber(c3_val)", a date question gives
      // "kp_util.sanatizedate(c3_val)", and any other question gives "c3_val".
      lSql40.append("decode(q.questiontype_id, qtnumberid(),\n");
      lSql40.append("'kp_util.sanatizenumber(c'||to_char(cq.display_order)||'_val)', qtdateid(),'kp_util.sanatizedate(c'||to_char(cq.display_order)||'_val)',\n");
      lSql40.append("'c'||to_char(cq.display_order)||'_val') orderby,\n");
      lSql40.append("cq.question_id,\n");
      // Currency display types give the value class "valuta" and the header class "align-right".
      // All other display types get empty classes.
      lSql40.append("decode(dt.displaytype_code,'currency','valuta','') display_class,\n");
      lSql40.append("decode(dt.displaytype_code,'currency','align-right','') header_class\n");
      lSql40.append("from xam_context_question cq\n");
      lSql40.append("join xam_displaytype dt on cq.displaytype_id=dt.displaytype_id\n");
      lSql40.append("join xam_question q on q.question_id = cq.question_id\n");
      lSql40.append("join xam_questiontype qt on qt.questiontype_id = q.questiontype_id\n");
      lSql40.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql40.append("left join xam_question_lang ql on (ql.question_id = cq.question_id and ql.lang = ?)\n");
      lSql40.addParameters(resolve("%P_LIST_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql40.append("where context_id = kp_util.sanatizenumber(?)\n");
      lSql40.append("order by cq.display_order\n");
      lSql40.finish();

      // first header as default order by
      Sql lSql41 = newSql();
      // Same expression as the orderby column, limited to the question with the lowest
      // display_order. It gives DEFAULT_ORDERBY for context lists.
      lSql41.start();
      lSql41.append("select\n");
      lSql41.append("decode(q.questiontype_id, qtnumberid(),\n");
      lSql41.append("'kp_util.sanatizenumber(c'||to_char(cq.display_order)||'_val)', qtdateid(),'kp_util.sanatizedate(c'||to_char(cq.display_order)||'_val)',\n");
      lSql41.append("'c'||to_char(cq.display_order)||'_val') default_orderby\n");
      lSql41.append("from xam_context_question cq\n");
      lSql41.append("join xam_question q on q.question_id = cq.question_id\n");
      lSql41.addParameters(resolve("%P_LIST_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql41.append("where context_id = kp_util.sanatizenumber(?)\n");
      lSql41.append("order by cq.display_order\n");
      lSql41.append("limit 1\n");
      lSql41.finish();
    } else {
      // headers
      Sql lSql42 = newSql();
      // The address variant sorts on the plain "cN_val" column, without the number or date
      // wrapping of the context variant.
      lSql42.setId("headers");
      lSql42.start();
      lSql42.append("select\n");
      lSql42.append("nvl(ql.question_text,q.question_text) question_text,\n");
      lSql42.append("'c' || to_char(cq.display_order) || '_val varchar' fieldname,\n");
      lSql42.append("'c' || to_char(cq.display_order) || '_val' fieldname2,\n");
      lSql42.append("'c' || to_char(cq.display_order) display_order,\n");
      lSql42.append("'c'||to_char(cq.display_order)||'_val' orderby,\n");
      lSql42.append("cq.question_id,\n");
      lSql42.append("decode(dt.displaytype_code,'currency','valuta','') display_class,\n");
      lSql42.append("decode(dt.displaytype_code,'currency','align-right','') header_class\n");
      lSql42.append("from xam_context_question cq\n");
      lSql42.append("join xam_displaytype dt on cq.displaytype_id=dt.displaytype_id\n");
      lSql42.append("join xam_question q on q.question_id = cq.question_id\n");
      lSql42.append("join xam_questiontype qt on qt.questiontype_id = q.questiontype_id\n");
      lSql42.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql42.append("left join xam_question_lang ql on (ql.question_id = cq.question_id and ql.lang = ?)\n");
      lSql42.addParameters(resolve("%P_LIST_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql42.append("where context_id = kp_util.sanatizenumber(?)\n");
      lSql42.append("order by cq.display_order\n");
      lSql42.finish();

      // first header as default order by
      Sql lSql43 = newSql();
      lSql43.start();
      lSql43.append("select\n");
      lSql43.append("decode(q.questiontype_id, qtnumberid(),\n");
      lSql43.append("'kp_util.sanatizenumber(c'||to_char(cq.display_order)||'_val)', qtdateid(),'kp_util.sanatizedate(c'||to_char(cq.display_order)||'_val)',\n");
      lSql43.append("'c'||to_char(cq.display_order)||'_val') default_orderby\n");
      lSql43.append("from xam_context_question cq\n");
      lSql43.append("join xam_question q on q.question_id = cq.question_id\n");
      lSql43.addParameters(resolve("%P_LIST_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql43.append("where context_id = kp_util.sanatizenumber(?)\n");
      lSql43.append("order by cq.display_order\n");
      lSql43.append("limit 1\n");
      lSql43.finish();
    }

    Assign lAssign44 = newAssign();
    // SORT keeps the requested sort, with DEFAULT_ORDERBY as this Assign's default. Its value is
    // pasted into the ORDER BY text of the list queries.
    lAssign44.setDefault("" + resolve("%DEFAULT_ORDERBY%", Dialog.ESCAPING.NONE) + "");
    lAssign44.start();
    lAssign44.assign("SORT", "" + resolve("%SORT%", Dialog.ESCAPING.NONE) + "");
    lAssign44.finish();

    // question types
    Sql lSql45 = newSql();
    // The ids of the single_sel_q and text question types become QT_SINGLE_SEL_Q and QT_TEXT. The
    // crosstab source pastes them in as literals, so these queries must run before it.
    lSql45.start();
    lSql45.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
    lSql45.finish();
    Sql lSql46 = newSql();
    lSql46.start();
    lSql46.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
    lSql46.finish();

    // get named sets list
    if (!resolve("%P_NDS_ID%").equals("")) {
      // Named-set list. The five ? marks in list() receive the set, the instance, the user, the
      // language and the search text, in that order.
      Sql lSql47 = newSql();
      lSql47.setId("list");
      lSql47.start();
      lSql47.addParameters(resolve("%P_NDS_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql47.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql47.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql47.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql47.addParameters(resolve("%P_SEARCH%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      // COUNT(*) OVER () is computed before LIMIT and OFFSET, so every row carries the full match
      // count. For example, with 250 matches and pages of 100, each of the 100 rows has countall
      // 250.
      lSql47.append("SELECT ct.* ," + "COUNT (*) OVER () countall" + " FROM xam_named_sets.list(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),?,?)\n");
      // The column definitions open with the first header's field and type. The loop below adds
      // one definition per remaining header, in display order.
      lSql47.append("AS ct(" + resolveColumnName("H1_FIELDNAME") + " " + resolveColumnName("H1_DATA_TYPE") + "\n");
      // column definitions of the remaining headers
      Loop lSqlLoop171Loop = newLoop();
      lSqlLoop171Loop.setOver("headers_nds");
      lSqlLoop171Loop.start();
      // Each pass reads FIELDNAME and DATA_TYPE from the current headers_nds row.
      while(lSqlLoop171Loop.isTrue()) {
          lSql47.append(", " + resolveColumnName("FIELDNAME") + " " + resolveColumnName("DATA_TYPE") + "\n");
      }
      lSql47.append(")\n");
      lSql47.addParameters(resolve("%P_HIDE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql47.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      // An empty P_HIDE keeps all rows. Otherwise, rows that the user has marked hidden in
      // xam_instance_dashboard are left out.
      lSql47.append("WHERE (kp_util.is_empty(?)=1 OR not exists (select 1 from xam_instance_dashboard xid " +
                    "where xid.instance_id=ct.instance_id and xid.ug_id=kp_util.sanatizenumber(?) and xid.hide=1))\n");

      lSql47.append("ORDER BY " + resolveColumnName("SORT") + "\n");
      // paging
      lSql47.addParameters(resolve("%ignorepaging%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql47.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      // When ignorepaging is "true", the CASE yields NULL, and PostgreSQL then applies no LIMIT.
      // Any other value, including empty, limits the rows to ITEMS_PER_PAGE.
      lSql47.append("LIMIT CASE WHEN ? != 'true' THEN kp_util.sanatizenumber(?) END\n");
      lSql47.addParameters(resolve("%ignorepaging%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql47.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql47.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      // The offset is (page - 1) * size. For PAGE_INDEX 3 and ITEMS_PER_PAGE 100, 200 rows are
      // skipped. A NULL offset when ignorepaging is "true" skips nothing.
      lSql47.append("OFFSET CASE WHEN ? != 'true' THEN ((kp_util.sanatizenumber(?) - 1) * kp_util.sanatizenumber(?)) END\n");
      lSql47.finish();

    } else if (resolve("%ADDRESS%").equals("")) {
      // crosstab list of instances of the data context
      Sql lSql48 = newSql();
      lSql48.setId("list");
      lSql48.start();
      // Context list. crosstab turns one row per instance and question into one row per instance
      // with one column per question. countall counts the pivoted rows before paging.
      lSql48.append("SELECT ct.*,i2.subject_id," + "COUNT (*) OVER () countall" + "\n");
      lSql48.append("FROM crosstab(\n");
      lSql48.append("$$SELECT\n");
      lSql48.append("i.instance_id, nvl(ql.question_text,q.question_text) instance_name,\n");
      lSql48.append("CASE\n");
      // A text answer is encoded as number, then "^^", then text. For example, number 57 with text
      // "notes" gives "57^^notes", and the document loop later reads the 57 back out.
      lSql48.append("WHEN ia.QUESTIONTYPE_ID = " + resolveColumnName("QT_TEXT") + " THEN (nvl(ia.ANSWER_NUMBER::varchar,'') ||'^^'|| nvl(ia.ANSWER_TEXT,''))::varchar\n"); // text is identified by answer number '^^' answer text
      lSql48.append("WHEN ia.answer_date IS NOT NULL THEN TO_CHAR(ia.answer_date,'DD-MM-YYYY')::varchar\n");
      lSql48.append("WHEN ia.answer_text IS NOT NULL THEN\n");
      lSql48.append("CASE\n");
      // A single_sel_q answer shows the label of the chosen number from get_label and falls back
      // to the stored answer text when no label comes back.
      lSql48.append("WHEN ia.QUESTIONTYPE_ID = " + resolveColumnName("QT_SINGLE_SEL_Q") + " THEN NVL((SELECT LABEL FROM xam_named_sets.get_label(ia.QUESTION_ID, null, " + resolveColumnName("THIS_USER_ID") + ", '" + resolveColumnName("clanguage") + "', ia.ANSWER_NUMBER)),ia.ANSWER_TEXT)\n");
      lSql48.append("ELSE ia.answer_text\n");
      lSql48.append("END\n");
      lSql48.append("WHEN ia.intake_answer_file IS NOT NULL THEN TO_CHAR(ia.intake_answer_file)\n"); // for qt document
      // A numeric answer is formatted through xam_format with the display type of its context
      // question.
      lSql48.append("WHEN ia.answer_number IS NOT NULL THEN xam_format(TO_CHAR(ia.answer_number),dt.displaytype_id,null)\n");
      lSql48.append("END answer_text\n");
      lSql48.append("FROM xam_instance i\n");
      // context questions
      lSql48.append("JOIN xam_context_question cq ON cq.context_id = " + resolveColumnName("P_LIST_CONTEXT_ID") + "\n");
      lSql48.append("JOIN xam_question q ON q.question_id = cq.question_id\n");
      lSql48.append("left join xam_question_lang ql on ql.question_id = cq.question_id and ql.lang = '" + resolveColumnName("clanguage") + "'\n");
      lSql48.append("join xam_displaytype dt on dt.displaytype_id = cq.displaytype_id\n");
      lSql48.append("LEFT JOIN xam_intake_answer_actual ia ON ia.question_id = cq.question_id AND\n");
      // Answers are taken from any instance on the row instance's full_path array, not only from
      // the instance itself.
      lSql48.append("(ia.instance_id=ANY(i.full_path))\n");

      lSql48.append("WHERE i.context_id = " + resolveColumnName("P_DATA_CONTEXT_ID") + "\n");
      // With an empty P_INSTANCE_ID every instance of the data context is listed. Otherwise only
      // the children whose parent is that instance are listed.
      lSql48.append("AND (kp_util.is_empty('" + resolveColumnName("P_INSTANCE_ID") + "') = 1::NUMERIC OR i.parent_id=kp_util.sanatizenumber('" + resolveColumnName("P_INSTANCE_ID") + "'))\n");
      lSql48.append("AND i.deleted = 0::NUMERIC\n");
      // built in permissions
      lSql48.append("AND xam_contexts.get_read_permission(" + resolveColumnName("THIS_USER_ID") + "," + resolveColumnName("P_DATA_CONTEXT_ID") + ",i.instance_id)=1\n");
      // crosstab requires rows grouped by the row key. Ordering by instance and then by display
      // order places each answer in the matching cN_val column, from left to right.
      lSql48.append("ORDER BY i.instance_id, cq.display_order$$)\n");
      //generate column types through nested loop
      lSql48.append("AS ct(instance_id NUMERIC\n");
      Loop lSqlLoop173Loop = newLoop();
      lSqlLoop173Loop.setOver("headers");
      lSqlLoop173Loop.start();
      while(lSqlLoop173Loop.isTrue()) {
          lSql48.append(", " + resolveColumnName("FIELDNAME") + "\n");
      }
      // The join back to xam_instance adds the subject_id of each listed instance.
      lSql48.append(") join xam_instance i2 on i2.instance_id = ct.instance_id\n");
      lSql48.addParameters(resolve("%P_SEARCH%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql48.append("WHERE (kp_util.is_empty(?) = 1 OR\n");
      // search on all question answers
      lSql48.append("(1=0\n");
      Loop lSqlLoop176Loop = newLoop();
      lSqlLoop176Loop.setOver("headers");
      lSqlLoop176Loop.start();
      while(lSqlLoop176Loop.isTrue()) {
          lSql48.addParameters(resolve("%P_SEARCH%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
          lSql48.addParameters(resolve("%P_SEARCH%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
          // Binds P_SEARCH twice per header, once for the plain match and once for the unaccented
          // match. With three headers and search text "jan", this adds six parameters.
          lSql48.append("OR " + resolveColumnName("FIELDNAME2") + " ilike '%' || ? || '%' OR kp_util.unaccent(" + resolveColumnName("FIELDNAME2") + ") ILIKE '%' || ? || '%'\n");
      }
      lSql48.append(")\n");
      lSql48.append(") AND\n");
      // join with hide parameter (hide items for certain group)
      lSql48.addParameters(resolve("%P_HIDE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql48.append("(kp_util.is_empty(?)=1 OR not exists (select 1 from xam_instance_dashboard xid "+
                      "where xid.instance_id=ct.instance_id and xid.ug_id="+resolveColumnName("THIS_USER_ID")+" and xid.hide=1))\n");
      //sort on selected order by field
      lSql48.append("ORDER BY " + resolveColumnName("SORT") + " nulls last\n");
      // paging
      lSql48.addParameters(resolve("%ignorepaging%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql48.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql48.append("LIMIT CASE WHEN ? != 'true' THEN kp_util.sanatizenumber(?) END\n");
      lSql48.addParameters(resolve("%ignorepaging%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql48.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql48.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql48.append("OFFSET CASE WHEN ? != 'true' THEN ((kp_util.sanatizenumber(?) - 1) * kp_util.sanatizenumber(?)) END\n");
      lSql48.finish();
    } else {
      // get xam_address.list
      Sql lSql49 = newSql();
      // Address list. xam_address.list receives the address, sort, page and page size, a literal 1
      // and the search text, and returns countall as its own last column, so paging happens inside
      // the function.
      lSql49.setId("list");
      lSql49.start();
      lSql49.addParameters(resolve("%ADDRESS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql49.addParameters(resolve("%SORT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql49.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql49.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql49.addParameters(resolve("%P_SEARCH%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql49.append("SELECT ct.*, i2.subject_id FROM xam_address.list(?,?,kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),1,?) AS ct(instance_id NUMERIC\n");
      Loop lSqlLoop178Loop = newLoop();
      lSqlLoop178Loop.setOver("headers");
      lSqlLoop178Loop.start();
      while(lSqlLoop178Loop.isTrue()) {
          lSql49.append(", " + resolveColumnName("FIELDNAME") + "\n");
      }
      // countall closes the column definition, after the instance_id column and one column per
      // header.
      lSql49.append(", countall bigint  )\n");

      lSql49.append("join xam_instance i2 on i2.instance_id = ct.instance_id\n");
      lSql49.addParameters(resolve("%P_HIDE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql49.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      // The same hide filter as in the other variants, based on P_HIDE and the dashboard table.
      lSql49.append("WHERE (kp_util.is_empty(?)=1 OR not exists (select 1 from xam_instance_dashboard xid where xid.instance_id=ct.instance_id and xid.ug_id=kp_util.sanatizenumber(?) and xid.hide=1))\n");

      lSql49.finish();
    }

    // load the stored documents of text questions for every listed instance
    Loop lLoop50 = newLoop();
    // For every list row and every header of question type "text", looks up the stored document
    // and loads its content from disk.
    lLoop50.setOver("list");
    lLoop50.start();
    while(lLoop50.isTrue()) {
        Loop lSqlLoop181Loop = newLoop();
        lSqlLoop181Loop.setOver("headers");
        lSqlLoop181Loop.start();
        while(lSqlLoop181Loop.isTrue()) {
            if (resolve("%questiontype%").equals("text")) {
                // get filename
                Sql lSql51 = newSql();
                lSql51.start();
                // Nested resolve: DISPLAY_ORDER "c3" turns this into %c3_VAL%, the value of that
                // row's c3_val column, such as "57^^notes".
                lSql51.addParameters(resolve("%%DISPLAY_ORDER%_VAL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                // The pattern takes the digits in front of "^^", so "57^^notes" gives doc_id 57.
                // The Java "\\^\\^" reaches SQL as \^\^ so that the carets match literally.
                lSql51.append("select name storageid from gen_document where doc_id=kp_util.sanatizenumber(substring(? from '([0-9]+)\\^\\^'))\n");
                lSql51.finish();
                // get actual file from storageid
                if (!resolve("%storageid%").isEmpty()) {
                    CheyenneHelper lTextfile52 = new CheyenneHelper(this);
                    // The id joins the instance and question, for example "812_1044".
                    // dialogSection reads the content back as %812_1044_content%.
                    lTextfile52.setId("" + (resolve("%instance_id%_%question_id%", Dialog.ESCAPING.NONE)) + "");
                    lTextfile52.setType("Disk");
                    lTextfile52.setAction("load");
                    lTextfile52.setStorageId("" + resolve("%storageid%", Dialog.ESCAPING.NONE) + "");
                    lTextfile52.start();
                    lTextfile52.finish();
                }
            }
        } lSqlLoop181Loop.finish();
    } lLoop50.finish();
    
    // get colors from answers
    Sql lSql53 = newSql();
    // The results are stored with setStoreAs("ASSIGN"). Each row pairs a name built from the
    // instance, such as "812state", with a state class: answer 1 gives "error", 2 "warning", 3
    // "normal", and anything else "other". Only answers tagged color_state count.
    lSql53.setStoreAs("ASSIGN");
    lSql53.start();
    lSql53.append("select\n");
    lSql53.append("ia.instance_id || 'state',\n");
    lSql53.append("CASE ia.answer_number\n");
    lSql53.append("WHEN 1 THEN 'error'\n");
    lSql53.append("WHEN 2 THEN 'warning'\n");
    lSql53.append("WHEN 3 THEN 'normal'\n");
    lSql53.append("ELSE 'other'\n");
    lSql53.append("END\n");
    lSql53.append("FROM xam_intake_answer_actual ia\n");
    lSql53.append("JOIN xam_tag t ON t.tag_id = ia.tag_id AND t.tag = 'color_state'\n");
    lSql53.addParameters(resolve("%INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    // <@ tests array containment. An answer of instance 812 is included when %INSTANCE_ID%, split
    // on commas, contains "812", for example with "811,812".
    lSql53.append("WHERE (ARRAY[TO_CHAR(ia.instance_id)] <@ regexp_split_to_array(?, ','))\n");
    lSql53.finish();

    // calculate pages
    Sql lSql54 = newSql();
    // TOTAL_ITEMS is the first comma-separated element of %COUNTALL%, or 0 when that element is
    // empty.
    lSql54.start();
    lSql54.append("select\n");
    lSql54.addParameters(resolve("%COUNTALL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql54.append("NVL(kp_util.sanatizenumber(kp_util.LIST_ELEMENT(?, 1, ',')), '0') TOTAL_ITEMS,\n");
    lSql54.append("current_first\tCURRENTFIRST,\n");
    lSql54.append("current_last\tCURRENTLAST,\n");
    lSql54.append("total_pages\t\tTOTAL_PAGES,\n");
    lSql54.append("next_page\t\tNEXT_PAGE,\n");
    lSql54.append("prev_page\t\tPREV_PAGE,\n");
    lSql54.append("pagerstart\t\tFIRST_PAGE,\n");
    lSql54.append("pagerend\t\tLAST_PAGE\n");
    lSql54.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql54.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql54.addParameters(resolve("%COUNTALL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    // calculate_pages takes the page index, the page size and the same total. Its pagerstart and
    // pagerend columns become FIRST_PAGE and LAST_PAGE, which the next query reads.
    lSql54.append("from kp_util.calculate_pages(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), NVL(kp_util.sanatizenumber(kp_util.LIST_ELEMENT(?, 1, ',')), '0'))\n");
    lSql54.finish();

    // foreach, used for paging
    Sql lSql55 = newSql();
    // "listpagenumber" yields one PAGER row for each page number from FIRST_PAGE to LAST_PAGE, for
    // the pager links.
    lSql55.setId("listpagenumber");
    lSql55.start();
    lSql55.append("SELECT\n");
    lSql55.append("list_number\tPAGER\n");
    lSql55.addParameters(resolve("%FIRST_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql55.addParameters(resolve("%LAST_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql55.append("FROM kp_util.LIST_NUMBER(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
    lSql55.finish();

    // default child navigation of this navigation item
    Sql lSql56 = newSql();
    // Reads the default child of the navigation item, if one exists, as nav_id and nav_url.
    lSql56.start();
    lSql56.append("SELECT nav_id, url nav_url\n");
    lSql56.append("FROM xam_navigation\n");
    lSql56.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql56.append("WHERE parent_id = kp_util.sanatizenumber(?)\n");
    lSql56.append("AND is_default = 1\n");
    lSql56.append("AND deleted = 0\n");
    lSql56.finish();

    Sql lSql57 = newSql();
    // Reads the parent of the current context as PARENT_CONTEXT_ID for the json context element.
    lSql57.start();
    lSql57.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql57.append("SELECT parent_id PARENT_CONTEXT_ID FROM xam_context WHERE context_id = kp_util.sanatizenumber(?)\n");
    lSql57.finish();

	// With a navigation item, the title comes from the navigation path. Without one, it comes from
	// the context name, an optional task name and the instance path.
	if (!resolve("%P_NAV_ID%").equals("")) {
	Sql lSql58 = newSql();
	lSql58.start();
	lSql58.append("select string_agg(s.context_label, ' / ') context_label\n");
	lSql58.append("from (\n");
	lSql58.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
	// decode gives the current navigation item its own label. Each ancestor level instead shows
	// the answer to display_order 1 for the instance on P_INSTANCE_ID's path in that level's data
	// context.
	lSql58.append("SELECT decode(n.nav_id, kp_util.sanatizenumber(?), n.label,\n");
	lSql58.append("ia.answer_text) context_label\n");
	lSql58.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
	lSql58.append("from xam_navigations.navigation_reverse_list(kp_util.sanatizenumber(?))\n");
	lSql58.append("n\n");
	lSql58.append("join xam_data_context dc on n.context_id = dc.context_id\n");
	lSql58.append("left outer join xam_instances.get_instance_path_as_table(\n");
	lSql58.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
	lSql58.append("kp_util.sanatizenumber(?)) i on dc.data_context_id = i.context_id\n");
	lSql58.append("left outer join xam_context_question cq on cq.context_id =\n");
	lSql58.append("n.context_id and cq.display_order = 1\n");
	lSql58.append("left outer join xam_intake_answer_actual ia on ia.instance_id =\n");
	lSql58.append("i.instance_id and ia.question_id = cq.question_id\n");
	// The item with nav_id -1 is left out. Ordering by level descending determines the order in
	// which string_agg joins the labels with " / ".
	lSql58.append("where n.nav_id != - 1::numeric\n");
	lSql58.append("order by n.level desc\n");
	lSql58.append(") s\n");
	lSql58.finish();
	} else {

	// CONTEXT_NAME is read for P_CONTEXT_ID, which by now may be the list-context fallback.
	Sql lSql59 = newSql();
	lSql59.start();
	lSql59.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
	lSql59.append("select context_name from xam_context where context_id = kp_util.sanatizenumber(?)\n");
	lSql59.finish();

	// Wanneer er een P_TASK_ID wordt aangeleverd, de naam van de taak als titel gebruiken.
	if (!resolve("%P_TASK_ID%").equals("")) {
		// The job name of the task becomes JOB_NAME and, when it is not empty, replaces
		// CONTEXT_NAME.
		Sql lSql60 = newSql();
		lSql60.start();
		lSql60.append("select\n");
		lSql60.append("j.job_name\n");
	    lSql60.append("from xam_task t\n");
	    lSql60.append("join xam_jobdef j on j.jobdef_id = t.jobdef_id\n");
		lSql60.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
	    lSql60.append("where t.task_id = kp_util.sanatizenumber(?)\n");
	    lSql60.finish();

	    // Als er een taak is gekoppeld, pak dan het label hiervan.
	    if (!resolve("%JOB_NAME%").equals("")) {
	    	Assign lAssign61 = newAssign();
	    	lAssign61.start();
	    	lAssign61.assign("CONTEXT_NAME", "" + resolve("%JOB_NAME%", Dialog.ESCAPING.NONE) + "");
	    	lAssign61.finish();
	    }
	}

	// Collects the first-question answer of every instance on P_INSTANCE_ID's path as PARENT_PATH,
	// joined with " / ".
	Sql lSql62 = newSql();
	lSql62.start();
	lSql62.append("select string_agg(x.answer_text, ' / ') PARENT_PATH\n");
	lSql62.append("from (\n");
	lSql62.append("select /*string_agg(ia.answer_text, ' / ') PARENT_PATH*/\n");
	lSql62.append("array_length(ii.parent_path, 1) lst_order,\n");
	lSql62.append("ia.answer_text\n");
	lSql62.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
	lSql62.append("from xam_instances.get_instance_path_as_table(kp_util.sanatizenumber(?)) i\n");
	lSql62.append("join xam_instance ii on i.instance_id = ii.instance_id\n");
	lSql62.append("left outer join xam_context_question cq on cq.context_id =\n");
	lSql62.append("i.context_id and cq.display_order = 1\n");
	lSql62.append("left outer join xam_intake_answer_actual ia on ia.instance_id =\n");
	lSql62.append("i.instance_id and ia.question_id = cq.question_id\n");
	// Rows are ordered by the length of each instance's parent_path, with NULL lengths first.
	lSql62.append("order by lst_order nulls first\n");
	lSql62.append(") x\n");
	lSql62.finish();

	// With no path, the label is the context name alone. Otherwise it is the path plus the name,
	// for example "Dossier 12 / Intakes".
	if (resolve("%PARENT_PATH%").equals("")) {
        Assign lAssign63 = newAssign();
    	lAssign63.start();
    	lAssign63.assign("CONTEXT_LABEL", "" + resolve("%CONTEXT_NAME%", Dialog.ESCAPING.NONE) + "");
    	lAssign63.finish();
	} else {
        Assign lAssign64 = newAssign();
    	lAssign64.start();
    	lAssign64.assign("CONTEXT_LABEL", "" + resolve("%PARENT_PATH%", Dialog.ESCAPING.NONE) + " / " + resolve("%CONTEXT_NAME%", Dialog.ESCAPING.NONE) + "");
    	lAssign64.finish();
	}
	}
    }

    // define nav. links
    Assign lAssign65 = newAssign();
    // For example, add context 41, navigation 7 and instance 812 give
    // "&P_CONTEXT_ID=41&P_ACTION=add&P_NAV_ID=7&P_INSTANCE_ID=812".
    lAssign65.start();
    lAssign65.assign("ADD_LINK_SUFFIX", "&P_CONTEXT_ID=" + resolve("%P_ADD_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "&P_ACTION=add&P_NAV_ID=" + resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE) + "&P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE) + "");
    lAssign65.finish();
    // Without a dialog for the add context, the link opens xam.instance_addedit. Otherwise it
    // opens the context type's own dialog with the same suffix.
    if (resolve("%P_ADD_CONTEXT_DIAG%").equals("")) {
      Assign lAssign66 = newAssign();
      lAssign66.start();
      lAssign66.assign("ADD_LINK", "" + resolve("%DD_URL%", Dialog.ESCAPING.NONE) + "=xam.instance_addedit" + resolve("%ADD_LINK_SUFFIX%", Dialog.ESCAPING.NONE) + "");
      lAssign66.finish();
    } else {
      Assign lAssign67 = newAssign();
      lAssign67.start();
      lAssign67.assign("ADD_LINK", "" + resolve("%DD_URL%", Dialog.ESCAPING.NONE) + "=" + resolve("%P_ADD_CONTEXT_DIAG%%ADD_LINK_SUFFIX%", Dialog.ESCAPING.NONE) + "");
      lAssign67.finish();
    }
    // The task id is appended to the add link only when a task is given and this is not a
    // selection list (P_SELECT "true").
    if (!resolve("%P_TASK_ID%").equals("") && !resolve("%P_SELECT%").equals("true")) {
      Assign lAssign68 = newAssign();
      lAssign68.start();
      lAssign68.assign("ADD_LINK", "" + resolve("%ADD_LINK%", Dialog.ESCAPING.NONE) + "&P_TASK_ID=" + resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE) + "");
      lAssign68.finish();
    }
    Assign lAssign69 = newAssign();
    lAssign69.start();
    lAssign69.assign("EDIT_LINK_SUFFIX", "&P_CONTEXT_ID=" + resolve("%P_EDIT_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "&P_READONLY=false");
    lAssign69.finish();
    Assign lAssign70 = newAssign();
    lAssign70.start();
    // One resolve fills both variables in turn. For example, dialog "xam.edit" and edit context 42
    // give "xam.edit&P_CONTEXT_ID=42&P_READONLY=false" after DD_URL and "=".
    lAssign70.assign("EDIT_LINK", "" + resolve("%DD_URL%", Dialog.ESCAPING.NONE) + "=" + resolve("%P_EDIT_CONTEXT_DIAG%%EDIT_LINK_SUFFIX%", Dialog.ESCAPING.NONE) + "");
    lAssign70.finish();
    Assign lAssign71 = newAssign();
    lAssign71.start();
    // The cancel link passes cmode and P_HANDLE_TASK_ID along to endstream.
    lAssign71.assign("CANCEL_LINK", "" + resolve("%DD_URL%", Dialog.ESCAPING.NONE) + "=endstream&cmode=" + resolve("%cmode%", Dialog.ESCAPING.NONE) + "&P_HANDLE_TASK_ID=" + resolve("%P_HANDLE_TASK_ID%", Dialog.ESCAPING.NONE) + "");
    lAssign71.finish();
    Assign lAssign72 = newAssign();
    lAssign72.start();
    // The base query string of the pager. It carries the search, navigation, instance, context,
    // task and select mode so that a new page keeps the same list.
    lAssign72.assign("PAGE_CALL", "" + resolve("%cddid%", Dialog.ESCAPING.NONE) + "&P_SEARCH=" + resolve("%P_SEARCH%", Dialog.ESCAPING.NONE) + "&P_NAV_ID=" + resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE) + "&P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE) + "&P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "&P_TASK_ID=" + resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE) + "&P_SELECT=" + resolve("%P_SELECT%", Dialog.ESCAPING.NONE) + "");
    lAssign72.finish();

    Sql lSql73 = newSql();
    lSql73.start();
    // The subject of the list's instance. It becomes the json subject_id attribute and the second
    // input of the role-position lookup.
    lSql73.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql73.append("SELECT i.subject_id i_subject_id FROM xam_instance i WHERE i.instance_id=kp_util.sanatizenumber(?)\n");
    lSql73.finish();

    // current user
    Sql lSql74 = newSql();
    // Finds the subject of the logged-in user by user name, as CURR_SUBJECT_ID_S.
    lSql74.setId("stmt_10");
    lSql74.start();
    lSql74.append("/*Haal huidige gebruiker*/\n");
    lSql74.append("SELECT\n");
    lSql74.append("SUBJECT_ID CURR_SUBJECT_ID_S\n");
    lSql74.append("FROM XAM_SUBJECT_USER\n");
    lSql74.addParameters(resolve("%cusername%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql74.append("WHERE SUBJECT_DESCRIPTION = ?\n");
    lSql74.finish();

    // determine RolePosition
    Sql lSql75 = newSql();
    // Needs both subjects found above, so it must follow them. The role between the user and the
    // instance's subject selects ROLE_POS.
    lSql75.setId("roleposition");
    lSql75.start();
    lSql75.append("SELECT\n");
    lSql75.append("P.POSITION \"ROLE_POS\"\n");
    lSql75.append("FROM XAM_ROLE_POSITION P\n");
    lSql75.addParameters(resolve("%CURR_SUBJECT_ID_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql75.addParameters(resolve("%I_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql75.append("WHERE P.ROLE_ID = XAM_GET_ROLE_ID(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
    lSql75.finish();

    Assign lAssign76 = newAssign();
    // When no role position was found, this Assign's default "0" applies.
    lAssign76.setDefault("0");
    lAssign76.start();
    lAssign76.assign("ROLE_POS", "" + resolve("%ROLE_POS%", Dialog.ESCAPING.NONE) + "");
    lAssign76.finish();

    // headers of the context questions, with view rights for the role position
    Sql lSql77 = newSql();
    // "ext_header" lists every question of P_CONTEXT_ID with its display type and a view right.
    // dialogSection prints both the attributes and each instance's values from it.
    lSql77.setId("ext_header");
    lSql77.start();
    lSql77.append("select cq.question_id,\n");
    lSql77.append("q.question_text,\n");
    lSql77.append("dt.displaytype_code,\n");
    lSql77.append("dt.displaytype_maxlength,\n");
    lSql77.append("dt.displaytype_format,\n");
    lSql77.append("'c' || to_char(cq.display_order) || '_val varchar' fieldname,\n");
    lSql77.append("'c' || to_char(cq.display_order) || '_val' fieldname2,\n");
    lSql77.append("'c' || to_char(cq.display_order) display_order,\n");
    lSql77.append("qt.questiontype_name questiontype,\n");
    lSql77.addParameters(resolve("%ROLE_POS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    // RIGHTS_VIEW is a bit mask, and position p tests bit 2^(p-1). ROLE_POS 3 tests 4, so
    // RIGHTS_VIEW 5 (binary 101) gives "true" and RIGHTS_VIEW 3 (binary 011) gives "false".
    lSql77.append("case when bitand(cast(cq.RIGHTS_VIEW as bigint),cast(power(2,kp_util.sanatizenumber(?) -1) as bigint)) = 0 then 'false' else 'true' end auth_view\n");
    lSql77.append("from xam_context c\n");
    lSql77.append("join xam_context_question cq on c.context_id = cq.context_id\n");
    lSql77.append("join xam_displaytype dt on cq.displaytype_id = dt.displaytype_id\n");
    lSql77.append("join xam_question q on q.question_id = cq.question_id\n");
    lSql77.append("join xam_questiontype qt on qt.questiontype_id = q.questiontype_id\n");
    lSql77.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql77.append("where c.context_id = kp_util.sanatizenumber(?)\n");
    lSql77.append("order by cq.display_order\n");
    lSql77.finish();
  }

  /**
   * Writes the context, its headers and the listed instances as json markup.
   */
  protected void dialogSection() {
    // The same role check as in loadSection, so an unauthorised caller gets an exception before
    // anything is printed.
    iAuthRoles = getAnnotation("role");
    if(iAuthRoles != null){
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if(lRole == null || lRole.equals("")){
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else if(!("," + iAuthRoles + ",").contains("," + lRole + ",")){
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }

    iLanguageIdx = getLanguageIdx(cLanguages);

    // The css attribute resolves twice. For example, cmode "overlay" reads %overlay_CSS%.
    print("<json revision=\"$Revision: 1.6 $\" name=\"" + resolve("%P_DATA_LABEL%") + "\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
    // Context ids, parent context, title and subject come from the variables that loadSection set.
    print("<context context_id=\"" + resolve("%P_CONTEXT_ID%") + "\" parent_context_id=\"" + resolve("%PARENT_CONTEXT_ID%") + "\" name=\"" + resolve("%CONTEXT_NAME%") + "\" subject_id=\"" + resolve("%i_subject_id%") + "\" instance_id=\"" + resolve("%P_INSTANCE_ID%") + "\">");

    {
        Loop lLoop82 = newLoop();
        lLoop82.setOver("ext_header");
        lLoop82.start();
        while(lLoop82.isTrue()) {
            // Only questions the role position may view appear as attrs elements. force-array="1"
            // marks each element for output as an array.
            if (resolve("%auth_view%").equals("true")) {
                print("<attrs question_id=\"" + resolve("%question_id%") + "\" question_text=\"" + resolve("%question_text%") + "\" question_type=\"" + resolve("%questiontype%") + "\" force-array=\"1\" auth_view=\"" + resolve("%auth_view%") + "\">");
                print("<display_type code=\"" + resolve("%displaytype_code%") + "\" validation=\"" + resolve("%displaytype_format%") + "\" maxlength=\"" + resolve("%displaytype_maxlength%") + "\">");
                print("</display_type>");
                print("</attrs>");
            }
        } lLoop82.finish();

      Loop lLoop88 = newLoop();
    lLoop88.setOver("list");
    lLoop88.start();
    while(lLoop88.isTrue()) {
        // One instances element per row of "list", with the row's INSTANCE_ID and subject_id.
        print("<instances instance_id=\"" + resolve("%INSTANCE_ID%") + "\" subject_id=\"" + resolve("%subject_id%") + "\" force-array=\"1\">");
        Loop lLoop87 = newLoop();
        lLoop87.setOver("ext_header");
        lLoop87.start();
        while(lLoop87.isTrue()) {
                // text questions: print the loaded document content
                if (resolve("%questiontype%").equals("text")) {

        // Prints the content loaded by the CheyenneHelper in loadSection, whose id was
        // "<instance_id>_<question_id>" and whose content is read here with a "_content" suffix.
        print("<attrs question_id=\"" + resolve("%question_id%") + "\" value=\"" + resolve("%%instance_id%_%question_id%_content%") + "\">");
        print("</attrs>");
                } else {
                    // Other question types print the row's own column value. For example,
                    // DISPLAY_ORDER "c2" prints %c2_VAL%.
                    print("<attrs question_id=\"" + resolve("%question_id%") + "\" value=\"" + resolve("%%DISPLAY_ORDER%_VAL%") + "\" force-array=\"1\">");
                    print("</attrs>");
                }
        } lLoop87.finish();
        print("</instances>");
    } lLoop88.finish();
    }

      // Closes the context element and the json root that were opened above.
      print("</context>");
      print("</json>");

  }

  /**
   * Processes the submitted deletions and instances: stores the answers in a
   * transaction, processes it and continues with the next task if requested.
   */
  protected void submitSection() {
    // The same role check again, so nothing is stored or deleted for an unauthorised caller.
    iAuthRoles = getAnnotation("role");
    if(iAuthRoles != null){
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if(lRole == null || lRole.equals("")){
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else if(!("," + iAuthRoles + ",").contains("," + lRole + ",")){
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }

    iLanguageIdx = getLanguageIdx(cLanguages);

    // save_and_next is handled as save, remembering the original target
    if (",save_and_next,".contains("," + getTarget() + ",")) {
      // A save_and_next request keeps its original target in org_target, which the task handling
      // at the end of the row loop tests, while target becomes "save".
      Assign lAssign89 = newAssign();
      lAssign89.setDefault("save");
      lAssign89.start();
      lAssign89.assign("org_target", "" + resolve("%target%", Dialog.ESCAPING.NONE) + "");
      lAssign89.assign("target", "save");
      lAssign89.finish();
    }
    Assign lAssign90 = newAssign();
    // LIST_INSTANCE_ID is put back into P_INSTANCE_ID after the row loop, which overwrites
    // P_INSTANCE_ID for every posted row.
    lAssign90.start();
    lAssign90.assign("target", "save");
    lAssign90.assign("LIST_INSTANCE_ID", "" + resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE) + ""); // the list's instance, before the rows assign theirs
    lAssign90.finish();

    // current user
    Sql lSql91 = newSql();
    // Reads the user's subject as CURR_SUBJECT_ID.
    lSql91.setId("stmt_10");
    lSql91.start();
    lSql91.append("SELECT\n");
    lSql91.append("SUBJECT_ID CURR_SUBJECT_ID\n");
    lSql91.append("FROM XAM_SUBJECT_USER\n");
    lSql91.addParameters(resolve("%cusername%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql91.append("WHERE SUBJECT_DESCRIPTION = ?\n");
    lSql91.finish();

    // question types
    Sql lSql92 = newSql();
    // Each of these queries reads the id of one question type into a QT_* variable, all under the
    // result id "questiontypes_s".
    lSql92.setId("questiontypes_s");
    lSql92.start();
    lSql92.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
    lSql92.finish();
    Sql lSql93 = newSql();
    lSql93.setId("questiontypes_s");
    lSql93.start();
    lSql93.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
    lSql93.finish();
    Sql lSql94 = newSql();
    lSql94.setId("questiontypes_s");
    lSql94.start();
    lSql94.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
    lSql94.finish();
    Sql lSql95 = newSql();
    lSql95.setId("questiontypes_s");
    lSql95.start();
    lSql95.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
    lSql95.finish();
    Sql lSql96 = newSql();
    lSql96.setId("questiontypes_s");
    lSql96.start();
    lSql96.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
    lSql96.finish();
    Sql lSql97 = newSql();
    lSql97.setId("questiontypes_s");
    lSql97.start();
    lSql97.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
    lSql97.finish();
    Sql lSql98 = newSql();
    lSql98.setId("questiontypes_s");
    lSql98.start();
    lSql98.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
    lSql98.finish();
    Sql lSql99 = newSql();
    lSql99.setId("questiontypes_s");
    lSql99.start();
    lSql99.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
    lSql99.finish();
    Sql lSql100 = newSql();
    lSql100.setId("questiontypes_s");
    lSql100.start();
    lSql100.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
    lSql100.finish();
    Sql lSql101 = newSql();
    lSql101.setId("questiontypes_s");
    lSql101.start();
    lSql101.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
    lSql101.finish();
    Sql lSql102 = newSql();
    lSql102.setId("questiontypes_s");
    lSql102.start();
    lSql102.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
    lSql102.finish();

    // deleted instances
    Loop lLoop106 = newLoop();
    // Walks the posted "deleted" entries, and the xv: prefix reads each entry's P_INSTANCE_ID.
    // Deletion runs only for the save target.
    lLoop106.setOver("xp://deleted");
    lLoop106.start();
    while(lLoop106.isTrue()) {
      Assign lAssign104 = newAssign();
      lAssign104.start();
      lAssign104.assign("P_INSTANCE_ID", "" + resolve("%xv:P_INSTANCE_ID%", Dialog.ESCAPING.NONE) + "");
      lAssign104.finish();
      if (",save,".contains("," + getTarget() + ",")) {
        Sql lSql105 = newSql();
        lSql105.start();
        lSql105.append("{\n");
        // JDBC call syntax: the leading ? is the function's numeric return value, bound as the OUT
        // parameter P_RESULT. The two IN values are the instance and the user.
        lSql105.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
        lSql105.append("? = CALL xam_instances.instance_delete(\n");
        lSql105.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql105.append("kp_util.sanatizenumber(?),\n");
        lSql105.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql105.append("kp_util.sanatizenumber(?))\n");
        lSql105.append("}\n");
        lSql105.finish();
      }
    } lLoop106.finish();

    // submitted instances
    Loop lLoop147 = newLoop();
    lLoop147.setOver("xp://instances");
    lLoop147.start();
    while(lLoop147.isTrue()) {
      // the row's instance; a new row is processed under the list's instance
      Assign lAssign107 = newAssign();
      // For a posted row with an empty P_INSTANCE_ID, the default from this Assign is the list's
      // instance.
      lAssign107.setDefault("" + resolve("%LIST_INSTANCE_ID%", Dialog.ESCAPING.NONE) + "");
      lAssign107.start();
      lAssign107.assign("P_INSTANCE_ID", "" + resolve("%xv:P_INSTANCE_ID%", Dialog.ESCAPING.NONE) + "");
      lAssign107.finish();
      Assign lAssign108 = newAssign();
      lAssign108.start();
      // Each row brings its own context and action. ACTION_F decides between create and update
      // rights below.
      lAssign108.assign("P_CONTEXT_ID", "" + resolve("%xv:P_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "");
      lAssign108.finish();
      Assign lAssign109 = newAssign();
      lAssign109.start();
      lAssign109.assign("ACTION_F", "" + resolve("%xv:P_ACTION%", Dialog.ESCAPING.NONE) + "");
      lAssign109.finish();

      Sql lSql110 = newSql();
      lSql110.start();
      // Reads the subject of the row's instance as P_SUBJECT_ID.
      lSql110.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql110.append("SELECT subject_id P_SUBJECT_ID FROM xam_instance i where i.instance_id=kp_util.sanatizenumber(?)\n");
      lSql110.finish();

      // form field names per context question
      Sql lSql111 = newSql();
      lSql111.setId("FORM_F");
      lSql111.start();
      lSql111.append("select\n");
      lSql111.addParameters(resolve("%xv:P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      // The field names use the posted instance id, or "N" when it is empty. Instance 812 with
      // question 1044 gives FORM_F "812-1044" and FORM_F1 "F_812-1044", and a new row gives
      // "N-1044".
      lSql111.append("'F_'::varchar || nvl(nullif(?,'')::varchar,'N'::varchar) || '-'::varchar || cq.question_id::varchar FORM_F1,\n");
      lSql111.addParameters(resolve("%xv:P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql111.append("nvl(nullif(?,'')::varchar,'N'::varchar) || '-'::varchar || cq.question_id::varchar FORM_F\n");
      lSql111.append("from xam_context_question cq\n");
      lSql111.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql111.append("where context_id= kp_util.sanatizenumber(?)\n");
      lSql111.finish();

      // copy the submitted values to the form field variables
      Loop lLoop115 = newLoop();
      lLoop115.setOver("FORM_F");
      lLoop115.start();
      while(lLoop115.isTrue()) {
        Assign lAssign112 = newAssign();
        lAssign112.start();
        // val holds the name of the posted field, for example "xv:F_812-1044". The double resolve
        // on the next Assign reads that field's posted value.
        lAssign112.assign("val", "xv:F_" + resolve("%FORM_F%", Dialog.ESCAPING.NONE) + "");
        lAssign112.finish();
        Assign lAssign113 = newAssign();
        lAssign113.start();
        // Stores the posted value in a variable named after FORM_F, such as "812-1044". The insert
        // below reads it back as %%FORM_F%%.
        lAssign113.assign("" + resolve("%FORM_F%", Dialog.ESCAPING.NONE) + "", "" + resolve("%%val%%", Dialog.ESCAPING.NONE) + "");
        lAssign113.finish();
        Sql lSql114 = newSql();
        lSql114.start();
        lSql114.append("select\n");
        lSql114.addParameters(resolve("%val%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql114.append("? a,\n");
        lSql114.addParameters(resolve("%FORM_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql114.append("? b\n");
        lSql114.finish();
      } lLoop115.finish();

      // store text files
      if (!resolve("%STORAGE_F%").equals("")) {
        // Each STORAGE_F row is saved to disk for save and tmpsave. Its id and its file name
        // ending in "_xam_intake_answer" come from the row value, and the data comes from the
        // variable that value names.
        Loop lLoop117 = newLoop();
        lLoop117.setOver("STORAGE_F");
        lLoop117.start();
        while(lLoop117.isTrue()) {
          if (",save,tmpsave,".contains("," + getTarget() + ",")) {
            CheyenneHelper lTextfile116 = new CheyenneHelper(this);
            lTextfile116.setId("" + resolve("%STORAGE_F%", Dialog.ESCAPING.NONE) + "");
            lTextfile116.setFilename("" + resolve("%STORAGE_F%", Dialog.ESCAPING.NONE) + "_xam_intake_answer");
            lTextfile116.setType("Disk");
            lTextfile116.setAction("save");
            lTextfile116.start();
            lTextfile116.setData("" + resolve("%%STORAGE_F%%", Dialog.ESCAPING.NONE) + "");
            lTextfile116.finish();
          }
        } lLoop117.finish();
      }

      // contexts ensure the correct ID's
      Sql lSql118 = newSql();
      // Resolves the data context of the row's context again, so permissions and processing use
      // the context of this row.
      lSql118.start();
      lSql118.append("SELECT\n");
      lSql118.append("p_data_context_id,\n");
      lSql118.append("p_list_context_id,\n");
      lSql118.append("p_view_context_id\n");
      lSql118.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql118.addParameters(resolve("%P_CONTEXT_CODE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql118.append("FROM xam_contexts.get_context_ids(kp_util.sanatizenumber(?), ?)\n");
      lSql118.finish();
      Assign lAssign119 = newAssign();
      lAssign119.start();
      lAssign119.assign("P_AUTH_CONTEXT_ID", "" + resolve("%P_DATA_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "");
      lAssign119.finish();

      // getauth_s
      Sql lSql120 = newSql();
      // Unlike getauth_l, permissions here are checked for the user and data context only, without
      // an instance.
      lSql120.setId("getauth_s");
      lSql120.start();
      lSql120.append("select\n");
      lSql120.append("auth_create,auth_read,auth_update,auth_inactive,auth_delete\n");
      lSql120.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql120.addParameters(resolve("%P_AUTH_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql120.append("FROM xam_contexts.get_permissions(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
      lSql120.finish();

      // interlinked add creates a new instance
      if (resolve("%P_INTERLINK%").equals("1") && resolve("%ACTION_F%").equals("add") && resolve("%auth_create%").equals("1")) {
        // For an interlinked add that the user may create, the instance and subject become the
        // text "null" before the answers are stored and processed.
        Assign lAssign121 = newAssign();
        lAssign121.start();
        lAssign121.assign("P_INSTANCE_ID", "null");
        lAssign121.finish();
        Assign lAssign122 = newAssign();
        lAssign122.start();
        lAssign122.assign("P_SUBJECT_ID", "null");
        lAssign122.finish();
      }

      // && binds tighter than ||. An add needs auth_create "1", and any other action needs
      // auth_update "1". For example, "edit" with auth_update "0" goes to the else branch and sets
      // target to notautorised.
      if (resolve("%ACTION_F%").equals("add") && resolve("%auth_create%").equals("1")
          || !resolve("%ACTION_F%").equals("add") && resolve("%auth_update%").equals("1")) {
        if (",save,tmpsave,".contains("," + getTarget() + ",")) {
          Assign lAssign123 = newAssign();
          lAssign123.start();
          lAssign123.assign("CURR_SUBJECT_ID", "" + resolve("%CURR_SUBJECT_ID_F%", Dialog.ESCAPING.NONE) + "");
          lAssign123.assign("FORM_ID", "" + resolve("%FORM_ID_F%", Dialog.ESCAPING.NONE) + "");
          lAssign123.finish();
        }
        if (",save,".contains("," + getTarget() + ",")) {
          Assign lAssign124 = newAssign();
          lAssign124.start();
          // save stores with TMP_SAVE 0, and tmpsave with TMP_SAVE 1.
          lAssign124.assign("TMP_SAVE", "0");
          lAssign124.finish();
        }
        if (",tmpsave,".contains("," + getTarget() + ",")) {
          Assign lAssign125 = newAssign();
          lAssign125.start();
          lAssign125.assign("TMP_SAVE", "1");
          lAssign125.finish();
        }
        if (resolve("%ACTION_F%").equals("add")) {
          Assign lAssign126 = newAssign();
          lAssign126.start();
          // An add maps to "C" and an edit to "U". Any other action leaves P_ACTION_SHORT as it
          // was.
          lAssign126.assign("P_ACTION_SHORT", "C");
          lAssign126.finish();
        } else if (resolve("%ACTION_F%").equals("edit")) {
          Assign lAssign127 = newAssign();
          lAssign127.start();
          lAssign127.assign("P_ACTION_SHORT", "U");
          lAssign127.finish();
        }

        // create a transaction when none is given
        if (resolve("%P_TRX_ID%").equals("") && ",save,tmpsave,".contains("," + getTarget() + ",")) {
          // A transaction is opened only when none was passed in. Its P_TRX_ID column becomes
          // %P_TRX_ID% for each answer row inserted below.
          Sql lSql128 = newSql();
          lSql128.start();
          lSql128.append("select trx.P_TRX_ID\n");
          lSql128.addParameters(resolve("%SESSIONID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
          lSql128.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
          lSql128.append("from xam_transactions.create_trx(?,  kp_util.sanatizenumber(?)) trx;\n");
          lSql128.finish();
        }

        // store the answers in the temporary answer table
        Loop lLoop130 = newLoop();
        lLoop130.setOver("FORM_F");
        lLoop130.start();
        while(lLoop130.isTrue()) {
          if (",save,tmpsave,".contains("," + getTarget() + ",")) {
            Sql lSql129 = newSql();
            lSql129.start();
            // One XAM_TMP_ANSWER row per form field. Every value goes through a ? bound in the
            // order of the addParameters calls above each line.
            lSql129.append("INSERT INTO XAM_TMP_ANSWER\n");
            lSql129.append("(intake_id, answer, answer_else, set_sequence, question_id, instance_id, field_id, trx_id)\n");
            lSql129.append("VALUES\n");
            lSql129.append("(\n");
            lSql129.addParameters(resolve("%P_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql129.append("kp_util.sanatizenumber(?),\n");
            lSql129.addParameters(resolve("%%FORM_F%%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            // The answer is the part before "^^", cut to 256 characters first. For example,
            // "57^^notes" stores the answer "57".
            lSql129.append("kp_util.list_element(substr(?,1,256), 1,'^^'),\n");
            lSql129.addParameters(resolve("%%FORM_F%_else%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            // answer_else takes the field's own "_else" value when it is not empty. Otherwise it
            // takes the part after "^^", so "57^^notes" gives "notes".
            lSql129.append("case when kp_util.is_empty(?) = 0\n");
            lSql129.addParameters(resolve("%%FORM_F%_else%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql129.append("then substr(?,1,256)\n");
            lSql129.addParameters(resolve("%%FORM_F%%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql129.append("else kp_util.list_element(substr(?,1,256), 2,'^^')\n");
            lSql129.append("end,\n");
            lSql129.addParameters(resolve("%%FORM_F%_ordergroup%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql129.append("kp_util.sanatizenumber(?),\n");
            lSql129.addParameters(resolve("%FORM_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            // The question id is the last four characters of the field name. For example,
            // "812-1044" gives 1044.
            lSql129.append("kp_util.sanatizenumber(substring(? from '....$')),\n");
            lSql129.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql129.append("kp_util.sanatizenumber(?),\n");
            lSql129.addParameters(resolve("%FORM_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql129.append("?,\n");
            lSql129.addParameters(resolve("%P_TRX_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql129.append("?\n");
            lSql129.append(")\n");
            lSql129.finish();
          }
        } lLoop130.finish();

        if (",save,tmpsave,".contains("," + getTarget() + ",")) {
          Sql lSql131 = newSql();
          lSql131.start();
          // The inserted answers are committed before xam_process.process runs, and only for save
          // or tmpsave.
          lSql131.append("COMMIT;\n");
          lSql131.finish();
        }

        // process the transaction
        if (",save,".contains("," + getTarget() + ",")) {
          // Processes the transaction for the row's instance and data context. P_RESULT and
          // NEW_INSTANCE_ID come back as variables. tmpsave stops before this step.
          Sql lSql132 = newSql();
          lSql132.start();
          lSql132.addParameters(resolve("%P_TRX_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
          lSql132.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
          lSql132.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
          lSql132.addParameters(resolve("%P_DATA_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
          lSql132.append("select P_RESULT, P_NEW_INSTANCE_ID NEW_INSTANCE_ID from xam_process.process(?, kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(?));\n");
          lSql132.finish();
        }

        // result 4: not authorised
        if (resolve("%P_RESULT%").equals("4")) {
          // Result 4 sends the request to xam.error with the current ids URL-escaped. The return
          // leaves the method, so later posted rows are not handled.
          Assign lAssign133 = newAssign();
          lAssign133.start();
          lAssign133.assign("target", "notautorised");
          lAssign133.finish();
          Sql lSql134 = newSql();
          lSql134.start();
          lSql134.append("ROLLBACK\n");
          lSql134.finish();
          Redirect lRedirect135 = newRedirect();
          lRedirect135.start();
          lRedirect135.append("cddid=xam.error&cmode=" + resolve("%cmode%", Dialog.ESCAPING.URL) + "&P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.URL) + "&P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.URL) + "&P_TASK_ID=" + resolve("%P_TASK_ID%", Dialog.ESCAPING.URL) + "&P_NAV_ID=" + resolve("%NAV_ID%", Dialog.ESCAPING.URL) + "&P_ACTION=" + resolve("%P_ACTION%", Dialog.ESCAPING.URL) + "&P_HANDLE_TASK_ID=" + resolve("%P_HANDLE_TASK_ID%", Dialog.ESCAPING.URL) + "&P_DIALOG=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&P_TRX_ID=" + resolve("%P_TRX_ID%", Dialog.ESCAPING.URL) + "");
          lRedirect135.finish();
          return;
        }
        // any other non-zero result of process (save only): error
        if (",save,".contains("," + getTarget() + ",") && !resolve("%P_RESULT%").equals("0")) {
          // Any other result than "0" after a save goes to the same error dialog and also ends the
          // method.
          Assign lAssign136 = newAssign();
          lAssign136.start();
          lAssign136.assign("target", "error");
          lAssign136.finish();
          Sql lSql137 = newSql();
          lSql137.start();
          lSql137.append("ROLLBACK\n");
          lSql137.finish();
          Redirect lRedirect138 = newRedirect();
          lRedirect138.start();
          lRedirect138.append("cddid=xam.error&cmode=" + resolve("%cmode%", Dialog.ESCAPING.URL) + "&P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.URL) + "&P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.URL) + "&P_TASK_ID=" + resolve("%P_TASK_ID%", Dialog.ESCAPING.URL) + "&P_NAV_ID=" + resolve("%NAV_ID%", Dialog.ESCAPING.URL) + "&P_ACTION=" + resolve("%P_ACTION%", Dialog.ESCAPING.URL) + "&P_HANDLE_TASK_ID=" + resolve("%P_HANDLE_TASK_ID%", Dialog.ESCAPING.URL) + "&P_DIALOG=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&P_TRX_ID=" + resolve("%P_TRX_ID%", Dialog.ESCAPING.URL) + "");
          lRedirect138.finish();
          return;
        }

        Assign lAssign139 = newAssign();
        // The session scope keeps the id beyond this request.
        lAssign139.setScope("session");
        lAssign139.start();
        lAssign139.assign("LAST_PROCESSED_INSTANCE", "" + resolve("%NEW_INSTANCE_ID%", Dialog.ESCAPING.NONE) + "");
        lAssign139.finish();
        Assign lAssign140 = newAssign();
        // When P_ROW_ID is empty, this Assign's default "N0" applies.
        lAssign140.setDefault("N0");
        lAssign140.start();
        lAssign140.assign("P_ROW_ID", "" + resolve("%P_ROW_ID%", Dialog.ESCAPING.NONE) + "");
        lAssign140.finish();
        if (",save,tmpsave,".contains("," + getTarget() + ",")) {
          Sql lSql141 = newSql();
          lSql141.start();
          lSql141.append("COMMIT\n");
          lSql141.finish();
        }
      } else {
        // Without the needed right nothing is stored for this row, and the loop goes on with the
        // next posted row.
        Assign lAssign142 = newAssign();
        lAssign142.start();
        lAssign142.assign("target", "notautorised");
        lAssign142.finish();
      }

      if (",save,tmpsave,".contains("," + getTarget() + ",")) {
        Assign lAssign143 = newAssign();
        // After a store, NEW_INSTANCE_ID uses the row's P_INSTANCE_ID as this Assign's default
        // when processing gave no new id.
        lAssign143.setDefault("" + resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE) + "");
        lAssign143.start();
        lAssign143.assign("NEW_INSTANCE_ID", "" + resolve("%NEW_INSTANCE_ID%", Dialog.ESCAPING.NONE) + "");
        lAssign143.finish();
      }

      // task handling
      if (!resolve("%P_TASK_ID%").equals("")) {
        // A newly added instance is linked to the task through select_instance. Its p_result is
        // read back as a variable.
        if (resolve("%ACTION_F%").equals("add") && ",save,".contains("," + getTarget() + ",")) {
          Sql lSql144 = newSql();
          lSql144.setId("IntakeShow_07");
          lSql144.start();
          lSql144.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
          lSql144.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
          lSql144.addParameters(resolve("%NEW_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
          lSql144.append("SELECT p_result FROM xam_handler_chy.select_instance(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(?));\n");
          lSql144.finish();
        }
        // For save_and_next, the task is marked done and the browser goes to the next task, which
        // p_next_task_id returns as P_NEXT_TASK_ID. The return ends the method after the first
        // posted row.
        if (resolve("%org_target%").equals("save_and_next")) {
          if (",save,".contains("," + getTarget() + ",")) {
            Sql lSql145 = newSql();
            lSql145.start();
            lSql145.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql145.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql145.append("select p_result, p_next_task_id from xam_handler_chy.mark_done(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
            lSql145.finish();
          }
          if (",save,".contains("," + getTarget() + ",")) {
            Redirect lRedirect146 = newRedirect();
            lRedirect146.start();
            lRedirect146.append("cddid=xam.handle_task&P_TASK_ID=" + resolve("%P_NEXT_TASK_ID%", Dialog.ESCAPING.URL) + "&PREV_TASK_ID=" + resolve("%P_TASK_ID%", Dialog.ESCAPING.URL) + "&skipkpwindowhistory=true");
            lRedirect146.finish();
            return;
          }
        }
      }
    } lLoop147.finish();
    // the answer lists the rows of the list's instance
    Assign lAssign148 = newAssign();
    // The posted rows overwrote P_INSTANCE_ID, so the list's own instance is restored for whatever
    // runs after this section.
    lAssign148.start();
    lAssign148.assign("P_INSTANCE_ID", "" + resolve("%LIST_INSTANCE_ID%", Dialog.ESCAPING.NONE) + "");
    lAssign148.finish();
  }

  /**
   * Languages by index: 0 is null, 1 is "nl" and 2 is "en". Each section passes this array to
   * getLanguageIdx.
   */
  private static final String cLanguages[] =
  {
      null, "nl", "en"
  };

  /**
   * Holds no translation rows.
   */
  private static final String cTranslations[][] =
  {
  };
}
