/*
 * Robolectric tests that drive ModifyActivity as a user would and then check its static state, the
 * project's XML on disk and the drawn bitmap. Before each test, demarre clears shared caches and
 * static popups, makes AsyncTask background work run inline and builds a resumed activity. The
 * helpers turn photo pixels into screen touches, find the newest open dialog holding a given view
 * and hand back camera, gallery or dictation results. After every action they call idle, because
 * results posted to the main looper only run then. The tests share the activity's static fields,
 * so they read state through ModifyActivity rather than through the instance.
 */
package com.dallaria.sans.vin.DESCRIPIX.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dallaria.sans.vin.DESCRIPIX.Fonction_DataBase;
import com.dallaria.sans.vin.DESCRIPIX.FilesManagement.Traitement_Xml;
import com.dallaria.sans.vin.DESCRIPIX.GestionPunaise.GestionPunaise;
import com.dallaria.sans.vin.DESCRIPIX.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The main screen's jobs, run as a user does them: menus, dialogs, taps and drags on the photo,
 * and the camera's or gallery's answers handed back with photos written here. Most start from
 * the example project of the menu: a principal photo with a txt, link, img, arrow and fixed text
 * pin, and a child photo linked from the img pin.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ModifyActivityTest {

    /**
     * Kept so that a test can recreate the activity; after recreate, activity must be read again
     * through controller.get().
     */
    private ActivityController<ModifyActivity> controller;
    private ModifyActivity activity;

    /**
     * Also called directly inside a test to simulate a fresh start. The resets must come before
     * buildActivity, because setup() runs the activity through create, start and resume at once.
     */
    @Before
    public void demarre() throws Exception {
        // FileProvider keeps its roots from the first test; each test has other folders.
        Field racines = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static map, so reflection is needed and get(null) reads the static
        // value.
        racines.setAccessible(true);
        ((Map<?, ?>) racines.get(null)).clear();
        // Cleared so that lignePopup and popup checks can only see a popup opened by this run.
        Fonction_DataBase.popupPunaise = null;
        Fonction_DataBase.popup = null;
        // The app's AsyncTasks run their background part at once; their results wait for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Lets code that checks the external storage state find it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = Robolectric.buildActivity(ModifyActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Runs every task queued on the paused main looper, such as AsyncTask results and posted
     * dialog work. Without it, asserts would see the state from before the action.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** The last dialog shown and still open that holds a view. */
    private static Dialog dialogAvec(int id) {
        // getShownDialogs also keeps dialogs that have been dismissed, so only showing ones count.
        // Scanning from the end returns the most recent match.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(id) != null) {
                return dialogs.get(i);
            }
        }
        // A missing dialog fails the test here rather than with a NullPointerException later.
        throw new AssertionError("no dialog");
    }

    /** Types a text in the open text dialog and confirms it. */
    private static void saisir(String texte) {
        // The text dialog must still be open. When a test calls saisir twice in a row, the first
        // confirm (an empty name) therefore has to leave it showing.
        Dialog dialog = dialogAvec(R.id.Edittext);
        ((EditText) dialog.findViewById(R.id.Edittext)).setText(texte);
        dialog.findViewById(R.id.button3).performClick();
        idle();
    }

    /** Picks an entry of the open list dialog: 0 camera, 1 gallery. */
    private static void choisir(int entree) {
        // The list is found by the framework id for an AlertDialog's item list. The click passes a
        // null view with the same value for position and id.
        ListView liste = ((AlertDialog) dialogAvec(R.id.select_dialog_listview)).getListView();
        liste.performItemClick(null, entree, entree);
        idle();
    }

    private static void ecrirePhoto(File fichier, int largeur, int hauteur, int couleur) throws IOException {
        // A solid colour lets tests find the photo again by its pixels. JPEG is lossy, so those
        // checks use thresholds, not exact equality.
        Bitmap photo = Bitmap.createBitmap(largeur, hauteur, Bitmap.Config.ARGB_8888);
        photo.eraseColor(couleur);
        // The camera's output file may sit in a folder that does not exist yet.
        fichier.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(fichier)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Tags a photo as one taken turned by 90 degrees, as a camera does. */
    private static void tourner90(File fichier) throws IOException {
        ExifInterface exif = new ExifInterface(fichier.getPath());
        // saveAttributes rewrites the file in place. The app is then expected to show the photo
        // with its width and height swapped, for example 500 x 300 shown as 300 x 500.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
    }

    /** Hands the activity the answer of the camera or gallery it started last. */
    private void repondre(Intent reponse) {
        // getNextStartedActivity removes the started intent, so each call answers one request. The
        // camera case passes null data because the photo is already written to the EXTRA_OUTPUT
        // file.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, reponse);
        idle();
    }

    /** A touch at a pixel of the shown photo. */
    private static void toucher(int action, float x, float y) {
        // The shown drawable may have a different size from bmp, so pixels are scaled first. The
        // image matrix then maps drawable coordinates to view coordinates, including fit and zoom.
        // For example, with an intrinsic width of 800 for a 400-pixel bmp, the pixel (190, 175)
        // becomes (380, 350) before the matrix.
        float echelle = (float) ModifyActivity.mViewImage.getDrawable().getIntrinsicWidth() / ModifyActivity.bmp.getWidth();
        float[] point = {x * echelle, y * echelle};
        ModifyActivity.mViewImage.getImageMatrix().mapPoints(point);
        // Down time, event time and meta state are all zero; only the action and position matter
        // here.
        ModifyActivity.mViewImage.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, point[0], point[1], 0));
        idle();
    }

    private static void taper(float x, float y) {
        toucher(MotionEvent.ACTION_DOWN, x, y);
        toucher(MotionEvent.ACTION_UP, x, y);
    }

    /** A tap on a corner pin (txt, link, img), whose zone lies beside its anchor. */
    private static void taperPunaise(int index) {
        // Pin rows hold x at index 2, y at index 3 and the direction at index 6.
        ArrayList punaise = ModifyActivity.listePunaise.get(index);
        int demi = GestionPunaise.GetPunaiseWidth() / 2;
        String sens = punaise.get(6).toString();
        int x = Integer.parseInt(punaise.get(2).toString());
        int y = Integer.parseInt(punaise.get(3).toString());
        // For a two-letter direction, the tap moves half a pin width toward the zone. A final G
        // moves it right, otherwise left, and a leading H moves it down, otherwise up. For
        // example, "HG" at (100, 50) with a width of 40 taps (120, 70). Other directions, such as
        // "NA", tap the anchor itself.
        if (sens.length() == 2) {
            x += sens.endsWith("G") ? demi : -demi;
            y += sens.startsWith("H") ? demi : -demi;
        }
        taper(x, y);
    }

    private static int indexDuType(String type) {
        // Returns the first pin of that type, matched on index 1.
        for (int i = 0; i < ModifyActivity.listePunaise.size(); i++) {
            if (ModifyActivity.listePunaise.get(i).get(1).equals(type)) {
                return i;
            }
        }
        throw new AssertionError("no pin " + type);
    }

    private static View lignePopup(int id) {
        // Throws a NullPointerException if no pin popup has opened since demarre cleared it.
        return Fonction_DataBase.popupPunaise.getContentView().findViewById(id);
    }

    private static String xmlProjet() throws IOException {
        File xml = new File(ModifyActivity.ExternalFileDIrAbsPath + ModifyActivity.NomProjet + "/descripix_file.xml");
        return new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
    }

    /** Whether the drawn photo differs from the photo near a pixel. */
    private static boolean dessineAutour(int x, int y) {
        // Compares a window of up to 30 x 30 pixels, [x-15, x+15), clipped to the photo. For x = 5
        // that is columns 0 to 19. Any difference between the drawn canvas and the plain photo
        // means something was painted there.
        for (int i = Math.max(0, x - 15); i < Math.min(ModifyActivity.bmp.getWidth(), x + 15); i++) {
            for (int j = Math.max(0, y - 15); j < Math.min(ModifyActivity.bmp.getHeight(), y + 15); j++) {
                if (ModifyActivity.bitmapCanvas.getPixel(i, j) != ModifyActivity.bmp.getPixel(i, j)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String titre(Activity activity) {
        // String.valueOf turns a null title into "null" instead of throwing.
        return String.valueOf(((ModifyActivity) activity).getSupportActionBar().getTitle());
    }

    private void exemple() {
        menu(R.id.ProjetExemple);
    }

    private void editer() {
        // The activity may refuse the change and leave the switch off, which one of the tests
        // checks.
        ModifyActivity.Switch_edit.setChecked(true);
    }

    @Test
    public void nouveauProjetCameraEtNomRefuse() throws IOException {
        // An empty name must bring the empty-field alert, and the name dialog then stays open for
        // the second entry.
        menu(R.id.NouvProjet);
        saisir("");
        assertEquals(activity.getString(R.string.champVide), textAlerte());
        saisir("Garden");
        choisir(0);
        // peek leaves the intent in place so that repondre can still answer it.
        Intent camera = shadowOf(activity).peekNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A content URI means the output went through FileProvider, which is why demarre clears
        // its cache.
        assertEquals("content", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
        // The photo is written at the path the activity chose, before answering, as a real camera
        // would do.
        ecrirePhoto(ModifyActivity.imageCamera, 400, 300, Color.GREEN);
        repondre(null);

        File dossier = new File(ModifyActivity.ExternalFileDIrAbsPath + ModifyActivity.NomProjet);
        assertTrue(new File(dossier, "descripix_file.xml").exists());
        assertTrue(new File(dossier, ModifyActivity.nomImage + ".jpg").exists());
        assertEquals("Garden", titre(activity));
        // The canvas keeps the photo's full 400-pixel width.
        assertEquals(400, ModifyActivity.bitmapCanvas.getWidth());

        // The name is now used: a second project of that name is refused.
        menu(R.id.NouvProjet);
        saisir("Garden");
        assertEquals(activity.getString(R.string.Projet_Existe), textAlerte());
    }

    private static String textAlerte() {
        // Reads the message view of the newest dialog, which is where an AlertDialog shows its
        // text.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    @Test
    public void nouveauProjetGalerie() throws IOException {
        File photo = new File(activity.getCacheDir(), "picked.jpg");
        // Stored 500 x 300 with its EXIF tag turned: shown 300 x 500.
        ecrirePhoto(photo, 500, 300, Color.YELLOW);
        tourner90(photo);
        menu(R.id.NouvProjet);
        saisir("Kitchen");
        choisir(1);
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).peekNextStartedActivity().getAction());
        repondre(new Intent().setData(Uri.fromFile(photo)));

        assertTrue(new File(ModifyActivity.ExternalFileDIrAbsPath + ModifyActivity.NomProjet + "/" + ModifyActivity.nomImage + ".jpg").exists());
        assertTrue(xmlProjet().contains("Kitchen"));
        assertEquals("Kitchen", titre(activity));
        assertEquals(300, ModifyActivity.bitmapCanvas.getWidth());
        // (150, 250) is the centre of the 300 x 500 shown photo. Yellow means high red and green
        // and low blue, with slack for JPEG loss.
        int pixel = ModifyActivity.bitmapCanvas.getPixel(150, 250);
        assertTrue(Color.red(pixel) > 230 && Color.green(pixel) > 230 && Color.blue(pixel) < 30);
        // The photo is fitted to the view and centred.
        android.graphics.RectF cadre = new android.graphics.RectF(ModifyActivity.mViewImage.getDrawable().getBounds());
        // The drawable's bounds are mapped through the image matrix to where the photo is drawn in
        // the view.
        ModifyActivity.mViewImage.getImageMatrix().mapRect(cadre);
        int largeur = ModifyActivity.mViewImage.getWidth(), hauteur = ModifyActivity.mViewImage.getHeight();
        // A fit means one side fills the view to within a pixel.
        assertTrue(Math.abs(cadre.width() - largeur) < 1 || Math.abs(cadre.height() - hauteur) < 1);
        // Centred means equal margins, so left + right equals the view width. For example, a view
        // 360 wide with a 216-wide frame gives 72 + 288 = 360.
        assertEquals(largeur, cadre.left + cadre.right, 1);
        assertEquals(hauteur, cadre.top + cadre.bottom, 1);

        // Neither a picked file that cannot be read (the last pick's copy is not used) nor one
        // that is no image makes a project.
        String projet = ModifyActivity.NomProjet;
        menu(R.id.NouvProjet);
        saisir("Attic");
        choisir(1);
        repondre(new Intent().setData(Uri.fromFile(new File(activity.getCacheDir(), "gone.jpg"))));
        assertEquals(activity.getString(R.string.Image_non_trouve), textAlerte());
        assertEquals(projet, ModifyActivity.NomProjet);
        File texte = new File(activity.getCacheDir(), "notes.jpg");
        Files.write(texte.toPath(), "no image".getBytes(StandardCharsets.UTF_8));
        menu(R.id.NouvProjet);
        saisir("Cellar");
        choisir(1);
        repondre(new Intent().setData(Uri.fromFile(texte)));
        assertEquals(activity.getString(R.string.Image_non_trouve), textAlerte());
        assertEquals(projet, ModifyActivity.NomProjet);
        // Only the Kitchen project folder exists, so neither failed pick left a folder behind.
        assertEquals(1, new File(ModifyActivity.ExternalFileDIrAbsPath).listFiles().length);
    }

    @Test
    public void exempleInstalleEtOuvertDepuisLaGrille() throws Exception {
        exemple();
        String nomExemple = activity.getString(R.string.NomProjetExemple);
        assertEquals(nomExemple, titre(activity));
        // The example's principal photo carries five pins.
        assertEquals(5, ModifyActivity.listePunaise.size());

        // A new start, then the project opened from the grid.
        activity.finish();
        demarre();
        // At a fresh start there is no photo to go back to.
        assertFalse(ModifyActivity.buttonRetour.isEnabled());
        menu(R.id.OuvrirProjet);
        ((android.widget.GridView) ShadowDialog.getLatestDialog().findViewById(R.id.grid)).performItemClick(null, 0, 0);
        idle();
        assertEquals(nomExemple, titre(activity));
        // The subtitle shows the project checksum read from its files.
        assertEquals(Traitement_Xml.getCheckSum(ModifyActivity.NomProjet, ModifyActivity.ExternalFileDIrAbsPath),
                String.valueOf(activity.getSupportActionBar().getSubtitle()));
        // Each pin must be painted within 15 pixels of its anchor; the pin type is the failure
        // message.
        for (ArrayList punaise : ModifyActivity.listePunaise) {
            assertTrue(punaise.get(1).toString(), dessineAutour(Integer.parseInt(punaise.get(2).toString()), Integer.parseInt(punaise.get(3).toString())));
        }
        // The grid's new-project button asks the new project's name.
        menu(R.id.OuvrirProjet);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonNewProjGrid).performClick();
        // The new-project button of the grid opens the name dialog with an empty field.
        assertEquals("", ((EditText) dialogAvec(R.id.Edittext).findViewById(R.id.Edittext)).getText().toString());
    }

    @Test
    public void grilleSansProjet() {
        menu(R.id.OuvrirProjet);
        // No project exists yet, so only a toast appears.
        assertEquals(activity.getString(R.string.Projet_non_Trouve), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoEnfantPuisRetour() {
        exemple();
        String principale = ModifyActivity.nomImage;
        assertFalse(ModifyActivity.buttonRetour.isEnabled());
        // Outside edit mode a tap on the img pin shows its photo.
        taperPunaise(indexDuType("img"));
        // The img pin of the example opens the child photo, which the tests expect to be 360
        // pixels wide.
        assertEquals("20200101_120100", ModifyActivity.nomImage);
        assertEquals(360, ModifyActivity.bmp.getWidth());
        assertTrue(ModifyActivity.buttonRetour.isEnabled());

        // Going back returns to the principal photo and disables the button again, since there is
        // nothing further back.
        ModifyActivity.buttonRetour.performClick();
        assertEquals(principale, ModifyActivity.nomImage);
        assertFalse(ModifyActivity.buttonRetour.isEnabled());
    }

    @Test
    public void editionRefuseeSansPhotoOuEnLectureSeule() {
        editer();
        // With no photo loaded, turning edit mode on is refused.
        assertFalse(ModifyActivity.Switch_edit.isChecked());

        exemple();
        // MakeReadOnly takes the project's folder path, not its base path.
        Traitement_Xml.MakeReadOnly(ModifyActivity.NomProjet, ModifyActivity.ExternalFileDIrAbsPath + ModifyActivity.NomProjet);
        editer();
        assertFalse(ModifyActivity.Switch_edit.isChecked());
        assertEquals(activity.getString(R.string.ReadOnlyNotModify), textAlerte());
    }

    @Test
    public void editionGardeeApresRotation() throws InterruptedException {
        exemple();
        editer();
        // recreate destroys the old instance, so activity is read again and the looper is run
        // before the checks.
        controller.recreate();
        activity = controller.get();
        idle();
        assertTrue(ModifyActivity.Switch_edit.isChecked());
        assertEquals(activity.getString(R.string.NomProjetExemple), titre(activity));
        // Another project then opens with edit mode off. Projects are named by the second.
        Thread.sleep(1100);
        exemple();
        assertFalse(ModifyActivity.Switch_edit.isChecked());
    }

    @Test
    public void punaiseTexteAjouteePuisAffichee() throws IOException {
        exemple();
        editer();
        // An empty spot in edit mode opens the popup for a new pin.
        taper(190, 175);
        lignePopup(R.id.popupLigneTxt).performClick();
        saisir("");
        assertEquals(activity.getString(R.string.champVide), textAlerte());
        saisir("Water meter");

        String xml = xmlProjet();
        assertTrue(xml.contains("<Text>Water meter</Text>"));
        assertTrue(xml.contains("<numeroPunaise>6</numeroPunaise>") && xml.contains("<numeroPunaise>7</numeroPunaise>"));
        // The new pin is painted around the tapped pixel.
        assertTrue(dessineAutour(190, 175));

        ModifyActivity.Switch_edit.setChecked(false);
        // The new pin is last in the list. Outside edit mode, tapping it shows its text in the
        // plain popup.
        taperPunaise(ModifyActivity.listePunaise.size() - 1);
        assertEquals("Water meter", ((TextView) Fonction_DataBase.popup.getContentView()).getText().toString());
    }

    @Test
    public void dicteeDansLeTexte() {
        exemple();
        editer();
        taper(190, 175);
        lignePopup(R.id.popupLigneLink).performClick();
        // The link entry opens a text dialog that has a dictation button.
        dialogAvec(R.id.btnSpeak).findViewById(R.id.btnSpeak).performClick();
        Intent dictee = shadowOf(activity).peekNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, dictee.getAction());
        ArrayList<String> resultats = new ArrayList<>();
        resultats.add("spoken words");
        // The recognizer's first result is expected to land in the pin text field.
        repondre(new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, resultats));
        assertEquals("spoken words", ModifyActivity.inputTextPunaise.getText().toString());
    }

    /** A two-finger gesture from one span to another, on the view. */
    private static void pincer(float ecartDebut, float ecartFin) {
        // Both fingers sit on a horizontal line through the view centre, at equal distances on
        // either side.
        float cx = ModifyActivity.mViewImage.getWidth() / 2f;
        float cy = ModifyActivity.mViewImage.getHeight() / 2f;
        // The pointer index is shifted into the action so that the second finger, index 1, is the
        // one going down and up.
        int[] actions = {MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
        // For 400 to 700 the spans are 400, 550, 700 and 700, and the two moves pass through the
        // middle span.
        float[] ecarts = {ecartDebut, (ecartDebut + ecartFin) / 2, ecartFin, ecartFin};
        MotionEvent.PointerProperties[] doigts = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[2];
        // The first finger goes down alone at the starting span before the two-pointer events.
        ModifyActivity.mViewImage.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cx - ecartDebut / 2, cy, 0));
        for (int i = 0; i < actions.length; i++) {
            for (int d = 0; d < 2; d++) {
                doigts[d] = new MotionEvent.PointerProperties();
                doigts[d].id = d;
                doigts[d].toolType = MotionEvent.TOOL_TYPE_FINGER;
                points[d] = new MotionEvent.PointerCoords();
                points[d].x = cx + (d == 0 ? -ecarts[i] : ecarts[i]) / 2;
                points[d].y = cy;
                points[d].pressure = 1;
                points[d].size = 1;
            }
            // Event times step by 20 ms. The other arguments give two pointers, no meta or button
            // state, a precision of 1 and zero device, edge flags, source and flags.
            ModifyActivity.mViewImage.dispatchTouchEvent(MotionEvent.obtain(0, 20L * (i + 1), actions[i], 2, doigts, points, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        ModifyActivity.mViewImage.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, cx - ecartFin / 2, cy, 0));
        idle();
    }

    @Test
    public void zoomPuisTapSurUnePunaise() {
        exemple();
        pincer(400, 700);
        // The expected zoom is the last span over the middle one, 700 / 550 ≈ 1.27, not over the
        // starting 400.
        assertEquals(700f / 550f, ModifyActivity.mViewImage.getZoom(), 0.01f);
        // The arrow is still found under the finger.
        editer();
        taperPunaise(indexDuType("imgFleche"));
        // A rotate line in the popup means the tap hit the arrow pin.
        assertNotNull(lignePopup(R.id.popupLigneRotate));
        ModifyActivity.mViewImage.resetZoom();
        assertEquals(1f, ModifyActivity.mViewImage.getZoom(), 0f);
    }

    @Test
    public void punaiseLienOuvreLeLien() {
        exemple();
        taperPunaise(indexDuType("link"));
        Intent vue = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, vue.getAction());
        // The link pin of the example opens its URL with a view intent.
        assertEquals("https://www.wikipedia.org", vue.getDataString());
    }

    @Test
    public void punaisePhotoCreeSaPhotoEnfant() throws Exception {
        exemple();
        String parent = ModifyActivity.nomImage;
        editer();
        // An empty spot on the principal photo in edit mode, chosen for a new photo pin.
        taper(400, 200);
        lignePopup(R.id.popupLigneImg).performClick();
        choisir(0);
        ecrirePhoto(ModifyActivity.imageCamera, 200, 240, Color.RED);
        repondre(null);

        String enfant = ModifyActivity.nomImage;
        assertNotEquals(parent, enfant);
        // The new photo becomes the shown one and is kept at its width of 200.
        assertEquals(200, ModifyActivity.bmp.getWidth());
        assertEquals(parent, Traitement_Xml.getImageParent(enfant, ModifyActivity.NomProjet, ModifyActivity.ExternalFileDIrAbsPath));
        // The parent's XML now names the child photo as the pin's link.
        assertTrue(xmlProjet().contains("<linkPhoto>" + enfant + "</linkPhoto>"));
        assertTrue(ModifyActivity.buttonRetour.isEnabled());

        // A next-photo pin from the gallery, on the parent. Photos are named by the second.
        ModifyActivity.buttonRetour.performClick();
        Thread.sleep(1100);
        File photo = new File(activity.getCacheDir(), "next.jpg");
        ecrirePhoto(photo, 200, 240, Color.CYAN);
        tourner90(photo);
        taper(300, 220);
        lignePopup(R.id.popupLigneImgNext).performClick();
        choisir(1);
        repondre(new Intent().setData(Uri.fromFile(photo)));
        // The photo is stored 200 x 240 and tagged as turned, so it is shown 240 wide.
        assertEquals(240, ModifyActivity.bmp.getWidth());
        assertEquals(parent, Traitement_Xml.getImageParent(ModifyActivity.nomImage, ModifyActivity.NomProjet, ModifyActivity.ExternalFileDIrAbsPath));
        // The imgNext record must hold linkPhoto, the literal null text, the symbol and the NA
        // direction in that order. (?s) lets .* span line breaks.
        assertTrue(xmlProjet().matches("(?s).*<linkPhoto>" + ModifyActivity.nomImage + "</linkPhoto>\\s*<Text>null</Text>\\s*<Symbole>imgNext</Symbole>\\s*<sens>NA</sens>.*"));
    }

    @Test
    public void flecheTournee() throws IOException {
        exemple();
        editer();
        int fleche = indexDuType("imgFleche");
        taperPunaise(fleche);
        lignePopup(R.id.popupLigneRotate).performClick();
        // B is the direction button of the rotation popup; the new direction is stored at index 6
        // and in the XML.
        Fonction_DataBase.popupRotate.getContentView().findViewById(R.id.B).performClick();
        idle();
        assertEquals("B", ModifyActivity.listePunaise.get(fleche).get(6));
        assertTrue(xmlProjet().contains("<sens>B</sens>"));
        // Outside edit mode a tap on the arrow shows no message.
        ModifyActivity.Switch_edit.setChecked(false);
        taperPunaise(fleche);
        // No toast at all counts as no message.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void texteFixeDessine() throws IOException {
        exemple();
        editer();
        taper(380, 200);
        lignePopup(R.id.popupLigneTxtFix).performClick();
        saisir("Fuse box");
        ArrayList punaise = ModifyActivity.listePunaise.get(ModifyActivity.listePunaise.size() - 1);
        // A fixed text has no direction, and a positive value is expected at index 7.
        assertEquals("NA", punaise.get(6));
        assertTrue(Integer.parseInt(punaise.get(7).toString()) > 0);
        assertTrue(xmlProjet().contains("<Symbole>txtFix</Symbole>"));
        assertTrue(dessineAutour(380, 200));
    }

    @Test
    public void punaiseDeplacee() throws IOException {
        exemple();
        editer();
        int texte = indexDuType("txt");
        int demi = GestionPunaise.GetPunaiseWidth() / 2;
        int x = Integer.parseInt(ModifyActivity.listePunaise.get(texte).get(2).toString());
        int y = Integer.parseInt(ModifyActivity.listePunaise.get(texte).get(3).toString());
        // The press lands in the txt pin's zone, half a width right of and below its anchor.
        toucher(MotionEvent.ACTION_DOWN, x + demi, y + demi);
        toucher(MotionEvent.ACTION_MOVE, x + demi + 100, y + demi + 80);
        toucher(MotionEvent.ACTION_UP, x + demi + 100, y + demi + 80);

        // The anchor follows the finger by the same 100 pixels.
        assertEquals(x + 100, Integer.parseInt(ModifyActivity.listePunaise.get(texte).get(2).toString()));
        // Read back from the project, at the photo's size.
        ArrayList<ArrayList> relues = Traitement_Xml.lireImgXML(ModifyActivity.nomImage, ModifyActivity.NomProjet,
                ModifyActivity.bmp.getWidth(), ModifyActivity.bmp.getHeight(), activity, ModifyActivity.ExternalFileDIrAbsPath);
        ArrayList relue = relues.get(indexDuType("txt"));
        assertEquals(x + 100, Integer.parseInt(relue.get(2).toString()), 2);
        assertEquals(y + 80, Integer.parseInt(relue.get(3).toString()), 2);
    }

    @Test
    public void punaisesSupprimees() throws IOException {
        exemple();
        editer();
        taperPunaise(indexDuType("txt"));
        lignePopup(R.id.popupLignedelete).performClick();
        // button3 confirms the delete dialog, and the pin count drops from five to four.
        ModifyActivity.dialogDelete.findViewById(R.id.button3).performClick();
        idle();
        assertFalse(xmlProjet().contains("Welcome to the example project"));
        assertEquals(4, ModifyActivity.listePunaise.size());

        // A photo pin goes with the photo it opens.
        taperPunaise(indexDuType("img"));
        lignePopup(R.id.popupLignedelete).performClick();
        ModifyActivity.dialogDelete.findViewById(R.id.button3).performClick();
        idle();
        String xml = xmlProjet();
        assertFalse(xml.contains("<Symbole>img</Symbole>"));
        // Deleting the img pin also removes the child photo's record and its file, while the link
        // pin stays.
        assertFalse(xml.contains("<NomImg>20200101_120100</NomImg>"));
        assertTrue(xml.contains("<Symbole>link</Symbole>"));
        assertFalse(new File(ModifyActivity.ExternalFileDIrAbsPath + ModifyActivity.NomProjet + "/20200101_120100.jpg").exists());
    }

    @Test
    public void photoChangee() throws IOException {
        exemple();
        String image = ModifyActivity.nomImage;
        File photo = new File(activity.getCacheDir(), "other.jpg");
        ecrirePhoto(photo, 450, 600, Color.BLUE);
        tourner90(photo);
        menu(R.id.ChangerPhoto);
        choisir(1);
        repondre(new Intent().setData(Uri.fromFile(photo)));

        // The new photo, stored 450 x 600 and turned, is shown 600 wide under the same name and
        // with the same five pins.
        assertEquals(600, ModifyActivity.bmp.getWidth());
        assertEquals(image, ModifyActivity.nomImage);
        assertEquals(5, ModifyActivity.listePunaise.size());
        String fichier = ModifyActivity.ExternalFileDIrAbsPath + ModifyActivity.NomProjet + "/" + image + ".jpg";
        // BitmapFactory ignores the EXIF orientation. A 600-pixel width on disk therefore means
        // the file was written already turned.
        assertEquals(600, BitmapFactory.decodeFile(fichier).getWidth());

        // A picked file that is no image leaves the photo's file as it was.
        File texte = new File(activity.getCacheDir(), "notes.jpg");
        Files.write(texte.toPath(), "no image".getBytes(StandardCharsets.UTF_8));
        menu(R.id.ChangerPhoto);
        choisir(1);
        repondre(new Intent().setData(Uri.fromFile(texte)));
        // The failed pick leaves the saved file unchanged and only shows a toast.
        assertEquals(600, BitmapFactory.decodeFile(fichier).getWidth());
        assertEquals(activity.getString(R.string.Image_non_trouve), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void projetRenomme() throws IOException {
        exemple();
        menu(R.id.RenommerProjet);
        saisir("Workshop");
        assertEquals("Workshop", titre(activity));
        // The new name is stored in the project file as well as shown in the title.
        assertEquals("Workshop", Traitement_Xml.getName_Projet_utilisateur(ModifyActivity.NomProjet, ModifyActivity.ExternalFileDIrAbsPath));
    }

    @Test
    public void captureEcrite() {
        exemple();
        menu(R.id.ScreenShot);
        String toast = ShadowToast.getTextOfLatestToast();
        // The toast ends with the file path, taken from its first slash onward.
        String chemin = toast.substring(toast.indexOf('/'));
        assertTrue(chemin, new File(chemin).length() > 0);
    }

    @Test
    public void pdfEcrit() throws IOException {
        exemple();
        menu(R.id.GenPDF);
        // This matches where GenPDFProj saves: DescriPix under external storage, named after the
        // project's user name.
        File pdf = new File(android.os.Environment.getExternalStorageDirectory(), "DescriPix/" + activity.getString(R.string.NomProjetExemple) + ".pdf");
        byte[] contenu = Files.readAllBytes(pdf.toPath());
        // Every PDF file starts with the ASCII header %PDF.
        assertEquals("%PDF", new String(contenu, 0, 4, StandardCharsets.US_ASCII));
    }

    @Test
    public void tiroirEtAide() {
        ListView tiroir = activity.findViewById(R.id.left_drawer);
        // Drawer item 3 opens UpgradeActivity and item 2 a share chooser.
        tiroir.performItemClick(null, 3, 3);
        assertEquals(UpgradeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tiroir.performItemClick(null, 2, 2);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        menu(R.id.Help);
        assertEquals(activity.getString(R.string.HelpText), textAlerte());
        // Item 1 opens Import_Export and finishes the main screen.
        tiroir.performItemClick(null, 1, 1);
        assertEquals(Import_Export.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void retourDemandepuisQuitte() {
        // Back first asks for confirmation and does not finish the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog question = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.confirmQuit), ((TextView) question.findViewById(R.id.Viewtext)).getText().toString());
        assertFalse(activity.isFinishing());
        // button3 confirms, and the activity then finishes.
        question.findViewById(R.id.button3).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
