package com.valbetor.zwsdproWxTipTip_3;

public final class BuildConfig {

    /**
     * wether app is debuggable
     */
    public static final boolean DEBUG = true;
}
