/*
 * Robolectric tests that drive the activity end to end: first-start expansion and reload of the
 * playlist, playback and panel controls, a remote track downloaded from a local HttpServer into a
 * real AudioCacheService and then autoplayed, and the track-info dialogs. Started services do not
 * run on their own here. The tests take each intent from the shadow application's queue and run it
 * by hand, idling the main looper between steps so that local broadcasts and AsyncTask results are
 * delivered. Each test binds a fresh cache first and destroys it, along with every launched
 * activity, afterwards.
 */
package com.jallatra.lagukaraokemalaysia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	/**
	 * Last action segment of each playlist manager intent seen by the latest launch, in order.
	 */
	private final List<String> managerActions = new ArrayList<>();
	private final List<ActivityController<?>> launched = new ArrayList<>();

	@After
	public void destroyActivities() {
		// Destroying runs onDestroy, which unregisters the playlist receiver and unbinds the cache
		// before the next test.
		for (ActivityController<?> c : launched) c.pause().stop().destroy();
		destroyCache();
	}

	@Before
	public void setUp() {
		// Must precede launch, since the activity binds the cache in onCreate.
		bindCache();
	}

	private static ServiceController<AudioCacheService> cache;

	/** Gives bindService the binder of a real AudioCacheService, as Android does. */
	static void bindCache() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, AudioCacheService.class);
		cache = Robolectric.buildService(AudioCacheService.class, intent).create();
		// Hands the activity's bindService the real service's binder, which its connection unwraps
		// with getService.
		shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), cache.get().onBind(intent));
	}

	/** Its receivers go with it: LocalBroadcastManager outlives the test. */
	static void destroyCache() {
		cache.destroy();
	}

	/** Launches the activity and runs the playlist manager intents that it (and they) start. */
	private Audioplayer_1583550478_d9625ed7b5 launch() {
		managerActions.clear();
		// setup() drives the activity to resumed and visible, so onCreate has already queued the
		// LOAD.
		ActivityController<Audioplayer_1583550478_d9625ed7b5> controller = Robolectric.buildActivity(Audioplayer_1583550478_d9625ed7b5.class).setup();
		launched.add(controller);
		// Drains the started-service queue; handling LOAD may broadcast NOT_LOADED, whose receiver
		// queues EXPAND, which this same loop then picks up. Intents for other services are taken
		// off and dropped.
		for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; idle()) {
			if (intent.getComponent().getClassName().equals(Audioplayer_1583550478_d9625ed7b5_PlaylistManager.class.getName())) {
				// For example, an action ending in "action.LOAD" is recorded as "LOAD".
				managerActions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
				// A fresh manager per intent, with onHandleIntent called directly on this thread.
				Robolectric.buildService(Audioplayer_1583550478_d9625ed7b5_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
			}
		}
		idle();
		return controller.get();
	}

	private static void idle() {
		// Runs main-looper work due within 50 ms, which delivers the pending local broadcasts and
		// posted results.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	private static RecyclerView grid(Audioplayer_1583550478_d9625ed7b5 activity) {
		return (RecyclerView) activity.findViewById(R.id.tracks);
	}

	private static List<String> titles(Audioplayer_1583550478_d9625ed7b5 activity) {
		List<String> titles = new ArrayList<>();
		RecyclerView grid = grid(activity);
		for (int i = 0; i < grid.getChildCount(); i++) {
			titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	@Test
	public void firstStartExpandsAndSavesThePlaylistNextStartLoadsIt() {
		List<String> expected = Arrays.asList("Tone 440 Hz", "Tone 580 Hz", "Tone 720 Hz");
		Audioplayer_1583550478_d9625ed7b5 activity = launch();
		// No saved file yet, so LOAD is answered by NOT_LOADED and an EXPAND follows.
		assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions);
		assertEquals(expected, titles(activity));
		assertTrue(new File(app.getFilesDir(), Audioplayer_1583550478_d9625ed7b5.PLAYLIST_FILE).exists());

		launched.remove(0).pause().stop().destroy();
		// Without the in-memory playlist, the second launch must read the saved file, so only LOAD
		// appears.
		Audioplayer_1583550478_d9625ed7b5_PlaylistManager.setCurrentPlaylist(null);  // as in a new process
		activity = launch();
		assertEquals(Arrays.asList("LOAD"), managerActions);
		assertEquals(expected, titles(activity));
	}

	/** Runs the next started SoundboardService intent on svc (built on the first one). */
	private SoundboardService runSoundboard(SoundboardService svc) {
		Intent intent = shadowApp.getNextStartedService();
		assertEquals(SoundboardService.class.getName(), intent.getComponent().getClassName());
		// Built once so that later controls act on the same service and player.
		if (svc == null) svc = Robolectric.buildService(SoundboardService.class, intent).create().get();
		svc.onStartCommand(intent, 0, 1);
		idle();
		return svc;
	}

	@Test
	public void tapPlaysTrackAndPanelButtonsPauseResumeStop() {
		List<MediaPlayer> players = new ArrayList<>();
		// Every data source reports a duration of 1000 ms and no preparation delay, so playback
		// can start.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
		Audioplayer_1583550478_d9625ed7b5 activity = launch();
		SlidingPanel panel = (SlidingPanel) activity.findViewById(R.id.player_panel);
		assertEquals(View.GONE, panel.getVisibility());

		grid(activity).getChildAt(0).performClick();
		SoundboardService svc = runSoundboard(null);
		// openAudioItem expanded the panel after starting PLAY.
		assertEquals(View.VISIBLE, panel.getVisibility());
		MediaPlayer mp = players.get(0);
		assertTrue(mp.isPlaying());
		// The asset was first copied to files/tracks and played from there.
		assertEquals(DataSource.toDataSource(new File(app.getFilesDir(), "tracks/tone1.wav").getPath()), shadowOf(mp).getDataSource());
		Notification n = shadowOf(svc).getLastForegroundNotification();
		assertEquals("Tone 440 Hz (Playing)", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		activity.findViewById(R.id.pause).performClick();
		runSoundboard(svc);
		assertFalse(mp.isPlaying());
		activity.findViewById(R.id.resume).performClick();
		runSoundboard(svc);
		assertTrue(mp.isPlaying());
		activity.findViewById(R.id.skip).performClick();
		runSoundboard(svc);
		// SKIP creates a new player, so the last one created holds the second track.
		assertEquals(DataSource.toDataSource(new File(app.getFilesDir(), "tracks/tone2.wav").getPath()),
				shadowOf(players.get(players.size() - 1)).getDataSource());
		activity.findViewById(R.id.stop).performClick();
		runSoundboard(svc);
		assertEquals(AudioService.State.Stopped, svc.state);
		assertTrue(shadowOf(svc).isForegroundStopped());
		// A longer idle than elsewhere, leaving time for the collapse started by STOP to finish
		// before visibility is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void tapOnRemoteTrackDownloadsItIntoTheCacheThenPlaysIt() throws Exception {
		// Port 0 lets the system pick a free port, read back when the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/lagu.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 4);
			exchange.getResponseBody().write(new byte[] {1, 2, 3, 4});
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/lagu.mp3";
			Playlist saved = new Playlist("playlist", "saved");
			saved.tracks.add(new Playlist.Track(url, "Lagu", "remote", "song"));
			// A saved file makes launch find the playlist and list only this remote track, with no
			// EXPAND.
			new Playlist.PlaylistLoader(saved).save(app, Audioplayer_1583550478_d9625ed7b5.PLAYLIST_FILE);
			ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
			Audioplayer_1583550478_d9625ed7b5 activity = launch();

			grid(activity).getChildAt(0).performClick();
			// Not cached, so the tap queues a download instead of playing.
			assertEquals(url, activity.resolvedFileDescr);
			Intent download = shadowApp.getNextStartedService();
			// Expected to be the download request queued by the cache; run synchronously against
			// the local server.
			Robolectric.buildService(FileDownloader.class, download).create().get().onHandleIntent(download);
			// Delivers the downloader's DOWNLOADED broadcast to the cache, which then starts the
			// autoplay intent.
			idle();
			// Once downloaded, the cache sends the autoplay intent: the track plays from the cache.
			SoundboardService svc = runSoundboard(null);
			assertEquals(AudioService.State.Playing, svc.state);
			assertTrue(cache.get().isCached(url));
			// Four bytes, the same as the body the server sent.
			assertEquals(4, new File(cache.get().getCachePath(url)).length());
		} finally {
			server.stop(0);
		}
	}

	private static String info(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void longPressShowsTrackInfoReadFromTags() {
		// doInBackground then runs inside execute, while onPostExecute is still posted to the
		// looper, so dialog 3 stays up until idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		String path = new File(app.getFilesDir(), "tracks/tone1.wav").getPath();
		// Tags are keyed by the copied asset's path; no title tag is set, yet the dialog's title
		// below comes from the track.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Siti");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Lagu");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		Audioplayer_1583550478_d9625ed7b5 activity = launch();

		grid(activity).getChildAt(0).performLongClick();
		assertEquals(Integer.valueOf(3), shadowOf(activity).getLastShownDialogId());
		assertTrue(shadowOf(activity).getDialogById(3).isShowing());
		idle();
		Dialog dialog = shadowOf(activity).getDialogById(2);
		assertTrue(dialog.isShowing());
		// Dialog 3 was removed, not only dismissed.
		assertNull(shadowOf(activity).getDialogById(3));
		assertEquals("Tone 440 Hz", info(dialog, R.id.info_title));
		assertEquals("Siti", info(dialog, R.id.info_artist));
		assertEquals("Lagu", info(dialog, R.id.info_album));
		assertEquals("1999", info(dialog, R.id.info_year));
		assertEquals("tone1.wav", info(dialog, R.id.info_location));

		// A file with no tags: the same dialog, with the tags of the track before cleared.
		dialog.dismiss();
		// The second track has no tags, so the read returns null without failing.
		grid(activity).getChildAt(1).performLongClick();
		idle();
		// showDialog reused the same dialog object.
		assertTrue(dialog.isShowing());
		// Android prepares a dialog on every showDialog; Robolectric only when it creates it.
		activity.onPrepareDialog(2, dialog);
		assertEquals("Tone 580 Hz", info(dialog, R.id.info_title));
		// Fields left over from the first track come back empty.
		assertEquals("", info(dialog, R.id.info_artist));
		assertEquals("", info(dialog, R.id.info_year));
		assertEquals("tone2.wav", info(dialog, R.id.info_location));
	}

	@Test
	public void trackInfoWithoutFileUnreadableOrCancelled() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Never fetched: the track has no cached file, so findLocalPath returns null without any
		// network use.
		String url = "http://127.0.0.1:9/lagu.mp3";
		Playlist saved = new Playlist("playlist", "saved");
		saved.tracks.add(new Playlist.Track(url, "Lagu", "remote", "song"));
		saved.tracks.add(new Playlist.Track("tone1.wav", "Tone", "local", "tone"));
		saved.tracks.add(new Playlist.Track("tone2.wav", "Tone 2", "local", "tone"));
		new Playlist.PlaylistLoader(saved).save(app, Audioplayer_1583550478_d9625ed7b5.PLAYLIST_FILE);
		// Reading tone1 throws, which counts as a failed read.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(new File(app.getFilesDir(), "tracks/tone1.wav").getPath()),
				new IllegalArgumentException("unreadable"));
		Audioplayer_1583550478_d9625ed7b5 activity = launch();

		grid(activity).getChildAt(0).performLongClick();
		idle();
		Dialog dialog = shadowOf(activity).getDialogById(2);
		assertTrue(dialog.isShowing());
		// Dialog 3 was never shown for the uncached remote track.
		assertEquals(Integer.valueOf(2), shadowOf(activity).getLastShownDialogId());
		assertEquals("Lagu", info(dialog, R.id.info_title));
		assertEquals("", info(dialog, R.id.info_artist));
		assertEquals(url, info(dialog, R.id.info_location));

		dialog.dismiss();
		grid(activity).getChildAt(1).performLongClick();
		idle();
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// The failure path shows only the toast; dialog 2 stays dismissed.
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(activity).getDialogById(3));

		// Cancelling dialog 3 while the tags are read drops the read: no dialog 2, no toast.
		List<Runnable> reads = new ArrayList<>();
		// Reads are queued, so execute returns with the read still pending.
		ShadowPausedAsyncTask.overrideExecutor(reads::add);
		ShadowToast.reset();
		grid(activity).getChildAt(2).performLongClick();
		// The cancel listener calls cancelTrackInfoRequest, cancelling the queued task.
		shadowOf(activity).getDialogById(3).cancel();
		idle();
		// Running the read after the cancel posts onCancelled, not onPostExecute.
		reads.forEach(Runnable::run);
		idle();
		assertFalse(dialog.isShowing());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void mediaButtonReceiverIsInManifestAndDropsWhatItGets() {
		Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		List<BroadcastReceiver> receivers = shadowApp.getReceiversForIntent(button);
		// Exactly one receiver in the manifest takes the media button.
		assertEquals(1, receivers.size());
		assertTrue(receivers.get(0) instanceof SoundboardIntentReceiver);
		app.sendOrderedBroadcast(button, null);
		idle();
		// The receiver neither starts nor binds any service.
		assertNull(shadowApp.getNextStartedService());
		assertTrue(shadowApp.getBoundServiceConnections().isEmpty());
	}
}
