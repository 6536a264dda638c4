/*
 * Drives a dialog for maintaining rows of XAM_NAMED_SET: a list of all named sets, an edit form
 * for the set chosen by P_NDS_ID, and saving through the xam_named_sets database package.
 * loadSection sets page variables and defines two queries, stmt_4 for the list and stmt_6 for the
 * selected row, and dialogSection reads their aliased columns by name while printing the dialog
 * XML. submitSection adds or modifies a row depending on whether NDS_ID is empty, turns the
 * numeric result into a RES_ target and redirects back to this dialog. Each section first repeats
 * the same role check and sets the language index used for every translated label.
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

public class named_sets extends Dialog
{
    /**
     * Column of cTranslations for the session language, recomputed at the start of each section
     * rather than carried between them.
     */
    private int iLanguageIdx;

    /**
     * Comma-separated role list from the "role" annotation; when the annotation is absent (null)
     * the role check is skipped entirely.
     */
    private String iAuthRoles;

    private static Logger log4j = Log4jUtil.createLogger();

    protected void initialize()
    {
        setLegacyMode(false);

        return;
    }

    /**
     * Runs the role check, then defines the page variables and the two queries that dialogSection
     * consumes: stmt_4 rows supply the _L columns and stmt_6 supplies the _S columns of the
     * selected set.
     */
    protected void loadSection()
    {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null)
        {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            // With an annotation present, a missing or empty role is rejected before any matching,
            // so no role never passes.
            if (lRole == null || lRole.equals(""))
            {
                throw new CheyenneAuthorizationException(
                        "Unauthorized for this dialogue. No active role found...");
            }
            // Wrapping both sides in commas matches whole entries only: with roles "admin,editor",
            // role "editor" finds ",editor," and passes, while role "edit" looks for ",edit," and
            // is rejected.
            if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
            {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        // Positions in cLanguages line up with the columns of cTranslations, so this index picks
        // the label column for the session language.
        iLanguageIdx = getLanguageIdx(cLanguages);

        // Copies LOCK_LIB and EXTERNAL_USERMANAGEMENT into the variables LOCK_LIB and
        // LOCK_USERMANAGEMENT, with "true" given as the default of this assign.
        Assign lLockAssign = newAssign();
        lLockAssign.setDefault("true");
        lLockAssign.start();
        lLockAssign.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", ESCAPING.NONE) + "");
        lLockAssign.assign(
                "LOCK_USERMANAGEMENT",
                ""
                        + resolve("%EXTERNAL_USERMANAGEMENT%", ESCAPING.NONE)
                        + "");
        lLockAssign.finish();

        // FEEDBACK_OK and FEEDBACK_ERROR are set from their own resolved values so dialogSection
        // can test them for emptiness; FEEDBACK_ERROR arrives as the result code in the redirect
        // built by submitSection.
        Assign lFeedbackOkAssign = newAssign();
        lFeedbackOkAssign.start();
        lFeedbackOkAssign.assign("FEEDBACK_OK", "" + resolve("%FEEDBACK_OK%", ESCAPING.NONE) + "");
        lFeedbackOkAssign.finish();

        Assign lFeedbackErrorAssign = newAssign();
        lFeedbackErrorAssign.start();
        lFeedbackErrorAssign.assign(
                "FEEDBACK_ERROR",
                ""
                        + resolve("%FEEDBACK_ERROR%", ESCAPING.NONE)
                        + "");
        lFeedbackErrorAssign.finish();

        // stmt_4 lists every named set ordered by name, with the type code turned into a
        // translated label by decode; its id is what the list loop in dialogSection iterates over.
        Sql lListSql = newSql();
        lListSql.setId("stmt_4");
        lListSql.start();
        lListSql.append("SELECT NDS_ID NDS_ID_L, NDS_NAME NDS_NAME_L,\n");
        // The type labels are concatenated into the SQL inside single quotes. A translation used
        // here must therefore not contain a quote. The code-to-label pairing, 2 for row 0, 1 for
        // row 1 and 3 for row 7, must match the popup values in dialogSection.
        lListSql.append("decode(NDS_TYPE, 2::numeric, '" + cTranslations[0][iLanguageIdx]
                + "', 1::numeric,\n");
        lListSql.append("'" + cTranslations[1][iLanguageIdx] + "', 3::numeric,\n");
        lListSql.append("'" + cTranslations[7][iLanguageIdx] + "') NDS_TYPE_L FROM\n");
        lListSql.append("XAM_NAMED_SET ORDER BY NDS_NAME\n");
        lListSql.finish();

        // stmt_6 fetches the row whose id equals P_NDS_ID; its _S aliases fill the fields of the
        // edit form.
        Sql lSelectedSql = newSql();
        lSelectedSql.setId("stmt_6");
        lSelectedSql.start();
        lSelectedSql.append("SELECT\n");
        lSelectedSql.append("NDS_ID NDS_ID_S,\n");
        lSelectedSql.append("NDS_NAME NDS_NAME_S,\n");
        lSelectedSql.append("NDS_TEXT NDS_TEXT_S,\n");
        lSelectedSql.append("NDS_TYPE NDS_TYPE_S,\n");
        lSelectedSql.append("NDS_VIEW_CONTEXT_CODE NDS_VIEW_CONTEXT_CODE_S,\n");
        lSelectedSql.append("NDS_EDIT_CONTEXT_CODE NDS_EDIT_CONTEXT_CODE_S\n");
        lSelectedSql.append("FROM XAM_NAMED_SET\n");
        // The value for the WHERE placeholder is added before the WHERE text itself, the same
        // pattern the modify call in submitSection uses.
        lSelectedSql.addParameters(resolve("%P_NDS_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        lSelectedSql.append("WHERE NDS_ID = kp_util.sanatizenumber(?)\n");
        lSelectedSql.finish();

        return;
    }

    /**
     * Prints the dialog as XML: optional feedback rows, the list of named sets, the edit fields
     * for the selected set and the buttons, all built by string concatenation.
     */
    protected void dialogSection()
    {
        // Same role check as in loadSection; a failure here throws before any XML is printed.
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
        // Each feedback block is printed only when its value is non-empty, so a page opened
        // without feedback parameters shows neither.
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
        // The table has three columns to match the three headers: name, type label and a link to
        // the list headers.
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

        // One item per stmt_4 row; the first label reopens this dialog (cddid) with that row's
        // P_NDS_ID, which makes it the row loaded by stmt_6.
        Loop lListLoop = newLoop();
        lListLoop.setOver("stmt_4");
        lListLoop.start();
        while (lListLoop.isTrue())
        {
            print("<item value=\"" + resolve("%NDS_ID_L%") + "\">");
            // The separator is written as &amp; because the URL sits inside an XML attribute.
            print("<label detailscall=\"" + resolve("%DD_URL%") + "=" + resolve("%cddid%")
                    + "&amp;P_NDS_ID=" + resolve("%NDS_ID_L%") + "\">");
            print("" + resolve("%NDS_NAME_L%") + "");
            print("</label>");
            print("<label>");
            print("" + resolve("%NDS_TYPE_L%") + "");
            print("</label>");
            // The third column shows the same "List headers" text on every row and links to
            // xam.named_sets_headers_list for that row's id.
            print("<label detailscall=\"" + resolve("%DD_URL%")
                    + "=xam.named_sets_headers_list&amp;P_NDS_ID=" + resolve("%NDS_ID_L%")
                    + "\">");
            print("" + cTranslations[5][iLanguageIdx] + "");
            print("</label>");
            print("</item>");
        }
        lListLoop.finish();
        // After the loop, the list's content is NDS_ID_S, the id of the set loaded by stmt_6.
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
        // The hidden NDS_ID is posted back with the form; submitSection uses its emptiness to
        // choose between add and modify.
        print("<attr fieldtype=\"hidden\" id=\"NDS_ID\">");
        print("<content>");
        print("" + resolve("%NDS_ID_S%") + "");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // The validate rule asks for a text length between 1 and 500.
        print("<attr fieldtype=\"textarea\" cols=\"45\" rows=\"4\" id=\"NDS_TEXT\" label=\""
                + cTranslations[6][iLanguageIdx]
                + "\" lalign=\"right\" size=\"50\" validate=\"length|1|500\">");
        print("<content>");
        print("" + resolve("%NDS_TEXT_S%") + "");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset>");
        // Popup values 1, 2 and 3 pair with translation rows 1, 0 and 7, the same code-to-label
        // pairing as the decode in stmt_4.
        print("<attr id=\"NDS_TYPE\" fieldtype=\"popup\" lalign=\"right\" label=\""
                + cTranslations[4][iLanguageIdx] + "\">");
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
        // New and back both link to this dialog without a P_NDS_ID parameter; a save from a form
        // whose NDS_ID is empty takes the add path.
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

    /**
     * Saves the posted form and redirects, routing through target values: first save, then RES_
     * followed by the result code.
     */
    protected void submitSection()
    {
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

        // An empty NDS_ID means the form holds a new set, so it is added; otherwise the existing
        // row is modified.
        if (resolve("%NDS_ID%").equals(""))
        {
            if (",save,".contains("," + getTarget() + ","))
            {
                Sql lAddSql = newSql();
                lAddSql.start();
                // Parameters follow placeholder order: P_RESULT for the leading ? =, then name,
                // text, type (passed through sanatizenumber), view and edit codes, and P_ID last
                // as the id returned by add.
                lAddSql.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
                lAddSql.addParameters(resolve("%NDS_NAME%", ESCAPING.NONE), Sql.InOutType.IN);
                lAddSql.addParameters(resolve("%NDS_TEXT%", ESCAPING.NONE), Sql.InOutType.IN);
                lAddSql.addParameters(resolve("%NDS_TYPE%", ESCAPING.NONE), Sql.InOutType.IN);
                lAddSql.addParameters(
                        resolve("%NDS_VIEW_CONTEXT_CODE%", ESCAPING.NONE), Sql.InOutType.IN);
                lAddSql.addParameters(
                        resolve("%NDS_EDIT_CONTEXT_CODE%", ESCAPING.NONE), Sql.InOutType.IN);
                lAddSql.addParameters("P_ID", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
                lAddSql.append("{ ? = call xam_named_sets.add(?, ?, kp_util.sanatizenumber(?), ?, ?,?) }\n");
                lAddSql.finish();
            }
        }
        else
        {
            if (",save,".contains("," + getTarget() + ","))
            {
                Sql lModifySql = newSql();
                lModifySql.start();
                // addParameters and append are interleaved here, but the parameters, P_RESULT,
                // NDS_ID, name, text, type, view code and edit code, still follow the seven
                // placeholders across both appended lines.
                lModifySql.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
                lModifySql.addParameters(resolve("%NDS_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                lModifySql.append("{ ? = call xam_named_sets.MODIFY(kp_util.sanatizenumber(?),\n");
                lModifySql.addParameters(resolve("%NDS_NAME%", ESCAPING.NONE), Sql.InOutType.IN);
                lModifySql.addParameters(resolve("%NDS_TEXT%", ESCAPING.NONE), Sql.InOutType.IN);
                lModifySql.addParameters(resolve("%NDS_TYPE%", ESCAPING.NONE), Sql.InOutType.IN);
                lModifySql.addParameters(
                        resolve("%NDS_VIEW_CONTEXT_CODE%", ESCAPING.NONE), Sql.InOutType.IN);
                lModifySql.addParameters(
                        resolve("%NDS_EDIT_CONTEXT_CODE%", ESCAPING.NONE), Sql.InOutType.IN);
                lModifySql.append("?, ?, kp_util.sanatizenumber(?), ?, ?) }\n");
                lModifySql.finish();
            }
            // MODIFY returns no id, so P_ID is set from NDS_ID here, giving both branches a P_ID
            // for the redirect.
            if (",save,".contains("," + getTarget() + ","))
            {
                Assign lIdAssign = newAssign();
                lIdAssign.start();
                lIdAssign.assign("P_ID", "" + resolve("%NDS_ID%", ESCAPING.NONE) + "");
                lIdAssign.finish();
            }
        }

        // Builds the next target from the numeric result, with RES_1 as this assign's default; for
        // example P_RESULT 0 gives RES_0 and P_RESULT 2 gives RES_2.
        if (",save,".contains("," + getTarget() + ","))
        {
            Assign lTargetAssign = newAssign();
            lTargetAssign.setDefault("RES_1");
            lTargetAssign.start();
            lTargetAssign.assign("target", "RES_" + resolve("%P_RESULT%", ESCAPING.NONE) + "");
            lTargetAssign.finish();
        }

        // Results 1, 2 and 3 send the user back to the same set with FEEDBACK_ERROR set to the raw
        // code, so P_RESULT 2 yields FEEDBACK_ERROR=2, which dialogSection prints in the error
        // block; values are URL-escaped because they go into a query string.
        if (",RES_1,RES_2,RES_3,".contains("," + getTarget() + ","))
        {

            Redirect lErrorRedirect = newRedirect();
            lErrorRedirect.start();
            lErrorRedirect.append("cddid=" + resolve("%cddid%", ESCAPING.URL) + "&P_NDS_ID="
                    + resolve("%P_ID%", ESCAPING.URL) + "&FEEDBACK_ERROR="
                    + resolve("%P_RESULT%", ESCAPING.URL) + "&");
            lErrorRedirect.finish();

            return;
        }

        // Result 0 redirects to the saved set without feedback; any other target, including an
        // unlisted result code, falls through with no redirect.
        if (",RES_0,".contains("," + getTarget() + ","))
        {

            Redirect lDoneRedirect = newRedirect();
            lDoneRedirect.start();
            lDoneRedirect.append("cddid=" + resolve("%cddid%", ESCAPING.URL) + "&P_NDS_ID="
                    + resolve("%P_ID%", ESCAPING.URL) + "");
            lDoneRedirect.finish();

            return;
        }

        return;
    }

    /**
     * Entry 0 is null so that position 0 lines up with the key column of cTranslations, while "nl"
     * and "en" line up with columns 1 and 2.
     */
    private static final String[] cLanguages = { null, "nl", "en" };

    /**
     * Each row holds a key followed by the Dutch and the English text; rows are referenced by
     * index throughout, so inserting or reordering rows shifts every label.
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
