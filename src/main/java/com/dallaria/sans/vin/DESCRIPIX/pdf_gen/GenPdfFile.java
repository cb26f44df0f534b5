package com.dallaria.sans.vin.DESCRIPIX.pdf_gen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.dallaria.sans.vin.DESCRIPIX.FilesManagement.Traitement_Xml;
import com.dallaria.sans.vin.DESCRIPIX.FilesManagement.Traitement_fichier;
import com.dallaria.sans.vin.DESCRIPIX.R;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Writes the PDF of a project: a title page, then one page per photo in document order with the
 * photo, the number of each pin at its place, and the list of the pins under it.
 */
public class GenPdfFile {

    private static final PDRectangle FORMAT_PAGE = PDRectangle.A4;
    private static final float MARGE = 40f;
    private static final float TAILLE_TEXTE = 10f;
    private static final float INTERLIGNE = 13f;
    private static final float TAILLE_NUMERO = 9f;

    /**
     * Writes Environment.getExternalStorageDirectory()/DescriPix/NomProjetUtilisateur.pdf from the
     * project folder ExternalFileDIrAbsPath + NomProjet. Runs on a background thread. Errors are
     * printed and the document is closed in all cases.
     */
    public static void GenPDFProj(String NomProjet, String NomProjetUtilisateur, String ExternalFileDIrAbsPath, Context context, int MaxImageSize) {

        // The callers already did it; repeating it only stores the asset manager again.
        PDFBoxResourceLoader.init(context);

        PDDocument document = new PDDocument();
        Curseur curseur = new Curseur(document);

        try {
            pageTitre(curseur, NomProjetUtilisateur);

            ArrayList<ArrayList<ArrayList<String>>> projet = Traitement_Xml.lireProjetXMLpourPDF(NomProjet, ExternalFileDIrAbsPath);

            // The last entry holds NomImg, photoPrincOuiNon and PhotoParent of each photo. When
            // the file could not be read it is missing, and only the title page is written.
            int nbPhotos = projet.size() - 1;
            if (nbPhotos > 0 && projet.get(nbPhotos).size() == 1 && projet.get(nbPhotos).get(0).size() == 3 * nbPhotos) {

                ArrayList<String> infosPhotos = projet.get(nbPhotos).get(0);
                boolean nouvCoord = Traitement_Xml.ProjNewCoordonne(NomProjet, ExternalFileDIrAbsPath);

                for (int i = 0; i < nbPhotos; i++) {
                    // lireProjetXMLpourPDF gives the pins in reverse document order.
                    ArrayList<ArrayList<String>> punaises = new ArrayList<>(projet.get(i));
                    Collections.reverse(punaises);

                    pagePhoto(curseur, NomProjet, infosPhotos.get(3 * i),
                            infosPhotos.get(3 * i + 1), infosPhotos.get(3 * i + 2), punaises, nouvCoord, MaxImageSize, context);
                }
            }
            curseur.fermer();

            File dossier = new File(Environment.getExternalStorageDirectory().toString() + "/DescriPix/");
            if (!dossier.exists()) {
                dossier.mkdirs();
            }
            File fichier = new File(dossier, NomProjetUtilisateur + ".pdf");
            document.save(fichier);

            // refresh permet l'affichage dans le phoneStorage
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(fichier)));

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                curseur.fermer();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                document.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * First page: the project name, centred.
     */
    private static void pageTitre(Curseur curseur, String NomProjetUtilisateur) throws IOException {

        PDFont police = PDType1Font.HELVETICA_BOLD;
        float taille = 24f;
        float largeurPage = FORMAT_PAGE.getWidth();

        curseur.nouvellePage();
        curseur.y = FORMAT_PAGE.getHeight() * 0.6f;

        for (String ligne : decouper(nettoyer(NomProjetUtilisateur, police), police, taille, largeurPage - 2 * MARGE)) {
            float largeur = largeurTexte(ligne, police, taille);
            ecrire(curseur.contenu, police, taille, (largeurPage - largeur) / 2, curseur.y, ligne);
            curseur.y -= taille * 1.3f;
        }
    }

    /**
     * One photo: its name (and its parent for a child photo), the photo scaled to fit the page
     * with the number of each pin at its place, then the list of its pins, going on on further
     * pages if it is long.
     */
    private static void pagePhoto(Curseur curseur, String NomProjet, String NomImg, String photoPrincOuiNon, String PhotoParent,
                                  ArrayList<ArrayList<String>> punaises, boolean nouvCoord, int MaxImageSize,
                                  Context context) throws IOException {

        PDFont normal = PDType1Font.HELVETICA;
        PDFont gras = PDType1Font.HELVETICA_BOLD;
        float largeurPage = FORMAT_PAGE.getWidth();
        float largeurMax = largeurPage - 2 * MARGE;

        curseur.nouvellePage();

        curseur.descendre(16f);
        ecrire(curseur.contenu, gras, 16f, MARGE, curseur.y,
                nettoyer(context.getString(R.string.pdf_photo, NomImg), gras));

        if (!"oui".equals(photoPrincOuiNon) && texteUtile(PhotoParent)) {
            curseur.descendre(INTERLIGNE + 2f);
            ecrire(curseur.contenu, normal, TAILLE_TEXTE, MARGE, curseur.y,
                    nettoyer(context.getString(R.string.pdf_photo_parent, PhotoParent), normal));
        }
        curseur.descendre(10f);

        // Decoded as the main screen shows it: positions in pixels (projects without new_coord)
        // refer to that picture.
        Bitmap bmp = Traitement_fichier.getbmp(NomImg, NomProjet, MaxImageSize, context);

        if (bmp != null && bmp.getWidth() > 0 && bmp.getHeight() > 0) {

            int largeurBmp = bmp.getWidth();
            int hauteurBmp = bmp.getHeight();
            float echelle = Math.min(largeurMax / largeurBmp, FORMAT_PAGE.getHeight() * 0.55f / hauteurBmp);
            float largeurImg = largeurBmp * echelle;
            float hauteurImg = hauteurBmp * echelle;
            float xImg = (largeurPage - largeurImg) / 2;
            float yImg = curseur.y - hauteurImg;

            PDImageXObject image = JPEGFactory.createFromImage(curseur.document, bmp, 0.85f);
            bmp.recycle();
            curseur.contenu.drawImage(image, xImg, yImg, largeurImg, hauteurImg);

            for (ArrayList<String> punaise : punaises) {
                double x, y;
                try {
                    x = Double.parseDouble(punaise.get(2).trim());
                    y = Double.parseDouble(punaise.get(3).trim());
                } catch (NumberFormatException e) {
                    // A pin without a readable position is only listed.
                    continue;
                }
                // Thousandths of the photo size, or pixels of the decoded photo.
                if (nouvCoord) {
                    x = x * largeurBmp / 1000.0;
                    y = y * hauteurBmp / 1000.0;
                }
                dessinerNumero(curseur.contenu, nettoyer(punaise.get(0), gras),
                        xImg + (float) x * echelle, yImg + hauteurImg - (float) y * echelle,
                        xImg, yImg, xImg + largeurImg, yImg + hauteurImg);
            }
            curseur.y = yImg;
        } else {
            curseur.descendre(INTERLIGNE);
            ecrire(curseur.contenu, normal, TAILLE_TEXTE, MARGE, curseur.y,
                    nettoyer(context.getString(R.string.pdf_photo_introuvable), normal));
        }

        // Liste des punaises
        curseur.descendre(24f);
        ecrire(curseur.contenu, gras, 12f, MARGE, curseur.y, nettoyer(context.getString(R.string.pdf_punaises), gras));

        if (punaises.isEmpty()) {
            curseur.descendre(INTERLIGNE + 2f);
            ecrire(curseur.contenu, normal, TAILLE_TEXTE, MARGE, curseur.y,
                    nettoyer(context.getString(R.string.pdf_aucune_punaise), normal));
        }

        for (ArrayList<String> punaise : punaises) {

            String numero = nettoyer(punaise.get(0), gras);
            String genre = punaise.get(1);

            StringBuilder description = new StringBuilder(libelleGenre(genre, context));
            if (texteUtile(punaise.get(4))) {
                description.append(" : ").append(punaise.get(4));
            }
            if (("img".equals(genre) || "imgNext".equals(genre)) && texteUtile(punaise.get(5))) {
                description.append(" - ").append(context.getString(R.string.pdf_ouvre_photo, punaise.get(5)));
            }

            float retrait = Math.max(30f, largeurTexte(numero, gras, TAILLE_TEXTE) + 8f);
            ArrayList<String> lignes = decouper(nettoyer(description.toString(), normal), normal, TAILLE_TEXTE, largeurMax - retrait);

            curseur.descendre(INTERLIGNE + 2f);
            ecrire(curseur.contenu, gras, TAILLE_TEXTE, MARGE, curseur.y, numero);
            for (int l = 0; l < lignes.size(); l++) {
                if (l > 0) {
                    curseur.descendre(INTERLIGNE);
                }
                ecrire(curseur.contenu, normal, TAILLE_TEXTE, MARGE + retrait, curseur.y, lignes.get(l));
            }
        }
    }

    /**
     * The pin number in a small red box centred on (x, y), kept inside the photo.
     */
    private static void dessinerNumero(PDPageContentStream contenu, String numero, float x, float y,
                                       float xMin, float yMin, float xMax, float yMax) throws IOException {

        PDFont police = PDType1Font.HELVETICA_BOLD;
        float largeur = largeurTexte(numero, police, TAILLE_NUMERO) + 6f;
        float hauteur = TAILLE_NUMERO + 5f;
        float gauche = Math.max(xMin, Math.min(x - largeur / 2, xMax - largeur));
        float bas = Math.max(yMin, Math.min(y - hauteur / 2, yMax - hauteur));

        contenu.setNonStrokingColor(0.85f, 0f, 0f);
        contenu.addRect(gauche, bas, largeur, hauteur);
        contenu.fill();

        contenu.setNonStrokingColor(1f, 1f, 1f);
        ecrire(contenu, police, TAILLE_NUMERO, gauche + 3f, bas + 3.5f, numero);
        contenu.setNonStrokingColor(0f, 0f, 0f);
    }

    /**
     * Name of a pin kind as shown in the list; an unknown kind is shown as stored.
     */
    private static String libelleGenre(String genre, Context context) {
        switch (genre) {
            case "txt":
                return context.getString(R.string.pdf_genre_txt);
            case "link":
                return context.getString(R.string.pdf_genre_link);
            case "img":
                return context.getString(R.string.pdf_genre_img);
            case "imgFleche":
                return context.getString(R.string.pdf_genre_imgFleche);
            case "txtFix":
                return context.getString(R.string.pdf_genre_txtFix);
            case "imgNext":
                return context.getString(R.string.pdf_genre_imgNext);
            default:
                return genre;
        }
    }

    /**
     * False for null, empty and the literal "null" the project file holds for no value.
     */
    private static boolean texteUtile(String texte) {
        return texte != null && !texte.trim().isEmpty() && !texte.equals("null");
    }

    private static void ecrire(PDPageContentStream contenu, PDFont police, float taille, float x, float y, String texte) throws IOException {
        contenu.beginText();
        contenu.setFont(police, taille);
        contenu.newLineAtOffset(x, y);
        contenu.showText(texte);
        contenu.endText();
    }

    /**
     * Keeps only what the font can encode (WinAnsiEncoding for the standard fonts): line breaks,
     * tabs and other controls become spaces, any other character it lacks becomes '?'.
     */
    private static String nettoyer(String texte, PDFont police) {
        if (texte == null) {
            return "";
        }
        StringBuilder propre = new StringBuilder();
        int i = 0;
        while (i < texte.length()) {
            int codePoint = texte.codePointAt(i);
            i += Character.charCount(codePoint);

            if (Character.isISOControl(codePoint) || Character.isWhitespace(codePoint)) {
                propre.append(' ');
                continue;
            }
            String caractere = new String(Character.toChars(codePoint));
            try {
                police.encode(caractere);
                propre.append(caractere);
            } catch (IllegalArgumentException | IOException e) {
                propre.append('?');
            }
        }
        return propre.toString();
    }

    private static float largeurTexte(String texte, PDFont police, float taille) throws IOException {
        return police.getStringWidth(texte) / 1000f * taille;
    }

    /**
     * Cuts a cleaned text into lines no wider than largeurMax, at spaces, and inside words that
     * are wider than a line by themselves.
     */
    private static ArrayList<String> decouper(String texte, PDFont police, float taille, float largeurMax) throws IOException {

        ArrayList<String> lignes = new ArrayList<>();
        StringBuilder ligne = new StringBuilder();

        for (String mot : texte.trim().split(" +")) {
            String essai = ligne.length() == 0 ? mot : ligne + " " + mot;
            if (largeurTexte(essai, police, taille) <= largeurMax) {
                ligne.setLength(0);
                ligne.append(essai);
                continue;
            }
            if (ligne.length() > 0) {
                lignes.add(ligne.toString());
                ligne.setLength(0);
            }
            // A word wider than a line is cut where it reaches the edge.
            for (int i = 0; i < mot.length(); ) {
                int fin = i + Character.charCount(mot.codePointAt(i));
                while (fin < mot.length()
                        && largeurTexte(mot.substring(i, fin + Character.charCount(mot.codePointAt(fin))), police, taille) <= largeurMax) {
                    fin += Character.charCount(mot.codePointAt(fin));
                }
                if (fin < mot.length()) {
                    lignes.add(mot.substring(i, fin));
                } else {
                    ligne.append(mot.substring(i));
                }
                i = fin;
            }
        }
        if (ligne.length() > 0 || lignes.isEmpty()) {
            lignes.add(ligne.toString());
        }
        return lignes;
    }

    /**
     * The page being written and the height y of the last line on it. Moving down past the
     * bottom margin starts a new page.
     */
    private static class Curseur {

        final PDDocument document;
        PDPageContentStream contenu;
        float y;

        Curseur(PDDocument document) {
            this.document = document;
        }

        void nouvellePage() throws IOException {
            fermer();
            PDPage page = new PDPage(FORMAT_PAGE);
            document.addPage(page);
            contenu = new PDPageContentStream(document, page);
            y = FORMAT_PAGE.getHeight() - MARGE;
        }

        void descendre(float hauteur) throws IOException {
            if (y - hauteur < MARGE) {
                nouvellePage();
            }
            y -= hauteur;
        }

        void fermer() throws IOException {
            if (contenu != null) {
                contenu.close();
                contenu = null;
            }
        }
    }
}
