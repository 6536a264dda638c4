/*
 * Builds, shows and saves an add/edit/view form for one instance of a configurable data context.
 * loadSection runs Sql and Assign components in sequence to gather permissions, context ids,
 * question types, navigation buttons, questions, saved answers, labels and links. Each component
 * leaves its results as named dialog variables and result sets, read back through
 * resolve("%NAME%"). dialogSection prints the form as XML from the sets that loadSection names,
 * such as questions, nav_btns and instance_ids, so it relies on those being filled. submitSection
 * writes each posted FORM_F field into XAM_TMP_ANSWER, runs xam_process.process on save and ends
 * with a redirect. The three sections share iLanguageIdx and cTranslations for their captions.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.veltetra.cheyenne.ChyStorageProvider.CheyenneHelper;
import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Textfile;
import nl.zenvaro.util.Log4jUtil;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Each section opens with the same role check and language lookup. It then drives framework
 * components through a fixed newX(), start(), then append/assign/addParameters, then finish()
 * sequence.
 */
public class instance_addedit extends Dialog {

	/**
	 * Column index into each cTranslations row. Every section sets it from
	 * getLanguageIdx(cLanguages) before it reads any caption.
	 */
	private int iLanguageIdx;
	/**
	 * Comma-separated list of allowed roles, read from the "role" annotation at the start of each
	 * section. When the annotation is absent (null), no role check is made.
	 */
	private String iAuthRoles;
	
	/**
	 * Logger that records the current and required roles each time a role check runs.
	 */
	private static Logger log4j = Log4jUtil.createLogger();
	
	/**
	 * Only switches legacy mode off. Every other piece of state is built per section.
	 */
	protected void initialize() {
		setLegacyMode(false);
	}

	/**
	 * Gathers every variable and result set the form needs. Steps run strictly top to bottom,
	 * because later queries bind values (QT_*, ROLE_POS, P_SUBJECT_ID, CURR_SUBJECT_ID_S) that
	 * earlier steps produce. Nearly all of the work sits inside the single default branch of the
	 * database-type switch.
	 */
	protected void loadSection() {
		iAuthRoles = getAnnotation("role");
		// The match wraps both the list and the role in commas so that only whole entries count.
		// With roles "admin,editor", the role "editor" passes because ",admin,editor," contains
		// ",editor,". The role "edit" is rejected because ",edit," is not a substring.
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			// A null or empty role fails before the list is checked, so an annotated dialog never
			// opens without an active role.
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			else if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
		
		// Computed before any caption lookup. The add/edit suffixes and the cancel label further
		// down index cTranslations with it.
		iLanguageIdx = getLanguageIdx(cLanguages);
		Sql lSql1;
		Sql lSql2;
		Assign lAssign3;
		Assign lAssign4;
		Sql lSql5;
		Assign lAssign6;
		Assign lAssign7;
		Assign lAssign8;
		Assign lAssign10;
		Sql lSql11;
		Assign lAssign12;
		Sql lSql13;
		Assign lAssign14;
		Assign lAssign15;
		Sql lSql16;
		Sql lSql17;
		Sql lSql18;
		Sql lSql19;
		Sql lSql20;
		Sql lSql21;
		Sql lSql22;
		Sql lSql23;
		Sql lSql24;
		Sql lSql25;
		Sql lSql26;
		Sql lSql27;
		Sql lSql28;
		Sql lSql30;
		Assign lAssign31;
		Assign lAssign32;
		Assign lAssign33;
		Assign lAssign34;
		Assign lAssign35;
		Assign lAssign36;
		Assign lAssign37;
		Assign lAssign38;
		Assign lAssign39;
		Assign lAssign40;
		Assign lAssign41;
		Sql lSql42;
		Sql lSql43;
		Sql lSql44;
		Sql lSql45;
		Sql lSql46;
		Assign lAssign47;
		Assign lAssign48;
		Assign lAssign50;
		Assign lAssign51;
		Assign lAssign54;
		Sql lSql58;
		Sql lSql59;
		Assign lAssign60;
		Sql lSql61;
		Sql lSql63;
		Sql lSql64;
		Sql lSql65;
		Sql lSql66;
		Sql lSql67;
		Loop lSqlLoop312Loop;
		Textfile lTextfile66;
		Loop lLoop67;
		Sql lSql68;
		Loop lSqlLoop314Loop;
		Sql lSql69;
		Loop lLoop70;
		Sql lSql71;
		Loop lSqlLoop317Loop;
		Sql lSql72;
		Sql lSql73;
		Sql lSql74;
		Loop lLoop75;
		Assign lAssign76;
		Assign lAssign77;
		Sql lSql78;
		Sql lSql79;
		Sql lSql80;
		Loop lLoop83;
		Sql lSql81;
		CheyenneHelper lFileHelper82;
		Loop lLoop88;
		Sql lSql84;
		Sql lSql85;
		Sql lSql86;
		Sql lSql87;
		Sql lSql89;
		Loop lLoop90;
		Sql lSql91;
		Sql lSql92;
		Assign lAssign93;
		Assign lAssign94;
		Sql lSql95;
		Sql lSql96;
		Sql lSql97;
		Sql lSql99;
		Assign lAssign100;
		Assign lAssign101;
		Assign lAssign102;
		Assign lAssign103;
		Assign lAssign104;
		Assign lAssign105;
		Assign lAssign106;
		Assign lAssign107;
		Assign lAssign108;
		// Reads the navigation entry's add, view and edit context columns as S_ADD_CONTEXT,
		// S_VIEW_CONTEXT and S_EDIT_CONTEXT. The else branch below copies these into
		// P_ADD/P_EDIT/P_VIEW_CONTEXT_ID when no explicit edit context is passed. Deleted entries
		// (deleted != 0) yield no row.
		lSql1 = newSql();
		lSql1.start();
		lSql1.append("SELECT\n");
		lSql1.append("add_context s_add_context,\n");
		lSql1.append("view_context s_view_context,\n");
		lSql1.append("edit_context s_edit_context,\n");
		lSql1.append("address address_raw\n");
		lSql1.append("FROM\n");
		lSql1.append("xam_navigation n\n");
		lSql1.append("WHERE\n");
		// Each addParameters call comes just before the text that holds its ?, and the calls
		// follow the order of the ? marks in the finished statement. Keep the two in step when
		// editing any query in this class, or values bind to the wrong placeholders.
		lSql1.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE),
                            Sql.InOutType.IN);
		lSql1.append("n.nav_id = kp_util.sanatizenumber(?)\n");
		lSql1.append("AND n.deleted = 0\n");
		lSql1.finish();
		// Turns P_CONTEXT_ID and/or P_CONTEXT_CODE into three related ids. P_DATA_CONTEXT_ID
		// becomes the context for permission checks, and P_VIEW_CONTEXT_ID serves as the fallback
		// for P_CONTEXT_ID and for the add/edit/view context defaults.
		lSql2 = newSql();
		lSql2.start();
		lSql2.append("SELECT\n");
		lSql2.append("p_data_context_id,\n");
		lSql2.append("p_list_context_id,\n");
		lSql2.append("p_view_context_id\n");
		lSql2.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE),
                            Sql.InOutType.IN);
		lSql2.addParameters(resolve("%P_CONTEXT_CODE%", Dialog.ESCAPING.NONE),
                            Sql.InOutType.IN);
		lSql2.append("FROM xam_contexts.get_context_ids(kp_util.sanatizenumber(?), ?)\n");
		lSql2.finish();
		// When the caller gives only a context code, P_CONTEXT_ID is empty here and takes the view
		// context id that lSql2 just resolved. All later queries filter on P_CONTEXT_ID.
		if (resolve("%P_CONTEXT_ID%").equals("")) {
			lAssign3 = newAssign();
			lAssign3.start();
			lAssign3.assign("P_CONTEXT_ID", "" + resolve("%P_VIEW_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "");
			lAssign3.finish();
		}
		// Permissions are checked against the data context, not the context being displayed. P_SUB
		// is reassigned from its own value; dialogSection later compares it with "true".
		lAssign4 = newAssign();
		lAssign4.start();
		lAssign4.assign("P_AUTH_CONTEXT_ID", "" + resolve("%P_DATA_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "");
		lAssign4.assign("P_SUB", "" + resolve("%P_SUB%", Dialog.ESCAPING.NONE) + "");
		lAssign4.finish();
		// The switch has only a default branch, so every database type runs the same steps.
		switch (getDatabaseType()) {
			default :
				// Fetches the five permission flags for the current user, data context and
				// instance. They are read later as AUTH_CREATE, AUTH_READ, AUTH_UPDATE,
				// AUTH_INACTIVE and AUTH_DELETE, and the checks treat only the string "1" as
				// granted.
				lSql5 = newSql();
				lSql5.setId("getauth_l");
				lSql5.start();
				lSql5.append("SELECT\n");
				lSql5.append("auth_create,\n");
				lSql5.append("auth_read,\n");
				lSql5.append("auth_update,\n");
				lSql5.append("auth_inactive,\n");
				lSql5.append("auth_delete\n");
				lSql5.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE),
                                    Sql.InOutType.IN);
				lSql5.addParameters(resolve("%P_AUTH_CONTEXT_ID%", Dialog.ESCAPING.NONE),
                                    Sql.InOutType.IN);
				lSql5.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE),
                                    Sql.InOutType.IN);
				lSql5.append("FROM xam_contexts.get_permissions(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
				lSql5.finish();
				// setDefault supplies P_EDIT_CONTEXT_ID as the default for this S_EDIT_CONTEXT
				// assignment.
				lAssign6 = newAssign();
				lAssign6.setDefault("" + resolve("%P_EDIT_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "");
				lAssign6.start();
				lAssign6.assign("S_EDIT_CONTEXT", "" + resolve("%S_EDIT_CONTEXT%", Dialog.ESCAPING.NONE) + "");
				lAssign6.finish();
				// An explicit P_EDIT_CONTEXT_ID sets the add, edit and view contexts all to that
				// one id. Otherwise the three come from the navigation columns of lSql1, with
				// P_VIEW_CONTEXT_ID given as the default in both branches.
				if (!resolve("%P_EDIT_CONTEXT_ID%").isEmpty()) {
					lAssign7 = newAssign();
					lAssign7.setDefault("" + resolve("%P_VIEW_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "");
					lAssign7.start();
					lAssign7.assign("P_ADD_CONTEXT_ID", "" + resolve("%P_EDIT_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "");
					lAssign7.assign("P_EDIT_CONTEXT_ID", "" + resolve("%P_EDIT_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "");
					lAssign7.assign("P_VIEW_CONTEXT_ID", "" + resolve("%P_EDIT_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "");
					lAssign7.finish();
				}
				else {
					lAssign8 = newAssign();
					lAssign8.setDefault("" + resolve("%P_VIEW_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "");
					lAssign8.start();
					lAssign8.assign("P_ADD_CONTEXT_ID", "" + resolve("%S_ADD_CONTEXT%", Dialog.ESCAPING.NONE) + "");
					lAssign8.assign("P_EDIT_CONTEXT_ID", "" + resolve("%S_EDIT_CONTEXT%", Dialog.ESCAPING.NONE) + "");
					lAssign8.assign("P_VIEW_CONTEXT_ID", "" + resolve("%S_VIEW_CONTEXT%", Dialog.ESCAPING.NONE) + "");
					lAssign8.finish();
				}
				// P_ACTION gets "edit" as its default, so a request without an action goes through
				// the edit permission check below. lAssign10 is reused for the LOCK_LIB /
				// LOCK_USERMANAGEMENT assignment, which defaults to "true".
				lAssign10 = newAssign();
				lAssign10.setDefault("edit");
				lAssign10.start();
				lAssign10.assign("P_ACTION", "" + resolve("%P_ACTION%", Dialog.ESCAPING.NONE) + "");
				lAssign10.finish();
				lAssign10 = newAssign();
				lAssign10.setDefault("true");
				lAssign10.start();
				lAssign10.assign("LOCK_LIB", "" + resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE) + "");
				lAssign10.assign("LOCK_USERMANAGEMENT", "" + resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE) + "");
				lAssign10.finish();
				// Java binds && tighter than ||, so this reads: (read-only AND AUTH_READ=1) OR
				// (not read-only AND ((add AND AUTH_CREATE=1) OR (edit AND AUTH_UPDATE=1))). For
				// example, P_READONLY absent, P_ACTION "add" and AUTH_CREATE "0" fails, and
				// dialogSection repeats this test to print the not-authorised message. Any action
				// other than add or edit always fails unless the request is read-only.
				if (resolve("%P_READONLY%").equals("true") && "1".equals(resolve("%AUTH_READ%")) || !resolve("%P_READONLY%").equals("true") && (resolve("%P_ACTION%").equals("add") && "1".equals(resolve("%AUTH_CREATE%")) || resolve("%P_ACTION%").equals("edit") && "1".equals(resolve("%AUTH_UPDATE%")))) {
					// Loads the instance row. Its SUBJECT_ID becomes P_SUBJECT_ID, and
					// P_INSTANCE_ID is then replaced by the INSTANCE_ID column this query returns.
					lSql11 = newSql();
					lSql11.start();
					lSql11.append("select\n");
					lSql11.append("instance_id,\n");
					lSql11.append("subject_id,\n");
					lSql11.append("parent_id\n");
					lSql11.append("from xam_instance\n");
					lSql11.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE),
                                         Sql.InOutType.IN);
					lSql11.append("where instance_id = kp_util.sanatizenumber(?)\n");
					lSql11.finish();
					lAssign12 = newAssign();
					lAssign12.start();
					lAssign12.assign("P_SUBJECT_ID", "" + resolve("%SUBJECT_ID%", Dialog.ESCAPING.NONE) + "");
					lAssign12.finish();
					// Lists the instance and every ancestor in its parent_path whose context has a
					// context_code. dialogSection prints each pair as a hidden ctx_<code> field
					// holding that instance id.
					lSql13 = newSql();
					lSql13.setId("instance_ids");
					lSql13.start();
					lSql13.append("select\n");
					lSql13.append("c.context_code ids_context_code,\n");
					lSql13.append("p.instance_id ids_instance_id\n");
					lSql13.append("from xam_instance p\n");
					lSql13.append("join xam_context c on c.context_id = p.context_id and c.context_code is not null\n");
					lSql13.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE),
                                         Sql.InOutType.IN);
					lSql13.append("join xam_instance i on (p.instance_id = any(i.parent_path) or p.instance_id = i.instance_id) and i.instance_id = kp_util.sanatizenumber(?)\n");
					lSql13.finish();
					lAssign14 = newAssign();
					lAssign14.start();
					lAssign14.assign("P_INSTANCE_ID", "" + resolve("%INSTANCE_ID%", Dialog.ESCAPING.NONE) + "");
					lAssign14.finish();
				}
				// Sets LCK_XAM_SAVE to "true", which becomes the first part of the save button's
				// lock attribute. The other values are copied onto themselves so that they are set
				// before the question loading below.
				lAssign15 = newAssign();
				lAssign15.start();
				lAssign15.assign("P_CONTEXT_ID", "" + resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "");
				lAssign15.assign("LCK_XAM_SAVE", "true");
				lAssign15.assign("FEEDBACK_ERROR", "" + resolve("%FEEDBACK_ERROR%", Dialog.ESCAPING.NONE) + "");
				lAssign15.assign("FEEDBACK_OK", "" + resolve("%FEEDBACK_OK%", Dialog.ESCAPING.NONE) + "");
				lAssign15.assign("P_HISTORY", "" + resolve("%P_HISTORY%", Dialog.ESCAPING.NONE) + "");
				lAssign15.assign("LCK_NEXT", "" + resolve("%LCK_NEXT%", Dialog.ESCAPING.NONE) + "");
				lAssign15.assign("P_HANDLE_TASK_ID", "" + resolve("%P_HANDLE_TASK_ID%", Dialog.ESCAPING.NONE) + "");
				lAssign15.finish();
				// Each of these single-row lookups stores one QT_* variable holding the numeric id
				// for a question type name. Later branches compare QUESTIONTYPE_ID against these
				// variables rather than against literal ids. All of them share the id
				// "questiontypes_l".
				lSql16 = newSql();
				lSql16.setId("questiontypes_l");
				lSql16.start();
				lSql16.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
				lSql16.finish();
				lSql17 = newSql();
				lSql17.setId("questiontypes_l");
				lSql17.start();
				lSql17.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
				lSql17.finish();
				lSql18 = newSql();
				lSql18.setId("questiontypes_l");
				lSql18.start();
				lSql18.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
				lSql18.finish();
				lSql19 = newSql();
				lSql19.setId("questiontypes_l");
				lSql19.start();
				lSql19.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
				lSql19.finish();
				lSql20 = newSql();
				lSql20.setId("questiontypes_l");
				lSql20.start();
				lSql20.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
				lSql20.finish();
				lSql21 = newSql();
				lSql21.setId("questiontypes_l");
				lSql21.start();
				lSql21.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
				lSql21.finish();
				lSql22 = newSql();
				lSql22.setId("questiontypes_l");
				lSql22.start();
				lSql22.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
				lSql22.finish();
				lSql23 = newSql();
				lSql23.setId("questiontypes_l");
				lSql23.start();
				lSql23.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
				lSql23.finish();
				lSql24 = newSql();
				lSql24.setId("questiontypes_l");
				lSql24.start();
				lSql24.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
				lSql24.finish();
				lSql25 = newSql();
				lSql25.setId("questiontypes_l");
				lSql25.start();
				lSql25.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
				lSql25.finish();
				lSql26 = newSql();
				lSql26.setId("questiontypes_l");
				lSql26.start();
				lSql26.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
				lSql26.finish();
				lSql27 = newSql();
				lSql27.setId("questiontypes_l");
				lSql27.start();
				lSql27.append("SELECT QUESTIONTYPE_ID  \"QT_AUTONUMBER\"\t\t  FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'autonumber'\n");
				lSql27.finish();
				lSql28 = newSql();
				lSql28.setId("questiontypes_l");
				lSql28.start();
				// QT_FILE is looked up under the type name 'file_q', not 'file'.
				lSql28.append("SELECT QUESTIONTYPE_ID  \"QT_FILE\"\t\t      FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'file_q'\n");
				lSql28.finish();
				// Collects child BUTTON/OVBUTTON entries of P_NAV_ID in nav_order. The label uses
				// the language row when one exists (nvl), and the target is kpwindowoverlay for
				// OVBUTTON, else kpwindowb2. {THIS_MEDEWERKER_ID} in the url is replaced. && is
				// the array-overlap test: with THIS_GROUP_ID "3,7", a button with roles {7,9} is
				// kept and one with {2} is dropped.
				lSql30 = newSql();
				lSql30.setId("nav_btns");
				lSql30.start();
				lSql30.append("select n.nav_id,\n");
				lSql30.append("nvl(nl.label,n.label) \"label\",\n");
				lSql30.append("n.context_id,\n");
				lSql30.addParameters(resolve("%THIS_MEDEWERKER_ID%", Dialog.ESCAPING.NONE),
                                     Sql.InOutType.IN);
				lSql30.append("replace(n.url,'{THIS_MEDEWERKER_ID}',?) url,\n");
				lSql30.append("ct.dialog,\n");
				lSql30.append("decode(n.type,'OVBUTTON','kpwindowoverlay','kpwindowb2') diag_target\n");
				lSql30.append("from xam_navigation n\n");
				lSql30.append("left outer join xam_context c on c.context_id=n.context_id\n");
				lSql30.append("left outer join xam_contexttype ct on c.contexttype_id=ct.contexttype_id\n");
				lSql30.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE),
                                     Sql.InOutType.IN);
				lSql30.append("left join xam_navigation_lang nl on nl.nav_id=n.nav_id and nl.lang=?\n");
				lSql30.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE),
                                     Sql.InOutType.IN);
				lSql30.append("where n.parent_id = kp_util.sanatizenumber(?) and n.type in ('BUTTON','OVBUTTON')\n");
				lSql30.addParameters(resolve("%THIS_GROUP_ID%", Dialog.ESCAPING.NONE),
                                     Sql.InOutType.IN);
				lSql30.append("and n.roles && (regexp_split_to_array(?, ',')::numeric[])\n");
				lSql30.append("order by n.nav_order\n");
				lSql30.finish();
				// In overlay mode all five default link targets are forced to kpwindowoverlay.
				// Otherwise each keeps its current value unless an OVERWRITE_ variant supplies
				// another, since the current value is set as the default.
				if (resolve("%cmode%").contains("overlay")) {
					lAssign31 = newAssign();
					lAssign31.start();
					lAssign31.assign("DEFAULT_TARGET_TOPCONTROLS", "kpwindowoverlay");
					lAssign31.finish();
					lAssign32 = newAssign();
					lAssign32.start();
					lAssign32.assign("DEFAULT_TARGET_DIAGCONTROLS", "kpwindowoverlay");
					lAssign32.finish();
					lAssign33 = newAssign();
					lAssign33.start();
					lAssign33.assign("DEFAULT_TARGET_LISTLINKS", "kpwindowoverlay");
					lAssign33.finish();
					lAssign34 = newAssign();
					lAssign34.start();
					lAssign34.assign("DEFAULT_TARGET_LISTCONTROLS", "kpwindowoverlay");
					lAssign34.finish();
					lAssign35 = newAssign();
					lAssign35.start();
					lAssign35.assign("DEFAULT_TARGET_MOREBUTTONS", "kpwindowoverlay");
					lAssign35.finish();
				}
				else {
					lAssign36 = newAssign();
					lAssign36.setDefault("" + resolve("%DEFAULT_TARGET_TOPCONTROLS%", Dialog.ESCAPING.NONE) + "");
					lAssign36.start();
					lAssign36.assign("DEFAULT_TARGET_TOPCONTROLS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_TOPCONTROLS%", Dialog.ESCAPING.NONE) + "");
					lAssign36.finish();
					lAssign37 = newAssign();
					lAssign37.setDefault("" + resolve("%DEFAULT_TARGET_DIAGCONTROLS%", Dialog.ESCAPING.NONE) + "");
					lAssign37.start();
					lAssign37.assign("DEFAULT_TARGET_DIAGCONTROLS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_DIAGCONTROLS%", Dialog.ESCAPING.NONE) + "");
					lAssign37.finish();
					lAssign38 = newAssign();
					lAssign38.setDefault("" + resolve("%DEFAULT_TARGET_LISTLINKS%", Dialog.ESCAPING.NONE) + "");
					lAssign38.start();
					lAssign38.assign("DEFAULT_TARGET_LISTLINKS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_LISTLINKS%", Dialog.ESCAPING.NONE) + "");
					lAssign38.finish();
					lAssign39 = newAssign();
					lAssign39.setDefault("" + resolve("%DEFAULT_TARGET_LISTCONTROLS%", Dialog.ESCAPING.NONE) + "");
					lAssign39.start();
					lAssign39.assign("DEFAULT_TARGET_LISTCONTROLS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_LISTCONTROLS%", Dialog.ESCAPING.NONE) + "");
					lAssign39.finish();
					lAssign40 = newAssign();
					lAssign40.setDefault("" + resolve("%DEFAULT_TARGET_MOREBUTTONS%", Dialog.ESCAPING.NONE) + "");
					lAssign40.start();
					lAssign40.assign("DEFAULT_TARGET_MOREBUTTONS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_MOREBUTTONS%", Dialog.ESCAPING.NONE) + "");
					lAssign40.finish();
				}
				lAssign41 = newAssign();
				lAssign41.start();
				lAssign41.assign("P_TRX_ID", "" + resolve("%P_TRX_ID%", Dialog.ESCAPING.NONE) + "");
				lAssign41.finish();
				// A new record (no instance id) gets ROOT_CONTEXT_ID only when the data context is
				// top level (parent_id = -1). An existing instance instead gets
				// P_INSTANCE_DELETED, the result of the deleted = 1 comparison, which
				// dialogSection passes on as instance_deleted.
				if (resolve("%P_INSTANCE_ID%").equals("")) {
					lSql42 = newSql();
					lSql42.start();
					lSql42.append("select c.context_id ROOT_CONTEXT_ID\n");
					lSql42.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE),
                                         Sql.InOutType.IN);
					lSql42.append("from xam_contexts.get_context_ids(kp_util.sanatizenumber(?),null) ci\n");
					lSql42.append("join xam_context c on ci.p_data_context_id=c.context_id and parent_id=-1\n");
					lSql42.finish();
				}
				else {
					lSql43 = newSql();
					lSql43.start();
					lSql43.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE),
                                         Sql.InOutType.IN);
					lSql43.append("select DELETED = 1::numeric as P_INSTANCE_DELETED from xam_instance where instance_id = kp_util.sanatizenumber(?)\n");
					lSql43.finish();
				}
				// Decides whether to forward to another dialog, unless P_NOREDIR is "true". The
				// cddid checks stop a forward to the dialog already shown: a VIEW context type
				// with a cddid containing "addedit" sets no ADDEDIT redirect.
				if (!resolve("%P_NOREDIR%").equals("true")) {
					lSql44 = newSql();
					lSql44.start();
					lSql44.append("select\n");
					lSql44.append("c.view_attribute\n");
					lSql44.append("from xam_context c\n");
					lSql44.addParameters(resolve("%P_DATA_CONTEXT_ID%", Dialog.ESCAPING.NONE),
                                         Sql.InOutType.IN);
					lSql44.append("where c.context_id = kp_util.sanatizenumber(?)\n");
					lSql44.finish();
					lSql45 = newSql();
					lSql45.start();
					lSql45.append("select\n");
					lSql45.append("ct.contexttype_name contexttype\n");
					lSql45.append("from xam_context c\n");
					lSql45.append("join xam_contexttype ct on ct.contexttype_id = c.contexttype_id\n");
					lSql45.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE),
                                         Sql.InOutType.IN);
					lSql45.append("where c.context_id = kp_util.sanatizenumber(?)\n");
					lSql45.finish();
					// With a view attribute configured, the instance's answer to that question
					// names a context. That context's type is checked first, and only then the
					// type of P_CONTEXT_ID (contexttype), so the per-instance answer takes
					// precedence.
					if (!resolve("%view_attribute%").equals("")) {
						lSql46 = newSql();
						lSql46.start();
						lSql46.append("select\n");
						lSql46.append("ia.answer_number instance_view_context, ct.contexttype_name\n");
						lSql46.append("from xam_intake_answer_actual ia\n");
						lSql46.append("join xam_context c on c.context_id = ia.answer_number\n");
						lSql46.append("join xam_contexttype ct on ct.contexttype_id = c.contexttype_id\n");
						lSql46.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql46.append("where instance_id = kp_util.sanatizenumber(?)\n");
						lSql46.addParameters(resolve("%view_attribute%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql46.append("and question_id = kp_util.sanatizenumber(?)\n");
						lSql46.finish();
						if (resolve("%contexttype_name%").equals("LISTVIEW") && !resolve("%cddid%").contains("listview")) {
							lAssign47 = newAssign();
							lAssign47.start();
							lAssign47.assign("P_CONTEXT_REDIR", "LISTVIEW");
							lAssign47.finish();
						}
						else if (resolve("%contexttype_name%").equals("VIEW") && !resolve("%cddid%").contains("addedit")) {
							lAssign48 = newAssign();
							lAssign48.start();
							lAssign48.assign("P_CONTEXT_REDIR", "ADDEDIT");
							lAssign48.finish();
						}
						else if (resolve("%contexttype%").equals("LISTVIEW") && !resolve("%cddid%").contains("listview")) {
							lAssign50 = newAssign();
							lAssign50.start();
							lAssign50.assign("P_CONTEXT_REDIR", "LISTVIEW");
							lAssign50.finish();
						}
						// An answered view attribute also replaces P_CONTEXT_ID. The layout and
						// question queries below therefore load that context instead of the
						// requested one.
						if (!resolve("%instance_view_context%").equals("")) {
							lAssign51 = newAssign();
							lAssign51.start();
							lAssign51.assign("P_CONTEXT_ID", "" + resolve("%instance_view_context%", Dialog.ESCAPING.NONE) + "");
							lAssign51.finish();
						}
					}
					else {
						if (resolve("%contexttype%").equals("LISTVIEW") && !resolve("%cddid%").contains("listview")) {
							lAssign54 = newAssign();
							lAssign54.start();
							lAssign54.assign("P_CONTEXT_REDIR", "LISTVIEW");
							lAssign54.finish();
						}
					}
				}
				// Questions, answers and events load only when no redirect was chosen. With a
				// redirect, dialogSection prints just a forward and needs none of this.
				if (resolve("%P_CONTEXT_REDIR%").equals("")) {
					lSql58 = newSql();
					lSql58.setId("stmt_10");
					lSql58.start();
					lSql58.append("SELECT\n");
					lSql58.append("layout, context_code, context_id, context_name\n");
					lSql58.append("FROM xam_context\n");
					lSql58.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE),
                                         Sql.InOutType.IN);
					lSql58.append("where context_id = kp_util.sanatizenumber(?)\n");
					lSql58.finish();
					// Requires either an existing instance or a top-level context (ROOT_CONTEXT_ID
					// from lSql42). For a new record in a child context the question sets stay
					// unfilled and the form shows no questions.
					if (!resolve("%P_INSTANCE_ID%").equals("") || !resolve("%ROOT_CONTEXT_ID%").equals("")) {
						lSql59 = newSql();
						lSql59.setId("stmt_10");
						lSql59.start();
						lSql59.append("/*Haal huidige gebruiker*/\n");
						lSql59.append("SELECT\n");
						lSql59.append("SUBJECT_ID CURR_SUBJECT_ID_S\n");
						lSql59.append("FROM XAM_SUBJECT_USER\n");
						// Finds the subject linked to the logged-in user name. That id becomes
						// CURR_SUBJECT_ID_S, used for the role position, the draft intake lookup
						// and the hidden CURR_SUBJECT_ID_F field.
						lSql59.addParameters(resolve("%cusername%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql59.append("WHERE SUBJECT_DESCRIPTION = ?\n");
						lSql59.finish();
						lAssign60 = newAssign();
						lAssign60.start();
						lAssign60.assign("CURR_SUBJECT_ID_S", "" + resolve("%CURR_SUBJECT_ID_S%", Dialog.ESCAPING.NONE) + "");
						lAssign60.finish();
						lAssign60 = newAssign();
						lAssign60.start();
						lAssign60.assign("NEXTURL", "" + resolve("%NEXTURL%", Dialog.ESCAPING.NONE) + "");
						lAssign60.finish();
						// A non-empty P_SUBJECT_ID_S overrides the subject loaded from the
						// instance, with the current user's subject given as the default.
						if (!resolve("%P_SUBJECT_ID_S%").equals("")) {
							lAssign60 = newAssign();
							lAssign60.setDefault("" + resolve("%CURR_SUBJECT_ID_S%", Dialog.ESCAPING.NONE) + "");
							lAssign60.start();
							lAssign60.assign("P_SUBJECT_ID", "" + resolve("%P_SUBJECT_ID_S%", Dialog.ESCAPING.NONE) + "");
							lAssign60.finish();
						}
						if (!resolve("%SEQUENCE_ID_S%").equals("")) {
							lAssign60 = newAssign();
							lAssign60.start();
							lAssign60.assign("SEQUENCE_ID", "" + resolve("%SEQUENCE_ID_S%", Dialog.ESCAPING.NONE) + "");
							lAssign60.finish();
						}
						// ROLE_POS is the bit position used in every RIGHTS_* mask test of the
						// questions query. It depends on the role of the current subject towards
						// P_SUBJECT_ID, so P_SUBJECT_ID must be final before this runs.
						lSql61 = newSql();
						lSql61.setId("roleposition");
						lSql61.start();
						lSql61.append("SELECT\n");
						lSql61.append("P.POSITION \"ROLE_POS\"\n");
						lSql61.append("FROM XAM_ROLE_POSITION P\n");
						lSql61.addParameters(resolve("%CURR_SUBJECT_ID_S%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql61.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql61.append("WHERE P.ROLE_ID = XAM_GET_ROLE_ID(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
						lSql61.finish();
						// ROLE_POS gets "0" as its default when no role position row exists, and
						// P_ROW_ID gets "N0". P_ROW_ID prefixes the field ids of questions whose
						// context has no instance yet.
						lAssign60 = newAssign();
						lAssign60.setDefault("0");
						lAssign60.start();
						lAssign60.assign("ROLE_POS", "" + resolve("%ROLE_POS%", Dialog.ESCAPING.NONE) + "");
						lAssign60.finish();
						lAssign60 = newAssign();
						lAssign60.setDefault("N0");
						lAssign60.start();
						lAssign60.assign("P_ROW_ID", "" + resolve("%P_ROW_ID%", Dialog.ESCAPING.NONE) + "");
						lAssign60.finish();
						// Q_INSTANCE_ID is the instance id, or P_ROW_ID + "_" + context id when
						// none exists (e.g. "N0_42"). Each target in the comma list gets the same
						// prefix: with prefix "123" and dst "5,6", replace yields "123-5,123-6".
						// That matches the "<prefix>-<question>" field ids printed for items.
						// P_ROW_ID is bound three times because it appears in three placeholders.
						lSql63 = newSql();
						lSql63.setId("events");
						lSql63.start();
						lSql63.append("select\n");
						lSql63.append("cqe.question_id event_question_id,\n");
						lSql63.addParameters(resolve("%P_ROW_ID%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql63.append("nvl(to_char(i.instance_id), ? || '_' || c.context_id) Q_INSTANCE_ID,\n");
						lSql63.append("cqe.answer event_answer,\n");
						lSql63.append("cqe.action\tevent_action,\n");
						lSql63.addParameters(resolve("%P_ROW_ID%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql63.addParameters(resolve("%P_ROW_ID%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql63.append("nvl(to_char(i.instance_id), ? || '_' || c.context_id) || '-' || replace(cqe.dst_question_id, ',', ',' || nvl(to_char(i.instance_id), ? || '_' || c.context_id) || '-') event_dst_question_ids\n");
						lSql63.append("from xam_context_question_event cqe\n");
						lSql63.append("join xam_context_question cq on cq.question_id = cqe.question_id\n");
						lSql63.append("join xam_contexts.context_list(null) c on c.context_id = cq.context_id and c.contexttype_id =xam_contexts.datatype()\n");
						lSql63.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql63.append("left join xam_instances.get_instance_path_as_table(kp_util.sanatizenumber(?)) i on i.context_id = c.context_id\n");
						lSql63.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql63.append("where cqe.context_id = kp_util.sanatizenumber(?)\n");
						lSql63.finish();
						// When the form is opened for a task, the task is marked as opened before
						// the questions load.
						if (!resolve("%P_TASK_ID%").equals("")) {
							lSql64 = newSql();
							lSql64.start();
							lSql64.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE),
                                                 Sql.InOutType.IN);
							lSql64.append("SELECT p_result FROM xam_sequences.mark_task_opened(kp_util.sanatizenumber(?))\n");
							lSql64.finish();
						}
						// Main question set, one row per visible question of P_CONTEXT_ID, ordered
						// by DISPLAY_ORDER then SET_ORDER. Question text for the DynamicLabel type
						// is expanded with the subject and task. Columns are renamed to the
						// QUESTION_* names that the dialog's item element reads.
						lSql65 = newSql();
						lSql65.setId("questions");
						lSql65.start();
						lSql65.append("select\n");
						lSql65.append("/*First part get from information*/\n");
						lSql65.append("mq.QUESTION_ID,\n");
						lSql65.addParameters(resolve("%P_ROW_ID%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql65.append("nvl(to_char(i.instance_id), ? || '_' || c.context_id) Q_INSTANCE_ID,\n");
						lSql65.append("mq.QUESTIONTYPE_ID,\n");
						lSql65.append("mq.MULTIPLE QUESTION_MULTIPLE,\n");
						lSql65.append("mq.SET_ID,\n");
						lSql65.append("case when mq.QUNIQUE=1 then 'true' else 'false' end qunique,\n");
						lSql65.append("CASE\n");
						lSql65.addParameters(resolve("%QT_DYNAMICLABEL%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql65.append("WHEN mq.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) then\n");
						lSql65.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql65.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql65.append("XAM_GETDYNAMICLABEL(mq.QUESTION_TEXT, kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
						lSql65.append("else\n");
						lSql65.append("mq.QUESTION_TEXT END \"QUESTION_TEXT\",\n");
						lSql65.append("/*Second general display*/\n");
						// Rights columns are bit masks tested with 2^(ROLE_POS-1). With ROLE_POS 3
						// the mask is 4, so RIGHTS_VIEW 5 (binary 101) shows help text and display
						// type, while RIGHTS_VIEW 3 (binary 011) gives '' help and 'hidden'
						// display.
						lSql65.addParameters(resolve("%ROLE_POS%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql65.append("case when bitand(cast(mq.RIGHTS_VIEW as bigint),cast(power(2,kp_util.sanatizenumber(?) -1) as bigint)) = 0 then '' else mq.QUESTION_HELP end \"QUESTION_HELP\",\n");
						lSql65.addParameters(resolve("%ROLE_POS%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql65.append("case when bitand(cast(mq.RIGHTS_VIEW as bigint),cast(power(2,kp_util.sanatizenumber(?) -1) as bigint)) = 0 then 'hidden' else d.DISPLAYTYPE_CODE end \"QUESTION_DISPLAY\",\n");
						lSql65.append("d.DISPLAYTYPE_MULTISELECT \"QUESTION_MULTISELECT\",\n");
						lSql65.append("d.DISPLAYTYPE_MAXLENGTH \"QUESTION_MAXLENGTH\",\n");
						// QUESTION_FORMAT is the validate string, and the first matching WHEN
						// wins. A mandatory autonumber gives 'required', a mandatory date_picker
						// without a format gives 'date;required', and a format ending in '|bok'
						// loses that suffix.
						lSql65.append("case\n");
						lSql65.addParameters(resolve("%QT_AUTONUMBER%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql65.append("when mq.questiontype_id = kp_util.sanatizenumber(?) and  mq.MANDATORY=1 then 'required'\n");
						lSql65.addParameters(resolve("%QT_AUTONUMBER%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql65.append("when mq.questiontype_id = kp_util.sanatizenumber(?) and  mq.MANDATORY=0 then ''\n");
						lSql65.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT like '%|bok' then\n");
						lSql65.append("replace(d.DISPLAYTYPE_FORMAT, '|bok', '')\n");
						lSql65.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE like 'checkbox%' then 'required'\n");
						lSql65.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE like 'radio%' then 'required'\n");
						lSql65.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE = 'date_picker' then 'date;required'\n");
						lSql65.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE = 'popup' then 'required'\n");
						lSql65.append("when mq.MANDATORY=0 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE = 'date_picker' then 'date'\n");
						// A mandatory question whose format lacks 'required' gets it appended:
						// format 'email' becomes 'email;required', and a null format becomes
						// 'required'. A format already containing 'required' falls through to the
						// else and is kept as it is.
						lSql65.append("when mq.MANDATORY=1 and (instr(d.displaytype_format,'required') is null or instr(d.displaytype_format,'required') = 0) then nvl(d.DISPLAYTYPE_FORMAT|| ';','') || 'required'\n");
						lSql65.append("when mq.MANDATORY=0 and d.DISPLAYTYPE_FORMAT is null then\n");
						lSql65.append("''\n");
						lSql65.append("else\n");
						lSql65.append("d.DISPLAYTYPE_FORMAT\n");
						lSql65.append("end \"QUESTION_FORMAT\",\n");
						lSql65.append("case when mq.MANDATORY=1 then 'true' else 'false' end question_required,\n");
						lSql65.append("d.DISPLAYTYPE_ROWS \"QUESTION_ROWS\",\n");
						lSql65.append("d.DISPLAYTYPE_COLS \"QUESTION_COLS\",\n");
						lSql65.append("case when d.DISPLAYTYPE_LINEBREAK = 1 then 'true' else 'false' end QUESTION_LINEBREAK,\n");
						// A question is read-only when the role has neither the create nor the
						// edit bit, or when it is an autonumber, whose value comes from
						// xam_intakes.getautonumber in DEFAULT_VALUE.
						lSql65.append("CASE\n");
						lSql65.addParameters(resolve("%ROLE_POS%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql65.append("WHEN bitand(cast(mq.RIGHTS_CREATE as bigint),cast(power(2,kp_util.sanatizenumber(?) -1) as bigint)) = 0 AND\n");
						lSql65.addParameters(resolve("%ROLE_POS%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql65.append("bitand(cast(mq.RIGHTS_EDIT as bigint),cast(power(2,kp_util.sanatizenumber(?) -1) as bigint)) = 0 then\n");
						lSql65.append("'true'\n");
						lSql65.addParameters(resolve("%QT_AUTONUMBER%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql65.append("WHEN mq.questiontype_id = kp_util.sanatizenumber(?) then 'true'\n");
						lSql65.append("else\n");
						lSql65.append("'false'\n");
						lSql65.append("END \"READONLY\",\n");
						lSql65.append("/*Third part additional display*/\n");
						// Autonumber questions get their generated value with {USER_ID} and
						// {SUBJECT_ID} filled in. Every other question gets GETDEFAULTVALUE's
						// result with each '#' turned into '%'.
						lSql65.append("CASE\n");
						lSql65.addParameters(resolve("%QT_AUTONUMBER%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql65.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql65.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql65.append("when mq.questiontype_id = kp_util.sanatizenumber(?) then xam_intakes.getautonumber(replace(replace(d.DISPLAYTYPE_FORMAT,'{USER_ID}',?),'{SUBJECT_ID}',?))\n");
						lSql65.append("ELSE\n");
						lSql65.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql65.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql65.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql65.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql65.append("replace(xam_intakes.GETDEFAULTVALUE(mq.DEFAULT_VALUE,kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),kp_util.sanatizenumber(?)), '#', '%')\n");
						lSql65.append("END \"DEFAULT_VALUE\",\n");
						// Comment questions span two label columns (QUESTION_LSPAN 2), all others
						// one.
						lSql65.addParameters(resolve("%QT_COMMENT%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql65.append("case when mq.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) then 2 else 1 end \"QUESTION_LSPAN\" ,\n");
						lSql65.append("t.tag\n");
						lSql65.append("from\n");
						// These five values bind, in order, to the five placeholders of
						// context_questions in the FROM clause. The clause itself is appended
						// after them.
						lSql65.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql65.addParameters(resolve("%P_INTAKE_ID%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql65.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql65.addParameters(resolve("%CURR_SUBJECT_ID_S%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql65.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql65.append("xam_displaytype d,xam_intakes.context_questions(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),?) mq\n");
						lSql65.append("join xam_context_question cd on cd.question_id = mq.question_id and exists(select 1 from xam_context cc where cc.context_id=cd.context_id and cc.contexttype_id=xam_contexts.datatype())\n");
						lSql65.append("join xam_contexts.context_list(null) c on c.context_id = cd.context_id and c.contexttype_id =xam_contexts.datatype()\n");
						lSql65.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql65.append("left join xam_instances.get_instance_path_as_table(kp_util.sanatizenumber(?)) i on i.context_id = c.context_id\n");
						lSql65.append("left join xam_tag t on t.tag_id = cd.tag_id\n");
						lSql65.append("where mq.displaytype_id = d.DISPLAYTYPE_ID\n");
						// Rows the role cannot view are removed here, so hidden questions never
						// reach the questions set. The 'hidden' branch of QUESTION_DISPLAY above
						// therefore never applies to a row that is returned.
						lSql65.addParameters(resolve("%ROLE_POS%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql65.append("AND bitand(cast(mq.RIGHTS_VIEW as bigint),cast(power(2,kp_util.sanatizenumber(?) -1) as bigint)) != 0\n");
						lSql65.append("ORDER BY mq.DISPLAY_ORDER, mq.SET_ORDER NULLS FIRST\n");
						lSql65.finish();
						// Picks the newest intake with dirty_flag -1 for this subject and context,
						// filled in by the current subject (limit 1 after intake_date desc). A
						// found TMP_INTAKE_ID makes the answer loop below read answers from that
						// intake.
						lSql66 = newSql();
						lSql66.start();
						lSql66.append("select\n");
						lSql66.append("intake_id TMP_INTAKE_ID\n");
						lSql66.append("from xam_intake\n");
						lSql66.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql66.append("where subject_id = kp_util.sanatizenumber(?)\n");
						lSql66.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql66.append("and context_id = kp_util.sanatizenumber(?)\n");
						lSql66.append("and dirty_flag = -1\n");
						lSql66.addParameters(resolve("%CURR_SUBJECT_ID_S%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql66.append("and filling_subject_id = kp_util.sanatizenumber(?)\n");
						lSql66.append("order by intake_date desc\n");
						lSql66.append("limit 1\n");
						lSql66.finish();
						// Builds "(1=0 or id=? or id=? ...)" with one term per question, then
						// keeps only comment-type rows. Questions 10 and 11 give "(1=0 or
						// q.QUESTION_ID = ? or q.QUESTION_ID = ?)". An empty question set leaves
						// "(1=0)", which matches nothing.
						lSql67 = newSql();
						lSql67.setId("comments");
						lSql67.start();
						lSql67.append("SELECT\n");
						lSql67.append("q.QUESTION_ID COMMENT_ID\n");
						lSql67.append("FROM XAM_QUESTION q\n");
						lSql67.append("WHERE (1=0\n");
						lSqlLoop312Loop = newLoop();
						lSqlLoop312Loop.setOver("questions");
						lSqlLoop312Loop.start();
						while (lSqlLoop312Loop.isTrue()) {
							lSql67.addParameters(resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE),
                                                 Sql.InOutType.IN);
							lSql67.append("or q.QUESTION_ID = kp_util.sanatizenumber(?)\n");
						}
						lSql67.append(")\n");
						lSql67.addParameters(resolve("%QT_COMMENT%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql67.append("AND q.QUESTIONTYPE_ID = kp_util.sanatizenumber(?)\n");
						lSql67.finish();
						// Opens one Textfile per comment question, with id and file name
						// "comment_<id>". dialogSection loops over that same name and prints each
						// CONTENT value as the question's label.
						lLoop67 = newLoop();
						lLoop67.setOver("comments");
						lLoop67.start();
						while (lLoop67.isTrue()) {
							lTextfile66 = newTextfile();
							lTextfile66.setId("comment_" + resolve("%COMMENT_ID%", Dialog.ESCAPING.NONE) + "");
							lTextfile66.setFilename("comment_" + resolve("%COMMENT_ID%", Dialog.ESCAPING.NONE) + "");
							lTextfile66.start();
							lTextfile66.finish();
						}
						lLoop67.finish();
						// Same OR-list pattern, keeping single- and multi-select questions.
						lSql68 = newSql();
						lSql68.setId("sel_questions");
						lSql68.start();
						lSql68.append("SELECT\n");
						lSql68.append("q.QUESTION_ID SELECTION_ID\n");
						lSql68.append("FROM XAM_QUESTION q\n");
						lSql68.append("WHERE (1=0\n");
						lSqlLoop314Loop = newLoop();
						lSqlLoop314Loop.setOver("questions");
						lSqlLoop314Loop.start();
						while (lSqlLoop314Loop.isTrue()) {
							lSql68.addParameters(resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE),
                                                 Sql.InOutType.IN);
							lSql68.append("or q.QUESTION_ID = kp_util.sanatizenumber(?)\n");
						}
						lSql68.append(")\n");
						lSql68.addParameters(resolve("%QT_SINGLE_SEL%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql68.addParameters(resolve("%QT_MULTI_SEL%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql68.append("AND (q.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) or q.QUESTIONTYPE_ID = kp_util.sanatizenumber(?))\n");
						lSql68.finish();
						// For each selection question, loads its fixed answer options into a set
						// named "<id>_questionanswers". The label uses the clanguage translation
						// when present, and the order is by answer order, then id, then value.
						lLoop70 = newLoop();
						lLoop70.setOver("sel_questions");
						lLoop70.start();
						while (lLoop70.isTrue()) {
							lSql69 = newSql();
							lSql69.setId("" + resolve("%SELECTION_ID%", Dialog.ESCAPING.NONE) + "_questionanswers");
							lSql69.start();
							lSql69.append("select\n");
							lSql69.append("q.questionanswer_id \"ANSWER_ID_S\",\n");
							lSql69.append("nvl(ql.questionanswer_value, q.questionanswer_value) \"ANSWER_VALUE_S\",\n");
							lSql69.append("CASE WHEN\n");
							lSql69.append("q.QUESTIONANSWER_HASMANUALINPUT = 1 then 'true' else 'false'\n");
							lSql69.append("END \"ANSWER_HASMANUALINPUT_S\"\n");
							lSql69.append("from xam_questionanswer q\n");
							lSql69.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE),
                                                 Sql.InOutType.IN);
							lSql69.append("left outer join xam_questionanswer_lang ql on ql.questionanswer_id = q.questionanswer_id and ql.lang = ?\n");
							lSql69.addParameters(resolve("%SELECTION_ID%", Dialog.ESCAPING.NONE),
                                                 Sql.InOutType.IN);
							lSql69.append("where q.question_id = kp_util.sanatizenumber(?)\n");
							lSql69.append("ORDER BY q.QUESTION_ID,q.QUESTIONANSWER_ORDER, q.QUESTIONANSWER_ID, q.QUESTIONANSWER_VALUE\n");
							lSql69.finish();
						}
						lLoop70.finish();
						// Same OR-list pattern, keeping questions of the single_sel_q type, whose
						// options come from a named set.
						lSql71 = newSql();
						lSql71.setId("sel_queries");
						lSql71.start();
						lSql71.append("SELECT\n");
						lSql71.append("q.QUESTION_ID SELECTION_ID\n");
						lSql71.append("FROM XAM_QUESTION q\n");
						lSql71.append("WHERE (1=0\n");
						lSqlLoop317Loop = newLoop();
						lSqlLoop317Loop.setOver("questions");
						lSqlLoop317Loop.start();
						while (lSqlLoop317Loop.isTrue()) {
							lSql71.addParameters(resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE),
                                                 Sql.InOutType.IN);
							lSql71.append("or q.QUESTION_ID = kp_util.sanatizenumber(?)\n");
						}
						lSql71.append(")\n");
						lSql71.addParameters(resolve("%QT_SINGLE_SEL_Q%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql71.append("AND q.QUESTIONTYPE_ID = kp_util.sanatizenumber(?)\n");
						lSql71.finish();
						// For each named-set question, loads three sets keyed by question id:
						// _queryanswers with ANSWER_ID_S as "id^^value", _querymapping with the
						// source attribute per target question, and _context_codes with the set's
						// view/edit context codes. dialogSection prints these inside the
						// question's item.
						lLoop75 = newLoop();
						lLoop75.setOver("sel_queries");
						lLoop75.start();
						while (lLoop75.isTrue()) {
							lSql72 = newSql();
							lSql72.setId("" + resolve("%SELECTION_ID%", Dialog.ESCAPING.NONE) + "_queryanswers");
							lSql72.start();
							lSql72.append("SELECT\n");
							lSql72.append("RES_ID ||'^^'||RES_VALUE \"ANSWER_ID_S\",\n");
							lSql72.append("RES_VALUE \"ANSWER_VALUE_S\",\n");
							lSql72.append("'false' \"ANSWER_HASMANUALINPUT_S\"\n");
							lSql72.addParameters(resolve("%SELECTION_ID%", Dialog.ESCAPING.NONE),
                                                 Sql.InOutType.IN);
							lSql72.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE),
                                                 Sql.InOutType.IN);
							lSql72.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE),
                                                 Sql.InOutType.IN);
							lSql72.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE),
                                                 Sql.InOutType.IN);
							lSql72.append("FROM xam_named_sets.getvalues(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),kp_util.sanatizenumber(?), ?)\n");
							lSql72.finish();
							lSql73 = newSql();
							lSql73.setId("" + resolve("%SELECTION_ID%", Dialog.ESCAPING.NONE) + "_querymapping");
							lSql73.start();
							lSql73.append("SELECT\n");
							lSql73.append("cqm.target_question_id,\n");
							lSql73.append("cqm.source_attr\n");
							lSql73.append("FROM xam_context_question_mapping cqm\n");
							lSql73.append("WHERE\n");
							lSql73.addParameters(resolve("%SELECTION_ID%", Dialog.ESCAPING.NONE),
                                                 Sql.InOutType.IN);
							lSql73.append("cqm.question_id=kp_util.sanatizenumber(?) AND\n");
							lSql73.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE),
                                                 Sql.InOutType.IN);
							lSql73.append("cqm.context_id=kp_util.sanatizenumber(?)\n");
							lSql73.finish();
							lSql74 = newSql();
							lSql74.setId("" + resolve("%SELECTION_ID%", Dialog.ESCAPING.NONE) + "_context_codes");
							lSql74.start();
							lSql74.append("SELECT q.nds_view_context_code, q.nds_edit_context_code\n");
							lSql74.append("FROM xam_named_set q, xam_question_nds qq\n");
							lSql74.addParameters(resolve("%SELECTION_ID%", Dialog.ESCAPING.NONE),
                                                 Sql.InOutType.IN);
							lSql74.append("WHERE q.nds_id = qq.nds_id AND qq.question_id = kp_util.sanatizenumber(?)\n");
							lSql74.finish();
						}
						lLoop75.finish();
						// Runs once per question row. This is where the per-question answer sets
						// and file variables are made that the item loop of dialogSection reads by
						// the same names.
						lLoop90 = newLoop();
						lLoop90.setOver("questions");
						lLoop90.start();
						while (lLoop90.isTrue()) {
							// The TAG column names a variable with the suffix "_t" (tag
							// "birthdate" reads birthdate_t). When that variable is non-empty, it
							// replaces the query's DEFAULT_VALUE as the <id>_DEFAULTVALUE printed
							// in the item's default attribute.
							if (!resolve("%%TAG%_t%").isEmpty()) {
								lAssign76 = newAssign();
								lAssign76.start();
								lAssign76.assign("" + resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE) + "_DEFAULTVALUE", "" + resolve("%%TAG%_t%", Dialog.ESCAPING.NONE) + "");
								lAssign76.finish();
							}
							else {
								lAssign77 = newAssign();
								lAssign77.start();
								lAssign77.assign("" + resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE) + "_DEFAULTVALUE", "" + resolve("%DEFAULT_VALUE%", Dialog.ESCAPING.NONE) + "");
								lAssign77.finish();
							}
							// Chooses where saved answers come from. A draft intake is used when
							// one exists and the form is neither read-only nor history. A
							// single-value question outside history uses the last grid answers for
							// the subject and instance. Otherwise the intake given by P_INTAKE_ID
							// is used. All three fill "<id>_answers" with the same columns.
							if (!resolve("%TMP_INTAKE_ID%").equals("") && !resolve("%P_READONLY%").equals("true") && !resolve("%P_HISTORY%").equals("true")) {
								lSql78 = newSql();
								lSql78.setId("" + resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE) + "_answers");
								lSql78.start();
								lSql78.append("SELECT\n");
								lSql78.append("INTAKE_ANSWER_ID\t\t\"INTAKE_ANSWER_ID_S\",\n");
								lSql78.append("CASE\n");
								lSql78.addParameters(resolve("%QT_SINGLE_SEL_Q%", Dialog.ESCAPING.NONE),
                                                     Sql.InOutType.IN);
								lSql78.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE),
                                                     Sql.InOutType.IN);
								lSql78.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE),
                                                     Sql.InOutType.IN);
								lSql78.append("WHEN QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ANSWER_NUMBER ||'^^'|| NVL((SELECT LABEL FROM xam_named_sets.get_label(QUESTION_ID, null, kp_util.sanatizenumber(?), ?, ANSWER_NUMBER)),ANSWER_TEXT)\n");
								lSql78.append("WHEN QUESTIONANSWER_ID IS NOT NULL THEN TO_CHAR(QUESTIONANSWER_ID)\n");
								lSql78.append("WHEN ANSWER_NUMBER IS NOT NULL THEN TO_CHAR(ANSWER_NUMBER)\n");
								lSql78.append("WHEN ANSWER_DATE IS NOT NULL THEN TO_CHAR(ANSWER_DATE, 'DD-MM-YYYY')\n");
								lSql78.append("ELSE ANSWER_TEXT\n");
								lSql78.append("END\t\t\t\t\t\t\"CONTENT_S\",\n");
								lSql78.append("CASE\n");
								lSql78.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE),
                                                     Sql.InOutType.IN);
								lSql78.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE),
                                                     Sql.InOutType.IN);
								lSql78.append("WHEN QUESTIONTYPE_ID = kp_util.sanatizenumber('13') THEN NVL((SELECT LABEL FROM xam_named_sets.get_label(QUESTION_ID, null, kp_util.sanatizenumber(?), ?, ANSWER_NUMBER)),ANSWER_TEXT)\n");
								lSql78.append("ELSE ANSWER_TEXT\n");
								lSql78.append("END  \"TEXT_S\",\n");
								lSql78.append("NVL(SET_SEQUENCE,to_number('1')) \t\t\t\"CONTENT_SEQ_S\",\n");
								lSql78.append("ANSWER_NUMBER\n");
								lSql78.append("FROM XAM_INTAKE_ANSWER ia\n");
								lSql78.addParameters(resolve("%TMP_INTAKE_ID%", Dialog.ESCAPING.NONE),
                                                     Sql.InOutType.IN);
								lSql78.append("WHERE ia.INTAKE_ID = kp_util.sanatizenumber(?)\n");
								lSql78.addParameters(resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE),
                                                     Sql.InOutType.IN);
								lSql78.append("AND ia.QUESTION_ID = kp_util.sanatizenumber(?)\n");
								lSql78.finish();
							}
							else if (!resolve("%QUESTION_MULTIPLE%").equals("1") && resolve("%P_HISTORY%").equals("")) {
								lSql79 = newSql();
								lSql79.setId("" + resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE) + "_answers");
								lSql79.start();
								lSql79.append("SELECT\n");
								lSql79.append("INTAKE_ANSWER_ID\t\t\"INTAKE_ANSWER_ID_S\",\n");
								lSql79.append("CASE\n");
								lSql79.addParameters(resolve("%QT_SINGLE_SEL_Q%", Dialog.ESCAPING.NONE),
                                                     Sql.InOutType.IN);
								lSql79.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE),
                                                     Sql.InOutType.IN);
								lSql79.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE),
                                                     Sql.InOutType.IN);
								lSql79.append("WHEN QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ANSWER_NUMBER ||'^^'|| NVL((SELECT LABEL FROM xam_named_sets.get_label(QUESTION_ID, null, kp_util.sanatizenumber(?), ?, ANSWER_NUMBER)),ANSWER_TEXT)\n");
								lSql79.addParameters(resolve("%QT_FILE%", Dialog.ESCAPING.NONE),
                                                     Sql.InOutType.IN);
								lSql79.append("WHEN QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ANSWER_NUMBER ||'^^'|| ANSWER_TEXT\n");
								lSql79.addParameters(resolve("%QT_TEXT%", Dialog.ESCAPING.NONE),
                                                     Sql.InOutType.IN);
								lSql79.append("WHEN QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ANSWER_NUMBER ||'^^'|| ANSWER_TEXT\n");
								lSql79.append("WHEN QUESTIONANSWER_ID IS NOT NULL THEN TO_CHAR(QUESTIONANSWER_ID)\n");
								lSql79.append("WHEN ANSWER_NUMBER IS NOT NULL THEN TO_CHAR(ANSWER_NUMBER)\n");
								lSql79.append("WHEN ANSWER_DATE IS NOT NULL THEN TO_CHAR(ANSWER_DATE, 'DD-MM-YYYY')\n");
								lSql79.append("ELSE ANSWER_TEXT\n");
								lSql79.append("END\t\t\t\t\t\t\"CONTENT_S\",\n");
								lSql79.append("CASE\n");
								lSql79.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE),
                                                     Sql.InOutType.IN);
								lSql79.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE),
                                                     Sql.InOutType.IN);
								lSql79.append("WHEN QUESTIONTYPE_ID = kp_util.sanatizenumber('13') THEN NVL((SELECT LABEL FROM xam_named_sets.get_label(QUESTION_ID, null, kp_util.sanatizenumber(?), ?, ANSWER_NUMBER)),ANSWER_TEXT)\n");
								lSql79.append("ELSE ANSWER_TEXT\n");
								lSql79.append("END  \"TEXT_S\",\n");
								lSql79.append("NVL(SET_SEQUENCE,to_number('1')) \t\t\t\"CONTENT_SEQ_S\",\n");
								lSql79.append("ANSWER_NUMBER\n");
								lSql79.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE),
                                                     Sql.InOutType.IN);
								lSql79.addParameters(resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE),
                                                     Sql.InOutType.IN);
								lSql79.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE),
                                                     Sql.InOutType.IN);
								lSql79.append("FROM XAM_GRID.GET_ANSWERS(?,?,kp_util.sanatizenumber(?),'last') ia\n");
								lSql79.finish();
							}
							else {
								// Reached for multiple-answer questions or when P_HISTORY is set.
								// It reads the answers of the P_INTAKE_ID intake.
								lSql80 = newSql();
								lSql80.setId("" + resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE) + "_answers");
								lSql80.start();
								lSql80.append("SELECT\n");
								lSql80.append("INTAKE_ANSWER_ID\t\t\"INTAKE_ANSWER_ID_S\",\n");
								lSql80.append("CASE\n");
								lSql80.addParameters(resolve("%QT_SINGLE_SEL_Q%", Dialog.ESCAPING.NONE),
                                                     Sql.InOutType.IN);
								lSql80.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE),
                                                     Sql.InOutType.IN);
								lSql80.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE),
                                                     Sql.InOutType.IN);
								lSql80.append("WHEN QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ANSWER_NUMBER ||\'^^\'|| NVL((SELECT LABEL FROM xam_named_sets.get_label(QUESTION_ID, null, kp_util.sanatizenumber(?), ?, ANSWER_NUMBER)),ANSWER_TEXT)\n");
								lSql80.addParameters(resolve("%QT_FILE%", Dialog.ESCAPING.NONE),
                                                     Sql.InOutType.IN);
								lSql80.append("WHEN QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ANSWER_NUMBER ||\'^^\'|| ANSWER_TEXT\n");
								lSql80.addParameters(resolve("%QT_TEXT%", Dialog.ESCAPING.NONE),
                                                     Sql.InOutType.IN);
								lSql80.append("WHEN QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ANSWER_NUMBER ||\'^^\'|| ANSWER_TEXT\n");
								lSql80.append("WHEN QUESTIONANSWER_ID IS NOT NULL THEN TO_CHAR(QUESTIONANSWER_ID)\n");
								lSql80.append("WHEN ANSWER_NUMBER IS NOT NULL THEN TO_CHAR(ANSWER_NUMBER)\n");
								lSql80.append("WHEN ANSWER_DATE IS NOT NULL THEN TO_CHAR(ANSWER_DATE, 'DD-MM-YYYY')\n");
								lSql80.append("ELSE ANSWER_TEXT\n");
								lSql80.append("END\t\t\t\t\t\t\"CONTENT_S\",\n");
								lSql80.append("CASE\n");
								lSql80.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE),
                                                     Sql.InOutType.IN);
								lSql80.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE),
                                                     Sql.InOutType.IN);
								lSql80.append("WHEN QUESTIONTYPE_ID = kp_util.sanatizenumber('13') THEN NVL((SELECT LABEL FROM xam_named_sets.get_label(QUESTION_ID, null, kp_util.sanatizenumber(?), ?, ANSWER_NUMBER)),ANSWER_TEXT)\n");
								lSql80.append("ELSE ANSWER_TEXT\n");
								lSql80.append("END  \"TEXT_S\",\n");
								lSql80.append("NVL(SET_SEQUENCE,to_number('1')) \t\t\t\"CONTENT_SEQ_S\",\n");
								lSql80.append("ANSWER_NUMBER\n");
								lSql80.append("FROM XAM_INTAKE_ANSWER ia\n");
								lSql80.addParameters(resolve("%P_INTAKE_ID%", Dialog.ESCAPING.NONE),
                                                     Sql.InOutType.IN);
								lSql80.append("WHERE ia.INTAKE_ID = kp_util.sanatizenumber(?)\n");
								lSql80.addParameters(resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE),
                                                     Sql.InOutType.IN);
								lSql80.append("AND ia.QUESTION_ID = kp_util.sanatizenumber(?)\n");
								lSql80.finish();
							}
							// For text-type questions, each answer's ANSWER_NUMBER is used as a
							// gen_document id, and its storage name is loaded from disk through
							// CheyenneHelper with the question id as its id.
							if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_TEXT%"))) {
								lLoop83 = newLoop();
								lLoop83.setOver("" + resolve("%QUESTION_ID%") + "_answers");
								lLoop83.start();
								while (lLoop83.isTrue()) {
									lSql81 = newSql();
									lSql81.start();
									lSql81.addParameters(resolve("%ANSWER_NUMBER%", Dialog.ESCAPING.NONE),
                                                         Sql.InOutType.IN);
									lSql81.append("select name storageid from gen_document where doc_id=kp_util.sanatizenumber(?)\n");
									lSql81.finish();
									lFileHelper82 = new CheyenneHelper(this);
									lFileHelper82.setId("" + resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE) + "");
									lFileHelper82.setType("Disk");
									lFileHelper82.setAction("load");
									lFileHelper82.setStorageId("" + resolve("%storageid%", Dialog.ESCAPING.NONE) + "");
									lFileHelper82.start();
									lFileHelper82.finish();
								}
								lLoop83.finish();
							}
							// For file and text questions, each answer row runs four queries
							// stored as assignments. Each yields a key "<question id>_<suffix>"
							// and a document column. For question 88 with CONTENT_S
							// "512^^report.pdf", the regex capture gives 512, so 88_filename takes
							// document 512's title.
							if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_FILE%")) || resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_TEXT%"))) {
								lLoop88 = newLoop();
								lLoop88.setOver("" + resolve("%QUESTION_ID%") + "_answers");
								lLoop88.start();
								while (lLoop88.isTrue()) {
									lSql84 = newSql();
									lSql84.setStoreAs("assign");
									lSql84.start();
									lSql84.addParameters(resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE),
                                                         Sql.InOutType.IN);
									lSql84.addParameters(resolve("%CONTENT_S%", Dialog.ESCAPING.NONE),
                                                         Sql.InOutType.IN);
									lSql84.append("select ?|| '_filename' keyval, title from gen_document where doc_id=kp_util.sanatizenumber(substring(? from '([0-9]+)\\^\\^'))\n");
									lSql84.finish();
									lSql85 = newSql();
									lSql85.setStoreAs("assign");
									lSql85.start();
									lSql85.addParameters(resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE),
                                                         Sql.InOutType.IN);
									lSql85.addParameters(resolve("%CONTENT_S%", Dialog.ESCAPING.NONE),
                                                         Sql.InOutType.IN);
									lSql85.append("select ?|| '_fileid' keyval, doc_id from gen_document where doc_id=kp_util.sanatizenumber(substring(? from '([0-9]+)\\^\\^'))\n");
									lSql85.finish();
									lSql86 = newSql();
									lSql86.setStoreAs("assign");
									lSql86.start();
									lSql86.addParameters(resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE),
                                                         Sql.InOutType.IN);
									lSql86.addParameters(resolve("%CONTENT_S%", Dialog.ESCAPING.NONE),
                                                         Sql.InOutType.IN);
									lSql86.append("select ?|| '_storageid' keyval, name from gen_document where doc_id=kp_util.sanatizenumber(substring(? from '([0-9]+)\\^\\^'))\n");
									lSql86.finish();
									lSql87 = newSql();
									lSql87.setStoreAs("assign");
									lSql87.start();
									lSql87.addParameters(resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE),
                                                         Sql.InOutType.IN);
									lSql87.addParameters(resolve("%CONTENT_S%", Dialog.ESCAPING.NONE),
                                                         Sql.InOutType.IN);
									lSql87.append("select ?|| '_filesize' keyval, size from gen_document where doc_id=kp_util.sanatizenumber(substring(? from '([0-9]+)\\^\\^'))\n");
									lSql87.finish();
								}
								lLoop88.finish();
								// When no filename was found (no answer, or no matching document),
								// "<id>_answers" is replaced by one row whose CONTENT_S is the
								// next document id followed by "^^" (e.g. "913^^").
								if (resolve("%%QUESTION_ID%_filename%").equals("")) {
									lSql89 = newSql();
									lSql89.setId("" + resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE) + "_answers");
									lSql89.start();
									lSql89.append("select null \"INTAKE_ANSWER_ID_S\",\n");
									lSql89.append("x || '^^' \"CONTENT_S\",\n");
									lSql89.append("null \"TEXT_S\",\n");
									lSql89.append("1 \"CONTENT_SEQ_S\",\n");
									lSql89.append("null \"FILECONTENT_S\",\n");
									lSql89.append("null \"DIFFCONTENT_S\"\n");
									lSql89.append("from gen_documents.get_next_docid() x\n");
									lSql89.finish();
								}
							}
						}
						lLoop90.finish();
					}
				}
				// With a named set given for choosing the instance, its name becomes the label of
				// the P_INSTANCE_ID popup item in the dialog.
				if (!resolve("%P_INSTANCE_SELECT_NDS%").equals("")) {
					lSql91 = newSql();
					lSql91.start();
					lSql91.append("select\n");
					lSql91.append("ns.nds_name parent_question_text\n");
					lSql91.append("from xam_named_set ns\n");
					lSql91.addParameters(resolve("%P_INSTANCE_SELECT_NDS%", Dialog.ESCAPING.NONE),
                                         Sql.InOutType.IN);
					lSql91.append("where ns.nds_id=kp_util.sanatizenumber(?)\n");
					lSql91.finish();
				}
				// A sub form (P_SUB "true") puts the data label in the grid header and leaves the
				// dialog name empty. Otherwise the grid shows the view label and the dialog the
				// data label.
				lSql92 = newSql();
				lSql92.start();
				lSql92.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE),
                                     Sql.InOutType.IN);
				lSql92.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE),
                                     Sql.InOutType.IN);
				lSql92.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE),
                                     Sql.InOutType.IN);
				lSql92.append("SELECT p_data_label, p_view_label FROM xam_instances.get_dialog_labels(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),?);\n");
				lSql92.finish();
				if (resolve("%P_SUB%").equals("true")) {
					lAssign93 = newAssign();
					lAssign93.start();
					lAssign93.assign("p_grid_label", "" + resolve("%p_data_label%", Dialog.ESCAPING.NONE) + "");
					lAssign93.assign("p_diag_label", "");
					lAssign93.finish();
				}
				else {
					lAssign94 = newAssign();
					lAssign94.start();
					lAssign94.assign("p_grid_label", "" + resolve("%p_view_label%", Dialog.ESCAPING.NONE) + "");
					lAssign94.assign("p_diag_label", "" + resolve("%p_data_label%", Dialog.ESCAPING.NONE) + "");
					lAssign94.finish();
				}
				// Outside overlay mode, a navigation id produces a breadcrumb as CONTEXT_LABEL.
				// Each ancestor navigation entry contributes its instance's answer to the first
				// question (display_order 1), and the current entry contributes its own label.
				// They are joined with " / ", highest level first.
				if (!resolve("%P_NAV_ID%").equals("") && !resolve("%cmode%").contains("overlay")) {
					lSql95 = newSql();
					lSql95.start();
					lSql95.append("select string_agg(s.context_label, ' / ') context_label\n");
					lSql95.append("from (\n");
					lSql95.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE),
                                         Sql.InOutType.IN);
					// decode keeps n.label only for the entry equal to P_NAV_ID, so a path could
					// read "Projects / Alpha / Phase". The -1 root entry is excluded.
					lSql95.append("SELECT decode(n.nav_id, kp_util.sanatizenumber(?), n.label,\n");
					lSql95.append("ia.answer_text) context_label\n");
					lSql95.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE),
                                         Sql.InOutType.IN);
					lSql95.append("from xam_navigations.navigation_reverse_list(kp_util.sanatizenumber(?))\n");
					lSql95.append("n\n");
					lSql95.append("join xam_data_context dc on n.context_id = dc.context_id\n");
					lSql95.append("left outer join xam_instances.get_instance_path_as_table(\n");
					lSql95.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE),
                                         Sql.InOutType.IN);
					lSql95.append("kp_util.sanatizenumber(?)) i on dc.data_context_id = i.context_id\n");
					lSql95.append("left outer join xam_context_question cq on cq.context_id =\n");
					lSql95.append("n.context_id and cq.display_order = 1\n");
					lSql95.append("left outer join xam_intake_answer_actual ia on ia.instance_id =\n");
					lSql95.append("i.instance_id and ia.question_id = cq.question_id\n");
					lSql95.append("where n.nav_id != - 1::numeric\n");
					lSql95.append("order by n.level desc\n");
					lSql95.append(") s\n");
					lSql95.finish();
				}
				else {
					// Without navigation, or in overlay mode, the label is built from the context
					// name, the task's job name when there is one, and the instance's ancestor
					// path.
					lSql96 = newSql();
					lSql96.start();
					lSql96.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE),
                                         Sql.InOutType.IN);
					lSql96.append("select context_name from xam_context where context_id = kp_util.sanatizenumber(?)\n");
					lSql96.finish();
					if (!resolve("%P_TASK_ID%").equals("")) {
						lSql97 = newSql();
						lSql97.start();
						lSql97.append("select\n");
						lSql97.append("j.job_name\n");
						lSql97.append("from xam_task t\n");
						lSql97.append("join xam_jobdef j on j.jobdef_id = t.jobdef_id\n");
						lSql97.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE),
                                             Sql.InOutType.IN);
						lSql97.append("where t.task_id = kp_util.sanatizenumber(?)\n");
						lSql97.finish();
						if (!resolve("%JOB_NAME%").equals("")) {
							lAssign100 = newAssign();
							lAssign100.start();
							lAssign100.assign("CONTEXT_NAME", "" + resolve("%JOB_NAME%", Dialog.ESCAPING.NONE) + "");
							lAssign100.finish();
						}
					}
					lSql99 = newSql();
					lSql99.start();
					lSql99.append("select string_agg(ia.answer_text, ' / ') PARENT_PATH\n");
					lSql99.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE),
                                         Sql.InOutType.IN);
					lSql99.append("from xam_instances.get_instance_path_as_table(kp_util.sanatizenumber(?)) i\n");
					lSql99.append("left outer join xam_context_question cq on cq.context_id = i.context_id and cq.display_order = 1\n");
					lSql99.append("left outer join xam_intake_answer_actual ia on ia.instance_id = i.instance_id and ia.question_id = cq.question_id\n");
					lSql99.finish();
					// No parent path gives just the context name. Add mode gives path plus name,
					// so "Projects / Alpha" with "Phase" becomes "Projects / Alpha / Phase". Edit
					// mode uses the path alone.
					if (resolve("%PARENT_PATH%").equals("")) {
						lAssign100 = newAssign();
						lAssign100.start();
						lAssign100.assign("CONTEXT_LABEL", "" + resolve("%CONTEXT_NAME%", Dialog.ESCAPING.NONE) + "");
						lAssign100.finish();
					}
					else if (resolve("%P_ACTION%").equals("add")) {
						lAssign101 = newAssign();
						lAssign101.start();
						lAssign101.assign("CONTEXT_LABEL", "" + resolve("%PARENT_PATH%", Dialog.ESCAPING.NONE) + " / " + resolve("%CONTEXT_NAME%", Dialog.ESCAPING.NONE) + "");
						lAssign101.finish();
					}
					else {
						lAssign102 = newAssign();
						lAssign102.start();
						lAssign102.assign("CONTEXT_LABEL", "" + resolve("%PARENT_PATH%", Dialog.ESCAPING.NONE) + "");
						lAssign102.finish();
					}
					// Outside read-only mode, CONTEXT_NAME becomes the label plus the translated
					// verb, e.g. "Projects / Alpha / Phase Add" in English. This branch runs only
					// when there is no breadcrumb.
					if (!resolve("%P_READONLY%").equals("true")) {
						if (resolve("%P_ACTION%").equals("add")) {
							lAssign103 = newAssign();
							lAssign103.start();
							lAssign103.assign("CONTEXT_NAME", "" + resolve("%CONTEXT_LABEL%", Dialog.ESCAPING.NONE) + " " + cTranslations[0][iLanguageIdx] + "");
							lAssign103.finish();
						}
						else {
							lAssign104 = newAssign();
							lAssign104.start();
							lAssign104.assign("CONTEXT_NAME", "" + resolve("%CONTEXT_LABEL%", Dialog.ESCAPING.NONE) + " " + cTranslations[1][iLanguageIdx] + "");
							lAssign104.finish();
						}
					}
				}
				// Builds the links used by the dialog's controls, all pointing back into the xam
				// dialogs. EDIT_LINK reuses P_EDIT_CONTEXT_ID, VIEW_LINK opens the view context
				// read-only, and DELETE_LINK passes STEP_BACK=2.
				lAssign105 = newAssign();
				lAssign105.start();
				lAssign105.assign("ADD_LINK", "" + resolve("%DD_URL%", Dialog.ESCAPING.NONE) + "=xam.instance_addedit&P_CONTEXT_ID=" + resolve("%P_ADD_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "&P_ACTION=add&P_NAV_ID=" + resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE) + "");
				lAssign105.assign("EDIT_LINK", "" + resolve("%DD_URL%", Dialog.ESCAPING.NONE) + "=xam.instance_addedit&P_CONTEXT_ID=" + resolve("%P_EDIT_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "&P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE) + "&P_NAV_ID=" + resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE) + "&P_ACTION=edit");
				lAssign105.assign("VIEW_LINK", "" + resolve("%DD_URL%", Dialog.ESCAPING.NONE) + "=xam.instance_addedit&P_CONTEXT_ID=" + resolve("%P_VIEW_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "&P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE) + "&P_NAV_ID=" + resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE) + "&P_READONLY=true");
				lAssign105.assign("HISTORY_LINK", "" + resolve("%DD_URL%", Dialog.ESCAPING.NONE) + "=xam.instance_history&P_NAV_ID=" + resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE) + "&P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE) + "&P_CONTEXT_ID=" + resolve("%P_VIEW_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "");
				lAssign105.assign("DELETE_LINK", "" + resolve("%DD_URL%", Dialog.ESCAPING.NONE) + "=xam.instance_delete&P_NAV_ID=" + resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE) + "&P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE) + "&STEP_BACK=2");
				lAssign105.finish();
				// A task id is carried on the add link unless the form is in select mode.
				if (!resolve("%P_TASK_ID%").equals("") && !resolve("%P_SELECT%").equals("true")) {
					lAssign106 = newAssign();
					lAssign106.start();
					lAssign106.assign("ADD_LINK", "" + resolve("%ADD_LINK%", Dialog.ESCAPING.NONE) + "&P_TASK_ID=" + resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE) + "");
					lAssign106.finish();
				}
				// The cancel control is labelled Close for a read-only overlay and Cancel
				// otherwise.
				if (resolve("%cmode%").contains("overlay") && resolve("%P_READONLY%").equals("true")) {
					lAssign107 = newAssign();
					lAssign107.start();
					lAssign107.assign("CANCEL_BUTTON_LABEL", "" + cTranslations[2][iLanguageIdx] + "");
					lAssign107.finish();
				}
				else {
					lAssign108 = newAssign();
					lAssign108.start();
					lAssign108.assign("CANCEL_BUTTON_LABEL", "" + cTranslations[3][iLanguageIdx] + "");
					lAssign108.finish();
				}
				break;
		}
	}

	/**
	 * Prints the form as XML from the variables and sets that loadSection leaves. It repeats the
	 * role check on its own and re-applies the same access condition to choose between the form
	 * and an error text.
	 */
	protected void dialogSection() {
		iAuthRoles = getAnnotation("role");
		if (iAuthRoles != null) {
			String lRole = getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if (lRole == null || lRole.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			}
			else if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
		
		iLanguageIdx = getLanguageIdx(cLanguages);
		Loop lLoop116;
		Loop lLoop147;
		Loop lLoop150;
		Loop lLoop155;
		Loop lLoop160;
		Loop lLoop161;
		Loop lLoop175;
		Loop lLoop176;
		Loop lLoop179;
		Loop lLoop219;
		// The css attribute reads a variable named after the mode, so cmode "overlay" reads
		// overlay_CSS.
		print("<diag revision=\"$Revision: 1.39 $\" name=\"" + resolve("%P_DIAG_LABEL%") + "\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\" formid=\"" + resolve("%P_FORMID%") + "\" cmode=\"" + resolve("%cmode%") + "\">");
		print("<debug detailscall=\"" + resolve("%DD_URL%") + "=debug&amp;P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "\" target=\"kpwindowoverlay\">");
		print("</debug>");
		print("<controls>");
		// A close control is printed only in overlay mode. It hides the overlay on the client
		// side.
		if (resolve("%cmode%").contains("overlay")) {
			print("<close_link tooltip=\"" + resolve("%CANCEL_BUTTON_LABEL%") + "\" detailscall=\"KPWindowHideOverlay();\" target=\"none\">");
			print("</close_link>");
		}
		print("</controls>");
		// In read-only mode each nav_btns row becomes a control. An entry with a context opens
		// that context's dialog read-only on the current instance, while an entry without one uses
		// its URL with the instance and nav id appended.
		if (resolve("%P_READONLY%").equals("true")) {
			lLoop116 = newLoop();
			lLoop116.setOver("nav_btns");
			lLoop116.start();
			while (lLoop116.isTrue()) {
				print("<controls>");
				if (!resolve("%CONTEXT_ID%").equals("")) {
					print("<item detailscall=\"" + resolve("%DD_URL%") + "=" + resolve("%DIALOG%") + "&amp;P_CONTEXT_ID=" + resolve("%CONTEXT_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;P_NAV_ID=" + resolve("%NAV_ID%") + "&amp;P_READONLY=true\" target=\"" + resolve("%diag_target%") + "\" label=\"" + resolve("%LABEL%") + "\">");
					print("</item>");
				}
				else {
					print("<item detailscall=\"" + resolve("%DD_URL%") + "=" + resolve("%URL%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;P_NAV_ID=" + resolve("%NAV_ID%") + "\" target=\"" + resolve("%diag_target%") + "\" label=\"" + resolve("%LABEL%") + "\">");
					print("</item>");
				}
				print("</controls>");
			}
			lLoop116.finish();
		}
		// A non-overlay page with a navigation id forwards the menu frame (kpwindowb1) to xam.menu
		// for the same context and instance.
		if (!resolve("%P_NAV_ID%").equals("")) {
			print("<attrset>");
			if (!resolve("%cmode%").contains("overlay")) {
				print("<attr id=\"component_forward\" fieldtype=\"kpwindows\">");
				print("<content target=\"kpwindowb1\">");
				print("" + resolve("%DD_URL%") + "=xam.menu&amp;P_NAV_ID=" + resolve("%P_NAV_ID%") + "&amp;P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;P_NOFOCUS=1");
				print("</content>");
				print("</attr>");
			}
			print("</attrset>");
		}
		// The same access condition as in loadSection. When it fails, only the not-authorised
		// message (cTranslations row 9) is printed after this block.
		if (resolve("%P_READONLY%").equals("true") && "1".equals(resolve("%AUTH_READ%")) || !resolve("%P_READONLY%").equals("true") && (resolve("%P_ACTION%").equals("add") && "1".equals(resolve("%AUTH_CREATE%")) || resolve("%P_ACTION%").equals("edit") && "1".equals(resolve("%AUTH_UPDATE%")))) {
			// A redirect chosen in loadSection replaces the whole form with a forward to the list
			// view or this dialog. skipkpwindowhistory is set on that forward.
			if (resolve("%P_CONTEXT_REDIR%").equals("LISTVIEW") && !resolve("%P_NOREDIR%").equals("true")) {
				print("<attrset>");
				print("<attr id=\"component_forward\" fieldtype=\"kpwindows\">");
				print("<content>");
				print("" + resolve("%DD_URL%") + "=xam.instance_listview&amp;P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%") + "&amp;P_NAV_ID=" + resolve("%P_NAV_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;P_ACTION=" + resolve("%P_ACTION%") + "&amp;P_READONLY=" + resolve("%P_READONLY%") + "&amp;skipkpwindowhistory=true");
				print("</content>");
				print("</attr>");
				print("</attrset>");
			}
			else if (resolve("%P_CONTEXT_REDIR%").equals("ADDEDIT") && !resolve("%P_NOREDIR%").equals("true")) {
				print("<attrset>");
				print("<attr id=\"component_forward\" fieldtype=\"kpwindows\">");
				print("<content>");
				print("" + resolve("%DD_URL%") + "=xam.instance_addedit&amp;P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%") + "&amp;P_NAV_ID=" + resolve("%P_NAV_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;P_ACTION=" + resolve("%P_ACTION%") + "&amp;P_READONLY=" + resolve("%P_READONLY%") + "&amp;skipkpwindowhistory=true");
				print("</content>");
				print("</attr>");
				print("</attrset>");
			}
			else {
				if (!resolve("%LAYOUT%").equals("")) {
					print("<layout>");
					print("" + resolve("%LAYOUTPATH%/%LAYOUT%") + "");
					print("</layout>");
				}
				print("<grid header=\"" + resolve("%P_GRID_LABEL%") + "\">");
				print("<controls>");
				// Controls need AUTH_READ "1". The edit link requires update rights in read-only
				// mode, the view link appears only for sub forms, and history appears only outside
				// overlays in read-only mode. The delete link depends on AUTH_INACTIVE, not
				// AUTH_DELETE, and is hidden for sub forms.
				if (resolve("%AUTH_READ%").equals("1")) {
					if (resolve("%AUTH_UPDATE%").equals("1") && resolve("%P_READONLY%").equals("true")) {
						print("<edit_link tooltip=\"" + cTranslations[1][iLanguageIdx] + "\" detailscall=\"" + resolve("%EDIT_LINK%") + "\" target=\"" + resolve("%DEFAULT_TARGET_DIAGCONTROLS%") + "\">");
						print("</edit_link>");
					}
					if ("true".equals(resolve("%P_SUB%"))) {
						print("<view_link tooltip=\"" + cTranslations[4][iLanguageIdx] + "\" detailscall=\"" + resolve("%VIEW_LINK%") + "\" target=\"" + resolve("%DEFAULT_TARGET_DIAGCONTROLS%") + "\">");
						print("</view_link>");
					}
					if (!resolve("%cmode%").contains("overlay") && resolve("%P_READONLY%").equals("true")) {
						print("<history_link tooltip=\"" + cTranslations[5][iLanguageIdx] + "\" detailscall=\"" + resolve("%HISTORY_LINK%") + "\" target=\"kpwindowoverlay\">");
						print("</history_link>");
					}
					if (resolve("%AUTH_INACTIVE%").equals("1") && resolve("%P_READONLY%").equals("true") && !resolve("%P_SUB%").equals("true")) {
						print("<delete_link tooltip=\"" + cTranslations[6][iLanguageIdx] + "\" detailscall=\"" + resolve("%DELETE_LINK%") + "\" target=\"kpwindowoverlay\">");
						print("</delete_link>");
					}
				}
				print("</controls>");
				print("<attrset>");
				// FORM_F is the field group that submitSection iterates over to store answers.
				// Each item id below is "<Q_INSTANCE_ID>-<QUESTION_ID>", e.g. "N0_42-1234", and
				// the submit reads the question id back from that string.
				print("<attr fieldtype=\"questionnaire\" fspan=\"1\" id=\"FORM_F\" orderid=\"ordergroup\" readonly=\"" + resolve("%P_READONLY%") + "\" width=\"100%\" session=\"" + resolve("%SESSIONID%") + "\" instance_id=\"" + resolve("%P_INSTANCE_ID%") + "\" instance_deleted=\"" + resolve("%P_INSTANCE_DELETED%") + "\">");
				// When a named set chooses the instance, P_INSTANCE_ID becomes a required popup
				// fed from xam.json.namedset_data. The hidden P_INSTANCE_ID further down is then
				// left out, so only one field carries that id.
				if (!resolve("%P_INSTANCE_SELECT_NDS%").equals("")) {
					print("<item id=\"P_INSTANCE_ID\" fieldtype=\"q_popup_json\" lalign=\"left\" lvalign=\"top\" showValue=\"false\" minvalue=\"0\" maxvalue=\"100\" required=\"true\">");
					print("<label>");
					print("" + resolve("%parent_question_text%") + "");
					print("</label>");
					print("<data_url>");
					print("" + resolve("%DD_URL%") + "=xam.json.namedset_data&amp;cmode=json&amp;P_NDS_ID=" + resolve("%P_INSTANCE_SELECT_NDS%") + "");
					print("</data_url>");
					print("</item>");
				}
				lLoop176 = newLoop();
				lLoop176.setOver("questions");
				lLoop176.start();
				while (lLoop176.isTrue()) {
					// Each attribute is filled from the current questions row. The default,
					// tag_value and later file values are read through names built from
					// QUESTION_ID or TAG, matching the variables set in the load loop.
					print("<item helpText=\"" + resolve("%QUESTION_HELP%") + "\" img=\"" + resolve("%QUESTION_IMAGE%") + "\" group_id=\"" + resolve("%SET_ID%") + "\" id=\"" + resolve("%Q_INSTANCE_ID%") + "-" + resolve("%QUESTION_ID%") + "\" fieldtype=\"q_" + resolve("%QUESTION_DISPLAY%") + "\" lalign=\"left\" lvalign=\"top\" lwidth=\"" + resolve("%QUESTION_LWIDTH%") + "\" lspan=\"" + resolve("%QUESTION_LSPAN%") + "\" wrap=\"true\" align=\"left\" validate=\"" + resolve("%QUESTION_FORMAT%") + "\" linebreak=\"" + resolve("%QUESTION_LINEBREAK%") + "\" maxlength=\"" + resolve("%QUESTION_MAXLENGTH%") + "\" repeatable=\"" + resolve("%QUESTION_MULTISELECT%") + "\" rows=\"" + resolve("%QUESTION_ROWS%") + "\" cols=\"" + resolve("%QUESTION_COLS%") + "\" size=\"" + resolve("%QUESTION_COLS%") + "\" showValue=\"false\" minvalue=\"0\" maxvalue=\"100\" default=\"" + resolve("%%QUESTION_ID%_DEFAULTVALUE%") + "\" tag_value=\"" + resolve("%%TAG%_t%") + "\" lock=\"" + resolve("%HIDE%") + "\" required=\"" + resolve("%QUESTION_REQUIRED%") + "\" readonly=\"" + resolve("%READONLY%") + "\" unique=\"" + resolve("%QUNIQUE%") + "\" elseItemId=\"_else\">");
					print("<label>");
					// A comment question's label is the text of its comment_<id> Textfile, printed
					// line by line. Other questions print QUESTION_TEXT.
					if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_COMMENT%"))) {
						lLoop147 = newLoop();
						lLoop147.setOver("comment_" + resolve("%QUESTION_ID%") + "");
						lLoop147.start();
						while (lLoop147.isTrue()) {
							print("" + resolve("%CONTENT%") + "");
						}
						lLoop147.finish();
					}
					else {
						print("" + resolve("%QUESTION_TEXT%") + "");
					}
					print("</label>");
					// Selection questions list their fixed options from <id>_questionanswers.
					// elseItem marks options that allow manual input.
					if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_SINGLE_SEL%")) || resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_MULTI_SEL%"))) {
						lLoop150 = newLoop();
						lLoop150.setOver("" + resolve("%QUESTION_ID%") + "_questionanswers");
						lLoop150.start();
						while (lLoop150.isTrue()) {
							print("<option value=\"" + resolve("%ANSWER_ID_S%") + "\" label=\"" + resolve("%ANSWER_VALUE_S%") + "\" elseItem=\"" + resolve("%ANSWER_HASMANUALINPUT_S%") + "\">");
							print("</option>");
						}
						lLoop150.finish();
					}
					// Named-set questions print the value URL, the field mapping and the view/add
					// context codes. Mapping targets reuse the current Q_INSTANCE_ID prefix so
					// they address fields in the same row.
					if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_SINGLE_SEL_Q%"))) {
						lLoop161 = newLoop();
						lLoop161.setOver("" + resolve("%QUESTION_ID%") + "_queryanswers");
						lLoop161.start();
						while (lLoop161.isTrue()) {
							print("<data_url>");
							print("" + resolve("%ANSWER_VALUE_S%") + "");
							print("</data_url>");
							print("<mapping>");
							lLoop155 = newLoop();
							lLoop155.setOver("" + resolve("%QUESTION_ID%") + "_querymapping");
							lLoop155.start();
							while (lLoop155.isTrue()) {
								print("<map source=\"" + resolve("%source_attr%") + "\" target=\"" + resolve("%Q_INSTANCE_ID%") + "-" + resolve("%TARGET_QUESTION_ID%") + "\">");
								print("</map>");
							}
							lLoop155.finish();
							print("</mapping>");
							lLoop160 = newLoop();
							lLoop160.setOver("" + resolve("%QUESTION_ID%") + "_context_codes");
							lLoop160.start();
							while (lLoop160.isTrue()) {
								print("<viewcontext>");
								print("" + resolve("%nds_view_context_code%") + "");
								print("</viewcontext>");
								print("<addcontext>");
								print("" + resolve("%nds_edit_context_code%") + "");
								print("</addcontext>");
							}
							lLoop160.finish();
						}
						lLoop161.finish();
					}
					// File and text questions print the document id, name, storage id and size
					// gathered by the assign-stored queries of loadSection.
					if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_FILE%")) || resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_TEXT%"))) {
						print("<fileid>");
						print("" + resolve("%%QUESTION_ID%_fileid%") + "");
						print("</fileid>");
						print("<filename>");
						print("" + resolve("%%QUESTION_ID%_filename%") + "");
						print("</filename>");
						print("<storageid>");
						print("" + resolve("%%QUESTION_ID%_storageid%") + "");
						print("</storageid>");
						print("<filesize>");
						print("" + resolve("%%QUESTION_ID%_filesize%") + "");
						print("</filesize>");
					}
					// One content element per saved answer, with CONTENT_SEQ_S as group order.
					// Text questions print the variable "<id>_content" instead of CONTENT_S, and
					// elseContent carries the answer's text.
					lLoop175 = newLoop();
					lLoop175.setOver("" + resolve("%QUESTION_ID%") + "_answers");
					lLoop175.start();
					while (lLoop175.isTrue()) {
						print("<content group_order=\"" + resolve("%CONTENT_SEQ_S%") + "\">");
						if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_TEXT%"))) {
							print("" + resolve("%%QUESTION_ID%_content%") + "");
						}
						else {
							print("" + resolve("%CONTENT_S%") + "");
						}
						print("</content>");
						print("<elseContent id=\"" + resolve("%CONTENT_S%") + "\">");
						print("" + resolve("%TEXT_S%") + "");
						print("</elseContent>");
					}
					lLoop175.finish();
					print("</item>");
				}
				lLoop176.finish();
				// The events block is printed only when EVENT_QUESTION_ID resolves non-empty. It
				// then lists every events row with its source and target field ids.
				if (!resolve("%EVENT_QUESTION_ID%").equals("")) {
					print("<events>");
					lLoop179 = newLoop();
					lLoop179.setOver("events");
					lLoop179.start();
					while (lLoop179.isTrue()) {
						print("<event question_id=\"" + resolve("%Q_INSTANCE_ID%") + "-" + resolve("%EVENT_QUESTION_ID%") + "\" answer=\"" + resolve("%EVENT_ANSWER%") + "\" action=\"" + resolve("%EVENT_ACTION%") + "\" dst_question_id=\"" + resolve("%EVENT_DST_QUESTION_IDS%") + "\">");
						print("</event>");
					}
					lLoop179.finish();
					print("</events>");
				}
				// These hidden fields carry state to submitSection, which reads CURR_SUBJECT_ID_F,
				// ACTION_F, P_TRX_ID and P_CONTEXT_ID back from the post.
				print("</attr>");
				print("<attr id=\"CURR_SUBJECT_ID_F\" fieldtype=\"hidden\">");
				print("<content>");
				print("" + resolve("%CURR_SUBJECT_ID_S%") + "");
				print("</content>");
				print("</attr>");
				print("<attr id=\"INTAKE_ID\" fieldtype=\"hidden\">");
				print("<content>");
				print("" + resolve("%P_INTAKE_ID%") + "");
				print("</content>");
				print("</attr>");
				print("<attr id=\"SEQUENCE_ID\" fieldtype=\"hidden\">");
				print("<content>");
				print("" + resolve("%SEQUENCE_ID_S%") + "");
				print("</content>");
				print("</attr>");
				print("<attr id=\"P_TASK_ID\" fieldtype=\"hidden\">");
				print("<content>");
				print("" + resolve("%P_TASK_ID%") + "");
				print("</content>");
				print("</attr>");
				print("<attr id=\"NEXTURL_F\" fieldtype=\"hidden\">");
				print("<content>");
				print("" + resolve("%NEXTURL%") + "");
				print("</content>");
				print("</attr>");
				print("<attr id=\"ACTION_F\" fieldtype=\"hidden\">");
				print("<content>");
				print("" + resolve("%P_ACTION%") + "");
				print("</content>");
				print("</attr>");
				print("<attr id=\"P_CONTEXT_ID\" fieldtype=\"hidden\">");
				print("<content>");
				print("" + resolve("%P_CONTEXT_ID%") + "");
				print("</content>");
				print("</attr>");
				print("<attr id=\"P_TRX_ID\" fieldtype=\"hidden\">");
				print("<content>");
				print("" + resolve("%P_TRX_ID%") + "");
				print("</content>");
				print("</attr>");
				print("</attrset>");
				print("</grid>");
				print("<attrset>");
				// The save button's lock combines LCK_XAM_SAVE (set "true" in loadSection) with
				// P_READONLY.
				print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"" + cTranslations[7][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\" lock=\"" + resolve("%LCK_XAM_SAVE%") + "," + resolve("%P_READONLY%") + "\">");
				print("</attr>");
				print("</attrset>");
			}
			print("<attrset>");
			print("<attr id=\"P_SUBJECT_ID\" fieldtype=\"hidden\">");
			print("<content>");
			print("" + resolve("%P_SUBJECT_ID%") + "");
			print("</content>");
			print("</attr>");
			if (resolve("%P_INSTANCE_SELECT_NDS%").equals("")) {
				print("<attr id=\"P_INSTANCE_ID\" fieldtype=\"hidden\">");
				print("<content>");
				print("" + resolve("%P_INSTANCE_ID%") + "");
				print("</content>");
				print("</attr>");
			}
			print("<attr id=\"P_INTERLINK\" fieldtype=\"hidden\">");
			print("<content>");
			print("" + resolve("%P_INTERLINK%") + "");
			print("</content>");
			print("</attr>");
			// One hidden ctx_<context code> field per row of instance_ids, holding that ancestor's
			// instance id.
			lLoop219 = newLoop();
			lLoop219.setOver("instance_ids");
			lLoop219.start();
			while (lLoop219.isTrue()) {
				print("<attr id=\"ctx_" + resolve("%IDS_CONTEXT_CODE%") + "\" fieldtype=\"hidden\">");
				print("<content>");
				print("" + resolve("%IDS_INSTANCE_ID%") + "");
				print("</content>");
				print("</attr>");
			}
			lLoop219.finish();
			print("<attr id=\"P_HANDLE_TASK_ID\" fieldtype=\"hidden\">");
			print("<content>");
			print("" + resolve("%P_HANDLE_TASK_ID%") + "");
			print("</content>");
			print("</attr>");
			print("<attr id=\"NO_REFRESH\" fieldtype=\"hidden\">");
			print("<content>");
			print("" + resolve("%NO_REFRESH%") + "");
			print("</content>");
			print("</attr>");
			// With LCK_NEXT "true" or sequences switched off, only save_and_next is shown,
			// labelled Save. Otherwise it is labelled "Save and finish" with a separate Save
			// button next to it.
			if (resolve("%LCK_NEXT%").equals("true") || resolve("%ctx_ini_no_sequences%").equals("1")) {
				print("<attr fieldtype=\"submit_button\" id=\"save_and_next\" button_label=\"" + cTranslations[7][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\" lock=\"" + resolve("%P_READONLY%") + "\">");
				print("</attr>");
			}
			else {
				print("<attr fieldtype=\"submit_button\" id=\"save_and_next\" button_label=\"" + cTranslations[8][iLanguageIdx] + "\" class=\"btn-info\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\" lock=\"" + resolve("%P_READONLY%") + "\">");
				print("</attr>");
				print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\"" + cTranslations[7][iLanguageIdx] + "\" fspan=\"1\" mode=\"" + resolve("%BUTTON_MODE%") + "\" lock=\"" + resolve("%P_READONLY%") + "\">");
				print("</attr>");
			}
			print("</attrset>");
		}
		else {
			print("<attrset>");
			print("<attr id=\"feedbackerrortext\" fieldtype=\"feedbackerrortext\" width=\"100%\">");
			print("<content>");
			print("" + cTranslations[9][iLanguageIdx] + "");
			print("</content>");
			print("</attr>");
			print("</attrset>");
		}
		print("</diag>");
	}

	/**
	 * Handles a post: role check, target mapping, permission check, answer insert, processing,
	 * then a redirect. Early returns leave at the error and tmpsave redirects, so code after them
	 * never runs for those cases.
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
			else if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
		}
		
		iLanguageIdx = getLanguageIdx(cLanguages);
		Assign lAssign233;
		Sql lSql234;
		Sql lSql235;
		Sql lSql236;
		Sql lSql237;
		Sql lSql238;
		Sql lSql239;
		Sql lSql240;
		Sql lSql241;
		Sql lSql242;
		Sql lSql243;
		Sql lSql244;
		Loop lLoop247;
		CheyenneHelper lFileHelper246;
		Sql lSql248;
		Assign lAssign249;
		Sql lSql250;
		Assign lAssign251;
		Assign lAssign252;
		Assign lAssign253;
		Assign lAssign254;
		Assign lAssign255;
		Assign lAssign256;
		Assign lAssign257;
		Sql lSql258;
		Loop lLoop260;
		Sql lSql259;
		Sql lSql261;
		Sql lSql262;
		Assign lAssign263;
		Sql lSql264;
		Redirect lRedirect265;
		Assign lAssign266;
		Sql lSql267;
		Redirect lRedirect268;
		Assign lAssign269;
		Assign lAssign270;
		Sql lSql271;
		Assign lAssign272;
		Redirect lRedirect273;
		Assign lAssign274;
		Sql lSql275;
		Sql lSql276;
		Redirect lRedirect277;
		Sql lSql278;
		Redirect lRedirect279;
		Redirect lRedirect280;
		// A save_and_next post is processed as save, with the original target kept in org_target.
		// The task branch near the end compares org_target with "save_and_next" to mark the task
		// done.
		if (",save_and_next,".contains("," + getTarget() + ",")) {
			lAssign233 = newAssign();
			lAssign233.start();
			lAssign233.assign("org_target", "" + resolve("%target%", Dialog.ESCAPING.NONE) + "");
			lAssign233.assign("target", "save");
			lAssign233.finish();
		}
		// The type ids are fetched again under the id "questiontypes_s", because this section does
		// not use the values loaded for the form.
		lSql234 = newSql();
		lSql234.setId("questiontypes_s");
		lSql234.start();
		lSql234.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
		lSql234.finish();
		lSql235 = newSql();
		lSql235.setId("questiontypes_s");
		lSql235.start();
		lSql235.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
		lSql235.finish();
		lSql236 = newSql();
		lSql236.setId("questiontypes_s");
		lSql236.start();
		lSql236.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
		lSql236.finish();
		lSql237 = newSql();
		lSql237.setId("questiontypes_s");
		lSql237.start();
		lSql237.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
		lSql237.finish();
		lSql238 = newSql();
		lSql238.setId("questiontypes_s");
		lSql238.start();
		lSql238.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
		lSql238.finish();
		lSql239 = newSql();
		lSql239.setId("questiontypes_s");
		lSql239.start();
		lSql239.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
		lSql239.finish();
		lSql240 = newSql();
		lSql240.setId("questiontypes_s");
		lSql240.start();
		lSql240.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
		lSql240.finish();
		lSql241 = newSql();
		lSql241.setId("questiontypes_s");
		lSql241.start();
		lSql241.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
		lSql241.finish();
		lSql242 = newSql();
		lSql242.setId("questiontypes_s");
		lSql242.start();
		lSql242.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
		lSql242.finish();
		lSql243 = newSql();
		lSql243.setId("questiontypes_s");
		lSql243.start();
		lSql243.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
		lSql243.finish();
		lSql244 = newSql();
		lSql244.setId("questiontypes_s");
		lSql244.start();
		lSql244.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
		lSql244.finish();
		// Each STORAGE_F entry names a posted value. On save or tmpsave, and only for plain file
		// names, its data is written to disk under "<name>_xam_intake_answer". isPlainFileName
		// blocks names containing path separators or "." and "..".
		if (!resolve("%STORAGE_F%").equals("")) {
			lLoop247 = newLoop();
			lLoop247.setOver("STORAGE_F");
			lLoop247.start();
			while (lLoop247.isTrue()) {
				if (",save,tmpsave,".contains("," + getTarget() + ",") && isPlainFileName(resolve("%STORAGE_F%", Dialog.ESCAPING.NONE))) {
					lFileHelper246 = new CheyenneHelper(this);
					lFileHelper246.setId("" + resolve("%STORAGE_F%", Dialog.ESCAPING.NONE) + "");
					lFileHelper246.setFilename("" + resolve("%STORAGE_F%", Dialog.ESCAPING.NONE) + "_xam_intake_answer");
					lFileHelper246.setType("Disk");
					lFileHelper246.setAction("save");
					lFileHelper246.start();
					lFileHelper246.setData("" + resolve("%%STORAGE_F%%", Dialog.ESCAPING.NONE) + "");
					lFileHelper246.finish();
				}
			}
			lLoop247.finish();
		}
		// Permissions here come from user and data context only. Unlike loadSection, no instance
		// id is passed to get_permissions.
		lSql248 = newSql();
		lSql248.start();
		lSql248.append("SELECT\n");
		lSql248.append("p_data_context_id,\n");
		lSql248.append("p_list_context_id,\n");
		lSql248.append("p_view_context_id\n");
		lSql248.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE),
                              Sql.InOutType.IN);
		lSql248.addParameters(resolve("%P_CONTEXT_CODE%", Dialog.ESCAPING.NONE),
                              Sql.InOutType.IN);
		lSql248.append("FROM xam_contexts.get_context_ids(kp_util.sanatizenumber(?), ?)\n");
		lSql248.finish();
		lAssign249 = newAssign();
		lAssign249.start();
		lAssign249.assign("P_AUTH_CONTEXT_ID", "" + resolve("%P_DATA_CONTEXT_ID%", Dialog.ESCAPING.NONE) + "");
		lAssign249.finish();
		lSql250 = newSql();
		lSql250.setId("getauth_s");
		lSql250.start();
		lSql250.append("select\n");
		lSql250.append("auth_create,auth_read,auth_update,auth_inactive,auth_delete\n");
		lSql250.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE),
                              Sql.InOutType.IN);
		lSql250.addParameters(resolve("%P_AUTH_CONTEXT_ID%", Dialog.ESCAPING.NONE),
                              Sql.InOutType.IN);
		lSql250.append("FROM xam_contexts.get_permissions(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
		lSql250.finish();
		// An interlinked add with create rights sets P_INSTANCE_ID and P_SUBJECT_ID to the text
		// "null" before the answers are inserted.
		if (resolve("%P_INTERLINK%").equals("1") && resolve("%ACTION_F%").equals("add") && resolve("%auth_create%").equals("1")) {
			lAssign251 = newAssign();
			lAssign251.start();
			lAssign251.assign("P_INSTANCE_ID", "null");
			lAssign251.finish();
			lAssign252 = newAssign();
			lAssign252.start();
			lAssign252.assign("P_SUBJECT_ID", "null");
			lAssign252.finish();
		}
		// Adding needs auth_create "1", and any other ACTION_F needs auth_update "1". Otherwise
		// target becomes "notautorised" and nothing is written.
		if (resolve("%ACTION_F%").equals("add") && resolve("%auth_create%").equals("1") || !resolve("%ACTION_F%").equals("add") && resolve("%auth_update%").equals("1")) {
			if (",save,tmpsave,".contains("," + getTarget() + ",")) {
				lAssign253 = newAssign();
				lAssign253.start();
				lAssign253.assign("CURR_SUBJECT_ID", "" + resolve("%CURR_SUBJECT_ID_F%", Dialog.ESCAPING.NONE) + "");
				lAssign253.assign("FORM_ID", "" + resolve("%FORM_ID_F%", Dialog.ESCAPING.NONE) + "");
				lAssign253.finish();
			}
			// TMP_SAVE records which button was used: "0" for save, "1" for tmpsave.
			if (",save,".contains("," + getTarget() + ",")) {
				lAssign254 = newAssign();
				lAssign254.start();
				lAssign254.assign("TMP_SAVE", "0");
				lAssign254.finish();
			}
			if (",tmpsave,".contains("," + getTarget() + ",")) {
				lAssign255 = newAssign();
				lAssign255.start();
				lAssign255.assign("TMP_SAVE", "1");
				lAssign255.finish();
			}
			if (resolve("%ACTION_F%").equals("add")) {
				lAssign256 = newAssign();
				lAssign256.start();
				lAssign256.assign("P_ACTION_SHORT", "C");
				lAssign256.finish();
			}
			else if (resolve("%ACTION_F%").equals("edit")) {
				lAssign257 = newAssign();
				lAssign257.start();
				lAssign257.assign("P_ACTION_SHORT", "U");
				lAssign257.finish();
			}
			// A transaction id is created only when the form did not post one. All inserted
			// answers share it, and xam_process.process receives it.
			if (resolve("%P_TRX_ID%").equals("") && ",save,tmpsave,".contains("," + getTarget() + ",")) {
				lSql258 = newSql();
				lSql258.start();
				lSql258.append("select trx.P_TRX_ID\n");
				lSql258.addParameters(resolve("%SESSIONID%", Dialog.ESCAPING.NONE),
                                      Sql.InOutType.IN);
				lSql258.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE),
                                      Sql.InOutType.IN);
				lSql258.append("from xam_transactions.create_trx(?,  kp_util.sanatizenumber(?)) trx;\n");
				lSql258.finish();
			}
			// One XAM_TMP_ANSWER row per FORM_F field on save or tmpsave. It holds the answer, the
			// else text (the posted _else value when non-empty, otherwise the second '^^' part),
			// the set sequence from _ordergroup, the question id, the instance, the raw field id
			// and the transaction.
			lLoop260 = newLoop();
			lLoop260.setOver("FORM_F");
			lLoop260.start();
			while (lLoop260.isTrue()) {
				if (",save,tmpsave,".contains("," + getTarget() + ",")) {
					lSql259 = newSql();
					lSql259.start();
					lSql259.append("INSERT INTO XAM_TMP_ANSWER\n");
					lSql259.append("(intake_id, answer, answer_else, set_sequence, question_id, instance_id, field_id, trx_id)\n");
					lSql259.append("VALUES\n");
					lSql259.append("(\n");
					lSql259.addParameters(resolve("%P_INTAKE_ID%", Dialog.ESCAPING.NONE),
                                          Sql.InOutType.IN);
					lSql259.append("kp_util.sanatizenumber(?),\n");
					lSql259.addParameters(resolve("%%FORM_F%%", Dialog.ESCAPING.NONE),
                                          Sql.InOutType.IN);
					lSql259.append("kp_util.list_element(substr(?,1,256), 1,'^^'),\n");
					lSql259.addParameters(resolve("%%FORM_F%_else%", Dialog.ESCAPING.NONE),
                                          Sql.InOutType.IN);
					lSql259.append("case when kp_util.is_empty(?) = 0\n");
					lSql259.addParameters(resolve("%%FORM_F%_else%", Dialog.ESCAPING.NONE),
                                          Sql.InOutType.IN);
					lSql259.append("then substr(?,1,256)\n");
					lSql259.addParameters(resolve("%%FORM_F%%", Dialog.ESCAPING.NONE),
                                          Sql.InOutType.IN);
					lSql259.append("else kp_util.list_element(substr(?,1,256), 2,'^^')\n");
					lSql259.append("end,\n");
					lSql259.addParameters(resolve("%%FORM_F%_ordergroup%", Dialog.ESCAPING.NONE),
                                          Sql.InOutType.IN);
					lSql259.append("kp_util.sanatizenumber(?),\n");
					lSql259.addParameters(resolve("%FORM_F%", Dialog.ESCAPING.NONE),
                                          Sql.InOutType.IN);
					// The question id is the last four characters of the field id, so "N0_42-1234"
					// gives 1234.
					lSql259.append("kp_util.sanatizenumber(substring(? from '....$')),\n");
					lSql259.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE),
                                          Sql.InOutType.IN);
					lSql259.append("kp_util.sanatizenumber(?),\n");
					lSql259.addParameters(resolve("%FORM_F%", Dialog.ESCAPING.NONE),
                                          Sql.InOutType.IN);
					lSql259.append("?,\n");
					lSql259.addParameters(resolve("%P_TRX_ID%", Dialog.ESCAPING.NONE),
                                          Sql.InOutType.IN);
					lSql259.append("?\n");
					lSql259.append(")\n");
					lSql259.finish();
				}
			}
			lLoop260.finish();
			// Commits the inserted rows before xam_process.process is called on save.
			if (",save,tmpsave,".contains("," + getTarget() + ",")) {
				lSql261 = newSql();
				lSql261.start();
				lSql261.append("COMMIT;\n");
				lSql261.finish();
			}
			// Processing returns P_RESULT and NEW_INSTANCE_ID. Only "0" is treated as success
			// below.
			if (",save,".contains("," + getTarget() + ",")) {
				lSql262 = newSql();
				lSql262.start();
				lSql262.addParameters(resolve("%P_TRX_ID%", Dialog.ESCAPING.NONE),
                                      Sql.InOutType.IN);
				lSql262.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE),
                                      Sql.InOutType.IN);
				lSql262.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE),
                                      Sql.InOutType.IN);
				lSql262.append("select P_RESULT, P_NEW_INSTANCE_ID NEW_INSTANCE_ID from xam_process.process(?, kp_util.sanatizenumber(?), kp_util.sanatizenumber(?));\n");
				lSql262.finish();
			}
			// Result "4" is handled as not authorised: the work is rolled back and the user is
			// sent to xam.error with the current ids. The return stops every step that follows.
			if (resolve("%P_RESULT%").equals("4")) {
				lAssign263 = newAssign();
				lAssign263.start();
				lAssign263.assign("target", "notautorised");
				lAssign263.finish();
				lSql264 = newSql();
				lSql264.start();
				lSql264.append("ROLLBACK\n");
				lSql264.finish();
				lRedirect265 = newRedirect();
				lRedirect265.start();
				lRedirect265.append("cddid=xam.error&cmode=" + resolve("%cmode%", Dialog.ESCAPING.URL) + "&P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.URL) + "&P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.URL) + "&P_TASK_ID=" + resolve("%P_TASK_ID%", Dialog.ESCAPING.URL) + "&P_NAV_ID=" + resolve("%NAV_ID%", Dialog.ESCAPING.URL) + "&P_ACTION=" + resolve("%P_ACTION%", Dialog.ESCAPING.URL) + "&P_HANDLE_TASK_ID=" + resolve("%P_HANDLE_TASK_ID%", Dialog.ESCAPING.URL) + "&P_DIALOG=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&P_TRX_ID=" + resolve("%P_TRX_ID%", Dialog.ESCAPING.URL) + "");
				lRedirect265.finish();
				return;
			}
			// Any other non-zero result on save rolls back and redirects to xam.error as well.
			// Tmpsave posts never reach processing, so they skip this check.
			if (",save,".contains("," + getTarget() + ",") && !resolve("%P_RESULT%").equals("0")) {
				lAssign266 = newAssign();
				lAssign266.start();
				lAssign266.assign("target", "error");
				lAssign266.finish();
				lSql267 = newSql();
				lSql267.start();
				lSql267.append("ROLLBACK\n");
				lSql267.finish();
				lRedirect268 = newRedirect();
				lRedirect268.start();
				lRedirect268.append("cddid=xam.error&cmode=" + resolve("%cmode%", Dialog.ESCAPING.URL) + "&P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.URL) + "&P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.URL) + "&P_TASK_ID=" + resolve("%P_TASK_ID%", Dialog.ESCAPING.URL) + "&P_NAV_ID=" + resolve("%NAV_ID%", Dialog.ESCAPING.URL) + "&P_ACTION=" + resolve("%P_ACTION%", Dialog.ESCAPING.URL) + "&P_HANDLE_TASK_ID=" + resolve("%P_HANDLE_TASK_ID%", Dialog.ESCAPING.URL) + "&P_DIALOG=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&P_TRX_ID=" + resolve("%P_TRX_ID%", Dialog.ESCAPING.URL) + "");
				lRedirect268.finish();
				return;
			}
			// The processed instance id is stored in session scope as LAST_PROCESSED_INSTANCE, and
			// P_ROW_ID gets "N0" as its default.
			lAssign269 = newAssign();
			lAssign269.setScope("session");
			lAssign269.start();
			lAssign269.assign("LAST_PROCESSED_INSTANCE", "" + resolve("%NEW_INSTANCE_ID%", Dialog.ESCAPING.NONE) + "");
			lAssign269.finish();
			lAssign270 = newAssign();
			lAssign270.setDefault("N0");
			lAssign270.start();
			lAssign270.assign("P_ROW_ID", "" + resolve("%P_ROW_ID%", Dialog.ESCAPING.NONE) + "");
			lAssign270.finish();
			if (",save,tmpsave,".contains("," + getTarget() + ",")) {
				lSql271 = newSql();
				lSql271.start();
				lSql271.append("COMMIT\n");
				lSql271.finish();
			}
		}
		else {
			lAssign272 = newAssign();
			lAssign272.start();
			lAssign272.assign("target", "notautorised");
			lAssign272.finish();
		}
		// Tmpsave always ends here at endstream, passing the task handle and NO_REFRESH along.
		if (",tmpsave,".contains("," + getTarget() + ",")) {
			lRedirect273 = newRedirect();
			lRedirect273.start();
			lRedirect273.append("cddid=endstream&cmode=" + resolve("%cmode%", Dialog.ESCAPING.URL) + "&P_HANDLE_TASK_ID=" + resolve("%P_HANDLE_TASK_ID%", Dialog.ESCAPING.URL) + "&NO_REFRESH=" + resolve("%NO_REFRESH%", Dialog.ESCAPING.URL) + "");
			lRedirect273.finish();
			return;
		}
		// NEW_INSTANCE_ID gets P_INSTANCE_ID as its default, so an edit whose processing returned
		// no new id keeps the existing one for the redirects below.
		if (",save,tmpsave,".contains("," + getTarget() + ",")) {
			lAssign274 = newAssign();
			lAssign274.setDefault("" + resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE) + "");
			lAssign274.start();
			lAssign274.assign("NEW_INSTANCE_ID", "" + resolve("%NEW_INSTANCE_ID%", Dialog.ESCAPING.NONE) + "");
			lAssign274.finish();
		}
		// For a task, a saved add links the new instance to the task. A save_and_next post then
		// marks the task done and forwards to the next task returned by mark_done.
		if (!resolve("%P_TASK_ID%").equals("")) {
			if (resolve("%ACTION_F%").equals("add") && ",save,".contains("," + getTarget() + ",")) {
				lSql275 = newSql();
				lSql275.setId("IntakeShow_07");
				lSql275.start();
				lSql275.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE),
                                      Sql.InOutType.IN);
				lSql275.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE),
                                      Sql.InOutType.IN);
				lSql275.addParameters(resolve("%NEW_INSTANCE_ID%", Dialog.ESCAPING.NONE),
                                      Sql.InOutType.IN);
				lSql275.append("SELECT p_result FROM xam_handler_chy.select_instance(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(?));\n");
				lSql275.finish();
			}
			if (resolve("%org_target%").equals("save_and_next")) {
				if (",save,".contains("," + getTarget() + ",")) {
					lSql276 = newSql();
					lSql276.start();
					lSql276.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE),
                                          Sql.InOutType.IN);
					lSql276.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE),
                                          Sql.InOutType.IN);
					lSql276.append("select p_result, p_next_task_id from xam_handler_chy.mark_done(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
					lSql276.finish();
				}
				if (",save,".contains("," + getTarget() + ",")) {
					lRedirect277 = newRedirect();
					lRedirect277.start();
					lRedirect277.append("cddid=xam.handle_task&P_TASK_ID=" + resolve("%P_NEXT_TASK_ID%", Dialog.ESCAPING.URL) + "&PREV_TASK_ID=" + resolve("%P_TASK_ID%", Dialog.ESCAPING.URL) + "&skipkpwindowhistory=true");
					lRedirect277.finish();
					return;
				}
			}
		}
		// Contexts listed in ctx_ini_READONLY_AFTER_ADDEDIT_CONTEXTIDS reopen read-only after add
		// or edit. With "12,15" and P_CONTEXT_ID 15, ",12,15," contains ",15,", so the redirect
		// shows NEW_INSTANCE_ID in this dialog using the default child navigation's NAV_ID.
		if ((resolve("%ACTION_F%").equals("add") || resolve("%ACTION_F%").equals("edit")) && !resolve("%P_CONTEXT_ID%").equals("") && ("," + resolve("%ctx_ini_READONLY_AFTER_ADDEDIT_CONTEXTIDS%") + ",").contains("," + resolve("%P_CONTEXT_ID%") + ",")) {
			lSql278 = newSql();
			lSql278.start();
			lSql278.append("SELECT nav_id, url nav_url\n");
			lSql278.append("FROM xam_navigation\n");
			lSql278.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE),
                                  Sql.InOutType.IN);
			lSql278.append("WHERE parent_id = kp_util.sanatizenumber(?)\n");
			lSql278.append("AND is_default = 1\n");
			lSql278.append("AND deleted = 0\n");
			lSql278.finish();
			lRedirect279 = newRedirect();
			lRedirect279.start();
			lRedirect279.append("cddid=" + resolve("%cddid%", Dialog.ESCAPING.URL) + "&P_CONTEXT_ID=" + resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.URL) + "&P_INSTANCE_ID=" + resolve("%NEW_INSTANCE_ID%", Dialog.ESCAPING.URL) + "&P_TASK_ID=" + resolve("%P_TASK_ID%", Dialog.ESCAPING.URL) + "&P_NAV_ID=" + resolve("%NAV_ID%", Dialog.ESCAPING.URL) + "&P_ACTION=edit&cmode=" + resolve("%cmode%", Dialog.ESCAPING.URL) + "&P_HANDLE_TASK_ID=" + resolve("%P_HANDLE_TASK_ID%", Dialog.ESCAPING.URL) + "&P_READONLY=true");
			lRedirect279.finish();
		}
		else {
			// Every other outcome ends at endstream, including a post rejected as not authorised.
			lRedirect280 = newRedirect();
			lRedirect280.start();
			lRedirect280.append("cddid=endstream&cmode=" + resolve("%cmode%", Dialog.ESCAPING.URL) + "&P_HANDLE_TASK_ID=" + resolve("%P_HANDLE_TASK_ID%", Dialog.ESCAPING.URL) + "&NO_REFRESH=" + resolve("%NO_REFRESH%", Dialog.ESCAPING.URL) + "");
			lRedirect280.finish();
		}
	}
	/**
	 * Accepts only a single non-empty name segment. "a.txt" passes, while null, "", ".", "..",
	 * "../x" and "dir\\x" fail. The final File.getName comparison rejects any name the platform
	 * would split into a path.
	 */
	private static boolean isPlainFileName(String aName) {
		return aName != null && !aName.isEmpty() && !aName.equals(".") && !aName.equals("..")
				&& aName.indexOf('/') < 0 && aName.indexOf('\\') < 0
				&& new File(aName).getName().equals(aName);
	}

	/**
	 * Language codes whose positions match the columns of each cTranslations row. Column 0 holds
	 * the message key (e.g. "Add.cmd") and goes with the null entry.
	 */
	private static final String[] cLanguages = {null, "nl", "en"};
	/**
	 * Row order is fixed by the indices used above: 0 Add, 1 Edit, 2 Close, 3 Cancel, 4 View, 5
	 * History, 6 Delete, 7 Save, 8 Save and finish, 9 not-authorised text. Inserting a row shifts
	 * every later index.
	 */
	private static final String[][] cTranslations =
		{
			{
				"Add.cmd",
				"Toevoegen",
				"Add"
			},
			{
				"Edit.cmd",
				"Wijzig",
				"Edit"
			},
			{
				"Close.cmd",
				"Afsluiten",
				"Close"
			},
			{
				"Cancel.cmd",
				"Annuleer",
				"Cancel"
			},
			{
				"View.cmd",
				"Bekijk",
				"View"
			},
			{
				"Historie.cmd",
				"Historie",
				"History"
			},
			{
				"Delete.cmd",
				"Verwijder",
				"Delete"
			},
			{
				"Save.cmd",
				"Opslaan",
				"Save"
			},
			{
				"SaveAndNext.cmd",
				"Opslaan en afronden",
				"Save and finish"
			},
			{
				"XAMNotAuthorised.msg",
				"U hebt geen machtigingen om dit onderdeel te bekijken.",
				"You are not authorised to view this."
			}
		};
}
