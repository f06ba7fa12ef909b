/*
 * Runs the T-Store license check and reports its outcome to one registered Handler as an empty
 * message. All state is static, so the object from getInstance is only an access point and every
 * caller shares the same status, result and messages. Callers call init with a context, then
 * setHandler, then start. start either posts a licensed result at once (DRM off or no context) or
 * hands an inner handler to TstoreAccount and waits for it. isLicensed reports the result only
 * once status reaches DONE.
 */
package jp.co.bririnix.android.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import jp.co.bririnix.android.connect.account.TstoreAccount;

/**
 * T-Storeのライセンス認証を管理するクラス
 */
public class LicenseManager {

    private static Context _context = null;
    private static Handler _handler = null;
    private static Handler auspHandler = null;

    public static int LICENSE_MANAGER_STATUS_NONE = 0;
    public static int LICENSE_MANAGER_STATUS_INIT = 1;
    public static int LICENSE_MANAGER_STATUS_CHECK = 2;
    public static int LICENSE_MANAGER_STATUS_DONE = 3;
    /**
     * Moves from NONE to INIT in init, to CHECK when start begins and to DONE when a result is
     * ready.
     */
    private static int _status = LICENSE_MANAGER_STATUS_NONE;
    private static boolean _license = false;
    private static boolean _retry = false;

    private static LicenseManager _instance = null;

    private static String mLicenseProgressMessage = null;


    private static String mLicenseErrorTitle = null;

    public static String mLicenseErrorMessage = null;

    /**
     * Lazily creates the single instance on first call; since all fields are static, any instance
     * would see the same values.
     */
    public static LicenseManager getInstance()
    {
        if (_instance == null)
        {
            _instance = new LicenseManager();
        }
        return _instance;
    }

    private LicenseManager()
    {
    }

    public void init(Context c)
    {
        _context = c;
        _status = LICENSE_MANAGER_STATUS_INIT;
    }

    public void setHandler(Handler handler)
    {
        _handler = handler;
    }

    public void clearHandler()
    {
        _handler = null;
    }

    public String getErrorTitle()
    {
        return mLicenseErrorTitle;
    }

    public String getErrorMessage()
    {
        return mLicenseErrorMessage;
    }

    public String getProgressMessage()
    {
        return mLicenseProgressMessage;
    }

    /**
     * Resets status to CHECK and clears the retry flag on each call, so every attempt begins from
     * the same state.
     */
    public void start()
    {
        _status = LICENSE_MANAGER_STATUS_CHECK;
        _retry = false;

        boolean ret = false;

        if (_context != null && ProjectConfig.ENABLE_TSTORE_DRM)
        {
            DebugLog.d("TSTORE_DRM", "T-Storeライセンス認証を行っています。");


            mLicenseProgressMessage = "T-Storeライセンス認証を行っています。";

            ret = true;
            TstoreAccount auth = TstoreAccount.getInstance();
            auspHandler = new Handler() {
                @Override
                public void handleMessage(Message msg)
                {
                    // _license is set true first and cleared on every path that is not a finished,
                    // licensed result. A message with any other status leaves status at CHECK and
                    // notifies nobody, so the caller keeps waiting for a later message.
                    boolean isDone = true;
                    _license = true;

                    TstoreAccount auth = TstoreAccount.getInstance();

                    DebugLog.d("TSTORE_DRM", "LicenseManager->ハンドラ駆動:status="+auth.getLicensingStatus());

                    // 3: 認証処理終了
                    if(auth.getLicensingStatus() == 3)
                    {
                        if(!auth.isLicense())
                        {
                            _license = false;

                            DebugLog.d("TSTORE_DRM", "LicenseManager->tstoreライセンス認証エラー");

                            Toast.makeText(_context, mLicenseErrorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        isDone = false;
                        _license = false;
                    }
                    if(isDone)
                    {
                        _status = LICENSE_MANAGER_STATUS_DONE;
                        if(_handler != null)
                        {
                            _handler.sendEmptyMessage(0);
                        }
                    }
                }
            };
            auth.setHandler(auspHandler);
            // When init returns false the inner handler is triggered directly, so the status test
            // there still decides the result and the registered handler still gets a message.
            if(!auth.init(_context))
            {
                auspHandler.sendEmptyMessage(0);
            }
        }
        // ret stays false when DRM is off or no context was given; the check is then skipped,
        // counted as licensed, and the result is posted at once.
        if (ret == false)
        {
            _status = LICENSE_MANAGER_STATUS_DONE;
            _license = true;
            if(_handler != null)
            {
                _handler.sendEmptyMessage(0);
            }
        }
    }

    public void end()
    {
        if (ProjectConfig.ENABLE_TSTORE_DRM)
        {
            TstoreAccount auth = TstoreAccount.getInstance();
            auth.end();
        }
    }

    public boolean isLicensed()
    {
        boolean ret = false;

        /* 認証が終わっていない間はtrueを返さない */
        if (_status == LICENSE_MANAGER_STATUS_DONE)
        {
            ret = _license;
        }
        return ret;
    }

    public boolean isRetry()
    {
        return _retry;
    }
    public int getStatus()
    {
        return _status;
    }
    public void setStatus(int status)
    {
        _status = status;
    }

    /**
     * A false value also fills the error title and the message that the inner handler shows in a
     * toast; a true value keeps whatever messages were set before.
     */
    public void setLicense(boolean l)
    {
        _license = l;

        if (!_license)
        {
            DebugLog.d("TSTORE_DRM", "LicenseManager->認証エラー");
            mLicenseErrorTitle = "認証エラー";
            mLicenseErrorMessage = "T-Strore"+"のライセンス認証に失敗しました\n";
        }
    }
}
