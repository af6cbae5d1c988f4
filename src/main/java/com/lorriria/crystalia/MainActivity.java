/*
 * Hosts the Cocos2d-x game and wires its native code to Android services. onCreate sets up the
 * Google service, IAP and ads singletons and registers this activity with AndroidNDKHelper. The
 * public methods taking one JSONObject then serve as handlers for messages from the native side:
 * each reads its fields and forwards to a controller, and quietly drops messages with missing or
 * wrongly typed fields. Lifecycle callbacks go to the same singletons, and onActivityResult gives
 * the billing helper first claim on results. The GL view is created with a stencil buffer and kept
 * in immersive full-screen mode.
 */
package com.lorriria.crystalia;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.easyndk.classes.AndroidNDKHelper;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Cocos2dxActivity{

    static {
        // Loaded in the static initializer, in this order, before any other code of the class
        // runs.
        System.loadLibrary( "compiler_rt_shared");
        System.loadLibrary( "c++_shared");
    }

    private Cocos2dxGLSurfaceView m_GlSurfaceView;

    public static final int RATE_APP_REQ_CODE = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init
        GoogleServiceController.getInstance().setup(this);
        // Sign-in starts right after setup, which prepares the controller it uses.
        GoogleServiceController.getInstance().signInOnStart();

        // init helper
        AndroidNDKHelper.SetNDKReceiver(this);

        // IAP Controller setup
        IAPController.getInstance().setup(this);

        // ads controller
        AdsController.getInstance().setup(this);

        // create session
        AdsController.getInstance().createChartboostSession();
        AdsController.getInstance().createRevMobSession();
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleServiceController.getInstance().onStart();
    }

    @Override
    protected void onStop() {
        // The controllers are stopped before super.onStop, the reverse of onStart, where super
        // runs first.
        GoogleServiceController.getInstance().onStop();
        AdsController.getInstance().onStop();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // resume banner
        AdsController.getInstance().onResume();
    }

    @Override
    public void onPause () {
        // pause
        AdsController.getInstance().onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        AdsController.getInstance().onDestroy();
        IAPController.getInstance().onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // check if its chartboost
        if (AdsController.getInstance().isBackPressedFromChartboost()){
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Let iap helper
        if (IAPController.getInstance().resultFromIAPActivity(requestCode, resultCode, data)) {
            IAPController.getInstance().log("onActivityResult handled by IABUtil.");
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
            GoogleServiceController.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        m_GlSurfaceView = new Cocos2dxGLSurfaceView(this);
        // create stencil buffer
        m_GlSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        hideSystemUI();
        return m_GlSurfaceView;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied whenever the window regains focus, so the bars hidden by hideSystemUI are
        // hidden again after dialogs or app switches.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    private void hideSystemUI() {
        // The immersive sticky flag needs API 19, so older devices keep the default system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            m_GlSurfaceView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Runs hideSystemUI after delay milliseconds, on the looper of the thread that creates the
     * Handler.
     */
    private void executeHideWithDelay(long delay){
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideSystemUI();
            }
        }, delay);
    }

    /*********************************************************************
     * MESSAGE HANDLING
     *********************************************************************/

    public void rate(JSONObject message) {
        rateApp();
    }

    public void moreGames(JSONObject message){
        // show more apps
        AdsController.getInstance().showMoreApps();
    }

    /*********************************************************************
     * Open URL
     *********************************************************************/

    public void openURL(JSONObject message) {
        try {
            String url = message.getString("url");

            // add http
            if (!url.startsWith("http://") && !url.startsWith("https://"))
                url = "http://" + url;

            //Open
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        }
        catch (JSONException e) {
        } catch (ActivityNotFoundException e) {
        }
    }

    public void openGame(JSONObject message) {
        try {
            String packageName = message.getString("packageName");

            // Tries the Play Store app first through its market scheme.
            Intent storeIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName));
            startActivity(storeIntent);
        }
        catch (JSONException e){
            // nothing
        }
        catch (ActivityNotFoundException e) {
            // Reached only after the first getString succeeded, so reading the field again here
            // succeeds too; the web store page is the fallback.
            try {
                String packageName = message.getString("packageName");

                Intent storeIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
                startActivity(storeIntent);
            }
            catch (JSONException e2){
                // nothing
            }
        }
    }

    /*********************************************************************
     * ADS CONTROLLER
     *********************************************************************/

    public void initAdsController(JSONObject message){
        // Calls setup again on the same singleton that onCreate already set up.
        AdsController.getInstance().setup(this);
    }

    public void enableAds(JSONObject message){
        try {
            boolean enable = message.getBoolean("enable");
            AdsController.getInstance().enableAds(enable);
        }
        catch (JSONException e){
            // nothing
        }
    }

    // chartboost
    public void startChartboostSession(JSONObject message){
        AdsController.getInstance().startChartboostSession();
    }

    public void showInterstitial(JSONObject message){
        try {
            int interstitialAds = message.getInt("interstitialAds");
            AdsController.getInstance().showInterstitial(interstitialAds);
        }
        catch (JSONException e){
            // nothing
        }
    }

    // revmob
    public void startRevMobSession(JSONObject message){
        AdsController.getInstance().startRevMobSession();
    }

    // banner
    public void loadAllBannerAds(JSONObject message){
        AdsController.getInstance().loadAllBannerAds();
    }

    public void loadBannerAds(JSONObject message) {
        try {
            int bannerAds = message.getInt("bannerAds");
            AdsController.getInstance().loadBannerAds(bannerAds);
        }
        catch (JSONException e){
            // nothing
        }
    }

    public void openBanner(JSONObject message){
        try {
            int bannerAds = message.getInt("bannerAds");
            AdsController.getInstance().openBanner(bannerAds);
        }
        catch (JSONException e){
            // nothing
        }
    }

    /*********************************************************************
     * IAP CONTROLLER
     *********************************************************************/

    public void initIAPControllerWithProductIdentifiers(JSONObject message){
        try {
            JSONArray array = message.getJSONArray("identifiers");
            // Identifiers are appended in order; a bad element stops the loop but keeps the
            // earlier ones, and sending the same list twice duplicates every entry.
            for (int i = 0; i < array.length(); ++i) {
                IAPController.getInstance().addSKUIdentifiers(array.getString(i));
            }
        }
        catch (JSONException e){
            // nothing
        }
    }

    public void updateMultiplicatorStatus(JSONObject message){
        try {
            // A missing key leaves the cached multiplicator flag unchanged.
            boolean status = message.getBoolean("tIAPMultiplicatorDuplicator");
            IAPController.getInstance().setMultiplicatorStatus(status);
        }
        catch (JSONException e){
            // nothing
        }
    }

    public void consumePastPurchase(JSONObject message){
        IAPController.getInstance().consumePastPurchase();
    }

    public void requestProducts(JSONObject message){
        // request products
        IAPController.getInstance().requestProducts();
    }

    public void buyProduct(JSONObject message){
        try {
            // Without an identifier no purchase starts and no failure message is sent.
            String identifier = message.getString("identifier");
            IAPController.getInstance().buyProduct(identifier);
        }
        catch (JSONException e){
            // nothing
        }
    }

    public void restoreCompletedTransactions(JSONObject message){
        // Restore only concerns the multiplicator, the one product restorePurchase checks.
        IAPController.getInstance().restorePurchase();
    }

    /*********************************************************************
     * GOOGLE CONTROLLER
     *********************************************************************/

    public void sendHighscore(JSONObject message){
        try {
            int value = message.getInt("value");
            GoogleServiceController.getInstance().submitToLeaderboardHighscore(value);
        }
        catch (JSONException e){
            // nothing
        }
    }

    public void leaderboard(JSONObject message){
        GoogleServiceController.getInstance().showLeaderboardHighscore();
    }

    /*********************************************************************
     * HELPER
     *********************************************************************/

    // RATE
    protected void rateApp() {
        try {
            // Same store-app-then-web fallback as openGame, but for this app's own package, and
            // started for a result with RATE_APP_REQ_CODE.
            startActivityForResult(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getPackageName()))
                    , RATE_APP_REQ_CODE);
        }
        catch (ActivityNotFoundException e) {
            startActivityForResult(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()))
                    , RATE_APP_REQ_CODE);
        }
    }
}
