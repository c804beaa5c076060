/*
 * A four-slot verification-code input: an inflated layout supplies four character TextViews, four
 * underline views and a cursorless EditText that takes the real input. A TextWatcher on that
 * EditText stores its text in editContent, fills each slot with the typed character or an
 * asterisk, and moves the highlight color to the underline of the last filled slot. getEditContent
 * returns the last stored text; clearContent empties the EditText, which runs the same watcher.
 */
package com.ralvivo.pad.android.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralvivo.pad.android.R;

public class VerifyCodeView extends RelativeLayout {

    private Context context;
    private TextView[] codeViews;
    /**
     * Shared by all instances; the arrays are sized by it but filled by four fixed lookups, so it
     * must stay 4 to match the layout.
     */
    private static int codeLength = 4;
    /**
     * Last input of at most codeLength characters; longer text is not stored here.
     */
    private String editContent = "";
    private EditText editText;
    private int lastLength = 1;
    private TextView[] lineViews;
    /**
     * False shows "*" in filled slots; it is read on each text change, so a change appears with
     * the next edit.
     */
    private boolean showText = false;

    public VerifyCodeView(Context context) {
        this(context, null);
    }

    public VerifyCodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerifyCodeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        View.inflate(context, R.layout.view_verify_code, this);

        codeViews = new TextView[codeLength];
        lineViews = new TextView[codeLength];
        codeViews[0] = findViewById(R.id.tv_0);
        codeViews[1] = findViewById(R.id.tv_1);
        codeViews[2] = findViewById(R.id.tv_2);
        codeViews[3] = findViewById(R.id.tv_3);

        lineViews[0] = findViewById(R.id.line_0);
        lineViews[1] = findViewById(R.id.line_1);
        lineViews[2] = findViewById(R.id.line_2);
        lineViews[3] = findViewById(R.id.line_3);

        editText = findViewById(R.id.edit_text_view);
        // The slots show the input, so the real field's cursor is hidden.
        editText.setCursorVisible(false);

        setupTextWatcher();

    }


    private void setupTextWatcher() {

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String editableEtContent = editText.getText().toString();
                int contentLength = editableEtContent.length();
                // More than four characters leaves editContent as it was and only grays the last
                // underline; all four slots then count as filled.
                if (contentLength > codeLength) {
                    lineViews[3].setBackgroundColor(ContextCompat.getColor(context, R.color.color_D1D1D1));
                } else {
                    editContent = editableEtContent;
                    switch (contentLength) {
                        case 1:
                        case 2:
                        case 3:
                            lineViews[lastLength - 1].setBackgroundColor(ContextCompat.getColor(context, R.color.color_D1D1D1));
                            lineViews[contentLength - 1].setBackgroundColor(ContextCompat.getColor(context, R.color.color_44c2d2));
                            break;
                        case 4:
                            lineViews[lastLength - 1].setBackgroundColor(ContextCompat.getColor(context, R.color.color_D1D1D1));
                            break;
                    }
                    if (contentLength > 0) {
                        lastLength = contentLength;
                    }
                }

                // All four slots are redrawn on every change, so deleting a character clears the
                // trailing slots.
                for (int i = 0; i < codeLength; i++) {
                    if (i < contentLength) {
                        if (showText) {
                            codeViews[i].setText(String.valueOf(editContent.charAt(i)));
                        } else {
                            codeViews[i].setText("*");
                        }

                    } else {
                        codeViews[i].setText("");
                    }
                }
            }
        });

    }

    public String getEditContent() {
        return editContent;
    }

    public EditText getEditText() {
        // Looks the field up again if the reference is null.
        return editText != null ? editText : (editText = (EditText) findViewById(R.id.edit_text_view));
    }

    public void clearContent() {
        if (editText != null) {
            // Setting empty text runs the watcher, which empties editContent and every slot but
            // leaves the underline colors.
            editText.setText("");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void setInputCompleteListener(InputCompleteListener listener) {

    }

    public void setIsShowText(boolean isShow) {
        this.showText = isShow;
    }

    public interface InputCompleteListener {
    }

}
