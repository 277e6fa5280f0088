/*
 * Drives UtilApi's screen recording from a BaseUnityActivity: startRecording opens RecordActivity,
 * which asks for the audio and notification permissions (request 99) and for screen-capture
 * consent (request 1000), then starts RecordService, whose start command takes the projection and
 * creates the virtual display. Results come back through ToolsCallback and are kept in results as
 * "start flag:message" or "stop flag:message". The mock media projection manager is registered
 * before onStartCommand runs, and stopRecording later releases the display and projection and
 * tells the service to leave the foreground.
 */
package com.ys.util.impl.screenrecord;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.display.VirtualDisplay;
import android.media.projection.*;

import com.pridevel.azurlane.base.BaseUnityActivity;
import com.ys.util.impl.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.util.*;

/** UtilApi's screen recording, as the game drives it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRecordTest {
	private final List<String> results = new ArrayList<>();
	/**
	 * A shared instance; setUp binds it to each test's activity and callback.
	 */
	private final UtilApi api = UtilApi.getInstance();
	private Activity game;

	@Before
	public void setUp() {
		game = Robolectric.buildActivity(BaseUnityActivity.class).setup().get();
		api.setActivity(game);
		api.setToolsCallback(new ToolsCallback() {
			public void requestPermissionResult(String[] msg, int[] grantResult) {}
			public void startScreenRecordResult(boolean result, String msg) { results.add("start " + result + ":" + msg); }
			public void stopScreenRecordResult(boolean result, String msg) { results.add("stop " + result + ":" + msg); }
			public void saveVideoResult(boolean result, String msg) {}
		});
	}

	/** startRecording opens RecordActivity: create it. */
	private RecordActivity start(String path) {
		api.startRecording(path, 720, 1280, 4000000, 30);
		Intent next = shadowOf(game).getNextStartedActivity();
		// The started intent must resolve to an activity declared in the manifest.
		assertNotNull("registered", next.resolveActivityInfo(game.getPackageManager(), 0));
		return Robolectric.buildActivity(RecordActivity.class, next).setup().get();
	}

	@Test
	public void recordsStopsAndDeletes() throws Exception {
		// With both permissions granted, RecordActivity goes straight to the consent request.
		shadowOf(game.getApplication()).grantPermissions(RECORD_AUDIO, POST_NOTIFICATIONS);
		File video = new File(game.getExternalFilesDir(null), "rec.mp4");
		RecordActivity rec = start(video.getPath());
		IntentForResult consent = shadowOf(rec).getNextStartedActivityForResult();
		assertEquals(1000, consent.requestCode);
		shadowOf(rec).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
		// RecordActivity finishes once consent is granted and handed on.
		assertTrue(rec.isFinishing());

		Intent serviceIntent = shadowOf(rec).getNextStartedService();
		// The service must be declared with the media projection foreground service type.
		assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION,
				game.getPackageManager().getServiceInfo(serviceIntent.getComponent(), 0).getForegroundServiceType());
		RecordService service = Robolectric.buildService(RecordService.class, serviceIntent).create().get();
		MediaProjectionManager manager = mock(MediaProjectionManager.class);
		MediaProjection projection = mock(MediaProjection.class);
		VirtualDisplay display = mock(VirtualDisplay.class);
		shadowOf(game.getApplication()).setSystemService("media_projection", manager);
		when(manager.getMediaProjection(eq(Activity.RESULT_OK), any())).thenReturn(projection);
		when(projection.createVirtualDisplay(any(), eq(720), eq(1280), anyInt(), anyInt(), any(), any(), any())).thenReturn(display);
		// The start command puts the service in the foreground, reports "start true:" with an
		// empty message and marks the api as recording.
		service.onStartCommand(serviceIntent, 0, 1);
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		assertEquals(List.of("start true:"), results);
		assertTrue(api.isRecording());

		// A second startRecording while recording must not open RecordActivity again.
		shadowOf(game).clearNextStartedActivities();
		api.startRecording(video.getPath(), 720, 1280, 4000000, 30);
		assertNull(shadowOf(game).getNextStartedActivity());

		// Stopping releases the display, stops the projection, reports "stop true:" and sends
		// ACTION_STOP_FOREGROUND, on which the service stops itself.
		api.stopRecording();
		assertFalse(api.isRecording());
		verify(display).release();
		verify(projection).stop();
		assertEquals(List.of("start true:", "stop true:"), results);
		Intent stop = shadowOf(game).getNextStartedService();
		assertEquals(RecordService.ACTION_STOP_FOREGROUND, stop.getAction());
		service.onStartCommand(stop, 0, 2);
		assertTrue(shadowOf(service).isStoppedBySelf());

		// deleteVideo removes the file at the path given to startRecording.
		assertTrue(video.createNewFile());
		ScreenRecordUtil.getInstance().deleteVideo();
		assertFalse(video.exists());
	}

	@Test
	public void failedStartIsReportedAndReleased() {
		MediaProjectionManager manager = mock(MediaProjectionManager.class);
		MediaProjection projection = mock(MediaProjection.class);
		shadowOf(game.getApplication()).setSystemService("media_projection", manager);
		when(manager.getMediaProjection(anyInt(), any())).thenReturn(projection);
		// createVirtualDisplay throws, so the exception's message must be reported as a failed
		// start and the projection stopped.
		when(projection.createVirtualDisplay(any(), anyInt(), anyInt(), anyInt(), anyInt(), any(), any(), any()))
				.thenThrow(new SecurityException("no capture"));
		api.startRecording("x.mp4", 720, 1280, 4000000, 30);
		// The service's start intent is built by hand with the resultCode and data extras,
		// skipping RecordActivity.
		Intent start = new Intent(game, RecordService.class).putExtra("resultCode", Activity.RESULT_OK).putExtra("data", new Intent());
		RecordService service = Robolectric.buildService(RecordService.class, start).create().startCommand(0, 1).get();
		assertEquals(List.of("start false:no capture"), results);
		verify(projection).stop();
		// stopRecording after a failed start still reports "stop true:".
		api.stopRecording();
		assertEquals(List.of("start false:no capture", "stop true:"), results);

		// the system restarts the sticky service without an intent
		assertEquals(android.app.Service.START_NOT_STICKY, service.onStartCommand(null, 0, 2));
		// A restart with a null intent returns START_NOT_STICKY and the service stops itself.
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void deniedPermissionReportsFailure() {
		RecordActivity rec = start("x.mp4");
		// No permissions granted, so RecordActivity asks for them with request 99; a single denial
		// fails the start.
		assertEquals(99, shadowOf(rec).getLastRequestedPermission().requestCode);
		rec.onRequestPermissionsResult(99, new String[]{RECORD_AUDIO, POST_NOTIFICATIONS}, new int[]{0, -1});
		assertEquals(List.of("start false:permission denied"), results);
		assertTrue(rec.isFinishing());
	}

	@Test
	public void refusedConsentReportsFailure() {
		shadowOf(game.getApplication()).grantPermissions(RECORD_AUDIO, POST_NOTIFICATIONS);
		RecordActivity rec = start("x.mp4");
		// Refused consent reports the same "permission denied" message as a denied permission and
		// starts no service.
		shadowOf(rec).receiveResult(shadowOf(rec).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(List.of("start false:permission denied"), results);
		assertNull(shadowOf(rec).getNextStartedService());
		assertFalse(api.isRecording());
	}
}
