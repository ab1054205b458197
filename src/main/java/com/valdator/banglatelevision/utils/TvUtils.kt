package com.valdator.banglatelevision.utils

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.TextUtils
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceManager
import com.valdator.banglatelevision.R
import com.valdator.banglatelevision.dialog.MessageDialog
import com.valdator.banglatelevision.model.TvChannel
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.firestore.QueryDocumentSnapshot
import g.a.a_2
import java.util.Locale

/**
 * TvUtils is a wrapper to fetch few shared function
 */
object TvUtils {
    @JvmField
    var isActivityStarted = false

    /** The object itself, as its callers reach it. */
    val instance get() = this

    @JvmStatic
    fun showMessageDialog(manager: FragmentManager, tag: String?, messageType: Int, messageHeader: String?, message: String?, cancelable: Boolean) {
        // Check if the dialog is already being shown
        if (manager.findFragmentByTag(tag) != null) {
            // A fragment already under this tag means the dialog is showing, so a second one is
            // not stacked on top.
            return
        }

        // Show message dialog
        val messageDialog = MessageDialog.newInstance(messageType, messageHeader, message, cancelable)
        messageDialog.setCancelable(cancelable)
        val transaction = manager.beginTransaction()
        transaction.add(messageDialog, tag)
        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state, where commit would throw.
        transaction.commitAllowingStateLoss()
    }

    private fun getPreferences(context: Context): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(context)
    }

    /**
     * Chec internet connection availability
     *
     * @return - True if available, False otherwise
     */
    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Checks only that a default network exists, not that it is connected.
        return connectivityManager.activeNetworkInfo != null
    }

    /**
     * Choose language depending on settings
     *
     * @param newBase - Activity context
     * @return - Activity context wrapped with locale
     */
    @JvmStatic
    fun wrapWithLocale(newBase: Context): Context {
        val selectedLanguage = getPreferences(newBase).getString(newBase.getString(R.string.pref_key_language), newBase.getString(R.string.pref_entry_val_bangla))
        var language = "bn"
        // An empty or unset value counts as Bangla; any stored value other than the Bangla entry,
        // not only an English one, selects "en".
        if (!TextUtils.isEmpty(selectedLanguage) && !TextUtils.equals(selectedLanguage, newBase.getString(R.string.pref_entry_val_bangla))) {
            language = "en"
        }

        // Choose locale depending on settings
        val locale = Locale(language)
        return LocaleContextWrapper.wrapWithLocale(newBase, locale)
    }

    fun parseChannel(channelDoc: QueryDocumentSnapshot): TvChannel {
        // Get channel properties
        val tmpChannel = TvChannel()
        // The type value is turned into text after a leading "0", so a missing field gives
        // "0null".
        tmpChannel.id = "0" + channelDoc.get("type")
        tmpChannel.channelName = channelDoc.getString("title")
        tmpChannel.channelHomepage = "homepage"
        // The playback URL comes from the videoId field.
        tmpChannel.channelUrl = channelDoc.getString("videoId")
        tmpChannel.channelLogo = channelDoc.getString("logo")
        tmpChannel.channelId = channelDoc.getString("channelId")
        return tmpChannel
    }

    fun getLogoResourceId(ctx: Context, channelLogoUrl: String): Int {
        // Check if url exists
        if (!TextUtils.isEmpty(channelLogoUrl) && channelLogoUrl.length > 66) {
            // Drops the first 61 and the last 5 characters; a 70-character URL gives the 4
            // characters at indices 61 to 64, and the length check keeps at least one.
            // getIdentifier returns 0 when no raw resource has that name, which callers read as
            // "load from the URL".
            val logoName = channelLogoUrl.substring(61, channelLogoUrl.length - 5)
            val resId = ctx.resources.getIdentifier(logoName, "raw", ctx.packageName)
            a_2.g("Logo name: %s, resource ID: %d", logoName, resId)
            return resId
        }

        // No logo name in url
        return 0
    }

    /**
     * Whether the copyright statement has been accepted
     */
    fun isCopyRightAccepted(context: Context): Boolean {
        // Uses a separate named preferences file, not the default one; setCopyRightAccepted writes
        // the same file and key, and an unset value reads as false.
        val mSettings = context.getSharedPreferences("PREFERENCE_BANGLA_TV", Context.MODE_PRIVATE)
        return mSettings.getBoolean(context.getString(R.string.pref_key_copy_right), false)
    }

    /**
     * Get Sleep Timer Index
     */
    fun getSleepTimerOption(context: Context): Int {
        val timer = getPreferences(context).getInt(context.getString(R.string.pref_key_timer), -1)
        a_2.a("Sleep timer duration: %d minutes", timer)
        var option = 1
        // Maps minutes to an option index: 15 gives 0, 30 gives 1, 60 gives 2, and anything else
        // gives 3, including -1 when nothing is stored; the initial 1 is always replaced.
        when (timer) {
            15 -> option = 0
            30 -> option = 1
            60 -> option = 2
            else -> option = 3
        }
        return option
    }

    fun restartApp(context: Context) {
        try {
            // Reuses the launcher's intent for this package, so the restart opens the same
            // activity the launcher would.
            val intent = context.packageManager
                    .getLaunchIntentForPackage(context.packageName)!!

            // Clear the existing activities
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK)

            // Start launch activity
            context.startActivity(intent)
        } catch (e: PackageManager.NameNotFoundException) {
            a_2.i(e)
        }
    }

    fun setCopyRightAccepted(context: Context, accepted: Boolean) {
        val mSettings = context.getSharedPreferences("PREFERENCE_BANGLA_TV", Context.MODE_PRIVATE)
        val editor = mSettings.edit()
        editor.putBoolean(context.getString(R.string.pref_key_copy_right), accepted)
        editor.apply()
    }

    fun setLanguage(context: Context, language: String) {
        val editor = getPreferences(context).edit()
        // Stored under the key that wrapWithLocale reads; any non-empty value other than the
        // Bangla entry makes it choose English.
        editor.putString(context.getString(R.string.pref_key_language), language)
        editor.apply()
    }

    /**
     * Set Sleep Timer
     *
     * @param context - Context to get preferences
     * @param timer   - Sleep timer duration in minutes
     */
    fun setSleepTimer(context: Context, timer: Int) {
        val editor = getPreferences(context).edit()
        // Stored in minutes and read back by getSleepTimerOption, which recognizes only 15, 30 and
        // 60.
        editor.putInt(context.getString(R.string.pref_key_timer), timer)
        editor.apply()

        // Log sleep time using Firebase Analytics
        val bundle = Bundle()
        // The analytics event carries the minutes as text, for example "30".
        bundle.putString("sleeptime_value", timer.toString())
        FirebaseAnalytics.getInstance(context).logEvent("sleeptimer_set", bundle)
    }
}
