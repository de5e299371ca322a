/*
 * Shows a name-entry dialog over a blurred background, prefilled with the name saved under
 * "registerUser". OK passes the typed name to the static listener only when it has at least five
 * characters. Cancel, back and the cancel button call onSkip only while no name is saved yet. A
 * keyboard listener moves the dialog box above the keyboard while the keyboard is open, and back
 * to the center when it closes. The static listener and bitmap are shared by every instance, so
 * callers set them before show().
 */
package com.renrimex.customComponents;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Fantasy.Slide.Puzzle.Pictures.R;
import com.renrimex.UIApplication;
import com.renrimex.util.KeyboardVisibilityListener;

public class ChangeNameDialog extends PopupDialog {
    ImageView okButton;
    ImageView cancelButton;
    EditText nameEditText;
    /**
     * Static, so it is shared by all instances and stays set after dismissal; each caller must
     * assign it before showing the dialog.
     */
    public static NameChangeListener listener;
    ImageView blurBackground;
    RelativeLayout dialogHolder;
    /**
     * Read only in show(); a null or recycled bitmap leaves the layout's own background.
     */
    public static Bitmap blurredBitmap;

    public ChangeNameDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_name_dialog_layout);
        // Starting hidden keeps the keyboard down when the dialog opens; ADJUST_RESIZE lets the
        // window shrink so the keyboard listener below can measure it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        cancelButton = (ImageView) findViewById(R.id.btnCancel);
        okButton = (ImageView) findViewById(R.id.btnOk);
        nameEditText = (EditText) findViewById(R.id.editTextChangeName);

        nameEditText.requestFocus();


        if (UIApplication.preferences.getString("registerUser", null) != null)
            nameEditText.setText(UIApplication.preferences.getString(
                    "registerUser", null));

        // Places the cursor after any prefilled name, so typing appends to it.
        nameEditText.setSelection((nameEditText.length() > 0) ? nameEditText
                .length() : 0);

        nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Once the field gains focus, the keyboard is forced visible for the rest of
                    // the dialog's life.
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        blurBackground = (ImageView) findViewById(R.id.imgBluredBgd);
        dialogHolder = (RelativeLayout) findViewById(R.id.rlChangeNameHolder);

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // length() > 4 means five or more characters: "Anna" (4) shows the error toast and
                // keeps the dialog open, while "Annie" (5) is passed on and dismisses it.
                if (nameEditText != null && nameEditText.length() > 4) {
                    if (listener != null)
                        listener.onNameChanged(nameEditText.getText()
                                .toString());
                    ChangeNameDialog.this.dismiss();
                } else {
                    Toast.makeText(
                            getContext(),
                            getContext().getString(
                                    R.string.changeNameDialogError),
                            Toast.LENGTH_SHORT).show();
                }

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                ChangeNameDialog.this.dismiss();

                // Skipping only counts while no name has been saved; a user with a saved name who
                // cancels just closes the dialog.
                if (listener != null
                        && UIApplication.preferences.getString("registerUser",
                                null) == null)
                    listener.onSkip();

            }
        });

        // Outside taps are ignored, so only the buttons and the back key close the dialog.
        this.setCanceledOnTouchOutside(false);

        this.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                if (listener != null
                        && UIApplication.preferences.getString("registerUser",
                                null) == null)
                    listener.onSkip();

            }
        });

        new KeyboardVisibilityListener(findViewById(R.id.rlRoot)).addListener(
                new KeyboardVisibilityListener.KeyboardListener() {

                    @Override
                    public void onKeyboardShown(int keyboardHeight) {
                        // Moves the dialog above the keyboard when it would be covered
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dialogHolder
                                .getLayoutParams();

                        // Example: root height 1920 and keyboard 800 give a visible limit of 1120.
                        // A 500-pixel holder whose bottom is at 1210 is covered, so it is pinned
                        // to the top with topMargin 1920 - 800 - 500 = 620, which puts its bottom
                        // on the keyboard's edge.
                        if (dialogHolder.getBottom() > findViewById(
                                R.id.rlRoot).getRootView().getHeight()
                                - keyboardHeight) {
                            // addRule with 0 removes a rule.
                            params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                            params.topMargin = (UIApplication.screenHeight
                                    - keyboardHeight - dialogHolder
                                    .getHeight());

                            dialogHolder.setLayoutParams(params);
                        }
                    }

                    @Override
                    public void onKeyboardHidden() {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dialogHolder
                                .getLayoutParams();
                        // Undoes the top alignment and margin set in onKeyboardShown, so the
                        // holder centers again.
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                        params.topMargin = 0;
                        dialogHolder.setLayoutParams(params);

                    }
                });

    }

    public interface NameChangeListener {
        void onNameChanged(String name);

        void onSkip();

    }

    @Override
    public void show() {
        super.show();
    
        // Dialog runs onCreate during its first show(), so blurBackground is only assigned after
        // super.show() returns.
        if (blurredBitmap != null && !blurredBitmap.isRecycled()) {
            blurBackground.setImageBitmap(blurredBitmap);

        }
    }
}
