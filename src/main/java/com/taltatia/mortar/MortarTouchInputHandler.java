package com.taltatia.mortar;

import android.view.MotionEvent;

/**
 * Hands the view's touches to the engine on the render thread, and tells the engine when the
 * window loses or regains focus so that no touch stays held across the change.
 */
public class MortarTouchInputHandler
{
    private final IMortarGameView mView;
    
    public MortarTouchInputHandler(IMortarGameView view)
    {
        mView = view;
    }
    
    public boolean onTouchEvent(MotionEvent event)
    {
        // Masked so that the pointer index bits of a second finger do not change the action value.
        final int action = event.getActionMasked();
        final int pointers = event.getPointerCount();
        // Copied into arrays because the event is recycled after dispatch, before the queued
        // runnable runs.
        final int[] ids = new int[pointers];
        final float[] xs = new float[pointers];
        final float[] ys = new float[pointers];
        for (int i = 0; i < pointers; i++)
        {
            ids[i] = event.getPointerId(i);
            xs[i] = event.getX(i);
            ys[i] = event.getY(i);
        }
        // The pointer that the action is about, such as the finger lifted in a POINTER_UP.
        final int actionId = event.getPointerId(event.getActionIndex());
        mView.queueEvent(new Runnable()
        {
            public void run()
            {
                NativeGameLib.touchEvent(action, actionId, ids, xs, ys);
            }
        });
        // true claims the gesture, so the view also receives the moves and ups that follow.
        return true;
    }
    
    public void onFocusRetrieved()
    {
        // Called on the caller's thread, not queued like the touches.
        NativeGameLib.touchFocusChanged(true);
    }
    
    public void onFocusLost()
    {
        NativeGameLib.touchFocusChanged(false);
    }
}
