package fi.selbenix.editions.reader.loading;

import java.io.ByteArrayOutputStream;

/**
 * Transforms downloaded data chunk by chunk (for example, decrypts it). process is called for
 * each chunk in order and processFinal once at the end; a null result from either means failure.
 */
public abstract class DataProcessor {

    /**
     * The IV the processor was made with, as a hex string; null when it has none.
     */
    public String getIv() {
        return null;
    }

    /**
     * The key the processor was made with, as a hex string; null when it has none.
     */
    public String getKey() {
        return null;
    }

    /**
     * Processes inLength bytes of inBuffer from inOffset. The output is in the returned array at
     * the offset and length written to outProcessedOffsetAndLength ([offset, length]); the array
     * may be reused by the next call.
     */
    public abstract byte[] process(byte[] inBuffer, int inOffset, int inLength, int[] outProcessedOffsetAndLength);

    /**
     * Returns the bytes still held once all input has been given.
     */
    public abstract byte[] processFinal();

    /**
     * Processes data that comes as one single chunk: the chunk's output followed by the final
     * bytes. Returns null when either step fails.
     */
    public byte[] processOnlyChunk(byte[] data) {
        int[] offsetAndLength = new int[2];
        byte[] processed = process(data, 0, data.length, offsetAndLength);
        if (processed == null) {
            return null;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream(data.length + 32);
        output.write(processed, offsetAndLength[0], offsetAndLength[1]);
        byte[] last = processFinal();
        if (last == null) {
            return null;
        }
        output.write(last, 0, last.length);
        return output.toByteArray();
    }
}
