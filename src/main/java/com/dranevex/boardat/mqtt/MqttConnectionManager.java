/*
 * Keeps one process-wide MQTT client to the board server and moves gzip-compressed JSON messages
 * between it and the app's message queues. init builds the singleton with a TLS trust store and
 * file persistence. setConnectionInfo must then supply the server and credentials before connect
 * can open an async session. Outgoing text is gzipped and published on a per-user topic, or queued
 * while a connect is still in flight. Incoming payloads are unzipped, converted and posted to the
 * default or shared queue. A single-thread scheduler, recreated by every connect, runs delayed
 * reconnects, reply timeouts and inbound handling, while stateLock guards the client, the
 * scheduler and the connecting flag.
 */
package com.dranevex.boardat.mqtt;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.dranevex.boardat.handler.BoardSnapshotHandler;
import com.dranevex.boardat.util.MapUtils;
import com.dranevex.boardat.phone.Logger;
import com.dranevex.boardat.phone.UserSession;
import com.dranevex.boardat.message.MessageQueue;
import com.dranevex.message.base.UiMessage;
import com.dranevex.message.base.UiMessageRequest;
import com.dranevex.message.base.UiMessageResponse;
import com.dranevex.message.boardat.snapshot.BoardSnapshot;
import com.dranevex.message.boardat.snapshot.UiBoardSnapshotResponse;
import com.dranevex.message.boardat.user.UiUserRequest;
import com.dranevex.message.boardat.user.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

public class MqttConnectionManager {

    /**
     * Guards creation, lookup and teardown of the single shared instance, so init, getInstance and
     * destroy never see a half-built or half-destroyed manager.
     */
    private static final Object instanceLock = new Object();
    private static MqttConnectionManager instance = null;

    private MqttConnectOptions connectOptions = null;
    private MqttAsyncClient client = null;
    /**
     * Held around every change to client, scheduler and connecting, so connect, disconnect, send
     * and the scheduled reconnect tasks work on one consistent state.
     */
    private Object stateLock = new Object();
    private SSLSocketFactory socketFactory = null;
    private MqttDefaultFilePersistence persistence = null;
    private BoardSnapshotHandler snapshotUploader = null;
    /**
     * Used for the file names of saved snapshots; the pattern includes milliseconds, so two
     * snapshots taken in the same second still get different names.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss.SSS", Locale.CHINESE);

    private ScheduledExecutorService scheduler = null;
    /**
     * True from the moment a connect attempt is issued until connectListener reports success or
     * failure. While it is set, send queues payloads and scheduleReconnect stands down.
     */
    private boolean connecting = false;
    /**
     * When false, network error reports to the shared queue are suppressed. A string of failed
     * reconnects therefore posts only one error, until a successful connect sets it back to true.
     */
    private boolean reportEnabled = true;
    private ConnectivityManager connectivityManager = null;
    /**
     * Holds payloads handed to send during a connect attempt. They are drained after success and
     * discarded on failure or connection loss.
     */
    private ConcurrentLinkedQueue<String> pendingMessages = new ConcurrentLinkedQueue<>();
    /**
     * Both topics stay null until the first successful connect derives them from the user name and
     * the client id.
     */
    private String publishTopic = null;
    private String subscribeTopic = null;
    private String serverUri = null;
    private String clientId = null;

    /**
     * Returns true only when this call created the instance. It returns false if an instance
     * already existed or if the constructor threw, in which case instance stays null.
     */
    public static boolean init(Context context, String snapshotStorePath) {
        boolean succeed = false;
        synchronized (instanceLock) {
            if (instance == null) {
                try {
                    instance = new MqttConnectionManager(context, snapshotStorePath);
                    succeed = true;
                } catch (Exception e) {
                    instance = null;
                }
            }
        }
        return succeed;
    }
    public static MqttConnectionManager getInstance() {
        synchronized (instanceLock) {
            return instance;
        }
    }
    /**
     * Disconnects before dropping the reference, so the client and scheduler are shut down rather
     * than left running without an owner.
     */
    public static void destroy() {
        synchronized (instanceLock) {
            if (instance != null) {
                instance.disconnect();
                instance = null;
            }
        }
    }

    /**
     * Loads the bundled BKS store only as a trust store. SSLContext gets trust managers but no key
     * managers, so the server certificate is checked against the store and no client certificate
     * is offered.
     */
    public MqttConnectionManager(Context context, String snapshotStorePath) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        char[] passwd = "<keystore-password>".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("BKS");
        keyStore.load(context.getAssets().open("boardat_mqtt_client.bks"), passwd);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
        tmf.init(keyStore);

        TrustManager[] trustManagers = tmf.getTrustManagers();
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagers, null);
        socketFactory = sslContext.getSocketFactory();

        connectOptions = new MqttConnectOptions();
        // Automatic reconnect is off because this class drives its own retries through
        // scheduleReconnect.
        connectOptions.setAutomaticReconnect(false);
        // A clean session means the broker keeps no subscription across connects, which is why
        // onSuccess subscribes again every time.
        connectOptions.setCleanSession(true);
        connectOptions.setConnectionTimeout(6);
        connectOptions.setKeepAliveInterval(30);
        connectOptions.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);

        // Message persistence lives in an mqtt folder under the app's external files directory,
        // created on first use.
        String extDir = context.getExternalFilesDir(null).getAbsolutePath() + "/mqtt";
        File f = new File(extDir);
        if (!f.exists()) {
            f.mkdirs();
        }
        persistence = new MqttDefaultFilePersistence(extDir);
        snapshotUploader = new BoardSnapshotHandler(snapshotStorePath);

    }

    public void enableReporting() {
        reportEnabled = true;
    }
    public void disableReporting() {
        reportEnabled = false;
    }
    public String getSubscribeTopic() { return subscribeTopic; }



    /**
     * Must be called before connect, which returns false while serverUri or clientId is null. The
     * credentials go into the shared options used by every later connect and reconnect.
     */
    public void setConnectionInfo(String serverUri, String clientId, String username, String password) {
        connectOptions.setUserName(username);
        connectOptions.setPassword(password.toCharArray());
        this.serverUri = serverUri;
        this.clientId = clientId;
    }

    /**
     * Checks only the active network. A false result makes connect skip the attempt and makes
     * scheduleReconnect give up.
     */
    private boolean isNetworkAvailable() {
        NetworkInfo net = connectivityManager.getActiveNetworkInfo();
        return net != null && net.isConnected();
    }

    /**
     * Returns true only when a connect attempt was started; the outcome arrives later in
     * connectListener.
     */
    public boolean connect() {
        boolean succeed = false;
        try {
            synchronized (stateLock) {
                if (serverUri == null || clientId == null) {
                    return succeed;
                }
                // Any previous scheduler and client are torn down first, so pending reconnect
                // tasks and the old session cannot act on the new client.
                if (scheduler != null) {
                    scheduler.shutdown();
                    scheduler = null;
                }
                if (client != null) {
                    if (client.isConnected()) client.disconnect();
                    else client.disconnectForcibly(0, 0, false);
                    client.close();
                    client = null;
                    connecting = false;
                }
                // A new scheduler is needed because the one shut down above cannot accept tasks
                // again.
                scheduler = Executors.newSingleThreadScheduledExecutor();

                // Only ssl URIs get the TLS socket factory. Clearing it otherwise keeps a factory
                // set by an earlier ssl connect out of a plain connection.
                if (serverUri.startsWith("ssl")) {
                    connectOptions.setSocketFactory(socketFactory);
                } else {
                    connectOptions.setSocketFactory(null);
                }

                client = new MqttAsyncClient(serverUri, clientId, persistence);
                client.setCallback(new MqttCallbackHandler());
                // With no network the client is still created but not connected. connect then
                // returns false, and a later reconnectNow can start the session once the network
                // is back.
                if (isNetworkAvailable()) {
                    client.connect(connectOptions, null, connectListener);
                    connecting = true;
                    succeed = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return succeed;
    }

    /**
     * Returns true even when no client exists. It returns false only if an MQTT call throws, and
     * in that case the client reference may remain set.
     */
    public boolean disconnect() {
        boolean succeed = false;
        try {
            synchronized (stateLock) {
                if (scheduler != null) {
                    scheduler.shutdown();
                    scheduler = null;
                }
                if (client != null) {
                    // Unsubscribing needs a live connection, so it is skipped when the client is
                    // already down.
                    if (subscribeTopic != null && client.isConnected()) {
                        client.unsubscribe(subscribeTopic);
                    }
                    if (client.isConnected()) client.disconnect();
                    else client.disconnectForcibly(0, 0, false);
                    client.close();
                    client = null;
                    connecting = false;
                }
                succeed = true;
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
        return succeed;
    }

    /**
     * The delay is in milliseconds. Nothing is scheduled after disconnect (scheduler null),
     * without network, or while an attempt is already in flight. The scheduler check outside the
     * lock is repeated inside it.
     */
    private void scheduleReconnect(int delay) {
        if (scheduler == null) {
            return;
        }

        if (!isNetworkAvailable()) {
            return;
        }

        synchronized (stateLock) {
            if (connecting || scheduler == null) return;

            scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        synchronized (stateLock) {
                            // The conditions are re-checked when the task runs, because the
                            // network, the client or an explicit connect may have changed during
                            // the delay.
                            if (!isNetworkAvailable() || connecting || client == null || client.isConnected()) {
                                return;
                            }
                            client.connect(connectOptions, null, connectListener);
                            connecting = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, delay, TimeUnit.MILLISECONDS);
        }

    }

    /**
     * Schedules an attempt with zero delay, subject to the same guards as every other reconnect.
     */
    public void reconnectNow() {
        scheduleReconnect(0);
    }

    /**
     * Publishes at QoS 0.
     */
    public boolean send(String payload) {
        return sendWithQos(payload, 0);
    }

    /**
     * Returns true when the payload was published, or queued behind a connect in progress. It
     * returns false when there is no client or topic yet. It also returns false when the client is
     * disconnected: a retry is scheduled after one second, but that payload is dropped.
     */
    public boolean sendWithQos(String payload, int qos) {
        boolean succeed = false;
        try {
            synchronized (stateLock) {
                if (client == null) {
                    return succeed;
                }
                if (connecting) {
                    pendingMessages.add(payload);
                    succeed = true;
                    return succeed;
                } else if (!client.isConnected()) {
                    scheduleReconnect(1000);
                    return succeed;
                }

                if (publishTopic == null) {
                    return succeed;
                }
                // The payload is UTF-8 encoded and then gzipped; messageArrived expects the same
                // framing on incoming messages.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                GZIPOutputStream gos = new GZIPOutputStream(baos);
                gos.write(payload.getBytes("utf-8"));
                gos.close();

                client.publish(publishTopic, baos.toByteArray(), qos, false);
                // This is a monotonic millisecond clock, and the watch is armed at most once per 5
                // seconds. Example: a send at 10000 arms a check for 15000, and further sends
                // before 15000 arm nothing. If a message was converted at 12000, lastReceiveTime
                // 12000 is not below 10000, so no NORESPONSE is posted.
                long now = System.nanoTime() / 1000000;
                // Report a missing reply if nothing arrives within 5 seconds of this send
                if (now - lastSendTime > 5000) {
                    lastSendTime = now;
                    scheduler.schedule(new Runnable() {
                        @Override
                        public void run() {
                            if (lastReceiveTime < lastSendTime) {
                                UiMessageResponse res = new UiMessageResponse("1.0", "LAPP/MQTT/NORESPONSE");
                                MessageQueue.getSharedInstance().enqueue(res, null, null);
                            }
                        }
                    }, 5000, TimeUnit.MILLISECONDS);

                }
                succeed = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return succeed;
    }

    /**
     * Receives the outcome of every connect attempt, whether it came from connect or from a
     * scheduled reconnect.
     */
    private IMqttActionListener connectListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken iMqttToken) {
            System.out.println("connect success");
            synchronized (stateLock) {
                connecting = false;
            }

            reportEnabled = true;

            // Topic bucket is derived from the byte sum of the user name
            byte[] uname = connectOptions.getUserName().getBytes();
            // Example: user name "ab" sums to 97+98=195, giving bucket S195. The bytes come from
            // the platform default charset and are signed, so non-ASCII names can sum negative,
            // and Math.abs folds the result back into 0..999.
            int sum = 0;
            int i = 0;
            while(i<uname.length) {
                sum+= uname[i];
                i++;
            }
            sum = Math.abs(sum) % 1000;
            subscribeTopic = "V1/APP/USER/SUB/S" + sum + "/" + connectOptions.getUserName() + "/" + client.getClientId();
            publishTopic = "V1/APP/USER/PUB/S" + sum + "/" + connectOptions.getUserName() + "/" + client.getClientId();
            try {
                // A failed subscribe is only printed. The connection stays up and the pending
                // payloads are still sent.
                client.subscribe(subscribeTopic, 0);
            } catch (MqttException e) {
                e.printStackTrace();
            }

            String payload;
            // Queued payloads are re-sent through send, so they go out at QoS 0. Because
            // connecting is already false here, they are published rather than queued again.
            while((payload = pendingMessages.poll()) != null) {
                send(payload);
            }

            UiMessageResponse res = new UiMessageResponse("1.0", "LAPP/MQTT/CONNECT");
            MessageQueue.getSharedInstance().enqueue(res, null, null);
        }

        @Override
        public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
            // Queued payloads are dropped, because no topic exists yet to send them on.
            pendingMessages.clear();
            synchronized (stateLock) {
                connecting = false;
            }

            // Authentication failures post a logout request and are not retried. Other
            // MqttException failures retry after 10 seconds. Failures that are not MqttException
            // schedule no retry.
            if (throwable != null && throwable instanceof MqttException) {
                if (((MqttException) throwable).getReasonCode() == MqttException.REASON_CODE_FAILED_AUTHENTICATION) {
                    UiMessageRequest req;
                    Logger.info("MQTT", "Authentication Failed");
                    if (UserSession.getCurrentUser() != null) {
                        req = new UiUserRequest("1.0", "BOARD/USER/LOGOUT");
                        MessageQueue.getDefaultInstance().enqueue(req, null, null);
                    }
                } else {
                    System.out.println("connect failed");
                    scheduleReconnect(10000);
                }
            }
            // Only the first failure in a row is reported; reportEnabled stays false until a
            // connect succeeds or enableReporting is called.
            if (reportEnabled) {
                UiMessageResponse res = new UiMessageResponse("1.0", "LAPP/MQTT/CONNECT");
                res.err = UiMessage.ERROR_NETWORK;
                MessageQueue.getSharedInstance().enqueue(res, null, null);
            }
            reportEnabled = false;
        }
    };

    private long lastSendTime = 0;
    private long lastReceiveTime = 0;

    /**
     * Paho callbacks for the active client; connect creates a fresh handler for every new client.
     */
    private class MqttCallbackHandler implements MqttCallback {
        @Override
        public void connectionLost(Throwable throwable) {
            System.out.println("connection lost");
            // Queued payloads are discarded, the DISCONNECT error is posted only if reporting is
            // still enabled, and a retry follows after 2 seconds.
            pendingMessages.clear();
            if (reportEnabled) {
                UiMessageResponse res = new UiMessageResponse("1.0", "LAPP/MQTT/DISCONNECT");
                res.err = UiMessage.ERROR_NETWORK;
                MessageQueue.getSharedInstance().enqueue(res, null, null);
            }
            reportEnabled = false;
            scheduleReconnect(2000);
        }

        @Override
        public void messageArrived(String s, final MqttMessage mqttMessage) {
            try {
                // Decoding runs on the scheduler thread, so inbound messages are handled one at a
                // time in arrival order, alongside reconnect and reply-timeout tasks. If the
                // scheduler is null or shut down, the exception is caught and the message is
                // dropped.
                scheduler.execute(new Runnable() {
                    @Override
                    public void run() {
                        UiMessage msg;
                        GZIPInputStream gin = null;
                        try {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            ByteArrayInputStream bais = new ByteArrayInputStream(mqttMessage.getPayload());
                            gin = new GZIPInputStream(bais);
                            byte[] bytes = new byte[256];
                            int read;
                            // The loop inflates in 256-byte chunks until the gzip stream reports
                            // end of data.
                            while ((read = gin.read(bytes, 0, bytes.length)) >= 0) {
                                baos.write(bytes, 0, read);
                            }
                            String json_message = new String(baos.toByteArray(), "utf-8");
                            System.out.println(json_message);
                            Log.i("sssssssss", "run: "+json_message);
                            msg = MqttConverter.toUiMessage(UiMqttMessage.fromJson(json_message));

                            // Messages the converter cannot map are dropped without updating
                            // lastReceiveTime, so they do not satisfy the no-response watch in
                            // sendWithQos.
                            if (msg == null) return;
                            lastReceiveTime = System.nanoTime() / 1000000;
                            // A BOARD/POT/AT response whose state is "0" carries an image. It is
                            // saved as a POT snapshot for the current user, and an upload response
                            // is posted, with ERROR_OTHER if saving failed.
                            if (msg.mname.equalsIgnoreCase("BOARD/POT/AT")
                                    && msg.mtype == 1
                                    && MapUtils.getString(msg.args, "state", "").equalsIgnoreCase("0")) {

                                UiBoardSnapshotResponse res;
                                UserInfo userInfo = UserSession.getCurrentUser();
                                BoardSnapshot snapshot = new BoardSnapshot();
                                snapshot.id = MapUtils.getString(msg.args, "imgid", null);
                                snapshot.create_by = userInfo.userid;
                                snapshot.create_time = System.currentTimeMillis();
                                snapshot.update_by = userInfo.userid;
                                snapshot.update_time = snapshot.create_time;
                                snapshot.remark = "";
                                // The name is the local timestamp plus the image type from args,
                                // falling back to jpg.
                                snapshot.name = dateFormat.format(new Date()) + "." + MapUtils.getString(msg.args, "imgtype", "jpg");
                                snapshot.userid = userInfo.userid;
                                snapshot.flag = "POT";
                                snapshot.base64 = MapUtils.getString(msg.args, "imgdata", null);

                                String meetNo = MapUtils.getString(msg.args, "meetno", null);
                                String meetId = MapUtils.getString(msg.args, "meetid", null);
                                if (snapshotUploader.saveFromBase64(snapshot, meetNo, meetId, userInfo)) {
                                    res = new UiBoardSnapshotResponse("1.0", "BOARD/SNAPSHOT/UPLOAD");
                                    // The image data is cleared before posting, so the upload
                                    // response carries only the snapshot metadata.
                                    snapshot.base64 = null;
                                    res.args.put("upload", snapshot);
                                    MessageQueue.getSharedInstance().enqueue(res, null, null);
                                } else {
                                    res = new UiBoardSnapshotResponse("1.0", "BOARD/SNAPSHOT/UPLOAD");
                                    snapshot.base64 = null;
                                    res.args.put("upload", snapshot);
                                    res.err = UiMessage.ERROR_OTHER;
                                    MessageQueue.getSharedInstance().enqueue(res, null, null);
                                }

                                // The image is also removed from args, so the forwarded message
                                // below does not carry it.
                                msg.args.remove("imgdata");
                            }

                            // mtype 0 marks a request, which goes to the default queue. Anything
                            // else goes to the shared queue as a response. The casts rely on the
                            // converter returning the matching subclass.
                            if (msg.mtype == 0) {
                                MessageQueue.getDefaultInstance().enqueue((UiMessageRequest) msg, null, null);
                            } else {
                                MessageQueue.getSharedInstance().enqueue((UiMessageResponse) msg, null, null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (gin != null) {
                                try {
                                    gin.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Delivery confirmations are not used.
         */
        @Override
        public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
        }
    }
}
