/*
 * Builds an administration page that lists contexts as an indented tree, filtered by context type
 * and by a start context, and is guarded so that only the sysadm and admin roles can open it.
 * loadSection registers assignments and SQL queries under ids such as fil_type, s_type, fil_root
 * and list. dialogSection then loops over those same ids and resolves their columns while it
 * prints XML markup: the filter controls, a search button, one row of action links per context and
 * an add button. submitSection answers the search button by redirecting back to this dialog with
 * the chosen filters in the URL. All three sections run the same role check before doing anything
 * else.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Redirect;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class context_list extends Dialog
{
  /**
   * Column index into cTranslations for the active language; each section recomputes it from
   * cLanguages before printing any labels.
   */
  private int languageIdx; 
  /**
   * Comma-separated list of allowed roles, read from the "role" annotation at the start of each
   * section.
   */
  private String authRoles;
  private static Logger log4j = Log4jUtil.createLogger();

  protected void initialize()
  {
    setLegacyMode(false);
    // Every section reads this list back through getAnnotation("role") for its authorization
    // check.
    setAnnotation("role","sysadm,admin");
  }

  protected void loadSection()
  {
    
    // Both sides are wrapped in commas so that only whole entries match: with "sysadm,admin" and
    // role "admin", ",sysadm,admin," contains ",admin," and passes, while role "adm" gives ",adm,"
    // and is rejected.
    authRoles = getAnnotation("role");
    if (authRoles !=  null) {
	    String currentRole = getRole();
	    log4j.info("Current role: "+getRole());
	    log4j.info("Required roles: "+authRoles);
    	// A null or empty role is rejected before the list check runs.
    	if (currentRole == null || currentRole.equals("")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
    	} else if (!(","+authRoles+",").contains(","+currentRole+",")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
    }
    languageIdx = getLanguageIdx(cLanguages); 
    // a0 has "true" set through setDefault and copies LOCK_LIB and EXTERNAL_USERMANAGEMENT into
    // LOCK_LIB and LOCK_USERMANAGEMENT.
    Assign a0 = newAssign();
    a0.setDefault("true");
    a0.start();
    a0.assign(
                    "LOCK_LIB", 
                    ""+resolve("%LOCK_LIB%",ESCAPING.NONE)+""
    );
    a0.assign(
                    "LOCK_USERMANAGEMENT", 
                    ""+resolve("%EXTERNAL_USERMANAGEMENT%",ESCAPING.NONE)+""
    );
    a0.finish();
    // For sysadm, fil_type lists every context type, including SYSTEM.
    if (",sysadm,".contains(","+getRole()+",")) {
    	Sql sql1 = newSql();
    	sql1.setId("fil_type");
    	sql1.start();
    	sql1.append("SELECT\n");
    	sql1.append("contexttype_id type_id,\n");
    	sql1.append("contexttype_name type_name\n");
    	sql1.append("FROM xam_contexttype\n");
    	sql1.append("order by 2\n");
    	sql1.finish();
    }
    // For admin, SYSTEM is left out; both branches use the same id fil_type, so the checkbox loop
    // in dialogSection reads whichever query was registered.
    if (",admin,".contains(","+getRole()+",")) {
    	Sql sql1 = newSql();
    	sql1.setId("fil_type");
    	sql1.start();
    	sql1.append("SELECT\n");
    	sql1.append("contexttype_id type_id,\n");
    	sql1.append("contexttype_name type_name\n");
    	sql1.append("FROM xam_contexttype\n");
    	sql1.append("where contexttype_name != 'SYSTEM'\n");
    	sql1.append("order by 2\n");
    	sql1.finish();
    }
    // When P_TYPE is set, it is treated as a comma list of type ids: "3,5" is split into the rows
    // '3' and '5', and each row is matched to a contexttype_id after passing through
    // kp_util.sanatizenumber.
    if (!(resolve("%P_TYPE%").equals(""))) {
    	Sql sql1 = newSql();
    	sql1.setId("s_type");
    	sql1.start();
    	sql1.append("SELECT\n");
    	sql1.append("contexttype_id"+"\t\t"+"s_type_id,\n");
    	sql1.append("contexttype_name "+" s_type_name\n");
    	// Each addParameters call comes just before the line that holds its placeholder, so
    	// parameters bind in the same order as the question marks.
    	sql1.addParameters(resolve("%P_TYPE%",ESCAPING.NONE),Sql.InOutType.IN);
    	sql1.append("FROM xam_contexttype ct, regexp_split_to_table (?, ',') split\n");
    	sql1.append("where ct.contexttype_id = kp_util.sanatizenumber(split)\n");
    	sql1.append("order by 2\n");
    	sql1.finish();
    }
    else {
    	// With no P_TYPE, s_type falls back to all non-SYSTEM types.
    	Sql sql1 = newSql();
    	sql1.setId("s_type");
    	sql1.start();
    	sql1.append("SELECT\n");
    	sql1.append("contexttype_id s_type_id,\n");
    	sql1.append("contexttype_name s_type_name\n");
    	sql1.append("FROM xam_contexttype\n");
    	sql1.append("where contexttype_name != 'SYSTEM'\n");
    	sql1.append("order by 2\n");
    	sql1.finish();
    }
    
    // Root choices for the start-point popup are only DATA contexts, in srt_path order.
    Sql sql2 = newSql();
    sql2.setId("fil_root");
    sql2.start();
    sql2.append("SELECT\n");
    sql2.append("c.context_id "+"\t\t"+"root_id,\n");
    // Each name is prefixed with one non-breaking space per level, so level 2 gets two; these
    // survive HTML whitespace collapsing and show the tree depth inside the popup.
    sql2.append("repeat('\u00A0', level) || c.context_name root_name\n");
    sql2.append("FROM xam_contexts.context_list(null) c\n");
    sql2.append("join xam_contexttype ct on ct.contexttype_id = c.contexttype_id\n");
    sql2.append("where ct.contexttype_name ='DATA'\n");
    sql2.append("order by c.srt_path\n");
    sql2.finish();
    // a1 has "-1" set through setDefault before it assigns P_ROOT.
    Assign a1 = newAssign();
    a1.setDefault("-1");
    a1.start();
    a1.assign(
                    "P_ROOT", 
                    ""+resolve("%P_ROOT%",ESCAPING.NONE)+""
    );
    a1.finish();
    // This query has no id; its column fills %S_ROOT_NAME% in the start-point filter row.
    Sql sql3 = newSql();
    sql3.start();
    sql3.append("select\n");
    sql3.append("context_name s_root_name\n");
    sql3.append("from xam_context\n");
    // P_ROOT fills the single placeholder of the query that looks up the start point's name.
    sql3.addParameters(resolve("%P_ROOT%",ESCAPING.NONE),Sql.InOutType.IN);
    sql3.append("where context_id = kp_util.sanatizenumber(?)\n");
    sql3.finish();
    // The main list: contexts returned by xam_contexts.context_list for the chosen root, each
    // joined to its type.
    Sql sql4 = newSql();
    sql4.setId("list");
    sql4.start();
    sql4.append("SELECT\n");
    sql4.append("c.context_id,\n");
    sql4.append("c.context_name || ' ' || nvl(ct.type_description,'') context_name,\n");
    sql4.append("c.context_code,\n");
    sql4.append("c.layout,\n");
    sql4.append("c.level,\n");
    sql4.append("c.parent_id,\n");
    sql4.append("ct.contexttype_name,\n");
    sql4.append("c.acl_id\n");
    // First placeholder: the root id inside context_list.
    sql4.addParameters(resolve("%P_ROOT%",ESCAPING.NONE),Sql.InOutType.IN);
    sql4.append("FROM xam_contexts.context_list(kp_util.sanatizenumber(?)) c\n");
    sql4.append("join xam_contexttype ct on ct.contexttype_id = c.contexttype_id\n");
    // S_TYPE_ID is bound twice because the filter clause has two placeholders. If kp_util.is_empty
    // reports 1, every row passes; otherwise a row passes only when its type id, as text, is in
    // the split list, for example ARRAY['5'] <@ {'3','5'}.
    sql4.addParameters(resolve("%S_TYPE_ID%",ESCAPING.NONE),Sql.InOutType.IN);
    sql4.addParameters(resolve("%S_TYPE_ID%",ESCAPING.NONE),Sql.InOutType.IN);
    sql4.append("where (kp_util.is_empty(?)=1 or ARRAY[to_char(c.contexttype_id)] <@ regexp_split_to_array(?, ','))\n");
    // Same srt_path ordering as fil_root, so the rows appear in tree order.
    sql4.append("order by c.srt_path\n");
    sql4.finish();
  }

  protected void dialogSection()
  {
    // Same role check as loadSection, repeated so this section also rejects unauthorized roles by
    // itself.
    authRoles = getAnnotation("role");
    if (authRoles !=  null) {
	    String currentRole = getRole();
	    log4j.info("Current role: "+getRole());
	    log4j.info("Required roles: "+authRoles);
    	if (currentRole == null || currentRole.equals("")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
    	} else if (!(","+authRoles+",").contains(","+currentRole+",")) {
            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
        }
    }
    languageIdx = getLanguageIdx(cLanguages); 
    // Root element of the page; the name attribute takes the caption from row 0 of cTranslations.
    print(    
	"<diag"+
	" revision=\"$Revision: 1.9 $\""+
	" name=\""+cTranslations[0][languageIdx]+"\""+
	" klantlogo=\""+resolve("%COMM_LOGO%")+"\""+
	" id=\""+resolve("%cddid%")+"\""+
	" css=\""+resolve("%%cmode%_CSS%")+"\""+
	" user=\""+resolve("%cusername%")+"\""+
	" base=\""+resolve("%DD_PUB_BASE_URL%")+"/\""+
	" sub_base=\""+resolve("%DD_SUB_NAME%")+"\">"
      );
    print("<attrset>");
    // Filter table: each filter has a summary row showing the current choice and a hidden row
    // holding the control that changes it.
    print("<attr fieldtype=\"table_list\" width=\"100%\">");
    print("<item value=\"x\">");
    print("<label width=\"150px\">");
    print(""+cTranslations[1][languageIdx]+"");
    print("</label>");
    // This chevron calls togglerow2 with rtype, the id of the hidden row just below.
    print("<label onclick=\"togglerow2(&apos;rtype&apos;,&apos;hidden&apos;,&apos;startswith&apos;);\" linkclass=\"icon-chevron-down\" width=\"16px\">");
    print("</label>");
    print("<label colspan=\"2\">");
    print(""+resolve("%S_TYPE_NAME%")+"");
    print("</label>");
    print("</item>");
    print("<item value=\"x\" id=\"rtype\" class=\"hidden warning\">");
    print("<label colspan=\"2\">");
    print(""+cTranslations[2][languageIdx]+"");
    print("</label>");
    print("<label attrset=\"true\" colspan=\"2\">");
    // One checkbox per fil_type row, with the type id as its value and the type name as its label.
    print("<attr id=\"P_TYPE\" fieldtype=\"checkbox\" linebreak=\"true\">");
    Loop lp1 = newLoop();
    lp1.setOver("fil_type");
    lp1.start();
    while (lp1.isTrue()) {
    print("<item value=\""+resolve("%TYPE_ID%")+"\" label=\""+resolve("%TYPE_NAME%")+"\">");
    print("</item>");
    }
    lp1.finish();
    // Each s_type row adds a content element carrying that type id.
    Loop lp2 = newLoop();
    lp2.setOver("s_type");
    lp2.start();
    while (lp2.isTrue()) {
    print("<content>");
    print(""+resolve("%S_TYPE_ID%")+"");
    print("</content>");
    }
    lp2.finish();
    print("</attr>");
    print("</label>");
    print("</item>");
    print("<item value=\"x\">");
    print("<label width=\"150px\">");
    print(""+cTranslations[3][languageIdx]+"");
    print("</label>");
    // Same toggle pattern as the type filter, here for the rroot row.
    print("<label onclick=\"togglerow2(&apos;rroot&apos;,&apos;hidden&apos;,&apos;startswith&apos;);\" linkclass=\"icon-chevron-down\" width=\"16px\">");
    print("</label>");
    print("<label colspan=\"2\">");
    print(""+resolve("%S_ROOT_NAME%")+"");
    print("</label>");
    print("</item>");
    print("<item value=\"x\" id=\"rroot\" class=\"hidden warning\">");
    print("<label colspan=\"2\">");
    print(""+cTranslations[4][languageIdx]+"");
    print("</label>");
    print("<label attrset=\"true\" colspan=\"2\">");
    // Popup choices come from fil_root; the content element below carries the current P_ROOT.
    print("<attr id=\"P_ROOT\" fieldtype=\"popup\">");
    Loop lp3 = newLoop();
    lp3.setOver("fil_root");
    lp3.start();
    while (lp3.isTrue()) {
    print("<item value=\""+resolve("%ROOT_ID%")+"\" label=\""+resolve("%ROOT_NAME%")+"\">");
    print("</item>");
    }
    lp3.finish();
    print("<content>");
    print(""+resolve("%P_ROOT%")+"");
    print("</content>");
    print("</attr>");
    print("</label>");
    print("</item>");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    // The id "search" is one of the targets that submitSection checks before it redirects.
    print("<attr fieldtype=\"submit_button\" id=\"search\" button_label=\""+cTranslations[5][languageIdx]+"\" class=\"btn-primary bottom10\">");
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    // Result table; its four headers come from rows 6 to 9 of cTranslations, and each item's value
    // is the context id.
    print("<attr fieldtype=\"table_list\" id=\"CONTEXT_ID\" width=\"100%\">");
    print("<header>");
    print(""+cTranslations[6][languageIdx]+"");
    print("</header>");
    print("<header>");
    print(""+cTranslations[7][languageIdx]+"");
    print("</header>");
    print("<header>");
    print(""+cTranslations[8][languageIdx]+"");
    print("</header>");
    print("<header>");
    print(""+cTranslations[9][languageIdx]+"");
    print("</header>");
    Loop lp6 = newLoop();
    lp6.setOver("list");
    lp6.start();
    while (lp6.isTrue()) {
    // DATA contexts get the info class and extra links for alerts, tags and the ACL; other types
    // print empty labels in those places.
    if ((resolve("%CONTEXTTYPE_NAME%").equals("DATA"))) {
    print("<item value=\""+resolve("%CONTEXT_ID%")+"\" class=\"info\">");
    // The level is appended to the class name, so level 3 gives "paddingleft3".
    print("<label class=\"paddingleft"+resolve("%LEVEL%")+"\">");
    print(""+resolve("%CONTEXT_NAME%")+"");
    print("</label>");
    print("<label>");
    print(""+resolve("%CONTEXTTYPE_NAME%")+"");
    print("</label>");
    print("<label>");
    // Shows the code followed by the id in brackets, for example "ABC [42]".
    print(""+resolve("%CONTEXT_CODE%")+" ["+resolve("%CONTEXT_ID%")+"]");
    print("</label>");
    // When the context has a layout, the link opens it in the layout editor; otherwise the link
    // has no LAYOUT parameter and shows a fixed Dutch text instead of a translation.
    if (!(resolve("%LAYOUT%").equals(""))) {
    print("<label detailscall=\"cheyenne?cddid=admin.layouteditor&amp;P_CONTEXT_ID="+resolve("%CONTEXT_ID%")+"&amp;LAYOUT="+resolve("%LAYOUT%")+"\">");
    print(""+resolve("%LAYOUT%")+"");
    print("</label>");
    }
    else {
    print("<label detailscall=\"cheyenne?cddid=admin.layouteditor&amp;P_CONTEXT_ID="+resolve("%CONTEXT_ID%")+"\">");
    print("Layout toevoegen");
    print("</label>");
    }
    // Per-row action links are built from %DD_URL% plus a dialog id and P_CONTEXT_ID.
    print("<label width=\"16px\" detailscall=\""+resolve("%DD_URL%")+"=xam.context_addedit&amp;P_CONTEXT_ID="+resolve("%CONTEXT_ID%")+"\" linkclass=\"icon-pencil\" tooltip=\""+cTranslations[10][languageIdx]+"\">");
    print("</label>");
    print("<label width=\"16px\" detailscall=\""+resolve("%DD_URL%")+"=xam.context_question_sort&amp;P_CONTEXT_ID="+resolve("%CONTEXT_ID%")+"\" linkclass=\"icon-list\">");
    print("</label>");
    print("<label width=\"16px\" detailscall=\""+resolve("%DD_URL%")+"=xam.context_alert&amp;P_CONTEXT_ID="+resolve("%CONTEXT_ID%")+"\" linkclass=\"icon-bell\">");
    print("</label>");
    print("<label width=\"16px\" detailscall=\""+resolve("%DD_URL%")+"=xam.context_question_event&amp;P_CONTEXT_ID="+resolve("%CONTEXT_ID%")+"\" linkclass=\"icon context_question_event\">");
    print("</label>");
    print("<label detailscall=\""+resolve("%DD_URL%")+"=xam.context_question_tags&amp;P_CONTEXT_ID="+resolve("%CONTEXT_ID%")+"\">");
    print(""+cTranslations[11][languageIdx]+"");
    print("</label>");
    print("<label detailscall=\""+resolve("%DD_URL%")+"=xam.context_question_rights&amp;P_CONTEXT_ID="+resolve("%CONTEXT_ID%")+"\">");
    print(""+cTranslations[12][languageIdx]+"");
    print("</label>");
    // The ACL editor receives the row's acl_id and its context name as the title, and opens in the
    // kpwindowoverlay target.
    print("<label detailscall=\""+resolve("%DD_URL%")+"=gen.acl_edit&amp;P_ACL_ID="+resolve("%ACL_ID%")+"&amp;ACL_TITLE="+resolve("%CONTEXT_NAME%")+"\" target=\"kpwindowoverlay\">");
    print(""+cTranslations[13][languageIdx]+"");
    print("</label>");
    // A top-level DATA context (parent_id "-1") gets a domain link for sysadm. For other DATA
    // rows, sysadm gets an empty label instead, so every sysadm row has the same number of cells.
    if ((resolve("%parent_id%").equals("-1"))) {
    if (",sysadm,".contains(","+getRole()+",")) {
    print("<label detailscall=\""+resolve("%DD_URL%")+"=xam.lib_domain&amp;P_CONTEXT_ID="+resolve("%CONTEXT_ID%")+"\" role=\"sysadm\">");
    print(""+cTranslations[14][languageIdx]+"");
    print("</label>");
    }
    }
    else {
    if (",sysadm,".contains(","+getRole()+",")) {
    print("<label role=\"sysadm\">");
    print("</label>");
    }
    }
    print("</item>");
    }
    else {
    // Non-DATA row: same column order as the DATA branch, with empty labels where the alert, tags
    // and ACL links would be.
    print("<item value=\""+resolve("%CONTEXT_ID%")+"\">");
    print("<label class=\"paddingleft"+resolve("%LEVEL%")+"\">");
    print(""+resolve("%CONTEXT_NAME%")+"");
    print("</label>");
    print("<label>");
    print(""+resolve("%CONTEXTTYPE_NAME%")+"");
    print("</label>");
    print("<label>");
    print(""+resolve("%CONTEXT_CODE%")+" ["+resolve("%CONTEXT_ID%")+"]");
    print("</label>");
    if (!(resolve("%LAYOUT%").equals(""))) {
    print("<label detailscall=\"cheyenne?cddid=admin.layouteditor&amp;P_CONTEXT_ID="+resolve("%CONTEXT_ID%")+"&amp;LAYOUT="+resolve("%LAYOUT%")+"\">");
    print(""+resolve("%LAYOUT%")+"");
    print("</label>");
    }
    else {
    print("<label detailscall=\"cheyenne?cddid=admin.layouteditor&amp;P_CONTEXT_ID="+resolve("%CONTEXT_ID%")+"\">");
    print("Layout toevoegen");
    print("</label>");
    }
    print("<label width=\"16px\" detailscall=\""+resolve("%DD_URL%")+"=xam.context_addedit&amp;P_CONTEXT_ID="+resolve("%CONTEXT_ID%")+"\" linkclass=\"icon-pencil\" tooltip=\""+cTranslations[10][languageIdx]+"\">");
    print("</label>");
    print("<label width=\"16px\" detailscall=\""+resolve("%DD_URL%")+"=xam.context_question_sort&amp;P_CONTEXT_ID="+resolve("%CONTEXT_ID%")+"\" linkclass=\"icon-list\">");
    print("</label>");
    print("<label>");
    print("</label>");
    print("<label width=\"16px\" detailscall=\""+resolve("%DD_URL%")+"=xam.context_question_event&amp;P_CONTEXT_ID="+resolve("%CONTEXT_ID%")+"\" linkclass=\"icon context_question_event\">");
    print("</label>");
    print("<label>");
    print("</label>");
    print("<label detailscall=\""+resolve("%DD_URL%")+"=xam.context_question_rights&amp;P_CONTEXT_ID="+resolve("%CONTEXT_ID%")+"\">");
    print(""+cTranslations[12][languageIdx]+"");
    print("</label>");
    print("<label>");
    print("</label>");
    // Keeps the extra sysadm column present on every row.
    if (",sysadm,".contains(","+getRole()+",")) {
    print("<label role=\"sysadm\">");
    print("</label>");
    }
    print("</item>");
    }
    }
    lp6.finish();
    print("</attr>");
    print("</attrset>");
    print("<attrset>");
    // The add button opens the context edit dialog without a P_CONTEXT_ID.
    print("<attr fieldtype=\"hard_url_button\" fspan=\"1\" button_label=\""+cTranslations[15][languageIdx]+"\" mode=\""+resolve("%BUTTON_MODE%")+"\">");
    print("<content>");
    print(""+resolve("%DD_URL%")+"=xam.context_addedit");
    print("</content>");
    print("</attr>");
    print("</attrset>");
    print("</diag>");
  }

  protected void submitSection()
  {
	    // Same role check as the other sections.
	    authRoles = getAnnotation("role");
	    if (authRoles !=  null) {
		    String currentRole = getRole();
		    log4j.info("Current role: "+getRole());
		    log4j.info("Required roles: "+authRoles);
	    	if (currentRole == null || currentRole.equals("")) {
	            throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
	    	} else if (!(","+authRoles+",").contains(","+currentRole+",")) {
	            throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
	        }
	    }
languageIdx = getLanguageIdx(cLanguages); 
// Comma wrapping makes only the whole targets "search" or "Submit" match; any other target falls
// through without a redirect.
if (",search,Submit,".contains(","+getTarget()+",")) {
    Redirect r1 = newRedirect();
    r1.start();
    // Reloads this same dialog with P_TYPE and P_ROOT URL-escaped as request parameters, under the
    // names that loadSection resolves.
    r1.append("cddid="+resolve("%cddid%",ESCAPING.URL)+"&P_TYPE="+resolve("%P_TYPE%",ESCAPING.URL)+"&P_ROOT="+resolve("%P_ROOT%",ESCAPING.URL)+"");
    r1.finish();
    return;
}
  }

  /* Static section */

  private static final String cLanguages[] = {null, "nl", "en"};
  /**
   * Each row holds a key followed by a Dutch and an English text, in the same column order as
   * cLanguages; the rows are read by fixed index, from 0 for the caption to 15 for the add button.
   */
  private static final String cTranslations[][] = {
      {"XAMContextList.cap", "Contexts", ""}, 
      {"XAMContextFilterType.lbl", "Contexttype", ""}, 
      {"XAMContextFilterTypeSelect.lbl", "Selecteer contexttype", ""}, 
      {"XAMContextRootType.lbl", "Begin punt", ""}, 
      {"XAMContextRootTypeSelect.lbl", "Select begin punt", ""}, 
      {"Search.cmd", "Zoek", "Search"}, 
      {"XAMContextName.lbl", "Naam", ""}, 
      {"XAMContextType.lbl", "Contexttype", ""}, 
      {"XAMContextCode.lbl", "Code", ""}, 
      {"XAMContextLayout.lbl", "Layout", ""},
      {"Edit.cmd", "Wijzig", "Edit"}, 
      {"XAMQuestionTags.cmd", "Tags", ""}, 
      {"XAMQuestionRights.cmd", "Rechten", "Rechten"}, 
      {"XAMContextAuth.cmd", "Authorisaties", ""}, 
      {"XAMLibDomain.sn", "Domein", "Domain"}, 
      {"Add.cmd", "Toevoegen", "Add"} 
      
    };
  
}
