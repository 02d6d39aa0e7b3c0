/*
 * Turns 16-bit mono PCM into a compressed audio file. create picks the implementation by format
 * code: 1 is AAC in MPEG-4, 2 is Opus in Ogg, and anything else is mp3. The caller feeds chunks
 * through encode any number of times, then calls finish exactly once, which writes what is still
 * buffered and closes the file. Mp3Encoder runs the pure-Java LAME port and writes its bytes
 * straight to a stream. CodecEncoder pushes samples through a MediaCodec and hands the encoded
 * frames to a MediaMuxer.
 */
package com.dallavan.callrecorder.service;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.VbrMode;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Encodes 16-bit mono PCM into a file: mp3 (format 0) with the pure-Java LAME port, m4a (1) and
 * ogg (2) with Android's encoders and muxer.
 */
public abstract class AudioEncoder {
    /**
     * Indexed by format code, so each extension matches create's choice; the service also uses the
     * length to bound the stored format.
     */
    public static final String[] EXTENSIONS = {".mp3", ".m4a", ".ogg"};

    /**
     * Negative or unknown codes fall to the default branch and give mp3.
     */
    public static AudioEncoder create(int format, String path, int sampleRate, int kbps) throws IOException {
        switch (format) {
            case 1:
                return new CodecEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4, path, sampleRate, kbps);
            case 2:
                return new CodecEncoder(MediaFormat.MIMETYPE_AUDIO_OPUS, MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG, path, sampleRate, kbps);
            default:
                return new Mp3Encoder(path, sampleRate, kbps);
        }
    }

    public abstract void encode(short[] pcm, int count) throws IOException;

    public abstract void finish() throws IOException;

    static class Mp3Encoder extends AudioEncoder {
        private final Lame lame = new Lame();
        private final LameGlobalFlags flags;
        private final FileOutputStream out;
        /**
         * Output buffer, kept between calls and only ever grown.
         */
        private byte[] mp3 = new byte[0];

        Mp3Encoder(String path, int sampleRate, int kbps) throws IOException {
            // The modules wired as the library's own encoder wires them.
            GainAnalysis gain = new GainAnalysis();
            BitStream bits = new BitStream();
            Presets presets = new Presets();
            QuantizePVT quantizePvt = new QuantizePVT();
            Quantize quantize = new Quantize();
            VBRTag vbrTag = new VBRTag();
            Version version = new Version();
            ID3Tag id3 = new ID3Tag();
            Reservoir reservoir = new Reservoir();
            Takehiro takehiro = new Takehiro();
            MPGLib mpg = new MPGLib();
            Interface intf = new Interface();
            Common common = new Common();
            // Each module gets the others it calls. lame.enc.psy already exists at this point
            // because lame is made by a field initializer.
            lame.setModules(gain, bits, presets, quantizePvt, quantize, vbrTag, version, id3, mpg);
            bits.setModules(gain, mpg, version, vbrTag);
            id3.setModules(bits, version);
            presets.setModules(lame);
            quantize.setModules(bits, reservoir, quantizePvt, takehiro);
            quantizePvt.setModules(takehiro, reservoir, lame.enc.psy);
            reservoir.setModules(bits);
            takehiro.setModules(quantizePvt);
            vbrTag.setModules(lame, bits, version);
            mpg.setModules(intf, common);
            intf.setModules(vbrTag, common);

            // Mono, constant bit rate at kbps, with input and output at the same rate. Quality 5
            // is a middle setting on LAME's 0 (best) to 9 (fastest) scale. No ID3 tag is written
            // automatically and replay gain isn't analysed.
            flags = lame.lame_init();
            flags.num_channels = 1;
            flags.in_samplerate = sampleRate;
            flags.out_samplerate = sampleRate;
            flags.mode = MPEGMode.MONO;
            flags.VBR = VbrMode.vbr_off;
            flags.brate = kbps;
            flags.quality = 5;
            id3.id3tag_init(flags);
            flags.write_id3tag_automatic = false;
            flags.findReplayGain = false;
            // A negative result means the settings were rejected. The exception comes before the
            // stream is opened, so no file is made.
            if (lame.lame_init_params(flags) < 0) {
                throw new IOException("mp3 encoder refused " + sampleRate + " Hz at " + kbps + " kbps");
            }
            out = new FileOutputStream(path);
        }

        @Override
        public void encode(short[] pcm, int count) throws IOException {
            int[] samples = new int[count];
            for (int i = 0; i < count; i++) {
                // LAME's int path takes full 32-bit samples, so each 16-bit sample is moved into
                // the top half. The same array is then passed for both channels.
                samples[i] = pcm[i] << 16;
            }
            // Worked example: a 1600-sample chunk needs 1600 × 5 / 4 + 7200 = 9200 bytes of room
            // for the worst case.
            if (mp3.length < count * 5 / 4 + 7200) {
                mp3 = new byte[count * 5 / 4 + 7200];
            }
            // The return value is the number of bytes made. It can be 0 while LAME is still
            // holding samples for a frame.
            int size = lame.lame_encode_buffer_int(flags, samples, samples, count, mp3, 0, mp3.length);
            if (size < 0) {
                throw new IOException("mp3 encoding failed: " + size);
            }
            out.write(mp3, 0, size);
        }

        @Override
        public void finish() throws IOException {
            // Flushing writes the frames LAME still holds. A negative result writes nothing. The
            // stream closes before LAME's state is released.
            byte[] tail = new byte[7200];
            int size = lame.lame_encode_flush(flags, tail, 0, tail.length);
            out.write(tail, 0, Math.max(size, 0));
            out.close();
            lame.lame_close(flags);
        }
    }

    static class CodecEncoder extends AudioEncoder {
        /**
         * Every dequeue waits at most 10 ms.
         */
        private static final long TIMEOUT_US = 10000;
        private final MediaCodec codec;
        private final MediaMuxer muxer;
        private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        private final int sampleRate;
        /**
         * Counts the samples queued so far; presentation times come from it.
         */
        private long samplesQueued;
        /**
         * Stays -1 until the codec reports its output format. Only then can the muxer add the
         * track and start.
         */
        private int track = -1;

        CodecEncoder(String mime, int container, String path, int sampleRate, int kbps) throws IOException {
            this.sampleRate = sampleRate;
            MediaFormat format = MediaFormat.createAudioFormat(mime, sampleRate, 1);
            // kbps becomes bits per second, so 64 becomes 64000.
            format.setInteger(MediaFormat.KEY_BIT_RATE, kbps * 1000);
            if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(mime)) {
                format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            }
            codec = MediaCodec.createEncoderByType(mime);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            // The muxer opens the output path now, but it is started only in drain.
            muxer = new MediaMuxer(path, container);
        }

        @Override
        public void encode(short[] pcm, int count) {
            // Loops until all count samples are queued. When no input buffer frees up within the
            // timeout, it drains output so the codec can free one, then tries again.
            int offset = 0;
            while (offset < count) {
                int index = codec.dequeueInputBuffer(TIMEOUT_US);
                if (index < 0) {
                    drain(false);
                    continue;
                }
                ByteBuffer input = codec.getInputBuffer(index);
                input.clear();
                // Each buffer takes as many samples as fit, at 2 bytes per sample.
                int samples = Math.min(count - offset, input.remaining() / 2);
                // The short view writes the samples in little-endian order from the buffer's
                // start. It doesn't move the byte buffer's position, so the size is passed
                // explicitly on the next line.
                input.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm, offset, samples);
                // The presentation time is in microseconds: at 16 000 Hz, a buffer starting after
                // 1600 samples is stamped 100 000. The long multiply keeps large sample counts
                // from overflowing an int.
                codec.queueInputBuffer(index, 0, samples * 2, samplesQueued * 1000000L / sampleRate, 0);
                samplesQueued += samples;
                offset += samples;
                drain(false);
            }
        }

        @Override
        public void finish() {
            int index;
            while ((index = codec.dequeueInputBuffer(TIMEOUT_US)) < 0) {
                drain(false);
            }
            codec.queueInputBuffer(index, 0, 0, samplesQueued * 1000000L / sampleRate, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            drain(true);
            codec.stop();
            codec.release();
            if (track >= 0) {
                muxer.stop();
            }
            muxer.release();
        }

        /** Moves the encoded frames into the muxer; at the end, until the codec says it is done. */
        private void drain(boolean endOfStream) {
            while (true) {
                int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                } else if (index >= 0) {
                    ByteBuffer output = codec.getOutputBuffer(index);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && track >= 0) {
                        muxer.writeSampleData(track, output, info);
                    }
                    codec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return;
                    }
                } else if (!endOfStream) {
                    return;
                }
            }
        }
    }
}
