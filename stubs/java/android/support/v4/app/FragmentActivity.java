/*
 * STAND-IN, not the real library: stands in for the old support-library class
 * android.support.v4.app.FragmentActivity. Ion's class Ion (Ion.with(android.support.v4.app.Fragment))
 * passes Fragment.getActivity(), of this type, on as a Context; the JVM checks that when it loads
 * Ion, so Ion.with(Context) fails with NoClassDefFoundError unless the type exists and is an
 * Activity. The app never uses it.
 */
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
