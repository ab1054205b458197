/*
 * Hosts the drawer navigation, a one-shot sleep timer that closes the app, and a remote
 * configuration fetch. onCreate branches on network availability: when connected it initializes
 * Firebase, fetches config, sets up navigation, shows the terms dialog if it has not been
 * accepted, and counts the launch; otherwise it shows only a connection dialog. The timer thread
 * is the shared state: startSleepTimer replaces it, cancelTimer clears it, the options menu
 * chooses between them, and onRetainCustomNonConfigurationInstance passes it to the next instance
 * after a configuration change. TvUtils stores the chosen timer minutes, and -1 once the timer
 * ends or is cancelled.
 */
package com.valdator.banglatelevision.activity.phone

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.databinding.DataBindingUtil
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.valdator.banglatelevision.R
import com.valdator.banglatelevision.ViewIdConstants
import com.valdator.banglatelevision.databinding.ActivityMainBaseBinding
import com.valdator.banglatelevision.utils.TvUtils
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import g.a.a_2

@Suppress("NAME_SHADOWING")
class BanglaTvViewPagerActivity : AppCompatActivity() {
    private lateinit var navController: NavController
    private lateinit var binding: ActivityMainBaseBinding
    private lateinit var appBarConfiguration: AppBarConfiguration
    private var timerThread: Thread? = null
    /**
     * Acts only when a thread exists and is still alive, so cancelling with no timer or a finished
     * one shows no toast. Interrupting makes the sleep in startSleepTimer throw
     * InterruptedException, so its finish and killProcess steps are skipped.
     */
    private fun cancelTimer() {
        val timerThread = timerThread
        if (timerThread != null) {
            if (timerThread.isAlive) {
                a_2.a("Time was running. Going to CANCEL timer")
                this.timerThread!!.interrupt()
                this.timerThread = null
                TvUtils.instance.setSleepTimer(this, -1)
                Toast.makeText(this, getString(R.string.toast_cancel_timer), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Set language and Request for rating
     */
    private fun handleLaunchCount() {
        // The launch count lives in a private preference file and defaults to 0 when it has never
        // been written, which marks the first launch.
        val sp = getSharedPreferences("PREFERENCE_BANGLA_TV", MODE_PRIVATE)
        val launch = sp.getInt("PREF_LAUNCH_COUNT", 0)
        // Only the exact counts 0 and 20 trigger anything; for example, a stored 20 shows the
        // rating dialog once and then stores 21, so later launches no longer match.
        when (launch) {
            0 -> {
                // Set default language on first launch
                TvUtils.instance.setLanguage(this, getString(R.string.pref_entry_val_bangla))
            }
            20 -> {
                TvUtils.showMessageDialog(supportFragmentManager,
                    "TAG_REQUEST_RATING_DIALOG", R.string.dialog_id_rate_request,
                    resources.getString(R.string.request_rating),
                    resources.getString(R.string.btn_sure), true)
            }
        }
        // The count is incremented after the branch on every launch, so the branch sees the number
        // of earlier launches.
        val launch2 = launch + 1
        val editor = sp.edit()
        editor.putInt("PREF_LAUNCH_COUNT", launch2)
        editor.apply()
    }

    /**
     * Show usage terms dialog with an agree button
     */
    private fun showTermsDialog() {
        // Accepting stores the flag, so later launches skip the dialog.
        if (!TvUtils.instance.isCopyRightAccepted(this)) {
            MaterialDialog(this)
                .title(R.string.title_usage_terms)
                .message(R.string.dmca_compliance)
                .positiveButton(R.string.btn_agree, click = {
                    // Set dialog already agreed
                    TvUtils.instance.setCopyRightAccepted(this, true)
                }).show()
        }
    }

    private fun setupNavigation() {
        // The binding must be set before the toolbar, drawer and navigation view are read from it
        // below.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_main_viewpager)
        setSupportActionBar(binding.appBarMain.findViewById<Toolbar>(ViewIdConstants.viewId))

        val drawerLayout = binding.drawerLayout

        // These destinations are treated as top level, so the action bar shows the drawer toggle
        // on them instead of an up arrow.
        appBarConfiguration = AppBarConfiguration(setOf(
            R.id.nav_viewpager, R.id.nav_stream, R.id.nav_settings,
            R.id.nav_terms, R.id.nav_about), drawerLayout)

        // Needs the nav host fragment from the layout, so this must follow setContentView.
        navController = findNavController(R.id.nav_host_fragment)
        setupActionBarWithNavController(navController, appBarConfiguration)

        val navigationView = binding.navView
        navigationView.setupWithNavController(navController)
    }

    /**
     * Only one timer thread is kept: an existing one is interrupted and dropped before the new one
     * starts.
     */
    private fun startSleepTimer(timerValueInMinutes: Int) {
        // If any timer thread already running then cancel it
        if (timerThread != null) {
            a_2.h("Timer was running, going to cancel it and setting a new timer with $timerValueInMinutes minutes")
            timerThread!!.interrupt()
            timerThread = null
        }

        // Now set the timer
        timerThread = Thread {
            try {
                a_2.a("Timer started for: $timerValueInMinutes")
                // Minutes become milliseconds in Int arithmetic before toLong; 30 gives 30 * 60 *
                // 1000 = 1,800,000 ms, and the largest menu choice, 60, gives 3,600,000.
                Thread.sleep((timerValueInMinutes * 60 * 1000).toLong())
                // Reached only when the sleep finishes uninterrupted: the stored timer is reset to
                // -1, the activity finishes and the process is killed, closing the app.
                TvUtils.instance.setSleepTimer(this@BanglaTvViewPagerActivity, -1)
                this@BanglaTvViewPagerActivity.finish()
                Process.killProcess(Process.myPid())
            } catch (e: InterruptedException) {
                a_2.h("Timer thread is interrupted and cancelled")
            }
        }
        timerThread!!.start()
        // The minutes are stored right after the thread starts, and stay stored until the thread's
        // own -1 reset or a cancel.
        TvUtils.instance.setSleepTimer(this, timerValueInMinutes)
        Toast.makeText(this, getString(R.string.toast_set_timer, timerValueInMinutes), Toast.LENGTH_SHORT).show()
    }

    // Local remote config
    private lateinit var mFirebaseRemoteConfig: FirebaseRemoteConfig

    /**
     * Get values from Firebase remote config
     */
    private fun fetchRemoteConfig() {
        // From firebase remote configuration
        val settings: FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600L).build()
        // The 3600-second minimum interval limits real fetches to at most one per hour.
        mFirebaseRemoteConfig.setConfigSettingsAsync(settings)

        // Set default values
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)

        // Get values
        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(object : OnCompleteListener<Boolean> {
            // The config keys read here are themselves string resources, so the key names come
            // from resources.
            override fun onComplete(task: Task<Boolean>) {
                if (task.isSuccessful) {
                    a_2.a("Firebase remote config onComplete successful")
                    a_2.a("Remote config FB native channel id: %s",
                        mFirebaseRemoteConfig.getString(getString(R.string.id_fb_native_channel)))
                    a_2.a("Remote config Admob app id: %s",
                        mFirebaseRemoteConfig.getString(getString(R.string.admob_app_id)))
                    a_2.a("Remote config Channellist URL: %s",
                        mFirebaseRemoteConfig.getString(getString(R.string.channellist_url)))
                    a_2.a("Remote config firestore_enabled: %s",
                        mFirebaseRemoteConfig.getBoolean(getString(R.string.is_firestore_enabled)))
                } else {
                    a_2.h("Firebase remote config onComplete failed")
                }
            }
        }).addOnFailureListener(object : OnFailureListener {
            // Receives the exception of a failed fetch; the complete listener above also runs in
            // that case, with an unsuccessful task.
            override fun onFailure(exception: Exception) {
                a_2.i(exception)
            }
        })
    }

    /**
     * Moves up within the navigation graph, falling back to the default handling when the
     * controller cannot move up, such as at a top-level destination.
     */
    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment)
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }

    /**
     * For locale language change
     */
    override fun attachBaseContext(newBase: Context) {
        // Create context
        super.attachBaseContext(TvUtils.wrapWithLocale(newBase))
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // A timer set before a configuration change stays cancellable and replaceable.
        timerThread = lastCustomNonConfigurationInstance as Thread?

        // Check Internet data connectivity
        if (TvUtils.isNetworkAvailable(this)) {
            // Connected to data
            FirebaseApp.initializeApp(this)

            // The lateinit field must be assigned before fetchRemoteConfig, which reads it.
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
            fetchRemoteConfig()

            // Navigation is set up only on this connected branch.
            setupNavigation()

            // Show terms dialog
            if (!TvUtils.instance.isCopyRightAccepted(this)) {
                showTermsDialog()
            }

            handleLaunchCount()

        } else {
            // Not connected to data (Cellular/Wifi)
            TvUtils.showMessageDialog(supportFragmentManager, "TAG_CONNECTION_ALERT_DIALOG",
                R.string.dialog_id_data_connection, resources.getString(R.string.message_data_connection),
                getString(R.string.ok), false)
        }
    }

    /**
     * Hands the current timer thread across recreation; onCreate reads it back from
     * lastCustomNonConfigurationInstance.
     */
    override fun onRetainCustomNonConfigurationInstance(): Any? = timerThread

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // This bundle is logged for every menu click; only share puts menu_title in it, so other
        // items log an empty bundle.
        val bundle = Bundle()
        when (item.itemId) {
            R.id.menuShare -> {
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_promo))
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.valdator_website))
                // Show chooser
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_bangla_tv)))
                bundle.putString("menu_title", "share")
            }
            R.id.menuTimer -> {
                // The dialog opens with the stored option selected, and the chosen index maps to
                // minutes: 0 to 15, 1 to 30, 2 to 60, and any other index cancels the timer.
                val dialog = MaterialDialog(this)
                    .title(R.string.please_select_timer)
                    .listItemsSingleChoice(R.array.sleep_timer_options,
                        initialSelection = TvUtils.instance.getSleepTimerOption(this)) { dialog, index, text ->
                        // text contains the text of the selected item
                        // index contains the index of the selected item
                        when (index) {
                            0 -> startSleepTimer(15)
                            1 -> startSleepTimer(30)
                            2 -> startSleepTimer(60)
                            else -> cancelTimer()
                        }
                    }
                dialog.show()
            }
        }
        // Record Menu click
        FirebaseAnalytics.getInstance(this@BanglaTvViewPagerActivity)
            .logEvent("menu_click", bundle)
        return super.onOptionsItemSelected(item)
    }

    /**
     * Sets vector drawable icons each time the menu is prepared, and only on the items the menu
     * actually contains.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        if (menu.findItem(R.id.menuTimer) != null) {
            val timerBmp = VectorDrawableCompat.create(resources, R.drawable.ic_alarm, null)
            menu.findItem(R.id.menuTimer).icon = timerBmp
        }
        if (menu.findItem(R.id.menuShare) != null) {
            val menuBmp = VectorDrawableCompat.create(resources, R.drawable.ic_share, null)
            menu.findItem(R.id.menuShare).icon = menuBmp
        }
        return super.onPrepareOptionsMenu(menu)
    }
}
