package com.talvirex.mobile.sharedlib;

import android.content.Context;

/**
 * SDK manager for initial context used internal
 *
 */
public class TalvirexMobileManager {
    private static TalvirexMobileManager mTalvirexMobileManager = null;
    private Context mContext;

    private TalvirexMobileManager() {
    }

    public static TalvirexMobileManager getInstance() {
        if (mTalvirexMobileManager == null) {
            mTalvirexMobileManager = new TalvirexMobileManager();
        }
        return mTalvirexMobileManager;
    }

    /**
     * Must be called before TalvirexMobilePreference.getInstance(), which reads this context once,
     * on its first call, to open its preferences.
     */
    public void initContext(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }


}
