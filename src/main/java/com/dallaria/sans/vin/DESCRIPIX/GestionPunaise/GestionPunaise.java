/*
 * Builds the scaled pin bitmaps that are drawn over a picture, renders fixed caption boxes, and
 * finds which pin a tap lands on. The three pin builders share one sizing rule: a square side of
 * one eighth, tenth or twelfth of a screen dimension, picked from ModifyActivity.screenInches.
 * They record the size of the bitmap they return in two static fields. IsclicOnPunaise reads those
 * fields back through the getters, so its tap zones follow the last pin bitmap whose size was
 * recorded. Pins should therefore be built before taps are tested. The caption renderer leaves
 * those fields alone.
 */
package com.dallaria.sans.vin.DESCRIPIX.GestionPunaise;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.dallaria.sans.vin.DESCRIPIX.Activities.ModifyActivity;
import com.dallaria.sans.vin.DESCRIPIX.R;

import java.util.ArrayList;

/**
 * Holds only static state and methods, so every caller shares one recorded pin size per process.
 */
public class GestionPunaise {

    static float metricsDensity;
    /**
     * Width in pixels of the last pin bitmap whose size was recorded, read through GetPunaiseWidth
     * by the hit zones. It is 0 until a builder has run.
     */
    static int WidthPunaiseGlob;
    /**
     * Height partner of WidthPunaiseGlob, written at the same moments and read through
     * GetPunaiseHeight.
     */
    static int HeightPunaiseGlob;


    /**
     * Decodes one of twelve drawables chosen by positionTexte, scales it to a square sized from
     * the screen, records that size and returns it.
     */
    public static Bitmap GetBitmapPunaise(int p_screenWidth, int p_screenHeight, Context context, String positionTexte){
        Bitmap bitmapPunaise = null;
        // Default side is one eighth of the width. For example, a 5-inch screen at 1080x1920 gives
        // 135.
        int punaiseWidth = p_screenWidth/8;
        int punaiseHeight = punaiseWidth;

        // On small screens in landscape, the shorter side (the height) is used instead, so a
        // 1920x1080 5-inch screen still gives 1080/8 = 135.
        if ((ModifyActivity.screenInches<5.5)&&(p_screenWidth)>(p_screenHeight)){
            punaiseWidth = p_screenHeight/8;
            punaiseHeight = punaiseWidth;
        }

        // Mid-size screens use a tenth of the shorter side: 1080/10 = 108 in either orientation. A
        // reading of exactly 5.5 or exactly 7 matches none of the three tests and keeps width/8.
        if ((ModifyActivity.screenInches>5.5)&&(ModifyActivity.screenInches<7)){
            if ((p_screenWidth)<=(p_screenHeight)){
                punaiseWidth = p_screenWidth/10;
                punaiseHeight = punaiseWidth;
            } else {
                punaiseWidth = p_screenHeight/10;
                punaiseHeight = punaiseWidth;
            }
        }

        // Large screens use a twelfth of the shorter side. For example, a 2560x1600 landscape
        // screen gives 1600/12 = 133.
        if (ModifyActivity.screenInches>7){
            if ((p_screenWidth)<=(p_screenHeight)){
                punaiseWidth = p_screenWidth/12;
                punaiseHeight = punaiseWidth;
            } else {
                punaiseWidth = p_screenHeight/12;
                punaiseHeight = punaiseWidth;
            }
        }

        Resources resources = context.getResources();

        // positionTexte must equal one of the twelve case strings exactly. There is no default
        // branch, so any other value reaches the scaling step with bitmapPunaise still null.
        switch (positionTexte){
            case "bitmapPunaiseTxtHautGauche":
                bitmapPunaise = BitmapFactory.decodeResource(resources, R.drawable.punaise_txt_haut_gauche);
                break;
            case "bitmapPunaiseTxtHautDroit":
                bitmapPunaise = BitmapFactory.decodeResource(resources, R.drawable.punaise_txt_haut_droite);
                break;
            case "bitmapPunaiseTxtBasGauche":
                bitmapPunaise = BitmapFactory.decodeResource(resources, R.drawable.punaise_txt_bas_gauche);
                break;
            case "bitmapPunaiseTxtBasDroit":
                bitmapPunaise = BitmapFactory.decodeResource(resources, R.drawable.punaise_txt_bas_droite);
                break;
            case "bitmapPunaiseImgHautGauche":
                bitmapPunaise = BitmapFactory.decodeResource(resources, R.drawable.punaise_image_haut_gauche);
                break;
            case "bitmapPunaiseImgHautDroit":
                bitmapPunaise = BitmapFactory.decodeResource(resources, R.drawable.punaise_image_haut_droite);
                break;
            case "bitmapPunaiseImgBasGauche":
                bitmapPunaise = BitmapFactory.decodeResource(resources, R.drawable.punaise_image_bas_gauche);
                break;
            case "bitmapPunaiseImgBasDroit":
                bitmapPunaise = BitmapFactory.decodeResource(resources, R.drawable.punaise_image_bas_droite);
                break;
            case "bitmapPunaiseLinkHautGauche":
                bitmapPunaise = BitmapFactory.decodeResource(resources, R.drawable.punaise_link_haut_gauche);
                break;
            case "bitmapPunaiseLinkHautDroit":
                bitmapPunaise = BitmapFactory.decodeResource(resources, R.drawable.punaise_link_haut_droite);
                break;
            case "bitmapPunaiseLinkBasGauche":
                bitmapPunaise = BitmapFactory.decodeResource(resources, R.drawable.punaise_link_bas_gauche);
                break;
            case "bitmapPunaiseLinkBasDroit":
                bitmapPunaise = BitmapFactory.decodeResource(resources, R.drawable.punaise_link_bas_droite);
                break;
        }

        // Scaling with filtering replaces the decoded bitmap. The sizes recorded next are the
        // scaled ones, which the hit test relies on.
        bitmapPunaise = Bitmap.createScaledBitmap(bitmapPunaise, punaiseWidth, punaiseHeight, true);
        if (bitmapPunaise!=null){
            WidthPunaiseGlob = bitmapPunaise.getWidth();
            HeightPunaiseGlob = bitmapPunaise.getHeight();
        }

        return bitmapPunaise;

    }

    /**
     * Builds the direction-arrow pin: the same sizing as GetBitmapPunaise, then a rotation by
     * rotationFleche degrees.
     */
    public static Bitmap GetBitmapPunaiseFleche(int p_screenWidth, int p_screenHeight, Context context, int rotationFleche, boolean previsualisation) {
        Bitmap bitmapPunaiseFleche = null;
        int flecheWidth = p_screenWidth/8;
        int flecheHeight = flecheWidth;

        if ((ModifyActivity.screenInches<5.5)&&(p_screenWidth)>(p_screenHeight)){
            flecheWidth = p_screenHeight/8;
            flecheHeight = flecheWidth;
        }

        if ((ModifyActivity.screenInches>5.5)&&(ModifyActivity.screenInches<7)){
            if ((p_screenWidth)<=(p_screenHeight)){
                flecheWidth = p_screenWidth/10;
                flecheHeight = flecheWidth;
            } else {
                flecheWidth = p_screenHeight/10;
                flecheHeight = flecheWidth;
            }
        }

        if (ModifyActivity.screenInches>7){
            if ((p_screenWidth)<=(p_screenHeight)){
                flecheWidth = p_screenWidth/12;
                flecheHeight = flecheWidth;
            } else {
                flecheWidth = p_screenHeight/12;
                flecheHeight = flecheWidth;
            }
        }

        Resources resources = context.getResources();
        bitmapPunaiseFleche = BitmapFactory.decodeResource(resources, R.drawable.fleche_direction);
        bitmapPunaiseFleche = Bitmap.createScaledBitmap(bitmapPunaiseFleche, flecheWidth, flecheHeight, true);
        // Rotation happens after scaling, so the returned bitmap grows for angles that are not
        // multiples of 90. A 135-pixel square turned 45 degrees becomes about 135 × 1.414 = 191
        // pixels on a side.
        bitmapPunaiseFleche = rotatePunaiseFleche(bitmapPunaiseFleche, rotationFleche);
        if (bitmapPunaiseFleche!=null){
            // When previsualisation is true, the recorded size is left as it was, so building a
            // preview arrow does not change the hit zones of pins already placed.
            if (!previsualisation){
                WidthPunaiseGlob = bitmapPunaiseFleche.getWidth();
                HeightPunaiseGlob = bitmapPunaiseFleche.getHeight();
            }
        }
        return bitmapPunaiseFleche;
    }

    /**
     * Builds the "next" pin with the same sizing rule and no rotation.
     */
    public static Bitmap GetBitmapPunaiseNext(int p_screenWidth, int p_screenHeight, Context context) {
        Bitmap bitmapPunaiseFleche = null;
        int flecheWidth = p_screenWidth/8;
        int flecheHeight = flecheWidth;

        if ((ModifyActivity.screenInches<5.5)&&(p_screenWidth)>(p_screenHeight)){
            flecheWidth = p_screenHeight/8;
            flecheHeight = flecheWidth;
        }

        if ((ModifyActivity.screenInches>5.5)&&(ModifyActivity.screenInches<7)){
            if ((p_screenWidth)<=(p_screenHeight)){
                flecheWidth = p_screenWidth/10;
                flecheHeight = flecheWidth;
            } else {
                flecheWidth = p_screenHeight/10;
                flecheHeight = flecheWidth;
            }
        }

        if (ModifyActivity.screenInches>7){
            if ((p_screenWidth)<=(p_screenHeight)){
                flecheWidth = p_screenWidth/12;
                flecheHeight = flecheWidth;
            } else {
                flecheWidth = p_screenHeight/12;
                flecheHeight = flecheWidth;
            }
        }

        Resources resources = context.getResources();
        bitmapPunaiseFleche = BitmapFactory.decodeResource(resources, R.drawable.punaise_next);
        bitmapPunaiseFleche = Bitmap.createScaledBitmap(bitmapPunaiseFleche, flecheWidth, flecheHeight, true);
        // The size is always recorded here, with no null check and no preview flag.
        WidthPunaiseGlob = bitmapPunaiseFleche.getWidth();
        HeightPunaiseGlob = bitmapPunaiseFleche.getHeight();
        return bitmapPunaiseFleche;
    }

    public static int GetPunaiseWidth(){
        return WidthPunaiseGlob;
    }

    public static int GetPunaiseHeight(){
        return HeightPunaiseGlob;
    }

    /**
     * Renders lines split on "\n" as white text on a translucent black box with a white frame.
     * tailleTexte is the text size in pixels. An empty string still gives one line.
     */
    public static Bitmap GetPunaiseTextFix(String texteAafficher, int p_screenWidth, int tailleTexte) {
        // Each line of the text becomes one drawn row. Because String.split drops trailing empty
        // strings, a text ending in "\n" yields no extra blank row.
        String[] lignesTexte = texteAafficher.split("\n");

        Paint white = new Paint(Paint.ANTI_ALIAS_FLAG);
        white.setColor(Color.WHITE);

        Paint white2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        white2.setColor(Color.WHITE);
        white2.setTextSize(tailleTexte);
        Rect bounds = new Rect();
        int xmax=0;
        // Finds the widest line, measured with the same paint that draws the text, so the bitmap
        // fits the rendered glyphs.
        for (int i=0; i<lignesTexte.length; i++){
            white2.getTextBounds(lignesTexte[i], 0, lignesTexte[i].length(), bounds);
            int w = bounds.width();

            if (w>xmax){
                // The stored maximum includes the line's left bearing. A later line replaces it
                // only if its bare width is larger than that stored value. For example, w=100 with
                // left=3 stores 103, and a later w=102 does not replace it.
                xmax=w+ bounds.left;
            }

        }

        // Line height is measured once on a fixed sample string, so every row gets the same height
        // whatever its own characters.
        white2.getTextBounds("123456789abcdefghijklmnopqrstuvwxyABCDEFGHIJKLMNOPQRST", 0, "123456789abcdefghijklmnopqrstuvwxyABCDEFGHIJKLMNOPQRST".length(), bounds);
        // Adding bounds.bottom makes room for descenders below the baseline in each row's slot.
        int h = bounds.height() + bounds.bottom;

        white.setStyle(Paint.Style.STROKE);
        white.setStrokeWidth(4);

        // Adds 20 pixels to each dimension as padding around the text block. For example, 2 lines
        // with h=30 and xmax=200 give a 220x80 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(
                xmax+20,
                (lignesTexte.length*h)+20,
                Bitmap.Config.ARGB_8888);

        // Evaluates to (xmax + 20 - xmax) / 2 = 10 for any text, so every line starts 10 pixels
        // from the left edge.
        int milieuTXt = bitmap.getWidth()-xmax;
        milieuTXt = milieuTXt/2;
        Canvas canvas = new Canvas(bitmap);
        // Fills the whole bitmap with black at alpha 220 of 255, so the box is mostly opaque.
        canvas.drawColor(Color.argb(220, 0, 0, 0));

        for (int i=0; i<lignesTexte.length; i++){
            // Row i has its baseline at h*(i+1). With h=30, the rows sit at 30 and 60, leaving the
            // bottom padding below the last row.
            canvas.drawText(lignesTexte[i], milieuTXt, h*(i+1), white2);
        }

        // The frame is drawn last so it sits on top of the text. A 4-pixel stroke is centred on
        // the bitmap edge, so only about 2 pixels of it fall inside.
        canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), white);

        return bitmap;
    }

    /**
     * Returns a new bitmap rotated about its centre, with filtering. Its bounds grow to hold the
     * turned image.
     */
    public static Bitmap rotatePunaiseFleche(Bitmap bitmap, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    // Returns the index of the first punaise hit by the click, or 999 if none
    public static int IsclicOnPunaise(ArrayList<ArrayList> listePunaise, int xclic, int yclic, float scaleFactorGlobal){
        // Each list entry is read by position: index 1 is the kind, 2 and 3 the pin x and y, 6 a
        // placement code, and, for "NA" entries, 7 and 8 a box width and height.
        double zonePunaise;
        double decalage;

        // At a zoom of 2 or more, the zone starts nearer the anchor (divisor 4) and reaches less
        // far (factor 1.1), shrinking it to match the magnified view.
        if (scaleFactorGlobal<2){
            zonePunaise=8;
            decalage=1.5;
        } else {
            zonePunaise=4;
            decalage=1.1;
        }

        // Entries are scanned in list order and the first match wins, so when zones overlap the
        // lower index takes the tap.
        for (int i=0; i<listePunaise.size(); i++){
            int xPunaise;
            int yPunaise;
            // Coordinates are stored as objects and parsed from their string form. A non-numeric
            // value throws NumberFormatException.
            xPunaise=Integer.parseInt(listePunaise.get(i).get(2).toString());
            yPunaise=Integer.parseInt(listePunaise.get(i).get(3).toString());
            switch(listePunaise.get(i).get(6).toString()){
                case "BG":
                    // The "BG" zone lies to the right of and above the anchor, from W/zone to
                    // W*decalage across and H/zone to H*decalage up. With W=H=135 at zoom below 2,
                    // that is x+16.875..x+202.5 and y-202.5..y-16.875.
                    if ((xclic<=xPunaise+(GetPunaiseWidth()*decalage))&&(xclic>=xPunaise+(GetPunaiseWidth()/zonePunaise))&&(yclic>=yPunaise-(GetPunaiseHeight()*decalage))&&(yclic<=yPunaise-(GetPunaiseHeight()/zonePunaise))){
                        if (listePunaise.get(i).get(1).equals("txt")){
                            return i;
                        } else if (listePunaise.get(i).get(1).equals("link")){
                            return i;
                        } else if (listePunaise.get(i).get(1).equals("img")){
                            return i;
                        }
                    }
                    break;
                case "FBG":
                    // The arrow and next-pin codes all use a square centred on the anchor, with a
                    // half-side of the recorded size integer-divided by 2. For example, 135/2
                    // gives 67.
                    if ((xclic<=xPunaise+(GetPunaiseWidth()/2))&&(xclic>=xPunaise-(GetPunaiseWidth()/2))&&(yclic>=yPunaise-(GetPunaiseHeight()/2))&&(yclic<=yPunaise+(GetPunaiseHeight()/2))){
                        if (listePunaise.get(i).get(1).equals("imgFleche")) {
                            return i;
                        }
                    }
                    break;
                case "BD":
                    // The "BD" zone mirrors "BG" to the left: from W*decalage to W/zone left of
                    // the anchor, and above it.
                    if ((xclic<=xPunaise-(GetPunaiseWidth()/zonePunaise))&&(xclic>=xPunaise-(GetPunaiseWidth()*decalage))&&(yclic>=yPunaise-(GetPunaiseHeight()*decalage))&&(yclic<=yPunaise-(GetPunaiseHeight()/zonePunaise))){
                        if (listePunaise.get(i).get(1).equals("txt")){
                            return i;
                        } else if (listePunaise.get(i).get(1).equals("link")){
                            return i;
                        } else if (listePunaise.get(i).get(1).equals("img")){
                            return i;
                        }
                    }
                    break;
                case "FBD":
                    if ((xclic<=xPunaise+(GetPunaiseWidth()/2))&&(xclic>=xPunaise-(GetPunaiseWidth()/2))&&(yclic>=yPunaise-(GetPunaiseHeight()/2))&&(yclic<=yPunaise+(GetPunaiseHeight()/2))){
                        if (listePunaise.get(i).get(1).equals("imgFleche")) {
                            return i;
                        }
                    }
                    break;
                case "HD":
                    // The "HD" zone lies left of and below the anchor, since y grows downward.
                    if ((xclic<=xPunaise-(GetPunaiseWidth()/zonePunaise))&&(xclic>=xPunaise-(GetPunaiseWidth()*decalage))&&(yclic>=yPunaise+(GetPunaiseHeight()/zonePunaise))&&(yclic<=yPunaise+(GetPunaiseHeight()*decalage))){
                        if (listePunaise.get(i).get(1).equals("txt")){
                            return i;
                        } else if (listePunaise.get(i).get(1).equals("link")){
                            return i;
                        } else if (listePunaise.get(i).get(1).equals("img")) {
                            return i;
                        }
                    }
                    break;
                case "FHD":
                    if ((xclic<=xPunaise+(GetPunaiseWidth()/2))&&(xclic>=xPunaise-(GetPunaiseWidth()/2))&&(yclic>=yPunaise-(GetPunaiseHeight()/2))&&(yclic<=yPunaise+(GetPunaiseHeight()/2))){
                        if (listePunaise.get(i).get(1).equals("imgFleche")) {
                            return i;
                        }
                    }
                    break;
                case "HG":
                    // The "HG" zone lies right of and below the anchor, the fourth corner
                    // alongside "BG", "BD" and "HD".
                    if ((xclic<=xPunaise+(GetPunaiseWidth()*decalage))&&(xclic>=xPunaise+(GetPunaiseWidth()/zonePunaise))&&(yclic>=yPunaise+(GetPunaiseHeight()/zonePunaise))&&(yclic<=yPunaise+(GetPunaiseHeight()*decalage))){
                        if (listePunaise.get(i).get(1).equals("txt")){
                            return i;
                        } else if (listePunaise.get(i).get(1).equals("link")){
                            return i;
                        } else if (listePunaise.get(i).get(1).equals("img")) {
                            return i;
                        }
                    }
                    break;
                case "FHG":
                    if ((xclic<=xPunaise+(GetPunaiseWidth()/2))&&(xclic>=xPunaise-(GetPunaiseWidth()/2))&&(yclic>=yPunaise-(GetPunaiseHeight()/2))&&(yclic<=yPunaise+(GetPunaiseHeight()/2))){
                        if (listePunaise.get(i).get(1).equals("imgFleche")) {
                            return i;
                        }
                    }
                    break;
                case "B":
                    if ((xclic<=xPunaise+(GetPunaiseWidth()/2))&&(xclic>=xPunaise-(GetPunaiseWidth()/2))&&(yclic>=yPunaise-(GetPunaiseHeight()/2))&&(yclic<=yPunaise+(GetPunaiseHeight()/2))){
                        if (listePunaise.get(i).get(1).equals("imgFleche")) {
                            return i;
                        }
                    }
                    break;
                case "H":
                    if ((xclic<=xPunaise+(GetPunaiseWidth()/2))&&(xclic>=xPunaise-(GetPunaiseWidth()/2))&&(yclic>=yPunaise-(GetPunaiseHeight()/2))&&(yclic<=yPunaise+(GetPunaiseHeight()/2))) {
                        if (listePunaise.get(i).get(1).equals("imgFleche")) {
                            return i;
                        }
                    }
                    break;
                case "D":
                    if ((xclic<=xPunaise+(GetPunaiseWidth()/2))&&(xclic>=xPunaise-(GetPunaiseWidth()/2))&&(yclic>=yPunaise-(GetPunaiseHeight()/2))&&(yclic<=yPunaise+(GetPunaiseHeight()/2))){
                        if (listePunaise.get(i).get(1).equals("imgFleche")) {
                            return i;
                        }
                    }
                    break;
                case "G":
                    if ((xclic<=xPunaise+(GetPunaiseWidth()/2))&&(xclic>=xPunaise-(GetPunaiseWidth()/2))&&(yclic>=yPunaise-(GetPunaiseHeight()/2))&&(yclic<=yPunaise+(GetPunaiseHeight()/2))){
                        if (listePunaise.get(i).get(1).equals("imgFleche")) {
                            return i;
                        }
                    }
                    break;
                case "NA":
                    // Fixed text boxes use their own stored width and height rather than the
                    // recorded pin size, so a 220x80 caption at x, y is hit within ±110 by ±40.
                    if ((xclic<=xPunaise+(Integer.parseInt(listePunaise.get(i).get(7).toString())/2))&&(xclic>=xPunaise-(Integer.parseInt(listePunaise.get(i).get(7).toString())/2))
                            &&(yclic>=yPunaise-(Integer.parseInt(listePunaise.get(i).get(8).toString())/2))&&(yclic<=yPunaise+(Integer.parseInt(listePunaise.get(i).get(8).toString())/2))){
                        if (listePunaise.get(i).get(1).equals("txtFix")){
                            return i;
                        }
                    }
                    // The "next" pin shares the "NA" code, so it is tested here with the recorded
                    // pin size, after the caption-box test.
                    if ((xclic<=xPunaise+(GetPunaiseWidth()/2))&&(xclic>=xPunaise-(GetPunaiseWidth()/2))&&(yclic>=yPunaise-(GetPunaiseHeight()/2))&&(yclic<=yPunaise+(GetPunaiseHeight()/2))){
                        if (listePunaise.get(i).get(1).equals("imgNext")){
                            return i;
                        }
                    }
                    break;
            }
        }
        // Also reached for an empty list, and when a tap falls in a zone whose kind does not match
        // that zone's code.
        return 999;
    }




}
