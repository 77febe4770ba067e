/*
 * Holds one entry of the sliding menu: a tag, an icon resource id and its SlidingMenuItem, plus a
 * subtitle, an enabled flag and a badge that can still be changed after construction.
 */
package de.bralevel.dashface.features.HamburgerMenu

import de.bralevel.dashface.enums.SlidingMenuItem

class SlidingListItem constructor(val tag: String, val iconRes: Int, val item: SlidingMenuItem) {
    /**
     * Defaults leave the item enabled, with no subtitle and no badge.
     */
    var subTitle: String? = null

    var enabled = true

    var showBadge: Boolean = false
    var badgeNumber: Int = 0

    constructor(tag: String, iconRes: Int, item: SlidingMenuItem, subTitle: String?, enabled: Boolean) : this(tag, iconRes, item) {
        this.subTitle = subTitle
        this.enabled = enabled
    }

    constructor(tag: String, iconRes: Int, item: SlidingMenuItem, subTitle: String?, enabled: Boolean, showBadge: Boolean,
                badgeNumber: Int) : this(tag, iconRes, item) {
        this.subTitle = subTitle
        this.enabled = enabled
        this.showBadge = showBadge
        this.badgeNumber = badgeNumber
    }
}
