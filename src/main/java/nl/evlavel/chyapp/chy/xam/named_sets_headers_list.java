/*
 * Lists the header rows of one named set, given by P_NDS_ID and ordered by display_order, with
 * links into named_sets_headers_addedit. loadSection registers the query under the id "list", and
 * dialogSection loops over that id to print one table item per row. Each item links to the
 * add/edit dialog with its ndsh_id and P_ACTION edit or delete. A button below the table opens
 * that dialog with P_NDS_ID and P_ACTION add. Every section first runs the role check against the
 * annotation set in initialize.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * xam.named_sets_headers_list
 *
 */
public class named_sets_headers_list extends Dialog {

    /**
     * Uses the same allowed roles as the add/edit dialog, so a role that passes here also passes
     * there.
     */
    protected void initialize() {
        setLegacyMode( false );
        setAnnotation("role", "admin,beheerder,sysadm");
    }

    protected void loadSection() {
        // Check authentication
        iAuthRoles = getAnnotation("role");
        // Same whole-entry comma test as in the add/edit dialog. The role must equal one listed
        // entry exactly, and a null or empty role is refused first.
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: "+getRole());
            log4j.info("Required roles: "+iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx( cLanguages );
        {
            // 1. Load all
            Sql lSql1 = newSql();
            // Registered under "list", the id that the Loop in dialogSection iterates over. Unlike
            // the add/edit query, this one filters on nds_id, so it returns every header of one
            // set.
            lSql1.setId( "list" );
            lSql1.start();
                lSql1.append( "SELECT\n" );
                lSql1.append( "ndsh_id,\n" );
                lSql1.append( "ndsh_header,\n" );
                lSql1.append( "ndsh_display_field,\n" );
                lSql1.append( "ndsh_data_field,\n" );
                lSql1.append( "ndsh_data_type,\n" );
                lSql1.append( "display_order\n" );
                lSql1.addParameters(resolve("%P_NDS_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                lSql1.append("FROM xam_named_set_header WHERE nds_id = kp_util.sanatizenumber(?)\n");
                // Ascending display_order sets the table row order. Rows with equal display_order
                // have no further sort key.
                lSql1.append("ORDER BY display_order asc\n");
            lSql1.finish();
        }
    }

    protected void dialogSection() {
        // Check authentication
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: "+getRole());
            log4j.info("Required roles: "+iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx( cLanguages );
        print("<diag revision=\"$Revision: 1.1 $\" name=\"\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%")+ "\">" );
        print("<attrset>" );
        // The table prints five header cells, from cTranslations rows 0 to 4, but each item prints
        // seven labels. The last two are 16px icon columns without a header.
        print("<attr fieldtype=\"table_list\" id=\"ndsh_id\" width=\"100%\">" );
        print("<header>" );

        print("" + cTranslations[0][iLanguageIdx] + "" );

        print("</header>" );
        print("<header>" );

        print("" + cTranslations[1][iLanguageIdx] + "" );

        print("</header>" );
        print("<header>" );

        print("" + cTranslations[2][iLanguageIdx] + "" );

        print("</header>" );
        print("<header>" );

        print("" + cTranslations[3][iLanguageIdx] + "" );

        print("</header>" );
        print("<header>" );

        print("" + cTranslations[4][iLanguageIdx] + "" );

        print("</header>" );
        {
        Loop lLoop28 = newLoop();
        // Iterates over the "list" result, resolving the column placeholders once per pass. If the
        // result is empty, no item is printed and only the headers and the add button remain.
        lLoop28.setOver("list");
        lLoop28.start();
        while (lLoop28.isTrue()) {
        // The item value carries ndsh_id, and the edit and delete links below carry the same id.
        print("<item value=\"" + resolve("%ndsh_id%") + "\">" );
        print("<label>" );

        print("" + resolve("%ndsh_header%") + "" );

        print("</label>" );
        print("<label>" );

        print("" + resolve("%ndsh_display_field%") + "" );

        print("</label>" );
        print("<label>" );

        print("" + resolve("%ndsh_data_field%") + "" );

        print("</label>" );
        print("<label>" );

        print("" + resolve("%ndsh_data_type%") + "" );

        print("</label>" );
        print("<label>" );

        print("" + resolve("%display_order%") + "" );

        print("</label>" );
        // Edit and delete links pass only P_NDSH_ID and P_ACTION, which is all the add/edit dialog
        // binds for its UPDATE and DELETE. The tooltips use rows 5 and 6.
        print("<label width=\"16px\" detailscall=\"" + resolve("%DD_URL%") + "=xam.named_sets_headers_addedit&amp;P_NDSH_ID=" + resolve("%ndsh_id%") + "&amp;P_ACTION=edit\" target=\"kpwindowoverlay\" linkclass=\"icon-pencil\" tooltip=\"" + cTranslations[5][iLanguageIdx] + "\">" );
        print("</label>" );
        print("<label width=\"16px\" detailscall=\"" + resolve("%DD_URL%") + "=xam.named_sets_headers_addedit&amp;P_NDSH_ID=" + resolve("%ndsh_id%") + "&amp;P_ACTION=delete\" target=\"kpwindowoverlay\" linkclass=\"icon-trash\" tooltip=\"" + cTranslations[6][iLanguageIdx] + "\">" );
        print("</label>" );
        print("</item>" );
        }
        lLoop28.finish();
        }
        print("</attr>" );
        print("</attrset>" );
        print("<attrset>" );
        print("<attr fieldtype=\"hard_url_button\" fspan=\"1\" button_label=\"" + cTranslations[7][iLanguageIdx] + "\" mode=\"" + resolve("%BUTTON_MODE%") + "\">" );
        print("<content target=\"kpwindowoverlay\">" );

        // Passes P_NDS_ID, the set being listed, and no P_NDSH_ID, because the add/edit INSERT
        // takes nds_id from P_NDS_ID.
        print("" + resolve("%DD_URL%") + "=xam.named_sets_headers_addedit&amp;P_NDS_ID=" + resolve("%P_NDS_ID%") + "&amp;P_ACTION=add" );

        print("</content>" );
        print("</attr>" );
        print("</attrset>" );
        print("</diag>" );
    }

    /**
     * Only runs the role check and the language lookup. This dialog writes nothing; every change
     * goes through the add/edit dialog.
     */
    protected void submitSection() {
        // Check authentication
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: "+getRole());
            log4j.info("Required roles: "+iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }

        iLanguageIdx = getLanguageIdx( cLanguages );
    }

    private static Logger log4j = Log4jUtil.createLogger();
    private int iLanguageIdx;
    private static final String[] cLanguages = {
        null,
        "nl",
        "en"
    };
    private String iAuthRoles;
    /**
     * Rows 5 and 6 label the edit and delete tooltips, and row 7 labels the add button.
     */
    private static final String[][] cTranslations = {
        {
            "XAMNDSHeader.sn",
            "Header",
            "Header"
        },
        {
            "XAMNDSDisplayField.sn",
            "Display field",
            "Display field"
        },
        {
            "XAMNDSDataField.sn",
            "Data field",
            "Data field"
        },
        {
            "XAMNDSType.sn",
            "Type",
            "Type"
        },
        {
            "XAMQuestionAnswerOrder.sn",
            "Volgorde",
            "Display order"
        },
        {
            "Edit.cmd",
            "Wijzig",
            "Edit"
        },
        {
            "Delete.cmd",
            "Verwijder",
            "Delete"
        },
        {
            "Add.cmd",
            "Toevoegen",
            "Add"
        }
    };

}
