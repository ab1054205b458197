package com.valdator.banglatelevision.fragment.phone

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.Intent.createChooser
import android.net.Uri.parse
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.valdator.banglatelevision.R
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Holds no state of its own; every listener reads resources and the activity at click time.
 */
class AboutFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_about, null)
        // Each result is used without a null check, so fragment_about must contain every one of
        // these ids or the listener setup below throws.
        val sendEmail = view.findViewById<FrameLayout>(R.id.btn_send_us_an_email)
        val followOnFacebook = view.findViewById<FrameLayout>(R.id.btn_be_our_fan)
        val rateApp = view.findViewById<FrameLayout>(R.id.btn_rate_us)
        val bookKeepBanner = view.findViewById<FrameLayout>(R.id.banner_mhealth)
        val takaConverterBanner = view.findViewById<FrameLayout>(R.id.banner_bangla_television)
        val radioBanner = view.findViewById<FrameLayout>(R.id.banner_bangla_radio)

        // The text title and the banner of each promoted app both call the same install method, so
        // either one opens the listing and logs the same event.
        val bookKeep = view.findViewById<TextView>(R.id.application_title_mhealth)
        val takaConverter = view.findViewById<TextView>(R.id.application_title_tv)
        val radio = view.findViewById<TextView>(R.id.application_title_radio)


        // Appended to the feedback subject, so each subject reads as the feedback label, the app
        // name and a fixed version label.
        val versionName = getString(R.string.app_name) + " 47.4.0"


        followOnFacebook.setOnClickListener { openFacebookPage() }

        sendEmail.setOnClickListener {
            val intent = Intent(Intent.ACTION_SEND)
            // The message/rfc822 type steers the chooser toward email apps.
            intent.type = "message/rfc822"
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.email)))
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback) + ": " + versionName)
            // trimIndent drops the template's leading and trailing blank lines, so the body opens
            // with a whitespace-only line ahead of the device details.
            intent.putExtra(Intent.EXTRA_TEXT, "\n     \n     ${buildDeviceInfo()}\n     ".trimIndent())
            // The chooser lets the user pick a mail app each time; the analytics event below is
            // logged right after the chooser is started.
            startActivity(createChooser(intent, getString(R.string.feedback)))

            val bundle = Bundle()
            bundle.putString("button_title", "sendEmail")
            val firebaseAnalytics = FirebaseAnalytics.getInstance(requireActivity())
            firebaseAnalytics.logEvent("button_click", bundle)
        }

        rateApp.setOnClickListener {
            val myAppLink = Intent(Intent.ACTION_VIEW, parse("market://details?id=com.examplesoft.banglatelevision"))

            try {
                startActivity(myAppLink)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(context, R.string.toast_enable_browser, Toast.LENGTH_LONG).show()
            }
            val bundle = Bundle()
            bundle.putString("button_title", "rateApp")
            val firebaseAnalytics = FirebaseAnalytics.getInstance(requireActivity())
            firebaseAnalytics.logEvent("button_click", bundle)
        }

        bookKeep.setOnClickListener {
            installMHealthApp()
        }

        bookKeepBanner.setOnClickListener {
            installMHealthApp()
        }


        takaConverter.setOnClickListener {
            installTakaConverterApp()
        }

        takaConverterBanner.setOnClickListener {
            installTakaConverterApp()
        }

        radio.setOnClickListener {
            installRadioApp()
        }

        radioBanner.setOnClickListener {
            installRadioApp()
        }
        return view
    }

    /**
     * Opens the URL stored in R.string.bangla_tv_fb_page with any app that handles it and toasts
     * if none does. It logs "browseFB" either way.
     */
    private fun openFacebookPage() {
        val intent = Intent(Intent.ACTION_VIEW, parse(getString(R.string.bangla_tv_fb_page)))

        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.toast_enable_browser, Toast.LENGTH_LONG).show()
        }

        val bundle = Bundle()
        bundle.putString("button_title", "browseFB")
        val firebaseAnalytics = FirebaseAnalytics.getInstance(requireActivity())
        firebaseAnalytics.logEvent("button_click", bundle)
    }

    /**
     * Same pattern as rateApp but with another package's listing; only the "installRadio" title
     * tells these clicks apart in analytics.
     */
    private fun installRadioApp() {
        val appLink = Intent(Intent.ACTION_VIEW, parse("market://details?id=org.examplesoft.bdradio"))

        try {
            startActivity(appLink)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.toast_enable_browser, Toast.LENGTH_LONG).show()
        }

        val bundle = Bundle()
        bundle.putString("button_title", "installRadio")
        val firebaseAnalytics = FirebaseAnalytics.getInstance(requireActivity())
        firebaseAnalytics.logEvent("button_click", bundle)
    }

    /**
     * Same pattern again, logged as "installTakaConverter".
     */
    private fun installTakaConverterApp() {
        val myAppLink = Intent(Intent.ACTION_VIEW, parse("market://details?id=org.examplesoft.bangla.taka.converter.activity"))

        try {
            startActivity(myAppLink)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.toast_enable_browser, Toast.LENGTH_LONG).show()
        }

        val bundle = Bundle()
        bundle.putString("button_title", "installTakaConverter")
        val firebaseAnalytics = FirebaseAnalytics.getInstance(requireActivity())
        firebaseAnalytics.logEvent("button_click", bundle)
    }

    /**
     * Same pattern again, logged as "installmHealth" and reached from both the mhealth title and
     * its banner.
     */
    private fun installMHealthApp() {
        val myAppLink = Intent(Intent.ACTION_VIEW, parse("market://details?id=org.amarshastho"))

        try {
            startActivity(myAppLink)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.toast_enable_browser, Toast.LENGTH_LONG).show()
        }

        val bundle = Bundle()
        bundle.putString("button_title", "installmHealth")
        val firebaseAnalytics = FirebaseAnalytics.getInstance(requireActivity())
        firebaseAnalytics.logEvent("button_click", bundle)
    }

    /**
     * Fills a text block from Build fields for the feedback email. If any step throws, the empty
     * catch keeps the fallback sentence, so a string is still returned.
     */
    private fun buildDeviceInfo(): String {
        var info = "No device information is present"
        try {
            val device = Build.DEVICE
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            val os = Build.VERSION.SDK_INT
            // Build.BRAND is the device brand, so the Carrier line does not report a network
            // operator.
            val carrier = Build.BRAND

            info = """
           Necessary information for developer:
           Device Name: ${device}
           OS Version: $os
           Manufacturer: $manufacturer
           Model: $model
           Carrier: $carrier
           """.trimIndent()
        } catch (e: Exception) {
        }
        return info
    }


}
