/*
 * Implements a JFace title-area dialog where the user picks a connection type, keeps a list of
 * host:port entries for HTTP or TCP or enters a serial port name and baud rate, tests a connection
 * and persists the result. The constructor loads images and the DialogSettingManager singleton.
 * createDialogArea builds every widget before restoreWidgetValues fills them from saved settings,
 * and createContents then validates again once the OK button exists. currentIndex records the
 * table row marked as chosen and is shared by selection handling, validation and saving. On OK,
 * settings are saved, the chosen connection is tested and its status is passed to UIPlugin before
 * the dialog closes.
 */
package com.zalrato.isp.tuning.ui.view.dialog;

import com.zalrato.isp.tuning.core.bean.ServerConfigBean;
import com.zalrato.isp.tuning.core.bean.ServerConfigBean.ServerType;
import com.zalrato.isp.tuning.core.transfer.ClientHolder;
import com.zalrato.isp.tuning.ui.core.DialogSettingManager;
import com.zalrato.isp.tuning.ui.core.ImageRegistry;
import com.zalrato.isp.tuning.ui.core.UIPlugin;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.progress.UIJob;

public class ServerConfigDialog extends TitleAreaDialog
{
    private Combo serverTypeCombo;
    private Composite stackContentComposite;
    private Composite serverHttpComposite;
    private Composite serverUartComposite;
    private Text serverHostText;
    private Text serverPortText;
    private Table serverTable;
    private Button addButton;
    private Button deleteButton;
    private Button testConnectionButton;
    private Text serverUartText;
    /**
     * Index of the row that carries the select image, or -1 when none is marked; validate needs it
     * to be at least 0 for HTTP and TCP, and saveWidgetValues stores it as the HTTP index.
     */
    private int currentIndex;
    private Image selectImage;
    private Image passImage;
    private Image failureImage;
    private DialogSettingManager dialogSettingManager;
    /**
     * Result of the most recent testConnection run; okPressed reads it right after calling
     * testConnection.
     */
    private boolean connected = false;
    private Combo baudCombo;
    /**
     * The baud combo is filled from this array in the same order, so a combo selection index
     * doubles as an index into it in testConnection and saveWidgetValues.
     */
    private String[] baudRateOPtions = { "0", "50", "75", "110", "150", "200", "300", "600", "1200", "1800", "2400",
        "4800", "9600", "19200", "38400", "57600", "115200", "230400", "460800", "576000", "921600"
    };

    public ServerConfigDialog(Shell parentShell)
    {
        super(parentShell);

        // RESIZE lets the user resize the dialog; the table's resize listener then recomputes the
        // column widths.
        setShellStyle(getShellStyle() | SWT.RESIZE);

        selectImage = ImageRegistry.getImage(ImageRegistry.TABLE_ITEM_SELECT);
        passImage = ImageRegistry.getImage(ImageRegistry.CHECK_STATUS_PASS);
        failureImage = ImageRegistry.getImage(ImageRegistry.CHECK_STATUS_FAIL);

        currentIndex = -1;
        dialogSettingManager = DialogSettingManager.getInstance();
    }

    @Override
    protected void configureShell(Shell shell)
    {
        super.configureShell(shell);

        shell.setText("Server Configuration");
    }

    @Override
    protected Control createContents(Composite parent)
    {
        Control ret = super.createContents(parent);

        // super.createContents builds the button bar, so the OK button exists only after it; the
        // earlier call made from restoreWidgetValues could set the message but found no button to
        // enable.
        updateWidgetEnablements();

        return ret;
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        setTitle("Server Configuration");

        // create top level composite for dialog area
        Composite workArea = new Composite(parent, 16);
        // set layout for top level composite
        workArea.setLayout(new GridLayout(1, false));
        workArea.setLayoutData(new GridData(GridData.FILL_BOTH));

        // The widgets must exist before restoreWidgetValues writes saved values into them.
        createSubviews(workArea);
        restoreWidgetValues();

        return workArea;
    }

    private void createSubviews(Composite parent)
    {
        // Replaces the one-column layout set by createDialogArea, putting the type label and combo
        // side by side.
        GridLayout topLayout = new GridLayout(2, false);
        parent.setLayout(topLayout);

        Label connectTypeLabel = new Label(parent, SWT.NONE);
        connectTypeLabel.setText("Connection Type ");

        serverTypeCombo = new Combo(parent, SWT.READ_ONLY);
        serverTypeCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Item order is relied on elsewhere: index 0 is HTTP, 1 is TCP and 2 is UART in
        // handleServerTypeChanged, testConnection and validate.
        serverTypeCombo.setItems(new String[] { "HTTP", "TCP", "UART" });
        serverTypeCombo.select(0);
        serverTypeCombo.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Swaps the visible panel first, then rechecks Add, because the duplicate check
                // compares the connection type too, then rechecks OK.
                handleServerTypeChanged();

                updateServerActionEnablements();
                updateWidgetEnablements();
            }
        });

        stackContentComposite = new Composite(parent, SWT.NONE);
        GridData stackGridData = new GridData(GridData.FILL_BOTH);
        stackGridData.horizontalSpan = 3;
        stackContentComposite.setLayoutData(stackGridData);
        stackContentComposite.setLayout(new StackLayout());

        // Both panels are built up front and the StackLayout shows only its topControl; HTTP and
        // TCP share the same panel.
        createHttpContent();
        createUartContent();

        ((StackLayout)stackContentComposite.getLayout()).topControl = serverHttpComposite;
    }

    private void handleServerTypeChanged()
    {
        if (serverTypeCombo.getSelectionIndex() == 2)
        {
            ((StackLayout)stackContentComposite.getLayout()).topControl = serverUartComposite;
        }
        else
        {
            ((StackLayout)stackContentComposite.getLayout()).topControl = serverHttpComposite;
        }

        // A StackLayout shows a new topControl only after layout() runs.
        stackContentComposite.layout();
    }

    private void createHttpContent()
    {
        // create composite for HTTP/TCP content
        serverHttpComposite = new Composite(stackContentComposite, SWT.NONE);
        GridLayout topLayout = new GridLayout(1, false);
        topLayout.marginWidth = 0;
        serverHttpComposite.setLayout(topLayout);

        // create composite for host and port
        Composite hostComposite = new Composite(serverHttpComposite, SWT.NONE);
        hostComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        GridLayout hostLayout = new GridLayout(4, false);
        hostLayout.marginWidth = 0;
        hostComposite.setLayout(hostLayout);

        Label hostLabel = new Label(hostComposite, SWT.NONE);
        hostLabel.setText("Host(name or IP) ");

        serverHostText = new Text(hostComposite, SWT.BORDER);
        serverHostText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // setMessage only shows hint text in an empty field; it is not a value, so an empty field
        // still keeps Add disabled.
        serverHostText.setMessage("192.168.0.1");

        serverHostText.addModifyListener(new ModifyListener()
        {
            @Override
            public void modifyText(ModifyEvent e)
            {
                updateServerActionEnablements();
            }
        });

        Label portLabel = new Label(hostComposite, SWT.NONE);
        portLabel.setText("Port ");

        serverPortText = new Text(hostComposite, SWT.BORDER);
        serverPortText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        serverPortText.setMessage("8080");

        // Works out the text the edit would produce and vetoes the edit unless it parses as an
        // unsigned int. Example: with "80" and "8" typed at the end, start is 2, so the result is
        // "808" and it is kept; typing "-" fails the parse and is blocked.
        serverPortText.addVerifyListener(new VerifyListener()
        {
            @Override
            public void verifyText(VerifyEvent e)
            {
                String text = null;
                String tmp = null;

                text = ((Text)e.widget).getText();

                try
                {
                    // A caret at the end of the text makes start equal to the length, which falls
                    // to the append branch and gives the same result.
                    if (e.start < text.length() && e.end <= text.length())
                    {
                        tmp = text.substring(0, e.start) + e.text + text.substring(e.end);
                    }
                    else
                    {
                        tmp = text + e.text;
                    }

                    // An empty result is allowed so the field can be cleared; parseUnsignedInt
                    // would reject "".
                    if (tmp.compareTo("") != 0)
                    {
                        // Only verify value
                        Integer.parseUnsignedInt(tmp);
                    }

                    e.doit = true;
                    // Runs before the text changes, so this call sees the old port; the modify
                    // listener below repeats the check on the new value.
                    updateServerActionEnablements();
                }
                catch (NumberFormatException numberFormatException)
                {
                    e.doit = false;
                }
            }
        });

        serverPortText.addModifyListener(new ModifyListener()
        {
            @Override
            public void modifyText(ModifyEvent e)
            {
                updateServerActionEnablements();
            }
        });

        // host list
        Composite tableComposite = new Composite(serverHttpComposite, SWT.NONE);
        tableComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout listLayout = new GridLayout(2, false);
        listLayout.marginWidth = 0;
        tableComposite.setLayout(listLayout);

        serverTable = new Table(tableComposite,
            SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
        serverTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        serverTable.setHeaderVisible(false);
        serverTable.setLinesVisible(false);

        new TableColumn(serverTable, SWT.NONE).setText("address");
        new TableColumn(serverTable, SWT.NONE).setText("connection type");
        new TableColumn(serverTable, SWT.NONE).setText("status");

        serverTable.addControlListener(new ControlAdapter()
        {
            @Override
            public void controlResized(ControlEvent e)
            {
                // Splits the usable width into one fifth each for status and type, with the rest
                // for the address. Example: 483 pixels gives 96, 96 and 291 (483/5 rounds down).
                Rectangle area = serverTable.getClientArea();
                /* Compute the preferred height of the table */
                int widgetHeight = serverTable.computeSize(-1, -1).y;
                ScrollBar vBar = serverTable.getVerticalBar();

                int width = area.width - serverTable.computeTrim(0, 0, 0, 0).width;

                // A preferred height above the visible height means the vertical scroll bar is
                // showing, so its width is taken out.
                if (widgetHeight > area.height)
                {
                    /*
                     * If the widget height is greater than the height of the viewing area, it has a
                     * vertical scroll bar.
                     */
                    int vBarWidth = vBar.getSize().x;
                    width -= vBarWidth;
                }

                int statusColumnWidth = width / 5;

                serverTable.getColumn(2).setWidth(statusColumnWidth);
                serverTable.getColumn(1).setWidth(statusColumnWidth);
                serverTable.getColumn(0).setWidth(width - 2 * statusColumnWidth);
            }
        });

        serverTable.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // With MULTI selection, getSelectionIndex returns the first selected row; "HTTP"
                // maps to index 0 and any other type to 1 (TCP).
                String type = serverTable.getItem(serverTable.getSelectionIndex()).getText(1);
                // Calling select() in code does not fire the combo's listener, so the panel is not
                // swapped here; the HTTP/TCP panel is already visible whenever the table can be
                // clicked.
                serverTypeCombo.select(type.equals("HTTP") ? 0 : 1);

                updateSelectedTableItem(-1);
                // Setting the host and port text fires their modify listeners, which recheck Add;
                // Add ends up disabled because the fields now match an existing row.
                updateHostPortText();

                updateWidgetEnablements();
            }
        });

        Composite buttonsComposite = new Composite(tableComposite, SWT.NONE);
        buttonsComposite.setLayoutData(new GridData(GridData.FILL_VERTICAL));
        buttonsComposite.setLayout(new GridLayout(1, false));

        addButton = new Button(buttonsComposite, SWT.PUSH);
        addButton.setText("Add");
        addButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        addButton.setEnabled(false);
        addButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                try
                {
                    // Parsing normalises the port, so "0080" is stored as "host:80", the same form
                    // hasSameHostAndPort compares against.
                    int portVal = Integer.parseUnsignedInt(serverPortText.getText());
                    String itemString = serverHostText.getText().trim() + ":" + String.valueOf(portVal);
                    String type = serverTypeCombo.getItem(serverTypeCombo.getSelectionIndex());

                    TableItem item = new TableItem(serverTable, SWT.NONE);
                    item.setText(0, itemString);
                    item.setText(1, type);

                    // update add, delete and test button states
                    updateServerActionEnablements();

                    // select last server
                    serverTable.deselectAll();
                    serverTable.select(serverTable.getItemCount() - 1);
                    updateSelectedTableItem(serverTable.getItemCount() - 1);
                }
                catch (NumberFormatException numberFormatException)
                {
                }

                updateWidgetEnablements();
            }
        });

        deleteButton = new Button(buttonsComposite, SWT.PUSH);
        deleteButton.setText("Delete");
        deleteButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        deleteButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Removes every selected row, not only the marked one.
                serverTable.remove(serverTable.getSelectionIndices());

                // update add, delete and test button states
                updateServerActionEnablements();

                // When rows remain, the last one is selected and marked.
                if (serverTable.getItemCount() > 0)
                {
                    // select last server
                    serverTable.select(serverTable.getItemCount() - 1);
                    updateSelectedTableItem(serverTable.getItemCount() - 1);
                }

                updateWidgetEnablements();
            }
        });

        testConnectionButton = new Button(buttonsComposite, SWT.PUSH);
        testConnectionButton.setText("Test");
        testConnectionButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        testConnectionButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                testConnection();
            }
        });

        // update add, delete and test button states
        updateServerActionEnablements();

        if (serverTable.getItemCount() > 0)
        {
            // select last server
            serverTable.select(serverTable.getItemCount() - 1);
            updateSelectedTableItem(serverTable.getItemCount() - 1);
        }
    }

    private boolean hasSameHostAndPort(String itemString, String host, String port, String itemType, String type)
    {
        String[] subStrs = itemString.split(":");
        host = host.trim();
        port = port.trim();

        if (subStrs.length == 2 && !host.isEmpty() && !port.isEmpty())
        {
            try
            {
                int portVal = Integer.parseUnsignedInt(port);

                if (host.equals(subStrs[0]) && String.valueOf(portVal).equals(subStrs[1]) && type.equals(itemType))
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            catch (NumberFormatException numberFormatException)
            {
                return false;
            }
        }

        return false;
    }

    /**
     * Delete and Test need only a non-empty table. Add also needs a non-blank host and port and no
     * row with the same host, port and type, so the same address may be listed once as HTTP and
     * once as TCP.
     */
    private void updateServerActionEnablements()
    {
        boolean enable = (serverTable.getItemCount() != 0);
        deleteButton.setEnabled(enable);
        testConnectionButton.setEnabled(enable);

        String hostText = serverHostText.getText().trim();
        String portText = serverPortText.getText().trim();

        if (hostText.isEmpty() || portText.isEmpty())
        {
            addButton.setEnabled(false);
            return;
        }

        for (int i = 0; i < serverTable.getItemCount(); i++)
        {
            TableItem item = serverTable.getItem(i);

            // The raw field text is passed in; hasSameHostAndPort trims it itself.
            if (hasSameHostAndPort(item.getText(0), serverHostText.getText(), serverPortText.getText(), item.getText(1),
                serverTypeCombo.getItem(serverTypeCombo.getSelectionIndex())))
            {
                addButton.setEnabled(false);
                return;
            }
        }

        addButton.setEnabled(true);
    }

    /**
     * A negative index means "use the current table selection". The chosen row gets the select
     * image in column 0, every other row loses it, and all column 1 images are cleared while
     * status images in column 2 stay. If no row is selected, nothing changes, including
     * currentIndex.
     */
    private void updateSelectedTableItem(int index)
    {
        int itemIndex = index;

        if (index < 0)
        {
            itemIndex = serverTable.getSelectionIndex();
        }

        if (itemIndex < 0)
        {
            return;
        }

        for (int i = 0; i < serverTable.getItemCount(); i++)
        {
            TableItem item = serverTable.getItem(i);

            if (i == itemIndex)
            {
                item.setImage(0, selectImage);
            }
            else
            {
                item.setImage(0, null);
            }

            item.setImage(1, null);
        }

        currentIndex = itemIndex;
    }

    /**
     * Copies the selected row back into the host and port fields; entries that do not split into
     * exactly two parts are skipped.
     */
    private void updateHostPortText()
    {
        int itemIndex = serverTable.getSelectionIndex();

        if (itemIndex < 0)
        {
            return;
        }

        TableItem item = serverTable.getItem(itemIndex);
        String itemString = item.getText(0);
        String[] subStrs = itemString.split(":");

        if (subStrs.length != 2)
        {
            return;
        }

        serverHostText.setText(subStrs[0]);
        serverPortText.setText(subStrs[1]);
    }

    /**
     * For HTTP and TCP, tests the row selected in the table rather than the text in the host and
     * port fields.
     */
    private void testConnection()
    {
        ServerConfigBean config = new ServerConfigBean();

        if (serverTypeCombo.getSelectionIndex() == 0 || serverTypeCombo.getSelectionIndex() == 1)
        {
            int itemIndex = serverTable.getSelectionIndex();

            if (itemIndex < 0)
            {
                return;
            }

            int imageColIndex = 2;

            TableItem item = serverTable.getItem(itemIndex);
            String httpAddr = item.getText(0);
            String[] subStrs = httpAddr.split(":");

            // The protocol comes from the row's own type column, not from the combo.
            config.setServerType(item.getText(1).equals("HTTP") ? ServerType.HTTP : ServerType.TCP);
            config.setHttpHost(subStrs[0]);
            config.setHttpPort(subStrs[1]);

            if (subStrs.length == 2)
            {
                // BusyIndicator runs the test synchronously on the UI thread. connected is therefore
                // already set when testConnection returns, and okPressed reads it.
                BusyIndicator.showWhile(Display.getDefault(), new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The result is kept in connected, passed to the settings manager and
                        // shown as a pass or fail icon in the status column of the tested row.
                        connected = ClientHolder.getInstance().testConnection(config);
                        dialogSettingManager.setIsConnected(connected);
                        if (connected)
                        {
                            item.setImage(imageColIndex, passImage);
                        }
                        else
                        {
                            item.setImage(imageColIndex, failureImage);
                        }
                    }
                });
            }
            else
            {
                // A row whose address has more than one colon, such as an IPv6 literal, is marked
                // failed without a test.
                item.setImage(imageColIndex, failureImage);
            }
        }
        else if (serverTypeCombo.getSelectionIndex() == 2)
        {
            config.setServerType(ServerType.UART);
            config.setUartName(serverUartText.getText());
            // Maps the baud combo index back to the rate string, which relies on baudRateOPtions
            // and the combo items being in the same order.
            int index = baudCombo.getSelectionIndex();
            String rate = baudRateOPtions[index];
            int uartRate = Integer.parseInt(rate);
            config.setBaudRate(uartRate);
            BusyIndicator.showWhile(Display.getDefault(), new Runnable()
            {
                @Override
                public void run()
                {
                    // A UART test updates only connected and the settings manager; no table icon
                    // changes.
                    connected = ClientHolder.getInstance().testConnection(config);
                    dialogSettingManager.setIsConnected(connected);
                }
            });
        }
    }

    private void createUartContent()
    {
        serverUartComposite = new Composite(stackContentComposite, SWT.NONE);

        // Five equal-width columns: the label takes one, the port name three and the baud combo
        // one.
        GridLayout topLayout = new GridLayout(5, true);
        topLayout.marginWidth = 0;
        serverUartComposite.setLayout(topLayout);

        Label uartLabel = new Label(serverUartComposite, SWT.NONE);
        uartLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true, 1, 1));
        uartLabel.setText("UART ");

        serverUartText = new Text(serverUartComposite, SWT.BORDER);
        serverUartText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true, 3, 1));
        // Default shown until restoreWidgetValues writes the saved UART name.
        serverUartText.setText("COM1");

        serverUartText.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusLost(FocusEvent e)
            {
                // OK is rechecked only when the field loses focus, not on each keystroke.
                updateWidgetEnablements();
            }
        });
        baudCombo = new Combo(serverUartComposite, SWT.READ_ONLY);
        baudCombo.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true, 1, 1));
        int baudrate = dialogSettingManager.getBaudRate();
        for (int i = 0; i < baudRateOPtions.length; i++)
        {
            baudCombo.add(baudRateOPtions[i]);
            // The saved rate is compared as a string; a rate not in the list leaves no baud
            // selected.
            if (String.valueOf(baudrate).equals(baudRateOPtions[i]))
            {
                baudCombo.select(i);
            }
        }
    }

    /**
     * Selects the combo item whose text equals the saved type, then calls handleServerTypeChanged
     * because select() does not fire the combo listener that would swap the panel.
     */
    private void restoreWidgetValues()
    {
        int itemCount = serverTypeCombo.getItemCount();

        for (int i = 0; i < itemCount; i++)
        {
            if (serverTypeCombo.getItem(i).equals(dialogSettingManager.getServerType()))
            {
                serverTypeCombo.select(i);
            }
        }

        handleServerTypeChanged();

        String[] httpList = dialogSettingManager.getHttpList();
        String[] connectionTypeList = dialogSettingManager.getConnectionTypeList();
        // Rows are rebuilt from two parallel arrays, so the connection type list must be at least
        // as long as the host list.
        for (int i = 0; i < httpList.length; i++)
        {
            TableItem item = new TableItem(serverTable, SWT.NONE);
            item.setText(0, httpList[i]);
            item.setText(1, connectionTypeList[i]);
        }
        int httpIndex = dialogSettingManager.getHttpIndex();
        // Table.select ignores out-of-range indices, so a saved -1 selects nothing and
        // updateSelectedTableItem leaves currentIndex at -1.
        if (httpIndex < httpList.length)
        {
            serverTable.select(httpIndex);
            updateSelectedTableItem(httpIndex);
        }
        serverUartText.setText(dialogSettingManager.getUartName());

        // Runs during createDialogArea, before the OK button exists, so only the message takes
        // effect here; createContents repeats the OK check later.
        updateServerActionEnablements();
        updateWidgetEnablements();
    }

    @Override
    protected void okPressed()
    {
        // Settings are saved before the test, so they persist whatever the test result. connected must
        // be set by testConnection before updateServerStatus reads it.
        saveWidgetValues();
        testConnection();
        // Passes the client's current URI together with the test result just stored in connected.
        UIPlugin.getInstance().updateServerStatus(ClientHolder.getInstance().getURI(), connected);
        UIJob uiJob = new UIJob("Synchronize data between client and server")
        {
            @Override
            public IStatus runInUIThread(IProgressMonitor monitor)
            {
                return Status.OK_STATUS;
            }
        };

        uiJob.schedule();
        // Closes the dialog with the OK return code after the save, the test and the status
        // update.
        super.okPressed();
    }

    /**
     * Writes every setting to the manager and calls saveServerConfig last, so all setters are
     * applied before saving. Rows are stored as two equal-length parallel arrays, address and
     * type, which restoreWidgetValues reads back by position.
     */
    private void saveWidgetValues()
    {
        dialogSettingManager.setServerType(serverTypeCombo.getText());
        // Saves the marked row rather than the table selection; the two can differ after a
        // multi-row selection.
        dialogSettingManager.setHttpIndex(currentIndex);

        String[] httpList = new String[serverTable.getItemCount()];
        String[] connectionTypeList = new String[serverTable.getItemCount()];
        for (int i = 0; i < serverTable.getItemCount(); i++)
        {
            TableItem item = serverTable.getItem(i);
            httpList[i] = item.getText(0);
            connectionTypeList[i] = item.getText(1);
        }
        dialogSettingManager.setHttpList(httpList);
        dialogSettingManager.setUartName(serverUartText.getText());

        int index = baudCombo.getSelectionIndex();
        // The combo index is used directly as an index into baudRateOPtions, the same mapping used
        // when testing.
        String rate = baudRateOPtions[index];
        int uartRate = Integer.parseInt(rate);
        dialogSettingManager.setBaudRate(uartRate);
        dialogSettingManager.setConnectionTypeList(connectionTypeList);
        dialogSettingManager.saveServerConfig();
    }

    /**
     * Turns the outcome of validate into the OK button state; the null checks cover calls made
     * before the button bar exists.
     */
    protected void updateWidgetEnablements()
    {
        boolean pageComplete = validate();

        if (pageComplete)
        {
            if (getButton(IDialogConstants.OK_ID) != null)
            {
                getButton(IDialogConstants.OK_ID).setEnabled(true);
            }
            setMessage(null);
        }
        else
        {
            if (getButton(IDialogConstants.OK_ID) != null)
            {
                getButton(IDialogConstants.OK_ID).setEnabled(false);
            }
        }
    }

    /**
     * Sets the title-area prompt for the first rule that fails. HTTP and TCP need at least one row
     * and a marked row (currentIndex at least 0); UART needs a non-blank port name. Any other
     * combo index passes.
     */
    private boolean validate()
    {
        if (serverTypeCombo.getSelectionIndex() == 0 || serverTypeCombo.getSelectionIndex() == 1)
        {
            if (serverTable.getItemCount() == 0)
            {
                setMessage("Add a server.");
                return false;
            }

            if (currentIndex < 0)
            {
                setMessage("Select the server you want to connect.");
                return false;
            }
        }
        else if (serverTypeCombo.getSelectionIndex() == 2)
        {
            if (serverUartText.getText().trim().isEmpty())
            {
                setMessage("Enter UART.");
                return false;
            }
        }

        setMessage(null);
        return true;
    }
}
