/*
 * Drives RecorderUtils the way the game does, from a BaseUnityActivity, with the media projection
 * service replaced by Mockito mocks so that consent, the projection and the virtual display can be
 * checked. Each recording test goes through prepare, which configures the recorder, calls
 * prepareRecorder and captures the consent request; the test then answers that request with
 * receiveResult. Saving runs on another thread, so tests poll with await until UnityPlayer's
 * message list and the files reach the expected state. The tests cover the service path at SDK 35,
 * the direct path at SDK 28, refused consent, a service restart without an intent, and copying a
 * picture into the album.
 */
package com.pridevel.azurlane.recorderutils;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.graphics.*;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.*;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.pridevel.azurlane.base.BaseUnityActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.mockito.InOrder;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

/** RecorderUtils as the game calls it, from the game's activity. */
@RunWith(RobolectricTestRunner.class)
public class RecorderUtilsTest {
	/**
	 * These mocks are fields, so they live across the two loop passes of
	 * recordsThroughServiceAndSavesToGallery; that test clears their invocations at the start of
	 * each pass.
	 */
	private final MediaProjection projection = mock(MediaProjection.class);
	private final VirtualDisplay display = mock(VirtualDisplay.class);
	private BaseUnityActivity game;
	private Intent consent;

	@Before
	public void setUp() {
		MediaProjectionManager manager = mock(MediaProjectionManager.class);
		// The mock manager is registered before the activity is built, so any lookup of the media
		// projection service gets it.
		shadowOf(RuntimeEnvironment.getApplication()).setSystemService(Activity.MEDIA_PROJECTION_SERVICE, manager);
		when(manager.createScreenCaptureIntent()).thenReturn(new Intent("consent"));
		// Only RESULT_OK is stubbed; any other result code gets Mockito's default null, so refused
		// consent never yields a projection.
		when(manager.getMediaProjection(eq(Activity.RESULT_OK), any())).thenReturn(projection);
		// The display mock is returned only for a 720 by 1280 display, the size prepare passes to
		// setupVideo; other sizes get null.
		when(projection.createVirtualDisplay(any(), eq(720), eq(1280), anyInt(), anyInt(), any(), any(), any())).thenReturn(display);
		game = Robolectric.buildActivity(BaseUnityActivity.class).setup().get();
		// sentMessages is static and shared across tests; clearing it makes the indexes used later
		// (get(0), get(clip - 1)) count from this test's first message.
		UnityPlayer.sentMessages.clear();
	}

	@After
	public void restoreSdk() {
		// Some tests lower the static SDK_INT; it is set back to 35 after each test so later tests
		// run at that level.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
	}

	/** init .. prepareRecorder, which asks for consent (200); gives the recorder's shadow. */
	private ShadowMediaRecorder prepare(String clip) {
		// Size, bit rate, frame rate, file name and the callback target (object "Recorder", method
		// "OnVideoSaved") are set before prepareRecorder.
		RecorderUtils.init(game);
		RecorderUtils.setupVideo(720, 1280, 4000000, 30);
		RecorderUtils.setFileName(clip);
		RecorderUtils.setCallback("Recorder", "OnVideoSaved");
		RecorderUtils.prepareRecorder(game);
		// prepareRecorder must start the consent activity for result with request code 200; its
		// intent is kept so tests can answer it.
		ShadowActivity.IntentForResult asked = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(200, asked.requestCode);
		consent = asked.intent;
		// The recorder is read from RecorderUtils' static field mRecorder; its shadow exposes the
		// recorder state and output path.
		MediaRecorder recorder = ReflectionHelpers.getStaticField(RecorderUtils.class, "mRecorder");
		return shadowOf(recorder);
	}

	/** Saving runs on its own thread. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// At most 100 polls 50 ms apart, about 5 seconds; on timeout it returns quietly and the
		// following asserts report the failure.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
	}

	/** The gallery's entry id in table; returns what is written into it. */
	private ByteArrayOutputStream galleryEntry(Uri table, int id) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The content resolver's shadow hands out this stream for the entry table/id, so bytes
		// written to that gallery entry land in out; the tests expect the nth insert of a test to
		// get id n.
		shadowOf(game.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(table, id), out);
		return out;
	}

	/** Robolectric's legacy graphics lack SDK 35's ImageDecoder file source: read it as a stream. */
	@Implements(ImageDecoder.class)
	public static class FileDecoder extends ShadowImageDecoder {
		@Implementation
		protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean anim, ImageDecoder.Source src) {
			// The file-descriptor form is served by wrapping the descriptor in a FileInputStream
			// and handing it to the stream-based nCreate with a 4096-byte buffer.
			return nCreate(new FileInputStream(fd), new byte[4096], anim, src);
		}
	}

	@Test
	public void recordsThroughServiceAndSavesToGallery() throws Exception {
		// Two clips in a row check that a second recording works after the first is stopped: clip
		// 1 must get gallery id 1 and message index 0, clip 2 id 2 and index 1.
		for (int clip = 1; clip <= 2; clip++) {
			clearInvocations(projection, display);
			ShadowMediaRecorder recorder = prepare("clip" + clip);
			shadowOf(game).receiveResult(consent, Activity.RESULT_OK, new Intent());
			Intent serviceIntent = shadowOf(game).getNextStartedService();
			// The started service must be declared with the media projection foreground service
			// type.
			assertEquals(android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION,
					game.getPackageManager().getServiceInfo(serviceIntent.getComponent(), 0).getForegroundServiceType());
			RecordService service = Robolectric.buildService(RecordService.class, serviceIntent).create().startCommand(0, 1).get();
			assertNotNull(shadowOf(service).getLastForegroundNotification());
			InOrder order = inOrder(projection);
			// The callback (with a null handler) must be registered before the virtual display is
			// created.
			order.verify(projection).registerCallback(any(), isNull());
			order.verify(projection).createVirtualDisplay(any(), anyInt(), anyInt(), anyInt(), anyInt(), any(), any(), any());
			assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());

			File video = new File(recorder.getOutputPath());
			// The last byte is the clip number, so each pass checks its own clip's bytes in the
			// gallery.
			Files.write(video.toPath(), new byte[]{1, 2, (byte) clip}); // what the device's recorder would have written
			ByteArrayOutputStream gallery = galleryEntry(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip);
			RecorderUtils.stopRecording(game);
			assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
			verify(display).release();
			verify(projection).stop();
			assertEquals(serviceIntent.getComponent(), shadowOf(game).getNextStoppedService().getComponent());
			int sent = clip;
			// Waits for one message per finished clip and for the recorded file to be deleted
			// after the copy; sent is an effectively final copy of clip for the lambda.
			await(() -> UnityPlayer.sentMessages.size() == sent && !video.exists());
			assertArrayEquals(new byte[]{1, 2, (byte) clip}, gallery.toByteArray());
			// The display name is the name from setFileName plus ".mp4", e.g. "clip2.mp4" on the
			// second pass.
			assertEquals("clip" + clip + ".mp4", shadowOf(game.getContentResolver()).getInsertStatements().get(clip - 1)
					.getContentValues().getAsString(MediaStore.Video.Media.DISPLAY_NAME));
			// The saved message carries the gallery content URI, e.g. .../video/media/1 for clip
			// 1.
			assertArrayEquals(new String[]{"Recorder", "OnVideoSaved",
					ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip).toString()},
					UnityPlayer.sentMessages.get(clip - 1));
		}
	}

	@Test
	public void below29RecordsDirectlyAndScans() throws Exception {
		// At SDK 28 consent starts recording directly without a service, and stopping scans the
		// output file and reports its file path instead of a content URI.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
		ShadowMediaRecorder recorder = prepare("clip");
		shadowOf(game).receiveResult(consent, Activity.RESULT_OK, new Intent());
		assertNull(shadowOf(game).getNextStartedService());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		RecorderUtils.stopRecording(game);
		String path = recorder.getOutputPath();
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
		assertArrayEquals(new String[]{"Recorder", "OnVideoSaved", path}, UnityPlayer.sentMessages.get(0));
	}

	@Test
	public void refusedConsentThenCleanUp() {
		ShadowMediaRecorder recorder = prepare("clip");
		// A cancelled consent with null data must show the toast and start no service.
		shadowOf(game).receiveResult(consent, Activity.RESULT_CANCELED, null);
		assertEquals("Can't init recorder", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(game).getNextStartedService());
		RecorderUtils.stopRecording(game); // nothing was recorded: only released, also when stopped again
		RecorderUtils.stopRecording(game);
		// cleanUpRecorder after two stops must not throw, and the recorder stays released with no
		// saved message sent.
		RecorderUtils.cleanUpRecorder();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		assertTrue(UnityPlayer.sentMessages.isEmpty());
	}

	@Test
	public void stickyRestartWithoutIntentStops() {
		// Only created, never started: a null intent is what the system passes when it restarts a
		// sticky service.
		RecordService service = Robolectric.buildService(RecordService.class).create().get();
		assertEquals(android.app.Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	@Config(shadows = FileDecoder.class)
	public void copiesPictureToAlbum() throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A real 4x4 JPEG gives the image decoder something it can decode.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		ByteArrayOutputStream gallery = galleryEntry(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
		RecorderUtils.init(game);
		RecorderUtils.copyPictureToAlbum("shot", jpeg.toByteArray());
		// copyPictureToAlbum writes the bytes to shot.jpg in the app's external files directory
		// before inserting into the images table; the temporary file must be gone once the copy
		// ends.
		File tmp = new File(game.getExternalFilesDir(""), "shot.jpg");
		List<?> inserts = shadowOf(game.getContentResolver()).getInsertStatements();
		await(() -> !inserts.isEmpty() && !tmp.exists());
		assertTrue(gallery.size() > 0);
		assertFalse(tmp.exists());
	}
}
