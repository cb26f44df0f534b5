package com.dallaria.sans.vin.DESCRIPIX;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.dallaria.sans.vin.DESCRIPIX.Activities.ModifyActivity;
import com.dallaria.sans.vin.DESCRIPIX.FilesManagement.Traitement_Xml;
import com.dallaria.sans.vin.DESCRIPIX.FilesManagement.Traitement_fichier;
import com.dallaria.sans.vin.DESCRIPIX.UI.UIClass;
import com.dallaria.sans.vin.DESCRIPIX.pdf_gen.GenPdfFile;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Carries no fields of its own; the nested static tasks use static members reached through
 * ModifyActivity, so they need only a Context, which must be an AppCompatActivity for the
 * orientation helpers.
 */
public class AsyncTaskImageModifyActiv extends ModifyActivity {
    public AsyncTaskImageModifyActiv() {
    }

    /**
     * Pins the screen to its current orientation so that turning the device during a task does not
     * recreate the activity while the dialog and the task still refer to it.
     */
    public static void lockScreenOrientation(Context context)
    {
        // A context that is not an AppCompatActivity makes this cast throw ClassCastException.
        AppCompatActivity activity = (AppCompatActivity) context;
        int currentOrientation = activity.getResources().getConfiguration().orientation;

        // Only portrait is kept as is; landscape and any other reported value map to sensor
        // landscape, which still lets the device turn between the two landscape sides.
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT)
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /**
     * Gives orientation control back to the sensor; it sets SENSOR rather than restoring whatever
     * was requested before lockScreenOrientation ran.
     */
    public  static void unlockScreenOrientation(Context context)

    {
        AppCompatActivity activity = (AppCompatActivity) context;

        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Makes a new project from the picture just taken with the camera; the file at imageCamera
     * must exist before execute, since doInBackground reads its EXIF data and decodes it from
     * there.
     */
    public static class TackPicturePrincAsync extends AsyncTask<Void, Integer, Void> {
        Context context;


        public TackPicturePrincAsync(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Shown indeterminate and, with this overload, not cancelable, so the user waits until
            // onPostExecute dismisses the dialog through the shared mProgressDialog.
            mProgressDialog = ProgressDialog.show(context, context.getString(R.string.attendreSVP),
                    context.getString(R.string.opeEnCours), true);
            lockScreenOrientation(context);
        }

        @Override
        protected Void doInBackground(Void... params) {

            int orientation;
            // NomProjet and nomImage are formatted from the same Calendar, so both get the same
            // 15-character timestamp (eight date digits, an underscore, six time digits); two runs
            // within the same second give the same names.
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            NomProjet = df.format(c.getTime());
            // The user-facing project name is copied from NomProjetUtil_Temp, which must already
            // be set when the task runs.
            NomProjetUtilisateur = NomProjetUtil_Temp;
            nomImage = df.format(c.getTime());
            // The project entry is created before the image file is written, so the image added
            // below has a project to attach to.
            Traitement_Xml.NouvProjet(NomProjet, NomProjetUtilisateur, context);
            // récuperer l'orientation de la photo prise
            ExifInterface exifInterface = null;
            try {
                exifInterface = new ExifInterface(imageCamera.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The raw EXIF code is kept, and a file without the tag gives ORIENTATION_UNDEFINED,
            // which the switch leaves unrotated.
            orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
            // redimension bmp
            bmp = BitmapResize.decodeSampledBitmapFromFile(imageCamera, MaxImageSize, MaxImageSize);
            // Only the three rotation codes turn the bitmap; ORIENTATION_NORMAL, mirrored codes
            // and UNDEFINED all fall through to no change. Rotation runs after the sampled decode,
            // so it works on the smaller bitmap.
            switch (orientation) {

                case ExifInterface.ORIENTATION_ROTATE_90:
                    bmp = rotateImage(bmp, 90);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    bmp = rotateImage(bmp, 180);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    bmp = rotateImage(bmp, 270);
                    break;

                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    break;
            }
            // The corrected bitmap is written first and then registered in the project; the "null"
            // parent string and "oui" passed next are the values used for a main image, while the
            // child tasks pass imageParent and "NON".
            Traitement_fichier.Write_file(nomImage, NomProjet, bmp, context);
            Traitement_Xml.NouvImage(NomProjet, nomImage, "null", "SizeImg", "oui", context);

            // createBitmap with a size and config yields a new mutable bitmap, and ourNewCanvas is
            // kept pointing at it, so later drawing on that canvas changes bitmapCanvas and leaves
            // bmp and the saved file as they are.
            bitmapCanvas = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
            ourNewCanvas = new Canvas(bitmapCanvas);
            ourNewCanvas.drawBitmap(bmp, 0, 0, null);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Runs on the main thread, so the views can be touched here; NomImagePrinc receives
            // the image name set in doInBackground.
            NomImagePrinc = nomImage;
            mViewImage.setImageBitmap(bitmapCanvas);
            mViewImage.resetZoom();
            updateVersion(context);
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                // dismiss can throw IllegalArgumentException when the dialog's window is no longer
                // attached, for instance after the activity went away; that case is ignored so the
                // remaining steps still run.
                try {
                    mProgressDialog.dismiss();
                } catch (IllegalArgumentException e) {

                }
            }
            // The tap help is shown once: the flag defaults to true, is set false right after the
            // help is shown, and is shared with PickPicturePrincAsync, so whichever main-picture
            // task finishes first shows it.
            boolean AfficherDialTapOnPict = context.getSharedPreferences("localPreferences",
                    MODE_PRIVATE).getBoolean("AfficherDialTapOnPict", true);
            if (AfficherDialTapOnPict) {
                UIClass.DisplayHELPClickImg(context);
                context.getSharedPreferences("localPreferences", MODE_PRIVATE)
                        .edit().putBoolean("AfficherDialTapOnPict", false).apply();
            }
            Switch_edit.setChecked(true);
            unlockScreenOrientation(context);
            trackerAnalitique("Action","TakePickPrinc");
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }
    /**
     * Makes a new project from a picture picked by content uri; unlike the camera task, a failed
     * decode skips every write and ends in an alert.
     */
    public static class PickPicturePrincAsync extends AsyncTask<Void, Integer, Void> {
        final Intent data;
        Uri uri = null;
        private Context context;


        public PickPicturePrincAsync(Uri uri, Intent data, Context context) {
            this.data = data;
            this.uri = uri;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog = ProgressDialog.show(context, context.getString(R.string.attendreSVP),
                    context.getString(R.string.opeEnCours), true);
            lockScreenOrientation(context);
        }

        @Override
        protected Void doInBackground(Void... params) {
            int orientation;

            // The value here is in degrees; -1 is taken as a uri that could not be read directly,
            // so its content is copied to a cache file and read from there.
            orientation = BitmapResize.getOrientation(context, uri);
            if (orientation == -1) { // essaye de récuperer une image depuis le cloud
                // copier l'image

                Traitement_fichier.savefileFromCloudToCache(uri, context.getExternalCacheDir() + "/tempFile");

                // Java appends the child to the parent even with its leading slash, so this is the
                // same external cache file the copy above wrote to; every picking task reuses and
                // overwrites it.
                File tempFile = new File(context.getExternalCacheDir(), "/tempFile");
                // récuperer l'orientation
                ExifInterface exifInterface = null;
                try {
                    exifInterface = new ExifInterface(tempFile.toString());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The EXIF code is turned into degrees, as the switch below reads them. If EXIF
                // could not be opened, the orientation falls back to 0 and no rotation is applied.
                orientation = exifInterface != null ? BitmapResize.degreesFromExif(exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED)) : 0;
                // redimension bmp
                bmp = BitmapResize.decodeSampledBitmapFromFile(tempFile, MaxImageSize, MaxImageSize);
            } else {
                // redimension bmp
                bmp = BitmapResize.decodeSampledBitmapFromUri(context, uri, MaxImageSize, MaxImageSize);
            }

            // A null bitmap skips every write below, so a failed pick creates no project and
            // leaves the names unchanged.
            if (bmp != null) {
            // A bitmap wider or taller than MaxImageSize is scaled to fit a square of that size
            // with its aspect kept. With MaxImageSize 800, a 1600x1200 decode gets scale
            // min(800/1600, 800/1200) = 0.5 and ends 800x600; a 700x500 decode is left alone.
            if (bmp.getHeight() > MaxImageSize || bmp.getWidth() > MaxImageSize) {
                Matrix matrix = new Matrix();
                RectF src = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());
                RectF dest = new RectF(0, 0, MaxImageSize, MaxImageSize);
                matrix.setRectToRect(src, dest, Matrix.ScaleToFit.CENTER);
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
                        matrix, true);
            }

            // orientation en degrés
            switch (orientation) {

                // These cases are degrees, unlike the EXIF codes in the camera tasks; 0, -1 and
                // any other value leave the bitmap as is. Resizing runs first, and since the bound
                // is a square, a quarter turn keeps the result within it.
                case 90:
                    bmp = rotateImage(bmp, 90);
                    break;

                case 180:
                    bmp = rotateImage(bmp, 180);
                    break;

                case 270:
                    bmp = rotateImage(bmp, 270);
                    break;

                default:
                    break;
            }

                // The project is created only after a successful decode, with the same timestamp
                // naming as the camera task.
                Calendar c = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                NomProjet = df.format(c.getTime());
                NomProjetUtilisateur = NomProjetUtil_Temp;
                nomImage = df.format(c.getTime());
                Traitement_Xml.NouvProjet(NomProjet, NomProjetUtilisateur, context);

                Traitement_fichier.Write_file(nomImage, NomProjet, bmp, context);
                Traitement_Xml.NouvImage(NomProjet, nomImage, "null", "SizeImg", "oui", context);

                // si l'image selectionnée est un gif, recharger l'image enregistrée
                ContentResolver cR = context.getContentResolver();
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                // getType may give no MIME type and the map may know no extension for it; both end
                // as null and skip the reload.
                String type = mime.getExtensionFromMimeType(cR.getType(uri));
                if (type != null) {
                    // For a GIF, bmp is replaced by the file just written, read back through
                    // getbmp, so the bitmap shown is the saved one rather than the decoded one.
                    if (type.equals("gif")) {
                        bmp = Traitement_fichier.getbmp(nomImage, NomProjet, MaxImageSize, context);
                    }
                }

                bitmapCanvas = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
                ourNewCanvas = new Canvas(bitmapCanvas);
                ourNewCanvas.drawBitmap(bmp, 0, 0, null);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // On a failed decode the image view, NomImagePrinc and the version are left untouched
            // and an alert is shown instead.
            if (bmp != null) {
                mViewImage.setImageBitmap(bitmapCanvas);
                mViewImage.resetZoom();
                NomImagePrinc = nomImage;
                updateVersion(context);
            } else {

                Fonction_DataBase.messageAlerte(context.getString(R.string.Image_non_trouve), context);
                trackerAnalitique("messAlert", "errM3226");
            }
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                try {
                    mProgressDialog.dismiss();
                } catch (IllegalArgumentException e) {

                }
            }
            boolean AfficherDialTapOnPict = context.getSharedPreferences("localPreferences", MODE_PRIVATE)
                    .getBoolean("AfficherDialTapOnPict", true);
            if (AfficherDialTapOnPict) {
                UIClass.DisplayHELPClickImg(context);
                context.getSharedPreferences("localPreferences", MODE_PRIVATE).edit()
                        .putBoolean("AfficherDialTapOnPict", false).apply();
            }
            Switch_edit.setChecked(true);
            unlockScreenOrientation(context);
            trackerAnalitique("Action","PicPicPrinc");
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }
    /**
     * Takes a camera picture as a child of the image on screen: a new pin is placed on the current
     * image, and the new picture is saved in NomProjet, linked to that pin and recorded with the
     * current image as its parent.
     */
    public static class TackPictureAsync extends AsyncTask<Void, Integer, Void> {
        Context context;


        public TackPictureAsync(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog = ProgressDialog.show(context, context.getString(R.string.attendreSVP),
                    context.getString(R.string.opeEnCours), true);
            lockScreenOrientation(context);
        }

        @Override
        protected Void doInBackground(Void... params) {

            int orientation;
            // bmp still holds the parent image here, so the pin gets the parent's size; bmp must
            // not be null when the task starts.
            newPunaisePhotSaveAffiche(context, bmp.getWidth(), bmp.getHeight());
            // The current name becomes the parent before nomImage is replaced by a fresh
            // timestamp.
            imageParent = nomImage;
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            nomImage = df.format(c.getTime());
            // Element 5 of the pin entry at nbPunaise receives the child image name, so
            // listePunaise must hold an entry at that index with at least six elements, or get and
            // set throw IndexOutOfBoundsException.
            listePunaise.get(nbPunaise).set(5, nomImage);
            // The link between the pin and the new image name is stored before the image file
            // itself is written.
            Traitement_Xml.saveLinkPunaise(NomProjet, nomImage, nomPunaise, context);
            // récuperer l'orientation de la photo prise
            ExifInterface exifInterface = null;
            try {
                exifInterface = new ExifInterface(imageCamera.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }

            orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
            // redimension bmp
            bmp = BitmapResize.decodeSampledBitmapFromFile(imageCamera, MaxImageSize, MaxImageSize);
            switch (orientation) {

                case ExifInterface.ORIENTATION_ROTATE_90:
                    bmp = rotateImage(bmp, 90);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    bmp = rotateImage(bmp, 180);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    bmp = rotateImage(bmp, 270);
                    break;

                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    break;
            }
            Traitement_fichier.Write_file(nomImage, NomProjet, bmp, context);
            // Passing imageParent here ties the child record to the image it was taken from.
            Traitement_Xml.NouvImage(NomProjet, nomImage, imageParent, "SizeImg", "NON", context);

            bitmapCanvas = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
            ourNewCanvas = new Canvas(bitmapCanvas);
            ourNewCanvas.drawBitmap(bmp, 0, 0, null);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Once the child image is shown, buttonRetour becomes usable and its background fully
            // opaque.
            buttonRetour.setEnabled(true);
            buttonRetour.getBackground().setAlpha(255);
            mViewImage.setImageBitmap(bitmapCanvas);
            mViewImage.resetZoom();
            // The in-memory pin list is emptied once the child image is on screen.
            listePunaise.clear();
            updateVersion(context);
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                try {
                    mProgressDialog.dismiss();
                } catch (IllegalArgumentException e) {

                }
            }
            unlockScreenOrientation(context);
            trackerAnalitique("Action","TakePickSecond");
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }

    /**
     * Picks a picture by content uri as a child of the image on screen; it combines the cloud-copy
     * and resize steps of PickPicturePrincAsync with the pin and link steps of TackPictureAsync.
     */
    public static class PickPictureAsync extends AsyncTask<Void, Integer, Void> {
        final Intent data;
        Uri uri = null;
        Context context;

        public PickPictureAsync(Uri uri, Intent data, Context context) {
            this.data = data;
            this.uri = uri;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog = ProgressDialog.show(context, context.getString(R.string.attendreSVP),
                    context.getString(R.string.opeEnCours), true);
            lockScreenOrientation(context);
        }

        @Override
        protected Void doInBackground(Void... params) {

            int orientation;
            orientation = BitmapResize.getOrientation(context, uri);
            // The parent's size is read before bmp is overwritten by the decode, and is used later
            // for the new pin.
            int parentHeight = bmp.getHeight();
            int parentWidth = bmp.getWidth();
            if (orientation == -1) { // essaye de récuperer une image depuis le cloud
                // copier l'image

                Traitement_fichier.savefileFromCloudToCache(uri, context.getExternalCacheDir() + "/tempFile");

                File tempFile = new File(context.getExternalCacheDir(), "/tempFile");
                // récuperer l'orientation
                ExifInterface exifInterface = null;
                try {
                    exifInterface = new ExifInterface(tempFile.toString());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The EXIF code is turned into degrees, as the switch below reads them. If EXIF
                // could not be opened, the orientation falls back to 0, which reaches default and
                // applies no rotation.
                orientation = exifInterface != null ? BitmapResize.degreesFromExif(exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED)) : 0;
                // redimension bmp
                bmp = BitmapResize.decodeSampledBitmapFromFile(tempFile, MaxImageSize, MaxImageSize);
            } else {
                // redimension bmp
                bmp = BitmapResize.decodeSampledBitmapFromUri(context, uri, MaxImageSize, MaxImageSize);
            }

            // Without a decoded picture no pin, name or file is created, and nomImage still names
            // the parent.
            if (bmp != null) {
            if (bmp.getHeight() > MaxImageSize || bmp.getWidth() > MaxImageSize) {
                Matrix matrix = new Matrix();
                RectF src = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());
                RectF dest = new RectF(0, 0, MaxImageSize, MaxImageSize);
                matrix.setRectToRect(src, dest, Matrix.ScaleToFit.CENTER);
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            }

            // orientation en degrés
            switch (orientation) {

                case 90:
                    bmp = rotateImage(bmp, 90);
                    break;

                case 180:
                    bmp = rotateImage(bmp, 180);
                    break;

                case 270:
                    bmp = rotateImage(bmp, 270);
                    break;

                default:
                    break;
            }

                // The pin is created with the parent's size saved at the start, because bmp now
                // holds the picked child picture.
                newPunaisePhotSaveAffiche(context, parentWidth, parentHeight);
                imageParent = nomImage;
                Calendar c = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                nomImage = df.format(c.getTime());
                listePunaise.get(nbPunaise).set(5, nomImage);
                Traitement_Xml.saveLinkPunaise(NomProjet, nomImage, nomPunaise, context);

                Traitement_fichier.Write_file(nomImage, NomProjet, bmp, context);
                Traitement_Xml.NouvImage(NomProjet, nomImage, imageParent, "SizeImg", "NON", context);

                // si l'image selectionnée est un gif, recharger l'image enregistrée
                ContentResolver cR = context.getContentResolver();
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String type = mime.getExtensionFromMimeType(cR.getType(uri));

                if (type != null) {
                    if (type.equals("gif")) {
                        bmp = Traitement_fichier.getbmp(nomImage, NomProjet, MaxImageSize, context);
                    }
                }

                bitmapCanvas = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
                ourNewCanvas = new Canvas(bitmapCanvas);
                ourNewCanvas.drawBitmap(bmp, 0, 0, null);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                try {
                    mProgressDialog.dismiss();
                } catch (IllegalArgumentException e) {

                }
            }
            // A failed pick shows a toast but the remaining steps still run; bitmapCanvas was not
            // reassigned, so the view gets the canvas it already had.
            if (bmp == null) {
                Toast.makeText(context, context.getString(R.string.Image_non_trouve), Toast.LENGTH_LONG).show();
            }

            buttonRetour.setEnabled(true);
            buttonRetour.getBackground().setAlpha(255);
            mViewImage.setImageBitmap(bitmapCanvas);
            listePunaise.clear();
            mViewImage.resetZoom();
            updateVersion(context);
            unlockScreenOrientation(context);
            trackerAnalitique("Action","PicPickSecond");
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }
    /**
     * TakeOrPick selects the source: GALERIE_CHANGE_PHOTO decodes from uri and CAMERA_CHANGE_PHOTO
     * decodes from the camera file imageCamera. No new XML entry is made, and the file is
     * rewritten under the current nomImage and NomProjet. Any other value writes the existing bmp
     * back unchanged.
     */
    public static class ChangePictureAsync extends AsyncTask<Void, Integer, Void> {
        final Intent data;
        final int TakeOrPick;
        Uri uri = null;
        Context context;

        public ChangePictureAsync(Uri uri, Intent data, int TakeOrPick, Context context) {
            this.data = data;
            this.TakeOrPick = TakeOrPick;
            this.uri = uri;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog = ProgressDialog.show(context, context.getString(R.string.attendreSVP),
                    context.getString(R.string.opeEnCours), true);
            lockScreenOrientation(context);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Starts at 0 so that a failed EXIF read in either branch reaches the switch default
            // with no rotation; afterwards the gallery branch holds degrees and the camera branch
            // a raw EXIF code.
            int orientation = 0;
            if (TakeOrPick == GALERIE_CHANGE_PHOTO) {
                // récuperer l'orientation
                orientation = BitmapResize.getOrientation(context, uri);

                // Same cloud-copy fallback as the picking tasks: -1 sends the uri through the
                // shared external cache file.
                if (orientation == -1) { // essaye de récuperer une image depuis le cloud

                    Traitement_fichier.savefileFromCloudToCache(uri, context.getExternalCacheDir() + "/tempFile");

                    File tempFile = new File(context.getExternalCacheDir(), "/tempFile");
                    // récuperer l'orientation
                    ExifInterface exifInterface = null;
                    try {
                        exifInterface = new ExifInterface(tempFile.toString());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The EXIF code is turned into degrees, as the switch below reads them. If EXIF
                    // could not be opened, orientation 0 falls to default and leaves the image
                    // unrotated.
                    if (exifInterface != null) {
                        orientation = BitmapResize.degreesFromExif(exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_UNDEFINED));
                    } else {
                        orientation = 0;
                    }
                    // redimension bmp
                    bmp = BitmapResize.decodeSampledBitmapFromFile(tempFile, MaxImageSize, MaxImageSize);
                } else {
                    // redimension bmp
                    bmp = BitmapResize.decodeSampledBitmapFromUri(context, uri, MaxImageSize, MaxImageSize);
                }

                if (bmp != null) {

                    // Same square bound as in the picking tasks; with MaxImageSize 800, a
                    // 1000x2000 decode scales by 0.4 to 400x800.
                    if (bmp.getHeight() > MaxImageSize || bmp.getWidth() > MaxImageSize) {
                        Matrix matrix = new Matrix();
                        RectF src = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());
                        RectF dest = new RectF(0, 0, MaxImageSize, MaxImageSize);
                        matrix.setRectToRect(src, dest, Matrix.ScaleToFit.CENTER);
                        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
                                matrix, true);
                    }

                    // orientation en degrés
                    switch (orientation) {

                        case 90:
                            bmp = rotateImage(bmp, 90);
                            break;

                        case 180:
                            bmp = rotateImage(bmp, 180);
                            break;

                        case 270:
                            bmp = rotateImage(bmp, 270);
                            break;

                        default:
                            break;
                    }
                    // si l'image selectionnée est un gif, recharger l'image enregistrée
                    ContentResolver cR = context.getContentResolver();
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    String type = mime.getExtensionFromMimeType(cR.getType(uri));
                    if (type != null) {
                        if (type.equals(".gif")) {
                            bmp = Traitement_fichier.getbmp(nomImage, NomProjet, MaxImageSize, context);
                        }
                    }
                }
            }

            // The camera branch reads raw EXIF codes from imageCamera, not degrees, and relies on
            // the sampled decode alone for its size.
            if (TakeOrPick == CAMERA_CHANGE_PHOTO) {
                ExifInterface exifInterface = null;
                try {
                    exifInterface = new ExifInterface(imageCamera.toString());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // When EXIF cannot be opened, orientation keeps its starting 0, which equals
                // ORIENTATION_UNDEFINED and falls to default.
                if (exifInterface != null) {
                    orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_UNDEFINED);
                }
                // redimension bmp
                bmp = BitmapResize.decodeSampledBitmapFromFile(imageCamera, MaxImageSize, MaxImageSize);
                switch (orientation) {

                    case ExifInterface.ORIENTATION_ROTATE_90:
                        bmp = rotateImage(bmp, 90);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        bmp = rotateImage(bmp, 180);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        bmp = rotateImage(bmp, 270);
                        break;

                    case ExifInterface.ORIENTATION_NORMAL:
                    default:
                        break;
                }
            }
            // This overwrites the existing image file in place under its current name, only with
            // a decoded picture, so a failed pick or photo keeps the old file.
            if (bmp != null) {
                Traitement_fichier.Write_file(nomImage, NomProjet, bmp, context);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A null bitmap gets the not-found toast and skips the success toast below; the
            // button, zoom, version and redraw steps run either way.
            if (bmp == null) {
                Toast.makeText(context, context.getString(R.string.Image_non_trouve), Toast.LENGTH_LONG).show();
            }

            buttonRetour.setEnabled(true);
            buttonRetour.getBackground().setAlpha(255);
            mViewImage.resetZoom();
            updateVersion(context);
            // The view is refreshed through redrawImg rather than by setting bitmapCanvas, which
            // this task does not rebuild.
            redrawImg(true, context);
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                try {
                    mProgressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                }
            }
            // The confirmation toast follows only a picture that was changed.
            if (bmp != null) {
                Toast.makeText(context, context.getString(R.string.PictureChanged), Toast.LENGTH_SHORT).show();
            }
            unlockScreenOrientation(context);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }

    /**
     * Builds the PDF of a project off the main thread, then opens it with a PDF viewer if one is
     * installed.
     */
    public static class GenPDFAsync extends AsyncTask<Void, Integer, Void> {
        /**
         * This field and MaxImageSize below hide the outer fields of the same names used by the
         * other tasks, so the PDF uses the project and size given to the constructor;
         * NomProjetUtilisateur, which names the output file, still comes from the shared static
         * state.
         */
        private final String NomProjet;
        Context context;
        /**
         * The 800 default is always replaced, since the only constructor assigns this field.
         */
        int MaxImageSize = 800;

        public GenPDFAsync(String NomProjet, Context context, int MaxImageSize) {
            this.NomProjet = NomProjet;
            this.context = context;
            this.MaxImageSize = MaxImageSize;
        }

        @Override
        protected void onPreExecute() {
            lockScreenOrientation(context);
            mProgressDialog = ProgressDialog.show(context, context.getString(R.string.attendreSVP),
                    context.getString(R.string.opeEnCours), true);
            lockScreenOrientation(context);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // PDFBox for Android needs its resources loaded with a context before any document
            // work, so init runs before GenPDFProj.
            PDFBoxResourceLoader.init(context);
            // chargement des éléments pour la fonction GenPDFProj
            GenPdfFile.GenPDFProj(NomProjet, NomProjetUtilisateur, ExternalFileDIrAbsPath,
                    context, MaxImageSize);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                try {
                    mProgressDialog.dismiss();
                } catch (IllegalArgumentException e) {

                }
            }
            unlockScreenOrientation(context);

            // The viewer is pointed at a fixed folder on external storage with
            // NomProjetUtilisateur plus ".pdf" as the file name, so it finds the new PDF only if
            // GenPdfFile wrote it there under that name.
            File fichRecu = new File(Environment.getExternalStorageDirectory().toString() +
                    "/DescriPix" + "/" + NomProjetUtilisateur + ".pdf");

            PackageManager packageManager = context.getPackageManager();
            Intent testIntent = new Intent(Intent.ACTION_VIEW);
            // getUriForFile turns the file into a content uri under the given authority; it throws
            // IllegalArgumentException if the file lies outside the paths configured for that
            // provider.
            testIntent.setDataAndType(FileProvider.getUriForFile(context,
                    "com.descripix.app.provider", fichRecu), "application/pdf");

            // Asks which activities can view a PDF before starting one, so a device without a
            // viewer gets the savePdf toast instead of an ActivityNotFoundException.
            List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            trackerAnalitique("Action","PDF");
            if (list.size() > 0) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(FileProvider.getUriForFile(context,
                        "com.descripix.app.provider", fichRecu), "application/pdf");
                // setFlags replaces all flags, so the read grant must be added after it; the grant
                // lets the viewer open the content uri, and NO_HISTORY keeps the viewer out of the
                // back stack once the user leaves it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);

            } else {
                Toast.makeText(context, context.getString(R.string.savePdf),
                        Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }

}
