// Stand-in for androidx.viewbinding (not served by Maven Central): the interface that the generated
// bindings in com.valretec.toolbox.databinding implement.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
  /** The root view of the bound layout. */
  @NonNull
  View getRoot();
}
