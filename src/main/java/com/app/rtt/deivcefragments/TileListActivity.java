/*
 * Lists the name of every tile source osmdroid's TileSourceFactory provides as a single-choice
 * list, checks the one stored in pref_tile_source, or the default source when none is stored, and
 * on a tap stores the tapped name and closes.
 */
package com.app.rtt.deivcefragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The tile sources that the map can use; the one picked is kept in pref_tile_source and the main
 * map shows it.
 */
public class TileListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        List<String> names = new ArrayList<>();
        // Names keep the factory's order, so a row's position is also its index in names.
        for (ITileSource source : TileSourceFactory.getTileSources()) names.add(source.name());
        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        // The stored name, or the default source's name when none is stored, picks the checked
        // row.
        list.setItemChecked(names.indexOf(preferences.getString("pref_tile_source", TileSourceFactory.DEFAULT_TILE_SOURCE.name())), true);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // commit writes synchronously, so the new value is stored before finish closes the
            // screen.
            preferences.edit().putString("pref_tile_source", names.get(position)).commit();
            finish();
        });
        setContentView(list);
    }
}
