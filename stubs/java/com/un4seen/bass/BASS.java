// Stand-in for the BASS audio library (com.un4seen.bass), which is native and served by no registry
// here. It has only the members that the app calls. File streams are Ogg Vorbis files, decoded to
// 16-bit PCM with JOrbis; a user stream takes its data from the app's STREAMPROC. The device is not
// rebuilt: one background thread takes each playing stream's next block at its real-time rate and
// writes it to an android.media.AudioTrack of the stream's own rate.
package com.un4seen.bass;

import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BASS {
	public static final int BASS_CONFIG_BUFFER = 0;
	public static final int BASS_SAMPLE_LOOP = 4;
	public static final int BASS_STREAM_DECODE = 0x200000;
	public static final int BASS_POS_BYTE = 0;
	public static final int BASS_STREAMPROC_END = 0x80000000;

	/** A file in the app's assets. */
	public static class Asset {
		final AssetManager manager;
		final String file;

		public Asset(AssetManager manager, String file) {
			this.manager = manager;
			this.file = file;
		}
	}

	public static class BASS_CHANNELINFO {
		public int freq;
		public int chans;
	}

	public interface STREAMPROC {
		int STREAMPROC(int handle, ByteBuffer buffer, int length, Object user);
	}

	// The device writes this much of each playing stream at a time.
	private static final int BLOCK_MS = 50;

	private static class Stream {
		int freq;
		int chans;
		int flags;
		byte[] pcm; // a file stream's decoded data
		int pos;
		boolean active; // playing, or for a decoding stream, readable
		STREAMPROC proc;
		Object user;
		AudioTrack track; // none for a decoding stream
	}

	private static final Map<Integer, Stream> streams = new HashMap<Integer, Stream>();
	private static int lastHandle;
	private static int bufferMs = 500;
	private static ScheduledExecutorService device;

	public static synchronized boolean BASS_SetConfig(int option, int value) {
		// Any other option is refused in this stub, unlike BASS, which accepts many.
		if (option != BASS_CONFIG_BUFFER)
			return false;
		bufferMs = value;
		return true;
	}

	public static synchronized boolean BASS_Init(int device, int freq, int flags) {
		if (BASS.device != null)
			return false;
		// The device, rate and flags are ignored here, unlike BASS, which opens the given output.
		BASS.device = Executors.newSingleThreadScheduledExecutor();
		BASS.device.scheduleAtFixedRate(new Runnable() {
			public void run() {
				mix();
			}
		}, 0, BLOCK_MS, TimeUnit.MILLISECONDS);
		return true;
	}

	/** Stops all playback and drops every handle. */
	public static synchronized boolean BASS_Free() {
		if (device == null)
			return false;
		device.shutdownNow();
		device = null;
		for (Stream s : streams.values())
			if (s.track != null)
				s.track.release();
		streams.clear();
		return true;
	}

	public static int BASS_StreamCreateFile(Asset asset, long offset, long length, int flags) {
		Stream s = new Stream();
		BASS_CHANNELINFO info = new BASS_CHANNELINFO();
		try {
			// Offset and length are ignored and only Ogg Vorbis is read, unlike BASS, which
			// honours both and reads other formats too.
			InputStream in = asset.manager.open(asset.file);
			try {
				s.pcm = decode(in, info);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return 0;
		}
		s.freq = info.freq;
		s.chans = info.chans;
		s.flags = flags;
		s.active = (flags & BASS_STREAM_DECODE) != 0;
		return add(s);
	}

	public static int BASS_StreamCreate(int freq, int chans, int flags, STREAMPROC proc, Object user) {
		Stream s = new Stream();
		s.freq = freq;
		s.chans = chans;
		s.flags = flags;
		s.proc = proc;
		s.user = user;
		return add(s);
	}

	private static synchronized int add(Stream s) {
		// More than two channels are refused here, unlike BASS.
		if (device == null || s.freq <= 0 || s.chans < 1 || s.chans > 2)
			return 0;
		if ((s.flags & BASS_STREAM_DECODE) == 0) {
			int frames = Math.max(s.freq * bufferMs / 1000, s.freq * BLOCK_MS / 1000);
			s.track = new AudioTrack(AudioManager.STREAM_MUSIC, s.freq,
					s.chans == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_16BIT, frames * s.chans * 2, AudioTrack.MODE_STREAM);
		}
		streams.put(++lastHandle, s);
		return lastHandle;
	}

	public static synchronized boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
		Stream s = streams.get(handle);
		if (s == null)
			return false;
		info.freq = s.freq;
		info.chans = s.chans;
		return true;
	}

	/** Plays a stream; a file stream starts from its beginning on restart or once it has ended. */
	public static synchronized boolean BASS_ChannelPlay(int handle, boolean restart) {
		Stream s = streams.get(handle);
		if (s == null || s.track == null)
			return false;
		if (s.pcm != null && (restart || s.pos >= s.pcm.length))
			s.pos = 0;
		if (restart) {
			s.track.pause();
			s.track.flush();
		}
		s.active = true;
		s.track.play();
		return true;
	}

	public static synchronized boolean BASS_ChannelStop(int handle) {
		Stream s = streams.get(handle);
		if (s == null)
			return false;
		s.active = false;
		if (s.track != null) {
			s.track.pause();
			s.track.flush();
		}
		return true;
	}

	/** Moves a file stream to a byte offset; a decoding stream is readable again. */
	public static synchronized boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
		Stream s = streams.get(handle);
		if (s == null || s.pcm == null || mode != BASS_POS_BYTE || pos < 0 || pos > s.pcm.length)
			return false;
		s.pos = (int) (pos - pos % (2 * s.chans));
		if (s.track == null)
			s.active = true;
		return true;
	}

	/** 1 while a stream plays or a decoding stream has data, else 0. */
	public static synchronized int BASS_ChannelIsActive(int handle) {
		Stream s = streams.get(handle);
		return s != null && s.active ? 1 : 0;
	}

	/**
	 * Copies up to length bytes of a decoding stream into the buffer from its start. A looping
	 * stream wraps to its beginning; any other ends at its end. -1 once it has ended.
	 */
	public static synchronized int BASS_ChannelGetData(int handle, ByteBuffer buffer, int length) {
		Stream s = streams.get(handle);
		if (s == null || s.track != null || !s.active)
			return -1;
		ByteBuffer out = buffer.duplicate();
		out.position(0);
		int done = 0;
		while (done < length && s.active) {
			int n = Math.min(length - done, s.pcm.length - s.pos);
			out.put(s.pcm, s.pos, n);
			done += n;
			s.pos += n;
			if (s.pos == s.pcm.length) {
				if ((s.flags & BASS_SAMPLE_LOOP) != 0)
					s.pos = 0;
				else
					s.active = false;
			}
		}
		return done;
	}

	// The device: every BLOCK_MS, each playing stream's next block goes to its track.
	private static void mix() {
		List<AudioTrack> tracks = new ArrayList<AudioTrack>();
		List<byte[]> blocks = new ArrayList<byte[]>();
		synchronized (BASS.class) {
			for (Integer handle : new ArrayList<Integer>(streams.keySet())) {
				Stream s = streams.get(handle);
				if (s != null && s.track != null && s.active) {
					tracks.add(s.track);
					blocks.add(nextBlock(handle, s));
				}
			}
		}
		for (int i = 0; i < tracks.size(); i++)
			tracks.get(i).write(blocks.get(i), 0, blocks.get(i).length);
	}

	private static byte[] nextBlock(int handle, Stream s) {
		int length = s.freq * BLOCK_MS / 1000 * s.chans * 2;
		if (s.proc == null) {
			int n = Math.min(length, s.pcm.length - s.pos);
			s.pos += n;
			// A playing file stream stops here even with BASS_SAMPLE_LOOP, unlike BASS, which
			// loops it.
			if (s.pos == s.pcm.length)
				s.active = false;
			return Arrays.copyOfRange(s.pcm, s.pos - n, s.pos);
		}
		ByteBuffer buffer = ByteBuffer.allocateDirect(length);
		int c = s.proc.STREAMPROC(handle, buffer, length, s.user);
		if ((c & BASS_STREAMPROC_END) != 0)
			s.active = false;
		byte[] block = new byte[Math.min(c & ~BASS_STREAMPROC_END, length)];
		buffer.get(block);
		return block;
	}

	// Decodes a whole Ogg Vorbis stream to 16-bit little-endian PCM.
	private static byte[] decode(InputStream in, BASS_CHANNELINFO info) throws IOException {
		SyncState sync = new SyncState();
		StreamState stream = new StreamState();
		Page page = new Page();
		Packet packet = new Packet();
		Info vorbis = new Info();
		Comment comment = new Comment();
		DspState dsp = new DspState();
		Block block = new Block(dsp);
		vorbis.init();
		comment.init();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		float[][][] pcm = new float[1][][];
		int[] index = null;
		int headers = 0;
		boolean eos = false;
		while (!eos) {
			int offset = sync.buffer(4096);
			int read = in.read(sync.data, offset, 4096);
			if (read <= 0)
				break;
			sync.wrote(read);
			while (!eos && sync.pageout(page) == 1) {
				if (headers == 0)
					stream.init(page.serialno());
				stream.pagein(page);
				while (stream.packetout(packet) == 1) {
					if (headers < 3) {
						if (vorbis.synthesis_headerin(comment, packet) < 0)
							throw new IOException("not Ogg Vorbis");
						if (++headers == 3) {
							dsp.synthesis_init(vorbis);
							block.init(dsp);
							index = new int[vorbis.channels];
						}
						continue;
					}
					if (block.synthesis(packet) == 0)
						dsp.synthesis_blockin(block);
					int samples;
					while ((samples = dsp.synthesis_pcmout(pcm, index)) > 0) {
						for (int i = 0; i < samples; i++)
							for (int c = 0; c < vorbis.channels; c++) {
								int v = (int) (pcm[0][c][index[c] + i] * 32767);
								v = Math.max(-32768, Math.min(32767, v));
								out.write(v);
								out.write(v >> 8);
							}
						dsp.synthesis_read(samples);
					}
				}
				eos = page.eos() != 0;
			}
		}
		if (headers < 3 || out.size() == 0)
			throw new IOException("no Ogg Vorbis audio");
		info.freq = vorbis.rate;
		info.chans = vorbis.channels;
		return out.toByteArray();
	}
}
