/*
 * Builds the navigation-bar XML for one navigation node P_NAV_ID. loadSection gathers the data
 * with SQL and assignments, and dialogSection prints it. Each section first checks the caller's
 * role against the class's "role" annotation and picks a language index. loadSection works out the
 * current link for the node and loads two named result sets: "maintabs" (MAINTAB children of the
 * node) and "tabs" (entries sharing the node's parent). It also fetches the root, parent and
 * breadcrumb values, then settles ACTIVE_NAV_ID, first by node id and, failing that, by link.
 * dialogSection reads those values through resolve to write the diag element, an optional back
 * link, an onload menu call and one navbar item per row of both sets.
 */
package nl.evlavel.chyapp.chy.xam;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class menu extends Dialog
{
    /**
     * Column index into cTranslations for the caller's language, set in every section from
     * getLanguageIdx over cLanguages.
     */
    private int iLanguageIdx;
    /**
     * Comma-separated role list taken from the "role" annotation; when it is null, no role check
     * is done at all.
     */
    private String iAuthRoles;
    private static Logger log4j = Log4jUtil.createLogger();

    protected void initialize()
    {
        setLegacyMode(false);
    }

    /**
     * Runs the queries and assignments whose results dialogSection later resolves. The order
     * matters because later steps read variables set by earlier ones: CURR_LINK is needed by the
     * link loops, and parent_nav_id by parentContextSql.
     */
    protected void loadSection()
    {
        // Role check repeated in all three sections. A null annotation lets everyone in, and an
        // empty or null role throws. Otherwise the role must be one whole entry of the list. Both
        // sides are wrapped in commas, so with roles "3,7" role "7" passes (",3,7," holds ",7,")
        // while role "37" fails.
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null)
        {
            String lRole = getRole(); //current role
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals(""))
            {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            else
            {
                if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
                {
                    throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
                }
            }
        }
        iLanguageIdx = getLanguageIdx(cLanguages);

        // Unnamed query for the current node; its columns are read straight after as
        // %CURR_CONTEXT_ID%, %CURR_URL% and %CURR_DIALOG%. Each addParameters call sits just
        // before the append that holds its ?, so the bind order follows the order of the
        // placeholders in the text.
        Sql contextSql = newSql();
        contextSql.start();
        contextSql.append("select n.context_id\t\tcurr_context_id,\n");
        contextSql.addParameters(resolve("%THIS_MEDEWERKER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        // Any {THIS_MEDEWERKER_ID} marker in the stored URL is replaced by the bound value, so
        // links can carry that id.
        contextSql.append("replace(n.url,'{THIS_MEDEWERKER_ID}',?) curr_url,\n");
        contextSql.append("ct.dialog curr_dialog\n");
        contextSql.append("from xam_navigation n\n");
        contextSql.append("left outer join xam_context c on c.context_id=n.context_id\n");
        contextSql.append("left outer join xam_contexttype ct on c.contexttype_id=ct.contexttype_id\n");
        contextSql.addParameters(resolve("%P_NAV_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        contextSql.append("where n.nav_id = kp_util.sanatizenumber(?)\n");
        contextSql.append("order by n.nav_order\n");
        contextSql.finish();

        // Three cases build CURR_LINK in the dialog-plus-P_CONTEXT_ID shape that TMP_LINK takes
        // later, so the two can be compared. With a context and no URL, the context type's dialog
        // is used: dialog "x" and context "5" give "x&P_CONTEXT_ID=5". With both, the URL takes
        // the dialog's place. With no context, the bare URL is kept.
        if (!resolve("%CURR_CONTEXT_ID%").equals("") && resolve("%CURR_URL%").isEmpty())
        {
            //nav_structuur
            Assign linkDialogAssign = newAssign();
            linkDialogAssign.start();
            linkDialogAssign.assign("CURR_LINK", "" + resolve("%CURR_DIALOG%", ESCAPING.NONE) + "&P_CONTEXT_ID=" + resolve("%CURR_CONTEXT_ID%", ESCAPING.NONE) + "");
            linkDialogAssign.finish();
        }
        else if (!resolve("%CURR_CONTEXT_ID%").equals("") && !resolve("%CURR_URL%").isEmpty())
        {
            Assign linkUrlAssign = newAssign();
            linkUrlAssign.start();
            linkUrlAssign.assign("CURR_LINK", "" + resolve("%CURR_URL%", ESCAPING.NONE) + "&P_CONTEXT_ID=" + resolve("%CURR_CONTEXT_ID%", ESCAPING.NONE) + "");
            linkUrlAssign.finish();
        }
        else
        {
            //niet nav_structuur
            Assign linkDefaultAssign = newAssign();
            linkDefaultAssign.start();
            linkDefaultAssign.assign("CURR_LINK", "" + resolve("%CURR_URL%", ESCAPING.NONE) + "");
            linkDefaultAssign.finish();
        }


        // Named set "tabs": every undeleted entry sharing a parent with node P_NAV_ID, that node
        // included, whose roles overlap the comma-split THIS_GROUP_ID. Without an instance id only
        // MAINTAB entries qualify; with one, only TAB entries do.
        Sql niveau1Sql = newSql();
        niveau1Sql.setId("tabs");
        niveau1Sql.start();
        niveau1Sql.append("select\n");
        niveau1Sql.append("n1.nav_id,\n");
        // The translated label is used when kp_util.is_empty gives 0 for it, else the entry's own
        // label.
        niveau1Sql.append("case when kp_util.is_empty(nl.label)=0 then nl.label else n1.label end \"label\",\n");
        niveau1Sql.append("n1.context_id,\n");
        // dialoog is the context type's dialog when kp_util.is_empty gives 1 for the entry's URL,
        // otherwise the URL itself.
        niveau1Sql.append("decode(kp_util.is_empty(n1.url),1,ct.dialog,n1.url) dialoog\n");
        niveau1Sql.append("from xam_navigation n1\n");
        niveau1Sql.append("join xam_navigation n2 on n1.parent_id=n2.parent_id AND n2.deleted = 0\n");
        niveau1Sql.addParameters(resolve("%clanguage%", ESCAPING.NONE), Sql.InOutType.IN);
        niveau1Sql.append("left join xam_navigation_lang nl on nl.nav_id=n1.nav_id and nl.lang=?\n");
        niveau1Sql.append("left outer join xam_context c on n1.context_id=c.context_id\n");
        niveau1Sql.append("left outer join xam_contexttype ct on c.contexttype_id=ct.contexttype_id\n");
        niveau1Sql.addParameters(resolve("%P_NAV_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        niveau1Sql.append("where n2.nav_id=kp_util.sanatizenumber(?)\n");
        niveau1Sql.addParameters(resolve("%THIS_GROUP_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        // && is the PostgreSQL array-overlap test: group "2,9" becomes an array of 2 and 9 and
        // matches an entry whose roles include either.
        niveau1Sql.append("and n1.roles && (regexp_split_to_array(?, ',')::numeric[])\n");
        niveau1Sql.append("and (\n");
        // P_INSTANCE_ID is bound twice because it fills two placeholders, one per type branch.
        niveau1Sql.addParameters(resolve("%P_INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        niveau1Sql.append("(kp_util.is_empty(?) = 1 and n1.type in ('MAINTAB')) or\n");
        niveau1Sql.addParameters(resolve("%P_INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        niveau1Sql.append("(kp_util.is_empty(?) = 0 and n1.type in ('TAB'))\n");
        niveau1Sql.append(")\n");
        niveau1Sql.append("AND n1.deleted = 0\n");
        niveau1Sql.append("order by n1.nav_order\n");
        niveau1Sql.finish();

        // Named set "maintabs": the undeleted MAINTAB children of node P_NAV_ID, filtered by role
        // in the same way and ordered by nav_order.
        Sql niveau0Sql = newSql();
        niveau0Sql.setId("maintabs");
        niveau0Sql.start();
        niveau0Sql.append("select\n");
        niveau0Sql.append("n1.nav_id,\n");
        niveau0Sql.append("nvl(nl.label,n1.label) \"label\",\n");
        niveau0Sql.append("n1.context_id,\n");
        niveau0Sql.append("decode(kp_util.is_empty(n1.url),1,ct.dialog,n1.url) dialoog\n");
        niveau0Sql.append("from xam_navigation n1\n");
        niveau0Sql.addParameters(resolve("%clanguage%", ESCAPING.NONE), Sql.InOutType.IN);
        niveau0Sql.append("left join xam_navigation_lang nl on nl.nav_id=n1.nav_id and nl.lang=?\n");
        niveau0Sql.append("left outer join xam_context c on n1.context_id=c.context_id\n");
        niveau0Sql.append("left outer join xam_contexttype ct on c.contexttype_id=ct.contexttype_id\n");
        niveau0Sql.addParameters(resolve("%P_NAV_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        niveau0Sql.append("where n1.parent_id=kp_util.sanatizenumber(?)\n");
        niveau0Sql.addParameters(resolve("%THIS_GROUP_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        niveau0Sql.append("and n1.roles && (regexp_split_to_array(?, ',')::numeric[])\n");
        niveau0Sql.append("and n1.type='MAINTAB'\n");
        niveau0Sql.append("AND n1.deleted = 0\n");
        niveau0Sql.append("order by n1.nav_order\n");
        niveau0Sql.finish();

        // Gives root_id, the entry in the reverse list of P_NAV_ID whose parent_id is -1;
        // dialogSection uses it for the menu call and to hide the back link.
        Sql rootSql = newSql();
        rootSql.start();
        rootSql.append("select\n");
        rootSql.append("nav_id\troot_id\n");
        rootSql.addParameters(resolve("%P_NAV_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        rootSql.append("from xam_navigations.navigation_reverse_list(kp_util.sanatizenumber(?))\n");
        rootSql.append("where parent_id = -1\n");
        rootSql.finish();

        // Gives parent_nav_id and diag_label for the parent of P_NAV_ID; a parent only counts when
        // its nav_id is above 0 and neither entry is deleted.
        Sql parentSql = newSql();
        parentSql.start();
        parentSql.append("SELECT\n");
        parentSql.append("np.nav_id parent_nav_id,\n");
        parentSql.append("nvl(nl.label,np.label) \"diag_label\"\n");
        parentSql.append("FROM xam_navigation np, xam_navigation nc\n");
        parentSql.addParameters(resolve("%clanguage%", ESCAPING.NONE), Sql.InOutType.IN);
        // The label comes from the language row of the parent np (joined on nc.parent_id, as np is
        // out of this join's scope), falling back to the label of np itself.
        parentSql.append("left join xam_navigation_lang nl on nl.nav_id=nc.parent_id and nl.lang=?\n");
        parentSql.append("WHERE np.nav_id = nc.parent_id\n");
        parentSql.append("and np.nav_id>0::numeric\n");
        parentSql.addParameters(resolve("%P_NAV_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        parentSql.append("and nc.nav_id=kp_util.sanatizenumber(?)\n");
        parentSql.append("AND nc.deleted = 0\n");
        parentSql.append("AND np.deleted = 0\n");
        parentSql.finish();

        // Must run after parentSql, since it binds %parent_nav_id% from that query's result.
        Sql parentContextSql = newSql();
        parentContextSql.start();
        parentContextSql.append("select n.context_id parent_context_id,\n");
        parentContextSql.addParameters(resolve("%THIS_MEDEWERKER_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        parentContextSql.append("replace(n.url,'{THIS_MEDEWERKER_ID}',?) parent_url,\n");
        parentContextSql.append("ct.dialog\n");
        parentContextSql.append("from xam_navigation n\n");
        parentContextSql.append("left outer join xam_context c on c.context_id=n.context_id\n");
        parentContextSql.append("left outer join xam_contexttype ct on c.contexttype_id=ct.contexttype_id\n");
        parentContextSql.addParameters(resolve("%parent_nav_id%", ESCAPING.NONE), Sql.InOutType.IN);
        parentContextSql.append("where n.nav_id = kp_util.sanatizenumber(?)\n");
        parentContextSql.addParameters(resolve("%THIS_GROUP_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        parentContextSql.append("and n.roles && (regexp_split_to_array(?, ',')::numeric[])\n");
        parentContextSql.append("AND n.deleted = 0\n");
        parentContextSql.append("order by n.nav_order\n");
        parentContextSql.finish();


        // Named set "breadcumbs": one row per instance on the path of P_INSTANCE_ID that matches
        // an entry from the reverse list of P_NAV_ID. bc_label is the answer to the context's
        // question with display_order 1: the text if present, otherwise the number as text. Every
        // join except the language one is inner, so an instance lacking such an answer or a
        // default child entry gives no row.
        Sql breadcumbsSql = newSql();
        breadcumbsSql.setId("breadcumbs");
        breadcumbsSql.start();
        breadcumbsSql.append("SELECT i.instance_id,\n");
        breadcumbsSql.append("n.context_id,\n");
        breadcumbsSql.append("nvl(ia.answer_text,to_char(ia.answer_number)::varchar) bc_label,\n");
        breadcumbsSql.append("n.nav_id,\n");
        breadcumbsSql.append("ctn.dialog,\n");
        breadcumbsSql.append("nvl(cl.context_name,cd.context_name) context_name\n");
        breadcumbsSql.addParameters(resolve("%P_INSTANCE_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        breadcumbsSql.append("from xam_instances.get_instance_path_as_table(kp_util.sanatizenumber(?)) i\n");
        breadcumbsSql.append("join\n");
        breadcumbsSql.append("(\n");
        // The data context is the parent context when the entry's context type has is_data 0,
        // otherwise the entry's own context.
        breadcumbsSql.append("select decode(ct.is_data, 0::numeric, cp.context_id, c.context_id)\n");
        breadcumbsSql.append("data_context_id,\n");
        breadcumbsSql.append("n.context_id,\n");
        breadcumbsSql.append("nav_id\n");
        breadcumbsSql.addParameters(resolve("%P_NAV_ID%", ESCAPING.NONE), Sql.InOutType.IN);
        breadcumbsSql.append("from xam_navigations.navigation_reverse_list(kp_util.sanatizenumber(?)) n\n");
        breadcumbsSql.append("join xam_context c on n.context_id = c.context_id\n");
        breadcumbsSql.append("join xam_contexttype ct on c.contexttype_id = ct.contexttype_id\n");
        breadcumbsSql.append("join xam_context cp on cp.context_id = c.parent_id\n");
        breadcumbsSql.append(") cf on cf.data_context_id = i.context_id\n");
        breadcumbsSql.append("join xam_context_question cq on cq.context_id = i.context_id and\n");
        breadcumbsSql.append("cq.display_order = 1\n");
        breadcumbsSql.append("join xam_intake_answer_actual ia on ia.instance_id = i.instance_id and\n");
        breadcumbsSql.append("ia.question_id = cq.question_id\n");
        // Only the child marked is_default=1 of each matched entry supplies the crumb's nav_id,
        // context_id and dialog.
        breadcumbsSql.append("join xam_navigation n on n.parent_id=cf.nav_id and n.is_default=1 AND n.deleted = 0\n");
        breadcumbsSql.append("join xam_context cn on cn.context_id=n.context_id\n");
        breadcumbsSql.append("join xam_contexttype ctn on ctn.contexttype_id=cn.contexttype_id\n");
        breadcumbsSql.append("join xam_context cd on cd.context_id=cf.data_context_id\n");
        breadcumbsSql.addParameters(resolve("%clanguage%", ESCAPING.NONE), Sql.InOutType.IN);
        breadcumbsSql.append("left join xam_context_lang cl on (cl.context_id = cd.context_id and cl.lang = ?)\n");
        breadcumbsSql.finish();

        //zoek actieve tab; door compare van nav_id met P_NAV_ID
        Loop niveau0Loop = newLoop();
        // Inside the loop, %NAV_ID% resolves to the current row. Once ACTIVE_NAV_ID holds a value,
        // the empty check stops any later row from overwriting it, so a maintab match wins over a
        // tab match.
        niveau0Loop.setOver("maintabs");
        niveau0Loop.start();
        while (niveau0Loop.isTrue())
        {
            Sql compare0Sql = newSql();
            compare0Sql.start();
            compare0Sql.addParameters(resolve("%NAV_ID%", ESCAPING.NONE), Sql.InOutType.IN);
            compare0Sql.addParameters(resolve("%P_NAV_ID%", ESCAPING.NONE), Sql.InOutType.IN);
            compare0Sql.addParameters(resolve("%ACTIVE_NAV_ID%", ESCAPING.NONE), Sql.InOutType.IN);
            compare0Sql.append("select ? || '.equals('||?||') ## ' ||?||'.equals()' compare_nav_id\n");
            compare0Sql.finish();
            if (resolve("%NAV_ID%").equals(resolve("%P_NAV_ID%")) && resolve("%ACTIVE_NAV_ID%").equals(""))
            {
                Assign assignCompareNav0 = newAssign();
                assignCompareNav0.start();
                assignCompareNav0.assign("ACTIVE_NAV_ID", "" + resolve("%NAV_ID%", ESCAPING.NONE) + "");
                assignCompareNav0.finish();
            }

        }
        niveau0Loop.finish();

        // Same id match over the "tabs" set; P_NAV_ID is part of this set when it passes the role
        // and type filters, so a page opened on a tab can find its own entry here.
        Loop niveau1Loop = newLoop();
        niveau1Loop.setOver("tabs");
        niveau1Loop.start();
        while (niveau1Loop.isTrue())
        {
            Sql compare1Sql = newSql();
            compare1Sql.start();
            compare1Sql.addParameters(resolve("%NAV_ID%", ESCAPING.NONE), Sql.InOutType.IN);
            compare1Sql.addParameters(resolve("%P_NAV_ID%", ESCAPING.NONE), Sql.InOutType.IN);
            compare1Sql.addParameters(resolve("%ACTIVE_NAV_ID%", ESCAPING.NONE), Sql.InOutType.IN);
            compare1Sql.append("select ? || '.equals('||?||') ## ' ||?||'.equals()' compare_nav_id\n");
            compare1Sql.finish();
            if (resolve("%NAV_ID%").equals(resolve("%P_NAV_ID%")) && resolve("%ACTIVE_NAV_ID%").equals(""))
            {
                Assign assignCompareNav1 = newAssign();
                assignCompareNav1.start();
                assignCompareNav1.assign("ACTIVE_NAV_ID", "" + resolve("%NAV_ID%", ESCAPING.NONE) + "");
                assignCompareNav1.finish();
            }
        }
        niveau1Loop.finish();

        //wanneer geen actieve tab dan zoek vergelijk met CURR_LINK
        if (resolve("%ACTIVE_NAV_ID%").equals(""))
        {
            Loop niveau0LinkLoop = newLoop();
            niveau0LinkLoop.setOver("maintabs");
            niveau0LinkLoop.start();
            while (niveau0LinkLoop.isTrue())
            {
                //dialoog is DD inclusief instance_id
                Assign assignTmpLink = newAssign();
                assignTmpLink.start();
                // TMP_LINK has the same shape as CURR_LINK's first two cases, so an entry whose
                // dialog or URL and context equal the current ones matches.
                assignTmpLink.assign("TMP_LINK", "" + resolve("%DIALOOG%", ESCAPING.NONE) + "&P_CONTEXT_ID=" + resolve("%CONTEXT_ID%", ESCAPING.NONE) + "");
                assignTmpLink.finish();
                Sql compareLink0Sql = newSql();
                compareLink0Sql.start();
                compareLink0Sql.addParameters(resolve("%TMP_LINK%", ESCAPING.NONE), Sql.InOutType.IN);
                compareLink0Sql.addParameters(resolve("%CURR_LINK%", ESCAPING.NONE), Sql.InOutType.IN);
                compareLink0Sql.addParameters(resolve("%ACTIVE_NAV_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                compareLink0Sql.append("select ? || '.equals('||?||') ## ' ||?||'.equals()' compare_link\n");
                compareLink0Sql.finish();

                if (resolve("%TMP_LINK%").equals(resolve("%CURR_LINK%")) && resolve("%ACTIVE_NAV_ID%").equals(""))
                {
                    Assign assignCompareLink0 = newAssign();
                    assignCompareLink0.start();
                    assignCompareLink0.assign("ACTIVE_NAV_ID", "" + resolve("%NAV_ID%", ESCAPING.NONE) + "");
                    assignCompareLink0.finish();
                }
            }
            niveau0LinkLoop.finish();

            // Runs after the maintabs link loop, so a maintab match found there is kept over any
            // tab match.
            Loop niveau1LinkLoop = newLoop();
            niveau1LinkLoop.setOver("tabs");
            niveau1LinkLoop.start();
            while (niveau1LinkLoop.isTrue())
            {
                //dialoog is DD inclusief instance_id
                Assign assignTmpLink1 = newAssign();
                assignTmpLink1.start();
                assignTmpLink1.assign("TMP_LINK", "" + resolve("%DIALOOG%", ESCAPING.NONE) + "&P_CONTEXT_ID=" + resolve("%CONTEXT_ID%", ESCAPING.NONE) + "");
                assignTmpLink1.finish();
                Sql compareLink1Sql = newSql();
                compareLink1Sql.start();
                compareLink1Sql.addParameters(resolve("%TMP_LINK%", ESCAPING.NONE), Sql.InOutType.IN);
                compareLink1Sql.addParameters(resolve("%CURR_LINK%", ESCAPING.NONE), Sql.InOutType.IN);
                compareLink1Sql.addParameters(resolve("%ACTIVE_NAV_ID%", ESCAPING.NONE), Sql.InOutType.IN);
                compareLink1Sql.append("select ? || '.equals('||?||') ## ' ||?||'.equals()' compare_link\n");
                compareLink1Sql.finish();
                if (resolve("%TMP_LINK%").equals(resolve("%CURR_LINK%")) && resolve("%ACTIVE_NAV_ID%").equals(""))
                {
                    Assign assignCompareLink1 = newAssign();
                    assignCompareLink1.start();
                    assignCompareLink1.assign("ACTIVE_NAV_ID", "" + resolve("%NAV_ID%", ESCAPING.NONE) + "");
                    assignCompareLink1.finish();
                }
            }
            niveau1LinkLoop.finish();
        }

    }

    /**
     * Prints the dialog XML from the values loadSection left behind; apart from the loops over the
     * named sets, it runs no query of its own.
     */
    protected void dialogSection()
    {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null)
        {
            String lRole = getRole(); //current role
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals(""))
            {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            else
            {
                if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
                {
                    throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
                }
            }
        }
        // The index picks the column of cTranslations used for the back link label.
        iLanguageIdx = getLanguageIdx(cLanguages);

        // Root element; diag_label comes from parentSql and bc_label from the breadcrumb query.
        print("<diag revision=\"$Revision: 1.22 $\" name=\"" + resolve("%diag_label%") + "\" sub_name=\"" + resolve("%bc_label%") + "\" klantlogo=\"" + resolve("%COMM_LOGO%") + "\" id=\"" + resolve("%cddid%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");

        //terug
        // als S_RETURN_LINK leeg of DUMMY is dan geen terug tonen
        // of als S_RETURN_NAV_ID in P_NAV_ID of root_id voorkomt geen terug tonen
        //terug tonen, link bevat DD_URL + S_RETURN_LINK + P_NAV_ID

        print("<controls class=\"top\">");
        // The ids are wrapped in commas so only a whole id matches: "1" is not found in P_NAV_ID "12".
        if (!"".equals(resolve("%S_RETURN_LINK%")) && !"DUMMY".equals(resolve("%S_RETURN_LINK%")) && !("," + resolve("%P_NAV_ID%") + ",").contains("," + resolve("%S_RETURN_NAV_ID%") + ",") && !("," + resolve("%root_id%") + ",").contains("," + resolve("%S_RETURN_NAV_ID%") + ","))
        {
            // Ampersands are written as &amp; because the URL sits inside an XML attribute.
            print("<back_link label=\"" + cTranslations[0][iLanguageIdx] + " " + resolve("%S_RETURN_LABEL%") + "\" detailscall=\"" + resolve("%DD_URL%") + "=" + resolve("%S_RETURN_LINK%") + "&amp;P_NAV_ID=" + resolve("%S_RETURN_NAV_ID%") + "\" target=\"kpwindowb2\">");
            print("</back_link>");
        }
        print("</controls>");

        // The onload script is written only when a root was found; root_id 4 gives
        // menuBoxSet('nav4'); with the quotes written as &apos; inside the XML.
        if (!resolve("%root_id%").equals(""))
        {
            print("<attrset>");
            //start menu
            print("<attr id=\"component_onload\" fieldtype=\"kpwindows\">");
            print("<content>");
            print("menuBoxSet(&apos;nav" + resolve("%root_id%") + "&apos;);");
            print("</content>");
            print("</attr>");
            print("</attrset>");
        }

        print("<attrset>");

        // active names the item whose id is "tab" plus ACTIVE_NAV_ID, matching the item ids
        // written below; when no entry matched, the value is just "tab".
        print("<attr fieldtype=\"navbar\" active=\"tab" + resolve("%ACTIVE_NAV_ID%") + "\">");

        //maintabs
        Loop maintabsLoop = newLoop();
        maintabsLoop.setOver("maintabs");
        maintabsLoop.start();
        while (maintabsLoop.isTrue())
        {
            // Read-only is forced on addedit and listview dialogs unless the dialog string already
            // carries P_READONLY: "x_listview" gets P_READONLY=true, while
            // "x_listview&P_READONLY=false" keeps its own value.
            if (resolve("%DIALOOG%").contains("P_READONLY") == false && (resolve("%DIALOOG%").contains("addedit") || resolve("%DIALOOG%").contains("listview")))
            {
                //read only + nofocus
                print("<item id=\"tab" + resolve("%NAV_ID%") + "\" target=\"kpwindowb2\" url=\"" + resolve("%DD_URL%") + "=" + resolve("%DIALOOG%") + "&amp;P_CONTEXT_ID=" + resolve("%CONTEXT_ID%") + "&amp;P_NAV_ID=" + resolve("%NAV_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;P_READONLY=true&amp;P_NOFOCUS=1\" label=\"" + resolve("%LABEL%") + "\">");
                print("</item>");
            }
            else
            {
                // Other dialogs keep their own parameters and only get P_NOFOCUS=1 added.
                print("<item id=\"tab" + resolve("%NAV_ID%") + "\" target=\"kpwindowb2\" url=\"" + resolve("%DD_URL%") + "=" + resolve("%DIALOOG%") + "&amp;P_CONTEXT_ID=" + resolve("%CONTEXT_ID%") + "&amp;P_NAV_ID=" + resolve("%NAV_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;P_NOFOCUS=1\" label=\"" + resolve("%LABEL%") + "\">");
                print("</item>");
            }
        }
        maintabsLoop.finish();

        //tabs
        Loop tabsLoop = newLoop();
        tabsLoop.setOver("tabs");
        tabsLoop.start();
        while (tabsLoop.isTrue())
        {
            if (resolve("%DIALOOG%").contains("P_READONLY") == false && (resolve("%DIALOOG%").contains("addedit") || resolve("%DIALOOG%").contains("listview")))
            {
                //read only + nofocus
                print("<item id=\"tab" + resolve("%NAV_ID%") + "\" target=\"kpwindowb2\" url=\"" + resolve("%DD_URL%") + "=" + resolve("%DIALOOG%") + "&amp;P_CONTEXT_ID=" + resolve("%CONTEXT_ID%") + "&amp;P_NAV_ID=" + resolve("%NAV_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;P_READONLY=true&amp;P_NOFOCUS=1\" label=\"" + resolve("%LABEL%") + "\">");
                print("</item>");
            }
            else
            {
                print("<item id=\"tab" + resolve("%NAV_ID%") + "\" target=\"kpwindowb2\" url=\"" + resolve("%DD_URL%") + "=" + resolve("%DIALOOG%") + "&amp;P_CONTEXT_ID=" + resolve("%CONTEXT_ID%") + "&amp;P_NAV_ID=" + resolve("%NAV_ID%") + "&amp;P_INSTANCE_ID=" + resolve("%P_INSTANCE_ID%") + "&amp;P_NOFOCUS=1\" label=\"" + resolve("%LABEL%") + "\">");
                print("</item>");
            }
        }
        tabsLoop.finish();

        print("</attr>");
        print("</attrset>");
        print("</diag>");
    }

    /**
     * Performs only the role check and the language lookup; nothing is printed.
     */
    protected void submitSection()
    {
        iAuthRoles = getAnnotation("role");
        if (iAuthRoles != null)
        {
            String lRole = getRole(); //current role
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            if (lRole == null || lRole.equals(""))
            {
                throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }
            else
            {
                if (!("," + iAuthRoles + ",").contains("," + lRole + ","))
                {
                    throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
                }
            }
        }
        iLanguageIdx = getLanguageIdx(cLanguages);
    }

    /**
     * Position 0 is null, so cTranslations keeps its key in column 0 and then one column per
     * language in this same order.
     */
    private static final String[] cLanguages = { null, "nl", "en" };
    /**
     * Each row holds a key, then the Dutch and English texts aligned with cLanguages; if
     * getLanguageIdx gives 2 for "en", the back link reads "Back to" plus S_RETURN_LABEL.
     */
    private static final String[][] cTranslations = { { "BackTo.lbl", "Terug naar", "Back to" } };
}
