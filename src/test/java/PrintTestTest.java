/*
 * Starts PrintTest, finds its window and checks, by reading pixels, that Draw and Fill paint the
 * arc that the text fields describe. It then checks that closing the window calls System.exit(0).
 * Painting and event dispatch go through invokeAndWait, so they run on the AWT event thread. Each
 * colour check repaints the canvas onto a white image, so any non-white pixel comes from the red
 * arc.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PrintTestTest {

    /**
     * Appends every descendant component depth-first, parents before their children, and returns
     * the list it was given.
     */
    static List<Component> all(Container c, List<Component> found) {
        for (Component child : c.getComponents()) {
            found.add(child);
            if (child instanceof Container) {
                all((Container) child, found);
            }
        }
        return found;
    }

    /** The canvas's colour at (x, y) once painted on white. */
    static int colourAt(ArcCanvas canvas, int x, int y) throws Exception {
        BufferedImage image = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
        EventQueue.invokeAndWait(() -> {
            Graphics g = image.getGraphics();
            g.setColor(Color.white);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            canvas.paint(g);
        });
        // The mask drops the alpha byte, so results compare directly with plain 0xRRGGBB values.
        return image.getRGB(x, y) & 0xffffff;
    }

    static void click(Button button) throws Exception {
        // The button's label becomes the action command, which ArcControls compares to decide
        // whether to draw, fill or print.
        EventQueue.invokeAndWait(() -> button.dispatchEvent(
                new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel())));
    }

    @Test
    public void windowShowsArcCanvasAndControlsThatDrawAndFill() throws Exception {
        PrintTest.main(new String[0]);
        Frame frame = null;
        for (Frame f : Frame.getFrames()) {
            if (f.getTitle().equals("PrintTest") && f.isShowing()) {
                frame = f;
            }
        }
        List<Component> parts = all(frame, new ArrayList<>());
        ArcCanvas canvas = (ArcCanvas) parts.stream().filter(c -> c instanceof ArcCanvas).findFirst().get();
        List<TextField> fields = new ArrayList<>();
        List<Button> buttons = new ArrayList<>();
        parts.forEach(c -> {
            if (c instanceof TextField) fields.add((TextField) c);
            if (c instanceof Button) buttons.add((Button) c);
        });
        assertTrue(canvas.isShowing() && parts.stream().anyMatch(c -> c instanceof ArcControls && c.isEnabled()));
        assertEquals(2, fields.size());
        // The buttons appear in the order the panel added them.
        assertEquals("[Draw, Fill, Print]", buttons.stream().map(Button::getLabel).toList().toString());

        // inside the upper right quarter, away from the arc's outline
        int x = canvas.getWidth() / 2 + canvas.getWidth() / 8;
        // For a 200 by 200 canvas, x = 100 + 25 = 125 and y = 100 - 25 = 75: right of and above
        // the centre, inside the 0 to 90 degree wedge because AWT angles start at three o'clock
        // and turn counter-clockwise.
        int y = canvas.getHeight() / 2 - canvas.getHeight() / 8;
        fields.get(0).setText("0");
        fields.get(1).setText("90");
        click(buttons.get(1));
        // A filled wedge from 0 to 90 degrees covers the point.
        assertEquals(0xff0000, colourAt(canvas, x, y));
        click(buttons.get(0));
        // Draw only outlines the arc, so the inside point stays white.
        assertEquals(0xffffff, colourAt(canvas, x, y));
        fields.get(0).setText("180");
        click(buttons.get(1));
        // Start 180 with extent 90 fills the lower-left quarter: the upper-right point stays
        // white, while the mirrored lower-left point below turns red.
        assertEquals(0xffffff, colourAt(canvas, x, y));
        assertNotEquals(0xffffff, colourAt(canvas, canvas.getWidth() / 2 - canvas.getWidth() / 8, canvas.getHeight() / 2 + canvas.getHeight() / 8));

        // closing the window ends the program
        Frame window = frame;
        // A SecurityManager that permits everything except System.exit, which it turns into an
        // exception, so the exit call can be observed without ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            EventQueue.invokeAndWait(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
            fail("the window closed, the program went on");
        } catch (InvocationTargetException e) {
            // invokeAndWait wraps the exception thrown on the event thread, and its message
            // carries the exit status.
            assertEquals("exit 0", e.getCause().getMessage());
        } finally {
            // Removed before disposing the frame, so later tests run with no security manager.
            System.setSecurityManager(null);
            frame.dispose();
        }
    }
}
