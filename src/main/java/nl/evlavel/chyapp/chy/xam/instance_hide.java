/*
 * Shows a confirmation dialogue for hiding one instance, then hides it on submit. loadSection
 * stores STEP_BACK, runs a query that builds a " / "-joined context label, and stores a cancel
 * link. dialogSection prints the dialogue XML, which holds a question, a "delete" submit button, a
 * back button that uses that cancel link, and hidden fields carrying P_INSTANCE_ID and STEP_BACK.
 * submitSection calls the database hide function only when the target is "delete", then always
 * redirects to endstream. Each section repeats the role check and recomputes the language index,
 * so none depends on another having set the fields.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class instance_hide
	extends Dialog
{
	/**
	 * Column index into every cTranslations row; column 0 of each row is a key, and columns 1 and
	 * 2 line up with "nl" and "en" in cLanguages.
	 */
	private int iLanguageIdx;
	/**
	 * Comma-separated role list read from the "role" annotation; when it is null, the role check
	 * is skipped.
	 */
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();
	
	protected void initialize()
	{
		setLegacyMode(false);
	}
	protected void loadSection()
	{
		// Extract the role annotation from this dialogue, and parse it for
		// authorization.
		iAuthRoles = getAnnotation("role");
		
		// With no role annotation, any caller gets through, even one without an active role.
		if(iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			
			// Parse the parameter for the role(s) that may open this dialogue.
			if((lRole != null) && (lRole.equals("")) == false) {
				// Wrapping both the list and the role in commas makes this an exact match on one
				// entry. With roles "admin,editor", role "edit" is refused, because
				// ",admin,editor," does not contain ",edit,". Spaces after the commas would stop
				// the roles after them from matching.
				if(("," + iAuthRoles + ",").contains("," + lRole + ",") == false) {
					throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
				}
			}
			else {
				// Once roles are required, a null or empty current role is always refused.
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");				
			}
		}

		iLanguageIdx = getLanguageIdx(cLanguages);
		{
			Assign lAssign1 = newAssign();

			lAssign1.setDefault("1");
			lAssign1.start();
			// STEP_BACK is resolved unescaped and stored under the same name, which dialogSection
			// then prints into a hidden field.
			lAssign1.assign("STEP_BACK", "" + resolve("%STEP_BACK%", ESCAPING.NONE) + "");
			lAssign1.finish();
		}
		{
			Sql lSql2 = newSql();

			lSql2.start();
			// The labels are joined with " / " in the subquery's order, which lists the highest
			// level first.
			lSql2.append("select string_agg(s.context_label, ' / ') context_label\n");
			lSql2.append("from (\n");
			// Each bound value must be added just before the text holding its "?", so the call
			// order matches the placeholder order; P_NAV_ID is bound twice because it appears
			// twice.
			lSql2.addParameters(resolve("%P_NAV_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			// For the requested navigation node this picks its own label; for every other node it
			// picks the answer to that context's first question.
			lSql2.append("SELECT decode(n.nav_id, kp_util.sanatizenumber(?), n.label,\n");
			lSql2.append("ia.answer_text) context_label\n");
			lSql2.addParameters(resolve("%P_NAV_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql2.append("from xam_navigations.navigation_reverse_list(kp_util.sanatizenumber(?))\n");
			lSql2.append("n\n");
			lSql2.append("join xam_data_context dc on n.context_id = dc.context_id\n");
			lSql2.append("left outer join xam_instances.get_instance_path_as_table(\n");
			lSql2.addParameters(resolve("%P_INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql2.append("kp_util.sanatizenumber(?)) i on dc.data_context_id = i.context_id\n");
			lSql2.append("left outer join xam_context_question cq on cq.context_id =\n");
			// display_order = 1 restricts the join to the first question of each context, so each
			// node joins at most one answer.
			lSql2.append("n.context_id and cq.display_order = 1\n");
			lSql2.append("left outer join xam_intake_answer_actual ia on ia.instance_id =\n");
			lSql2.append("i.instance_id and ia.question_id = cq.question_id\n");
			// Rows with nav_id -1 are left out of the label.
			lSql2.append("where n.nav_id != - 1::numeric\n");
			lSql2.append("order by n.level desc\n");
			lSql2.append(") s\n");
			lSql2.finish();
		}
		{
			Assign lAssign3 = newAssign();

			lAssign3.start();
			// Built from DD_URL followed by "=endstream", so the back button leads to endstream
			// with the current cmode.
			lAssign3.assign("CANCEL_LINK", "" + resolve("%DD_URL%", ESCAPING.NONE) + "=endstream&cmode=" + resolve("%cmode%", ESCAPING.NONE) + "");
			lAssign3.finish();
		}

	}
	protected void dialogSection()
	{
		// Extract the role annotation from this dialogue, and parse it for
		// authorization.
		iAuthRoles = getAnnotation("role");
		
		if(iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			
			// Parse the parameter for the role(s) that may open this dialogue.
			if((lRole != null) && (lRole.equals("")) == false) {
				if(("," + iAuthRoles + ",").contains("," + lRole + ",") == false) {
					throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
				}
			}
			else {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");				
			}
		}

		iLanguageIdx = getLanguageIdx(cLanguages);
		// The title joins the translated caption (row 0) with CONTEXT_LABEL, the same name as the
		// query's context_label column.
		print("<diag revision=\"$Revision: 1.1 $\" name=\"" + cTranslations[0][iLanguageIdx] + " " + resolve("%CONTEXT_LABEL%") + "\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/" + "\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
		print("<controls>");
		// The close link appears for any cmode that contains "overlay", not only one that equals
		// it.
		if(resolve("%cmode%").contains("overlay")) {
			print("<close_link tooltip=\"" + resolve("%CANCEL_BUTTON_LABEL%") + "\" detailscall=\"KPWindowHideOverlay();\" target=\"none\">");
			print("</close_link>");
		}
		print("</controls>");
		print("<attrset>");
		print("<attr fieldtype=\"labelfield\">");
		print("<content>");
		print("" + cTranslations[1][iLanguageIdx] + "");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("<attrset>");
		// The id "delete" is the target that submitSection checks before it runs the hide call.
		print("<attr id=\"delete\" class=\"btn-primary\" fieldtype=\"submit_button\" button_label=\"" + cTranslations[2][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
		print("</attr>");
		print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\"" + cTranslations[3][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\">");
		print("<content>");
		print("" + resolve("%CANCEL_LINK%") + "");
		print("</content>");
		print("</attr>");
		// These hidden fields carry the instance id and STEP_BACK into the submit request.
		print("<attr id=\"P_INSTANCE_ID\" fieldtype=\"hidden\">");
		print("<content>");
		print("" + resolve("%P_INSTANCE_ID%") + "");
		print("</content>");
		print("</attr>");
		print("<attr id=\"STEP_BACK\" fieldtype=\"hidden\">");
		print("<content>");
		print("" + resolve("%STEP_BACK%") + "");
		print("</content>");
		print("</attr>");
		print("</attrset>");
		print("</diag>");
	}
	protected void submitSection()
	{
			// Extract the role annotation from this dialogue, and parse it for
			// authorization.
			iAuthRoles = getAnnotation("role");
			
			if(iAuthRoles != null) {
				String lRole = getRole();
				log4j.info("Current role: " + getRole());
				log4j.info("Required roles: " + iAuthRoles);
				
				// Parse the parameter for the role(s) that may open this dialogue.
				if((lRole != null) && (lRole.equals("")) == false) {
					if(("," + iAuthRoles + ",").contains("," + lRole + ",") == false) {
						throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
					}
				}
				else {
					throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");				
				}
			}

			iLanguageIdx = getLanguageIdx(cLanguages);
		
		// Comma wrapping makes this an exact match on "delete". Any other target skips the hide
		// call but still reaches the redirect below.
		if(",delete,".contains("," + getTarget() + ",")) {
			Sql lSql22 = newSql();

			lSql22.start();
			lSql22.append("{\n");
			// The OUT parameter is added first because the leading "?" is the function result.
			// Nothing in this method reads P_RESULT.
			lSql22.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
			lSql22.append("? = CALL xam_instances.instance_hide(\n");
			lSql22.addParameters(resolve("%P_INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql22.append("kp_util.sanatizenumber(?),\n");
			lSql22.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql22.append("kp_util.sanatizenumber(?))\n");
			lSql22.append("}\n");
			lSql22.finish();
		}
		{
			Redirect lRedirect23 = newRedirect();

			lRedirect23.start();
			// Unlike the NONE escaping used earlier, values here are URL-escaped because they go
			// into a query string.
			lRedirect23.append("cddid=endstream&cmode=" + resolve("%cmode%", ESCAPING.URL) + "&STEP_BACK=" + resolve("%STEP_BACK%", ESCAPING.URL) + "");
			lRedirect23.finish();
		}

	}
	/**
	 * The null in slot 0 lines up with the key column of each translation row.
	 */
	private static final String[] cLanguages = {
		null, "nl", "en",
	};
	/**
	 * Each row holds a key, then Dutch, then English text. Rows 0 to 3 give the caption, the
	 * confirmation question, and the yes and no button labels.
	 */
	private static final String[][] cTranslations = {
		{
			"XAMInstanceHide.cap", 
			"Verbergen op dashboard", 
			"Hide on dashboard", 
		},
		{
			"XAMInstanceHideConfirm.lbl", 
			"Weet u zeker dat u dit object wilt verbergen?", 
			"Are you sure you want to hide this object?", 
		},
		{
			"Yes.cmd", 
			"Ja", 
			"Yes", 
		},
		{
			"No.cmd", 
			"Nee", 
			"No", 
		},
	};
}
