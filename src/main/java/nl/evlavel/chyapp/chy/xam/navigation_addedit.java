/*
 * Backs an admin page for adding or editing one navigation entry and saving it through a database
 * function. loadSection checks the caller's role, registers named queries for the entry, its role
 * list, all roles, contexts and parent entries, and assigns link and button-label values.
 * dialogSection checks the role again and prints the form as XML, filling popups and the role
 * table by looping over those named queries. submitSection checks the role once more and, only for
 * the save button, passes each posted field to xam_navigations.navigation_addedit and redirects to
 * endstream. Each section recomputes the language column before reading cTranslations.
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
 * Each section rereads the role annotation and language, so none depends on field values set by
 * another section.
 */
public class navigation_addedit extends Dialog {

  /**
   * Column of cTranslations picked by getLanguageIdx against cLanguages; set at the start of every
   * section before any translation is read.
   */
  private int iLanguageIdx;
  /**
   * Comma-separated roles read from the "role" annotation; when it is null, every section skips
   * the role check.
   */
  private String iAuthRoles;

  /**
   * Shared static logger; used to log the current and required role before each authorization
   * check.
   */
  private static Logger log4j = Log4jUtil.createLogger();

  /**
   * Sets the role annotation that all three sections read back, so only sysadm and admin pass
   * their checks.
   */
  protected void initialize() {
    setLegacyMode(false);
    setAnnotation("role", "sysadm,admin");
  }

  /**
   * Its queries and assigned values feed dialogSection: nav_list, context_list, role_list and
   * s_roles are looped there, and CANCEL_BUTTON_LABEL is printed there.
   */
  protected void loadSection() {
    // bepaal wat er in de pagina gedaan gaat worden en welke andere pagina's
    // er aangeroepen gaan worden.
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      // A null or empty role fails before the list test, so a caller without a role never reaches
      // the contains check.
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    Sql formSql = newSql();
    formSql.setId("form_f");
    formSql.start();
    formSql.append("select\n");
    formSql.append("n.nav_id,\n");
    formSql.append("n.parent_id,\n");
    formSql.append("n.label,\n");
    formSql.append("n.type,\n");
    formSql.append("n.url,\n");
    formSql.append("n.context_id,\n");
    // The role array is joined with commas, the same separator regexp_split_to_table uses below
    // and regexp_split_to_array uses when saving.
    formSql.append("array_to_string(n.roles,',') roles,\n");
    formSql.append("nav_order,\n");
    formSql.append("is_default,\n");
    formSql.append("n.add_context,\n");
    formSql.append("n.edit_context,\n");
    formSql.append("n.view_context,\n");
    formSql.append("n.address\n");
    formSql.append("from xam_navigation n\n");
    // Parameters bind to ? placeholders in the order they are added, so each addParameters call
    // sits next to the text holding its placeholder.
    formSql.addParameters(resolve("%P_NAV_ID%", ESCAPING.NONE), Sql.InOutType.IN);
    formSql.append("where n.nav_id=kp_util.sanatizenumber(?)\n");
    // Entries with deleted other than 0 are left out, so a deleted or unknown P_NAV_ID returns no
    // row.
    formSql.append("AND n.deleted = 0\n");
    formSql.finish();
    Sql rolesSql = newSql();
    rolesSql.setId("s_roles");
    rolesSql.start();
    // Splitting %ROLES% yields one row per role id, e.g. "3,7" gives rows 3 and 7; dialogSection
    // loops these rows into the role table's content.
    rolesSql.addParameters(resolve("%ROLES%", ESCAPING.NONE), Sql.InOutType.IN);
    // We moeten een tabel hebben die we kunnen loopen
    rolesSql
        .append("select * from regexp_split_to_table(?,',') s_roles\n");
    rolesSql.finish();
    Sql roleListSql = newSql();
    roleListSql.setId("role_list");
    roleListSql.start();
    roleListSql.append("select\n");
    roleListSql.append("role_id,\n");
    roleListSql.append("role_name\n");
    roleListSql.append("from xam_roles\n");
    roleListSql.append("order by role_name\n");
    roleListSql.finish();
    Sql contextListSql = newSql();
    contextListSql.setId("context_list");
    contextListSql.start();
    contextListSql.append("SELECT\n");
    contextListSql.append("c.context_id \t\tctx_id,\n");
    // Prefixes each context name with one non-breaking space per level and appends its type in
    // brackets, e.g. level 2 gives two spaces then "name [type]"; ordering by srt_path keeps the
    // list in tree order.
    contextListSql.append("repeat('\u00A0', level) || c.context_name || ' [' || ct.contexttype_name || ']' ctx_name\n");
    contextListSql.append("FROM xam_contexts.context_list(null) c\n");
    contextListSql
        .append("join xam_contexttype ct on ct.contexttype_id=c.contexttype_id\n");
    contextListSql.append("order by c.srt_path\n");
    contextListSql.finish();
    Sql navListSql = newSql();
    navListSql.setId("nav_list");
    navListSql.start();
    // Column aliases parent_nav_id and parent_label are what the parent popup resolves as
    // %PARENT_NAV_ID% and %PARENT_LABEL%.
    navListSql.append("select nav_id parent_nav_id, label parent_label from xam_navigations.navigation_list(null) order by srt_path\n");
    navListSql.finish();
    Assign linkAssign = newAssign();
    linkAssign.start();
    // Values go in unescaped; with P_ADD_CONTEXT_ID 5 and P_NAV_ID 7 the tail reads
    // "=xam.instance_addedit&P_CONTEXT_ID=5&P_ACTION=add&P_NAV_ID=7".
    linkAssign
        .assign(
            "ADD_LINK",
            ""
                + resolve("%DD_URL%", ESCAPING.NONE)
                + "=xam.instance_addedit&P_CONTEXT_ID="
                + resolve("%P_ADD_CONTEXT_ID%", ESCAPING.NONE)
                + "&P_ACTION=add&P_NAV_ID="
                + resolve("%P_NAV_ID%", ESCAPING.NONE)
                + "");
    // Same target page as ADD_LINK but with the edit context, the instance id and P_ACTION=edit.
    linkAssign
        .assign(
            "EDIT_LINK",
            ""
                + resolve("%DD_URL%", ESCAPING.NONE)
                + "=xam.instance_addedit&P_CONTEXT_ID="
                + resolve("%P_EDIT_CONTEXT_ID%", ESCAPING.NONE)
                + "&P_INSTANCE_ID="
                + resolve("%P_INSTANCE_ID%", ESCAPING.NONE)
                + "&P_NAV_ID="
                + resolve("%P_NAV_ID%", ESCAPING.NONE)
                + "&P_ACTION=edit");
    // Same target page again with the view context and P_READONLY=true instead of an action.
    linkAssign
        .assign(
            "VIEW_LINK",
            ""
                + resolve("%DD_URL%", ESCAPING.NONE)
                + "=xam.instance_addedit&P_CONTEXT_ID="
                + resolve("%P_VIEW_CONTEXT_ID%", ESCAPING.NONE)
                + "&P_INSTANCE_ID="
                + resolve("%P_INSTANCE_ID%", ESCAPING.NONE)
                + "&P_NAV_ID="
                + resolve("%P_NAV_ID%", ESCAPING.NONE)
                + "&P_READONLY=true");
    linkAssign
        .assign(
            "HISTORY_LINK",
            ""
                + resolve("%DD_URL%", ESCAPING.NONE)
                + "=xam.instance_history&P_NAV_ID="
                + resolve("%P_NAV_ID%", ESCAPING.NONE)
                + "&P_INSTANCE_ID="
                + resolve("%P_INSTANCE_ID%", ESCAPING.NONE)
                + "&P_CONTEXT_ID="
                + resolve("%P_VIEW_CONTEXT_ID%", ESCAPING.NONE)
                + "");
    // Passes STEP_BACK=2 along with the navigation and instance ids to the delete page.
    linkAssign
        .assign(
            "DELETE_LINK",
            ""
                + resolve("%DD_URL%", ESCAPING.NONE)
                + "=xam.instance_delete&P_NAV_ID="
                + resolve("%P_NAV_ID%", ESCAPING.NONE)
                + "&P_INSTANCE_ID="
                + resolve("%P_INSTANCE_ID%", ESCAPING.NONE)
                + "&STEP_BACK=2");
    linkAssign.finish();
    // Only when a task id is present and P_SELECT is not "true" is the task appended; otherwise
    // ADD_LINK stays as built above.
    if (!resolve("%P_TASK_ID%").equals("")
        && !resolve("%P_SELECT%").equals("true")) {
      Assign taskLinkAssign = newAssign();
      taskLinkAssign.start();
      // Builds on the ADD_LINK value assigned above, so this must run after linkAssign.finish();
      // e.g. with P_TASK_ID 12 it appends "&P_TASK_ID=12".
      taskLinkAssign.assign("ADD_LINK", ""
          + resolve("%ADD_LINK%", ESCAPING.NONE) + "&P_TASK_ID="
          + resolve("%P_TASK_ID%", ESCAPING.NONE) + "");
      taskLinkAssign.finish();
    }
    // Read-only pages in overlay mode get the Close label (row 0); every other case gets Cancel
    // (row 1).
    if (resolve("%cmode%").contains("overlay")
        && resolve("%P_READONLY%").equals("true")) {
      Assign overlayCancelAssign = newAssign();
      overlayCancelAssign.start();
      overlayCancelAssign.assign("CANCEL_BUTTON_LABEL",
          "" + cTranslations[0][iLanguageIdx] + "");
      overlayCancelAssign.finish();
    } else {
      Assign cancelAssign = newAssign();
      cancelAssign.start();
      cancelAssign.assign("CANCEL_BUTTON_LABEL",
          "" + cTranslations[1][iLanguageIdx] + "");
      cancelAssign.finish();
    }
  }

  /**
   * Expects the named queries and CANCEL_BUTTON_LABEL from loadSection, and writes the form as XML
   * through print.
   */
  protected void dialogSection() {
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    // The dialog name is the caption from row 2 followed by the entry's current label.
    print("<diag revision=\"$Revision: 1.9 $\" name=\""
        + cTranslations[2][iLanguageIdx] + " " + resolve("%LABEL%")
        + "\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\""
        + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%")
        + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\""
        + resolve("%cusername%") + "\" base=\""
        + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\""
        + resolve("%DD_SUB_NAME%") + "\">");
    print("<controls>");
    // Only overlay mode gets a close link; its tooltip reuses the Close or Cancel label chosen in
    // loadSection.
    if (resolve("%cmode%").contains("overlay")) {
      print("<close_link tooltip=\"" + resolve("%CANCEL_BUTTON_LABEL%")
          + "\" detailscall=\"KPWindowHideOverlay();\" target=\"none\">");
      print("</close_link>");
    }
    print("</controls>");
    // Feedback text is printed only when FEEDBACK_OK is non-empty.
    if (!resolve("%FEEDBACK_OK%").equals("")) {
      print("<attrset>");
      print("<attr id=\"FDBACK_OK\" fieldtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
      print("<content>");
      print("" + resolve("%FEEDBACK_OK%") + "");
      print("</content>");
      print("</attr>");
      print("</attrset>");
    }
    print("<attrset>");
    // Field ids starting with P_ are the names submitSection resolves when saving; the label must
    // be 1 to 256 characters.
    print("<attr fieldtype=\"text\" id=\"P_LABEL\" label=\""
              + cTranslations[3][iLanguageIdx] + "\" validate=\"length|1|256\">");
    print("<content>");
    print("" + resolve("%LABEL%") + "");
    print("</content>");
    print("</attr>");
    // Hidden field that carries the entry id through to the save call, where it is the first
    // argument.
    print("<attr fieldtype=\"hidden\" id=\"P_NAV_ID\">");
    print("<content>");
    print("" + resolve("%P_NAV_ID%") + "");
    print("</content>");
    print("</attr>");
    print("<attr fieldtype=\"hidden\" id=\"P_ROOT_ID\">");
    print("<content>");
    print("" + resolve("%P_ROOT_ID%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"popup\" id=\"P_TYPE\" label=\""
              + cTranslations[4][iLanguageIdx] + "\">");
    // Type options are fixed here, not read from the database; the current TYPE value from form_f
    // fills the content.
    print("<item value=\"BUTTON\" label=\"Button\">");
    print("</item>");
    print("<item value=\"OVBUTTON\" label=\"Overlay Button\">");
    print("</item>");
    print("<item value=\"TAB\" label=\"Tab\">");
    print("</item>");
    print("<item value=\"MAINTAB\" label=\"Maintab\">");
    print("</item>");
    print("<content>");
    print("" + resolve("%TYPE%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"popup\" id=\"P_PARENT_ID\" label=\""
              + cTranslations[5][iLanguageIdx] + "\" default=\"-1\">");
    Loop parentLoop = newLoop();
    parentLoop.setOver("nav_list");
    parentLoop.start();
    // Prints one item for each row of nav_list, whose ids and labels are the parent_nav_id and
    // parent_label aliases.
    while (parentLoop.isTrue()) {
      print("<item value=\"" + resolve("%PARENT_NAV_ID%") + "\" label=\""
          + resolve("%PARENT_LABEL%") + "\">");
      print("</item>");
    }
    parentLoop.finish();
    print("<content>");
    print("" + resolve("%PARENT_ID%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"popup\" id=\"P_CONTEXT_ID\" label=\""
              + cTranslations[6][iLanguageIdx] + "\">");
    // Empty first option lets the context be left unset; the empty value is then posted as
    // P_CONTEXT_ID.
    print("<item value=\"\" label=\"-Geen-\">");
    print("</item>");
    Loop contextLoop = newLoop();
    contextLoop.setOver("context_list");
    contextLoop.start();
    while (contextLoop.isTrue()) {
      print("<item value=\"" + resolve("%CTX_ID%") + "\" label=\""
          + resolve("%CTX_NAME%") + "\">");
      print("</item>");
    }
    contextLoop.finish();
    print("<content>");
    print("" + resolve("%CONTEXT_ID%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    // Each context popup loops context_list again; edit, add and view differ only in id, label and
    // the current value shown.
    print("<attr fieldtype=\"popup\" id=\"P_EDIT_CONTEXT_ID\" label=\""
              + cTranslations[7][iLanguageIdx] + "\">");
    print("<item value=\"\" label=\"-Geen-\">");
    print("</item>");
    Loop editContextLoop = newLoop();
    editContextLoop.setOver("context_list");
    editContextLoop.start();
    while (editContextLoop.isTrue()) {
      print("<item value=\"" + resolve("%CTX_ID%") + "\" label=\""
          + resolve("%CTX_NAME%") + "\">");
      print("</item>");
    }
    editContextLoop.finish();
    print("<content>");
    // EDIT_CONTEXT is the edit_context column selected by form_f.
    print("" + resolve("%EDIT_CONTEXT%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"popup\" id=\"P_ADD_CONTEXT_ID\" label=\""
              + cTranslations[8][iLanguageIdx] + "\">");
    print("<item value=\"\" label=\"-Geen-\">");
    print("</item>");
    Loop addContextLoop = newLoop();
    addContextLoop.setOver("context_list");
    addContextLoop.start();
    while (addContextLoop.isTrue()) {
      print("<item value=\"" + resolve("%CTX_ID%") + "\" label=\""
          + resolve("%CTX_NAME%") + "\">");
      print("</item>");
    }
    addContextLoop.finish();
    print("<content>");
    print("" + resolve("%ADD_CONTEXT%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"popup\" id=\"P_VIEW_CONTEXT_ID\" label=\""
        + cTranslations[9][iLanguageIdx] + "\">");
    print("<item value=\"\" label=\"-Geen-\">");
    print("</item>");
    Loop viewContextLoop = newLoop();
    viewContextLoop.setOver("context_list");
    viewContextLoop.start();
    while (viewContextLoop.isTrue()) {
      print("<item value=\"" + resolve("%CTX_ID%") + "\" label=\""
          + resolve("%CTX_NAME%") + "\">");
      print("</item>");
    }
    viewContextLoop.finish();
    print("<content>");
    print("" + resolve("%VIEW_CONTEXT%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"text\" id=\"P_ADDRESS\" label=\""
              + cTranslations[10][iLanguageIdx] + "\">");
    print("<content>");
    print("" + resolve("%ADDRESS%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"text\" id=\"P_URL\" label=\""
              + cTranslations[11][iLanguageIdx] + "\" validate=\"length|1|256|bok\">");
    print("<content>");
    print("" + resolve("%URL%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    // Multi-select table with one row per role from role_list, keyed by role_id; the posted value
    // is read as %ROLES% when saving.
    print("<attr fieldtype=\"table_multi_sel\" label=\""
              + cTranslations[12][iLanguageIdx] + "\" id=\"ROLES\">");
    print("<header>");
    print("" + cTranslations[13][iLanguageIdx] + "");
    print("</header>");
    Loop roleLoop = newLoop();
    roleLoop.setOver("role_list");
    roleLoop.start();
    while (roleLoop.isTrue()) {
      print("<item value=\"" + resolve("%ROLE_ID%") + "\">");
      print("<label>");
      print("" + resolve("%ROLE_NAME%") + "");
      print("</label>");
      print("</item>");
    }
    roleLoop.finish();
    Loop sRolesLoop = newLoop();
    sRolesLoop.setOver("s_roles");
    sRolesLoop.start();
    // Emits one content element per role id split from %ROLES%, so an entry with roles 3 and 7
    // produces two.
    while (sRolesLoop.isTrue()) {
      print("<content>");
      print("" + resolve("%S_ROLES%") + "");
      print("</content>");
    }
    sRolesLoop.finish();
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"text\" id=\"P_NAV_ORDER\" label=\""
              + cTranslations[14][iLanguageIdx] + "\" validate=\"numeric\">");
    print("<content>");
    print("" + resolve("%NAV_ORDER%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    print("<attr fieldtype=\"checkbox\" id=\"P_IS_DEFAULT\" label=\""
              + cTranslations[15][iLanguageIdx] + "\">");
    // Ticking the checkbox posts 1 for P_IS_DEFAULT.
    print("<item value=\"1\" label=\"\">");
    print("</item>");
    print("<content>");
    print("" + resolve("%IS_DEFAULT%") + "");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    // The id "save" is the target submitSection compares with getTarget().
    print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\""
              + cTranslations[16][iLanguageIdx] + "\" fspan=\"1\" mode=\""
              + resolve("%BUTTON_MODE%") + "\">");
    print("</attr>");
    print("</attrset>");
    print("</diag>");
  }

  /**
   * Does nothing beyond the role check unless the target is exactly "save".
   */
  protected void submitSection() {
    // defineer de acties die gedaan gaan worden als er op de submit button in
    // de forms bediener is gedrukt.
    iAuthRoles = getAnnotation("role");
    if (iAuthRoles != null) {
      String lRole = getRole();
      log4j.info("Current role: " + getRole());
      log4j.info("Required roles: " + iAuthRoles);
      if (lRole == null || lRole.equals("")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
      } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
      }
    }
    iLanguageIdx = getLanguageIdx(cLanguages);
    // The padded match accepts only the whole name "save": "saveAs" gives ",saveAs," and an empty
    // target gives ",,", neither found.
    if (",save,".contains("," + getTarget() + ",")) {
      Sql saveSql = newSql();
      saveSql.start();
      // Thirteen arguments follow in the function's positional order; reordering any append or
      // addParameters pair shifts every later value into the wrong argument.
      saveSql.append("select P_NAV_ID, P_RESULT from xam_navigations.navigation_addedit (\n");
      saveSql.addParameters(resolve("%P_NAV_ID%", ESCAPING.NONE), Sql.InOutType.IN);
      saveSql.append("kp_util.sanatizenumber(?),\n");
      saveSql.addParameters(resolve("%P_PARENT_ID%", ESCAPING.NONE),
          Sql.InOutType.IN);
      saveSql.append("kp_util.sanatizenumber(?),\n");
      saveSql.addParameters(resolve("%P_LABEL%", ESCAPING.NONE), Sql.InOutType.IN);
      saveSql.append("?,\n");
      saveSql.addParameters(resolve("%P_TYPE%", ESCAPING.NONE), Sql.InOutType.IN);
      saveSql.append("?,\n");
      saveSql.addParameters(resolve("%P_CONTEXT_ID%", ESCAPING.NONE),
          Sql.InOutType.IN);
      saveSql.append("kp_util.sanatizenumber(?),\n");
      saveSql.addParameters(resolve("%P_URL%", ESCAPING.NONE), Sql.InOutType.IN);
      saveSql.append("?,\n");
      saveSql.addParameters(resolve("%ROLES%", ESCAPING.NONE), Sql.InOutType.IN);
      // The roles arrive as one comma-separated string and are split back into a numeric array.
      // This matches the comma joining done by array_to_string in form_f. No role ticked ('') gives
      // NULL, as on a database where '' is NULL.
      saveSql.append("regexp_split_to_array(nullif(?,''),',')::numeric[],\n");
      saveSql.addParameters(resolve("%P_NAV_ORDER%", ESCAPING.NONE),
          Sql.InOutType.IN);
      saveSql.append("kp_util.sanatizenumber(?),\n");
      saveSql.addParameters(resolve("%P_IS_DEFAULT%", ESCAPING.NONE),
          Sql.InOutType.IN);
      saveSql.append("kp_util.sanatizenumber(?),\n");
      saveSql.addParameters(resolve("%P_EDIT_CONTEXT_ID%", ESCAPING.NONE),
          Sql.InOutType.IN);
      saveSql.append("kp_util.sanatizenumber(?),\n");
      saveSql.addParameters(resolve("%P_ADD_CONTEXT_ID%", ESCAPING.NONE),
          Sql.InOutType.IN);
      saveSql.append("kp_util.sanatizenumber(?),\n");
      saveSql.addParameters(resolve("%P_VIEW_CONTEXT_ID%", ESCAPING.NONE),
          Sql.InOutType.IN);
      saveSql.append("kp_util.sanatizenumber(?),\n");
      saveSql.addParameters(resolve("%P_ADDRESS%", ESCAPING.NONE),
          Sql.InOutType.IN);
      saveSql.append("?\n");
      saveSql.append(")\n");
      saveSql.finish();
    }
    // Runs after the save query is built, then returns to end the submit with a redirect.
    if (",save,".contains("," + getTarget() + ",")) {
      // Action based on the button submit_button,save
      Redirect redirect = newRedirect();
      redirect.start();
      // cmode is URL-escaped here because it goes into the redirect query string, unlike the
      // unescaped values in the links.
      redirect.append("cddid=endstream&cmode="
          + resolve("%cmode%", ESCAPING.URL) + "");
      redirect.finish();
      return;
    }
  }

  /**
   * Aligned with cTranslations columns: index 0 lines up with the key column, 1 with Dutch and 2
   * with English.
   */
  private static final String[] cLanguages = {
      null,
      "nl",
      "en"
  };

  /**
   * Each row holds a key then the Dutch and English text; row numbers are the first index used
   * throughout, so rows must not be reordered.
   */
  private static final String[][] cTranslations = {
      /* BEGIN TRANSLATIONS */
      {/* #0 */ "Close.cmd", "Afsluiten", "Close"},
      {/* #1 */ "Cancel.cmd", "Annuleer", "Cancel"},
      {/* #2 */ "XAMNavigationAddEdit.cap", "Navigatie aanpassen", ""},
      {/* #3 */ "Name.sn", "Naam", "Name"},
      {/* #4 */ "XAMNavigationType.lbl", "Type", ""},
      {/* #5 */ "XAMParent.lbl", "Onderdeel van", ""},
      {/* #6 */ "XAMContext.lbl", "Context", ""},
      {/* #7 */ "XAMEditContext.lbl", "XAM Edit Context", ""},
      {/* #8 */ "XAMAddContext.lbl", "XAM Add Context", ""},
      {/* #9 */ "XAMViewContext.lbl", "XAM View Context", ""},
      {/* #10 */ "XAMAddress.lbl", "XAM Address", ""},
      {/* #11 */ "XAMNavigationUrl.lbl", "URL", ""},
      {/* #12 */ "XAMRoles.lbl", "Rollen", ""},
      {/* #13 */ "XAMRole.lbl", "Rol", "Role"},
      {/* #14 */ "XAMNavigationOrder.lbl", "Volgorde", ""},
      {/* #15 */ "XAMIsDefault.lbl", "Standaard", ""},
      {/* #16 */ "Save.cmd", "Opslaan", "Save"},
      /* END TRANSLATIONS */
  };

}
