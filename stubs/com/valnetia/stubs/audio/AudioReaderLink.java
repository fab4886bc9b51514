/*
 * Stand-in: the reader's end of the audio-jack link (the F2F audio modem of com.landicorp.robert).
 * It plugs a headset into the Robolectric phone, hears what the host plays through
 * ShadowCapturingAudioTrack (which a test must list in @Config(shadows)), decodes it with the
 * library's own SquareDecode and CommPackage/PackageTool, and answers on an AudioLine with frames
 * encoded by the library's own SquareEncodeForProtocol: the parameter handshake (P), an ACK for
 * every data frame, cancel (C) and shutdown (S) answers, and for each command (a D message) the
 * ReaderSide's progress messages (M) and reply (D, split into frames as the host asked in its P frame);
 * the ReaderSide's cancel follows the link's answer to a C frame.
 */
package com.valnetia.stubs.audio;

import com.landicorp.robert.comm.decode.SquareDecode;
import com.landicorp.robert.comm.encode.Encode;
import com.landicorp.robert.comm.encode.SquareEncodeForProtocol;
import com.landicorp.robert.comm.link.CommPackage;
import com.landicorp.robert.comm.link.PackageTool;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.robert.comm.setting.CSetting;
import com.valnetia.stubs.link.ReaderSide;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AudioReaderLink implements ShadowCapturingAudioTrack.Listener {
	/** The host's send baud: F2F (com.landicorp.emv...AudioJackManager) and MH (the rp150x one). */
	public static final int F2F_BAUD = 3675, MH_BAUD = 2500;
	/** Sample rate of the line the reader answers on (the host records at 44100 Hz by default). */
	public static final int LINE_SAMPLE_RATE = 44100;
	private static final long GAP_NANOS = 5_000_000L;

	private final ReaderSide reader;
	private final AudioLine line;
	private final SquareDecode decode = new SquareDecode();
	private final int hostBaud;
	private int hostSampleRate = 0;
	private final PackageTool unpacker = new PackageTool();
	private final PackageTool packer = new PackageTool();
	private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "AudioReaderLink.reader");
		t.setDaemon(true);
		return t;
	});
	private final List<byte[]> commands = new ArrayList<>();
	private short nextNumber = 0x100;
	private int replyBaud = F2F_BAUD;
	private int frameMax = 256;
	private long lineFreeNanos = 0;

	private AudioReaderLink(ReaderSide reader, int hostBaud) {
		this.reader = reader;
		this.hostBaud = hostBaud;
		this.line = AudioLine.install(LINE_SAMPLE_RATE);
	}

	/** Plugs a reader into the jack; hostBaud is the rate the host plays at (F2F_BAUD or MH_BAUD). */
	public static AudioReaderLink attach(ReaderSide reader, int hostBaud) {
		AudioReaderLink link = new AudioReaderLink(reader, hostBaud);
		ShadowCapturingAudioTrack.addListener(link);
		AudioJack.plug();
		return link;
	}

	/** Pulls the plug: the headset goes, and the reader hears nothing more. */
	public void detach() {
		AudioJack.unplug();
		ShadowCapturingAudioTrack.removeListener(this);
		worker.shutdownNow();
	}

	/** The commands the reader got, in order. */
	public synchronized List<byte[]> commands() {
		return new ArrayList<>(commands);
	}

	@Override
	public synchronized void onPlayed(PlayedAudio audio) {
		if (audio.sampleRate != hostSampleRate) {
			hostSampleRate = audio.sampleRate;
			decode.SetParam(hostSampleRate, hostBaud);
		}
		short[] mono = audio.channel(0);
		for (byte[] raw : decode.DecodeData(mono, 0, mono.length)) {
			onFrame(new CommPackage(raw));
		}
	}

	private void onFrame(CommPackage frame) {
		byte type = frame.getFrameType();
		if (type == 65 || type == 78) {
			return; // the host's ACK/NAK of our frames
		}
		int ret = unpacker.AddPack(frame);
		if (type == 68) {
			send(ret == 0 || ret == -10 || ret == -11 ? (byte) 65 : (byte) 78, (short) (frame.getFrameNumber() + 1), null);
		}
		if (ret != 0) {
			return;
		}
		byte[] data = unpacker.UnPackData();
		switch (type) {
		case 80:
			replyBaud = ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
			frameMax = ((data[8] & 0xFF) << 8) | (data[9] & 0xFF);
			sendMessage((byte) 80, null);
			break;
		case 67:
			sendMessage((byte) 67, null);
			worker.execute(reader::cancel);
			break;
		case 83:
			sendMessage((byte) 83, null);
			break;
		case 68:
			commands.add(data);
			worker.execute(() -> reader.handle(data, new ReaderSide.Output() {
				@Override
				public void progress(byte[] message) {
					sendMessage((byte) 77, message);
				}

				@Override
				public void reply(byte[] reply) {
					sendMessage((byte) 68, reply);
				}
			}));
			break;
		default:
			break;
		}
	}

	/** One message of ours, numbered on from the last one. */
	private synchronized void sendMessage(byte type, byte[] data) {
		short first = nextNumber;
		packer.ResetContext();
		packer.SetPackSize(frameMax);
		packer.SetPackNum(first);
		int count = packer.PackData(type, data);
		nextNumber = (short) (Math.max(packer.GetPackNum(), first + 1) + 8);
		for (int i = 0; i < count; i++) {
			play(packer.GetPackByIndex(i).getPackData());
		}
	}

	/** An ACK or NAK: one empty frame numbered after the host's frame. */
	private void send(byte type, short number, byte[] data) {
		PackageTool ack = new PackageTool();
		ack.SetPackNum(number);
		ack.PackData(type, data);
		play(ack.GetPackByIndex(0).getPackData());
	}

	/** Puts one frame on the line after what is already there. */
	private synchronized void play(byte[] frame) {
		AudioCommParam param = new AudioCommParam();
		param.XCP_setSendBaud((short) replyBaud);
		param.XCP_setPlaySampleFrequency(LINE_SAMPLE_RATE);
		Encode encode = new SquareEncodeForProtocol(new CSetting(param));
		short[] samples = new short[encode.LengthOfEncodeData(frame)];
		encode.EncodeData(samples, 0, frame, frame.length);
		long start = Math.max(System.nanoTime(), lineFreeNanos) + GAP_NANOS;
		line.play(samples, start);
		lineFreeNanos = start + samples.length * 1_000_000_000L / LINE_SAMPLE_RATE;
	}
}
