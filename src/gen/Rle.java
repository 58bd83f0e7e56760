/*
 * Encodes solid-colour frames as a palette plus run-length bytes. Colours are merged into a
 * palette, and each frame becomes runs of its single palette index. The output is written in
 * order: header, palette, frame sizes, cumulative run offsets, run bytes.
 */
import java.io.DataOutputStream;
import java.io.IOException;

// Writes one RleSprite record (the format RleSprite.load reads): frame i is a
// w[i] x h[i] rectangle filled with colour argb[i]. Placeholder art only.
final class Rle {

    static void write(DataOutputStream out, int[] argb, int[] w, int[] h) throws IOException {
        int[] palette = new int[argb.length];
        int colours = 0;
        int[] index = new int[argb.length];
        for (int i = 0; i < argb.length; i++) {
            int k = 0;
            while (k < colours && palette[k] != argb[i]) {
                k++;
            }
            if (k == colours) {
                palette[colours++] = argb[i];
            }
            index[i] = k;
        }
        // The index field takes at least 1 bit, so one or two colours use 1 bit and three or four
        // use 2.
        int shift = 1;
        while ((1 << shift) < colours) {
            shift++;
        }
        // Each run byte holds the run length minus one above the index bits. With shift 1 a run
        // covers at most 128 pixels, so a 16 x 40 frame of 640 pixels becomes five bytes, each
        // (127 << 1) | 0.
        int maxRun = (255 >> shift) + 1;
        byte[][] frames = new byte[argb.length][];
        for (int i = 0; i < argb.length; i++) {
            int left = w[i] * h[i];
            frames[i] = new byte[(left + maxRun - 1) / maxRun];
            for (int n = 0; left > 0; n++) {
                int run = Math.min(left, maxRun);
                frames[i][n] = (byte) (((run - 1) << shift) | index[i]);
                left -= run;
            }
        }
        out.writeByte(0);
        out.writeByte(shift);
        out.writeByte(1);
        out.writeShort(colours);
        for (int i = 0; i < colours; i++) {
            out.writeInt(palette[i]);
        }
        out.writeShort(argb.length);
        for (int i = 0; i < argb.length; i++) {
            out.writeShort(w[i]);
            out.writeShort(h[i]);
        }
        // Offsets are cumulative byte ends after a leading 0, so frame i spans offset i to offset
        // i+1.
        int offset = 0;
        out.writeInt(0);
        for (int i = 0; i < argb.length; i++) {
            offset += frames[i].length;
            out.writeInt(offset);
        }
        for (int i = 0; i < argb.length; i++) {
            out.write(frames[i]);
        }
    }
}
