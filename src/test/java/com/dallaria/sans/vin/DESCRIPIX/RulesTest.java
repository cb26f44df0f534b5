package com.dallaria.sans.vin.DESCRIPIX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Environment;

import com.dallaria.sans.vin.DESCRIPIX.Activities.ModifyActivity;
import com.dallaria.sans.vin.DESCRIPIX.FilesManagement.Traitement_Xml;
import com.dallaria.sans.vin.DESCRIPIX.FilesManagement.Traitement_fichier;
import com.dallaria.sans.vin.DESCRIPIX.GestionPunaise.GestionPunaise;
import com.dallaria.sans.vin.DESCRIPIX.pdf_gen.GenPdfFile;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;
import com.tom_roush.pdfbox.text.TextPosition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The rules the jobs rest on, called directly. Run alone with: mvn test -Dtest=RulesTest */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RulesTest {

    private Application app;
    private String dir;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        dir = app.getExternalFilesDir(null).getAbsolutePath() + "/";
    }

    /** A pin at (500, 500) as in ModifyActivity.listePunaise; a fixed text is drawn 300 x 60. */
    private static ArrayList pin(String type, String sens) {
        return new ArrayList<Object>(Arrays.asList("1", type, 500, 500, "t", "null", sens, "300", "60"));
    }

    private static int hit(ArrayList pin, int x, int y, float scale) {
        return GestionPunaise.IsclicOnPunaise(new ArrayList<>(Arrays.asList(pin)), x, y, scale);
    }

    /** Number, type, x and y of the pins of a photo, read at the photo size w x h. */
    private List<List> read(String img, String proj, int w, int h) {
        List<List> pins = new ArrayList<>();
        for (ArrayList p : Traitement_Xml.lireImgXML(img, proj, w, h, app, dir)) {
            pins.add(p.subList(0, 4));
        }
        return pins;
    }

    private static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
    }

    /** Pins of 100 px: the size of the last pin bitmap built. */
    private void pinsOf100() {
        ModifyActivity.screenInches = 5;
        GestionPunaise.GetBitmapPunaise(800, 1200, app, "bitmapPunaiseTxtHautGauche");
        assertEquals(100, GestionPunaise.GetPunaiseWidth());
    }

    @Test
    public void cornerPinsAreHitBesideTheirAnchorOnly() {
        pinsOf100();
        // {distance on both axes, hit below zoom 2, hit from zoom 2}: size/8 to size*1.5, then size/4 to size*1.1.
        int[][] zones = {{12, 999, 999}, {13, 0, 999}, {24, 0, 999}, {25, 0, 0}, {110, 0, 0}, {111, 0, 999}, {150, 0, 999}, {151, 999, 999}};
        for (String sens : new String[]{"HG", "HD", "BG", "BD"}) {
            // G: the bitmap lies right of the anchor, D: left; H: below it, B: above.
            int sx = sens.endsWith("G") ? 1 : -1;
            int sy = sens.startsWith("H") ? 1 : -1;
            for (String type : new String[]{"txt", "link", "img", "imgFleche", "txtFix", "imgNext"}) {
                // Only txt, link and img pins take a corner; the mirrored sides are not the pin.
                int ok = List.of("txt", "link", "img").contains(type) ? 0 : 999;
                assertEquals(sens + type, ok, hit(pin(type, sens), 500 + sx * 50, 500 + sy * 50, 1f));
                assertEquals(999, hit(pin(type, sens), 500 - sx * 50, 500 + sy * 50, 1f));
                assertEquals(999, hit(pin(type, sens), 500 + sx * 50, 500 - sy * 50, 1f));
            }
            for (int[] z : zones) {
                assertEquals(sens + z[0], z[1], hit(pin("txt", sens), 500 + sx * z[0], 500 + sy * z[0], 1.99f));
                assertEquals(sens + z[0], z[2], hit(pin("txt", sens), 500 + sx * z[0], 500 + sy * z[0], 2f));
            }
        }
    }

    @Test
    public void centredPinsAreHitAroundTheirAnchor() {
        pinsOf100();
        // Arrows, all directions: a pin-size box centred on the anchor, at any zoom.
        for (String sens : new String[]{"G", "D", "H", "B", "FHG", "FHD", "FBG", "FBD"}) {
            ArrayList arrow = pin("imgFleche", sens);
            assertEquals(sens, 0, hit(arrow, 450, 550, 1f));
            assertEquals(sens, 0, hit(arrow, 550, 450, 3f));
            assertEquals(sens, 999, hit(arrow, 551, 500, 1f));
            assertEquals(sens, 999, hit(arrow, 500, 449, 1f));
            assertEquals(sens, 999, hit(pin("txt", sens), 500, 500, 1f));
        }
        // A fixed text uses its drawn width and height (indices 7 and 8), a next photo the pin size.
        assertEquals(0, hit(pin("txtFix", "NA"), 650, 530, 1f));
        assertEquals(999, hit(pin("txtFix", "NA"), 651, 500, 1f));
        assertEquals(999, hit(pin("txtFix", "NA"), 500, 531, 1f));
        assertEquals(0, hit(pin("imgNext", "NA"), 450, 550, 1f));
        assertEquals(999, hit(pin("imgNext", "NA"), 449, 500, 1f));
    }

    @Test
    public void newProjectStoresThousandthsAndReadsAtAnyPhotoSize() throws IOException {
        Traitement_Xml.NouvProjet("p1", "House", app);
        Traitement_Xml.NouvImage("p1", "img1", "null", "SizeImg", "oui", app);
        Traitement_Xml.NouvImage("p1", "img2", "img1", "SizeImg", "NON", app);
        Traitement_Xml.savePunaise(540, 150, 1080, 600, "p1", "img1", "1", "txt", "HG", 0, 0, app);
        Traitement_Xml.savePunaise(100, 200, 1080, 600, "p1", "img1", "2", "txtFix", "NA", 300, 60, app);
        Traitement_Xml.savePunaise(10, 10, 100, 100, "p1", "img2", "3", "link", "BD", 0, 0, app);
        // Stored in thousandths: read back on a photo twice as large, newest pin first, only the
        // pins of that photo.
        assertEquals(List.of(List.of("2", "txtFix", "198", "399"), List.of("1", "txt", "1080", "300")),
                read("img1", "p1", 2160, 1200));
        assertEquals(List.of("NA", "300", "60"), Traitement_Xml.lireImgXML("img1", "p1", 1, 1, app, dir).get(0).subList(6, 9));
        assertEquals(List.of(List.of("3", "link", "10", "10")), read("img2", "p1", 100, 100));
        assertTrue(read("img3", "p1", 100, 100).isEmpty());

        // Photo tree: the principal photo's parent is "null", an unknown photo has none.
        assertEquals("img1", Traitement_Xml.getImagePrincipal("p1", dir, app));
        assertEquals("img1", Traitement_Xml.getImageParent("img2", "p1", dir));
        assertEquals("null", Traitement_Xml.getImageParent("img1", "p1", dir));
        assertEquals("", Traitement_Xml.getImageParent("img3", "p1", dir));
    }

    @Test
    public void editsOfAMissingPinOrPhotoKeepTheProject() throws IOException {
        Traitement_Xml.NouvProjet("p1", "House", app);
        Traitement_Xml.NouvImage("p1", "img1", "null", "SizeImg", "oui", app);
        Traitement_Xml.savePunaise(540, 150, 1080, 600, "p1", "img1", "1", "txt", "HG", 0, 0, app);
        // Pin 9 and photo img9 are in no file: each writer leaves the project as it was.
        ArrayList absent = pin("txt", "HG");
        absent.set(0, "9");
        Runnable[] edits = {
                () -> Traitement_Xml.savePunaise(10, 10, 100, 100, "p1", "img9", "2", "txt", "HG", 0, 0, app),
                () -> Traitement_Xml.saveRotatePunaise("9", "BD", 10, 10, 100, 100, "p1", app),
                () -> Traitement_Xml.saveLinkPunaise("p1", "img2", "9", app),
                () -> Traitement_Xml.SupPunaisImg("9", "p1", app),
                () -> Traitement_Xml.saveXYPunaise("9", 10, 10, "p1", app),
                () -> new Traitement_Xml.SupPunaisTextAsync("9", "p1", app).execute(),
                () -> new Traitement_Xml.saveMovePunaiseAsync(100, 100, absent, "p1", app).execute(),
                () -> new Traitement_Xml.saveTextPunaiseAsync("9", "p1", "t", app).execute()};
        for (int i = 0; i < edits.length; i++) {
            edits[i].run();
            assertEquals("edit " + i, List.of(List.of("1", "txt", "540", "150")), read("img1", "p1", 1080, 600));
            assertEquals("edit " + i, "House", Traitement_Xml.getName_Projet_utilisateur("p1", dir));
        }
    }

    @Test
    public void oldProjectIsConvertedOnceAndKeepsPixels() throws IOException {
        // A project from before 1.8.3: "<folder>.xml", no user name, positions in pixels.
        Traitement_Xml.NouvProjet("Old1", "", app);
        Traitement_Xml.NouvImage("Old1", "im", "null", "SizeImg", "oui", app);
        File xml = new File(dir + "Old1/descripix_file.xml");
        write(xml, Files.readString(xml.toPath()).replace("new_coord", ""));
        Traitement_Xml.savePunaise(120, 80, 600, 400, "Old1", "im", "1", "txt", "HG", 0, 0, app);
        assertTrue(xml.renameTo(new File(dir + "Old1/Old1.xml")));

        Traitement_fichier.ConvertirProjetAfterV1_8_3(dir);
        assertEquals(List.of(List.of("Old1", "Old1")), Traitement_fichier.lireListeProjet(dir));
        // A second run (at each start) leaves a renamed project alone.
        Traitement_Xml.RenameProjetXML("Old1", "Shed", dir);
        Traitement_fichier.ConvertirProjetAfterV1_8_3(dir);
        assertEquals("Shed", Traitement_Xml.getName_Projet_utilisateur("Old1", dir));
        // Pixels are read back as they are, whatever the photo size.
        assertEquals(List.of(List.of("1", "txt", "120", "80")), read("im", "Old1", 2000, 3000));
    }

    @Test
    public void missingOrBrokenProjectsAreSkippedAndReadAsEmpty() throws IOException {
        write(new File(dir + "bad/descripix_file.xml"), "not xml");
        new File(dir + "empty").mkdirs();
        for (String p : new String[]{"none", "bad"}) {
            assertFalse(p, Traitement_Xml.ProjReadOnly(p, dir));
            assertFalse(p, Traitement_Xml.ProjNewCoordonne(p, dir));
            assertTrue(p, read("im", p, 100, 100).isEmpty());
            assertEquals(p, "", Traitement_Xml.getImageParent("im", p, dir));
            assertEquals(p, "", Traitement_Xml.getImagePrincipal(p, dir, app));
        }
        // The list and the used-name check see user names only, never folder names.
        Traitement_Xml.NouvProjet("p1", "House", app);
        assertEquals(List.of(List.of("p1", "House")), Traitement_fichier.lireListeProjet(dir));
        assertTrue(Traitement_fichier.ProjetExist("House", dir));
        assertFalse(Traitement_fichier.ProjetExist("p1", dir));
        assertFalse(Traitement_fichier.ProjetExist("bad", dir));
    }

    @Test
    public void unzipKeepsEntriesInsideTheProjectFolder() throws IOException {
        String stage = app.getExternalCacheDir() + "/stage/";
        new File(stage + "p2").mkdirs();
        File zip = new File(stage, "in.vsaf");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String e : new String[]{"descripix_file.xml", "../evil.jpg", "../p2/evil.jpg", "a.jpg"}) {
                out.putNextEntry(new ZipEntry(e));
                out.write((e.endsWith("xml") ? "<projet><FutureParamProj1/></projet>" : "jpeg").getBytes());
            }
        }
        // With no user name in the file, the folder name is the project's name.
        assertEquals("p", Traitement_fichier.unzip(zip.getPath(), "p", stage));
        assertEquals(4, new File(stage + "p/a.jpg").length());
        assertFalse(new File(stage + "evil.jpg").exists());
        assertFalse(new File(stage + "p2/evil.jpg").exists());

        // An archive with no project file is no project.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("a.jpg"));
        }
        assertNull(Traitement_fichier.unzip(zip.getPath(), "q", stage));
    }

    @Test
    public void picturesDecodeNoLargerThanNeeded() throws IOException {
        File big = new File(app.getCacheDir(), "big.jpg");
        try (FileOutputStream out = new FileOutputStream(big)) {
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        // {asked w, h, decoded w, h}: halved while both sides stay at or above the asked size.
        int[][] cases = {{400, 400, 800, 600}, {600, 600, 800, 600}, {601, 601, 1600, 1200}, {200, 200, 400, 300}, {801, 300, 1600, 1200}};
        for (int[] c : cases) {
            Bitmap b = BitmapResize.decodeSampledBitmapFromFile(big, c[0], c[1]);
            assertEquals(c[0] + "x" + c[1], c[2] + "x" + c[3], b.getWidth() + "x" + b.getHeight());
        }
        write(big, "no picture");
        assertNull(BitmapResize.decodeSampledBitmapFromFile(big, 100, 100));
    }

    /** The text of a page; its glyphs of 9 pt (pin numbers on the photo) go in labels. */
    private static String text(PDDocument doc, int page, List<TextPosition> labels) throws IOException {
        PDFTextStripper s = new PDFTextStripper() {
            @Override
            protected void processTextPosition(TextPosition t) {
                if (t.getFontSizeInPt() == 9f) {
                    labels.add(t);
                }
                super.processTextPosition(t);
            }
        };
        s.setStartPage(page);
        s.setEndPage(page);
        return s.getText(doc).replaceAll("\\s+", " ");
    }

    @Test
    public void pdfListsEachPhotosPinsAndPlacesTheirNumbers() throws IOException {
        Traitement_Xml.CopieProjetExemple(app);
        Traitement_fichier.unzipExempleProj(app.getExternalCacheDir() + "/sample_project.vsaf", "p1", "House", dir);
        // A pin whose text the PDF font cannot all show, and a photo without file or pins.
        Traitement_Xml.savePunaise(10, 10, 100, 100, "p1", "20200101_120100", "7", "txt", "HG", 0, 0, app);
        new Traitement_Xml.saveTextPunaiseAsync("7", "p1", "Line one\nLine two \u4e2d", app).execute();
        Traitement_Xml.NouvImage("p1", "20200101_130000", "20200101_120000", "SizeImg", "NON", app);

        GenPdfFile.GenPDFProj("p1", "House", dir, app, 800);
        PDFBoxResourceLoader.init(app);
        try (PDDocument doc = PDDocument.load(new File(Environment.getExternalStorageDirectory(), "DescriPix/House.pdf"))) {
            assertEquals(4, doc.getNumberOfPages());
            List<TextPosition> labels = new ArrayList<>();
            String main = text(doc, 2, labels);
            // In document order, no "null" for a pin without text.
            String[] lines = {"Photo 20200101_120000", "1 Text : Welcome to the example project.", "2 Link : https://www.wikipedia.org",
                    "3 Photo - opens photo 20200101_120100", "4 Arrow", "5 Fixed text : Front door"};
            int from = 0;
            for (String line : lines) {
                from = main.indexOf(line, from);
                assertTrue(line + " in " + main, from >= 0);
            }
            assertFalse(main.contains("null"));
            String child = text(doc, 3, new ArrayList<>());
            assertTrue(child, child.contains("Opened from photo 20200101_120000 ")
                    && child.contains("6 Text : This photo is linked") && child.contains("7 Text : Line one Line two ?"));
            String missing = text(doc, 4, new ArrayList<>());
            assertTrue(missing, missing.contains("Photo not found.") && missing.contains("No pin on this photo."));

            // On the 480x360 photo pins 1, 2, 3 stand at (100, 100), (900, 100), (100, 960) thousandths.
            assertEquals(5, labels.size());
            float scale = Math.min(515.28f / 480, 841.89f * 0.55f / 360);
            assertEquals(0.8f * 480 * scale, labels.get(1).getXDirAdj() - labels.get(0).getXDirAdj(), 1f);
            assertEquals(0.86f * 360 * scale, labels.get(2).getYDirAdj() - labels.get(0).getYDirAdj(), 1f);
        }
    }
}
