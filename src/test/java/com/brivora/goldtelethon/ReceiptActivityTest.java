/*
 * Tests of ReceiptActivity. With a signed-in donor, the list shows receipt rows whose top and main
 * texts come from the service, and clicking a row starts ReceiptDetailsActivity. The test builds
 * that screen from the captured intent, so it checks what the intent carries. Without a sign-in,
 * the service's error is shown and the screen closes.
 */
package com.brivora.goldtelethon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReceiptActivityTest {

	@Before
	public void setUp() throws Exception {
		TestService.start();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void receiptsListTheDonorsGivingsAndARowOpensItsDetails() throws Exception {
		TestService.signIn("alice@example.com", "gold1234");
		ReceiptActivity activity = Robolectric.buildActivity(ReceiptActivity.class).setup().get();
		TestService.settle();
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		// Three rows, of which only rows 1 and 2 are read here.
		assertEquals(3, adapter.getCount());
		View first = adapter.getView(1, null, list);
		// Matched by pattern because the top text gives the time elapsed since the receipt, which
		// changes with the current time.
		assertTrue(text(first, R.id.lbl_cell_top).matches(".+ ago - Gold Kids Foundation"));
		assertEquals("$ 1,250.50 Monthly", text(first, R.id.lbl_cell_text));
		View second = adapter.getView(2, null, list);
		// This receipt shows "Check Status" where a time would be, and its details show it in the
		// date field.
		assertEquals("Check Status - beacon hearing trust", text(second, R.id.lbl_cell_top));
		assertEquals("$ 25.00 One-off", text(second, R.id.lbl_cell_text));

		// The id passed equals the position.
		list.performItemClick(first, 1, 1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ReceiptDetailsActivity.class.getName(), intent.getComponent().getClassName());
		View details = Robolectric.buildActivity(ReceiptDetailsActivity.class, intent).setup().get()
				.getWindow().getDecorView();
		assertEquals("Gold Kids Foundation", text(details, R.id.lbl_charity_name));
		// The date is matched by pattern and accepts either of two days.
		assertTrue(text(details, R.id.lbl_date).matches("November 2[01], 2026"));
		assertEquals("$ 1,250.50 Monthly", text(details, R.id.lbl_amount));
		assertEquals("Credit card", text(details, R.id.lbl_type));
		assertEquals("Processed", text(details, R.id.lbl_status));

		list.performItemClick(second, 2, 2);
		details = Robolectric.buildActivity(ReceiptDetailsActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get().getWindow().getDecorView();
		assertEquals("Check Status", text(details, R.id.lbl_date));
		assertEquals("$ 25.00 One-off", text(details, R.id.lbl_amount));
		assertEquals("Pending", text(details, R.id.lbl_status));
	}

	@Test
	public void aFailedReplyShowsItsErrorsAndCloses() throws Exception {
		// No sign-in, so the request goes without a known token.
		ReceiptActivity activity = Robolectric.buildActivity(ReceiptActivity.class).setup().get();
		TestService.settle();
		// The service's error text is shown as given, and the activity finishes.
		assertEquals("Unknown user token.", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
