/*
 * Routes text requests to a server over HTTP, TCP or UART through one replaceable IClient, which
 * updateServerConfig or testConnection builds from a ServerConfigBean. Requests take one of three
 * paths: sendSyncRequest calls the client on the caller's thread, sendAsyncRequest runs it in an
 * Eclipse Job at once, and sendAsyncLastChangeWriteRequest waits 500 ms and first cancels waiting
 * jobs of the same family. When an async job ends, its done listener passes the result to
 * handleJobStatus. That method logs the result and posts a connection-status event on the SWT
 * display thread, and the listener then calls the ResponseListener on that same thread.
 */
package com.zalrato.isp.tuning.core.transfer;

import cn.hutool.setting.Setting;

import com.zalrato.isp.tuning.core.bean.ServerConfigBean;
import com.zalrato.isp.tuning.core.bean.ServerConfigBean.ServerType;
import com.zalrato.isp.tuning.core.manager.EventManager;
import com.zalrato.isp.tuning.core.manager.StorageManager;
import com.zalrato.isp.tuning.core.util.ConsoleLogger;

import java.net.SocketTimeoutException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.swt.widgets.Display;

/**
 * Class that can send request and receive reply to server through "Client"
 *
 */
public class ClientHolder {
    /**
     * getInstance creates this lazily on its first call. The constructor is public, so other code
     * can still build its own holders.
     */
    private static ClientHolder clientHolder; //singleton.

    /**
     * Jobs read this field when their run method reaches the request, not when they are scheduled.
     * A job that runs after the client is swapped therefore talks to the new client.
     */
    private IClient client; //mutable
    /**
     * handleJobStatus compares status messages with this text using equals. Only an exact match
     * marks the server as unreachable.
     */
    public static final String MSG_CONNECTION_FAILED = "Connection failed";
    public static final String MSG_TIME_OUT = "Timeout";

    /**
     * Family tokens for sendAsyncLastChangeWriteRequest. belongsTo compares by ==, so only these
     * exact instances select the jobs to cancel.
     */
    public static final Object SET_CONFIG_REQUEST_FAMILY = new Object();
    public static final Object GET_CONFIG_REQUEST_FAMILY = new Object();

    /**
     * The overloads that take no timeout use this value, 5000 ms.
     */
    private final int TIME_OUT = 5 * 1000; //in milliseconds

    /**
     * Becomes the plug-in id of every Status the jobs return. It stays empty until setPluginId is
     * called.
     */
    private String pluginId = "";

    public ClientHolder(ServerConfigBean config) {
        updateServerConfig(config);
    }

    /**
     * pluginId is needed to generate Status object from Eclipse JobManager, used in this class.
     *
     * @param pluginId
     */
    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public IClient getClient() {
        return client;
    }

    public static ClientHolder getInstance() {
        // The first call builds the holder from a default ServerConfigBean, and that bean's server
        // type decides which client is made.
        if (ClientHolder.clientHolder == null) {
            ClientHolder.clientHolder = new ClientHolder(new ServerConfigBean());
        }
        return ClientHolder.clientHolder;
    }

    /**
     * The current client is disposed before anything else. It is therefore released even when
     * config is null and no new client is made.
     */
    public void updateServerConfig(ServerConfigBean config) {
        if (client != null) {
            client.dispose();
        }
        if (config == null) return; //Updates client only if server configuration provided.
        if (config.getServerType() == ServerType.HTTP) {
            client = new HttpClient(config);
        } else if (config.getServerType() == ServerType.TCP) {
            Setting setting = StorageManager.getSettingFromConfigIniFile();
            // For TCP, the driver's static control and stream timeouts are loaded from the config
            // ini file before the client is built, falling back to 10 when a key is missing. Being
            // static, they are shared by the whole driver class.
            com.zalrato.tuning.core.util.transmit.driver.tcp.TcpClient.controlTimeout = setting.getInt("tcp.controlTimeout", 10);
            com.zalrato.tuning.core.util.transmit.driver.tcp.TcpClient.streamTimeout = setting.getInt("tcp.streamTimeout", 10);
            System.out.println("tcp.controlTimeout = " + com.zalrato.tuning.core.util.transmit.driver.tcp.TcpClient.controlTimeout);
            System.out.println("tcp.streamTimeout = " + com.zalrato.tuning.core.util.transmit.driver.tcp.TcpClient.streamTimeout);

            client = new TcpClient(config);
        } else if (config.getServerType() == ServerType.UART) {
            client = new UartClient(config);
        }
    }

    /**
     * With a null config, the current client is tested as it is. Otherwise the current client is
     * disposed and replaced by one for the given type, and it stays in place after the test, so
     * later requests use it. This path does not reload the TCP timeouts that updateServerConfig
     * reads.
     */
    public boolean testConnection(ServerConfigBean config) {
        boolean ret = false;
        if (config == null) {
            if (client != null) {
                ret = client.testConnection();
            }
        } else {
            if (client != null) client.dispose();
            if (config.getServerType() == ServerType.HTTP) {
                client = new HttpClient(config);
            } else if (config.getServerType() == ServerType.TCP) {
                client = new TcpClient(config);
            }else if (config.getServerType() == ServerType.UART) {
                client = new UartClient(config);
            }
            else {
                assert false;
            }

            if (client != null) {
                ret = client.testConnection();
            }
        }
        return ret;
    }

    /**
     * Logs WARNING and ERROR results, then reports reachability to EVENT_STATUS_UPDATE listeners.
     * The flag is false only for MSG_CONNECTION_FAILED, so OK, timeout and cancel results all
     * report true. syncExec blocks the job thread until the display thread has delivered the
     * event.
     */
    private void handleJobStatus(final IStatus status) {
        if(status == null) return;
        int severity = status.getSeverity();
        String message = status.getMessage();

        boolean connected = true;

        if (severity == Status.WARNING) {
            ConsoleLogger.printWarningMsg(message);
        } else if (severity == Status.ERROR) {
            ConsoleLogger.printErrorMsg(message);
        }

        if (message != null && message.equals(MSG_CONNECTION_FAILED)) {
            connected = false;
        }

        final boolean finalConnected = connected;
        Display.getDefault().syncExec(new Runnable() {

            @Override
            public void run() {
                EventManager.getInstance().notifyEvent("EVENT_STATUS_UPDATE", finalConnected);
            }
        });
    }

    public void sendAsyncLastChangeWriteRequest(String requestString, Object familyObject,
                                                final ResponseListener listener) {
        sendAsyncLastChangeWriteRequest(requestString, familyObject, listener, TIME_OUT);
    }

    /**
     * Any job of the same family that has not started is cancelled, so a burst of changes within
     * the 500 ms delay sends only the last one. A job already running is not stopped, because run
     * never checks the monitor. The reply is kept per job, so jobs of different families that
     * overlap each get their own.
     */
    public void sendAsyncLastChangeWriteRequest(final String requestString, final Object familyObject,
                                                final ResponseListener listener, final int timeout) {
        System.out.println("ClientHolder.sendLastChangedRequest() => " + requestString);
        // Example: changes at 0, 200 and 400 ms each cancel the job still waiting. Only the job
        // scheduled at 400 ms runs, at about 900 ms.
        Job.getJobManager().cancel(familyObject);
        // A one-element array lets the anonymous job store the reply where the done listener can
        // read it.
        final String[] responseString = new String[1];

        Job requestJob = new Job("Request") {

            @Override
            public IStatus run(IProgressMonitor monitor) {
                try {
                    ConsoleLogger.print(" >> " + requestString);
                    responseString[0] = client.request(requestString, timeout);

                    ConsoleLogger.print(" << " + responseString[0]);
                } catch (Exception e) {
                    monitor.done();
                    // Any exception here, timeouts included, becomes MSG_CONNECTION_FAILED, so
                    // handleJobStatus reports the server as disconnected.
                    return new Status(Status.WARNING, pluginId, MSG_CONNECTION_FAILED);
                }

                monitor.done();
                return Status.OK_STATUS;
            }

            @Override
            public boolean belongsTo(Object family) {
                if (family == familyObject) {
                    return true;
                }
                return false;
            }

        };

        requestJob.addJobChangeListener(new JobChangeAdapter() {

            @Override
            public void done(final IJobChangeEvent event) {
                handleJobStatus(event.getResult());

                Display.getDefault().syncExec(new Runnable() {

                    @Override
                    public void run() {
                        // Success is recognised by identity with Status.OK_STATUS, the instance
                        // run returns. A job cancelled by a later change also reaches this
                        // listener with a cancel result, so its listener gets failed.
                        if (event.getResult() == Status.OK_STATUS) {
                            listener.success(responseString[0]);
                        } else {
                            // On failure the listener gets null, as this job has no reply.
                            listener.failed(responseString[0]);
                        }
                    }
                });
            }
        });
        // This delay is the window in which a later call with the same family can still cancel
        // this job.
        requestJob.schedule(500);
    }

    public void sendAsyncRequest(String requestString, final ResponseListener listener) {
        sendAsyncRequest(requestString, listener, TIME_OUT);
    }

    /**
     * Send async request with response callback
     *
     * @param requestString
     * @param listener
     */
    public void sendAsyncRequest(final String requestString, final ResponseListener listener,
                                 final int timeout) {
        // Not tied to a family, so cancelling a last-change family never cancels this job. The
        // reply is kept per job, so overlapping requests each get their own.
        final String[] responseSendStr = new String[1];
        // The job has no delay and no family, so it starts as soon as the job manager allows.
        Job requestSendJob = new Job("Send Request") {

            @Override
            public IStatus run(IProgressMonitor monitor) {
                try {
                    ConsoleLogger.print(" >> " + shortenLogString(requestString));
                    responseSendStr[0] = client.request(requestString, timeout);
                    ConsoleLogger.print(" << " + shortenLogString(responseSendStr[0]));
                } catch (SocketTimeoutException e) {
                    monitor.done();
                    ConsoleLogger.printErrorMsg(" << request timed out!");
                    // A socket timeout becomes MSG_TIME_OUT, which handleJobStatus logs as a
                    // warning while still reporting the server as connected.
                    return new Status(Status.WARNING, pluginId, MSG_TIME_OUT);
                } catch (Exception e) {
                    monitor.done();
                    return new Status(Status.WARNING, pluginId, MSG_CONNECTION_FAILED);
                }
                monitor.done();
                return Status.OK_STATUS;
            }

        };
        requestSendJob.addJobChangeListener(new JobChangeAdapter() {

            @Override
            public void done(final IJobChangeEvent event) {
                handleJobStatus(event.getResult());

                Display.getDefault().syncExec(new Runnable() {

                    @Override
                    public void run() {
                        if (event.getResult() == Status.OK_STATUS) {
                            listener.success(responseSendStr[0]);
                        } else {
                            // Unlike the last-change path, the listener receives the status
                            // message here, not the reply slot.
                            listener.failed(event.getResult().getMessage());
                        }
                    }
                });

            }
        });

        requestSendJob.schedule();
    }

    /**
     * Send sync request.
     *
     * @param requestString
     * @return response string
     */
    public String sendSyncRequest(final String requestString) {
        return sendSyncRequest(requestString, TIME_OUT);
    }

    /**
     * Blocks the calling thread until the client returns. Only non-timeout exceptions raise a
     * status event, and that event is sent directly on the caller's thread, not through the
     * display.
     */
    public String sendSyncRequest(final String requestString, final int timeout) {
        String responseSendStr = null;
        try {
            ConsoleLogger.print(" >> " + shortenLogString(requestString));
            responseSendStr = client.request(requestString);
            ConsoleLogger.print(" << " + shortenLogString(responseSendStr));
        } catch (SocketTimeoutException e) {
            // On a timeout null is returned, as on a failure.
            ConsoleLogger.printErrorMsg(" << request timed out!");
        } catch (Exception e) {
            ConsoleLogger.printErrorMsg(e.getMessage());

            EventManager.getInstance().notifyEvent("EVENT_STATUS_UPDATE", false);

            responseSendStr = null;
        }
        return responseSendStr;
    }

    public interface ResponseListener {

        public void success(String response);

        public void failed(String message);
    }

    /**
     * The holder keeps referring to the disposed client until updateServerConfig or testConnection
     * replaces it.
     */
    public void dispose() {
        client.dispose();
    }

    public String getURI() {
        return client.getURI();
    }

    /**
     * Remove any base64 string from a request or response string and replace with "......" so that the
     * log is simplified.
     *
     * One example base64 encoded image data looks like: <br/>
     * data:image/jpeg;base64,/9j/2wCEAAQEBAQEBAQEBAQGBgUG <br/>
     * data:image/svg+xml;base64,PD94bWwgdmVyc2lvbj0iMS4wI <br/>
     * data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAMMAA <br/>
     * 
     * @param logString
     * @return log string without long image data
     */
    public String shortenLogString(String logString) {
        String keyword = ";base64,";
        String dots = "......";
        int base64KeepHeadLength = 5;
        int base64KeepTailLength = 5;
        int base64endPos;
        int currentPos = 0;

        // Each payload after the keyword is cut to its first 5 and last 5 characters with six dots
        // between them, and the payload is taken to end at the next double quote. Example:
        // x;base64,ABCDEFGHIJKLMNOP" becomes x;base64,ABCDE......LMNOP".
        int base64indexPos = logString.indexOf(keyword);
        while (base64indexPos > 0) {
            base64endPos = logString.indexOf("\"", base64indexPos);
            base64indexPos += keyword.length() + base64KeepHeadLength;

            String head = logString.substring(0, base64indexPos);

            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append(head);
            currentPos = head.length();
            strBuilder.append(dots);
            currentPos += dots.length();

            base64endPos -= base64KeepTailLength;
            String tail = logString.substring(base64endPos, logString.length());
            strBuilder.append(tail);

            logString = strBuilder.toString();
            // Searching resumes after the inserted dots, so the kept head is not matched again.
            base64indexPos = logString.indexOf(keyword, currentPos);
        }
        return logString;
    }

}
