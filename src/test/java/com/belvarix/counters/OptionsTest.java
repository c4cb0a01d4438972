/*
 * Robolectric tests drive the counters activity the way a user would, through its cell views, its
 * toolbar and drawer menu items, and the dialogs and toasts those open, then check visible text
 * and stored state. Each test calls start first, which fills the shared controller and activity
 * fields. restart tears that instance down and launches a fresh one, so persisted settings, saves
 * and the session can be checked. Every action helper idles the main looper afterwards, so
 * dialogs, toasts and grid rebuilds the activity posted exist before the next lookup.
 */
package com.belvarix.counters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.AlarmClock;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
    /**
     * Replaced on every start, so after restart both refer to the new instance and every helper
     * reads from it.
     */
    ActivityController<Options> controller;
    Options activity;

    /** Starts the app as a launcher does: the manifest's launcher intent, created, started and resumed. */
    @SuppressWarnings("unchecked")
    void start() throws Exception {
        // Finds the launcher activity from the manifest instead of naming the class; with no
        // launcher entry, launch is null and the next line throws.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.belvarix.counters");
        // The unchecked cast is not verified here; a launcher that is not an Options shows up as a
        // ClassCastException when controller.get() is assigned below.
        Class<Options> launcher = (Class<Options>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start, post-create and resume, and makes it
        // visible.
        controller = Robolectric.buildActivity(launcher, launch).setup();
        activity = controller.get();
        // Runs work the activity posted while starting, so views and menus are in place before the
        // test looks them up.
        idle();
    }

    TextView view(String idName) {
        // Resolves the id by name at run time so tests can build names such as NamePlayer3 in
        // loops; an unknown name resolves to 0, and the NamePlayer7 checks expect that to match no
        // view.
        return activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
    }

    String text(String idName) {
        // Throws if the named view is absent, so it is used only for cells the test expects to
        // exist.
        return view(idName).getText().toString();
    }

    void idle() {
        // Runs every task already due on the main looper without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void restart() throws Exception {
        // Pausing, stopping and destroying lets the activity persist its state as it would when
        // the user leaves; start then builds a new instance in the same application, which reads
        // that state back.
        controller.pause().stop().destroy();
        start();
    }

    MenuItem drawerItem(int id) {
        // Read-only lookup used to check drawer item titles, which the activity rewrites to show
        // each setting.
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(id);
    }

    /**
     * Selects the item through its menu as a tap would, reaching the activity's selection handler,
     * then idles so any dialog it opens is showing.
     */
    void drawer(int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    Menu toolbarMenu() {
        // Holds the activity's options menu; the dice test reads item 0 of it, so item order
        // matters.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    void toolbar(int id) {
        toolbarMenu().performIdentifierAction(id, 0);
        idle();
    }

    AlertDialog dialog() {
        // Always the most recent dialog, so each helper below acts on whatever the last action
        // opened; a dialog of another class fails the cast.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    String message() {
        // Only dialogs built with a message have this view; on list dialogs the lookup gives null
        // and the call throws.
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    EditText field() {
        // Takes the first child of the dialog's custom panel, which the name, counter, max, save
        // and timer dialogs fill with their text field.
        return (EditText) ((ViewGroup) dialog().findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
    }

    void choose(int position) {
        // With a null view the list's click listener still receives the position, which is what
        // the choice dialogs act on.
        dialog().getListView().performItemClick(null, position, position);
        idle();
    }

    void answer(String typed) {
        field().setText(typed);
        // Typing and then pressing the positive button is how every edit dialog in these tests is
        // answered.
        press(DialogInterface.BUTTON_POSITIVE);
    }

    void press(int button) {
        // getButton returns null for a button the dialog lacks, so pressing one that was never set
        // throws.
        dialog().getButton(button).performClick();
        idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startShowsGridToolbarAndDrawer() throws Exception {
        start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(4, toolbar.getMenu().size());
        // A fresh start has six cells, each with a default name, a 0 counter and its ButtonPlus5
        // labelled +5.
        for (int i = 1; i <= 6; i++) {
            assertEquals("Player " + i, text("NamePlayer" + i));
            assertEquals("0", text("CounterPlayer" + i));
            assertEquals("+5", text("ButtonPlus5Player" + i));
        }
        assertEquals(null, view("NamePlayer7"));
        assertNotNull(activity.findViewById(R.id.BannerID));
        assertEquals("Dice Size: 20", drawerItem(R.id.diceSize).getTitle().toString());
        assertEquals("Keep screen on: True", drawerItem(R.id.screenON).getTitle().toString());

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        View root = activity.getWindow().getDecorView();
        // setup has laid out the decor view, so it has a size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Native graphics mode makes this a real rendering of the first screen; the path is
        // relative to the working directory, and its target folder must exist.
        try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ArrayList<View> toggle = new ArrayList<>();
        // The drawer toggle is found by its content description; get(0) throws if the toolbar has
        // no such button.
        toolbar.findViewsWithText(toggle, "Open navigation drawer", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        toggle.get(0).performClick();
        settle(root, bitmap);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // With the drawer open, back closes the drawer instead of leaving the activity.
        activity.onBackPressed();
        settle(root, bitmap);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void buttonsChangeThePendingPartWhileTurnChangesAreOn() throws Exception {
        start();
        // With turn changes on, a counter reads value, then a signed pending part, then an
        // optional /max; a button changes only the pending part, so 0 becomes 0+1.
        view("ButtonPlus1Player1").performClick();
        assertEquals("0+1", text("CounterPlayer1"));
        view("CounterPlayer2").setText("5+1");
        // A pending 1 minus 5 gives -4, shown as 5-4, and the base 5 is untouched.
        view("ButtonMinus5Player2").performClick();
        assertEquals("5-4", text("CounterPlayer2"));
        view("CounterPlayer3").setText("-3-2/10");
        // A pending -2 plus 5 gives 3, and the /10 max is kept: -3+3/10.
        view("ButtonPlus5Player3").performClick();
        assertEquals("-3+3/10", text("CounterPlayer3"));
        view("CounterPlayer4").setText("x");
        view("ButtonPlus1Player4").performClick();
        // Text matching none of these forms is left as it was, and a toast reports it.
        assertEquals("The counter has an unknown format", ShadowToast.getTextOfLatestToast());
        assertEquals("x", text("CounterPlayer4"));
    }

    @Test
    public void applyFoldsPendingChangesInAndTheLogKeepsThem() throws Exception {
        start();
        view("CounterPlayer1").setText("12+5/40");
        view("CounterPlayer2").setText("-3-2");
        // Apply adds each pending part to its value, so 12+5/40 becomes 17/40 and -3-2 becomes -5.
        toolbar(R.id.apply);
        assertEquals("17/40", text("CounterPlayer1"));
        assertEquals("-5", text("CounterPlayer2"));
        drawer(R.id.log);
        // The log lists five entries per player with the newest last, so the applied +5 and -2 end
        // each line.
        assertTrue(message().startsWith("Player 1: +0,  +0,  +0,  +0,  +5\nPlayer 2: +0,  +0,  +0,  +0,  -2\n"));
        // After the negative button on the log dialog, reopening the log shows every entry at +0.
        press(DialogInterface.BUTTON_NEGATIVE);
        drawer(R.id.log);
        assertTrue(message().startsWith("Player 1: +0,  +0,  +0,  +0,  +0\nPlayer 2: +0,"));
    }

    @Test
    public void tappingANameOrACounterEditsIt() throws Exception {
        start();
        // Tapping a name opens a dialog prefilled with the current name, and the positive button
        // stores the typed text.
        view("NamePlayer1").performClick();
        assertEquals("Player 1", field().getText().toString());
        answer("Ann");
        assertEquals("Ann", text("NamePlayer1"));
        view("CounterPlayer1").setText("3+2/10");
        view("CounterPlayer1").performClick();
        // The counter dialog is prefilled without the max; the answer replaces the value and
        // pending part while /10 stays.
        assertEquals("3+2", field().getText().toString());
        answer("7");
        assertEquals("7/10", text("CounterPlayer1"));
        view("CounterPlayer1").performClick();
        // An empty answer is refused with a toast and leaves the counter unchanged.
        answer("");
        assertEquals("That name is not allowed", ShadowToast.getTextOfLatestToast());
        assertEquals("7/10", text("CounterPlayer1"));
    }

    @Test
    public void longPressOnACounterEditsItsMax() throws Exception {
        start();
        view("CounterPlayer1").setText("4/10");
        // A long press edits only the max: prefilled with 10 and answered with 20, while the value
        // 4 is kept.
        view("CounterPlayer1").performLongClick();
        assertEquals("10", field().getText().toString());
        answer("20");
        assertEquals("4/20", text("CounterPlayer1"));
    }

    @Test
    public void maxValueModeRebuildsTheGridKeepingNamesAndValues() throws Exception {
        start();
        view("NamePlayer2").setText("Bo");
        view("CounterPlayer2").setText("7");
        // Turning max-value mode on rebuilds the grid. Names and values survive, and each counter
        // gains a /0 max, which turning the mode off drops again.
        drawer(R.id.maxvalue);
        assertEquals("Max value: True", drawerItem(R.id.maxvalue).getTitle().toString());
        assertEquals("Bo", text("NamePlayer2"));
        assertEquals("7/0", text("CounterPlayer2"));
        assertEquals("0/0", text("CounterPlayer1"));
        drawer(R.id.maxvalue);
        assertEquals("Max value: False", drawerItem(R.id.maxvalue).getTitle().toString());
        assertEquals("7", text("CounterPlayer2"));
    }

    @Test
    public void diceFollowTheChosenSizeQuantityAndPlayers() throws Exception {
        start();
        Menu menu = toolbarMenu();
        // Size choice 0 turns the roll into a coin: the toolbar action is retitled and the roll
        // answers Heads or Tails.
        drawer(R.id.diceSize);
        choose(0);
        assertEquals("Roll Dice", menu.getItem(0).getTitle().toString());
        toolbar(R.id.rollDice);
        assertTrue(message().equals("Heads") || message().equals("Tails"));

        drawer(R.id.diceSize);
        // Size choice 2 gives faces 1 to 6 and puts an icon on the action; quantity choice 2 rolls
        // three dice, joined by a comma and a space.
        choose(2);
        assertNotNull(menu.getItem(0).getIcon());
        drawer(R.id.diceQ);
        choose(2);
        toolbar(R.id.rollDice);
        String[] rolls = message().split(", ");
        assertEquals(3, rolls.length);
        for (String roll : rolls) {
            assertTrue(Integer.parseInt(roll) >= 1 && Integer.parseInt(roll) <= 6);
        }
        // Rolling for each player gives one line per cell, six here, each holding three dice.
        drawer(R.id.forEach);
        toolbar(R.id.rollDice);
        String[] lines = message().split("\n");
        assertEquals(6, lines.length);
        assertTrue(lines[5].matches("Player 6: [1-6], [1-6], [1-6]"));
    }

    @Test
    public void decideOrderNamesARandomPlayer() throws Exception {
        start();
        toolbar(R.id.decideOrder);
        // Picks one cell and shows its name.
        assertTrue(message().matches("Player [1-6]"));
    }

    @Test
    public void orderSortsNamesAndValuesTogether() throws Exception {
        start();
        // Ordering folds any pending part in before sorting and moves names with their values.
        // Ascending, the values 0, 2, 3, 4, 5 (from 1+4) and 9 fill cells 1 to 6.
        String[] values = {"3", "1+4", "2", "9", "0", "4"};
        for (int i = 1; i <= 6; i++) {
            view("NamePlayer" + i).setText("P" + values[i - 1]);
            view("CounterPlayer" + i).setText(values[i - 1]);
        }
        toolbar(R.id.Order);
        assertEquals("P0 0", text("NamePlayer1") + " " + text("CounterPlayer1"));
        assertEquals("P1+4 5", text("NamePlayer5") + " " + text("CounterPlayer5"));
        assertEquals("P9 9", text("NamePlayer6") + " " + text("CounterPlayer6"));
        // With a descending sort, the same values run from 9 in cell 1 down to 0 in cell 6.
        drawer(R.id.sort);
        assertEquals("Sort: Descending", drawerItem(R.id.sort).getTitle().toString());
        toolbar(R.id.Order);
        assertEquals("P9 9", text("NamePlayer1") + " " + text("CounterPlayer1"));
        assertEquals("P0 0", text("NamePlayer6") + " " + text("CounterPlayer6"));
    }

    @Test
    public void stepSizesRelabelTheButtonsAndStay() throws Exception {
        start();
        // Step choice 1 sets the small and large steps to 100 and 50 for every cell's buttons, as
        // the labels and drawer title show.
        drawer(R.id.diezmil);
        choose(1);
        assertEquals("-100 -50 +100 +50", text("ButtonMinus1Player3") + " " + text("ButtonMinus5Player3")
                + " " + text("ButtonPlus1Player3") + " " + text("ButtonPlus5Player3"));
        assertEquals("Increments: 100/50", drawerItem(R.id.diezmil).getTitle().toString());
        drawer(R.id.resize);
        // Resizing to 4x4 gives the new cells the same step labels. After restart the steps
        // remain, and a +50 tap adds 50 to the pending part.
        choose(0);
        assertEquals("+100", text("ButtonPlus1Player16"));
        restart();
        assertEquals("+50", text("ButtonPlus5Player1"));
        view("ButtonPlus5Player1").performClick();
        assertEquals("0+50", text("CounterPlayer1"));
    }

    @Test
    public void turnChangesOffAppliesPendingAndChangesValuesDirectly() throws Exception {
        start();
        view("CounterPlayer1").setText("5+2");
        // Switching turn changes off first applies pending parts, so 5+2 gives 7, and hides Apply;
        // buttons then change the value itself, so 7-1 gives 6.
        drawer(R.id.turnChanges);
        assertEquals("7", text("CounterPlayer1"));
        assertEquals("Turn changes: False", drawerItem(R.id.turnChanges).getTitle().toString());
        assertFalse(toolbarMenu().findItem(R.id.apply).isVisible());
        view("ButtonMinus1Player1").performClick();
        assertEquals("6", text("CounterPlayer1"));
        drawer(R.id.turnChanges);
        assertTrue(toolbarMenu().findItem(R.id.apply).isVisible());
    }

    @Test
    public void directChangesWarnOutOfRangeAndKeepTheMax() throws Exception {
        start();
        // With direct changes a counter may leave its range: 10/10 plus 1 is stored as 11/10 with
        // a toast, and the max is kept.
        drawer(R.id.turnChanges);
        view("CounterPlayer1").setText("-3/10");
        view("ButtonPlus1Player1").performClick();
        assertEquals("-2/10", text("CounterPlayer1"));
        view("CounterPlayer2").setText("10/10");
        view("ButtonPlus1Player2").performClick();
        assertEquals("11/10", text("CounterPlayer2"));
        assertEquals("The value is out of range", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resizeKeepsTheNamesAndValuesOfKeptCells() throws Exception {
        start();
        view("NamePlayer1").setText("Ann");
        view("CounterPlayer4").setText("8");
        drawer(R.id.resize);
        // The resize list has 16 entries, from 4x4 first to 1x1 last; choice 10 leaves four cells,
        // and the first and fourth keep their name and value.
        assertEquals(16, dialog().getListView().getAdapter().getCount());
        assertEquals("4x4", dialog().getListView().getAdapter().getItem(0));
        assertEquals("1x1", dialog().getListView().getAdapter().getItem(15));
        choose(10);
        assertEquals("Ann", text("NamePlayer1"));
        assertEquals("8", text("CounterPlayer4"));
        assertEquals(null, view("NamePlayer5"));
    }

    @Test
    public void scrollModePutsTheCellsInTheScrollView() throws Exception {
        start();
        drawer(R.id.changeMode);
        // Choosing scroll mode opens a count list starting at 16; choice 13 gives three cells,
        // placed inside the scroll view's child while the grid is emptied.
        choose(1);
        assertEquals("Mode: Scroll", drawerItem(R.id.changeMode).getTitle().toString());
        assertEquals("16", dialog().getListView().getAdapter().getItem(0));
        choose(13);
        ViewGroup scroll = activity.findViewById(R.id.scrollView2);
        assertEquals(3, ((ViewGroup) scroll.getChildAt(0)).getChildCount());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.gridView)).getChildCount());
        assertEquals("Player 3", text("NamePlayer3"));
        assertEquals(null, view("NamePlayer4"));
    }

    @Test
    public void resetGivesDefaultNamesAndCounters() throws Exception {
        start();
        view("NamePlayer2").setText("Bo");
        view("CounterPlayer2").setText("9");
        // Reset restores default names and 0 counters and confirms with a toast.
        drawer(R.id.action_reset);
        assertEquals("Player 2", text("NamePlayer2"));
        assertEquals("0", text("CounterPlayer2"));
        assertEquals("Names and counters reset", ShadowToast.getTextOfLatestToast());
    }

    long saves() {
        // Counts rows in the save_list table through the activity's inner helper, which needs an
        // enclosing instance, hence activity.new.
        return DatabaseUtils.queryNumEntries(activity.new SaveListDbHelper(activity).getReadableDatabase(), "save_list");
    }

    @Test
    public void saveSuggestsTheNextDefaultNameAndStoresARow() throws Exception {
        start();
        drawer(R.id.create_new);
        // The suggested name is numbered: 1 at first, 2 after that save, and 1 again after a third
        // save under a typed name.
        assertEquals("My saved game number 1", field().getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        drawer(R.id.create_new);
        assertEquals("My saved game number 2", field().getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, saves());
        drawer(R.id.create_new);
        answer("My saved game number 2 b");
        drawer(R.id.create_new);
        assertEquals("My saved game number 1", field().getText().toString());
    }

    @Test
    public void reservedOrEmptySaveNamesAreRefused() throws Exception {
        start();
        // An empty name and the names LastSave and NewGrid are each refused with a toast, and no
        // row is written.
        for (String name : new String[] {"", "LastSave", "NewGrid"}) {
            drawer(R.id.create_new);
            answer(name);
            assertEquals("That name is not allowed", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0, saves());
    }

    @Test
    public void openRestoresASaveAndDeleteRemovesIt() throws Exception {
        start();
        // The save holds max-value mode, the grid from resize choice 14 (two cells, as the
        // restored grid shows), and each cell's name and counter, all changed afterwards so that
        // opening must restore them.
        drawer(R.id.maxvalue);
        drawer(R.id.resize);
        choose(14);
        view("NamePlayer2").setText("Bo");
        view("CounterPlayer2").setText("3/12");
        drawer(R.id.create_new);
        answer("Bandicoot");
        drawer(R.id.maxvalue);
        drawer(R.id.action_reset);

        drawer(R.id.open);
        assertEquals("Bandicoot", dialog().getListView().getAdapter().getItem(0));
        // In the open dialog the positive button loads the chosen save and the negative button
        // deletes it; with no saves left the dialog reads none.
        choose(0);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Max value: True", drawerItem(R.id.maxvalue).getTitle().toString());
        assertEquals("Bo", text("NamePlayer2"));
        assertEquals("3/12", text("CounterPlayer2"));
        assertEquals(null, view("NamePlayer3"));

        drawer(R.id.open);
        choose(0);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, saves());
        drawer(R.id.open);
        assertEquals("none", message());
    }

    @Test
    public void leavingAndStartingAgainRestoresTheSession() throws Exception {
        // Restarting restores the session: max-value mode, dice size 100 from choice 7, the
        // two-cell grid from choice 11, and the names and counters.
        start();
        drawer(R.id.maxvalue);
        drawer(R.id.diceSize);
        choose(7);
        drawer(R.id.resize);
        choose(11);
        view("NamePlayer2").setText("Bo");
        view("CounterPlayer2").setText("5/9");
        restart();
        assertEquals("Bo", text("NamePlayer2"));
        assertEquals("5/9", text("CounterPlayer2"));
        assertEquals(null, view("NamePlayer3"));
        assertEquals("Max value: True", drawerItem(R.id.maxvalue).getTitle().toString());
        assertEquals("Dice Size: 100", drawerItem(R.id.diceSize).getTitle().toString());
    }

    @Test
    public void languageSwitchesOnTheNextStart() throws Exception {
        start();
        // Switching language finishes the activity. The next start shows the drawer titles in
        // Spanish, and switching again restores English.
        drawer(R.id.lang);
        assertTrue(activity.isFinishing());
        restart();
        assertEquals("Idioma: es", drawerItem(R.id.lang).getTitle().toString());
        assertEquals("Valor máximo: No", drawerItem(R.id.maxvalue).getTitle().toString());
        assertEquals("Tamaño del dado: 20", drawerItem(R.id.diceSize).getTitle().toString());
        drawer(R.id.lang);
        restart();
        assertEquals("Language: en", drawerItem(R.id.lang).getTitle().toString());
        assertEquals("Max value: False", drawerItem(R.id.maxvalue).getTitle().toString());
    }

    @Test
    public void keepScreenOnIsSetOnTheNextStart() throws Exception {
        start();
        int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Keep screen on is set at start; toggling it finishes the activity, and the next start
        // leaves the window flag cleared.
        assertEquals(flag, activity.getWindow().getAttributes().flags & flag);
        drawer(R.id.screenON);
        assertTrue(activity.isFinishing());
        restart();
        assertEquals(0, activity.getWindow().getAttributes().flags & flag);
        assertEquals("Keep screen on: False", drawerItem(R.id.screenON).getTitle().toString());
    }

    @Test
    public void bannerCanBeTurnedOffAndOn() throws Exception {
        start();
        view("NamePlayer1").setText("Ann");
        // Turning the banner off removes its view and retitles the item while keeping names;
        // turning it on brings the view back.
        drawer(R.id.Disable);
        assertEquals(null, activity.findViewById(R.id.BannerID));
        assertEquals("Enable banner", drawerItem(R.id.Disable).getTitle().toString());
        assertEquals("Ann", text("NamePlayer1"));
        drawer(R.id.Disable);
        assertNotNull(activity.findViewById(R.id.BannerID));
        assertEquals("Disable ads", drawerItem(R.id.Disable).getTitle().toString());
    }

    @Test
    public void fullScreenAdThatNeverLoadsAsksToTryLater() throws Exception {
        start();
        // The full-screen ad never loads, so the action shows a toast asking to try later.
        drawer(R.id.beardPoints);
        assertEquals("No ad is ready, try later", ShadowToast.getTextOfLatestToast());
        assertEquals(4, activity.fail);
    }

    @Test
    public void shareOffersTheStoreLink() throws Exception {
        start();
        drawer(R.id.share);
        // Sharing starts a chooser wrapping a plain-text send intent whose text is the app's store
        // page.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("https://play.google.com/store/apps/details?id=com.belvarix.counters",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void timerStartsTheDeviceTimerForTheMinutesTyped() throws Exception {
        start();
        // A clock activity is registered for ACTION_SET_TIMER in the default category, so the
        // activity's timer intent finds a handler.
        ComponentName clock = new ComponentName("com.example.clock", "com.example.clock.Timer");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(clock);
        IntentFilter filter = new IntentFilter(AlarmClock.ACTION_SET_TIMER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(clock, filter);
        drawer(R.id.startTimer);
        // The minutes typed become seconds in EXTRA_LENGTH: 5 minutes gives 300.
        answer("5");
        Intent timer = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlarmClock.ACTION_SET_TIMER, timer.getAction());
        assertEquals(300, timer.getIntExtra(AlarmClock.EXTRA_LENGTH, 0));
        assertEquals("Timer started", ShadowToast.getTextOfLatestToast());

        drawer(R.id.startTimer);
        // An empty answer shows a toast asking for minutes and starts nothing.
        answer("");
        assertEquals("Type a number of minutes", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /** Nothing draws frames here, so the drawer's slide runs on these draws. */
    void settle(View root, Bitmap bitmap) {
        // Five 200 ms steps move the clock one second in all, and each draw lets the slide
        // advance; the final idle runs whatever is left.
        for (int frame = 0; frame < 5; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            root.draw(new Canvas(bitmap));
        }
        idle();
    }
}
