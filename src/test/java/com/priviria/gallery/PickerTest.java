/*
 * Drives the image picker end to end under Robolectric: an album screen lists the fake store's
 * albums, its first album opens an image grid, taps select images, and the selection comes back as
 * Uris under "extra.SELECTION". setUp grants image read permission, registers the fake store and
 * inserts a.jpg then b.jpg into album Camera, so the grid shows b.jpg at position 0 and a.jpg at
 * 1. The helpers idle the main looper, clear the click guard and poll until a loader thread has
 * filled a grid, and pick chains them through both screens. The tests cover a cover avatar, photos
 * in a memo, the pick limit, reloads racing the lifecycle and a camera shot across recreation.
 */
package com.priviria.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priviria.decodiary.DecoDiaryActivity;
import com.priviria.decodiary.R;
import com.priviria.diary.DecoAddActivity;
import com.priviria.lib.richeditor.DataImageView;
import com.priviria.sqlite.helper.DecoDBHelper;
import com.priviria.sqlite.table.Folder;
import com.priviria.utils.PathUtils;
import com.priviria.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PickerTest {

    /**
     * These hold the absolute paths of a.jpg and b.jpg, which tests compare with the paths of the
     * Uris the picker returns.
     */
    private String first, second;

    @Before
    public void setUp() throws Exception {
        Utils.savePrefs("isIntro", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        FakeMediaStore.register();
        first = FakeMediaStore.addImage(RuntimeEnvironment.getApplication(), "Camera", "a.jpg");
        second = FakeMediaStore.addImage(RuntimeEnvironment.getApplication(), "Camera", "b.jpg");
    }

    static void idle() {
        // This advances the main looper's clock by one second, running every task posted or
        // delayed within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void click(View v) {
        idle();
        // the double-tap guard keeps the time of a click of an earlier test too
        ReflectionHelpers.setStaticField(Utils.class, "lastClickTime", 0L);
        // performClick returns true only if a click listener ran, so the assert also checks that
        // the view is wired.
        assertTrue(v.performClick());
        idle();
    }

    /** The grid once the loader thread has filled it. */
    static RecyclerView loaded(Activity a, int id) throws InterruptedException {
        RecyclerView r = a.findViewById(id);
        // Polls at most 200 times at 10 ms each, about two seconds, idling the main looper every
        // turn so results posted by the loader thread get applied. If the grid is still empty
        // after that, it is returned anyway and the caller's asserts fail.
        for (int i = 0; i < 200 && (r.getAdapter() == null || r.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        idle();
        return r;
    }

    /**
     * Runs the picker started with albumIntent: opens the first album, taps the given images and
     * closes both screens; returns the picker's result.
     */
    static Intent pick(Intent albumIntent, int... positions) throws InterruptedException {
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, albumIntent).setup().get();
        // Taps the album at position 0, which is Camera, the only album setUp creates.
        click(loaded(album, R.id.album_recycler).findViewHolderForAdapterPosition(0).itemView);
        // The grid screen is not started for real; its recorded intent is used to build it here.
        Intent imageIntent = shadowOf(album).getNextStartedActivity();
        ImageActivity images = Robolectric.buildActivity(ImageActivity.class, imageIntent).setup().get();
        RecyclerView grid = loaded(images, R.id.image_recycler);
        // Positions are tapped in the given order, and that order is the order of the returned
        // Uris.
        for (int p : positions) click(grid.findViewHolderForAdapterPosition(p).itemView);
        click(images.findViewById(R.id.toolbar_action_01));
        // The grid's result code and intent are handed back to the album screen by hand, standing
        // for the system's delivery.
        shadowOf(album).receiveResult(imageIntent, shadowOf(images).getResultCode(), shadowOf(images).getResultIntent());
        click(album.findViewById(R.id.toolbar_action_01));
        assertTrue(album.isFinishing());
        Intent result = shadowOf(album).getResultIntent();
        // The result code is copied into the result intent as the extra resultCode, so callers get
        // both from one return value.
        result.putExtra("resultCode", shadowOf(album).getResultCode());
        return result;
    }

    @Test
    public void pickOnePictureForTheCoverAvatar() throws Exception {
        DecoDiaryActivity main = Robolectric.buildActivity(DecoDiaryActivity.class).setup().get();
        // The avatar view is tapped first, then nav_cover_photo, which must start the album
        // screen.
        click(main.findViewById(R.id.nav_avatar_s));
        click(main.findViewById(R.id.nav_cover_photo));
        Intent albumIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), albumIntent.getComponent().getClassName());

        // Position 0 holds b.jpg, the newer insert, which is why the returned path must equal
        // second.
        Intent result = pick(albumIntent, 0);
        assertEquals(Activity.RESULT_OK, result.getIntExtra("resultCode", 0));
        ArrayList<Uri> uris = result.getParcelableArrayListExtra("extra.SELECTION");
        assertEquals(1, uris.size());
        assertEquals(second, uris.get(0).getPath());

        shadowOf(main).receiveResult(albumIntent, Activity.RESULT_OK, result);
        // After the main screen receives the result, nav_back stores the avatar for cover 1 as a
        // file name inside DIRECTORY_PHOTO.
        click(main.findViewById(R.id.nav_back));
        String avatar = Utils.db.getCover(1L).getAvatar();
        assertFalse(TextUtils.isEmpty(avatar));
        assertTrue(new File(PathUtils.DIRECTORY_PHOTO + avatar).exists());
    }

    @Test
    public void pickSeveralPicturesIntoAMemo() throws Exception {
        // The test starts from a fresh database holding one folder for the editor to use.
        Utils.db = DecoDBHelper.reInstance(RuntimeEnvironment.getApplication());
        Folder folder = new Folder();
        folder.setName("Diary");
        folder.setColor("#5C6BC0");
        Utils.db.CreateFolder(folder);
        DecoAddActivity editor = Robolectric.buildActivity(DecoAddActivity.class, new Intent().putExtra("memo_mode", 0)).setup().get();
        click(editor.findViewById(R.id.toolbar_action_02));
        Intent albumIntent = shadowOf(editor).getNextStartedActivity();
        // The editor asks for up to PHOTOCOUNT images through the limit extra.
        assertEquals(Utils.PHOTOCOUNT, albumIntent.getIntExtra("limit", 0));

        // Tapping position 1 and then 0 selects a.jpg before b.jpg, and the Uris keep that tap
        // order.
        Intent result = pick(albumIntent, 1, 0);
        ArrayList<Uri> uris = result.getParcelableArrayListExtra("extra.SELECTION");
        assertEquals(first, uris.get(0).getPath());
        assertEquals(second, uris.get(1).getPath());
        shadowOf(editor).receiveResult(albumIntent, Activity.RESULT_OK, result);
        View pager = editor.findViewById(R.id.deco_pager);
        // Images reach the pager asynchronously, so this polls for up to about two seconds until
        // its view tree holds two DataImageViews.
        for (int i = 0; i < 200 && images(pager) < 2; i++) {
            Thread.sleep(10);
            idle();
        }
        click(editor.findViewById(R.id.toolbar_action_01));
        String html = Utils.db.getAllMemoList(0, 0).get(0).getHtml();
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one counts
        // every 〔img〕 marker: "t〔img〕a〔img〕" gives 3 pieces and so 2 images.
        assertEquals(2, html.split("\u3014img\u3015", -1).length - 1);
    }

    private static int images(View v) {
        // Counts DataImageViews depth first, taking the view itself plus every descendant.
        int n = v instanceof DataImageView ? 1 : 0;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += images(((ViewGroup) v).getChildAt(i));
        return n;
    }

    @Test
    public void limitAndRenumberingOfPicks() throws Exception {
        Intent albumIntent = new Intent(RuntimeEnvironment.getApplication(), AlbumActivity.class).putExtra("limit", 1);
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, albumIntent).setup().get();
        click(loaded(album, R.id.album_recycler).findViewHolderForAdapterPosition(0).itemView);
        ImageActivity images = Robolectric.buildActivity(ImageActivity.class, shadowOf(album).getNextStartedActivity()).setup().get();
        RecyclerView grid = loaded(images, R.id.image_recycler);
        click(grid.findViewHolderForAdapterPosition(0).itemView);
        click(grid.findViewHolderForAdapterPosition(1).itemView);
        // With limit 1 the second tap is refused with the file_19 toast formatted with the limit,
        // and the title stays at selected / limit, "1 / 1".
        assertEquals(String.format(images.getString(R.string.file_19), 1), ShadowToast.getTextOfLatestToast());
        assertEquals("1 / 1", ((TextView) images.findViewById(R.id.toolbar_title)).getText().toString());

        // unpicking the only pick leaves nothing: the picker reports a cancel
        click(grid.findViewHolderForAdapterPosition(0).itemView);
        click(images.findViewById(R.id.toolbar_action_01));
        click(album.findViewById(R.id.toolbar_action_01));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(album).getResultCode());
        // Even on a cancel the result carries a selection list, so a reader of the extra gets a
        // list, not null.
        assertNotNull(shadowOf(album).getResultIntent().getParcelableArrayListExtra("extra.SELECTION"));
    }

    @Test
    public void sortOrLeaveBeforeTheFirstLoadAndReloadsWhileShown() throws Exception {
        // left and back before the first load ran, then sort tapped before it has finished
        ActivityController<AlbumActivity> c = Robolectric.buildActivity(AlbumActivity.class, new Intent()).create().start().stop().restart();
        c.get().findViewById(R.id.toolbar_action_02).performClick();
        RecyclerView albums = loaded(c.get(), R.id.album_recycler);
        // Despite the stop, restart and early sort tap, the list ends with exactly one album,
        // Camera.
        assertEquals(1, albums.getAdapter().getItemCount());
        // The grid for album Camera goes through the same lifecycle and must end with a.jpg and
        // b.jpg.
        ActivityController<ImageActivity> i = Robolectric.buildActivity(ImageActivity.class, new Intent().putExtra("album", "Camera")).create().start().stop().restart();
        RecyclerView grid = loaded(i.get(), R.id.image_recycler);
        assertEquals(2, grid.getAdapter().getItemCount());

        // a reload changes the lists the grids show only on the main thread, with a notify
        FakeMediaStore.addImage(RuntimeEnvironment.getApplication(), "Camera", "c.jpg");
        FakeMediaStore.addImage(RuntimeEnvironment.getApplication(), "Trip", "d.jpg");
        // c.jpg adds a third Camera image and d.jpg a second album, Trip; loadAlbums and the
        // grid's sort button each start a reload.
        c.get().loadAlbums();
        i.get().findViewById(R.id.toolbar_action_02).performClick();
        // Each screen's loader thread is read from its thread field and joined, so the background
        // work finishes without the main looper running.
        for (Activity a : new Activity[] {c.get(), i.get()}) ((Thread) ReflectionHelpers.getField(a, "thread")).join();
        // Until the looper runs, the adapters still report the old 1 album and 2 images; after
        // idle they report 2 albums and 3 images.
        assertEquals(1, albums.getAdapter().getItemCount());
        assertEquals(2, grid.getAdapter().getItemCount());
        idle();
        assertEquals(2, albums.getAdapter().getItemCount());
        assertEquals(3, grid.getAdapter().getItemCount());
    }

    @Test
    public void cameraPhotoAfterTheScreenIsRecreated() throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // A camera feature plus an activity answering ACTION_IMAGE_CAPTURE in the default category
        // let the album screen's camera button find a camera app.
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        pm.addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(camera, filter);
        ActivityController<AlbumActivity> c = Robolectric.buildActivity(AlbumActivity.class, new Intent().putExtra("limit", 3)).setup();
        // toolbar_action_04 launches the capture, and the recorded intent carries the output Uri
        // the photo is to be written to.
        click(c.get().findViewById(R.id.toolbar_action_04));
        Intent capture = shadowOf(c.get()).getNextStartedActivity();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        // the screen is recreated while the camera app is open
        c.recreate();
        // The result arrives under request code 3002 at the recreated instance, which must still
        // know the output file: picImages[0] becomes DIRECTORY_CAMERA plus the Uri's last segment.
        shadowOf(c.get()).callOnActivityResult(3002, Activity.RESULT_OK, new Intent());
        assertEquals(PathUtils.DIRECTORY_CAMERA + output.getLastPathSegment(), Utils.picImages[0]);
    }
}
