/*
 * Holds at most one banner view. present swaps in a new ad, and show attaches it to the activity
 * only while enabled, then fires onAdStartPresentation and arms the refresh timer. The timer is a
 * counter token: each start or stop bumps it, and a delayed callback fires
 * onAdPresentationTimeFinish only if its token is still current. Viewer callbacks are forwarded
 * with the ad's placement.
 */
package com.lormeren.smartads.adtype.standard.presenter

import android.app.Activity
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.lormeren.smartads.SmartStandardPosition
import com.lormeren.smartads.common.runDelayed
import com.lormeren.smartads.networkAd.NetworkAdViewerListener
import com.lormeren.smartads.networkAd.StandardNetworkAd

/**
 * Shows the banner in its activity while enabled, and ends each presentation after
 * bannerRefreshIntervalInSec.
 */
class StandardPresenter(
    var activity: Activity?,
    private val bannerRefreshIntervalInSec: Int,
    private val listener: StandardPresenterListener
) : NetworkAdViewerListener {

    interface StandardPresenterListener {
        fun onAdStartPresentation(networkAd: StandardNetworkAd, placement: String)
        fun onAdLeaveApplication(networkAd: StandardNetworkAd, placement: String)
        fun onAdPresentationClose(networkAd: StandardNetworkAd, placement: String)
        fun onAdPresentationTimeFinish()
        fun onAdPresentationClick(networkAd: StandardNetworkAd, placement: String)
        fun trackAdRevenue(revenue: Double?, networkName: String?, adUnitId: String?, placement: String?)
    }

    private var networkAd: StandardNetworkAd? = null
    private var placement = ""
    private var enabled = false
    private var position = SmartStandardPosition.BOTTOM
    private var leftOffset = 0
    private var offsetUnit = SmartStandardPosition.OffsetUnit.PX
    /**
     * Each start or stop of the refresh timer makes the one before it stale.
     */
    private var timer = 0

    fun present(networkAd: StandardNetworkAd, placement: String) {
        // The previous ad's view is detached first, so the old banner does not stay on screen
        // beside the new one.
        this.networkAd?.let { removeView(it) }
        this.networkAd = networkAd
        this.placement = placement
        show()
    }

    private fun show() {
        val networkAd = networkAd ?: return
        val activity = activity ?: return
        // Returns early while disabled, so a presented ad waits for enable. It also returns when
        // the view already has a parent, so a repeat call neither adds the view twice nor restarts
        // the timer.
        if (!enabled || networkAd.adView.parent != null) return
        activity.addContentView(networkAd.adView, layoutParams(activity))
        listener.onAdStartPresentation(networkAd, placement)
        startTimer()
    }

    private fun layoutParams(activity: Activity): FrameLayout.LayoutParams {
        val metrics = activity.resources.displayMetrics
        // Converts dp to pixels using the screen density and truncates the result: at density
        // 2.75, 50 dp is 137.5 px and becomes 137.
        val dp = { value: Int -> TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), metrics).toInt() }
        val gravity = if (position == SmartStandardPosition.TOP) Gravity.TOP else Gravity.BOTTOM
        // A fixed 320×50 dp box at the chosen edge, aligned to the start. At density 2 it is
        // 640×100 px.
        return FrameLayout.LayoutParams(dp(320), dp(50), gravity or Gravity.START).apply {
            // A DP offset is converted and a PX offset is used as is: 10 DP at density 2 gives a
            // 20 px margin.
            leftMargin = if (offsetUnit == SmartStandardPosition.OffsetUnit.DP) dp(leftOffset) else leftOffset
        }
    }

    private fun relayout() {
        val adView = networkAd?.adView ?: return
        val activity = activity ?: return
        // A detached view picks up the new position the next time show builds its layout.
        if (adView.parent != null) adView.layoutParams = layoutParams(activity)
    }

    private fun removeView(networkAd: StandardNetworkAd) {
        (networkAd.adView.parent as? ViewGroup)?.removeView(networkAd.adView)
    }

    private fun startTimer() {
        val current = ++timer
        // Example: a start sets the token to 1 and a pause bumps it to 2. When the delay ends, the
        // callback sees 1 ≠ 2 and does nothing.
        runDelayed({ if (current == timer) listener.onAdPresentationTimeFinish() }, bannerRefreshIntervalInSec * 1000L)
    }

    private fun stopTimer() {
        timer++
    }

    fun enable() {
        enabled = true
        show()
    }

    fun disable() {
        enabled = false
        stopTimer()
        // The ad is kept, so enable attaches the same view again.
        networkAd?.let { removeView(it) }
    }

    fun pause() = stopTimer()

    fun resume() {
        // Resuming restarts a full interval, not the time that was left, and only for a banner
        // that is enabled and attached.
        if (enabled && networkAd?.adView?.parent != null) startTimer()
    }

    fun destroy() {
        disable()
        // After destroy, enable has no ad to show until present is called again.
        networkAd = null
    }

    fun setPosition(position: SmartStandardPosition) {
        this.position = position
        relayout()
    }

    fun setOffset(leftOffset: Int, offsetUnit: SmartStandardPosition.OffsetUnit) {
        this.leftOffset = leftOffset
        this.offsetUnit = offsetUnit
        relayout()
    }

    override fun onAdClicked(networkAd: StandardNetworkAd) = listener.onAdPresentationClick(networkAd, placement)

    override fun onAdLeftApplication(networkAd: StandardNetworkAd) = listener.onAdLeaveApplication(networkAd, placement)

    override fun onAdClosed(networkAd: StandardNetworkAd) = listener.onAdPresentationClose(networkAd, placement)

    override fun onAdRevenuePaid(revenue: Double?, networkName: String?, adUnitId: String?) =
        listener.trackAdRevenue(revenue, networkName, adUnitId, placement)
}
