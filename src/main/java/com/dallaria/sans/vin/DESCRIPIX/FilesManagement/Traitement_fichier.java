package com.dallaria.sans.vin.DESCRIPIX.FilesManagement;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.dallaria.sans.vin.DESCRIPIX.Activities.ModifyActivity;
import com.dallaria.sans.vin.DESCRIPIX.BitmapResize;
import com.dallaria.sans.vin.DESCRIPIX.Fonction_DataBase;
import com.dallaria.sans.vin.DESCRIPIX.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Contains all files management functions
 */
public class Traitement_fichier
{
	public static String get1part()
	{
		return "wH";
	}

	/**
	 * Write the image in a jpeg file with an OutPutStream and asks the File Mannager to refresh. The picture space must be floated in the parameters
	 *
	 * @param NomImage
	 * @param NomProjet
	 * @param bitmap
	 * @param context
	 */
	public static void Write_file(String NomImage, String NomProjet, Bitmap bitmap, Context context)
	{
		boolean openmode = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

		if (!openmode)
		{
			// SdCard absente //message alerte
			Fonction_DataBase.messageAlerte(context.getString(R.string.PasAccesSdCard), context);
		}
		else
		{
			String externalfilespath = context.getExternalFilesDir(null).getAbsolutePath();
			OutputStream fOut = null;
			// The project folder is created on first write, so a new project needs no setup step
			// before its first image.
			File APPfile = new File(externalfilespath + "/" + NomProjet + "/");
			File file = new File(APPfile, NomImage + ".jpg");

			if (!APPfile.exists())
			{
				APPfile.mkdirs();
			}

			try
			{
				fOut = new FileOutputStream(file);
				// JPEG at quality 80. The scan broadcast makes the new file visible to the media
				// store and file browsers.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
				// refresh permet l'affichage dans le phoneStorage
				context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
			}
			catch (Exception e)
			{
				// Failures are only printed; the caller gets no signal that the image was not
				// written.
				e.printStackTrace();
			}
			finally
			{
				try
				{
					if (fOut != null)
					{
						fOut.close();
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * renvoie le bitmap d'une image d'un projet, NomImage = nom de l'image
	 *
	 * @param NomImage
	 * @param NomProjet
	 * @param tailleImportationLibre
	 * @param context
	 */
	public static Bitmap getbmp(String NomImage, String NomProjet, int tailleImportationLibre, Context context)
	{
		Boolean miseAJourTerminee = Traitement_Xml.ProjNewCoordonne(NomProjet, context.getExternalFilesDir(null).getAbsolutePath() + "/");

		if (!miseAJourTerminee)
		{
			// When ProjNewCoordonne returns false, the caller's size is overridden with 600 for
			// both width and height.
			tailleImportationLibre = 600;
		}
		boolean openmode = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		String externalfilespath = context.getExternalFilesDir(null).getAbsolutePath();

		if (!openmode)
		{
			ModifyActivity.trackerAnalitique("Erreur", "ErrGetBmpExtSt"); //tracker
			// SdCard absente //message alerte
			Fonction_DataBase.messageAlerte(context.getString(R.string.PasAccesSdCard), context);
		}
		else
		{
			File APPfile = new File(externalfilespath + "/" + NomProjet + "/");
			File file = new File(APPfile, NomImage + ".jpg");
			try
			{
				return BitmapResize.decodeSampledBitmapFromFile(file, tailleImportationLibre, tailleImportationLibre);
			}
			catch (Exception e)
			{
				ModifyActivity.trackerAnalitique("Erreur", "ErrGetBmpDecFile"); //tracker

				e.printStackTrace();
			}
		}

		// Null when storage is not mounted or decoding throws.
		return null;
	}

	/**
	 * supprime le fichier image d'une punaise supplementaire, NomImageSup = nom de l'image
	 *
	 * @param NomImageSup
	 * @param NomProjet
	 * @param context
	 *
	 */
	public static void supImagePunaiseSup(String NomImageSup, String NomProjet, Context context)
	{
		boolean openmode = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

		if (!openmode)
		{
			// SdCard absente //message alerte
			Fonction_DataBase.messageAlerte(context.getString(R.string.PasAccesSdCard), context);
		}
		else
		{
			String externalfilespath = context.getExternalFilesDir(null).getAbsolutePath();
			File APPfile = new File(externalfilespath + "/" + NomProjet + "/");
			File file = new File(APPfile, NomImageSup + ".jpg");

			try
			{
				// File.delete returns false instead of throwing for a missing file, and the result
				// is not checked.
				file.delete();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes a given file or folder
	 *
	 * @param dir
	 */
	private static boolean deleteDir(File dir)
	{
		// Children are deleted first because File.delete fails on a non-empty directory. The first
		// failure stops the walk and returns false, leaving the remaining entries in place. A
		// plain file skips the loop and is deleted directly.
		if (dir != null && dir.isDirectory())
		{
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++)
			{
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success)
				{
					return false;
				}
			}
		}

		// The directory is now empty so delete it
		return dir.delete();
	}

	/**
	 * Gets the path from uri
	 *
	 * @param data
	 * @param context
	 *
	 * @return
	 */
	@SuppressWarnings({"deprecation"})
	public static String URItoPath(Intent data, Context context)
	{
		Uri contentUri = data.getData();
		if (contentUri == null)
		{
			return null;
		}
		Cursor cursor = null;
		try
		{
			String[] proj = {MediaStore.Images.Media.DATA};
			CursorLoader loader = new CursorLoader(context, contentUri, proj, null, null, null);
			cursor = loader.loadInBackground();
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if (!cursor.moveToFirst())
			{
				// The string "null", not null, is returned when the cursor has no row; null is
				// returned only when the intent carries no URI.
				return "null";
			}

			return cursor.getString(column_index);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	/**
	 * Gets all the projects folders in the app storage and returns it a ArrayList with each file int name and his user name
	 *
	 * @param ExternalFileDir
	 *
	 * @return
	 */
	public static ArrayList<ArrayList<String>> lireListeProjet(String ExternalFileDir)
	{
		ArrayList<ArrayList<String>> liste = new ArrayList<>();
		File dirExterneFile = new File(ExternalFileDir);
		File[] dossierFichier = dirExterneFile.listFiles();
		int iterateur = 0;

		for (int i = 0; i < dossierFichier.length; i++)
		{
			String nomUtilisateur = Traitement_Xml.getName_Projet_utilisateur(dossierFichier[i].getName(), ExternalFileDir);
			// Folders without a user name (null or "") are left out. iterateur - 1 always equals
			// liste.size(), so each add appends. Each inner list holds the storage folder name at
			// index 0 and the user name at index 1.
			if ((nomUtilisateur != null) && (!nomUtilisateur.equals("")))
			{
				iterateur++;
				ArrayList<String> nom = new ArrayList<>();
				nom.add(0, dossierFichier[i].getName());
				nom.add(1, nomUtilisateur);
				liste.add(iterateur - 1, nom);
			}
		}

		return liste;
	}

	/**
	 * Check if there is a project with the same user name
	 *
	 * @param NomProjetUtilisateur
	 * @param ExternalFileDir
	 *
	 * @return
	 */
	public static Boolean ProjetExist(String NomProjetUtilisateur, String ExternalFileDir)
	{
		File dirExterneFile = new File(ExternalFileDir);
		File[] dossierFichier = dirExterneFile.listFiles();

		for (int i = 0; i < dossierFichier.length; i++)
		{
			String nomStockage = dossierFichier[i].getName();
			String nomUtilisateur = Traitement_Xml.getName_Projet_utilisateur(nomStockage, ExternalFileDir);

			// Compares user names, not storage folder names, so two folders can be told apart only
			// by their descriptors.
			if (nomUtilisateur.equals(NomProjetUtilisateur))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Load bitmap from principal image in a project
	 *
	 * @param liste
	 * @param ExternalFileDir
	 * @param context
	 *
	 * @return
	 */
	public static ArrayList<Bitmap> lireListeBitmapProjet(ArrayList<ArrayList<String>> liste, String ExternalFileDir, Context context)
	{
		ArrayList<Bitmap> listeBmp = new ArrayList<>();

		for (int i = 0; i < liste.size(); i++)
		{
			//recherche du nom de l'image a charger autre que descripixIcon
			String image =
				Traitement_Xml.getImagePrincipal(liste.get(i).get(0), ExternalFileDir, context);
			File file = new File(ExternalFileDir + liste.get(i).get(0) + "/" + image + ".jpg");
			if (file.exists())
			{
				listeBmp.add(BitmapResize.decodeSampledBitmapFromFile(file, 100, 100));
			}
			else
			{
				listeBmp.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.project_corrupted));
			}
		}

		return listeBmp;
	}

	/**
	 * recupere le bitmap a afficher de l'image principale dans un projet
	 *
	 * @param NomProjetSelect
	 * @param ExternalFileDir
	 * @param context
	 *
	 * @return
	 */
	public static Bitmap getBitmapProjetForGrid(String NomProjetSelect, String ExternalFileDir, Context context)
	{
		String NomImagePrinciPal = Traitement_Xml.getImagePrincipal(NomProjetSelect, ExternalFileDir, context);
		Bitmap bmp = null;
		// Returns null when the project has no principal image name, and the placeholder when the
		// name exists but the file does not.
		if (!NomImagePrinciPal.equals(""))
		{
			File imgFile = new File(ExternalFileDir + NomProjetSelect + "/" + NomImagePrinciPal + ".jpg");
			if (imgFile.exists())
			{
				bmp = BitmapResize.decodeSampledBitmapFromFile(imgFile, 100, 100);
			}
			else
			{
				bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.project_corrupted);
			}
		}

		return bmp;
	}

	/**
	 * return a list of all file in a directory
	 *
	 * @param ExternalFileDir
	 *
	 * @return
	 */
	public static ArrayList<String> lireListeFichiersProjet(String ExternalFileDir)
	{
		ArrayList<String> listeNomFiles = new ArrayList<>();
		File dirExterneFile = new File(ExternalFileDir);
		File[] dossierFichier = dirExterneFile.listFiles();

		for (int i = 0; i < dossierFichier.length; i++)
		{
			// Lists direct entries only, as absolute paths, in the order listFiles returns them.
			listeNomFiles.add(i, dossierFichier[i].getAbsolutePath());
		}

		return listeNomFiles;
	}

	/**
	 * Make a zip file from a list of path files of a project
	 *
	 * @param listePath
	 * @param fileNameNew
	 */
	public static void zip(ArrayList<String> listePath, String fileNameNew, Context context)
	{
		try
		{
			FileOutputStream dest = new FileOutputStream(fileNameNew);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
				dest));
			byte data[] = new byte[1024];
			int count;
			for (int i = 0; i < listePath.size(); i++)
			{
				FileInputStream fi = new FileInputStream(listePath.get(i));
				BufferedInputStream origin = new BufferedInputStream(fi, 1024);
				// The entry name is the part after the last "/", e.g. "/x/proj/img1.jpg" gives
				// "img1.jpg", so the archive is flat. Two paths with the same file name make
				// putNextEntry throw on the duplicate, and the catch below ends the archive there.
				ZipEntry entry = new ZipEntry(listePath.get(i).substring(
					listePath.get(i).lastIndexOf("/") + 1));
				out.putNextEntry(entry);
				while ((count = origin.read(data, 0, 1024)) != -1)
				{
					out.write(data, 0, count);
				}
				origin.close();
			}
			out.close();

			// refresh permet l'affichage dans le phoneStorage
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(fileNameNew))));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Gets the files from inDir to outDir
	 *
	 * @param inDir
	 * @param outDir
	 * @throws IOException
	 */
	public static void CopyFolderForReadOnly(String inDir, String outDir) throws IOException
	{
		InputStream in = null;
		OutputStream out = null;
		File indir = new File(inDir);
		File outdir = new File(outDir);

		//si indir n'est pas un dossier
		if (!indir.isDirectory())
		{
			in = new FileInputStream(indir);
			out = new FileOutputStream(outdir);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, read);
			}
			in.close();
			out.close();

			return;
		}

		if (!outdir.exists())
		{
			outdir.mkdirs();
		}

		String[] children = indir.list();
		for (String child : children)
		{
			File innerIndir = new File(indir, child);
			File innerOutdir = new File(outdir, child);
			CopyFolderForReadOnly(innerIndir.toString(), innerOutdir.toString());
		}
	}

	/**
	 * Resolves a zip entry name inside the given folder, returns null if it would be written outside of it
	 *
	 * @param dossier
	 * @param nomEntree
	 *
	 * @return
	 * @throws IOException
	 */
	private static File fichierEntree(File dossier, String nomEntree) throws IOException
	{
		// Resolves the entry against the target folder and compares canonical paths, so "../x.jpg"
		// or a symlinked parent that lands outside the folder gives null. The separator is
		// appended so that a sibling such as "projA2" does not pass as a prefix of "projA"; an
		// empty entry name resolves to the folder itself and also gives null.
		File cible = new File(dossier, nomEntree);
		String base = dossier.getCanonicalPath() + File.separator;
		if (!cible.getCanonicalPath().startsWith(base))
		{
			return null;
		}
		return cible;
	}

	/**
	 * load and return projet user name
	 *
	 * @param dirZipChoisi
	 * @param nameZip
	 * @param outDir
	 *
	 * @return
	 */
	public static String unzip(String dirZipChoisi, String nameZip, String outDir)
	{
		boolean trouveXml = false;
		String newName = "";
		try
		{
			//New dossier
			File dossierDecompress = new File(outDir + "/" + nameZip);
			if (!dossierDecompress.exists())
			{
				dossierDecompress.mkdirs();
			}
			//Read zip archive that exists on sd card storage
			FileInputStream fisCompress = new FileInputStream(dirZipChoisi);
			ZipInputStream zisCompress = new ZipInputStream(fisCompress);
			ZipEntry ze;
			FileOutputStream fos;

			while ((ze = zisCompress.getNextEntry()) != null)
			{
				// Only an entry named exactly descripix_file.xml counts as the project descriptor;
				// it is written under that fixed name in the new folder, and every other entry
				// goes through fichierEntree.
				if (ze.getName().equals("descripix_file.xml"))
				{
					fos = new FileOutputStream(outDir + "/" + nameZip + "/descripix_file.xml");
					trouveXml = true;
				}
				else
				{
					File cible = fichierEntree(dossierDecompress, ze.getName());
					if (cible == null)
					{
						zisCompress.closeEntry();
						continue;
					}
					fos = new FileOutputStream(cible);
				}

				BufferedOutputStream bos = new BufferedOutputStream(fos, 1024);
				byte[] buffer2 = new byte[1024];
				int size;
				while ((size = zisCompress.read(buffer2, 0, buffer2.length)) >= 0)
				{
					bos.write(buffer2, 0, size);
				}
				zisCompress.closeEntry();
				bos.close();
			}

			zisCompress.close();

			// Returns null when the archive had no descriptor entry, and "" when an exception
			// stops the work before the user name is read.
			if (!trouveXml)
			{
				newName = null;
			}
			else
			{
				newName = Traitement_Xml.getName_Projet_utilisateur(nameZip, outDir);
				if (newName.equals(""))
				{
					// sans nom utilisateur, le nom du dossier sert de nom de projet
					newName = nameZip;
					Traitement_Xml.RenameProjetXML(nameZip, nameZip, outDir);
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(e);
		}

		return newName;
	}

	public static void unzipReplace(String dirZipChoisi, String nameZip, String oldNameZip, String outDir)
	{
		//supprimer le projet existant
		SupProjetAsync supProjetA = new SupProjetAsync(getNameProjetInt(oldNameZip, outDir), outDir);
		supProjetA.execute();

		try
		{
			//New dossier
			File dossierDecompress = new File(outDir + "/" + nameZip);
			if (!dossierDecompress.exists())
			{
				dossierDecompress.mkdirs();
			}
			//Read zip archive that exists on sd card storage
			FileInputStream fisCompress = new FileInputStream(dirZipChoisi);
			ZipInputStream zisCompress = new ZipInputStream(fisCompress);
			ZipEntry ze;
			FileOutputStream fos;
			while ((ze = zisCompress.getNextEntry()) != null)
			{
				// Any entry whose name ends in ".xml", whatever its base name, becomes
				// descripix_file.xml. A name with no dot makes substring(-1) throw, which ends the
				// whole extraction through the catch below.
				String extension = ze.getName().substring(ze.getName().lastIndexOf("."));

				if (extension.equals(".xml"))
				{
					fos = new FileOutputStream(outDir + "/" + nameZip + "/descripix_file.xml");
				}
				else
				{
					File cible = fichierEntree(dossierDecompress, ze.getName());
					if (cible == null)
					{
						zisCompress.closeEntry();
						continue;
					}
					fos = new FileOutputStream(cible);
				}

				BufferedOutputStream bos = new BufferedOutputStream(fos, 1024);
				byte[] buffer2 = new byte[1024];
				int size;
				while ((size = zisCompress.read(buffer2, 0, buffer2.length)) >= 0)
				{
					bos.write(buffer2, 0, size);
				}
				zisCompress.closeEntry();
				bos.close();
			}

			zisCompress.close();
		}
		catch (Exception e)
		{
			System.out.println(e);
		}
	}

	public static void unzipRenamed(String dirZipChoisi, String nameZip, String NomUtilisateur, String outDir)
	{
		try
		{
			//New dossier
			File dossierDecompress = new File(outDir + nameZip);
			if (!dossierDecompress.exists())
			{
				dossierDecompress.mkdirs();
			}
			//Read zip archive that exists on sd card storage
			FileInputStream fisCompress = new FileInputStream(dirZipChoisi);
			ZipInputStream zisCompress = new ZipInputStream(fisCompress);
			ZipEntry ze;
			FileOutputStream fos;
			while ((ze = zisCompress.getNextEntry()) != null)
			{
				String extension = ze.getName().substring(ze.getName().lastIndexOf("."));

				if (extension.equals(".xml"))
				{
					fos = new FileOutputStream(outDir + nameZip + "/descripix_file.xml");
				}
				else
				{
					File cible = fichierEntree(dossierDecompress, ze.getName());
					if (cible == null)
					{
						zisCompress.closeEntry();
						continue;
					}
					fos = new FileOutputStream(cible);
				}

				BufferedOutputStream bos = new BufferedOutputStream(fos, 1024);
				byte[] buffer2 = new byte[1024];
				int size;
				while ((size = zisCompress.read(buffer2, 0, buffer2.length)) >= 0)
				{
					bos.write(buffer2, 0, size);
				}
				zisCompress.closeEntry();
				bos.close();
			}

			zisCompress.close();

			Traitement_Xml.RenameProjetXML(nameZip, NomUtilisateur, outDir);
		}
		catch (Exception e)
		{
			System.out.println(e);
		}
	}

	public static void unzipExempleProj(String dirZipChoisi, String nameZip, String NomUtilisateur, String outDir)
	{
		try
		{
			//New dossier
			File dossierDecompress = new File(outDir + nameZip);
			if (!dossierDecompress.exists())
			{
				dossierDecompress.mkdirs();
			}
			//Read zip archive that exists on sd card storage
			FileInputStream fisCompress = new FileInputStream(dirZipChoisi);
			ZipInputStream zisCompress = new ZipInputStream(fisCompress);
			ZipEntry ze;
			FileOutputStream fos;
			while ((ze = zisCompress.getNextEntry()) != null)
			{
				String extension = ze.getName().substring(ze.getName().lastIndexOf("."));

				if (extension.equals(".xml"))
				{
					fos = new FileOutputStream(outDir + nameZip + "/descripix_file.xml");
				}
				else
				{
					File cible = fichierEntree(dossierDecompress, ze.getName());
					if (cible == null)
					{
						zisCompress.closeEntry();
						continue;
					}
					fos = new FileOutputStream(cible);
				}

				BufferedOutputStream bos = new BufferedOutputStream(fos, 1024);
				byte[] buffer2 = new byte[1024];
				int size;
				while ((size = zisCompress.read(buffer2, 0, buffer2.length)) >= 0)
				{
					bos.write(buffer2, 0, size);
				}
				zisCompress.closeEntry();
				bos.close();
			}

			zisCompress.close();

			Traitement_Xml.RenameProjetXML(nameZip, NomUtilisateur, outDir);
		}
		catch (Exception e)
		{
			System.out.println(e);
		}
	}

	/**
	 * Writes the screenshot in a jpeg file with an OutPutStream and asks the File Manager to refresh. The picture space must be floated in the parameters
	 *
	 * @param NomImage
	 * @param bitmap
	 * @param context
	 */
	public static File Write_ScreenShoot(String NomImage, Bitmap bitmap, Context context)
	{
		Bitmap imageIconBmp;
		boolean openmode = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

		if (!openmode)
		{
			// SdCard absente //message alerte
			Fonction_DataBase.messageAlerte(context.getString(R.string.PasAccesSdCard), context);

			return null;
		}
		else
		{
			//insere le icon
			imageIconBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_screen_shot);
			// Draws into a new bitmap of the same size and config so the source bitmap is left
			// untouched. The icon is placed flush with the bottom-left corner, e.g. at y = 1920 -
			// 64 = 1856 for a 1920 px screen and a 64 px icon.
			Bitmap mutableBitmapScreen = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
			Canvas canvas = new Canvas(mutableBitmapScreen);
			canvas.drawBitmap(bitmap, 0, 0, null);
			canvas.drawBitmap(imageIconBmp, 0, bitmap.getHeight() - imageIconBmp.getHeight(), null);

			//regarde si les pop gui ouvrable sont ouvert si oui prendre leur bitmap et les inserrer dans le bitmap global
			//takeScreenShoot de la popup menu
			if ((Fonction_DataBase.popupPunaise != null) && (Fonction_DataBase.popupPunaise.isShowing()))
			{
				//sauvergarde l'image visible et l'ecrase pour sauvegarder l'ecran
				View v1 = Fonction_DataBase.popupPunaise.getContentView();
				int[] location = new int[2];
				v1.getLocationOnScreen(location);
				v1.setDrawingCacheEnabled(true);
				v1.buildDrawingCache();
				canvas.drawBitmap(v1.getDrawingCache(), location[0], location[1], null);
			}
			//takeScreenShoot de la popup rotation
			if ((Fonction_DataBase.popupRotate != null) && (Fonction_DataBase.popupRotate.isShowing()))
			{
				//sauvergarde l'image visible et l'ecrase pour sauvegarder l'ecran
				View v1 = Fonction_DataBase.popupRotate.getContentView();
				int[] location = new int[2];
				v1.getLocationOnScreen(location);
				v1.setDrawingCacheEnabled(true);
				v1.buildDrawingCache();
				canvas.drawBitmap(v1.getDrawingCache(), location[0], location[1], null);
			}
			//takeScreenShoot de la popup description
			if ((Fonction_DataBase.popup != null) && (Fonction_DataBase.popup.isShowing()))
			{
				//sauvergarde l'image visible et l'ecrase pour sauvegarder l'ecran
				View v1 = Fonction_DataBase.popup.getContentView();
				int[] location = new int[2];
				v1.getLocationOnScreen(location);
				v1.setDrawingCacheEnabled(true);
				v1.buildDrawingCache();
				canvas.drawBitmap(v1.getDrawingCache(), location[0], location[1], null);
			}

			OutputStream fOut = null;

			// Screenshots go to a DescriPix folder in shared external storage, not the
			// app-specific folder used for projects.
			File APPfile = new File(Environment.getExternalStorageDirectory().toString() + "/DescriPix/");

			File file = new File(APPfile, NomImage + ".jpg");

			if (!APPfile.exists())
			{
				APPfile.mkdirs();
			}

			try
			{
				fOut = new FileOutputStream(file);
				mutableBitmapScreen.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
				// refresh permet l'affichage dans le phoneStorage
				context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					if (fOut != null)
					{
						fOut.close();
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			// The file is returned even if the write failed; errors are only printed.
			return file;
		}
	}

	public static void ConvertirProjetAfterV1_8_3(String ExternalFileDir)
	{
		File dirExterneFile = new File(ExternalFileDir);
		File[] dossierFichier = dirExterneFile.listFiles();

		for (int i = 0; i < dossierFichier.length; i++)
		{
			File dirPath = new File(ExternalFileDir + dossierFichier[i].getName() + "/");
			File fileXMLOld = new File(dirPath, dossierFichier[i].getName() + ".xml");

			File fileXMLNew = new File(dirPath, "descripix_file.xml");

			// Projects that still carry "<folder>.xml" get it renamed to descripix_file.xml, and
			// the user name is then set to the folder name. Once renamed, the old file is gone, so
			// running this again leaves the project alone.
			if (fileXMLOld.exists())
			{
				fileXMLOld.renameTo(fileXMLNew);

				Traitement_Xml.RenameProjetXML(dossierFichier[i].getName(), dossierFichier[i].getName(), ExternalFileDir);
			}
		}
	}

	/**
	 * Maps a user name to its storage folder name; null when no project has that user name.
	 */
	private static String getNameProjetInt(String oldNameZip, String ExternalFileDir)
	{
		File dirExterneFile = new File(ExternalFileDir);
		File[] dossierFichier = dirExterneFile.listFiles();

		for (int i = 0; i < dossierFichier.length; i++)
		{
			String nomStockage = dossierFichier[i].getName();
			String nomUtilisateur = Traitement_Xml.getName_Projet_utilisateur(nomStockage, ExternalFileDir);

			if (nomUtilisateur.equals(oldNameZip))
			{
				return nomStockage;
			}
		}

		return null;
	}

	public static void importProjet(String dirZipChoisi, String nameZip, String outDir, String ExternalFileDir, String ExternalFileDirAutre, Context context)
	{
		String cheminDecompress = ExternalFileDir + "/" + outDir;
		// Extracts into ExternalFileDir/outDir as a staging folder, reusing outDir as the project
		// folder name; the returned value is the user name read from the descriptor.
		String nameUtilisateur = unzip(dirZipChoisi + "/" + nameZip, outDir, ExternalFileDir);
		Boolean trouve = false;

		File file = new File(cheminDecompress + "/");
		File[] listFiles = file.listFiles();
		for (int i = 0; i < listFiles.length; i++)
		{
			String extension = "";
			String fileName = listFiles[i].getName();
			int indexPoint = fileName.lastIndexOf(".");

			if (indexPoint != -1)
			{
				extension = fileName.substring(indexPoint);
			}

			// A user-name clash is checked only when the staging folder holds an .xml file; on a
			// clash the choice between rename and replace is handed off and the staging folder is
			// not moved.
			if (extension.equals(".xml"))
			{
				if (Traitement_fichier.ProjetExist(nameUtilisateur, ExternalFileDirAutre))
				{
					Fonction_DataBase.ImpExpChoixRemameReplace(context, dirZipChoisi, nameZip, nameUtilisateur, outDir);
					trouve = true;
				}
			}
		}

		if (!trouve)
		{
			File f = new File(ExternalFileDirAutre + outDir);
			if (!f.exists())
			{
				f.mkdirs();
			}
			else
			{
				//supprimer dossier existant meme si n'a pas d'xml pour eviter rencontre de plusieur dossier meme nom
				deleteDir(f);
				f.mkdirs();
			}
			// Moves the staging folder into ExternalFileDirAutre under the same folder name.
			file.renameTo(new File(f.getAbsolutePath()));
			Toast.makeText(context, context.getString(R.string.Projet_importer), Toast.LENGTH_LONG).show();
			file.delete();
		}
	}

	public static void savefileFromCloudToCache(Uri uri, String savePath)
	{
		// The URI path is opened as a local file path. Passing false truncates any existing file
		// at savePath; on an IO error the file at savePath is deleted.
		String filePath = uri.getPath();
		BufferedInputStream in = null;
		BufferedOutputStream out = null;

		try
		{
			in = new BufferedInputStream(new FileInputStream(filePath));
			out = new BufferedOutputStream(new FileOutputStream(savePath, false));

			byte[] buf = new byte[1024];
			int count;

			while ((count = in.read(buf)) != -1)
			{
				out.write(buf, 0, count);
			}
		}
		catch (IOException e)
		{
			// No copy is left behind, neither a partial one nor an earlier pick's.
			new File(savePath).delete();
		}
		finally
		{
			try
			{
				if (in != null)
				{
					in.close();
				}
				if (out != null)
				{
					out.close();
				}
			}
			catch (IOException e)
			{
			}
		}
	}

	public static Boolean NomImageExist(String NomProjetUtilisateur, String NomImageUtilisateur, String ExternalFileDir)
	{
		// The first argument is used directly as the folder name under ExternalFileDir, which must
		// end with a separator.
		File APPfile = new File(ExternalFileDir + NomProjetUtilisateur + "/");
		File file = new File(APPfile, NomImageUtilisateur + ".jpg");

		return file.exists();
	}

	//Async tasks
	/**
	 * Deletes all the cache dir files
	 */
	public static class ViderCacheAsync extends AsyncTask<Void, Integer, Void>
	{
		private final Context context;

		public ViderCacheAsync(Context context)
		{
			this.context = context;
		}

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected Void doInBackground(Void... params)
		{

			try
			{
				// Null when shared storage is unavailable. deleteDir also removes the cache folder
				// itself, not just its contents.
				File externalCacheDir = context.getExternalCacheDir();
				if (externalCacheDir != null)
				{
					if (externalCacheDir.isDirectory())
					{
						deleteDir(externalCacheDir);
					}
				}

			}
			catch (Exception e)
			{
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
		}

	}

	/**
	 * Rename the project in the xml file
	 */
	public static class RenameProjetAsync extends AsyncTask<Void, Integer, Void>
	{
		private final String NomProjetInt;
		private final String NomProjetUtilisateur;
		private final String ExternalFileDir;
		private final Context context;
		private boolean PasAccesSDCard = false;

		public RenameProjetAsync(String _NomProjetInt, String _NomProjetUtilisateur, String _ExternalFileDir, Context context)
		{
			this.NomProjetInt = _NomProjetInt;
			this.NomProjetUtilisateur = _NomProjetUtilisateur;
			this.ExternalFileDir = _ExternalFileDir;
			this.context = context;
		}

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected Void doInBackground(Void... params)
		{

			boolean accesSd = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

			// The flag is set here and the alert is raised in onPostExecute, which runs on the UI
			// thread.
			if (!accesSd)
			{
				PasAccesSDCard = true;
			}
			else
			{
				Traitement_Xml.RenameProjetXML(NomProjetInt, NomProjetUtilisateur, ExternalFileDir);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (PasAccesSDCard)
			{
				Fonction_DataBase.messageAlerte(context.getString(R.string.PasAccesSdCard), context);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
		}
	}

	/**
	 * Deletes a project
	 */
	public static class SupProjetAsync extends AsyncTask<Void, Integer, Void>
	{
		private final String NomProjet;
		private final String ExternalFilesDir;

		public SupProjetAsync(String _NomProjet, String _ExternalFilesDir)
		{
			this.NomProjet = _NomProjet;
			this.ExternalFilesDir = _ExternalFilesDir;
		}

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// ExternalFilesDir must end with a separator. Only one level is deleted: a non-empty
			// subfolder stays, and then the project folder delete fails too.
			File dirPath = new File(ExternalFilesDir + NomProjet + "/");

			try
			{
				String[] children = dirPath.list();
				for (int i = 0; i < children.length; i++)
				{
					new File(dirPath, children[i]).delete();
				}
				dirPath.delete();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
		}
	}
}
