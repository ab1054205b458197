/*
 * Fills a RecyclerView with TV channel rows and, when showAds is true, mixes in Facebook native ad
 * slots so that every position divisible by four is an ad and the others are channels.
 * getItemViewType picks the slot kind and onCreateViewHolder inflates the matching holder.
 * onBindViewHolder then either fills an ad from the cached or newly drawn NativeAd, or maps the
 * adapter position back to a channelList index. The click listener uses the same position-to-index
 * arithmetic, so it always reports a channelList index.
 */
package com.valdator.banglatelevision.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.valdator.banglatelevision.R
import com.valdator.banglatelevision.model.TvChannel
import com.valdator.banglatelevision.utils.TvUtils
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdLayout
import com.facebook.ads.NativeAdsManager
import g.a.a_2

class ChannelAdapter(private val context: Context, private val listener: OnItemClickListener, private val channelList: ArrayList<TvChannel>, private val adsManager: NativeAdsManager, private val showAds: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Ads already shown, indexed by ad slot number (position / 4), so rebinding a slot reuses its
     * ad instead of drawing a new one from adsManager; a drawn ad is appended, so it lands at its
     * slot's index when slots are first bound in order.
     */
    private val nativeAds: MutableList<NativeAd> = ArrayList()

    /**
     * With ads, 7 channels give 7 + (7 + 2) / 3 = 10 rows: ads at 0, 4 and 8 and channels at the
     * other seven positions; an empty list gives 0 rows.
     */
    override fun getItemCount(): Int {
        return if (showAds) {
            // Every fourth position is an ad slot, loaded or not: one slot leads each three channels.
            channelList.size + (channelList.size + 2) / 3
        } else {
            channelList.size
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (showAds) {
            // Positions 0, 4, 8 and so on are ads (type 1); every other position, and every
            // position when showAds is false, is a channel (type 0).
            if (position % 4 == 0) 1 else 0
        } else {
            0
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == 1) {
            // Show native ad
            var nativeAd: NativeAd? = null

            // Get native ad
            if (nativeAds.size > position / 4) {
                // This slot already got an ad in an earlier bind, e.g. position 8 reuses
                // nativeAds[2].
                nativeAd = nativeAds[position / 4]
            } else {
                // Get Facebook ads
                nativeAd = adsManager.nextNativeAd()
                // Only a non-null ad that is still valid is cached; with a null ad the text fields
                // below are not set at all.
                if (nativeAd != null && !nativeAd.isAdInvalidated) {
                    nativeAds.add(nativeAd)
                } else {
                    a_2.h("Ad is invalidated!")
                }
            }

            // Initialize ad view holder
            val adHolder: NativeAdViewHolder = holder as NativeAdViewHolder
            // A recycled holder may still hold the AdOptionsView of an earlier ad; clearing first
            // keeps only the current one in the container.
            adHolder.adChoicesContainer.removeAllViews()

            // Set ad data
            if (nativeAd != null) {
                // Setting the Text
                adHolder.titleView.text = nativeAd.advertiserName
                adHolder.bodyView.text = nativeAd.adBodyText
                adHolder.socialContextView.text = nativeAd.adSocialContext
                adHolder.sponsoredLabel.setText(context.getString(R.string.sponsored))
                adHolder.callToActionButton.setText(nativeAd.adCallToAction)
                // INVISIBLE rather than GONE keeps the button's space, so ads with and without a
                // call to action take the same layout.
                adHolder.callToActionButton.visibility = if (nativeAd.hasCallToAction()) View.VISIBLE else View.INVISIBLE

                // Create ad choices view
                val adOptionsView = AdOptionsView(context, nativeAd, adHolder.nativeAdLayout)
                adHolder.adChoicesContainer.addView(adOptionsView, 0)

                // Register ad click listener
                val clickableViews: MutableList<View> = ArrayList()
                // Only the icon, media and call-to-action views are registered as clickable for
                // the ad; title and body text are not.
                clickableViews.add(adHolder.iconView)
                clickableViews.add(adHolder.mediaView)
                clickableViews.add(adHolder.callToActionButton)
                nativeAd.registerViewForInteraction(
                        adHolder.nativeAdLayout,
                        adHolder.mediaView,
                        adHolder.iconView,
                        clickableViews)
            }
        } else {
            // Show tv channel
            var tmpPos = position
            // Offset position to skip the ad slots
            if (showAds) {
                val offset = tmpPos / 4
                // Subtracts the ad slots at and before this position: position 5 comes after the
                // slots at 0 and 4, so 5 - 5 / 4 - 1 = 3, the fourth channel.
                tmpPos = tmpPos - offset - 1
            }

            // Initialize view holder
            val channelHolder = holder as ChannelViewHolder

            // Set channel name
            channelHolder.channelNameView.text = channelList[tmpPos].channelName

            // Get channel logo
            val resId = TvUtils.getLogoResourceId(context, channelList[tmpPos].channelLogo)

            // Check if logo exists
            if (resId > 0) {
                // Load logo from raw folder using Glide
                Glide
                        .with(context)
                        .load(resId)
                        .into(channelHolder.channelLogoView)
                a_2.g("Channel logo loaded from raw folder")
            } else {
                // Download logo from server
                Glide
                        .with(context)
                        .load(channelList[tmpPos].channelLogo)
                        .into(channelHolder.channelLogoView)
                a_2.g("Channel logo loaded from server")
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 1) {
            // Facebook native ad View
            val inflater = LayoutInflater.from(parent.context)
            // The view is inflated without being attached because the RecyclerView adds it itself;
            // the cast needs native_ad_unit's root to be a NativeAdLayout.
            val adView = inflater.inflate(R.layout.native_ad_unit, parent, false) as NativeAdLayout
            return NativeAdViewHolder(adView)
        }

        // Tv channel View
        val view = LayoutInflater.from(parent.context).inflate(R.layout.channel_list_row, parent, false)
        val viewHolder: ChannelViewHolder = ChannelViewHolder(view)
        // The listener is set once per holder but reads adapterPosition at click time, so it stays
        // right after rebinding; a click at position 9 reports 9 - 2 - 1 = 6, the seventh channel.
        view.setOnClickListener { listener.onItemClick(if (showAds) viewHolder.adapterPosition - viewHolder.adapterPosition / 4 - 1 else viewHolder.adapterPosition) }
        return viewHolder
    }

    override fun getItemId(position: Int): Long {
        // The id is the adapter position, so it follows the slot, not the channel or ad shown in
        // it.
        return position.toLong()
    }

    /**
     * Holds the native ad row's child views, looked up once in init so that binding does no view
     * searches.
     */
    class NativeAdViewHolder(val nativeAdLayout: NativeAdLayout) : RecyclerView.ViewHolder(nativeAdLayout) {
        val mediaView: MediaView
        val iconView: MediaView
        val titleView: TextView
        val bodyView: TextView
        val socialContextView: TextView
        val sponsoredLabel: TextView
        val callToActionButton: Button
        val adChoicesContainer: LinearLayout

        init {
            // Get the views
            iconView = nativeAdLayout.findViewById(R.id.native_ad_icon)
            titleView = nativeAdLayout.findViewById(R.id.native_ad_title)
            mediaView = nativeAdLayout.findViewById(R.id.native_ad_media)
            socialContextView = nativeAdLayout.findViewById(R.id.native_ad_social_context)
            bodyView = nativeAdLayout.findViewById(R.id.native_ad_body)
            sponsoredLabel = nativeAdLayout.findViewById(R.id.native_ad_sponsored_label)
            callToActionButton = nativeAdLayout.findViewById(R.id.native_ad_call_to_action)
            adChoicesContainer = nativeAdLayout.findViewById(R.id.ad_choices_container)
        }
    }

    /**
     * Caches the name and logo views of a channel row, found once when the holder is built.
     */
    class ChannelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Tv Channel
        val channelNameView: TextView
        val channelLogoView: ImageView

        init {
            channelNameView = itemView.findViewById(R.id.tvChannelName)
            channelLogoView = itemView.findViewById(R.id.imvTvChannelLogo)
        }
    }

    /**
     * Receives the channelList index of a tapped channel; ad rows get no click listener from this
     * adapter, so they never call it.
     */
    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }
}
