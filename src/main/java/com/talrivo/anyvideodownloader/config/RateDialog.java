/*
 * Builds a non-cancelable rating prompt from a layout with two tappable areas. One area just
 * closes the dialog; the other records a completed rating in the default shared preferences and
 * opens the app's store page.
 */
package com.talrivo.anyvideodownloader.config;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.talrivo.anyvideodownloader.R;

public class RateDialog extends Dialog {

    Context context;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    public RateDialog(Context context) {
        super(context);
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background means only the inflated layout is visible, without the
        // default dialog background.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        RelativeLayout myLayout = (RelativeLayout) LayoutInflater.from(this.context).inflate(R.layout.dialog_rate, null);
        RelativeLayout layoutBack = (RelativeLayout) myLayout.findViewById(R.id.layout_back);
        RelativeLayout layoutRate = (RelativeLayout) myLayout.findViewById(R.id.layout_rate);
        setContentView(myLayout);
        // Back and outside touches do not close the dialog, so one of the two areas must be
        // tapped.
        setCancelable(false);

        layoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        layoutRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The flag is committed before the store is opened, so it stays true even if
                    // starting the activity throws; the exception is ignored and the dialog closes
                    // either way.
                    editor.putBoolean("rate_complete", true);
                    editor.commit();
                    RateDialog.this.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.talrivo.anyvideodownloader")));
                } catch (Exception ex) {

                }
                dismiss();
            }
        });
    }
}
