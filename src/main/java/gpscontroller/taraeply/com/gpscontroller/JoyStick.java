/*
 * Keeps the touch state that drawStick records and get8Direction reads: each DOWN or MOVE stores
 * the finger's offset from the pad's centre and moves the stick, and UP clears it. Both methods
 * use the sizes given to setLayoutSize and setStickSize rather than measured view sizes. Those
 * setters, with setOffset and setMinimumDistance, must therefore run before the first touch.
 */
package gpscontroller.taraeply.com.gpscontroller;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Joystick drawn inside a pad layout. The stick follows the finger, kept inside the pad, and the
 * finger's position from the pad's centre gives one of eight directions.
 */
public class JoyStick {

    private ViewGroup mLayout;
    private ImageView mStick;
    private int mStickWidth, mStickHeight;
    private int mLayoutWidth, mLayoutHeight;
    private int mOffset;
    private int mMinimumDistance;
    // Finger position from the pad's centre, y growing downwards.
    private float mTouchX, mTouchY;
    /**
     * Stays false until the first DOWN or MOVE, so get8Direction gives 0 before any touch.
     */
    private boolean mTouching = false;

    public JoyStick(Context context, ViewGroup layout, int stickResId) {
        mLayout = layout;
        mStick = new ImageView(context);
        mStick.setImageResource(stickResId);
        mStick.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    public void setStickSize(int width, int height) {
        mStickWidth = width;
        mStickHeight = height;
    }

    /**
     * Sizes the pad in pixels. Directions are measured from the centre of this size, so they work
     * before the pad has been laid out.
     */
    public void setLayoutSize(int width, int height) {
        mLayoutWidth = width;
        mLayoutHeight = height;
        // The pad must already have layout params, for example from being inflated into a parent;
        // otherwise getLayoutParams gives null here.
        ViewGroup.LayoutParams params = mLayout.getLayoutParams();
        params.width = width;
        params.height = height;
        mLayout.setLayoutParams(params);
    }

    public void setLayoutAlpha(int alpha) {
        // mutate gives the background its own state, so this alpha (0 to 255) does not reach other
        // views that share the same drawable.
        mLayout.getBackground().mutate().setAlpha(alpha);
    }

    public void setStickAlpha(int alpha) {
        mStick.setAlpha(alpha / 255f);
    }

    /**
     * How far in from the pad's edge the stick's centre stops.
     */
    public void setOffset(int offset) {
        mOffset = offset;
    }

    /**
     * Distance from the centre within which no direction is given.
     */
    public void setMinimumDistance(int minimumDistance) {
        mMinimumDistance = minimumDistance;
    }

    /**
     * Shows the stick under the finger on DOWN and MOVE, kept inside the pad, and takes it away
     * on UP.
     */
    public void drawStick(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            mTouching = true;
            mTouchX = event.getX() - mLayoutWidth / 2f;
            mTouchY = event.getY() - mLayoutHeight / 2f;

            // Clamps the stick's centre to [offset, size - offset] on each axis. For example, with
            // a 500-pixel pad and offset 90, a finger at (0, 500) centres the stick at (90, 410).
            float x = Math.max(mOffset, Math.min(mLayoutWidth - mOffset, event.getX()));
            float y = Math.max(mOffset, Math.min(mLayoutHeight - mOffset, event.getY()));
            mStick.setX(x - mStickWidth / 2f);
            mStick.setY(y - mStickHeight / 2f);
            // The stick is added only once per touch, because adding a view that already has a
            // parent throws IllegalStateException.
            if (mStick.getParent() == null)
                mLayout.addView(mStick, mStickWidth, mStickHeight);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            mTouching = false;
            mLayout.removeView(mStick);
        }
    }

    /**
     * 1 to 8 clockwise, starting at up (1 up, 3 right, 5 down, 7 left), each a 45-degree sector
     * centred on its direction; 0 within the minimum distance of the centre and with no finger
     * down.
     */
    public int get8Direction() {
        if (!mTouching || Math.hypot(mTouchX, mTouchY) < mMinimumDistance)
            return 0;
        // Degrees clockwise from up, in (-180, 180].
        double angle = Math.toDegrees(Math.atan2(mTouchX, -mTouchY));
        // The +360 makes negative angles positive, and the +22.5 centres each sector on its
        // direction. Right is 90°: (90 + 382.5) / 45 = 10.5, floor 10, 10 % 8 = 2, giving 3. An
        // angle of -30° gives 352.5 / 45, floor 7, giving 8.
        return (int) Math.floor((angle + 360 + 22.5) / 45) % 8 + 1;
    }
}
