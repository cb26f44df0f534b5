/*
 * Gathers helpers shared by the screens: alert dialogs, sending a project as a zipped file through
 * a share chooser, sharing a text about the app, asking for a new project name, settling a name
 * clash on import, and showing popups at screen positions. Each static popup field holds the last
 * popup of its kind, so a new one first closes the one before it. The fields stay set after a
 * popup closes, which is why every check also asks isShowing. ImpExpChoixRemameReplace reuses
 * DialogNomProjet when the user renames, and its callback runs only once the name passes both
 * checks. Popups need a Context that is an Activity, because AffichePopup casts it to one.
 */
package com.dallaria.sans.vin.DESCRIPIX;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dallaria.sans.vin.DESCRIPIX.FilesManagement.Traitement_fichier;

import java.io.File;

/**
 * Dialogs, popups and intents shared by the screens. The three popups are static so that
 * Traitement_fichier.Write_ScreenShoot can draw the ones showing into a screenshot.
 */
public class Fonction_DataBase {

    /**
     * Holds the latest pin-edit popup, replaced by each AffichePopupModifPunaise call after the
     * old one is dismissed.
     */
    public static PopupWindow popupPunaise;
    public static PopupWindow popupRotate;
    /**
     * Holds the popup with a pin's text, replaced by each AfficheText call.
     */
    public static PopupWindow popup;

    /**
     * Called with the name typed in DialogNomProjet once it is neither empty nor used.
     */
    public interface NomProjetChoisi {
        /**
         * Runs after the dialog has been dismissed, with the name exactly as typed.
         */
        void nomChoisi(String nom);
    }

    /**
     * The OK button has no listener and only closes the dialog; show does not block, so the caller
     * goes on at once.
     */
    public static void messageAlerte(String message, Context context) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Zips the project folder into the external cache as userName.vsaf and offers it to the apps
     * that can send a file.
     */
    public static void sendProjet(String folder, String userName, Context context) {
        File fichierVsaf = new File(context.getExternalCacheDir(), userName + ".vsaf");
        // The project folder sits under the app's external files folder: folder "Jardin" gives
        // that path followed by "/Jardin", and the file list read from it is what gets zipped.
        Traitement_fichier.zip(Traitement_fichier.lireListeFichiersProjet(context.getExternalFilesDir(null).getAbsolutePath() + "/" + folder),
                fichierVsaf.getAbsolutePath(), context);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/octet-stream");
        // The zip is shared as a content uri from the FileProvider with this authority. The read
        // flag below lets the receiving app open it.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.descripix.app.provider", fichierVsaf));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.EnvoyerProjet)));
    }

    /**
     * The chooser that shares a word about the app as plain text.
     */
    public static Intent onShareClick(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.PartageApp));
        // Nothing is started here; the caller must start the returned chooser.
        return Intent.createChooser(intent, context.getString(R.string.PartagerAvec));
    }

    /**
     * Asks a project name in the text dialog. An empty name or one already used by a project
     * gives an alert and leaves the dialog open.
     */
    public static void DialogNomProjet(final Context context, String titre, String nomInitial, final NomProjetChoisi action) {
        // Reuses the pin text dialog layout, with its paste and speech buttons hidden because only
        // a name is typed.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.layout_dialog_deux_bouton_edit_text_punaise, null);
        final EditText nom = dialogView.findViewById(R.id.Edittext);
        dialogView.findViewById(R.id.past).setVisibility(View.GONE);
        dialogView.findViewById(R.id.btnSpeak).setVisibility(View.GONE);
        nom.setText(nomInitial);
        // The dialog has no buttons of its own; the layout's button3 and cancel are the only ways
        // to close it besides a back press.
        final Dialog dialog = new AlertDialog.Builder(context).setTitle(titre).setView(dialogView).create();

        dialogView.findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nomTape = nom.getText().toString();
                // Only an empty string is refused here; a name made only of spaces goes on to the
                // ProjetExist check.
                if (nomTape.isEmpty()) {
                    messageAlerte(context.getString(R.string.champVide), context);
                } else if (Traitement_fichier.ProjetExist(nomTape, context.getExternalFilesDir(null).getAbsolutePath() + "/")) {
                    messageAlerte(context.getString(R.string.Projet_Existe), context);
                } else {
                    // The dialog is dismissed before the callback, so the callback is free to open
                    // other dialogs.
                    dialog.dismiss();
                    action.nomChoisi(nomTape);
                }
            }
        });
        dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Offered by Traitement_fichier.importProjet when the imported project's user name is already
     * used: the import is renamed, or replaces the project of that name.
     */
    public static void ImpExpChoixRemameReplace(final Context context, final String dirZipChoisi, final String nameZip,
                                                final String nameUtilisateur, final String outDir) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.layout_dialog_deux_bouton_droite_text_view, null);
        ((TextView) dialogView.findViewById(R.id.Titre)).setText(R.string.Projet_Existe);
        ((TextView) dialogView.findViewById(R.id.TextView)).setText(context.getString(R.string.RenommerOuRemplacer, nameUtilisateur));
        Button renommer = dialogView.findViewById(R.id.button2);
        Button remplacer = dialogView.findViewById(R.id.button3);
        renommer.setText(R.string.Renommer);
        remplacer.setText(R.string.Remplacer);
        final Dialog dialog = new AlertDialog.Builder(context).setCancelable(true).setView(dialogView).create();
        final String ExternalFileDir = context.getExternalFilesDir(null).getAbsolutePath() + "/";

        renommer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The rename dialog starts filled with the clashing name. Because that name is
                // already taken, OK gives the Projet_Existe alert until the user types another
                // name.
                DialogNomProjet(context, context.getString(R.string.Renommer), nameUtilisateur, new NomProjetChoisi() {
                    @Override
                    public void nomChoisi(String nom) {
                        // The archive path joins the folder and file name with "/":
                        // "/sdcard/Download" and "p.vsaf" give "/sdcard/Download/p.vsaf".
                        Traitement_fichier.unzipRenamed(dirZipChoisi + "/" + nameZip, outDir, nom, ExternalFileDir);
                        Toast.makeText(context, context.getString(R.string.Projet_importer), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        remplacer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The project stored under nameUtilisateur is replaced by the import, keeping that
                // name.
                Traitement_fichier.unzipReplace(dirZipChoisi + "/" + nameZip, outDir, nameUtilisateur, ExternalFileDir);
                Toast.makeText(context, context.getString(R.string.Projet_importer), Toast.LENGTH_LONG).show();
            }
        });
        dialog.show();
    }

    /**
     * A popup shown at a screen position, closed by a tap outside it.
     */
    private static PopupWindow AffichePopup(View view, Context context, int x, int y) {
        // The popup is focusable, so it takes touches. With outside touches enabled and a
        // background drawable set, a tap outside it closes it; the transparent background keeps
        // the view's own look.
        PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Placed on the Activity's decor view with NO_GRAVITY, so x and y count from the window's
        // top-left corner.
        popupWindow.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.NO_GRAVITY, x, y);
        return popupWindow;
    }

    public static void AffichePopupModifPunaise(View view, Context context, float x, float y) {
        HidePopupModifPunaise();
        // The float touch coordinates are cut to whole pixels, so 120.9 becomes 120.
        popupPunaise = AffichePopup(view, context, (int) x, (int) y);
    }

    public static void AffichePopupRotate(View view, Context context, int x, int y) {
        HidePopupRotatePunaise();
        popupRotate = AffichePopup(view, context, x, y);
    }

    public static void HidePopupModifPunaise() {
        if (popupPunaise != null && popupPunaise.isShowing()) {
            popupPunaise.dismiss();
        }
    }

    public static void HidePopupRotatePunaise() {
        if (popupRotate != null && popupRotate.isShowing()) {
            popupRotate.dismiss();
        }
    }

    /**
     * Shows a pin's text at the tapped screen position.
     */
    public static void AfficheText(String text, Context context, float x, float y) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(Color.BLACK);
        textView.setBackgroundColor(Color.rgb(255, 255, 220));
        // Padding is given in pixels, so it looks smaller on denser screens.
        textView.setPadding(24, 16, 24, 16);
        // Closes the text popup already showing, so each tap leaves only one text on screen.
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
        popup = AffichePopup(textView, context, (int) x, (int) y);
    }

    /**
     * Opens a link pin's address; one typed without a scheme is taken as http.
     */
    public static void OpenLink(String link, Context context) {
        if (!link.contains("://")) {
            link = "http://" + link;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            messageAlerte(context.getString(R.string.LienNonOuvert), context);
        }
    }
}
