/*
 * Builds a paged, searchable list of data instances as dialog markup from SQL on the xam tables,
 * with per-row edit, delete and navigation links and a task-selection mode. loadSection checks the
 * caller's role and works out which contexts, labels and permissions apply. It then loads the
 * named result sets nav_btns, headers, list and listpagenumber, plus variables such as SORT,
 * TOTAL_ITEMS and the link templates. dialogSection repeats the role check and prints the markup
 * by looping over those sets, so it depends on what loadSection left behind. submitSection handles
 * the search, select and save targets by redirecting, or by calling task handlers in the database
 * first; all state passes between steps as %NAME% variables and named result sets.
 */
package nl.evlavel.chyapp.chy.xam;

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
 * Every section repeats the role gate and the language lookup itself rather than relying on
 * another section having done them.
 */
public class instance_list extends Dialog {

  /**
   * Column index into cTranslations for the active language, recomputed at the start of every
   * section from cLanguages.
   */
  private int iLanguageIdx;
  
  /**
   * Comma-separated role list from the 'role' annotation; null means the dialog has no role
   * restriction and the gate is skipped entirely.
   */
  private String iAuthRoles;
  
  /**
   * Shared logger; in this class only the role gate writes to it, at info level.
   */
  private static Logger log4j = Log4jUtil.createLogger();

  protected void initialize() {
    setLegacyMode(false);
  }

  /**
   * Prepares every variable and result set that dialogSection prints, in a fixed order: role gate,
   * link targets, paging, context resolution, labels, permissions, then headers, rows, pager data
   * and links. Later steps read variables set by earlier ones, so reordering steps changes which
   * values the SQL sees.
   */
  protected void loadSection() {
    iAuthRoles = getAnnotation("role");
    // Roles are matched as whole tokens by wrapping both sides in commas: with roles
    // "admin,editor", role "edit" gives ",admin,editor," which does not contain ",edit,", so it is
    // rejected, while "editor" passes. An empty or null active role is rejected before that test.
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if ((lRole == null) || (lRole.equals(""))) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      else if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    // LOCK_LIB and LOCK_USERMANAGEMENT copy their configured variables; setDefault acts as the
    // fallback value, here "true", when the assigned expression resolves empty, and the same
    // pattern recurs throughout this method.
    Assign lAssign1 = newAssign();
    lAssign1.setDefault("true");
    lAssign1.start();
    lAssign1.assign("LOCK_LIB", ""+resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE)+""); 
    lAssign1.assign("LOCK_USERMANAGEMENT", ""+resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE)+""); 
    lAssign1.finish();
    // Loads the BUTTON and OVBUTTON children of navigation node P_NAV_ID as the named set
    // nav_btns, which dialogSection loops over for the toolbar and again for every row. Each
    // addParameters call binds the next "?" in text order, so every parameter is added just before
    // the line holding its placeholder; moving a line without its parameter shifts all later
    // bindings.
    Sql lSql2 = newSql();
    lSql2.setId("nav_btns");
    lSql2.start();
    lSql2.append("select n.nav_id,\n");
    lSql2.append("nvl(nl.label,n.label) \"label\",\n");
    lSql2.append("n.context_id,\n");
    lSql2.addParameters(resolve("%THIS_MEDEWERKER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    // The url column gets {THIS_MEDEWERKER_ID} replaced by the current value of that variable,
    // bound as the first parameter.
    lSql2.append("replace(n.url,'{THIS_MEDEWERKER_ID}',?) url,\n");
    lSql2.append("ct.dialog,\n");
    // OVBUTTON rows open in kpwindowoverlay and all other rows in kpwindowb2; dialogSection uses
    // this column as diag_target.
    lSql2.append("decode(n.type,'OVBUTTON','kpwindowoverlay','kpwindowb2') diag_target\n");
    lSql2.append("from xam_navigation n\n");
    // Outer joins keep buttons that have no context; their context_id and dialog come back empty,
    // which dialogSection treats as "open the raw url".
    lSql2.append("left outer join xam_context c on c.context_id=n.context_id\n");
    lSql2.append("left outer join xam_contexttype ct on c.contexttype_id=ct.contexttype_id\n");
    lSql2.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    // The label falls back to n.label when there is no translation for clanguage.
    lSql2.append("left join xam_navigation_lang nl on nl.nav_id=n.nav_id and nl.lang=?\n");
    lSql2.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql2.append("where n.parent_id = kp_util.sanatizenumber(?) and n.type in ('BUTTON','OVBUTTON')\n");
    lSql2.addParameters(resolve("%THIS_GROUP_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    // THIS_GROUP_ID is split on commas into a numeric array and a button is kept when its roles
    // array shares at least one element with it (PostgreSQL array overlap). For example group
    // "3,7" keeps a button with roles {7,9} and drops one with {1,2}.
    lSql2.append("and n.roles && (regexp_split_to_array(?, ',')::numeric[])\n");
    lSql2.append("order by n.nav_order\n");
    lSql2.finish();
    // In overlay mode every default link target is forced to kpwindowoverlay, so clicks stay
    // inside the overlay.
    if ((resolve("%cmode%").contains("overlay"))) {
      Assign lAssign3 = newAssign();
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
    }
    else {
      // Outside overlay mode each target takes its OVERWRITE_ variable when set and otherwise
      // keeps its current value, e.g. an empty OVERWRITE_DEFAULT_TARGET_TOPCONTROLS leaves
      // DEFAULT_TARGET_TOPCONTROLS as it was.
      Assign lAssign8 = newAssign();
      lAssign8.setDefault(""+resolve("%DEFAULT_TARGET_TOPCONTROLS%", Dialog.ESCAPING.NONE)+""); 
      lAssign8.start();
      lAssign8.assign("DEFAULT_TARGET_TOPCONTROLS", ""+resolve("%OVERWRITE_DEFAULT_TARGET_TOPCONTROLS%", Dialog.ESCAPING.NONE)+"");
      lAssign8.finish();
      Assign lAssign9 = newAssign();
      lAssign9.setDefault(""+resolve("%DEFAULT_TARGET_DIAGCONTROLS%", Dialog.ESCAPING.NONE)+""); 
      lAssign9.start();
      lAssign9.assign("DEFAULT_TARGET_DIAGCONTROLS", ""+resolve("%OVERWRITE_DEFAULT_TARGET_DIAGCONTROLS%", Dialog.ESCAPING.NONE)+"");
      lAssign9.finish();
      Assign lAssign10 = newAssign();
      lAssign10.setDefault(""+resolve("%DEFAULT_TARGET_LISTLINKS%", Dialog.ESCAPING.NONE)+""); 
      lAssign10.start();
      lAssign10.assign("DEFAULT_TARGET_LISTLINKS", ""+resolve("%OVERWRITE_DEFAULT_TARGET_LISTLINKS%", Dialog.ESCAPING.NONE)+"");
      lAssign10.finish();
      Assign lAssign11 = newAssign();
      lAssign11.setDefault(""+resolve("%DEFAULT_TARGET_LISTCONTROLS%", Dialog.ESCAPING.NONE)+""); 
      lAssign11.start();
      lAssign11.assign("DEFAULT_TARGET_LISTCONTROLS", ""+resolve("%OVERWRITE_DEFAULT_TARGET_LISTCONTROLS%", Dialog.ESCAPING.NONE)+"");
      lAssign11.finish();
      Assign lAssign12 = newAssign();
      lAssign12.setDefault(""+resolve("%DEFAULT_TARGET_MOREBUTTONS%", Dialog.ESCAPING.NONE)+""); 
      lAssign12.start();
      lAssign12.assign("DEFAULT_TARGET_MOREBUTTONS", ""+resolve("%OVERWRITE_DEFAULT_TARGET_MOREBUTTONS%", Dialog.ESCAPING.NONE)+"");
      lAssign12.finish();
    }
    // A page size arriving in the request is remembered in session scope as ctxITEMS_PER_PAGE, but
    // only when it is non-empty and differs from the stored one. This lets the size survive
    // requests that omit it: pick 25, and the next plain request falls back to 25 at the following
    // step.
    if (!(resolve("%ITEMS_PER_PAGE%").equals("")) && (!(resolve("%ITEMS_PER_PAGE%").equals(resolve("%ctxITEMS_PER_PAGE%"))))) {
      Assign lAssign13 = newAssign();
      lAssign13.setScope("session");
      lAssign13.setDefault("10");
      lAssign13.start();
      lAssign13.assign("ctxITEMS_PER_PAGE", ""+resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE)+""); 
      lAssign13.finish();
    }
    // ITEMS_PER_PAGE falls back to the session value; together with the step above this yields the
    // page size used by all paging SQL below.
    Assign lAssign14 = newAssign();
    lAssign14.setDefault(""+resolve("%ctxITEMS_PER_PAGE%", Dialog.ESCAPING.NONE)+""); 
    lAssign14.start();
    lAssign14.assign("ITEMS_PER_PAGE", ""+resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE)+"");
    lAssign14.finish();
    // PAGE_INDEX defaults to 1 and LIMIT to 10 when absent.
    Assign lAssign15 = newAssign();
    lAssign15.setDefault("1");
    lAssign15.start();
    lAssign15.assign("PAGE_INDEX", ""+resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE)+""); 
    lAssign15.finish();
    Assign lAssign16 = newAssign();
    lAssign16.setDefault("10");
    lAssign16.start();
    lAssign16.assign("LIMIT", ""+resolve("%LIMIT%", Dialog.ESCAPING.NONE)+""); 
    lAssign16.finish();
    // PAGE_OFFSET is the number of rows before the current page: page 3 with 25 per page gives
    // (3-1)*25 = 50.
    Sql lSql17 = newSql();
    lSql17.start();
    lSql17.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql17.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql17.append("select (kp_util.sanatizenumber(?) - 1)*kp_util.sanatizenumber(?) PAGE_OFFSET\n");
    lSql17.finish();
    Assign lAssign18 = newAssign();
    lAssign18.setDefault("1");
    lAssign18.start();
    lAssign18.assign("PAGE_INDEX", ""+resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE)+""); 
    lAssign18.finish();
    // The list is reached either through a navigation node or through an explicit address in
    // P_XAM_ADDRESS. Without an address, the node's own add, view and edit contexts and its stored
    // address are read, skipping deleted nodes.
    if (resolve("%P_XAM_ADDRESS%").isEmpty()) {
      Sql lSql19 = newSql();
      lSql19.start();
      lSql19.append("SELECT\n");
      lSql19.append("add_context s_add_context,\n");
      lSql19.append("view_context s_view_context,\n");
      lSql19.append("edit_context s_edit_context,\n");
      lSql19.append("address address_raw\n");
      lSql19.append("FROM xam_navigation n\n");
      lSql19.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql19.append("WHERE n.nav_id=kp_util.sanatizenumber(?)\n");
      lSql19.append("AND n.deleted = 0\n");
      lSql19.finish();
    }
    else {
      // With an address, ADDRESS_RAW is the address itself and add, edit and view all use the view
      // context of the address's target context.
      Assign lAssign20 = newAssign();
      lAssign20.start();
      lAssign20.assign("ADDRESS_RAW", ""+resolve("%P_XAM_ADDRESS%", Dialog.ESCAPING.NONE)+""); 
      lAssign20.finish();
      Sql lSql21 = newSql();
      lSql21.start();
      lSql21.append("select\n");
      lSql21.append("p_view_context_id s_add_context,\n");
      lSql21.append("p_view_context_id s_edit_context,\n");
      lSql21.append("p_view_context_id s_view_context\n");
      lSql21.addParameters(resolve("%P_XAM_ADDRESS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql21.append("from xam_contexts.get_context_ids( xam_address.get_target_context(?),null)\n");
      lSql21.finish();
    }
    // Any address, from either branch, sets P_CONTEXT_ID to its target context and clears
    // P_CONTEXT_CODE, then builds ADDRESS by filling in placeholders. A non-empty ADDRESS later
    // selects the address-based header and list queries.
    if (!(resolve("%ADDRESS_RAW%").equals(""))) {
      Sql lSql22 = newSql();
      lSql22.start();
      lSql22.addParameters(resolve("%ADDRESS_RAW%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql22.append("select xam_address.get_target_context(?) P_CONTEXT_ID, '' P_CONTEXT_CODE\n");
      lSql22.finish();
      Sql lSql23 = newSql();
      lSql23.start();
      lSql23.addParameters(resolve("%ADDRESS_RAW%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql23.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql23.addParameters(resolve("%THIS_MEDEWERKER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      // The inner replace runs first: with P_INSTANCE_ID 42, every $P_INSTANCE_ID$ in the raw
      // address becomes 42, then the outer replace fills {THIS_MEDEWERKER_ID}; parameters bind in
      // that same order.
      lSql23.append("select replace(replace(?,'$P_INSTANCE_ID$',?),'{THIS_MEDEWERKER_ID}',?) address\n");
      lSql23.finish();
    }
    // Resolves the data, list and view contexts from P_CONTEXT_ID or P_CONTEXT_CODE; these three
    // ids drive the permissions, the headers and the row query.
    Sql lSql24 = newSql();
    lSql24.start();
    lSql24.append("select\n");
    lSql24.append("p_data_context_id,\n");
    lSql24.append("p_list_context_id,\n");
    lSql24.append("p_view_context_id\n");
    lSql24.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql24.addParameters(resolve("%P_CONTEXT_CODE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql24.append("from xam_contexts.get_context_ids(kp_util.sanatizenumber(?),?)\n");
    lSql24.finish();
    // A named set (P_NDS_ID) takes priority for labels, its name becoming p_data_label; otherwise
    // data and view labels come from the list context and instance in the current language.
    if (!(resolve("%P_NDS_ID%").isEmpty())) {
      Sql lSql25 = newSql();
      lSql25.start();
      lSql25.addParameters(resolve("%P_NDS_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql25.append("select nds_name p_data_label from xam_named_set where nds_id=kp_util.sanatizenumber(?)\n");
      lSql25.finish();
    }
    else {
      Sql lSql26 = newSql();
      lSql26.start();
      lSql26.addParameters(resolve("%P_LIST_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql26.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql26.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql26.append("SELECT p_data_label, p_view_label FROM xam_instances.get_dialog_labels(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),?);\n");
      lSql26.finish();
    }
    // Permissions are checked against the data context, not the list or view context.
    Assign lAssign27 = newAssign();
    lAssign27.start();
    lAssign27.assign("P_AUTH_CONTEXT_ID", ""+resolve("%P_DATA_CONTEXT_ID%", Dialog.ESCAPING.NONE)+""); 
    lAssign27.finish();
    Assign lAssign28 = newAssign();
    lAssign28.start();
    lAssign28.assign("P_READONLY", ""+resolve("%P_READONLY%", Dialog.ESCAPING.NONE)+""); 
    lAssign28.assign("P_HANDLE_TASK_ID", ""+resolve("%P_HANDLE_TASK_ID%", Dialog.ESCAPING.NONE)+""); 
    lAssign28.finish();
    // Add, edit and view each take their S_ value and fall back to the view context;
    // P_VIEW_CONTEXT_ID is read for the fallback before this block reassigns it. Example:
    // S_EDIT_CONTEXT empty and P_VIEW_CONTEXT_ID 12 gives P_EDIT_CONTEXT_ID 12.
    Assign lAssign29 = newAssign();
    lAssign29.setDefault(""+resolve("%P_VIEW_CONTEXT_ID%", Dialog.ESCAPING.NONE)+""); 
    lAssign29.start();
    lAssign29.assign("P_ADD_CONTEXT_ID", ""+resolve("%S_ADD_CONTEXT%", Dialog.ESCAPING.NONE)+""); 
    lAssign29.assign("P_EDIT_CONTEXT_ID", ""+resolve("%S_EDIT_CONTEXT%", Dialog.ESCAPING.NONE)+""); 
    lAssign29.assign("P_VIEW_CONTEXT_ID", ""+resolve("%S_VIEW_CONTEXT%", Dialog.ESCAPING.NONE)+""); 
    lAssign29.finish();
    // Without an explicit context the list context becomes P_CONTEXT_ID; the context lookup above
    // already ran with the empty value, so this only affects later queries and the links built at
    // the end.
    if (resolve("%P_CONTEXT_ID%").isEmpty()) {
      Assign lAssign30 = newAssign();
      lAssign30.start();
      lAssign30.assign("P_CONTEXT_ID", ""+resolve("%p_list_context_id%", Dialog.ESCAPING.NONE)+""); 
      lAssign30.finish();
    }
    // Looks up the dialog registered for each context's type, giving P_ADD_CONTEXT_DIAG,
    // P_EDIT_CONTEXT_DIAG and P_VIEW_CONTEXT_DIAG. An empty add dialog makes ADD_LINK fall back to
    // xam.instance_addedit further down.
    Sql lSql31 = newSql();
    lSql31.start();
    lSql31.append("select\n");
    lSql31.append("ct.dialog	P_ADD_CONTEXT_DIAG\n");
    lSql31.append("from xam_context c\n");
    lSql31.append("join xam_contexttype ct on ct.contexttype_id = c.contexttype_id\n");
    lSql31.addParameters(resolve("%P_ADD_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql31.append("where c.context_id = kp_util.sanatizenumber(?)\n");
    lSql31.finish();
    Sql lSql32 = newSql();
    lSql32.start();
    lSql32.append("select\n");
    lSql32.append("ct.dialog	P_EDIT_CONTEXT_DIAG\n");
    lSql32.append("from xam_context c\n");
    lSql32.append("join xam_contexttype ct on ct.contexttype_id = c.contexttype_id\n");
    lSql32.addParameters(resolve("%P_EDIT_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql32.append("where c.context_id = kp_util.sanatizenumber(?)\n");
    lSql32.finish();
    Sql lSql33 = newSql();
    lSql33.start();
    lSql33.append("select\n");
    lSql33.append("ct.dialog	P_VIEW_CONTEXT_DIAG\n");
    lSql33.append("from xam_context c\n");
    lSql33.append("join xam_contexttype ct on ct.contexttype_id = c.contexttype_id\n");
    lSql33.addParameters(resolve("%P_VIEW_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
    lSql33.append("where c.context_id = kp_util.sanatizenumber(?)\n");
    lSql33.finish();
    // Embedded as a sub-list, the grid is titled with the data label and the dialog title stays
    // empty; standalone, the grid shows the view label and the dialog the data label.
    if (resolve("%P_SUB%").equals("true")) {
      Assign lAssign35 = newAssign();
      lAssign35.start();
      lAssign35.assign("p_grid_label", ""+resolve("%p_data_label%", Dialog.ESCAPING.NONE)+""); 
      lAssign35.assign("p_diag_label", "");
      lAssign35.finish();
    }
    else {
      Assign lAssign36 = newAssign();
      lAssign36.start();
      lAssign36.assign("p_grid_label", ""+resolve("%p_view_label%", Dialog.ESCAPING.NONE)+""); 
      lAssign36.assign("p_diag_label", ""+resolve("%p_data_label%", Dialog.ESCAPING.NONE)+""); 
      lAssign36.finish();
    }
    // Only a default branch exists, so every database type takes this path.
    switch (getDatabaseType()) {
      default: {
        // getauth_l yields the create, read, update, inactive and delete flags for this user, the
        // data context and the parent instance; the rest of the page compares them with "1".
        Sql lSql37 = newSql();
        lSql37.setId("getauth_l");
        lSql37.start();
        lSql37.append("SELECT\n");
        lSql37.append("auth_create,\n");
        lSql37.append("auth_read,\n");
        lSql37.append("auth_update,\n");
        lSql37.append("auth_inactive,\n");
        lSql37.append("auth_delete\n");
        lSql37.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql37.addParameters(resolve("%P_AUTH_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql37.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql37.append("FROM xam_contexts.get_permissions(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
        lSql37.finish();
        // Without read permission nothing up to the matching brace runs: no headers, rows, text
        // files, pager figures or context label. The links after that brace are still built.
        if ("1".equals(resolve("%AUTH_READ%"))) {
          // Three header sources in priority order: named set, list context when there is no
          // ADDRESS, list context for an address. Each stores a named set 'headers' and a
          // DEFAULT_ORDERBY that SORT falls back to.
          if (!(resolve("%P_NDS_ID%").isEmpty())) {
            Sql lSql38 = newSql();
            lSql38.start();
            // The first column (display_order 1) goes into h1_ variables; it supplies each row's
            // item value and the first entry of the list query's column definitions.
            lSql38.append("select nsh.ndsh_header h1_question_text,\n");
            lSql38.append("nsh.ndsh_display_field h1_fieldname,\n");
            lSql38.append("nsh.ndsh_display_field h1_fieldname2,\n");
            lSql38.append("'c'       || to_char(nsh.display_order) h1_display_order,\n");
            lSql38.append("nsh.ndsh_data_type h1_data_type,\n");
            lSql38.append("nsh.ndsh_data_field h1_orderby\n");
            lSql38.append("from xam_named_set_header nsh\n");
            lSql38.addParameters(resolve("%P_NDS_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql38.append("where nsh.nds_id = kp_util.sanatizenumber(?) and display_order=1\n");
            lSql38.append("order by nsh.display_order\n");
            lSql38.finish();
            Sql lSql39 = newSql();
            // headers_nds holds the remaining columns and feeds the column-definition loop of the
            // named-set list query.
            lSql39.setId("headers_nds");
            lSql39.start();
            lSql39.append("select nsh.ndsh_header question_text,\n");
            lSql39.append("nsh.ndsh_display_field fieldname,\n");
            lSql39.append("nsh.ndsh_display_field fieldname2,\n");
            lSql39.append("'c'       || to_char(nsh.display_order) display_order,\n");
            lSql39.append("nsh.ndsh_data_type data_type,\n");
            lSql39.append("nsh.ndsh_data_field orderby\n");
            lSql39.append("from xam_named_set_header nsh\n");
            lSql39.addParameters(resolve("%P_NDS_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql39.append("where nsh.nds_id = kp_util.sanatizenumber(?) and display_order>1\n");
            lSql39.append("order by nsh.display_order\n");
            lSql39.finish();
            Sql lSql40 = newSql();
            // headers holds every column for the grid; here question_id is the display order, so
            // the per-cell text-file id built from %question_id% uses it.
            lSql40.setId("headers");
            lSql40.start();
            lSql40.append("select nsh.ndsh_header question_text,\n");
            lSql40.append("nsh.ndsh_display_field fieldname,\n");
            lSql40.append("nsh.ndsh_display_field fieldname2,\n");
            lSql40.append("'c'       || to_char(nsh.display_order) display_order,\n");
            lSql40.append("nsh.ndsh_data_type data_type,\n");
            lSql40.append("nsh.ndsh_data_field orderby,\n");
            lSql40.append("nsh.display_order question_id\n");
            lSql40.append("from xam_named_set_header nsh\n");
            lSql40.addParameters(resolve("%P_NDS_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql40.append("where nsh.nds_id = kp_util.sanatizenumber(?)\n");
            lSql40.append("order by nsh.display_order\n");
            lSql40.finish();
            // DEFAULT_ORDERBY and SELECT_FIELD both come from the first column that has header
            // text; select_field marks the cell that carries the row's link or select action.
            Sql lSql41 = newSql();
            lSql41.start();
            lSql41.append("select nsh.ndsh_data_field default_orderby\n");
            lSql41.append("from xam_named_set_header nsh\n");
            lSql41.addParameters(resolve("%P_NDS_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql41.append("where nsh.nds_id = kp_util.sanatizenumber(?) and nsh.ndsh_header is not null\n");
            lSql41.append("order by nsh.display_order\n");
            lSql41.append("limit 1\n");
            lSql41.finish();
            Sql lSql42 = newSql();
            lSql42.start();
            lSql42.append("select nsh.ndsh_display_field select_field\n");
            lSql42.append("from xam_named_set_header nsh\n");
            lSql42.addParameters(resolve("%P_NDS_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql42.append("where nsh.nds_id = kp_util.sanatizenumber(?) and nsh.ndsh_header is not null\n");
            lSql42.append("order by nsh.display_order\n");
            lSql42.append("limit 1\n");
            lSql42.finish();
          }
          else if (resolve("%ADDRESS%").equals("")) {
            // Context headers: one column per question of the list context, in display order.
            // Example: display order 2 gives fieldname "c2_val varchar" for the crosstab column
            // list, fieldname2 "c2_val" for search and cell lookup, and display_order "c2".
            Sql lSql43 = newSql();
            lSql43.setId("headers");
            lSql43.start();
            lSql43.append("select\n");
            lSql43.append("nvl(ql.question_text,q.question_text) question_text,\n");
            lSql43.append("'c' || to_char(cq.display_order) || '_val varchar' fieldname,\n");
            lSql43.append("'c' || to_char(cq.display_order) || '_val' fieldname2,\n");
            lSql43.append("'c' || to_char(cq.display_order) display_order,\n");
            lSql43.append("qt.questiontype_name questiontype,\n");
            // The crosstab value columns are declared varchar, so sorting needs a conversion:
            // number questions sort by kp_util.sanatizenumber(cN_val), dates by
            // kp_util.sanatizedate(cN_val), and everything else as text, where "10" would sort
            // before "9".
            lSql43.append("decode(q.questiontype_id, qtnumberid(),\n");
            lSql43.append("'kp_util.sanatizenumber(c'||to_char(cq.display_order)||'_val)', qtdateid(),'kp_util.sanatizedate(c'||to_char(cq.display_order)||'_val)',\n");
            lSql43.append("'c'||to_char(cq.display_order)||'_val') orderby,\n");
            lSql43.append("cq.question_id,\n");
            // Currency display types get the valuta class on cells and align-right on headers;
            // other types get empty classes.
            lSql43.append("decode(dt.displaytype_code,'currency','valuta','') display_class,\n");
            lSql43.append("decode(dt.displaytype_code,'currency','align-right','') header_class\n");
            lSql43.append("from xam_context_question cq\n");
            lSql43.append("join xam_displaytype dt on cq.displaytype_id=dt.displaytype_id\n");
            lSql43.append("join xam_question q on q.question_id = cq.question_id\n");
            lSql43.append("join xam_questiontype qt on qt.questiontype_id = q.questiontype_id\n");
            lSql43.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql43.append("left join xam_question_lang ql on (ql.question_id = cq.question_id and ql.lang = ?)\n");
            lSql43.addParameters(resolve("%P_LIST_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql43.append("where context_id = kp_util.sanatizenumber(?)\n");
            lSql43.append("order by cq.display_order\n");
            lSql43.finish();
            // DEFAULT_ORDERBY is the sort expression of the question with the lowest display
            // order.
            Sql lSql44 = newSql();
            lSql44.start();
            lSql44.append("select\n");
            lSql44.append("decode(q.questiontype_id, qtnumberid(),\n");
            lSql44.append("'kp_util.sanatizenumber(c'||to_char(cq.display_order)||'_val)', qtdateid(),'kp_util.sanatizedate(c'||to_char(cq.display_order)||'_val)',\n");
            lSql44.append("'c'||to_char(cq.display_order)||'_val') default_orderby\n");
            lSql44.append("from xam_context_question cq\n");
            lSql44.append("join xam_question q on q.question_id = cq.question_id\n");
            lSql44.addParameters(resolve("%P_LIST_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql44.append("where context_id = kp_util.sanatizenumber(?)\n");
            lSql44.append("order by cq.display_order\n");
            lSql44.append("limit 1\n");
            lSql44.finish();
          }
          else {
            // Address headers mirror the context ones but sort every column as plain cN_val text.
            Sql lSql45 = newSql();
            lSql45.setId("headers");
            lSql45.start();
            lSql45.append("select\n");
            lSql45.append("nvl(ql.question_text,q.question_text) question_text,\n");
            lSql45.append("'c' || to_char(cq.display_order) || '_val varchar' fieldname,\n");
            lSql45.append("'c' || to_char(cq.display_order) || '_val' fieldname2,\n");
            lSql45.append("'c' || to_char(cq.display_order) display_order,\n");
            lSql45.append("qt.questiontype_name questiontype,\n");
            lSql45.append("'c'||to_char(cq.display_order)||'_val' orderby,\n");
            lSql45.append("cq.question_id,\n");
            lSql45.append("decode(dt.displaytype_code,'currency','valuta','') display_class,\n");
            lSql45.append("decode(dt.displaytype_code,'currency','align-right','') header_class\n");
            lSql45.append("from xam_context_question cq\n");
            lSql45.append("join xam_displaytype dt on cq.displaytype_id=dt.displaytype_id\n");
            lSql45.append("join xam_question q on q.question_id = cq.question_id\n");
            lSql45.append("join xam_questiontype qt on qt.questiontype_id = q.questiontype_id\n");
            lSql45.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql45.append("left join xam_question_lang ql on (ql.question_id = cq.question_id and ql.lang = ?)\n");
            lSql45.addParameters(resolve("%P_LIST_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql45.append("where context_id = kp_util.sanatizenumber(?)\n");
            lSql45.append("order by cq.display_order\n");
            lSql45.finish();
            // For addresses DEFAULT_ORDERBY is the first column's plain name, matching the orderby
            // values above.
            Sql lSql46 = newSql();
            lSql46.start();
            lSql46.append("select\n");
            lSql46.append("/*decode(q.questiontype_id, qtnumberid(),\n");
            lSql46.append("'kp_util.sanatizenumber(c'||to_char(cq.display_order)||'_val)', qtdateid(),'kp_util.sanatizedate(c'||to_char(cq.display_order)||'_val)',\n");
            lSql46.append("'c'||to_char(cq.display_order)||'_val') default_orderby*/\n");
            lSql46.append("'c'||to_char(cq.display_order)||'_val' default_orderby\n");
            lSql46.append("from xam_context_question cq\n");
            lSql46.append("join xam_question q on q.question_id = cq.question_id\n");
            lSql46.addParameters(resolve("%P_LIST_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql46.append("where context_id = kp_util.sanatizenumber(?)\n");
            lSql46.append("order by cq.display_order\n");
            lSql46.append("limit 1\n");
            lSql46.finish();
          }
          // SORT keeps the requested value and falls back to DEFAULT_ORDERBY. It is pasted into
          // the ORDER BY text rather than bound, since a bind parameter can only carry a value,
          // not a sort expression.
          Assign lAssign47 = newAssign();
          lAssign47.setDefault(""+resolve("%DEFAULT_ORDERBY%", Dialog.ESCAPING.NONE)+""); 
          lAssign47.start();
          lAssign47.assign("SORT", ""+resolve("%SORT%", Dialog.ESCAPING.NONE)+"");
          lAssign47.finish();
          // QT_SINGLE_SEL_Q and QT_TEXT hold the ids of two question types, which the crosstab
          // source below needs as literal text.
          Sql lSql48 = newSql();
          lSql48.start();
          lSql48.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
          lSql48.finish();
          Sql lSql49 = newSql();
          lSql49.start();
          lSql49.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
          lSql49.finish();
          // Three list queries, each stored as 'list', matching the header source chosen above.
          if (!(resolve("%P_NDS_ID%").equals(""))) {
            Sql lSql50 = newSql();
            lSql50.setId("list");
            lSql50.start();
            lSql50.addParameters(resolve("%P_NDS_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql50.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql50.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql50.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql50.addParameters(resolve("%P_SEARCH%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            // COUNT(*) OVER () puts the total number of matching rows on every row before LIMIT
            // and OFFSET cut the page; the pager reads it back as COUNTALL.
            lSql50.append("SELECT ct.* ,COUNT (*) OVER () countall FROM xam_named_sets.list(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),?,?)\n");
            lSql50.append("AS ct("+resolveColumnName("H1_FIELDNAME")+" "+resolveColumnName("H1_DATA_TYPE")+"\n");
            // Each pass over headers_nds appends one name-and-type pair after the h1 column;
            // resolveColumnName reads FIELDNAME and DATA_TYPE from the row the loop is on.
            Loop lSqlLoop235Loop = newLoop();
            lSqlLoop235Loop.setOver("headers_nds");
            lSqlLoop235Loop.start();
            while (lSqlLoop235Loop.isTrue()) {
              lSql50.append(", "+resolveColumnName("FIELDNAME")+" "+resolveColumnName("DATA_TYPE")+"\n");
            }
            lSql50.append(")\n");
            lSql50.addParameters(resolve("%P_HIDE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql50.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            // An empty P_HIDE keeps every row; otherwise rows this user has hidden on the
            // dashboard are dropped.
            lSql50.append("WHERE (kp_util.is_empty(?)=1 OR not exists (select 1 from xam_instance_dashboard xid where xid.instance_id=ct.instance_id and xid.ug_id=kp_util.sanatizenumber(?) and xid.hide=1))\n");
            lSql50.append("ORDER BY "+resolveColumnName("SORT")+"\n");
            lSql50.addParameters(resolve("%ignorepaging%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql50.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            // With ignorepaging 'true' both CASE expressions yield NULL, which PostgreSQL treats
            // as no limit and offset 0, so all rows come back. Otherwise page 2 at 10 per page
            // gives LIMIT 10 OFFSET 10.
            lSql50.append("LIMIT CASE WHEN ? != 'true' THEN kp_util.sanatizenumber(?) END\n");
            lSql50.addParameters(resolve("%ignorepaging%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql50.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql50.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql50.append("OFFSET CASE WHEN ? != 'true' THEN ((kp_util.sanatizenumber(?) - 1) * kp_util.sanatizenumber(?)) END\n");
            lSql50.finish();
          }
          else if (resolve("%ADDRESS%").equals("")) {
            // Context list: crosstab pivots one row per instance and question into one row per
            // instance, with a column per question.
            Sql lSql51 = newSql();
            lSql51.setId("list");
            lSql51.start();
            lSql51.append("SELECT ct.*,i2.subject_id,COUNT (*) OVER () countall\n");
            lSql51.append("FROM crosstab(\n");
            // The source query is a dollar-quoted string, so "?" placeholders inside it would not
            // be bound; the context ids, user id, instance and language are pasted into its text
            // with resolveColumnName instead.
            lSql51.append("$$SELECT\n");
            lSql51.append("i.instance_id, nvl(ql.question_text,q.question_text) instance_name,\n");
            lSql51.append("CASE\n");
            // Text answers show only the part before the last "^^": 'a^^b^^c' gives 'a^^b';
            // without any "^^" the result is null.
            lSql51.append("WHEN ia.QUESTIONTYPE_ID = "+resolveColumnName("QT_TEXT")+" THEN (nvl(substring(ia.answer_text from '^(.*)\\^\\^'),null))::varchar\n");
            // The CASE order decides which answer field is shown: a date wins over text, text over
            // a file, a file over a number; dates appear as DD-MM-YYYY.
            lSql51.append("WHEN ia.answer_date IS NOT NULL THEN TO_CHAR(ia.answer_date,'DD-MM-YYYY')::varchar\n");
            lSql51.append("WHEN ia.answer_text IS NOT NULL THEN\n");
            lSql51.append("CASE\n");
            // Single-choice answers show the option label in the user's language and fall back to
            // the raw answer text.
            lSql51.append("WHEN ia.QUESTIONTYPE_ID = "+resolveColumnName("QT_SINGLE_SEL_Q")+" THEN NVL((SELECT LABEL FROM xam_named_sets.get_label(ia.QUESTION_ID, null, "+resolveColumnName("THIS_USER_ID")+", '"+resolveColumnName("clanguage")+"', ia.ANSWER_NUMBER)),ia.ANSWER_TEXT)\n");
            lSql51.append("ELSE ia.answer_text\n");
            lSql51.append("END\n");
            lSql51.append("WHEN ia.intake_answer_file IS NOT NULL THEN TO_CHAR(ia.intake_answer_file)\n");
            lSql51.append("WHEN ia.answer_number IS NOT NULL THEN xam_format(TO_CHAR(ia.answer_number),dt.displaytype_id,null)\n");
            lSql51.append("END answer_text\n");
            lSql51.append("FROM xam_instance i\n");
            lSql51.append("JOIN xam_context_question cq ON cq.context_id = "+resolveColumnName("P_LIST_CONTEXT_ID")+"\n");
            lSql51.append("JOIN xam_question q ON q.question_id = cq.question_id\n");
            lSql51.append("left join xam_question_lang ql on ql.question_id = cq.question_id and ql.lang = '" + resolveColumnName("clanguage") + "'\n");
            lSql51.append("join xam_displaytype dt on dt.displaytype_id = cq.displaytype_id\n");
            lSql51.append("LEFT JOIN xam_intake_answer_actual ia ON ia.question_id = cq.question_id AND\n");
            // Answers are taken from every instance listed in the row instance's full_path, not
            // only from the instance itself.
            lSql51.append("(ia.instance_id=ANY(i.full_path))\n");
            lSql51.append("WHERE i.context_id = "+resolveColumnName("P_DATA_CONTEXT_ID")+"\n");
            // An empty P_INSTANCE_ID lists every instance of the data context; otherwise only the
            // children of that instance.
            lSql51.append("AND (kp_util.is_empty('"+resolveColumnName("P_INSTANCE_ID")+"') = 1::NUMERIC OR i.parent_id=kp_util.sanatizenumber('"+resolveColumnName("P_INSTANCE_ID")+"'))\n");
            lSql51.append("AND i.deleted = 0::NUMERIC\n");
            // Each instance must also pass the per-instance read permission for this user.
            lSql51.append("AND xam_contexts.get_read_permission("+resolveColumnName("THIS_USER_ID")+","+resolveColumnName("P_DATA_CONTEXT_ID")+",i.instance_id)=1\n");
            // crosstab fills value columns left to right in source order, so ordering by instance
            // and then display_order keeps each answer under its own header; the headers query
            // orders by display_order too.
            lSql51.append("ORDER BY i.instance_id, cq.display_order$$)\n");
            // The column list is instance_id followed by one "cN_val varchar" per headers row, in
            // the same order as the source values.
            lSql51.append("AS ct(instance_id NUMERIC\n");
            Loop lSqlLoop237Loop = newLoop();
            lSqlLoop237Loop.setOver("headers");
            lSqlLoop237Loop.start();
            while (lSqlLoop237Loop.isTrue()) {
              lSql51.append(", "+resolveColumnName("FIELDNAME")+"\n");
            }
            // Joins the instance back in to expose subject_id on each row.
            lSql51.append(") join xam_instance i2 on i2.instance_id = ct.instance_id\n");
            lSql51.addParameters(resolve("%P_SEARCH%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            // A row matches when P_SEARCH is empty, or when any column contains it
            // case-insensitively, raw or with accents removed. The chain starts with 1=0 so each
            // header can append "OR ..."; with three headers, six P_SEARCH bindings follow the
            // first one.
            lSql51.append("WHERE (kp_util.is_empty(?) = 1 OR\n");
            lSql51.append("(1=0\n");
            Loop lSqlLoop237Loop1 = newLoop();
            lSqlLoop237Loop1.setOver("headers");
            lSqlLoop237Loop1.start();
            while (lSqlLoop237Loop1.isTrue()) {
              lSql51.addParameters(resolve("%P_SEARCH%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
              lSql51.addParameters(resolve("%P_SEARCH%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
              lSql51.append("OR "+resolveColumnName("FIELDNAME2")+" ilike '%' || ? || '%' OR kp_util.unaccent("+resolveColumnName("FIELDNAME2")+") ILIKE '%' || ? || '%'\n");
            }
            lSql51.append(")\n");
            lSql51.append(") AND\n");
            lSql51.addParameters(resolve("%P_HIDE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql51.append("(kp_util.is_empty(?)=1 OR not exists (select 1 from xam_instance_dashboard xid where xid.instance_id=ct.instance_id and xid.ug_id="+resolveColumnName("THIS_USER_ID")+" and xid.hide=1))\n");
            // nulls last keeps rows without a value in the sort column at the end.
            lSql51.append("ORDER BY "+resolveColumnName("SORT")+" nulls last\n");
            lSql51.addParameters(resolve("%ignorepaging%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql51.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql51.append("LIMIT CASE WHEN ? != 'true' THEN kp_util.sanatizenumber(?) END\n");
            lSql51.addParameters(resolve("%ignorepaging%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql51.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql51.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql51.append("OFFSET CASE WHEN ? != 'true' THEN ((kp_util.sanatizenumber(?) - 1) * kp_util.sanatizenumber(?)) END\n");
            lSql51.finish();
          }
          else {
            // Address list: paging, sorting and search are passed to xam_address.list, which gets
            // -1 as page size when ignorepaging is 'true'. Its result already carries countall,
            // declared as the last column.
            Sql lSql52 = newSql();
            lSql52.setId("list");
            lSql52.start();
            lSql52.addParameters(resolve("%ADDRESS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql52.addParameters(resolve("%SORT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql52.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql52.addParameters(resolve("%ignorepaging%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql52.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql52.addParameters(resolve("%P_SEARCH%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql52.append("SELECT ct.*, i2.subject_id FROM xam_address.list(?,?,kp_util.sanatizenumber(?),CASE WHEN ? != 'true' THEN kp_util.sanatizenumber(?) ELSE -1 END,1,?) AS ct(instance_id NUMERIC\n");
            Loop lSqlLoop240Loop = newLoop();
            lSqlLoop240Loop.setOver("headers");
            lSqlLoop240Loop.start();
            while (lSqlLoop240Loop.isTrue()) {
              lSql52.append(", "+resolveColumnName("FIELDNAME")+"\n");
            }
            lSql52.append(", countall bigint  )\n");
            lSql52.append("join xam_instance i2 on i2.instance_id = ct.instance_id\n");
            lSql52.addParameters(resolve("%P_HIDE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql52.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql52.append("WHERE (kp_util.is_empty(?)=1 OR not exists (select 1 from xam_instance_dashboard xid where xid.instance_id=ct.instance_id and xid.ug_id=kp_util.sanatizenumber(?) and xid.hide=1))\n");
            lSql52.finish();
          }
          // For each row and each text-question column with a non-empty value, loads the file
          // stored under that value from disk, under the id instance_question, e.g. 42_7, so the
          // grid can print %42_7_content%.
          Loop lLoop55 = newLoop();
          lLoop55.setOver("list");
          lLoop55.start();
          while (lLoop55.isTrue()) {
            Loop lLoop54 = newLoop();
            lLoop54.setOver("headers");
            lLoop54.start();
            while (lLoop54.isTrue()) {
              // %%FIELDNAME2%% resolves twice: FIELDNAME2 gives the column name, e.g. c3_val, then
              // the current row's value in that column.
              if (resolve("%questiontype%").equals("text") && !(resolve("%%FIELDNAME2%%").isEmpty())) {
                CheyenneHelper lTextfile53 = new CheyenneHelper(this);
                lTextfile53.setId(""+resolve("%instance_id%_%question_id%", Dialog.ESCAPING.NONE)+"");
                lTextfile53.setType("Disk");
                lTextfile53.setAction("load");
                lTextfile53.setStorageId(""+resolve("%%FIELDNAME2%%", Dialog.ESCAPING.NONE)+"");
                lTextfile53.start();
                lTextfile53.finish();
              }
            }
            lLoop54.finish();
          }
          lLoop55.finish();
          // Stored as ASSIGN, each result row becomes a variable named by its first column with
          // its second column as value: instance 42 with answer 2 gives 42state = 'warning'.
          // %INSTANCE_ID% is split on commas as the list of instance ids.
          Sql lSql56 = newSql();
          lSql56.setStoreAs("ASSIGN");
          lSql56.start();
          lSql56.append("select\n");
          lSql56.append("ia.instance_id || 'state',\n");
          // Answer 1 maps to 'error', 2 to 'warning', 3 to 'normal' and anything else to 'other';
          // instances without a color_state tag get no row.
          lSql56.append("CASE ia.answer_number\n");
          lSql56.append("WHEN 1 THEN 'error'\n");
          lSql56.append("WHEN 2 THEN 'warning'\n");
          lSql56.append("WHEN 3 THEN 'normal'\n");
          lSql56.append("ELSE 'other'\n");
          lSql56.append("END\n");
          lSql56.append("FROM xam_intake_answer_actual ia\n");
          lSql56.append("JOIN xam_tag t ON t.tag_id = ia.tag_id AND t.tag = 'color_state'\n");
          lSql56.addParameters(resolve("%INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
          lSql56.append("WHERE (ARRAY[TO_CHAR(ia.instance_id)] <@ regexp_split_to_array(?, ','))\n");
          lSql56.finish();
          // TOTAL_ITEMS is the first comma-separated element of COUNTALL, or 0; calculate_pages
          // turns page, size and total into first and last item, page count, next and previous
          // page and the pager window.
          Sql lSql57 = newSql();
          lSql57.start();
          lSql57.append("select\n");
          lSql57.addParameters(resolve("%COUNTALL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
          lSql57.append("NVL(kp_util.sanatizenumber(kp_util.LIST_ELEMENT(?, 1, ',')), '0') TOTAL_ITEMS,\n");
          lSql57.append("current_first	CURRENTFIRST,\n");
          lSql57.append("current_last	CURRENTLAST,\n");
          lSql57.append("total_pages		TOTAL_PAGES,\n");
          lSql57.append("next_page		NEXT_PAGE,\n");
          lSql57.append("prev_page		PREV_PAGE,\n");
          lSql57.append("pagerstart		FIRST_PAGE,\n");
          lSql57.append("pagerend		LAST_PAGE\n");
          lSql57.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
          lSql57.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
          lSql57.addParameters(resolve("%COUNTALL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
          lSql57.append("from kp_util.calculate_pages(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), NVL(kp_util.sanatizenumber(kp_util.LIST_ELEMENT(?, 1, ',')), '0'))\n");
          lSql57.finish();
          // listpagenumber lists each page number from FIRST_PAGE to LAST_PAGE for the numbered
          // pager buttons.
          Sql lSql58 = newSql();
          lSql58.setId("listpagenumber");
          lSql58.start();
          lSql58.append("SELECT\n");
          lSql58.append("list_number	PAGER\n");
          lSql58.addParameters(resolve("%FIRST_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
          lSql58.addParameters(resolve("%LAST_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
          lSql58.append("FROM kp_util.LIST_NUMBER(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
          lSql58.finish();
          // The default child of P_NAV_ID supplies NAV_URL, which turns the link column into a
          // link to that dialog; NAV_ID falls back to P_NAV_ID when no default child exists.
          Sql lSql59 = newSql();
          lSql59.start();
          lSql59.append("SELECT nav_id, url nav_url\n");
          lSql59.append("FROM xam_navigation\n");
          lSql59.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
          lSql59.append("WHERE parent_id = kp_util.sanatizenumber(?)\n");
          lSql59.append("AND is_default = 1\n");
          lSql59.append("AND deleted = 0\n");
          lSql59.finish();
          if (resolve("%NAV_ID%").isEmpty()) {
            Assign lAssign60 = newAssign();
            lAssign60.start();
            lAssign60.assign("NAV_ID", ""+resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE)+""); 
            lAssign60.finish();
          }
          // CONTEXT_LABEL is a breadcrumb. With a navigation node it joins the labels along the
          // navigation path with " / ", using the node's own label for P_NAV_ID and the first
          // answer of the matching instance on the instance path for other nodes.
          if (!(resolve("%P_NAV_ID%").equals(""))) {
            Sql lSql61 = newSql();
            lSql61.start();
            lSql61.append("select string_agg(s.context_label, ' / ') context_label\n");
            lSql61.append("from (\n");
            lSql61.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql61.append("SELECT decode(n.nav_id, kp_util.sanatizenumber(?), nvl(nl.label,n.label),\n");
            lSql61.append("ia.answer_text) context_label\n");
            lSql61.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql61.append("from xam_navigations.navigation_reverse_list(kp_util.sanatizenumber(?))\n");
            lSql61.append("n\n");
            lSql61.append("join xam_data_context dc on n.context_id = dc.context_id\n");
            lSql61.append("left outer join xam_instances.get_instance_path_as_table(\n");
            lSql61.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql61.append("kp_util.sanatizenumber(?)) i on dc.data_context_id = i.context_id\n");
            lSql61.append("left outer join xam_context_question cq on cq.context_id =\n");
            lSql61.append("n.context_id and cq.display_order = 1\n");
            lSql61.append("left outer join xam_intake_answer_actual ia on ia.instance_id =\n");
            lSql61.append("i.instance_id and ia.question_id = cq.question_id\n");
            lSql61.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql61.append("left join xam_navigation_lang nl on nl.nav_id = n.nav_id and nl.lang = ?\n");
            lSql61.append("where n.nav_id != - 1::numeric\n");
            lSql61.append("order by n.level desc\n");
            lSql61.append(") s\n");
            lSql61.finish();
          }
          else if (!(resolve("%P_NDS_ID%").equals(""))) {
            // A named set without a navigation node uses the set's name.
            Sql lSql62 = newSql();
            lSql62.start();
            lSql62.addParameters(resolve("%P_NDS_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql62.append("select nds_name context_label from xam_named_set where nds_id=kp_util.sanatizenumber(?)\n");
            lSql62.finish();
          }
          else {
            // Otherwise the context name, replaced by the task's job name when P_TASK_ID yields
            // one, is prefixed with the instance path: PARENT_PATH 'A / B' and name 'Orders' give
            // 'A / B / Orders'.
            Sql lSql63 = newSql();
            lSql63.start();
            lSql63.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql63.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql63.append("select nvl(cl.context_name,c.context_name) context_name from xam_context c left join xam_context_lang cl on cl.context_id = c.context_id and cl.lang = ? where c.context_id = kp_util.sanatizenumber(?)\n");
            lSql63.finish();
            if (!(resolve("%P_TASK_ID%").equals(""))) {
              Sql lSql64 = newSql();
              lSql64.start();
              lSql64.append("select\n");
              lSql64.append("j.job_name\n");
              lSql64.append("from xam_task t\n");
              lSql64.append("join xam_jobdef j on j.jobdef_id = t.jobdef_id\n");
              lSql64.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
              lSql64.append("where t.task_id = kp_util.sanatizenumber(?)\n");
              lSql64.finish();
              if (!(resolve("%JOB_NAME%").equals(""))) {
                Assign lAssign65 = newAssign();
                lAssign65.start();
                lAssign65.assign("CONTEXT_NAME", ""+resolve("%JOB_NAME%", Dialog.ESCAPING.NONE)+""); 
                lAssign65.finish();
              }
            }
            // PARENT_PATH joins the first answer of each instance on the path, ordered by
            // parent_path length with nulls first so the top-level instance comes first.
            Sql lSql66 = newSql();
            lSql66.start();
            lSql66.append("select string_agg(x.answer_text, ' / ') PARENT_PATH\n");
            lSql66.append("from (\n");
            lSql66.append("select /*string_agg(ia.answer_text, ' / ') PARENT_PATH*/\n");
            lSql66.append("array_length(ii.parent_path, 1) lst_order,\n");
            lSql66.append("ia.answer_text\n");
            lSql66.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql66.append("from xam_instances.get_instance_path_as_table(kp_util.sanatizenumber(?)) i\n");
            lSql66.append("join xam_instance ii on i.instance_id = ii.instance_id\n");
            lSql66.append("left outer join xam_context_question cq on cq.context_id =\n");
            lSql66.append("i.context_id and cq.display_order = 1\n");
            lSql66.append("left outer join xam_intake_answer_actual ia on ia.instance_id =\n");
            lSql66.append("i.instance_id and ia.question_id = cq.question_id\n");
            lSql66.append("order by lst_order nulls first\n");
            lSql66.append(") x\n");
            lSql66.finish();
            // An empty path leaves just the context name.
            if (resolve("%PARENT_PATH%").equals("")) {
              Assign lAssign67 = newAssign();
              lAssign67.start();
              lAssign67.assign("CONTEXT_LABEL", ""+resolve("%CONTEXT_NAME%", Dialog.ESCAPING.NONE)+""); 
              lAssign67.finish();
            }
            else {
              Assign lAssign68 = newAssign();
              lAssign68.start();
              lAssign68.assign("CONTEXT_LABEL", ""+resolve("%PARENT_PATH%", Dialog.ESCAPING.NONE)+" / "+resolve("%CONTEXT_NAME%", Dialog.ESCAPING.NONE)+""); 
              lAssign68.finish();
            }
          }
        }
        // missing is the count beyond one page: 37 items at 10 per page gives ' (27)', while 8
        // items gives an empty string.
        Sql lSql69 = newSql();
        lSql69.start();
        lSql69.append("SELECT\n");
        lSql69.append("CASE\n");
        lSql69.addParameters(resolve("%TOTAL_ITEMS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql69.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql69.append("WHEN kp_util.sanatizenumber(?) > kp_util.sanatizenumber(?) THEN\n");
        lSql69.addParameters(resolve("%TOTAL_ITEMS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql69.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql69.append("' (' || (kp_util.sanatizenumber(?) - kp_util.sanatizenumber(?)) || ')'\n");
        lSql69.append("ELSE\n");
        lSql69.append("''\n");
        lSql69.append("END missing\n");
        lSql69.finish();
        // ADD_LINK_SUFFIX ends with the parent instance followed directly by P_ADD_LINK_SUFFIX, so
        // callers can append parameters: instance 42 and suffix '&X=1' give
        // '...P_INSTANCE_ID=42&X=1'.
        Assign lAssign70 = newAssign();
        lAssign70.start();
        lAssign70.assign("ADD_LINK_SUFFIX", "&P_CONTEXT_ID="+resolve("%P_ADD_CONTEXT_ID%", Dialog.ESCAPING.NONE)+"&P_ACTION=add&P_NAV_ID="+resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE)+"&P_INSTANCE_ID="+resolve("%P_INSTANCE_ID%%P_ADD_LINK_SUFFIX%", Dialog.ESCAPING.NONE)+"");
        lAssign70.finish();
        // Without a dialog for the add context's type, the generic xam.instance_addedit opens.
        if (resolve("%P_ADD_CONTEXT_DIAG%").equals("")) {
          Assign lAssign71 = newAssign();
          lAssign71.start();
          lAssign71.assign("ADD_LINK", ""+resolve("%DD_URL%", Dialog.ESCAPING.NONE)+"=xam.instance_addedit"+resolve("%ADD_LINK_SUFFIX%", Dialog.ESCAPING.NONE)+""); 
          lAssign71.finish();
        }
        else {
          Assign lAssign72 = newAssign();
          lAssign72.start();
          lAssign72.assign("ADD_LINK", ""+resolve("%DD_URL%", Dialog.ESCAPING.NONE)+"="+resolve("%P_ADD_CONTEXT_DIAG%%ADD_LINK_SUFFIX%", Dialog.ESCAPING.NONE)+""); 
          lAssign72.finish();
        }
        // Inside a task, unless selecting, the add dialog also receives P_TASK_ID.
        if (!(resolve("%P_TASK_ID%").equals(""))&&!(resolve("%P_SELECT%").equals("true"))) {
          Assign lAssign73 = newAssign();
          lAssign73.start();
          lAssign73.assign("ADD_LINK", ""+resolve("%ADD_LINK%", Dialog.ESCAPING.NONE)+"&P_TASK_ID="+resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE)+""); 
          lAssign73.finish();
        }
        // EDIT_LINK opens the edit context's dialog in editable mode; dialogSection appends each
        // row's P_INSTANCE_ID.
        Assign lAssign74 = newAssign();
        lAssign74.start();
        lAssign74.assign("EDIT_LINK_SUFFIX", "&P_CONTEXT_ID="+resolve("%P_EDIT_CONTEXT_ID%", Dialog.ESCAPING.NONE)+"&P_READONLY=false");
        lAssign74.finish();
        Assign lAssign75 = newAssign();
        lAssign75.start();
        lAssign75.assign("EDIT_LINK", ""+resolve("%DD_URL%", Dialog.ESCAPING.NONE)+"="+resolve("%P_EDIT_CONTEXT_DIAG%%EDIT_LINK_SUFFIX%", Dialog.ESCAPING.NONE)+""); 
        lAssign75.finish();
        // CANCEL_LINK ends the stream, keeping cmode and the handled task.
        Assign lAssign76 = newAssign();
        lAssign76.start();
        lAssign76.assign("CANCEL_LINK", ""+resolve("%DD_URL%", Dialog.ESCAPING.NONE)+"=endstream&cmode="+resolve("%cmode%", Dialog.ESCAPING.NONE)+"&P_HANDLE_TASK_ID="+resolve("%P_HANDLE_TASK_ID%", Dialog.ESCAPING.NONE)+""); 
        lAssign76.finish();
        // PAGE_CALL carries the list state and is reused by the pager and the Excel export, so a
        // new list parameter must be added here to survive paging and export.
        Assign lAssign77 = newAssign();
        lAssign77.start();
        lAssign77.assign("PAGE_CALL", ""+resolve("%cddid%", Dialog.ESCAPING.NONE)+"&P_SEARCH="+resolve("%P_SEARCH%", Dialog.ESCAPING.NONE)+"&P_NAV_ID="+resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE)+"&P_INSTANCE_ID="+resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE)+"&P_CONTEXT_ID="+resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE)+"&P_TASK_ID="+resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE)+"&P_SELECT="+resolve("%P_SELECT%", Dialog.ESCAPING.NONE)+"&SORT="+resolve("%SORT%", Dialog.ESCAPING.NONE)+"&P_STATE="+resolve("%P_STATE%", Dialog.ESCAPING.NONE)+"&P_NDS_ID="+resolve("%P_NDS_ID%", Dialog.ESCAPING.NONE)+"&P_XAM_ADDRESS="+resolve("%P_XAM_ADDRESS%", Dialog.ESCAPING.NONE)+""); 
        lAssign77.finish();
        break;
      }
    }
  }

  /**
   * Prints the dialog markup from the variables and named sets loadSection produced; URLs use
   * &amp; because they sit inside markup attributes.
   */
  protected void dialogSection() {
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if ((lRole == null) || (lRole.equals(""))) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      else if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    // Sets the language column before the first cTranslations lookup in this section.
    iLanguageIdx = getLanguageIdx(cLanguages);
    // css resolves twice: cmode 'overlay' gives the value of %overlay_CSS%.
    print("<diag revision=\"$Revision: 1.54 $\" name=\""+resolve("%P_DIAG_LABEL%")+"\" klantlogo=\""+resolve("%COMM_LOGO%")+"\" id=\""+resolve("%cddid%")+"\" css=\""+resolve("%%cmode%_CSS%")+"\" user=\""+resolve("%cusername%")+"\" base=\""+resolve("%DD_PUB_BASE_URL%")+"/\" sub_base=\""+resolve("%DD_SUB_NAME%")+"\">");
    print("<debug detailscall=\""+resolve("%DD_URL%")+"=debug&amp;P_CONTEXT_ID="+resolve("%P_CONTEXT_ID%")+"&amp;P_INSTANCE_ID="+resolve("%P_INSTANCE_ID%")+"\" target=\"kpwindowoverlay\">");
    print("</debug>");
    print("<controls>");
    // Only overlay mode gets a close link, pointing at CANCEL_LINK.
    if ((resolve("%cmode%").contains("overlay"))) {
      print("<close_link tooltip=\""+cTranslations[0][iLanguageIdx]+"\" detailscall=\""+resolve("%CANCEL_LINK%")+"\">");
      print("</close_link>");
    }
    print("</controls>");
    print("<grid header=\""+resolve("%P_GRID_LABEL%")+"\">");
    print("<controls>");
    // Add controls need AUTH_CREATE '1' and either a usable add context (S_ADD_CONTEXT not '-1',
    // '0' or empty) or no navigation node together with an add context id. Example: S_ADD_CONTEXT
    // '-1' with P_NAV_ID '5' shows no add controls and no navigation buttons.
    if ((((!(resolve("%S_ADD_CONTEXT%").equals("-1")))&&(!(resolve("%S_ADD_CONTEXT%").equals("0")))&&(!(resolve("%S_ADD_CONTEXT%").equals(""))))||((resolve("%P_NAV_ID%").equals(""))&&(!(resolve("%P_ADD_CONTEXT_ID%").equals(""))))) && (resolve("%AUTH_CREATE%").equals("1"))) {
      Loop lLoop91 = newLoop();
      lLoop91.setOver("nav_btns");
      lLoop91.start();
      while (lLoop91.isTrue()) {
        print("<attrset>");
        // A button tied to a context opens its type's dialog read-only for the parent instance;
        // one without a context opens its raw url.
        if (!(resolve("%CONTEXT_ID%").equals(""))) {
          print("<attr fieldtype=\"hard_url_button\" id=\"nav"+resolve("%NAV_ID%")+"\" button_label=\""+resolve("%LABEL%")+"\" lspan=\"1\" fspan=\"1\" mode=\""+resolve("%BUTTON_MODE%")+"\" onclick=\"cleanupWidgets(&apos;kpwindowb2&apos;);KPWindowClearElement(&apos;kpwindowb1&apos;);\">");
          print("<content target=\"kpwindowb2\">");
          print(""+resolve("%DD_URL%")+"="+resolve("%DIALOG%")+"&amp;P_CONTEXT_ID="+resolve("%CONTEXT_ID%")+"&amp;P_INSTANCE_ID="+resolve("%P_INSTANCE_ID%")+"&amp;P_NAV_ID="+resolve("%NAV_ID%")+"&amp;P_READONLY=true");
          print("</content>");
          print("</attr>");
        }
        else {
          print("<attr fieldtype=\"hard_url_button\" id=\"nav"+resolve("%NAV_ID%")+"\" button_label=\""+resolve("%LABEL%")+"\" lspan=\"1\" fspan=\"1\" mode=\""+resolve("%BUTTON_MODE%")+"\" onclick=\"cleanupWidgets(&apos;kpwindowb2&apos;);KPWindowClearElement(&apos;kpwindowb1&apos;);\">");
          print("<content target=\"kpwindowb2\">");
          print(""+resolve("%DD_URL%")+"="+resolve("%URL%")+"&amp;P_INSTANCE_ID="+resolve("%P_INSTANCE_ID%")+"&amp;P_NAV_ID="+resolve("%NAV_ID%")+"");
          print("</content>");
          print("</attr>");
        }
        print("</attrset>");
      }
      lLoop91.finish();
      print("<add_link target=\""+resolve("%DEFAULT_TARGET_DIAGCONTROLS%")+"\" detailscall=\""+resolve("%ADD_LINK%")+"\">");
      print("</add_link>");
    }
    // The export sends PAGE_CALL to the excel endpoint and names the file after the view label.
    print("<export_link tooltip=\""+cTranslations[1][iLanguageIdx]+"\" detailscall=\"excel?cddid="+resolve("%PAGE_CALL%")+"&amp;filename="+resolve("%P_VIEW_LABEL%")+".xlsx\" target=\"_new\" class=\"excel\">");
    print("</export_link>");
    print("</controls>");
    print("<attrset>");
    // The side menu loads into kpwindowb1 only for a standalone list outside overlay mode.
    if ((!("true".equals(resolve("%P_SUB%")))&&!(resolve("%cmode%").contains("overlay")))) {
      print("<attr id=\"component_forward\" fieldtype=\"kpwindows\">");
      print("<content target=\"kpwindowb1\">");
      print(""+resolve("%DD_URL%")+"=xam.menu&amp;P_NAV_ID="+resolve("%P_NAV_ID%")+"&amp;P_CONTEXT_ID="+resolve("%P_CONTEXT_ID%")+"&amp;P_INSTANCE_ID="+resolve("%P_INSTANCE_ID%")+"&amp;P_NOFOCUS=1");
      print("</content>");
      print("</attr>");
    }
    // Hidden fields post the list state back, so submitSection can rebuild the redirect from them.
    print("<attr fieldtype=\"hidden\" id=\"DEL_INSTANCE_ID\">");
    print("</attr>");
    print("<attr fieldtype=\"hidden\" id=\"P_NAV_ID\">");
    print("<content>");
    print(""+resolve("%P_NAV_ID%")+"");
    print("</content>");
    print("</attr>");
    print("<attr fieldtype=\"hidden\" id=\"P_INSTANCE_ID\">");
    print("<content>");
    print(""+resolve("%P_INSTANCE_ID%")+"");
    print("</content>");
    print("</attr>");
    print("<attr fieldtype=\"hidden\" id=\"P_CONTEXT_ID\">");
    print("<content>");
    print(""+resolve("%P_CONTEXT_ID%")+"");
    print("</content>");
    print("</attr>");
    print("<attr fieldtype=\"hidden\" id=\"P_DATA_CONTEXT_ID\">");
    print("<content>");
    print(""+resolve("%P_DATA_CONTEXT_ID%")+"");
    print("</content>");
    print("</attr>");
    print("<attr fieldtype=\"hidden\" id=\"SORT\">");
    print("<content>");
    print(""+resolve("%SORT%")+"");
    print("</content>");
    print("</attr>");
    print("<attr fieldtype=\"hidden\" id=\"P_TASK_ID\">");
    print("<content>");
    print(""+resolve("%P_TASK_ID%")+"");
    print("</content>");
    print("</attr>");
    print("<attr fieldtype=\"hidden\" id=\"P_SELECT\">");
    print("<content>");
    print(""+resolve("%P_SELECT%")+"");
    print("</content>");
    print("</attr>");
    print("<attr fieldtype=\"hidden\" id=\"P_NDS_ID\">");
    print("<content>");
    print(""+resolve("%P_NDS_ID%")+"");
    print("</content>");
    print("</attr>");
    print("<attr fieldtype=\"hidden\" id=\"P_XAM_ADDRESS\">");
    print("<content>");
    print(""+resolve("%P_XAM_ADDRESS%")+"");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    // Without read permission the whole grid is replaced by the not-authorised message in the else
    // branch below.
    if ("1".equals(resolve("%AUTH_READ%"))) {
      // Sub-lists get no search box.
      if (!(resolve("%P_SUB%").equals("true"))) {
        print("<attrset class=\"search_set\">");
        print("<attr fieldtype=\"text\" id=\"F_SEARCH\" class=\"inline search_field\" fspan=\"1\" width=\"\">");
        print("<content>");
        print(""+resolve("%P_SEARCH%")+"");
        print("</content>");
        print("</attr>");
        // The button id 'search' matches the search target handled in submitSection, which
        // redirects with F_SEARCH as P_SEARCH.
        print("<attr fieldtype=\"submit_button\" button_label=\" \" id=\"search\" fspan=\"1\" class=\"search_button\" align=\"right\" width=\"\" default=\"true\">");
        print("</attr>");
        print("</attrset>");
      }
      print("<attrset width=\"100%\">");
      // sortcall repeats the list state like PAGE_CALL, plus cmode, P_SUB and P_NOFOCUS, so
      // re-sorting keeps the display mode.
      print("<attr fieldtype=\"table_list\" id=\"INSTANCE_ID\" width=\"100%\" sortcall=\""+resolve("%DD_URL%")+"="+resolve("%cddid%")+"&amp;P_SEARCH="+resolve("%P_SEARCH%")+"&amp;P_NAV_ID="+resolve("%P_NAV_ID%")+"&amp;P_INSTANCE_ID="+resolve("%P_INSTANCE_ID%")+"&amp;P_CONTEXT_ID="+resolve("%P_CONTEXT_ID%")+"&amp;P_TASK_ID="+resolve("%P_TASK_ID%")+"&amp;P_SELECT="+resolve("%P_SELECT%")+"&amp;cmode="+resolve("%cmode%")+"&amp;P_SUB="+resolve("%P_SUB%")+"&amp;P_NDS_ID="+resolve("%P_NDS_ID%")+"&amp;P_XAM_ADDRESS="+resolve("%P_XAM_ADDRESS%")+"&amp;P_STATE="+resolve("%P_STATE%")+"&amp;P_NOFOCUS="+resolve("%P_NOFOCUS%")+"\" sort=\""+resolve("%SORT%")+"\">");
      Loop lLoop129 = newLoop();
      lLoop129.setOver("headers");
      lLoop129.start();
      while (lLoop129.isTrue()) {
        // Columns with empty header text get no header; the same test skips their cells below,
        // keeping header and cell counts equal.
        if (!(resolve("%QUESTION_TEXT%").isEmpty())) {
          print("<header sort=\""+resolve("%ORDERBY%")+"\" class=\""+resolve("%header_class%")+"\">");
          print(""+resolve("%QUESTION_TEXT%")+"");
          print("</header>");
        }
      }
      lLoop129.finish();
      // Named-set rows use the column named by h1_fieldname as item value, select_field as the
      // link column, and fieldname to find each cell.
      if (!(resolve("%P_NDS_ID%").isEmpty())) {
        Loop lLoop152 = newLoop();
        lLoop152.setOver("list");
        lLoop152.start();
        while (lLoop152.isTrue()) {
          // class resolves P_STATE twice, so P_STATE holds a variable name whose value becomes the
          // row class.
          print("<item value=\""+resolve("%%h1_fieldname%%")+"\" class=\""+resolve("%%P_STATE%%")+"\">");
          Loop lLoop142 = newLoop();
          lLoop142.setOver("headers");
          lLoop142.start();
          while (lLoop142.isTrue()) {
            if (!(resolve("%QUESTION_TEXT%").isEmpty())) {
              // The select_field cell is tried first: in a task's select mode (not read-only) it
              // triggers select; with a default navigation url it opens that dialog read-only;
              // when not read-only it opens xam.instance_addedit read-only. Other cells become a
              // link when the value contains 'http', else plain text.
              if ((resolve("%select_field%").equals(resolve("%fieldname%"))) && (!(resolve("%P_TASK_ID%").equals(""))&&resolve("%P_SELECT%").equals("true")) && !(resolve("%P_READONLY%").equals("true"))) {
                print("<label data-type=\""+resolve("%questiontype%")+"\" data-format=\"\" details_sub_call=\"select\">");
                print(""+resolve("%%fieldname%%")+"");
                print("</label>");
              }
              else if ((resolve("%select_field%").equals(resolve("%fieldname%"))) && (!("".equals(resolve("%nav_url%"))))) {
                // The row's color state, e.g. the variable 42state, becomes the label class.
                print("<label data-type=\""+resolve("%questiontype%")+"\" data-format=\"\" class=\""+resolve("%%INSTANCE_ID%state%")+"\" target=\""+resolve("%DEFAULT_TARGET_LISTLINKS%")+"\" detailscall=\""+resolve("%DD_URL%")+"="+resolve("%nav_url%")+"&amp;P_CONTEXT_ID="+resolve("%P_VIEW_CONTEXT_ID%")+"&amp;P_INSTANCE_ID="+resolve("%INSTANCE_ID%")+"&amp;P_READONLY=true&amp;P_NAV_ID="+resolve("%NAV_ID%")+"&amp;P_TASK_ID="+resolve("%P_TASK_ID%")+"\">");
                print(""+resolve("%%fieldname%%")+"");
                print("</label>");
              }
              else if ((resolve("%select_field%").equals(resolve("%fieldname%"))) && !(resolve("%P_READONLY%").equals("true"))) {
                print("<label data-type=\""+resolve("%questiontype%")+"\" data-format=\"\" class=\""+resolve("%%INSTANCE_ID%state%")+"\" target=\""+resolve("%DEFAULT_TARGET_LISTLINKS%")+"\" detailscall=\""+resolve("%DD_URL%")+"=xam.instance_addedit&amp;P_CONTEXT_ID="+resolve("%P_VIEW_CONTEXT_ID%")+"&amp;P_INSTANCE_ID="+resolve("%INSTANCE_ID%")+"&amp;P_READONLY=true&amp;P_NAV_ID="+resolve("%NAV_ID%")+"&amp;P_TASK_ID="+resolve("%P_TASK_ID%")+"\">");
                print(""+resolve("%%fieldname%%")+"");
                print("</label>");
              }
              else if ((resolve("%%DISPLAY_ORDER%_VAL%").contains("http"))) {
                print("<label detailscall=\""+resolve("%%DISPLAY_ORDER%_VAL%")+"\" target=\"_new\" class=\""+resolve("%field_class%")+" "+resolve("%display_class%")+"\" data-type=\""+resolve("%questiontype%")+"\" data-format=\"\">");
                print(""+resolve("%%fieldname%%")+"");
                print("</label>");
              }
              else {
                print("<label data-type=\""+resolve("%questiontype%")+"\" data-format=\"\" class=\""+resolve("%display_class%")+"\">");
                // Text questions show the loaded file content rather than the stored value.
                if ((resolve("%questiontype%").equals("text"))) {
                  print(""+resolve("%%%DISPLAY_ORDER%_VAL%_content%")+"");
                }
                else {
                  print(""+resolve("%%fieldname%%")+"");
                }
                print("</label>");
              }
            }
          }
          lLoop142.finish();
          // Select mode adds a 'Selecteer' action to every row.
          if (!(resolve("%P_TASK_ID%").equals(""))&&resolve("%P_SELECT%").equals("true")) {
            print("<label details_sub_call=\"select\">");
            print("Selecteer");
            print("</label>");
          }
          print("<controls>");
          // Row actions appear only outside tasks and read-only mode: edit needs AUTH_UPDATE '1'
          // and an edit context other than '-1'; delete needs AUTH_INACTIVE '1'; hide appears when
          // P_HIDE is 'true'.
          if (resolve("%P_TASK_ID%").equals("")&&!(resolve("%P_READONLY%").equals("true"))) {
            if (!(resolve("%S_EDIT_CONTEXT%").equals("-1"))&&(resolve("%AUTH_UPDATE%").equals("1"))) {
              print("<edit_link target=\""+resolve("%DEFAULT_TARGET_LISTCONTROLS%")+"\" detailscall=\""+resolve("%EDIT_LINK%")+"&amp;P_INSTANCE_ID="+resolve("%INSTANCE_ID%")+"\" tooltip=\""+cTranslations[2][iLanguageIdx]+"\" lock=\""+resolve("%P_READONLY%")+"\">");
              print("</edit_link>");
            }
            if ((resolve("%AUTH_INACTIVE%").equals("1"))) {
              print("<delete_link target=\"kpwindowoverlay\" detailscall=\""+resolve("%DD_URL%")+"=xam.instance_delete&amp;P_INSTANCE_ID="+resolve("%INSTANCE_ID%")+"&amp;P_NAV_ID="+resolve("%NAV_ID%")+"\" tooltip=\""+cTranslations[3][iLanguageIdx]+"\">");
              print("</delete_link>");
            }
            if ((resolve("%P_HIDE%").equals("true"))) {
              print("<custom_link detailscall=\""+resolve("%DD_URL%")+"=xam.instance_hide&amp;P_INSTANCE_ID="+resolve("%INSTANCE_ID%")+"&amp;P_NAV_ID="+resolve("%NAV_ID%")+"\" tooltip=\""+cTranslations[4][iLanguageIdx]+"\" class=\"fa fa-times\" target=\"kpwindowoverlay\">");
              print("</custom_link>");
            }
          }
          // Per-row navigation buttons, as in the toolbar but for this row's instance and opened
          // in diag_target.
          Loop lLoop151 = newLoop();
          lLoop151.setOver("nav_btns");
          lLoop151.start();
          while (lLoop151.isTrue()) {
            if (!(resolve("%CONTEXT_ID%").equals(""))) {
              print("<item detailscall=\""+resolve("%DD_URL%")+"="+resolve("%DIALOG%")+"&amp;P_CONTEXT_ID="+resolve("%CONTEXT_ID%")+"&amp;P_INSTANCE_ID="+resolve("%INSTANCE_ID%")+"&amp;P_NAV_ID="+resolve("%NAV_ID%")+"&amp;P_READONLY=true\" target=\""+resolve("%diag_target%")+"\" label=\""+resolve("%LABEL%")+"\">");
              print("</item>");
            }
            else {
              print("<item detailscall=\""+resolve("%DD_URL%")+"="+resolve("%URL%")+"&amp;P_INSTANCE_ID="+resolve("%INSTANCE_ID%")+"&amp;P_NAV_ID="+resolve("%NAV_ID%")+"\" target=\""+resolve("%diag_target%")+"\" label=\""+resolve("%LABEL%")+"\">");
              print("</item>");
            }
          }
          lLoop151.finish();
          print("</controls>");
          print("</item>");
        }
        lLoop152.finish();
      }
      else {
        // Context and address rows use INSTANCE_ID as item value and always make c1 the link
        // column.
        Loop lLoop174 = newLoop();
        lLoop174.setOver("list");
        lLoop174.start();
        while (lLoop174.isTrue()) {
          print("<item value=\""+resolve("%INSTANCE_ID%")+"\" class=\""+resolve("%%P_STATE%%")+"\">");
          Loop lLoop165 = newLoop();
          lLoop165.setOver("headers");
          lLoop165.start();
          while (lLoop165.isTrue()) {
            // %%DISPLAY_ORDER%_VAL% resolves twice: DISPLAY_ORDER 'c3' gives %c3_VAL%, this row's
            // value for that column.
            if ((resolve("%DISPLAY_ORDER%").equals("c1")) && (!(resolve("%P_TASK_ID%").equals(""))&&resolve("%P_SELECT%").equals("true")) && !(resolve("%P_READONLY%").equals("true"))) {
              print("<label data-type=\""+resolve("%questiontype%")+"\" data-format=\"\" details_sub_call=\"select\">");
              print(""+resolve("%%DISPLAY_ORDER%_VAL%")+"");
              print("</label>");
            }
            else if ((resolve("%DISPLAY_ORDER%").equals("c1")) && (!("".equals(resolve("%nav_url%"))))) {
              print("<label data-type=\""+resolve("%questiontype%")+"\" data-format=\"\" class=\""+resolve("%%INSTANCE_ID%state%")+"\" detailscall=\""+resolve("%DD_URL%")+"="+resolve("%nav_url%")+"&amp;P_CONTEXT_ID="+resolve("%P_VIEW_CONTEXT_ID%")+"&amp;P_INSTANCE_ID="+resolve("%INSTANCE_ID%")+"&amp;P_READONLY=true&amp;P_NAV_ID="+resolve("%NAV_ID%")+"&amp;P_TASK_ID="+resolve("%P_TASK_ID%")+"\">");
              print(""+resolve("%%DISPLAY_ORDER%_VAL%")+"");
              print("</label>");
            }
            else if ((resolve("%DISPLAY_ORDER%").equals("c1")) && !(resolve("%P_READONLY%").equals("true"))) {
              print("<label data-type=\""+resolve("%questiontype%")+"\" data-format=\"\" class=\""+resolve("%%INSTANCE_ID%state%")+"\" target=\""+resolve("%DEFAULT_TARGET_LISTLINKS%")+"\" detailscall=\""+resolve("%DD_URL%")+"=xam.instance_addedit&amp;P_CONTEXT_ID="+resolve("%P_VIEW_CONTEXT_ID%")+"&amp;P_INSTANCE_ID="+resolve("%INSTANCE_ID%")+"&amp;P_READONLY=true&amp;P_NAV_ID="+resolve("%NAV_ID%")+"&amp;P_TASK_ID="+resolve("%P_TASK_ID%")+"\">");
              print(""+resolve("%%DISPLAY_ORDER%_VAL%")+"");
              print("</label>");
            }
            else if ((resolve("%%DISPLAY_ORDER%_VAL%").contains("http"))) {
              print("<label detailscall=\""+resolve("%%DISPLAY_ORDER%_VAL%")+"\" target=\"_new\" class=\""+resolve("%field_class%")+" "+resolve("%display_class%")+"\" data-type=\""+resolve("%questiontype%")+"\" data-format=\"\">");
              print(""+resolve("%%DISPLAY_ORDER%_VAL%")+"");
              print("</label>");
            }
            else {
              print("<label data-type=\""+resolve("%questiontype%")+"\" data-format=\"\" class=\""+resolve("%display_class%")+"\">");
              if ((resolve("%questiontype%").equals("text"))) {
                // Text content is looked up under the id loadSection loaded it with, e.g.
                // %42_7_content% for instance 42 and question 7.
                print(""+resolve("%%instance_id%_%question_id%_content%")+"");
              }
              else {
                print(""+resolve("%%DISPLAY_ORDER%_VAL%")+"");
              }
              print("</label>");
            }
          }
          lLoop165.finish();
          if (!(resolve("%P_TASK_ID%").equals(""))&&resolve("%P_SELECT%").equals("true")) {
            print("<label details_sub_call=\"select\">");
            print("Selecteer");
            print("</label>");
          }
          print("<controls>");
          // Same edit and delete rules as the named-set rows; these rows get no hide action.
          if (resolve("%P_TASK_ID%").equals("")&&!(resolve("%P_READONLY%").equals("true"))) {
            if (!(resolve("%S_EDIT_CONTEXT%").equals("-1"))&&(resolve("%AUTH_UPDATE%").equals("1"))) {
              print("<edit_link target=\""+resolve("%DEFAULT_TARGET_LISTCONTROLS%")+"\" detailscall=\""+resolve("%EDIT_LINK%")+"&amp;P_INSTANCE_ID="+resolve("%INSTANCE_ID%")+"\" tooltip=\""+cTranslations[2][iLanguageIdx]+"\" lock=\""+resolve("%P_READONLY%")+"\">");
              print("</edit_link>");
            }
            if ((resolve("%AUTH_INACTIVE%").equals("1"))) {
              print("<delete_link target=\"kpwindowoverlay\" detailscall=\""+resolve("%DD_URL%")+"=xam.instance_delete&amp;P_INSTANCE_ID="+resolve("%INSTANCE_ID%")+"&amp;P_NAV_ID="+resolve("%NAV_ID%")+"\" tooltip=\""+cTranslations[3][iLanguageIdx]+"\">");
              print("</delete_link>");
            }
          }
          Loop lLoop173 = newLoop();
          lLoop173.setOver("nav_btns");
          lLoop173.start();
          while (lLoop173.isTrue()) {
            if (!(resolve("%CONTEXT_ID%").equals(""))) {
              print("<item detailscall=\""+resolve("%DD_URL%")+"="+resolve("%DIALOG%")+"&amp;P_CONTEXT_ID="+resolve("%CONTEXT_ID%")+"&amp;P_INSTANCE_ID="+resolve("%INSTANCE_ID%")+"&amp;P_NAV_ID="+resolve("%NAV_ID%")+"&amp;P_READONLY=true\" target=\""+resolve("%diag_target%")+"\" label=\""+resolve("%LABEL%")+"\">");
              print("</item>");
            }
            else {
              print("<item detailscall=\""+resolve("%DD_URL%")+"="+resolve("%URL%")+"&amp;P_INSTANCE_ID="+resolve("%INSTANCE_ID%")+"&amp;P_NAV_ID="+resolve("%NAV_ID%")+"\" target=\""+resolve("%diag_target%")+"\" label=\""+resolve("%LABEL%")+"\">");
              print("</item>");
            }
          }
          lLoop173.finish();
          print("</controls>");
          print("</item>");
        }
        lLoop174.finish();
      }
      // Sub-lists show no pager; the All button below leads to the full list instead.
      if (!(resolve("%P_SUB%").equals("true"))) {
        // pagerlabel in English with first 11, last 20 and total 37 reads '11-20 of 37 total'.
        print("<pager index=\"PAGE_INDEX\" position=\"bottom\" pagecall=\""+resolve("%DD_URL%")+"="+resolve("%PAGE_CALL%")+"\" pageindex=\"PAGE_INDEX\" current=\""+resolve("%PAGE_INDEX%")+"\" pagesize=\"ITEMS_PER_PAGE\" pagerlabel=\""+resolve("%CURRENTFIRST%")+"-"+resolve("%CURRENTLAST%")+" "+cTranslations[5][iLanguageIdx]+" "+resolve("%TOTAL_ITEMS%")+" "+cTranslations[6][iLanguageIdx]+"\">");
        print("<page id=\"first\" page_index=\"1\" label=\""+cTranslations[7][iLanguageIdx]+"\">");
        print("</page>");
        print("<page id=\"prev\" page_index=\""+resolve("%PREV_PAGE%")+"\" label=\""+cTranslations[8][iLanguageIdx]+"\">");
        print("</page>");
        Loop lLoop179 = newLoop();
        lLoop179.setOver("listpagenumber");
        lLoop179.start();
        while (lLoop179.isTrue()) {
          print("<page page_index=\""+resolve("%PAGER%")+"\" label=\""+resolve("%PAGER%")+"\">");
          print("</page>");
        }
        lLoop179.finish();
        print("<page id=\"next\" page_index=\""+resolve("%NEXT_PAGE%")+"\" label=\""+cTranslations[9][iLanguageIdx]+"\">");
        print("</page>");
        print("<page id=\"last\" page_index=\""+resolve("%TOTAL_PAGES%")+"\" label=\""+cTranslations[10][iLanguageIdx]+"\">");
        print("</page>");
        // Offered page sizes are 10, 25, 50 and 100; a chosen size comes back as ITEMS_PER_PAGE
        // and loadSection keeps it in the session.
        print("<pagesize prefix=\""+cTranslations[11][iLanguageIdx]+"\">");
        print("<item value=\"10\">");
        print("10");
        print("</item>");
        print("<item value=\"25\">");
        print("25");
        print("</item>");
        print("<item value=\"50\">");
        print("50");
        print("</item>");
        print("<item value=\"100\">");
        print("100");
        print("</item>");
        print("</pagesize>");
        print("</pager>");
      }
      print("</attr>");
      print("</attrset>");
      // In overlay mode a close button follows CANCEL_LINK for editable lists, while read-only
      // ones just hide the overlay in the browser.
      if ((resolve("%cmode%").contains("overlay"))) {
        print("<attrset>");
        if (!(resolve("%P_READONLY%").equals("true"))) {
          print("<attr id=\"save\" fieldtype=\"hard_url_button\" fspan=\"1\" button_label=\""+cTranslations[0][iLanguageIdx]+"\" mode=\""+resolve("%BUTTON_MODE%")+"\">");
          print("<content>");
          print(""+resolve("%CANCEL_LINK%")+"");
          print("</content>");
          print("</attr>");
        }
        else {
          print("<attr id=\"save\" fieldtype=\"onclick_button\" fspan=\"1\" button_label=\""+cTranslations[0][iLanguageIdx]+"\" mode=\""+resolve("%BUTTON_MODE%")+"\">");
          print("<content>");
          print("KPWindowHideOverlay();");
          print("</content>");
          print("</attr>");
        }
        print("</attrset>");
      }
      // Within a task, when not selecting, a save button submits with target 'save', which marks
      // the task done in submitSection.
      if (!(resolve("%P_TASK_ID%").equals(""))&&!(resolve("%P_SELECT%").equals("true"))) {
        print("<attrset>");
        print("<attr id=\"save\" fieldtype=\"submit_button\" fspan=\"1\" button_label=\""+cTranslations[12][iLanguageIdx]+"\" mode=\""+resolve("%BUTTON_MODE%")+"\" lock=\""+resolve("%P_READONLY%")+"\">");
        print("</attr>");
        print("</attrset>");
      }
    }
    else {
      print("<attrset>");
      print("<attr id=\"feedbackerrortext\" fieldtype=\"feedbackerrortext\" width=\"100%\">");
      print("<content>");
      print(""+cTranslations[13][iLanguageIdx]+"");
      print("</content>");
      print("</attr>");
      print("</attrset>");
    }
    // Sub-lists show an All button with the total count, opening this same dialog as a full list,
    // unless P_MORE_BUTTON is 'false'.
    if (resolve("%P_SUB%").equals("true")&&!(resolve("%P_MORE_BUTTON%").equals("false"))) {
      print("<attr id=\"all\" fieldtype=\"hard_url_button\" fspan=\"1\" button_label=\""+cTranslations[14][iLanguageIdx]+" "+resolve("%TOTAL_ITEMS%")+"\" mode=\""+resolve("%BUTTON_MODE%")+"\">");
      print("<content target=\""+resolve("%DEFAULT_TARGET_MOREBUTTONS%")+"\">");
      print(""+resolve("%DD_URL%")+"=xam.instance_list&amp;P_CONTEXT_ID="+resolve("%P_CONTEXT_ID%")+"&amp;SORT="+resolve("%SORT%")+"&amp;P_INSTANCE_ID="+resolve("%P_INSTANCE_ID%")+"&amp;P_NAV_ID="+resolve("%P_NAV_ID%")+"&amp;P_NDS_ID="+resolve("%P_NDS_ID%")+"&amp;P_XAM_ADDRESS="+resolve("%P_XAM_ADDRESS%")+"");
      print("</content>");
      print("</attr>");
    }
    print("</grid>");
    print("</diag>");
  }

  /**
   * Handles the posted target; redirect values are URL-escaped, while SQL values are bound
   * unescaped.
   */
  protected void submitSection() {
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if ((lRole == null) || (lRole.equals(""))) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      }
      else if (!(("," + iAuthRoles + ",").contains("," + lRole + ","))) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    // Targets match as whole comma tokens: 'search' or 'Submit' reload the list with the typed
    // F_SEARCH as P_SEARCH, while a target such as 'sub' matches nothing.
    if ((",search,Submit,").contains("," + getTarget() + ",")) {
      Redirect lRedirect207 = newRedirect();
      lRedirect207.start();
      lRedirect207.append("cddid="+resolve("%cddid%", Dialog.ESCAPING.URL)+"&cmode="+resolve("%cmode%", Dialog.ESCAPING.URL)+"&P_NAV_ID="+resolve("%P_NAV_ID%", Dialog.ESCAPING.URL)+"&P_INSTANCE_ID="+resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.URL)+"&P_CONTEXT_ID="+resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.URL)+"&SORT="+resolve("%SORT%", Dialog.ESCAPING.URL)+"&P_SEARCH="+resolve("%F_SEARCH%", Dialog.ESCAPING.URL)+"&P_TASK_ID="+resolve("%P_TASK_ID%", Dialog.ESCAPING.URL)+"&P_SELECT="+resolve("%P_SELECT%", Dialog.ESCAPING.URL)+"&P_NDS_ID="+resolve("%P_NDS_ID%", Dialog.ESCAPING.URL)+"&P_XAM_ADDRESS="+resolve("%P_XAM_ADDRESS%", Dialog.ESCAPING.URL)+"");
      lRedirect207.finish();
    }
    else if ((",select,").contains("," + getTarget() + ",")) {
      // select records the chosen row (INSTANCE_ID) for the task and context before the task is
      // marked done below.
      Sql lSql208 = newSql();
      lSql208.start();
      lSql208.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql208.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql208.addParameters(resolve("%INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql208.append("SELECT p_result FROM xam_handler_chy.select_instance(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(?));\n");
      lSql208.finish();
    }
    // select and save both mark the task done for this user; this must run before the redirect,
    // which reads P_NEXT_TASK_ID from its result.
    if ((",select,save,").contains("," + getTarget() + ",")) {
      Sql lSql209 = newSql();
      lSql209.start();
      lSql209.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql209.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
      lSql209.append("select p_result, p_next_task_id from xam_handler_chy.mark_done(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
      lSql209.finish();
    }
    if ((",select,save,").contains("," + getTarget() + ",")) {
      // Continues with the next task and passes the finished one as PREV_TASK_ID; for 'select' the
      // three steps run in order: select_instance, mark_done, redirect.
      Redirect lRedirect210 = newRedirect();
      lRedirect210.start();
      lRedirect210.append("cddid=xam.handle_task&P_TASK_ID="+resolve("%P_NEXT_TASK_ID%", Dialog.ESCAPING.URL)+"&PREV_TASK_ID="+resolve("%P_TASK_ID%", Dialog.ESCAPING.URL)+"&skipkpwindowhistory=true&cmode="+resolve("%cmode%", Dialog.ESCAPING.URL)+"");
      lRedirect210.finish();
    }
  }

  /**
   * Positions match cTranslations columns: 1 is nl, 2 is en, and the null at 0 lines up with the
   * key column.
   */
  private static final String[] cLanguages = {null, "nl", "en"};

  /**
   * dialogSection addresses rows by fixed index, 0 for close through 14 for all, so inserting or
   * reordering rows changes which text appears. Arrow labels are stored already entity-escaped
   * because they are printed straight into markup attributes.
   */
  private static final String[][] cTranslations = {
    {"Close.cmd", "Afsluiten", "Close"}, 
    {"ExportExcel.lbl", "Exporteren naar Excel", "Export to Excel"}, 
    {"Edit.cmd", "Wijzig", "Edit"}, 
    {"Delete.cmd", "Verwijder", "Delete"}, 
    {"XAMInstanceHideTooltip.lbl", "Verbergen op dashboard", "Hide on dashboard"}, 
    {"PageFrom", "van", "of"}, 
    {"PageTotal", "totaal", "total"}, 
    {"PageFirst.cmd", "&lt;&lt;", "&lt;&lt;"}, 
    {"PagePrevious.cmd", "&lt;", "&lt;"}, 
    {"PageNext.cmd", "&gt;", "&gt;"}, 
    {"PageLast.cmd", "&gt;&gt;", "&gt;&gt;"}, 
    {"PageSize", "Aantal items per pagina:", "Number of entries per page:"}, 
    {"Save.cmd", "Opslaan", "Save"}, 
    {"XAMNotAuthorised.msg", "U hebt geen machtigingen om dit onderdeel te bekijken.", "You are not authorised to view this."}, 
    {"All.cmd", "Alle", "All"}};

}
