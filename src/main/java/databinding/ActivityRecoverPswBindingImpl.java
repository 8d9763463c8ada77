/*
 * The concrete recovery binding; it only forwards to ActivityRecoverPswBinding, where every view
 * lookup happens.
 */
package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class ActivityRecoverPswBindingImpl extends ActivityRecoverPswBinding {

    public ActivityRecoverPswBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
