/*
 * Declares an interface with no members, so implementing it requires no methods.
 */
package app.agent.api;

public interface StateObserver {}
