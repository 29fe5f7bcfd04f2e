// A stand-in for the Facebook SDK (not the real library): a finished album request; a_2 hears of it.
package com.facebook;

public class n {

    public interface a_2 {
        void a(n request);
    }
}
