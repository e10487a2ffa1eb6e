/*
 * Lists charities from the charities web service, sorted by name and filtered by the text in the
 * search box. The fragment inflates its layout once in onCreate and returns that same view from
 * every onCreateView. The SEARCH_SHOULD_RELOAD preference decides each fetch: when it is set and
 * the device is online, prepareListView gets true and the flag is cleared; when it is set but
 * offline, the fetch is skipped with a toast; when it is clear, prepareListView gets false.
 * loadCharities filters each sorted response into the parallel names, logos and ids lists, and
 * tapping a row opens CharityActivity with the id at the matching index.
 */
package com.brivora.goldtelethon;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends ListFragment {
	public final static String ITEM_TITLE = "title";
	public final static String ITEM_CAPTION = "caption";

	private ListView listView;

	SharedPreferences preferences;
	Toast toast;
	View view;
	/**
	 * Set by the search key so that the next loadCharities keeps the typed text; any other load
	 * clears the box instead.
	 */
	boolean isSearching = false;
	private final ArrayList<String> logos = new ArrayList<String>();
	private final ArrayList<String> names = new ArrayList<String>();
	private final ArrayList<String> ids = new ArrayList<String>();

	/**
	 * Builds a row map holding the name under ITEM_TITLE and the logo link under ITEM_CAPTION.
	 */
	public Map<String, ?> createItem(String title, String logoLink) {
		Map<String, String> item = new HashMap<String, String>();
		item.put(ITEM_TITLE, title);
		item.put(ITEM_CAPTION, logoLink);
		return item;
	}

	/**
	 * Non-null after the first onCreateView, which tells later calls that the shared view already
	 * has a parent.
	 */
	View tempView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflated without a parent so that every onCreateView can return this same view.
		view = LayoutInflater
				.from(getActivity()).inflate(R.layout.search_layout,
						null);

		preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		toast = Toast.makeText(getActivity(), R.string.error_UnknowError,
				Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);

		// The flag stays set while offline, so the next load tries the forced fetch again.
		if (preferences.getBoolean(
				getActivity().getString(R.string.SEARCH_SHOULD_RELOAD), false)) {
			if (Define.isOnline(getActivity())) {
				prepareListView(true);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(
						getActivity().getString(R.string.SEARCH_SHOULD_RELOAD),
						false);
				editor.commit();

			} else {
				toast.setText(R.string.error_ConnectionError);
				toast.show();
			}
		} else {
			prepareListView(false);
		}
		listView = (ListView) view.findViewById(R.id.list);

		EditText txtSearch = (EditText) view.findViewById(R.id.searchinput);

		txtSearch
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {

						boolean result = false;
						if (actionId == EditorInfo.IME_ACTION_SEARCH
								|| actionId == EditorInfo.IME_ACTION_DONE) {
							InputMethodManager imm = (InputMethodManager) getActivity()
									.getSystemService(
											Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(view.findViewById(
									R.id.searchinput).getWindowToken(), 0);

							if (preferences.getBoolean(getActivity()
									.getString(R.string.SEARCH_SHOULD_RELOAD),
									false)) {
								if (Define.isOnline(getActivity())) {

									prepareListView(true);
									SharedPreferences.Editor editor = preferences
											.edit();
									editor.putBoolean(
											getActivity()
													.getString(
															R.string.SEARCH_SHOULD_RELOAD),
											false);
									editor.commit();

								} else {
									toast.setText(R.string.error_ConnectionError);
									toast.show();
								}
							} else {
								prepareListView(false);
							}

							// Set after the request has started; loadCharities reads and resets it
							// when the response is handled, so this search keeps its text.
							isSearching = true;

							result = true;

						}
						return result;

					}

				});

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A View can have only one parent, so on later calls the kept view is detached from its
		// old container before it is returned again.
		if (tempView == null) {
			tempView = view;
		} else
			((ViewGroup) tempView.getParent()).removeView(tempView);

		if (preferences.getBoolean(
				getActivity().getString(R.string.SEARCH_SHOULD_RELOAD), false)) {
			if (Define.isOnline(getActivity())) {
				prepareListView(true);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(
						getActivity().getString(R.string.SEARCH_SHOULD_RELOAD),
						false);
				editor.commit();

			} else {
				toast.setText(R.string.error_ConnectionError);
				toast.show();
			}
		} else if (((EditText) view.findViewById(R.id.searchinput)).getText()
				.toString().length() > 0) {
			// Without a forced reload, the list is fetched again only when the box holds text to
			// filter by.
			prepareListView(false);
		}

		view.findViewById(R.id.searchinput).clearFocus();
		// Google Analytics screen view
		Define.GAI.getDefaultTracker().sendView("Search View");

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapter, View view,
							int position, long id) {

						try {

							if (Define.isOnline(getActivity())) {

								Intent charityIntent = new Intent(
										getActivity(), CharityActivity.class);

								// The position is shifted down by one to index ids, which is
								// filled in step with the rows, so position 1 opens the first
								// match.
								charityIntent
										.putExtra("charity_id", ids.get(position - 1));

								getActivity().startActivity(charityIntent);

							} else {

								toast.setText(R.string.error_ConnectionError);
								toast.show();

							}

						} catch (Exception e) {
							toast.show();
							e.printStackTrace();
						}

					}

				});

	}

	private void prepareListView(boolean isOnline) {
		final Dialog myProgress = new Dialog(getActivity(), R.style.SplashScreen);
		myProgress.setContentView(R.layout.wait_screen);
		myProgress.setCancelable(false); 
		// The cast requires the host to be MainActivity; the wait dialog is skipped while its
		// splash is showing.
		if (!((MainActivity)getActivity()).showingSplash){
			Log.v("Debug", "Show Progress");
			myProgress.show();
		}

		// Cleared before the request so that loadCharities appends only the new response's
		// matches.
		names.clear();
		logos.clear();
		ids.clear();

		try {

			AsyncInvokeURLTask task = new AsyncInvokeURLTask(
					R.string.ws_getCharities, null, isOnline, getActivity(),
					new AsyncInvokeURLTask.OnPostExecuteListener() {
						@Override
						public void onPostExecute(JSONObject json) {

							myProgress.dismiss();

							try {

								Log.v("Debug", "Value: " + json);

								// The charities array is replaced by a copy sorted
								// case-insensitively by charity_name; a missing name sorts as an
								// empty string, so it comes first.
								JSONArray charityList = json
										.getJSONArray("charities");

								// Sorting JSONArray using the comparator class
								charityList = sort(charityList,
										new Comparator() {

											@Override
											public int compare(Object lhs,
													Object rhs) {

												JSONObject ja = (JSONObject) lhs;
												JSONObject jb = (JSONObject) rhs;

												return ja
														.optString(
																"charity_name",
																"")
														.toLowerCase()
														.compareTo(
																jb.optString(
																		"charity_name",
																		"")
																		.toLowerCase());

											}
										});

								loadCharities(charityList);
							} catch (Exception e) {
								toast.setText(R.string.error_UnknowError);
								toast.show();
								e.printStackTrace();
							}

						}

					});

			task.execute();
		} catch (Exception e) {

			toast.show();

			e.printStackTrace();
		}

	}

	/**
	 * JSONArray cannot be sorted in place, so the elements are copied to a list, sorted, and
	 * copied into a new array. Collections.sort is stable, so equal names keep the order the
	 * server sent.
	 */
	private JSONArray sort(JSONArray array, Comparator comparator) {
		List asList = new ArrayList(array.length());
		for (int i = 0; i < array.length(); i++) {
			asList.add(array.opt(i));
		}
		Collections.sort(asList, comparator);
		JSONArray res = new JSONArray();
		for (Object o : asList) {
			res.put(o);
		}
		return res;
	}

	private void loadCharities(final JSONArray json) throws JSONException {
		// When this load was not started by the search key and the box holds text, the text is
		// cleared, so the filter below matches every charity. After a search-key load, the flag is
		// reset instead.
		if (!isSearching && ((EditText) view.findViewById(R.id.searchinput))
				.getText().toString().length() > 0) {
			Log.v("Debug",
					"Search value: "
							+ ((EditText) view.findViewById(R.id.searchinput))
									.getText().toString());
			((EditText) view.findViewById(R.id.searchinput)).setText("");

		} else
			isSearching = false;

		JSONObject aCharity;
		for (int i = 0; i < json.length(); i++) {
			aCharity = json.getJSONObject(i);

			// Case-insensitive substring match, e.g. "ab" matches "Cabin"; an empty box matches
			// every name.
			if (aCharity.getString("charity_name").toLowerCase().contains(
					((EditText) view.findViewById(R.id.searchinput)).getText()
							.toString().toLowerCase())) {

				names.add(aCharity.getString("charity_name"));
				logos.add(aCharity.getString("charity_logo_url"));
				// All three lists grow together, so one index picks the same charity in each.
				ids.add(aCharity.getString("charity_id"));
			}
		}

		SeparatedListAdapter adapter = new SeparatedListAdapter(getActivity());

		AdapterMultiCell itemAdapter = new AdapterMultiCell(getActivity(),
				names, logos, false);

		adapter.addSection("", itemAdapter);

		setListAdapter(adapter);

		// Image loading pauses during a fling but continues during an ordinary scroll.
		final boolean pauseOnScroll = false;
		final boolean pauseOnFling = true;
		PauseOnScrollListener listener = new PauseOnScrollListener(Define.imageLoader,
				pauseOnScroll, pauseOnFling);
		getListView().setOnScrollListener(listener);

	}

}
