// Stands in for the host's library com.privolor.rztilib, which can't be had.
package com.privolor.rztilib;

public interface IStateContext {
}
