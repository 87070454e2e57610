/*
 * Opens a window and fills it with frames decoded from the device's TCP stream. start first closes
 * any window an earlier instance opened. It then opens its own shell and starts a daemon reader
 * thread, which sends the start request, pulls frames from the TCP driver and hands each decoded
 * image to the UI thread. stop closes the running window and sends the stop request. The static
 * running field links these calls across instances. The reader loop polls the volatile streaming
 * flag, which window disposal, a stream error or stopRunning clears.
 */
package com.zalrato.isp.tuning.ui.view;

import com.zalrato.isp.tuning.core.model.ModuleDataCenter;
import com.zalrato.isp.tuning.core.transfer.ClientHolder;
import com.zalrato.isp.tuning.core.transfer.TcpClient;
import com.zalrato.isp.tuning.core.util.ConsoleLogger;
import com.zalrato.isp.tuning.core.util.ImageFormatConverter;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Window that shows the device's video stream over TCP. start sends the Input request that turns
 * the stream on and shows each frame that arrives on the stream port; stop sends the request that
 * turns it off and ends what an earlier instance started.
 */
public class VideoView {
    /**
     * Seven 4-byte ints, so the payload starts at byte 28.
     */
    private static final int FRAME_HEADER_SIZE = 28;

    /**
     * The instance whose window is open, shared by all instances so start and stop can end it;
     * null when none is open.
     */
    private static VideoView running;

    /**
     * Volatile because the reader thread polls it while the UI thread clears it.
     */
    private volatile boolean streaming;
    private Shell shell;
    private Canvas canvas;
    private Image image;

    public void start(String request) {
        // Ends any earlier window first, so one reader at a time streams.
        stopRunning();
        running = this;
        streaming = true;
        Display display = Display.getDefault();
        shell = new Shell(display, SWT.SHELL_TRIM);
        shell.setText("Video");
        shell.setSize(640, 400);
        shell.setLayout(new FillLayout());
        canvas = new Canvas(shell, SWT.DOUBLE_BUFFERED);
        // Stretches the latest frame over the whole canvas, whatever the canvas size.
        canvas.addPaintListener(e -> {
            if (image != null) {
                e.gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, 0, 0,
                        canvas.getSize().x, canvas.getSize().y);
            }
        });
        // Closing the window, by the user or through stopRunning, ends the reader loop and frees
        // the last image.
        shell.addDisposeListener(e -> {
            streaming = false;
            if (image != null) {
                image.dispose();
            }
        });
        shell.open();

        Thread reader = new Thread(() -> {
            // Runs on the reader thread because the sync request blocks until the device answers.
            ClientHolder.getInstance().sendSyncRequest(request);
            com.zalrato.tuning.core.util.transmit.driver.tcp.TcpClient driver =
                    ((TcpClient) ClientHolder.getInstance().getClient()).getTcpClient();
            while (streaming) {
                try {
                    // A null frame is skipped and the loop rechecks streaming, so a stop is seen
                    // within one takeFrame wait.
                    byte[] frame = driver.takeFrame(1000);
                    ImageData imageData = frame == null ? null : toImageData(frame);
                    if (imageData != null) {
                        // Decoding stays on this thread; only making the Image and the redraw go
                        // to the UI thread, as SWT requires.
                        display.asyncExec(() -> show(imageData));
                    }
                } catch (Exception e) {
                    // Any failure ends the loop, and the window stays open with its last frame.
                    ConsoleLogger.printErrorMsg("Video stream: " + e.getMessage());
                    streaming = false;
                }
            }
        }, "video-view");
        // Daemon, so a reader left running does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    public void stop(String request) {
        stopRunning();
        // Only a failure is reported; a successful reply is ignored.
        ClientHolder.getInstance().sendAsyncRequest(request, new ClientHolder.ResponseListener() {
            @Override
            public void success(String response) {
            }

            @Override
            public void failed(String message) {
                ConsoleLogger.printErrorMsg("Video stream: " + message);
            }
        });
    }

    private static void stopRunning() {
        VideoView view = running;
        // Cleared before the close, so a second call finds nothing to stop.
        running = null;
        if (view != null) {
            view.streaming = false;
            // The shell is closed on the UI thread, so this works when called from any thread;
            // closing disposes it, and its dispose listener frees the image.
            Display.getDefault().asyncExec(() -> {
                if (!view.shell.isDisposed()) {
                    view.shell.close();
                }
            });
        }
    }

    private void show(ImageData imageData) {
        // A frame queued before the window closed may arrive after the shell is disposed.
        if (shell.isDisposed()) {
            return;
        }
        // The previous image is freed before it is replaced.
        if (image != null) {
            image.dispose();
        }
        image = new Image(shell.getDisplay(), imageData);
        canvas.redraw();
    }

    /**
     * A frame is a header of seven big-endian ints (magic, width, height, Output type index,
     * Output :format index, bits, payload length) and the payload. YUV payloads are converted
     * as CaptureDialog converts captured frames; raw payloads are shown as grey levels.
     */
    private static ImageData toImageData(byte[] frame) {
        // Reads at absolute offsets: width at 4, height at 8, type index at 12, format index at 16
        // and bits at 20. The magic at 0 and the length at 24 are not read.
        ByteBuffer header = ByteBuffer.wrap(frame, 0, FRAME_HEADER_SIZE);
        int width = header.getInt(4);
        int height = header.getInt(8);
        int type = header.getInt(12);
        int formatIndex = header.getInt(16);
        int bits = header.getInt(20);
        // The payload is everything after the header.
        byte[] payload = Arrays.copyOfRange(frame, FRAME_HEADER_SIZE, frame.length);
        // Three bytes per pixel, so a 640 x 400 frame gives 768000 bytes.
        byte[] rgb = new byte[width * height * 3];
        List<String> types = ModuleDataCenter.getInstance().getModuleBeanByName("Output")
                .findParamBeanByKey("type").getValue().getOptions();
        // The type index is looked up in the option list of the Output module's type parameter.
        if ("Raw".equals(types.get(type))) {
            int bytesPerSample = bits > 8 ? 2 : 1;
            for (int i = 0; i < width * height; i++) {
                // Samples wider than 8 bits take two bytes, low byte first.
                int sample = bytesPerSample == 2
                        ? (payload[2 * i] & 0xFF) | (payload[2 * i + 1] & 0xFF) << 8
                        : payload[i] & 0xFF;
                // Keeps the top 8 bits. With bits 10, sample 1023 shifted right by 2 gives 255;
                // with bits 8 the shift is 0.
                byte grey = (byte) (sample >> (bits - 8));
                rgb[3 * i] = grey;
                rgb[3 * i + 1] = grey;
                rgb[3 * i + 2] = grey;
            }
        } else {
            String format = ModuleDataCenter.getInstance().getModuleBeanByName("Output")
                    .findParamBeanByKey(":format").getValue().getOptions().get(formatIndex);
            if (!ImageFormatConverter.YUV2RGB(format, payload, width, height, rgb)) {
                ConsoleLogger.printWarningMsg(format + " is not a supported stream format");
                return null;
            }
        }
        // With these masks and depth 24, each pixel's three bytes are red, green, blue in that
        // order.
        ImageData imageData = new ImageData(width, height, 24, new PaletteData(0xFF0000, 0x00FF00, 0x0000FF));
        imageData.data = rgb;
        return imageData;
    }
}
