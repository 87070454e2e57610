/*
 * Loads a raw YUV frame from disk, converts it to packed 24-bit RGB with ImageFormatConverter, and
 * shows it stretched over an SWT window. It prints the time taken by each of the three stages. The
 * frame size is fixed at 1920x1080 and is not read from the file. The drawing is queued with
 * asyncExec, so it runs only once the event loop at the end starts dispatching.
 */
package com.zalrato.isp.tuning.core.test;

import com.zalrato.isp.tuning.core.util.ImageFormatConverter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class UtilTest {

    public static void main(String[] args) {

        testYUV2RGB();
    }

    public static void testYUV2RGB() {

        long currentTime = System.currentTimeMillis();
        File imagefile = new File("D:\\CD_ISP_SW\\testuser\\YUV_20230506095140913.yuv");
        // Sizing the buffer to the file length means it does not need to grow while the file is
        // copied.
        ByteArrayOutputStream os = new ByteArrayOutputStream((int) imagefile.length());
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(imagefile));
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        byte[] buffer = new byte[1024];
        try {
            int len;
            // read returns -1 at end of stream, so the loop copies 1 KB chunks until the file is
            // exhausted.
            while ((len = in.read(buffer)) > 0) {
                os.write(buffer, 0, len);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        int width = 1920;
        int height = 1080;
        byte[] yuvByte = os.toByteArray();
        // Three bytes per pixel: 1920 * 1080 * 3 = 6,220,800 bytes.
        byte rgbByte[] = new byte[width * height * 3];

        System.out.println("Read image data cost time: " + String.valueOf(System.currentTimeMillis() - currentTime));

        currentTime = System.currentTimeMillis();
        // The converter writes its output into rgbByte, which becomes the pixel data below.
        ImageFormatConverter.YUV444P2RGB(yuvByte, width, height, rgbByte);

        // With depth 24 and these masks, each pixel is three bytes read as red, green, blue. A
        // 1920-pixel row is 5760 bytes, which is already a multiple of the 4-byte scanline pad, so
        // rgbByte fits with no padding.
        ImageData imageData = new ImageData(width, height, 24, new PaletteData(0xff0000, 0xff00, 0xff));
        imageData.data = rgbByte;

        System.out.println("Convert YUV to RGB cost time: " + String.valueOf(System.currentTimeMillis() - currentTime));

        currentTime = System.currentTimeMillis();
        Display display = Display.getDefault();
        Shell shell = new Shell(display, SWT.CLOSE | SWT.MIN | SWT.MAX | SWT.RESIZE);
        shell.setSize(500, 400);
        shell.setLayout(new GridLayout());

        Canvas canvas = new Canvas(shell, SWT.DOUBLE_BUFFERED);
        // The GridLayout repositions the canvas whenever the shell lays out, so the filling
        // GridData decides its final size.
        canvas.setBounds(0, 40, 640, 360);
        GridData canvasGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        canvasGridData.grabExcessVerticalSpace = true;
        canvas.setLayoutData(canvasGridData);

        Image image = new Image(canvas.getDisplay(), imageData);
        // The isDisposed check covers the case where the window closes before the queued drawing
        // runs.
        canvas.getDisplay().asyncExec(() -> {
            if (!canvas.isDisposed()) {
                GC gc = new GC(canvas);
                int shellWidth = canvas.getShell().getBounds().width;
                int shellHeight = canvas.getShell().getBounds().height;
                long time = System.currentTimeMillis();
                // Scales the whole source image to the shell's outer size, so a 500x400 shell gets
                // a 500x400 draw.
                gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, 0, 0, shellWidth, shellHeight);
                System.out.println("Draw image to canvas cost time: " + String.valueOf(System.currentTimeMillis() - time));
                gc.dispose();
                // The image is freed after this single draw, because no paint listener keeps it.
                image.dispose();
            }
        });

        shell.open();
        // Dispatches events until the window is closed, and only then releases the display.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        display.dispose();
    }

}
