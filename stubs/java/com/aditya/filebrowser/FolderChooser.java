/*
 * Stand-in for the aditya file browser's FolderChooser (served by no registry here): lists the
 * folders under "INITIAL_DIRECTORY", opens one on a tap (".." goes up), and returns the folder on
 * screen as the result's Uri when "Select" is pressed.
 */
package com.aditya.filebrowser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FolderChooser extends Activity {
    private File current;
    private TextView pathView;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String initial = getIntent().getStringExtra("INITIAL_DIRECTORY");
        current = initial == null || initial.isEmpty() || !new File(initial).isDirectory()
                ? Environment.getExternalStorageDirectory() : new File(initial);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(this);
        Button select = new Button(this);
        select.setText(android.R.string.ok);
        select.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(current)));
            finish();
        });
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            String name = adapter.getItem(position);
            open("..".equals(name) ? current.getParentFile() : new File(current, name));
        });
        layout.addView(pathView);
        layout.addView(select);
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
        open(current);
    }

    private void open(File folder) {
        if (folder == null || !folder.isDirectory()) return;
        current = folder;
        pathView.setText(folder.getAbsolutePath());
        List<String> names = new ArrayList<>();
        File[] children = folder.listFiles(File::isDirectory);
        if (children != null) for (File child : children) names.add(child.getName());
        Collections.sort(names);
        if (folder.getParentFile() != null) names.add(0, "..");
        adapter.clear();
        adapter.addAll(names);
    }
}
