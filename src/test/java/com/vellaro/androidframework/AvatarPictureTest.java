/*
 * Tests profile pictures taken with the camera or picked from the gallery. The image is scaled,
 * turned upright by its EXIF orientation and sent to the engine as saAvatarImageChosen with a
 * number, the size and the caller's value. The stored callback pointer is cleared afterwards.
 * Cursors set on the shadow content resolver play the gallery's media provider.
 */
package com.vellaro.androidframework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AvatarPictureTest extends EngineTestBase {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void cameraPictureIsScaledTo200PixelsAndSentAsJpeg() throws Exception {
		launch();
		activity.takeProfilePicture(42);
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The 160x120 thumbnail keeps its 4:3 shape when scaled, so the expected size is 200x150.
		Bitmap thumbnail = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
		assertTrue(engine().get(2), engine().get(2).matches("saAvatarImageChosen \\d+ 200x150 42"));
		assertEquals(0, activity.getAppCallbackPointer());
	}

	@Test
	public void failedCameraPictureClearsThePointerAndCallsNothing() throws Exception {
		launch();
		activity.takeProfilePicture(42);
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		// A result with no data extra carries no bitmap. The pointer is still cleared, and the log
		// keeps only its two launch entries.
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		assertEquals(0, activity.getAppCallbackPointer());
		assertEquals(2, engine().size());
	}

	@Test
	public void galleryPictureIsRotatedByExifAndDecodedSampled() throws Exception {
		File image = folder.newFile("photo.jpg");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Writes a 90-degree EXIF orientation into the file, so the expected width and height come
		// out swapped.
		ExifInterface exif = new ExifInterface(image.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		launch();
		Uri picked = Uri.parse("content://com.example.gallery/images/7");
		// The cursor answers the DATA column with the file's path, and that path is how the
		// activity reaches the picked file.
		shadowOf(activity.getContentResolver()).setCursor(picked, new BaseCursor() {
			@Override public boolean moveToFirst() { return true; }
			@Override public int getColumnIndex(String column) { return MediaStore.Images.Media.DATA.equals(column) ? 0 : -1; }
			@Override public String getString(int column) { return image.getPath(); }
			@Override public void close() { }
		});

		activity.selectPictureFromGallery(9);
		ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		// 1600x1200 is decoded at a quarter, 400x300, and turned upright.
		assertTrue(engine().get(2), engine().get(2).matches("saAvatarImageChosen \\d+ 300x400 9"));
	}

	@Test
	public void galleryPickWithoutDataColumnOrCursorFallsBackToTheUriPath() throws Exception {
		File image = folder.newFile("plain.jpg");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		launch();
		Uri picked = Uri.fromFile(image);
		// Records whether the activity closed the cursor even though the DATA column was missing.
		boolean[] closed = {false};
		shadowOf(activity.getContentResolver()).setCursor(picked, new BaseCursor() {
			@Override public boolean moveToFirst() { return true; }
			@Override public int getColumnIndex(String column) { return -1; }
			// Throws so that the test fails if a path is read from a column the cursor lacks; the
			// activity must use the Uri's own path instead.
			@Override public String getString(int column) { throw new IllegalStateException("no column " + column); }
			@Override public void close() { closed[0] = true; }
		});
		activity.selectPictureFromGallery(5);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		assertTrue(closed[0]);
		assertTrue(engine().get(2), engine().get(2).matches("saAvatarImageChosen \\d+ 400x200 5"));

		// A provider that yields no cursor at all.
		Uri unknown = Uri.fromFile(image).buildUpon().appendQueryParameter("v", "2").build();
		// The query parameter makes a Uri with no cursor set for it, so the resolver yields none.
		// The file path still comes from the Uri, and the result is the fourth log entry.
		activity.selectPictureFromGallery(6);
		pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(unknown));
		assertTrue(engine().get(3), engine().get(3).matches("saAvatarImageChosen \\d+ 400x200 6"));
	}
}
