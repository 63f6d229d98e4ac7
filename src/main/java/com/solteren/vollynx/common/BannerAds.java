/*
 * Static banner-ad hooks matching the activity lifecycle; each method body is empty, so calls
 * change no state.
 */
package com.solteren.vollynx.common;

import android.content.Context;
import android.widget.FrameLayout;

public class BannerAds {
    public static void loadBanner(Context context, FrameLayout layout, String adId){
    }

    public static void onPause(){
    }

    public static void onResume(){
    }

    public static void onDestroy(){
    }
}
