/*
 * Finds the recovery layout's toolbar, email input and submit button once by id on the root, in
 * the constructor. The rest of the binding behaviour comes from LayoutBinding.
 */
package databinding;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;

import com.daltarel.app.R;

/**
 * The binding of layout/activity_recover_psw, as the data-binding compiler makes it.
 */
public abstract class ActivityRecoverPswBinding extends LayoutBinding {
    public final Toolbar toolbar;
    public final AutoCompleteTextView emailInput;
    public final Button submitButton;

    /**
     * Any field whose id is not in the root stays null, since findViewById returns null.
     */
    protected ActivityRecoverPswBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        toolbar = root.findViewById(R.id.toolbar);
        emailInput = root.findViewById(R.id.emailInput);
        submitButton = root.findViewById(R.id.submitButton);
    }
}
