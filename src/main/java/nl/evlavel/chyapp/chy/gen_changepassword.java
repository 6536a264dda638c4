/*
 * Renders and processes a change-password form inside the Cheyenne dialog engine. Each of the
 * three section hooks first repeats the same role check against the "role" annotation and
 * re-detects the language index, so no section depends on another having run. dialogSection prints
 * an XML form description with current, new and repeated password fields, plus feedback labels
 * when FEEDBACK_OK or FEEDBACK_ERROR is non-empty. submitSection verifies the current password
 * with a query and compares the two new entries. On either failure it redirects back to this
 * dialog with a FEEDBACK_ERROR text, which loadSection copies into the dialog and dialogSection
 * then shows. On a save it stores the new password, clears reset_password and redirects to main.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class gen_changepassword extends Dialog
{

    /**
     * Column index into cTranslations, set from cLanguages at the start of each section before any
     * label is read.
     */
    private int iLanguageIdx;
    /**
     * Comma-separated role list from the "role" annotation; null means the dialog has no role
     * restriction.
     */
    private String iAuthRoles;
    private static Logger log4j = Log4jUtil.createLogger();

    // Dialog initialization
    protected void initialize()
    {
        setLegacyMode(false);
    }

    // Dialog available translations
    private static final String[]   cLanguages =
                                                    { null, "nl", "en" };
    /**
     * Rows are read by fixed position in dialogSection: row 0 is the caption, rows 1–3 the field
     * labels, row 4 save and row 5 cancel, so inserting a row shifts every label. Columns line up
     * with cLanguages: position 1 ("nl") holds Dutch, position 2 ("en") English, and position 0
     * the key itself.
     */
    private static final String[][] cTranslations =
                                                    {
        /*   Attribute field label                                 NL           EN                                                                                  */
        { "gen_changepassword.cap", "Wachtwoord wijzigen", "Change Password" }, { "OldPassword.lbl",
                "Huidige wachtwoord", "Current Password" }, { "NewPassword.lbl", "Nieuw wachtwoord", "New Password" },
        { "RepeatPassword.lbl", "Herhaal wachtwoord", "Repeat Password" }, { "Save.cmd", "Opslaan", "Save" },
        { "Cancel.cmd", "Annuleer", "Cancel" }                                                                         };

    // Dialog load section
    protected void loadSection()
    {
        // Load authorization
        iAuthRoles = getAnnotation( "role" );
        // A null annotation skips the whole check, so any role, even none, may open the dialog.
        if (iAuthRoles != null)
        {
            String lRole = getRole();
            log4j.info( "Current role: " + getRole() );
            log4j.info( "Required roles: " + iAuthRoles );
            // A missing or empty role fails with its own message before the list lookup is tried.
            if ((lRole == null) || lRole.equals( "" )) { throw new CheyenneAuthorizationException(
                    "Unauthorized for this dialogue. No active role found..." ); }
            // Both the list and the role are wrapped in commas so only whole entries match. With
            // "admin,user", role "user" finds ",user," in ",admin,user,", while role "use" does
            // not. Spaces are not trimmed, so the list "admin, user" would not match role "user".
            if (!(("," + iAuthRoles + ",").contains( "," + lRole + "," ))) { throw new CheyenneAuthorizationException(
                    "Unauthorized for this dialogue" ); }
        }

        // Detect language
        iLanguageIdx = getLanguageIdx( cLanguages );

        // Assign
        Assign lAssign = newAssign();
        // Assign copies the two feedback values, which come back with the request after a redirect
        // from submitSection, into dialog variables of the same name. start and finish bracket the
        // assignments, and ESCAPING.NONE keeps the raw text.
        lAssign.start();
        lAssign.assign( "FEEDBACK_OK", "" + resolve( "%FEEDBACK_OK%", Dialog.ESCAPING.NONE ) + "" );
        lAssign.assign( "FEEDBACK_ERROR", "" + resolve( "%FEEDBACK_ERROR%", Dialog.ESCAPING.NONE ) + "" );
        lAssign.finish();

    }

    // Dialog hook for building the web form
    @SuppressWarnings("unused")
    protected void dialogSection()
    {
        // Load authorization
        iAuthRoles = getAnnotation( "role" );
        if (iAuthRoles != null)
        {
            String lRole = getRole();
            log4j.info( "Current role: " + getRole() );
            log4j.info( "Required roles: " + iAuthRoles );
            if ((lRole == null) || lRole.equals( "" )) { throw new CheyenneAuthorizationException(
                    "Unauthorized for this dialogue. No active role found..." ); }
            if (!(("," + iAuthRoles + ",").contains( "," + lRole + "," ))) { throw new CheyenneAuthorizationException(
                    "Unauthorized for this dialogue" ); }
        }

        // Detect language
        iLanguageIdx = getLanguageIdx( cLanguages );

        // Attribute Field Specification
        print( "<diag revision=\"$Revision: 1.4 $"
                + "\" name=\""
                + cTranslations[0][iLanguageIdx]
                + "\" klantlogo=\""
                + resolve( "%COMM_LOGO%" )
                + "\" id=\""
                + resolve( "%cddid%" )
                + "\" debug=\""
                + resolve( "%DD_DIAG_DEBUG%" )
                + "\" css=\""
                + resolve( "%%cmode%_CSS%" )
                + "\" user=\""
                + resolve( "%cusername%" )
                + "\" base=\""
                + resolve( "%DD_PUB_BASE_URL%" )
                + "/\" sub_base=\"" + resolve( "%DD_SUB_NAME%" ) + "\">" );

        // The label block is emitted only when feedback exists, so a first visit shows just the
        // fields.
        if (!resolve( "%FEEDBACK_OK%" ).equals( "" ))
        {
            // feedback text label
            // Note: field spans twice the width
            print( "<attrset>" );
            print( "<attr "
                    + "id=\"FDBACK_OK\" "
                    + "fieldtype=\"label\" "
                    + "subtype=\"feedbackoktext\" "
                    + "fspan=\"2\" "
                    + "align=\"center\">" );
            print( "<content>" );
            print( "" + resolve( "%FEEDBACK_OK%" ) + "" );
            print( "</content>" );
            print( "</attr>" );
            print( "</attrset>" );
        }
        if (!resolve( "%FEEDBACK_ERROR%" ).equals( "" ))
        {
            // feedback text label
            // Note: field spans twice the width
            print( "<attrset>" );
            print( "<attr "
                            + "id=\"FDBACK_ERROR\" "
                            + "fieldtype=\"label\" "
                            + "subtype=\"feedbackerrortext\" "
                            + "fspan=\"2\" "
                    + "align=\"center\">" );
            print( "<content>" );
            print( "" + resolve( "%FEEDBACK_ERROR%" ) + "" );
            print( "</content>" );
            print( "</attr>" );
            print( "</attrset>" );
        }
        // new row
        // Note: field takes a full row
        print( "<attrset>" );
        // The length rule limits the current password to 1–50 characters.
        print( "<attr "
                + "id=\"OLD_PASSWORD\" "
                + "fieldtype=\"password\" "
                + "label=\""
                + cTranslations[1][iLanguageIdx]
                + "\" "
                + "validate=\"length|1|50|bok\">" );
        print( "<content>" );
        print( "</content>" );
        print( "</attr>" );
        print( "</attrset>" );
        // new row
        // Note: field takes a full row
        print( "<attrset>" );
        // Only the validation message differs by language. It is chosen from %clanguage% directly
        // rather than from iLanguageIdx, so any value other than "nl" gets the English text.
        if (resolve( "%clanguage%" ).equals( "nl" ))
        {
            // The lookahead (?=.*\d) requires at least one digit, and .{8,20} bounds the whole
            // entry to 8–20 characters. The four backslashes in the Java literal print as two in
            // the attribute.
            print( "<attr "
                    + "id=\"PASSWORD\" "
                    + "fieldtype=\"password\" "
                    + "label=\""
                    + cTranslations[2][iLanguageIdx]
                    + "\" "
                    + "validate=\"regexp|(^(?=.*\\\\d).{8,20}$)|Wachtwoord moet minimaal 8 tekens lang zijn en minimaal 1 cijfer bevatten.\">" );
            print( "<content>" );
            print( "</content>" );
            print( "</attr>" );
        }
        else
        {
            print( "<attr "
                    + "id=\"PASSWORD\" "
                    + "fieldtype=\"password\" "
                    + "label=\""
                    + cTranslations[2][iLanguageIdx]
                    + "\" "
                    + "validate=\"regexp|(^(?=.*\\\\d).{8,20}$)|Password must be at least 8 symbols long and contain a number.\">" );
            print( "<content>" );
            print( "</content>" );
            print( "</attr>" );
        }
        print( "</attrset>" );
        // new row
        // Note: field takes a full row
        print( "<attrset>" );
        // equalto|PASSWORD ties this field to the new-password field by its id for a form-side
        // check; submitSection repeats the comparison.
        print( "<attr "
                + "id=\"PASSWORD_REPEAT\" "
                + "fieldtype=\"password\" "
                + "label=\""
                + cTranslations[3][iLanguageIdx]
                + "\" "
                + "validate=\"equalto|PASSWORD|bok\" errortext=\"Password are not equal\">" );
        print( "<content>" );
        print( "</content>" );
        print( "</attr>" );
        print( "</attrset>" );
        // Submit and cancel buttons
        print( "<attrset>" );
        // Both buttons share one attrset with fspan 1 each, which places them in one row; their
        // mode comes from %BUTTON_MODE%.
        print( "<attr "
                + "id=\"CMD_SAVE\" "
                + "fieldtype=\"submit_button\" "
                + "class=\"btn-primary"
                + "\" "
                + "button_label=\""
                + cTranslations[4][iLanguageIdx]
                + "\" "
                + "fspan=\"1\" "
                + "mode=\""
                + resolve( "%BUTTON_MODE%" )
                + "\">" );
        print( "</attr>" );
        // The cancel button's content is a fixed URL; &amp; is the escaped ampersand needed inside
        // this XML output.
        print( "<attr "
                + "fieldtype=\"hard_url_button\" "
                + "id=\"back\" "
                + "button_label=\""
                + cTranslations[5][iLanguageIdx]
                + "\" "
                + "fspan=\"1\" "
                + "mode=\"" + resolve( "%BUTTON_MODE%" ) + "\">" );
        print( "<content>" );
        print( "" + resolve( "%DD_URL%" ) + "=endstream&amp;cmode=" + resolve( "%cmode%" ) + "" );
        print( "</content>" );
        print( "</attr>" );
        print( "</attrset>" );

        // End attribute field specification
        print( "</diag>" );
    }

    // Dialog submit section
    @SuppressWarnings("unused")
    protected void submitSection()
    {
        // Load authorization
        iAuthRoles = getAnnotation( "role" );
        if (iAuthRoles != null)
        {
            String lRole = getRole();
            log4j.info( "Current role: " + getRole() );
            log4j.info( "Required roles: " + iAuthRoles );
            if ((lRole == null) || lRole.equals( "" )) { throw new CheyenneAuthorizationException(
                    "Unauthorized for this dialogue. No active role found..." ); }
            if (!(("," + iAuthRoles + ",").contains( "," + lRole + "," ))) { throw new CheyenneAuthorizationException(
                    "Unauthorized for this dialogue" ); }
        }

        // Detect language
        iLanguageIdx = getLanguageIdx( cLanguages );
        // The query returns the constant 'OLD_PASSWORD_CORRECT' as PASSWORD_CHECK only if a type-0
        // gen_ug row has this user name and the submitted current password. Parameters are added
        // in the same order as the ? marks they fill.
        Sql lCheckSql = newSql();
        lCheckSql.start();
        lCheckSql.append( "select 'OLD_PASSWORD_CORRECT' \"PASSWORD_CHECK\"\n" );
        lCheckSql.addParameters( resolve( "%cusername%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
        lCheckSql.addParameters( resolve( "%OLD_PASSWORD%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
        lCheckSql.append( "from gen_ug where ug_name = ? and type=0::numeric and passwd=?\n" );
        lCheckSql.finish();

        // No matching row leaves PASSWORD_CHECK empty, which is taken as a wrong current password.
        // Returning here skips both the repeat check and the update.
        if (resolve( "%PASSWORD_CHECK%" ).equals( "" ))
        {

            Redirect lErrorRedirect = newRedirect();
            lErrorRedirect.start();
            // The dialog id and mode are URL-escaped so the dialog comes back in the same mode.
            // The message text is a fixed Dutch string whatever the language.
            lErrorRedirect.append( "cddid="
                    + resolve( "%cddid%", Dialog.ESCAPING.URL )
                    + "&cmode="
                    + resolve( "%cmode%", Dialog.ESCAPING.URL )
                    + "&"
                    + "FEEDBACK_ERROR=Uw huidige wachtwoord is niet correct" );
            lErrorRedirect.finish();
            return;
        }

        // Repeats the form's equalto rule on the server side. It runs before the target check, so
        // it applies to any submit.
        if (!resolve( "%PASSWORD%" ).equals( resolve( "%PASSWORD_REPEAT%" ) ))
        {

            Redirect lMismatchRedirect = newRedirect();
            lMismatchRedirect.start();
            lMismatchRedirect.append( "cddid="
                    + resolve( "%cddid%", Dialog.ESCAPING.URL )
                    + "&cmode="
                    + resolve( "%cmode%", Dialog.ESCAPING.URL )
                    + "&"
                    + "FEEDBACK_ERROR=Wachtwoorden zijn niet gelijk" );
            lMismatchRedirect.finish();
            return;
        }

        // Check Target=Save
        if (",CMD_SAVE,".contains( "," + getTarget() + "," ))
        {

            // Execute update
            Sql lUpdateSql = newSql();
            lUpdateSql.start();
            // The new password is bound first and the user name second, matching the order of the
            // ? marks in SET and WHERE. Setting reset_password = 0 clears the flag that main reads
            // to decide whether to show this dialog.
            lUpdateSql.addParameters( resolve( "%PASSWORD%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
            lUpdateSql.append( "UPDATE gen_ug set passwd = ?, reset_password = 0\n" );
            lUpdateSql.addParameters( resolve( "%cusername%", Dialog.ESCAPING.NONE ), Sql.InOutType.IN );
            lUpdateSql.append( "WHERE UG_NAME=?\n" );
            lUpdateSql.append( "and type=0::numeric\n" );
            lUpdateSql.finish();
        }

        // Redirect to main after save
        if (",CMD_SAVE,".contains( "," + getTarget() + "," ))
        {

            // After the update the user is sent to the main dialog. A target other than CMD_SAVE
            // passes both checks yet neither updates nor redirects.
            Redirect lDoneRedirect = newRedirect();
            lDoneRedirect.start();
            lDoneRedirect.append( "cddid=main" );
            lDoneRedirect.finish();
            return;
        }
    }

}
