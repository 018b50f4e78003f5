package com.ibm.saf.server.external;

/**
 * Marker of the classes that share the server's common values (ConsoleAgentServer, ServerUtils,
 * BaseAgent). No constant of it is read anywhere.
 */
public interface ICommonValues
{
}
