/*
 * Converts touch events on a surface into relative pointer commands for a TV. ACTION_DOWN sets an
 * anchor point, ACTION_MOVE sends the offset from that anchor on some events and then moves the
 * anchor there, and ACTION_UP sends whatever offset remains. A gesture that moved very little
 * counts as a tap: it enters drag mode and schedules an OK command 250 ms later. A new touch
 * within that window cancels the OK, so the following release leaves drag mode instead.
 */
package com.milatia.core.handler;

import android.os.Handler;
import android.view.MotionEvent;

import com.welderia.supertvcommunicator.BaseCommand;
import com.welderia.supertvcommunicator.Mapper;
import com.welderia.supertvcommunicator.TouchCommand;
import com.welderia.supertvcommunicator.TouchOKCommand;
import com.welderia.supertvcommunicator.VSSuperTVCommunicator;

public class MouseHandler {
    Mapper mapper = Mapper.getInstance();
    VSSuperTVCommunicator tvCommunicator = VSSuperTVCommunicator.getInstance();

    /**
     * Time in ms of the last tap that scheduled sendOk; 0 until the first tap.
     */
    private long lastSingleTap = 0;

    /**
     * Anchor for the sent offsets; set on down and moved to the current point after each sent
     * move.
     */
    private float lastDownX, lastDownY;
    private float deltaX, deltaY;
    /**
     * Sum of each move event's |dx|+|dy| measured from the current anchor, which moves only when a
     * move is sent; skipped events therefore add their whole offset again, e.g. offsets 1, 2 and 3
     * add up to 6.
     */
    private float totalDistance;

    private int TOUCH_MODE = 1;
    private int DRAG_MODE = 2;
    private int MODE = TOUCH_MODE;

    private Handler handler = new Handler();

    public void onTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP: {
                float currentX = event.getX();
                float currentY = event.getY();

                float distancePressedX = currentX - lastDownX;
                float distancePressedY = currentY - lastDownY;

                int x = (int) distancePressedX;
                int y = (int) distancePressedY;

                sendMovementDistanceToTV(0, x, y);

                // A gesture whose summed distance stays under 4 pixels counts as a tap.
                boolean singleTap = totalDistance < 4;

                // Drag mode means a tap was followed by a touch within 250 ms, so this release
                // ends the drag whatever the distance; both branches send state 1 with zero
                // offset.
                if (MODE == DRAG_MODE) {
                    MODE = TOUCH_MODE;
                    sendMovementDistanceToTV(1, 0, 0);
                } else if (singleTap) {
                    MODE = DRAG_MODE;
                    sendMovementDistanceToTV(1, 0, 0);

                    handler.postDelayed(sendOk, TOUCH_DELAY_TRESHOLD);
                    lastSingleTap = System.currentTimeMillis();
                }

                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                MODE = TOUCH_MODE;
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                lastDownX = event.getX();
                lastDownY = event.getY();
                totalDistance = 0;

                // Cancelling sendOk here keeps MODE at DRAG_MODE, because after a tap only sendOk
                // resets it.
                if ((System.currentTimeMillis() - lastSingleTap) < TOUCH_DELAY_TRESHOLD) {
                    handler.removeCallbacks(sendOk);
                }

                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float currentX = event.getX();
                float currentY = event.getY();

                deltaX = Math.abs(lastDownX - currentX);
                deltaY = Math.abs(lastDownY - currentY);

                totalDistance += deltaX + deltaY;

                float distance = deltaX + deltaY;

                // Offsets of 1 pixel or less are never sent, but they still add to totalDistance.
                if (distance > movementTreshold) {
                    // touchCounter is never reset, so sends happen on counts 0, 4, 8 and so on
                    // across gestures; a skipped event leaves the anchor in place, so the next
                    // sent offset covers the skipped motion.
                    if (touchCounter++ % IGNORE_TOUCHES_BETWEEN_NUM == 0) {
                        float distancePressedX = currentX - lastDownX;
                        float distancePressedY = currentY - lastDownY;

                        int x = (int) distancePressedX;
                        int y = (int) distancePressedY;

                        sendMovementDistanceToTV(0, x, y);

                        lastDownX = currentX;
                        lastDownY = currentY;
                    }
                }

                break;
            }
        }
    }

    /**
     * Wraps the state and offset in a TouchCommand; a failed send is ignored.
     */
    private void sendMovementDistanceToTV(final int state, final int x, final int y) {
        new TouchCommand(x, y, state) {

            @Override
            public void onFailure(BaseCommand.StatusCode statusCode) {
            }
        }.sendToTV();
    }

    private final float movementTreshold = 1.0f;
    /**
     * Milliseconds until sendOk runs after a tap, and also the window in which a new down cancels
     * it.
     */
    private final int TOUCH_DELAY_TRESHOLD = 250;
    private int touchCounter = 0;
    private final int IGNORE_TOUCHES_BETWEEN_NUM = 4; // only every 4th movement event is sent to the TV

    // Sends the 'OK - Enter' key event to the TV after a single tap
    private Runnable sendOk = new Runnable() {
        @Override
        public void run() {
            // Resetting the mode here closes the single-tap cycle once OK goes out.
            MODE = TOUCH_MODE;

            System.out.println("SEND OK");
            new TouchOKCommand() {

                @Override
                public void onFailure(BaseCommand.StatusCode statusCode) {
                }
            }.sendToTV();
        }
    };
}
