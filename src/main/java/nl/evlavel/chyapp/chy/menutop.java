/*
 * Builds the app's top bar as a diag markup document. loadSection checks the caller's role and
 * applies and stores a requested language change. It then runs the navigation query under the id
 * "nav", looks up the user's active car and sets the variables that dialogSection later resolves.
 * dialogSection repeats the role check and prints the user block, the account menu and a top menu
 * built by looping over the "nav" rows, so it depends on loadSection having run first.
 * submitSection only repeats the role check and the language lookup.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Menutop presents the top bar of the app: the logged in user, the account menu (change password, select car,
 * logout) and the main navigation menu.
 */
public class menutop extends Dialog {

	/**
	 * Column index into cTranslations, recomputed from cLanguages at the start of every section
	 * before any label is printed.
	 */
	private int iLanguageIdx;

	/**
	 * required roles for this dialog, comma separated
	 **/
	private String iAuthRoles;

	/**
	 * define log4j static here for this userdialog
	 */
	private static Logger log4j = Log4jUtil.createLogger();

	protected void initialize() {
		setLegacyMode(false);
	}

	protected void loadSection() {
		// comment out the line below if you want to remove the role_security for the menutop
		iAuthRoles = getAnnotation("role");
		// A null annotation skips the check entirely. Wrapping both sides in commas forces
		// whole-entry matching: with roles "admin,beheerder", role "beheer" fails because
		// ",admin,beheerder," lacks ",beheer,". Spaces count too, so "admin, beheerder" rejects
		// "beheerder".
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

		// Set and persist the users language
		if (!resolve("%LANG%").equals("") && resolve("%NO_RELOAD%").equals("")) {
			// Set userlanguage into clanguage
			Assign lAssign1 = newAssign();
			lAssign1.setScope("session");
			// The current clanguage is given as the default, so the session keeps its existing
			// language if the LANG value does not take.
			lAssign1.setDefault("" + resolve("%clanguage%", Dialog.ESCAPING.NONE) + "");
			lAssign1.start();
			lAssign1.assign("clanguage", "" + resolve("%LANG%", Dialog.ESCAPING.NONE) + "");
			lAssign1.finish();
			// Set NO_RELOAD to indicate this until now is handled
			Assign lAssign2 = newAssign();
			lAssign2.setScope("session");
			lAssign2.start();
			lAssign2.assign("NO_RELOAD", "true");
			lAssign2.finish();
			// Persist the language for the user, call syntax depends on the database type
			switch (getDatabaseType()) {
			case 2:
				Sql lSql3 = newSql();
				lSql3.start();
				lSql3.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
				lSql3.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql3.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql3.append("{ ? = call gen_authorization.userchangelang(?::numeric, ?) }\n");
				lSql3.finish();
				break;
			default:
				Sql lSql4 = newSql();
				lSql4.start();
				lSql4.append("BEGIN" + "\n");
				lSql4.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql4.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql4.addParameters("P_RESULT", Sql.InOutType.OUT);
				lSql4.append("gen_authorization.userchangelang(?, ?, ?);" + "\n");
				lSql4.append("END;" + "\n");
				lSql4.finish();
				break;
			}
		} else {
			// Remove the NO_RELOAD indication, since this has now been handled
			Assign lAssign5 = newAssign();
			lAssign5.setScope("session");
			lAssign5.start();
			lAssign5.assign("NO_RELOAD", "" + resolve("%EMPTY%", Dialog.ESCAPING.NONE) + "");
			lAssign5.finish();
		}

		// Each addParameters call sits right before the append that holds its ? placeholder, so
		// the binding order matches the placeholder order. Moving an append without its parameter
		// would bind values to the wrong placeholders. The id "nav" is what the Loop in
		// dialogSection iterates over.
		Sql lSql6 = newSql();
		lSql6.setId("nav");
		lSql6.start();
		lSql6.append("select n.nav_id," + "\n");
		// The language-specific label wins when kp_util.is_empty returns 0 for it; otherwise the
		// base navigation label is used.
		lSql6.append("case when kp_util.is_empty(nl.label)=0 then nl.label else n.label end \"label\"," + "\n");
		lSql6.append("n.context_id," + "\n");
		lSql6.addParameters(resolve("%THIS_MEDEWERKER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		// Puts the employee id into any {THIS_MEDEWERKER_ID} token inside the stored URL before it
		// reaches the page.
		lSql6.append("replace(n.url,'{THIS_MEDEWERKER_ID}',?) url," + "\n");
		lSql6.append("ct.dialog" + "\n");
		lSql6.append("from xam_navigation n" + "\n");
		lSql6.append("left outer join xam_context c on c.context_id=n.context_id" + "\n");
		lSql6.append("left outer join xam_contexttype ct on c.contexttype_id=ct.contexttype_id" + "\n");
		lSql6.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lSql6.append("left join xam_navigation_lang nl on nl.nav_id=n.nav_id and nl.lang=?" + "\n");
		// Only entries with parent_id -1 are fetched, so the top menu never shows child items.
		lSql6.append("where n.parent_id = -1" + "\n");
		lSql6.addParameters(resolve("%THIS_GROUP_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		// THIS_GROUP_ID is split on commas into a numeric array, and an entry is kept when its
		// roles array shares at least one element with it. For example, "3,7" matches roles {7,9}.
		lSql6.append("and n.roles && (regexp_split_to_array(?, \',\')::numeric[])" + "\n");
		lSql6.append("AND n.deleted = 0" + "\n");
		lSql6.append("order by n.nav_order" + "\n");
		lSql6.finish();
		
		/**
		 * ophalen van de actieve auto van de medewerker
		 */
		Sql lSql7 = newSql();
		lSql7.start();
		
		/**
		 * select auto uit intake
		 */
		lSql7.append("select" + "\n");
		// The column aliases become the actieve_auto_id and actieve_auto variables that are
		// resolved below and in dialogSection.
		lSql7.append("auto.answer_number actieve_auto_id, auto.answer_text 	actieve_auto" + "\n");
		lSql7.append("from xam_intake_answer_actual auto" + "\n");
		lSql7.addParameters(resolve("%THIS_MEDEWERKER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lSql7.append("where instance_id =kp_util.sanatizenumber(?)" + "\n");
		lSql7.append("and auto.tag_id = to_number(xam_grid.gettagids(\'m_auto\')->\'m_auto\')" + "\n");
		lSql7.finish();
		

		/**
		 * Assignment aan de hand van SQL resultaten
		 * actief autoid
		 */
		Assign lAssign8 = newAssign();
		// Session-scoped, so THIS_AUTO_ID stays available to other dialogs. It takes the car id
		// from the preceding query, with 0 as the declared default.
		lAssign8.setScope("session");
		lAssign8.setDefault("0");
		lAssign8.start();
		lAssign8.assign("THIS_AUTO_ID", "" + resolve("%actieve_auto_id%", Dialog.ESCAPING.NONE) + "");
		lAssign8.finish();
		
		/**
		 * onclick script voor de menubuttons
		 * ON_CLICK
		 */
		Assign lAssign9 = newAssign();

		// ON_CLICK is built once here with no explicit scope, and the same script is reused as the
		// onclick of every top menu button printed in dialogSection.
		lAssign9.start();
				lAssign9.assign("ON_CLICK", "KPWindowLoad('"+resolve("%DD_URL%", Dialog.ESCAPING.NONE)+"=xam.resetReturnLink','kpwindowa1',KPWindowFindParent(this).id);cleanupWidgets('kpwindowb2');KPWindowClearElement('kpwindowb1');;");
		lAssign9.finish();
		
		
	}

	protected void dialogSection() {
		// Same role check as in loadSection, repeated so that rendering is also refused when the
		// role does not match.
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

		// The root element carries the user, language and base URLs that the client side reads for
		// the whole bar.
		print("<diag revision=\"$Revision: 1.19 $\" name=\"menutop\" klantlogo=\""
				+ resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%")
				+ "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\""
				+ resolve("%%cmode%_CSS%") + "\" user=\""
				+ resolve("%cusername%") + "\" base=\""
				+ resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\""
				+ resolve("%DD_SUB_NAME%") + "\" lang=\"" + resolve("%clanguage%")
				+ "\">");

		// Same condition as the language branch in loadSection. When it holds, the hidden
		// component_refresh field with value true is emitted.
		if (!resolve("%LANG%").equals("") && resolve("%NO_RELOAD%").equals("")) {
			print("<attrset>");
			print("<attr fieldtype=\"hidden\" id=\"component_refresh\">");
			print("<content>");
			print("true");
			print("</content>");
			print("</attr>");
			print("</attrset>");
		}

		// intro and logout and changepassword link
		print("<data>");

		print("<search show=\"true\" url=\""
				+ resolve("%DD_URL%")
				+ "=xam.json.search&amp;cmode=json\" resultdialog=\"xam.searchresults\">");
		print("</search>");
		print("<pretext>");
		// Row 0 of cTranslations picked by the language column; the same lookup is used for the
		// other labels below.
		print(""+cTranslations[0][iLanguageIdx]+"");
		print("</pretext>");
		print("<userName>");
		print(""+resolve("%THIS_DISPLAYNAME%")+"");
		print("</userName>");
		print("<rolename>");
		print("" + resolve("%THIS_GROUP_NAME%") + "");
		// Adds the active car name in parentheses after the group name, joined by a non-breaking
		// space, only when the car query returned a name.
		if (!(resolve("%actieve_auto%").equals(""))) {
			print("\u00a0(" + resolve("%actieve_auto%") + ")");
		}
		print("</rolename>");
		print("<address>");
		print("</address>");
		print("</data>");

		print("<menuset>");
		print("<attr fieldtype=\"hard_url_button\" id=\"change_password\" class=\"btn-link changepassword\" button_label=\""+cTranslations[1][iLanguageIdx]+"\" lspan=\"1\" fspan=\"1\">");
		print("<content target=\"KPWindowOverlay\">");
		print("" + resolve("%DD_URL%") + "=gen_changepassword");
		print("</content>");
		print("</attr>");
		
		// This is a substring test, so any group code that contains SERVICE, such as FIELDSERVICE,
		// also gets the car selection button.
		if (resolve("%THIS_GROUP_CODE%").contains("SERVICE")) {
			print("<attr fieldtype=\"hard_url_button\" id=\"change_car\" class=\"btn-link\" button_label=\"selecteer auto\" lspan=\"1\" fspan=\"1\">");
			print("<content target=\"KPWindowOverlay\">");
			print("" + resolve("%DD_URL%") + "=xam.instance_addedit&amp;P_CONTEXT_CODE=MED_AUTO&amp;P_ACTION=edit&amp;P_INSTANCE_ID="+resolve("%THIS_MEDEWERKER_ID%")+"");
			print("</content>");
			print("</attr>");
		}

		print("<attr fieldtype=\"hard_url_button\" id=\"XAM_LOGOUT\" class=\"btn-link logout\" button_label=\""+cTranslations[2][iLanguageIdx]+"\" lspan=\"1\" fspan=\"1\">");

		print("<content target=\"_self\">");
		print("jsp/logout.jsp");
		print("</content>");
		print("</attr>");
		print("</menuset>");

		print("<topmenuset id=\"XAMMainMenu\">");
		// Exact role match via comma wrapping. A null role becomes ",null," and never matches, so
		// the admin buttons are hidden.
		if (",beheerder,".contains("," + getRole() + ",")) {
			print("<attr fieldtype=\"hard_url_button\" id=\"tax\" button_label=\""+cTranslations[3][iLanguageIdx]+"\" lspan=\"1\" fspan=\"1\" mode=\"top\" role=\"beheerder\" onclick=\""+resolve("%ON_CLICK%")+"\">");
			print("<content target=\"kpwindowb2\">");
			print("" + resolve("%DD_URL%") + "=admin.taxonomy&amp;P_NOFOCUS=1");
			print("</content>");
			print("</attr>");
		}
		if (",beheerder,".contains("," + getRole() + ",")) {
			print("<attr fieldtype=\"hard_url_button\" id=\"import\" button_label=\"import\" lspan=\"1\" fspan=\"1\" mode=\"top\" role=\"beheerder\" onclick=\""+resolve("%ON_CLICK%")+"\">");
			print("<content target=\"kpwindowb2\">");
			print("" + resolve("%DD_URL%") + "=admin.imp_exp&amp;P_NOFOCUS=1");
			print("</content>");
			print("</attr>");
		}
		/**
		 * print naar menubuttons context / navigatie
		 * 
		 */
		Loop lLoop51 = newLoop();
		lLoop51.setOver("nav");
		lLoop51.start();
		// Three link forms are used. A context without a URL opens the context type's dialog. A
		// context with a URL opens that URL with the context id. No context opens the URL with
		// only the nav id, and this last form is also used when the URL is empty.
		while (lLoop51.isTrue()) {
			if (!resolve("%CONTEXT_ID%").equals("")
					&& resolve("%URL%").isEmpty()) {

				print("<attr fieldtype=\"hard_url_button\" id=\"nav"
						+ resolve("%NAV_ID%") + "\" button_label=\"" + resolve("%LABEL%") + "\" lspan=\"1\" fspan=\"1\" mode=\"top\" onclick=\""+resolve("%ON_CLICK%")+"\">");

				print("<content target=\"kpwindowb2\">");
				print("" + resolve("%DD_URL%") + "=" + resolve("%DIALOG%")
						+ "&amp;P_CONTEXT_ID=" + resolve("%CONTEXT_ID%")
						+ "&amp;P_NAV_ID=" + resolve("%NAV_ID%") +"&amp;P_NOFOCUS=1");
				print("</content>");
				print("</attr>");

			} else {
				if (!resolve("%CONTEXT_ID%").equals("")
						&& !resolve("%URL%").isEmpty()) {

					print("<attr fieldtype=\"hard_url_button\" id=\"nav"
							+ resolve("%NAV_ID%") + "\" button_label=\""
							+ resolve("%LABEL%") + "\" lspan=\"1\" fspan=\"1\" mode=\"top\" onclick=\""+resolve("%ON_CLICK%")+"\">");
					print("<content target=\"kpwindowb2\">");
					print("" + resolve("%DD_URL%") + "=" + resolve("%URL%")
							+ "&amp;P_CONTEXT_ID=" + resolve("%CONTEXT_ID%")
							+ "&amp;P_NAV_ID=" + resolve("%NAV_ID%") +"&amp;P_NOFOCUS=1");
					print("</content>");
					print("</attr>");

				} else {
					print("<attr fieldtype=\"hard_url_button\" id=\"nav"
							+ resolve("%NAV_ID%") + "\" button_label=\""
							+ resolve("%LABEL%") + "\" lspan=\"1\" fspan=\"1\" mode=\"top\" onclick=\""+resolve("%ON_CLICK%")+"\">");
					print("<content target=\"kpwindowb2\">");
					print("" + resolve("%DD_URL%") + "=" + resolve("%URL%")
							+ "&amp;P_NAV_ID=" + resolve("%NAV_ID%")+"&amp;P_NOFOCUS=1");
					print("</content>");
					print("</attr>");
				}
			}
		}
		// Closes the loop over the "nav" rows before the top menu and the document are closed.
		lLoop51.finish();
		print("</topmenuset>");
		print("</diag>");
	}

	/**
	 * Nothing is printed or stored on submit; only the authorization and the language index are
	 * refreshed.
	 */
	protected void submitSection() {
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
	}

	/**
	 * Positions here line up with the columns of cTranslations. The null slot matches column 0,
	 * which holds the label key, and 1 and 2 hold the Dutch and English texts.
	 */
	private static final String[] cLanguages = { null, "nl", "en" };

	/**
	 * Each row is one label, indexed by a fixed row number in dialogSection: 0 for the logged-in
	 * prefix, 1 for change password, 2 for logout and 3 for the taxonomy button.
	 */
	private static final String[][] cTranslations = {
			{ "LoggedIn.lbl", "Ingelogd", "Logged in" },
			{ "changepassword.lbl", "wachtwoord wijzigen", "Change Password" },
			{ "logout.lbl", "uitloggen", "logout" },
			{ "mnuTaxonomy.lbl", "keuzelijsten", "Enumerations" }, };

}
