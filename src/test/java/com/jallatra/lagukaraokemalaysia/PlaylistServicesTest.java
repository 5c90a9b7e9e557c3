/*
 * Drives four playlist IntentServices, whose static helpers differ in name, through one shared set
 * of checks by wrapping each in an Svc adapter. Each test builds a service with start, which also
 * registers a local receiver that records every broadcast as its short name plus any status. Jobs
 * then go straight to onHandleIntent through handle, and the test compares the recorded list. The
 * tests cover expanding track resources into a playlist, saving and reloading it, why a load,
 * expand or save fails, cancelling, and reading the stored status back from shared preferences.
 * Each service's current playlist is static state, set and read through the Svc lambdas.
 */
package com.jallatra.lagukaraokemalaysia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ObjectOutputStream;
import java.util.*;
import java.util.function.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistServicesTest {
	/**
	 * Every extra key, for all four services, is this prefix plus a name such as FILENAME, while
	 * actions and broadcasts use each service's own prefix.
	 */
	private static final String X = "com.jallatra.lagukaraokemalaysia.PlaylistManager.extra.";
	/**
	 * The first service, and the only one used by the failure and status tests; its kept list
	 * names the four Playlist fields its expand is expected to carry from the current playlist
	 * into the new one.
	 */
	private static final Svc ONE = new Svc(Audioplayer_1583549399_afbf7278e3_PlaylistManager.class,
			Audioplayer_1583549399_afbf7278e3_PlaylistManager::createLoadIntent,
			Audioplayer_1583549399_afbf7278e3_PlaylistManager.getActionPrefix(),
			Audioplayer_1583549399_afbf7278e3_PlaylistManager::getCurrentPlaylist,
			Audioplayer_1583549399_afbf7278e3_PlaylistManager::setCurrentPlaylist,
			p -> Arrays.asList(p.description, p.artist, p.imageUrl, p.album));
	/**
	 * All four services; the looping tests run every check once per entry, and each entry's kept
	 * list picks a different set of four fields.
	 */
	private static final Svc[] ALL = {ONE,
		new Svc(Audioplayer_1583549655_9eba490ad6_PlaylistManager.class,
			Audioplayer_1583549655_9eba490ad6_PlaylistManager::createLoadIntent,
			Audioplayer_1583549655_9eba490ad6_PlaylistManager.getIntentPrefix(),
			Audioplayer_1583549655_9eba490ad6_PlaylistManager::getCurrentPlaylist,
			Audioplayer_1583549655_9eba490ad6_PlaylistManager::setCurrentPlaylist,
			p -> Arrays.asList(p.author, p.artwork, p.description, p.genre)),
		new Svc(Audioplayer_1583549825_7670ce0f96_PlaylistManager.class,
			Audioplayer_1583549825_7670ce0f96_PlaylistManager::actionLoadPlaylist,
			Audioplayer_1583549825_7670ce0f96_PlaylistManager.getActionPrefix(),
			Audioplayer_1583549825_7670ce0f96_PlaylistManager::getLoadedPlaylist,
			Audioplayer_1583549825_7670ce0f96_PlaylistManager::setLoadedPlaylist,
			p -> Arrays.asList(p.description, p.version, p.author, p.comment)),
		new Svc(Audioplayer_1583550478_d9625ed7b5_PlaylistManager.class,
			Audioplayer_1583550478_d9625ed7b5_PlaylistManager::createLoadIntent,
			Audioplayer_1583550478_d9625ed7b5_PlaylistManager.getPackagePrefix(),
			Audioplayer_1583550478_d9625ed7b5_PlaylistManager::getCurrentPlaylist,
			Audioplayer_1583550478_d9625ed7b5_PlaylistManager::setCurrentPlaylist,
			p -> Arrays.asList(p.currentIndex, p.position, p.shuffle, p.repeat))};

	private final Context context = RuntimeEnvironment.getApplication();
	/** The broadcasts sent, as "NAME" or "NAME STATUS". */
	private final List<String> received = new ArrayList<>();

	@Test
	public void eachServiceExpandsSavesAndLoadsBack() throws Exception {
		for (Svc s : ALL) {
			// Each field gets a distinct value, so a kept field that comes back empty or swapped
			// with another fails the comparison below.
			Playlist base = new Playlist("pl", "Songs");
			base.description = "1"; base.author = "2"; base.artist = "3"; base.album = "4"; base.genre = "5";
			base.artwork = "6"; base.imageUrl = "7"; base.version = "8"; base.comment = "9";
			base.currentIndex = 2; base.position = 7; base.shuffle = true; base.repeat = true;
			// Set before the expand, since the expand takes the kept fields from the current
			// playlist.
			s.setCurrent.accept(base);
			// Cleared so the order check at the end of the loop sees only this service's
			// broadcasts.
			received.clear();
			IntentService service = start(s);
			// With SAVE_AFTER_EXPANDING set, this one job yields both PLAYLIST_EXPANDED and the
			// first PLAYLIST_SAVED, and leaves the three-track playlist in expanded.dat.
			handle(service, intent(s, "action.EXPAND").putExtra(X + "FILES_RES_ID", R.array.track_files)
					.putExtra(X + "TITLES_RES_ID", R.array.track_titles)
					.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
					.putExtra(X + "TRACK_TYPES_RES_ID", R.array.track_types)
					.putExtra(X + "FILENAME", "expanded.dat").putExtra(X + "SAVE_AFTER_EXPANDING", true));
			// AudioService keeps the playing playlist in a private static field, read here with a
			// null target, to check that the expand handed over the very object it made current.
			java.lang.reflect.Field played = AudioService.class.getDeclaredField("playlist");
			played.setAccessible(true);
			assertSame(s.cls.getSimpleName(), s.current.get(), played.get(null));
			handle(service, intent(s, "action.SAVE").putExtra(X + "FILENAME", "saved.dat"));
			for (String file : Arrays.asList("saved.dat", "expanded.dat")) {
				// Clearing the current playlist first proves that the load itself set the playlist
				// checked next.
				s.setCurrent.accept(null);
				handle(service, s.load.apply(context, file));
				Playlist loaded = s.current.get();
				// The class name as the message tells which service failed.
				assertEquals(s.cls.getSimpleName(), s.kept.apply(base), s.kept.apply(loaded));
				assertEquals("Songs", loaded.name);
				assertEquals(3, loaded.tracks.size());
				Playlist.Track t = loaded.tracks.get(1);
				// The second track's file, title, description and type come from index 1 of the
				// track arrays passed to the expand.
				assertEquals(Arrays.asList("tone2.wav", "Tone 580 Hz", "A short middle tone", "tone"),
						Arrays.asList(t.file, t.title, t.description, t.trackType));
			}
			// One EXPANDED and one SAVED from the expand, one SAVED from the explicit save, then
			// one LOADED per file; none carries a STATUS extra.
			assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_SAVED", "PLAYLIST_LOADED",
					"PLAYLIST_LOADED"), received);
		}
	}

	@Test
	public void loadReportsWhyNothingWasLoaded() throws Exception {
		// No current playlist, so the save job at the end has nothing to write.
		ONE.setCurrent.accept(null);
		IntentService service = start(ONE);
		// The timestamp is 2 × 86,400,000 ms = 48 hours old, which the load reports as STALE
		// instead of loading the file.
		write("old.dat", System.currentTimeMillis() - 2 * 86400000L);
		handle(service, intent(ONE, "action.LOAD").putExtra(X + "FILENAME", "old.dat"));
		handle(service, intent(ONE, "action.LOAD").putExtra(X + "FILENAME", "missing.dat"));
		// An empty filename is reported as a loading error rather than NOT_FOUND.
		handle(service, intent(ONE, "action.LOAD").putExtra(X + "FILENAME", ""));
		// An expand without resource ids fails with ERROR_EXPANDING.
		handle(service, intent(ONE, "action.EXPAND"));
		handle(service, intent(ONE, "action.SAVE").putExtra(X + "FILENAME", "none.dat"));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING",
				"ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING"), received);
		// None of the failed jobs may set the current playlist.
		assertNull(ONE.current.get());
		// The stored status is that of the last job, the failed save.
		assertEquals(LoadStatus.ERROR_SAVING, Audioplayer_1583549399_afbf7278e3_PlaylistManager.getStatus((ContextWrapper) context));
	}

	@Test
	public void cancelEndsLoadAndExpand() throws Exception {
		// A current timestamp, so the load is not turned away as stale and only the cancel stops
		// it.
		write("fresh.dat", System.currentTimeMillis());
		for (Svc s : ALL) {
			Playlist before = new Playlist("before", "Before");
			s.setCurrent.accept(before);
			received.clear();
			IntentService service = start(s);
			// The cancel goes through onStartCommand on this thread, not through handle, and must
			// still end the jobs handled after it.
			service.onStartCommand(intent(s, "action.CANCEL"), 0, 1);
			handle(service, s.load.apply(context, "fresh.dat"));
			handle(service, intent(s, "action.EXPAND").putExtra(X + "FILES_RES_ID", R.array.track_files));
			// Both later jobs report a cancel ERROR in place of their LOADED or EXPANDED
			// broadcast.
			assertEquals(s.cls.getSimpleName(), Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"),
					received);
			// The cancelled jobs leave the previous playlist in place.
			assertSame(before, s.current.get());
		}
	}

	@Test
	public void statusChecksReadTheStoredStatus() {
		ContextWrapper c = (ContextWrapper) context;
		// With no status stored yet, getStatus reports UNKNOWN.
		assertEquals(LoadStatus.UNKNOWN, Audioplayer_1583549399_afbf7278e3_PlaylistManager.getStatus(c));
		// Each entry is a stored status followed by the expected results, 1 for true, of
		// isLoadingOrExpanding, isExpanding and isSavingOrExpanding; for example SAVING 001 means
		// only isSavingOrExpanding holds.
		for (String k : new String[] {"LOADING 100", "EXPANDING 111", "SAVING 001", "SAVED 000"}) {
			String name = k.split(" ")[0];
			// Mode 0 is MODE_PRIVATE; commit writes synchronously, so the getStatus call right
			// after sees the new value.
			context.getSharedPreferences(Audioplayer_1583549399_afbf7278e3_PlaylistManager.PREFERENCES_FILENAME, 0).edit()
					.putString(Audioplayer_1583549399_afbf7278e3_PlaylistManager.STATUS_KEY, name).commit();
			assertEquals(LoadStatus.valueOf(name), Audioplayer_1583549399_afbf7278e3_PlaylistManager.getStatus(c));
			assertEquals(k, name + " " + (Audioplayer_1583549399_afbf7278e3_PlaylistManager.isLoadingOrExpanding(c) ? 1 : 0)
					+ (Audioplayer_1583549399_afbf7278e3_PlaylistManager.isExpanding(c) ? 1 : 0)
					+ (Audioplayer_1583549399_afbf7278e3_PlaylistManager.isSavingOrExpanding(c) ? 1 : 0));
		}
	}

	/** A playlist service, with the fields that its expand copies. */
	private static final class Svc {
		final Class<? extends IntentService> cls;
		/**
		 * Builds the load intent for a context and filename, since the services name that helper
		 * differently.
		 */
		final BiFunction<Context, String, Intent> load;
		/**
		 * Put before action names such as action.LOAD and broadcast names such as broadcast.ERROR.
		 */
		final String prefix;
		/**
		 * Reads the service's static current playlist; setCurrent replaces it.
		 */
		final Supplier<Playlist> current;
		final Consumer<Playlist> setCurrent;
		final Function<Playlist, List<Object>> kept;

		Svc(Class<? extends IntentService> cls, BiFunction<Context, String, Intent> load, String prefix,
				Supplier<Playlist> current, Consumer<Playlist> setCurrent, Function<Playlist, List<Object>> kept) {
			this.cls = cls; this.load = load; this.prefix = prefix;
			this.current = current; this.setCurrent = setCurrent; this.kept = kept;
		}
	}

	/**
	 * Registers a receiver for the five playlist broadcasts under this service's prefix, then
	 * builds the service with only onCreate run, so its LOAD intent is never handled and every job
	 * goes through handle.
	 */
	private IntentService start(Svc s) {
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
			filter.addAction(s.prefix + "broadcast." + b);
		}
		// A filter must list every category an incoming intent carries, so broadcasts tagged
		// DEFAULT would not match without this.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				String status = i.getStringExtra(X + "STATUS");
				// Keeps only the part after the broadcast prefix, plus a space and the STATUS
				// extra when present, e.g. ERROR CANCELLED_LOADING.
				received.add(i.getAction().replace(s.prefix + "broadcast.", "") + (status == null ? "" : " " + status));
			}
		}, filter);
		return Robolectric.buildService(s.cls, intent(s, "action.LOAD")).create().get();
	}

	private Intent intent(Svc s, String action) {
		// An explicit intent aimed at the service class, with no data URI.
		return new Intent(s.prefix + action, null, context, s.cls);
	}

	/** Runs the job as the service's worker thread would, then delivers its broadcasts. */
	private void handle(IntentService service, Intent intent) throws Exception {
		// getDeclaredMethod searches only the given class, so each service class must declare
		// onHandleIntent itself; setAccessible opens the protected method.
		java.lang.reflect.Method m = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
		m.setAccessible(true);
		m.invoke(service, intent);
		// LocalBroadcastManager delivers on the main looper, so idling it lands the job's
		// broadcasts in received before handle returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Writes a file in the layout the load reads: a millisecond timestamp, then a Playlist object;
	 * mode 0 replaces any earlier file of that name.
	 */
	private void write(String file, long timestamp) throws Exception {
		try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(file, 0))) {
			out.writeLong(timestamp);
			out.writeObject(new Playlist("file", "File"));
		}
	}
}
