/*
 * Shows one giving in full, using the JSON text that ReceiptActivity passes under
 * "receipt_details". onCreate builds the error toast before calling loadView, so the catch in
 * loadView can show it. loadView then fills the logo, name, date, amount, type and status views.
 */
package com.brivora.goldtelethon;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ReceiptDetailsActivity extends Activity {

	Toast toast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_receiptdetails);

		toast = Toast.makeText(this, R.string.error_UnknowError,
				Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);

		loadView();

		// Google Analytics screen view
		Define.GAI.getDefaultTracker().sendView("Receipt Details View");
	}

	private void loadView() {

		try {
			// Parsing fails if the extra is absent or not valid JSON, and the catch below then
			// shows the generic error.
			JSONObject aReceipt = new JSONObject(getIntent().getStringExtra(
					"receipt_details"));

			Define.imageLoader.displayImage(
					aReceipt.getString("charity_logo_url"),
					(ImageView) findViewById(R.id.img_icon));

			((TextView) findViewById(R.id.lbl_charity_name)).setText(aReceipt
					.getString("charity_name"));

			// A giving with no date yet shows "Check Status", as in the list.
			if (aReceipt.isNull("giving_date_time")) {
				((TextView) findViewById(R.id.lbl_date)).setText("Check Status");
			} else {
				// get the object of type Date from the String
				SimpleDateFormat curFormater = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ssZ");
				Date dateObj = curFormater.parse(aReceipt
						.getString("giving_date_time"));

				// Unlike the list's relative time, this is a long date in the device's default
				// locale, without the time of day.
				DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
				((TextView) findViewById(R.id.lbl_date)).setText(df
						.format(dateObj));
			}

			DecimalFormat format = new DecimalFormat("#,###.00");

			// Built the same way as in ReceiptActivity, so both screens show the same amount text.
			String receiptInfo = "$ "
					+ format.format(Float.valueOf(aReceipt.getString("giving_amount"))) + " "
					+ aReceipt.getJSONObject("giving_frequency")
							.getString("desc");

			((TextView) findViewById(R.id.lbl_amount)).setText(receiptInfo);

			((TextView) findViewById(R.id.lbl_type)).setText(aReceipt
					.getJSONObject("giving_type").getString("desc"));

			((TextView) findViewById(R.id.lbl_status)).setText(aReceipt
					.getJSONObject("giving_status").getString("desc"));

		} catch (Exception e) {

			// Views filled before the failing field keep their new values; the rest stay as laid
			// out.
			toast.show();
			e.printStackTrace();
		}

	}

}
