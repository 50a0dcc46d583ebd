/*
 * Drives the gallery end to end under Robolectric. Files are written straight into the album
 * folder that Host.dcim names, and the gallery is opened with the intent the preview's button
 * starts. The RecyclerView rows are then read, clicked and long-clicked. Deleting goes through
 * selection mode, a Select all action, a Delete action and a confirmation dialog. A second test
 * makes the folder impossible to list and checks that the activity survives a full lifecycle.
 */
package com.melrizo.icamshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import alcor.com.melrizo.icamshow.R;

/**
 * The gallery: opened from the preview's gallery button, it lists the saved files, opens one and
 * deletes a selection.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {

    @Test
    public void galleryListsSavedFilesSortedOpensOneAndDeletesTheSelection() throws Exception {
        Host.prepareDevice();
        Host.grantStorage();
        File dir = Host.dcim();
        dir.mkdirs();
        // Only the media files are expected in the list. notes.txt is neither listed nor deleted,
        // and the other three come back sorted by name, not in the order they were written.
        for (String name : new String[]{"b.jpeg", "a.mp4", "c.jpg", "notes.txt"}) {
            Files.write(new File(dir, name).toPath(), new byte[]{1, 2, 3});
        }
        ActivityController<PreviewActivity> preview = Robolectric.buildActivity(PreviewActivity.class).setup();
        preview.get().findViewById(R.id.imageButtonGallery).performClick();
        // The gallery is started with the very intent the preview button produced, so it gets the
        // same extras it would get on a device.
        Intent open = shadowOf(preview.get()).getNextStartedActivity();

        ActivityController<AlbumActivity> album = Robolectric.buildActivity(AlbumActivity.class, open).setup();
        RecyclerView list = album.get().findViewById(R.id.recyclerView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.filesName)).getText().toString());
        }
        assertEquals(List.of("a.mp4", "b.jpeg", "c.jpg"), names);

        // After sorting, row 0 is a.mp4. Its view intent must carry the video/mp4 type and a
        // content URI from the app's file provider.
        list.getChildAt(0).performClick();
        Intent view = shadowOf(album.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.melrizo.icamshow.fileProvider/icamshow/a.mp4", view.getData().toString());
        assertEquals("video/mp4", view.getType());

        // A long click starts selection: the pressed row turns gray while the other stays black.
        // idle lets the posted UI changes run before the colours are read.
        list.getChildAt(1).performLongClick();
        Host.idle();
        assertEquals(Color.GRAY, ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
        assertEquals(Color.BLACK, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
        ArrayList<View> selectAll = new ArrayList<>();
        album.get().getWindow().getDecorView().findViewsWithText(selectAll, "Select all", View.FIND_VIEWS_WITH_TEXT);
        selectAll.get(0).performClick();
        ArrayList<View> delete = new ArrayList<>();
        album.get().getWindow().getDecorView().findViewsWithText(delete, "Delete", View.FIND_VIEWS_WITH_TEXT);
        delete.get(0).performClick();
        // Select all marks all three listed files, so the prompt counts 3. Pressing the positive
        // button performs the delete, and idle runs its follow-up on the main looper.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete 3 files?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();

        // The toast text, including its singular "item", is matched exactly. Afterwards the
        // adapter must be empty while the non-media file remains on disk.
        assertEquals("Deleting 3 item.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(dir, "a.mp4").exists() || new File(dir, "b.jpeg").exists());
        assertTrue(new File(dir, "notes.txt").exists());
        assertEquals(0, list.getAdapter().getItemCount());
        album.pause().stop().destroy();
        preview.pause().stop().destroy();
    }

    @Test
    public void galleryThatCannotListItsFolderSaysSoAndStillStopsRestartsAndCloses() throws Exception {
        Host.prepareDevice();
        // a file holds the album's name, so the folder can't be listed
        Host.dcim().getParentFile().mkdirs();
        // Built without an intent, the gallery must report the failed listing in a toast that
        // contains "Get files list error" instead of crashing.
        Files.write(Host.dcim().toPath(), new byte[]{1});

        ActivityController<AlbumActivity> album = Robolectric.buildActivity(AlbumActivity.class).setup();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Get files list error"));
        // The restart in the middle checks that stopping and starting again after a failed listing
        // works, not only the first create.
        album.pause().stop().restart().start().resume().pause().stop().destroy();
    }
}
