package oracle.goldengate.datasource.eventhandler;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource;

/**
 * Stand-in for the host's event handler: a link of the chain that handles each finished file.
 */
public abstract class EventHandler {
    /** Name of the next handler in the chain, if any. */
    protected String childEventHandler;

    public abstract GGDataSource.Status init(DsConfiguration conf);

    public abstract GGDataSource.Status execute(EventState upStreamState, EventState thisState);

    public abstract GGDataSource.Status successCallback(EventState upStreamState, EventState thisState);

    public abstract void failureCallback(EventState upStreamState, EventState thisState);

    public abstract void destroy();
}
