/*
 * Runs a multi-player score-counter screen. The board is a grid, or a scrolling list, of up to
 * sixteen player cells, each with a name, a counter and four step buttons. A navigation drawer
 * holds the settings and the action bar holds tools for dice, starting player, sorting and
 * applying pending changes. Some state lives only in drawer item titles: the text two characters
 * after the first colon in the max-value, dice-size, dice-quantity and turn-change titles is
 * parsed back by createGrid, saveGrid, order, rollDice and the button handler, while other
 * settings sit in the actualGridSize and Language preferences. createGrid rebuilds the board empty
 * and openGrid fills it, and saveGrid writes the cells either to the LastSave or NewGrid
 * preference files or, for any other name, to a new row of the save_list SQLite table. onPause
 * saves to LastSave and onCreate reopens it, while resizing and toggling max mode run
 * saveGrid("NewGrid"), createGrid and openGrid("NewGrid") in that order.
 */
package com.belvarix.counters;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.provider.BaseColumns;
import android.text.InputType;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.crash.FirebaseCrash;

import io.fabric.sdk.android.Fabric;

import java.util.Arrays;
import java.util.Locale;

import static android.support.constraint.ConstraintSet.BOTTOM;
import static android.support.constraint.ConstraintSet.LEFT;
import static android.support.constraint.ConstraintSet.RIGHT;
import static android.support.constraint.ConstraintSet.TOP;

/**
 * The activity also receives drawer selections through onNavigationItemSelected, which onCreate
 * registers on the NavigationView.
 */
public class Options extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * When true, onCreate turns crash collection off, skips starting Crashlytics and gives both
     * ads the ad unit ids from the testing branch; it is initialised to false and read only in
     * onCreate.
     */
    public boolean mTesting = false;
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    /**
     * Counts interstitial load failures in a row. onAdFailedToLoad retries while fail is at most
     * 3, so a run of failures gives four retries (fail goes 0 to 4) and then stops. A successful
     * load, a closed ad or a showFullScreenAd call without a loaded ad sets it back to 0.
     */
    public int fail;
    /**
     * The last five deltas that apply folded into each counter, one row per player slot (row i-1
     * for player i), with sixteen rows for the largest board. apply shifts a row one place left
     * and writes the newest delta at index 4, so index 0 is the oldest. It is held only in memory
     * and starts as all "+0" each time the activity is created.
     */
    public String[][] log = {{"+0", "+0", "+0", "+0", "+0"},
                                {"+0", "+0", "+0", "+0", "+0"},
                                {"+0", "+0", "+0", "+0", "+0"},
                                {"+0", "+0", "+0", "+0", "+0"},
                                {"+0", "+0", "+0", "+0", "+0"},
                                {"+0", "+0", "+0", "+0", "+0",},
                                {"+0", "+0", "+0", "+0", "+0"},
                                {"+0", "+0", "+0", "+0", "+0"},
                                {"+0", "+0", "+0", "+0", "+0"},
                                {"+0", "+0", "+0", "+0", "+0"},
                                {"+0", "+0", "+0", "+0", "+0"},
                                {"+0", "+0", "+0", "+0", "+0"},
                                {"+0", "+0", "+0", "+0", "+0"},
                                {"+0", "+0", "+0", "+0", "+0"},
                                {"+0", "+0", "+0", "+0", "+0"},
                                {"+0", "+0", "+0", "+0", "+0"}};

    /**
     * Applies the stored language, starts crash reporting and ads, inflates the layout, labels the
     * drawer items from preferences and then rebuilds the board from the LastSave preferences.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The language code (default "en") is pushed into the base context's configuration before
        // setContentView, so the inflated layout and later getString calls use it. The lang drawer
        // entry changes the stored code and finishes the activity, so the change shows on the next
        // onCreate.
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("Language", MODE_PRIVATE);
        String lang = sharedPreferences.getString("lang", "en");
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        // Crash collection is switched by mTesting; Crashlytics is started only in the non-testing
        // branch.
        if(mTesting) {
            FirebaseCrash.setCrashCollectionEnabled(false);
        } else {
            FirebaseCrash.setCrashCollectionEnabled(true);
            Fabric.with(this, new Crashlytics());
        }

        // Mobile Ads is initialised before either ad object loads.
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        // Each onCreate gives the interstitial a fresh retry budget.
        fail = 0;
        // Banner
        mAdView = new AdView(this);

        // The banner takes its id from the BannerID resource, so createGrid has a fixed id to
        // anchor ConstraintSet connections to; getIdentifier returns 0 when no such resource
        // exists.
        mAdView.setId(getResources().getIdentifier("BannerID", "id", getPackageName()));
        // SMART_BANNER fits the banner's width to the screen, which is why createGrid can pin it
        // to the left, right and bottom of the grid layout.
        mAdView.setAdSize(AdSize.SMART_BANNER);

        // Interstitial
        mInterstitialAd = new InterstitialAd(this);

        // The two branches only choose which pair of ad unit ids the banner and the interstitial
        // use.
        if(mTesting) {
            mAdView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");
            mInterstitialAd.setAdUnitId("ca-app-pub-3940256099942544/1033173712");
        } else {
            mAdView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        }

        // The banner listener has empty callbacks, so a failed banner load is not retried here.
        mAdView.setAdListener(mBannerListener);
        mAdView.loadAd(new AdRequest.Builder().build());

        // The interstitial is requested now so showFullScreenAd can usually show it at once; its
        // listener then keeps one loaded.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        mInterstitialAd.setAdListener(mInterstitialAdListener);

        setContentView(R.layout.activity_options);

        // actualGridSize holds the live board settings: rows, columns, mode, maxValue, increment,
        // ShowBanner, screenON, DQ, forEach, sort and turnChanges.
        SharedPreferences sharedPreferences1 = getApplicationContext().getSharedPreferences("actualGridSize", MODE_PRIVATE);

        // The keep-screen-on flag defaults to true. The screenON drawer entry stores the new value
        // and finishes the activity, so the flag is applied here on the next launch.
        if(sharedPreferences1.getBoolean("screenON", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the drawer to the toolbar's navigation button; its onDrawerOpened only
        // calls the superclass.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        drawer.setDrawerListener(toggle);

        // syncState makes the toolbar indicator match the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

        navigationView.setNavigationItemSelectedListener(this);

        // Drawer titles are a label followed by the current value. Handlers later read the value
        // back as the text starting two characters after the first colon, so a label whose value
        // is parsed must end so that the value lands there.
        String screenON;
        if (sharedPreferences1.getBoolean("screenON", true)) {
            screenON = getString(R.string.True);
        } else {
            screenON = getString(R.string.False);
        }

        // The screen-on title only shows the stored setting; the screenON case of
        // onNavigationItemSelected works from the preference, not from this text.
        navigationView.getMenu().findItem(R.id.screenON).setTitle(getString(R.string.Keep) + screenON);

        String ad;
        if (sharedPreferences1.getBoolean("ShowBanner", true)) {
            // While the banner is shown the entry offers to disable it, otherwise to enable it;
            // the Disable case updates the title the same way after toggling.
            ad = getString(R.string.DisAd);
        } else {
            ad = getString(R.string.EnAdB);
        }

        navigationView.getMenu().findItem(R.id.Disable).setTitle(ad);

        // The raw language code is shown, e.g. "en" or "es".
        navigationView.getMenu().findItem(R.id.lang).setTitle(getString(R.string.lang) + lang);


        // rollDice parses the quantity from this title, starting two characters after its first
        // colon, so label plus space must put the number right there; the default quantity is "1".
        navigationView.getMenu().findItem(R.id.diceQ).setTitle(getString(R.string.DQ) + " " + sharedPreferences1.getString("DQ", "1"));

        String forEach;
        // forEach defaults to false: rollDice then rolls once for the whole table instead of once
        // per player.
        if (sharedPreferences1.getBoolean("forEach", false)) {
            forEach = getString(R.string.True);
        } else {
            forEach = getString(R.string.False);
        }

        navigationView.getMenu().findItem(R.id.forEach).setTitle(getString(R.string.for_each) + " " +  forEach);

        String sort;
        // sort defaults to true, shown as ascending; order reverses its result when the preference
        // is false.
        if (sharedPreferences1.getBoolean("sort", true)) {
            sort = getString(R.string.sortAS);
        } else {
            sort = getString(R.string.sortDS);
        }

        navigationView.getMenu().findItem(R.id.sort).setTitle(getString(R.string.sort) + " " + sort);

        String turn;
        // Turn-change mode defaults to on; the button handler checks this title, not the
        // preference, to choose how a press is applied.
        if (sharedPreferences1.getBoolean("turnChanges", true)) {
            turn = getString(R.string.True);
        } else {
            turn = getString(R.string.False);
        }

        navigationView.getMenu().findItem(R.id.turnChanges).setTitle(getString(R.string.turn_changes) + " " + turn);

        // openGrid sets the max-value, dice-size and mode titles, which were not set above, and
        // builds the board through createGrid. On a first run with no LastSave keys the board is
        // 3x2 in Grid mode with default names, zero counters, max off and the R.string.DS20 dice
        // title.
        openGrid("LastSave", 0);
    }

    /**
     * Every banner callback is empty.
     */
    AdListener mBannerListener = new AdListener() {
        @Override
        public void onAdLoaded() {
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
        }

        @Override
        public void onAdOpened() {
        }

        @Override
        public void onAdLeftApplication() {
        }

        @Override
        public void onAdClosed() {
        }
    };

    /**
     * Keeps one interstitial loaded: a load success resets fail, a failure retries while fail is
     * at most 3, and closing a shown ad requests the next one.
     */
    AdListener mInterstitialAdListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            Log.i("Ads", "onAdLoaded");
            // A successful load resets the failure count, so a later run of failures gets its full
            // number of retries.
            fail = 0;
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            Log.i("Ads", "onAdFailedToLoad");
            // Checked before incrementing, so the retries happen at fail values 0 through 3 and
            // the fifth failure in a row ends the loop.
            if(fail <= 3) {
                fail++;
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        }

        @Override
        public void onAdOpened() {
            Log.i("Ads", "onAdOpened");
        }

        @Override
        public void onAdLeftApplication() {
            Log.i("Ads", "onAdLeftApplication");
        }

        @Override
        public void onAdClosed() {
            Log.i("Ads", "onAdClosed");
            // After the user closes an ad, a new one is requested with a reset count so the next
            // showFullScreenAd call finds one ready.
            fail = 0;
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
    };

    /**
     * Resumes the banner's ad refreshing when the activity returns to the foreground.
     */
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onDestroy() {
        // The banner is destroyed before the activity's own teardown.
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Saving on every pause is what lets onCreate reopen the same board, including after the
        // finish() calls made by the screenON and lang entries.
        super.onPause();

        saveGrid("LastSave");

    }

    /**
     * Converts a size to pixels from the average of the measured horizontal and vertical dots per
     * inch, divided by 160, not from the display density. With xdpi and ydpi both 320, relation is
     * 640 / 320 = 2.0 and dp(4) = 8. When density is 4 but the measured average is below 560
     * (relation under 3.5), a fixed factor of 2.5 is used, so dp(4) = floor(10.0) = 10. Results
     * are floored, so at relation 1.9 dp(1) is 1.
     */
    public int dp(int value) {
        int aux = 0;
        double relation = ((getResources().getDisplayMetrics().ydpi + getResources().getDisplayMetrics().xdpi) / 320.0);
        aux = (int) Math.floor(value * relation);
        if(getResources().getDisplayMetrics().density == 4 && relation < 3.5) {
            aux = (int) Math.floor(value * 2.5);
        }
        return aux;
    }

    /**
     * Shows the interstitial when one has loaded. Otherwise it resets the failure count, starts
     * another load with a full retry budget and tells the user to try later.
     */
    public void showFullScreenAd() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            fail = 0;
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
            Toast.makeText(this, R.string.TryLater, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves rows, columns, mode and the max flag to actualGridSize, then discards the current
     * board and builds rows*columns empty player cells laid out with ConstraintSet. Cell views
     * take their ids from resources named PlayerViewN, NamePlayerN, CounterPlayerN and so on, so
     * every by-name lookup elsewhere depends on those resources existing for each player number in
     * use. Callers that want to keep names and counters call saveGrid before and openGrid after.
     */
    public void createGrid(String mode, int rows, int columns) {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("actualGridSize", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt("rows", rows);
        editor.putInt("columns", columns);
        editor.putString("mode", mode);

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        MenuItem maxValue = navigationView.getMenu().findItem(R.id.maxvalue);

        boolean maxMode;

        // The max flag comes from the maxvalue drawer title: the text two characters after its
        // first colon, compared with the literals "False" and "No". A title ending ": No" gives
        // false and any other ending gives true. The caller must set the title first; the maxvalue
        // handler and openGrid's LastSave and database branches do so before calling.
        if (maxValue.getTitle().toString().substring(maxValue.getTitle().toString().indexOf(":") + 2).equals("False") ||
                maxValue.getTitle().toString().substring(maxValue.getTitle().toString().indexOf(":") + 2).equals("No")) {
            maxMode = false;
        } else {
            maxMode = true;
        }

        editor.putBoolean("maxValue", maxMode);
        // commit writes synchronously, so openGrid("NewGrid") called right after this method reads
        // these rows, columns and maxValue values back.
        editor.commit();

        ConstraintLayout layout = new ConstraintLayout(this);
        NestedScrollView scroll = (NestedScrollView) findViewById(R.id.scrollView2);
        ConstraintLayout gridLayout = (ConstraintLayout) findViewById(R.id.gridView);

        // Both containers are emptied because the previous board may sit in either one; a
        // NestedScrollView takes a single direct child, so it must be empty before the new layout
        // goes in.
        scroll.removeAllViews();
        gridLayout.removeAllViews();

        // In Scroll mode a new layout becomes the scroll view's child; in Grid mode the existing
        // gridView layout is reused.
        if(mode.equals("Scroll")) {
            scroll.removeAllViews();
            scroll.addView(layout);
        } else {
            layout = gridLayout;
        }

        layout.removeAllViews();

        ConstraintSet constraintSet = new ConstraintSet();

        // A view can have only one parent, so the banner is detached from its current parent
        // before being added again.
        if(sharedPreferences.getBoolean("ShowBanner", true)) {
            if (mAdView.getParent() != null) {
                ((ViewGroup) mAdView.getParent()).removeAllViews();
            }
            // The banner is placed only in Grid mode, pinned to the bottom and both sides with
            // dp(4) margins; the last row is later anchored above it.
            if(!mode.equals("Scroll")) {
                layout.removeView(mAdView);
                layout.addView(mAdView);

                constraintSet.clone(layout);

                constraintSet.connect(mAdView.getId(), BOTTOM, ConstraintSet.PARENT_ID, BOTTOM, dp(4));
                constraintSet.connect(mAdView.getId(), LEFT, ConstraintSet.PARENT_ID, LEFT, dp(4));
                constraintSet.connect(mAdView.getId(), RIGHT, ConstraintSet.PARENT_ID, RIGHT, dp(4));

                constraintSet.applyTo(layout);
            }
        }

        // Cells are numbered from 1 in reading order. For 3 rows and 2 columns, cell 4 is not a
        // row start (4 % 2 == 0), so its left joins cell 3's right, its top goes below cell 2 and
        // its right edge meets the parent; only cells 5 and 6 pass i >= 2*(3-1)+1 = 5 and get a
        // bottom anchor.
        for (int i = 1; i <= rows*columns; i++) {
            int idDest = getResources().getIdentifier("PlayerView" + i, "id", getPackageName());
            // idFrom and idTop can name slots 0 or below for first-column and first-row cells;
            // they are used only in the branches where that neighbour exists.
            int idFrom = getResources().getIdentifier("PlayerView" + (i - 1), "id", getPackageName());
            int idTop = getResources().getIdentifier("PlayerView" + (i - columns), "id", getPackageName());

            // Each cell is its own ConstraintLayout so its contents can be laid out with a
            // separate ConstraintSet in createPlayerView.
            ConstraintLayout playerView = new ConstraintLayout(this);

            playerView.setId(idDest);

            String name = "" + i;

            createPlayerView(playerView, name, columns);

            layout.addView(playerView);

            // The set is cloned again after each addView because clone copies the constraints of
            // the children present at that moment, so the new cell can be connected while the
            // earlier cells keep theirs.
            constraintSet.clone(layout);

            // i % columns == 1 finds the first column (1, 3, 5 for two columns); with one column
            // every i % 1 is 0, hence the second test.
            if (i % columns == 1 || columns == 1) {
                constraintSet.connect(idDest, LEFT, ConstraintSet.PARENT_ID, LEFT);
            } else {
                // Linking both ways makes a horizontal chain, so the cells in a row share the
                // width through their weights of 1.
                constraintSet.connect(idDest, LEFT, idFrom, RIGHT);
                constraintSet.connect(idFrom, RIGHT, idDest, LEFT);
            }

            // First-row cells hang from the parent top with a dp(4) margin.
            if (i <= columns) {
                constraintSet.connect(idDest, TOP, ConstraintSet.PARENT_ID, TOP, dp(4));
            } else {
                // The two-way link builds a vertical chain per column; with the last row anchored
                // at the bottom and MATCH_CONSTRAINT heights, Grid mode rows share the height
                // equally.
                constraintSet.connect(idDest, TOP, idTop, BOTTOM, dp(4));
                constraintSet.connect(idTop, BOTTOM, idDest, TOP);
            }

            // The last cell of each row meets the parent's right edge, closing that row's chain.
            if (i % columns == 0) {
                constraintSet.connect(idDest, RIGHT, ConstraintSet.PARENT_ID, RIGHT);
            }

            // The bottom anchor closes each column's vertical chain: above the banner when it is
            // shown in Grid mode, otherwise at the parent bottom.
            if (i >= (columns * (rows - 1)) + 1) {
                if(sharedPreferences.getBoolean("ShowBanner", true) && !mode.equals("Scroll")) {
                    constraintSet.connect(idDest, BOTTOM, mAdView.getId(), TOP, dp(4));
                } else {
                    constraintSet.connect(idDest, BOTTOM, ConstraintSet.PARENT_ID, BOTTOM, dp(4));
                }
            }

            // Widths are set explicitly. For two columns on a 1080-pixel screen with dp(4) = 10,
            // each cell is (1080 - 10*1) / 2 = 535 pixels, and a single column is 1080 - 10 =
            // 1070.
            int screenWidth = getResources().getDisplayMetrics().widthPixels;

            if(columns == 1) {
                constraintSet.constrainWidth(idDest, screenWidth - dp(4));
            } else {
                constraintSet.constrainWidth(idDest, (screenWidth - dp(4) * (columns - 1))/columns);
            }

            // In Scroll mode each cell is dp(190) pixels tall, so 16 rows can run past the screen.
            if(mode.equals("Scroll")) {
                constraintSet.constrainHeight(idDest, dp(190));
            } else {
                // MATCH_CONSTRAINT makes the cell fill the space given by its constraints, shared by
                // vertical weight. Scroll mode uses a fixed height instead so the list can grow
                // past the screen.
                constraintSet.constrainHeight(idDest, ConstraintSet.MATCH_CONSTRAINT);
            }

            // Equal weights give every cell the same share of its row chain and of its column
            // chain.
            constraintSet.setHorizontalWeight(idDest, 1);
            constraintSet.setVerticalWeight(idDest, 1);

            constraintSet.applyTo(layout);
        }

        // In max mode each counter starts as "0/0", the "current/max" form that the button
        // handler, order, apply and the edit dialogs expect.
        if(maxMode) {
            for (int i = 1; i <= rows * columns; i++) {
                TextView counter = (TextView) findViewById(getResources().getIdentifier("CounterPlayer" + i, "id", getPackageName()));
                counter.setText("0/0");
            }
        }

        // createPlayerView labels the buttons ±1 and ±5; the stored increment relabels them, and
        // the button handler reads the amount from the label text.
        setIncrement(sharedPreferences.getInt("increment", 0));
    }

    /**
     * Fills one cell with a name label, a counter and four step buttons. Ids come from resources
     * built from the name suffix: "3" gives NamePlayer3, CounterPlayer3, ButtonMinus1Player3 and
     * so on, and the rest of the activity finds these views again by building the same names.
     */
    public void createPlayerView(ConstraintLayout layout, String name, int columns) {
        TextView playerName = new TextView(this);

        // Create its attributes
        playerName.setId(getResources().getIdentifier("NamePlayer" + name, "id", getPackageName()));
        playerName.setText(getString(R.string.Player) +  name);
        playerName.setTextSize(dp(10));
        playerName.setBackground(ContextCompat.getDrawable(this, R.drawable.player_name));
        playerName.setTypeface(Typeface.DEFAULT_BOLD);
        playerName.setPadding(dp(12), dp(8), dp(8), dp(8));
        playerName.setOnClickListener(editClicks);
        // The tag becomes the edit dialog's title, and editClicks and maxClicks compare it against
        // "Counter Value" to tell a name from a counter.
        playerName.setTag("Player Name");

        TextView counterPlayer = new TextView(this);
        // Create counter
        // Create its attributes
        counterPlayer.setId(getResources().getIdentifier("CounterPlayer" + name, "id", getPackageName()));
        // New counters start at "0"; createGrid and openGrid switch them to "0/0" or to saved text
        // as needed.
        counterPlayer.setText("0");
        counterPlayer.setTextSize(dp(18));
        counterPlayer.setGravity(Gravity.CENTER);
        counterPlayer.setBackground(ContextCompat.getDrawable(this, R.drawable.counter));
        counterPlayer.setInputType(InputType.TYPE_CLASS_NUMBER);
        counterPlayer.setOnClickListener(editClicks);
        counterPlayer.setOnLongClickListener(maxClicks);
        // A short press edits the counter's current value through editClicks, and a long press
        // edits its max through maxClicks.
        counterPlayer.setTag("Counter Value");

        // A grey with alpha 200 is drawn over each button background in SRC mode, replacing the
        // background's own colour.
        int color = Color.argb(200, 180, 180, 180);
        // Create its attributes
        Button minus1 = new Button(this);
        minus1.setId(getResources().getIdentifier("ButtonMinus1Player" + name, "id", getPackageName()));
        minus1.setText("-1");
        // The tag holds the counter's resource name, which the button handler turns back into the
        // counter view; the button text holds the signed amount to add.
        minus1.setTag("CounterPlayer" + name);
        minus1.setTextSize(dp(8));
        minus1.setOnClickListener(clicks);
        minus1.getBackground().setColorFilter(color, PorterDuff.Mode.SRC);

        // Create its attributes
        Button minus5 = new Button(this);
        minus5.setId(getResources().getIdentifier("ButtonMinus5Player" + name, "id", getPackageName()));
        minus5.setText("-5");
        minus5.setTag("CounterPlayer" + name);
        minus5.setTextSize(dp(8));
        minus5.setOnClickListener(clicks);
        minus5.getBackground().setColorFilter(color, PorterDuff.Mode.SRC);

        // Create its attributes
        Button plus1 = new Button(this);
        plus1.setId(getResources().getIdentifier("ButtonPlus1Player" + name, "id", getPackageName()));
        plus1.setText("+1");
        plus1.setTag("CounterPlayer" + name);
        plus1.setTextSize(dp(8));
        plus1.setOnClickListener(clicks);
        plus1.getBackground().setColorFilter(color, PorterDuff.Mode.SRC);

        // Create its attributes
        Button plus5 = new Button(this);
        plus5.setId(getResources().getIdentifier("ButtonPlus5Player" + name, "id", getPackageName()));
        plus5.setText("+5");
        plus5.setTag("CounterPlayer" + name);
        plus5.setTextSize(dp(8));
        plus5.setOnClickListener(clicks);
        plus5.getBackground().setColorFilter(color, PorterDuff.Mode.SRC);

        // The ids are read back from the views so the ConstraintSet calls below use the same
        // resource ids that were assigned.
        int idName = playerName.getId();
        int idCounter = counterPlayer.getId();
        int idMinus1 = minus1.getId();
        int idMinus5 = minus5.getId();
        int idPlus1 = plus1.getId();
        int idPlus5 = plus5.getId();

        // All six views must be children before clone, since clone copies only the children
        // present at that moment.
        layout.addView(playerName);
        layout.addView(counterPlayer);
        layout.addView(minus1);
        layout.addView(minus5);
        layout.addView(plus1);
        layout.addView(plus5);

        // Cell layout: the name spans the top; -1 sits above -5 on the left, +1 above +5 on the
        // right, each pair chained under the name; the counter fills the middle between the two
        // button columns.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(layout);

        constraintSet.connect(idName, TOP, ConstraintSet.PARENT_ID, TOP);
        constraintSet.connect(idName, LEFT, ConstraintSet.PARENT_ID, LEFT);
        constraintSet.connect(idName, RIGHT, ConstraintSet.PARENT_ID, RIGHT);

        constraintSet.connect(idMinus1, LEFT, ConstraintSet.PARENT_ID, LEFT);
        constraintSet.connect(idMinus5, LEFT, ConstraintSet.PARENT_ID, LEFT);

        constraintSet.connect(idPlus1, RIGHT, ConstraintSet.PARENT_ID, RIGHT);
        constraintSet.connect(idPlus5, RIGHT, ConstraintSet.PARENT_ID, RIGHT);

        // Each side stacks name, step-1 button and step-5 button in a vertical chain, with dp(2)
        // gaps, ending at the parent bottom.
        constraintSet.connect(idMinus1, TOP, idName, BOTTOM, dp(2));
        constraintSet.connect(idName, BOTTOM, idMinus1, TOP);
        constraintSet.connect(idPlus1, TOP, idName, BOTTOM, dp(2));
        constraintSet.connect(idName, BOTTOM, idPlus1, TOP);

        constraintSet.connect(idMinus5, TOP, idMinus1, BOTTOM, dp(2));
        constraintSet.connect(idMinus1, BOTTOM, idMinus5, TOP);
        constraintSet.connect(idPlus5, TOP, idPlus1, BOTTOM, dp(2));
        constraintSet.connect(idPlus1, BOTTOM, idPlus5, TOP);

        constraintSet.connect(idMinus5, BOTTOM, ConstraintSet.PARENT_ID, BOTTOM);
        constraintSet.connect(idPlus5, BOTTOM, ConstraintSet.PARENT_ID, BOTTOM);

        // Setting a side twice keeps the later connect, because ConstraintSet.connect replaces
        // that side's anchor. The counter's top therefore follows +1's top and its bottom +5's
        // bottom, and both columns have the same heights.
        constraintSet.connect(idCounter, TOP, idMinus1, TOP, dp(2));
        constraintSet.connect(idCounter, BOTTOM, idMinus5, BOTTOM, dp(2));

        constraintSet.connect(idCounter, TOP, idPlus1, TOP, dp(2));
        constraintSet.connect(idCounter, BOTTOM, idPlus5, BOTTOM, dp(2));

        // These two-way links make the horizontal chains -1, counter, +1 and -5, counter, +5, so
        // the weights below divide the cell width.
        constraintSet.connect(idCounter, LEFT, idMinus1, RIGHT);
        constraintSet.connect(idMinus1, RIGHT, idCounter, LEFT, dp(2));
        constraintSet.connect(idCounter, LEFT, idMinus5, RIGHT);
        constraintSet.connect(idMinus5, RIGHT, idCounter, LEFT, dp(2));

        constraintSet.connect(idCounter, RIGHT, idPlus1, LEFT, dp(2));
        constraintSet.connect(idPlus1, LEFT, idCounter, RIGHT);
        constraintSet.connect(idCounter, RIGHT, idPlus5, LEFT, dp(2));
        constraintSet.connect(idPlus5, LEFT, idCounter, RIGHT);

        // The name wraps its text height, and the two button rows share what remains through
        // vertical weights of 1.
        constraintSet.constrainHeight(idName, ViewGroup.LayoutParams.WRAP_CONTENT);
        constraintSet.constrainWidth(idName, ConstraintSet.MATCH_CONSTRAINT);

        constraintSet.constrainWidth(idMinus1, ConstraintSet.MATCH_CONSTRAINT);
        constraintSet.constrainHeight(idMinus1, ConstraintSet.MATCH_CONSTRAINT);
        constraintSet.setVerticalWeight(idMinus1, 1);
        constraintSet.setHorizontalWeight(idMinus1, 1);

        constraintSet.constrainWidth(idPlus1, ConstraintSet.MATCH_CONSTRAINT);
        constraintSet.constrainHeight(idPlus1, ConstraintSet.MATCH_CONSTRAINT);
        constraintSet.setVerticalWeight(idPlus1, 1);
        constraintSet.setHorizontalWeight(idPlus1, 1);

        constraintSet.constrainWidth(idMinus5, ConstraintSet.MATCH_CONSTRAINT);
        constraintSet.constrainHeight(idMinus5, ConstraintSet.MATCH_CONSTRAINT);
        constraintSet.setVerticalWeight(idMinus5, 1);
        constraintSet.setHorizontalWeight(idMinus5, 1);

        constraintSet.constrainWidth(idPlus5, ConstraintSet.MATCH_CONSTRAINT);
        constraintSet.constrainHeight(idPlus5, ConstraintSet.MATCH_CONSTRAINT);
        constraintSet.setVerticalWeight(idPlus5, 1);
        constraintSet.setHorizontalWeight(idPlus5, 1);

        constraintSet.constrainHeight(idCounter, ConstraintSet.MATCH_CONSTRAINT);
        constraintSet.constrainWidth(idCounter, ConstraintSet.MATCH_CONSTRAINT);
        // With weights 1, 1.5 and 1, the counter gets 1.5 / 3.5, about 43 percent of the chain
        // width, and each button column about 29 percent before margins.
        constraintSet.setHorizontalWeight(idCounter, 1.5f);

        constraintSet.applyTo(layout);
    }

    /**
     * Asks for a number of minutes and sends an ACTION_SET_TIMER intent to whichever app handles
     * it, with EXTRA_SKIP_UI so the timer starts without that app's screen.
     */
    public void startTimer() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);

        alert.setTitle(R.string.SetTimer);
        alert.setMessage(R.string.ChooseTime);

        // Create new EditText and attach it to the AlertDialog
        final EditText input = new EditText(Options.this);
        // The input fills the dialog width and height and accepts a single line.
        input.setLayoutParams(new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT));
        input.setGravity(Gravity.CENTER_HORIZONTAL);
        input.setHint(R.string.minutes);
        input.setMaxLines(1);
        input.setSingleLine(true);
        input.setSelectAllOnFocus(true);
        // TYPE_CLASS_NUMBER allows only digits, so a non-empty entry parses.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        alert.setView(input);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // An empty entry only produces the no-minutes toast.
                if(!input.getText().toString().equals("")) {
                    int minutes = Integer.parseInt(input.getText().toString());
                    // EXTRA_LENGTH is in seconds, so an entry of 5 becomes 300.
                    Intent timerIntent = new Intent(AlarmClock.ACTION_SET_TIMER)
                            .putExtra(AlarmClock.EXTRA_MESSAGE, getString(R.string.TimesUp))
                            .putExtra(AlarmClock.EXTRA_LENGTH, minutes * 60)
                            .putExtra(AlarmClock.EXTRA_SKIP_UI, true);
                    // If no activity handles the intent, the dialog closes without starting a
                    // timer or showing a toast.
                    if (timerIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(timerIntent);
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        makeToast(getString(R.string.TimerToast));
                    }
                } else {
                    makeToast(getString(R.string.NoMinutes));
                }
            }
        });

        alert.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                dialog.cancel();
            }
        });

        // The keyboard is forced open after the dialog is shown so the user can type at once; the
        // OK branch that starts a timer and the Cancel button hide it again.
        alert.show();

        input.requestFocus();
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Uses the application context, so dialog callbacks and the database helper can call it.
     */
    public void makeToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles the four step buttons. The amount comes from the button label and the counter from
     * the button tag. In turn-change mode the amount builds up in a pending suffix that apply
     * later folds in; otherwise it is added to the value at once. Text that does not parse raises
     * NumberFormatException, which shows the format toast and leaves the counter as it was.
     */
    View.OnClickListener clicks = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button b = (Button) v;
            String object = b.getTag().toString();
            String value = b.getText().toString();
            int id = getResources().getIdentifier(object, "id", getPackageName());
            TextView counter = (TextView) findViewById(id);
            String counterValue = counter.getText().toString();
            String minus = "";
            // A leading minus is cut off and kept in minus, so any "-" left inside the text can
            // only be the sign of a pending delta; "-3-2" becomes minus "-" with "3-2".
            if(counterValue.substring(0, 1).equals("-")) {
                counterValue = counterValue.substring(1);
                minus = "-";
            }
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

            MenuItem mode = navigationView.getMenu().findItem(R.id.turnChanges);
            // The mode comes from the turnChanges drawer title, the text two characters after its
            // colon, compared with the localized True string.
            String condition = mode.getTitle().toString().substring(mode.getTitle().toString().indexOf(":") + 2);

            if(condition.equals(getString(R.string.True))) {
                try {
                    // "+5" becomes "5" before parsing; labels such as "-5" parse as they are.
                    if (value.contains("+")) {
                        value = value.substring(value.indexOf("+") + 1);
                    }
                    // Max form "current[±pending]/max": "5/10" with a +1 press gives actual 5 and
                    // plus 0 + 1, so "5+1/10"; a later -5 press gives plus -4 and "5-4/10".
                    if (counterValue.contains("/")) {
                        int max = Integer.parseInt(counterValue.substring(counterValue.indexOf("/") + 1));
                        int actual;
                        int plus;

                        if (counterValue.contains("+")) {
                            actual = Integer.parseInt(counterValue.substring(0, counterValue.indexOf("+")));
                            plus = Integer.parseInt(counterValue.substring(counterValue.indexOf("+") + 1, counterValue.indexOf("/")));
                        } else if (counterValue.contains("-")) {
                            actual = Integer.parseInt(counterValue.substring(0, counterValue.indexOf("-")));
                            // This substring starts at the "-" itself, so the parsed pending value
                            // comes out negative.
                            plus = Integer.parseInt(counterValue.substring(counterValue.indexOf("-"), counterValue.indexOf("/")));
                        } else {
                            actual = Integer.parseInt(counterValue.substring(0, counterValue.indexOf("/")));
                            plus = 0;
                        }

                        plus += Integer.parseInt(value);
                        // A non-negative pending value needs an explicit "+"; a negative one
                        // brings its own "-" when appended.
                        if (plus >= 0) {
                            // The minus sign put aside earlier is written back in front of the
                            // current value.
                            counterValue = minus;
                            counterValue += actual;
                            counterValue += "+";
                            counterValue += plus;
                            counterValue += "/";
                            counterValue += max;
                        } else {
                            counterValue = minus;
                            counterValue += actual;
                            counterValue += plus;
                            counterValue += "/";
                            counterValue += max;
                        }
                    } else {

                        // Same rules without a max: "7" and a +5 press give "7+5", then -1 gives
                        // "7+4", then -5 gives "7-1".
                        int actual;
                        int plus;

                        if (counterValue.contains("+")) {
                            actual = Integer.parseInt(counterValue.substring(0, counterValue.indexOf("+")));
                            plus = Integer.parseInt(counterValue.substring(counterValue.indexOf("+") + 1));
                        } else if (counterValue.contains("-")) {
                            actual = Integer.parseInt(counterValue.substring(0, counterValue.indexOf("-")));
                            plus = Integer.parseInt(counterValue.substring(counterValue.indexOf("-")));
                        } else {
                            actual = Integer.parseInt(counterValue);
                            plus = 0;
                        }

                        plus += Integer.parseInt(value);

                        if (plus >= 0) {
                            counterValue = minus;
                            counterValue += actual;
                            counterValue += "+";
                            counterValue += plus;
                        } else {
                            counterValue = minus;
                            counterValue += actual;
                            counterValue += plus;
                        }
                    }

                    // The counter text is replaced only when every parse above succeeded.
                    counter.setText(counterValue);

                } catch (NumberFormatException e) {
                    makeToast(getString(R.string.format));
                }
            } else {
                try {
                    // Direct mode adds at once, with the stripped sign put back before parsing:
                    // "-3" and a -1 press give -3 + -1 = "-4".
                    if (value.contains("+")) {
                        value = value.substring(value.indexOf("+") + 1);
                    }
                    if (counterValue.contains("/")) {
                        int max = Integer.parseInt(counterValue.substring(counterValue.indexOf("/") + 1));
                        int actual = Integer.parseInt(counterValue.substring(0, counterValue.indexOf("/")));

                        // The out-of-range toast is a warning; the sum is written either way, so
                        // "8/10" and a +5 press become "13/10".
                        if(Integer.parseInt(value) + Integer.parseInt(minus + actual) < 0 || Integer.parseInt(value) + Integer.parseInt(minus + actual) > max) {
                            makeToast(getString(R.string.OutOfRange));
                        }
                        counterValue = "" + (Integer.parseInt(minus + actual) + Integer.parseInt(value)) + "/" + max;
                    } else {
                        // Without a max the counter becomes the signed sum: "12" and +5 give "17".
                        // Pending text such as "7+5" does not parse here; the turnChanges entry
                        // calls apply before switching modes so that none remains.
                        counterValue = "" + (Integer.parseInt(minus + counterValue) + Integer.parseInt(value));
                    }

                    counter.setText(counterValue);

                } catch (NumberFormatException e) {
                    makeToast(getString(R.string.format));
                }
            }
        }
    };

    /**
     * This is the click handler. It edits a name, or a counter's current value.
     * If the counter has a max, only the part before "/" is edited and the max is kept.
     */
    View.OnClickListener editClicks = new View.OnClickListener() {
        @Override
        public void onClick(View v1) {
            // The view, its old text and its tag are captured as finals so the dialog buttons can
            // use them after onClick returns.
            final TextView v = (TextView) v1;
            final String Text = v.getText().toString();
            final String tag = v.getTag().toString();
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Options.this);

            alert.setTitle(tag);
            alert.setMessage(R.string.why);

            // Create new EditText and attach it to the AlertDialog
            final EditText input = new EditText(Options.this);
            input.setLayoutParams(new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.MATCH_PARENT));
            input.setText(Text);
            input.setGravity(Gravity.CENTER_HORIZONTAL);
            input.setMaxLines(1);
            input.setSingleLine(true);
            input.setSelectAllOnFocus(true);
            // Names get sentence-capitalised text input; the branch below switches counters to
            // digits only.
            input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

            if(tag.equals("Counter Value")) {
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                // For a counter such as "4/10" the dialog shows only "4" and takes the
                // current-value title.
                if (Text.contains("/")) {
                    input.setText(Text.substring(0, Text.indexOf("/")));
                    alert.setTitle(R.string.CVC);
                }
            }

            alert.setView(input);

            // The OK handler writes to the tapped view and then hides the keyboard in every case.
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String newName = input.getText().toString();
                    // An empty entry is refused with a toast and the view keeps its text.
                    if (newName.equals("")) {
                        makeToast(getString(R.string.NotAllowed));
                    } else {
                        // Four particular entries are swapped with one another in pairs instead of
                        // being stored as typed; the match is exact and case-sensitive.
                        if(newName.equals("Gato")) {
                            v.setText("Macri");
                        } else if(newName.equals("Macri")) {
                            v.setText("Gato");
                        } else if(newName.equals("Nerea")) {
                            v.setText("Sheep");
                        } else if(newName.equals("Sheep")) {
                            v.setText("Nerea");
                        } else if(Text.contains("/")) {
                            // A counter with a max keeps it: old text "4/10" and input "7" give
                            // "7/10".
                            v.setText(newName + Text.substring(Text.indexOf("/")));
                        } else {
                            v.setText(newName);
                        }
                    }
                    // The keyboard opened after alert.show is hidden whether or not the entry was
                    // accepted.
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                }
            });

            alert.setNegativeButton(R.string.Cancel2, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    dialog.cancel();
                }
            });

            alert.show();

            input.requestFocus();
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                    InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    };

    /**
     * A long press on a counter edits its max. "4/10" shows "10" in the dialog, and input "20"
     * gives "4/20". Without a "/" the whole counter text is replaced, so outside max mode a long
     * press sets the current value.
     */
    View.OnLongClickListener maxClicks = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v1) {
            final TextView v = (TextView) v1;
            final String Text = v.getText().toString();
            final String tag = v.getTag().toString();
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Options.this);

            alert.setTitle(tag);
            alert.setMessage(R.string.why);

            // Create new EditText and attach it to the AlertDialog
            final EditText input = new EditText(Options.this);
            input.setLayoutParams(new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.MATCH_PARENT));
            input.setText(Text);
            input.setGravity(Gravity.CENTER_HORIZONTAL);
            input.setMaxLines(1);
            input.setSingleLine(true);
            input.setSelectAllOnFocus(true);
            input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

            // Only counter views change the input type; the title stays as the tag unless a max is
            // present.
            if(tag.equals("Counter Value")) {
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                if (Text.contains("/")) {
                    input.setText(Text.substring(Text.indexOf("/") + 1));
                    alert.setTitle(R.string.CVM);
                }
            }

            alert.setView(input);

            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String newName = input.getText().toString();
                    if (newName.equals("")) {
                        makeToast(getString(R.string.NotAllowed));
                    } else {
                        if (Text.contains("/")) {
                            // Everything up to and including the "/" is kept and the new max is
                            // appended after it.
                            v.setText(Text.substring(0, Text.indexOf("/") + 1) + newName);
                        } else {
                            v.setText(newName);
                        }
                    }
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                }
            });

            alert.setNegativeButton(R.string.Cancel2, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    dialog.cancel();
                }
            });

            alert.show();

            input.requestFocus();
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                    InputMethodManager.HIDE_IMPLICIT_ONLY);
            // Returning true consumes the long press, so releasing it does not also run the click.
            return true;
        }
    };

    /**
     * Back first closes an open drawer; only a closed drawer lets the activity handle back
     * normally.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Runs before the action bar menu is shown and again after each invalidate call from
     * chooseDice, diceQ and the turnChanges entry. Items are addressed by position, so this
     * depends on the item order in R.menu.options.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        MenuItem dice = navigationView.getMenu().findItem(R.id.diceSize);

        try {
            // Item 0's icon is the drawable named "d" plus the dice size, e.g. a title ending "20"
            // loads d20. With no such drawable, getIdentifier returns 0, getDrawable throws
            // NotFoundException and the item shows a text title instead.
            menu.getItem(0).setIcon(getResources().getDrawable(getResources().getIdentifier("d" + dice.getTitle().toString().substring(dice.getTitle().toString().indexOf(":") + 2), "drawable", getPackageName())));
        } catch (Resources.NotFoundException e) {
            menu.getItem(0).setIcon(null).setTitle("Roll Dice");
        }

        try {
            // If the sort drawable cannot be loaded, item 2 falls back to a text title.
            menu.getItem(2).setIcon(R.drawable.sort);
        } catch (Resources.NotFoundException e) {
            menu.getItem(2).setIcon(null).setTitle("Order");
        }

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("actualGridSize", MODE_PRIVATE);
        try {
            // Item 3 is visible only while turn-change mode is on.
            if (sharedPreferences.getBoolean("turnChanges", true)) {
                menu.getItem(3).setVisible(true);
            } else {
                menu.getItem(3).setVisible(false);
            }
        } catch (Resources.NotFoundException e) {
            makeToast("Resource Apply Changes not found");
        }
        return true;
    }

    /**
     * Inflates the action bar items that onPrepareOptionsMenu then fills in by position.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each action bar item maps to one method; unknown ids go to the superclass.
        switch (item.getItemId()) {
            case R.id.rollDice:
                rollDice();
                return true;
            case R.id.decideOrder:
                decideOrder();
                return true;
            case R.id.apply:
                apply();
                return true;
            case R.id.Order:
                order();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles drawer entries. Every path returns true, including ids that no case matches.
     */
    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        // Handle navigation view item clicks here.
        final int id = item.getItemId();
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The editor is shared by the cases below, and each case commits its own changes.
        final SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("actualGridSize", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        switch(id) {

            case R.id.share:
                // Shares a plain-text link to the app's store page through the system chooser.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.subject));
                sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.belvarix.counters");
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_via)));

                return true;
            // The diezmil entry opens the step-size dialog.
            case R.id.diezmil:
                increment();
                return true;
            case R.id.diceQ:
                diceQ();
                return true;
            case R.id.Disable:
                // The banner flag is flipped and the board is saved to LastSave and reopened;
                // openGrid calls createGrid, which adds or leaves out the banner under the new
                // setting.
                editor.putBoolean("ShowBanner", !sharedPreferences.getBoolean("ShowBanner", true)).commit();
                saveGrid("LastSave");
                openGrid("LastSave", 0);
                // The title is set from the value just committed, so it matches the new state.
                item.setTitle(getString(sharedPreferences.getBoolean("ShowBanner", true) ? R.string.DisAd : R.string.EnAdB));
                return true;
            case R.id.screenON:
                // The board is saved before finish so the next onCreate, which applies the new
                // keep-screen-on flag, reopens it.
                editor.putBoolean("screenON", !sharedPreferences.getBoolean("screenON", true)).commit();
                saveGrid("LastSave");
                finish();
                return true;
            case R.id.beardPoints:
                // The beardPoints entry shows the interstitial, or queues another load if none is
                // ready.
                showFullScreenAd();
                return true;
            case R.id.lang:
                SharedPreferences sharedPreferences1 = getApplicationContext().getSharedPreferences("Language", MODE_PRIVATE);
                SharedPreferences.Editor editor1 = sharedPreferences1.edit();
                // The stored language switches between "en" and "es" only.
                if(sharedPreferences1.getString("lang", "en").equals("en")) {
                    editor1.putString("lang", "es");
                } else {
                    editor1.putString("lang", "en");
                }
                editor1.commit();
                saveGrid("LastSave");
                // The toast is shown before finish, and the new language is applied on the next
                // onCreate.
                makeToast(getString(R.string.use_reset));
                finish();
                return true;
            case R.id.changeMode:
                // changeTo stores the new mode and then opens resizeDialog, which rebuilds the
                // board.
                changeTo();
                drawer.closeDrawer(GravityCompat.START);
                return true;
            case R.id.turnChanges:
                // apply folds pending deltas into the counters before the mode flips, since direct
                // mode cannot parse text such as "7+5"; the title then switches between the two
                // turn-change labels.
                apply();
                invalidateOptionsMenu();
                String turnTitle;

                // The current state is read from the title, comparing the text after ": " with the
                // literals "True" and "Si".
                if (item.getTitle().toString().substring(item.getTitle().toString().indexOf(":") + 2).equals("True") ||
                        item.getTitle().toString().substring(item.getTitle().toString().indexOf(":") + 2).equals("Si")) {
                    turnTitle = getString(R.string.show_turn_changes_false);
                    editor.putBoolean("turnChanges", false);
                } else {
                    turnTitle = getString(R.string.show_turn_changes_true);
                    editor.putBoolean("turnChanges", true);
                }
                item.setTitle(turnTitle);
                editor.commit();
                return true;

            case R.id.forEach:
                String forEachTitle;

                // Toggles the title and the forEach preference, which decides whether rollDice
                // rolls once or once per player.
                if (item.getTitle().toString().substring(item.getTitle().toString().indexOf(":") + 2).equals("True") ||
                        item.getTitle().toString().substring(item.getTitle().toString().indexOf(":") + 2).equals("Si")) {
                    forEachTitle = getString(R.string.for_each_false);
                    editor.putBoolean("forEach", false);
                } else {
                    forEachTitle = getString(R.string.for_each_true);
                    editor.putBoolean("forEach", true);
                }
                item.setTitle(forEachTitle);
                editor.commit();
                return true;
            // chooseDice stores the choice only in the dice-size title; saveGrid("LastSave") keeps
            // it across restarts.
            case R.id.diceSize:
                chooseDice();
                drawer.closeDrawer(GravityCompat.START);
                return true;
            case R.id.startTimer:
                startTimer();
                drawer.closeDrawer(GravityCompat.START);
                return true;
            case R.id.resize:
                resizeDialog();
                drawer.closeDrawer(GravityCompat.START);
                return true;
            case R.id.maxvalue:
                // The title is flipped first because createGrid, called below, reads the max flag
                // from it. The toast about long presses appears when max mode is turned on.
                if (item.getTitle().toString().substring(item.getTitle().toString().indexOf(":") + 2).equals("True") ||
                        item.getTitle().toString().substring(item.getTitle().toString().indexOf(":") + 2).equals("Si")) {
                    item.setTitle(R.string.MaxF);
                } else {
                    item.setTitle(R.string.MaxT);
                    makeToast(getString(R.string.LongClick));
                }
                // To change max mode the grid is saved, rebuilt and restored. openGrid("NewGrid")
                // then adds or strips the "/max" part of each counter to match.
                saveGrid("NewGrid");
                // rows, columns and mode come from actualGridSize with defaults 3, 2 and "Grid",
                // the same defaults used elsewhere.
                createGrid(sharedPreferences.getString("mode", "Grid"), sharedPreferences.getInt("rows", 3), sharedPreferences.getInt("columns", 2));
                openGrid("NewGrid", 0);
                return true;
            case R.id.action_reset:
                // Rebuilds all cells at the current size with default names and zero counters,
                // without saving first, so the next onPause writes the empty board to LastSave.
                createGrid(sharedPreferences.getString("mode", "Grid"), sharedPreferences.getInt("rows", 3), sharedPreferences.getInt("columns", 2));
                makeToast(getString(R.string.Losing));
                return true;
            case R.id.create_new:
                // createSave asks for a name and stores the board as a new database row.
                createSave();
                drawer.closeDrawer(GravityCompat.START);
                return true;
            case R.id.open:
                // displayDatabaseInfo lists saved rows for opening or deleting.
                displayDatabaseInfo();
                drawer.closeDrawer(GravityCompat.START);
                return true;
            case R.id.sort:
                String sortTitle;

                // Compares the current title value with the literals "Ascending" and "Creciente";
                // order reads the preference to choose the direction.
                if (item.getTitle().toString().substring(item.getTitle().toString().indexOf(":") + 2).equals("Ascending") ||
                        item.getTitle().toString().substring(item.getTitle().toString().indexOf(":") + 2).equals("Creciente")) {
                    sortTitle = getString(R.string.sortDS);
                    editor.putBoolean("sort", false);
                } else {
                    sortTitle = getString(R.string.sortAS);
                    editor.putBoolean("sort", true);
                }
                item.setTitle(getString(R.string.sort) + " " + sortTitle);
                editor.commit();
                return true;
            // showLog lists each player's last five applied deltas.
            case R.id.log:
                showLog();
                drawer.closeDrawer(GravityCompat.START);
                return true;
        }

        // Unmatched drawer ids are still reported as handled.
        return true;
    }

    /**
     * Offers Grid and Scroll and stores the chosen label as the mode; createGrid tells the two
     * apart by comparing the mode with "Scroll".
     */
    public void changeTo() {
        final String[] items = new String[2];

        items[0] = getString(R.string.Grid);
        items[1] = getString(R.string.Scroll);

        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);

        alert.setTitle(R.string.ModeTo);

        alert.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("actualGridSize", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The mode is committed at once, so resizeDialog reads the new mode and shows the
                // size list for it.
                editor.putString("mode", items[item]).commit();
                NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
                navigationView.getMenu().findItem(R.id.changeMode).setTitle("Mode: " + items[item]);

                // resizeDialog opens unless the chosen label equals "Kallat", and picking a size
                // there is what rebuilds the board in the new mode.
                if(!items[item].equals("Kallat")) {
                    resizeDialog();
                }
            }
        });

        alert.show();
    }

    /**
     * Picks a random player and shows their name as the one who starts.
     */
    public void decideOrder() {
        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Options.this);

        alert.setTitle(R.string.Starts);

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("actualGridSize", MODE_PRIVATE);
        int total = sharedPreferences.getInt("rows", 3) * sharedPreferences.getInt("columns", 2);
        // floor(random * total + 1) gives 1 to total; with 6 players a random value of 0.5 gives
        // floor(4.0) = 4.
        TextView playerName = (TextView) findViewById(getResources().getIdentifier("NamePlayer" + (int) Math.floor(Math.random()*(total) + 1), "id", getPackageName()));

        // If the first pick has one particular name, a single redraw is made, which can land on
        // the same player again.
        if(playerName.getText().toString().equals("Teodoro")) {
            playerName = (TextView) findViewById(getResources().getIdentifier("NamePlayer" + (int) Math.floor(Math.random() * (total) + 1), "id", getPackageName()));
        }

        alert.setMessage(playerName.getText().toString());

        alert.show();
    }

    /**
     * Reorders the cells by counter value, moving names with their counters.
     */
    public void order () {
        // apply runs first so no counter holds a pending part that parseInt would reject.
        apply();
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("actualGridSize", MODE_PRIVATE);
        final int total = sharedPreferences.getInt("rows", 3) * sharedPreferences.getInt("columns", 2);
        String names[] = new String[total];
        String actualCounters[] = new String[total];
        Integer counters[] = new Integer[total];
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        MenuItem maxValue = navigationView.getMenu().findItem(R.id.maxvalue);

        boolean maxMode;

        // Max mode is read from the drawer title the same way as in createGrid.
        if (maxValue.getTitle().toString().substring(maxValue.getTitle().toString().indexOf(":") + 2).equals("False") ||
                maxValue.getTitle().toString().substring(maxValue.getTitle().toString().indexOf(":") + 2).equals("No")) {
            maxMode = false;
        } else {
            maxMode = true;
        }

        for(int i = 1; i <= total; i++) {
            TextView name = ((TextView) findViewById(getResources().getIdentifier("NamePlayer" + i, "id", getPackageName())));
            TextView counter = ((TextView) findViewById(getResources().getIdentifier("CounterPlayer" + i, "id", getPackageName())));

            names[i-1] = name.getText().toString();
            actualCounters[i-1] = counter.getText().toString();

            // In max mode only the part before "/" is compared: "7/10" sorts as 7, and the full
            // text is written back unchanged.
            if(maxMode) {
                counters[i-1] = Integer.parseInt(actualCounters[i-1].substring(0, actualCounters[i-1].indexOf("/")));
            } else {
                counters[i-1] = Integer.parseInt(actualCounters[i-1]);
            }
        }

        // Indexes into the counters array are sorted with ArrayIndexComparator, so indexes[0] is
        // the first player in the comparator's order.
        ArrayIndexComparator comparator = new ArrayIndexComparator(counters);
        Integer[] indexes = comparator.createIndexArray();
        Arrays.sort(indexes, comparator);

        for(int i = 1; i <= total; i++) {
            int aux = i;
            // With sort false the order is read backwards: for 4 players, slot 1 takes indexes[3]
            // and slot 4 takes indexes[0].
            if(!sharedPreferences.getBoolean("sort", true)) {
                aux = total + 1 - aux;
            }
            TextView name = ((TextView) findViewById(getResources().getIdentifier("NamePlayer" + i, "id", getPackageName())));
            TextView counter = ((TextView) findViewById(getResources().getIdentifier("CounterPlayer" + i, "id", getPackageName())));

            // Names and counters were copied into arrays first, so writing the views in this loop
            // cannot overwrite a value that is still to be read.
            name.setText(names[indexes[aux-1]]);
            counter.setText(actualCounters[indexes[aux-1]]);
        }
    }

    /**
     * Lets the user pick one of three step pairs; the list index is applied and stored.
     */
    public void increment() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Options.this);

        builder.setTitle(R.string.increment);
        // Each label lists the step-1 amount and then the step-5 amount, matching the pairs chosen
        // in setIncrement.
        String[] steps = {"1/5", "100/50", "1000/100"};
        builder.setItems(steps, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                setIncrement(item);

                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("actualGridSize", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                // The index is stored so createGrid can relabel new buttons with setIncrement
                // after every rebuild.
                editor.putInt("increment", item).commit();
            }
        });
        builder.show();
    }

    /**
     * Relabels the four buttons of every player for the chosen step pair and updates the drawer
     * title; item 1 gives -100, -50, +100, +50 and a title ending "100/50". The buttons are found
     * by id, so this must run after createGrid has built them.
     */
    public void setIncrement(int item) {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("actualGridSize", MODE_PRIVATE);

        int rows = sharedPreferences.getInt("rows", 3);
        int columns = sharedPreferences.getInt("columns", 2);
        int step5;
        int step1;

        // 0 gives ±1 and ±5, 1 gives ±100 and ±50, and any other value gives ±1000 and ±100. The
        // "1" buttons always hold step1 and the "5" buttons always hold step5.
        if(item == 0) {
            step5 = 5;
            step1 = 1;
        } else if(item == 1) {
            step5 = 50;
            step1 = 100;
        } else {
            step5 = 100;
            step1 = 1000;
        }

        // Only the rows*columns players in actualGridSize are relabelled, which is the count
        // createGrid just built.
        for(int i = 1; i <= rows*columns; i++) {
            Button minus1 = (Button) findViewById(getResources().getIdentifier("ButtonMinus1Player" + i, "id", getPackageName()));
            Button minus5 = (Button) findViewById(getResources().getIdentifier("ButtonMinus5Player" + i, "id", getPackageName()));
            Button plus1 = (Button) findViewById(getResources().getIdentifier("ButtonPlus1Player" + i, "id", getPackageName()));
            Button plus5 = (Button) findViewById(getResources().getIdentifier("ButtonPlus5Player" + i, "id", getPackageName()));

            minus1.setText("" + -step1);
            minus5.setText("" + -step5);
            plus1.setText("+" + step1);
            plus5.setText("+" + step5);
        }
        // The title shows the step-1 and step-5 amounts separated by "/".
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.getMenu().findItem(R.id.diezmil).setTitle(getString(R.string.gaps) + " " + step1 + "/" + step5);
    }

    /**
     * Suggests a default name one above the highest generic save so far, then stores the board
     * under the name the user confirms.
     */
    public void createSave() {
        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);
        alert.setTitle(R.string.Saving);
        alert.setMessage(R.string.Stop);

        // Create new EditText and attach it to the AlertDialog
        final EditText input = new EditText(this);
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // The database is opened only to find the suggested name and is closed before the dialog
        // shows.
        SaveListDbHelper mDbHelper = new SaveListDbHelper(this);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Rows whose save name matches the R.string.generic pattern with LIKE are the ones
        // numbered.
        String whereClause = SaveListContract.SaveEntry.COLUMN_NAME_SAVE_NAME + " LIKE ?";
        String[] whereArgs = {getString(R.string.generic)};

        String[] columns = {SaveListContract.SaveEntry.COLUMN_NAME_SAVE_NAME};

        String sortOrder;

        // Shorter names first, so "... 10" comes after "... 9".
        sortOrder = "length(" + SaveListContract.SaveEntry.COLUMN_NAME_SAVE_NAME + ") ASC, " + SaveListContract.SaveEntry.COLUMN_NAME_SAVE_NAME + " ASC";

        Cursor cursor = db.query(SaveListContract.SaveEntry.TABLE_NAME, columns, whereClause, whereArgs, null, null, sortOrder);

        // With shorter names first and equal lengths in text order, the last row carries the
        // highest number: suffixes 2, 9 and 10 end on 10, and the suggestion ends in 11.
        cursor.moveToLast();

        input.setLayoutParams(new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.MATCH_PARENT));
        // With no matching save the suggestion is the R.string.generic1 name.
        if(cursor.getCount() == 0) {
            input.setText(R.string.generic1);
        } else {
            // The number is taken from the end of the genericX prefix to the end of the stored
            // name, then increased by one. A name whose ending is not a number gives generic1.
            try {
                input.setText(getString(R.string.genericX) + (Integer.parseInt(cursor.getString(0).substring(getString(R.string.genericX).length(), cursor.getString(0).length())) + 1));
            } catch (NumberFormatException e) {
                input.setText(R.string.generic1);
            }
        }
        // The cursor and helper are closed here because the dialog callbacks do not read from this
        // query.
        cursor.close();
        mDbHelper.close();
        input.setGravity(Gravity.CENTER_HORIZONTAL);
        input.setMaxLines(1);
        input.setSingleLine(true);
        input.setSelectAllOnFocus(true);
        input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        alert.setView(input);

        // The save is written through saveGrid with the text as entered.
        alert.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String newName = input.getText().toString();
                // "LastSave" and "NewGrid" are refused because saveGrid keeps those two names in
                // preferences, not in the database.
                if(newName.equals("") || newName.equals("LastSave") || newName.equals("NewGrid")) {
                    makeToast(getString(R.string.NotAllowed));
                } else {
                    saveGrid(input.getText().toString());
                }
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });

        alert.setNegativeButton(R.string.NOOO, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                dialog.cancel();
            }
        });

        alert.show();

        input.requestFocus();
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Opens SaveList.db and creates the save_list table from sqlCreateEntries on first use. It is
     * an inner class so onCreate can call the activity's makeToast.
     */
    public class SaveListDbHelper extends SQLiteOpenHelper {
        // If you change the database schema, you must increment the database version.
        public static final int DATABASE_VERSION = 4;
        /**
         * The database file is opened in the application's private storage under this name.
         */
        public static final String DATABASE_NAME = "SaveList.db";

        public SaveListDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs once when the database file is first created; the toast tells the user it happened.
         */
        public void onCreate(SQLiteDatabase db) {
            makeToast("Database created");
            db.execSQL(sqlCreateEntries());
        }
        /**
         * Any version change drops the table and creates it again, so existing saves do not
         * survive the change.
         */
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Discard the saved data and start over
            db.execSQL(SQL_DELETE_ENTRIES);
            onCreate(db);
        }
        /**
         * SQLiteOpenHelper throws on a downgrade by default; routing it to onUpgrade rebuilds the
         * table instead.
         */
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }
    }

    /**
     * Saves the board either to a preferences file or to a database row. "LastSave" and "NewGrid"
     * write keys into the preferences file of that name; any other name inserts a new save_list
     * row, so saving twice under one name gives two rows.
     */
    private void saveGrid(String file) {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("actualGridSize", MODE_PRIVATE);
        String mode = sharedPreferences.getString("mode", "Grid");

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        MenuItem maxValue = navigationView.getMenu().findItem(R.id.maxvalue);

        boolean maxMode;

        if (maxValue.getTitle().toString().substring(maxValue.getTitle().toString().indexOf(":") + 2).equals("False") ||
                maxValue.getTitle().toString().substring(maxValue.getTitle().toString().indexOf(":") + 2).equals("No")) {
            maxMode = false;
        } else {
            maxMode = true;
        }

        // The dice-size title is stored only in the preference branch; database rows do not keep
        // it.
        MenuItem dice = navigationView.getMenu().findItem(R.id.diceSize);

        int rows = sharedPreferences.getInt("rows", 3);
        int columns = sharedPreferences.getInt("columns", 2);

        // The file argument names the preferences file, so each of the two special names has its
        // own file.
        SharedPreferences preferences = getApplicationContext().getSharedPreferences(file, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Keys are namePlayerN and counterPlayerN for N from 1 to rows*columns, with counters
        // stored exactly as shown, including any "/max" or pending part.
        if (file.equals("LastSave") || file.equals("NewGrid")) {
            for(int i = 1; i <= rows*columns; i++) {
                TextView name = ((TextView) findViewById(getResources().getIdentifier("NamePlayer" + i, "id", getPackageName())));
                editor.putString("namePlayer" + i, name.getText().toString());
                TextView counter = ((TextView) findViewById(getResources().getIdentifier("CounterPlayer" + i, "id", getPackageName())));
                editor.putString("counterPlayer" + i, counter.getText().toString());
            }

            // mode, maxValue, rows and columns are stored with the cells so openGrid("LastSave")
            // can rebuild the same board on the next start.
            editor.putString("mode", mode);
            editor.putBoolean("maxValue", maxMode);
            // The dice size is saved as the full title. openGrid takes the value after ": " and
            // rebuilds the label in the current language.
            editor.putString("diceSize", dice.getTitle().toString());
            editor.putInt("rows", rows);
            editor.putInt("columns", columns);
            editor.commit();
        } else {
            // Each named save gets its own row with a new _id; the name is not checked against
            // existing rows.
            SaveListDbHelper mDbHelper = new SaveListDbHelper(this);
            SQLiteDatabase db = mDbHelper.getWritableDatabase();

            // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            // Only the columns for current players are set; the rest keep the table defaults
            // "Player i" and "0", and the diezmil column keeps 0.
            values.put(SaveListContract.SaveEntry.COLUMN_NAME_SAVE_NAME, file);
            values.put(SaveListContract.SaveEntry.ROWS, rows);
            values.put(SaveListContract.SaveEntry.COLUMNS, columns);
            values.put(SaveListContract.SaveEntry.COLUMN_NAME_MODE, sharedPreferences.getString("mode", "Grid"));
            values.put(SaveListContract.SaveEntry.COLUMN_NAME_MAX, maxMode ? 1 : 0);

            for(int i = 1; i <= rows*columns; i++) {
                TextView name = ((TextView) findViewById(getResources().getIdentifier("NamePlayer" + i, "id", getPackageName())));
                values.put(SaveListContract.SaveEntry.COLUMN_NAME_NAME + i, name.getText().toString());
                TextView counter = ((TextView) findViewById(getResources().getIdentifier("CounterPlayer" + i, "id", getPackageName())));
                values.put(SaveListContract.SaveEntry.COLUMN_NAME_COUNTER + i, counter.getText().toString());
            }

            // Insert the new row
            db.insert(SaveListContract.SaveEntry.TABLE_NAME, null, values);
            // Closing the helper also closes the database it opened.
            mDbHelper.close();
        }
    }

    /**
     * Fills the board from a save. "LastSave" rebuilds the whole board, restoring titles and
     * calling createGrid. "NewGrid" assumes the caller has already run createGrid and only
     * restores names and counters. Any other name reads the save_list row whose _id is id.
     */
    private void openGrid(String save, int id) {
        // Both preference-backed saves share the per-player loop at the end; the database branch
        // has its own.
        if(save.equals("LastSave") || save.equals("NewGrid")) {
            SharedPreferences preferences = getApplicationContext().getSharedPreferences(save, MODE_PRIVATE);

            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            MenuItem dice = navigationView.getMenu().findItem(R.id.diceSize);

            int rows;
            int columns;
            boolean maxValue;

            // For NewGrid, rows, columns and the max flag come from actualGridSize, which the
            // caller's createGrid has just committed, so the loop below matches the new board's
            // size.
            if (save.equals("NewGrid")) {
                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("actualGridSize", MODE_PRIVATE);
                rows = sharedPreferences.getInt("rows", 3);
                columns = sharedPreferences.getInt("columns", 2);
                maxValue = sharedPreferences.getBoolean("maxValue", false);
            } else {
                rows = preferences.getInt("rows", 3);
                columns = preferences.getInt("columns", 2);
                String mode = preferences.getString("mode", "Grid");

                // The max title is set before createGrid below, because createGrid takes its max
                // flag from this title.
                if (preferences.getBoolean("maxValue", false)) {
                    navigationView.getMenu().findItem(R.id.maxvalue).setTitle(R.string.MaxT);
                    maxValue = true;
                } else {
                    navigationView.getMenu().findItem(R.id.maxvalue).setTitle(R.string.MaxF);
                    maxValue = false;
                }

                // The language is read to rebuild the dice title in the current language, since
                // the saved title may be in the other one.
                SharedPreferences languageP = getApplicationContext().getSharedPreferences("Language", MODE_PRIVATE);
                String language = languageP.getString("lang", "en");

                // The saved dice title is cut to the value after ": ", with the R.string.DS20
                // title as default; "Dice Size: 20" gives "20".
                String diceSize = preferences.getString("diceSize", getString(R.string.DS20)).substring(preferences.getString("diceSize", getString(R.string.DS20)).indexOf(":") + 2);

                // Only the coin entry is translated between "coin" and "moneda"; numeric sizes
                // pass through unchanged.
                if(language.equals("es")) {
                    diceSize = diceSize.equals("coin") ? "moneda" : diceSize;
                    dice.setTitle("Tamaño del dado: " + diceSize);
                }
                else {
                    diceSize = diceSize.equals("moneda") ? "coin" : diceSize;
                    dice.setTitle("Dice Size: " + diceSize);
                }

                // The mode title is rebuilt from the saved mode so it matches the board that
                // createGrid builds next.
                navigationView.getMenu().findItem(R.id.changeMode).setTitle(getString(R.string.Mode) + mode);

                // createGrid stores these settings in actualGridSize and builds empty cells for
                // the loop below to fill.
                createGrid(mode, rows, columns);
            }

            // Missing keys fall back to "Player i" and a zero counter, which is what a first
            // launch shows.
            for(int i = 1; i <= rows*columns; i++) {
                TextView namePlayer = ((TextView) findViewById(getResources().getIdentifier("NamePlayer" + i, "id", getPackageName())));
                namePlayer.setText(preferences.getString("namePlayer" + i, "Player " + i));

                TextView counterPlayer = ((TextView) findViewById(getResources().getIdentifier("CounterPlayer" + i, "id", getPackageName())));

                // Counters are fitted to the max flag: with max on, "7" becomes "7/0"; with max
                // off, "7/10" becomes "7"; text already in the right form is kept.
                if (maxValue && !preferences.getString("counterPlayer" + i, "0").contains("/")) {
                    counterPlayer.setText(preferences.getString("counterPlayer" + i, "0") + "/0");
                } else if (!maxValue && preferences.getString("counterPlayer" + i, "0/0").contains("/")) {
                    counterPlayer.setText(preferences.getString("counterPlayer" + i, "0/0").substring(0, preferences.getString("counterPlayer" + i, "0/0").indexOf("/")));
                } else {
                    counterPlayer.setText(preferences.getString("counterPlayer" + i, "0"));
                }
            }
        } else {
            // Database branch: the chosen row supplies mode, max flag, size, names and counters.
            SaveListDbHelper mDbHelper = new SaveListDbHelper(this);

            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            // The row is matched by _id, so at most one row is returned and the sort order has no
            // effect.
            String selection = SaveListContract.SaveEntry._ID + " = ?";
            String[] selectionArgs = {"" + id};

            String sortOrder;

            sortOrder = SaveListContract.SaveEntry.COLUMN_NAME_SAVE_NAME + " DESC";

            Cursor cursor = db.query(
                    SaveListContract.SaveEntry.TABLE_NAME,   // The table to query
                    null,             // The array of columns to return (pass null to get all)
                    selection,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,                   // don't group the rows
                    null,                   // don't filter by row groups
                    sortOrder               // The sort order
            );

            // moveToNext moves from before the first row onto the matching row.
            cursor.moveToNext();

            String mode = cursor.getString(2);
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            MenuItem maxValue = navigationView.getMenu().findItem(R.id.maxvalue);

            // The max title is set before createGrid, which takes its max flag from that title and
            // resets counters to "0/0" when it is on; the loop below then writes the saved
            // counters over them.
            if (cursor.getInt(4) == 0) {
                maxValue.setTitle(R.string.MaxF);
            } else {
                maxValue.setTitle(R.string.MaxT);
            }

            // The mode title is updated from the stored mode so later saves and resizes use it.
            navigationView.getMenu().findItem(R.id.changeMode).setTitle(getString(R.string.Mode) + mode);

            int rows = cursor.getInt(5);
            int columns = cursor.getInt(6);

            // Rows come back in table order because the query passes null columns, so the reads
            // below rely on the column order in sqlCreateEntries: 0 _id, 1 save_name, 2 mode, 3
            // diezmil, 4 max_value, 5 rows, 6 columns, and then one name and counter pair per
            // player. Player i's name is at 5 + 2i and its counter at 6 + 2i, so player 1 uses
            // columns 7 and 8 and player 16 uses columns 37 and 38. Any new column placed before
            // the player pairs shifts all of these indexes.
            createGrid(mode, rows, columns);

            // Player names and counters start at column 7, one pair per player
            for (int i = 1; i <= rows * columns; i++) {
                ((TextView) findViewById(getResources().getIdentifier("NamePlayer" + i, "id", getPackageName()))).setText(cursor.getString(5 + (i * 2)));

                ((TextView) findViewById(getResources().getIdentifier("CounterPlayer" + i, "id", getPackageName()))).setText(cursor.getString(5 + (i * 2) + 1));
            }

            // The cursor and helper are closed only after every column has been read.
            cursor.close();
            mDbHelper.close();
        }
    }

    /**
     * onUpgrade runs this before recreating the table; IF EXISTS keeps it from failing when the
     * table is absent.
     */
    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + SaveListContract.SaveEntry.TABLE_NAME;

    /**
     * The table has 16 name and counter pairs after the fixed columns. openGrid reads columns by
     * position, so the fixed columns must keep their order.
     */
    private static final String sqlCreateEntries() {
        // The defaults are mode "Grid", increment 0, max 0, 4 rows and 2 columns; saveGrid sets
        // rows, columns, mode and max itself.
        String aux = "CREATE TABLE " + SaveListContract.SaveEntry.TABLE_NAME + " (" +
                SaveListContract.SaveEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                SaveListContract.SaveEntry.COLUMN_NAME_SAVE_NAME + " TEXT," +
                SaveListContract.SaveEntry.COLUMN_NAME_MODE + " TEXT DEFAULT \"Grid\"," +
                SaveListContract.SaveEntry.COLUMN_NAME_INCREMENT + " INT DEFAULT 0," +
                SaveListContract.SaveEntry.COLUMN_NAME_MAX + " INT DEFAULT 0," +
                SaveListContract.SaveEntry.ROWS + " INT DEFAULT 4," +
                SaveListContract.SaveEntry.COLUMNS + " INT DEFAULT 2";

        // Sixteen name and counter pairs match the largest board that resizeDialog offers, giving
        // 7 fixed columns plus 32, that is 39 in all.
        for(int i = 1; i <= 16; i++) {
            aux += "," + SaveListContract.SaveEntry.COLUMN_NAME_NAME + i + " TEXT DEFAULT \"Player " + i + "\"," +
                    SaveListContract.SaveEntry.COLUMN_NAME_COUNTER + i + " TEXT DEFAULT \"0\"";
        }

        // The closing parenthesis ends the column list of the CREATE TABLE statement.
        aux += ")";

        return aux;
    }

    /*
     * Table and column names of the save list.
     * */
    public final class SaveListContract {
        // To prevent someone from accidentally instantiating the contract class,
        // give it a private constructor.
        private SaveListContract() {}

    /* Inner class that defines the table contents */
        public class SaveEntry implements BaseColumns {
            /**
             * Table and column names shared by the create statement, saveGrid and the queries.
             */
            public static final String TABLE_NAME = "save_list";
            /**
             * The same "_id" name that BaseColumns defines, declared again here.
             */
            public static final String _ID = "_id";
            /**
             * save_name is the name shown in the open dialog and matched by createSave's LIKE
             * query.
             */
            public static final String COLUMN_NAME_SAVE_NAME = "save_name";
            public static final String COLUMN_NAME_MODE = "mode";
            /**
             * The increment column is created with a default but is not written by saveGrid or
             * read by openGrid.
             */
            public static final String COLUMN_NAME_INCREMENT = "diezmil";
            public static final String COLUMN_NAME_MAX = "max_value";
            public static final String ROWS = "rows";
            public static final String COLUMNS = "columns";

            /**
             * Player columns are this prefix plus the player number 1 to 16, matching the names
             * sqlCreateEntries creates and saveGrid fills.
             */
            public static final String COLUMN_NAME_NAME = "player_name_";
            public static final String COLUMN_NAME_COUNTER = "player_counter_";
        }
    }

    /**
     * Lists saved boards by name; choosing one opens a second dialog that opens or deletes that
     * save.
     */
    private void displayDatabaseInfo() {
        SaveListDbHelper mDbHelper = new SaveListDbHelper(this);

        // The database stays open after this method returns, because the delete button runs a
        // query on it later; the open and delete buttons close the helper.
        final SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String[] columns = {
                SaveListContract.SaveEntry._ID,
                SaveListContract.SaveEntry.COLUMN_NAME_SAVE_NAME
        };

        String orderBy = SaveListContract.SaveEntry.COLUMN_NAME_SAVE_NAME + " ASC";

        // Only _id and save_name are read, in name order, to build the list.
        Cursor cursor = db.query(SaveListContract.SaveEntry.TABLE_NAME, columns, null, null, null, null, orderBy);

        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);

        alert.setTitle(R.string.SavedFiles);
        // With no rows the dialog shows the R.string.none message and an empty list.
        if(cursor.getCount() == 0) {
            alert.setMessage(R.string.none);
        }

        // Names and ids go into parallel arrays by cursor position, so the list index given to the
        // click handler picks the matching row id.
        final String[] saves = new String[cursor.getCount()];
        final int[] savesId = new int[cursor.getCount()];

        while (cursor.moveToNext()) {
            saves[cursor.getPosition()] = cursor.getString(1);
            savesId[cursor.getPosition()] = cursor.getInt(0);
        }

        // Each list entry opens a follow-up dialog that acts on the save at that index.
        alert.setItems(saves, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int thisOne) {

                android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Options.this);

                alert.setTitle(R.string.sorry);

                alert.setPositiveButton(R.string.Open, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Any name other than "LastSave" and "NewGrid" selects the database branch
                        // of openGrid. The id is what picks the row.
                        mDbHelper.close();
                        // Any save name other than "LastSave" and "NewGrid" selects openGrid's
                        // database branch; the text passed here is never used beyond that test.
                        openGrid("Don't", savesId[thisOne]);
                    }
                });

                alert.setNegativeButton(R.string.Delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // LIKE with the plain id text and no wildcards matches only the row whose
                        // _id equals it.
                        String selection = SaveListContract.SaveEntry._ID + " LIKE ?";
                        String[] selectionArgs = {"" + savesId[thisOne]};
                        db.delete(SaveListContract.SaveEntry.TABLE_NAME, selection, selectionArgs);
                        mDbHelper.close();
                        dialog.cancel();
                    }
                });

                alert.show();
            }
        });
        alert.show();

        // The cursor can be closed here because its values were copied into the two arrays.
        cursor.close();
    }

    /**
     * Offers board sizes for the current mode and rebuilds the board at the chosen size, keeping
     * names and counters where cells remain.
     */
    public void resizeDialog() {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("actualGridSize", MODE_PRIVATE);
        final String mode = sharedPreferences.getString("mode", "Grid");

        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);

        final String words[];
        final int rowsArray[];
        final int columnsArray[];

        // Scroll mode offers 16 down to 1 rows of one column: index 0 is "16" and index 15 is "1".
        if(mode.equals("Scroll")) {
            alert.setTitle(R.string.Resize);
            words = new String[16];
            rowsArray = new int[16];
            columnsArray = new int[16];

            for (int i = words.length - 1; i >= 0; i--) {
                rowsArray[words.length - 1 - i] = i + 1;
                columnsArray[words.length - 1 - i] = 1;
                words[words.length - 1 - i] = (i + 1) + "";
            }
        } else {
            alert.setTitle(R.string.ResizeRC);
            words = new String [16];
            rowsArray = new int[16];
            columnsArray = new int[16];

            // Filled from the last entry backwards, so the biggest grid comes first
            int index = words.length - 1;
            // For the Grid list, index = 15 - ((rows - 1) * 4 + (columns - 1)), so "4x4" is at 0,
            // "2x1" at 11 and "1x1" at 15.
            for (int auxRows = 1; auxRows <= 4; auxRows++) {
                for (int auxColumns = 1; auxColumns <= 4; auxColumns++) {
                    rowsArray[index] = auxRows;
                    columnsArray[index] = auxColumns;
                    words[index] = rowsArray[index] + "x" + columnsArray[index];
                    index--;
                }
            }
        }

        // The list index picks the same entry from rowsArray and columnsArray.
        alert.setItems(words, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int thisOne) {

                // Save, rebuild, restore: cells that still exist get their old names and counters
                // back from NewGrid, and other cells take whatever NewGrid holds for them or the
                // defaults.
                saveGrid("NewGrid");
                createGrid(mode, rowsArray[thisOne], columnsArray[thisOne]);
                openGrid("NewGrid", 0);
            }
        });

        alert.show();
    }

    /**
     * Flips a coin or rolls dice depending on the dice-size title, and shows the result in a
     * dialog.
     */
    public void rollDice() {
        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        MenuItem dice = navigationView.getMenu().findItem(R.id.diceSize);
        MenuItem diceQuantity = navigationView.getMenu().findItem(R.id.diceQ);
        int number;

        // The coin is detected by comparing the title value with the localized coin string;
        // openGrid rewrites the saved title in the current language so this comparison holds after
        // a restart.
        if (dice.getTitle().toString().substring(dice.getTitle().toString().indexOf(":") + 2).equals(getString(R.string.coin))) {
            // floor(random * 2 + 1) gives 1 for heads and 2 for tails.
            number = (int) Math.floor(Math.random() * 2 + 1);

            alert.setTitle(R.string.coin_flip);
            if (number == 1) {
                alert.setMessage(R.string.head);
            } else {
                alert.setMessage(R.string.tails);
            }
        } else {

            // Dice count and sides are parsed from their drawer titles, taking the text two
            // characters after each title's first colon.
            int diceQ = Integer.parseInt(diceQuantity.getTitle().toString().substring(diceQuantity.getTitle().toString().indexOf(":") + 2));
            int sides = Integer.parseInt(dice.getTitle().toString().substring(dice.getTitle().toString().indexOf(":") + 2));

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("actualGridSize", MODE_PRIVATE);
            // forEach comes from preferences, unlike the size and count, which come from titles.
            final boolean forEach = sharedPreferences.getBoolean("forEach", false);

            String message = "";

            // Three cases: one die for the table, several dice for the table, or the set of dice
            // rolled once for each player.
            if(diceQ == 1 && !forEach) {
                // This gives a value from 1 to sides. 1 and sides are the lowest and highest rolls.
                number = (int) Math.floor(Math.random() * sides + 1);
                // The three toasts check separately, so a single die can show more than one of
                // them.
                if (sides == 6) makeToast(getString(R.string.boring));
                if (number == 1) makeToast("JA!  JA!");
                if (number == sides) makeToast(getString(R.string.critical));
                message += number;
            } else if(!forEach) {
                // Results are joined with ", ", e.g. "3, 6, 1" for three dice.
                for (int i = 1; i <= diceQ; i++) {
                    number = (int) Math.floor(Math.random() * sides + 1);
                    message += number;
                    if (i != diceQ) {
                        message += ", ";
                    }
                }
            } else {
                // Each player gets one line, e.g. two dice for two players gives "Player 1: 3, 5",
                // then a line break, then "Player 2: 1, 4", with no break after the last line.
                int total = sharedPreferences.getInt("rows", 3) * sharedPreferences.getInt("columns", 2);
                for(int j = 1 ; j <= total; j++) {
                    TextView playerName = (TextView) findViewById(getResources().getIdentifier("NamePlayer" + j, "id", getPackageName()));
                    message += playerName.getText().toString() + ": ";
                    for (int i = 1; i <= diceQ; i++) {
                        number = (int) Math.floor(Math.random() * sides + 1);
                        message += number;
                        if (i != diceQ) {
                            message += ", ";
                        } else if(j != total) {
                            message += "\n";
                        }
                    }
                }
            }

            // Every dice case ends with the same title and the text built above.
            alert.setTitle(R.string.DiceIs);
            alert.setMessage(message);
        }

        alert.show();
    }

    /**
     * Offers a coin or 4, 6, 8, 10, 12, 20 or 100 sides; the choice lives only in the dice-size
     * title.
     */
    public void chooseDice() {
        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);

        alert.setTitle(R.string.Choose);

        // The coin entry uses the localized string, which is the same string rollDice compares
        // against.
        final String[] dices = new String[8];

        dices[0] = getString(R.string.coin);
        dices[1] = "4";
        dices[2] = "6";
        dices[3] = "8";
        dices[4] = "10";
        dices[5] = "12";
        dices[6] = "20";
        dices[7] = "100";

        alert.setItems(dices, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
                MenuItem dice = navigationView.getMenu().findItem(R.id.diceSize);
                // The title is R.string.DS plus the choice, so rollDice and onPrepareOptionsMenu
                // can read the value two characters after the colon.
                dice.setTitle(getString(R.string.DS) + dices[item]);
                // Invalidating the menu makes onPrepareOptionsMenu load the icon for the new size.
                Options.this.supportInvalidateOptionsMenu();
            }
        });

        alert.show();
    }

    /**
     * Offers 1 to 10 dice, updating the title that rollDice parses and the DQ preference that
     * onCreate uses for the title.
     */
    public void diceQ() {
        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);

        alert.setTitle(R.string.CDQ);

        final String[] dices = new String[10];

        dices[0] = "1";
        dices[1] = "2";
        dices[2] = "3";
        dices[3] = "4";
        dices[4] = "5";
        dices[5] = "6";
        dices[6] = "7";
        dices[7] = "8";
        dices[8] = "9";
        dices[9] = "10";

        alert.setItems(dices, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
                MenuItem dice = navigationView.getMenu().findItem(R.id.diceQ);
                dice.setTitle(getString(R.string.DQ) + " " + dices[item]);

                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("actualGridSize", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                // The count is stored as the text shown, e.g. "3", because onCreate puts it
                // straight into the title.
                editor.putString("DQ", dices[item]).commit();
                // The menu is invalidated here as well, which reruns onPrepareOptionsMenu.
                Options.this.supportInvalidateOptionsMenu();
            }
        });

        alert.show();
    }

    /**
     * Folds each counter's pending part into its value and records the folded delta in log.
     */
    public void apply() {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("actualGridSize", MODE_PRIVATE);

        // Only the first rows*columns players are processed, so log rows for unused slots keep
        // their old entries.
        int total = sharedPreferences.getInt("rows", 3) * sharedPreferences.getInt("columns", 2);

        for (int i = 1; i <= total; i++) {
            TextView counter = ((TextView) findViewById(getResources().getIdentifier("CounterPlayer" + i, "id", getPackageName())));
            String ActualValue = counter.getText().toString();
            String plus;
            String minus = "";
            // As in the button handler, the leading sign is put aside so an inner "-" marks a
            // pending delta.
            if(ActualValue.substring(0, 1).equals("-")) {
                ActualValue = ActualValue.substring(1);
                minus = "-";
            }
            // With a max the pending part sits between the value and the "/".
            if (ActualValue.contains("/")) {
                if (ActualValue.contains("+")) {
                    // "5+3/10" logs "+3" and becomes 8 + "/10", that is "8/10".
                    plus = ActualValue.substring(ActualValue.indexOf("+"), ActualValue.indexOf("/"));
                    ActualValue = Integer.parseInt(minus + ActualValue.substring(0, ActualValue.indexOf("+"))) + Integer.parseInt(ActualValue.substring(ActualValue.indexOf("+") + 1, ActualValue.indexOf("/"))) + ActualValue.substring(ActualValue.indexOf("/"));
                } else if (ActualValue.contains("-")) {
                    // "5-2/10" logs "-2" and becomes 5 + -2, that is "3/10".
                    plus = ActualValue.substring(ActualValue.indexOf("-"), ActualValue.indexOf("/"));
                    ActualValue = Integer.parseInt(minus + ActualValue.substring(0, ActualValue.indexOf("-"))) + Integer.parseInt(ActualValue.substring(ActualValue.indexOf("-"), ActualValue.indexOf("/"))) + ActualValue.substring(ActualValue.indexOf("/"));
                } else {
                    // With no pending part the value is written back unchanged with its sign
                    // restored, and "+0" is logged.
                    plus = "+0";
                    ActualValue = minus + ActualValue;
                }
            } else {
                // Without a max: "-3+2" logs "+2" and becomes -3 + 2 = "-1".
                if (ActualValue.contains("+")) {
                    plus = ActualValue.substring(ActualValue.indexOf("+"));
                    ActualValue = Integer.parseInt(minus + ActualValue.substring(0, ActualValue.indexOf("+"))) + Integer.parseInt(ActualValue.substring(ActualValue.indexOf("+") + 1)) + "";
                } else if (ActualValue.contains("-")) {
                    // "-3-2" logs "-2" and becomes -3 + -2 = "-5".
                    plus = ActualValue.substring(ActualValue.indexOf("-"));
                    ActualValue = Integer.parseInt(minus + ActualValue.substring(0, ActualValue.indexOf("-"))) + Integer.parseInt(ActualValue.substring(ActualValue.indexOf("-"))) + "";
                } else {
                    // No pending part leaves the value unchanged and logs "+0".
                    plus = "+0";
                    ActualValue = minus + ActualValue;
                }
            }
            counter.setText(ActualValue);
            // Each row shifts left by one, dropping index 0, so only the last five deltas remain
            // with the newest at index 4.
            for(int j = 0; j < 4; j++) {
                log[i-1][j] = log[i-1][j+1];
            }
            log[i-1][4] = plus;
        }
    }

    /**
     * Shows each player's five logged deltas, oldest first, with a button that resets the log.
     */
    public void showLog() {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("actualGridSize", MODE_PRIVATE);
        int total = sharedPreferences.getInt("rows", 3) * sharedPreferences.getInt("columns", 2);
        String message = "";

        for(int i = 1 ; i <= total; i++) {
            TextView playerName = (TextView) findViewById(getResources().getIdentifier("NamePlayer" + i, "id", getPackageName()));
            message += playerName.getText().toString() + ": ";
            // Entries are separated by ", " plus an extra space, and a line break follows every
            // player except the last.
            for(int j = 0; j < 5; j++) {
                message += log[i-1][j];
                if(j != 4) {
                    message += ",  ";
                } else if(i != total) {
                    message += "\n";
                }
            }
        }

        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Options.this);

        alert.setTitle("Log");
        alert.setMessage(message);

        // Reset clears all sixteen rows, including slots beyond the current board.
        alert.setNegativeButton("Reset Log", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                for(int i = 0; i < 16; i++) {
                    for(int j = 0; j < 5; j++) {
                        log[i][j] = "+0";
                    }
                }
            }
        });

        alert.show();
    }
}
