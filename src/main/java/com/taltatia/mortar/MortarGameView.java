/*
 * Construct is the only way to build the view: it sets an OpenGL ES 2 context and the renderer.
 * The renderer's three callbacks run on the GL thread and pass surface creation, size and each
 * frame to NativeGameLib. Keys, resizes and touches arrive on the UI thread and are queued with
 * queueEvent, so the engine sees them on that same GL thread. mSoftInputEnabled decides both
 * whether the view counts as a text editor and whether an input connection is given.
 */
package com.taltatia.mortar;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's GL surface. Its renderer hands the surface, its size and every frame to the engine;
 * keys and touches reach the engine on the render thread. With soft input enabled, the text that
 * the keyboard commits goes to the TextInputListener.
 */
public class MortarGameView extends GLSurfaceView implements IMortarGameView
{
    private final MortarTouchInputHandler mTouchInputHandler;
    private TextInputListener mTextInputListener = null;
    private boolean mSoftInputEnabled = false;
    
    /**
     * Private, so every instance goes through Construct and gets its GL setup before use.
     */
    private MortarGameView(Context context)
    {
        super(context);
        mTouchInputHandler = new MortarTouchInputHandler(this);
    }
    
    public static MortarGameView Construct(Context context, MortarGameActivity activity)
    {
        MortarGameView view = new MortarGameView(context);
        // This must come before setRenderer, which starts the GL thread; GLSurfaceView refuses the
        // call afterwards.
        view.setEGLContextClientVersion(2);
        view.setRenderer(new MortarRenderer());
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        return view;
    }
    
    public SurfaceView getSurfaceView()
    {
        return this;
    }
    
    public void UpdateScreenSize(final int width, final int height)
    {
        queueEvent(new Runnable()
        {
            public void run()
            {
                NativeGameLib.resize(width, height);
            }
        });
    }
    
    public void RegisterKeyEvent(KeyEvent event)
    {
        // The fields are read here on the UI thread, so the queued runnable carries plain values
        // instead of the event object.
        final int action = event.getAction();
        final int keyCode = event.getKeyCode();
        final int unicodeChar = event.getUnicodeChar();
        queueEvent(new Runnable()
        {
            public void run()
            {
                NativeGameLib.keyEvent(action, keyCode, unicodeChar);
            }
        });
    }
    
    public void EnableSoftInput(boolean enable)
    {
        // Only a flag: it takes effect the next time the system asks whether this is an editor or
        // for an input connection.
        mSoftInputEnabled = enable;
    }
    
    public void setTextInputListener(TextInputListener listener)
    {
        mTextInputListener = listener;
    }
    
    public MortarTouchInputHandler getTouchInputHandler()
    {
        return mTouchInputHandler;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return mTouchInputHandler.onTouchEvent(event);
    }
    
    @Override
    public boolean onCheckIsTextEditor()
    {
        return mSoftInputEnabled;
    }
    
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        if (!mSoftInputEnabled)
        {
            return null;
        }
        // Plain text input, with the full-screen extract editor turned off so the game stays
        // visible while typing.
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        return new BaseInputConnection(this, false)
        {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition)
            {
                // Read once into a local so the null check and the call see the same listener.
                // With no listener the commit reports false.
                TextInputListener listener = mTextInputListener;
                return listener != null && listener.onCommitText(text, newCursorPosition);
            }
        };
    }
    
    private static class MortarRenderer implements GLSurfaceView.Renderer
    {
        public void onSurfaceCreated(GL10 gl, EGLConfig config)
        {
            NativeGameLib.surfaceCreated();
        }
        
        public void onSurfaceChanged(GL10 gl, int width, int height)
        {
            // Runs on the GL thread each time the surface size changes, including right after it
            // is created.
            NativeGameLib.resize(width, height);
        }
        
        public void onDrawFrame(GL10 gl)
        {
            NativeGameLib.step();
        }
    }
}
