package com.priratix.mobile.hitampfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does under Robolectric what Android does for the app: mounts external storage, binds
 * hitampService, decodes audio (a file's real length) and launches HitAMP. Shared by the start and
 * the tests.
 */
final class Host {
	private Host() {}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Mounts external storage (Robolectric reports it removed until then), gives the MediaPlayer the
	 * lengths of the files on it, and clears the playback flags that the app keeps in static fields,
	 * which outlive a test in Robolectric's class loader.
	 */
	static File mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		hitampService.isPlaying = false;
		hitampService.isPaused = false;
		Nostalgic.pause = false;
		Nostalgic.stop = false;
		giveLengths(Environment.getExternalStorageDirectory());
		return Environment.getExternalStorageDirectory();
	}

	/**
	 * Stands in for the decoder: Robolectric's MediaPlayer gets each file's real length, read by
	 * jaudiotagger, and its clock then moves playback on and fires completion.
	 */
	static void giveLengths(File root) {
		// The player asks once per data source. Files are matched as DataSource values so that
		// paths compare in the form the player holds. Anything that is not on storage, or that
		// jaudiotagger cannot read (for example a text file named .mp3), gets null.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			try (Stream<Path> files = Files.walk(root.toPath())) {
				File file = files.map(Path::toFile)
						.filter(f -> DataSource.toDataSource(f.getPath()).equals(source))
						.findFirst().orElse(null);
				if (file == null) return null;
				double seconds = AudioFileIO.read(file).getAudioHeader().getPreciseTrackLength();
				// Seconds become milliseconds, so 2.0 gives 2000. The second argument is a
				// preparation delay of 0.
				return new ShadowMediaPlayer.MediaInfo((int) Math.round(seconds * 1000), 0);
			} catch (Exception e) {
				return null;
			}
		});
	}

	/** Robolectric starts no service: the service is created and its binder handed to bindService. */
	static ServiceController<hitampService> bindService() {
		// The service is only created, not started; its binder is what HitAMP receives.
		ServiceController<hitampService> service = Robolectric.buildService(hitampService.class).create();
		ComponentName name = new ComponentName(app(), hitampService.class);
		shadowOf(app()).setComponentNameAndServiceForBindService(name,
				service.get().onBind(new Intent(app(), hitampService.class)));
		return service;
	}

	/** Starts HitAMP as the launcher does and lets the main looper run. */
	static ActivityController<HitAMP> launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app(), HitAMP.class);
		// setup() takes the activity through create, start and resume. Idling afterwards runs
		// posted work such as the service connection.
		ActivityController<HitAMP> activity = Robolectric.buildActivity(HitAMP.class, launcher).setup();
		idle();
		return activity;
	}

	/** The one of the tracks that the player's data source names, or null. */
	static File playing(ShadowMediaPlayer player, File... tracks) {
		for (File track : tracks) {
			// Compared as DataSource because that is the form the shadow player stores.
			if (DataSource.toDataSource(track.getPath()).equals(player.getDataSource())) return track;
		}
		return null;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * An MP3 of silence: frames of 417 bytes (MPEG-1 layer III, 128 kbit/s, 44.1 kHz, mono), each
	 * 1152 samples long; artist and title are written by jaudiotagger unless null.
	 */
	static File mp3(File dir, String name, String artist, String title, double seconds) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		byte[] frame = new byte[417];
		frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; frame[3] = (byte) 0xC4;
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The count is rounded up so the file is never shorter than asked. For 2 s this is
			// ceil(88200 / 1152) = ceil(76.5625) = 77 frames, or 32109 bytes.
			for (int i = 0; i < Math.ceil(seconds * 44100 / 1152); i++) out.write(frame);
		}
		// The title is written only together with the artist; a null artist leaves the file
		// untagged.
		if (artist != null) {
			AudioFile audio = AudioFileIO.read(file);
			Tag tag = audio.getTagOrCreateAndSetDefault();
			tag.setField(FieldKey.ARTIST, artist);
			tag.setField(FieldKey.TITLE, title);
			audio.commit();
		}
		return file;
	}

	/** Three tagged MP3s of the given length on storage, in the playlist as rows 1 to 3. */
	static File[] threeTracks(File storage, DBHandler db, int seconds) throws Exception {
		File[] tracks = {
				mp3(storage, "a.mp3", "Ann", "Alpha", seconds),
				mp3(storage, "b.mp3", "Bob", "Beta", seconds),
				mp3(storage, "c.mp3", "Cid", "Gamma", seconds)};
		// The artist is empty and the title is the file name. "0:0" + seconds reads as m:ss only
		// for one-digit seconds, so 5 gives "0:05".
		for (File track : tracks) db.addFileToPlaylist("", track.getName(), "0:0" + seconds, track.getPath());
		return tracks;
	}

	/** A WAV of silence: 8 kHz, 8-bit mono PCM, with no tag. */
	static File wav(File dir, String name, int seconds) throws IOException {
		dir.mkdirs();
		File file = new File(dir, name);
		// A 44-byte header plus one byte per sample at 8000 samples a second, so 3 s gives 24044
		// bytes. The RIFF size is 36 plus the data size.
		ByteBuffer wav = ByteBuffer.allocate(44 + 8000 * seconds).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes()).putInt(36 + 8000 * seconds).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
				.putShort((short) 8).put("data".getBytes()).putInt(8000 * seconds);
		while (wav.hasRemaining()) wav.put((byte) 0x80);
		Files.write(file.toPath(), wav.array());
		return file;
	}

	/**
	 * Writes plain text, used to put a file that is not audio under an audio name.
	 */
	static File write(File dir, String name, String text) throws IOException {
		dir.mkdirs();
		File file = new File(dir, name);
		Files.write(file.toPath(), text.getBytes());
		return file;
	}
}
