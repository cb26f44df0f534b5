package com.dallaria.sans.vin.DESCRIPIX.Adapters;

/**
 * One entry of the navigation drawer: an icon resource and the title shown next to it.
 */
public class ObjectDrawerItem {

    public int icon;
    public String name;

    public ObjectDrawerItem(int icon, String name) {
        this.icon = icon;
        this.name = name;
    }
}
