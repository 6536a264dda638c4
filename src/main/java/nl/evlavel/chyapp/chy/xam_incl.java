/*
 * Builds the main menu dialog for the XAM screens and prepares values that later steps can refer
 * to. Each of the three section hooks starts with the same role check against the "role"
 * annotation and throws CheyenneAuthorizationException when it fails. loadSection fills two Assign
 * blocks and a set of one-row Sql lookups of question type ids. dialogSection prints a topmenuset
 * of URL buttons filtered by the current role, followed by two feedback text attrsets.
 * submitSection repeats most of the question type lookups under a different Sql id.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class xam_incl extends Dialog {

    /**
     * Column index into cTranslations. Each section recomputes it from cLanguages before any label
     * is read, so it never carries over from an earlier section.
     */
    private int iLanguageIdx;
    /**
     * Comma-separated list of allowed roles read from the "role" annotation. Null means the dialog
     * has no role restriction and the checks below are skipped.
     */
    private String iAuthRoles;
    private static Logger log4j = Log4jUtil.createLogger();

    @Override
    protected void initialize() {
        setLegacyMode(false);
    }

    @Override
    protected void loadSection() {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            // A null or empty role is rejected before the membership test. Otherwise "," + "" +
            // "," would become ",," and be looked up in the list.
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            // Both sides are wrapped in commas so only whole entries match. Example: required
            // "admin,docent" with role "adm" tests ",admin,docent," for ",adm,", which is false. A
            // bare contains("adm") would have let it through.
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        // The same index is reused for every cTranslations row in this section.
        iLanguageIdx = getLanguageIdx(cLanguages);

        // setDefault("true") applies to this Assign block only. The feedback text block further
        // down sets no default.
        Assign lAssign1 = newAssign();
        lAssign1.setDefault("true");
        lAssign1.start();
        // The empty strings on both sides only force string concatenation. The assigned value is
        // whatever resolve returns for the placeholder, with no escaping.
        lAssign1.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
        // The name assigned here, LOCK_USERMANAGEMENT, differs from the placeholder it is resolved
        // from, EXTERNAL_USERMANAGEMENT.
        lAssign1.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");
        lAssign1.finish();

        // Each question type lookup is its own Sql block, built between start() and finish(). All
        // of them share the id "questiontypes_l", and each selects one column aliased to a QT_
        // name matched on QUESTIONTYPE_NAME. The names compared are case-sensitive literals, for
        // example 'DynamicLabel' in mixed case.
        Sql lSql2 = newSql();
        lSql2.setId("questiontypes_l");
        lSql2.start();
        lSql2.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
        lSql2.finish();

        Sql lSql3 = newSql();
        lSql3.setId("questiontypes_l");
        lSql3.start();
        lSql3.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
        lSql3.finish();

        Sql lSql4 = newSql();
        lSql4.setId("questiontypes_l");
        lSql4.start();
        lSql4.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
        lSql4.finish();

        Sql lSql5 = newSql();
        lSql5.setId("questiontypes_l");
        lSql5.start();
        lSql5.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
        lSql5.finish();

        Sql lSql6 = newSql();
        lSql6.setId("questiontypes_l");
        lSql6.start();
        lSql6.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
        lSql6.finish();

        Sql lSql7 = newSql();
        lSql7.setId("questiontypes_l");
        lSql7.start();
        lSql7.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
        lSql7.finish();

        Sql lSql8 = newSql();
        lSql8.setId("questiontypes_l");
        lSql8.start();
        lSql8.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
        lSql8.finish();

        Sql lSql9 = newSql();
        lSql9.setId("questiontypes_l");
        lSql9.start();
        lSql9.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
        lSql9.finish();

        Sql lSql10 = newSql();
        lSql10.setId("questiontypes_l");
        lSql10.start();
        lSql10.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
        lSql10.finish();

        Sql lSql11 = newSql();
        lSql11.setId("questiontypes_l");
        lSql11.start();
        lSql11.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
        lSql11.finish();

        Sql lSql12 = newSql();
        lSql12.setId("questiontypes_l");
        lSql12.start();
        lSql12.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
        lSql12.finish();

        Sql lSql13 = newSql();
        lSql13.setId("questiontypes_l");
        lSql13.start();
        lSql13.append("SELECT QUESTIONTYPE_ID  \"QT_AUTONUMBER\"\t\t  FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'autonumber'\n");
        lSql13.finish();

        Sql lSql14 = newSql();
        lSql14.setId("questiontypes_l");
        lSql14.start();
        lSql14.append("SELECT QUESTIONTYPE_ID  \"QT_FILE\"\t\t      FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'file_q'\n");
        lSql14.finish();

        // Copies the two feedback placeholders into named values. dialogSection prints the same
        // placeholders into the feedbackoktext and feedbackerrortext attrsets.
        Assign lAssign16 = newAssign();
        lAssign16.start();
        lAssign16.assign("FEEDBACKOKTEXT", "" + resolve("%FEEDBACKOKTEXT%", Dialog.ESCAPING.NONE) + "");
        lAssign16.assign("FEEDBACKERRORTEXT", "" + resolve("%FEEDBACKERRORTEXT%", Dialog.ESCAPING.NONE) + "");
        lAssign16.finish();
    }

    @Override
    protected void dialogSection() {
        // Same authorization check as in loadSection. It runs at the start of each of the three
        // sections, so a change to it has to be made in all three.
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        iLanguageIdx = getLanguageIdx(cLanguages);
        // Opens the menu element, which is closed after the logout button. Every button printed in
        // between must stay inside this pair.
        print("<topmenuset id=\"XAMMainMenu\">");

        // Each button is guarded by its own comma-wrapped literal role list. Example: role
        // "sysadm" gives ",sysadm,", which ",admin,sysadm," contains. A null role gives ",null,",
        // which no list here contains, so only the logout button appears.
        if (",admin,sysadm,".contains("," + getRole() + ",")) {
            // The role attribute repeats the list tested in the guard above, so the two should be
            // edited together. The label is row 0 of cTranslations; the rows are used in button
            // order 0 to 9.
            print("<attr fieldtype=\"hard_url_button\"" + " id=\"" + "XAMStart" + "\""
                  + " button_label=\"" + cTranslations[0][iLanguageIdx] + "\""
                  + " lspan=\"" + "1" + "\""
                  + " fspan=\"" + "1" + "\""
                  + " mode=\"top\""
                  + " role=\"" + "admin,sysadm" + "\">");
            print("<content>");
            // The button content is the resolved DD_URL followed by "=" and the button id.
            print("" + resolve("%DD_URL%") + "=XAMStart");
            print("</content>");
            print("</attr>");
        }
        // This guard and the next two accept only "admin". Each button's label row index is one
        // higher than the one before.
        if (",admin,".contains("," + getRole() + ",")) {
            print("<attr fieldtype=\"hard_url_button\"" + " id=\"" + "XAMTargetgroupStart" + "\""
                  + " button_label=\"" + cTranslations[1][iLanguageIdx] + "\""
                  + " lspan=\"" + "1" + "\""
                  + " fspan=\"" + "1" + "\""
                  + " mode=\"top\""
                  + " role=\"" + "admin" + "\">");
            print("<content>");
            print("" + resolve("%DD_URL%") + "=XAMTargetgroupStart");
            print("</content>");
            print("</attr>");
        }
        if (",admin,".contains("," + getRole() + ",")) {
            print("<attr fieldtype=\"hard_url_button\"" + " id=\"" + "XAMQuestionStart" + "\""
                  + " button_label=\"" + cTranslations[2][iLanguageIdx] + "\""
                  + " lspan=\"" + "1" + "\""
                  + " fspan=\"" + "1" + "\""
                  + " mode=\"top\""
                  + " role=\"" + "admin" + "\">");
            print("<content>");
            print("" + resolve("%DD_URL%") + "=XAMQuestionStart");
            print("</content>");
            print("</attr>");
        }
        if (",admin,".contains("," + getRole() + ",")) {
            print("<attr fieldtype=\"hard_url_button\"" + " id=\"" + "XAMFormStart" + "\""
                  + " button_label=\"" + cTranslations[3][iLanguageIdx] + "\""
                  + " lspan=\"" + "1" + "\""
                  + " fspan=\"" + "1" + "\""
                  + " mode=\"top\""
                  + " role=\"" + "admin" + "\">");
            print("<content>");
            print("" + resolve("%DD_URL%") + "=XAMFormStart");
            print("</content>");
            print("</attr>");
        }

        // This button is for sysadm only. Administration and Logout are the only other buttons shown to sysadm.
        if (",sysadm,".contains("," + getRole() + ",")) {
            print("<attr fieldtype=\"hard_url_button\"" + " id=\"" + "XAMFlowStart" + "\""
                  + " button_label=\"" + cTranslations[4][iLanguageIdx] + "\""
                  + " lspan=\"" + "1" + "\""
                  + " fspan=\"" + "1" + "\""
                  + " mode=\"top\""
                  + " role=\"" + "sysadm" + "\">");
            print("<content>");
            print("" + resolve("%DD_URL%") + "=XAMFlowStart");
            print("</content>");
            print("</attr>");
        }
        // Shown to both admin and docent. Label row 5.
        if (",admin,docent,".contains("," + getRole() + ",")) {
            print("<attr fieldtype=\"hard_url_button\"" + " id=\"" + "XAMFilterStart" + "\""
                  + " button_label=\"" + cTranslations[5][iLanguageIdx] + "\""
                  + " lspan=\"" + "1" + "\""
                  + " fspan=\"" + "1" + "\""
                  + " mode=\"top\""
                  + " role=\"" + "admin,docent" + "\">");
            print("<content>");
            print("" + resolve("%DD_URL%") + "=XAMFilterStart");
            print("</content>");
            print("</attr>");
        }
        // Shown to docent and user. Label row 6.
        if (",docent,user,".contains("," + getRole() + ",")) {
            print("<attr fieldtype=\"hard_url_button\"" + " id=\"" + "XAMMatchStart" + "\""
                  + " button_label=\"" + cTranslations[6][iLanguageIdx] + "\""
                  + " lspan=\"" + "1" + "\""
                  + " fspan=\"" + "1" + "\""
                  + " mode=\"top\""
                  + " role=\"" + "docent,user" + "\">");
            print("<content>");
            print("" + resolve("%DD_URL%") + "=XAMMatchStart");
            print("</content>");
            print("</attr>");
        }
        // Shown only to user. Label row 7.
        if (",user,".contains("," + getRole() + ",")) {
            print("<attr fieldtype=\"hard_url_button\"" + " id=\"" + "XAMIntakeStart" + "\""
                  + " button_label=\"" + cTranslations[7][iLanguageIdx] + "\""
                  + " lspan=\"" + "1" + "\""
                  + " fspan=\"" + "1" + "\""
                  + " mode=\"top\""
                  + " role=\"" + "user" + "\">");
            print("<content>");
            print("" + resolve("%DD_URL%") + "=XAMIntakeStart");
            print("</content>");
            print("</attr>");
        }
        // Same role list as the filter button, admin and docent. Label row 8.
        if (",admin,docent,".contains("," + getRole() + ",")) {
            print("<attr fieldtype=\"hard_url_button\"" + " id=\"" + "XAMReportStart" + "\""
                  + " button_label=\"" + cTranslations[8][iLanguageIdx] + "\""
                  + " lspan=\"" + "1" + "\""
                  + " fspan=\"" + "1" + "\""
                  + " mode=\"top\""
                  + " role=\"" + "admin,docent" + "\">");
            print("<content>");
            print("" + resolve("%DD_URL%") + "=XAMReportStart");
            print("</content>");
            print("</attr>");
        }
        // The logout button has no guard and no role attribute, so it is printed for every role.
        // Its label is row 9, the last row, and its content is a fixed relative page path rather
        // than a DD_URL link.
        print("<attr fieldtype=\"hard_url_button\"" + " id=\"" + "XAM_LOGOUT" + "\""
              + " button_label=\"" + cTranslations[9][iLanguageIdx] + "\""
              + " lspan=\"" + "1" + "\""
              + " fspan=\"" + "1" + "\""
              + " mode=\"top\">");
        print("<content>");
        print("jsp/logout.jsp");
        print("</content>");
        print("</attr>");
        print("</topmenuset>");
        // Two separate attrsets follow the menu, each holding one attr whose fieldtype equals its
        // attrset id.
        print("<attrset id=\"feedbackoktext\">");
        print("<attr fieldtype=\"feedbackoktext\">");
        print("<content>");
        // This resolve call passes no escaping argument, unlike the calls in loadSection that pass
        // ESCAPING.NONE.
        print("" + resolve("%FEEDBACKOKTEXT%") + "");
        print("</content>");
        print("</attr>");
        print("</attrset>");
        print("<attrset id=\"feedbackerrortext\">");
        print("<attr fieldtype=\"feedbackerrortext\">");
        print("<content>");
        print("" + resolve("%FEEDBACKERRORTEXT%") + "");
        print("</content>");
        print("</attr>");
        print("</attrset>");
    }

    @Override
    protected void submitSection() {
        // Same authorization check as the other two sections.
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null) {
            String lRole = getRole();
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals("")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            }
        }
        iLanguageIdx = getLanguageIdx(cLanguages);

        // Repeats the lookups under the id "questiontypes_s" instead of "questiontypes_l". The
        // list runs from 'open' through 'single_sel_q' and has no autonumber or file_q query.
        Sql lSql56 = newSql();
        lSql56.setId("questiontypes_s");
        lSql56.start();
        lSql56.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
        lSql56.finish();

        Sql lSql57 = newSql();
        lSql57.setId("questiontypes_s");
        lSql57.start();
        lSql57.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
        lSql57.finish();

        Sql lSql58 = newSql();
        lSql58.setId("questiontypes_s");
        lSql58.start();
        lSql58.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
        lSql58.finish();

        Sql lSql59 = newSql();
        lSql59.setId("questiontypes_s");
        lSql59.start();
        lSql59.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
        lSql59.finish();

        Sql lSql60 = newSql();
        lSql60.setId("questiontypes_s");
        lSql60.start();
        lSql60.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
        lSql60.finish();

        Sql lSql61 = newSql();
        lSql61.setId("questiontypes_s");
        lSql61.start();
        lSql61.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
        lSql61.finish();

        Sql lSql62 = newSql();
        lSql62.setId("questiontypes_s");
        lSql62.start();
        lSql62.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
        lSql62.finish();

        Sql lSql63 = newSql();
        lSql63.setId("questiontypes_s");
        lSql63.start();
        lSql63.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
        lSql63.finish();

        Sql lSql64 = newSql();
        lSql64.setId("questiontypes_s");
        lSql64.start();
        lSql64.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
        lSql64.finish();

        Sql lSql65 = newSql();
        lSql65.setId("questiontypes_s");
        lSql65.start();
        lSql65.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
        lSql65.finish();

        Sql lSql66 = newSql();
        lSql66.setId("questiontypes_s");
        lSql66.start();
        lSql66.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
        lSql66.finish();
    }
    /**
     * The position of each entry appears to match a column of cTranslations. Entry 1 "nl" lines up
     * with the Dutch labels and entry 2 "en" with the English ones. The null entry at position 0
     * lines up with the key strings such as "Logout.cmd".
     */
    private static final String[] cLanguages = {
        null, "nl", "en"
    };
    /**
     * Each row is one label: a key, then the Dutch text, then the English text. Rows are indexed 0
     * to 9 in the order dialogSection prints its buttons. A new button therefore needs a new row
     * with three entries, and the indexes after it must be shifted.
     */
    private static final String[][] cTranslations = {
        {"XAMAdministration.sn", "Instellingen", "Administration"}, {"XAMTargetgroup.sn", "Doelgroep",
                                                                    "Target group"}, {"XAMQuestion.pl", "Vragen",
                                                                                      "Questions"}, {
            "XAMForm.pl", "Vragenlijsten", "Forms"}, {"XAMFlow.pl", "Flows", "Flows"}, {"XAMFilter.sn", "Filters",
                                                                                        "Filters"}, {
            "XAMMatch.pl", "Matchen", "Matching"}, {"XAMIntakeStart.sn", "Invullen vragenbank", "intakes start"}, {
            "XAMReport.pl", "Rapportages", "Reports"}, {"Logout.cmd", "Afmelden", "Logout"}
    };
}
