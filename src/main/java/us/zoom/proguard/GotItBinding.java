package us.zoom.proguard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import us.zoom.videomeetings.R;

/**
 This class is a binding for a view that contains a "Got It" button.
 */
public final class GotItBinding implements ViewBinding {

    private final LinearLayout rootView;

    /**
     A button that when clicked, acknowledges the message or prompt shown in the view.
     */
    public final Button btnGot;

    private GotItBinding(LinearLayout rootView, Button btnGot) {
        this.rootView = rootView;
        this.btnGot = btnGot;
    }

    /**
     The root view of the binding.
     @return The root view of the binding.
     */
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     Inflates the GotItBinding with the given LayoutInflater.
     @param inflater The LayoutInflater to use.
     @return The inflated GotItBinding.
     */
    public static GotItBinding inflate(LayoutInflater inflater) {
        // With no parent, the layout params declared on the XML root are not applied.
        return inflate(inflater, null, false);
    }

    /**
     Inflates the GotItBinding with the given LayoutInflater, ViewGroup parent, and boolean attachToRoot.
     @param inflater The LayoutInflater to use.
     @param parent The ViewGroup parent.
     @param attachToRoot True if the inflated view should be attached to the root parent, false otherwise.
     @return The inflated GotItBinding.
     */
    public static GotItBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToRoot) {
        // Inflated without attaching so that the returned view is the layout root rather than the
        // parent; the parent only supplies layout params.
        View root = inflater.inflate(R.layout.zm_btn_got_it, parent, false);
        if (attachToRoot) {
            // With attachToRoot true, parent must be non-null or this throws.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     Binds the given view to a GotItBinding.
     @param rootView The root view to bind.
     @return The bound GotItBinding.
     */
    public static GotItBinding bind(View rootView) {
        Button btnGot = ViewBindings.findChildViewById(rootView, R.id.btnGot);
        if (btnGot == null) {
            // The resource name is looked up only to make the failure message readable.
            String missingId = rootView.getResources().getResourceName(R.id.btnGot);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        // The cast requires zm_btn_got_it to have a LinearLayout as its root; any other root type
        // throws ClassCastException.
        return new GotItBinding((LinearLayout) rootView, btnGot);
    }
}
