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
 * <p> Cheyenne dialogue navigation_lang: edits the language specific labels of the navigation items
 *     for the language selected in the navigation bar.
 */
public class navigation_lang extends Dialog {
   /**
     * Constructor of class <code>navigation_lang</code>.
     */
    public navigation_lang() { }
   /**
     * Static logger shared by all instances of navigation_lang classes
     */
    private static Logger           log4j = Log4jUtil.createLogger();    
    /**
     * Instance parameter of navigation_lang class
     */
    private int                     iLanguageIdx;    
    /**
     * Instance parameter of navigation_lang class
     */
    private String                  iAuthRoles;
  /**
    * Method to perform initialize tasks of this dialogue type
    */
    protected void initialize() {
        setLegacyMode(false);
        setAnnotation("role", "admin,beheerder,sysadm");
    }
  /**
    * The <u>load</u> section of dialogue navigation_lang.
    * Checks the role annotation against the role of the current user, then stores the
    * selected language in flash scope and prepares the navigation list and language queries.
    */
    protected void loadSection() {
        // Each section repeats this role check, so every entry point enforces the role list
        // itself.
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            // A null role is rejected here. Past this point it would be concatenated as the text
            // "null" and fail the next test with a less specific message.
            if (lRole==null || lRole.equals("")) {
              throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            // Both sides are wrapped in commas so only a whole entry matches. Role "adm" is in
            // "admin,beheerder,sysadm" as text, but ",adm," is not in ",admin,beheerder,sysadm,".
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
              throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
    /**
     * The field iLanguageIdx is filled with the index of the current language
     */
        iLanguageIdx = getLanguageIdx(cLanguages);
        Assign _assign_flash = newAssign();
        _assign_flash.setScope("flash");
        _assign_flash.start();
        // The selected language is kept under P_LANG_FLASH. submitSection reads it back to choose
        // the language the labels are saved under.
        _assign_flash.assign("P_LANG_FLASH", "" + resolve("%P_LANG%", Dialog.ESCAPING.NONE) + "");
        _assign_flash.finish();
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
        _sql_list.append("t.contexttype_name,\n");
        _sql_list.append("nl.label label_lang\n");
        // Parameters bind in the order they are added, so each addParameters call sits just before
        // the text holding its ? marker. P_ROOT comes first, P_LANG second.
        _sql_list.addParameters(resolve("%P_ROOT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        _sql_list.append("from xam_navigations.navigation_list(kp_util.sanatizenumber(?)) n\n");
        _sql_list.append("left outer join xam_context c on n.context_id=c.context_id\n");
        _sql_list.append("left outer join xam_contexttype t on c.contexttype_id=t.contexttype_id\n");
        _sql_list.addParameters(resolve("%P_LANG%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        // The language test is in the ON clause of a left join. Items without a label in this
        // language still appear, with label_lang empty; moving it to a WHERE clause would drop
        // them.
        _sql_list.append("left join xam_navigation_lang nl on nl.nav_id=n.nav_id and nl.lang=?\n");
        // Rows are printed in this order; the Java side does no sorting.
        _sql_list.append("order by n.srt_path\n");
        _sql_list.finish();
        Sql _sql_lang = newSql();
        _sql_lang.setId("lang");
        _sql_lang.start();
        _sql_lang.append("select\n");
        _sql_lang.append("lang\n");
        _sql_lang.append("from gen_language\n");
        _sql_lang.finish();
    }
  /**
    * The <u>dialog</u> section of dialogue navigation_lang.
    * Checks the role annotation against the role of the current user, then renders the
    * language navigation bar and the table with the label of each navigation item.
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
        print("<diag revision=\"$Revision: 1.1 $\" name=\"" + resolve("%txnt_name%") + "\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
        print("<attrset>");
        print("<attr fieldtype=\"navbar\">");
        // Columns of cTranslations line up with cLanguages, and column 0 holds the key. With "en"
        // at position 2, cTranslations[3][2] gives "Save".
        print("<item id=\"admin.userlist\" url=\"" + resolve("%DD_URL%") + "=xam.navigation_list\" label=\"" + cTranslations[0][iLanguageIdx] + "\">");
        print("</item>");
        Loop _loop_lang = newLoop();
        _loop_lang.setOver("lang");
        _loop_lang.start();
        while (_loop_lang.isTrue()) {
            // The language whose code equals P_LANG gets class "active", marking the language
            // currently being edited.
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
        print("<attrset>");
        // The id NAV_ID is the name under which the chosen rows come back. submitSection loops
        // over it.
        print("<attr fieldtype=\"table_list\" id=\"NAV_ID\" width=\"100%\">");
        print("<header>");
        print("" + cTranslations[1][iLanguageIdx] + "");
        print("</header>");
        print("<header>");
        print("" + cTranslations[2][iLanguageIdx] + "");
        print("</header>");
        Loop _loop_list = newLoop();
        _loop_list.setOver("list");
        _loop_list.start();
        while (_loop_list.isTrue()) {
            print("<item value=\"" + resolve("%NAV_ID%") + "\">");
            print("<label class=\"paddingleft" + resolve("%LEVEL%") + "\">");
            print("" + resolve("%LABEL%") + "");
            print("</label>");
            print("<label>");
            print("" + resolve("%TYPE%") + "");
            print("</label>");
            print("<label attrset=\"true\">");
            // The input id is the item id plus "_LABEL", so item 12 gives "12_LABEL".
            // submitSection rebuilds that name with the nested %%NAV_ID%_LABEL%.
            print("<attr fieldtype=\"text\" id=\"" + resolve("%NAV_ID%") + "_LABEL\">");
            print("<content>");
            print("" + resolve("%LABEL_LANG%") + "");
            print("</content>");
            print("</attr>");
            print("</label>");
            print("</item>");
        }
        _loop_list.finish();
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"submit_button\" id=\"save\" fspan=\"1\" button_label=\"" + cTranslations[3][iLanguageIdx] + "\" mode=\"tab\">");
        print("</attr>");
        print("</attrset>");
        print("</diag>");
    }
  /**
    * The <u>submit</u> section of dialogue navigation_lang.
    * Checks the role annotation against the role of the current user; on save stores the
    * label of every selected navigation item for the language in flash scope and redirects back.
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
        // When no NAV_ID is submitted, the loop is skipped and nothing is saved.
        if (!resolve("%NAV_ID%").equals("")) {
            Loop _loop_nav = newLoop();
            _loop_nav.setOver("NAV_ID");
            _loop_nav.start();
            while (_loop_nav.isTrue()) {
                // Saving only happens for the save target. Any other target passes through the
                // loop without a database call.
                if (("," + "save" + ",").contains("," + getTarget() + ",")) {
                    Sql _sql_save = newSql();
                    _sql_save.start();
                    // In the "{ ? = call" form the first ? is the function result. That OUT
                    // parameter must therefore be added before the IN parameters.
                    _sql_save.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
                    _sql_save.append("{ ? = call\n");
                    _sql_save.append("xam_navigations.navigation_savelang(\n");
                    _sql_save.addParameters(resolve("%NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                    _sql_save.append("kp_util.sanatizenumber(?),\n");
                    // The inner %NAV_ID% resolves first, so for item 12 this reads the submitted
                    // field %12_LABEL%.
                    _sql_save.addParameters(resolve("%%NAV_ID%_LABEL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                    _sql_save.append("?,\n");
                    _sql_save.addParameters(resolve("%P_LANG_FLASH%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                    _sql_save.append("?) }\n");
                    _sql_save.finish();
                }
            }
            _loop_nav.finish();
        }
        // After a save the dialog reopens on the language just saved (P_LANG_FLASH: the form posts
        // no P_LANG), so it stays selected. Other targets end without a redirect.
        if (("," + "save" + ",").contains("," + getTarget() + ",")) {
            Redirect _redirect = newRedirect();
            _redirect.start();
            _redirect.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&cmode=" + resolve("%cmode%", Dialog.ESCAPING.URL) + "&P_LANG=" + resolve("%P_LANG_FLASH%", Dialog.ESCAPING.URL) + "");
            _redirect.finish();
            return;
        }
    }
  /**
    * The localisation table used by this Cheyenne dialog defined dialog navigation_lang.
    */
    private static final String[] cLanguages = {null, "nl", "en"};
  /**
    * The translations used by this Cheyenne dialog.
    */
    private static final String[][] cTranslations = {{"mnuNavs.lbl", "Navigatie", ""},
                                                     {"XAMNavigationName.lbl", "Naam", ""},
                                                     {"XAMNavigationType.lbl", "Type", ""},
                                                     {"Save.cmd", "Opslaan", "Save"}};
}
