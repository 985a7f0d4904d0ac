/*
 * A waterfall loader: fetch sorts the ads by level and asks them one at a time, moving on only
 * after a failed answer. A round counter stamps each attempt, so late answers and scheduled
 * retries from an older round are ignored. pause holds back only the retry, which is saved for
 * resume.
 */
package com.lormeren.smartads.adloader.impl.regularAdLoader

import com.lormeren.smartads.adloader.AdLoader
import com.lormeren.smartads.adloader.AdLoaderListener
import com.lormeren.smartads.common.info
import com.lormeren.smartads.common.runDelayed
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.log.DefaultLogger
import com.lormeren.smartads.networkAd.NetworkAd

/**
 * Asks the network ads in level order; the first that loads goes to the listener. When all fail,
 * a new round starts after intervalInSec.
 */
class RegularAdLoader(
    private val noCappingNetworkAds: List<NetworkAd>,
    private val intervalInSec: Int,
    private val isGlobalTag: Boolean,
    private val adLoaderListener: AdLoaderListener,
    adTypeModel: AdTypeModel
) : AdLoader {
    private val logger = DefaultLogger(this::class.java.simpleName, adTypeModel.logValue)
    /**
     * Each fetch and destroy starts a new round, so answers of an earlier round are dropped.
     */
    private var round = 0
    private var paused = false
    private var retryWhenResumed = false

    override fun fetch() {
        // Each fetch bumps the round, so a fetch during a running round or a pending retry
        // replaces it.
        loadFrom(noCappingNetworkAds.sortedBy { it.level }, 0, ++round)
    }

    private fun loadFrom(networkAds: List<NetworkAd>, index: Int, current: Int) {
        // Running past the last ad, or starting with an empty list, ends the round as failed.
        val networkAd = networkAds.getOrNull(index) ?: return onFailedToLoadAllTags(current)
        logger.verbose("Loading ${networkAd.info()}")
        networkAd.load { loaded ->
            if (current != round) return@load
            if (loaded) {
                logger.verbose("Loaded ${networkAd.info()}")
                adLoaderListener.onAdLoaded(networkAd,
                    if (isGlobalTag) AdLoaderListener.LoadMethod.GLOBAL_TAG else AdLoaderListener.LoadMethod.REGULAR)
            } else {
                loadFrom(networkAds, index + 1, current)
            }
        }
    }

    private fun onFailedToLoadAllTags(current: Int) {
        logger.debug("All tags failed, retrying in $intervalInSec seconds")
        adLoaderListener.onFailedToLoadAllTags()
        runDelayed({
            // Example: with intervalInSec 30 the check runs after 30000 ms. If the loader is
            // paused then, the retry waits for resume instead of running.
            if (current == round) {
                if (paused) retryWhenResumed = true else fetch()
            }
        }, intervalInSec * 1000L)
    }

    override fun pause() {
        paused = true
    }

    override fun resume() {
        paused = false
        if (retryWhenResumed) {
            retryWhenResumed = false
            fetch()
        }
    }

    override fun destroy() {
        round++
    }
}
