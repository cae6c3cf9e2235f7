package com.galreFen.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.analytics.tracking.android.EasyTracker;
import com.galreFen.driver.entity.payment.DetailedPayment;
import com.galreFen.driver.entity.serviceRequest.ServiceRequest;
import com.galreFen.driver.map.Mforge031.MapLib;
import com.galreFen.driver.util.Constants;
import com.galreFen.driver.util.MiscUtils;
import com.galreFen.driver.util.MyDialogFragment;
import com.galreFen.driver.util.NetAccess;
import com.galreFen.driver.util.RotateView;
import com.galreFen.driver.util.SoundManager;
import com.galreFen.driver.util.Tlog;
import com.galreFen.driver.util.UIutils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;

import org.mapsforge.android.maps.MapView;

public class HomeActivity extends LocationMapAbstractActivity
	{

    public static String TAG = "HomeActivity";

    public static int AckResponseDialogFlag = 0;


    /**
     * The image button which shows no the screen if there is no network
     */
    private ImageButton imageButtonNoNetwork;

    /**
     * reference to the animation loaded by no network
     */
    private Animation netfailIconFadeInAnimation;

    /**
     * Receives the shift end broadcast and prepares the app to quit
     */
    private BroadcastReceiver sentSmsBroadcastCome;

    private SensorManager mSensorManager;

    /**
     * Countdown task for the street-pickup auto payment. onPause cancels it, onResume starts a
     * fresh one if the driver had not yet chosen, and its onPostExecute sets this back to null.
     */
    private ShowAutoRetryingDialogTask autoRetTask;
    


	/**
	 * Holds the result of the last bindService call. While false, sendMessageToLocalService queues
	 * messages instead of sending them; doUnbindService sets it back to false.
	 */
	private boolean isBound = false;
	/**
	 * isquitting and isloggingOff are set together when the shift ends;
	 * processStateChangeResponseFromServer reads them on the OFFSERVICE confirmation to choose
	 * between stopping location updates and returning to the login screen.
	 */
	private boolean isquitting = false;
	private boolean isloggingOff = false;
	private boolean activityStartedBySplash = false;
	/**
	 * Messenger to CommService, built in onServiceConnected and set to null on disconnect; while
	 * it is null every outgoing message is queued.
	 */
	private Messenger commServiceMessenger = null;
	/**
	 * Reply channel put in each outgoing message's replyTo, so the service's answers reach
	 * IncomingHandler; the Handler is created with this field, on the thread that builds the
	 * activity.
	 */
	private final Messenger messenger = new Messenger(new IncomingHandler());

	private ImageButton buttonAcceptService = null;
	private ImageButton buttonRefuseService = null;
	private Button buttonCancelRetServReq = null;
	private Button buttonForceServReq = null;

	private Button button_showMapOnOff = null;
	private ScrollView scrollView_msg_scroller = null;
	private TextView textViewClientAddress = null;
	private TextView textViewDistanciaACliente = null;
	private TextView textViewUserFullName = null;
	private TextView rightPanelLevel3Btn = null;
	private TextView rightPanelLevel4Btn = null;
	private TextView rightPanelLevel5Btn = null;
	private TextView serviceStatusText = null;
	private TextView parkingStatusText = null;
	private TextView textViewMoradaPaxPickup = null;
	private TextView textViewTaximMOTD = null;
	private TextView textViewPaxPickupObserv = null;
	private TextView textViewUserFNameServ = null;
	private TextView textViewRetryServReq = null;

	private ViewFlipper viewFlipperRightPanel = null;
	private ViewFlipper viewFlipperCenterPanel = null;

	private ImageButton button_checkin_out = null;
	private ImageButton button_home = null;
	private ImageButton alertButton = null;
	private ImageView imageLogoTm = null;

	private ProgressBar imageMapRendering = null;

	private ProgressDialog tempWaitDialog = null;

	/**
	 * Current service request. Message 140 and the app status fill it; resetAppState and each
	 * status reload clear it. Several on-call and payment paths read it without a null check, so
	 * those states assume it is set.
	 */
	private ServiceRequest serviceRequest = null;

	private RotateView mRotateView = null;
	private RelativeLayout mRotateViewContainer = null;

	/**
	 * Progress of the street-pickup request: 1400 after a reset, 1500 once
	 * sendNewDummyServiceRequestToServer sends it, 1600 when the server reports success, 1700 on
	 * failure. The service can also overwrite it through messages 334 and 130, and
	 * serviceChangeClick branches on it.
	 */
	private int dummyServReqStartStatus = 1400;
	/**
	 * Both ids arrive in the DummySreqStartResult message; the request id is what abortService
	 * sends for street pickups and the internal id is passed to RatingActivity.
	 */
	private String dummyServiceInternalId = "";
	private String dummyServRequestId = "";

	/**
	 * Created on the first failed connection report and reused afterwards; it delays the
	 * no-network icon by ten seconds so a short outage does not show it.
	 */
	private ConnectionFailTimer connectionFailTimer = null;

	/**
	 * Consecutive failed FREE_MOVING confirmations; reaching 20 asks the driver to log in again,
	 * and any successful confirmation puts it back to 0.
	 */
	private int stateChangeErrorCount = 0;
	/**
	 * Map centering choice from 0 to 3, read by frameTaxiPaxWithPath. Short taps on the map
	 * advance it; the home button, check-in from level 4 and resetAppState set it to 0.
	 */
	private int centerMapMode = 0;

	/**
	 * Dialog built by ShowAutoRetryingDialogTask; closeAllDialogs and the task's closeDialog close
	 * it.
	 */
	private Dialog autoRetryServReqDialog = null;
	/**
	 * Set when the driver chooses the full payment form during the countdown; it stops the
	 * countdown loop and keeps onResume and onPostExecute from paying automatically.
	 */
	private boolean forcePayNow = false;
	/**
	 * Seconds left on the auto-payment countdown; doInBackground loads
	 * Constants.AUTO_PAYMENT_TIMEOUT into it at each start and counts it down to -1.
	 */
	private int autoRetryTimeout = 0;

	/**
	 * Bearing samples kept by addBearingValToList, at most two at a time.
	 */
	ArrayList<Float> runningTotal = new ArrayList<Float>();

	/**
	 * Previous location handed to rotateMapView; the rotation animates from its bearing.
	 */
	private Location lastDrawnLocation = null;
	private float lastknownBearing = 0;

	/**
	 * Cleared when showMapWithDelay starts and set by its timer thread about six seconds after the
	 * delay, so the polling thread stops even if the map never finishes rendering.
	 */
	private boolean timedOut = false;

	private Dialog requestingNewServiceDialog = null;

	private TextView textViewMoradaPaxDestination = null;
	private TextView textViewDuration = null;
	private TextView textViewMapBottomUserName = null;
	private TextView textViewDestinationOrDurationLabel = null;
	private TextView textViewDestinationOrDuration = null;

	/**
	 * Dialog fragment currently shown while a payment request, a payment
	 * cancelation or the credits request is being processed.
	 */
	private HomeDialogFragment PayRequestDialog = null;

	/**
	 * True once the service's status snapshot has been applied. checkQueue holds state (35) and
	 * payment (250) messages until then; onDestroy clears it so a new instance waits for a fresh
	 * snapshot.
	 */
	private boolean knowsStatus = false;

	/**
	 * Parking label tap. In service it toggles parked and free moving, saving the location before
	 * parking so validateTaxiParkedState can later measure how far the taxi moved. The state,
	 * location requests and marker are refreshed after every tap, in service or not.
	 */
	View.OnClickListener parkingChangeClick = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
			{
			if (HomeActivity.this.isOnService)
				{
				SoundManager.playSound(HomeActivity.this, Constants.SOUND_CLICK, false, false, false);
				// Parked goes straight to free moving with no saved location; only the step into
				// parked calls saveLocBeforeParked.
				if (HomeActivity.this.isparked)
					{
					HomeActivity.this.isparked = false;
					}
				else
					{
					HomeActivity.this.isparked = true;
					HomeActivity.this.saveLocBeforeParked();
					}
				HomeActivity.this.updateUI();
				}
			// Second flag false: the state goes to the service and server without asking for a
			// server acknowledgement.
			HomeActivity.this.sendGlobalStateToLocService(true, false);
			HomeActivity.this.updateLocationRequests();
			HomeActivity.this.refreshMapWithCurrentMarkerPoint(2);
			}
	};

	/**
	 * Status label tap, used as the main step-forward action. Working: on call checks in, on trip
	 * or checkout opens payment, street pickups start the auto-payment countdown once the server
	 * has created the request. Free: starts a new street pickup. Out of service: back in service,
	 * unless the login is too old.
	 */
	View.OnClickListener serviceChangeClick = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
			{
			SoundManager.playSound(HomeActivity.this, Constants.SOUND_CLICK, false, false, false);
			if (HomeActivity.this.isOnService)
				{
				if (HomeActivity.this.isOnWork)
					{
					// On call, the tap is the same as the check-in button: passenger picked up,
					// trip starts.
					if (HomeActivity.this.busySubState == Constants.BUSY_ONCALL)
						{
						HomeActivity.this.onClickCheckInOutButton(null);
						}
					else if ((HomeActivity.this.busySubState == Constants.BUSY_ONTRIP) || (HomeActivity.this.busySubState == Constants.BUSY_ONCHECKOUT))
						{
						// The trip is moved to checkout and reported, with acknowledgement, before
						// EndTripActivity opens, so the service already knows the driver is
						// paying.
						HomeActivity.this.busySubState = Constants.BUSY_ONCHECKOUT;
						HomeActivity.this.sendGlobalStateToLocService(true, true);
						HomeActivity.this.startPaymentProcess(false, null);
						}
					else if (HomeActivity.this.busySubState == Constants.BUSY_ONCHECKOUT_DUMMY)
						{
						// A street pickup already in checkout restarts the auto-payment countdown
						// instead of opening the payment form.
						HomeActivity.this.askUserForSimplifiedPaymentMode(true);
						}
					else if (HomeActivity.this.busySubState == Constants.BUSY_ONPAY)
						{
						// BUSY_ONPAY keeps its state and reopens the payment form, e.g. after a
						// failed payment.
						HomeActivity.this.sendGlobalStateToLocService(true, true);
						HomeActivity.this.startPaymentProcess(false, null);
						}
					else if (HomeActivity.this.busySubState == Constants.BUSY_ONPAY_DUMMY_SR)
						{
						HomeActivity.this.busySubState = Constants.BUSY_ONCHECKOUT_DUMMY;
						HomeActivity.this.askUserForSimplifiedPaymentMode(true);
						}
					else if ((HomeActivity.this.busySubState == Constants.BUSY_SELF_STREETPICKUP) || (HomeActivity.this.busySubState == Constants.BUSY_NONE))
						{
						// For a street pickup the server-side creation status decides: 1600 means
						// the request exists and payment can start, 1500 means the server has not
						// answered yet, 1700 means creation failed and only a log line is written.
						Tlog.d(TAG, "dummyServReqStartStatus =" + HomeActivity.this.dummyServReqStartStatus);
						if (HomeActivity.this.dummyServReqStartStatus == 1600)
							{
							HomeActivity.this.busySubState = Constants.BUSY_ONCHECKOUT_DUMMY;
							HomeActivity.this.sendGlobalStateToLocService(true, false);
							HomeActivity.this.askUserForSimplifiedPaymentMode(true);
							}
						else if (HomeActivity.this.dummyServReqStartStatus == 1500)
							{
							// street pickup still being created on the server
							UIutils.showSimpleYesNoDialog(HomeActivity.this, HomeActivity.this.getString(R.string.msg_warning),
									HomeActivity.this.getString(R.string.msg_error_dummy_sr_still_creating_wait_abort),
									HomeActivity.this.getString(R.string.msg_wait), new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(final DialogInterface dialog, final int which)
											{
											// The status is read again when the driver taps wait,
											// since it may have changed while the dialog was open:
											// a failure by then starts a new street pickup, a
											// still-pending request sends message 333 to the
											// service.
											if (HomeActivity.this.dummyServReqStartStatus == 1700)
												{
												HomeActivity.this.checkNetAndStartNewDummySrequest();
												}
											else if (HomeActivity.this.dummyServReqStartStatus == 1500)
												{
												HomeActivity.this.sendMessageToLocalService(333, null);
												}
											UIutils.closeDialog(dialog);
											}
									}, HomeActivity.this.getString(R.string.button_cancel_service), new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(final DialogInterface dialog, final int which)
											{
											// Abandons the pending street pickup and returns to
											// free, in service.
											HomeActivity.this.resetAppState();
											UIutils.closeDialog(dialog);
											}
									});
							}
						else if (HomeActivity.this.dummyServReqStartStatus == 1700)
							{
							Tlog.d(TAG, "Erro dummyServRequestInvalido: " + HomeActivity.this.dummyServReqStartStatus);
							}
						else
							{
							Tlog.d(TAG, "Erro dummyServRequestInvalido: " + HomeActivity.this.dummyServReqStartStatus);
							}
						}
					}
				else
					{
					// A free driver tapping the status starts a street pickup: the previous
					// request is dropped and a new one is created once the network check passes.
					HomeActivity.this.serviceRequest = null;
					HomeActivity.this.checkNetAndStartNewDummySrequest();
					}
				}
			else if ((System.currentTimeMillis() - HomeActivity.this.preferences.getLong("lastLogin", 0L) > 165600000L)
					&& (HomeActivity.this.preferences.getLong("lastLogin", 0L) > 0L))
				{
				// Out of service with a recorded login: 165600000 ms is 46 hours, so a login older
				// than that asks the driver to log in again. A stored 0, meaning no login was
				// recorded, skips this check.
				Tlog.d(TAG, "LOGIN EXPIRED!, QUITING!");
				HomeActivity.this.showOkToRelogin(HomeActivity.this.getString(R.string.msg_error_session_expired));
				}
			else
				{
				// Otherwise the driver comes back in service, free and not working.
				HomeActivity.this.resetAppState();
				}

			// Runs after every branch so the map and panels reflect whatever state the tap
			// produced.
			HomeActivity.this.updateMapLocationsAndRefresh(false);
			HomeActivity.this.updateUI();
			}
	};


	/**
	 * Request codes matched in onActivityResult for EndTripActivity and RatingActivity.
	 */
	public static final int SERVICE_PAYMENT_RESPONSE_CODE = 1001;
	public static final int RATING_RESPONSE_CODE = 1002;

	protected static Activity homeActivity = null;

	/**
	 * Static so that messages queued while unbound survive a new activity instance. Each Bundle
	 * carries its message id under ExternalMessageId, and checkQueue sends them in arrival order.
	 */
	private static LinkedList<Bundle> commServiceMessageQueue = new LinkedList<Bundle>();

	private void addBearingValToList(float newBearingSample)
		{
		// keep at most two bearing samples
		if (this.runningTotal.size() == 2)
			{
			// With two samples held, the second is removed before appending, so the list keeps the
			// first sample and the newest: [10, 20] plus 30 becomes [10, 30].
			this.runningTotal.remove(this.runningTotal.size() - 1);
			}

		this.runningTotal.add(new Float(newBearingSample));
		}

	private float getAverageBearingFromList()
		{
		float tot = 0;
		for (Float bearing : this.runningTotal)
			{
			tot += bearing;
			}

		// Mean of the held samples, or 0 when there are none: [10, 30] gives 20.
		return (this.runningTotal.size() > 0) ? tot / this.runningTotal.size() : 0;
		}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState)
		{
		// Any exception during setup is logged and the activity finishes, so a half-built screen
		// is never left running.
		try
			{
			super.onCreate(savedInstanceState);

			// Launched with FLAG_ACTIVITY_BROUGHT_TO_FRONT, this instance finishes at once so the
			// screen already on top of the task stays visible.
			if ((this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0)
				{
				Tlog.d(TAG, "Will Show LAST VIEWED ACTIVITY INSTEAD OF THIS!");
				this.finish();
				}
			else
				{
				this.initUI(savedInstanceState);

				// listens for the shift end broadcast
				final IntentFilter filterSend = new IntentFilter("ShiftEndEndBroadcastFilter");
				// Any broadcast with this action switches the driver out of service and finishes
				// the activity through prepareQuitAppForShiftEnd.
				this.sentSmsBroadcastCome = new BroadcastReceiver()
					{
					@Override
					public void onReceive(final Context context, final Intent intent)
						{
						HomeActivity.this.prepareQuitAppForShiftEnd();
						}
					};

				this.registerReceiver(this.sentSmsBroadcastCome, filterSend);
				}
			} catch (final Exception e)
			{
			Tlog.e(TAG, "Fatal exception oncreate! Quiting app!", e);
			this.finish();
			}
		}

	/**
	 * Looks up the views, starts and binds CommService, installs the map tap handler and panel
	 * listeners, and seeds currentLocation. Views found here are used by updateUI and the
	 * handlers, so this must run before any of them; a few proposal and dialog views are looked up
	 * later where they are shown.
	 */
	public void initUI(final Bundle savedInstanceState)
		{
		this.setContentView(R.layout.home_d3);

		this.button_home = (ImageButton) this.findViewById(R.id.map_button_home);

		this.textViewMoradaPaxPickup = (TextView) this.findViewById(R.id.textViewMoradaPaxPickup);
		this.textViewPaxPickupObserv = (TextView) this.findViewById(R.id.textViewPaxPickupObserv);
		this.textViewMoradaPaxDestination = (TextView) this.findViewById(R.id.textViewMoradaPaxDestination);
		this.textViewDuration = (TextView) this.findViewById(R.id.textViewDuration);
		this.textViewMapBottomUserName = (TextView) this.findViewById(R.id.textViewMapBottomUserName);

		this.textViewMoradaPaxPickup.setSelected(true);
		this.textViewPaxPickupObserv.setSelected(true);

		this.imageButtonNoNetwork = (ImageButton) this.findViewById(R.id.ImageButtonNoNetwork);
		this.imageButtonNoNetwork.setVisibility(View.INVISIBLE);

		this.netfailIconFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.tweenimageview);

		this.mapView = (MapView) this.findViewById(R.id.home_map);

		this.textViewTaximMOTD = (TextView) this.findViewById(R.id.textViewMOTD);

		// Keeps the display on while this screen is in front.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Tlog.d(TAG, "onCreate -> initUI");

		// Starting the service before binding keeps it alive when this activity later unbinds,
		// since a started service does not stop with its last binding.
		this.startService(new Intent(this, CommService.class));

		// Binding repeats in onStart and onResume; each result overwrites isBound.
		if (!this.isBound)
			{
			this.isBound = this.bindService(new Intent(this, CommService.class), this.commServiceConnection,
					Context.BIND_AUTO_CREATE);
			}

		if (this.mapView != null)
			{
			// A touch shorter than 150 ms counts as a tap and advances the centering. On call the
			// cycle is 0 to 1 (zoom 18) to 2 (zoom 17) to 0 (zoom 18); on trip or checkout it is 0
			// to 3 (zoom 18) to 2 to 0. Returning false leaves the touch to the map for panning.
			this.mapView.setOnTouchListener(new View.OnTouchListener()
			{
					// short taps on the map cycle through the centering modes
					private final static int MAX_CLICK_DURATION = 150;
					private long startClickTime;

				@Override
				public boolean onTouch(final View v, final MotionEvent event)
					{
					if (event.getAction() == MotionEvent.ACTION_DOWN)
						{
						this.startClickTime = Calendar.getInstance().getTimeInMillis();
						}

					if (event.getAction() == MotionEvent.ACTION_UP)
						{
						// Press and release times come from the wall clock; e.g. a release 120 ms
						// after the press counts as a tap, 200 ms does not.
						if (Calendar.getInstance().getTimeInMillis() - this.startClickTime < MAX_CLICK_DURATION)
							{
							switch (HomeActivity.this.centerMapMode)
								{
								case 0:
									HomeActivity.this.setMapCenterOnTaxiDestination();
									break;
								case 1:
									HomeActivity.this.setMapCenteringInOverlay(2, (byte) 17);
									break;
								case 2:
									HomeActivity.this.setMapCenteringInOverlay(0, (byte) 18);
									break;
								case 3:
									HomeActivity.this.setMapCenteringInOverlay(2, (byte) 18);
									break;
								}
							}
						}

					return false;
					}
			});
			}

		// Placeholder location so marker drawing has an object before the service reports a
		// position.
		this.currentLocation = new Location("provider");

		this.button_showMapOnOff = (Button) this.findViewById(R.id.mapShowButton);
		this.scrollView_msg_scroller = (ScrollView) this.findViewById(R.id.messageScroller);

		this.imageLogoTm = (ImageView) this.findViewById(R.id.imageViewLogoGalrefen_map);

		this.imageMapRendering = (ProgressBar) this.findViewById(R.id.progressBarMap);

		// check if app was started by splash/still alive or not
		if (savedInstanceState == null)
			{
			Tlog.d(TAG, "STARTED BY SPLASH");

			this.activityStartedBySplash = true;

			// Only a missing extras Bundle throws the NullPointerException that selects the fixed
			// default position below; a present Bundle without these keys reads them as 0.
			try
				{
				// We have information for this map preset coordinates
				this.currentLocation.setLatitude(this.getIntent().getExtras().getDouble("lat"));
				this.currentLocation.setLongitude(this.getIntent().getExtras().getDouble("lon"));
				this.currentLocation.setAccuracy(this.getIntent().getExtras().getFloat("accuracy"));
				} catch (final NullPointerException e)
				{
				// default location for showing on map
				this.currentLocation.setLatitude(38.725282);
				this.currentLocation.setLongitude(-9.1501);
				this.currentLocation.setAccuracy(0);
				this.currentLocation.setBearing(0);
				this.currentLocation.setTime(0);

				}

			}
		else
			{
			this.activityStartedBySplash = false;

			Tlog.d(TAG, "NOT STARTED BY SPLASH");
			}

		// true shows the show-map button and message scroller instead of the map; the map appears
		// only when the driver taps that button.
		this.initMap(true);

		this.refreshMapWithCurrentMarkerPoint(2);

		// -------------------
		// RIGHT PANEL RELATED
		// ------------------------------------------

		this.serviceStatusText = (TextView) this.findViewById(R.id.textView_taxi_status);
		this.parkingStatusText = (TextView) this.findViewById(R.id.textview_taxi_parking_status);

		this.textViewUserFNameServ = (TextView) this.findViewById(R.id.textViewUserFullNameService);

		this.rightPanelLevel3Btn = (TextView) this.findViewById(R.id.button_level3);
		this.rightPanelLevel4Btn = (TextView) this.findViewById(R.id.button_level4);
		this.rightPanelLevel5Btn = (TextView) this.findViewById(R.id.button_level5);
		this.alertButton = (ImageButton) this.findViewById(R.id.button_alert);
		this.viewFlipperRightPanel = (ViewFlipper) this.findViewById(R.id.viewFlipperRightPanel);
		this.viewFlipperCenterPanel = (ViewFlipper) this.findViewById(R.id.viewFlipperCenter);

		this.button_checkin_out = (ImageButton) this.findViewById(R.id.button_checkin_out);

		// Tapping the address lines recenters the map on the taxi and its current target.
		this.textViewMoradaPaxPickup.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(final View v)
				{
				HomeActivity.this.setMapCenterOnTaxiDestination();
				}
		});

		this.textViewPaxPickupObserv.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(final View v)
				{
				HomeActivity.this.setMapCenterOnTaxiDestination();
				}
		});

		if (this.button_showMapOnOff != null)
			{
			// The button hides itself and the messages, then the map is started and shown after a
			// 100 ms delay.
			this.button_showMapOnOff.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
					{
					HomeActivity.this.button_showMapOnOff.setVisibility(View.INVISIBLE);
					HomeActivity.this.scrollView_msg_scroller.setVisibility(View.INVISIBLE);

					HomeActivity.this.showMapWithDelay(100);

					}
			});
			}

		if (this.rightPanelLevel3Btn != null)
			{
			// Level 3 acts as the bell: it tells the passenger the taxi has arrived.
			this.rightPanelLevel3Btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
					{
					HomeActivity.this.onClickBellNotifyPax(null);
					}
			});
			}

		if (this.alertButton != null)
			{
			// The context menu is registered only while it is opened, so a long press on the
			// button does not open it.
			this.alertButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
					{
					SoundManager.playSound(HomeActivity.this, Constants.SOUND_CLICK, false, false, false);

					HomeActivity.this.registerForContextMenu(v);
					HomeActivity.this.openContextMenu(v);
					HomeActivity.this.unregisterForContextMenu(v);

					HomeActivity.this.updateUI();
					}
			});
			}

		if (this.rightPanelLevel4Btn != null)
			{
			this.rightPanelLevel4Btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
					{

					// On call, level 4 checks in and resets centering; in any other case it acts
					// exactly like a tap on the status label.
					if (HomeActivity.this.isOnWork && HomeActivity.this.busySubState == Constants.BUSY_ONCALL)
						{
						HomeActivity.this.centerMapMode = 0;
						HomeActivity.this.onClickCheckInOutButton(null);
						}
					else
						{
						HomeActivity.this.serviceStatusText.performClick();
						}

					HomeActivity.this.updateUI();
					}
			});
			}
		if (this.rightPanelLevel5Btn != null)
			{
			this.rightPanelLevel5Btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
					{
					SoundManager.playSound(HomeActivity.this, Constants.SOUND_CLICK, false, false, false);

					HomeActivity.this.registerForContextMenu(v);
					HomeActivity.this.openContextMenu(v);
					HomeActivity.this.unregisterForContextMenu(v);

					HomeActivity.this.updateUI();
					}
			});
			}

		// A failure while attaching these two listeners is logged and the rest of the screen still
		// works.
		try
			{
			if (this.serviceStatusText != null)
				{
				this.serviceStatusText.setOnClickListener(this.serviceChangeClick);
				}

			if (this.parkingStatusText != null)
				{
				this.parkingStatusText.setOnClickListener(this.parkingChangeClick);
				}
			} catch (final Exception ex)
			{
			Tlog.e(TAG, null, ex);
			}

		// -----------------END RIGHT PANEL RELATED

		}

	/**
	 * On call the map frames the taxi and pickup point (mode 1), on trip or checkout the taxi and
	 * destination (mode 3), both at zoom 18; other states leave centering unchanged.
	 */
	private void setMapCenterOnTaxiDestination()
		{
		if (this.busySubState == Constants.BUSY_ONCALL)
			{
			this.setMapCenteringInOverlay(1, (byte) 18);
			} else if ((this.busySubState == Constants.BUSY_ONTRIP) || (this.busySubState == Constants.BUSY_ONCHECKOUT))
			{
			this.setMapCenteringInOverlay(3, (byte) 18);
			}
		}

	/**
	 * The mode is stored before refreshing so frameTaxiPaxWithPath picks it up; without a MapLib
	 * only the mode changes.
	 */
	private void setMapCenteringInOverlay(final int centerMode, final byte zoomLevel)
		{
		this.centerMapMode = centerMode;
		if (this.mapLib != null)
			{
			this.mapLib.setZoomLevel(zoomLevel);
			}
		this.updateMapLocationsAndRefresh(false);
		}

	/**
	 * Either way mapLib exists afterwards. true keeps the map hidden behind the show-map button
	 * and message scroller; false hides those and shows the map after one second.
	 */
	private void initMap(final boolean showMapOnOffSwitch)
		{
		if (showMapOnOffSwitch)
			{
			if (this.mapLib == null)
				{
				this.mapLib = new MapLib();
				}
			this.button_showMapOnOff.setVisibility(View.VISIBLE);
			this.button_home.setVisibility(View.INVISIBLE);

			this.scrollView_msg_scroller.setVisibility(View.VISIBLE);
			}
		else
			{
			this.button_showMapOnOff.setVisibility(View.INVISIBLE);
			this.scrollView_msg_scroller.setVisibility(View.INVISIBLE);

			if (this.mapLib == null)
				{
				this.mapLib = new MapLib();
				}

			this.showMapWithDelay(1000);
			}

		}

	/**
	 * Shows the map once rendering has settled or after a timeout, using three threads: a poller,
	 * a timer that sleeps delayMS, starts the map on its own thread and sets timedOut six seconds
	 * later, and the map-start thread. With delayMS 1000 the map becomes visible at most about
	 * seven seconds after the call.
	 */
	private void showMapWithDelay(final int delayMS)
		{
		this.timedOut = false;
		// A delay of 0 skips the spinner and keeps the message of the day visible.
		if (delayMS > 0)
			{
			((ProgressBar) this.findViewById(R.id.progressBarMap)).setVisibility(View.VISIBLE);
			this.textViewTaximMOTD.setVisibility(View.INVISIBLE);
			}

		new Thread(new Runnable()
		{
			@Override
			public void run()
				{

				boolean mapRendered = false;

				// puts a counter, for 6 seconds after which jobqueue will be assumed to have failed for whatever
				// reason...

					new Thread(new Runnable()
					{
						@Override
						public void run()
							{
							Tlog.e(TAG, "timedOut start");
							try
								{
								Thread.sleep(delayMS);
								} catch (final InterruptedException e)
								{
								}
							Tlog.e(TAG, "timedOut start-execute after delay");

							new Thread(new Runnable()
							{
								@Override
								public void run()
									{

									// Created here if absent so startMap never calls into a
									// missing MapLib.
									if (HomeActivity.this.mapLib == null)
										{
										HomeActivity.this.mapLib = new MapLib();
										}
									// The marker is drawn only after a successful start; a failure
									// has already shown the relogin dialog.
									if (HomeActivity.this.startMap())
										{
										HomeActivity.this.refreshMapWithCurrentMarkerPoint(2);
										}
									}
							}).start();

							// Six one-second sleeps after the start delay bound how long the
							// poller can wait.
							int timerCounter = 0;
							while (timerCounter < 6)
								{
								try
									{
									Thread.sleep(1000);
									} catch (final InterruptedException e)
									{
									}
								timerCounter++;
								}

							HomeActivity.this.timedOut = true;

							}
					}).start();

				// Polls every 500 ms; an empty render job queue counts as finished.
				while (!HomeActivity.this.timedOut && !mapRendered)
					{

					try
						{
						Thread.sleep(500);
						} catch (final InterruptedException e)
						{
						}

					if (HomeActivity.this.mapView.getJobQueue().isEmpty())
						{
						mapRendered = true;
						}

					Tlog.w(TAG, "timedOut=" + HomeActivity.this.timedOut + " mapRendered=" + mapRendered);
					}

				Tlog.w(TAG, "timedOut or mapRendered so EXITING!");

				// View changes must run on the UI thread, so the swap from logo to map is posted
				// there.
				HomeActivity.this.runOnUiThread(new Runnable()
				{

					@Override
					public void run()
						{
						HomeActivity.this.textViewTaximMOTD.setVisibility(View.INVISIBLE);
						HomeActivity.this.imageLogoTm.setVisibility(View.INVISIBLE);
						HomeActivity.this.imageMapRendering.setVisibility(View.INVISIBLE);

						HomeActivity.this.button_showMapOnOff.setVisibility(View.INVISIBLE);
						HomeActivity.this.scrollView_msg_scroller.setVisibility(View.INVISIBLE);
						HomeActivity.this.button_home.setVisibility(View.VISIBLE);

						HomeActivity.this.mapView.setVisibility(View.VISIBLE);
						}
				});

				}
		}).start();

		}

	/**
	 * Runs on a worker thread. A failed start posts the map-error dialog to the UI thread, whose
	 * only button logs off and opens the login screen.
	 */
	private boolean startMap()
		{
		boolean success = false;
		if (!this.mapLib.startMap(this.mapView, this.currentLocation, true))
			{
			this.runOnUiThread(new Runnable()
			{
					@Override
					public void run()
						{
						HomeActivity.this.notifyUserOfMapErrorAndGotoLogin();
						}
			});

			success = false;
			}
		else
			{
			success = true;
			}
		return success;
		}

	private void notifyUserOfMapErrorAndGotoLogin()
		{
		this.showOkToRelogin(this.getString(R.string.msg_error_map_init));
		}

	/**
	 * The only button logs off, unbinds and opens login, so every caller of this ends the session.
	 */
	private void showOkToRelogin(final String message)
		{
		SoundManager.playSound(this, Constants.SOUND_NOTIF_KO, false, false, false);
		UIutils.showSimpleOkDialog(this, this.getString(R.string.msg_warning), message, this.getString(R.string.button_ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
				{
				HomeActivity.this.quitAndCallLoginActivity();
				}
		});
		}

	/**
	 * true opens the countdown that pays a street pickup automatically; false opens
	 * EndTripActivity for a normal request.
	 */
	private void askUserForSimplifiedPaymentMode(final boolean isDummy)
		{
		if (isDummy)
			{
			// send directly with just <SERVICE> cost
			this.showAutoPaymentProcessDialog(this.getString(R.string.msg_auto_paying_in));
			}
		else
			{
			this.startPaymentProcess(false, null);
			}

		}

	/**
	 * Runs the network check on a worker thread. When it returns true the street-pickup request is
	 * sent and the marker refreshed from this thread, with only updateUI posted to the UI thread;
	 * otherwise the two listeners passed in either retry this method or reset the state.
	 */
	private void checkNetAndStartNewDummySrequest()
		{
		new Thread(new Runnable()
		{
			@Override
			public void run()
				{
				if (NetAccess.checkNetworkConnection(HomeActivity.this, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int whichButton)
						{
						HomeActivity.this.checkNetAndStartNewDummySrequest();
						UIutils.closeDialog(dialog);
						}
				}, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int whichButton)
						{
						HomeActivity.this.resetAppState();
						UIutils.closeDialog(dialog);
						}
				}))
					{
					HomeActivity.this.sendNewDummyServiceRequestToServer();
					HomeActivity.this.refreshMapWithCurrentMarkerPoint(2);
					HomeActivity.this.runOnUiThread(new Runnable()
					{
							@Override
							public void run()
								{
								HomeActivity.this.updateUI();
								}
					});
					}

				}
		}).start();
		}

	/**
	 * Home button: zoom 18, centering 0, and a forced route fetch for the current target.
	 */
	@Override
	public void onClickHomeLocation(final View view)
		{
		SoundManager.playSound(this, Constants.SOUND_CLICK, false, false, false);
		if (this.mapLib != null)
			{
			this.mapLib.setZoomLevel((byte) 18);
			}
		this.centerMapMode = 0;
		Tlog.e(TAG, "updateMapLocationsAndRefresh SPOT 2");
		this.updateMapLocationsAndRefresh(true);
		}

	/**
	 * The status is set to 1500 before message 460 goes out, so a status tap while waiting for the
	 * server shows the wait dialog. The driver then becomes working, unparked, on a street pickup,
	 * and the state goes to the service only, not to the server.
	 */
	private void sendNewDummyServiceRequestToServer()
		{
		this.dummyServReqStartStatus = 1500;

		this.sendMessageToLocalService(460, null);

		this.busySubState = Constants.BUSY_SELF_STREETPICKUP;
		this.isOnWork = true;
		this.isparked = false;
		this.sendGlobalStateToLocService(false, false);
		this.updateLocationRequests();
		}

	/**
	 * Picks what to draw from the state. Working: on call frames taxi and pickup, street pickups
	 * just move the marker, a request with a non-zero destination latitude frames taxi and
	 * destination, and any other request only moves the marker; with no request nothing is drawn.
	 * Not working: the marker is redrawn.
	 */
	private void updateMapLocationsAndRefresh(final boolean forceRouteFetch)
		{
		Tlog.w(TAG, "STATE WHEN updateMapLocationsAndRefresh executed: onservice= " + this.isOnService + " onwork=" + this.isOnWork);

		if (this.isOnService && this.isOnWork)
			{
			this.updateLocationRequests();
			// we are showing either path or just map - PAX TO TAXI
			if (this.busySubState == Constants.BUSY_ONCALL)
				{
				this.frameTaxiPaxWithPath(this.mapView, 1, this.currentLocation, this.pickupLocation, forceRouteFetch);

				}
			else if (this.busySubState == Constants.BUSY_SELF_STREETPICKUP)
				{
				// just refresh taxi position
				Tlog.w(TAG, "HOMEBUTTON PRESSED and OTHER! 1");
				this.refreshMapWithCurrentMarkerPoint(2);

				}
			else if (this.serviceRequest != null)
				{
				// A destination latitude of 0 is taken as no destination.
				if (this.serviceRequest.getDestinationLat() != 0)
					{
					// refresh taxi position and rebuild path
					Location tempLoc = new Location("provider");
					tempLoc.setLatitude(this.serviceRequest.getDestinationLat());
					tempLoc.setLongitude(this.serviceRequest.getDestinationLon());

					Tlog.w(TAG, "refetching point 2");

					this.frameTaxiPaxWithPath(this.mapView, 2, this.currentLocation, tempLoc, forceRouteFetch);

					}
				else
					{
					this.refreshMapWithCurrentMarkerPoint(2);
					}
				}
			}
		else
			{
			// In service and parked, the location requests are left as they are; in every other
			// non-working case they are refreshed first.
			if (this.isOnService && this.isparked)
				{
				this.refreshMapWithCurrentMarkerPoint(2);
				Tlog.w(TAG, "HOMEBUTTON PRESSED AND NOT UPDATING CURRENTPOINT DRAW BECAUSE PARKED!");
				}
			else
				{
				this.updateLocationRequests();
				Tlog.w(TAG, "HOMEBUTTON PRESSED and OTHER! 2");
				this.refreshMapWithCurrentMarkerPoint(2);

				}
			}

		}

	/**
	 * Turns the framing mode and centerMapMode into the code passed to frameTaxiAndPaxOrigDest.
	 * Framing 1 gives 10 with centering 1, 1 with centering 0 and 100 otherwise; framing 2 gives
	 * 20 with centering 3, 2 with centering 0 and 200 otherwise. E.g. framing 2 with centering 2
	 * gives 200. Other framing values skip framing, but the route is still drawn.
	 */
	public void frameTaxiPaxWithPath(final MapView mapView, final int framingMode, final Location locA, final Location locB,
			final boolean forceRouteFetch)
		{
		Tlog.w(TAG, "frameTaxiPaxWithPath callled with fmode=" + framingMode + " and centermode= " + this.centerMapMode);

		if (framingMode == 1)
			{
			if (this.centerMapMode == 1)
				{
				this.frameTaxiAndPaxOrigDest(mapView, 10, locA, locB);
				}
			else if (this.centerMapMode == 0)
				{
				this.frameTaxiAndPaxOrigDest(mapView, 1, locA, locB);
				}
			else
				{
				this.frameTaxiAndPaxOrigDest(mapView, 100, locA, locB);
				}

			}
		else if (framingMode == 2)
			{
			if (this.centerMapMode == 3)
				{
				this.frameTaxiAndPaxOrigDest(mapView, 20, locA, locB);
				}
			else if (this.centerMapMode == 0)
				{
				this.frameTaxiAndPaxOrigDest(mapView, 2, locA, locB);
				}
			else
				{
				Tlog.w(TAG, "FRAME 2 100");
				this.frameTaxiAndPaxOrigDest(mapView, 200, locA, locB);
				}
			}

		// The route is checked after framing, so it is drawn over the newly framed area.
		this.checkLocationAndDrawRoute(forceRouteFetch, locA, locB);
		}

	/**
	 * Acts only on call: the passenger is aboard, so the trip starts, the state is reported with
	 * acknowledgement, the bottom bar shows the user name and the route is refetched toward the
	 * destination. In other states the tap does nothing.
	 */
	public void onClickCheckInOutButton(final View v)
		{
		if (this.busySubState == Constants.BUSY_ONCALL)
			{
			this.isOnWork = true;
			this.busySubState = Constants.BUSY_ONTRIP;
			this.sendGlobalStateToLocService(true, true);
			this.showMapBottomInformationWithUsername(this.serviceRequest);

			this.updateUI();

			Tlog.e(TAG, "updateMapLocationsAndRefresh SPOT 3");
			this.updateMapLocationsAndRefresh(true);
			SoundManager.playSound(this, Constants.SOUND_CLICK, false, false, false);

			// Notification 1110 is passed to the service with no extra parameters.
			this.sendNotificationToPaxThroughLocService(1110, null);
			}
		}

	/**
	 * Disables the view by id on the UI thread, sleeps on a worker thread for the given seconds,
	 * then re-enables it; a view that cannot be found is ignored. E.g. (button_level3, 5) blocks
	 * the bell for five seconds.
	 */
	public void tempDisableWidget(final int widgetCode, final int disableSeconds)
		{
		new Thread(new Runnable()
		{
			@Override
			public void run()
				{
				HomeActivity.this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
						{
						try
							{
							HomeActivity.this.findViewById(widgetCode).setEnabled(false);
							} catch (final Exception e)
							{
							}

						}
				});
				try
					{
					// Seconds become milliseconds here: 2 sleeps 2000 ms.
					Thread.sleep(disableSeconds * 1000);
					} catch (final InterruptedException e)
					{
					}
				HomeActivity.this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
						{
						try
							{
							HomeActivity.this.findViewById(widgetCode).setEnabled(true);
							} catch (final Exception e)
							{
							}

						}
				});
				}
		}).start();

		}

	/**
	 * The bell is disabled for five seconds so repeated taps do not send several arrival
	 * notifications.
	 */
	public void onClickBellNotifyPax(final View v)
		{
		this.tempDisableWidget(R.id.button_level3, 5);
		this.sendNotificationToPaxThroughLocService(1100, null);
		UIutils.showToast(this, this.getString(R.string.msg_sent_taxi_arrived_to_pax), Toast.LENGTH_SHORT);
		SoundManager.playSound(this, Constants.SOUND_BELL, false, false, false);
		}


	/**
	 * Wraps the notification type and optional parameters in one Bundle sent as message 1020; a
	 * null params is stored as is.
	 */
	private void sendNotificationToPaxThroughLocService(final int notificationType, final Bundle params)
		{
		Bundle bundle = new Bundle();
		bundle.putInt("notificationType", notificationType);
		bundle.putBundle("params", params);
		this.sendMessageToLocalService(1020, bundle);
		}

	/**
	 * Redraws panels and labels from the state flags. Working: busy labels, check-in or checkout
	 * on level 4, abort on level 5, and pickup or destination details. Free: either the pending
	 * proposal or the free panel with the parking label. Out of service: only the menu button. An
	 * exception ends the update and is logged.
	 */
	private void updateUI()
		{
		try
			{
			Tlog.d(TAG, "updateUI() called with BUSY STATE= " + this.busySubState);
			// Overlays are redrawn first so the map matches whatever the panels are about to show.
			this.mapView.getOverlayController().redrawOverlays();

			if (this.isOnService)
				{
				if (this.isOnWork)
					{
					if (this.serviceRequest != null)
						{
						Tlog.d(TAG, "UPDATEUI GOT SERVICE:" + this.serviceRequest.toString());
						}

					this.rightPanelLevel3Btn.setVisibility(View.INVISIBLE);
					this.rightPanelLevel4Btn.setVisibility(View.VISIBLE);
					this.rightPanelLevel5Btn.setVisibility(View.VISIBLE);

					this.rightPanelLevel5Btn.setText(this.getString(R.string.textview_taxi_abort));

					// Trip-like states share the checkout label on level 4 and the user name in
					// the bottom bar.
					if ((this.busySubState == Constants.BUSY_ONTRIP) || (this.busySubState == Constants.BUSY_SELF_STREETPICKUP)
							|| (this.busySubState == Constants.BUSY_ONCHECKOUT_DUMMY)
							|| (this.busySubState == Constants.BUSY_ONCHECKOUT))
						{
						this.viewFlipperRightPanel.setDisplayedChild(0);
						this.viewFlipperRightPanel.setDisplayedChild(0);

						this.rightPanelLevel4Btn.setText(this.getString(R.string.textview_taxi_checkout));

						this.showMapBottomInformationWithUsername(this.serviceRequest);

						// Only on trip with a destination does the address line switch from pickup
						// to destination and the map frame taxi and destination.
						if ((this.serviceRequest != null) && (this.serviceRequest.getDestinationLat() != 0)
								&& (this.busySubState == Constants.BUSY_ONTRIP))
							{
							Tlog.d(TAG, "UPDATEUI GOT SERVICE DESTINATION!");
							Location temploc = new Location("provider");
							temploc.setLatitude(this.serviceRequest.getDestinationLat());
							temploc.setLongitude(this.serviceRequest.getDestinationLon());
							this.frameTaxiPaxWithPath(this.mapView, 2, this.currentLocation, temploc, false);
							this.textViewPaxPickupObserv.setText("");
							this.textViewMoradaPaxPickup.setText("");

							((TableLayout) this.findViewById(R.id.TableLayoutAddress)).setVisibility(View.GONE);
							// show destination address
							if (this.serviceRequest.getDestinationLat() != 0)
								{
								((TableLayout) this.findViewById(R.id.TableLayoutAddress)).setVisibility(View.VISIBLE);
								this.textViewMoradaPaxPickup.setText(this.serviceRequest.getDestinationAddress()
										+ ((this.serviceRequest.getDestinationAddressNumber() != null
												&& this.serviceRequest.getDestinationAddressNumber().length() > 0) ? ", "
												+ this.serviceRequest.getDestinationAddressNumber() : ""));
								if (this.serviceRequest.getDestinationObs() != null
										&& this.serviceRequest.getDestinationObs().length() > 0)
									{
									this.textViewPaxPickupObserv.setText(this.serviceRequest.getDestinationObs());
									}
								}

							}

						}

					// On call the pickup address, pickup notes and ring-back button are shown, and
					// the map frames taxi and pickup point; serviceRequest must be set here.
					if (this.busySubState == Constants.BUSY_ONCALL)
						{
						this.rightPanelLevel3Btn.setText(this.getString(R.string.textview_taxi_ringback));
						this.rightPanelLevel3Btn.setVisibility(View.VISIBLE);
						this.rightPanelLevel4Btn.setText(this.getString(R.string.textview_taxi_checkin));

						this.textViewUserFNameServ.setText(this.serviceRequest.getUserName());

						((TableLayout) this.findViewById(R.id.TableLayoutAddress)).setVisibility(View.VISIBLE);
						this.textViewPaxPickupObserv.setVisibility(View.VISIBLE);
						this.textViewPaxPickupObserv.setText(this.serviceRequest.getPickupObs());

						this.textViewMoradaPaxPickup.setVisibility(View.VISIBLE);
						// The house number is appended after a comma only when present: "Main St"
						// with "12" shows "Main St, 12".
						this.textViewMoradaPaxPickup.setText(((this.serviceRequest.getPickupAddressNumber() != null)
								&& (this.serviceRequest.getPickupAddressNumber().length() > 0)) ? this.serviceRequest.getPickupAddress()
								+ ", " + this.serviceRequest.getPickupAddressNumber() : this.serviceRequest.getPickupAddress());

						this.showMapBottomInformationWithUsername(this.serviceRequest);

						this.frameTaxiPaxWithPath(this.mapView, 1, this.currentLocation, this.pickupLocation, false);
						}

					this.viewFlipperCenterPanel.setDisplayedChild(0);
					this.viewFlipperCenterPanel.setDisplayedChild(0);

					if (this.busySubState == Constants.BUSY_ONCALL)
						{
						this.serviceStatusText.setText(this.getString(R.string.textview_taxi_busy_oncall));
						this.serviceStatusText.setTextColor(this.getResources().getColor(R.color.t_yellow));
						// After each on-call redraw the status label and check-in button ignore
						// taps for two seconds.
						this.tempDisableWidget(R.id.textView_taxi_status, 2);
						this.tempDisableWidget(R.id.button_level4, 2);
						}
					else
						{
						this.serviceStatusText.setText(this.getString(R.string.textview_taxi_busy));
						this.serviceStatusText.setTextColor(this.getResources().getColor(R.color.t_red));
						}

					this.parkingStatusText.setVisibility(View.INVISIBLE);
					this.button_checkin_out.setVisibility(View.VISIBLE);

					}
				else
					{
					// BUSY_ACCEPTING while not working means a proposal is pending, so it is shown
					// again instead of the free panel.
					if (this.busySubState == Constants.BUSY_ACCEPTING)
						{
						if (this.serviceRequest != null)
							{
							this.showNewServiceRequestProposal(this.serviceRequest);
							}
						}
					else
						{
						this.viewFlipperCenterPanel.setDisplayedChild(0);
						this.viewFlipperRightPanel.setDisplayedChild(0);

						this.viewFlipperCenterPanel.setDisplayedChild(0);
						this.viewFlipperRightPanel.setDisplayedChild(0);

						((TableLayout) this.findViewById(R.id.TableLayoutAddress)).setVisibility(View.GONE);
						this.textViewMoradaPaxPickup.setText("");
						this.textViewPaxPickupObserv.setText("");
						this.textViewUserFNameServ.setText("");

						this.textViewMoradaPaxPickup.setVisibility(View.INVISIBLE);
						this.textViewPaxPickupObserv.setVisibility(View.INVISIBLE);

						this.serviceStatusText.setText(this.getString(R.string.textview_taxi_availabe));
						this.hideMapBottomInformation();
						// Parked shows the blue parked text, free moving the green one.
						if (this.isparked)
							{
							this.parkingStatusText.setTextColor(this.getResources().getColor(R.color.t_blue));
							this.parkingStatusText.setText(this.getString(R.string.textview_taxi_parking_status_parado_praca));
							}
						else
							{
							this.parkingStatusText.setTextColor(this.getResources().getColor(R.color.t_green));
							this.parkingStatusText.setText(this.getString(R.string.textview_taxi_parking_status_livre_a_circular));
							}
						this.parkingStatusText.setVisibility(View.VISIBLE);
						this.serviceStatusText.setTextColor(this.getResources().getColor(R.color.t_green));
						this.rightPanelLevel3Btn.setText(this.getString(R.string.textview_taxi_ringback));
						this.rightPanelLevel4Btn.setText(this.getString(R.string.textview_taxi_checkin));
						this.rightPanelLevel5Btn.setText(this.getString(R.string.textview_taxi_menu));

						this.rightPanelLevel3Btn.setVisibility(View.INVISIBLE);
						this.rightPanelLevel4Btn.setVisibility(View.VISIBLE);
						this.rightPanelLevel5Btn.setVisibility(View.VISIBLE);
						}
					}
				}
			else
				{
				// Out of service only the menu button stays, offering to go free, the profile,
				// about and turn off.
				try
					{
					this.viewFlipperRightPanel.setDisplayedChild(0);
					this.viewFlipperRightPanel.setDisplayedChild(0);
					this.serviceStatusText.setText(this.getString(R.string.textview_taxi_out_of_service));
					this.serviceStatusText.setTextColor(this.getResources().getColor(R.color.t_light_gray));
					this.parkingStatusText.setVisibility(View.INVISIBLE);

					this.rightPanelLevel3Btn.setVisibility(View.INVISIBLE);
					this.rightPanelLevel4Btn.setVisibility(View.INVISIBLE);
					this.rightPanelLevel5Btn.setVisibility(View.VISIBLE);
					} catch (final Exception ex)
					{
					}
				}
			} catch (final Exception e)
			{
			Tlog.e(TAG, "Error updatingUI:", e);
			}

		}

	/**
	 * Shows the destination line only for requests whose subtype is DESTINATION; any exception,
	 * such as a null subtype, leaves just the empty bar.
	 */
	private void showMapBottomInformationWithDestination(final ServiceRequest sr)
		{
		((TableLayout) this.findViewById(R.id.TableLayoutMapBottom)).setVisibility(View.VISIBLE);
		this.textViewMoradaPaxDestination.setVisibility(View.GONE);
		this.textViewDuration.setVisibility(View.GONE);
		this.textViewMapBottomUserName.setVisibility(View.GONE);

		try
			{
			if (sr.getSubType().equals("DESTINATION"))
				{
				this.textViewMoradaPaxDestination.setText(this.getString(R.string.destination) + ": " + sr.getDestinationFullAddress());
				this.textViewMoradaPaxDestination.setVisibility(View.VISIBLE);
				}
			} catch (final Exception ex)
			{
			}
		}

	/**
	 * The name is read from the serviceRequest field; when that is null the exception is swallowed
	 * and the bar shows with the name hidden.
	 */
	private void showMapBottomInformationWithUsername(final ServiceRequest sr)
		{
		((TableLayout) this.findViewById(R.id.TableLayoutMapBottom)).setVisibility(View.VISIBLE);
		this.textViewMoradaPaxDestination.setVisibility(View.GONE);
		this.textViewDuration.setVisibility(View.GONE);
		this.textViewMapBottomUserName.setVisibility(View.GONE);

		try
			{
			this.textViewMapBottomUserName.setText(this.serviceRequest.getUserName());
			this.textViewMapBottomUserName.setVisibility(View.VISIBLE);
			} catch (final Exception ex)
			{
			}

		}

	/**
	 * Clears the texts as well as hiding them, so a later request never shows old values.
	 */
	private void hideMapBottomInformation()
		{
		((TableLayout) this.findViewById(R.id.TableLayoutMapBottom)).setVisibility(View.GONE);
		this.textViewMoradaPaxDestination.setText("");
		this.textViewMoradaPaxDestination.setVisibility(View.GONE);

		this.textViewDuration.setText("");
		this.textViewDuration.setVisibility(View.GONE);

		this.textViewMapBottomUserName.setText("");
		this.textViewMapBottomUserName.setVisibility(View.GONE);
		}

	/**
	 * Builds the menu for level 5 only. Out of service: go free, profile, about, turn off. Free:
	 * turn off, about, suspend, and hide map when it is visible. On call or on trip: no passenger
	 * at pickup and abort for a problem. Other busy states: one abort item.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
		{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (v.equals(this.rightPanelLevel5Btn))
			{
			if (this.isOnService)
				{
				if (!this.isOnWork)
					{
					menu.add(0, v.getId(), 0, this.getString(R.string.optionmenu_item_turn_off));
					menu.add(0, v.getId(), 0, this.getString(R.string.optionmenu_item_about));
					menu.add(0, v.getId(), 0, this.getString(R.string.optionmenu_item_suspend));

					if (this.mapView.getVisibility() == View.VISIBLE)
						{
						menu.add(0, v.getId(), 0, this.getString(R.string.optionmenu_item_hide_map));
						}

					}
				else
					{
					if ((this.busySubState == Constants.BUSY_ONCALL) || (this.busySubState == Constants.BUSY_ONTRIP))
						{
						menu.add(0, v.getId(), 0, this.getString(R.string.optionmenu_item_no_pax_at_pickup_point));
						menu.add(0, v.getId(), 0, this.getString(R.string.optionmenu_item_service_abort_problem));
						}
					else if ((this.busySubState == Constants.BUSY_ACCEPTING)
							|| (this.busySubState == Constants.BUSY_ONCHECKIN)
							|| (this.busySubState == Constants.BUSY_ONCHECKOUT)
							|| (this.busySubState == Constants.BUSY_ONPAY) || (this.busySubState == Constants.BUSY_ONPAY_DUMMY_SR)
							|| (this.busySubState == Constants.BUSY_SELF_STREETPICKUP) || (this.busySubState == Constants.BUSY_ONCHECKOUT_DUMMY))
						{
						// Clears anything added by the superclass so only the abort item remains.
						menu.clear();
						menu.add(0, v.getId(), 0, this.getString(R.string.optionmenu_item_service_abort_dificulties));
						}
					}
				}
			else
				{
				menu.add(0, v.getId(), 0, this.getString(R.string.optionmenu_item_go_free_moving));
				menu.add(0, v.getId(), 0, this.getString(R.string.optionmenu_item_profile));
				menu.add(0, v.getId(), 0, this.getString(R.string.optionmenu_item_about));

				menu.add(0, v.getId(), 0, this.getString(R.string.optionmenu_item_turn_off));
				}

			}

		}

	/**
	 * Every item shares the view's id, so the choice is matched on the title against the same
	 * string resources used to build the menu.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
		{
		SoundManager.playSound(this, Constants.SOUND_CLICK, false, false, false);
		if (item.getTitle().equals("Ocupado"))
			{
			this.isOnWork = true;
			this.updateUI();
			this.sendGlobalStateToLocService(true, true);
			this.updateLocationRequests();
			}
		else if (item.getTitle().equals(this.getString(R.string.optionmenu_item_suspend)))
			{
			// Suspend goes out of service without logging off, so the OFFSERVICE confirmation only
			// refreshes the screen.
			SoundManager.playSound(this, Constants.SOUND_OUT_OF_SERV, false, false, false);
			this.isloggingOff = false;
			this.isOnService = false;
			this.updateUI();
			this.serviceStatusText.setText(this.getString(R.string.textview_taxi_out_of_service));
			this.sendGlobalStateToLocService(true, true);
			this.updateLocationRequests();
			this.refreshMapWithCurrentMarkerPoint(2);
			}
		else if (item.getTitle().equals(this.getString(R.string.optionmenu_item_about)))
			{
			this.showMyDialogFragment(MyDialogFragment.MODE_CONTEXTMENU_ABOUT, null);
			}
		else if (item.getTitle().equals(this.getString(R.string.optionmenu_item_hide_map)))
			{
			// Reverses showMapWithDelay: logo, message and show-map button back, map hidden.
			try
				{
				this.textViewTaximMOTD.setVisibility(View.VISIBLE);
				this.imageLogoTm.setVisibility(View.VISIBLE);

				this.imageMapRendering.setVisibility(View.INVISIBLE);

				this.button_showMapOnOff.setVisibility(View.VISIBLE);
				this.scrollView_msg_scroller.setVisibility(View.VISIBLE);
				this.button_home.setVisibility(View.INVISIBLE);
				this.mapView.setVisibility(View.INVISIBLE);
				} catch (final Exception ex)
				{

				}
			}
		else if (item.getTitle().equals(this.getString(R.string.optionmenu_item_turn_off)))
			{
			// Shift end depends on whether the daily report is active; see goToShiftEnd.
			this.goToShiftEnd(this.dailyReportActive);
			}
		else if (item.getTitle().equals(this.getString(R.string.optionmenu_item_profile)))
			{
			this.requestUserProfileInfo();
			}
		else if (item.getTitle().equals(this.getString(R.string.optionmenu_item_no_pax_at_pickup_point)))
			{
			// No passenger at the pickup aborts with reason 10; both other abort items use reason
			// 20.
			this.abortService(10);
			}
		else if (item.getTitle().equals(this.getString(R.string.optionmenu_item_service_abort_dificulties)))
			{
			this.abortService(20);
			}
		else if (item.getTitle().equals(this.getString(R.string.optionmenu_item_service_abort_problem)))
			{
			this.abortService(20);
			}
		// ----------------------------------------------------------------------
		else if (item.getTitle().equals(this.getString(R.string.optionmenu_item_go_free_moving)))
			{
			// Going free from the menu is the same as tapping the status label while out of
			// service.
			this.serviceStatusText.performClick();
			}

		return true;
		}

	/**
	 * Out of service and logging off, the state goes out with acknowledgement, then the activity
	 * finishes without unbinding first.
	 */
	private void prepareQuitAppForShiftEnd()
		{
		this.isloggingOff = true;
		this.isquitting = true;
		this.isOnService = false;
		this.sendGlobalStateToLocService(true, true);
		this.refreshMapWithCurrentMarkerPoint(2);
		this.finish();
		}

	/**
	 * Sleeps on a worker thread and then quits; quitApp ends the whole process, so nothing runs
	 * after it.
	 */
	private void waitAndQuitApp(final int ms)
		{

		new Thread(new Runnable()
		{
			@Override
			public void run()
				{

				Tlog.e(TAG, "sleep start before quitting");

				try
					{
					Thread.sleep(ms);
					} catch (final InterruptedException e)
					{
					}
				Tlog.e(TAG, "sleep ended!,quitting!");
				HomeActivity.this.quitApp();
				}
		}).start();

		}

	/**
	 * Unbinds and finishes before killing this process.
	 */
	private void quitApp()
		{
		this.doUnbindService();
		this.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
		}

	/**
	 * With the daily report active, a credits dialog opens and message 2800 is sent; its reply
	 * (2900) opens ShiftEndActivity. Otherwise a ten-second wait dialog and a ten-second exit
	 * timer start, the driver goes out of service with logoff flags set, and message 4 is sent.
	 */
	private void goToShiftEnd(final boolean isDailyReportActive)
		{

		if (isDailyReportActive)
			{

			this.showGalrefenCreditsWaitDialogFragment();

			this.sendMessageToLocalService(2800, null);
			}
		else
			{
			// Both ten-second values match, so the wait dialog lasts until the process is killed.
			this.showTempDialog(this.getString(R.string.msg_please_wait), 10000);

			this.waitAndQuitApp(10000);

			this.isloggingOff = true;
			this.isquitting = true;
			this.isOnService = false;

			SoundManager.playSound(this, Constants.SOUND_OUT_OF_SERV, false, false, false);
			this.sendGlobalStateToLocService(true, true);

			this.refreshMapWithCurrentMarkerPoint(2);

			// The OFFSERVICE confirmation that may arrive in the meantime sends the logoff and
			// stops location updates, because isquitting is already set.
			this.sendMessageToLocalService(4, null);
			}
		}

	/**
	 * The reply (530) carries the user and vehicle that open UserProfileActivity.
	 */
	private void requestUserProfileInfo()
		{
		this.sendMessageToLocalService(520, null);
		Tlog.d(TAG, "Sent profile info request to service");
		}

	/**
	 * Sends the reason and the request id as message 157, then resets to free whatever happens.
	 */
	private void abortService(final int reasonConstant)
		{
		Bundle bu = new Bundle();

		Tlog.d(TAG, "ABORTING SERVICE DUE TO REASON:" + reasonConstant);
		try
			{
			bu.putInt("reason", reasonConstant);
			// Street-pickup states send the id from DummySreqStartResult; other states read it
			// from serviceRequest.
			if ((this.busySubState == Constants.BUSY_ONPAY_DUMMY_SR) || (this.busySubState == Constants.BUSY_ONCHECKOUT_DUMMY)
					|| (this.busySubState == Constants.BUSY_SELF_STREETPICKUP) || (this.busySubState == Constants.BUSY_ONPAY_DUMMY_SR))
				{
				bu.putString("serviceRequest", this.dummyServRequestId);
				}
			else
				{
				// A null serviceRequest throws here; the exception is logged, nothing is sent, and
				// the reset below still runs.
				bu.putString("serviceRequest", this.serviceRequest.getServiceRequestid());
				}

			this.sendMessageToLocalService(157, bu);
			} catch (final Exception ex)
			{
			Tlog.e(TAG, "Error aborting service request:", ex);
			}
		this.resetAppState();

		}

	private void requestNoMoreLocationUpdates()
		{
		this.sendMessageToLocalService(325, null);
		}

	/**
	 * "fine", "coarse" and "all" map to messages 320, 310 and 321, ignoring case; any other string
	 * sends nothing.
	 */
	private void requestLocationUpdates(final String precision)
		{
		if (precision.equalsIgnoreCase("fine"))
			{
			this.sendMessageToLocalService(320, null);
			} else if (precision.equalsIgnoreCase("coarse"))
			{
			this.sendMessageToLocalService(310, null);
			} else if (precision.equalsIgnoreCase("all"))
			{
			this.sendMessageToLocalService(321, null);
			}
		}

	// ----------------------------------------------LIFECYCLE EVENTS!----
	@Override
	public void onResume()
		{
		Tlog.d(TAG, "onResume");
		super.onResume();

		// Binding again on each resume; the result replaces isBound.
		this.isBound = this.bindService(new Intent(this, CommService.class), this.commServiceConnection, BIND_AUTO_CREATE);

		Tlog.w(TAG,
				"onREsume: sensormanager= " + ((this.mSensorManager == null) ? "NULL"
						: "OK"));

		// A countdown that onPause stopped before the driver chose starts again.
		if ((this.autoRetTask != null) && this.autoRetTask.isCancelled() && !this.autoRetTask.canceled && !this.forcePayNow)
			{
			// The new task restarts the countdown from Constants.AUTO_PAYMENT_TIMEOUT, not from
			// where it stopped.
			this.showAutoPaymentProcessDialog(this.getString(R.string.msg_auto_paying_in));
			}

		// Handled by the parent activity before the map is refreshed.
		super.dealWithDisabledLocationProviders();

		try
			{
			this.updateMapLocationsAndRefresh(false);
			} catch (final Exception ex)
			{
			}
		}

	@Override
	public void onPause()
		{
		Tlog.w(TAG, "onPause and autoRetTask is " + ((this.autoRetTask == null) ? "null" : "not null"));

		// Cancelling the countdown here is what lets onResume tell an interrupted countdown from
		// one the driver ended with a button.
		if (this.autoRetTask != null)
			{
			Tlog.w(TAG, "onPause Canceling autoRetTask task!");
			this.autoRetTask.cancel(true);
			this.autoRetTask.closeDialog();
			}
		// isRunning is cleared by hand because a cancelled timer never reaches onFinish.
		if (this.connectionFailTimer != null)
			{
			this.connectionFailTimer.cancel();
			this.connectionFailTimer.isRunning = false;
			}

		this.closeAllDialogs();

		super.onPause();
		}

	public void myDialogFragmentSetMsg(String msg)
		{
		// Replaces the text of the dialog tagged driverCancelDialog with the cancellation result,
		// then ten seconds later dismisses both payment dialogs. The Handler belongs to the
		// calling thread, the main thread when called from IncomingHandler.
		PayRequestDialog = (HomeDialogFragment) this.getFragmentManager().findFragmentByTag("driverCancelDialog");
		PayRequestDialog.setText(msg);

		Handler h = new Handler();
		h.postDelayed(new Runnable()
		{
			@Override
			public void run()
				{
				HomeActivity.this.CancelPayAckResponseCallback();
				}
		}, 10000);
		}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
		{
		return true;
		}

	/**
	 * Runs on the main thread and dispatches the service's replies by msg.what; codes it does not
	 * know go to Handler's default.
	 */
	class IncomingHandler extends Handler
		{
		@Override
		public void handleMessage(final Message msg)
			{
			Tlog.d(TAG, "IncomingHandler.handleMessage=" + msg.what);
			switch (msg.what)
				{
					case 140: // new service request
						// BUSY_ACCEPTING is set before the proposal shows, so updateUI redraws the
						// proposal rather than the free panel.
						HomeActivity.this.busySubState = Constants.BUSY_ACCEPTING;
						HomeActivity.this.serviceRequest = new ServiceRequest(msg.getData().getString("serviceRequestJson"));

						Tlog.d(TAG, "UI got this service request:" + HomeActivity.this.serviceRequest.toString());

						HomeActivity.this.showNewServiceRequestProposal(HomeActivity.this.serviceRequest);

						break;

					case 155:
						HomeActivity.this.processACKfromSvrRegardingNewServAcceptanceResult(msg.getData());
						break;

					case 130:
						HomeActivity.this.processIncomingAppStatusFromService(msg);
						break;
					case 110: // new location
						// Latitude and longitude arrive as integers in millionths of a degree:
						// 12345678 is 12.345678 degrees. A malformed message is dropped without
						// logging.
						try
							{
							Tlog.d(TAG, "IncomingHandler.MSG_PUT_LOCATION Lat=" + (msg.getData().getInt("lat") / 1E6) + " Lon="
									+ (msg.getData().getInt("lon") / 1E6));

							HomeActivity.this.processNewLocationFromService(msg.getData().getInt("lat"), msg.getData().getInt("lon"),
									msg.getData().getFloat("bearing"), msg.getData().getFloat("accuracy"), msg.getData().getLong("time"),
									msg.getData().getFloat("speed"));

							} catch (final Exception ex)
							{
							}
						break;

					case 1009:
						HomeActivity.this.processGenericServiceMessage(msg.getData());
						break;

					case 272:
						HomeActivity.this.processPaxCanceledTripEvent();
						break;

					case 274:
						HomeActivity.this.processOtherAcceptedServiceEvent();
						break;
					case 334:
						// The service can overwrite the street-pickup creation status at any time.
						HomeActivity.this.dummyServReqStartStatus = msg.getData().getInt("dummyServReqStartStatus");
						break;

					case 350: // payment result
						// A missing confirmPayResponse counts as confirmed, and a missing
						// errorCode becomes null.
						HomeActivity.this.processPaymentSuccessResultFromServer(msg.getData().getBoolean("payment_result"),
								(msg.getData().containsKey("confirmPayResponse")) ? msg.getData().getBoolean("confirmPayResponse")
										: true, msg.getData().getInt("usersPaymentId"), msg.getData().getString("detailedPayment"),
								msg.getData().getString("reason"),
								(msg.getData().containsKey("errorCode")) ? msg.getData().getString("errorCode") : null);
						break;

					case 470:
						Tlog.w(TAG, "GOT MSG_STATE_CHANGE_REQUEST_TO_SERVER_RESULT");
						// Replies without a requested status are ignored.
						if (msg.getData().getString("requestedStatus") != null)
							{
							HomeActivity.this.processStateChangeResponseFromServer(msg.getData().getString("requestedStatus"), msg.getData()
									.getBoolean("actionResult"));
							}
						break;
					case 1900: // result of the payment cancelation request
						int priceNotConfirm = msg.getData().getInt("driverCancelPayResponse");
						String errorMessage = "";
						// 0 reports that the payment could not be cancelled, 1 and 2 success with
						// slightly different wording, and any other value no information; the text
						// then replaces the driverCancelDialog message.
						switch (priceNotConfirm)
							{
							case 0:
								errorMessage = "Não foi possível cancelar o pagamento.";
								break;
							case 1:
								errorMessage = "O pedido de pagamento foi cancelado com sucesso.";
								break;
							case 2:
								errorMessage = "Pedido de pagamento cancelado com sucesso";
								break;
							default:
								errorMessage = "Sem informação";
								break;
							}

						HomeActivity.this.myDialogFragmentSetMsg(errorMessage);

						break;
					case 530: // user profile info

						if ((msg.getData().getString("currentUser") != null) && (msg.getData().getString("selectedVehicle") != null))
							{

							final Intent intent = new Intent(HomeActivity.this, UserProfileActivity.class);

							intent.putExtra("currentUser", msg.getData().getString("currentUser"));
							intent.putExtra("selectedVehicle", msg.getData().getString("selectedVehicle"));
							HomeActivity.this.startActivity(intent);

							}
						break;

					case 50: // connection status
						// A success cancels the countdown and hides the icon. A failure starts the
						// ten-second countdown only if none is running and the icon is hidden, so
						// the icon appears ten seconds after the first failure unless a success
						// arrives in between.
						if (msg.getData().getBoolean("success"))
							{
							Tlog.d(TAG, "RESETING TIMER! CANCELING ANIMATION!");
							if (HomeActivity.this.connectionFailTimer != null)
								{
								HomeActivity.this.connectionFailTimer.cancel();
								HomeActivity.this.connectionFailTimer.isRunning = false;
								}
							HomeActivity.this.imageButtonNoNetwork.clearAnimation();
							HomeActivity.this.imageButtonNoNetwork.setVisibility(View.INVISIBLE);
							}
						else
							{
							if (HomeActivity.this.connectionFailTimer == null)
								{
								Tlog.d(TAG, "INSTANCIATING NEW TIMER!");
								HomeActivity.this.connectionFailTimer = new ConnectionFailTimer(10000, 1000);
								HomeActivity.this.connectionFailTimer.isRunning = false;
								}
							if ((!HomeActivity.this.connectionFailTimer.isRunning)
									&& (HomeActivity.this.imageButtonNoNetwork.getVisibility() != View.VISIBLE))
								{
								HomeActivity.this.connectionFailTimer.start();
								Tlog.d(TAG, "STARTING TIMER because not running");
								}
							else
								{
								Tlog.d(TAG, "NOT STARTING TIMER because already running or already showing net error image : "
										+ "timerstatusRunning=" + HomeActivity.this.connectionFailTimer.isRunning + " visibleWarning="
										+ (HomeActivity.this.imageButtonNoNetwork.getVisibility() == View.VISIBLE));
								}
							}
						break;
					case 2900: // galrefen credits
						HomeActivity.this.processTMCreditsRequestResult(msg.getData().getString("galrefenCredits"));

						break;

					default:
						super.handleMessage(msg);
				}
			}
		}

	private void rotateMapView(final Location newLocation)
		{
		// On the first call the previous location is a blank one at 0,0 with bearing 0.
		if (this.lastDrawnLocation == null)
			{
			this.lastDrawnLocation = new Location("provider");
			}

		Tlog.w(TAG, "TESTE rotating old location bearing = " + this.lastDrawnLocation.getBearing() + "  an new location heading "
				+ newLocation.getBearing()
				+ " Speed=" + newLocation.getSpeed());

		// Rotates the map view around its centre from the previous bearing to the bearing from the
		// previous to the new point, over one second, keeping the final angle. mRotateView must
		// already exist; it is created in processPaymentSuccessResultFromServer.
		RotateAnimation rotateAnimation = new RotateAnimation(this.lastDrawnLocation.getBearing(),
				this.lastDrawnLocation.bearingTo(newLocation), Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

		Tlog.w(TAG, "Bearing to next location=" + this.lastDrawnLocation.bearingTo(newLocation));
		rotateAnimation.setDuration(1000);
		rotateAnimation.setFillAfter(true);

		this.mRotateView.setSpeed(this.currentLocation.getSpeed());

		// The rotation runs only while moving, but the new location is stored either way.
		if (this.currentLocation.getSpeed() > 0)
			{
			this.mapView.startAnimation(rotateAnimation);
			}
		this.lastDrawnLocation = newLocation;
		}

	/**
	 * Copies the service's fix into currentLocation in place and redraws for the state: on call
	 * frames taxi and pickup, on trip with a destination frames taxi and destination, other
	 * working states just move the marker. Not working and parked, the parked distance is checked
	 * first.
	 */
	private void processNewLocationFromService(final long latE6, final long lonE6, final float bearing, final float accuracy,
			final long timeSt, final float speed)
		{
		if (this.currentLocation == null)
			{
			this.currentLocation = new Location("provider");
			}

		this.currentLocation.setTime(timeSt);
		this.currentLocation.setAccuracy(accuracy);
		this.currentLocation.setBearing(bearing);
		this.currentLocation.setSpeed(speed);

		// Integer microdegrees to degrees: 38500000 becomes 38.5.
		this.currentLocation.setLatitude(latE6 / 1e6);
		this.currentLocation.setLongitude(lonE6 / 1e6);

		// Refresh errors in the working branch are logged so one bad redraw does not drop later
		// fixes.
		if (this.isOnService && this.isOnWork)
			{
			if (this.busySubState == Constants.BUSY_ONCALL)
				{
				Tlog.d(TAG, "NEW LOCATION ON BUSY_ONCALL");
				this.frameTaxiPaxWithPath(this.mapView, 1, this.currentLocation, this.pickupLocation, false);
				}
			else if ((this.busySubState == Constants.BUSY_ONTRIP) && (this.serviceRequest != null)
					&& (this.serviceRequest.getDestinationLat() != 0))
				{
				Tlog.d(TAG, "NEW LOCATION ON BUSY_ONTRIP WITH DESTINATION SET!");
				Location tempLoc = new Location("provider");
				tempLoc.setLatitude(this.serviceRequest.getDestinationLat());
				tempLoc.setLongitude(this.serviceRequest.getDestinationLon());
				this.frameTaxiPaxWithPath(this.mapView, 2, this.currentLocation, tempLoc, false);
				}
			else
				{
				Tlog.d(TAG, "NEW LOCATION ON BUSY_XXX!");
				try
					{
					this.refreshMapWithCurrentMarkerPoint(2);
					} catch (Exception ex)
					{
					Tlog.e(TAG, "Error ", ex);
					}
				}
			}
		else
			{
			if (this.isparked)
				{
				this.validateTaxiParkedState();
				}
			try
				{
				if (this.currentLocation != null)
					{
					this.refreshMapWithCurrentMarkerPoint(2);
					Tlog.w(TAG, "UPDATING MAP&ICON POS FROM NEW POSITION FROM SERVICE/SO!");
					}
				} catch (final Exception e)
				{
				Tlog.e(TAG, "Error on processNewLocationFromService:", e);
				}
			}
		}

	/**
	 * Compares the current position with the one stored under lknownLocLatE6 and lknownLocLonE6,
	 * in millionths of a degree, and switches to free moving beyond 1500 m. With nothing stored
	 * the reference point is 0,0.
	 */
	private void validateTaxiParkedState()
		{
		Location tempLoc = new Location("provider");
		tempLoc.setLatitude(this.preferences.getLong("lknownLocLatE6", 0) / 1e6);
		tempLoc.setLongitude(this.preferences.getLong("lknownLocLonE6", 0) / 1e6);
		tempLoc.setTime(this.preferences.getLong("lknownLocTs", 0));

		float[] resultDistance = new float[10];

		Location.distanceBetween(this.currentLocation.getLatitude(), this.currentLocation.getLongitude(), tempLoc.getLatitude(),
				tempLoc.getLongitude(), resultDistance);

		// The distance is truncated to whole metres: 1500.9 m stays parked, 1501.2 m becomes 1501
		// and forces free moving.
		if (((new Float(resultDistance[0])).intValue()) > 1500)
			{
			Tlog.e(TAG, "PARKED DISTANCE=" + resultDistance[0] + " limit is 1500 So FORCING FREE MOVING!");
			this.isparked = false;
			this.updateUI();
			this.sendGlobalStateToLocService(true, false);
			this.updateLocationRequests();
			}	
		else
			{
			Tlog.e(TAG, "PARKED DISTANCE =" + resultDistance[0] + " limit is 1500 So it is ok");
			}
		}

	/**
	 * Back to in service, free, not working and BUSY_NONE, with street-pickup status 1400, its ids
	 * cleared, request and route dropped and centering 0; the state then goes to the service with
	 * acknowledgement, and the map zooms to 18.
	 */
	private void resetAppState()
		{
		this.isOnService = true;
		this.isparked = false;
		this.isOnWork = false;
		// Re-enables the rating screen after payment, which startAutoPaymentProcess turns off for
		// street pickups.
		this.preferences.edit().putBoolean("showRatingAfterSuccessfulPay", true).commit();
		this.busySubState = Constants.BUSY_NONE;

		this.dummyServReqStartStatus = 1400;
		this.dummyServiceInternalId = "";
		this.dummyServRequestId = "";

		this.serviceRequest = null;
		this.route = null;
		this.centerMapMode = 0;

		this.updateUI();
		this.sendGlobalStateToLocService(true, true);
		this.updateLocationRequests();
		this.refreshMapWithCurrentMarkerPoint(2);
		if (this.mapLib != null)
			{
			this.mapLib.setZoomLevel((byte) 18);
			}
		}

	/**
	 * Both events show the same dialog, and the state resets only when the driver presses OK.
	 */
	private void processOtherAcceptedServiceEvent()
		{
		SoundManager.playSound(this, Constants.SOUND_NOTIF_KO, false, false, false);

		UIutils.showSimpleOkDialog(this, this.getString(R.string.msg_error_service_canceled),
				this.getString(R.string.msg_error_service_canceled_by_pax), this.getString(R.string.button_ok), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
						{
						HomeActivity.this.resetAppState();
						}
				});

		}

	private void processPaxCanceledTripEvent()
		{
		SoundManager.playSound(this, Constants.SOUND_NOTIF_KO, false, false, false);

		UIutils.showSimpleOkDialog(this, this.getString(R.string.msg_error_service_canceled),
				this.getString(R.string.msg_error_service_canceled_by_pax), this.getString(R.string.button_ok), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
						{
						HomeActivity.this.resetAppState();
						}
				});
		}

	/**
	 * Answers the accept or refuse tap. Valid and accepted: on call, working, with the ids stored
	 * and pickupLocation built before the route is framed. Valid and refused: free. Invalid: free,
	 * with a warning only when the driver had accepted. Each path closes the proposal and reports
	 * the state with acknowledgement.
	 */
	private void processACKfromSvrRegardingNewServAcceptanceResult(final Bundle msg)
		{
		int internalServiceId = msg.getInt("serviceInternalId");
		int orderId = msg.getInt("orderid");

		// Closes the 45-second wait dialog opened by the accept or refuse tap.
		UIutils.closeDialog(this.tempWaitDialog);

		Tlog.d(TAG, "SERVICE FEEDBACK: VALID=" + msg.getBoolean("valid") + " accepted=" + msg.getBoolean("driverAccepted"));
		if (msg.getBoolean("valid"))
			{
			if (msg.getBoolean("driverAccepted"))
				{
				this.busySubState = Constants.BUSY_ONCALL;
				this.isOnWork = true;
				this.isparked = false;

				this.serviceRequest.setServiceInternalId(internalServiceId);
				this.serviceRequest.setOrderId(orderId);

				// pickupLocation must exist before updateMapLocationsAndRefresh, which frames taxi
				// and pickup while on call.
				this.pickupLocation = new Location("provider");
				this.pickupLocation.setLatitude(this.serviceRequest.getPickupLat());
				this.pickupLocation.setLongitude(this.serviceRequest.getPickupLon());
				Tlog.w(TAG,
						"taxi accepted pickup point= from service request= " + this.pickupLocation.getLatitude() + " "
								+ this.pickupLocation.getLongitude());

				Tlog.e(TAG, "updateMapLocationsAndRefresh SPOT 1");
				this.updateMapLocationsAndRefresh(true);
				} else
				{
				// service refused by driver
				this.busySubState = Constants.BUSY_NONE;
				this.isOnService = true;
				this.isOnWork = false;
				}
			} // not a valid service! deal with it apropriately
			else
			{
			if (msg.getBoolean("driverAccepted"))
				{
				UIutils.showSimpleOkDialog(this, this.getString(R.string.msg_warning),
						this.getString(R.string.msg_error_unsuccessful_service_acceptance_ack), this.getString(R.string.button_ok),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(final DialogInterface dialog, final int which)
								{
								UIutils.closeDialog(dialog);
								}
						});

				}

			this.isOnService = true;
			this.isOnWork = false;
			this.busySubState = Constants.BUSY_NONE;
			}
		// closeNewServiceProposalPanels also runs updateUI, which happens again after the state is
		// sent.
		this.closeNewServiceProposalPanels();
		Tlog.d(TAG, "APP sent global state to locService. BusyState= " + this.busySubState);

		this.sendGlobalStateToLocService(true, true);
		this.updateUI();

		}

	/**
	 * OFFSERVICE: logging off and quitting sends the logoff and stops location updates; logging
	 * off without quitting sends the logoff, unbinds, finishes and opens login with loggedOut set;
	 * a suspend only refreshes the screen. FREE_MOVING: counts failed confirmations.
	 */
	private void processStateChangeResponseFromServer(final String requestedStatus, final boolean result)
		{
		Tlog.d(TAG, "GOT CHANGED CONFIRMATION FROM SERVER WITH INFO: " + requestedStatus + result);
		if (requestedStatus != null)
			{
			if (requestedStatus.equalsIgnoreCase("OFFSERVICE"))
				{
				this.serviceStatusText.setText(this.getString(R.string.textview_taxi_out_of_service));
				this.updateUI();

				if (this.isloggingOff)
					{
					if (this.isquitting)
						{
						this.sendLogoffToService();
						this.requestNoMoreLocationUpdates();
						} else
						{
						// The logoff goes out before unbinding, because once unbound it would only
						// be queued.
						this.sendLogoffToService();

						this.doUnbindService();
						this.finish();

						Intent intent = new Intent(this, SplashLoginActivity.class);
						intent.putExtra("loggedOut", true);
						this.startActivity(intent);
						}
					}

				} else if (requestedStatus.equalsIgnoreCase("FREE_MOVING"))
					{
					if (!result)
						{
						this.stateChangeErrorCount++;
						Tlog.e(TAG, "UNABLE TO GO TO FREE MOVING! Error Count =" + this.stateChangeErrorCount);
						// Twenty failures in a row, e.g. 20 FREE_MOVING replies with false, end
						// the session; a single success in between starts the count again.
						if (this.stateChangeErrorCount >= 20)
							{
							Tlog.e(TAG, "UNABLE TO GO TO FREE MOVING! Error Count =" + this.stateChangeErrorCount
									+ " SIMULATING LOST SESSION!");

							this.showOkToRelogin(this.getString(R.string.msg_error_app_status_lost));
							}
						}
					else
						{
						this.stateChangeErrorCount = 0;
						}
					}
			}

		}

	/**
	 * Closes the wait dialogs, then acts only while in service and working. Success not confirmed:
	 * an error dialog that reopens the payment form. Success: the rating screen or a reset.
	 * Failure: an error dialog, with the in-progress message for error code SRP6371.
	 */
	private void processPaymentSuccessResultFromServer(final boolean wasPaymentSuccessful, final boolean confirmPayResponse,
			final int usersPaymentId, final String detailedPaymentJson, final String reason, final String errorCode)
		{

		UIutils.closeDialog(this.tempWaitDialog);

		try
			{
			
			// A missing payRequestDialog throws here; the exception is only printed and processing
			// continues.
			PayRequestDialog = (HomeDialogFragment)getFragmentManager()
	                .findFragmentByTag("payRequestDialog");
            PayRequestDialog.dismiss();
			} catch(Exception ex)
			{
			ex.printStackTrace();
			}
		
		
		// mRotateView is created here but not added to the layout in this method.
		this.mRotateViewContainer = (RelativeLayout) this.findViewById(R.id.relativeMapLayout);
		this.mRotateView = new RotateView(this);
		if (this.isOnService && this.isOnWork)
			// report is only processed while on service and on work
			{
			Intent ratingIntent = new Intent(this, RatingActivity.class);

			// The server's reason, when given, replaces the generic text; OK reopens
			// EndTripActivity with the returned payment details for trip, checkout or payment
			// states.
			if (wasPaymentSuccessful && !confirmPayResponse)
				{
				String errorMessage = this.getString(R.string.msg_error_payment_unsuccessful);
				if (reason != null)
					{
					errorMessage = reason;
					}

				UIutils.showSimpleOkDialog(this, this.getString(R.string.msg_error_payment), errorMessage,
						this.getString(R.string.button_ok), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(final DialogInterface dialog, final int which)

								{

								if ((HomeActivity.this.busySubState == Constants.BUSY_ONTRIP)
										|| (HomeActivity.this.busySubState == Constants.BUSY_ONCHECKOUT))
									{
									HomeActivity.this.busySubState = Constants.BUSY_ONCHECKOUT;
									HomeActivity.this.sendGlobalStateToLocService(true, true);
									HomeActivity.this.startPaymentProcess(false, detailedPaymentJson);
									}
								else if (HomeActivity.this.busySubState == Constants.BUSY_ONPAY)
									{
									HomeActivity.this.sendGlobalStateToLocService(true, true);
									HomeActivity.this.startPaymentProcess(false, detailedPaymentJson);
									}

								}
						});
				}
			else if (wasPaymentSuccessful)
				{
				// Auto payments store false under this key, so street pickups paid by the
				// countdown skip rating and reset at once.
				if (this.preferences.getBoolean("showRatingAfterSuccessfulPay", true))
					{
					// Street pickups rate with uda "10" and the internal id from
					// DummySreqStartResult; normal requests use the request's own values and also
					// send notification 1125.
					if (this.busySubState == Constants.BUSY_ONPAY_DUMMY_SR)
						{
						ratingIntent.putExtra("uda", "10");
						ratingIntent.putExtra("serviceInternalId", this.dummyServiceInternalId);
						}
					else if (this.busySubState == Constants.BUSY_ONPAY)
						{
						ratingIntent.putExtra("uda", this.serviceRequest.getSourceUda());
						ratingIntent.putExtra("serviceInternalId", String.valueOf(this.serviceRequest.getServiceInternalId()));

						this.sendNotificationToPaxThroughLocService(1125, null);
						}
					SoundManager.playSound(this, Constants.SOUND_NOTIF_KO, false, false, false);

					this.startActivityForResult(ratingIntent, RATING_RESPONSE_CODE);
					}
				else
					{
					this.resetAppState();
					}

			}
			else
				{
				String strMessage = this.getString(R.string.msg_error_payment_unsuccessful);
				if ((errorCode != null) && "SRP6371".equalsIgnoreCase(errorCode))
					{
					strMessage = this.getString(R.string.msg_error_payment_in_progress);
					}
				Tlog.d(TAG, "showing dialog of payment went belly up!");
				UIutils.showSimpleOkDialog(this, this.getString(R.string.msg_error), strMessage, this.getString(R.string.button_ok),
						null);
				}
			} 

		}

	/**
	 * Overwrites every local state field from the service's snapshot, so after binding the
	 * service's view wins. A street pickup whose creation failed (1700) shows an error and resets.
	 * The request JSON, when present, replaces serviceRequest and rebuilds pickupLocation; only
	 * then is knowsStatus set and the queue drained.
	 */
	private void processIncomingAppStatusFromService(final Message msg)
		{
		this.isOnWork = msg.getData().getBoolean("isOnWork");
		this.isOnService = msg.getData().getBoolean("isOnService");
		this.isparked = msg.getData().getBoolean("isParked");
		this.dailyReportActive = msg.getData().getBoolean("dailyReportActive");

		this.busySubState = msg.getData().getInt("BusySubStatus");
		this.currentLocation.setLatitude(msg.getData().getDouble("lastDeviceLat"));
		this.currentLocation.setLongitude(msg.getData().getDouble("lastDeviceLon"));
		this.dummyServReqStartStatus = msg.getData().getInt("dummyServReqStartStatus");

		Tlog.d(TAG, "GOT APP STATE LAST DUMMY STATUS " + this.dummyServReqStartStatus);

		// The error dialog resets only when the driver taps OK; the rest of the snapshot is still
		// applied below.
		if ((this.busySubState == Constants.BUSY_SELF_STREETPICKUP) && (this.dummyServReqStartStatus == 1700))
			{
			this.showErrorMessageAndResetAppState(this.getString(R.string.msg_error_dummy_sr_creation));
			}
		if (this.currentLocation != null)
			{
			try
				{
				this.refreshMapWithCurrentMarkerPoint(2);
				} catch (Exception ex)
				{
				}
			}
		// Cleared first so a snapshot without a request leaves none behind.
		this.serviceRequest = null;

		if (msg.getData().getString("serviceRequestObject") != null)
			{
			this.serviceRequest = new ServiceRequest(msg.getData().getString("serviceRequestObject"));
			}

		if (this.serviceRequest != null)
			{
			this.pickupLocation = new Location("provider");
			this.pickupLocation.setLatitude(this.serviceRequest.getPickupLat());
			this.pickupLocation.setLongitude(this.serviceRequest.getPickupLon());
			Tlog.w(TAG, "pickup point= from service request= " + this.pickupLocation.getLatitude() + " " + this.pickupLocation.getLongitude());
			}

		// Set before checkQueue, otherwise queued state and payment messages at the head would
		// stay blocked.
		this.knowsStatus = true;

		this.checkQueue();
		this.updateLocationRequests();
		this.updateUI();
		this.updateMapLocationsAndRefresh(false);
		}

	private void updateLocationRequests()
		{
		Tlog.w(TAG, "updateLocationRequests got " + " onservice = " + this.isOnService + " isparked = " + this.isparked + " isOnWork = "
				+ this.isOnWork + " busySubState = " + this.busySubState);

		// In every state this ends in requestLocationUpdates("all"), which sends message 321.
		if ((this.isOnService) && ((!this.isparked) || (this.busySubState == Constants.BUSY_SELF_STREETPICKUP)))
			{
			this.requestLocationUpdates("all");
			}
		else
			{
			this.requestLocationUpdates("all");
			}

		}

	/**
	 * Drains the queue in order. State (35, tagged busySubState) and payment (250) messages wait
	 * until the status is known. If such a message is at the head, the loop does not move past it,
	 * so knowsStatus must be true before this is called. A plain state message is sent again from
	 * the known status, as a tagged one is.
	 */
	private void checkQueue()
		{
		while (commServiceMessageQueue.size() > 0)
			{
			Bundle message = commServiceMessageQueue.getFirst();
			int msgId = message.getInt("ExternalMessageId");

			// Queued state messages keep their stored sendStatusToServer and requireServerAck
			// flags; everything else is read from the current fields when resent.
			if (msgId == 35)
				{

				if (message.containsKey("stackAction")
						&& message.getString("stackAction").equalsIgnoreCase("busySubState") && this.knowsStatus)
					{
					commServiceMessageQueue.removeFirst();
					this.sendGlobalStateToLocServiceBusySubState(message.getBoolean("sendStatusToServer"),
							message.getBoolean("requireServerAck"), message.getInt("BusySubStatus"));
					}
				else if (!message.containsKey("stackAction") && this.knowsStatus)
					{
					commServiceMessageQueue.removeFirst();
					this.sendGlobalStateToLocService(message.getBoolean("sendStatusToServer"), message.getBoolean("requireServerAck"));
					}

				}
			else
			if (msgId == 250)
				{
				if (this.knowsStatus)
					{
					commServiceMessageQueue.removeFirst();
					this.sendMessageToLocalService(msgId, message);
					}
				}
			else
				{
				// Other ids, such as a queued profile request (520), are forwarded as soon as they
				// reach the head.
				commServiceMessageQueue.removeFirst();
				this.sendMessageToLocalService(msgId, message);
				}

			}

		}

	/**
	 * Shows the first child of both panels and redraws the state.
	 */
	private void closeNewServiceProposalPanels()
		{
		this.viewFlipperCenterPanel.setDisplayedChild(0);
		this.viewFlipperRightPanel.setDisplayedChild(0);
		this.updateUI();

		}

	/**
	 * Dispatches generic results by their context string; unknown contexts are only logged and a
	 * null Bundle is ignored.
	 */
	private void processGenericServiceMessage(final Bundle bu)
		{
		if (bu != null)
			{
			Tlog.d(TAG, "Got GenericServiceMessageToProcess:" + ((bu.getString("context") != null) ? bu.getString("context") : "null")
					+ " Result=" + bu.getBoolean("result") + " Reason:" + ((bu.getString("reason") != null) ? bu.getString("reason") : ""));
			Tlog.d(TAG, "UISTATUS=" + this.busySubState);
			// A failed request while the proposal is pending closes it and resets. In the on-call,
			// check-in, checkout and payment states, the reasons serviceFinished and serverError
			// are ignored, paxCanceled shows the cancellation dialog, and any other reason resets
			// with an invalid-service message.
			if ((bu.getString("context") != null) && bu.getString("context").equalsIgnoreCase("serviceRequest"))
				{
				if (!bu.getBoolean("result"))
					{
					if (this.busySubState == Constants.BUSY_ACCEPTING)
						{
						this.closeNewServiceProposalPanels();
						this.resetAppState();
						}
					else if ((this.busySubState == Constants.BUSY_ONCALL) || (this.busySubState == Constants.BUSY_ONCHECKIN)
							|| (this.busySubState == Constants.BUSY_ONCHECKOUT)
							|| (this.busySubState == Constants.BUSY_ONPAY))
						{
						if (((bu.getString("reason") == null) || !bu.getString("reason").equalsIgnoreCase("serviceFinished"))
								&& ((bu.getString("reason") == null) || !bu.getString("reason").equalsIgnoreCase("serverError")))
							{
							if ((bu.getString("reason") != null) && bu.getString("reason").equalsIgnoreCase("paxCanceled"))
								{
								this.processPaxCanceledTripEvent();
								}
							else
								{
								this.isOnService = true;
								this.isOnWork = false;
								this.busySubState = Constants.BUSY_NONE;

								this.sendGlobalStateToLocService(true, true);

								UIutils.showSimpleOkDialog(this, this.getString(R.string.msg_error),
										this.getString(R.string.msg_error_invalid_service), this.getString(R.string.button_ok), null);
								this.resetAppState();
								}
							}

						}
					}

				}
			else if ((bu.getString("context") != null) && bu.getString("context").equalsIgnoreCase("session"))
				{
				// logoffDetected shows the expired-session message, userVehicleAssocError the
				// lost-status one; both end in a new login.
				if ((bu.getString("error") != null) && bu.getString("error").equalsIgnoreCase("logoffDetected"))
					{
					this.showOkToRelogin(this.getString(R.string.msg_error_session_expired));
					}
				else if ((bu.getString("error") != null) && bu.getString("error").equalsIgnoreCase("userVehicleAssocError"))
					{
					this.showOkToRelogin(this.getString(R.string.msg_error_app_status_lost));
					}
				}
			else if ((bu.getString("context") != null) && bu.getString("context").equalsIgnoreCase("status"))
				{
				if (bu.getBoolean("appstatuslost"))
					{
					this.showOkToRelogin(this.getString(R.string.msg_error_app_status_lost));
					}
				}
			else if ((bu.getString("context") != null) && bu.getString("context").equalsIgnoreCase("logoffRequest"))
				{
				// A successful logoff only logs while quitting; a failed one warns and then
				// unbinds and finishes.
				if (bu.getBoolean("logoffSuccess"))
					{
					if (this.isquitting)
						{
						Tlog.d(TAG, "LOGOFF SUCCESS!,QUITING APP!");
						}
					} else
					{
					UIutils.showSimpleOkDialog(this, this.getString(R.string.msg_warning),
							this.getString(R.string.msg_error_logoff_error), this.getString(R.string.button_ok), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(final DialogInterface dialog, final int which)
									{

									HomeActivity.this.doUnbindService();
									HomeActivity.this.finish();
									}
							});
					}
				} else if ((bu.getString("context") != null) && bu.getString("context").equalsIgnoreCase("getdriverdetails"))
				{
				// textViewUserFullName is looked up in showNewServiceRequestProposal, so before
				// any proposal the exception is swallowed and no name is set.
				UIutils.closeDialog(this.tempWaitDialog);

				if (bu.getBoolean("successful"))
					{
					try
						{
						Tlog.d(TAG, "GOT DRIVER USERNAME=" + bu.getString("userLongName"));
						this.textViewUserFullName.setText(bu.getString("userLongName"));
						this.textViewUserFNameServ.setText(bu.getString("userLongName"));
						this.serviceRequest.setUserName(bu.getString("userLongName"));
						} catch (final Exception ex)
						{
						}
					}

				}
			else if ((bu.getString("context") != null) && bu.getString("context").equalsIgnoreCase("DummySreqPayReport"))
				{
				// Pay reports for street pickups count only while in service and working. Success
				// resets; failure offers to restart the countdown or abandon the pickup.
				if (this.isOnService && this.isOnWork)
					{
					UIutils.closeDialog(this.tempWaitDialog);

					if (bu.getBoolean("success"))
						{
						this.resetAppState();
						} else
						{
						// service was not valid or not successful
						Tlog.d(TAG, "showing dialog of dummy payment went belly up!");
						UIutils.showSimpleYesNoDialog(this, this.getString(R.string.msg_warning),
								this.getString(R.string.msg_error_dummy_sr_payment_unsuccessful_try_again),
								this.getString(R.string.msg_try_again), new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(final DialogInterface dialog, final int which)
										{
										HomeActivity.this.askUserForSimplifiedPaymentMode(true);
										}
								}, this.getString(R.string.button_cancel_service), new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(final DialogInterface dialog, final int which)
										{
										HomeActivity.this.resetAppState();
										}
								});
						}
					}

				}
			else if ((bu.getString("context") != null) && bu.getString("context").equalsIgnoreCase("DummySreqStartResult"))
				{
				if (bu.getBoolean("dummyStartsuccess"))
					{
					// A success applies only while still on a street pickup, so a late answer
					// after an abort is ignored.
					if (this.isOnService && this.isOnWork && (this.busySubState == Constants.BUSY_SELF_STREETPICKUP))
						{
						this.dummyServRequestId = bu.getString("dummyServRequestId");
						this.dummyServiceInternalId = bu.getString("dummyServiceInternalId");
						this.dummyServReqStartStatus = 1600;
						this.sendGlobalStateToLocService(true, false);
						UIutils.showToast(this, this.getString(R.string.msg_street_pickup_service_began), Toast.LENGTH_SHORT);
						}

					} else
					{
					// Any failure records 1700 and tells the service, without forwarding it to the
					// server.
					this.dummyServReqStartStatus = 1700;
					this.sendGlobalStateToLocService(false, false);
					Tlog.w(TAG, "DUMMY START ERROR :" + bu.getString("errorString"));

					// Error SR0048 shows the location message and resets even outside a street
					// pickup; other errors do so only while still on one.
					if ((bu.getString("errorString") != null) && bu.getString("errorString").equalsIgnoreCase("SR0048"))
						{
						this.showErrorMessageAndResetAppState(this.getString(R.string.msg_error_starting_dummy_serv_location_error));
						}
					else if (this.isOnService && this.isOnWork && (this.busySubState == Constants.BUSY_SELF_STREETPICKUP))
						{
						this.showErrorMessageAndResetAppState(this.getString(R.string.msg_error_dummy_sr_creation));
						}
					}

				} else
				{
				Tlog.d(TAG, "UNKNOWN CONTEXT RECEIVED!");
				}

			}

		}

	private void showErrorMessageAndResetAppState(final String errorMsg)
		{
		UIutils.showSimpleOkDialog(this, this.getString(R.string.msg_warning), errorMsg, this.getString(R.string.button_ok),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
						{
						HomeActivity.this.resetAppState();
						}
				});
		}

	/**
	 * The logoff is sent before unbinding, because after unbinding sendMessageToLocalService would
	 * only queue it.
	 */
	private void quitAndCallLoginActivity()
		{

		this.sendLogoffToService();
		this.doUnbindService();
		this.finish();

		Intent intent = new Intent(this, SplashLoginActivity.class);
		this.startActivity(intent);

		}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
		{
		Tlog.d(TAG, "onActivityResult requestCode=" + requestCode + ", resultCode=" + resultCode);

		switch (requestCode)
			{
				// OK with a street pickup enters BUSY_ONPAY_DUMMY_SR without acknowledgement; OK
				// with a normal request enters BUSY_ONPAY with acknowledgement. Either way the
				// payment details from the result go to the service. Cancel moves normal requests
				// back to on trip and keeps a street pickup's state.
				case SERVICE_PAYMENT_RESPONSE_CODE:
					if (resultCode == RESULT_OK)
						{
						if (data.getBooleanExtra("isDummyService", false))
							{

							this.busySubState = Constants.BUSY_ONPAY_DUMMY_SR;
							// The busy state is passed explicitly and the message is tagged, so a
							// queued copy resends this value, not whatever the field holds later.
							this.sendGlobalStateToLocServiceBusySubState(true, false, Constants.BUSY_ONPAY_DUMMY_SR);

							try
								{

								String detailedPayment = data.getExtras().getString("detailedPayment");

								this.sendPayRequestToService(detailedPayment);
								} catch (Exception ex)
								{

								}
							Tlog.d(TAG, "RECEBI OK DO PAY 3 - sent pay request - dummy ver");
							} else
							{
							this.busySubState = Constants.BUSY_ONPAY;
							this.sendGlobalStateToLocServiceBusySubState(true, true, Constants.BUSY_ONPAY);

							try
								{
								String detailedPayment = data.getExtras().getString("detailedPayment");

								this.sendPayRequestToService(detailedPayment);
								} catch (Exception ex)
								{

								}

							Tlog.d(TAG, "RECEBI OK DO PAY 3.10 - sent pay request - normal ver");
							}

						Tlog.d(TAG, "RECEBI OK DO PAY 4 - cheguei fim do result do pay");

						}
					else if (resultCode == RESULT_CANCELED)
						{

						if (data.getBooleanExtra("isDummyService", false))
							{
							// Keep same busySubstate

							Tlog.d(TAG, "payment canceled while in dummyServiceMode=true and state: " + this.busySubState);
							}
						else
							{
							Tlog.d(TAG, "payment canceled while in dummyServiceMode=false and state: " + this.busySubState);
							this.busySubState = Constants.BUSY_ONTRIP;
							}

						// The resulting state is reported without server acknowledgement.
						this.sendGlobalStateToLocServiceBusySubState(true, false, this.busySubState);

						}
					this.refreshMapWithCurrentMarkerPoint(2);
					break;
				case RATING_RESPONSE_CODE:
					// Only a non-zero rating is sent, as message 270; the state resets whether or
					// not a rating came back.
					if (data != null)
						{
						Bundle bu = new Bundle();
						bu.putInt("rating", data.getIntExtra("rating", 0));
						bu.putString("serviceInternalId", data.getStringExtra("serviceInternalId"));
						bu.putString("uda", data.getStringExtra("uda"));
						bu.putString("comment", data.getStringExtra("comment"));

						if (data.getIntExtra("rating", 0) != 0)
							{
							this.sendMessageToLocalService(270, bu);
							}
						}
					this.resetAppState();
					break;
			}
		}

	/**
	 * Opens EndTripActivity for a result. Normal requests need serviceRequest for
	 * usersPaymentDataId; a null detail is sent as "undetermined".
	 */
	private void startPaymentProcess(final boolean isDummyService, final String detailedPaymentJson)
		{
		Intent serviceRequestIntent = new Intent(this, EndTripActivity.class);

		if (!isDummyService)
			{
			serviceRequestIntent.putExtra("usersPaymentDataId", this.serviceRequest.getUsersPaymentDataId());
			}
		serviceRequestIntent.putExtra("isDummyService", isDummyService);
		serviceRequestIntent.putExtra("detailedPayment", (detailedPaymentJson == null) ? "undetermined" : detailedPaymentJson);
		this.startActivityForResult(serviceRequestIntent, SERVICE_PAYMENT_RESPONSE_CODE);

		}

	/**
	 * Acceptance goes to the service as message 150, with 1 for accepted and 0 for refused.
	 */
	private void sendServiceRequestAcceptanceReplyToService(final boolean wasServiceAccepted, final String serviceid)
		{
		Bundle bundle = new Bundle();
		bundle.putString("serviceid", serviceid);
		bundle.putInt("accepted", wasServiceAccepted ? 1 : 0);
		this.sendMessageToLocalService(150, bundle);
		}

	/**
	 * Sends the full state as message 35. Read at send time if bound, or later from the fields by
	 * checkQueue if queued; the two flags ask for forwarding to the server and for a server
	 * acknowledgement.
	 */
	private void sendGlobalStateToLocService(final boolean alsoSendItToServer, final boolean requireServerAck)
		{
		Bundle bundle = new Bundle();
		bundle.putBoolean("onWorkStatus", this.isOnWork);
		bundle.putBoolean("onServiceStatus", this.isOnService);
		bundle.putBoolean("onParkStatus", this.isparked);
		bundle.putInt("BusySubStatus", this.busySubState);
		bundle.putBoolean("sendStatusToServer", alsoSendItToServer);
		bundle.putBoolean("requireServerAck", requireServerAck);
		bundle.putInt("dummyServReqStartStatus", this.dummyServReqStartStatus);
		this.sendMessageToLocalService(35, bundle);

		}

	private void sendGlobalStateToLocServiceBusySubState(final boolean alsoSendItToServer, final boolean requireServerAck, final int busySS)
		{
		Bundle bundle = new Bundle();
		bundle.putBoolean("onWorkStatus", this.isOnWork);
		bundle.putBoolean("onServiceStatus", this.isOnService);
		bundle.putBoolean("onParkStatus", this.isparked);
		// Values above 1 replace the field: busySS 5 sends 5, while 0 or 1 fall back to
		// busySubState.
		bundle.putInt("BusySubStatus", (busySS > 1) ? busySS : this.busySubState);
		bundle.putBoolean("sendStatusToServer", alsoSendItToServer);
		bundle.putBoolean("requireServerAck", requireServerAck);
		bundle.putInt("dummyServReqStartStatus", this.dummyServReqStartStatus);
		// This tag makes checkQueue resend the queued busy state instead of the current field.
		bundle.putString("stackAction", "busySubState");

		this.sendMessageToLocalService(35, bundle);

		}

	/**
	 * Switches the panels to the proposal and wires accept and refuse to one listener whose
	 * decisionMade flag lets only the first tap through. It fills the pickup address, notes and
	 * destination, shows the distance from the taxi position in the request to the pickup, and
	 * sends message 332.
	 */
	private void showNewServiceRequestProposal(final ServiceRequest serviceRequest)
		{

		this.viewFlipperRightPanel.setDisplayedChild(2);
		this.viewFlipperCenterPanel.setDisplayedChild(1);

		this.viewFlipperRightPanel.setDisplayedChild(2);
		this.viewFlipperCenterPanel.setDisplayedChild(1);

		this.buttonAcceptService = (ImageButton) this.findViewById(R.id.buttonAcceptService);
		this.buttonAcceptService.setEnabled(true);
		this.buttonRefuseService = (ImageButton) this.findViewById(R.id.buttonRefuseService);
		this.buttonRefuseService.setEnabled(true);

		this.buttonAcceptService.setClickable(true);
		this.buttonRefuseService.setClickable(true);

		View.OnClickListener newServAcceptRefuseBtnsOnclick = new View.OnClickListener()
		{
			// One flag shared by both buttons, so accepting and then refusing sends only the
			// accept.
			boolean decisionMade = false;

			@Override
			public void onClick(final View v)
				{

				// disable them to avoid double clicking
				HomeActivity.this.buttonAcceptService.setClickable(false);
				HomeActivity.this.buttonRefuseService.setClickable(false);

				SoundManager.playSound(HomeActivity.this, Constants.SOUND_CLICK, false, false, true);

				Tlog.d(TAG, "service ACCEPTED NEW SERVICE EXECUTED!");

				if (v.equals(HomeActivity.this.buttonAcceptService) && !this.decisionMade)
					{
					Tlog.d(TAG, "service ACCEPTED NEW SERVICE SO MUST SEND RESPONSE TO SERVER!");

					this.decisionMade = true;
					HomeActivity.this.sendServiceRequestAcceptanceReplyToService(true, serviceRequest.getServiceRequestid());

					// A hidden map is started when accepting, since the on-call screen frames the
					// route.
					if (HomeActivity.this.mapView.getVisibility() == View.INVISIBLE)
						{
						HomeActivity.this.showMapWithDelay(1000);
						}
					// The 45-second wait dialog is closed early by
					// processACKfromSvrRegardingNewServAcceptanceResult.
					HomeActivity.this.showTempDialog(HomeActivity.this.getString(R.string.msg_please_wait), 45000);

					}
				else if (v.equals(HomeActivity.this.buttonRefuseService) && !this.decisionMade)
					{
					Tlog.d(TAG, "service REFUSED NEW SERVICE SO MUST SEND RESPONSE TO SERVER!");

					this.decisionMade = true;
					HomeActivity.this.sendServiceRequestAcceptanceReplyToService(false, serviceRequest.getServiceRequestid());

					HomeActivity.this.showTempDialog(HomeActivity.this.getString(R.string.msg_please_wait), 45000);

					}

				}
		};

		this.buttonAcceptService.setOnClickListener(newServAcceptRefuseBtnsOnclick);
		this.buttonRefuseService.setOnClickListener(newServAcceptRefuseBtnsOnclick);

		this.textViewClientAddress = (TextView) this.findViewById(R.id.textViewClientAddress);
		this.textViewUserFullName = (TextView) this.findViewById(R.id.textViewUserFullName);

		this.textViewDistanciaACliente = (TextView) this.findViewById(R.id.textViewDistanciaACliente);

		this.textViewDestinationOrDurationLabel = (TextView) this.findViewById(R.id.textViewDestinationOrDurationLabel);
		this.textViewDestinationOrDuration = (TextView) this.findViewById(R.id.textViewDestinationOrDuration);

		float[] resultDistance = new float[10];
		Location.distanceBetween(serviceRequest.getTaxiLat(), serviceRequest.getTaxiLon(), serviceRequest.getPickupLat(),
				serviceRequest.getPickupLon(), resultDistance);
		// Whole metres, truncated: 249.8 m shows "A 249 m".
		this.textViewDistanciaACliente.setText("A " + (new Float(resultDistance[0])).intValue() + " m");

		try
			{
			this.textViewClientAddress.setText(serviceRequest.getPickupAddress());
			// A null house number throws here, and the rest of the fields and message 332 are
			// skipped silently.
			if (serviceRequest.getPickupAddressNumber().length() > 0)
				{
				this.textViewClientAddress.setText(this.textViewClientAddress.getText() + "," + serviceRequest.getPickupAddressNumber());
				}

			this.textViewPaxPickupObserv.setVisibility(View.VISIBLE);
			this.textViewPaxPickupObserv.setText(serviceRequest.getPickupObs());

			this.textViewMoradaPaxPickup.setVisibility(View.VISIBLE);
			this.textViewMoradaPaxPickup.setText((serviceRequest.getPickupAddressNumber().length() > 0) ? serviceRequest.getPickupAddress()
					+ ", " + serviceRequest.getPickupAddressNumber() : serviceRequest.getPickupAddress());
			this.textViewUserFullName.setText("");
			this.textViewUserFNameServ.setText("");

			this.textViewDestinationOrDurationLabel.setText(this.getString(R.string.destination) + ":");
			this.textViewDestinationOrDuration.setText(serviceRequest.getDestinationFullAddress());

			this.showMapBottomInformationWithUsername(serviceRequest);

			this.sendMessageToLocalService(332, null);
			} catch (final Exception ex)
			{

			}

		}

	private void sendLogoffToService()
		{
		this.sendMessageToLocalService(220, null);
		}

	/**
	 * Opens the payment wait dialog, which has a cancel button, then sends the details as message
	 * 250. While unbound or before the status is known, the message waits in the queue.
	 */
	private void sendPayRequestToService(final String detailedPaymentJsonObjStr)
		{

		this.showNewServiceWaitDialogFragment();

		Bundle bu = new Bundle();
		bu.putString("detailedPayment", detailedPaymentJsonObjStr);

		this.sendMessageToLocalService(250, bu);
		}

	/**
	 * Called from the payment dialog's cancel button or back key: shows a buttonless wait message
	 * and sends 1800, whose reply (1900) updates the text and closes the dialogs ten seconds
	 * later.
	 */
	public void myFragmentDialogCallback()
		{
		this.showHomeDialogFragment(this.getString(R.string.msg_attempting_to_cancel_payment_request_please_wait),
				HomeDialogFragment.BUTTON_CONFIG_NONE);
		this.sendMessageToLocalService(1800, null);
		}
	
	 private MyDialogFragment _myDialogFragment;
	
    /**
     * The driverCancelDialog tag is what myDialogFragmentSetMsg and myDialogFragmentDismissAll
     * look up.
     */
    private void showHomeDialogFragment(String msg, int cbtnConfig)
		{
        FragmentManager fm = getFragmentManager();
        PayRequestDialog = new HomeDialogFragment(msg, cbtnConfig);
        PayRequestDialog.show(fm, "driverCancelDialog");
		}
	
	
	/**
	 * The about dialog gets its own tag; every other mode uses MyDialogFragment.
	 */
	public void showMyDialogFragment(int cmode,Bundle args)
		{
		String tag ="";
		
		switch (cmode)
			{
				case MyDialogFragment.MODE_CONTEXTMENU_ABOUT:
					tag = "mdfContextmenuAbout";
					break;
				default:
					tag = "MyDialogFragment";
				}
		showMyDialogFragment(cmode, args,tag);
		}

	/**
	 * A null args becomes a new Bundle; the mode is added to the caller's Bundle otherwise.
	 */
	private void showMyDialogFragment(int cmode,Bundle args, String tag)
		{
		if (args == null)
			{
			args = new Bundle();
			}
        args.putInt("mode",cmode);
		
        FragmentManager fm = getFragmentManager();
        
        _myDialogFragment = new MyDialogFragment();
        _myDialogFragment.setArguments(args);
        _myDialogFragment.show(fm, tag);
		
		}
	
	private void dismissMyDialogFragment (String tag)
		{
		 _myDialogFragment = (MyDialogFragment) getFragmentManager().findFragmentByTag(tag);
         _myDialogFragment.dismiss();
		}
	
	/**
	 * Tagged payRequestDialog, which processPaymentSuccessResultFromServer and
	 * myDialogFragmentDismissAll dismiss; a failure to show is ignored.
	 */
	private void showNewServiceWaitDialogFragment()
		{
		try{ 
        FragmentManager fm = getFragmentManager();
        PayRequestDialog = new HomeDialogFragment(this.getString(R.string.msg_processing_payment_please_wait),
                HomeDialogFragment.BUTTON_CONFIG_REQUEST_PAY_CANCEL);
        
        PayRequestDialog.show(fm, "payRequestDialog");
		} catch (Exception ex)
			{
			}
		}
	
	 /**
	  * Tagged galrefenCreditsDialog and without a cancel button; processTMCreditsRequestResult
	  * dismisses it.
	  */
	 private void showGalrefenCreditsWaitDialogFragment()
		{
		 try{
        FragmentManager fm = getFragmentManager();
        PayRequestDialog = new HomeDialogFragment(this.getString(R.string.msg_getting_galrefen_credits),
        		HomeDialogFragment.BUTTON_CONFIG_NONE);
        
        PayRequestDialog.show(fm, "galrefenCreditsDialog");
		 } catch (Exception ex)
			{
			}
		}
	
	
	private void dismissGalrefenCreditsDialog()
		{
		try
			{
			
			PayRequestDialog = (HomeDialogFragment)getFragmentManager()
	                .findFragmentByTag("galrefenCreditsDialog");
            PayRequestDialog.dismiss();
			
			} catch (Exception ex)
		{
		}
		
		}
	
	/**
	 * Builds a non-cancellable payment wait dialog from cust_generic_dialog; its cancel button and
	 * the back key both close it and send message 1800.
	 */
	private void showNewServiceWaitDialog()
		{
		UIutils.closeDialog(this.requestingNewServiceDialog);

		Tlog.e(TAG, "showing dialog from null");
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.cust_generic_dialog, (ViewGroup) this.findViewById(R.id.layout_root));

		this.requestingNewServiceDialog = new Dialog(this, android.R.style.Theme_Panel);
		this.requestingNewServiceDialog.setContentView(layout);
		this.requestingNewServiceDialog.setCanceledOnTouchOutside(false);
		this.requestingNewServiceDialog.setCancelable(false);

		Button buttonCancel = (Button) this.requestingNewServiceDialog.findViewById(R.id.buttonCancel);

		buttonCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
				{
				UIutils.closeDialog(HomeActivity.this.requestingNewServiceDialog);
				// 7500 * 60 is 450000 ms, seven and a half minutes, for the cancellation wait
				// dialog.
				HomeActivity.this.showTempDialog(HomeActivity.this.getString(
						R.string.msg_attempting_to_cancel_payment_request_please_wait), 7500 * 60);
				HomeActivity.this.sendMessageToLocalService(1800, null);
				}
		});

		this.requestingNewServiceDialog.setOnKeyListener(new android.content.DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(final android.content.DialogInterface dialog, final int keyCode, final android.view.KeyEvent event)
				{
				// The back key is handled but not consumed, so it still reaches the dialog.
				boolean consume = false;

				if (keyCode == KeyEvent.KEYCODE_BACK)
					{
					UIutils.closeDialog(dialog);
					HomeActivity.this.showTempDialog(HomeActivity.this.getString(
							R.string.msg_attempting_to_cancel_payment_request_please_wait), 7500 * 60);

					HomeActivity.this.sendMessageToLocalService(1800, null);

					}
				return consume;
				}
		});

		TextView dialogText = (TextView) this.requestingNewServiceDialog.findViewById(R.id.textViewDialogText);
		dialogText.setText(this.getString(R.string.msg_processing_payment_please_wait));

		if ((this.requestingNewServiceDialog != null) && !this.requestingNewServiceDialog.isShowing())
			{
			try
				{
				this.requestingNewServiceDialog.show();
				} catch (Exception ex)
				{
				Tlog.e(TAG, ex.getMessage(), ex);
				}
			}
		}

	/**
	 * Bound: sends at once with replyTo, and a RemoteException loses the message silently.
	 * Unbound: queues it for checkQueue, tagging the caller's own Bundle with ExternalMessageId or
	 * a new one when none was given.
	 */
	private void sendMessageToLocalService(final int messageId, final Bundle bundle)
		{
		if (this.isBound && (this.commServiceMessenger != null))
			{
			try
				{
				Message msg = Message.obtain(null, messageId);
				msg.replyTo = this.messenger;
				if (bundle != null)
					{
					msg.setData(bundle);
					}

				this.commServiceMessenger.send(msg);
				} catch (final RemoteException e)
				{
				}
			} else
			{
			// not bound yet: queue the message until the status is known
			if (bundle != null)
				{
				bundle.putInt("ExternalMessageId", messageId);
				commServiceMessageQueue.addLast(bundle);
				}
			else
				{
				Bundle queuedBundle = new Bundle();
				queuedBundle.putInt("ExternalMessageId", messageId);
				commServiceMessageQueue.addLast(queuedBundle);
				}

			}

		}

	/**
	 * The reply, message 130, brings the snapshot applied by processIncomingAppStatusFromService.
	 */
	private void askStatusToService()
		{
		this.sendMessageToLocalService(40, null);
		}

	/**
	 * On connect sends message 2 with the reply messenger, then asks for the status. On disconnect
	 * drops the messenger, so new messages queue, and binds again.
	 */
	private ServiceConnection commServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service)
			{
			Tlog.d(TAG, "onServiceConnected");

			HomeActivity.this.commServiceMessenger = new Messenger(service);
			try
				{
				Message msg = Message.obtain(null, 2);
				msg.replyTo = HomeActivity.this.messenger;
				HomeActivity.this.commServiceMessenger.send(msg);
				} catch (final RemoteException e)
				{
				}

			HomeActivity.this.askStatusToService();
			}

		@Override
		public void onServiceDisconnected(final ComponentName className)
			{
			Tlog.d(TAG, "onLocServiceDisconnected... Rebinding to service so it restarts/reconnects with us");
			HomeActivity.this.commServiceMessenger = null;
			HomeActivity.this.isBound = HomeActivity.this.bindService(new Intent(HomeActivity.this, CommService.class),
					HomeActivity.this.commServiceConnection, Context.BIND_AUTO_CREATE);
			}
	};

	@Override
	protected void onSaveInstanceState(final Bundle outState)
		{
		super.onSaveInstanceState(outState);
		}

	/**
	 * Errors from unbindService are swallowed, and isBound is cleared either way.
	 */
	private void doUnbindService()
		{
		if (this.isBound)
			{
			try
				{
				this.unbindService(this.commServiceConnection);
				} catch (Exception ex)
				{
				}
			this.isBound = false;
			}
		}

	/**
	 * The first back press, not its repeats, asks whether to exit; yes runs the shift-end flow.
	 * The key is consumed, so back alone never closes this screen.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
		{
		boolean consumed;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
			{
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(this.getString(R.string.msg_return_pressed));
			alertDialog.setMessage(this.getString(R.string.msg_confirm_exit_app));
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, this.getString(R.string.button_yes), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int which)
					{

					HomeActivity.this.goToShiftEnd(HomeActivity.this.dailyReportActive);
					}
			});
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, this.getString(R.string.button_no), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int which)
					{
					}
			});

			try
				{
				alertDialog.show();
				} catch (Exception ex)
				{
				}

			consumed = true;
			}
		else
			{
			consumed = super.onKeyDown(keyCode, event);
			}
		return consumed;
		}

	/**
	 * Replaces tempWaitDialog with one the driver can cancel and that has no timeout.
	 */
	private void showCancelableDialog(final String message)
		{
		UIutils.closeDialog(this.tempWaitDialog);

		this.tempWaitDialog = new ProgressDialog(this);
		this.tempWaitDialog.setMessage(message);
		this.tempWaitDialog.setCancelable(true);
		try
			{
			this.tempWaitDialog.show();
			} catch (Exception ex)
			{
			}
		}

	/**
	 * Only one temporary dialog exists at a time: the previous one is closed, and the new one is
	 * handed to UIutils.killDialog with the timeout.
	 */
	private void showTempDialog(final String message, final int timeoutMs)
		{
		UIutils.closeDialog(this.tempWaitDialog);

		this.tempWaitDialog = new ProgressDialog(this);
		this.tempWaitDialog.setMessage(message);
		this.tempWaitDialog.setCancelable(false);
		try
			{
			this.tempWaitDialog.show();
			} catch (Exception ex)
			{
			}

		UIutils.killDialog(this.tempWaitDialog, timeoutMs);
		}

	/**
	 * Starts the countdown task with the given prefix text and plays the choose sound.
	 */
	private void showAutoPaymentProcessDialog(final String message)
		{
		this.autoRetTask = new ShowAutoRetryingDialogTask();
		this.autoRetTask.execute(message);
		SoundManager.playSound(this, Constants.SOUND_CHOOSE, false, false, false);
		}

	// Dummy service: pays the base service cost, higher at night, on sundays and holidays
	private void startAutoPaymentProcess(final Bundle payment)
		{

		// Opens a 45-second wait dialog; only Bundles with isDummy true go further.
		final DetailedPayment dp = new DetailedPayment();
		this.showTempDialog(this.getString(R.string.msg_processing_payment_please_wait), 45000);

		if (payment.getBoolean("isDummy"))
			{
			this.busySubState = Constants.BUSY_ONPAY_DUMMY_SR;
			this.sendGlobalStateToLocService(true, false);

			try
				{
				// Service price: 3.25 on weekday daytime that is not a national holiday, otherwise
				// 3.90; e.g. a Sunday afternoon pays 3.90.
				if (!MiscUtils.isItNight() && !MiscUtils.isItSunday() && !MiscUtils.isItNationalHoliday())
					{
					dp.service = new BigDecimal("3.25");
					}
				else
					{
					dp.service = new BigDecimal("3.90");
					}

				// send message to service with pay request
				dp.resetTotal();
				// The total is recomputed after each part, so the call supplement of 0 is
				// included.
				dp.suplement_call = new BigDecimal("0");
				dp.resetTotal();

				// no rating for these ...
				this.preferences.edit().putBoolean("showRatingAfterSuccessfulPay", false).commit();

				// Sent as JSON as message 250; any exception while building it is swallowed and
				// nothing is sent.
				this.sendPayRequestToService(dp.toJson().toString());

				} catch (Exception ex)
				{
				}

			Tlog.d(TAG, "RECEBI OK DO PAY ( AUTO PAY ) - sent pay request - dummy ver");
			}

		}

	/**
	 * Closes the three dialogs this activity keeps as fields; the fragment dialogs are left alone.
	 */
	private void closeAllDialogs()
		{
		UIutils.closeDialog(this.tempWaitDialog);
		UIutils.closeDialog(this.autoRetryServReqDialog);
		UIutils.closeDialog(this.requestingNewServiceDialog);
		}

	/**
	 * Waiting dialog for payment, payment cancellation and credits. It is retained across
	 * configuration changes; a cancel button shows unless the config is BUTTON_CONFIG_NONE, and
	 * both that button and the back key call cancelPayment.
	 */
	public static class HomeDialogFragment extends DialogFragment
		{
		/**
		 * Only BUTTON_CONFIG_NONE is tested; any other value shows the cancel button.
		 */
		public static final int BUTTON_CONFIG_NONE = 9391300;
		public static final int BUTTON_CONFIG_REQUEST_PAY_CANCEL = 9391200;

		/**
		 * Closures not started by this class's dismiss() do not reach DialogFragment.onDismiss, so
		 * the fragment is removed only through dismiss().
		 */
		private boolean isDismissible = false;
		private TextView txtDialogText;
		private String message="";
		private int activeConfig; 

		public HomeDialogFragment()
			{
			}

		/**
		 * Message and config are plain fields, not arguments; retaining the instance keeps them
		 * across configuration changes.
		 */
		public HomeDialogFragment(String msg, int config)
			{
			message = msg;
			activeConfig = config;
			}
		
		
		/**
		 * txtDialogText exists only after onCreateDialog, so this must not be called before the
		 * dialog is shown.
		 */
		public void setText (String msg)
			{
			message = msg;
			txtDialogText.setText(msg);
			}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
			{
			// Touches outside the dialog do not close it.
			if (getDialog() != null)
					{
					// the following disallows cancelation of dialog if user touches outside its
					// layout
					getDialog().setCanceledOnTouchOutside(false);
					}
			return super.onCreateView(inflater, container, savedInstanceState);
			}
		 
		@Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setRetainInstance(true);
	    }
		
		@Override
	    public void dismiss() {
	        try {
	            isDismissible = true;
	            // The IllegalStateException from dismissing after state was saved is swallowed,
	            // leaving the dialog open.
	            super.dismiss();
	        } catch (IllegalStateException e) {
	            // cannot perform this action after onSaveInstanceState
	        }
	    }
		
		@Override
	    public void onDismiss(DialogInterface dialog) {
	        if (isDismissible) {
	            super.onDismiss(dialog);
	        }
	    }
		
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // Builds the dialog from cust_generic_dialog with the stored message, and it cannot be
	        // cancelled by the framework.
	        AlertDialog.Builder builder = new AlertDialog.Builder(
	                getActivity(),android.R.style.Theme_Panel);

	        View vw = getActivity().getLayoutInflater().inflate(R.layout.cust_generic_dialog, null);
	        
	        txtDialogText 
            = (TextView )vw.findViewById(R.id.textViewDialogText);
	        
	        
	        txtDialogText.setText(message);
	        
	        Button buttonCancel = (Button)vw.findViewById(R.id.buttonCancel);
	        
	        if (activeConfig == BUTTON_CONFIG_NONE)
		        {
	        	buttonCancel.setVisibility(View.GONE);
		        }
	        else 
		        {
		        buttonCancel.setOnClickListener(new View.OnClickListener()
					{
					@Override
					public void onClick(View v)
						{
							cancelPayment();
						}
					});
		        }
	        
	        
	        builder.setView(vw);
	        builder.setCancelable(false);
	        return builder.create();
	    }
		
		
		@Override
	    public void onDestroyView() {
	        // Clearing the dismiss message stops the retained dialog from being dismissed when its
	        // view is destroyed on a configuration change.
	        if (getDialog() != null && getRetainInstance())
	            getDialog().setDismissMessage(null);
	        super.onDestroyView();
	    }
		
		
		@Override
	    public void onResume() {
	        super.onResume();
	        try{
		        // The back key is consumed and treated as cancel, including for dialogs without a
		        // cancel button.
		        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
		        @Override
		            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		                boolean consume = false;
		                
		                if (keyCode == KeyEvent.KEYCODE_BACK) {
			                consume=true;
		                	cancelPayment();                  
			            }			                
				        return consume;
		            }
			        });
	        	}
	        catch(Exception e)
		        {
		        Tlog.e(TAG,"Error on onResume() -> getDialog() " + e.getMessage());
		        }
	    }
		
		
		
		/**
		 * The host must be a HomeActivity; the payment cancellation is requested before this
		 * dialog closes itself.
		 */
		private void cancelPayment()
			{
			  ((HomeActivity) getActivity()).myFragmentDialogCallback();
	          dismiss();  
			}
			
		}
	
	
	
	 /**
	  * Dismisses both payment dialogs once the cancellation result has been shown.
	  */
	 public void CancelPayAckResponseCallback()
    		{
         myDialogFragmentDismissAll();
        }
	 
	 /**
	  * Closes the credits dialog and passes the credits string to ShiftEndActivity.
	  */
	 public void processTMCreditsRequestResult(String credits)
		{
		dismissGalrefenCreditsDialog();
		Intent intention = new Intent(this, ShiftEndActivity.class);
		intention.putExtra("galrefenCredits", credits);
				
		this.startActivity(intention);
		}

	    /**
	     * Each lookup has its own try, so a missing payment dialog does not stop the cancel dialog
	     * from closing.
	     */
	    public void myDialogFragmentDismissAll()
			{
			
			try{
            PayRequestDialog = (HomeDialogFragment)getFragmentManager()
                    .findFragmentByTag("payRequestDialog");
                PayRequestDialog.dismiss();
                
			} catch(Exception ex2)
			{}
            try{
                PayRequestDialog = (HomeDialogFragment)getFragmentManager()
                        .findFragmentByTag("driverCancelDialog");
                    PayRequestDialog.dismiss();
			} catch (Exception ex1)
			{}
                    
			}

	class DriverCancelPayAckResponsePostExecute implements Runnable
		{
		DriverCancelPayAckResponsePostExecute postExecute;

		public DriverCancelPayAckResponsePostExecute(DriverCancelPayAckResponsePostExecute paramInter)
			{
			postExecute = paramInter;
			}

		@Override
		public void run()
			{
			}
		}

	interface DriverCancelPayAckResponsePostExecuteCallback
		{
		void AckRespCallback();
		}

	/**
	 * Countdown for paying a street pickup. It builds the dialog on the UI thread and counts down
	 * once per second. Expiry or the cancel button pays automatically through
	 * startAutoPaymentProcess; the force button opens the payment form instead.
	 */
	private class ShowAutoRetryingDialogTask extends AsyncTask<String, Void, Void>
		
		{
		/**
		 * Set by the cancel button, which also starts the automatic payment itself, so
		 * onPostExecute and onResume must not start it again.
		 */
		boolean canceled = false;

		// shows the countdown text on the auto pay dialog
		protected void onProgressUpdate(final String... params)
			{
			final String message = params[0];
			final String val = params[1];

			HomeActivity.this.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
					{
					HomeActivity.this.textViewRetryServReq.setText(message + " " + val + " ");
					}
			});
			}

		public void closeDialog()
			{
			UIutils.closeDialog(HomeActivity.this.autoRetryServReqDialog);
			}

		@Override
		protected Void doInBackground(final String... args)
			{
			/* setup view */
			HomeActivity.this.autoRetryTimeout = Constants.AUTO_PAYMENT_TIMEOUT;
			HomeActivity.this.forcePayNow = false;

			// The dialog is built on the UI thread while this background loop starts counting at
			// once.
			HomeActivity.this.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
					{
					Tlog.d(TAG, "Auto Pay started...");
					LayoutInflater inflater = (LayoutInflater) HomeActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View layout = inflater.inflate(R.layout.auto_process_payment,
							(ViewGroup) HomeActivity.this.findViewById(R.id.layout_root));

					HomeActivity.this.autoRetryServReqDialog = new Dialog(HomeActivity.this, android.R.style.Theme_Panel);
					HomeActivity.this.autoRetryServReqDialog.setContentView(layout);
					HomeActivity.this.autoRetryServReqDialog.setCanceledOnTouchOutside(false);
					HomeActivity.this.autoRetryServReqDialog.setCancelable(false);

					HomeActivity.this.textViewRetryServReq = (TextView) HomeActivity.this.autoRetryServReqDialog
							.findViewById(R.id.textViewRetryServReq);

					HomeActivity.this.buttonForceServReq = (Button) HomeActivity.this.autoRetryServReqDialog
							.findViewById(R.id.buttonForceAutoPay);

					Tlog.w(TAG,
							"TESTE 1: buttonForceServReq " + String.valueOf(HomeActivity.this.buttonForceServReq) == null ? " NULL"
									: "ok");

					HomeActivity.this.buttonCancelRetServReq = (Button) HomeActivity.this.autoRetryServReqDialog
							.findViewById(R.id.buttonCancelAutoPay);

					Tlog.w(TAG,
							"TESTE 1b: buttonCancelRetServReq " + String.valueOf(HomeActivity.this.buttonCancelRetServReq) == null ? " NULL"
									: "ok");

					// One flag shared by both buttons; the first tap disables both, and only it
					// takes effect.
					View.OnClickListener autoRetryingBtnsOnclick = new View.OnClickListener()
					{
						boolean decisionMade = false;

						@Override
						public void onClick(final View v)
							{
							// disable them to avoid double clicking
							HomeActivity.this.buttonCancelRetServReq.setClickable(false);
							HomeActivity.this.buttonForceServReq.setClickable(false);

							SoundManager.playSound(HomeActivity.this, Constants.SOUND_CLICK, false, false, false);
							if (v.equals(HomeActivity.this.buttonCancelRetServReq) && !this.decisionMade)
								{
								this.decisionMade = true;
								HomeActivity.this.buttonCancelRetServReq.setEnabled(false);
								ShowAutoRetryingDialogTask.this.canceled = true;
								UIutils.closeDialog(HomeActivity.this.autoRetryServReqDialog);

								Bundle bu = new Bundle();
								bu.putBoolean("isDummy", true);
								Tlog.w(TAG, "executed buttonCancelRetServReq Click");

								HomeActivity.this.startAutoPaymentProcess(bu);

								}
							else if (v.equals(HomeActivity.this.buttonForceServReq) && !this.decisionMade)
								{
								// The full payment form replaces the countdown; forcePayNow stops
								// the loop and blocks the automatic payment.
								this.decisionMade = true;
								HomeActivity.this.buttonForceServReq.setEnabled(false);
								HomeActivity.this.forcePayNow = true;
								UIutils.closeDialog(HomeActivity.this.autoRetryServReqDialog);
								Tlog.w(TAG, "executed buttonForceServReq Click");

								HomeActivity.this.startPaymentProcess(true, null);
								}

							}
					};

					HomeActivity.this.buttonForceServReq.setOnClickListener(autoRetryingBtnsOnclick);
					HomeActivity.this.buttonCancelRetServReq.setOnClickListener(autoRetryingBtnsOnclick);

					HomeActivity.this.textViewRetryServReq.setText(args[0]);

					try
						{
						HomeActivity.this.autoRetryServReqDialog.show();
						} catch (final Exception ex)
						{
						}

					}
			});

			// Shows timeout, timeout-1, down to 0 before stopping at -1: a timeout of 3 shows 3,
			// 2, 1, 0 over about four seconds.
			while ((HomeActivity.this.autoRetryTimeout >= 0) && (!HomeActivity.this.forcePayNow) && !this.canceled && !this.isCancelled())
				{
				try
					{
					Thread.sleep(1000);
					} catch (final InterruptedException e)
					{
					}
				String[] params = {
						args[0], "" + HomeActivity.this.autoRetryTimeout };
				this.onProgressUpdate(params);

				HomeActivity.this.autoRetryTimeout--;

				}
			return null;
			}

		/**
		 * Clears the task and dialog fields, then pays automatically only when the countdown ran
		 * out with no button pressed.
		 */
		@Override
		protected void onPostExecute(final Void result)
			{

			this.closeDialog();

			HomeActivity.this.autoRetryServReqDialog = null;
			HomeActivity.this.autoRetTask = null;

			if (!this.isCancelled())
				{
				Tlog.e(TAG, "NOT CANCELED?");
				if (!this.canceled && !HomeActivity.this.forcePayNow)
					{
					Bundle bu = new Bundle();
					bu.putBoolean("isDummy", true);
					HomeActivity.this.startAutoPaymentProcess(bu);
					}
				}

			}
		}

	/**
	 * Ten-second countdown before the no-network icon appears; isRunning is true from the first
	 * tick until onFinish or a cancel by the caller.
	 */
	public class ConnectionFailTimer extends CountDownTimer
		{

		boolean isRunning = false;

		public ConnectionFailTimer(final long startTime, final long interval)
			{
			super(startTime, interval);

			}

		/**
		 * Shows the icon with its fade-in animation once ten seconds of failure have passed.
		 */
		@Override
		public void onFinish()
			{
			Tlog.d(TAG, "Finished timer ! animating warning!");
			HomeActivity.this.imageButtonNoNetwork.setVisibility(View.VISIBLE);
			HomeActivity.this.imageButtonNoNetwork.startAnimation(HomeActivity.this.netfailIconFadeInAnimation);
			this.isRunning = false;
			}

		@Override
		public void onTick(final long millisUntilFinished)
			{
			this.isRunning = true;
			Tlog.d(TAG, "TIMER- FALTAM " + millisUntilFinished + " ms to warning show");
			}

		}

	/**
	 * Starts analytics tracking for this screen and binds to the service again.
	 */
	@Override
	public void onStart()
		{
		super.onStart();
		// this code goes on startActivity
		EasyTracker.getInstance(this).activityStart(this);

		this.isBound = this.bindService(new Intent(this, CommService.class), this.commServiceConnection, Context.BIND_AUTO_CREATE);

		}

	@Override
	public void onStop()
		{
		super.onStop();

		// this code goes on stopping Activity
		EasyTracker.getInstance(this).activityStop(this);

		}

	/**
	 * Draws the route only when both ends exist; otherwise each missing end is logged and nothing
	 * is drawn.
	 */
	private void checkLocationAndDrawRoute(final boolean forceRefresh, final Location locA, final Location locB)
		{
		if ((locA != null) && (locB != null))
			{
			this.drawRoute(forceRefresh, locA.getLatitude(), locA.getLongitude(), locB.getLatitude(), locB.getLongitude());
			}
		else
			{
			if (locA == null)
				{
				Tlog.e(TAG, "not drawRoute currentLocation is null");
				}
			if (locB == null)
				{
				Tlog.e(TAG, "not drawRoute pickupLocation is null");
				}
			}

		}

	

	@Override
	public void onDestroy()
		{
		Tlog.d(TAG, "onDestroy");

		super.onDestroy();

		// A new instance then waits for a fresh snapshot before sending state or payment messages,
		// while the static queue keeps what was already waiting.
		this.knowsStatus = false;
		}
	}
