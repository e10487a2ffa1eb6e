/*
 * Tests of ChangePassActivity for a donor who signs in before each test. submit fills the old, new
 * and confirm fields, clicks submit, then settles so any request has finished before the toast is
 * read. The tests cover a change that succeeds and closes the screen, a service refusal that keeps
 * it open, and local checks that stop the request.
 */
package com.brivora.goldtelethon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChangePassActivityTest {

	private ChangePassActivity activity;

	@Before
	public void setUp() throws Exception {
		TestService.start();
		TestService.signIn("bob@example.com", "bobpass");
		activity = Robolectric.buildActivity(ChangePassActivity.class).setup().get();
	}

	private void submit(String oldPass, String newPass, String confirm) throws Exception {
		((TextView) activity.findViewById(R.id.txtOldPassword)).setText(oldPass);
		((TextView) activity.findViewById(R.id.txtNewPassword)).setText(newPass);
		((TextView) activity.findViewById(R.id.txtConfirmNewPassword)).setText(confirm);
		activity.findViewById(R.id.btn_submit).performClick();
		TestService.settle();
	}

	@Test
	public void theRightOldPasswordChangesItAndCloses() throws Exception {
		submit("bobpass", "newpass", "newpass");
		assertEquals(activity.getString(R.string.mess_ChangePassSuccess),
				ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		// A fresh login with the new password proves the service took the change. A non-empty
		// result counts as success.
		assertTrue(TestService.login(activity, "bob@example.com", "newpass").length() > 0);
	}

	@Test
	public void aWrongOldPasswordShowsTheServicesError() throws Exception {
		submit("guess", "newpass", "newpass");
		// The service's own error text is shown as given.
		assertEquals("The old password is not right.", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void emptyShortOrUnmatchedPasswordsShowTheirMessageAndSendNothing() throws Exception {
		submit("bobpass", "", "");
		assertEquals(activity.getString(R.string.error_InputEmpty),
				ShadowToast.getTextOfLatestToast());
		submit("bobpass", "abc", "abc");
		// Local validation messages end with a newline, unlike service errors, which
		// Define.displayError separates only between lines.
		assertEquals(activity.getString(R.string.error_InvalidPassword) + "\n",
				ShadowToast.getTextOfLatestToast());
		submit("bobpass", "abcd", "abce");
		assertEquals(activity.getString(R.string.error_PasswordNotMatch) + "\n",
				ShadowToast.getTextOfLatestToast());
		// The test takes the absence of any dialog after all three submits as proof that none of
		// them sent a request.
		assertNull(ShadowDialog.getLatestDialog());
	}
}
