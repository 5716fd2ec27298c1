/*
 * Loads sprite data from a stream into flat tables and draws animation frames built from
 * rectangular parts of one shared image. load must run, and image, imageWidth and imageHeight must
 * be set, before any drawing. Both frame-drawing methods walk a frame's parts, combine the
 * whole-sprite flips with each part's own flip bits, skip parts that are fully off screen, and
 * pass each remaining part to drawRegion. drawRegion clips to the part's rectangle and draws the
 * whole image shifted so that only the wanted region shows. getFrameIndex and getBounds give the
 * frame for each step and a frame's horizontal extent, which callers use for playback and
 * alignment.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * rects holds four values per rectangle: x, y, width and height in the image. Each partData frame
 * is a list of 4-byte parts: rect index, flags, signed x offset and signed y offset. Each
 * sequenceSteps entry holds two bytes per step: frame index, then tick count.
 */
public final class Sprite {
        public Image image;
        public int imageWidth;
        public int imageHeight;
        /**
         * One flag byte per sequence; SpriteAnimation reads bit 0 to decide whether the sequence
         * carries an x offset.
         */
        byte[] sequenceFlags;
        /**
         * Four slots per sequence, starting at index sequence*4, filled by load with as many
         * offsets as the record holds.
         */
        short[] sequenceOffsets;
        byte[][] sequenceSteps;
        /**
         * Step count per sequence; its length is the number of sequences.
         */
        byte[] stepCounts;
        short[] rects;
        public byte[][] partData;
        /**
         * Second header word read by load, passed through to drawPart.
         */
        int headerValue;

        public final void drawFrame(Graphics g, int xPos, int yPos, boolean flipX, boolean flipY, int frame) {
            final byte[] parts = this.partData[frame];
            int length = parts.length;
            int index = 0;
            while (index < length) {
                // Multiplying by 4 gives the part's first entry in rects; for example, rect byte 3
                // reads rects[12] to rects[15]. The mask makes the byte unsigned, so up to 256
                // rectangles can be addressed.
                final int rect = (parts[index] & 255) << 2;
                final int flags = parts[index + 1] & 255;
                final int srcX = this.rects[rect];
                final int srcY = this.rects[rect + 1];
                int partWidth = this.rects[rect + 2];
                int partHeight = this.rects[rect + 3];
                // XOR means a part already mirrored in the data is drawn unmirrored when the whole
                // sprite is flipped on that axis.
                boolean mirrorX = flipX ^ (flags & 1) != 0;
                boolean mirrorY = flipY ^ (flags & 2) != 0;

                int x;
                // Offsets are signed bytes; negating them under a flip mirrors the part's anchor
                // around xPos.
                if (flipX) x = xPos - parts[index + 2];
                else x = xPos + parts[index + 2];
                
                int y;
                if (flipY) y = yPos - parts[index + 3];
                else y = yPos + parts[index + 3];
                
                // A mirrored part is anchored at its far edge, so it is shifted back by its size.
                // For example, xPos 50, offset 10, width 8: unflipped it covers 60 to 68, and
                // flipped it gives x = 40 - 8 = 32, covering 32 to 40.
                x -= mirrorX ? partWidth : 0;
                y -= mirrorY ? partHeight : 0;
                int transform = flipMode(mirrorX, mirrorY);
                      
                // Culling is inclusive: a part is skipped only when it lies entirely past an edge
                // of the screen.
                if (y <= BattleCanvas.screenHeight && y + partHeight >= 0 && x <= BattleCanvas.screenWidth && x + partWidth >= 0) {
                    drawPart(g, this.headerValue, 0, srcX, srcY, partWidth, partHeight, transform, x, y);
                }

                index += 4;
            }
        }
        
        private void drawPart(Graphics g, int header, int unused, int srcX, int srcY, int width, int height, int transform, int x, int y)
        {
            drawRegion(g, srcX, srcY, width, height, transform, x, y);
        }
        
        /**
         * Saves the caller's clip, clips to the target rectangle, draws the full image offset so
         * the source region lands at x,y, and then restores the clip. setClip replaces the clip
         * rather than narrowing it.
         */
        private void drawRegion(Graphics g, int srcX, int srcY, int width, int height, int transform, int x, int y)
        {
        	int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            g.setClip(x, y, width, height);

            int fullWidth = 0;
            int fullHeight = 0;
            DirectGraphics directGraphics = null;
            // Flipping mirrors the whole image, so the flipped cases need the full image size to
            // find where the region ends up.
            if (transform != 0)
            {
                fullWidth = imageWidth;
                fullHeight = imageHeight;
                directGraphics = DirectUtils.getDirectGraphics(g);
            }
            
	
            switch (transform)
            {
                case 0:
                    // Unflipped, the image is drawn shifted back by the source corner; for
                    // example, srcX 16 and x 100 place the image at 84, so source column 16 lands
                    // at 100.
                    g.drawImage(image, x - srcX, y - srcY, 0);
                    break;
                case 1:
                    // After a vertical flip, the region's top sits at fullHeight - srcY - height.
                    // For example, an image 64 high with srcY 10 and a part 20 high puts that top
                    // at 34, so the image is drawn at y - 34.
                    directGraphics.drawImage(this.image, x - srcX, y - (fullHeight - srcY - height), 0, DirectGraphics.FLIP_VERTICAL);
                    break;
                case 2:
                   // Same shift as the vertical case, measured from the right edge of the mirrored
                   // image.
                   directGraphics.drawImage(this.image, x - (fullWidth - srcX - width), y - srcY, 0, DirectGraphics.FLIP_HORIZONTAL);
                    break;
                case 3:
                 // A half turn equals both flips together.
                 directGraphics.drawImage(this.image, x - (fullWidth - srcX - width), y - (fullHeight - srcY - height), 0, DirectGraphics.ROTATE_180);
                    break;
                default:
                    break;
            }
	
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }

        /**
         * Walks the parts like drawFrame, but reflects each part horizontally within the sequence
         * bounds passed in (xOffset, width, halfWidth) and swaps the horizontal mirroring, so the
         * result is drawn facing the other way.
         */
        public final void drawFrameAligned(final Graphics g, final int xPos, final int yPos, final boolean flipX, final boolean flipY, final int frame, final int xOffset, final int width, final int halfWidth) {
            final byte[] parts = this.partData[frame];
            int length = parts.length;
            int index = 0;
            while (index < length) {
                final int rect = (parts[index] & 255) << 2;
                final int flags = parts[index + 1] & 255;
                final int srcX = this.rects[rect];
                final int srcY = this.rects[rect + 1];
                int partWidth = this.rects[rect + 2];
                int partHeight = this.rects[rect + 3];
                boolean mirrorX = flipX ^ (flags & 1) != 0;
                boolean mirrorY = flipY ^ (flags & 2) != 0;

                int x;
                if (flipX) x = xPos - parts[index + 2];
                else x = xPos + parts[index + 2];
                
                int y;
                if (flipY) y = yPos - parts[index + 3];
                else y = yPos + parts[index + 3];
                
                x -= mirrorX ? partWidth : 0;
                y -= mirrorY ? partHeight : 0;
                
                // The horizontal flag is inverted here because the part's position is reflected
                // below.
                int transform = flipMode(!mirrorX, mirrorY);
                
                // Position of the part mirrored within the sequence's horizontal bounds
                int mirroredX = width - (x + partWidth) + xOffset + xPos - halfWidth + xPos - 17;
                if (y <= BattleCanvas.screenHeight && y + partHeight >= 0 && mirroredX <= BattleCanvas.screenWidth && mirroredX + partWidth >= 0) {
                    drawPart(g, this.headerValue, 0, srcX, srcY, partWidth, partHeight, transform, mirroredX, y);
                }
                	
                index += 4;
            }
        }
        
        /**
         * Steps are stored as byte pairs, so the frame for step n is at index 2n; for example,
         * step 2 reads byte 4. An out-of-range sequence or step gives -1.
         */
        public final int getFrameIndex(final int sequence, final int step) {
            if (sequence >= 0 && sequence < this.stepCounts.length) {
                if (step >= 0 && step < this.stepCounts[sequence]) {
                    return this.sequenceSteps[sequence][step << 1] & 255;
                }
                return -1;
            }
            return -1;
        }

        /**
         * Returns {min, max} over the parts of |x offset| and |x offset| + width. For example,
         * parts at offset -10 width 8 and offset 4 width 6 give {4, 18}. A frame with no parts
         * gives {0, 0}.
         */
        public final int[] getBounds(final int frame) {
            final int[] bounds = new int[2];
            final byte[] parts = this.partData[frame];
            int length = parts.length;
            int minX = 0;
            int maxX = 0;
            for (int index = 0; index < length; index += 4) {
                final int partWidth = this.rects[((parts[index] & 255) << 2) + 2];
                int offsetX = parts[index + 2];

                if (offsetX < 0) offsetX = -offsetX;
                
                if (index == 0) {
                    minX = offsetX;
                    maxX = offsetX + partWidth;
                } else {
                    if (minX > offsetX) minX = offsetX;
                    if (maxX < offsetX + partWidth) maxX = offsetX + partWidth;
                }
            }
            bounds[0] = minX;
            bounds[1] = maxX;
            return bounds;
        }

        public final void load(final DataInputStream in) throws Exception {
            // The first header word is read and discarded.
            in.readUnsignedShort();
            headerValue = in.readUnsignedShort();
            final int rectCount = in.readUnsignedShort();
            rects = new short[rectCount * 4];
            for (int r = 0; r < rectCount; ++r) {
                // Each rectangle value is one unsigned byte, so coordinates and sizes range from 0
                // to 255.
                rects[4 * r] = (short)(in.readByte() & 255);
                rects[4 * r + 1] = (short)(in.readByte() & 255);
                rects[4 * r + 2] = (short)(in.readByte() & 255);
                rects[4 * r + 3] = (short)(in.readByte() & 255);
            }

            final int frameCount = in.readUnsignedShort();
            this.partData = new byte[frameCount][];
            for (int i = 0; i < frameCount; ++i) {
                // Per frame: one skipped byte, the part count, 4 bytes per part, then 8 more
                // skipped bytes.
                in.readUnsignedByte();
                final int partCount = in.readUnsignedByte();
                partData[i] = Battlefield.readBytes(in, 4 * partCount);
                
                Battlefield.readBytes(in, 4);
                Battlefield.readBytes(in, 4);
            }
                    
            final int sequenceCount = in.readUnsignedShort();
            this.stepCounts = new byte[sequenceCount];
            this.sequenceSteps = new byte[sequenceCount][];
            this.sequenceFlags = new byte[sequenceCount];
            this.sequenceOffsets = new short[sequenceCount * 4];
            for (int s = 0; s < sequenceCount; ++s) {

            	// Byte length of the rest of the sequence record, which is then read field by
            	// field.
            	int size = in.readUnsignedByte();
                final int steps = in.readUnsignedByte();
                this.stepCounts[s] = (byte)steps;
                this.sequenceSteps[s] = Battlefield.readBytes(in, steps << 1);
                this.sequenceFlags[s] = in.readByte();
                // The record holds the step-count byte, two bytes per step, the flag byte and then
                // two-byte offsets. For example, size 13 with 3 steps gives (13 - 1 - 6 - 1) / 2 =
                // 2 offsets.
                final int offsetCount = (size - 1 - (steps << 1) - 1) / 2;
                                
                for (int k = 0; k < offsetCount; ++k) {
                    this.sequenceOffsets[(s << 2) + k] = in.readShort();
                }

            }
        }

        // Maps the mirror flags to the transform index used by drawRegion
        private static int flipMode(final boolean flipX, final boolean flipY) {
            if (!flipX && !flipY) return 0;
            if (flipX && !flipY) return 2;
            if (!flipX && flipY) return 1;
            // Both flips together; drawRegion draws this case as a half turn.
            return 3;
		}
       
    }
