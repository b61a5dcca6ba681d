/*
 * Hosts the game screen: it wires up the game view, the touch overlay and a back button, and shows
 * a banner plus an interstitial ad. The interstitial sits between a reset request and the actual
 * reset. resetButtonClick shows it when it is loaded, and closing it stops the game timer and sets
 * adAppeared so that onResume resets without also calling stopGame. onResume and onStop pair up to
 * start the game timer and remove its callbacks.
 */
package net.prirozo.smurfrescue;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends AppCompatActivity {
    ImageView backButton;
    InterstitialAd mInterstitialAd;

    View activityMainView;
    RelativeLayout mainActivityLayout;

    int mainActivityLayoutHeight, mainActivityLayoutWidth;

    boolean firstRun;
    int mainActivityHeight, mainActivityWidth;
    /**
     * Read by GameTransparency to size itself; adHeight is filled in on window focus change.
     */
    public int gameSpaceHeight, gameSpaceWidth;
    public int adHeight;
    TextView textView;
    public GameSpaceView gameSpaceView;
    GameTransparency gameTransparency;
    boolean sold;

    boolean hasBeenSet = false;
    /**
     * Set when the interstitial closes and consumed once by the next onResume.
     */
    boolean adAppeared = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any layout so that Tools.dipToPixel has the screen density.
        Tools.init(this);

        sold=false;

        setContentView(R.layout.activity_main);


        if (!sold) {
            // Create an ad.
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Loads the next interstitial at once so that a later reset can show one
                    // again.
                    MainActivity.this.requestNewInterstitial();
                    MainActivity.this.gameSpaceView.gameTimerHandler.removeCallbacks(MainActivity.this.gameSpaceView.gameTimerRunnable);
                    backButton.setVisibility(View.VISIBLE);
                    adAppeared=true;
                }
            });

            // Create ad request.
            requestNewInterstitial();
        }

        mainActivityLayout = findViewById(R.id.activity_main_layout);

        gameSpaceView = findViewById(R.id.gamespace);
        gameTransparency = findViewById(R.id.gameTransparency);
        backButton= findViewById(R.id.back_button);

        firstRun = true;
        if (!sold) {
            AdView mAdView = findViewById(R.id.adView);
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            if (adRequest != null) {
                mAdView.loadAd(adRequest);
            }
        }

    }

    private void requestNewInterstitial() {
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public void resetButtonClick(){
        // Without a loaded ad the reset happens here; with one, the game is reset only by the
        // onResume that runs when the activity comes back.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            gameSpaceView.resetGame();
            backButton.setVisibility(View.VISIBLE);
        }

    }

    public void backButtonClick(View view){
        hideBackButton();
        gameSpaceView.stopGame();
    }
    public void hideBackButton(){

        backButton.setVisibility(View.GONE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The height is 0 before layout. It is read on focus change, and the overlay is laid out
        // again, so it gets the measured banner height.
        adHeight = findViewById(R.id.adView).getHeight();
        gameTransparency.requestLayout();

    }
    @Override
    protected void onResume(){
        super.onResume();
        // The game is reset on every resume; stopGame is skipped just once, right after an
        // interstitial closed.
        gameSpaceView.resetGame();
        if(adAppeared==true){
            adAppeared=false;
        }else{
            gameSpaceView.stopGame();
        }
        gameSpaceView.startTimer();
    }
    @Override
    protected void onStop(){
        // Removed before stopping so the timer cannot fire in the background; onResume starts it
        // again.
        gameSpaceView.gameTimerHandler.removeCallbacks(gameSpaceView.gameTimerRunnable);
        super.onStop();

    }

}
