package com.dallaria.sans.vin.DESCRIPIX.FileBrowser;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dallaria.sans.vin.DESCRIPIX.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lets the user browse the folders from external storage and pick one file. The result carries
 * the extras "GetPath" (the file's folder, absolute) and "GetFileName" (its name).
 */
public class FileChooser extends AppCompatActivity {

    private static final String DOSSIER_PARENT = "..";

    private File dossierCourant;

    /**
     * True when the first entry of the list is "..".
     */
    private boolean avecParent;

    /**
     * The entries shown, in the order of the list: the parent folder (if any), folders, files.
     */
    private final ArrayList<File> ListeEntrees = new ArrayList<>();

    private TextView textDossier;
    private ListView listeFichiers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_chooser);

        textDossier = findViewById(R.id.textDossierCourant);
        listeFichiers = findViewById(R.id.listeFichiers);

        listeFichiers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                File choisi = ListeEntrees.get(position);

                // ".." always opens the parent, even when it cannot be read.
                if ((position == 0 && avecParent) || choisi.isDirectory()) {
                    afficherDossier(choisi);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("GetPath", dossierCourant.getAbsolutePath());
                    intent.putExtra("GetFileName", choisi.getName());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        afficherDossier(Environment.getExternalStorageDirectory());
    }

    /**
     * Shows the content of dossier: ".." for its parent (none at "/"), then its folders, then its
     * files, each sorted by name. Folder names end with "/".
     */
    private void afficherDossier(File dossier) {

        dossierCourant = dossier.getAbsoluteFile();
        textDossier.setText(dossierCourant.getAbsolutePath());

        ArrayList<File> dossiers = new ArrayList<>();
        ArrayList<File> fichiers = new ArrayList<>();

        // listFiles gives null for a folder that cannot be read: it is shown empty.
        File[] contenu = dossierCourant.listFiles();
        if (contenu != null) {
            for (File f : contenu) {
                if (f.isDirectory())
                    dossiers.add(f);
                else
                    fichiers.add(f);
            }
        }

        Comparator<File> parNom = new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                int c = f1.getName().compareToIgnoreCase(f2.getName());
                return c != 0 ? c : f1.getName().compareTo(f2.getName());
            }
        };
        Collections.sort(dossiers, parNom);
        Collections.sort(fichiers, parNom);

        ListeEntrees.clear();
        ArrayList<String> noms = new ArrayList<>();

        File parent = dossierCourant.getParentFile();
        avecParent = parent != null;
        if (avecParent) {
            ListeEntrees.add(parent);
            noms.add(DOSSIER_PARENT);
        }
        for (File d : dossiers) {
            ListeEntrees.add(d);
            noms.add(d.getName() + "/");
        }
        for (File f : fichiers) {
            ListeEntrees.add(f);
            noms.add(f.getName());
        }

        listeFichiers.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, noms));
    }
}
