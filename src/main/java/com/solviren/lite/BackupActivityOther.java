/*
 * Uploads the local price list to a server, one database row per HTTP POST, first every item and
 * then every category, and chains each upload through the Volley response of the one before.
 * onBackupClick checks the Google ID and switches the screen to its uploading state, then
 * startSync("itemlist") counts the items and calls syncItem(0). Each successful item response
 * calls syncItem with the next offset, and the last one calls startSync("catlist"), which drives
 * syncCategory the same way. The last category response shows success and stores the backup time
 * in preferences. Any error response shows the failed state and ends the chain, and the button
 * turns into a back button.
 */
package com.solviren.lite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.storage.FirebaseStorage;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class BackupActivityOther extends AppCompatActivity {
	/**
	 * Opened again for each row and closed after that row's query, so no cursor stays open between
	 * the asynchronous steps.
	 */
	PriceListDatabase dbHelper;
	
	ImageView progressImage, cloudBackupImage, successImage, failedImage;
	TextView headerText, lastBackupText; 
	Button backupButton, backupIosButton;
	AutoCompleteTextView googleIdInput;
	/**
	 * jsonBody holds the body of the request most recently built, and getBody reads it when Volley
	 * sends the request. This works because a new row is only built from the previous row's
	 * response, so one request is in flight at a time.
	 */
	String googleId, jsonBody, themeInfo, lastBackupOther, lastBackupTime; 
	
	/**
	 * Set to true by the error handlers and reset at the start of each row and on each successful
	 * response.
	 */
	boolean itemSyncFailed = false, categorySyncFailed = false;
	/**
	 * The totals come from the COUNT queries in startSync. The synced counters are the zero-based
	 * offset of the row being uploaded: with 3 items, offsets 0, 1 and 2 are sent, and the chain
	 * moves on when the response for offset 2 arrives.
	 */
	int totalItems = 0, totalCategories = 0, syncedItems = 0, syncedCategories = 0;
	
	Animation zoomInScaleAlphaAnim, zoomInAlphaAnim, zoomOutScaleAnim, alphaZoomOutScaleAnim, alphaZoomOutAnim;
	FirebaseStorage storage;
	SharedPreferences prefs;
	/**
	 * Items and categories get separate queues, each created on first use and stopped in
	 * onDestroy.
	 */
	RequestQueue itemQueue, categoryQueue;
	SharedPreferences.Editor prefsEditor;
	
	/**
	 * Closes the dialog that is passed in; used as the OK action of the missing-ID message.
	 */
	private static void cancelDialog(DialogInterface di, int i) {
		di.cancel();
	}

	private void onBackupClick(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int i) {
				di.cancel();
			}
		});

		// The button label is the screen's state. Only the backup-now label starts an upload.
		// After success or failure the label is back, so the same button closes the activity, and
		// while the label is please-wait the button is disabled.
		if (backupButton.getText().equals(getString(R.string.lbl_backup_now))) {
			googleId = googleIdInput.getText().toString().trim();
			// An ID that is empty after trimming only shows the message; no upload starts.
			if (googleId.length() < 1) {
				builder.setMessage("Please enter Google ID");
				builder.setPositiveButton("OK", (di, i) -> cancelDialog(di, i));
				builder.create().show();
			}
			else {
				// Disabling the button first stops a second press from starting a second chain on
				// the same counters.
				backupButton.setEnabled(false);
				backupButton.setText(getString(R.string.lbl_pleasewait));
				backupButton.setTextColor(Color.parseColor("#64ffffff"));

				cloudBackupImage.startAnimation(zoomOutScaleAnim);
				progressImage.setVisibility(View.VISIBLE);
				progressImage.startAnimation(zoomInScaleAlphaAnim);
				headerText.setText(getString(R.string.lbl_uploading));

				// Only the item upload is started here, because the category upload is started
				// from the last item response.
				startSync("itemlist");
			}
		}
		else {
			finish();
		}
	}

	private static void onIosBackupClick(View view) {

	}

	/**
	 * Expects seconds, not milliseconds, and multiplies by 1000 before formatting; a value of 5
	 * becomes 5000 ms. The pattern uses a 12-hour clock with an AM/PM marker.
	 */
	private String formatTimestamp(long timestamp) {
		Calendar cal = Calendar.getInstance(Locale.ENGLISH);
		cal.setTimeInMillis(timestamp * 1000L);
		return DateFormat.format("dd MMMM yyyy, hh:mm aa", cal).toString();
	}

	// Uploads the category at the given offset; the response handler continues with the next one.
	public void syncCategory(final int index) {
		categorySyncFailed = false;

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// LIMIT 1 with OFFSET index returns at most one row, so the do-while below runs once.
		// Ordering by catid keeps each offset pointing at the same row across calls; index 2 gives
		// the third category by catid.
		String categoryQuery = "SELECT  * FROM " + PriceListDatabase.categoryTable + " ORDER BY catid LIMIT 1 OFFSET " + index;
		Cursor cur = db.rawQuery(categoryQuery, null);

		JSONObject post = new JSONObject();

		if (cur != null && cur.moveToFirst()) {
			do {
				try {
					// Column 0 is sent as id, 1 as name, 2 as catid and 3 as the colour.
					String color = cur.getString(3);

					// Category 1 always gets the grey color
					if (cur.getInt(2) == 1) {
						color = "868686";
					}

					post.put("googleid", googleId);
					post.put("id", cur.getInt(0));
					post.put("catid", cur.getInt(2));
					post.put("name", cur.getString(1));
					post.put("colorid", color);
				}
				catch (JSONException e) {
					e.printStackTrace();
					categorySyncFailed = true;

					progressImage.startAnimation(alphaZoomOutScaleAnim);
					cloudBackupImage.startAnimation(alphaZoomOutAnim);
					failedImage.setVisibility(View.VISIBLE);
					failedImage.startAnimation(zoomInAlphaAnim);
					headerText.setText(getString(R.string.lbl_backup_failed));
					backupButton.setEnabled(true);
					backupButton.setText(getString(R.string.lbl_back));
					backupButton.setTextColor(Color.parseColor("#ffffff"));
				}

				jsonBody = post.toString();

				if (categoryQueue == null) {
					categoryQueue = Volley.newRequestQueue(this);
				}

				// The endpoint is built from two string resources, the host followed by the
				// category path.
				String url = getString(R.string.host) + getString(R.string.store_category);
				StringRequest categoryRequest = new StringRequest(Request.Method.POST, url,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								categorySyncFailed = false;
								Log.d("TAG", "response = " + response);

								Log.d("TAG", "Synced Categories: " + syncedCategories);

								// This is the stop test. With 4 categories, the response for
								// offset 3 meets 3 == 4 - 1 and finishes the backup, while earlier
								// responses advance to the next offset.
								if (syncedCategories == totalCategories - 1) {
									Log.d("TAG", "All categories are synced");

									progressImage.startAnimation(alphaZoomOutScaleAnim);
									cloudBackupImage.startAnimation(alphaZoomOutAnim);
									successImage.setVisibility(View.VISIBLE);
									successImage.startAnimation(zoomInAlphaAnim);
									headerText.setText(getString(R.string.lbl_backup_completed));
									backupButton.setEnabled(true);
									backupButton.setText(getString(R.string.lbl_back));
									backupButton.setTextColor(Color.parseColor("#ffffff"));

									// Each formatTimestamp call reads the clock on its own, and
									// seconds are dropped by the division.
									lastBackupText.setText(formatTimestamp(System.currentTimeMillis() / 1000L));

									// These keys are the ones onCreate reads, so the stored time
									// is shown as the last backup the next time the screen opens.
									prefsEditor = prefs.edit();
									prefsEditor.putString("backup_data_other", "Last backup: " + formatTimestamp(System.currentTimeMillis() / 1000L));
									prefsEditor.putString("backup_data_time", formatTimestamp(System.currentTimeMillis() / 1000L));
									prefsEditor.apply();
								}
								else {
									// Volley calls this handler after the previous syncCategory
									// call has returned, so moving to the next row does not deepen
									// the call stack.
									syncedCategories = syncedCategories + 1;
									syncCategory(syncedCategories);
								}
							}
						},
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								// Nothing is called after an error, so the remaining rows are not
								// sent; the button becomes back and only closes the screen.
								categorySyncFailed = true;
								Log.d("TAG", "Error = " + error);

								progressImage.startAnimation(alphaZoomOutScaleAnim);
								cloudBackupImage.startAnimation(alphaZoomOutAnim);
								failedImage.setVisibility(View.VISIBLE);
								failedImage.startAnimation(zoomInAlphaAnim);
								headerText.setText(getString(R.string.lbl_backup_failed));
								backupButton.setEnabled(true);
								backupButton.setText(getString(R.string.lbl_back));
								backupButton.setTextColor(Color.parseColor("#ffffff"));
							}
						}
				) {
					@Override
					protected Response<String> parseNetworkResponse(NetworkResponse response) {
						String responseString = "";
						if (response != null) {
							responseString = String.valueOf(response.statusCode);
						}
						return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
					}

					@Override
					public String getBodyContentType() {
						return "application/json; charset=utf-8";
					}

					@Override
					public byte[] getBody() {
						try {
							return jsonBody == null ? null : jsonBody.getBytes("utf-8");
						} catch (UnsupportedEncodingException uee) {
							VolleyLog.wtf( "Unsupported Encoding while trying to get the bytes of %s using %s", jsonBody, "utf-8");
							return null;
						}
					}

					@Override
					public Map<String, String> getHeaders() {
						Map<String, String> headers = new HashMap<>();
						headers.put("Cache-Control", "no-cache");
						headers.put("Content-Type", "application/json");
						return headers;
					}
				};

				categoryQueue.add(categoryRequest);

			} while (cur.moveToNext());
		}

		cur.close();
		db.close();
	}

	// Uploads the item at the given offset; the response handler continues with the next one.
	public void syncItem(final int index) {
		itemSyncFailed = false;

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// The same one-row paging as for categories, ordered by id so that offsets stay stable.
		String itemQuery = "SELECT  * FROM " + PriceListDatabase.itemTable + " ORDER BY id LIMIT 1 OFFSET " + index;
		Cursor cur = db.rawQuery(itemQuery, null);

		JSONObject post = new JSONObject();

		if (cur != null && cur.moveToFirst()) {
			do {
				try {
					// Column 14 holds the image text. A value of 10 characters or fewer, or null,
					// is sent as an empty string; a longer value is sent with every newline and
					// backslash removed.
					String image = cur.getString(14);

					String base64Image = "";

					if(image!=null && image.length() > 10) {
						base64Image = image.replace("\n", "").replace("\\", "");
					}

					// Column mapping for the post: 0 id, 1 name, 2 quantity, 3 cost, 4 sale, 5
					// sizeweight, 6 catid, 7 catname, 8 upc, 9 date, 10 colour, 13 description.
					int catid = cur.getInt(6);

					String color = cur.getString(10);

					// Items of category 1 always get the grey color
					if (catid == 1) {
						color = "868686";
					}

					post.put("googleid", googleId);
					post.put("id", cur.getInt(0));
					post.put("name", cur.getString(1));
					post.put("sizeweight", cur.getString(5));
					post.put("cost", cur.getString(3));
					post.put("sale", cur.getString(4));
					post.put("quantity", cur.getString(2));
					post.put("catid", catid);
					post.put("catname", cur.getString(7));
					post.put("upc", cur.getString(8));
					post.put("date", cur.getString(9));
					post.put("colorid", color);
					post.put("description", cur.getString(13));
					// Both dates are sent as the constant "0", not read from the row.
					post.put("dateadded", "0");
					post.put("dateupdated", "0");
					post.put("image", base64Image);
				}
				catch (JSONException e) {
					e.printStackTrace();
					itemSyncFailed = true;

					progressImage.startAnimation(alphaZoomOutScaleAnim);
					cloudBackupImage.startAnimation(alphaZoomOutAnim);
					failedImage.setVisibility(View.VISIBLE);
					failedImage.startAnimation(zoomInAlphaAnim);
					headerText.setText(getString(R.string.lbl_backup_failed));
					backupButton.setEnabled(true);
					backupButton.setText(getString(R.string.lbl_back));
					backupButton.setTextColor(Color.parseColor("#ffffff"));
				}

				jsonBody = post.toString();

				if (itemQueue == null) {
					itemQueue = Volley.newRequestQueue(this);
				}

				String url = getString(R.string.host) + getString(R.string.store_item);

				StringRequest itemRequest = new StringRequest(Request.Method.POST, url,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								Log.d("TAG", "response = " + response);
								itemSyncFailed = false;

								Log.d("TAG", "Synced Items: " + syncedItems);

								// After the last item, control passes to the category phase
								// instead of finishing, so success is only shown once every
								// category has been sent as well.
								if (syncedItems == totalItems - 1) {
									Log.d("TAG", "All items are synced");
									startSync("catlist");
								}
								else {
									syncedItems = syncedItems + 1;
									syncItem(syncedItems);
								}
							}
						},
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								itemSyncFailed = true;
								Log.d("TAG", "Error = " + error);

								progressImage.startAnimation(alphaZoomOutScaleAnim);
								cloudBackupImage.startAnimation(alphaZoomOutAnim);
								failedImage.setVisibility(View.VISIBLE);
								failedImage.startAnimation(zoomInAlphaAnim);
								headerText.setText(getString(R.string.lbl_backup_failed));
								backupButton.setEnabled(true);
								backupButton.setText(getString(R.string.lbl_back));
								backupButton.setTextColor(Color.parseColor("#ffffff"));
							}
						}
				) {
					@Override
					protected Response<String> parseNetworkResponse(NetworkResponse response) {
						String responseString = "";
						if (response != null) {
							responseString = String.valueOf(response.statusCode);
						}
						return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
					}

					@Override
					public String getBodyContentType() {
						return "application/json; charset=utf-8";
					}

					@Override
					public byte[] getBody() {
						try {
							return jsonBody == null ? null : jsonBody.getBytes("utf-8");
						} catch (UnsupportedEncodingException uee) {
							VolleyLog.wtf( "Unsupported Encoding while trying to get the bytes of %s using %s", jsonBody, "utf-8");
							return null;
						}
					}

					@Override
					public Map<String, String> getHeaders() {
						Map<String, String> headers = new HashMap<>();
						headers.put("Cache-Control", "no-cache");
						headers.put("Content-Type", "application/json");
						return headers;
					}
				};

				itemQueue.add(itemRequest);
			} while (cur.moveToNext());
		}

		cur.close();
		db.close();
	}

	public void setupListeners() {
		// Shows the stored backup time loaded in onCreate, or the never label if no backup has
		// been saved.
		lastBackupText.setText(lastBackupTime);

		backupButton.setOnClickListener(view -> onBackupClick(view));
		backupIosButton.setOnClickListener(view -> onIosBackupClick(view));
	}

	@Override
	public void onBackPressed() {
		// The parent call already finishes the activity, and the explicit finish repeats that.
		super.onBackPressed();
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The theme is chosen before setContentView so the inflated layout uses it. Any stored
		// value other than the dark label selects the light theme.
		themeInfo = prefs.getString("theme_info", getString(R.string.lbl_dark));
		setTheme(themeInfo
				.equals(getString(R.string.lbl_dark)) ? R.style.AppTheme : R.style.AppThemeLight
		);

		setContentView(R.layout.backup_activity_other);

		progressImage = findViewById(R.id.iv_progress);
		cloudBackupImage = findViewById(R.id.iv_cloud_backup);
		successImage = findViewById(R.id.iv_success);
		failedImage = findViewById(R.id.iv_failed);
		headerText = findViewById(R.id.tv_header);
		lastBackupText = findViewById(R.id.tv_last_backup);
		backupButton = findViewById(R.id.backup_btn);
		backupIosButton = findViewById(R.id.backup_btn_ios);
		googleIdInput = findViewById(R.id.tv_googleid);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		lastBackupOther = prefs.getString("backup_data_other", getString(R.string.lbl_lastbackup_never));
		lastBackupTime = prefs.getString("backup_data_time", getString(R.string.lbl_never));

		dbHelper = new PriceListDatabase(this);

		// All five animations are loaded once and reused by the success and failure paths on every
		// run.
		zoomInScaleAlphaAnim = AnimationUtils.loadAnimation(this, R.anim.zoom_in_scale_alpha);
		zoomInAlphaAnim = AnimationUtils.loadAnimation(this, R.anim.zoom_in_alpha);
		zoomOutScaleAnim = AnimationUtils.loadAnimation(this, R.anim.zoom_out_scale);
		alphaZoomOutScaleAnim = AnimationUtils.loadAnimation(this, R.anim.alpha_zoom_out_scale);
		alphaZoomOutAnim = AnimationUtils.loadAnimation(this, R.anim.alpha_zoom_out);

		storage = FirebaseStorage.getInstance();

		// Called last because it needs both the views and lastBackupTime to be set.
		setupListeners();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stopping the queues stops their dispatchers, so requests still waiting are not processed
		// after the activity is destroyed.
		if (itemQueue != null) {
			itemQueue.stop();
		}
		if (categoryQueue != null) {
			categoryQueue.stop();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void startSync(String table) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		if (table.equals("itemlist")) {
			// COUNT(id) counts only rows whose id is not null, and this total sets where the item
			// chain stops.
			totalItems = (int) DatabaseUtils.longForQuery(db, "SELECT COUNT(id) FROM " + PriceListDatabase.itemTable, null);
			Log.d("TAG", "Total Items: " + totalItems);

			// With no items there is no item response to go on from, so the categories start at once.
			if (totalItems == 0) {
				startSync("catlist");
			}
			else {
				// syncedItems is zero on the first run, so the upload starts at the first row by
				// id.
				syncItem(syncedItems);
			}
		}
		else if (table.equals("catlist")) {
			totalCategories = (int) DatabaseUtils.longForQuery(db, "SELECT COUNT(catid) FROM " + PriceListDatabase.categoryTable, null);
			Log.d("TAG", "Total Categories: " + totalCategories);

			// Starts at the current syncedCategories offset, which is zero the first time, and the
			// chain runs from there until the totalCategories check ends it.
			syncCategory(syncedCategories);
		}
	}
}
