/*
 * Robolectric tests for UpdateDetailsActivity. setUp signs Alice in, so her token and details are
 * stored before the screen opens and fills its fields from them. atService reads the details the
 * service now holds for that token. stored reads a preference, giving "" when it is missing. The
 * tests check the prefilled fields and date picker, the rules for sending on submit, and the
 * dialog that the back key raises when there are unsaved changes.
 */
package com.brivora.goldtelethon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateDetailsActivityTest {

	private String token;
	private UpdateDetailsActivity activity;

	@Before
	public void setUp() throws Exception {
		TestService.start();
		token = TestService.signIn("alice@example.com", "gold1234");
		activity = Robolectric.buildActivity(UpdateDetailsActivity.class).setup().get();
	}

	private EditText field(int id) {
		return (EditText) activity.findViewById(id);
	}

	private JSONObject atService() throws Exception {
		return TestService.call(activity, R.string.ws_getUserDetails, true, "user_token", token)
				.getJSONObject("user");
	}

	private String stored(int key) {
		return PreferenceManager.getDefaultSharedPreferences(activity)
				.getString(activity.getString(key), "");
	}

	@Test
	public void theFieldsOpenWithTheStoredDetailsAndThePickerFillsTheDate() {
		assertEquals("Alice", field(R.id.txtFirst).getText().toString());
		assertEquals("Unit 4", field(R.id.txtAddress2).getText().toString());
		// Alice's stored state is "1", and it shows as "New South Wales".
		assertEquals("New South Wales",
				((Spinner) activity.findViewById(R.id.state_spinner)).getSelectedItem());
		field(R.id.txtDOB).performClick();
		ShadowLooper.idleMainLooper();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		DatePicker date = picker.getDatePicker();
		// Her stored date of birth is "05/03/1990", day first. The picker counts months from 0, so
		// March comes back as 2.
		assertEquals(1990, date.getYear());
		assertEquals(2, date.getMonth());
		assertEquals(5, date.getDayOfMonth());
		// Picking 9 January 2001 (month 0) is written back in the same day-first form:
		// "09/01/2001".
		date.updateDate(2001, 0, 9);
		picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
		assertEquals("09/01/2001", field(R.id.txtDOB).getText().toString());
	}

	@Test
	public void submitSendsAChangeAndNothingWithABlankNameOrNoChange() throws Exception {
		// A last name of a single space counts as blank: the error toast shows and the service
		// keeps "Nguyen".
		field(R.id.txtLast).setText(" ");
		activity.findViewById(R.id.btn_submit).performClick();
		assertEquals(activity.getString(R.string.error_InputEmptyName),
				ShadowToast.getTextOfLatestToast());
		assertEquals("Nguyen", atService().getString("last_name"));

		field(R.id.txtLast).setText("Tran");
		((Spinner) activity.findViewById(R.id.state_spinner)).setSelection(2);
		activity.findViewById(R.id.btn_submit).performClick();
		TestService.settle();
		assertEquals(activity.getString(R.string.mess_UpdateDetailsSuccess),
				ShadowToast.getTextOfLatestToast());
		assertEquals("Tran", atService().getString("last_name"));
		assertEquals("3", atService().getString("state"));
		assertEquals("Tran", stored(R.string.LAST_NAME));
		assertEquals("3", stored(R.string.STATE));

		// A second submit with nothing changed sends nothing, so no toast is added.
		int toasts = ShadowToast.shownToastCount();
		activity.findViewById(R.id.btn_submit).performClick();
		TestService.settle();
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	/**
	 * Changing the suburb marks the form as changed, so the back key must show the save dialog
	 * instead of closing.
	 */
	private void backWithAChangeAndAnswer(int button) throws Exception {
		field(R.id.txtSuburb).setText("Newtown");
		activity.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		ask.getButton(button).performClick();
		TestService.settle();
	}

	@Test
	public void backWithChangesAsksAndYesSavesAndCloses() throws Exception {
		backWithAChangeAndAnswer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Newtown", atService().getString("suburb"));
		assertEquals("Newtown", stored(R.string.SUBURD));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backWithChangesAndNoClosesWithoutSavingAndCancelStays() throws Exception {
		// The negative button leaves the screen open. The neutral button then closes it without
		// saving, so both service and preferences keep "Sydney".
		backWithAChangeAndAnswer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		backWithAChangeAndAnswer(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(activity.isFinishing());
		assertEquals("Sydney", atService().getString("suburb"));
		assertEquals("Sydney", stored(R.string.SUBURD));
	}
}
