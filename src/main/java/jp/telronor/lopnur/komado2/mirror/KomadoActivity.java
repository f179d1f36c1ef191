/*
 * Runs the main screen of a client that shows a remote host's screen: it lists hosts found by the
 * projector's SenderSeeker and connects to one picked from the list, typed as an address, or
 * chosen from history. Frames then appear on a GLSurfaceView. Projector callbacks arrive through a
 * ProjectorListener and post their UI work to handlerCommunication, which switches among the
 * selection, connected, charging and no-signal panels. TryalRunner limits connections until a
 * billing purchase of "no_time_restriction" sets isNoTimeLimit. onResume starts the projector and
 * onPause stops it, and the connecting address, password hash and trial state survive recreation
 * through the instance bundle. When the built-in expiry check fails in onCreate, only an expiry
 * layout is shown and the lifecycle methods return early on isExpire.
 */
package jp.telronor.lopnur.komado2.mirror;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import jp.telronor.lopnur.common.app.AclAboutBox;
import jp.telronor.lopnur.common.net.CloseCause;
import jp.telronor.lopnur.common.net.NetworkDetector;
import jp.telronor.lopnur.komado2.mirror.billing.BillingConstants;
import jp.telronor.lopnur.komado2.mirror.billing.BillingManager;
import jp.telronor.lopnur.komado2.mirror.communication.Communication;
import jp.telronor.lopnur.komado2.mirror.communication.HostInformation;
import jp.telronor.lopnur.komado2.mirror.communication.HostInformationHeader;
import jp.telronor.lopnur.komado2.mirror.communication.RequestMaker;
import jp.telronor.lopnur.komado2.mirror.communication.SenderSeeker;
import jp.telronor.lopnur.komado2.mirror.communication.SenderSeekerCallback;
import jp.telronor.lopnur.komado2.mirror.communication.TouchInformation;
import jp.telronor.lopnur.komado2.mirror.communication.TouchStatus;

public class KomadoActivity extends AppCompatActivity implements
		ProgressFragmentDialog.Listener,
		InputPasswordDialog.Listener,
		AppCloseSelectionDialogFragment.Listener,
		IPHistoryDialogFragment.Listener
{
	/**
	 * Stored values of the orientation preference; applyPreference maps Landscape and Portrait to
	 * sensor orientations, and any other string, including Auto, to full sensor.
	 */
	private static final String ORIENTATION_AUTO = "Auto";
	private static final String ORIENTATION_LANDSCAPE = "Landscape";
	private static final String ORIENTATION_PORTRAIT = "Portrait";
	/**
	 * Touch modes stored under SETTINGS_TOUCH_MODE: TOUCH_PC passes touches through, TOUCH_OWN is
	 * the default used whenever nothing is stored.
	 */
	public static final int TOUCH_PC = 1;
	public static final int TOUCH_OWN = 2;
	/**
	 * Quality levels stored under SETTINGS_QUALITY_LEVEL; qualityLevelToRate turns them into the
	 * rate handed to the projector, and onChoseMenu clamps any value into the range 1 to 3.
	 */
	public static final int QUALITY_HIGH = 1;
	public static final int QUALITY_BALANCED = 2;
	public static final int QUALITY_SPEEDY = 3;
	/**
	 * Milliseconds the back key must be held before onKeyDown opens the close-selection dialog.
	 */
	private static final long INFO_EXIT_MENU_EXPIRE_TIME = 3000;
	private static final String SETTINGS_MY_UUID = "MY_UUID";
	public static final String SETTINGS_VERSION_CODE = "SETTINGS_VERSION_CODE";
	private static final String SETTINGS_PASS_HASH = "PASS_HASH";
	private static final String SETTINGS_FAR_IP = "FAR_IP";
	public static final String IS_CONNECTION_IP = "IS_CONNECTION_IP";
	private static final String SETTINGS_PRODCUT_KEY = "CUSTOMER_PID";
	public static final String IS_VIA_USB = "IS_VIA_USB";

	/**
	 * Request code for KomadoPreferenceActivity; onActivityResult reapplies preferences when a
	 * result arrives with this code.
	 */
	private static final int PREFERENCE = 2;

	private static final boolean DEFAULT_IN_APP_BULLING_DEBUG = true;
	private static final String DEFAULT_SKU_NO_TIMELIMIT = "android.test.purchased";

	public static final String SETTINGS_TOUCH_MODE = "SETTINGS_TOUCH_MODE";

	public static final String SETTINGS_QUALITY_LEVEL = "SETTINGS_QUALITY_LEVEL";

	public static final String SETTINGS_AUTO_CONNECTION_UUID = "SETTINGS_AUTO_CONNECTION_UUID";

	public static final String SETTINGS_DISPLAY_VER_INFO = "SETTINGS_DISPLAY_VER_INFO";

	public static final String SETTINGS_REMEMBER_PASSWORD_CHECK = "REMEMBER_PASSWORD_CHECK";

	private static final String INSTANCE_STATE_NO_TIMELIMIT = "IN_APP_NO_TIME_LIMIT";
	public static final String SETTINGS_CONNECTION_HOSTORY = "SETTINGS_CONNECTION_HOSTORY";

	private static final int PURCHASE_REQ_CODE = 1001;
	/**
	 * Parsed in place of a missing auto-connection UUID or a null host UUID, so UUID comparisons
	 * never see null.
	 */
	public static final String EMPTY_UUID_STRING = "00000000-0000-0000-0000-000000000000";


	/**
	 * Trial timer and its progress bar; cleared before each new connection and told about
	 * purchases through setIsNotTimeLimit.
	 */
	private TryalRunner tryalRunner;


	private HostsAdapter hostsAdapter;
	private GLSurfaceView glKomadoView;
	private View connectionPanel;
	private View chargingPanel;
	private View purchasePanel;
	private View nosignalPanel;
	private TextView frameRateView;
	private Button buttonConnectToIP;

	private NetworkDetector networkDetector;
	private Projector projector;
	/**
	 * Address of the connection in progress or in use; it moves to nosignalRemoteAddress while
	 * frames stop and back when they resume, and onPause copies it into resumeRemoteAddress.
	 */
	private InetAddress connectingRemoteAddress;
	private PasswordManager passwordManager;
	/**
	 * Password hash used for the current host; kept across recreation in the bundle, set to null
	 * for USB connections and user disconnects, and stored by passwordManager on the first frame
	 * when remembering is on.
	 */
	private byte[] connectedHashAuth;
	/**
	 * True when the hash in connectedHashAuth came from the dialog with "remember" ticked, from
	 * restored state, or from passwordManager; on the first frame it decides between storing and
	 * removing the saved hash.
	 */
	private boolean isRememberPassword = false;
	/**
	 * Address to reconnect to after recreation; set in onPause, saved in the bundle, restored by
	 * resumeState and consumed once by the global layout listener.
	 */
	private InetAddress resumeRemoteAddress;
	/**
	 * olderVerNotifiedFlag mirrors the version-up notification preference; olderVerDisplaiedFlag
	 * keeps that toast to once per activity and survives recreation in the bundle.
	 */
	private boolean olderVerNotifiedFlag = false;
	private boolean olderVerDisplaiedFlag = false;
	private FullScreenManager fullScreenManager;
	private boolean isNoTimeLimit = false;
	private boolean isWaitingPurchase = false;
	private View emptyListNotAvailable;
	private View emptyListNotFound;
	private ConnectionHistory connectionHistory;
	private EditText editTextFarIP;
	/**
	 * Host UUID to connect to as soon as the seeker reports it; filled from the auto-connection
	 * preference on a fresh start or from pausedHostUuid on resume, and cleared once a connection
	 * reaches its first frame.
	 */
	private UUID resumeHostUuid = null;
	private KeyChecker keyChecker;
	/**
	 * Uptime timestamps of received frames, written from onRefresh and drained each second by
	 * runnerFrameRate; both sides lock on the activity.
	 */
	private final ArrayList<Long> updatedFrameTimeList = new ArrayList<>();
	private final Handler handlerFrameRate = new Handler();
	/**
	 * Counts the timestamps newer than one second before now and clears the list so each pass only
	 * sees frames since the last one. Example: entries at 9,200, 9,700 and 10,050 with the clock
	 * at 10,100 give a threshold of 9,100 and a displayed rate of 3. It then schedules itself
	 * again one second later until removeCallbacks stops it in onClosed.
	 */
	private final Runnable runnerFrameRate = new Runnable() {
		@Override
		public void run() {
			long currentTime = SystemClock.uptimeMillis();
			long threthold = currentTime - 1000;
			int frameRate = 0;
			synchronized (KomadoActivity.this) {
				for (Long t : updatedFrameTimeList) {
					if (t > threthold)
						++frameRate;
				}
				updatedFrameTimeList.clear();
			}
			frameRateView.setText(Long.toString(frameRate));
			handlerFrameRate.postDelayed(runnerFrameRate, 1000);
		}
	};
	/**
	 * Posts projector and seeker callbacks to the looper of the thread that created the activity,
	 * so view changes are not made inside the callbacks themselves.
	 */
	private final Handler handlerCommunication = new Handler();
	/**
	 * Main-thread handler for a closed connection; a single instance is reused, so the cause set
	 * last before it runs is the one acted on.
	 */
	private class CloseReceiver implements Runnable
	{
		private CloseCause closeCause;
		private InetAddress reconnectAddress;
		public CloseReceiver()
		{
			closeCause = CloseCause.Disconnect;
			reconnectAddress = null;
		}
		public void setClosedCause(CloseCause closeCause)
		{
			this.closeCause = closeCause;
		}
		public void setReconnectAddress(InetAddress reconnectAddress)
		{
			this.reconnectAddress = reconnectAddress;
		}
		@Override
		public void run() {
			// Frame updates stop first so no late frame redraws after the panels switch.
			projector.setAllowUpdate(false);
			ProgressDialogFragment.dismissProgressDialog(KomadoActivity.this);
			if (CloseCause.FailedToConnect == closeCause)    {
				Toast.makeText(KomadoActivity.this,
									  R.string.warn_fail_to_connect_pc,
									  Toast.LENGTH_LONG).show();
			}

			// The trial timer is cleared before the view choice below, and
			// TryalRunner.disconnected runs only for a plain disconnect.
			tryalRunner.clear();

			fullScreenManager.changeIdleScreen();
			// A normal disconnect goes through changeViewDisconnected, which shows the charging
			// panel during a trial; failed connects and other causes go straight back to host
			// selection.
			if (CloseCause.Disconnect == closeCause) {
				tryalRunner.disconnected();
				changeViewDisconnected();
			} else {
				changeViewSelection();
			}
			// Restarts seeking and rebuilds the host list for the current network state now that
			// the connection is gone.
			updateNetworkState(networkDetector.isNetworkAvailable());
			// Reconnects with the last password hash when an address was set, then clears it so a
			// later close does not reconnect again.
			if (null != reconnectAddress) {
				connectKomadoHostAndTryalTimerClear(reconnectAddress, connectedHashAuth);
			}
			reconnectAddress = null;
		}
	}

	/**
	 * Shared close handler posted from ProjectorListener.onClosed with the cause of that close.
	 */
	private final CloseReceiver closeReceiver = new CloseReceiver();

    /**
     * Posts billing setup results so the purchase button and product details are touched through
     * this handler rather than inside the billing callback.
     */
    private final Handler handlerSync = new Handler();
	private BillingManager billingManager;
	private Button purchaseBotton;
	/**
	 * Set by resumeState when a restored address must be reconnected; the global layout listener
	 * waits for it so the projector gets the surface's real size first.
	 */
	private boolean connectWhenFixedLayout = false;
	/**
	 * Set in onConnected and cleared on the first onRefresh, so only the first frame of a
	 * connection finishes the connect steps.
	 */
	private boolean firstResponse = false;
	/**
	 * Whether the latest connection came over USB; saved under IS_VIA_USB and read back into
	 * isAutoConnectionViaUsb after recreation.
	 */
	private boolean isLatestConnectionViaUsb = false;
	private boolean isAutoConnectionViaUsb = false;
	private boolean isShowFramerate  = false;
    private ProductDetails noTimeLimitProductDetails;
	private boolean isExpire = false;
	private boolean handledBackKey = false;
	/**
	 * Down time of the current back press; starting at Long.MAX_VALUE makes the elapsed time
	 * negative until a first press is recorded.
	 */
	private long backKeyDownTime = Long.MAX_VALUE;

	/**
	 * A tap on a listed host starts the password-aware connection in connectTo.
	 */
	private AdapterView.OnItemClickListener hostsItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			HostInformation hostInformation = (HostInformation) parent.getItemAtPosition(position);
			connectTo(hostInformation);
		}
	};

	private BillingManager.BillingUpdatesListener billingUpdateSListener =
			new BillingManager.BillingUpdatesListener() {
				@Override
				public void onBillingClientSetupFinished(final List<ProductDetails> productDetailsList) {
					handlerSync.post(new Runnable() {
						@Override
						public void run() {
							if (purchaseBotton != null)
								purchaseBotton.setEnabled(true);
                            for (ProductDetails productDetails : productDetailsList) {
                                String sku = productDetails.getProductId();
                                if (sku.equals("no_time_restriction")) {
                                    noTimeLimitProductDetails = productDetails;
                                    break;
                                }
                            }
						}
					});
				}

				@Override
				public void onPurchasesUpdated(List<Purchase> purchases) {
					isNoTimeLimit = false;
					for (Purchase p : purchases) {
						if (p.getProducts().contains("no_time_restriction")) {
							purchaseComplete(isWaitingPurchase);
						}
					}
					isWaitingPurchase = false;
					if (!isNoTimeLimit)
						rescindPurchase();
				}

				@Override
				public void onPurchasesError(int errorCode) {
					if (errorCode != BillingClient.BillingResponseCode.USER_CANCELED) {
						if (isWaitingPurchase) {
							Toast.makeText(KomadoActivity.this,
									R.string.unavailable_now_iab,
									Toast.LENGTH_LONG).show();
						}
					}
					isWaitingPurchase = false;
				}
			};



	/**
	 * Unlocks unlimited use: hides the purchase and charging panels and stops the trial timer.
	 * With showThanks it also thanks the user and returns to host selection. The null checks let
	 * it run even before the panels are found.
	 */
	private void purchaseComplete(boolean showThanks) {
		isNoTimeLimit = true;
		if (purchasePanel != null)
			purchasePanel.setVisibility(View.GONE);
		if (null != chargingPanel)
			chargingPanel.setVisibility(View.INVISIBLE);
		tryalRunner.setIsNotTimeLimit(isNoTimeLimit);
		tryalRunner.cancelTimer();
		if (showThanks) {
			Toast.makeText(this, R.string.thunks_for_purchase_message, Toast.LENGTH_LONG).show();
			changeViewSelection();
		}
	}

	/**
	 * Re-shows the purchase panel and puts TryalRunner back into trial mode; the charging panel is
	 * left as it is.
	 */
	private void rescindPurchase() {
		isNoTimeLimit = false;
		if (purchasePanel != null)
			purchasePanel.setVisibility(View.VISIBLE);
		tryalRunner.setIsNotTimeLimit(isNoTimeLimit);
	}

	/**
	 * The list's empty view holds two messages: "searching" when a network is available and "no
	 * network" otherwise. Manual address entry is enabled only in the first case.
	 */
	private void switchEmptyMessage(boolean available) {
		if (available) {
			emptyListNotFound.setVisibility(View.VISIBLE);
			emptyListNotAvailable.setVisibility(View.INVISIBLE);
			buttonConnectToIP.setEnabled(true);
			editTextFarIP.setEnabled(true);
		} else {
			emptyListNotFound.setVisibility(View.INVISIBLE);
			emptyListNotAvailable.setVisibility(View.VISIBLE);
			buttonConnectToIP.setEnabled(false);
			editTextFarIP.setEnabled(false);
		}
	}

	@SuppressWarnings("deprecation")
	static boolean isExpireDate() {
		final String EXPIRE_DATE_DIGEST = "lq7c9ZRMh3KcprH9jUeAZpWi3OKARIwF\n";
		final String SIMPLE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
		try {
			byte[] decodedBytes = KeyRing.decodeDevpayload(EXPIRE_DATE_DIGEST);
			String expireDate = new String(decodedBytes, "UTF-8");

			Calendar nowDate = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat(SIMPLE_DATE_FORMAT);
			Date limitDate = sdf.parse(expireDate);

			final Calendar expireCal = Calendar.getInstance();
			expireCal.setTime(limitDate);

			return expireCal.before(nowDate);
		} catch (ParseException | RuntimeException e) {
			e.printStackTrace();
			return true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return true;
		}
	}

	/**
	 * Passes the stored product key, or "" when none is stored, to keyChecker; onConnecting
	 * returns this result to the projector.
	 */
	private boolean checkKey() {
		SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(this);
		String customerPid = defaultPref.getString(SETTINGS_PRODCUT_KEY, "");
		return keyChecker.checkKey(customerPid);
	}

	/**
	 * Opens the connection-troubleshooting page in AboutActivity, picking the Japanese asset when
	 * the default locale's language is "ja" and the English one for any other language.
	 */
	public static void openFixConnection(final Activity activity)    {
		final boolean ja = "ja".equals(Locale.getDefault().getLanguage());
		final String url =ja ?
				"file:///android_asset/fixit_connection_ja.html" :
				"file:///android_asset/fixit_connection_en.html";
		final Intent webIntent;
		webIntent = new Intent(activity, AboutActivity.class);
		AclAboutBox.setupIntent(webIntent,
									   activity.getString(R.string.copyright),
									   activity.getString(R.string.komado_web_page),
									   url);
		activity.startActivity(webIntent);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {

		// Soft input mode is set before super.onCreate, so the keyboard starts hidden even though
		// the layout contains an address field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onCreate(savedInstanceState);
		Log.d("KOMADO", "onCreate");
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		isExpire = isExpireDate();
		// In the expired case only the expiry layout and its OK button exist and every other field
		// stays null. This is why later callbacks test isExpire before touching them.
		if (isExpire) {
			setContentView(R.layout.expire_layout);
			Button btnOK = findViewById(R.id.btnOK);
			btnOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			return;
		}
		keyChecker = KeyChecker.Create();

		setContentView(R.layout.main);

		WindowManager.LayoutParams layout = getWindow().getAttributes();
		getWindow().setAttributes(layout);


		hostsAdapter = new HostsAdapter(this);
		connectionPanel = findViewById(R.id.connectionPanel);
		purchasePanel = findViewById(R.id.purchesPanel);
		purchaseBotton = findViewById(R.id.buttonPurches);
		chargingPanel = findViewById(R.id.chargingPanel);
		nosignalPanel = findViewById(R.id.nosignalPanel);

		ListView hostsList = findViewById(R.id.listViewHosts);
		frameRateView = findViewById(R.id.textViewFramerate);

		// The shared empty view holds both empty-list messages; switchEmptyMessage picks which one
		// is visible.
		View emptyView = findViewById(android.R.id.empty);
		emptyListNotFound = emptyView.findViewById(R.id.layoutSearchingPC);
		View cantFindPc = emptyListNotFound.findViewById(R.id.textViewCantFindPC);
		cantFindPc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openFixConnection(KomadoActivity.this);
			}
		});
		emptyListNotAvailable = emptyView.findViewById(R.id.textViewNotAvailableNetwork);
		hostsList.setEmptyView(emptyView);

		hostsList.setAdapter(hostsAdapter);
		hostsList.setOnItemClickListener(hostsItemClickListener);


		buttonConnectToIP = findViewById(R.id.buttonConnectToIP);
		editTextFarIP = findViewById(R.id.editTextIP);
        ProgressBar progressBar = findViewById(R.id.progressBarTimer);
		// The disconnect button sits inside nosignalInnerPanel and lets the user drop a connection
		// whose frames have stopped.
		Button buttonDisconnect = nosignalPanel.findViewById(R.id.nosignalInnerPanel).findViewById(R.id.button_nosignal_disconnect);
		buttonDisconnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				disconnectKomado(RequestMaker.CauseDisconnect.USER);
			}
		});
		buttonConnectToIP.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				connectWithEditText();
			}
		});
		editTextFarIP.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// On the IME Done action the keyboard is hidden before connecting. Returning true
				// for every action consumes the IME's default handling as well.
				if(actionId== EditorInfo.IME_ACTION_DONE){

					InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					connectWithEditText();
				}
				return true;
			}
		});
		editTextFarIP.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press opens the history dialog only when there are entries; returning
				// false otherwise leaves the default long-press behaviour of the field.
				String[] ipList = connectionHistory.getList();
				if (ipList.length > 0) {
					IPHistoryDialogFragment.show(KomadoActivity.this, ipList);
					return true;
				}
				return false;
			}
		});


		purchaseBotton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
 				purchaseApp();
			}
		});
		// Animation course arrow-direction
		Animation bouncing = AnimationUtils.loadAnimation(this, R.anim.bouncing_arrow);
		View imageViewBillingArrow = findViewById(R.id.imageViewBillingArrow);
		imageViewBillingArrow.startAnimation(bouncing);


		tryalRunner = new TryalRunner(progressBar);
		// When the trial timer runs out, the host is disconnected with TRIAL_TIMEOUT; when it has
		// recharged, the selection panel returns.
		tryalRunner.setTyialTimerListener(new TryalRunner.TyialTimerListener() {
			@Override
			public void onExpireConnectionTimer(TryalRunner runner) {
				disconnectKomado(RequestMaker.CauseDisconnect.TRIAL_TIMEOUT);
			}
			@Override
			public void onChargedConnectionTimer(TryalRunner runner) {
				changeViewSelection();
			}
		});
        // Create and initialize BillingManager which talks to BillingLibrary
		billingManager = new BillingManager(this, BillingConstants.getSkuList(),billingUpdateSListener);

		// A restored no-limit flag unlocks the UI at once without the thanks toast, before the
		// billing query in onResume confirms it.
		if (savedInstanceState != null) {
			isNoTimeLimit = savedInstanceState.getBoolean(INSTANCE_STATE_NO_TIMELIMIT, false);
			if (isNoTimeLimit) {
				purchaseComplete(false);
			}
		}


		passwordManager = new PasswordManager(this);

		Activity activity = this;
		String packageName = activity.getPackageName();
		int versionCode = 0;
		// A failed package lookup leaves versionCode at 0, which is also what gets stored.
		try {
			PackageManager packageMannager = activity.getPackageManager();
			PackageInfo packageInfo = packageMannager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			versionCode = 0;
		}
		int nowVer = versionCode;
        // The default of 1 makes a first launch with no stored version count as an upgrade.
        // Example: no stored value and versionCode 25 give 25 > 1, so the change log is shown on a
        // fresh start.
        int preVer = sharedPreferences.getInt(SETTINGS_VERSION_CODE, 1);
		boolean isUpgrated = nowVer > preVer;
		SharedPreferences.Editor editor = sharedPreferences.edit();
	    if (!sharedPreferences.contains(SETTINGS_VERSION_CODE)) {
			editor.putInt(SETTINGS_VERSION_CODE, versionCode);
		} else {
			if (versionCode != sharedPreferences.getInt(SETTINGS_VERSION_CODE,0)) {
				editor.putInt(SETTINGS_VERSION_CODE, versionCode);
			}
		}

		isShowFramerate = false;
		frameRateView.setVisibility(View.INVISIBLE);

		UUID uuid;
		// Generated once and persisted, so the same UUID is handed to ProjectorImpl on every
		// launch.
		String uuidString = sharedPreferences.getString(SETTINGS_MY_UUID, null);
		if (uuidString == null) {
			uuid = UUID.randomUUID();
			editor.putString(SETTINGS_MY_UUID, uuid.toString());
		} else {
			uuid = UUID.fromString(uuidString);
		}

		if (!sharedPreferences.contains(getString(R.string.pref_disable_version_up_notification))) {
			editor.putBoolean(getString(R.string.pref_disable_version_up_notification), true);
		}
		olderVerNotifiedFlag = sharedPreferences.getBoolean(getString(R.string.pref_disable_version_up_notification), true);

		if (!sharedPreferences.contains(getString(R.string.pref_orientation_mode))) {
			editor.putString(getString(R.string.pref_orientation_mode),ORIENTATION_AUTO);
		}
		if (!sharedPreferences.contains(getString(R.string.pref_fullscreen_mode))) {
			editor.putBoolean(getString(R.string.pref_fullscreen_mode), true);
		}

		if (!sharedPreferences.contains(getString(R.string.pref_saves_memory))) {
			editor.putBoolean(getString(R.string.pref_saves_memory),false);
		}
		if (!sharedPreferences.contains(getString(R.string.pref_short_edges))) {
			editor.putBoolean(getString(R.string.pref_short_edges),false);
		}
		if (!sharedPreferences.contains(getString(R.string.pref_visible_actionbar_by_back_btn))) {
			editor.putBoolean(getString(R.string.pref_visible_actionbar_by_back_btn),false);
		}
		if (!sharedPreferences.contains(getString(R.string.pref_back_btn))) {
			editor.putBoolean(getString(R.string.pref_back_btn),false);
		}
		boolean saveMemory = sharedPreferences.getBoolean(getString(R.string.pref_saves_memory), false);
		editor.apply();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setIcon(R.drawable.launcher_icon);

		glKomadoView = findViewById(R.id.KomadoGLSurfaceView);
		ViewTreeObserver vto = glKomadoView.getViewTreeObserver();
		// Runs on every layout pass but acts only once per restored connection. It sets the view
		// size and USB flag on the projector, connects, then clears both fields so later layouts
		// do nothing.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (connectWhenFixedLayout && (null != resumeRemoteAddress)) {
					projector.setDefaultViewSize(glKomadoView.getWidth(), glKomadoView.getHeight());
					projector.setAutoConnectionFromUsb(isAutoConnectionViaUsb);
					connectKomadoHost(resumeRemoteAddress, connectedHashAuth);
					connectWhenFixedLayout  = false;
					resumeRemoteAddress = null;
				}
			}
		});

		glKomadoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// After expiry touches are left unhandled; otherwise a finger lift shows the bars
				// and every event goes to the projector.
				if (isExpire) {
					return false;
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					popupBars();
				}
				return projector.onTouchEvent(event);
			}
		});
		projector = new ProjectorImpl(this, uuid, saveMemory);
		projector.setup(glKomadoView);
		projector.setListener(new ProjectorListener() {
			@Override
			public void onHostInformation(Object sender, final InetAddress hostRemodeAddress, HostInformationHeader hostInformation) {
				HostInformationHeader.OSType OSType = hostInformation.getOsType();
				// iOS hosts only produce a warning toast here; the connection itself is left to
				// the projector.
				if (HostInformationHeader.OSType.IOS == OSType) {
					KomadoActivity.this.handlerCommunication.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(KomadoActivity.this, R.string.unsupport_ios_host, Toast.LENGTH_LONG).show();
						}
					});
				}
			}

			@Override
			public boolean onConnecting(Object sender, InetAddress remoteAddress,boolean viaUsb) {
				return checkKey();
			}

			@Override
			public void onRefresh(Object sender, ScreenImageProp prop, Bitmap bitmap) {
				// On a connection's first frame this finishes the connect steps on the UI thread.
				// It then either stores the hash under the host UUID (when remembering and the
				// preference allows it) or drops any stored hash when remembering is off.
				if (firstResponse) {
					handlerCommunication.post(connectedScreen);
					firstResponse = false;
					if (isRememberPassword) {
						if (connectedHashAuth != null) {
							SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(KomadoActivity.this);
							if (defaultPref.getBoolean(SETTINGS_REMEMBER_PASSWORD_CHECK, false)) {
								passwordManager.store(projector.getHostUuid(), connectedHashAuth);
							}
							isRememberPassword = false;
						}
					} else {
						passwordManager.remove(projector.getHostUuid());
					}
					// The update toast needs the notification preference, must not have been shown
					// yet, needs a Windows host, and needs a host protocol version below
					// Communication.VERSION_VALUE.
					if (olderVerNotifiedFlag &&
								false == olderVerDisplaiedFlag &&
								Communication.VERSION_VALUE > prop.getVersionValue() &&
								HostInformationHeader.OSType.Winodws ==projector.getLatestHostOSType() ) {
						olderVerDisplaiedFlag = true;
						handlerCommunication.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(KomadoActivity.this, R.string.new_ver_komado_pc, Toast.LENGTH_LONG).show();
							}
						});
					}
					if (isShowFramerate)
						handlerFrameRate.postDelayed(runnerFrameRate, 1000);
				}
				// Only frames that carry a bitmap are counted for the frame rate, under the same
				// lock runnerFrameRate uses.
				if (isShowFramerate && bitmap != null) {
					synchronized (KomadoActivity.this) {
						updatedFrameTimeList.add(SystemClock.uptimeMillis());
					}
				}

			}

			@Override
			public void onConnected(Object sender, InetAddress hostRemoteAddress, boolean viaUsb) {
				firstResponse = true;
				isLatestConnectionViaUsb = viaUsb;
				// A USB connection does not keep a password hash, so nothing is stored or reused
				// for it.
				if (viaUsb) {
					connectedHashAuth = null;
				}
			}

			@Override
			public void onClosed(Object sender, InetAddress hostRemoteAddress, CloseCause closeCause, boolean viaUsb) {
				// The cause is set before posting so the shared CloseReceiver acts on it. The
				// address fields are cleared at once rather than on the UI thread.
				closeReceiver.setClosedCause(closeCause);
				handlerCommunication.post(closeReceiver);
				connectingRemoteAddress = null;
				nosignalRemoteAddress = null;
				if (viaUsb) {
					connectedHashAuth = null;
				}

				if (isShowFramerate)
					handlerFrameRate.removeCallbacks(runnerFrameRate);
			}

			@Override
			public void onAuthError(Object sender, final InetAddress hostRemoteAddress, boolean viaUsb) {
				// The failed session is closed before the retry or password dialog; the host UUID
				// is read now and carried in the runner.
				projector.disconnect(RequestMaker.CauseDisconnect.ERROR);
				AuthErrorRunner runner = new AuthErrorRunner(hostRemoteAddress, projector.getHostUuid());
				handlerCommunication.post(runner);
			}

			@Override
			public void onObsolete(Object sender, InetAddress hostRemoteAddress) {
				projector.disconnect(RequestMaker.CauseDisconnect.ERROR);
				WarringAndDisconnected runner = new WarringAndDisconnected(getString(R.string.obsolete_message));
				handlerCommunication.post(runner);
			}

			@Override
			public void onOverflowingScreenSize(Object sender, InetAddress hostRemoteAddress, Rect rect) {
				// The message is formatted with the host rectangle's width and height before
				// disconnecting is reported.
				projector.disconnect(RequestMaker.CauseDisconnect.ERROR);
				WarringAndDisconnected runner = new WarringAndDisconnected(getString(R.string.overflowing_screen_size_message,rect.width(),rect.height()));
				handlerCommunication.post(runner);
			}

			@Override
			public void onUnavailableTouchStatus(Object sender, InetAddress hostRemoteAddress, TouchStatus touchStatus) {
				// Any status other than TouchAvailable falls back to local touch and tells the
				// user why.
				if (TouchStatus.TouchAvailable != touchStatus) {
					ChangeOwnTouchModeByNotSupportTouchOnPC changeOwnTouchModeByNotSupportTouchOnPC = new ChangeOwnTouchModeByNotSupportTouchOnPC(
						getString(R.string.touch_nonavailable_pc_message));
					handlerCommunication.post(changeOwnTouchModeByNotSupportTouchOnPC);
				}
			}

			@Override
			public void onTouchInformation(Object sender, InetAddress hostRemoteAddress, TouchInformation touchInformation) {
			}

			@Override
			public void onUsbConnectionStateChange(Object sender,  Projector.UsbConnection newUsbConnection) {
				// Only a return to IDLE re-checks the network, since the empty-list state counts a
				// non-idle USB link as available.
				if (Projector.UsbConnection.IDLE == newUsbConnection) {
					handlerCommunication.post(new Runnable() {
						@Override
						public void run() {
							updateNetworkState(networkDetector.isNetworkAvailable());
						}
					});
				}
			}

			@Override
			public void onReciverTimeout(Object sender, InetAddress hostRemoteAddress) {
				handlerCommunication.post(new Runnable() {
					@Override
					public void run() {
						// While frames are missing, the address moves to nosignalRemoteAddress, so
						// onPause does not save it for reconnection and a later resume can restore
						// it.
						nosignalRemoteAddress = connectingRemoteAddress;
						connectingRemoteAddress = null;
						changeNosignal();
					}
				});
			}

			@Override
			public void onResumeReceive(Object sender, InetAddress hostRemoteAddress) {
				handlerCommunication.post(new Runnable() {
					@Override
					public void run() {
						// Frames came back: the address is restored as the active one and the
						// connected, full-screen view returns.
						connectingRemoteAddress = nosignalRemoteAddress;
						nosignalRemoteAddress = null;
						fullScreenManager.changeFullScreen(false);
						changeViewConnected();
					}
				});
			}
		});


		View actionbarPadding = findViewById(R.id.ActionbarPadding);
		// Created after the projector, which it needs. changeTouchMode, setQuality and
		// applyPreference below all depend on the projector and fullScreenManager existing.
		fullScreenManager = new FullScreenManager(this, glKomadoView, projector, actionbarPadding);

        changeTouchMode(sharedPreferences.getInt(SETTINGS_TOUCH_MODE, TOUCH_OWN), false);
		projector.setQuality(qualityLevelToRate(sharedPreferences.getInt(SETTINGS_QUALITY_LEVEL, QUALITY_HIGH)));
		applyPreference();
		// Before the first layout pass these sizes are normally 0; a restored connection instead
		// waits for onGlobalLayout to get the real size.
		Log.d("KOMADO","KomadoView : "+String.valueOf(glKomadoView.getWidth()) + "," + String.valueOf(glKomadoView.getHeight()));


		networkDetector = NetworkDetector.register(this);
		// Network changes go through updateNetworkState, which restarts seeking or disconnects as
		// needed.
		networkDetector.setListener(new NetworkDetector.Listener() {
			@Override
			public void onUnavailableNetwork(NetworkDetector networkDetector) {
				Log.d("KOMADO","onUnavailableNetwork");
				updateNetworkState(false);
			}

			@Override
			public void onAvailableNetwork(NetworkDetector networkDetector) {
				Log.d("KOMADO", "onAvailableNetwork");
				updateNetworkState(true);
			}
		});
		switchEmptyMessage(networkDetector.isNetworkAvailable());


		// 接続履歴の復帰と表示
		connectionHistory = ConnectionHistory.loadFromPreferences(this);
		String[] ipHistoryList = connectionHistory.getList();


		// Only a fresh start resets the trial, pre-fills the last used address, may show the
		// change log and arms auto-connection. A recreation gets its state from
		// onRestoreInstanceState instead.
		if (null == savedInstanceState) {
			changeViewSelection();
			tryalRunner.chageFull();
			if (ipHistoryList.length > 0) {
				editTextFarIP.setText(ipHistoryList[0]);
			}

			if (isUpgrated) {
				ChangeLogDialogFragment.show(this);
			}

			// A missing preference parses EMPTY_UUID_STRING, so resumeHostUuid is always non-null
			// here.
			resumeHostUuid = UUID.fromString(sharedPreferences.getString(
					SETTINGS_AUTO_CONNECTION_UUID, EMPTY_UUID_STRING));

		}
	}

	/**
	 * Connects to the trimmed field text without a password hash; blank text does nothing. A
	 * literal address parses directly, other text is resolved by InetAddress.getByName, and any
	 * exception, including an unknown host, is only printed.
	 */
	private void connectWithEditText() {
		try {
			String hosstString = editTextFarIP.getText().toString().trim();
			if (!hosstString.isEmpty()) {
				connectKomadoHostAndTryalTimerClear(InetAddress.getByName(hosstString), null);
				connectedHashAuth = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns whether the UI should treat a link as available. While stopping, or before the
	 * projector exists, only the empty message changes. With a network and no connection, a
	 * running projector is stopped, the list refilled from the seeker, and the projector started
	 * again. Without a network, any connection is dropped and the seeker and list are cleared. A
	 * non-idle USB link then counts as available: no Wi-Fi but an active USB link returns true.
	 */
	private boolean  updateNetworkState(boolean networkAvailable) {
		if ((null == projector) || isStopping) {
			switchEmptyMessage(networkAvailable);
			return networkAvailable;
		}
		if (networkAvailable) {
			if (!projector.isConnected()) {
				if (projector.isRunning())
					stopKomado(RequestMaker.CauseDisconnect.OTHER);
				SenderSeeker seeker = projector.getSeeker();
				hostsAdapter.clear();
				List<HostInformation> hostList = seeker.getHosts();
				hostsAdapter.update(hostList);
				startKomado();
			}
		} else {
			disconnectKomado(RequestMaker.CauseDisconnect.OTHER);
			if (!projector.isRunning())
				startKomado();
			SenderSeeker seeker = projector.getSeeker();
			seeker.clear();
			hostsAdapter.clear();
			List<HostInformation> hostList = seeker.getHosts();
			hostsAdapter.update(hostList);
		}
		networkAvailable |= Projector.UsbConnection.IDLE != projector.getUsbConnection();
		switchEmptyMessage(networkAvailable);
		return networkAvailable;
	}

	/**
	 * View to show after recreation, chosen from the restored trial state.
	 */
	private enum ResumeState {
		HostSelection, Connecting, TimerCharge;
	}
	/**
	 * Restores connection state from the bundle and says which panel to show. A saved address arms
	 * connectWhenFixedLayout, and a saved hash sets isRememberPassword. Any exception, such as an
	 * address that no longer resolves, resets all restored connection fields together.
	 * TryalRunner.restore returning 1 means Connecting; 2 means TimerCharge, or HostSelection once
	 * unlimited; other values keep HostSelection.
	 */
	public ResumeState resumeState(Bundle savedInstanceState) {
		ResumeState resumedState = ResumeState.HostSelection;
		resumeRemoteAddress = null;
		if (savedInstanceState != null) {
			isNoTimeLimit = savedInstanceState.getBoolean(INSTANCE_STATE_NO_TIMELIMIT, false);
			try {
				if (savedInstanceState.containsKey(SETTINGS_FAR_IP)) {
					resumeRemoteAddress = InetAddress.getByName(savedInstanceState.getString(SETTINGS_FAR_IP));
					connectWhenFixedLayout = true;
				}
				if (savedInstanceState.containsKey(SETTINGS_PASS_HASH)) {
					connectedHashAuth = savedInstanceState.getByteArray(SETTINGS_PASS_HASH);
					isRememberPassword = true;
				}
				if (savedInstanceState.containsKey(IS_VIA_USB)) {
					isAutoConnectionViaUsb = savedInstanceState.getBoolean(IS_VIA_USB);
				}
				olderVerDisplaiedFlag = savedInstanceState.getBoolean(SETTINGS_DISPLAY_VER_INFO, false);

			} catch (Exception e) {
				resumeRemoteAddress = null;
				connectedHashAuth = null;
				connectWhenFixedLayout = false;
				olderVerDisplaiedFlag = false;
				isAutoConnectionViaUsb = false;
			}
			int restored = tryalRunner.restore(savedInstanceState);
			switch (restored) {
			case 1:
				resumedState = ResumeState.Connecting;
				break;
			case 2:
				resumedState =  isNoTimeLimit ? ResumeState.HostSelection : ResumeState.TimerCharge;
				break;
			default:
				break;
			}
			if (savedInstanceState.containsKey(IS_CONNECTION_IP) ) {
				editTextFarIP.setText(savedInstanceState.getString(IS_CONNECTION_IP));
			}
		} else {
			tryalRunner.chageFull();
		}
		return resumedState;

	}

	/**
	 * Hosts below version 300 are refused with the obsolete message. For a password host, a hash
	 * stored for its UUID wins. Otherwise a hash already held in connectedHashAuth is used, and
	 * only without one does the password dialog open.
	 */
	private void connectTo(HostInformation hostInformation) {
		int version = hostInformation.getVersion();
		if (version >= 300) {
			if (hostInformation.isNeedsPassword()) {
				byte[] authHash = passwordManager.find(hostInformation.getUuid());
				if (authHash != null) {
					connectedHashAuth = authHash;
				}

				if (connectedHashAuth != null) {
					isRememberPassword = true;
					connectKomadoHostAndTryalTimerClear(hostInformation.getRemoteAddress(), connectedHashAuth);
				} else {
					InputPasswordDialog.show(KomadoActivity.this, hostInformation.getRemoteAddress(), false);
				}
			} else {
				connectKomadoHostAndTryalTimerClear(hostInformation.getRemoteAddress(), null);
				connectedHashAuth = null;
			}
		} else {
			InformationDialogFragment.show(this, getString(R.string.obsolete_message), android.R.drawable.ic_dialog_alert);
		}
	}


	@Override
    public void onStart() {
		Log.d("KOMADO", "onStart");
		if (isExpire) {
			super.onStart();
			return;
		}
        super.onStart();
    }

	/**
	 * Posted on a connection's first frame. A null remote address means the connection is already
	 * gone, so only the progress dialog is dismissed. Otherwise it records the address in the
	 * field and history, goes full screen, starts the trial timer unless unlimited, and clears
	 * resumeHostUuid so the seeker does not connect again.
	 */
	private final Runnable connectedScreen = new Runnable() {
		@Override
		public  void run(){
			ProgressDialogFragment.dismissProgressDialog(KomadoActivity.this);

			InetAddress remoteAddress = projector.getRemoteAddress();
			if (remoteAddress == null)
				return;

			changeViewConnected();

			String connectingAddress = ConnectionHistory.addressToString(remoteAddress);
			if (connectingAddress != null) {
				editTextFarIP.setText(connectingAddress);
				connectionHistory.push(connectingAddress);
				connectionHistory.saveToPreferences(KomadoActivity.this);
			}
			fullScreenManager.changeFullScreen(false);
			if (!isNoTimeLimit)
				tryalRunner.connected();

			resumeHostUuid = null;
		}
	};

    @Override
    public void onResume() {
		Log.d("KOMADO", "onResume");
		if (isExpire) {
			super.onResume();
			return;
		}

		// The projector is restarted on every resume, and the empty message follows the current
		// network state.
		final boolean networkAvailable = networkDetector.isNetworkAvailable();
		startKomado();
		switchEmptyMessage(networkAvailable);
		tryalRunner.continueRunner();

		// A host connected at pause becomes the auto-connect target, so the seeker callback
		// reconnects to it when it is found again.
		if (pausedHostUuid != null)
			resumeHostUuid = pausedHostUuid;
		pausedHostUuid = null;

		// Purchases are queried again on each resume once billing is ready, so a purchase made or
		// refunded elsewhere updates isNoTimeLimit.
		if (billingManager != null && billingManager.isBillingManagerInitialized())
			billingManager.queryPurchases();
        super.onResume();
		glKomadoView.onResume();
    }

	/**
	 * Clears isStopping so updateNetworkState acts again, then starts the projector and seeking
	 * with seekerCallback.
	 */
	private synchronized void startKomado() {
		if (projector != null) {
			isStopping = false;
			projector.start();

			SenderSeeker seeker = projector.getSeeker();
			if (seeker != null)
				seeker.seek(seekerCallback);
		}
	}
	/**
	 * UUID of the host connected when paused, left null if frames had stopped.
	 */
	private UUID pausedHostUuid = null;
	private InetAddress nosignalRemoteAddress;

    @Override
    public void onPause() {
		Log.d("KOMADO", "onPause");
		if (isExpire) {
			super.onPause();
			return;
		}

		// A connection that had lost its signal is not remembered for reconnection.
		if (projector.isConnected() && (nosignalRemoteAddress == null))
			pausedHostUuid = projector.getHostUuid();
		// The connecting address is kept for onSaveInstanceState before stopKomado tears the
		// connection down.
		resumeRemoteAddress = connectingRemoteAddress;
		stopKomado(RequestMaker.CauseDisconnect.PAUSE);

        super.onPause();
		glKomadoView.onPause();
    }

	/**
	 * Stops frame updates before sending the disconnect. This does nothing unless the projector is
	 * running and connected.
	 */
	private synchronized void disconnectKomadoInner(RequestMaker.CauseDisconnect cause) {
		if (projector != null && projector.isRunning() && projector.isConnected()) {
			Log.d("KOMADO", "disconnectKomado");
			projector.setAllowUpdate(false);
			projector.disconnect(cause);
		}
	}

	/**
	 * True from stopKomado until the next startKomado; updateNetworkState then only changes the
	 * empty message instead of restarting the projector.
	 */
	private boolean isStopping = false;
	private synchronized void stopKomado(RequestMaker.CauseDisconnect cause) {
		if (projector != null)
			isStopping = true;
		disconnectKomadoInner(cause);
		if (projector != null && projector.isRunning()) {
			Log.d("KOMADO", "stopKomado");
			projector.stop();
		}
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

    @Override
    public void onStop() {
		Log.d("KOMADO", "onStop");
		if (isExpire) {
			super.onStop();
			return;
		}

        super.onStop();
    }

	@Override
    public void onDestroy() {
		Log.d("KOMADO", "onDestroy");
		if (isExpire) {
			super.onDestroy();
			return;
		}
        // Billing is released and the network listener unregistered; neither was created on the
        // expired path.
        if (billingManager != null )
			billingManager.destroy();

		NetworkDetector.unregister(this);

		super.onDestroy();
    }

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// An expired activity returns without calling super.
		if (isExpire)
			return;

		switch (requestCode) {
			case KomadoActivity.PREFERENCE:
				applyPreference();
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void writeQualityToPreference(int qualitylevel) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(SETTINGS_QUALITY_LEVEL, qualitylevel);
		editor.apply();
	}
	/**
	 * Collects the current touch mode, quality and auto-connection state for the close-selection
	 * dialog. Auto-connection counts only when connected and the stored UUID equals the host UUID.
	 * A null host UUID becomes EMPTY_UUID_STRING. Any exception, such as a malformed stored UUID,
	 * skips the dialog.
	 */
	private void showBackKeyDialog() {
		try {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			int touchMode = pref.getInt(KomadoActivity.SETTINGS_TOUCH_MODE, TOUCH_OWN);
			int qualityLevel = pref.getInt(KomadoActivity.SETTINGS_QUALITY_LEVEL, QUALITY_HIGH);
			UUID autoConnectionUuid = UUID.fromString(pref.getString(KomadoActivity.SETTINGS_AUTO_CONNECTION_UUID, KomadoActivity.EMPTY_UUID_STRING));
			boolean isConnected = projector.isConnected();
            boolean isNoLimitWithConnected = isConnected && isNoTimeLimit;

			UUID hostUuid = projector.getHostUuid();
			if (hostUuid == null)
				hostUuid = UUID.fromString(KomadoActivity.EMPTY_UUID_STRING);
			boolean isAutoConnected = isConnected ? (autoConnectionUuid.equals(hostUuid)):false;
			AppCloseSelectionDialogFragment.show(this, touchMode, qualityLevel,isNoLimitWithConnected, isAutoConnected, hostUuid);
		} catch (Exception e) {
		}
	}

	/**
	 * Back held down for INFO_EXIT_MENU_EXPIRE_TIME opens the close dialog; that press is then
	 * handled and does not also go to onBackPressed when it is released.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (!isExpire && KeyEvent.KEYCODE_BACK == keyCode) {
			// The first event of a press records its down time, and auto-repeats measure from it.
			// Example: down at 10,000 ms and a repeat at 13,050 ms give 3,050 ≥ 3,000, so the
			// dialog opens once and handledBackKey blocks further repeats.
			if (0 == event.getRepeatCount()) {
				handledBackKey = false;
				backKeyDownTime = event.getDownTime();
			} else if (!handledBackKey && event.getEventTime() - backKeyDownTime >= INFO_EXIT_MENU_EXPIRE_TIME) {
				handledBackKey = true;
				showBackKeyDialog();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Consumes the release of a press that already opened the dialog, so onBackPressed is not
		// also triggered.
		if (KeyEvent.KEYCODE_BACK == keyCode && handledBackKey) {
			handledBackKey = false;
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// While connected, back never leaves the activity. It shows the bars when they are hidden.
		// When the action bar is showing it disconnects, but only if pref_back_btn is on. Without
		// a connection the default back handling runs.
		if ((projector != null) && projector.isConnected()) {
			if (fullScreenManager.isActionBarShowing()) {
				boolean disconectOnShownActionbar = PreferenceManager.getDefaultSharedPreferences(this).
					getBoolean(getString(R.string.pref_back_btn), false);
				if (disconectOnShownActionbar)
					disconnectKomado(RequestMaker.CauseDisconnect.USER);
			} else if (null != projector && projector.isConnected()) {
				fullScreenManager.popupBars();
			}
		} else {
			super.onBackPressed();
		}

	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		if (isExpire)
			return false;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.main_menu, menu);
		// The consume item is inflated but always hidden.
		MenuItem menuItem = menu.findItem(R.id.item_consume);
		menuItem.setVisible(false);
		return super.onCreateOptionsMenu(menu);    	
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		UUID autoConnectionUuid = UUID.fromString(pref.getString(KomadoActivity.SETTINGS_AUTO_CONNECTION_UUID, KomadoActivity.EMPTY_UUID_STRING));
		// Auto-connect can be toggled only while connected with no time limit, and is checked when
		// the stored UUID matches the host.
		boolean isConnected = projector.isConnected();
		UUID hostUuid = projector.getHostUuid();
		if (hostUuid == null)
			hostUuid = UUID.fromString(KomadoActivity.EMPTY_UUID_STRING);
        boolean isAutoConnected = isConnected ? (autoConnectionUuid.equals(hostUuid)):false;
		boolean isEnableAutoConnection = isConnected && isNoTimeLimit;

		MenuItem automaticMenuItem = menu.findItem(R.id.item_automatic_connect);

		automaticMenuItem.setEnabled(isEnableAutoConnection);
		automaticMenuItem.setChecked(isAutoConnected);

        int quality = pref.getInt(KomadoActivity.SETTINGS_QUALITY_LEVEL, KomadoActivity.QUALITY_HIGH);
		switch (quality) {
		// An unknown stored quality level shows as high, matching the 1.0 rate qualityLevelToRate
		// gives it.
		case KomadoActivity.QUALITY_HIGH: default:
					menu.findItem(R.id.item_high_quality).setChecked(true);
		        break;
		case KomadoActivity.QUALITY_BALANCED:
					menu.findItem(R.id.item_balanced).setChecked(true);
			    break;
		case KomadoActivity.QUALITY_SPEEDY:
					menu.findItem(R.id.item_speedy).setChecked(true);
			break;
		}

		boolean check = pref.getInt(KomadoActivity.SETTINGS_TOUCH_MODE, KomadoActivity.TOUCH_OWN) == KomadoActivity.TOUCH_PC;
		menu.findItem(R.id.item_touch).setChecked(check);

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Clears the trial timer before every connect started from the UI.
	 */
	private void connectKomadoHostAndTryalTimerClear(InetAddress address, byte[] authHash) {
		tryalRunner.clear();
		connectKomadoHost(address, authHash);
	}
	/**
	 * Shows progress, which is dismissed by connectedScreen, CloseReceiver, AuthErrorRunner or a
	 * warning. It records the address and clears any no-signal address before handing the address
	 * and hash to the projector.
	 */
	private void connectKomadoHost(InetAddress address, byte[] authHash) {
		ProgressDialogFragment.showProgressDialog(this);
		connectingRemoteAddress = address;
		nosignalRemoteAddress = null;
		projector.connect(address, authHash);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// All menu branches share one editor that is committed at the end, even when nothing was
		// written.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		super.onOptionsItemSelected(item);
		// Computed before any change, so it is the state the item is moving to.
		final boolean checked = !item.isChecked();

		switch (item.getItemId()) {
			case R.id.item_disconnect:
				disconnectKomado(RequestMaker.CauseDisconnect.USER);
				break;
			case R.id.item_automatic_connect:
				item.setChecked(!item.isChecked());
				boolean isAutoConnection = item.isChecked();
				UUID autoConnectionUuid = UUID.fromString(pref.getString(KomadoActivity.SETTINGS_AUTO_CONNECTION_UUID, KomadoActivity.EMPTY_UUID_STRING));
				UUID uuid = projector.getHostUuid();
				// Turning on stores the current host UUID; turning off removes the preference only
				// when it names this host.
				if (isAutoConnection) {
					editor.putString(SETTINGS_AUTO_CONNECTION_UUID, uuid.toString());
				} else {
					if (autoConnectionUuid.equals(uuid))
						editor.remove(SETTINGS_AUTO_CONNECTION_UUID);
				}
				break;
			case R.id.item_touch:
				item.setChecked(!item.isChecked());
				// changeTouchMode also writes and commits the same key, and toasts when the mode
				// changes during a connection.
				int touchMode = item.isChecked() ? KomadoActivity.TOUCH_PC: KomadoActivity.TOUCH_OWN;
				editor.putInt(KomadoActivity.SETTINGS_TOUCH_MODE, touchMode);
				changeTouchMode(touchMode, projector.isConnected());
				break;
			case R.id.item_high_quality:
				// A quality item is applied and saved only when it becomes checked; unchecking
				// leaves the level as it was.
				item.setChecked(checked);
				if (checked) {
					projector.setQuality(qualityLevelToRate(KomadoActivity.QUALITY_HIGH));
					writeQualityToPreference(KomadoActivity.QUALITY_HIGH);
				}
				break;
			case R.id.item_balanced:
				item.setChecked(checked);
				if (checked) {
					projector.setQuality(qualityLevelToRate(KomadoActivity.QUALITY_BALANCED));
					writeQualityToPreference(KomadoActivity.QUALITY_BALANCED);
				}
				break;
			case R.id.item_speedy:
				item.setChecked(checked);
				if (checked) {
					projector.setQuality(qualityLevelToRate(KomadoActivity.QUALITY_SPEEDY));
					writeQualityToPreference(KomadoActivity.QUALITY_SPEEDY);
				}
				break;
			case R.id.item_change:
				ChangeLogDialogFragment.show(this);
				break;
			case R.id.item_property:
				StringBuilder strings = new StringBuilder();
				strings.append(Build.MODEL).append("\n");
				if (glKomadoView != null) {
					strings.append(glKomadoView.getWidth())
							.append(" x ")
							.append(glKomadoView.getHeight());
				}
				AlertDialog.Builder dlg = new AlertDialog.Builder(this);
				dlg.setTitle(R.string.MyProperties);
				dlg.setMessage(strings.toString());
				dlg.setIcon(android.R.drawable.ic_dialog_info);
				dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				AlertDialog dialog = dlg.create();
				dialog.show();
			break;
            case R.id.item_pref:
                Intent intent = new Intent(this, KomadoPreferenceActivity.class);
                // The result comes back through onActivityResult, which reapplies the preferences.
                startActivityForResult(intent, KomadoActivity.PREFERENCE);
                break;
		}

		editor.commit();
		return true;
    }

	/**
	 * Does nothing unless connected. A user-requested disconnect also forgets the hash, so the
	 * next connection does not silently reuse it.
	 */
	private void disconnectKomado(RequestMaker.CauseDisconnect cause) {
		if (projector.isConnected()) {
			if (cause == RequestMaker.CauseDisconnect.USER)
				connectedHashAuth = null;
			disconnectKomadoInner(cause);
			ProgressDialogFragment.dismissProgressDialog(this);
		}
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
		if (isExpire) {
			super.onSaveInstanceState(outState);
			return;
		}

		// resumeRemoteAddress was set in onPause, and the hash is saved only when present. A stale
		// key is removed otherwise, so resumeState's containsKey checks stay accurate.
		outState.putBoolean(INSTANCE_STATE_NO_TIMELIMIT, isNoTimeLimit);
		if (resumeRemoteAddress != null)
			outState.putString(SETTINGS_FAR_IP, resumeRemoteAddress.getHostAddress());
		else
			outState.remove(SETTINGS_FAR_IP);
		if (connectedHashAuth != null)
			outState.putByteArray(SETTINGS_PASS_HASH, connectedHashAuth);
		else
			outState.remove(SETTINGS_PASS_HASH);
		outState.putBoolean(SETTINGS_DISPLAY_VER_INFO, olderVerDisplaiedFlag);
		tryalRunner.save(outState);

		outState.putString(IS_CONNECTION_IP, editTextFarIP.getText().toString());
		outState.putBoolean(IS_VIA_USB, isLatestConnectionViaUsb);

		// Persists history here too, and clears resumeHostUuid so the new instance's auto-connect
		// starts from its own state.
		connectionHistory.saveToPreferences(this);

		resumeHostUuid = null;
		super.onSaveInstanceState(outState);
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (isExpire) {
			super.onRestoreInstanceState(savedInstanceState);
			return;
		}

		// resumeState restores the fields, and this maps its result onto the matching panel.
		switch (resumeState(savedInstanceState)) {
			case Connecting: changeViewConnected(); break;
			case HostSelection: changeViewSelection(); break;
			case TimerCharge: changeViewDisconnected(); break;
		}
	}
	private void applyPreference() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);


		// Full screen applies only while connected with the preference on; otherwise the idle
		// screen is used.
		if (projector != null && projector.isConnected()){
			if (pref.getBoolean(getString(R.string.pref_fullscreen_mode), true)) {
				fullScreenManager.changeFullScreen(false);
			} else {
				fullScreenManager.changeIdleScreen();
			}
		} else {
			fullScreenManager.changeIdleScreen();
		}

		olderVerNotifiedFlag = pref.getBoolean(getString(R.string.pref_disable_version_up_notification), true);

		String orientationString = pref.getString(getString(R.string.pref_orientation_mode), ORIENTATION_AUTO);
		int orientation;
		if (ORIENTATION_LANDSCAPE.equals(orientationString)) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		} else if (ORIENTATION_PORTRAIT.equals(orientationString)) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
		} else {
			orientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
		}
		setRequestedOrientation(orientation);

		if (projector != null) {
			boolean saveMemory = pref.getBoolean(getString(R.string.pref_saves_memory), false);
			// The saves-memory preference turns off the projector's bitmap recycler.
			projector.setBitmapRecyclerEnabled(!saveMemory);
		}

        // The frame rate view is always hidden here, whatever was set before.
        isShowFramerate = false;
		frameRateView.setVisibility(View.INVISIBLE);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Taps on the activity outside its child views also bring the bars back on finger lift;
		// the event is never consumed.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			popupBars();
		}
		return false;
	}
	private void popupBars() {
		// Bars pop up on touch only while connected and when FullScreenManager does not reserve
		// them for the back button.
		if ((projector != null) && projector.isConnected() && (!fullScreenManager.isNeedsActionbarByBackBtn())) {
			fullScreenManager.popupBars();
		}
	}
	private void changeViewConnected() {
		connectionPanel.setVisibility(View.INVISIBLE);
		chargingPanel.setVisibility(View.INVISIBLE);
		nosignalPanel.setVisibility(View.INVISIBLE);

		// The screen is kept on only while connected; the disconnected and no-signal views clear
		// the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void changeViewDisconnected() {
		// With no time limit there is no charging panel, so the host list is shown instead.
		if (isNoTimeLimit) {
			changeViewSelection();
		} else {
			connectionPanel.setVisibility(View.INVISIBLE);
			chargingPanel.setVisibility(View.VISIBLE);
		}

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void changeViewSelection() {
		connectionPanel.setVisibility(View.VISIBLE);
		chargingPanel.setVisibility(View.INVISIBLE);
		nosignalPanel.setVisibility(View.INVISIBLE);
	}

	/**
	 * Leaves full screen and shows only the no-signal panel with its disconnect button.
	 */
	private void changeNosignal() {
		fullScreenManager.changeIdleScreen();
		connectionPanel.setVisibility(View.INVISIBLE);
		chargingPanel.setVisibility(View.INVISIBLE);
		nosignalPanel.setVisibility(View.VISIBLE);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}


	/**
	 * Commits the mode at once and applies it to the projector. A toast appears only when the mode
	 * really changed during a connection. Example: old TOUCH_OWN (2), new TOUCH_PC (1) while
	 * connected shows touch_through_message.
	 */
	private void changeTouchMode(int touchMode, boolean connected) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();

		editor.putInt(SETTINGS_TOUCH_MODE, touchMode);
		editor.commit();
		int oldMode = projector.getTouchMode();
		projector.setTouchMode(touchMode);
		if ((oldMode != touchMode) && connected) {
			switch (touchMode) {
			case TOUCH_OWN:
				Toast.makeText(this, R.string.touch_local_message, Toast.LENGTH_LONG).show();
				break;
			case TOUCH_PC:
				Toast.makeText(this, R.string.touch_through_message, Toast.LENGTH_LONG).show();
				break;
			}
		}
	}
	/**
	 * Main-thread handler for a refused connection: stops updates, dismisses progress, shows the
	 * message and returns to the disconnected view.
	 */
	private class WarringAndDisconnected implements Runnable {
		private final String message;
		public WarringAndDisconnected(String message) {
			this.message = message;
		}
		@Override
		public void run() {
			projector.setAllowUpdate(false);
			ProgressDialogFragment.dismissProgressDialog(KomadoActivity.this);

			InformationDialogFragment.show(KomadoActivity.this, message, android.R.drawable.ic_dialog_alert);
			fullScreenManager.changeIdleScreen();
			changeViewDisconnected();
		}
	}
	/**
	 * Main-thread handler that stores TOUCH_OWN in preferences and shows why touch pass-through
	 * was turned off.
	 */
	private class ChangeOwnTouchModeByNotSupportTouchOnPC implements Runnable {
		private final String message;
		public ChangeOwnTouchModeByNotSupportTouchOnPC(String message) {
			this.message = message;
		}

		@Override
		public void run() {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(KomadoActivity.this);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(KomadoActivity.SETTINGS_TOUCH_MODE, KomadoActivity.TOUCH_OWN);
			editor.apply();
			Toast.makeText(KomadoActivity.this, message, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Runs on the main thread after an auth failure. It may retry with a stored hash for the host
	 * UUID. Otherwise it opens the password dialog again with the wrong-password warning.
	 */
	private class AuthErrorRunner implements Runnable {
		private final InetAddress incorrectAuthAddress;
		private final UUID uuidHost;
		public AuthErrorRunner(final InetAddress hostRemoteAddress, final UUID uuidHost) {
			incorrectAuthAddress = hostRemoteAddress;
			this.uuidHost = uuidHost;
		}
		@Override
		public void run() {
			ProgressDialogFragment.dismissProgressDialog(KomadoActivity.this);
			// A stored hash is tried only when none was in use. After that retry connectedHashAuth
			// is no longer null, so a second failure opens the dialog instead of looping on the
			// same stored hash.
			if (null == connectedHashAuth) {
				byte[] storedHashAuth = passwordManager.find(uuidHost);
				if (null != storedHashAuth) {
					connectedHashAuth = storedHashAuth;
					connectKomadoHostAndTryalTimerClear(incorrectAuthAddress, connectedHashAuth);
					return;
				}
			}
			InputPasswordDialog.show(KomadoActivity.this, incorrectAuthAddress, true);
		}
	}

	@Override
	public void onProgressCancel() {
		// Cancelling the progress dialog aborts the connection attempt as a user disconnect.
		projector.disconnect(RequestMaker.CauseDisconnect.USER);
	}

	@Override
	public void onDone(InetAddress remoteAddress, String  password, boolean rememberPassword) {
		// The typed password is hashed with ProjectorImpl.makeHash. The remember choice is saved,
		// and onRefresh reads it back before storing the hash.
		connectedHashAuth = ProjectorImpl.makeHash(password);
		isRememberPassword = rememberPassword;
		tryalRunner.clear();
		connectKomadoHostAndTryalTimerClear(remoteAddress, connectedHashAuth);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(KomadoActivity.SETTINGS_REMEMBER_PASSWORD_CHECK, isRememberPassword);
		editor.commit();
	}

	private SenderSeekerCallback seekerCallback = new SenderSeekerCallback() {

		@Override
		public void onUpdate(final SenderSeeker seeker) {
			// Seeker updates refresh the list on the UI thread, again counting a non-idle USB link
			// as available.
			handlerCommunication.post(new Runnable() {
				@Override
				public void run() {
					boolean networkAvailable = networkDetector.isNetworkAvailable();
					networkAvailable |= Projector.UsbConnection.IDLE != projector.getUsbConnection();
					switchEmptyMessage(networkAvailable);

					List<HostInformation> hostList = seeker.getHosts();
					hostsAdapter.update(hostList);
					// Auto-connects only when no layout-bound reconnect is pending and the
					// projector is running but not connected. Clearing resumeHostUuid inside the
					// loop makes later comparisons against null fail, so at most one host is
					// connected per update.
					if (	!connectWhenFixedLayout  &&
								(resumeHostUuid != null) &&
								(projector != null) &&
								!projector.isConnected() &&
								projector.isRunning())
					{
						for (HostInformation hostInfo : hostList) {
							if (hostInfo.getUuid().equals(resumeHostUuid)) {
							    connectTo(hostInfo);
								resumeHostUuid = null;
							}
						}
					}
				}
			});
		}
	};

	@Override
	public void onChoseExitApp(AppCloseSelectionDialogFragment dialog) {
		finish();
	}

	@Override
	public void onChoseDisconnect(AppCloseSelectionDialogFragment dialog) {
		disconnectKomado(RequestMaker.CauseDisconnect.USER);
	}

	@Override
	public void onChosePreference(AppCloseSelectionDialogFragment dialog) {
		Intent intent = new Intent(this, KomadoPreferenceActivity.class);
		startActivityForResult(intent, KomadoActivity.PREFERENCE);
	}

	@Override
	public void onChoseMenu(AppCloseSelectionDialogFragment dialog, int touchMode, int quality) {
		// Clamps the level into 1 to 3: 0 becomes 1 and 7 becomes 3. Then it applies, stores and
		// refreshes the menu before the touch mode changes.
		quality = Math.max(QUALITY_HIGH, Math.min(QUALITY_SPEEDY, quality));
		projector.setQuality(qualityLevelToRate(quality));
		writeQualityToPreference(quality);
		supportInvalidateOptionsMenu();
		changeTouchMode(touchMode, projector.isConnected());
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onChoseAutomaticConnection(AppCloseSelectionDialogFragment dialog, boolean isChecked, UUID uuid) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		UUID autoUuidNow = UUID.fromString(pref.getString(KomadoActivity.SETTINGS_AUTO_CONNECTION_UUID, KomadoActivity.EMPTY_UUID_STRING));
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		// Checking stores this UUID; unchecking removes the preference only when it still names
		// this UUID.
		if (isChecked) {
			editor.putString(KomadoActivity.SETTINGS_AUTO_CONNECTION_UUID, uuid.toString());
		} else if (autoUuidNow.equals(uuid)) {
			editor.remove(KomadoActivity.SETTINGS_AUTO_CONNECTION_UUID);
		}
		editor.commit();
	}

	@Override
	public void onChoseIP(IPHistoryDialogFragment dialog, String ip) {
		// A chosen history entry moves to the front of the history, is saved, and is connected to
		// like a typed address.
		if (ip != null) {
			editTextFarIP.setText(ip);
			connectionHistory.push(ip);
			connectionHistory.saveToPreferences(this);
			connectWithEditText();
		}
	}


    /**
     * Does nothing until billing is ready and the product details were found. isWaitingPurchase is
     * set before the flow starts, so the listener shows thanks. It is reset if launching throws,
     * and the error is rethrown.
     */
    private void purchaseApp() {
		if (billingManager != null && billingManager.isBillingManagerInitialized()) {
            if (noTimeLimitProductDetails != null) {
                isWaitingPurchase = true;
                try {
                    billingManager.launchBillingFlow(noTimeLimitProductDetails);
                } catch (Throwable throwable) {
                    isWaitingPurchase = false;
                    throw throwable;
                }
            }
        }
    }

	/**
	 * Maps a quality level to the rate for Projector.setQuality: 1 gives 1.0, 2 gives 0.8, 3 gives
	 * 0.5, and any other value falls back to 1.0.
	 */
	public float qualityLevelToRate(int level) {
		switch(level) {
		case QUALITY_HIGH: default: return 1.0f;
		case QUALITY_BALANCED: return 0.8f;
		case QUALITY_SPEEDY: return 0.5f;
		}
	}
}
