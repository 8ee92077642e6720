/*
 * A short-lived bridge screen. onCreate either shows the system VPN consent dialog or, when
 * consent is already held, calls onActivityResult directly. Both paths therefore share one
 * start-and-finish step.
 */
package free.uae.kplabcpro.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import free.uae.kplabcpro.service.OpenVpnService;

/* asks for the VPN permission, then starts OpenVpnService with the profile named by <package>.UUID */
public class GrantPermissionsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent prepare = VpnService.prepare(this);
        if (prepare != null) {
            startActivityForResult(prepare, 0);
        } else {
            onActivityResult(0, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refused dialog starts no service, but the activity still finishes below.
        if (resultCode == RESULT_OK) {
            String extra = getPackageName() + ".UUID";
            startService(new Intent(this, OpenVpnService.class).putExtra(extra, getIntent().getStringExtra(extra)));
        }
        finish();
    }
}
