/*
 * Produces a paged block view of the instances in one data context, rendered as diag XML, and
 * handles its search, select and save submits. loadSection resolves the context ids from a
 * navigation entry or an address and reads the user's permissions. Only when AUTH_READ is "1" does
 * it build the header and list queries, load stored text answers and compute the paging values and
 * breadcrumb labels. dialogSection then walks the "list" and "headers" result sets that
 * loadSection registered by id, and prints one grid per list row. Values pass between steps only
 * by name: Assign results and Sql result columns are read back later with resolve, so the order of
 * steps in loadSection matters. submitSection either redirects back with the search term, or
 * closes the task and redirects to the next one, and all three sections first repeat the same role
 * check.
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

public class instance_listblock extends Dialog 
{
    
    /**
     * Column index into cTranslations, recomputed from cLanguages at the start of each section
     * before any translated text can be printed.
     */
    private int iLanguageIdx;

    /**
     * Comma-separated role list read from the "role" annotation at the start of each section; when
     * it is null, no role check is done at all.
     */
    private String iAuthRoles;

    
    /**
     * Logger for the role-check messages that all three sections write.
     */
    private static Logger log4j = Log4jUtil.createLogger();

    /**
     * Turns legacy mode off for this dialog; no other set-up happens here.
     */
    protected void initialize() {
        setLegacyMode(false);
    }
    

    /**
     * Computes every value dialogSection prints, as a fixed sequence of Assign and Sql steps whose
     * results later steps resolve by name. The context ids are looked up twice: once from the
     * incoming P_CONTEXT_ID and P_CONTEXT_CODE, and again after an address may have replaced
     * P_CONTEXT_ID, so steps between the two lookups see the first set. The list, paging and label
     * work runs only when the permission query yields AUTH_READ "1", while the missing-count and
     * ADD_LINK steps at the end run either way.
     */
    protected void loadSection() 
    {
        // Only a null annotation skips the check; an empty annotation still demands a role that
        // matches it. Both sides are wrapped in commas, so roles "admin,editor" become
        // ",admin,editor,", which contains ",editor," but not ",edit,", and a partial role name
        // cannot match.
        iAuthRoles = getAnnotation("role");
        if( iAuthRoles != null ) {
            // Check role
            String lRole = getRole();
            // Both the current role and the required list are logged at info level on every call,
            // before the check decides anything.
            log4j.info( "Current role: " + getRole());
            log4j.info( "Required roles: " + iAuthRoles );
            if( (lRole == null || lRole.equals(""))) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else {
                // Check role
                if( !( ","+iAuthRoles+"," ).contains( ","+lRole+",") ) {
                    throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
                }
                
            }
        }
        
        // loadSection prints no translated text itself, but the index is a shared field and is
        // refreshed here like in the other sections.
        iLanguageIdx = getLanguageIdx( cLanguages );
        
        // LOCK_LIB and LOCK_USERMANAGEMENT are copied from LOCK_LIB and EXTERNAL_USERMANAGEMENT,
        // with "true" passed as the Assign default.
        Assign lAssign2 = newAssign();
        lAssign2.setDefault("true");
        lAssign2.start();
        lAssign2.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE)+ "");
        lAssign2.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE)+ "");
        lAssign2.finish();
        // Loads the child buttons of navigation P_NAV_ID under the id "nav_btns". Each bind value
        // is added just before the text holding its "?", and the order must match the
        // placeholders: THIS_MEDEWERKER_ID for the url replace, clanguage for the label join,
        // P_NAV_ID, then THIS_GROUP_ID. A translated label wins over the base label through nvl.
        Sql lSql3 = newSql();
        lSql3.setId("nav_btns");
        lSql3.start();
        lSql3.append("select n.nav_id,\n");
        lSql3.append("nvl(nl.label,n.label) \"label\",\n");
        lSql3.append("n.context_id,\n");
        lSql3.addParameters(resolve("%THIS_MEDEWERKER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql3.append("replace(n.url,'{THIS_MEDEWERKER_ID}',?) url,\n");
        lSql3.append("ct.dialog,\n");
        // OVBUTTON entries open in the overlay window, and BUTTON entries, the only other type the
        // where clause lets through, open in kpwindowb2.
        lSql3.append("decode(n.type,'OVBUTTON','kpwindowoverlay','kpwindowb2') diag_target\n");
        lSql3.append("from xam_navigation n\n");
        lSql3.append("left outer join xam_context c on c.context_id=n.context_id\n");
        lSql3.append("left outer join xam_contexttype ct on c.contexttype_id=ct.contexttype_id\n");
        lSql3.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql3.append("left join xam_navigation_lang nl on nl.nav_id=n.nav_id and nl.lang=?\n");
        lSql3.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql3.append("where n.parent_id = kp_util.sanatizenumber(?) and n.type in ('BUTTON','OVBUTTON')\n");
        lSql3.addParameters(resolve("%THIS_GROUP_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        // && is array overlap, so a button shows when any of its roles is in the comma-separated
        // THIS_GROUP_ID; for example, roles {3,7} and "7,9" overlap on 7. The cast to numeric[]
        // fails on any element that is not a number.
        lSql3.append("and n.roles && (regexp_split_to_array(?, ',')::numeric[])\n");
        lSql3.append("order by n.nav_order\n");
        lSql3.finish();
        // In any cmode that contains "overlay", all five default link targets become the overlay
        // window, so the links dialogSection prints open there.
        if (resolve("%cmode%").contains("overlay"))
        {
            Assign lAssign4 = newAssign();
            lAssign4.start();
            lAssign4.assign("DEFAULT_TARGET_TOPCONTROLS", "kpwindowoverlay");
            lAssign4.finish();
            Assign lAssign5 = newAssign();
            lAssign5.start();
            lAssign5.assign("DEFAULT_TARGET_DIAGCONTROLS", "kpwindowoverlay");
            lAssign5.finish();
            Assign lAssign6 = newAssign();
            lAssign6.start();
            lAssign6.assign("DEFAULT_TARGET_LISTLINKS", "kpwindowoverlay");
            lAssign6.finish();
            Assign lAssign7 = newAssign();
            lAssign7.start();
            lAssign7.assign("DEFAULT_TARGET_LISTCONTROLS", "kpwindowoverlay");
            lAssign7.finish();
            Assign lAssign8 = newAssign();
            lAssign8.start();
            lAssign8.assign("DEFAULT_TARGET_MOREBUTTONS", "kpwindowoverlay");
            lAssign8.finish();
        }
        else
        {
            // Outside overlay mode, each target takes its OVERWRITE_ value, and the current
            // DEFAULT_TARGET_ value is resolved first and passed as that Assign's default.
            Assign lAssign9 = newAssign();
            lAssign9.setDefault("" + resolve("%DEFAULT_TARGET_TOPCONTROLS%", Dialog.ESCAPING.NONE)+ "");
            lAssign9.start();
            lAssign9.assign("DEFAULT_TARGET_TOPCONTROLS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_TOPCONTROLS%", Dialog.ESCAPING.NONE)+ "");
            lAssign9.finish();
            Assign lAssign10 = newAssign();
            lAssign10.setDefault("" + resolve("%DEFAULT_TARGET_DIAGCONTROLS%", Dialog.ESCAPING.NONE)+ "");
            lAssign10.start();
            lAssign10.assign("DEFAULT_TARGET_DIAGCONTROLS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_DIAGCONTROLS%", Dialog.ESCAPING.NONE)+ "");
            lAssign10.finish();
            Assign lAssign11 = newAssign();
            lAssign11.setDefault("" + resolve("%DEFAULT_TARGET_LISTLINKS%", Dialog.ESCAPING.NONE)+ "");
            lAssign11.start();
            lAssign11.assign("DEFAULT_TARGET_LISTLINKS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_LISTLINKS%", Dialog.ESCAPING.NONE)+ "");
            lAssign11.finish();
            Assign lAssign12 = newAssign();
            lAssign12.setDefault("" + resolve("%DEFAULT_TARGET_LISTCONTROLS%", Dialog.ESCAPING.NONE)+ "");
            lAssign12.start();
            lAssign12.assign("DEFAULT_TARGET_LISTCONTROLS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_LISTCONTROLS%", Dialog.ESCAPING.NONE)+ "");
            lAssign12.finish();
            Assign lAssign13 = newAssign();
            lAssign13.setDefault("" + resolve("%DEFAULT_TARGET_MOREBUTTONS%", Dialog.ESCAPING.NONE)+ "");
            lAssign13.start();
            lAssign13.assign("DEFAULT_TARGET_MOREBUTTONS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_MOREBUTTONS%", Dialog.ESCAPING.NONE)+ "");
            lAssign13.finish();
        }
        
        // The page size is copied to session scope as ctxITEMS_PER_PAGE only when a non-empty
        // ITEMS_PER_PAGE differs from the stored one. For example, ITEMS_PER_PAGE "25" with
        // ctxITEMS_PER_PAGE "10" stores 25, while an empty or equal value leaves the session
        // untouched.
        if (!resolve("%ITEMS_PER_PAGE%").equals("") && !resolve("%ITEMS_PER_PAGE%").equals(resolve("%ctxITEMS_PER_PAGE%")))
        {
            Assign lAssign15 = newAssign();
            lAssign15.setScope("session");
            lAssign15.setDefault("10");
            lAssign15.start();
            lAssign15.assign("ctxITEMS_PER_PAGE", "" + resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE)+ "");
            lAssign15.finish();
        }
        // Assuring the correct amount of Items per page
        Assign lAssign16 = newAssign();
        // The default here is "2", separate from the "10" given to the session copy above.
        lAssign16.setDefault("2");
        lAssign16.start();
        lAssign16.assign("ITEMS_PER_PAGE", "" + resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE)+ "");
        lAssign16.finish();
        // First context-id lookup, from the incoming P_CONTEXT_ID and P_CONTEXT_CODE; its
        // p_data_context_id feeds P_AUTH_CONTEXT_ID just below, before any address handling.
        Sql lSql17 = newSql();
        lSql17.start();
        lSql17.append("SELECT\n");
        lSql17.append("p_data_context_id,\n");
        lSql17.append("p_list_context_id,\n");
        lSql17.append("p_view_context_id\n");
        lSql17.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql17.addParameters(resolve("%P_CONTEXT_CODE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql17.append("FROM xam_contexts.get_context_ids(kp_util.sanatizenumber(?), ?)\n");
        lSql17.finish();
        
        Assign lAssign18 = newAssign();
        lAssign18.start();
        lAssign18.assign("P_AUTH_CONTEXT_ID", "" + resolve("%P_DATA_CONTEXT_ID%", Dialog.ESCAPING.NONE)+ "");
        lAssign18.finish();
        // PAGE_INDEX is 1-based in the OFFSET arithmetic of the list queries, so page 1 gives
        // offset 0.
        Assign lAssign19 = newAssign();
        lAssign19.setDefault("1");
        lAssign19.start();
        lAssign19.assign("PAGE_INDEX", "" + resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE)+ "");
        lAssign19.finish();
        // Without an explicit P_XAM_ADDRESS, the add, view and edit contexts and the raw address
        // come from navigation row P_NAV_ID, provided it is not deleted.
        if (resolve("%P_XAM_ADDRESS%").isEmpty())
        {
            Sql lSql20 = newSql();
            lSql20.start();
            lSql20.append("SELECT\n");
            lSql20.append("add_context s_add_context,\n");
            lSql20.append("view_context s_view_context,\n");
            lSql20.append("edit_context s_edit_context,\n");
            lSql20.append("address address_raw\n");
            lSql20.append("FROM xam_navigation n\n");
            lSql20.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql20.append("WHERE n.nav_id=kp_util.sanatizenumber(?)\n");
            lSql20.append("AND n.deleted = 0\n");
            lSql20.finish();
        }
        else
        {
            // With a supplied address, ADDRESS_RAW is that address, and all three contexts become
            // the view context of the address's target context.
            Assign lAssign21 = newAssign();
            lAssign21.start();
            lAssign21.assign("ADDRESS_RAW", "" + resolve("%P_XAM_ADDRESS%", Dialog.ESCAPING.NONE)+ "");
            lAssign21.finish();
            Sql lSql22 = newSql();
            lSql22.start();
            lSql22.append("select\n");
            lSql22.append("p_view_context_id s_add_context,\n");
            lSql22.append("p_view_context_id s_edit_context,\n");
            lSql22.append("p_view_context_id s_view_context\n");
            lSql22.addParameters(resolve("%P_XAM_ADDRESS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql22.append("from xam_contexts.get_context_ids( xam_address.get_target_context(?),null)\n");
            lSql22.finish();
        }
        // A non-empty raw address overrides P_CONTEXT_ID with the address's target context and
        // blanks P_CONTEXT_CODE. It then expands the placeholders into ADDRESS, whose emptiness
        // later chooses between the address-based and crosstab header and list queries.
        if (!resolve("%ADDRESS_RAW%").equals(""))
        {
            Sql lSql23 = newSql();
            lSql23.start();
            lSql23.addParameters(resolve("%ADDRESS_RAW%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql23.append("select xam_address.get_target_context(?) P_CONTEXT_ID, '' P_CONTEXT_CODE\n");
            lSql23.finish();
            Sql lSql24 = newSql();
            lSql24.start();
            lSql24.addParameters(resolve("%ADDRESS_RAW%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql24.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql24.addParameters(resolve("%THIS_MEDEWERKER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            // The inner replace runs first, so the binds follow the nesting: address, instance,
            // medewerker. For example, "x/$P_INSTANCE_ID$/{THIS_MEDEWERKER_ID}" with instance 12
            // and medewerker 5 becomes "x/12/5".
            lSql24.append("select replace(replace(?,'$P_INSTANCE_ID$',?),'{THIS_MEDEWERKER_ID}',?) address\n");
            lSql24.finish();
        }
        // Second context-id lookup, the same query as the first, so p_data_context_id,
        // p_list_context_id and p_view_context_id reflect the P_CONTEXT_ID that the address step
        // may just have replaced.
        Sql lSql25 = newSql();
        lSql25.start();
        lSql25.append("select\n");
        lSql25.append("p_data_context_id,\n");
        lSql25.append("p_list_context_id,\n");
        lSql25.append("p_view_context_id\n");
        lSql25.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql25.addParameters(resolve("%P_CONTEXT_CODE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql25.append("from xam_contexts.get_context_ids(kp_util.sanatizenumber(?),?)\n");
        lSql25.finish();
        // A named set (P_NDS_ID) supplies only a data label. Otherwise both the data and view
        // labels come from the list context and the instance, in the current language.
        if (!resolve("%P_NDS_ID%").isEmpty())
        {
            Sql lSql26 = newSql();
            lSql26.start();
            lSql26.addParameters(resolve("%P_NDS_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql26.append("select nds_name p_data_label from xam_named_set where nds_id=kp_util.sanatizenumber(?)\n");
            lSql26.finish();
        }
        else
        {
            Sql lSql27 = newSql();
            lSql27.start();
            lSql27.addParameters(resolve("%P_LIST_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql27.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql27.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql27.append("SELECT p_data_label, p_view_label FROM xam_instances.get_dialog_labels(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),?);\n");
            lSql27.finish();
        }
        // Re-derived after the second lookup, so permissions are read for the final data context
        // rather than the first one.
        Assign lAssign28 = newAssign();
        lAssign28.start();
        lAssign28.assign("P_AUTH_CONTEXT_ID", "" + resolve("%P_DATA_CONTEXT_ID%", Dialog.ESCAPING.NONE)+ "");
        lAssign28.finish();
        Assign lAssign29 = newAssign();
        lAssign29.start();
        lAssign29.assign("P_READONLY", "" + resolve("%P_READONLY%", Dialog.ESCAPING.NONE)+ "");
        lAssign29.assign("P_HANDLE_TASK_ID", "" + resolve("%P_HANDLE_TASK_ID%", Dialog.ESCAPING.NONE)+ "");
        lAssign29.finish();
        // The S_ contexts from the navigation row or address become the add, edit and view context
        // ids. The current P_VIEW_CONTEXT_ID is resolved before the assignments and passed as the
        // default.
        Assign lAssign30 = newAssign();
        lAssign30.setDefault("" + resolve("%P_VIEW_CONTEXT_ID%", Dialog.ESCAPING.NONE)+ "");
        lAssign30.start();
        lAssign30.assign("P_ADD_CONTEXT_ID", "" + resolve("%S_ADD_CONTEXT%", Dialog.ESCAPING.NONE)+ "");
        lAssign30.assign("P_EDIT_CONTEXT_ID", "" + resolve("%S_EDIT_CONTEXT%", Dialog.ESCAPING.NONE)+ "");
        lAssign30.assign("P_VIEW_CONTEXT_ID", "" + resolve("%S_VIEW_CONTEXT%", Dialog.ESCAPING.NONE)+ "");
        lAssign30.finish();
        // An empty P_CONTEXT_ID falls back to the list context, which the debug link and the
        // context-name query further down then use.
        if (resolve("%P_CONTEXT_ID%").isEmpty())
        {
            Assign lAssign31 = newAssign();
            lAssign31.start();
            lAssign31.assign("P_CONTEXT_ID", "" + resolve("%p_list_context_id%", Dialog.ESCAPING.NONE)+ "");
            lAssign31.finish();
        }
        // Each of the three context ids is mapped to the dialog of its context type, giving
        // P_ADD_CONTEXT_DIAG, P_EDIT_CONTEXT_DIAG and P_VIEW_CONTEXT_DIAG; an id that matches no
        // context returns no row.
        Sql lSql32 = newSql();
        lSql32.start();
        lSql32.append("select\n");
        lSql32.append("ct.dialog	P_ADD_CONTEXT_DIAG\n");
        lSql32.append("from xam_context c\n");
        lSql32.append("join xam_contexttype ct on ct.contexttype_id = c.contexttype_id\n");
        lSql32.addParameters(resolve("%P_ADD_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql32.append("where c.context_id = kp_util.sanatizenumber(?)\n");
        lSql32.finish();
        Sql lSql33 = newSql();
        lSql33.start();
        lSql33.append("select\n");
        lSql33.append("ct.dialog	P_EDIT_CONTEXT_DIAG\n");
        lSql33.append("from xam_context c\n");
        lSql33.append("join xam_contexttype ct on ct.contexttype_id = c.contexttype_id\n");
        lSql33.addParameters(resolve("%P_EDIT_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql33.append("where c.context_id = kp_util.sanatizenumber(?)\n");
        lSql33.finish();
        Sql lSql34 = newSql();
        lSql34.start();
        lSql34.append("select\n");
        lSql34.append("ct.dialog	P_VIEW_CONTEXT_DIAG\n");
        lSql34.append("from xam_context c\n");
        lSql34.append("join xam_contexttype ct on ct.contexttype_id = c.contexttype_id\n");
        lSql34.addParameters(resolve("%P_VIEW_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql34.append("where c.context_id = kp_util.sanatizenumber(?)\n");
        lSql34.finish();
        // A sub block (P_SUB "true") puts the data label on the grid and leaves the dialog label
        // empty. Otherwise the grid gets the view label and the dialog gets the data label.
        if (resolve("%P_SUB%").equals("true"))
        {
            Assign lAssign35 = newAssign();
            lAssign35.start();
            lAssign35.assign("p_grid_label", "" + resolve("%p_data_label%", Dialog.ESCAPING.NONE)+ "");
            lAssign35.assign("p_diag_label", "");
            lAssign35.finish();
        }
        else
        {
            Assign lAssign36 = newAssign();
            lAssign36.start();
            lAssign36.assign("p_grid_label", "" + resolve("%p_view_label%", Dialog.ESCAPING.NONE)+ "");
            lAssign36.assign("p_diag_label", "" + resolve("%p_data_label%", Dialog.ESCAPING.NONE)+ "");
            lAssign36.finish();
        }
        
        // The switch has only a default branch, so every database type runs the same queries.
        switch ( getDatabaseType() ) {
            
            
            default:
        {
            // Loads create, read, update, inactive and delete flags for THIS_USER_ID on
            // P_AUTH_CONTEXT_ID and P_INSTANCE_ID. Later checks compare AUTH_CREATE, AUTH_READ and
            // AUTH_UPDATE with "1", so any other value, including empty, counts as denied.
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

            // The list is only loaded when the user may read it
            if("1".equals( resolve("%AUTH_READ%" ) ) ) {

            // With a named set, the headers come from its header rows: the display_order 1 row
            // gives the H1_ values, the later rows form "headers_nds", and all rows form
            // "headers", which dialogSection iterates. The split lets the list query write the
            // first column definition without a leading comma.
            if (!resolve("%P_NDS_ID%").isEmpty())
            {
                Sql lSql38 = newSql();
                lSql38.start();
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
                // default_orderby and select_field come from the lowest-ordered header row that
                // has a header text.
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
            else
            {
                // An empty ADDRESS builds typed headers for the crosstab list, and a non-empty one
                // builds headers for the address list function.
                if (resolve("%ADDRESS%").equals(""))
                {
                    // For a question at display_order 3, a row gives fieldname "c3_val varchar"
                    // for the crosstab column list, fieldname2 "c3_val" for search and sort
                    // matching, and display_order "c3". The headers are ordered by display_order,
                    // the same order the crosstab source rows use, so column c3_val holds question
                    // 3's answers.
                    Sql lSql43 = newSql();
                    lSql43.setId("headers");
                    lSql43.start();
                    lSql43.append("select\n");
                    lSql43.append("nvl(ql.question_text,q.question_text) question_text,\n");
                    lSql43.append("'c' || to_char(cq.display_order) || '_val varchar' fieldname,\n");
                    lSql43.append("'c' || to_char(cq.display_order) || '_val' fieldname2,\n");
                    lSql43.append("'c' || to_char(cq.display_order) display_order,\n");
                    lSql43.append("qt.questiontype_name questiontype,\n");
                    // Number and date questions sort through the number and date sanitizers, for
                    // example "kp_util.sanatizenumber(c3_val)", so they order by value rather than
                    // as text; other types sort on the raw column.
                    lSql43.append("decode(q.questiontype_id, qtnumberid(),\n");
                    lSql43.append("'kp_util.sanatizenumber(c'||to_char(cq.display_order)||'_val)', qtdateid(),'kp_util.sanatizedate(c'||to_char(cq.display_order)||'_val)',\n");
                    lSql43.append("'c'||to_char(cq.display_order)||'_val') orderby,\n");
                    lSql43.append("cq.question_id,\n");
                    // Currency display types get the valuta value class and a right-aligned
                    // header; other display types get empty classes.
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
                    // The default sort is the orderby expression of the list context's
                    // lowest-ordered question.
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
                else
                {
                    // The address variant's headers carry no questiontype column and sort on the
                    // plain c<n>_val column.
                    Sql lSql45 = newSql();
                    lSql45.setId("headers");
                    lSql45.start();
                    lSql45.append("select\n");
                    lSql45.append("nvl(ql.question_text,q.question_text) question_text,\n");
                    lSql45.append("'c' || to_char(cq.display_order) || '_val varchar' fieldname,\n");
                    lSql45.append("'c' || to_char(cq.display_order) || '_val' fieldname2,\n");
                    lSql45.append("'c' || to_char(cq.display_order) display_order,\n");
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
                    // Gives the same type-aware default sort expression as the crosstab variant.
                    Sql lSql46 = newSql();
                    lSql46.start();
                    lSql46.append("select\n");
                    lSql46.append("decode(q.questiontype_id, qtnumberid(),\n");
                    lSql46.append("'kp_util.sanatizenumber(c'||to_char(cq.display_order)||'_val)', qtdateid(),'kp_util.sanatizedate(c'||to_char(cq.display_order)||'_val)',\n");
                    lSql46.append("'c'||to_char(cq.display_order)||'_val') default_orderby\n");
                    lSql46.append("from xam_context_question cq\n");
                    lSql46.append("join xam_question q on q.question_id = cq.question_id\n");
                    lSql46.addParameters(resolve("%P_LIST_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                    lSql46.append("where context_id = kp_util.sanatizenumber(?)\n");
                    lSql46.append("order by cq.display_order\n");
                    lSql46.append("limit 1\n");
                    lSql46.finish();
                }
            }
            // SORT takes the requested SORT, with DEFAULT_ORDERBY from the header step as the
            // Assign default. The resulting text is written into the list query as its ORDER BY
            // expression.
            Assign lAssign47 = newAssign();
            lAssign47.setDefault("" + resolve("%DEFAULT_ORDERBY%", Dialog.ESCAPING.NONE)+ "");
            lAssign47.start();
            lAssign47.assign("SORT", "" + resolve("%SORT%", Dialog.ESCAPING.NONE)+ "");
            lAssign47.finish();
            // Question type ids for single_sel_q and text, which the crosstab query uses to choose
            // how each answer is rendered.
            Sql lSql48 = newSql();
            lSql48.start();
            lSql48.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
            lSql48.finish();
            Sql lSql49 = newSql();
            lSql49.start();
            lSql49.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
            lSql49.finish();
            // Three list variants register under the same id "list": named set, crosstab over the
            // list context, and the address list function. dialogSection loops over "list" the
            // same way whichever one ran.
            if (!resolve("%P_NDS_ID%").equals(""))
            {
                Sql lSql50 = newSql();
                lSql50.setId("list");
                lSql50.start();
                // The five leading binds fill the five "?" of xam_named_sets.list in order: named
                // set, instance, user, language, search.
                lSql50.addParameters(resolve("%P_NDS_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql50.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql50.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql50.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql50.addParameters(resolve("%P_SEARCH%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql50.append("SELECT ct.* ,COUNT (*) OVER () countall FROM xam_named_sets.list(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),?,?)\n");
                // The column definition list is the H1 header followed by one ", name type" per
                // headers_nds row. For example, H1 "name text" plus a header "age numeric" gives
                // "AS ct(name text, age numeric)", so every header needs a data type for the list
                // to parse.
                lSql50.append("AS ct(" + resolveColumnName("H1_FIELDNAME") + " " + resolveColumnName("H1_DATA_TYPE") + "\n");
                Loop lSqlLoop131Loop = newLoop();
                lSqlLoop131Loop.setOver("headers_nds");
                lSqlLoop131Loop.start();
                while(lSqlLoop131Loop.isTrue())
                {
                    lSql50.append(", " + resolveColumnName("FIELDNAME") + " " + resolveColumnName("DATA_TYPE") + "\n");
                }
                lSql50.append(")\n");
                lSql50.addParameters(resolve("%P_HIDE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql50.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                // Rows hidden on this user's dashboard are dropped only when P_HIDE is non-empty;
                // an empty P_HIDE makes is_empty true and keeps every row.
                lSql50.append("WHERE (kp_util.is_empty(?)=1 OR not exists (select 1 from xam_instance_dashboard xid where xid.instance_id=ct.instance_id and xid.ug_id=kp_util.sanatizenumber(?) and xid.hide=1))\n");
                lSql50.append("ORDER BY " + resolveColumnName("SORT") + "\n");
                lSql50.addParameters(resolve("%ignorepaging%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql50.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                // With ITEMS_PER_PAGE 10 and PAGE_INDEX 3, the query uses LIMIT 10 OFFSET 20. When
                // ignorepaging is "true", both CASEs yield NULL, which PostgreSQL treats as no
                // limit and no offset. COUNT(*) OVER () is evaluated before LIMIT, so countall is
                // the full filtered count on every row.
                lSql50.append("LIMIT CASE WHEN ? != 'true' THEN kp_util.sanatizenumber(?) END\n");
                lSql50.addParameters(resolve("%ignorepaging%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql50.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql50.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql50.append("OFFSET CASE WHEN ? != 'true' THEN ((kp_util.sanatizenumber(?) - 1) * kp_util.sanatizenumber(?)) END\n");
                lSql50.finish();
            }
            else
            {
                
                if (resolve("%ADDRESS%").equals(""))
                {
                    // crosstab pivots the inner (instance_id, question text, answer) rows into one
                    // row per instance, filling the value columns left to right in the order the
                    // rows arrive; the question text serves only as the category. The LEFT JOIN to
                    // answers keeps one row per question even when an answer is missing, and
                    // ordering by instance_id then display_order lines the values up with the
                    // "headers" columns.
                    Sql lSql51 = newSql();
                    lSql51.setId("list");
                    lSql51.start();
                    lSql51.append("SELECT ct.*,i2.subject_id,COUNT (*) OVER () countall\n");
                    lSql51.append("FROM crosstab(\n");
                    lSql51.append("$$SELECT\n");
                    lSql51.append("i.instance_id, nvl(ql.question_text,q.question_text) instance_name,\n");
                    lSql51.append("CASE\n");
                    // The first matching WHEN wins, so a text question always takes the
                    // "number^^text" form; for example, document 42 with text "notes" gives
                    // "42^^notes". Dates print as DD-MM-YYYY, single-select answers show their
                    // label with the stored text as fallback, and plain numbers go through
                    // xam_format with the display type.
                    lSql51.append("WHEN ia.QUESTIONTYPE_ID = " + resolveColumnName("QT_TEXT") + " THEN (nvl(ia.ANSWER_NUMBER::varchar,'') ||'^^'|| nvl(ia.ANSWER_TEXT,''))::varchar\n");
                    lSql51.append("WHEN ia.answer_date IS NOT NULL THEN TO_CHAR(ia.answer_date,'DD-MM-YYYY')::varchar\n");
                    lSql51.append("WHEN ia.answer_text IS NOT NULL THEN\n");
                    lSql51.append("CASE\n");
                    lSql51.append("WHEN ia.QUESTIONTYPE_ID = " + resolveColumnName("QT_SINGLE_SEL_Q") + " THEN NVL((SELECT LABEL FROM xam_named_sets.get_label(ia.QUESTION_ID, null, " + resolveColumnName("THIS_USER_ID") + ", '" + resolveColumnName("clanguage") + "', ia.ANSWER_NUMBER)),ia.ANSWER_TEXT)\n");
                    lSql51.append("ELSE ia.answer_text\n");
                    lSql51.append("END\n");
                    lSql51.append("WHEN ia.intake_answer_file IS NOT NULL THEN TO_CHAR(ia.intake_answer_file)\n");
                    lSql51.append("WHEN ia.answer_number IS NOT NULL THEN xam_format(TO_CHAR(ia.answer_number),dt.displaytype_id,null)\n");
                    lSql51.append("END answer_text\n");
                    lSql51.append("FROM xam_instance i\n");
                    lSql51.append("JOIN xam_context_question cq ON cq.context_id = " + resolveColumnName("P_LIST_CONTEXT_ID") + "\n");
                    lSql51.append("JOIN xam_question q ON q.question_id = cq.question_id\n");
                    lSql51.append("left join xam_question_lang ql on ql.question_id = cq.question_id and ql.lang = '" + resolveColumnName("clanguage") + "'\n");
                    lSql51.append("join xam_displaytype dt on dt.displaytype_id = cq.displaytype_id\n");
                    lSql51.append("LEFT JOIN xam_intake_answer_actual ia ON ia.question_id = cq.question_id AND\n");
                    // Answers are taken from the instance itself or from any instance in its
                    // full_path.
                    lSql51.append("(ia.instance_id=ANY(i.full_path))\n");
                    lSql51.append("WHERE i.context_id = " + resolveColumnName("P_DATA_CONTEXT_ID") + "\n");
                    // An empty P_INSTANCE_ID lists every instance of the data context; otherwise
                    // only the direct children of that instance are listed. In both cases, deleted
                    // instances and instances the user may not read are left out.
                    lSql51.append("AND (kp_util.is_empty('" + resolveColumnName("P_INSTANCE_ID") + "') = 1::NUMERIC OR i.parent_id=kp_util.sanatizenumber('" + resolveColumnName("P_INSTANCE_ID") + "'))\n");
                    lSql51.append("AND i.deleted = 0::NUMERIC\n");
                    lSql51.append("AND xam_contexts.get_read_permission(" + resolveColumnName("THIS_USER_ID") + "," + resolveColumnName("P_DATA_CONTEXT_ID") + ",i.instance_id)=1\n");
                    lSql51.append("ORDER BY i.instance_id, cq.display_order$$)\n");
                    // Only instance_id is declared before the loop, and each header adds its
                    // "c<n>_val varchar" column from fieldname.
                    lSql51.append("AS ct(instance_id NUMERIC\n");
                    Loop lSqlLoop133Loop = newLoop();
                    lSqlLoop133Loop.setOver("headers");
                    lSqlLoop133Loop.start();
                    while(lSqlLoop133Loop.isTrue())
                    {
                        lSql51.append(", " + resolveColumnName("FIELDNAME") + "\n");
                    }
                    // subject_id is joined back from the instance table because the pivoted row
                    // carries only instance_id and the answers.
                    lSql51.append(") join xam_instance i2 on i2.instance_id = ct.instance_id\n");
                    lSql51.addParameters(resolve("%P_SEARCH%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                    // The search clause starts from 1=0 so that each header can add its own OR
                    // pair, and each pair binds P_SEARCH twice, once for each "?". With three
                    // headers the query has 13 binds: one search test, six per-header searches,
                    // P_HIDE, and five paging values. An empty P_SEARCH makes the first test true.
                    lSql51.append("WHERE (kp_util.is_empty(?) = 1 OR\n");
                    lSql51.append("(1=0\n");
                    Loop lSqlLoop133Loop1 = newLoop();
                    lSqlLoop133Loop1.setOver("headers");
                    lSqlLoop133Loop1.start();
                    while(lSqlLoop133Loop1.isTrue())
                    {
                        lSql51.addParameters(resolve("%P_SEARCH%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                        lSql51.addParameters(resolve("%P_SEARCH%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                        lSql51.append("OR " + resolveColumnName("FIELDNAME2") + " ilike '%' || ? || '%' OR kp_util.unaccent(" + resolveColumnName("FIELDNAME2") + ") ILIKE '%' || ? || '%'\n");
                    }
                    lSql51.append(")\n");
                    lSql51.append(") AND\n");
                    lSql51.addParameters(resolve("%P_HIDE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                    lSql51.append("(kp_util.is_empty(?)=1 OR not exists (select 1 from xam_instance_dashboard xid where xid.instance_id=ct.instance_id and xid.ug_id=" + resolveColumnName("THIS_USER_ID") + " and xid.hide=1))\n");
                    // nulls last places instances with no value in the sort column after those
                    // that have one.
                    lSql51.append("ORDER BY " + resolveColumnName("SORT") + " nulls last\n");
                    lSql51.addParameters(resolve("%ignorepaging%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                    lSql51.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                    lSql51.append("LIMIT CASE WHEN ? != 'true' THEN kp_util.sanatizenumber(?) END\n");
                    lSql51.addParameters(resolve("%ignorepaging%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                    lSql51.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                    lSql51.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                    lSql51.append("OFFSET CASE WHEN ? != 'true' THEN ((kp_util.sanatizenumber(?) - 1) * kp_util.sanatizenumber(?)) END\n");
                    lSql51.finish();
                }
                else
                {
                    // The address list function receives ADDRESS, SORT, PAGE_INDEX, ITEMS_PER_PAGE
                    // and P_SEARCH and returns countall as the last declared column. Only the
                    // dashboard hide filter is applied around it.
                    Sql lSql52 = newSql();
                    lSql52.setId("list");
                    lSql52.start();
                    lSql52.addParameters(resolve("%ADDRESS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                    lSql52.addParameters(resolve("%SORT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                    lSql52.addParameters(resolve("%PAGE_INDEX%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                    lSql52.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                    lSql52.addParameters(resolve("%P_SEARCH%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                    lSql52.append("SELECT ct.*, i2.subject_id FROM xam_address.list(?,?,kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),1,?) AS ct(instance_id NUMERIC\n");
                    Loop lSqlLoop136Loop = newLoop();
                    lSqlLoop136Loop.setOver("headers");
                    lSqlLoop136Loop.start();
                    while(lSqlLoop136Loop.isTrue())
                    {
                        lSql52.append(", " + resolveColumnName("FIELDNAME") + "\n");
                    }
                    lSql52.append(", countall bigint  )\n");
                    lSql52.append("join xam_instance i2 on i2.instance_id = ct.instance_id\n");
                    lSql52.addParameters(resolve("%P_HIDE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                    lSql52.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                    lSql52.append("WHERE (kp_util.is_empty(?)=1 OR not exists (select 1 from xam_instance_dashboard xid where xid.instance_id=ct.instance_id and xid.ug_id=kp_util.sanatizenumber(?) and xid.hide=1))\n");
                    lSql52.finish();
                }
            }
            
            // For each list row and each header of type "text", the number before ^^ locates a
            // gen_document row whose name becomes storageid. The document is then loaded from disk
            // under the id "<instance_id>_<question_id>", the same prefix dialogSection uses when
            // it resolves the _content value.
            Loop lLoop55 = newLoop();
            lLoop55.setOver("list");
            lLoop55.start();
            while(lLoop55.isTrue())
            {
                Loop lLoop54 = newLoop();
                lLoop54.setOver("headers");
                lLoop54.start();
                while(lLoop54.isTrue())
                {
                    if ( resolve("%questiontype%" ).equals("text") )
                    {
                        Sql lSql53 = newSql();
                        lSql53.start();
                        // The variable name is built from the current header's DISPLAY_ORDER, so
                        // "c3" yields the name c3_VAL, which is read for the current list row.
                        lSql53.addParameters(resolve("%%DISPLAY_ORDER%_VAL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                        // The regex takes the digits directly before ^^, so "42^^notes" gives 42,
                        // and a value without ^^ gives no match.
                        lSql53.append("select name storageid from gen_document where doc_id=kp_util.sanatizenumber(substring(? from '([0-9]+)\\^\\^'))\n");
                        lSql53.finish();
                        // Loading is skipped when storageid resolves empty.
                        if (!resolve("%storageid%").isEmpty())
                        {
                            CheyenneHelper textfile0 = new CheyenneHelper(this);
                            textfile0.setId("" + resolve("%instance_id%_%question_id%", Dialog.ESCAPING.NONE)+ "");
                            textfile0.setType("Disk");
                            textfile0.setAction("load");
                            textfile0.setStorageId("" + resolve("%storageid%", Dialog.ESCAPING.NONE)+ "");
                            textfile0.start();
                            textfile0.finish();
                        }
                    }
                }
                lLoop54.finish();
            }
            lLoop55.finish();
            // Each row pairs a name, the instance id plus "state", with a state word. For example,
            // instance 17 with color_state answer 2 gives "17state" and "warning", matching the
            // %%INSTANCE_ID%state% item class that dialogSection resolves.
            Sql lSql56 = newSql();
            lSql56.setStoreAs("ASSIGN");
            lSql56.start();
            lSql56.append("select\n");
            lSql56.append("ia.instance_id || 'state',\n");
            lSql56.append("CASE ia.answer_number\n");
            lSql56.append("WHEN 1 THEN 'error'\n");
            lSql56.append("WHEN 2 THEN 'warning'\n");
            lSql56.append("WHEN 3 THEN 'normal'\n");
            lSql56.append("ELSE 'other'\n");
            lSql56.append("END\n");
            lSql56.append("FROM xam_intake_answer_actual ia\n");
            lSql56.append("JOIN xam_tag t ON t.tag_id = ia.tag_id AND t.tag = 'color_state'\n");
            lSql56.addParameters(resolve("%INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            // INSTANCE_ID is split on commas, and an answer row matches when its instance id is
            // one of the parts, so one comma-separated value covers several instances at once.
            lSql56.append("WHERE (ARRAY[TO_CHAR(ia.instance_id)] <@ regexp_split_to_array(?, ','))\n");
            lSql56.finish();
            // COUNTALL is passed through LIST_ELEMENT(...,1,','), keeping only its first
            // comma-separated element; in the window-count variants every list row holds the same
            // total. That first element becomes TOTAL_ITEMS and feeds kp_util.calculate_pages
            // along with PAGE_INDEX and ITEMS_PER_PAGE.
            Sql lSql57 = newSql();
            lSql57.start();
            lSql57.append("select\n");
            lSql57.addParameters(resolve("%COUNTALL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql57.append("kp_util.sanatizenumber(kp_util.LIST_ELEMENT(?, 1, ',')) TOTAL_ITEMS,\n");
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
            lSql57.append("from kp_util.calculate_pages(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(kp_util.LIST_ELEMENT(?, 1, ',')))\n");
            lSql57.finish();
            // listpagenumber holds the PAGER rows that kp_util.LIST_NUMBER returns for FIRST_PAGE
            // and LAST_PAGE from the paging step.
            Sql lSql58 = newSql();
            lSql58.setId("listpagenumber");
            lSql58.start();
            lSql58.append("SELECT\n");
            lSql58.append("list_number	PAGER\n");
            lSql58.addParameters(resolve("%FIRST_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql58.addParameters(resolve("%LAST_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql58.append("FROM kp_util.LIST_NUMBER(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
            lSql58.finish();
            // Looks up, as nav_id, the child navigation of P_NAV_ID that is flagged is_default=1.
            Sql lSql59 = newSql();
            lSql59.start();
            lSql59.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql59.append("select nav_id from xam_navigation where parent_id=kp_util.sanatizenumber(?) and is_default=1\n");
            lSql59.finish();
            // With a navigation id, the breadcrumb is built from the reverse navigation list,
            // ordered by level descending and joined with " / ". P_NAV_ID itself contributes its
            // label, and every other level contributes the first-question answer of the instance
            // at that context in P_INSTANCE_ID's path.
            if (!resolve("%P_NAV_ID%").equals(""))
            {
                
                Sql lSql60 = newSql();
                lSql60.start();
                lSql60.append("select string_agg(s.context_label, ' / ') context_label\n");
                lSql60.append("from (\n");
                lSql60.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql60.append("SELECT decode(n.nav_id, kp_util.sanatizenumber(?), n.label,\n");
                lSql60.append("ia.answer_text) context_label\n");
                lSql60.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql60.append("from xam_navigations.navigation_reverse_list(kp_util.sanatizenumber(?))\n");
                lSql60.append("n\n");
                lSql60.append("join xam_data_context dc on n.context_id = dc.context_id\n");
                lSql60.append("left outer join xam_instances.get_instance_path_as_table(\n");
                lSql60.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql60.append("kp_util.sanatizenumber(?)) i on dc.data_context_id = i.context_id\n");
                lSql60.append("left outer join xam_context_question cq on cq.context_id =\n");
                lSql60.append("n.context_id and cq.display_order = 1\n");
                lSql60.append("left outer join xam_intake_answer_actual ia on ia.instance_id =\n");
                lSql60.append("i.instance_id and ia.question_id = cq.question_id\n");
                lSql60.append("where n.nav_id != - 1::numeric\n");
                lSql60.append("order by n.level desc\n");
                lSql60.append(") s\n");
                lSql60.finish();
            }
            else
            {
                // Without a navigation id, the label is built as the parent path, then " / ", then
                // the context name.
                Sql lSql61 = newSql();
                lSql61.start();
                lSql61.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql61.append("select context_name from xam_context where context_id = kp_util.sanatizenumber(?)\n");
                lSql61.finish();
                // When a task id is given, its job name replaces CONTEXT_NAME if one is found; an
                // empty job name keeps the context name.
                if (!resolve("%P_TASK_ID%").equals(""))
                {
                    Sql lSql62 = newSql();
                    lSql62.start();
                    lSql62.append("select\n");
                    lSql62.append("j.job_name\n");
                    lSql62.append("from xam_task t\n");
                    lSql62.append("join xam_jobdef j on j.jobdef_id = t.jobdef_id\n");
                    lSql62.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                    lSql62.append("where t.task_id = kp_util.sanatizenumber(?)\n");
                    lSql62.finish();
                    if (!resolve("%JOB_NAME%").equals(""))
                    {
                        Assign lAssign63 = newAssign();
                        lAssign63.start();
                        lAssign63.assign("CONTEXT_NAME", "" + resolve("%JOB_NAME%", Dialog.ESCAPING.NONE)+ "");
                        lAssign63.finish();
                    }
                }
                Sql lSql64 = newSql();
                lSql64.start();
                lSql64.append("select string_agg(x.answer_text, ' / ') PARENT_PATH\n");
                lSql64.append("from (\n");
                lSql64.append("select /*string_agg(ia.answer_text, ' / ') PARENT_PATH*/\n");
                lSql64.append("array_length(ii.parent_path, 1) lst_order,\n");
                lSql64.append("ia.answer_text\n");
                lSql64.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
                lSql64.append("from xam_instances.get_instance_path_as_table(kp_util.sanatizenumber(?)) i\n");
                lSql64.append("join xam_instance ii on i.instance_id = ii.instance_id\n");
                lSql64.append("left outer join xam_context_question cq on cq.context_id =\n");
                lSql64.append("i.context_id and cq.display_order = 1\n");
                lSql64.append("left outer join xam_intake_answer_actual ia on ia.instance_id =\n");
                lSql64.append("i.instance_id and ia.question_id = cq.question_id\n");
                lSql64.append("order by lst_order nulls first\n");
                lSql64.append(") x\n");
                lSql64.finish();
                Assign lAssign65 = newAssign();
                lAssign65.start();
                // For example, PARENT_PATH "Client A / Project B" with CONTEXT_NAME "Tasks" gives
                // "Client A / Project B / Tasks".
                lAssign65.assign("CONTEXT_LABEL", "" + resolve("%PARENT_PATH%", Dialog.ESCAPING.NONE)+ " / " + resolve("%CONTEXT_NAME%", Dialog.ESCAPING.NONE)+ "");
                lAssign65.finish();
            }
              
            }
        
        
        // Runs whether or not the user may read. With TOTAL_ITEMS 23 and ITEMS_PER_PAGE 10,
        // missing becomes " (13)", the count beyond one page; when the total does not exceed the
        // page size, it is the empty string.
        Sql lSql66 = newSql();
        lSql66.start();
        lSql66.append("SELECT\n");
        lSql66.append("CASE\n");
        lSql66.addParameters(resolve("%TOTAL_ITEMS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql66.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql66.append("WHEN kp_util.sanatizenumber(?) > kp_util.sanatizenumber(?) THEN\n");
        lSql66.addParameters(resolve("%TOTAL_ITEMS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql66.addParameters(resolve("%ITEMS_PER_PAGE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
        lSql66.append("' (' || (kp_util.sanatizenumber(?) - kp_util.sanatizenumber(?)) || ')'\n");
        lSql66.append("ELSE\n");
        lSql66.append("''\n");
        lSql66.append("END missing\n");
        lSql66.finish();
        // ADD_LINK opens instance_addedit in add mode for the add context, under navigation
        // P_NAV_ID and parent P_INSTANCE_ID.
        Assign lAssign67 = newAssign();
        lAssign67.start();
        lAssign67.assign("ADD_LINK", "" + resolve("%DD_URL%", Dialog.ESCAPING.NONE)+ "=xam.instance_addedit&P_CONTEXT_ID=" + resolve("%P_ADD_CONTEXT_ID%", Dialog.ESCAPING.NONE)+ "&P_ACTION=add&P_NAV_ID=" + resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE)+ "&P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE)+ "");
        lAssign67.finish();
        // A task that is not in select mode appends its P_TASK_ID, the same rule dialogSection
        // applies to the "more" button URL.
        if (!resolve("%P_TASK_ID%").equals("") && !resolve("%P_SELECT%").equals("true"))
        {
            Assign lAssign68 = newAssign();
            lAssign68.start();
            lAssign68.assign("ADD_LINK", "" + resolve("%ADD_LINK%", Dialog.ESCAPING.NONE)+ "&P_TASK_ID=" + resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE)+ "");
            lAssign68.finish();
        }
        return;
        }
        }
    }

    /**
     * Prints the diag XML from the values loadSection computed. lAuthorized becomes true only
     * inside the AUTH_READ "1" branch, and without it an error attrset replaces the grids. A user
     * without read permission still gets the header, the debug element and the controls, but no
     * data.
     */
    protected void dialogSection() {
        
        boolean lAuthorized=false;
        
        // Each section repeats the role check independently, so a change to the rule has to be
        // made in all three copies.
        iAuthRoles = getAnnotation("role");
        if( iAuthRoles != null ) {
            // Check role
            String lRole = getRole();
            log4j.info( "Current role: " + getRole());
            log4j.info( "Required roles: " + iAuthRoles );
            if( (lRole == null || lRole.equals(""))) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else {
                // Check role
                if( !( ","+iAuthRoles+"," ).contains( ","+lRole+",") ) {
                    throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
                }
                
            }
        }

        iLanguageIdx = getLanguageIdx( cLanguages );

        // %%cmode%_CSS% builds the variable name from the mode, so cmode "overlay" reads
        // overlay_CSS.
        print("<diag revision=\"$Revision: 1.29 $\" name=\"" + resolve("%P_DATA_LABEL%") + "\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
        print("<debug detailscall=\"" + resolve("%DD_URL%") + "=debug&amp;P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "\" target=\"kpwindowoverlay\">");
        print("</debug>");

        print("<controls>");
        // The add link appears only for AUTH_CREATE "1" and targets the list-controls window
        // chosen in loadSection.
        if (resolve("%AUTH_CREATE%").equals("1"))
        {
            print("<add_link target=\"" + resolve("%DEFAULT_TARGET_LISTCONTROLS%") + "\" detailscall=\"" + resolve("%ADD_LINK%") + "\">");
            print("</add_link>");
        }
        // Only overlay mode gets a close control, which hides the overlay through a client-side
        // call instead of navigating.
        if (resolve("%cmode%").contains("overlay"))
        {
            print("<close_link tooltip=\"" + resolve("%CANCEL_BUTTON_LABEL%") + "\" detailscall=\"KPWindowHideOverlay();\" target=\"none\">");
            print("</close_link>");
        }
        print("</controls>");

        if( "1".equals( resolve("%AUTH_READ%" ) ) ) {

            lAuthorized=true;
        
            // When TOTAL_ITEMS is empty, one empty grid element is printed ahead of the list loop.
            if (resolve("%TOTAL_ITEMS%").equals(""))
            {
                print("<grid>");
                print("</grid>");
            }
            Loop lLoop92 = newLoop();
            lLoop92.setOver("list");
            lLoop92.start();
            while(lLoop92.isTrue())
            {
                // Prints one grid per list row, headed by that row's C1_VAL.
                print("<grid header=\"" + resolve("%C1_VAL%") + "\">");
                print("<controls>");
                if (resolve("%AUTH_UPDATE%").equals("1"))
                {
                    // The edit link opens the row's INSTANCE_ID in the edit context, and it is
                    // printed only for AUTH_UPDATE "1".
                    print("<edit_link target=\"" + resolve("%DEFAULT_TARGET_LISTCONTROLS%") + "\" detailscall=\"" + resolve("%DD_URL%") + "=xam.instance_addedit&amp;P_CONTEXT_ID=" + resolve("%P_EDIT_CONTEXT_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%INSTANCE_ID%") + "&amp;P_NAV_ID=" + resolve("%NAV_ID%") + "\">");
                    print("</edit_link>");
                }
                // Inside this branch AUTH_READ is already "1", so the view link, read-only through
                // P_READONLY=true, and the history link print for every row.
                if (resolve("%AUTH_READ%").equals("1"))
                {
                    print("<view_link target=\"" + resolve("%DEFAULT_TARGET_LISTCONTROLS%") + "\" detailscall=\"" + resolve("%DD_URL%") + "=xam.instance_addedit&amp;P_CONTEXT_ID=" + resolve("%P_EDIT_CONTEXT_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%INSTANCE_ID%") + "&amp;P_NAV_ID=" + resolve("%NAV_ID%") + "&amp;P_READONLY=true\">");
                    print("</view_link>");
                    print("<history_link tooltip=\"" + cTranslations[0][iLanguageIdx] + "\" detailscall=\"" + resolve("%DD_URL%") + "=xam.instance_history&amp;P_CONTEXT_ID=" + resolve("%P_EDIT_CONTEXT_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%INSTANCE_ID%") + "&amp;P_NAV_ID=" + resolve("%NAV_ID%") + "\" target=\"kpwindowoverlay\">");
                    print("</history_link>");
                }
                print("</controls>");
                print("<attrset>");
                print("<attr fieldtype=\"table_list\" id=\"INSTANCE_ID\" width=\"100%\" class=\"list_block\">");
                Loop lLoop91 = newLoop();
                lLoop91.setOver("headers");
                lLoop91.start();
                while(lLoop91.isTrue())
                {
                    // A header is skipped only when SHOW_SORT is set to something other than
                    // "true" and the header's fieldname2 equals the current SORT. For example,
                    // SHOW_SORT "false" with SORT "c2_val" hides column c2_val, while an empty
                    // SHOW_SORT or "true" prints every column.
                    if (!"".equals(resolve("%SHOW_SORT%")) && !"true".equals(resolve("%SHOW_SORT%")) && resolve("%fieldname2%").equals(resolve("%SORT%")))
                    {
                        continue;
                    }
                    // The item class is the color state stored for this instance under the name
                    // "<INSTANCE_ID>state".
                    print("<item value=\"" + resolve("%INSTANCE_ID%_%DISPLAY_ORDER%") + "\" class=\"" + resolve("%%INSTANCE_ID%state%") + "\">");
                    print("<label class=\"questiontextlabel\">");
                    print("" + resolve("%QUESTION_TEXT%") + "");
                    print("</label>");
                    // Text questions print the document content loaded in loadSection, chopped at
                    // 130. Any value containing "http" becomes a link that opens in a new window,
                    // and all others print as plain answers.
                    if (resolve("%questiontype%").equals("text"))
                    {
                        print("<label class=\"questionanswer\" chopSize=\"130\">");
                        print("" + resolve("%%instance_id%_%question_id%_content%") + "");
                        print("</label>");
                    }
                    else if (resolve("%%DISPLAY_ORDER%_VAL%").contains("http"))
                    {
                        print("<label detailscall=\"" + resolve("%%DISPLAY_ORDER%_VAL%") + "\" target=\"_new\" class=\"questionanswer " + resolve("%field_class%") + "\" data-type=\"" + resolve("%questiontype%") + "\" data-format=\"\">");
                        print("" + resolve("%%DISPLAY_ORDER%_VAL%") + "");
                        print("</label>");
                    }
                    else
                    {
                        print("<label class=\"questionanswer\">");
                        print("" + resolve("%%DISPLAY_ORDER%_VAL%") + "");
                        print("</label>");
                    }
                    print("</item>");
                }
                lLoop91.finish();
                print("</attr>");
                print("</attrset>");
                print("</grid>");
            }
            lLoop92.finish();
            print("<attrset>");
            // The "more" button label is the translated "All" word followed by TOTAL_ITEMS, and
            // the button opens the full instance_list for the list context.
            print("<attr fieldtype=\"hard_url_button\" fspan=\"1\" button_label=\"" + cTranslations[1][iLanguageIdx] + " " + resolve("%TOTAL_ITEMS%") + "\" mode=\"" + resolve("%BUTTON_MODE%") + "\" class=\"more\">");
            // P_TASK_ID is carried along only when a task is present and not in select mode, the
            // same rule loadSection applies to ADD_LINK.
            if (!resolve("%P_TASK_ID%").equals("") && !resolve("%P_SELECT%").equals("true"))
            {
                print("<content target=\"" + resolve("%DEFAULT_TARGET_MOREBUTTONS%") + "\">");
                print("" + resolve("%DD_URL%") + "=xam.instance_list&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;P_CONTEXT_ID=" + resolve("%p_list_context_id%") + "&amp;P_NAV_ID=" + resolve("%P_NAV_ID%") + "&amp;P_TASK_ID=" + resolve("%P_TASK_ID%") + "");
                print("</content>");
            }
            else
            {
                print("<content target=\"" + resolve("%DEFAULT_TARGET_MOREBUTTONS%") + "\">");
                print("" + resolve("%DD_URL%") + "=xam.instance_list&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;P_CONTEXT_ID=" + resolve("%p_list_context_id%") + "&amp;P_NAV_ID=" + resolve("%P_NAV_ID%") + "");
                print("</content>");
            }
            print("</attr>");
            print("</attrset>");
        }
        
        // Printed whenever the AUTH_READ branch did not run, showing the translated not-authorised
        // message.
        if( !lAuthorized ) {
          print("<attrset>");
          print("<attr id=\"feedbackerrortext\" fieldtype=\"feedbackerrortext\" width=\"100%\">");
          print("<content>");
          print("" + cTranslations[2][iLanguageIdx] + "");
          print("</content>");
          print("</attr>");
          print("</attrset>");
        }
        
        print("</diag>");
    }

    /**
     * Dispatches on the submit target. getTarget() is wrapped in commas and matched against a
     * comma list, so "select" matches ",select,save," while "sel" or an empty target matches no
     * list and nothing happens after the role check.
     */
    protected void submitSection() {

        // Same role check as the other sections, done before any target is acted on.
        iAuthRoles = getAnnotation("role");
        if( iAuthRoles != null ) {
            // Check role
            String lRole = getRole();
            log4j.info( "Current role: " + getRole());
            log4j.info( "Required roles: " + iAuthRoles );
            if( (lRole == null || lRole.equals(""))) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else {
                // Check role
                if( !( ","+iAuthRoles+"," ).contains( ","+lRole+",") ) {
                    throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
                }
                
            }
        }
        
        iLanguageIdx = getLanguageIdx( cLanguages );

        
        // F_SEARCH from the form becomes P_SEARCH on the redirect, and every value is URL-escaped.
        // The return keeps the select and save blocks from also running.
        if (",search,Submit,".contains("," + getTarget() + ","))
        {
            Redirect lRedirect103 = newRedirect();
            lRedirect103.start();
            lRedirect103.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&cmode=" + resolve("%cmode%", Dialog.ESCAPING.URL) + "&P_NAV_ID=" + resolve("%P_NAV_ID%", Dialog.ESCAPING.URL) + "&P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.URL) + "&P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.URL) + "&SORT=" + resolve("%SORT%", Dialog.ESCAPING.URL) + "&P_SEARCH=" + resolve("%F_SEARCH%", Dialog.ESCAPING.URL) + "&P_TASK_ID=" + resolve("%P_TASK_ID%", Dialog.ESCAPING.URL) + "&P_SELECT=" + resolve("%P_SELECT%", Dialog.ESCAPING.URL) + "");
            lRedirect103.finish();
            return;
        }

        // Only select records the chosen INSTANCE_ID against the task and context, before the task
        // is closed below.
        if (",select,".contains("," + getTarget() + ","))
        {
            Sql lSql104 = newSql();
            lSql104.start();

            lSql104.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql104.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql104.addParameters(resolve("%INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql104.append("SELECT p_result FROM xam_handler_chy.select_instance(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(?));\n");
            lSql104.finish();


        }
        // Both select and save mark P_TASK_ID done for THIS_USER_ID. This must run before the
        // redirect below, which reads P_NEXT_TASK_ID from this query.
        if (",select,save,".contains("," + getTarget() + ","))
        {
            Sql lSql105 = newSql();
            lSql105.start();
            lSql105.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql105.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
            lSql105.append("select p_result, p_next_task_id from xam_handler_chy.mark_done(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
            lSql105.finish();

        }
        if (",select,save,".contains("," + getTarget() + ","))
        {
            Redirect lRedirect106 = newRedirect();
            lRedirect106.start();
            // Sends the user to the handle_task dialog for the next task, passing the finished
            // task as PREV_TASK_ID.
            lRedirect106.append("cddid=xam.handle_task&P_TASK_ID=" + resolve("%P_NEXT_TASK_ID%", Dialog.ESCAPING.URL) + "&PREV_TASK_ID=" + resolve("%P_TASK_ID%", Dialog.ESCAPING.URL) + "&skipkpwindowhistory=true");
            lRedirect106.finish();
            return;
        }

    }

    /**
     * Language codes in the same order as the cTranslations columns: null lines up with the key
     * column, "nl" with the Dutch text and "en" with the English text.
     */
    private final static String[] cLanguages = new String[] { null, "nl", "en" };
    
    /**
     * Rows are used by index: 0 for the history tooltip, 1 for the "All" prefix of the more
     * button, and 2 for the not-authorised message. Column 0 of each row is a key, and the other
     * columns follow cLanguages.
     */
    private final static String[][] cTranslations = new String[][] { 
        { "Historie.cmd", "Historie", "History" },
        { "All.cmd", "Alle", "All" },
        { "XAMNotAuthorised.msg", "U hebt geen machtigingen om dit onderdeel te bekijken.", "You are not authorised to view this." }
       };

}
