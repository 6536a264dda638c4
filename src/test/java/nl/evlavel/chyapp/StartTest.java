/*
 * Checks sign-in, the main page chosen by role, the forced password change and the latest-instance
 * JSON dialog through the host. Each test signs in on its own; the password test first writes a
 * user with reset_password set straight into gen_ug and gen_ug_member.
 */
package nl.evlavel.chyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Sign-in, main, gen_changepassword and xam.json.latestinstance through the host. */
public class StartTest extends HostTestBase {

	@Test
	public void signInRefusesWrongPasswordAndSignOutEndsTheRole() throws Exception {
		// A wrong password gets 403. After a real sign-in a dialog answers 200, and after logout
		// the same client gets 403 for it.
		assertEquals(403, anonymous().send("/login", "POST", "user", "admin", "password", "wrong").status);
		Client c = signIn("admin", "admin123");
		assertEquals(200, c.get("xam.named_sets_headers_list").status);
		assertEquals(200, c.path("/jsp/logout.jsp").status);
		assertEquals(403, c.get("xam.named_sets_headers_list").status);
	}

	@Test
	public void mainForwardsByRole() throws Exception {
		String lAdmin = signIn("admin", "admin123").get("main").body;
		// The admin's main page points to admin.menutop; the user's points to menutop with the
		// topbar cmode (&amp;-escaped in the HTML) and never to the admin menu.
		assertTrue(lAdmin, lAdmin.contains("cheyenne?cddid=admin.menutop"));
		String lUser = signIn("user", "user123").get("main").body;
		assertTrue(lUser, lUser.contains("cheyenne?cddid=menutop&amp;cmode=kpwindow_topbar"));
		assertFalse(lUser, lUser.contains("admin.menutop"));
	}

	@Test
	public void changePasswordChecksAndStores() throws Exception {
		try (var c = db(); var s = c.createStatement()) {
			// User 21 is made with reset_password 1 and linked to ug 3 in gen_ug_member.
			s.execute("insert into gen_ug (ug_id, ug_name, passwd, type, reset_password) values (21, 'resetter', 'old12345', 0, 1)");
			s.execute("insert into gen_ug_member values (21, 3)");
		}
		Client c = signIn("resetter", "old12345");
		// With the reset flag set, main sends the user to gen_changepassword.
		assertTrue(c.get("main").body.contains("cheyenne?cddid=gen_changepassword"));
		assertTrue(c.get("gen_changepassword").body.contains("PASSWORD_REPEAT"));

		// A wrong old password is refused by a redirect back that shows a message; a repeat that
		// differs is refused the same way.
		Response r = c.post("gen_changepassword", "target", "CMD_SAVE", "OLD_PASSWORD", "nope",
				"PASSWORD", "new12345", "PASSWORD_REPEAT", "new12345");
		assertEquals(302, r.status);
		assertTrue(c.path(r.location).body.contains("Uw huidige wachtwoord is niet correct"));

		r = c.post("gen_changepassword", "target", "CMD_SAVE", "OLD_PASSWORD", "old12345",
				"PASSWORD", "new12345", "PASSWORD_REPEAT", "other123");
		assertTrue(c.path(r.location).body.contains("Wachtwoorden zijn niet gelijk"));

		r = c.post("gen_changepassword", "target", "CMD_SAVE", "OLD_PASSWORD", "old12345",
				"PASSWORD", "new12345", "PASSWORD_REPEAT", "new12345");
		// A valid change redirects to main and clears reset_password, so a new sign-in is no
		// longer sent to the change page.
		assertEquals("cheyenne?cddid=main", r.location);
		assertEquals("0", scalar("select reset_password from gen_ug where ug_id = 21"));
		assertFalse(signIn("resetter", "new12345").get("main").body.contains("gen_changepassword"));
	}

	@Test
	public void latestInstancePrintsTheSessionValue() throws Exception {
		Client c = signIn("user", "user123");
		// The 42 sent as LAST_PROCESSED_INSTANCE must appear in the response body.
		assertTrue(c.get("xam.json.latestinstance", "LAST_PROCESSED_INSTANCE", "42").body.contains("42"));
	}
}
