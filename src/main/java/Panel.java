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

    public Panel(String image, int cellWidth, int cellHeight) throws IOException {
        this.image = Image.createImage(image);
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
    }

    /** Draws the cell at (row, column), both 1-based, with its top left corner at (x, y). */
    public void drawCell(Graphics g, int x, int y, int row, int column) {
        g.drawRegion(image, (column - 1) * cellWidth, (row - 1) * cellHeight, cellWidth, cellHeight,
                javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
