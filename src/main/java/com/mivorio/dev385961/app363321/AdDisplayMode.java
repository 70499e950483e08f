package com.mivorio.dev385961.app363321;

/**
 * Who shows an interstitial once it is ready.
 */
public enum AdDisplayMode {
    HANDLED_BY_SUBCLASS
}
