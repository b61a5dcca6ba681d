/*
 * Runs the game inside Robolectric. Each test starts from the title screen that startGame leaves
 * after 200 ms of ticks. Tests act through touch, tapButton or the back button, advance time with
 * run or runUntil, and then check the game's fields or pixels of the last drawn frame. run is the
 * only code that advances the main looper's clock, so the game's timer moves only inside run.
 * field reads private state by reflection.
 */
package net.prirozo.smurfrescue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Drives the game as its users do: MainActivity on a 640x360 landscape screen, taps on the
 * overlay, the back button, lifecycle calls, and the game's own timer on Robolectric's clock with
 * a frame drawn after each tick.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Fractions of the overlay width where tapButton presses. CENTRE hits the single button on the
     * title and game-over screens. LEFT and RIGHT hit Reset and Play on the paused screen: 0.39
     * and 0.61 of 640 give the x values 250 and 390 checked by
     * backButtonPausesAndShowsResetAndPlay.
     */
    static final double LEFT = 0.39, CENTRE = 0.5, RIGHT = 0.61;

    ActivityController<MainActivity> controller;
    MainActivity activity;
    GameSpaceView game;
    GameTransparency overlay;
    /**
     * Created once, at the first drawn frame, and then redrawn each tick, so assertPixel always
     * reads the latest frame.
     */
    Bitmap screen;

    @Before
    public void startGame() {
        // setup() takes the activity through create, start and resume, and the focus change
        // completes the start-up. The following run(200) gives five ticks of layout and drawing
        // before any test looks at the screen.
        controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        activity = controller.get();
        game = activity.gameSpaceView;
        overlay = activity.gameTransparency;
        run(200);
    }

    /** Lets the timer tick for ms of game time, drawing the screen after each tick. */
    void run(long ms) {
        // Time advances in whole 40 ms steps, so the duration rounds up to a multiple of 40. For
        // example, run(200) draws 5 frames and run(30) still draws one.
        long end = SystemClock.uptimeMillis() + ms;
        while (SystemClock.uptimeMillis() < end) {
            ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
            View decor = activity.getWindow().getDecorView();
            // The decor view has a size only after layout, so the bitmap is sized lazily rather
            // than when the test starts.
            if (screen == null) {
                screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            }
            decor.draw(new Canvas(screen));
        }
    }

    void touch(int action, double x, double y) {
        // The event goes straight to the overlay, so x and y are in the overlay's own coordinates
        // and no parent view can intercept it. overlayLiesBelowTheBannerAndBackButton goes through
        // the decor view instead.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (float) x, (float) y, 0));
    }

    /** Taps the overlay in the buttons' band at x, a fraction of its width. */
    void tapButton(double x) {
        int w = overlay.getWidth();
        // The buttons' band sits 0.205 of the overlay's width above its bottom edge, which is
        // 131.2 px up on a 640-wide overlay.
        double y = overlay.getHeight() - w * 0.205;
        touch(MotionEvent.ACTION_DOWN, w * x, y);
        touch(MotionEvent.ACTION_UP, w * x, y);
    }

    /** Runs the game until done holds, failing after a minute of game time. */
    void runUntil(BooleanSupplier done) {
        // The condition is checked before each 40 ms step. A condition that never holds fails
        // after about 1500 steps of game time instead of looping forever.
        long end = SystemClock.uptimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", SystemClock.uptimeMillis() < end);
            run(40);
        }
    }

    /**
     * getDeclaredField searches only the owner's own class, not its superclasses. Checked
     * reflection errors are rethrown unchecked so lambdas in runUntil can call this.
     */
    static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the boat's live array, where 0 marks an empty seat. Writing into it, as the edge
     * test does, changes the game's state directly.
     */
    int[] seats() {
        return (int[]) field(game.sittingSmurfs, "seat");
    }

    /**
     * Expects at least one falling smurf, because it reads index 0.
     */
    int smurf(String coordinate) {
        return (Integer) field(game.fallingSmurfs.get(0), coordinate);
    }

    /** Plays until the first smurf spawns, then steers the boat under it until it is caught. */
    void catchFirstSmurf() {
        tapButton(CENTRE);
        run(3400);
        int w = game.getWidth();
        // Holding moves the boat left and releasing moves it right, so the loop below holds while
        // the point 0.08w into the boat is right of target. With w = 640, target is posX + 16, and
        // the boat is held while boatPos + 51.2 exceeds it.
        int target = smurf("posX") + w / 40;
        // The test keeps this one object so that the loop ends when this particular smurf leaves
        // the list, not when a later smurf becomes first.
        Object first = game.fallingSmurfs.get(0);
        runUntil(() -> {
            touch(game.boatPos + w * 0.08 > target ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 10, 10);
            return !game.fallingSmurfs.contains(first);
        });
    }

    /** Closes the game and starts it again, as a user coming back later does. */
    void relaunch() {
        // The old activity is destroyed before startGame builds a new one. Saved preferences
        // outlive it, which the score test relies on.
        controller.pause().stop().destroy();
        startGame();
    }

    void assertPixel(int colour, int x, int y) {
        // Colours are compared as hex strings so a failure shows both values readably.
        assertEquals(Integer.toHexString(colour), Integer.toHexString(screen.getPixel(x, y)));
    }

    @Test
    public void startShowsTheTitleScreen() {
        assertFalse(game.duringGame);
        assertTrue(game.resetedGame);
        assertEquals(View.GONE, activity.backButton.getVisibility());
        assertEquals(3, game.life);
        assertPixel(0xff1e8c32, 320, 195); // the centre Play button
        assertPixel(0xffe02828, 612, 77);  // the first life, below the banner
        assertPixel(0xfff2e6b0, 220, 100); // the score panel
        assertPixel(0xff5c3a1a, 65, 324);  // the boat, at the left of its range
    }

    @Test
    public void playStartsAndSmurfsFallFromTheHouse() {
        tapButton(CENTRE);
        assertTrue(game.duringGame);
        assertEquals(View.VISIBLE, activity.backButton.getVisibility());
        run(3400);
        assertEquals(1, game.fallingSmurfs.size());
        int w = game.getWidth();
        // The spawn x lies in [0.26w, 0.69w), which is 166.4 to 441.6 on a 640 px width.
        assertTrue(smurf("posX") >= w * 0.26 && smurf("posX") < w * 0.69);
        int startY = smurf("posY");
        run(2000);
        assertTrue(smurf("posY") > startY);
    }

    @Test
    public void holdingSteersLeftAndReleasingRightWithinRange() {
        tapButton(CENTRE);
        run(4000);
        int w = game.getWidth();
        // Left alone, the boat rests at 0.74w. Held long enough, it stops at 0.1w; on 640 px those
        // ends are 473.6 and 64.
        assertEquals(w * 0.74, game.boatPos, 0.01);
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        run(400);
        assertTrue(game.boatPos < w * 0.74);
        run(4000);
        assertEquals(w * 0.1, game.boatPos, 0.01);
        touch(MotionEvent.ACTION_UP, 10, 10);
        run(400);
        assertTrue(game.boatPos > w * 0.1);
    }

    @Test
    public void aSmurfOverTheBoatTakesTheMiddleSeat() {
        catchFirstSmurf();
        assertEquals(3, game.life);
        assertTrue(seats()[2] != 0);
    }

    @Test
    public void seatedSmurfsLeaveAtAnEdgeAsRescues() {
        catchFirstSmurf();
        touch(MotionEvent.ACTION_UP, 10, 10);
        runUntil(() -> game.rescuedSmurfs > 0);
        // One rescue raises the speed from 1 to 1.01. The hundred-rescue test shows a further 0.01
        // per rescue, minus 0.9 taken back at the hundredth.
        assertEquals(1.01, game.speed, 1e-6);
        assertEquals(1, game.escapingSmurfs.size());
        assertEquals(0, Arrays.stream(seats()).sum());
        assertPixel(0xff202020, 600, 108); // the count, top right
        run(3000);
        assertTrue(game.escapingSmurfs.isEmpty());
    }

    @Test
    public void thirdMissEndsTheGameAndWritesTheScores() {
        tapButton(CENTRE);
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // Holding from the start keeps the boat at the left end, so the first smurf is missed and
        // the monster starts its phases. The next 8 s lose the remaining lives.
        runUntil(() -> game.life < 3);
        assertTrue((Integer) field(game.monster, "phase") > 0);
        run(8000);
        assertEquals(0, game.life);
        assertTrue(game.gameOver);
        assertFalse(game.duringGame);
        assertEquals(View.GONE, activity.backButton.getVisibility());
        assertTrue(game.gamePref.contains("topScore") && game.gamePref.contains("lastScore"));
        assertPixel(0xffc0501a, 320, 195); // the centre Reset button
    }

    @Test
    public void backButtonPausesAndShowsResetAndPlay() {
        tapButton(CENTRE);
        run(3400);
        // The click pauses at once, without needing a tick.
        activity.backButton.performClick();
        assertFalse(game.duringGame);
        assertEquals(View.GONE, activity.backButton.getVisibility());
        run(40);
        assertPixel(0xffc0501a, 250, 195);
        assertPixel(0xff1e8c32, 390, 195);
    }

    @Test
    public void playAfterPauseGoesOnWithoutAJump() {
        tapButton(CENTRE);
        run(5500);
        activity.backButton.performClick();
        Object first = game.fallingSmurfs.get(0);
        int pausedY = (Integer) field(first, "posY");
        run(5000);
        // Both sides are boxed Integers, so the paused position must be exactly unchanged after 5
        // s.
        assertEquals(pausedY, field(first, "posY"));
        tapButton(RIGHT);
        assertTrue(game.duringGame);
        assertEquals(View.VISIBLE, activity.backButton.getVisibility());
        run(40);
        assertTrue(game.fallingSmurfs.contains(first));
        // A single 40 ms tick after Play moves the smurf at most 4 px, so the paused time is not
        // added as one large step.
        assertTrue((Integer) field(first, "posY") - pausedY <= 4);
    }

    @Test
    public void resetWhilePausedStartsAFreshGame() {
        tapButton(CENTRE);
        run(3400);
        // Lowering the lives shows that Reset restores them to 3.
        game.life = 2;
        activity.backButton.performClick();
        tapButton(LEFT);
        assertTrue(game.duringGame);
        assertTrue(game.fallingSmurfs.isEmpty());
        assertEquals(3, game.life);
        assertEquals(View.VISIBLE, activity.backButton.getVisibility());
    }

    @Test
    public void stopHaltsTheTimerAndResumeShowsTheStartScreen() {
        tapButton(CENTRE);
        run(3400);
        controller.pause().stop();
        // prevTime is the timer's last tick stamp. It stays fixed while the activity is stopped
        // and moves again once it resumes.
        long haltedAt = game.prevTime;
        run(1000);
        assertEquals(haltedAt, game.prevTime);
        controller.restart().resume();
        assertFalse(game.duringGame);
        assertTrue(game.resetedGame);
        assertTrue(game.fallingSmurfs.isEmpty());
        run(80);
        assertTrue(game.prevTime > haltedAt);
    }

    @Test
    public void overlayLiesBelowTheBannerAndBackButton() {
        tapButton(CENTRE);
        run(80);
        assertEquals(80, activity.backButton.getBottom());
        assertEquals(81, overlay.getTop()); // 360 - 50 - 30.5, truncated
        assertEquals(game.getHeight(), overlay.getBottom());
        View decor = activity.getWindow().getDecorView();
        // y = 65 lies above the overlay's top at 81, so this tap reaches the back button, which
        // pauses the game.
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 65, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 65, 0));
        run(40);
        assertFalse(game.duringGame);
    }

    @Test
    public void tapsHitOnlyTheButtonsOfEachScreen() {
        tapButton(LEFT);
        tapButton(RIGHT);
        // A tap near the top of the overlay, outside the buttons' band, does nothing on the title
        // screen.
        touch(MotionEvent.ACTION_UP, 320, 10);
        assertFalse(game.duringGame);

        tapButton(CENTRE);
        run(3400);
        tapButton(LEFT); // during play a tap only steers
        assertTrue(game.duringGame);
        assertEquals(1, game.fallingSmurfs.size());

        activity.backButton.performClick();
        tapButton(CENTRE);
        assertFalse(game.duringGame);
        assertEquals(1, game.fallingSmurfs.size());

        // Setting the flag directly reaches the game-over screen, where only the centre button
        // responds, and it starts a new game.
        game.gameOver = true;
        tapButton(LEFT);
        tapButton(RIGHT);
        assertFalse(game.duringGame);
        tapButton(CENTRE);
        assertTrue(game.duringGame);
        assertFalse(game.gameOver);
    }

    @Test
    public void seatsFillFromTheMiddleAndAFullBoatCatchesNone() throws Exception {
        tapButton(CENTRE);
        run(3400);
        // Places the falling smurf 0.05w inside the boat, as the lost-smurf test does, so sit
        // succeeds while the order in which seats fill is recorded.
        game.boatPos = smurf("posX") - game.getWidth() * 0.05f;
        game.setBoatDir(-1);

        Object boat = game.sittingSmurfs;
        Method sit = boat.getClass().getDeclaredMethod("sit");
        sit.setAccessible(true);
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            int[] before = seats().clone();
            assertTrue((Boolean) sit.invoke(boat));
            for (int s = 0; s < 4; s++) {
                if (before[s] == 0 && seats()[s] != 0) order.append(s);
            }
        }
        // Seats fill in the order 2, 1, 3, 0, and a fifth sit fails. The real smurf is then missed
        // and a life is lost.
        assertEquals("2130", order.toString());
        assertFalse((Boolean) sit.invoke(boat));

        Object first = game.fallingSmurfs.get(0);
        runUntil(() -> !game.fallingSmurfs.contains(first));
        assertEquals(2, game.life);
    }

    @Test
    public void edgesUnloadTheirEndSeatAndShiftTheOthers() {
        tapButton(CENTRE);
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // Fills only the two end seats while the boat is held at the left edge. Both are unloaded
        // as rescues there, and the same happens again at the right edge.
        System.arraycopy(new int[] {1, 0, 0, 1}, 0, seats(), 0, 4);
        run(3000);
        assertEquals(2, game.rescuedSmurfs);
        assertEquals("[0, 0, 0, 0]", Arrays.toString(seats()));

        touch(MotionEvent.ACTION_UP, 10, 10);
        runUntil(() -> game.boatPos >= game.getWidth() * 0.74);
        System.arraycopy(new int[] {1, 0, 0, 1}, 0, seats(), 0, 4);
        run(3000);
        assertEquals(4, game.rescuedSmurfs);
        assertEquals("[0, 0, 0, 0]", Arrays.toString(seats()));
    }

    @Test
    public void aSmurfPastTheBandIsLostEvenOverTheBoat() {
        tapButton(CENTRE);
        run(3400);
        int w = game.getWidth();
        // Waits until the smurf reaches 0.935w − 0.01w·topOffset. Past that point even a boat
        // placed under it misses, and the monster is placed at x − 0.025w.
        runUntil(() -> smurf("posY") >= (int) (w * 0.935 - w * 0.01 * game.topOffset));
        int x = smurf("posX");
        game.boatPos = x - w * 0.05f;
        game.setBoatDir(-1);
        run(600);
        assertEquals(2, game.life);
        assertEquals(0, Arrays.stream(seats()).sum());
        assertEquals((int) (x - w * 0.025), field(game.monster, "pos"));
    }

    @Test
    public void everyHundredthRescuePulsesTheCountAndTakesSpeedBack() {
        tapButton(CENTRE);
        // Starting at 99 with an end seat filled makes the next unload the 100th rescue. That
        // rescue starts the count's pulse and takes 0.9 off the speed. Rescue 110 does neither and
        // only adds 0.01.
        game.rescuedSmurfs = 99;
        seats()[3] = 1;
        runUntil(() -> game.rescuedSmurfs > 99);
        assertEquals(1.01 - 0.9, game.speed, 1e-6);
        assertTrue(game.numInflatePhase > 0);
        game.rescuedSmurfs = 109;
        seats()[3] = 1;
        run(1000);
        assertEquals(110, game.rescuedSmurfs);
        assertEquals(0, game.numInflatePhase);
        assertEquals(1.02 - 0.9, game.speed, 1e-6);
    }

    @Test
    public void scoresAreWrittenAtGameOverAndReadBackAtTheNextStart() {
        // Writes topScore before relaunch so the new activity reads 20 at start. A score of 7 then
        // leaves the top score at 20, while 30 replaces both stored values.
        game.gamePref.edit().putInt("topScore", 20).commit();
        relaunch();
        assertEquals(20, game.topScore);
        tapButton(CENTRE);
        game.life = 1;
        game.rescuedSmurfs = 7;
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        runUntil(() -> game.gameOver);
        assertEquals(20, game.gamePref.getInt("topScore", 0));
        assertEquals(7, game.gamePref.getInt("lastScore", 0));

        tapButton(CENTRE);
        game.life = 1;
        game.rescuedSmurfs = 30;
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        runUntil(() -> game.gameOver);
        relaunch();
        assertEquals(30, game.topScore);
        assertEquals(30, game.lastScore);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void toolsConvertByDensityAndFindUnusedIds() {
        Context context = RuntimeEnvironment.getApplication();
        Tools.init(context);
        // xhdpi has density 2. The expected values are the plain conversions plus 0.5: 30 dp → 60
        // + 0.5, and 60 px → 30 + 0.5.
        assertEquals(60.5f, Tools.dipToPixel(30f), 1e-4);
        assertEquals(30.5f, Tools.pixelToDip(60f), 1e-4);

        FrameLayout parent = new FrameLayout(context);
        for (int id : new int[] {1, 3}) {
            View child = new View(context);
            child.setId(id);
            parent.addView(child);
        }
        Vector<Integer> taken = new Vector<>(Arrays.asList(2));
        // Ids 1 and 3 are used by children and 2 is already taken, so the search returns 4 and
        // records it. The next call returns 5.
        assertEquals(4, Tools.findUniqueId(parent, taken));
        assertEquals(5, Tools.findUniqueId(parent, taken));
        assertEquals(Arrays.asList(2, 4, 5), taken);
    }
}
