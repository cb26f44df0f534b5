/*
 * Screen for importing a project archive and for exporting, sending, deleting or turning a stored
 * project into a PDF. Each of the four project actions calls AfficheGrilleProjForSendAsync with an
 * action string. That method reads the project list from the app's external files directory and
 * shows a grid dialog whose item click branches on the same string. The first thumbnail loads at
 * once and the rest load on a worker thread. That worker, the Handler and the click listener share
 * the ThreadshouldContinue flag. Import goes through FileChooser and onActivityResult, and PDF
 * generation runs in GenPDFAsync with the screen orientation held.
 */
package com.dallaria.sans.vin.DESCRIPIX.Activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallaria.sans.vin.DESCRIPIX.Adapters.DrawerItemCustomAdapter;
import com.dallaria.sans.vin.DESCRIPIX.Adapters.ListeProjetGridViewAdapter2;
import com.dallaria.sans.vin.DESCRIPIX.Adapters.ObjectDrawerItem;
import com.dallaria.sans.vin.DESCRIPIX.FileBrowser.FileChooser;
import com.dallaria.sans.vin.DESCRIPIX.FilesManagement.Traitement_Xml;
import com.dallaria.sans.vin.DESCRIPIX.FilesManagement.Traitement_fichier;
import com.dallaria.sans.vin.DESCRIPIX.Fonction_DataBase;
import com.dallaria.sans.vin.DESCRIPIX.R;
import com.dallaria.sans.vin.DESCRIPIX.UI.UIClass;
import com.dallaria.sans.vin.DESCRIPIX.pdf_gen.GenPdfFile;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Activity behind the import/export screen; it also hosts the navigation drawer shared with the
 * other screens.
 */
public class Import_Export extends AppCompatActivity {

    //Déclaration de la Dialog
    Dialog DialQuiterApp;
    /**
     * Kept as fields because the export and delete dialogs are created after their button
     * listeners, which dismiss them through these references.
     */
    Dialog dialogExport;
    Dialog dialogDelete;

    /**
     * Request code passed to FileChooser, so onActivityResult handles only that chooser's result.
     */
    private static final int REQUEST_PATH = 1;
    /**
     * Longest image side used for PDF generation, reset in onCreate to 60% of the larger screen
     * dimension. Being static, the latest created instance sets it.
     */
    public static int MaxImageSize = 800;
    /**
     * Ends with a slash so a project folder name from the list can be appended directly to build
     * its path.
     */
    private String ExternalFileDIrAbsPath;

    private GridView grid;

    /**
     * One entry per project. Index 0 is the project folder name under the files directory, and
     * index 1 is the name used for the grid label, the archive file and the PDF file.
     */
    private ArrayList<ArrayList<String>> ListeTextProjetNew = new ArrayList<>();

    ListeProjetGridViewAdapter2 adapterGrid = null;

    /**
     * Cleared when a grid item is tapped. This stops the thumbnail worker from adding further
     * bitmaps and stops the Handler from refreshing the adapter.
     */
    boolean ThreadshouldContinue;

    /**
     * Cache directory without a trailing slash. The read-only export builds its modified copy of
     * the project here.
     */
    private String ExternalCachDir;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Static so the static trackerAnalitique can use it. onCreate must have run once before any
     * event is logged.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;
    
    /**
     * Shared between onPreExecute and onPostExecute of GenPDFAsync, which show and dismiss it.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import__export);

        // Cached once here and reused by the read-only export branch.
        ExternalCachDir = getExternalCacheDir().getAbsolutePath();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        ExternalFileDIrAbsPath = getExternalFilesDir(null).getAbsolutePath() + "/";

        // The drawer uses the first four titles of this array, so the array must hold at least
        // four entries.
        String[] navMenuTitles = getResources().getStringArray(R.array.navigation_drawer_items_array);
        mDrawerLayout  = findViewById(R.id.drawer_layout_ImportExpo);
        ListView mDrawerList = findViewById(R.id.left_drawer);
        // Entry order must match the positions handled in DrawerItemClickListener.selectItem: 0
        // modify, 1 this screen, 2 share, 3 upgrade.
        ObjectDrawerItem[] drawerItem = new ObjectDrawerItem[4];

        drawerItem[0] = new ObjectDrawerItem(android.R.drawable.ic_menu_view, navMenuTitles[0]);
        drawerItem[1] = new ObjectDrawerItem(android.R.drawable.stat_notify_sdcard, navMenuTitles[1] );
        drawerItem[2] = new ObjectDrawerItem(android.R.drawable.ic_menu_share, navMenuTitles[2] );
        drawerItem[3] = new ObjectDrawerItem(android.R.drawable.stat_sys_upload, navMenuTitles[3] );

        DrawerItemCustomAdapter adapter = new DrawerItemCustomAdapter(this,R.layout.nav_drawer_item_row, drawerItem );
        mDrawerList.setAdapter(adapter);

        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // Each open or close of the drawer calls invalidateOptionsMenu, so the toolbar menu is
        // rebuilt. The same string resource serves as both open and close description.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.about,R.string.about){

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }


        };

        mDrawerToggle.setDrawerIndicatorEnabled(true);

        // The five action rows of the screen layout: import, export, send, remove and PDF.
        final LinearLayout PopuplayoutImport       = findViewById(R.id.popupLigneImport);
        final LinearLayout PopuplayoutExport        = findViewById(R.id.popupLigneExport);
        final LinearLayout PopuplayoutSend          = findViewById(R.id.popupLigneSend);
        final LinearLayout PopuplayoutRemove        = findViewById(R.id.popupLigneRemove);
        final LinearLayout PopuplayoutGenPDF        = findViewById(R.id.popupLignePDF);

        PopuplayoutImport.setOnClickListener( new View.OnClickListener() {

            public void onClick(View v) {
                // On demarre une nouvelle activité avec le sélecteur de fichiers.
                Intent intent = new Intent(Import_Export.this,FileChooser.class);
                // The picked path and file name come back in onActivityResult under the extras
                // GetPath and GetFileName.
                startActivityForResult(intent,REQUEST_PATH);

            }
        });

        // Export, send, delete and PDF share one method. The string chosen here selects the dialog
        // layout and the click branch, and must match the case labels there exactly.
        PopuplayoutExport.setOnClickListener( new View.OnClickListener() {

            public void onClick(View v) {
                AfficheGrilleProjForSendAsync("Export");

            }
        });

        PopuplayoutSend.setOnClickListener( new View.OnClickListener() {

            public void onClick(View v) {
                AfficheGrilleProjForSendAsync("SendProjet");

            }
        });

        PopuplayoutRemove.setOnClickListener( new View.OnClickListener() {

            public void onClick(View v) {
                AfficheGrilleProjForSendAsync("Delete");

            }
        });

        PopuplayoutGenPDF.setOnClickListener( new View.OnClickListener() {

            public void onClick(View v) {
                AfficheGrilleProjForSendAsync("GenPDF");

            }
        });

        // Worked example: a 1080 × 1920 portrait screen has the larger height, so MaxImageSize =
        // (int)(1920 × 0.6) = 1152. A 1920 × 1080 landscape screen gives the same value from its
        // width.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        if(metrics.widthPixels > metrics.heightPixels)
            MaxImageSize =  (int)(metrics.widthPixels*0.6);
        else
            MaxImageSize =  (int)(metrics.heightPixels*0.6);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Retour du sélecteur de fichiers avec un résultat OK
        if (requestCode == REQUEST_PATH) {
            // Any other result, such as leaving the chooser with back, imports nothing.
            if (resultCode == RESULT_OK) {

                // The timestamp has the pattern yyyyMMdd_HHmmss, 15 characters in the device's
                // default locale. It is passed to importProjet with the picked path and name, the
                // cache directory with a trailing slash and the files directory.
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                String horodatage = sdf.format(cal.getTime());

                Traitement_fichier.importProjet(data.getStringExtra("GetPath"),data.getStringExtra("GetFileName"),horodatage,getExternalCacheDir().getAbsolutePath() + "/",ExternalFileDIrAbsPath,this);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_import__export, menu);
        // Returning true makes the inflated menu, with its About and Help items, visible.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is intercepted to ask for confirmation instead of leaving. Returning true below
        // consumes the key, so the default finish does not happen.
        if (keyCode== android.view.KeyEvent.KEYCODE_BACK)
        {
            //Récupération du layout associé
            LayoutInflater li = getLayoutInflater();
            // The same two-button layout is reused for the delete confirmation, with cancel and
            // button3 as its buttons.
            View promptsView = li.inflate(R.layout.layout_dialog_deux_bouton_text_view, null);

            //Construction de la boite de dialogue
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setCancelable(true).setView(promptsView);

            final Button Button_Cancel = promptsView.findViewById(R.id.cancel);
            final Button Button_Ok = promptsView.findViewById(R.id.button3);


            Button_Cancel.setText(android.R.string.cancel);
            Button_Ok.setText(android.R.string.yes);

            TextView Mytext = promptsView.findViewById(R.id.Viewtext);
            Mytext.setText(R.string.confirmQuit);

            Button_Cancel.setOnClickListener( new View.OnClickListener() {

                public void onClick(View v) {

                    // DialQuiterApp is assigned further down before show, so it is set by the time
                    // this button can be pressed.
                    DialQuiterApp.dismiss();

                }
            });

            Button_Ok.setOnClickListener( new View.OnClickListener() {

                public void onClick(View v) {
                    // Finishing only this activity. Other activities in the back stack are left as
                    // they are.
                    Import_Export.this.finish();

                }
            });

            DialQuiterApp = alertDialogBuilder.create();
            DialQuiterApp.show();
            return true;
        }

        // Other keys, such as volume, keep their usual handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The toggle must sync after the base class restores state, so the drawer icon matches
        // whether the drawer is open.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle can update its icon for the new configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();


        // About shows a layout in a dialog whose OK button has an empty listener, so it only
        // closes the dialog.
        if (id == R.id.About) {

            //Récupération du layout associé
            LayoutInflater li = getLayoutInflater();
            View promptsView = li.inflate(R.layout.layout_icon_about, null);

            //Construction de la boite de dialogue
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setCancelable(true).setView(promptsView)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            // affichage de la message
            alertDialogBuilder.show();

            return true;
        }

        if (id == R.id.Help) {

            // Help is delegated to UIClass.DisplayHELP with this activity as context.
            UIClass.DisplayHELP(this);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds and shows the project grid for one action, or a toast when there are no projects. The
     * name says async, but the list reading and the first thumbnail run on the calling thread.
     * Only thumbnails after the first are loaded by ChargerGridView.
     */
    public void AfficheGrilleProjForSendAsync(String Action){

        // A new adapter is made on each call. Bitmaps are added through the static addBitmapInGrid
        // and removed through clearGrid on the adapter class.
        adapterGrid = new ListeProjetGridViewAdapter2(this);

        // The list is reread from disk on every call, so projects imported or deleted since the
        // last call show up.
        ListeTextProjetNew = Traitement_fichier.lireListeProjet(ExternalFileDIrAbsPath);

        // With no project found, only a toast is shown. No dialog, worker thread or orientation
        // change follows.
        if(ListeTextProjetNew.size()==0){
            Toast.makeText(this, getString(R.string.Projet_non_Trouve),Toast.LENGTH_SHORT).show();
        }else
        {
            final Dialog dialog = new Dialog(this,R.style.DialogListeProjet);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The dialog window is pinned to the top of the screen.
            WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
            wmlp.gravity = Gravity.TOP;

            // Any string other than the four labels falls through to the generic project list
            // layout.
            switch (Action)
            {

                case "Export":{
                    dialog.setContentView(R.layout.liste_projets_export);
                }
                break;

                case "Delete":{
                    dialog.setContentView(R.layout.liste_projets_delete);

                }
                break;

                case "GenPDF":{
                    dialog.setContentView(R.layout.liste_projets_pdf);
                }
                break;

                case "SendProjet":{
                    dialog.setContentView(R.layout.liste_projets_send);
                }
                break;

                default:
                    dialog.setContentView(R.layout.liste_projets);


            }

            // Every layout chosen above must contain buttonNewProjGrid and grid, since both are
            // dereferenced without a null check. Creating a project is hidden on this screen.
            final ImageButton AjoutProjet = dialog.findViewById(R.id.buttonNewProjGrid);
            AjoutProjet.setVisibility(View.GONE);

            // The Pack PRO flag picks the label of the read-only export button here and its
            // enabled state after the export dialog is shown.
            SharedPreferences settings = getSharedPreferences("localPreferences", MODE_PRIVATE);
            final Boolean IsPackPRO = settings.getBoolean("PackPRO", false);

            final String StringButton;

            if(IsPackPRO)
                StringButton = getString(R.string.ReadOnlyPackPro);
            else
                StringButton = getString(R.string.ReadOnlySansPackPro);

            grid = dialog.findViewById(R.id.grid);

            // After the adapter is set, the first project's thumbnail is added synchronously.
            // ChargerGridView starts at index 1 so it is not added twice.
            grid.setAdapter(adapterGrid);

            // Le premier projet est chargé tout de suite, les suivants en tâche de fond
            ListeProjetGridViewAdapter2.addBitmapInGrid(ListeTextProjetNew.get(0).get(1),Traitement_fichier.getBitmapProjetForGrid(ListeTextProjetNew.get(0).get(0),ExternalFileDIrAbsPath,this));

            // Callback pour le clique d'une ligne

            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, final View view,
                                        final int position, long id) {

                    // The flag is cleared before the dialog closes, so the worker stops adding
                    // bitmaps and the Handler stops refreshing. clearGrid then empties the shared
                    // bitmap list.
                    ThreadshouldContinue = false;
                    dialog.dismiss();
                    ListeProjetGridViewAdapter2.clearGrid();

                    // A null or empty folder name shows an alert and logs an errI435 analytics
                    // event instead of sending.
                    if (Action.equals("SendProjet")){
                        if(ListeTextProjetNew.get(position).get(0)==null || ListeTextProjetNew.get(position).get(0).isEmpty())
                        {
                            Fonction_DataBase.messageAlerte(getString(R.string.Projet_non_Trouve),Import_Export.this);
                            trackerAnalitique("messAlert","errI435");
                        }else
                        {
                            trackerAnalitique("Action","send_projet");

                            Fonction_DataBase.sendProjet(ListeTextProjetNew.get(position).get(0), ListeTextProjetNew.get(position).get(1), Import_Export.this);


                        }

                    }

                    // Export offers two choices. Button2 builds a read-only copy in the cache and
                    // archives it; Button3 archives the stored project folder as it is.
                    if (Action.equals("Export")){

                        //Récupération du layout associé
                        LayoutInflater li = getLayoutInflater();
                        View promptsView = li.inflate(R.layout.layout_dialog_deux_bouton_droite_text_view, null);

                        //Construction de la boite de dialogue
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Import_Export.this);
                        alertDialogBuilder.setCancelable(true).setView(promptsView);

                        final TextView Mytitre = promptsView.findViewById(R.id.Titre);
                        final TextView MyText = promptsView.findViewById(R.id.TextView);

                        final Button Button2 = promptsView.findViewById(R.id.button2);

                        final Button Button3 = promptsView.findViewById(R.id.button3);

                        Button2.setText(StringButton);

                        Button3.setText(R.string.Normal);

                        Mytitre.setText(R.string.ExportProj);

                        MyText.setText(R.string.ReadOnlyYesNo);

                        Button2.setOnClickListener( new View.OnClickListener() {

                            public void onClick(View v) {

                                String pathname;
                                String File_MakeROPathOUT;

                                dialogExport.dismiss();

                                File file = null;

                                // The copy goes to the cache directory under the same folder name,
                                // so the stored project is never changed by MakeReadOnly.
                                pathname = ExternalFileDIrAbsPath + ListeTextProjetNew.get(position).get(0);

                                File_MakeROPathOUT   = ExternalCachDir + "/" + ListeTextProjetNew.get(position).get(0);

                                // On a copy error the method returns before MakeReadOnly or zip,
                                // so no archive is built and the user gets the storage alert.
                                try {
                                    Traitement_fichier.CopyFolderForReadOnly(pathname,File_MakeROPathOUT);
                                } catch (IOException e) {
                                    // A failed copy stops the export: no archive is made from a
                                    // partial copy.
                                    e.printStackTrace();
                                    Fonction_DataBase.messageAlerte(getString(R.string.PasAccesSdCard), Import_Export.this);
                                    return;
                                }

                                // The read-only change is applied to the cache copy only.
                                Traitement_Xml.MakeReadOnly(ListeTextProjetNew.get(position).get(0), File_MakeROPathOUT);

                                // Archives go to a DESCRIPIX folder at the root of shared external
                                // storage. mkdirs also creates any missing parent folders.
                                pathname = Environment.getExternalStorageDirectory().toString() + "/" + "DESCRIPIX" + "/";


                                File folder = new File(pathname);

                                if(!folder.exists())
                                {
                                    //On crée le fichier ainsi que les dossiers parents s'il le faut
                                    folder.mkdirs();
                                }

                                // The file list comes from the cache copy. The archive is named
                                // after the entry's display name, e.g. a project shown as Chantier
                                // becomes DESCRIPIX/Chantier.vsaf.
                                ArrayList<String> FilesArray_ToZipPath = Traitement_fichier.lireListeFichiersProjet(File_MakeROPathOUT);

                                Traitement_fichier.zip(FilesArray_ToZipPath, pathname + ListeTextProjetNew.get(position).get(1) + ".vsaf",Import_Export.this);

                                file = new File(pathname + ListeTextProjetNew.get(position).get(1) + ".vsaf");

                                // The media scanner broadcast makes the new archive visible to
                                // other apps and to a computer browsing the device.
                                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

                                Toast.makeText(Import_Export.this,getString(R.string.ProjetExportSous),Toast.LENGTH_LONG).show();

                            }
                        });

                        Button3.setOnClickListener( new View.OnClickListener() {
                            public void onClick(View v) {

                                dialogExport.dismiss();

                                String File_PathIN, pathname;

                                // The normal export lists the files of the stored project folder
                                // directly, with no copy step.
                                File_PathIN   = ExternalFileDIrAbsPath + ListeTextProjetNew.get(position).get(0);

                                pathname = Environment.getExternalStorageDirectory().toString() + "/" + "DESCRIPIX" + "/";

                                File folder = new File(pathname);

                                if(!folder.exists())
                                {
                                    //On crée le fichier ainsi que les dossiers parents s'il le faut
                                    folder.mkdirs();
                                }

                                ArrayList<String> FilesArray_ToZipPath = Traitement_fichier.lireListeFichiersProjet(File_PathIN);

                                Traitement_fichier.zip(FilesArray_ToZipPath, pathname + ListeTextProjetNew.get(position).get(1) + ".vsaf",Import_Export.this);

                                Toast.makeText(Import_Export.this,getString(R.string.ProjetExportSous),Toast.LENGTH_LONG).show();
                            }
                        });

                        dialogExport = alertDialogBuilder.create();
                        dialogExport.show();

                        // The enabled state is set after show, so without Pack PRO the read-only
                        // choice stays visible with its label but cannot be pressed.
                        if(!IsPackPRO)
                            Button2.setEnabled(false);
                        else
                            Button2.setEnabled(true);

                    }

                    // Delete asks first and shows the project's display name above the
                    // confirmation text.
                    if (Action.equals("Delete")){
                        //Récupération du layout associé
                        LayoutInflater li = getLayoutInflater();
                        View promptsView = li.inflate(R.layout.layout_dialog_deux_bouton_text_view, null);

                        //Construction de la boite de dialogue
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Import_Export.this);
                        alertDialogBuilder.setCancelable(true).setView(promptsView);

                        final TextView MyText = promptsView.findViewById(R.id.Viewtext);
                        final Button Button_Cancel = promptsView.findViewById(R.id.cancel);
                        final Button Button_Ok = promptsView.findViewById(R.id.button3);

                        Button_Cancel.setText(android.R.string.cancel);
                        Button_Ok.setText(R.string.yes);

                        MyText.setText(ListeTextProjetNew.get(position).get(1) + " : \n" + getString(R.string.confirmDelete));

                        Button_Cancel.setOnClickListener( new View.OnClickListener() {

                            public void onClick(View v) {

                                dialogDelete.dismiss();

                            }
                        });

                        Button_Ok.setOnClickListener( new View.OnClickListener() {

                            public void onClick(View v) {

                                dialogDelete.dismiss();

                                // Removal runs in SupProjetAsync on the folder name. The toast
                                // below is shown at once, before that task has finished.
                                new Traitement_fichier.SupProjetAsync(ListeTextProjetNew.get(position).get(0),ExternalFileDIrAbsPath).execute();

                                Toast.makeText(Import_Export.this,getString(R.string.ProjetRemoved),Toast.LENGTH_LONG).show();

                            }
                        });

                        dialogDelete = alertDialogBuilder.create();
                        dialogDelete.show();
                    }


                    if (Action.equals("GenPDF")){

                        // Generation takes both names: the folder name to read the project, and
                        // the display name used for the output file.
                        new GenPDFAsync(ListeTextProjetNew.get(position).get(0), ListeTextProjetNew.get(position).get(1)).execute();

                    }

                }
            });

            // The dialog is shown before the worker starts, so the first thumbnail is visible
            // while the others load.
            dialog.show();

            ChargerGridView();

            // Resets the orientation request to follow the sensor each time the grid opens.
            unlockScreenOrientation();
        }
    }
    /**
     * Holds the current orientation while a task runs. Any non-portrait orientation maps to sensor
     * landscape, which still allows either landscape side.
     */
    private void lockScreenOrientation() {
        int currentOrientation = getResources().getConfiguration().orientation;

        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    private void unlockScreenOrientation() {

        // Orientation follows the sensor again, including turns between portrait and landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    protected void onDestroy() {
        super.onDestroy();
        // Drops the reference to the grid view when the activity is destroyed.
        if (grid != null)grid = null;
    }

    private void ChargerGridView() {

        // Loads thumbnails from index 1 onward on a new thread, one bitmap per project, and
        // notifies the Handler after each one.
        new Thread((new Runnable() {

            public void run() {

                // Set at the start of the run. A tap afterwards clears it, and the loop then keeps
                // counting but skips every remaining entry.
                ThreadshouldContinue = true;

                for (int i = 1 ; i< ListeTextProjetNew.size() ; i++){
                    if (ThreadshouldContinue){

                        ListeProjetGridViewAdapter2.addBitmapInGrid(ListeTextProjetNew.get(i).get(1),Traitement_fichier.getBitmapProjetForGrid(ListeTextProjetNew.get(i).get(0),ExternalFileDIrAbsPath,Import_Export.this));

                        // Adapter refreshes go through the Handler, which runs on the main thread.
                        handler.sendEmptyMessage(1);

                    }
                }
                // The flag is set back to true once the loop has passed every entry.
                ThreadshouldContinue = true;
            }
        })).start();
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may touch the adapter.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 is the only code sent, once per thumbnail added by ChargerGridView.
            if (msg.what == 1){

                // No refresh happens after a grid tap has cleared the flag.
                if (ThreadshouldContinue){

                    adapterGrid.notifyDataSetChanged();
                }
            }
        }
    };
    public static void trackerAnalitique(String AnalitqueKey, String AnalitqueValue ){

        Bundle bundle = new Bundle();

        // The key becomes the parameter name and the value becomes both the parameter value and
        // the event name. For example, ("Action","PDF") logs an event named PDF with Action = PDF.
        bundle.putString(AnalitqueKey , AnalitqueValue);

        mFirebaseAnalytics.logEvent(AnalitqueValue, bundle);

    }

    /**
     * Inner task, so it reaches the activity's files directory, MaxImageSize and progress dialog.
     * Generation runs off the main thread between a locked-orientation progress dialog and the
     * opening of the result.
     */
    public class GenPDFAsync extends AsyncTask<Void, Integer, Void> {




        /**
         * Project folder name under the files directory, passed as the project to read.
         */
        private final String NomProjet;
        /**
         * Display name, used to name the PDF that onPostExecute opens.
         */
        private final String NomProjetUtilisateurGenPDF;


        /**
         * Both names come from the chosen entry of ListeTextProjetNew: index 0 and index 1.
         */
        public GenPDFAsync(String _NomProjet, String _NomProjetUtilisateurGenPDF) {
            super();
            NomProjet = _NomProjet;
            NomProjetUtilisateurGenPDF =_NomProjetUtilisateurGenPDF;

        }

        /**
         * Avant de lancer la tâche de fond
         **/
        @Override
        protected void onPreExecute() {

            // The orientation is held before the indeterminate progress dialog appears, and held
            // again after it is shown.
            lockScreenOrientation();
            mProgressDialog = ProgressDialog.show(Import_Export.this, getString(R.string.attendreSVP), getString(R.string.opeEnCours), true);
            lockScreenOrientation();


        }

        /**
         * La tâche de fond/asynchrone
         **/
        @Override
        protected Void doInBackground(Void... params) {

            // initialize PDFBox
            PDFBoxResourceLoader.init(Import_Export.this);
            // PDFBox resources are initialised just before this call, and MaxImageSize carries the
            // screen-based limit computed in onCreate.
            GenPdfFile.GenPDFProj(NomProjet, NomProjetUtilisateurGenPDF,ExternalFileDIrAbsPath,Import_Export.this,MaxImageSize);

            // The analytics event is logged from the background thread once generation returns.
            trackerAnalitique("Action","PDF");
            return null;
        }

        /**
         * A la fin de la tache de fond
         **/
        @Override
        protected void onPostExecute(Void result) {

            // Dismiss runs only when the dialog exists and is still showing. The
            // IllegalArgumentException raised when its window is no longer attached is swallowed.
            if(mProgressDialog != null && mProgressDialog.isShowing() ) {

                try{
                    mProgressDialog.dismiss();
                }catch(IllegalArgumentException e){}
            }

            // Rotation is allowed again before the result is shown.
            unlockScreenOrientation();

            // The expected output is a DescriPix folder on shared external storage, e.g.
            // DescriPix/Chantier.pdf for the display name Chantier.
            File file = new  File(Environment.getExternalStorageDirectory().toString()+"/DescriPix/"+NomProjetUtilisateurGenPDF +".pdf");

            // A probe intent asks whether any installed app can view a PDF before a real one is
            // started, so startActivity is not called with no app to handle it.
            PackageManager packageManager = getPackageManager();
            Intent testIntent = new Intent(Intent.ACTION_VIEW);
            testIntent.setDataAndType(FileProvider.getUriForFile(Import_Export.this,"com.descripix.app.provider", file), "application/pdf");
            // The URI comes from FileProvider with this authority, so the provider declared for it
            // must cover that storage folder.
            List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
            // With at least one viewer, the PDF is opened with read permission on the content URI.
            // With none, a toast tells the user where it was saved.
            if (list.size() > 0) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(FileProvider.getUriForFile(Import_Export.this,"com.descripix.app.provider", file), "application/pdf");
                // The viewer is kept out of the back stack, so returning lands back on this
                // screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);

            } else {
                Toast.makeText(Import_Export.this,getString(R.string.savePdf),Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Progression de la tâche de fond
         **/
        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

    }
    // For the Navigation Drawer

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }

        /** Opens the screen matching the selected drawer entry */
        private void selectItem(int position) {
            // Positions follow the order of drawerItem built in onCreate. Every entry except share
            // finishes this activity after starting its target.
            switch(position){
                case 0:{

                    // The drawer is closed before finish, so it is not left open during the
                    // transition.
                    Intent intent = new Intent(Import_Export.this, ModifyActivity.class);
                    startActivity(intent);
                    mDrawerLayout.closeDrawers();//can close drawer immediately
                    finish();//close current Activity
                }
                break;
                case 1:{
                    // Starts a fresh copy of this screen and finishes the current one, which
                    // resets the screen.
                    Intent intent = new Intent(Import_Export.this, Import_Export.class);
                    startActivity(intent);
                    mDrawerLayout.closeDrawers();
                    finish();
                }
                break;

                case 2:

                    // Share keeps this activity open and starts the intent built by
                    // Fonction_DataBase.onShareClick.
                    trackerAnalitique("Action","Share");
                    startActivity(Fonction_DataBase.onShareClick(Import_Export.this));
                    break;

                case 3:{

                    // Upgrade logs its analytics event, then replaces this screen with
                    // UpgradeActivity.
                    trackerAnalitique("Action","Upgrade");
                    Intent intent = new Intent(Import_Export.this, UpgradeActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;

            }
        }

    }
}
