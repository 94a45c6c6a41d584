/*
 * Runs the dash-camera screen. It binds to the recording service, shows the live preview on a
 * SurfaceView, and turns button taps into service calls for recording, switching cameras, the
 * microphone and GPS. The preview is started by startCamera, which an ActionEventStarter runs as
 * its action; the fragment reports resume, service-connected, surface and splash events to that
 * starter and withdraws them on pause, disconnect and surface loss. The header is kept current by
 * location speed, a once-a-second clock task, a light sensor that crossfades day and night styles,
 * and cloud quota fetched through the API. Route, neighbour and AR marker state comes from the
 * application's routing helper and event bus, whose listeners are registered in onStart and
 * onCreateView and removed in onStop and onDestroyView.
 */
package com.telmerel.app.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.drawable.TransitionDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GestureDetectorCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.bugsense.trace.BugSenseHandler;
import com.telmerel.app.MyApplication;
import com.telmerel.app.R;
import com.telmerel.app.activities.DirChoosListenerActivity;
import com.telmerel.app.activities.Main;
import com.telmerel.app.activities.VideosAndSettingsActivity;
import com.telmerel.app.api.Api;
import com.telmerel.app.camera.MyCamera;
import com.telmerel.app.camera.MyCamera.CameraInitException;
import com.telmerel.app.cloudprogress.CloudProgressBar;
import com.telmerel.app.data.Storage;
import com.telmerel.app.preferences.Prefs;
import com.telmerel.app.route.ARView;
import com.telmerel.app.route.COROsmAndLocationProvider;
import com.telmerel.app.route.CORRouteCalculationResult;
import com.telmerel.app.route.CORRoutingHelper;
import com.telmerel.app.route.DirectionsFragment;
import com.telmerel.app.route.Marker;
import com.telmerel.app.route.NeighboursSettingsFragment;
import com.telmerel.app.route.RouteActivity;
import com.telmerel.app.services.ActionEventStarter;
import com.telmerel.app.services.TelmeRelService;
import com.telmerel.app.services.FrameUploader;
import com.telmerel.app.services.ServiceEventListener;
import com.telmerel.app.settings.StorageSettings;
import com.telmerel.app.utils.BadgesBitmapPool;
import com.telmerel.app.utils.BitmapPool;
import com.telmerel.app.utils.CachingFragment;
import com.telmerel.app.utils.DirNotCreatedException;
import com.telmerel.app.utils.SpeedNotificator;
import com.telmerel.app.utils.Statistics;
import com.telmerel.app.utils.Utils;
import com.espian.showcaseview.OnShowcaseEventListener;
import com.espian.showcaseview.ShowcaseView;
import com.espian.showcaseview.ShowcaseView.ConfigOptions;
import com.espian.showcaseview.ShowcaseViews;
import com.espian.showcaseview.ShowcaseViews.ItemViewProperties;
import com.google.common.eventbus.Subscribe;
import com.nineoldandroids.view.ViewHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the preview surface's SurfaceHolder callback and as a compass listener of the location
 * provider; its updateCompassValue body is empty.
 */
public class CameraFragment extends Fragment implements SurfaceHolder.Callback, COROsmAndLocationProvider.OsmAndCompassListener {

	/**
	 * Bundle keys for the state written in onSaveInstanceState and read back in onCreateView; the
	 * cloud and speed keys are only written when their value is not the -1 sentinel.
	 */
	private static final String SAVE_ORIENTATION = "save_orientation";
	private static final String SAVE_CURRENT_CAM_NUM = "save_cam_num";
	private static final String SAVE_CLOUD_VALUE = "save_cloud_value";
	private static final String SAVE_CLOUD_PERCENT = "save_cloud_percent";
	private static final String SAVE_SPEED_VALUE = "save_speed_value";
	private static final String SAVE_RESTART_RECORD = "save_restart_recording";
	private static final String SAVE_IS_RECORDING = "save_is_recording";
	private static final String SAVE_IS_SYSTEM_INFO_VISIBLE = "is_system_info_visible";

	/**
	 * Event names passed to mCameraStarter: callEvent signals one and unCallEvent withdraws it.
	 */
	final String EVENT_SURFACE_CREATED = "surface_created";
	final String EVENT_SURFACE_CHANGED = "surface_changed";
	final String EVENT_SERVICE_CONNECTED = "service_connected";
	final String EVENT_ON_RESUME = "on_resume";
	final String EVENT_SPLASH_PLAYED = "splash_played";
	private static final String TAG = "CameraFragment";
	private static final String TAG_RESOLUTION_NOT_SUPPORTED_DIALOG = "dialog_resolution_not_supported";
	private static final String TAG_CAMERA_ERROR_DIALOG = "dialog_camera_error";
	private static final String TAG_FRIENDS_DIALOG = "friends_dialog";
	private static final String TAG_NAVIGATION_BETA_DIALOG = "dialog_navigator_in_beta_dealog";
	private static final String TAG_NO_ENOUGH_SPACE = "dialog_not_anough_space";
	private static final String TAG_DIRECTIONS_FRAGMENT = "directions_fragment_tag";
	private static final boolean IS_ADDITIONAL_INFO_FRAGMENT_ENABLED = false;
	
	/**
	 * Container of the on-screen controls; resizePreview gives it its current measured size again
	 * after resizing the preview.
	 */
	private RelativeLayout mCameraUi;
	private TelmeRelService mCamService;
	private CloudProgressBar mCloudProgress;
	private TextView mSpeed;
	private TextView mTime;
	private TextView mCloudPercent;
	private TextView mCloudValue;
	private TextView mSDValue;
	private ImageButton mRecordBtn;
	private ImageButton mGeoButton;
	private ImageButton mMicButton;
	private SurfaceHolder mSurfaceHolder;
	private Api mApi;
	private Storage mStorage;
	private SurfaceView mCameraView;
	private View mWaitingScreen;
	private View mHeader;
	/**
	 * Set and cleared by the ServiceConnection; unbindService only unbinds while it is true.
	 */
	private boolean mBound = false;
	/**
	 * Camera index passed to startPreview; it is replaced by the value toggleCamera returns and is
	 * kept across recreation.
	 */
	private int currentCamera = 0;
	/**
	 * The three values below use -1 to mean "no value yet"; updateSpeedIndicator shows a dash
	 * while the speed is negative, and onSaveInstanceState skips all three while they are -1.
	 */
	private int mCloudPercentValue = -1;
	private int mCloudStorageValue = -1;
	private double mSpeedValue = -1;

	private AccountChangeListener mAccountChangeListener = new AccountChangeListener();
	private CloudWritingStateListener mCloudWritingListener = new CloudWritingStateListener();

	/**
	 * Set when recording is stopped to open the settings screen, so the next startCamera restarts
	 * the recorder; startCamera clears it once it restarts recording.
	 */
	private boolean restartRecorderOnResume = false;

	/**
	 * blockUI makes most buttons ignore taps, and blockRecord does the same for the record button.
	 * Both start as "tutorial not finished" in onCreateView; blockUI is also raised while a
	 * tutorial step is hiding, and blockRecord is cleared only when the whole tutorial is
	 * acknowledged.
	 */
	private boolean blockUI = false;
	private boolean blockRecord = false;

	private ShowcaseViews showcaseViews;
	private SpeedNotificator mSpeedNotificator = new SpeedNotificator(new AndroidSpeedNotificator());

	/**
	 * Starter whose action opens the preview via startCamera. A directory-creation failure is
	 * shown as the directory error rather than propagated. The second argument used when
	 * registering the surface-changed event is passed to the starter as it stands.
	 */
	private ActionEventStarter mCameraStarter = new ActionEventStarter() {

		{
			registerEvent(EVENT_ON_RESUME);
			registerEvent(EVENT_SERVICE_CONNECTED);
			registerEvent(EVENT_SURFACE_CREATED);
			registerEvent(EVENT_SPLASH_PLAYED);
			registerEvent(EVENT_SURFACE_CHANGED, true);
		}

		@Override
		public void action() {
			try {
				startCamera();
			} catch (DirNotCreatedException e) {
				errorDirNotCreatedDialog();
			}
		}

	};
	/**
	 * Set to the current timestamp each time onCreateView runs.
	 */
	private long startTime;
	private boolean isDirectionSpoken;
	private CORRoutingHelper mRoutingHelper;
	private COROsmAndLocationProvider mLocationProvider;
	private RouteFinishedListener routeFinishedLitener = new RouteFinishedListener();
	private RouteFragmentClickedEventListener routeFragmentClickListener = new RouteFragmentClickedEventListener();
	private DirectionsFragment mRouteMapFragment;
	private RouteCalculatedEventListener routeCalculatedEventListener = new RouteCalculatedEventListener();
	private ImageView mNeighboursControlImageView;
	private ImageView routeImgeView;
	private ARAngleEventListener mArAngleEventsListener = new ARAngleEventListener();
	private ARView mARMarkersContainer;
	private FeatureAvailibilityListener featureAvailibilityListener = new FeatureAvailibilityListener();
	private NeighboursSwitchedModeListener mNeighboursSwitchedModeListener = new NeighboursSwitchedModeListener();
	private SosModeChangedListener mSosModeChangedListener = new SosModeChangedListener();
	/**
	 * Markers taken from the routing helper in onCreate and given to the AR view once it is
	 * inflated.
	 */
	private List<Marker> arMarkers;
	private View fragmentContainerView;
	private boolean isSystemInfoFragmentVisible;
	private View additionalRouteInfoFragmentContainer;


	public CameraFragment() {
		super();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private int deviceViewAngle = 50;

	/**
	 * Current style mode, changed only by the light-sensor handler. It picks the speed colours and
	 * the record-button images drawn by timeTask.
	 */
	private boolean isDay = true;

	/**
	 * Registers the light listener at normal delay, only when the device has a light sensor. It is
	 * called from onResume and paired with unregisterLightSensor in onPause.
	 */
	private void registerLightSensor() {
		SensorManager sensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager!=null){
			Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
			if (lightSensor != null){
				if (mLightSensorListener!=null)
				sensorManager.registerListener(mLightSensorListener,lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}



	}

	private void unregisterLightSensor() {
		//check if the camera fragment has been already destroyed
		if (mHeader!=null){
			SensorManager sensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
			try{
				// Any exception from unregistering is swallowed, so pausing continues even if the
				// listener was never registered.
				sensorManager.unregisterListener(mLightSensorListener);
			} catch (Exception e){

			}
		}


	}

	/**
	 * Crossfades the header and the idle record button to their night drawables over 500 ms and
	 * recolours the speed text. The record button is left alone while recording because timeTask
	 * replaces its image every second then. Each step checks isAdded because the sensor handler
	 * can fire after the fragment is detached.
	 */
	private void switchToNightMode()
	{
		if (mHeader!=null&&isAdded()){
			TransitionDrawable transition = (TransitionDrawable) getResources().getDrawable(R.drawable.night_header_transition);
			transition.setCrossFadeEnabled(true);

			if (Utils.api16())
				mHeader.setBackground(transition);
			else
				mHeader.setBackgroundDrawable(transition);

			transition.startTransition(500);
		}
		if (isAdded())
		updateSpeedIndicator(false);

		if (!isRecording()&& isAdded())
		{
			TransitionDrawable transition = (TransitionDrawable) getResources().getDrawable(R.drawable.night_record_transition);
			transition.setCrossFadeEnabled(true);
			mRecordBtn.setImageDrawable(transition);
			transition.startTransition(500);
		}
	}

	/**
	 * Mirror of switchToNightMode using the day transitions and day speed colours.
	 */
	private void switchToDayMode()
	{
		if (mHeader!=null&&isAdded()) {
			TransitionDrawable transition = (TransitionDrawable) getResources().getDrawable(R.drawable.day_header_transition);
			transition.setCrossFadeEnabled(true);
			if (Utils.api16())
				mHeader.setBackground(transition);
			else
				mHeader.setBackgroundDrawable(transition);
			transition.startTransition(500);
		}
		if (isAdded())
		updateSpeedIndicator(true);

		if (!isRecording()&&isAdded())
		{
			TransitionDrawable transition = (TransitionDrawable) getResources().getDrawable(R.drawable.day_record_transition);
			transition.setCrossFadeEnabled(true);
			mRecordBtn.setImageDrawable(transition);
			transition.startTransition(500);
		}
	}

	/**
	 * Signals the splash-played event to the camera starter; it is called from outside the
	 * fragment.
	 */
	public void splashPlayed()
	{
		mCameraStarter.callEvent(EVENT_SPLASH_PLAYED);
	}

	/**
	 * Resizes the SurfaceView so the preview keeps the video aspect ratio and fills one screen
	 * dimension, then shows the tutorial. When the screen is portrait, the video width and height
	 * are swapped first, so aspectratio is always long side over short side. Example with a
	 * 1920x1080 video on a 1280x800 landscape screen: ratio_width is 0.667 and ratio_height is
	 * 0.741, so the second branch sets the height to 800 and the width to round(800*1.778), which
	 * is 1422. On a 1280x720 screen both ratios are 0.667, so the first branch gives 1280x720.
	 */
	private synchronized void resizePreview()
	{
		// The named device model and API 10 or lower skip the resize entirely; the tutorial is
		// still shown.
		if (!android.os.Build.MODEL.equals("GT-I9100G"))
		if (android.os.Build.VERSION.SDK_INT > 10)
		{
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

			int surfaceView_Width = displaymetrics.widthPixels;
			int surfaceView_Height = displaymetrics.heightPixels;

			float video_Width = MyCamera.video_width, video_Height = MyCamera.video_height;
			if (surfaceView_Height>surfaceView_Width)
			{
				video_Width = MyCamera.video_height ;
				video_Height = MyCamera.video_width ;
			}
			float ratio_width = ((float)surfaceView_Width)/video_Width;
			float ratio_height = ((float)surfaceView_Height)/video_Height;
			float aspectratio;

			if(video_Height > video_Width)
			{
				aspectratio = video_Height / video_Width;
			}
			else
			{
				aspectratio = video_Width / video_Height ;
			}

			ViewGroup.LayoutParams layoutParams = mCameraView.getLayoutParams();
			ViewGroup.LayoutParams controlParams = new RelativeLayout.LayoutParams(mCameraUi.getWidth(), mCameraUi.getHeight());

			if (Build.VERSION.SDK_INT <= 10)
			{
				layoutParams.width =(int) video_Width;
				layoutParams.height = (int) video_Height;
			}
			else
				if(ratio_height <=ratio_width)
			{
				if (surfaceView_Height>surfaceView_Width)
				{
					layoutParams.width = surfaceView_Width;
					layoutParams.height = Math.round(surfaceView_Width * aspectratio);

					if(getActivity() !=null && getActivity().getWindow() != null)
					{
						getActivity().getWindow().setLayout(layoutParams.width, layoutParams.height);
						getActivity().getWindow().setGravity(Gravity.CENTER);
					}
				}
				else
				{
					layoutParams.width = surfaceView_Width;
					layoutParams.height = Math.round(surfaceView_Width / aspectratio);

					if(getActivity() !=null && getActivity().getWindow() != null)
					{
						getActivity().getWindow().setLayout(layoutParams.width, layoutParams.height);
						getActivity().getWindow().setGravity(Gravity.CENTER);
					}
				}
			}
			else if(ratio_height >ratio_width)
			{
				if (surfaceView_Width>surfaceView_Height)
				{
					layoutParams.width = Math.round(surfaceView_Height * aspectratio);	
					layoutParams.height = surfaceView_Height;

					if(getActivity() != null)
					{
						getActivity().getWindow().setLayout(layoutParams.width, LayoutParams.MATCH_PARENT);
						getActivity().getWindow().setGravity(Gravity.CENTER);
					}
				}
				else
				{
					layoutParams.width = Math.round(surfaceView_Height / aspectratio);	
					layoutParams.height = surfaceView_Height;
					
					if(getActivity() != null)
					{
						getActivity().getWindow().setLayout(layoutParams.width, LayoutParams.MATCH_PARENT);
						getActivity().getWindow().setGravity(Gravity.CENTER);
					}
				}
			}

			// The controls get a fixed copy of their current size so that they stay put while the
			// preview view changes size.
			mCameraUi.setLayoutParams(controlParams);
			mCameraView.setLayoutParams(layoutParams);
		}
		showTutorial();
	}

	/**
	 * Back first closes a child fragment on the child back stack, such as the neighbours settings
	 * panel. Only when nothing was popped does it leave the screen. While recording, a dialog lets
	 * the user leave with OK, stop the recorder and the service with No, or stay with Cancel. When
	 * not recording, the service is stopped straight away.
	 */
	public void onBackPressed()
	{
		FragmentManager fm = getChildFragmentManager();
		boolean isFragmentPopped = fm.popBackStackImmediate();
		if (!isFragmentPopped) {
			if (isRecording()) {

				final AlertDialog dialog = new AlertDialog();
				dialog.autodismiss = false;

				dialog.setTitle(getString(R.string.alert));
				dialog.setMessage(getString(R.string.record_in_back));
				dialog.setOnOkClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						((Main) getActivity()).back();
					}

				});

				dialog.setOnCancelClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				dialog.setOnNoClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						mCamService.stopRecorder();
						stopServiceAndDoBack();
					}

				});

				AlertDialog.showMe(getActivity(), dialog, "dialog_back_pressed");
				return;
			} else
				stopServiceAndDoBack();
		}
	}

	/**
	 * Stops the recording service explicitly, since bindToService may have started it with
	 * startService, and then asks Main to go back.
	 */
	private void stopServiceAndDoBack() {
		getActivity().stopService(new Intent(getActivity(), TelmeRelService.class));
		((Main) getActivity()).back();
	}

	// blocks the UI while a tutorial step is being hidden
	private OnShowcaseEventListener showcaseEventListener = new OnShowcaseEventListener() {

		@Override
		public void onShowcaseViewHide(ShowcaseView showcaseView) {
			blockUI = true;
		}

		@Override
		public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
			blockUI = false;
		}

		@Override
		public void onShowcaseViewShow(ShowcaseView showcaseView) {

		}
	};

	/**
	 * Builds the first-run tutorial once, only when Utils.iceCream() is false, no tutorial exists
	 * yet and the preference says it is unfinished. Each step points at a control. Steps with co
	 * place the button on the right, and steps with coLeft align it to the left. The margins swap
	 * between portrait and landscape so the button clears the control bar.
	 */
	private void showTutorial() {
		if (!Utils.iceCream() && showcaseViews == null && !Prefs.isCamTutorialFinished(getActivity())) {
			showcaseViews = new ShowcaseViews(getActivity(), new ShowcaseViews.OnShowcaseAcknowledged() {

				@Override
				public void onShowCaseAcknowledged(ShowcaseView showcaseView) {
					blockRecord = false;
					Context context = getActivity();
					Prefs.camTutorialFinished(context);
					// and mark neighbours tutorial as watched
					Prefs.setFriendsTutorIsShonw(context);
				}
			});
			showcaseViews.setParentViewId(R.id.camera_ui);
			ConfigOptions co = new ConfigOptions();
			co.hideOnClickOutside = false;
			co.buttonLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			co.buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			co.buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				co.buttonLayoutParams.rightMargin = AQUtility.dip2pixel(getActivity(), 10);
				co.buttonLayoutParams.bottomMargin = AQUtility.dip2pixel(getActivity(), 64);
			} else {
				co.buttonLayoutParams.rightMargin = AQUtility.dip2pixel(getActivity(), 64);
				co.buttonLayoutParams.bottomMargin = AQUtility.dip2pixel(getActivity(), 10);
			}

			ConfigOptions coLeft = new ConfigOptions();
			coLeft.hideOnClickOutside = false;
			coLeft.buttonLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			coLeft.buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			coLeft.buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				coLeft.buttonLayoutParams.rightMargin = AQUtility.dip2pixel(getActivity(), 10);
				coLeft.buttonLayoutParams.bottomMargin = AQUtility.dip2pixel(getActivity(), 64);
			} else {
				coLeft.buttonLayoutParams.rightMargin = AQUtility.dip2pixel(getActivity(), 64);
				coLeft.buttonLayoutParams.bottomMargin = AQUtility.dip2pixel(getActivity(), 10);
			}


			showcaseViews.addView(new ItemViewProperties(R.id.btn_camera_record, R.string.tutor_dash_camera_title, R.string.tutor_dash_camera_message,
					0.8f, coLeft), showcaseEventListener);
			// The cloud step is shown only on API 11 and above, where the cloud section is visible
			// instead of the SD section.
			if (Utils.api11())
				showcaseViews.addView(new ItemViewProperties(Utils.api11() ? R.id.cloud_progress : R.id.sd_section, R.string.tutor_cloud_title, R.string.tutor_cloud_message,
						0.8f, co), showcaseEventListener);
			showcaseViews.addView(
					new ItemViewProperties(R.id.btn_geo, R.string.tutor_geo_title, R.string.tutor_geo_message,
							0.8f, coLeft), showcaseEventListener);
			showcaseViews.addView(
					new ItemViewProperties(R.id.btn_mic, R.string.tutor_sound_title, R.string.tutor_sound_message,
							0.8f, coLeft), showcaseEventListener);
			// The camera-switch step is added only when two cameras exist, matching the visibility
			// of that button.
			if (MyCamera.has2Cams())
				showcaseViews.addView(
						new ItemViewProperties(R.id.btn_camera_change, R.string.tutor_cameras_title, R.string.tutor_cameras_message,
								0.8f, co), showcaseEventListener);
			showcaseViews.addView(
					new ItemViewProperties(R.id.main_menu, R.string.tutor_settings_title, R.string.tutor_settings_message,
							0.8f, co), showcaseEventListener);
			showcaseViews.addView(
					new ItemViewProperties(R.id.imageViewRouteButton, R.string.tutor_navigator_title, R.string.tutor_navigator_message,
							0.8f, co), showcaseEventListener);
			showcaseViews.addView(
					new ItemViewProperties(R.id.imageViewNeighbours, R.string.tutor_friends_title, R.string.tutor_friends_message,
							0.8f, co), showcaseEventListener);
			showcaseViews.show();

			mCameraView.setWillNotDraw(false);
		}
	}

	private void startGeoButtonAnimation()
	{
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.blink);
		mGeoButton.startAnimation(animation);
	}

	private void startRecordButtonAnimation()
	{
	}

	private void stopGeoButtonAnimation()
	{
		mGeoButton.clearAnimation();
	}

	private void stopRecordAnimation()
	{

	}

	/**
	 * Handles a location fix from the service. Speed in metres per second is converted to km/h, so
	 * 25 m/s becomes 90. Above the autostart threshold, with autostart enabled, recording starts
	 * once per process because MyApplication.autostarted is set before the check on recording. The
	 * speed is then shown and passed to the over-speed notifier.
	 */
	private void onLocationGot(Location location)
	{
		if (location != null && mSpeed != null && isAdded()) {
			stopGeoButtonAnimation();
			double speed = location.getSpeed() * 3.6;
			mSpeedValue = speed;

			if (!MyApplication.autostarted&& mSpeedValue > Prefs.SPEED_AUTOSTART_VIDEO && Prefs.autostartEnabled(getActivity())) {

				MyApplication.autostarted = true;
				if (!isRecording())
				{
					// showing autostart enabled toast
					Toast.makeText(getActivity(),R.string.recorder_autostartded,Toast.LENGTH_LONG).show();
					startRecorder();
				}

			}

			updateSpeedIndicator();

			// In debug upload mode the notifier gets a random speed from 70 to 129 instead of the
			// real one.
			if (FrameUploader.DEBUG) {
				int val = (int)(70 + Math.random() * 60);
				Log.d(TAG, "test speed = " + val);
				mSpeedNotificator.checkSpeedAndShowNotification(val);
			}
			else
				mSpeedNotificator.checkSpeedAndShowNotification(mSpeedValue);
		}
	}

	private void updateSpeedIndicator()
	{
		updateSpeedIndicator(isDay);
	}

	/**
	 * Colours and formats the speed for the day or night palette: below 80 is ok, below 120 is
	 * warning, and higher is alert, all compared in km/h. When the metric preference is true, the
	 * value is printed as is with the km_in_h label. Otherwise it is divided by 1.6 with the
	 * ml_in_h label, so 100 shows as 62.
	 */
	private void updateSpeedIndicator(final boolean day)
	{
		// A negative value means no GPS fix, shown as a dash with the unit label.
		if (mSpeedValue < 0) {
			String text = "- " + (Prefs.getSpeedMetricsMPH(getActivity()) ? getString(R.string.km_in_h) : getString(R.string.ml_in_h));

			mSpeed.setText(text);

			mSpeed.setTextColor(getResources().getColor(day ? android.R.color.white: R.color.speed_default_night));
		} else {
			if(mSpeedValue < 80)
			{
				mSpeed.setTextColor(getResources().getColor(day ? R.color.speed_ok : R.color.speed_ok_night));
			}
			else if(mSpeedValue < 120)
			{
				mSpeed.setTextColor(getResources().getColor(day ? R.color.speed_warning :R.color.speed_warning_night));
			}
			else
			{
				mSpeed.setTextColor(getResources().getColor(day ? R.color.speed_alert : R.color.speed_alert_night));
			}
			/// speed in km\h
			if (Prefs.getSpeedMetricsMPH(getActivity())){
				mSpeed.setText(Integer.toString((int) mSpeedValue) + " " + getString(R.string.km_in_h));	
			}
			else
			{
				mSpeed.setText(Integer.toString((int) (mSpeedValue/1.6)) + " " +  getString(R.string.ml_in_h));
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(SAVE_ORIENTATION, this.getResources().getConfiguration().orientation);
		// Stores the flag captured in onPause rather than querying the service, which may already
		// be unbound here.
		outState.putBoolean(SAVE_IS_RECORDING, saveFlagIsRecording);
		outState.putInt(SAVE_CURRENT_CAM_NUM, currentCamera);
		
		if(mCloudStorageValue != -1) {
			outState.putInt(SAVE_CLOUD_VALUE, mCloudStorageValue);
		}
		
		if(mCloudPercentValue != -1) {
			outState.putInt(SAVE_CLOUD_PERCENT, mCloudPercentValue);
		}
		if(mSpeedValue != -1) {
			outState.putDouble(SAVE_SPEED_VALUE, mSpeedValue);
		}
		outState.putBoolean(SAVE_RESTART_RECORD, restartRecorderOnResume);

		outState.putBoolean(SAVE_IS_SYSTEM_INFO_VISIBLE, isSystemInfoFragmentVisible);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Takes the shared routing helper and location provider from the application and gives the
	 * provider the current display rotation. It reads the AR marker list before any view exists,
	 * so onCreateView can hand it to the AR view.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FragmentActivity activity = getActivity();
		if (activity !=null) {
			MyApplication application = (MyApplication) activity.getApplication();
			mRoutingHelper = application.getRoutingHelper();

			mLocationProvider = application.getLocationProvider();

			WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			mLocationProvider.updateScreenOrientation(display.getRotation());

			arMarkers = mRoutingHelper.getArMarkers();
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Binding happens once the activity exists. The connection callback then supplies
		// mCamService and signals the service-connected event.
		bindToService();
	}

	/**
	 * Signals resume to the camera starter. It shows the route map container only while a route is
	 * calculated and refreshes the neighbour button state. It then closes any open neighbours
	 * settings when the user is no longer authorised, recomputes which sensors and loaders run,
	 * and starts the light sensor.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mCameraStarter.callEvent(EVENT_ON_RESUME);
		if (mRoutingHelper.isRouteCalculated()) {
			fragmentContainerView.setVisibility(View.VISIBLE);
		} else {
			fragmentContainerView.setVisibility(View.GONE);
		}

		FragmentActivity activity = getActivity();
		if (activity != null) {
			updateNeighboursButtonEnabled(Prefs.isLocationRecording(activity));

			updateNeighboursControlButtonState();
			// anyway initialize loader in case it's needed
			String email = Prefs.getEmail(activity);
			String userName = Prefs.getUserName(activity);
			mRoutingHelper.initNeighboursLoader(email, userName);

			if (!Prefs.isAuthorized(activity)) {
				FragmentManager fragmentManager = getChildFragmentManager();
				Fragment settingsFragment = fragmentManager.findFragmentByTag(NeighboursSettingsFragment.TAG);
				if (settingsFragment != null) {
					fragmentManager.beginTransaction().remove(settingsFragment).commit();
					fragmentManager.executePendingTransactions();
					fragmentManager.popBackStack();
				}
			}

		}

		checkIfSensorsNeeded();
		//register light sensor UI switcher here
		registerLightSensor();	
	}

	private void initCompassListener() {
		WindowManager wm = (WindowManager) getActivity().getApplication().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int requestedOrientation = display.getOrientation();
		mLocationProvider.updateScreenOrientation(requestedOrientation);

		mLocationProvider.addCompassListener(this);
		mLocationProvider.registerOrUnregisterCompassListener(true);
	}

	/**
	 * Undoes onResume. It withdraws the resume event, removes tracked dialogs, records whether the
	 * service was recording, moves the service to background mode, detaches the preview listener,
	 * and turns off the light sensor, following mode and the neighbour loader.
	 */
	@Override
	public void onPause() {
		mCameraStarter.unCallEvent(EVENT_ON_RESUME);

		doCheckExistAndRemoveDialogs();
		if (mCamService != null) {
			// This flag is what onSaveInstanceState writes, so a recreated fragment can still see
			// that a recording was running.
			saveFlagIsRecording = mCamService.isRecording();
			mCamService.runOnBackground();
			mCamService.setServiceLister(null);
		}

		unregisterLightSensor();

		mRoutingHelper.setFollowingMode(false);
		mRoutingHelper.turnNeighbourLoaderOff();

		super.onPause();
	}

	private void unregisterCompassListeners() {
		mLocationProvider.registerOrUnregisterCompassListener(false);
		mLocationProvider.removeCompassListener(this);
	}

	/**
	 * Removes the fragment's tagged dialogs so none is left attached across a pause.
	 */
	private void doCheckExistAndRemoveDialogs() {
		AlertDialog.checkExistAndRemove(getActivity(), TAG_CAMERA_ERROR_DIALOG);
		AlertDialog.checkExistAndRemove(getActivity(), TAG_RESOLUTION_NOT_SUPPORTED_DIALOG);
		AlertDialog.checkExistAndRemove(getActivity(), TAG_NAVIGATION_BETA_DIALOG);
		AlertDialog.checkExistAndRemove(getActivity(), TAG_NO_ENOUGH_SPACE);
		AlertDialog.checkExistAndRemove(getActivity(), TAG_FRIENDS_DIALOG);
	}

	/**
	 * Speed-limit callbacks for SpeedNotificator; each shows its toast only when Utils reports the
	 * current country as Russia.
	 */
	private class AndroidSpeedNotificator implements SpeedNotificator.ISpeedNotificatorCallbacks {
		@Override
		public void show80Notification() {	
			// only for Russia
			if (Utils.isCurrentCountryRu()) {
				Utils.getSpeedLimitToast(getActivity(), SpeedNotificator.OVERSPEED.OVER_80).show();
			}
		}

		@Override
		public void show100Notification() {
			// only for Russia
			if (Utils.isCurrentCountryRu())
			{
				Utils.getSpeedLimitToast(getActivity(), SpeedNotificator.OVERSPEED.OVER_100).show();
			}
		}
	}

	/**
	 * Registers the route, AR, feature, neighbour and SOS listeners for the visible period; onStop
	 * unregisters the same set. When a route is calculated and the view exists, the directions
	 * fragment is reused by tag or created, placed in the map frame, and given the next direction.
	 * Markers other than the destination are cleared, and the remaining ones are pushed to the AR
	 * view.
	 */
	@Override
	public void onStart() {
		super.onStart();
		MyApplication.eventBus.register(routeFinishedLitener);
		MyApplication.eventBus.register(routeFragmentClickListener);
		MyApplication.eventBus.register(mArAngleEventsListener);
		MyApplication.eventBus.register(featureAvailibilityListener);
		MyApplication.eventBus.register(routeCalculatedEventListener);

		MyApplication.eventBus.register(mNeighboursSwitchedModeListener);
		MyApplication.eventBus.register(mSosModeChangedListener);

		boolean isRouteCalculated = ((MyApplication) getActivity().getApplication()).getRoutingHelper().isRouteCalculated();
		boolean isViewAvailable = fragmentContainerView != null;
		if (isRouteCalculated && isViewAvailable) {
			mRouteMapFragment = (DirectionsFragment) getChildFragmentManager().findFragmentByTag(TAG_DIRECTIONS_FRAGMENT);
			if (mRouteMapFragment == null) {
				mRouteMapFragment = new DirectionsFragment();
			}
			getChildFragmentManager()
					.beginTransaction()
					.replace(R.id.frameLayoutCameraMapFragment, mRouteMapFragment, TAG_DIRECTIONS_FRAGMENT)
					.commit();
		}

		FragmentActivity activity = getActivity();

		if (activity != null) {
			if (isRouteCalculated) {
				CORRouteCalculationResult.NextDirectionInfo nextRouteDirectionInfo = mRoutingHelper.getNextRouteDirectionInfo(new CORRouteCalculationResult.NextDirectionInfo(), false);
				mRouteMapFragment.setFirstDirectionsInfo(nextRouteDirectionInfo);
			}

			mRoutingHelper.clearMarkersExceptDestination();

			List<Marker> arMarkers = mRoutingHelper.getArMarkers();
			if (arMarkers != null) {
				processMarkers(arMarkers);
			}
		}

	}

	/**
	 * Hands the marker list to the AR overlay; it is called on start and for every AR angle event.
	 */
	private void processMarkers(List<Marker> markers) {
		mARMarkersContainer.setMarkers(markers);
	}

	@Override
	public void onStop() {
		super.onStop();

		MyApplication.eventBus.unregister(routeFinishedLitener);
		MyApplication.eventBus.unregister(routeFragmentClickListener);
		MyApplication.eventBus.unregister(routeCalculatedEventListener);
		MyApplication.eventBus.unregister(mArAngleEventsListener);
		MyApplication.eventBus.unregister(featureAvailibilityListener);

		MyApplication.eventBus.unregister(mNeighboursSwitchedModeListener);
		MyApplication.eventBus.unregister(mSosModeChangedListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The service connection is released only in onDestroy, so the binding survives pauses and
		// view recreation.
		unbindService();
	}

	/**
	 * Unregisters the two listeners that onCreateView registered and stops the clock task so it no
	 * longer touches released views. Screen rotation is enabled again because recording disables
	 * it.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		MyApplication.eventBus.unregister(mAccountChangeListener);
		MyApplication.eventBus.unregister(mCloudWritingListener);
		timeHandler.removeCallbacks(timeTask);
		// enable screen autorotation on fragment destroy
		((Main) getActivity()).enableScreenRotation();
	}

	/**
	 * Re-enables the record button, which onRecordInit disabled, and lets the activity report the
	 * storage-directory error.
	 */
	public void errorDirNotCreatedDialog() {
		mRecordBtn.setEnabled(true);
		mRecordBtn.setClickable(true);
		((DirChoosListenerActivity) getActivity()).onDirCreateError();
	}

	/**
	 * Non-dismissable dialog for a camera that cannot be opened; its only button leaves the
	 * screen.
	 */
	private void errorCameraDialog()
	{
		final AlertDialog dialog = new AlertDialog();
		dialog.autodismiss = false;
		dialog.setTitle(getString(R.string.alert));
		dialog.setMessage(getString(R.string.error_camera_in_use_dialog));
		dialog.setOkButtonText(getString(R.string.exit));

		dialog.setOnOkClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				((Main) getActivity()).back();
			}
		});
		AlertDialog.showMe(getActivity(), dialog, TAG_CAMERA_ERROR_DIALOG);
	}

	/**
	 * Restores saved state, inflates the layout and wires every control. Each toggle writes its
	 * preference and then talks to the service only when it is bound. The clock task is started,
	 * the cloud section is shown on API 11 and above with the SD section shown below that, and the
	 * account and cloud listeners are registered. The AR view gets bitmap pools from the
	 * activity's caching fragment, so the pools are reused across view recreation.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		startTime = Utils.getTimestampMillis();

		final FragmentActivity activity = getActivity();

		// While the tutorial is unfinished, both the UI and recording are blocked until
		// ShowcaseViews releases them.
		if (!Utils.iceCream()) {
			blockUI = !Prefs.isCamTutorialFinished(activity);
			blockRecord = blockUI;
		}

		if(savedInstanceState != null) {
			if(savedInstanceState.containsKey(SAVE_SPEED_VALUE)) {
				mSpeedValue = savedInstanceState.getDouble(SAVE_SPEED_VALUE);
			}
			if(savedInstanceState.containsKey(SAVE_IS_RECORDING)) {
				saveFlagIsRecording = savedInstanceState.getBoolean(SAVE_IS_RECORDING);
			}
			if(savedInstanceState.containsKey(SAVE_CURRENT_CAM_NUM)) {
				currentCamera = savedInstanceState.getInt(SAVE_CURRENT_CAM_NUM);
			}
			if(savedInstanceState.containsKey(SAVE_RESTART_RECORD)) {
				restartRecorderOnResume = savedInstanceState.getBoolean(SAVE_RESTART_RECORD);
			}
			if (savedInstanceState != null) {
				isSystemInfoFragmentVisible = savedInstanceState.getBoolean(SAVE_IS_SYSTEM_INFO_VISIBLE);
			}
		}
	
		View view = inflater.inflate(R.layout.camera_layout, container, false);
		final AQuery aq = new AQuery(view);
		
		mApi = new Api(aq);

		mCameraUi = (RelativeLayout) aq.id(R.id.camera_ui).getView();
		mSpeed = aq.id(R.id.speed_value).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Prefs.setSpeedMetricsMPH(activity, !Prefs.getSpeedMetricsMPH(activity));
				updateSpeedIndicator();
			}

		}).getTextView();

		mHeader = aq.id(R.id.camera_header).getView();

		updateSpeedIndicator();

		mCameraView = (SurfaceView) aq.id(R.id.camera_view).getView();
		mCameraView.getHolder().addCallback(this);
		mCameraView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// onDown must return true so the detector receives the rest of the gesture and can report
		// a double tap, which marks the current video as important.
		final GestureDetectorCompat gestureDetectorCompat = new GestureDetectorCompat(activity, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				updateCurrentVideoImportanceState();
				return true;
			}
		});

		mCameraView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetectorCompat.onTouchEvent(event);
			}
		});
		
		mWaitingScreen = aq.id(R.id.waiting_screen).getView();

		// The camera switch is shown only on devices with two cameras. A failed switch shows the
		// camera or directory error, and the returned index replaces currentCamera.
		aq.id(R.id.btn_camera_change).visibility(MyCamera.has2Cams() ? View.VISIBLE : View.GONE).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!blockUI && mCamService != null)
				{
					try {
						currentCamera = mCamService.toggleCamera();
					} catch (CameraInitException e) {
						errorCameraDialog();
					} catch (DirNotCreatedException e) {
						errorDirNotCreatedDialog();
					}
					Statistics.onButtonClicked("camera_switch");
				}
			}
		});
		
		mMicButton = (ImageButton) aq.id(R.id.btn_mic).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!blockUI)
				{
					boolean isSoundRecording;
					if (!Prefs.isMicRecording(activity))
						isSoundRecording = true;
					else
						isSoundRecording = false;
					mMicButton.setImageResource(isSoundRecording ? R.drawable.btn_mic : R.drawable.btn_mic_off);
					Prefs.setMic(activity, isSoundRecording);
					// A running recording is stopped and restarted so the new microphone setting
					// takes effect. A failed restart shows the same error dialogs as the record
					// button.
					if (isRecording()) {
						mCamService.stopRecorder();
						try {
							mCamService.startRecorder(mSurfaceHolder);
						} catch (CameraInitException e) {
							errorCameraDialog();
						} catch (DirNotCreatedException e) {
							errorDirNotCreatedDialog();
						}
					}
					Statistics.onButtonClicked("microphone");
				}
			}
		}).getView();

		// Initial microphone and GPS icons come from their preference keys, each defaulting to
		// true when unset.
		boolean isSoundRecording = Prefs.getBoolean(activity, "record_sound", true);
		mMicButton.setImageResource(isSoundRecording ? R.drawable.btn_mic : R.drawable.btn_mic_off);

		mGeoButton = (ImageButton) aq.id(R.id.btn_geo).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!blockUI)
				{
					boolean isGeoRecording;
					if (!Prefs.isLocationRecording(activity))
						isGeoRecording = true;
					else
						isGeoRecording = false;

					mGeoButton.setImageResource(isGeoRecording ? R.drawable.btn_geo : R.drawable.btn_geo_off);
					Prefs.setLocationRecord(activity, isGeoRecording);

					// Turning GPS off also turns off neighbours mode and closes its settings
					// panel, because the neighbour button is disabled without location.
					if (isGeoRecording) {
						startGeoButtonAnimation();
						if (mCamService != null)
							mCamService.turnGPSOn();
					}
					else {
						stopGeoButtonAnimation();
						if (mCamService != null)
							mCamService.turnGPSOff();

						setNeighboursModeEnabled(false);
						// close settings fragment if open
						FragmentManager fragmentManager = getChildFragmentManager();
						Fragment settingsFragment = fragmentManager.findFragmentByTag(NeighboursSettingsFragment.TAG);
						if (settingsFragment != null) {
							fragmentManager.beginTransaction().remove(settingsFragment).commit();
							fragmentManager.executePendingTransactions();
							fragmentManager.popBackStack();
						}

					}

					updateNeighboursButtonEnabled(isGeoRecording);

					mSpeed.setVisibility(isGeoRecording ? View.VISIBLE : View.INVISIBLE);

					Statistics.onButtonClicked("location_tracking");
				}
			}
		}).getView();

		boolean isGeoRecording = Prefs.getBoolean(activity, "record_geo", true);
		mGeoButton.setImageResource(isGeoRecording ? R.drawable.btn_geo : R.drawable.btn_geo_off);
		mSpeed.setVisibility(isGeoRecording ? View.VISIBLE : View.INVISIBLE);
		
		// Without GPS hardware, the speed and geo toggle are hidden whatever the preference says.
		if(!Utils.hasGps(activity)) {
			mSpeed.setVisibility(View.INVISIBLE);
			mGeoButton.setVisibility(View.GONE);
		}
		
		mRecordBtn = (ImageButton) aq.id(R.id.btn_camera_record).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!blockRecord && mCamService != null)
				{
					Statistics.onButtonClicked("record");
					startRecorder();
				}
			}
		}).getView();
		
		if(isRecording()) {
			startRecordButtonAnimation();
		}
		
		aq.id(R.id.main_menu).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!blockUI)
				{
					// Stops the recording before opening the settings screen and sets
					// restartRecorderOnResume, so startCamera restarts it when the user returns.
					if (isRecording()) {
						restartRecorderOnResume = true;
						mCamService.stopRecorder();
					}
					Statistics.onButtonClicked("menu");
					startActivity(new Intent(activity, VideosAndSettingsActivity.class));
				}
			
			}
		});
		
		mTime = aq.id(R.id.camera_time).getTextView();
		// Removing pending posts first keeps a single once-a-second chain when the view is
		// recreated.
		timeHandler.removeCallbacks(timeTask);
		timeHandler.post(timeTask);

		mCloudPercent = aq.id(R.id.text_cloud).getTextView();
		mCloudProgress = (CloudProgressBar) aq.id(R.id.cloud_progress).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cloud button flow: unauthorised users get the login dialog, and unsupported
				// video qualities get the resolution error. Otherwise cloud is switched on when
				// off. When on, it is switched off, except that a full, non-cycling quota shows
				// the no-space dialog instead. With no storage fetched yet, it refetches.
				if(!Prefs.isAuthorized(activity)) {
					// Show login page
					LoginDialog.show(activity);
				} else {
					if (Utils.isResolutionNotSupportedForCloudStreaming(Prefs.getVideoQualityString(activity)))
					{
						AlertDialog ad = Utils.getCloudSyncErrorDialog(activity);
						AlertDialog.showMe(activity, ad, TAG_RESOLUTION_NOT_SUPPORTED_DIALOG);
					}
					else
					{
						if(!Prefs.cloudEnabled(activity)) {
							// enable
							Prefs.setCloudEnabled(activity, !Prefs.cloudEnabled(activity));
						} else {
							if(mStorage != null) {
								if(mStorage.isFull() && !mStorage.isCycleRecording()) {
									final AlertDialog dialog = new AlertDialog();
									dialog.setMessage(getString(R.string.not_enough_spacein_cloud));
									dialog.setOnOkClickListener(new OnClickListener() {
										
										@Override
										public void onClick(View v) {
										}
									});
									
									dialog.setCancelButtonText(getString(R.string.to_settings));
									dialog.setOnCancelClickListener(new OnClickListener() {
										
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(activity, VideosAndSettingsActivity.class);
											intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
											intent.putExtra(VideosAndSettingsActivity.EXTRA_ACTION, VideosAndSettingsActivity.OPEN_SETTINGS_ACCOUNT);
											startActivity(intent);
										}
									});
									AlertDialog.showMe(activity, dialog, TAG_NO_ENOUGH_SPACE);
									
								} else {
									Prefs.setCloudEnabled(activity, !Prefs.cloudEnabled(activity));
								}
							} else {
								updateCloud();
							}
						}
					}
					
				}
			}
		}).getView();

		mCloudValue = aq.id(R.id.cloud_value).getTextView();
		if(Utils.api11())  {
			aq.id(R.id.sd_section).gone();
			aq.id(R.id.cloud_Section).visible();

			aq.id(mCloudValue).text("...");

			updateCloud();
		} else {
			aq.id(R.id.sd_section).visible();
			aq.id(R.id.cloud_Section).gone();
			mSDValue = aq.id(R.id.sd_value).getTextView();

			try {
				updateSD();
			} catch (DirNotCreatedException e) {
				errorDirNotCreatedDialog();
			}
		}
		routeImgeView = aq.id(R.id.imageViewRouteButton).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				checkNavigatorBetaDialogIsShowed();
			}
		}).getImageView();
		mNeighboursControlImageView = aq.id(R.id.imageViewNeighbours).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Statistics.onButtonClicked("neighbours_menu");

				// The first tap shows the friends intro; later taps ask for login or open and
				// close the neighbours settings.
				if (isFriendsIntroAlreadyShown()) {
					if (!Prefs.isAuthorized(activity)) {
						LoginDialog.show(activity);
					} else {
						switchNeighboursDialog();
					}
				} else {
					showFriendsIntro();
				}
			}
		}).getImageView();

		mARMarkersContainer = (ARView) aq.id(R.id.frameLayoutARContainer).getView();

		mARMarkersContainer.setMarkers(arMarkers);

		// if neighbours mode was enabled before - enable ar loader
		if (Prefs.isNeighboursEnabled(MyApplication.getAppContext())) {
			mRoutingHelper.turnNeighbourLoaderOn();
		}

		fragmentContainerView = view.findViewById(R.id.frameLayoutCameraMapFragment);
		additionalRouteInfoFragmentContainer = view.findViewById(R.id.frameLayoutRouteAdditionalInfoConteiner);

		MyApplication.eventBus.register(mAccountChangeListener);
		MyApplication.eventBus.register(mCloudWritingListener);

		// restore bitmap pools from cache or put new ones there
		if (activity instanceof CachingFragment.ICachingFragmentProvider) {
			CachingFragment cachingFragment = ((CachingFragment.ICachingFragmentProvider) activity).getCachingFragment();
			String bitmapPoolKey = BitmapPool.class.getCanonicalName();
			String badgesBitmapPoolKey = BadgesBitmapPool.class.getCanonicalName();
			Object cachedItem = cachingFragment.getCachedItem(bitmapPoolKey);
			Object badgesBitmapPool = cachingFragment.getCachedItem(badgesBitmapPoolKey);

			BitmapPool bitmapPool;
			if (cachedItem instanceof BitmapPool) {
				Utils.log("Restoring bitmap pool from cache", this);
				bitmapPool = (BitmapPool) cachedItem;
			} else {
				Utils.log("Putting new bitmap pool to cache", this);
				bitmapPool = new BitmapPool();
				cachingFragment.putObjectToCache(bitmapPoolKey, bitmapPool);
			}
			BadgesBitmapPool badgesBitmapPoolObject;
			if (badgesBitmapPool instanceof BadgesBitmapPool) {
				Utils.log("Restoring badges bitmap pool from cache", this);
				badgesBitmapPoolObject = (BadgesBitmapPool) badgesBitmapPool;
			} else {
				Utils.log("Putting new badges bitmap pool to cache", this);
				badgesBitmapPoolObject = new BadgesBitmapPool(activity.getAssets());
				cachingFragment.putObjectToCache(badgesBitmapPoolKey, badgesBitmapPoolObject);
			}
			mARMarkersContainer.setBitmapPool(bitmapPool);
			mARMarkersContainer.setBadgesBitmapPool(badgesBitmapPoolObject);
		}
		else {
			Utils.log("There's no caching fragment's provider", this);
		}

		return view;
	}

	private void showFriendsIntro() {
		AlertDialog.showMe(getActivity(), getFriendsDialog(), TAG_FRIENDS_DIALOG);
	}

	private boolean isFriendsIntroAlreadyShown() {
		return Prefs.isFriendsTutorShown(getActivity());
	}

	// hides or shows neighbours friends dialog
	private void switchNeighboursDialog() {
		FragmentManager fragmentManager = getChildFragmentManager();
		Fragment settingsFragment = fragmentManager.findFragmentByTag(NeighboursSettingsFragment.TAG);
		if (settingsFragment == null) {
			settingsFragment = new NeighboursSettingsFragment();
			settingsFragment.setRetainInstance(true);
			fragmentManager.beginTransaction()
					.add(R.id.frameLayoutNeighboursSettings, settingsFragment, NeighboursSettingsFragment.TAG)
					.addToBackStack(null)
					.commit();
		} else {
			fragmentManager.beginTransaction().remove(settingsFragment).commit();
			fragmentManager.executePendingTransactions();
			fragmentManager.popBackStack();
		}
	}

	/**
	 * Enables or disables the neighbour button together with location recording; the disabled
	 * state is shown at 70% alpha.
	 */
	private void updateNeighboursButtonEnabled(boolean isGeoRecording) {
		if (mNeighboursControlImageView != null) {
			mNeighboursControlImageView.setEnabled(isGeoRecording);
			mNeighboursControlImageView.setClickable(isGeoRecording);
			ViewHelper.setAlpha(mNeighboursControlImageView, isGeoRecording ? 1f : 0.7f);
		}
	}

	/**
	 * Pushes the mode to the routing helper, clears non-destination markers when enabling, then
	 * refreshes the sensors, the loader and the button icon.
	 */
	private void setNeighboursModeEnabled(boolean isNeighboursModeEnabled) {
		mRoutingHelper.setNeighboursModeEnabled(isNeighboursModeEnabled);

		if (isNeighboursModeEnabled) {
			mRoutingHelper.clearMarkersExceptDestination();
		}
		
		checkIfSensorsNeeded();

		updateNeighboursControlButtonState();
	}

	/**
	 * Following mode is on while a route is calculated or neighbours mode is on, and the neighbour
	 * loader follows neighbours mode alone. For example, a calculated route with neighbours off
	 * gives following on and the loader off.
	 */
	private void checkIfSensorsNeeded() {
		// check if sensors should be enabled

		boolean isFollowingModeEnabled = false;
		if (mRoutingHelper.isRouteCalculated() || mRoutingHelper.isNeighboursModeEnabled()) {
			isFollowingModeEnabled = true;
		}

		boolean isNeighboursLoaderEnabled = mRoutingHelper.isNeighboursModeEnabled();

		mRoutingHelper.setFollowingMode(isFollowingModeEnabled);

		if (isNeighboursLoaderEnabled) {
			mRoutingHelper.turnNeighbourLoaderOn();
		} else {
			mRoutingHelper.turnNeighbourLoaderOff();
		}

	}

	/**
	 * The icon shows SOS, normal or disabled, from the neighbours and SOS preferences.
	 */
	private void updateNeighboursControlButtonState() {
		FragmentActivity activity = getActivity();

		// update neighbours image
		if (mNeighboursControlImageView != null && activity != null) {
			boolean isNeighboursEnabled = Prefs.isNeighboursEnabled(activity);
			if (isNeighboursEnabled) {
				if (Prefs.isSosMode(activity)) {
					mNeighboursControlImageView.setImageResource(R.drawable.ic_action_place_sos);
				} else {
					mNeighboursControlImageView.setImageResource(R.drawable.ic_action_place);
				}
			} else {
				mNeighboursControlImageView.setImageResource(R.drawable.ic_action_place_disabled);
			}
		}
	}


	/**
	 * First-use notice for the navigator; pressing OK records it as shown and opens the route
	 * screen.
	 */
	private NavigatorInBetaDialog getNavigatorBetaDialog() {
		final NavigatorInBetaDialog ad = new NavigatorInBetaDialog();
		ad.setmIsLongMessage(false);
		ad.setMessage(getString(R.string.navigator_beta_dialog_message));
		ad.setOkButtonText(getString(R.string.got_it));
		ad.setOnOkClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Prefs.isNavigatorBetaShowened(getActivity(), true);
				ad.dismiss();
				startActivity(new Intent(getActivity(), RouteActivity.class));
			}
		});
		return ad;
	}

	private void checkNavigatorBetaDialogIsShowed() {
		boolean isNavigatorBetaShowened = Prefs.isNavigatorBetaShowened(getActivity());
		if (isNavigatorBetaShowened) {
			startActivity(new Intent(getActivity(), RouteActivity.class));
		} else {
			AlertDialog.showMe(getActivity(), getNavigatorBetaDialog(), TAG_NAVIGATION_BETA_DIALOG);
		}
	}	

	/**
	 * Pressing OK marks the intro as shown and then clicks the neighbour button in code. Because
	 * the intro now counts as seen, that click goes on to login or the settings panel.
	 */
	private AlertDialog getFriendsDialog() {
		final AlertDialog ad = new AlertDialog();
		ad.setmIsLongMessage(false);
		ad.setTitle(getString(R.string.tutor_friends_title));
		ad.setMessage(getString(R.string.tutor_friends_message));
		ad.setOkButtonText(getString(R.string.ok));
		ad.setOnOkClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Prefs.setFriendsTutorIsShonw(getActivity());
				ad.dismiss();
				if (mNeighboursControlImageView != null) {
					mNeighboursControlImageView.performClick();
				}
			}
		});
		return ad;
	}

	/**
	 * A double tap on the preview marks the running video as important and confirms it with a
	 * toast; it does nothing when not recording.
	 */
	private void updateCurrentVideoImportanceState() {
		if (isRecording()) {
			mCamService.setCurrentVideoImportance(true);
			Utils.getVideoImportanceToast(getActivity()).show();
		}
	}

	/**
	 * Toggles recording. Stopping resets the button, stops the recorder, re-enables rotation and
	 * shows a toast. Starting sets the orientation and starts the recorder on the current surface,
	 * shows a toast if startRecorder returns false, and maps camera and directory failures to
	 * their dialogs.
	 */
	private void startRecorder() {
		if(isRecording()) {
			mRecordBtn.setImageResource(R.drawable.btn_record);
			mCamService.stopRecorder();
			// enable screen autorotation
			((Main) getActivity()).enableScreenRotation();
			Utils.getRecordStopToast(getActivity()).show();
		} else {
			try {
				mCamService.setOrientation();
				if (!mCamService.startRecorder(mSurfaceHolder))
					Toast.makeText(getActivity(), R.string.error_recorder, Toast.LENGTH_LONG).show();
			} catch (CameraInitException e) {
				errorCameraDialog();
			} catch (DirNotCreatedException e) {
				errorDirNotCreatedDialog();
			}
		}
	}

	/**
	 * Shows the free space for video with one decimal, for example 3.25 as "3.3" followed by the
	 * gb label; it does nothing until the SD label exists.
	 */
	private void updateSD() throws DirNotCreatedException {
		if (mSDValue !=null)
		{
			mSDValue.setText(String.format("%.1f", StorageSettings.getSpaceToStoreVideo(getActivity())) + getString(R.string.gb));
		}
	}
	
	/**
	 * Shows "Off" with the last known percentage when cloud is disabled, the user is unauthorised
	 * or the quality is not allowed. Otherwise it shows a waiting state and fetches storage
	 * asynchronously. The result stored in mStorage is also what the cloud button checks later.
	 */
	private void updateCloud() {
		if (!Prefs.cloudEnabled(getActivity()) || !Prefs.isAuthorized(getActivity()) || !Prefs.cloudAllowedForCurrentQuality(getActivity())) {
			mCloudValue.setText("Off");
			mCloudProgress.setProgress(mCloudPercentValue);
			mCloudPercent.setText(mCloudPercentValue + "%");
			if(mCloudPercentValue > 0) {
				mCloudPercent.setVisibility(View.VISIBLE);
			} else {
				mCloudPercent.setVisibility(View.GONE);
			}
		} else {
			mCloudValue.setText("...");
			mCloudPercent.setText("");
			mCloudProgress.setWaiting();
			mApi.getStorage(new AjaxCallback<Storage>() {
				@Override
				public void callback(String url, Storage object,
									 AjaxStatus status) {
					mStorage = object;
					// A null result is treated as no connection; the dialog offers system settings
					// and the section shows n/a.
					if (object == null) {
						AlertDialog ad = new AlertDialog();
						ad.setMessage(getString(R.string.check_internet_connection));
						ad.setOkButtonText(getString(R.string.to_settings));
						ad.setOnOkClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
									Intent intent = new Intent(Settings.ACTION_SETTINGS);
									startActivity(intent);
							}
						});
						ad.setOnCancelClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						});
						AlertDialog.showMe(getActivity(), ad, "connection_settings");
						mCloudProgress.notAvaliable();
						mCloudValue.setText("n/a");
						mCloudPercent.setText("");
						mCloudPercent.setVisibility(View.GONE);
					} else if (!object.isFull() || object.isCycleRecording()) {
						if (Prefs.cloudEnabled(getActivity()) && !Api.handleErrorWithToast(getActivity(), status, object.getError())) {
							mCloudPercentValue = object.getPercentage();
							mCloudStorageValue = object.getStorageTotal() / 1024;
							mCloudPercent.setText(mCloudPercentValue + "%");
							mCloudProgress.setProgress(object.getPercentage());

							mCloudValue.setText(mCloudStorageValue + getString(R.string.Gb));

							if (mCloudPercentValue > 0)
								mCloudPercent.setVisibility(View.VISIBLE);
							else
								mCloudPercent.setVisibility(View.GONE);
						} else {
							mCloudValue.setText("Off");
							mCloudProgress.setProgress(object.getPercentage());
							mCloudPercent.setText("");
							mCloudPercent.setVisibility(View.GONE);
						}


					} else {
						mCloudProgress.noEnoughSpace();
						mCloudValue.setText("n/a");
						mCloudPercent.setText("");
						mCloudPercent.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	private boolean saveFlagIsRecording = false;

	/**
	 * Opens the preview and restores recording. It runs only with a bound service and an attached
	 * activity. When the service is in background mode, it also needs the screen on and
	 * checkRotation true. Whether the service was recording is read before the preview restarts.
	 * After startPreview, recording is started again if it was running or a restart was requested,
	 * unless the service already resumed it. GPS then follows the preference, and the last
	 * location or a no-fix state is shown.
	 */
	private void startCamera() throws DirNotCreatedException {
		try {
			boolean isRecordning = false;

			if (!(mCamService != null && getActivity() != null
					&& (!mCamService.isBackground() || mCamService.isBackground()
						&& (isScreenOn() && mCamService.checkRotation()))))
				return;

			if(mSurfaceHolder == null && mCameraView != null) {
				mSurfaceHolder = mCameraView.getHolder();
			}
			
			// A missing surface is reported and the start is abandoned; the next surface event can
			// try again.
			if(mSurfaceHolder == null) {
				BugSenseHandler.sendException(new Exception("Holder is null on start camera in fragment"));
				return;
			}
			
			mCamService.setServiceLister(mPreviewLisener);
			isRecordning = mCamService.isRecording();

			//Resume recording if it was recording before or if restartRecorderOnResume is set,
			//unless the service is already recording after the preview restart.
			//Then update buttons states correspondingly
			mCamService.stopBackground();
			mCamService.startPreview(mSurfaceHolder, currentCamera);

			if((isRecordning || restartRecorderOnResume) && !mCamService.isRecording()) {
				restartRecorderOnResume = false;
				mCamService.startRecorder(mSurfaceHolder);
				startRecordButtonAnimation();
			} else {
				stopRecordAnimation();
			}


			
			if(Prefs.isLocationRecording(getActivity())) {
				mCamService.turnGPSOn();
			} else {
				mCamService.turnGPSOff();
			}

			if(mCamService.gpsAvaliable()) {
				onLocationGot(mCamService.getLastLocation());
			} else {
				setGpsNotConnected();
			}
			
		} catch (CameraInitException e) {
			errorCameraDialog();
		}
	}

	private boolean isScreenOn()
	{
		PowerManager pm = (PowerManager)getActivity().getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}

	/**
	 * Resets speed to the -1 sentinel so the indicator shows a dash.
	 */
	private void setGpsNotConnected() {
		if(isAdded()) {
			mSpeedValue = -1;
			updateSpeedIndicator();
		}
	}
	
	private boolean isRecording() {
		return mCamService != null && mCamService.isRecording();
	}

	/**
	 * Ticks every second: it shows the time and, while recording, swaps between the pressed and
	 * normal record images in the day or night set, giving a two-second blink. When idle, it shows
	 * the pressed image. It reposts itself until onDestroyView removes it.
	 */
	private Handler timeHandler = new Handler();
	private boolean recBtnActive = false;
	private Runnable timeTask = new Runnable() {
			SimpleDateFormat sdf;
		
			{
				sdf = new SimpleDateFormat("HH:mm:ss  dd-MM-yyyy", Locale.US);
			}

			@Override
			public void run() {
				if (mTime != null) {
					String currentDateTimeString = sdf.format(new Date());
					mTime.setText(currentDateTimeString);
				}
				if (isRecording()) {
						mRecordBtn.setImageResource(recBtnActive? (!isDay?R.drawable.btn_record_night_pressed:R.drawable.btn_record_pressed) : (isDay?R.drawable.btn_record_normal:R.drawable.btn_record_night_normal));
						recBtnActive = !recBtnActive;
				} else {
					mRecordBtn.setImageResource(isDay?R.drawable.btn_record_pressed:R.drawable.btn_record_night_pressed);
				}
				timeHandler.postDelayed(this, 1000);
			}
	};
	
	/**
	 * Binds only once with no service yet. If the service is not running, it is started first so
	 * that it keeps running after unbinding.
	 */
	private void bindToService() {
		Intent intent = new Intent(getActivity(), TelmeRelService.class);
		if (getActivity() != null && !mBound && mCamService == null) {
			if (Utils.CamServiceIsRunning(getActivity())) {
				getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			} else {
				getActivity().startService(intent);
				getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Detaches the preview listener before unbinding and withdraws the service-connected event so
	 * the starter does not act on a stale service.
	 */
	private void unbindService() {
		if (mBound) {
			mCamService.setServiceLister(null);
			getActivity().unbindService(mConnection);
			mCameraStarter.unCallEvent(EVENT_SERVICE_CONNECTED);
		}
	}
	
	/**
	 * Switches day and night styles from ambient light. The threshold depends on the device model
	 * or manufacturer, with a hysteresis band of 10%. For a Samsung device, the limit is 40 and
	 * DELTA is 4, so day mode needs at least 44 and night mode needs below 36.
	 */
	private SensorEventListener mLightSensorListener = new SensorEventListener() {
		
		public float LIGHT_LIMIT;
		
		{
				if (android.os.Build.MODEL.equalsIgnoreCase("htc one")){
					//on htc one ~ 90
					LIGHT_LIMIT =  90;
				}
				else if (Build.MANUFACTURER.equalsIgnoreCase("samsung"))
				{
					LIGHT_LIMIT = 40;
				}
				else if (Build.MANUFACTURER.equalsIgnoreCase("lge"))
				{
					LIGHT_LIMIT = 5;
				}
				else if (Build.MANUFACTURER.equalsIgnoreCase("asus"))
				{
					LIGHT_LIMIT = 40;
				}
				else if (Build.MANUFACTURER.equalsIgnoreCase("motorola"))
				{
					LIGHT_LIMIT = 40;
				}
				else if  (Build.MANUFACTURER.equalsIgnoreCase("sony"))
				{
					LIGHT_LIMIT = 10;
				}
				else
					LIGHT_LIMIT = Float.MIN_VALUE;
		}
		
			// Initialised after the initializer block above, so it sees the chosen LIGHT_LIMIT.
			public final float DELTA = LIGHT_LIMIT * 0.1f;
			float current=Float.MAX_VALUE;
			final int VAL_GOT = 1001;
			Handler mHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					// Each reading is handled 1.5 seconds after arrival and compared with the
					// latest reading. When they lie on opposite sides of the limit, the product is
					// negative and the delayed one is dropped. For example, with a limit of 40, a
					// delayed 20 against a latest 50 gives -200, so it is dropped.
					float val = (Float) msg.obj;
					if ((val- LIGHT_LIMIT)*(current- LIGHT_LIMIT)<0)
					{
							//another reading was received during the passed time
							//rejection
						;
					}
					else
						doSwitchState(val);
				}

				void doSwitchState(float val) {
					if (val>=LIGHT_LIMIT+DELTA&&!isDay)
					{
						switchToDayMode();
						isDay = true;
					}

					if (val<LIGHT_LIMIT-DELTA&&isDay)
					{
						switchToNightMode();
						isDay = false;
					}
				}
			};
			
			@Override
			public void onSensorChanged(SensorEvent sensorEvent) {
				
				if (sensorEvent.sensor.getType() == Sensor.TYPE_LIGHT)
				{
					Message msg = Message.obtain(mHandler);
					// current always holds the newest reading, which the delayed handler checks
					// against.
					current = sensorEvent.values[0];
					msg.obj = current;
					msg.what = VAL_GOT;
					mHandler.sendMessageDelayed(msg, 1500);
				}
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int i) {
				//ignore
			}
		};
		
	/**
	 * Service callbacks that drive the UI. The first preview frame removes the splash, resizes the
	 * surface and hides the waiting screen. The record button is disabled between onRecordInit and
	 * start or stop, and rotation is locked only while recording.
	 */
	private ServiceEventListener mPreviewLisener = new ServiceEventListener() {
		
		@Override
		public void onPreviewInit() {

		}
		
		@Override
		public void onPreviewStarted(Camera camera) {
			Main act = (Main)getActivity();
			if (act !=null)
				act.removeViewSplash();
			try {
				resizePreview();
				mWaitingScreen.setVisibility(View.GONE);
			} catch (Exception e) {
				// Resize failures are reported rather than thrown, so the waiting screen may stay
				// visible in that case.
				BugSenseHandler.sendException(e);
			}
		}
		
		@Override
		public void onRecordInit() {
			mRecordBtn.setEnabled(false);
			mRecordBtn.setClickable(false);
		}
		
		@Override
		public void onRecordStarted() {
			mRecordBtn.setEnabled(true);
			mRecordBtn.setClickable(true);
			startRecordButtonAnimation();
			// disable screen auto-orientation while recording
			((Main) getActivity()).disableScreenRotation();
		}
		
		@Override
		public void onRecordStoped() {
			stopRecordAnimation();
			mRecordBtn.setEnabled(true);
			mRecordBtn.setClickable(true);
			try {
				updateSD();
			} catch (DirNotCreatedException e) {
				errorDirNotCreatedDialog();
			}
			// enable screen autorotation
			((Main) getActivity()).enableScreenRotation();
		}
		
		@Override
		public void onOutOfMemory() {

		}
		
		@Override
		public void onGeoPointChanged(Location loc) {
			onLocationGot(loc);
		}
		
		@Override
		public void onGeoDisabled() {
			setGpsNotConnected();
			if(Prefs.isLocationRecording(getActivity())) {
				startGeoButtonAnimation();
			}
		}
	};

	/**
	 * Keeps mBound and mCamService in step with the binding and reports service availability to
	 * the camera starter.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBound = true;
			mCamService = ((TelmeRelService.TelmeRelServiceBinder) service).getService();
			mCameraStarter.callEvent(EVENT_SERVICE_CONNECTED);
			if (!isRecording())
				stopRecordAnimation();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mBound = false;
			mCameraStarter.unCallEvent(EVENT_SERVICE_CONNECTED);
		}
	};

	/**
	 * Keeps the latest holder for startPreview and startRecorder, and reports the surface
	 * lifecycle to the starter. On destruction, the event is withdrawn and the holder cleared so
	 * nothing draws to a released surface.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceHolder = holder;
		mCameraStarter.callEvent(EVENT_SURFACE_CREATED);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mSurfaceHolder = holder;
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mCameraStarter.callEvent(EVENT_SURFACE_CHANGED);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mCameraStarter.unCallEvent(EVENT_SURFACE_CREATED);
		mSurfaceHolder = null;
	}

	/**
	 * On logout it clears the cached cloud values and turns neighbours off; on login it starts the
	 * neighbour loader and enables cloud. In both cases it refreshes the neighbour button and the
	 * storage section.
	 */
	private class AccountChangeListener {
		@Subscribe
		public void accountChanged(MyApplication.AccountChangedEvent event) {
			if(!Prefs.isAuthorized(getActivity())) {
				mCloudPercentValue = -1;
				mCloudStorageValue = -1;
				// turn neighbours mode off
				mRoutingHelper.turnNeighbourLoaderOff();
				setNeighboursModeEnabled(false);
				mARMarkersContainer.invalidate();
			} else {
				FragmentActivity activity = getActivity();
				String email = Prefs.getEmail(activity);
				String userName = Prefs.getUserName(activity);
				mRoutingHelper.initNeighboursLoader(email, userName);
				Prefs.setCloudEnabled(activity, true);
			}
			updateNeighboursControlButtonState();
			updateNeighboursButtonEnabled(Prefs.isLocationRecording(getActivity()));

			if(Utils.api11()) {
				updateCloud();
			} else {
				try {
					updateSD();
				} catch (DirNotCreatedException e) {
					errorDirNotCreatedDialog();
				}
			}
		}
	}

	/**
	 * Refetches cloud storage whenever cloud writing is turned on or off.
	 */
	private class CloudWritingStateListener {
		@Subscribe
		public void writingStateChanged(MyApplication.CloudEnabledEvent event) {
			updateCloud();
		}
	}

	/**
	 * When the route ends, it removes the map fragment, stops compass updates and recomputes
	 * following mode and the loader.
	 */
	private class RouteFinishedListener {
		@Subscribe
		public void onRouteFinished(MyApplication.RouteFinishedEvent event) {
			if (mRouteMapFragment != null) {
				getChildFragmentManager().beginTransaction().remove(mRouteMapFragment).commit();
			}
			unregisterCompassListeners();
			checkIfSensorsNeeded();

		}
	}

	private class RouteFragmentClickedEventListener {
		@Subscribe
		public void onRouteFragmentClicked(MyApplication.RouteFragmentClickedEvent event) {
			FragmentActivity activity = getActivity();
			if (activity != null) {
				startActivity(new Intent(activity, RouteActivity.class));
			}
		}
	}

	/**
	 * Re-evaluates sensors only when the helper reports a calculated route.
	 */
	class RouteCalculatedEventListener {
		@Subscribe
		public void onEvent(MyApplication.RouteCreatedEvent event) {
			if (mRoutingHelper != null && mRoutingHelper.isRouteCalculated())
				checkIfSensorsNeeded();
		}

	}


	class ARAngleEventListener {
		@Subscribe
		public void onEvent(MyApplication.ARAngleEvent event) {
			List<Marker> markers = event.getMarkers();
			processMarkers(markers);
		}
	}

	class FeatureAvailibilityListener {
		@Subscribe
		public void onEvent(MyApplication.FeatureAvailabilityUpdated event) {
		}
	}

	/**
	 * Applies the neighbours switch value from the settings panel.
	 */
	class NeighboursSwitchedModeListener {
		@Subscribe
		public void onEvent(MyApplication.NeighboursSwitcherClicked event) {
			setNeighboursModeEnabled(event.getNewVal());
		}
	}

	class SosModeChangedListener {
		@Subscribe
		public void onEvent(MyApplication.SosModeChanged event) {
			updateNeighboursControlButtonState();
		}
	}

	@Override
	public void updateCompassValue(float deviceAngle) {
	}

}
