/*
 * Runs a falling-smurf catching game as a custom Android view: a self-reposting Handler task ticks
 * about every 40 ms, advancing all game state and then invalidating, and onDraw renders the state
 * with bitmaps pre-rendered from raw SVG resources. While duringGame is true the tick spawns
 * falling smurfs, moves the boat between two clamped edges, seats caught smurfs and unloads them
 * at the edges as rescues, and counts smurfs reaching the water as lost lives, saving scores to
 * shared preferences when the last life goes. Smoke, window lights, seated poses, escaping and
 * monster animations keep stepping while paused, each driven by its own timestamp. Positions are
 * fractions of the view width, shifted up by topOffset so the layout fits the view's aspect ratio.
 * The host context must be MainActivity, since it is cast for preferences, ad height, the back
 * button and the view size.
 */
package net.prirozo.smurfrescue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.util.Random;
import java.util.Vector;

public class GameSpaceView extends View {

    // Declarations

    Context cont;
    /**
     * Holds "topScore" and "lastScore"; read in init and written only when the last life is lost.
     */
    SharedPreferences gamePref;

    /**
     * Full-view background rendered once in initBitmaps; every other y coordinate is computed to
     * line up with its cropped viewBox.
     */
    Bitmap gameSpaceBitmap;
    Canvas gameSpaceCanvas;

    /**
     * Indexed by FallingSmurf phase 0 to 5, so it must hold six frames in that order.
     */
    Vector<Bitmap> fallingSmurfBitmaps;
    /**
     * Indexed by a seat value minus one; seat values run 1 to 5, matching the five frames.
     */
    Vector<Bitmap> sittingSmurfBitmaps;
    /**
     * Indexed by EscapingSmurf phase minus one (phases 1 to 4, four frames); the right-hand set is
     * picked for SIDE_RIGHT.
     */
    Vector<Bitmap> escapingSmurfLeftBitmaps;
    Vector<Bitmap> escapingSmurfRightBitmaps;

    Vector<Bitmap> readyToJumpSmurfBitmaps;
    /**
     * Indexed directly by a decimal digit, so frame order must be 0 through 9.
     */
    Vector<Bitmap> numberBitmaps;
    Vector<Bitmap> pullerSmurfBitmaps;
    /**
     * The three window sets are indexed by their winPhase values, which are clamped to 0..4 to
     * match five frames each.
     */
    Vector<Bitmap> rightWinBitmaps;
    Vector<Bitmap> leftWinBitmaps;
    Vector<Bitmap> middleWinBitmaps;
    /**
     * Indexed by firePhase minus one; firePhase 0 means no fire is drawn.
     */
    Vector<Bitmap> middleFireBitmaps;
    /**
     * Indexed by Monster phase minus one over phases 1 to 8.
     */
    Vector<Bitmap> monsterBitmaps;

    Bitmap scoreBitmap;
    Bitmap playButtonBitmap;
    Bitmap resetButtonBitmap;

    Bitmap smurf;
    Canvas fallingSmurfCanvas;

    /**
     * Holds DIR_LEFT or DIR_RIGHT; any other value leaves the boat still because the tick maps it
     * to a zero step.
     */
    int boatMoveDirection;
    /**
     * Left edge of the boat in pixels, kept within 0.1 to 0.74 of the width by the tick.
     */
    float boatPos;

    boolean firstRun;
    Bitmap frontWallBitmap;
    Bitmap smoke0Bitmap, smoke1Bitmap, smoke2Bitmap;
    Bitmap boatTopBitmap, boatBottomBitmap;
    Bitmap lifeBitmap;
    Bitmap deadBitmap;

    /**
     * Drawn in insertion order, so newer puffs are painted over older ones.
     */
    Vector <Smoke> smokes;

    /**
     * Updated on every tick, paused or not, so the boat's delta never spans a pause.
     */
    long prevTime;
    long smokeDoseNextTime;
    long smurfDosePrevTime;
    long numInflateNextTime;

    /**
     * Starts at 3; the life icons in onDraw assume at most three.
     */
    int life;
    /**
     * Current game's score, drawn digit by digit and also driving the speed changes and the
     * number-inflation pulse.
     */
    int rescuedSmurfs;

    int topScore;
    int lastScore;

    public boolean gameOver;
    /**
     * True from a fresh start or resetGame until the first smurf spawns; with duringGame false it
     * selects the lone centred play button.
     */
    public boolean resetedGame;


    Vector <FallingSmurf> fallingSmurfs;
    Vector <EscapingSmurf> escapingSmurfs;
    SittingSmurfs sittingSmurfs;
    Monster monster;

    /**
     * Vertical crop in percent of width, derived from the aspect ratio in initBitmaps; every y
     * position subtracts topOffset * 0.01 * width.
     */
    int topOffset;
    float fullRoadTime;      // in sec, time a falling smurf needs for the whole road
    /**
     * Grows by 0.01 per rescue and drops by 0.9 on every hundredth; fullRoadTime is recomputed
     * from it only when a smurf spawns.
     */
    float speed;

    final int initFullRoadTime = 3;  // in seconds

    /**
     * Gates spawning, boat movement and falling; ambient animations keep running regardless.
     */
    public boolean duringGame;

    /**
     * Per-window brightness multipliers in [0, 2), re-rolled every 0.5 to 2 s, which scale the
     * random flicker phases below.
     */
    float winAvgBrightnessMiddle;
    float winAvgBrightnessLeft;
    float winAvgBrightnessRight;
    /**
     * Frame index 0..4 for each window light, re-rolled every 60 to 159 ms.
     */
    int winPhaseMiddle;
    int winPhaseLeft;
    int winPhaseRight;
    long winFlashNextTimeMiddle;
    long winAvgBrightnessNextTimeMiddle;
    long winFlashNextTimeLeft;
    long winAvgBrightnessNextTimeLeft;
    long winFlashNextTimeRight;
    long winAvgBrightnessNextTimeRight;

    Random random;

    /**
     * 0 when idle; 1 to 5 while the score digits pulse after each hundredth rescue.
     */
    int numInflatePhase;

    /**
     * 0 for no fire, otherwise 1 to 3 selecting a fire frame over the middle window.
     */
    int firePhase;

    /**
     * Values accepted by setBoatDir.
     */
    final int DIR_LEFT = 0;
    final int DIR_RIGHT = 1;

    /**
     * Values passed to EscapingSmurf to choose which edge the escape animation plays on.
     */
    final int SIDE_LEFT = 0;
    final int SIDE_RIGHT = 1;


    /**
     * All three standard view constructors defer to init, so state is the same however the view is
     * inflated or created.
     */
    public GameSpaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public GameSpaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    public GameSpaceView(Context context) {
        super(context);

        init(context);
    }

    /**
     * Sets up game state but no bitmaps, because sizes are unknown until layout; those are built
     * on the first onDraw.
     */
    private void init(Context context) {
        cont = context;

        firstRun = true;

        // A fresh view is not in play (duringGame false) and resetedGame true, so onDraw shows
        // just the play button.
        fullRoadTime = initFullRoadTime;
        speed = 1.0f;
        life = 3;
        rescuedSmurfs = 0;
        duringGame = false;
        resetedGame = true;
        gameOver = false;
        boatMoveDirection = DIR_RIGHT;
        numInflatePhase = 0;
        firePhase = 0;
        winPhaseMiddle = 0;
        winPhaseLeft = 0;
        winPhaseRight = 0;
        winAvgBrightnessMiddle = 1.0f;
        winAvgBrightnessLeft = 1.0f;
        winAvgBrightnessRight = 1.0f;
        winAvgBrightnessNextTimeMiddle = 1;
        winAvgBrightnessNextTimeLeft = 1;
        winAvgBrightnessNextTimeRight = 1;

        fallingSmurfs = new Vector<FallingSmurf>();
        escapingSmurfs = new Vector<EscapingSmurf>();

        smokes = new Vector <Smoke>();

        sittingSmurfs = new SittingSmurfs();
        monster = new Monster();

        random = new Random();

        // All timers start from the same moment, so the first smoke, window flicker and digit
        // check fire on the first tick.
        prevTime = System.currentTimeMillis();
        smurfDosePrevTime = prevTime;
        smokeDoseNextTime = prevTime;
        numInflateNextTime = prevTime;

        winFlashNextTimeMiddle = prevTime;
        winFlashNextTimeLeft = prevTime;
        winFlashNextTimeRight = prevTime;

        // Preferences are read through the MainActivity cast, so constructing this view in any
        // other context fails here.
        gamePref = ((MainActivity) cont).getSharedPreferences("game_pref", Context.MODE_PRIVATE);
        topScore = gamePref.getInt("topScore", 0);
        lastScore = gamePref.getInt("lastScore", 0);
    }

    /**
     * Created with the no-argument Handler, it posts to the looper of the thread that builds the
     * view, so ticks run on that thread alongside onDraw.
     */
    public Handler gameTimerHandler = new Handler();
    /**
     * Game tick: spawns and moves, resolves catches and losses, steps every animation, removes
     * finished objects, then requests a redraw and schedules itself 40 ms later.
     */
    public Runnable gameTimerRunnable = new Runnable() {
        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();
            // Elapsed time since the last tick drives the boat; the other animations compare
            // against their own deadlines instead.
            long deltaTime = currentTime - prevTime;
            prevTime = currentTime;

            int width = getWidth();


            // if game is active
            if (duringGame) {
                // Spawns once every 1100 * fullRoadTime ms, e.g. 3300 ms at the initial 3 s; after
                // a pause the first spawn can come at once because this timestamp is not reset.
                if (1100 * fullRoadTime < currentTime - smurfDosePrevTime) {
                    smurfDosePrevTime = currentTime;
                    resetedGame = false;
                    // Speed changes from rescues take effect here only, e.g. speed 1.1 after ten
                    // rescues gives 3 / 1.1 = about 2.73 s.
                    fullRoadTime = initFullRoadTime / speed;
                    // x is spread over 0.26 to 0.69 of the width, keeping spawns within the boat's
                    // reachable span.
                    fallingSmurfs.add(new FallingSmurf((int) (width * 0.26 + width * 0.43 * random.nextFloat()), currentTime));
                }
            }

            // Converts the direction constant into a sign for the position update; unknown values
            // give 0.
            int tmpBoatMoveDirection = 0;
            switch (boatMoveDirection) {
                case DIR_RIGHT:
                    tmpBoatMoveDirection = 1;
                    break;
                case DIR_LEFT:
                    tmpBoatMoveDirection = -1;
                    break;
            }

            // if game is active

            if (duringGame) {

                // Moves 0.64 of the width per fullRoadTime seconds, exactly the span between the
                // two clamps, e.g. width 1000, 40 ms, 3 s: 1000 * 0.64 * 0.04 / 3 = 8.5 px per
                // tick.
                boatPos += (width * 0.64 * deltaTime * 0.001 * (1.0f / fullRoadTime)) * tmpBoatMoveDirection;
            }

            // Right clamp for the boat's left edge; with its 0.16-width body the boat then ends at
            // 0.9 of the width.
            float rightPanMax = (float) (width * 0.74);

            // Resting against either clamp calls the unloading logic on every tick; SittingSmurfs
            // paces it with its own shift timers.
            if (boatPos>rightPanMax) {
                boatPos = rightPanMax;
                // Returns true only when the outermost right seat was just emptied; otherwise it
                // may have shifted seats one step right.
                if (sittingSmurfs.exitToRight(currentTime)) {
                    EscapingSmurf escS = new EscapingSmurf();
                    escapingSmurfs.add(escS);
                    // Each rescue nudges speed up by 0.01, read by the next spawn.
                    speed += 0.01;
                    escS.startEscapingSequence(SIDE_RIGHT);
                    rescuedSmurfs++;

                    // On every hundredth rescue the score digits pulse and speed falls by 0.9,
                    // e.g. 1 + 100 * 0.01 - 0.9 = 1.1 at the first hundred.
                    if (rescuedSmurfs % 100 == 0) {
                        numInflatePhase = 1;
                        speed -= 0.9;
                    }

                }
            }

            // Left clamp and unloading mirror the right side, using seat 0 and exitToLeft.
            if (boatPos<width * 0.1) {
                boatPos = (float) (width * 0.1);
                if (sittingSmurfs.exitToLeft(currentTime)) {
                    EscapingSmurf escS = new EscapingSmurf();
                    escapingSmurfs.add(escS);
                    speed += 0.01;
                    escS.startEscapingSequence(SIDE_LEFT);
                    rescuedSmurfs++;

                    if (rescuedSmurfs % 100 == 0) {
                        numInflatePhase = 1;
                        speed -= 0.9;
                    }

                }
            }

            // win right
            if (currentTime > winAvgBrightnessNextTimeRight) {
                // Brightness is re-rolled every 500 to 1999 ms into [0, 2).
                winAvgBrightnessNextTimeRight = currentTime + 500 + random.nextInt(1500);
                winAvgBrightnessRight = 2.0f * random.nextFloat();
            }

            // Flicker phase = brightness times a random 0..4, clamped to 4 and truncated, e.g. 1.5
            // * 3 = 4.5 becomes 4 and 0.7 * 3 = 2.1 becomes 2.
            if (currentTime > winFlashNextTimeRight) {
                winFlashNextTimeRight = (currentTime + 60) + random.nextInt(100);
                float rnum = winAvgBrightnessRight * random.nextInt(5);
                if (rnum > 4.0f) rnum = 4.0f;
                winPhaseRight = (int) rnum;
            }

            // win left
            if (currentTime > winAvgBrightnessNextTimeLeft) {
                winAvgBrightnessNextTimeLeft = currentTime + 500 + random.nextInt(1500);
                winAvgBrightnessLeft = 2.0f * random.nextFloat();
            }

            if (currentTime > winFlashNextTimeLeft) {
                winFlashNextTimeLeft = (currentTime + 60) + random.nextInt(100);
                float rnum = winAvgBrightnessLeft * random.nextInt(5);
                if (rnum > 4.0f) rnum = 4.0f;
                winPhaseLeft = (int) rnum;
            }

            // win middle
            if (currentTime > winAvgBrightnessNextTimeMiddle) {
                winAvgBrightnessNextTimeMiddle = currentTime + 500 + random.nextInt(1500);
                winAvgBrightnessMiddle = 2.0f * random.nextFloat();
            }

            // The middle window flickers like the others but also decides the fire overlay from
            // the same unclamped-then-clamped value.
            if (currentTime > winFlashNextTimeMiddle) {
                winFlashNextTimeMiddle = currentTime + 60 + random.nextInt(100);
                float rnum = winAvgBrightnessMiddle * random.nextInt(5);
                if (rnum > 4.0f) rnum = 4.0f;
                // Below 3 the fire is switched off; at 3 or more it changes only on a one-in-three
                // roll, otherwise keeping its previous frame.
                if (rnum < 3.0f) {
                    firePhase = 0;
                } else {
                    // fire in the middle window when it is bright
                    if (random.nextInt(3) == 0) {
                        // Picks fire frame 1 to 3; 0 stays reserved for no fire.
                        firePhase = random.nextInt(3) + 1;
                    }
                }
                winPhaseMiddle = (int) rnum;
            }

            // number inflation every 100 rescued smurfs
            if ((numInflatePhase > 0) && (currentTime > numInflateNextTime)) {
                // Advances the pulse every 40 ms through 1 to 5 and then back to 0, about 200 ms
                // in total.
                numInflateNextTime = currentTime + 40;
                numInflatePhase = (numInflatePhase < 5) ? numInflatePhase + 1 : 0;
            }

            // new smoke
            if (currentTime > smokeDoseNextTime) {
                // A new puff every 600 to 679 ms, independent of game state.
                smokeDoseNextTime = currentTime + 600 + random.nextInt(80);
                smokes.add(new Smoke());
            }

            // smoke obsolete delete
            Vector<Smoke> delSmokes = new Vector<Smoke>();

            // Expired items are gathered first and removed after the loop, because removing from
            // the vector while iterating it would throw ConcurrentModificationException.
            for (Smoke sm : smokes) {
                // smoke step
                sm.step(currentTime);

                // posY is in width fractions before the topOffset shift, so a puff is dropped when
                // it passes the top of the SVG, not the top of the view.
                if (sm.getPosY() < 0.0f) {
                    delSmokes.add(sm);
                }
            }

            for (Smoke ds : delSmokes) {
                smokes.removeElement(ds);
            }

            // falling smurf steps

            Vector<FallingSmurf> delFallingSmurfs = new Vector<FallingSmurf>();

            // Falling smurfs move and can be caught only during play; while paused they freeze in
            // place.
            if (duringGame)
            {

                for (FallingSmurf fSm : fallingSmurfs) {

                    fSm.step(currentTime);

                    // boat reach
                    if (fSm.getY() > (int) (width * 0.875 - width * 0.01 * topOffset) &&
                            fSm.getY() < (int) (width * 0.935 - width * 0.01 * topOffset)) {

                        // Catch test: the smurf's horizontal centre (x plus half of its 0.05-width
                        // icon) must lie within the boat's 0.16-width span while y is in the 0.875
                        // to 0.935 band.
                        if (fSm.getX() + width * 0.05 * 0.5 > boatPos &&
                                fSm.getX() + width * 0.05 * 0.5 < boatPos + width * 0.16) {
                            // If all four seats are full the smurf is not removed and keeps
                            // falling toward the water.
                            if (sittingSmurfs.sit()) {
                                delFallingSmurfs.add(fSm);
                            }
                        }
                    }
                }
            }

            // The water test runs even when paused, but since frozen smurfs never move past the
            // line it only fires after a falling step; its band starts above the catch band, so no
            // smurf is both caught and drowned in one tick.
            for (FallingSmurf fSm : fallingSmurfs) {

                // water reach
                if (fSm.getY() > (int) (width * 0.94 - width * 0.01 * topOffset)) {
                    delFallingSmurfs.add(fSm);

                    // Offsets by half a smurf width so the 0.1-width monster centres on the lost
                    // smurf: x - 0.025w + 0.05w = x + 0.025w.
                    monster.startDeadSequence((int) (fSm.getX() + width * -0.025));
                    life--;

                    // The game ends at zero lives; each further drowned smurf in the same tick
                    // also lands here but finds the same scores.
                    if (life < 1) {
                        gameOver = true;
                        stopGame();

                        ((MainActivity) cont).hideBackButton();

                        lastScore = rescuedSmurfs;
                        if (lastScore > topScore) topScore = lastScore;

                        SharedPreferences.Editor prefEditor = gamePref.edit();
                        prefEditor.putInt("topScore", topScore);
                        prefEditor.putInt("lastScore", lastScore);
                        // commit writes synchronously, so both scores are stored before the tick
                        // continues.
                        prefEditor.commit();
                    }
                }
            }

            // delete reached from falling smurf list
            for (FallingSmurf dfS : delFallingSmurfs) {
                // Removal happens after both scans so a smurf added to the list by either check is
                // deleted once.
                fallingSmurfs.removeElement(dfS);
            }


            // others steps

            sittingSmurfs.step(currentTime);

            // Monster advances only while a dead sequence is running.
            monster.step(currentTime);

            Vector<EscapingSmurf> delEscapingSmurfs = new Vector<EscapingSmurf>();

            for (EscapingSmurf eSm : escapingSmurfs) {
                eSm.step(currentTime);

                // Phase 0 means the escape animation has finished (or never began), so the smurf
                // is dropped.
                if (eSm.getPhase() == 0) {
                    delEscapingSmurfs.add(eSm);
                }
            }

            for (EscapingSmurf ds : delEscapingSmurfs) {
                escapingSmurfs.removeElement(ds);
            }

            // Requests onDraw on the view's thread for the state just computed.
            invalidate();

            // Reposting from inside run keeps the tick going indefinitely; the interval adds to
            // the run time, so actual spacing is at least 40 ms.
            gameTimerHandler.postDelayed(this, 40);
        }
    };

    /**
     * Starts the tick chain immediately; each run then schedules the next.
     */
    public void startTimer() {
        gameTimerHandler.postDelayed(gameTimerRunnable, 0);
    }

    /**
     * Expects DIR_LEFT or DIR_RIGHT; the boat only moves while duringGame is true.
     */
    public void setBoatDir(int dir) {
        boatMoveDirection = dir;
    }


    /**
     * Only clears the play flag; the tick keeps running so ambient animations continue and the
     * overlay appears.
     */
    public void stopGame() {
        duringGame = false;
    }

    /**
     * Starts a new game at once, with duringGame true; smokes, window lights, escaping smurfs in
     * flight and the monster are left as they are except the escapers list, which is cleared.
     */
    public void resetGame() {
        fullRoadTime = initFullRoadTime;
        speed = 1.0f;
        life = 3;
        rescuedSmurfs = 0;
        duringGame = true;
        resetedGame = true;
        gameOver = false;
        boatMoveDirection = DIR_RIGHT;
        prevTime = System.currentTimeMillis();
        smurfDosePrevTime = prevTime;

        fallingSmurfs.clear();
        // Empties the boat so a new game starts with no seated smurfs.
        sittingSmurfs.kickAll();
        escapingSmurfs.clear();
    }

    /**
     * Resumes without resetting score or lives.
     */
    public void playGame() {
        duringGame = true;

        for (FallingSmurf fSm : fallingSmurfs) {
            // Resets each smurf's fall clock so the paused interval is not turned into a jump on
            // the next step; startTime is kept, so a smurf still waiting at the top may start
            // falling immediately.
            fSm.setPrevTime(System.currentTimeMillis());
        }
    }

    /**
     * Renders an SVG at its own viewBox; 0, 0 is the sentinel for leaving the viewBox untouched.
     */
    private Bitmap initSingleBitmap(int resId, int width, int height) {
        return initSingleBitmap(resId, width, height, 0, 0);
    }

    /**
     * Renders one raw SVG resource into a new ARGB_8888 bitmap of width by height pixels,
     * optionally replacing its viewBox.
     */
    private Bitmap initSingleBitmap(int resId, int width, int height, int viewBoxWidth, int viewBoxHeight){

        SVG svg;
        Canvas workingCanvas = new Canvas();
        // The bitmap is created before parsing, so on SVGParseException the method still returns
        // an empty bitmap of the right size instead of null.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        try {
            svg = SVG.getFromResource(getResources(), resId);
            svg.setDocumentWidth(width);
            svg.setDocumentHeight(height);
            // A viewBox is applied only when both sizes are nonzero, letting the caller map a
            // fixed coordinate space onto the target size.
            if (viewBoxWidth != 0 && viewBoxHeight != 0) {
                svg.setDocumentViewBox(0, 0, viewBoxWidth, viewBoxHeight);
            }
            workingCanvas.setBitmap(bitmap);
            svg.renderToCanvas(workingCanvas);
        }  catch (SVGParseException e) {
        }

        return bitmap;
    }

    private Vector<Bitmap> initVectorBitmap(Vector<Integer> resIds, int width, int height) {
        return initVectorBitmap(resIds,width,height,0,0);
    }

    /**
     * Renders each resource in order into its own bitmap; the returned vector's indices follow
     * resIds, which the animation phase lookups rely on.
     */
    private Vector<Bitmap> initVectorBitmap(Vector<Integer> resIds, int width, int height, int viewBoxWidth, int viewBoxHeight){

        SVG svg;
        Vector<Bitmap> bitmaps = new Vector<Bitmap>();
        for(int resId: resIds){
            Canvas workingCanvas = new Canvas();
            // The bitmap is added before rendering so lastElement addresses it, and a failed parse
            // still leaves a blank frame in its slot, keeping indices aligned.
            bitmaps.add(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
            try {
                svg = SVG.getFromResource(getResources(), resId);
                svg.setDocumentWidth(width);
                svg.setDocumentHeight(height);
                if (viewBoxWidth!=0 && viewBoxHeight!=0){
                    svg.setDocumentViewBox(0, 0, viewBoxWidth, viewBoxHeight);
                }
                workingCanvas.setBitmap(bitmaps.lastElement());
                svg.renderToCanvas(workingCanvas);
            }  catch (SVGParseException e) {
            }
        }
        return bitmaps;
    }


    /**
     * Builds every bitmap from the current view size, so it must run after layout; onDraw calls it
     * once on its first pass.
     */
    private void initBitmaps(){
        fallingSmurfBitmaps = new Vector<Bitmap>();
        sittingSmurfBitmaps = new Vector<Bitmap>();
        escapingSmurfRightBitmaps = new Vector<Bitmap>();
        escapingSmurfLeftBitmaps = new Vector<Bitmap>();
        monsterBitmaps = new Vector<Bitmap>();

        int width = getWidth();
        int height = getHeight();

        // The boat starts at the left clamp.
        boatPos = (int) (width * 0.1);
        SVG svg;
        try {
            Canvas workingCanvas = new Canvas();
            // Document width and height are both set to the view width, so one SVG unit equals 1 %
            // of the width in both directions; the view height only decides how much is kept.
            gameSpaceBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            svg = SVG.getFromResource(getResources(), R.raw.game_space);
            svg.setDocumentHeight(width);
            svg.setDocumentWidth(width);

            // Crop in percent: width 1000 and height 800 give 100 - 80 = 20, so the viewBox starts
            // at y 20 and the SVG band 20..100 fills the 800-px view.
            topOffset = 100 - (int)((float)height / (float)width * 100.0);

            // Any SVG y of p percent then appears at w * (p - topOffset) / 100, which is the
            // formula used for all later y positions.
            svg.setDocumentViewBox(0, topOffset, 100, 100);

            workingCanvas.setBitmap(gameSpaceBitmap);
            svg.renderToCanvas(workingCanvas);
        }  catch (SVGParseException e) {
        }

        // Pixel sizes here must match the rectangles used when drawing, since drawBitmap scales to
        // the given Rect.
        frontWallBitmap = initSingleBitmap(R.raw.frontwall,(int)(width * 0.5276), (int)(width * 0.0613));
        smoke0Bitmap = initSingleBitmap(R.raw.smoke0,(int) (width * 0.3058), (int)(width * 0.1641));
        smoke1Bitmap = initSingleBitmap(R.raw.smoke1,(int) (width * 0.332), (int)(width * 0.1409));
        smoke2Bitmap = initSingleBitmap(R.raw.smoke2,(int) (width * 0.3143), (int)(width * 0.1467));
        // The boat's 16 by 5 viewBox gives the 0.16 by 0.05 width proportions the catch test
        // assumes.
        boatTopBitmap = initSingleBitmap(R.raw.boat_top,(int) (width * 0.16), (int)(width * 0.05),16,5);
        boatBottomBitmap = initSingleBitmap(R.raw.boat_bottom,(int) (width * 0.16), (int)(width * 0.05),16,5);
        lifeBitmap = initSingleBitmap(R.raw.life,(int) (width * 0.05), (int)(width * 0.05),50,50);
        deadBitmap = initSingleBitmap(R.raw.dead,(int) (width * 0.05), (int)(width * 0.05),50,50);

        scoreBitmap = initSingleBitmap(R.raw.score,(int) (width * 0.35), (int)(width * 0.15),380,163);

        playButtonBitmap = initSingleBitmap(R.raw.play_button,(int) (width * 0.13), (int)(width * 0.13),50,50);
        resetButtonBitmap = initSingleBitmap(R.raw.reset_button,(int) (width * 0.13), (int)(width * 0.13),50,50);

        Vector<Integer> resIds = new Vector<Integer>();

        // init falling smurf bitmaps
        resIds.add(R.raw.falling_smurf0);
        resIds.add(R.raw.falling_smurf1);
        resIds.add(R.raw.falling_smurf2);
        resIds.add(R.raw.falling_smurf3);
        resIds.add(R.raw.falling_smurf4);
        resIds.add(R.raw.falling_smurf5);
        // Six falling frames, one for waiting at the top (phase 0) and five for the falling cycle.
        fallingSmurfBitmaps = initVectorBitmap(resIds, width/20, width/20,50,50);
        resIds.clear();

        // init sitting smurf bitmaps
        resIds.add(R.raw.sitting_smurf1);
        resIds.add(R.raw.sitting_smurf2);
        resIds.add(R.raw.sitting_smurf3);
        resIds.add(R.raw.sitting_smurf4);
        resIds.add(R.raw.sitting_smurf5);
        sittingSmurfBitmaps = initVectorBitmap(resIds, width/20, width/20,50,50);
        resIds.clear();

        // init escaping smurf right bitmaps
        resIds.add(R.raw.escaping_smurf1_right);
        resIds.add(R.raw.escaping_smurf2_right);
        resIds.add(R.raw.escaping_smurf3_right);
        resIds.add(R.raw.escaping_smurf4_right);
        escapingSmurfRightBitmaps = initVectorBitmap(resIds, width/20, width/20,50,50);
        resIds.clear();

        // init escaping smurf left bitmaps
        resIds.add(R.raw.escaping_smurf1_left);
        resIds.add(R.raw.escaping_smurf2_left);
        resIds.add(R.raw.escaping_smurf3_left);
        resIds.add(R.raw.escaping_smurf4_left);
        escapingSmurfLeftBitmaps = initVectorBitmap(resIds, width/20, width/20,50,50);
        resIds.clear();

        // init monster bitmaps
        resIds.add(R.raw.monster0);
        resIds.add(R.raw.monster1);
        resIds.add(R.raw.monster2);
        resIds.add(R.raw.monster3);
        resIds.add(R.raw.monster4);
        resIds.add(R.raw.monster5);
        resIds.add(R.raw.monster6);
        resIds.add(R.raw.monster7);
        // Monster frames are twice a smurf's size so the monster can cover the lost smurf.
        monsterBitmaps = initVectorBitmap(resIds, width/10, width/10,10,10);
        resIds.clear();

        // init numbers bitmaps
        resIds.add(R.raw.num_0);
        resIds.add(R.raw.num_1);
        resIds.add(R.raw.num_2);
        resIds.add(R.raw.num_3);
        resIds.add(R.raw.num_4);
        resIds.add(R.raw.num_5);
        resIds.add(R.raw.num_6);
        resIds.add(R.raw.num_7);
        resIds.add(R.raw.num_8);
        resIds.add(R.raw.num_9);
        // Digits are 0.05 by 0.06428 of the width, the same sizes the score drawing and inflation
        // use.
        numberBitmaps = initVectorBitmap(resIds, (int) (width * 0.05), (int) (width * 0.06428),35,45);
        resIds.clear();

        // init right win light bitmaps
        resIds.add(R.raw.rightwin0);
        resIds.add(R.raw.rightwin1);
        resIds.add(R.raw.rightwin2);
        resIds.add(R.raw.rightwin3);
        resIds.add(R.raw.rightwin4);
        // Window lights use each SVG's own viewBox.
        rightWinBitmaps = initVectorBitmap(resIds,(int) (width * 0.03), (int) (width * 0.0339));
        resIds.clear();

        // init left win light bitmaps
        resIds.add(R.raw.leftwin0);
        resIds.add(R.raw.leftwin1);
        resIds.add(R.raw.leftwin2);
        resIds.add(R.raw.leftwin3);
        resIds.add(R.raw.leftwin4);
        leftWinBitmaps = initVectorBitmap(resIds,(int) (width * 0.0299), (int) (width * 0.0339));
        resIds.clear();

        // init middle win light bitmaps
        resIds.add(R.raw.middlewin0);
        resIds.add(R.raw.middlewin1);
        resIds.add(R.raw.middlewin2);
        resIds.add(R.raw.middlewin3);
        resIds.add(R.raw.middlewin4);
        middleWinBitmaps = initVectorBitmap(resIds,(int) (width * 0.0324), (int) (width * 0.0341));
        resIds.clear();

        // init middle fire bitmaps
        resIds.add(R.raw.middlefire0);
        resIds.add(R.raw.middlefire1);
        resIds.add(R.raw.middlefire2);
        middleFireBitmaps = initVectorBitmap(resIds,(int) (width * 0.0324), (int) (width * 0.0341));
    }

    /**
     * Draws back to front: background, smoke, wall, window lights and fire, boat with seated
     * smurfs, falling and escaping smurfs, monster, lives, score, and the pause overlay when not
     * in play.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();

        // Bitmaps are built here rather than in init because getWidth returns a usable size only
        // once the view has been laid out.
        if (firstRun) {
            firstRun=false;
            initBitmaps();
        }

        // Stretches the background bitmap to the full view.
        canvas.drawBitmap(gameSpaceBitmap, null, new Rect(0, 0, w, h), null);

        int bmpX;
        int bmpY;

        // draw chimney smoke
        for (Smoke s : smokes) {
            Bitmap smokeBmp = null;
            float smokeW=0.0f;
            float smokeH=0.0f;
            // Each variant's size fractions match those used to render it; getSize scales them as
            // the puff grows.
            switch (s.getVariant()) {
                case 0:
                    smokeBmp = smoke0Bitmap;
                    smokeW = 0.3058f;
                    smokeH = 0.1641f;
                    break;
                case 1:
                    smokeBmp = smoke1Bitmap;
                    smokeW = 0.3320f;
                    smokeH = 0.1409f;
                    break;
                case 2:
                    smokeBmp = smoke2Bitmap;
                    smokeW = 0.3143f;
                    smokeH = 0.1467f;
                    break;
            }

            bmpX = (int) (w * s.getPosX());
            // Every y is converted with the same crop, width times position minus topOffset
            // percent.
            bmpY = (int) (w * s.getPosY() - w * 0.01 * topOffset);
            // Rect scaling applies the puff's growing size, e.g. size 1.0 at width 1000 draws
            // variant 0 at 305 by 164 px.
            canvas.drawBitmap(smokeBmp, null, new Rect(bmpX, bmpY, (int) (w * smokeW * s.getSize()) + bmpX, (int) (w * smokeH * s.getSize()) + bmpY), null);
        }

        // draw front wall
        bmpX = (int) (w * 0.2452);
        bmpY = (int) (w * 0.6151 - w * 0.01 * topOffset);
        // The wall is drawn after the smoke so it covers the lower part of the puffs.
        canvas.drawBitmap(frontWallBitmap, null, new Rect(bmpX, bmpY, (int) (w * 0.5276) + bmpX, (int) (w * 0.0613) + bmpY), null);

        // draw front wall lights
        bmpX = (int) (w * 0.6683);
        bmpY = (int) (w * 0.7218 - w * 0.01 * topOffset);
        // Window frames are chosen by the phases set in the tick; values beyond 0..4 would be out
        // of range for the five frames.
        canvas.drawBitmap(rightWinBitmaps.get(winPhaseRight), null, new Rect(bmpX, bmpY, (int) (w * 0.03) + bmpX, (int) (w * 0.0339) + bmpY), null);

        bmpX = (int) (w * 0.3113);
        bmpY = (int) (w * 0.7218 - w * 0.01 * topOffset);
        canvas.drawBitmap(leftWinBitmaps.get(winPhaseLeft), null, new Rect(bmpX, bmpY, (int) (w * 0.0299) + bmpX, (int) (w * 0.0339) + bmpY), null);

        bmpX = (int) (w * 0.5490);
        bmpY = (int) (w * 0.7217 - w * 0.01 * topOffset);
        canvas.drawBitmap(middleWinBitmaps.get(winPhaseMiddle), null, new Rect(bmpX, bmpY, (int) (w * 0.0324) + bmpX, (int) (w * 0.0341) + bmpY), null);

        // Fire is overlaid on the middle window at the same rectangle.
        if (firePhase!=0) {
            bmpX = (int) (w * 0.5490);
            bmpY = (int) (w * 0.7217 - w * 0.01 * topOffset);
            canvas.drawBitmap(middleFireBitmaps.get(firePhase - 1), null, new Rect(bmpX, bmpY, (int) (w * 0.0324) + bmpX, (int) (w * 0.0341) + bmpY), null);
        }

        // draw boat top bitmap
        bmpX = (int) boatPos;
        bmpY = (int) (w * 0.9 - w * 0.01 * topOffset);
        // The top part of the boat goes behind the seated smurfs and the bottom part in front, so
        // the smurfs appear to sit inside it.
        canvas.drawBitmap(boatTopBitmap, null, new Rect(bmpX, bmpY, (int) (w * 0.16) + bmpX, (int) (w * 0.05) + bmpY), null);


        // draw boat bottom bitmap & smurfs
        bmpX = (int) boatPos;
        bmpY = (int) (w * 0.88 - w * 0.01 * topOffset);

        // Seats are 0.036 of the width apart starting at the boat's left edge, so the four icons
        // overlap slightly within the 0.16-width boat.
        for (int i=0;i<4;i++){
            bmpX = (int) (boatPos + i*w*0.036);
            // A seat value of 0 means empty; values 1 to 5 choose the pose frame.
            if (sittingSmurfs.getSeat(i) != 0)
                canvas.drawBitmap(sittingSmurfBitmaps.get(sittingSmurfs.getSeat(i) - 1), null, new Rect(bmpX, bmpY, (int) (w * 0.05) + bmpX, (int) (w * 0.05) + bmpY), null);
        }

        bmpX = (int) boatPos;
        bmpY = (int) (w * 0.9 - w * 0.01 * topOffset);
        // Drawn after the seated smurfs to cover their lower parts.
        canvas.drawBitmap(boatBottomBitmap, null, new Rect(bmpX, bmpY, (int) (w * 0.16) + bmpX, (int) (w * 0.05) + bmpY), null);

        // draw falling smurfs
        for (FallingSmurf fSm : fallingSmurfs) {
            bmpX = fSm.getX();
            bmpY = fSm.getY();

            // Phase 0 shows the waiting frame; phases 1 to 5 cycle during the fall.
            canvas.drawBitmap(fallingSmurfBitmaps.get(fSm.getPhase()), null, new Rect(bmpX, bmpY, (int) (w * 0.05) + bmpX, (int) (w * 0.05) + bmpY), null);
        }


        // draw escaping smurfs
        for (EscapingSmurf eSm : escapingSmurfs) {

            // Phase coordinates describe the left-side path; positions step up and outward from
            // 0.086 to 0.010 of the width.
            if (eSm.getPhase() != 0) {
                switch(eSm.getPhase()) {
                    case 1:
                        bmpX = (int) (w * 0.086);
                        bmpY = (int) (w * (0.828 - 0.01 * topOffset));
                        break;
                    case 2:
                        bmpX = (int) (w * 0.057);
                        bmpY = (int) (w * (0.810 - 0.01 * topOffset));
                        break;
                    case 3:
                        bmpX = (int) (w * 0.029);
                        bmpY = (int) (w * (0.800 - 0.01 * topOffset));
                        break;
                    case 4:
                        bmpX = (int) (w * 0.010);
                        bmpY = (int) (w * (0.790 - 0.01 * topOffset));
                        break;
                }

                Bitmap eBS=null;
                switch (eSm.getSide()) {
                    case SIDE_LEFT:
                        eBS = escapingSmurfLeftBitmaps.get(eSm.getPhase() - 1);
                        break;
                    case SIDE_RIGHT:
                        eBS = escapingSmurfRightBitmaps.get(eSm.getPhase() - 1);
                        break;
                }

                // Right-side escapes mirror the left path: bmpX becomes w - x - 0.05w, e.g. phase
                // 1 goes from 0.086w to 0.864w.
                if (eSm.getSide() == SIDE_RIGHT) {
                    bmpX = w - bmpX - (int)(w * 0.05);
                }

                canvas.drawBitmap(eBS, null, new Rect(bmpX, bmpY, (int) (w * 0.05) + bmpX, (int) (w * 0.05) + bmpY), null);
            }
        }

        // draw monster
        bmpX = monster.getPos();
        bmpY = (int) (w * 0.89 - w * 0.01 * topOffset);
        // The monster is drawn only during its eight-frame sequence.
        if (monster.getPhase() != 0)
        {
            canvas.drawBitmap(monsterBitmaps.get(monster.getPhase() - 1), null, new Rect(bmpX, bmpY, (int) (w * 0.1) + bmpX, (int) (w * 0.1) + bmpY), null);
        }

        // draw life bitmaps

        bmpX = (int) (w - w * (0.018));
        // The icons sit below the activity's ad area, offset by its adHeight.
        bmpY = (int) (w * 0.018 + ((MainActivity) cont).adHeight);

        // Draws three icons leftward from the right margin; icon i is alive when i <= life, so
        // with life 2 the two rightmost are alive and the leftmost is dead.
        for (int i=1;i<4;i++) {
            bmpX = bmpX - (int) (w *  0.05);
            canvas.drawBitmap((i<=life) ? lifeBitmap : deadBitmap, null, new Rect(bmpX, bmpY, (int) (w * 0.05) + bmpX,(int) (w * 0.05) + bmpY), null);
        }

        // draw numbers bitmaps

        int rescWork = rescuedSmurfs;
        // Pulse radius over phases 1..5 is 1, 2, 3, 2, 1, giving 11, 22, 33, 22, 11 extra pixels
        // per digit.
        int numInflateR = (numInflatePhase < 4) ? numInflatePhase : 6 - numInflatePhase;
        int numInflatePx = numInflateR * 11;

        bmpX = (int) (w - w * (0.018));
        // The score row sits just under the life icons, reusing their y.
        bmpY += (int) (w * 0.068);

        // Peels digits from the least significant end, placing each further left; a score of 0
        // draws no digits.
        while (rescWork>0){

            // Inflation both enlarges each digit and shifts it left so the enlarged digits do not
            // overlap.
            bmpX = bmpX - (int) (w *  0.05) - numInflatePx;
            canvas.drawBitmap(numberBitmaps.get(rescWork % 10), null, new Rect(bmpX, bmpY,(int) (w * 0.05) + bmpX + numInflatePx, (int) (w * 0.06428) + bmpY + numInflatePx), null);

            rescWork /= 10;
        }


        // if game inactive
        if (!duringGame)
        {
            // draw score bitmap
            bmpX = (int) (w * 0.325);
            // Score panel and the digits below are centred on the panel image.
            bmpY = (int) (w * 0.55 - w * 0.01 * topOffset);
            canvas.drawBitmap(scoreBitmap, null, new Rect(bmpX, bmpY, (int) (w * 0.35) + bmpX, (int) (w * 0.15) + bmpY), null);

            // draw number bitmaps

            int tmpScore;

            // Digit counts: the smallest n of at least 1 with 10^n - 1 >= score, so 0 gives 1
            // digit and 345 gives 3.
            int tns=0;

            do {
                tns++;
            } while (Math.pow(10,tns)-1<topScore);

            int lns=0;
            do {
                lns++;
            } while (Math.pow(10,lns)-1<lastScore);

            // Start x is 0.57w plus half the digit run, and each digit first steps left by 0.05w,
            // so the row is centred at 0.57w, e.g. three digits fill 0.495w to 0.645w.
            bmpX = (int) (w * (0.5 + ((tns*0.05/2)+0.095-0.025)));
            bmpY += (int) (0.01 * w);

            tmpScore = topScore;
            for (int sCounter=0;sCounter<tns;sCounter++) {
                bmpX = bmpX - (int) (0.05 * w);
                canvas.drawBitmap(numberBitmaps.get(tmpScore % 10), null, new Rect(bmpX, bmpY, (int) (w * 0.05) + bmpX, (int) (w * 0.06428) + bmpY), null);
                tmpScore /= 10;
            }


            bmpX = (int) (w * (0.5 + ((lns*0.05/2)+0.095-0.025)));
            // The last score sits one digit height below the top score.
            bmpY += (int) (0.06428 * w);

            tmpScore = lastScore;
            for (int sCounter=0;sCounter<lns;sCounter++) {
                bmpX = bmpX - (int) (0.05 * w);
                canvas.drawBitmap(numberBitmaps.get(tmpScore % 10), null, new Rect(bmpX, bmpY, (int) (w * 0.05) + bmpX, (int) (w * 0.06428) + bmpY), null);
                tmpScore /= 10;
            }

            // Three overlays: before the first spawn only play, after game over only reset,
            // otherwise (a pause) reset and play side by side.
            if (!resetedGame) {

                // 0.435w plus half the 0.13w button centres the single button at 0.5w.
                if (gameOver) {
                    bmpX = (int) (w * 0.435);
                    bmpY = (int) (w * 0.73 - w * 0.01 * topOffset);
                    canvas.drawBitmap(resetButtonBitmap, null, new Rect(bmpX, bmpY, (int) (w * 0.13) + bmpX, (int) (w * 0.13) + bmpY), null);
                } else {
                    bmpX = (int) (w * 0.325);
                    bmpY = (int) (w * 0.73 - w * 0.01 * topOffset);
                    canvas.drawBitmap(resetButtonBitmap, null, new Rect(bmpX, bmpY, (int) (w * 0.13) + bmpX, (int) (w * 0.13) + bmpY), null);

                    bmpX = (int) (w * 0.545);
                    bmpY = (int) (w * 0.73 - w * 0.01 * topOffset);
                    canvas.drawBitmap(playButtonBitmap, null, new Rect(bmpX, bmpY, (int) (w * 0.13) + bmpX, (int) (w * 0.13) + bmpY), null);

                }
            }
            else
            {
                    // Fresh or reset state shows a single centred play button.
                    bmpX = (int) (w * 0.435);
                    bmpY = (int) (w * 0.73 - w * 0.01 * topOffset);
                    canvas.drawBitmap(playButtonBitmap, null, new Rect(bmpX, bmpY, (int) (w * 0.13) + bmpX, (int) (w * 0.13) + bmpY), null);
            }
        }
        // end draw if game inactive
    }

    /**
     * Publishes the laid-out size to MainActivity on every layout pass.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        ((MainActivity)cont).gameSpaceWidth = getWidth();
        ((MainActivity)cont).gameSpaceHeight = getHeight();
    }

    /**
     * A chimney puff with position in width fractions before the crop shift, stepping every 80 ms
     * once spawned by the tick.
     */
    private class Smoke {

        /**
         * Scale factor applied to the variant's base size; it grows by 0.05 per step.
         */
        float size = 0.2f;

        float posX;
        float posY;

        float posYgrow;
        float posXgrow;

        int variant;
        long nextTime;

        /**
         * Starts at the chimney top (0.62 of the width) with a small random x spread and sideways
         * drift.
         */
        public Smoke() {
            nextTime = System.currentTimeMillis();

            variant = random.nextInt(3);
            posX = 0.45f + random.nextFloat()*0.05f;
            posY = 0.62f;

            posYgrow = 0.008f;
            // Sideways drift per step is uniform in [-0.01, 0.01) of the width.
            posXgrow = (float) (-0.01 + random.nextFloat()*0.02);
        }

        public float getPosX() {
            return posX;
        }

        public float getPosY() {
            return posY;
        }

        public float getSize() {
            return size;
        }

        public int getVariant() {
            return variant;
        }

        public void startFlySequence(int startPos) {
            posX = startPos;
            nextTime = System.currentTimeMillis();
            nextTime += 110;
        }

        /**
         * Each step the rise speeds up by 0.0007, so from 0.62 the puff passes y 0 after 33 steps
         * (about 2.6 s), by then at size 0.2 + 33 * 0.05 = 1.85.
         */
        public void step(long currentTime) {
            if (currentTime > nextTime) {
                nextTime = currentTime + 80;
                posX += posXgrow;
                posY -= posYgrow;
                posYgrow += 0.0007;

                size += 0.05;
            }
        }
    }

    /**
     * The animation of a rescued smurf walking off an edge: four frames then phase 0, at which the
     * tick removes it.
     */
    private class EscapingSmurf {

        int side;
        int phase = 0;
        long nextTime;

        public EscapingSmurf() {
            nextTime = System.currentTimeMillis();
        }

        public int getSide() {
            return side;
        }

        public int getPhase() {
            return phase;
        }

        /**
         * Each frame lasts fullRoadTime * 200 ms, 600 ms at the initial 3 s, so faster games play
         * the escape faster.
         */
        public void startEscapingSequence(int parSide) {
            phase = 1;
            side = parSide;
            nextTime = (long) (System.currentTimeMillis() + fullRoadTime * 200.0);
        }

        /**
         * Phases go 1, 2, 3, 4 then 0; with phase 0 the step does nothing.
         */
        public void step(long currentTime) {
            if (phase != 0) {
                if (currentTime > nextTime) {
                    phase = (phase < 4) ? phase + 1 : 0;
                    nextTime = (long) (System.currentTimeMillis() + fullRoadTime * 200.0);
                }
            }
        }
    }

    /**
     * The animation at a drowned smurf's spot, with one instance reused for every loss.
     */
    private class Monster {
        int pos;
        int phase = 0;

        long nextTime;

        public Monster() {
            nextTime = System.currentTimeMillis();
        }

        public int getPhase() {
            return phase;
        }

        public int getPos() {
            return pos;
        }

        /**
         * A new loss restarts the sequence at the new position even if one is still running.
         */
        public void startDeadSequence(int parPos) {
            pos = parPos;
            phase = 1;
            nextTime = (long) (System.currentTimeMillis() + fullRoadTime * 40.0);
        }

        public void step(long currentTime) {
            if (phase != 0) {
                if (currentTime > nextTime) {
                    // Eight frames of fullRoadTime * 40 ms each, e.g. 120 ms at 3 s, about 1 s in
                    // total, then phase 0 hides it.
                    phase = (phase < 8) ? phase + 1 : 0;
                    nextTime = (long) (System.currentTimeMillis() + fullRoadTime * 40.0);
                }
            }
        }
    }

    /**
     * A smurf that waits at the spawn height and then falls at a speed tied to fullRoadTime;
     * position is in view pixels.
     */
    private class FallingSmurf {
            int posX;
            int posY;
            int initY;
            int phase;
            long prevTime;
            long startTime;

            int width;
            int height;

            public int getX() {
                return posX;
            }

            public int getY() {
                return posY;
            }

            public void setY(int y) {
                posY = y;
            }

            public void setPrevTime(long t) {
                prevTime = t;
            }

            public int getPhase() {
                return phase;
            }

            /**
             * Must be constructed after initBitmaps has set topOffset and only while the view has
             * a size, since it reads both.
             */
            public FallingSmurf(int parPos, long parStartTime) {
                posX = parPos;
                startTime = parStartTime;
                phase = 0;

                width = getWidth();
                height = getHeight();

                // The spawn height is 0.57 of the width in SVG coordinates, shifted by the crop.
                posY = (int) (width * 0.57 - topOffset * 0.01 * width);

                initY = posY;
            }

            /**
             * Called only during play, in the same tick that spawns the smurf; until the wait ends
             * it only records the time, so the first delta, taken from the unset prevTime, is
             * never applied.
             */
            public void step(long currentTime) {

                long deltaTime = currentTime - prevTime;
                long waitingTime = currentTime - startTime;

                double fallingSpeed = 0.35;
                prevTime = currentTime;

                // Falling starts after fullRoadTime * 500 ms, 1.5 s at 3 s; once posY has changed
                // the test stays true.
                if ((posY != initY) || (waitingTime > fullRoadTime * 500.0f)) {
                    // Falls 0.35 of the width per fullRoadTime seconds; the compound assignment
                    // narrows to int each tick, e.g. width 1000, 40 ms, 3 s gives 4.67 which adds
                    // 4 px.
                    posY += (width * fallingSpeed * deltaTime * 0.001 * (1.0f / fullRoadTime));
                    // Changes frame every 0.03 of the width of fall, cycling 1 to 5, e.g. 95 px at
                    // width 1000 gives 95 / 30 = 3, so phase 4.
                    phase = (int) ((posY - initY) / (width*0.03)) % 5 + 1;
                }
            }
    }

    /**
     * The boat's four seats, 0 for empty and 1 to 5 for a pose, plus the timers that pace shifting
     * and unloading.
     */
    private class SittingSmurfs {

        long nextTime;
        long startTime;
        /**
         * Index 0 is the leftmost seat and 3 the rightmost, matching the draw order.
         */
        int[] seat;

        long nextShiftToRightTime;
        long nextShiftToLeftTime;

        public SittingSmurfs() {
            nextTime = System.currentTimeMillis();

            nextShiftToRightTime = nextTime;
            nextShiftToLeftTime = nextTime;

            seat = new int[4];
            for (int i = 0; i < 4; i++) {
                seat[i] = 0;
            }
        }

        public int getSeat(int i) {
            return (seat[i]);
        }

        /**
         * Every 200 to 2199 ms re-rolls the pose of one random seat, but only if it is occupied.
         */
        public void step(long currentTime) {
            if (currentTime > nextTime) {
                nextTime = currentTime + 200 + random.nextInt(2000);
                int r = random.nextInt(4);

                if (seat[r] != 0) {
                    seat[r] = random.nextInt(5) + 1;
                }
            }
        }

        /**
         * Fills inner seats first, order 2, 1, 3, 0, with a pose from 1 to 4; returns false when
         * all four are taken.
         */
        public boolean sit() {
            boolean flag = true;

            if (seat[2] == 0) {
                seat[2] = random.nextInt(4) + 1;
            } else if (seat[1] == 0) {
                seat[1] = random.nextInt(4) + 1;
            } else if (seat[3] == 0) {
                seat[3] = random.nextInt(4) + 1;
            } else if (seat[0] == 0) {
                seat[0] = random.nextInt(4) + 1;
            } else {
                flag = false;
            }

            return (flag);
        }

        /**
         * Empties every seat without counting anything as rescued.
         */
        public void kickAll() {
            for (int i = 0; i < 4; i++) {
                seat[i] = 0;
            }
        }

        /**
         * Called every tick while the boat is at the left edge; at most one action every
         * fullRoadTime * 200 ms.
         */
        public boolean exitToLeft(long currentTime) {

            boolean flag = false;

            // When seat 0 is occupied it is unloaded and true is returned, otherwise the seats
            // shift one step left; e.g. [0, 0, 3, 0] becomes [0, 3, 0, 0], then [3, 0, 0, 0], then
            // unloads on the third allowed step.
            if ((seat[0] != 0) && (currentTime > nextShiftToLeftTime)) {
                flag = true;
                seat[0] = 0;
                nextShiftToLeftTime = (long) (currentTime + fullRoadTime * 200.0);
            } else if (currentTime > nextShiftToLeftTime) {
                // Shifting copies seat 1..3 into 0..2 and empties seat 3; an empty seat 0 is
                // simply overwritten.
                for (int i = 1; i < 4; i++) {
                    seat[i - 1] = seat[i];
                }
                seat[3] = 0;
                nextShiftToLeftTime = (long) (currentTime + fullRoadTime * 200.0);
            }

            return flag;
        }

        /**
         * Mirror of exitToLeft for the right edge, unloading from seat 3 and shifting toward it.
         */
        public boolean exitToRight(long currentTime) {
            boolean flag = false;

            if ((seat[3] != 0) && (currentTime > nextShiftToRightTime)) {
                flag = true;
                seat[3] = 0;
                nextShiftToRightTime = (long) (currentTime + fullRoadTime * 200.0);
            } else if (currentTime > nextShiftToRightTime) {
                // Copies from the high end down so each value moves one seat right before being
                // overwritten; seat 0 is then emptied.
                for (int i=2;i>-1;i--) {
                    seat[i+1] = seat[i];
                }
                seat[0] = 0;
                nextShiftToRightTime = (long) (currentTime + fullRoadTime * 200.0);
            }

            return flag;
        }
    }
}
