/*
 * Finds each view of the sign-in layout once by id on the root, in the constructor, so activities
 * can use the username and password fields, the remember checkbox and both buttons as final
 * fields. All other binding behaviour comes from LayoutBinding.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.databinding.DataBindingComponent;

import com.daltarel.app.R;

/**
 * The binding of layout/activity_login, as the data-binding compiler makes it.
 */
public abstract class ActivityLoginBinding extends LayoutBinding {
    public final EditText usernameEditText;
    public final EditText passwordEditText;
    public final CheckBox rememberCredCheckBox;
    public final Button loginButton;
    public final Button recoverPswButton;

    /**
     * Any field whose id is not in the root stays null, since findViewById returns null.
     */
    protected ActivityLoginBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        usernameEditText = root.findViewById(R.id.usernameEditText);
        passwordEditText = root.findViewById(R.id.passwordEditText);
        rememberCredCheckBox = root.findViewById(R.id.rememberCredCheckBox);
        loginButton = root.findViewById(R.id.loginButton);
        recoverPswButton = root.findViewById(R.id.recoverPswButton);
    }
}
