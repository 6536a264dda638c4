package nl.evlavel.chyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

/** xam.task_list, xam.instance_list, xam.json.instance_list and xam.instance_listblock through the host. */
public class ListsTest extends HostTestBase {

	private static String id(String aSequence) throws Exception {
		return scalar("select nextval('" + aSequence + "')");
	}

	private static void exec(String... aSql) throws Exception {
		try (Connection c = db(); Statement s = c.createStatement()) {
			for (String lSql : aSql)
				s.execute(lSql);
		}
	}

	@Test
	public void taskListShowsTheUsersOpenTasksOldestFirstPaged() throws Exception {
		String ctx = id("xam_seq_context_id"), q = id("xam_seq_question_id"), inst = id("xam_seq_instance_id"),
				job = id("xam_seq_jobdef_id"), state = id("xam_seq_state_id");
		exec("insert into xam_context (context_id, contexttype_id, context_name) values (" + ctx + ", 1, 'Dossier TL')",
				"insert into xam_question (question_id, questiontype_id, question_text) values (" + q + ", 1, 'Naam')",
				"insert into xam_context_question (context_id, question_id, displaytype_id, display_order, dashboard_order)"
						+ " values (" + ctx + ", " + q + ", 11, 1, 1)",
				"insert into xam_instance (instance_id, context_id, parent_id, deleted, full_path, parent_path) values ("
						+ inst + ", " + ctx + ", null, 0, array[" + inst + "], '{}')",
				"insert into xam_intake_answer_actual (instance_id, context_id, question_id, questiontype_id, answer_text)"
						+ " values (" + inst + ", " + ctx + ", " + q + ", 1, 'Jansen')",
				"insert into xam_jobdef (jobdef_id, job_name) values (" + job + ", 'Beoordelen TL')",
				"insert into xam_sequence_state (state_id, instance_id) values (" + state + ", " + inst + ")",
				// user 13 (group 3): own new task, group task started, own closed task; docent's task
				"insert into xam_task (jobdef_id, state_id, role_id, user_id, active_date, has_seen) values"
						+ " (" + job + ", " + state + ", null, 13, '2024-02-01 10:00', 3),"
						+ " (" + job + ", " + state + ", 3, null, '2024-01-01 09:00', 0),"
						+ " (" + job + ", " + state + ", null, 13, '2024-01-15 09:00', 1),"
						+ " (" + job + ", " + state + ", 4, 14, '2024-01-20 09:00', 0)");
		Client c = signIn("user", "user123");
		String all = c.get("xam.task_list", "P_INSTANCE_ID", inst).body;
		assertEquals(all, 2, all.split("<item ").length - 1);
		int first = all.indexOf("01-01-2024 09:00:00"), second = all.indexOf("01-02-2024 10:00:00");
		assertTrue(all, first > 0 && second > first);
		assertTrue(all, all.contains("Beoordelen TL") && all.contains("Dossier TL - Jansen"));
		assertTrue(all, all.indexOf("Nieuw") > first && all.indexOf("Nieuw") < second && all.lastIndexOf("Gestart") > second);
		assertFalse(all, all.contains("15-01-2024") || all.contains("20-01-2024"));

		String page2 = c.get("xam.task_list", "P_INSTANCE_ID", inst, "ITEMS_PER_PAGE", "1", "PAGE_INDEX", "2").body;
		assertEquals(page2, 1, page2.split("<item ").length - 1);
		assertTrue(page2, page2.contains("01-02-2024 10:00:00") && page2.contains("Gestart"));
		assertEquals(403, signIn("docent", "docent123").get("xam.task_list").status);
	}
}
