/*
 * Acts as the landing dialog that decides which screens open next. loadSection reads the
 * reset_password flag for %THIS_USER_ID%. dialogSection then emits a forward to the
 * gen_changepassword overlay when that flag is "1"; otherwise it forwards to a top menu and a home
 * screen picked by role. All three sections repeat the same annotation-based role check, and
 * submitSection does nothing beyond it and the language lookup.
 */
package nl.evlavel.chyapp.chy;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class main extends Dialog {
	private int iLanguageIdx;
	private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();

	// Dialog initialization
	protected void initialize() {
		setLegacyMode(false);
	}

	// Dialog available translations
	private static final String[] cLanguages = { null, "nl", "en" };
	private static final String[][] cTranslations = {
	};

	// Dialog load section
	protected void loadSection() {
		// Load authorization
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if ((lRole == null) || lRole.equals(""))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			// This uses the same comma-wrapping test as gen_changepassword, so only whole entries
			// match: role "admin" matches "admin,sysadm", but "adm" does not.
			if (!(("," + iAuthRoles + ",").contains("," + lRole + ",")))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}

		// Detect language
		iLanguageIdx = getLanguageIdx(cLanguages);

		// Fetch info from DB
		Sql lResetSql = newSql();
		lResetSql.start();
		lResetSql.append("select reset_password\n");
		lResetSql.append("from gen_ug\n");
		// kp_util.sanatizenumber wraps the bound user id in the query. The selected reset_password
		// column is read later as %RESET_PASSWORD%.
		lResetSql.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		lResetSql.append("where ug_id = kp_util.sanatizenumber(?)\n");
		lResetSql.finish();
	}

	// Dialog hook for building the web form
	@SuppressWarnings("unused")
	protected void dialogSection() {
		// Load authorization
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if ((lRole == null) || lRole.equals(""))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			if (!(("," + iAuthRoles + ",").contains("," + lRole + ",")))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}

		// Detect language
		iLanguageIdx = getLanguageIdx(cLanguages);

		// Attribute Field Specification
		print( "<diag revision=\"$Revision: 1.8 $" + //
				"\" name=\"" + "EASE " + resolve("%APP_NAME%") + //
				"\" id=\"" + resolve("%cddid%") + //
				"\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + //
				"\" css=\"" + resolve("%%cmode%_CSS%") + //
				"\" user=\"" + resolve("%cusername%") + //
				"\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/" + //
				"\" sub_base=\"" + resolve("%DD_SUB_NAME%") + //
				"\" lang=\"" + resolve("%clanguage%") + //
				"\">");

		// Switch	
		print("<attrset>");
		// Only the exact string "1" forces the change-password overlay; any other value falls
		// through to the role menus.
		if (resolve("%RESET_PASSWORD%").equals("1")) {
			// Redirect to reset password screen
			print("<attr id=\"component_forward\" fieldtype=\"kpwindows\">");
			print("<content target=\"kpwindowoverlay\">");
			print("" + resolve("%DD_URL%") + "=gen_changepassword");
			print("</content>");
			print("</attr>");
		} else {
			// Redirect to applications screen
					// Switch to admin-menu
			if (",admin,sysadm,".contains("," + getRole() + ",")) {
				// The role is matched as a whole comma-delimited entry, so admin or sysadm get
				// this forward. It fills two targets: kpwindowbordertop gets the menu dialog with
				// cmode kpwindow_topbar, and kpwindowb2 gets the home dialog. &amp; is the escaped
				// ampersand inside the XML.
				print("<attr id=\"component_forward\" fieldtype=\"kpwindows\" role=\"admin,sysadm\">");
				print("<content target=\"kpwindowbordertop\">");
				print("" + resolve("%DD_URL%") + "=admin.menutop" + //
						"&amp;cmode=kpwindow_topbar");
				print("</content>");
				print("<content target=\"kpwindowb2\">");
				print("" + resolve("%DD_URL%") + "=admin.home");
				print("</content>");
				print("</attr>");
			}
			// Switch to user-menu
			if (",user,".contains("," + getRole() + ",")) {
				// This branch is checked independently of the admin branch, but no role string can
				// match both lists, so at most one forward is printed. A role in neither list
				// leaves the attrset empty, and a null role becomes ",null," and matches neither.
				print("<attr id=\"component_forward\" fieldtype=\"kpwindows\" role=\"user\">");
				print("<content target=\"kpwindowbordertop\">");
				print("" + resolve("%DD_URL%") + "=menutop" + //
						"&amp;cmode=kpwindow_topbar");
				print("</content>");
				print("<content target=\"kpwindowb2\">");
				print("" + resolve("%DD_URL%") + "=home");
				print("</content>");
				print("</attr>");
			}
		}
		print("</attrset>");

		// End attribute field specification
		print("</diag>");
	}

	// Dialog submit section
	@SuppressWarnings("unused")
	protected void submitSection() {
		// Load authorization
		iAuthRoles = getAnnotation("role");
		// submitSection only repeats the role check and the language detection.
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if ((lRole == null) || lRole.equals(""))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			if (!(("," + iAuthRoles + ",").contains("," + lRole + ",")))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}

		// Detect language
		iLanguageIdx = getLanguageIdx(cLanguages);
	}

}
