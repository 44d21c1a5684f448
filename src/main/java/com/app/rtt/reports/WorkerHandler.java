package com.app.rtt.reports;

/**
 * Shares the report form's state with a running ReportWorker: state 1 means that the form is on
 * screen, so the worker hides its notification. A change of state is told to the one observer.
 */
public class WorkerHandler {
    private int state = 0;
    private LifecycleObserver observer;

    public interface LifecycleObserver {
        void onChange(int state);
    }

    public synchronized void observe(LifecycleObserver observer) {
        this.observer = observer;
    }

    public synchronized void removeObserver() {
        observer = null;
    }

    public synchronized int getState() {
        return state;
    }

    public void setState(int state) {
        LifecycleObserver current;
        synchronized (this) {
            if (this.state == state) return;
            this.state = state;
            current = observer;
        }
        if (current != null) current.onChange(state);
    }
}
