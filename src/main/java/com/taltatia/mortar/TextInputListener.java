package com.taltatia.mortar;

/**
 * Receives the text that the soft keyboard commits to the game view.
 */
public interface TextInputListener
{
    /**
     * The result is what commitText answers to the keyboard: true when the text was taken.
     */
    boolean onCommitText(CharSequence text, int newCursorPosition);
}
