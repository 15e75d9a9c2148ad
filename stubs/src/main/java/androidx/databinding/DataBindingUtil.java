/*
 * STAND-IN for androidx data binding's DataBindingUtil: the data-binding compiler and runtime are not
 * served. The binding classes are written by hand in the app, named and placed as the compiler would
 * name them (layout activity_le_scan gives <R package>.databinding.ActivityLeScanBinding), each with
 * a constructor that takes the layout's root view.
 */
package androidx.databinding;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {

    /**
     * Sets the activity's content to the layout and returns the layout's binding.
     */
    @SuppressWarnings("unchecked")
    public static <T> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        StringBuilder name = new StringBuilder(activity.getResources().getResourcePackageName(layoutId)).append(".databinding.");
        for (String part : activity.getResources().getResourceEntryName(layoutId).split("_")) {
            name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        name.append("Binding");
        try {
            return (T) Class.forName(name.toString(), true, activity.getClassLoader()).getConstructor(View.class).newInstance(root);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No binding " + name, e);
        }
    }
}
