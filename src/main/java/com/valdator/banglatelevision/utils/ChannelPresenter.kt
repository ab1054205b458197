/*
 * Presents TvChannel items as focusable leanback image cards whose background switches between a
 * default and a selected color. onCreateViewHolder loads the colors and placeholder, builds the
 * card and paints it unselected. onBindViewHolder fills the title, a fixed subtitle and the logo:
 * it uses a bundled raw resource when TvUtils finds one and the logo URL otherwise.
 * onUnbindViewHolder drops the images. The colors live in the companion object and are shared by
 * every card, and ChannelCardView repaints with them on each selection change.
 */
package com.valdator.banglatelevision.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide
import com.valdator.banglatelevision.R
import com.valdator.banglatelevision.model.TvChannel
import g.a.a_2

class ChannelPresenter : Presenter() {
    private var placeholderDrawable: Drawable? = null

    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        // The colors must be loaded before updateBackground below; otherwise the first paint uses
        // 0, a transparent color.
        defaultColor = parent.resources.getColor(R.color.default_background)
        selectedColor = parent.resources.getColor(R.color.selected_background)
        placeholderDrawable = parent.resources.getDrawable(R.drawable.ic_app_logo)

        val cardView = ChannelCardView(parent, parent.context)
        cardView.isFocusable = true
        cardView.isFocusableInTouchMode = true
        updateBackground(cardView, false)
        return Presenter.ViewHolder(cardView)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {
        val channel = item as TvChannel
        val cardView = viewHolder.view as ImageCardView
        a_2.a("onBindViewHolder")

        cardView.titleText = channel.channelName
        cardView.contentText = "by Bangla Television"
        // A fixed 313 x 176 main image gives every card the same size, whatever the size of the
        // logo itself.
        cardView.setMainImageDimensions(313, 176)

        // Get channel logo res id
        val resId = TvUtils.getLogoResourceId(cardView.context, channel.channelLogo!!)

        // channelLogo must be non-null, because the !! above throws otherwise; a result above 0
        // means the logo is bundled in res/raw.
        if (resId > 0) {
            // Logo exists in raw folder. Load logo using Glide
            val requestBuilder = Glide
                    .with(cardView.context)
                    .load(resId)
            requestBuilder.centerCrop()
            // If loading fails, the app logo drawable is shown instead, in both branches.
            requestBuilder.error(placeholderDrawable)
            requestBuilder.into(cardView.mainImageView)
            a_2.g("Channel logo loaded from raw folder")
        } else {
            // Download logo from server
            val requestBuilder = Glide
                    .with(cardView.context)
                    .load(channel.channelLogo)
            requestBuilder.centerCrop()
            requestBuilder.error(placeholderDrawable)
            requestBuilder.into(cardView.mainImageView)
            a_2.g("Channel logo loaded from server")
        }
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {
        val cardView = viewHolder.view as ImageCardView

        // Remove references to images
        cardView.setBadgeImage(null)
        // Clearing the images releases their drawables while the card waits to be reused.
        cardView.setMainImage(null)
    }

    private class ChannelCardView(private val group: ViewGroup, context: Context) : ImageCardView(context) {
        override fun setSelected(selected: Boolean) {
            // Repaints before delegating, so the card changes color together with its selection
            // state.
            updateBackground(this, selected)
            super.setSelected(selected)
        }
    }

    companion object {
        private var selectedColor = 0
        private var defaultColor = 0
        /**
         * Paints both the card and its info_field, so the text area under the image matches the
         * card.
         */
        private fun applyBackground(imageCardView: ImageCardView, selected: Boolean) {
            val color = if (selected) selectedColor else defaultColor
            imageCardView.setBackgroundColor(color)
            imageCardView.findViewById<View>(R.id.info_field).setBackgroundColor(color)
        }

        private fun updateBackground(imageCardView: ImageCardView, selected: Boolean) {
            applyBackground(imageCardView, selected)
        }
    }
}
