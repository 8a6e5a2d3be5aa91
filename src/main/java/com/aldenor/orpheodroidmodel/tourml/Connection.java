package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * An edge of the tour graph, from one stop to the next; lower priority comes first.
 */
@Root(name = "Connection", strict = false)
public class Connection {

    @Attribute(name = "srcId", required = false)
    private String srcId;

    @Attribute(name = "destId", required = false)
    private String destId;

    /**
     * A missing priority attribute leaves 0, which puts that connection ahead of any positive
     * priority.
     */
    @Attribute(name = "priority", required = false)
    private int priority;

    public Connection() {
    }

    public String getSrcId() {
        return srcId;
    }

    public String getDestId() {
        return destId;
    }

    public int getPriority() {
        return priority;
    }
}
