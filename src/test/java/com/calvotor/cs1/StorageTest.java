/*
 * Exercises Storage against a JUnit temporary folder and Robolectric's shadowed external storage:
 * listing and deleting files, choosing directories by mount state and write permission, recording
 * permission state, and copying into the public Pictures folder.
 */
package com.calvotor.cs1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.os.Environment;

import com.calvotor.sgn.appmodulekit.troisapp.TroisAppActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import testsupport.PluginTestSupport;

@RunWith(RobolectricTestRunner.class)
public class StorageTest extends PluginTestSupport {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Public Pictures directory as the shadowed environment reports it, the expected target for
     * lookups and copies.
     */
    private File pictures() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    @Test
    public void listsAndDeletesFiles() throws Exception {
        folder.newFile("a.png");
        File b = folder.newFile("b.png");
        String[] names = Storage.GetFileList(folder.getRoot().getPath());
        // Sorted before comparing, since the listing order is not fixed.
        Arrays.sort(names);
        assertArrayEquals(new String[] {"a.png", "b.png"}, names);
        Storage.DeleteFile(b.getPath());
        assertArrayEquals(new String[] {"a.png"}, Storage.GetFileList(folder.getRoot().getPath()));
        // A directory that does not exist lists as an empty array rather than null.
        assertArrayEquals(new String[0], Storage.GetFileList(new File(folder.getRoot(), "missing").getPath()));
    }

    @Test
    public void directoriesFollowMountAndPermission() {
        Robolectric.buildActivity(TroisAppActivity.class).setup();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(Storage.IsMediaMounted());
        // With media unmounted the picture directory is the empty string.
        assertEquals("", Storage.GetPublicPictureDir());
        // Without WRITE_EXTERNAL_STORAGE the persistent directory stays the internal files
        // directory, mounted or not.
        assertEquals(app().getFilesDir().toString(), Storage.GetPersistentDataDir());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(Storage.IsMediaMounted());
        assertEquals(pictures().toString(), Storage.GetPublicPictureDir());
        assertEquals(app().getFilesDir().toString(), Storage.GetPersistentDataDir());
        Shadows.shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only mounted media plus the write permission switch it to the app's external files
        // directory.
        assertEquals(app().getExternalFilesDir(null).toString(), Storage.GetPersistentDataDir());
    }

    @Test
    public void grantedPermissionNeedsNoRequest() {
        Robolectric.buildActivity(TroisAppActivity.class).setup();
        Shadows.shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission already granted, HasPermission reads 1 straight after the request,
        // with no permission answer delivered.
        Storage.RequestPermission();
        assertEquals(1, Storage.HasPermission());
    }

    @Test
    public void copiesIntoPicturesOnlyWhenMounted() throws Exception {
        File original = folder.newFile("shot.png");
        Files.write(original.toPath(), "png".getBytes(StandardCharsets.UTF_8));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Makes sure the destination folder exists before copying.
        pictures().mkdirs();
        String copy = Storage.ToPublicPictureDir(original.getPath(), "copy.png");
        // The copy's full path is returned, its bytes match the source, and the source is kept.
        assertEquals(new File(pictures(), "copy.png").getPath(), copy);
        assertEquals("png", new String(Files.readAllBytes(new File(copy).toPath()), StandardCharsets.UTF_8));
        assertTrue(original.exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Unmounted media makes the copy return null.
        assertNull(Storage.ToPublicPictureDir(original.getPath(), "again.png"));
    }
}
