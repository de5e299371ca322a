/*
 * Base dialog for the app's popups: it uses the full-screen dialog style and plays popup_in after
 * each show() and popup_out after each dismiss(), so subclasses that override these must call
 * super.
 */
package com.renrimex.customComponents;

import android.app.Dialog;
import android.content.Context;

import com.Fantasy.Slide.Puzzle.Pictures.R;
import com.renrimex.util.SoundManager;

public class PopupDialog extends Dialog {
    public PopupDialog(Context context) {
        super(context, R.style.full_screen_dialog);
    }

    @Override
    public void show() {
        super.show();
        SoundManager.getInstance(getContext()).playSounds(new int[]{R.raw.popup_in});

    }

    @Override
    public void dismiss() {
        super.dismiss();
        SoundManager.getInstance(getContext()).playSounds(new int[]{R.raw.popup_out});

    }
}
