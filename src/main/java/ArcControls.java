/*
 * A panel of two number fields and three buttons that drives an ArcCanvas through AWT's older
 * action callback. Draw and Fill pass the fields' integers to the canvas's redraw, and Print sends
 * the canvas to a print job of its enclosing frame.
 */
import java.awt.Button;
import java.awt.Component;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.PrintJob;
import java.awt.TextField;

/**
 * The controls of an ArcCanvas: start angle, extent, and buttons
 * to draw, fill and print the arc.
 */
public class ArcControls extends Panel {

    TextField start;
    TextField extent;
    ArcCanvas canvas;

    public ArcControls(ArcCanvas canvas) {
	this.canvas = canvas;
	add(start = new TextField("0", 4));
	add(extent = new TextField("45", 4));
	add(new Button("Draw"));
	add(new Button("Fill"));
	add(new Button("Print"));
    }

    public boolean action(Event e, Object arg) {
	if ("Print".equals(arg)) {
	    Component c = canvas;
	    // The print dialog needs a Frame owner, so the loop climbs parents until it finds one; the
	    // canvas must sit inside a Frame.
	    while (!(c instanceof Frame)) {
		c = c.getParent();
	    }
	    PrintJob job = getToolkit().getPrintJob((Frame) c, "PrintTest", null);
	    // getPrintJob returns null when the user cancels the dialog.
	    if (job != null) {
		Graphics g = job.getGraphics();
		canvas.printAll(g);
		g.dispose();
		job.end();
	    }
	    return true;
	}
	if ("Draw".equals(arg) || "Fill".equals(arg)) {
	    // Text that is not an integer makes parseInt throw NumberFormatException.
	    canvas.redraw("Fill".equals(arg), Integer.parseInt(start.getText().trim()),
			  Integer.parseInt(extent.getText().trim()));
	    return true;
	}
	return false;
    }
}
