/*
 * Loads the TV channel list once per fragment instance and shows it as two tabbed pages. onCreate
 * picks the source from a remote config flag. It uses either Firestore, falling back to the HTTP
 * API when the result is empty or fails, or the API directly after a network check. Loaded
 * channels are split into two field lists. Ids "01", "-01", "02" and "-02" go to topChannels and
 * all others to channels. Because the lists outlive the view, setupViewPager runs both when a load
 * finishes and from onViewCreated when a recreated view finds them filled.
 */
package com.valdator.banglatelevision.fragment.phone

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.valdator.banglatelevision.R
import com.valdator.banglatelevision.model.TvChannel
import com.valdator.banglatelevision.network.ApiClient
import com.valdator.banglatelevision.utils.TvUtils
import com.google.android.material.tabs.TabLayout
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import app.log.AppLogger
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.ArrayList

class ViewPagerFragment : Fragment() {
    /**
     * Appended to by the load callbacks and never cleared, so the lists survive view recreation
     * and feed rebuilt pages.
     */
    private val channels = ArrayList<TvChannel>()
    private val topChannels = ArrayList<TvChannel>()
    private val db = Firebase.firestore
    /**
     * Read in onCreate to choose the source; the value is whatever remote config holds then, since
     * no fetch is started here.
     */
    private val remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

    private fun setupViewPager() {
        // Load callbacks can arrive after the fragment has left its activity, or while its view is
        // gone (on the back stack). Nothing is built then; onViewCreated builds a returning view.
        if (activity == null || view == null) {
            return
        }
        // Each call makes a new adapter and new page fragments under childFragmentManager, so the
        // pages are tied to this fragment.
        val viewPager = requireView().findViewById<ViewPager>(R.id.banglaTvPager)
        viewPager.adapter = ViewPagerAdapter(childFragmentManager, createPages(), context)
        val tabsStrip = requireView().findViewById<TabLayout>(R.id.sliding_tabs)
        tabsStrip.tabGravity = TabLayout.GRAVITY_FILL
        // setupWithViewPager creates one tab per adapter page and labels it from getPageTitle.
        tabsStrip.setupWithViewPager(viewPager)
    }

    private fun createPages(): ArrayList<Fragment> {
        val animate = true
        val showPlaceInTag = false
        val channelsFragment = ChannelListFragment.newInstance(channels, animate)
        val topChannelsFragment = ChannelListFragment.newInstance(topChannels, showPlaceInTag)

        // List order is tab order: index 0 holds the channels page and index 1 the topChannels
        // page.
        return arrayListOf(channelsFragment, topChannelsFragment)
    }

    /**
     * The constructor requires a non-null FragmentManager. getCount is fixed at 2, matching the
     * two pages createPages returns.
     */
    class ViewPagerAdapter(fragmentManager: FragmentManager?, private val fragments: ArrayList<Fragment>, private val context: Context?) : FragmentPagerAdapter(fragmentManager!!) {
        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return 2
        }

        /**
         * Labels come from string resources, so the context given to the adapter must be non-null
         * when tabs are built. A position beyond 1, such as 2, would read "Item 3".
         */
        override fun getPageTitle(position: Int): CharSequence {
            return when(position) {
                0 -> context!!.getString(R.string.top10)
                1 -> context!!.getString(R.string.other)
                else -> "Item ${position + 1}"
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_view_pager, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A view made again after the lists were loaded gets its pages from them.
        if (channels.isNotEmpty() || topChannels.isNotEmpty()) {
            setupViewPager()
        }
    }

    private fun loadChannelsFromServer() {
        AppLogger.info("Getting channels from Examplesoft Server")
        // The Firestore fallback can arrive after the fragment has left its activity.
        if (context == null) {
            return
        }

        // Without a network the API is not called and a message dialog is shown instead; nothing
        // in this class retries the load.
        if (!TvUtils.isNetworkAvailable(requireContext())) {
            TvUtils.showMessageDialog(requireActivity().supportFragmentManager,
                    "TAG_CONNECTION_ALERT_DIALOG",
                    R.string.dialog_id_data_connection,
                    resources.getString(R.string.message_data_connection),
                    getString(R.string.btn_acca),
                    false);
            return
        }
        fetchChannelsFromApi()
    }

    private fun loadChannelsFromFirestore() {
        AppLogger.info("Getting channels from FireStore")
        // Sorting by the position field keeps each list in Firestore order. The query is
        // asynchronous, so its listeners run after onCreate has returned.
        db.collection("channels")
                .orderBy("position")
                .get()
                .addOnSuccessListener { documents ->
                    if (!documents.isEmpty) {
                        for (documentSnapshot in documents) {
                            val channel = TvUtils.parseChannel(documentSnapshot)
                            // Uses the same split as addChannels. For example, a document parsed
                            // to id "-02" goes to topChannels and one with "03" goes to channels.
                            if (TextUtils.equals(channel.id, "01") ||
                                    TextUtils.equals(channel.id, "-01") ||
                                    TextUtils.equals(channel.id, "02") ||
                                    TextUtils.equals(channel.id, "-02")) {
                                topChannels.add(channel)
                            } else {
                                channels.add(channel)
                            }
                        }
                        setupViewPager()
                    } else {
                        AppLogger.warn("FireStore querySnapshot is empty")
                        loadChannelsFromServer()
                    }
                }
                .addOnFailureListener { exception ->
                    AppLogger.recordException(exception)
                    // A failed query is recorded and then retried through the API path, which
                    // rechecks the context and the network.
                    loadChannelsFromServer()
                }

    }

    private fun fetchChannelsFromApi() {
        val service = ApiClient.getInstance().service
        service.fetchChannels("YOUR_API_SECRET").enqueue(object : Callback<List<TvChannel>> {
            override fun onResponse(call: Call<List<TvChannel>>, response: Response<List<TvChannel>>) {
                // The fragment may have left its activity before the response arrives, and
                // getString and Toast need a context.
                if (context == null) {
                    return
                }
                // body() is null for a non-success HTTP response, which ends in the toast. An
                // empty list is accepted and builds two empty pages.
                val channels = response.body()
                if (channels != null) {
                    addChannels(channels)
                    setupViewPager()
                } else {
                    Toast.makeText(context, getString(R.string.toast_error_loading_channels), Toast.LENGTH_LONG).show()
                }
            }


            override fun onFailure(call: Call<List<TvChannel>>, t: Throwable) {
                if (context == null) {
                    return
                }
                AppLogger.error(t, "getTVChannelList")
                Toast.makeText(context, getString(R.string.toast_error_loading_channels), Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Keeps response order within each list. Ids are compared as exact strings, so "1" or "2"
     * would not count as top channels.
     */
    private fun addChannels(channelList: List<TvChannel>) {
        for (channel in channelList) {
            if (TextUtils.equals(channel.id, "01") ||
                    TextUtils.equals(channel.id, "-01") ||
                    TextUtils.equals(channel.id, "02") ||
                    TextUtils.equals(channel.id, "-02")) {
                topChannels.add(channel)
            } else {
                channels.add(channel)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The flag's key is itself a string resource. Loading here rather than in onCreateView
        // runs it once per instance, not once per recreated view.
        val isFirestoreEnabled = remoteConfig.getBoolean(getString(R.string.is_firestore_enabled))

        if (isFirestoreEnabled) {
            loadChannelsFromFirestore()
        } else {
            loadChannelsFromServer()
        }
    }

}
