/*
 * Runs the command-line program Main end to end. Each test feeds it a script of command lines on
 * standard input, captures what it prints, and checks the result in that output or by asking the
 * device process that StandIn starts once for the whole class. All tests share that one device
 * process, so a value left by one test is seen by later ones; several tests therefore set the
 * values they depend on before running Main. Files the commands read or write go into a fresh
 * temporary directory for each test.
 */
package com.zalrato.isp.tuning.core.test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line demo (Main) as a user runs it: its commands typed on standard input, against
 * the device stand-in.
 */
class MainTest {
    /**
     * First line of most scripts: it connects over HTTP to StandIn's port before the commands that
     * follow.
     */
    private static final String HTTP = "-s HTTP 127.0.0.1 " + StandIn.HTTP_PORT + "\n";

    /**
     * JUnit injects a new empty directory into each test, and file() writes into it.
     */
    @TempDir
    Path dir;

    /**
     * Runs once before all tests; StandIn.start returns only once its HTTP port accepts
     * connections, and throws otherwise.
     */
    @BeforeAll
    static void startStandIn() throws Exception {
        StandIn.start();
    }

    @AfterAll
    static void stopStandIn() {
        StandIn.stop();
    }

    /** Runs Main on the given input lines and returns what it printed. */
    private static String run(String lines) {
        // System.in and System.out are replaced for the whole process, so they are saved here and
        // restored in finally, even when Main throws, as it does in the FTP case.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)));
        // Autoflush and UTF-8 ensure all printed text is in the buffer when main returns, and that
        // it decodes with the same charset used below.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            Main.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** The current value of category/key in the stand-in. */
    private static Object device(String category, String key) throws Exception {
        // A request with only category and key reads a value. The reply is an array whose first
        // object holds the value at value.current; for example, after set("SS", "mode", 5) this
        // returns 5.
        String reply = StandIn.request("[{\"category\":\"" + category + "\",\"key\":\"" + key + "\"}]");
        return JSONUtil.parseArray(reply).getJSONObject(0).getByPath("value.current");
    }

    private static void set(String category, String key, int value) throws Exception {
        // The same array form, but carrying value.current, so the device stores the value; the
        // reply is ignored.
        StandIn.request("[{\"category\":\"" + category + "\",\"key\":\"" + key + "\",\"value\":{\"current\":"
                + value + "}}]");
    }

    /**
     * Returns the written path so that it can be put straight into a command line.
     */
    private Path file(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text);
    }

    @Test
    void helpListsEveryCommand() {
        // The script is -h, then q, then -h again.
        String out = run("-h\nq\n-h\n");
        assertTrue(out.startsWith("#####Help Information:#####"), out);
        for (String command : new String[] {"-s", "-imp", "-w", "-r", "-l", "-c", "-start(-stop)"}) {
            // Each command must appear in the help after four spaces and be followed by a space.
            assertTrue(out.contains("    " + command + " "), command);
        }
        // "q" ends the loop: the help after it is never printed.
        assertEquals(out.indexOf("Help Information"), out.lastIndexOf("Help Information"));
    }

    @Test
    void connectsOverHttpTcpAndUart() throws Exception {
        assertTrue(run(HTTP).contains("connected: true"));
        // TCP is checked with a read: the output must show the reply line marked " << " with
        // SS/name at SIM_1080P.
        String tcp = run("-s TCP 127.0.0.1 " + StandIn.TCP_PORT + "\n-r " + file("r.json", "[{\"category\":\"SS\",\"key\":\"name\"}]"));
        // The TCP timeouts come from the bundle's data/isp_config.ini, outside any workspace.
        assertTrue(tcp.contains("tcp.controlTimeout = 10") && tcp.contains("Tcp connection successful"), tcp);
        assertTrue(tcp.contains(" << {\"category\":\"SS\",\"key\":\"name\",\"value\":{\"current\":\"SIM_1080P\"}}"), tcp);
        // UART: the two arguments are the port name and the baud rate.
        String uart = run("-s UART " + StandIn.UART + " 115200\n-w " + file("w.json", "[{\"category\":\"SS\",\"key\":\"mode\",\"value\":{\"current\":5}}]"));
        assertFalse(uart.contains("FAILED CONNECT"), uart);
        assertEquals(5, device("SS", "mode"));
        // Port 1 has no listener, so Main prints FAILED CONNECT and keeps going. An unknown
        // protocol, such as FTP, instead escapes main as IllegalArgumentException, which run
        // passes on after restoring the streams.
        assertTrue(run("-s HTTP 127.0.0.1 1\n").contains("FAILED CONNECT"));
        assertThrows(IllegalArgumentException.class, () -> run("-s FTP 127.0.0.1 1\n"));
    }

    @Test
    void importsASettingsFile() throws Exception {
        set("SS", "mode", 0);
        // mode was reset to 0, so a 3 afterwards can only come from the import. The file nests
        // params by category, then by key.
        Path settings = file("settings.json", "{\"params\":{\"SS\":{\"mode\":3}}}");
        String out = run(HTTP + "-imp " + settings + "\n");
        // -imp must send the whole file as one ST/Setting parameter of type file whose value is a
        // base64 data URI, logged after " >> ".
        assertTrue(out.contains(" >> {\"category\":\"ST\",\"key\":\"Setting\",\"type\":\"file\",\"value\":{\"current\":[\"data:text/json;base64,"), out);
        assertEquals(3, device("SS", "mode"));
    }

    @Test
    void writesAndReadsTheParametersOfAFile() throws Exception {
        // A boolean and a number are written together in one -w.
        Path params = file("params.json", "[{\"category\":\"ISP\",\"key\":\"isEnable\",\"value\":{\"current\":false}},"
                + "{\"category\":\"OPT\",\"key\":\":bits\",\"value\":{\"current\":10}}]");
        run(HTTP + "-w " + params + "\n");
        assertEquals(false, device("ISP", "isEnable"));
        assertEquals(10, device("OPT", ":bits"));

        set("OPT", ":bits", 12);
        // -r rewrites the file with the device's values; a key the device does not know reads "Error".
        Files.writeString(params, "[{\"category\":\"OPT\",\"key\":\":bits\"},{\"category\":\"OPT\",\"key\":\"nothing\"}]");
        run(HTTP + "-r " + params + "\n");
        JSONArray read = JSONUtil.parseArray(Files.readString(params));
        assertEquals(12, read.getJSONObject(0).getByPath("value.current"));
        assertEquals("Error", read.getJSONObject(1).getByPath("value.current"));
    }

    @Test
    void readAndWriteErrorsKeepTheSessionGoing() throws Exception {
        Path bad = file("bad.json", "not json");
        Path params = file("params.json", "[{\"category\":\"OPT\",\"key\":\":bits\"}]");
        // A file that does not parse and a read without a connection are reported; the file stays
        // as it was and the next command still runs.
        String out = run(HTTP + "-w " + bad + "\n-s HTTP 127.0.0.1 1\n-r " + params + "\n-h\n");
        // The file must be unchanged byte for byte, and the help printed by the last -h shows the
        // loop survived both errors.
        assertEquals("[{\"category\":\"OPT\",\"key\":\":bits\"}]", Files.readString(params));
        assertTrue(out.contains("#####Help Information:#####"), out);
    }

    @Test
    void sendsImagesAsInput() throws Exception {
        // Two 64x48 images at one byte per pixel, filled with 7 and 9 so their contents can be
        // told apart.
        byte[] a = new byte[64 * 48];
        byte[] b = new byte[64 * 48];
        Arrays.fill(a, (byte) 7);
        Arrays.fill(b, (byte) 9);
        Files.write(dir.resolve("a.raw"), a);
        Files.write(dir.resolve("b.raw"), b);
        run(HTTP + "-l 64 48 f 3 0 " + dir.resolve("a.raw") + " " + dir.resolve("b.raw") + "\n");
        // The device stores the bayer pattern as an index. The 3 given on the command line is
        // position 3 of RGGB, GRBG, GBRG, BGGR, which is BGGR.
        assertEquals("BGGR", Arrays.asList("RGGB", "GRBG", "GBRG", "BGGR").get((Integer) device("IPT", ":bayerPattern")));
        JSONArray images = (JSONArray) device("IPT", "images");
        // Each entry of images is a data URI whose part after the comma is the file in base64.
        // Entry 1 must equal b, so the order follows the command line.
        assertArrayEquals(b, Base64.getDecoder().decode(images.getStr(1).split(",")[1]));
        assertTrue(run(HTTP + "-l 64 48 f 0 0 " + dir.resolve("missing.raw") + "\n").contains("Error: Null Request"));
    }

    @Test
    void sendsTheFirstTwoFramesOfAVideo() throws Exception {
        // Three 64x48 frames at two bytes per pixel, 6144 bytes each. Every byte holds its frame
        // number, so frame 1 is all ones.
        byte[] video = new byte[64 * 48 * 2 * 3];
        for (int i = 0; i < video.length; i++) {
            video[i] = (byte) (i / (64 * 48 * 2));
        }
        Files.write(dir.resolve("v.raw"), video);
        run(HTTP + "-l 64 48 t 0 4 " + dir.resolve("v.raw") + "\n");
        JSONArray images = (JSONArray) device("IPT", "images");
        // The file holds three frames, but only two images must arrive.
        assertEquals(2, images.size());
        // Each frame is also kept as rawPics/<n>.raw in the working directory.
        byte[] second = Arrays.copyOfRange(video, 64 * 48 * 2, 64 * 48 * 4);
        assertArrayEquals(second, Base64.getDecoder().decode(images.getStr(1).split(",")[1]));
        // rawPics is resolved against the working directory of the test run, not the temp
        // directory.
        assertArrayEquals(second, Files.readAllBytes(new File("rawPics/1.raw").toPath()));
    }

    @Test
    void capturesYuvAndRawFrames() throws Exception {
        set("OPT", ":width", 1920);
        set("OPT", ":height", 1080);
        set("OPT", "type", 0);
        set("OPT", ":format", 3); // YUV444 Planer
        String out = run(HTTP + "-c YUV " + dir + " 2\n");
        // Files are found by a name prefix carrying kind, size, bit depth and format, and two
        // captures must give two files.
        File[] yuv = dir.toFile().listFiles((d, n) -> n.startsWith("YUV_1920x1080_8bits_444p_linear_") && n.endsWith(".yuv"));
        assertEquals(2, yuv.length, out);
        // Planar 4:4:4 at 8 bits is three full planes: 1920*1080*3 = 6220800 bytes.
        assertEquals(1920 * 1080 * 3, yuv[0].length());
        // Either file may come first, since listFiles guarantees no order.
        assertTrue(out.contains("Saving to: " + yuv[0]) || out.contains("Saving to: " + yuv[1]), out);

        set("OPT", "type", 1); // the Raw path
        set("OPT", ":format", 5); // Raw 8bit
        run(HTTP + "-c RAW " + dir + " 1\n");
        File[] raw = dir.toFile().listFiles((d, n) -> n.startsWith("RAW_1920x1080_8bits_BGGR_linear_"));
        assertEquals(1, raw.length);
        // Raw at 8 bits is one byte per pixel: 1920*1080 = 2073600 bytes.
        assertEquals(1920 * 1080, raw[0].length());
        set("OPT", "type", 0);
    }

    @Test
    void startsAndStopsTheStream() throws Exception {
        run(HTTP + "-start 20 1280 720 linear HTTP\n");
        // Framerate is compared as a double because it may come back as an integer or a decimal.
        assertEquals(true, device("IPT", "isStream"));
        assertEquals(1280, device("OPT", ":width"));
        assertEquals(20.0, ((Number) device("IPT", "framerate")).doubleValue());
        run(HTTP + "-stop 20 1280 720 wdr HTTP\n");
        assertEquals(false, device("IPT", "isStream"));
        // After -stop with wdr, streaming ends and SS/mode reads 1.
        assertEquals(1, device("SS", "mode"));
    }

    @Test
    void theNextLineRunsPromptlyAfterAnUnknownOne() {
        // An empty line, a leading space and a mistyped command are each unsupported.
        String out = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> run("\n -h\nbogus\n-h\n"));
        // split with limit -1 keeps trailing empty parts, so the part count minus one equals the
        // number of occurrences: three, one per bad line.
        assertEquals(3, out.split("Unsupported Command", -1).length - 1, out);
        assertTrue(out.lastIndexOf("Unsupported Command") < out.indexOf("#####Help Information:#####"), out);
    }
}
