/*
 * A themed message dialog whose layout is resolved by name in a given package. The constructor
 * sets the content view, onCreate then applies colors and backgrounds from the shared UI config,
 * and callers fill in the text through setMessage and setAcceptButton. Each of these looks up its
 * view by a "velteno_"-prefixed id. The accept button only dismisses the dialog.
 */
package com.velteno.libterms.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velteno.libterms.TermsUIConfig;
import com.velteno.libterms.utils.GraphicsUtils;

class InfoDialog extends Dialog
{
    private final TermsUIConfig config;
    private final String packageName;

    /**
     * The content is set here rather than in onCreate, so setMessage and setAcceptButton can find
     * their views right after construction, before the dialog is shown.
     */
    public InfoDialog(Context context, int theme, TermsUIConfig uiConfig, String packageName) {
        super(context, theme);
        config = uiConfig;
        this.packageName = packageName;

        Resources resources = context.getResources();
        int layoutId = resources.getIdentifier("info_dialog", "layout", packageName);
        View dialogLayoutContainer = View.inflate(context, layoutId, null);
        setContentView(dialogLayoutContainer);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyTheme();
    }

    private void applyTheme() {
        // A transparent window background leaves only the layout's own background visible, not the
        // default dialog window background.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        int resId = getContext().getResources().getIdentifier("velteno_" +
                "dialogAcceptButton", "id", packageName);
        Button button = (Button)findViewById(resId);

        // Each style attribute is optional; a null field leaves the layout's default in place.
        if (config.acceptButtonTextColor != null) {
            button.setTextColor(config.acceptButtonTextColor);
        }

        if (config.acceptButtonBackgroundImage != null) {
            GraphicsUtils.setBackground(button, GraphicsUtils.createStateListDrawableForButtonUsingResource(getContext(), config.acceptButtonBackgroundImage));
        }

        if (config.labelColor != null) {
            resId = getContext().getResources().getIdentifier("velteno_" +
                    "dialogMessage", "id", packageName);
            TextView dialogMessageText = (TextView)findViewById(resId);

            dialogMessageText.setTextColor(config.labelColor);
        }

        if (config.activityBackgroundImage != null) {
            resId = getContext().getResources().getIdentifier("velteno_" +
                    "dialog", "id", packageName);
            View dialogBackground = findViewById(resId);

            dialogBackground.setBackgroundResource(config.activityBackgroundImage);
        }
    }

    public void setMessage(CharSequence message) {
        int resId = getContext().getResources().getIdentifier("velteno_" +
                "dialogMessage", "id", packageName);
        TextView dialogMessageText = (TextView)findViewById(resId);

        dialogMessageText.setText(message);
    }

    /**
     * The button is made visible here, so a dialog that never calls this keeps whatever visibility
     * the layout gives it.
     */
    public void setAcceptButton(String text) {
        int resId = getContext().getResources().getIdentifier("velteno_" +
                "dialogAcceptButton", "id", packageName);
        Button button = (Button)findViewById(resId);

        button.setVisibility(View.VISIBLE);

        button.setText(text);

        button.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                dismiss();
            }
        });
    }
}
