/*
 * Shows a form to add, edit or delete one row of xam_named_set_header, and writes the change when
 * the form is submitted. loadSection queries the row whose ndsh_id is P_NDSH_ID under the id
 * "list". dialogSection prints the form XML with field values from placeholders, the ids in hidden
 * fields, and a Save or Delete button chosen by P_ACTION. submitSection runs INSERT, UPDATE or
 * DELETE based on P_ACTION and the pressed button, then redirects to endstream. Each section first
 * repeats the same role check and sets iLanguageIdx.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * xam.named_sets_headers_addedit
 *
 */
public class named_sets_headers_addedit extends Dialog {

    /**
     * Stores the allowed roles as a comma-separated "role" annotation. Each section reads it back
     * with getAnnotation and, when it is non-null, refuses any role not in this list.
     */
    protected void initialize() {
        setLegacyMode(false);
        setAnnotation("role", "admin,beheerder,sysadm");
    }

    protected void loadSection() {

        // Check authentication
        iAuthRoles = getAnnotation("role");
        // Wrapping both sides in commas makes the test match whole entries only. With
        // "admin,beheerder,sysadm" the text searched is ",admin,beheerder,sysadm,", so role
        // "admin" passes as ",admin,". Role "adm" fails, because ",adm," is not a substring. A
        // null or empty role is refused before this test, with its own message.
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

        // The index from cLanguages also selects the column of cTranslations. Each cTranslations
        // row holds the key, then Dutch, then English, just as cLanguages holds null, "nl", "en".
        // An index of 0 would print the key itself, such as "Save.cmd".
        iLanguageIdx = getLanguageIdx( cLanguages );
        {

            Sql lSql1 = newSql();
            // The id "list" names this result. Its column names are the same as the %ndsh_header%,
            // %ndsh_display_field% and similar placeholders that dialogSection resolves.
            lSql1.setId( "list" );
            lSql1.start();
                lSql1.append( "SELECT\n" );

                lSql1.append( "ndsh_id,\n" );

                lSql1.append( "ndsh_header,\n" );

                lSql1.append( "ndsh_display_field,\n" );

                lSql1.append( "ndsh_data_field,\n" );

                lSql1.append( "ndsh_data_type,\n" );

                lSql1.append( "display_order\n" );

            // The single ? is bound to P_NDSH_ID, which the list dialog's edit and delete links
            // supply. Its add link passes no P_NDSH_ID.
            lSql1.addParameters(resolve("%P_NDSH_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                lSql1.append("FROM xam_named_set_header WHERE ndsh_id = kp_util.sanatizenumber(?)\n");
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
        // Opens the diag element. Every later print adds content inside it, and the closing
        // </diag> is the method's last print.
        print("<diag revision=\"$Revision: 1.1 $\" name=\"" + resolve("%ENUM_TYPE_NAME%") + " " + resolve("%ENUM_NAME%") + "\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%")+ "\">" );
        // Each feedback block is printed only when its placeholder resolves to a non-empty string.
        // The ok and error texts are checked separately, so both can appear.
        if (!(resolve("%FEEDBACK_OK%")).equals("")) {
        print("<attrset>" );
        print("<attr id=\"FDBACK_OK\" fieldtype=\"label\" subtype=\"feedbackoktext\" fspan=\"2\" align=\"center\">" );
        print("<content>" );

        print("" + resolve("%FEEDBACK_OK%") + "" );

        print("</content>" );
        print("</attr>" );
        print("</attrset>" );
        } // end if
        if (!(resolve("%FEEDBACK_ERROR%")).equals("")) {
        print("<attrset>" );
        print("<attr id=\"FDBACK_ERROR\" fieldtype=\"label\" subtype=\"feedbackerrortext\" fspan=\"2\" align=\"center\">" );
        print("<content>" );

        print("" + resolve("%FEEDBACK_ERROR%") + "" );

        print("</content>" );
        print("</attr>" );
        print("</attrset>" );
        } // end if
        print("<attrset>" );
        // Labels come from cTranslations rows 0 to 4 at the language column. The header field's
        // validate string has one more token than the other three text fields.
        print("<attr id=\"ndsh_header\" fieldtype=\"text\" label=\"" + cTranslations[0][iLanguageIdx] + "\" validate=\"length|1|256|bok\" required=\"true\">" );
        print("<content>" );

        print("" + resolve("%ndsh_header%") + "" );

        print("</content>" );
        print("</attr>" );
        print("</attrset>" );
        print("<attrset>" );
        print("<attr id=\"ndsh_display_field\" fieldtype=\"text\" label=\"" + cTranslations[1][iLanguageIdx] + "\" validate=\"length|1|256\" required=\"true\">" );
        print("<content>" );

        print("" + resolve("%ndsh_display_field%") + "" );

        print("</content>" );
        print("</attr>" );
        print("</attrset>" );
        print("<attrset>" );
        print("<attr id=\"ndsh_data_field\" fieldtype=\"text\" label=\"" + cTranslations[2][iLanguageIdx] + "\" validate=\"length|1|256\" required=\"true\">" );
        print("<content>" );

        print("" + resolve("%ndsh_data_field%") + "" );

        print("</content>" );
        print("</attr>" );
        print("</attrset>" );
        print("<attrset>" );
        print("<attr id=\"ndsh_data_type\" fieldtype=\"text\" label=\"" + cTranslations[3][iLanguageIdx] + "\" validate=\"length|1|256\" required=\"true\">" );
        print("<content>" );

        print("" + resolve("%ndsh_data_type%") + "" );

        print("</content>" );
        print("</attr>" );
        print("</attrset>" );
        print("<attrset>" );
        // display_order has no length rule but is marked numeric. On submit it also passes through
        // kp_util.sanatizenumber in the SQL.
        print("<attr id=\"display_order\" fieldtype=\"text\" label=\"" + cTranslations[4][iLanguageIdx] + "\" required=\"true\" numeric=\"true\">" );
        print("<content>" );

        print("" + resolve("%display_order%") + "" );

        print("</content>" );
        print("</attr>" );
        print("</attrset>" );
        print("<attrset>" );
        // These three hidden fields echo P_ACTION, P_NDS_ID and P_NDSH_ID into the form.
        // submitSection resolves the same names to choose its statement and bind the ids.
        print("<attr id=\"P_ACTION\" fieldtype=\"hidden\">" );
        print("<content>" );

        print("" + resolve("%P_ACTION%") + "" );

        print("</content>" );
        print("</attr>" );
        print("</attrset>" );
        print("<attrset>" );
        print("<attr id=\"P_NDS_ID\" fieldtype=\"hidden\">" );
        print("<content>" );

        print("" + resolve("%P_NDS_ID%") + "" );

        print("</content>" );
        print("</attr>" );
        print("</attrset>" );
        print("<attrset>" );
        print("<attr id=\"P_NDSH_ID\" fieldtype=\"hidden\">" );
        print("<content>" );

        print("" + resolve("%P_NDSH_ID%") + "" );

        print("</content>" );
        print("</attr>" );
        print("</attrset>" );
        print("<attrset>" );
        // The button id must match what submitSection tests against getTarget: CMD_SAVE drives add
        // and edit, CMD_DEL drives delete. Any P_ACTION other than "delete", including an empty
        // one, shows CMD_SAVE. Only "add" and "edit" then lead to a write; any other value makes
        // the submit just redirect.
        if (!(resolve("%P_ACTION%")).equals("delete")) {
        print("<attr id=\"CMD_SAVE\" class=\"btn-primary\" fieldtype=\"submit_button\" button_label=\"" + cTranslations[5][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">" );
        print("</attr>" );
        } else { // so we can delete
        print("<attr id=\"CMD_DEL\" class=\"btn-primary\" fieldtype=\"submit_button\" button_label=\"" + cTranslations[6][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">" );
        print("</attr>" );
        } // end if
        print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[7][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">" );
        print("<content>" );

        // "&amp;" is the XML-escaped ampersand used inside the element content. The redirect in
        // submitSection builds the same query with a plain "&".
        print("" + resolve("%DD_URL%") + "=endstream&amp;cmode=" + resolve("%cmode%") + "" );

        print("</content>" );
        print("</attr>" );
        print("</attrset>" );
        print("</diag>" );
    }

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
        
      // Each branch needs both the action and the pressed button. The comma wrapping reduces to an
      // exact match: target "CMD_SAVE" gives ",CMD_SAVE," and matches. "CMD_DEL", an empty target
      // (",,") and a null target (",null,") do not match. Since P_ACTION holds one value, at most
      // one branch runs per submit.
      if(resolve("%P_ACTION%").equals("add") && (",CMD_SAVE,").contains("," + getTarget() + ",")) // there is no id yet
      {

          Sql lSql49 = newSql();
          lSql49.start();
          lSql49.append("INSERT INTO xam_named_set_header(nds_id, ndsh_header, ndsh_display_field, ndsh_data_field, ndsh_data_type, display_order)\n");
          // Parameters are added in the order of the six ? placeholders in the VALUES line. nds_id
          // and display_order go through kp_util.sanatizenumber; the four text columns are bound
          // as given.
          lSql49.addParameters(resolve("%P_NDS_ID%", ESCAPING.NONE), Sql.InOutType.IN);
          lSql49.addParameters(resolve("%ndsh_header%", ESCAPING.NONE), Sql.InOutType.IN);
          lSql49.addParameters(resolve("%ndsh_display_field%", ESCAPING.NONE), Sql.InOutType.IN);
          lSql49.addParameters(resolve("%ndsh_data_field%", ESCAPING.NONE), Sql.InOutType.IN);
          lSql49.addParameters(resolve("%ndsh_data_type%", ESCAPING.NONE), Sql.InOutType.IN);
          lSql49.addParameters(resolve("%display_order%", ESCAPING.NONE), Sql.InOutType.IN);
          lSql49.append("VALUES(kp_util.sanatizenumber(?), ?, ?, ?, ?, kp_util.sanatizenumber(?))\n");
          lSql49.finish();

      }

      if(resolve("%P_ACTION%").equals("edit") && (",CMD_SAVE,").contains("," + getTarget() + ","))
      {

          Sql lSql50 = newSql();
          lSql50.start();
          lSql50.append("UPDATE xam_named_set_header\n");
          // The five SET values are added first and P_NDSH_ID last, matching the order of the ?
          // placeholders across the SET and WHERE lines. nds_id is not in the SET list, so an edit
          // keeps the header in its set.
          lSql50.addParameters(resolve("%ndsh_header%", ESCAPING.NONE), Sql.InOutType.IN);
          lSql50.addParameters(resolve("%ndsh_display_field%", ESCAPING.NONE), Sql.InOutType.IN);
          lSql50.addParameters(resolve("%ndsh_data_field%", ESCAPING.NONE), Sql.InOutType.IN);
          lSql50.addParameters(resolve("%ndsh_data_type%", ESCAPING.NONE), Sql.InOutType.IN);
          lSql50.addParameters(resolve("%display_order%", ESCAPING.NONE), Sql.InOutType.IN);
          lSql50.append("SET ndsh_header=?, ndsh_display_field=?, ndsh_data_field=?, ndsh_data_type=?, display_order=kp_util.sanatizenumber(?)\n");
          lSql50.addParameters(resolve("%P_NDSH_ID%", ESCAPING.NONE), Sql.InOutType.IN);
          lSql50.append("WHERE ndsh_id=kp_util.sanatizenumber(?)\n");
          lSql50.finish();

      }

      if(resolve("%P_ACTION%").equals("delete") && (",CMD_DEL,").contains("," + getTarget() + ","))
      {

          Sql lSql51 = newSql();
          lSql51.start();
          // Only P_NDSH_ID is bound, so the statement removes just the header row with that id.
          lSql51.addParameters(resolve("%P_NDSH_ID%", ESCAPING.NONE), Sql.InOutType.IN);
          lSql51.append("DELETE from xam_named_set_header WHERE ndsh_id=kp_util.sanatizenumber(?)\n");
          lSql51.finish();

      }

        // Runs after every submit, whether or not a statement ran. Here cmode is URL-escaped,
        // unlike in the back button's link.
        Redirect lRedirect52 = newRedirect();
        lRedirect52.start();
            lRedirect52.append("cddid=endstream&cmode=" + resolve("%cmode%", ESCAPING.URL) + "");
        lRedirect52.finish();

    }

    private static Logger log4j = Log4jUtil.createLogger();
    /**
     * Set at the start of each section by getLanguageIdx and used as the column index into
     * cTranslations.
     */
    private int iLanguageIdx;
    /**
     * Position matters. Index 1 is Dutch and 2 is English, matching columns 1 and 2 of each
     * cTranslations row; slot 0 lines up with the key column.
     */
    private static final String[] cLanguages = {
        null,
        "nl",
        "en"
    };
    /**
     * Holds the role annotation read at the start of each section. When it is null, the role check
     * is skipped.
     */
    private String iAuthRoles;
    /**
     * Each row holds a key, then Dutch, then English text. Rows 5 and 7 differ from the list
     * dialog, which uses Edit and Add there.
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
            "Save.cmd",
            "Opslaan",
            "Save"
        },
        {
            "Delete.cmd",
            "Verwijder",
            "Delete"
        },
        {
            "Cancel.cmd",
            "Annuleer",
            "Cancel"
        }
    };

}
