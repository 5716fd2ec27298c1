import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into a grid of equal cells. Cells are counted from 1: row 1, column 1 is the top
 * left cell, and a cell is drawn with its top left corner at the given point.
 */
public final class Panel {

    private final Image image;
    private final int cellWidth;
    private final int cellHeight;

    public Panel(String imagePath, int cellWidth, int cellHeight) throws IOException {
        this.image = Image.createImage(imagePath);
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
    }

    /**
     * Draws the cell at (row, column), both 1-based, with its top left corner at (x, y): the whole
     * image shifted under a clip of the cell, so a cell outside the image draws nothing.
     */
    public void drawCell(Graphics g, int x, int y, int row, int column) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, cellWidth, cellHeight);
        g.drawImage(image, x - (column - 1) * cellWidth, y - (row - 1) * cellHeight, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
