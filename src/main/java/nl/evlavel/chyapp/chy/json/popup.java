/*
 * Builds a list of instances whose newest answer to a tagged context question matches a search
 * name, and emits each as an option element that carries every tag value of that instance. The
 * load section fills the result set instance_ids, then runs one query per instance stored under
 * instance_values_<instance_id>, then in a second pass opens a Textfile for every answer flagged
 * as a file. The dialog section walks the same sets in the same nesting and rebuilds the same set
 * names from the current row, so its output depends on the names load created. Every section
 * starts with the same role check and then stores the language index.
 */
package nl.evlavel.chyapp.chy.json;

import nl.evlavel.cheyenne.engine.CheyenneAuthorizationException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.components.Assign;
import nl.evlavel.cheyenne.engine.components.Loop;
import nl.evlavel.cheyenne.engine.components.Sql;
import nl.evlavel.cheyenne.engine.components.Textfile;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Dialog class for dialog popup. 
 */
@SuppressWarnings("unused")

public class popup extends Dialog  {
	// Variable stack
	private int iLanguageIdx; 
	/**
	 * Comma-separated role list read from the "role" annotation; each section reloads it before
	 * its own check, so no value carries over between sections.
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
                  
      // A null annotation means no role check at all, so the section runs even when no role is
      // active.
      if (iAuthRoles != null)
      {
            String lRole = getRole();
            
            log4j.info("Current role: " + getRole());
            log4j.info("Required roles: " + iAuthRoles);
            
            // Once roles are declared an active role is required; null and the empty string both
            // fail here, before the list is searched.
            if (lRole == null || lRole.equals("")) {
                  throw new CheyenneAuthorizationException("Unauthorized for this dialogue. No active role found...");
            }; 
            
            // Both sides are wrapped in commas so only whole entries match: with roles
            // "admin,editor", role "editor" finds ",editor," and passes, while "edit" looks for
            // ",edit," and throws. A space after a comma becomes part of the entry, so "admin,
            // editor" does not match "editor".
            if ( !("," + iAuthRoles + ",").contains("," + lRole + ",")) {
                  throw new CheyenneAuthorizationException("Unauthorized for this dialogue");
            };
      }
      iLanguageIdx = getLanguageIdx(cLanguages); 

      // Default assignment
      Assign lAssign1 = newAssign();
      // P_CONTEXT_ID is reassigned from its own resolved value with 1002 as the default; the main
      // query binds it twice, so it is set before that query starts.
      lAssign1.setDefault("1002");
      lAssign1.start();
      lAssign1.assign("P_CONTEXT_ID", "" + resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.NONE) + "");
      lAssign1.finish();
      
      // Default assignment
      Assign lAssign2 = newAssign();
      // VIEW_TAG, defaulting to ORG_NAME, is the tag whose answers are compared with the search
      // name in the WHERE clause below.
      lAssign2.setDefault("ORG_NAME");
      lAssign2.start();
      lAssign2.assign("VIEW_TAG", "" + resolve("%VIEW_TAG%",Dialog.ESCAPING.NONE) + "");
      lAssign2.finish();
      
      // Default assignment
      Assign lAssign3 = newAssign();
      // The {ORG_NAME} and {ORG_BTW} tokens are not replaced in Java; the raw template is bound as
      // the first argument of instance_tag_template, which produces LIST_LABEL for each instance.
      lAssign3.setDefault("<B>Organisatie {ORG_NAME}</B> met btw {ORG_BTW}");
      lAssign3.start();
      lAssign3.assign("VIEW_TEMPLATE", "" + resolve("%VIEW_TEMPLATE%",Dialog.ESCAPING.NONE) + "");
      lAssign3.finish();
      
      
      // Fetch data
      Sql lSql4 = newSql();
      // Strongly consider the usage of parameters in the SQL statement to protect against sql injection.
      lSql4.setId("instance_ids"); 
      // The rows go to the set named instance_ids, which both load loops and the dialog loop pass
      // to setOver.
      lSql4.start();
      lSql4.append("SELECT DISTINCT\n");
  		lSql4.append("ia.instance_id,\n");
  		lSql4.append("ia.instance_id LIST_ID,\n");
  		lSql4.append("ia.answer_text LIST_NAME,\n");
  	
  		
  		  // Parameters are positional and are added just before the text that holds their
  		  // placeholders, so this pair fills the two ? of the next line in order: template first,
  		  // context id second. Swapping the calls would swap the arguments.
  		  lSql4.addParameters(resolve("%VIEW_TEMPLATE%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
  		  lSql4.addParameters(resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);	
  		lSql4.append("xam_instances.instance_tag_template(?,kp_util.sanatizenumber(?),ia.instance_id) LIST_LABEL\n");
  		lSql4.append("FROM xam_context_question cq\n"); 
  		lSql4.append("JOIN xam_tag t on cq.tag_id = t.tag_id\n");
  		lSql4.append("JOIN xam_intake_answer ia on ia.question_id = cq.question_id\n");  		
  		lSql4.append("JOIN xam_instance i on i.instance_id = ia.instance_id\n"); 
  		
  	    // Each ? needs its own addParameters call, so the context id is bound again for the WHERE
  	    // clause even though it was bound above.
  	    lSql4.addParameters(resolve("%P_CONTEXT_ID%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);	  		
  		lSql4.append("WHERE cq.context_id = kp_util.sanatizenumber(?)\n");
  		lSql4.addParameters(resolve("%name%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);	
  		// The search text turns * into the SQL wildcard and iLIKE ignores case: name "jan*"
  		// becomes "jan%" and matches "Jansen" and "JANSSEN". Without * the whole answer must
  		// match, though a % or _ in the name still acts as a wildcard.
  		lSql4.append("AND ia.answer_text iLIKE replace(?,'*','%')\n");
  		
  		  lSql4.addParameters(resolve("%VIEW_TAG%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);	  		
  		lSql4.append("AND t.tag = ?\n");
   		// Only the newest intake of an instance's answer to the question counts: with sequences 1,
   		// 2 and 3, rows from 1 and 2 are dropped, so older answers neither match the name nor show
   		// up as LIST_NAME.
   		lSql4.append("AND ia.intake_sequence = (SELECT max(intake_sequence) FROM xam_intake_answer WHERE instance_id = ia.instance_id AND xam_intake_answer.question_id = ia.question_id)\n");
  		// Rows where deleted is NULL are also dropped, since comparing NULL with 1 does not yield
  		// true.
  		lSql4.append("AND i.deleted != 1\n");    
        lSql4.append("order by ia.answer_text\n"); 
        lSql4.finish();
        
        
        // First pass over instance_ids: one extra query runs per instance, so n matching instances
        // cost n further queries.
        Loop lLoop6 = newLoop();
        lLoop6.setOver("instance_ids");
        lLoop6.start();
        while (lLoop6.isTrue())
        { 	
        	Sql lSql5 = newSql();
	        // The set name carries the instance id, e.g. instance 42 gives instance_values_42;
	        // later loops rebuild this name through resolve, so both calls must yield the same
	        // text for the lookup to find the set.
	        lSql5.setId("instance_values_" + resolve("%instance_id%",Dialog.ESCAPING.NONE) + ""); 
	        lSql5.start();
	        lSql5.append("SELECT DISTINCT\n");
	  		lSql5.append("t.tag,\n"); 
	  		// Picks the answer column by question type; for the type that qttextid() returns,
	  		// answer_text holds the reference from intake_answer_file rather than a typed answer.
	  		lSql5.append("case ia.questiontype_id\n");
	        lSql5.append("when qtsingleselquery() then  TO_CHAR(ia.answer_number)\n");
	        lSql5.append("when qtdateid() THEN TO_CHAR(ia.answer_date,'DD-MM-YYYY')::varchar\n");
	        lSql5.append("when qtnumberid() then TO_CHAR(ia.answer_number)::varchar\n");
	        lSql5.append("when qttextid() THEN TO_CHAR(ia.intake_answer_file)\n");
		    lSql5.append("else ia.answer_text\n");
		    lSql5.append("end answer_text,\n");
		    // is_file is 1 only for that same type and 0 for every other, and both later loops
		    // compare it as the string "1" or "0".
		    lSql5.append("case ia.questiontype_id\n");	    
		    lSql5.append("when qttextid() THEN 1\n");
		    lSql5.append("else 0\n");
		    lSql5.append("end is_file\n");	  
	  		lSql5.append("FROM xam_context_question cq\n"); 
	  		lSql5.append("JOIN xam_tag t on cq.tag_id = t.tag_id\n");
	  		
	  		  lSql5.addParameters(resolve("%instance_id%",Dialog.ESCAPING.NONE),Sql.InOutType.IN);
	  		// The instance id, passed through kp_util.sanatizenumber, and each tag go to
	  		// get_value_by_tag; only rows whose question is a context question of that tag are
	  		// kept.
	  		lSql5.append("JOIN xam_instances.get_value_by_tag(kp_util.sanatizenumber(?),t.tag) ia on ia.question_id = cq.question_id\n");
	    
	        lSql5.finish();  	
        }
	        lLoop6.finish();        
 
	       // Second pass, run after every instance_values_ set exists, to open the file contents
	       // of each instance's file answers.
	       Loop lLoop9 = newLoop();
	        lLoop9.setOver("instance_ids");
	        lLoop9.start();
	        while (lLoop9.isTrue())
	        {
	
	        	 	Loop lLoop8 = newLoop();
	 		        // Rebuilds the per-instance set name from the current instance_ids row, the
	 		        // name the first pass stored.
	 		        lLoop8.setOver("instance_values_" + resolve("%instance_id%") + "");
	 		        lLoop8.start();
	 		        while (lLoop8.isTrue())
	 		        {	
			        	// Typed answers need no file, so a Textfile is opened only for rows
			        	// flagged "1".
			        	if (resolve("%is_file%").equals("1")) 
			      	  {	 
				      Textfile lTextfile7 = newTextfile();
				      // The id joins instance and file reference, e.g. instance 42 and reference 7
				      // give 42_7_instance_files; the dialog section rebuilds this exact id to
				      // print the content.
				      lTextfile7.setId("" + resolve("%instance_id%",Dialog.ESCAPING.NONE) + "_" + resolve("%answer_text%",Dialog.ESCAPING.NONE) + "_instance_files"); 
				      // The file name depends only on the reference, e.g. 7_xam_intake_answer, so
				      // two instances holding the same reference read the same file.
				      lTextfile7.setFilename("" + resolve("%answer_text%",Dialog.ESCAPING.NONE) + "_xam_intake_answer"); 
				      lTextfile7.start();
				      lTextfile7.finish();     
				      }
	        	
	 		        }
	 		        lLoop8.finish();   
	        }
	        lLoop9.finish();   
        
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
      print("<json revision=\"$Revision: 1.10 $\" name=\"" + resolve("%TXNT_NAME%") + "\" id=\"" + resolve("%cddid%") + "\" debug=\"" + resolve("%DD_DIAG_DEBUG%") + "\" css=\"" + resolve("%%cmode%_CSS%") + "\" user=\"" + resolve("%cusername%") + "\" base=\"" + resolve("%DD_PUB_BASE_URL%") + "/\" sub_base=\"" + resolve("%DD_SUB_NAME%") + "\">");
 
        Loop lLoop21 = newLoop();
        lLoop21.setOver("instance_ids");
        lLoop21.start();
        while (lLoop21.isTrue())
        { 
	        	// One option per instance_ids row, filled from that row's list columns; its
	        	// children follow until the closing tag after the inner loop.
	        	print("<option value=\"" + resolve("%LIST_ID%") + "\" name=\"" + resolve("%LIST_NAME%") + "\" label=\"" + resolve("%LIST_LABEL%") + "\" force-array=\"1\">");    
				    
			  	Loop lLoop20 = newLoop();
		        // Set name rebuilt as in the load section, so only this instance's values appear
		        // inside its option.
		        lLoop20.setOver("instance_values_" + resolve("%instance_id%") + "");
		        lLoop20.start();
		        while (lLoop20.isTrue())
		        {  	
		        	print("<mappingvalues force-array=\"1\">");		        
						  print("<source>");
						  print("" + resolve("%tag%") + "");
						  print("</source>");
						  // Typed answers are printed as they are; file answers are replaced by
						  // the lines of their Textfile set.
						  if (resolve("%is_file%").equals("0")) 
				    	  {
					           print("<value>");
							   print("" + resolve("%answer_text%") + "");
							  print("</value>");
				    	  }
						  else
						  {
				          	print("<value>");
						    	  	Loop lLoop19 = newLoop();
								        // Same id the load section gave the Textfile, built from
								        // the current instance and answer_text.
								        lLoop19.setOver("" + resolve("%instance_id%") + "_" + resolve("%answer_text%") + "_instance_files");
								        lLoop19.start();
								        while (lLoop19.isTrue())
								        {								  
					        	 		// Each CONTENT row is printed in order inside the one
					        	 		// value element, so a file of several lines is written
					        	 		// line by line.
					        	 		print("" + resolve("%CONTENT%") + "");
								        }
								        lLoop19.finish(); 
						    	
						    	 print("</value>");
				    	  	}			 	
					    
				        print("</mappingvalues>");
					    
		        }
		           lLoop20.finish();        
		          
		        
		        // Closed only after the inner loop has finished, so all mappingvalues of the
		        // instance nest inside it.
		        print("</option>");
		        
        }
        lLoop21.finish();        
      
      

    // Printed after every loop has finished, so the root element wraps all options.
    print("</json>");
         
   } // section dialog
    
   /** 
    * Section "submit".
    */ 
   protected void submitSection() 
   {
      // Submit section initialization
      // Activate role based authorization
      iAuthRoles = getAnnotation("role");
                  
      // Same role check as the other sections; the submit section does nothing beyond it and the
      // language lookup.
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
