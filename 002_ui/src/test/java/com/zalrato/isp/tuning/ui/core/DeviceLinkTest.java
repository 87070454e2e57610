/*
 * Runs the device link end to end through the real workbench. Each test picks a transport with
 * DeviceStandIn.use and drives ServerConfigDialog and the Detail editor with synthetic events and
 * reflection. It then checks the status line item, the parameter model, the editor's text field
 * and the trace console. Device values are read and written directly with sync requests on
 * category EE_2 key strength, apart from the editor. The tests share the static module, the
 * linkTest project, the DialogSettingManager settings and the current ClientHolder client, so each
 * one sets the transport and options it needs before acting. Every wait polls for up to 10
 * seconds.
 */
package com.zalrato.isp.tuning.ui.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.json.JSONUtil;

import com.zalrato.isp.tuning.core.bean.ModuleBean;
import com.zalrato.isp.tuning.core.bean.ParamBean;
import com.zalrato.isp.tuning.core.bean.ServerConfigBean;
import com.zalrato.isp.tuning.core.manager.EventManager;
import com.zalrato.isp.tuning.core.model.ModuleDataCenter;
import com.zalrato.isp.tuning.core.transfer.ClientHolder;
import com.zalrato.isp.tuning.ui.view.dialog.ServerConfigDialog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The link to the device (stubs/device): Server Config dialog and status line, Read Page /
 * Write Page and auto-read / auto-write in the Detail editor, over HTTP, TCP and UART.
 */
public class DeviceLinkTest {
    /**
     * The order matters: the read test derives its value from the index, giving 11 for HTTP, 12
     * for TCP and 13 for UART.
     */
    private static final String[] TYPES = { "HTTP", "TCP", "UART" };
    /**
     * The module that editor() last put in the Detail editor; null before the first call.
     */
    private static ModuleBean module;

    /** A device just switched on. */
    @BeforeAll
    public static void freshDevice() throws Exception {
        DeviceStandIn.restart("HTTP");
    }

    @Test
    public void connectionTestAndStatusOverEachTransport() throws Exception {
        for (String type : TYPES) {
            DeviceStandIn.use(type);
            // UART twice: the second OK opens the port that the first client held.
            for (int i = 0; i < ("UART".equals(type) ? 2 : 1); i++) {
                ServerConfigDialog dialog = openDialog();
                // UART skips the connection test and is checked only through the status line.
                if (!"UART".equals(type)) {
                    press(field(dialog, "testConnectionButton"));
                    assertSame(ImageRegistry.getImage(ImageRegistry.CHECK_STATUS_PASS),
                            ((Table) field(dialog, "serverTable")).getItem(0).getImage(2), type);
                }
                ok(dialog);
                String address = "UART".equals(type) ? "uart://" + DeviceStandIn.UART + ":"
                        : type.toLowerCase() + "://127.0.0.1:" + ("TCP".equals(type) ? DeviceStandIn.TCP_PORT : DeviceStandIn.HTTP_PORT);
                assertStatus(true, address);
            }
        }
    }

    /** A TCP client replaced by a connection test with another configuration closes its connection. */
    @Test
    public void replacedTcpClientClosesItsConnection() throws Exception {
        // Port 0 takes any free port on the loopback address; the test thread then acts as the
        // device.
        try (ServerSocket device = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            DeviceStandIn.use("TCP");
            DialogSettingManager.getInstance().setHttpList(new String[] { "127.0.0.1:" + device.getLocalPort() });
            // Rebuilds the client from the settings just set.
            DialogSettingManager.getInstance().setClientHolder();
            // Runs on a worker thread, since the sync request blocks until the reply written
            // below.
            Thread worker = new Thread(() -> ClientHolder.getInstance().sendSyncRequest("[]"));
            worker.start();
            try (Socket control = device.accept()) {
                DataInputStream in = new DataInputStream(control.getInputStream());
                // Takes a request framed as a 4-byte length followed by that many bytes.
                in.readFully(new byte[in.readInt()]);
                DataOutputStream out = new DataOutputStream(control.getOutputStream());
                // Answers with the same framing: length 2, then the two bytes of [].
                out.writeInt(2);
                out.writeBytes("[]");
                worker.join(10000);
                ServerConfigBean http = new ServerConfigBean();
                http.setHttpHost(DeviceStandIn.HOST);
                http.setHttpPort("" + DeviceStandIn.HTTP_PORT);
                // A connection test with a different configuration, the HTTP server, replaces the
                // TCP client.
                assertTrue(ClientHolder.getInstance().testConnection(http));
                // The timeout makes the read throw instead of hanging if the socket stays open; -1
                // means the client closed it.
                control.setSoTimeout(5000);
                assertEquals(-1, in.read());
            }
        }
    }

    @Test
    public void serverDownFailsTheTestAndTurnsTheStatusRed() throws Exception {
        DeviceStandIn.use("TCP");
        // The test expects nothing to listen on this port.
        DialogSettingManager.getInstance().setHttpList(new String[] { "127.0.0.1:18099" });
        ServerConfigDialog dialog = openDialog();
        press(field(dialog, "testConnectionButton"));
        assertSame(ImageRegistry.getImage(ImageRegistry.CHECK_STATUS_FAIL),
                ((Table) field(dialog, "serverTable")).getItem(0).getImage(2));
        ok(dialog);
        assertStatus(false, "tcp://127.0.0.1:18099");

        DeviceStandIn.use("UART");
        // The suffix makes a UART name that matches no port.
        DialogSettingManager.getInstance().setUartName(DeviceStandIn.UART + ".missing");
        ok(openDialog());
        assertStatus(false, "uart://" + DeviceStandIn.UART + ".missing:");
        // A request that finds no server turns a green status red, from Read Page's job and from
        // a worker thread's sync request.
        DeviceStandIn.use("HTTP");
        DialogSettingManager.getInstance().setHttpList(new String[] { "127.0.0.1:18099" });
        DialogSettingManager.getInstance().setClientHolder();
        // The status is forced green first, so a red status can only come from the request that
        // follows.
        UIPlugin.getInstance().updateServerStatus(ClientHolder.getInstance().getURI(), true);
        press(button("Read Page"));
        waitFor(() -> statusImageIs(ImageRegistry.SERVER_STATUS_FAIL));
        UIPlugin.getInstance().updateServerStatus(ClientHolder.getInstance().getURI(), true);
        Thread worker = new Thread(() -> ClientHolder.getInstance().sendSyncRequest("[]"));
        worker.start();
        // Waits for both the worker's end and the red status, so the check below sees the worker's
        // result.
        waitFor(() -> !worker.isAlive() && statusImageIs(ImageRegistry.SERVER_STATUS_FAIL));
        assertStatus(false, "http://127.0.0.1:18099");
    }

    @Test
    public void readPageShowsTheDevicesValuesOverEachTransport() throws Exception {
        for (int i = 0; i < TYPES.length; i++) {
            DeviceStandIn.use(TYPES[i]);
            // A different value per transport, so a stale reply from an earlier pass cannot
            // satisfy the waits.
            int value = 11 + i;
            deviceWrite(value);
            press(button("Read Page"));
            // Waits first for the model value, then for the text the editor shows.
            waitFor(() -> Integer.valueOf(value).equals(strength().getValue().getCurrentValue()));
            waitFor(() -> String.valueOf(value).equals(strengthText().getText()));
        }
    }

    @Test
    public void writePageChangesTheDevicesStoreOverEachTransport() throws Exception {
        // With auto-write off, the edit alone must leave the device unchanged, as the next
        // assertion checks.
        DialogSettingManager.getInstance().setIsAutoWrite(false);
        for (int i = 0; i < TYPES.length; i++) {
            DeviceStandIn.use(TYPES[i]);
            int value = 21 + i;
            int before = deviceRead();
            edit(value);
            assertEquals(before, deviceRead(), "written before Write Page");
            press(button("Write Page"));
            waitFor(() -> deviceRead() == value);
        }
    }

    @Test
    public void autoReadOnModuleChangeAndAutoWriteOnEdit() throws Exception {
        DeviceStandIn.use("TCP");
        DialogSettingManager.getInstance().setIsAutoRead(true);
        DialogSettingManager.getInstance().setIsAutoWrite(true);
        // Opens the editor first; with auto-read on, editor() waits for that read, so the read
        // cannot overwrite the value written next.
        editor();
        deviceWrite(31);
        // The module change event is what triggers the auto-read.
        EventManager.getInstance().notifyEvent("EVENT_MODULE_CHANGED", module);
        waitFor(() -> "31".equals(strengthText().getText()));
        // With auto-write on, committing the edit writes the value to the device.
        edit(32);
        waitFor(() -> deviceRead() == 32);
        // Turned back off for the tests that follow.
        DialogSettingManager.getInstance().setIsAutoWrite(false);
    }

    @Test
    public void unknownKeyAndTimeoutAreReported() throws Exception {
        DeviceStandIn.use("HTTP");
        editor();
        ParamBean param = strength();
        // The module's private key map, cleared after each key change so it holds nothing built
        // under the other key.
        Field keys = ModuleBean.class.getDeclaredField("paramBeanMap");
        keys.setAccessible(true);
        param.setKey("noSuchKey");
        keys.set(module, null);
        try {
            press(button("Read Page"));
            // The device's reply for an unknown key is logged to the trace console.
            waitFor(() -> console().contains("ReadModuleData Failed: {noSuchKey : unknown key}"));
        } finally {
            // Restores the real key so later tests still find strength.
            param.setKey("strength");
            keys.set(module, null);
        }
        // A TCP peer that takes the connection and never answers.
        try (ServerSocket silent = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
            DeviceStandIn.use("TCP");
            DialogSettingManager.getInstance().setHttpList(new String[] { "127.0.0.1:" + silent.getLocalPort() });
            DialogSettingManager.getInstance().setClientHolder();
            press(button("Read Page"));
            waitFor(() -> console().contains("ReadModuleData Failed: Timeout"));
        }
    }

    /**
     * Requests that overlap each get their own reply: an async read (as Export or the AWB tool sends)
     * has its answer, and before its listener runs on the UI thread another request is answered
     * there (as Preview's OK sends while an export is under way). The same for two last-change jobs
     * of different families (a parameter write and a read) answered before either listener runs.
     */
    @Test
    public void overlappingRequestsEachGetTheirOwnReply() throws Exception {
        DeviceStandIn.use("HTTP");
        String tile = "[{\"category\":\"TILE\",\"key\":\"joint\"}]";
        String ae = "{\"category\":\"AE\",\"key\":\"statistics\"}";
        // Held in an array so the listener sees the new latch when it is replaced below.
        CountDownLatch[] answered = { new CountDownLatch(1) };
        IJobChangeListener ended = new JobChangeAdapter() {
            @Override
            public void done(IJobChangeEvent event) {
                // Counts finished jobs named exactly Request or Send Request.
                if (event.getJob().getName().matches("(Send )?Request")) {
                    answered[0].countDown();
                }
            }
        };
        // Slots 0 and 2 take tile replies; slots 1 and 3 take statistics replies.
        String[] replies = new String[4];
        Job.getJobManager().addJobChangeListener(ended);
        try {
            ClientHolder.getInstance().sendAsyncRequest(tile, into(replies, 0));
            // the job's listener waits for this thread's event loop, which runs only after the second request
            assertTrue(answered[0].await(10, TimeUnit.SECONDS));
            // Sent on the UI thread before the event loop has run the first listener.
            replies[1] = ClientHolder.getInstance().sendSyncRequest(ae);
            // waitFor spins the event loop, which lets the first listener store its reply.
            waitFor(() -> replies[0] != null);
            // One count for each of the two last-change jobs.
            answered[0] = new CountDownLatch(2);
            ClientHolder.getInstance().sendAsyncLastChangeWriteRequest(tile, ClientHolder.SET_CONFIG_REQUEST_FAMILY, into(replies, 2));
            ClientHolder.getInstance().sendAsyncLastChangeWriteRequest(ae, ClientHolder.GET_CONFIG_REQUEST_FAMILY, into(replies, 3));
            assertTrue(answered[0].await(10, TimeUnit.SECONDS));
        } finally {
            Job.getJobManager().removeJobChangeListener(ended);
        }
        waitFor(() -> replies[2] != null && replies[3] != null);
        // i takes 0 and 2: each even slot must hold the tile array with key joint, and the slot
        // after it the object with key statistics.
        for (int i = 0; i < 4; i += 2) {
            assertEquals("joint", JSONUtil.parseArray(replies[i]).getJSONObject(0).getStr("key"), replies[i]);
            assertEquals("statistics", JSONUtil.parseObj(replies[i + 1]).getStr("key"), replies[i + 1]);
        }
    }

    /** Keeps the reply, or the failure message, in replies[i]. */
    private static ClientHolder.ResponseListener into(String[] replies, int i) {
        return new ClientHolder.ResponseListener() {
            @Override
            public void success(String response) {
                replies[i] = response;
            }

            @Override
            public void failed(String message) {
                replies[i] = message;
            }
        };
    }

    @Test
    public void serverSettingsSurviveASaveAndRestore() throws Exception {
        DeviceStandIn.use("HTTP");
        ServerConfigDialog dialog = openDialog();
        Combo types = (Combo) field(dialog, "serverTypeCombo");
        // Index 2 is the type the status check below proves to be UART. select alone fires no
        // event, so the listeners are notified by hand.
        types.select(2);
        types.notifyListeners(SWT.Selection, new Event());
        Combo baud = (Combo) field(dialog, "baudCombo");
        baud.select(baud.indexOf("9600"));
        ok(dialog);
        assertStatus(true, "uart://" + DeviceStandIn.UART + ":");
        String capturePath = DialogSettingManager.getInstance().getCaptureSavePath();
        // Saved, then the in-memory value is put back, so the later /tmp/captures check can only
        // pass through the saved settings.
        DialogSettingManager.getInstance().setCaptureSavePath("/tmp/captures");
        DialogSettingManager.getInstance().saveCaptureConfig();
        DialogSettingManager.getInstance().setCaptureSavePath(capturePath);

        // What AbstractUIPlugin.stop saves, read back as the next start reads it.
        File file = File.createTempFile("dialog_settings", ".xml");
        ((DialogSettings) UIPlugin.getInstance().getDialogSettings()).save(file.getPath());
        DialogSettings saved = new DialogSettings("Workbench");
        saved.load(file.getPath());
        assertEquals("9600", saved.getSection("com.zalrato.isp.tuning.ui").get("ServerConfigDialog.UART.BAUDRATE"));

        Field singleton = DialogSettingManager.class.getDeclaredField("dialogSettingManager");
        singleton.setAccessible(true);
        Object old = singleton.get(null);
        // With the singleton cleared, getInstance builds a new manager from the stored settings.
        singleton.set(null, null);
        try {
            DialogSettingManager restored = DialogSettingManager.getInstance();
            assertEquals("UART", restored.getServerType());
            assertEquals(DeviceStandIn.UART, restored.getUartName());
            assertEquals(9600, restored.getBaudRate());
            // The client now held must also have the restored baud rate.
            assertEquals(9600, field(ClientHolder.getInstance().getClient(), "baudRate"));
            assertEquals("/tmp/captures", restored.getCaptureSavePath());
        } finally {
            // Puts the old manager back for the tests that follow.
            singleton.set(null, old);
        }
    }

    // ---- helpers --------------------------------------------------------------------------------

    private static ServerConfigDialog openDialog() {
        ServerConfigDialog dialog = new ServerConfigDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
        // open then returns at once, so the test can drive the dialog.
        dialog.setBlockOnOpen(false);
        dialog.open();
        return dialog;
    }

    private static void assertStatus(boolean green, String address) {
        StatusContributionItem item = (StatusContributionItem) ((WorkbenchWindow) PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow()).getStatusLineManager().find("ISP status");
        String image = green ? ImageRegistry.SERVER_STATUS_PASS : ImageRegistry.SERVER_STATUS_FAIL;
        long end = System.currentTimeMillis() + 10000;
        // Polls until the text and image both match or 10 seconds pass, then asserts, so a failure
        // reports what was shown.
        while (!(address.equals(item.getText()) && statusImageIs(image)) && System.currentTimeMillis() < end) {
            UiTestUtil.spin(50);
        }
        assertEquals(address, item.getText());
        assertTrue(statusImageIs(image));
    }

    private static boolean statusImageIs(String key) {
        StatusContributionItem item = (StatusContributionItem) ((WorkbenchWindow) PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow()).getStatusLineManager().find("ISP status");
        try {
            // Compared by identity with the registry's image for that key.
            return ((Label) field(item, "statusImageLabel")).getImage() == ImageRegistry.getImage(key);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Shows Edge Enhancement of the ISP project linkTest (made once) in the Detail editor, unless
     * it is the module shown: with the Features view open from earlier work, closing a dialog may
     * have opened another module.
     */
    private static void editor() throws Exception {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("linkTest");
        // The project is made once per workspace, with only the ISP nature id.
        if (!project.exists()) {
            project.create(null);
            project.open(null);
            IProjectDescription description = project.getDescription();
            description.setNatureIds(new String[] { "com.zalrato.isp.tuning.ui.nature" });
            project.setDescription(description, null);
        }
        UIPlugin.getInstance().changeCurrentProject(project, "ISP8000_V2201");
        ModuleBean shown = ModuleDataCenter.getInstance().getModuleBeanByName("Edge Enhancement");
        // With auto-read on, opening the module reads it from the device: that reply lands before
        // the test goes on, so it cannot overwrite what the test writes or reads next.
        DialogSettingManager settings = DialogSettingManager.getInstance();
        // Starts true when auto-read or the connection is off, since then no read will come.
        boolean[] read = { !(settings.getIsAutoRead() && settings.getIsConnected()) };
        // Set when the refresh event arrives.
        IPropertyChangeListener refreshed = e -> read[0] |= "EVENT_REFRESH_UI".equals(e.getProperty());
        EventManager.getInstance().addPropertyChangeListener(refreshed);
        try {
            if (module != shown || ModuleDataCenter.getInstance().getCurrentModuleBean() != module) {
                module = shown;
                ModuleDataCenter.getInstance().changeCurrentModule(module);
                UIPlugin.getInstance().showDetailEditor();
                EventManager.getInstance().notifyEvent("EVENT_MODULE_CHANGED", module);
            } else {
                // The module is already shown, so no read is waited for.
                read[0] = true;
            }
            waitFor(() -> {
                org.eclipse.ui.IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
                // Ready when the read is in, the active editor's title is the module name and the
                // strength field exists.
                return read[0] && editor != null && module.getModuleName().equals(editor.getTitle()) && strengthText() != null;
            });
        } finally {
            EventManager.getInstance().removePropertyChangeListener(refreshed);
        }
    }

    private static ParamBean strength() {
        return module.findParamBeanByKey("strength");
    }

    private static Text strengthText() {
        // The strength field is found by its tooltip.
        return find(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), Text.class,
                t -> "Value Range: [0, 255]".equals(t.getToolTipText()));
    }

    private static Button button(String text) throws Exception {
        // Opens the editor first so its buttons exist.
        editor();
        return find(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), Button.class, b -> text.equals(b.getText()));
    }

    /** Types a value into the strength field and commits it as Enter does. */
    private static void edit(int value) throws Exception {
        editor();
        Text text = strengthText();
        text.setText(String.valueOf(value));
        // A Deactivate event commits the text; the assertion checks that the model took the value.
        text.notifyListeners(SWT.Deactivate, new Event());
        assertEquals(value, strength().getValue().getCurrentValue());
    }

    private static void deviceWrite(int value) {
        String reply = ClientHolder.getInstance().sendSyncRequest(
                "[{\"category\":\"EE_2\",\"key\":\"strength\",\"value\":{\"current\":" + value + "}}]");
        // A reply entry without a message means the write was accepted.
        assertNull(JSONUtil.parseArray(reply).getJSONObject(0).get("message"), reply);
    }

    private static int deviceRead() {
        String reply = ClientHolder.getInstance().sendSyncRequest("[{\"category\":\"EE_2\",\"key\":\"strength\"}]");
        return JSONUtil.parseArray(reply).getJSONObject(0).getJSONObject("value").getInt("current");
    }

    private static String console() {
        for (var console : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
            // Returns the trace console's text, read through its document.
            if ("ISP Tuning trace".equals(console.getName())) {
                // Through reflection: the plug-in does not import org.eclipse.jface.text.
                try {
                    Object document = MessageConsole.class.getMethod("getDocument").invoke(console);
                    return (String) document.getClass().getMethod("get").invoke(document);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // Empty when the console does not exist yet, so contains is false and waitFor keeps
        // polling.
        return "";
    }

    /**
     * Sends a synthetic Selection event, which runs the listeners at once on this thread.
     */
    private static void press(Object button) {
        ((Control) button).notifyListeners(SWT.Selection, new Event());
    }

    private static void ok(ServerConfigDialog dialog) {
        press(find(dialog.getShell(), Button.class, b -> IDialogConstants.OK_LABEL.equals(b.getText())));
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Fails after 10 seconds; each pass calls UiTestUtil.spin(50) between checks.
            assertTrue(System.currentTimeMillis() < end, "timed out");
            UiTestUtil.spin(50);
        }
    }

    private static <T extends Control> T find(Composite root, Class<T> type, Predicate<T> test) {
        // Returns the first non-disposed control of that type that passes the test, in the order
        // UiTestUtil.all gives; null if none does.
        return UiTestUtil.all(root, type).stream().filter(c -> !c.isDisposed() && test.test(c)).findFirst().orElse(null);
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the owner's own class, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
