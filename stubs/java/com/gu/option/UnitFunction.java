// Stand-in for com.gu.option (not served), which the directory chooser library calls.
package com.gu.option;

public interface UnitFunction<T> {
    void apply(T value);
}
