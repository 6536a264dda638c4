/*
 * Implements the edit dialog for one exam question in XAM_QUESTION, together with its answer
 * options, subject contexts, named-set query and reference context. loadSection checks the
 * annotated role first. It then runs SQL whose column aliases become variables, such as type ids,
 * the question row and lock flags, and registers the result sets that dialogSection loops over to
 * print the form as XML. The field and button ids printed there come back in submitSection, which
 * dispatches on the submit target to save the question through a stored procedure, add or delete
 * answers and subjects, write comment text to a file, and redirect. All three sections repeat the
 * same role check and language lookup, and set iLanguageIdx to choose a cTranslations column.
 */
package nl.evlavel.chyapp.chy.xam;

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
* <p><b>DD Name</b>: chyapp/chy/xam/question_edit</p> 
**/

public class question_edit extends Dialog {
	
	/**
	 * Column index into cTranslations for the user's language: 1 selects Dutch, 2 English, and 0
	 * would select the key column such as "Yes.cmd". It is set at the start of every section,
	 * before any text is looked up.
	 */
	private int 		iLanguageIdx;
	/**
	 * Comma-separated role list read from the "role" annotation; null means no role check runs.
	 * Each section reassigns it rather than relying on an earlier value.
	 */
	private String 		iAuthRoles;
	
	/**
	 * Default logger for this class
	 */
	private static Logger log4j = Log4jUtil.createLogger();
	
	/**
	 * Runs before the sections; its only job is to switch the dialog out of legacy mode.
	 */
	protected void initialize() {
		// Set legacy mode to false
		setLegacyMode(false);
	}
	
	/**
	 * Loads every value and result set the form needs, and the steps depend on their order. The
	 * type-id queries and stmt_6 must run before the QUESTIONTYPE_ID comparisons, stmt_6 supplies
	 * HASANSWERS for the stmt_18 locks, and ONLYSUBCONTEXT must be loaded before the set-type
	 * branch reads it.
	 */
	protected void loadSection() {
		
		// Get the annotated role.
		iAuthRoles=getAnnotation("role");
		if(iAuthRoles!=null) {
			// Skip the authorization check when no roles have been found.
			String lRole=getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			// Once roles are annotated, an active role is required: a null or empty role fails
			// here, before the list match is tried.
			if(lRole==null || lRole.equals("")) {
				throw(new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found..."));
			}
			// Both sides are wrapped in commas so only whole entries match. With roles
			// "admin,editor", role "editor" is found in ",admin,editor,", while role "edit" is
			// not, because ",edit," is not a substring.
			if(!(","+iAuthRoles+",").contains(","+lRole+",")) {
				throw(new CheyenneAuthorizationException("Unauthorized for this dialogue"));
			}
		}
		
		// Pick the index with the language of the user from the translations Array
		iLanguageIdx = getLanguageIdx(cLanguages);
		
		{// Assign LOCK_LIB
			Assign lAssign1 = newAssign();
			lAssign1.setDefault("true");
			lAssign1.start();
			// The empty strings around the concatenation only force a String result; ESCAPING.NONE
			// passes the stored value through unchanged.
			lAssign1.assign("LOCK_LIB", ""+resolve("%LOCK_LIB%", Dialog.ESCAPING.NONE)+""); // Assign value
			lAssign1.assign("LOCK_USERMANAGEMENT", ""+resolve("%EXTERNAL_USERMANAGEMENT%", Dialog.ESCAPING.NONE)+""); // Assign value
			lAssign1.finish();
		}
		
		{// SQL questiontypes_l
			// Each of these one-row queries looks up a single type id by its QUESTIONTYPE_NAME and
			// gives it an alias, so later code compares types by name, e.g. %QT_COMMENT% or
			// %QT_SET%, instead of by hard-coded numbers. They share the id questiontypes_l but
			// each selects a different alias.
			Sql lSql2 = newSql();
			lSql2.setId("questiontypes_l");
			lSql2.start();
			lSql2.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
			lSql2.finish();
		}
			
		{// SQL questiontypes_l
			Sql lSql3 = newSql();
			lSql3.setId("questiontypes_l");
			lSql3.start();
			lSql3.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
			lSql3.finish();
		}
			
		{// SQL questiontypes_l
			Sql lSql4 = newSql();
			lSql4.setId("questiontypes_l");
			lSql4.start();
			lSql4.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
			lSql4.finish();
		}
			
		{// SQL questiontypes_l
			Sql lSql5 = newSql();
			lSql5.setId("questiontypes_l");
			lSql5.start();
			lSql5.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
			lSql5.finish();
		}
			
		{// SQL questiontypes_l
			Sql lSql6 = newSql();
			lSql6.setId("questiontypes_l");
			lSql6.start();
			lSql6.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
			lSql6.finish();
		}
			
		{// SQL questiontypes_l
			Sql lSql7 = newSql();
			lSql7.setId("questiontypes_l");
			lSql7.start();
			lSql7.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
			lSql7.finish();
		}
			
		{// SQL questiontypes_l
			Sql lSql8 = newSql();
			lSql8.setId("questiontypes_l");
			lSql8.start();
			lSql8.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
			lSql8.finish();
		}
			
		{// SQL questiontypes_l
			Sql lSql9 = newSql();
			lSql9.setId("questiontypes_l");
			lSql9.start();
			lSql9.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
			lSql9.finish();
		}
			
		{// SQL questiontypes_l
			Sql lSql10 = newSql();
			lSql10.setId("questiontypes_l");
			lSql10.start();
			lSql10.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
			lSql10.finish();
		}
			
		{// SQL questiontypes_l
			Sql lSql11 = newSql();
			lSql11.setId("questiontypes_l");
			lSql11.start();
			lSql11.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
			lSql11.finish();
		}
			
		{// SQL questiontypes_l
			Sql lSql12 = newSql();
			lSql12.setId("questiontypes_l");
			lSql12.start();
			lSql12.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
			lSql12.finish();
		}
			
		{// SQL questiontypes_l
			Sql lSql13 = newSql();
			lSql13.setId("questiontypes_l");
			lSql13.start();
			lSql13.append("SELECT QUESTIONTYPE_ID  \"QT_AUTONUMBER\"\t\t  FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'autonumber'\n");
			lSql13.finish();
		}
			
		{// SQL questiontypes_l
			Sql lSql14 = newSql();
			lSql14.setId("questiontypes_l");
			lSql14.start();
			lSql14.append("SELECT QUESTIONTYPE_ID  \"QT_FILE\"\t\t      FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'file_q'\n");
			lSql14.finish();
		}
					
		{// SQL stmt_6
			// Loads the edited question, keyed by the P_QUESTION_ID request value, and joins it to
			// its type so that HASANSWERS and QUESTIONTYPE_ID are available for the locks and
			// branches below.
			Sql lSql16 = newSql();
			lSql16.setId("stmt_6");
			lSql16.start();
			lSql16.append("SELECT\n");
			lSql16.append("Q.QUESTION_ID QUESTION_ID,\n");
			lSql16.append("TYP.QUESTIONTYPE_HASANSWERS HASANSWERS,\n");
			lSql16.append("TYP.QUESTIONTYPE_ID QUESTIONTYPE_ID,\n");
			lSql16.append("Q.QUESTION_TEXT QUESTION_TEXT,\n");
			lSql16.append("Q.QUESTION_HELP QUESTION_HELP,\n");
			lSql16.append("Q.QUESTION_NAME QUESTION_NAME,\n");
			lSql16.append("Q.QUESTION_IMAGE QUESTION_IMAGE,\n");
			lSql16.append("Q.SET_ID,\n");
			lSql16.append("Q.reference_context_id,\n");
			// Scalar subquery giving the question's named-set id, or null when it has none. It
			// becomes the selected value of the QUESTION_QUERY popup.
			lSql16.append("(SELECT NDS_ID FROM XAM_QUESTION_NDS qq WHERE qq.QUESTION_ID = Q.QUESTION_ID) QUESTIONQUERY_ID\n");
			lSql16.append("FROM XAM_QUESTION Q, XAM_QUESTIONTYPE TYP /*joining*/ WHERE\n");
			lSql16.append("Q.QUESTIONTYPE_ID = TYP.QUESTIONTYPE_ID /*filtering*/ AND\n");
			// Each parameter is added just before the text that holds its ? placeholder. Binding
			// follows the order of the addParameters calls, so these pairs must stay together and
			// in sequence.
			lSql16.addParameters(resolve("%P_QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql16.append("Q.QUESTION_ID=kp_util.sanatizenumber(?)\n");
			lSql16.finish();
		}
		
		// If it's a comment, then load the textfile with the content of the comment
			if(resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_COMMENT%"))) {
			{// Textfile comment
				Textfile lTextfile17 = newTextfile();
				lTextfile17.setId("comment");
				lTextfile17.setFilename("comment_"+resolve("%QUESTION_ID%", Dialog.ESCAPING.NONE)+"");
				lTextfile17.start();
				lTextfile17.finish();
			}
		}
		
			{// SQL stmt_14
			// Lists every question type, ordered by name, under _S aliases.
			Sql lSql18 = newSql();
			lSql18.setId("stmt_14");
			lSql18.start();
			lSql18.append("/*Haal alle vraagtypen*/ SELECT QUESTIONTYPE_ID\n");
			lSql18.append("QUESTIONTYPE_ID_S, QUESTIONTYPE_NAME QUESTIONTYPE_NAME_S,\n");
			lSql18.append("QUESTIONTYPE_DESCRIPTION QUESTIONTYPE_DESCRIPTION_S FROM\n");
			lSql18.append("XAM_QUESTIONTYPE ORDER BY QUESTIONTYPE_NAME\n");
			lSql18.finish();
		}
			
		{// SQL stmt_16
			// Answer options of the question in QUESTIONANSWER_ORDER; dialogSection loops over
			// this set to fill the answer table.
			Sql lSql19 = newSql();
			lSql19.setId("stmt_16");
			lSql19.start();
			lSql19.append("SELECT QUESTIONANSWER_ID\n");
			lSql19.append("QUESTIONANSWER_ID_S, QUESTIONANSWER_VALUE\n");
			lSql19.append("QUESTIONANSWER_VALUE_S, QUESTIONANSWER_ORDER\n");
			lSql19.append("QUESTIONANSWER_ORDER_S, QUESTIONANSWER_HASMANUALINPUT, CASE WHEN\n");
			// The translated yes/no words are written into the SQL as literals, so the
			// manual-input column already holds display text. With Dutch selected, a flag of 1
			// shows "Ja" and any other value shows "Nee".
			lSql19.append("QUESTIONANSWER_HASMANUALINPUT = 1 then '"+cTranslations[0][iLanguageIdx]+"' else\n");
			lSql19.append("'"+cTranslations[1][iLanguageIdx]+"' END QUESTIONANSWER_MANUALINPUT FROM\n");
			lSql19.addParameters(resolve("%P_QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql19.append("XAM_QUESTIONANSWER WHERE QUESTION_ID = kp_util.sanatizenumber(?) ORDER BY\n");
			lSql19.append("QUESTIONANSWER_ORDER\n");
			lSql19.finish();
		}
			
		{// SQL stmt_18
			// LOCK_VALUES is 'true' when the question's type has HASANSWERS 0, and the answer
			// table is then printed with lock="true"; any nonzero value gives 'false'.
			Sql lSql20 = newSql();
			lSql20.setId("stmt_18");
			lSql20.start();
			lSql20.addParameters(resolve("%HASANSWERS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql20.append("SELECT CASE WHEN kp_util.sanatizenumber(?) = 0 THEN 'true'\n");
			lSql20.append("ELSE 'false' END \"LOCK_VALUES\" FROM DUAL\n");
			lSql20.finish();
		}
			
		{// SQL stmt_18
			// LOCK_MANUALINPUT is 'true' when the type has no answers or when an existing answer
			// already has manual input. Flags 0, 1, 0 sum to 1, so the checkbox is locked. With no
			// answer rows the SUM is NULL, the comparison is not true, and the result is 'false'
			// unless HASANSWERS is 0.
			Sql lSql21 = newSql();
			lSql21.setId("stmt_18");
			lSql21.start();
			lSql21.addParameters(resolve("%HASANSWERS%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql21.append("SELECT CASE WHEN kp_util.sanatizenumber(?) = 0 OR\n");
			lSql21.append("SUM(QUESTIONANSWER_HASMANUALINPUT) != 0 THEN 'true' else 'false'\n");
			lSql21.append("END \"LOCK_MANUALINPUT\" FROM XAM_QUESTIONANSWER\n");
			// This placeholder comes after the first one in the text, so P_QUESTION_ID has to be
			// added after HASANSWERS.
			lSql21.addParameters(resolve("%P_QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql21.append("WHERE QUESTION_ID = kp_util.sanatizenumber(?)\n");
			lSql21.finish();
		}
			
		{// SQL stmt_18
			// LCK_QUERY is 'false' only for the single_sel_q type. Both the QUESTION_QUERY and
			// QUESTION_REFERENCE popups use it as their lock.
			Sql lSql22 = newSql();
			lSql22.setId("stmt_18");
			lSql22.start();
			lSql22.addParameters(resolve("%QUESTIONTYPE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql22.addParameters(resolve("%QT_SINGLE_SEL_Q%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql22.append("SELECT CASE WHEN ? = ? THEN 'false' ELSE\n");
			lSql22.append("'true' END LCK_QUERY FROM DUAL\n");
			lSql22.finish();
		}
			
		{// SQL stmt_20
			Sql lSql24 = newSql();
			lSql24.setId("stmt_20");
			lSql24.start();
			lSql24.addParameters(resolve("%QUESTIONTYPE_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql24.addParameters(resolve("%QT_SINGLE_SEL_Q%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			// WHERE ? = ? compares the two bound ids rather than any column. All named sets are
			// therefore returned for the single_sel_q type and no rows for any other type, which
			// leaves that popup with only its empty choice.
			lSql24.append("SELECT NDS_ID QUERY_ID, NDS_NAME QUERY_NAME FROM XAM_NAMED_SET WHERE ? = ? order by upper(NDS_NAME)\n");
			lSql24.finish();
		}
			
		{// SQL subject_list
			Sql lSql25 = newSql();
			lSql25.setId("subject_list");
			lSql25.start();
			lSql25.append("SELECT\n");
			lSql25.append("c.context_id,\n");
			// Indents each data-type context name by three non-breaking spaces per level, so a
			// level-2 context gets six; -1 is passed as the argument to context_list.
			lSql25.append("repeat('\u00A0', level*3) || c.context_name context_name\n");
			lSql25.append("FROM xam_contexts.context_list(-1) c\n");
			lSql25.append("join xam_contexttype ct on ct.contexttype_id = c.contexttype_id\n");
			lSql25.append("where (c.contexttype_id=xam_contexts.datatype())\n");
			lSql25.append("order by c.srt_path\n");
			lSql25.finish();
		}
			
		{// SQL ONLYSUBCONTEXT
			Sql lSql26 = newSql();
			lSql26.setId("ONLYSUBCONTEXT");
			lSql26.start();
			lSql26.addParameters(resolve("%P_QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			// Returns one boolean column per linked row. The set branch below tests only whether
			// the resolved value contains "true".
			lSql26.append("SELECT displaytype_id = 801 as ONLYSUBCONTEXT FROM xam_context_question WHERE question_id = kp_util.sanatizenumber(?)\n");
			lSql26.finish();
		}
			
		// Set questions build context_list in one of two ways: restricted under the
		// question's own data context, or all contexts.
		if(resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_SET%"))) {
			// contains() rather than equals() accepts any resolved text that includes "true".
			if(resolve("%ONLYSUBCONTEXT%").contains("true")) {
				// Restricted form: the list starts at the data context linked to this question and
				// offers only its level-1 entries of the list type with ids above 0.
				Sql lSql27 = newSql();
				lSql27.setId("context_list");
				lSql27.start();
				lSql27.append("SELECT\n");
				lSql27.append("cl.context_id \t\tctx_id,\n");
				lSql27.append("repeat('\u00A0', level-1) || cl.context_name || ' [' || ct.contexttype_name || ']' ctx_name\n");
				lSql27.append("FROM xam_contexts.context_list(\n");
				lSql27.append("(SELECT c.context_id FROM xam_context_question cq\n");
				lSql27.append("JOIN xam_context c on cq.context_id=c.context_id and c.contexttype_id=xam_contexts.datatype()\n");
				lSql27.addParameters(resolve("%P_QUESTION_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql27.append("WHERE question_id = kp_util.sanatizenumber(?))) cl\n");
				lSql27.append("JOIN xam_contexttype ct on ct.contexttype_id=cl.contexttype_id\n");
				lSql27.append("WHERE cl.context_id > 0 AND\n");
				lSql27.append("cl.level = 1 AND\n");
				lSql27.append("cl.contexttype_id = xam_contexts.listtype()\n");
				lSql27.append("order by cl.srt_path\n");
				lSql27.finish();
			} else{
				// Unrestricted form: every context with an id above 0, listed from a null root and
				// indented by one non-breaking space per level beyond the first.
				Sql lSql28 = newSql();
				lSql28.setId("context_list");
				lSql28.start();
				lSql28.append("SELECT\n");
				lSql28.append("c.context_id \t\tctx_id,\n");
				lSql28.append("repeat('\u00A0', level-1) || c.context_name || ' [' || ct.contexttype_name || ']' ctx_name\n");
				lSql28.append("FROM xam_contexts.context_list(null) c\n");
				lSql28.append("join xam_contexttype ct on ct.contexttype_id=c.contexttype_id\n");
				lSql28.append("where c.context_id > 0\n");
				lSql28.append("order by c.srt_path\n");
				lSql28.finish();
			}
		}
		
		if(resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_SUBJECT%"))) {
			{// SQL questionsubject_list
				Sql lSql29 = newSql();
				lSql29.setId("questionsubject_list");
				lSql29.start();
				lSql29.append("SELECT\n");
				lSql29.append("qs.questionsubject_id, c.context_id, c.context_name || ' [' || ct.contexttype_name || ']' ctx_name\n");
				lSql29.append("FROM xam_questionsubject qs\n");
				lSql29.append("JOIN xam_context c on c.context_id=qs.context_id\n");
				lSql29.append("join xam_contexttype ct on ct.contexttype_id=c.contexttype_id\n");
				lSql29.finish();
			}
				
				{// SQL context_list
				// Uses the same id, context_list, as the set branch, so the dialog's context loops
				// read whichever list was loaded for this type.
				Sql lSql30 = newSql();
				lSql30.setId("context_list");
				lSql30.start();
				lSql30.append("SELECT\n");
				lSql30.append("c.context_id \t\tctx_id,\n");
				// The indent here is a non-breaking space plus a hyphen for each level beyond the
				// first, so a level-3 context gets two such pairs.
				lSql30.append("repeat('\u00A0-', level-1) || c.context_name || ' [' || ct.contexttype_name || ']' ctx_name\n");
				lSql30.append("FROM xam_contexts.context_list(null) c\n");
				lSql30.append("join xam_contexttype ct on ct.contexttype_id=c.contexttype_id and ct.contexttype_name in ('DATA','LIST')\n");
				lSql30.append("where c.context_id > 0\n");
				lSql30.append("order by c.srt_path\n");
				lSql30.finish();
			}	
		}
						}
	 
	/**
	 * Prints the form as XML through print(), reading the variables and result sets prepared by
	 * loadSection. Each attrset groups fields, and the button, hidden and input ids printed here
	 * are the names that submitSection reads back.
	 */
	protected void dialogSection() {
		
		// Get the annotated role.
		iAuthRoles=getAnnotation("role");
		if(iAuthRoles!=null) {
			// Skip the authorization check when no roles have been found.
			String lRole=getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if(lRole==null || lRole.equals("")) {
				throw(new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found..."));
			}
			if(!(","+iAuthRoles+",").contains(","+lRole+",")) {
				throw(new CheyenneAuthorizationException("Unauthorized for this dialogue"));
			}
		}
		
		// Pick the index with the language of the user from the translations Array
		iLanguageIdx = getLanguageIdx(cLanguages);
		
		// The dialog title comes from translation row 2, e.g. "Wijzig vraag" for Dutch; the other
		// attributes are filled from resolved variables.
		print("<diag revision=\"$Revision: 1.8 $\" name=\""+cTranslations[2][iLanguageIdx]+"\" klantlogo=\""+resolve("%COMM_LOGO%")+"\" id=\""+resolve("%cddid%")+"\" css=\""+resolve("%%cmode%_CSS%")+"\" user=\""+resolve("%cusername%")+"\" base=\""+resolve("%DD_PUB_BASE_URL%")+"/\" sub_base=\""+resolve("%DD_SUB_NAME%")+"\">");
		
		print("<attrset>");
		 
		// The ids save and save_close become the submit targets that submitSection matches against
		// getTarget().
		print("<attr fieldtype=\"submit_button\" id=\"save\" button_label=\""+cTranslations[3][iLanguageIdx]+"\" fspan=\"1\" mode=\""+resolve("%BUTTON_MODE%")+"\">");
		print("</attr>");
		print("<attr fieldtype=\"submit_button\" id=\"save_close\" button_label=\""+cTranslations[4][iLanguageIdx]+"\" fspan=\"1\" mode=\""+resolve("%BUTTON_MODE%")+"\">");
		print("</attr>");
		// The back button leads to endstream with the current cmode, the same destination as the
		// save_close redirect.
		print("<attr fieldtype=\"hard_url_button\" id=\"back\" button_label=\""+cTranslations[5][iLanguageIdx]+"\" fspan=\"1\" mode=\""+resolve("%BUTTON_MODE%")+"\">");
		print("<content>");
		// Written as &amp; because the output is XML, where a bare & would make the document
		// malformed.
		print(""+resolve("%DD_URL%")+"=endstream&amp;cmode="+resolve("%cmode%")+"");
		print("</content>");
		print("</attr>");
		print("</attrset>");
			
		print("<attrset>");
		 
		// These hidden fields carry the question id and type id through the round trip;
		// submitSection reads them as QUESTION_ID_F and QUESTIONTYPE_F instead of querying the
		// question again.
		print("<attr fieldtype=\"hidden\" id=\"QUESTION_ID_F\">");
		print("<content>");
		print(""+resolve("%QUESTION_ID%")+"");
		print("</content>");
		print("</attr>");
		print("<attr fieldtype=\"hidden\" id=\"QUESTIONTYPE_F\">");
		print("<content>");
		print(""+resolve("%QUESTIONTYPE_ID%")+"");
		print("</content>");
		print("</attr>");
		print("</attrset>");
			
		print("<attrset>");
		 
		print("<attr fieldtype=\"textarea\" cols=\"20\" rows=\"2\" onblur=\"this.value=nl2br(this.value)\" onfocus=\"this.value=br2nl(this.value)\" id=\"QUESTION_TEXT_F\" label=\""+cTranslations[6][iLanguageIdx]+"\" lalign=\"right\" size=\"50\">");
		print("<content>");
		// Both placeholders are resolved within one string: QUESTION_TEXT from stmt_6, followed
		// directly by CONTENT.
		print(""+resolve("%QUESTION_TEXT%%CONTENT%")+"");
		print("</content>");
		print("</attr>");
		print("</attrset>");
 
			
		print("<attrset>");
		 
		// Printed with lock set to LOCK_VALUES, so the table is locked when the type has
		// HASANSWERS 0.
		print("<attr fieldtype=\"table_list\" id=\"QUESTIONANSWER\" fspan=\"2\" lock=\""+resolve("%LOCK_VALUES%")+"\" label=\"Antwoordopties\">");
		print("<header>");
		 
		print(""+cTranslations[7][iLanguageIdx]+"");
		print("</header>");
		print("<header>");
		 
		print(""+cTranslations[8][iLanguageIdx]+"");
		print("</header>");
			
		{// Loop stmt_16
			// Prints one row per existing answer. The item value is the answer id, which the trash
			// icon's deleteanswer sub-call posts back as the QUESTIONANSWER value.
			Loop lLoop61 = newLoop();
			lLoop61.setOver("stmt_16");
			lLoop61.start();
	    	while(lLoop61.isTrue()) {
		    	print("<item value=\""+resolve("%QUESTIONANSWER_ID_S%")+"\">");
		    	print("<label>");
		    	print(""+resolve("%QUESTIONANSWER_VALUE_S%")+"");
		    	print("</label>");
		    	print("<label>");
		    	print(""+resolve("%QUESTIONANSWER_MANUALINPUT%")+"");
		    	print("</label>");
		    	print("<label width=\"16px\" details_sub_call=\"deleteanswer\" linkclass=\"icon-trash\" tooltip=\""+cTranslations[9][iLanguageIdx]+"\">");
				print("</label>");
				print("</item>");
			} // closing bracket of while loop
			lLoop61.finish();
		}
			// The row with value 0 is the input row. Its text field, limited to 1 to 254
			// characters, and its checkbox are read by the saveanswer branch of submitSection.
			print("<item value=\"0\">");
			print("<label attrset=\"true\">");
				print("<attr fieldtype=\"text\" id=\"QUESTIONANSWER_VALUE_F\" fspan=\"1\" validate=\"length|1|254|bok\">");
				print("<content>");
				print("</content>");
				print("</attr>");
			print("</label>");
			print("<label attrset=\"true\">");
				// The checkbox item has value 1, and its lock follows LOCK_MANUALINPUT.
				print("<attr fieldtype=\"checkbox\" id=\"QUESTIONANSWER_HASMANUALINPUT_F\" lock=\""+resolve("%LOCK_MANUALINPUT%")+"\">");
				print("<item value=\"1\" label=\"\">");
				print("</item>");
				print("</attr>");
				print("</label>");
			print("<label width=\"16px\" details_sub_call=\"saveanswer\" linkclass=\"icon-plus\">");
			print("</label>");
		print("</item>");
		print("</attr>");
		 
		print("</attrset>");
			  
			// Only set-type questions get the SET_ID popup. It is filled from whichever
			// context_list variant loadSection built, and its current value comes from stmt_6's
			// SET_ID.
			if(resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_SET%"))) {
					
			print("<attrset>");
			 
				print("<attr id=\"SET_ID\" fieldtype=\"popup\" lalign=\"right\" label=\"Set id\" lspan=\"1\" fspan=\"1\">");
					// The first item has an empty value, which lets the user choose no set.
					print("<item value=\"\" label=\""+cTranslations[10][iLanguageIdx]+"\">");
					print("</item>");
				{// Loop context_list
					Loop lLoop74 = newLoop();
					lLoop74.setOver("context_list");
					lLoop74.start();
			    	while(lLoop74.isTrue()) {
				    	print("<item value=\""+resolve("%ctx_id%")+"\" label=\""+resolve("%ctx_name%")+"\">");
						print("</item>");
					} // closing bracket of while loop
					lLoop74.finish();
				}
		    	print("<content>");
		    	print(""+resolve("%SET_ID%")+"");
		    	print("</content>");
		    	print("</attr>");
				print("</attrset>");
					
			}
			// The subject table mirrors the answer table but posts delete_context and
			// save_context. Its input row reuses the field id QUESTIONANSWER_VALUE_F, here a
			// context popup, which the save_context insert binds as the context id.
			if(resolve("%QUESTIONTYPE_ID%").equals(resolve("%QT_SUBJECT%"))) {
					
			print("<attrset>");
			 
				print("<attr fieldtype=\"table_list\" id=\"QUESTIONSUBJECT\" fspan=\"2\" label=\"Antwoordopties\">");
				print("<header>");
				 
				print(""+cTranslations[7][iLanguageIdx]+"");
				print("</header>");
					
			{// Loop questionsubject_list
				Loop lLoop85 = newLoop();
				lLoop85.setOver("questionsubject_list");
				lLoop85.start();
		    	while(lLoop85.isTrue()) {
			    	print("<item value=\""+resolve("%QUESTIONSUBJECT_ID%")+"\">");
			    	print("<label>");
			    	print(""+resolve("%CTX_NAME%")+"");
			    	print("</label>");
			    	print("<label width=\"16px\" details_sub_call=\"delete_context\" linkclass=\"icon-trash\" tooltip=\""+cTranslations[9][iLanguageIdx]+"\">");
					print("</label>");
					print("</item>");
				} // closing bracket of while loop
				lLoop85.finish();
			}
				print("<item value=\"0\">");
				print("<label attrset=\"true\">");
					print("<attr id=\"QUESTIONANSWER_VALUE_F\" fieldtype=\"popup\" lalign=\"right\" label=\"Context\" lspan=\"1\" fspan=\"1\">");
					print("<item value=\"\" label=\""+cTranslations[10][iLanguageIdx]+"\">");
					print("</item>");
				{// Loop context_list
					Loop lLoop91 = newLoop();
					lLoop91.setOver("context_list");
					lLoop91.start();
			    	while(lLoop91.isTrue()) {
				    	print("<item value=\""+resolve("%ctx_id%")+"\" label=\""+resolve("%ctx_name%")+"\">");
						print("</item>");
					} // closing bracket of while loop
					lLoop91.finish();
				}
					print("</attr>");
					 
				print("</label>");
				print("<label attrset=\"true\">");
					print("<attr fieldtype=\"checkbox\" id=\"QUESTIONANSWER_HASMANUALINPUT_F\" lock=\""+resolve("%LOCK_MANUALINPUT%")+"\">");
					print("<item value=\"1\" label=\"\">");
					print("</item>");
					print("</attr>");
					 
				print("</label>");
				print("<label width=\"16px\" details_sub_call=\"save_context\" linkclass=\"icon-plus\">");
				print("</label>");
				print("</item>");
				print("</attr>");
				 
				print("</attrset>");
					
			}
			print("<attrset>");
				// Locked unless the type is single_sel_q. Its options come from stmt_20, which is
				// empty for other types, and the selected value is QUESTIONQUERY_ID from stmt_6.
				print("<attr id=\"QUESTION_QUERY\" fieldtype=\"popup\" lalign=\"right\" label=\""+cTranslations[11][iLanguageIdx]+"\" lspan=\"1\" fspan=\"1\" lock=\""+resolve("%LCK_QUERY%")+"\">");
					print("<item value=\"\" label=\""+cTranslations[10][iLanguageIdx]+"\">");
					print("</item>");
				{// Loop stmt_20
					Loop lLoop100 = newLoop();
					lLoop100.setOver("stmt_20");
					lLoop100.start();
			    	while(lLoop100.isTrue()) {
				    	print("<item value=\""+resolve("%QUERY_ID%")+"\" label=\""+resolve("%QUERY_NAME%")+"\">");
						print("</item>");
					} // closing bracket of while loop
					lLoop100.finish();
				}
		    	print("<content>");
		    	print(""+resolve("%QUESTIONQUERY_ID%")+"");
		    	print("</content>");
		    	print("</attr>");
				print("</attrset>");
					
			print("<attrset>");
			 
				// Shares LCK_QUERY with the query popup; its options come from subject_list and
				// its selection from reference_context_id.
				print("<attr id=\"QUESTION_REFERENCE\" fieldtype=\"popup\" lalign=\"right\" label=\""+cTranslations[12][iLanguageIdx]+"\" lspan=\"1\" fspan=\"1\" lock=\""+resolve("%LCK_QUERY%")+"\">");
					print("<item value=\"\" label=\""+cTranslations[10][iLanguageIdx]+"\">");
					print("</item>");
				{// Loop subject_list
					Loop lLoop107 = newLoop();
					lLoop107.setOver("subject_list");
					lLoop107.start();
			    	while(lLoop107.isTrue()) {
				    	print("<item value=\""+resolve("%context_id%")+"\" label=\""+resolve("%context_name%")+"\">");
						print("</item>");
					} // closing bracket of while loop
					lLoop107.finish();
				}
		    	print("<content>");
		    	print(""+resolve("%reference_context_id%")+"");
		    	print("</content>");
		    	print("</attr>");
				print("</attrset>");
		 
			print("<attrset>");
			 
				// The question name is validated on the form to a length of 1 to 500 characters.
				print("<attr fieldtype=\"textarea\" cols=\"20\" rows=\"2\" id=\"QUESTION_NAME_F\" label=\""+cTranslations[13][iLanguageIdx]+"\" lalign=\"right\" size=\"50\" validate=\"length|1|500\">");
		    	print("<content>");
		    	print(""+resolve("%QUESTION_NAME%")+"");
		    	print("</content>");
		    	print("</attr>");
				print("</attrset>");
		 
			print("<attrset>");
			 
				print("<attr fieldtype=\"textarea\" cols=\"20\" rows=\"2\" id=\"QUESTION_HELP_F\" label=\""+cTranslations[14][iLanguageIdx]+"\" lalign=\"right\" size=\"50\">");
		    	print("<content>");
		    	print(""+resolve("%QUESTION_HELP%")+"");
		    	print("</content>");
		    	print("</attr>");
				print("</attrset>");
			// Closes the diag root element opened at the start of this method.
			print("</diag>");
		}
	
	/**
	 * Handles every submit. After the role and language setup, the target from getTarget() selects
	 * which writes run. P_RESULT from the stored procedure may then replace the target with an
	 * error target, and the redirect chain at the end picks the page and the feedback message.
	 */
	protected void submitSection() {
		// Get the annotated role.
		iAuthRoles=getAnnotation("role");
		if(iAuthRoles!=null) {
			// Skip the authorization check when no roles have been found.
			String lRole=getRole();
			log4j.info("Current role: " + getRole());
			log4j.info("Required roles: " + iAuthRoles);
			if(lRole==null || lRole.equals("")) {
				throw(new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found..."));
			}
			if(!(","+iAuthRoles+",").contains(","+lRole+",")) {
				throw(new CheyenneAuthorizationException("Unauthorized for this dialogue"));
			}
		}
		
		// Pick the index with the language of the user from the translations Array
		iLanguageIdx = getLanguageIdx(cLanguages);
			
		{// SQL questiontypes_s
			// Type ids are loaded again for this section; of these, only QT_COMMENT is read below.
			Sql lSql118 = newSql();
			lSql118.setId("questiontypes_s");
			lSql118.start();
			lSql118.append("SELECT QUESTIONTYPE_ID  \"QT_OPEN\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'open'\n");
			lSql118.finish();
		}
			
		{// SQL questiontypes_s
			Sql lSql119 = newSql();
			lSql119.setId("questiontypes_s");
			lSql119.start();
			lSql119.append("SELECT QUESTIONTYPE_ID  \"QT_NUMBER\"           FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'number'\n");
			lSql119.finish();
		}
			
		{// SQL questiontypes_s
			Sql lSql120 = newSql();
			lSql120.setId("questiontypes_s");
			lSql120.start();
			lSql120.append("SELECT QUESTIONTYPE_ID  \"QT_DATE\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'date'\n");
			lSql120.finish();
		}
			
		{// SQL questiontypes_s
			Sql lSql121 = newSql();
			lSql121.setId("questiontypes_s");
			lSql121.start();
			lSql121.append("SELECT QUESTIONTYPE_ID  \"QT_TEXT\"             FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'text'\n");
			lSql121.finish();
		}
			
		{// SQL questiontypes_s
			Sql lSql122 = newSql();
			lSql122.setId("questiontypes_s");
			lSql122.start();
			lSql122.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL\"       FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel'\n");
			lSql122.finish();
		}
			
		{// SQL questiontypes_s
			Sql lSql123 = newSql();
			lSql123.setId("questiontypes_s");
			lSql123.start();
			lSql123.append("SELECT QUESTIONTYPE_ID  \"QT_MULTI_SEL\"        FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'multi_sel'\n");
			lSql123.finish();
		}
			
		{// SQL questiontypes_s
			Sql lSql124 = newSql();
			lSql124.setId("questiontypes_s");
			lSql124.start();
			lSql124.append("SELECT QUESTIONTYPE_ID  \"QT_SET\"              FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'set'\n");
			lSql124.finish();
		}
			
		{// SQL questiontypes_s
			Sql lSql125 = newSql();
			lSql125.setId("questiontypes_s");
			lSql125.start();
			lSql125.append("SELECT QUESTIONTYPE_ID  \"QT_COMMENT\"          FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'comment'\n");
			lSql125.finish();
		}
			
		{// SQL questiontypes_s
			Sql lSql126 = newSql();
			lSql126.setId("questiontypes_s");
			lSql126.start();
			lSql126.append("SELECT QUESTIONTYPE_ID  \"QT_DYNAMICLABEL\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'DynamicLabel'\n");
			lSql126.finish();
		}
			
		{// SQL questiontypes_s
			Sql lSql127 = newSql();
			lSql127.setId("questiontypes_s");
			lSql127.start();
			lSql127.append("SELECT QUESTIONTYPE_ID  \"QT_DOCUMENT\"         FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'document'\n");
			lSql127.finish();
		}
			
		{// SQL questiontypes_s
			Sql lSql128 = newSql();
			lSql128.setId("questiontypes_s");
			lSql128.start();
			lSql128.append("SELECT QUESTIONTYPE_ID  \"QT_SINGLE_SEL_Q\"     FROM XAM_QUESTIONTYPE WHERE QUESTIONTYPE_NAME = 'single_sel_q'\n");
			lSql128.finish();
		}
			
		// Matches the two saving buttons only; other targets such as saveanswer skip the question
		// save.
		if(",save,save_close,".contains(","+getTarget()+",")) {
			// Chooses the stored procedure by getDatabaseType(). A value of 2 calls
			// questionaddedit as a function, and any other value calls questionmodify inside a
			// BEGIN ... END block.
			switch (getDatabaseType()) {
				case 2:{
			{// SQL stored procedure
				Sql lSql130 = newSql();
				lSql130.start();
				// The return value is the first placeholder, so it is registered first as the OUT
				// value P_NEW_ID; every later placeholder follows in text order.
				lSql130.addParameters("P_NEW_ID", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
				lSql130.append("{ ? = call\n");
				lSql130.append("xam_questions.questionaddedit(\n");
				lSql130.addParameters(resolve("%QUESTION_ID_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql130.append("kp_util.sanatizenumber(?),\n");
				lSql130.addParameters(resolve("%QUESTIONTYPE_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql130.addParameters(resolve("%QT_COMMENT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql130.addParameters(resolve("%QUESTION_TEXT_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				// The three parameters bound just above fill this CASE in order: type, comment
				// type id, text. For a comment-type question the condition is false and the
				// procedure receives null, because the text is kept in the comment_<id> file
				// instead; e.g. type 7 against comment type 7 yields null.
				lSql130.append("case when ? != ? then ? END,\n");
				lSql130.addParameters(resolve("%QUESTION_HELP_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql130.append("?,\n");
				lSql130.addParameters(resolve("%QUESTION_NAME_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql130.append("?,\n");
				lSql130.addParameters(resolve("%QUESTIONTYPE_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql130.append("kp_util.sanatizenumber(?),\n");
				lSql130.addParameters(resolve("%QUESTION_IMAGE_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql130.append("?,\n");
				lSql130.append("null,\n");
				lSql130.addParameters(resolve("%QUESTION_QUERY%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql130.append("kp_util.sanatizenumber(?),\n");
				lSql130.addParameters(resolve("%QUESTION_REFERENCE%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql130.append("kp_util.sanatizenumber(?),\n");
				// P_RESULT is bound as a numeric OUT value and is read after the switch to map
				// result codes to targets.
				lSql130.addParameters("P_RESULT", Sql.InOutType.OUT, Sql.SqlOutType.NUM);
				lSql130.append("?) }\n");
				lSql130.finish();
			}
			break;
			}
	default:{
			{// SQL stored procedure
				Sql lSql131 = newSql();
				lSql131.start();
				lSql131.addParameters(resolve("%QUESTION_ID_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql131.append("BEGIN xam_questions.questionmodify( ?,\n");
				lSql131.addParameters(resolve("%QUESTION_TEXT_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql131.addParameters(resolve("%QUESTION_HELP_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				// In this call the question text is cut to its first 500 characters by substr, and
				// it is passed whatever the question type.
				lSql131.append("substr(?, 1, 500), ?,\n");
				lSql131.addParameters(resolve("%QUESTION_NAME_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql131.addParameters(resolve("%QUESTIONTYPE_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql131.addParameters(resolve("%QUESTION_IMAGE_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				lSql131.append("?, ?, ?,\n");
				lSql131.addParameters(resolve("%QUESTION_QUERY%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
				// Placeholders in this call bind in order: id, text, help, name, type, image,
				// query, and then P_RESULT as the OUT value.
				lSql131.addParameters("P_RESULT", Sql.InOutType.OUT);
				lSql131.append("?, ? ); END;\n");
				lSql131.finish();
			}
			}
		}
	} 
		
		// Runs after the procedure for both save buttons and writes the posted SET_ID into the
		// question row, whatever the type.
		if(",save,save_close,".contains(","+getTarget()+",")) {
		
			{// SQL update set id
			Sql lSql132 = newSql();
			lSql132.start();
			lSql132.append("update xam_question\n");
			lSql132.addParameters(resolve("%SET_ID%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql132.append("set set_id = kp_util.sanatizenumber(?)\n");
			lSql132.addParameters(resolve("%QUESTION_ID_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql132.append("where question_id = kp_util.sanatizenumber(?)\n");
			lSql132.finish();
			}
		
		}
		// Maps the procedure's result code to a target: 1 gives error, 2 found_in_intake, 3
		// found_in_form and 4 found_in_template. Any other value leaves the target unchanged, so
		// the normal save redirect runs.
		if(resolve("%P_RESULT%").equals("1")) {
			{// Assign target
				Assign lAssign133 = newAssign();
				lAssign133.start();
				lAssign133.assign("target", "error");
				lAssign133.finish();
			}
		}else if(resolve("%P_RESULT%").equals("2")) {
			{// Assign target
				Assign lAssign134 = newAssign();
				lAssign134.start();
				lAssign134.assign("target", "found_in_intake");
				lAssign134.finish();
			}
		}else if(resolve("%P_RESULT%").equals("3")) {
			{// Assign target
				Assign lAssign135 = newAssign();
				lAssign135.start();
				lAssign135.assign("target", "found_in_form");
				lAssign135.finish();
			}
		}else if(resolve("%P_RESULT%").equals("4")) {
			{// Assign target
				Assign lAssign136 = newAssign();
				lAssign136.start();
				lAssign136.assign("target", "found_in_template");
				lAssign136.finish();
			}
		}
		
		// Compares the type id posted in the hidden field against the freshly loaded QT_COMMENT.
		if(resolve("%QUESTIONTYPE_F%").equals(resolve("%QT_COMMENT%"))) {
			// The file is written only when QUESTION_ID_F passes isPlainFileName. An id such as
			// "12" writes comment_12, while "../12" writes nothing.
			if(",save,save_close,".contains(","+getTarget()+",") && isPlainFileName(resolve("%QUESTION_ID_F%", Dialog.ESCAPING.NONE))) {
				{// Text file comment
					Textfile lTextfile137 = newTextfile();
					lTextfile137.setFilename("comment_"+resolve("%QUESTION_ID_F%", Dialog.ESCAPING.NONE)+"");
					lTextfile137.setAction("save");
					lTextfile137.start();
					lTextfile137.setData(""+resolve("%QUESTION_TEXT_F%", Dialog.ESCAPING.NONE)+"");
					lTextfile137.finish();
				}
			}
		}
		
		if(resolve("%QUESTIONTYPE_F%").equals(resolve("%QT_COMMENT%"))) {
			if(",save,save_close,".contains(","+getTarget()+",") && isPlainFileName(resolve("%QUESTION_ID_F%", Dialog.ESCAPING.NONE))) {
				{// Text file comment
					Textfile lTextfile138 = newTextfile();
					lTextfile138.setFilename("comment_"+resolve("%QUESTION_ID_F%", Dialog.ESCAPING.NONE)+"");
					lTextfile138.setAction("save");
					lTextfile138.start();
					lTextfile138.setData(""+resolve("%QUESTION_TEXT_F%", Dialog.ESCAPING.NONE)+"");
					lTextfile138.finish();
				}
			}
		}
		
		// Adds an answer with order 0 and a new id taken from the sequence. The question id comes
		// from the hidden field; the value and the flag come from the input row of the answer
		// table.
		if(",saveanswer,".contains(","+getTarget()+",")) {
			
			{// SQL insert answer
			Sql lSql139 = newSql();
			lSql139.start();
			lSql139.append("/*save antwoord*/ INSERT INTO XAM_QUESTIONANSWER\n");
			lSql139.append("(QUESTIONANSWER_ID, QUESTION_ID, QUESTIONANSWER_VALUE,\n");
			lSql139.append("QUESTIONANSWER_ORDER, QUESTIONANSWER_HASMANUALINPUT) VALUES\n");
			lSql139.addParameters(resolve("%QUESTION_ID_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql139.addParameters(resolve("%QUESTIONANSWER_VALUE_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql139.append("(nextval('XAM_SEQ_QUESTIONANSWER_ID'),kp_util.sanatizenumber(?),?,0,\n");
			lSql139.addParameters(resolve("%QUESTIONANSWER_HASMANUALINPUT_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql139.append("kp_util.sanatizenumber(?))\n");
			lSql139.finish();
			}
		
		}
		
		// QUESTIONANSWER holds the item value of the clicked row, which is the answer id printed
		// by the stmt_16 loop.
		if(",deleteanswer,".contains(","+getTarget()+",")) {
			
			{// SQL delete answer
			Sql lSql140 = newSql();
			lSql140.start();
			lSql140.append("/*Delete antwoord*/ DELETE FROM XAM_QUESTIONANSWER WHERE\n");
			lSql140.addParameters(resolve("%QUESTIONANSWER%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql140.append("QUESTIONANSWER_ID = kp_util.sanatizenumber(?)\n");
			lSql140.finish();
			}
		
		}
		
		// The context popup in the subject input row is posted as QUESTIONANSWER_VALUE_F, so that
		// value is bound as context_id.
		if(",save_context,".contains(","+getTarget()+",")) {
			
			{// SQL insert question subject
			Sql lSql141 = newSql();
			lSql141.start();
			lSql141.append("/*save antwoord*/ INSERT INTO XAM_QUESTIONSUBJECT\n");
			lSql141.append("(questionsubject_id,question_id,context_id) VALUES\n");
			lSql141.addParameters(resolve("%QUESTION_ID_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql141.addParameters(resolve("%QUESTIONANSWER_VALUE_F%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql141.append("(nextval('XAM_SEQ_QUESTIONSUBJECT_ID'),kp_util.sanatizenumber(?),kp_util.sanatizenumber(?))\n");
			lSql141.finish();
			}
		
		}
		
		// QUESTIONSUBJECT holds the item value of the clicked subject row, which is its
		// questionsubject_id.
		if(",delete_context,".contains(","+getTarget()+",")) {
			
			{// SQL delete question subject
			Sql lSql142 = newSql();
			lSql142.start();
			lSql142.append("/*Delete antwoord*/ DELETE FROM XAM_QUESTIONSUBJECT WHERE\n");
			lSql142.addParameters(resolve("%QUESTIONSUBJECT%", Dialog.ESCAPING.NONE), Sql.InOutType.IN);
			lSql142.append("QUESTIONSUBJECT_ID = kp_util.sanatizenumber(?)\n");
			lSql142.finish();
			}
		
		}
		
		// These targets reload the same dialog for the question, so loadSection fetches the
		// updated data. The error targets set from P_RESULT are tested further down this chain.
		if(",save,saveanswer,deleteanswer,save_context,delete_context,".contains(","+getTarget()+",")) {
			{// Redirect save / add / delete
				Redirect lRedirect143 = newRedirect();
				lRedirect143.start();
				// Each value is URL-escaped before it goes into the query string.
				lRedirect143.append("cddid=" +  resolve("%cddid%", Dialog.ESCAPING.URL)+"&P_QUESTION_ID="+resolve("%QUESTION_ID_F%", Dialog.ESCAPING.URL)+"&cmode="+resolve("%cmode%", Dialog.ESCAPING.URL)+"");
				lRedirect143.finish();
				return;
			}
		}else if(",save_close,".contains(","+getTarget()+",")) {
			{// Redirect save_close
				Redirect lRedirect144 = newRedirect();
				lRedirect144.start();
				lRedirect144.append("cddid=endstream&cmode="+resolve("%cmode%", Dialog.ESCAPING.URL)+"");
				lRedirect144.finish();
				return;
			}
		}else if(",error,".contains(","+getTarget()+",")) {
			{// Redirect error
				Redirect lRedirect145 = newRedirect();
				lRedirect145.start();
				// The feedback text is translation row 15 in the user's language, appended to the
				// query string as it stands in cTranslations.
				lRedirect145.append("cddid=" +  resolve("%cddid%", Dialog.ESCAPING.URL)+"&P_QUESTION_ID="+resolve("%QUESTION_ID_F%", Dialog.ESCAPING.URL)+"&"+"FEEDBACKERRORTEXT="+cTranslations[15][iLanguageIdx]+"&cmode="+resolve("%cmode%", Dialog.ESCAPING.URL)+"");
				lRedirect145.finish();
				return;
			}
		}else if(",found_in_intake,".contains(","+getTarget()+",")) {
			{// Redirect found in intake
				Redirect lRedirect146 = newRedirect();
				lRedirect146.start();
				lRedirect146.append("cddid=" +  resolve("%cddid%", Dialog.ESCAPING.URL)+"&P_QUESTION_ID="+resolve("%QUESTION_ID_F%", Dialog.ESCAPING.URL)+"&"+"FEEDBACKERRORTEXT="+cTranslations[16][iLanguageIdx]+"&cmode="+resolve("%cmode%", Dialog.ESCAPING.URL)+"");
				lRedirect146.finish();
				return;
			}
		}else if(",found_in_form,".contains(","+getTarget()+",")) {
			{// Redirect found in form
				Redirect lRedirect147 = newRedirect();
				lRedirect147.start();
				lRedirect147.append("cddid=" +  resolve("%cddid%", Dialog.ESCAPING.URL)+"&P_QUESTION_ID="+resolve("%QUESTION_ID_F%", Dialog.ESCAPING.URL)+"&"+"FEEDBACKERRORTEXT="+cTranslations[17][iLanguageIdx]+"&cmode="+resolve("%cmode%", Dialog.ESCAPING.URL)+"");
				lRedirect147.finish();
				return;
			}
		}else if(",found_in_template,".contains(","+getTarget()+",")) {
			{// Redirect found in template
				Redirect lRedirect148 = newRedirect();
				lRedirect148.start();
				lRedirect148.append("cddid=" +  resolve("%cddid%", Dialog.ESCAPING.URL)+"&P_QUESTION_ID="+resolve("%QUESTION_ID_F%", Dialog.ESCAPING.URL)+"&"+"FEEDBACKERRORTEXT="+cTranslations[18][iLanguageIdx]+"&cmode="+resolve("%cmode%", Dialog.ESCAPING.URL)+"");
				lRedirect148.finish();
				return;
			}
		}
	}
	
	/**
	 * Returns true only for a non-null name that contains no forward slash, backslash, NUL
	 * character or "..". For example, "42" passes, while "a/b", ".." and "x..y" fail; the empty
	 * string passes.
	 */
	private static boolean isPlainFileName(String aName) {
		return aName != null
			&& aName.indexOf('/') < 0
			&& aName.indexOf('\\') < 0
			&& aName.indexOf('\0') < 0
			&& !aName.contains("..");
	}
	
	/**
	 * Language codes aligned with the cTranslations columns: "nl" at 1 and "en" at 2, with 0
	 * matching the key column.
	 */
	private static final String[] cLanguages = new String[] { 
		null, // 0 
		"nl", // 1 
		"en" // 2 
	};
	
	/**
	 * Each row holds a lookup key followed by its Dutch and English text, read as
	 * cTranslations[row][iLanguageIdx]. Rows 0 and 1 are written into SQL, rows 2 to 14 label the
	 * form, and rows 15 to 18 are the feedback messages of the error redirects.
	 */
	private static final String cTranslations[][] = new String[][] {
		new String[] { // 0
		"Yes.cmd", // Key 0
		"Ja", // NL 1
		"Yes" // EN 2
		}, // 0
		new String[] { // 1
		"No.cmd", // Key 0
		"Nee", // NL 1
		"No" // EN 2
		}, // 1
		new String[] { // 2
		"XAMQuestionEdit.cap", // Key 0
		"Wijzig vraag", // NL 1
		"Edit question" // EN 2
		}, // 2
		new String[] { // 3
		"Save.cmd", // Key 0
		"Opslaan", // NL 1
		"Save" // EN 2
		}, // 3
		new String[] { // 4
		"SaveAndClose.cmd", // Key 0
		"Opslaan en sluiten", // NL 1
		"Save and close" // EN 2
		}, // 4
		new String[] { // 5
		"Cancel.cmd", // Key 0
		"Annuleer", // NL 1
		"Cancel" // EN 2
		}, // 5
		new String[] { // 6
		"XAMQuestiontext.sn", // Key 0
		"Formulering van de vraag", // NL 1
		"Formulate question" // EN 2
		}, // 6
		new String[] { // 7
		"XAMQuestionAnswerValue.sn", // Key 0
		"Antwoordoptie", // NL 1
		"Question answer" // EN 2
		}, // 7
		new String[] { // 8
		"XAMQuestionAnswerHasManualInput.sn", // Key 0
		"Handmatige invoer", // NL 1
		"Manual input" // EN 2
		}, // 8
		new String[] { // 9
		"Delete.cmd", // Key 0
		"Verwijder", // NL 1
		"Delete" // EN 2
		}, // 9
		new String[] { // 10
		"Select.cmd", // Key 0
		"Selecteer", // NL 1
		"Select" // EN 2
		}, // 10
		new String[] { // 11
		"XAMQuestionQuery.sn", // Key 0
		"Vraag query", // NL 1
		"Vraag query" // EN 2
		}, // 11
		new String[] { // 12
		"XAMQuestionReference.sn", // Key 0
		"Refereert aan", // NL 1
		"References" // EN 2
		}, // 12
		new String[] { // 13
		"Name.sn", // Key 0
		"Naam", // NL 1
		"Name" // EN 2
		}, // 13
		new String[] { // 14
		"XAMQuestionHelp.sn", // Key 0
		"Toelichting op de vraag", // NL 1
		"Help text question" // EN 2
		}, // 14
		new String[] { // 15
		"XAM_MES_031", // Key 0
		"Fout tijdens wijzigen vraag, neem contact op met systeembeheer", // NL 1
		"Error while saving question, contact supports" // EN 2
		}, // 15
		new String[] { // 16
		"XAM_MES_028", // Key 0
		"De vraag komt voor in intakes, het is niet mogelijk het vraagtype te veranderen", // NL 1
		"The question is allready in use, it is impossible to change the questiontype" // EN 2
		}, // 16
		new String[] { // 17
		"XAM_MES_029", // Key 0
		"De vraag wordt al gebruikt in een formulier, het is niet mogelijk het vraagtype te veranderen", // NL 1
		"The question is allready attached to a form, it is impossible to change the questiontype" // EN 2
		}, // 17
		new String[] { // 18
		"XAM_MES_030", // Key 0
		"De vraag wordt al gebruikt in een template, het is niet mogelijk het vraagtype te veranderen", // NL 1
		"The question is allready attached to a template, it is impossible to change the questiontype" // EN 2
		} // 18
	};	
}
