/*
 * Wraps a Sprite with playback state. Both constructors load the sprite data from a resource
 * stream, attach the image, and precompute each sequence's horizontal bounds. Each draw call
 * renders the current frame and counts ticks through the current sequence's steps. setSequence
 * switches sequences and resets playback. drawAndAdvance reports the end of each cycle, and
 * drawWithBounds reports when the repeat count runs out. Drawing reads only flipFlags[0], which
 * mirrors both the frames and the x offset.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation {
    public Sprite sprite;
    int startIndex;
    boolean[] flipFlags;
    int sequenceIndex;
    /**
     * Starts at -1; because the count only drops while it is non-zero, -1 keeps falling and never
     * reaches 0. setSequence sets it to 1.
     */
    int repeatsLeft;
    int currentFrame;
    int frameStep;
    /**
     * Number of draws spent on the current step, compared against that step's tick count.
     */
    byte frameTick;
    int elapsed;
    int xOffset;
    /**
     * Three shorts per sequence: leftmost x, width, and half the width, as filled in by
     * computeBounds.
     */
    short[] boundsTable;
    
    public SpriteAnimation(String dataPath, String imagePath) {
        this.repeatsLeft = -1;
        this.flipFlags = new boolean[4];
        try {
            this.sprite = new Sprite();
            // The resource is looked up through String's class, so a relative name would resolve
            // against that class's package.
            DataInputStream in = new DataInputStream(dataPath.getClass().getResourceAsStream(dataPath));
            this.sprite.load(in);
            in.close();
            this.sprite.image = Image.createImage(imagePath);
            this.sprite.imageWidth = this.sprite.image.getWidth();
            this.sprite.imageHeight = this.sprite.image.getHeight();
            setStartIndex(0);
            computeBounds();
        } catch (Exception e) {
            e.printStackTrace();
        }        
    }

    public SpriteAnimation(final String dataPath, final Image image) {    	
        this.repeatsLeft = -1;
        this.flipFlags = new boolean[4];

        try {
            this.sprite = new Sprite();
            final DataInputStream in = new DataInputStream(dataPath.getClass().getResourceAsStream(dataPath));
            this.sprite.load(in);
            in.close();
            this.sprite.image = image;
            this.sprite.imageWidth = this.sprite.image.getWidth();
            this.sprite.imageHeight = this.sprite.image.getHeight();
            setStartIndex(0);
            computeBounds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void setSequence(final int sequence) {
        // Asking again for the current sequence does nothing, so it can be called every frame
        // without restarting playback.
        if (sequence == sequenceIndex) return;
        repeatsLeft = 1;
        sequenceIndex = sequence;
        frameStep = 0;
        frameTick = 0;
        // The frame for step 0 is looked up at once, so the next draw already shows the new
        // sequence.
        currentFrame = sprite.getFrameIndex(sequenceIndex, frameStep);
        updateOffset();
    }
    
    public final void release() {
    	sprite.image = null;
    }
    
    public final boolean drawAndAdvance(Graphics g, int xPos, int yPos) {
        boolean finished = false;

        // The count drops on every draw while on step 0, not once per cycle; a first step lasting
        // 3 ticks lowers it 3 times.
        if (frameStep == 0 && repeatsLeft != 0) repeatsLeft--;

        try {
            sprite.drawFrame(g, xPos, yPos, flipFlags[0], false, this.currentFrame);
            frameTick++;
            // The step's tick count is the second byte of its pair; a count of 3 keeps the frame
            // for 3 draws.
            if (frameTick < sprite.sequenceSteps[sequenceIndex][(frameStep << 1) + 1]) {
                return false;
            }
            frameStep++;
            // After the last step, playback wraps to step 0 and returns true once for that cycle.
            if (frameStep > sprite.stepCounts[sequenceIndex] - 1) {
                frameStep = 0;
                finished = true;
            }

            currentFrame = sprite.getFrameIndex(this.sequenceIndex, frameStep);
            frameTick = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return finished;
    }

    /**
     * Draws any frame without touching the playback state.
     */
    public final void drawFrame(Graphics g, int xPos, int yPos, int frame) {
        sprite.drawFrame(g, xPos, yPos, this.flipFlags[0], false, frame);
    }
    
    public final boolean drawWithBounds(Graphics g, int xPos, int yPos) {
        boolean finished = false;
        // After setSequence sets the count to 1, the first draw on step 0 lowers it to 0, so from
        // then on this method reports finished on every call. Here the sequence wraps without
        // reporting a cycle end.
        if (frameStep == 0 && this.repeatsLeft != 0) --this.repeatsLeft;
        if (this.repeatsLeft == 0) finished = true;
        int base = this.sequenceIndex * 3;
        try {
            sprite.drawFrameAligned(g, xPos, yPos, flipFlags[0], false, this.currentFrame, this.boundsTable[base], this.boundsTable[base + 1], this.boundsTable[base + 2]);
            frameTick++;
            if (frameTick < sprite.sequenceSteps[this.sequenceIndex][(frameStep << 1) + 1]) {
                return false;
            }
            frameStep++;
            if (frameStep > sprite.stepCounts[this.sequenceIndex] - 1) {
                frameStep = 0;
            }
            currentFrame = sprite.getFrameIndex(sequenceIndex, frameStep);
            frameTick = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return finished;
    }
    
    /**
     * For each sequence, combines getBounds over the frames of all its steps. For example, frames
     * with bounds {4, 18} and {2, 12} give minimum 2 and maximum 18, so the row is {2, 16, 8}.
     */
    private void computeBounds()
    {
        int base = 0;
        this.boundsTable = new short[this.sprite.stepCounts.length * 3];
        int minX = 0;
        int maxX = 0;
        for (int sequence = 0; sequence < this.sprite.stepCounts.length; sequence++)
        {
            for (int step = 0; step < this.sprite.stepCounts[sequence]; step++)
            {
                int frame = this.sprite.getFrameIndex(sequence, step);

               int[] bounds = this.sprite.getBounds(frame);
               if (step == 0)
                {
                    minX = bounds[0];
                    maxX = bounds[1];
                }
                else
                {
                    if (minX > bounds[0])
                    {
                        minX = bounds[0];
                    }
                    if (maxX < bounds[1])
                    {
                        maxX = bounds[1];
                    }    
                }
            }
            this.boundsTable[base] = (short)minX;
            this.boundsTable[base + 1] = (short)(maxX - minX);
            this.boundsTable[base + 2] = (short)(this.boundsTable[base + 1] >> 1);
            base += 3;
        }
    }
    
    /**
     * Runs only when bit 0 of the sequence's flags is set. It takes the first of the sequence's
     * four offset slots and negates it under flipFlags[0]; otherwise xOffset keeps its previous
     * value.
     */
    private void updateOffset()
    {
        try
        {
            if ((sprite.sequenceFlags[sequenceIndex] & 1) != 0)
            {
                xOffset = sprite.sequenceOffsets[sequenceIndex << 2];
                
                if (flipFlags[0]) { xOffset = -xOffset; }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    private void setStartIndex(int index)
    {
        this.startIndex = index;
        elapsed = 0;
    }
}
