/*
 * Runs as an engine dialog that gates each of its load, display and submit sections on the
 * caller's active role, then picks a language index. The check compares the role against the
 * comma-separated "role" annotation and throws an authorization exception on a mismatch. Only the
 * display section produces output: a json element of resolved engine variables wrapping the last
 * processed instance value.
 */
package nl.evlavel.chyapp.chy.xam.json;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class latestinstance extends Dialog {
	private int iLanguageIdx; //0=default, 1=1st, 2=2nd, etc.
	private String iAuthRoles; // which roles does this dialog consider 'allowed'?

	private static Logger log4j = Log4jUtil.createLogger();

	/**
	 * Make sure we're never delivered in 'legacy mode'
	 */
	@Override
	protected void initialize() {
		setLegacyMode(false);
	}

	/**
	 * Load the initial section.
	 */
	@Override
	protected void loadSection() {
		// retrieve the authorized roles
		iAuthRoles = getAnnotation("role");
		// A missing "role" annotation skips the check, so any caller, even one without a role,
		// gets through.
		if (iAuthRoles != null) {
			// retrieve the active role
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			// Both strings are wrapped in commas so that only whole entries match: role "admin"
			// against "user,admin" tests ",user,admin," for ",admin,", which passes, while "adm"
			// fails.
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!((","+iAuthRoles+",").contains(","+lRole+","))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		// This runs only after authorization passes, and looks the index up in cLanguages.
		iLanguageIdx = getLanguageIdx(cLanguages);
	}

	/**
	 * Display the dialogue page as a section.
	 */
	@Override
	protected void dialogSection() {
		// retrieve the authorized roles
		iAuthRoles = getAnnotation("role");
		// The same role check is repeated here so that this entry point enforces it independently
		// of loadSection.
		if (iAuthRoles != null) {
			// retrieve the active role
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!((","+iAuthRoles+",").contains(","+lRole+","))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
		print("<json revision=\"$"+"Revision: 1.1 $\" name=\"\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
		print("<latestinstance>");
		// The resolved value is printed as is, with no escaping, between the tags.
		print("" + resolve("%LAST_PROCESSED_INSTANCE%") + "");
		print("</latestinstance>");
		print("</json>");
	}

	/**
	 * Submit the form data.
	 */
	@Override
	protected void submitSection() {
		// retrieve the authorized roles
		iAuthRoles = getAnnotation("role");
		// This is checked again on submit, so a posted form is also rejected for a wrong role.
		if (iAuthRoles != null) {
			// retrieve the active role
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if (!((","+iAuthRoles+",").contains(","+lRole+","))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		iLanguageIdx = getLanguageIdx(cLanguages);
	}

	/**
	 * Slot 0 is null for the default language, so "nl" is index 1 and "en" is index 2.
	 */
	private static final String [] cLanguages	= {null
			, "nl"
			, "en"
	};
	private static final String [][]cTranslations = {
	};
}
