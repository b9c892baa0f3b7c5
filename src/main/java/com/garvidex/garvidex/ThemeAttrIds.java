package com.garvidex.garvidex;

import com.garvidex.garvidex.free.R;

/**
 * Attribute ids that custom views read from their layout tags.
 */
public final class ThemeAttrIds {

    /**
     * CustomSwitchButton's attributes, by index: 0 checked, 1 locked in free, 2 summary, 3 title,
     * 4 beta, 5 new icon, 6 show switch. obtainStyledAttributes needs them in ascending id order,
     * which is the order res/values/attrs.xml declares them in.
     */
    public static final int[] colorAttrs = {
            R.attr.csb_checked,
            R.attr.csb_lockedInFree,
            R.attr.csb_summary,
            R.attr.csb_title,
            R.attr.csb_beta,
            R.attr.csb_showNewIcon,
            R.attr.csb_showSwitch
    };

    private ThemeAttrIds() {
    }
}
