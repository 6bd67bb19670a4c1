/*
 * Backs a list of Country items with the array given to the constructor, showing only "+" and the
 * dial code in the collapsed view and "name (+dial code)" in each drop-down row, both colored with
 * the installation's text color. Every override indexes that stored array directly rather than the
 * ArrayAdapter's own list.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.Country;
import app.theme.InstallationState;

public abstract class CountryCodeAdapter extends ArrayAdapter<Country> {

    private Country[] countries;

    public CountryCodeAdapter(Context context, int textViewResourceId, Country[] objects) {
        super(context, textViewResourceId, objects);
        // Each override reads positions from this array, so it must hold the same items in the
        // same order as the list handed to super.
        countries = objects;
    }

    @Override
    public Country getItem(int position){
        return countries[position];
    }

    @Override
    public int getCount(){
        return countries.length;
    }

    @Override
    public long getItemId(int position){
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView label = (TextView)super.getView(position, convertView, parent);

        label.setTextColor(InstallationState.installationConfig.getTextColor());

        // Overwrites the text super put in the label; e.g. dial code 34 shows as "+34".
        label.setText("+" + countries[position].getDialCode());

        return label;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        TextView label = (TextView)super.getDropDownView(position, convertView,parent);

        label.setTextColor(InstallationState.installationConfig.getTextColor());

        // E.g. name Spain with dial code 34 gives "Spain (+34)".
        label.setText(countries[position].getName()+" (+" + countries[position].getDialCode() + ")");

        return  label;
    }
}
