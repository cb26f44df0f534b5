package com.dallaria.sans.vin.DESCRIPIX.UI;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.dallaria.sans.vin.DESCRIPIX.R;

/**
 * Help dialogs shared by the screens.
 */
public class UIClass {

    private static void DisplayAide(Context context, int texte) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.Help)
                .setMessage(texte)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The help of the menus and screens.
     */
    public static void DisplayHELP(Context context) {
        DisplayAide(context, R.string.HelpText);
    }

    /**
     * The help shown on the first photo: how pins are added, seen and changed.
     */
    public static void DisplayHELPClickImg(Context context) {
        DisplayAide(context, R.string.HelpClickImg);
    }
}
