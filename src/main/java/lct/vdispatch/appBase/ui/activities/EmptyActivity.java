/*
 * An Activity that calls finish in onCreate, so it closes at once without showing anything.
 */
package lct.vdispatch.appBase.ui.activities;

import android.app.Activity;
import android.os.Bundle;

public class EmptyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

}
