/*
 * Runs three screens tracked by screenState: 1 is the menu, 2 the list and 3 loading. onCreate
 * only starts the consent check, which calls showMenu. showMenu sets up the banner and
 * interstitial ads once and wires the menu buttons. Start runs ResetTask, which shows loading,
 * waits 2 s on a worker thread and drops the database and list. It then opens the list when it
 * came from the menu, and otherwise returns to the menu, showing the interstitial at most once.
 * showList builds the database, adapter and search wiring, and needs adView to already exist from
 * showMenu. Searches and the FAVs button both refill the shared items list through applyFilter.
 */
package doug.nasc.dspt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;

import setget.hscodes.R;

public class MainActivity extends Activity {

	ListView listView;
	EditText searchField;
	ProgressDialog progressDialog;
	ArrayList<HsCode> items;
	CodeDatabase database;
	HsCodeAdapter adapter;
	Button favsButton;

	AdView adView;

	AdRequest.Builder adRequestBuilder;
	ConsentManager consentManager;
	
	/**
	 * True while a SearchTask is pending, so later keystrokes only move lastKeystrokeTime.
	 */
	boolean searching = false;

	/**
	 * Time of the last edit in milliseconds, read by SearchTask on its worker thread.
	 */
	long lastKeystrokeTime = 0;

	/**
	 * Current list mode. A text search resets it to false.
	 */
	boolean favsOnly = false;

	/**
	 * 1 menu, 2 list, 3 loading; onBackPressed and ResetTask branch on this value.
	 */
	public int screenState = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Must run before any setContentView, and the first of those only happens later in
		// showMenu.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.consentManager = new ConsentManager(this);
		consentManager.checkConsent();
	}

	/**
	 * Each call creates a new dialog and replaces the one held in progressDialog.
	 */
	public void showProgress(final String title, final String message) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	public void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	InterstitialAd interstitialAd = null;

	boolean firstInterstitial = true;

	Handler handler = new Handler();


	public void refreshFavCheckBox(final String id, final CheckBox checkBox) {

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// After 50 ms, flips the flag in the database, mirrors the new state on the
				// checkbox and reloads the cached favourites, which the adapter and the FAVs view
				// read.
				if(database.toggleFavorite(id).equals("1")){
					checkBox.setChecked(true);
				} else {
					checkBox.setChecked(false);					
				}
				
				database.loadFavorites();
			}
		}, 50);

	}

	public void shareCode(String toBeShared) {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
				"Compartilhar cod");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, toBeShared);
		startActivity(Intent.createChooser(sharingIntent,
				"Compartilhar cod"));
	}

	public void showList() {
		screenState = 2;

		// A new list and adapter are made each time, because ResetTask sets both to null.
		items = new ArrayList<HsCode>();
		adapter = new HsCodeAdapter(MainActivity.this, getApplicationContext(),
				items);
		database = new CodeDatabase(this);
		// openDatabase ensures the asset is copied before loadFavorites and getAllCodes go through
		// the helper.
		database.openDatabase();
		database.loadFavorites();

		HsCode[] codes = database.getAllCodes();
		int n = codes != null ? codes.length : 0;
		if (n > 0) {
			for (int i = 0; i < n; i++) {
				items.add(codes[i]);
				adapter.notifyDataSetChanged();
			}
		}

		setContentView(R.layout.activity_main);

		// insert adView
		LinearLayout layPub = (LinearLayout) findViewById(R.id.adMob);
		// The banner is kept across screens. A view can have only one parent, so it is detached
		// from the old layout and asked for a new ad before being added here.
		if (adView.getParent() != null) {
			((LinearLayout) adView.getParent()).removeView(adView);
			adView.loadAd(adRequestBuilder.build());
		}

		layPub.addView(adView);

		listView = (ListView) findViewById(R.id.lv);
		searchField = (EditText) findViewById(R.id.et);
		searchField.setHint("Search");
		favsButton = (Button) findViewById(R.id.btn);
		favsButton.setText("FAVs");

		listView.setAdapter(adapter);

		searching = false;
		searchField.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				// Every edit moves the timestamp, but only an edit made while no task is pending
				// starts a new SearchTask.
				lastKeystrokeTime = System.currentTimeMillis();

				if (!searching) {
					searching = true;
					new SearchTask().execute("");
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		favsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showProgress("", "carregando...");
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Each tap switches between favourites only and all codes.
						favsOnly = !favsOnly;
						applyFilter("", favsOnly);
						dismissProgress();
					}
				}, 50);
			}
		});

	}

	public void showDetail(final String id) {
		// The dialog opens at once with empty text, and the HTML is filled in by a posted
		// runnable.
		final Dialog dialog = new Dialog(this);

		dialog.setContentView(R.layout.custom);
		dialog.setTitle("");

		final TextView detail = (TextView) dialog.findViewById(R.id.html);

		detail.setText("");

		Button bF = (Button) dialog.findViewById(R.id.buttonF);
		bF.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();

		handler.post(new Runnable() {
			@Override
			public void run() {
				final String html = database.getCodeById(id);
				// Android N and later take an explicit mode; older versions use the one-argument
				// overload.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					detail.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
				} else {
					detail.setText(Html.fromHtml(html));
				}

				Button bC = (Button) dialog.findViewById(R.id.buttonC);
				// Wired only after the HTML has loaded, so sharing sends that text with "<br>"
				// turned into newlines.
				bC.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						shareCode(html.replaceAll("<br>", "\n"));
					}
				});

			}
		});

	}

	public void showLoading() {
		screenState = 3;
		setContentView(R.layout.loading);
	}

	public void showMenu() {

		// The null checks create the ads only once, so later calls just rebuild the menu screen.
		if (adView == null) {
			adView = new AdView(this);
			MobileAds.initialize(this,
					new OnInitializationCompleteListener() {
						@Override
						public void onInitializationComplete(InitializationStatus initializationStatus) {
							// Size and unit are set inside the init callback. adRequestBuilder is
							// assigned here and used for the reload in showList.
							adView.setAdSize(AdSize.SMART_BANNER);
							adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
							adRequestBuilder = new AdRequest.Builder();
							adView.loadAd(new AdRequest.Builder().build());

						}
					});
		}

		if (interstitialAd == null) {
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

			// Closing the interstitial leads to the menu, the same screen the non-ad branch of
			// ResetTask shows.
			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					showMenu();
				}
			});

			interstitialAd.loadAd(new AdRequest.Builder().build());
		}

		screenState = 1;
		setContentView(R.layout.menu);


		Button revokeButton = (Button) findViewById(R.id.revokeButton);
		revokeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				consentManager.showConsentDialog("REVOKE", "YES, Continue.", false);
			}
		});

		Button btStart = (Button) findViewById(R.id.btStart);
		btStart.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new ResetTask().execute("");
			}
		});

		Button btFechar = (Button) findViewById(R.id.btFechar);
		btFechar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button btSobre = (Button) findViewById(R.id.btSobre);
		btSobre.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				new AlertDialog.Builder(MainActivity.this)
						.setTitle("About")
						.setMessage(
								"Harmonized System Codes (HS Code 2017), search by code and keyword.")
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setNegativeButton(" OK ", null).show();
			}
		});
	}

	/**
	 * AsyncTask to wait for user stop typing and then filter the list
	 */
	private class SearchTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			searching = true;
			// Sleeps in 800 ms steps until 800 ms have passed since the last edit. For example,
			// with a task started at t=0 and a key at t=500, the check at t=800 finds a 300 ms
			// gap, sleeps to t=1600, and then exits.
			while ((System.currentTimeMillis() - lastKeystrokeTime) < 800) {
				try {
					Thread.sleep(800);
				} catch (InterruptedException e) {
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			favsOnly = false;
			// Runs on the main thread with the trimmed text and clears favsOnly, so a typed search
			// always covers all codes.
			applyFilter(searchField.getText().toString().trim(), false);
			searching = false;
		}
	}

	/**
	 * Apply search filter with given parameter
	 * 
	 * @param filterText text to search for, empty for all codes
	 * @param favsOnly whether to show only the favorites
	 */
	public void applyFilter(String filterText, boolean favsOnly) {

		// Clears and notifies first, so the list empties even when the new query finds nothing.
		// The favsOnly parameter hides the field of the same name.
		items.clear();
		adapter.notifyDataSetChanged();

		// Black by default; red marks favourites mode.
		favsButton.setTextColor(Color.BLACK);

		HsCode[] codes = null;

		if (favsOnly) {
			favsButton.setTextColor(Color.RED);
			codes = database.getFavorites();
		} else {

			if (filterText.length() > 0) {
				codes = database.searchCodes(filterText);
			} else {
				codes = database.getAllCodes();
			}
		}

		int n = codes != null ? codes.length : 0;
		if (n > 0) {
			for (int i = 0; i < n; i++) {
				items.add(codes[i]);
				adapter.notifyDataSetChanged();
			}
			// Scrolls back to the top only when there are results.
			listView.setSelection(0);
		}

	}

	@Override
	public void onBackPressed() {
		// Back on the menu finishes the activity, and back on the list returns to the menu through
		// ResetTask; on the loading screen back does nothing.
		if (screenState == 1)
			finish();
		else if (screenState == 2)
			new ResetTask().execute("");
	}

	/**
	 * Sub Class to reset the data or re-initialize the app
	 */
	class ResetTask extends AsyncTask<String, Void, String> {
		public int previousScreen = 1;

		// 1 activityMenu
		// 2 activityList
		// 3 loading
		public ResetTask() {
			// Captured in the constructor, before onPreExecute switches screenState to 3.
			this.previousScreen = screenState;
		}

		@Override
		protected String doInBackground(String... params) {

			try {
				// The 2 s sleep on the worker thread keeps the loading screen visible.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}

			// Closes the helper and drops the references so the next showList builds fresh ones.
			if (database != null) {
				database.close();
				database = null;
			}

			if (items != null) {
				items.clear();
				items = null;
				adapter = null;
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			showLoading();
		}

		@Override
		protected void onPostExecute(String result) {

			// Coming from the menu opens the list. Otherwise it returns to the menu, through the
			// interstitial only the first time and only if an ad has loaded.
			if (previousScreen == 1) {
				showList();
			} else {

				if (firstInterstitial && interstitialAd.isLoaded()) {
					firstInterstitial = false;
					interstitialAd.show();
				} else
					showMenu();

			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		System.gc();
		super.onDestroy();
		// Also finishes the activity.
		super.finish();
	}
}
