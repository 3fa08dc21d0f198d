/*
 * A title-less dialog-style activity that explains the external storage request. When its OK
 * button is pressed while read or write storage access is still missing, it opens the app's system
 * settings page, then finishes and kills the process. Touching outside does not close it, and Back
 * sends the task to the background instead of finishing. The static instance is set in onCreate so
 * the static settings helper can start the intent.
 */
package com.ea.gp.easportsufc2;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PermissionsRationaleDialogBoxActivity extends Activity implements View.OnClickListener
{
    private static final int REQUEST_APP_SETTINGS = 123;
    private TextView      text_view;
    private Button        ok_btn;
    private static PermissionsRationaleDialogBoxActivity instance;
    private RelativeLayout relative_layout;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        instance = PermissionsRationaleDialogBoxActivity.this;
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.permissions_rationale_dialog_box);
        setFinishOnTouchOutside(false);

        ok_btn = (Button) findViewById(R.id.ok_btn_id);
        ok_btn.setText(R.string.ok_button);
        ok_btn.setOnClickListener(this);

        text_view = (TextView)findViewById(R.id.text_view_id);
        text_view.setText(R.string.access_request_external_storage_explanation);

        relative_layout = (RelativeLayout) findViewById(R.id.dialog_box_screen);
        relative_layout.setOnClickListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first Back press (repeat count 0) is consumed, moving the whole task to the
        // back; held-key repeats fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
        {
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {

        // The layout background is also registered as a listener but matches no case, so taps
        // there do nothing.
        switch( v.getId() )
        {
            case R.id.ok_btn_id:
                PackageManager pm = this.getPackageManager();
                int hasPermReadExternalStorage  = pm.checkPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE, this.getPackageName());
                int hasPermWriteExternalStorage = pm.checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, this.getPackageName());
                // If both permissions are already granted, the button does nothing and the dialog
                // stays open.
                if (hasPermReadExternalStorage != PackageManager.PERMISSION_GRANTED || hasPermWriteExternalStorage != PackageManager.PERMISSION_GRANTED)
                {
                    OpenAppSettings();
                    finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                break;
        }

    }

    private static void OpenAppSettings() {
        Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:"+instance.getPackageName()));
        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
        myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        instance.startActivityForResult(myAppSettings, REQUEST_APP_SETTINGS);
    }
}
