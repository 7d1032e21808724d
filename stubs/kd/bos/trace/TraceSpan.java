// Stand-in for the host platform's trace span.
package kd.bos.trace;

public final class TraceSpan implements AutoCloseable {

    private final String name;
    private final long start = System.nanoTime();

    TraceSpan(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public void close() {
        Tracer.finished(this, System.nanoTime() - start);
    }
}
