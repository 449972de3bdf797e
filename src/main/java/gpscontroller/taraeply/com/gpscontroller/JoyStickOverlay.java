/*
 * Inflates the joystick layout and wires its two touch areas to one listener. Touches on the move
 * area are passed to onMoveChange unchanged, so the owner can drag the window. Touches on the
 * joystick area go to JoyStick, and on down and move the 8-way direction is sent to onChange.
 * Until setListener is called, touches are consumed but nothing is reported.
 */
package gpscontroller.taraeply.com.gpscontroller;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class JoyStickOverlay extends FrameLayout {

    View mRootView;
    ViewGroup MoveLayout;
    ViewGroup Joystick_Layout;
    JoyStick js;
    private OnJoyStickListener mListener;

    public JoyStickOverlay(Context context) {
        super(context);

        LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRootView = li.inflate(R.layout.activity_joystick, null);
        addView(mRootView);

        MoveLayout = mRootView.findViewById(R.id.movelayout);
        Joystick_Layout = mRootView.findViewById(R.id.layout_joystick);

        // Returning true consumes ACTION_DOWN, so the later MOVE and UP events of the same gesture
        // are still delivered here.
        MoveLayout.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(final View v, final MotionEvent event) {
                if( mListener != null )
                    mListener.onMoveChange(v,event);
                return true;
            }
        });

        js = new JoyStick(context, Joystick_Layout, R.drawable.image_button);
        js.setStickSize(150, 150);
        js.setLayoutSize(500, 500);
        js.setLayoutAlpha(150);
        js.setStickAlpha(100);
        js.setOffset(90);
        js.setMinimumDistance(50);

        Joystick_Layout.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // The stick is drawn from this event before the direction is read, so the
                // direction matches the event.
                js.drawStick(event);
                // onChange fires for every down or move event, not only when the direction
                // changes. A longer or busier drag therefore sends more steps to the listener.
                if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    int direction = js.get8Direction();
                    if( mListener != null )
                    {
                        mListener.onChange(direction);
                    }

                } else if(event.getAction() == MotionEvent.ACTION_UP) {
                    // ACTION_UP sends nothing to the listener, so the owner simply stops receiving
                    // steps.
                    Log.i("JOYSTICK", "X :");
                    Log.i("JOYSTICK", "Y :");
                    Log.i("JOYSTICK", "Angle :");
                    Log.i("JOYSTICK", "Distance :");
                    Log.i("JOYSTICK", "Direction :");
                }
                return true;
            }
        });

    }

    /**
     * Replaces any earlier listener. Passing null silences both callbacks.
     */
    public void setListener(OnJoyStickListener listener) {
        mListener = listener;
    }

    public interface OnJoyStickListener {
        void onChange(int direction);
        void onMoveChange(final View v, final MotionEvent event);
    }


}
