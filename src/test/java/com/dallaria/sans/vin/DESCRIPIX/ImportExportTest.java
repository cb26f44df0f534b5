/*
 * Drives the Import_Export screen, its FileChooser and UpgradeActivity under Robolectric by
 * clicking their real views, then reads back the dialogs, toasts, started intents and files on
 * emulated external storage. setUp mounts storage, makes AsyncTask work run on the calling thread
 * and empties FileProvider's static root cache, then records the external files folder that the
 * helpers and assertions resolve project folders against. The helpers build stored projects from
 * the bundled example .vsaf, start the screen, open the project grid and wait for it to fill, and
 * list zip entries. Each test follows the same order: prepare stored projects, start the activity,
 * tap a row, a grid cell or a dialog button, idle the main looper, then check the outcome.
 */
package com.dallaria.sans.vin.DESCRIPIX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.dallaria.sans.vin.DESCRIPIX.Activities.Import_Export;
import com.dallaria.sans.vin.DESCRIPIX.Activities.ModifyActivity;
import com.dallaria.sans.vin.DESCRIPIX.Activities.UpgradeActivity;
import com.dallaria.sans.vin.DESCRIPIX.FileBrowser.FileChooser;
import com.dallaria.sans.vin.DESCRIPIX.FilesManagement.Traitement_Xml;
import com.dallaria.sans.vin.DESCRIPIX.FilesManagement.Traitement_fichier;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The Import/Export screen's jobs, the file chooser and the upgrade screen,
 * each driven through the app's own views. Run alone with: mvn test -Dtest=ImportExportTest
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ImportExportTest {

    /**
     * Set in setUp before every test; the helpers use it as the Context for project creation,
     * strings and preferences.
     */
    private Application app;
    /**
     * Always ends with "/", so callers append a folder name directly, e.g. filesDir + "p1" for the
     * project stored in folder p1.
     */
    private String filesDir;

    @Before
    public void setUp() {
        // Environment.getExternalStorageState() then reports mounted to the screens under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask background work runs at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        // FileProvider caches its roots in a static map; each test has new storage folders.
        try {
            // The field is private and static, so reflection with setAccessible is the only way to
            // reach it; if the field cannot be found, setUp fails through the AssertionError below
            // instead of running with stale roots.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Every project folder, the project list read by lireListeProjet and the paths asserted in
        // the tests sit under this root.
        filesDir = app.getExternalFilesDir(null).getAbsolutePath() + "/";
    }

    // ---- helpers ----

    private static void idle() {
        // Runs every task queued on the paused main looper, so clicks, dialog shows and delivered
        // results take effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's example project (two photos) stored in folder under the given user name. */
    private void sampleProject(String folder, String userName) {
        // The next call reads sample_project.vsaf from the external cache folder, and this copy is
        // what puts it there, so the order matters.
        Traitement_Xml.CopieProjetExemple(app);
        // The arguments are the example archive, the folder name, the user name shown in the grid,
        // and the root the folder is created under.
        Traitement_fichier.unzipExempleProj(app.getExternalCacheDir() + "/sample_project.vsaf", folder, userName, filesDir);
    }

    private static Import_Export start() {
        // setup() runs create, start, resume and visible, so the action rows can be found and
        // clicked straight away.
        Import_Export a = Robolectric.buildActivity(Import_Export.class).setup().get();
        idle();
        return a;
    }

    /** Taps an action row and returns the grid dialog once it holds count projects. */
    private static AdapterView<?> openGrid(Activity a, int row, int count) throws InterruptedException {
        // The row's click shows a dialog holding the project grid, which is taken from the latest
        // dialog below.
        a.findViewById(row).performClick();
        idle();
        AdapterView<?> grid = ShadowDialog.getLatestDialog().findViewById(R.id.grid);
        // Thumbnails after the first come from a plain background thread.
        for (int i = 0; i < 500 && grid.getAdapter().getCount() < count; i++) {
            Thread.sleep(10);
        }
        // Applies any work the background thread posted to the main looper before the count is
        // checked.
        idle();
        assertEquals(count, grid.getAdapter().getCount());
        return grid;
    }

    /**
     * Each adapter item is cast to String, and the tests compare these strings with the projects'
     * user names.
     */
    private static List<String> names(AdapterView<?> grid) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            list.add((String) grid.getAdapter().getItem(i));
        }
        return list;
    }

    /** Taps the grid cell of the project shown as name. */
    private static void tap(AdapterView<?> grid, String name) {
        // indexOf returns the first match, or -1 when the name is absent, which fails the
        // assertion with the name as its message.
        int position = names(grid).indexOf(name);
        assertTrue(name, position >= 0);
        // The view is null and the row id is set to the position, so only the position identifies
        // the tapped cell.
        grid.performItemClick(null, position, position);
        idle();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    private static Set<String> zipEntries(InputStream zip) throws Exception {
        Set<String> entries = new HashSet<>();
        try (ZipInputStream in = new ZipInputStream(zip)) {
            // Reads entries until getNextEntry returns null; only the names are kept, and repeated
            // names collapse into one set element.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.add(e.getName());
            }
        }
        return entries;
    }

    /** The folder of the stored project shown as userName (fails if there is none). */
    private String folderOf(String userName) {
        // Each row is read with index 0 as the folder name and index 1 as the user name; the first
        // row whose user name matches wins.
        for (ArrayList<String> p : Traitement_fichier.lireListeProjet(filesDir)) {
            if (p.get(1).equals(userName)) {
                return filesDir + p.get(0) + "/";
            }
        }
        throw new AssertionError("no project " + userName);
    }

    /** Imports the example .vsaf through the file chooser's request and answer. */
    private void importSample(Import_Export a) {
        // Puts the example archive in the external cache folder so the answer below points at a
        // file that exists.
        Traitement_Xml.CopieProjetExemple(app);
        a.findViewById(R.id.popupLigneImport).performClick();
        // Pops the intent the click started; Robolectric does not launch FileChooser, so its reply
        // is built by hand.
        Intent request = shadowOf(a).getNextStartedActivity();
        assertEquals(FileChooser.class.getName(), request.getComponent().getClassName());
        // The answer has the same shape fileChooserReturnsPathAndName checks for: the folder
        // without a trailing slash in GetPath and the bare file name in GetFileName.
        Intent answer = new Intent()
                .putExtra("GetPath", app.getExternalCacheDir().getAbsolutePath())
                .putExtra("GetFileName", "sample_project.vsaf");
        // Delivers the answer to the activity's onActivityResult, paired with the request that was
        // started.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, answer);
        idle();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    // ---- import ----

    @Test
    public void importNewNameAppearsInGrid() throws Exception {
        // The stored name House differs from the imported Example, so no rename or replace dialog
        // appears and the grid ends with two projects.
        sampleProject("p1", "House");
        Import_Export a = start();
        importSample(a);

        assertEquals(string(R.string.Projet_importer), ShadowToast.getTextOfLatestToast());
        AdapterView<?> grid = openGrid(a, R.id.popupLigneExport, 2);
        assertTrue(names(grid).containsAll(List.of("House", "Example")));
    }

    @Test
    public void importUsedNameRename() throws Exception {
        // A project in folder old with the user name Example, so importing the example collides
        // with it by name.
        Traitement_Xml.NouvProjet("old", "Example", app);
        Import_Export a = start();
        importSample(a);

        // Rename or replace is offered; rename asks for a new name.
        Dialog choice = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.RenommerOuRemplacer, "Example"),
                ((TextView) choice.findViewById(R.id.TextView)).getText().toString());
        // Per the comment above, button2 is rename; it opens a second dialog asking for the new
        // name.
        click(choice, R.id.button2);
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.Edittext)).setText("Example 2");
        // Confirms the typed name "Example 2" as the imported project's user name.
        click(nameDialog, R.id.button3);

        assertEquals(string(R.string.Projet_importer), ShadowToast.getTextOfLatestToast());
        AdapterView<?> grid = openGrid(a, R.id.popupLigneExport, 2);
        assertTrue(names(grid).containsAll(List.of("Example", "Example 2")));
        // The old project is untouched (no photo); the import holds the example's photos.
        assertEquals(filesDir + "old/", folderOf("Example"));
        assertEquals(List.of("descripix_file.xml"), List.of(new File(filesDir + "old").list()));
        assertTrue(new File(folderOf("Example 2") + "20200101_120100.jpg").exists());
    }

    @Test
    public void importUsedNameReplace() throws Exception {
        Traitement_Xml.NouvProjet("old", "Example", app);
        Import_Export a = start();
        importSample(a);

        // Pressing button3 on the rename-or-replace dialog replaces the project, so the folder old
        // is removed and one project remains.
        click(ShadowDialog.getLatestDialog(), R.id.button3);

        assertEquals(string(R.string.Projet_importer), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(filesDir + "old").exists());
        assertEquals(1, Traitement_fichier.lireListeProjet(filesDir).size());
        String folder = folderOf("Example");
        assertTrue(new File(folder + "20200101_120000.jpg").exists());
        assertTrue(new File(folder + "20200101_120100.jpg").exists());
    }

    @Test
    public void importReplacesALeftoverFolderOfItsName() throws Exception {
        // The leftover folder has the same name as the stamp passed to importProjet below and
        // holds a stray one-byte file.
        File leftover = new File(filesDir + "20250101_000000/old.jpg");
        leftover.getParentFile().mkdirs();
        Files.write(leftover.toPath(), new byte[] {1});
        Traitement_Xml.CopieProjetExemple(app);
        // As Import_Export calls it, with the stamp of the leftover folder.
        String cache = app.getExternalCacheDir().getAbsolutePath();
        // The arguments are the source folder, the archive name, the stamp used as the new
        // folder's name, a working folder ending in "/", the projects root and the context.
        Traitement_fichier.importProjet(cache, "sample_project.vsaf", "20250101_000000", cache + "/", filesDir, app);

        assertEquals(filesDir + "20250101_000000/", folderOf("Example"));
        // The stray file being gone shows that the import replaced the folder instead of merging
        // into it.
        assertFalse(leftover.exists());
        assertTrue(new File(filesDir + "20250101_000000/20200101_120100.jpg").exists());
    }

    // ---- export ----

    @Test
    public void exportNormalAndReadOnlyDisabled() throws Exception {
        sampleProject("p1", "House");
        Import_Export a = start();
        // The export grid must list exactly one project before House is tapped.
        tap(openGrid(a, R.id.popupLigneExport, 1), "House");

        Dialog export = ShadowDialog.getLatestDialog();
        // Read-only: no PackPRO in localPreferences, so the read-only button cannot be pressed.
        assertFalse(app.getSharedPreferences("localPreferences", Context.MODE_PRIVATE).contains("PackPRO"));
        TextView readOnly = export.findViewById(R.id.button2);
        assertFalse(readOnly.isEnabled());
        assertEquals(string(R.string.ReadOnlySansPackPro), readOnly.getText().toString());

        // The normal export writes DESCRIPIX/House.vsaf with the XML and both photos.
        click(export, R.id.button3);
        // The archive is named after the project's user name, not its folder p1.
        File vsaf = new File(Environment.getExternalStorageDirectory(), "DESCRIPIX/House.vsaf");
        assertTrue(vsaf.exists());
        assertEquals(Set.of("descripix_file.xml", "20200101_120000.jpg", "20200101_120100.jpg"),
                zipEntries(new FileInputStream(vsaf)));
        assertEquals(string(R.string.ProjetExportSous), ShadowToast.getTextOfLatestToast());
    }

    // ---- send ----

    @Test
    public void sendOffersChooserWithVsaf() throws Exception {
        sampleProject("p1", "House");
        Import_Export a = start();
        // The send row opens the same kind of grid; tapping House starts a chooser instead of
        // showing a dialog.
        tap(openGrid(a, R.id.popupLigneSend, 1), "House");

        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.descripix.app.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/House.vsaf"));
        // Without this read grant, an app picked from the chooser could not open the content uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The uri reads back, through the provider, as the project's zip.
        assertEquals(Set.of("descripix_file.xml", "20200101_120000.jpg", "20200101_120100.jpg"),
                zipEntries(app.getContentResolver().openInputStream(stream)));
    }

    // ---- delete ----

    @Test
    public void deleteAfterConfirmation() throws Exception {
        sampleProject("p1", "House");
        // Two projects, in folders p1 and p2, so the grid holds two cells and one survives the
        // delete.
        sampleProject("p2", "Garden");
        Import_Export a = start();
        tap(openGrid(a, R.id.popupLigneRemove, 2), "House");

        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirmation text begins with the project's user name.
        assertTrue(((TextView) confirm.findViewById(R.id.Viewtext)).getText().toString().startsWith("House"));
        assertTrue(new File(filesDir + "p1").exists());
        click(confirm, R.id.button3);

        assertEquals(string(R.string.ProjetRemoved), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(filesDir + "p1").exists());
        // Reopening the grid checks that only Garden remains in the stored project list.
        assertEquals(List.of("Garden"), names(openGrid(a, R.id.popupLigneRemove, 1)));
    }

    // ---- PDF ----

    @Test
    public void pdfOnePagePerPhoto() throws Exception {
        sampleProject("p1", "House");
        Import_Export a = start();
        tap(openGrid(a, R.id.popupLignePDF, 1), "House");

        File pdf = new File(Environment.getExternalStorageDirectory(), "DescriPix/House.pdf");
        assertTrue(pdf.exists());
        // A single read may return fewer bytes than asked for, so exactly four are required before
        // the header is compared.
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(pdf)) {
            assertEquals(4, in.read(head));
        }
        // Every PDF file begins with the "%PDF" header.
        assertEquals("%PDF", new String(head, "US-ASCII"));
        // The PdfBox Android port needs its resource loader initialised with a context before a
        // document is loaded.
        PDFBoxResourceLoader.init(app);
        try (PDDocument doc = PDDocument.load(pdf)) {
            // A title page, then one page per photo (the example has two).
            assertEquals(1 + 2, doc.getNumberOfPages());
        }
        // No PDF viewer is installed.
        assertEquals(string(R.string.savePdf), ShadowToast.getTextOfLatestToast());
    }

    // ---- no project ----

    @Test
    public void noProjectToast() {
        // Storage is fresh for each test and no project is made, so the export row shows a toast
        // instead of a grid.
        Import_Export a = start();
        a.findViewById(R.id.popupLigneExport).performClick();
        idle();
        assertEquals(string(R.string.Projet_non_Trouve), ShadowToast.getTextOfLatestToast());
    }

    // ---- drawer, menu, back ----

    @Test
    public void drawerEntriesOpenTheirScreens() {
        // Entry 2 (share) gives a chooser and keeps the screen; the others replace it.
        Class<?>[] screens = {ModifyActivity.class, Import_Export.class, null, UpgradeActivity.class};
        // Each entry gets a freshly started screen, because most of the clicks finish the one they
        // run on.
        for (int i = 0; i < screens.length; i++) {
            Import_Export a = start();
            AdapterView<?> drawer = a.findViewById(R.id.left_drawer);
            // The drawer position is i, matching the index into screens.
            drawer.performItemClick(null, i, i);
            Intent started = shadowOf(a).getNextStartedActivity();
            if (screens[i] == null) {
                assertEquals(Intent.ACTION_CHOOSER, started.getAction());
                Intent share = started.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(Intent.ACTION_SEND, share.getAction());
                assertEquals("text/plain", share.getType());
                // Sharing leaves the screen open; only the entries with a target class finish it.
                assertFalse(a.isFinishing());
            } else {
                assertEquals(screens[i].getName(), started.getComponent().getClassName());
                assertTrue(a.isFinishing());
            }
        }
    }

    @Test
    public void menuDialogsAndBackConfirmation() {
        Import_Export a = start();
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(a).clickMenuItem(R.id.About));
        idle();
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // An AlertDialog shows android.R.id.button1 only when it has a positive button.
        assertNotNull(about.findViewById(android.R.id.button1));

        assertTrue(shadowOf(a).clickMenuItem(R.id.Help));
        idle();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertEquals(string(R.string.HelpText),
                ((TextView) help.findViewById(android.R.id.message)).getText().toString());

        // Back is sent straight to onKeyDown; it must ask for confirmation instead of finishing at
        // once.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        Dialog quit = ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.confirmQuit),
                ((TextView) quit.findViewById(R.id.Viewtext)).getText().toString());
        assertFalse(a.isFinishing());
        // Only the confirm button finishes the screen, as the assertions on either side show.
        click(quit, R.id.button3);
        assertTrue(a.isFinishing());
    }

    // ---- file chooser ----

    @Test
    public void fileChooserReturnsPathAndName() throws Exception {
        // mkdirs returns false if the folder already exists, so the assertion also shows that
        // storage starts empty.
        File folder = new File(Environment.getExternalStorageDirectory(), "picks");
        assertTrue(folder.mkdirs());
        Files.write(new File(folder, "a.vsaf").toPath(), new byte[] {1});

        // Started as Import_Export starts it.
        Import_Export a = start();
        a.findViewById(R.id.popupLigneImport).performClick();
        Intent request = shadowOf(a).getNextStartedActivity();
        // Building the chooser from the intent Import_Export started gives it the same extras it
        // would have at run time.
        FileChooser chooser = Robolectric.buildActivity(FileChooser.class, request).setup().get();
        AdapterView<?> list = chooser.findViewById(R.id.listeFichiers);
        // Folder entries are listed with a trailing "/"; the first click opens picks and the
        // second picks the file inside it.
        chooseEntry(list, "picks/");
        chooseEntry(list, "a.vsaf");

        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals(folder.getAbsolutePath(), result.getStringExtra("GetPath"));
        assertEquals("a.vsaf", result.getStringExtra("GetFileName"));
    }

    /**
     * Clicks the first list item equal to name and returns; if none matches, it throws so the test
     * fails.
     */
    private static void chooseEntry(AdapterView<?> list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no entry " + name);
    }

    // ---- upgrade ----

    @Test
    public void buyAnswersUnpaid() {
        UpgradeActivity up = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        // No purchase is completed, so the unpaid toast is shown and PackPRO keeps its false
        // default in localPreferences.
        up.findViewById(R.id.buttonAcheter).performClick();
        idle();
        assertEquals(string(R.string.upgrade_non_achete), ShadowToast.getTextOfLatestToast());
        assertFalse(app.getSharedPreferences("localPreferences", Context.MODE_PRIVATE).getBoolean("PackPRO", false));
    }
}
