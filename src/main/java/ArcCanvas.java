/*
 * Paints a red arc inset 10 pixels from every edge of the canvas, outlined or filled; redraw
 * stores new settings and asks AWT to repaint, which calls paint with them.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * A canvas which draws an arc, outlined or filled.
 */
public class ArcCanvas extends Canvas {

    int startAngle = 0;
    int extent = 45;
    boolean filled = false;

    public void paint(Graphics g) {
	Dimension d = getSize();
	g.setColor(Color.red);
	if (filled) {
	    g.fillArc(10, 10, d.width - 20, d.height - 20, startAngle, extent);
	} else {
	    g.drawArc(10, 10, d.width - 20, d.height - 20, startAngle, extent);
	}
    }

    public void redraw(boolean filled, int start, int extent) {
	this.filled = filled;
	this.startAngle = start;
	this.extent = extent;
	repaint();
    }
}
