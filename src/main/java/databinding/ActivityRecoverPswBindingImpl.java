package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * The binding of the layout with no variables or expressions to bind.
 */
public class ActivityRecoverPswBindingImpl extends ActivityRecoverPswBinding {

    public ActivityRecoverPswBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
