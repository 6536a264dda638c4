/*
 * Loads, renders and saves one data instance as a set of configured questions, in three phases
 * that the dialog engine calls per request mode. The load phase resolves context and permission
 * variables. It then runs a chain of named SQL result sets (questions, answer options, answers,
 * file data) whose columns are read back as variables by later steps. The render phase walks those
 * same named sets ("questions", "<id>_answers", "<id>_questionanswers" and others) to print the
 * markup, so set ids and column aliases are a contract between the two phases. The submit phase
 * writes posted fields into a temporary answer table under a transaction id, calls a database
 * process routine and redirects by its outcome.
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

import org.apache.log4j.Logger;

/**
 * Inside each section the components run in a fixed order, because each Sql or Assign reads
 * through resolve the variables that earlier components produced. Moving a block above the block
 * that fills its variables makes it read them before they are set.
 */
public class instance_data extends nl.evlavel.cheyenne.engine.Dialog {

	/**
	 * Store the index in the cTranslations and cLanguages arrays of the
	 * current language. This index is set when the dialog is executed to the
	 * language of the session.
	 */
	private int iLanguageIdx;
	/**
	 * Comma-separated list of required roles, taken from the "role" annotation at the start of
	 * every section. When it is null the dialog declares no role requirement and the role check is
	 * skipped.
	 */
	private String iAuthRoles;
	
	/**
	 * Shared class logger; the role check writes the current role and the required roles to it at
	 * info level.
	 */
	private static Logger log4j = Log4jUtil.createLogger();
	
	/**
	 * Turns the engine's legacy mode off; this is the only setup the dialog performs here.
	 */
	protected void initialize() {
		setLegacyMode(false);
	}

	/**
	 * In mode "Load", this method is called to load the dialog.
	 */
	protected void loadSection() {
		
		// Role check, repeated at the start of each section. The required list and the session
		// role are both wrapped in commas, so only whole entries match. Example: required
		// "admin,editor" becomes ",admin,editor,", and role "edit" becomes ",edit,", which is not
		// found, so the call throws; role "editor" passes. An empty or missing role throws before
		// the list is consulted.
		this.iAuthRoles = this.getAnnotation("role");
		if(this.iAuthRoles != null) {
			// Where default access check is defined!
			String role = this.getRole();
			// getRole() is called a second time for the log line, apart from the value used in the
			// check below.
			log4j.info("Current role: " + this.getRole());
			log4j.info("Required roles: " + this.iAuthRoles);
			if(role == null || role.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if(!((","+this.iAuthRoles+",").contains(","+role+","))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}

		// Cache the current language
		iLanguageIdx = getLanguageIdx(cLanguages);
		
		//Haal navisgation_sql op
		Sql Nav_SQL = newSql();
		// Looks up the navigation entry for P_NAV_ID and skips deleted rows. Its columns come back
		// aliased S_ADD_CONTEXT, S_VIEW_CONTEXT, S_EDIT_CONTEXT and ADDRESS_RAW. The S_* values
		// are read further down to seed the three context id parameters.
		Nav_SQL.start();
		Nav_SQL.append("SELECT\n");
		Nav_SQL.append("add_context s_add_context,\n");
		Nav_SQL.append("view_context s_view_context,\n");
		Nav_SQL.append("edit_context s_edit_context,\n");
		Nav_SQL.append("address address_raw\n");
		Nav_SQL.append("FROM\n");
		Nav_SQL.append("xam_navigation n\n");
		Nav_SQL.append("WHERE\n");
		// Parameters are bound by position. Each addParameters call sits directly before the
		// appended text that holds its ?, so bind order matches placeholder order. Every query in
		// this class follows that pattern, and moving an append or addParameters call shifts every
		// later binding.
		Nav_SQL.addParameters(resolve("%P_NAV_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		Nav_SQL.append("n.nav_id = kp_util.sanatizenumber(?)\n");
		Nav_SQL.append("AND n.deleted = 0\n");
		Nav_SQL.finish();
		
		//Haal context ids
		Sql docbase_SQL = newSql();
		// Resolves the data, list and view context ids for the requested context id or code
		// through xam_contexts.get_context_ids. P_DATA_CONTEXT_ID from this result becomes the
		// authorization context, and P_VIEW_CONTEXT_ID is the fallback for a missing context id.
		docbase_SQL.start();
		docbase_SQL.append("SELECT\n");
		docbase_SQL.append("p_data_context_id,\n");
		docbase_SQL.append("p_list_context_id,\n");
		docbase_SQL.append("p_view_context_id\n");
		docbase_SQL.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		docbase_SQL.addParameters(resolve("%P_CONTEXT_CODE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		docbase_SQL.append("FROM xam_contexts.get_context_ids(kp_util.sanatizenumber(?), ?)\n");
		docbase_SQL.finish();
		
		// When the request names no context id, the view context id found above becomes
		// P_CONTEXT_ID, so the later context-based queries get an id to bind.
		if (resolve("%P_CONTEXT_ID%").equals("")) {
			//Assign P_CONTEXT_ID
			Assign docbase_assign = newAssign();
			docbase_assign.start();
			docbase_assign.assign("P_CONTEXT_ID", ""+resolve("%P_VIEW_CONTEXT_ID%", Dialog.ESCAPING.NONE)+"");
			docbase_assign.finish();
		}
		
		//assigen p_auth_context id
		Assign auth_assign = newAssign();
		// Permissions are checked against the data context rather than the requested context, so
		// P_AUTH_CONTEXT_ID copies P_DATA_CONTEXT_ID. P_SUB is assigned its own resolved value.
		auth_assign.start();
		auth_assign.assign("P_AUTH_CONTEXT_ID", ""+resolve("%P_DATA_CONTEXT_ID%", Dialog.ESCAPING.NONE)+"");
		auth_assign.assign("P_SUB", ""+resolve("%P_SUB%", Dialog.ESCAPING.NONE)+"");
		auth_assign.finish();
		
		// The switch has only a default branch, so every database type runs the same statements.
		switch (getDatabaseType()) {
			
			default: {
				
				//Sql: getauth_l
				Sql getauth_Sql = newSql();
				// Fetches the create, read, update, inactive and delete flags for the current user
				// on the authorization context and the requested instance. The access test further
				// down and the one in dialogSection read these as AUTH_READ, AUTH_CREATE and
				// AUTH_UPDATE, so this query must run before either test.
				getauth_Sql.setId("getauth_l");
				getauth_Sql.start();
				getauth_Sql.append("SELECT\n");
				getauth_Sql.append("auth_create,\n");
				getauth_Sql.append("auth_read,\n");
				getauth_Sql.append("auth_update,\n");
				getauth_Sql.append("auth_inactive,\n");
				getauth_Sql.append("auth_delete\n");
				getauth_Sql.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				getauth_Sql.addParameters(resolve("%P_AUTH_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				getauth_Sql.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				getauth_Sql.append("FROM xam_contexts.get_permissions(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
				getauth_Sql.finish();
				
				//Assign S_EDIT_CONTEXT
				Assign s_edit_context = newAssign();
				// S_EDIT_CONTEXT from the navigation entry is assigned again, with
				// P_EDIT_CONTEXT_ID registered as the default of this Assign.
				s_edit_context.setDefault(""+resolve("%P_EDIT_CONTEXT_ID%", Dialog.ESCAPING.NONE)+"");
				s_edit_context.start();
				s_edit_context.assign("S_EDIT_CONTEXT", ""+resolve("%S_EDIT_CONTEXT%", Dialog.ESCAPING.NONE)+"");
				s_edit_context.finish();
				
				Assign context_ids_assign = newAssign();
				// Replaces the add, edit and view context ids with the values from the navigation
				// entry, with P_VIEW_CONTEXT_ID as the Assign default. P_EDIT_CONTEXT_ID takes
				// S_EDIT_CONTEXT as assigned just above.
				context_ids_assign.setDefault(""+resolve("%P_VIEW_CONTEXT_ID%", Dialog.ESCAPING.NONE)+"");
				context_ids_assign.start();
				context_ids_assign.assign("P_ADD_CONTEXT_ID", ""+resolve("%S_ADD_CONTEXT%", Dialog.ESCAPING.NONE)+"");
				context_ids_assign.assign("P_EDIT_CONTEXT_ID", ""+resolve("%S_EDIT_CONTEXT%", Dialog.ESCAPING.NONE)+"");
				context_ids_assign.assign("P_VIEW_CONTEXT_ID", ""+resolve("%S_VIEW_CONTEXT%", Dialog.ESCAPING.NONE)+"");
				context_ids_assign.finish();
				
				//P_ACTION
				Assign s_action= newAssign();
				// P_ACTION is reassigned with "edit" as its default. The access test below only
				// grants add or edit access for the values "add" and "edit".
				s_action.setDefault("edit");
				s_action.start();
				s_action.assign("P_ACTION", ""+resolve("%P_ACTION%", Dialog.ESCAPING.NONE)+"");
				s_action.finish();
				
				//Config
				Assign lock_assing= newAssign();
				// LOCK_LIB and LOCK_USERMANAGEMENT get "true" as their default.
				// LOCK_USERMANAGEMENT is read from EXTERNAL_USERMANAGEMENT, not from a variable of
				// its own name.
				lock_assing.setDefault("true");
				lock_assing.start();
				lock_assing.assign("LOCK_LIB", ""+resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE)+"");
				lock_assing.assign("LOCK_USERMANAGEMENT", ""+resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE)+"");
				lock_assing.finish();
				
				// Access test, mirrored in dialogSection. A read-only request needs AUTH_READ "1";
				// any other request needs AUTH_CREATE "1" with P_ACTION "add", or AUTH_UPDATE "1"
				// with P_ACTION "edit". Example: P_READONLY "", P_ACTION "add" and AUTH_CREATE "0"
				// fails, so the instance row is not read. P_READONLY "true" with AUTH_READ "1"
				// passes whatever the action is.
				if ((resolve("%P_READONLY%").equals("true") && ("1".equals(resolve("%AUTH_READ%")))) || (!(resolve("%P_READONLY%").equals("true")) && 
					((resolve("%P_ACTION%").equals("add") && ("1".equals(resolve("%AUTH_CREATE%")))) || (resolve("%P_ACTION%").equals("edit") && ("1".equals(resolve("%AUTH_UPDATE%"))))) 
				)) {

					//Sql: instances_l
					Sql instances_Sql = newSql();
					// Reads the requested instance row. Its SUBJECT_ID and INSTANCE_ID columns are
					// copied into P_SUBJECT_ID and P_INSTANCE_ID, so later queries bind the ids
					// stored in the table instead of the raw request values.
					instances_Sql.start();
					instances_Sql.append("select\n");
					instances_Sql.append("instance_id,\n");
					instances_Sql.append("subject_id,\n");
					instances_Sql.append("parent_id\n");
					instances_Sql.append("from xam_instance\n");
					instances_Sql.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
					instances_Sql.append("where instance_id = kp_util.sanatizenumber(?)\n");
					instances_Sql.finish();
					
					//assign subject
					Assign subjectid_assign = newAssign();
					subjectid_assign.start();
					subjectid_assign.assign("P_SUBJECT_ID", ""+resolve("%SUBJECT_ID%", Dialog.ESCAPING.NONE)+"");
					subjectid_assign.finish();
					
					//Sql: instance_ids
					Sql instance_ids_Sql = newSql();
					// Lists the instance itself and every ancestor in its parent_path array,
					// joined to the contexts that carry a code. The result is pairs of context
					// code and instance id under the set id "instance_ids".
					instance_ids_Sql.setId("instance_ids");
					instance_ids_Sql.start();
					instance_ids_Sql.append("select\n");
					instance_ids_Sql.append("c.context_code ids_context_code,\n");
					instance_ids_Sql.append("p.instance_id ids_instance_id\n");
					instance_ids_Sql.append("from xam_instance p\n");
					instance_ids_Sql.append("join xam_context c on c.context_id = p.context_id and c.context_code is not null\n");
					instance_ids_Sql.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
					instance_ids_Sql.append("join xam_instance i on (p.instance_id = any(i.parent_path) or p.instance_id = i.instance_id) and i.instance_id = kp_util.sanatizenumber(?)\n");
					instance_ids_Sql.finish();
					
					//assign instance
					Assign instanceassign = newAssign();
					instanceassign.start();
					instanceassign.assign("P_INSTANCE_ID", ""+resolve("%INSTANCE_ID%", Dialog.ESCAPING.NONE)+"");
					instanceassign.finish();
				}
				
				//assign data
				Assign data_assign = newAssign();
				// Carries request values into dialog variables. LCK_XAM_SAVE is set to "true"
				// whatever the input. P_CONTEXT_ID may already hold the view context fallback
				// chosen earlier.
				data_assign.start();
				data_assign.assign("P_CONTEXT_ID", ""+resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE)+"");
				data_assign.assign("LCK_XAM_SAVE", "true");
				data_assign.assign("FEEDBACK_ERROR", ""+resolve("%FEEDBACK_ERROR%", Dialog.ESCAPING.NONE)+"");
				data_assign.assign("FEEDBACK_OK", ""+resolve("%FEEDBACK_OK%", Dialog.ESCAPING.NONE)+"");
				data_assign.assign("P_HISTORY", ""+resolve("%P_HISTORY%", Dialog.ESCAPING.NONE)+"");
				data_assign.assign("LCK_NEXT", ""+resolve("%LCK_NEXT%", Dialog.ESCAPING.NONE)+"");
				data_assign.assign("P_HANDLE_TASK_ID", ""+resolve("%P_HANDLE_TASK_ID%", Dialog.ESCAPING.NONE)+"");
				data_assign.finish();
				
				//Sql: questiontypes_l
				Sql questiontypes_Sql = newSql();
				// Each of the following single-row lookups maps one question type name to its id
				// under a column alias such as QT_OPEN, and all of them share the set id
				// "questiontypes_l". The question loops and dialogSection compare QUESTIONTYPE_ID
				// against the QT_* variables these lookups produce.
				questiontypes_Sql.setId("questiontypes_l");
				questiontypes_Sql.start();
				questiontypes_Sql.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
				questiontypes_Sql.finish();

				//Sql: questiontypes_l
				Sql questiontypes_Sql_2 = newSql();
				questiontypes_Sql_2.setId("questiontypes_l");
				questiontypes_Sql_2.start();
				questiontypes_Sql_2.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
				questiontypes_Sql_2.finish();

				//Sql: questiontypes_l
				Sql questiontypes_Sql_3 = newSql();
				questiontypes_Sql_3.setId("questiontypes_l");
				questiontypes_Sql_3.start();
				questiontypes_Sql_3.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
				questiontypes_Sql_3.finish();

				//Sql: questiontypes_l
				Sql questiontypes_Sql_4 = newSql();
				questiontypes_Sql_4.setId("questiontypes_l");
				questiontypes_Sql_4.start();
				questiontypes_Sql_4.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
				questiontypes_Sql_4.finish();

				//Sql: questiontypes_l
				Sql questiontypes_Sql_5 = newSql();
				questiontypes_Sql_5.setId("questiontypes_l");
				questiontypes_Sql_5.start();
				questiontypes_Sql_5.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
				questiontypes_Sql_5.finish();

				//Sql: questiontypes_l
				Sql questiontypes_Sql_6 = newSql();
				questiontypes_Sql_6.setId("questiontypes_l");
				questiontypes_Sql_6.start();
				questiontypes_Sql_6.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
				questiontypes_Sql_6.finish();

				//Sql: questiontypes_l
				Sql questiontypes_Sql_7 = newSql();
				questiontypes_Sql_7.setId("questiontypes_l");
				questiontypes_Sql_7.start();
				questiontypes_Sql_7.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
				questiontypes_Sql_7.finish();

				//Sql: questiontypes_l
				Sql questiontypes_Sql_8 = newSql();
				questiontypes_Sql_8.setId("questiontypes_l");
				questiontypes_Sql_8.start();
				questiontypes_Sql_8.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
				questiontypes_Sql_8.finish();

				//Sql: questiontypes_l
				Sql questiontypes_Sql_9 = newSql();
				questiontypes_Sql_9.setId("questiontypes_l");
				questiontypes_Sql_9.start();
				questiontypes_Sql_9.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
				questiontypes_Sql_9.finish();

				//Sql: questiontypes_l
				Sql questiontypes_Sql_10 = newSql();
				questiontypes_Sql_10.setId("questiontypes_l");
				questiontypes_Sql_10.start();
				questiontypes_Sql_10.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
				questiontypes_Sql_10.finish();

				//Sql: questiontypes_l
				Sql questiontypes_Sql_11 = newSql();
				questiontypes_Sql_11.setId("questiontypes_l");
				questiontypes_Sql_11.start();
				questiontypes_Sql_11.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
				questiontypes_Sql_11.finish();

				//Sql: questiontypes_l
				Sql questiontypes_Sql_12 = newSql();
				questiontypes_Sql_12.setId("questiontypes_l");
				questiontypes_Sql_12.start();
				questiontypes_Sql_12.append("SELECT QUESTIONTYPE_ID  \"QT_AUTONUMBER\"\t\t  FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'autonumber'\n");
				questiontypes_Sql_12.finish();
				
				//Sql: questiontypes_l
				Sql questiontypes_files = newSql();
				questiontypes_files.setId("questiontypes_l");
				questiontypes_files.start();
				questiontypes_files.append("SELECT QUESTIONTYPE_ID  \"QT_FILE\"\t\t      FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'file_q'\n");
				questiontypes_files.finish();
				
				//assign P_TRX_ID
				Assign trx= newAssign();
				// P_TRX_ID from the request is kept as a variable. The submit phase creates a new
				// transaction only when this value is empty.
				trx.start();
				trx.assign("P_TRX_ID", ""+resolve("%P_TRX_ID%", Dialog.ESCAPING.NONE)+"");
				trx.finish();
				
				// With no instance id this is a new instance, so the root data context of
				// P_CONTEXT_ID (the one whose parent_id is -1) is fetched as ROOT_CONTEXT_ID. The
				// question block below runs only when the instance id or this root id is present.
				if(resolve("%P_INSTANCE_ID%").equals("")){
					Sql getrootcontext_Sql = newSql();
					getrootcontext_Sql.start();
					getrootcontext_Sql.append("select c.context_id ROOT_CONTEXT_ID\n");
					getrootcontext_Sql.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
					getrootcontext_Sql.append("from xam_contexts.get_context_ids(kp_util.sanatizenumber(?),null) ci\n");
					getrootcontext_Sql.append("join xam_context c on ci.p_data_context_id=c.context_id and parent_id=-1\n");
					getrootcontext_Sql.finish();
				} else {
					//Sql: instance deleted flag
					Sql instancedeleted_Sql = newSql();
					// For an existing instance, P_INSTANCE_DELETED is the result of comparing
					// DELETED with 1 as a numeric value.
					instancedeleted_Sql.start();
					instancedeleted_Sql.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
					instancedeleted_Sql.append("select DELETED = 1::numeric as P_INSTANCE_DELETED from xam_instance where instance_id = kp_util.sanatizenumber(?)\n");
					instancedeleted_Sql.finish();
				}
				
				// When P_NOREDIR is "true", the view-attribute and context-type checks are
				// skipped, so P_CONTEXT_REDIR keeps whatever value it already had.
				if(resolve("%P_NOREDIR%").equals("true")){
				} else {
				
					//Sql: fieldinfos
					Sql fieldinfos_Sql = newSql();
					// The view_attribute of the data context is used below as a question id: that
					// question's answer names a context. It is empty when the data context has
					// none.
					fieldinfos_Sql.start();
					fieldinfos_Sql.append("select\n");
					fieldinfos_Sql.append("c.view_attribute\n");
					fieldinfos_Sql.append("from xam_context c\n");
					fieldinfos_Sql.addParameters(resolve("%P_DATA_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
					fieldinfos_Sql.append("where c.context_id = kp_util.sanatizenumber(?)\n");
					fieldinfos_Sql.finish();
					
					//Sql: context_info
					Sql context_info = newSql();				
					// contexttype reads the type name of the requested context for the redirect
					// checks.
					context_info.start();
					context_info.append("select\n");
					context_info.append("ct.contexttype_name contexttype\n");
					context_info.append("from xam_context c\n");
					context_info.append("join xam_contexttype ct on ct.contexttype_id = c.contexttype_id\n");
					context_info.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
					context_info.append("where c.context_id = kp_util.sanatizenumber(?)\n");
					context_info.finish();
					
					// Without a view attribute, only a LISTVIEW context sets P_CONTEXT_REDIR, and
					// only when the current dialog id (cddid) does not contain "listview". A cddid
					// that already contains "listview" leaves the redirect empty, and loading
					// continues.
					if(resolve("%view_attribute%").equals("")){
						if(resolve("%contexttype%").equals("LISTVIEW") && !resolve("%cddid%").contains("listview")){
							//assign p_context_redir
							Assign redir_assign = newAssign();
							redir_assign.start();
							redir_assign.assign("P_CONTEXT_REDIR", "LISTVIEW");
							redir_assign.finish();
						}
						
					} else {
						
						//Sql: fieldinfos_2 
						Sql fieldinfos_Sql_2 = newSql();
						// Reads this instance's answer to the view-attribute question. The numeric
						// answer is a context id, returned as instance_view_context together with
						// that context's type name.
						fieldinfos_Sql_2.start();
						fieldinfos_Sql_2.append("select\n");
						fieldinfos_Sql_2.append("ia.answer_number instance_view_context, ct.contexttype_name\n");
						fieldinfos_Sql_2.append("from xam_intake_answer_actual ia\n");
						fieldinfos_Sql_2.append("join xam_context c on c.context_id = ia.answer_number\n");
						fieldinfos_Sql_2.append("join xam_contexttype ct on ct.contexttype_id = c.contexttype_id\n");
						fieldinfos_Sql_2.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						fieldinfos_Sql_2.append("where instance_id = kp_util.sanatizenumber(?)\n");
						fieldinfos_Sql_2.addParameters(resolve("%view_attribute%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						fieldinfos_Sql_2.append("and question_id = kp_util.sanatizenumber(?)\n");

						fieldinfos_Sql_2.finish();
						
						// The checks run in order, so the answered context's type wins over the
						// requested context's type. LISTVIEW redirects to LISTVIEW unless cddid
						// contains "listview". VIEW redirects to ADDEDIT unless cddid contains
						// "addedit". Only when neither applies does a LISTVIEW requested context
						// redirect. Example: contexttype_name "VIEW" with a cddid lacking
						// "addedit" gives ADDEDIT even when contexttype is LISTVIEW.
						if(resolve("%contexttype_name%").equals("LISTVIEW") && !resolve("%cddid%").contains("listview")){
							//assign p_context_redir
							Assign redir_assign = newAssign();
							redir_assign.start();
							redir_assign.assign("P_CONTEXT_REDIR", "LISTVIEW");
							redir_assign.finish();
						} else if(resolve("%contexttype_name%").equals("VIEW") && !resolve("%cddid%").contains("addedit")){
							
							Assign redir_assign = newAssign();
							redir_assign.start();
							redir_assign.assign("P_CONTEXT_REDIR", "ADDEDIT");
							redir_assign.finish();
							
						} else if(resolve("%contexttype%").equals("LISTVIEW") && !resolve("%cddid%").contains("listview")){
							//assign p_context_redir
							Assign redir_assign = newAssign();
							redir_assign.start();
							redir_assign.assign("P_CONTEXT_REDIR", "LISTVIEW");
							redir_assign.finish();
						}
						
						// When the instance answered the view-attribute question, that context
						// replaces P_CONTEXT_ID for the rest of loading, so the questions and
						// labels come from the answered context.
						if(!resolve("%instance_view_context%").equals("")){
							//assigen p_context_id
							Assign context_assign = newAssign();
							context_assign.start();
							context_assign.assign("P_CONTEXT_ID", ""+resolve("%instance_view_context%", Dialog.ESCAPING.NONE)+"");
							context_assign.finish();
						}
					}
				}
				
				// A non-empty P_CONTEXT_REDIR skips all question and answer loading; only the
				// label query at the end still runs.
				if(resolve("%P_CONTEXT_REDIR%").equals("")){
				
					// Get all information
					Sql getcontextInfo_en_Sql = newSql();
					// Loads LAYOUT, CONTEXT_CODE, CONTEXT_ID and CONTEXT_NAME of the final
					// P_CONTEXT_ID. dialogSection prints the last three in the context header.
					getcontextInfo_en_Sql.setId("stmt_10");
					getcontextInfo_en_Sql.start();
					getcontextInfo_en_Sql.append("SELECT\n");
					getcontextInfo_en_Sql.append("layout, context_code, context_id, context_name\n");
					getcontextInfo_en_Sql.append("FROM xam_context\n");
					getcontextInfo_en_Sql.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
					getcontextInfo_en_Sql.append("where context_id = kp_util.sanatizenumber(?)\n");
					getcontextInfo_en_Sql.finish();
				
					// Question data is built only for an existing instance, or for a new one whose
					// root data context was found.
					if(!(resolve("%P_INSTANCE_ID%").equals("")) || !(resolve("%ROOT_CONTEXT_ID%").equals("")) ){
						
						Sql current_user = newSql();
						// Finds the subject of the logged-in user by matching cusername against
						// SUBJECT_DESCRIPTION. This query shares the set id "stmt_10" with the
						// context query above. CURR_SUBJECT_ID_S is then assigned its own value.
						current_user.setId("stmt_10");
						current_user.start();
						current_user.append("/*Haal huidige gebruiker*/\n");
						current_user.append("SELECT\n");
						current_user.append("SUBJECT_ID CURR_SUBJECT_ID_S\n");
						current_user.append("FROM XAM_SUBJECT_USER\n");
						current_user.addParameters(resolve("%cusername%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						current_user.append("WHERE SUBJECT_DESCRIPTION = ?\n");
						current_user.finish();
						
						//assign curr_subject_id_s
						Assign subject_S_assign = newAssign();
						subject_S_assign.start();
						subject_S_assign.assign("CURR_SUBJECT_ID_S", ""+resolve("%CURR_SUBJECT_ID_S%", Dialog.ESCAPING.NONE)+"");
						subject_S_assign.finish();
						
						//assigen NEXURL
						Assign nexturl_assign = newAssign();
						nexturl_assign.start();
						nexturl_assign.assign("NEXTURL", ""+resolve("%NEXTURL%", Dialog.ESCAPING.NONE)+"");
						nexturl_assign.finish();
						
						// A posted P_SUBJECT_ID_S overrides P_SUBJECT_ID, with the current user's
						// subject as the Assign default. Without it, P_SUBJECT_ID keeps the value
						// from the instance row.
						if(!( resolve("%P_SUBJECT_ID_S%").equals(""))){
							
							//assigen p_subject_id
							Assign subject_assign = newAssign();
							subject_assign.setDefault(""+resolve("%CURR_SUBJECT_ID_S%", Dialog.ESCAPING.NONE)+"");
							subject_assign.start();
							subject_assign.assign("P_SUBJECT_ID", ""+resolve("%P_SUBJECT_ID_S%", Dialog.ESCAPING.NONE)+"");
							subject_assign.finish();
						}


						// SEQUENCE_ID is set only when SEQUENCE_ID_S is non-empty; otherwise it
						// keeps any value it already had.
						if(!(resolve("%SEQUENCE_ID_S%").equals(""))){
							
							//assign sequence_id
							Assign sequenc_assign = newAssign();
							sequenc_assign.start();
							sequenc_assign.assign("SEQUENCE_ID", ""+resolve("%SEQUENCE_ID_S%", Dialog.ESCAPING.NONE)+"");
							sequenc_assign.finish();
						}
						
						// Haal roltaak op bij persoon
						Sql getroleposinfo_en_Sql = newSql();
						// Finds the position number of the role that links the current user's
						// subject to the target subject, through XAM_GET_ROLE_ID. That number
						// selects one bit in the question rights masks used below.
						getroleposinfo_en_Sql.setId("roleposition");
						getroleposinfo_en_Sql.start();
						getroleposinfo_en_Sql.append("SELECT\n");
						getroleposinfo_en_Sql.append("P.POSITION \"ROLE_POS\"\n");
						getroleposinfo_en_Sql.append("FROM XAM_ROLE_POSITION P\n");
						getroleposinfo_en_Sql.addParameters(resolve("%CURR_SUBJECT_ID_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						getroleposinfo_en_Sql.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						getroleposinfo_en_Sql.append("WHERE P.ROLE_ID = XAM_GET_ROLE_ID(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
						getroleposinfo_en_Sql.finish();
						
						//assign role_pos
						Assign rolpos_assign = newAssign();
						// ROLE_POS is reassigned with "0" as its default; every rights expression
						// in the questions query binds this value.
						rolpos_assign.setDefault("0");
						rolpos_assign.start();
						rolpos_assign.assign("ROLE_POS", ""+resolve("%ROLE_POS%", Dialog.ESCAPING.NONE)+"");
						rolpos_assign.finish();

						//assigen p_row_id
						Assign proid_assign = newAssign();
						// P_ROW_ID gets "N0" as its default. It prefixes the generated ids of
						// contexts that have no instance on the current path.
						proid_assign.setDefault("N0");
						proid_assign.start();
						proid_assign.assign("P_ROW_ID", ""+resolve("%P_ROW_ID%", Dialog.ESCAPING.NONE)+"");
						proid_assign.finish();
						
						// Loads the question events of P_CONTEXT_ID for data-type contexts.
						// Q_INSTANCE_ID is the instance id on the path for the question's context,
						// or P_ROW_ID, "_" and the context id when there is none, e.g. "N0_42".
						// Destinations are prefixed per entry: instance 7 with dst_question_id
						// "10,11" gives "7-10,7-11". The three P_ROW_ID bindings fill the three ?
						// in those expressions, in order.
						Sql events_Sql = newSql();
	
						events_Sql.setId("events");
						events_Sql.start();
						events_Sql.append("select\n");
						events_Sql.append("cqe.question_id event_question_id,\n");
						events_Sql.addParameters(resolve("%P_ROW_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						events_Sql.append("nvl(to_char(i.instance_id), ? || '_' || c.context_id) Q_INSTANCE_ID,\n");
						events_Sql.append("cqe.answer event_answer,\n");
						events_Sql.append("cqe.action\tevent_action,\n");
						events_Sql.addParameters(resolve("%P_ROW_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						events_Sql.addParameters(resolve("%P_ROW_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						events_Sql.append("nvl(to_char(i.instance_id), ? || '_' || c.context_id) || '-' || replace(cqe.dst_question_id, ',', ',' || nvl(to_char(i.instance_id), ? || '_' || c.context_id) || '-') event_dst_question_ids\n");
						events_Sql.append("from xam_context_question_event cqe\n");
						events_Sql.append("join xam_context_question cq on cq.question_id = cqe.question_id\n");
						events_Sql.append("join xam_contexts.context_list(null) c on c.context_id = cq.context_id and c.contexttype_id =xam_contexts.datatype()\n");
						events_Sql.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						events_Sql.append("left join xam_instances.get_instance_path_as_table(kp_util.sanatizenumber(?)) i on i.context_id = c.context_id\n");
						events_Sql.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						events_Sql.append("where cqe.context_id = kp_util.sanatizenumber(?)\n");
						events_Sql.finish();
						
						// When a task id is present, loading marks the task as opened through
						// xam_sequences.mark_task_opened and selects its p_result.
						if(!(resolve("%P_TASK_ID%").equals(""))){
							
							Sql opentask_Sql = newSql();
							opentask_Sql.start();
							opentask_Sql.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
							opentask_Sql.append("SELECT p_result FROM xam_sequences.mark_task_opened(kp_util.sanatizenumber(?))\n");
							opentask_Sql.finish();
						}
						
						//Sql: questions

						Sql questions_Sql = newSql();
						// Builds the "questions" set that every later loop walks: one row per
						// question of the context, ordered by DISPLAY_ORDER and then SET_ORDER
						// with nulls first. DynamicLabel questions get their text from
						// XAM_GETDYNAMICLABEL with the subject and task ids; all other types use
						// QUESTION_TEXT unchanged.
						questions_Sql.setId("questions");
						questions_Sql.start();
						questions_Sql.append("select\n");
						questions_Sql.append("/*First part get from information*/\n");
						questions_Sql.append("mq.QUESTION_ID,\n");
						questions_Sql.addParameters(resolve("%P_ROW_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						questions_Sql.append("nvl(to_char(i.instance_id), ? || '_' || c.context_id) Q_INSTANCE_ID,\n");
						questions_Sql.append("mq.QUESTIONTYPE_ID,\n");
						questions_Sql.append("mq.MULTIPLE QUESTION_MULTIPLE,\n");
						questions_Sql.append("mq.SET_ID,\n");
						questions_Sql.append("CASE\n");
						questions_Sql.addParameters(resolve("%QT_DYNAMICLABEL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						questions_Sql.append("WHEN mq.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) then\n");
						questions_Sql.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						questions_Sql.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						questions_Sql.append("XAM_GETDYNAMICLABEL(mq.QUESTION_TEXT, kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
						questions_Sql.append("else\n");
						questions_Sql.append("mq.QUESTION_TEXT END \"QUESTION_TEXT\",\n");
						questions_Sql.append("/*Second general display*/\n");

						// Rights columns are bit masks indexed by ROLE_POS, with the mask
						// 2^(ROLE_POS-1). Example: ROLE_POS 3 gives mask 4. RIGHTS_VIEW 5 (binary
						// 101) ANDs to 4, so help and display type are returned. RIGHTS_VIEW 3
						// (binary 011) ANDs to 0, which gives empty help and display "hidden".
						questions_Sql.addParameters(resolve("%ROLE_POS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						questions_Sql.append("case when bitand(cast(mq.RIGHTS_VIEW as bigint),cast(power(2,kp_util.sanatizenumber(?) -1) as bigint)) = 0 then '' else mq.QUESTION_HELP end \"QUESTION_HELP\",\n");
						
						questions_Sql.addParameters(resolve("%ROLE_POS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						questions_Sql.append("case when bitand(cast(mq.RIGHTS_VIEW as bigint),cast(power(2,kp_util.sanatizenumber(?) -1) as bigint)) = 0 then 'hidden' else d.DISPLAYTYPE_CODE end \"QUESTION_DISPLAY\",\n");
						
						questions_Sql.append("d.DISPLAYTYPE_MULTISELECT \"QUESTION_MULTISELECT\",\n");
						questions_Sql.append("d.DISPLAYTYPE_MAXLENGTH \"QUESTION_MAXLENGTH\",\n");
						// QUESTION_FORMAT is the validation string, taken from the first WHEN that
						// matches. Autonumber questions get "required" or "" by MANDATORY alone. A
						// mandatory format ending in "|bok" loses that suffix. Formatless
						// checkbox, radio and popup get "required", and date_picker gets
						// "date;required" or "date". Any other mandatory format lacking "required"
						// has ";required" appended. Example: MANDATORY 1 with format "email" gives
						// "email;required", and format "x|bok" gives "x".
						questions_Sql.append("case\n");
						questions_Sql.addParameters(resolve("%QT_AUTONUMBER%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						questions_Sql.append("when mq.questiontype_id = kp_util.sanatizenumber(?) and  mq.MANDATORY=1 then 'required'\n");
						questions_Sql.addParameters(resolve("%QT_AUTONUMBER%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						questions_Sql.append("when mq.questiontype_id = kp_util.sanatizenumber(?) and  mq.MANDATORY=0 then ''\n");
						questions_Sql.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT like '%|bok' then\n");
						questions_Sql.append("replace(d.DISPLAYTYPE_FORMAT, '|bok', '')\n");
						questions_Sql.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE like 'checkbox%' then 'required'\n");
						questions_Sql.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE like 'radio%' then 'required'\n");
						questions_Sql.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE = 'date_picker' then 'date;required'\n");
						questions_Sql.append("when mq.MANDATORY=1 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE = 'popup' then 'required'\n");
						questions_Sql.append("when mq.MANDATORY=0 and d.DISPLAYTYPE_FORMAT is null and d.DISPLAYTYPE_CODE = 'date_picker' then 'date'\n");
						questions_Sql.append("when mq.MANDATORY=1 and (instr(d.displaytype_format,'required') is null or instr(d.displaytype_format,'required') = 0) then nvl(d.DISPLAYTYPE_FORMAT|| ';','') || 'required'\n");
						questions_Sql.append("when mq.MANDATORY=0 and d.DISPLAYTYPE_FORMAT is null then\n");
						questions_Sql.append("''\n");
						questions_Sql.append("else\n");
						questions_Sql.append("d.DISPLAYTYPE_FORMAT\n");
						questions_Sql.append("end \"QUESTION_FORMAT\",\n");
						questions_Sql.append("case when mq.MANDATORY=1 then 'true' else 'false' end question_required,\n");
						questions_Sql.append("d.DISPLAYTYPE_ROWS \"QUESTION_ROWS\",\n");
						questions_Sql.append("d.DISPLAYTYPE_COLS \"QUESTION_COLS\",\n");
						questions_Sql.append("case when d.DISPLAYTYPE_LINEBREAK = 1 then 'true' else 'false' end QUESTION_LINEBREAK,\n");
						// READONLY is "true" when the role's bit is clear in both RIGHTS_CREATE
						// and RIGHTS_EDIT, or when the question is an autonumber; otherwise it is
						// "false".
						questions_Sql.append("CASE\n");
						questions_Sql.addParameters(resolve("%ROLE_POS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						questions_Sql.append("WHEN bitand(cast(mq.RIGHTS_CREATE as bigint),cast(power(2,kp_util.sanatizenumber(?) -1) as bigint)) = 0 AND\n");
						questions_Sql.addParameters(resolve("%ROLE_POS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						questions_Sql.append("bitand(cast(mq.RIGHTS_EDIT as bigint),cast(power(2,kp_util.sanatizenumber(?) -1) as bigint)) = 0 then\n");
						questions_Sql.append("'true'\n");
						questions_Sql.addParameters(resolve("%QT_AUTONUMBER%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						questions_Sql.append("WHEN mq.questiontype_id = kp_util.sanatizenumber(?) then 'true'\n");
						questions_Sql.append("else\n");
						questions_Sql.append("'false'\n");
						questions_Sql.append("END \"READONLY\",\n");
						questions_Sql.append("/*Third part additional display*/\n");
						// DEFAULT_VALUE: autonumber questions call xam_intakes.getautonumber on
						// the display format, after {USER_ID} and {SUBJECT_ID} are replaced by the
						// user and subject ids. Other questions call GETDEFAULTVALUE with the
						// context, subject, user and instance ids, and every '#' in its result
						// becomes '%'.
						questions_Sql.append("CASE\n"); 
						questions_Sql.addParameters(resolve("%QT_AUTONUMBER%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						questions_Sql.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						questions_Sql.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						questions_Sql.append("when mq.questiontype_id = kp_util.sanatizenumber(?) then xam_intakes.getautonumber(replace(replace(d.DISPLAYTYPE_FORMAT,'{USER_ID}',?),'{SUBJECT_ID}',?))\n");
						questions_Sql.append("ELSE\n");		
						questions_Sql.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						questions_Sql.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						questions_Sql.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						questions_Sql.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						questions_Sql.append("replace(xam_intakes.GETDEFAULTVALUE(mq.DEFAULT_VALUE,kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),kp_util.sanatizenumber(?)), '#', '%')\n");
						questions_Sql.append("END \"DEFAULT_VALUE\",\n");
						// QUESTION_LSPAN is 2 for comment questions and 1 for every other type.
						questions_Sql.addParameters(resolve("%QT_COMMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						questions_Sql.append("case when mq.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) then 2 else 1 end \"QUESTION_LSPAN\" ,\n");
						questions_Sql.append("t.tag\n");
						questions_Sql.append("from\n");
						// The question rows come from xam_intakes.context_questions for the
						// context, intake, subject, current subject and language. Each is joined
						// to its data-context entry and data-type context, to the instance path
						// and to an optional tag. The path join is a left join, so questions
						// without an instance on the path still appear.
						questions_Sql.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						questions_Sql.addParameters(resolve("%P_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						questions_Sql.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						questions_Sql.addParameters(resolve("%CURR_SUBJECT_ID_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						questions_Sql.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						questions_Sql.append("xam_displaytype d,xam_intakes.context_questions(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),?) mq\n");
						questions_Sql.append("join xam_context_question cd on cd.question_id = mq.question_id and cd.context_id=xam_contexts.get_data_context(mq.context_id)\n");
						questions_Sql.append("join xam_contexts.context_list(null) c on c.context_id = cd.context_id and c.contexttype_id =xam_contexts.datatype()\n");
						questions_Sql.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						questions_Sql.append("left join xam_instances.get_instance_path_as_table(kp_util.sanatizenumber(?)) i on i.context_id = c.context_id\n");
						questions_Sql.append("left join xam_tag t on t.tag_id = cd.tag_id\n");
						questions_Sql.append("where mq.displaytype_id = d.DISPLAYTYPE_ID\n"); 
						// Only questions whose view bit is set for ROLE_POS are returned.
						questions_Sql.addParameters(resolve("%ROLE_POS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						questions_Sql.append("AND bitand(cast(mq.RIGHTS_VIEW as bigint),cast(power(2,kp_util.sanatizenumber(?) -1) as bigint)) != 0\n");
						questions_Sql.append("ORDER BY mq.DISPLAY_ORDER, mq.SET_ORDER NULLS FIRST\n");
						questions_Sql.finish();
						
						//Sql: intakeid_s
						Sql intakeid_Sql = newSql();
						// TMP_INTAKE_ID is the newest intake, by intake_date, for this subject and
						// context that the current user's subject filled and whose dirty_flag is
						// -1. The answer-source choice below tests it for emptiness.
						intakeid_Sql.start();
						intakeid_Sql.append("select\n");
						intakeid_Sql.append("intake_id TMP_INTAKE_ID\n");
						intakeid_Sql.append("from xam_intake\n");
						intakeid_Sql.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						intakeid_Sql.append("where subject_id = kp_util.sanatizenumber(?)\n");
						intakeid_Sql.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						intakeid_Sql.append("and context_id = kp_util.sanatizenumber(?)\n");
						intakeid_Sql.append("and dirty_flag = -1\n");
						intakeid_Sql.addParameters(resolve("%CURR_SUBJECT_ID_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						intakeid_Sql.append("and filling_subject_id = kp_util.sanatizenumber(?)\n");
						intakeid_Sql.append("order by intake_date desc\n");
						intakeid_Sql.append("limit 1\n");
						intakeid_Sql.finish();
						
						//Sql: comments
						Sql comments_Sql = newSql();
						// Builds an OR list with one bound id per "questions" row, starting from
						// 1=0 so the clause stays valid SQL. With no questions the clause is
						// "(1=0)" and matches nothing; with ids 5 and 9 it is "(1=0 or id=5 or
						// id=9)". The rows that are comment questions become COMMENT_ID rows in
						// the set "comments".
						comments_Sql.setId("comments");
						comments_Sql.start();
						comments_Sql.append("SELECT\n");
						comments_Sql.append("q.QUESTION_ID COMMENT_ID\n");
						comments_Sql.append("FROM XAM_QUESTION q\n");
						comments_Sql.append("WHERE (1=0\n");
						//Loop over the questions
						Loop comments_loop = newLoop();
						comments_loop.setOver("questions");
						comments_loop.start();
						while (comments_loop.isTrue()){
							comments_Sql.addParameters(resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
							comments_Sql.append("or q.QUESTION_ID = kp_util.sanatizenumber(?)\n");
						}
						comments_Sql.append(")\n");
						comments_Sql.addParameters(resolve("%QT_COMMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						comments_Sql.append("AND q.QUESTIONTYPE_ID = kp_util.sanatizenumber(?)\n");
						comments_Sql.finish();
						
						// Creates a Textfile component for each comment question, with id and file
						// name "comment_<id>". dialogSection loops over that id and prints its
						// CONTENT as the question text.
						Loop store_comment_Loop = newLoop();
						store_comment_Loop.setOver("comments");
						store_comment_Loop.start();
						while (store_comment_Loop.isTrue()){
							Textfile comment = newTextfile();
							comment.setId("comment_"+resolve("%COMMENT_ID%", Dialog.ESCAPING.NONE)+"");
							comment.setFilename("comment_"+resolve("%COMMENT_ID%", Dialog.ESCAPING.NONE)+"");
							comment.start();
							comment.finish();
						}
						store_comment_Loop.finish();
						
						//Sql: sel_stmnts
						Sql sel_stmnts_sql = newSql();
						// Uses the same OR-list construction, keeping single and multiple
						// selection questions as SELECTION_ID rows in "sel_questions".
						sel_stmnts_sql.setId("sel_questions");
						sel_stmnts_sql.start();
						sel_stmnts_sql.append("SELECT\n");
						sel_stmnts_sql.append("q.QUESTION_ID SELECTION_ID\n");
						sel_stmnts_sql.append("FROM XAM_QUESTION q\n");
						sel_stmnts_sql.append("WHERE (1=0\n");
						//Loop over the questions
						Loop sel_loop = newLoop();
						sel_loop.setOver("questions");
						sel_loop.start();
						while (sel_loop.isTrue()){
							sel_stmnts_sql.addParameters(resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
							sel_stmnts_sql.append("or q.QUESTION_ID = kp_util.sanatizenumber(?)\n");
						}
						sel_stmnts_sql.append(")\n");
						sel_stmnts_sql.addParameters(resolve("%QT_SINGLE_SEL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						sel_stmnts_sql.addParameters(resolve("%QT_MULTI_SEL%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						sel_stmnts_sql.append("AND (q.QUESTIONTYPE_ID = kp_util.sanatizenumber(?) or q.QUESTIONTYPE_ID = kp_util.sanatizenumber(?))\n");
						sel_stmnts_sql.finish();
						
						//Loop over the selection questions
						Loop sel_questions_loop = newLoop();
						sel_questions_loop.setOver("sel_questions");
						sel_questions_loop.start();
						// Loads the answer options of each selection question into
						// "<id>_questionanswers". The value is the translation for clanguage when
						// one exists, otherwise the base value. Rows are ordered by question,
						// configured order, id and value, and dialogSection prints them as option
						// elements.
						while (sel_questions_loop.isTrue()){
							Sql sel_stmnt_sql = newSql();
							sel_stmnt_sql.setId(""+resolve("%SELECTION_ID%", Dialog.ESCAPING.NONE)+"_questionanswers");
							sel_stmnt_sql.start();
							sel_stmnt_sql.append("select\n");
							sel_stmnt_sql.append("q.questionanswer_id \"ANSWER_ID_S\",\n");
							sel_stmnt_sql.append("nvl(ql.questionanswer_value, q.questionanswer_value) \"ANSWER_VALUE_S\",\n");
							sel_stmnt_sql.append("CASE WHEN\n");
							sel_stmnt_sql.append("q.QUESTIONANSWER_HASMANUALINPUT = 1 then 'true' else 'false'\n");
							sel_stmnt_sql.append("END \"ANSWER_HASMANUALINPUT_S\"\n");
							sel_stmnt_sql.append("from xam_questionanswer q\n");
							sel_stmnt_sql.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
							sel_stmnt_sql.append("left outer join xam_questionanswer_lang ql on ql.questionanswer_id = q.questionanswer_id and ql.lang = ?\n");
							sel_stmnt_sql.addParameters(resolve("%SELECTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
							sel_stmnt_sql.append("where q.question_id = kp_util.sanatizenumber(?)\n");
							sel_stmnt_sql.append("ORDER BY q.QUESTION_ID,q.QUESTIONANSWER_ORDER, q.QUESTIONANSWER_ID, q.QUESTIONANSWER_VALUE\n");
							sel_stmnt_sql.finish();
						}
						sel_questions_loop.finish();
						
						//Sql: sel_stmnts_1
						Sql sel_q_stmnts_sql = newSql();
						// Uses the same OR-list construction for query-backed single selection
						// questions (QT_SINGLE_SEL_Q), giving the set "sel_queries".
						sel_q_stmnts_sql.setId("sel_queries");
						sel_q_stmnts_sql.start();
						sel_q_stmnts_sql.append("SELECT\n");
						sel_q_stmnts_sql.append("q.QUESTION_ID SELECTION_ID\n");
						sel_q_stmnts_sql.append("FROM XAM_QUESTION q\n");
						sel_q_stmnts_sql.append("WHERE (1=0\n");
						//Loop over the questions
						Loop sel_q_loop = newLoop();
						sel_q_loop.setOver("questions");
						sel_q_loop.start();
						while (sel_q_loop.isTrue()){
							sel_q_stmnts_sql.addParameters(resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
							sel_q_stmnts_sql.append("or q.QUESTION_ID = kp_util.sanatizenumber(?)\n");
						}
						sel_q_stmnts_sql.append(")\n");
						sel_q_stmnts_sql.addParameters(resolve("%QT_SINGLE_SEL_Q%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
						sel_q_stmnts_sql.append("AND q.QUESTIONTYPE_ID = kp_util.sanatizenumber(?)\n");
						sel_q_stmnts_sql.finish();
						
						//Loop over the query selection questions
						Loop sel_queries_loop = newLoop();
						sel_queries_loop.setOver("sel_queries");
						sel_queries_loop.start();
						// For each query-backed question, "<id>_queryanswers" holds the named-set
						// values. ANSWER_ID_S joins RES_ID and RES_VALUE with "^^", so 12 and
						// "Red" give "12^^Red". ANSWER_HASMANUALINPUT_S is the fixed text 'false',
						// so the set has the same three columns that dialogSection prints for
						// "<id>_questionanswers".
						while (sel_queries_loop.isTrue()){
							Sql sel_q_stmnt_sql = newSql();
							sel_q_stmnt_sql.setId(""+resolve("%SELECTION_ID%", Dialog.ESCAPING.NONE)+"_queryanswers");
							sel_q_stmnt_sql.start();
							sel_q_stmnt_sql.append("SELECT\n");
							sel_q_stmnt_sql.append("RES_ID ||'^^'||RES_VALUE \"ANSWER_ID_S\",\n");
							sel_q_stmnt_sql.append("RES_VALUE \"ANSWER_VALUE_S\",\n");
							sel_q_stmnt_sql.append("'false' \"ANSWER_HASMANUALINPUT_S\"\n");
							
							sel_q_stmnt_sql.addParameters(resolve("%SELECTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
							sel_q_stmnt_sql.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
							sel_q_stmnt_sql.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
							sel_q_stmnt_sql.addParameters(resolve("%clanguage%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
							sel_q_stmnt_sql.append("FROM xam_named_sets.getvalues(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?),kp_util.sanatizenumber(?), ?)\n");
							
							sel_q_stmnt_sql.finish();
							
							//Sql: querymapping
							Sql querymapping_sql = newSql();

							// "<id>_querymapping" lists the pairs of target question and source
							// attribute configured for this question within P_CONTEXT_ID.
							querymapping_sql.setId(""+resolve("%SELECTION_ID%", Dialog.ESCAPING.NONE)+"_querymapping");
							querymapping_sql.start();
							querymapping_sql.append("SELECT\n");
							querymapping_sql.append("cqm.target_question_id,\n");
							querymapping_sql.append("cqm.source_attr\n");
							querymapping_sql.append("FROM xam_context_question_mapping cqm\n");
							querymapping_sql.append("WHERE\n");
							querymapping_sql.addParameters(resolve("%SELECTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
							querymapping_sql.append("cqm.question_id=kp_util.sanatizenumber(?) AND\n");
							querymapping_sql.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
							querymapping_sql.append("cqm.context_id=kp_util.sanatizenumber(?)\n");
							querymapping_sql.finish();
						}
						sel_queries_loop.finish();
						
						// A further pass over "questions" builds the per-question default value
						// and answer sets that dialogSection prints.
						Loop Questions_loop = newLoop();
						Questions_loop.setOver("questions");
						Questions_loop.start();
						while (Questions_loop.isTrue()){
							
							//assigen default_vlaue
							if (!(resolve("%%TAG%_t%").isEmpty())){
							
								// The variable named after the question's tag plus "_t" (nested %
								// markers) takes precedence over the query's DEFAULT_VALUE.
								// Example: tag "dob" reads "dob_t"; only when that is empty does
								// "<id>_DEFAULTVALUE" get DEFAULT_VALUE instead.
								Assign dvassign_tag = newAssign();
								dvassign_tag.start();
								dvassign_tag.assign(""+resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE)+"_DEFAULTVALUE",""+resolve("%%TAG%_t%", Dialog.ESCAPING.NONE)+"");
								dvassign_tag.finish();
							
							} else {
							
								Assign dvassign_overig = newAssign();
								dvassign_overig.start();
								dvassign_overig.assign(""+resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE)+"_DEFAULTVALUE",""+resolve("%DEFAULT_VALUE%", Dialog.ESCAPING.NONE)+"");
								dvassign_overig.finish();
							
							}
							
							// Picks one of three sources for "<id>_answers", all with the same
							// columns. First choice is the temporary intake, when TMP_INTAKE_ID is
							// set and the request is neither read-only nor history. Next is the
							// latest grid answer, for questions not marked multiple and only while
							// P_HISTORY is empty. Otherwise the answers of P_INTAKE_ID are used. A
							// P_HISTORY of "false" is non-empty, so it falls to the last branch.
							if (!(resolve("%TMP_INTAKE_ID%").equals("")) && !(resolve("%P_READONLY%").equals("true")) && !(resolve("%P_HISTORY%").equals("true"))){
								
								//Sql: answers from the temporary intake
								Sql open_stmnt_sql = newSql();
								
								open_stmnt_sql.setId(""+resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE)+"_answers");
								open_stmnt_sql.start();
								open_stmnt_sql.append("SELECT\n");
								open_stmnt_sql.append("INTAKE_ANSWER_ID\t\t\"INTAKE_ANSWER_ID_S\",\n");
								open_stmnt_sql.append("CASE\n");
								open_stmnt_sql.addParameters(resolve("%QT_SINGLE_SEL_Q%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
								// CONTENT_S: query-backed selections become "number^^text". Other
								// answers take the first non-null of option id, number, date
								// formatted DD-MM-YYYY, and text. CONTENT_SEQ_S is 1 when there is
								// no set sequence.
								open_stmnt_sql.append("WHEN QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ANSWER_NUMBER ||'^^'|| ANSWER_TEXT\n");
								open_stmnt_sql.append("WHEN QUESTIONANSWER_ID IS NOT NULL THEN TO_CHAR(QUESTIONANSWER_ID)\n");
								open_stmnt_sql.append("WHEN ANSWER_NUMBER IS NOT NULL THEN TO_CHAR(ANSWER_NUMBER)\n");
								open_stmnt_sql.append("WHEN ANSWER_DATE IS NOT NULL THEN TO_CHAR(ANSWER_DATE, 'DD-MM-YYYY')\n");
								open_stmnt_sql.append("ELSE ANSWER_TEXT\n");
								open_stmnt_sql.append("END\t\t\t\t\t\t\"CONTENT_S\",\n");
								open_stmnt_sql.append("ANSWER_TEXT\t\t\t\t\"TEXT_S\",\n");
								open_stmnt_sql.append("NVL(SET_SEQUENCE,to_number('1')) \t\t\t\"CONTENT_SEQ_S\"\n");
								open_stmnt_sql.append("FROM XAM_INTAKE_ANSWER ia\n");
								open_stmnt_sql.addParameters(resolve("%TMP_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
								open_stmnt_sql.append("WHERE ia.INTAKE_ID = kp_util.sanatizenumber(?)\n");
								open_stmnt_sql.addParameters(resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
								open_stmnt_sql.append("AND ia.QUESTION_ID = kp_util.sanatizenumber(?)\n");
								open_stmnt_sql.finish();
								
							} else if(!(resolve("%QUESTION_MULTIPLE%").equals("1")) && resolve("%P_HISTORY%").equals("")) {
							
								//Sql: last grid answers
								Sql lastgridanswer_Sql = newSql();
								
								lastgridanswer_Sql.setId(""+resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE)+"_answers");
								lastgridanswer_Sql.start();
								lastgridanswer_Sql.append("SELECT\n");
								lastgridanswer_Sql.append("INTAKE_ANSWER_ID\t\t\"INTAKE_ANSWER_ID_S\",\n");
								lastgridanswer_Sql.append("CASE\n");
								// In grid answers, file and text questions also produce
								// "number^^text". The number part is used below as a gen_document
								// doc_id.
								lastgridanswer_Sql.addParameters(resolve("%QT_SINGLE_SEL_Q%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
								lastgridanswer_Sql.append("WHEN QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ANSWER_NUMBER ||'^^'|| ANSWER_TEXT\n");
								lastgridanswer_Sql.addParameters(resolve("%QT_FILE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
								lastgridanswer_Sql.append("WHEN QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ANSWER_NUMBER ||'^^'|| ANSWER_TEXT\n");
								lastgridanswer_Sql.addParameters(resolve("%QT_TEXT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
								lastgridanswer_Sql.append("WHEN QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ANSWER_NUMBER ||'^^'|| ANSWER_TEXT\n");
								lastgridanswer_Sql.append("WHEN QUESTIONANSWER_ID IS NOT NULL THEN TO_CHAR(QUESTIONANSWER_ID)\n");
								lastgridanswer_Sql.append("WHEN ANSWER_NUMBER IS NOT NULL THEN TO_CHAR(ANSWER_NUMBER)\n");
								lastgridanswer_Sql.append("WHEN ANSWER_DATE IS NOT NULL THEN TO_CHAR(ANSWER_DATE, 'DD-MM-YYYY')\n");
								lastgridanswer_Sql.append("ELSE ANSWER_TEXT\n");
								lastgridanswer_Sql.append("END\t\t\t\t\t\t\"CONTENT_S\",\n");
								lastgridanswer_Sql.append("ANSWER_TEXT\t\t\t\t\"TEXT_S\",\n");
								lastgridanswer_Sql.append("NVL(SET_SEQUENCE,to_number('1')) \t\t\t\"CONTENT_SEQ_S\"\n");
								lastgridanswer_Sql.addParameters(resolve("%P_SUBJECT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
								lastgridanswer_Sql.addParameters(resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
								lastgridanswer_Sql.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
								// XAM_GRID.GET_ANSWERS is called with the subject, question and
								// instance ids and the mode 'last'.
								lastgridanswer_Sql.append("FROM XAM_GRID.GET_ANSWERS(?,?,kp_util.sanatizenumber(?),'last') ia\n");
								lastgridanswer_Sql.finish();
								
							} else {
								
								//Sql: answers of the intake
								Sql all_stmnt_sql = newSql();
								
								all_stmnt_sql.setId(""+resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE)+"_answers");
								all_stmnt_sql.start();
								all_stmnt_sql.append("SELECT\n");
								all_stmnt_sql.append("INTAKE_ANSWER_ID\t\t\"INTAKE_ANSWER_ID_S\",\n");
								all_stmnt_sql.append("CASE\n");
								all_stmnt_sql.addParameters(resolve("%QT_SINGLE_SEL_Q%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
								all_stmnt_sql.append("WHEN QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ANSWER_NUMBER ||'^^'|| ANSWER_TEXT\n");
								all_stmnt_sql.addParameters(resolve("%QT_FILE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
								all_stmnt_sql.append("WHEN QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ANSWER_NUMBER ||'^^'|| ANSWER_TEXT\n");
								all_stmnt_sql.addParameters(resolve("%QT_TEXT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
								all_stmnt_sql.append("WHEN QUESTIONTYPE_ID = kp_util.sanatizenumber(?) THEN ANSWER_NUMBER ||'^^'|| ANSWER_TEXT\n");
								all_stmnt_sql.append("WHEN QUESTIONANSWER_ID IS NOT NULL THEN TO_CHAR(QUESTIONANSWER_ID)\n");
								all_stmnt_sql.append("WHEN ANSWER_NUMBER IS NOT NULL THEN TO_CHAR(ANSWER_NUMBER)\n");
								all_stmnt_sql.append("WHEN ANSWER_DATE IS NOT NULL THEN TO_CHAR(ANSWER_DATE, 'DD-MM-YYYY')\n");
								all_stmnt_sql.append("ELSE ANSWER_TEXT\n");
								all_stmnt_sql.append("END\t\t\t\t\t\t\"CONTENT_S\",\n");
								all_stmnt_sql.append("ANSWER_TEXT\t\t\t\t\"TEXT_S\",\n");
								all_stmnt_sql.append("NVL(SET_SEQUENCE,to_number('1')) \t\t\t\"CONTENT_SEQ_S\"\n");
								all_stmnt_sql.append("FROM XAM_INTAKE_ANSWER ia\n");
								// This fallback reads the answers of the intake named by
								// P_INTAKE_ID.
								all_stmnt_sql.addParameters(resolve("%P_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
								all_stmnt_sql.append("WHERE ia.INTAKE_ID = kp_util.sanatizenumber(?)\n");
								all_stmnt_sql.addParameters(resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
								all_stmnt_sql.append("AND ia.QUESTION_ID = kp_util.sanatizenumber(?)\n");
								all_stmnt_sql.finish();
							}
							
							// For text questions the document id is the run of digits before "^^"
							// in CONTENT_S, e.g. "314^^notes" gives 314. Its storage name is
							// fetched as storageid and loaded from disk storage under the question
							// id. dialogSection prints "%<id>_content%" for these questions.
							if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_TEXT%"))){
								
								Sql doctext_Sql = newSql();
								doctext_Sql.start();
								doctext_Sql.addParameters(resolve("%CONTENT_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
								doctext_Sql.append("select name storageid from gen_document where doc_id=kp_util.sanatizenumber(substring(? from '([0-9]+)\\^\\^'))\n");
								doctext_Sql.finish();
								
								CheyenneHelper docstore = new CheyenneHelper(this);
								docstore.setId(""+resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE)+"");
								docstore.setType("Disk");
								docstore.setAction("load");
								docstore.setStorageId(""+resolve("%storageid%", Dialog.ESCAPING.NONE)+"");
								docstore.start();
								docstore.finish();
								
							}
							
							// For file and text questions, each answer row's document yields four
							// "assign"-stored rows whose keyval column names the variable.
							// Question 55 gives 55_filename, 55_fileid, 55_storageid and
							// 55_filesize, taken from title, doc_id, name and size.
							if (resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_FILE%")) || resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_TEXT%"))){
								
								Loop Loop_answer_file = newLoop();
								Loop_answer_file.setOver(""+resolve("%QUESTION_ID%")+"_answers");
								Loop_answer_file.start();
								while (Loop_answer_file.isTrue()){
									
									Sql filename_Sql = newSql();
									filename_Sql.setStoreAs("assign");
									filename_Sql.start();
									filename_Sql.addParameters(resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
									filename_Sql.addParameters(resolve("%CONTENT_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
									filename_Sql.append("select ?|| '_filename' keyval, title from gen_document where doc_id=kp_util.sanatizenumber(substring(? from '([0-9]+)\\^\\^'))\n");
									filename_Sql.finish();
									
									Sql fileid_Sql = newSql();
									fileid_Sql.setStoreAs("assign");
									fileid_Sql.start();
									fileid_Sql.addParameters(resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
									fileid_Sql.addParameters(resolve("%CONTENT_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
									fileid_Sql.append("select ?|| '_fileid' keyval, doc_id from gen_document where doc_id=kp_util.sanatizenumber(substring(? from '([0-9]+)\\^\\^'))\n");
									fileid_Sql.finish();
									
									Sql filestorage_Sql = newSql();
									filestorage_Sql.setStoreAs("assign");
									filestorage_Sql.start();
									filestorage_Sql.addParameters(resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
									filestorage_Sql.addParameters(resolve("%CONTENT_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
									filestorage_Sql.append("select ?|| '_storageid' keyval, name from gen_document where doc_id=kp_util.sanatizenumber(substring(? from '([0-9]+)\\^\\^'))\n");
									filestorage_Sql.finish();
									
									Sql filesize_Sql = newSql();
									filesize_Sql.setStoreAs("assign");
									filesize_Sql.start();
									filesize_Sql.addParameters(resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
									filesize_Sql.addParameters(resolve("%CONTENT_S%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
									filesize_Sql.append("select ?|| '_filesize' keyval, size from gen_document where doc_id=kp_util.sanatizenumber(substring(? from '([0-9]+)\\^\\^'))\n");
									filesize_Sql.finish();
									
								}
								Loop_answer_file.finish();
								
								// When no filename was found, "<id>_answers" is redefined as a
								// single row whose CONTENT_S is the next document id followed by
								// "^^", e.g. "901^^". dialogSection therefore still prints one
								// content element carrying that id.
								if (resolve("%%QUESTION_ID%_filename%").equals("")){
									
									Sql answers_file_Sql = newSql();
									
									answers_file_Sql.setId(""+resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE)+"_answers");
									answers_file_Sql.start();
									answers_file_Sql.append("select null \"INTAKE_ANSWER_ID_S\",\n");
									answers_file_Sql.append("x || '^^' \"CONTENT_S\",\n");
									answers_file_Sql.append("null \"TEXT_S\",\n");
									answers_file_Sql.append("1 \"CONTENT_SEQ_S\",\n");
									answers_file_Sql.append("null \"FILECONTENT_S\",\n");
									answers_file_Sql.append("null \"DIFFCONTENT_S\"\n");
									answers_file_Sql.append("from gen_documents.get_next_docid() x\n");
									answers_file_Sql.finish();
								}
							}
						}
						Questions_loop.finish();
					}
				}
				// Runs whether or not a redirect was chosen or access was granted. It yields
				// P_DATA_LABEL, which dialogSection prints as the name attribute, and
				// P_VIEW_LABEL.
				Sql enddialSql = newSql();
				enddialSql.start();
				enddialSql.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN); 
				enddialSql.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN); 
				enddialSql.append("SELECT p_data_label, p_view_label FROM xam_instances.get_dialog_labels(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?));\n");           
				enddialSql.finish();
				
				break;
			}
		}
	}
	

	/**
	 * In mode "Dialog", this method is called to generate HTML output.
	 */

	protected void dialogSection() {
		
		// The same role check as in loadSection; a failing role throws before anything is printed.
		this.iAuthRoles = this.getAnnotation("role");
		if(this.iAuthRoles != null) {
			// Where default access check is defined!
			String role = this.getRole();
			log4j.info("Current role: " + this.getRole());
			log4j.info("Required roles: " + this.iAuthRoles);
			if(role == null || role.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if(!((","+this.iAuthRoles+",").contains(","+role+","))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
		// Cache the current language
		this.iLanguageIdx = getLanguageIdx(cLanguages);
		// Prints the opening element with resolved values as attributes. css reads the variable
		// named after the current mode plus "_CSS". When the access test below fails, only this
		// element and its closing tag are printed.
		print("<json revision=\"$Revision: 1.3 $\" name=\""+resolve("%P_DATA_LABEL%")+"\" klantlogo=\""+resolve("%COMM_LOGO%")+"\" id=\""+resolve("%cddid%")+"\" css=\""+resolve("%%cmode%_CSS%")+"\" user=\""+resolve("%cusername%")+"\" base=\""+resolve("%DD_PUB_BASE_URL%")+"/\" sub_base=\""+resolve("%DD_SUB_NAME%")+"\">");
			// Repeats the access test of loadSection, so the context and instance markup is
			// printed only for a user holding the flag that fits P_READONLY and P_ACTION.
			if ((resolve("%P_READONLY%").equals("true") && ("1".equals(resolve("%AUTH_READ%")))) || (!(resolve("%P_READONLY%").equals("true")) && 
					((resolve("%P_ACTION%").equals("add") && ("1".equals(resolve("%AUTH_CREATE%")))) || (resolve("%P_ACTION%").equals("edit") && ("1".equals(resolve("%AUTH_UPDATE%")))))
					)) { 
						//headers
						print("<context>");
						// The header values come from the context query that loading ran under the
						// id "stmt_10".
						print("<context_id>");
						print(resolve("%CONTEXT_ID%"));
						print("</context_id>");
						print("<context_code>");
						print(resolve("%CONTEXT_CODE%"));
						print("</context_code>");
						print("<context_name>");
						print(resolve("%CONTEXT_NAME%"));
						print("</context_name>");
						
						//content questions
						Loop Attr_loop = newLoop();
						Attr_loop.setOver("questions");
						
						Attr_loop.start();
						// The first walk over "questions" prints one attrs element per question
						// definition.
						while (Attr_loop.isTrue()){
							print("<attrs>");
								print("<question_id>");
								print(resolve("%QUESTION_ID%"));
								print("</question_id>");
								print("<question_text>");
								// Comment questions print the lines of their "comment_<id>" text
								// file instead of QUESTION_TEXT.
								if(resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_COMMENT%"))){ 
									
									Loop comment_loop = newLoop();
									comment_loop.setOver("comment_"+resolve("%QUESTION_ID%")+"");
									
									comment_loop.start();
									while (comment_loop.isTrue()){ 
										print(resolve("%CONTENT%"));
									}
									comment_loop.finish();
								} else {
									print(resolve("%QUESTION_TEXT%"));
								}
								print("</question_text>");
								print("<display_type>");
									print("<code>");
									print(resolve("%QUESTION_DISPLAY%"));
									print("</code>");
									print("<validation>");
									print(resolve("%QUESTION_FORMAT%"));
									print("</validation>");
								print("</display_type>");
								print("<required>");
								print(resolve("%QUESTION_REQUIRED%"));
								print("</required>");
								print("<default>");
								// The default comes from "<id>_DEFAULTVALUE", which loading filled
								// from the tag variable or DEFAULT_VALUE.
								print(resolve("%%QUESTION_ID%_DEFAULTVALUE%"));
								print("</default>");
								print("<maxlength>");
								print(resolve("%QUESTION_MAXLENGTH%"));
								print("</maxlength>");
								// Single and multiple selection questions print one option per row
								// of "<id>_questionanswers".
								if(resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_SINGLE_SEL%")) || resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_MULTI_SEL%"))){ 
								
										Loop answer_lsl_loop = newLoop();
										answer_lsl_loop.setOver(""+resolve("%QUESTION_ID%")+"_questionanswers");
										
										answer_lsl_loop.start();
										while (answer_lsl_loop.isTrue()){
											print("<option value=\""+resolve("%ANSWER_ID_S%")+"\" label=\""+resolve("%ANSWER_VALUE_S%")+"\" elseItem=\""+resolve("%ANSWER_HASMANUALINPUT_S%")+"\">");
											print("</option>");
										}
										answer_lsl_loop.finish();
									
								} 
								// Query-backed selections get an empty option first (value "",
								// label "", elseItem "false"), followed by the rows of
								// "<id>_queryanswers" printed by the next block under the same
								// condition.
								if(resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_SINGLE_SEL_Q%"))){ 
									print("<option value=\"\" label=\"\" elseItem=\"false\">");
									print("</option>");
								}
								
								if(resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_SINGLE_SEL_Q%"))){ 
								
										Loop query_loop = newLoop();
										query_loop.setOver(""+resolve("%QUESTION_ID%")+"_queryanswers");
										
										query_loop.start();
										while (query_loop.isTrue()){
											print("<option value=\""+resolve("%ANSWER_ID_S%")+"\" label=\""+resolve("%ANSWER_VALUE_S%")+"\" elseItem=\""+resolve("%ANSWER_HASMANUALINPUT_S%")+"\">");
											print("</option>");
										}
										query_loop.finish();
									
								}
								// File questions add the filename variable from loading and
								// DOCSTORE_BASE.
								if(resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_FILE%"))){ 
									print("<filename>");
									print(resolve("%%QUESTION_ID%_filename%"));
									print("</filename>");
									print("<docStoreBase>");
									print(resolve("%DOCSTORE_BASE%"));
									print("</docStoreBase>");
								}
							print("</attrs>");
							}
						Attr_loop.finish();
						//content content
						print("<instances>");
							// The instance part prints the ids, then walks "questions" a second
							// time to print each question's answers.
							print("<instance_id>");
							print(resolve("%P_INSTANCE_ID%"));
							print("</instance_id>");
							print("<subject_id>");
							print(resolve("%P_SUBJECT_ID%"));
							print("</subject_id>");
							Loop Instance_loop = newLoop();
							Instance_loop.setOver("questions");
							
							Instance_loop.start();
							while (Instance_loop.isTrue()){
								print("<attrs>");
									print("<question_id>");
									print(resolve("%QUESTION_ID%"));
									print("</question_id>");
									
									Loop instance_answer_loop = newLoop();
									instance_answer_loop.setOver(""+resolve("%QUESTION_ID%")+"_answers");
									
									instance_answer_loop.start();
									// For each answer row, a content element carries group_order
									// from CONTENT_SEQ_S. Text questions print the loaded
									// "<id>_content" instead of CONTENT_S.
									while (instance_answer_loop.isTrue()){
										print("<content group_order=\""+resolve("%CONTENT_SEQ_S%")+"\">");
										if(resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_TEXT%"))){ 
											print(resolve("%%QUESTION_ID%_content%"));
										} else {
											print(resolve("%CONTENT_S%"));
										}			
										print("</content>");
										// elseContent uses CONTENT_S as its id and TEXT_S as its
										// body, so free text accompanies every answer row.
										print("<elseContent id=\""+resolve("%CONTENT_S%")+"\">");
										print(resolve("%TEXT_S%"));
										print("</elseContent>");
									}
									instance_answer_loop.finish();
								print("</attrs>");
								}
							Instance_loop.finish();
						print("</instances>");
					print("</context>");
					}
		print("</json>");
	}

	/**
	 * In mode "Submit", this method is called to process the user input. The
	 * user navigation (cddid, cmode) must be assigned here.
	 */
	protected void submitSection() {

		// The same role check as the other sections.
		this.iAuthRoles = this.getAnnotation("role");
		if(this.iAuthRoles != null) {
			// Where default access check is defined!
			String role = this.getRole();
			log4j.info("Current role: " + this.getRole());
			log4j.info("Required roles: " + this.iAuthRoles);
			if(role == null || role.equals("")) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
			} else if(!((","+this.iAuthRoles+",").contains(","+role+","))) {
				throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
			}
		}
	
		// Cache the current language
		iLanguageIdx = getLanguageIdx(cLanguages);
		
		// save_and_next is handled as save: the original target is kept in org_target and target
		// becomes "save". The task step near the end checks org_target to mark the task done and
		// move to the next one.
		if(",save_and_next,".contains(","+getTarget()+",")){
		//Assign save_n
				Assign target_assign = newAssign();
				target_assign.start();
				target_assign.assign("org_target", ""+resolve("%target%", Dialog.ESCAPING.NONE)+"");
				target_assign.assign("target", "save");
				target_assign.finish();
		}
		//Sql: questiontypes_s
		Sql questiontypes_Sql = newSql();
		// Loads the QT_* ids under "questiontypes_s". Unlike loading, QT_AUTONUMBER and QT_FILE
		// are not fetched here.
		questiontypes_Sql.setId("questiontypes_s");
		questiontypes_Sql.start();
		questiontypes_Sql.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
		questiontypes_Sql.finish();

		//Sql: questiontypes_s
		Sql questiontypes_Sql_2 = newSql();
		questiontypes_Sql_2.setId("questiontypes_s");
		questiontypes_Sql_2.start();
		questiontypes_Sql_2.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
		questiontypes_Sql_2.finish();

		//Sql: questiontypes_s
		Sql questiontypes_Sql_3 = newSql();
		questiontypes_Sql_3.setId("questiontypes_s");
		questiontypes_Sql_3.start();
		questiontypes_Sql_3.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
		questiontypes_Sql_3.finish();

		//Sql: questiontypes_s
		Sql questiontypes_Sql_4 = newSql();
		questiontypes_Sql_4.setId("questiontypes_s");
		questiontypes_Sql_4.start();
		questiontypes_Sql_4.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
		questiontypes_Sql_4.finish();

		//Sql: questiontypes_s
		Sql questiontypes_Sql_5 = newSql();
		questiontypes_Sql_5.setId("questiontypes_s");
		questiontypes_Sql_5.start();
		questiontypes_Sql_5.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
		questiontypes_Sql_5.finish();

		//Sql: questiontypes_s
		Sql questiontypes_Sql_6 = newSql();
		questiontypes_Sql_6.setId("questiontypes_s");
		questiontypes_Sql_6.start();
		questiontypes_Sql_6.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
		questiontypes_Sql_6.finish();

		//Sql: questiontypes_s
		Sql questiontypes_Sql_7 = newSql();
		questiontypes_Sql_7.setId("questiontypes_s");
		questiontypes_Sql_7.start();
		questiontypes_Sql_7.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
		questiontypes_Sql_7.finish();

		//Sql: questiontypes_s
		Sql questiontypes_Sql_8 = newSql();
		questiontypes_Sql_8.setId("questiontypes_s");
		questiontypes_Sql_8.start();
		questiontypes_Sql_8.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
		questiontypes_Sql_8.finish();

		//Sql: questiontypes_s
		Sql questiontypes_Sql_9 = newSql();
		questiontypes_Sql_9.setId("questiontypes_s");
		questiontypes_Sql_9.start();
		questiontypes_Sql_9.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
		questiontypes_Sql_9.finish();

		//Sql: questiontypes_s
		Sql questiontypes_Sql_10 = newSql();
		questiontypes_Sql_10.setId("questiontypes_s");
		questiontypes_Sql_10.start();
		questiontypes_Sql_10.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
		questiontypes_Sql_10.finish();

		//Sql: questiontypes_s
		Sql questiontypes_Sql_11 = newSql();
		questiontypes_Sql_11.setId("questiontypes_s");
		questiontypes_Sql_11.start();
		questiontypes_Sql_11.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
		questiontypes_Sql_11.finish();
		
		//store file information
		if (!(resolve("%STORAGE_F%").equals(""))){
			//Store loop
			Loop STORAGE_loop = newLoop();
			// STORAGE_F lists the names of posted storage fields. For save or tmpsave, each named
			// field's value is saved to disk storage with the field name as id and
			// "<name>_xam_intake_answer" as file name.
			STORAGE_loop.setOver("STORAGE_F");
			STORAGE_loop.start();
			while (STORAGE_loop.isTrue()){
	
				if(",save,tmpsave,".contains(","+getTarget()+",")){
					CheyenneHelper storeHelper = new CheyenneHelper(this);
					storeHelper.setId(""+resolve("%STORAGE_F%", Dialog.ESCAPING.NONE)+"");
					storeHelper.setFilename(""+resolve("%STORAGE_F%", Dialog.ESCAPING.NONE)+"_xam_intake_answer");
					storeHelper.setType("Disk");
					storeHelper.setAction("save");
					storeHelper.start();
					// The data is handed over after start() and before finish(); it is the value
					// of the variable named by the current STORAGE_F entry.
					storeHelper.setData(""+resolve("%%STORAGE_F%%", Dialog.ESCAPING.NONE)+"");
					storeHelper.finish();
				 }
				
			}
			STORAGE_loop.finish();
		}
		
		//Sql: docbase
		Sql docbase_Sql = newSql();
		// The same context id lookup as in loading, so P_DATA_CONTEXT_ID can become the
		// authorization context.
		docbase_Sql.start();
		docbase_Sql.append("SELECT\n");
		docbase_Sql.append("p_data_context_id,\n");
		docbase_Sql.append("p_list_context_id,\n");
		docbase_Sql.append("p_view_context_id\n");
		docbase_Sql.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		docbase_Sql.addParameters(resolve("%P_CONTEXT_CODE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		docbase_Sql.append("FROM xam_contexts.get_context_ids(kp_util.sanatizenumber(?), ?)\n");
		docbase_Sql.finish();
		
		//assigen p_auth_context id
		Assign auth_assing = newAssign();
		// The authorization context must be assigned before getauth_s, which binds it.
		auth_assing.start();
		auth_assing.assign("P_AUTH_CONTEXT_ID", ""+resolve("%P_DATA_CONTEXT_ID%", Dialog.ESCAPING.NONE)+"");
		auth_assing.finish();
		
		//Sql: getauth_s
		Sql getauth_s_Sql = newSql();
		// Here permissions are queried with user and context only, without an instance id; the
		// test below reads auth_create and auth_update.
		getauth_s_Sql.setId("getauth_s");
		getauth_s_Sql.start();
		getauth_s_Sql.append("select\n");
		getauth_s_Sql.append("auth_create,auth_read,auth_update,auth_inactive,auth_delete\n");
		getauth_s_Sql.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		getauth_s_Sql.addParameters(resolve("%P_AUTH_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
		getauth_s_Sql.append("FROM xam_contexts.get_permissions(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
		getauth_s_Sql.finish();
		
		// For an interlinked add with create right, P_INSTANCE_ID and P_SUBJECT_ID are set to the
		// literal text "null" before the answers are stored and processed.
		if ((resolve("%P_INTERLINK%").equals("1")) && (resolve("%ACTION_F%").equals("add")) && (resolve("%auth_create%").equals("1"))){
			
			//Assign =null
			Assign inst = newAssign();
			inst.start();
			inst.assign("P_INSTANCE_ID", "null");
			inst.finish();
			
			//Assign =null
			Assign subj = newAssign();
			subj.start();
			subj.assign("P_SUBJECT_ID", "null");
			subj.finish();
			
		}
		
		// By Java precedence this reads (add and create) or (not add and update). ACTION_F "edit"
		// with auth_update "1" passes. ACTION_F "add" with auth_create "0" goes to the else
		// branch, which sets target "notautorised" and stores nothing. Any value other than "add",
		// including empty, needs the update right.
		if ((resolve("%ACTION_F%").equals("add")) && (resolve("%auth_create%").equals("1")) || (!(resolve("%ACTION_F%").equals("add")) && (resolve("%auth_update%").equals("1")))){
	
			if(",save,tmpsave,".contains(","+getTarget()+",")){
				//Assign currsub
				Assign formid = newAssign();
				// CURR_SUBJECT_ID and FORM_ID are taken from the posted _F fields, only for save
				// and tmpsave.
				formid.start();
				formid.assign("CURR_SUBJECT_ID", ""+resolve("%CURR_SUBJECT_ID_F%", Dialog.ESCAPING.NONE)+"");
				formid.assign("FORM_ID", ""+resolve("%FORM_ID_F%", Dialog.ESCAPING.NONE)+"");
				formid.finish();
			}
	
			if(",save,".contains(","+getTarget()+",")){
				//Set tmpsave
				Assign tmpsave = newAssign();
				// TMP_SAVE is "0" for a final save and "1" for a temporary save; any other target
				// leaves it unchanged.
				tmpsave.start();
				tmpsave.assign("TMP_SAVE", "0");
				tmpsave.finish();
			}
			
			if(",tmpsave,".contains(","+getTarget()+",")){
				//Set tmpsave
				Assign tmpsave = newAssign();
				tmpsave.start();
				tmpsave.assign("TMP_SAVE", "1");
				tmpsave.finish();
			}
			
			// P_ACTION_SHORT is "C" for add and "U" for edit; any other ACTION_F leaves it as it
			// was.
			if (resolve("%ACTION_F%").equals("add")){
				//Assign action short
				Assign add = newAssign();
				add.start();
				add.assign("P_ACTION_SHORT", "C");
				add.finish();
			} else if ((resolve("%ACTION_F%").equals("edit"))){
				//Assign action short
				Assign edit = newAssign();
				edit.start();
				edit.assign("P_ACTION_SHORT", "U");
				edit.finish();
			}
			
			// A transaction is created only when none was carried over from loading, keyed by
			// session id and user, and P_TRX_ID then comes from its result. Every answer row
			// inserted below is tagged with that id.
			if (resolve("%P_TRX_ID%").equals("") && ",save,tmpsave,".contains(","+getTarget()+",")){ 
				
				Sql newTransaction_Sql = newSql();
				newTransaction_Sql.start();
				newTransaction_Sql.append("select trx.P_TRX_ID\n");
				newTransaction_Sql.addParameters(resolve("%SESSIONID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				newTransaction_Sql.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				newTransaction_Sql.append("from xam_transactions.create_trx(?,  kp_util.sanatizenumber(?)) trx;\n");
				newTransaction_Sql.finish();
			}

			//Store loop
			Loop Form_loop = newLoop();
			// FORM_F lists the posted field names, and each one becomes one XAM_TMP_ANSWER row
			// when saving.
			Form_loop.setOver("FORM_F");
			Form_loop.start();
			while (Form_loop.isTrue()){
	
				if(",save,tmpsave,".contains(","+getTarget()+",")){
					Sql answers_tmp_Sql = newSql();
					answers_tmp_Sql.start();
					// Values are cut to 256 characters. answer is the first "^^" element.
					// answer_else is the "<field>_else" value when kp_util.is_empty returns 0 for
					// it, otherwise the second "^^" element. Example: "12^^Other" with no else
					// field stores 12 and "Other". set_sequence comes from "<field>_ordergroup".
					answers_tmp_Sql.append("INSERT INTO XAM_TMP_ANSWER\n");
					answers_tmp_Sql.append("(intake_id, answer, answer_else, set_sequence, question_id, instance_id, field_id, trx_id)\n");
					answers_tmp_Sql.append("VALUES\n");
					answers_tmp_Sql.append("(\n");
					answers_tmp_Sql.addParameters(resolve("%P_INTAKE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN); 
					answers_tmp_Sql.append("kp_util.sanatizenumber(?),\n");
					answers_tmp_Sql.addParameters(resolve("%%FORM_F%%", Dialog.ESCAPING.NONE), Sql.InOutType.IN); 
					answers_tmp_Sql.append("kp_util.list_element(substr(?,1,256), 1,'^^'),\n");
					answers_tmp_Sql.addParameters(resolve("%%FORM_F%_else%", Dialog.ESCAPING.NONE), Sql.InOutType.IN); 
					answers_tmp_Sql.append("case when kp_util.is_empty(?) = 0\n");
					answers_tmp_Sql.addParameters(resolve("%%FORM_F%_else%", Dialog.ESCAPING.NONE), Sql.InOutType.IN); 
					answers_tmp_Sql.append("then substr(?,1,256)\n");
					answers_tmp_Sql.addParameters(resolve("%%FORM_F%%", Dialog.ESCAPING.NONE), Sql.InOutType.IN); 
					answers_tmp_Sql.append("else kp_util.list_element(substr(?,1,256), 2,'^^')\n");
					answers_tmp_Sql.append("end,\n");
					answers_tmp_Sql.addParameters(resolve("%%FORM_F%_ordergroup%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);  
					answers_tmp_Sql.append("kp_util.sanatizenumber(?),\n");
					answers_tmp_Sql.addParameters(resolve("%FORM_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN); 
					// question_id is the last four characters of the field name, so "ab1234" gives
					// 1234. The full field name is stored as field_id, and the transaction id as
					// trx_id.
					answers_tmp_Sql.append("kp_util.sanatizenumber(substring(? from '....$')),\n");
					answers_tmp_Sql.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
					answers_tmp_Sql.append("kp_util.sanatizenumber(?),\n");
					answers_tmp_Sql.addParameters(resolve("%FORM_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN); 
					answers_tmp_Sql.append("?,\n");
					answers_tmp_Sql.addParameters(resolve("%P_TRX_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
					answers_tmp_Sql.append("?\n");
					answers_tmp_Sql.append(")\n");
					answers_tmp_Sql.finish();
				} 
				
			} 
	
			Form_loop.finish();
			// Commits the temporary answers before xam_process.process is called for a save.
			if(",save,tmpsave,".contains(","+getTarget()+",")){
				//Sql: commit
				Sql commit_sql = newSql();
	
				commit_sql.start();
				commit_sql.append("COMMIT;\n");
				commit_sql.finish();
			}
			
			if(",save,".contains(","+getTarget()+",")){
				//Sql: process
				Sql process_sql = newSql();
	
				// Only a final save runs xam_process.process for the transaction, user and
				// instance, returning P_RESULT and NEW_INSTANCE_ID. A tmpsave leaves the committed
				// rows unprocessed.
				process_sql.start();
				process_sql.addParameters(resolve("%P_TRX_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				process_sql.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				process_sql.addParameters(resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				process_sql.append("select P_RESULT, P_NEW_INSTANCE_ID NEW_INSTANCE_ID from xam_process.process(?, kp_util.sanatizenumber(?), kp_util.sanatizenumber(?));\n");
				process_sql.finish();
			}
			
			// Result "4" sets target "notautorised", rolls back and redirects to xam.error. The
			// return stops all later steps, including the task handling.
			if(resolve("%P_RESULT%").equals("4")){
				//Assign target
				Assign error_inst = newAssign();
				error_inst.start();
				error_inst.assign("target", "notautorised");
				error_inst.finish();
				
				Sql rollback_sql = newSql();
	
				rollback_sql.start();
				rollback_sql.append("ROLLBACK\n");
				rollback_sql.finish();
	
				Redirect redirect9 = newRedirect();
				redirect9.start();
				// Every value is URL-escaped. P_NAV_ID is filled from NAV_ID, and P_DIALOG carries
				// cddid so the error dialog knows the origin.
				redirect9.append("cddid=xam.error"+"&cmode="+resolve("%cmode%",Dialog.ESCAPING.URL)+"&P_CONTEXT_ID="+resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.URL)+"&P_INSTANCE_ID="+resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.URL)+"&P_TASK_ID="+resolve("%P_TASK_ID%",Dialog.ESCAPING.URL)+"&P_NAV_ID="+resolve("%NAV_ID%",Dialog.ESCAPING.URL)+"&P_ACTION="+resolve("%P_ACTION%",Dialog.ESCAPING.URL)+""+"&P_HANDLE_TASK_ID="+resolve("%P_HANDLE_TASK_ID%",Dialog.ESCAPING.URL)+""+"&P_DIALOG="+resolve("%cddid%",Dialog.ESCAPING.URL)+"&P_TRX_ID="+resolve("%P_TRX_ID%",Dialog.ESCAPING.URL)+"");
				redirect9.finish();
	
				return;
				
			} else if (",save,".contains(","+getTarget()+",") && !(resolve("%P_RESULT%").equals("0"))) {
				//Assign target
				Assign error = newAssign();
				// On save, any result other than "0" (and "4", handled above) sets target "error",
				// rolls back and redirects the same way. A tmpsave does not reach this branch.
				error.start();
				error.assign("target", "error");
				error.finish();
				
				Sql rollback_sql01 = newSql();
	
				rollback_sql01.start();
				rollback_sql01.append("ROLLBACK\n");
				rollback_sql01.finish();
	
				Redirect redirect01 = newRedirect();
				redirect01.start();
				redirect01.append("cddid=xam.error"+"&cmode="+resolve("%cmode%",Dialog.ESCAPING.URL)+"&P_CONTEXT_ID="+resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.URL)+"&P_INSTANCE_ID="+resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.URL)+"&P_TASK_ID="+resolve("%P_TASK_ID%",Dialog.ESCAPING.URL)+"&P_NAV_ID="+resolve("%NAV_ID%",Dialog.ESCAPING.URL)+"&P_ACTION="+resolve("%P_ACTION%",Dialog.ESCAPING.URL)+""+"&P_HANDLE_TASK_ID="+resolve("%P_HANDLE_TASK_ID%",Dialog.ESCAPING.URL)+""+"&P_DIALOG="+resolve("%cddid%",Dialog.ESCAPING.URL)+"&P_TRX_ID="+resolve("%P_TRX_ID%",Dialog.ESCAPING.URL)+"");
				redirect01.finish();
	
				return;
			}
			
			//Assign row id
			Assign rowid_assign = newAssign();
			// P_ROW_ID gets "N0" as default again, matching loading.
			rowid_assign.setDefault("N0");
			rowid_assign.start();
			rowid_assign.assign("P_ROW_ID", ""+resolve("%P_ROW_ID%", Dialog.ESCAPING.NONE)+"");
			rowid_assign.finish();
	
			// A second commit follows successful processing.
			if(",save,tmpsave,".contains(","+getTarget()+",")){
				Sql commit = newSql();
	
				commit.start();
				commit.append("COMMIT\n");
				commit.finish();
			}
	
		} else {
			//Assign target
			Assign error_inst = newAssign();
			// Without the needed right, target becomes "notautorised"; nothing was stored, and the
			// flow continues to the redirects below.
			error_inst.start();
			error_inst.assign("target", "notautorised");
			error_inst.finish();
		}
		
		// A tmpsave ends at endstream with the handle-task id, skipping the task handling below.
		if(",tmpsave,".contains(","+getTarget()+",")){
			Redirect redirect00 = newRedirect();
			redirect00.start();
			redirect00.append("cddid=endstream"+"&cmode="+resolve("%cmode%",Dialog.ESCAPING.URL)+"&P_HANDLE_TASK_ID="+resolve("%P_HANDLE_TASK_ID%",Dialog.ESCAPING.URL)+"");
			redirect00.finish();
	
			return;
		} else {
			// Only a save can reach here with this test true. NEW_INSTANCE_ID is assigned from the
			// process result, with P_INSTANCE_ID as the Assign default.
			if(",save,tmpsave,".contains(","+getTarget()+",")){
				Assign setinstance = newAssign();
				setinstance.setDefault(""+resolve("%P_INSTANCE_ID%", Dialog.ESCAPING.NONE)+"");
				setinstance.start();
				setinstance.assign("NEW_INSTANCE_ID", ""+resolve("%NEW_INSTANCE_ID%", Dialog.ESCAPING.NONE)+"");
				setinstance.finish();
			}
		}
		
		// Task handling runs only when the request carries a task id.
		if (!(resolve("%P_TASK_ID%").equals(""))) {
			// After adding and saving, xam_handler_chy.select_instance links the new instance to
			// the task and context.
			if (resolve("%ACTION_F%").equals("add") && ",save,".contains(","+getTarget()+",")) {
			//Sql: select instance
			Sql Logic_sql07 = newSql();
			Logic_sql07.setId("IntakeShow_07");
			Logic_sql07.start();
			Logic_sql07.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			Logic_sql07.addParameters(resolve("%P_CONTEXT_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			Logic_sql07.addParameters(resolve("%NEW_INSTANCE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			Logic_sql07.append("SELECT p_result FROM xam_handler_chy.select_instance(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), kp_util.sanatizenumber(?));\n");
			Logic_sql07.finish();
			}
			
			// For save_and_next, the task is marked done for the user, and the flow moves to the
			// next task returned as P_NEXT_TASK_ID.
			if(resolve("%org_target%").equals("save_and_next")){
				if(",save,".contains(","+getTarget()+",")){
					//Sql: markasdone
					Sql Logic_sql8 = newSql();
					Logic_sql8.start();
					Logic_sql8.addParameters(resolve("%P_TASK_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
					Logic_sql8.addParameters(resolve("%THIS_USER_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
					Logic_sql8.append("select p_result, p_next_task_id from xam_handler_chy.mark_done(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
					Logic_sql8.finish();
				}
				
				if(",save,".contains(","+getTarget()+",")){
					//redirect to the next task
					Redirect redirect8 = newRedirect();
					redirect8.start();
					// Redirects to xam.handle_task with the next and the previous task ids, and
					// skipkpwindowhistory=true; the return skips the endstream redirect.
					redirect8.append("cddid=xam.handle_task"+"&P_TASK_ID="+resolve("%P_NEXT_TASK_ID%",Dialog.ESCAPING.URL)+"&PREV_TASK_ID="+resolve("%P_TASK_ID%",Dialog.ESCAPING.URL)+"&skipkpwindowhistory=true");
					redirect8.finish();
	
					return;
				}
			}
			
		}

		// Default end of submit: redirect to endstream with the mode and handle-task id.
		Redirect redirect = newRedirect();
		redirect.start();
		redirect.append("cddid=endstream"+"&cmode="+resolve("%cmode%",Dialog.ESCAPING.URL)+"&P_HANDLE_TASK_ID="+resolve("%P_HANDLE_TASK_ID%",Dialog.ESCAPING.URL)+"");
		redirect.finish();
	
	}

	/**
	 * List of the languages for which a translation exists.
	 */
	private static final String cLanguages[] = new String[] {
		null, "nl", "en"
	};

	/**
	 * For each language marked in the cLanguages array, there is a String[]
	 * with the translation of each of the labels.
	 */
	private static final String[][] cTranslations = new String[][] {
		
	};

}
