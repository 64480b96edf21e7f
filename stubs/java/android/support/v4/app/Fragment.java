/*
 * STAND-IN, not the real library: stands in for the old support-library class
 * android.support.v4.app.Fragment. It is empty on purpose: Ion has an overload
 * Ion.with(android.support.v4.app.Fragment), and javac needs the type to exist to resolve the
 * app's Ion.with(...) calls. The app never uses it.
 */
package android.support.v4.app;

public class Fragment {
}
