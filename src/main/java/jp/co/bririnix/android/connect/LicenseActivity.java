/*
 * Shows a black, empty screen with a spinner that cannot be cancelled while LicenseManager runs
 * its check, then closes itself. onCreate initialises the manager and registers a handler. The
 * first onResume starts the check and opens the dialog. Each message the manager posts to that
 * handler runs procLicense, which either restarts the check when a retry is flagged or dismisses
 * the dialog and finishes. Messages are queued on the main thread and handled after onResume
 * returns, so the dialog exists by the time procLicense dismisses it.
 */
package jp.co.bririnix.android.connect;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

public class LicenseActivity extends Activity
{

    /**
     * Set only in onCreate and cleared by the first onResume, so the check and dialog start once
     * per instance rather than on every resume.
     */
    private boolean isCreate = false;
    private Handler licenseHandler = null;
    /**
     * Records that a result arrived, so the next onResume runs procLicense again and then clears
     * it.
     */
    private boolean responsedHandlerMessage = false;
    private boolean moveActivity = false;
    private ProgressDialog progressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        DebugLog.d("LicenseActivity", "onCreate");
        super.onCreate(savedInstanceState);

        LicenseManager manager = LicenseManager.getInstance();
        manager.init(this);

        /* 黒背景の空レイアウト */
        LinearLayout layout = new LinearLayout(this);
        layout.setBackgroundColor(Color.rgb(0, 0, 0));
        layout.setOrientation(LinearLayout.VERTICAL);

        setContentView(layout);

        // The handler must be registered before onResume calls start, because when DRM is off
        // start posts its result at once to whatever handler is set.
        licenseHandler = new Handler() {
            @Override
            public void handleMessage(Message msg)
            {
                DebugLog.d("LicenseActivity", "licenseHandler->handleMessage ,moveActivity ="+moveActivity);
                responsedHandlerMessage = true;
                procLicense();
            }
        };

        //認証終了の通知先
        manager.setHandler(licenseHandler);

        isCreate = true;
    }

    @Override
    protected void onStart()
    {
        DebugLog.d("LicenseActivity", "onStart");
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        DebugLog.d("LicenseActivity", "onRsume");
        super.onResume();
        moveActivity = false;
        if(isCreate)
        {
            LicenseManager manager = LicenseManager.getInstance();
            manager.start();
            isCreate = false;

            //認証中のプログレス表示
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(manager.getProgressMessage());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        else
        {
            if(responsedHandlerMessage)
            {
                procLicense();
                responsedHandlerMessage = false;
            }
        }
    }
    @Override
    protected void onPause ()
    {
        super.onPause();
        DebugLog.d("LicenseActivity", "onPause");
        moveActivity=true;
    }
    @Override
    protected void onDestroy()
    {
        DebugLog.d("LicenseActivity", "onDestroy");
        // Lets the manager shut down T-Store account handling when DRM is on; with DRM off this
        // does nothing.
        LicenseManager.getInstance().end();
        super.onDestroy();
    }


    /**
     * Runs for each result. When licensed, or unlicensed with no retry flag, it drops the handler
     * so later results reach nobody, dismisses the dialog and finishes. Only the retry path keeps
     * the activity open, updating the dialog text and calling start again.
     */
    private void procLicense()
    {
        DebugLog.d("LicenseActivity", "procLicense");
        LicenseManager manager = LicenseManager.getInstance();
        if(manager.isLicensed())
        {
            manager.clearHandler();
            if(progressDialog!=null)
            {
                progressDialog.dismiss();
            }
            finish();
        }
        else
        {
            if(manager.isRetry())
            {
                if(progressDialog!=null)
                {
                    DebugLog.d("LicenseActivity", manager.getProgressMessage());
                    progressDialog.setMessage(manager.getProgressMessage());
                }
                manager.start();
            }
            else
            {
                manager.clearHandler();
                if(progressDialog!=null)
                {
                    progressDialog.dismiss();
                }
                finish();
            }
        }
    }
}
