/*
 * Shows the .mp4, .jpeg and .jpg files of DCIM/iCamShow as a vertical list sorted by path. Each
 * bound row gets its name at once and its thumbnail later, through a ThumbnailThread given a
 * Handler made on the UI thread. A long press starts a contextual action mode: taps then toggle
 * selection, the menu selects all or deletes after confirmation, and leaving the mode clears the
 * selection. A plain tap opens the file in another app through a FileProvider URI. The listing is
 * reloaded in onRestart, thumbnail work is cancelled in onStop, and the thread is quit in
 * onDestroy.
 */
package com.melrizo.icamshow;

import alcor.com.melrizo.icamshow.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrizo.camera.CameraException;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AlbumActivity extends Activity {
    protected RecyclerView recyclerView;
    protected FileAdapter adapter;

    /**
     * Replaced as a new list on every successful load; the adapter holds its own reference, so a
     * fresh list only reaches it through updateFiles.
     */
    private ArrayList<File> files;
    /**
     * Stays null when the first load fails; the adapter calls enqueue on it for every bind, and
     * the lifecycle methods null-check it.
     */
    private ThumbnailThread<FileAdapter.FileViewHolder> backgroundThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logEnterWith("AlbumActivity onCreate");

        setContentView(R.layout.file_browser);

        // On failure a toast is shown and the setup below is skipped, so the thread and adapter
        // stay null and the other lifecycle methods skip them. super.onCreate must still run
        // before returning.
        try {
            loadFileList();
        } catch (CameraException e) {
            showToast(e.toString());
            super.onCreate(savedInstanceState);
            return;
        }

        // The adapter is built from the list just loaded, and the thread is started before any row
        // can be bound, because binding enqueues thumbnail work on it.
        setupRecyclerView();
        startBackgroundThread();

        super.onCreate(savedInstanceState);
        Logger.logExitMethod();
    }

    @Override
    protected void onStop() {
        Logger.logEnterWith("AlbumActivity onStop");
        super.onStop();

        // Only cancelAll is called here; quit waits for onDestroy, so the same thread serves rows
        // rebound after onRestart.
        if (backgroundThread != null) {
            backgroundThread.cancelAll();
        }
        Logger.logExitMethod();
    }

    @Override
    protected void onRestart() {
        Logger.logEnterWith("AlbumActivity onRestart");

        try {
            // On failure files keeps the previous listing, so the adapter is handed the old list
            // again. If onCreate had failed, adapter is null and nothing is refreshed.
            loadFileList();
        } catch (CameraException e) {
            showToast(e.toString());
        }
        if (adapter != null) {
            adapter.updateFiles(files);
        }

        super.onRestart();
        Logger.logExitMethod();
    }

    @Override
    protected void onDestroy() {
        Logger.logEnterWith("AlbumActivity onDestroy");
        super.onDestroy();

        if (backgroundThread != null) {
            backgroundThread.quit();
        }
        Logger.logExitWith("Background thread destroyed");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.logEnterWith("keyCode:" + keyCode);

        if(keyCode == KeyEvent.KEYCODE_BACK) {
            Logger.logDebug("KeyBack");
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Resolves the album path and creates only the last folder level. mkdir's result is not
     * checked, so a folder that still does not exist surfaces later as listFiles returning null.
     */
    private File createICamShowFolder() throws CameraException {
        File iCamShowDir;
        String folder_path = getDcimFolderPath();
        iCamShowDir = new File(folder_path);
        // create icamshow folder
        try {
            if(!iCamShowDir.exists()){
                iCamShowDir.mkdir();
            }
        } catch (SecurityException e) {
            Logger.logError("folder iCamShow  is not found and cannot be created, ");
            CameraException ex = new CameraException("folder iCamShow  is not found and cannot be created, " + e.toString());
            Crashlytics.logException(ex);
            throw ex;
        }

        return iCamShowDir;
    }

    /**
     * For a path ending in .mp4 the extension mp4 maps to video/mp4; an unknown extension yields
     * null, which becomes the intent's type.
     */
    private String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Prefers the public DCIM directory, creating it if absent, and appends iCamShow/; only a null
     * DCIM directory switches to the external-storage fallback.
     */
    private String getDcimFolderPath() throws CameraException {
        String folder_path;
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        if (storageDir != null) {
            try {
                boolean res = storageDir.exists();
                if(!res){
                    storageDir.mkdir();
                }
                folder_path = storageDir.getAbsolutePath() + "/" + "iCamShow/";

            } catch (SecurityException e) {
                Logger.logError("folder DCIM cannot be created, ");
                CameraException ex = new CameraException("folder DCIM cannot be created, " + e.toString());
                Crashlytics.logException(ex);
                throw ex;
            }

        }
        else{
            Logger.logDebug("DCIM is not exist");
            folder_path = getStorageFolderPath();
        }

        return folder_path;
    }

    /**
     * Fallback that builds external storage root + /DCIM/iCamShow/ by hand; a null storage root
     * ends in a CameraException.
     */
    private String getStorageFolderPath() throws CameraException {
        String folder_path;
        File storageDir = null;


        storageDir = Environment.getExternalStorageDirectory();
        if(storageDir != null){
            try {
                storageDir = new File(storageDir.getAbsolutePath() + "/DCIM");
                storageDir.mkdir();
            } catch (SecurityException e) {
                Logger.logError("folder DCIM  is not found and cannot be created, ");
                CameraException ex = new CameraException("folder DCIM  is not found and cannot be created, " + e.toString());
                Crashlytics.logException(ex);
                throw ex;
            }
            folder_path = storageDir.getAbsolutePath() + "/" + "iCamShow/";
        }
        else{
            Logger.logError("unable to get getExternalStorageDirectory");
            CameraException ex = new CameraException("unable to get getExternalStorageDirectory");
            Crashlytics.logException(ex);
            throw ex;
        }
        return folder_path;
    }

    private void loadFileList() throws CameraException{
        Logger.logEnterMethod();

        File album = createICamShowFolder();

        Logger.logDebug(album.getAbsolutePath() + "=========");

        // Matching is case-sensitive, so names ending in .JPG or .MP4 are not listed.
        FilenameFilter mediaFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return  name.endsWith(".mp4")
                        || name.endsWith(".jpeg")
                        || name.endsWith(".jpg");
            }
        };

        File[] listed = album.listFiles(mediaFilter);
        // listFiles returns null when the folder is missing or unreadable; throwing here leaves
        // the files field untouched.
        if (listed == null) {
            throw new CameraException("Get files list error");
        }
        files = new ArrayList<File>(Arrays.asList(listed));
        // File.compareTo orders by path string, so for example img10.jpg sorts before img2.jpg.
        Collections.sort(files);

        Logger.logExitMethod();
    }

    private void  showToast(String str){
        Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
    }

    private void startBackgroundThread() {
        // Created on the UI thread, so this Handler is bound to its looper; the thumbnail thread
        // receives it, and the callback below sets views.
        Handler responseHandler = new Handler();
        backgroundThread = new ThumbnailThread<>(responseHandler, getApplicationContext());
        backgroundThread.setCallback(
                new ThumbnailThread.ThumbnailCallback<FileAdapter.FileViewHolder>() {
                    @Override
                    public void onThumbnailReady(FileAdapter.FileViewHolder holder,
                                                 Bitmap thumbnail) {
                        holder.setThumbnail(thumbnail);
                    }
                }
        );

        backgroundThread.start();
        backgroundThread.getLooper();
        Logger.logDebug("Background thread started");
    }

    private void setupRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Content changes do not resize the RecyclerView itself, which lets it skip a full
        // relayout on item updates.
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new FileAdapter(files);
        recyclerView.setAdapter(adapter);
    }


    /**
     * Binds names and thumbnails and owns the selection state. selectedItems maps adapter
     * positions to flags, and selectedCount is kept equal to the number of true flags.
     * activeHolders tracks bound rows so select-all and clear can repaint visible rows without
     * rebinding.
     */
    public class FileAdapter extends RecyclerView.Adapter {
        private ArrayList<File> files;
        private SparseBooleanArray selectedItems = new SparseBooleanArray();
        private int selectedCount = 0;
        private final Set<FileViewHolder> activeHolders = new HashSet<>();

        private ActionModeCallback actionModeCallback = new ActionModeCallback();
        private ActionMode actionMode = null;

        @Override
        public int getItemCount() {
            if (files == null) {
                return 0;
            }
            return files.size();
        }

        // the holder is no longer tracked for highlighting
        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            removeViewHolder((FileViewHolder) holder);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            return newFileViewHolder(parent, type);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindFileViewHolder((FileViewHolder) holder, position);
        }

        public FileAdapter(ArrayList<File> files) {
            super();
            Logger.logDebug("RecyclerAdapter()");
            this.files = files;
        }

        public void updateFiles(ArrayList<File> files){
            Logger.logDebug("notifyFileChanged()");
            this.files = files;
            notifyDataSetChanged();
        }

        public FileViewHolder newFileViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.file_item, parent, false);

            FileViewHolder vh = new FileViewHolder(v);
            return vh;
        }

        /**
         * Only recyclable holders are tracked, and onViewRecycled untracks them. The highlight is
         * read from selectedItems at this position, so selection stays visible when rows rebind.
         * The position is also passed with the thumbnail request.
         */
        public void bindFileViewHolder(FileViewHolder holder, int i){
            if (holder.isRecyclable()) {
                activeHolders.add(holder);
            }

            holder.setHighlighted(selectedItems.get(i));

            holder.setName(files.get(i).getName());
            backgroundThread.enqueue(holder, files.get(i), i);
        }

        public void removeViewHolder(FileViewHolder holder) {
            activeHolders.remove(holder);
        }

        private Set<FileViewHolder> getActiveHolders() {
            return Collections.unmodifiableSet(activeHolders);
        }

        private void setAllHoldersHighlighted(boolean selected) {
            for (FileViewHolder holder : getActiveHolders()) {
                holder.setHighlighted(selected);
            }
        }

        /**
         * Uses the holder's current adapter position as the key. Selecting rows 2 and 5 gives
         * count 2 and the title "2 selected"; toggling both off brings the count to 0 and finishes
         * the mode, whose destroy callback clears state. actionMode must be non-null, which
         * onLongClick ensures before the first call.
         */
        private void toggleSelection(FileViewHolder holder) {
            int index = holder.getAdapterPosition();
            if(this.selectedItems.get(index)){
                this.selectedItems.put(index, false);
                selectedCount--;
            }
            else{
                this.selectedItems.put(index, true);
                selectedCount++;
            }

            holder.setHighlighted(this.selectedItems.get(index));

            if(selectedCount == 0){
                actionMode.finish();
            }
            else {
                actionMode.setTitle(selectedCount + " selected");
            }
        }

        private void selectAll(){
            Logger.logDebug("selectAllItem ======");

            // Marks positions 0 to size-1 directly; rows not currently bound pick up the highlight
            // from selectedItems when they are next bound.
            for(int i = 0 ; i < files.size() ; i++){
                selectedItems.put(i, true);
            }

            selectedCount = files.size();
            setAllHoldersHighlighted(true);

            actionMode.setTitle(selectedCount  + " selected");
        }

        private void clearSelection(){
            Logger.logDebug("clearSelection ======");
            selectedItems.clear();
            selectedCount = 0;
            setAllHoldersHighlighted(false);
        }

        private void deleteSelectedFiles(){
            Logger.logDebug("deleteSelectedItem ======");

            // walk from the highest index down so removals do not shift pending ones
            for(int i = selectedItems.size()-1 ; i >= 0 ; i--){
                // SparseBooleanArray keeps keys ascending, so this walk removes, for example,
                // position 4 before 1; removing 1 first would shift the file at 4 down to 3.
                if(selectedItems.valueAt(i)){
                    int index = selectedItems.keyAt(i);

                    File file_temp = files.get(index);
                    files.remove(index);
                    notifyItemRemoved(index);

                    // The row is removed before the file on disk is touched; the boolean from
                    // delete is not checked, so the row goes even when the file remains.
                    file_temp.delete();
                }
            }
        }

        private void showDeleteFileDialog(){
            Logger.logDebug("showDeleteFileDialog() ==========================");

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // A selectedCount of 1 gives "Delete 1 file?" and 3 gives "Delete 3 files?".
            String message = "Delete " + selectedCount + ((selectedCount > 1)?" files?":" file?");

            builder.setMessage(message);

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Logger.logDebug("press ok ==========================" + selectedItems.size());

                    // Order matters: deletion reads selectedItems and the toast reads
                    // selectedCount, and only then does finishing the mode clear both through
                    // onDestroyActionMode.
                    deleteSelectedFiles();
                    showToast("Deleting "+ selectedCount +" item.");
                    actionMode.finish();
                }
            });

            builder.setNeutralButton("cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Logger.logDebug("press cancel ==========================");
                }
            });

            builder.show();
        }

        /**
         * Gives the nested classes the enclosing Activity as the context for dialogs and action
         * mode.
         */
        final AlbumActivity getActivity() {
            return AlbumActivity.this;
        }

        public class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
            private final TextView nameView;
            private final ImageView thumbnailView;

            public void setThumbnail(Bitmap thumbnail) {
                thumbnailView.setImageBitmap(thumbnail);
            }

            public void setName(String name) {
                nameView.setText(name);
            }

            public void setHighlighted(boolean highlighted) {

                itemView.setBackgroundColor(highlighted
                        ? Color.GRAY : Color.BLACK);
            }

            public FileViewHolder(View itemView) {
                super(itemView);

                itemView.setOnClickListener(this);
                itemView.setLongClickable(true);
                itemView.setOnLongClickListener(this);

                nameView = (TextView)itemView.findViewById(R.id.filesName);
                thumbnailView = (ImageView)itemView.findViewById(R.id.filesThumbnail);
            }


            @Override
            public void onClick (View v) {
                // getAdapterPosition returns -1 (RecyclerView.NO_POSITION) while the row's
                // position is pending or after it was removed; the tap is ignored then.
                int index= this.getAdapterPosition();
                Logger.logDebug("Element "+ index + " clicked.");

                if(index == -1)
                    return;

                // While the action mode is active, a tap only toggles selection and never opens
                // the file.
                if (actionMode != null) {

                    toggleSelection(this);
                    return;
                }

                if(!files.get(index).exists())
                {
                    Logger.logDebug( files.get(index) + " is not exist xxx");
                    return;
                }

                String path = files.get(index).getAbsolutePath();
                String mime = getMimeType(path);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                File file = new File(path);
                // The authority must match a FileProvider the app declares, or getUriForFile
                // throws; the read-grant flag lets the receiving app open this content URI.
                Uri uri = FileProvider.getUriForFile(getApplicationContext(), "com.melrizo.icamshow.fileProvider", file);
                Logger.logDebug("----- ", "uri=" + uri.toString());
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, mime);
                startActivity(intent);
            }

            @Override
            public boolean onLongClick (View v) {
                // A long press while already in action mode is consumed and changes nothing.
                if (actionMode != null) {
                    Logger.logDebug("mActionMode != null");
                    return true;
                }
                // The count is reset before the mode starts so that the first toggle below yields
                // 1.
                selectedCount =0;

                actionMode = getActivity().startActionMode(actionModeCallback);

                toggleSelection(this);

                return true;
            }
        }


        private class ActionModeCallback implements ActionMode.Callback {

            public ActionModeCallback() {
                super();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                Logger.logDebug("onCreateActionMode ====");
                getMenuInflater().inflate(R.menu.action_mode_menu, menu);
                return true;
            }

            // called when the action mode is invalidated. Its called when invalidate() is called.
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                Logger.logDebug("onPrepareActionMode ====");
                // Returning false tells the framework the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                int id = item.getItemId();

                Logger.logDebug("onActionItemClicked id(" + id + ")====");

                if (id == R.id.action_delete) {
                    showDeleteFileDialog();

                    return true;
                }
                else if (id  == R.id.action_select_all){
                    selectAll();

                    return true;
                }
                // Ids not matched above are also reported as handled.
                return true;
            }



            // called when user leaves the contextual action mode
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                Logger.logDebug("onDestroyActionMode ====");
                // Every way out of the mode goes through here: the back or done button, or
                // finish() after a delete or the last deselection. It clears selection and
                // highlights and nulls actionMode so the next long press starts a new mode.
                clearSelection();
                actionMode = null;
            }
        }
    }

}
