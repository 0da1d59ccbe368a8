/*
 * Connects LoginActivity's view fields and its submit button to the views of an inflated layout,
 * and releases them again. The constructor fills every field and sends the submit click to
 * onViewClicked; unbind undoes all of it and may run only once. Each lookup names its field, so a
 * missing or wrongly typed view fails with a readable message.
 */
package com.torranex.elitetviptvbox.view.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.TeamCloud.CloudTvBox.R;

public class LoginActivity_ViewBinding implements Unbinder {
    private LoginActivity target;
    /**
     * Kept so that unbind can take the click listener off the same view.
     */
    private View submitView;

    @UiThread
    public LoginActivity_ViewBinding(final LoginActivity target, View source) {
        this.target = target;
        submitView = Utils.findRequiredView(source, R.id.bt_submit, "field 'loginBT' and method 'onViewClicked'");
        target.loginBT = Utils.castView(submitView, R.id.bt_submit, "field 'loginBT'", Button.class);
        // Butter Knife's debouncing listener ignores further taps until the main thread has moved
        // past the current one. A quick double tap therefore calls onViewClicked once.
        submitView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onViewClicked(view);
            }
        });
        target.activityLogin = Utils.findRequiredViewAsType(source, R.id.activity_login, "field 'activityLogin'", LinearLayout.class);
        target.yourLogoTV = Utils.findRequiredViewAsType(source, R.id.your_logo_tv, "field 'yourLogoTV'", ImageView.class);
        target.emailIdET = Utils.findRequiredViewAsType(source, R.id.email_id_et, "field 'emailIdET'", EditText.class);
        target.passwordET = Utils.findRequiredViewAsType(source, R.id.password_et, "field 'passwordET'", EditText.class);
        target.loginTV = Utils.findRequiredViewAsType(source, R.id.login_tv, "field 'loginTV'", TextView.class);
        target.cbRememberMe = Utils.findRequiredViewAsType(source, R.id.cbRememberMe, "field 'cbRememberMe'", CheckBox.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        LoginActivity target = this.target;
        // target is nulled on the first call, so a second unbind throws instead of passing
        // silently.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        target.loginBT = null;
        target.activityLogin = null;
        target.yourLogoTV = null;
        target.emailIdET = null;
        target.passwordET = null;
        target.loginTV = null;
        target.cbRememberMe = null;
        // Removing the listener drops its reference to the activity.
        submitView.setOnClickListener(null);
        submitView = null;
    }
}
