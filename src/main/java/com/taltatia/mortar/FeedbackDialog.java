package com.taltatia.mortar;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.tencent.msdk.WeGame;

/**
 * The player's feedback form that IDSPlatform.showFeedback opens. Yes hands the typed text to the
 * sign-in SDK as feedback for the platform that showFeedback chose, then closes; an empty text
 * sends nothing. No closes.
 */
public class FeedbackDialog extends Dialog
{
    public FeedbackDialog(Context context)
    {
        super(context);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The title and layout must be set before findViewById, which finds nothing before
        // setContentView.
        setTitle(R.string.feedback_title);
        setContentView(R.layout.tr2_feed_layout);
        
        final EditText edit = (EditText) findViewById(R.id.feedback_edit);
        findViewById(R.id.feedback_button_yes).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Trimmed, so text that is only whitespace counts as empty.
                String text = edit.getText().toString().trim();
                if (text.length() > 0)
                {
                    // platformName is read at click time, not when the dialog was built.
                    WeGame.getInstance().Feedback(IDSPlatform.platformName, text);
                }
                // Closes whether or not anything was sent.
                dismiss();
            }
        });
        findViewById(R.id.feedback_button_no).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dismiss();
            }
        });
    }
}
