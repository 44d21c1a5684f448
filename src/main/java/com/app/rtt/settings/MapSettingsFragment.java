/*
 * Lets the user choose the folder for the map tile cache and the folder for mapsforge map files,
 * open a page for downloading mapsforge maps, open the tile list screen, and import a file tile
 * cache into the tile database. When a folder preference is clicked, its handler sets
 * mapFolderType and then opens a picker. Where FileUtils.isNewApiRequired() is true this is a
 * storage tree picker, whose result goes to folderLauncher or downloadWriteRequestLauncher and
 * then to writeMapFolder. Otherwise it is the FolderChooser browser, whose result goes to
 * appFolderLauncher, and the write permission is requested through PermissionActivity first if it
 * is missing. The result callbacks read mapFolderType to decide which preference key and summary
 * to update, so it must be set before any picker starts.
 */
package com.app.rtt.settings;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.aditya.filebrowser.Constants;
import com.aditya.filebrowser.FolderChooser;
import com.aditya.filebrowser.fileoperations.Operations;
import com.app.rtt.deivcefragments.TileListActivity;
import com.app.rtt.permissions.PermissionActivity;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.logger.Logger;

import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.osmdroid.views.MapView;

public class MapSettingsFragment extends PreferenceFragmentCompat {

    private final String Tag = this.getClass().getName();
    private SharedPreferences.Editor editor;
    /**
     * Kept as fields so the result callbacks can refresh the summary after a folder is picked;
     * both are assigned in onCreatePreferences.
     */
    private Preference mapFolder, mapsforgeFolder;
    private SharedPreferences preferences;
    /**
     * TYPE_CACHE and TYPE_MAPSFORGE are the only values the result callbacks act on. At the
     * default of 0, before any click, a picker result updates nothing.
     */
    private static final int TYPE_CACHE = 1;
    private static final int TYPE_MAPSFORGE = 2;
    private int mapFolderType;

    /**
     * Launchers are registered in field initializers because AndroidX requires registration before
     * the fragment is created. This launcher handles the result of FolderChooser, which is used on
     * the older storage path.
     */
    private final ActivityResultLauncher<Intent> appFolderLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    // There are no request codes
                    Uri selectedFolder = null;
                    // A result with no Intent leaves selectedFolder null, which leads to the error
                    // toast below instead of an exception.
                    if(result.getData() != null)
                        selectedFolder = result.getData().getData();
                    try {
                        // Lese den Pfad aus dem Intent
                        if (selectedFolder != null) {
                            // The path part of the returned Uri is stored as it is, with no
                            // tree-Uri resolution, unlike writeMapFolder.
                            String selectedFolderPath = selectedFolder.getPath();
                            if(mapFolderType == TYPE_CACHE) {
                                // Only the cache folder is checked for write access; a mapsforge
                                // folder is saved without that check.
                                if(CustomTools.is_write_access(selectedFolder.getPath())) {
                                    editor.putString("pref_map_folder", selectedFolderPath);
                                    // commit writes synchronously, so the new path is on disk
                                    // before the summary shows it.
                                    editor.commit();
                                    mapFolder.setSummary(selectedFolderPath);
                                } else {
                                    CustomTools.ShowToast(requireContext(), getString(R.string.pref_change_folder_error));
                                }
                            } else if(mapFolderType == TYPE_MAPSFORGE) {
                                editor.putString("pref_mapsforge_folder", selectedFolderPath);
                                editor.commit();
                                mapsforgeFolder.setSummary(selectedFolderPath);
                            }
                        } else {
                            CustomTools.ShowToast(requireContext(), getString(R.string.pref_change_folder_error));
                        }
                    } catch (NullPointerException ex) {
                        Logger.e(Tag, "", ex, false);
                    }
                }
            });

    /**
     * Receives tree picker results for both folder preferences. On the older path the result is
     * ignored, since that path reports through appFolderLauncher.
     */
    private final ActivityResultLauncher<Intent> folderLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (FileUtils.isNewApiRequired()) {
                    writeMapFolder(result);
                }
            }
    );

    /**
     * Continues the mapsforge folder request after PermissionActivity returns. Permission is
     * checked again rather than taken from the result code, and FolderChooser opens at
     * getMapFolder(). It acts only on the older storage path, which is the only path that launches
     * it.
     */
    private final ActivityResultLauncher<Intent> mapsforgeWriteRequestLauncher = registerForActivityResult(new
                    ActivityResultContracts.StartActivityForResult(),
            result -> Commons.checkWritePermission(requireContext(), (result_code, has_write_permission) -> {
                if (!FileUtils.isNewApiRequired()) {
                    if (!has_write_permission) {
                        CustomTools.ShowToast(requireContext(), getString(R.string.request_permission_write_map_error));
                        return;
                    }
                    Intent intent = new Intent(requireContext(), FolderChooser.class);
                    intent.putExtra("SELECTION_MODE", Constants.SELECTION_MODES.SINGLE_SELECTION.ordinal());
                    intent.putExtra("INITIAL_DIRECTORY", getMapFolder());
                    intent.putExtra("lang", Commons.getCurrentLocale(requireContext()));
                    Operations.getInstance(requireContext()).setmCurrentFilterOption(Constants.FILTER_OPTIONS.ALL);
                    appFolderLauncher.launch(intent);
                }
            }));

    /**
     * Serves two callers: the tree picker on the new path and PermissionActivity on the older
     * path. writeMapFolder runs first so a picked tree is saved under the mapsforge key, because
     * the download click set mapFolderType. Permission is then checked again before the download
     * page opens.
     */
    private final ActivityResultLauncher<Intent> downloadWriteRequestLauncher = registerForActivityResult(new
                    ActivityResultContracts.StartActivityForResult(),
            result -> {
                writeMapFolder(result);
                // Each branch opens the same download page, passing getMapFolder() as "map_folder"
                // so it reflects any folder just saved. The branches differ only in which error
                // message they show.
                boolean has_write_permission = Commons.checkWriteMapsForgePermission(requireContext());
                if (FileUtils.isNewApiRequired()) {
                    if (has_write_permission) {
                        Intent intent = new Intent(requireContext(), Activity_Web.class);
                        intent.setData(Uri.parse("https://ftp-stud.hs-esslingen.de/pub/Mirrors/download.mapsforge.org/maps/"));
                        intent.putExtra("map_folder", getMapFolder());
                        startActivity(intent);
                    } else {
                        CustomTools.ShowToast(requireContext(), getString(R.string.request_permission_write_map_error1));
                    }
                } else {
                    if (!has_write_permission) {
                        CustomTools.ShowToast(requireContext(), getString(R.string.request_permission_write_map_error));
                        return;
                    }
                    Intent intent = new Intent(requireContext(), Activity_Web.class);
                    intent.setData(Uri.parse("https://ftp-stud.hs-esslingen.de/pub/Mirrors/download.mapsforge.org/maps/"));
                    intent.putExtra("map_folder", getMapFolder());
                    startActivity(intent);
                }
            });

    /**
     * Counterpart of mapsforgeWriteRequestLauncher for the cache folder: after PermissionActivity
     * returns, it checks permission again and opens FolderChooser at the stored "pref_map_folder".
     */
    private final ActivityResultLauncher<Intent> mapFolderWriteRequestLauncher = registerForActivityResult(new
            ActivityResultContracts.StartActivityForResult(),
            result -> Commons.checkWritePermission(requireContext(), (result_code, has_write_permission) -> {
                if (!FileUtils.isNewApiRequired()) {
                    if (!has_write_permission) {
                        CustomTools.ShowToast(requireContext(), getString(R.string.request_permission_write_map_error));
                        return;
                    }
                    if (FileUtils.isNewApiRequired()) {
                        String init_folder = FileUtils.getMapStorage(requireContext());
                        if(init_folder.isEmpty())
                            init_folder = preferences.getString("pref_map_folder", "");
                        if(init_folder.isEmpty())
                            FileUtils.openStorageFolder(requireActivity(), folderLauncher);
                        else
                            FileUtils.openStorageFolder(requireActivity(), CustomTools.getInitUri(requireContext(), init_folder), folderLauncher);
                    } else {
                        Intent intent = new Intent(requireContext(), FolderChooser.class);
                        intent.putExtra("SELECTION_MODE", Constants.SELECTION_MODES.SINGLE_SELECTION.ordinal());
                        intent.putExtra("INITIAL_DIRECTORY", preferences.getString("pref_map_folder", ""));
                        intent.putExtra("lang", Commons.getCurrentLocale(requireContext()));
                        Operations.getInstance(requireContext()).setmCurrentFilterOption(Constants.FILTER_OPTIONS.ALL);
                        appFolderLauncher.launch(intent);
                    }
                }
            }));

    /**
     * Saves a tree picker result. The tree Uri is stored under a per-folder key, then resolved to
     * a full path for the preference and the summary. A result that is not RESULT_OK, such as a
     * cancel, is ignored with no message.
     */
    private void writeMapFolder(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            // There are no request codes
            Uri selectedFolder = null;
            if(result.getData() != null)
                selectedFolder = result.getData().getData();
            if(selectedFolder != null) {
                if(mapFolderType == TYPE_CACHE) {
                    // Returns early on failure, so the path preference is never updated without
                    // its tree being saved first.
                    if (!FileUtils.writeStorageFolder(requireContext(), selectedFolder, "map_folder_tree")) {
                        CustomTools.ShowToast(requireContext(), getString(R.string.param_save_error));
                        return;
                    }
                    String path = FileUtils.getFullPathFromTreeUri(requireContext(), selectedFolder);
                    // If the Uri cannot be resolved to a non-empty path, the tree is kept but the
                    // preference and summary stay as they were.
                    if(path != null && path.length() != 0) {
                        preferences.edit().putString("pref_map_folder", path).commit();
                        mapFolder.setSummary(path);
                    }
                } else if(mapFolderType == TYPE_MAPSFORGE) {
                    if (!FileUtils.writeStorageFolder(requireContext(), selectedFolder, "mapsforge_folder_tree")) {
                        CustomTools.ShowToast(requireContext(), getString(R.string.param_save_error));
                        return;
                    }
                    String path = FileUtils.getFullPathFromTreeUri(requireContext(), selectedFolder);
                    if(path != null && path.length() != 0) {
                        preferences.edit().putString("pref_mapsforge_folder", path).commit();
                        mapsforgeFolder.setSummary(path);
                    }
                }
            } else {
                CustomTools.ShowToast(requireContext(), getString(R.string.param_save_error));
            }
        }
    }
    /**
     * Loads map_settings and wires a click handler to each preference that is present, tinting
     * each icon. Missing preferences are skipped through the null checks.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        // This shared editor is used by appFolderLauncher. writeMapFolder opens a fresh editor
        // each time.
        editor = preferences.edit();

        setPreferencesFromResource(R.xml.map_settings, rootKey);

        CheckBoxPreference hdpi_map = findPreference("pref_hdpi_map");
        if(hdpi_map != null) {
            // getIcon() is dereferenced directly, so each preference handled here needs an icon
            // defined in the XML.
            hdpi_map.getIcon().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);
            hdpi_map.setChecked(preferences.getBoolean("pref_hdpi_map", false));
        }
        mapFolder = findPreference("pref_map_folder");
        if(mapFolder != null) {
            mapFolder.getIcon().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);
            // Shows the stored path, or an empty summary if no cache folder has been chosen yet.
            mapFolder.setSummary(preferences.getString("pref_map_folder", ""));
            mapFolder.setOnPreferenceClickListener(preference -> {
                // Set before the permission check because the pickers report back asynchronously
                // and the callbacks read this value.
                mapFolderType = TYPE_CACHE;
                Commons.checkWritePermission(requireContext(), (result_code, has_permission) -> {
                    if(FileUtils.isNewApiRequired()) {
                        // The initial folder comes from the saved storage tree, then from the
                        // stored path. If both are empty the picker opens with no start location.
                        // For example, no tree but a stored "/sdcard/maps" opens the picker at the
                        // Uri that getInitUri builds from that path.
                        String init_folder = FileUtils.getMapStorage(requireContext());
                        if(init_folder.isEmpty())
                            init_folder = preferences.getString("pref_map_folder", "");
                        if(init_folder.isEmpty())
                            FileUtils.openStorageFolder(requireActivity(), folderLauncher);
                        else
                            FileUtils.openStorageFolder(requireActivity(),
                                    CustomTools.getInitUri(requireContext(), init_folder), folderLauncher);
                    } else {
                        // Without permission the request goes through PermissionActivity, and
                        // mapFolderWriteRequestLauncher continues from there.
                        if (!has_permission) {
                            // The permission screen's result arrives in
                            // mapFolderWriteRequestLauncher, which opens FolderChooser if
                            // permission was granted.
                            Intent intent = PermissionActivity.getIntent(requireContext(),
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                            mapFolderWriteRequestLauncher.launch(intent);
                        } else {
                            Intent intent = new Intent(requireContext(), FolderChooser.class);
                            intent.putExtra("SELECTION_MODE", Constants.SELECTION_MODES.SINGLE_SELECTION.ordinal());
                            intent.putExtra("INITIAL_DIRECTORY", preferences.getString("pref_map_folder", ""));
                            intent.putExtra("lang", Commons.getCurrentLocale(requireContext()));
                            Operations.getInstance(requireContext()).setmCurrentFilterOption(Constants.FILTER_OPTIONS.ALL);
                            appFolderLauncher.launch(intent);
                        }
                    }
                });
                return true;
            });
        }
        mapsforgeFolder = findPreference("pref_mapsforge_folder");
        if(mapsforgeFolder != null) {
            mapsforgeFolder.getIcon().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);
            // Before a mapsforge folder is chosen, the summary shows the getMapFolder() fallback,
            // which is the app folder.
            mapsforgeFolder.setSummary(preferences.getString("pref_mapsforge_folder", getMapFolder()));
            mapsforgeFolder.setOnPreferenceClickListener(preference -> {
                // Tells the callbacks to store the result under "pref_mapsforge_folder" and to
                // update mapsforgeFolder.
                mapFolderType = TYPE_MAPSFORGE;
                Commons.checkWritePermission(requireContext(), (result_code, has_permission) -> {
                    if(FileUtils.isNewApiRequired()) {
                        // Same start folder order as the cache folder, but using the mapsforge
                        // tree and key.
                        String init_folder = FileUtils.getMapsForgeStorage(requireContext());
                        if(init_folder.isEmpty())
                            init_folder = preferences.getString("pref_mapsforge_folder", "");
                        if(init_folder.isEmpty())
                            FileUtils.openStorageFolder(requireActivity(), folderLauncher);
                        else
                            FileUtils.openStorageFolder(requireActivity(),
                                    CustomTools.getInitUri(requireContext(), init_folder), folderLauncher);
                    } else {
                        // Without permission the request goes through PermissionActivity, and
                        // mapsforgeWriteRequestLauncher continues from there.
                        if (!has_permission) {
                            Intent intent = PermissionActivity.getIntent(requireContext(),
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                            mapsforgeWriteRequestLauncher.launch(intent);
                        } else {
                            Intent intent = new Intent(requireContext(), FolderChooser.class);
                            intent.putExtra("SELECTION_MODE", Constants.SELECTION_MODES.SINGLE_SELECTION.ordinal());
                            // FolderChooser starts at getMapFolder(), so the app folder is used
                            // when no mapsforge folder is stored.
                            intent.putExtra("INITIAL_DIRECTORY", getMapFolder());
                            intent.putExtra("lang", Commons.getCurrentLocale(requireContext()));
                            Operations.getInstance(requireContext()).setmCurrentFilterOption(Constants.FILTER_OPTIONS.ALL);
                            appFolderLauncher.launch(intent);
                        }
                    }
                });
                return true;
            });
        }
        Preference download = findPreference("pref_mapsforge_download");
        if(download != null) {
            download.getIcon().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);
            download.setOnPreferenceClickListener(preference -> {
                // With permission, Activity_Web opens the mapsforge download listing and receives
                // the target folder as "map_folder". Without permission the user is sent to grant
                // it first, and both routes return to downloadWriteRequestLauncher.
                boolean has_permission = Commons.checkWriteMapsForgePermission(requireContext());
                // Checked with checkWriteMapsForgePermission rather than the general write check
                // used by the folder preferences.
                if (!has_permission) {
                    if(FileUtils.isNewApiRequired()) {
                        // Set here so that writeMapFolder, called from downloadWriteRequestLauncher,
                        // stores the picked tree under the mapsforge key.
                        mapFolderType = TYPE_MAPSFORGE;
                        String init_folder = FileUtils.getMapsForgeStorage(requireContext());
                        if(init_folder.isEmpty())
                            init_folder = preferences.getString("pref_mapsforge_folder", "");
                        if(init_folder.isEmpty())
                            FileUtils.openStorageFolder(requireActivity(), downloadWriteRequestLauncher);
                        else
                            FileUtils.openStorageFolder(requireActivity(),
                                    CustomTools.getInitUri(requireContext(), init_folder), downloadWriteRequestLauncher);
                    } else {
                        // On the older path, PermissionActivity requests the write permission and
                        // returns to downloadWriteRequestLauncher, which opens the page only if
                        // permission is now held.
                        Intent intent = PermissionActivity.getIntent(requireContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                        downloadWriteRequestLauncher.launch(intent);
                    }
                } else {
                    // With permission already held, the page opens directly with no picker and no
                    // stored folder change.
                    Intent intent = new Intent(requireContext(), Activity_Web.class);
                    intent.setData(Uri.parse("https://ftp-stud.hs-esslingen.de/pub/Mirrors/download.mapsforge.org/maps/"));
                    intent.putExtra("map_folder", getMapFolder());
                    startActivity(intent);
                }
                return true;
            });
        }
        Preference user_tile = findPreference("pref_user_tile");
        if(user_tile != null) {
            user_tile.getIcon().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);
            user_tile.setOnPreferenceClickListener(preference -> {
                // Opens the tile list screen; nothing is returned to this fragment.
                startActivity(new Intent(requireContext(), TileListActivity.class));
                return true;
            });
        }
        Preference import_cache = findPreference("pref_import_cache");
        if(import_cache != null) {
            import_cache.getIcon().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);
            import_cache.setOnPreferenceClickListener(preference -> {
                // The dialog cannot be dismissed by tapping outside it, so the import starts only
                // after an explicit yes.
                new MaterialAlertDialogBuilder(requireActivity())
                        .setCancelable(false)
                        .setTitle(getText(R.string.pref_import_cache))
                        .setMessage(getText(R.string.import_cache_alert))
                        .setPositiveButton(getText(com.lorvito.updater.R.string.yes), (dialogInterface, i) -> {
                            ProgressDialog progressDialog;
                            // The progress dialog stays shown until the background thread hides
                            // it.
                            progressDialog = new ProgressDialog(requireActivity());
                            progressDialog.setMessage(getString(R.string.import_cache_load));
                            progressDialog.show();

                            // The MapView is created on the UI thread only to reach its tile
                            // provider's writer. It is never added to a layout.
                            MapView tmpMapView = new MapView(requireActivity());
                            Thread updateThread;
                            // The import runs on its own thread so the UI thread stays free while
                            // tiles are copied.
                            updateThread = new Thread(() -> {
                                // The import and the hide happen only when the provider's writer
                                // is an SqlTileWriter.
                                if (tmpMapView.getTileProvider().getTileWriter() instanceof SqlTileWriter) {
                                    ((SqlTileWriter) tmpMapView.getTileProvider().getTileWriter()).importFromFileCache(false);
                                    // Dialog changes must run on the UI thread, so the hide is
                                    // posted through runOnUiThread.
                                    requireActivity().runOnUiThread(progressDialog::hide);
                                }
                            });
                            updateThread.start();
                        })
                        .setNegativeButton(getText(R.string.no), null)
                        .show();
                return true;
            });
        }
    }

    /**
     * Returns the stored mapsforge folder, or, when that is empty, "pref_app_folder", which in
     * turn falls back to Commons.getAppPath. For example, with no mapsforge folder and no app
     * folder stored, the app path is returned.
     */
    private String getMapFolder() {
        String folder = preferences.getString("pref_mapsforge_folder", "");
        if(folder.equals(""))
            return preferences.getString("pref_app_folder", Commons.getAppPath(requireContext()));
        else
            return folder;
    }
}
