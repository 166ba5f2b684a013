/*
 * Hosts the app's settings screen: an activity holds one preference fragment that is built from
 * the settings XML and rebuilt whenever a hidden group of options is shown or some features are
 * turned off. The activity, the fragment and the static helpers share state held in static fields
 * that onCreate fills, so every helper needs onCreate to have run first. Numeric text fields are
 * clamped to min and max attributes read back from that XML. A storage choice moves the user's
 * files between two folders, and a cloud entry signs the user in or out and shows the account
 * name.
 */
package com.dortatix.drawmindmaps.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.dortatix.drawmindmaps.R;
import com.dortatix.drawmindmaps.Utils;
import com.dortatix.drawmindmaps.auxiliary.DBHelper;
import com.dortatix.drawmindmaps.auxiliary.HelpPage;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class SettingsActivity extends AppCompatActivity
		implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

	/**
	 * The default shared preferences, read by the static helpers and by the fragment's listeners.
	 */
	private static SharedPreferences prefs;
	/**
	 * The root screen from the most recent init; save_n_close compares against it to tell whether
	 * a nested screen is showing.
	 */
	private static PreferenceScreen mainScreen;
	/**
	 * Points at whichever fragment is live, so that the static helpers can reach its preferences.
	 */
	private static MyPreferenceFragment preferenceFragment;
	public static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";
	/**
	 * The current activity, used by static code for resources, dialogs and toasts.
	 */
	private static Activity context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A fresh fragment is made every time, but it is only attached when the fragment manager
		// holds none under the tag. After recreation the existing instance replaces it, so no
		// second copy is stacked.
		preferenceFragment = new MyPreferenceFragment();

		Fragment fr = getSupportFragmentManager().findFragmentByTag(MyPreferenceFragment.TAG);
		if (fr == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, preferenceFragment, MyPreferenceFragment.TAG)
					.commit();
		} else {
			preferenceFragment = (MyPreferenceFragment) fr;
		}
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState, @NonNull PersistableBundle persistentState) {
		super.onSaveInstanceState(outState, persistentState);
	}

	/**
	 * The back key and the up arrow both end in save_n_close, so a nested screen returns to the
	 * root before the activity closes.
	 */
	public void onBackPressed() {
		save_n_close();
	}

	@Override
	public boolean onSupportNavigateUp() {
		save_n_close();
		return true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
		// The first time a nested screen is opened, a warning must be acknowledged. Only the
		// positive button stores the flag and opens the screen; if the dialog is dismissed, the
		// current screen stays. Returning true in both branches stops the framework from
		// navigating by itself.
		if (!prefs.getBoolean("ExtendedFunctions", false)) {
			new AlertDialog.Builder(context)
				.setTitle(R.string.dlg_title_warning)
				.setMessage(R.string.dlg_extended_funcs)
				.setPositiveButton(R.string.dlg_btn_acknowledged, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("ExtendedFunctions", true).commit();
						caller.setPreferenceScreen(pref);
					}
				})
				.show();
		}
		else {
			caller.setPreferenceScreen(pref);
		}
		return true;
	}

	/**
	 * Updates the preference's summary to reflect the given value.
	 */
	public static void setGeneralPreferenceSummary(Preference preference, Object value) {
		// Calls toString on the value, so a null value cannot be passed here.
		String stringValue = value.toString();
		if (preference instanceof ListPreference) {
			setListPreferenceSummary(preference, stringValue);
		} else {
			preference.setSummary(stringValue);
		}
	}

	private static void setListPreferenceSummary(Preference preference, String value) {
		ListPreference lp = (ListPreference) preference;
		// Shows the entry label that matches the stored value, or clears the summary when the
		// value is not in the list.
		int i = lp.findIndexOfValue(value);
		preference.setSummary(i>=0 ? lp.getEntries()[i] : null);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			save_n_close();
		}
		return true;
	}

	@SuppressLint("ApplySharedPref")
	public void onRequestPermissionsResult(int req, String[] perms, int[] result) {
		// An empty or denied result shows the refusal dialog whatever the request code was.
		if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED) {
			switch (req) {
				// Request code 4 is the one the storage listener passes to checkWritePermission.
				// Once access is granted, the files are moved, StorageMemory is stored as "1" and
				// the screen is rebuilt so that its summary shows the new choice.
				case 4: {
					moveFromInternalToExternal();
					PreferenceManager.getDefaultSharedPreferences(getBaseContext())
							.edit().putString("StorageMemory", "1").commit();
					preferenceFragment.getPreferenceScreen().removeAll();
					preferenceFragment.init();
					break;
				}
			}
		} else {
			new AlertDialog.Builder(this)
					.setTitle(R.string.dlg_permission_request_title)
					.setMessage(R.string.dlg_permission_request_text2)
					.setPositiveButton(android.R.string.ok, null).create().show();
		}
	}

	private void restartActivity() {
		Intent intent = getIntent();
		finish();
		startActivity(intent);
	}

	private static void moveFromInternalToExternal() {
		moveFiles(new File(Utils.internal_dir), new File(Utils.external_dir));
	}

	private static void moveFromExternalToInternal() {
		moveFiles(new File(Utils.external_dir), new File(Utils.internal_dir));
	}

	/**
	 * Move files and directories, deleting the original
	 *
	 * @param src Source file or directory
	 * @param dst Destination
	 */
	private static void moveFiles(File src, File dst) {
		// A folder that was never made has nothing to move.
		if (!src.exists()) return;
		for (File s:src.listFiles()) {
			File d = new File(dst, s.getName());
			if (s.isDirectory()) {
				d.mkdirs();
				moveFiles(s, d);
			}
			else {
				// Normally the parent already exists from the recursive call, but the top level of
				// dst may not exist yet.
				if (!d.getParentFile().exists()) {
					d.getParentFile().mkdirs();
				}
				try {
					Utils.copyFileUsingStream(s, d);
				} catch (IOException e) {
					e.printStackTrace();
					continue;
				}
			}
			s.delete();
		}
	}

	/**
	 * Reads the 'min' and 'max' attributes of an EditTextPreference from the settings XML
	 */
	static float[] getExtremums(String key) {
		XmlResourceParser parser = null;
		float min = 0;
		float max = 0;
		try {
			parser = context.getResources().getXml(R.xml.settings);
			// The parser starts before the document, so one next() moves it to the first real
			// event before the loop.
			parser.next();
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// The key is read from the android namespace, while min and max are read with no
				// namespace, as plain attributes.
				if (eventType == XmlPullParser.START_TAG && parser.getName().equals("EditTextPreference")) {
					String key2 = parser.getAttributeValue(SettingsActivity.ANDROID_NAMESPACE, "key");
					if (key2 != null && key2.equals(key)) {
						min = Utils.StrToFloat(parser.getAttributeValue(null, "min"), 0);
						max = Utils.StrToFloat(parser.getAttributeValue(null, "max"), 0);
						break;
					}
				}
				eventType = parser.next();
			}
		}
		catch (Throwable t) {}
		finally {
			if (parser != null) parser.close();
		}
		return new float[]{min, max};
	}

	private static String getETAttribute(String key, String attribute) {
		return getAttribute("EditTextPreference", key, "http://schemas.android.com/apk/res/android", attribute, R.xml.settings);
	}

	/**
	 * Get value of and attribute of a specific XML object
	 *
	 * @param xmlObjectName Type of XML object
	 * @param keyValue Value of 'key' attribute of XML object
	 * @param keyAttribute Name of attribute that should be checked (eg. inputType, numeric)
	 * @return Value of attribute as String
	 */
	static String getAttribute(String xmlObjectName, String keyValue, String nameSpace, String keyAttribute, int resId) {
		XmlResourceParser parser = null;
		try {
			parser = context.getResources().getXml(resId);
			parser.next();
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG && parser.getName().equals(xmlObjectName)) {
					String key = parser.getAttributeValue(SettingsActivity.ANDROID_NAMESPACE, "key");
					if (key != null && key.equals(keyValue)) {
						String attrValue = parser.getAttributeValue(nameSpace, keyAttribute);
						if (attrValue != null) {
							return attrValue;
						}
						else {
							return "";
						}
					}
				}
				eventType = parser.next();
			}
		}
		catch (Throwable t) {}
		finally {
			if (parser != null) parser.close();
		}
		return "";
	}

	private void save_n_close() {
		// While a nested screen is shown, back only returns to the root screen saved by init. The
		// activity finishes with RESULT_OK only from the root.
		if (preferenceFragment != null &&
				preferenceFragment.getPreferenceManager() != null &&
				preferenceFragment.getPreferenceScreen() != mainScreen) {
			preferenceFragment.setPreferenceScreen(mainScreen);
			return;
		}
		Intent intent = new Intent();
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	public static class MyPreferenceFragment extends PreferenceFragmentCompat {

		public static final String TAG = "MyPreferenceFragmentTAG";
		/**
		 * Counts taps on the About entry while the debug options are hidden; init resets it.
		 */
		private int aboutClickCount;

		public MyPreferenceFragment() {
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			this.init();
		}

		/**
		 * Builds the screen from scratch and may be called again after removeAll to reflect
		 * changed flags. Each call replaces mainScreen and sets up every listener again.
		 */
		public void init() {
			setPreferencesFromResource(R.xml.settings, null);
			aboutClickCount = 0;

			mainScreen = getPreferenceScreen();

			String[] prefs2bind = {
					"CircleRadius", "ConnectionWidth", "DrawMapRatio", "DrawingAreaRatio", "ColorPicker", "NumberPens",
					"ColumnsInToolbar", "PenSize", "EraserSize", "StorageMemory", "DebugInfo2",
					"UndoManagerVectorSketchLimit", "BackgroundPattern", "LastMaps2Display", "PenButtonFunction1",
					"PenButtonFunction2", "NumberShapes"
			};
			for (String s : prefs2bind) {
				// findPreference returns null for keys that are not on the screen, and the bind
				// method ignores those.
				bindPreferenceSummaryToValue(findPreference(s));
			}

			// Unless the debug flag is set, these entries are taken out of their categories. This
			// is why later code checks StorageMemory and CloudSync for null.
			if (!prefs.getBoolean("ShowDebugSettings", false)) {
				((PreferenceCategory) findPreference("Experimental")).removePreference(findPreference("DebugInfo2"));
				((PreferenceCategory) findPreference("Experimental")).removePreference(findPreference("SourceDB"));
				((PreferenceCategory) findPreference("Advanced")).removePreference(findPreference("StorageMemory"));
				((PreferenceCategory) findPreference("New")).removePreference(findPreference("CloudSync"));
				((PreferenceCategory) findPreference("New")).removePreference(findPreference("AutoSyncInterval"));
				((PreferenceCategory) findPreference("Functions")).removePreference(findPreference("CompleteTopics"));
				((PreferenceCategory) findPreference("Functions")).removePreference(findPreference("ExperimentalSVG"));
			}

			String version;
			try {
				PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				version = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				// Falls back to a fixed version label when the package cannot be found.
				version = "1.0";
			}

			Preference p = findPreference("About");
			p.setSummary(getResources().getText(R.string.sttg_about_str2).toString() + "\n" +
			getResources().getText(R.string.sttg_about_str1).toString() + " " + version);
			// Taps 6 to 9 show the running count. The tenth tap also shows it, then resets the
			// counter, turns on the debug options and rebuilds the screen so they appear. Once the
			// flag is set, taps do nothing.
			p.setOnPreferenceClickListener(preference -> {
				if (!prefs.getBoolean("ShowDebugSettings", false)) {
					aboutClickCount++;
					if (aboutClickCount > 5) {
						Toast.makeText(context, String.format(Utils.LCLFMT, "%d", aboutClickCount), Toast.LENGTH_SHORT).show();
					}
					if (aboutClickCount >= 10) {
						aboutClickCount = 0;
						prefs.edit().putBoolean("ShowDebugSettings", true).commit();
						getPreferenceScreen().removeAll();
						init();
					}
				}
				return true;
			});

			Preference helpLink = findPreference("Help");
			helpLink.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(context, HelpPage.class);
					startActivityForResult(intent, 0);
					return true;
				}
			});

			Preference marketLink = findPreference("MarketLink");
			marketLink.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Utils.openMarketLink(context);
					return true;
				}
			});

			Preference feedbackLink = findPreference("Feedback");
			feedbackLink.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Utils.openFeedbackLink(context);
					return true;
				}
			});

			Preference websiteLink = findPreference("Website");
			websiteLink.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Utils.openWebsiteLink(context);
					return true;
				}
			});

			Preference cloudSync = findPreference("CloudSync");
			if (cloudSync != null) cloudSync.setOnPreferenceClickListener(MyPreferenceFragment::onCloudSyncClick);

			ListPreference colorPickerPreference = (ListPreference) findPreference("ColorPicker");
			List<CharSequence> colorEntries = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.colorpicker)));
			// The last item is dropped from both the labels and the values, so the two lists stay
			// aligned index by index.
			colorEntries.remove(colorEntries.size() - 1);
			colorPickerPreference.setEntries(colorEntries.toArray(new CharSequence[0]));
			List<CharSequence> colorAlias = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.colorpickerAlias)));
			colorAlias.remove(colorAlias.size() - 1);
			colorPickerPreference.setEntryValues(colorAlias.toArray(new CharSequence[0]));

			findPreference("ExtendedFunctions2").setOnPreferenceClickListener(
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							new AlertDialog.Builder(context)
									.setTitle(R.string.dlg_title_warning)
									.setMessage("You are about to turn off the extended functions.")
									.setPositiveButton("Turn off", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											// Clears the master flag together with each feature
											// flag it gates. The screen is then rebuilt, so that
											// opening a nested screen shows the warning again.
											prefs.edit()
													.putBoolean("ExtendedFunctions", false)
													.putBoolean("FunctionStar", false)
													.putBoolean("FunctionQuickOpen", false)
													.putBoolean("FunctionColorMindmap", false)
													.putBoolean("FunctionShapes", false)
													.putBoolean("CompleteTopics", false)
													.putBoolean("ExperimentalSVG", false)
													.commit();
											getPreferenceScreen().removeAll();
											init();
										}
									})
									.setNegativeButton("Keep on", null)
									.create().show();
							return true;
						}
					}
			);

			Preference storageMemoryPref = findPreference("StorageMemory");
			if (storageMemoryPref != null) {
				storageMemoryPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object value) {
						String stringValue = (String) value;
						// Choosing "1" needs write access first. If checkWritePermission returns
						// false, the change is rejected here, and onRequestPermissionsResult later
						// stores "1" and rebuilds the screen once access is granted. Any other
						// value moves the files back at once and accepts the change.
						if (stringValue.equals("1")) {
							boolean success = Utils.checkWritePermission(context, 4,
									new Utils.PerformAction() {
										@Override
										public void action() {
											moveFromInternalToExternal();
										}
									}
							);
							if (success) {
								setListPreferenceSummary(preference, stringValue);
							}
							return success;
						} else {
							moveFromExternalToInternal();
							setListPreferenceSummary(preference, stringValue);
							return true;
						}
					}
				});
			}
		}

		/**
		 * Matches the click-listener signature, so it can be passed as a method reference;
		 * returning true marks the click as handled.
		 */
		private static boolean onCloudSyncClick(Preference preference) {
			silentSignInGoogleDrive(context);
			return true;
		}

		/**
		 * A preference value change listener that updates the preference's summary
		 * to reflect its new value.
		 */
		private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {
				setGeneralPreferenceSummary(preference, value);
				return true;
			}
		};

		/**
		 * Binds a preference's summary to its value. More specifically, when the
		 * preference's value is changed, its summary (line of text below the
		 * preference title) is updated to reflect the value. The summary is also
		 * immediately updated upon calling this method. The exact display format is
		 * dependent on the type of preference.
		 */
		private static void bindPreferenceSummaryToValue(Preference preference) {
			if (preference == null) {
				return;
			}
			// Set the listener to watch for value changes.
			preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					if (preference instanceof EditTextPreference) {
						EditTextPreference p = (EditTextPreference) preference;

						// If value is numeric, check if it is within valid limits
						boolean is_float = getETAttribute(p.getKey(), "inputType").equals("0x2002");
						boolean is_int = getETAttribute(p.getKey(), "numeric").equals("0x1");
						if (is_float || is_int) {
							float[] values = getExtremums(preference.getKey());
							float min = values[0];
							float max = values[1];
							// Clamping only happens when both bounds are non-zero and min is below
							// max. A field with a bound of 0, or with no bounds, accepts any
							// number.
							if (min != 0 && max != 0) {
								if (min < max) {
									// Text that cannot be parsed becomes 0, which is then clamped
									// up to min when min is positive.
									float val = Utils.StrToFloat((String) value, 0);
									boolean gotScrewed = false;
									if (val < min) {
										value = min;
										gotScrewed = true;
										Toast.makeText(context, R.string.toast_error_value_low, Toast.LENGTH_LONG).show();
									}
									if (max < val) {
										value = max;
										gotScrewed = true;
										Toast.makeText(context, R.string.toast_error_value_high, Toast.LENGTH_LONG).show();
									}
									// For example, with min 1, max 10, an integer field and input
									// "15": val is 15, above max, so value becomes 10f. The string
									// "10" is written to the preferences, the field and the
									// summary, and false is returned so that the framework does
									// not save "15".
									if (gotScrewed) {
										String stringValue;
										if (is_float) {
											stringValue = Float.toString((float) value);
										}
										else {
											// Integer fields store the clamped bound rounded, for
											// example 2.6 becomes "3".
											stringValue = Integer.toString(Math.round((float) value));
										}
										prefs.edit().putString(preference.getKey(), stringValue).apply();
										p.setText(stringValue);
										setGeneralPreferenceSummary(preference, stringValue);
										return false;
									}
								}
							}
						}
					}
					// Values in range, and non-numeric fields, are accepted unchanged, with the
					// summary updated to match.
					setGeneralPreferenceSummary(preference, value);
					return true;
				}
			});
			// Trigger the listener immediately with the preference's current value.
			setGeneralPreferenceSummary(preference,
					PreferenceManager.getDefaultSharedPreferences(preference.getContext())
							.getString(preference.getKey(), ""));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Back from the sign-in, the token it left is taken up and the account shown.
		DBHelper.silentConnect(this);
		// Refreshes the cloud entry each time the screen comes back to the front.
		fillCloudSyncSummary();
	}

	private static void silentSignInGoogleDrive(Activity activity) {
		// Results 1 and 3 both offer to sign out, result 2 starts an interactive sign-in, and any
		// other result does nothing.
		switch ( DBHelper.check() ) {
			case 1:
			case 3: {
				new AlertDialog.Builder(activity)
						.setTitle("Question")
						.setMessage("You are connected.\nWould you like to sign out?")
						.setPositiveButton("Sign out", (dialog, which) -> {
									// The summary is refetched after signing out, so it shows the
									// new account state.
									DBHelper.signOut(context);
									fillCloudSyncSummary();
								}
						)
						.setNegativeButton("Cancel", null)
						.show();
				break;
			}
			case 2: {
				Toast.makeText(activity, "You are not signed in to the cloud.\nStarting interactive sign in.", Toast.LENGTH_LONG).show();
				DBHelper.interactiveSignIn(activity);
				break;
			}
		}
	}

	@SuppressLint("CheckResult")
	private static void fillCloudSyncSummary() {
		// Expects preferenceFragment to have been set by onCreate. The cloud entry is absent
		// unless the debug options are shown, and in that case nothing is fetched.
		Preference cloudSync = preferenceFragment.findPreference("CloudSync");
		if (cloudSync != null) {
			// The name is fetched on the IO scheduler and set as the summary on the main thread.
			// Errors are ignored, which leaves the previous summary in place.
			DBHelper.getAccountName()
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(cloudSync::setSummary, throwable -> {
					});
		}
	}



}
