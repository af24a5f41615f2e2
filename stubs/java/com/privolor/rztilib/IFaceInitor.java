// Stands in for the host's library com.privolor.rztilib, which can't be had.
package com.privolor.rztilib;

/**
 * What the host calls on a plug-in it loads.
 */
public interface IFaceInitor {
    String getType();

    String getError();

    boolean init(String param);

    void release();

    IDataObj execute(IStateContext ctx, IDataObj obj);

    IFaceCompare create();
}
