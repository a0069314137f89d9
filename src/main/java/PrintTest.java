/*
 * Shows an ArcCanvas with ArcControls beneath it, either as an applet or as a stand-alone window
 * through main. init lays both out and asks PrivilegeManager for the print-job privilege,
 * recording success in hasPrivilege. start and stop enable and disable the controls. main builds
 * the applet by hand inside a Frame and routes the frame's close event to handleEvent, which exits
 * the process.
 */
import java.awt.BorderLayout;
import java.awt.Event;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import netscape.security.ForbiddenTargetException;
import netscape.security.PrivilegeManager;

public class PrintTest extends java.applet.Applet {

    ArcControls controls;

    boolean hasPrivilege = false;

    public void init() {
	setLayout(new BorderLayout());
	ArcCanvas canvas = new ArcCanvas();
	add("Center", canvas);
	controls = new ArcControls(canvas);
	add("South", controls);
	try {
	    // hasPrivilege is set only after enablePrivilege returns, so any refusal leaves it false.
	    PrivilegeManager.enablePrivilege("UniversalPrintJobAccess");   hasPrivilege = true;
	}
	catch (ForbiddenTargetException e)  {
	    System.out.println("Print Privilege Error");
	}
	catch (Exception e)  {
	    System.out.println("Unknown Error");
	}
    }

    public void start() {
	controls.setEnabled(true);
    }

    public void stop() {
	controls.setEnabled(false);
    }

    public boolean handleEvent(Event e) {
	if (e.id == Event.WINDOW_DESTROY) {
	    System.exit(0);
	}
	return false;
    } 

    public static void main(String[] args) {
	Frame frame = new Frame("PrintTest");
	PrintTest test = new PrintTest();
	// the frame, not the applet, is told of the window's close: hand it on
	frame.addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent e) {
		test.handleEvent(new Event(frame, Event.WINDOW_DESTROY, null));
	    }
	});
	test.init();
	test.start();
	frame.add("Center", test);
	frame.setSize(300,300);
	frame.show();
    } 

}
