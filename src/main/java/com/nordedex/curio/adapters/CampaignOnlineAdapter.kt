/*
 * Lists campaigns in a RecyclerView, with one row per campaign showing its image, a viewed marker
 * or a row of frequency indicators, and forwarding taps to the listener. swap replaces the whole
 * list and redraws every row. Because holders are recycled, bind resets the marker, the container
 * and the indicators each time it fills a row. The image loads asynchronously and swaps the
 * progress bar for the image only when the load succeeds.
 */
package com.nordedex.curio.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.nordedex.curio.R
import com.nordedex.curio.model.AdType
import com.nordedex.curio.model.Campaign
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import java.util.ArrayList

class CampaignOnlineAdapter (private val mOnItemClickListener: CampaignOnlineAdapter.OnItemClickListener) : RecyclerView.Adapter<CampaignOnlineAdapter.CampaignOnlineHolder>() {

    /**
     * Starts empty, so getItemCount is 0 until swap is called; swap keeps the given list itself,
     * so later outside changes to it need another swap.
     */
    private var mCampaignsOnline: List<Campaign> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CampaignOnlineHolder =
        CampaignOnlineHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.ads_online_item, parent, false),
            parent.context
        )

    override fun onBindViewHolder(adsOnlineHolder: CampaignOnlineHolder, position: Int) {
        adsOnlineHolder.bind(mCampaignsOnline[position], mOnItemClickListener)
    }

    override fun getItemCount(): Int = mCampaignsOnline.size

    /**
     * notifyDataSetChanged rebinds every visible row rather than animating individual changes.
     */
    fun swap(campaignsOnline: List<Campaign>) {
        this.mCampaignsOnline = campaignsOnline
        this.notifyDataSetChanged()
    }

    /**
     * mContext is the parent's context, used to create indicator views and their drawables.
     */
    class CampaignOnlineHolder(itemView: View, private val mContext : Context) : RecyclerView.ViewHolder(itemView) {

        private val mViewedImageView: ImageView = itemView.findViewById(R.id.viewedImageView)
        private val mImageView: ImageView = itemView.findViewById(R.id.adsOnlineImageView)
        private val mLoadingProgressBar: ProgressBar = itemView.findViewById(R.id.adsOnlineProgressBar)
        private val mMediationContainer: LinearLayout = itemView.findViewById(R.id.mediationCountContainer)

        fun bind(campaign: Campaign, listener: OnItemClickListener?) {

            // With no ad, the marker and container keep whatever visibility the layout or this
            // holder's previous bind left.
            if (campaign.ad != null) {
                if (campaign.ad.viewed) {
                    mViewedImageView.visibility = View.VISIBLE
                    mMediationContainer.visibility = View.GONE
                } else {
                    mViewedImageView.visibility = View.GONE
                    mMediationContainer.visibility = View.VISIBLE
                    // Recycled holders keep the indicators of their previous bind
                    mMediationContainer.removeAllViews()

                    // The LayoutParams constructor takes pixels, so each indicator is 40×40 px
                    // with 5 px on each side.
                    val layoutParams = LinearLayout.LayoutParams(40, 40)
                    layoutParams.setMargins(5, 5, 5, 5)

                    // Only video reward ads get indicators; other types leave the cleared
                    // container visible but empty.
                    if (campaign.ad.type == AdType.VIDEO_REWARD.value) {

                        // For frequency 2 and maxFrequency 5, this adds 2 viewed-style dots, and
                        // the next loop adds 3 plain ones. A frequency of 0 gives the empty range
                        // 1..0, so no views are added.
                        for (i in 1..campaign.ad.frequency) {
                            val drawable = mContext.getDrawable(R.drawable.shape_mediation_count_viewed)
                            val textView = TextView(mContext)
                            textView.background = drawable
                            mMediationContainer.addView(textView, layoutParams)
                        }

                        // If frequency reaches or exceeds maxFrequency, this range is empty and
                        // only viewed-style dots show.
                        for (i in 1..(campaign.ad.maxFrequency - campaign.ad.frequency)) {
                            val drawable = mContext.getDrawable(R.drawable.shape_mediation_count)
                            val textView = TextView(mContext)
                            textView.background = drawable
                            mMediationContainer.addView(textView, layoutParams)
                        }

                    }

                }
            }

            // On error, the progress bar stays visible and a toast names the campaign.
            Picasso.with(itemView.context).load(campaign.imageURL).into(mImageView, object : Callback {
                override fun onSuccess() {
                    mLoadingProgressBar.visibility = View.GONE
                    mImageView.visibility = View.VISIBLE
                }

                override fun onError() {
                    Toast.makeText(itemView.context, String.format("Falha ao buscar a imagem: %s", campaign.name), Toast.LENGTH_SHORT).show()
                }
            })

            // The adapter always passes its non-null listener, so this check only matters for
            // other callers of bind.
            if (listener != null)
                itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        listener.onItemClick(campaign)
                    }
                })

        }

    }

    interface OnItemClickListener {
        fun onItemClick(campaignOnline: Campaign)
    }

}
