// Stand-in for Toasty, which no reachable registry serves: a plain Toast.
package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

public class Toasty {

    public static Toast normal(Context context, CharSequence message) { return Toast.makeText(context, message, Toast.LENGTH_SHORT); }
}
