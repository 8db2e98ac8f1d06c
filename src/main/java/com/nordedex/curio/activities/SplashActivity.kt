/*
 * Starts the app: it sets up analytics, a notification channel, push-token syncing, remote config,
 * auth and the ad SDKs, then checks for fine-location permission. Once the permission is held,
 * either right away or through onRequestPermissionsResult, it builds a location-services client
 * and a location request and then routes the user. A signed-in user goes to MainActivity's profile
 * fragment, and location updates are registered to a broadcast PendingIntent. Anyone else sees the
 * intro once, then login, and onActivityResult resumes the routing when the intro returns OK.
 * buildGoogleApiClient must run before requestLocationUpdates so that mLocationRequest is set.
 */
package com.nordedex.curio.activities

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.Log

import com.adcolony.sdk.AdColony
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.heyzap.sdk.ads.HeyzapAds
import com.nordedex.curio.CurioApplication
import com.nordedex.curio.R
import com.nordedex.curio.location.helpers.LocationRequestHelper
import com.nordedex.curio.location.services.LocationUpdatesBroadcastReceiver
import com.nordedex.curio.preferences.Preferences
import com.vungle.warren.InitCallback
import com.vungle.warren.Vungle

class SplashActivity : BaseActivity(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult, so both sides read
     * the same value.
     */
    private var REQUEST_CODE_PERMISSION: Int = 0
    /**
     * Request code for the intro screens; onActivityResult reacts only when this code comes back
     * with RESULT_OK.
     */
    private val RESULT_CODE_INTRO_SCREENS = 1
    /**
     * Stays null until buildGoogleApiClient runs; the null check there relies on it.
     */
    private var mGoogleApiClient: GoogleApiClient? = null
    /**
     * Filled by createLocationRequest and passed as it stands to requestLocationUpdates, so it
     * must be built before updates are requested.
     */
    private var mLocationRequest: LocationRequest? = null

    /**
     * Builds the PendingIntent anew on each read, but the same receiver, action and request code 0
     * with FLAG_UPDATE_CURRENT resolve to one pending intent, so repeated registrations target the
     * same broadcast.
     */
    private val pendingIntent: PendingIntent
        get() {
            val intent = Intent(this, LocationUpdatesBroadcastReceiver::class.java)
            // The action is part of the intent's identity, so this PendingIntent matches only
            // intents that carry this same action.
            intent.action = LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES
            return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Runs before the permission check because showLoginOrMainActivity reads mAuth, which
        // app_setup assigns.
        app_setup()

        // Without the permission the flow pauses here and resumes in onRequestPermissionsResult,
        // where only a grant continues it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    REQUEST_CODE_PERMISSION)
        } else {
            buildGoogleApiClient()
            showLoginOrMainActivity()
        }
    }

    /**
     * The listeners registered here complete asynchronously, so routing never waits for the token
     * sync or the remote config fetch.
     */
    private fun app_setup() {
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        //Push Notifications Setup
        // Create channel to show notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = getString(R.string.default_notification_channel_id)
            val channelName = getString(R.string.default_notification_channel_name)
            val notificationManager = getSystemService(NotificationManager::class.java)
            // Running this on every launch is harmless, because creating a channel whose id
            // already exists only updates its name.
            notificationManager!!.createNotificationChannel(NotificationChannel(channelId, channelName,
                    NotificationManager.IMPORTANCE_DEFAULT))
        }

        FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
                    override fun onComplete(task: Task<InstanceIdResult>) {
                        if (!task.isSuccessful) {
                            Log.w(javaClass.name, "getInstanceId failed", task.exception)
                            return
                        }
                        // Get new Instance ID token
                        val token = task.result!!.token

                        // If no user is loaded in the application yet, the token is not saved on
                        // this launch.
                        val currentUser = CurioApplication.getInstance().currentUser

                        // Writes only when the token changed; for example, a stored token equal to
                        // the new one skips the Firestore write.
                        if (currentUser != null && currentUser!!.pushToken != token) {
                            val firestore = FirebaseFirestore.getInstance()
                            val dataMap = HashMap<String, Any>()
                            dataMap["pushToken"] = token
                            // Merge updates only pushToken in users/{id} and keeps the other
                            // profile fields; a failed write is only logged.
                            firestore.collection("users").document(currentUser!!.id!!).set(dataMap, SetOptions.merge()).addOnCompleteListener { task ->
                                if (task.isSuccessful) {
                                    Log.d(javaClass.simpleName, "User profile updated - pushtoken")
                                } else {
                                    Log.w(javaClass.simpleName, "Error Saving pushtoken")
                                }
                            }
                        }
                    }
                })

        //Remote Config Setup
        //Remote Config for Firebase
        val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

        // set in-app defaults
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults)

        // In seconds: 15*60 = 900, so a fetch within 900 s of the last successful one is served
        // from the cache.
        val cacheExpiration : Long = 15*60 //15 minutes
        mFirebaseRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(this, object : OnCompleteListener<Void> {
                    override fun onComplete(task: Task<Void>) {
                        if (task.isSuccessful) {
                            // task successful. Activate the fetched data.
                            mFirebaseRemoteConfig.activateFetched()
                        } else {
                            Log.d(javaClass.simpleName, "Remote config  - Fetch Failed")
                        }
                    }

                })


        // Must be assigned here, before showLoginOrMainActivity reads currentUser.
        mAuth = FirebaseAuth.getInstance()
        mAuth.useAppLanguage()

        /** Initialize ADColony Ads  */
        AdColony.configure(this, "YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID")

        /** Initialize Vungle Ads  */
        val initCallback = object : InitCallback {
            override fun onSuccess() {

            }

            override fun onError(throwable: Throwable) {

            }

            override fun onAutoCacheAdAvailable(placementId: String?) {

            }
        }
        /**
         * Initialize Vungle SDK with the app ID.
         * In order to play Vungle Ads you have to initialize the Vungle SDK.
         */
        Vungle.init("YOUR_VUNGLE_APP_ID", applicationContext, initCallback)

        /** Initialize Heyzap AD  */
        HeyzapAds.start("YOUR_HEYZAP_PUBLISHER_ID", this)
    }

    /**
     * Routes by auth state: a signed-in user goes to MainActivity, anyone else to the intro or to
     * login.
     */
    private fun showLoginOrMainActivity() {
        var intent: Intent

        if (mAuth.currentUser != null) {
            showLoadingDialog()


            updateUserAndLoginSession(null)
            hideLoadingDialog()

            //Open MainActivity
            intent = Intent(application, MainActivity::class.java)
            intent.putExtra(MainActivity.FRAGMENT_PARAM, MainActivity.PROFILE_FRAGMENT_PARAM)
            // CLEAR_TASK with NEW_TASK clears the existing task, so back from MainActivity never
            // returns to the splash.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            // The splash finishes before its client connects, so the location updates are asked for
            // here rather than in onConnected.
            requestLocationUpdates()
            finish()
        } else {
            showIntroIfNeverPresented()
        }
    }

    private fun showIntroIfNeverPresented() {
        // The intro is launched for a result so onActivityResult can call back into routing; the
        // login branch leaves the splash unfinished.
        if (!Preferences.appIntroPresented(this)) {
            val introScreens = Intent(application, IntroActivity::class.java)
            startActivityForResult(introScreens, RESULT_CODE_INTRO_SCREENS)
        } else {
            //Open loginActivity
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_CODE_PERMISSION -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    buildGoogleApiClient()
                    showLoginOrMainActivity()
                }
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Any other request code, or a result other than RESULT_OK, does nothing.
            RESULT_CODE_INTRO_SCREENS -> if (resultCode == Activity.RESULT_OK) {
                showLoginOrMainActivity()
            }
            else -> {
            }
        }
    }

    /**
     * Builds a GoogleApiClient. Uses the `#addApi` method to request the
     * LocationServices API.
     */
    private fun buildGoogleApiClient() {
        // A second build would call enableAutoManage again on this activity, which the library
        // rejects, so the client is built only once.
        if (mGoogleApiClient != null) {
            return
        }
        mGoogleApiClient = GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .enableAutoManage(this, this)
                .addApi(LocationServices.API)
                .build()
        // Built together with the client so that the request exists before onConnected or the
        // direct call in showLoginOrMainActivity.
        createLocationRequest()

    }

    private fun createLocationRequest() {
        mLocationRequest = LocationRequest()

        // Note: apps running on "O" devices (regardless of targetSdkVersion) may receive updates
        // less frequently than this interval when the app is no longer in the foreground.
        mLocationRequest!!.interval = LocationRequestHelper.UPDATE_INTERVAL

        // Updates are also held back until the device has moved at least this distance.
        mLocationRequest!!.smallestDisplacement = LocationRequestHelper.MIN_DISPLACEMENT_BETWEEN_LOCATION

        // Note: apps running on "O" devices (regardless of targetSdkVersion) may receive updates
        // less frequently than this interval when the app is no longer in the foreground.
        mLocationRequest!!.fastestInterval = LocationRequestHelper.FASTEST_UPDATE_INTERVAL

        mLocationRequest!!.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        // Set the maximum time when batched location updates are delivered. Updates may be
        // delivered sooner than this interval.
        mLocationRequest!!.maxWaitTime = LocationRequestHelper.MAX_WAIT_TIME
    }

    /**
     * Requesting again with the same PendingIntent replaces the earlier registration instead of
     * adding a second one.
     */
    override fun onConnected(bundle: Bundle?) {
        Log.i(TAG, "GoogleApiClient connected")
        requestLocationUpdates()
    }

    /**
     * Requests start of location updates.
     */
    fun requestLocationUpdates() {
        try {
            Log.i(TAG, "Starting location updates")
            // A PendingIntent target lets updates reach LocationUpdatesBroadcastReceiver even
            // after this activity has finished.
            LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(mLocationRequest, pendingIntent)

        } catch (e: SecurityException) {
            e.printStackTrace()
        }

    }

    override fun onConnectionSuspended(cause: Int) {
        Log.w(TAG, "Connection suspended: Error code: $cause")
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        Log.w(TAG, "Exception while connecting to Google Play services: " + connectionResult.errorMessage)
    }

    companion object {

        private val TAG = SplashActivity::class.java.simpleName
    }

}
