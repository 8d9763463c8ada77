/*
 * Finds the main layout's web view, error view and retry button once by id on the root, in the
 * constructor. The rest of the binding behaviour comes from LayoutBinding, so none of these views
 * is bound to data.
 */
package databinding;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.databinding.DataBindingComponent;

import com.daltarel.app.R;

/**
 * The binding of layout/activity_main, as the data-binding compiler makes it.
 */
public abstract class ActivityMainBinding extends LayoutBinding {
    public final WebView webView;
    public final View errorView;
    public final Button retryButton;

    protected ActivityMainBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        webView = root.findViewById(R.id.webView);
        errorView = root.findViewById(R.id.errorView);
        retryButton = root.findViewById(R.id.retryButton);
    }
}
