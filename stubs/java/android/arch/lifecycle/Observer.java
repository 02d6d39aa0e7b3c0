// Stand-in for android.arch.lifecycle 1.1.1 (not served): what Support Library 28 calls.
package android.arch.lifecycle;

public interface Observer<T> {
    void onChanged(T value);
}
