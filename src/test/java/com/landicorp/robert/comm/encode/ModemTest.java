/*
 * Encodes one packed 200-byte frame with the encoder each CSetting picks, decodes the samples with
 * SquareDecode, and checks the encoder class, the reported length and that exactly that frame
 * comes back. The rates leave a fractional number of samples per bit: 48000/3675 ≈ 13.06 and
 * 44100/2500 = 17.64.
 */
package com.landicorp.robert.comm.encode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.landicorp.robert.comm.decode.SquareDecode;
import com.landicorp.robert.comm.link.CommPackage;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.robert.comm.setting.CMHSetting;
import com.landicorp.robert.comm.setting.CSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class ModemTest {

	/**
	 * The mh flag picks CMHSetting over CSetting; the third case expects that to yield
	 * MHEncodeMonoWithArouse.
	 */
	private static CSetting setting(int wave, int sampleRate, int baud, boolean mh) {
		AudioCommParam p = new AudioCommParam();
		p.XCP_setWave(wave);
		p.XCP_setPlaySampleFrequency(sampleRate);
		p.XCP_setSendBaud((short) baud);
		p.XCP_setSendVolume(0.3f);
		return mh ? new CMHSetting(p) : new CSetting(p);
	}

	@Test
	public void framesSurviveEncodingAndDecodingAtFractionalSamplesPerBit() {
		byte[] data = new byte[200];
		new Random(5).nextBytes(data);
		byte[] frame = new CommPackage(data, (byte) 68, (short) 9, true).getPackData();
		CSetting[] settings = { setting(CSetting.WAVE_SHAPE_SQUARE, 48000, 3675, false),
				setting(CSetting.WAVE_SHAPE_SINE, 44100, 2500, false),
				setting(CSetting.WAVE_SHAPE_SQUARE, 44100, 2500, true) };
		Class<?>[] encoders = { SquareEncodeForProtocol.class, SineEncodeForProtocol.class, MHEncodeMonoWithArouse.class };
		for (int i = 0; i < settings.length; i++) {
			Encode encode = settings[i].getEncode();
			assertEquals(encoders[i], encode.getClass());
			int length = encode.LengthOfEncodeData(frame);
			// Leaves room for 1000 samples of leading mute plus spare samples after the frame;
			// EncodeMuteStream's return value is where the frame starts.
			short[] pcm = new short[length + 2000];
			int mute = encode.EncodeMuteStream(pcm, 0, 1000);
			assertEquals(length, encode.EncodeData(pcm, mute, frame, frame.length));

			SquareDecode decode = new SquareDecode();
			decode.SetParam(settings[i].getPlaySampleRate(), settings[i].getPlayBaudRate());
			List<byte[]> frames = new ArrayList<byte[]>();
			// 777-sample chunks cut bits part-way, so the decoder must carry its state across
			// calls; Math.min trims the last chunk.
			for (int off = 0; off < pcm.length; off += 777) {
				frames.addAll(decode.DecodeData(pcm, off, Math.min(777, pcm.length - off)));
			}
			assertEquals(1, frames.size());
			assertArrayEquals(frame, frames.get(0));
		}
	}
}
