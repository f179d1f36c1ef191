/*
 * Turns each Android MotionEvent into a set of Touch records, one per pointer currently on screen,
 * and hands them with the two given rectangles to a Callback. Between events, continueStatus
 * remembers which pointer ids are still down, so pointers the event does not name keep reporting
 * Move. Events that arrive before setCallback are still processed, but the result is dropped.
 */
package jp.telronor.lopnur.komado2.mirror;

import android.graphics.RectF;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;

import jp.telronor.lopnur.komado2.mirror.communication.Touch;

public class MultiTouchTransporter {

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onTouchEventToTransportation(final RectF senderSize, final RectF remoteSize, SparseArray<Touch> pointers);
    }

    /**
     * Always returns true, so the caller can report the event as consumed. For example, a second
     * finger lands as ACTION_POINTER_DOWN at index 1: id 0 is carried as Move, while id 1 becomes
     * Down and is stored as Move for the next event.
     */
    public boolean onTouchEvent(MotionEvent event, RectF senderSize, RectF remoteSize) {
        final int actIndex = event.getActionIndex();
        final int actMasked = event.getActionMasked();
        final int pointerCounts = event.getPointerCount();
        SparseArray<Touch> pointersForTransportation = new SparseArray<Touch>();

        for (int index = 0; index < pointerCounts; index++) {
            final int id = event.getPointerId(index);
            Touch.Status st = continueStatus.get(id);
            // Ids never seen down, or already lifted, report None.
            if (st == null) {
                st = Touch.Status.None;
            }

            // Only the pointer at the action index changes state; the others are sent again with
            // their carried status. A cancelled gesture lifts every pointer.
            if (actIndex == index || MotionEvent.ACTION_CANCEL == actMasked) {
                switch (actMasked) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        st = Touch.Status.Down;
                        // Down is sent only once; later events carry this pointer as Move.
                        continueStatus.put(id, Touch.Status.Move);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_CANCEL:
                        st = Touch.Status.Up;
                        // Removing the id means a reused pointer id starts again from None.
                        continueStatus.remove(id);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        st = Touch.Status.Move;
                        continueStatus.put(id, Touch.Status.Move);
                        break;
                }
            }

            Touch touch = new Touch((short)id, st, event.getX(index), event.getY(index), 10.0f, 10.f);
            pointersForTransportation.put(id, touch);
            Log.v("Touch", "id="+id+", stauts="+st+", x="+event.getX(index)+", y="+event.getY(index));
        }

        Log.v("Touch", "size="+pointersForTransportation.size());
        if (null != callback) {
            callback.onTouchEventToTransportation(senderSize, remoteSize, pointersForTransportation);
        }
        return true;
    }

    private SparseArray<Touch.Status> continueStatus = new SparseArray<Touch.Status>();
    private Callback callback;
}
