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
 * Lists XAM_NAMED_SET rows and edits one of them. It is driven by P_NDS_ID, and every section runs
 * the same role check on its own.
 */
public class named_sets extends Dialog
{
    private int iLanguageIdx;

    private String iAuthRoles;

    private static Logger log4j = Log4jUtil.createLogger();

    protected void initialize()
    {
        setLegacyMode(false);

        return;
    }

    protected void loadSection()
    {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null)
        {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            // A null or empty role is rejected before the membership test.
            if (lRole == null || lRole.equals(""))
            {
                throw new CheyenneAuthorizationException(
                        "Unauthorized for this dialogue. No active role found...");
            }
            // Both sides are wrapped in commas so only a whole entry of the comma-separated "role"
            // annotation matches. For example, with roles "admin,editor" the role "edit" is
            // rejected, because ",admin,editor," does not contain ",edit,". An entry written with
            // a space after the comma will not match.
            if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
            {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        iLanguageIdx = getLanguageIdx(cLanguages);

        Assign it4 = newAssign();
        it4.setDefault("true");
        it4.start();
        it4.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", ESCAPING.NONE) + "");
        it4.assign(
                "LOCK_USERMANAGEMENT",
                ""
                        + resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE)
                        + "");
        it4.finish();

        Assign it6 = newAssign();
        it6.start();
        it6.assign("FEEDBACK_OK", "" + resolve("%FEEDBACK_OK%", ESCAPING.NONE) + "");
        it6.finish();

        Assign it7 = newAssign();
        it7.start();
        it7.assign(
                "FEEDBACK_ERROR",
                ""
                        + resolve("%FEEDBACK_ERROR%", ESCAPING.NONE)
                        + "");
        it7.finish();

        Sql it11 = newSql();
        it11.setId("stmt_4");
        it11.start();
        it11.append("SELECT NDS_ID NDS_ID_L, NDS_NAME NDS_NAME_L,\n");
        // The type labels are concatenated into the SQL inside single quotes. A translation used
        // here must therefore not contain a quote. The code-to-label pairing, 2 for row 0, 1 for
        // row 1 and 3 for row 7, must match the popup values in dialogSection.
        it11.append("decode(NDS_TYPE, 2::numeric, '" + cTranslations[0][iLanguageIdx]
                + "', 1::numeric,\n");
        it11.append("'" + cTranslations[1][iLanguageIdx] + "', 3::numeric,\n");
        it11.append("'" + cTranslations[7][iLanguageIdx] + "') NDS_TYPE_L FROM\n");
        it11.append("XAM_NAMED_SET ORDER BY NDS_NAME\n");
        it11.finish();

        Sql it18 = newSql();
        it18.setId("stmt_6");
        it18.start();
        it18.append("SELECT\n");
        it18.append("NDS_ID NDS_ID_S,\n");
        it18.append("NDS_NAME NDS_NAME_S,\n");
        it18.append("NDS_TEXT NDS_TEXT_S,\n");
        it18.append("NDS_TYPE NDS_TYPE_S,\n");
        it18.append("NDS_VIEW_CONTEXT_CODE NDS_VIEW_CONTEXT_CODE_S,\n");
        it18.append("NDS_EDIT_CONTEXT_CODE NDS_EDIT_CONTEXT_CODE_S\n");
        it18.append("FROM XAM_NAMED_SET\n");
        // Parameters bind in the order addParameters is called, not where the text is appended.
        // This one call fills the single placeholder.
        it18.addParameters(resolve("%P_NDS_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        it18.append("WHERE NDS_ID = kp_util.sanatizenumber(?)\n");
        it18.finish();

        return;
    }

    protected void dialogSection()
    {
        // This is the same check as in loadSection.
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null)
        {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals(""))
            {
                throw new CheyenneAuthorizationException(
                        "Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
            {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        iLanguageIdx = getLanguageIdx(cLanguages);

        print("<diag revision=\"$Revision: 1.7 $\" name=\"" + cTranslations[2][iLanguageIdx]
                + "\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\""
                + resolve("%cddid%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\""
                + resolve("%cusername%") + "\" base=\""
                + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%")
                + "\">");
        // The feedback blocks are printed only when their value is non-empty.
        if (!resolve("%FEEDBACK_OK%").equals(""))
        {
            print("<attrset>");
            print("<attr id=\"FDBACK_OK\" fieldtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">");
            print("<content>");
            print("" + resolve("%FEEDBACK_OK%") + "");
            print("</content>");
            print("</attr>");
            print("</attrset>");
        }
        if (!resolve("%FEEDBACK_ERROR%").equals(""))
        {
            print("<attrset>");
            print("<attr id=\"FDBACK_ERROR\" fieldtype=\"feedbackerrortext\" fspan=\"2\" align=\"center\">");
            print("<content>");
            print("" + resolve("%FEEDBACK_ERROR%") + "");
            print("</content>");
            print("</attr>");
            print("</attrset>");
        }
        print("<attrset>");
        print("<attr fieldtype=\"table_list\" id=\"NDS_L\" fspan=\"2\">");
        print("<header>");
        print("" + cTranslations[3][iLanguageIdx] + "");
        print("</header>");
        print("<header>");
        print("" + cTranslations[4][iLanguageIdx] + "");
        print("</header>");
        print("<header>");
        print("" + cTranslations[5][iLanguageIdx] + "");
        print("</header>");

        // Each stmt_4 row emits a details link to this dialog with its id and a link to the
        // headers list.
        Loop it11 = newLoop();
        it11.setOver("stmt_4");
        it11.start();
        while (it11.isTrue())
        {
            print("<item value=\"" + resolve("%NDS_ID_L%") + "\">");
            print("<label detailscall=\"" + resolve("%DD_URL%") + "=" + resolve("%cddid%")
                    + "&amp;P_NDS_ID=" + resolve("%NDS_ID_L%") + "\">");
            print("" + resolve("%NDS_NAME_L%") + "");
            print("</label>");
            print("<label>");
            print("" + resolve("%NDS_TYPE_L%") + "");
            print("</label>");
            print("<label detailscall=\"" + resolve("%DD_URL%")
                    + "=xam.named_sets_headers_list&amp;P_NDS_ID=" + resolve("%NDS_ID_L%")
                    + "\">");
            print("" + cTranslations[5][iLanguageIdx] + "");
            print("</label>");
            print("</item>");
        }
        it11.finish();
        // The list's content is the id loaded by stmt_6, not a value from the loop rows.
        print("<content>");
        print("" + resolve("%NDS_ID_S%") + "");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"text\" id=\"NDS_NAME\" label=\""
                + cTranslations[3][iLanguageIdx] + "\" lalign=\"right\" size=\"50\">");
        print("<content>");
        print("" + resolve("%NDS_NAME_S%") + "");
        print("</content>");
        print("</attr>");
        // This hidden field is what submitSection reads as NDS_ID to choose between add and
        // modify.
        print("<attr fieldtype=\"hidden\" id=\"NDS_ID\">");
        print("<content>");
        print("" + resolve("%NDS_ID_S%") + "");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"textarea\" cols=\"45\" rows=\"4\" id=\"NDS_TEXT\" label=\""
                + cTranslations[6][iLanguageIdx]
                + "\" lalign=\"right\" size=\"50\" validate=\"length|1|500\">");
        print("<content>");
        print("" + resolve("%NDS_TEXT_S%") + "");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr id=\"NDS_TYPE\" fieldtype=\"popup\" lalign=\"right\" label=\""
                + cTranslations[4][iLanguageIdx] + "\">");
        // The popup values 1, 2 and 3 are the stored NDS_TYPE codes. Their labels reuse
        // translation rows 1, 0 and 7.
        print("<item value=\"1\" label=\"" + cTranslations[1][iLanguageIdx] + "\">");
        print("</item>");
        print("<item value=\"2\" label=\"" + cTranslations[0][iLanguageIdx] + "\">");
        print("</item>");
        print("<item value=\"3\" label=\"" + cTranslations[7][iLanguageIdx] + "\">");
        print("</item>");
        print("<content>");
        print("" + resolve("%NDS_TYPE_S%") + "");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"text\" id=\"NDS_VIEW_CONTEXT_CODE\" label=\""
                + cTranslations[8][iLanguageIdx] + "\" lalign=\"right\" size=\"50\">");
        print("<content>");
        print("" + resolve("%NDS_VIEW_CONTEXT_CODE_S%") + "");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"text\" id=\"NDS_EDIT_CONTEXT_CODE\" label=\""
                + cTranslations[9][iLanguageIdx] + "\" lalign=\"right\" size=\"50\">");
        print("<content>");
        print("" + resolve("%NDS_EDIT_CONTEXT_CODE_S%") + "");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\""
                + cTranslations[10][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
        print("</attr>");
        // Both "new" and "back" open this dialog without P_NDS_ID.
        print("<attr fieldtype=\"hard_url_button\" id=\"new\" button_label=\""
                + cTranslations[11][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
        print("<content>");
        print("" + resolve("%DD_URL%") + "=" + resolve("%cddid%") + "");
        print("</content>");
        print("</attr>");
        print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\""
                + cTranslations[12][iLanguageIdx] + "\" fspan=\"1\" mode=\"bottom\">");
        print("<content>");
        print("" + resolve("%DD_URL%") + "=" + resolve("%cddid%") + "");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("</diag>");

        return;
    }

    protected void submitSection()
    {
        // This is the same check as in loadSection, applied again before any statement runs.
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null)
        {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals(""))
            {
                throw new CheyenneAuthorizationException(
                        "Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
            {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        iLanguageIdx = getLanguageIdx(cLanguages);

        // An empty hidden NDS_ID means the form was opened without a record, so save adds a row
        // instead of modifying one.
        if (resolve("%NDS_ID%").equals(""))
        {
            if (",save,".contains("," + getTarget() + ","))
            {
                Sql it31 = newSql();
                it31.start();
                it31.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
                it31.addParameters(resolve("%NDS_NAME%", ESCAPING.NONE), Sql.InOutType.IN);
                it31.addParameters(resolve("%NDS_TEXT%", ESCAPING.NONE), Sql.InOutType.IN);
                it31.addParameters(resolve("%NDS_TYPE%", ESCAPING.NONE), Sql.InOutType.IN);
                it31.addParameters(
                        resolve("%NDS_VIEW_CONTEXT_CODE%", ESCAPING.NONE), Sql.InOutType.IN);
                it31.addParameters(
                        resolve("%NDS_EDIT_CONTEXT_CODE%", ESCAPING.NONE), Sql.InOutType.IN);
                it31.addParameters("P_ID", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
                // Placeholder order is the P_RESULT return value, then name, text, type, view
                // code, edit code, and finally P_ID as an OUT value. Reordering the addParameters
                // calls shifts every value.
                it31.append("{ ? = call xam_named_sets.add(?, ?, kp_util.sanatizenumber(?), ?, ?,?) }\n");
                it31.finish();
            }
        }
        else
        {
            if (",save,".contains("," + getTarget() + ","))
            {
                Sql it35 = newSql();
                it35.start();
                it35.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
                it35.addParameters(resolve("%NDS_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                // Seven placeholders bind in call order: the P_RESULT return value, then NDS_ID,
                // name, text, type, view code and edit code. Parameters may be added before the
                // text containing their placeholder.
                it35.append("{ ? = call xam_named_sets.MODIFY(kp_util.sanatizenumber(?),\n");
                it35.addParameters(resolve("%NDS_NAME%", ESCAPING.NONE), Sql.InOutType.IN);
                it35.addParameters(resolve("%NDS_TEXT%", ESCAPING.NONE), Sql.InOutType.IN);
                it35.addParameters(resolve("%NDS_TYPE%", ESCAPING.NONE), Sql.InOutType.IN);
                it35.addParameters(
                        resolve("%NDS_VIEW_CONTEXT_CODE%", ESCAPING.NONE), Sql.InOutType.IN);
                it35.addParameters(
                        resolve("%NDS_EDIT_CONTEXT_CODE%", ESCAPING.NONE), Sql.InOutType.IN);
                it35.append("?, ?, kp_util.sanatizenumber(?), ?, ?) }\n");
                it35.finish();
            }
            if (",save,".contains("," + getTarget() + ","))
            {
                Assign it39 = newAssign();
                it39.start();
                // On modify there is no P_ID OUT value, so P_ID takes the edited id. The redirect
                // below then reopens the same record.
                it39.assign("P_ID", "" + resolve("%NDS_ID%", ESCAPING.NONE) + "");
                it39.finish();
            }
        }

        if (",save,".contains("," + getTarget() + ","))
        {
            Assign it40 = newAssign();
            // The target becomes "RES_" plus the numeric result; for example, result 0 gives RES_0
            // and result 2 gives RES_2.
            it40.setDefault("RES_1");
            it40.start();
            it40.assign("target", "RES_" + resolve("%P_RESULT%", ESCAPING.NONE) + "");
            it40.finish();
        }

        // Results 1 to 3 reopen the record with the code passed as FEEDBACK_ERROR. Any result
        // other than 0 to 3 leads to no redirect at all.
        if (",RES_1,RES_2,RES_3,".contains("," + getTarget() + ","))
        {

            Redirect it42 = newRedirect();
            it42.start();
            // Each value is URL-escaped because it goes into a query string.
            it42.append("cddid=" + resolve("%cddid%", ESCAPING.URL) + "&P_NDS_ID="
                    + resolve("%P_ID%", ESCAPING.URL) + "&FEEDBACK_ERROR="
                    + resolve("%P_RESULT%", ESCAPING.URL) + "&");
            it42.finish();

            return;
        }

        // Result 0 reopens the record without feedback.
        if (",RES_0,".contains("," + getTarget() + ","))
        {

            Redirect it43 = newRedirect();
            it43.start();
            it43.append("cddid=" + resolve("%cddid%", ESCAPING.URL) + "&P_NDS_ID="
                    + resolve("%P_ID%", ESCAPING.URL) + "");
            it43.finish();

            return;
        }

        return;
    }

    /**
     * The null entry lines up with the key column of cTranslations.
     */
    private static final String[] cLanguages = { null, "nl", "en" };

    /**
     * Column 0 holds the key and columns 1 and 2 hold the texts, in the same order as cLanguages.
     * Rows are used by index throughout the dialog, so new rows must be added at the end.
     */
    private static final String cTranslations[][] =
    { { "XAMNDSTypeXAM.sn", "XAM ADDRESS", "XAM ADDRESS" },
        { "XAMNDSTypeSQL.sn", "SQL", "SQL" },
        { "XAMNamedSets.cap", "Named Sets", "Named Sets" },
        { "XAMNDSName.sn", "Naam", "Name" },
        { "XAMNDSType.sn", "Type", "Type" },
        { "XAMNDSHeaders.sn", "List headers", "List headers" },
        { "XAMNDSText.sn", "Named Set", "Named Set" },
        { "XAMNDSTypeJSON.sn", "JSON", "JSON" },
        { "XAMNDSViewContext.sn", "View context code", "View context code" },
        { "XAMNDSAddContext.sn", "Add context code", "Add context code" },
        { "Save.cmd", "Opslaan", "Save" }, { "Add.cmd", "Toevoegen", "Add" },
        { "Cancel.cmd", "Annuleer", "Cancel" } };

}
