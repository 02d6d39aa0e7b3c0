/*
 * Runs the app's single fragment container. It sets up ads and the lock state in onCreate, then
 * requestPermissions gates initMainFragment, which starts the recorder service, places a .nomedia
 * marker in the record folder and shows either the pass-code screen or MainFragment. The public
 * static appState moves between pending, shown and unlocked across onCreate, initMainFragment,
 * onResume and onStop; when it is pending, the pass-code screen is pushed. Fragments call
 * startSelection, setSelectionCount, setSelectedPosition and finishSelection to drive a contextual
 * action mode, whose callback uses selectedPosition to find the list fragment it acts on.
 * onActivityResult passes results for a few request codes to the detail fragment or action sheet.
 */
package com.dallavan.callrecorder;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dallavan.callrecorder.fragments.ActionBottomSheet;
import com.dallavan.callrecorder.fragments.BaseDialogFragment;
import com.dallavan.callrecorder.fragments.CallDetailFragment;
import com.dallavan.callrecorder.fragments.CallHistoryFragment;
import com.dallavan.callrecorder.fragments.CallListFragment;
import com.dallavan.callrecorder.fragments.MainFragment;
import com.dallavan.callrecorder.fragments.PassCodeFragment;
import com.dallavan.callrecorder.helpers.AppUtils;
import com.dallavan.callrecorder.helpers.Logger;
import com.dallavan.callrecorder.service.CallRecorderService;
import com.dallavan.core.AdCloseListener;
import com.dallavan.core.AdManager;
import com.dallavan.core.DialogHelper;
import com.dallavan.core.InterstitialAd;
import com.dallavan.ringdroid.RingtoneEditorFragment;
import com.bstech.recorder.auto.callrecorder.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.File;
import java.util.List;

public class MainActivity extends AppCompatActivity {

	/**
	 * Values of appState. PENDING means the pass-code screen must be pushed at the next chance,
	 * SHOWN means it has been pushed, and UNLOCKED means the lock preference was off at creation.
	 */
	public static final int STATE_PASSWORD_PENDING = 16;
	public static final int STATE_PASSWORD_SHOWN = 17;
	public static final int STATE_DEFAULT = 18;
	public static final int STATE_UNLOCKED = 19;

	/**
	 * True between onResume and onStop; static, so it is readable without an instance.
	 */
	public static boolean resumed;
	public static int appState = STATE_DEFAULT;
	/**
	 * Set true by initMainFragment; nothing in this class sets it back.
	 */
	public static boolean mainShown = true;

	private ActionMode actionMode;
	private AlertDialog dialog;
	private ActionModeCallback actionModeCallback;
	/**
	 * Page index of the list the action mode works on; the callback and confirmDelete pass it to
	 * MainFragment.getPageFragment.
	 */
	private int selectedPosition;
	/**
	 * True when initMainFragment added the pass-code screen in place of the main screen, so
	 * onPasswordSubmitted must install MainFragment; onResume sets it false because there the pass
	 * code covers a screen already present.
	 */
	private boolean returnToMain;

	private InterstitialAd interstitialAd;
	private AdManager adManager;

	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The status bar colour API exists only from Lollipop; a transparent bar lets the window
		// background drawable show beneath it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();

			Drawable background = getResources().getDrawable(R.drawable.background);

			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(android.R.color.transparent));
			window.setBackgroundDrawable(background);
		}

		// Closing this non-cancelable interstitial finishes the activity; it is only shown through
		// showInterstitialAd.
		interstitialAd = new InterstitialAd.InterstitialAdBuilder(this,
				getString(R.string.ad_native_advanced_id),
				new AdCloseListener() {
					@Override
					public void onAdClosed() {
						MainActivity.this.finish();
					}
				}).setCancelable(false).build();

		// The full-screen ad is loaded up front so refreshAd can show it later without waiting for
		// a load.
		adManager = AdManager.with(this).setAdUnitId(getResources().getString(R.string.admob_full_ad_id)).setDebug(false);
		adManager.load();

		prefs = AppUtils.getPreferences(MainActivity.this);
		// initMainFragment branches on appState, so the state must be set here, before
		// requestPermissions can reach it.
		if (prefs.getBoolean("enable_app_lock", false)) {
			appState = STATE_PASSWORD_PENDING;
		} else {
			appState = STATE_UNLOCKED;
		}

		requestPermissions();
	}

	/**
	 * Shows the full-screen ad loaded in onCreate; it does nothing if adManager has not been built
	 * yet.
	 */
	public void refreshAd() {

		if (adManager != null) {
			adManager.show();
		}
	}

	/**
	 * All six permissions must be granted. If they already are, the fragment is committed at once;
	 * otherwise it waits for the asynchronous Dexter callback, which passes true so the commit may
	 * run after the state has been saved.
	 */
	private void requestPermissions() {
		String[] permission = new String[]{Manifest.permission.RECORD_AUDIO,
				Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.CALL_PHONE,
				Manifest.permission.READ_CONTACTS,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE};

		if (hasPermissions(permission)) {
			initMainFragment(false);
		} else {
			Dexter.withActivity(MainActivity.this)
					.withPermissions(permission)
					.withListener(new MultiplePermissionsListener() {
						@Override
						public void onPermissionsChecked(MultiplePermissionsReport report) {
							if (report.areAllPermissionsGranted()) {
								initMainFragment(true);
							} else {
								showPermissionDenied();
							}
						}

						@Override
						public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions,
						                                               PermissionToken token) {
							// Continuing the request shows the system prompt straight away,
							// without any custom rationale screen.
							token.continuePermissionRequest();
						}
					}).check();
		}
	}

	private void showPermissionDenied() {
		// Any click on the dialog's button finishes the activity.
		DialogHelper.showPermissionDialog(this, 5, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				MainActivity.this.finish();
			}
		});
	}

	/**
	 * Below API 23, permissions are granted at install, so the runtime check is skipped. The loop
	 * returns true only if every entry is granted; an empty array gives true.
	 */
	private boolean hasPermissions(String... permission) {
		if (Build.VERSION.SDK_INT < 23) {
			return true;
		}

		boolean hasPermissions = true;
		for (String p : permission) {
			hasPermissions = hasPermissions && ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED;
		}
		return hasPermissions;
	}

	private void initMainFragment(boolean allowCommitStateLoss) {

		// The recording service starts only when enable_record is set; the default here is false,
		// but MyApplication writes true on first launch.
		if (prefs.getBoolean("enable_record", false)) {

			Intent recorderService = new Intent(MainActivity.this, CallRecorderService.class);
			startService(recorderService);
		}

		// create .nomedia if need
		String recordFolder = AppUtils.getRecordFolder(this);
		// A .nomedia file tells media scanners to skip the folder, so recordings stay out of
		// gallery and music apps.
		File noMedia = new File(recordFolder, ".nomedia");
		if (!noMedia.exists()) {
			try {

				String uriTree = MyApplication.getUriTree();
				// When a uri_tree preference is stored, the folder is written through the Storage
				// Access Framework tree URI; otherwise a plain file is created. Any failure is
				// logged and ignored, so startup goes on.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && uriTree != null) {
					Uri treeUri = Uri.parse(uriTree);
					DocumentFile pickedDir = DocumentFile.fromTreeUri(this, treeUri);
					pickedDir.createFile("*", ".nomedia");
				} else {
					new File(recordFolder, ".nomedia").createNewFile();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Logger.error("Exception: " + ex.toString());
			}
		}

		loadBannerAd();

		actionModeCallback = new ActionModeCallback();

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// The pass-code screen is added on the back stack over the empty container, and the state
		// moves to SHOWN so that a later onResume does not push a second copy.
		if (appState == STATE_PASSWORD_PENDING) {
			transaction = transaction.add(R.id.main_layout, PassCodeFragment.newInstance(PassCodeFragment.ACTION_ENTER_PASSWORD, null))
					.addToBackStack(null);

			returnToMain = true;
			appState = STATE_PASSWORD_SHOWN;

		} else {
			transaction = transaction.replace(R.id.main_layout, MainFragment.newInstance());
		}
		// The permission-callback path passes true, because it may run after the activity state
		// has been saved, where a plain commit would throw.
		if (allowCommitStateLoss) {
			transaction.commitAllowingStateLoss();
		} else {
			transaction.commit();
		}

		mainShown = true;

	}

	private void loadBannerAd() {

		// The banner is hidden when loading fails and made visible in the a() override.
		final AdView adView = findViewById(R.id.adView);

		adView.setAdListener(new AdListener() {

			@Override
			public void onAdFailedToLoad(int i) {
				super.onAdFailedToLoad(i);
				adView.setVisibility(View.GONE);
			}

			@Override
			public void a() {
				super.a();
				adView.setVisibility(View.VISIBLE);
			}
		});
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;

		// The pass-code screen goes on the back stack over whatever is shown. returnToMain is
		// false, so submitting the code only pops it.
		if (appState == STATE_PASSWORD_PENDING) {
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.main_layout,
							PassCodeFragment.newInstance(PassCodeFragment.ACTION_ENTER_PASSWORD, null))
					.addToBackStack(null)
					.commit();
			returnToMain = false;
			appState = STATE_PASSWORD_SHOWN;

		}
	}

	/**
	 * Pops the pass-code screen; if initMainFragment added it in place of the main screen,
	 * MainFragment is installed now.
	 */
	public void onPasswordSubmitted() {
		getSupportFragmentManager().popBackStack();

		if (returnToMain) {
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.main_layout, MainFragment.newInstance())
					.commit();

		}
	}

	@Override
	protected void onPause() {
		// With the app lock enabled, a running selection mode and any open dialog are closed when
		// the activity pauses.
		if (AppUtils.getPreferences(MainActivity.this).getBoolean("enable_app_lock", false) && actionMode != null) {
			actionMode.finish();
		}

		if (AppUtils.getPreferences(MainActivity.this).getBoolean("enable_app_lock", false) && (dialog != null && dialog.isShowing())) {
			dialog.dismiss();
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		resumed = false;

		// Any state other than UNLOCKED or SHOWN becomes PENDING, so the next onResume pushes the
		// pass-code screen.
		if (appState != STATE_UNLOCKED && appState != STATE_PASSWORD_SHOWN) {
			appState = STATE_PASSWORD_PENDING;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The container fragment and the tagged action sheet may each be present; each receives
		// the result only if it exists and has the matching type.
		Fragment actionSheet = getSupportFragmentManager().findFragmentByTag(ActionBottomSheet.TAG);
		Fragment detailFragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);

		// An OK result for 199 or 197 calls connectDrive, and an OK result for 198 hands the
		// intent to handleDriveResponse. Code 5 repeats the permission request whatever the
		// result.
		if ((requestCode == 199 ||
				requestCode == 197) && resultCode == Activity.RESULT_OK) {

			if(detailFragment instanceof CallDetailFragment) {
				((CallDetailFragment) detailFragment).connectDrive();
			}

			if(actionSheet instanceof ActionBottomSheet) {
				((ActionBottomSheet) actionSheet).connectDrive();
			}

		} else if (requestCode == 198 && resultCode == Activity.RESULT_OK) {

			if(detailFragment instanceof CallDetailFragment) {
				((CallDetailFragment) detailFragment).handleDriveResponse(data);
			}

			if(actionSheet instanceof ActionBottomSheet) {
				((ActionBottomSheet) actionSheet).handleDriveResponse(data);
			}

		} else if (requestCode == 5) {
			requestPermissions();
		}
	}

	public void showInterstitialAd() {
		interstitialAd.show();
	}

	@Override
	public void onBackPressed() {
		// Only these two fragment types react to the back press; with any other fragment in the
		// container, nothing happens, since super is not called.
		Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);
		if(currentFragment instanceof BaseDialogFragment) {
			((BaseDialogFragment) currentFragment).goBack();
		} else if(currentFragment instanceof RingtoneEditorFragment) {
			getSupportFragmentManager().popBackStack();
		}

	}

	/**
	 * Starts the mode only once and locks the drawer closed while selecting; onDestroyActionMode
	 * unlocks it.
	 */
	public void startSelection() {
		if (actionMode == null) {
			actionMode = startSupportActionMode(actionModeCallback);
			Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);
			if (mainFragment instanceof MainFragment) {
				((MainFragment) mainFragment).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			}
		}
	}

	/**
	 * A count of 0 ends the mode; otherwise the title shows the count, e.g. 3 becomes "3", and the
	 * menu is invalidated.
	 */
	public void setSelectionCount(int count) {
		if (actionMode == null) {
			return;
		}

		if (count == 0) {
			actionMode.finish();
		} else {
			actionMode.setTitle(String.valueOf(count));
			actionMode.invalidate();
		}
	}

	/**
	 * Finishing first lets the callback clear the selection on the page at the old index before
	 * selectedPosition changes.
	 */
	public void setSelectedPosition(int position) {
		if (actionMode != null) {
			actionMode.finish();
		}
		selectedPosition = position;
	}

	public void finishSelection() {
		if (actionMode != null) {
			actionMode.finish();
		}
	}

	/**
	 * On OK, deletes the selected items from the list page at selectedPosition or from
	 * CallHistoryFragment, then ends the action mode; Cancel does nothing.
	 */
	public void confirmDelete() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
		builder.setTitle(R.string.action_delete)
				.setMessage(R.string.confirm_delete_record)
				.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);

						if (mainFragment instanceof MainFragment) {
							CallListFragment pageFragment = ((MainFragment) mainFragment).getPageFragment(selectedPosition);
							if (pageFragment != null) {
								pageFragment.deleteSelected();
							}
						} else if (mainFragment instanceof CallHistoryFragment) {
							((CallHistoryFragment) mainFragment).deleteSelected();
						}

						actionMode.finish();
					}
				})
				.setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

					}
				});

		showDialog(builder);

	}

	/**
	 * The dialog is kept in a field so onPause can dismiss it when the app lock is enabled.
	 */
	private void showDialog(AlertDialog.Builder builder) {

		dialog = builder.create();
		if (dialog.getWindow() != null) {
			dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		}
		dialog.show();
	}

	private class ActionModeCallback implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.menu_action_mode, menu);

			// Refreshing is disabled while items are selected; onDestroyActionMode turns it back
			// on.
			Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);

			if (mainFragment instanceof MainFragment) {
				CallListFragment pageFragment = ((MainFragment) mainFragment).getPageFragment(selectedPosition);
				if (pageFragment != null) {
					pageFragment.setRefreshEnabled(false);
				}
			} else if (mainFragment instanceof CallHistoryFragment) {
				((CallHistoryFragment) mainFragment).setRefreshEnabled(false);
			}

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports that the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {

				case R.id.action_delete:

					confirmDelete();

					return true;

				// When toggleSelectAll returns false, the action mode is ended.
				case R.id.action_select_all: {

					Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);

					if (mainFragment instanceof MainFragment) {
						CallListFragment pageFragment = ((MainFragment) mainFragment).getPageFragment(selectedPosition);
						if (pageFragment != null) {
							if (!pageFragment.toggleSelectAll()) {
								actionMode.finish();
							}
						}
					} else if (mainFragment instanceof CallHistoryFragment) {
						if (!((CallHistoryFragment) mainFragment).toggleSelectAll()) {
							actionMode.finish();
						}
					}


					return true;
				}
			}

			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// The field is cleared first, so startSelection can begin a new mode afterwards.
			actionMode = null;

			Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);

			if (mainFragment instanceof MainFragment) {
				CallListFragment pageFragment = ((MainFragment) mainFragment).getPageFragment(selectedPosition);
				if (pageFragment != null) {
					pageFragment.setRefreshEnabled(true);
					pageFragment.clearSelection();
				}

				((MainFragment) mainFragment).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			} else if (mainFragment instanceof CallHistoryFragment) {

				((CallHistoryFragment) mainFragment).setRefreshEnabled(true);
				((CallHistoryFragment) mainFragment).clearSelection();
			}
		}
	}
}
