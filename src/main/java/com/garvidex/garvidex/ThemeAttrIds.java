package com.garvidex.garvidex;

import com.garvidex.garvidex.free.R;

/**
 * Attribute ids that custom views read from their layout tags.
 */
public final class ThemeAttrIds {

    /**
     * CustomSwitchButton's attributes, by index: 0 checked, 1 locked in free, 2 summary, 3 title,
     * 4 beta, 5 new icon, 6 show switch (the styleable that res/values/attrs.xml declares).
     */
    public static final int[] colorAttrs = R.styleable.CustomSwitchButton;

    private ThemeAttrIds() {
    }
}
