/*
 * Renders an admin screen that lists navigation items below a chosen root, with a root picker,
 * language links to the label editor, and edit and delete actions on each row. The load section
 * defines the named queries "fil_root", "list" and "lang" and the values P_ROOT, S_ROOT_NAME and
 * ADD_LINK. The dialog section loops over those query ids and reads each column as a %NAME%
 * placeholder while it prints the diag markup. The submit section acts on the posted target:
 * delete flags the item whose id the row's trash icon wrote into the hidden P_NAV_ID field, and
 * search, Submit and delete redirect back with the current P_ROOT. The load, dialog and submit
 * sections each repeat the same role check before doing anything else.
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
 * <p> Cheyenne dialogue navigation_list: lists the navigation items below a selectable root,
 *     with links to add, edit and delete them.
 */
public class navigation_list extends Dialog {
   /**
     * Constructor of class <code>navigation_list</code>.
     */
    public navigation_list() { }
   /**
     * Static logger shared by all instances of navigation_list classes
     */
    private static Logger           log4j = Log4jUtil.createLogger();    
    /**
     * Instance parameter of navigation_list class
     */
    private int                     iLanguageIdx;    
    /**
     * Instance parameter of navigation_list class
     */
    private String                  iAuthRoles;
  /**
    * Method to perform initialize tasks of this dialogue type
    */
    protected void initialize() {
        setLegacyMode(false);
        // The role annotation is read back in every section as a comma-separated list and matched
        // by whole entry, so entries must not contain spaces.
        setAnnotation("role", "sysadm,admin");
    }
  /**
    * The <u>load</u> section of dialogue navigation_list.
    * Checks the role annotation against the role of the current user, then prepares the
    * root selection, the selected root name, the navigation list, the add link and the languages.
    */
    protected void loadSection() {
        iAuthRoles = getAnnotation("role");
        // A null annotation skips the whole check.
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            // A missing or empty role is rejected with its own message before the list lookup.
            if (lRole==null || lRole.equals("")) {
              throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            // Wrapping both the list and the role in commas forces a whole-entry match. With
            // "sysadm,admin", the role "admin" gives ",admin,", which is found, while "adm" gives
            // ",adm,", which is not.
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
              throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
    /**
     * The field iLanguageIdx is filled with the index of the current language
     */
        iLanguageIdx = getLanguageIdx(cLanguages);
        // Feeds the root popup with every item from navigation_list(null), each prefixed by as
        // many non-breaking spaces as its level, so an item at level 2 shows two leading spaces.
        Sql _fil_root = newSql();
        _fil_root.setId("fil_root");
        _fil_root.start();
        _fil_root.append("SELECT\n");
        _fil_root.append("n.nav_id \t\troot_id,\n");
        _fil_root.append("repeat('\u00a0', level) || n.label root_name\n");
        _fil_root.append("FROM xam_navigations.navigation_list(null) n\n");
        _fil_root.append("order by n.srt_path\n");
        _fil_root.finish();
        // P_ROOT is assigned its own resolved value with "-1" as the default, and every later use
        // of P_ROOT in this section comes after this step.
        Assign _assign_root = newAssign();
        _assign_root.setDefault("-1");
        _assign_root.start();
        _assign_root.assign("P_ROOT", "" + resolve("%P_ROOT%", Dialog.ESCAPING.NONE) + "");
        _assign_root.finish();
        // This query has no id. Its column s_root_name is read later as %S_ROOT_NAME%, and only
        // undeleted items can match.
        Sql _sql_root_name = newSql();
        _sql_root_name.start();
        _sql_root_name.append("select\n");
        _sql_root_name.append("label s_root_name\n");
        _sql_root_name.append("from xam_navigation\n");
        // The parameter is registered before the text holding its question mark, so parameters
        // bind in the order they are added and must follow the order of the placeholders.
        _sql_root_name.addParameters(resolve("%P_ROOT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        _sql_root_name.append("where nav_id = kp_util.sanatizenumber(?)\n");
        _sql_root_name.append("AND deleted = 0\n");
        _sql_root_name.finish();
        // Lists the items returned by navigation_list for P_ROOT in srt_path order. The outer
        // joins keep items without a context, leaving their context columns empty.
        Sql _sql_list = newSql();
        _sql_list.setId("list");
        _sql_list.start();
        _sql_list.append("select n.nav_id,\n");
        _sql_list.append("n.parent_id,\n");
        _sql_list.append("n.type,\n");
        _sql_list.append("n.label,\n");
        _sql_list.append("n.level,\n");
        _sql_list.append("c.context_name,\n");
        _sql_list.append("c.contexttype_id,\n");
        _sql_list.append("t.contexttype_name\n");
        _sql_list.addParameters(resolve("%P_ROOT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        _sql_list.append("from xam_navigations.navigation_list(kp_util.sanatizenumber(?)) n\n");
        _sql_list.append("left outer join xam_context c on n.context_id=c.context_id\n");
        _sql_list.append("left outer join xam_contexttype t on c.contexttype_id=t.contexttype_id\n");
        _sql_list.append("order by n.srt_path\n");
        _sql_list.finish();
        // The link is built from unescaped values and printed into the add_link detailscall,
        // passing the current root as P_ROOT_ID.
        Assign _assign_add_link = newAssign();
        _assign_add_link.start();
        _assign_add_link.assign("ADD_LINK", "" + resolve("%DD_URL%", Dialog.ESCAPING.NONE) + "=xam.navigation_addedit&P_ROOT_ID=" + resolve("%P_ROOT%", Dialog.ESCAPING.NONE) + "");
        _assign_add_link.finish();
        // Each row from gen_language becomes one link in the navigation bar.
        Sql _sql_lang = newSql();
        _sql_lang.setId("lang");
        _sql_lang.start();
        _sql_lang.append("select\n");
        _sql_lang.append("lang\n");
        _sql_lang.append("from gen_language\n");
        _sql_lang.finish();
    }
  /**
    * The <u>dialog</u> section of dialogue navigation_list.
    * Checks the role annotation against the role of the current user, then renders the
    * navigation bar, the root selection and the navigation table with edit and delete actions.
    */
    protected void dialogSection() {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole==null || lRole.equals("")) {
              throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
              throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        iLanguageIdx = getLanguageIdx(cLanguages);
        // Each cTranslations row holds a key followed by its texts, and the column index matches
        // the position in cLanguages. Column 1 therefore holds the "nl" text and column 2 the "en"
        // text, which is empty for several rows.
        print("<diag revision=\"$Revision: 1.5 $\" name=\"" + cTranslations[0][iLanguageIdx] + "\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
        print("<controls>");
        // The close link appears only when cmode contains "overlay" anywhere in its value.
        if (resolve("%cmode%").contains("overlay")) {
            print("<close_link tooltip=\"" + cTranslations[1][iLanguageIdx] + "\" detailscall=\"KPWindowHideOverlay();\" target=\"none\">");
            print("</close_link>");
        }
        print("</controls>");
        print("<attrset>");
        print("<attr fieldtype=\"navbar\">");
        print("<item id=\"admin.userlist\" url=\"" + resolve("%DD_URL%") + "=xam.navigation_list\" label=\"" + cTranslations[2][iLanguageIdx] + "\">");
        print("</item>");
        Loop _loop_lang = newLoop();
        _loop_lang.setOver("lang");
        _loop_lang.start();
        while (_loop_lang.isTrue()) {
            // The language equal to the current P_LANG gets class "active". Every link opens
            // navigation_lang with that language as P_LANG.
            if (resolve("%P_LANG%").equals(resolve("%LANG%"))) {
                print("<item id=\"admin.userlist\" url=\"" + resolve("%DD_URL%") + "=xam.navigation_lang&amp;P_LANG=" + resolve("%lang%") + "\" label=\"" + resolve("%LANG%") + "\" class=\"active\">");
                print("</item>");
            } else {
                print("<item id=\"admin.userlist\" url=\"" + resolve("%DD_URL%") + "=xam.navigation_lang&amp;P_LANG=" + resolve("%lang%") + "\" label=\"" + resolve("%LANG%") + "\">");
                print("</item>");
            }
        }
        _loop_lang.finish();
        print("</attr>");
        print("</attrset>");
        print("<grid header=\"Navigation\">");
        print("<controls>");
        print("<add_link target=\"kpwindowoverlay\" detailscall=\"" + resolve("%ADD_LINK%") + "\">");
        print("</add_link>");
        print("</controls>");
        print("<attrset>");
        print("<attr fieldtype=\"table_list\" width=\"100%\">");
        print("<item value=\"x\">");
        print("<label width=\"150px\">");
        print("" + cTranslations[3][iLanguageIdx] + "");
        print("</label>");
        // The chevron's onclick passes the id "navstart" and the class "hidden" to togglerow2. The
        // picker row below carries that id and starts out with that class.
        print("<label onclick=\"togglerow2(&apos;navstart&apos;,&apos;hidden&apos;,&apos;startswith&apos;);\" linkclass=\"icon-chevron-down\" width=\"16px\">");
        print("</label>");
        // An empty root name, which is the case when no undeleted item matches P_ROOT, shows the
        // "-None-" translation instead.
        if (resolve("%S_ROOT_NAME%").equals("")) {
            print("<label colspan=\"2\">");
            print("" + cTranslations[4][iLanguageIdx] + "");
            print("</label>");
        } else {
            print("<label colspan=\"2\">");
            print("" + resolve("%S_ROOT_NAME%") + "");
            print("</label>");
        }
        print("</item>");
        print("<item value=\"x\" id=\"navstart\" class=\"hidden warning\">");
        print("<label colspan=\"2\">");
        print("" + cTranslations[5][iLanguageIdx] + "");
        print("</label>");
        print("<label attrset=\"true\" colspan=\"2\">");
        // The popup posts back under the name P_ROOT, and its content preselects the current root.
        print("<attr id=\"P_ROOT\" fieldtype=\"popup\">");
        Loop _loop_root = newLoop();
        _loop_root.setOver("fil_root");
        _loop_root.start();
        while (_loop_root.isTrue()) {
            print("<item value=\"" + resolve("%ROOT_ID%") + "\" label=\"" + resolve("%ROOT_NAME%") + "\">");
            print("</item>");
        }
        _loop_root.finish();
        print("<content>");
        print("" + resolve("%P_ROOT%") + "");
        print("</content>");
        print("</attr>");
        print("</label>");
        print("</item>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // The button posts the target "search", which the submit section answers with a redirect
        // carrying the chosen P_ROOT.
        print("<attr fieldtype=\"submit_button\" id=\"search\" button_label=\"" + cTranslations[6][iLanguageIdx] + "\" class=\"btn-primary bottom10\">");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"table_list\" id=\"NAV_ID\" width=\"100%\">");
        print("<header>");
        print("" + cTranslations[7][iLanguageIdx] + "");
        print("</header>");
        print("<header>");
        print("" + cTranslations[8][iLanguageIdx] + "");
        print("</header>");
        print("<header>");
        print("" + cTranslations[9][iLanguageIdx] + "");
        print("</header>");
        Loop _loop_list = newLoop();
        _loop_list.setOver("list");
        _loop_list.start();
        while (_loop_list.isTrue()) {
            print("<item value=\"" + resolve("%NAV_ID%") + "\">");
            // The level is appended to the class name, so an item at level 2 gets "paddingleft2".
            print("<label class=\"paddingleft" + resolve("%LEVEL%") + "\">");
            print("" + resolve("%LABEL%") + "");
            print("</label>");
            print("<label>");
            print("" + resolve("%TYPE%") + "");
            print("</label>");
            print("<label>");
            // Items without a context still print the brackets, showing " []".
            print("" + resolve("%CONTEXT_NAME%") + " [" + resolve("%CONTEXTTYPE_NAME%") + "]");
            print("</label>");
            // The edit icon opens the add and edit dialog for this item and passes along the
            // current root.
            print("<label width=\"16px\" detailscall=\"" + resolve("%DD_URL%") + "=xam.navigation_addedit&amp;P_NAV_ID=" + resolve("%NAV_ID%") + "&amp;P_ROOT_ID=" + resolve("%P_ROOT%") + "\" linkclass=\"icon-pencil\" tooltip=\"" + cTranslations[10][iLanguageIdx] + "\">");
            print("</label>");
            // The trash icon first writes this row's NAV_ID into the hidden P_NAV_ID field below
            // and then calls verifyDelete with "delete". The delete target in the submit section
            // reads that field.
            print("<label width=\"16px\" onclick=\"document.getElementById(&apos;P_NAV_ID&apos;).value=&apos;" + resolve("%NAV_ID%") + "&apos;;verifyDelete(&apos;delete&apos;, this);\" linkclass=\"icon-trash\" tooltip=\"" + cTranslations[11][iLanguageIdx] + "\">");
            print("</label>");
            print("</item>");
        }
        _loop_list.finish();
        print("</attr>");
        print("<attr fieldtype=\"hidden\" id=\"P_NAV_ID\">");
        print("</attr>");
        print("</attrset>");
        print("</grid>");
        print("</diag>");
    }
  /**
    * The <u>submit</u> section of dialogue navigation_list.
    * Checks the role annotation against the role of the current user; on delete marks the
    * chosen navigation item as deleted, and on search, submit or delete redirects back.
    */
    protected void submitSection() {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole==null || lRole.equals("")) {
              throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
              throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        iLanguageIdx = getLanguageIdx(cLanguages);
        // Wrapping the target in commas makes this an exact match on "delete".
        if (("," + "delete" + ",").contains("," + getTarget() + ",")) {
            Sql _sql_delete = newSql();
            _sql_delete.start();
            _sql_delete.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            // The row is only flagged with deleted = 1. The root name query above filters on
            // deleted = 0.
            _sql_delete.append("update xam_navigation set deleted = 1 where nav_id = kp_util.sanatizenumber(?)\n");
            _sql_delete.finish();
        }
        // The match is case-sensitive, so "Submit" matches but "submit" does not. Any other target
        // ends without a redirect.
        if (("," + "search,Submit,delete" + ",").contains("," + getTarget() + ",")) {
            Redirect _redirect = newRedirect();
            _redirect.start();
            // The redirect keeps the dialog id and the URL-escaped P_ROOT, so the list reloads on
            // the same root.
            _redirect.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&P_ROOT=" + resolve("%P_ROOT%", Dialog.ESCAPING.URL) + "");
            _redirect.finish();
            return;
        }
    }
  /**
    * The localisation table used by this Cheyenne dialog defined dialog navigation_list.
    */
    private static final String[] cLanguages = {null, "nl", "en"};
  /**
    * The translations used by this Cheyenne dialog.
    */
    private static final String[][] cTranslations = {{"XAMNavigationList.cap", "Navigatie", ""}, {"Close.cmd", "Afsluiten", "Close"}, {"mnuNavs.lbl", "Navigatie", ""}, {"XAMContextRootType.lbl", "Begin punt", ""}, {"lblNone.lbl", "-Geen-", "-None-"}, {"XAMNavRootSelect.lbl", "Selecteer begin punt", "Select root"}, {"Search.cmd", "Zoek", "Search"}, {"XAMNavigationName.lbl", "Naam", ""}, {"XAMNavigationType.lbl", "Type", ""}, {"XAMContextName.lbl", "Naam", ""}, {"Edit.cmd", "Wijzig", "Edit"}, {"Delete.cmd", "Verwijder", "Delete"}};
}
