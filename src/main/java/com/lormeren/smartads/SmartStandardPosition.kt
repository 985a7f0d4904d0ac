/*
 * Which screen edge holds the banner, and the unit of its left offset.
 */
package com.lormeren.smartads

enum class SmartStandardPosition {
    TOP, BOTTOM;

    enum class OffsetUnit { PX, DP }
}
