/*
 * Gathers the context and all tagged answers of one instance, P_INSTANCE_ID, and prints them as
 * tagvalue elements inside a maildata element. The load section runs three queries: the instance's
 * context, its non-file answers as set tags, and its file answers as set text_attrs, then opens
 * one Textfile per file answer under an id built from the file reference. The dialog section
 * prints the context fields, one tagvalue per tags row, and one tagvalue per text_attrs row filled
 * with the lines of the matching Textfile. Every section first applies the same role check and
 * stores the language index; the submit section does nothing more.
 */
package nl.evlavel.chyapp.chy.mail;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Textfile;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Dialog class for dialog mail. 
 */
@SuppressWarnings("unused")
public class mail extends Dialog  {
	// Variable stack
	private int iLanguageIdx; 
	/**
	 * Role list from the "role" annotation, reloaded at the start of each section.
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
                  
      // With no role annotation the check is skipped and any caller proceeds.
      if (iAuthRoles != null)
      {
            String lRole = getRole();
            
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            
            if (lRole == null || lRole.equals("")) {
                  throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }; 
            
            // Commas around both sides make only whole entries match, so a role that is a prefix
            // of a listed role fails.
            if ( !("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                  throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            };
      }
      iLanguageIdx = getLanguageIdx(cLanguages); 

      // Default assignment
      Assign lAssign1 = newAssign();
      // Assigned at session scope: the current clanguage is the default and the resolved P_LANG
      // the new value.
      lAssign1.setScope("session");
      lAssign1.setDefault("" + resolve("%clanguage%",Dialog.ESCAPING.NONE) + "");
      lAssign1.start();
      lAssign1.assign("clanguage", "" + resolve("%P_LANG%",Dialog.ESCAPING.NONE) + "");
      lAssign1.finish();
      
      // Fetch data
      Sql lSql2 = newSql();
       // Strongly consider the usage of parameters in the SQL statement to protect against sql injection.
      
      lSql2.start();
      lSql2.append("SELECT\n");
      lSql2.append("c.context_id,\n");
      lSql2.append("c.context_code\n");
      lSql2.append("FROM xam_context c\n");
      lSql2.append("JOIN xam_instance i on c.context_id=i.context_id\n");
      // The instance id text is passed through kp_util.sanatizenumber in SQL; this query has no
      // setId, and the dialog section reads context_id and context_code by name through resolve.
      lSql2.addParameters(resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
      lSql2.append("WHERE i.instance_id=kp_util.sanatizenumber(?)\n");
      lSql2.finish();
      
      Sql lSql3 = newSql();
      lSql3.setId("tags"); 
       // Strongly consider the usage of parameters in the SQL statement to protect against sql injection.
      lSql3.start();
      lSql3.append("select\n");
      lSql3.append("t.tag,\n");
      // The first matching branch wins: a date is formatted DD-MM-YYYY, a number is used only when
      // there is no text, otherwise the text; an answer with number 5 and text "five" yields
      // "five".
      lSql3.append("case\n");
      lSql3.append("when ia.answer_date is not null then to_char(ia.answer_date,'DD-MM-YYYY')\n");
      lSql3.append("when ia.answer_number is not null and ia.answer_text is null then to_char(ia.answer_number)\n");
      lSql3.append("else ia.answer_text\n");
      lSql3.append("end tagvalue\n");
          lSql3.addParameters(resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
      // The literal 3 goes to get_instance_answers here and in the text_attrs query alike; the two
      // queries differ only in the question-type filter.
      lSql3.append("from xam_instances.get_instance_answers(kp_util.sanatizenumber(?),3) ia\n");
      lSql3.append("join xam_tag t on t.tag_id=ia.tag_id\n");
      // Answers of the qttextid() type are left to text_attrs, so no answer appears in both sets.
      lSql3.append("where ia.questiontype_id!=qttextid()\n");
      lSql3.finish();
      
      Sql lSql4 = newSql();
      lSql4.setId("text_attrs"); 
       // Strongly consider the usage of parameters in the SQL statement to protect against sql injection.
      lSql4.start();
      lSql4.append("select\n");
      lSql4.append("t.tag,\n");
      // tagvalue here is the file reference, not its content; it becomes the key of the Textfile
      // opened below.
      lSql4.append("ia.intake_answer_file tagvalue\n");
          lSql4.addParameters(resolve("%P_INSTANCE_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
      lSql4.append("from xam_instances.get_instance_answers(kp_util.sanatizenumber(?),3) ia\n");
      lSql4.append("join xam_tag t on t.tag_id=ia.tag_id\n");
      lSql4.append("where ia.questiontype_id=qttextid()\n");
      lSql4.finish();
      
      Loop lLoop6 = newLoop();
      lLoop6.setOver("text_attrs");
      lLoop6.start();
      while (lLoop6.isTrue())
      {
            Textfile lTextfile5 = newTextfile();
            // Id and file name both derive from the reference, e.g. 12 gives set 12_content read
            // from 12_xam_intake_answer; two rows with the same reference share one id.
            lTextfile5.setId("" + resolve("%TAGVALUE%",Dialog.ESCAPING.NONE) + "_content"); 
            lTextfile5.setFilename("" + resolve("%TAGVALUE%",Dialog.ESCAPING.NONE) + "_xam_intake_answer"); 
            lTextfile5.start();
            lTextfile5.finish();
      }
      lLoop6.finish();
      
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
      print("<context_id>");
      // Read from the context query's row by column name.
      print("" + resolve("%context_id%") + "");
      print("</context_id>");
      print("<context_code>");
      print("" + resolve("%context_code%") + "");
      print("</context_code>");
      Loop lLoop15 = newLoop();
      lLoop15.setOver("tags");
      lLoop15.start();
      while (lLoop15.isTrue())
      {
	   // One element per non-file answer; the tags query has no ORDER BY, so the order is whatever
	   // the database returns.
	   print("<tagvalue name=\"" + resolve("%TAG%") + "\">");
	   print("" + resolve("%TAGVALUE%") + "");
	   print("</tagvalue>");
	   }
      lLoop15.finish();
      Loop lLoop19 = newLoop();
      lLoop19.setOver("text_attrs");
      lLoop19.start();
      while (lLoop19.isTrue())
      {
	   print("<tagvalue name=\"" + resolve("%TAG%") + "\">");
	   Loop lLoop18 = newLoop();
	   // Rebuilds the id the load section gave the Textfile, so each file tag is filled with its
	   // own content.
	   lLoop18.setOver("" + resolve("%TAGVALUE%") + "_content");
	   lLoop18.start();
	   while (lLoop18.isTrue())
	   {
	   // Each content line is printed in order inside the single tagvalue element of this tag.
	   print("" + resolve("%CONTENT%") + "");
	   }
	   lLoop18.finish();
	   print("</tagvalue>");
	   }
      lLoop19.finish();
      // Closed after both loops, in reverse order of opening, so every tagvalue nests inside
      // maildata.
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
                  
      // Same role check as in load and dialog; nothing else but the language lookup follows.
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
   };
}
