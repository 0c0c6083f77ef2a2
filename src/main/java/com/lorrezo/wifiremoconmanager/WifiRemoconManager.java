/*
 * Finds, configures and reflashes Wi-Fi remote units on the local network using a small framed
 * binary protocol. Commands are built by static wfirexBuild* methods, and setPayLoad wraps each
 * one as 0xAA, a two-byte big-endian length, the payload and a CRC-8 of the payload; replies come
 * back in the same frame. Discovery broadcasts an info command to UDP port 50001 and reads replies
 * on port 50002 through a non-blocking channel, recording each unit in mArrayDevice by its MAC.
 * Commands then go by TCP to port 60001, and each reply is parsed into the matching WifiRemocon.
 * Network selection binds the process to a requested Wi-Fi network and keeps a shared socket
 * factory for TCP, while a small HTTP server on port 8080 serves Wi-Fi firmware during updates;
 * long operations block the calling thread with sleeps and timed waits.
 */
package com.lorrezo.wifiremoconmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.net.SocketFactory;

public class WifiRemoconManager {

    public final Context mContext;
    public final WifiManager mWifiManager;
    public final ConnectivityManager mConnectivityManager;

    /**
     * Units learned from UDP replies, with mMac holding 12 lowercase hex digits as built in
     * checkReceiveUDP. Most lookups normalise both sides with getMacAddressWithoutColons, but
     * wfirexSendTCP compares mMac with equals as given. Entries stay until
     * wfirexSearchConnectedRemoconRx clears the list.
     */
    public final ArrayList<WifiRemocon> mArrayDevice = new ArrayList<>();
    /**
     * Open only between startReceiveUDP and stopReceiveUDP; checkReceiveUDP does nothing while
     * mSelector is null.
     */
    public DatagramChannel mDatagramChannel = null;
    public Selector mSelector = null;
    /**
     * Written by HttpServerThread when it binds and cleared in its finally block; stopWifiUpdate
     * closes it from another thread to end the accept loop.
     */
    public ServerSocket mHttpServerSocket = null;
    public HttpServerThread mHttpServerThread = null;

    /**
     * Monitor for the timed waits in the polling loops (10 ms in wfirexSendTCP, 100 ms elsewhere);
     * each wait serves as a short sleep.
     */
    public final Object mLock = new Object();

    /**
     * Serves one accepted connection. It reads request lines and, on each line that contains
     * mFileName, writes a full HTTP/1.1 200 response carrying the whole firmware as
     * application/octet-stream.
     */
    public class HttpResponseThread  extends Thread {
        public final Socket mSocketResponse;
        public final byte[] mWifiFirmwareData;
        public final String mFileName;
        public HttpResponseThread(Socket socket, byte[] data, String fileName) {
            mSocketResponse = socket;
            mWifiFirmwareData = data;
            mFileName = fileName;
        }
        public void run() {
            DebugLog("HttpResponseThread");
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(mSocketResponse.getInputStream()));
                OutputStream out = mSocketResponse.getOutputStream();
                String line;
                // Reading stops at the end of the stream or at the blank line that ends the
                // request headers.
                while((line = in.readLine()) != null) {
                    // Any line containing the file name matches, not only the request line. With
                    // null firmware nothing is written and the connection closes without a
                    // response.
                    if((mWifiFirmwareData != null) && line.contains(mFileName)) {
                        String response = "HTTP/1.1 200 OK\r\n";
                        byte[] arrayResponse = response.getBytes();
                        out.write(arrayResponse);

                        // Content-length is the byte count of the firmware array, e.g. 300000 for
                        // a 300000-byte image. The empty line that ends the headers comes with the
                        // content-type string.
                        response = "Content-length: "+mWifiFirmwareData.length + "\r\n";
                        arrayResponse = response.getBytes();
                        out.write(arrayResponse);

                        response = "Content-type: application/octet-stream\r\n\r\n";
                        arrayResponse = response.getBytes();
                        out.write(arrayResponse);

                        out.write(mWifiFirmwareData);
                        out.flush();
                    }
                    DebugLog("HttpResponseThread:" + line);
                    // A blank line ends the headers; without this check, readLine would block
                    // until the client closes its side.
                    if(line.isEmpty()) break;
                }
                in.close();
                out.close();
            }
            catch (Exception e) {
                e.printStackTrace();
                DebugLog(e.toString());
            } finally {
                if(mSocketResponse != null) {
                    try {
                        mSocketResponse.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Listens on TCP 8080 on every local address and starts one HttpResponseThread per accepted
     * socket, all sharing the same firmware array and file name.
     */
    public class HttpServerThread extends Thread {
        public final byte[] mWifiFirmwareData;
        public final String mFileName;

        public HttpServerThread(byte[] data, String fileName) {
            mWifiFirmwareData = data;
            mFileName = fileName;
        }
        public void run() {
            try {
                DebugLog("HttpServerThread:run");
                mHttpServerSocket = new ServerSocket();
                // Address reuse lets a later update bind 8080 again soon after the previous server
                // closed.
                mHttpServerSocket.setReuseAddress(true);
                mHttpServerSocket.bind(new InetSocketAddress(8080));
                // The loop has no other exit: when stopWifiUpdate closes mHttpServerSocket, accept
                // throws and control passes to the catch and finally blocks.
                while(mHttpServerSocket != null && (!mHttpServerSocket.isClosed())) {
                    Socket socket = mHttpServerSocket.accept();
                    HttpResponseThread httpResponseThread = new HttpResponseThread(socket, mWifiFirmwareData, mFileName);
                    httpResponseThread.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
                DebugLog("HttpServerThread:Exception");
            } finally {
                // Response threads already started keep their own sockets, so closing the listener
                // here does not cut off a download in progress.
                if(mHttpServerSocket != null) {
                    try {
                        mHttpServerSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mHttpServerSocket = null;
                }
            }
        }
    }

    /**
     * State of one unit as it last reported it; the Integer fields stay null until
     * onResponseReceived has parsed a matching reply.
     */
    public class WifiRemocon {
        public String mIP;
        /**
         * Filled from a 0x1E info reply (payload bytes 8 to 11); a 0xA2 reply also sets mFirmMode.
         */
        public Integer mWifiMode = null;
        public Integer mInternetTime = null;
        public Integer mFirmMode = null;
        public Integer mCloudInterval = null;
        public Integer mFirmMajor = null;
        public Integer mFirmMinor = null;
        public String mWifiVersion;
        /**
         * Identity of the unit. mIP changes when discovery sees new replies, and checkIP blanks it
         * to mark a lookup in progress.
         */
        public final String mMac;

        @Override
        public String toString() {
            return "WifiRemocon{" +
                    "mMac='" + mMac + '\'' +
                    ", mIP='" + mIP + '\'' +
                    ", mWifiMode=" + mWifiMode +
                    ", mInternetTime=" + mInternetTime +
                    ", mFirmMode=" + mFirmMode +
                    ", mCloudInterval=" + mCloudInterval +
                    ", mFirmMajor=" + mFirmMajor +
                    ", mFirmMinor=" + mFirmMinor +
                    ", mWifiVersion=" + mWifiVersion +
                    '}';
        }

        public WifiRemocon(final String mac, final String ip) {
            mIP = ip;
            mMac = mac;
        }

        /**
         * Checks that the unit answers, serves the image over HTTP while sending the update
         * command, then waits for the unit to return and reads its Wi-Fi version again. Returns
         * false at the first failed step. Each checkIP or sendTCP call may block for seconds.
         */
        public final boolean updateWifi(final byte[] firmware, final String fileName, final int ssidType) {
            DebugLog("updateWifi");
            boolean ret = checkIP(mMac, 5);
            if(ret) {
                ret = sendTCP(mMac, mIP, wfirexBuildGetWifiVersionCmd(), 5);
                if(ret) {
                    // The URL has no scheme: it is the phone's Wi-Fi address, port 8080 and the
                    // file name, e.g. a.b.c.d:8080/image.bin. When getIpAddress finds no address
                    // it returns an empty string, which gives :8080/image.bin.
                    String firmwareURL = getIpAddress() + ":8080/" + fileName;
                    DebugLog("firmwareURL:" + firmwareURL);
                    // The server has to be running before the command goes out, because the
                    // command hands the unit this URL. stopWifiUpdate then follows the unit's
                    // reply or the 10 s timeout.
                    startWifiUpdate(firmware, fileName);
                    boolean replied = wfirexSendTCP(mMac, mIP, wfirexBuildUpdateWifiFirmCmd(firmwareURL, ssidType), 10) != null;
                    stopWifiUpdate();
                    // After the update the unit is expected to drop off and reappear, so up to 30
                    // broadcast rounds of about 1 s each are allowed.
                    ret = replied && checkIP(mMac, 30);
                    if (ret) {
                        ret = sendTCP(mMac, mIP, wfirexBuildGetWifiVersionCmd(), 5);
                    }
                }
            }
            return ret;
        }

        /**
         * Drives the loader-mode reflash. It reads the firmware mode, switches a mode-0 unit to
         * mode 1 and waits for it to return, then streams the image in framed blocks. After that
         * it ends the transfer, switches back to application mode and reads the version. With null
         * firmware in mode 1 the transfer is skipped and it only waits and reads the version. Any
         * other mode leaves ret as the result of the mode read.
         */
        public boolean updateFirmware(final byte[] firmware)  {
            DebugLog("updateFirmware");
            boolean ret = checkIP(mMac, 5);
            if(ret) {
                ret = sendTCP(mMac, mIP, wfirexBuildGetFirmModeCmd(), 5);
                if (ret) {
                    // onResponseReceived refreshes mFirmMode during the sendTCP above. The unit
                    // restarts after the switch to loader, so checkIP waits for it before the mode
                    // is read again.
                    if (mFirmMode == 0) {
                        ret = sendTCP(mMac, mIP, wfirexBuildChangeLoaderCmd(), 5);
                        ret = ret && checkIP(mMac, 30);
                        if (ret) {
                            ret = sendTCP(mMac, mIP, wfirexBuildGetFirmModeCmd(), 5);
                        }
                    }
                    // This check comes after the mode-0 branch, so a unit that has just entered
                    // the loader goes straight on to the transfer.
                    if (mFirmMode == 1) {
                        if (firmware != null) {
                            ret = sendTCP(mMac, mIP, wfirexBuildSendStartCmd(firmware.length), 15);
                            if (ret) {
                                //送信開始
                                for (int i = 0; i * 1024 < firmware.length; i++) {
                                    // Block i starts at firmware byte i*1024. For example, a
                                    // 2500-byte image gives 3 blocks of 1024, 1024 and 452 bytes,
                                    // and the last block's unused 572 bytes stay zero because its
                                    // array is freshly allocated.
                                    int length = firmware.length - (i * 1024);
                                    if (length > 1024) length = 1024;
                                    // Every block is sent with a fixed size of 1024 data bytes
                                    byte[] data = new byte[1024 + 2];
                                    data[0] = (byte) 0xA7;
                                    // Only the low 8 bits of the block number are sent, so block
                                    // 256 is numbered 0 again.
                                    data[1] = (byte) (i & 0xff);
                                    System.arraycopy(firmware, i * 1024, data, 2, length);
                                    DebugLog("send:" + (i * 1024) + "/" + firmware.length);
                                    // Each block becomes a 1030-byte frame: 0xAA, the length bytes
                                    // 0x04 0x02 (1026), the 1026 data bytes and the CRC.
                                    ret = sendTCP(mMac, mIP, setPayLoad(data), 5);
                                    if (!ret) {
                                        return ret;
                                    }
                                }
                                //送信完了
                                ret = sendTCP(mMac, mIP, wfirexBuildSendEndCmd(), 15);
                                if (!ret) {
                                    return ret;
                                }
                                //アプリモードへ変更
                                ret = sendTCP(mMac, mIP, wfirexBuildChangeAppModeCmd(), 15);
                                if (!ret) {
                                    return ret;
                                }
                            } else {
                                return ret;
                            }
                        }
                        //起動待機
                        ret = checkIP(mMac, 30);
                        // Both mode-1 paths reach this point after up to 30 discovery rounds; the
                        // version is read only once the unit has reappeared.
                        if (ret) {
                            //ファームバージョン
                            ret = sendTCP(mMac, mIP, wfirexBuildGetVersionCmd(), 5);
                        }
                    }
                }
            }
            return ret;
        }

        /**
         * Parses one reply frame and stores the fields it carries. It returns true for a complete
         * 0x11 reply with status 0, 0xA4, 0x1E or 0xC4, and false otherwise. A 0xA2 reply updates
         * mFirmMode but still returns false.
         */
        public boolean onResponseReceived(final byte[] data) {
            DebugLog("onResponseReceived:" + binaryToHex(data));
            if (data != null && data.length > 4
                    && ((int) data[0] & 0xff) == 0xaa) {
                // The frame length is big-endian in bytes 1 and 2. The payload starts at byte 3
                // and one CRC byte follows, so a full frame needs 4 + size bytes. The CRC is not
                // checked here.
                int size = ((int) data[1] & 0xff) * 256 +
                        ((int) data[2] & 0xff);
                if (data.length < 4 + size) return false;
                byte[] payload = new byte[size];
                System.arraycopy(data, 3, payload, 0, size);
                switch (payload[0]) {
                    case 0x11:{
                        if ((payload[1] & 0xff) == 0) return true;
                    }break;
                    case (byte) 0xa2:{
                        if (size >= 3) {
                            mFirmMode = (int)payload[2] & 0xff;
                            DebugLog("CMD_GET_FIRM_MODE=" + mFirmMode);
                        }
                    }break;
                    case (byte) 0xa4: {
                        if (size >= 4) {
                            mFirmMajor = (int) payload[2] & 0xff;
                            mFirmMinor = (int) payload[3] & 0xff;
                            DebugLog("CMD_GET_VERSION=" + mFirmMajor + "." + mFirmMinor);
                            return true;
                        }
                    }break;
                    // Same info layout as the UDP discovery reply, where payload bytes 2 to 7 hold
                    // the MAC; these fields need at least 12 payload bytes.
                    case 0x1E: {
                        if (size >= 12) {
                            mWifiMode = (int)payload[8] & 0xff;
                            mInternetTime = (int)payload[9] & 0xff;
                            mFirmMode = (int)payload[10] & 0xff;
                            mCloudInterval = (int)payload[11] & 0xff;
                            return true;
                        }
                    }break;

                    case (byte) 0xc4:{
                        // The inner length is big-endian at payload bytes 2 and 3 and must account
                        // exactly for the rest: a 5-byte version string needs size 9. The text is
                        // decoded as UTF-8.
                        int wifiVersionSize = ((int) payload[2] & 0xff) * 256 +
                                             ((int) payload[3] & 0xff);
                        if( size == wifiVersionSize + 4) {
                            byte[] wifiVersionData = new byte[wifiVersionSize];
                            System.arraycopy(payload, 4, wifiVersionData, 0, wifiVersionSize);
                            mWifiVersion = new String(wifiVersionData, StandardCharsets.UTF_8);
                            DebugLog("CMD_GET_WIFI_VERSION:"+mWifiVersion);
                            return true;
                        }
                    }break;
                }
            }
            return false;
        }
    }

    /**
     * Both requestNetwork calls in wfirexStartManualConnect use this callback, and the same method
     * removes it with unregisterNetworkCallback.
     */
    public final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);   //bindProcessToNetworkをコールバック処理で設定する
            DebugLog("onAvailable:"+network);
            final NetworkCapabilities nc = mConnectivityManager.getNetworkCapabilities(network);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Once isBinding is reset, only the first network that becomes available is bound.
                // Its socket factory then replaces mSocketFactory, so openSocket dials through it.
                if(!isBinding) {
                    DebugLog("bindProcessToNetwork:" + nc);
                    mConnectivityManager.bindProcessToNetwork(network);
                    mSocketFactory = network.getSocketFactory();
                    isBinding = true;
                }
            }
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            DebugLog("onLost:"+network);
        }

        @Override
        public void onUnavailable() {
            super.onUnavailable();
            DebugLog("onUnavailable:");
        }
    };

    /**
     * Static, so all instances share one factory and the last write from initSocketFactory or the
     * callback wins. When it is null, openSocket uses a plain Socket.
     */
    public static SocketFactory mSocketFactory;
    /**
     * isRegisterd is true while callback may be registered with ConnectivityManager; isBinding is
     * set by onAvailable and polled by waitBinding.
     */
    public boolean isRegisterd = false;
    public boolean isBinding = false;

    /**
     * Gets both system services from the application context, picks an initial socket factory and
     * registers a receiver for Wi-Fi network state changes on the application context.
     */
    public WifiRemoconManager(final Context context) {
        // ConnectivityManagerを取得
        mContext = context;
        mWifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        initSocketFactory();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Each change to CONNECTED runs initSocketFactory again, so the factory follows the
        // current Wi-Fi network.
        BroadcastReceiver receiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                String actionName = intent.getAction();
                if (actionName != null && actionName.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (info != null) {
                        NetworkInfo.State network_state = info.getState();
                        String name_network = info.getTypeName();
                        DebugLog("NETWORK_STATE_CHANGED_ACTION:" + network_state.toString() + ","+name_network);
                        if (network_state == NetworkInfo.State.CONNECTED) {
                            initSocketFactory();
                        }
                    }
                }
            }
        };
        Context app = context.getApplicationContext();
        // From API 33 an export flag must be given; the receiver is registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Chooses the socket factory of a Wi-Fi network that is not Wi-Fi Direct. On API 23 and above
     * it tries the active network first, and otherwise takes the first match in getAllNetworks. If
     * nothing matches, mSocketFactory keeps its previous value.
     */
    public final void initSocketFactory() {
        if (mConnectivityManager != null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final Network network = mConnectivityManager.getActiveNetwork();
                if(network != null) {
                    DebugLog("getActiveNetwork:"+network);
                    final NetworkCapabilities nc = mConnectivityManager.getNetworkCapabilities(network);
                    DebugLog("getNetworkCapabilities:"+nc);
                    if ((nc != null) && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P)) {
                        mSocketFactory = network.getSocketFactory();
                        return;
                    }
                }
            }
            // Reached below API 23 or when the active network is not plain Wi-Fi; the first Wi-Fi
            // network in list order wins.
            final Network[] networks = mConnectivityManager.getAllNetworks();
            for (final Network network : networks) {
                DebugLog("getAllNetworks:"+network);
                final NetworkCapabilities nc = mConnectivityManager.getNetworkCapabilities(network);
                if (nc != null) {
                    DebugLog("getNetworkCapabilities:"+nc);
                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P)) {
                        mSocketFactory = network.getSocketFactory();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Only the first network of type Wi-Fi decides the result; returns false when there is none.
     */
    public boolean isWifiConnected() {
        boolean ret = false;
        if (null != mConnectivityManager) {
            Network[] networks = mConnectivityManager.getAllNetworks();
            for (Network network : networks) {
                NetworkInfo info = mConnectivityManager.getNetworkInfo(network);
                if (info != null) {
                    if(info.getType() ==  ConnectivityManager.TYPE_WIFI) {
                        ret = info.isAvailable() && info.isConnected();
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Binds a non-blocking UDP channel to the Wi-Fi address on port 50002, where discovery replies
     * arrive, and registers it for reads with a new selector. Failures are only printed, and the
     * fields stay as far as setup got.
     */
    public final void startReceiveUDP() {
        DebugLog("startReceiveUDP");
        // Closing any previous channel first frees port 50002 and the old selector before
        // rebinding.
        stopReceiveUDP();
        try {
            mDatagramChannel = DatagramChannel.open();
            mDatagramChannel.configureBlocking(false);
            InetSocketAddress address = new InetSocketAddress(getIpAddress(), 50002);
            mDatagramChannel.socket().setReuseAddress(true);
            mDatagramChannel.socket().bind(address);
            mSelector = Selector.open();
            mDatagramChannel.register(mSelector, SelectionKey.OP_READ);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Once both fields are null, further calls do nothing.
     */
    public final void stopReceiveUDP() {
        DebugLog("stopReceiveUDP");
        try {
            if (mDatagramChannel != null) {
                mDatagramChannel.close();
                mDatagramChannel = null;
            }
            if (mSelector != null) {
                mSelector.close();
                mSelector = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The server thread binds on its own, so the listening socket may not exist yet when this
     * returns.
     */
    public final void startWifiUpdate(final byte[] data, final String fileName) {
        mHttpServerThread = new HttpServerThread(data, fileName);
        mHttpServerThread.start();
    }

    /**
     * Closing the listening socket ends HttpServerThread's accept loop; the thread reference is
     * only dropped, not joined.
     */
    public final void stopWifiUpdate() {
        try {
            if (mHttpServerSocket != null) {
                mHttpServerSocket.close();
                mHttpServerSocket = null;
            }
            if (mHttpServerThread != null) {
                mHttpServerThread = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the broadcast address of each site-local, non-loopback address on interfaces whose
     * names start with wlan, but only when WifiManager returns connection info. If none is found,
     * one is derived from DHCP info. Returns an empty list on failure, and duplicates are kept.
     */
    public final ArrayList<InetAddress> getBroadcastAddress() {
        ArrayList<InetAddress> addrs = new ArrayList<>();
        try {
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            if(wifiInfo != null) {
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                if (interfaces != null) {
                    while (interfaces.hasMoreElements()) {
                        final NetworkInterface networkInterface = interfaces.nextElement();
                        if (networkInterface != null) {
                            DebugLog("getName:" + networkInterface.getName());
                            // IPv6 addresses have no broadcast address, so the null check below
                            // skips them.
                            if (networkInterface.getName().startsWith("wlan")) {
                                final List<InterfaceAddress> interfaceAddresses = networkInterface.getInterfaceAddresses();
                                for (final InterfaceAddress interfaceAddress : interfaceAddresses) {
                                    InetAddress addr = interfaceAddress.getAddress();
                                    InetAddress broad = interfaceAddress.getBroadcast();
                                    DebugLog("getAddress:" + addr + ",getBroadcast:" + broad);
                                    if (addr.isSiteLocalAddress() && !addr.isLoopbackAddress() && broad != null) {
                                        addrs.add(broad);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The DHCP data is used only when no interface gave a broadcast address.
            if(addrs.size() == 0) {
                DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();
                if(dhcpInfo != null) {
                    DebugLog("dhcp:"+dhcpInfo);
                    int broadcast = (dhcpInfo.ipAddress & dhcpInfo.netmask) | ~dhcpInfo.netmask;
                    byte[] quads = new byte[4];
                    for (int k = 0; k < 4; k++) quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
                    DebugLog("ipAddress:" + (dhcpInfo.ipAddress & 0xff) + "." + ((dhcpInfo.ipAddress >> 8) & 0xff) + "." + ((dhcpInfo.ipAddress >> 16) & 0xff) + "." + ((dhcpInfo.ipAddress >> 24) & 0xff));
                    DebugLog("netmask:" + (dhcpInfo.netmask & 0xff) + "." + ((dhcpInfo.netmask >> 8) & 0xff) + "." + ((dhcpInfo.netmask >> 16) & 0xff) + "." + ((dhcpInfo.netmask >> 24) & 0xff));
                    addrs.add(InetAddress.getByAddress(quads));
                }
            }

            for (final InetAddress address : addrs) {
                DebugLog("getHostAddress:" + address.getHostAddress());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return addrs;
    }

    /**
     * Sends the same datagram to every broadcast address, using a fresh socket for each and
     * closing it in finally. A failure on one address does not stop the rest, and with no
     * broadcast address nothing is sent.
     */
    public final void sendUDP(final byte[] array, final int port) {
        ArrayList<InetAddress> addrs = getBroadcastAddress();
        for (final InetAddress address : addrs) {
            DatagramSocket udp = null;
            try {
                final DatagramPacket datagramPacket = new DatagramPacket(array, array.length, address, port);
                udp = new DatagramSocket(null);
                udp.setReuseAddress(true);
                udp.setBroadcast(true);
                udp.send(datagramPacket);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(udp != null) udp.close();
            }
        }
    }

    /**
     * Returns the phone's Wi-Fi IPv4 address as dotted text, or an empty string. The WifiInfo
     * integer is decoded low byte first, so low-to-high bytes a, b, c, d read as a.b.c.d. A zero
     * value falls back to scanning wlan interfaces and keeps the last site-local address found.
     */
    public final String getIpAddress() {
        String ipAddress = "";
        try {
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            if(wifiInfo != null) {
                int ip = wifiInfo.getIpAddress();
                if(ip != 0) {
                    ipAddress = (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
                } else {
                    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                        NetworkInterface intf = en.nextElement();
                        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                            InetAddress inetAddress = enumIpAddr.nextElement();
                            if (!inetAddress.isLoopbackAddress() && inetAddress.isSiteLocalAddress()) {
                                if (intf.getName().startsWith("wlan")) {
                                    ipAddress = inetAddress.getHostAddress();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ipAddress;
    }

    /**
     * Returns nothing. It broadcasts the info command to UDP port 50001, and units answer on port
     * 50002, where checkReceiveUDP reads them.
     */
    public final void getMacAddress() {
        final byte[] data = wfirexBuildInfoCmd();
        sendUDP(data, 50001);
    }

    public final boolean checkReceiveUDP() {
        return checkReceiveUDP(null, null);
    }

    /**
     * Drains whatever datagrams are ready without blocking, and returns true if at least one
     * arrived, valid frame or not. Each valid info reply adds or updates a WifiRemocon keyed by
     * its MAC. When macRemote and cmd are given and the MAC matches, cmd is also sent to that unit
     * over TCP.
     */
    public final boolean checkReceiveUDP(final String macRemote, final byte[] cmd) {
        boolean ret = false;
        DebugLog("checkReceiveUDP:"+macRemote);
        try {
            if (mSelector != null && mSelector.selectNow() > 0 && mSelector.selectedKeys() != null && mSelector.selectedKeys().size() > 0) {
                Iterator<SelectionKey> it = mSelector.selectedKeys().iterator();
                while (it.hasNext()) {
                    SelectionKey key = it.next();
                    // Keys must be removed from the selected set by hand, or they would stay there
                    // for the next selectNow.
                    it.remove();
                    if (key.isReadable()) {
                        DatagramChannel datagramChannel = (DatagramChannel) key.channel();
                        ByteBuffer buffer = ByteBuffer.allocate(1024);
                        try {
                            //ByteBufferをchannelにセットしChannelからデータを受信する。
                            InetSocketAddress inetAdress = (InetSocketAddress) datagramChannel.receive(buffer);
                            buffer.flip();
                            byte[] data = buffer.array();
                            String ipRemote = inetAdress.getAddress().getHostAddress();
                            DebugLog("UDP Receive:" + inetAdress.getHostName() + "," + ipRemote + "," + binaryToHex(data));
                            ret = true;
                            if(data.length > 4 && data[0] == (byte)0xaa) {
                                int size = ((int)data[1] & 0xff) * 256 + ((int)data[2] & 0xff);
                                // The size must cover payload bytes 2 to 7, where the MAC sits;
                                // the CRC byte follows at index 3 + size.
                                if(data.length < 4 + size || size < 8) continue;
                                byte[] payload = new byte[size];
                                System.arraycopy(data, 3, payload, 0, size);
                                byte crc = data[3 + size];
                                byte checkcrc= getCRC8(payload);
                                // A frame is accepted only when the CRC-8 of the payload matches
                                // and payload byte 1 is zero.
                                if (crc == checkcrc && payload[1] == 0) {
                                    switch (payload[0]) {
                                        case 0x1e: {
                                            if(size > 11) {
                                                StringBuilder mac = new StringBuilder();
                                                // Each MAC byte becomes two lowercase hex digits,
                                                // with negative bytes printed as their unsigned
                                                // value (0xAB gives ab), so mMac is 12 characters
                                                // with no colons.
                                                for (int i = 2; i < 8; i++) {
                                                    mac.append(String.format("%02x", payload[i]));
                                                }
                                                boolean existsDevice = false;
                                                // An existing entry only gets its IP refreshed and
                                                // its fields parsed again, so repeated replies never
                                                // create duplicates for one MAC.
                                                for (final WifiRemocon wifiRemocon : mArrayDevice) {
                                                    if (wifiRemocon.mMac.equals(mac.toString())) {
                                                        existsDevice = true;
                                                        wifiRemocon.mIP = ipRemote;
                                                        wifiRemocon.onResponseReceived(data);
                                                        DebugLog("update: " + wifiRemocon);
                                                        break;
                                                    }
                                                }
                                                if (!existsDevice) {
                                                    final WifiRemocon wifiRemocon = new WifiRemocon(mac.toString(), ipRemote);
                                                    wifiRemocon.mIP = ipRemote;
                                                    wifiRemocon.onResponseReceived(data);
                                                    mArrayDevice.add(wifiRemocon);
                                                    DebugLog("add:" + wifiRemocon);
                                                }
                                                //自動更新
                                                if (cmd != null && macRemote != null && macRemote.equals(mac.toString())) {
                                                    // macRemote must already be lowercase without colons
                                                    // to match. checkIP passes the caller's MAC through
                                                    // unchanged, and wfirexStartManualConnect normalises
                                                    // it beforehand.
                                                    wfirexSendTCP(macRemote, ipRemote, cmd, 10);
                                                }
                                            }
                                        }
                                        default:break;
                                    }
                                }
                            }
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Polls up to 100 times at 100 ms (about 10 s) for Wi-Fi to connect, then compares the current
     * SSID once. If a different SSID is connected, it returns false at once rather than waiting
     * longer.
     */
    public final boolean waitSSIDConnected(final String ssidConnect) {
        boolean ret = false;
        for (int i = 0; i < 100; i++) {
            if(!isWifiConnected()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            String ssid = getConnectedSSID();
            if(ssidConnect != null && ssidConnect.equals(ssid)) ret = true;
            break;
        }
        DebugLog("waitSSIDConnected:"+ret);
        return ret;
    }

    /**
     * Waits up to 10 s, in 100 ms steps, for onAvailable to set isBinding. It returns either way,
     * so the caller may go on unbound.
     */
    public final void waitBinding() {
        long msecTimeoutBase = System.currentTimeMillis();
        while(System.currentTimeMillis() - msecTimeoutBase < 10000) {
            if(isBinding) break;
            try {
                synchronized (mLock) {
                    mLock.wait(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        DebugLog("waitBinding:"+isBinding);
    }

    /**
     * The search runs on the subscribing thread each time the Single is subscribed: it broadcasts
     * up to retry times with a 1 s pause after each. It emits the unit's IP once a reply with the
     * given MAC arrives, compared without colons and in lowercase. Otherwise it emits
     * SocketTimeoutException, at once when retry is 0.
     */
    public Single<String> wfirexSearchConnectedRemoconRx(final String macAddress, final int retry)
    {
        return Single.create(new SingleOnSubscribe<String>() {
            @Override
            public void subscribe(final SingleEmitter<String> emitter) {

                // Clearing the list means only units heard during this search can be returned.
                mArrayDevice.clear();
                startReceiveUDP();
                String macTarget = getMacAddressWithoutColons(macAddress);
                WifiRemocon target = null;
                for (int i = 0; i < retry; i++) {
                    getMacAddress();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    checkReceiveUDP();
                    for (final WifiRemocon item : mArrayDevice) {
                        String mac = getMacAddressWithoutColons(item.mMac);
                        if (macTarget.equals(mac)) {
                            target = item;
                            break;
                        }
                    }
                    if(target != null) break;
                }
                stopReceiveUDP();
                if(target != null) emitter.onSuccess(target.mIP);
                else emitter.onError(new SocketTimeoutException());
            }
        });
    }

    /**
     * Tries wfirexSendTCP up to 5 times and reports whether any attempt got a complete reply
     * frame. The timeout counts seconds: each attempt waits up to msecTimeout * 1000 ms plus up to
     * 1 s to connect, so sendTCP(..., 5) may block about 30 s.
     */
    public final boolean sendTCP(final String macAddress, final String ip, final byte[] src, final int msecTimeout) {
        boolean ret = false;
        for (int i = 0; i < 5; i++) {
            byte[] data = wfirexSendTCP(macAddress, ip, src, msecTimeout);
            if (data != null) {
                ret = true;
                break;
            }
        }
        DebugLog("sendTCP:"+macAddress+((ret)?" true":" false"));
        return ret;
    }

    public final boolean checkIP(final String macAddress, final int times) {
        return  checkIP(macAddress, times, null);
    }

    /**
     * Finds the unit's current IP and returns true once it is known. With cmd set, it first probes
     * each local subnet's .1 address as the unit's own access point and, if that answers, sends
     * cmd there. Otherwise it broadcasts discovery for up to times rounds of about 1 s each, and
     * succeeds when the listed unit has a non-empty IP again.
     */
    public final boolean checkIP(final String macAddress, final int times, final byte[] cmd) {
        DebugLog("checkIP start:" + macAddress);
        String macTarget = getMacAddressWithoutColons(macAddress);
        // The stored IP is blanked first, so success below proves a fresh reply rather than an old
        // address. A unit not yet listed is left for checkReceiveUDP to add.
        for (final WifiRemocon item : mArrayDevice) {
            String mac = getMacAddressWithoutColons(item.mMac);
            if (macTarget.equals(mac)) {
                item.mIP = "";
                break;
            }
        }
        boolean ret = false;
        //AP Mode check
        if(cmd != null) {
            ArrayList<InetAddress> addrs = getBroadcastAddress();
            for (final InetAddress addr : addrs) {
                String hostAddress = addr.getHostAddress();
                String[] strAddress = hostAddress.split("\\.");
                if(strAddress.length == 4) {
                    // Each four-part broadcast address a.b.c.255 becomes a.b.c.1, which is probed
                    // with the Wi-Fi version command for up to 5 s.
                    hostAddress = strAddress[0] + "." + strAddress[1] + "." + strAddress[2] + ".1";
                    byte[] data = wfirexSendTCP(macAddress, hostAddress, wfirexBuildGetWifiVersionCmd(), 5);
                    if (data != null) {
                        sendTCP(macAddress, hostAddress, cmd, 5);
                        for (final WifiRemocon item : mArrayDevice) {
                            String mac = getMacAddressWithoutColons(item.mMac);
                            if (macTarget.equals(mac)) {
                                item.mIP = hostAddress;
                                break;
                            }
                        }
                        ret = true;
                        break;
                    }
                }
            }
        }

        // The multicast lock lets the radio deliver broadcast replies. The lock and the UDP
        // channel are both released in finally.
        if(!ret) {
            WifiManager.MulticastLock lock = null;
            try {
                lock = mWifiManager.createMulticastLock("wfirex_lock");
                if (lock != null) lock.acquire();
                startReceiveUDP();
                for (int i = 0; i < times; i++) {
                    getMacAddress();
                    long msecTimeoutBase = System.currentTimeMillis();
                    while(System.currentTimeMillis() - msecTimeoutBase < 1000) {
                        // Each 1000 ms round polls every 100 ms. The inner break only leaves the
                        // device loop, so ret is checked again to leave both outer loops.
                        if(checkReceiveUDP(macAddress, cmd)) {
                            for (final WifiRemocon item : mArrayDevice) {
                                String mac = getMacAddressWithoutColons(item.mMac);
                                if (macTarget.equals(mac)) {
                                    if(item.mIP != null && !item.mIP.isEmpty()) {
                                        ret = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if(ret) break;
                        try {
                            synchronized (mLock) {
                                mLock.wait(100);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if(ret) break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                stopReceiveUDP();
                if (lock != null) lock.release();
            }
        }
        DebugLog("checkIP end"+macAddress);
        return ret;
    }

    /**
     * Joins the unit's own network, named from defaultSSIDName and the MAC, and sends the unit the
     * target SSID and password. It then joins the target network and waits for the unit to show up
     * there. API 29 and above join networks through network requests, and older APIs use
     * selectPoint. Before returning it removes any registered callback, unbinds the process and
     * picks the socket factory again.
     */
    public boolean wfirexStartManualConnect(final String defaultSSIDName,
                                            final String macAddress,
                                            final String targetSSIDName,
                                            final String targetPassword,
                                            final int msecTimeout, final boolean isWPA3) {
        boolean result = false;
        DebugLog("wfirexStartManualConnect start:" + macAddress);
        if (macAddress != null && !macAddress.isEmpty()) {
            // retry is a quarter of msecTimeout, so 120 gives 30 checkIP rounds of about 1 s.
            // Values below 4 give 0, and the broadcast rounds in checkIP then never run.
            int retry = msecTimeout / 4;
            String macTarget = getMacAddressWithoutColons(macAddress);
            String ssidName = null;
            if(macTarget.length() == 12) {
                // The unit's network name ends in the last six hex digits of its MAC, so
                // 0123456789ab gives defaultSSIDName_6789ab. A MAC that is not 12 digits leaves
                // ssidName null.
                String macTargetSSID = macTarget.substring(macTarget.length()-6);
                ssidName = defaultSSIDName + "_" + macTargetSSID;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                isRegisterd = true;
                isBinding = false;
                final WifiNetworkSpecifier specifier = WifiNetworkSpecifierHelper.create()
                        .setSsid(ssidName)
                        .build();

                // Requests the unit's network without the internet capability, so a network with
                // no internet access can satisfy it. waitBinding then blocks until onAvailable has
                // bound the process to it.
                final NetworkRequest request = new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .setNetworkSpecifier(specifier)
                        .build();
                mConnectivityManager.requestNetwork(request, callback);
                waitBinding();
            }
            boolean isConnected = false;
            // Up to 10 checks 1 s apart. The phone counts as on the unit's network when the SSID
            // matches or the BSSID equals the unit's MAC, and waitSSIDConnected then confirms with
            // ssidName.
            for (int k = 0; k < 10 ; k++) {
                String bssidCurrent = getConnectedBSSID();
                String ssidCurrent = getConnectedSSID();
                DebugLog(bssidCurrent + "," +ssidCurrent);
                if((ssidName != null && ssidName.equals(ssidCurrent)) || (macTarget.equals(bssidCurrent))) {
                    if (waitSSIDConnected(ssidName)) {
                        isConnected = true;
                        break;
                    }
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        selectPoint(macTarget, ssidName);
                    }
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (isConnected) {
                // The credentials go as one UTF-8 string, SSID and password joined by a comma,
                // with mode byte 1. checkIP sends the command either through the .1 probe or when
                // the unit answers discovery.
                String ssidTarget = targetSSIDName + "," + targetPassword;
                byte[] send = wfirexBuildSetRouterCmd(ssidTarget, 1);
                result = checkIP(macTarget, retry, send);
                if (result && targetSSIDName != null) {
                    //再接続
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // ConnectivityManager refuses a callback that is already registered, so
                        // the earlier request is dropped before the same callback object is
                        // reused.
                        if (isRegisterd) {
                            mConnectivityManager.bindProcessToNetwork(null);
                            mConnectivityManager.unregisterNetworkCallback(callback);
                        }
                        isRegisterd = true;
                        WifiNetworkSpecifier.Builder builder = WifiNetworkSpecifierHelper.create()
                                .setSsid(targetSSIDName);
                        // isWPA3 chooses which passphrase setter the builder uses.
                        if (isWPA3) builder.setWpa3Passphrase(targetPassword);
                        else builder.setWpa2Passphrase(targetPassword);
                        final WifiNetworkSpecifier specifier = builder.build();
                        final NetworkRequest request = new NetworkRequest.Builder()
                                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                .setNetworkSpecifier(specifier)
                                .build();
                        mConnectivityManager.requestNetwork(request, callback);
                    }
                    // Second wait loop, for the target network: after each confirmed connection
                    // checkIP searches for the unit by broadcast, and the loop stops at the first
                    // success.
                    for (int k = 0; k < 10 ; k++) {
                        String ssidTest = getConnectedSSID();
                        if (targetSSIDName.equals(ssidTest)) {
                            if (waitSSIDConnected(targetSSIDName)) {
                                result = checkIP(macAddress, retry);
                                if(result) break;
                            }
                        } else {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                selectPoint(null, targetSSIDName);
                            }
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // Runs on every return from this method. The callback is unregistered only if a request
        // was made, and the flags are reset so a later call starts unbound.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if(isRegisterd) {
                if (mConnectivityManager != null) {
                    mConnectivityManager.bindProcessToNetwork(null);
                    mConnectivityManager.unregisterNetworkCallback(callback);
                }
                isRegisterd = false;
                isBinding = false;
            }
        }
        initSocketFactory();
        DebugLog("wfirexStartManualConnect end:"+macAddress);
        return result;
    }

    /**
     * Waits for the unit, then sends the certificate command with no data and the short form of
     * wfirexBuildAWSIoTCmd. It then rebroadcasts discovery once a second for up to 60 s until the
     * unit reports a cloud interval of 0. The commands go to the ip argument, not to the address
     * checkIP found.
     */
    public boolean wfirexDisableCloud(final String macAddress, final String ip) {
        boolean ret = checkIP(macAddress, 5);
        if (ret) {
            // With null data the command is only 0x30 followed by 0x00.
            byte[] array = wfirexBuildCertificateCmd(null, 0);
            ret = sendTCP(macAddress, ip, array, 5);
        }
        //AWS IoT
        if (ret) {
            // Both strings are empty, so the short form is sent.
            byte[] array = wfirexBuildAWSIoTCmd("", "", 0);
            ret = sendTCP(macAddress, ip, array, 5);
        }
        if (ret) {
            WifiManager.MulticastLock lock = null;
            String macTarget = getMacAddressWithoutColons(macAddress);
            try {
                lock = mWifiManager.createMulticastLock("wfirex_lock");
                if (lock != null) lock.acquire();
                startReceiveUDP();
                boolean isEnbaled = false;
                // Each round sends one broadcast, reads at once whatever replies are ready, then
                // sleeps 1 s, so replies that arrive during the sleep are read in the next round.
                for (int retry = 0; retry < 60; retry++) {
                    getMacAddress();
                    checkReceiveUDP();
                    for (final WifiRemocon item : mArrayDevice) {
                        String mac = getMacAddressWithoutColons(item.mMac);
                        if (macTarget.equals(mac)) {
                            if(item.mCloudInterval == 0)  isEnbaled = true;
                            break;
                        }
                    }
                    if (isEnbaled) break;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                ret = isEnbaled;
            } catch (Exception e) {
                e.printStackTrace();
                ret = false;
            } finally {
                stopReceiveUDP();
                if (lock != null) lock.release();
            }
        }
        return ret;
    }


    /**
     * Configures the unit for cloud use in a fixed order and stops at the first failed send: time
     * servers, the short form of wfirexBuildAWSIoTCmd, certificate parts 1 to 3, the subscribe
     * topic, the two publish topics, then endpoint and client id. It then polls discovery for up
     * to 60 s until the unit reports a cloud interval above 0.
     */
    public boolean wfirexEnableCloud(final String macAddress, final String ip,
                              final byte[] clientRootCA,
                              final byte[] certificatePEM,
                              final byte[] privateKey,
                              final String iotEndpoint,
                              final String clientId,
                              final String topicSubscribeA,
                              final String topicSubscribeB,
                              final String topicToWFIREX) {
        boolean ret = checkIP(macAddress, 5);
        if(ret) {
            // The time server host names go as one comma-separated UTF-8 string, with 10 in the
            // command's second byte.
            String timeInternet = "ntp.jst.mfeed.ad.jp,time.google.com,jp.pool.ntp.org";
            byte[] array = wfirexBuildInternetTimeCmd(timeInternet, 10);
            ret = sendTCP(macAddress, ip, array, 15);
        }
        //AWS IoT
        if(ret) {
            byte[] array = wfirexBuildAWSIoTCmd("", "", 0);
            ret = sendTCP(macAddress, ip, array, 5);
        }
        //クライアント証明書
        if(ret) {
            byte[] array = wfirexBuildCertificateCmd(clientRootCA, 1);
            ret = sendTCP(macAddress, ip, array, 10);
        }
        if(ret) {
            byte[] array = wfirexBuildCertificateCmd(certificatePEM, 2);
            ret = sendTCP(macAddress, ip, array, 10);
        }
        if(ret) {
            byte[] array = wfirexBuildCertificateCmd(privateKey, 3);
            ret = sendTCP(macAddress, ip, array, 10);
        }
        //AWSトピック
        if(ret) {
            DebugLog("topicToWFIREX:" + topicToWFIREX);
            // A null or empty topic makes the builder return null. That fails all five sendTCP
            // attempts and stops the sequence.
            byte[] array = wfirexBuildSubscribeCmd(topicToWFIREX, 0);
            ret = sendTCP(macAddress, ip, array, 10);
        }
        if(ret) {
            // Both topics go in one command joined by a comma; the joined string always contains
            // the comma, so the builder never returns null here.
            String topic = topicSubscribeA + "," + topicSubscribeB;
            DebugLog("topicFromWFIREX:" + topic);
            byte[] array = wfirexBuildPublishCmd(topic, 0);
            ret = sendTCP(macAddress, ip, array, 10);
        }
        if(ret) {
            DebugLog("IoTEndpoint:" + iotEndpoint);
            DebugLog("clientId:" + clientId);
            // The full form carries endpoint and client id joined by a comma, with subscribe byte
            // 1.
            byte[] array = wfirexBuildAWSIoTCmd(iotEndpoint, clientId, 1);
            ret = sendTCP(macAddress, ip, array, 10);
        }
        if(ret) {
            WifiManager.MulticastLock lock = null;
            String macTarget = getMacAddressWithoutColons(macAddress);
            try {
                lock = mWifiManager.createMulticastLock("wfirex_lock");
                if (lock != null) lock.acquire();
                startReceiveUDP();
                boolean isEnbaled = false;
                for (int retry = 0; retry < 60; retry++) {
                    getMacAddress();
                    checkReceiveUDP();
                    for (final WifiRemocon item : mArrayDevice) {
                        String mac = getMacAddressWithoutColons(item.mMac);
                        if (macTarget.equals(mac)) {
                            if(item.mCloudInterval > 0) isEnbaled = true;
                            break;
                        }
                    }
                    if (isEnbaled) break;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                ret = isEnbaled;
            } catch (Exception e) {
                e.printStackTrace();
                ret = false;
            } finally {
                stopReceiveUDP();
                if (lock != null) lock.release();
            }
        }
        return ret;
    }

    /**
     * Works only on a unit already in mArrayDevice from an earlier discovery; otherwise it returns
     * false without sending anything. The match ignores colons and case.
     */
    public boolean wfirexUpdateFirmware(final String macAddress, final String ip, final byte[] data) {
        DebugLog("wfirexUpdateFirmware:" + macAddress + "," + ip);
        boolean ret = false;
        for (final WifiRemocon item : mArrayDevice) {
            String mac = getMacAddressWithoutColons(item.mMac);
            if (getMacAddressWithoutColons(macAddress).equals(mac)) {
                ret = item.updateFirmware(data);
                break;
            }
        }
        return ret;
    }

    /**
     * Same lookup as wfirexUpdateFirmware; an unlisted MAC returns false without starting the HTTP
     * server.
     */
    public boolean wfirexUpdateWifi(final String macAddress, final String ip, final byte[] data, final String fileName, final int ssidType) {
        DebugLog("wfirexUpdateWifi:" + macAddress + "," + ip);
        boolean ret = false;
        for (final WifiRemocon item : mArrayDevice) {
            String mac = getMacAddressWithoutColons(item.mMac);
            if (getMacAddressWithoutColons(macAddress).equals(mac)) {
                ret = item.updateWifi(data, fileName, ssidType);
                break;
            }
        }
        return ret;
    }

    /**
     * Strips colons and lowercases, so AB:CD:EF:01:23:45 becomes abcdef012345. MACs from any
     * source then compare with the hex form built in checkReceiveUDP.
     */
    public static String getMacAddressWithoutColons(final String macAddress) {
        return macAddress.replace(":", "").toLowerCase();
    }

    /**
     * Connects with a 1 s timeout, through mSocketFactory when one is set. Returns null for a null
     * or empty ip. If the connect fails after a socket was created, that unconnected socket is
     * still returned, which is why wfirexSendTCP checks isConnected.
     */
    public final Socket openSocket(final String ip, final int port) {
        Socket socket = null;
        DebugLog("openSocket:" + ip);
        try {
            if (ip != null && !ip.isEmpty()) {
                InetSocketAddress adrs = new InetSocketAddress(ip, port);
                if (mSocketFactory != null) {
                    socket = mSocketFactory.createSocket();
                    socket.connect(adrs, 1000);
                } else {
                    socket = new Socket();
                    socket.connect(adrs, 1000);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return socket;
    }

    /**
     * Returns true only when the array was written and flushed; a null command or stream returns
     * false.
     */
    public final boolean writeCommand(final OutputStream outputStream, final byte[] send) {
        if(send != null) {
            DebugLog("writeCommand:"+binaryToHex(send));
            if(outputStream != null) {
                try {
                    outputStream.write(send);
                    outputStream.flush();
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Non-blocking read: it takes only the bytes available now and returns src with them appended,
     * so 3 held bytes plus 5 new give 8. It returns null when nothing is available yet, so callers
     * must keep their previous buffer.
     */
    public final byte[] readResponse(final InputStream inputStream, final byte[] src) {
        if(inputStream != null) {
            try {
                int size = inputStream.available();
                if (size > 0) {
                    byte[] dataAd = new byte[size];
                    int length = (src != null) ? src.length : 0;
                    if (inputStream.read(dataAd, 0, size) > 0) {
                        byte[] data = new byte[length + size];
                        if(src != null) {
                            System.arraycopy(src, 0, data, 0, length);
                        }
                        System.arraycopy(dataAd, 0, data, length, size);
                        return data;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Opens TCP port 60001, writes one frame and polls every 10 ms for a complete reply until
     * msecTimeout seconds pass. A complete reply starts with 0xAA and holds at least size + 4
     * bytes; it goes to the listed unit whose mMac equals macAddress and is then returned. Returns
     * null on timeout or failure, and the streams and socket are closed in finally.
     */
    public byte[] wfirexSendTCP(final String macAddress, final String ip, final byte[] send, final int msecTimeout) {
        DebugLog("wfirexSendTCP:" + macAddress + "," + ip);
        Socket socket = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        byte[] result = null;
        try {
            socket = openSocket(ip, 60001);
            if(socket != null && socket.isConnected()) {
                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();
                if(inputStream != null && outputStream != null) {
                    if (writeCommand(outputStream, send)) {
                        byte[] src = null;
                        long msecTimeoutBase = System.currentTimeMillis();
                        // msecTimeout is multiplied by 1000, so it counts seconds: 10 means up to
                        // 10000 ms.
                        while (System.currentTimeMillis() - msecTimeoutBase < msecTimeout * 1000L) {
                            byte[] data = readResponse(inputStream, src);
                            if(data != null) {
                                src = data;
                                // Bytes build up across reads, so a frame split over several TCP
                                // segments is assembled before the length check.
                                if (data.length > 4 && data[0] == (byte)0xAA) {
                                    int size = ((int)data[1] & 0xff) * 256 + ((int)data[2] & 0xff);
                                    if (data.length >= size + 4) {
                                        // The match is exact, so macAddress must have mMac's form
                                        // of 12 lowercase hex digits for fields to be updated. The
                                        // reply is returned either way.
                                        for (final WifiRemocon wifiRemocon : mArrayDevice) {
                                            //FUTURE:MACアドレスをcmdから取得
                                            if (macAddress.equals(wifiRemocon.mMac)) {
                                                wifiRemocon.onResponseReceived(data);
                                                break;
                                            }
                                        }
                                        result = data;
                                        break;
                                    }
                                }
                            }
                            try {
                                synchronized (mLock) {
                                    mLock.wait(10);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            try {
                DebugLog("closeSocket");
                if(inputStream != null) inputStream.close();
                if(outputStream != null) outputStream.close();
                if(socket != null) socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * The body is empty, so log calls in this class produce no output.
     */
    public final void DebugLog(final String msg) {
    }

    /**
     * Returns the connected SSID without quotes, or an empty string. When the platform reports
     * <unknown ssid>, the name comes from the configured network with the same network id, and
     * that lookup needs location permission.
     */
    public String getConnectedSSID() {
        String ssid = "";
        if(mWifiManager != null) {
            final WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            if(wifiInfo != null) {
                int network_id = wifiInfo.getNetworkId();
                ssid = wifiInfo.getSSID();
                if(ssid == null || ssid.isEmpty() || ssid.equalsIgnoreCase("<unknown ssid>")) {
                    ssid = "";
                    ArrayList<WifiConfiguration> list = getConfiguredNetworks();
                    for (WifiConfiguration config : list) {
                        String ssidConfig = config.SSID;
                        if (ssidConfig != null && config.networkId == network_id) {
                            ssid = ssidConfig;
                            break;
                        }
                    }
                }
            }
        }
        if(ssid != null && !ssid.isEmpty()) ssid = ssid.replace("\"", "");
        return ssid;
    }

    /**
     * Returns the connected BSSID as 12 lowercase hex digits without colons, or an empty string.
     * When the reported value is empty or equals the fixed value tested below, it uses the BSSID
     * of the configured network with the same id.
     */
    public final String getConnectedBSSID() {
        String bssid = "";
        if(mWifiManager != null) {
            final WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            if(wifiInfo != null) {
                bssid = wifiInfo.getBSSID();
                if(bssid == null || bssid.isEmpty() || bssid.equals("02:00:00:00:00:00")) {
                    bssid = "";
                    int network_id = wifiInfo.getNetworkId();
                    ArrayList<WifiConfiguration> list = getConfiguredNetworks();
                    for (WifiConfiguration config : list) {
                        String bssidConfig = config.BSSID;
                        if (bssidConfig != null && !bssidConfig.isEmpty() && config.networkId == network_id) {
                            bssid = config.BSSID;
                            break;
                        }
                    }
                }
            }
        }
        if(bssid != null && !bssid.isEmpty()) bssid = getMacAddressWithoutColons(bssid);
        return bssid;
    }

    /**
     * Joins a network by BSSID or SSID and returns at once if already on it. Otherwise it scans
     * for up to 3 s until the target appears, then enables a matching configured network or adds
     * an open one. A BSSID match also supplies the SSID to use.
     */
    public final void selectPoint(String bssid, String ssid) {
        try {
            DebugLog("selectPoint:"+bssid+","+ssid);
            if(ssid == null && bssid == null) return;
            //現在の状態と引数が一致していたら変更しない
            String selectedBSSID = null;
            String selectedSSID = null;
            // Both targets are normalised, so a BSSID with colons or uppercase letters, or a
            // quoted SSID, still matches the current values.
            if(bssid != null) selectedBSSID = getMacAddressWithoutColons(bssid);
            if(ssid != null) selectedSSID = ssid.replace("\"", "");
            String currentBSSID = getConnectedBSSID();
            String currentSSID = getConnectedSSID();
            DebugLog("currentMAC:"+currentBSSID);
            DebugLog("currentSSID:"+currentSSID);
            //既に接続済みの場合は終了
            if(!currentBSSID.isEmpty() && currentBSSID.equals(selectedBSSID)) {
                return;
            }
            if(currentSSID != null && !currentSSID.isEmpty() && currentSSID.equals(selectedSSID)) {
                return;
            }
            //現在の状態が引数と違う場合は接続し直す
            //スキャン
            mWifiManager.startScan();
            // Results are read again every 100 ms until the target appears or 3 s pass; if it
            // never appears, nothing is changed.
            boolean isLoop = true;
            long timeoutBase = System.currentTimeMillis();
            while(isLoop) {
                if(System.currentTimeMillis() - timeoutBase > 3000) {
                    break;
                }
                boolean isFound = false;
                ArrayList<ScanResult> list = getScanResults();
                for (final ScanResult scanResult : list) {
                    DebugLog("ScanResult:"+scanResult.BSSID+","+scanResult.SSID+","+scanResult.capabilities+","+scanResult.frequency);
                    if(selectedBSSID != null && selectedBSSID.equals(getMacAddressWithoutColons(scanResult.BSSID.replace("\"","")))) {
                        selectedSSID = scanResult.SSID.replace("\"", "");
                        isFound = true;
                        break;
                    }
                    if(selectedSSID != null && selectedSSID.equals(scanResult.SSID.replace("\"", ""))) {
                        isFound = true;
                        break;
                    }
                }
                if(isFound) {
                    isLoop = false;
                    break;
                }
                try {
                    synchronized (mLock) {
                        mLock.wait(100);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if(isLoop) return;

            List<WifiConfiguration> configuredNetworks = getConfiguredNetworks();
            boolean isSelect = false;
            int selectNetworkId = -1;
            for (WifiConfiguration config : configuredNetworks) {
                DebugLog("WifiConfiguration:"+config.networkId+","+config.BSSID+","+config.SSID);
                // Configured SSIDs are stored in quotes, so the quotes are stripped before
                // comparing.
                if(selectedSSID.equals(config.SSID.replace("\"", ""))) {
                    selectNetworkId = config.networkId;
                    isSelect = true;
                    break;
                }
            }
            // A new network is added as open (no key management) with its SSID in quotes; if the
            // platform rejects it, the same network is tried again with the bare SSID.
            if (!isSelect) {
                WifiConfiguration item = new WifiConfiguration();
                item.SSID = "\"" + selectedSSID + "\"";
                item.hiddenSSID = false;
                item.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                int iLastConnectedId = mWifiManager.addNetwork(item);
                DebugLog("addNetwork:"+iLastConnectedId);
                if (iLastConnectedId != -1) {
                    mWifiManager.saveConfiguration();
                    mWifiManager.updateNetwork(item);
                    selectNetworkId = iLastConnectedId;
                } else {
                    item = new WifiConfiguration();
                    item.SSID = selectedSSID;
                    item.hiddenSSID = false;
                    item.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    iLastConnectedId = mWifiManager.addNetwork(item);
                    DebugLog("addNetwork:"+iLastConnectedId);
                    if (iLastConnectedId != -1) {
                        mWifiManager.saveConfiguration();
                        mWifiManager.updateNetwork(item);
                        selectNetworkId = iLastConnectedId;
                    }
                }
            }
            // The other configured networks are enabled without being chosen, and enableNetwork
            // with true on the target asks the platform to connect to it.
            if(selectNetworkId != -1) {
                for (WifiConfiguration i : configuredNetworks) {
                    if(i.networkId != selectNetworkId) {
                        mWifiManager.enableNetwork(i.networkId, false);
                    }
                }
                mWifiManager.enableNetwork(selectNetworkId, true);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty list when fine location permission is missing on API 23 and above.
     */
    public ArrayList<ScanResult> getScanResults() {
        ArrayList<ScanResult> list = new ArrayList<>();
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            int permission=mContext.checkSelfPermission( android.Manifest.permission.ACCESS_FINE_LOCATION );
            if( permission != PackageManager.PERMISSION_GRANTED ) return list;
        }
        if(mWifiManager != null) {
            list.addAll(mWifiManager.getScanResults());
        }
        return list;
    }

    /**
     * Returns an empty list when fine location permission is missing on API 23 and above, so
     * callers find no match.
     */
    public final ArrayList<WifiConfiguration> getConfiguredNetworks() {
        ArrayList<WifiConfiguration> list = new ArrayList<>();
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            int permission=mContext.checkSelfPermission( android.Manifest.permission.ACCESS_FINE_LOCATION );
            if( permission != PackageManager.PERMISSION_GRANTED ) return list;
        }
        if(mWifiManager != null) {
            list.addAll(mWifiManager.getConfiguredNetworks());
        }
        return list;
    }


    /**
     * Table-driven CRC-8: it starts at 0 and, for each byte, replaces the value with the table
     * entry at (value XOR byte) & 0xFF. An empty array gives 0, and a single byte b gives the
     * entry at b & 0xFF.
     */
    public static byte getCRC8(final byte[] data) {
        final int[] CRC8_TABLE = {
                0x00, (byte) 0x85, (byte) 0x8F, 0x0A, (byte) 0x9B, 0x1E, 0x14, (byte) 0x91,
                (byte) 0xB3, 0x36, 0x3C, (byte) 0xB9, 0x28, (byte) 0xAD, (byte) 0xA7, 0x22,
                (byte) 0xE3, 0x66, 0x6C, (byte) 0xE9, 0x78, (byte) 0xFD, (byte) 0xF7, 0x72,
                0x50, (byte) 0xD5, (byte) 0xDF, 0x5A, (byte) 0xCB, 0x4E, 0x44, (byte) 0xC1,
                0x43, (byte) 0xC6, (byte) 0xCC, 0x49, (byte) 0xD8, 0x5D, 0x57, (byte) 0xD2,
                (byte) 0xF0, 0x75, 0x7F, (byte) 0xFA, 0x6B, (byte) 0xEE, (byte) 0xE4, 0x61,
                (byte) 0xA0, 0x25, 0x2F, (byte) 0xAA, 0x3B, (byte) 0xBE, (byte) 0xB4, 0x31,
                0x13, (byte) 0x96, (byte) 0x9C, 0x19, (byte) 0x88, 0x0D, 0x07, (byte) 0x82,
                (byte) 0x86, 0x03, 0x09, (byte) 0x8C, 0x1D, (byte) 0x98, (byte) 0x92, 0x17,
                0x35, (byte) 0xB0, (byte) 0xBA, 0x3F, (byte) 0xAE, 0x2B, 0x21, (byte) 0xA4,
                0x65, (byte) 0xE0, (byte) 0xEA, 0x6F, (byte) 0xFE, 0x7B, 0x71, (byte) 0xF4,
                (byte) 0xD6, 0x53, 0x59, (byte) 0xDC, 0x4D, (byte) 0xC8, (byte) 0xC2, 0x47,
                (byte) 0xC5, 0x40, 0x4A, (byte) 0xCF, 0x5E, (byte) 0xDB, (byte) 0xD1, 0x54,
                0x76, (byte) 0xF3, (byte) 0xF9, 0x7C, (byte) 0xED, 0x68, 0x62, (byte) 0xE7,
                0x26, (byte) 0xA3, (byte) 0xA9, 0x2C, (byte) 0xBD, 0x38, 0x32, (byte) 0xB7,
                (byte) 0x95, 0x10, 0x1A, (byte) 0x9F, 0x0E, (byte) 0x8B, (byte) 0x81, 0x04,
                (byte) 0x89, 0x0C, 0x06, (byte) 0x83, 0x12, (byte) 0x97, (byte) 0x9D, 0x18,
                0x3A, (byte) 0xBF, (byte) 0xB5, 0x30, (byte) 0xA1, 0x24, 0x2E, (byte) 0xAB,
                0x6A, (byte) 0xEF, (byte) 0xE5, 0x60, (byte) 0xF1, 0x74, 0x7E, (byte) 0xFB,
                (byte) 0xD9, 0x5C, 0x56, (byte) 0xD3, 0x42, (byte) 0xC7, (byte) 0xCD, 0x48,
                (byte) 0xCA, 0x4F, 0x45, (byte) 0xC0, 0x51, (byte) 0xD4, (byte) 0xDE, 0x5B,
                0x79, (byte) 0xFC, (byte) 0xF6, 0x73, (byte) 0xE2, 0x67, 0x6D, (byte) 0xE8,
                0x29, (byte) 0xAC, (byte) 0xA6, 0x23, (byte) 0xB2, 0x37, 0x3D, (byte) 0xB8,
                (byte) 0x9A, 0x1F, 0x15, (byte) 0x90, 0x01, (byte) 0x84, (byte) 0x8E, 0x0B,
                0x0F, (byte) 0x8A, (byte) 0x80, 0x05, (byte) 0x94, 0x11, 0x1B, (byte) 0x9E,
                (byte) 0xBC, 0x39, 0x33, (byte) 0xB6, 0x27, (byte) 0xA2, (byte) 0xA8, 0x2D,
                (byte) 0xEC, 0x69, 0x63, (byte) 0xE6, 0x77, (byte) 0xF2, (byte) 0xF8, 0x7D,
                0x5F, (byte) 0xDA, (byte) 0xD0, 0x55, (byte) 0xC4, 0x41, 0x4B, (byte) 0xCE,
                0x4C, (byte) 0xC9, (byte) 0xC3, 0x46, (byte) 0xD7, 0x52, 0x58, (byte) 0xDD,
                (byte) 0xFF, 0x7A, 0x70, (byte) 0xF5, 0x64, (byte) 0xE1, (byte) 0xEB, 0x6E,
                (byte) 0xAF, 0x2A, 0x20, (byte) 0xA5, 0x34, (byte) 0xB1, (byte) 0xBB, 0x3E,
                0x1C, (byte) 0x99, (byte) 0x93, 0x16, (byte) 0x87, 0x02, 0x08, (byte) 0x8D
        };
        int res = 0x00;
        for (final byte b : data) {
            int index = (res ^ b) & 0xff;
            res = CRC8_TABLE[index] & 0xff;
        }
        return (byte) res;
    }

    /**
     * Wraps a payload as a frame: 0xAA, big-endian length, payload, then the CRC-8 of the payload,
     * so the result is 4 bytes longer. A 1-byte payload gives 0xAA 0x00 0x01, the payload and the
     * CRC. Only the low 16 bits of the length are kept.
     */
    public static byte[] setPayLoad(final byte[] src)
    {
        byte[] data = new byte[src.length + 4];
        data[0] = (byte)0xAA;
        data[1] = (byte)((src.length / 256) & 0xff);
        data[2] = (byte)((src.length % 256) & 0xff);
        System.arraycopy(src, 0, data, 3, src.length);
        data[data.length - 1] = getCRC8(src);
        return data;
    }

    /**
     * A one-byte command like this gives a 5-byte frame, as do the other single-byte builders
     * below.
     */
    public static byte[] wfirexBuildGetWifiVersionCmd()
    {
        byte[] data = new byte[1];
        data[0] = (byte)0xC4;
        return setPayLoad(data);
    }

    public static byte[] wfirexBuildGetVersionCmd()
    {
        byte[] data = new byte[1];
        data[0] = (byte)0xA4;
        return setPayLoad(data);
    }

    public static byte[] wfirexBuildGetFirmModeCmd() {
        byte[] data = new byte[1];
        data[0] = (byte)0xA2;
        return setPayLoad(data);
    }

    public static byte[] wfirexBuildInfoCmd()
    {
        byte[] data = new byte[1];
        data[0] = (byte)0x1E;
        return setPayLoad(data);
    }

    /**
     * With data the command is 0x30, the part number, a big-endian 2-byte length and the bytes; a
     * 1200-byte part gives length bytes 0x04 0xB0. With null data the short form 0x30 0x00 is sent
     * whatever payloadNo is.
     */
    public static byte[] wfirexBuildCertificateCmd(final byte[] cert, final int payloadNo) {
        byte[] send;
        if(cert != null) {
            byte[] data = new byte[cert.length + 4];
            data[0] = (byte) 0x30;
            data[1] = (byte) (payloadNo & 0xff);
            data[2] = (byte) ((cert.length / 256) & 0xff);
            data[3] = (byte) ((cert.length % 256) & 0xff);
            System.arraycopy(cert, 0, data, 4, cert.length);
            send = setPayLoad(data);
        } else {
            byte[] data = new byte[2];
            data[0] = (byte) 0x30;
            data[1] = (byte)0x00;
            send = setPayLoad(data);
        }
        return send;
    }

    /**
     * The image size follows 0xA6 0x00 as 4 big-endian bytes, so 2500 gives 0x00 0x00 0x09 0xC4.
     */
    public static byte[] wfirexBuildSendStartCmd(final int fileSize) {
        byte[] data = new byte[6];
        data[0] = (byte)0xA6;
        data[1] = (byte)0x00;
        data[2] = (byte)((fileSize >> 24) & 0xff);
        data[3] = (byte)((fileSize >> 16) & 0xff);
        data[4] = (byte)((fileSize >> 8) & 0xff);
        data[5] = (byte)(fileSize & 0xff);
        return setPayLoad(data);
    }

    public static byte[] wfirexBuildSendEndCmd() {
        byte[] data = new byte[1];
        data[0] = (byte)0xA9;
        return setPayLoad(data);
    }

    public static byte[] wfirexBuildChangeLoaderCmd() {
        byte[] data = new byte[1];
        data[0] = (byte)0xA1;
        return setPayLoad(data);
    }

    public static byte[] wfirexBuildChangeAppModeCmd() {
        byte[] data = new byte[1];
        data[0] = (byte)0xA8;
        return setPayLoad(data);
    }

    /**
     * Layout is 0x1A, the timeout byte, a big-endian length, then the UTF-8 text; the length
     * counts bytes, not characters.
     */
    public static byte[] wfirexBuildInternetTimeCmd(final String timeInternet, final int timeout) {
        byte[] sendCmd = timeInternet.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[sendCmd.length + 4];
        data[0] = (byte)0x1A;
        data[1] = (byte)(timeout & 0xff);
        data[2] = (byte)((sendCmd.length / 256) & 0xff);
        data[3] = (byte)((sendCmd.length % 256) & 0xff);
        System.arraycopy(sendCmd, 0, data, 4, sendCmd.length);
        return setPayLoad(data);
    }

    /**
     * The long form is used only when both endpoint and client id are non-empty. Otherwise only
     * 0x31 and the subscribe byte are sent, which is the form both cloud flows send first.
     */
    public static byte[] wfirexBuildAWSIoTCmd(final String iotEndpoint, final String clientId, final int subscribe) {
        byte[] data;
        if (iotEndpoint != null && !iotEndpoint.isEmpty() && clientId !=null && !clientId.isEmpty()) {
            String cmdAWSIoT = iotEndpoint + "," + clientId;
            byte[] sendCmd = cmdAWSIoT.getBytes(StandardCharsets.UTF_8);
            data = new byte[sendCmd.length + 4];
            data[0] = (byte)0x31;
            data[1] = (byte)(subscribe & 0xff);
            data[2] = (byte)((sendCmd.length / 256) & 0xff);
            data[3] = (byte)((sendCmd.length % 256) & 0xff);
            System.arraycopy(sendCmd, 0, data, 4, sendCmd.length);
        } else {
            data = new byte[2];
            data[0] = (byte)0x31;
            data[1] = (byte)(subscribe & 0xff);
        }
        return setPayLoad(data);
    }

    /**
     * Returns null for a null string. writeCommand rejects a null command, so every send attempt
     * with it fails.
     */
    public static byte[] wfirexBuildUpdateWifiFirmCmd(final String cmdUpdate, final int ssidType) {
        byte[] data = null;
        if (cmdUpdate != null) {
            byte[] sendCmd = cmdUpdate.getBytes(StandardCharsets.UTF_8);
            data = new byte[sendCmd.length + 4];
            data[0] = (byte)0xc5;
            data[1] = (byte)(ssidType & 0xff);
            data[2] = (byte)((sendCmd.length / 256) & 0xff);
            data[3] = (byte)((sendCmd.length % 256) & 0xff);
            System.arraycopy(sendCmd, 0, data, 4, sendCmd.length);
            data = setPayLoad(data);
        }
        return data;
    }

    /**
     * Null text gives the short form 0xC1 0x00 and ignores wifiMode; otherwise the frame holds
     * 0xC1, the mode, a big-endian length and the UTF-8 text.
     */
    public static byte[] wfirexBuildSetRouterCmd(final String cmd, final int wifiMode) {
        byte[] send;
        if(cmd != null) {
            byte[] sendCmd = cmd.getBytes(StandardCharsets.UTF_8);
            byte[] data = new byte[sendCmd.length + 4];
            data[0] = (byte) 0xC1;
            data[1] = (byte) (wifiMode & 0xff);
            data[2] = (byte) ((sendCmd.length / 256) & 0xff);
            data[3] = (byte) ((sendCmd.length % 256) & 0xff);
            System.arraycopy(sendCmd, 0, data, 4, sendCmd.length);
            send = setPayLoad(data);
        } else {
            byte[] data = new byte[2];
            data[0] = (byte) 0xC1;
            data[1] = (byte)0x00;
            send = setPayLoad(data);
        }
        return send;
    }


    /**
     * A null or empty topic gives null instead of a frame; otherwise the layout is 0x33, qos, a
     * big-endian length and the UTF-8 topic.
     */
    public static byte[] wfirexBuildPublishCmd(final String topic, final int qos)
    {
        byte[] data = null;
        if(topic != null && !topic.isEmpty()) {
            byte[] sendCmd = topic.getBytes(StandardCharsets.UTF_8);
            data = new byte[sendCmd.length + 4];
            data[0] = (byte)0x33;
            data[1] = (byte)(qos & 0xff);
            data[2] = (byte)((sendCmd.length / 256) & 0xff);
            data[3] = (byte)((sendCmd.length % 256) & 0xff);
            System.arraycopy(sendCmd, 0, data, 4, sendCmd.length);
            data = setPayLoad(data);
        }
        return data;
    }

    /**
     * Same layout as wfirexBuildPublishCmd with 0x32 first; a null or empty topic gives null.
     */
    public static byte[] wfirexBuildSubscribeCmd(final String topic, final int qos)
    {
        byte[] data = null;
        if (topic != null && !topic.isEmpty()) {
            byte[] sendCmd = topic.getBytes(StandardCharsets.UTF_8);
            data = new byte[sendCmd.length + 4];
            data[0] = (byte)0x32;
            data[1] = (byte)(qos & 0xff);
            data[2] = (byte)((sendCmd.length / 256) & 0xff);
            data[3] = (byte)((sendCmd.length % 256) & 0xff);
            System.arraycopy(sendCmd, 0, data, 4, sendCmd.length);
            data = setPayLoad(data);
        }
        return data;
    }

    /**
     * Two lowercase hex digits per byte; null or empty input gives an empty string.
     */
    public static String binaryToHex(final byte[] data) {
        String ret = "";
        if (data != null && data.length > 0) {
            StringBuilder sb = new StringBuilder(data.length * 2);
            for (byte b : data) {
                sb.append(String.format("%02x", b & 0xff));
            }
            ret = sb.toString();
        }
        return ret;
    }
}
