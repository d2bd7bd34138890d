/*
 * Writes one second of a mono 16-bit PCM tone to a WAV file. write fills a sample array with a
 * sine or square wave, then emits the RIFF header, the fmt sub-chunk and the data sub-chunk
 * through a DataOutputStream, using the toByteArray helpers to lay out each multi-byte field
 * little-endian.
 */
package com.dravivik.morse;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class WAV_writer {
    /**
     * DataOutputStream and ByteBuffer write big-endian while WAV fields are little-endian, so each
     * value is byte-reversed first; 16 becomes bytes 10 00 00 00.
     */
    private static byte[] toByteArray(int value) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.putInt(Integer.reverseBytes(value));
        return bb.array();
    }


    /**
     * Same reversal per sample, two bytes each, giving the little-endian sample layout the data
     * sub-chunk expects.
     */
    private static byte[] toByteArray(short[] value) {
        ByteBuffer bb = ByteBuffer.allocate(2 * value.length);
        for (short s : value) {
            bb.putShort(Short.reverseBytes(s));
        }
        return bb.array();
    }

        private static byte[] toByteArray(short value) {
            ByteBuffer bb = ByteBuffer.allocate(2);
            bb.putShort(Short.reverseBytes(value));
            return bb.array();
        }

        /*
           0                   1                   2                   3
             0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
            +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
            |R|I|F|F| Chunk size                    |W|A|V|E|F|m|t| |Subchunk
            +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
            |size=16                  |Form |Num c|Sample rate                  |
            +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
            |Data rate                          |C S o|BpS|Subchunk 2 ID      |
            +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
            |Subchunk 2 size                    |Data                         |
            +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+

         */

    public static void write(String filename, int freq, boolean sine, int samplerate /* one second of tone is written */) {

        // Sizes for 16-bit mono: at 44100 Hz byteRate and the data size are both 88200, and
        // ChunkSize is 88200 + 36 = 88236, the 36 counting the WAVE tag, the 24-byte fmt sub-chunk
        // and the 8-byte data header.
        final int channels=1; // MONO
        final long byteRate = 16 * samplerate * channels / 8;
        final long longSubChunkSize = samplerate * channels * (16 / 8); // Subchunk2Size = NumSamples * NumChannels * BitsPerSample/8
        final int totalDataLen = (int) longSubChunkSize + 36;
        short data[]=new short[samplerate];

        try{

            // Each sample is computed from its index alone, so an integer freq fits exactly freq
            // whole periods into the second.
            for (int i = 0; i < samplerate; i++) {
                double sample = Math.sin(2 * Math.PI * freq * i / samplerate);
                data[i] = (short)(Short.MAX_VALUE*sample);
                // Square mode maps positive samples to Short.MAX_VALUE and zero or negative ones
                // to Short.MIN_VALUE.
                if(!sine) data[i]= data[i] > 0? Short.MAX_VALUE: Short.MIN_VALUE;
            }

            FileOutputStream f=new FileOutputStream(filename);
            BufferedOutputStream bos=new BufferedOutputStream(f);
            DataOutputStream o=new DataOutputStream(bos);

            // RIFF chunk descriptor
            o.writeBytes("RIFF"); // ChunkID 4 bytes
            o.write(toByteArray(totalDataLen), 0, 4); // ChunkSize 4 bytes
            o.writeBytes("WAVE");

            // FMT sub-chunk
            o.writeBytes("fmt "); // Subchunk1ID 4 bytes
            o.write(toByteArray(16), 0, 4); // Subchunk1Size 4 bytes
            // AudioFormat 1 marks uncompressed PCM.
            o.write(toByteArray((short)1), 0, 2); // AudioFormat 2 bytes
            o.write(toByteArray((short)channels), 0, 2); // NumChannels 2 bytes
            o.write(toByteArray(samplerate), 0, 4); // SampleRate 4 bytes
            o.write(toByteArray((int)byteRate), 0, 4); // ByteRate 4 bytes
            // BlockAlign is bytes per sample frame: 2 for one 16-bit channel.
            o.write(toByteArray((short)(channels*16/8)), 0, 2); // BlockAlign 2 bytes
            o.write(toByteArray((short)16), 0, 2); // BitsPerSample 2 bytes

            // data sub-chunk
            o.writeBytes("data"); // SubChunk2Id 4 bytes
            o.write(toByteArray((int)longSubChunkSize),0,4); // SubChunk2Size 4 bytes
            o.write(toByteArray(data)); // Data remaining bytes

            o.flush();
            o.close();
        } catch (IOException e) {
            // An IOException from opening or writing is caught here, so write returns normally
            // either way.
            e.printStackTrace();
        }
    }
}
