/*
 * Runs one HTTP download at a time on a background worker, with every piece of request and
 * response state held in static fields shared by the calling thread and the worker. A caller
 * queues a request with connect(), which is accepted only in the WAIT status. The worker loop then
 * moves status through START, BEGINNING and COMMUNICATING, ending in OK or ERR, and sleeps 100 ms
 * after each step. The caller polls getStatus(), isError() or isTimeout() and reads targetData and
 * readBytes, then calls release() to return to WAIT before the next connect(). init() must run
 * before start(), because start() builds the thread around the instance init() creates.
 */
package jp.co.bririnix.android.connect.net;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.bririnix.android.connect.DebugLog;

public class NetManager implements Runnable {
    public static final int METHOD_GET = 0;
    public static final int METHOD_POST = 1;
    public static final int POST_NOMAL = 0;
    public static final int POST_MBGA_DIARY = 1;
    public static final int POST_MF = 2;
    public static final int POST_PHP = 3;

    public static final int STATUS_COMMUNICATE_WAIT = 0;
    public static final int STATUS_COMMUNICATE_START = 1;
    public static final int STATUS_COMMUNICATE_BEGINNING = 2;
    public static final int STATUS_COMMUNICATING = 3;
    public static final int STATUS_COMMUNICATE_OK = 4;
    public static final int STATUS_COMMUNICATE_ERR = 5;
    public static final int STATUS_COMMUNICATE_MAX = 100;

    public static final int RECEIVETYPE_FILE = 0;
    public static final int RECEIVETYPE_CMD = 1;
    public static final int RECEIVETYPE_JSON = 2;
    public static final int RECEIVETYPE_MAX = 3;

    public static final int ERROR_NOERROR = 0;
    public static final int ERROR_HTTP = 1;
    public static final int ERROR_ABORT = 2;
    public static final int ERROR_TIMEOUT = 3;
    public static final int ERROR_AREA = 4;

    public static final int ERROR_CONTENTLENGTH = 5;
    public static final int ERROR_RESOURCE = 6;

    public static final int ERROR_IO0 = 7;
    public static final int ERROR_IO1 = 8;
    public static final int ERROR_IO2 = 9;
    public static final int ERROR_IO3 = 10;
    public static final int ERROR_IO4 = 11;
    public static final int ERROR_IO5 = 12;
    public static final int ERROR_IO6 = 13;
    public static final int ERROR_IO7 = 14;
    public static final int ERROR_IO8 = 15;
    public static final int ERROR_IO9 = 16;
    public static final int ERROR_IO10 = 17;

    public static final int ERROR_SECURITY = 18;
    public static final int ERROR_RECONNECT = 19;

    public static final int ERROR_UNKNOWN0 = 20;
    public static final int ERROR_UNKNOWN1 = 21;
    public static final int ERROR_UNKNOWN2 = 22;
    public static final int ERROR_UNKNOWN3 = 23;
    public static final int ERROR_UNKNOWN4 = 24;
    public static final int ERROR_UNKNOWN5 = 25;

    public static final int ERROR_NOTFOUND = 26;
    public static final int ERROR_MAX = 30;

    /**
     * Both ids index ENCODE_STRING, which has only index 0 (ENCODE_ID_UTF8), so any other id makes
     * the matching getter throw.
     */
    private static int send_encode_id;
    private static int response_encode_id;
    public static final int ENCODE_ID_UTF8 = 0;
    public static final String[] ENCODE_STRING = {"UTF-8"};


    public static String urlStr;
    private static int methodType;
    /**
     * Chooses the POST body in run(): POST_NOMAL writes postData as raw bytes, and the other three
     * types write strPostData as form-urlencoded text.
     */
    private static int postType = 0;
    private static byte[] postData;
    private static String strPostData;

    /**
     * Belong to the request in progress; disconnect() closes them and sets them to null.
     */
    private static HttpURLConnection con;
    private static InputStream inStream;

    /**
     * targetSize is the response Content-Length; readBytes counts the bytes stored so far at the
     * front of targetData.
     */
    public static int targetSize;
    /**
     * Caps one read per worker pass, and each pass is followed by a 100 ms sleep, so a download
     * moves at most about 32768 * 10 = 327680 bytes per second.
     */
    private static final int READ_SIZE = 32768;
    public static int readBytes;
    /**
     * When a command buffer is reused, targetData can be longer than targetSize, so only its first
     * readBytes bytes belong to the current response.
     */
    public static byte[] targetData;
    public static byte[] targetDataWork;//reusable buffer for command responses
    public static int errorCode;

    /**
     * The worker loop runs while this is false; start() clears it and dispose() sets it.
     */
    private static boolean m_exit;
    private static Thread thread;

    private static final int RETRY_MAX = 3;
    /**
     * connect() sets this to RETRY_MAX or 0, and each short download decrements it. A retry
     * happens only while the result is above 0, so with RETRY_MAX = 3 the sequence 3→2 and 2→1
     * retries and 1→0 fails, giving three attempts in all; with 0 the first short download fails
     * at once.
     */
    private static int retryCount;

    public static int status;
    public static int responseCode;
    public static int receiveType;
    private static int checkSum;
    /**
     * Stamped when START moves to BEGINNING and again once the request is sent;
     * getConnectingTime() and isTimeout() measure from it.
     */
    public static long connectTime;
    public static long connectTimeCMD;
    public static long connectTimeFILE;
    /**
     * Enforced only when a caller invokes isTimeout(); the worker sets a separate 25000 ms connect
     * timeout itself.
     */
    public static final int TIMEOUT = 30 * 1000;
    private static final int SLEEP_TIME = 100;
    private static NetManager instance;

    public static JSONParam mJsonParam;

    /**
     * Does not start the worker; call start() afterwards.
     */
    public static void init() {
        instance = new NetManager();
        targetSize = 0;
        readBytes = 0;
        status = NetManager.STATUS_COMMUNICATE_WAIT;
        errorCode = 0;
        responseCode = HttpURLConnection.HTTP_OK;
        connectTime = 0;
        connectTimeCMD = 0;
        connectTimeFILE = 0;
        thread = null;
        mJsonParam = null;
        response_encode_id = ENCODE_ID_UTF8;
        send_encode_id = ENCODE_ID_UTF8;
    }

    private NetManager() {
    }

    /**
     * The worker leaves its loop after its current pass and sleep. The connection is not closed
     * here; stop() or release() closes it.
     */
    public static void dispose() {
        m_exit = true;
        instance = null;
        thread = null;
    }

    public static void start() {
        m_exit = false;
        thread = new Thread(instance);
        thread.start();
    }

    public static int getStatus() {
        return status;
    }

    /**
     * Puts status into ERR, so isConnecting() and isWaiting() both return false until stop() or
     * release() is called.
     */
    public static void setError(final int _errorCode) {
        status = STATUS_COMMUNICATE_ERR;
        errorCode = _errorCode;
        DebugLog.e("NetManger", "setError() errorCode = " + errorCode);
    }

    public static int getError() {
        return errorCode;
    }

    public static int getResponseCode() {
        return responseCode;
    }

    public static int getReceiveType() {
        return receiveType;
    }

    // CRC-16 (CCITT polynomial) kept shifted left by 8 bits
    private void calcCheckSum(final byte[] target, final int offset, final int size) {
        // POLY is 0x11021 shifted left by 8, and bit 24 is the carry tested after each shift. Each
        // byte is XORed into bits 0-7 and reaches the register in bits 8-23 after eight shifts.
        final int POLY = 0x1102100;
        for (int i = offset; i < offset + size; i++) {
            checkSum ^= target[i] & 0x000000FF;
            for (int j = 0; j < 8; j++) {
                checkSum <<= 1;
                if ((checkSum & 0x01000000) != 0) {
                    checkSum ^= POLY;
                }
            }
        }
    }

    /**
     * Shifts the register back down, e.g. 0x00ABCD00 >> 8 = 0xABCD.
     */
    public static int getCheckSum() {
        return ((checkSum >> 8) & 0x0000FFFF);
    }

    /**
     * OK and ERR count as neither connecting nor waiting.
     */
    public static boolean isConnecting() {
        if (status == STATUS_COMMUNICATING ||
                status == STATUS_COMMUNICATE_START ||
                status == STATUS_COMMUNICATE_BEGINNING)
            return true;
        return false;
    }

    public static boolean isWaiting() {
        if (status == STATUS_COMMUNICATE_WAIT) {
            return true;
        }
        return false;
    }

    public static boolean isConnected() {
        if (status == STATUS_COMMUNICATING) {
            return true;
        }
        return false;
    }

    public static boolean isError() {
        if (status == STATUS_COMMUNICATE_ERR) {
            return true;
        }
        return false;
    }

    /**
     * getConnectingTime() returns 0 outside BEGINNING and COMMUNICATING, so START and finished
     * requests never time out. stop() sets WAIT and then setError() sets ERR, so the request ends
     * in ERR.
     */
    public static boolean isTimeout() {
        if (getConnectingTime() > TIMEOUT) {
            stop();
            setError(ERROR_TIMEOUT);
            return true;
        }
        return false;
    }

    /**
     * Sends strPostData as a form body instead of bytes. postType must be set after the delegated
     * call, because that call resets it to 0. Returns false, changing nothing, when the delegated
     * call refuses the request.
     */
    public static boolean connect(String _urlStr, int _methodType, String _strPostData,
                                  int _receiveType, int _postType) {
        if (!NetManager.connect(_urlStr, _methodType, null, _receiveType)) return false;
        strPostData = _strPostData;
        postType = _postType;
        return true;
    }

    public static boolean connect(String _urlStr, int _methodType, byte[] _postData,
                                  int _receiveType) {
        return connect(_urlStr, _methodType, _postData, _receiveType, true);
    }

    /**
     * Accepts a request only in WAIT; otherwise it returns false and the running or unreleased
     * request is left untouched. postType is reset to 0, so bodies are raw bytes unless the String
     * overload changes it afterwards.
     */
    public static boolean connect(String _urlStr, int _methodType, byte[] _postData,
                                  int _receiveType, boolean retry) {
        if (_methodType == METHOD_GET)
            DebugLog.d("NetManager", "connect Get :" + _urlStr);

        if (_methodType == METHOD_POST)
            DebugLog.d("NetManager", "connect Post:" + _urlStr);


        // True only in OK or ERR, where a finished result was never released; the check below then
        // refuses the new request.
        if (!isConnecting() && !isWaiting()) {
            DebugLog.e("NetManager", "************************");
            DebugLog.e("NetManager", "not release NetManager!!!:" + status);
            DebugLog.e("NetManager", "url:" + _urlStr);
            DebugLog.e("NetManager", "************************");
        }

        if (!isWaiting()) {
            DebugLog.e("NetManager", "now communicating NetManager::connect()");
            DebugLog.e("NetManager", "req url:" + _urlStr);
            DebugLog.e("NetManager", "now url:" + urlStr);
            return false;
        }
        urlStr = _urlStr;
        methodType = _methodType;
        postType = 0;
        postData = _postData;
        status = STATUS_COMMUNICATE_START;
        receiveType = _receiveType;

        if (retry) retryCount = RETRY_MAX;
        else retryCount = 0;
        DebugLog.d("NetManager", "status connect check -> " + status);
        return true;
    }

    /**
     * Each close has its own try, so a failure closing the stream still lets the connection be
     * disconnected. A field is set to null only when its close succeeds.
     */
    private static void disconnect() {
        try {
            if (inStream != null) {
                inStream.close();
                inStream = null;
            }
        } catch (Exception e) {
            DebugLog.e("NetManager", "disscnnect:0: " + e);
        }
        try {
            if (con != null) {
                con.disconnect();
                con = null;
            }
            System.gc();
        } catch (Exception e) {
            DebugLog.e("NetManager", "disconnect:1: " + e);
        }
    }

    /**
     * Only closes the connection and returns to WAIT; targetData, errorCode and readBytes keep
     * their values until release().
     */
    public static void stop() {

        disconnect();
        DebugLog.d("NetManager", "stop!!!!!!!!!!!!!!!!!!!!!!!!!!");
        status = STATUS_COMMUNICATE_WAIT;
    }

    /**
     * Command buffers are kept in targetDataWork before targetData is cleared, so the next command
     * response can reuse the buffer.
     */
    public static void release() {
        stop();
        if (receiveType == RECEIVETYPE_CMD) {
            targetDataWork = targetData;//keep the buffer for reuse
        }
        targetData = null;
        readBytes = 0;
        targetSize = 0;
        errorCode = 0;
        responseCode = HttpURLConnection.HTTP_OK;
        receiveType = RECEIVETYPE_FILE;
        System.gc();
    }

    public static long getConnectingTime() {
        if (status == STATUS_COMMUNICATING ||
                status == STATUS_COMMUNICATE_BEGINNING) {
            return SystemClock.uptimeMillis() - connectTime;
        }
        return 0;
    }

    // thread
    public void run() {
        int ret_read;

        while (m_exit == false) {
            try {
                if (status == STATUS_COMMUNICATE_START) {

                    // START only stamps the time; the connection is opened on the next pass, in
                    // BEGINNING.
                    connectTime = SystemClock.uptimeMillis();
                    status = STATUS_COMMUNICATE_BEGINNING;
                } else if (status == STATUS_COMMUNICATE_BEGINNING) {

                    // A malformed URL throws here, outside the inner try, so it ends as
                    // ERROR_UNKNOWN0 rather than ERROR_IO0.
                    URL url = new URL(urlStr);

                    try {
                        con = (HttpURLConnection) url.openConnection();

                        con.setConnectTimeout(25000);

                        con.setDoInput(true);
                    } catch (IOException e) {
                        setError(ERROR_IO0);
                        // continue skips this pass's sleep; status is now ERR, so the next pass
                        // does no work and sleeps.
                        continue;
                    }

                    if (methodType == METHOD_POST) {
                        con.setDoOutput(true);
                        con.setRequestMethod("POST");
                        con.setRequestProperty("Accept-Encoding", "identity");

                        //post data
                        if (postType == POST_NOMAL) {
                            // A null postData sends a POST with no body.
                            if (postData != null) {
                                OutputStream os = null;
                                try {
                                    os = con.getOutputStream();
                                    os.write(postData);
                                    os.close();
                                } catch (IOException e) {
                                    disconnect();
                                    setError(ERROR_IO4);
                                    continue;
                                }
                            }
                        } else if (postType == POST_MBGA_DIARY ||
                                postType == POST_MF ||
                                postType == POST_PHP) {
                            OutputStream os = null;
                            OutputStreamWriter ow = null;
                            try {
                                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                                os = con.getOutputStream();
                                ow = new OutputStreamWriter(os);
                                // The writer uses the platform default charset; send_encode_id is
                                // not consulted here.
                                ow.write(strPostData, 0, strPostData.length());
                                ow.flush();
                            } catch (IOException e) {
                                disconnect();
                                setError(ERROR_IO4);
                                continue;
                            } finally {
                                if (ow != null) {
                                    try {
                                        ow.close();
                                    } catch (IOException exIO) {
                                    }
                                }
                            }
                        }
                    }
                    // POST connects implicitly through getOutputStream() or getInputStream(); GET
                    // connects explicitly here.
                    if (methodType == METHOD_GET) {
                        try {
                            con.setRequestMethod("GET");
                            con.setRequestProperty("Accept-Encoding", "identity");
                            con.connect();
                        } catch (Exception e) {
                            disconnect();
                            setError(ERROR_IO6);
                            continue;
                        }
                    }
                    // The time is stamped again so timeouts and connectTimeCMD/connectTimeFILE
                    // count from after the request was sent.
                    connectTime = SystemClock.uptimeMillis();
                    if (receiveType == RECEIVETYPE_CMD) {
                        connectTimeCMD = connectTime;
                    } else {
                        connectTimeFILE = connectTime;
                    }
                    //get parameters
                    try {
                        // HttpURLConnection throws here for status 400 and above, so those
                        // responses end as ERROR_IO10 with responseCode unchanged; the check below
                        // catches other non-200 codes such as 204.
                        inStream = con.getInputStream();
                    } catch (IOException e) {
                        disconnect();
                        setError(ERROR_IO10);
                        continue;
                    }
                    responseCode = con.getResponseCode();

                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        DebugLog.e("NetManager", "net connect err: response code: " + responseCode);
                        disconnect();
                        setError(ERROR_IO9);
                        continue;
                    }

                    // getContentLength() returns -1 when the header is absent or unparsable, as
                    // with chunked responses, and those responses are rejected.
                    targetSize = con.getContentLength();

                    if (targetSize < 0) {
                        DebugLog.e("NetManager", "net connect err: illegal content-length:" + targetSize);
                        setError(ERROR_CONTENTLENGTH);
                        continue;
                    }

                    //resource alloc
                    targetData = null;
                    if (targetSize > 0) {
                        if (receiveType == RECEIVETYPE_CMD &&
                                targetDataWork != null) {//reuse the work buffer if it is large enough
                            // Example: with a 4096-byte work buffer, a targetSize of 1000 reuses
                            // it (length 4096), while a targetSize of 8192 drops it and allocates
                            // a new 8192-byte array.
                            if (targetDataWork.length < targetSize) {
                                targetDataWork = null;
                                System.gc();
                            }
                            targetData = targetDataWork;
                        }
                        if (targetData == null) {
                            targetData = new byte[targetSize];
                        }
                    }
                    errorCode = 0;
                    readBytes = 0;

                    // Resetting here makes the checksum and readBytes cover only this attempt,
                    // including after a retry.
                    checkSum = 0;
                    status = STATUS_COMMUNICATING;

                } else if (status == STATUS_COMMUNICATING) {

                    // Example: targetSize 100000 with readBytes 65536 leaves 34464, which is
                    // capped to 32768.
                    int readSize = targetSize - readBytes;
                    if (readSize > READ_SIZE) readSize = READ_SIZE;
                    boolean isDownloadOk = false;

                    // With no body expected, one byte is read per pass and discarded until read()
                    // returns -1, which counts as success with readBytes 0.
                    if (targetSize == 0) {
                        ret_read = inStream.read();
                        if (ret_read == -1)
                            isDownloadOk = true;
                        else
                            isDownloadOk = false;
                    } else {
                        ret_read = inStream.read(targetData, readBytes, readSize);
                        // Once the buffer is full, readSize is 0 and read() returns 0. A one-byte
                        // probe then checks for data past Content-Length: any byte throws and ends
                        // as ERROR_UNKNOWN0, while -1 falls through to success.
                        if (ret_read == 0 && targetSize == readBytes) {
                            ret_read = inStream.read();
                            if (ret_read >= 0) {
                                DebugLog.e("NetManager", "run() : readBytes = " + readBytes);
                                DebugLog.e("NetManager", "run() : readSize = " + readSize);
                                DebugLog.e("NetManager", "run() : ret_read = " + ret_read);
                                DebugLog.e("NetManager", "run() : targetSize = " + targetSize);
                                if (targetData != null) {
                                    DebugLog.e("NetManager", "run() : targetData.length = " + targetData.length);
                                    DebugLog.e("NetManager", "run() : data = " + NetManager.getTargetData());
                                }
                                throw new Exception("overflow readsize");
                            }
                        }

                        if (ret_read >= 0) {
                            // The checksum is updated chunk by chunk in order, so at the end it
                            // covers all readBytes bytes.
                            calcCheckSum(targetData, readBytes, ret_read);
                            readBytes += ret_read;
                            isDownloadOk = false;
                        } else {
                            isDownloadOk = true;
                        }

                    }

                    if (isDownloadOk == true) {
                        disconnect();
                        boolean retry = false;
                        DebugLog.i("NetManager", "download ok type:" + receiveType +
                                "] size:0x" + Integer.toHexString(readBytes) +
                                "/" + Integer.toHexString(targetSize) +
                                ",checksum:0x" + Integer.toHexString(NetManager.getCheckSum()));

                        // The stream ended early, e.g. at 0x8000 of 0x10000 bytes.
                        if (readBytes != targetSize) {
                            DebugLog.e("NetManager", "different size");
                            retryCount--;
                            if (retryCount > 0) retry = true;

                            if (retry) {
                                // A retry goes back through START, which opens a new connection
                                // and re-reads the whole body from offset 0.
                                status = STATUS_COMMUNICATE_START;
                                DebugLog.e("NetManager", "net communicating: retry[" + retryCount + "]");
                            } else {
                                // Caught below and reported as ERROR_UNKNOWN0.
                                throw new Exception("different size");
                            }
                        } else {
                            // The data stays in targetData until release().
                            status = STATUS_COMMUNICATE_OK;
                        }

                    }
                }
            } catch (Exception e) {
                disconnect();
                setError(ERROR_UNKNOWN0);
                DebugLog.e("NetManager", "run() error:" + e.toString());
                // Restores the default code, which connect() does not reset between requests.
                responseCode = HttpURLConnection.HTTP_OK;
            }

            try {
                // sleep() is static, so this pauses the worker itself. An interrupt stops the
                // request, and the loop keeps running unless m_exit is set.
                thread.sleep(SLEEP_TIME);
            } catch (InterruptedException e) {
                stop();
            }
        }//end of thread while
    }

    /**
     * Decodes this answer's bytes (the first readBytes of targetData, which may be a longer reused
     * buffer). Returns null when targetData is null or decoding throws.
     */
    public static String getTargetData() {
        String str = null;
        try {
            // Encoded with ENCODE_STRING[response_encode_id], which is UTF-8 by default after
            // init().
            str = new String(targetData, 0, readBytes, NetManager.getResponseParamEncode());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * True from start() until dispose(), without checking whether the thread is still alive.
     */
    public static boolean isStart() {
        if (thread != null) {
            return true;
        }
        return false;
    }

    public static void setResponseParamEncode(int encodeId) {

        response_encode_id = encodeId;

    }

    public static String getResponseParamEncode() {
        return ENCODE_STRING[response_encode_id];
    }

    public static void setSendParamEncode(int encodeId) {

        send_encode_id = encodeId;

    }

    public static String getSendParamEncode() {
        return ENCODE_STRING[send_encode_id];
    }

}
