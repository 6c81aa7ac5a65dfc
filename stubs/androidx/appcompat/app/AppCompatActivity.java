// Stand-in for androidx.appcompat's AppCompatActivity (the AAR's resources don't build with Debian's aapt):
// an Activity whose registerForActivityResult starts the contract's intent for a result and hands the
// parsed result to the callback.
package androidx.appcompat.app;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

import java.util.ArrayList;
import java.util.List;

public class AppCompatActivity extends Activity {
    private static final int FIRST_REQUEST_CODE = 0x7a00;
    private final List<Registration<?, ?>> registrations = new ArrayList<>();

    /**
     * Unlike androidx, this stub does not check the lifecycle state at registration, and it
     * numbers request codes in order from a fixed base.
     */
    public <I, O> ActivityResultLauncher<I> registerForActivityResult(
            final ActivityResultContract<I, O> contract, final ActivityResultCallback<O> callback) {
        final Registration<I, O> registration = new Registration<>(contract, callback);
        final int requestCode = FIRST_REQUEST_CODE + registrations.size();
        registrations.add(registration);
        return new ActivityResultLauncher<I>() {
            @Override
            public void launch(I input) {
                startActivityForResult(contract.createIntent(AppCompatActivity.this, input), requestCode);
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int index = requestCode - FIRST_REQUEST_CODE;
        if (index >= 0 && index < registrations.size()) {
            registrations.get(index).dispatch(resultCode, data);
        }
    }

    private static final class Registration<I, O> {
        final ActivityResultContract<I, O> contract;
        final ActivityResultCallback<O> callback;

        Registration(ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
            this.contract = contract;
            this.callback = callback;
        }

        void dispatch(int resultCode, Intent data) {
            callback.onActivityResult(contract.parseResult(resultCode, data));
        }
    }
}
