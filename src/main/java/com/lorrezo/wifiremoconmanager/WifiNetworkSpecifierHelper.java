package com.lorrezo.wifiremoconmanager;

import android.net.wifi.WifiNetworkSpecifier;

public abstract class WifiNetworkSpecifierHelper {

    /**
     * Creates a {@link WifiNetworkSpecifier.Builder} builder instance.
     *
     * @return Builder
     */
    public static WifiNetworkSpecifier.Builder create() {
        return new WifiNetworkSpecifier.Builder();
    }

}
