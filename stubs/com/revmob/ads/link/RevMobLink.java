// Stand-in for the RevMob ad SDK's link ad (see RevMob.java): open() views the ad's link.
package com.revmob.ads.link;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.revmob.RevMobAdsListener;

public class RevMobLink {
    private final Activity activity;
    private final String link;
    private final RevMobAdsListener listener;

    public RevMobLink(Activity activity, String link, RevMobAdsListener listener) {
        this.activity = activity;
        this.link = link;
        this.listener = listener;
    }

    public void open() {
        if (link == null) return;
        Log.i("RevMob", "link ad opened: " + link);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        listener.onRevMobAdClicked();
    }
}
