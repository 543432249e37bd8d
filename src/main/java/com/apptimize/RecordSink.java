/*
 * Visitor that adds a parameters node's SDK map to the collector only while the requester reports
 * true. It always returns true.
 */
package com.apptimize;

class RecordSink extends AcceptingVisitor {
    private final RecordCollector collector;
    private Requester requester;

    RecordSink(RecordCollector collector) {
        this.collector = collector;
    }

    @Override
    public boolean accept(ParametersNode node) {
        // The requester must be set through setRequester before visiting, or this call fails.
        if (requester.isRequested()) {
            collector.add(node.getSdkParameters());
        }
        return true;
    }

    static Requester setRequester(RecordSink sink, Requester requester) {
        sink.requester = requester;
        return requester;
    }
}
