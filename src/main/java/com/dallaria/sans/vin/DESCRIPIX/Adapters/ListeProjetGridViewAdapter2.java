package com.dallaria.sans.vin.DESCRIPIX.Adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallaria.sans.vin.DESCRIPIX.R;

import java.util.ArrayList;

/**
 * Grid of the stored projects: a thumbnail and the project name per cell. The two lists are
 * static so a background thread can fill them through addBitmapInGrid while the grid shows them;
 * every access holds the lock VERROU.
 */
public class ListeProjetGridViewAdapter2 extends BaseAdapter {

    private static final Object VERROU = new Object();

    private static final ArrayList<String> ListeNomProjet = new ArrayList<>();
    private static final ArrayList<Bitmap> ListeBitmapProjet = new ArrayList<>();

    private final LayoutInflater inflater;

    /**
     * A new adapter starts from an empty grid.
     */
    public ListeProjetGridViewAdapter2(Context context) {
        inflater = LayoutInflater.from(context);
        clearGrid();
    }

    /**
     * Appends one project at the end of the grid. A null thumbnail shows project_corrupted.
     */
    public static void addBitmapInGrid(String name, Bitmap thumbnail) {
        synchronized (VERROU) {
            ListeNomProjet.add(name);
            ListeBitmapProjet.add(thumbnail);
        }
    }

    /**
     * Empties the grid.
     */
    public static void clearGrid() {
        synchronized (VERROU) {
            ListeNomProjet.clear();
            ListeBitmapProjet.clear();
        }
    }

    @Override
    public int getCount() {
        synchronized (VERROU) {
            return ListeNomProjet.size();
        }
    }

    @Override
    public Object getItem(int position) {
        synchronized (VERROU) {
            if (position < ListeNomProjet.size())
                return ListeNomProjet.get(position);
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View cellule = convertView;
        if (cellule == null) {
            cellule = inflater.inflate(R.layout.grid_item_projet, parent, false);
        }

        ImageView imageProjet = cellule.findViewById(R.id.imageProjetGrid);
        TextView textProjet = cellule.findViewById(R.id.textProjetGrid);

        String nom = null;
        Bitmap vignette = null;
        // The grid may ask for a cell of a list cleared meanwhile: it is then left empty.
        synchronized (VERROU) {
            if (position < ListeNomProjet.size()) {
                nom = ListeNomProjet.get(position);
                vignette = ListeBitmapProjet.get(position);
            }
        }

        if (vignette != null)
            imageProjet.setImageBitmap(vignette);
        else
            imageProjet.setImageResource(R.drawable.project_corrupted);

        textProjet.setText(nom);

        return cellule;
    }
}
