/*
 * Looks up the activity's toolbar layout in a view tree when constructed and clears that reference
 * on unbind. The stored target lets unbind reach the field, and unbind works only once.
 */
package com.torranex.elitetviptvbox.view.vlcplayer;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.TeamCloud.CloudTvBox.R;

public class NSTVLCPlayerSkyActivity_ViewBinding implements Unbinder {
    private NSTVLCPlayerSkyActivity target;

    @UiThread
    public NSTVLCPlayerSkyActivity_ViewBinding(NSTVLCPlayerSkyActivity target, View source) {
        this.target = target;
        // Fails with an exception if the id is missing or not a RelativeLayout; the quoted text
        // names the field in that message.
        target.rlToolbar = Utils.findRequiredViewAsType(source, R.id.rl_toolbar, "field 'rlToolbar'", RelativeLayout.class);
    }

    @Override // butterknife.Unbinder
    @CallSuper
    public void unbind() {
        NSTVLCPlayerSkyActivity target = this.target;
        if (target == null) {
            // A second unbind lands here because the target was set to null below.
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        target.rlToolbar = null;
    }
}
