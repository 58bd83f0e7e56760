/*
 * Reads one animation set from a stream and draws or measures a single frame of a state. load
 * reads, in stream order, the per-state frame counts and data offsets, the five-byte rows, the
 * per-frame time words, and the box pairs, then the sprite. boundsFor and draw both find a frame
 * through sequenceStart, which load derives from the frame counts.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Animation {

    public byte[] frameCounts;
    public short[] sequenceStart;
    // two shorts a frame: (ticks << 10) | sprite frame, box pair index
    public short[] frameTimes;
    // five bytes a row: velX, velY, accelX, accelY, unused
    public byte[] frameBytes;
    public byte[] dataOffsets;
    private short[][] bodyBoxes;
    private short[][] hitBoxes;
    private RleSprite sprite;

    public static Animation load(DataInputStream dis) throws Exception {
        Animation anim = new Animation();
        int stateCount = dis.readUnsignedByte();
        anim.frameCounts = new byte[stateCount];
        dis.readFully(anim.frameCounts);
        anim.dataOffsets = new byte[stateCount];
        dis.readFully(anim.dataOffsets);
        anim.frameBytes = new byte[dis.readUnsignedByte() * 5];
        dis.readFully(anim.frameBytes);

        anim.frameTimes = new short[dis.readShort()];
        for (int i = 0; i < anim.frameTimes.length; i++) {
            anim.frameTimes[i] = dis.readShort();
        }
        anim.sequenceStart = new short[stateCount];
        int start = 0;
        for (int i = 0; i < stateCount; i++) {
            anim.sequenceStart[i] = (short) start;
            // Each frame takes two shorts in frameTimes, so each state starts twice its
            // predecessor's frame count later; counts 3 then 1 give starts 0 and 6.
            start += anim.frameCounts[i] << 1;
        }

        // Body and hit boxes share one index, which the second short of each frame selects.
        int boxCount = dis.readShort();
        anim.bodyBoxes = new short[boxCount][4];
        anim.hitBoxes = new short[boxCount][4];
        for (int i = 0; i < boxCount; i++) {
            for (int k = 0; k < 4; k++) {
                anim.bodyBoxes[i][k] = dis.readShort();
            }
            for (int k = 0; k < 4; k++) {
                anim.hitBoxes[i][k] = dis.readShort();
            }
        }
        anim.sprite = RleSprite.load(dis);
        return anim;
    }

    public final short[] boundsFor(int kind, int state, int frame) {
        int pair = this.frameTimes[this.sequenceStart[state] + (frame << 1) + 1];
        // Kind 1 returns the body box; any other kind returns the hit box.
        return kind == 1 ? this.bodyBoxes[pair] : this.hitBoxes[pair];
    }

    public final void draw(Graphics g, int state, int frame, int x, int y, boolean flip) {
        int index = this.sequenceStart[state] + (frame << 1);
        short[] body = this.bodyBoxes[this.frameTimes[index + 1]];
        // The low 10 bits of the time word pick the sprite frame. When flipped, the left edge
        // mirrors the body's right edge about x: body {0, -40, 16, 0} at x 100 draws from 100
        // unflipped and from 84 flipped.
        this.sprite.drawFrame(g, this.frameTimes[index] & 0x3ff, flip ? x - body[2] : x + body[0], y + body[1],
                Graphics.TOP | Graphics.LEFT, flip ? 4 : 0);
    }
}
