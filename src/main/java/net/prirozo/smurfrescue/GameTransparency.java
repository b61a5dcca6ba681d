/*
 * Full-width touch overlay pinned to the bottom of a RelativeLayout that turns taps into game
 * commands. Its host context must be MainActivity. On every layout it sizes itself from that
 * activity's gameSpaceHeight and adHeight, and on touch it drives the activity's gameSpaceView and
 * back button. A press sets the boat direction to DIR_LEFT and a release sets DIR_RIGHT. When no
 * game is running, the release point is also hit-tested against on-screen button areas that this
 * view does not draw itself.
 */
package net.prirozo.smurfrescue;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class GameTransparency extends View {
    /**
     * Kept for the MainActivity casts below; any other context makes those casts throw
     * ClassCastException.
     */
    Context cont;
    int viewHeight;
    final int DIR_LEFT = 0;
    final int DIR_RIGHT = 1;

    public GameTransparency(Context context) {
        super(context);
        init(context);
    }

    public GameTransparency(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GameTransparency(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    void init(Context ctx) {
        cont = ctx;
    }

    public void setViewHeight(int height) {
        viewHeight = height;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Height is the game-space height minus the banner height minus a 30dp margin, truncated
        // to int; for example 1200 - 100 - 60.5 (density 2) gives 1039.
        RelativeLayout.LayoutParams paramGameTransparency = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                (int)(((MainActivity)cont).gameSpaceHeight-((MainActivity)cont).adHeight-Tools.dipToPixel(30f)));
        paramGameTransparency.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        setLayoutParams(paramGameTransparency);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                ((MainActivity)cont).gameSpaceView.setBoatDir(DIR_LEFT);
                break;
            case MotionEvent.ACTION_UP:
                ((MainActivity)cont).gameSpaceView.setBoatDir(DIR_RIGHT);
                final int mX = (int)event.getX();
                final int mY = (int)event.getY();
                final int w = getWidth();
                final int h = getHeight();
                // Hit tests run only between games. Bands use fractions of the width measured up
                // from the bottom edge, so they scale with screen width: with w=1000 and h=1600 a
                // hit needs 1330 < y < 1460, and the centre button needs 435 < x < 565.
                if(!((MainActivity)cont).gameSpaceView.duringGame) {
                    if (((MainActivity)cont).gameSpaceView.resetedGame) {
                        if (mX > (int) (w * 0.435) && mX < (int) (w * 0.565) &&
                                mY > (int) (h - w * 0.270) && mY < (int) (h - w * 0.140)) {
                            ((MainActivity) cont).gameSpaceView.playGame();
                            ((MainActivity)cont).backButton.setVisibility(View.VISIBLE);
                        }
                    }else {
                        // When the game is neither reset nor over, two buttons share the band:
                        // reset on the left (325..455 for w=1000) and play on the right
                        // (545..675). Taps in the gap between them do nothing.
                        if (!((MainActivity) cont).gameSpaceView.gameOver) {
                            if (mY > (int) (h - w * 0.270) && mY < (int) (h - w * 0.140)) {
                                if (mX > (int) (w * 0.325) && mX < (int) (w * 0.455)) {//reset button
                                    ((MainActivity) cont).resetButtonClick();
                                } else if (mX > (int) (w * 0.545) && mX < (int) (w * 0.675)) {//play/pause button
                                    ((MainActivity) cont).gameSpaceView.playGame();
                                    ((MainActivity)cont).backButton.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            // After game over only the centre area responds, and it resets instead
                            // of playing.
                            if (mX > (int) (w * 0.435) && mX < (int) (w * 0.565) &&
                                    mY > (int) (h - w * 0.270) && mY < (int) (h - w * 0.140)) {
                                ((MainActivity)cont).resetButtonClick();
                            }
                        }
                    }
                }
                break;
        }
        // Consuming every event keeps the ACTION_UP coming to this view after its ACTION_DOWN.
        return true;
    }


}
