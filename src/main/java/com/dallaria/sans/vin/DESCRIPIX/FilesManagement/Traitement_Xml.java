/*
 * Keeps each project as one XML file, descripix_file.xml, in a folder named after the project,
 * with photo elements that carry pins. Each method parses the whole file into a DOM, and the
 * writing methods serialize the root back over it, so the file is the only state shared between
 * calls. Most writers then stamp a time-based Checksum through saveCheckSum and ask the media
 * scanner to index the file. Under the project flag new_coord, pin positions are stored as
 * per-mille of the bitmap size. Three AsyncTask classes save pin deletions, moves and text off the
 * UI thread.
 */
package com.dallaria.sans.vin.DESCRIPIX.FilesManagement;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.dallaria.sans.vin.DESCRIPIX.Activities.ModifyActivity;
import com.dallaria.sans.vin.DESCRIPIX.Fonction_DataBase;
import com.dallaria.sans.vin.DESCRIPIX.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every member is static, and each call opens the file afresh, so a call sees another call's
 * change only once that change has been written. Pin updates and photo lookups match by text and
 * then reuse the match's index in other document-wide tag lists. That pairing holds only while
 * each pin has exactly one of each field tag, and each photo has one NomImg and one PhotoParent.
 */
public class Traitement_Xml {

    /**
     * Creates a project folder from the bundled template. If descripix_file.xml is already there,
     * it shows an alert and stops. Otherwise it copies the asset and then stamps the Checksum, the
     * app version in BuildVersion and the user-facing name in FutureParamProj1. Both stamps must
     * come after the copy, because each re-opens the file and does nothing when the file is
     * absent.
     */
    public static void NouvProjet(String ProjectName, String userProjectName, Context context) {
        // ProjectName only names the folder, and userProjectName is the value that ends up in
        // FutureParamProj1.
        File projectDir = new File(context.getExternalFilesDir(null) + "/" + ProjectName );
        File xmlFile = new File( projectDir, "descripix_file.xml");
        if (!xmlFile.exists()) {
            // mkdirs also creates any missing parent folders. If the folder still cannot be made,
            // opening the FileOutputStream below throws, and the catch prints the error.
            projectDir.mkdirs();
            try {
                InputStream is= context.getResources().getAssets().open( "new_xml_file.xml" );
                OutputStream os = new FileOutputStream( xmlFile );
                // The buffer is 512 KiB (524288 = 512 × 1024). read reports how many bytes it
                // filled and only that many are written, so the last partial chunk is copied
                // exactly; -1 marks the end of the asset.
                byte[] data= new byte[ 524288 ];
                int count;
                while( (count= is.read( data )) != -1 )
                    os.write( data, 0, count );
                // Requests a media scan of the new file so the media database picks it up. The
                // request is sent again after the try, so when the copy fails before this line,
                // that later request is the only one.
                context.sendBroadcast( new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile( xmlFile)));
                is.close();
                os.close();
            } catch (IOException e) {
                // After a failed copy, the error is only printed and the method carries on to the
                // checksum and version steps. Each of those does nothing when the file does not
                // exist.
                e.printStackTrace();
            }
        } else {
            // The text comes from the Projet_Existe string resource, and nothing on disk is
            // touched in this branch.
            Fonction_DataBase.messageAlerte(context.getString(R.string.Projet_Existe), context);
            // The existing project keeps its user name and version.
            return;
        }
        context.sendBroadcast( new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile( xmlFile)));
       // saveCheckSum and saveCreatVersion_et_projet take the base folder with a trailing slash
       // and append the project name themselves.
       saveCheckSum(ProjectName,context.getExternalFilesDir(null).getAbsolutePath() + "/");
       // The version written is the app_VersionName string resource, so the file records which app
       // version created it.
       saveCreatVersion_et_projet(ProjectName, userProjectName, context.getString(R.string.app_VersionName), context.getExternalFilesDir(null).getAbsolutePath() + "/");

    }



    /**
     * Places the bundled sample_project.vsaf in the app's external cache folder, copying it only
     * when no file of that name is there yet. A later call leaves an existing copy as it is, but
     * every call still sends the media-scan request for it.
     */
    public static void CopieProjetExemple (Context context) {
        File projectDir = new File(context.getExternalCacheDir().getAbsolutePath());
        File xmlFile = new File( projectDir, "sample_project.vsaf");
        if (!xmlFile.exists()) {
            projectDir.mkdirs();
            try {
                InputStream is= context.getResources().getAssets().open( "sample_project.vsaf" );
                OutputStream os = new FileOutputStream( xmlFile );
                byte[] data= new byte[ 524288 ];
                int count;
                while( (count= is.read( data )) != -1 )
                    os.write( data, 0, count );
                is.close();
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        context.sendBroadcast( new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile( xmlFile)));
    }


    /**
     * Builds a modification stamp: the local date as yy.MM.dd, followed by the HHmmss time read as
     * a number and divided by 50. At 14:30:25 the text 143025 gives 2860, which is appended to the
     * date text. HHmmss is not a plain count of seconds, so the stamp steps at seconds 00 and 50
     * of each minute: 143000 to 143049 give 2860, 143050 to 143059 give 2861, and 143100 gives
     * 2862. Two calls within one step produce the same stamp.
     */
    private static String  generatcheckSum() {
        SimpleDateFormat sdf = new SimpleDateFormat("yy.MM.dd", Locale.getDefault());
         String User_date= sdf.format(new Date());
        SimpleDateFormat sdf1 = new SimpleDateFormat("HHmmss", Locale.getDefault());
        String User_hour= sdf1.format(new Date());
        // parseInt drops leading zeros, so 00:01:30 becomes 130 and then 2. The suffix therefore
        // runs from one digit (0) to four digits (235959 / 50 = 4719).
        int TimeClean=Integer.parseInt(User_hour);
        TimeClean=TimeClean/50;
        return User_date+String.valueOf(TimeClean);
    }


    /**
     * Adds a new pin under the photo whose NomImg equals ImgName. It fills a template pin parsed
     * from the asset new_xml_punaise with the name, position, ImgName as linkPhoto, Symbole, sens,
     * D1 and D2. Text and the third and fourth parameters get the literal text null. The pin is
     * appended to the matching photo, the file is rewritten and the checksum is restamped. If no
     * photo matches, the file is rewritten without the pin.
     */
    public static void savePunaise(int x, int y, int WidthBmp, int HeigthBmp, String ProjectName,String ImgName, String nomPunaise,String Symbole, String sens, int D1, int D2, Context context) {
        int Xpos = x;
        int Ypos = y;
        // Positions are converted only when the project is flagged new_coord; otherwise the raw
        // values are stored. Example: x = 540 on a 1080-wide bitmap stores 540 * 1000 / 1080 =
        // 500. The flag check parses the project file separately from the parse below.
        if (ProjNewCoordonne(ProjectName, context.getExternalFilesDir(null).getAbsolutePath() + "/")) {
            // This is int arithmetic, so the result is truncated. The division sits outside the
            // try, so a zero width or height throws ArithmeticException to the caller. x*1000
            // stays within int range only for x below 2147484.
            Xpos = x * 1000 / WidthBmp;
            Ypos = y * 1000 / HeigthBmp;
        }
        File projectDir = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/" + ProjectName+"/" );
        File xmlFile = new File( projectDir, "descripix_file.xml");
        if (xmlFile.exists()) {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            try {
                DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
                // The template is parsed into its own Document. Its root must therefore be adopted
                // into the project document before it can be appended there.
                InputStream is= context.getResources().getAssets().open( "new_xml_punaise" );
                Document documentTag = builder.parse(is);

                // The same builder parses the project file after the template, and the two
                // documents stay independent until the adoptNode call below.
                Document documentRoot = builder.parse( xmlFile );
                Element rootElement = documentTag.getDocumentElement();
                // Each field is set on the first element of its tag in the template, which assumes
                // the template holds exactly one pin.
                NodeList punaise = rootElement.getElementsByTagName( "numeroPunaise" );
                Node nodePunaise = punaise.item(0);
                nodePunaise.setTextContent(nomPunaise);
                NodeList Xpunaise = rootElement.getElementsByTagName( "positionX" );
                Node XnodePunaise = Xpunaise.item(0);
                XnodePunaise.setTextContent(String.valueOf(Xpos));
                NodeList Ypunaise = rootElement.getElementsByTagName( "positionY" );
                Node YnodePunaise = Ypunaise.item(0);
                YnodePunaise.setTextContent(String.valueOf(Ypos));
                NodeList imgLink = rootElement.getElementsByTagName( "linkPhoto" );
                Node imgLinkNodePunaise = imgLink.item(0);
                imgLinkNodePunaise.setTextContent(ImgName);
                NodeList Text = rootElement.getElementsByTagName( "Text" );
                Node TextnodePunaise = Text.item(0);
                // Text starts as the literal string null rather than an empty element, and readers
                // such as lireImgXML return that text as it is.
                TextnodePunaise.setTextContent("null");
                NodeList Symb = rootElement.getElementsByTagName( "Symbole" );
                Node SymbnodePunaise = Symb.item(0);
                SymbnodePunaise.setTextContent(Symbole);
                NodeList Sens = rootElement.getElementsByTagName( "sens" );
                Node SenSnodePunaise = Sens.item(0);
                SenSnodePunaise.setTextContent(sens);
                NodeList D1Node = rootElement.getElementsByTagName( "PunfuturParam1" );
                Node D1NodePunaise = D1Node.item(0);
                D1NodePunaise.setTextContent(String.valueOf(D1));
                NodeList D2Node = rootElement.getElementsByTagName( "PunfuturParam2" );
                Node D2NodePunaise = D2Node.item(0);
                D2NodePunaise.setTextContent( String.valueOf(D2));
                NodeList D3Node = rootElement.getElementsByTagName( "PunfuturParam3" );
                Node D3NodePunaise = D3Node.item(0);
                D3NodePunaise.setTextContent("null");
                NodeList D4Node = rootElement.getElementsByTagName( "PunfuturParam4" );
                Node D4NodePunaise = D4Node.item(0);
                D4NodePunaise.setTextContent("null");



                // Photos are located by their NomImg index, and the same j then picks from the
                // document-wide photo list. The two line up only while every photo has exactly one
                // NomImg and no NomImg sits outside a photo.
                NodeList nlImg = documentRoot.getElementsByTagName( "NomImg" );
                int lenghtImg = nlImg.getLength();

                Element rootElementTable = documentRoot.getDocumentElement();
                for(int j = 0; j < lenghtImg; j++) {
                    if(nlImg.item(j).getTextContent().equals(ImgName)){
                        rootElementTable=documentRoot.getDocumentElement();
                        // adoptNode moves the template pin into documentRoot. If a later photo
                        // also matches, adopting and appending again moves the same node, so the
                        // pin ends up only under the last matching photo.
                        documentRoot.adoptNode(rootElement);
                        Node PunTable = rootElementTable.getElementsByTagName( "photo" ).item( j );
                        PunTable.appendChild(rootElement);
                    }
                }

                // The document element is serialized over the same file with default Transformer
                // settings, replacing its whole content. Nothing is written if any step above
                // threw.
                DOMSource source = new DOMSource(rootElementTable);
                StreamResult result = new StreamResult( xmlFile );
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                transformer.transform( source, result );
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // The alert and the analytics event run on the calling thread. The media scan and
            // checksum below still run, and saveCheckSum returns without work because the file is
            // absent.
            Fonction_DataBase.messageAlerte(context.getString(R.string.Projet_non_Trouve), context);
            ModifyActivity.trackerAnalitique("Erreur", "ErrT187");

        }
        // The checksum must be stamped after the pin write. Both steps parse the file and write it
        // back whole, so whichever writes last wins, and stamping first would lose the new
        // Checksum when the pin write landed.
        context.sendBroadcast( new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile( xmlFile)));
        saveCheckSum(ProjectName,context.getExternalFilesDir(null).getAbsolutePath() + "/");
    }



     /**
      * Sets sens and the position of every pin whose numeroPunaise equals nomPunaise. Positions
      * are first converted to per-mille when the project is flagged new_coord. For example, y =
      * 300 on a 600-high bitmap is stored as 500. Without the flag, the given values are stored as
      * they are.
      */
     public static void saveRotatePunaise(String nomPunaise,String sens,int x,int y, int WidthBmp, int HeigthBmp, String ProjectName, Context context){
         File projectDir = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/" + ProjectName+"/" );
         File xmlFile = new File( projectDir, "descripix_file.xml");
         if (ProjNewCoordonne(ProjectName, context.getExternalFilesDir(null).getAbsolutePath() + "/")) {
             x = x * 1000 / WidthBmp;
             y = y * 1000 / HeigthBmp;
         }
        if (xmlFile.exists()) {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            try {
                DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
                Document documentRoot = builder.parse( xmlFile );

                    NodeList nl = documentRoot.getElementsByTagName( "numeroPunaise" );
                int lenghtima = nl.getLength();
                Element rootElementTable = documentRoot.getDocumentElement();
                // j counts numeroPunaise elements across the whole document, and the same j picks
                // sens, positionX and positionY from document-wide lists. This works while each
                // pin holds exactly one of each tag. There is no break, so every pin carrying the
                // name is updated.
                for(int j = 0; j < lenghtima; j++) {
                    if(nl.item(j).getTextContent().equals(nomPunaise)){
                        rootElementTable=documentRoot.getDocumentElement();
                        Node val = rootElementTable.getElementsByTagName("sens").item(j);
                        val.setTextContent(sens);
                        Node valX = rootElementTable.getElementsByTagName("positionX").item(j);
                        valX.setTextContent(String.valueOf(x));
                        Node valY = rootElementTable.getElementsByTagName("positionY").item(j);
                        valY.setTextContent(String.valueOf(y));
                    }
                }

                    // rootElementTable is the document element whether or not a pin matched, so
                    // the file is rewritten even when nothing changed.
                    DOMSource source = new DOMSource(rootElementTable);
                    StreamResult result = new StreamResult(xmlFile);
                    TransformerFactory transformerFactory = TransformerFactory.newInstance();
                    Transformer transformer = transformerFactory.newTransformer();
                    transformer.transform(source, result);

            } catch (Exception e) {
               e.printStackTrace();
            }

        } else {
            Fonction_DataBase.messageAlerte(context.getString(R.string.Projet_non_Trouve), context);
            ModifyActivity.trackerAnalitique("Erreur", "Err322");

        }
         saveCheckSum(ProjectName,context.getExternalFilesDir(null).getAbsolutePath() + "/");
    }


    /**
     * Re-reads the project file, replaces the text of the first Checksum element with a fresh
     * generatcheckSum value, and writes the file back. A missing file is skipped silently. If
     * there is no Checksum element, item(0) returns null, the call on it throws, and the catch
     * leaves the file untouched.
     */
    private static void saveCheckSum(String projectName, String absolutePath) {
        // absolutePath is joined to the project name with no separator, so callers pass it with a
        // trailing slash.
        File projectDir = new File(absolutePath + projectName+"/" );
        File xmlFile = new File( projectDir, "descripix_file.xml");
        if (xmlFile.exists()) {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            try {
                DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
                Document documentRoot = builder.parse( xmlFile );
                Element rootElement = documentRoot.getDocumentElement();
                NodeList idProjet = rootElement.getElementsByTagName( "Checksum" );
                Node idnodeProjet = idProjet.item(0);
                idnodeProjet.setTextContent(generatcheckSum());
                DOMSource source = new DOMSource( rootElement );
                StreamResult result = new StreamResult( xmlFile );
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                transformer.transform( source, result );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the first ReadOnly element to true. Unlike the other helpers, ProjetPath is taken as
     * the project folder itself rather than a base folder, so the caller passes the full path of
     * the folder holding descripix_file.xml. The checksum is not restamped here.
     */
    public static void MakeReadOnly(String projectName, String ProjetPath) {
        File projectDir = new File(ProjetPath );
        File xmlFile = new File( projectDir, "descripix_file.xml");
        if (xmlFile.exists()) {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            try {
                DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
                Document documentRoot = builder.parse( xmlFile );
                Element rootElement = documentRoot.getDocumentElement();
                NodeList ReadOnly = rootElement.getElementsByTagName( "ReadOnly" );
                Node RNnodeProjet = ReadOnly.item(0);
                RNnodeProjet.setTextContent("true");
                DOMSource source = new DOMSource( rootElement );
                StreamResult result = new StreamResult( xmlFile );
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                transformer.transform( source, result );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns true only when the first ReadOnly text is exactly true, with matching case and no
     * surrounding whitespace. A missing file, a parse error or a missing ReadOnly element all
     * return false; in the last case item(0) is null and the throw is caught.
     */
    public static Boolean ProjReadOnly(String projectName, String absolutePath) {
        File projectDir = new File(absolutePath + projectName+"/" );
        File xmlFile = new File( projectDir, "descripix_file.xml");
        String iSRead="false";
        if (xmlFile.exists()) {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            try {
                DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
                Document documentRoot = builder.parse( xmlFile );
                NodeList nodeRead = documentRoot.getElementsByTagName( "ReadOnly" );
                iSRead = nodeRead.item(0).getTextContent();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return iSRead.equals("true");

    }

    /**
     * Writes the version into the first BuildVersion element and the user-facing name into the
     * first FutureParamProj1 element, in a single rewrite. The write comes after both edits, so if
     * either element is missing, the exception skips the write and neither value is saved.
     */
    private static void saveCreatVersion_et_projet(String projectName, String userProjectName, String version, String absolutePath) {
        File projectDir = new File(absolutePath + projectName+"/" );
        File xmlFile = new File( projectDir, "descripix_file.xml");
        if (xmlFile.exists()) {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            try {
                DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
                Document documentRoot = builder.parse( xmlFile );
                Element rootElement = documentRoot.getDocumentElement();

                NodeList idProjet = rootElement.getElementsByTagName( "BuildVersion" );

                Node idnodeProjet = idProjet.item(0);
                idnodeProjet.setTextContent(version);
                NodeList nameProjet = rootElement.getElementsByTagName( "FutureParamProj1" );

                Node nnodeProjet = nameProjet.item(0);
                nnodeProjet.setTextContent(userProjectName);
                DOMSource source = new DOMSource( rootElement );
                StreamResult result = new StreamResult( xmlFile );
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                transformer.transform( source, result );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Points every pin whose numeroPunaise equals nomPunaise at ImageAMettre by rewriting its
     * linkPhoto. It uses the same document-wide index pairing as the other pin updates. A missing
     * project raises the alert and analytics event, and the scan and checksum still follow.
     */
    public static void saveLinkPunaise(String ProjectName, String ImageAMettre, String nomPunaise, Context context) {
        File projectDir = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/" + ProjectName+"/" );
        File xmlFile = new File( projectDir, "descripix_file.xml");
        if (xmlFile.exists()) {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            try {
                DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
                Document documentRoot = builder.parse( xmlFile );

                NodeList nl = documentRoot.getElementsByTagName( "numeroPunaise" );

                int lenghtima = nl.getLength();
                Element rootElementTable = documentRoot.getDocumentElement();
                for(int j = 0; j < lenghtima; j++) {
                    if(nl.item(j).getTextContent().equals(nomPunaise)){
                        rootElementTable=documentRoot.getDocumentElement();
                        Node val = rootElementTable.getElementsByTagName("linkPhoto").item(j);
                        val.setTextContent(ImageAMettre);
                    }
                }

                DOMSource source = new DOMSource(rootElementTable);
                StreamResult result = new StreamResult(xmlFile);
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                transformer.transform(source, result);
            } catch (Exception e) {
                // presque toutes les erreurs i.e: fichier non trouver, pas le bon fichier etc...
                e.printStackTrace();
            }

        } else {
            Fonction_DataBase.messageAlerte(context.getString(R.string.Projet_non_Trouve), context);
            ModifyActivity.trackerAnalitique("Erreur", "ErrT476");

        }
        context.sendBroadcast( new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile( xmlFile)));
       saveCheckSum(ProjectName,context.getExternalFilesDir(null).getAbsolutePath() + "/");
    }



    /**
     * Collects the pins of the photo named img. Each pin is a list of strings in the order
     * numeroPunaise, Symbole, X, Y, Text, linkPhoto, sens, PunfuturParam1, PunfuturParam2. Each
     * pin is inserted at index 0, so the result lists pins in reverse document order. On a missing
     * file it returns an empty list, and on an error it returns whatever was collected before the
     * throw.
     */
    public static ArrayList<ArrayList> lireImgXML(String img, String ProjectName,int WithBmp, int HeigthBmp, Context context, String AbsolutePath) {
        File projectDir = new File(AbsolutePath + ProjectName+"/" );
        File xmlFile = new File( projectDir, "descripix_file.xml");
        ArrayList<ArrayList> punaiseEtDonnee = new ArrayList<>();

        if (xmlFile.exists()) {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            try {
                DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
                Document documentRoot = builder.parse( xmlFile );

                NodeList nl = documentRoot.getElementsByTagName( "NomImg" );

                int lenghtima = nl.getLength();
                for(int j = 0; j < lenghtima; j++) {
                    if(nl.item(j).getTextContent().equals(img)){
                        // Lookups here go through the photo element that contains the matching
                        // NomImg, so k counts pins within that photo only. The update methods, by
                        // contrast, index whole-document lists. getElementsByTagName searches all
                        // descendants of that photo.
                        int nbrPunaise = ((Element) nl.item(j).getParentNode()).getElementsByTagName("numeroPunaise").getLength();
                        for(int k = 0; k < nbrPunaise; k++) {
                            String numPunaise = ((Element) nl.item(j).getParentNode()).getElementsByTagName("numeroPunaise").item(k).getTextContent();
                            ArrayList <String> donnePunaise = new ArrayList<>();
                            donnePunaise.add(numPunaise);
                            String symb = ((Element) nl.item(j).getParentNode()).getElementsByTagName("Symbole").item(k).getTextContent();
                            donnePunaise.add(symb);
                            if (ProjNewCoordonne(ProjectName, context.getExternalFilesDir(null).getAbsolutePath() + "/")) {
                                // Integer.decode also accepts a sign and 0x or # prefixes, and it
                                // treats a leading 0 as octal. The values this class writes come
                                // from String.valueOf and decode as written. Non-numeric text
                                // throws and ends the whole read.
                                int x = Integer.decode(((Element) nl.item(j).getParentNode()).getElementsByTagName("positionX").item(k).getTextContent());
                                int y =Integer.decode(((Element) nl.item(j).getParentNode()).getElementsByTagName("positionY").item(k).getTextContent());
                                // Reverses the per-mille storage: a stored 500 on a 1080-wide
                                // bitmap gives 500 * 1080 / 1000 = 540. Truncation on both legs
                                // can shift a pin by a pixel: x = 541 is stored as 500 and reads
                                // back as 540.
                                x=x*WithBmp/1000;
                                y=y*HeigthBmp/1000;
                                donnePunaise.add(String.valueOf(x));
                                donnePunaise.add(String.valueOf(y));
                            } else {
                                // Without the flag, positions are returned as the stored text with
                                // no conversion.
                                donnePunaise.add(((Element) nl.item(j).getParentNode()).getElementsByTagName("positionX").item(k).getTextContent());
                                donnePunaise.add(((Element) nl.item(j).getParentNode()).getElementsByTagName("positionY").item(k).getTextContent());
                            }
                            donnePunaise.add(((Element) nl.item(j).getParentNode()).getElementsByTagName("Text").item(k).getTextContent());
                            donnePunaise.add(((Element) nl.item(j).getParentNode()).getElementsByTagName("linkPhoto").item(k).getTextContent());
                            donnePunaise.add(((Element) nl.item(j).getParentNode()).getElementsByTagName("sens").item(k).getTextContent());
                            donnePunaise.add(((Element) nl.item(j).getParentNode()).getElementsByTagName("PunfuturParam1").item(k).getTextContent());
                            donnePunaise.add(((Element) nl.item(j).getParentNode()).getElementsByTagName("PunfuturParam2").item(k).getTextContent());
                            punaiseEtDonnee.add(0, donnePunaise);
                        }
                    }
                }
            } catch (Exception e) {
                // presque toutes les erreurs i.e: fichier non trouver, pas le bon fichier etc...
                e.printStackTrace();
            }
        }
        return punaiseEtDonnee;
           }



    /**
     * Returns the PhotoParent text of the photo named imgNom. If the name occurs more than once it
     * takes the last match, and it returns an empty string when there is no match or the file
     * cannot be read. PhotoParent is looked up document-wide at the NomImg index, so both tags
     * must appear once per photo. A main photo made by NouvImage holds the literal text null here.
     */
    public static String getImageParent(String imgNom, String ProjectName, String AbsolutePath) {
        File projectDir = new File(AbsolutePath + ProjectName+"/" );
        File xmlFile = new File( projectDir, "descripix_file.xml");
        String idImggParent="";
        if (xmlFile.exists()) {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            try {
                DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
                Document documentRoot = builder.parse( xmlFile );
                NodeList nl = documentRoot.getElementsByTagName( "NomImg" );
                int lenghtima = nl.getLength();
                for(int j = 0; j < lenghtima; j++) {
                    if(nl.item(j).getTextContent().equals(imgNom)){
                           idImggParent= documentRoot.getElementsByTagName( "PhotoParent" ).item(j).getTextContent();

                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return idImggParent;
    }


    /**
     * Returns the NomImg of the photo whose photoPrincOuiNon is exactly oui, taking the last one
     * if several are, or an empty string otherwise. First, a file named projectName.xml in the
     * project folder is renamed to descripix_file.xml. Only this method performs that rename, so
     * the other methods see such a project only after it has run once.
     */
    public static String  getImagePrincipal(String projectName, String absolutePath, Context context) {
        File projectDir = new File(absolutePath + projectName+"/" );
        File xmlFileOldver = new File( projectDir, projectName+".xml");
        File xmlFile = new File( projectDir, "descripix_file.xml");
        if (xmlFileOldver.exists()){
            xmlFileOldver.renameTo(xmlFile);
        }
        String imgNome="";
        if (xmlFile.exists()) {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            try {
                DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();

                Document documentRoot = builder.parse( xmlFile );
                documentRoot.setXmlStandalone(true);
                NodeList nl = documentRoot.getElementsByTagName( "photoPrincOuiNon" );

                int lenghtima = nl.getLength();
                for(int j = 0; j < lenghtima; j++) {
                    if(nl.item(j).getTextContent().equals("oui")){
                        // NomImg is taken at the same document-wide index as photoPrincOuiNon,
                        // which pairs them only while each photo has one of each.
                        imgNome= documentRoot.getElementsByTagName( "NomImg" ).item(j).getTextContent();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }else{
           return  "";
        }

        return imgNome;
    }


    /**
     * Returns the text of the first Checksum element. It returns null when the file is missing,
     * cannot be parsed or has no Checksum element; the caught NullPointerException covers that
     * last case.
     */
    public static String getCheckSum(String projectName, String absolutePath) {
        File projectDir = new File(absolutePath + projectName+"/" );
        File xmlFile = new File( projectDir, "descripix_file.xml");
        if (xmlFile.exists()) {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            try {
                DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
                Document documentRoot = builder.parse( xmlFile );
                NodeList CheckSum = documentRoot.getElementsByTagName( "Checksum" );
                return CheckSum.item(0).getTextContent();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }


        return null;
    }

    /**
     * Returns the linkPhoto of the last pin named nomPunaise, or an empty string. nl and lP are
     * both document-wide lists, so index j pairs them only while every pin has exactly one
     * linkPhoto.
     */
    public static String getLinkPunaiseImg(String nomPunaise, String ProjectName, String AbsolutePath) {
        File projectDir = new File(AbsolutePath + ProjectName+"/" );
        File xmlFile = new File( projectDir, "descripix_file.xml");
        String linkPhoto="";
        if (xmlFile.exists()) {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            try {
                DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
                Document documentRoot = builder.parse( xmlFile );
                NodeList nl = documentRoot.getElementsByTagName( "numeroPunaise" );
                NodeList lP = documentRoot.getElementsByTagName( "linkPhoto" );
                int lenghtima = nl.getLength();
                for(int j = 0; j < lenghtima; j++) {
                    if(nl.item(j).getTextContent().equals(nomPunaise)){
                        linkPhoto= lP.item(j).getTextContent();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return linkPhoto;
    }


    /**
     * Appends a new photo to the project root. The photo is built from the asset template
     * new_xml_img.xml, with NomImg, photoPrincOuiNon and PhotoParent filled in. No existing NomImg
     * is checked, so a repeated nameImg yields two photo elements with the same name. The media
     * scan and checksum follow even when the project is missing.
     */
    public static void NouvImage(String projectName,String  nameImg, String parentImg, String idPoint, String principal, Context context) {
        File projectDir = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/" + projectName+"/" );
        File xmlFile = new File( projectDir, "descripix_file.xml");
        if (xmlFile.exists()) {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            InputStream is  ;
            try {
                 is = context.getResources().getAssets().open( "new_xml_img.xml" );
                DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
                Document documentTag = builder.parse(is);

                Document documentRoot = builder.parse( xmlFile );
                Element rootElement = documentTag.getDocumentElement();

                NodeList imgNam = rootElement.getElementsByTagName( "NomImg" );
                Node nodeImg = imgNam.item(0);
                nodeImg.setTextContent( nameImg);

                NodeList ppOuiNon = rootElement.getElementsByTagName( "photoPrincOuiNon" );
                Node ppoNnodePunaise = ppOuiNon.item(0);
                ppoNnodePunaise.setTextContent(principal);

                // The comparison is case-sensitive: only exactly oui marks the main photo, which
                // getImagePrincipal looks for. In that case parentImg is ignored and the literal
                // text null is stored as the parent.
                if (principal.equals("oui")){
                    NodeList ppParent = rootElement.getElementsByTagName( "PhotoParent" );
                    Node pParentnodePunaise = ppParent.item(0);
                    pParentnodePunaise.setTextContent( "null");

                }else {
                    NodeList ppParent = rootElement.getElementsByTagName( "PhotoParent" );
                    Node pParentnodePunaise = ppParent.item(0);
                    pParentnodePunaise.setTextContent( parentImg);
                }
                Element rootElementTable = documentRoot.getDocumentElement();
                // The template root is adopted into the project document and becomes the last
                // child of its root element, so photos stay in creation order in the file.
                documentRoot.adoptNode(rootElement);
                rootElementTable.appendChild(rootElement);

                DOMSource source = new DOMSource(rootElementTable);

                //Write to a file result in transform
                StreamResult result = new StreamResult( xmlFile );

                //transfer in source write in result
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                transformer.transform( source, result );

            } catch (Exception e) {
                // presque toutes les erreurs i.e: fichier non trouver, pas le bon fichier etc...
                e.printStackTrace();
            }

        } else {
            Fonction_DataBase.messageAlerte(context.getString(R.string.Projet_non_Trouve), context);
        }
        context.sendBroadcast( new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile( xmlFile)));
        saveCheckSum(projectName,context.getExternalFilesDir(null).getAbsolutePath() + "/");
    }


    /**
     * Deletes the first pin named nomPunaise, then the first photo whose NomImg equals that pin's
     * linkPhoto, so a pin and the image it links to are removed together. It returns that link, or
     * an empty string when the file is missing or no pin matches. Only one level is removed: pins
     * on the deleted photo go with it, but the photos those pins link to remain.
     */
    public static String SupPunaisImg(String nomPunaise, String projectName, Context context) {
        File projectDir = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/" + projectName+"/" );
        File xmlFile = new File( projectDir, "descripix_file.xml");
        String linkPhoto="";

        if (xmlFile.exists()) {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            try {
                DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
                Document documentRoot = builder.parse( xmlFile );
                NodeList nl = documentRoot.getElementsByTagName( "numeroPunaise" );

                int lenghtima = nl.getLength();
                Element rootElementTable = documentRoot.getDocumentElement();
                for(int j = 0; j < lenghtima; j++) {
                    if(nl.item(j).getTextContent().equals(nomPunaise)){
                         rootElementTable=documentRoot.getDocumentElement();
                         // linkPhoto is read before the removal. The lists from
                         // getElementsByTagName are live, so after removing the pin, item(j) would
                         // point at the next pin.
                         linkPhoto = rootElementTable.getElementsByTagName( "linkPhoto" ).item(j).getTextContent();

                        // The j-th punaise element is taken as the one holding the j-th
                        // numeroPunaise, which requires exactly one numeroPunaise per pin.
                        Node punaiseDelet = rootElementTable.getElementsByTagName( "punaise" ).item(j);
                        punaiseDelet.getParentNode().removeChild(punaiseDelet);
                        // break limits the delete to one pin. nl shrinks after the removal, so
                        // continuing with the old length would skip entries or run past the end.
                        break;
                    }
                }

                // NomImg and photo are paired by index j across the whole document, the same
                // pairing savePunaise uses.
                NodeList nlImg = documentRoot.getElementsByTagName( "NomImg" );
                int lenghtImg = nlImg.getLength();
                for(int j = 0; j < lenghtImg; j++) {
                    if(nlImg.item(j).getTextContent().equals(linkPhoto)){
                        Node ImgDelet = rootElementTable.getElementsByTagName( "photo" ).item(j);
                        ImgDelet.getParentNode().removeChild(ImgDelet);
                        break;
                    }
                }


                DOMSource source = new DOMSource(rootElementTable);
                StreamResult result = new StreamResult(xmlFile);
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                transformer.transform(source, result);
            } catch (Exception e) {
                // presque toutes les erreurs i.e: fichier non trouver, pas le bon fichier etc...
                e.printStackTrace();
            }

        } else {
            Fonction_DataBase.messageAlerte(context.getString(R.string.Projet_non_Trouve), context);
            ModifyActivity.trackerAnalitique("Erreur", "ErrT901");

        }
        context.sendBroadcast( new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile( xmlFile)));
        saveCheckSum(projectName,context.getExternalFilesDir(null).getAbsolutePath() + "/");
        return linkPhoto;
    }


    /**
     * Changes only the user-facing name in the first FutureParamProj1 element. The folder keeps
     * the name oldProjectName, and the checksum is not restamped.
     */
    public static void RenameProjetXML(String oldProjectName, String name_Projet_utilisateur, String absolutePath) {
        File projectDir = new File(absolutePath + oldProjectName+"/" );
        File xmlFile = new File( projectDir, "descripix_file.xml");
        if (xmlFile.exists()) {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            try {
                DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
                Document documentRoot = builder.parse( xmlFile );
                Element rootElement = documentRoot.getDocumentElement();

                NodeList nameProjet = rootElement.getElementsByTagName( "FutureParamProj1" );
                Node nnodeProjet = nameProjet.item(0);
                nnodeProjet.setTextContent(name_Projet_utilisateur);
                DOMSource source = new DOMSource( rootElement );
                StreamResult result = new StreamResult( xmlFile );
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                transformer.transform( source, result );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Returns the first FutureParamProj1 text, or an empty string when the file is missing or
     * unreadable. When the text is exactly removedbyutilisateur000 it returns null instead, so
     * callers must handle both an empty string and null.
     */
    public static String getName_Projet_utilisateur(String projectName, String absolutePath) {
        File projectDir = new File(absolutePath + projectName+"/" );
        File xmlFile = new File( projectDir, "descripix_file.xml");
        String nomUtilisateur="";
        if (xmlFile.exists()) {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            try {
                DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
                Document documentRoot = builder.parse( xmlFile );
                NodeList nodeUser = documentRoot.getElementsByTagName( "FutureParamProj1" );
                nomUtilisateur = nodeUser.item(0).getTextContent();

            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        if (nomUtilisateur.equals("removedbyutilisateur000"))
            return null;
            else return nomUtilisateur;
    }


    /**
     * Returns the same fixed three-letter string on every call and reads no project data.
     */
    public static String get3part() {
        String sufPart="SUY";
        return  sufPart;
    }

    /**
     * Reads every photo and its pins. The result holds one list per photo in document order, each
     * with that photo's pins in reverse order and fields laid out as in lireImgXML. A last entry
     * follows, whose single inner list packs NomImg, photoPrincOuiNon and PhotoParent for every
     * photo in a row. With two photos, the outer list has three entries and the packed list six
     * strings; photo i's values sit at 3i to 3i+2. Positions are returned as stored, without
     * per-mille conversion.
     */
    public static ArrayList<ArrayList<ArrayList<String>>>lireProjetXMLpourPDF (String projectName, String absolutePath) {
        File projectDir = new File(absolutePath + projectName+"/" );
        File xmlFile = new File( projectDir, "descripix_file.xml");
        ArrayList<ArrayList<ArrayList<String>>> photosEtPunaises = new ArrayList<>();

        ArrayList<ArrayList<String>> photo_info = new ArrayList<>();
       // The packed list is created up front but added only after the loop. A missing file
       // therefore returns an empty outer list, and an error partway returns the photo lists read
       // so far without the packed entry.
       photo_info.add(new ArrayList<String>());
        if (xmlFile.exists()) {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            try {
                DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
                Document documentRoot = builder.parse( xmlFile );

                NodeList nl = documentRoot.getElementsByTagName( "NomImg" );
                int lenghtima = nl.getLength();

                for(int j = 0; j < lenghtima; j++) {
                    ArrayList<ArrayList<String>> punaiseEtDonnee = new ArrayList<>();

                           // Each photo contributes three strings in a fixed order. If a photo
                           // lacks photoPrincOuiNon or PhotoParent, item(0) is null and the whole
                           // read aborts at that photo.
                           photo_info.get(0).add(((Element) nl.item(j).getParentNode()).getElementsByTagName("NomImg").item(0).getTextContent());
                            photo_info.get(0).add(((Element) nl.item(j).getParentNode()).getElementsByTagName("photoPrincOuiNon").item(0).getTextContent());
                            photo_info.get(0).add(((Element) nl.item(j).getParentNode()).getElementsByTagName("PhotoParent").item(0).getTextContent());

                    int nbrPunaise = ((Element) nl.item(j).getParentNode()).getElementsByTagName("numeroPunaise").getLength();
                        for(int k = 0; k < nbrPunaise; k++) {
                            ArrayList <String> donnePunaise = new ArrayList<>();
                            String numPunaise = ((Element) nl.item(j).getParentNode()).getElementsByTagName("numeroPunaise").item(k).getTextContent();
                            donnePunaise.add(numPunaise);
                            String symb = ((Element) nl.item(j).getParentNode()).getElementsByTagName("Symbole").item(k).getTextContent();
                            donnePunaise.add(symb);
                            donnePunaise.add(((Element) nl.item(j).getParentNode()).getElementsByTagName("positionX").item(k).getTextContent());
                            donnePunaise.add(((Element) nl.item(j).getParentNode()).getElementsByTagName("positionY").item(k).getTextContent());
                            donnePunaise.add(((Element) nl.item(j).getParentNode()).getElementsByTagName("Text").item(k).getTextContent());
                            donnePunaise.add(((Element) nl.item(j).getParentNode()).getElementsByTagName("linkPhoto").item(k).getTextContent());
                            donnePunaise.add(((Element) nl.item(j).getParentNode()).getElementsByTagName("sens").item(k).getTextContent());
                            donnePunaise.add(((Element) nl.item(j).getParentNode()).getElementsByTagName("PunfuturParam1").item(k).getTextContent());
                            donnePunaise.add(((Element) nl.item(j).getParentNode()).getElementsByTagName("PunfuturParam2").item(k).getTextContent());
                             punaiseEtDonnee.add(0, donnePunaise);

                        }
                        photosEtPunaises.add(punaiseEtDonnee);
                   }
                photosEtPunaises.add(photo_info);


            } catch (Exception e) {
           e.printStackTrace();
            }
        }

        return  photosEtPunaises;
    }

    /**
     * Writes AbsolutPunaiseX and AbsolutPunaiseY unchanged into every pin named numPunaiseMoved.
     * Unlike saveRotatePunaise and the move task, it never applies the per-mille conversion, so
     * the caller must pass values already in the project's stored format.
     */
    public static void saveXYPunaise(String numPunaiseMoved, int AbsolutPunaiseX, int AbsolutPunaiseY, String ProjectName, Context context) {
        File projectDir = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/" + ProjectName+"/" );
        File xmlFile = new File( projectDir, "descripix_file.xml");
        if (xmlFile.exists()) {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            try {
                DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
                Document documentRoot = builder.parse( xmlFile );

                NodeList nl = documentRoot.getElementsByTagName( "numeroPunaise" );

                int lenghtima = nl.getLength();
                Element rootElementTable = documentRoot.getDocumentElement();
                for(int j = 0; j < lenghtima; j++) {
                    if(nl.item(j).getTextContent().equals(numPunaiseMoved)){
                        rootElementTable=documentRoot.getDocumentElement();

                        Node xpunaise = rootElementTable.getElementsByTagName("positionX").item(j);
                        xpunaise.setTextContent(String.valueOf(AbsolutPunaiseX));

                        Node ypunaise = rootElementTable.getElementsByTagName("positionY").item(j);
                        ypunaise.setTextContent(String.valueOf(AbsolutPunaiseY));
                    }
                }

                DOMSource source = new DOMSource(rootElementTable);
                StreamResult result = new StreamResult(xmlFile);
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                transformer.transform(source, result);
            } catch (Exception e) {
                // presque toutes les erreurs i.e: fichier non trouver, pas le bon fichier etc...
                e.printStackTrace();
            }

        } else {
            Fonction_DataBase.messageAlerte(context.getString(R.string.Projet_non_Trouve), context);
            ModifyActivity.trackerAnalitique("Erreur", "ErrT1079");

        }
        saveCheckSum(ProjectName,context.getExternalFilesDir(null).getAbsolutePath() + "/");
    }

    /**
     * Reports whether the project stores pin positions as per-mille of the bitmap size. That is
     * the case only when the first FutureParamProj2 text is exactly new_coord. A missing file, a
     * missing element or a parse failure all give false, meaning raw positions. Callers pass a
     * base path that already ends in a slash and another is added here; java.io.File collapses the
     * doubled separator.
     */
    public static Boolean ProjNewCoordonne(String projectName, String absolutePath) {
        File projectDir = new File(absolutePath + "/" + projectName + "/" );
        File xmlFile = new File( projectDir, "descripix_file.xml");
        String iSNew="false";
        if (xmlFile.exists()) {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            try {
                DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
                Document documentRoot = builder.parse( xmlFile );
                NodeList nodeRead = documentRoot.getElementsByTagName( "FutureParamProj2" );
                iSNew = nodeRead.item(0).getTextContent();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return iSNew.equals("new_coord");

    }

   /**
    * Removes, on a background thread, the first pin whose numeroPunaise equals PunaiseASup, then
    * requests a media scan and restamps the checksum. Unlike the other two tasks, it reports
    * nothing when the project file is missing.
    */
   public static class SupPunaisTextAsync extends AsyncTask<Void, Integer, Void> {
        final private String PunaiseASup;
        final private String NomProjet;
        final private Context context;

        public SupPunaisTextAsync(String punaiseASup,  String nomProjet, Context context){
            NomProjet = nomProjet;
            PunaiseASup=punaiseASup;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {}
        @Override
        protected Void doInBackground(Void... params) {
            File projectDir = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/" + NomProjet+"/" );
            File xmlFile = new File( projectDir, "descripix_file.xml");
            if (xmlFile.exists()) {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                try {
                    DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
                    Document documentRoot = builder.parse( xmlFile );

                    NodeList nl = documentRoot.getElementsByTagName( "numeroPunaise" );

                    int lenghtima = nl.getLength();
                    Element rootElementTable = documentRoot.getDocumentElement();
                    for(int j = 0; j < lenghtima; j++) {
                        if(nl.item(j).getTextContent().equals(PunaiseASup)){
                            rootElementTable=documentRoot.getDocumentElement();
                            // The j-th punaise is removed from the grandparent of the j-th
                            // numeroPunaise, that is, from the photo holding it. If the two index
                            // lists disagree, removeChild throws a DOMException because the pin is
                            // not a child of that node, and the catch leaves the file unchanged.
                            Node punaiseTexte = rootElementTable.getElementsByTagName("numeroPunaise").item(j);
                            Node punaise= rootElementTable.getElementsByTagName("punaise").item(j);
                            punaiseTexte.getParentNode().getParentNode().removeChild(punaise);
                            break;
                        }
                    }

                    DOMSource source = new DOMSource(rootElementTable);
                    StreamResult result = new StreamResult(xmlFile);
                    TransformerFactory transformerFactory = TransformerFactory.newInstance();
                    Transformer transformer = transformerFactory.newTransformer();
                    transformer.transform(source, result);
                } catch (Exception e) {
                    // presque toutes les erreurs i.e: fichier non trouver, pas le bon fichier etc...
                    e.printStackTrace();
                }

            }
            // The scan and checksum also run when the file is missing; saveCheckSum then does
            // nothing.
            context.sendBroadcast( new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile( xmlFile)));
            saveCheckSum(NomProjet,context.getExternalFilesDir(null).getAbsolutePath() + "/");
            return null;
        }
        @Override
        protected void onProgressUpdate(Integer... values) {}
        @Override
        protected void onPostExecute(Void result) {}
    }

   /**
    * Saves a dragged pin's position and sens in the background. PunaiseMoved is read by position:
    * index 0 gives the pin's numeroPunaise via toString, indexes 2 and 3 must be Integer
    * coordinates, and index 6 supplies sens. The missing-file alert waits for onPostExecute so
    * that it is shown on the UI thread.
    */
   public static class saveMovePunaiseAsync extends AsyncTask<Void, Integer, Void> {
        private final Context context;
        private final ArrayList PunaiseMoved;
        private final String NomProjet;
        /**
         * This flag is set in doInBackground and read in onPostExecute. AsyncTask makes fields
         * written in the background step visible to its UI-thread callbacks.
         */
        private boolean projetNonTrouver = false;
        /**
         * WidthBmp and HeigthBmp give the size of the bitmap the coordinates were measured on.
         * They are used only for the per-mille conversion, where a zero throws ArithmeticException
         * out of doInBackground.
         */
        private final int WidthBmp;
        private final int HeigthBmp;

        public saveMovePunaiseAsync(int widthBmp, int heigthBmp, ArrayList punaiseMoved, String nomProjet, Context context){
            this.context = context;
            NomProjet = nomProjet;
            PunaiseMoved=punaiseMoved;
            WidthBmp=widthBmp;
            HeigthBmp=heigthBmp;
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected Void doInBackground(Void... params) {
            File projectDir = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/" + NomProjet+"/" );
            File xmlFile = new File( projectDir, "descripix_file.xml");
            // The casts sit outside the try, so a non-Integer entry throws ClassCastException
            // before any file work.
            int Xpos = (Integer) PunaiseMoved.get(2);
            int Ypos = (Integer) PunaiseMoved.get(3);
            if (Traitement_Xml.ProjNewCoordonne(NomProjet, context.getExternalFilesDir(null).getAbsolutePath() + "/")) {
                // Example: a pin dropped at x = 270 on a 1080-wide bitmap is stored as 270 * 1000
                // / 1080 = 250.
                Xpos = Xpos * 1000 / WidthBmp;
                Ypos = Ypos * 1000 / HeigthBmp;
            }

            if (xmlFile.exists()) {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                try {
                    DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
                    Document documentRoot = builder.parse( xmlFile );


                    NodeList nl = documentRoot.getElementsByTagName( "numeroPunaise" );
                    int lenghtima = nl.getLength();
                    Element rootElementTable = documentRoot.getDocumentElement();
                    for(int j = 0; j < lenghtima; j++) {
                        // The id is compared through its toString text, so an Integer id in the
                        // list matches a stored numeroPunaise with the same digits.
                        if(nl.item(j).getTextContent().equals(PunaiseMoved.get(0).toString())){
                            rootElementTable=documentRoot.getDocumentElement();
                            Node xpunaise = rootElementTable.getElementsByTagName("positionX").item(j);
                            xpunaise.setTextContent(String.valueOf(Xpos));

                            Node ypunaise = rootElementTable.getElementsByTagName("positionY").item(j);
                            ypunaise.setTextContent(String.valueOf(Ypos));

                            Node sns = rootElementTable.getElementsByTagName("sens").item(j);
                            sns.setTextContent(PunaiseMoved.get(6).toString());

                        }
                    }

                    DOMSource source = new DOMSource(rootElementTable);
                    StreamResult result = new StreamResult(xmlFile);
                    TransformerFactory transformerFactory = TransformerFactory.newInstance();
                    Transformer transformer = transformerFactory.newTransformer();
                    transformer.transform(source, result);
                } catch (Exception e) {
                    // presque toutes les erreurs i.e: fichier non trouver, pas le bon fichier etc...
                    e.printStackTrace();
                }

            } else {
                // Only the flag is set here, because doInBackground runs off the UI thread and the
                // alert is raised later.
                projetNonTrouver=true;
            }
            context.sendBroadcast( new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile( xmlFile)));
            saveCheckSum(NomProjet,context.getExternalFilesDir(null).getAbsolutePath() + "/");
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {}

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground has finished, which is why the alert
            // lives here rather than in the background step.
            if (projetNonTrouver)
                Fonction_DataBase.messageAlerte(context.getString(R.string.Projet_non_Trouve), context);
        }
    }

   /**
    * Replaces the Text of every pin named nomPunaise with TextPunaise in the background, then
    * requests a media scan and restamps the checksum. A missing project is reported from
    * onPostExecute on the UI thread. The constructor takes the pin name, then the project, then
    * the text, so the two strings that follow the pin name are easy to swap.
    */
   public static class saveTextPunaiseAsync extends AsyncTask<Void, Integer, Void> {
        final private String nomPunaise;
        final private String TextPunaise;
        final private String NomProjet;
        private boolean projetNonTrouver = false;
        private final Context context;

        public saveTextPunaiseAsync(String nomPunaise, String nomProjet, String textPunaise, Context context){
            NomProjet = nomProjet;
            TextPunaise=textPunaise;
            this.nomPunaise=nomPunaise;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected Void doInBackground(Void... params) {
            File projectDir = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/" + NomProjet+"/" );
            File xmlFile = new File( projectDir, "descripix_file.xml");
            if (xmlFile.exists()) {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                try {
                    DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
                    Document documentRoot = builder.parse( xmlFile );

                    NodeList nl = documentRoot.getElementsByTagName( "numeroPunaise" );
                    int lenghtima = nl.getLength();
                    Element rootElementTable = documentRoot.getDocumentElement();
                    for(int j = 0; j < lenghtima; j++) {
                        if(nl.item(j).getTextContent().equals(nomPunaise)){
                            rootElementTable=documentRoot.getDocumentElement();
                            // Uses the same document-wide index pairing as the other pin updates:
                            // the j-th Text belongs to the j-th numeroPunaise only while each pin
                            // holds one of each.
                            Node textPunaise = rootElementTable.getElementsByTagName("Text").item(j);
                            textPunaise.setTextContent(TextPunaise);
                        }
                    }

                    DOMSource source = new DOMSource(rootElementTable);
                    StreamResult result = new StreamResult(xmlFile);
                    TransformerFactory transformerFactory = TransformerFactory.newInstance();
                    Transformer transformer = transformerFactory.newTransformer();
                    transformer.transform(source, result);
                } catch (Exception e) {
                    // presque toutes les erreurs i.e: fichier non trouver, pas le bon fichier etc...
                    e.printStackTrace();
                }

            } else {
                projetNonTrouver=true;
            }
            // These run on the background thread even when the file is missing, in which case
            // saveCheckSum skips its work. Only the alert is left for the UI thread.
            context.sendBroadcast( new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile( xmlFile)));
            saveCheckSum(NomProjet,context.getExternalFilesDir(null).getAbsolutePath() + "/");
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {}

        @Override
        protected void onPostExecute(Void result) {
            if (projetNonTrouver)
                 Fonction_DataBase.messageAlerte(context.getString(R.string.Projet_non_Trouve), context);
        }
    }


}
