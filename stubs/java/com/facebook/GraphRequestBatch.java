// A stand-in for the Facebook SDK (not the real library): a finished album request; its Callback hears of it.
package com.facebook;

public class GraphRequestBatch {

    public interface Callback {
        void onBatchCompleted(GraphRequestBatch batch);
    }
}
