package com.taltatia.mortar;

import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The game view as the activity and the engine helpers use it.
 */
public interface IMortarGameView
{
    SurfaceView getSurfaceView();
    SurfaceHolder getHolder();
    void forceLayout();
    /**
     * Runs the event on the render thread, where the NativeGameLib calls are made.
     */
    void queueEvent(Runnable event);
    void UpdateScreenSize(int width, int height);
    void RegisterKeyEvent(KeyEvent event);
    void EnableSoftInput(boolean enable);
    void setTextInputListener(TextInputListener listener);
    MortarTouchInputHandler getTouchInputHandler();
    void onPause();
    void onResume();
}
