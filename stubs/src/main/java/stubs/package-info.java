/**
 * Stand-in servers for the drivers' tests and examples (see README): not the real hosts.
 */
package stubs;
