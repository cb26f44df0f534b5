/*
 * Reacts to taps on pins drawn over the project bitmap. In edit mode (Switch_edit checked), a tap
 * opens a small popup beside the finger whose lines show, edit, rotate or delete the pin; outside
 * edit mode a tap goes straight to showing the pin's content, or does nothing for fixed-text pins.
 * All handlers read and write the static state inherited from ModifyActivity, chiefly
 * listePunaise, bmp, PopupWidth_Height, dialogDelete and inputTextPunaise, and find the pin by its
 * position indexPunaise. Rotations update the list entry, redraw, close the popups and then save
 * through Traitement_Xml. InitSwitchEditButton wires the switch that every click handler tests.
 */
package com.dallaria.sans.vin.DESCRIPIX.UI;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dallaria.sans.vin.DESCRIPIX.Activities.ModifyActivity;
import com.dallaria.sans.vin.DESCRIPIX.FilesManagement.Traitement_Xml;
import com.dallaria.sans.vin.DESCRIPIX.FilesManagement.Traitement_fichier;
import com.dallaria.sans.vin.DESCRIPIX.Fonction_DataBase;
import com.dallaria.sans.vin.DESCRIPIX.GestionPunaise.GestionPunaise;
import com.dallaria.sans.vin.DESCRIPIX.R;

/**
 * Static helpers that act on ModifyActivity's static state. Each pin is a list in listePunaise:
 * index 1 is its type, 2 and 3 its x and y on the bitmap, 4 its text or link, and 6 its
 * orientation. The indexPunaise passed around is the pin's position in that list.
 */
public class UIClassModifyActiv extends ModifyActivity {

    // gestion du clic sur un punaiseTxt draggé
    public static void ClickSurPunaiseTxt(MotionEvent event, final String MNomProjet,
                                          final String NomPunaiseTxt, final int indexPunaise, final Context context) {
        // Records the tap under "Click_Punaise_txt" before the mode is checked, so taps are
        // counted both in and out of edit mode.
        ModifyActivity.trackerAnalitique("Action", "Click_Punaise_txt");
        // In edit mode the tap builds the action popup. Otherwise the final else branch shows the
        // pin's content directly: it opens the link or displays the text.
        if (ModifyActivity.Switch_edit.isChecked()) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView;

            // Inflated with a null parent, so the view has no layout params from a container; its
            // size is obtained by the explicit measure in getPopupWidthHeight, which the placement
            // below depends on.
            popupView = inflater.inflate(R.layout.popup_modif_punaise, null);
            // Initialize needed View/dim. of the popup window.
            PopupWidth_Height = getPopupWidthHeight(popupView);

            Animation rotate =
                    AnimationUtils.loadAnimation(context, R.anim.rotate_in);
            // The entry animation is started on the content before the popup is placed on screen.
            popupView.startAnimation(rotate);

            // affiche et positionne la popup sur l'écran
            if (event.getX() < ModifyActivity.mViewImage.getWidth() / 2) {
                // event.getX() is relative to the touched view, while getRawX() and getRawY() are
                // screen coordinates. A tap in the left half of mViewImage puts the popup's
                // top-left corner at the finger, so it opens to the right.
                Fonction_DataBase.AffichePopupModifPunaise(popupView, context, event.getRawX(), event.getRawY());
            } else {
                // A tap in the right half shifts the popup left by its measured width, read back
                // through the same static field that was just assigned. Example: view width 1080,
                // getX() 800 is not below 540, so with getRawX() 820 and a popup 300 px wide the
                // popup starts at x 520.
                Fonction_DataBase.AffichePopupModifPunaise(popupView, context, event.getRawX() - ModifyActivity.PopupWidth_Height[0], event.getRawY());
            }

            // initialise les ligne du popup
            LinearLayout Modif = popupView.findViewById(R.id.popupLigneModif);
            // Lines of popup_modif_punaise; each one found here gets its own click listener below,
            // and every listener captures indexPunaise as it was at tap time.
            LinearLayout Voir = popupView.findViewById(R.id.popupLigneVoir);
            LinearLayout Suprim = popupView.findViewById(R.id.popupLignedelete);
            // Final so the rotation listener can read this line's screen position and width when
            // placing the second popup beside it.
            final LinearLayout Rotate = popupView.findViewById(R.id.popupLigneRotate);

            // PopupLigne rotation
            Rotate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View popupRotateView;
                    // A "link" pin gets popup_rotation_link and any other type popup_rotation_txt.
                    // Both are searched for the same four ids HG, HD, BG and BD, so both layouts
                    // must contain them or the listener setup fails.
                    if (ModifyActivity.listePunaise.get(indexPunaise).get(1).toString().equals("link")) {
                        popupRotateView = inflater.inflate(R.layout.popup_rotation_link, null);
                    } else {
                        popupRotateView = inflater.inflate(R.layout.popup_rotation_txt, null);
                    }
                    Animation animationRotate =
                            AnimationUtils.loadAnimation(context, R.anim.rotate_in);
                    popupRotateView.startAnimation(animationRotate);
                    // emplacement du popup sur l'écran (droite)
                    int[] loc_int = new int[2];
                    // getLocationOnScreen fills loc_int with the Rotate line's screen x and y.
                    // Adding its width places the rotation popup just right of that line,
                    // top-aligned with it. Example: a line at x 400 that is 250 wide gives popup x
                    // 650.
                    Rotate.getLocationOnScreen(loc_int);
                    Fonction_DataBase.AffichePopupRotate(popupRotateView, context, loc_int[0] + Rotate.getWidth(), loc_int[1]);
                    // Each corner button stores its code in slot 6, clamps x and y so the pin
                    // stays inside the bitmap for that orientation, redraws, closes both popups
                    // and saves.
                    RelativeLayout HG = popupRotateView.findViewById(R.id.HG);
                    RelativeLayout HD = popupRotateView.findViewById(R.id.HD);
                    RelativeLayout BG = popupRotateView.findViewById(R.id.BG);
                    RelativeLayout BD = popupRotateView.findViewById(R.id.BD);
                    HG.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The orientation code is written first; the clamping steps that
                            // follow only ever move x (slot 2) and y (slot 3).
                            ModifyActivity.listePunaise.get(indexPunaise).set(6, "HG");
                            // HG clamps against the right edge: when x plus the pin width from
                            // GestionPunaise exceeds bmp's width, x becomes width minus pin width.
                            // Example: bitmap 1000 wide, pin 50 wide, x 980 gives 1030 > 1000, so
                            // x is set to 950; x 900 gives 950 and is kept.
                            if (Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(2).toString()) + GestionPunaise.GetPunaiseWidth() > ModifyActivity.bmp.getWidth()) {
                                // The clamped value is stored as an int, while every read goes
                                // through toString() and Integer.parseInt, so slots 2 and 3 work
                                // whether they hold numbers or numeric strings. A non-numeric
                                // string there would throw NumberFormatException.
                                ModifyActivity.listePunaise.get(indexPunaise).set(2, ModifyActivity.bmp.getWidth() - GestionPunaise.GetPunaiseWidth());
                            }
                            // HG also clamps against the bottom edge. Example: bitmap 800 tall,
                            // pin 60 tall, y 780 gives 840 > 800, so y becomes 740.
                            if (Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(3).toString()) + GestionPunaise.GetPunaiseHeight() > ModifyActivity.bmp.getHeight()) {
                                ModifyActivity.listePunaise.get(indexPunaise).set(3, ModifyActivity.bmp.getHeight() - GestionPunaise.GetPunaiseHeight());
                            }
                            // Redraws with the new orientation and position before the popups
                            // close; the first argument is false here, as in every redrawImg call
                            // in this class.
                            ModifyActivity.redrawImg(false, context);
                            // Both the action popup and the rotation popup were opened through
                            // Fonction_DataBase and are closed the same way.
                            Fonction_DataBase.HidePopupModifPunaise();
                            Fonction_DataBase.HidePopupRotatePunaise();
                            // Saves code "HG" under the pin's name in project MNomProjet, with the
                            // clamped x and y read back from the list plus the bitmap's width and
                            // height. It is called directly, not through an AsyncTask like the
                            // text save and text deletion.
                            Traitement_Xml.saveRotatePunaise(NomPunaiseTxt, "HG", Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(2).toString()),
                                    Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(3).toString()), ModifyActivity.bmp.getWidth(), ModifyActivity.bmp.getHeight(), MNomProjet, context);
                        }
                    });
                    HD.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ModifyActivity.listePunaise.get(indexPunaise).set(6, "HD");
                            // HD clamps against the left edge instead: if x minus the pin width is
                            // negative, x becomes the pin width. Example: pin 50 wide, x 20 gives
                            // -30, so x is set to 50.
                            if (Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(2).toString()) - GestionPunaise.GetPunaiseWidth() < 0) {
                                ModifyActivity.listePunaise.get(indexPunaise).set(2, GestionPunaise.GetPunaiseWidth());
                            }
                            // y is clamped against the bottom edge exactly as for HG.
                            if (Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(3).toString()) + GestionPunaise.GetPunaiseHeight() > ModifyActivity.bmp.getHeight()) {
                                ModifyActivity.listePunaise.get(indexPunaise).set(3, ModifyActivity.bmp.getHeight() - GestionPunaise.GetPunaiseHeight());
                            }
                            ModifyActivity.redrawImg(false, context);
                            Fonction_DataBase.HidePopupModifPunaise();
                            Fonction_DataBase.HidePopupRotatePunaise();
                            // Same redraw, close and save order as HG; the code string in slot 6
                            // and in this call must match.
                            Traitement_Xml.saveRotatePunaise(NomPunaiseTxt, "HD", Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(2).toString()),
                                    Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(3).toString()), ModifyActivity.bmp.getWidth(), ModifyActivity.bmp.getHeight(), MNomProjet, context);
                        }
                    });
                    BG.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ModifyActivity.listePunaise.get(indexPunaise).set(6, "BG");
                            // BG clamps x against the right edge, like HG.
                            if (Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(2).toString()) + GestionPunaise.GetPunaiseWidth() > ModifyActivity.bmp.getWidth()) {
                                ModifyActivity.listePunaise.get(indexPunaise).set(2, ModifyActivity.bmp.getWidth() - GestionPunaise.GetPunaiseWidth());
                            }
                            // BG clamps y against the top edge: y minus pin height below 0 sets y
                            // to the pin height. Example: pin 60 tall, y 10 gives -50, so y
                            // becomes 60.
                            if (Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(3).toString()) - GestionPunaise.GetPunaiseHeight() < 0) {
                                ModifyActivity.listePunaise.get(indexPunaise).set(3, GestionPunaise.GetPunaiseHeight());
                            }
                            ModifyActivity.redrawImg(false, context);
                            Fonction_DataBase.HidePopupModifPunaise();
                            Fonction_DataBase.HidePopupRotatePunaise();
                            // Persists code "BG" with the clamped position.
                            Traitement_Xml.saveRotatePunaise(NomPunaiseTxt, "BG", Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(2).toString()),
                                    Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(3).toString()), ModifyActivity.bmp.getWidth(), ModifyActivity.bmp.getHeight(), MNomProjet, context);

                        }
                    });
                    BD.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ModifyActivity.listePunaise.get(indexPunaise).set(6, "BD");
                            // BD clamps against both the left and top edges. Example: a pin 50
                            // wide and 60 tall at (10, 10) moves to (50, 60); at (200, 300) it is
                            // kept.
                            if (Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(2).toString()) - GestionPunaise.GetPunaiseWidth() < 0) {
                                ModifyActivity.listePunaise.get(indexPunaise).set(2, GestionPunaise.GetPunaiseWidth());
                            }
                            if (Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(3).toString()) - GestionPunaise.GetPunaiseHeight() < 0) {
                                ModifyActivity.listePunaise.get(indexPunaise).set(3, GestionPunaise.GetPunaiseHeight());
                            }
                            ModifyActivity.redrawImg(false, context);
                            Fonction_DataBase.HidePopupModifPunaise();
                            Fonction_DataBase.HidePopupRotatePunaise();
                            // Persists code "BD" with the clamped position and the bitmap size.
                            Traitement_Xml.saveRotatePunaise(NomPunaiseTxt, "BD", Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(2).toString()),
                                    Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(3).toString()), ModifyActivity.bmp.getWidth(), ModifyActivity.bmp.getHeight(), MNomProjet, context);
                        }
                    });
                }
            });

            // PopupLigneModif
            Modif.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the text editing dialog for this pin; ModifPunaiseText closes the
                    // action popup itself.
                    ModifPunaiseText(MNomProjet, NomPunaiseTxt, indexPunaise, context);
                }
            });

            // PopupLigneVoir
            Voir.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reuses the original tap event, so a text bubble appears where the pin was
                    // tapped, not where the Voir line sits.
                    AffichPunaiseText(event, indexPunaise, context);
                }
            });

            // PopupLignedelete
            Suprim.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds a confirmation dialog from the two-button text layout; the pin is
                    // deleted only when the yes button is pressed.
                    View dialogDeleteView = inflater.inflate(R.layout.layout_dialog_deux_bouton_text_view, null);
                    AlertDialog.Builder alertDialogBuilderDelete = new AlertDialog.Builder(context);
                    alertDialogBuilderDelete
                            .setCancelable(true)
                            .setView(dialogDeleteView);
                    TextView view = dialogDeleteView.findViewById(R.id.Viewtext);
                    Button negatifButton = dialogDeleteView.findViewById(R.id.cancel);
                    Button positiveButton = dialogDeleteView.findViewById(R.id.button3);
                    // Labels and message are set in code, so this one layout serves text and image
                    // deletion with different messages.
                    negatifButton.setText(android.R.string.cancel);
                    positiveButton.setText(R.string.yes);
                    view.setText(R.string.confirmDeletePuntxt);
                    negatifButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // dialogDelete is the inherited static field. It is read when the
                            // button is clicked, after create() below has assigned it, so it
                            // refers to this dialog.
                            dialogDelete.dismiss();
                        }
                    });
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialogDelete.dismiss();
                            // The dialog is dismissed before the deletion runs, and the deletion
                            // removes the pin from listePunaise by position.
                            SupPunaiseText(MNomProjet, NomPunaiseTxt, indexPunaise, context);
                        }
                    });
                    // Assigned to the shared field before show(); both button listeners depend on
                    // that assignment.
                    dialogDelete = alertDialogBuilderDelete.create();
                    dialogDelete.show();
                }
            });

        // all off without edit mode
        } else {
            // Outside edit mode no popup is built and the tap shows the content at once.
            AffichPunaiseText(event, indexPunaise, context);
        }
    }

    /**
     * Measures the width and height of a PopupWindow
     * 2 elements array. w: index 0, h: index 1.
     */
    public static int[] getPopupWidthHeight(final View view) {
        // Initialize the drawing cache for this view
        view.setDrawingCacheEnabled(true);
        // The drawing cache is enabled and built here and disabled again before returning, so the
        // view leaves this method with its cache off.
        view.buildDrawingCache();
        // UNSPECIFIED mode with size 0 puts no limit on the view, so measure() reports the size
        // its content asks for. This gives the popup's size before it is ever shown.
        int measureSpecW = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int measureSpecH = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Get its size //
        view.measure(measureSpecW, measureSpecH);
        // Index 0 is width and index 1 height; callers store the array in PopupWidth_Height and
        // only index 0 is read in this class.
        int[] popWh = {view.getMeasuredWidth(), view.getMeasuredHeight()};
        // Now, we must empty the drawing cache for this view
        view.setDrawingCacheEnabled(false);
        return popWh;
    }

    /**
     * affiche un punaiseTxt
     */
    public static void AffichPunaiseText(MotionEvent event, int indexPunaise, Context context) {
        // In edit mode this is reached from the popup's Voir line, so the action popup is closed
        // first; outside edit mode no popup is open.
        if (ModifyActivity.Switch_edit.isChecked()) {
            Fonction_DataBase.HidePopupModifPunaise();

        }
        // A "link" pin hands the string in slot 4 to Fonction_DataBase.OpenLink. Every other type
        // shows slot 4 as text at the tap's screen coordinates, so event must be non-null for
        // those types.
        if (ModifyActivity.listePunaise.get(indexPunaise).get(1).toString().equals("link")) {
            Fonction_DataBase.OpenLink(ModifyActivity.listePunaise.get(indexPunaise).get(4).toString(), context);
        } else {
            Fonction_DataBase.AfficheText(ModifyActivity.listePunaise.get(indexPunaise).get(4).toString(), context,
                    event.getRawX(), event.getRawY());
        }
    }

    /**
     * modifie un PunaiseText
     */
    public static void ModifPunaiseText(final String MNomProjet, final String NomPunaiseTxt, final int indexPunaise, final Context context) {
        // Called from the popup's Modif line, so the action popup is closed before the dialog
        // opens.
        Fonction_DataBase.HidePopupModifPunaise();
        // Affiche la dialog box d'ajout de texte associé à la punaise
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogInputView = inflater.inflate(R.layout.layout_dialog_deux_bouton_edit_text_punaise, null);

        alertDialogBuilder.setView(dialogInputView);
        // These buttons come from the inflated layout, not from AlertDialog's own buttons, so each
        // has a plain click listener and decides itself when to dismiss.
        final Button positiveButton = dialogInputView.findViewById(R.id.button3);
        final Button negatifButton = dialogInputView.findViewById(R.id.cancel);
        final Button past = dialogInputView.findViewById(R.id.past);
        ImageButton btnSpeak = dialogInputView.findViewById(R.id.btnSpeak);
        // inputTextPunaise is a shared static field. The paste and OK listeners read it when
        // clicked, so they act on whichever EditText it holds then, normally this dialog's.
        inputTextPunaise = dialogInputView.findViewById(R.id.Edittext);
        // For a "link" pin the field takes URI input and the voice button is removed, so links can
        // only be typed or pasted.
        if (ModifyActivity.listePunaise.get(indexPunaise).get(1).toString().equals("link")) {
            inputTextPunaise.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            btnSpeak.setVisibility(View.GONE);
        }
        // Prefilled with the current text or link from slot 4, so the user edits it rather than
        // retyping it.
        inputTextPunaise.setText(ModifyActivity.listePunaise.get(indexPunaise).get(4).toString());
        final Dialog dialog = alertDialogBuilder.create();
        // SOFT_INPUT_STATE_VISIBLE asks for the keyboard to open with the dialog; getWindow() is
        // set because create() has already run.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();

        // Bouton start reconnaissance vocale
        btnSpeak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a speech recognition request with the free-form language model.
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                // Request code RECONNAISSANCE_VOCALE returns the recognised speech to the
                // activity's onActivityResult. context must be an AppCompatActivity, because the
                // cast throws ClassCastException otherwise. Only a missing recognizer is caught,
                // and it shows a toast.
                try {
                    ((AppCompatActivity) context).startActivityForResult(intent, RECONNAISSANCE_VOCALE);
                } catch (ActivityNotFoundException a) {
                    // Shown through the application context with a fixed English message, not a
                    // string resource.
                    Toast.makeText(context.getApplicationContext(),
                            "Opps! Your device doesn't support Speech to Text",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Paste text dans l'editText
        final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard is checked once, when the dialog opens. With no primary clip the paste
        // button is disabled and hidden.
        if (!clipboard.hasPrimaryClip()) {
            past.setEnabled(false);
            past.setVisibility(View.GONE);
        } // Since the clipboard has data but it is not plain text
        else if (!clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            // A clip whose description lacks the plain-text MIME type also hides the button.
            past.setEnabled(false);
            past.setVisibility(View.GONE);
        } // Since the clipboard contains plain text.
        else {
            // Only a plain-text clip shows an enabled paste button. A clipboard change while the
            // dialog is open does not update it.
            past.setEnabled(true);
            past.setVisibility(View.VISIBLE);
        }
        // Bouton Coller
        past.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the first item of the clip and inserts its text at the selection start.
                // Because insert() is used rather than replace(), any selected text is kept.
                ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                // Gets the clipboard as text.
                inputTextPunaise.getText().insert(inputTextPunaise.getSelectionStart(), item.getText().toString());
            }
        });
        // Bouton positif
        positiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // An empty field shows the champVide alert, logs "errMin" and keeps the dialog
                // open. The text is not trimmed, so a single space counts as non-empty.
                if (inputTextPunaise.getText().toString().isEmpty()) {
                    Fonction_DataBase.messageAlerte(context.getString(R.string.champVide), context);
                    trackerAnalitique("messAlert", "errMin");
                } else {
                    // On valid input the dialog closes and TextPunaise (shared static) takes the
                    // new text. An AsyncTask writes that text to the project XML under the pin's
                    // name, and slot 4 is updated so later taps show it.
                    dialog.dismiss();
                    TextPunaise = inputTextPunaise.getText().toString();
                    (new Traitement_Xml.saveTextPunaiseAsync(NomPunaiseTxt, MNomProjet, TextPunaise, context)).execute();
                    ModifyActivity.listePunaise.get(indexPunaise).set(4, TextPunaise);
                    // Only "txtFix" pins trigger a redraw here; for other types the list update is
                    // the only in-memory change.
                    if (ModifyActivity.listePunaise.get(indexPunaise).get(1).equals("txtFix")) {
                        redrawImg(false,context);
                    }
                }
            }
        });
        // Bouton negatif
        negatifButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel closes the dialog without touching the list or the XML.
                dialog.dismiss();
            }
        });
    }

    /**
     * supprime un PunaiseText
     */
    public static void SupPunaiseText(final String MNomProjet, final String NomPunaiseTxt, final int indexPunaise, final Context context) {
        // Used for both text and fixed-text pins. The XML entry is removed in the background while
        // the list entry is removed and the image redrawn at once.
        Fonction_DataBase.HidePopupModifPunaise();
        (new Traitement_Xml.SupPunaisTextAsync(NomPunaiseTxt, MNomProjet, context)).execute();
        // indexPunaise is a position, so removing it shifts every later pin down by one.
        ModifyActivity.listePunaise.remove(indexPunaise);
        // Redrawing after the removal makes the deleted pin disappear from the image.
        redrawImg(false,context);
    }

    // gestion du clic sur un punaiseImg draggé
    public static void ClickSurPunaiseImg(MotionEvent event, final String MNomProjet,
                                          final String NomPunaiseImg, final int indexPunaise, final Context context) {
        // Same label "Click_Pun_Img" as ClickSurPunaiseImgNext, so tracking does not tell the two
        // apart.
        ModifyActivity.trackerAnalitique("Action", "Click_Pun_Img");
        if (ModifyActivity.Switch_edit.isChecked()) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView;
            // Only the view, delete and rotate lines are looked up in popup_modif_punaise_img;
            // there is no modify line for image pins.
            popupView = inflater.inflate(R.layout.popup_modif_punaise_img, null);

            Animation rotate =
                    AnimationUtils.loadAnimation(context, R.anim.rotate_in);
            popupView.startAnimation(rotate);
            // popup's width and height.
            PopupWidth_Height = getPopupWidthHeight(popupView);

            // affiche et positionne la popup sur l'écran
            if (event.getX() < ModifyActivity.mViewImage.getWidth() / 2) {
                // Same left/right placement as for text pins, using the width just measured for
                // this popup.
                Fonction_DataBase.AffichePopupModifPunaise(popupView, context, event.getRawX(), event.getRawY());
            } else {
                Fonction_DataBase.AffichePopupModifPunaise(popupView, context, event.getRawX() - ModifyActivity.PopupWidth_Height[0], event.getRawY());
            }
            // initialise les ligne du popup
            LinearLayout Voir = popupView.findViewById(R.id.popupLigneVoir);
            LinearLayout Suprim = popupView.findViewById(R.id.popupLignedelete);
            // Final so the rotation listener can read this line's screen position and width.
            final LinearLayout Rotate = popupView.findViewById(R.id.popupLigneRotate);

            // PopupLigneRotate
            Rotate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every click on the rotate line is tracked, but a rotation popup opens only
                    // for "img" and "imgFleche" pins. For any other type the click has no further
                    // effect.
                    trackerAnalitique("Action", "RotatePunImg");
                    // punaise image
                    if (ModifyActivity.listePunaise.get(indexPunaise).get(1).toString().equals("img")) {
                        View popupRotateView;
                        popupRotateView = inflater.inflate(R.layout.popup_rotation_img, null);
                        Animation animationRotate =
                                AnimationUtils.loadAnimation(context, R.anim.rotate_in);
                        popupRotateView.startAnimation(animationRotate);

                        // emplacement du popup sur l'écran (droite)
                        int[] loc_int = new int[2];
                        Rotate.getLocationOnScreen(loc_int);
                        // The rotation popup is placed just right of the Rotate line, top-aligned
                        // with it.
                        Fonction_DataBase.AffichePopupRotate(popupRotateView, context, loc_int[0] + Rotate.getWidth(), loc_int[1]);
                        RelativeLayout HG = popupRotateView.findViewById(R.id.HG);
                        RelativeLayout HD = popupRotateView.findViewById(R.id.HD);
                        RelativeLayout BG = popupRotateView.findViewById(R.id.BG);
                        RelativeLayout BD = popupRotateView.findViewById(R.id.BD);
                        HG.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ModifyActivity.listePunaise.get(indexPunaise).set(6, "HG");
                                // Same right-edge clamp as the text pin's HG. Image and text pins
                                // share GestionPunaise's pin width and height, so the numbers work
                                // the same way.
                                if (Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(2).toString()) + GestionPunaise.GetPunaiseWidth() > ModifyActivity.bmp.getWidth()) {
                                    ModifyActivity.listePunaise.get(indexPunaise).set(2, ModifyActivity.bmp.getWidth() - GestionPunaise.GetPunaiseWidth());
                                }
                                // Bottom-edge clamp, as for HG on text pins.
                                if (Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(3).toString()) + GestionPunaise.GetPunaiseHeight() > ModifyActivity.bmp.getHeight()) {
                                    ModifyActivity.listePunaise.get(indexPunaise).set(3, ModifyActivity.bmp.getHeight() - GestionPunaise.GetPunaiseHeight());
                                }
                                redrawImg(false,context);
                                Fonction_DataBase.HidePopupModifPunaise();
                                Fonction_DataBase.HidePopupRotatePunaise();
                                // Persists "HG" with the clamped position under the image pin's
                                // name.
                                Traitement_Xml.saveRotatePunaise(NomPunaiseImg, "HG", Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(2).toString()),
                                        Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(3).toString()), ModifyActivity.bmp.getWidth(), ModifyActivity.bmp.getHeight(), MNomProjet, context);
                            }
                        });
                        HD.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ModifyActivity.listePunaise.get(indexPunaise).set(6, "HD");
                                // Left-edge clamp: a negative x minus pin width resets x to the
                                // pin width.
                                if (Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(2).toString()) - GestionPunaise.GetPunaiseWidth() < 0) {
                                    ModifyActivity.listePunaise.get(indexPunaise).set(2, GestionPunaise.GetPunaiseWidth());
                                }
                                if (Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(3).toString()) + GestionPunaise.GetPunaiseHeight() > ModifyActivity.bmp.getHeight()) {
                                    ModifyActivity.listePunaise.get(indexPunaise).set(3, ModifyActivity.bmp.getHeight() - GestionPunaise.GetPunaiseHeight());
                                }
                                redrawImg(false,context);
                                Fonction_DataBase.HidePopupModifPunaise();
                                Fonction_DataBase.HidePopupRotatePunaise();
                                // Persists "HD".
                                Traitement_Xml.saveRotatePunaise(NomPunaiseImg, "HD", Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(2).toString()),
                                        Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(3).toString()), ModifyActivity.bmp.getWidth(), ModifyActivity.bmp.getHeight(), MNomProjet, context);
                            }
                        });
                        BG.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ModifyActivity.listePunaise.get(indexPunaise).set(6, "BG");
                                // BG clamps x on the right edge and, below, y on the top edge.
                                if (Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(2).toString()) + GestionPunaise.GetPunaiseWidth() > ModifyActivity.bmp.getWidth()) {
                                    ModifyActivity.listePunaise.get(indexPunaise).set(2, ModifyActivity.bmp.getWidth() - GestionPunaise.GetPunaiseWidth());
                                }
                                if (Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(3).toString()) - GestionPunaise.GetPunaiseHeight() < 0) {
                                    ModifyActivity.listePunaise.get(indexPunaise).set(3, GestionPunaise.GetPunaiseHeight());
                                }
                                redrawImg(false,context);
                                Fonction_DataBase.HidePopupModifPunaise();
                                Fonction_DataBase.HidePopupRotatePunaise();
                                // Persists "BG".
                                Traitement_Xml.saveRotatePunaise(NomPunaiseImg, "BG", Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(2).toString()),
                                        Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(3).toString()), ModifyActivity.bmp.getWidth(), ModifyActivity.bmp.getHeight(), MNomProjet, context);
                            }
                        });
                        BD.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ModifyActivity.listePunaise.get(indexPunaise).set(6, "BD");
                                // BD clamps against both the left and top edges.
                                if (Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(2).toString()) - GestionPunaise.GetPunaiseWidth() < 0) {
                                    ModifyActivity.listePunaise.get(indexPunaise).set(2, GestionPunaise.GetPunaiseWidth());
                                }
                                if (Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(3).toString()) - GestionPunaise.GetPunaiseHeight() < 0) {
                                    ModifyActivity.listePunaise.get(indexPunaise).set(3, GestionPunaise.GetPunaiseHeight());
                                }
                                redrawImg(false,context);
                                Fonction_DataBase.HidePopupModifPunaise();
                                Fonction_DataBase.HidePopupRotatePunaise();
                                // Persists "BD".
                                Traitement_Xml.saveRotatePunaise(NomPunaiseImg, "BD", Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(2).toString()),
                                        Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(3).toString()), ModifyActivity.bmp.getWidth(), ModifyActivity.bmp.getHeight(), MNomProjet, context);
                            }
                        });
                    }

                    // punaise fleche
                    if (ModifyActivity.listePunaise.get(indexPunaise).get(1).toString().equals("imgFleche")) {
                        // An "imgFleche" pin offers eight direction codes (G, D, B, H, FBD, FBG,
                        // FHD, FHG) from popup_rotation_fleche, and all eight ids must exist in
                        // that layout. The two type checks are separate ifs, but a pin matches at
                        // most one.
                        View popupRotateView;
                        popupRotateView = inflater.inflate(R.layout.popup_rotation_fleche, null);
                        Animation animationRotate =
                                AnimationUtils.loadAnimation(context, R.anim.rotate_in);
                        popupRotateView.startAnimation(animationRotate);

                        // emplacement du popup sur l'écran (droite)
                        int[] loc_int = new int[2];
                        Rotate.getLocationOnScreen(loc_int);
                        Fonction_DataBase.AffichePopupRotate(popupRotateView, context, loc_int[0] + Rotate.getWidth(), loc_int[1]);
                        RelativeLayout G = popupRotateView.findViewById(R.id.G);
                        RelativeLayout D = popupRotateView.findViewById(R.id.D);
                        RelativeLayout B = popupRotateView.findViewById(R.id.B);
                        RelativeLayout H = popupRotateView.findViewById(R.id.H);
                        RelativeLayout FBD = popupRotateView.findViewById(R.id.FBD);
                        RelativeLayout FBG = popupRotateView.findViewById(R.id.FBG);
                        RelativeLayout FHD = popupRotateView.findViewById(R.id.FHD);
                        RelativeLayout FHG = popupRotateView.findViewById(R.id.FHG);
                        // The arrow codes only change slot 6. x and y are neither clamped nor
                        // changed, so the saved coordinates are the current ones.
                        G.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ModifyActivity.listePunaise.get(indexPunaise).set(6, "G");
                                redrawImg(false,context);
                                Fonction_DataBase.HidePopupModifPunaise();
                                Fonction_DataBase.HidePopupRotatePunaise();
                                // Persists code "G" with the unchanged position and the bitmap
                                // size.
                                Traitement_Xml.saveRotatePunaise(NomPunaiseImg, "G", Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(2).toString()),
                                        Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(3).toString()), ModifyActivity.bmp.getWidth(), ModifyActivity.bmp.getHeight(), MNomProjet, context);
                            }
                        });
                        D.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                ModifyActivity.listePunaise.get(indexPunaise).set(6, "D");
                                redrawImg(false,context);
                                Fonction_DataBase.HidePopupModifPunaise();
                                Fonction_DataBase.HidePopupRotatePunaise();
                                // Persists code "D".
                                Traitement_Xml.saveRotatePunaise(NomPunaiseImg, "D", Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(2).toString()),
                                        Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(3).toString()), ModifyActivity.bmp.getWidth(), ModifyActivity.bmp.getHeight(), MNomProjet, context);
                            }
                        });

                        B.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                ModifyActivity.listePunaise.get(indexPunaise).set(6, "B");
                                redrawImg(false,context);
                                Fonction_DataBase.HidePopupModifPunaise();
                                Fonction_DataBase.HidePopupRotatePunaise();
                                // Persists code "B".
                                Traitement_Xml.saveRotatePunaise(NomPunaiseImg, "B", Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(2).toString()),
                                        Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(3).toString()), ModifyActivity.bmp.getWidth(), ModifyActivity.bmp.getHeight(), MNomProjet, context);
                            }
                        });
                        H.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                ModifyActivity.listePunaise.get(indexPunaise).set(6, "H");
                                redrawImg(false,context);
                                Fonction_DataBase.HidePopupModifPunaise();
                                Fonction_DataBase.HidePopupRotatePunaise();
                                // Persists code "H".
                                Traitement_Xml.saveRotatePunaise(NomPunaiseImg, "H", Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(2).toString()),
                                        Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(3).toString()), ModifyActivity.bmp.getWidth(), ModifyActivity.bmp.getHeight(), MNomProjet, context);
                            }
                        });
                        // The four F codes follow the same pattern as the four plain ones. Only
                        // the string in slot 6 and in the save call differs, and those two strings
                        // must stay equal.
                        FBD.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                ModifyActivity.listePunaise.get(indexPunaise).set(6, "FBD");
                                redrawImg(false,context);
                                Fonction_DataBase.HidePopupModifPunaise();
                                Fonction_DataBase.HidePopupRotatePunaise();
                                // Persists code "FBD".
                                Traitement_Xml.saveRotatePunaise(NomPunaiseImg, "FBD", Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(2).toString()),
                                        Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(3).toString()), ModifyActivity.bmp.getWidth(), ModifyActivity.bmp.getHeight(), MNomProjet, context);
                            }
                        });
                        FBG.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                ModifyActivity.listePunaise.get(indexPunaise).set(6, "FBG");
                                redrawImg(false,context);
                                Fonction_DataBase.HidePopupModifPunaise();
                                Fonction_DataBase.HidePopupRotatePunaise();
                                // Persists code "FBG".
                                Traitement_Xml.saveRotatePunaise(NomPunaiseImg, "FBG", Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(2).toString()),
                                        Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(3).toString()), ModifyActivity.bmp.getWidth(), ModifyActivity.bmp.getHeight(), MNomProjet, context);
                            }
                        });
                        FHD.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                ModifyActivity.listePunaise.get(indexPunaise).set(6, "FHD");
                                redrawImg(false,context);
                                Fonction_DataBase.HidePopupModifPunaise();
                                Fonction_DataBase.HidePopupRotatePunaise();
                                // Persists code "FHD".
                                Traitement_Xml.saveRotatePunaise(NomPunaiseImg, "FHD", Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(2).toString()),
                                        Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(3).toString()), ModifyActivity.bmp.getWidth(), ModifyActivity.bmp.getHeight(), MNomProjet, context);
                            }
                        });
                        FHG.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                ModifyActivity.listePunaise.get(indexPunaise).set(6, "FHG");
                                redrawImg(false,context);
                                Fonction_DataBase.HidePopupModifPunaise();
                                Fonction_DataBase.HidePopupRotatePunaise();
                                // Persists code "FHG".
                                Traitement_Xml.saveRotatePunaise(NomPunaiseImg, "FHG", Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(2).toString()),
                                        Integer.parseInt(ModifyActivity.listePunaise.get(indexPunaise).get(3).toString()), ModifyActivity.bmp.getWidth(), ModifyActivity.bmp.getHeight(), MNomProjet, context);
                            }
                        });
                    }
                }
            });

            // PopupLigneVoir
            Voir.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows the image through AffichPunaiseImg, which takes the project name
                    // instead of the tap event.
                    AffichPunaiseImg(MNomProjet, indexPunaise, context);
                }
            });

            // PopupLignedelete
            Suprim.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same confirmation dialog as for text pins, with the confirmDeletePunimg
                    // message.
                    View dialogDeleteView = inflater.inflate(R.layout.layout_dialog_deux_bouton_text_view, null);
                    AlertDialog.Builder alertDialogBuilderDelete = new AlertDialog.Builder(context);
                    alertDialogBuilderDelete
                            .setCancelable(true)
                            .setView(dialogDeleteView);
                    TextView view = dialogDeleteView.findViewById(R.id.Viewtext);
                    Button negatifButton = dialogDeleteView.findViewById(R.id.cancel);
                    Button positiveButton = dialogDeleteView.findViewById(R.id.button3);
                    negatifButton.setText(android.R.string.cancel);
                    positiveButton.setText(R.string.yes);
                    view.setText(R.string.confirmDeletePunimg);
                    negatifButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialogDelete.dismiss();
                        }
                    });
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialogDelete.dismiss();
                            // A confirmed deletion goes through SupPunaiseImg, which handles the
                            // XML entry and the image file as well as the list entry.
                            SupPunaiseImg(MNomProjet, NomPunaiseImg, indexPunaise, context);
                        }
                    });
                    dialogDelete = alertDialogBuilderDelete.create();
                    // The shared dialogDelete field is assigned before show(), so the two buttons
                    // dismiss this dialog.
                    dialogDelete.show();
                }
            });

        // all off without edit mode
        } else {
            // Outside edit mode a tap shows the image directly.
            AffichPunaiseImg(MNomProjet, indexPunaise, context);
        }
    }

    // gestion du clic sur un punaiseImg draggé
    public static void ClickSurPunaiseImgNext(MotionEvent event, final String MNomProjet,
                                              final String NomPunaiseImg, final int indexPunaise, final Context context) {
        // Same tracking label as ClickSurPunaiseImg.
        ModifyActivity.trackerAnalitique("Action", "Click_Pun_Img");
        if (ModifyActivity.Switch_edit.isChecked()) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView;
            // popup_modif_punaise_img_next is searched only for view and delete lines; these pins
            // are offered no rotation.
            popupView = inflater.inflate(R.layout.popup_modif_punaise_img_next, null);
            Animation rotate =
                    AnimationUtils.loadAnimation(context, R.anim.rotate_in);
            popupView.startAnimation(rotate);
            // popup's width and height.
            PopupWidth_Height = getPopupWidthHeight(popupView);

            // affiche et positionne la popup sur l'écran
            if (event.getX() < ModifyActivity.mViewImage.getWidth() / 2) {
                // Left-half tap: the popup opens to the right of the finger.
                Fonction_DataBase.AffichePopupModifPunaise(popupView, context, event.getRawX(), event.getRawY());
            } else {
                // Right-half tap: the popup is shifted left by its measured width.
                Fonction_DataBase.AffichePopupModifPunaise(popupView, context, event.getRawX() - ModifyActivity.PopupWidth_Height[0], event.getRawY());
            }
            // initialise les ligne du popup
            LinearLayout Voir = popupView.findViewById(R.id.popupLigneVoir);
            LinearLayout Suprim = popupView.findViewById(R.id.popupLignedelete);

            // PopupLigneVoir
            Voir.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows the image for this pin from the project MNomProjet.
                    AffichPunaiseImg(MNomProjet, indexPunaise, context);
                }
            });

            // PopupLignedelete
            Suprim.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same delete confirmation flow as the other image pins.
                    View dialogDeleteView = inflater.inflate(R.layout.layout_dialog_deux_bouton_text_view, null);
                    AlertDialog.Builder alertDialogBuilderDelete = new AlertDialog.Builder(context);
                    alertDialogBuilderDelete
                            .setCancelable(true)
                            .setView(dialogDeleteView);
                    TextView view = dialogDeleteView.findViewById(R.id.Viewtext);
                    Button negatifButton = dialogDeleteView.findViewById(R.id.cancel);
                    Button positiveButton = dialogDeleteView.findViewById(R.id.button3);
                    negatifButton.setText(android.R.string.cancel);
                    positiveButton.setText(R.string.yes);
                    view.setText(R.string.confirmDeletePunimg);
                    negatifButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialogDelete.dismiss();
                        }
                    });
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialogDelete.dismiss();
                            // Dismisses the dialog, then deletes the image pin, its XML entry and
                            // its file.
                            SupPunaiseImg(MNomProjet, NomPunaiseImg, indexPunaise, context);
                        }
                    });
                    dialogDelete = alertDialogBuilderDelete.create();
                    dialogDelete.show();
                }
            });


            // all off without edit mode
        } else {
            // Outside edit mode the image is shown without a popup.
            AffichPunaiseImg(MNomProjet, indexPunaise, context);
        }
    }

    /**
     * Called only from the confirmation dialogs of the two image click handlers.
     */
    private static void SupPunaiseImg(final String MNomProjet, final String NomPunaiseImg, final int indexPunaise, final Context context) {
        trackerAnalitique("Action", "SupPunaiseImg");
        Fonction_DataBase.HidePopupModifPunaise();

        // The value returned by Traitement_Xml.SupPunaisImg for this pin is passed straight to
        // Traitement_fichier.supImagePunaiseSup. The XML step therefore returns before the file
        // step starts, unlike the AsyncTask used for text pins.
        Traitement_fichier.supImagePunaiseSup(Traitement_Xml.SupPunaisImg(NomPunaiseImg, MNomProjet, context), MNomProjet, context);
        // Removal is by position, as for text pins, so later pins move down one place.
        ModifyActivity.listePunaise.remove(indexPunaise);
        
        // Redraw so the deleted image pin disappears from the bitmap.
        redrawImg(false,context);
    }

    // gestion du clic sur un punaiseTxtFix draggé
    public static void ClickSurPunaiseTxtFix(MotionEvent event, final String MNomProjet,
                                             final String NomPunaiseTxtFix, final int indexPunaise, final Context context) {
        // There is no tracking on the tap itself; the modify and delete lines track their own
        // actions. With no else branch, a tap outside edit mode does nothing for these pins.
        if (ModifyActivity.Switch_edit.isChecked()) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView;
            // popup_modif_punaise_txt_fix is searched only for modify and delete lines.
            popupView = inflater.inflate(R.layout.popup_modif_punaise_txt_fix, null);
            Animation rotate =
                    AnimationUtils.loadAnimation(context, R.anim.rotate_in);
            popupView.startAnimation(rotate);
            // popup's width and height.
            PopupWidth_Height = getPopupWidthHeight(popupView);

            // affiche et positionne la popup sur l'écran
            if (event.getX() < ModifyActivity.mViewImage.getWidth() / 2) {
                // Same left/right placement as the other pin types.
                Fonction_DataBase.AffichePopupModifPunaise(popupView, context, event.getRawX(), event.getRawY());
            } else {
                Fonction_DataBase.AffichePopupModifPunaise(popupView, context, event.getRawX() - ModifyActivity.PopupWidth_Height[0], event.getRawY());
            }
            // initialise les ligne du popup
            LinearLayout Modif = popupView.findViewById(R.id.popupLigneModif);
            LinearLayout Suprim = popupView.findViewById(R.id.popupLignedelete);

            // PopupLigneModif
            Modif.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackerAnalitique("Action", "ModifTxtFix");
                    // Editing reuses ModifPunaiseText. Because the pin's type is not "link", the
                    // dialog keeps voice input, and the OK button redraws the image for this
                    // "txtFix" pin.
                    ModifPunaiseText(MNomProjet, NomPunaiseTxtFix, indexPunaise, context);
                }
            });

            // PopupLignedelete
            Suprim.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The delete action is tracked as soon as the line is tapped, before the user
                    // confirms.
                    trackerAnalitique("Action", "SupTxtFix");
                    View dialogDeleteView = inflater.inflate(R.layout.layout_dialog_deux_bouton_text_view, null);
                    AlertDialog.Builder alertDialogBuilderDelete = new AlertDialog.Builder(context);
                    alertDialogBuilderDelete
                            .setCancelable(true)
                            .setView(dialogDeleteView);
                    TextView view = dialogDeleteView.findViewById(R.id.Viewtext);
                    Button negatifButton = dialogDeleteView.findViewById(R.id.cancel);
                    Button positiveButton = dialogDeleteView.findViewById(R.id.button3);
                    negatifButton.setText(android.R.string.cancel);
                    positiveButton.setText(R.string.yes);
                    view.setText(R.string.confirmDeletePuntxt);
                    negatifButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialogDelete.dismiss();
                        }
                    });
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialogDelete.dismiss();
                            // Deletion reuses the text pin path: async XML removal, list removal
                            // and redraw.
                            SupPunaiseText(MNomProjet, NomPunaiseTxtFix, indexPunaise, context);
                        }
                    });
                    dialogDelete = alertDialogBuilderDelete.create();
                    // The shared dialogDelete field holds this dialog once it is shown.
                    dialogDelete.show();
                }
            });
        } // all off without edit mode
    }

    /**
     * initialise le switchEdit(changement de ModifyActiv)
     */
    public static void InitSwitchEditButton(final Context context, final String MNomProjet) {
        // Does nothing when the switch view has not been assigned.
        if (ModifyActivity.Switch_edit != null) {
            // Reset to unchecked before the listener is attached, so this reset triggers no
            // listener.
            Switch_edit.setChecked(false);
            Switch_edit
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(
                                CompoundButton buttonView,
                                boolean isChecked) {
                            // edit mode activ
                            if (isChecked) {
                                // Turning edit mode on with no image loaded (nomImage null) flips
                                // the switch back off. The read-only check below still runs on the
                                // same toggle, so both can apply.
                                if (nomImage == null) { // pas de photo
                                    // setChecked(false) inside the listener calls it again with
                                    // isChecked false, which logs "SwitchEdit".
                                    Switch_edit.setChecked(false);

                                }
                                // If Traitement_Xml.ProjReadOnly reports the project as read-only
                                // under ExternalFileDIrAbsPath, the switch goes back off and the
                                // ReadOnlyNotModify alert is shown.
                                if (Traitement_Xml.ProjReadOnly(MNomProjet, ExternalFileDIrAbsPath)) {
                                    Switch_edit.setChecked(false);
                                    Fonction_DataBase.messageAlerte(context.getString(R.string.ReadOnlyNotModify), context);
                                    trackerAnalitique("messAlert", "MessReadOnly");
                                }
                            } else {
                                // Logged for each switch-off, including the automatic ones
                                // triggered above.
                                trackerAnalitique("Action", "SwitchEdit");
                            }
                        }
                    });

            // en cas de rotation
            if (MsavedInstanceState != null) {
                // After a configuration change the state saved under "EditModeTrueFalse" is
                // restored, defaulting to false. The listener is already attached, so restoring
                // true reruns the image and read-only checks.
                Switch_edit.setChecked(MsavedInstanceState
                        .getBoolean("EditModeTrueFalse", false));
            }
        }
    }
}
