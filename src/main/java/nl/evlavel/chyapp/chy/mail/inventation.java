/*
 * Prepares the texts of an account mail for one user. The load section sets the session language
 * and fetches the active user whose hashed id equals HASH; the dialog section prints six fixed
 * texts and the user's data inside a maildata element. The fixed texts come from cTranslations,
 * picked by row number and by the language index each section stores after its role check. The
 * printed user name and password are the ug_name and passwd columns of that load query.
 */
package nl.evlavel.chyapp.chy.mail;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Dialog class for dialog inventation. 
 */
@SuppressWarnings("unused")
public class inventation extends Dialog  {
	// Variable stack
	private int iLanguageIdx; 
	/**
	 * Comma-separated role list from the "role" annotation, read again at the start of every
	 * section.
	 */
	private String iAuthRoles;
	
	// Declare the logger
	private static Logger log4j = Log4jUtil.createLogger();
 
/*
 *===============================================================
 *==                 CONSTRUCTOR AND INITIALIZATION            ==
 *===============================================================
 */

   /** 
    * Override this method to initialize your dialog.
    */ 
   protected void initialize() {
      setLegacyMode(false);
   }

/*
 *===============================================================
 *==                   SECTION PROCESSING                      ==
 *===============================================================
 */

   /** 
    * Section "load".
    */ 
   protected void loadSection() 
   {
      // Load section initialization
      // Activate role based authorization
      iAuthRoles = getAnnotation("role");
                  
      // Without a role annotation the check is skipped entirely.
      if (iAuthRoles != null)
      {
            String lRole = getRole();
            
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            
            if (lRole == null || lRole.equals("")) {
                  throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }; 
            
            // Commas around both sides force whole-entry matches: roles "nl_admin,user" accept
            // "user" but not "admin".
            if ( !("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                  throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            };
      }
      // The index picks the column of cTranslations in the dialog section, so it must lie between
      // 0 and 2, the width of every row, or the lookup throws.
      iLanguageIdx = getLanguageIdx(cLanguages); 

      // Default assignment
      Assign lAssign1 = newAssign();
      // Assigned at session scope, with the current clanguage as default and the resolved P_LANG
      // as the new value.
      lAssign1.setScope("session");
      lAssign1.setDefault("" + resolve("%clanguage%",Dialog.ESCAPING.NONE) + "");
      lAssign1.start();
      lAssign1.assign("clanguage", "" + resolve("%P_LANG%",Dialog.ESCAPING.NONE) + "");
      lAssign1.finish();
      
      // Fetch data
      Sql lSql2 = newSql();
    
      // This query has no setId; the dialog section reads its ug_name and passwd columns by name
      // through resolve rather than through a loop.
      lSql2.start();
      lSql2.append("SELECT\n");
      lSql2.append("u.ug_name, u.passwd\n");
      lSql2.append("FROM gen_ug u\n");
      // Only users with is_active equal to 1 can match.
      lSql2.append("where u.is_active = 1::numeric\n");
      
      	// HASH must equal the lowercase hex MD5 of the user id as text, so the id itself is never
      	// passed in; if no active user matches, the query returns no row.
      	lSql2.addParameters(resolve("%HASH%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
      lSql2.append("and md5(to_char(u.ug_id)) = ?\n"); 
      lSql2.finish();
      
   } // section load
    
   /** 
    * Section "dialog".
    */ 
   protected void dialogSection() 
   {
      // Dialog section initialization
      // Activate role based authorization
      iAuthRoles = getAnnotation("role");
                  
      if (iAuthRoles != null)
      {
            String lRole = getRole();
            
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            
            if (lRole == null || lRole.equals("")) {
                  throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }; 
            
            if ( !("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                  throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            };
      }
      iLanguageIdx = getLanguageIdx(cLanguages); 

      // Dialog section code
      print("<diag revision=\"$Revision: 1.2 $\" name=\"" + resolve("%DIAG_TITLE%") + "\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
      
      
      print("<maildata>");
      
      
       print("<txt1>");
       // Row 0 read at the stored language index; column 0 holds the key, column 1 the text for
       // "nl" and column 2 the text for "en", matching the positions in cLanguages, so index 0
       // prints the key.
       print("" + cTranslations[0][iLanguageIdx] + "");
       print("</txt1>");
       
       print("<txt2>");
       print("" + cTranslations[1][iLanguageIdx] + "");
       print("</txt2>");
       
       print("<txt3>");
       print("" + cTranslations[2][iLanguageIdx] + "");
       print("</txt3>");
       
       print("<txt4>");
       print("" + cTranslations[3][iLanguageIdx] + "");
       print("</txt4>");
       
       print("<txt5>");
       print("" + cTranslations[4][iLanguageIdx] + "");
       print("</txt5>");
       
       print("<txt6>");
       // Row 5 holds its key in all three columns, so every language prints that key; rows 0 to 4
       // print an empty element when column 2 is chosen.
       print("" + cTranslations[5][iLanguageIdx] + "");
       print("</txt6>");
      
      print("<name>");
     print("" + resolve("%NAME%") + "");
     print("</name>");
     
     print("<client_number>");
     print("" + resolve("%CLIENT_NUMBER%") + "");
     print("</client_number>");
     
      print("<username>");
     // UG_NAME and PASSWD are the columns of the active-user row that the load query matched by
     // HASH.
     print("" + resolve("%UG_NAME%") + "");
     print("</username>");
     
     print("<password>");
       print("" + resolve("%PASSWD%") + "");
       print("</password>");
       
       print("<url>");
       print("" + resolve("%PUBLIC_BASE%") + "");
       print("</url>");
       
       print("<appname>");
       print("" + resolve("%APP_NAME%") + "");
       print("</appname>");
       
       
      // maildata closes before diag, the reverse of their opening order, so the output nests.
      print("</maildata>");
      print("</diag>");
        
         
   } // section dialog
    
   /** 
    * Section "submit".
    */ 
   protected void submitSection() 
   {
      // Submit section initialization
      // Activate role based authorization
      iAuthRoles = getAnnotation("role");
                  
      // Same role check as in load and dialog.
      if (iAuthRoles != null)
      {
            String lRole = getRole();
            
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            
            if (lRole == null || lRole.equals("")) {
                  throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }; 
            
            if ( !("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                  throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            };
      }
      // The submit section only authorises and stores the language index.
      iLanguageIdx = getLanguageIdx(cLanguages); 
   } // section submit

/*
 *===============================================================
 *==                   INTERNALIZATION SETTING                 ==
 *===============================================================
 */ 
      
   /** 
    * Language information for this dialog.
    */
   private static final String[] cLanguages = { 
      null, "nl", "en"
   };
   
/*
 *===============================================================
 *==                   TRANSLATION STORE                       ==
 *===============================================================
 */        
   /** 
    * Translations for this dialog: rows = static texts, columns = languages 
    */
   private static final String[][] cTranslations = { 
			{ "Inventation1.msg", "Beste,", ""},
			{ "Inventation2.msg", "Hierbij uw account informatie:", ""},
			{"Inventation3.msg" , "Gebruikersnaam:", ""},
			{ "Inventation4.msg", "Wachtwoord:", ""},
			{ "Inventation5.msg", "Met vriendelijke groet", ""},
			{ "Inventation6.msg", "Inventation6.msg", "Inventation6.msg"},
   			
   };
}
