/*
 * Serves a role-guarded dialog that lists a user's open tasks, one page at a time, as XML table
 * rows. initialize sets the required role to "user", and each of loadSection, dialogSection and
 * submitSection checks the caller's role against it before doing anything else. loadSection
 * defines named SQL queries and assigns window-target and paging variables. Later queries resolve
 * column aliases of earlier ones (COUNTALL from task_list, FIRST_PAGE and LAST_PAGE from the pager
 * query), so their order matters. dialogSection then loops over the task_list rows and prints one
 * item per task.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Top list of users tasks
 */
public class task_list extends Dialog
{
	/**
	 * Set at the start of every section from cLanguages via getLanguageIdx.
	 */
	private int iLanguageIdx;

        /**
         * Comma-separated list of roles allowed into this dialog, re-read from the "role"
         * annotation at the start of each section.
         */
        private String iAuthRoles;
	private static Logger log4j = Log4jUtil.createLogger();

	/**
	 * The role annotation set here is the value the checks in every section compare the caller's
	 * role against.
	 */
	protected void initialize() {
		setLegacyMode(false);
		setAnnotation("role","user");
	}
	
	protected void loadSection() {


                // A null annotation skips the whole role check, so the dialog is open to any
                // caller.
                iAuthRoles = getAnnotation("role");
                if (iAuthRoles != null) {
                    String lRole = getRole();
                    log4j.info("Current role: " + getRole());
                    log4j.info("Required roles: " + iAuthRoles);
                    // A null or empty active role is rejected before any comparison, with its own
                    // message.
                    if (lRole == null || lRole.equals("")) {
                        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
                    } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                        // Wrapping both sides in commas matches whole entries only: with roles
                        // "user,admin", role "use" gives ",use," which ",user,admin," does not
                        // contain, so it is rejected, while "admin" passes.
                        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
                    }
                }
		  
                        
                        
		/*
		 * Resolve labels id of target language
		 */
		iLanguageIdx = getLanguageIdx(cLanguages);
		

		
		
		/*
		 * SQL Definition: nav_btns
		 */
		{
			// Buttons under navigation node P_NAV_ID. Each addParameters call comes just before
			// the append holding its "?", so bind order follows placeholder order:
			// THIS_MEDEWERKER_ID, clanguage, P_NAV_ID, THIS_GROUP_ID.
			Sql lSql1 = newSql();
			lSql1.setId("nav_btns");
			lSql1.start();
			lSql1.append("select n.nav_id,\n");
			// Falls back to the untranslated label when no translation row exists for the
			// language.
			lSql1.append("nvl(nl.label,n.label) \"label\",\n");
			lSql1.append("n.context_id,\n");
			lSql1.addParameters(resolve("%THIS_MEDEWERKER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			// Puts the employee id in place of the {THIS_MEDEWERKER_ID} marker inside each button
			// URL.
			lSql1.append("replace(n.url,'{THIS_MEDEWERKER_ID}',?) url,\n");
			lSql1.append("ct.dialog,\n");
			// OVBUTTON rows open in the overlay window target; any other type (here only BUTTON)
			// opens in kpwindowb2.
			lSql1.append("decode(n.type,'OVBUTTON','kpwindowoverlay','kpwindowb2') diag_target\n");
			lSql1.append("from xam_navigation n\n");
			lSql1.append("left outer join xam_context c on c.context_id=n.context_id\n");
			lSql1.append("left outer join xam_contexttype ct on c.contexttype_id=ct.contexttype_id\n");
			lSql1.addParameters(resolve("%clanguage%", ESCAPING.NONE), Sql.InOutType.IN);
			// Left join, so buttons without a translation row still appear.
			lSql1.append("left join xam_navigation_lang nl on nl.nav_id=n.nav_id and nl.lang=?\n");
			lSql1.addParameters(resolve("%P_NAV_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql1.append("where n.parent_id = kp_util.sanatizenumber(?) and n.type in ('BUTTON','OVBUTTON')\n");
			lSql1.addParameters(resolve("%THIS_GROUP_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			// Array overlap: THIS_GROUP_ID "3,7" becomes {3,7}, and a button shows if its roles
			// contain 3 or 7.
			lSql1.append("and n.roles && (regexp_split_to_array(?, ',')::numeric[])\n");
			lSql1.append("order by n.nav_order\n");
			lSql1.finish();
		}

		
		/*
		 * Assigns
		 */
		{
			// In overlay mode the target is forced to kpwindowoverlay. Otherwise the OVERWRITE_
			// value is assigned, with the variable's current value passed as the default.
			if (resolve("%cmode%").contains("overlay")) {
				Assign lAssign2 = newAssign();
				lAssign2.start();
				lAssign2.assign("DEFAULT_TARGET_TOPCONTROLS", "kpwindowoverlay");
				lAssign2.finish();
			}
			else {
				Assign lAssign2 = newAssign();
				lAssign2.setDefault("" + resolve("%DEFAULT_TARGET_TOPCONTROLS%", ESCAPING.NONE) + "");
				lAssign2.start();
				lAssign2.assign("DEFAULT_TARGET_TOPCONTROLS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_TOPCONTROLS%", ESCAPING.NONE) + "");
				lAssign2.finish();
			}
		}
		{
			// Same overlay-or-overwrite rule as above, for the dialog-controls target.
			if (resolve("%cmode%").contains("overlay")) {
				Assign lAssign3 = newAssign();
				lAssign3.start();
				lAssign3.assign("DEFAULT_TARGET_DIAGCONTROLS", "kpwindowoverlay");
				lAssign3.finish();
			}
			else {
				Assign lAssign3 = newAssign();
				lAssign3.setDefault("" + resolve("%DEFAULT_TARGET_DIAGCONTROLS%", ESCAPING.NONE) + "");
				lAssign3.start();
				lAssign3.assign("DEFAULT_TARGET_DIAGCONTROLS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_DIAGCONTROLS%", ESCAPING.NONE) + "");
				lAssign3.finish();
			}
		}
		{
			// Same rule for the target of links inside the list.
			if (resolve("%cmode%").contains("overlay")) {
				Assign lAssign4 = newAssign();
				lAssign4.start();
				lAssign4.assign("DEFAULT_TARGET_LISTLINKS", "kpwindowoverlay");
				lAssign4.finish();
			}
			else {
				Assign lAssign4 = newAssign();
				lAssign4.setDefault("" + resolve("%DEFAULT_TARGET_LISTLINKS%", ESCAPING.NONE) + "");
				lAssign4.start();
				lAssign4.assign("DEFAULT_TARGET_LISTLINKS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_LISTLINKS%", ESCAPING.NONE) + "");
				lAssign4.finish();
			}
		}
		{
			// Same rule for the list-controls target.
			if (resolve("%cmode%").contains("overlay")) {
				Assign lAssign5 = newAssign();
				lAssign5.start();
				lAssign5.assign("DEFAULT_TARGET_LISTCONTROLS", "kpwindowoverlay");
				lAssign5.finish();
			}
			else {
				Assign lAssign5 = newAssign();
				lAssign5.setDefault("" + resolve("%DEFAULT_TARGET_LISTCONTROLS%", ESCAPING.NONE) + "");
				lAssign5.start();
				lAssign5.assign("DEFAULT_TARGET_LISTCONTROLS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_LISTCONTROLS%", ESCAPING.NONE) + "");
				lAssign5.finish();
			}
		}
		{
			// Same rule for the more-buttons target.
			if (resolve("%cmode%").contains("overlay")) {
				Assign lAssign6 = newAssign();
				lAssign6.start();
				lAssign6.assign("DEFAULT_TARGET_MOREBUTTONS", "kpwindowoverlay");
				lAssign6.finish();
			}
			else {
				Assign lAssign6 = newAssign();
				lAssign6.setDefault("" + resolve("%DEFAULT_TARGET_MOREBUTTONS%", ESCAPING.NONE) + "");
				lAssign6.start();
				lAssign6.assign("DEFAULT_TARGET_MOREBUTTONS", "" + resolve("%OVERWRITE_DEFAULT_TARGET_MOREBUTTONS%", ESCAPING.NONE) + "");
				lAssign6.finish();
			}
		}

		
		/*
		 * Dynamic ITEMS-PER-PAGE
		 */
		if (!resolve("%ITEMS_PER_PAGE%").equals("") && !resolve("%ITEMS_PER_PAGE%").equals(resolve("%ctxITEMS_PER_PAGE%"))) {
			// Runs only when a non-empty ITEMS_PER_PAGE differs from the session copy. Example:
			// request value 25 with ctxITEMS_PER_PAGE 10 stores 25 in session scope.
			Assign lAssign7 = newAssign();
			lAssign7.setScope("session");
			lAssign7.setDefault("10");
			lAssign7.start();
			lAssign7.assign("ctxITEMS_PER_PAGE", "" + resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE) + "");
			lAssign7.finish();
		}

		/*
		 * Assigns
		 */
		{
			Assign lAssign8 = newAssign();
			// The session page size is the default here, so a later request without ITEMS_PER_PAGE
			// still has a value to page with.
			lAssign8.setDefault("" + resolve("%ctxITEMS_PER_PAGE%", ESCAPING.NONE) + "");
			lAssign8.start();
			lAssign8.assign("ITEMS_PER_PAGE", "" + resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE) + "");
			lAssign8.finish();
		}
		{
			Assign lAssign9 = newAssign();
			// Page 1 by default, which makes the offset formulas below yield 0.
			lAssign9.setDefault("1");
			lAssign9.start();
			lAssign9.assign("PAGE_INDEX", "" + resolve("%PAGE_INDEX%", ESCAPING.NONE) + "");
			lAssign9.finish();
		}
		{
			Assign lAssign10 = newAssign();
			lAssign10.setDefault("10");
			lAssign10.start();
			lAssign10.assign("LIMIT", "" + resolve("%LIMIT%", ESCAPING.NONE) + "");
			lAssign10.finish();
		}

		/*
		 * SQL Definition: page offset
		 */
		{
			// No id is set. For page 3 at 10 per page, PAGE_OFFSET is (3-1)*10 = 20.
			Sql lSql11 = newSql();
			lSql11.start();
			lSql11.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql11.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql11.append("select (kp_util.sanatizenumber(?) - 1)*kp_util.sanatizenumber(?) PAGE_OFFSET\n");
			lSql11.finish();
		}

		
		/*
		 * SQL Definition: task_list
		 */
		{
			// Open tasks visible to the current user, one page at a time, oldest activation first.
			Sql lSql12 = newSql();
			lSql12.setId("task_list");
			lSql12.start();
			lSql12.append("select\n");
			lSql12.append("ss.instance_id,\n");
			lSql12.append("t.task_id,\n");
			lSql12.append("jd.job_name, c.context_name, ia.answer_text,\n");
			lSql12.append("to_char(t.active_date,'dd-mm-yyyy hh24:mi:ss') dsp_active_date,\n");
			lSql12.append("t.has_seen,\n");
			// Window count over the whole filtered result, computed before LIMIT, so every row
			// carries the full total that the pager query reads.
			lSql12.append("count(*) over () COUNTALL\n");
			lSql12.append("from xam_task t\n");
			lSql12.append("join xam_jobdef jd on t.jobdef_id=jd.jobdef_id\n");
			lSql12.append("join xam_sequence_state ss on t.state_id=ss.state_id\n");
			lSql12.append("left join xam_intake_answer_actual ia on ss.instance_id=ia.instance_id\n");
			// An inner join on columns of the left-joined answer table, so only tasks whose
			// instance has an answer to the context question with dashboard_order 1 remain.
			lSql12.append("join xam_context_question cq on ia.question_id=cq.question_id and ia.context_id=cq.context_id and cq.dashboard_order=1\n");
			lSql12.append("join xam_context c on cq.context_id=c.context_id\n");
			lSql12.append("where\n");
			lSql12.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql12.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql12.addParameters(resolve("%THIS_USER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			// The three THIS_USER_ID binds fill the placeholders in order: two go to groupsbyuser,
			// one to t.user_id. A task shows if its role is one of the user's groups or it is
			// assigned to the user directly.
			lSql12.append("(exists(select 1 from gen_authorization.groupsbyuser(kp_util.sanatizenumber(?),kp_util.sanatizenumber(?)) ug where ug.ug_id=t.role_id) or t.user_id=kp_util.sanatizenumber(?))\n");
			lSql12.addParameters(resolve("%P_INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql12.addParameters(resolve("%P_INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
			// P_INSTANCE_ID is bound twice. When it is empty the filter passes everything;
			// otherwise the task's instance must have that id in its full_path.
			lSql12.append("and (kp_util.is_empty(?)=1 or exists(select 1 from xam_instance i where i.instance_id=ss.instance_id and kp_util.sanatizenumber(?)=any(i.full_path)))\n");
			// Only states 0 and 3 are listed. dialogSection labels 0 "Nieuw" and everything else
			// "Gestart".
			lSql12.append("and t.has_seen in (0,3)\n");
			lSql12.append("order by t.active_date\n");
			lSql12.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql12.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql12.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
			// With ITEMS_PER_PAGE 10 and PAGE_INDEX 2 this becomes LIMIT 10 OFFSET 10, giving rows
			// 11–20.
			lSql12.append("LIMIT kp_util.sanatizenumber(?) offset ((kp_util.sanatizenumber(?) - 1)*kp_util.sanatizenumber(?))\n");
			lSql12.finish();
		}

		
		/*
		 * SQL Definition: pager values
		 */
		{
			// Pager figures derived from the task_list total, the page index and the page size.
			Sql lSql13 = newSql();
			lSql13.start();
			lSql13.append("select\n");
			lSql13.addParameters(resolve("%COUNTALL%", ESCAPING.NONE), Sql.InOutType.IN);
			// Takes the first comma-separated element of %COUNTALL%, since every row repeats the
			// same total. With no tasks the total falls back to '0'.
			lSql13.append("NVL(kp_util.sanatizenumber(kp_util.LIST_ELEMENT(?, 1, ',')), '0') TOTAL_ITEMS,\n");
			lSql13.append("current_first\tCURRENTFIRST,\n");
			lSql13.append("current_last\tCURRENTLAST,\n");
			lSql13.append("total_pages\t\tTOTAL_PAGES,\n");
			lSql13.append("next_page\t\tNEXT_PAGE,\n");
			lSql13.append("prev_page\t\tPREV_PAGE,\n");
			lSql13.append("pagerstart\t\tFIRST_PAGE,\n");
			lSql13.append("pagerend\t\tLAST_PAGE\n");
			lSql13.addParameters(resolve("%PAGE_INDEX%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql13.addParameters(resolve("%ITEMS_PER_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql13.addParameters(resolve("%COUNTALL%", ESCAPING.NONE), Sql.InOutType.IN);
			// The same first-element total feeds calculate_pages. Its pagerstart and pagerend
			// become FIRST_PAGE and LAST_PAGE for listpagenumber.
			lSql13.append("from kp_util.calculate_pages(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?), NVL(kp_util.sanatizenumber(kp_util.LIST_ELEMENT(?, 1, ',')), '0'))\n");
			lSql13.finish();
		}

		
		/*
		 * SQL Definition: listpagenumber
		 */
		{
			// One PAGER row for each page number from FIRST_PAGE to LAST_PAGE.
			Sql lSql14 = newSql();
			lSql14.setId("listpagenumber");
			lSql14.start();
			lSql14.append("SELECT\n");
			lSql14.append("list_number\tPAGER\n");
			lSql14.addParameters(resolve("%FIRST_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql14.addParameters(resolve("%LAST_PAGE%", ESCAPING.NONE), Sql.InOutType.IN);
			lSql14.append("FROM kp_util.LIST_NUMBER(kp_util.sanatizenumber(?), kp_util.sanatizenumber(?))\n");
			lSql14.finish();
		}

			}
	/**
	 * Repeats the role check, then prints the XML that describes the task table.
	 */
	protected void dialogSection() {


                iAuthRoles = getAnnotation("role");
                if (iAuthRoles != null) {
                    String lRole = getRole();
                    log4j.info("Current role: " + getRole());
                    log4j.info("Required roles: " + iAuthRoles);
                    if (lRole == null || lRole.equals("")) {
                        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
                    } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
                    }
                }
                        
                        
		/*
		 * Resolve labels id of target language
		 */
		iLanguageIdx = getLanguageIdx(cLanguages);
		
		
		// Root element. Every attribute value comes from a variable resolved when the page is
		// printed.
		print("<diag revision=\"$Revision: 1.1 $\" name=\"" + resolve("%cddid%") + "\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
		print("<grid>");
		print("<attrset>");
		// sortcall rebuilds this dialog's URL with the current filters and mode, and clears
		// P_NAV_ID and P_TASK_ID. Ampersands are written as &amp; because they sit inside an XML
		// attribute.
		print("<attr id=\"list\" fieldtype=\"table_list\" lspan=\"0\" width=\"100%\" sortcall=\"" + resolve("%DD_URL%") + "=" + resolve("%cddid%") + "&amp;P_CONTEXT_CODE=" + resolve("%P_CONTEXT_CODE%") + "&amp;P_SEARCH=" + resolve("%P_SEARCH%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;P_NAV_ID=&amp;P_TASK_ID=&amp;P_DASHBOARD_VIEW=true&amp;cmode=" + resolve("%cmode%") + "\" sort=\"" + resolve("%SORT%") + "\">");
		print("<header>");
		// There are four headers because each item below prints four labels, in the same order.
		print("Taaknaam");
		print("</header>");
		print("<header>");
		print("Type");
		print("</header>");
		print("<header>");
		print("Gestart op");
		print("</header>");
		print("<header>");
		print("</header>");
		
		
		{
			// Steps through the task_list rows. Inside the loop, %task_id% and the other names
			// resolve to the current row's columns.
			Loop lLoop42 = newLoop();
			lLoop42.setOver("task_list");
			lLoop42.start();
			while (lLoop42.isTrue()) {
				print("<item value=\"" + resolve("%task_id%") + "\">");
				// The task name opens xam.handle_task for this task in kpwindowb2.
				print("<label target=\"kpwindowb2\" detailscall=\"" + resolve("%DD_URL%") + "=xam.handle_task&amp;P_TASK_ID=" + resolve("%task_id%") + "&amp;skipkpwindowhistory=true\">");
				print("" + resolve("%job_name%") + "");
				print("</label>");
				print("<label target=\"kpwindowb2\">");
				print("" + resolve("%context_name%") + " - " + resolve("%answer_text%") + "");
				print("</label>");
				print("<label>");
				print("" + resolve("%dsp_active_date%") + "");
				print("</label>");
				
				// has_seen "0" prints "Nieuw". Any other value prints "Gestart"; the query lets
				// only 3 through.
				if (resolve("%has_seen%").equals("0")) {
				print("<label>");
				print("Nieuw");
				print("</label>");
				} else {
				print("<label>");
				print("Gestart");
				print("</label>");
				}
				
				print("</item>");
			}
			lLoop42.finish();
		}
		

		// The closing tags mirror the opening order: attr, attrset, grid, diag.
		print("</attr>");
		print("</attrset>");
		print("</grid>");
		print("</diag>");
		
	}
	/**
	 * Only the role check and the language index run here; no submitted data is processed.
	 */
	protected void submitSection() {


                iAuthRoles = getAnnotation("role");
                if (iAuthRoles != null) {
                    String lRole = getRole();
                    log4j.info("Current role: " + getRole());
                    log4j.info("Required roles: " + iAuthRoles);
                    if (lRole == null || lRole.equals("")) {
                        throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
                    } else if (!("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                        throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
                    }
                }
		/*
		 * Resolve labels id of target language
		 */
		iLanguageIdx = getLanguageIdx(cLanguages);
		
	}
	/**
	 * Language codes handed to getLanguageIdx by every section; slot 0 holds null.
	 */
	private final static String[] cLanguages = { null,"nl","en" };
	/**
	 * Holds no entries.
	 */
	private final static String[][] cTranslations = new String[][]{ 
	};
	
}
